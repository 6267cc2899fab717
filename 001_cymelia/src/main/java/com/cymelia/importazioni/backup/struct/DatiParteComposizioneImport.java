/*
 * Mutable holder for one imported composition part: id, vehicle category, and descriptions keyed
 * by code type.
 */
package com.cymelia.importazioni.backup.struct;

import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;

public class DatiParteComposizioneImport {
	public int id;
	public IDatiParteComposizione.VehicleCategory vehicleCategory;
	public HashMap<IDatiTipoCodice, String> mappaDescrizioni = new HashMap<>();
}
