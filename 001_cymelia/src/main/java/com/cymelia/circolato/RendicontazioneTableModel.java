package com.cymelia.circolato;

import com.cymelia.strutture.DatiBinario;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Table beside the platforming chart. For one train (mapNumeri set) a row per track of the station
 * with the number of recorded runs on it; for several trains (mapPercentualiTrenoPerTreno set) a row
 * per train number with the percentage of its runs on its planned track. Values are strings, so the
 * train-number comparator sorts both columns.
 */
class RendicontazioneTableModel extends AbstractTableModel {

	private final int idTipoCodice;
	private final ResourceBundle testi;

	Map<Integer, DatiBinario> datiBinari;
	List<DatiBinario> listaDatiBinari;
	Map<Integer, Integer> mapNumeri;
	Map<String, Double> mapPercentualiTrenoPerTreno;
	List<String> numeroTreni;

	RendicontazioneTableModel(int idTipoCodice, ResourceBundle testi) {
		this.idTipoCodice = idTipoCodice;
		this.testi = testi;
	}

	@Override
	public int getRowCount() {
		// The single-train mode wins when both modes are set; with neither there are no rows.
		if (mapNumeri != null && listaDatiBinari != null)
			return listaDatiBinari.size();
		if (mapPercentualiTrenoPerTreno != null && numeroTreni != null)
			return numeroTreni.size();
		return 0;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		if (mapPercentualiTrenoPerTreno != null)
			return testi.getString(column == 0 ? "AnalisiPiazzamentiFrame.treno" : "AnalisiPiazzamentiFrame.percentuale");
		return testi.getString(column == 0 ? "AnalisiPiazzamentiFrame.binario" : "AnalisiPiazzamentiFrame.numero");
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (mapNumeri != null) {
			DatiBinario db = listaDatiBinari.get(rowIndex);
			if (columnIndex == 0) {
				// The track name for the code type idTipoCodice, or an empty string when it has
				// none.
				String nome = db.mappaDescrizioniBinario != null ? db.mappaDescrizioniBinario.get(idTipoCodice) : null;
				return nome != null ? nome : "";
			}
			// Tracks without recorded runs show 0.
			Integer numero = mapNumeri.get(db.idBinario);
			// Shown as text, like every value of this model.
			return Integer.toString(numero != null ? numero : 0);
		}
		String numeroTreno = numeroTreni.get(rowIndex);
		if (columnIndex == 0)
			return numeroTreno;
		// One decimal in the default locale, e.g. 87.5 or 87,5.
		return String.format("%.1f", mapPercentualiTrenoPerTreno.get(numeroTreno));
	}
}
