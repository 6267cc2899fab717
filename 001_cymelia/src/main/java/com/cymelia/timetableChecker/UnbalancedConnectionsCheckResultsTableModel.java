/*
 * Presents a list of unbalanced-connection results as a read-only Swing table with five text
 * columns: train numbers, station, track, earliest arrival and latest departure. Each cell is
 * worked out on demand from the timetable interface, so descriptions follow the current code type.
 * The panel replaces the whole list through setResults and changes the code type through
 * setTipoCodice. Both calls fire a full data-changed event so the view redraws.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public class UnbalancedConnectionsCheckResultsTableModel extends AbstractTableModel {
	private static final MyTimeFormat TIME_FORMAT = new MyTimeFormat("HH:mm:ss");
	/**
	 * The timetable interface used to turn stored IDs into train numbers, route points and station
	 * or track descriptions.
	 */
	private InterfacciaOrario io;
	private ResourceBundle testi;
	private IDatiTipoCodice tipoCodice;
	/**
	 * Indexed by model row, not by view row, so callers behind a sorter must convert indexes
	 * first.
	 */
	private List<UnbalancedConnectionCheckResult> results;

	public UnbalancedConnectionsCheckResultsTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice) {
		this.io = io;
		this.testi = testi;
		this.tipoCodice = tipoCodice;
		this.results = new ArrayList<>();
	}

	/**
	 * Keeps the caller's list reference as it is, then tells listeners that every row may have
	 * changed.
	 */
	void setResults(List<UnbalancedConnectionCheckResult> results) {
		this.results = results;
		fireTableDataChanged();
	}
	
	public List<UnbalancedConnectionCheckResult> getResults() { 
		return results; 
	}
	
	
	/**
	 * Station and track cells are described through tipoCodice, so changing it needs a full
	 * refresh even though the rows stay the same.
	 */
	void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
		fireTableDataChanged();
	}
	
	/**
	 * Returns every train of the result's connection for this model row, and the panel uses it to
	 * build a train selection.
	 */
	public Collection<IDTreno> getTrainAt(int rowIndex) {
		UnbalancedConnectionCheckResult res = results.get(rowIndex);
		return res.getIdTreni();
	}
	
	@Override
	public int getRowCount() {
		return results.size();
	}
	
	@Override
	public int getColumnCount() {
		// Must agree with the cases in getValueAt and getColumnName, which both handle columns 0
		// to 4.
		return 5;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		UnbalancedConnectionCheckResult res = results.get(rowIndex);
		
		switch(columnIndex) {
			// Joins the number each train carries at its passage, dropping repeats. For example,
			// two passages of one train that both show number 101, plus one passage showing 205,
			// give "101, 205".
			case 0: return res.getTreniPassaggi().stream()
							  	  		.map(tp -> io.getTreni().getNumeroTreno(tp.getIDTreno(), tp.getPassaggio()))
										.distinct()
										.collect(Collectors.joining(", "));
						
			// Looks up the station by the connection's location ID and describes it in the current
			// code type.
			case 1:	return io.getInfrastruttura().mapLocalita().get(res.getIdLocalita()).getDescrizione(tipoCodice);
			// A connection with no track ID shows an empty cell instead of a track lookup.
			case 2: {
				Integer idBinario = res.getIdBinario();
				if (idBinario != null)
					return io.getInfrastruttura().getBinariStazione(res.getIdLocalita()).get(idBinario).getDescrizione(tipoCodice);
				else 
					return "";
			}
			// Passage numbers are used as one-based indexes into each train's route. The earliest
			// non-null arrival wins, so arrivals of 10:05 and 09:50 on day 1 give "1d:09:50:00".
			// If no point has an arrival, the cell is empty.
			case 3: return res.getTreniPassaggi()
							  .stream()
							  .map(tp -> io.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1))
							  .filter(it -> it.oraArrivo != null)
							  .map(it -> it.oraArrivo)
							  .min(Comparator.naturalOrder())
							  .map(arrivalTime -> res.getDayPrefix() + TIME_FORMAT.format(arrivalTime))
							  .orElse("");
			
			// Mirrors the arrival column, but keeps the latest non-null departure time among the
			// connection's passages.
			case 4: return res.getTreniPassaggi()
							  .stream()
							  .map(tp -> io.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1))
							  .filter(it -> it.oraPartenza != null)
							  .map(it -> it.oraPartenza)
							  .max(Comparator.naturalOrder())
							  .map(arrivalTime -> res.getDayPrefix() + TIME_FORMAT.format(arrivalTime))
							  .orElse("");
			default: return "";
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;	
	}
	
	@Override
	public String getColumnName(int column) {
		// Header texts come from the resource bundle, one key per column, in the same order as
		// getValueAt.
		switch(column) {
			case 0: return testi.getString("UnbalancedConnectionsCheckResultsTableModel.trainNumbers");
			case 1:	return testi.getString("UnbalancedConnectionsCheckResultsTableModel.station");
			case 2: return testi.getString("UnbalancedConnectionsCheckResultsTableModel.track");
			case 3: return testi.getString("UnbalancedConnectionsCheckResultsTableModel.arrivalTime");
			case 4: return testi.getString("UnbalancedConnectionsCheckResultsTableModel.departureTime");
			default: return "";
		}
	}
}
