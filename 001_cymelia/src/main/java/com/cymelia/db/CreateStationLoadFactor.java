/*
 * Applies a one-off PostgreSQL schema change in a single transaction. It creates a sequence and
 * tblStationLoadFactor, and seeds that table with each location type id and its description for
 * the first mandatory code type. It then adds a not-null foreign key column to tblLocalita, filled
 * from each row's location type. Last, it repoints tblTDSMinimo and its history table from
 * IDTipoLocalita to the new table. On an SQLException it logs, rolls back, closes the connection
 * and returns false.
 */
package com.cymelia.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Crea in db lo StationLoadFactor.
 */
public class CreateStationLoadFactor {

	private Connection con;
	/**
	 * Stores the caller's auto-commit setting so that both commit and rollback can restore it.
	 */
	private boolean wasAutoCommit;
		
	public CreateStationLoadFactor(Connection con) {
		this.con = con;
	}
	
	public boolean create() {
		try{
			
			// Must come first so that every statement below commits or rolls back together.
			// Otherwise a failure partway through would leave a half-changed schema.
			iniziaTransazione();
					
			// create sequence
			Statement stmt = con.createStatement();
			stmt.execute("CREATE SEQUENCE public.\"tblStationLoadFactor_IDStationLoadFactor_seq\" START WITH 1 INCREMENT BY 1 NO MINVALUE NO MAXVALUE CACHE 1;");
			stmt.close();
			
			// create table
			stmt = con.createStatement();
			stmt.execute("CREATE TABLE \"tblStationLoadFactor\" (\"IDStationLoadFactor\" integer DEFAULT nextval('\"tblStationLoadFactor_IDStationLoadFactor_seq\"'::regclass) NOT NULL, \"Descrizione\" text NOT NULL, CONSTRAINT \"tblStationLoadFactor_pkey\" PRIMARY KEY (\"IDStationLoadFactor\"));");
			stmt.close();
			
			// insert all from tblTipoLocalita
			stmt = con.createStatement();
			// The subquery takes the lowest IDTipoCodice among mandatory code types. The seeded
			// ids are the location type ids, so values later copied or renamed from IDTipoLocalita
			// stay valid keys in the new table.
			ResultSet rs = stmt.executeQuery("SELECT TTL.\"IDTipoLocalita\", TTLC.\"Descrizione\" FROM \"tblTipoLocalita\" TTL JOIN \"tblTipoLocalitaCodice\" TTLC ON TTL.\"IDTipoLocalita\" = TTLC.\"IDTipoLocalita\" WHERE TTLC.\"IDTipoCodice\" = (SELECT \"IDTipoCodice\" FROM \"tblTipoCodice\" WHERE \"Obbligatorio\" = TRUE ORDER BY \"IDTipoCodice\" LIMIT 1)");
			boolean addedVals = false;
			while(rs.next()){
				addedVals = true;
				int id = rs.getInt(1);
				String desc = rs.getString(2);
				// Rows are inserted with explicit ids, which does not advance the sequence.
				PreparedStatement ps = con.prepareStatement("INSERT INTO \"tblStationLoadFactor\" VALUES (?, ?);");
				ps.setInt(1, id);
				ps.setString(2, desc);
				ps.executeUpdate();
				ps.close();
			}
			stmt.close();
			
			// reset sequence
			if(addedVals){
				stmt = con.createStatement();
				stmt.execute("SELECT setval('\"tblStationLoadFactor_IDStationLoadFactor_seq\"', MAX(\"IDStationLoadFactor\")) FROM public.\"tblStationLoadFactor\";");
				stmt.close();
			}
			
			// add to tblLocalita
			stmt = con.createStatement();
			// The column is added as nullable, filled, and only then set NOT NULL. Existing rows
			// would otherwise break the constraint.
			stmt.execute("ALTER TABLE \"tblLocalita\" ADD COLUMN \"IDStationLoadFactor\" integer;");
			stmt.close();

			// update the database from tblLocalita
			stmt = con.createStatement();
			rs = stmt.executeQuery("SELECT \"IDLocalita\", \"IDTipoLocalita\" FROM \"tblLocalita\"");
			while(rs.next()){
				int idLoc = rs.getInt(1);
				int idTipoLoc = rs.getInt(2);
				PreparedStatement ps = con.prepareStatement("UPDATE \"tblLocalita\" SET \"IDStationLoadFactor\" = ? WHERE \"IDLocalita\" = ?;");
				// Each location's load factor id is its location type id, which matches the seeded
				// keys.
				ps.setInt(1, idTipoLoc);
				ps.setInt(2, idLoc);
				ps.executeUpdate();
				ps.close();
			}
			stmt.close();
			
			// set to not null
			stmt = con.createStatement();
			stmt.execute("ALTER TABLE \"tblLocalita\" ALTER COLUMN \"IDStationLoadFactor\" SET NOT NULL;");
			stmt.close();
			
			// add the constraint
			stmt = con.createStatement();
			// This succeeds only if every location type in tblLocalita was seeded by the earlier
			// select.
			stmt.execute("ALTER TABLE \"tblLocalita\" ADD CONSTRAINT \"tblLocalita_IDStationLoadFactor_fkey\" FOREIGN KEY (\"IDStationLoadFactor\") REFERENCES \"tblStationLoadFactor\"(\"IDStationLoadFactor\");");
			stmt.close();
			
			// change tblTDSMinimo & tblTDSMinimo_Storico to IDStationLoadFactor
			stmt = con.createStatement();
			stmt.execute("ALTER TABLE \"tblTDSMinimo\" RENAME COLUMN \"IDTipoLocalita\" TO \"IDStationLoadFactor\";");
			stmt.close();
			
			stmt = con.createStatement();
			stmt.execute("ALTER TABLE \"tblTDSMinimo_Storico\" RENAME COLUMN \"IDTipoLocalita\" TO \"IDStationLoadFactor\";");
			stmt.close();
			
			stmt = con.createStatement();
			// Only tblTDSMinimo has its foreign key replaced. The history table is only renamed.
			stmt.execute("ALTER TABLE \"tblTDSMinimo\" DROP CONSTRAINT \"tblTDSMinimo_IDTipoLocalita_fkey\";");
			stmt.close();
			
			stmt = con.createStatement();
			stmt.execute("ALTER TABLE \"tblTDSMinimo\" ADD CONSTRAINT \"tblTDSMinimo_IDStationLoadFactor_fkey\" FOREIGN KEY (\"IDStationLoadFactor\") REFERENCES \"tblStationLoadFactor\"(\"IDStationLoadFactor\");;");
			stmt.close();
			
			terminaTransazione();
			return true;
		}catch (SQLException ex) {
            // The rollback undoes every change made since the transaction began, and the
            // connection is then closed.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                rollback();
                con.close();
            } catch (SQLException ex2) {
            	Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex2);
            }
            return false;
        }
	}
	
	private void iniziaTransazione() throws SQLException {
		wasAutoCommit = con.getAutoCommit();
		con.setAutoCommit(false);
	}
	private void terminaTransazione() throws SQLException {
		con.commit();
		con.setAutoCommit(wasAutoCommit);
	}
	private void rollback() throws SQLException {
		con.rollback();
		con.setAutoCommit(wasAutoCommit);
	}
}
