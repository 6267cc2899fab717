/*
 * Reads simulation areas and recorded running data for one scenario through a JDBC connection
 * supplied by the caller, turning rows into maps. The connection and scenario id are set once in
 * the constructor, and every reader uses the connection. Each reader logs an SQLException to the
 * "mainLogger" logger and returns whatever it had built so far instead of throwing. One reader
 * builds areas with their included localities, one builds a histogram of departure or dwell
 * deviations for a single train and pass, and one collects first-pass departure deviations per
 * train and per day.
 */
package com.cymelia.micro.distribuzioni;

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
import java.util.stream.Collectors;

/**
 * Connettore al DB specifico per i distrib
 */
public class DBConnector {
	
	private Connection con;
	/**
	 * Used only by leggiAreeSimulazione; the other readers filter by train and day, not by
	 * scenario.
	 */
	private int idScenario;
	
	
	public DBConnector(Connection con, int idScenario) {
		this.con = con;
		this.idScenario = idScenario;
	}

	public Map<Integer, AreaSimulazione> leggiAreeSimulazione() {
		Map<Integer, AreaSimulazione> ret = new HashMap<>();
		
		try {
			Statement stmt = con.createStatement();   
			ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");	

			while (res.next()) {
				AreaSimulazione sSim = new AreaSimulazione();
				sSim.descrizione = res.getString("Descrizione");
				sSim.idArea = res.getInt("IDAreaSimulazione");
				sSim.uuid = res.getString("UUID");
				// Keyed by IDAreaSimulazione so that the second query can attach localities to the
				// area by that id.
				ret.put(sSim.idArea, sSim);
			}
			
			res.close();
			// The join keeps only localities of areas in the same scenario, so column 2 names an
			// area the first loop has already put in ret.
			res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" "
					+ "FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"=" + idScenario + ";");	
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
	
	
	
	/**
	 * Builds a histogram of deviation to count for one train at one pass, over rows whose Giornata
	 * lies in [giornoInizio, giornoFine] and is also in giornateOK. With datoSosta false the value
	 * is DifferenzaPartenza; with it true it is DifferenzaPartenza minus DifferenzaArrivo, kept
	 * only when the arrival deviation lies strictly between taglioSosteBottom and taglioSosteTop.
	 * Example: arrival 120, departure 180, bounds -300 and 600 give key 60.0.
	 */
	public Map<Double, Integer> leggiDatiCircolato(IDTreno idTreno, int passaggio, boolean datoSosta, int giornoInizio, int giornoFine, Set<Integer> giornateOK, int taglioSosteTop, int taglioSosteBottom ) {
		Map<Double, Integer> risultato = new HashMap<>();

		try {
			String query= "SELECT \"DifferenzaPartenza\", \"DifferenzaArrivo\", \"Giornata\" "
					+ "FROM \"tblCircolato\" "
					+ "WHERE (\"IDTreno\" = ? AND \"Passaggio\" = ? AND \"Giornata\">=? AND \"Giornata\"<=?)";

			PreparedStatement pstmt = con.prepareStatement(query);
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, passaggio);
			pstmt.setInt(3, giornoInizio);
			pstmt.setInt(4, giornoFine);
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {

				Integer deviazionePartenza = res.getInt(1);
				// getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing value from
				// a real zero.
				if (res.wasNull()) {
					deviazionePartenza = null;
				}
				
				Integer deviazioneArrivo = res.getInt(2);
				if (res.wasNull()) {
					deviazioneArrivo = null;
				}
				

				Double deviazione = null;
				
				if (datoSosta) {
					// dobbiamo fare la differenza di dwell times
					
					if (deviazioneArrivo != null && deviazionePartenza != null) {
						if (deviazioneArrivo < taglioSosteTop 
								&& deviazioneArrivo > taglioSosteBottom) {

							deviazione = (double)(deviazionePartenza - deviazioneArrivo);
						}
					}

				} else {
					if (deviazionePartenza != null) {
						deviazione = deviazionePartenza.doubleValue();
					}

				}
				
				if (deviazione != null) {
					
					int giornata = res.getInt(3);
					
					if (giornateOK.contains(giornata)) {
						// ATTENZIONE CHE QUESTA ORA DEVIAZIONE E' UN DOUBLE!!
						Integer occorrenze = risultato.remove(deviazione);
						
						// Remove then put increments the count, and the first occurrence of a
						// value starts at 1, so two days with the same difference share one
						// bucket.
						if (occorrenze == null) {
							risultato.put(deviazione, 1);
						} else {
							occorrenze = occorrenze + 1;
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

	
    /**
     * Returns a map from train id to a map from day to departure deviation, for pass 1 only. The
     * ANY(?) array parameters limit rows to the given trains and days, and deviations must lie in
     * [minRitardo, maxRitardo] inclusive. If one train has two rows for the same day, the row read
     * later replaces the earlier one.
     */
    public Map<Integer, Map<Integer, Integer>> leggiDatiCircolatoPartenze(Set<IDTreno> setTreni,
			Set<Integer> giornateOK, int minRitardo, int maxRitardo) {
		Map<Integer, Map<Integer, Integer>> risultato = new HashMap<>();

		try {
			String query= "SELECT \"IDTreno\", \"DifferenzaPartenza\", \"Giornata\" "
					+ "FROM \"tblCircolato\" "
					+ "WHERE (\"IDTreno\" = ANY(?) AND \"Passaggio\" = 1 AND \"Giornata\" = ANY(?) AND \"DifferenzaPartenza\" IS NOT NULL AND \"DifferenzaPartenza\" >= ? AND \"DifferenzaPartenza\" <= ?)";

			PreparedStatement pstmt = con.prepareStatement(query);
			// Turns the IDTreno objects into integer ids, removing duplicates through a set,
			// before building the SQL array.
			Integer[] arrayIdTreni = setTreni.stream().map(idt -> idt.getIDTreno()).collect(Collectors.toSet()).toArray(new Integer[setTreni.size()]);
			Integer[] arrayGiornate = giornateOK.toArray(new Integer[giornateOK.size()]);
			// Each set becomes a single integer array parameter, which the query matches with
			// ANY(?).
			pstmt.setArray(1, con.createArrayOf("integer", arrayIdTreni));
			pstmt.setArray(2, con.createArrayOf("integer", arrayGiornate));
			pstmt.setInt(3, minRitardo);
			pstmt.setInt(4, maxRitardo);
			ResultSet res = pstmt.executeQuery();

			while (res.next()) {

				Integer deviazionePartenza = res.getInt(2);
				if (res.wasNull()) {
					// The query already excludes NULL, so this only guards against a NULL reaching
					// the map.
					continue;
				}
				
				int idTreno = res.getInt(1);
				int giornata = res.getInt(3);
				if (!risultato.containsKey(idTreno)) {
					risultato.put(idTreno, new HashMap<>());
				}
				
				risultato.get(idTreno).put(giornata, deviazionePartenza);
			}

			res.close();	
			pstmt.close();

		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}

		return risultato;
	}

	
}
