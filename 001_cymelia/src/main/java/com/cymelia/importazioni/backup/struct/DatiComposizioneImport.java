/*
 * Mutable holder for one imported composition: identifiers, optional boxed measures, descriptions
 * keyed by code type, and its parts kept in insertion order.
 */
package com.cymelia.importazioni.backup.struct;

import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DatiComposizioneImport {

	public int idComposizione;
	public String uuid;
	/**
	 * Boxed fields can stay null when a value is absent, unlike the primitive id.
	 */
	public Integer tempoMinimoDiInversione;
	public IDatiRango rango;
	public IDatiGestore gestore;
	public Double lunghezza;
	public Double velocitaMassima;
	public Double tara;
	public Double pesoLordo;
	public Double pesoRimorchiato;
	public Double bwp;
	public Integer postiASedere;
	public Integer postiInPiedi;
	/**
	 * Both collections are final, so they are filled in place rather than replaced.
	 */
	public final Map<IDatiTipoCodice, String> mappaDescrizioni = new HashMap<>();
	public final LinkedList<IDatiParteComposizione> partiComposizione = new LinkedList<>();
}
