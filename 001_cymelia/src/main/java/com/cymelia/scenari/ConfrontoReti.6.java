package com.cymelia.scenari;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCommentoLinea;
import com.cymelia.strutture.DatiLocalita;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

// Network comparison window: compares the line comments of two scenarios' arcs and the depot sets of their
// localities, and collects the resulting messages and colouring.
public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{

	public ResourceBundle testi = null;

	TreeMap<Integer, String> mapScenari = null;
	Integer idScenario1 = null;
	Integer idScenario2 = null;

	Map<Integer, Integer> mapCorrispondenzeLocalita = new HashMap<>();

	Map<Integer, HashMap<Integer, DatiCommentoLinea>> mapIdArcoCommentiLinea = new HashMap<>();

	Map<Integer, Map<Integer, DatiLocalita>> mapIdScenarioDatiLocalita = new HashMap<>();

	Map<Integer, HashSet<Integer>> mapIdLocalitaDepositi = new HashMap<>();

	static int OTHER_NA_PRIORITY = 6;

	/**
	 * Compares the line comments of two matching arcs by metric position and returns the messages
	 * and priorities, without touching the window. Both arcs must have an entry in
	 * mapIdArcoCommentiLinea. A missing entry gives a null map and the loops below throw.
	 */
	MessaggiConfrontoArchi confrontaCommentiLinea(DatiArco da1, DatiArco da2, boolean arcoLineaInverso)
	{
		MessaggiConfrontoArchi mca = new MessaggiConfrontoArchi();
		
		
			HashMap<Integer, DatiCommentoLinea> mp1 = mapIdArcoCommentiLinea.get(da1.idArco);
			HashMap<Integer, DatiCommentoLinea> mp2 = mapIdArcoCommentiLinea.get(da2.idArco);
			
			// for reversed arcs the metric positions are mirrored here and restored at the end
			if (arcoLineaInverso)
			{
				// The maps are rebuilt because the position is the key. After mirroring, the old
				// keys no longer match the objects' positions.
				HashMap<Integer, DatiCommentoLinea> mp1Rovescio = new HashMap<>();
				HashMap<Integer, DatiCommentoLinea> mp2Rovescio = new HashMap<>();
				
				for (DatiCommentoLinea dp : mp1.values())
				{
					dp.progressivaMetrica = da1.lunghezza - dp.progressivaMetrica;
					mp1Rovescio.put(dp.progressivaMetrica, dp);
				}
				for (DatiCommentoLinea dp : mp2.values())
				{
					dp.progressivaMetrica = da2.lunghezza - dp.progressivaMetrica;
					mp2Rovescio.put(dp.progressivaMetrica, dp);
				}
				
				mp1 = mp1Rovescio;
				mp2 = mp2Rovescio;
			}
			
			
			// Comments are paired only by exactly equal metric position. The same comment moved by
			// one metre counts as missing on both sides.
			for (Map.Entry<Integer, DatiCommentoLinea> e2 : mp2.entrySet())
			{
				

				// The key is a mirrored position when arcoLineaInverso is set. That is why the
				// messages below mirror it back, so the user sees the position along the arc as
				// stored.
				if (!mp1.containsKey(e2.getKey()))
				{
					System.out.println("un commento di un arco del secondo scenario non è presente nel primo");
					
					// Descriptions of the first scenario's arc are used because the comment is
					// absent there. A locality not found in the scenario is shown as "-".
					DatiLocalita dlS = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaProvenienza);
					DatiLocalita dlD = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaDestinazione);
					
					String descrLocalitaProvenienza = "-";
					String descrLocalitaDestinazione = "-";
					if (dlS != null)
					{
						descrLocalitaProvenienza = dlS.mappaDescrizioni.values().toString();
					}
					if (dlD != null)
					{
						descrLocalitaDestinazione = dlD.mappaDescrizioni.values().toString();
					}
					
					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.commenti.nonPresente"),
							da1.mappaDescrizioni.values().toString(), descrLocalitaProvenienza, descrLocalitaDestinazione,
							mapScenari.get(idScenario1),
							arcoLineaInverso ? da2.lunghezza - e2.getValue().progressivaMetrica : e2.getValue().progressivaMetrica);
					
					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.commenti.nonPresente"),
							arcoLineaInverso ? da2.lunghezza - e2.getValue().progressivaMetrica : e2.getValue().progressivaMetrica);

					// The put replaces any list already stored for this comment object, so at most
					// one message survives per comment from this pass.
					mca.messaggi.put(e2.getValue(), new LinkedList<>());
					mca.messaggi2.put(e2.getValue(), new HashMap<>());
					mca.priorita.put(e2.getValue(), new HashMap<>());
					mca.messaggi.get(e2.getValue()).add(messaggio);
					// messaggi2 is keyed by arc and priorita by arc id. Both record which arc to
					// mark for the graphical view.
					mca.messaggi2.get(e2.getValue()).put(da1, messaggio2);
					mca.priorita.get(e2.getValue()).put(da1.idArco, OTHER_NA_PRIORITY);
					
				}
				else
				{
					DatiCommentoLinea p2 = e2.getValue();
					DatiCommentoLinea p1 = mp1.get(e2.getKey());
					// A mismatch at the same position is recorded on both comment objects, each
					// marked on both arcs.
					if (!p1.commento.equals(p2.commento))
					{
						System.out.println("due archi corrispondenti non hanno lo stesso commento per una certa progressiva metrica (1)");
						
						DatiLocalita dlS1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaProvenienza);
						DatiLocalita dlD1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaDestinazione);
						
						String descrLocalitaProvenienza1 = "-";
						String descrLocalitaDestinazione1 = "-";
						if (dlS1 != null)
						{
							descrLocalitaProvenienza1 = dlS1.mappaDescrizioni.values().toString();
						}
						if (dlD1 != null)
						{
							descrLocalitaDestinazione1 = dlD1.mappaDescrizioni.values().toString();
						}
						
						DatiLocalita dlS2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaProvenienza);
						DatiLocalita dlD2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaDestinazione);
						
						String descrLocalitaProvenienza2 = "-";
						String descrLocalitaDestinazione2 = "-";
						if (dlS2 != null)
						{
							descrLocalitaProvenienza2 = dlS2.mappaDescrizioni.values().toString();
						}
						if (dlD2 != null)
						{
							descrLocalitaDestinazione2 = dlD2.mappaDescrizioni.values().toString();
						}
						
						// The reported position is taken from p1 of the first scenario. With a
						// reversed arc it is mirrored back the same way as in the missing case.
						String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.commenti.nonCoincidente"),
								da1.mappaDescrizioni.values().toString(), descrLocalitaProvenienza1, descrLocalitaDestinazione1, mapScenari.get(idScenario1),
								da2.mappaDescrizioni.values().toString(), descrLocalitaProvenienza2, descrLocalitaDestinazione2, mapScenari.get(idScenario2),
								arcoLineaInverso ? da1.lunghezza - p1.progressivaMetrica : p1.progressivaMetrica);
						
						String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.commenti.nonCoincidente"),
								arcoLineaInverso ? da1.lunghezza - p1.progressivaMetrica : p1.progressivaMetrica);
						
						mca.messaggi.put(p1, new LinkedList<>());
						mca.messaggi2.put(p1, new HashMap<>());
						mca.priorita.put(p1, new HashMap<>());
						mca.messaggi2.put(p1, new HashMap<>());
						mca.priorita.put(p1, new HashMap<>());
						
						mca.messaggi.put(p2, new LinkedList<>());
						mca.messaggi2.put(p2, new HashMap<>());
						mca.priorita.put(p2, new HashMap<>());
						mca.messaggi2.put(p2, new HashMap<>());
						mca.priorita.put(p2, new HashMap<>());
						
						mca.messaggi.get(p1).add(messaggio);
						mca.messaggi2.get(p1).put(da1, messaggio2);
						mca.priorita.get(p1).put(da1.idArco, OTHER_NA_PRIORITY);
						mca.messaggi2.get(p1).put(da2, messaggio2);
						mca.priorita.get(p1).put(da2.idArco, OTHER_NA_PRIORITY);
						
						mca.messaggi.get(p2).add(messaggio);
						mca.messaggi2.get(p2).put(da1, messaggio2);
						mca.priorita.get(p2).put(da1.idArco, OTHER_NA_PRIORITY);
						mca.messaggi2.get(p2).put(da2, messaggio2);
						mca.priorita.get(p2).put(da2.idArco, OTHER_NA_PRIORITY);
					}

				}
			}
			
			// This second pass finds comments that exist only in the first scenario. A mismatch
			// already seen in the first pass is found again here. Because the puts below replace
			// the earlier entries, each comment object still ends with a single message.
			for (Map.Entry<Integer, DatiCommentoLinea> e1 : mp1.entrySet())
			{
				if (!mp2.containsKey(e1.getKey()))
				{
					System.out.println("un commento di un arco del primo scenario non è presente nel secondo");
					
					// Descriptions of the second scenario's arc are used because the comment is
					// absent there.
					DatiLocalita dlS = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaProvenienza);
					DatiLocalita dlD = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaDestinazione);
					
					String descrLocalitaProvenienza = "-";
					String descrLocalitaDestinazione = "-";
					if (dlS != null)
					{
						descrLocalitaProvenienza = dlS.mappaDescrizioni.values().toString();
					}
					if (dlD != null)
					{
						descrLocalitaDestinazione = dlD.mappaDescrizioni.values().toString();
					}
					
					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.commenti.nonPresente"),
							da2.mappaDescrizioni.values().toString(), descrLocalitaProvenienza, descrLocalitaDestinazione,
							mapScenari.get(idScenario2),
							arcoLineaInverso ? da1.lunghezza - e1.getValue().progressivaMetrica : e1.getValue().progressivaMetrica);
					
					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.commenti.nonPresente"),
							arcoLineaInverso ? da1.lunghezza - e1.getValue().progressivaMetrica : e1.getValue().progressivaMetrica);
					
					mca.messaggi.put(e1.getValue(), new LinkedList<>());
					mca.messaggi2.put(e1.getValue(), new HashMap<>());
					mca.priorita.put(e1.getValue(), new HashMap<>());
					mca.messaggi.get(e1.getValue()).add(messaggio);
					mca.messaggi2.get(e1.getValue()).put(da2, messaggio2);
					mca.priorita.get(e1.getValue()).put(da2.idArco, OTHER_NA_PRIORITY);

				}
				else
				{
					DatiCommentoLinea p1 = e1.getValue();
					DatiCommentoLinea p2 = mp2.get(e1.getKey());
					if (!p2.commento.equals(p1.commento))
					{
						System.out.println("due archi corrispondenti non hanno lo stesso commento per una certa progressiva metrica (2)");
						
						DatiLocalita dlS1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaProvenienza);
						DatiLocalita dlD1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaDestinazione);
						
						String descrLocalitaProvenienza1 = "-";
						String descrLocalitaDestinazione1 = "-";
						if (dlS1 != null)
						{
							descrLocalitaProvenienza1 = dlS1.mappaDescrizioni.values().toString();
						}
						if (dlD1 != null)
						{
							descrLocalitaDestinazione1 = dlD1.mappaDescrizioni.values().toString();
						}
						
						DatiLocalita dlS2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaProvenienza);
						DatiLocalita dlD2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaDestinazione);
						
						String descrLocalitaProvenienza2 = "-";
						String descrLocalitaDestinazione2 = "-";
						if (dlS2 != null)
						{
							descrLocalitaProvenienza2 = dlS2.mappaDescrizioni.values().toString();
						}
						if (dlD2 != null)
						{
							descrLocalitaDestinazione2 = dlD2.mappaDescrizioni.values().toString();
						}
						
						String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.commenti.nonCoincidente"),
								da1.mappaDescrizioni.values().toString(), descrLocalitaProvenienza1, descrLocalitaDestinazione1, mapScenari.get(idScenario1),
								da2.mappaDescrizioni.values().toString(), descrLocalitaProvenienza2, descrLocalitaDestinazione2, mapScenari.get(idScenario2),
								arcoLineaInverso ? da1.lunghezza - p1.progressivaMetrica : p1.progressivaMetrica);
						
						String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.commenti.nonCoincidente"),
								arcoLineaInverso ? da1.lunghezza - p1.progressivaMetrica : p1.progressivaMetrica);

						mca.messaggi.put(p1, new LinkedList<>());
						mca.messaggi2.put(p1, new HashMap<>());
						mca.priorita.put(p1, new HashMap<>());
						mca.messaggi2.put(p1, new HashMap<>());
						mca.priorita.put(p1, new HashMap<>());
						
						mca.messaggi.put(p2, new LinkedList<>());
						mca.messaggi2.put(p2, new HashMap<>());
						mca.priorita.put(p2, new HashMap<>());
						mca.messaggi2.put(p2, new HashMap<>());
						mca.priorita.put(p2, new HashMap<>());
						
						mca.messaggi.get(p1).add(messaggio);
						mca.messaggi2.get(p1).put(da1, messaggio2);
						mca.priorita.get(p1).put(da1.idArco, OTHER_NA_PRIORITY);
						mca.messaggi2.get(p1).put(da2, messaggio2);
						mca.priorita.get(p1).put(da2.idArco, OTHER_NA_PRIORITY);
						
						mca.messaggi.get(p2).add(messaggio);
						mca.messaggi2.get(p2).put(da1, messaggio2);
						mca.priorita.get(p2).put(da1.idArco, OTHER_NA_PRIORITY);
						mca.messaggi2.get(p2).put(da2, messaggio2);
						mca.priorita.get(p2).put(da2.idArco, OTHER_NA_PRIORITY);
					}

				}
			}
			
			// Restores the positions mirrored at the start. mirror(mirror(x)) = x, so each object
			// gets back its original progressivaMetrica. The rebuilt local maps are not used
			// afterwards.
			if (arcoLineaInverso)
			{
				HashMap<Integer, DatiCommentoLinea> mp1Rovescio = new HashMap<>();
				HashMap<Integer, DatiCommentoLinea> mp2Rovescio = new HashMap<>();
				
				for (DatiCommentoLinea dp : mp1.values())
				{
					dp.progressivaMetrica = da1.lunghezza - dp.progressivaMetrica;
					mp1Rovescio.put(dp.progressivaMetrica, dp);
				}
				for (DatiCommentoLinea dp : mp2.values())
				{
					dp.progressivaMetrica = da2.lunghezza - dp.progressivaMetrica;
					mp2Rovescio.put(dp.progressivaMetrica, dp);
				}
				
				mp1 = mp1Rovescio;
				mp2 = mp2Rovescio;
			}
			
		return mca;
	}

	/**
	 * Compares the depot sets of two corresponding localities. Beyond returning the text messages,
	 * it colours and annotates localities in the window. A locality with no entry in
	 * mapIdLocalitaDepositi has no depot set.
	 */
	List<String> confrontaDepositi(DatiLocalita dl1, DatiLocalita dl2)
	{
		List<String> result = new ArrayList<>();

		Set<Integer> d1 = mapIdLocalitaDepositi.get(dl1.idLocalita);
		Set<Integer> d2 = mapIdLocalitaDepositi.get(dl2.idLocalita);

		// Neither locality has depots, so there is nothing to compare and the result is empty.
		if (d1 == null && d2 == null)
		{
			return result;
		}
		// When only one side has a set, only one locality is coloured and annotated, and the
		// membership checks are skipped.
		if (d1 == null)
		{						
			System.out.println("una località del primo scenario ha un insieme di depositi che la sua corrispettiva non ha");

			String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.listaNonPresente"),
					dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1));

			String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.listaNonPresente");

			result.add(messaggio);

			setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
			aggiungiCommentoLocalita(dl1, messaggio2);
		}
		else if (d2 == null)
		{						
			System.out.println("una località del secondo scenario ha un insieme di depositi che la sua corrispettiva non ha");

			String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.listaNonPresente"),
					dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));

			String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.listaNonPresente");

			setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
			aggiungiCommentoLocalita(dl2, messaggio2);
			result.add(messaggio);
		}
		else if (d1.size() != d2.size())
		{						
			System.out.println("una coppia di località corrispondenti ha un numero diverso di depositi");

			String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.numeroNonCoincidente"),
					dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1),
					dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));

			String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.numeroNonCoincidente");

			setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
			setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
			aggiungiCommentoLocalita(dl1, messaggio2);
			aggiungiCommentoLocalita(dl2, messaggio2);
			result.add(messaggio);
		}
		else
		{
			for (Integer id2 : d2)
			{
				// mapCorrispondenzeLocalita maps a second-scenario locality id to its
				// first-scenario id. A depot with no correspondence looks up null and is reported
				// as missing from the first locality.
				if (!d1.contains(mapCorrispondenzeLocalita.get(id2)))
				{
					System.out.println("un deposito della seconda località non è contenuto nella prima");

					// The description comes from the first scenario's locality with the
					// corresponding id. It is "-" when there is none.
					DatiLocalita dep1 = mapIdScenarioDatiLocalita.get(idScenario1).get(mapCorrispondenzeLocalita.get(id2));
					String descrDep = "-";
					if (dep1 != null)
					{
						descrDep = dep1.mappaDescrizioni.values().toString();
					}

					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.nonPresente"),
							dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), 
							descrDep);

					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.nonPresente"),				
							descrDep);
					
					setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
					
					aggiungiCommentoLocalita(dl1, messaggio2);
					result.add(messaggio);
				}
			}

			for (Integer id1 : d1)
			{
				// reverse lookup of the second-scenario locality corresponding to id1
				Integer id2 = null;
				// Reverse lookup by value, linear in the size of the correspondence map. If
				// several second-scenario ids map to id1, the last one met in HashMap iteration
				// order is used.
				if (mapCorrispondenzeLocalita.containsValue(id1))
				{
					for (Map.Entry<Integer, Integer> e2 : mapCorrispondenzeLocalita.entrySet())
					{
						if (e2.getValue().equals(id1))
						{
							id2 = e2.getKey();
						}
					}
				}
				// With no correspondence the depot has no second-scenario counterpart, so it is
				// reported as missing from dl2 without a name.
				if (id2 == null)
				{
					System.out.println("un deposito della prima località non è contenuto nella seconda (1)");

					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.nonPresente"),
							dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2), 
							"-");//perché non ha corrispondente e quindi non esiste il suo nome descrittivo

					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.nonPresente"),	
							"-");
					
					setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
					
					aggiungiCommentoLocalita(dl2, messaggio2);
					result.add(messaggio);
				}
				else if (!d2.contains(id2))
				{
					System.out.println("un deposito della prima località non è contenuto nella seconda (2)");
					// The description comes from the second scenario, using the id found by the
					// reverse lookup.
					DatiLocalita dep2 = mapIdScenarioDatiLocalita.get(idScenario2).get(id2);
					String descrDep = "-";
					if (dep2 != null)
					{
						descrDep = dep2.mappaDescrizioni.values().toString();
					}

					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.nonPresente"),
							dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2), 
							descrDep);

					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.nonPresente"),				
							descrDep);
					
					setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
					
					aggiungiCommentoLocalita(dl2, messaggio2);
					result.add(messaggio);
				}
			}
		}

		return result;
	}
	
}
