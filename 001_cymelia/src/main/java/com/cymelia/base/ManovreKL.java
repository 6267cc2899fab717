/*
 * Clears every selected cell of a JTable to an empty string when Delete is pressed and no cell is
 * being edited.
 */
package com.cymelia.base;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;

class ManovreKL implements KeyListener
{
	private JTable tbl;
	
	public ManovreKL(JTable tbl)
	{
		super();
		this.tbl = tbl;
	}

	
	public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
		// Skipped while editing, so that Delete stays inside the cell editor.
		if (!tbl.isEditing() && e.getKeyCode() == KeyEvent.VK_DELETE)
		{
			List<Point> temp = new LinkedList<Point>();
			int rowIndexStart = tbl.getSelectedRow();
			int rowIndexEnd = tbl.getSelectionModel().getMaxSelectionIndex();
			int colIndexStart = tbl.getSelectedColumn();
			int colIndexEnd = tbl.getColumnModel().getSelectionModel().getMaxSelectionIndex();

			// Scans the rectangle from the first to the last selected row and column, keeping only
			// the cells that are really selected; all cells are gathered before any is written.
			for (int row = rowIndexStart; row <= rowIndexEnd; row++)
			{
		   		for (int col = colIndexStart; col <= colIndexEnd; col++)
		   		{
		      		if (tbl.isCellSelected(row, col))
		      		{
		      			temp.add(new Point(row, col));
		      		}
				}
			}
			
			Iterator<Point> iP = temp.iterator();
			
			while (iP.hasNext())
			{
				Point p = iP.next();
				// Coordinates are view indices; JTable.setValueAt maps them through any row sorter
				// to the model.
				tbl.setValueAt("", p.x, p.y);
			}
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}

}
