/*
 * Wraps a LocalitaDati with a tipo tag and two display flags, secondaria and mostraConnessioni.
 * The setDato* methods store one of five short codes that the matching isDato* methods test. A new
 * object starts with an empty tipo, which matches none of them. Equality combines tipo with the
 * wrapped data, and the data compares only the locality id. So two entries for the same locality
 * differ only by tipo.
 */
package com.cymelia.workingTimeTable;

import java.util.List;
import java.util.Objects;

public class LocalitaTipo {
    private LocalitaDati dati;
    private String tipo;
    private boolean stazioneSecondaria, mostraConnessioni;

    public LocalitaTipo(int idLocalita) {
        this.dati = new LocalitaDati(idLocalita, null, null);
        stazioneSecondaria = false;
        mostraConnessioni = false;
        tipo = "";
    }

    public LocalitaTipo(int idLocalita, Integer passaggio){
        this.dati = new LocalitaDati(idLocalita, passaggio, null);
        stazioneSecondaria = false;
        mostraConnessioni = false;
        tipo = "";
    }

    /**
     * The list is kept as given, not copied, so later addArchi calls append to the caller's list.
     */
    public LocalitaTipo(int idLocalita, List<Integer> associate){
    	this.dati = new LocalitaDati(idLocalita, null, associate);
        stazioneSecondaria = false;
        mostraConnessioni = false;
        tipo = "";
    }

    /**
     * Setting secondaria on also turns mostraConnessioni on; setting it off leaves
     * mostraConnessioni as it was.
     */
    public void setSecondaria(boolean sec){
        stazioneSecondaria = sec;
        if(sec){
            mostraConnessioni = true;
        }
    }

    public boolean isSecondaria(){
        return stazioneSecondaria;
    }

    public void setMostraConnessioni(boolean conn){
        mostraConnessioni = conn;
    }

    public boolean isMostraConnessioni(){
        return mostraConnessioni;
    }

    public void setDatoPartenza(){
        tipo = "dep";
    }

    public void setDatoArrivo(){
        tipo = "arr";
    }

    public void setDatoBinario(){
        tipo = "plat";
    }

    public void setDatoLinea(){
    	tipo = "line";
    }
    
    public void setDatoMargine(){
        tipo = "marg";
    }

    public int getIdLocalita() {
        return dati.getIdLocalita();
    }

    public Integer getPassaggio(){
    	return dati.getPassaggio();
    }

    public String getTipo(){
        return tipo;
    }
    
    public List<Integer> getArchi(){
        return dati.getListArchi();
    }
    
    public boolean isDatoPartenza(){
        return tipo.equals("dep");
    }

    public boolean isDatoArrivo(){
        return tipo.equals("arr");
    }

    public boolean isDatoBinario(){
        return tipo.equals("plat");
    }
    
    public boolean isDatoLinea(){
        return tipo.equals("line");
    }
    
    public boolean isDatoMargine(){
        return tipo.equals("marg");
    }
    
    /**
     * Delegates to LocalitaDati, which creates the list on first use if none was given.
     */
    public void addArchi(List<Integer> archi){
    	dati.addArchi(archi);
    }

    /**
     * A null argument is ignored and any existing value is kept; the wrapped setter takes an int,
     * so unboxing null would throw.
     */
    void setPassaggio(Integer passaggio){
    	if(passaggio!=null) dati.setPassaggio(passaggio);
    }
    
	/**
	 * Accepts any string, including codes outside the five that isDato* recognise; those checks
	 * call equals on tipo, so it must not be null.
	 */
	public void setTipo(String tipo) {
		this.tipo=tipo;
	}
	
    /**
     * Combines the data hash, which reflects only the locality id, with tipo, in line with equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.dati);
        hash = 29 * hash + Objects.hashCode(this.tipo);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LocalitaTipo other = (LocalitaTipo) obj;
        if (!Objects.equals(this.tipo, other.tipo)) {
            return false;
        }
        if (!Objects.equals(this.dati, other.dati)) {
            return false;
        }
        return true;
    }

}
