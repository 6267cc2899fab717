/*
 * Presents a sorted list of DatiBinario objects as an editable Swing table. Every column index is
 * computed from tipiCodice.size(): first one String column per IDatiTipoCodice, then lunghezza,
 * the virtual flag and uuid, so with 2 code types there are 5 columns (0-1 descriptions, 2
 * lunghezza, 3 virtuale, 4 uuid). setTipiCodice fires a structure change so the table rebuilds
 * those columns. Edits write straight into the DatiBinario objects and then call back into the
 * LayoutStazionePanel, which must be set before any cell is edited.
 */
package com.cymelia.layoutStazione;

import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class DatiBinarioTableModel extends AbstractTableModel {
	private LayoutStazionePanel layoutStazionePanel;
	private List<IDatiTipoCodice> tipiCodice;
	private ResourceBundle testi;
	/**
	 * Null until setDatiBinario is first called; getRowCount treats that as zero rows.
	 */
	private ArrayList<DatiBinario> listaDatiBinario;
	
	public DatiBinarioTableModel(ResourceBundle testi,List<IDatiTipoCodice> tipiCodice) {
		this.testi = testi;
		this.tipiCodice = tipiCodice;
	}
	
	public void setTipiCodice(List<IDatiTipoCodice> tipiCodice) {
		this.tipiCodice = tipiCodice;
		fireTableStructureChanged();
	}
	
	public void setLayoutStazionePanel(LayoutStazionePanel layoutStazionePanel) {
		this.layoutStazionePanel = layoutStazionePanel;
	}
	
	public void setDatiBinario(Collection<DatiBinario> dbs) {
		// The rows are a copy of the collection, sorted by the natural ordering of DatiBinario, so
		// row order is independent of the caller's iteration order.
		listaDatiBinario = new ArrayList<DatiBinario>(dbs);
		Collections.sort(listaDatiBinario);
	}

	@Override
	public int getRowCount() {
		if (listaDatiBinario == null) return 0;
		return listaDatiBinario.size();
	}

	@Override
	public int getColumnCount() {
		/* Tipi Codice + lunghezza del binario + binario virtuale + UUID */
		return 3+tipiCodice.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		// The trailing columns are tested first; with 2 code types, col 2 gives lunghezza, 3 the
		// virtual flag and 4 the uuid.
		if (col == tipiCodice.size()) return listaDatiBinario.get(row).lunghezza;
		if (col == tipiCodice.size()+1) return listaDatiBinario.get(row).isVirtuale();
		if (col == tipiCodice.size()+2) return listaDatiBinario.get(row).uuid;
		if (col < tipiCodice.size()) {
			IDatiTipoCodice dtc=tipiCodice.get(col);
			return listaDatiBinario.get(row).getDescrizione(dtc);
		}
		return "error";
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Only the uuid column is read-only; the description, length and virtual columns all
		// accept edits.
		if (col == tipiCodice.size()+2) return false; // UUID non modificabile
		return true;
	}
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		// The località is flagged as modified before the value is inspected, so even a value
		// rejected further down still triggers this notification.
		layoutStazionePanel.fireLocalitaCorrenteModificata();
		DatiBinario db=listaDatiBinario.get(row);
		try {
			if (col == tipiCodice.size()) {
				db.lunghezza=(Integer) value;
				layoutStazionePanel.notificaBinarioModificato(db);
			}
			if (col == tipiCodice.size()+1) { // Binario virtuale
				db.setVirtuale((Boolean) value);
				layoutStazionePanel.notificaBinarioModificato(db);
			}
			// The length and virtual columns stop here, so the description handling below runs
			// only when col is less than tipiCodice.size().
			if (col >= tipiCodice.size()) return; /* Colonne che non sono tipi codice */
			IDatiTipoCodice dtc=tipiCodice.get(col);
			// A null value or one containing a comma is ignored, and the previous description is
			// kept.
			if ((value == null) || (value.toString().contains(","))) return; /* Codice in tipo stringa che contiene virgole non ammesso */
			String s = value.toString().trim(); // Elimino spazi accidentali
			// A value that is blank after trimming clears the description by storing null instead
			// of an empty string.
			if (s.isEmpty())
			{
				db.setDescrizione(dtc, null);
			}
			else
			{
				db.setDescrizione(dtc, s);
			}
			// Only description edits refresh the track label and repaint the panel.
			layoutStazionePanel.aggiornaEtichettaBinario(db,true); // Propago la modifica al LayoutStazionePanel
			layoutStazionePanel.repaint();
		}
		catch (NumberFormatException n)
		{
			
		}
	}
	
		@Override
		public String getColumnName(int col) {
			
			if (col==tipiCodice.size()) return testi.getString("LayoutStazione.lunghezzaBinario");
			if (col==tipiCodice.size()+1) return testi.getString("LayoutStazione.binarioVirtuale");
			if (col==tipiCodice.size()+2) return testi.getString("Generic.UUID");
			if (col<tipiCodice.size()) {
				IDatiTipoCodice dtc=tipiCodice.get(col);
				return dtc.getDescrizione();
			}
			return "error";
		}

		@Override
		public Class getColumnClass(int col) {
			// The uuid column falls through to the superclass and is reported as Object.class, so
			// it is displayed through toString.
			if (col==tipiCodice.size()) return Integer.class; // Lunghezza
			if (col ==1+tipiCodice.size()) return Boolean.class; // Binario virtuale
			if (col<tipiCodice.size()) return String.class;
			return super.getColumnClass(col);
		}

		/**
		 * r is a model row index into the sorted list, not a view index.
		 */
		int getIDBinario(int r) {
			return listaDatiBinario.get(r).idBinario;
		}
}
