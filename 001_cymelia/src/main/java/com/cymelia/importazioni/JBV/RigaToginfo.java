package com.cymelia.importazioni.JBV;

import com.cymelia.strutture.IDatiComposizione;

import java.util.Date;

/**
 * One row of a Toginfo file: the data of a train on one day (category, operator, service code,
 * origin and destination, trainset, length and weight). Any field but number and date may be null.
 */
class RigaToginfo {

    String numeroTreno;
    Date data;
    Integer idCategoria;
    Integer idGestore;
    String serviceCode;
    /**
     * Matched against the station of Ruteplan rows; a null origin or destination matches no row.
     */
    Integer idLocalitaOrigine;
    Integer idLocalitaDestinazione;
    IDatiComposizione trainset;
    Double trainLength;
    Double trainWeight;
}
