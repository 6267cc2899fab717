package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

/**
 * Part of a composition, such as a coach or a locomotive, categorised by VehicleCategory.
 */
public interface IDatiParteComposizione extends INomeUnivocoTipiCodice, Comparable<IDatiParteComposizione> {
    public IDatiParteComposizione copia();

    /**
     * Setta la descrizione di una determinata materia.
     */
	public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);

	public IDatiParteComposizione.VehicleCategory getVehicleCategory();

    public void setVehicleCategory(IDatiParteComposizione.VehicleCategory vehicleCategory);

    
    
    /**
     * The constant names are stored or compared by name, so renaming one changes the values it
     * maps to.
     */
    public static enum VehicleCategory{
    	coach, 				// carrozza
    	motorCoach, 		// motrice
    	controlCabCoach, 	// carrozza con posto di guida
    	motorVehicles, 		// veicolo a moto proprio
    	freightWagon,		// merci
    	other,				// altro
    }
    
    /**
     * Ritorna 'true' se il modello dati è stato modificato.
     */
    public boolean isModificato();
}
