package com.cymelia.importazioni.circolatoLinea;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCircolatoLinea;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Window of the import of line actual data: a CSV file of passages of planned trains, one row
 * each, with train number, date, time, station and optionally the arc. Each passage is stored at
 * the start of the arc that the train takes from that station (or at the end of the arc it
 * arrives on, at its last station), as ControlloCircolatoLinea shows them.
 */
public class ImportaCircolatoLinea extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "ImportaCircolatoLinea";
    private static final String NESSUNA = "-";
    private static final int RIGHE_ANTEPRIMA = 20;

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private DBConnector con;
    private ParserLog log;
    private AnteprimaTableModel anteprimaTableModel;

    public ImportaCircolatoLinea(TrenoBase tb) {
        trenoBase = tb;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        con = new DBConnector(tb.trenoMain.connection);
        anteprimaTableModel = new AnteprimaTableModel();
        initComponents();
        setTitle("Line actual data import");
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        Integer idTipoCodice = (Integer) valoriSalvati.get("TipoCodice");
        IDatiTipoCodice dtc = idTipoCodice == null ? null : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idTipoCodice);
        jComboBoxTipoCodice.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * Reads the file and stores its passages. Runs on the worker thread.
     *
     * @return the number of passages stored
     */
    int importa(File file, ParametriCircolatoLinea p) throws IOException {
        Map<String, Integer> mapLocalita = io.getInfrastruttura().getMapNomiLocalita(p.idTipoCodice);
        Map<String, Integer> mapArchi = new HashMap<>();
        for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
            String descrizione = da.mappaDescrizioni.get(p.idTipoCodice);
            if (descrizione != null) {
                mapArchi.put(descrizione, da.idArco);
            }
        }
        int salvati = 0;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Charset.forName(p.charset));
                CSVParser parser = new CSVParser(reader, CSVFormat.RFC4180.withDelimiter(p.separatore.charAt(0)))) {
            long numeroRiga = 0;
            for (CSVRecord record : parser) {
                numeroRiga++;
                if (numeroRiga <= p.skipRighe) {
                    continue;
                }
                try {
                    salvati += elaboraRiga(record, p, mapLocalita, mapArchi);
                } catch (Exception ex) {
                    addEvent("Row " + numeroRiga + " skipped: " + ex.getMessage());
                }
            }
        }
        addEvent("Passages stored: " + salvati);
        return salvati;
    }

    private static String valore(CSVRecord record, Integer colonna) {
        if (colonna == null || colonna < 0 || colonna >= record.size()) {
            return null;
        }
        String s = record.get(colonna).trim();
        return s.isEmpty() ? null : s;
    }

    /** Stores the passage of one row and returns how many were stored (0 or 1). */
    private int elaboraRiga(CSVRecord record, ParametriCircolatoLinea p, Map<String, Integer> mapLocalita, Map<String, Integer> mapArchi) throws Exception {
        String numeroTreno = p.numeroTrenoFisso != null ? p.numeroTrenoFisso : valore(record, p.colonnaNumeroTreno);
        IDTreno idTreno = numeroTreno == null ? null : io.getTreni().getIDTrenoDaNumero(numeroTreno);
        if (idTreno == null) {
            throw new Exception("unknown train " + numeroTreno);
        }
        Date data = p.colonnaData != null ? p.formatoDate.parse(valore(record, p.colonnaData)) : p.dataFissa;
        int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, data);
        int ora = p.formatoOre.parse(valore(record, p.colonnaOra));
        DatiCircolatoLinea dcl = new DatiCircolatoLinea();
        dcl.idTreno = idTreno;
        dcl.giornata = giornata;
        dcl.ora = ora;
        String arco = valore(record, p.colonnaArco);
        if (arco != null && mapArchi.containsKey(arco)) {
            dcl.idArco = mapArchi.get(arco);
            dcl.progressiva = 0;
            return con.aggiungiDatiCircolatoLinea(dcl) ? 1 : 0;
        }
        String stazione = valore(record, p.colonnaLocalita);
        Integer idLocalita = mapLocalita.get(stazione);
        if (idLocalita == null) {
            throw new Exception("unknown station " + stazione);
        }
        Integer idArcoPrecedente = null;
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            boolean haArco = dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.idArco > 0;
            if (dpl.idLocalita == idLocalita) {
                if (haArco) {
                    dcl.idArco = dpl.datiPercorsoArco.idArco;
                    dcl.progressiva = 0;
                } else if (idArcoPrecedente != null) {
                    dcl.idArco = idArcoPrecedente;
                    dcl.progressiva = io.getInfrastruttura().mapArchi().get(idArcoPrecedente).lunghezza - 1;
                } else {
                    break;
                }
                return con.aggiungiDatiCircolatoLinea(dcl) ? 1 : 0;
            }
            if (haArco) {
                idArcoPrecedente = dpl.datiPercorsoArco.idArco;
            }
        }
        throw new Exception("train " + numeroTreno + " does not pass " + stazione);
    }

    private void addEvent(String s) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(s);
    }

    /** Shows the first rows of the file and offers its columns. */
    private void leggiAnteprima() {
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile() || jTextFieldSeparatore.getText().isEmpty()) {
            return;
        }
        List<String[]> righe = new ArrayList<>();
        int colonne = 0;
        try (CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()),
                CSVFormat.RFC4180.withDelimiter(jTextFieldSeparatore.getText().charAt(0)))) {
            for (CSVRecord record : parser) {
                String[] riga = new String[record.size()];
                for (int i = 0; i < riga.length; i++) {
                    riga[i] = record.get(i);
                }
                colonne = Math.max(colonne, riga.length);
                righe.add(riga);
                if (righe.size() >= RIGHE_ANTEPRIMA) {
                    break;
                }
            }
        } catch (IOException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return;
        }
        anteprimaTableModel.setData(righe.size(), colonne, righe.toArray(new String[0][]));
        for (JComboBox<String> combo : combosColonne()) {
            combo.removeAllItems();
            combo.addItem(NESSUNA);
            for (int i = 0; i < colonne; i++) {
                combo.addItem(Integer.toString(i + 1));
            }
        }
    }

    private List<JComboBox<String>> combosColonne() {
        return List.of(jComboBoxNumeroTreno, jComboBoxData, jComboBoxOra, jComboBoxLocalita, jComboBoxArco);
    }

    private static Integer colonna(JComboBox<String> combo) {
        return combo.getSelectedIndex() <= 0 ? null : combo.getSelectedIndex() - 1;
    }

    /** The parameters as chosen in the window. */
    private ParametriCircolatoLinea getParametri() throws Exception {
        ParametriCircolatoLinea p = new ParametriCircolatoLinea();
        p.separatore = jTextFieldSeparatore.getText();
        p.skipRighe = (Integer) jSpinnerSkipRighe.getValue();
        p.idTipoCodice = ((IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem()).getID();
        p.charset = Charset.defaultCharset().name();
        p.formatoDate = new SimpleDateFormat(jTextFieldFormatoDate.getText());
        p.formatoOre = new MyTimeFormat(jTextFieldFormatoOre.getText());
        p.colonnaData = colonna(jComboBoxData);
        if (p.colonnaData == null) {
            p.dataFissa = p.formatoDate.parse(jTextFieldDataFissa.getText());
        }
        p.colonnaOra = colonna(jComboBoxOra);
        Integer colonnaLocalita = colonna(jComboBoxLocalita);
        p.colonnaLocalita = colonnaLocalita == null ? -1 : colonnaLocalita;
        p.colonnaNumeroTreno = colonna(jComboBoxNumeroTreno);
        p.colonnaArco = colonna(jComboBoxArco);
        return p;
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        jButtonSfoglia = new JButton("Select");
        jTextFieldSeparatore = new JTextField(";", 3);
        jSpinnerSkipRighe = new JSpinner(new SpinnerNumberModel(1, 0, 1000, 1));
        jTextFieldFormatoDate = new JTextField("dd/MM/yyyy", 10);
        jTextFieldDataFissa = new JTextField(10);
        jTextFieldFormatoOre = new JTextField("HH:mm:ss", 8);
        jComboBoxTipoCodice = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jComboBoxNumeroTreno = new JComboBox<>(new String[]{NESSUNA});
        jComboBoxData = new JComboBox<>(new String[]{NESSUNA});
        jComboBoxOra = new JComboBox<>(new String[]{NESSUNA});
        jComboBoxLocalita = new JComboBox<>(new String[]{NESSUNA});
        jComboBoxArco = new JComboBox<>(new String[]{NESSUNA});
        jTableAnteprima = new JTable(anteprimaTableModel);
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
        jTextFieldSeparatore.addActionListener(evt -> leggiAnteprima());
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        JPanel pannelloFile = new JPanel(new BorderLayout(5, 5));
        pannelloFile.add(new JLabel("File"), BorderLayout.WEST);
        pannelloFile.add(jTextFieldFile, BorderLayout.CENTER);
        pannelloFile.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloOpzioni = new JPanel(new GridLayout(0, 4, 5, 5));
        Object[][] righe = {{"Separator", jTextFieldSeparatore}, {"Rows to skip", jSpinnerSkipRighe}, {"Date format", jTextFieldFormatoDate},
            {"Date (no date column)", jTextFieldDataFissa}, {"Time format", jTextFieldFormatoOre}, {"Type name", jComboBoxTipoCodice},
            {"Train number column", jComboBoxNumeroTreno}, {"Date column", jComboBoxData}, {"Time column", jComboBoxOra},
            {"Station column", jComboBoxLocalita}, {"Arc column", jComboBoxArco}};
        for (Object[] riga : righe) {
            pannelloOpzioni.add(new JLabel((String) riga[0]));
            pannelloOpzioni.add((java.awt.Component) riga[1]);
        }
        JScrollPane scrollAnteprima = new JScrollPane(jTableAnteprima);
        scrollAnteprima.setPreferredSize(new java.awt.Dimension(600, 200));
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonImporta);
        pannelloBottoni.add(jButtonChiudi);
        JPanel pannelloAlto = new JPanel(new BorderLayout(5, 5));
        pannelloAlto.add(pannelloFile, BorderLayout.NORTH);
        pannelloAlto.add(pannelloOpzioni, BorderLayout.CENTER);
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloAlto, BorderLayout.NORTH);
        pannello.add(scrollAnteprima, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        getContentPane().add(pannello);
        pack();
    }

    private void jButtonSfogliaActionPerformed() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        JFileChooser jfc = new JFileChooser();
        if (valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextFieldFile.setText(jfc.getSelectedFile().getAbsolutePath());
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
            leggiAnteprima();
        }
    }

    private void jButtonImportaActionPerformed() {
        File file = new File(jTextFieldFile.getText().trim());
        ParametriCircolatoLinea p;
        try {
            p = getParametri();
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, "Invalid date: " + ex.getMessage(), "Error", 2);
            return;
        }
        if (!file.isFile() || p.colonnaNumeroTreno == null || p.colonnaOra == null || (p.colonnaLocalita < 0 && p.colonnaArco == null)) {
            TrenoOptionPane.showMessageDialog(this, "Choose the file and the train number, time and station or arc columns", "Error", 2);
            return;
        }
        setInCaricamento(getTitle());
        setIndeterminate(true);
        setAnnullabile(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                importa(file, p);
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
    private JComboBox<String> jComboBoxArco;
    private JComboBox<String> jComboBoxData;
    private JComboBox<String> jComboBoxLocalita;
    private JComboBox<String> jComboBoxNumeroTreno;
    private JComboBox<String> jComboBoxOra;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JSpinner jSpinnerSkipRighe;
    private JTable jTableAnteprima;
    private JTextField jTextFieldDataFissa;
    private JTextField jTextFieldFile;
    private JTextField jTextFieldFormatoDate;
    private JTextField jTextFieldFormatoOre;
    private JTextField jTextFieldSeparatore;
}
