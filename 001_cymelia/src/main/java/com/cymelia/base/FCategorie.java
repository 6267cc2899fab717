/*
 * A Swing window that shows the train categories in a sortable table, lets the user recolour a
 * category by double-clicking its colour cell, delete the selected categories and save common data
 * and timetable. The constructor takes an InterfacciaOrario bound to this frame from the factory,
 * builds the table model on it and restores window state, column order and column widths from the
 * cross-scenario map "Categorie". close() writes the same keys back into that map, then releases
 * the interface and disposes the frame. dataRefreshed keeps the save button current and reloads
 * the table when common data change.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ColorTableCellRenderer;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ExcelAdapter;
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
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

public class FCategorie extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable{
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    
    /**
     * Shared by the event handlers and refresh; it must exist before initComponents, which
     * installs it on the table.
     */
    private CategorieTableModel tableModel;
    /**
     * Used in the constructor to restore, and in close to store, column widths and column order.
     */
    private CustomTableColumnModel columnModel;
    /**
     * Used only to read the category IDs in use across all scenarios before deleting.
     */
    private DBConnector con;
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonElimina;
    private JButton jButtonSalva;
    private JScrollPane jScrollPane1;
    private JTable jTable;
    // End of variables declaration//GEN-END:variables
    
    public FCategorie(TrenoBase tb) {
        this.trenoBase = tb;
        this.con = tb.con;
        this.testi = tb.testi;
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // Built before initComponents because initComponents passes this model to the table, and
        // it would otherwise be null there.
        this.tableModel = new CategorieTableModel(tb, interfacciaOrario);
        
        //componenti grafici
        initComponents();
        setTitle(testi.getString("ClassificaTreni.titolo"));
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        jButtonSalva.setText(testi.getString("Generic.salva"));
        jButtonElimina.setText(tb.testi.getString("Generic.cancella"));
        
        UIManager.getDefaults().setDefaultLocale(TrenoMain.lingua);
        
        // Model column 1 holds each category's colour, which is edited by double-click in
        // jTableMouseClicked.
        jTable.getColumnModel().getColumn(1).setCellRenderer(new ColorTableCellRenderer(true));
        
        
        //recupero i salvataggi
        Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossScenario("Categorie");
        SalvataggiFrame.carica(this, valoriSalvati);
        
        //la prima colonna si ordina come numero treno,
        //le colonne dei tipi codice come stringhe
        TableRowSorter<CategorieTableModel> trs = new TableRowSorter<CategorieTableModel>(tableModel);
        // Column 0 sorts as train numbers; from index 4 on there is one column per code type,
        // sorted as text ignoring case, so with two code types columns 4 and 5 get the string
        // comparator.
        trs.setComparator(0, new ComparatoreNumeroTreno());
        for(int x = 0; x < interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().size(); x++)
            trs.setComparator(x + 4, String.CASE_INSENSITIVE_ORDER);
        jTable.setRowSorter(trs);
        
        new ExcelAdapter(jTable);
        
        columnModel = new CustomTableColumnModel(jTable);
        // The model is set after the custom column model so that the table builds its columns into
        // that model.
        jTable.setColumnModel(columnModel);
        jTable.setModel(tableModel);
        
        //dal salvato ricavo larghezze e ordine delle colonne
        Map<Integer, Integer> larghezzaCol = null;
        Map<String, Integer> mapping = null;
        // The saved column order is only read when saved widths exist.
        if(valoriSalvati.get("larghezzaCol") != null){
            larghezzaCol = (Map<Integer, Integer>) valoriSalvati.get("larghezzaCol");
            if(valoriSalvati.get("mapping") != null)
                mapping = (Map<String, Integer>)valoriSalvati.get("mapping");
        }
        // If nothing was saved yet, larghezzaCol is null and the first get throws; any exception
        // ends the loop and is ignored, leaving the remaining columns at their default widths.
        try{
            //setto il mapping delle colonne in base al salvato
            columnModel.setMapping(mapping);
            //ora setto la grandezza alle colonne basandomi sul salvato
            for(int x = 0; x < columnModel.getColumnCount(true); x++)
                columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
        }
        catch(Exception e){
        }
    }
    
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTable = new RXTable();
        jButtonSalva = new JButton();
        jButtonElimina = new JButton();
        
        // Closing is routed through windowClosing to close(), so the table layout is saved and the
        // interface released before dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setMinimumSize(new Dimension(500, 261));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        
        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
        
        // Requires tableModel to be already built by the constructor.
        jTable.setModel(tableModel);
        jTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTable);
        
        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });
        
        jButtonElimina.setText("jButton1");
        jButtonElimina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaActionPerformed(evt);
            }
        });
        
        // The table takes all spare space; the save button sits at the left and the delete button
        // at the right of the bottom row.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jButtonSalva)
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonElimina)))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonSalva)
                        .addComponent(jButtonElimina))
                    .addContainerGap())
        );
        pack();
    }
    
    private void jButtonSalvaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSalvaActionPerformed
        // Writes common data and timetable, then sets the colour renderer on column 1 again.
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
        jTable.getColumnModel().getColumn(1).setCellRenderer(new ColorTableCellRenderer(true));
    }//GEN-LAST:event_jButtonSalvaActionPerformed
    
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing
    
    private void jTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableMouseClicked
        // The view column is converted to the model so the colour column is still found after the
        // user reorders columns.
        int col = jTable.convertColumnIndexToModel(jTable.columnAtPoint(evt.getPoint()));
        
        if(col == 1 && evt.getClickCount() > 1){
            int row = jTable.convertRowIndexToModel(jTable.rowAtPoint(evt.getPoint()));
            Object o = tableModel.getValueAt(row, col);
            // Black is the starting colour when the cell holds no Color, for example when it is
            // null.
            Color c = Color.black;
            if(o instanceof Color)
                c = (Color)o;
            Color newColor = JColorChooser.showDialog(this, testi.getString("ClassificaTreni.colore"), c);
            // The chooser returns null on cancel, which leaves the colour unchanged.
            if (newColor!=null){
                tableModel.setValueAt(newColor, row, 1);
            }
        }
    }//GEN-LAST:event_jTableMouseClicked
    
    private void jButtonEliminaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEliminaActionPerformed
        int[] rows = jTable.getSelectedRows();
        // A set, so a category picked through more than one row is handled once; rows without a
        // category give null and are skipped.
        HashSet<IDatiCategoriaTreno> categorieDaEliminare = new HashSet<IDatiCategoriaTreno>();
        for(int x = 0; x < rows.length; x++){
            // Selected view rows are converted to model rows because the sorter may order them
            // differently.
            int row = jTable.convertRowIndexToModel(rows[x]);
            IDatiCategoriaTreno dg = tableModel.getCategoriaDaRiga(row);
            if(dg != null)
                categorieDaEliminare.add(dg);
        }
        
        List<IDatiCategoriaTreno> catNonElimList = new ArrayList<IDatiCategoriaTreno>();
        List<Integer> idCategorieUsate = con.leggiIDCategorieUsateCrossScenario();
        for(IDatiCategoriaTreno dct : categorieDaEliminare){
            //non si può eliminare la categoria se è usata in almeno uno scenario,
            //oppure non è eliminabile dai dati comuni
            if( idCategorieUsate.contains(dct.getID()) || !interfacciaOrario.getDatiComuni().getCategorieTreni().eliminaCategoriaTreno(dct))
                catNonElimList.add(dct);
        }
        
        if(!catNonElimList.isEmpty()){
            // With more than five names the list starts on a new line and a line break follows
            // every fifth name: seven names A to G give "\nA, B, C, D, E, \nF, G".
            int nAdd = 0;
            int maxPerRiga = 5;
            String strCatNonElim = catNonElimList.size() > maxPerRiga ? "\n" : "";
            
            // The names use the first mandatory code type, or the first one listed when none is
            // mandatory; with no code types it stays null.
            IDatiTipoCodice tipoCodice = null;
            for(IDatiTipoCodice tc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()){
                if(tipoCodice == null || tc.isObbligatorio())
                    tipoCodice = tc;
                if(tc.isObbligatorio())
                    break;
            }
            
            
            for(IDatiCategoriaTreno dct : catNonElimList){
                if(nAdd == 0)
                    strCatNonElim += dct.getDescrizione(tipoCodice);
                else{
                    strCatNonElim += ", ";
                    if(nAdd % maxPerRiga == 0)
                        strCatNonElim += "\n";
                    strCatNonElim += dct.getDescrizione(tipoCodice);
                }
                nAdd++;
            }
            TrenoOptionPane.showMessageDialog(this,
                    MessageFormat.format(testi.getString("ClassificaTreni.categorieNonEliminabili"), strCatNonElim),
                    testi.getString("Generic.warning"),
                    4);
        }
        
        // The model is reloaded and a full data change fired so that the deleted rows disappear.
        tableModel.refresh();
        tableModel.fireTableDataChanged();
    }//GEN-LAST:event_jButtonEliminaActionPerformed
    
    public void print() {
        
    }
    
    public void save() {
        // Reuses the save button handler; it does not read the event, so null is passed.
        jButtonSalvaActionPerformed(null);
    }
    
    public void close() {
        super.closeTrenoFrame();
        
        //salvo lo stato della form per far si che alla prossima riapertura
        //possa essere ripristinato
        Map<String, Object>valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Categorie");
        SalvataggiFrame.salva(this, valoriSalvati);
        
        //salvo informazioni sulle colonne della tabella
        Map<Integer, Integer> larghezzaCol = new HashMap<Integer, Integer>();
        for(int x = 0; x < columnModel.getColumnCount(true); x++)
            larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());
        Map<String, Integer> mapping = columnModel.getMapping();
        
        valoriSalvati.put("larghezzaCol", larghezzaCol);
        valoriSalvati.put("mapping", mapping);
        // The interface is released only after the layout has been stored, and the frame is
        // disposed last.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }
    
    
    
    /**
     * The save button state is updated on every refresh, while the table is reloaded only when
     * common data changed.
     */
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        
        if(dataRefreshedList.datiComuniModificati){
            //i dati comuni sono cambiati: ricarico la tabella
            refresh();
        }
    }
    
    /**
     * Lets outside code update the save button without knowing this frame's interface or button.
     */
    public void aggiornaBottoneSalva() {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }
    
    private void refresh(){
        tableModel.refresh();
        
        // Unlike the constructor and save, this sets the renderer for every Color cell instead of
        // only column 1.
        jTable.setDefaultRenderer(Color.class, new ColorTableCellRenderer(true));
    }
    
}
