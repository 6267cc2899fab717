/*
 * Mutable holder for one imported rank: numeric id, uuid, and descriptions keyed by code type.
 */
package com.cymelia.importazioni.backup.struct;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;
import java.util.Map;

public class DatiRangoImport {

	public int idRango;
	public String uuid;
	public Map<IDatiTipoCodice, String> mappaDescrizioni = new HashMap<>();

}
