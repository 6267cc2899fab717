package com.cymelia.importazioni.circolatoSenzaPianificato;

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
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCircolatoTreno;
import com.cymelia.strutture.DatiCircolatoTrenoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Window of the import of actual running of trains that have no planned counterpart, from a CSV
 * file with one row per station: train number, date, station, arrival and departure time. The
 * consecutive rows of one train on one day become one actual train of the scenario, stored with
 * its stations.
 */
public class ImportazioneCircolatoTreno extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "ImportazioneCircolatoTreno";
    private static final String NESSUNA = "-";

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private DBConnector con;
    private ParserLog log;

    public ImportazioneCircolatoTreno(TrenoBase tb) {
        trenoBase = tb;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        initComponents();
        setTitle("Actual trains without planned timetable import");
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        Integer idTipoCodice = (Integer) valoriSalvati.get("TipoCodice");
        IDatiTipoCodice dtc = idTipoCodice == null ? null : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idTipoCodice);
        jComboBoxTipoCodice.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        SalvataggiFrame.carica(this, valoriSalvati);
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
        con.startTransaction();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Charset.forName(p.charset));
                CSVParser parser = new CSVParser(reader, CSVFormat.RFC4180.withDelimiter(p.separatore.charAt(0)))) {
            List<RigaCircolatoTreno> righeTreno = new ArrayList<>();
            long numeroRiga = 0;
            for (CSVRecord record : parser) {
                numeroRiga++;
                if (numeroRiga <= p.skipRighe) {
                    continue;
                }
                RigaCircolatoTreno r;
                try {
                    r = leggiRiga(record, p, tipoCodice, mapLocalita);
                } catch (Exception ex) {
                    addEvent("Row " + numeroRiga + " skipped: " + ex.getMessage());
                    continue;
                }
                if (!righeTreno.isEmpty() && (!righeTreno.get(0).numeroTreno.equals(r.numeroTreno)
                        || !Objects.equals(righeTreno.get(0).giornataRiferimento, r.giornataRiferimento))) {
                    salvati += salvaTreno(righeTreno, p) ? 1 : 0;
                    righeTreno = new ArrayList<>();
                }
                righeTreno.add(r);
            }
            if (!righeTreno.isEmpty()) {
                salvati += salvaTreno(righeTreno, p) ? 1 : 0;
            }
            con.commit();
        } catch (IOException | RuntimeException ex) {
            con.rollback();
            throw ex;
        }
        addEvent("Trains stored: " + salvati);
        return salvati;
    }

    private static String valore(CSVRecord record, Integer colonna) {
        if (colonna == null || colonna < 0 || colonna >= record.size()) {
            return null;
        }
        String s = record.get(colonna).trim();
        return s.isEmpty() ? null : s;
    }

    private RigaCircolatoTreno leggiRiga(CSVRecord record, ParametriCircolatoTreno p, IDatiTipoCodice tipoCodice,
            Map<String, Integer> mapLocalita) throws Exception {
        RigaCircolatoTreno r = new RigaCircolatoTreno();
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
        r.giornataRiferimento = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, data);
        String arrivo = valore(record, p.colonnaOraArrivo);
        r.oraArrivo = arrivo == null ? null : p.formatoOre.parse(arrivo);
        if (p.oraArrivoSosta) {
            String sosta = valore(record, p.colonnaSosta);
            if (sosta != null && r.oraArrivo != null) {
                r.oraPartenza = r.oraArrivo + (p.sostaInSecondi ? Integer.parseInt(sosta) : p.formatoOre.parse(sosta));
            }
        } else {
            String partenza = valore(record, p.colonnaOraPartenza);
            r.oraPartenza = partenza == null ? null : p.formatoOre.parse(partenza);
        }
        if (r.oraArrivo == null && r.oraPartenza == null) {
            throw new Exception("no time");
        }
        String categoria = valore(record, p.colonnaCategoria);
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
        if (!con.scriviCircolatoTreno(dct)) {
            addEvent("Train " + dct.nome + " not stored");
            return false;
        }
        List<DatiCircolatoTrenoLocalita> localita = new ArrayList<>();
        int giorno = 0;
        int oraPrecedente = Integer.MIN_VALUE;
        for (RigaCircolatoTreno r : righe) {
            DatiCircolatoTrenoLocalita dctl = new DatiCircolatoTrenoLocalita();
            dctl.idCircolatoTreno = dct.idCircolatoTreno;
            dctl.giornata = dct.giornataInizio;
            dctl.progressivo = localita.size() + 1;
            dctl.idLocalita = r.idLocalita;
            int arrivo = r.oraArrivo != null ? r.oraArrivo : r.oraPartenza;
            int partenza = r.oraPartenza != null ? r.oraPartenza : r.oraArrivo;
            if (p.righeInOrdineTemporale) {
                if (arrivo + giorno < oraPrecedente) {
                    giorno += 86400;
                }
                if (partenza < arrivo) {
                    partenza += 86400;
                }
            }
            dctl.oraArrivo = arrivo + giorno;
            dctl.oraPartenza = partenza + giorno;
            oraPrecedente = dctl.oraPartenza;
            localita.add(dctl);
        }
        if (!con.scriviCircolatiTrenoLocalita(localita, dct.giornataInizio)) {
            addEvent("Stations of train " + dct.nome + " not stored");
            return false;
        }
        return true;
    }

    private void addEvent(String s) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(s);
    }

    /** Fills the column choices with the header of the file, one "n: name" a column. */
    private void leggiIntestazione() {
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile() || jTextFieldSeparatore.getText().isEmpty()) {
            return;
        }
        List<String> colonne = new ArrayList<>();
        colonne.add(NESSUNA);
        try (CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()),
                CSVFormat.RFC4180.withDelimiter(jTextFieldSeparatore.getText().charAt(0)))) {
            for (CSVRecord record : parser) {
                for (int i = 0; i < record.size(); i++) {
                    colonne.add((i + 1) + ": " + record.get(i));
                }
                break;
            }
        } catch (IOException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return;
        }
        for (JComboBox<String> combo : new JComboBox[]{jComboBoxNumeroTreno, jComboBoxData, jComboBoxLocalita, jComboBoxArrivo, jComboBoxPartenza, jComboBoxCategoria}) {
            combo.removeAllItems();
            for (String s : colonne) {
                combo.addItem(s);
            }
        }
    }

    private static Integer colonna(JComboBox<String> combo) {
        return combo.getSelectedIndex() <= 0 ? null : combo.getSelectedIndex() - 1;
    }

    /** The parameters as chosen in the window. */
    private ParametriCircolatoTreno getParametri() throws Exception {
        ParametriCircolatoTreno p = new ParametriCircolatoTreno();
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
        p.oraArrivoOraPartenza = true;
        p.colonnaOraArrivo = colonna(jComboBoxArrivo);
        p.colonnaOraPartenza = colonna(jComboBoxPartenza);
        p.righeInOrdineTemporale = true;
        Integer colonnaLocalita = colonna(jComboBoxLocalita);
        p.colonnaLocalita = colonnaLocalita == null ? -1 : colonnaLocalita;
        p.colonnaNumeroTreno = colonna(jComboBoxNumeroTreno);
        p.colonnaCategoria = colonna(jComboBoxCategoria);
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
        jComboBoxLocalita = new JComboBox<>(new String[]{NESSUNA});
        jComboBoxArrivo = new JComboBox<>(new String[]{NESSUNA});
        jComboBoxPartenza = new JComboBox<>(new String[]{NESSUNA});
        jComboBoxCategoria = new JComboBox<>(new String[]{NESSUNA});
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
        jTextFieldSeparatore.addActionListener(evt -> leggiIntestazione());
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        JPanel pannelloFile = new JPanel(new BorderLayout(5, 5));
        pannelloFile.add(new JLabel("File"), BorderLayout.WEST);
        pannelloFile.add(jTextFieldFile, BorderLayout.CENTER);
        pannelloFile.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloOpzioni = new JPanel(new GridLayout(0, 2, 5, 5));
        Object[][] righe = {{"Separator", jTextFieldSeparatore}, {"Rows to skip", jSpinnerSkipRighe}, {"Date format", jTextFieldFormatoDate},
            {"Date (no date column)", jTextFieldDataFissa}, {"Time format", jTextFieldFormatoOre}, {"Type name", jComboBoxTipoCodice},
            {"Train number column", jComboBoxNumeroTreno}, {"Date column", jComboBoxData}, {"Station column", jComboBoxLocalita},
            {"Arrival column", jComboBoxArrivo}, {"Departure column", jComboBoxPartenza}, {"Category column", jComboBoxCategoria}};
        for (Object[] riga : righe) {
            pannelloOpzioni.add(new JLabel((String) riga[0]));
            pannelloOpzioni.add((java.awt.Component) riga[1]);
        }
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonImporta);
        pannelloBottoni.add(jButtonChiudi);
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloFile, BorderLayout.NORTH);
        pannello.add(pannelloOpzioni, BorderLayout.CENTER);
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
            leggiIntestazione();
        }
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
        if (!file.isFile() || p.colonnaNumeroTreno == null || p.colonnaLocalita < 0) {
            TrenoOptionPane.showMessageDialog(this, "Choose the file and the train number and station columns", "Error", 2);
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
    private JComboBox<String> jComboBoxArrivo;
    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String> jComboBoxData;
    private JComboBox<String> jComboBoxLocalita;
    private JComboBox<String> jComboBoxNumeroTreno;
    private JComboBox<String> jComboBoxPartenza;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JSpinner jSpinnerSkipRighe;
    private JTextField jTextFieldDataFissa;
    private JTextField jTextFieldFile;
    private JTextField jTextFieldFormatoDate;
    private JTextField jTextFieldFormatoOre;
    private JTextField jTextFieldSeparatore;
}
