/*
 * Imports trains that run without a planned timetable from a per-station CSV file. importa reads
 * the rows inside one database transaction and turns each into a RigaCircolatoTreno through
 * leggiRiga. It gathers consecutive rows with the same train number and start day, and hands each
 * finished group to salvaTreno. salvaTreno writes the train header, then its stations with times
 * placed on a running day clock. The window builds the parameters from the column choices, and the
 * import button checks them and passes importa to avvia.
 */
package com.cymelia.importazioni.circolatoSenzaPianificato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.FinestraImportazioneCSV;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.strutture.DatiCircolatoTreno;
import com.cymelia.strutture.DatiCircolatoTrenoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Window of the import of actual running of trains that have no planned counterpart, from a CSV
 * file with one row per station: train number, date, station, arrival and departure time. The
 * consecutive rows of one train on one day become one actual train of the scenario, stored with
 * its stations.
 */
public class ImportazioneCircolatoTreno extends FinestraImportazioneCSV {

    /**
     * Built in the constructor with the main connection and the scenario id. importa starts,
     * commits and rolls back its transaction.
     */
    private DBConnector con;

    public ImportazioneCircolatoTreno(TrenoBase tb) {
        super(tb, "ImportazioneCircolatoTreno");
        apri(null, null);
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        setTitle("Actual trains without planned timetable import");
        initComponents();
    }

    /**
     * Reads the file and stores its actual trains; a train already stored for the same name and
     * first day gets its stations replaced. Runs on the worker thread.
     *
     * @return the number of trains stored
     */
    int importa(File file, ParametriCircolatoTreno p) throws IOException {
        Map<String, Integer> mapLocalita = io.getInfrastruttura().getMapNomiLocalita(p.idTipoCodice);
        IDatiTipoCodice tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(p.idTipoCodice);
        int salvati = 0;
        // The transaction starts before the file is opened. An I/O or runtime failure anywhere in
        // the block, even opening the file or an empty separator, reaches the rollback below.
        con.startTransaction();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Charset.forName(p.charset));
                CSVParser parser = new CSVParser(reader, CSVFormat.RFC4180.withDelimiter(p.separatore.charAt(0)))) {
            // Rows of the train being gathered. Its first row holds the train number and start day
            // that the next rows are compared with.
            List<RigaCircolatoTreno> righeTreno = new ArrayList<>();
            long numeroRiga = 0;
            for (CSVRecord record : parser) {
                numeroRiga++;
                if (numeroRiga <= p.skipRighe) {
                    continue;
                }
                RigaCircolatoTreno r;
                // A row that cannot be read is logged and dropped without ending the current
                // group, so the rows around it still form one train.
                try {
                    r = leggiRiga(record, p, tipoCodice, mapLocalita);
                } catch (Exception ex) {
                    addEvent("Row " + numeroRiga + " skipped: " + ex.getMessage());
                    continue;
                }
                // A group ends when the train number or the day changes, so the rows of one train
                // must be consecutive. For example, train numbers A, A, B, A give three trains,
                // the second A stored apart from the first.
                if (!righeTreno.isEmpty() && (!righeTreno.get(0).numeroTreno.equals(r.numeroTreno)
                        || !Objects.equals(righeTreno.get(0).giornataRiferimento, r.giornataRiferimento))) {
                    // A train that fails to store counts 0 and the import goes on; the other
                    // trains stay in the transaction.
                    salvati += salvaTreno(righeTreno, p) ? 1 : 0;
                    righeTreno = new ArrayList<>();
                }
                righeTreno.add(r);
            }
            // The last group has no following row to close it, so it is stored here.
            if (!righeTreno.isEmpty()) {
                salvati += salvaTreno(righeTreno, p) ? 1 : 0;
            }
            con.commit();
        } catch (IOException | RuntimeException ex) {
            // Undoes everything this import wrote, then rethrows so the caller sees the failure.
            con.rollback();
            throw ex;
        }
        addEvent("Trains stored: " + salvati);
        return salvati;
    }

    private RigaCircolatoTreno leggiRiga(CSVRecord record, ParametriCircolatoTreno p, IDatiTipoCodice tipoCodice,
            Map<String, Integer> mapLocalita) throws Exception {
        RigaCircolatoTreno r = new RigaCircolatoTreno();
        // A fixed train number, when set, leaves only the day to split the rows into trains.
        r.numeroTreno = p.numeroTrenoFisso != null ? p.numeroTrenoFisso : valore(record, p.colonnaNumeroTreno);
        if (r.numeroTreno == null) {
            throw new Exception("no train number");
        }
        r.descrizioneLocalita = valore(record, p.colonnaLocalita);
        r.idLocalita = mapLocalita.get(r.descrizioneLocalita);
        if (r.idLocalita == null) {
            throw new Exception("unknown station " + r.descrizioneLocalita);
        }
        Date data = p.colonnaData != null ? p.formatoDate.parse(valore(record, p.colonnaData)) : p.dataFissa;
        // Start day of the row, from CalcoliDate.differenzaDate between the scenario start date
        // and the row's date. importa compares it with Objects.equals.
        r.giornataRiferimento = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, data);
        String arrivo = valore(record, p.colonnaOraArrivo);
        r.oraArrivo = arrivo == null ? null : p.formatoOre.parse(arrivo);
        // With the dwell layout, departure is arrival plus dwell, where the dwell is either whole
        // seconds or a time parsed like the clock times. For example, arrival 36000 and dwell
        // "120" in seconds give 36120. Without an arrival or a dwell, departure stays null.
        if (p.oraArrivoSosta) {
            String sosta = valore(record, p.colonnaSosta);
            if (sosta != null && r.oraArrivo != null) {
                r.oraPartenza = r.oraArrivo + (p.sostaInSecondi ? Integer.parseInt(sosta) : p.formatoOre.parse(sosta));
            }
        } else {
            String partenza = valore(record, p.colonnaOraPartenza);
            r.oraPartenza = partenza == null ? null : p.formatoOre.parse(partenza);
        }
        // One time is enough, because salvaTreno copies it into the missing one.
        if (r.oraArrivo == null && r.oraPartenza == null) {
            throw new Exception("no time");
        }
        String categoria = valore(record, p.colonnaCategoria);
        // The category is looked up by name in the chosen code type. An empty cell, or a lookup
        // giving null, falls back to the fixed category.
        IDatiCategoriaTreno dct = categoria == null ? null : io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice, categoria);
        r.idCategoria = dct != null ? Integer.valueOf(dct.getID()) : p.idCategoriaFissa;
        return r;
    }

    /**
     * Stores one train. A missing arrival or departure takes the other time; with rows in temporal
     * order, a time earlier than the one before means the next day.
     */
    private boolean salvaTreno(List<RigaCircolatoTreno> righe, ParametriCircolatoTreno p) {
        RigaCircolatoTreno prima = righe.get(0);
        DatiCircolatoTreno dct = new DatiCircolatoTreno();
        dct.nome = prima.numeroTreno;
        dct.giornataInizio = prima.giornataRiferimento;
        dct.idScenario = trenoBase.datiScenario.idScenario;
        dct.idCategoria = prima.idCategoria;
        // The header is written first; the stations below read dct.idCircolatoTreno after this
        // call.
        if (!con.scriviCircolatoTreno(dct)) {
            addEvent("Train " + dct.nome + " not stored");
            return false;
        }
        List<DatiCircolatoTrenoLocalita> localita = new ArrayList<>();
        // giorno holds the seconds added for days crossed so far. oraPrecedente starts below any
        // time, so the first station never moves to the next day.
        int giorno = 0;
        int oraPrecedente = Integer.MIN_VALUE;
        for (RigaCircolatoTreno r : righe) {
            DatiCircolatoTrenoLocalita dctl = new DatiCircolatoTrenoLocalita();
            dctl.idCircolatoTreno = dct.idCircolatoTreno;
            dctl.giornata = dct.giornataInizio;
            // progressivo numbers the stations from 1 in row order. Every station keeps giornata
            // at the start day, and a later day shows only as times above 86400.
            dctl.progressivo = localita.size() + 1;
            dctl.idLocalita = r.idLocalita;
            int arrivo = r.oraArrivo != null ? r.oraArrivo : r.oraPartenza;
            int partenza = r.oraPartenza != null ? r.oraPartenza : r.oraArrivo;
            if (p.righeInOrdineTemporale) {
                // An arrival earlier than the previous stored departure moves this and all
                // following stations one day on. For example, departure 86100 then arrival 300:
                // 300 < 86100, so giorno becomes 86400 and the arrival is stored as 86700.
                if (arrivo + giorno < oraPrecedente) {
                    giorno += 86400;
                }
                // A stop across midnight adds a day to the departure only, leaving giorno
                // unchanged. oraPrecedente then takes the larger value, so the next arrival moves
                // on. For example, arrival 86300 and departure 60 give 86460; a next arrival of
                // 600 is below that, so giorno becomes 86400 and it is stored as 87000.
                if (partenza < arrivo) {
                    partenza += 86400;
                }
            }
            dctl.oraArrivo = arrivo + giorno;
            dctl.oraPartenza = partenza + giorno;
            oraPrecedente = dctl.oraPartenza;
            localita.add(dctl);
        }
        // All stations are written in one call after the header; a group of a single row still
        // gives a train with one station.
        if (!con.scriviCircolatiTrenoLocalita(localita, dct.giornataInizio)) {
            addEvent("Stations of train " + dct.nome + " not stored");
            return false;
        }
        return true;
    }

    /** Fills the column choices with the header of the file, one "n: name" a column. */
    @Override
    protected void leggiFile() {
        // Only the first record is read; it supplies the column names.
        List<String[]> righe = leggiPrimeRighe(jTextFieldFile, jTextFieldSeparatore, 1);
        if (righe != null && !righe.isEmpty()) {
            offriColonne(righe.get(0), jComboBoxNumeroTreno, jComboBoxData, jComboBoxLocalita, jComboBoxArrivo, jComboBoxPartenza, jComboBoxCategoria);
        }
    }

    /** The parameters as chosen in the window. */
    private ParametriCircolatoTreno getParametri() throws Exception {
        ParametriCircolatoTreno p = new ParametriCircolatoTreno();
        p.separatore = jTextFieldSeparatore.getText();
        p.skipRighe = (Integer) jSpinnerSkipRighe.getValue();
        p.idTipoCodice = idTipoCodice();
        p.charset = Charset.defaultCharset().name();
        p.formatoDate = formatoDate();
        p.formatoOre = formatoOre();
        p.colonnaData = colonna(jComboBoxData);
        p.dataFissa = dataFissa(p.colonnaData);
        // This window always reads separate arrival and departure columns and treats rows as in
        // temporal order; the dwell layout is not offered.
        p.oraArrivoOraPartenza = true;
        p.colonnaOraArrivo = colonna(jComboBoxArrivo);
        p.colonnaOraPartenza = colonna(jComboBoxPartenza);
        p.righeInOrdineTemporale = true;
        // -1 marks no station column, while the other columns use null.
        Integer colonnaLocalita = colonna(jComboBoxLocalita);
        p.colonnaLocalita = colonnaLocalita == null ? -1 : colonnaLocalita;
        p.colonnaNumeroTreno = colonna(jComboBoxNumeroTreno);
        p.colonnaCategoria = colonna(jComboBoxCategoria);
        return p;
    }

    private void initComponents() {
        creaCampiFile();
        jComboBoxNumeroTreno = comboColonna();
        jComboBoxData = comboColonna();
        jComboBoxLocalita = comboColonna();
        jComboBoxArrivo = comboColonna();
        jComboBoxPartenza = comboColonna();
        jComboBoxCategoria = comboColonna();
        JButton jButtonImporta = new JButton("Import");
        JButton jButtonChiudi = new JButton("Close");
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        JPanel pannelloOpzioni = grigliaOpzioni(2, "Train number column", jComboBoxNumeroTreno, "Date column", jComboBoxData,
                "Station column", jComboBoxLocalita, "Arrival column", jComboBoxArrivo, "Departure column", jComboBoxPartenza,
                "Category column", jComboBoxCategoria);
        componi(pannelloFile("File", jTextFieldFile, jButtonSfoglia), pannelloOpzioni, jButtonImporta, jButtonChiudi);
    }

    private void jButtonImportaActionPerformed() {
        File file = new File(jTextFieldFile.getText().trim());
        ParametriCircolatoTreno p;
        try {
            p = getParametri();
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, "Invalid date: " + ex.getMessage(), "Error", 2);
            return;
        }
        // Time, date and category columns are optional here. Rows without any time are rejected
        // one by one in leggiRiga, and with no date column p.dataFissa gives the date.
        if (!file.isFile() || p.colonnaNumeroTreno == null || p.colonnaLocalita < 0) {
            TrenoOptionPane.showMessageDialog(this, "Choose the file and the train number and station columns", "Error", 2);
            return;
        }
        avvia(getTitle(), () -> importa(file, p), null);
    }

    private JComboBox<String> jComboBoxArrivo;
    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String> jComboBoxData;
    private JComboBox<String> jComboBoxLocalita;
    private JComboBox<String> jComboBoxNumeroTreno;
    private JComboBox<String> jComboBoxPartenza;
}
