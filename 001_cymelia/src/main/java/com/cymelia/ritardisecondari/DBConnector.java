/*
 * Persists and reloads secondary delays over one database connection, through the table
 * tblRitardiSecondari. memorizzaRitardiSecondari reads the per-train data held by GestoreRitardi,
 * deletes the matching rows and writes the current ones as multi-row INSERTs.
 * aggiornaRitardiSecondariConDatiMancanti reads rows back for the train and day pairs a caller
 * marks as missing, and adds them as RitardoSecondario objects to a map the caller owns. Both
 * methods use the connection given to the constructor; the first switches it to manual commit
 * while it runs and turns auto-commit back on when it exits.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {
    /**
     * Connection shared by both methods; the constructor stores it as given and nothing here
     * closes it.
     */
    private Connection con;
    private int idScenario;

	public DBConnector(Connection con, int idScenario) {
		super();
		this.con = con;
		this.idScenario = idScenario;
	}
	

	/**
	 * Replaces the stored rows for the given trains and days: deletes them first, then inserts the
	 * current ones in batches, all in one transaction, so a failure keeps the old rows and is
	 * thrown to the caller. An empty or null train or day set leaves that column unfiltered in
	 * the DELETE.
	 */
	protected void memorizzaRitardiSecondari(GestoreRitardi gestoreRitardi, Collection<IDTreno> treni, 
			Set<Integer> giornate) throws SQLException {
		PreparedStatement pstmt;
		String sqlStr;
		String baseSqlStr;
		try {
			con.setAutoCommit(false);
			// Days are copied and sorted so rows are inserted in ascending day order for each
			// train; a null set gives an empty list and so no inserts at all.
			List<Integer> giornateOrdinate = new ArrayList<Integer>();
			if (giornate != null)
				giornateOrdinate.addAll(giornate);
			Collections.sort(giornateOrdinate);
			
			boolean whereTreniAdded = false;
			
			// The WHERE clause is built from whichever filters are non-empty: trains only, days
			// only, both joined by AND, or none, in which case every row in the table is deleted.
			sqlStr = "DELETE FROM \"tblRitardiSecondari\"";
			if (treni != null && !treni.isEmpty()) {
				whereTreniAdded = true;
				sqlStr += " WHERE \"IDTreno\" = ANY(?)";
			}
			if (giornate != null && !giornate.isEmpty()) {
				if (whereTreniAdded)
					sqlStr += " AND";
				else
					sqlStr += " WHERE";
				sqlStr += "\"Giornata\" = ANY(?)";
			}
			sqlStr += ";";
			pstmt = con.prepareStatement(sqlStr);
			
			if (treni != null && !treni.isEmpty()) {
				List<Integer> listIdTreno = new ArrayList<Integer>();
				for (IDTreno idt : treni) {
					listIdTreno.add(idt.getIDTreno());
				}
				pstmt.setArray(1, con.createArrayOf("integer", listIdTreno.toArray()));
			}

			// The day array binds to placeholder 2 when a train placeholder comes before it,
			// otherwise to 1.
			if (giornate != null && !giornate.isEmpty())
				pstmt.setArray(whereTreniAdded ? 2 : 1, 
						con.createArrayOf("integer", giornate.toArray()));
			
			pstmt.executeUpdate();
			pstmt.close();
			
			//memorizza ritardi secondari
			baseSqlStr = "INSERT INTO \"tblRitardiSecondari\" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"PosizioneRitardoSecondario\", \"RitardoSecondario\", "
					+ "\"TipoMovimento\", \"IDTrenoCausaRitardo\", \"GiornataTrenoCausaRitardo\", \"TipoCausaRitardo\") VALUES ";
			// Rows are gathered into one INSERT with a nine-placeholder tuple per row, and params
			// holds the values in the same column order.
			sqlStr = baseSqlStr;
			int nDaAggiungere = 0;
			List<Object> params = new ArrayList<Object>();
			for (IDTreno idt : treni != null ? treni : Collections.<IDTreno>emptyList()) {
				for (int gg : giornateOrdinate) {
					// Trains with no data in gestoreRitardi are skipped.
					DatiRitardiSecondariTreno ritSec = gestoreRitardi.getRitardiTreno(idt);
					if (ritSec == null)
						continue;
					// movType 0 reads departure delays and stores TipoMovimento "D"; movType 1
					// reads arrival delays and stores "A".
					for (int movType = 0; movType < 2; movType++) {
						boolean isPartenza = (movType == 0);
						Map<Integer, RitardiSecondariPassaggio> ritSecPassaggi = ritSec.getRitardiSecondari(isPartenza, gg);
						if (ritSecPassaggi == null) continue;
						
						for (Map.Entry<Integer, RitardiSecondariPassaggio> ritardiPassaggio : ritSecPassaggi.entrySet()) {
							int pass = ritardiPassaggio.getKey();
							for (List<RitardoSecondario> rsList : ritardiPassaggio.getValue().getRitardiSecondari().values()) {
								for (RitardoSecondario rs : rsList) {
									String codiceCausa = rs.getCausaRitardo().getCodiceCausaRitardo();
									// Delays whose cause has no code are not stored.
									if (codiceCausa == null)
										continue;
									if (nDaAggiungere > 0)
										sqlStr += ", ";
									sqlStr += "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
									nDaAggiungere ++;
									params.add(idt.getIDTreno());
									params.add(pass);
									params.add(gg);
									params.add(rs.posizioneRitardo);
									params.add(rs.ritardoSecondario);
									params.add(isPartenza ? "D" : "A");
									params.add(rs.idTrenoSecondario.getIDTreno());
									params.add(rs.giornataTrenoSecondario);
									params.add(codiceCausa);
									// Every 100 rows the statement is sent with 900 bound values
									// and the buffer restarts from baseSqlStr; for example 250
									// rows go out as 100, 100 and then, after the loops, 50.
									if (nDaAggiungere == 100) {
										sqlStr += ";";
										pstmt = con.prepareStatement(sqlStr);
										// Values are bound by runtime type: Integer through
										// setInt, everything else, which is the movement type and
										// the cause code, through setString.
										for (int i = 0; i < params.size(); i ++)
											if(params.get(i) instanceof Integer)
												pstmt.setInt(i + 1, (Integer)params.get(i));
											else
												pstmt.setString(i + 1, (String)params.get(i));
										pstmt.executeUpdate();
										pstmt.close();
										params.clear();
										nDaAggiungere = 0;
										sqlStr = baseSqlStr;
									}
								}
							}	
						}
					}
				}
			}
			// Sends the last partial batch; skipped when nothing was collected or the count was an
			// exact multiple of 100.
			if (nDaAggiungere > 0) {
				sqlStr += ";";
				pstmt = con.prepareStatement(sqlStr);
				for (int i = 0; i < params.size(); i ++)
					if(params.get(i) instanceof Integer)
						pstmt.setInt(i + 1, (Integer)params.get(i));
					else
						pstmt.setString(i + 1, (String)params.get(i));
				pstmt.executeUpdate();
				pstmt.close();
			}
			// Commits only after the delete and every insert succeeded, so they take effect
			// together.
			con.commit();
		} catch (SQLException sqle) {
			// The rollback also undoes the delete; the error is then logged and rethrown.
			con.rollback();
			sqle.printStackTrace();
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
			throw sqle;
		} finally {
			// Turns auto-commit back on after both success and failure, so the shared connection
			// is not left in manual-commit mode for other users such as the loading method.
			con.setAutoCommit(true);
		}
	}
	
	/**
	 * Loads stored rows for the trains and days in datiMancanti and adds them, grouped by train
	 * and day, to mapRitardiSecondari, creating inner maps and sets as needed. A null request, or
	 * one with no trains or no days, returns at once. SQL errors are logged and not rethrown, so
	 * the map may be left partly filled.
	 */
	void aggiornaRitardiSecondariConDatiMancanti(InterfacciaOrario io, Map<IDTreno, Set<Integer>> datiMancanti, 
			Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapRitardiSecondari) {
		if (datiMancanti == null) return;
		Set<IDTreno> treni = datiMancanti.keySet();
		Set<Integer> giornate = new HashSet<Integer>();
		for (IDTreno idt : treni)
			giornate.addAll(datiMancanti.get(idt));
		if (treni.isEmpty() || giornate.isEmpty())
			return;
		
		// Maps database train ids back to the caller's IDTreno keys, so results are filed under
		// the same objects.
		Map<Integer, IDTreno> mapIdTreni = new HashMap<Integer, IDTreno>();
		for (IDTreno idt : treni)
			mapIdTreni.put(idt.getIDTreno(), idt);
		
		try (PreparedStatement pstmt = con.prepareStatement("SELECT TRS.\"IDTreno\", TRS.\"Passaggio\", "
					+ "TRS.\"Giornata\", TRS.\"TipoMovimento\", TRS.\"PosizioneRitardoSecondario\", "
					+ "TRS.\"RitardoSecondario\", "
					+ "TRS.\"IDTrenoCausaRitardo\", "
					+ "TRS.\"GiornataTrenoCausaRitardo\", TRS.\"TipoCausaRitardo\" "
					+ "FROM \"tblRitardiSecondari\" TRS "
					+ "WHERE TRS.\"IDTreno\" = ANY(?) "
					+ "AND TRS.\"Giornata\" = ANY(?) "
					+ "ORDER BY TRS.\"IDTreno\", TRS.\"Passaggio\";")) {
			pstmt.setArray(1, con.createArrayOf("integer", mapIdTreni.keySet().toArray()));
			// The query uses the union of all requested days for every train, so it can return
			// pairs that were not requested.
			pstmt.setArray(2, con.createArrayOf("integer", giornate.toArray()));
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {
				int idTreno = res.getInt(1);
				IDTreno idt = mapIdTreni.get(idTreno);
				int passaggio = res.getInt(2);
				int giornata = res.getInt(3);
				String tipoMovimento = res.getString(4);
				int posizione = res.getInt(5);
				int ritardoSecondario = res.getInt(6);
				int idTrenoCausaRitardo = res.getInt(7);
				// The causing train is resolved through the timetable interface from its stored
				// id.
				IDTreno idtCausaRitardo = io.getTrenoEsistente(idTrenoCausaRitardo);
				int giornataTrenoCausaRitardo = res.getInt(8);
				String codiceCausaRitardo = res.getString(9);

				// Drops the extra pairs from the union: if train 10 needs day 1 and train 20 needs
				// day 2, a row for train 10 on day 2 is returned but skipped here.
				if (!datiMancanti.get(idt).contains(giornata)) continue;

				if (!mapRitardiSecondari.containsKey(idt))
					mapRitardiSecondari.put(idt, new HashMap<Integer, Set<RitardoSecondario>>());
				if (!mapRitardiSecondari.get(idt).containsKey(giornata))
					mapRitardiSecondari.get(idt).put(giornata, new HashSet<RitardoSecondario>()); 
				// TipoMovimento "A" becomes true, matching the flag addRitardoSecondario passes
				// for arrival delays; any other value becomes false.
				mapRitardiSecondari.get(idt).get(giornata).add(new RitardoSecondario(idt, passaggio, ritardoSecondario,
						posizione, idtCausaRitardo, giornataTrenoCausaRitardo, TipoCausaRitardo.getCausaRitardoDaCodice(codiceCausaRitardo),
						tipoMovimento.equals("A")));
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
		}
	
	
	}
}
