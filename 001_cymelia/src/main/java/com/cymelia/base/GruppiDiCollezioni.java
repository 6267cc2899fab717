/*
 * Swing window that lists the groups held by the InterfacciaOrario from InterfacciaOrarioFactory
 * in a sortable table, with two leading columns whose widths are saved separately and further
 * columns expected to number one per collection. It lets the user add, duplicate and delete
 * groups, and fill or empty the collection set of the selected groups. Every button handler
 * changes data through interfacciaOrario.getRotabili() and then asks GruppiDiCollezioniTableModel
 * to reload, so rows are never edited in place. The constructor must keep its order: texts, then
 * interface, then model, then components, then sorter, column model and saved widths.
 * dataRefreshed keeps column widths steady when collections or groups change, and close releases
 * the interface and stores widths for the next opening.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiGruppoCollezioni;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

public class GruppiDiCollezioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Obtained from InterfacciaOrarioFactory with this window as owner in the constructor and
     * released in close; every read and write of groups and collections goes through its
     * getRotabili().
     */
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase tb;
    /**
     * Loaded in the constructor; the process exits if the bundle is missing or its
     * VersioneProgramma entry differs from TrenoMain.versioneProgramma.
     */
    private ResourceBundle testi;
    /**
     * Built from interfacciaOrario and testi, so it can only be created after both are set.
     */
    private GruppiDiCollezioniTableModel gruppiDiCollezioniTM;
    /**
     * Installed on the table before the data model; its getColumn(index, true) is used for every
     * width read and write in this window.
     */
    private CustomTableColumnModel columnModel;
    /**
     * Column count recorded after the last width rebuild in dataRefreshed; null until the first
     * one, which forces a rebuild on the first collection change.
     */
    private Integer nCols = null;
    // Variables declaration - do not modify
    private JButton jButtonClearSelection;
    private JButton jButtonDeleteSelected;
    private JButton jButtonDuplicate;
    private JButton jButtonNew;
    private JButton jButtonSalva;
    private JButton jButtonSelectAll;
    private JScrollPane jScrollPane1;
    private JTable jTableGruppiDiCollezioni;
    // End of variables declaration

    /**
     * Creates new form GruppiDiCollezioni
     */
    public GruppiDiCollezioni() {
        // Only builds the components: interfacciaOrario, testi and the table model stay null on
        // this instance.
        initComponents();
    }

    /**
     * Creates new form GruppiDiCollezioni
     *
     * @param tb
     */
    public GruppiDiCollezioni(TrenoBase tb) {
        // Order matters here: testi and interfacciaOrario must exist before the model, and the
        // column model must be installed before setModel.
        this.tb = tb;
        // Testi all'inizio, prima della creazione del modello
        try {
            testi = ResourceBundle.getBundle("com.cymelia.base.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                // A version mismatch ends the whole process with status 0 before the window is
                // shown.
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Interpellare interfacciaOrario PRIMA di creare il modello
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        gruppiDiCollezioniTM = new GruppiDiCollezioniTableModel(interfacciaOrario, testi);
        // Testi
        initComponents();
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        setTitle(testi.getString("GruppiDiCollezioni.titolo"));
        jButtonSalva.setText(testi.getString("GruppiDiCollezioni.salva"));
        jButtonNew.setText(testi.getString("GruppiDiCollezioni.nuovo"));
        jButtonDeleteSelected.setText(testi.getString("GruppiDiCollezioni.elimina"));
        jButtonSelectAll.setText(testi.getString("GruppiDiCollezioni.selezionaTutto"));
        jButtonClearSelection.setText(testi.getString("GruppiDiCollezioni.deselezionaTutto"));
        jButtonDuplicate.setText(testi.getString("GruppiDiCollezioni.duplica"));

        // ROWSORTER
        TableRowSorter<GruppiDiCollezioniTableModel> trs = new TableRowSorter<>(gruppiDiCollezioniTM);

        // Column 1, whose width is saved as LarghezzaColonnaDescrizione, sorts ignoring case;
        // other columns use the sorter's default comparison.
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
        // Because of this sorter, every handler converts view rows with convertRowIndexToModel
        // before asking the model for a group.
        jTableGruppiDiCollezioni.setRowSorter(trs);

        // TABLE MODEL
        columnModel = new CustomTableColumnModel(jTableGruppiDiCollezioni);
        // With JTable's automatic column creation, setModel builds its columns into whatever
        // column model is installed, which is why this must come before setModel.
        jTableGruppiDiCollezioni.setColumnModel(columnModel);
        // LEGARE IL TABLE MODEL DOPO AL TABLE COLUMN MODEL
        jTableGruppiDiCollezioni.setModel(gruppiDiCollezioniTM);

        // Larghezze colonne salvate, applicate prima dei settaggi custom
        Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossDatabase("GruppiDiCollezioni");
        // Each saved width is kept only if present and an Integer; a value of another type throws
        // ClassCastException, which is swallowed, and the width stays null.
        Integer larghezzaColonnaId = null;
        Integer larghezzaColonnaDescrizione = null;
        Integer larghezzaAltreColonne = null;
        if (valoriSalvati.get("LarghezzaColonnaId") != null) {
            try {
                larghezzaColonnaId = (Integer) valoriSalvati.get("LarghezzaColonnaId");
            } catch (Exception ex) {}
        }
        if (valoriSalvati.get("LarghezzaColonnaDescrizione") != null) {
            try {
                larghezzaColonnaDescrizione = (Integer) valoriSalvati.get("LarghezzaColonnaDescrizione");
            } catch (Exception ex) {}
        }
        if (valoriSalvati.get("LarghezzaAltreColonne") != null) {
            try {
                larghezzaAltreColonne = (Integer) valoriSalvati.get("LarghezzaAltreColonne");
            } catch (Exception ex) {}
        }
        // Saved widths are applied only when all three were read, so a partial set leaves the
        // table at its layout sizes.
        if (larghezzaColonnaId != null && larghezzaColonnaDescrizione != null && larghezzaAltreColonne != null) {
            setColumnsPreferredWidth(larghezzaColonnaId, larghezzaColonnaDescrizione, larghezzaAltreColonne);
        }

        // SETTAGGI CUSTOM
        SalvataggiFrame.carica(this, tb.getValoriSalvatiCrossDatabase("GruppiDiCollezioni"));

    }

    /**
     * Creates the six buttons, the RXTable inside its scroll pane and a GroupLayout; the button
     * texts set here are replaced from testi in the constructor.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTableGruppiDiCollezioni = new RXTable();
        jButtonSalva = new JButton();
        jButtonNew = new JButton();
        jButtonDeleteSelected = new JButton();
        jButtonSelectAll = new JButton();
        jButtonClearSelection = new JButton();
        jButtonDuplicate = new JButton();

        // Closing disposes the frame, but the listener below first runs close(), which releases
        // the interface and saves the widths.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setViewportView(jTableGruppiDiCollezioni);

        jButtonSalva.setText("save");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonNew.setText("add");
        jButtonNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNewActionPerformed(evt);
            }
        });

        jButtonDeleteSelected.setText("del");
        jButtonDeleteSelected.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteSelectedActionPerformed(evt);
            }
        });

        jButtonSelectAll.setText("sel all");
        jButtonSelectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectAllActionPerformed(evt);
            }
        });

        jButtonClearSelection.setText("clear");
        jButtonClearSelection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSelectionActionPerformed(evt);
            }
        });

        jButtonDuplicate.setText("dupl");
        jButtonDuplicate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDuplicateActionPerformed(evt);
            }
        });

        // Buttons sit in one row below the table: save on the left, the two selection buttons in
        // the middle and add, duplicate, delete on the right, with stretchable gaps between the
        // three clusters; the scroll pane takes the rest of the space, preferring 671 by 326.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonSelectAll)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonClearSelection)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonNew)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDuplicate)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDeleteSelected))
                    .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 671, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonNew)
                    .addComponent(jButtonDeleteSelected)
                    .addComponent(jButtonSelectAll)
                    .addComponent(jButtonClearSelection)
                    .addComponent(jButtonDuplicate))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Crea una stringa di 10 caratteri alfanumerici
     */
    public String getRandomString() {
        // Draws code points from 48 to 122 inclusive and drops 58–64 and 91–96, so only 0-9, A-Z
        // and a-z remain; the stream stops after 10 accepted characters. Example: a draw of 60 is
        // discarded, 65 becomes 'A'.
        int leftLimit = 48; // numeral '0'
        int rightLimit = 122; // letter 'z'
        int targetStringLength = 10;
        Random random = new Random();

        StringBuilder buffer = random.ints(leftLimit, rightLimit + 1)
                .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
        return buffer.toString();
    }

    /**
     * Costruisce e restituisce un insieme casuale di identificatori di collezioni.
     *
     * @return insieme di identificatori casuale
     */
    public Set<Integer> getRandomCollections() {
        // Each collection id in mapCollezioni is kept with probability one half, so the result may
        // be empty or hold every id; the seed is the current time, so two calls in the same
        // millisecond over the same key order pick the same ids.
        Set<Integer> randomCollections = new HashSet<>();
        Random rand = new Random(System.currentTimeMillis());
        // Iterare sugli id delle collezioni
        for (int idColl : interfacciaOrario.getRotabili().mapCollezioni().keySet()) {
            if (rand.nextBoolean()) {
                randomCollections.add(idColl);
            }
        }
        return randomCollections;
    }

    private void formWindowClosing(WindowEvent evt) {
        // Every window closing goes through close().
        close();
    }

    private void jButtonSalvaActionPerformed(ActionEvent evt) {
        save();
    }

    private void jButtonNewActionPerformed(ActionEvent evt) {
        // "Inserisci nome del nuovo gruppo di collezioni"
		String name = TrenoOptionPane.showInputDialog(this, testi.getString("GruppiDiCollezioni.inserisciNome"), testi.getString("GruppiDiCollezioni.inserisciNomeTitolo"),
        /*-----*/5);
        // null means the dialog was cancelled, and nothing changes.
        if (name == null) {
            return;
        }
        // Blank names, including those made only of spaces, are rejected with a warning.
        if (name.trim().isEmpty()) {
            // "Il nome non può essere vuoto"
            TrenoOptionPane.showMessageDialog(this, testi.getString("GruppiDiCollezioni.nomeGruppoVuoto"), testi.getString("GruppiDiCollezioni.errore"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Cerco se il nome è già presente
        for (DatiGruppoCollezioni dgc : interfacciaOrario.getRotabili().mapGruppiCollezioni().values()) {
            // Clashes are found by trimmed, lower-cased comparison, so "Rete" matches an existing
            // " rete ".
            if (name.trim().toLowerCase().equals(dgc.getDescrizione().trim().toLowerCase())) {

                // "Nome già in uso per un altro gruppo"
				TrenoOptionPane.showMessageDialog(this, testi.getString("GruppiDiCollezioni.nomeGruppoEsistente"), testi.getString("GruppiDiCollezioni.errore"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // A new group starts with collection id 0 as its only member.
        Set<Integer> collezioniIncluse = new HashSet<>();
        // Inserisco la collezione 0
        collezioniIncluse.add(0);
        // Inserisco
        interfacciaOrario.getRotabili().creaNuovoGruppoCollezioni(name, collezioniIncluse);
        // The model reloads from the interface, so the new row appears in its sorted place.
        gruppiDiCollezioniTM.updateGruppiDiCollezioni();
    }

    private void jButtonDeleteSelectedActionPerformed(ActionEvent evt) {
        List<DatiGruppoCollezioni> gruppiDaRimuovere = new ArrayList<>();
        List<String> nomiDaRimuovere = new ArrayList<>();
        // Selected view rows are mapped to model rows; rows for which the model returns no group
        // are skipped.
        for (int row : jTableGruppiDiCollezioni.getSelectedRows()) {
            DatiGruppoCollezioni dgc
                    = gruppiDiCollezioniTM.getGruppoARiga(jTableGruppiDiCollezioni.convertRowIndexToModel(row));
            if (dgc != null) {
                gruppiDaRimuovere.add(dgc);
                nomiDaRimuovere.add(dgc.getDescrizione());
            }
        }
        if (!gruppiDaRimuovere.isEmpty()) {
            // Names are sorted ignoring case and joined with ", ", e.g. b and A give "A, b", which
            // fills the {0} of the confirmation text.
            Collections.sort(nomiDaRimuovere, String.CASE_INSENSITIVE_ORDER);
            String nomiConcatenati = "";
            for (String nome : nomiDaRimuovere) {
                if (!nomiConcatenati.isEmpty()) {
                    nomiConcatenati += ", ";
                }
                nomiConcatenati += nome;
            }
            // Groups are removed only when the dialog returns the value compared here; any other
            // answer leaves everything unchanged.
            if (11 == TrenoOptionPane.showConfirmDialog(this,
                    // "Eliminare {0}?"
					MessageFormat.format(testi.getString("GruppiDiCollezioni.confermaEliminazione"), nomiConcatenati),
                    // "Eliminare item?"
                    testi.getString("GruppiDiCollezioni.confermaEliminazioneTitolo"),
					7)) {
                // Eliminare
                for (DatiGruppoCollezioni dgc : gruppiDaRimuovere) {
                    interfacciaOrario.getRotabili().eliminaGruppoCollezioni(dgc.getIdGruppoCollezioni());
                }
                // A single reload after all removals, since the groups were collected before any
                // of them was deleted.
                gruppiDiCollezioniTM.updateGruppiDiCollezioni();
            }
        }
    }

    private void jButtonSelectAllActionPerformed(ActionEvent evt) {
        // Sets each selected group's members to the full key set of mapCollezioni, replacing what
        // it held; the table selection itself is not changed.
        for (int row : jTableGruppiDiCollezioni.getSelectedRows()) {
            // Recuperare gruppo
            DatiGruppoCollezioni dgc
                    = gruppiDiCollezioniTM.getGruppoARiga(jTableGruppiDiCollezioni.convertRowIndexToModel(row));
            if (dgc != null) {
                // Aggiornare in interfacciaOrario
                interfacciaOrario.getRotabili().setCollezioniIncluseInGruppo(dgc.getIdGruppoCollezioni(),
                        interfacciaOrario.getRotabili().mapCollezioni().keySet());
            }
        }
        // Aggiornare modello
        gruppiDiCollezioniTM.updateGruppiDiCollezioni();
    }

    private void jButtonClearSelectionActionPerformed(ActionEvent evt) {
        // Sets each selected group's members to a new empty set, so the group keeps its row but
        // includes no collection.
        for (int row : jTableGruppiDiCollezioni.getSelectedRows()) {
            // Recuperare gruppo
            DatiGruppoCollezioni dgc
                    = gruppiDiCollezioniTM.getGruppoARiga(jTableGruppiDiCollezioni.convertRowIndexToModel(row));
            if (dgc != null) {
                // Aggiornare in interfacciaOrario
                interfacciaOrario.getRotabili().setCollezioniIncluseInGruppo(dgc.getIdGruppoCollezioni(),
                        new HashSet<Integer>());
            }
        }
        // Aggiornare modello
        gruppiDiCollezioniTM.updateGruppiDiCollezioni();
    }

    private void jButtonDuplicateActionPerformed(ActionEvent evt) {
        // With no selected row a warning is shown and nothing is created; with several selected,
        // getSelectedRow gives only the lowest selected index.
        if (jTableGruppiDiCollezioni.getSelectedRow() == -1) {
            // "Nessun gruppo selezionato"
			TrenoOptionPane.showMessageDialog(this, testi.getString("GruppiDiCollezioni.noGroupSelected"),
            /*-----*/ JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Recuperare gruppo selezionato
        DatiGruppoCollezioni dgc
                = gruppiDiCollezioniTM.getGruppoARiga(jTableGruppiDiCollezioni.convertRowIndexToModel(jTableGruppiDiCollezioni.getSelectedRow()));
        // "{0} (2)"
		int n = 2;
        // Existing descriptions are compared exactly, case and spaces included, when looking for a
        // free suffix.
        Set<String> usedDescriptions = interfacciaOrario.getRotabili().mapGruppiCollezioni().values().stream().map(gc
                -> gc.getDescrizione()).collect(Collectors.toSet());
        // Suffixes start at 2 and rise until unused: duplicating "Base" when "Base (2)" exists
        // yields "Base (3)".
        String desc = dgc.getDescrizione() + " (" + n + ")";
        while (usedDescriptions.contains(desc)) {
            n++;
            desc = dgc.getDescrizione() + " (" + n + ")";
        }
        // The copy is created with the source group's getCollezioniIncluse() set.
        interfacciaOrario.getRotabili().creaNuovoGruppoCollezioni(desc, dgc.getCollezioniIncluse());
        gruppiDiCollezioniTM.updateGruppiDiCollezioni();
        // Selezionare
        Integer rowToSelect = null;
        for (int rowIndex = 0; rowIndex < gruppiDiCollezioniTM.getRowCount(); rowIndex++) {
            if (gruppiDiCollezioniTM.getGruppoARiga(rowIndex).equals(dgc)) {
                rowToSelect = rowIndex;
                break;
            }
        }
        if (rowToSelect != null) {
            jTableGruppiDiCollezioni.getSelectionModel().setSelectionInterval(rowToSelect, rowToSelect);
        }
    }

    /**
     * Printing does nothing in this window.
     */
    @Override
    public void print() {
    }

    @Override
    public void save() {
        // Persists through PersistenzaHelper, then reloads collections before groups so the model
        // matches what was just saved.
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
        // INFINE, aggiornare struttura locale alla finestra
        gruppiDiCollezioniTM.updateCollezioni();
        gruppiDiCollezioniTM.updateGruppiDiCollezioni();
    }

    @Override
    public void close() {
        // Releases the interface first, then records frame settings and column widths into the map
        // the next constructor reads back.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        // Salvataggi
        Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossDatabase("GruppiDiCollezioni");
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("LarghezzaColonnaId", columnModel.getColumn(0, true).getWidth());
        valoriSalvati.put("LarghezzaColonnaDescrizione", columnModel.getColumn(1, true).getWidth());
        // The third value is the width beyond the first two columns: a total of 900 with 60 and
        // 240 stores 600, which setColumnsPreferredWidth later spreads over the remaining columns.
        valoriSalvati.put("LarghezzaAltreColonne", columnModel.getTotalColumnWidth() - columnModel.getColumn(0, true).getWidth() - columnModel.getColumn(1, true).getWidth());
        dispose();
    }

    /**
     *
     * @param dataRefreshedList
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Aggiornare bottone Salva
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        // Se, a seguito di un refresh, sono state rilevate modifiche alle collezioni
        if (dataRefreshedList.collezioniModificate != null && !dataRefreshedList.collezioniModificate.isEmpty()
        /*---------------------*/ && (nCols == null || nCols != interfacciaOrario.getRotabili().mapCollezioni().size() + 2)) {
            // Larghezze colonne
            int width0 = columnModel.getColumn(0, true).getWidth();
            // Reached only when the refresh lists changed collections and no count is cached or
            // the cached count differs from the collection count plus the two leading columns;
            // widths are measured before updateCollezioni rebuilds the columns so they can be put
            // back.
            int width1 = columnModel.getColumn(1, true).getWidth();
            int othersWidth = 0;
            // Sums every column from index 2 onward, the share that setColumnsPreferredWidth
            // splits again.
            for (int c = 2; c < columnModel.getColumnCount(); c++) {
                othersWidth += columnModel.getColumn(c, true).getWidth();
            }
            // Aggiornare collezioni nel modello
            gruppiDiCollezioniTM.updateCollezioni();
            // Settare larghezze
            setColumnsPreferredWidth(width0, width1, othersWidth);
            // Caching the count lets the next refresh skip the rebuild while the number of
            // collections stays the same.
            nCols = columnModel.getColumnCount();
        }
        if (dataRefreshedList.gruppiCollezioniModificati != null && !dataRefreshedList.gruppiCollezioniModificati.isEmpty()) {
            // Larghezze colonne
            int width0 = columnModel.getColumn(0, true).getWidth();
            // Any group change rebuilds, reloading groups and then collections, and restores the
            // widths measured before the reload.
            int width1 = columnModel.getColumn(1, true).getWidth();
            int othersWidth = 0;
            for (int c = 2; c < columnModel.getColumnCount(); c++) {
                othersWidth += columnModel.getColumn(c, true).getWidth();
            }
            // Aggiornare gruppi nel modello
            gruppiDiCollezioniTM.updateGruppiDiCollezioni();
            // Poi aggiornare anche le collezioni
            gruppiDiCollezioniTM.updateCollezioni();
            // Settare larghezze
            setColumnsPreferredWidth(width0, width1, othersWidth);
            nCols = columnModel.getColumnCount();
        }
    }

    private void setColumnsPreferredWidth(int width0, int width1, int othersWidth) {
        columnModel.getColumn(0, true).setPreferredWidth(width0);
        columnModel.getColumn(1, true).setPreferredWidth(width1);
        // Splits othersWidth over columns 2 onward: each column after index 2 gets the rounded
        // average and column 2 takes the remainder, so the total stays exact. Example: 500 over 3
        // columns gives w = round(166.67) = 167 and column 2 gets 500 − 2×167 = 166. Expects at
        // least three model columns, since column 2 is always set.
        int w = Math.round(othersWidth / ((float) (gruppiDiCollezioniTM.getColumnCount() - 2)));
        int defWidth = othersWidth - ((gruppiDiCollezioniTM.getColumnCount() - 3) * w);
        columnModel.getColumn(2, true).setPreferredWidth(defWidth);
        for (int c = 3; c < gruppiDiCollezioniTM.getColumnCount(); c++) {
            columnModel.getColumn(c, true).setPreferredWidth(w);
        }
    }

    /**
     * Aggiorna lo stato del bottone "Salva"
     */
    @Override
    public void aggiornaBottoneSalva() {
        // Delegates to the two-argument variant with this window's interface and save button, the
        // same call made in the constructor and on each refresh.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }
}
