/*
 * Mutable holder for one imported arc type: id, descriptions keyed by code type, colour and arc
 * kind.
 */
package com.cymelia.importazioni.backup.struct;

import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class DatiTipoDiArcoImport {

	public int idTipo;
	public Map<IDatiTipoCodice, String> mappaDescrizioni = new HashMap<>();
	public Color colore;
	public DatiTipoDiArco.TipoDiArco tipo;

}
