/*
 * Reads a delay file line by line on a worker thread, turns each accepted row into one
 * DatiScostamentoBatch and writes them all in one batch through the csv DBConnector. importa
 * silently skips rows whose first field is not a date, and logs and skips rows that elaboraRiga
 * rejects, so one bad row does not stop the import; nothing is written until the whole file has
 * been read. elaboraRiga resolves the train by number, the station by name in the chosen code type
 * and the day against the scenario's start and length, then picks the first route point at that
 * station having the time the event needs.
 */
package com.cymelia.importazioni.SMA;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.DatiScostamentoBatch;
import com.cymelia.importazioni.FinestraImportazione;
import com.cymelia.importazioni.csv.DBConnector;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Window of the import of actual data from an SMA delay file. The file is semicolon-separated,
 * one event a row: date (dd.MM.yyyy), train number, station, event (A arrival, D departure, T
 * passing) and delay in minutes. Rows whose first field is not a date (headers) are skipped. The
 * delays are stored against the planned trains of the (locked) scenario.
 */
public class CaricaCircolatoDaSMA extends FinestraImportazione {

    private static final String SEPARATORE = ";";

    public CaricaCircolatoDaSMA(TrenoBase tb) {
        super(tb, "CaricaCircolatoDaSMA");
        if (!apri(false, "Scenario must be locked!")) {
            return;
        }
        setTitle("SMA actual data import");
        initComponents();
    }

    /**
     * Reads the file and stores the delays; station names are read in the given code type. Runs
     * on the worker thread.
     *
     * @return the number of events stored
     */
    int importa(File file, IDatiTipoCodice tipoCodice) throws IOException {
        // Created per call, so no instance is shared between threads; it is lenient by default, so
        // for example 32.01 rolls over into the next month instead of failing.
        SimpleDateFormat formatoData = new SimpleDateFormat("dd.MM.yyyy");
        Map<String, Integer> mapLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        List<DatiScostamentoBatch> scostamenti = new ArrayList<>();
        // Counts every physical line, headers included, so logged row numbers match the file.
        int numeroRiga = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String riga = br.readLine(); riga != null; riga = br.readLine()) {
                numeroRiga++;
                // The limit of -1 keeps trailing empty fields; a row with fewer than five fields
                // fails with an index error inside elaboraRiga and is logged as skipped.
                String[] campi = riga.split(SEPARATORE, -1);
                Date data;
                try {
                    data = formatoData.parse(campi[0].trim());
                } catch (ParseException ex) {
                    continue;
                }
                try {
                    scostamenti.add(elaboraRiga(campi, data, mapLocalita));
                } catch (Exception ex) {
                    addEvent("Row " + numeroRiga + " skipped: " + ex.getMessage());
                }
            }
        }
        // Runs even when no row was accepted, with an empty list.
        new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario).inserisciScostamentoBatch(scostamenti);
        addEvent("Events stored: " + scostamenti.size());
        return scostamenti.size();
    }

    private DatiScostamentoBatch elaboraRiga(String[] campi, Date data, Map<String, Integer> mapLocalita) throws Exception {
        String numeroTreno = campi[1].trim();
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numeroTreno);
        if (idTreno == null) {
            throw new Exception("unknown train " + numeroTreno);
        }
        Integer idLocalita = mapLocalita.get(campi[2].trim());
        if (idLocalita == null) {
            throw new Exception("unknown station " + campi[2].trim());
        }
        String evento = campi[3].trim().toUpperCase();
        if (!evento.equals("A") && !evento.equals("D") && !evento.equals("T")) {
            throw new Exception("unknown event " + evento);
        }
        // Minutes become seconds: "5" gives 300 and "-2" gives -120; a value such as "1.5" throws
        // and the row is skipped.
        int ritardo = 60 * Integer.parseInt(campi[4].trim());
        // Accepted only within 0 to durata - 1: with durata 7, offsets 0 to 6 pass and 7 is
        // rejected.
        int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, data);
        if (giornata < 0 || giornata >= trenoBase.datiScenario.durata) {
            throw new Exception("date outside the scenario");
        }
        // The route is scanned in order and the first matching point wins, so a station visited
        // twice gets the delay on its first suitable visit.
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            if (dpl.idLocalita != idLocalita) {
                continue;
            }
            // A passing point gets the same delay on both sides.
            Integer arrivo = !evento.equals("D") && dpl.oraArrivo != null ? ritardo : null;
            Integer partenza = !evento.equals("A") && dpl.oraPartenza != null ? ritardo : null;
            // A point lacking the needed time, such as an A at the origin, is passed over and the
            // search goes on.
            if (arrivo != null || partenza != null) {
                return new DatiScostamentoBatch(idTreno, dpl.passaggio, giornata, arrivo, partenza, null);
            }
        }
        // Reached when the station is not on the route or none of its points has the time the
        // event needs.
        throw new Exception("train " + numeroTreno + " has no such event at " + campi[2].trim());
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        JButton jButtonSfoglia = new JButton("Select");
        jComboBoxTipoCodice = comboTipoCodice("TipoCodice", null);
        JButton jButtonImporta = new JButton("Import");
        JButton jButtonChiudi = new JButton("Close");
        jButtonSfoglia.addActionListener(evt -> scegliFile(jTextFieldFile, new SimpleFilter("csv", "txt")));
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());
        componi(pannelloFile("File", jTextFieldFile, jButtonSfoglia), griglia(2, "Type name", jComboBoxTipoCodice), jButtonImporta, jButtonChiudi);
    }

    private void jButtonImportaActionPerformed() {
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile()) {
            TrenoOptionPane.showMessageDialog(this, "File not found", "Error", 2);
            return;
        }
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem();
        // The task's result is the number of events stored.
        avvia(getTitle(), () -> importa(file, tipoCodice), null);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        salvaTipoCodice(valoriSalvati, "TipoCodice", jComboBoxTipoCodice);
    }

    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JTextField jTextFieldFile;
}
