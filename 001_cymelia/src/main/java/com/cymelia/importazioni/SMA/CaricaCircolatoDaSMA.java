package com.cymelia.importazioni.SMA;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.DatiScostamentoBatch;
import com.cymelia.importazioni.csv.DBConnector;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Window of the import of actual data from an SMA delay file. The file is semicolon-separated,
 * one event a row: date (dd.MM.yyyy), train number, station, event (A arrival, D departure, T
 * passing) and delay in minutes. Rows whose first field is not a date (headers) are skipped. The
 * delays are stored against the planned trains of the (locked) scenario.
 */
public class CaricaCircolatoDaSMA extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "CaricaCircolatoDaSMA";
    private static final String SEPARATORE = ";";

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private ParserLog log;

    public CaricaCircolatoDaSMA(TrenoBase tb) {
        trenoBase = tb;
        if (tb.datiScenario.editabile) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain, "Scenario must be locked!", "Error", 2);
            return;
        }
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        initComponents();
        setTitle("SMA actual data import");
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        Integer idTipoCodice = (Integer) valoriSalvati.get("TipoCodice");
        IDatiTipoCodice dtc = idTipoCodice == null ? null : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idTipoCodice);
        jComboBoxTipoCodice.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * Reads the file and stores the delays; station names are read in the given code type. Runs
     * on the worker thread.
     *
     * @return the number of events stored
     */
    int importa(File file, IDatiTipoCodice tipoCodice) throws IOException {
        SimpleDateFormat formatoData = new SimpleDateFormat("dd.MM.yyyy");
        Map<String, Integer> mapLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        List<DatiScostamentoBatch> scostamenti = new ArrayList<>();
        int numeroRiga = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String riga = br.readLine(); riga != null; riga = br.readLine()) {
                numeroRiga++;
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
        int ritardo = 60 * Integer.parseInt(campi[4].trim());
        int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, data);
        if (giornata < 0 || giornata >= trenoBase.datiScenario.durata) {
            throw new Exception("date outside the scenario");
        }
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            if (dpl.idLocalita != idLocalita) {
                continue;
            }
            // A passing point gets the same delay on both sides.
            Integer arrivo = !evento.equals("D") && dpl.oraArrivo != null ? ritardo : null;
            Integer partenza = !evento.equals("A") && dpl.oraPartenza != null ? ritardo : null;
            if (arrivo != null || partenza != null) {
                return new DatiScostamentoBatch(idTreno, dpl.passaggio, giornata, arrivo, partenza, null);
            }
        }
        throw new Exception("train " + numeroTreno + " has no such event at " + campi[2].trim());
    }

    private void addEvent(String s) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(s);
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        jButtonSfoglia = new JButton("Select");
        jComboBoxTipoCodice = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jButtonImporta = new JButton("Import");
        jButtonChiudi = new JButton("Close");

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
        jButtonSfoglia.addActionListener(evt -> jButtonSfogliaActionPerformed());
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        JPanel pannelloFile = new JPanel(new BorderLayout(5, 5));
        pannelloFile.add(new JLabel("File"), BorderLayout.WEST);
        pannelloFile.add(jTextFieldFile, BorderLayout.CENTER);
        pannelloFile.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloTipo = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pannelloTipo.add(new JLabel("Type name"));
        pannelloTipo.add(jComboBoxTipoCodice);
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonImporta);
        pannelloBottoni.add(jButtonChiudi);
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloFile, BorderLayout.NORTH);
        pannello.add(pannelloTipo, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        getContentPane().add(pannello);
        pack();
    }

    private void jButtonSfogliaActionPerformed() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        JFileChooser jfc = new JFileChooser();
        jfc.setFileFilter(new SimpleFilter("csv", "txt"));
        if (valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextFieldFile.setText(jfc.getSelectedFile().getAbsolutePath());
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }

    private void jButtonImportaActionPerformed() {
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile()) {
            TrenoOptionPane.showMessageDialog(this, "File not found", "Error", 2);
            return;
        }
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem();
        setInCaricamento(getTitle());
        setIndeterminate(true);
        setAnnullabile(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                importa(file, tipoCodice);
                return null;
            }

            @Override
            protected void done() {
                sblocca();
                try {
                    get();
                } catch (Exception ex) {
                    addEvent("Error: " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
                }
                if (log != null) {
                    log.finish();
                }
            }
        }.execute();
    }

    public void close() {
        if (getGlassPane().isVisible()) {
            return;
        }
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        valoriSalvati.put("TipoCodice", ((IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem()).getID());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    private JButton jButtonChiudi;
    private JButton jButtonImporta;
    private JButton jButtonSfoglia;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JTextField jTextFieldFile;
}
