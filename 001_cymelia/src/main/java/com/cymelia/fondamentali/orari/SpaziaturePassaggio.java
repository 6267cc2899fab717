package com.cymelia.fondamentali.orari;

/**
 *  Questa classe e' relativa alle caratteristiche del traffico che avvengono tra due passaggi,
 *  ovvero tra due treni su stesso arco, tra due treni di stessa provenienza in una stazione o 
 *  tra un treno in arrivo e uno in partenza, appartenenti al medesimo locomotore.
 *  Per le spaziature si utilizza un percentile basso, per i margini un percentile alto.
 *
 */
public class SpaziaturePassaggio {
	/**
	 * A low percentile gives a prudent lower bound for headways; margins use the 90th percentile
	 * in getMargine.
	 */
	private static final int PERCENTILE = 10;
	
	private Contatore headwayPartenzaPartenza;
	private Contatore headwayArrivoArrivo;
	private Contatore headwayArrivoPartenza;
	private Contatore headwayPartenzaArrivo;
	private Contatore headwayStazione;
	private Contatore margini;
	
	/**
	 * The first passage has no arrival-to-arrival spacing and the last has no
	 * departure-to-departure spacing; mixed arrival/departure counters exist only for intermediate
	 * passages.
	 */
	SpaziaturePassaggio(boolean passaggioIniziale,boolean passaggioFinale) {
		this.headwayStazione = new Contatore();
		this.headwayArrivoPartenza = (passaggioIniziale || passaggioFinale)? null : new Contatore();
		this.headwayPartenzaArrivo = (passaggioIniziale || passaggioFinale)? null : new Contatore();
		this.headwayArrivoArrivo = passaggioIniziale? null : new Contatore();
		this.headwayPartenzaPartenza = passaggioFinale? null : new Contatore();
		this.margini = new Contatore();
	}
	
	/**
	 * Samples for a counter that was not created are silently dropped, and the getter then returns
	 * null.
	 */
	void addHeadwayPartenzaPartenza(int headway) {
		if (this.headwayPartenzaPartenza!=null)
			this.headwayPartenzaPartenza.add(headway);
	}
	
	void addHeadwayArrivoArrivo(int headway) {
		if (this.headwayArrivoArrivo != null)
			this.headwayArrivoArrivo.add(headway);
	}
	
	void addHeadwayArrivoPartenza(int headway) {
		if (this.headwayArrivoPartenza!=null)
			this.headwayArrivoPartenza.add(headway);
	}
	
	/**
	 * Unlike the other adders, this has no null check; it throws on an initial or final passage.
	 */
	void addHeadwayPartenzaArrivo(int headway) {
		this.headwayPartenzaArrivo.add(headway);
	}
	
	void addHeadwayStazione(int headway) {
		this.headwayStazione.add(headway);
	}

	void addMargine(int margine) {
		if (this.margini!=null)
			this.margini.add(margine);
	}
	
	Integer getHeadwayPartenzaPartenza() {
		if (headwayPartenzaPartenza == null) {
			return null;
		}
		return headwayPartenzaPartenza.getValoreDaPercentile(PERCENTILE);
	}

	Integer getHeadwayArrivoArrivo() {
		if (headwayArrivoArrivo == null) {
			return null;
		}
		return headwayArrivoArrivo.getValoreDaPercentile(PERCENTILE);
	}

	Integer getHeadwayArrivoPartenza() {
		if (headwayArrivoPartenza == null) {
			return null;
		}
		return headwayArrivoPartenza.getValoreDaPercentile(PERCENTILE);
	}

	Integer getHeadwayPartenzaArrivo() {
		if (headwayPartenzaArrivo == null) {
			return null;
		}
		return headwayPartenzaArrivo.getValoreDaPercentile(PERCENTILE);
	}

	/**
	 * Never null in practice, since the constructor always creates this counter.
	 */
	Integer getHeadwayStazione() {
		if (headwayStazione == null) {
			return null;
		}
		return headwayStazione.getValoreDaPercentile(PERCENTILE);
	}
	
	/**
	 * Margins take a high percentile, the 90th, unlike the headways.
	 */
	Integer getMargine() {
		if (margini == null) {
			return null;
		}
		return margini.getValoreDaPercentile(90);
	}
	
}
