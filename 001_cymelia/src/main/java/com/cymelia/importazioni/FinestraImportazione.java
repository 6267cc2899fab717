package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * The window that the import windows of a file or a folder extend: it holds the timetable
 * interface and the settings of the window (by module name), chooses files, runs the import on a
 * worker thread while the window is blocked, writes the messages to a log opened at the first one,
 * and on closing saves the settings and gives the timetable interface back.
 */
public abstract class FinestraImportazione extends TrenoFrame implements TimetableRefreshable {

    /** The choice of no column. */
    protected static final String NESSUNA = "-";

    protected final TrenoBase trenoBase;
    protected final String nomeModulo;
    protected InterfacciaOrario io;
    protected ParserLog log;

    protected FinestraImportazione(TrenoBase tb, String nomeModulo) {
        trenoBase = tb;
        this.nomeModulo = nomeModulo;
        // Closing goes through close(), which refuses while an import runs and saves the settings
        // and gives the timetable interface back before disposing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
    }

    /**
     * Takes the timetable interface. With editabile not null the scenario must be unlocked (true)
     * or locked (false): otherwise the message is shown, nothing is taken and false is returned.
     */
    protected boolean apri(Boolean editabile, String messaggio) {
        // With editabile null there is no check; otherwise the scenario's editable state must
        // equal it.
        if (editabile != null && trenoBase.datiScenario.editabile != editabile) {
            TrenoOptionPane.showMessageDialog(trenoBase.trenoMain, messaggio, "", 2);
            return false;
        }
        // io stays null until here, so anything that reads it (comboTipoCodice, the subclasses'
        // components) must run only after apri returned true; close() releases it under this
        // window.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        return true;
    }

    protected Map<String, Object> valoriSalvati() {
        return trenoBase.getValoriSalvati(nomeModulo);
    }

    /**
     * A choice of the code types, on the one whose id was saved under the key, else on the one
     * named nomeDefault (when not null), else on the required default one.
     */
    protected JComboBox<IDatiTipoCodice> comboTipoCodice(String chiave, String nomeDefault) {
        JComboBox<IDatiTipoCodice> combo = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        // The key must hold an Integer id, as salvaTipoCodice writes it; a value of another type
        // fails on the cast.
        Integer idSalvato = (Integer) valoriSalvati().get(chiave);
        IDatiTipoCodice dtc = idSalvato != null ? io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idSalvato)
                : nomeDefault != null ? io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(nomeDefault) : null;
        // A saved id that yields null falls straight to the required default; nomeDefault is tried
        // only when no id was saved.
        combo.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        return combo;
    }

    /** Saves the id of the code type chosen in the combo under the key. */
    protected static void salvaTipoCodice(Map<String, Object> valoriSalvati, String chiave, JComboBox<IDatiTipoCodice> combo) {
        valoriSalvati.put(chiave, ((IDatiTipoCodice) combo.getSelectedItem()).getID());
    }

    /** A row with the label, the field and its browse button. */
    protected static JPanel pannelloFile(String etichetta, JTextField campo, JButton sfoglia) {
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.add(new JLabel(etichetta), BorderLayout.WEST);
        pannello.add(campo, BorderLayout.CENTER);
        pannello.add(sfoglia, BorderLayout.EAST);
        return pannello;
    }

    /** A grid of the given columns; a text in it becomes a label. */
    protected static JPanel griglia(int colonne, Object... celle) {
        // Zero rows lets the grid grow as needed, filled row by row: 6 cells in 2 columns give 3
        // label/field rows.
        JPanel pannello = new JPanel(new GridLayout(0, colonne, 5, 5));
        for (Object cella : celle) {
            // Every cell that is not a String must be a Component, or the cast fails.
            pannello.add(cella instanceof String ? new JLabel((String) cella) : (Component) cella);
        }
        return pannello;
    }

    /**
     * Lays the window out, the file row on top, the options in the middle, the buttons below, and
     * gives it its saved size and place.
     */
    protected void componi(JComponent alto, JComponent centro, JComponent... bottoni) {
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JComponent b : bottoni) {
            pannelloBottoni.add(b);
        }
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(alto, BorderLayout.NORTH);
        pannello.add(centro, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        getContentPane().add(pannello);
        // Packed first, so the saved size and place loaded next are applied over the packed
        // layout.
        pack();
        SalvataggiFrame.carica(this, valoriSalvati());
    }

    /**
     * Lets the user choose files (or a folder, with modoSelezione DIRECTORIES_ONLY) from the folder
     * saved as "Directory", which then keeps the folder shown. Returns null when nothing was
     * chosen.
     */
    protected File[] scegliFile(int modoSelezione, boolean multipli, FileFilter filtro) {
        JFileChooser jfc = new JFileChooser();
        jfc.setFileSelectionMode(modoSelezione);
        jfc.setMultiSelectionEnabled(multipli);
        if (filtro != null) {
            jfc.setFileFilter(filtro);
        }
        if (valoriSalvati().get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati().get("Directory"));
        }
        if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // The folder shown when the dialog was approved is kept as a File, so the next dialog
        // opens there.
        valoriSalvati().put("Directory", jfc.getCurrentDirectory());
        // A single choice is wrapped in a one-element array, so callers always read index 0.
        return multipli ? jfc.getSelectedFiles() : new File[]{jfc.getSelectedFile()};
    }

    /** Puts the path of the chosen file in the field; returns whether one was chosen. */
    protected boolean scegliFile(JTextField campo, FileFilter filtro) {
        File[] scelti = scegliFile(JFileChooser.FILES_ONLY, false, filtro);
        if (scelti != null) {
            campo.setText(scelti[0].getAbsolutePath());
        }
        return scelti != null;
    }

    /**
     * The first rows (at most n) of the CSV file named in the field, split by the separator of the
     * other field; null when either is missing or the file cannot be read (the user is told why).
     */
    protected List<String[]> leggiPrimeRighe(JTextField file, JTextField separatore, int n) {
        File f = new File(file.getText().trim());
        // isFile is false both for a missing path and for a folder; neither case shows a message.
        if (!f.isFile() || separatore.getText().isEmpty()) {
            return null;
        }
        List<String[]> righe = new ArrayList<>();
        // Only the first character of the separator field is used: "; " splits on ';'.
        try (CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(f), Charset.defaultCharset()),
                CSVFormat.RFC4180.withDelimiter(separatore.getText().charAt(0)))) {
            for (CSVRecord record : parser) {
                // The check comes before the add, so at most n rows are kept; n of 0 or less gives
                // an empty list.
                if (righe.size() >= n) {
                    break;
                }
                // Rows keep their own length; short rows are not padded.
                String[] riga = new String[record.size()];
                for (int i = 0; i < riga.length; i++) {
                    riga[i] = record.get(i);
                }
                righe.add(riga);
            }
        } catch (IOException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return null;
        }
        return righe;
    }

    /** Offers in each combo no column and the columns of the header row, one "n: name" each. */
    @SafeVarargs
    protected static void offriColonne(String[] intestazione, JComboBox<String>... combos) {
        for (JComboBox<String> combo : combos) {
            combo.removeAllItems();
            combo.addItem(NESSUNA);
            for (int i = 0; i < intestazione.length; i++) {
                // Columns are shown numbered from 1 after NESSUNA, so item i + 1 is column i.
                combo.addItem((i + 1) + ": " + intestazione[i]);
            }
        }
    }

    /** The column chosen in a combo of offriColonne, from 0, or null for none. */
    protected static Integer colonna(JComboBox<String> combo) {
        // Index 0 is NESSUNA and -1 is no selection, both none; "3: Station" at index 3 is column
        // 2.
        return combo.getSelectedIndex() <= 0 ? null : combo.getSelectedIndex() - 1;
    }

    /** The trimmed value of the record at the column, or null when it is empty or not there. */
    protected static String valore(CSVRecord record, Integer colonna) {
        // A column past the end of a short row gives null instead of throwing.
        if (colonna == null || colonna < 0 || colonna >= record.size()) {
            return null;
        }
        String s = record.get(colonna).trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Runs the import on a worker thread with the window blocked under the message. Then, on the
     * event thread, the result goes to alTermine (when not null) or the error to the log, and the
     * log, if open, is finished.
     */
    protected <T> void avvia(String messaggio, Callable<T> importazione, Consumer<T> alTermine) {
        setInCaricamento(messaggio);
        setIndeterminate(true);
        setAnnullabile(false);
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return importazione.call();
            }

            @Override
            protected void done() {
                // Unblocked first, so alTermine and the log run on the event thread with the
                // window usable.
                sblocca();
                try {
                    // An exception of the import comes wrapped by get(), so its cause's message is
                    // logged; an exception thrown by alTermine is logged the same way.
                    T risultato = get();
                    if (alTermine != null) {
                        alTermine.accept(risultato);
                    }
                } catch (Exception ex) {
                    addEvent("Error: " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
                }
                // The log exists only if some event was added, so an import with no messages opens
                // no log.
                if (log != null) {
                    log.finish();
                }
            }
        }.execute();
    }

    protected void addEvent(String s) {
        // The log window is opened at the first event only.
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(s);
    }

    /** The events of the import tasks, whose parts are joined by spaces. */
    protected void addEvent(Object[] evento) {
        StringBuilder sb = new StringBuilder();
        for (Object o : evento) {
            // Parts are separated by a space but none is put before the first: {"Train", 12,
            // "skipped"} gives "Train 12 skipped".
            sb.append(sb.length() == 0 ? "" : " ").append(o);
        }
        addEvent(sb.toString());
    }

    /** Puts the window's own choices in its saved values, before they are saved on closing. */
    protected void salvaValori(Map<String, Object> valoriSalvati) {
    }

    /** Ignored while an import runs. */
    public void close() {
        // A visible glass pane is taken as an import running.
        if (getGlassPane().isVisible()) {
            return;
        }
        // The settings are collected and saved before the timetable interface is released and the
        // window disposed.
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = valoriSalvati();
        salvaValori(valoriSalvati);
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
}
