/*
 * Mutable holder for one imported location type: id, font, descriptions keyed by code type, and
 * kind as a string.
 */
package com.cymelia.importazioni.backup.struct;

import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

public class DatiTipoDiLocalitaImport {
	
	public int idTipo;
	public Font carattere;
	public Map<IDatiTipoCodice, String> mappaDescrizioni = new HashMap<>();
	public String tipo;

}
