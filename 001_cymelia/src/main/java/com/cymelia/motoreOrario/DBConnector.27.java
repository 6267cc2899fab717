package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.datiComuni.datamodel.IComposizioni;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.TipoPassaggio;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector {

	/** La connessione col database. */
	private Connection con;
	
	/** Lo statement usato per le query sul database. */
	private Statement stmt;
	
	/** Un semaforo per essere sicuri che il database connector venga usato una cosa alla volta! */
	private Semaphore semaphore = new Semaphore(1);

	// --------------- LETTURE DATI STORICI ----------------
	
	public DatiTrenoSingolo leggiDatiTrenoStorico(int idTreno, int idVersione, IComposizioni comp) throws SQLException {
		// A free permit means no transaction holds the semaphore, so every read refuses to run
		// unless the caller has already taken the single permit.
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		// Mappa delle composizioni per ID
		Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<>();
		// Index the compositions by ID so each stored row can be resolved; an ID with no match
		// yields a null composition rather than an error.
		for (IDatiComposizione dc : comp.getComposizioniOrdinatePerSeriale()) {
			mapComposizioni.put(dc.getID(), dc);
		}
		
		// Lista delle relazioni fra composizioni
		List<DatiCambioComposizioneTreno> ldcc = new LinkedList<>();
		// Ordering by DaPassaggio makes the list follow the route, which the successor linking
		// below relies on.
		PreparedStatement pstmt = con.prepareStatement("SELECT \"DaPassaggio\", \"IDComposizione\" FROM \"tblComposizioneTreno_Storico\" WHERE (\"IDFamiglia\"=? AND \"IDVersioneOrarioDa\"=?) ORDER BY \"DaPassaggio\";");
		pstmt.setInt(1, idTreno);
		pstmt.setInt(2, idVersione);
		ResultSet res = pstmt.executeQuery();
		while (res.next()) {
			DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(
					res.getInt(1), 
					null, 
					mapComposizioni.get(res.getInt(2)), 
					null
			);
			// Se non sono il primo, si imposta un legame con il mio precedente
			if (!ldcc.isEmpty()) {
				// Each change points to the next one in passage order; the last change keeps a
				// null successor.
				ldcc.get(ldcc.size() - 1).setSuccessivo(dcc);
			} 
			ldcc.add(dcc);
		}
		res.close();
		pstmt.close();

		// Dati del treno e lista dei cambi numero
		IDTreno idT = new IDTreno(idTreno);
		// Stays null when the query returns no row, so the caller gets null for an unknown train
		// or version.
		DatiTrenoSingolo dt = null;
		// The LEFT JOIN gives one row per number change, each repeating the train columns; only
		// the first row is read for train data.
		pstmt = con.prepareStatement(
				"SELECT \"tblTreno_Storico\".\"IDTreno\", \"IDCollezione\", \"Nome\", \"Attivo\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"Passaggio\", \"NumeroTreno\", \"UtenteBlocco\", \"Colore\" FROM \"tblTrenoSingolo_Storico\" JOIN \"tblTreno_Storico\" ON("+
							   "\"tblTrenoSingolo_Storico\".\"IDTreno\"=\"tblTreno_Storico\".\"IDTreno\" AND "+
							   "\"tblTrenoSingolo_Storico\".\"Tipo\"=\"tblTreno_Storico\".\"Tipo\" AND "+
							   "\"tblTrenoSingolo_Storico\".\"IDVersioneOrarioDa\"=\"tblTreno_Storico\".\"IDVersioneOrarioDa\""+
							   ") LEFT JOIN \"tblCambioNumero_Storico\" ON (\"tblTreno_Storico\".\"IDTreno\"=\"tblCambioNumero_Storico\".\"IDTreno\" AND \"tblTreno_Storico\".\"IDVersioneOrarioDa\"=\"tblCambioNumero_Storico\".\"IDVersioneOrarioDa\") WHERE (\"tblTreno_Storico\".\"IDTreno\"=? AND \"tblTreno_Storico\".\"IDVersioneOrarioDa\"=?) ORDER BY \"tblTreno_Storico\".\"IDTreno\",\"Passaggio\";"
				);
		pstmt.setInt(1, idTreno);
		pstmt.setInt(2, idVersione);
		res = pstmt.executeQuery();
		while (res.next()) {
			// Dalla seconda riga in poi, solo cambi numero.
			if (dt != null) {
				DatiCambioNumero dcn = new DatiCambioNumero();
				dcn.idTreno = idT;
				dcn.daPassaggio = res.getInt("Passaggio");
				dcn.numero = res.getString("NumeroTreno");
				dt.cambiNumero.addLast(dcn);
				continue;
			}
			// Prima riga: dati del treno.
			dt = new DatiTrenoSingolo(ldcc, Collections.EMPTY_LIST);
			dt.idTreno = idTreno;
			dt.nome = res.getString("Nome");
			if (res.wasNull()) {
				dt.nome = null;
			}
			dt.attivo = res.getBoolean("Attivo");
			dt.idCategoria = res.getInt("IDCategoriaTreno");
			dt.idGestore = res.getInt("IDGestore");
			if (res.wasNull()) {
				dt.idGestore = null;
			}
			dt.bufferPrima = res.getInt("BufferPrima");
			if (res.wasNull()) {
				dt.bufferPrima = null;
			}
			// A NULL collection becomes 0, not null, so 0 is the "no collection" value.
			dt.idCollezione = res.getInt("IDCollezione");
			if (res.wasNull()) {
				dt.idCollezione = 0;
			}
			dt.utenteBlocco = res.getString("UtenteBlocco");
			if (res.wasNull()) {
				dt.utenteBlocco = null;
			}
			// Il colore è opzionale.
			String colStr = res.getString("Colore");
			// The colour is converted only when present; otherwise the train keeps whatever
			// setColor default it has.
			if (!res.wasNull()) {
				dt.setColor(DatiCategoriaTreno.daStringaAColore(colStr));
			}
			
			// ...e vengo subito al primo cambio numero.
			DatiCambioNumero dcn = new DatiCambioNumero();
			dcn.idTreno = idT;
			// With no number change row, the LEFT JOIN leaves Passaggio NULL, which getInt reads
			// as 0, and the check below catches it.
			dcn.daPassaggio = res.getInt("Passaggio");
			dcn.numero = res.getString("NumeroTreno");
			// Se, per magia, avessi un treno senza cambi numero...
			if (dcn.daPassaggio <= 0) {
				// (Metto passaggio 1 e numero treno vuoto.)
				dcn.daPassaggio = 1;
				// An empty number starting at passage 1 keeps cambiNumero non-empty for every
				// train.
				dcn.numero = "";
			}
			
			dt.cambiNumero.addLast(dcn);
		}
		res.close();
		pstmt.close();

		// Ora restituiamo l'oggetto treno!
		return dt;
		
	}

	public LinkedList<DatiPercorsoLocalita> leggiPercorsoTrenoStorico(int idTreno, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
		// Una LEFT JOIN perché non tutte le località hanno un arco.
		String query = "SELECT " +
				  "\"tblPercorsoLocalita_Storico\".\"IDTreno\", " +
				  "\"tblPercorsoLocalita_Storico\".\"Passaggio\", " +
				  "\"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", " +
				  "\"ArrivoPubblicato\", \"PartenzaPubblicata\", " +
				  "\"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", " +
				  "\"IDArco\", " +
				  "\"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", "+
				  "\"TempoPercorrenzaUlteriore\", " +
				  "\"OrarioInterpolato\", " +
				  "\"VelocitaImpostazione\", \"VelocitaMassima\", \"ServiceCode\" " +
			"FROM \"tblTreno_Storico\" JOIN \"tblPercorsoLocalita_Storico\" ON " +
				"(\"tblPercorsoLocalita_Storico\".\"IDTreno\" = \"tblTreno_Storico\".\"IDTreno\" " +
				"AND \"tblPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\" = \"tblTreno_Storico\".\"IDVersioneOrarioDa\") " +
			"LEFT JOIN \"tblPercorsoArco_Storico\" ON " +
				"(\"tblPercorsoLocalita_Storico\".\"IDTreno\" = \"tblPercorsoArco_Storico\".\"IDTreno\" " +
				"AND \"tblPercorsoLocalita_Storico\".\"Passaggio\"=\"tblPercorsoArco_Storico\".\"Passaggio\" " +
				"AND \"tblPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\"=\"tblPercorsoArco_Storico\".\"IDVersioneOrarioDa\") " +
			"WHERE (\"tblPercorsoLocalita_Storico\".\"IDTreno\"="+idTreno+" AND \"tblPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\"="+idVersione+") " + 
				"ORDER BY \"tblPercorsoLocalita_Storico\".\"IDTreno\",\"Passaggio\";";
		
		// The shared statement is reused by the other reads, so this result set must be closed
		// before another query runs on it.
		ResultSet res = stmt.executeQuery(query);
		while (res.next()) {
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.passaggio = res.getInt("Passaggio");
			// valueOf throws if the stored text matches no TipoPassaggio constant or is NULL.
			dpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			dpl.idLocalita = res.getInt("IDLocalita");
			// wasNull always refers to the getter just before it, so each check must stay directly
			// after its read.
			dpl.idBinarioPiazzamento = res.getInt("IDBinario");
			if (res.wasNull()) {
				dpl.idBinarioPiazzamento = null;
			}
			dpl.oraArrivo = res.getInt("Arrivo");
			if (res.wasNull()) {
				dpl.oraArrivo = null;
			}
			dpl.oraPartenza = res.getInt("Partenza");
			if (res.wasNull()) {
				dpl.oraPartenza = null;
			}
			dpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
			if (res.wasNull()) {
				dpl.arrivoPubblicato = null;
			}
			dpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
			if (res.wasNull()) {
				dpl.partenzaPubblicata = null;
			}
			dpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
			if (res.wasNull()) {
				dpl.tempoDiSostaMinimo = null;
			}
			dpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
			if (res.wasNull()) {
				dpl.tempoDiSostaAddizionale = null;
			}
			dpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
			if (res.wasNull()) {
				dpl.tempoDiSostaSupplementare = null;
			}
			
			// A NULL IDArco means the LEFT JOIN found no arc row for this passage, so all arc
			// columns are skipped and datiPercorsoArco stays unset.
			int idArco = res.getInt("IDArco");
			if (!res.wasNull()) {
				// C'è una parte relativa ai dati del percorso
				DatiPercorsoArco dpa = new DatiPercorsoArco();
				dpa.idTreno = dpl.idTreno;
				dpa.passaggio = dpl.passaggio;
				dpl.datiPercorsoArco = dpa;
				
				dpa.idArco = idArco;
				dpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
				if (res.wasNull()) {
					dpa.tempoPercorrenzaMinimo = null;
				}
				dpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
				if (res.wasNull()) {
					dpa.tempoPercorrenzaAddizionale = null;
				}
				dpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
				if (res.wasNull()) {
					dpa.tempoPercorrenzaSupplementare = null;
				}
				dpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
				if (res.wasNull()) {
					dpa.tempoPercorrenzaUlteriore = null;
				}
				
				// Boxed so that a NULL speed can be passed on as null instead of 0.
				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
				if (res.wasNull()) {
					velocitaImpostazione = null;
				}
				dpa.setVelocitaImpostazione(velocitaImpostazione);
				
				Integer velocitaMassima = res.getInt("VelocitaMassima");
				if (res.wasNull()) {
					velocitaMassima = null;
				}
				dpa.setVelocitaMassima(velocitaMassima);
				
				String serviceCode = res.getString("ServiceCode");
				if (res.wasNull()) {
					serviceCode = null;
				}
				dpa.setServiceCode(serviceCode);
				
			}
			// Read outside the arc block because it belongs to the location row and is present
			// whether or not an arc exists.
			dpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");
			
			percorso.addLast(dpl);
			
		}
		res.close();
		return percorso;
	}

	public LinkedList<DatiCambioComposizioneTreno> leggiCambiComposizioneTrenoStorico(int idTreno, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		LinkedList<DatiCambioComposizioneTreno> ret = new LinkedList<>();
		ResultSet res = stmt.executeQuery("SELECT \"IDTreno\", \"DaPassaggio\", \"IDComposizione\" FROM \"tblComposizioneTreno_Storico\" WHERE (\"IDTreno\"="+idTreno+" AND \"IDVersioneOrarioDa\"="+idVersione+") ORDER BY \"IDTreno\", \"DaPassaggio\"");
		while (res.next()) {
			DatiCambioComposizioneTreno dcc = null;
			ret.add(dcc);
		}
		res.close();
		return ret;
	}

	public LinkedList<DatiPeriodicitaTreno> leggiPeriodicitaTrenoStorico(int idTreno, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		LinkedList<DatiPeriodicitaTreno> ret = new LinkedList<>();
		// Rows come in passage order, so the returned list follows the route.
		ResultSet res = stmt.executeQuery("SELECT \"DaPassaggio\", \"Bitmask\", \"IDServizio\" FROM \"tblPeriodicitaTreno_Storico\" WHERE (\"IDTreno\"="+idTreno+" AND \"IDVersioneOrarioDa\"="+idVersione+") ORDER BY \"DaPassaggio\"");
		while (res.next()) {
			int daPassaggio = res.getInt(1);
			boolean[] occorrenze = null;
			Array a = res.getArray(2);
			if (a == null) {
				occorrenze = null;
			} else {
				// The cast expects the driver to return the bitmask as a Boolean array.
				occorrenze = toPrimitive((Boolean[]) a.getArray());
			}
			// This check refers to the Bitmask column, the last one read.
			if (res.wasNull()) {
				occorrenze = null;
			}
			Integer idServizio = res.getInt(3);
			if (res.wasNull()) {
				idServizio = null;
			}
			
			DatiPeriodicitaTreno dpt = null;
			// When a service ID is present it takes precedence and the bitmask is not passed on;
			// otherwise the bitmask, possibly null, is used.
			if (idServizio == null) {
				dpt = new DatiPeriodicitaTreno(null, daPassaggio, occorrenze);
			} else {
				dpt = new DatiPeriodicitaTreno(null, daPassaggio, idServizio);
			}
			ret.addLast(dpt);
		}
		res.close();
		return ret;
	}

}
