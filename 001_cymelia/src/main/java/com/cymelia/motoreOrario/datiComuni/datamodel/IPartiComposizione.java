package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.Map;

public interface IPartiComposizione {
    
    /**
     * <p>Genera un oggetto DatiParteComposizione.
     * La creazione della composizione fallisce solo se risulta
     * violato il vincolo di unicita della descrizione
     * <p>Qualora non ci sia 
     * la necessità di mantenere una DatiParteComposizione, è sufficiente 
     * chiamare il metodo <code>eliminaParteComposizione()</code>.
     * @param tipoCodice
     * @param nome
     * @return un oggetto DatiParteComposizione come specifícato sopra
     */
    public IDatiParteComposizione nuovaParteComposizione(IDatiTipoCodice tipoCodice, String nome);
    
    /**
     * <p>Genera un oggetto DatiParteComposizione.
     * La creazione della composizione fallisce solo se risulta
     * violato il vincolo di unicita della descrizione
     * <p>Qualora non ci sia 
     * la necessità di mantenere una DatiParteComposizione, è sufficiente 
     * chiamare il metodo <code>eliminaParteComposizione()</code>.
     * @param descrizioni 
     * @return un oggetto DatiParteComposizione come specifícato sopra, null in caso di errore
     */
    public IDatiParteComposizione nuovaParteComposizione(Map<IDatiTipoCodice, String> descrizioni);
    
    /**
     * Cancella la parte composizione indicata.
     *
     * @param parte da cancellare
     * @return true se la cancellazione va a buon fine; false se fallisce
     */
    public boolean eliminaParteComposizione(IDatiParteComposizione parte);

    /**
     * Ritorna la lista ordinata delle partiComposizione.
     *
     * @return la lista ordinata degli oggetti DatiParteComposizione
     */
    public List<IDatiParteComposizione> getPartiComposizioneOrdinate();
      
    /**
     * Imposta la categoria di riferimento
     * 
     * @param parte
     * @param category
     */
    public void setVehicleCategory (IDatiParteComposizione parte, IDatiParteComposizione.VehicleCategory category);
    
    /**
     * Looks up a part by its description within the given tipo codice.
     */
    public IDatiParteComposizione getParteComposizioneDaNome(IDatiTipoCodice tipoCodice, String nome);
}
