/*
 * Holds an ordered chain of path points forming one stretch and records, for each inner point, the
 * id of its opposite arc. allungaTratta adds points together with an arc, and terminaTratta adds
 * the closing point without one.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrattaSenzaIncroci {
	private List<DatiPercorsoLocalita> tratta=new ArrayList<>();
	private Map<DatiPercorsoLocalita,Integer> mapBinariOpposti=new HashMap<>();
	
	public void allungaTratta(DatiPercorsoLocalita dpl,int idArcoOpposto) {
		tratta.add(dpl);
		mapBinariOpposti.put(dpl, idArcoOpposto);
	}
	
	public void terminaTratta(DatiPercorsoLocalita dpl) {
		tratta.add(dpl);
	}
	
	public List<DatiPercorsoLocalita> getTratta() {
		return tratta;
	}
	
	public int getIdArcoOppostoSuTratta(DatiPercorsoLocalita dpl) {
		// Unboxing throws NullPointerException for the closing point or for any point not added
		// through allungaTratta.
		return mapBinariOpposti.get(dpl);
	}

	public int getPassaggioInizioTratta() {
		return tratta.get(0).passaggio;
	}

	public int getPassaggioFineTratta() {
		return tratta.get(tratta.size()-1).passaggio;
	}

	public List<Integer> getIdArchiOpposti() {
		List<Integer> listIdArchi=new ArrayList<>();
		// Walks backwards and skips the last point, which has no arc; for points A, B, C it
		// returns [arc(B), arc(A)].
		for (int i=tratta.size()-2;i>=0;i--)
			listIdArchi.add(mapBinariOpposti.get(tratta.get(i)));
		return listIdArchi;
	}

	public boolean isTrattaContenenteStazione(Set<Integer> setLocalitaAmmesse) {
		for (DatiPercorsoLocalita dpl : tratta)
			if (setLocalitaAmmesse.contains(dpl.idLocalita))
				return true;
		return false;
	}
	
	public int getTempoPercorrenza() {
		// Last arrival minus first departure, e.g. 600 - 480 = 120; this and the passaggio getters
		// throw on an empty tratta.
		return tratta.get(tratta.size()-1).oraArrivo-tratta.get(0).oraPartenza;
	}
}
