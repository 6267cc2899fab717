/*
 * Mutable holder for one imported traction system: id, uuid, colour kept as a string, and
 * descriptions keyed by code type.
 */
package com.cymelia.importazioni.backup.struct;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;
import java.util.Map;

public class DatiSistemaTrazioneImport {
	
	public int idSistemaTrazione ;
	public String uuid;
	public String colore ;
	public Map<IDatiTipoCodice , String> mappaDescrizioni = new HashMap<IDatiTipoCodice , String>();

}
