/*
 * Records connections for a single train, one per location and arrival-or-departure side. Each
 * connection is keyed by a LocalitaTipo built from the location id and that flag. The getters look
 * it up by the same id and flag and return null when nothing matches.
 */
package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.workingTimeTable.LocalitaTipo;

import java.util.HashMap;
import java.util.Map;

public class CoincidenzeTreno {

    private Map<LocalitaTipo, Coincidenza> mapCoincidenze = new HashMap<>();

	
	public void addCoincidenza(Integer idLocalita, boolean partenza, Integer orario, IDTreno idTreno) {
		LocalitaTipo lt = new LocalitaTipo(idLocalita);
		
		if (partenza)
			lt.setDatoPartenza();
		else
			lt.setDatoArrivo();
		
		// Only the first connection recorded for a key is kept; a later call with an equal key is
		// ignored rather than overwriting it.
		if (!mapCoincidenze.containsKey(lt))
			mapCoincidenze.put(lt, new Coincidenza(orario,idTreno));
	}
	
	
	public Integer getOrarioCoincidenza(Integer idLocalita, boolean partenza) {
		Coincidenza c = getCoincidenza(idLocalita, partenza);
			
		return c == null ? null : c.orario;
	}
	
	public IDTreno getTrenoCoincidenza(Integer idLocalita, boolean partenza) {
		Coincidenza c = getCoincidenza(idLocalita, partenza);
		
		return c == null ? null : c.idTreno;
	}
	
	public Coincidenza getCoincidenza(Integer idLocalita, boolean partenza) {
		for (LocalitaTipo lt : mapCoincidenze.keySet()) {
			// Matches by comparing the location id and departure flag of each stored key instead
			// of hashing a new key. idLocalita must not be null, or equals throws
			// NullPointerException.
			if (idLocalita.equals(lt.getIdLocalita()) && lt.isDatoPartenza() == partenza) {
				return mapCoincidenze.get(lt);
			}
		}
		
		return null;		
	}
}
