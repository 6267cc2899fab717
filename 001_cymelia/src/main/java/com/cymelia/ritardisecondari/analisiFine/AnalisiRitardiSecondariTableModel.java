/*
 * Adapts a list of secondary delays to a read-only seven-column Swing table: causing train number,
 * its departure date, arrival or departure delay, delay amount, start and end time, and cause.
 * Each cell is computed on request from the RitardoSecondario at that row, using the timetable
 * interface for train numbers, the scenario for dates and the texts bundle for labels.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.ritardisecondari.RitardoSecondario;

import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class AnalisiRitardiSecondariTableModel extends AbstractTableModel
{
	private final TrenoBase				  tb;
	private final InterfacciaOrario	  io;
	private final ResourceBundle		  testi;
	private final List<RitardoSecondario>	  ritardiSecondari;
	/**
	 * Formats time positions as hours, minutes and seconds for columns 4 and 5.
	 */
	private final MyTimeFormat			  timeFormatter	= new MyTimeFormat("HH:mm:ss");

	/*
	 * Costruttore
	 */
	public AnalisiRitardiSecondariTableModel(TrenoBase tb, InterfacciaOrario io, ResourceBundle testi, List<RitardoSecondario> ritardiSecondari)
	{
		this.tb = tb;
		this.io = io;
		this.testi = testi;
		// The list is kept as given, so the row count follows its current size.
		this.ritardiSecondari = ritardiSecondari;
	}

	@Override
	public int getRowCount()
	{
		return ritardiSecondari.size();
	}

	@Override
	public int getColumnCount()
	{
		return 7;
	}

	@Override
	public String getColumnName(int column)
	{
		// Indices outside 0 to 6 get an empty heading.
		switch (column)
		{
			case 0 -> {
				return testi.getString("AnalisiRitardiSecondariTableModel.numeroTrenoCausaRitardo");
			}
			case 1 -> {
				return testi.getString("AnalisiRitardiSecondariTableModel.dataPartenzaTrenoCausaRitardo");
			}
			case 2 -> {
				return testi.getString("AnalisiRitardiSecondariTableModel.arrivoPartenza");
			}
			case 3 -> {
				return testi.getString("AnalisiRitardiSecondariTableModel.ritardoSecondario");
			}
			case 4 -> {
				return testi.getString("AnalisiRitardiSecondariTableModel.oraInizio");
			}
			case 5 -> {
				return testi.getString("AnalisiRitardiSecondariTableModel.oraFine");
			}
			case 6 -> {
				return testi.getString("AnalisiRitardiSecondariTableModel.causaRitardoSecondario");
			}
			default -> {
				return "";
			}
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// Only column 1 reports Date, which lets the frame's renderer and sorter treat it as a
		// date; every other column reports String.
		if (columnIndex == 1)
			return Date.class;
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		final RitardoSecondario rs = ritardiSecondari.get(rowIndex);
		switch (columnIndex)
		{
			case 0 -> {
				return io.getTreni().getNumeroTreno(rs.getIDTrenoSecondario());
			}
			case 1 -> {
				return tb.datiScenario.dataDaGiornata(rs.getGiornataPartenzaTrenoCausaRitardo());
			}
			case 2 -> {
				return rs.isRitardoArrivo() ? testi.getString("AnalisiRitardiSecondariTableModel.ritardoArrivo") : testi.getString("AnalisiRitardiSecondariTableModel.ritardoPartenza");
			}
			case 3 -> {
				// A missing delay is shown as 0.
				return rs.getRitardoSecondario() == null ? 0 : rs.getRitardoSecondario();
			}
			case 4 -> {
				return timeFormatter.format(rs.getPosizioneRitardo());
			}
			case 5 -> {
				// End equals start plus delay, with a null delay counting as 0; for example a
				// position of 3600 with a delay of 120 formats the value 3720.
				return timeFormatter.format(rs.getPosizioneRitardo() + (rs.getRitardoSecondario() == null ? 0 : rs.getRitardoSecondario()));
			}
			case 6 -> {
				switch (rs.getCausaRitardo())
				{
					case RITARDO_ARCO_INUTILIZZO -> {
						return testi.getString("AnalisiRitardiSecondariTableModel.ritardoInutilizzoArco");
					}
					case RITARDO_ARCO_SEPARAZIONE -> {
						return testi.getString("AnalisiRitardiSecondariTableModel.ritardoSeparazioneArco");
					}
					case RITARDO_BINARIO -> {
						return testi.getString("AnalisiRitardiSecondariTableModel.ritardoUsoBinario");
					}
					case RITARDO_CORRISPONDENTE -> {
						return testi.getString("AnalisiRitardiSecondariTableModel.ritardoCorrispondenza");
					}
					case RITARDO_INCOMPATIBILITA -> {
						return testi.getString("AnalisiRitardiSecondariTableModel.ritardoPercorsoIncompatibile");
					}
					// Causes without a label show an empty cell.
					default -> {
						return "";
					}
				}
			}
		}
		// Reached only for a column index outside 0 to 6.
		return "";
	}
}
