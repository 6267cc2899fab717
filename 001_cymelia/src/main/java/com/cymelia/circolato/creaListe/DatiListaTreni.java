/*
 * Holds the settings of one train list as a mutable bean. It has a selection flag, two strings,
 * several Integer lists, one String list, Integer references, boolean flags and three Tipo values.
 * The empty constructor leaves every field at its initializer, and each setter stores exactly the
 * reference it is given. Getters return the stored list objects themselves, not copies. So a
 * change made through a returned list, or to a list after passing it to a setter, shows up in this
 * object.
 */
package com.cymelia.circolato.creaListe;

import java.util.ArrayList;
import java.util.List;

public class DatiListaTreni {
    
    /**
     * Starts true, so a new instance counts as selected until setIsSelected(false) is called.
     */
    private boolean isSelected = true;
    private String cartella = null;
    private String bundle = null;
    /**
     * The only list that starts non-null: a new instance has an empty list here, while every other
     * list, Integer and Tipo field reads null until it is set.
     */
    private List<Integer> giornate = new ArrayList<Integer>();
    private List<Integer> categorie = null;
    private List<String> serviceCodes = null;
    private List<Integer> gestori = null;
    private List<Integer> linee = null;
    /**
     * Starts false; setModalitaLineeAnd is the only writer.
     */
    private boolean isModalitaLineeAnd = false;    
    private Integer riferimentoOrigine = null;
    private Integer riferimentoDestinazione = null;
    /**
     * Both start true and are stored apart from riferimentoOrigine and riferimentoDestinazione;
     * nothing in this class keeps a flag and its id consistent.
     */
    private boolean anyRiferimentoOrigine = true;
    private boolean anyRiferimentoDestinazione = true;
    private List<Integer> viaStazioni = null;
    private Integer riferimentoInizio = null;
    private Integer riferimentoFine = null;
    private List<Integer> origini = null;
    private List<Integer> destinazioni = null;
    private TipoPunti tipoPunti = null;
    private TipoOrdinamento tipoOrdinamento = null;
    private TipoRequisitoFermate tipoRequisitoFermate = null;

    /**
     * Does nothing; every default comes from the field initializers above.
     */
    public DatiListaTreni() {
        
    }  
   
    public boolean isSelected() {
        return isSelected;
    }

    public String getCartella() {
        return cartella;
    }
    
    public String getBundle() {
        return bundle;
    }

    /**
     * Returns the stored list itself, so adding to it changes this object's giornate.
     */
    public List<Integer> getGiornate() {
        return giornate;
    }
    
    public List<Integer> getCategorie() {
        return categorie;
    }

    public List<String> getServiceCodes() {
        return serviceCodes;
    }

    public List<Integer> getGestori() {
        return gestori;
    }

    public List<Integer> getLinee() {
        return linee;
    }

    public boolean isModalitaLineeAnd() {
        return isModalitaLineeAnd;
    }

    public Integer getRiferimentoOrigine() {
        return riferimentoOrigine;
    }

    public Integer getRiferimentoDestinazione() {
        return riferimentoDestinazione;
    }
    
    public boolean isAnyRiferimentoOrigine() {
        return anyRiferimentoOrigine;
    }
    
    public boolean isAnyRiferimentoDestinazione() {
        return anyRiferimentoDestinazione;
    }

    public Integer getRiferimentoInizio() {
        return riferimentoInizio;
    }

    public Integer getRiferimentoFine() {
        return riferimentoFine;
    }

    public List<Integer> getOrigini() {
        return origini;
    }
    
    public List<Integer> getDestinazioni() {
        return destinazioni;
    }

    public TipoPunti getTipoPunti() {
        return tipoPunti;
    }
    
    public TipoOrdinamento getTipoOrdinamento() {
        return tipoOrdinamento;
    }

    public TipoRequisitoFermate getTipoRequisitoFermate() {
        return tipoRequisitoFermate;
    }

    /**
     * Paired with setViaStazioni; both read and write the viaStazioni field despite the different
     * names.
     */
    public List<Integer> getViaStazione() {
        return viaStazioni;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
    
    public void setCartella(String cartella) {
        this.cartella = cartella;
    }
    
    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    /**
     * Stores the reference as given, so passing null replaces the default empty list with null.
     */
    public void setGiornate(List<Integer> giornate) {
        this.giornate = giornate;
    }
    
    public void setCategorie(List<Integer> categorie) {
        this.categorie = categorie;
    }

    public void setServiceCodes(List<String> serviceCodes) {
        this.serviceCodes = serviceCodes;
    }

    public void setGestori(List<Integer> gestori) {
        this.gestori = gestori;
    }

    public void setLinee(List<Integer> linee) {
        this.linee = linee;
    }

    public void setModalitaLineeAnd(boolean isModalitaLineeAnd) {
        this.isModalitaLineeAnd = isModalitaLineeAnd;
    }

    public void setRiferimentoOrigine(Integer riferimentoOrigine) {
        this.riferimentoOrigine = riferimentoOrigine;
    }

    public void setRiferimentoDestinazione(Integer riferimentoDestinazione) {
        this.riferimentoDestinazione = riferimentoDestinazione;
    }

    public void setAnyRiferimentoOrigine(boolean anyRiferimentoOrigine) {
        this.anyRiferimentoOrigine = anyRiferimentoOrigine;
    }

    public void setAnyRiferimentoDestinazione(boolean anyRiferimentoDestinazione) {
        this.anyRiferimentoDestinazione = anyRiferimentoDestinazione;
    }
    
    
    public void setViaStazioni(List<Integer> listViaStazione) {
        this.viaStazioni = listViaStazione;
    }

    public void setRiferimentoInizio(Integer riferimentoInizio) {
        this.riferimentoInizio = riferimentoInizio;
    }

    public void setRiferimentoFine(Integer riferimentoFine) {
        this.riferimentoFine = riferimentoFine;
    }

    public void setOrigini(List<Integer> origini) {
        this.origini = origini;
    }

    public void setDestinazioni(List<Integer> destinazioni) {
        this.destinazioni = destinazioni;
    }
    
    public void setTipoPunti(TipoPunti tipoPunti) {
        this.tipoPunti = tipoPunti;
    }
    
    public void setTipoOrdinamento(TipoOrdinamento tipoOrdinamento) {
        this.tipoOrdinamento = tipoOrdinamento;
    }

    /**
     * Writes the field that getTipoRequisitoFermate reads.
     */
    public void setRequisitoFermate(TipoRequisitoFermate tipoRequisitoFermate) {
        this.tipoRequisitoFermate = tipoRequisitoFermate;
    }
}
