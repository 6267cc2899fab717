package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.util.List;

/** Interfaccia che descrive le operazioni disponibili sui tipi di località.
 *
 */
public interface ITipiDiLocalita {

    /** Crea un nuovo tipo di località.
     * Non usa segnalazioneModifiche.
     * Restituisce null se esiste già un tipo di località con il nomeCodiceInterno indicato, oppure se nomeCodiceInterno è null o vuoto.
     * @param tipoCodice il tipo di codice del nome del nuovo tipo di località.
     * @param nomeCodiceInterno il nomeCodiceInterno interno del nuovo tipo di località.
     * @return il tipo di località se l'operazione è riuscita, null altrimenti.
     */
    public IDatiTipoDiLocalita	nuovoTipoDiLocalita		(IDatiTipoCodice tipoCodice, String nomeCodiceInterno);

    /** Crea un nuovo tipo di località.
     * Non usa segnalazioneModifiche.
     * È equivalente a nuovoTipoDiLocalita(getTipoCodiceDefault(), nomeCodiceInterno).
     * Restituisce null se esiste già un tipo di località con il nomeCodiceInterno indicato, oppure se nomeCodiceInterno è null o vuoto.
     * @param nomeCodiceInterno il nomeCodiceInterno interno del nuovo tipo di località.
     * @return il tipo di località se l'operazione è riuscita, null altrimenti.
     */
    public IDatiTipoDiLocalita	nuovoTipoDiLocalita		(String nomeCodiceInterno);

    /** Elimina il tipo di località indicato.
     * Non è possibile eliminare il tipo di località se già in uso in una località.
     * @param tipoDiLocalita il tipo di località da eliminare.
     * @return true se l'operazione riesce, false altrimenti.
     */
    public boolean				eliminaTipoDiLocalita	(IDatiTipoDiLocalita tipoDiLocalita);

    /** Restituisce la lista dei tipi di località in essere.
     * @return la lista dei tipi di località in essere.
     */
    public List<IDatiTipoDiLocalita>	getTipiDiLocalitaOrdinati();

    /** Restituisce il tipo di località con il nomeCodiceInterno indicato, null se non esiste.
     * @param tipoCodice il tipo di codice del nome da cercare.
     * @param nomeCodiceInterno il nomeCodiceInterno del tipo di località da trovare.
     * @return il tipo di località, se esiste, null altrimenti.
     */
    public IDatiTipoDiLocalita	getTipoDiLocalitaDaNome (IDatiTipoCodice tipoCodice, String nomeCodiceInterno);

    /** Restituisce il tipo di località con l'ID indicato, null se non esiste.
     * @param ID l'ID del tipo di località da trovare.
     * @return il tipo di località, se esiste, null altrimenti.
     */
    public IDatiTipoDiLocalita	getTipoDiLocalitaDaID (int ID);

}
