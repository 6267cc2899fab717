package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;

/**
 *
 * Interfaccia di un ente che può essere forzato ad accettare una nuova
 * descrizione che è univoca col l'attuale IDatiTipoCodice di default.
 *
 *
 */
public interface INomeUnivocoTipiCodiceEnforcement extends INomeUnivocoTipiCodice {

    /**
     * Imposta una nuova (o pre-esistente) descrizione; questo setter è pensato
     * per essere usato unicamente dall'enforcer.
     *
     * Ad esempio, una volta terminata la fase di enforcement della coerenza dei
     * nomi, avvisiamo l'enforcer di impostare questi nomi.
     *
     * Questo setter non deve generare nessun "errore"!
     *
     * @param dtc
     * @param descrizione
     */
    public void setDescrizioneEnforcer(IDatiTipoCodice dtc, String descrizione);
}
