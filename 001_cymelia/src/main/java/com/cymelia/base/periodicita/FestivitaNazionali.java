/*
 * A window edits the scenario's national holidays, each stored as a name plus a day offset from
 * the scenario start. The constructor checks the text bundle, builds FesteTableModel from the
 * timetable's current holidays, lays out the window, limits the date picker to the scenario's
 * range and restores saved window values. Adding and deleting only change the table model. save()
 * compares the shown rows with the timetable's holidays by day offset, applies the removals and
 * additions inside one action group, and then persists. The Save button's state combines the
 * timetable's pending changes, the model's unsaved edits and whether the scenario is editable.
 */
package com.cymelia.base.periodicita;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiScenario;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

/**
 * Finestra delle festività nazionali dello scenario: elenco modificabile (nome e data), aggiunta,
 * eliminazione e salvataggio. Le festività servono ai codici di periodicità con scostamento dai
 * festivi.
 */
@SuppressWarnings("serial")
public class FestivitaNazionali extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    protected TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    private DatiScenario datiScenario;
    private FesteTableModel tableModel;
    /**
     * Used in save() to parse the text of the date column back into a Date with the pattern
     * dd/MM/yyyy.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    private JScrollPane jScrollPane1;
    private JTable jTable;
    private JLabel jLabelNome;
    private JTextField jTextFieldNome;
    private JLabel jLabelData;
    private DatePicker datePicker;
    private JButton jButtonAggiungi;
    private JButton jButtonElimina;
    private JButton jButtonSalva;

    public FestivitaNazionali(TrenoBase tb) {
        trenoBase = tb;
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.base.periodicita.testi", TrenoMain.lingua);
            // The bundle's VersioneProgramma must equal the running program's version. On a
            // mismatch, or if the bundle is missing, the whole program exits with status 0.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // datiScenario has to be set before initComponents, which creates the DatePicker on the
        // scenario start date.
        datiScenario = trenoBase.datiScenario;
        // The model is built before initComponents because the JTable is created with it.
        tableModel = new FesteTableModel(this, testi, interfacciaOrario.getPeriodicita().getFestivitaNazionali(), datiScenario);

        initComponents();

        setTitle(testi.getString("FestivitaNazionali.titolo"));
        jLabelNome.setText(testi.getString("FestivitaNazionali.nome"));
        jLabelData.setText(testi.getString("FestivitaNazionali.data"));
        jButtonAggiungi.setText(testi.getString("FestivitaNazionali.aggiungi"));
        jButtonElimina.setText(testi.getString("FestivitaNazionali.elimina"));
        jButtonSalva.setText(testi.getString("Generic.salva"));

        datePicker.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePicker.setShowNoneButton(false);
        // The veto policy limits the dates the picker accepts to the span from the scenario's
        // start to its end.
        datePicker.setVetoPolicy(new CustomVetoPolicy(datiScenario.dataInizio, datiScenario.dataFine));

        // A locked scenario shows the holidays read-only.
        boolean editabile = datiScenario.editabile;
        // Aggiungi and Elimina are disabled in a locked scenario. Salva is handled separately by
        // aggiornaBottoneSalva.
        jButtonAggiungi.setEnabled(editabile);
        jButtonElimina.setEnabled(editabile);
        aggiornaBottoneSalva();

        // Window values stored under the key FestivitaNazionali are restored here and written back
        // in close().
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("FestivitaNazionali");
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTable = new JTable(tableModel);
        jLabelNome = new JLabel();
        jTextFieldNome = new JTextField();
        jLabelData = new JLabel();
        datePicker = new DatePicker(datiScenario.dataInizio);
        jButtonAggiungi = new JButton();
        jButtonElimina = new JButton();
        jButtonSalva = new JButton();

        // The default close is disabled so that closing the window runs close(), which saves
        // window values and releases the interface.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });

        jScrollPane1.setViewportView(jTable);
        jButtonAggiungi.addActionListener(evt -> aggiungi());
        jButtonElimina.addActionListener(evt -> elimina());
        jButtonSalva.addActionListener(evt -> save());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelNome)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldNome, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabelData)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(datePicker, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonAggiungi))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jButtonSalva)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jButtonElimina)))
                .addContainerGap());
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(jLabelNome)
                        .addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelData)
                        .addComponent(datePicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonAggiungi))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonSalva)
                        .addComponent(jButtonElimina))
                .addContainerGap());
        pack();
    }

    /**
     * Aggiunge all'elenco la festività con il nome e la data indicati.
     */
    private void aggiungi() {
        String nome = jTextFieldNome.getText().trim();
        // The picked date becomes an offset from the scenario start. The holiday is added only if
        // the name is not blank and the offset is non-null and between 0 and durata - 1; otherwise
        // nothing happens and the name field keeps its text.
        Integer giornata = CalcoliDate.differenzaDate(datiScenario.dataInizio, datePicker.getDate());
        if (nome.isEmpty() || giornata == null || giornata < 0 || giornata >= datiScenario.durata) {
            return;
        }
        tableModel.addNew(nome, giornata);
        // The name field is cleared only after a successful add.
        jTextFieldNome.setText("");
    }

    private void elimina() {
        int row = jTable.getSelectedRow();
        if (row >= 0) {
            // The view row is converted to a model index, so deletion stays correct if a row
            // sorter is ever set; without one the index is unchanged.
            tableModel.eliminaRiga(jTable.convertRowIndexToModel(row));
        }
    }

    /**
     * Porta nell'orario l'elenco mostrato (festività tolte, nuove e cambiate) e salva.
     */
    @Override
    public void save() {
        // In a locked scenario, save neither applies edits nor persists anything.
        if (!datiScenario.editabile) {
            return;
        }
        if (jTable.isEditing()) {
            // Stopping the cell editor commits a cell still being typed into the model, so the
            // duplicate check and the row reads below see it.
            jTable.getCellEditor().stopCellEditing();
        }
        // Rows sharing a date stop the save with a warning before anything in the timetable
        // changes.
        if (tableModel.hasDuplicateDates()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("FestivitaNazionali.dateDuplicate"), "", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (tableModel.hasEdits()) {
            // The rows shown are the wanted list: it is compared by date with the holidays held by
            // the timetable, so a changed date removes the old holiday and adds the new one.
            Map<Integer, String> elenco = new HashMap<>();
            // Builds the wanted list keyed by day offset. A row whose date text fails to parse is
            // skipped without notice.
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                try {
                    int giornata = CalcoliDate.differenzaDate(datiScenario.dataInizio, sdf.parse(tableModel.getValueAt(row, 1).toString()));
                    elenco.put(giornata, tableModel.getValueAt(row, 0).toString());
                } catch (ParseException e) {
                }
            }
            // The timetable's current holidays, keyed by day offset, for comparison with the
            // wanted list.
            Map<Integer, String> esistenti = new HashMap<>();
            for (DatiFestivitaNazionali dfn : interfacciaOrario.getPeriodicita().getFestivitaNazionali()) {
                esistenti.put(dfn.data, dfn.descrizione);
            }
            // All removals and additions go between iniziaGruppoAzioni and commitGruppoAzioni, so
            // they are recorded as one group of actions.
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
            // Removal pass: any existing day missing from the wanted list is deleted.
            for (int giornata : esistenti.keySet()) {
                if (!elenco.containsKey(giornata)) {
                    interfacciaOrario.getPeriodicita().eliminaFestivitaNazionale(giornata);
                }
            }
            for (Map.Entry<Integer, String> e : elenco.entrySet()) {
                // Addition pass: a day whose wanted name differs from the existing one, or that
                // has no existing holiday, is added. For example, existing {10: "A"} and wanted
                // {10: "B", 20: "C"} add B at day 10 and C at day 20, while a day with the same
                // name is skipped.
                if (!Objects.equals(esistenti.get(e.getKey()), e.getValue())) {
                    DatiFestivitaNazionali dfn = new DatiFestivitaNazionali();
                    dfn.data = e.getKey();
                    dfn.descrizione = e.getValue();
                    interfacciaOrario.getPeriodicita().aggiungiFestivitaNazionale(dfn);
                }
            }
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
            // Clears the model's edit flag, so Salva afterwards reflects only the timetable's own
            // pending changes.
            tableModel.setEditsSaved();
        }
        // Persistence runs even when the table has no edits, so Salva also writes timetable
        // changes made elsewhere.
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
        aggiornaBottoneSalva();
    }

    @Override
    public void print() {
    }

    @Override
    public void close() {
        // The frame is closed and its window values saved first; the interface is released just
        // before dispose.
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("FestivitaNazionali");
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // A refresh only updates the Save button; the table keeps the rows it was built with.
        aggiornaBottoneSalva();
    }

    /**
     * Salva è attivo con modifiche nell'elenco o nell'orario, in uno scenario modificabile.
     */
    @Override
    public void aggiornaBottoneSalva() {
        // Returns early if the button does not exist yet, which covers calls made before
        // initComponents.
        if (jButtonSalva == null) {
            return;
        }
        // The inherited helper sets the base state from the interface. Pending table edits then
        // force it on, and a locked scenario forces it off last, so the lock always wins.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        if (tableModel.hasEdits()) {
            jButtonSalva.setEnabled(true);
        }
        if (!datiScenario.editabile) {
            jButtonSalva.setEnabled(false);
        }
    }
}
