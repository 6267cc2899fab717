/*
 * Mutable holder for one imported manager: id, colour, descriptions keyed by code type, and two
 * flags that default to true.
 */
package com.cymelia.importazioni.backup.struct;

import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class DatiGestoreImport {

	public int idGestore;
	public boolean isTOC = true;
	public boolean isIM = true;
	public Color colore;
	public Map<IDatiTipoCodice, String> mappaDescrizioni = new HashMap<>();

}
