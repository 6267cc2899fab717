/*
 * Swing window that applies one set of per-passage edits to several train families at once. The
 * constructor indexes the given reroutable elements by family id and builds a table model whose
 * rows line up with passage offsets inside each rerouting path. Selecting table rows fills a
 * second list with the families those rows report as interpolated, and the user can drop such
 * families from the edit set, which rebuilds the table. The edit button first clears the
 * interpolated flag on the passage of each edited row and on the one after it, then writes every
 * changed cell through the timetable interface inside one action group, and closes. While the
 * window is open, refresh notifications drop any family modified elsewhere from the edit set, and
 * the window closes when none remain; closing stores column widths and frame settings and releases
 * the timetable interface.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.orario.bulkreroute.ReroutableElement;
import com.cymelia.base.orario.bulkreroute.ReroutingPath;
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
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * dataRefreshed is the TimetableRefreshable callback; print, save, close and aggiornaBottoneSalva
 * override supertype methods, and close is the single exit path that saves settings and releases
 * io.
 */
public class BulkEditorFamiglie extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Source of the saved window settings, read in the constructor and written back in close under
     * the key BulkEditorFamiglie.
     */
    final private TrenoBase tb; //finestra padre
    /**
     * Obtained from InterfacciaOrarioFactory with this window as owner and released in close;
     * every read and write of family data in this class goes through it.
     */
    final private InterfacciaOrario io; //interfaccia orario (per dati)

    private ResourceBundle testi;   //oggetto da usare per leggere la tabella di conversione dei testi (contenuta in testi.properties)

    /**
     * Families under edit, keyed by train group id. The remove button and dataRefreshed delete
     * entries, and the editing list and table data are then rebuilt from what remains.
     */
    final private Map<Integer, ReroutableElement> reroutableElementsMap;

    /**
     * formato dati tabella
     */
    private BulkEditorFamiglieTableModel tableModel;

    /**
     * Set when the edit button starts writing; from then on dataRefreshed returns at once, so no
     * notification can remove entries from the map while the write loop iterates it. It is never
     * reset because the window closes right after the writes.
     */
    private boolean isEditing = false;

    private JButton jButtonCopyAllEditingList;
    private JButton jButtonCopyAllInterpolatedList;
    private JButton jButtonCopySelectedEditingList;
    private JButton jButtonCopySelectedInterpolatedList;
    private JButton jButtonEdit;
    private JButton jButtonRemoveInterpolatedList;
    private JLabel jLabelFamiglieInEditing;
    private JLabel jLabelFamiglieInterpolate;
    private JLabel jLabelXExplanation;
    private JList<String> jListDescrizioniFamiglieInEditing;
    private JList<String> jListDescrizioniFamiglieInterpolate;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JTable jTableEditor;

    /**
     * creates new form BulkEditorFamiglie
     *
     * @param tb
     * @param tipoCodice
     * @param reroutableElements
     */
    public BulkEditorFamiglie(TrenoBase tb, IDatiTipoCodice tipoCodice, Collection<ReroutableElement> reroutableElements) {
        this.tb = tb;

        // Deduplicates by train group id: for input ids 7, 7, 9 the map holds two entries, and the
        // element kept for 7 is the first one met.
        reroutableElementsMap = new HashMap<Integer, ReroutableElement>();
        for (ReroutableElement re : reroutableElements) {
            if (!reroutableElementsMap.containsKey(re.getTrainGroupId())) {
                reroutableElementsMap.put(re.getTrainGroupId(), re);
            }
        }

        // Must run before the table model is built, since getListaLocalita and
        // getBulkPathReroutingGroups read family routes through io.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        // The process exits with status 0 if the bundle is missing or its VersioneProgramma entry
        // differs from TrenoMain.versioneProgramma, so the window never opens with mismatched
        // texts.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.base.orario.bulkedit.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        //creo il TableModel
        tableModel = new BulkEditorFamiglieTableModel(getListaLocalita(reroutableElements), tipoCodice, testi, getBulkPathReroutingGroups());

        // Creates every widget, so it must precede any use of jTableEditor, the labels or the
        // buttons below.
        initComponents();

        // The custom column model is installed before setModel so that the columns JTable creates
        // from the new model are added to it; close later casts the column model back to this
        // type.
        CustomTableColumnModel columnModel = new CustomTableColumnModel(jTableEditor);
        jTableEditor.setColumnModel(columnModel);

        jTableEditor.setModel(tableModel);

        // String cells use the integer renderer; BulkEditStopTypeValue cells get their own
        // renderer and an editor offered the values from getFeasibleValues.
        jTableEditor.setDefaultRenderer(String.class, new BulkEditIntCellRenderer());
        jTableEditor.setDefaultRenderer(BulkEditStopTypeValue.class, new BulkEditStopTypeCellRenderer(testi));
        jTableEditor.setDefaultEditor(BulkEditStopTypeValue.class, new BulkEditStopTypeCellEditor(testi,BulkEditStopTypeValue.getFeasibleValues(testi)));

        /**
         * carica la tabella impostazioni e larghezze di colonna
         */
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("BulkEditorFamiglie");
        /**
         * carica la tabella impostazioni
         */
        SalvataggiFrame.carica(this, valoriSalvati);

        setTitle(testi.getString("BulkEditorFamiglie.title"));
        // The placeholders set by initComponents are replaced with localized text; the editing
        // count starts at the number of distinct families and the interpolated count at zero,
        // since no row is selected yet.
        jLabelFamiglieInEditing.setText(MessageFormat.format(testi.getString("BulkEditorFamiglie.listaFamiglieEditing"), reroutableElementsMap.size()));
        jLabelFamiglieInterpolate.setText(MessageFormat.format(testi.getString("BulkEditorFamiglie.listaFamiglieInterpolate"), 0));
        jLabelXExplanation.setText(testi.getString("BulkEditorFamiglie.spiegazioneX"));
        jButtonEdit.setText(testi.getString("BulkEditorFamiglie.modifica"));
        jButtonCopyAllEditingList.setText(testi.getString("BulkEditorFamiglie.copiaTutte"));
        jButtonCopyAllInterpolatedList.setText(testi.getString("BulkEditorFamiglie.copiaTutte"));
        jButtonCopySelectedEditingList.setText(testi.getString("BulkEditorFamiglie.copiaSelezionate"));
        jButtonCopySelectedInterpolatedList.setText(testi.getString("BulkEditorFamiglie.copiaSelezionate"));
        jButtonRemoveInterpolatedList.setText(testi.getString("BulkEditorFamiglie.eliminaGruppiDaLista"));

        // The four copy buttons are hidden, leaving the edit and remove buttons as the visible
        // actions.
        jButtonCopyAllEditingList.setVisible(false);
        jButtonCopySelectedEditingList.setVisible(false);
        jButtonCopyAllInterpolatedList.setVisible(false);
        jButtonCopySelectedInterpolatedList.setVisible(false);

        // Fills the editing list with sorted descriptions and sets its label count again from the
        // map.
        updateListDescrizioniFamiglieInEditing();

        /**
         * carica la larghezza di colonna
         */
        Map<Integer, Integer> mapLarghezzaColonne = (Map<Integer, Integer>)valoriSalvati.get("LarghezzaColonne");
        // Saved widths are applied as preferred widths by column index; any exception, such as a
        // saved index with no matching column, ends the loop silently and leaves the remaining
        // columns at their default width.
        if (mapLarghezzaColonne != null) { try {
            for (Integer col: mapLarghezzaColonne.keySet()) { columnModel.getColumn(col).setPreferredWidth(mapLarghezzaColonne.get(col)); }
        } catch (Exception e) { } }

        // Every change of row selection recomputes the interpolated-families list from the rows
        // now selected.
        jTableEditor.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent event) {
                updateEditingGroupsSelection();
            }
        });

        /**
         * rende la finestra auto-packing
         */
        smartPack();
    }

    /**
     *
     * @return crea la lista dei percorsi da modificare. Si devono calcolare
     * perchè i passaggi delle varie famiglie vanno accorpati (ne togliamo i
     * doppioni)
     */
    private Map<Integer, Collection<BulkDatiFamigliaPercorsoLocalita>> getBulkPathReroutingGroups() {
        // Builds, per 1-based offset inside a path, the set of consecutive-passage pairs from all
        // families under edit; the table model gets one row per key, so one row stands for the
        // same offset in every family.
        Map<Integer, Collection<BulkDatiFamigliaPercorsoLocalita>> dplMap = new HashMap<Integer, Collection<BulkDatiFamigliaPercorsoLocalita>>();
        for (ReroutableElement re : reroutableElementsMap.values()) {
            // Route length bounds the look-ahead: when p is the last pass of the route, the pair
            // gets null as its second element.
            int lunghezzaPercorsoFamiglia = io.getFamiglie().getPercorsoFamiglia(re.getTrainGroupId()).size();
            for (ReroutingPath rp : re.getDescendingPathsList()) {
                // p is a 1-based pass number, so route entry p - 1 is pass p and entry p is pass p
                // + 1; passEnd itself is excluded, giving one entry per segment that starts inside
                // the path.
                for (int p = rp.getPassStart(); p < rp.getPassEnd(); p++) {
                    int i = p - rp.getPassStart();
                    // Key i + 1 is the 1-based offset of p in its path, and paths of different
                    // families share keys by offset; passStart 3 and passEnd 6 give keys 1, 2, 3
                    // for passes 3, 4, 5.
                    if (!dplMap.containsKey(i + 1)) {
                        dplMap.put(i + 1, new HashSet<BulkDatiFamigliaPercorsoLocalita>());
                    }
                    // The HashSet merges pairs only as far as the equals and hashCode of
                    // BulkDatiFamigliaPercorsoLocalita treat them as equal.
                    dplMap.get(i + 1).add(new BulkDatiFamigliaPercorsoLocalita(io.getFamiglie().getPercorsoFamiglia(re.getTrainGroupId()).get(p - 1), p < lunghezzaPercorsoFamiglia ? io.getFamiglie().getPercorsoFamiglia(re.getTrainGroupId()).get(p) : null));
                }
            }
        }
        return dplMap;
    }

    /**
     *
     * @param reroutableElements elementi da modificare; le localita' sono
     * prese dal primo percorso del primo elemento che ne ha uno
     * @return
     */
    private List<IDatiLocalita> getListaLocalita(Collection<ReroutableElement> reroutableElements) {
        //prenderlo SOLO da una famiglia: prendo SOLO il primo
        List<IDatiLocalita> listLocalita = new ArrayList<IDatiLocalita>();

        // Stops at the first element whose descending path list is non-empty and uses only its
        // first path; if no element has a path the result is an empty list.
        for (ReroutableElement re : reroutableElements) {
            Iterator iterator = re.getDescendingPathsList().iterator();
            if (iterator.hasNext()) {
                ReroutingPath rp = (ReroutingPath) iterator.next();
                // passEnd is included here, so a path from 3 to 6 yields four localities for
                // passes 3 to 6, one more than the three offset keys built by
                // getBulkPathReroutingGroups.
                for (int p = rp.getPassStart(); p <= rp.getPassEnd(); p++) {
                    // Each pass is turned into its locality by looking up the route entry's
                    // idLocalita in the infrastructure locality map.
                    listLocalita.add(io.getInfrastruttura().mapLocalita().get(io.getFamiglie().getPercorsoFamiglia(re.getTrainGroupId()).get(p - 1).idLocalita));
                }
                return listLocalita;
            }
        }
        return listLocalita;
    }

    /**
     * aggiorna la lista dei gruppi per cui si sta editando
     */
    private void updateListDescrizioniFamiglieInEditing() {
        // The label pattern gets the current map size as its count argument.
        updateJListDescrizioniFamiglie(jListDescrizioniFamiglieInEditing, jLabelFamiglieInEditing, testi.getString("BulkEditorFamiglie.listaFamiglieEditing"), reroutableElementsMap.keySet());
    }

    /**
     * aggiorna la lista delle famiglie per cui ci sono stati uno o più
     * interpolamenti durante l'editing (necessario per assicurare coerenza nei
     * dati)
     *
     * @param idFamColl
     */
    private void updateListDescrizioniFamiglieInterpolate(Collection<Integer> idFamColl) {
        // Called with the union built in updateEditingGroupsSelection, so an empty selection shows
        // an empty list and a count of zero.
        updateJListDescrizioniFamiglie(jListDescrizioniFamiglieInterpolate, jLabelFamiglieInterpolate, testi.getString("BulkEditorFamiglie.listaFamiglieInterpolate"), idFamColl);
    }

    /**
     * metodo generico di gestione delle JList utilizzate nella finestra
     */
    private void updateJListDescrizioniFamiglie(JList list, JLabel label, String message, Collection<Integer> idFamColl) {
        // Descriptions are sorted case-insensitively, so b2 comes before C1; the label count is
        // the number of ids passed, not of distinct descriptions.
        List<String> descrizioniFamiglieList = new ArrayList<String>();
        for (Integer idFam : idFamColl) {
            descrizioniFamiglieList.add(io.getFamiglie().getDescrizioneFamiglia(idFam));
        }
        Collections.sort(descrizioniFamiglieList, String.CASE_INSENSITIVE_ORDER);
        list.removeAll();
        // setListData replaces the whole content, so no entry from a previous call survives.
        list.setListData(descrizioniFamiglieList.toArray());
        label.setText(MessageFormat.format(message, idFamColl.size()));
    }

    /**
     * metodo per farci tornare il contenuto della ListBox in stringa
     */
    private String getListDataAsString(JList list) {
        // Joins all entries with newlines and no trailing newline; an empty list gives an empty
        // string.
        String str = "";
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (!str.isEmpty()) {
                str += "\n";
            }
            str += list.getModel().getElementAt(i);
        }
        return str;
    }

    /**
     * metodo per farci tornare il contenuto della selezione della ListBox in
     * stringa
     */
    private String getListSelectedDataAsString(JList list) {
        String str = "";
        // getSelectedIndices returns indices in increasing order, so the text follows list order
        // rather than the order of clicking.
        for (int i : list.getSelectedIndices()) {
            if (!str.isEmpty()) {
                str += "\n";
            }
            str += list.getModel().getElementAt(i);
        }
        return str;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jLabelXExplanation = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableEditor = new RXTable();
        jButtonEdit = new JButton();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jLabelFamiglieInEditing = new JLabel();
        jPanel4 = new JPanel();
        jButtonCopyAllEditingList = new JButton();
        jButtonCopySelectedEditingList = new JButton();
        jScrollPane4 = new JScrollPane();
        jListDescrizioniFamiglieInEditing = new JList<>();
        jPanel3 = new JPanel();
        jLabelFamiglieInterpolate = new JLabel();
        jPanel5 = new JPanel();
        jButtonCopyAllInterpolatedList = new JButton();
        jButtonRemoveInterpolatedList = new JButton();
        jButtonCopySelectedInterpolatedList = new JButton();
        jScrollPane5 = new JScrollPane();
        jListDescrizioniFamiglieInterpolate = new JList<>();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The texts set in this method are placeholders; the constructor overwrites each of them
        // with a bundle string after this method returns.
        jLabelXExplanation.setText("editing");

        jScrollPane1.setViewportView(jTableEditor);

        jButtonEdit.setText("edt");
        jButtonEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonEditActionPerformed(evt);
            }
        });

        // One row and two columns with a 5-pixel gap: the editing-families panel goes left and the
        // interpolated-families panel right, in the order they are added below.
        jPanel1.setLayout(new GridLayout(1, 2, 5, 0));

        jLabelFamiglieInEditing.setText("editing");

        jButtonCopyAllEditingList.setText("cp");
        jButtonCopyAllEditingList.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyAllEditingListActionPerformed(evt);
            }
        });

        jButtonCopySelectedEditingList.setText("cp");
        jButtonCopySelectedEditingList.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCopySelectedEditingListActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // Both container gaps stretch, so the two copy buttons stay centered in their panel.
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                    .addContainerGap(-1, Short.MAX_VALUE)
                    .addComponent(jButtonCopyAllEditingList)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonCopySelectedEditingList)
                    .addContainerGap(-1, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonCopyAllEditingList)
                        .addComponent(jButtonCopySelectedEditingList))
                    .addGap(0, 0, 0))
        );

        jScrollPane4.setViewportView(jListDescrizioniFamiglieInEditing);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel4, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addComponent(jLabelFamiglieInEditing)
                    .addGap(0, 255, Short.MAX_VALUE))
                .addComponent(jScrollPane4)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(jLabelFamiglieInEditing)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane4)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        jPanel1.add(jPanel2);

        jLabelFamiglieInterpolate.setText("int");

        jButtonCopyAllInterpolatedList.setText("cp");
        jButtonCopyAllInterpolatedList.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyAllInterpolatedListActionPerformed(evt);
            }
        });

        jButtonRemoveInterpolatedList.setText("rem");
        jButtonRemoveInterpolatedList.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonRemoveInterpolatedListActionPerformed(evt);
            }
        });

        jButtonCopySelectedInterpolatedList.setText("cp");
        jButtonCopySelectedInterpolatedList.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCopySelectedInterpolatedListActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        // Copy buttons sit on the left; the stretchable gap before the remove button separates it
        // from them.
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel5Layout.createSequentialGroup()
                    .addComponent(jButtonCopyAllInterpolatedList)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonCopySelectedInterpolatedList)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                    .addComponent(jButtonRemoveInterpolatedList)
                    .addContainerGap(-1, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel5Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonCopyAllInterpolatedList)
                        .addComponent(jButtonRemoveInterpolatedList)
                        .addComponent(jButtonCopySelectedInterpolatedList))
                    .addGap(0, 0, 0))
        );

        jScrollPane5.setViewportView(jListDescrizioniFamiglieInterpolate);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addComponent(jLabelFamiglieInterpolate)
                    .addGap(0, 0, Short.MAX_VALUE))
                .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addComponent(jLabelFamiglieInterpolate)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane5)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        jPanel1.add(jPanel3);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The edit button is centered by two equal stretching gaps and the explanation label is
        // pushed to the right edge; the table scroll pane starts at 580 pixels wide.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 580, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(jButtonEdit)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(jLabelXExplanation)))
                    .addContainerGap())
        );
        // Top to bottom: explanation label, table, the two list panels, then the edit button; the
        // table scroll pane starts at 209 pixels high and takes any extra height, while the list
        // panels keep their preferred height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelXExplanation)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonEdit)
                    .addContainerGap())
        );

        pack();
    }

    /**
     * riceve i passaggi da disinterpolare (1:N) dalla lista di ricalcolo
     * percorsi
     *
     * @param re ReroutableElement - famiglia da computare
     * @return List<Integer> - lista ordinata di numeri di passaggio
     */
    private List<Integer> getListPassaggiDaDisinterpolare(ReroutableElement re) {
        // A set, so a pass reached from two edited rows or two overlapping paths is listed once.
        Set<Integer> setRimozioni = new HashSet<Integer>();
        List<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(re.getTrainGroupId());
        for (ReroutingPath rp : re.getDescendingPathsList()) {
            for (int p = rp.getPassStart(); p < rp.getPassEnd(); p++) {
                // Row index is the offset of p within the path, matching key minus one in
                // getBulkPathReroutingGroups, so a row edit reaches the same offset in every
                // family.
                BulkEditRowFamiglia row = tableModel.getRows().get(p - rp.getPassStart());
                if (row.hasEdits()) {
                    // The pass of the edited row is cleared when interpolated; e.g. with row
                    // offset 1 on a path starting at pass 3, pass 4 is checked here.
                    if (percorso.get(p - 1).orarioInterpolato) {
                        setRimozioni.add(p);
                    }
                    // The following pass is cleared too when it exists and is interpolated; if
                    // rows for passes 4 and 5 are edited and passes 4, 5, 6 are interpolated, the
                    // result is 4, 5, 6.
                    if ((percorso.size() > p) && percorso.get(p).orarioInterpolato) {
                        setRimozioni.add(p + 1);
                    }
                }
            }
        }
        // Sorted ascending so that the interpolated flags are cleared in pass order.
        List<Integer> listRimozioni = new ArrayList<Integer>(setRimozioni);
        Collections.sort(listRimozioni);
        return listRimozioni;
    }

    /**
     * applica le modifiche della tabella a tutte le famiglie in editing, in un
     * unico gruppo di azioni, e chiude la finestra
     *
     * @param evt
     */
    private void jButtonEditActionPerformed(ActionEvent evt) {
        // Must be set before any setter runs, so that dataRefreshed cannot shrink
        // reroutableElementsMap during the loop below.
        isEditing = true;

        // Every write until commitGruppoAzioni belongs to one action group; the commit follows the
        // catch, so it runs after a PermessiException too.
        io.getAzioniManager().iniziaGruppoAzioni();
        try {
            for (ReroutableElement re : reroutableElementsMap.values()) {
                //prima si tolgono le interpolazioni dai passaggi toccati dalle modifiche
                for (int p : getListPassaggiDaDisinterpolare(re)) {
                    io.getFamiglie().setOrarioInterpolato(re.getTrainGroupId(), p, false);
                }
                // Row p - passStart is applied to pass p of every path of every family, so the
                // same offset receives the same edited values across families.
                for (ReroutingPath rp : re.getDescendingPathsList()) {
                    for (int p = rp.getPassStart(); p < rp.getPassEnd(); p++) {
                        BulkEditRowFamiglia row = tableModel.getRows().get(p - rp.getPassStart());
                        if (row.hasEdits()) {
                            // Read before the stop type of this pass is changed; the checks below
                            // use this entry's tipoPassaggio.
                            DatiFamigliaPercorsoLocalita dfpl = io.getFamiglie().getPercorsoFamiglia(re.getTrainGroupId()).get(p - 1);
                            /**
                             * gestione stop type (non modificabile sul primo
                             * passaggio)
                             */
                            if ((p != 1) && (!row.getStopType().isUnchanged())) {
                                io.getFamiglie().setTipoPassaggio(re.getTrainGroupId(), p, row.getStopType().getValue());
                            }
                            // Stop time, minimum stop and additional stop values are written only
                            // when the passage type is one of these five FERMATA kinds; for any
                            // other type those cells are ignored even when edited.
                            if ((dfpl.tipoPassaggio == TipoPassaggio.FERMATA)
                                    || (dfpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA)
                                    || (dfpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA)
                                    || (dfpl.tipoPassaggio == TipoPassaggio.FERMATA_SENZA_ORARIO)
                                    || (dfpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO)) {
                                if (!row.getStopTime().isUnchanged()) {
                                    io.getFamiglie().setTempoSosta(re.getTrainGroupId(), p, row.getStopTime().getValue());
                                }
                                if (!row.getMinST().isUnchanged()) {
                                    io.getFamiglie().setTDSMinimo(re.getTrainGroupId(), p, row.getMinST().getValue());
                                }
                                if (!row.getRecST().isUnchanged()) {
                                    io.getFamiglie().setTDSAdd(re.getTrainGroupId(), p, row.getRecST().getValue());
                                }

                            }

                            // The remaining fields are written whenever their cell changed,
                            // whatever the passage type; an unchanged cell leaves each family's
                            // own value in place, which lets one table edit families with
                            // different values.
                            if (!row.getMRT().isUnchanged()) {
                                io.getFamiglie().setTDPMinimo(re.getTrainGroupId(), p, row.getMRT().getValue());
                            }
                            if (!row.getPM().isUnchanged()) {
                                io.getFamiglie().setTDPUlt(re.getTrainGroupId(), p, row.getPM().getValue());
                            }
                            if (!row.getRM().isUnchanged()) {
                                io.getFamiglie().setTDPAdd(re.getTrainGroupId(), p, row.getRM().getValue());
                            }
                            if (!row.getSM().isUnchanged()) {
                                io.getFamiglie().setTDPSupp(re.getTrainGroupId(), p, row.getSM().getValue());
                            }
                            if (!row.getSuppST().isUnchanged()) {
                                io.getFamiglie().setTDSSupp(re.getTrainGroupId(), p, row.getSuppST().getValue());
                            }
                            if (!row.getVelocitaImpostazione().isUnchanged()) {
                                io.getFamiglie().setVelocitaImpostazione(re.getTrainGroupId(), p, row.getVelocitaImpostazione().getValue());
                            }
                            if (!row.getVelocitaImpostazioneInversa().isUnchanged()) {
                                io.getFamiglie().setVelocitaImpostazioneInversa(re.getTrainGroupId(), p, row.getVelocitaImpostazioneInversa().getValue());
                            }
                            if (!row.getVelocitaMassima().isUnchanged()) {
                                io.getFamiglie().setVelocitaMassima(re.getTrainGroupId(), p, row.getVelocitaMassima().getValue());
                            }
                            if (!row.getVelocitaMassimaInversa().isUnchanged()) {
                                io.getFamiglie().setVelocitaMassimaInversa(re.getTrainGroupId(), p, row.getVelocitaMassimaInversa().getValue());
                            }
                            if (!row.getRT().isUnchanged()) {
                                io.getFamiglie().setTempoPercorrenza(re.getTrainGroupId(), p, row.getRT().getValue());
                            }
                        }
                    }
                }
            }
        } catch (PermessiException e) {
            // The loop stops at the failing setter, and the writes made before it remain in the
            // action group; the message shows the exception text.
            TrenoOptionPane.showMessageDialog(this, e.getMessage(), testi.getString("BulkEditorFamiglie.error"), 2);
        }

        // Commit then close run whether or not an exception occurred, so the window never stays
        // open after the edit button.
        io.getAzioniManager().commitGruppoAzioni();

        close();
    }

    private void jButtonCopyAllEditingListActionPerformed(ActionEvent evt) {
        // Puts the newline-joined descriptions on the system clipboard; the StringSelection is
        // passed as both content and clipboard owner.
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection stsel = new StringSelection(getListDataAsString(jListDescrizioniFamiglieInEditing));
        cb.setContents(stsel, stsel);
    }

    private void jButtonCopySelectedEditingListActionPerformed(ActionEvent evt) {
        // Copies only the selected editing entries, in list order.
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection stsel = new StringSelection(getListSelectedDataAsString(jListDescrizioniFamiglieInEditing));
        cb.setContents(stsel, stsel);
    }

    private void jButtonCopyAllInterpolatedListActionPerformed(ActionEvent evt) {
        // Copies every entry of the interpolated list as it is currently shown, which depends on
        // the table row selection.
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection stsel = new StringSelection(getListDataAsString(jListDescrizioniFamiglieInterpolate));
        cb.setContents(stsel, stsel);
    }

    /**
     * rimuove dalla lista di editing le famiglie selezionate nella lista delle
     * interpolate. In questo modo la famiglia non viene toccata, ma viene
     * eliminata da quelle che ci interessano modificare
     *
     * @param evt
     */
    private void jButtonRemoveInterpolatedListActionPerformed(ActionEvent evt) {
        // With nothing selected the editing set and the table are left unchanged.
        if (jListDescrizioniFamiglieInterpolate.getSelectedIndices().length == 0) {
            return;
        }
        Set<Integer> idFamToRemove = new HashSet<Integer>();
        for (int i : jListDescrizioniFamiglieInterpolate.getSelectedIndices()) {
            // Descriptions are mapped back to family ids through getFamigliaDaDescrizione; the set
            // collapses repeats.
            idFamToRemove.add(io.getFamiglie().getFamigliaDaDescrizione(jListDescrizioniFamiglieInterpolate.getModel().getElementAt(i)));
        }
        for (Integer idFam : idFamToRemove) {
            // Removing an id absent from the map changes nothing, so an interpolated family that
            // is not under edit has no effect.
            reroutableElementsMap.remove(idFam);
        }
        // With no family left the user is told and the window closes.
        if (reroutableElementsMap.isEmpty()) {
            /**
             * non ha senso mantenere aperta la finestra (l'utente ha tolto
             * tutti gli elementi sui cui lavorare. A quel punto mejo chiudere.
             */
            TrenoOptionPane.showMessageDialog(this, testi.getString("BulkEditorFamiglie.tutteLeFamiglieModificateRimosse"), testi.getString("BulkEditorFamiglie.error"), 2);
            close();
        }
        // Refreshes the editing list for the reduced set, and recomputes the interpolated list
        // from the current table selection.
        updateListDescrizioniFamiglieInEditing();
        updateEditingGroupsSelection();
        /**
         * ricalcola la tabella con i gruppi rimasti da editare
         */
        tableModel.updateEditingData(getBulkPathReroutingGroups());
    }

    private void jButtonCopySelectedInterpolatedListActionPerformed(ActionEvent evt) {
        // Copies only the selected interpolated entries, newline-joined.
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection stsel = new StringSelection(getListSelectedDataAsString(jListDescrizioniFamiglieInterpolate));
        cb.setContents(stsel, stsel);
    }

    /**
     * aggiorna la lista dei gruppi interpolati a seguito della selezione
     * (feature necessaria per dare informazioni supplementari all'utente)
     */
    private void updateEditingGroupsSelection() {
        // Union of the interpolated group ids of every selected row; two rows naming family 12
        // contribute it once.
        Set<Integer> famiglieInterpolate = new HashSet<Integer>();
        for (int r : jTableEditor.getSelectedRows()) {
            // Selected row indices go straight into tableModel.getRows(), so view row r must be
            // model row r.
            famiglieInterpolate.addAll(tableModel.getRows().get(r).getInterpolatedGroups());
        }
        updateListDescrizioniFamiglieInterpolate(famiglieInterpolate);
    }

    /**
     * gestione eventi che possono arrivare. Si gestiscono solo le famiglie
     * modificate
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Notifications that arrive after the edit button started writing are ignored.
        if (isEditing) {
            return;
        }

        // A null list or a null famiglieModificate means nothing to do.
        if ((dataRefreshedList != null) && (dataRefreshedList.famiglieModificate != null)) {
            List<String> descrizioniFamiglieRimosse = new ArrayList<String>();
            for (Integer idFam : dataRefreshedList.famiglieModificate) {
                // Only families under edit are removed and reported; modifications to other
                // families are ignored.
                if (reroutableElementsMap.containsKey(idFam)) {
                    reroutableElementsMap.remove(idFam);
                    descrizioniFamiglieRimosse.add(io.getFamiglie().getDescrizioneFamiglia(idFam));
                }
            }
            if (!descrizioniFamiglieRimosse.isEmpty()) {
                // If every family under edit was modified elsewhere, the window shows a message
                // and closes.
                if (reroutableElementsMap.isEmpty()) {
                    /**
                     * non ha senso mantenere aperta la finestra (l'utente ha
                     * modificato/cancellato tutti gli elementi sui cui lavorare
                     * A quel punto mejo chiudere.
                     */
                    TrenoOptionPane.showMessageDialog(this, testi.getString("BulkEditorFamiglie.tutteLeFamiglieModificateRimosse"), testi.getString("BulkEditorFamiglie.error"), 2);
                    close();
                }
                else {
                    // Removed names are sorted case-insensitively and joined with commas, e.g. B12
                    // and a7 become the string a7, B12 passed to the warning pattern.
                    Collections.sort(descrizioniFamiglieRimosse, String.CASE_INSENSITIVE_ORDER);
                    String nts = "";
                    for (String nt : descrizioniFamiglieRimosse) {
                        if (!nts.isEmpty()) {
                            nts += ", ";
                        }
                        nts += nt;
                    }
                    /**
                     * informo l'utente che la sua lista degli oggetti
                     * modificabili è cambiata
                     */
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("BulkEditorFamiglie.famiglieModificateRimosse"), nts), testi.getString("BulkEditorFamiglie.warning"), 2);
                    // Shows the reduced editing set before the table data is rebuilt from it.
                    updateListDescrizioniFamiglieInEditing();

                    /**
                     * ricalcola la tabella con i gruppi rimasti da editare
                     */
                    tableModel.updateEditingData(getBulkPathReroutingGroups());
                }
            }
        }

    }

    @Override
    public void aggiornaBottoneSalva() {
        // Delegates to PersistenzaHelper.salvaDatiComuniEOrario with the timetable interface and
        // this window.
        PersistenzaHelper.salvaDatiComuniEOrario(io, this);
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Same map the constructor read; the values stored below are the ones restored next time.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("BulkEditorFamiglie");
        /**
         * recupera la tabella impostazioni e larghezze di colonna
         */
        CustomTableColumnModel columnModel = (CustomTableColumnModel) jTableEditor.getColumnModel();

        /**
         * larghezze di colonna
         */
        Map<Integer, Integer> mapLarghezzaColonne = new HashMap<Integer, Integer>();
        // Current widths are stored by column index and restored by the constructor as preferred
        // widths.
        for (int c = 0; c < columnModel.getColumnCount(); c++) {
            mapLarghezzaColonne.put(c, columnModel.getColumn(c).getWidth());
        }
        valoriSalvati.put("LarghezzaColonne", mapLarghezzaColonne);
        /**
         * impostazioni
         */
        SalvataggiFrame.salva(this, valoriSalvati);

        // Releases the timetable interface the constructor took from the factory with this window
        // as owner.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

        // Disposes the frame after settings are stored and the timetable interface is released.
        dispose();
    }

}
