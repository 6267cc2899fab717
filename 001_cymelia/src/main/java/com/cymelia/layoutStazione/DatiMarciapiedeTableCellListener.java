package com.cymelia.layoutStazione;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Questa classe intercetta tentativi di modifica delle celle di una JTable
 * e fa partire l'Action che gli viene passata se c'e' stata effettivamente una modifica.
 * <p>
 * The DatiMarciapiedeTableCellListener class implements a PropertyChangeListener on the 
 * editor property of a table cell. This means you can perform an Action whenever 
 * the data in the cell has been changed by the user.
 * <p>
 * You are responsible for creating the Action and for adding the
 * DatiMarciapiedeTableCellListener as a PropertyChangeListener of the table.
**/
class DatiMarciapiedeTableCellListener implements PropertyChangeListener, Runnable
{
	/**
	 * The public constructor sets table and action. The private one builds a snapshot used only as
	 * the event source, with action left null.
	 */
	JTable table;
	Action action;
	int row;
	int col;
	Object oldValue;
	Object newValue;

	/**
	 *  Create a TableCellListener.
	 * 
	 *  @param table the table to be monitored for data changes
	 *  @param action the Action to invoke when cell data is changed
	 */
	public DatiMarciapiedeTableCellListener(JTable table, Action action)
	{
		this.table = table;
		this.action = action;
	}
	
	/**
	 *  Create a TableCellListener with a copy of all the data relevant to the 
	 *  change of data for a given cell.
	 * 
	 *  @param table the table of the changed cell
	 *  @param row the row of the changed cell
	 *  @param col the column of the changed cell
	 *  @param oldValue the old data of the changed cell
	 *  @param newValue the new data of the changed cell
	 */
	private DatiMarciapiedeTableCellListener(JTable table,int row,int col,Object oldValue,Object newValue) {
		this.table = table;
		this.row = row;
		this.col = col;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
	
	public Object getOldValue() {
		return oldValue;
	}
	
	public Object getNewValue() {
		return newValue;
	}
	
	public int getCol() {
		return col;
	}
	
	public void setCol(int col) {
		this.col=col;
	}

    /**
	 *  Called when the Editor property has been changed. This happens 
	 *  when editing on a cell starts or stops.
	 * 
	 *  @param e	 the PropertyChangeEvent
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		//  A cell has started/stopped editing

		if ("tableCellEditor".equalsIgnoreCase(e.getPropertyName()))
		{
			// When editing stops, JTable has already written the editor value into the model, so
			// the new value can be read at once.
			if (table.isEditing())
				SwingUtilities.invokeLater(this); /* Il valore iniziale della cella viene letto in modo asincrono,
				dopo che l'editing e' stato avviato */
			else
				editingConcluso();
		}
	}

    /**
	 *  Save the current value of the cell being edited.
	 */
	@Override
	  public void run()
	{
		// Model indices are stored so that sorting or moving columns in the view does not change
		// which cell is compared.
		row = table.convertRowIndexToModel( table.getEditingRow() );
	    col = table.convertColumnIndexToModel( table.getEditingColumn() );
	    oldValue = table.getModel().getValueAt(row, col);
	    newValue = null;
	}
	
	void editingConcluso()
	{
		newValue = table.getModel().getValueAt(row, col);
		
		// Objects.equals also accepts null on either side. Opening and closing an editor without
		// changing the value fires nothing.
		if (!Objects.equals(oldValue,newValue))
		{
			// The handler gets a separate copy of row, column and values, so the next edit, which
			// overwrites this listener's fields, cannot change what it reads.
			DatiMarciapiedeTableCellListener dmtcl = new DatiMarciapiedeTableCellListener(table, row, col, oldValue, newValue);
			ActionEvent e = new ActionEvent( dmtcl, ActionEvent.ACTION_PERFORMED, "");
			action.actionPerformed(e);
		}
	}
}
