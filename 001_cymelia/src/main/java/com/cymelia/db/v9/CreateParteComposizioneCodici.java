/*
 * Replaces the single description column of tblParteComposizione with a table holding one
 * description per code type. create() builds tblParteComposizioneCodice and copies every part's
 * current description into one row for each code type. It then drops the old column and adds a
 * nullable CategoriaVeicolo text column. All of these steps run in one transaction, opened by
 * iniziaTransazione and ended by terminaTransazione or rollback, and both restore the connection's
 * earlier auto-commit mode. create() reports success as a boolean instead of throwing, so its
 * caller decides how to fail.
 */
package com.cymelia.db.v9;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateParteComposizioneCodici
{
    private Connection con;
    private boolean wasAutoCommit;

    public CreateParteComposizioneCodici(Connection con)
    {
        this.con = con;
    }

    public boolean create()
    {
        try
        {
            iniziaTransazione();
            Statement stmt = con.createStatement();
            // The composite key allows one description per part and code type; the copy below
            // meets both foreign keys because its ids are read from the tables they reference.
            stmt.execute("CREATE TABLE public.\"tblParteComposizioneCodice\" ("
                    + "\"IDParteComposizione\" integer NOT NULL, "
                    + "\"IDTipoCodice\" integer NOT NULL, "
                    + "\"Descrizione\" "
                    + "text NOT NULL, "
                    + "CONSTRAINT \"tblParteComposizioneCodice_pkey\" "
                    + "PRIMARY KEY (\"IDParteComposizione\", \"IDTipoCodice\"), "
                    + "CONSTRAINT \"tblParteComposizioneCodice_IDParteComposizione_fkey\" "
                    + "FOREIGN KEY (\"IDParteComposizione\") "
                    + "REFERENCES public.\"tblParteComposizione\" (\"IDParteComposizione\"), "
                    + "CONSTRAINT \"tblParteComposizioneCodice_IDTipoCodice_fkey\" "
                    + "FOREIGN KEY (\"IDTipoCodice\") "
                    + "REFERENCES public.\"tblTipoCodice\" (\"IDTipoCodice\")"
                    + ");");
            stmt.close();

            stmt = con.createStatement();

            ResultSet rs = stmt.executeQuery("SELECT \"IDParteComposizione\", \"Descrizione\" FROM \"tblParteComposizione\";");
            // Descriptions must be read here, before the column is dropped further down; a null
            // description fails the NOT NULL insert and sends control to the rollback.
            HashMap<Integer, String> descrizioniEsistenti = new HashMap<>();
            while (rs.next())
            {
                descrizioniEsistenti.put(rs.getInt(1), rs.getString(2));
            }

            stmt.close();
            stmt = con.createStatement();

            HashSet<Integer> setTipiCodice = new HashSet<>();
            rs = stmt.executeQuery("SELECT \"IDTipoCodice\" FROM public.\"tblTipoCodice\";");
            while (rs.next())
            {
                setTipiCodice.add(rs.getInt(1));
            }
            stmt.close();

            PreparedStatement ps = con.prepareStatement("INSERT INTO "
                    + "\"tblParteComposizioneCodice\" "
                    + "(\"IDParteComposizione\", \"IDTipoCodice\", \"Descrizione\") "
                    + "VALUES (?, ?, ?);");
            // Cross product: for example, 3 parts and 2 code types give 6 rows, with each part's
            // text repeated under both types. With no code types nothing is inserted, yet the
            // column drop below still runs.
            for (Map.Entry<Integer, String> eis : descrizioniEsistenti.entrySet())
            {
                ps.setInt(1, eis.getKey());
                ps.setString(3, eis.getValue());
                for (int tc : setTipiCodice)
                {
                    ps.setInt(2, tc);
                    ps.executeUpdate();
                }
            }
            ps.close();

            stmt = con.createStatement();
            // Runs only after the copy, so the descriptions already live in the new table when the
            // column disappears.
            stmt.execute("ALTER TABLE public.\"tblParteComposizione\" DROP COLUMN \"Descrizione\";");
            stmt.close();

            stmt = con.createStatement();
            stmt.execute("ALTER TABLE public.\"tblParteComposizione\" ADD COLUMN \"CategoriaVeicolo\" text;");
            stmt.close();

            terminaTransazione();
            return true;
        }
        catch (SQLException ex)
        {
            // Any SQL error rolls the transaction back, and the method then falls through to
            // return false.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try
            {
                rollback();
                con.close();
            }
            catch (SQLException ex2)
            {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex2);
            }
        }
        return false;
    }

    /**
     * Saves the current auto-commit mode so terminaTransazione and rollback can put it back once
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
