package com.cymelia.circolato.analisiHeadway;

import com.cymelia.base.TrenoBase;
import com.cymelia.circolato.DatiCircolatoPassaggioGiornata;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCorridoio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Calculates in the background the headways of the recorded running data of the chosen trains on a
 * corridor, and hands them to the headway analysis window when done.
 * <p>
 * The headway XY of a train at a station is the time from the event Y (A arrival, D departure) of
 * the train that came before it, in the same direction, to its own event X. The train before is
 * the last other train whose event Y is not after the event X; it may be any train running on the
 * corridor and may belong to the day before.
 */
class HeadwaysCalculator {

	/**
	 * Seconds in a day, so that an event's day index and time of day make one instant: day 2 at
	 * 3600 s with a deviation of 120 s gives 2 * 86400 + 3600 + 120 = 176520.
	 */
	private static final int SECONDI_GIORNO = 86400;

	private final AnalisiHeadway analisiHeadway;
	private final TrenoBase trenoBase;
	private final InterfacciaOrario interfacciaOrario;

	/**
	 * One arrival or departure of a train at a station of the corridor, in seconds from the start of
	 * the scenario.
	 */
	static class Evento {
		final int idTreno;
		final int giornata;
		final int istante;

		Evento(int idTreno, int giornata, int istante) {
			this.idTreno = idTreno;
			this.giornata = giornata;
			this.istante = istante;
		}
	}

	/**
	 * A planned call whose arrival or departure falls on the corridor.
	 */
	private static class Passaggio {
		final DatiPercorsoLocalita dpl;
		final int stazione;
		final boolean arrivo;

		Passaggio(DatiPercorsoLocalita dpl, int stazione, boolean arrivo) {
			this.dpl = dpl;
			this.stazione = stazione;
			this.arrivo = arrivo;
		}
	}

	HeadwaysCalculator(AnalisiHeadway analisiHeadway, TrenoBase trenoBase, InterfacciaOrario interfacciaOrario) {
		this.analisiHeadway = analisiHeadway;
		this.trenoBase = trenoBase;
		this.interfacciaOrario = interfacciaOrario;
	}

	/**
	 * Starts the calculation; the window receives the result through calcoloHeadwayEffettuato, or
	 * erroreCalcoloHeadway if it fails.
	 */
	void calculateHeadways(final Set<IDTreno> setTreni, final Set<Integer> giornate, final int idCorridoio,
			final int numeroPunti, final boolean direzioneNormale) {
		new SwingWorker<CorridorHeadways, Void>() {
			@Override
			protected CorridorHeadways doInBackground() throws Exception {
				// Runs off the event dispatch thread; done then runs back on it.
				return calcola(setTreni, giornate, idCorridoio, direzioneNormale);
			}

			@Override
			protected void done() {
				try {
					// get rethrows any failure of calcola, including an unknown corridor or
					// unreadable running data, so every error ends in erroreCalcoloHeadway.
					analisiHeadway.calcoloHeadwayEffettuato(get());
				} catch (Exception ex) {
					Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
					analisiHeadway.erroreCalcoloHeadway();
				}
			}
		}.execute();
	}

	private CorridorHeadways calcola(Set<IDTreno> setTreni, Set<Integer> giornate, int idCorridoio,
			boolean direzioneNormale) {
		final CorridorHeadways corridorHeadways = new CorridorHeadways(direzioneNormale);
		// With no day or no train chosen, the result is empty and the database is not read.
		if (giornate.isEmpty() || setTreni.isEmpty()) {
			return corridorHeadways;
		}
		final IDatiCorridoio corridoio = interfacciaOrario.getInfrastruttura().mapCorridoi().get(idCorridoio);
		if (corridoio == null) {
			throw new IllegalArgumentException("Unknown corridor " + idCorridoio);
		}
		// Edge k (from 1) joins stations k and k+1; the inverse direction runs on the inverse arcs.
		final Map<Integer, Integer> indiceArchi = new HashMap<>();
		int k = 1;
		for (DatiCorridoioArco dca : corridoio.getDatiCorridoioArchi()) {
			// The position in the corridor list gives the edge number. The inverse direction is
			// keyed by the inverse arc, so both directions share the same numbering.
			indiceArchi.put(direzioneNormale ? dca.idArco : dca.idArcoInverso, k++);
		}

		// Every train running on the corridor in this direction can be the train before.
		final List<Passaggio> passaggi = new ArrayList<>();
		for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
			final List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
			for (int i = 0; i < percorso.size(); i++) {
				final DatiPercorsoLocalita dpl = percorso.get(i);
				// The arc leaving this call lies on the corridor. That gives a departure from this
				// call and an arrival at the next one: normal edge k leaves station k and reaches
				// k+1; inverse edge k leaves k+1 and reaches k.
				final Integer arco = dpl.datiPercorsoArco == null ? null : indiceArchi.get(dpl.datiPercorsoArco.idArco);
				if (arco != null) {
					passaggi.add(new Passaggio(dpl, direzioneNormale ? arco : arco + 1, false));
					// The last call of the run has no next call, so no arrival is added for it.
					if (i + 1 < percorso.size()) {
						passaggi.add(new Passaggio(percorso.get(i + 1), direzioneNormale ? arco + 1 : arco, true));
					}
				}
			}
		}
		if (passaggi.isEmpty()) {
			return corridorHeadways;
		}

		// One day earlier than the first chosen day, so the train before an event early on that
		// day can be found on the day before.
		final int giornoInizio = Collections.min(giornate) - 1;
		final int giornoFine = Collections.max(giornate);
		final List<DatiPercorsoLocalita> datiPercorso = new ArrayList<>();
		for (Passaggio p : passaggi) {
			datiPercorso.add(p.dpl);
		}
		final DBConnector con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
		final List<DatiCircolatoPassaggioGiornata> circolato = con.leggiCircolatoPassaggi(giornoInizio, giornoFine, datiPercorso);
		if (circolato == null) {
			throw new IllegalStateException("Cannot read the running data");
		}
		final Map<String, List<DatiCircolatoPassaggioGiornata>> circolatoPassaggi = new HashMap<>();
		for (DatiCircolatoPassaggioGiornata dc : circolato) {
			// Groups the days of the same call of the same train under one key.
			circolatoPassaggi.computeIfAbsent(dc.idTreno + "/" + dc.passaggio, x -> new ArrayList<>()).add(dc);
		}

		// Events by station, arrivals and departures apart.
		final Map<Integer, List<Evento>> arrivi = new HashMap<>();
		final Map<Integer, List<Evento>> partenze = new HashMap<>();
		for (Passaggio p : passaggi) {
			// A call with no planned arrival uses its planned departure, and the other way round.
			final Integer pianificato = p.arrivo ? (p.dpl.oraArrivo != null ? p.dpl.oraArrivo : p.dpl.oraPartenza)
					: (p.dpl.oraPartenza != null ? p.dpl.oraPartenza : p.dpl.oraArrivo);
			final List<DatiCircolatoPassaggioGiornata> dcList = circolatoPassaggi.get(p.dpl.idTreno.getIDTreno() + "/" + p.dpl.passaggio);
			// Calls with no planned time or no running data give no event.
			if (pianificato == null || dcList == null) {
				continue;
			}
			for (DatiCircolatoPassaggioGiornata dc : dcList) {
				final Integer scostamento = p.arrivo ? dc.scostamentoArrivo : dc.scostamentoPartenza;
				if (scostamento != null) {
					(p.arrivo ? arrivi : partenze).computeIfAbsent(p.stazione, x -> new ArrayList<>())
							.add(new Evento(dc.idTreno, dc.giornata, dc.giornata * SECONDI_GIORNO + pianificato + scostamento));
				}
			}
		}

		// Only the chosen trains give an event X; every train on the corridor can give the event
		// Y.
		final Set<Integer> treniScelti = new java.util.HashSet<>();
		for (IDTreno idTreno : setTreni) {
			treniScelti.add(idTreno.getIDTreno());
		}
		aggiungiHeadways(corridorHeadways, "AA", arrivi, arrivi, treniScelti, giornate);
		aggiungiHeadways(corridorHeadways, "AD", arrivi, partenze, treniScelti, giornate);
		aggiungiHeadways(corridorHeadways, "DA", partenze, arrivi, treniScelti, giornate);
		aggiungiHeadways(corridorHeadways, "DD", partenze, partenze, treniScelti, giornate);
		return corridorHeadways;
	}

	/**
	 * For each event X of a chosen train on a chosen day, adds the time from the last event Y of
	 * another train not after it, at the same station.
	 */
	static void aggiungiHeadways(CorridorHeadways corridorHeadways, String tipo, Map<Integer, List<Evento>> eventiX,
			Map<Integer, List<Evento>> eventiY, Set<Integer> treniScelti, Set<Integer> giornate) {
		for (Map.Entry<Integer, List<Evento>> e : eventiX.entrySet()) {
			final List<Evento> precedenti = eventiY.get(e.getKey());
			if (precedenti == null) {
				continue;
			}
			// ultimoNonDopo needs the list sorted by instant. The sort is done in place on the
			// shared list, and sorting it again in a later call does no harm.
			precedenti.sort(Comparator.comparingInt(ev -> ev.istante));
			for (Evento x : e.getValue()) {
				// Days outside giornate, including the extra day before, only provide events Y.
				if (!treniScelti.contains(x.idTreno) || !giornate.contains(x.giornata)) {
					continue;
				}
				// Last position whose event is not after x.
				int i = ultimoNonDopo(precedenti, x.istante);
				// Skips the train's own events, such as the event itself for AA and DD or its own
				// arrival before a DA departure. Ties are kept as "not after", so a headway can be
				// 0.
				while (i >= 0 && precedenti.get(i).idTreno == x.idTreno) {
					i--;
				}
				// No earlier event of another train at this station: nothing is recorded.
				if (i >= 0) {
					corridorHeadways.add(tipo, e.getKey(), x.istante - precedenti.get(i).istante);
				}
			}
		}
	}

	/**
	 * Binary search over a list sorted by instant: the last index whose instant is <= istante, or
	 * -1 when the list is empty or every event is later.
	 */
	private static int ultimoNonDopo(List<Evento> eventi, int istante) {
		int basso = 0;
		int alto = eventi.size() - 1;
		int risultato = -1;
		while (basso <= alto) {
			// Unsigned shift keeps the midpoint right even if the sum of the indexes overflows.
			final int medio = (basso + alto) >>> 1;
			if (eventi.get(medio).istante <= istante) {
				risultato = medio;
				basso = medio + 1;
			} else {
				alto = medio - 1;
			}
		}
		return risultato;
	}
}
