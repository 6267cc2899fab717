/*
 * Table model listing the start-to-start, end-to-end and station headways of each train in a map,
 * one row per entry. Rows are laid out train by train, and each train's block holds its departure
 * entries, then its arrival entries, then its station entries. getRowCount sums those sizes, and
 * getValueAt walks the same blocks to turn a row index back into an entry. That mapping relies on
 * the outer map and each inner map iterating in the same order on every call. setMapSpaziature and
 * setShowResults both notify listeners so the table reloads.
 */
package com.cymelia.circolato.analisiCorridoi;

import com.cymelia.fondamentali.orari.SpaziatureTreno;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class HeadwaysTableModel extends AbstractTableModel
{
    /* Stringhe costanti usate. */
	private static final String ARC_START = "Start", ARC_END = "End", STATION = "Station";
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	/**
	 * Null until setMapSpaziature is called, and the table stays empty meanwhile.
	 */
	private Map<IDTreno, SpaziatureTreno> mapSpaziature;
	/**
	 * When false, the table collapses to a single placeholder row.
	 */
	private boolean show;

	HeadwaysTableModel(InterfacciaOrario interfacciaOrario, ResourceBundle testi)
	{
		this.interfacciaOrario = interfacciaOrario;
		this.testi = testi;
		mapSpaziature = null;
		show = true;
	}

	void setMapSpaziature(Map<IDTreno, SpaziatureTreno> mapSpaziature)
	{
		this.mapSpaziature = mapSpaziature;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount()
	{
	    if (mapSpaziature == null) return 0; 
	    
	    // The placeholder row is reported only once a map is present.
	    if (!show) return 1;
	    
		int n = 0;
		for (IDTreno idTreno : mapSpaziature.keySet())
		{
			SpaziatureTreno st = mapSpaziature.get(idTreno);
			n += st.getHeadwayPartenzaPartenza().size();
			n += st.getHeadwayArrivoArrivo().size();
			n += st.getHeadwayStazione().size();
		}
		return n;
	}

	@Override
	public int getColumnCount()
	{
		return 4;
	}

	@Override
	public String getColumnName(int column)
	{
		switch (column)
		{
		case 0:
			return testi.getString("AnalisiCorridoi.pass");
		case 1:
			return testi.getString("AnalisiCorridoi.headwayType");
		case 2:
			return testi.getString("AnalisiCorridoi.trainNumber");
		case 3:
			return testi.getString("AnalisiCorridoi.headway");
		}
		return "";
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
	    // Assumes a non-null map when show is true, since getRowCount returns zero otherwise.
	    if (!show) return "...";
	    
	    // i holds the index of the first row of the current train's block.
	    int i = 0;
		for (IDTreno idTreno : mapSpaziature.keySet())
		{
			SpaziatureTreno st = mapSpaziature.get(idTreno);
			// Only the train whose block contains rowIndex is examined. The others are skipped by
			// the addition at the end of the loop.
			if (rowIndex < i + st.getHeadwayPartenzaPartenza().size() + st.getHeadwayArrivoArrivo().size() + st.getHeadwayStazione().size())
			{
				// partenza
				if (rowIndex < i + st.getHeadwayPartenzaPartenza().size())
					switch (columnIndex)
					{
					// The type label and the train number are the same for every row of a section,
					// so no search is needed for them. Columns 0 and 3 fall to the default branch,
					// which advances i key by key to the requested row.
					case 1:
						return ARC_START;
					case 2:
						return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
					default:
						for (Integer pass : st.getHeadwayPartenzaPartenza().keySet())
						{
							if (i == rowIndex)
								switch (columnIndex)
								{
								case 0:
									return pass;
								case 3:
									return st.getHeadwayPartenzaPartenza().get(pass);
								default:
									return "";
								}
							i++;
						}
					}
				i += st.getHeadwayPartenzaPartenza().size();

				// arrivo
				if (rowIndex < i + st.getHeadwayArrivoArrivo().size())
					switch (columnIndex)
					{
					case 1:
						return ARC_END;
					case 2:
						return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
					default:
						for (Integer pass : st.getHeadwayArrivoArrivo().keySet())
						{
							if (i == rowIndex)
								switch (columnIndex)
								{
								case 0:
									// Arrival entries show their key minus one, so a key of 5
									// appears as 4.
									return pass - 1;
								case 3:
									return st.getHeadwayArrivoArrivo().get(pass);
								default:
									return "";
								}
							i++;
						}
					}
				i += st.getHeadwayArrivoArrivo().size();

				// stazione
				if (rowIndex < i + st.getHeadwayStazione().size())
					switch (columnIndex)
					{
					case 1:
						return STATION;
					case 2:
						return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
					default:
						for (Integer pass : st.getHeadwayStazione().keySet())
						{
							if (i == rowIndex)
								switch (columnIndex)
								{
								case 0:
									return pass;
								case 3:
									return st.getHeadwayStazione().get(pass);
								default:
									return "";
								}
							i++;
						}
					}
				i += st.getHeadwayStazione().size();
			}
			// Skips a whole train block. For example, a train with 2, 1 and 3 entries moves i
			// forward by 6.
			i += st.getHeadwayPartenzaPartenza().size() + st.getHeadwayArrivoArrivo().size() + st.getHeadwayStazione().size();
		}

		return "";
	}

    /** Se vero, mostra i risultati, altrimenti mostra una sola riga "...".
     */
    public void setShowResults(boolean show)
    {
        this.show = show;
        fireTableDataChanged();
    }
}
