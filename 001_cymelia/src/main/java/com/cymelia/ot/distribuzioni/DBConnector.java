/*
 * Reads scenario data from a SQL database through a connection it is given. One query pair loads
 * the simulation areas of the configured scenario together with the localities in each area. The
 * other counts, for one train passage over a range of days, how often each delay deviation occurs.
 * Both methods catch SQLException, log it to "mainLogger" and return whatever they have built so
 * far, which may be empty.
 */
package com.cymelia.ot.distribuzioni;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.AreaSimulazione;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {

    private Connection con;
    /**
     * Filters both area queries; the circulation query does not use it.
     */
    private int idScenario;

    public DBConnector(Connection con, int idScenario) {
        this.con = con;
        this.idScenario = idScenario;
    }

    public Map<Integer, AreaSimulazione> leggiAreeSimulazione() {
        Map<Integer, AreaSimulazione> ret = new HashMap<Integer, AreaSimulazione>();

        try {
            Statement stmt = con.createStatement();
            // The scenario id is an int, so joining it straight into the SQL text only ever
            // inserts digits.
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");

            while (res.next()) {
                AreaSimulazione sSim = new AreaSimulazione();
                sSim.descrizione = res.getString("Descrizione");
                sSim.idArea = res.getInt("IDAreaSimulazione");
                ret.put(sSim.idArea, sSim);
            }

            res.close();

            // Joins to tblAreaSimulazione so that only links to areas of this scenario are
            // returned; column 1 is the locality id and column 2 is the area id.
            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + idScenario + ";");

            while (res.next()) {
                // The first query loaded every area of the same scenario, so each link row finds
                // its area in ret.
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

    /**
     * Returns a histogram that maps each deviation value to the number of rows with that value.
     * Rows are limited to the train, the passage and the inclusive day range in SQL, and then to
     * the days in giornateOK. With datoSosta, the value is departure minus arrival deviation,
     * taken only when the arrival deviation lies strictly between taglioSosteBottom and
     * taglioSosteTop; otherwise it is the departure deviation.
     */
    public Map<Double, Integer> leggiDatiCircolato(IDTreno idTreno, int passaggio, boolean datoSosta, int giornoInizio, int giornoFine, Set<Integer> giornateOK, int taglioSosteTop, int taglioSosteBottom) {
        Map<Double, Integer> risultato = new HashMap<Double, Integer>();

        try {

            String query = "SELECT \"DifferenzaPartenza\", \"DifferenzaArrivo\", \"Giornata\" FROM \"tblCircolato\" WHERE (\"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?)";

            PreparedStatement pstmt = con.prepareStatement(query);

            pstmt.setInt(1, idTreno.getIDTreno());
            pstmt.setInt(2, passaggio);
            pstmt.setInt(3, giornoInizio);
            pstmt.setInt(4, giornoFine);

            ResultSet res = pstmt.executeQuery();

            while (res.next()) {
                // getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing value
                // apart from a real zero.
                Integer deviazionePartenza = res.getInt(1);

                if (res.wasNull()) {
                    deviazionePartenza = null;
                }

                Integer deviazioneArrivo = res.getInt(2);

                if (res.wasNull()) {
                    deviazioneArrivo = null;
                }

                Double deviazione = null;

                if (datoSosta) {
                    if (deviazioneArrivo != null
                            && deviazionePartenza != null
                            && deviazioneArrivo < taglioSosteTop
                            && deviazioneArrivo > taglioSosteBottom) {
                        // Example: arrival 3 and departure 5, with bounds -10 and 10, gives 2.0.
                        // Arrival 10 with top bound 10 is left out.
                        deviazione = new Double(deviazionePartenza - deviazioneArrivo);
                    }
                } else {
                    if (deviazionePartenza != null) {
                        deviazione = new Double(deviazionePartenza);
                    }
                }

                if (deviazione != null) {

                    int giornata = res.getInt(3);

                    if (giornateOK.contains(giornata)) {
                        // Remove and put again increments the count: if 2.0 occurs on three
                        // allowed days, the map ends with 2.0 mapped to 3.
                        Integer occorrenze = risultato.remove(deviazione);

                        if (occorrenze == null) {
                            risultato.put(deviazione, 1);
                        } else {
                            occorrenze++;
                            risultato.put(deviazione, occorrenze);
                        }
                    }
                }
            }

            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return risultato;
    }
}
