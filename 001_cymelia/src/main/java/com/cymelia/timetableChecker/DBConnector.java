/*
 * Loads the simulation areas of one scenario from the database, using a connection supplied by the
 * caller that this class never closes.
 */
package com.cymelia.timetableChecker;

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
        this.idScenario = idScenario;
    }

    /**
     * Runs two queries on one statement. The first builds the map from area id to area. The second
     * adds each locality id to its area, so it must run after the first because it looks each area
     * up in that map; joining on the same scenario keeps those ids present in the map. On an
     * SQLException the error is logged and whatever was read so far is returned, so the map may be
     * empty or only partly filled.
     */
    public Map<Integer, AreaSimulazione> leggiAreeSimulazione() {
        Map<Integer, AreaSimulazione> ret = new HashMap<>();
        try {
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                AreaSimulazione sSim = new AreaSimulazione();
                sSim.descrizione = res.getString("Descrizione");
                sSim.idArea = res.getInt("IDAreaSimulazione");
                ret.put(sSim.idArea, sSim);
            }
            res.close();
            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                AreaSimulazione sSim = ret.get(res.getInt(2));
                sSim.localitaComprese.add(res.getInt(1));
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return ret;
    }
}
