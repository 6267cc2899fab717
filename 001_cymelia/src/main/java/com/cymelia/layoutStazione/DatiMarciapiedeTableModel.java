/*
 * Shows a list of DatiMarciapiede in a fixed four-column table: lunghezza, posizioneAsseStazione,
 * and two Boolean columns for the connection above and below. The connection values and whether
 * those cells are editable are not stored in the list. They are asked from the LayoutStazionePanel
 * on every call, so the panel must be set before rows are rendered; the ResourceBundle-only
 * constructor starts with no panel and no rows. Edits to length and position write into the row
 * object and notify the panel, while connection edits are handed to the panel's connect methods.
 */
package com.cymelia.layoutStazione;

import com.cymelia.strutture.DatiMarciapiede;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/*
 * Permette di leggere i dati dei marciapiedi disegnati nel LayoutStazionePanel
 * in forma tabellare
 */
class DatiMarciapiedeTableModel extends AbstractTableModel {

	/**
	 * getDatiMarciapiede returns this same list instance, and setDatiMarciapiede replaces it with
	 * the caller's list.
	 */
	ArrayList<DatiMarciapiede> listaDatiMarciapiede;
	LayoutStazionePanel layoutStazionePanel;
	ResourceBundle testi;
	
	public DatiMarciapiedeTableModel(Set<DatiMarciapiede> setDatiMarciapiede,LayoutStazionePanel layoutStazionePanel,ResourceBundle testi) {
		// Copies the set into a list so that rows can be indexed by position; row order follows
		// the set's iteration order.
		listaDatiMarciapiede = new ArrayList<DatiMarciapiede>(setDatiMarciapiede);
		this.layoutStazionePanel=layoutStazionePanel;
		this.testi=testi;
	}
	
	public DatiMarciapiedeTableModel(ResourceBundle testi) {
		listaDatiMarciapiede = new ArrayList<DatiMarciapiede>();
		// With an empty list, no row-dependent method reaches the panel until rows and a panel are
		// both supplied.
		this.layoutStazionePanel=null;
		this.testi=testi;
	}
	
	public LayoutStazionePanel getLayoutStazionePanel() {
		return layoutStazionePanel;
	}
	
	public void setLayoutStazionePanel(LayoutStazionePanel layoutStazionePanel) {
		this.layoutStazionePanel=layoutStazionePanel;
	}
	
	public ArrayList<DatiMarciapiede> getDatiMarciapiede() {
		// The live backing list is returned, so changes made through it change the rows shown.
		return listaDatiMarciapiede;
	}
	
	public void setDatiMarciapiede(ArrayList<DatiMarciapiede> setDatiMarciapiede) {
		// The caller's list is stored as is, and no table event is fired here.
		this.listaDatiMarciapiede = setDatiMarciapiede;
	}

	@Override
	public int getRowCount() {
		return listaDatiMarciapiede.size();
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0: return listaDatiMarciapiede.get(rowIndex).lunghezza;
		case 1: return listaDatiMarciapiede.get(rowIndex).posizioneAsseStazione;
		// The connection columns are recomputed from the panel on each read rather than cached in
		// the row.
		case 2: return layoutStazionePanel.isMarciapiedeCollegatoSopra(listaDatiMarciapiede.get(rowIndex));
		case 3: return layoutStazionePanel.isMarciapiedeCollegatoSotto(listaDatiMarciapiede.get(rowIndex));
		case 4: return listaDatiMarciapiede.get(rowIndex);
		default: return null;
		}
	}

	@Override
	public boolean isCellEditable(int row,int col) {
		switch (col) {
		case 0: return true;
		case 1: return true;
		// A connection checkbox is editable only while the panel reports that this marciapiede can
		// be connected on that side, so editability can change as the layout changes.
		case 2: return layoutStazionePanel.isMarciapiedeCollegabileSopra(listaDatiMarciapiede.get(row));
		case 3: return layoutStazionePanel.isMarciapiedeCollegabileSotto(listaDatiMarciapiede.get(row));
		default: return false;
		}
	}
	
	@Override
	public void setValueAt(Object value, int row, int col)
	{
		// Runs before the switch for every column, including columns the switch does not handle.
		layoutStazionePanel.fireLocalitaCorrenteModificata();
		
		try
		{
			switch (col) {
			case 0: listaDatiMarciapiede.get(row).lunghezza=(Integer)value;
				// The panel is notified after the field is written, so it sees the new value.
				layoutStazionePanel.notificaMarciapiedeModificato(listaDatiMarciapiede.get(row));
				break;
			case 1: listaDatiMarciapiede.get(row).posizioneAsseStazione=(Integer)value;
			layoutStazionePanel.notificaMarciapiedeModificato(listaDatiMarciapiede.get(row));
				break;
			// The Boolean from the checkbox is passed unchanged; the panel applies the connection
			// change itself.
			case 2: layoutStazionePanel.connettiMarciapiedeSopra(listaDatiMarciapiede.get(row), (Boolean)value);
			break;
			case 3: layoutStazionePanel.connettiMarciapiedeSotto(listaDatiMarciapiede.get(row), (Boolean)value);
			break;
			}
		}
		catch (NumberFormatException n)
		{
			
		}
	}
	
		@Override
		public String getColumnName(int col) {
			switch (col) {
			// ResourceBundle.getString throws MissingResourceException if a key is absent.
			case 0: return testi.getString("LayoutStazione.lunghezzaMarciapiede");
			case 1: return testi.getString("LayoutStazione.posizioneAsseStazione");
			case 2: return testi.getString("LayoutStazione.connessioneBinarioSuperiore");
			case 3: return testi.getString("LayoutStazione.connessioneBinarioInferiore");
			default: return "error";
			}
		}

		@Override
		public Class getColumnClass(int c) {
			switch (c) {
			// Declaring Integer and Boolean lets JTable use its numeric editor and checkbox
			// renderer, so setValueAt receives Integer and Boolean values.
			case 0: return Integer.class;
			case 1: return Integer.class;
			case 2: return Boolean.class;
			case 3: return Boolean.class;
			default: return super.getColumnClass(c);
			}
		}


		/**
		 * r is a model row index into listaDatiMarciapiede.
		 */
		int getIDMarciapiede(int r) {
			return listaDatiMarciapiede.get(r).idMarciapiede;
		}
}
