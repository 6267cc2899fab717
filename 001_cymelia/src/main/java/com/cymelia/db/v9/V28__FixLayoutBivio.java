/*
 * Reads every arc, every existing arc-locality row and every junction route, and groups them per
 * locality in DatiLocalitaMigration objects. For each route it rewrites the side-S rows of the
 * route's incoming and outgoing arcs at the junction locality. All reads finish before any write,
 * and everything runs in one transaction. On an SQLException the transaction is rolled back and an
 * exception is thrown, so Flyway fails the migration.
 */
package com.cymelia.db.v9;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/**
 * Aggiorna tblArcoLocalita in modo che ogni arco che appartiene a un itinerario di bivio abbia posizione distinta
 * sul lato S della località.
 */
public class V28__FixLayoutBivio extends BaseJavaMigration
{

    private Connection con;
    private boolean wasAutoCommit;

    @Override
    public void migrate(Context context) throws Exception
    {
        try
        {
            con = context.getConnection();

            // raccolta dati sugli archi, raggruppati per località estrema
            iniziaTransazione();
            Statement stmt = con.createStatement();
            HashMap<Integer, DatiLocalitaMigration> mapLocalita = new HashMap<>();
            ResultSet rSet = stmt.executeQuery("SELECT \"IDArco\", \"IDProvenienza\", \"IDDestinazione\" "
                    + "FROM \"tblArco\";");
            // Each arc is registered under both its origin and its destination, and a locality
            // entry is created the first time it appears. This loop must finish before existing
            // rows are matched, because aggiungiArcoLocalita needs the arc to be registered
            // already.
            while (rSet.next())
            {
                DatiArcoMigration da = new DatiArcoMigration(rSet.getInt(1), rSet.getInt(2), rSet.getInt(3));
                DatiLocalitaMigration dl = mapLocalita.get(da.getIDLocOrigine());
                if (dl == null)
                {
                    dl = new DatiLocalitaMigration(da.getIDLocOrigine());
                    mapLocalita.put(dl.getIdLocalita(), dl);
                }
                dl.aggiungiArco(da);
                dl = mapLocalita.get(da.getIDLocDestinazione());
                if (dl == null)
                {
                    dl = new DatiLocalitaMigration(da.getIDLocDestinazione());
                    mapLocalita.put(dl.getIdLocalita(), dl);
                }
                dl.aggiungiArco(da);
            }
            rSet.close();
            // raccolta dei dati esistenti di ArcoLocalita
            rSet = stmt.executeQuery("SELECT \"IDArco\", \"IDLocalita\", \"Lato\", \"Posizione\" "
                    + "FROM \"tblArcoLocalita\";");
            while (rSet.next())
            {
                DatiArcoLocalitaMigration dal = new DatiArcoLocalitaMigration(rSet.getInt(1), rSet.getInt(2),
                        rSet.getInt(4), rSet.getString(3));
                // Precondition: each tblArcoLocalita row names a locality at an end of some arc,
                // and an arc that ends there; otherwise dl is null or the check in
                // aggiungiArcoLocalita throws.
                DatiLocalitaMigration dl = mapLocalita.get(dal.getIdLocalita());
                dl.aggiungiArcoLocalita(dal);
            }
            rSet.close();
            // raccolta dei dati esistenti di itinerariBivio
            rSet = stmt.executeQuery("SELECT \"IDArcoIn\", \"IDArcoOut\", \"tblArco\".\"IDDestinazione\" FROM "
                    + "\"tblItinerariBivio\" JOIN \"tblArco\" ON "
                    + "(\"tblItinerariBivio\".\"IDArcoIn\"=\"tblArco\".\"IDArco\");");
            // The junction locality is the destination of the incoming arc, which the join on
            // IDArcoIn supplies as column 3.
            HashSet<DatiItinerarioBivioMigration> itinerariBivioDefiniti = new HashSet<>();
            while (rSet.next())
            {
                itinerariBivioDefiniti.add(new DatiItinerarioBivioMigration(rSet.getInt(3), rSet.getInt(1),
                        rSet.getInt(2)));
            }
            rSet.close();

            // aggiornamento tabella archi-località
            PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM public.\"tblArcoLocalita\" WHERE "
                    + "\"IDArco\"=? AND \"IDLocalita\"=?;");
            PreparedStatement pstmtIns = con.prepareStatement("INSERT INTO public.\"tblArcoLocalita\" "
                    + "(\"IDArco\", \"IDLocalita\", \"Lato\", \"Posizione\") VALUES (?, ?, ?, ?);");
            // For each route the locality's full set of rewritten rows is computed, but only the
            // rows for that route's two arcs are written; other arcs at the locality keep their
            // rows unless another route names them.
            for (DatiItinerarioBivioMigration ibm : itinerariBivioDefiniti)
            {
                DatiLocalitaMigration dl = mapLocalita.get(ibm.getIdLocalita());
                Set<DatiArcoLocalitaMigration> sdal = dl.getDatiArcoLocalitaDaModificare();
                for (DatiArcoLocalitaMigration dal : sdal)
                {
                    if (dal.getIdArco() == ibm.getIdArcoIn() || dal.getIdArco() == ibm.getIdArcoOut())
                    {
                        // Delete then insert replaces the row for this arc and locality; for a
                        // pending arc the delete matches nothing and the insert adds its first
                        // row. An arc shared by several routes at one locality is rewritten with
                        // the same values each time, because the in-memory data is never updated.
                        pstmtDel.setInt(1, dal.getIdArco());
                        pstmtDel.setInt(2, dal.getIdLocalita());
                        pstmtDel.executeUpdate();
                        pstmtIns.setInt(1, dal.getIdArco());
                        pstmtIns.setInt(2, dal.getIdLocalita());
                        pstmtIns.setString(3, dal.getLato());
                        pstmtIns.setInt(4, dal.getPos());
                        pstmtIns.executeUpdate();
                    }
                }
            }
            pstmtDel.close();
            pstmtIns.close();

            stmt.close();

            terminaTransazione();
        }
        catch (SQLException ex)
        {
            // The rollback undoes every delete and insert made so far; if the rollback itself
            // fails, that error is only logged before the migration fails.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try
            {
                rollback();
            }
            catch (SQLException ex2)
            {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex2);
            }
            throw new Exception("Migration failed");
        }

    }

    /**
     * Saves the current auto-commit mode so terminaTransazione and rollback can restore it once
     * the single transaction ends.
     */
    private void iniziaTransazione() throws SQLException
    {
        wasAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
    }

    private void terminaTransazione() throws SQLException
    {
        con.commit();
        con.setAutoCommit(wasAutoCommit);
    }

    private void rollback() throws SQLException
    {
        con.rollback();
        con.setAutoCommit(wasAutoCommit);
    }

}
