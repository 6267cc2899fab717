package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.datiComuni.datamodel.Composizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.PartiComposizione;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.strutture.DatiComposizione;
import com.cymelia.strutture.DatiParteComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector {
	private Connection con;
	private Statement stmt;
	private Semaphore semaphore = new Semaphore(1);
	private ISegnalazioneModifiche segnalazioneModifiche;
	private IGeneratoreIDs generatoreIDs;
	
	private final LinkedList<Integer> idPartiComposizionePrecaricati = new LinkedList<>();
	
	public PartiComposizione leggiPartiComposizione(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {
		// A free permit on the semaphore means no transaction is open, so every read and write
		// here requires an open transaction first.
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
		// The first pass groups descriptions by part id, so the second query can attach them while
		// building each part.
		ResultSet res = stmt.executeQuery("SELECT * FROM \"tblParteComposizioneCodice\" ORDER BY \"IDParteComposizione\";");
		while(res.next()) {
			int idPC = res.getInt("IDParteComposizione");
			HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idPC);
			if(m == null) {
				m = new HashMap<>();
				mapDescrizioni.put(idPC, m);
			}
			// The code type is resolved through datiTipiCodice. Rows sharing the same part and
			// code type overwrite one another in the map.
			IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
			m.put(dtc, res.getString("Descrizione"));
		}
		res.close();
		
		HashSet<DatiParteComposizione> setDatiPartiComposizione = new HashSet<>();
		String query = "SELECT * FROM \"tblParteComposizione\" ORDER BY \"IDParteComposizione\";";
		res = stmt.executeQuery(query);
		while(res.next()) {
			int idPC = res.getInt("IDParteComposizione");
			String categoriaVeicolo = res.getString("CategoriaVeicolo");
			IDatiParteComposizione.VehicleCategory vc = null;
			// A NULL CategoriaVeicolo leaves the category null. Any non-null text must match an
			// enum constant name, or valueOf throws IllegalArgumentException.
			if(!res.wasNull()) vc = IDatiParteComposizione.VehicleCategory.valueOf(categoriaVeicolo);
			// A part with no code rows gets null from mapDescrizioni.get, not an empty map.
			DatiParteComposizione dpc = new DatiParteComposizione(idPC, mapDescrizioni.get(idPC), vc, segnalazioneModifiche, false);
			setDatiPartiComposizione.add(dpc);
		}
		res.close();
		return new PartiComposizione(setDatiPartiComposizione, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
	}

	/**
	 * This appends count values from the sequence to the queue, and getNuovoIDParteComposizione
	 * hands them out first. For example, precaricating 3 and then asking for 4 ids returns the 3
	 * queued ids and then one fresh nextval.
	 */
	public void precaricaIDPartiComposizione(int count) throws SQLException {
		idPartiComposizionePrecaricati.addAll(getValuesFromSequence("tblParteComposizione_IDParteComposizione_seq", count));
	}
	
	public int getNuovoIDParteComposizione() throws SQLException {
		// Queued ids are consumed in FIFO order, and only once the queue is empty does the
		// database get a nextval call.
		if(idPartiComposizionePrecaricati.size() > 0)
			return idPartiComposizionePrecaricati.removeFirst();
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblParteComposizione_IDParteComposizione_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}
	
	public void aggiungiPartiComposizione(Iterable<DatiParteComposizione> iDPC) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		PreparedStatement pstmt1 = con.prepareStatement("INSERT INTO \"tblParteComposizione\" (\"IDParteComposizione\", \"CategoriaVeicolo\") VALUES (?, ?);");
		PreparedStatement pstmt2 = con.prepareStatement("INSERT INTO \"tblParteComposizioneCodice\" (\"IDParteComposizione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");

		for(DatiParteComposizione dpc : iDPC) {
			pstmt1.setInt(1, dpc.getID());
			if(dpc.getVehicleCategory() == null) pstmt1.setNull(2, Types.VARCHAR);
			else pstmt1.setString(2, dpc.getVehicleCategory().toString());
			pstmt1.addBatch();

			pstmt2.setInt(1, dpc.getID());
			for(Map.Entry<IDatiTipoCodice, String> eis : dpc.getDescrizioni().entrySet()) {
				pstmt2.setInt(2, eis.getKey().getID());
				pstmt2.setString(3, eis.getValue());
				pstmt2.addBatch();
			}
			
			// The part is flagged as stored before the batches actually execute. If executeBatch
			// fails, it is already marked as not new.
			dpc.setNonNuovo();
		}
		
		// The part rows are batched before their code rows, so they are inserted first.
		pstmt1.executeBatch();
		pstmt1.close();
		
		pstmt2.executeBatch();
		pstmt2.close();
	}
	
	public void modificaPartiComposizione(Iterable<DatiParteComposizione> iDPC) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// Descriptions are replaced wholesale: every code row of the part is deleted and then
		// re-inserted from the current map.
		PreparedStatement pstmt1 = con.prepareStatement("UPDATE \"tblParteComposizione\" SET \"CategoriaVeicolo\"=? WHERE \"IDParteComposizione\"=?;");
		PreparedStatement pstmt2 = con.prepareStatement("DELETE FROM \"tblParteComposizioneCodice\" WHERE \"IDParteComposizione\"=?;");
		PreparedStatement pstmt3 = con.prepareStatement("INSERT INTO \"tblParteComposizioneCodice\" (\"IDParteComposizione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");

		for(DatiParteComposizione dpc : iDPC) {
			if(dpc.getVehicleCategory() == null) pstmt1.setNull(1, Types.VARCHAR);
			else pstmt1.setString(1, dpc.getVehicleCategory().toString());
			pstmt1.setInt(2, dpc.getID());
			pstmt1.addBatch();

			pstmt2.setInt(1, dpc.getID());
			pstmt2.addBatch();

			pstmt3.setInt(1, dpc.getID());
			for(Map.Entry<IDatiTipoCodice, String> eis : dpc.getDescrizioni().entrySet()) {
				pstmt3.setInt(2, eis.getKey().getID());
				pstmt3.setString(3, eis.getValue());
				pstmt3.addBatch();
			}
		}
		
		pstmt1.executeBatch();
		pstmt1.close();
		
		// The deletes must run before pstmt3's inserts. Otherwise the rows just written would be
		// removed again.
		pstmt2.executeBatch();
		pstmt2.close();

		pstmt3.executeBatch();
		pstmt3.close();
	}
	
	public boolean eliminaParteComposizione(int i) throws SQLException {
		//Elimino la parte di composizione solo se essa non è utilizzata in una composizione
		//-> return: true se lo rifiuta, false se lo elimina veramente
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		// Refused when any row in tblComposizioneParte still references the part; the return value
		// is inverted: true means refused, false means deleted.
		ResultSet set = stmt.executeQuery("SELECT * FROM \"tblComposizioneParte\" WHERE \"IDParteComposizione\"="+i);
		if(set.next()) {
			set.close();
			return true;
		}
		else {
			set.close();
			// The code rows are deleted before the part row, so that no description is left
			// pointing at a part that no longer exists.
			stmt.executeUpdate("DELETE FROM \"tblParteComposizioneCodice\" WHERE \"IDParteComposizione\"="+i+";");
			stmt.executeUpdate("DELETE FROM \"tblParteComposizione\" WHERE \"IDParteComposizione\"="+i+";");
			return false;
		}
	}
	
	public Composizioni leggiComposizioni(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		
		HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
		ResultSet res = stmt.executeQuery("SELECT \"IDComposizione\", \"IDTipoCodice\", \"Descrizione\" FROM \"tblComposizioneCodice\";");
		while(res.next()) {
			int idG = res.getInt("IDComposizione");
			HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
			if(m == null) {
				m = new HashMap<>();
				mapDescrizioni.put(idG, m);
			}
			IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
			m.put(dtc, res.getString("Descrizione"));
		}
		res.close();
		
		// Maps from database id to the in-memory objects already loaded in io, so that foreign
		// keys can be resolved without further queries.
		HashMap<Integer, LinkedList<IDatiParteComposizione>> mappaPezzi = new HashMap<>();   //Ogni elemento contiene IDComposizione->(parti di composizione in ordine di Progressivo)
		HashMap<Integer, IDatiParteComposizione> mapCorrispondenzePartiComposizione = new HashMap<>();
		HashMap<Integer, IDatiRango> mapCorrispondenzeRanghi = new HashMap<>();
		HashMap<Integer, IDatiGestore> mapCorrispondenzeGestori = new HashMap<>();
		for(IDatiParteComposizione dpc : io.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate()) {
			mapCorrispondenzePartiComposizione.put(dpc.getID(), dpc);
		}
		for(IDatiRango dr : io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
			mapCorrispondenzeRanghi.put(dr.getID(), dr);
		}
		for(IDatiGestore dg : io.getDatiComuni().getGestori().leggiGestoriOrdinati()) {
			mapCorrispondenzeGestori.put(dg.getID(), dg);
		}
		// ORDER BY IDComposizione, Progressivo, together with addLast, keeps each list in
		// Progressivo order.
		res = stmt.executeQuery("SELECT \"IDComposizione\", \"Progressivo\", \"IDParteComposizione\" FROM \"tblComposizioneParte\" ORDER BY \"IDComposizione\", \"Progressivo\"");
		while(res.next()) {
			int idComposizione = res.getInt(1);
			LinkedList<IDatiParteComposizione> ldpc = mappaPezzi.get(idComposizione);
			if(ldpc == null) {
				ldpc = new LinkedList<>();
				mappaPezzi.put(idComposizione, ldpc);
			}
			// A part id missing from the loaded parts adds null to the list instead of failing.
			ldpc.addLast(mapCorrispondenzePartiComposizione.get(res.getInt(3)));
		}
		res.close();
		
		HashSet<DatiComposizione> setComposizioni = new HashSet<>();
		res = stmt.executeQuery("SELECT * FROM \"tblComposizione\" ORDER BY \"IDComposizione\";");
		while(res.next()) {
			int idComposizione = res.getInt("IDComposizione");
			String uuid = res.getString("UUID");
			// An IDGestore or IDRango missing from the maps, or NULL (read as 0 and not a loaded
			// id), yields a null manager or rank.
			IDatiGestore gestore = mapCorrispondenzeGestori.get(res.getInt("IDGestore"));
			// getInt and getDouble return 0 for NULL, so wasNull is what separates an absent value
			// from a real zero.
			Integer tempoMinimoDiInversione = res.getInt("TempoMinimoDiInversione");
			if(res.wasNull()) tempoMinimoDiInversione = null;
			IDatiRango rango = mapCorrispondenzeRanghi.get(res.getInt("IDRango"));
			Double lunghezza = res.getDouble("Lunghezza");
			if(res.wasNull()) lunghezza = null;
			Integer postiASedere = res.getInt("PostiASedere");
			if(res.wasNull()) postiASedere = null;
			Integer postiInPiedi = res.getInt("PostiInPiedi");
			if(res.wasNull()) postiInPiedi = null;
			Double velocitaMassima = res.getDouble("VelocitaMassima");
			if(res.wasNull()) velocitaMassima = null;
			Double pesoFrenatoPercentuale = res.getDouble("BWP");
			if(res.wasNull()) pesoFrenatoPercentuale = null;
			Double tara = res.getDouble("Tara");
			if(res.wasNull()) tara = null;
			Double pesoLordo = res.getDouble("PesoLordo");
			if(res.wasNull()) pesoLordo = null;
			Double pesoRimorchiato = res.getDouble("PesoRimorchiato");
			if(res.wasNull()) pesoRimorchiato = null;

			// A composition without parts gets a fresh empty list.
			List<IDatiParteComposizione> partiComposizione = mappaPezzi.getOrDefault(idComposizione, new LinkedList<>());
			// A composition with no rows in tblComposizioneCodice is skipped entirely and never
			// reaches the returned set. This mirrors aggiungiComposizioni, which does not insert a
			// composition whose description map is empty.
			if(mapDescrizioni.containsKey(idComposizione)) {
				DatiComposizione dc = new DatiComposizione(idComposizione, uuid, tempoMinimoDiInversione, rango, gestore, lunghezza, postiASedere, postiInPiedi, velocitaMassima, tara, pesoLordo, pesoRimorchiato, pesoFrenatoPercentuale, partiComposizione, mapDescrizioni.get(idComposizione), segnalazioneModifiche, false);
				setComposizioni.add(dc);
			}
		}
		res.close();

		return new Composizioni(setComposizioni, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
	}

	private final LinkedList<Integer> idComposizioniPrecaricati = new LinkedList<>();

	public void precaricaIDComposizioni(int count) throws SQLException {
		idComposizioniPrecaricati.addAll(getValuesFromSequence("tblComposizione_IDComposizione_seq", count));
	}
	
	/**
	 * Same queue-then-sequence scheme as getNuovoIDParteComposizione, but drawing on the
	 * composition sequence.
	 */
	public int getNuovoIDComposizione() throws SQLException {
		if(idComposizioniPrecaricati.size() > 0)
			return idComposizioniPrecaricati.removeFirst();
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblComposizione_IDComposizione_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}
	

	public void aggiungiComposizioni(Iterable<DatiComposizione> iDC) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		PreparedStatement pstmt1 = con.prepareStatement("INSERT INTO \"tblComposizione\"(\"IDComposizione\", \"IDGestore\", \"TempoMinimoDiInversione\", \"UUID\", \"IDRango\", \"Lunghezza\", \"PostiASedere\", \"PostiInPiedi\", \"VelocitaMassima\", \"BWP\", \"Tara\", \"PesoLordo\", \"PesoRimorchiato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmt2 = con.prepareStatement("INSERT INTO \"tblComposizioneCodice\"(\"IDComposizione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		PreparedStatement pstmt3 = con.prepareStatement("INSERT INTO \"tblComposizioneParte\"(\"IDComposizione\", \"Progressivo\", \"IDParteComposizione\") VALUES (?, ?, ?)");
		for(DatiComposizione dc : iDC) {
			// A composition with no descriptions writes no rows at all, yet it is still marked as
			// not new below. Later saves will therefore treat it as existing.
			if(!dc.getMappaDescrizioni().isEmpty()) {
				pstmt1.setInt(1, dc.getID());
				if(dc.getGestore() == null) pstmt1.setNull(2, Types.INTEGER);
				else pstmt1.setInt(2, dc.getGestore().getID());
				if(dc.getTempoMinimoDiInversione() == null) pstmt1.setNull(3, Types.INTEGER);
				else pstmt1.setInt(3, dc.getTempoMinimoDiInversione());
				pstmt1.setString(4, dc.getUUID());
				// Rango must be non-null here, since no NULL branch exists for IDRango.
				pstmt1.setInt(5, dc.getRango().getID());
				if(dc.getLunghezza() == null) pstmt1.setNull(6, Types.DOUBLE);
				else pstmt1.setDouble(6, dc.getLunghezza());
				if(dc.getPostiASedere() == null) pstmt1.setNull(7, Types.INTEGER);
				else pstmt1.setInt(7, dc.getPostiASedere());
				if(dc.getPostiInPiedi() == null) pstmt1.setNull(8, Types.INTEGER);
				else pstmt1.setInt(8, dc.getPostiInPiedi());
				if(dc.getVelocitaMassima() == null) pstmt1.setNull(9, Types.DOUBLE);
				else pstmt1.setDouble(9, dc.getVelocitaMassima());
				if(dc.getPesoFrenatoPercentuale() == null) pstmt1.setNull(10, Types.DOUBLE);
				else pstmt1.setDouble(10, dc.getPesoFrenatoPercentuale());
				if(dc.getTara() == null) pstmt1.setNull(11, Types.DOUBLE);
				else pstmt1.setDouble(11, dc.getTara());
				if(dc.getPesoLordo() == null) pstmt1.setNull(12, Types.DOUBLE);
				else pstmt1.setDouble(12, dc.getPesoLordo());
				if(dc.getPesoRimorchiato() == null) pstmt1.setNull(13, Types.DOUBLE);
				else pstmt1.setDouble(13, dc.getPesoRimorchiato());
				pstmt1.addBatch();
				pstmt2.setInt(1, dc.getID());
				for(Map.Entry<IDatiTipoCodice, String> eis : dc.getMappaDescrizioni().entrySet()) {
					pstmt2.setInt(2, eis.getKey().getID());
					pstmt2.setString(3, eis.getValue());
					// Blank or whitespace-only descriptions are not stored, so on reload that code
					// type is absent from the map rather than mapped to an empty string.
					if(!eis.getValue().trim().isEmpty()) //Salta le stringhe vuote
						pstmt2.addBatch();
				}
				pstmt3.setInt(1, dc.getID());
				// Progressivo starts at 1 and follows the iteration order of the parts.
				// leggiComposizioni orders by Progressivo to rebuild the same sequence.
				int p = 1;
				for(IDatiParteComposizione dpc : dc.getPartiComposizione()) {
					pstmt3.setInt(2, p);
					pstmt3.setInt(3, dpc.getID());
					p++;
					pstmt3.addBatch();
				}
			}
			dc.setNonNuovo();
		}
		// Execution order matters if foreign keys exist. The composition rows go first, then
		// descriptions, then parts, matching the order in which the batches were filled.
		pstmt1.executeBatch();
		pstmt1.close();
		pstmt2.executeBatch();
		pstmt2.close();
		pstmt3.executeBatch();
		pstmt3.close();
	}
	
	public void modificaComposizioni(Iterable<DatiComposizione> iDC) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// The UUID is not among the updated columns, so it keeps the value given at insert.
		PreparedStatement pstmt1 = con.prepareStatement("UPDATE \"tblComposizione\" SET \"IDGestore\"=?, \"TempoMinimoDiInversione\"=?, \"IDRango\"=?, \"Lunghezza\"=?, \"PostiASedere\"=?, \"PostiInPiedi\"=?, \"VelocitaMassima\"=?, \"BWP\"=?, \"Tara\"=?, \"PesoLordo\"=?, \"PesoRimorchiato\"=? WHERE \"IDComposizione\"=?;");
		PreparedStatement pstmt2 = con.prepareStatement("DELETE FROM \"tblComposizioneCodice\" WHERE \"IDComposizione\"=?;");
		PreparedStatement pstmt3 = con.prepareStatement("DELETE FROM \"tblComposizioneParte\" WHERE \"IDComposizione\"=?");
		PreparedStatement pstmt4 = con.prepareStatement("INSERT INTO \"tblComposizioneCodice\"(\"IDComposizione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		PreparedStatement pstmt5 = con.prepareStatement("INSERT INTO \"tblComposizioneParte\"(\"IDComposizione\", \"Progressivo\", \"IDParteComposizione\") VALUES (?, ?, ?)");
		
		for(DatiComposizione dc : iDC) {
			if(dc.getGestore() == null) pstmt1.setNull(1, Types.INTEGER);
			else pstmt1.setInt(1, dc.getGestore().getID());
			if(dc.getTempoMinimoDiInversione() == null) pstmt1.setNull(2, Types.INTEGER);
			else pstmt1.setInt(2, dc.getTempoMinimoDiInversione().intValue());
			pstmt1.setInt(3, dc.getRango().getID());
			if(dc.getLunghezza() == null) pstmt1.setNull(4, Types.DOUBLE);
			else pstmt1.setDouble(4, dc.getLunghezza().doubleValue());
			if(dc.getPostiASedere() == null) pstmt1.setNull(5, Types.INTEGER);
			else pstmt1.setInt(5, dc.getPostiASedere().intValue());
			if(dc.getPostiInPiedi() == null) pstmt1.setNull(6, Types.INTEGER);
			else pstmt1.setInt(6, dc.getPostiInPiedi().intValue());
			if(dc.getVelocitaMassima() == null) pstmt1.setNull(7, Types.DOUBLE);
			else pstmt1.setDouble(7, dc.getVelocitaMassima().doubleValue());
			if(dc.getPesoFrenatoPercentuale() == null) pstmt1.setNull(8, Types.DOUBLE);
			else pstmt1.setDouble(8, dc.getPesoFrenatoPercentuale().doubleValue());
			if(dc.getTara() == null) pstmt1.setNull(9, Types.DOUBLE);
			else pstmt1.setDouble(9, dc.getTara().doubleValue());
			if(dc.getPesoLordo() == null) pstmt1.setNull(10, Types.DOUBLE);
			else pstmt1.setDouble(10, dc.getPesoLordo().doubleValue());
			if(dc.getPesoRimorchiato() == null) pstmt1.setNull(11, Types.DOUBLE);
			else pstmt1.setDouble(11, dc.getPesoRimorchiato().doubleValue());
			pstmt1.setInt(12, dc.getID());
			pstmt1.addBatch();
			pstmt2.setInt(1, dc.getID());
			pstmt2.addBatch();
			pstmt3.setInt(1, dc.getID());
			pstmt3.addBatch();
			pstmt4.setInt(1, dc.getID());
			for(Map.Entry<IDatiTipoCodice, String> eis : dc.getMappaDescrizioni().entrySet()) {
				pstmt4.setInt(2, eis.getKey().getID());
				pstmt4.setString(3, eis.getValue());
				if(!eis.getValue().trim().isEmpty()) //Salta le stringhe vuote
					pstmt4.addBatch();
			}
			pstmt5.setInt(1, dc.getID());
			int p = 1;
			for(IDatiParteComposizione dpc : dc.getPartiComposizione()) {
				pstmt5.setInt(2, p);
				pstmt5.setInt(3, dpc.getID());
				p++;
				pstmt5.addBatch();
			}
		}
		// The UPDATE runs first, then both DELETE batches, then both INSERT batches. If the
		// inserts ran before the deletes, the deletes would wipe the newly written rows for the
		// same composition.
		pstmt1.executeBatch();
		pstmt1.close();
		pstmt2.executeBatch();
		pstmt2.close();
		pstmt3.executeBatch();
		pstmt3.close();
		pstmt4.executeBatch();
		pstmt4.close();
		pstmt5.executeBatch();
		pstmt5.close();
	}
}
