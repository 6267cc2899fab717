/*
 * Presents a train's per-station preview rows, held by an SRTPreviewer, as a Swing table whose
 * visible columns come from an insertion-ordered map of column kinds and enabled flags. Each cell
 * is built from the station row's current or original values, with "#" for a missing aggregate,
 * "*" before customized values and gray italic HTML for interpolated rows. Editing an MRT or
 * margin cell splits the new total over the edited row and the interpolated rows after it,
 * weighted by arc lengths through the previewer's scaleIntegerList, then refreshes the whole
 * table. The remaining package methods forward to the previewer, which owns the station list, and
 * most of them identify a row by a 1-based pass number.
 */
package com.cymelia.base.orario.srt;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class SRTPreviewTableModel extends AbstractTableModel {
	/**
	 * Iteration order of this map is the column order; the constructor puts every column kind in
	 * as enabled, so the visible index of a column depends on how many enabled entries come before
	 * it.
	 */
	private LinkedHashMap<SRTPreviewColumn, Boolean> activeColumnsMap;
	private InterfacciaOrario io;
	private ResourceBundle testi;
	/**
	 * Code type used to choose the localized station name and the line description shown in the
	 * STATION and LINE columns.
	 */
	private int idTipoCodice;
	private Map<Integer, DatiLinea> mapLinee;
	private SRTPreviewer previewer;
	/**
	 * Formats the integer times of the four arrival and departure columns.
	 */
	private OraParser oraParser = new StandardOraParser();
	
	public SRTPreviewTableModel(InterfacciaOrario io, ResourceBundle testi, IDTreno idTreno, int idTipoCodice, Map<Integer,DatiLinea> mapLinee) {
		this.io = io;
		this.testi = testi;
		this.idTipoCodice = idTipoCodice;
		this.mapLinee = mapLinee;
		// The previewer is created once per model, and every row read or edit goes through its
		// getStationsList(), so table row i is list entry i.
		previewer = new SRTPreviewer(io, idTreno);
		this.activeColumnsMap = new LinkedHashMap<SRTPreviewColumn, Boolean>();
		//di default tutte le colonne sono abilitate
		for (SRTPreviewColumn col : SRTPreviewColumn.values()) {
			this.activeColumnsMap.put(col, true);
		}
	}
	@Override
	public int getRowCount() {
		// One row per station entry; pass-based methods such as isValoreModificato use row + 1 as
		// the pass number.
		return previewer.getStationsList().size();
	}

	@Override
	public int getColumnCount() {
		// Only enabled columns count, so this stays consistent with getColumnTypeFromIndex.
		int n = 0;
		for (SRTPreviewColumn col : 
			activeColumnsMap.keySet()) {
			if (activeColumnsMap.get(col)) {
				n++;
			}
		}
		return n;
	}
	
	/**
	 * Walks the map in order, moving the running index only on enabled columns, and returns the
	 * first column whose count equals the requested index; for example, with A on, B off and C on,
	 * index 1 skips past B (count still 0) and returns C.
	 */
	private SRTPreviewColumn getColumnTypeFromIndex(int columnIndex) {
		int i = -1;
		for (SRTPreviewColumn col : 
			activeColumnsMap.keySet()) {
			if (activeColumnsMap.get(col)) {
				i++;
			}
			if (i == columnIndex) {
				return col;
			}
		}
		// Reached for a negative index or one at or past the enabled count; every caller in this
		// class except isValoreModificato checks for null before using the result.
		return null;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
	
		SRTPreviewColumn colType = getColumnTypeFromIndex(columnIndex);
		if (colType == null) {
			return "";
		}

		// A row index past the end of the current list yields an empty cell instead of an
		// exception.
		if (previewer.getStationsList().size() <= rowIndex) {
			return "";
		}
		SRTTrainStationData stationData = previewer.getStationsList().get(rowIndex);
		String outStr = "";

		switch (colType) {
		case ADDITIONAL_RM:
			// Aggregated values are computed against the whole station list; a null aggregate is
			// shown as "#" so it can be told apart from an empty cell.
			outStr = "" + (stationData.getAggregatedAdditionalMargin(previewer.getStationsList()) == null ? "#" : stationData.getAggregatedAdditionalMargin(previewer.getStationsList()));
			break;
		case ARRIVAL:
			
			Integer arrTime = stationData.getArrival(previewer.getStationsList());
			outStr =  arrTime == null ? "" : oraParser.format(arrTime);
			break;
		case DEPARTURE:
			Integer depTime = stationData.getDeparture(previewer.getStationsList());
			outStr =  depTime == null ? "" : oraParser.format(depTime);
			break;
		case GAUGE:
			outStr = (stationData.getMaterial() == null || stationData.getMaterial().getGauge() == null ? "" : stationData.getMaterial().getGauge());
			// The "*" marks a row whose values were customized, and it is added even when the
			// value is empty, giving a lone "*".
			if (stationData.isCustomized()) {
				outStr = "*" + outStr;
			}
			break;
		case LOAD:
			outStr = "" + (stationData.getMaterial() == null || stationData.getMaterial().getLoad() == null ? "" : stationData.getMaterial().getLoad());
			if (stationData.isCustomized()) {
				outStr = "*" + outStr;
			}
			break;
		case MRT:
			Integer mrt = stationData.getAggregatedMrt(previewer.getStationsList());
			outStr = mrt == null ? "#" : "" + mrt;
			break;
		case SPEED:
			outStr = "" + (stationData.getMaterial() == null || stationData.getMaterial().getSpeed() == null ? "" : stationData.getMaterial().getSpeed());
			if (stationData.isCustomized()) {
				outStr = "*" + outStr;
			}
			break;
		case SRT_LINE_CODE:
			outStr = (stationData.getLineCode() == null ? "" : (stationData.getLineCode()));
			if (stationData.isCustomized()) {
				outStr = "*" + outStr;
			}
			break;			
		case STATION:
			outStr = io.getInfrastruttura().getNomeLocalita(stationData.getIdLocalita(), idTipoCodice);
			break;
		case SUPPLEMENTARY_RM:
			outStr = "" + (stationData.getAggregatedSupplementaryMargin(previewer.getStationsList()) == null ? "#" : stationData.getAggregatedSupplementaryMargin(previewer.getStationsList()));
			break;
		case TRACTION_TYPE:
			outStr = (stationData.getMaterial() == null || stationData.getMaterial().getTractionType() == null ? "" : stationData.getMaterial().getTractionType());
			if (stationData.isCustomized()) {
				outStr = "*" + outStr;
			}
			break;
		case LINE:
			// A row without an arc has no line to look up and shows an empty cell.
			if (stationData.getIdArco() == null) {
				outStr = "";
				break;
			}
			Integer idLinea = io.getInfrastruttura().mapArchi().get(stationData.getIdArco()).idLinea;
			if (idLinea == null || !mapLinee.containsKey(idLinea)) {
				outStr = "";
			} else {
				// The line name is the description stored for idTipoCodice, and it is blank when
				// that description is missing.
				String nomeLinea = mapLinee.get(idLinea).mappaDescrizioni.get(idTipoCodice);
				outStr = (nomeLinea == null ? "" : nomeLinea);
			}
			break;
		case POSITION:
			outStr = "" + stationData.getPosition();
			break;
		case PASS_TYPE:
			outStr = getPassTypeDescription(stationData.getPassType());
			break;
		case ORIGINAL_ARRIVAL:
			Integer origArrTime = stationData.getOriginalArrival();
			outStr =  origArrTime == null ? "" : oraParser.format(origArrTime);
			break;
		case ORIGINAL_DEPARTURE:
			Integer origDepTime = stationData.getOriginalDeparture();
			outStr =  origDepTime == null ? "" : oraParser.format(origDepTime);
			break;
		case ORIGINAL_MRT:
			Integer origMrt = stationData.getOriginalAggregatedMrt();
			outStr = origMrt == null ? "#" : "" + origMrt;
			break;
		case ORIGINAL_ADDITIONAL_RM:
			outStr = "" + (stationData.getOriginalAdditionalMargin() == null ? "#" : stationData.getOriginalAdditionalMargin());
			break;
		case ORIGINAL_SUPPLEMENTARY_RM:
			outStr = "" + (stationData.getOriginalSupplementaryMargin() == null ? "#" : stationData.getOriginalSupplementaryMargin());
			break;
		
		default:
			break;		
		}
		
		// Original-value columns are grayed by the row's original interpolation flag and all
		// others by its current flag; since && binds tighter than ||, each pair is tested on its
		// own.
		if (isOriginalDataColType(colType) && stationData.isOriginalInterpolated()
			|| !isOriginalDataColType(colType) && stationData.isInterpolated()) {
			return "<html><i><font color=\"gray\">" + outStr + "</font></i></html>";
		} else {
			return outStr;
		}
			
	}
	
	private boolean isOriginalDataColType(SRTPreviewColumn colType) {
		return colType == SRTPreviewColumn.ORIGINAL_ADDITIONAL_RM || colType == SRTPreviewColumn.ORIGINAL_ARRIVAL ||
			colType == SRTPreviewColumn.ORIGINAL_DEPARTURE || colType == SRTPreviewColumn.ORIGINAL_MRT || colType == SRTPreviewColumn.ORIGINAL_SUPPLEMENTARY_RM;
		
	}
	
	/**
	 * Turns a pass type into its localized label from the bundle; any other value gives an empty
	 * string.
	 */
	private String getPassTypeDescription(TipoPassaggio tp) {
		switch (tp) {
		case ARRIVO:
			return testi.getString("Srt.TipoPassaggioArrivo");
		case FERMATA:
			return testi.getString("Srt.TipoPassaggioFermata");
		case FERMATA_DISCESA:
			return testi.getString("Srt.TipoPassaggioFermataDiscesa");
		case FERMATA_SALITA:
			return testi.getString("Srt.TipoPassaggioFermataSalita");
		case FERMATA_SENZA_ORARIO:
			return testi.getString("Srt.TipoPassaggioFermataSenzaOrario");
		case FERMATA_SERVIZIO:
			return testi.getString("Srt.TipoPassaggioFermataServizio");
		case PARTENZA:
			return testi.getString("Srt.TipoPassaggioPartenza");
		case TRANSITO:
			return testi.getString("Srt.TipoPassaggioTransito");
		default:
			return "";
		}
	}
	
	@Override
	public String getColumnName(int column) {

		// An out-of-range column gets an empty header.
		SRTPreviewColumn colType = getColumnTypeFromIndex(column);
		if (colType == null) {
			return "";
		}
		switch(colType) {
		case ADDITIONAL_RM:
			return testi.getString("Srt.AdditionalMargin");
		case ARRIVAL:
			return testi.getString("Srt.UpdatedArr");
		case DEPARTURE:
			return testi.getString("Srt.UpdatedDep");
		case GAUGE:
			return testi.getString("Srt.Gauge");
		case LOAD:
			return testi.getString("Srt.Load");
		case MRT:
			return testi.getString("Srt.UpdatedMRT");
		case SPEED:
			return testi.getString("Srt.Speed");
		case SRT_LINE_CODE:
			return testi.getString("Srt.SrtLineCode");
		case STATION:
			return testi.getString("Srt.Station");
		case SUPPLEMENTARY_RM:
			return testi.getString("Srt.SupplementaryMargin");
		case TRACTION_TYPE:
			return testi.getString("Srt.TractionType");
		case LINE:
			return testi.getString("Srt.Line");
		case POSITION:
			return testi.getString("Srt.Position");
		case PASS_TYPE:
			return testi.getString("Srt.PassType");
		case ORIGINAL_ARRIVAL:
			return testi.getString("Srt.OriginalArr");
		case ORIGINAL_DEPARTURE:
			return testi.getString("Srt.OriginalDep");
		case ORIGINAL_MRT:
			return testi.getString("Srt.OriginalMRT");
		case ORIGINAL_ADDITIONAL_RM:
			return testi.getString("Srt.OriginalAdditionalMargin");
		case ORIGINAL_SUPPLEMENTARY_RM:
			return testi.getString("Srt.OriginalSupplementaryMargin");			
			
		default:
			return "";
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		SRTPreviewColumn colType = getColumnTypeFromIndex(columnIndex);
		// Only MRT and the two margin columns can be edited, and only on rows that are not
		// interpolated, since those rows take their share from the edited row above them.
		if (colType != SRTPreviewColumn.MRT && colType != SRTPreviewColumn.ADDITIONAL_RM && colType != SRTPreviewColumn.SUPPLEMENTARY_RM) {
			return false;
		}
		return !previewer.getStationsList().get(rowIndex).isInterpolated();
	}
	
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		SRTPreviewColumn colType = getColumnTypeFromIndex(columnIndex);
		SRTTrainStationData stationData = previewer.getStationsList().get(rowIndex);
		try {
			// Collects the edited row's arc length, then the lengths of each following consecutive
			// interpolated row until the first non-interpolated one; the loop stops before the
			// last list entry. Example: editing row 3 with rows 4 and 5 interpolated and row 6 not
			// gives [L3, L4, L5].
			List<Integer> lengthsList = new ArrayList<Integer>();
			lengthsList.add(io.getInfrastruttura().mapArchi().get(stationData.getIdArco()).lunghezza);
			for (int i = rowIndex+1; i < previewer.getStationsList().size()-1; i++) {
				if (!previewer.getStationsList().get(i).isInterpolated()) {
					break;
				}
				lengthsList.add(io.getInfrastruttura().mapArchi().get(previewer.getStationsList().get(i).getIdArco()).lunghezza);
			}
			if (colType == SRTPreviewColumn.MRT) {
				try {
					// Non-numeric MRT input is swallowed by the empty catch below, and negative or
					// unchanged values are ignored, so the cell keeps its old value.
					Integer newMrt = Integer.parseInt((String)aValue);
					Integer oldMrt = stationData.getAggregatedMrt(previewer.getStationsList());
					if (newMrt != null && oldMrt != null && newMrt >= 0 && !newMrt.equals(oldMrt)) {
						List<Integer> newMrtList = previewer.scaleIntegerList(lengthsList, newMrt);
						for (int i = 0; i < newMrtList.size(); i++) {
							// The i-th value of the scaled list goes to row rowIndex + i, matching
							// the order in which lengthsList was built.
							previewer.getStationsList().get(rowIndex+i).setMrt(newMrtList.get(i));
							previewer.getStationsList().get(rowIndex+i).setCustomized(true);
						}
					} 
				} catch (NumberFormatException ex) {
					
				}
			} else if (colType == SRTPreviewColumn.ADDITIONAL_RM
					|| colType == SRTPreviewColumn.SUPPLEMENTARY_RM) {
				// A non-numeric margin throws here and is caught by the outer handler, which only
				// prints the stack trace.
				Integer newMargin = Integer.parseInt((String)aValue);
				Integer oldMargin = (colType == SRTPreviewColumn.ADDITIONAL_RM 
						? stationData.getAggregatedAdditionalMargin(previewer.getStationsList()) 
								: stationData.getAggregatedSupplementaryMargin(previewer.getStationsList()));
				if (newMargin != null && oldMargin != null && newMargin >= 0 && !newMargin.equals(oldMargin)) {
					List<Integer> newMarginsList = previewer.scaleIntegerList(lengthsList, newMargin);
					for (int i = 0; i < newMarginsList.size(); i++) {
						if (colType == SRTPreviewColumn.ADDITIONAL_RM) {
							previewer.getStationsList().get(rowIndex+i).setAdditionalMargin(newMarginsList.get(i));
						} else {
							previewer.getStationsList().get(rowIndex+i).setSupplementaryMargin(newMarginsList.get(i));
						}
						// Marking the row customized makes the material and line-code columns show
						// the "*" prefix.
						previewer.getStationsList().get(rowIndex+i).setCustomized(true);
					}
				} 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The whole table is refreshed even when nothing changed, because aggregated values shown
		// in other rows are computed from the whole list.
		this.fireTableDataChanged();
	}
	
	/**
	 * Forwards a new solution between two passes to the previewer; the rows shown come from its
	 * station list.
	 */
	void updateSRT(DisplayNameSource dns, int idTipoCodice, SRTSolution solution, int firstPass, int lastPass) {
		previewer.updateSRT(dns, idTipoCodice, solution, firstPass, lastPass);
	}
	/**
	 * Writes the previewed values back to the train and may throw PermessiException.
	 */
	void applyPreviewToTrain()
		throws PermessiException {
		previewer.applyPreviewToTrain();
	}
	/**
	 * Forwards the selected pass range to the previewer's restoreOriginalValuesBetweenPasses.
	 */
	void restoreOriginalValuesForSelection(int initialPosition, int finalPosition) {
		previewer.restoreOriginalValuesBetweenPasses(initialPosition, finalPosition);
	}
	
	SRTMaterial getMandatoryMaterialFromPass(int pass) {
		// pass is 1-based, so pass p is list entry p - 1; zero, negative or past-the-end passes
		// return null.
		if (pass <= 0 || previewer.getStationsList().size() < pass) {
			return null;
		} 
		//se c'è una fermata sullo stesso dato di pass, non posso farmi restituire nessun dato
		if (previewer.getStationsList().get(pass-1).isStop()) {
			return null;
		}
		//si torna indietro fino a trovare un predecessore con fermata
		for (int p = pass-1; p >= 1; p--) {
			if (previewer.getStationsList().get(p-1).isStop()) {
				return previewer.getStationsList().get(p-1).getMaterial();
			}
		}		
		return null;
	}
	
	boolean isTimingLinkApplicableAtPass(int pass, int idTipoCodiceTiploc) {
		return previewer.isTimingLinkApplicableAtPass(pass, idTipoCodiceTiploc);
	}
	
	void useTimingLinkAtPass(TimingLinkData tl, int pass, int idTipoCodiceTiploc) {
		// The last argument to the previewer is always true from this entry point.
		previewer.useTimingLinkAtPass(tl, pass, idTipoCodiceTiploc, true);
	}
	
	Integer getNextNonInterpolatedPass(int pass) {
		return previewer.getNextNonInterpolatedPass(pass);
	}
	
	TimingLinkData getTimingLinkAtPass(int pass) {
		return previewer.getTimingLinkAtPass(pass);
	}
	
	void reroutePassOnLine(int pass, TimingLinkData lineData, int idTipoCodiceTiploc) {
		previewer.reroutePassOnLine(pass, lineData, idTipoCodiceTiploc);
	}
	boolean isPreviewApplicableToTrain(int idTipoCodiceTiploc) {
		return previewer.isPreviewApplicableToTrain(idTipoCodiceTiploc);
	}
	
	/**
	 * Converts the table row to a 1-based pass and asks the previewer whether that column's value
	 * differs; only five column kinds can report a change.
	 */
	boolean isValoreModificato(int row, int col) {
		SRTPreviewColumn colType = getColumnTypeFromIndex(col);
		switch (colType) {
		case ORIGINAL_MRT:
			return previewer.isInterpolationModifiedAtPass(row+1);
		case MRT:
			return previewer.isMrtModifiedAtPass(row+1);
		case ADDITIONAL_RM:
			return previewer.isArmModifiedAtPass(row+1);
		case SUPPLEMENTARY_RM:
			return previewer.isSrmModifiedAtPass(row+1);
		case SRT_LINE_CODE:
			return previewer.isLineModifiedAtPass(row+1, mapLinee, idTipoCodice);
		default:
			return false;		
		}
	}
}
