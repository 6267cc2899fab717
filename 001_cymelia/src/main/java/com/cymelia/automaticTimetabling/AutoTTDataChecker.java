/*
 * Checks that timetabling input is complete for a set of train groups. For each group with runs in
 * a direction, every arc between consecutive route locations must have a matching MRT. Every pair
 * of usages that share an arc must have a matching headway. Both checks build candidate MRT or
 * Headway objects with value 0 and test them with contains against the defined collection. Each
 * missing entry is printed to standard output, and the ids of the affected groups are returned.
 * The headway check first collects usages per arc through addUsoArco, then compares them pairwise.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.TipoPassaggio;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AutoTTDataChecker {

	/**
	 * Returns the ids of groups with at least one missing MRT. The break leaves the route loop, so
	 * only the first missing MRT per group is printed, even if the direct and inverse checks would
	 * both fail later.
	 */
	static Set<Integer> getTrainGroupsWithMissingMRTs(InterfacciaOrario io, Collection<Integer> setFamiglie,
			Collection<MRT> definedMRTs) {
		Set<Integer> trainGroupsWithMissingMRTs = new HashSet<Integer>();
		for (Integer idFamiglia : setFamiglie) {
			// A direction is checked only when the group has more than zero runs in it.
			boolean hasCorseDirette = io.getFamiglie().getNumeroCorse(idFamiglia) > 0;
			boolean hasCorseInverse = io.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) > 0;
			List<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idFamiglia);
			DatiFamigliaPercorsoArco dfpaPrec = null;
			// Each iteration covers the arc from position passaggio-1 to passaggio. A route with
			// fewer than two locations produces no checks.
			for (int passaggio = 1; passaggio < percorso.size(); passaggio++) {
				DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
				DatiFamigliaPercorsoLocalita dfplNext = percorso.get(passaggio);
				// The composition is looked up at the departure location of the arc.
				IDatiCambioComposizioneFamiglia dcc = io.getFamiglie().getComposizioneFamiglia(idFamiglia, dfpl.passaggio);
				if (hasCorseDirette) {
					MRT mrtCheck = new MRT(dfpl.datiFamigliaPercorsoArco.idArco, dcc.getComposizione().getID(),
							getPassStop(dfpl), getPassStop(dfplNext),
							AutoTTPercorsoFamiglia.getIdBinarioMaterializzato(io, dfpl, dfpaPrec,
									io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), true),
							AutoTTPercorsoFamiglia.getIdBinarioMaterializzato(io, dfplNext, dfpl.datiFamigliaPercorsoArco,
									io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), true),
							0);
					if (!definedMRTs.contains(mrtCheck)) {
						System.out.println("Missing MRT: " + mrtCheck.getDescrizione(io));
						trainGroupsWithMissingMRTs.add(idFamiglia);
						break;
					}
				}
				if (hasCorseInverse) {
					// The inverse run goes from dfplNext back to dfpl, so the stop types are
					// swapped. The tracks are still computed from the same locations, with the
					// direction flag set to false.
					MRT mrtCheck = new MRT(dfpl.datiFamigliaPercorsoArco.idArcoInverso, dcc.getComposizione().getID(),
							getPassStop(dfplNext), getPassStop(dfpl),
							AutoTTPercorsoFamiglia.getIdBinarioMaterializzato(io, dfpl, dfpaPrec,
									io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), false),
							AutoTTPercorsoFamiglia.getIdBinarioMaterializzato(io, dfplNext, dfpl.datiFamigliaPercorsoArco,
									io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), false),
							0);
					if (!definedMRTs.contains(mrtCheck)) {
						System.out.println("Missing MRT: " + mrtCheck.getDescrizione(io));
						trainGroupsWithMissingMRTs.add(idFamiglia);
						break;
					}
				}
				// Carries the arc that enters the next iteration's departure location, which the
				// track lookup needs.
				dfpaPrec = dfpl.datiFamigliaPercorsoArco;
			}
		}
		return trainGroupsWithMissingMRTs;
	}

	static Set<Integer> getTrainGroupsWithMissingHeadways(InterfacciaOrario io, Collection<Integer> setFamiglie,
			Collection<Headway> definedHeadways) {
		Set<Integer> trainGroupsWithMissingHeadways = new HashSet<Integer>();
		// Maps an arc id to the usages of all groups on it. Direct and inverse arcs have different
		// ids, so they are compared separately.
		Map<Integer, Set<UtilizzoArco>> mapUtilizziArchi = new HashMap<Integer, Set<UtilizzoArco>>();
		for (Integer idFamiglia : setFamiglie) {
			boolean hasCorseDirette = io.getFamiglie().getNumeroCorse(idFamiglia) > 0;
			boolean hasCorseInverse = io.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) > 0;
			List<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idFamiglia);
			for (int passaggio = 1; passaggio < percorso.size(); passaggio++) {
				DatiFamigliaPercorsoLocalita dfpl = io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(passaggio - 1);
				if (hasCorseDirette)
					addUsoArco(io, dfpl, true, mapUtilizziArchi);
				if (hasCorseInverse)
					addUsoArco(io, dfpl, false, mapUtilizziArchi);
			}
		}
		// Every ordered pair is tested, including a usage with itself and both (a,b) and (b,a). So
		// with two usages on an arc, four headways are required.
		for (int idArco : mapUtilizziArchi.keySet()) {
			Set<UtilizzoArco> uaSet = mapUtilizziArchi.get(idArco);
			for (UtilizzoArco ua1 : uaSet)
				for (UtilizzoArco ua2 : uaSet) {
					// A pair is skipped only when both groups are already flagged.
					if (trainGroupsWithMissingHeadways.contains(ua1.getIdFamiglia())
							&& trainGroupsWithMissingHeadways.contains(ua2.getIdFamiglia()))
						continue;
					Headway hdwy = new Headway(idArco, ua1.getIdComposizione(), ua2.getIdComposizione(),
							ua1.getDaTipoPassaggio(), ua2.getDaTipoPassaggio(), ua1.getATipoPassaggio(),
							ua2.getATipoPassaggio(), ua1.getIdBinarioProvenienza(), ua2.getIdBinarioProvenienza(),
							ua1.getIdBinarioDestinazione(), ua2.getIdBinarioDestinazione(), 0);
					if (!definedHeadways.contains(hdwy)) {
						System.out.println("Missing headway: " + hdwy.getDescrizione(io));
						trainGroupsWithMissingHeadways.add(ua1.getIdFamiglia());
						trainGroupsWithMissingHeadways.add(ua2.getIdFamiglia());
					}
				}
		}
		return trainGroupsWithMissingHeadways;
	}

	/**
	 * Treats dfpl.passaggio as the 1-based position of dfpl, so get(passaggio) is the next
	 * location and get(passaggio-2) the previous one. For example, at position 3 the next location
	 * is index 3 and the previous is index 1. Position 1 has no incoming arc.
	 */
	private static void addUsoArco(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dfpl, boolean isDirezioneNormale,
			Map<Integer, Set<UtilizzoArco>> mapUtilizzi) {
		// The last location has no outgoing arc, and no usage is recorded for it.
		if (dfpl == null || dfpl.datiFamigliaPercorsoArco == null)
			return;
		DatiFamigliaPercorsoLocalita dfplNext = io.getFamiglie().getPercorsoFamiglia(dfpl.idFamiglia).get(dfpl.passaggio);
		DatiFamigliaPercorsoArco dfpaPrec = dfpl.passaggio == 1 ? null
				: io.getFamiglie().getPercorsoFamiglia(dfpl.idFamiglia).get(dfpl.passaggio - 2).datiFamigliaPercorsoArco;
		int idArco = isDirezioneNormale ? dfpl.datiFamigliaPercorsoArco.idArco : dfpl.datiFamigliaPercorsoArco.idArcoInverso;
		if (!mapUtilizzi.containsKey(idArco))
			mapUtilizzi.put(idArco, new HashSet<UtilizzoArco>());
		int idComposizione = io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia, dfpl.passaggio).getComposizione()
				.getID();
		TipoPassaggio daTipoPassaggio = getPassStop(isDirezioneNormale ? dfpl : dfplNext);
		TipoPassaggio aTipoPassaggio = getPassStop(isDirezioneNormale ? dfplNext : dfpl);
		Integer idBinarioProvenienza = AutoTTPercorsoFamiglia.getIdBinarioMaterializzato(io, dfpl, dfpaPrec,
				io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), isDirezioneNormale);
		Integer idBinarioDestinazione = AutoTTPercorsoFamiglia.getIdBinarioMaterializzato(io, dfplNext,
				dfpl.datiFamigliaPercorsoArco, io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), isDirezioneNormale);
		mapUtilizzi.get(idArco).add(new UtilizzoArco(dfpl.idFamiglia, idArco, idComposizione, daTipoPassaggio,
				aTipoPassaggio, idBinarioProvenienza, idBinarioDestinazione));
	}

	/**
	 * Reduces every passage type to TRANSITO or FERMATA, so MRT and headway keys only distinguish
	 * passing through from stopping.
	 */
	private static TipoPassaggio getPassStop(DatiFamigliaPercorsoLocalita dfpl) {
		return dfpl.tipoPassaggio.isTransito() ? TipoPassaggio.TRANSITO : TipoPassaggio.FERMATA;
	}

}
