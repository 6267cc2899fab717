/*
 * Table model listing the margins of each train, one row per entry of its margin map, with pass,
 * train number and margin columns. Rows are grouped train by train in map iteration order, and
 * getRowCount and getValueAt must both see that order the same way. A false show flag reduces the
 * table to one placeholder row.
 */
package com.cymelia.circolato.analisiCorridoi;

import com.cymelia.fondamentali.orari.SpaziatureTreno;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class MarginsTableModel extends AbstractTableModel
{
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	/**
	 * Null until setMapSpaziature is called, and the table is empty meanwhile.
	 */
	private Map<IDTreno, SpaziatureTreno> mapSpaziature;
	private boolean show;

	MarginsTableModel(InterfacciaOrario interfacciaOrario, ResourceBundle testi)
	{
		this.interfacciaOrario = interfacciaOrario;
		this.testi = testi;
		mapSpaziature = null;
		show = true;
	}

	@Override
	public String getColumnName(int column)
	{
		switch (column)
		{
		case 0:
			return testi.getString("AnalisiCorridoi.pass");
		case 1:
			return testi.getString("AnalisiCorridoi.trainNumber");
		case 2:
			return testi.getString("AnalisiCorridoi.margin");
		}
		return "";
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
        if (!show) return 1;
	    
		int n = 0;
		for (IDTreno idTreno : mapSpaziature.keySet())
		{
			SpaziatureTreno st = mapSpaziature.get(idTreno);
			n += st.getMargini().size();
		}
		return n;
	}

	@Override
	public int getColumnCount()
	{
		return 3;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
	    if (!show) return "...";
	    int i = 0;
        for (IDTreno idTreno : mapSpaziature.keySet())
        {
            SpaziatureTreno st = mapSpaziature.get(idTreno);
			if (rowIndex < i + st.getMargini().size())
			{
				// The train number is the same for all rows of a train, so it is returned without
				// locating the entry.
				if (columnIndex == 1)
					return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
				// Advances i from the block start to rowIndex to find the key at that position.
				// Column 0 gives that key and column 2 gives its margin.
				for (Integer pass : st.getMargini().keySet())
				{
					if (i == rowIndex)
						switch (columnIndex)
						{
						case 0:
							return pass;
						case 2:
							return st.getMargini().get(pass);
						default:
							return "";
						}
					i++;
				}
			}
			// Moves past a train whose block does not contain the row.
			i += st.getMargini().size();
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
