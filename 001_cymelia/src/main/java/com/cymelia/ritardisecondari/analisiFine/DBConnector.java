/*
 * Loads raw train-run records for a list of trains on one day, and deletes them again.
 * getCircolatoFineGrezzo reads tblCircolatoFine and groups the rows by train in passage order,
 * then reads tblRitardiSecondari and attaches each secondary delay to the record with the same
 * passage. getCircolatoGrezzo does the same grouping over tblCircolato, without delays.
 * eliminaCircolatoFine removes the rows of both detailed tables for the given trains and day. All
 * methods share one Connection, log SQL errors and return normally.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.ritardisecondari.TipoCausaRitardo;
import com.cymelia.strutture.TipoPassaggio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {
	private Connection con;
	private int idScenario;

	public DBConnector(Connection c, int idScenario) {
		this.con = c;
		this.idScenario = idScenario;
	}

	public Map<IDTreno, List<CircolatoFineRecordGrezzo>> getCircolatoFineGrezzo(InterfacciaOrario io, List<IDTreno> treni,
			int giornata) {
		Map<IDTreno, List<CircolatoFineRecordGrezzo>> mapCircolatoFineGrezzo = new HashMap<>();
		if(treni == null || treni.isEmpty()) {
			return mapCircolatoFineGrezzo;
		}
		// The results are keyed by the caller's IDTreno objects, not by the integer IDs in the
		// database. This map turns each row's integer ID back into the caller's object. If two
		// IDTreno share one integer ID, only the last one in the list is kept.
		Map<Integer, IDTreno> mapIdTreni = new HashMap<>(); //(k,v) => (IDTreno nel DB, IDTreno riferito ad elemento in IO)
		for (IDTreno idt : treni) {
			mapIdTreni.put(idt.getIDTreno(), idt);
		}
		try {
			PreparedStatement pstmt = con.prepareStatement(
					"SELECT TCF.\"IDTreno\", TCF.\"Passaggio\", TCF.\"DifferenzaArrivo\", TCF.\"DifferenzaPartenza\", TCF.\"OraArrivo\", TCF.\"OraPartenza\", TCF.\"IDBinarioStazione\", TCF.\"TipoPassaggio\", TCF.\"Interpolato\" "
							+ "FROM \"tblCircolatoFine\" TCF "
							+ "WHERE TCF.\"IDTreno\" = ANY(?) AND TCF.\"Giornata\" = ? "
							+ "ORDER BY TCF.\"IDTreno\", TCF.\"Passaggio\";");
			// The set of integer IDs is bound as one SQL integer array, so one query covers every
			// train through ANY(?).
			pstmt.setArray(1, con.createArrayOf("integer", mapIdTreni.keySet().toArray()));
			pstmt.setInt(2, giornata);
			ResultSet rs = pstmt.executeQuery();

			// Because of the ORDER BY, each train's list ends up sorted by passage. A train's rows
			// arrive together.
			while (rs.next()) {
				int idTreno = rs.getInt(1);
				IDTreno idt = mapIdTreni.get(idTreno);
				int passaggio = rs.getInt(2);
				// in tutte le colonne che seguono la prima, che \E8 obbligatoria (\E8 l'ID del
				// treno), \E8 possibile avere un valore null; per gestire correttamente questa
				// probabilit\E0 occorre invocare immediatamente dopo la lettura dell'elemento il
				// metodo wasNull();
				Integer differenzaArrivo = rs.getInt(3);
				if (rs.wasNull()) {
					differenzaArrivo = null;
				}
				Integer differenzaPartenza = rs.getInt(4);
				if (rs.wasNull()) {
					differenzaPartenza = null;
				}
				Integer oraArrivo = rs.getInt(5);
				if (rs.wasNull()) {
					oraArrivo = null;
				}
				Integer oraPartenza = rs.getInt(6);
				if (rs.wasNull()) {
					oraPartenza = null;
				}
				Integer idBinarioStazione = rs.getInt(7);
				if (rs.wasNull()) {
					idBinarioStazione = null;
				}
				String codiceTipoPassaggio = rs.getString(8);
				TipoPassaggio tipoPassaggio = null;
				// When the passage-type column is NULL, the record gets a null TipoPassaggio and
				// the code is not parsed.
				if (!rs.wasNull()) { // valore non nullo
					tipoPassaggio = TipoPassaggio.valueOfCircolato(codiceTipoPassaggio);
				}
				// JDBC getBoolean returns false for SQL NULL, so a missing Interpolato value reads
				// as not interpolated.
				boolean interpolato = rs.getBoolean(9);
				// Each train's list is created when its first row arrives, so trains with no rows
				// for this day are not keys in the map.
				if (!mapCircolatoFineGrezzo.containsKey(idt)) {
					mapCircolatoFineGrezzo.put(idt, new ArrayList<>());
				}
				// creo il record...
				mapCircolatoFineGrezzo.get(idt).add(new CircolatoFineRecordGrezzo(passaggio, differenzaArrivo, differenzaPartenza,
						oraArrivo, oraPartenza, idBinarioStazione, tipoPassaggio, interpolato));
			}
			// ora acquisisco le informazioni sui ritardi secondari...
			pstmt = con.prepareStatement(
					"SELECT TRS.\"IDTreno\", TRS.\"Passaggio\", TRS.\"TipoMovimento\", TRS.\"PosizioneRitardoSecondario\", TRS.\"RitardoSecondario\", TRS.\"IDTrenoCausaRitardo\", TRS.\"GiornataTrenoCausaRitardo\", TRS.\"TipoCausaRitardo\" "
							+ "FROM \"tblRitardiSecondari\" TRS "
							+ "WHERE TRS.\"IDTreno\" = ANY(?) AND TRS.\"Giornata\" = ? "
							+ "ORDER BY TRS.\"IDTreno\", TRS.\"Passaggio\";");
			// The second statement is new, so the train array and the day must be bound again.
			pstmt.setArray(1, con.createArrayOf("integer", mapIdTreni.keySet().toArray()));
			pstmt.setInt(2, giornata);
			rs = pstmt.executeQuery();
			while(rs.next()){
				int idTreno = rs.getInt(1);
				IDTreno idt = mapIdTreni.get(idTreno);
				int passaggio = rs.getInt(2);
				String tipoMovimento = rs.getString(3);
				int posizione = rs.getInt(4);
				int ritardoSecondario = rs.getInt(5);
				int idTrenoCausaRitardo = rs.getInt(6);
				// The train that caused the delay is resolved through the timetable interface,
				// using its integer ID.
				IDTreno idtCausaRitardo = io.getTrenoEsistente(idTrenoCausaRitardo);
				int giornataTrenoCausaRitardo = rs.getInt(7);
				String codiceCausaRitardo = rs.getString(8);
				// The delay goes to the first record of that train with the same passage number.
				// If no record matches, the delay is not added anywhere.
				for(CircolatoFineRecordGrezzo cfrg: mapCircolatoFineGrezzo.get(idt)){
					if(cfrg.getPassaggio()==passaggio){
						// Movement code "A" marks an arrival delay. Any other code is stored as a
						// departure delay.
						if(tipoMovimento.equals("A")){
							cfrg.addRitardoSecondarioArrivo(new RitardoSecondario(idt, passaggio, ritardoSecondario, posizione, idtCausaRitardo, giornataTrenoCausaRitardo, TipoCausaRitardo.getCausaRitardoDaCodice(codiceCausaRitardo), true));
						} else {
							cfrg.addRitardoSecondarioPartenza(new RitardoSecondario(idt, passaggio, ritardoSecondario, posizione, idtCausaRitardo, giornataTrenoCausaRitardo, TipoCausaRitardo.getCausaRitardoDaCodice(codiceCausaRitardo), false));
						}
						break;
					}
				}
			}
		} catch (SQLException sqle) {
			// On an SQL error the stack trace is printed and logged. The map is returned holding
			// whatever was read before the failure.
			sqle.printStackTrace();
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
		}
		return mapCircolatoFineGrezzo;
	}
	
	/**
	 * Has the same structure as the detailed read, but uses the coarser tblCircolato table, which
	 * has no times and no interpolation flag. Records come back grouped by train in passage order.
	 */
	public Map<IDTreno, List<CircolatoRecordGrezzo>> getCircolatoGrezzo(List<IDTreno> treni, int giornata){
		Map<IDTreno, List<CircolatoRecordGrezzo>> mapCircolatoGrezzo = new HashMap<>();
		if(treni == null || treni.isEmpty()) {
			return mapCircolatoGrezzo;
		}
		Map<Integer, IDTreno> mapIdTreni = new HashMap<>(); // (k,v) => (IDTreno nel DB, IDTreno riferito ad elemento in IO)
		for (IDTreno idt : treni) {
			mapIdTreni.put(idt.getIDTreno(), idt);
		}
		try {
			PreparedStatement pstmt = con.prepareStatement(
					"SELECT \"IDTreno\", \"Passaggio\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\", \"TipoPassaggio\" "
							+ "FROM \"tblCircolato\" "
							+ "WHERE \"IDTreno\" = ANY(?) AND \"Giornata\" = ? "
							+ "ORDER BY \"IDTreno\", \"Passaggio\";");
			pstmt.setArray(1, con.createArrayOf("integer", mapIdTreni.keySet().toArray()));
			pstmt.setInt(2, giornata);
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				int idTreno = rs.getInt(1);
				IDTreno idt = mapIdTreni.get(idTreno);
				int passaggio = rs.getInt(2);
				// in tutte le colonne che seguono la prima, che \E8 obbligatoria (\E8 l'ID del
				// treno), \E8 possibile avere un valore null; per gestire correttamente questa
				// probabilit\E0 occorre invocare immediatamente dopo la lettura dell'elemento il
				// metodo wasNull();
				Integer differenzaArrivo = rs.getInt(3);
				if (rs.wasNull()) {
					differenzaArrivo = null;
				}
				Integer differenzaPartenza = rs.getInt(4);
				if (rs.wasNull()) {
					differenzaPartenza = null;
				}
				Integer idBinarioStazione = rs.getInt(5);
				if (rs.wasNull()) {
					idBinarioStazione = null;
				}
				String codiceTipoPassaggio = rs.getString(6);
				TipoPassaggio tipoPassaggio = null;
				if (!rs.wasNull()) { // valore non nullo
					tipoPassaggio = TipoPassaggio.valueOfCircolato(codiceTipoPassaggio);
				}
				if (!mapCircolatoGrezzo.containsKey(idt)) {
					mapCircolatoGrezzo.put(idt, new ArrayList<>());
				}
				// creo il record...
				mapCircolatoGrezzo.get(idt).add(new CircolatoRecordGrezzo(passaggio, differenzaArrivo, differenzaPartenza, idBinarioStazione, tipoPassaggio));
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
		}
		return mapCircolatoGrezzo;
	}

	/**
	 * Deletes the secondary delays first, then the run rows, for the same trains and day. An empty
	 * collection binds an empty array, so nothing is deleted.
	 */
	void eliminaCircolatoFine(Collection<IDTreno> treni, int giornata) {
		List<Integer> idTreni = new ArrayList<>();
		for(IDTreno idt: treni){
			idTreni.add(idt.getIDTreno());
		}
		try{
			PreparedStatement pstmt = con.prepareStatement(
					"DELETE FROM \"tblRitardiSecondari\" WHERE \"IDTreno\" = ANY(?) AND \"Giornata\" = ?;");
			pstmt.setArray(1, con.createArrayOf("integer", idTreni.toArray()));
			pstmt.setInt(2, giornata);
			pstmt.executeUpdate();
			pstmt = con.prepareStatement(
					"DELETE FROM \"tblCircolatoFine\" WHERE \"IDTreno\" = ANY(?) AND \"Giornata\" = ?;");
			pstmt.setArray(1, con.createArrayOf("integer", idTreni.toArray()));
			pstmt.setInt(2, giornata);
			pstmt.executeUpdate();

		} catch(SQLException sqle) {
			// Errors are logged and not rethrown. If the second DELETE fails, the first one's
			// effect depends on the connection's commit mode.
			sqle.printStackTrace();
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
		}
	}
}
