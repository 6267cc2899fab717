/*
 * Loads the simulation areas of one scenario from the database into a map keyed by area id.
 * mapAreeSimulazione runs three queries on one Statement in a fixed order: the areas, then their
 * località ids, then their polygon vertices. The second and third passes look areas up in the map
 * built by the first, so the first pass must run before them.
 */
package com.cymelia.circolato.creaListe;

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
  /**
   * Concatenated into each query's WHERE clause, so all three queries read the same scenario.
   */
  private int idScenario;


  public DBConnector(Connection con, int idScenario) {
    this.con = con;
    this.idScenario = idScenario;
  }

  public Map<Integer, AreaSimulazione> mapAreeSimulazione() {
    Map<Integer, AreaSimulazione> ret = new HashMap<Integer, AreaSimulazione>();
    try {
      Statement stmt = con.createStatement();
      ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");
      while (res.next()) {  
        AreaSimulazione zSim = new AreaSimulazione();
        zSim.descrizione = res.getString("Descrizione");
        zSim.idArea = res.getInt("IDAreaSimulazione");
        ret.put(zSim.idArea, zSim);
      }
      res.close();
      res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" "
              + "FROM \"tblLocalitaAreaSimulazione\" "
              + "JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") "
              + "WHERE \"IDScenario\"=" + idScenario + ";");
      while (res.next()) {
        // Column 2 is the area id. The join on tblAreaSimulazione keeps only rows for this
        // scenario's areas, which the first query put in the map.
        AreaSimulazione zSim = ret.get(res.getInt(2));
        zSim.localitaComprese.add(res.getInt(1));
      }
      res.close();

      // Rows come sorted by Progressivo, and each vertex is inserted at position Progressivo − 1:
      // Progressivo 1, 2, 3 go to positions 0, 1, 2 in that order.
      res = stmt.executeQuery("SELECT \"Progressivo\", \"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\", \"Latitudine\", \"Longitudine\" "
              + "FROM \"tblPoligonoAreaSimulazione\" "
              + "JOIN \"tblAreaSimulazione\" ON (\"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") "
              + "WHERE \"IDScenario\"=" + idScenario + " "
              + "ORDER BY \"Progressivo\";");
      while (res.next()) {
        AreaSimulazione zSim = ret.get(res.getInt(2));
        Posizione p = new Posizione();
        p.latitudine = res.getDouble(3);
        p.longitudine = res.getDouble(4);
        zSim.polilinea.add(res.getInt(1) - 1, p);
      }
      res.close();
      stmt.close();
    } catch (SQLException ex) {
      // On an SQL error the failure is logged and the map is returned as far as it got, so a
      // caller may receive a partial or empty map rather than an exception.
      Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
    }
    return ret;
  }

}
