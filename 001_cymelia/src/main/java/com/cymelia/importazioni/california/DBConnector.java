/*
 * Writes CaliforniaRow values into tblCircolato as an upsert keyed by train, pass and day. Each
 * call runs in its own transaction and restores the connection's autocommit mode afterwards. The
 * neighbouring rows decide how missing arrival or departure differences are filled.
 */
package com.cymelia.importazioni.california;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {

	private Connection con;
	private int idScenario;

	public DBConnector(Connection con, int idScenario) {
		this.con = con;
		this.idScenario = idScenario;
	}

	void insertActualData(CaliforniaRow rowToInsert, CaliforniaRow nextRow, CaliforniaRow prevRow) {
		try {

			if (rowToInsert == null)
				return;

			boolean autoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			try {

				Integer diffArrivo = rowToInsert.getDifferenzaArrivo();
				Integer diffPart = rowToInsert.getDifferenzaPartenza();

				// A first stop of its train-day takes its departure difference as arrival, and a
				// last stop takes its arrival as departure. Order matters here: a row standing
				// alone with arrival 2 and departure 5 ends with both set to 5.
				if (prevRow == null || prevRow.isSameTrainDay(rowToInsert) == false) diffArrivo = diffPart;
				if (nextRow == null || nextRow.isSameTrainDay(rowToInsert) == false) diffPart = diffArrivo;

				// There is nothing to write; the finally block still restores autocommit.
				if (diffArrivo == null && diffPart == null) {
					return;
				}

				PreparedStatement pstmt = con.prepareStatement(
						"INSERT INTO \"tblCircolato\" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\") " +
								"VALUES (?, ?, ?, ?, ?)" +
								"ON CONFLICT(\"IDTreno\", \"Passaggio\", \"Giornata\") DO UPDATE SET " +
								"\"IDTreno\" = ?, \"Passaggio\"=?, \"Giornata\"=?, \"DifferenzaArrivo\"=?, \"DifferenzaPartenza\"=?;");

				pstmt.setInt(1, rowToInsert.getIdTreno());
				// Parameters 6 to 10 repeat 1 to 5 for the DO UPDATE SET part of the statement.
				pstmt.setInt(6, rowToInsert.getIdTreno());
				pstmt.setInt(2, rowToInsert.getPassaggio());
				pstmt.setInt(7, rowToInsert.getPassaggio());
				pstmt.setInt(3, rowToInsert.getGiornata());
				pstmt.setInt(8, rowToInsert.getGiornata());

				if (diffArrivo == null) {
					pstmt.setNull(4, java.sql.Types.INTEGER);
					pstmt.setNull(9, java.sql.Types.INTEGER);
				}
				else{
					pstmt.setInt(4, diffArrivo);
					pstmt.setInt(9, diffArrivo);
				}
				if(diffPart == null) {
					pstmt.setNull(5, java.sql.Types.INTEGER);
					pstmt.setNull(10, java.sql.Types.INTEGER);
				}
				else{
					pstmt.setInt(5, diffPart);
					pstmt.setInt(10, diffPart);
				}

				pstmt.execute();
				con.commit();
				pstmt.close();
			} catch (SQLException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			} finally {
				con.setAutoCommit(autoCommit);
			}
		} catch (SQLException ex) {
			// Failures reading or setting autocommit are logged and rethrown unchecked.
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			throw new RuntimeException(ex);
		}
	}
}
