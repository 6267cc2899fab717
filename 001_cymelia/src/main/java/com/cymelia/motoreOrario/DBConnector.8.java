package com.cymelia.motoreOrario;
import com.cymelia.fondamentali.StrokeParser;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;

import java.awt.BasicStroke;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class DBConnector {

    private Connection con;
    private int idScenario;
    private boolean salvataggioStorico;
    private Statement stmt;
    
    private Semaphore semaphore = new Semaphore(1);
    
	public void salvaDatiItinerariDrittaStazione(Map<Integer, Set<DatiItinerarioDrittaStazione>> itinerariStazioneDaSalvare) throws SQLException {
		PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblItinerariStazione\" WHERE \"IDBinarioStazione\" IN (SELECT \"IDBinarioStazione\" FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"=?)");
		PreparedStatement pstmtIns = con.prepareStatement("INSERT INTO \"tblItinerariStazione\" (\"IDArco\", \"IDBinarioStazione\") VALUES (?, ?);");
		
		for (Map.Entry<Integer, Set<DatiItinerarioDrittaStazione>> e : itinerariStazioneDaSalvare.entrySet()) {
			int idLoc = e.getKey();
			pstmtDel.setInt(1, idLoc);
			pstmtDel.addBatch();
			
			Set<DatiItinerarioDrittaStazione> setDIDS = e.getValue();
			if (setDIDS != null) {
				for (DatiItinerarioDrittaStazione dids : setDIDS) {
					pstmtIns.setInt(1, dids.idArco);
					pstmtIns.setInt(2, dids.idBinarioStazione);
					pstmtIns.addBatch();
				}
			}
		}
		// Deletes run before inserts, so each location in the map is cleared first and then
		// refilled; a location mapped to null or an empty set ends up with no itineraries.
		pstmtDel.executeBatch();
		pstmtDel.close();
		pstmtIns.executeBatch();
		pstmtIns.close();
	}
    
	public Map<Integer, Set<DatiItinerarioDrittaBivio>> leggiDatiItinerariDrittaBivio() throws SQLException {
		Map<Integer, Set<DatiItinerarioDrittaBivio>> ret = new HashMap<>();
		// Results are grouped by the destination location of the incoming arc, the same key
		// salvaDatiItinerariDrittaBivio uses for its first delete.
		ResultSet res = stmt.executeQuery("SELECT \"tblItinerariBivio\".\"IDArcoIn\", \"tblItinerariBivio\".\"IDArcoOut\", \"tblArco\".\"IDDestinazione\" FROM \"tblItinerariBivio\" JOIN \"tblArco\" ON (\"tblArco\".\"IDArco\"=\"tblItinerariBivio\".\"IDArcoIn\") WHERE \"tblArco\".\"IDScenario\"=" + idScenario);
		while (res.next()) {
			DatiItinerarioDrittaBivio didb = new DatiItinerarioDrittaBivio();
			didb.idArcoIngresso = res.getInt(1);
			didb.idArcoUscita = res.getInt(2);
			int idLocalita = res.getInt(3);
			Set<DatiItinerarioDrittaBivio> sdidb = ret.get(idLocalita);
			if (sdidb == null) {
				sdidb = new HashSet<>();
				ret.put(idLocalita, sdidb);
			}
			sdidb.add(didb);
		}
		res.close();
		return ret;
	}
	
	public void salvaDatiItinerariDrittaBivio(Map<Integer, Set<DatiItinerarioDrittaBivio>> itinerariBivioDaSalvare) throws SQLException {
		PreparedStatement pstmtDel1 = con.prepareStatement("DELETE FROM \"tblItinerariBivio\" WHERE \"IDArcoIn\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDDestinazione\"=?)");
		PreparedStatement pstmtDel2 = con.prepareStatement("DELETE FROM \"tblItinerariBivio\" WHERE \"IDArcoOut\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDProvenienza\"=?)");
		PreparedStatement pstmtIns = con.prepareStatement("INSERT INTO \"tblItinerariBivio\" (\"IDArcoIn\", \"IDArcoOut\") VALUES (?, ?);");
		
		for (Map.Entry<Integer, Set<DatiItinerarioDrittaBivio>> e : itinerariBivioDaSalvare.entrySet()) {
			int idLoc = e.getKey();
			pstmtDel1.setInt(1, idLoc);
			pstmtDel1.addBatch();
			pstmtDel2.setInt(1, idLoc);
			pstmtDel2.addBatch();
			
			Set<DatiItinerarioDrittaBivio> setDIDB = e.getValue();
			if (setDIDB != null) {
				for (DatiItinerarioDrittaBivio didb : setDIDB) {
					pstmtIns.setInt(1, didb.idArcoIngresso);
					pstmtIns.setInt(2, didb.idArcoUscita);
					pstmtIns.addBatch();
				}
			}
		}
		// Both delete batches run before the insert batch: rows are cleared where the location is
		// the arrival of the incoming arc or the origin of the outgoing arc, then the new pairs
		// are added.
		pstmtDel1.executeBatch();
		pstmtDel1.close();
		pstmtDel2.executeBatch();
		pstmtDel2.close();
		pstmtIns.executeBatch();
		pstmtIns.close();
	}
	
	public Map<Integer, DatiCorridoio> leggiCorridoi() throws SQLException {
		Map<Integer, DatiCorridoio> ret = new HashMap<>();
		ResultSet set = stmt.executeQuery("SELECT * FROM \"tblCorridoio\" WHERE (\"IDScenario\" = " + idScenario + ");");
		while (set.next()) {
			DatiCorridoio dc = new DatiCorridoio(set.getInt("IDCorridoio"), set.getString("UUID"), false);
			dc.nomeCorridoio = set.getString("NomeCorridoio");
			ret.put(dc.getID(), dc);
		}
		set.close();
		
		// Ordering by Progressivo keeps each corridor's arcs in stored sequence as they are
		// appended.
		set = stmt.executeQuery("SELECT TC.\"IDCorridoio\", \"Progressivo\", \"IDArco\", \"IDArcoInverso\" FROM \"tblDatiCorridoio\" TDC JOIN \"tblCorridoio\" TC ON TC.\"IDCorridoio\" = TDC.\"IDCorridoio\" WHERE (\"IDScenario\" = " + idScenario + ") ORDER BY \"IDCorridoio\",\"Progressivo\";");
		while (set.next()) {
			DatiCorridoioArco dpa = new DatiCorridoioArco();
			int idC = set.getInt(1);
			dpa.progressivo = set.getInt(2);
			dpa.idArco = set.getInt(3);
			dpa.idArcoInverso = set.getInt(4);
			DatiCorridoio dc = ret.get(idC);
			// Throws NullPointerException if an arc row refers to a corridor missing from the
			// first query; both queries filter on the same scenario.
			dc.datiCorridoioArchi.add(dpa);
		}
		set.close();

		return ret;
	}
	
	public int getNuovoIDCorridoio() throws SQLException {
		// Takes the next value from the database sequence; the value is consumed even if no
		// corridor is later inserted with it.
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblCorridoio_IDCorridoio_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}
	
	public void aggiungiCorridoi(Iterable<DatiCorridoio> iDC) throws SQLException {
		PreparedStatement pstmt1 = con.prepareStatement("INSERT INTO \"tblCorridoio\"(\"IDCorridoio\", \"IDScenario\", \"NomeCorridoio\", \"UUID\") VALUES (?, ?, ?, ?);");
		PreparedStatement pstmt2 = con.prepareStatement("INSERT INTO \"tblDatiCorridoio\"(\"IDCorridoio\", \"Progressivo\", \"IDArco\", \"IDArcoInverso\") VALUES (?, ?, ?, ?);");

		for (DatiCorridoio dc : iDC) {
			// Corridors with no arcs get no row at all, yet are still marked as not new below.
			if (!dc.datiCorridoioArchi.isEmpty()) {
				pstmt1.setInt(1, dc.getID());
				pstmt1.setInt(2, idScenario);
				pstmt1.setString(3, dc.nomeCorridoio);
				pstmt1.setString(4, dc.getUUID());
				
				pstmt1.addBatch();
				
				// Progressivo is renumbered from 1 in list order, so gaps from the stored values
				// are not kept.
				int progressivo = 1;
				pstmt2.setInt(1, dc.getID());
				for (DatiCorridoioArco da : dc.datiCorridoioArchi) {
					pstmt2.setInt(2, progressivo);
					pstmt2.setInt(3, da.idArco);
					pstmt2.setInt(4, da.idArcoInverso);
					progressivo++;
					pstmt2.addBatch();
				}
			}
			dc.setNonNuovo();
		}
		pstmt1.executeBatch();
		pstmt1.close();
		pstmt2.executeBatch();
		pstmt2.close();		
	}
	
	public void modificaCorridoi(Iterable<DatiCorridoio> iDC) throws SQLException {
		PreparedStatement pstmt1 = con.prepareStatement("DELETE FROM \"tblDatiCorridoio\" WHERE \"IDCorridoio\" = ?;");
		PreparedStatement pstmt2 = con.prepareStatement("UPDATE \"tblCorridoio\" SET \"NomeCorridoio\"=? WHERE \"IDCorridoio\"=?;");
		PreparedStatement pstmt3 = con.prepareStatement("INSERT INTO \"tblDatiCorridoio\"(\"IDCorridoio\", \"Progressivo\", \"IDArco\", \"IDArcoInverso\") VALUES (?, ?, ?, ?);");
		for (DatiCorridoio dc : iDC) {
			// A corridor whose arc list is empty is left untouched in the database, with neither
			// name nor arcs updated.
			if (!dc.datiCorridoioArchi.isEmpty()) {
				pstmt1.setInt(1, dc.getID());
				pstmt1.addBatch();
				
				pstmt2.setString(1, dc.nomeCorridoio);
				pstmt2.setInt(2, dc.getID());
				pstmt2.addBatch();
				
				int progressivo = 1;
				pstmt3.setInt(1, dc.getID());
				for (DatiCorridoioArco da : dc.datiCorridoioArchi) {
					pstmt3.setInt(2, progressivo);
					pstmt3.setInt(3, da.idArco);
					pstmt3.setInt(4, da.idArcoInverso);
					progressivo++;
					pstmt3.addBatch();
				}
			}
		}
		// Old arc rows for a corridor are deleted before the new ones are inserted; reversing the
		// batches would wipe out the fresh rows.
		pstmt1.executeBatch();
		pstmt1.close();
		pstmt2.executeBatch();
		pstmt2.close();
		pstmt3.executeBatch();
		pstmt3.close();		
	}
	
	public void eliminaCorridoio(int idCorridoio) throws SQLException {
		// Arc rows are removed before the corridor row so that no detail rows are left pointing at
		// a deleted corridor.
		PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblDatiCorridoio\" WHERE \"IDCorridoio\" = ?;");
		pstmt.setInt(1, idCorridoio);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = con.prepareStatement("DELETE FROM \"tblCorridoio\" WHERE \"IDCorridoio\" = ?;");
		pstmt.setInt(1, idCorridoio);
		pstmt.executeUpdate();
		pstmt.close();	
	}
	
	public Map<Integer, DatiCollezione> leggiCollezioni() throws SQLException {
		// Requires the permit of the one-slot semaphore to be held, i.e. a transaction already
		// begun; with a free permit this throws instead of reading.
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		Map<Integer, DatiCollezione> ret = new HashMap<>();
		String query = "SELECT * FROM \"tblCollezioni\" WHERE \"IDScenario\"=" + idScenario;
		ResultSet res = stmt.executeQuery(query);
		while (res.next()) {
			DatiCollezione dc = new DatiCollezione(false);
			dc.idCollezione = res.getInt("IDCollezione");
			dc.descrizione = res.getString("Descrizione");
			dc.attivo = res.getBoolean("Attivo");
			dc.stroke = res.getString("Tratto");
			ret.put(dc.idCollezione, dc);
		}
		res.close();
		
		// Aggiungo il default
		DatiCollezione dc = new DatiCollezione(false);
		dc.attivo = true;
		dc.descrizione = "default";
		dc.idCollezione = 0;
		dc.stroke = StrokeParser.toString(new BasicStroke(1.0f));
		ret.put(0, dc);
		return ret;
	}
	
	public Map<Integer, DatiGruppoCollezioni> leggiGruppiCollezioni() throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		Map<Integer, DatiGruppoCollezioni> ret = new HashMap<>();
		PreparedStatement pstmt = con.prepareStatement("SELECT \"IDGruppoCollezioni\", \"Descrizione\", \"IncludeDefault\" FROM \"tblGruppoCollezioni\" WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);

		ResultSet res = pstmt.executeQuery();
		while (res.next()) {
			int id = res.getInt("IDGruppoCollezioni");
			DatiGruppoCollezioni dgc = new DatiGruppoCollezioni(false);
			dgc.setIdGruppoCollezioni(res.getInt("IDGruppoCollezioni"));
			dgc.setDescrizione(res.getString("Descrizione"));
			// The default collection is represented as member 0 when IncludeDefault is true,
			// matching how aggiungiGruppoCollezioni writes the flag back.
			if (res.getBoolean("IncludeDefault")) {
				dgc.addCollezione(0);
			}
			ret.put(id, dgc);
		}
		res.close();
		pstmt.close();
		
		pstmt = con.prepareStatement("SELECT \"IDGruppoCollezioni\", \"IDCollezione\" FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);
		res = pstmt.executeQuery();
		while (res.next()) {
			int idGruppo = res.getInt("IDGruppoCollezioni");
			int idCollezione = res.getInt("IDCollezione");
			
			DatiGruppoCollezioni dgc = ret.get(idGruppo);
			// Links to groups not loaded above are silently dropped.
			if (dgc != null) {
				dgc.addCollezione(idCollezione);
			}
		}
		res.close();
		pstmt.close();		
		return ret;
	}

	public int getNuovoIDCollezione() throws SQLException {
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblCollezioni_IDCollezione_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}

	public int getNuovoIDGruppoCollezioni() throws SQLException {
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblGruppoCollezioni_IDGruppoCollezioni_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}

	public void aggiungiCollezione(DatiCollezione dc, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		// A collection without a description is not saved and stays marked as new, since
		// setNonNuovo is never reached.
		if (dc.descrizione == null) {
			return;
		}
		String query = "INSERT INTO \"tblCollezioni\"(\"IDCollezione\", \"IDScenario\", \"Descrizione\", \"Attivo\", \"Tratto\") VALUES (?, ?, ?, ?, ?);";
		PreparedStatement pstmt = con.prepareStatement(query);
		pstmt.setInt(1, dc.idCollezione);
		pstmt.setInt(2, idScenario);
		pstmt.setString(3, dc.descrizione);
		pstmt.setBoolean(4, dc.attivo);
		// A null stroke is written as SQL NULL of type CHAR.
		if (dc.stroke == null) {
			pstmt.setNull(5, Types.CHAR);
		} else {
			pstmt.setString(5, dc.stroke);
		}
		pstmt.executeUpdate();
		pstmt.close();
		
		if (salvataggioStorico) {
			pstmt = con.prepareStatement("INSERT INTO \"tblCollezioni_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCollezione\", \"IDScenario\", \"Descrizione\", \"Attivo\", \"Tratto\") VALUES (?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			// The upper bound of the version range is fixed at 2147483646, one below
			// Integer.MAX_VALUE, for every historical row written here.
			pstmt.setLong(2, 2147483646L);
			pstmt.setInt(3, dc.idCollezione);
			pstmt.setInt(4, idScenario);
			pstmt.setString(5, dc.descrizione);
			pstmt.setBoolean(6, dc.attivo);
			
			if (dc.stroke == null) {
				pstmt.setNull(7, Types.CHAR);
			} else {
				pstmt.setString(7, dc.stroke);
			}
			
			pstmt.executeUpdate();
			pstmt.close();
		}
		dc.setNonNuovo();
	}
	
	public void aggiungiGruppoCollezioni(DatiGruppoCollezioni dgc, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		// Same rule for groups: no description means nothing is written and the group stays new.
		if (dgc.getDescrizione() == null) {
			return;
		}
		
		String query = "INSERT INTO \"tblGruppoCollezioni\"(\"IDGruppoCollezioni\", \"IDScenario\", \"Descrizione\", \"IncludeDefault\") VALUES (?, ?, ?, ?);";
		PreparedStatement pstmt = con.prepareStatement(query);
		pstmt.setInt(1, dgc.getIdGruppoCollezioni());
		pstmt.setInt(2, idScenario);
		pstmt.setString(3, dgc.getDescrizione());
		boolean isCollezioneDefaultInclusa = dgc.getCollezioniIncluse().contains(0);
		pstmt.setBoolean(4, isCollezioneDefaultInclusa);
		pstmt.executeUpdate();
		pstmt.close();
		
		// Skip the link insert when the set is empty or holds only the default collection 0;
		// otherwise the statement would end up as "VALUES;" with no tuples.
		if (!dgc.getCollezioniIncluse().isEmpty() && !(dgc.getCollezioniIncluse().size() == 1 && dgc.getCollezioniIncluse().contains(0))) {
			query = "INSERT INTO \"tblCollezioniGruppoCollezioni\" (\"IDGruppoCollezioni\", \"IDScenario\", \"IDCollezione\") VALUES";
			// The multi-row VALUES list gets one tuple per included collection, minus one when
			// collection 0 (the default) is present, since 0 is stored as the IncludeDefault flag
			// rather than as a row. Example: included {0, 4, 7} gives 2 tuples and 6 parameters;
			// the binding loop below skips 0 so indices line up.
			for (int i = 0; i < dgc.getCollezioniIncluse().size() - (isCollezioneDefaultInclusa ? 1 : 0); i++) {
				if (i == 0) {
					query += " (?, ?, ?)";
				} else {
					query += ", (?, ?, ?)";
				}
			}
			query += ";";
			pstmt = con.prepareStatement(query);
			int i = 0;
			// Parameter index is i*3+k, with i counting only non-default collections; e.g. the
			// second bound collection uses indices 4, 5 and 6.
			for (int idColl : dgc.getCollezioniIncluse()) {
				if (idColl != 0) {
					pstmt.setInt(i*3+1, dgc.getIdGruppoCollezioni());
					pstmt.setInt(i*3+2, idScenario);
					pstmt.setInt(i*3+3, idColl);
					i++;
				}
			}
			pstmt.executeUpdate();
			pstmt.close();
		}
		
		if (salvataggioStorico) {
			pstmt = con.prepareStatement("INSERT INTO \"tblGruppoCollezioni_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDGruppoCollezioni\", \"IDScenario\", \"Descrizione\", \"IncludeDefault\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, 2147483646L);
			pstmt.setInt(3, dgc.getIdGruppoCollezioni());
			pstmt.setInt(4, idScenario);
			pstmt.setString(5, dgc.getDescrizione());
			pstmt.setBoolean(6, dgc.getCollezioniIncluse().contains(0));
			
			pstmt.executeUpdate();
			pstmt.close();
			
			if (!dgc.getCollezioniIncluse().isEmpty() && !(dgc.getCollezioniIncluse().size() == 1 && dgc.getCollezioniIncluse().contains(0))) {
				query = "INSERT INTO \"tblCollezioniGruppoCollezioni_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDGruppoCollezioni\", \"IDScenario\", \"IDCollezione\") VALUES";
				for (int i = 0; i < dgc.getCollezioniIncluse().size() - (isCollezioneDefaultInclusa ? 1 : 0); i++) {
					if (i == 0) {
						query += " (?, ?, ?, ?, ?)";
					} else {
						query += ", (?, ?, ?, ?, ?)";
					}
				}
				query += ";";
				pstmt = con.prepareStatement(query);
				// Same scheme with five parameters per tuple: the second non-default collection
				// uses indices 6 to 10.
				int i = 0;
				for (int idColl : dgc.getCollezioniIncluse()) {
					if (idColl != 0) {
						pstmt.setInt(i*5+1, idVersione);
						pstmt.setLong(i*5+2, 2147483646L);
						pstmt.setInt(i*5+3, dgc.getIdGruppoCollezioni());
						pstmt.setInt(i*5+4, idScenario);
						pstmt.setInt(i*5+5, idColl);
						i++;
					}
				}
				pstmt.executeUpdate();
				pstmt.close();
			}
		}
		dgc.setNonNuovo();
	}

}
