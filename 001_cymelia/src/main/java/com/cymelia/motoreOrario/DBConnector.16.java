package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.TipoPassaggio;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector{
	
	private int idScenario;
	
	private boolean salvataggioStorico;
	
	private Statement stmt;
		
	private Semaphore semaphore = new Semaphore(1);

	
	/**
	 * Requires a transaction already opened by the caller: a free permit on the semaphore means
	 * none is open, so the method fails fast instead of running outside it.
	 */
	public void eliminaFamiglia(int idFamiglia, int idVersioneScenario) throws SQLException {
		if (semaphore.availablePermits() > 0){
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		
		//prendo tutti i treni della famiglia
		ResultSet res = stmt.executeQuery("SELECT \"IDTreno\" FROM \"tblTrenoFamiglia\" WHERE \"IDFamiglia\"="+idFamiglia);
		HashSet<Integer> treniFamiglia = new HashSet<Integer>();
		while (res.next()){
			treniFamiglia.add(res.getInt(1));
		}
		res.close();
		
		// With no trains in the family the train-level statements are skipped, since the id list
		// would expand to an empty ARRAY[].
		if (!treniFamiglia.isEmpty()){
			StringBuilder sb = new StringBuilder();
			// Builds a comma-separated id list for ARRAY[...], e.g. trains {3, 7} give "3, 7"; the
			// order follows the HashSet and does not matter to ANY.
			for (Iterator<Integer> iter = treniFamiglia.iterator(); iter.hasNext();){
				sb.append(iter.next());
				if (iter.hasNext()){
					sb.append(", ");
				}
			}

			// Rows that reference a train are deleted before tblTreno itself, so the train row
			// goes last.
			stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblFamigliaTrenoPiazzamento\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblRotabileTreno\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblTrenoFamiglia\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblTreno\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			
			// In the history tables nothing is deleted: rows still open with IDVersioneOrarioA =
			// 2147483646 and started before this version are closed at the previous version, e.g.
			// version 12 sets IDVersioneOrarioA to 11.
			if (salvataggioStorico){
				// Rows with IDVersioneOrarioDa equal to the current version are left untouched by
				// this update.
				stmt.executeUpdate("UPDATE \"tblFamigliaTrenoPiazzamento_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
				
				stmt.executeUpdate("UPDATE \"tblRotabileTreno_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
				stmt.executeUpdate("UPDATE \"tblComposizioneTreno_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
				stmt.executeUpdate("UPDATE \"tblTrenoFamiglia_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
				stmt.executeUpdate("UPDATE \"tblTreno_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			}
		}
		
		// Family-level data is removed after the trains, with tblFamigliaTreni deleted last among
		// the family tables.
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPerditempiStazione\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArcoAllungamento\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalitaAllungamento\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArco\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalita\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaFamiglia\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblComposizioneFamiglia\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaTreni\" WHERE \"IDFamiglia\"="+idFamiglia);
		
		// Same closing rule as for the trains, applied per family to each history table.
		if (salvataggioStorico){
			stmt.executeUpdate("UPDATE \"tblFamigliaPerditempiStazione_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");

			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoArcoAllungamento_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoLocalitaAllungamento_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoArco_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoLocalita_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			stmt.executeUpdate("UPDATE \"tblPeriodicitaFamiglia_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			stmt.executeUpdate("UPDATE \"tblComposizioneFamiglia_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			stmt.executeUpdate("UPDATE \"tblFamigliaTreni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
		}

	}

	
	/**
	 * Legge i dati del percorso di più treni
	 */
	public HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>> leggiPercorsoTreni(
			HashMap<IDTreno, ? extends DatiTreno> mapTreni) throws SQLException{
		
		// Same rule as eliminaFamiglia: a transaction must already hold the semaphore.
		if (semaphore.availablePermits() > 0){
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>> datiPercorsoTreni = new HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>>();
		// Maps the numeric id back to the IDTreno key, so every stop and arc of a train shares the
		// same key object as the map.
		Map<Integer, IDTreno> temp = new HashMap<Integer, IDTreno>();
		
		// Only single trains get a route list; other keys of mapTreni get no entry in the result.
		for (IDTreno idT : mapTreni.keySet()){
			if (idT.isTrenoSingolo()){
				temp.put(idT.getIDTreno(), idT);
				datiPercorsoTreni.put(idT, new LinkedList<DatiPercorsoLocalita>());
			}
		}

		// Reads the routes of every train in the scenario in one query; rows of trains that are
		// not single are matched against the map afterwards.
		String query = "SELECT"
				+" \"tblPercorsoLocalita\".\"IDTreno\","
				+" \"tblPercorsoLocalita\".\"Passaggio\","
				+" \"TipoPassaggio\","
				+" \"IDLocalita\","
				+" \"IDBinario\","
				+" \"Arrivo\","
				+" \"Partenza\","
				+" \"ArrivoPubblicato\","
				+" \"PartenzaPubblicata\","
				+" \"TempoDiSostaMinimo\","
				+" \"TempoDiSostaAddizionale\","
				+" \"TempoDiSostaSupplementare\","
				+" \"IDArco\","
				+" \"TempoPercorrenzaMinimo\","
				+" \"TempoPercorrenzaAggiunto\","
				+" \"TempoPercorrenzaSupplementare\","
				+" \"TempoPercorrenzaUlteriore\","
				+" \"OrarioInterpolato\","
				+" \"VelocitaImpostazione\","
				+" \"VelocitaMassima\","
				+" \"ServiceCode\""
				+" FROM"
				+" \"tblTreno\""
				+" JOIN \"tblPercorsoLocalita\" ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblTreno\".\"IDTreno\")"
				+" LEFT JOIN \"tblPercorsoArco\" ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblPercorsoArco\".\"IDTreno\" AND \"tblPercorsoLocalita\".\"Passaggio\"=\"tblPercorsoArco\".\"Passaggio\")"
				+" WHERE \"IDScenario\"="+this.idScenario
				+" ORDER BY \"IDTreno\",\"Passaggio\";";
		
		// ORDER BY IDTreno, Passaggio lets addLast build each route already sorted by passage.
		ResultSet res = stmt.executeQuery(query);
		
		while (res.next()){
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();

			//IDTreno
			int idTreno = res.getInt("IDTreno");
			// temp.get returns null for an id that is not among the single trains passed in.
			dpl.idTreno = temp.get(idTreno);
			//Passaggio
			dpl.passaggio = res.getInt("Passaggio");
			//TipoPassaggio
			dpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			//IDLocalita
			dpl.idLocalita = res.getInt("IDLocalita");
			//IDBinarioPiazzamento
			dpl.idBinarioPiazzamento = res.getInt("IDBinario"); if (res.wasNull()){dpl.idBinarioPiazzamento = null;}
			//OraArrivo
			dpl.oraArrivo = res.getInt("Arrivo"); if (res.wasNull()){dpl.oraArrivo = null;}
			//OraPartenza
			dpl.oraPartenza = res.getInt("Partenza"); if (res.wasNull()){dpl.oraPartenza = null;}
			//ArrivoPubblicato
			dpl.arrivoPubblicato = res.getInt("ArrivoPubblicato"); if (res.wasNull()){dpl.arrivoPubblicato = null;}
			//PartenzaPubblicata
			dpl.partenzaPubblicata = res.getInt("PartenzaPubblicata"); if (res.wasNull()){dpl.partenzaPubblicata = null;}
			//TempoDiSostaMinimo
			dpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo"); if (res.wasNull()){dpl.tempoDiSostaMinimo = null;}
			//TempoDiSostaAddizionale
			dpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale"); if (res.wasNull()){dpl.tempoDiSostaAddizionale = null;}
			//TempoDiSostaSupplementare
			dpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare"); if (res.wasNull()){dpl.tempoDiSostaSupplementare = null;}
			
			//Arco
			int idArco = res.getInt("IDArco");
			if (!res.wasNull()){
				DatiPercorsoArco dpa = new DatiPercorsoArco();
				// The arc shares the train key and passage number of its stop.
				dpa.idTreno = dpl.idTreno;
				dpa.passaggio = dpl.passaggio;
				dpl.datiPercorsoArco = dpa;
				//IDArco
				dpa.idArco = idArco;
				//TempoPercorrenzaMinimo
				dpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo"); if (res.wasNull()){dpa.tempoPercorrenzaMinimo = null;}
				//TempoPercorrenzaAddizionale
				dpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto"); if (res.wasNull()){dpa.tempoPercorrenzaAddizionale = null;}
				//TempoPercorrenzaSupplementare
				dpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare"); if (res.wasNull()){dpa.tempoPercorrenzaSupplementare = null;}
				//TempoPercorrenzaUlteriore
				dpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore"); if (res.wasNull()){dpa.tempoPercorrenzaUlteriore = null;}
				//VelocitaImpostazione
				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione"); if (res.wasNull()){velocitaImpostazione = null;}
				dpa.setVelocitaImpostazione(velocitaImpostazione);
				//VelocitaMassima
				Integer velocitaMassima = res.getInt("VelocitaMassima"); if (res.wasNull()){velocitaMassima = null;}
				dpa.setVelocitaMassima(velocitaMassima);
				//ServiceCode
				String serviceCode = res.getString("ServiceCode"); if (res.wasNull()){serviceCode = null;}
				dpa.setServiceCode(serviceCode);
			}
			
			//Orario Interpolato
			dpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

			LinkedList<DatiPercorsoLocalita> ldpl = datiPercorsoTreni.get(dpl.idTreno);
			ldpl.addLast(dpl);
			
		}
		res.close();
		
		//azzero le soste di partenza e capolinea
		for (LinkedList<DatiPercorsoLocalita> percorso : datiPercorsoTreni.values()){
			if (percorso.getFirst().tipoPassaggio.isPartenza()){
				percorso.getFirst().tempoDiSostaMinimo = null;
			}
			if (percorso.getLast().tipoPassaggio.isArrivo()){
				percorso.getLast().tempoDiSostaMinimo = null;
			}
		}
		
		return datiPercorsoTreni;
	}
	
	
	/**
	 * Legge il percorso solo del treno indicato
	 * 
	 */
	protected LinkedList<DatiPercorsoLocalita> leggiPercorsoTreno(IDTreno idTreno) throws SQLException {
		// Same transaction precondition as the other readers.
		if (semaphore.availablePermits() > 0){
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		// Only single trains have a route here; for any other IDTreno the result is null, not an
		// empty list.
		if (!idTreno.isTrenoSingolo()){
			return null;
		}
		
		// Stays empty if the train has no route rows.
		LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();

		String query = "SELECT"
				+" \"tblPercorsoLocalita\".\"IDTreno\","
				+" \"tblPercorsoLocalita\".\"Passaggio\","
				+" \"TipoPassaggio\","
				+" \"IDLocalita\","
				+" \"IDBinario\","
				+" \"Arrivo\","
				+" \"Partenza\","
				+" \"ArrivoPubblicato\","
				+" \"PartenzaPubblicata\","
				+" \"TempoDiSostaMinimo\","
				+" \"TempoDiSostaAddizionale\","
				+" \"TempoDiSostaSupplementare\","
				+" \"IDArco\","
				+" \"TempoPercorrenzaMinimo\","
				+" \"TempoPercorrenzaAggiunto\","
				+" \"TempoPercorrenzaSupplementare\","
				+" \"TempoPercorrenzaUlteriore\","
				+" \"OrarioInterpolato\","
				+" \"VelocitaImpostazione\","
				+" \"VelocitaMassima\","
				+" \"ServiceCode\""
				+" FROM"
				+" \"tblTreno\""
				+" JOIN \"tblPercorsoLocalita\" ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblTreno\".\"IDTreno\")"
				+" LEFT JOIN \"tblPercorsoArco\" ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblPercorsoArco\".\"IDTreno\" AND \"tblPercorsoLocalita\".\"Passaggio\"=\"tblPercorsoArco\".\"Passaggio\")"
				+" WHERE \"tblPercorsoLocalita\".\"IDTreno\"="+idTreno.getIDTreno()
				+" ORDER BY \"tblPercorsoLocalita\".\"IDTreno\",\"Passaggio\";";

		
		ResultSet res = stmt.executeQuery(query);
		
		while (res.next()){
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			
			//IDTreno
			dpl.idTreno = idTreno;
			//Passaggio
			dpl.passaggio = res.getInt("Passaggio");
			//TipoPassaggio
			dpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			//IDLocalita
			dpl.idLocalita = res.getInt("IDLocalita");
			//IDBinarioPiazzamento
			dpl.idBinarioPiazzamento = res.getInt("IDBinario"); if (res.wasNull()){dpl.idBinarioPiazzamento = null;}
			//OraArrivo
			dpl.oraArrivo = res.getInt("Arrivo"); if (res.wasNull()){dpl.oraArrivo = null;}
			//OraPartenza
			dpl.oraPartenza = res.getInt("Partenza"); if (res.wasNull()){dpl.oraPartenza = null;}
			//ArrivoPubblicato
			dpl.arrivoPubblicato = res.getInt("ArrivoPubblicato"); if (res.wasNull()){dpl.arrivoPubblicato = null;}
			//PartenzaPubblicata
			dpl.partenzaPubblicata = res.getInt("PartenzaPubblicata"); if (res.wasNull()){dpl.partenzaPubblicata = null;}
			//TempoDiSostaMinimo
			dpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo"); if (res.wasNull()){dpl.tempoDiSostaMinimo = null;}
			//TempoDiSostaAddizionale
			dpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale"); if (res.wasNull()){dpl.tempoDiSostaAddizionale = null;}
			//TempoDiSostaSupplementare
			dpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare"); if (res.wasNull()){dpl.tempoDiSostaSupplementare = null;}
			//Arco
			int idArco = res.getInt("IDArco");
			// No arc object is created when the LEFT JOIN finds no arc for this passage.
			if (!res.wasNull()){
				DatiPercorsoArco dpa = new DatiPercorsoArco();
				dpa.idTreno = dpl.idTreno;
				dpa.passaggio = dpl.passaggio;
				dpl.datiPercorsoArco = dpa;
				//IDArco
				dpa.idArco = idArco;
				//TempoPercorrenzaMinimo
				dpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo"); if (res.wasNull()){dpa.tempoPercorrenzaMinimo = null;}
				//TempoPercorrenzaAddizionale
				dpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto"); if (res.wasNull()){dpa.tempoPercorrenzaAddizionale = null;}
				//TempoPercorrenzaSupplementare
				dpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare"); if (res.wasNull()){dpa.tempoPercorrenzaSupplementare = null;}
				//TempoPercorrenzaUlteriore
				dpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore"); if (res.wasNull()){dpa.tempoPercorrenzaUlteriore = null;}
				//VelocitaImpostazione
				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione"); if (res.wasNull()){velocitaImpostazione = null;}
				dpa.setVelocitaImpostazione(velocitaImpostazione);
				//VelocitaMassima
				Integer velocitaMassima = res.getInt("VelocitaMassima"); if (res.wasNull()){velocitaMassima = null;}
				dpa.setVelocitaMassima(velocitaMassima);
				//ServiceCode
				String serviceCode = res.getString("ServiceCode"); if (res.wasNull()){serviceCode = null;}
				dpa.setServiceCode(serviceCode);
			}
			
			//Orario Interpolato
			dpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

			// Rows arrive ordered by Passaggio, so appending keeps the route in order; unlike
			// leggiPercorsoTreni, the departure and arrival dwell times are not cleared here.
			percorso.addLast(dpl);
		}

		res.close();
		
		return percorso;
	}
}
