package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.DatiRango;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.Map;

/**
 * Ranks whose description must be unique for each tipo codice, with a system default.
 */
public interface IRanghi {
    
    /**
     * <p>Genera un oggetto DatiRango.
     * La creazione del rango fallisce solo se risulta
     * violato il vincolo di unicita della descrizione
     * @param tipoCodice
     * @param nome descrizione del DatiRango
     * @return un oggetto rango come descritto sopra
     */
    public IDatiRango nuovoRango(IDatiTipoCodice tipoCodice, String nome);
    
    /**
     * <p>Genera un oggetto DatiRango.
     * La creazione del rango fallisce solo se risulta
     * violato il vincolo di unicita della descrizione (tipocodice Default)
     * @param nome la descrizione del DatiRango
     * @return un oggetto rango come descritto sopra
     */
    public IDatiRango nuovoRango(String nome);
    
    /**
     * Cancella il rango indicato.
     *
     * @param c da cancellare
     * @return true se la cancellazione va a buon fine; false se fallisce
     */
    public boolean eliminaRango(IDatiRango c);
    
    /**
     * Ritorna la lista DatiRango ordinata
     *
     * @return la lista ordinata dei DatiRango
     */
    public List<IDatiRango> getRanghiOrdinati();
    
    /**
     * Accede al rango di default del sistema.
     * @return rango di default del sistema
     */
    public IDatiRango getRangoDefault();

    /**
     * Legacy access keyed by ID. New code should use getRanghiOrdinati.
     */
    @Deprecated
    public Map<Integer, DatiRango> mapRanghi();
}
