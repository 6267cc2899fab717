package com.cymelia.strutture;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Single train that owns its own composition changes and route; it never belongs to a family, so
 * all family lookups either return null or throw.
 */
public class DatiTrenoSingolo extends DatiTreno {

	/**
	 * Cambi di numero del treno.
	 */
	public LinkedList<DatiCambioNumero> cambiNumero;
    
    
    public int idCategoria;
    public Integer idGestore;
    
    /**
     * Tempo aggiuntivo di occupazione del binario prima che il treno arrivi in stazione.
     */
    public Integer bufferPrima;
    
    /**
     * Utente che ha attivato il blocco per la modifica del treno.
     */
    public String utenteBlocco;
    
    
    /**
     * Vero se gli allungamenti sono stati calcolati.
     */
    private boolean allungamentiCalcolati;

	/**
	 * Dati leggibili utilizzati per il calcolo TDP di questo treno.
	 */
	private String datiCalcoloTDP;
	/**
	 * Null until a calculation time is set; resetRTCCalculationTimeAndFolder only clears the value
	 * once it is non-null.
	 */
	private Long rtcCalculationTime;
	private String rtcCalculationFolder;
    
    /**
     * Contiene i passaggi sui nodi
     */
    private final LinkedList<DatiPercorsoLocalita> datiPercorsoTreno = new LinkedList<>();


    public DatiTrenoSingolo(){
    	this.cambiNumero = new LinkedList<>();
    }
    
    /**
     * Only the list elements are added, not copied, so both the composition changes and the route
     * points are shared with the caller.
     */
    public DatiTrenoSingolo(List<DatiCambioComposizioneTreno> cambiComposizioneTreno, List<DatiPercorsoLocalita> datiPercorsoTreno) {
        this.cambiNumero = new LinkedList<>();
    	this.cambiComposizioneTreno.addAll(cambiComposizioneTreno);
    	this.datiPercorsoTreno.addAll(datiPercorsoTreno);
    }

    /**
     * Copy constructor.
     */
	public DatiTrenoSingolo(DatiTrenoSingolo dts) {
		this.idTreno = dts.idTreno;
		this.idVersione = dts.idVersione;
		this.idCollezione = dts.idCollezione;
		this.nome = dts.nome;
		this.attivo = dts.attivo;
		this.idCategoria = dts.idCategoria;
		this.idGestore = dts.idGestore;
		this.bufferPrima = dts.bufferPrima;
		this.utenteBlocco = dts.utenteBlocco;
		
		this.cambiNumero = new LinkedList<>();
		for(DatiCambioNumero dcn : dts.cambiNumero)
			this.cambiNumero.add(new DatiCambioNumero(dcn));
		
		for(DatiCambioComposizioneTreno dcct : dts.cambiComposizioneTreno)
			this.cambiComposizioneTreno.add(dcct.copia());
			
		for(DatiPercorsoLocalita dpl : dts.datiPercorsoTreno)
		    this.datiPercorsoTreno.add(dpl.copia());
		
		this.color = dts.color;
		
		this.allungamentiCalcolati = dts.allungamentiCalcolati;
		this.datiCalcoloTDP = dts.datiCalcoloTDP;
		this.rtcCalculationTime = dts.rtcCalculationTime;
		this.rtcCalculationFolder = dts.rtcCalculationFolder;
	}

	@Override
	public int getIDTreno() {
		return this.idTreno;
	}

	@Override
	public IDatiFamigliaTreni getFamigliaTreni() {
		// A single train has no family, so callers must handle null here.
		return null;
	}

	@Override
	public Integer getProgressivaTrenoFamiglia() {
		// Any family index is meaningless for a single train; callers must check
		// getFamigliaTreni() before calling this.
		throw new IllegalArgumentException("Su un treno singolo? sure?");
	}

	@Override
	public Integer getProgressivaTrenoFamigliaSimmetrico() {
		throw new IllegalArgumentException("Su un treno singolo? sure?");
	}

	@Override
	public Integer getDaPassaggioFamiglia() {
		throw new IllegalArgumentException("Su un treno singolo? sure?");
	}

	@Override
	public Integer getAPassaggioFamiglia() {
		throw new IllegalArgumentException("Su un treno singolo? sure?");
	}

	@Override
	public int getPassaggioTrenoDaPassaggioFamiglia(int passaggioFamiglia) {
		throw new IllegalArgumentException("Su un treno singolo? sure?");
	}

	@Override
	public List<IDatiCambioComposizioneTreno> getComposizioneTreno(boolean composizioneDellaFamiglia) {
		// The flag is ignored because there is no family composition to fall back on.
		return Collections.unmodifiableList(this.cambiComposizioneTreno);
	}

	/**
	 * Incapsuliamo i cambi di composizione del treno.<br/>
	 * La lista viene ritornata senza essere copiata e potrebbe essere modificata dall'esterno!
	 */
	public LinkedList<DatiCambioComposizioneTreno> getComposizioneTreno() {
		return this.cambiComposizioneTreno;
	}

	@Override
	public void setComposizioneTreno(IDatiComposizione composizione){
	    this.cambiComposizioneTreno.clear();
        DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(1, null, composizione, null);
        this.cambiComposizioneTreno.add(dcc);
	}

	/**
	 * If a change already starts at daPassaggio, its composition is replaced; otherwise a change
	 * strictly inside an existing one splits it.
	 */
	@Override
	public void setComposizioneTreno(IDatiComposizione composizione, int daPassaggio){
	    DatiCambioComposizioneTreno dcc = null;
	    
	    // prova a vedere se esiste un cambio di composizione con lo stesso passaggio di inizio
	    for(DatiCambioComposizioneTreno dccC : this.cambiComposizioneTreno){
	        if(dccC.getDaPassaggio() == daPassaggio){
	            dcc = dccC;
	            dcc.setComposizione(composizione);
	        }
	    }
	    
	    if(dcc == null){
	        // non ha trovato un composizione con lo stesso passaggio di inizio
	        for(int x=0; x<this.cambiComposizioneTreno.size(); x++){
                DatiCambioComposizioneTreno dccC = this.cambiComposizioneTreno.get(x);
                
	            // The strict bounds mean a daPassaggio that falls exactly on an end passage never
	            // creates a split; for example, for a change 1..10, daPassaggio 5 splits it into
	            // 1..4 and 5..10.
	            if(dccC.getDaPassaggio() < daPassaggio && dccC.getAPassaggio() > daPassaggio){
	                // inserisco nel mezzo di un cambio di composizione - faccio un dccC più corto
	    	        DatiCambioComposizioneTreno dccNext = null;
	    	        
	    	        if(x < this.cambiComposizioneTreno.size()-1)
	    	            dccNext = this.cambiComposizioneTreno.get(x+1);
	                // The new change links forward to the old change's former successor, and the
	                // old change is relinked to the new one, so the chain stays in list order.
	                dcc = new DatiCambioComposizioneTreno(daPassaggio, dccNext, composizione, null);
	                dccC.setSuccessivo(dcc);
	                this.cambiComposizioneTreno.add(x+1, dcc);
	                return;
	            }
	        }
	    }
        
        // se necessario - allunga il primo
        if(this.cambiComposizioneTreno.getFirst().getDaPassaggio() != 1)
        	this.cambiComposizioneTreno.getFirst().setDaPassaggio(1);
    }
    
    /**
     * Sposta i cambi di composizione in avanti o indietro di una quantità arbitraria di passaggi.<br/>
     * Utile quando si aggiungono o rimuovono uno o più passaggi all'inizio del treno.
     * @param shiftAmount Se positivo, di quanto spostare i cambi composizione in avanti (il primo resta al passaggio 1);
     * 	se negativo, di quanto spostare i cambi composizione indietro
     */
    public void shiftCambiComposizioneTreno(int shiftAmount){
    	// Nothing moves unless there are at least two composition changes and two route passages.
    	if(this.cambiComposizioneTreno.size() > 1 && this.datiPercorsoTreno.size() > 1){
	    	if(shiftAmount > 0){
	    		// spostamento in avanti semplice
	    		for(DatiCambioComposizioneTreno dct : this.cambiComposizioneTreno)
	    			// il cambio composizione che inizia al passaggio 1 resta dove è
	    			if(dct.getDaPassaggio() > 1)
	    				dct.setDaPassaggio(dct.getDaPassaggio() + shiftAmount);
	    	}else{
	    		// spostamento indietro; dobbiamo accorciare eventuali cambi composizione
	    		for(DatiCambioComposizioneTreno dct : this.cambiComposizioneTreno)
	    			dct.setDaPassaggio(dct.getDaPassaggio() + shiftAmount);
	    		
	    		// accorciamo il cambio composizione iniziale se necessario
	    		while(this.cambiComposizioneTreno.size() > 1 && this.cambiComposizioneTreno.get(1).getDaPassaggio() < 2)
	    			this.cambiComposizioneTreno.remove(0);
	    		
	    		// il primo cambio composizione riparte dal passaggio 1
	    		this.cambiComposizioneTreno.get(0).setDaPassaggio(1);
	    	}
    	}
    }
    
	@Override
    public boolean setRotabiliTreno(List<IDatiRotabiliTreno> rotabili, int daPassaggio){
		// Only the first change that starts exactly at daPassaggio receives the vehicles; false
		// means no change starts there.
		for(DatiCambioComposizioneTreno dcc : this.cambiComposizioneTreno){
            if(dcc.getDaPassaggio() == daPassaggio){
                for(IDatiRotabiliTreno r : rotabili)
                    dcc.setRotabile(r);
                return true;
            }
        }
	    return false;
    }
	
	@Override
    public void resetRotabili(){
        for(DatiCambioComposizioneTreno dcc : this.cambiComposizioneTreno)
            dcc.resetRotabili();
    }

	/**
     * Incapsuliamo il percorso del treno.<br/>
     * La lista viene ritornata senza essere copiata e potrebbe essere modificata dall'esterno!
     */
	@Override
	public LinkedList<DatiPercorsoLocalita> getPercorsoTreno(){
        return this.datiPercorsoTreno;
	}

	/**
	 * Sostituisce i passaggi del percorso treno.<br/>
	 * Gli elementi della lista in entrata vengono copiati nel percorso, e quindi la lista può essere riutilizzata anche dall'esterno.
	 */
	public void setPercorso(List<DatiPercorsoLocalita> percorso){
		// se la lista in entrata è la stessa del percorso treno non c'è nulla da sostituire
		if(percorso == this.datiPercorsoTreno)
			return;
	
		this.datiPercorsoTreno.clear();
		// Only the references are copied, so the DatiPercorsoLocalita elements remain shared with
		// the caller's list.
		this.datiPercorsoTreno.addAll(percorso);
	}

	@Override
	public Color getColor(boolean coloreDellaFamiglia) {
		// The flag is ignored because a single train has only its own colour.
		return color;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	public boolean isAllungamentiCalcolati() {
		return allungamentiCalcolati;
	}

	public void setAllungamentiCalcolati(boolean allungamentiCalcolati) {
		this.allungamentiCalcolati = allungamentiCalcolati;
	}

	@Override
	public Long getRTCCalculationTime() {
		return rtcCalculationTime;
	}

	@Override
	public String getRTCCalculationFolder() {
		return rtcCalculationFolder;
	}

	@Override
	public void setRTCCalculationTimeAndFolder(long time, String folder) {
		this.rtcCalculationTime = time;
		this.rtcCalculationFolder = folder;		
	}

	@Override
	public void resetRTCCalculationTimeAndFolder() {
		// A time that was never set stays null; a time that was set becomes 0 with an empty
		// folder.
		if (this.rtcCalculationTime != null) {
			this.rtcCalculationTime= 0L;
			this.rtcCalculationFolder = "";
		}
	}

	@Override
	public String getDatiCalcoloTDP() {
		return datiCalcoloTDP;
	}

	@Override
	public void setDatiCalcoloTDP(String datiCalcoloTDP) {
		this.datiCalcoloTDP = datiCalcoloTDP;
	}

}
