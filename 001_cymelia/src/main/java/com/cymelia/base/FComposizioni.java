/*
 * Shows the train compositions in a sortable table, with one description column for each code
 * type, and lets the user create, duplicate, multiply, delete and edit them. The constructor
 * builds the code-type model and the table model from the common data of the timetable interface.
 * It then restores the last code type, frame state, column mapping and column widths from a
 * cross-scenario map, and sets up the row sorter, cell editors and renderer. The button handlers
 * work on the selected rows by turning view indices into model indices. They open editor windows,
 * or load a rolling-stock file whose trainsets are compared with the compositions and can be
 * copied into them. close() writes the same map back and releases the timetable interface, and
 * dataRefreshed() keeps the table and the save button up to date.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroDecimale;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.railml.tssRollingStock.TSSRollingStockReader;
import com.cymelia.railml.tssRollingStock.Trainset;
import com.cymelia.railml.tssRollingStock.UICBrakes;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Implements TimetableRefreshable, so the timetable interface obtained for this frame can report
 * data changes through dataRefreshed(). The frame should be shut through close(), which hands that
 * interface back.
 */
public class FComposizioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{
	/**
	 * Supplies the texts, the scenario's editable flag and the cross-scenario map of saved values.
	 */
	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private ComposizioniTableModel tableModel;
	private TipoCodiceComboBoxModel tipoCodiceModel;
	/**
	 * Filled from the same source list as tipoCodiceModel, but refresh() reloads only this list
	 * and leaves the combo box model as it was.
	 */
	private List<IDatiTipoCodice> tipiCodiceOrdinati;
	private boolean inizializzato;
	/**
	 * Replaces the table's default column model. Its mapping and its per-column widths are stored
	 * by close() and read back by the constructor.
	 */
	private CustomTableColumnModel columnModel;
	/**
	 * A single renderer instance, used by the table for Object cells and also given to the table
	 * model once rolling-stock data is loaded.
	 */
	private TableCellRenderer tableCellRenderer;
	/**
	 * Null until a rolling-stock file is approved in the chooser, and set back to null when the
	 * chooser is cancelled. jButtonCopiaDaTSS is visible only while this is set.
	 */
	private TSSRollingStockReader rsReader;
	/**
	 * Editor windows opened from the table, keyed by composition ID. Opening the same composition
	 * again focuses its visible window instead of creating a second one.
	 */
	private Map<Integer, EditorComposizione> finestreEditor;
	
	
    /**
     * Builds only the widgets, without trenoBase, the table model or the code-type model.
     */
    public FComposizioni() 
    {
        initComponents();
    }
    
    public FComposizioni(TrenoBase trenoBase)
    {
    	inizializzato = false;
    	this.trenoBase = trenoBase;
    	this.testi = trenoBase.testi;
    	// The interface is requested on behalf of this frame, which is why close() returns it with
    	// releaseInterfacciaOrario(this).
    	this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
    	
    	// tipoCodiceModel must exist before tableModel, which starts on its selected code type.
    	// Both must exist before initComponents, which installs them in the table and the combo
    	// box.
    	tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
    	tipiCodiceOrdinati = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
    	tableModel = new ComposizioniTableModel(trenoBase, interfacciaOrario, tipoCodiceModel.getSelectedItem());

        initComponents();
        
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        
        setTitle(testi.getString("Composizioni.titolo"));
        jButtonSalva.setText(testi.getString("Composizioni.salva"));
        jButtonNuovo.setText(testi.getString("Composizioni.nuovo"));
        jButtonModifica.setText(testi.getString("Composizioni.modifica"));
        jButtonComparaConTSS.setText(testi.getString("Composizioni.comparaConTrenissimo"));
        jButtonElimina.setText(testi.getString("Composizioni.elimina"));
        jButtonDuplica.setText(testi.getString("Composizioni.duplica"));
        jButtonCopyN.setText(testi.getString("Composizioni.copiaN"));
        jButtonCompletaNomi.setText(testi.getString("Composizioni.completaNomi"));
        jLabelTipoCodice.setText(testi.getString("Composizioni.tipoCodiceEditing"));
        jButtonCopiaDaTSS.setText(testi.getString("Composizioni.completaDaTSS"));
        
        // Hidden until a rolling-stock file has been loaded by the compare button.
        jButtonCopiaDaTSS.setVisible(false);
        
        // This is the same map that close() fills in. On first use its TipoCodice, larghezzaCol
        // and mapping entries are absent, so each restore step below is skipped.
        Map<String,Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Composizioni");
        Integer idTipoCodice = (Integer)valoriSalvati.get("TipoCodice");
    	if (idTipoCodice != null)
    		tipoCodiceModel.setSelectedItemId(idTipoCodice);
    	
    	SalvataggiFrame.carica(this, valoriSalvati);
        
        // Installed before the widths are restored, because the widths are applied through this
        // model's getColumn(x, true).
        columnModel = new CustomTableColumnModel(jTable);
        jTable.setColumnModel(columnModel);
        
        Map<Integer,Integer> larghezzaCol = null;
        Map<String,Integer> mapping = null;
        // The mapping is read only when widths were saved as well, since close() stores the two
        // together.
        if(valoriSalvati.get("larghezzaCol") != null)
        {
            larghezzaCol = (Map<Integer, Integer>) valoriSalvati.get("larghezzaCol");
          
            if(valoriSalvati.get("mapping") != null)
            {
                mapping = (Map<String, Integer>) valoriSalvati.get("mapping");
            }
        }
        
        // If no widths were saved, larghezzaCol is null and the first get throws. An error from
        // setMapping, or a missing width that fails to unbox, ends up in the same empty catch, and
        // the table keeps its default widths.
        try
        {
            columnModel.setMapping(mapping);
            
            for(int x = 0; x < columnModel.getColumnCount(true) ; x++)
            {
                columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
            }
        }
        catch(Exception ex)
        {
            
        }
           
        // Column 0 gets the train-number comparator, column 1 a case-insensitive text order, and
        // one description column per code type follows from index 2.
        TableRowSorter<ComposizioniTableModel> trs = new TableRowSorter<ComposizioniTableModel>(tableModel);
        trs.setComparator(0, new ComparatoreNumeroTreno<Integer>());
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
        final int nTipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().size();
        for (int i=0; i<nTipiCodice; i++)
        	trs.setComparator(2+i, String.CASE_INSENSITIVE_ORDER);
        // The remaining columns are offset by nTipiCodice. With 3 code types, these calls cover
        // columns 5 and 6 with the train-number comparator, 7 to 15 as decimals, 16 as text and 17
        // as a decimal.
        trs.setComparator(nTipiCodice+2, new ComparatoreNumeroTreno<Integer>());
        trs.setComparator(nTipiCodice+3, new ComparatoreNumeroTreno<Integer>());
        trs.setComparator(nTipiCodice+4, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+5, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+6, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+7, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+8, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+9, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+10, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+11, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+12, new ComparatoreNumeroDecimale<BigDecimal>());
        trs.setComparator(nTipiCodice+13, String.CASE_INSENSITIVE_ORDER);
        trs.setComparator(nTipiCodice+14, new ComparatoreNumeroDecimale<BigDecimal>());

        jTable.setRowSorter(trs);
        
        // Only these three buttons are disabled for a read-only scenario. The handlers for modify,
        // duplicate, copy-N, copy-from-file and double-click check editability on their own.
        if(trenoBase.datiScenario.editabile == false)
        {
            jButtonSalva.setEnabled(false);
            jButtonNuovo.setEnabled(false);
            jButtonElimina.setEnabled(false);
        }
        new ExcelAdapter(jTable);
        
        inizializzato = true;
        
        // One shared editor, built on an empty list, is attached to each column whose header text
        // equals the localized rank or manager caption. The match works only while the headers use
        // those same resource strings.
        AutoComboBox acb = new AutoComboBox(new LinkedList<IDatiRango>());
        AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(acb);
        TableColumnModel columnModel = jTable.getColumnModel();
        for (Enumeration<TableColumn> etc = columnModel.getColumns(); etc.hasMoreElements();) 
        {
            TableColumn col = etc.nextElement();
            if(col.getHeaderValue().toString().equals(trenoBase.testi.getString("Composizioni.rango")))
            {
                col.setCellEditor(acbce);
            }
            if(col.getHeaderValue().toString().equals(trenoBase.testi.getString("Composizioni.gestori")))
            {
                col.setCellEditor(acbce);
            }
        }
        // The same editor instance is passed to the table model, so the model and both columns
        // refer to one object.
        tableModel.modelli(acbce);
        
        // Registered as the default renderer for Object cells. compare later passes this same
        // instance to the table model together with the rolling-stock data.
        tableCellRenderer = new TableCellRenderer();
        jTable.setDefaultRenderer(Object.class, tableCellRenderer);
        
        finestreEditor = new HashMap<Integer, EditorComposizione>();
    }

    /**
     * Creates the widgets, binds tableModel and tipoCodiceModel (both null when called from the
     * no-argument constructor), and routes each widget event to a handler method below. The
     * placeholder texts set here are replaced from the resource bundle by the constructor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() 
    {
        jScrollPane1 = new JScrollPane();
        jTable = new RXTable();
        jButtonSalva = new JButton();
        jButtonNuovo = new JButton();
        jButtonModifica = new JButton();
        jButtonElimina = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<IDatiTipoCodice>();
        jButtonDuplica = new JButton();
        jButtonCompletaNomi = new JButton();
        jButtonCopyN = new JButton();
        jButtonComparaConTSS = new JButton();
        jButtonCopiaDaTSS = new JButton();

        // The window's own close action does nothing. The windowClosing listener calls close(),
        // which stores state before disposing the frame.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jTable.setModel( tableModel);
        jTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTable);

        jButtonSalva.setText("jButtonSalva");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonNuovo.setText("jButton2");
        jButtonNuovo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNuovoActionPerformed(evt);
            }
        });

        jButtonModifica.setText("jButton3");
        jButtonModifica.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModificaActionPerformed(evt);
            }
        });

        jButtonElimina.setText("jButton4");
        jButtonElimina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        jComboBoxTipiCodice.setModel(tipoCodiceModel);
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jButtonDuplica.setText("jButton1");
        jButtonDuplica.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDuplicaActionPerformed(evt);
            }
        });

        jButtonCompletaNomi.setText("jButton1");
        jButtonCompletaNomi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCompletaNomiActionPerformed(evt);
            }
        });

        jButtonCopyN.setText("jButton1");
        jButtonCopyN.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyNActionPerformed(evt);
            }
        });

        jButtonComparaConTSS.setText("jButton1");
        jButtonComparaConTSS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonComparaConTSSActionPerformed(evt);
            }
        });

        jButtonCopiaDaTSS.setText("jButton1");
        jButtonCopiaDaTSS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopiaDaTSSActionPerformed(evt);
            }
        });

        // The table is placed on top, with the code-type label and combo box under it, then a
        // single row of buttons. A stretchable gap keeps the save button at the left.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(jScrollPane1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 825, Short.MAX_VALUE)
                        .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                            .addComponent(jLabelTipoCodice)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                            .addComponent(jButtonSalva)
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonNuovo)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonModifica)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonComparaConTSS)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonCopiaDaTSS)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonDuplica)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonCopyN)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonCompletaNomi)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonElimina)))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 291, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelTipoCodice)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonSalva)
                        .addComponent(jButtonNuovo)
                        .addComponent(jButtonModifica)
                        .addComponent(jButtonElimina)
                        .addComponent(jButtonDuplica)
                        .addComponent(jButtonCompletaNomi)
                        .addComponent(jButtonCopyN)
                        .addComponent(jButtonComparaConTSS)
                        .addComponent(jButtonCopiaDaTSS))
                    .addContainerGap())
        );

        pack();
    }

    private void jButtonSalvaActionPerformed(ActionEvent evt) 
    {
    	save();
    }

    /**
     * Asks for a name until no composition of the selected code type already uses it, showing a
     * warning before each new prompt. Cancelling any prompt ends the handler without creating
     * anything.
     */
    private void jButtonNuovoActionPerformed(ActionEvent evt) 
    {
        if(verificaCondizioniEditing() == false)
            return;
        
        boolean isTryingAgain = false;
        String descrizione;
        do
        {
        	if (isTryingAgain)
        		TrenoOptionPane.showMessageDialog(this, testi.getString("Generic.descrizioneDuplicata"), "", JOptionPane.WARNING_MESSAGE);
        	descrizione = TrenoOptionPane.showInputDialog(this, testi.getString("Composizioni.nuovoNome"), "", 5);
        	if(descrizione == null) return;
        	
        	isTryingAgain = true;
        }
        while(interfacciaOrario.getDatiComuni().getComposizioni().getComposizioneDaNome(descrizione, tipoCodiceModel.getSelectedItem()) != null);
        
        // An empty answer can leave the loop, so it is rejected here before anything is created.
        if(descrizione == null || descrizione.isEmpty())
            return;
        
        IDatiComposizione dc = interfacciaOrario.getDatiComuni().getComposizioni().nuovaComposizione(tipoCodiceModel.getSelectedItem(), descrizione);
        
        // A null result from nuovaComposizione is reported as a duplicate name as well.
        if(dc == null)
        {
        	TrenoOptionPane.showMessageDialog(this, testi.getString("Generic.descrizioneDuplicata"), "", 3);
        	return;
        }
        
        // Per gli altri Tipi di Codice si usa la stessa descrizione; se il Tipo di Codice
        // è obbligatorio, si genera una descrizione non ancora usata aggiungendo un suffisso.
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
        	if (!dtc.equals(tipoCodiceModel.getSelectedItem()))
        		if (dtc.isObbligatorio())
        		{
        			String descObbligatoria = descrizione;
        			
        			// For example, if "ETR" is already taken for dtc, this tries "ETR_2" and then
        			// "ETR_3". Because of the pre-increment, the suffix "_1" is never produced.
        			for (int i=1; interfacciaOrario.getDatiComuni().getComposizioni().getComposizioneDaNome(descObbligatoria, dtc) != null; descObbligatoria = descrizione + "_" + ++i);

        			dc.setDescrizione(dtc, descObbligatoria);
        		}
        		else
        			dc.setDescrizione(dtc, descrizione);
        
        // This editor is not stored in finestreEditor, so close() does not dispose it and opening
        // the same composition later does not reuse it.
        EditorComposizione editorComposizione = new EditorComposizione(trenoBase, dc, interfacciaOrario, tipoCodiceModel.getSelectedItem());
        editorComposizione.setVisible(true); 
    }

    private void jButtonModificaActionPerformed(ActionEvent evt) 
    {
        if(verificaCondizioniEditing() == false)
            return;
        
        if(this.jTable.getSelectedRow() < 0)
            return;
        
        // A single selection passes the view index, and modificaComposizione converts it to a
        // model index.
        if (this.jTable.getSelectedRowCount() == 1) // Modifica normale
        	modificaComposizione(this.jTable.getSelectedRow());

        else // Modifica multipla
        {
        	Set<IDatiComposizione> composizioniSelezionate = new HashSet<IDatiComposizione>();
        	
        	// Each selected view row is converted to a model row before its composition is looked
        	// up, so a sorted table still yields the right compositions.
        	for (int row: this.jTable.getSelectedRows())
        		composizioniSelezionate.add(this.tableModel.getComposizioneAtRow(this.jTable.convertRowIndexToModel(row)));
        		
        	MultipleTrainsetEditor mte = new MultipleTrainsetEditor(this, this.trenoBase, this.interfacciaOrario, composizioniSelezionate);
        	mte.setVisible(true);
        	// This frame is disabled while the multiple-selection editor is shown. That editor
        	// receives this frame as its first argument.
        	setEnabled(false);
        }
    }

    /**
     * Used by new and modify. It returns false silently for a read-only scenario, and with a
     * warning when the common data hold no ranks.
     */
    private boolean verificaCondizioniEditing()
    {
        if(trenoBase.datiScenario.editabile == false)
            return false;
        
        if(interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati().isEmpty())
        {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Composizioni.nessunRango"), "", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        
        return true;
    }
    
    private void jButtonEliminaActionPerformed(ActionEvent evt) 
    {
        if(trenoBase.datiScenario.editabile == false)
            return;
        int[] rows = jTable.getSelectedRows();
        if(rows.length == 0) return;
        
        List<Integer> rowsToDelete = new LinkedList<Integer>();
        for(int x = 0; x < rows.length; x++)
        {
        	// Selected rows are view indices and are converted to model indices before being
        	// collected.
        	int row = jTable.convertRowIndexToModel(rows[x]);
        	rowsToDelete.add(row);
        }
        
        // Rows are processed from the highest model index down, so a deletion that shifts later
        // rows cannot move a row that is still to be read.
        Collections.sort(rowsToDelete, Collections.<Integer>reverseOrder());
        
        List<IDatiComposizione> dcFailedList = new ArrayList<>();
        
        for(int row : rowsToDelete)
        {
        	IDatiComposizione dc = tableModel.getComposizioneAtRow(row);
        	
        	// Compositions that eliminaComposizione refuses are collected, and the rest of the
        	// loop goes on deleting.
        	if (!interfacciaOrario.getDatiComuni().getComposizioni().eliminaComposizione(dc))
        		dcFailedList.add(dc);
        }
        
        if(!dcFailedList.isEmpty())
        {
            // The warning depends on the case: a single row that failed, every selected row
            // failed, or only some failed. Only the last case lists the names.
            if(rows.length == 1)
            {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Composizioni.impossibileEliminareComposizioneSelezioneSingola"), testi.getString("Composizioni.errore"), JOptionPane.WARNING_MESSAGE);
            }
            else if(rows.length == dcFailedList.size())
            {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Composizioni.impossibileEliminareComposizioneSelezioneMultipla"), testi.getString("Composizioni.errore"), JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                String strComposizioni = "";
                int nFailed = 0;
                
                for(IDatiComposizione dc : dcFailedList)
                {
                    strComposizioni += (strComposizioni.isEmpty() ? "" : ", ");
                    // Names are separated by ", ", and a line break is added before every tenth
                    // name after the first. With 12 failures, the break comes just before the 11th
                    // name.
                    strComposizioni += ((nFailed > 0 && nFailed % 10 == 0) ? "\n" : "");
                    // Failed compositions are listed by their description in the code type
                    // currently selected.
                    strComposizioni += dc.getDescrizione(tipoCodiceModel.getSelectedItem());
                    nFailed++;
                }
                
                TrenoOptionPane.showMessageDialog(this, 
                		MessageFormat.format(testi.getString("Composizioni.impossibileEliminareAlcuneComposizioni"), strComposizioni),
                		testi.getString("Composizioni.warning"), 
                		4);
            }
        }
    }

    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) 
    {
    	// tableModel is null when this frame was built with the no-argument constructor, so the
    	// guard keeps such an event from reaching it.
    	if(tableModel != null)
        	tableModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
    }

    private void formWindowClosing(WindowEvent evt) 
    {
    	close();
    }

    /**
     * Works on the first selected row only, and skips a row whose first column reads as empty
     * text. A cancelled or empty name is rejected inside copiaComposizione.
     */
    private void jButtonDuplicaActionPerformed(ActionEvent evt) 
    {
        if(trenoBase.datiScenario.editabile == false)
            return;
        int row = jTable.getSelectedRow();
        if(row < 0)
            return;
        row = jTable.getRowSorter().convertRowIndexToModel(row);
         if( (tableModel.getValueAt(row, 0 )).toString().equals("") )
            return;
        
        IDatiComposizione dc = tableModel.getComposizioneAtRow(row);
        if(dc == null) return;
        
        String s = TrenoOptionPane.showInputDialog(this, testi.getString("Composizioni.nuovoNome"), "");
        
        copiaComposizione(dc, s);     
    }

    private void jButtonCompletaNomiActionPerformed(ActionEvent evt) 
    {
        // Delegates to the table model, passing the texts and this frame as parent.
        tableModel.completaNomi(testi, this);
    }

    private void jTableMouseClicked(MouseEvent evt) 
    {
        if(trenoBase.datiScenario.editabile == false)
            return;
        
        // Only double-clicks open an editor. rowAtPoint gives -1 below the last row, and
        // modificaComposizione ignores that.
        if(evt.getClickCount() < 2)
            return;
        
        int row = jTable.rowAtPoint(evt.getPoint());
        
        modificaComposizione(row);
    }

    private void jButtonCopyNActionPerformed(ActionEvent evt) 
    {
        if(trenoBase.datiScenario.editabile == false)
            return;
        
        int row = jTable.getSelectedRow();
        if(row < 0)
            return;
        row = jTable.getRowSorter().convertRowIndexToModel(row);
        
        if( (tableModel.getValueAt(row, 0 )).toString().equals("") )
            return;
        // Besides the empty-text check, the first column is cast to Integer and negative values
        // are refused.
        if( ((Integer)(tableModel.getValueAt(row, 0 ))) < 0 )
            return;
        
        IDatiComposizione dc = tableModel.getComposizioneAtRow(row);
        if(dc == null)  return;
        
        String s = TrenoOptionPane.showInputDialog(this, testi.getString("Composizioni.quanteNuove"), "");
        
        try
        {
            // A cancelled prompt gives null, and parseInt then throws NumberFormatException. So
            // cancel, text, zero and negative numbers all end in the same warning.
            int n = Integer.parseInt(s);
            if(n <= 0)
            {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Composizioni.copiaNValoreNonValido"), testi.getString("Composizioni.errore"), JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                createNCopies(n, dc);
            }
        }
        catch(NumberFormatException nfe)
        {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Composizioni.copiaNValoreNonValido"), testi.getString("Composizioni.errore"), JOptionPane.WARNING_MESSAGE);
        }       
    }

    /**
     * Lets the user pick a rolling-stock file, shows its trainsets next to the compositions
     * through the table model, and makes the copy-from-file button available.
     */
    private void jButtonComparaConTSSActionPerformed(ActionEvent evt) 
    {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        
        jfc.setDialogTitle(testi.getString("Composizioni.selezionaFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        FileFilter filter = new SimpleFilter("rollingstock.dist");
        jfc.setFileFilter(filter);
        
        // This is the same cross-scenario map the constructor reads. The parent folder of the
        // chosen file is put into it so the next chooser opens there.
        final Map<String,Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Composizioni");
        
        if(valoriSalvati.get("DirectoryRS") != null) 
            jfc.setCurrentDirectory((File)valoriSalvati.get("DirectoryRS") );
        
        int response = jfc.showOpenDialog(this);
        if(response != JFileChooser.APPROVE_OPTION)
        {
        	// Cancelling discards any previously loaded reader and hides the copy button, so
        	// copying can only use data from the last approved file.
        	rsReader = null;
        	jButtonCopiaDaTSS.setVisible(false);
            return;
        }
        
        File file = jfc.getSelectedFile();
        
        //Salvo il percorso prima dell'importazione.
        valoriSalvati.put("DirectoryRS", file.getParentFile());
        
        rsReader = new TSSRollingStockReader();
        rsReader.importa(file);
        
        // The trainsets are handed to the table model together with the shared renderer, so cells
        // can be drawn against the imported values.
        tableModel.setTSSRollingStockReaderData(rsReader.trainsets, tableCellRenderer);
        
        jButtonCopiaDaTSS.setVisible(true);
    }

    private void jButtonCopiaDaTSSActionPerformed(ActionEvent evt) 
    {
    	if(trenoBase.datiScenario.editabile == false)
    		return;
    	if (rsReader == null)
    		return;
    	
    	for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
    	{
    		// Trainsets are matched to compositions by UUID. Compositions without a matching
    		// trainset are left untouched.
    		Trainset ts = rsReader.trainsets.get(dc.getUUID());
    		if (ts != null)
    		{
    			// Every rank whose UUID equals the trainset's speed type is assigned in turn, so
    			// with several matches the last one stays. With no match, the rank is unchanged.
    			for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) 
                    if (dr.getUUID().equals(ts.speedTypeUUID))
                        dc.setRango(dr);
    			dc.setLunghezza(ts.getLength());
    			dc.setVelocitaMassima(ts.maximumSpeed);
    			dc.setTara(ts.getTareWeight());
    			dc.setPesoLordo(ts.getBruttoWeight());
    			dc.setPesoRimorchiato(ts.getTrailerWeight());
    			// The braked-weight percentage is copied only for UIC brakes. Other brake types
    			// leave the stored value as it was.
    			if (ts.brakes instanceof UICBrakes)
    			{
    				UICBrakes b = (UICBrakes)ts.brakes;
    				dc.setPesoFrenatoPercentuale(b.bwp);
    			}
    		}
    	}
    	// Called after all compositions have been updated, so the colours reflect the copied
    	// values.
    	tableModel.recalculateColors();
    }

    
    /**
     * nToAppend keeps counting across copies and skips names already in use. For "A" with "A_1"
     * taken and n=2, the copies are "A_2" and "A_3".
     */
    private void createNCopies(int n, IDatiComposizione dc)
    {
        int nToAppend = 0;
        for(int i = 0; i < n; i++)
        {
            String newName;
            do
            {
                nToAppend++;
                newName = dc.getDescrizione(tipoCodiceModel.getSelectedItem()) + "_" + nToAppend;
            }
            while(interfacciaOrario.getDatiComuni().getComposizioni().getComposizioneDaNome(newName, tipoCodiceModel.getSelectedItem()) != null);
            
            copiaComposizione(dc, newName);
        }
    }
    
    
    /**
     * Creates the copy under the selected code type, gives it the new name for every code type in
     * tipiCodiceOrdinati, and copies manager, length, rank, minimum reversal time and parts. A
     * null or empty name returns at once.
     */
    private void copiaComposizione(IDatiComposizione dc, String nomeNuova)
    {
        if(nomeNuova == null || nomeNuova.isEmpty())
            return;

        IDatiComposizione dcNew = interfacciaOrario.getDatiComuni().getComposizioni().nuovaComposizione(tipoCodiceModel.getSelectedItem(), nomeNuova);
        
        if(dcNew == null)
        {
            // A null result means nuovaComposizione did not create the composition, and this is
            // reported as a duplicate name.
            TrenoOptionPane.showMessageDialog(this, testi.getString("Composizioni.erroreNomeDuplicato"), "", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // The same name is given to every code type in tipiCodiceOrdinati; that list is filled in
        // the constructor and in refresh().
        for (IDatiTipoCodice dtc : tipiCodiceOrdinati)
        	dcNew.setDescrizione(dtc, nomeNuova);
        dcNew.setGestore(dc.getGestore());
        dcNew.setLunghezza(dc.getLunghezza());
        dcNew.setRango(dc.getRango());
        dcNew.setTempoMinimoDiInversione(dc.getTempoMinimoDiInversione());
        
        int index = 0;
        // Parts are set at the same indices 0, 1, 2 and so on as in the source, keeping their
        // order.
        for(IDatiParteComposizione dpc : dc.getPartiComposizione())
        {
            dcNew.setParteComposizione(index, dpc);
            index++;
        }
    }
    
    
    /**
     * row is a view index and is converted through the sorter, so a sorted or filtered table still
     * opens the clicked composition. Negative rows are ignored.
     */
    private void modificaComposizione(int row)
    {    
        if(row >= 0)
        {
        	IDatiComposizione dc = tableModel.getComposizioneAtRow(jTable.getRowSorter().convertRowIndexToModel(row));
        	
            // A visible editor for the same ID is focused instead. A hidden one is replaced by a
            // new editor stored under that ID.
            if(finestreEditor.containsKey(dc.getID())
            		&& finestreEditor.get(dc.getID()).isVisible()) {
                finestreEditor.get(dc.getID()).requestFocus();
                return;
            }
        	EditorComposizione editorComposizione = new EditorComposizione(trenoBase, dc, interfacciaOrario, tipoCodiceModel.getSelectedItem());
            editorComposizione.setVisible(true);
            finestreEditor.put(dc.getID(), editorComposizione);
        }
    }

	@Override
	public void print() {
	}

	@Override
	public void save() {
		// Saves both the common data and the timetable through the frame's timetable interface.
		PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
	}

	@Override
	public void close() {
		// Only editors opened from the table are disposed here, since only those are stored in
		// finestreEditor.
		for (EditorComposizione ec: finestreEditor.values())
			ec.dispose();
		
        Map<String,Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Composizioni");
    	valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
    	
		SalvataggiFrame.salva(this, valoriSalvati);
		
    	// Widths are keyed by the position used in getColumn(x, true), the same key the
    	// constructor reads back.
    	Map<Integer,Integer> larghezzaCol = new HashMap<Integer,Integer>();
        for(int x = 0; x < columnModel.getColumnCount(true) ; x++)
        {
            larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());
        }
        
        Map<String,Integer> mapping = columnModel.getMapping();
        valoriSalvati.put("larghezzaCol", larghezzaCol);
        valoriSalvati.put("mapping", mapping);
        
        // The interface is released only after all state is stored, and just before dispose.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		// The save button is updated on every refresh. The table is reloaded only when common data
		// changed.
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
		
		if (dataRefreshedList.datiComuniModificati)
			refresh();
	}
	
	@Override
	public void aggiornaBottoneSalva() {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}
	
	/**
	 * Reloads the code-type list used when copying, then tells the table that all of its data
	 * changed so the rows are read again.
	 */
	private void refresh() {
		tipiCodiceOrdinati = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
    	tableModel.fireTableDataChanged();
	}
	
	/**
	 * Package-visible accessor for the code type the table currently shows.
	 */
	IDatiTipoCodice getTipoCodice() {
		return tipoCodiceModel.getSelectedItem();
	}
	
	
  
    /**
     * These widgets are created in initComponents, and their texts are set from the resource
     * bundle in the constructor.
     */
    private JButton jButtonComparaConTSS;
    private JButton jButtonCompletaNomi;
    private JButton jButtonCopiaDaTSS;
    private JButton jButtonCopyN;
    private JButton jButtonDuplica;
    private JButton jButtonElimina;
    private JButton jButtonModifica;
    private JButton jButtonNuovo;
    private JButton jButtonSalva;
    private JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;
    private JLabel jLabelTipoCodice;
    private JScrollPane jScrollPane1;
    private JTable jTable;
  
}
