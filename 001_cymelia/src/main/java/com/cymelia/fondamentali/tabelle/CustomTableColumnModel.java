package com.cymelia.fondamentali.tabelle;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

	/**
     * Crea un TableColumnModel che permette di gestire la visibilita' delle colonne
     *
     * Note: NON gestisce i valori dell'indice ModelIndex della colonna.
	 */
public class CustomTableColumnModel extends DefaultTableColumnModel
      implements MouseListener,
      ActionListener{

	private static final String RESET = "RESET";
	
	private JTable table;
	/**
	 * Holds every column in display order, hidden ones included. The inherited tableColumns holds
	 * only the visible ones, in the same relative order.
	 */
	private Vector<TableColumn> allTableColumns = new Vector<>();
    /**
     * True after the constructor has copied the table's columns. The next addColumn discards that
     * copy and rebuilds the list from the added columns.
     */
    private boolean initializedFromConstructor = false;

	public CustomTableColumnModel(JTable table)
	{
		this.table = table;
		setMenuPopup(true);

		table.addPropertyChangeListener( this );

		for (int c = 0; c < table.getColumnCount(); c++){
		     initializedFromConstructor = true;
			  allTableColumns.add( table.getColumn(
					table.getColumnName(c)) );
		}
	}


    /**
     * Cambia la visibilita' di una colonna.
     * 
     * @param column              la colonna da far diventare visibile o no
     * @param isVisible           se si indica true la colonna diventa
     *                            visibile, altrimenti no
     */
	public void setColumnVisible(
		TableColumn column,
		boolean isVisible)
	{
		if ( ! isVisible )
			super.removeColumn( column );
		else
		{
			// Counts the visible columns that precede the target in the full list, so the column
			// returns to its own place. Example: all A,B,C,D, visible A,D. Showing C appends it
			// (A,D,C), then moves it to index 1, giving A,C,D.
			int noVisibleColumns = tableColumns.size();
			int noInvisibleColumns = allTableColumns.size();
			int visibleIndex = 0;

			for (int invisibleIndex = 0; invisibleIndex < noInvisibleColumns; invisibleIndex++)
			{
				TableColumn visibleColumn = (visibleIndex < noVisibleColumns) ?
					tableColumns.get(visibleIndex) : null;
				TableColumn testColumn = allTableColumns.get( invisibleIndex );

				if (testColumn == column)
				{
					if (visibleColumn != column){
						// The super calls bypass the overrides, so allTableColumns keeps its order
						// and contents.
						super.addColumn( column );
						super.moveColumn(tableColumns.size() - 1, visibleIndex);
					}
					break;
				}

				if (testColumn == visibleColumn)
					visibleIndex++;
			}
		}
	}

    /**
     * Rende visibili tutte le colonne tranne la colonna UUID.
     *
     */
	public void setAllColumnsVisible()
	{
	    TableColumn uuidColumn = null;
	     
		int noColumns = allTableColumns.size();

		for (int columnIndex = 0; columnIndex < noColumns; columnIndex++){
			TableColumn visibleColumn =  (columnIndex < tableColumns.size()) ?
				tableColumns.get(columnIndex) : null;
				 
			TableColumn invisibleColumn = allTableColumns.get(
				columnIndex );

			// The UUID column is added like the others during the loop, so later indices stay
			// aligned. It is removed only at the end.
			if (invisibleColumn.getHeaderValue().toString().equals(
			    "UUID")) uuidColumn = invisibleColumn;
			if (visibleColumn != invisibleColumn) {
				//  Column added
				super.addColumn( invisibleColumn );
				// Puts each newly shown column at its index in the full list. This relies on the
				// visible columns already following the full list's order.
				super.moveColumn(tableColumns.size() - 1, columnIndex);
			}
		}
		
		if (uuidColumn != null) super.removeColumn(uuidColumn);
	}

	public TableColumn getColumnByModelIndex(int modelColumnIndex)
	{
		for (int columnIndex = 0; columnIndex < allTableColumns.size(); columnIndex++)
		{
			TableColumn column = allTableColumns.elementAt( columnIndex );

			if (column.getModelIndex() == modelColumnIndex )
				return column;
		}

		return null;
	}


    /**
     * Serve a verificare se la colonna e' visibile.
     * 
     * @param aColumn
     */
	public boolean isColumnVisible(TableColumn aColumn)
	{
		return (tableColumns.indexOf(aColumn) >= 0);
	}

	/*
	 *  Override so we can reset the allTableColumns Vector
	 */
	public void addColumn(TableColumn column)
	{
	    if (initializedFromConstructor){
	        allTableColumns.clear();
	        initializedFromConstructor = false;
	    }
        // A column that is already visible is ignored, so repeats add no duplicate entries.
        if (! containsColumn(column)){
            allTableColumns.addElement(column);
            super.addColumn(column);
        }
	}

	private boolean containsColumn(TableColumn column){
	    Enumeration<TableColumn> e = super.getColumns();
	    while (e.hasMoreElements()){
            TableColumn tc = e.nextElement();
            if (tc == column) return true;
	    }
	    return false;
	}
	/*
	 *  Override so we can reset the allTableColumns Vector
	 */
	public void removeColumn(TableColumn column)
	{
		// Unlike hiding through setColumnVisible, this also drops the column from the full list.
		int allColumnsIndex =  allTableColumns.indexOf(column);

		if (allColumnsIndex != -1)
			allTableColumns.removeElementAt(allColumnsIndex);

		super.removeColumn(column);
		
		// With no visible column left, the full list is emptied. Removing every column and then
		// adding new ones rebuilds it from scratch.
		if (super.getColumnCount() == 0) allTableColumns.clear();
	}

	public void moveColumn(int oldIndex, int newIndex)
	{
		if (oldIndex < 0 || oldIndex >= getColumnCount() ||
			newIndex < 0 || newIndex >= getColumnCount())
			throw new IllegalArgumentException("moveColumn() - Index out of range");

		TableColumn fromColumn = tableColumns.get(oldIndex);
		TableColumn toColumn = tableColumns.get(newIndex);

		// Both columns must be in allTableColumns. The moved column is taken out and put at the
		// target's index, mirroring the visible move.
		int allColumnsOldIndex =  allTableColumns.indexOf(fromColumn);
		int allColumnsNewIndex =  allTableColumns.indexOf(toColumn);

		if (oldIndex != newIndex)
		{
			allTableColumns.removeElementAt( allColumnsOldIndex );
			allTableColumns.insertElementAt(fromColumn, allColumnsNewIndex);
		}

		super.moveColumn(oldIndex, newIndex);
	}

	/*
	 *   Number of visible columns, or of all columns
	 */
    public int getColumnCount(boolean onlyVisible){
		Vector<TableColumn> columns = onlyVisible ? tableColumns : allTableColumns;
		return columns.size();
	}

	/*
	 *   Visible columns, or all columns
	 */
	public Enumeration getColumns(boolean onlyVisible)
	{
		Vector<TableColumn> columns = onlyVisible ? tableColumns : allTableColumns;
		return columns.elements();
	}

	/*
	 *   Index of the column with the given header among visible or all columns
	 */
    public int getColumnIndex(String headerValue, boolean onlyVisible)
	{
		if (headerValue == null)
			throw new IllegalArgumentException("Identifier is null");

		Vector<TableColumn> columns = onlyVisible ? tableColumns : allTableColumns;

		int noColumns = columns.size();

		for (int columnIndex = 0; columnIndex < noColumns; columnIndex++)
		{
			TableColumn column = columns.get(columnIndex);

			if (headerValue.equals(column.getHeaderValue()))
				return columnIndex;
		}

		throw new IllegalArgumentException("Identifier not found");
	}

	/*
	 *   Always returns the visible column at the given index
	 */
	public TableColumn getColumn(int columnIndex, boolean onlyVisible)
	{
		return tableColumns.elementAt( columnIndex );
	}

    /**
     * Serve a definire un mapping: Ad ogni colonna viene associato un numero di
     * colonna progressivo in ordine crescente. Nella posizione 0 c'e' la prima
     * colonna.
     * 
     * @param mappingColonne
     */
    public void setMapping(Map<String, Integer> mappingColonne) {

        // senza mapping vengono rese visibili tutte le colonne
        if ((mappingColonne == null) || (mappingColonne.isEmpty())) {
            setAllColumnsVisible();
            return;
        }

        // Se il mapping contiene valori diversi dalle colonne permesse,
        // lavoriamo comunque con un mapping di appoggio contenente solo le
        // colonne esistenti
        Map<String, Integer> mappingColonne2 = new HashMap<>();
        // Keys that are not the header of an existing column are dropped.
        for (TableColumn tc : allTableColumns) {
            String s = tc.getHeaderValue().toString();
            if (mappingColonne.containsKey(s))
                mappingColonne2.put(s, mappingColonne.get(s));
        }

        // con meno di due colonne mappate vengono mostrate tutte
        int colonneNonNull = 0;
        for (Integer i : mappingColonne2.values()) {
            if (i != null) colonneNonNull++;
        }
        // With fewer than two numbered columns, such as {A:0, B:null}, all columns are shown.
        if (colonneNonNull < 2) {
            setAllColumnsVisible();
            return;
        }

        //elimina tutte le colonne visibili
        while (super.getColumnCount() > 0) {
            TableColumn tc = super.getColumn(0);
            super.removeColumn(tc);
        }

        // inverte la mappa e la ordina per chiave
        Map<Integer, String> tempMap = new HashMap<>();
        for (Map.Entry<String, Integer> esi : mappingColonne2.entrySet())
            tempMap.put(esi.getValue(), esi.getKey());
        //se esiste, elimina il valore con chiave null
        tempMap.remove(null);
        // Numbers need not be contiguous: {A:3, C:0, D:7} shows C, A, D.
        LinkedList<Integer> tempList = new LinkedList<>(tempMap.keySet());
        Collections.sort(tempList);
        //per ogni numero di colonna, sceglie la colonna con quell'id
        for (int i : tempList) {
            for (TableColumn tc : allTableColumns) {
                if (tempMap.get(i).equals(tc.getHeaderValue().toString()))
                    super.addColumn(tc);
            }
        }
        // riordina la lista completa secondo l'ordine delle colonne visibili,
        // lasciando le colonne nascoste nella loro posizione
        int v = 0;
        for (int k = 0; k < allTableColumns.size(); k++) {
            if (tableColumns.contains(allTableColumns.get(k)))
                allTableColumns.set(k, tableColumns.get(v++));
        }
    }

    /**
     * Genera un mapping dalle colonne attuali che permette di salvare i corretti
     * numeri alle colonne.
     */
    public Map<String, Integer> getMapping() {
        Map<String, Integer> mappingTreni = new HashMap<>();
        for (TableColumn tc : allTableColumns) {
            int index = tableColumns.indexOf(tc);
            String s = tc.getHeaderValue().toString();
            // Hidden columns map to null and visible ones to their position. With two or more
            // visible, setMapping restores this layout.
            if (index < 0) mappingTreni.put(s, null);
            else mappingTreni.put(s, index);
        }
        return mappingTreni;
    }

	/*
	 *  Allow the header popup menu to be displayed
	 */
	public void setMenuPopup(boolean menuPopup)
	{
		// Removed first so that repeated calls never register the listener twice.
		table.getTableHeader().removeMouseListener(this);
		table.getTableHeader().addMouseListener(this);
	}

	/**
	 * The popup trigger is checked on both press and release, because platforms differ on which
	 * event carries it.
	 */
	public void mousePressed(MouseEvent e)
	{
		checkForPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		checkForPopup(e);
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	private void checkForPopup(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			JTableHeader header = (JTableHeader)e.getComponent();
			int column = header.columnAtPoint( e.getPoint() );
			showPopup( column );
		}
	}

	private void showPopup(int index)
	{
		Object headerValue = (index < 0) ? null :
			table.getColumnModel().getColumn( index ).getHeaderValue();
		// With one visible column left, its item is disabled so that column cannot be hidden.
		int columnCount = table.getColumnCount(); //   don't allow all to be hidden

		JPopupMenu popup = new SelectPopupMenu();

		JCheckBoxMenuItem item = new JCheckBoxMenuItem( RESET );
		item.addActionListener( this );
		item.setSelected( false );
		popup.add( item );

		for (TableColumn tableColumn : this.allTableColumns)
		{
			Object value = tableColumn.getHeaderValue();
			item = new JCheckBoxMenuItem( value.toString() );
			item.addActionListener( this );

			try
			{
				// Throws IllegalArgumentException when no visible column has this identifier,
				// which leaves the item unchecked.
				table.getColumnModel().getColumnIndex( value );
				item.setSelected( true );

				if (columnCount == 1)
					item.setEnabled( false );
			}
			catch (IllegalArgumentException e)
			{
				item.setSelected( false );
			}

			popup.add( item );

			// An identity match pre-selects the item of the clicked column.
			if (value == headerValue)
				popup.setSelected(item);
		}

		JTableHeader header = table.getTableHeader();
		Rectangle r = header.getHeaderRect( index );
		popup.show(header, r.x, r.height);
	}

	public void actionPerformed(ActionEvent event)
	{
		JMenuItem item = (JMenuItem)event.getSource();

		if ((item.getText()).equals(RESET))
		{
			setAllColumnsVisible();
			int count = getColumnCount(true);
			// Splits the table width evenly. 800 pixels over 4 columns gives 200 each to the first
			// three; the last width is not set.
			int width = table.getWidth() / count;

			for (int x = 0; x < count - 1; x++)
			{
				getColumn(x, true).setPreferredWidth(width);
			}
			return;
		}

		TableColumn tcSel = null;
        for (TableColumn tc : this.allTableColumns) {
            if (tc.getHeaderValue().toString().equals(item.getText())) {
                tcSel = tc;
                break;
            }
        }
        
        if (tcSel == null) return;
        
        // A JCheckBoxMenuItem has already toggled when the action fires, so isSelected is the
        // requested visibility.
        if (item.isSelected())
			setColumnVisible(tcSel, true);
		else
			setColumnVisible(tcSel, false);
	}

	class SelectPopupMenu extends JPopupMenu
	{
		public void setSelected(Component sel)
		{
			int index = getComponentIndex( sel );
			getSelectionModel().setSelectedIndex( index );
			MenuElement me[] = new MenuElement[2];
			me[0] = this;
			me[1] = getSubElements()[index];

			// Deferred so the selection path is set after the caller has shown the popup.
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					MenuSelectionManager.defaultManager().setSelectedPath( me );
				}
			});
		}
	}
}
