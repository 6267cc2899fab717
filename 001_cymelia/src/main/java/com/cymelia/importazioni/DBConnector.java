/*
 * Reads the planned timetable and writes observed deviations to tblCircolato over a JDBC
 * connection supplied by the caller. inserisciScostamento merges one arrival or departure
 * deviation into the row keyed by train, passage and day, and keeps the other deviation already
 * stored there. leggiTimetable loads every timetable row. Both methods log failures to mainLogger
 * and report them through their return value instead of throwing.
 */
package com.cymelia.importazioni;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class DBConnector
{

    /**
     * Supplied by the caller and never closed by this class.
     */
    private Connection con;
    private int idScenario;

    protected DBConnector(Connection c, int idScenario)
    {
        this.con = c;
        this.idScenario = idScenario;
    }

    /**
     * Returns true once the row is inserted or updated, and false after logging any SQL error.
     */
    protected boolean inserisciScostamento(DatiScostamento ds)
    {
        try
        {
            Integer differenzaArrivo = null;
            Integer differenzaPartenza = null;
            PreparedStatement pstmt = con.prepareStatement("SELECT \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?)");
            pstmt.setInt(1, ds.idTreno);
            pstmt.setInt(2, ds.passaggio);
            pstmt.setInt(3, ds.giornata);
            ResultSet res = pstmt.executeQuery();
            // Only the first row returned is read.
            boolean esiste = res.next();
            if (esiste)
            {
                // getInt returns 0 for SQL NULL, so wasNull restores null, while a stored
                // deviation of 0 stays 0.
                differenzaArrivo = res.getInt(1);
                if (res.wasNull())
                {
                    differenzaArrivo = null;
                }
                differenzaPartenza = res.getInt(2);
                if (res.wasNull())
                {
                    differenzaPartenza = null;
                }
            }
            pstmt.close();
            // The INSERT is attempted only when no row exists for this key; an existing row, even
            // one whose two deviations are both NULL, is updated instead.
            if (!esiste)
            {
                pstmt = con.prepareStatement("INSERT INTO \"tblCircolato\"(\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");
                pstmt.setInt(1, ds.idTreno);
                pstmt.setInt(2, ds.passaggio);
                pstmt.setInt(3, ds.giornata);
                // No row exists yet, so the deviation of the other kind is written as NULL.
                if (ds.partenza)
                {
                    differenzaPartenza = ds.differenza;
                } else
                {
                    differenzaArrivo = ds.differenza;
                }
                if (differenzaArrivo != null)
                {
                    pstmt.setInt(4, differenzaArrivo);
                } else
                {
                    pstmt.setNull(4, Types.INTEGER);
                }
                if (differenzaPartenza != null)
                {
                    pstmt.setInt(5, differenzaPartenza);
                } else
                {
                    pstmt.setNull(5, Types.INTEGER);
                }
                if (ds.idBinarioPiazzamento == null)
                {
                    pstmt.setNull(6, Types.INTEGER);
                } else
                {
                    pstmt.setInt(6, ds.idBinarioPiazzamento);
                }
                pstmt.execute();
                pstmt.close();
                return true;
            } else
            {
                pstmt = con.prepareStatement("UPDATE \"tblCircolato\" SET \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?, \"IDBinarioStazione\"=? WHERE (\"IDTreno\"=? AND \"Passaggio\"=? AND \"Giornata\"=?);");
                // The key takes placeholders 4 to 6 because the three SET columns come first.
                pstmt.setInt(4, ds.idTreno);
                pstmt.setInt(5, ds.passaggio);
                pstmt.setInt(6, ds.giornata);
                // Only this event's kind is replaced and the other keeps its stored value, e.g. a
                // row with arrival 120 and departure NULL, given departure 180, is written with
                // arrival 120 and departure 180.
                if (ds.partenza)
                {
                    differenzaPartenza = ds.differenza;
                } else
                {
                    differenzaArrivo = ds.differenza;
                }
                if (differenzaArrivo != null)
                {
                    pstmt.setInt(1, differenzaArrivo);
                } else
                {
                    pstmt.setNull(1, Types.INTEGER);
                }
                if (differenzaPartenza != null)
                {
                    pstmt.setInt(2, differenzaPartenza);
                } else
                {
                    pstmt.setNull(2, Types.INTEGER);
                }
                // The track column is overwritten on every update, with NULL when the new record
                // has no track.
                if (ds.idBinarioPiazzamento == null)
                {
                    pstmt.setNull(3, Types.INTEGER);
                } else
                {
                    pstmt.setInt(3, ds.idBinarioPiazzamento);
                }
                pstmt.execute();
                pstmt.close();
                return true;
            }

        } catch (PSQLException ex)
        {
            // PSQLException extends SQLException, so it must be caught first; its log line names
            // the key that failed.
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
            return false;
        } catch (SQLException ex)
        {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Rows come ordered by train, then passage; the method returns null, not an empty list, when
     * the query fails.
     */
    protected LinkedList<DatiTimetable> leggiTimetable()
    {
        try
        {
            LinkedList<DatiTimetable> tt = new LinkedList<DatiTimetable>();
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblTimetable\" ORDER BY \"IDTreno\",\"IDPassaggio\"" + ";");
            while (res.next())
            {
                DatiTimetable dt = new DatiTimetable();
                dt.idTreno = res.getInt("IDTreno");
                dt.idFamiglia = res.getInt("IDFamiglia");
                dt.passaggio = res.getInt("IDPassaggio");
                // getInt yields 0 for a NULL time, since these fields are primitive ints.
                dt.oraArrivo = res.getInt("OrarioArrivo");
                dt.oraPartenza = res.getInt("OrarioPartenza");
                dt.idBinario = res.getInt("Binario");
                // A track of 0, whether stored as 0 or as NULL, becomes null, meaning no track.
                if (dt.idBinario == 0)
                {
                    dt.idBinario = null;
                }
                dt.costo = res.getInt("Costo");
                tt.add(dt);
            }
            res.close();
            stmt.close();
            return tt;
        } catch (SQLException ex)
        {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
