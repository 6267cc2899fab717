/*
 * Provides an editable three-column table model (colour, folder, name) over a list of train
 * groups, with one blank row at the end where typing adds a new group. Edits to an existing row's
 * folder or name go first to Distribuzioni, and the list changes only if that call returns true; a
 * folder rename then applies to every group in the old folder. aggiorna sorts the list and
 * rebuilds the delayColors map, shared with the caller, that maps group id to colour.
 */
package com.cymelia.ot.distribuzioni.ot;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class GruppiTreniTableModel extends javax.swing.table.AbstractTableModel {
	public LinkedList<DatiGruppoTreni> listaDatiGruppo;
	public Map<Integer,Color> delayColors;
	private ResourceBundle testi;
	private Distribuzioni distr;
	
	public GruppiTreniTableModel(Distribuzioni distr, ResourceBundle testi, Map<Integer,Color> delayColors) {
		this.distr = distr;
		this.testi = testi;
		listaDatiGruppo = new LinkedList<DatiGruppoTreni>();
		this.delayColors = delayColors;
	}
	
	public int getRowCount() {
		// The +1 is the blank entry row at the bottom.
		return listaDatiGruppo.size()+1;
	}
	
	public int getColumnCount() {
		return 3;
	}
	
	public Object getValueAt(int row, int col) {
		if (row >= listaDatiGruppo.size()) {
			if (col == 0) {
				return null;
			}
			return "";
		} else {
			final DatiGruppoTreni dg = listaDatiGruppo.get(row);
			
			if (col == 0) {
				if (dg.colore != null) {
					return dg.colore;
				}
				return null;
			}
			if (col == 1) {
				return dg.folder;
			}
			if (col == 2) {
				return dg.nome;
			}
			// Reached only for a column index outside 0 to 2.
			return "critical error";
		}
	}
	
	public boolean isCellEditable(int row, int col) {
		// The colour column is not editable through the table, so setValueAt with column 0 is
		// reached only by direct calls.
		if (col == 1 || col == 2) {
			return true;
		}
		return false;
	}
	
	public void setValueAt(Object o, int row, int col) {
		if (row >= listaDatiGruppo.size()) {
			final DatiGruppoTreni dg = new DatiGruppoTreni();
			// The new id is one more than the highest existing id: ids 1, 4 and 2 give 5, and an
			// empty list gives 1.
			dg.idGruppo = cercaMassimo() + 1;
			if (col == 0) {
				dg.colore = (Color)o;
			}
			// Typing in the blank row's column 1 sets the folder and column 2 the name, as for
			// existing rows.
			if (col == 1) {
				dg.folder = o.toString();
			}
			if (col == 2) {
				dg.nome = o.toString();
			}
			// The group is appended with only the edited field set; its other fields stay as the
			// no-argument constructor left them.
			listaDatiGruppo.addLast(dg);
		} else {
			final DatiGruppoTreni dg = listaDatiGruppo.get(row);
			if (col == 1) {
				// The old folder is kept before the update so that every group in that folder, dg
				// included, can be matched afterwards.
				final String oldName = dg.folder;
				if (distr.updateNomeCartellaTreni(dg,o.toString())) {
					for (DatiGruppoTreni dgUpd: listaDatiGruppo) {
						if (oldName.equals(dgUpd.folder)) {
							dgUpd.folder = o.toString();
						}
					}
				}
			}
			if (col == 2) {
				if (distr.updateNomeGruppoTreni(dg, o.toString())) {
					dg.nome = o.toString();
				}
			}
		}
		fireTableDataChanged();
	}
	
	/**
	 * Applies a folder rename made elsewhere without calling back into Distribuzioni.
	 */
	public void aggiornaNomeCartellaTableModelGruppiTreni(String oldName, String newName) {
		for (DatiGruppoTreni dg: listaDatiGruppo) {
			if (oldName.equals(dg.folder)) {
				dg.folder = newName;
			}
		}
		
		fireTableDataChanged();
	}
	
	public void aggiornaNomeGruppoTableModelGruppiTreni(String cartella, String gruppoOld, String gruppoNew) {
		for (DatiGruppoTreni dg: listaDatiGruppo) {
			// A group is renamed only if both its folder and its old name match, so groups with
			// the same name in other folders are left alone.
			if (cartella.equals(dg.folder) && gruppoOld.equals(dg.nome)) {
				dg.nome = gruppoNew;
			}
		}
		
		fireTableDataChanged();
	}
	
	public void aggiorna() {
		// The sort uses DatiGruppoTreni's natural ordering; delayColors is cleared and refilled so
		// deleted groups drop out, and if two groups share an id the later one in sorted order
		// sets the colour.
		Collections.sort(listaDatiGruppo);
		delayColors.clear();
		final Iterator<DatiGruppoTreni> iDG = listaDatiGruppo.iterator();
		DatiGruppoTreni dg;
		while (iDG.hasNext()) {
			dg = iDG.next();
			delayColors.put(dg.idGruppo, dg.colore);
		}
		fireTableDataChanged();
	}
	
	private int cercaMassimo() {
		int massimo = 0;
		final Iterator<DatiGruppoTreni> iDG = listaDatiGruppo.iterator();
		while (iDG.hasNext()) {
			massimo = Math.max(massimo, iDG.next().idGruppo);
		}
		
		return massimo;
	}

	@Override
	public Class getColumnClass(int col) {
		if (col == 0) {
			return Color.class;
		}
		
		if (col == 1 || col == 2) {
			return String.class;
		}
		
		return Object.class;
	}

	@Override
	public String getColumnName(int col) {
		switch(col) {
			case 0:
				return testi.getString("Distribuzioni.colore");
			case 1:
				return testi.getString("Distribuzioni.cartella");
			case 2:
				return testi.getString("Distribuzioni.nome");
			default:
				return "error";
		}
	}
	
}
