/*
 * Window listing the scenarios stored in the database, through a DBConnector built on the main
 * connection. aggiornaLista reloads scenari and the two last-modification maps, and
 * ScenariTableModel reads them by model row while the JTable sorts in view, so each action maps
 * the selected view row back to a model index. Creation validates with verificaNuovoScenario and
 * then writes through the connector. Copying exports the source to a temporary backup and starts
 * an import; the import reports to importDone, which then applies the name kept in nomeCopia.
 * Opening sets the scenario id on the connector before any check reads it.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.backup.EsportaScenarioXML;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiScenario;
import com.michaelbaranov.microba.calendar.DatePicker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Scelta dello scenario, mostrata dopo la connessione al database finche' nessuno scenario e'
 * aperto. Elenca gli scenari (nome e commento si modificano nella tabella) e permette di aprirne
 * uno, crearne uno nuovo, crearne uno da un file di backup, copiarne uno ed eliminarne uno. Uno
 * scenario bloccato si apre in sola lettura. Aprendo uno scenario TrenoBase ricostruisce i menu e
 * chiude questa finestra.
 */
public class SceltaScenario extends TrenoFrame implements ImportDoneInterface, TimetableRefreshable {

    final TrenoBase trenoBase;
    final ResourceBundle testi;
    /**
     * Connector shared by every database call here; apriScenario sets its scenario id before
     * running checks on it.
     */
    final DBConnector con;
    /**
     * Model rows index this list directly. aggiornaLista clears and refills it, sorted by name
     * ignoring case.
     */
    private final List<DatiScenario> scenari = new ArrayList<>();
    /**
     * Maps scenario id to the last change of its trains. Each reload replaces the whole map, and
     * an id with no entry shows as an empty cell.
     */
    private Map<Integer, java.util.Date> ultimaModificaTreni = new HashMap<>();
    private Map<Integer, java.util.Date> ultimaModificaInfrastruttura = new HashMap<>();
    private final ScenariTableModel tableModel = new ScenariTableModel();
    private JTable jTable;
    /**
     * Progress dialog of a running copy, shown after the import starts and hidden in importDone.
     */
    private DialogCaricamento dc;
    /**
     * Nome e commento dati alla copia di uno scenario in corso.
     */
    private String nomeCopia;
    /**
     * Both values are kept in fields because the import ends later, in importDone, which applies
     * them to the new scenario.
     */
    private String commentoCopia;

    public SceltaScenario(TrenoBase tb) {
        this.trenoBase = tb;
        this.testi = tb.testi;
        // Wraps the main window's open connection; every list, create, rename and delete goes
        // through it.
        this.con = new DBConnector(tb.trenoMain.connection);
        initComponents();
        setTitle(testi.getString("SceltaScenario.titolo"));
        // The saved-values map is created on first use, so the later salva calls in windowClosing
        // and apriScenario find it under the same key.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.computeIfAbsent("SceltaScenario", k -> new HashMap<>());
        SalvataggiFrame.carica(this, valoriSalvati);
        // The list is loaded last, after initComponents has built the table that the model
        // notifies.
        aggiornaLista();
    }

    private void initComponents() {
        // Closing is handled by the listener below, so the window state is saved before dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                SalvataggiFrame.salva(SceltaScenario.this, TrenoMain.defaultData.salvataggi.get("SceltaScenario"));
                dispose();
            }
        });
        jTable = new JTable(tableModel);
        jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable.setAutoCreateRowSorter(true);
        jTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Columns 1 and 8 are the editable name and comment, so a double-click there
                // starts editing instead of opening the scenario.
                if (evt.getClickCount() == 2 && jTable.columnAtPoint(evt.getPoint()) != 1 && jTable.columnAtPoint(evt.getPoint()) != 8) {
                    apriScenarioSelezionato();
                }
            }
        });
        JScrollPane jScrollPane = new JScrollPane(jTable);
        jScrollPane.setBorder(BorderFactory.createEtchedBorder());
        // SalvataggiFrame impacchetta la finestra: la tabella deve chiedere spazio per le colonne.
        jScrollPane.setPreferredSize(new Dimension(880, 320));

        JButton jButtonApri = new JButton(testi.getString("SceltaScenario.apri"));
        jButtonApri.addActionListener(e -> apriScenarioSelezionato());
        JButton jButtonNuovo = new JButton(testi.getString("SceltaScenario.nuovo"));
        jButtonNuovo.addActionListener(e -> nuovoScenario());
        JButton jButtonDaBackup = new JButton(testi.getString("SceltaScenario.nuovoDaBackup"));
        jButtonDaBackup.addActionListener(e -> new CreaScenarioDaBackup(this).setVisible(true));
        JButton jButtonCopia = new JButton(testi.getString("SceltaScenario.copia"));
        jButtonCopia.addActionListener(e -> copiaScenarioSelezionato());
        JButton jButtonElimina = new JButton(testi.getString("SceltaScenario.elimina"));
        jButtonElimina.addActionListener(e -> eliminaScenarioSelezionato());
        JPanel jPanelBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jPanelBottoni.add(jButtonNuovo);
        jPanelBottoni.add(jButtonDaBackup);
        jPanelBottoni.add(jButtonCopia);
        jPanelBottoni.add(jButtonElimina);
        jPanelBottoni.add(jButtonApri);

        JPanel pannello = new JPanel(new BorderLayout(0, 6));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(jScrollPane, BorderLayout.CENTER);
        pannello.add(jPanelBottoni, BorderLayout.SOUTH);
        setContentPane(pannello);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Rilegge gli scenari dal database, ordinati per nome.
     */
    public void aggiornaLista() {
        scenari.clear();
        Map<Integer, DatiScenario> letti = con.leggiScenari();
        // A null result from the connector leaves the list empty instead of failing.
        if (letti != null) {
            scenari.addAll(letti.values());
        }
        scenari.sort(Comparator.comparing((DatiScenario ds) -> ds.descrizione, String.CASE_INSENSITIVE_ORDER));
        Map<Integer, java.util.Date> m = con.leggiDateUltimaModificaTreniScenario();
        // A null map is replaced by an empty one, so getValueAt can look up any id.
        ultimaModificaTreni = m == null ? new HashMap<>() : m;
        ultimaModificaInfrastruttura = con.leggiUltimaModificaInfrastruttura();
        // One full refresh notifies the table after the list and both date maps have been
        // replaced.
        tableModel.fireTableDataChanged();
    }

    /**
     * Returns the live list, not a copy, so callers see every later reload.
     */
    List<DatiScenario> getScenari() {
        return scenari;
    }

    private DatiScenario getScenarioSelezionato() {
        int row = jTable.getSelectedRow();
        if (row < 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("SceltaScenario.nessunoScenarioSelezionato"), "", 4);
            return null;
        }
        // The table has its own row sorter, so the view row is mapped back to the model index
        // before reading scenari.
        return scenari.get(jTable.convertRowIndexToModel(row));
    }

    private void apriScenarioSelezionato() {
        DatiScenario ds = getScenarioSelezionato();
        if (ds != null) {
            apriScenario(ds);
        }
    }

    /**
     * Apre lo scenario: prima avvisa se qualche linea inizia o finisce in una localita' che non e'
     * stazione o bivio, poi TrenoBase costruisce i menu e chiude questa finestra. Se nel database
     * non c'e' ancora nessun tipo di codice si apre la finestra dei tipi di codice, perche' ogni
     * altro dato ne ha bisogno.
     */
    void apriScenario(DatiScenario ds) {
        // The id must be set first, because the consistency check and tipiCodiceVuoti both work on
        // the scenario it selects.
        con.setIDScenario(ds.idScenario);
        try {
            con.verificaConsistenzaDB();
        } catch (ConsistenzaException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), testi.getString("SceltaScenario.avvisoConsistenza"), 4);
        }
        // Read now, while the connector points at this scenario; the result is used only after the
        // menus are built.
        boolean tipiCodiceVuoti = con.tipiCodiceVuoti();
        // The window state is saved here too, under the same key that windowClosing uses.
        SalvataggiFrame.salva(this, TrenoMain.defaultData.salvataggi.get("SceltaScenario"));
        trenoBase.datiScenario = ds;
        trenoBase.trenoMain.menuCreator.popolaMenu();
        if (tipiCodiceVuoti) {
            TrenoOptionPane.showMessageDialog(trenoBase.trenoMain, testi.getString("SceltaScenario.tipiCodiceVuoti"), "", 3);
            trenoBase.eseguiAzione("com.cymelia.scenari.TipiCodice");
        }
    }

    /**
     * Controlla i dati di un nuovo scenario; restituisce la chiave del messaggio d'errore, o null
     * se vanno bene. Il nome non puo' essere vuoto ne' uguale (senza badare a maiuscole e spazi
     * ai lati) a quello di un altro scenario, e la fine non puo' precedere l'inizio.
     */
    String verificaNuovoScenario(String descrizione, java.util.Date dataInizio, java.util.Date dataFine) {
        // Blank or whitespace-only names are rejected first, before the duplicate scan.
        if (descrizione == null || descrizione.trim().isEmpty()) {
            return "SceltaScenario.descrizioneVuota";
        }
        for (DatiScenario ds : scenari) {
            // Names are compared trimmed and ignoring case, so " Linea A" duplicates "linea a".
            if (ds.descrizione != null && ds.descrizione.trim().equalsIgnoreCase(descrizione.trim())) {
                return "SceltaScenario.descrizioneDuplicata";
            }
        }
        // Equal start and end dates pass, since only an end strictly before the start is rejected.
        if (dataInizio == null || dataFine == null || dataFine.before(dataInizio)) {
            return "SceltaScenario.dateNonValide";
        }
        return null;
    }

    /**
     * Crea lo scenario nel database e ricarica la lista; restituisce l'id, 0 se non e' stato
     * creato. I dati devono essere gia' verificati.
     */
    int creaScenario(String descrizione, Date dataInizio, Date dataFine, boolean versioniAttivate) {
        // The name is trimmed before it is stored, matching the trimmed comparison used in
        // validation.
        int idScenario = con.aggiungiScenario(descrizione.trim(), dataInizio, dataFine, versioniAttivate);
        aggiornaLista();
        // After the reload, the new row is found by id and selected in view coordinates. An id of
        // 0 matches no scenario, so nothing is selected.
        for (int row = 0; row < scenari.size(); row++) {
            if (scenari.get(row).idScenario == idScenario) {
                int view = jTable.convertRowIndexToView(row);
                jTable.getSelectionModel().setSelectionInterval(view, view);
            }
        }
        return idScenario;
    }

    private void nuovoScenario() {
        JTextField jTextDescrizione = new JTextField(25);
        // Both pickers start at today's date, which passes the date check unchanged.
        java.util.Date oggi = new java.util.Date();
        DatePicker dpInizio = new DatePicker(oggi);
        DatePicker dpFine = new DatePicker(oggi);
        JCheckBox jCheckBoxVersioni = new JCheckBox(testi.getString("SceltaScenario.versioniAttivate"));
        jCheckBoxVersioni.addActionListener(e -> {
            if (jCheckBoxVersioni.isSelected()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CreaScenario.warningStoricoModifiche"), 4);
            }
        });
        // Two-column grid: each label sits beside its field, and the check box takes the left cell
        // of the last row.
        JPanel pannello = new JPanel(new GridLayout(0, 2, 6, 4));
        pannello.add(new JLabel(testi.getString("SceltaScenario.descrizione")));
        pannello.add(jTextDescrizione);
        pannello.add(new JLabel(testi.getString("SceltaScenario.dataInizio")));
        pannello.add(dpInizio);
        pannello.add(new JLabel(testi.getString("SceltaScenario.dataFine")));
        pannello.add(dpFine);
        pannello.add(jCheckBoxVersioni);
        // After a validation error the same panel is shown again, so typed values are kept. The
        // loop ends when the dialog returns anything other than 11, or after one creation attempt.
        while (TrenoOptionPane.showConfirmDialog(this, pannello, testi.getString("SceltaScenario.nuovoTitolo"), 10) == 11) {
            String errore = verificaNuovoScenario(jTextDescrizione.getText(), dpInizio.getDate(), dpFine.getDate());
            if (errore != null) {
                TrenoOptionPane.showMessageDialog(this, testi.getString(errore), "", 2);
                continue;
            }
            // The pickers return java.util.Date, which is converted to java.sql.Date through its
            // millisecond time. getDate cannot be null here, because validation has already
            // rejected null dates.
            if (creaScenario(jTextDescrizione.getText(), new Date(dpInizio.getDate().getTime()), new Date(dpFine.getDate().getTime()), jCheckBoxVersioni.isSelected()) == 0) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("SceltaScenario.erroreCreazione"), "", 2);
            }
            // Returns after a single attempt, whether or not creation succeeded.
            return;
        }
    }

    private void eliminaScenarioSelezionato() {
        DatiScenario ds = getScenarioSelezionato();
        if (ds == null) {
            return;
        }
        // Deletes only when the confirmation returns 11. The message is the localized pattern with
        // the scenario name filled in.
        if (TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("SceltaScenario.confermaElimina"), ds.descrizione), "", 7, 4) != 11) {
            return;
        }
        con.eliminaScenario(ds.idScenario);
        // The list is reloaded so the deleted row disappears and table indexes stay in range.
        aggiornaLista();
    }

    /**
     * Copia lo scenario selezionato con tutti i suoi dati: lo esporta in un backup temporaneo e lo
     * reimporta in un nuovo scenario con il nome scelto (ThreadImportazioneScenarioDaBackup).
     */
    private void copiaScenarioSelezionato() {
        DatiScenario sorgente = getScenarioSelezionato();
        if (sorgente == null) {
            return;
        }
        // The suggested name is the copiaDi pattern filled with the source name; null means the
        // input was dismissed.
        String nome = TrenoOptionPane.showInputDialog(this, testi.getString("SceltaScenario.nomeCopia"),
                MessageFormat.format(testi.getString("SceltaScenario.copiaDi"), sorgente.descrizione));
        if (nome == null) {
            return;
        }
        // The source dates are reused, so only the name can fail here, by being empty or already
        // in use.
        String errore = verificaNuovoScenario(nome, sorgente.dataInizio, sorgente.dataFine);
        if (errore != null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString(errore), "", 2);
            return;
        }
        File backup;
        try {
            // The export runs on this thread before the import starts. Any failure stops the copy
            // and shows the exception message, or the exception text when there is no message.
            backup = esportaBackup(sorgente);
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage() == null ? ex.toString() : ex.getMessage(), "", 2);
            return;
        }
        // Stored trimmed, matching how creaScenario stores names.
        nomeCopia = nome.trim();
        commentoCopia = sorgente.commento;
        ThreadImportazioneScenarioDaBackup ti = new ThreadImportazioneScenarioDaBackup(backup.getPath(), this, this, sorgente.salvataggioStorico,
                true, true, true, true, true, true, true, true, true, true);
        // The import is started first, then the progress dialog is shown; importDone hides it.
        ti.execute();
        dc = new DialogCaricamento(this, true);
        dc.setVisible(true);
    }

    /**
     * Scrive il backup completo dello scenario in un file temporaneo compresso.
     */
    File esportaBackup(DatiScenario sorgente) throws Exception {
        // Temporary file in the default temp directory, with the scenario prefix and the
        // .scenarioBackup suffix.
        File backup = File.createTempFile("scenario", ".scenarioBackup");
        // The source becomes trenoBase's current scenario only for the export. The outer finally
        // resets it to null even when the export throws.
        trenoBase.datiScenario = sorgente;
        try {
            // The interface obtained for this window is released in the inner finally, before the
            // scenario is cleared.
            InterfacciaOrario io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
            // Try-with-resources closes in reverse order, so the gzip stream is finished before
            // the file stream closes.
            try (OutputStream fos = new FileOutputStream(backup); GzipCompressorOutputStream gzos = new GzipCompressorOutputStream(fos)) {
                EsportaScenarioXML.exportScenarioBackup(trenoBase.trenoMain, trenoBase, io, gzos, true, true, true, true, true, true, true, true, true);
            } finally {
                InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            }
        } finally {
            trenoBase.datiScenario = null;
        }
        return backup;
    }

    /**
     * Fine della copia: alla copia riuscita si danno il nome e il commento scelti; una copia
     * fallita viene eliminata.
     */
    @Override
    public void importDone(String message) {
        // Guards against importDone arriving when no progress dialog has been created.
        if (dc != null) {
            dc.setVisible(false);
        }
        // A non-null message means the import failed. The message is shown, and any scenario set
        // on trenoBase is deleted so that no partial copy remains.
        if (message != null) {
            TrenoOptionPane.showMessageDialog(this, message, "", 2);
            if (trenoBase.datiScenario != null) {
                con.eliminaScenario(trenoBase.datiScenario.idScenario);
            }
        } else {
            // On success, the new scenario's id is taken from trenoBase.datiScenario, and the
            // scenario gets the chosen name and the source comment.
            con.modificaDescrizioneScenario(trenoBase.datiScenario.idScenario, nomeCopia);
            con.modificaCommentoScenario(trenoBase.datiScenario.idScenario, commentoCopia);
            TrenoOptionPane.showMessageDialog(this, testi.getString("SceltaScenario.copiaCompletata"), "", 3);
        }
        // The list is reloaded in both cases, so it shows the renamed copy or no longer shows the
        // deleted one.
        aggiornaLista();
    }

    /**
     * This window does nothing on refresh callbacks; the method is empty.
     */
    @Override
    public void dataRefreshed(DataRefreshedList refreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Colonne: 0 id, 1 nome, 2 inizio, 3 fine, 4 bloccato, 5 storico versioni, 6 ultima modifica
     * dell'infrastruttura, 7 ultima modifica dei treni, 8 commento. Nome e commento si modificano
     * direttamente nel database.
     */
    private class ScenariTableModel extends AbstractTableModel {

        /**
         * Formatters follow the application language: dates without time for start and end, and
         * date with short time for the last-modification columns.
         */
        private final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, TrenoMain.lingua);
        private final DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, TrenoMain.lingua);
        private final String[] chiavi = {"SceltaScenario.id", "SceltaScenario.descrizione", "SceltaScenario.dataInizio", "SceltaScenario.dataFine",
            "SceltaScenario.bloccato", "SceltaScenario.storicoVersioni", "SceltaScenario.ultimaModificaInfrastruttura",
            "SceltaScenario.ultimaModificaTreni", "SceltaScenario.commento"};

        @Override
        public int getRowCount() {
            return scenari.size();
        }

        @Override
        public int getColumnCount() {
            return chiavi.length;
        }

        @Override
        public String getColumnName(int col) {
            // Headers are looked up in the resource bundle on each call, keyed by column index.
            return testi.getString(chiavi[col]);
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Declaring Integer and Boolean lets the sorter order ids numerically and lets the
            // table draw check boxes for columns 4 and 5.
            if (col == 0) {
                return Integer.class;
            }
            if (col == 4 || col == 5) {
                return Boolean.class;
            }
            return String.class;
        }

        @Override
        public Object getValueAt(int row, int col) {
            DatiScenario ds = scenari.get(row);
            switch (col) {
                case 0:
                    return ds.idScenario;
                case 1:
                    return ds.descrizione;
                case 2:
                    return df.format(ds.dataInizio);
                case 3:
                    return df.format(ds.dataFine);
                case 4:
                    // Column 4 shows the scenario as locked, which is the inverse of editabile.
                    return !ds.editabile;
                case 5:
                    return ds.salvataggioStorico;
                case 6:
                    java.util.Date di = ultimaModificaInfrastruttura.get(ds.idScenario);
                    // A scenario with no recorded change shows an empty cell.
                    return di == null ? "" : dtf.format(di);
                case 7:
                    java.util.Date dt = ultimaModificaTreni.get(ds.idScenario);
                    return dt == null ? "" : dtf.format(dt);
                default:
                    return ds.commento == null ? "" : ds.commento;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the name and the comment can be edited, and setValueAt writes each edit to the
            // database at once.
            return col == 1 || col == 8;
        }

        @Override
        public void setValueAt(Object o, int row, int col) {
            DatiScenario ds = scenari.get(row);
            String s = o == null ? "" : o.toString();
            if (col == 1) {
                // A name that is unchanged after trimming is ignored, so no database write
                // happens.
                if (s.trim().equals(ds.descrizione)) {
                    return;
                }
                // Per un nome nuovo valgono le stesse regole della creazione; le date restano.
                List<DatiScenario> altri = new ArrayList<>(scenari);
                // The edited scenario is left out so it does not count as its own duplicate. For
                // example, renaming "Base" to "base " changes only the case, and without this
                // removal it would clash with itself.
                altri.remove(ds);
                // The scan continues after a match, but any duplicate ends with the same key.
                String errore = s.trim().isEmpty() ? "SceltaScenario.descrizioneVuota" : null;
                for (DatiScenario altro : altri) {
                    if (altro.descrizione != null && altro.descrizione.trim().equalsIgnoreCase(s.trim())) {
                        errore = "SceltaScenario.descrizioneDuplicata";
                    }
                }
                if (errore != null) {
                    TrenoOptionPane.showMessageDialog(SceltaScenario.this, testi.getString(errore), "", 2);
                    return;
                }
                // The database is written first, then the cached object, so the row repaints with
                // the stored value.
                con.modificaDescrizioneScenario(ds.idScenario, s.trim());
                ds.descrizione = s.trim();
            } else if (col == 8) {
                // An empty comment is stored as null in both places, and getValueAt shows null as
                // an empty string.
                con.modificaCommentoScenario(ds.idScenario, s.isEmpty() ? null : s);
                ds.commento = s.isEmpty() ? null : s;
            }
            fireTableRowsUpdated(row, row);
        }
    }
}
