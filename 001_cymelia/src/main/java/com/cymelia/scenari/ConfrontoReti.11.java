package com.cymelia.scenari;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLinea;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	private boolean chiudiForzatamente = false;
	Integer idScenario1 = null;
	Integer idScenario2 = null;

	Map<Integer, Integer> mapCorrispondenzeArchi = new HashMap<>();
	Map<Integer, Color> mapIdArcoColori = new HashMap<>();

	Map<Integer, Set<DatiArco>> mapIdLocalitaArchi = new HashMap<>();

	Map<Integer, Map<Integer, DatiArco>> mapIdScenarioDatiArco = new HashMap<>();
	Map<Integer, Map<Integer, DatiLinea>> mapIdScenarioDatiLinea = new HashMap<>();

	Map<Integer, LinkedList<DatiArco>> mapLineaListaArchiAndata = new HashMap<>();
	Map<Integer, LinkedList<DatiArco>> mapLineaListaArchiRitorno = new HashMap<>();

	public static Map<Integer, Color> MAP_PRIORITA_COLORI;

	private void setColoreArco(int idArco, int priority, boolean coloraArcoCorrispondente){

		// The corresponding arc in the other network gets the same priority. Passing false stops
		// the two arcs from recursing into each other.
		if(coloraArcoCorrispondente && mapCorrispondenzeArchi.containsKey(idArco)) {
			setColoreArco(mapCorrispondenzeArchi.get(idArco), priority, false);
		}

		// The correspondence map is one-way, so the arc is also looked up as a value to reach its
		// partner on the key side.
		if(coloraArcoCorrispondente && mapCorrispondenzeArchi.containsValue(idArco)) {
			for(Map.Entry<Integer, Integer> entry : mapCorrispondenzeArchi.entrySet()) {
				if(entry.getValue()==idArco) {
					setColoreArco(entry.getKey(), priority, false);
					break;
				}
			}
		}

		// a lower priority number wins over the colour already assigned
		if(!mapIdArcoColori.containsKey(idArco))
			mapIdArcoColori.put(idArco, MAP_PRIORITA_COLORI.get(priority));
		else{
			Color coloreAttuale = mapIdArcoColori.get(idArco);
			// A colour that is not one of the priority colours is kept as it is, whatever the new
			// priority.
			if(MAP_PRIORITA_COLORI.containsValue(coloreAttuale)){
				for(Map.Entry<Integer,Color> entry : MAP_PRIORITA_COLORI.entrySet()){
					// Colours are compared by RGB value, so an equal colour held in a different
					// Color instance still matches its priority.
					if(entry.getValue().getRGB()==coloreAttuale.getRGB()){
						if(entry.getKey()>priority)
							mapIdArcoColori.put(idArco, MAP_PRIORITA_COLORI.get(priority));
						break;
					}
				}
			}
		}

	}

	private void generaArchiLineaOrdinati() {

		// Maps are rebuilt from scratch. Scenario 2 runs second, so where a line id occurs in both
		// scenarios its lists replace those of scenario 1.
		mapLineaListaArchiAndata = new HashMap<>();
		mapLineaListaArchiRitorno = new HashMap<>();

		//crea prima tutti i dati della 1 rete
		creaListaArchiLineaOrdinati(idScenario1);

		//poi tutti i dati della 2 rete
		creaListaArchiLineaOrdinati(idScenario2);

	}

	private void creaListaArchiLineaOrdinati(int idScenario) {
		/*
		 * 1.filtro archi per linea: tiro fuori da mapIdScenarioDatiArco una sottoparte degli archi
		 * 
		 * INTERSEZIONE a arco in mapIdScenarioDatiArco.value con idLinea==LineaX
		 */
		Map<Integer, Set<DatiArco>> mapLineaArchi = new HashMap<>();
		// Both scenario maps must already hold this idScenario, or get() returns null here.
		for(DatiArco datiArco : mapIdScenarioDatiArco.get(idScenario).values()){
			// Arcs that belong to no line are left out of every ordered list.
			if(datiArco.idLinea==null)
				continue;
			if(!mapLineaArchi.containsKey(datiArco.idLinea))
				mapLineaArchi.put(datiArco.idLinea, new HashSet<DatiArco>());
			mapLineaArchi.get(datiArco.idLinea).add(mapIdScenarioDatiArco.get(idScenario).get(datiArco.idArco));
		}

		/*
		 * 2.per ogni Linea: individuazione tratta sequenziale...
		 */
		for(Map.Entry<Integer, Set<DatiArco>> entry : mapLineaArchi.entrySet()){

			DatiLinea datiLinea = mapIdScenarioDatiLinea.get(idScenario).get(entry.getKey());
			int destinazione = getIdLocalitaDestinazioneLinea(datiLinea.getID(), idScenario);
			int origine = getIdLocalitaProvenienzaLinea(datiLinea.getID(), idScenario);
			/*
			 * 2.1ANDATA
			 */
			LinkedList<DatiArco> lista = new LinkedList<>();
			Set<Integer> setLocalitaVisitate = new HashSet<>();
			int idLocalitaProvenienza = origine;
			setLocalitaVisitate.add(origine);
			// Walks the line from origin to destination, each step taking the first arc that
			// leaves the current località towards one not yet visited. The visited set stops the
			// walk from stepping back along the reverse arc.
			while(idLocalitaProvenienza!=destinazione){
				for(DatiArco arco : entry.getValue()){
					if(arco.idLocalitaProvenienza==idLocalitaProvenienza && !setLocalitaVisitate.contains(arco.idLocalitaDestinazione)){
						lista.addLast(arco);
						idLocalitaProvenienza=arco.idLocalitaDestinazione;
						setLocalitaVisitate.add(arco.idLocalitaDestinazione);
						break;
					}
				}
			}
			mapLineaListaArchiAndata.put(datiLinea.getID(), lista);
			/*
			 * 2.2RITORNO
			 */
			lista = new LinkedList<>();
			setLocalitaVisitate = new HashSet<>();
			idLocalitaProvenienza = destinazione;
			setLocalitaVisitate.add(destinazione);
			// Same walk in the opposite direction. It uses the line's own arcs, so the return trip
			// needs arcs oriented from destination to origin.
			while(idLocalitaProvenienza!=origine){
				for(DatiArco arco : entry.getValue()){
					if(arco.idLocalitaProvenienza==idLocalitaProvenienza && !setLocalitaVisitate.contains(arco.idLocalitaDestinazione)){
						lista.addLast(arco);
						idLocalitaProvenienza=arco.idLocalitaDestinazione;
						setLocalitaVisitate.add(arco.idLocalitaDestinazione);
						break;
					}
				}
			}
			mapLineaListaArchiRitorno.put(datiLinea.getID(), lista);
		}
	}

	/**
	 * Returns an empty map when the località has no arcs. Each entry is keyed by arc id, with
	 * posizione -1 and lato null.
	 */
	private Map<Integer, DatiArcoLocalita> creaDatiArcoLocalitaHalOth(int idLocalita) {
		Map<Integer, DatiArcoLocalita> mappa = new HashMap<>();

		if(mapIdLocalitaArchi.containsKey(idLocalita)){
			for(DatiArco arco : mapIdLocalitaArchi.get(idLocalita)){
				DatiArcoLocalita datiArcoLocalita = new DatiArcoLocalita();
				datiArcoLocalita.posizione = -1;
				datiArcoLocalita.lato = null;
				datiArcoLocalita.idArco = arco.idArco;
				datiArcoLocalita.idLocalita = idLocalita;
				mappa.put(arco.idArco, datiArcoLocalita);
			}
		}

		return mappa;
	}

	public void print(){}

	public void save(){}

	public void close()
	{
		// A forced close disposes the frame directly instead of going through annulla().
		if(chiudiForzatamente)
			dispose();
		else
			this.annulla();
	}
}
