package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.DatiComposizione;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.Map;

/**
 * Compositions whose description must be unique for each tipo codice.
 */
public interface IComposizioni {

    /**
     * <p>
     * Genera un oggetto DatiComposizione. La creazione della composizione
     * fallisce solo se risulta violato il vincolo di unicita della descrizione
     * <p>
     * Qualora non ci sia la necessità di mantenere una DatiComposizione, è
     * sufficiente chiamare il metodo eliminaComposizione().
     *
     * @param tipoCodice
     * @param nome descrizione della DatiComposizione
     * @return un oggetto composizione come descritto sopra
     */
    public IDatiComposizione nuovaComposizione(IDatiTipoCodice tipoCodice, String nome);

    /**
     * <p>
     * Genera un oggetto DatiComposizione. La creazione della composizione
     * fallisce solo se risulta violato il vincolo di unicita della descrizione
     * (tipo codice default).
     * <p>
     * Qualora non ci sia la necessità di mantenere una DatiComposizione, è
     * sufficiente chiamare il metodo eliminaComposizione().
     *
     * @param nome la descrizione della DatiComposizione
     * @return un oggetto composizione come descritto sopra
     */
    public IDatiComposizione nuovaComposizione(String nome);

    /**
     * Cancella la composizione indicata.
     *
     * @param composizione da cancellare
     * @return true se la cancellazione va a buon fine; false se fallisce
     */
    public boolean eliminaComposizione(IDatiComposizione composizione);

    /**
     * Ritorna la lista delle composizioni ordinata per ID seriale.
     *
     * @return la lista degli oggetti DatiComposizione ordinati per ID seriale
     */
    public List<IDatiComposizione> getComposizioniOrdinatePerSeriale();

    /**
     * Restituisce l'oggetto DatiComposizione corrispondente alla descrizione o
     * null caso non sia stata creata un composizione di tale descrizione.
     * @param nome
     * @param tipoCodice
     * @return composizione corrispondente a descrizione o null
     */
    public IDatiComposizione getComposizioneDaNome(String nome, IDatiTipoCodice tipoCodice);

    /**
     * Legacy access keyed by ID. New code should use the typed methods.
     */
    @Deprecated
    public Map<Integer, DatiComposizione> mapComposizioni();
}
