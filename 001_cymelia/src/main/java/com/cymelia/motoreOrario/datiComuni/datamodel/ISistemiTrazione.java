package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiSistemaTrazione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;

/**
 * Traction systems whose description must be unique for each tipo codice, with a default.
 */
public interface ISistemiTrazione {

    /**
     * <p>Genera un nuovo oggetto DatiSistemaTrazione.
     * La creazione del sistema di trazione fallisce solo se risulta violato il vincolo di unicita della descrizione
     * @param tipoCodice
     * @param descrizione della DatiSistemaTrazione
     * @return un oggetto sistemaTrazione come descritto sopra
     */
    public IDatiSistemaTrazione nuovoSistemaTrazione(IDatiTipoCodice tipoCodice, String descrizione);

    /**
     * <p>Genera un nuovo oggetto DatiSistemaTrazione.
     * La creazione del sistema di Trazione fallisce solo se risulta
     * violato il vincolo di unicita della descrizione (tipo codice Default)
     * @param descrizione del Sistema Trazione
     * @return un oggetto Sistema Trazione come descritto sopra
     */
    public IDatiSistemaTrazione nuovoSistemaTrazione(String descrizione);

    /**
     * Cancella il sistema indicato.
     *
     * @param sistemaTrazione da cancellare
     * @return true se la cancellazione va a buon fine; false se fallisce
     */
    public boolean eliminaSistemaTrazione(IDatiSistemaTrazione sistemaTrazione);

    /**
     * Ritorna la lista di tutti i sistemi di trazione ordinati.
     *
     * @return la lista dei sistemi di trazione
     */
    public List<IDatiSistemaTrazione> getSistemiTrazioneOrdinati();

    /**
     * Accede al sistema di trazione di default.
     *
     * @return il sistema di trazione di default
     */
    public IDatiSistemaTrazione getSistemaTrazioneDefault();
    
}
