package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;

import java.util.List;

/** Interfaccia che descrive le operazioni disponibili sui tipi di arco.
 *
 */
public interface ITipiDiArco {
    
    /** Crea un nuovo tipo di arco.
     * Non usa segnalazioneModifiche.
     * Restituisce null se esiste già un tipo di arco con il nomeCodiceInterno indicato, oppure se nomeCodiceInterno è null o vuoto.
     * @param tipoCodice il tipo di codice della descrizione del nuovo tipo di arco.
     * @param descrizione la descrizione del nuovo tipo di arco.
     * @return il tipo di arco se l'operazione è riuscita, null altrimenti.
     */
    public IDatiTipoDiArco	nuovoTipoDiArco		(IDatiTipoCodice tipoCodice, String descrizione);

    /** Crea un nuovo tipo di arco.
     * Non usa segnalazioneModifiche.
     * È l'equivalente di nuovoTipoDiArco(getTipoCodiceDefault(), nomeCodiceInterno).
     * Restituisce null se esiste già un tipo di arco con il nomeCodiceInterno indicato, oppure se nomeCodiceInterno è null o vuoto.
     * @param nomeCodiceInterno il nomeCodiceInterno interno del nuovo tipo di arco.
     * @return il tipo di arco se l'operazione è riuscita, null altrimenti.
     */
    public IDatiTipoDiArco	nuovoTipoDiArco		(String nomeCodiceInterno);

    /** Elimina il tipo di arco indicato.
     * Non è possibile eliminare il tipo di arco se già in uso in un arco.
     * @param tipoDiArco il tipo di arco da eliminare.
     * @return true se l'operazione riesce, false altrimenti.
     */
    public boolean			eliminaTipoDiArco	(IDatiTipoDiArco tipoDiArco);

    /** Restituisce la lista dei tipi di arco in essere.
     * @return la lista dei tipi di arco in essere.
     */
    public List<IDatiTipoDiArco>	getTipiDiArcoOrdinati();

    /** Restituisce il tipo di arco con il nomeCodiceInterno indicato, null se non esiste.
     * @param tipoCodice il tipo di codice del nome da cercare.
     * @param nomeCodiceInterno il nomeCodiceInterno del tipo di arco da trovare.
     * @return il tipo di arco, se esiste, null altrimenti.
     */
    public IDatiTipoDiArco getTipoDiArcoDaNome(IDatiTipoCodice tipoCodice, String nomeCodiceInterno);

    /** Restituisce il tipo di arco con l'ID indicato, null se non esiste.
     * @param ID l'ID del tipo di arco da trovare.
     * @return il tipo di arco, se esiste, null altrimenti.
     */
    public IDatiTipoDiArco getTipoDiArcoDaID(int ID);
    
}
