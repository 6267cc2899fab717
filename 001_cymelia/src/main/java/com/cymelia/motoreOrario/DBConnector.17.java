package com.cymelia.motoreOrario;

import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class DBConnector {

	private int idScenario;

	private Statement stmt;

	/**
	 * Holds a single permit. The read methods require it to be taken, so a permit still being
	 * available means no transaction is open.
	 */
	private Semaphore semaphore = new Semaphore(1);
	
	/**
	 * Legge il percorso di una lista di famiglie
	 * 
	 * @param setIDFamiglie Lista delle famiglie
	 * @return Mappa fra ID della famiglia e lista di dati sul percorso
	 */
	public HashMap<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> leggiPercorsoFamiglie(Collection<Integer> setIDFamiglie) throws SQLException {
		// Refuses to read outside a transaction. The check only looks at the permit count and does
		// not acquire or release it.
		if (semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		HashMap<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> datiPercorsoFamiglie = new HashMap<Integer, LinkedList<DatiFamigliaPercorsoLocalita>>();

		// Every requested family is mapped to an empty list before reading. A family with no rows
		// in the scenario still appears in the result, with an empty list.
		for (int idFamiglia:setIDFamiglie)
			datiPercorsoFamiglie.put(idFamiglia, new LinkedList<DatiFamigliaPercorsoLocalita>());

		String s = "";

		// Filters by the connector's idScenario, not by setIDFamiglie. The family IDs only decide
		// which keys exist in the returned map.
		s += "SELECT \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\", \"tblFamigliaPercorsoLocalita\".\"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaArrivo\", \"AssimmetriaPartenza\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMassimo\", \"OrarioInterpolato\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\" FROM \"tblFamigliaTreni\" JOIN \"tblFamigliaPercorsoLocalita\" ON (\"tblFamigliaPercorsoLocalita\".\"IDFamiglia\" = \"tblFamigliaTreni\".\"IDFamiglia\") LEFT JOIN \"tblFamigliaPercorsoArco\" ON (\"tblFamigliaPercorsoLocalita\".\"IDFamiglia\" = \"tblFamigliaPercorsoArco\".\"IDFamiglia\" AND \"tblFamigliaPercorsoLocalita\".\"Passaggio\"=\"tblFamigliaPercorsoArco\".\"Passaggio\") WHERE \"IDScenario\"="+idScenario+" ORDER BY \"IDFamiglia\",\"Passaggio\";";

		// Leggo
		ResultSet res = stmt.executeQuery(s);

		// Builds one DatiFamigliaPercorsoLocalita per route row, attaching arc data when present.
		while(res.next()){
			DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
			
			dfpl.idFamiglia = res.getInt("IDFamiglia");
			dfpl.passaggio = res.getInt("Passaggio");
			// valueOf throws if the column is NULL or holds a name that is not a TipoPassaggio
			// constant, and the whole read stops with it.
			dfpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			dfpl.idLocalita = res.getInt("IDLocalita");
			dfpl.oraArrivo = res.getInt("Arrivo");
			// Every wasNull must come right after the getter it refers to. getInt returns 0 for
			// SQL NULL, so moving another read in between would test the wrong column.
			if (res.wasNull())
				dfpl.oraArrivo = null;
			dfpl.oraPartenza = res.getInt("Partenza");
			if (res.wasNull())
				dfpl.oraPartenza = null;

			dfpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
			if (res.wasNull())
				dfpl.tempoDiSostaMinimo = null;
			dfpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
			if (res.wasNull())
				dfpl.tempoDiSostaAddizionale = null;
			dfpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
			if (res.wasNull())
				dfpl.tempoDiSostaSupplementare = null;
			// The asymmetries are read without a NULL check, so a NULL value becomes 0.
			dfpl.assimmetriaArrivo = res.getInt("AssimmetriaArrivo");
			dfpl.assimmetriaPartenza = res.getInt("AssimmetriaPartenza");
			int idBinarioStazione1 = res.getInt("IDBinario1");
			
			if (res.wasNull())
				dfpl.setPiazzamento1(null);
			else dfpl.setPiazzamento1(idBinarioStazione1);
				
			// The placement type is read independently of IDBinario1. It must hold a valid
			// TipologiaPiazzamento name even when the track is NULL.
			dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento1")));
			
			int idBinarioStazione2 = res.getInt("IDBinario2");
			
			if (res.wasNull())
				dfpl.setPiazzamento2(null);
			else dfpl.setPiazzamento2(idBinarioStazione2);

			dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento2")));		

			dfpl.tempoDiSostaMassimo = res.getInt("TempoDiSostaMassimo");
			if (res.wasNull())
				dfpl.tempoDiSostaMassimo = null;
			dfpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
			if (res.wasNull())
				dfpl.arrivoPubblicato = null;
			dfpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
			if (res.wasNull())
				dfpl.partenzaPubblicata = null;
			// getBoolean returns false for SQL NULL, so a NULL reads as not interpolated.
			dfpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

			// Dati dell'arco, presenti solo se la LEFT JOIN ha trovato una riga
			int idArco = res.getInt("IDArco");

			// IDArco is NULL only when the LEFT JOIN found no arc row for this IDFamiglia and
			// Passaggio. In that case datiFamigliaPercorsoArco stays unset and no arc column is
			// read.
			if (!res.wasNull()) {
				DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();

				// The arc copies the row's family and step so it can be matched back to its
				// location without the parent object.
				dfpa.idFamiglia = dfpl.idFamiglia;
				dfpa.passaggio = dfpl.passaggio;

				dfpl.datiFamigliaPercorsoArco = dfpa;

				dfpa.idArco = idArco;

				// IDArcoInverso has no NULL check, so a missing inverse arc becomes 0.
				dfpa.idArcoInverso = res.getInt("IDArcoInverso");
				dfpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
				if (res.wasNull())
					dfpa.tempoPercorrenzaMinimo = null;
				dfpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
				if (res.wasNull())
					dfpa.tempoPercorrenzaAddizionale = null;
				dfpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
				if (res.wasNull())
					dfpa.tempoPercorrenzaSupplementare = null;
				dfpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
				if (res.wasNull())
					dfpa.tempoPercorrenzaUlteriore = null;

				// Speeds are boxed before the NULL check so the setter receives null rather than 0
				// when the column is empty.
				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
				if (res.wasNull())
					velocitaImpostazione = null;
				dfpa.setVelocitaImpostazione(velocitaImpostazione);
				Integer velocitaImpostazioneInversa = res.getInt("VelocitaImpostazioneInversa");
				if (res.wasNull())
					velocitaImpostazioneInversa = null;
				dfpa.setVelocitaImpostazioneInversa(velocitaImpostazioneInversa);
				Integer velocitaMassima = res.getInt("VelocitaMassima");
				if (res.wasNull())
					velocitaMassima = null;
				dfpa.setVelocitaMassima(velocitaMassima);
				Integer velocitaMassimaInversa = res.getInt("VelocitaMassimaInversa");
				if (res.wasNull())
					velocitaMassimaInversa = null;
				dfpa.setVelocitaMassimaInversa(velocitaMassimaInversa);

				String serviceCode = res.getString("ServiceCode");
				if (res.wasNull())
					serviceCode = null;
				dfpa.setServiceCode(serviceCode);
				String serviceCodeInverso = res.getString("ServiceCodeInverso");
				if (res.wasNull())
					serviceCodeInverso = null;
				dfpa.setServiceCodeInverso(serviceCodeInverso);
			}

			// Rows arrive ordered by IDFamiglia and Passaggio, so addLast leaves each family's
			// list in increasing Passaggio order.
			LinkedList<DatiFamigliaPercorsoLocalita> ldpl = datiPercorsoFamiglie.get(dfpl.idFamiglia);

			ldpl.addLast(dfpl);
		}

		// Closed here only on normal completion. Nothing remains to read once the loop has
		// returned false.
		res.close();

		return datiPercorsoFamiglie;
	}

	/**
	 * Legge il percorso di una famiglia
	 * 
	 * @param idFamiglia ID della famiglia
	 * @return Lista di dati sul percorso
	 */
	protected LinkedList<DatiFamigliaPercorsoLocalita> leggiPercorsoFamiglia(int idFamiglia) throws SQLException {
		// Same transaction rule as leggiPercorsoFamiglia: a permit must already be held.
		if (semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<DatiFamigliaPercorsoLocalita>();
		String s = "";

		// Reads the route rows of a single family without any scenario filter. The columns are
		// qualified because both joined tables have IDFamiglia and Passaggio.
		s += "SELECT \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\", \"tblFamigliaPercorsoLocalita\".\"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaArrivo\", \"AssimmetriaPartenza\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMassimo\", \"OrarioInterpolato\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\" FROM \"tblFamigliaPercorsoLocalita\" LEFT JOIN \"tblFamigliaPercorsoArco\" ON (\"tblFamigliaPercorsoLocalita\".\"IDFamiglia\" = \"tblFamigliaPercorsoArco\".\"IDFamiglia\" AND \"tblFamigliaPercorsoLocalita\".\"Passaggio\"=\"tblFamigliaPercorsoArco\".\"Passaggio\") WHERE \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\"="+idFamiglia+" ORDER BY \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\",\"tblFamigliaPercorsoLocalita\".\"Passaggio\";";

		// Leggo
		ResultSet res = stmt.executeQuery(s);

		while(res.next()){
			DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
	
			dfpl.idFamiglia = res.getInt("IDFamiglia");
			dfpl.passaggio = res.getInt("Passaggio");
			// Throws on NULL or unknown names, as in the multi-family read.
			dfpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			dfpl.idLocalita = res.getInt("IDLocalita");
			dfpl.oraArrivo = res.getInt("Arrivo");
			// Each wasNull refers to the getter just before it, so the pairs must stay adjacent.
			if (res.wasNull())
				dfpl.oraArrivo = null;
			dfpl.oraPartenza = res.getInt("Partenza");
			if (res.wasNull())
				dfpl.oraPartenza = null;
	
			dfpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
			if (res.wasNull())
				dfpl.tempoDiSostaMinimo = null;
			dfpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
			if (res.wasNull())
				dfpl.tempoDiSostaAddizionale = null;
			dfpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
			if (res.wasNull())
				dfpl.tempoDiSostaSupplementare = null;
			dfpl.assimmetriaArrivo = res.getInt("AssimmetriaArrivo");
			dfpl.assimmetriaPartenza = res.getInt("AssimmetriaPartenza");
			int idBinarioStazione1 = res.getInt("IDBinario1");
			
			if (res.wasNull())
				dfpl.setPiazzamento1(null);
			else dfpl.setPiazzamento1(idBinarioStazione1);
				
			dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento1")));
			
			int idBinarioStazione2 = res.getInt("IDBinario2");
			
			if (res.wasNull())
				dfpl.setPiazzamento2(null);
			else dfpl.setPiazzamento2(idBinarioStazione2);

			dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento2")));		

			dfpl.tempoDiSostaMassimo = res.getInt("TempoDiSostaMassimo");
			if (res.wasNull())
				dfpl.tempoDiSostaMassimo = null;
			dfpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
			if (res.wasNull())
				dfpl.arrivoPubblicato = null;
			dfpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
			if (res.wasNull())
				dfpl.partenzaPubblicata = null;
			dfpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

			// Dati dell'arco, presenti solo se la LEFT JOIN ha trovato una riga
			int idArco = res.getInt("IDArco");

			// A NULL IDArco means the LEFT JOIN found no arc for this step, so no arc data is
			// attached.
			if (!res.wasNull()) {
				DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();

				dfpa.idFamiglia = dfpl.idFamiglia;
				dfpa.passaggio = dfpl.passaggio;

				dfpl.datiFamigliaPercorsoArco = dfpa;

				dfpa.idArco = idArco;

				dfpa.idArcoInverso = res.getInt("IDArcoInverso");
				dfpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
				if (res.wasNull())
					dfpa.tempoPercorrenzaMinimo = null;
				dfpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
				if (res.wasNull())
					dfpa.tempoPercorrenzaAddizionale = null;
				dfpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
				if (res.wasNull())
					dfpa.tempoPercorrenzaSupplementare = null;
				dfpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
				if (res.wasNull())
					dfpa.tempoPercorrenzaUlteriore = null;

				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
				if (res.wasNull())
					velocitaImpostazione = null;
				dfpa.setVelocitaImpostazione(velocitaImpostazione);
				Integer velocitaImpostazioneInversa = res.getInt("VelocitaImpostazioneInversa");
				if (res.wasNull())
					velocitaImpostazioneInversa = null;
				dfpa.setVelocitaImpostazioneInversa(velocitaImpostazioneInversa);
				Integer velocitaMassima = res.getInt("VelocitaMassima");
				if (res.wasNull())
					velocitaMassima = null;
				dfpa.setVelocitaMassima(velocitaMassima);
				Integer velocitaMassimaInversa = res.getInt("VelocitaMassimaInversa");
				if (res.wasNull())
					velocitaMassimaInversa = null;
				dfpa.setVelocitaMassimaInversa(velocitaMassimaInversa);

				String serviceCode = res.getString("ServiceCode");
				if (res.wasNull())
					serviceCode = null;
				dfpa.setServiceCode(serviceCode);
				String serviceCodeInverso = res.getString("ServiceCodeInverso");
				if (res.wasNull())
					serviceCodeInverso = null;
				dfpa.setServiceCodeInverso(serviceCodeInverso);
			}
			
			// The ORDER BY on Passaggio makes this list follow the route's step order.
			percorso.addLast(dfpl);
		}

		// The result set is released before returning the assembled list.
		res.close();

		return percorso;
	}
		
	
}
