package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;

/**
 * The ordering defined by Comparable is the one leggiGestoriOrdinati uses.
 */
public interface IDatiGestore extends INomeUnivocoTipiCodice, Comparable<IDatiGestore> {

    /**
     * Accedo all'ID identificativo del gestore infrastruttura.
     *
     * @return ID identificativo del gestore
     */
    @Override
    int getID();

    /**
     * Informa se il gestore è anche operatore ferroviario.
     *
     * @return true: ha anche funzione di operatore ferroviario; false: solo
     * gestore infrastruttura
     */
    boolean isTOC();

    /**
     * Informa se il gestore è anche gestore infrastruttura.
     *
     * @return true: ha anche funzione di gestore infrastruttura; false: solo
     * operatore ferroviario
     */
    boolean isIM();

    /**
     * Restituisce il colore da utilizzare per rappresentare il gestore negli
     * schemi.
     *
     * @return colore da utilizzare per rappresentare il gestore negli schemi
     */
    Color getColore();

    /**
     * Modifica la descrizione per il tipo codice passato.
     * @param tipoCodice
     * @param descrizione
     * @return true se è andata a buon fine; false se la descrizione esiste già.
     * 
     * Evitare di usare la funzione con descrizioni null.
     */
    boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);

    /**
     * Ha anche funzioni di Infrastructure Manager?
     *
     * @param value
     * @return true se è un gestore infrastruttura; false altrimenti
     */
    boolean setIM(boolean value);

    /**
     * Ha anche funzioni di operatore ferroviario?
     *
     * @param value
     * @return true se è un operatore ferroviario; false altrimenti
     */
    boolean setTOC(boolean value);

    /**
     * Imposta il colore di visualizzazione del gestore negli schemi.
     *
     * @param clr colore di visualizzazione del gestore negli schemi
     */
    void setColore(Color clr);
}
