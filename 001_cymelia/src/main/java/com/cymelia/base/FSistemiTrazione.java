/*
 * Shows the traction systems held in the common timetable data as an editable table, with buttons
 * to save and to delete the selected entry. The constructor gets an InterfacciaOrario from the
 * factory with this frame as owner, builds the components, and then restores window state, column
 * widths and column mapping from the saved values under "SistemiTrazione". close() writes those
 * same values back, hands the interface back to the factory and disposes the frame. When the
 * scenario is editable, double-clicking column 1 opens a colour chooser for that row.
 * dataRefreshed() refreshes the save button and reloads the rows when the common data changed.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ColorTableCellRenderer;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiSistemaTrazione;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

public class FSistemiTrazione extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	/**
	 * Replaces the placeholder DefaultTableModel that initComponents installs; it is created after
	 * initComponents and gets the scenario's editable flag.
	 */
	private SistemiTrazioneTableModel tableModel;
	private CustomTableColumnModel columnModel;
	// Variables declaration - do not modify	
	
	private JButton jButtonElimina;
	private JButton jButtonSalva;
	private JScrollPane jScrollPane1;
	private JTable jTable;
	// End of variables declaration

	public FSistemiTrazione(TrenoBase tb ) {
		trenoBase = tb;
		testi =tb.testi;
		// Paired with InterfacciaOrarioFactory.releaseInterfacciaOrario(this) in close(), which is
		// reached only through the window-closing handler.
		interfacciaOrario=InterfacciaOrarioFactory.getInterfacciaOrario(tb,this);
		initComponents();
		setTitle(testi.getString("SistemiTrazione.titolo"));
		
		// Read from the same map that close() fills, so the widths and mapping stored there on
		// closing are what is applied here.
		Map <String,Object> valoriSalvati  = tb.getValoriSalvatiCrossScenario("SistemiTrazione");
		SalvataggiFrame.carica(this, valoriSalvati);
		
		jButtonSalva.setText(testi.getString("Generic.salva"));
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
		jButtonElimina.setText(tb.testi.getString("Generic.cancella"));
		
		tableModel=new SistemiTrazioneTableModel(interfacciaOrario,testi,tb.datiScenario.editabile);
		
		jTable.setModel(tableModel);
		
		UIManager.getDefaults().setDefaultLocale(TrenoMain.lingua);
		jTable.setDefaultRenderer(Color.class, new ColorTableCellRenderer(true));
		
		// The custom column model is installed while the table still holds its current columns, so
		// the model is set again below.
		columnModel=new CustomTableColumnModel(jTable);
		jTable.setColumnModel(columnModel);
		
		
		// Setting the model again makes JTable rebuild its columns from the model into the column
		// model now in place, so the custom column model holds the real columns.
		jTable.setModel(tableModel);
		
		Map <Integer,Integer> larghezzaCol=null;
		Map<String,Integer> mapping=null;
		// The mapping is read only when widths were saved, so a mapping saved without widths is
		// ignored; both casts are unchecked.
		if (valoriSalvati.get("larghezzaCol")!=null){larghezzaCol=(Map <Integer,Integer>) valoriSalvati.get("larghezzaCol");
		if (valoriSalvati.get("mapping")!=null){mapping=(Map<String,Integer>) valoriSalvati.get("mapping");}
		}
		// le larghezze salvate potrebbero mancare o non corrispondere alle colonne attuali
		try{
			
			// With no saved widths, larghezzaCol is null and the first get throws; a missing index
			// unboxes null and throws too. Widths already set stay: with two saved widths and
			// three columns, columns 0 and 1 change and column 2 keeps its default.
			columnModel.setMapping(mapping);
			for (int x=0;x<columnModel.getColumnCount(true);x++){
				columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
				
			
			}
		}
		catch (Exception e){
		}

	}

	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jTable = new RXTable();
		jButtonSalva = new JButton();
		jButtonElimina = new JButton();

		// Closing is routed through formWindowClosing to close(), so the saved state and the
		// release of the interface always happen before dispose.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		setMinimumSize(new Dimension(500, 261));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
		jTable.setModel(new DefaultTableModel(
			new Object [][] {
				{null, null, null},
				
			},
			new String [] {
				"#","Nome", "NumeroTNaz"
			}
		) {
			Class[] types = new Class [] {
				Integer.class, String.class, Integer.class
			};
			boolean[] canEdit = new boolean [] {
				false, true, true
			};

			public Class getColumnClass(int columnIndex) {
				return types [columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit [columnIndex];
			}
		});
		jTable.addMouseListener(new MouseAdapter() {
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

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jButtonSalva)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonElimina)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonSalva)
					.addComponent(jButtonElimina))
				.addContainerGap())
		);

		pack();
	}

	private void jButtonSalvaActionPerformed(ActionEvent evt) {
		save();
	}

	private void formWindowClosing(WindowEvent evt) {
		close();
	}

	private void jTableMouseClicked(MouseEvent evt) {
		// Nothing happens in read-only scenarios. Otherwise only a double click in view column 1
		// opens the chooser. A cell value that is not a Color starts the chooser at black, and a
		// cancelled chooser returns null, which leaves the row unchanged.
		if(!trenoBase.datiScenario.editabile) return;
		
		java.awt.Point p = evt.getPoint();
		int col = jTable.columnAtPoint(p);
		if (col != 1)
			return;
		if (evt.getClickCount() > 1) {
			int row = jTable.rowAtPoint(p);
			Object o = tableModel.getValueAt(row, col);
			Color c = Color.black;
			if (o instanceof Color)
				c = (Color) o;
			Color newColor = JColorChooser.showDialog(this, testi.getString("SistemiTrazione.colore"), c);
			if (newColor != null)
				tableModel.setColor(row, newColor);
		}

	}
	// </editor-fold>                        

	
	private void jButtonEliminaActionPerformed(ActionEvent evt) {
		
		// getSelectedRow gives the first selected row only, so a multiple selection deletes a
		// single entry.
		IDatiSistemaTrazione dst= tableModel.getSistemaTrazione(jTable.getSelectedRow());
		interfacciaOrario.getDatiComuni().getSistemiTrazione().eliminaSistemaTrazione(dst);
		
	}

	public void print() {
		
	}

	public void save() {
		PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
	}

	public void close() {
		// Widths are stored by column index using the current actual width. The constructor
		// applies them as preferred widths on the next opening.
		Map<String,Object> valoriSalvati  = trenoBase.getValoriSalvatiCrossScenario("SistemiTrazione");
		SalvataggiFrame.salva(this, valoriSalvati);
		
		Map<Integer,Integer> larghezzaCol=new HashMap<Integer,Integer>();
		
		for (int x=0;x<columnModel.getColumnCount(true);x++)
			larghezzaCol.put(x, columnModel.getColumn(x,true).getWidth());
		
		Map<String,Integer> mapping=columnModel.getMapping();
	
		valoriSalvati.put("larghezzaCol", larghezzaCol);
		valoriSalvati.put("mapping", mapping);
		
		// Released before dispose, after the state above has been saved.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    	
		// The save button is refreshed on every notification, but the rows are reloaded only when
		// the common data changed.
		if(dataRefreshedList.datiComuniModificati)
			tableModel.reload();					
	}

	@Override
	public void aggiornaBottoneSalva() {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}

}
