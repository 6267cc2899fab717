/*
 * Presents a list of MRT records as a Swing table, one row per record and eleven fixed columns,
 * turning ids into descriptions in the current code type. The list changes only through clearMRTs
 * and addMRTs, and both fire a full data-changed event. addMRTs merges by MRT equality, which
 * ignores the value, and an overwrite flag decides whether an incoming record replaces an equal
 * one already present. getMRTs hands out the internal list itself, so changes made through it
 * raise no table event.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel di MRTs
 */
public class MRTsTableModel extends AbstractTableModel {

	private final InterfacciaOrario io;
	private final ResourceBundle testi;
	private IDatiTipoCodice tipoCodice;
	/**
	 * The model's own list; the constructor copies into it rather than keeping the caller's list.
	 */
	private List<MRT> mrts = new ArrayList<>();

	public MRTsTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice, List<MRT> mrts) {
		this.io = io;
		this.testi = testi;
		this.tipoCodice = tipoCodice;
		// A null list gives an empty table.
		if (mrts != null) {
			this.mrts.addAll(mrts);
		}
	}

	public void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
		fireTableDataChanged();
	}

	public void clearMRTs() {
		mrts.clear();
		fireTableDataChanged();
	}

	/**
	 * Example: the table holds key K with value 5 and newMRTs holds K with value 7. With
	 * sovrascrivi false, K is skipped and 5 stays; with true, the old K is removed and the new one
	 * with 7 is added. Equal records inside newMRTs collapse in the HashSet, where the first one
	 * seen is kept, and added rows follow the set's iteration order, not the input order.
	 */
	public void addMRTs(List<MRT> newMRTs, boolean sovrascrivi) {
		Set<MRT> overriddenMRTs = new HashSet<>();
		Set<MRT> mrtsToAdd = new HashSet<>();
		for (MRT mrt : newMRTs) {
			if (!mrts.contains(mrt)) {
				mrtsToAdd.add(mrt);
			} else if (sovrascrivi) {
				overriddenMRTs.add(mrt);
				mrtsToAdd.add(mrt);
			}
		}
		// Removal must come before the add; otherwise the old and new equal records would both
		// stay in the list.
		mrts.removeAll(overriddenMRTs);
		mrts.addAll(mrtsToAdd);
		fireTableDataChanged();
	}

	public List<MRT> getMRTs() {
		return mrts;
	}

	@Override
	public int getRowCount() {
		return mrts.size();
	}

	@Override
	public int getColumnCount() {
		// Fixed at 11 to match cases 0 to 10 in getValueAt and getColumnName.
		return 11;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		MRT mrt = mrts.get(rowIndex);
		// The arc is looked up once per cell, and columns 1 to 4, 8 and 9 read it.
		DatiArco da = io.getInfrastruttura().mapArchi().get(mrt.getIdArco());
		switch (columnIndex) {
			case 0:
				return mrt.getIdArco();
			case 1:
				return io.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getDescrizione(tipoCodice);
			case 2:
				return io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getDescrizione(tipoCodice);
			case 3:
				return io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice);
			case 4:
				// An arc whose type reports isFSB shows the single-track label; every other arc
				// shows double track.
				return da.getTipo().isFSB() ? testi.getString("TableModel.singleTrack") : testi.getString("TableModel.doubleTrack");
			case 5:
				// Linear scan by composition id; get() throws if no composition matches.
				return io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().
						filter(c -> c.getID() == mrt.getIdComposizione()).findFirst().get().getDescrizione(tipoCodice);
			case 6:
				// Any passage type other than FERMATA is shown as transit.
				return mrt.getDaTipoPassaggio() == TipoPassaggio.FERMATA ? testi.getString("TableModel.fermata") : testi.getString("TableModel.transito");
			case 7:
				return mrt.getATipoPassaggio() == TipoPassaggio.FERMATA ? testi.getString("TableModel.fermata") : testi.getString("TableModel.transito");
			case 8:
				// A null track id gives an empty cell; otherwise the id is looked up in the track
				// map of the arc's origin station.
				return mrt.getIdBinarioProvenienza() == null ? null : io.getInfrastruttura().getBinariStazione(da.idLocalitaProvenienza).get(mrt.getIdBinarioProvenienza()).getDescrizione(tipoCodice);
			case 9:
				return mrt.getIdBinarioDestinazione() == null ? null : io.getInfrastruttura().getBinariStazione(da.idLocalitaDestinazione).get(mrt.getIdBinarioDestinazione()).getDescrizione(tipoCodice);
			case 10:
				return mrt.getMrt();
			default:
				return "";
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case 0:
			// Columns 0 and 10 report Integer so they sort numerically; every other column is
			// text.
			case 10:
				return Integer.class;
			default:
				return String.class;
		}
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return testi.getString("TableModel.idArco");
			case 1:
				return testi.getString("TableModel.from");
			case 2:
				return testi.getString("TableModel.to");
			case 3:
				return testi.getString("TableModel.linea");
			case 4:
				return testi.getString("TableModel.binario");
			case 5:
				return testi.getString("TableModel.composizione");
			case 6:
				return testi.getString("TableModel.daTipoPassaggio");
			case 7:
				return testi.getString("TableModel.aTipoPassaggio");
			case 8:
				return testi.getString("TableModel.daBinario");
			case 9:
				return testi.getString("TableModel.aBinario");
			case 10:
				return testi.getString("TableModel.mrt");
			default:
				return "";
		}
	}
}
