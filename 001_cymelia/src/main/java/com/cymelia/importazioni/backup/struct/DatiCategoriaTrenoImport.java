/*
 * Mutable holder for one imported train category: id, freight and empty flags, colour, and
 * descriptions keyed by code type.
 */
package com.cymelia.importazioni.backup.struct;

import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class DatiCategoriaTrenoImport {
	public int idCategoriaTreno;
	public boolean isMerci;
	public boolean isVuoto;
	public Color colore;
	public Map<IDatiTipoCodice, String> mappaDescrizioni = new HashMap<>();

}
