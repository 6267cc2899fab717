/*
 * Shows the timetable interface's collections in a sortable table and lets the user delete them,
 * duplicate one, set which are active from a chosen group of collections, and save. All reads and
 * edits go through the InterfacciaOrario the factory hands to this window; the window releases it
 * in close. The constructor builds the table model before initComponents because initComponents
 * installs it. The map of saved values under "Collezioni" is shared by the constructor,
 * formWindowClosing and close: the first reads the checkbox state and the stroke-editor flag, and
 * the other two write them back. Duplication runs on a separate thread while a modal loading
 * dialog is up, and duplicazioneCompletata hides that dialog and reloads the table.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.StrokeSample;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

/**
 * A frame that is also a TimetableRefreshable, so dataRefreshed below is where it learns about
 * data changes and refreshes the save button and the table.
 */
public class Collezioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    private ResourceBundle testi;
    /**
     * Obtained from InterfacciaOrarioFactory for this window in the constructor and given back to
     * the factory in close.
     */
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    /**
     * One model instance shared by the table, its row sorter and the stroke renderer.
     */
    private CollezioniTM collezioniTM;
    private StrokeRenderer strokeRenderer;
    /**
     * Kept as a field so duplicazioneCompletata can hide the same dialog that
     * jButtonDuplicateActionPerformed opened.
     */
    private DialogCaricamento dc;

    /**
     * Builds only the widgets and leaves every other field null.
     */
    public Collezioni() {
        initComponents();
    }

    public Collezioni(TrenoBase tb) {

        trenoBase = tb;
        testi = tb.testi;

        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        // The same map object is written to again by formWindowClosing and close.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("Collezioni");

        // Defaults to true. A stored value that cannot be cast and unboxed to boolean, null
        // included, throws inside the try and leaves that default in place.
        boolean showStrokeEditor = true;
        if (valoriSalvati.containsKey("ShowStrokeEditor")) {
            try {
                showStrokeEditor = (boolean) valoriSalvati.get("ShowStrokeEditor");
            } catch (Exception exc) {
            }
        }

        // Must come before initComponents, which passes collezioniTM to setModel.
        collezioniTM = new CollezioniTM(testi, interfacciaOrario, showStrokeEditor);

        initComponents();
        setTitle(testi.getString("Collezioni.titolo"));
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        jButtonSalva.setText(testi.getString("Collezioni.salva"));
        jButtonCancella.setText(testi.getString("Generic.cancella"));
        jButtonSetActiveFromGroup.setText(testi.getString("Collezioni.setActiveFromGroup"));
        jButtonDuplicate.setText(testi.getString("Collezioni.duplica"));
        jCheckBoxVisualizzazioneEstesa.setText(testi.getString("Collezioni.visualizzazioneEstesa"));
        // Read only when present; otherwise the checkbox keeps the selected state set in
        // initComponents.
        if (valoriSalvati.get("visualizzazioneEstesa") != null) {
            jCheckBoxVisualizzazioneEstesa.setSelected((boolean) valoriSalvati.get("visualizzazioneEstesa"));
        }

        // Table cells whose column class is StrokeSample are drawn by this renderer, which reads
        // from the same model.
        strokeRenderer = new StrokeRenderer(collezioniTM);
        jTableCollezioni.setDefaultRenderer(StrokeSample.class, strokeRenderer);

        // With a sorter the view row order differs from the model order, so every handler converts
        // selected rows with convertRowIndexToModel before reading the model.
        TableRowSorter<CollezioniTM> trs = new TableRowSorter<>(collezioniTM);
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
        jTableCollezioni.setRowSorter(trs);

        // Only the duplicate button depends on editability; delete, save and set-active stay
        // visible.
        jButtonDuplicate.setVisible(interfacciaOrario.isEditabile());

        new ExcelAdapter(jTableCollezioni);

        // Paired with SalvataggiFrame.salva in close, which gets the same map.
        SalvataggiFrame.carica(this, valoriSalvati);

        setMinimumSize(new java.awt.Dimension(300, 120));

        // Calling the handler with a null event pushes the checkbox state into the model. The
        // model's stroke-editor flag therefore ends up following the checkbox, not the
        // ShowStrokeEditor value given to its constructor.
        jCheckBoxVisualizzazioneEstesaActionPerformed(null);

    }

    /**
     * Runs on every call, hiding included, and sizes the columns after super.setVisible so the
     * table's current width is used.
     */
    @Override
    public void setVisible(boolean b) {

        super.setVisible(b);

        //le due colonne hanno dimensioni fisse, le altre si dividono lo spazio restante
        Map<Integer, Integer> colWidths = new HashMap<>();
        colWidths.put(0, 80);
        colWidths.put(2, 60);
        resetColumnWidths(jTableCollezioni, colWidths);

    }

    /**
     * Each column listed in colWidths gets its fixed width, and every other column gets an equal
     * share of what is left. The last column always takes the exact remainder, so the widths add
     * up to the table width even after rounding. Example: width 500, four columns, {0→80, 2→60}:
     * forced 140, others round(360/2)=180, giving 80, 180, 60 and a last column of 500−320=180.
     */
    static void resetColumnWidths(JTable jTable, Map<Integer, Integer> colWidths) {

        int forcedColSize = 0;
        for (Integer colSize : colWidths.values()) {
            forcedColSize += colSize;
        }

        int otherColSize = (int) Math.round((jTable.getSize().width - forcedColSize) / (double) (jTable.getColumnCount() - colWidths.size()));
        int totSize = 0;

        for (int c = 0; c < jTable.getColumnCount(); c++) {

            int size = colWidths.containsKey(c) ? colWidths.get(c) : otherColSize;

            // This replaces the fixed width too when the last column is one of the fixed ones.
            if (c == jTable.getColumnCount() - 1) {
                size = jTable.getSize().width - totSize;
            }

            jTable.getColumnModel().getColumn(c).setPreferredWidth(size);

            totSize += size;
        }
    }

    /**
     * The same scheme with one fixed column. Example: width 400, three columns, column 0 at 80:
     * others round(320/2)=160, giving 80, 160 and a last column of 400−240=160.
     */
    static void resetColumnWidths(JTable jTable, int smallColIndex, int smallColSize) {
        int otherColSize = (int) Math.round((jTable.getSize().width - smallColSize) / (double) (jTable.getColumnCount() - 1));
        int totSize = 0;

        for (int c = 0; c < jTable.getColumnCount(); c++) {

            int size = c == smallColIndex ? smallColSize : otherColSize;

            if (c == jTable.getColumnCount() - 1) {
                size = jTable.getSize().width - totSize;
            }

            jTable.getColumnModel().getColumn(c).setPreferredWidth(size);

            totSize += size;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTableCollezioni = new RXTable();
        jButtonCancella = new javax.swing.JButton();
        jButtonSalva = new javax.swing.JButton();
        jButtonDuplicate = new javax.swing.JButton();
        jCheckBoxVisualizzazioneEstesa = new javax.swing.JCheckBox();
        jButtonSetActiveFromGroup = new javax.swing.JButton();

        // Closing does nothing by itself; the window listener routes it to formWindowClosing,
        // which stores state and calls close.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(200, 100));
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // collezioniTM is null here when the no-argument constructor is used.
        jTableCollezioni.setModel(collezioniTM);
        jScrollPane1.setViewportView(jTableCollezioni);

        // Placeholder captions; the main constructor replaces them with texts from the resource
        // bundle.
        jButtonCancella.setText("canc");
        jButtonCancella.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancellaActionPerformed(evt);
            }
        });

        jButtonSalva.setText("save");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonDuplicate.setText("duplicate");
        jButtonDuplicate.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDuplicateActionPerformed(evt);
            }
        });

        jCheckBoxVisualizzazioneEstesa.setSelected(true);
        jCheckBoxVisualizzazioneEstesa.setText("jCheckBox1");
        jCheckBoxVisualizzazioneEstesa.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxVisualizzazioneEstesaActionPerformed(evt);
            }
        });

        jButtonSetActiveFromGroup.setText("act from group");
        jButtonSetActiveFromGroup.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSetActiveFromGroupActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jCheckBoxVisualizzazioneEstesa)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDuplicate)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSetActiveFromGroup)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancella)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCancella)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonDuplicate)
                    .addComponent(jCheckBoxVisualizzazioneEstesa)
                    .addComponent(jButtonSetActiveFromGroup))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Stores the checkbox state; close then adds the stroke-editor flag to the same map before
     * saving it.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("Collezioni");
        valoriSalvati.put("visualizzazioneEstesa", jCheckBoxVisualizzazioneEstesa.isSelected());

        close();
    }

    /**
     * Deletes the selected collections in four steps: warn about groups that contain them, delete
     * those no train uses, report the ones kept, and offer to delete groups left empty.
     */
    private void jButtonCancellaActionPerformed(java.awt.event.ActionEvent evt) {
        int rows[] = jTableCollezioni.getSelectedRows();

        HashSet<Integer> daEliminare = new HashSet<>();
        for (int row : rows) {
            int modelRow = jTableCollezioni.convertRowIndexToModel(row);
            // Column 0 of the model holds the collection id. Null cells are skipped, and the
            // HashSet drops repeated ids.
            Object o = collezioniTM.getValueAt(modelRow, 0);
            if (o != null) {
                daEliminare.add((Integer) o);
            }
        }

        Map<String, List<String>> mapGruppiConEliminazioni = new TreeMap<>(); // nome gruppo -> lista nomi collezioni eliminate
        Map<Integer, String> mapIdNomiGruppi = new HashMap<>(); // id gruppi coinvolti -> nome gruppo

        // Groups are keyed by description, so two groups with the same description share one list
        // of names; the TreeMap orders them by that description.
        for (DatiGruppoCollezioni dgt : interfacciaOrario.getRotabili().mapGruppiCollezioni().values()) {
            boolean wasAdded = false;
            for (int idColl : daEliminare) {
                if (dgt.getCollezioniIncluse().contains(idColl)) {
                    if (!mapGruppiConEliminazioni.containsKey(dgt.getDescrizione())) {
                        mapGruppiConEliminazioni.put(dgt.getDescrizione(), new ArrayList<>());
                    }
                    mapGruppiConEliminazioni.get(dgt.getDescrizione()).add(interfacciaOrario.getRotabili().mapCollezioni().get(idColl).descrizione);
                    mapIdNomiGruppi.put(dgt.getIdGruppoCollezioni(), dgt.getDescrizione());
                    wasAdded = true;
                }
            }
            // Sorts the names collected for this group case-insensitively before the message is
            // built.
            if (wasAdded) {
                Collections.sort(mapGruppiConEliminazioni.get(dgt.getDescrizione()), String.CASE_INSENSITIVE_ORDER);
            }
        }

        // One line per group, such as "G: A, B", formatted through the bundle text and joined with
        // newlines.
        String warningMsg = "";
        for (String descGruppo : mapGruppiConEliminazioni.keySet()) {
            String descCollezioni = "";
            for (String descColl : mapGruppiConEliminazioni.get(descGruppo)) {
                if (!descCollezioni.isEmpty()) {
                    descCollezioni += ", ";
                }
                descCollezioni += descColl;
            }
            if (!warningMsg.isEmpty()) {
                warningMsg += "\n";
            }
            warningMsg += MessageFormat.format(testi.getString("Collezioni.gruppoConCollezioniInEliminazione"), descGruppo, descCollezioni);
        }

        // The confirmation appears only when a selected collection belongs to some group. Any
        // dialog result other than 11 returns before anything is deleted.
        if (!warningMsg.isEmpty()) {
            warningMsg = MessageFormat.format(testi.getString("Collezioni.warningEliminazioneCollezioniInGruppo"), warningMsg);

            if (TrenoOptionPane.showConfirmDialog(this, warningMsg,
                    testi.getString("Collezioni.titoloWarningEliminazioneCollezioniInGruppo"),
                    7) != 11) {
                return;
            }
        }

        // All the deletions in this loop are bracketed by iniziaGruppoAzioni and
        // commitGruppoAzioni, so they form one group of actions.
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
        List<Integer> nonEliminabili = new ArrayList<>();
        for (int idCollezione : daEliminare) {
            boolean eliminabile = true;
            // A collection is kept if any train's getCollezioneTreno equals its id; this scans
            // every train for each selected collection.
            for (IDTreno idt : interfacciaOrario.getTreni().getListaIDTreni()) {
                if (idCollezione == interfacciaOrario.getTreni().getCollezioneTreno(idt)) {
                    eliminabile = false;
                    break;
                }
            }

            if (eliminabile) {
                interfacciaOrario.getRotabili().eliminaCollezione(idCollezione);
            } else {
                nonEliminabili.add(idCollezione);
            }
        }
        interfacciaOrario.getAzioniManager().commitGruppoAzioni();

        if (!nonEliminabili.isEmpty()) {
            String listaStr = "";
            for (Integer idColl : nonEliminabili) {
                // These collections were not deleted, so their descriptions can still be looked up
                // in mapCollezioni.
                listaStr += (listaStr.isEmpty() ? "" : ", ") + interfacciaOrario.getRotabili().mapCollezioni().get(idColl).descrizione;
            }
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Collezioni.listaCollezioniNonEliminabili"), listaStr),
                    testi.getString("Collezioni.listaCollezioniNonEliminabiliTitolo"), 11);
        }

        // Only groups recorded in the warning step are checked. A group whose included list is now
        // empty is listed once per description, in case-insensitive order.
        Map<String, Integer> mapNomiIdGruppiCollezioniVuoti = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Integer idGruppo : mapIdNomiGruppi.keySet()) {
            DatiGruppoCollezioni dgt = interfacciaOrario.getRotabili().mapGruppiCollezioni().get(idGruppo);
            if (dgt.getCollezioniIncluse().isEmpty()) {
                mapNomiIdGruppiCollezioniVuoti.put(dgt.getDescrizione(), dgt.getIdGruppoCollezioni());
            }
        }

        if (!mapNomiIdGruppiCollezioniVuoti.isEmpty()) {
            String listaGruppiVuoti = "";
            for (String nome : mapNomiIdGruppiCollezioniVuoti.keySet()) {
                if (!listaGruppiVuoti.isEmpty()) {
                    listaGruppiVuoti += ", ";
                }

                listaGruppiVuoti += nome;
            }

            // Same check on the result as above. The group deletions form a second action group,
            // separate from the collection deletions.
            if (TrenoOptionPane.showConfirmDialog(this,
                    MessageFormat.format(testi.getString("Collezioni.messaggioRichiestaEliminazioneGruppiCollezioniVuoti"), listaGruppiVuoti),
                    testi.getString("Collezioni.titoloRichiestaEliminazioneGruppiCollezioniVuoti"),
                    7) == 11) {
                interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                for (Integer idGruppo : mapNomiIdGruppiCollezioniVuoti.values()) {
                    interfacciaOrario.getRotabili().eliminaGruppoCollezioni(idGruppo);
                }
                interfacciaOrario.getAzioniManager().commitGruppoAzioni();
            }
        }
    }

    private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt) {
        save();
    }

    /**
     * Duplicates the first selected collection under a name the user confirms, using
     * DuplicaCollezioniThread.
     */
    private void jButtonDuplicateActionPerformed(java.awt.event.ActionEvent evt) {
        if(jTableCollezioni.getSelectedRow() == -1){
            TrenoOptionPane.showMessageDialog(this, testi.getString("Collezioni.nessunaCollezioneSelezionata"),testi.getString("Collezioni.errore") , 2);
            return;
        }
                
        // Only getSelectedRow, the first selected view row, is used; any other selected rows are
        // ignored.
        DatiCollezione dcSel = collezioniTM.getCollezioneARiga(jTableCollezioni.convertRowIndexToModel(jTableCollezioni.getSelectedRow()));

        String selectedName = dcSel.descrizione.trim();
        
        Map<Integer, DatiCollezione> mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        
        // Finds the first free suffix from 2 upward. Existing descriptions are trimmed and
        // compared case-insensitively, and the scan restarts after each hit because the map values
        // are not sorted. Example: for "Base" with "base_2" and "Base_3" present, i goes 2→3→4 and
        // "Base_4" is suggested.
        int i = 2;
        boolean exists;
        do{
            exists= false;
            for(DatiCollezione dc : mapCollezioni.values()){
                if(dc.descrizione.trim().toLowerCase().equals(selectedName.toLowerCase() + "_" + i)){
                    i++;
                    exists = true;
                    break;
                }
            }
        }while(exists);
        
        String newCollectionName = TrenoOptionPane.showInputDialog(this, testi.getString("Collezioni.messaggioDuplica"), selectedName + "_" + i);
        // A null result means the input dialog was cancelled.
        if(newCollectionName == null){
            return;
        }
        
        newCollectionName = newCollectionName.trim();
        
        if(newCollectionName.isEmpty()){
            TrenoOptionPane.showMessageDialog(this, testi.getString("Collezioni.nomeCollezioneVuoto"),testi.getString("Collezioni.errore"), 2);
            return;
        }
        
        // Rejects a name equal to any existing description, compared after trimming and ignoring
        // case.
        for(DatiCollezione dc : mapCollezioni.values()){
            if(dc.descrizione.trim().toLowerCase().equals(newCollectionName.toLowerCase())){
                TrenoOptionPane.showMessageDialog(this, testi.getString("Collezioni.nomeCollezioneDuplicato"),testi.getString("Collezioni.errore"), 2);
                return;
            }            
        }

        // The thread is started before the modal dialog is shown, because setVisible(true) on the
        // modal dialog blocks this handler until the dialog is hidden.
        DuplicaCollezioniThread dct = new DuplicaCollezioniThread(interfacciaOrario, this, dcSel.idCollezione, newCollectionName);
        dct.start();

        dc = new DialogCaricamento(this, true);
        dc.setVisible(true);

    }

    /**
     * Passes both the flag and the table to the model, so the model can adjust the table along
     * with its own state.
     */
    private void jCheckBoxVisualizzazioneEstesaActionPerformed(java.awt.event.ActionEvent evt) {
        collezioniTM.setShowStrokeEditor(jCheckBoxVisualizzazioneEstesa.isSelected(), jTableCollezioni);
    }

    /**
     * Lets the user pick a group, then marks every collection active or inactive according to
     * whether that group includes it.
     */
    private void jButtonSetActiveFromGroupActionPerformed(ActionEvent evt) {
        // Keys ignore case, so groups whose descriptions differ only in case collapse to the last
        // one put.
        Map<String, DatiGruppoCollezioni> mapGruppi = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        interfacciaOrario.getRotabili().mapGruppiCollezioni().values().stream().forEach((dg) -> {
            DatiGruppoCollezioni collezioni = mapGruppi.put(dg.getDescrizione(), dg);
        });
        
        if(mapGruppi.isEmpty()){
            TrenoOptionPane.showMessageDialog(this, testi.getString("Collezioni.noGroupExists"), 2);
            return;
        }
        
        // The choices are the sorted group names, with the first one preselected; a null result
        // means the dialog was cancelled.
        String selection = (String) TrenoOptionPane.showInputDialog(this, testi.getString("Collezioni.selectGroupOfCollectionsForActive"),testi.getString("Collezioni.select"), 5, null, mapGruppi.keySet().toArray(), mapGruppi.keySet().iterator().next());
        if(selection == null){
            return;
        }
        
        // Collections outside the chosen group are set inactive, not left as they were.
        for(DatiCollezione dc : interfacciaOrario.getRotabili().mapCollezioni().values()){
            interfacciaOrario.getRotabili().setCollezioneAttiva(dc.idCollezione, mapGruppi.get(selection).getCollezioniIncluse().contains(dc.idCollezione));
        }
    }

    /**
     * The save button is refreshed on every notification; the table is reloaded only when the list
     * reports changed collections.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        if (dataRefreshedList != null && dataRefreshedList.collezioniModificate != null) {
            collezioniTM.fireTableDataChanged();
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }

    /**
     * The flag is put into the map before SalvataggiFrame.salva receives it, and the interface is
     * released before the frame is disposed.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("Collezioni");
        valoriSalvati.put("ShowStrokeEditor", collezioniTM.isShowingStrokeEditor());

        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }

    /**
     * Hides the loading dialog if one was created, re-enables the window, reloads the whole table
     * and calls notificaSalvataggio. The cast requires interfacciaOrario to implement
     * ISegnalazioneModifiche.
     */
    void duplicazioneCompletata(boolean success) {
        if(dc != null){
            dc.setVisible(false);
        }
               
        setEnabled(true);
        collezioniTM.fireTableDataChanged();
        ((ISegnalazioneModifiche) interfacciaOrario).notificaSalvataggio();          
    }
    // Variables declaration - do not modify                     
    private javax.swing.JButton jButtonCancella;
    private javax.swing.JButton jButtonDuplicate;
    private javax.swing.JButton jButtonSalva;
    private javax.swing.JButton jButtonSetActiveFromGroup;
    private javax.swing.JCheckBox jCheckBoxVisualizzazioneEstesa;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Declared as JTable but created as an RXTable in initComponents.
     */
    private javax.swing.JTable jTableCollezioni;
    // End of variables declaration                   
}
