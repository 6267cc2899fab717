/*
 * Declares one method per entity kind (arcs, tracks, categories, compositions, trains, station
 * load factors and more), each returning a new integer id for that kind; how ids are allocated and
 * kept unique is left to the implementing class.
 */
package com.cymelia.motoreOrario;

public interface IGeneratoreIDs {
    
    int getNuovoIDArco();
    
    int getNuovoIDBinario();
    
    int getNuovoIDCategoria();
    
    int getNuovoIDCollezione();
    
    int getNuovoIDGruppoCollezioni();

    int getNuovoIDComposizione();

    int getNuovoIDCorridoio();
    
    int getNuovoIDCorrispondenza();
    
    int getNuovoIDFamiglia();
    
    int getNuovoIDGestore();

    int getNuovoIDLinea();
    
    int getNuovoIDLocalita();

    int getNuovoIDMarciapiede();
    
    int getNuovoIDParteComposizione();
    
    int getNuovoIDPeriodicitaServizio();

    int getNuovoIDRango();
    
    int getNuovoIDSistemaTrazione();
    
    int getNuovoIDRotabile();

    int getNuovoIDTipoArco();
    
    int getNuovoIDTipoCodice();
    
    int getNuovoIDTipoLocalita();

    int getNuovoIDTreno();

    int getNuovoIDStationLoadFactor();
}
