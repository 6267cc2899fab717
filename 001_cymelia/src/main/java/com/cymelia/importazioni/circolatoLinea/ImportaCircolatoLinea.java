/*
 * Imports passages of existing trains from a CSV file into the line actual data table. The window
 * turns the user's column choices into parameters, and the import button checks them and hands
 * importa to avvia. importa builds name-to-id maps for stations and arcs in the chosen code type,
 * then passes each data row to elaboraRiga. elaboraRiga finds the train, day and time, places the
 * passage on an arc, either the one named in the row or one found along the train's path, and has
 * DBConnector insert it.
 */
package com.cymelia.importazioni.circolatoLinea;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.FinestraImportazioneCSV;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCircolatoLinea;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Window of the import of line actual data: a CSV file of passages of planned trains, one row
 * each, with train number, date, time, station and optionally the arc. Each passage is stored at
 * the start of the arc that the train takes from that station (or at the end of the arc it
 * arrives on, at its last station), as ControlloCircolatoLinea shows them.
 */
public class ImportaCircolatoLinea extends FinestraImportazioneCSV {

    /**
     * Number of CSV records read for the preview table and the column choices.
     */
    private static final int RIGHE_ANTEPRIMA = 20;

    private DBConnector con;
    private AnteprimaTableModel anteprimaTableModel;

    public ImportaCircolatoLinea(TrenoBase tb) {
        super(tb, "ImportaCircolatoLinea");
        apri(null, null);
        con = new DBConnector(tb.trenoMain.connection);
        anteprimaTableModel = new AnteprimaTableModel();
        setTitle("Line actual data import");
        initComponents();
    }

    /**
     * Reads the file and stores its passages. Runs on the worker thread.
     *
     * @return the number of passages stored
     */
    int importa(File file, ParametriCircolatoLinea p) throws IOException {
        Map<String, Integer> mapLocalita = io.getInfrastruttura().getMapNomiLocalita(p.idTipoCodice);
        // Keyed by the arc's description in the chosen code type. Arcs with no such description
        // are left out, and on a duplicate description the arc read later replaces the earlier
        // one.
        Map<String, Integer> mapArchi = new HashMap<>();
        for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
            String descrizione = da.mappaDescrizioni.get(p.idTipoCodice);
            if (descrizione != null) {
                mapArchi.put(descrizione, da.idArco);
            }
        }
        int salvati = 0;
        // Only the first character of the separator field is the delimiter; an empty field makes
        // charAt throw before any row is read. Reader and parser are closed when the loop ends or
        // fails.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Charset.forName(p.charset));
                CSVParser parser = new CSVParser(reader, CSVFormat.RFC4180.withDelimiter(p.separatore.charAt(0)))) {
            // Counts CSV records, not physical lines, so a quoted field spanning lines counts
            // once. The first skipRighe records, such as a header, are passed over.
            long numeroRiga = 0;
            for (CSVRecord record : parser) {
                numeroRiga++;
                if (numeroRiga <= p.skipRighe) {
                    continue;
                }
                // Any failure of one row, from an unknown train to an unparsable date or time, is
                // logged with its record number and the import goes on. A failed insert returns 0
                // instead and is logged only by DBConnector.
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

    /** Stores the passage of one row and returns how many were stored (0 or 1). */
    private int elaboraRiga(CSVRecord record, ParametriCircolatoLinea p, Map<String, Integer> mapLocalita, Map<String, Integer> mapArchi) throws Exception {
        // A fixed train number, when set, overrides the column for every row.
        String numeroTreno = p.numeroTrenoFisso != null ? p.numeroTrenoFisso : valore(record, p.colonnaNumeroTreno);
        IDTreno idTreno = numeroTreno == null ? null : io.getTreni().getIDTrenoDaNumero(numeroTreno);
        if (idTreno == null) {
            throw new Exception("unknown train " + numeroTreno);
        }
        Date data = p.colonnaData != null ? p.formatoDate.parse(valore(record, p.colonnaData)) : p.dataFissa;
        // giornata comes from CalcoliDate.differenzaDate between the scenario start date and the
        // row's date, and is stored as is.
        int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, data);
        int ora = p.formatoOre.parse(valore(record, p.colonnaOra));
        DatiCircolatoLinea dcl = new DatiCircolatoLinea();
        dcl.idTreno = idTreno;
        dcl.giornata = giornata;
        dcl.ora = ora;
        // An arc named in the row takes priority: the passage goes at position 0 of that arc and
        // the station column is not read. An arc description not in mapArchi falls through to the
        // station lookup.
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
        // Walks the train's path in order and stops at the first stop at the row's station, so a
        // station visited twice always gets the first visit. idArcoPrecedente keeps the last real
        // arc seen; only stops with an arc id above 0 update it.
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
                    // A first stop with no arc on either side has nothing to attach to, so the
                    // loop ends and the row is rejected below.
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

    /** Shows the first rows of the file and offers its columns. */
    @Override
    protected void leggiFile() {
        // Up to RIGHE_ANTEPRIMA records with the current separator. Null or empty leaves the
        // preview and column choices unchanged.
        List<String[]> righe = leggiPrimeRighe(jTextFieldFile, jTextFieldSeparatore, RIGHE_ANTEPRIMA);
        if (righe == null || righe.isEmpty()) {
            return;
        }
        // The table gets as many columns as the widest row, so no field of a longer row is cut
        // off. For example, rows of 5, 7 and 6 fields give 7 columns.
        int colonne = 0;
        for (String[] riga : righe) {
            colonne = Math.max(colonne, riga.length);
        }
        anteprimaTableModel.setData(righe.size(), colonne, righe.toArray(new String[0][]));
        // The first row supplies the column names, whether or not it is a header.
        offriColonne(righe.get(0), jComboBoxNumeroTreno, jComboBoxData, jComboBoxOra, jComboBoxLocalita, jComboBoxArco);
    }

    /** The parameters as chosen in the window. */
    private ParametriCircolatoLinea getParametri() throws Exception {
        ParametriCircolatoLinea p = new ParametriCircolatoLinea();
        p.separatore = jTextFieldSeparatore.getText();
        p.skipRighe = (Integer) jSpinnerSkipRighe.getValue();
        p.idTipoCodice = idTipoCodice();
        // The file is read in the platform's default charset; the window offers no other.
        p.charset = Charset.defaultCharset().name();
        p.formatoDate = formatoDate();
        p.formatoOre = formatoOre();
        p.colonnaData = colonna(jComboBoxData);
        p.dataFissa = dataFissa(p.colonnaData);
        p.colonnaOra = colonna(jComboBoxOra);
        Integer colonnaLocalita = colonna(jComboBoxLocalita);
        // The station column uses -1 for none, while the other columns use null.
        p.colonnaLocalita = colonnaLocalita == null ? -1 : colonnaLocalita;
        p.colonnaNumeroTreno = colonna(jComboBoxNumeroTreno);
        p.colonnaArco = colonna(jComboBoxArco);
        return p;
    }

    private void initComponents() {
        creaCampiFile();
        jComboBoxNumeroTreno = comboColonna();
        jComboBoxData = comboColonna();
        jComboBoxOra = comboColonna();
        jComboBoxLocalita = comboColonna();
        jComboBoxArco = comboColonna();
        jTableAnteprima = new JTable(anteprimaTableModel);
        JButton jButtonImporta = new JButton("Import");
        JButton jButtonChiudi = new JButton("Close");
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        JPanel pannelloOpzioni = grigliaOpzioni(4, "Train number column", jComboBoxNumeroTreno, "Date column", jComboBoxData,
                "Time column", jComboBoxOra, "Station column", jComboBoxLocalita, "Arc column", jComboBoxArco);
        JScrollPane scrollAnteprima = new JScrollPane(jTableAnteprima);
        scrollAnteprima.setPreferredSize(new java.awt.Dimension(600, 200));
        JPanel pannelloAlto = new JPanel(new java.awt.BorderLayout(5, 5));
        pannelloAlto.add(pannelloFile("File", jTextFieldFile, jButtonSfoglia), java.awt.BorderLayout.NORTH);
        pannelloAlto.add(pannelloOpzioni, java.awt.BorderLayout.CENTER);
        componi(pannelloAlto, scrollAnteprima, jButtonImporta, jButtonChiudi);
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
        // Train number and time columns are required, plus at least one of station and arc. The
        // date column may be left empty, and then p.dataFissa dates every row.
        if (!file.isFile() || p.colonnaNumeroTreno == null || p.colonnaOra == null || (p.colonnaLocalita < 0 && p.colonnaArco == null)) {
            TrenoOptionPane.showMessageDialog(this, "Choose the file and the train number, time and station or arc columns", "Error", 2);
            return;
        }
        // importa gets the parameters captured here, so later edits in the window do not change a
        // running import.
        avvia(getTitle(), () -> importa(file, p), null);
    }

    private JComboBox<String> jComboBoxArco;
    private JComboBox<String> jComboBoxData;
    private JComboBox<String> jComboBoxLocalita;
    private JComboBox<String> jComboBoxNumeroTreno;
    private JComboBox<String> jComboBoxOra;
    private JTable jTableAnteprima;
}
