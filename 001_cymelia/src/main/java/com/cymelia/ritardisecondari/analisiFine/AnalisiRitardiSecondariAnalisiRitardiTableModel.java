/*
 * Shows groups of aggregated secondary delays as a read-only table of twelve columns. inizializza
 * must run before setData, which otherwise drops the data, and before any row is drawn, because
 * getValueAt reads io, tb and testi. For each descriptive column a group's aggregated value is
 * used when it is set. Otherwise the distinct values of the group's RitardoSecondario records are
 * collected: a single value is shown as it is, while several become a localized count. tipoCodice
 * picks which description of categories and localities appears.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.ritardisecondari.TipoCausaRitardo;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class AnalisiRitardiSecondariAnalisiRitardiTableModel extends AbstractTableModel {
	private ResourceBundle testi;
	private TrenoBase tb;
	private InterfacciaOrario io;
	private IDatiTipoCodice tipoCodice;
	
	/**
	 * Formats the calendar date obtained from a day number for column 2.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Formats the delay position of a single-record group in column 5.
	 */
	private MyTimeFormat timeFormatter=new MyTimeFormat("HH:mm:ss");

	/**
	 * Starts empty, so the table has no rows until setData runs.
	 */
	private List<DatoAggregatoRitardiSecondari> listDatiAggregati=new ArrayList<>();
	
	public void inizializza(TrenoBase tb, InterfacciaOrario io,ResourceBundle testi) {
		this.tb=tb;
		this.io=io;
		this.testi=testi;
		// Column headers depend on testi, so the whole structure is refreshed, not just the data.
		fireTableStructureChanged();
	}
	
	public void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice=tipoCodice;
		// Category and locality texts depend on tipoCodice, so every cell is refreshed.
		fireTableDataChanged();
	}
	
	public void setData(List<DatoAggregatoRitardiSecondari> listDatiAggregati,IDatiTipoCodice tipoCodice) {
		// Data arriving before inizializza is dropped with a message on standard error and no
		// table event.
		if (io==null || testi==null) {
			System.err.println("Table model not initialized yet");
			return;
		}
		this.tipoCodice=tipoCodice;
		// Keeps the caller's list itself rather than a copy.
		this.listDatiAggregati=listDatiAggregati;
		fireTableDataChanged();
	}
	
	
	@Override
	public int getRowCount() {
		return listDatiAggregati.size();
	}

	@Override
	public int getColumnCount() {
		// Must match the cases in getColumnName and getValueAt, which cover indices 0 to 11.
		return 12;
	}
	
	@Override
	public String getColumnName(int column) {
		// Headers stay empty until inizializza supplies testi.
		if (testi==null)
			return "";
		switch (column) {
			case 0:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.numeroTrenoRitardato");
			case 1:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.categoriaTrenoRitardato");
			case 2:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.giornata");
			case 3:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.localita");
			case 4:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.arrivoPartenza");
			case 5:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.orario");
			case 6:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.ritardoSecondarioTotale");
			case 7:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.ritardoSecondarioMedio");
			case 8:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.causaRitardo");
			case 9:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.numeroTrenoTrigger");
			case 10:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.categoriaTrenoTrigger");
			case 11:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.numeroRecord");
		}
		return "";
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Columns 6 and 11 report Integer and column 7 reports Double, so sorters and renderers
		// can treat them as numbers; all other columns report String.
		switch (columnIndex) {
			case 6:
			case 11:
				return Integer.class;
			case 7:
				return Double.class;
			default:
				return String.class;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		DatoAggregatoRitardiSecondari dars=listDatiAggregati.get(rowIndex);
		switch (columnIndex) {
			case 0:
			{
				// A group aggregated by train shows that number directly; otherwise the distinct
				// delayed trains are counted, e.g. records for trains X, X and Y give a set of two
				// and the quantitaTreni text formatted with 2.
				if (dars.getIdTrenoRitardatoAggregato()!=null)
					return io.getTreni().getNumeroTreno(dars.getIdTrenoRitardatoAggregato());
				Set<IDTreno> idtSet=new HashSet<>();
				for (RitardoSecondario rs : dars.getListRitardiSecondari())
					idtSet.add(rs.getIdTreno());
				if (idtSet.size()==1)
					return io.getTreni().getNumeroTreno(idtSet.iterator().next());
				return MessageFormat.format(testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.quantitaTreni"), idtSet.size());
			}
			case 1:
			{
				if (dars.getIdTrenoRitardatoAggregato()!=null)
					return io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(io.getTreni().getCategoriaTreno(dars.getIdTrenoRitardatoAggregato())).getDescrizione(tipoCodice);
				// Categories are collected as category objects, so two trains of the same category
				// count once.
				Set<IDatiCategoriaTreno> catSet=new HashSet<>();
				for (RitardoSecondario rs : dars.getListRitardiSecondari())
					catSet.add(io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(io.getTreni().getCategoriaTreno(rs.getIdTreno())));
				if (catSet.size()==1)
					return catSet.iterator().next().getDescrizione(tipoCodice);
				return MessageFormat.format(testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.quantitaCategorie"), catSet.size());
			}
			case 2:
			{
				if (dars.getGiornataAggregata()!=null) {
					return sdf.format(tb.datiScenario.dataDaGiornata(dars.getGiornataAggregata()));
				}
				// Without an aggregated day, each record contributes the departure day returned by
				// getGiornataPartenzaTrenoCausaRitardo.
				Set<Integer> ggSet=new HashSet<>();
				for (RitardoSecondario rs : dars.getListRitardiSecondari())
					ggSet.add(rs.getGiornataPartenzaTrenoCausaRitardo());
				if (ggSet.size()==1)
					return sdf.format(tb.datiScenario.dataDaGiornata(ggSet.iterator().next()));
				return MessageFormat.format(testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.quantitaGiorni"), ggSet.size());
			}
			case 3:
			{
				if (dars.getLocalitaAggregata()!=null)
					return dars.getLocalitaAggregata().getDescrizione(tipoCodice);
				// Locations are compared by their description text; the path is indexed with
				// passaggio - 1, so passaggio counts from 1.
				Set<String> locSet=new HashSet<>();
				for (RitardoSecondario rs : dars.getListRitardiSecondari())
					locSet.add(io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(rs.getIdTreno()).get(rs.getPassaggio()-1).idLocalita).getDescrizione(tipoCodice));
				if (locSet.size()==1)
					return locSet.iterator().next();
				return MessageFormat.format(testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.quantitaLocalita"), locSet.size());
			}
			case 4:
			{
				boolean isPartenza=false;
				boolean isArrivo=false;
				// Stops as soon as both an arrival record and a departure record have been seen;
				// an empty group falls through to "-".
				for (RitardoSecondario rs : dars.getListRitardiSecondari()) {
					if (rs.isRitardoArrivo())
						isArrivo=true;
					else
						isPartenza=true;
					if (isPartenza && isArrivo)
						return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.arrivoPartenza");
				}
				if (isPartenza)
					return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.partenza");
				if (isArrivo)
					return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.arrivo");
				return "-";
			}
			case 5:
			{
				// Only a group of exactly one record has a single time to show.
				if (dars.getListRitardiSecondari().size()!=1)
					return "-";
				return timeFormatter.format(dars.getListRitardiSecondari().get(0).getPosizioneRitardo());
			}
			case 6:
				return dars.getRitardoSecondarioTotale();
			case 7:
				return dars.getRitardoSecondarioMedio();
			case 8:
			{
				if (dars.getTipoCausaRitardoAggregato()!=null)
					return getStringaTipoCausaRitardo(dars.getTipoCausaRitardoAggregato());
				// Cause texts come from getStringaTipoCausaRitardo, with the same single-value or
				// count rule used by the other columns.
				Set<TipoCausaRitardo> causeSet=new HashSet<>();
				for (RitardoSecondario rs : dars.getListRitardiSecondari())
					causeSet.add(rs.getCausaRitardo());
				if (causeSet.size()==1)
					return getStringaTipoCausaRitardo(causeSet.iterator().next());
				return MessageFormat.format(testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.quantitaCause"), causeSet.size());
			}
			case 9:
			{
				if (dars.getIdTrenoTriggerAggregato()!=null)
					return io.getTreni().getNumeroTreno(dars.getIdTrenoTriggerAggregato());
				// Columns 9 and 10 describe the triggering train, read from getIDTrenoSecondario
				// rather than getIdTreno.
				Set<IDTreno> idtSet=new HashSet<>();
				for (RitardoSecondario rs : dars.getListRitardiSecondari())
					idtSet.add(rs.getIDTrenoSecondario());
				if (idtSet.size()==1)
					return io.getTreni().getNumeroTreno(idtSet.iterator().next());
				return MessageFormat.format(testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.quantitaTreni"), idtSet.size());
			}
			case 10:
			{
				if (dars.getIdTrenoTriggerAggregato()!=null)
					return io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(io.getTreni().getCategoriaTreno(dars.getIdTrenoTriggerAggregato())).getDescrizione(tipoCodice);
				Set<IDatiCategoriaTreno> catSet=new HashSet<>();
				for (RitardoSecondario rs : dars.getListRitardiSecondari())
					catSet.add(io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(io.getTreni().getCategoriaTreno(rs.getIDTrenoSecondario())));
				if (catSet.size()==1)
					return catSet.iterator().next().getDescrizione(tipoCodice);
				return MessageFormat.format(testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.quantitaCategorie"), catSet.size());
			}
			case 11:
				return dars.getListRitardiSecondari().size();
		}
		
		// Reached only for a column index outside 0 to 11.
		return null;
	}

	/**
	 * RITARDO_PRIMARIO has no case and yields "-", as does any value without its own text.
	 */
	private String getStringaTipoCausaRitardo(TipoCausaRitardo tcr) {
		switch (tcr) {
			case RITARDO_ARCO_INUTILIZZO:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.ritardoInutilizzoArco");
			case RITARDO_ARCO_SEPARAZIONE:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.ritardoSeparazioneArco");
			case RITARDO_BINARIO:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.ritardoUsoBinario");
			case RITARDO_CORRISPONDENTE:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.ritardoCorrispondenza");
			case RITARDO_INCOMPATIBILITA:
				return testi.getString("AnalisiRitardiSecondariAnalisiRitardiTableModel.ritardoPercorsoIncompatibile");
		}
		return "-";
	}
}
