/*
 * Swing table model that shows an ordered list of corridor ids, one per row, in three columns:
 * corridor name, origin location name and destination location name. A corridor's origin and
 * destination are worked out when it is added: the origin is the source of its first arc and the
 * destination is the end of its last arc. Both are cached in two maps that no removal ever clears,
 * so a corridor added again reuses its cached ends. Names are resolved on each cell read with the
 * code type given to setIdTipoCodice, and every cell is null until that is set. Each mutator fires
 * a full data-changed event.
 */
package com.cymelia.workingTimeTable.wtt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.IDatiCorridoio;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class CorridoiTableModel extends AbstractTableModel {
	private List<Integer> idCorridoi;
	private Map<Integer, IDatiCorridoio> mapCorridoi;
	private Map<Integer, Integer> originiCorridoi;
	private Map<Integer, Integer> destinazioniCorridoi;
	private Integer idTipoCodice;
	private InterfacciaOrario io;
	private ResourceBundle testi;
	
	public CorridoiTableModel(InterfacciaOrario io, ResourceBundle testi) {
		super();
		this.idCorridoi = new LinkedList<Integer>();
		this.mapCorridoi = io.getInfrastruttura().mapCorridoi();
		this.io = io;
		this.testi = testi;
		originiCorridoi = new HashMap<Integer, Integer>();
		destinazioniCorridoi = new HashMap<Integer, Integer>();
	}
	
	/**
	 * The event fires before the ends are cached, so a listener that reads this row during the
	 * event gets null in columns 1 and 2.
	 */
	public void addCorridoio(Integer idCorridoio) {
		this.idCorridoi.add(idCorridoio);
		fireTableDataChanged();
		// The lookup is skipped when both ends are already cached. Otherwise the corridor must be
		// present in mapCorridoi and have at least one arc, or the map lookup or get(0) throws.
		if(!(originiCorridoi.containsKey(idCorridoio) && 
		   destinazioniCorridoi.containsKey(idCorridoio))) {
			
			List<DatiCorridoioArco> dcaList = mapCorridoi.get(idCorridoio).getDatiCorridoioArchi();
			// Example: arcs [7, 9, 12] give the source location of arc 7 as origin and the
			// destination location of arc 12 as destination.
			Integer primoArco = dcaList.get(0).idArco;
			Integer ultimoArco = dcaList.get(dcaList.size()-1).idArco;
			Integer idOrigine = io.getInfrastruttura().mapArchi().get(primoArco).idLocalitaProvenienza;
			Integer idDestinazione = io.getInfrastruttura().mapArchi().get(ultimoArco).idLocalitaDestinazione;

			originiCorridoi.put(idCorridoio, idOrigine);
			destinazioniCorridoi.put(idCorridoio, idDestinazione);
		}
	}
	
	/**
	 * Uses the same caching as addCorridoio, but appends every id first and fires one event only
	 * after all ends are cached.
	 */
	public void addListaCorridoi(List<Integer> listCorridoi) {
		this.idCorridoi.addAll(listCorridoi);
		for(Integer idCorr : listCorridoi) {
			if(!(originiCorridoi.containsKey(idCorr) && 
               destinazioniCorridoi.containsKey(idCorr))) {
			
				List<DatiCorridoioArco> dcaList = mapCorridoi.get(idCorr).getDatiCorridoioArchi();
				Integer primoArco = dcaList.get(0).idArco;
				Integer ultimoArco = dcaList.get(dcaList.size()-1).idArco;
				Integer idOrigine = io.getInfrastruttura().mapArchi().get(primoArco).idLocalitaProvenienza;
				Integer idDestinazione = io.getInfrastruttura().mapArchi().get(ultimoArco).idLocalitaDestinazione;

				originiCorridoi.put(idCorr, idOrigine);
				destinazioniCorridoi.put(idCorr, idDestinazione);
			}
		}
		fireTableDataChanged();
	}
	
	public void resettaListaCorridoi() {
		this.idCorridoi.clear();
		fireTableDataChanged();
	}
	
	public void deleteCorridoio(int index) {
		// An out-of-range index is ignored instead of throwing.
		if(index < 0 || index >= idCorridoi.size()) return;
		idCorridoi.remove(index);
		fireTableDataChanged();
	}
	
	public void deleteUltimoCorridoio() {
		if(idCorridoi.size() > 0) {
			idCorridoi.remove(idCorridoi.size()-1);
			fireTableDataChanged();
		}
	}
	
	public void spostaCorridoioSu(int index) {
		// Swaps the row with the one above it, so index 0, which has nothing above, is left
		// unchanged.
		if(index <= 0 || index >= this.idCorridoi.size()) return;
		Collections.swap(this.idCorridoi, index, index - 1);
		fireTableDataChanged();
	}
	
	public void spostaCorridoioGiu(int index) {
		// The highest index that can move is size-2, so the last row never moves down.
		if(index < 0 || index >= this.idCorridoi.size() - 1) return;
		Collections.swap(this.idCorridoi, index, index + 1);
		fireTableDataChanged();
	}
	
	public void setIdTipoCodice(Integer idTipoCodice) {
		this.idTipoCodice = idTipoCodice;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return idCorridoi.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if(rowIndex < 0 || rowIndex >= idCorridoi.size()) return null;
		
		if(columnIndex < 0 || columnIndex > 2) return null;
		
		// Without a code type no cell is shown, not even the corridor name, because the check
		// comes before the column switch.
		if(idTipoCodice == null) return null;
		Integer idCorridoio = idCorridoi.get(rowIndex);
		if(idCorridoio == null) return null;
		switch(columnIndex) {
			case 0:
				if(mapCorridoi.containsKey(idCorridoio)) {
					return mapCorridoi.get(idCorridoio).getNomeCorridoio();
				} else {
					return null;
				}
			case 1:
				Integer idOrigine = originiCorridoi.containsKey(idCorridoio) ? originiCorridoi.get(idCorridoio) : null;
				if(idOrigine == null) return null;
				return io.getInfrastruttura().getNomeLocalita(idOrigine, idTipoCodice);
			case 2:
				Integer idDestinazione = destinazioniCorridoi.containsKey(idCorridoio) ? destinazioniCorridoi.get(idCorridoio) : null;
				if(idDestinazione == null) return null;
				return io.getInfrastruttura().getNomeLocalita(idDestinazione, idTipoCodice);
			default:
				return null;
		}
	
	}
	
	@Override
	public String getColumnName(int col) {
		switch(col) {
			case 0:
				return testi.getString("WorkingTimeTable.nomeCorridoio");
			case 1:
				return testi.getString("WorkingTimeTable.origineCorridoio");
			case 2:
				return testi.getString("WorkingTimeTable.destinazioneCorridoio");
			default:
				return null;
		}
	}

	/**
	 * Removes from the highest index down, so earlier removals do not shift indexes still to come;
	 * this relies on the array being in ascending order. For rows {1,3}, row 3 goes first, then
	 * row 1. Unlike deleteCorridoio, nothing checks the range.
	 */
	void deleteCorridoi(int[] selectedRows) {
		for(int i = selectedRows.length - 1; i >=0; i--) {
			idCorridoi.remove(selectedRows[i]);
		}
		fireTableDataChanged();
	}

	/**
	 * Moves rows in array order, so {1,2} sends row 1 to 0 and then row 2 to 1, and the block
	 * stays together.
	 */
	void spostaCorridoiSu(int[] daSpostare) {
		for(int i : daSpostare) spostaCorridoioSu(i);
	}

	/**
	 * Walks the array from the end, so for {1,2} row 2 moves to 3 before row 1 moves to 2.
	 */
	void spostaCorridoiGiu(int[] daSpostare) {
		for(int i = daSpostare.length - 1; i >= 0; i--) spostaCorridoioGiu(daSpostare[i]);
	}
}
