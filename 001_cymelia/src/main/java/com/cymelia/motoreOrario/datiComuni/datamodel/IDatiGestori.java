package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * Registry of gestori. Additions and removals are collected and written at the next save.
 */
public interface IDatiGestori {

    /**
     * Genera un oggetto DatiGestore. La creazione del gestore fallisce solo se
     * risulta violato il vincolo di unicita della descrizione
     *
     * @param dtc IDatiTipoCodice per la descrizione del gestore
     * @param descrizione descrizione base (default)
     * @param isIM se è GESTORE_INFRASTRUTTURA
     * @param isTOC se è TRENO_OPERATORE_FERROVIARIO
     * @param colore
     * @return il nuovo gestore; null se errore
     */
    public IDatiGestore aggiungiGestore(IDatiTipoCodice dtc, String descrizione, boolean isIM, boolean isTOC, Color colore);

    /**
     * Genera un oggetto DatiGestore. La creazione del gestore fallisce solo se
     * risulta violato il vincolo di unicita della descrizione (si intende
     * tipocodice default).
     *
     * @param isIM se è GESTORE_INFRASTRUTTURA
     * @param isTOC se è TRENO_OPERATORE_FERROVIARIO
     * @param colore
     * @return il nuovo gestore; null se errore
     */
    public IDatiGestore aggiungiGestore(boolean isIM, boolean isTOC, Color colore);

    /**
     * Cancella il gestore indicato. L'operazione viene segnalata e schedulata
     * al prossimo salvataggio.
     *
     * @param gestore gestore da cancellare
     * @return true se la cancellazione va a buon fine; false se fallisce
     */
    public boolean eliminaGestore(IDatiGestore gestore);

    /**
     * Ritorna la lista ordinata dei gestori
     *
     * @return
     */
    public List<IDatiGestore> leggiGestoriOrdinati();

    /**
     * Informa sulla lunghezza della lista di gestori.
     *
     * @return
     */
    public int size();

    /**
     * Dato un IDatiTipoCodice ed un nome, trova il gestore ad essi collegato.
     *
     * @param tipoCodice
     * @param descrizione nome del gestore
     * @return IDatiGestore corrispondente; null altrimenti
     */
    public IDatiGestore cercaGestore(IDatiTipoCodice tipoCodice, String descrizione);

    /**
     * Trova l'IDGestore associato a una certa descrizione.
     *
     * @param idTipoCodice
     * @param descrizione nome del gestore
     * @return Id del gestore corrispondente; null altrimenti
     */
    @Deprecated
    public Integer cercaIDGestore(int idTipoCodice, String descrizione);

    /**
     * Trova il gestore associato a un ID.
     *
     * @param ID ID del gestore
     * @return il gestore corrispondente; null altrimenti
     */
    public IDatiGestore getGestoreDaID(int ID);

    /**
     * Dato un ID gestore e l'ID del tipocodice di riferimento della descrizione,
     * restituisce la descrizione corrispondente.
     *
     * @deprecated
     * @param idGestore identificativo gestore
     * @param idTipoCodice indice tipocodice (tipo descrizione) richiesta
     * @return descrizione corrispondente
     */
    @Deprecated
    public String leggiDescrizione(int idGestore, int idTipoCodice);

    /**
     * Informa se un gestore è stato creato.
     *
     * @param ID ID gestore
     * @return true se gestore già creato; false altrimenti
     */
    @Deprecated
    public boolean esisteGestore(int ID);

    /**
     * Carica tutte le descrizioni disponibili per un gestore. Ritorna NULL se
     * l'ID richiesto non corrisponde ad alcun gestore.
     *
     * @deprecated
     * @param id
     * @return
     */
    @Deprecated
    public Map<Integer, String> leggiDatiGestore(int id);

    /**
     * Genera la lista dei nomi gestori IM.
     *
     * @param idTipoCodice ID del TipoCodice per scelta descrizione
     * @deprecated
     * @return
     */
    @Deprecated
    public List<String> elencaGestoriIM(int idTipoCodice);

    /**
     * Genera la lista dei nomi gestori TOC.
     *
     * @param idTipoCodice ID del TipoCodice per scelta descrizione
     * @return
     */
    @Deprecated
    public List<String> elencaGestoriTOC(int idTipoCodice);

    /**
     * Genera la lista dei nomi gestori IM.
     *
     * @param tipoCodice tipocodice per la scelta della descrizione
     * @return
     */
    public List<String> elencaGestoriIM(IDatiTipoCodice tipoCodice);

    /**
     * Genera la lista dei nomi gestori TOC.
     *
     * @param tipoCodice tipocodice per scelta descrizione
     * @return
     */
    public List<String> elencaGestoriTOC(IDatiTipoCodice tipoCodice);

    /**
     * Genera la lista dei gestori IM.
     *
     * @return
     */
    public List<IDatiGestore> elencaGestoriIM();

    /**
     * Genera la lista dei gestori TOC.
     *
     * @return
     */
    public List<IDatiGestore> elencaGestoriTOC();
}
