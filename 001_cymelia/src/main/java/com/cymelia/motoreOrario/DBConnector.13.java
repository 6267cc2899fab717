package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector {
	private Connection con;
	private int idScenario;
	private boolean salvataggioStorico;
	private Statement stmt;
	
	private Semaphore semaphore = new Semaphore(1);

	/*
	 * procedura per il salvataggio nel database di un nuovo treno o di uno vecchio
	 */
	public void scriviTrenoFamiglia(IDTreno idTreno, int idFamiglia, int idVersione, DatiTrenoFamiglia dtf) throws SQLException {
		PreparedStatement pstmt;
		
		// A permit still available means no transaction has been started, so writing outside one
		// is refused here; a held permit is the sign that a transaction is open.
		if(semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		if(idTreno.isNuovo()) {
			// stabilisco di default il tipo G e l'IDScenario
			pstmt = con.prepareStatement("INSERT INTO \"tblTreno\"(\"IDTreno\", \"IDVersione\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
			
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, idVersione);
			pstmt.setInt(3, idScenario);
			pstmt.setString(4, "G");
			// A collection id of 0 is written as SQL NULL, and reading a NULL IDCollezione gives 0
			// again, so 0 means "no collection" in both directions.
			if(dtf.idCollezione == 0) {
				pstmt.setNull(5, Types.INTEGER);
			} else {
				pstmt.setInt(5, dtf.idCollezione);
			}
			pstmt.setString(6, dtf.nome);
			pstmt.setBoolean(7, dtf.attivo);
			// A missing colour is stored as NULL rather than as a converted string.
			if(dtf.getColor(false) == null) {
				pstmt.setNull(8, Types.VARCHAR);
			} else {
				pstmt.setString(8, DatiCategoriaTreno.daColoreAStringa(dtf.getColor(false)));
			}
	
			pstmt.executeUpdate();
			pstmt.close();
			
			// The flag is cleared right after the tblTreno row exists. A later call for the same
			// train then takes the update branch instead of inserting a duplicate key.
			idTreno.setNonNuovo();
			
			pstmt = con.prepareStatement("INSERT INTO \"tblTrenoFamiglia\"(\"IDTreno\", \"IDFamiglia\", \"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\", \"Numero\") VALUES (?, ?, ?, ?, ?, ?, ?);");
			
			pstmt.setInt(1, dtf.idTreno);
			pstmt.setInt(2, idFamiglia);
			if(dtf.progressivaTrenoFamiglia == null) {
				pstmt.setNull(3, Types.INTEGER);
			} else {
				pstmt.setInt(3, dtf.progressivaTrenoFamiglia);
			}
			if(dtf.progressivaTrenoFamigliaSimmetrico == null) {
				pstmt.setNull(4, Types.INTEGER);
			} else {
				pstmt.setInt(4, dtf.progressivaTrenoFamigliaSimmetrico);
			}
			pstmt.setInt(5, dtf.daPassaggioFamiglia);
			pstmt.setInt(6, dtf.aPassaggioFamiglia);
			if(dtf.numeroTreno == null) {
				pstmt.setNull(7, Types.VARCHAR);
			} else {
				pstmt.setString(7, dtf.numeroTreno);
			}
	
			pstmt.executeUpdate();
			pstmt.close();
			
			if(salvataggioStorico) {
				pstmt = con.prepareStatement("INSERT INTO \"tblTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
				pstmt.setInt(1, idVersione);
				// 2147483646 marks a history row as still open. Closing a version later finds the
				// open row by this exact value, so every insert into the history tables must use
				// the same number.
				pstmt.setLong(2, 2147483646L);
				pstmt.setInt(3, dtf.idTreno);
				pstmt.setInt(4, idScenario);
				pstmt.setString(5, "G");
				if(dtf.idCollezione == 0) {
					pstmt.setNull(6, Types.INTEGER);
				} else {
					pstmt.setInt(6, dtf.idCollezione);
				}
				pstmt.setString(7, dtf.nome);
				pstmt.setBoolean(8, dtf.attivo);
				if(dtf.getColor(false) == null) {
					pstmt.setNull(9, Types.VARCHAR);
				} else {
					pstmt.setString(9, DatiCategoriaTreno.daColoreAStringa(dtf.getColor(false)));
				}
		
				pstmt.executeUpdate();
				pstmt.close();
				
				pstmt = con.prepareStatement("INSERT INTO \"tblTrenoFamiglia_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDFamiglia\", \"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\", \"Numero\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
				
				pstmt.setInt(1, idVersione);
				pstmt.setLong(2, 2147483646L);
				pstmt.setInt(3, dtf.idTreno);
				pstmt.setInt(4, idFamiglia);
				if(dtf.progressivaTrenoFamiglia == null) {
					pstmt.setNull(5, Types.INTEGER);
				} else {
					pstmt.setInt(5, dtf.progressivaTrenoFamiglia);
				}
				if(dtf.progressivaTrenoFamigliaSimmetrico == null) {
					pstmt.setNull(6, Types.INTEGER);
				} else {
					pstmt.setInt(6, dtf.progressivaTrenoFamigliaSimmetrico);
				}
				pstmt.setInt(7, dtf.daPassaggioFamiglia);
				pstmt.setInt(8, dtf.aPassaggioFamiglia);
				if(dtf.numeroTreno == null) {
					pstmt.setNull(9, Types.VARCHAR);
				} else {
					pstmt.setString(9, dtf.numeroTreno);
				}
		
				pstmt.executeUpdate();
				pstmt.close();
			}
		} else {
			// se il treno viene modificato, faccio le operazioni necessarie per la conservazione delle versioni
			if(salvataggioStorico) {
				// concludo la vecchia versione
				stmt.executeUpdate("UPDATE \"tblTreno_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDTreno\"=" + dtf.idTreno + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
	
				// aggiungo la nuova versione
				pstmt = con.prepareStatement("INSERT INTO \"tblTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
				pstmt.setInt(1, idVersione);
				pstmt.setLong(2, 2147483646L);
				pstmt.setInt(3, dtf.idTreno);
				pstmt.setInt(4, idScenario);
				pstmt.setString(5, "G");
				if(dtf.idCollezione == 0) {
					pstmt.setNull(6, Types.INTEGER);
				} else {
					pstmt.setInt(6, dtf.idCollezione);
				}
				pstmt.setString(7, dtf.nome);
				pstmt.setBoolean(8, dtf.attivo);
				if(dtf.getColor(false) == null) {
					pstmt.setNull(9, Types.VARCHAR);
				} else {
					pstmt.setString(9, DatiCategoriaTreno.daColoreAStringa(dtf.getColor(false)));
				}
		
				pstmt.executeUpdate();
				pstmt.close();
	
				// concludo la vecchia versione
				stmt.executeUpdate("UPDATE \"tblTrenoFamiglia_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDTreno\"=" + dtf.idTreno + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + 2147483646L + ")");
	
				// aggiungo la nuova versione
				pstmt = con.prepareStatement("INSERT INTO \"tblTrenoFamiglia_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDFamiglia\", \"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\", \"Numero\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
				
				pstmt.setInt(1, idVersione);
				pstmt.setLong(2, 2147483646L);
				pstmt.setInt(3, dtf.idTreno);
				pstmt.setInt(4, idFamiglia);
				if(dtf.progressivaTrenoFamiglia == null) {
					pstmt.setNull(5, Types.INTEGER);
				} else {
					pstmt.setInt(5, dtf.progressivaTrenoFamiglia);
				}
				if(dtf.progressivaTrenoFamigliaSimmetrico == null) {
					pstmt.setNull(6, Types.INTEGER);
				} else {
					pstmt.setInt(6, dtf.progressivaTrenoFamigliaSimmetrico);
				}
				pstmt.setInt(7, dtf.daPassaggioFamiglia);
				pstmt.setInt(8, dtf.aPassaggioFamiglia);
				if(dtf.numeroTreno == null) {
					pstmt.setNull(9, Types.VARCHAR);
				} else {
					pstmt.setString(9, dtf.numeroTreno);
				}
		
				pstmt.executeUpdate();
				pstmt.close();
			}
			
			// Only the current rows are overwritten here. Earlier states survive only in the
			// history tables, and only when salvataggioStorico is set.
			pstmt = con.prepareStatement("UPDATE \"tblTreno\" SET \"IDVersione\"=?, \"Tipo\"=?, \"IDCollezione\"=?, \"Nome\"=?, \"Attivo\"=?, \"Colore\"=? WHERE \"IDTreno\"=?;");
	
			pstmt.setInt(1, idVersione);
			pstmt.setString(2, "G");
			if(dtf.idCollezione == 0) {
				pstmt.setNull(3, Types.INTEGER);
			} else {
				pstmt.setInt(3, dtf.idCollezione);
			}
			pstmt.setString(4, dtf.nome);
			pstmt.setBoolean(5, dtf.attivo);
			if(dtf.getColor(false) == null) {
				pstmt.setNull(6, Types.VARCHAR);
			} else {
				pstmt.setString(6, DatiCategoriaTreno.daColoreAStringa(dtf.getColor(false)));
			}
			pstmt.setInt(7, dtf.idTreno);
			
			pstmt.executeUpdate();
			pstmt.close();
			
			// IDFamiglia is not part of this update, so an existing train keeps its family even if
			// a different idFamiglia is passed.
			pstmt = con.prepareStatement("UPDATE \"tblTrenoFamiglia\" SET \"ProgressivaTrenoFamiglia\"=?, \"ProgressivaTrenoFamigliaSimmetrico\"=?, \"DaPassaggioFamiglia\"=?, \"APassaggioFamiglia\"=?, \"Numero\"=? WHERE \"IDTreno\"=?;");
	
			if(dtf.progressivaTrenoFamiglia == null) {
				pstmt.setNull(1, Types.INTEGER);
			} else {
				pstmt.setInt(1, dtf.progressivaTrenoFamiglia);
			}
			if(dtf.progressivaTrenoFamigliaSimmetrico == null) {
				pstmt.setNull(2, Types.INTEGER);
			} else {
				pstmt.setInt(2, dtf.progressivaTrenoFamigliaSimmetrico);
			}
			pstmt.setInt(3, dtf.daPassaggioFamiglia);
			pstmt.setInt(4, dtf.aPassaggioFamiglia);
			if(dtf.numeroTreno == null) {
				pstmt.setNull(5, Types.VARCHAR);
			} else {
				pstmt.setString(5, dtf.numeroTreno);
			}
			pstmt.setInt(6, dtf.idTreno);
			
			pstmt.executeUpdate();
			pstmt.close();
		}
	}


	/*
	 * caricamento di TUTTI i dati riguardanti le famiglie dello scenario
	 */
	public HashMap<Integer, DatiFamigliaTreni> leggiDatiFamiglie(InterfacciaOrarioImpl io) throws SQLException {
		PreparedStatement pstmt;
		ResultSet res;
		
		if(semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<Integer, IDatiComposizione>();
		for(IDatiComposizione dc: io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
			mapComposizioni.put(dc.getID(), dc);
		}
		
		HashMap<Integer, IDatiRango> mapRanghi = new HashMap<Integer, IDatiRango>();
		for(IDatiRango dr: io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
			mapRanghi.put(dr.getID(), dr);
		}

		HashMap<Integer, LinkedList<DatiCambioComposizioneFamiglia>> mapCambiComposizione = new HashMap<Integer, LinkedList<DatiCambioComposizioneFamiglia>>();

		// carico prima i cambi composizione di tutte le famiglie dello scenario
		pstmt = con.prepareStatement("SELECT \"tblComposizioneFamiglia\".\"IDFamiglia\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" " +
				"FROM \"tblComposizioneFamiglia\" JOIN \"tblFamigliaTreni\" ON (\"tblFamigliaTreni\".\"IDFamiglia\" = \"tblComposizioneFamiglia\".\"IDFamiglia\") " +
				"WHERE \"IDScenario\"=? ORDER BY \"tblComposizioneFamiglia\".\"IDFamiglia\", \"DaPassaggio\";");
		
		// stabilisco l'IDScenario come filtro per la query
		pstmt.setInt(1, idScenario);
		
		res = pstmt.executeQuery();

		while(res.next()) {
			int idFamiglia = res.getInt(1);

			// recupero, se esiste, la lista con i cambi composizione della famiglia
			LinkedList<DatiCambioComposizioneFamiglia> ldcc = mapCambiComposizione.get(idFamiglia);
			if(ldcc == null) {
				// creo la lista se non esiste
				ldcc = new LinkedList<DatiCambioComposizioneFamiglia>();
				mapCambiComposizione.put(idFamiglia, ldcc);
			}

			// inizializzo i dati del cambio treno (campi opzionali)
			Double pesoTrailer = res.getDouble(5);
			if(res.wasNull()) {
				pesoTrailer = null;
			}
			Double lunghezzaTrailer = res.getDouble(6);
			if(res.wasNull()) {
				lunghezzaTrailer = null;
			}
			Double pesoTotale = res.getDouble(7);
			if(res.wasNull()) {
				pesoTotale = null;
			}
			Double lunghezzaTotale = res.getDouble(8);
			if(res.wasNull()) {
				lunghezzaTotale = null;
			}
			Double velocitaMassima = res.getDouble(9);
			if(res.wasNull()) {
				velocitaMassima = null;
			}
			
			// An IDComposizione or IDRango missing from the loaded common data yields null here
			// rather than an error.
			DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(res.getInt(2), null, mapComposizioni.get(res.getInt(3)), mapRanghi.get(res.getInt(4)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
			// Each change is linked to the previous one in its family. This relies on the ORDER BY
			// IDFamiglia, DaPassaggio: with other ordering, the successors would point to the
			// wrong changes.
			if(!ldcc.isEmpty()) {
				DatiCambioComposizioneFamiglia lastDcc = ldcc.getLast();
				lastDcc.setSuccessivo(dcc);
			}
			
			ldcc.add(dcc);
		}

		res.close();
		pstmt.close();

		HashMap<Integer, DatiFamigliaTreni> mapDatiFamigliaTreni = new HashMap<Integer,DatiFamigliaTreni>();

		// carico poi le famiglie
		pstmt = con.prepareStatement("SELECT * FROM \"tblFamigliaTreni\" WHERE \"IDScenario\"=? ORDER BY \"IDFamiglia\";");

		// stabilisco l'IDScenario come filtro per la query
		pstmt.setInt(1, idScenario);

		res = pstmt.executeQuery();
		
		while(res.next()) {
			int idFamiglia = res.getInt("IDFamiglia");
			
			// A family with no composition changes gets null here, not an empty list.
			List<DatiCambioComposizioneFamiglia> ldcc = mapCambiComposizione.get(idFamiglia);
			DatiFamigliaTreni dft = new DatiFamigliaTreni(ldcc, false);
			
			dft.idFamiglia = idFamiglia;
			dft.idVersione = res.getInt("IDVersione");
			dft.cadenza = res.getInt("Cadenza");
			dft.idCategoria = res.getInt("IDCategoriaTreno");
			// getInt returns 0 for NULL, and wasNull restores null so that "no operator" differs
			// from id 0.
			dft.idGestore = res.getInt("IDGestore");
			if(res.wasNull()) {
				dft.idGestore = null;
			}
			dft.descrizione = res.getString("DescrizioneFamiglia");
			dft.datiCalcoloTDP = res.getString("DatiCalcoloTDP");
			dft.partenzaPrimoTreno = res.getInt("PartenzaPrimoTreno");
			// Negative departure times are brought into one day by adding 86400 seconds until they
			// are not negative. For example, -3600 becomes 82800.
			while(dft.partenzaPrimoTreno < 0) {
				dft.partenzaPrimoTreno += 86400;
			}
			dft.numeroCorse = res.getInt("NumeroCorse");
			dft.partenzaPrimoTrenoSimmetrico = res.getInt("PartenzaPrimoTrenoSimmetrico");
			while(dft.partenzaPrimoTrenoSimmetrico < 0) {
				dft.partenzaPrimoTrenoSimmetrico += 86400;
			}
			dft.numeroCorseSimmetrico = res.getInt("NumeroCorseSimmetrico");
			try {
				// For a NULL array column, getArray returns null, so the chained getArray call
				// throws NullPointerException; the catch below turns that into an empty list.
				Integer[] ps = (Integer[])res.getArray("ProgressiveSimmetria").getArray();
				dft.progressiveSimmetria.clear();
				dft.progressiveSimmetria.addAll(Arrays.asList(ps));
			} catch(NullPointerException ex) {
				// colonna NULL: nessuna progressiva di simmetria
				dft.progressiveSimmetria.clear();
			}
			dft.bufferPrima = res.getInt("BufferPrima");
			if(res.wasNull()) {
				dft.bufferPrima = null;
			}
			// NULL is mapped to 0 here, not to null, to match how the write path treats 0 as no
			// collection.
			dft.idCollezione = res.getInt("IDCollezione");
			if(res.wasNull()) {
				dft.idCollezione = 0;
			}
			dft.numeroPrimoTreno = res.getInt("NumeroPrimoTreno");
			if(res.wasNull()) {
				dft.numeroPrimoTreno = null;
			}
			dft.shiftSimmetrico = res.getInt("ShiftSimmetrico");
			if(res.wasNull()) {
				dft.shiftSimmetrico = null;
			}
			dft.stepSomma = res.getInt("StepSomma");
			if(res.wasNull()) {
				dft.stepSomma = null;
			}
			
			dft.allungamentiObbigatori = res.getBoolean("AllungamentiObbligatori");
			dft.allungamentiCalcolati = res.getBoolean("AllungamentiCalcolati");
			dft.allungamentiPercentualiAdd = res.getBoolean("AllungamentiPercentualiAdd");
			dft.allungamentiPercentualiSupp = res.getBoolean("AllungamentiPercentualiSupp");

			dft.utenteBlocco = res.getString("UtenteBlocco");
			if(res.wasNull()) {
				dft.utenteBlocco = null;
			}

			dft.commento = res.getBytes("Commento");
			if(res.wasNull()) {
				dft.commento = null;
			}

			// When Colore is NULL, setColor is not called, and the family keeps whatever colour
			// its constructor gave it.
			String colStr = res.getString("Colore");
			if(!res.wasNull()) {
				dft.setColor(DatiCategoriaTreno.daStringaAColore(colStr));
			}

			// The RTC data is set only when both time and folder are non-NULL; a row with only one
			// of them leaves the family without RTC data.
			Long rtcTime = res.getLong("RTCTime");
			if(!res.wasNull()) {
				String rtcFolder = res.getString("RTCFolder");
				if(!res.wasNull()) {
					dft.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
				}
			}
			
			mapDatiFamigliaTreni.put(dft.idFamiglia, dft);
		}
		
		res.close();
		pstmt.close();
		return mapDatiFamigliaTreni;
	}
	
	
}
