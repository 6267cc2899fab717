package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;

/**
 * Train categories whose description must be unique for each tipo codice.
 */
public interface ICategorieTreni {

    /**
     * Genera un oggetto CategoriaTreno. La creazione della categoria fallisce
     * solo se risulta violato il vincolo di unicita della descrizione
     *
     * @param dtc IDatiTipoCodice della categoria
     * @param nome descrizione della categoria del treno
     * @return IDatiCategoriaTreno dell'oggetto; null se errore
     */
    public IDatiCategoriaTreno nuovaCategoriaTreno(IDatiTipoCodice dtc, String nome);

    /**
     * Genera un oggetto CategoriaTreno. La creazione della categoria fallisce
     * solo se risulta violato il vincolo di unicita della descrizione
     * (IDatiTipoCodice default)
     *
     * @param nome descrizione della categoria del treno
     * @return IDatiCategoriaTreno dell'oggetto; null se errore
     */
    public IDatiCategoriaTreno nuovaCategoriaTreno(String nome);

    /**
     * Cancella la categoria indicata.
     *
     * @param cat categoria da cancellare
     * @return true se la cancellazione va a buon fine; false se fallisce
     */
    public boolean eliminaCategoriaTreno(IDatiCategoriaTreno cat);

    /**
     * Trova la categoria del treno corrispondente alla descrizione
     *
     * @param tipoCodice
     * @param nome nome della tipologia di treno
     * @return la categoria del treno chiamata nome; null altrimenti
     */
    public IDatiCategoriaTreno getCategoriaDaNome(IDatiTipoCodice tipoCodice, String nome);

    /**
     * Trova la categoria del treno data l'ID di categoria
     *
     * @param id
     * @return la categoria del treno con quell'ID; null altrimenti
     */
    public IDatiCategoriaTreno getCategoriaTrenoDaID(int id);

    /**
     * Ritorna la lista di categorie treni ordinata
     *
     * @return la lista di categorie treni ordinata
     */
    public List<IDatiCategoriaTreno> getCategorieOrdinate();
}
