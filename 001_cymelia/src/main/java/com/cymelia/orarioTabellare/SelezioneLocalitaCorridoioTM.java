/*
 * Table model for choosing, per corridor locality, whether arrivals and departures are selected.
 * Row 0 is a select-all row: setting its arrival or departure checkbox overwrites that flag for
 * every locality below. Rows 1 onward map to index row - 1 in the parallel lists listLoc, listArr
 * and listPart. listArr and listPart are created only by refresh, so setCorridoio must run before
 * any selection getter, setter or row above 0 is read. listArco and listArcoInv hold one entry
 * fewer than listLoc.
 */
package com.cymelia.orarioTabellare;

import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class SelezioneLocalitaCorridoioTM extends AbstractTableModel {

	private ResourceBundle testi;
	private List<DatiCorridoioArco> corridoio;
	private Map<Integer, DatiLocalita> mapLocalita;
	private Map<Integer, DatiArco> mapArchi;
	private int idTipoCodice;
	private LinkedList<Integer> listLoc;
	private LinkedList<Integer> listArco;
	private LinkedList<Integer> listArcoInv;
	private LinkedList<Boolean> listArr;
	private LinkedList<Boolean> listPart;

	private String descrizioneRigaIniziale = "";
	private boolean arrivoRigaIniziale = false;
	private boolean partenzaRigaIniziale = false;

	public SelezioneLocalitaCorridoioTM(ResourceBundle testi) {
		this.testi = testi;
		listLoc = new LinkedList<Integer>();
		descrizioneRigaIniziale = testi.getString("SelezioneLocalitaCorridoioTM.selezionaTutto");
	}

	@Override
	public int getRowCount() {
		// One row per locality plus the select-all row 0.
		return listLoc.size() + 1;
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	public LinkedList<Boolean> getListPartenze() {
		return listPart;
	}

	public LinkedList<Boolean> getListArrivi() {
		return listArr;
	}

	/**
	 * Ritorna l'elenco delle localita' di arrivo selezionate.
	 * 
	 * @return
	 */
	public Collection<Integer> getLocalitaArrivoSelezionate() {
		// A HashSet, so a locality that appears twice in the corridor is returned once.
		Collection<Integer> res = new HashSet<Integer>();
		for (int i = 0; i < listLoc.size(); ++i) {
			if (listArr.get(i)) {
				res.add(listLoc.get(i));
			}
		}
		return res;
	}

	/**
	 * Ritorna l'elenco delle localita' di partenza selezionate.
	 * 
	 * @return
	 */
	public Collection<Integer> getLocalitaPartenzaSelezionate() {
		Collection<Integer> res = new HashSet<Integer>();
		for (int i = 0; i < listLoc.size(); ++i) {
			if (listPart.get(i)) {
				res.add(listLoc.get(i));
			}
		}
		return res;
	}

	public LinkedList<Integer> getListLocalita() {
		return listLoc;
	}

	/**
	 * Setta le localita' di arrivo selezionate.
	 * 
	 * @param c
	 */
	public void setLocalitaArrivoSelezionate(Collection<Integer> c) {
		// Localities not in c are deselected rather than left as they were.
		for (int i = 0; i < listLoc.size(); ++i) {
			listArr.set(i, c.contains(listLoc.get(i)));
		}
	}

	/**
	 * Setta le localita' di partenza selezionate.
	 * 
	 * @param c
	 */
	public void setLocalitaPartenzaSelezionate(Collection<Integer> c) {
		for (int i = 0; i < listLoc.size(); ++i) {
			listPart.set(i, c.contains(listLoc.get(i)));
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row == 0) {
			switch (col) {
				case 0:
					return descrizioneRigaIniziale;
				case 1:
					return arrivoRigaIniziale;
				case 2:
					return partenzaRigaIniziale;
				default:
					return null;
			}
		} else {
			if (col == 0) {
				// Table rows start at 1, so row - 1 indexes the parallel lists.
				int idLoc = listLoc.get(row - 1);
				DatiLocalita dl = mapLocalita.get(idLoc);
				String s = dl.mappaDescrizioni.get(idTipoCodice);
				return s == null ? "" : s;
			} else if (col == 1) {
				return listArr.get(row - 1);
			} else if (col == 2) {
				return listPart.get(row - 1);
			}
			return "error";
		}
	}

	@Override
	public Class getColumnClass(int c) {
		// The class comes from row 0: String for column 0, Boolean for columns 1 and 2, which lets
		// JTable render checkboxes there.
		Object o = getValueAt(0, c);
		return o.getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Only the checkbox columns are editable by the table, although setValueAt also accepts
		// column 0 of row 0.
		return col > 0;
	}

	@Override
	public void setValueAt(Object o, int row, int col) {
		if (row == 0) {
			switch (col) {
				case 0:
					descrizioneRigaIniziale = (String) o;
					break;
				case 1:
					arrivoRigaIniziale = (Boolean) o;
					// Rebuilds the list at its old size with every entry set to the new select-all
					// value. The data-changed event below then repaints the locality rows.
					int sizeArr = listArr.size();
					listArr.clear();
					for (int i = 0; i < sizeArr; ++i) {
						listArr.add(arrivoRigaIniziale);
					}
					break;
				case 2:
					partenzaRigaIniziale = (Boolean) o;
					int sizePart = listPart.size();
					listPart.clear();
					for (int i = 0; i < sizePart; ++i) {
						listPart.add(partenzaRigaIniziale);
					}
					break;
			}
			fireTableDataChanged();
		} else {
			// The value's string form is parsed, so Boolean.TRUE or "true" in any case selects and
			// anything else deselects. No change event is fired for these rows.
			if (o == null) {
				return;
			}
			boolean b = Boolean.parseBoolean(o.toString());
			if (col == 1) {
				listArr.set(row - 1, b);
			}
			if (col == 2) {
				listPart.set(row - 1, b);
			}
		}
	}

	public void setCorridoio(List<DatiCorridoioArco> corridoio, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi) {
		this.corridoio = corridoio;
		this.mapLocalita = mapLocalita;
		this.mapArchi = mapArchi;
		refresh();
	}

	public void setTipoCodice(int idTipoCodice) {
		this.idTipoCodice = idTipoCodice;
		fireTableDataChanged();
	}

	/**
	 * Ricostruisce le liste delle localita' e degli archi dal corridoio, con tutto selezionato.
	 */
	private void refresh() {
		// New lists on each call discard earlier selections, and lists returned earlier by
		// getListLocalita, getListArrivi or getListPartenze stop tracking the model.
		listLoc = new LinkedList<Integer>();
		listArco = new LinkedList<Integer>();
		listArcoInv = new LinkedList<Integer>();
		listArr = new LinkedList<Boolean>();
		listPart = new LinkedList<Boolean>();
		Iterator<DatiCorridoioArco> iDCA = corridoio.iterator();
		while (iDCA.hasNext()) {
			DatiCorridoioArco dca = iDCA.next();
			// Each arc contributes its origin locality, and the last one also its destination. So
			// N arcs give N+1 localities, e.g. arcs A→B and B→C give A, B, C. Index i in listArco
			// is then the arc leaving locality i.
			DatiArco da = mapArchi.get(dca.idArco);
			listLoc.add(da.idLocalitaProvenienza);
			listArco.add(da.idArco);
			listArcoInv.add(dca.idArcoInverso);
			listArr.add(true);
			listPart.add(true);
			// Checked after next() has consumed the arc, so this is true only for the last arc.
			if (!iDCA.hasNext()) {
				// aggiungo l'ultima localita'
				listLoc.add(da.idLocalitaDestinazione);
				listArr.add(true);
				listPart.add(true);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * No bounds check here, unlike getArco, so an index outside the list throws.
	 */
	public boolean isSelectedArrivo(int i) {
		return listArr.get(i);
	}

	public boolean isSelectedPartenza(int i) {
		return listPart.get(i);
	}

	public int getLoc(int i) {
		return listLoc.get(i);
	}

	/**
	 * Returns -1 outside the arc list, e.g. for the last locality, which has no arc leaving it.
	 */
	public int getArco(int i) {
		if (i < 0 || i >= listArco.size()) {
			return -1;
		}
		return listArco.get(i);
	}

	public int getArcoInv(int i) {
		if (i < 0 || i >= listArcoInv.size()) {
			return -1;
		}
		return listArcoInv.get(i);
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
			case 0:
				return testi.getString("OrarioTabellare.localita");
			case 1:
				return testi.getString("OrarioTabellare.arrivo");
			case 2:
				return testi.getString("OrarioTabellare.partenza");
			default:
				return "error";
		}
	}

	/**
	 * Cambia il valore della località di arrivo.
	 * 
	 * @param idLocalitaArr
	 * @param b
	 */
	void setLocalitaArrivo(int idLocalitaArr, boolean b) {
		// indexOf finds only the first occurrence; unknown ids are ignored, and no change event is
		// fired.
		int index = listLoc.indexOf(idLocalitaArr);
		if (index >= 0) {
			listArr.set(index, b);
		}
	}

	/**
	 * Cambia il valore della località di partenza.
	 * 
	 * @param idLocalitaDep
	 * @param b
	 */
	void setLocalitaPartenza(int idLocalitaDep, boolean b) {
		int index = listLoc.indexOf(idLocalitaDep);
		if (index >= 0) {
			listPart.set(index, b);
		}
	}

	/**
	 * Clears every locality's selection but leaves the select-all flags of row 0 untouched, and
	 * fires no event.
	 */
	void azzera() {
		for (int i = 0; i < listPart.size(); ++i) {
			listPart.set(i, false);
		}
		for (int i = 0; i < listArr.size(); ++i) {
			listArr.set(i, false);
		}
	}

}
