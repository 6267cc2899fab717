/*
 * Records train timing deviations in the "tblCircolato" table and loads the simulation areas of
 * one scenario, together with their localities and polygon points. The caller supplies the JDBC
 * connection, and this class keeps using it without closing it. The scenario id is fixed at
 * construction and is used only when loading areas. Neither method lets an SQL error escape: each
 * logs it to "mainLogger", then either returns false or returns whatever areas were loaded before
 * the failure.
 */
package com.cymelia.importazioni.FNM;

import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.Posizione;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class DBConnector {
    private Connection con;
    private int idScenario;

    public DBConnector(Connection con, int idScenario) {
        this.con = con;
        this.idScenario = idScenario;
    }

    /**
     * Upserts one deviation keyed by train, pass and day, changing only the arrival or departure
     * value that ds.partenza selects and keeping the other one already stored. Returns true on
     * success and false after logging any SQL error.
     */
    protected boolean inserisciScostamento(DatiScostamento ds) {
        try {
            Integer differenzaArrivo = null;
            Integer differenzaPartenza = null;

            PreparedStatement pstmt = this.con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");

            pstmt.setInt(1, ds.idTreno);
            pstmt.setInt(2, ds.passaggio);
            pstmt.setInt(3, ds.giornata);

            ResultSet res = pstmt.executeQuery();

            // A row found here decides between the INSERT and UPDATE branches. Its current values
            // are kept so that the column not being written survives the write.
            boolean esiste = res.next();

            if (esiste) {
                // getInt returns 0 for SQL NULL, so wasNull restores null and an empty column
                // stays NULL instead of becoming 0.
                differenzaArrivo = res.getInt(1);
                if (res.wasNull()) {
                    differenzaArrivo = null;
                }

                differenzaPartenza = res.getInt(2);

                if (res.wasNull()) {
                    differenzaPartenza = null;
                }
            }

            pstmt.close();

            // Inserts only when no row exists yet for the key. An existing row is updated
            // instead.
            if (!esiste) {
                pstmt = this.con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");

                pstmt.setInt(1, ds.idTreno);
                pstmt.setInt(2, ds.passaggio);
                pstmt.setInt(3, ds.giornata);

                if (ds.partenza) {
                    differenzaPartenza = ds.differenza;
                } else {
                    differenzaArrivo = ds.differenza;
                }

                if (differenzaArrivo != null) {
                    pstmt.setInt(4, differenzaArrivo);
                } else {
                    pstmt.setNull(4, java.sql.Types.INTEGER);
                }

                if (differenzaPartenza != null) {
                    pstmt.setInt(5, differenzaPartenza);
                } else {
                    pstmt.setNull(5, java.sql.Types.INTEGER);
                }

                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(6, java.sql.Types.INTEGER);
                } else {
                    pstmt.setInt(6, ds.idBinarioPiazzamento);
                }

                pstmt.execute();
                pstmt.close();
            } else {
                pstmt = this.con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=? WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");

                // The key goes into placeholders 4 to 6 because the three SET placeholders come
                // first in the UPDATE text.
                pstmt.setInt(4, ds.idTreno);
                pstmt.setInt(5, ds.passaggio);
                pstmt.setInt(6, ds.giornata);

                // Merge example: the stored row has arrival 3 and departure NULL, and ds has
                // partenza=true and differenza=5. The UPDATE then writes arrival 3 and departure
                // 5.
                if (ds.partenza) {
                    differenzaPartenza = ds.differenza;
                } else {
                    differenzaArrivo = ds.differenza;
                }

                if (differenzaArrivo != null) {
                    pstmt.setInt(1, differenzaArrivo);
                } else {
                    pstmt.setNull(1, java.sql.Types.INTEGER);
                }

                if (differenzaPartenza != null) {
                    pstmt.setInt(2, differenzaPartenza);
                } else {
                    pstmt.setNull(2, java.sql.Types.INTEGER);
                }

                // The track column is always overwritten from ds, so a null idBinarioPiazzamento
                // clears any stored track.
                if (ds.idBinarioPiazzamento == null) {
                    pstmt.setNull(3, java.sql.Types.INTEGER);
                } else {
                    pstmt.setInt(3, ds.idBinarioPiazzamento);
                }

                pstmt.execute();
                pstmt.close();
            }

        } catch (PSQLException ex) {
            // PSQLException is a subclass of SQLException, so it must be caught first to log the
            // key of the failing row.
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }

        return true;
    }

    /**
     * Builds a map from IDAreaSimulazione to each area of the scenario. The area query must run
     * first because the locality and polygon rows look their area up in this map.
     */
    public Map<Integer, AreaSimulazione> mapAreeSimulazione() {
        Map<Integer, AreaSimulazione> ret = new HashMap<>();

        try {
            Statement stmt = this.con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + this.idScenario + ";");

            while (res.next()) {
                AreaSimulazione zSim = new AreaSimulazione();
                zSim.descrizione = res.getString("Descrizione");
                zSim.idArea = res.getInt("IDAreaSimulazione");

                ret.put(zSim.idArea, zSim);
            }

            res.close();

            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + this.idScenario + ";");

            while (res.next()) {
                // Joining on tblAreaSimulazione with the same scenario filter keeps only
                // localities of areas loaded above, so this lookup finds an entry.
                AreaSimulazione zSim = ret.get(res.getInt(2));

                zSim.localitaComprese.add(res.getInt(1));
            }

            res.close();

            // ORDER BY Progressivo delivers each area's points in ascending order, so they are
            // added in sequence.
            res = stmt.executeQuery("SELECT \"Progressivo\", \"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\", \"Latitudine\", \"Longitudine\" FROM \"tblPoligonoAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + this.idScenario + " ORDER BY \"Progressivo\";");

            while (res.next()) {
                AreaSimulazione zSim = ret.get(res.getInt(2));
                Posizione p = new Posizione();

                p.latitudine = res.getDouble(3);
                p.longitudine = res.getDouble(4);

                // Progressivo is converted to a zero-based position, so Progressivo 1 becomes
                // index 0.
                zSim.polilinea.add(res.getInt(1) - 1, p);
            }

            res.close();
            stmt.close();
        } catch (SQLException ex) {
            // A failure part-way leaves the areas read so far in the map, and that map is still
            // returned.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return ret;
    }
}
