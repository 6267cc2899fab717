package com.cymelia.scenari;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.layoutStazione.Arco;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/**
 * Window that compares the networks of two scenarios. The correspondence maps always go from a
 * second-scenario id (key) to a first-scenario id (value). Lookups from the first scenario's side
 * must therefore search values, not keys.
 */
public class ConfrontoReti extends TrenoFrame
implements AcceleratedWindow, TimetableRefreshable
{
	/**
	 * ResourceBundle contenente i testi del programma.
	 */
	public ResourceBundle testi = null;
	
	/**
	 * Mappa contenente i nomi degli scenari, associati alla chiave idScenario
	 */
	TreeMap<Integer, String> mapScenari = null;
	/**
	 * idScenario del primo scenario.
	 */
	Integer idScenario1 = null;
	/**
	 * idScenario del secondo scenario.
	 */
	Integer idScenario2 = null;
	
	/**
	 * Mappa contenente i Tipi di codice associati alla chiave idTipoCodice.
	 */
	public Map<Integer, DatiTipoCodice> mapTipiCodice = new HashMap<Integer, DatiTipoCodice>();
	
	/**
	 * Mappa contenente le corrispondenze tra le località, chiave idLocalita del secondo scenario, valore idLocalita del primo scenario.
	 */
	Map<Integer, Integer> mapCorrispondenzeLocalita = new HashMap<Integer, Integer>();
	
	
	/**
	 * Mappa contenente le corrispondenze tra gli archi, chiave idArco del secondo scenario, valore idArco del primo scenario
	 */
	Map<Integer, Integer> mapCorrispondenzeArchi = new HashMap<Integer, Integer>();
	
	/**
	 * Mappa contenente le corrispondenze tra le linee, chiave idLinea del secondo scenario, valore idLinea del primo scenario
	 */
	Map<Integer, Integer> mapCorrispondenzeLinee = new HashMap<Integer, Integer>();

	/**
	 * insiemi di DatiArco, associati alla chiave idLocalita.
	 */
	Map<Integer, Set<DatiArco>> mapIdLocalitaArchi = new HashMap<Integer, Set<DatiArco>>();
	
	/**
	 * mappa di mappe di DatiLocalita, associata alla chiave idScenario, seconda chiave idLocalita
	 */
	Map<Integer, Map<Integer, DatiLocalita>> mapIdScenarioDatiLocalita = new HashMap<Integer, Map<Integer, DatiLocalita>>(); 

	/**
	 * mappa di mappe di DatiArco, chiave primaria idScenario, chiave secondaria idArco
	 */
	Map<Integer, Map<Integer, DatiArco>> mapIdScenarioDatiArco = new HashMap<Integer, Map<Integer, DatiArco>>(); 

	
	/**
	 * mappa di mappe di DatiArcoLocalita, associata alla chiave idLocalita, seconda chiave idArco
	 */
	Map<Integer, Map<Integer, DatiArcoLocalita>> mapIdLocalitaDatiArcoLocalita = new HashMap<Integer, Map<Integer, DatiArcoLocalita>>();

	/**
	 * mappa di mappe di Arco, associata alla chiave idlocalita, seconda chiave idArco
	 */
	Map<Integer, Map<Integer, Arco>> mapIdLocalitaIdArcoArco = new HashMap<Integer, Map<Integer, Arco>>();
	
	/**
	 * A lower number means a more serious difference. These values are passed unchanged to
	 * setColoreLocalita and setColoreArco.
	 */
	static int VERY_HIGH_IMPACT_PRIORITY = 1; // priorità che vogliamo dare a un errore bloccante
	static int MEDIUM_IMPACT_PRIORITY = 3; // priorità che vogliamo dare a un errore importante
	static int OTHER_NA_PRIORITY = 6; // priorità dell'ultimo tipo di errore possibile
	
	/**
	 * Effettua il confronto tra gli archi della stessa località in scenari diversi
	 * @param dl1 località del primo scenario
	 * @param dl2 località corrispondente del secondo scenario
	 * @return elenco dei messaggi di differenza trovati
	 */
	List<String> confrontaArchi(DatiLocalita dl1, DatiLocalita dl2)
	{
		// Precondition: both localities must be keys in mapIdLocalitaIdArcoArco and in
		// mapIdLocalitaDatiArcoLocalita. Otherwise get returns null and the HashSet constructor
		// throws NullPointerException. An empty result list means no difference was found.
		List<String> result = new LinkedList<String>();
		// The arcs are copied into sets, so the loops below work on a snapshot of the map values.
		Set<Arco> sa1 = new HashSet<Arco>(mapIdLocalitaIdArcoArco.get(dl1.idLocalita).values()); // archi della prima località
		Set<Arco> sa2 = new HashSet<Arco>(mapIdLocalitaIdArcoArco.get(dl2.idLocalita).values()); // archi della seconda località
		Set<DatiArcoLocalita> sdal1 = new HashSet<DatiArcoLocalita>(mapIdLocalitaDatiArcoLocalita.get(dl1.idLocalita).values());
		Set<DatiArcoLocalita> sdal2 = new HashSet<DatiArcoLocalita>(mapIdLocalitaDatiArcoLocalita.get(dl2.idLocalita).values());
		// The count check runs only when both localities have an entry in mapIdLocalitaArchi. When
		// the counts differ, only this single message is returned and every later check is
		// skipped.
		if (mapIdLocalitaArchi.containsKey(dl1.idLocalita) && mapIdLocalitaArchi.containsKey(dl2.idLocalita)
				&& mapIdLocalitaArchi.get(dl1.idLocalita).size() != mapIdLocalitaArchi.get(dl2.idLocalita).size())
		{ // il numero di archi delle due località non coincide: non si prosegue con il confronto
			System.out.println("numero archi tra le due localit\u00e0 non corrispondenti.");
			String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.numeroArchiNonCoincidente"),
					dl1.mappaDescrizioni.values().toString(),
					mapScenari.get(idScenario1),
					dl2.mappaDescrizioni.values().toString(),
					mapScenari.get(idScenario2));
			// messaggio goes into the returned list. messaggio2 is the short text attached to the
			// graphic element; the same pairing is used throughout.
			String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.numeroArchiNonCoincidente");
			result.add(messaggio);
			setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
			setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
			aggiungiCommentoLocalita(dl1, messaggio2);
			aggiungiCommentoLocalita(dl2, messaggio2);
			return result;
		}

		Iterator<Arco> it2 = sa2.iterator();
		while (it2.hasNext())
		{
			Arco a2 = it2.next(); // variabile temporanea in cui inserisco l'arco i-esimo della seconda località
			Set<DatiArcoLocalita> sdal = a2.setDAL; // variabile temporanea in cui inserisco l'insieme dei DatiArcoLocalita presenti nell'arco i-esimo della seconda località
			Iterator<DatiArcoLocalita> it3 = sdal.iterator();
			while(it3.hasNext())
			{
				DatiArcoLocalita dal2 = it3.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della seconda località
				DatiArco da2 = mapIdScenarioDatiArco.get(idScenario2).get(dal2.idArco); // corrispondente DatiArco del dal2
				// Translates the second-scenario arc id into the first scenario. A null result
				// means there is no mapping, so a1 stays null and the arc is treated as missing.
				Integer idArco1 = mapCorrispondenzeArchi.get(dal2.idArco);
				Arco a1 = null;
				if(idArco1 != null)
					a1 = getArcoDaIdArco(idArco1, sa1); // e quindi ottengo l'arco desiderato

				if (a1 == null)
				{ // se l'arco i-esimo di una località non è presente nella corrispondente località di un secondo scenario allora stampa: arco non presente.
					System.out.println("arco della seconda localit\u00e0 non presente nella prima (1)");
					String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.arcoNonPresente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1));
					String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.arcoNonPresente");
					// When the arc has a line and that line has a correspondence, the missing arc
					// is neither reported nor coloured. Only arcs with no line, or on an unmapped
					// line, count as missing here.
					if (da2.idLinea != null)
					{
						if (!mapCorrispondenzeLinee.containsKey(da2.idLinea))
						{
							setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							aggiungiCommentoLocalita(dl1, messaggio2);
							result.add(messaggio);
						}
					}
					else
					{
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						result.add(messaggio);
					}
					continue;
				}

				// Position and side are compared only when both localities are STA or both are
				// JUN. Mixed types skip straight to the field comparison.
				if ((isSTA(dl1) && isSTA(dl2)) || (isJUN(dl1) && isJUN(dl2)))
				{ // località dello stesso tipo (entrambe STA o entrambe JUN)
					if (posizioneArco(a1, sa1) != posizioneArco(a2, sa2))
					{ // posizione arco non coincidente
						System.out.println("posizione arco non coincidente");
						String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.posizioneArcoNonCoincidente"),
								dl1.mappaDescrizioni.values().toString(),
								mapScenari.get(idScenario1),
								dl2.mappaDescrizioni.values().toString(),
								mapScenari.get(idScenario2),
								posizioneArco(a1, sa1),
								posizioneArco(a2, sa2));
						String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.posizioneArcoNonCoincidente");
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						aggiungiCommentoLocalita(dl2, messaggio2);
						result.add(messaggio);
						// Side is checked inside the position branch too, so both messages can be
						// produced. The following continue then skips the field comparison for
						// this arc.
						if (a1.getLato() != a2.getLato())
						{ // ha anche lato arco non coincidente.
							System.out.println("lato arco non coincidente");
							messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.latoArcoNonCoincidente"),
									dl1.mappaDescrizioni.values().toString(),
									mapScenari.get(idScenario1),
									dl2.mappaDescrizioni.values().toString(),
									mapScenari.get(idScenario2));
							messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.latoArcoNonCoincidente");
							setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							aggiungiCommentoLocalita(dl1, messaggio2);
							aggiungiCommentoLocalita(dl2, messaggio2);
							result.add(messaggio);
						}
						continue;
					}
					else if (a1.getLato() != a2.getLato())
					{ // lato arco non coincidente.
						System.out.println("lato arco non coincidente");
						String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.latoArcoNonCoincidente"),
								dl1.mappaDescrizioni.values().toString(),
								mapScenari.get(idScenario1),
								dl2.mappaDescrizioni.values().toString(),
								mapScenari.get(idScenario2));
						String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.latoArcoNonCoincidente");
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						aggiungiCommentoLocalita(dl2, messaggio2);
						result.add(messaggio);
						continue;
					}
				}

				// Each DatiArcoLocalita of the matched first-scenario arc is compared against the
				// same dal2/da2 pair from the second scenario.
				Set<DatiArcoLocalita> sdaldum = a1.setDAL; // variabile temporanea in cui inserisco l'insieme dei DatiArcoLocalita presenti nell'arco i-esimo della prima località
				Iterator<DatiArcoLocalita> it4 = sdaldum.iterator();
				while (it4.hasNext())
				{ // itero sugli arcoLocalita della prima localita
					DatiArcoLocalita dal1 = it4.next(); //variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della prima località
					DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco); //corrispondente DatiArco del dal1
					
					// Unlike the check at 146, the comment and the message are always added here.
					// Only the colouring depends on whether the line has a correspondence.
					if (da1 == null)
					{ // se l'arco i-esimo di una località non è presente nella corrispondente località di un secondo scenario allora stampa: arco non presente.
						System.out.println("arco della seconda localit\u00e0 non presente nella prima (2)");
						String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.arcoNonPresente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1));
						String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.arcoNonPresente");
						if (da2.idLinea != null)
						{
							if (!mapCorrispondenzeLinee.containsKey(da2.idLinea))
							{
								setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							}
						}
						else
						{
							setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						}
						aggiungiCommentoLocalita(dl1, messaggio2);
						result.add(messaggio);
						continue;
					}

					// altrimenti faccio i vari controlli effettivi sull'arco.
					// tenendo conto comunque che le località dei due scenari
					// non sono confrontabili direttamente
					
					if (da1.idLocalitaDestinazione != mapCorrispondenzeLocalita.get(da2.idLocalitaDestinazione) ||
							da1.idLocalitaProvenienza != mapCorrispondenzeLocalita.get(da2.idLocalitaProvenienza))
					{
						continue; // estremi non corrispondenti: salto il confronto
					}
					
						boolean diversi = false;
						DatiLocalita dlS1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaProvenienza);
						DatiLocalita dlD1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaDestinazione);
						// "-" is shown when an endpoint locality is not found in its scenario's
						// map.
						String descrLocalitaProvenienza1 = "-";
						String descrLocalitaDestinazione1 = "-";
						if(dlS1 != null)
							descrLocalitaProvenienza1 = dlS1.mappaDescrizioni.values().toString();
						if(dlD1 != null)
							descrLocalitaDestinazione1 = dlD1.mappaDescrizioni.values().toString();
						DatiLocalita dlS2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaProvenienza);
						DatiLocalita dlD2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaDestinazione);
						String descrLocalitaProvenienza2 = "-";
						String descrLocalitaDestinazione2 = "-";
						if(dlS2 != null)
							descrLocalitaProvenienza2 = dlS2.mappaDescrizioni.values().toString();
						if(dlD2 != null)
							descrLocalitaDestinazione2 = dlD2.mappaDescrizioni.values().toString();
						
						// Each field is checked independently, so one arc pair can produce several
						// messages. Impact per field: tipo is VERY_HIGH; lunghezza is MEDIUM;
						// gestore, trattaDiStazione and names are OTHER_NA.
						if (da1.idGestore != da2.idGestore)
						{
							diversi = true;
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.gestore.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.gestore.nonCoincidente");
							setColoreArco(da1.idArco, OTHER_NA_PRIORITY);
							setColoreArco(da2.idArco, OTHER_NA_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
						}
						if (da1.getTipo() != da2.getTipo())
						{
							diversi = true;
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.tipo.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.tipo.nonCoincidente");
							setColoreArco(da1.idArco, VERY_HIGH_IMPACT_PRIORITY);
							setColoreArco(da2.idArco, VERY_HIGH_IMPACT_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
						}
						if (da1.lunghezza != da2.lunghezza)
						{
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.lunghezza.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.lunghezza.nonCoincidente");
							setColoreArco(da1.idArco, MEDIUM_IMPACT_PRIORITY);
							setColoreArco(da2.idArco, MEDIUM_IMPACT_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
							diversi = true;
						}
						if (da1.trattaDiStazione != da2.trattaDiStazione)
						{
							diversi = true;
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.trattaDiStazione.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.trattaDiStazione.nonCoincidente");
							setColoreArco(da1.idArco, OTHER_NA_PRIORITY);
							setColoreArco(da2.idArco, OTHER_NA_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
						}
						boolean nomiDiversi = false;
						// Only codes listed in mapTipiCodice are compared. A name missing on
						// either side is not a difference. For example, code 1 holding "A" and "B"
						// differs, while code 2 present on one side only is ignored.
						for (Integer idTipoCodice : mapTipiCodice.keySet())
						{ // controllo che i nomi del corrispondente arco siano uguali
							boolean nomiNulli = false;
							String s1 = da1.mappaDescrizioni.get(idTipoCodice);
							String s2 = da2.mappaDescrizioni.get(idTipoCodice);
							nomiNulli = (s1 == null || s2 == null);
							if (!nomiNulli && !s1.equals(s2))
							{
								diversi = true;
								nomiDiversi = true;
							}
						}
						// At most one names message per arc pair is produced, however many codes
						// differ.
						if (nomiDiversi)
						{
							System.out.println("una coppia di archi corrispondenti ha i nomi non coincidenti");
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.mappaDescrizioni.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.mappaDescrizioni.nonCoincidente");
							setColoreArco(da1.idArco, OTHER_NA_PRIORITY);
							setColoreArco(da2.idArco, OTHER_NA_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
						}
						if (diversi)
						{ // dato che uno o più valori sono diversi tra i due archi
							System.out.println("un arco comune tra la prima localit\u00e0 e la seconda risulta avere uno o pi\u00f9 campi diversi");
						}
						// confronto dei commenti di linea, nel verso diretto e in quello inverso
						MessaggiConfrontoArchi mcaa = confrontaCommentiLinea(da1, da2, false);
						MessaggiConfrontoArchi mcab = confrontaCommentiLinea(da1, da2, true);
						mcaa.intersezione(mcab);
						for(LinkedList<String> l : mcaa.messaggi.values())
							result.addAll(l);
						for(Map<DatiArco, String> m : mcaa.messaggi2.values())
						{
							for(Entry<DatiArco, String> e : m.entrySet())
								aggiungiCommentoArco(e.getKey(), e.getValue());
						}
						// The keys of the inner maps are arc ids and the values are priorities for
						// setColoreArco.
						for(Map<Integer, Integer> m : mcaa.priorita.values())
						{
							for(Entry<Integer, Integer> e : m.entrySet())
								setColoreArco(e.getKey(), e.getValue());
						}
				}
			}
		}

		// archi della prima località senza corrispondente nella seconda
		Iterator<Arco> it5 = sa1.iterator();
		while (it5.hasNext())
		{
			Arco a1 = it5.next(); // variabile temporanea in cui inserisco l'arco i-esimo della prima località
			Iterator<DatiArcoLocalita> it6 = a1.setDAL.iterator();
			while (it6.hasNext())
			{
				DatiArcoLocalita dal1 = it6.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della prima località
				DatiArcoLocalita dal2 = null;
				// containsValue is used because dal1.idArco is a first-scenario id, and those
				// appear only as values in the correspondence map.
				if (mapCorrispondenzeArchi.containsValue(dal1.idArco))
				{ // cerco il DatiArcoLocalita corrispondente nella seconda località
					// Scans every DatiArcoLocalita of the second locality. If several map to the
					// same first-scenario arc, the last one found wins.
					for (DatiArcoLocalita dal : mapIdLocalitaDatiArcoLocalita.get(dl2.idLocalita).values())
					{
						if (mapCorrispondenzeArchi.containsKey(dal.idArco)
								&& mapCorrispondenzeArchi.get(dal.idArco) == dal1.idArco)
						{
							dal2 = dal;
						}
					}
				}
				if (dal2 != null && mapIdLocalitaDatiArcoLocalita.get(dl2.idLocalita).containsKey(dal2.idArco))
				{
					// The counterpart exists as a DatiArcoLocalita but must also belong to one of
					// the second locality's arcs; if it does not, the arc is reported as missing.
					Arco a2 = getArcoDaIdArco(dal2.idArco, sa2);
					if (a2 == null)
					{
						System.out.println("arco della prima localit\u00e0 non presente nella seconda (2)");
						String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.arcoNonPresente"), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
						String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.arcoNonPresente");
						DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco);
						if (da1.idLinea != null)
						{
							// containsValue again, since da1.idLinea is a first-scenario line id.
							if (!mapCorrispondenzeLinee.containsValue(da1.idLinea))
							{
								setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							}
						}
						else
						{
							setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						}
						aggiungiCommentoLocalita(dl2, messaggio2);
						result.add(messaggio);
					}
				}
				else
				{
					// No counterpart arc at all in the second locality. The message is always
					// recorded, and the colour still depends on the line correspondence.
					System.out.println("arco della prima localit\u00e0 non presente nella seconda (1)");
					String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.arcoNonPresente"), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
					String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.arcoNonPresente");
					DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco);
					if (da1.idLinea != null)
					{
						if (!mapCorrispondenzeLinee.containsValue(da1.idLinea))
						{
							setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						}
					}
					else
					{
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
					aggiungiCommentoLocalita(dl2, messaggio2);
					result.add(messaggio);
				}
			}
		}

		// confronto dei layout grafici delle due località
		if (sdal1.size() < sdal2.size())
		{
			System.out.println("uno o pi\u00f9 archi della seconda localit\u00e0 non presenti nel layout della prima");
			String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.layoutArcoNonPresente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1));
			String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.layoutArcoNonPresente");
			Iterator<DatiArcoLocalita> it7 = sdal2.iterator();
			while (it7.hasNext())
			{
				DatiArcoLocalita dal2 = it7.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della seconda località
				DatiArco da2 = mapIdScenarioDatiArco.get(idScenario2).get(dal2.idArco);
				if (da2.idLinea != null)
				{
					if (!mapCorrispondenzeLinee.containsKey(da2.idLinea))
					{
						// A second-scenario arc colours the first locality only when it has no
						// line or its line has no correspondence.
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
				}
				else
				{
					setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				}
			}
			Iterator<DatiArcoLocalita> it8 = sdal1.iterator();
			while (it8.hasNext())
			{
				DatiArcoLocalita dal1 = it8.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della prima località
				DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco);
				if (da1.idLinea != null)
				{
					if (!mapCorrispondenzeLinee.containsValue(da1.idLinea))
					{
						// Symmetric case: a first-scenario arc colours the second locality under
						// the same rule, checked through containsValue.
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
				}
				else
				{
					setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				}
			}
			aggiungiCommentoLocalita(dl1, messaggio2);
			aggiungiCommentoLocalita(dl2, messaggio2);
			result.add(messaggio);
		}
		// Mirror of the block above, for when the second locality has fewer layout entries. Apart
		// from the message, the colouring loops are the same.
		if (sdal2.size() < sdal1.size())
		{
			System.out.println("uno o pi\u00f9 archi della prima localit\u00e0 non presenti nel layout della seconda");
			String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.layoutArcoNonPresente"), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
			String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.layoutArcoNonPresente");
			Iterator<DatiArcoLocalita> it9 = sdal2.iterator();
			while (it9.hasNext())
			{
				DatiArcoLocalita dal2 = it9.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della seconda località
				DatiArco da2 = mapIdScenarioDatiArco.get(idScenario2).get(dal2.idArco);
				if (da2.idLinea != null)
				{
					if (!mapCorrispondenzeLinee.containsKey(da2.idLinea))
					{
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
				}
				else
				{
					setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				}
			}
			Iterator<DatiArcoLocalita> it10 = sdal1.iterator();
			while (it10.hasNext())
			{
				DatiArcoLocalita dal1 = it10.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della prima località
				DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco);
				if (da1.idLinea != null)
				{
					if (!mapCorrispondenzeLinee.containsValue(da1.idLinea))
					{
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
				}
				else
				{
					setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				}
			}
			aggiungiCommentoLocalita(dl2, messaggio2);
			aggiungiCommentoLocalita(dl1, messaggio2);
			result.add(messaggio);
		}

		// May contain messages from every pass. It is empty only when none of the checks found a
		// difference.
		return result;
	}
	


}
