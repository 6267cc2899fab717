/*
 * Table model showing one row per train run, taken from a list of RigaTrenoCircolato. Each cell is
 * looked up on demand through InterfacciaOrario: train number, departure and arrival locations,
 * formatted times, category, gestore and collezione, with descriptions in the current code type.
 * The showCalculatedData flag is fixed at construction. It switches the time headers between
 * actual and planned, and the last column between the total secondary delay and the record count.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class CircolatoFineTableModel extends AbstractTableModel {

	/**
	 * Set once in the constructor; it changes the headers of columns 2, 4 and 8 and also what
	 * column 8 holds.
	 */
	private boolean showCalculatedData;
	private ResourceBundle testi;
	private InterfacciaOrario io;
	private IDatiTipoCodice tipoCodice;
	
	private MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");
	
	private List<RigaTrenoCircolato> treni;
	private int giornata;

	public CircolatoFineTableModel(boolean showCalculatedData, InterfacciaOrario io, ResourceBundle testi) {
		this.showCalculatedData = showCalculatedData;
		this.io = io;
		// Descriptions start in the default mandatory code type; aggiornaTipoCodice can replace it
		// later and refreshes the table.
		this.tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
		this.testi = testi;
		
		this.treni = new ArrayList<RigaTrenoCircolato>();
		this.giornata = 0;
	}

	/**
	 * Keeps the caller's list by reference, so rimuoviTreni later removes rows from that same
	 * list; giornata is only stored here.
	 */
	void setData(List<RigaTrenoCircolato> treni, int giornata) {
		this.treni = treni;
		this.giornata = giornata;
		
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return treni.size();
	}

	@Override
	public int getColumnCount() {
		return 9;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0: return testi.getString("CircolatoFineTableModel.trainNumber");
		case 1: return testi.getString("CircolatoFineTableModel.departureStation");
		case 2: return showCalculatedData ? testi.getString("CircolatoFineTableModel.actualDepartureTime") :
											testi.getString("CircolatoFineTableModel.plannedDepartureTime");
		case 3: return testi.getString("CircolatoFineTableModel.arrivalStation");
		case 4: return showCalculatedData ? testi.getString("CircolatoFineTableModel.actualArrivalTime") :
											testi.getString("CircolatoFineTableModel.plannedArrivalTime");
		case 5: return testi.getString("CircolatoFineTableModel.category");
		case 6: return testi.getString("CircolatoFineTableModel.trainset");
		case 7: return testi.getString("CircolatoFineTableModel.collection");
		case 8: return showCalculatedData ? testi.getString("CircolatoFineTableModel.totaleRitardoSecondario") :
											testi.getString("CircolatoFineTableModel.actualRecords");
		}
		
		return "";
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Column 8 is the only numeric column; every other column is declared String.
		if (columnIndex == 8)
			return Integer.class;
		
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		RigaTrenoCircolato rtc = treni.get(rowIndex);
		IDTreno idt = rtc.getIdTreno();
		
		switch (columnIndex) {
		case 0: return io.getTreni().getNumeroTreno(idt);
		// Passages are counted from 1, so a passaggioInizio of 1 reads element 0 of the route,
		// whose location description is shown.
		case 1: return io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(idt).get(rtc.getPassaggioInizio()-1).idLocalita).getDescrizione(tipoCodice);
		// A missing time leaves the cell null instead of being formatted.
		case 2: return rtc.getOraPartenza()==null ? null : timeFormatter.format(rtc.getOraPartenza().intValue());
		case 3: return io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(idt).get(rtc.getPassaggioFine()-1).idLocalita).getDescrizione(tipoCodice);
		case 4: return rtc.getOraArrivo()==null ? null : timeFormatter.format(rtc.getOraArrivo().intValue());
		case 5: 
			IDatiCategoriaTreno dct = io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(io.getTreni().getCategoriaTreno(idt));
			// A category not found in the common data shows a dash.
			if(dct == null)
				return "-";
			else
				return dct.getDescrizione(tipoCodice);
		case 6: 
			Integer idGestore = io.getTreni().getGestoreTreno(idt);
			// A train with no gestore, or with one not found in the common data, shows a dash.
			if(idGestore == null)
				return "-";
			
			IDatiGestore dg = io.getDatiComuni().getGestori().getGestoreDaID(io.getTreni().getGestoreTreno(idt));
			if(dg == null)
				return "-";
			
			return dg.getDescrizione(tipoCodice);
		case 7:
			return io.getRotabili().mapCollezioni().get(io.getTreni().getCollezioneTreno(idt)).descrizione;
		case 8:
			// Follows showCalculatedData: the row's total secondary delay, or otherwise its number
			// of records.
			if (showCalculatedData)
				return rtc.getTotaleRitardoSecondario();
			return rtc.getNRecord();
		}
		
		return "";
	}

	void aggiornaTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
		fireTableDataChanged();
	}

	IDTreno getIDTrenoAtRow(int row) {
		return treni.get(row).getIdTreno();
	}

	/**
	 * Collects the matching rows first and removes them afterwards, so the list is not changed
	 * while being iterated; ids with no row are ignored.
	 */
	void rimuoviTreni(Collection<IDTreno> treniDaRimuovere) {
		
		Set<RigaTrenoCircolato> rtcList = new HashSet<RigaTrenoCircolato>();
		for (RigaTrenoCircolato rtc : treni) {
			if(treniDaRimuovere.contains(rtc.getIdTreno()))
				rtcList.add(rtc);
		}
		
		treni.removeAll(rtcList);
		fireTableDataChanged();
	}

	/**
	 * Returns a new list of train ids in row order; changing it does not affect the table.
	 */
	List<IDTreno> getListaTreni() {
		List<IDTreno> idTreni = new ArrayList<IDTreno>();
		
		for (RigaTrenoCircolato rtc : treni)
			idTreni.add(rtc.getIdTreno());
		
		return idTreni;
	}
}
