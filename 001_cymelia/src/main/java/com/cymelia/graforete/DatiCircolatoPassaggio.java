package com.cymelia.graforete;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashMap;
import java.util.Map;

/**
 * Dati circolati di un passaggio di un treno: l'arco che il treno percorre partendo dal
 * passaggio, il tempo di percorrenza pianificato verso il passaggio successivo e, per ogni
 * giornata, le differenze fra circolato e pianificato alla partenza e all'arrivo.
 */
public class DatiCircolatoPassaggio
{
	public IDTreno idTreno;

	public int passaggio;

	/** Arco percorso a partire dal passaggio; -1 quando il passaggio non ha arco. */
	public int idArco;

	/** Tempo pianificato dalla partenza di questo passaggio all'arrivo del successivo. */
	public int tempoDiPercorrenza;

	/** Giornata -> differenza alla partenza. */
	public Map<Integer, Double> differenzePartenza = new HashMap<>();

	/** Giornata -> differenza all'arrivo. */
	public Map<Integer, Double> differenzeArrivo = new HashMap<>();
}
