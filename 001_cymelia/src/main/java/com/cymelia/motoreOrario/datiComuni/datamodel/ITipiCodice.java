package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.TreeMap;

/**
 * Defines the tipi codice used as keys for every unique description. Changes report their outcome
 * through ErroreModificaTipiCodiceEnum.
 */
public interface ITipiCodice {

    /**
     * The obbligatorio flag decides whether this tipo can be returned by
     * getTipoCodiceObbligatorioDefault.
     */
    public IDatiTipoCodice nuovoTipoCodice(String descrizione, boolean obbligatorio);

    /**
     * Crea Overload non obbligatorio.
     *
     * @param descrizione
     * @return
     */
    public IDatiTipoCodice nuovoTipoCodice(String descrizione);

    /**
     * Results of a change to a tipo codice. Only OK means the change was applied or was already
     * current.
     */
    public enum ErroreModificaTipiCodiceEnum {
        OK,
        /**
         * The scenario does not allow changes.
         */
        SCENARIO_BLOCCATO,
        /**
         * The tipo is still referenced and cannot be removed or changed.
         */
        CODICE_IN_USO,
        /**
         * Another tipo codice already uses that description.
         */
        NOME_DUPLICATO,
        /**
         * The change would leave no mandatory tipo codice, but at least one must exist.
         */
        OBBLIGATORIO_NECESSARIO,
        /**
         * The register is already used by another tipo codice.
         */
        REGISTER_DUPLICATO,
    }

    /**
     * Effettua il setting della nuova descrizione; ritorna un ErroreModifica se
     * si verificano gravi problemi. Se impostiamo una descrizione uguale a
     * quella esistente, non sollevo nessun errore.
     *
     * In generale, restituisco OK, anche se non effettuo nessuna operazione,
     * purché impostiamo gli stessi valori già correnti.
     *
     * @param tipocodice
     * @param descrizione
     * @return
     */
    public ErroreModificaTipiCodiceEnum setDescrizione(IDatiTipoCodice tipocodice, String descrizione);

    /**
     * Effettua il setting del nuovo stato obbligatorio; ritorna un
     * ErroreModifica se si verificano gravi problemi. Se impostiamo lo stesso
     * stato, non sollevo nessun errore.
     *
     * In generale, restituisco OK, anche se non effettuo nessuna operazione,
     * purché impostiamo gli stessi valori già correnti.
     *
     * @param tipocodice
     * @param obbligatorio
     * @return
     */
    public ErroreModificaTipiCodiceEnum setObbligatorio(IDatiTipoCodice tipocodice, boolean obbligatorio);

    /**
     * Effettua il setting del nuovo register; ritorna un ErroreModifica se si
     * verificano gravi problemi. Se impostiamo lo stesso register, non sollevo
     * nessun errore.
     *
     * In generale, restituisco OK, anche se non effettuo nessuna operazione,
     * purché impostiamo gli stessi valori già correnti.
     *
     * @param tipocodice
     * @param register
     * @return
     */
    public ErroreModificaTipiCodiceEnum setRegister(IDatiTipoCodice tipocodice, String register);

    /**
     * Effettua la cancellazione di un codice tipo.
     *
     * @param dtc IDatiTipoCodice da cancellare
     * @return OK se cancellazione eseguita; il motivo dell'errore altrimenti
     */
    public ErroreModificaTipiCodiceEnum eliminaTipoCodice(IDatiTipoCodice dtc);

    /**
     * Restituisce la lista di tutti i tipicodice trovati, ordinata.
     *
     * @return
     */
    public List<IDatiTipoCodice> getTipiCodice();

    /**
     * Ritorna l'IDatiTipoCodice corrispondente ad un nome di un codice tipo.
     * Nome nullo o inesistente causa ritorno di null.
     *
     * @param nomeTipoCodice nome del codice tipo da ricercare nella lista
     * @return IDatiTipoCodice se trovato; null se nome scorretto o inesistente
     */
    public IDatiTipoCodice getTipoCodiceDaNome(String nomeTipoCodice);

    /**
     * Restituisce il tipo codice con l'ID indicato.
     * @param IDTipoCodice
     * @return 
     */
    public IDatiTipoCodice getTipoCodiceDaId(int IDTipoCodice);

    /**
     * Restituisco il primo tipo codice obbligatorio disponibile (deve
     * esisterne almeno uno). Questo viene considerato il tipo codice di default
     * per nomi presi da DB.
     *
     * @return codice tipo di default corretto
     */
    public IDatiTipoCodice getTipoCodiceObbligatorioDefault();

    /**
     * Ottieni una lista ID tipicodice, ordinati per scenario.
     *
     * Questa funzione è tipicamente usata per leggere descrizioni tipocodice.
     *
     * Non introdurre nuovi utilizzi della funzione.
     *
     * @deprecated
     * @return
     */
    @Deprecated
    public List<Integer> getIDOrdinatiLegacy();

    /**
     * Ottieni una mappa di descrizioni e ID tipicodice, ordinati per
     * descrizione.
     *
     * Questa funzione è tipicamente usata per nominare descrizioni tipocodice.
     *
     * Non introdurre nuovi utilizzi della funzione.
     *
     * @deprecated
     * @return
     */
    @Deprecated
    public TreeMap<String, Integer> getNomiTipiCodiceLegacy();

    /**
     * Ottieni una mappa di descrizioni e ID tipicodice, ordinati per
     * descrizione. I tipoCodice sono tutti obbligatori.
     *
     * Questa funzione è tipicamente usata per nominare descrizioni tipocodice.
     *
     * Non introdurre nuovi utilizzi della funzione.
     *
     * @deprecated
     * @return
     */
    @Deprecated
    public TreeMap<String, Integer> getNomiTipiCodiceSoloObbligatoriLegacy();

}
