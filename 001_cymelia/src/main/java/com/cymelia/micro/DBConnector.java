/*
 * Loads the simulation areas of one scenario, with their included locations and boundary polygon,
 * through three queries on one Statement. The first query fills the map keyed by area id. The next
 * two look areas up in that map, so it must be filled first. On SQLException the error is logged
 * and whatever was loaded so far is returned.
 */
package com.cymelia.micro;

import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.Posizione;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {

	private Connection con;
	private int idScenario;

	public DBConnector(Connection c,int idScenario)
	{
		con = c;
		this.idScenario = idScenario;
	}
	
	protected Map<Integer, AreaSimulazione> mapAreeSimulazione()
	{
		Map<Integer, AreaSimulazione> ret = new HashMap<>();

		try
		{
			Statement stmt = con.createStatement();
			// idScenario is an int, so concatenating it inserts a plain numeric literal.
			ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";"); 
			
			while(res.next())
			{
				AreaSimulazione zSim = new AreaSimulazione();
				zSim.descrizione = res.getString("Descrizione");
				zSim.idArea = res.getInt("IDAreaSimulazione");
				
				ret.put(zSim.idArea, zSim);
			}
			
			res.close();
			
			res = stmt.executeQuery(
					"SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + idScenario + ";");
			
			while(res.next())
			{
				// The join and WHERE keep only areas of this scenario, the same set loaded above.
				AreaSimulazione zSim = ret.get(res.getInt(2));
				zSim.localitaComprese.add(res.getInt(1));
			}
			
			res.close();
			
			res = stmt.executeQuery(
					"SELECT \"Progressivo\", \"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\", \"Latitudine\", \"Longitudine\" FROM \"tblPoligonoAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + idScenario + " ORDER BY \"Progressivo\";");
			
			while(res.next())
			{
				AreaSimulazione zSim = ret.get(res.getInt(2));
				
				Posizione p = new Posizione();
				p.latitudine = res.getDouble(3);
				p.longitudine = res.getDouble(4);
				
				// Progressivo is 1-based, and ORDER BY makes points arrive ascending: Progressivo
				// 1, 2, 3 of an area go to indexes 0, 1, 2 of its polilinea.
				zSim.polilinea.add(res.getInt(1)-1, p);
			}
			
			res.close();
			stmt.close();
		}
		catch (SQLException ex)
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}

		return ret;
	}
	
}
