/*
 * Reads the simulation areas of one scenario through a JDBC connection that it is given and leaves
 * open. The first query builds the areas keyed by id, and the second adds locality ids to each
 * area through a join filtered on the same scenario. Both queries share one Statement, so the
 * first ResultSet is closed before the second query runs.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.ot.AreaSimulazione;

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

    public DBConnector(Connection con, int idScenario) {
        this.con = con;
        this.idScenario=idScenario;
    }

    public Map<Integer, AreaSimulazione> leggiAreeSimulazione () {
        Map<Integer, AreaSimulazione> ret=new HashMap<>();
        try {
            Statement stmt = con.createStatement();
            // The quoted identifiers keep their exact case, so the table and column names in the
            // database must match them as written.
            ResultSet res=stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"="+idScenario+";");
            while (res.next()) {
                AreaSimulazione sSim = new AreaSimulazione();
                sSim.descrizione = res.getString("Descrizione");
                sSim.idArea = res.getInt("IDAreaSimulazione");
                ret.put(sSim.idArea, sSim);
            }
            res.close();
            res=stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"="+idScenario+";");
            while (res.next()) {
                // Column 2 is the area id and column 1 is the locality. The join with the same
                // scenario filter means every area id found here was already loaded by the first
                // query.
                AreaSimulazione sSim=ret.get(res.getInt(2));
                sSim.localitaComprese.add(res.getInt(1));
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            // On an SQL error, the map is returned with whatever areas and localities were read
            // before the failure.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret;
    }
}
