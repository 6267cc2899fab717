/*
 * Extends locality path data with four stochastic distributions (initial delay, dwell time,
 * departure inaccuracy and connection delay) and a seed string. All of them are fixed at
 * construction and exposed through getters.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.strutture.DatiPercorsoLocalita;

/**
 * Dati di percorso di una località con le distribuzioni stocastiche associate
 */
public class DatiPercorsoLocalitaStochMicro extends DatiPercorsoLocalita {	
    /**
     * Fields are final and neither constructor checks them for null.
     */
    private final Distribution initialDelay;
    private final Distribution dwellTime;
    private final Distribution departureInaccuracy;
    private final Distribution connectionDelay;
	
    private final String seed;
	
	public DatiPercorsoLocalitaStochMicro(Distribution initialDelay, Distribution dwellTime,
			Distribution departureInaccuracy, Distribution connectionDelay, String seed) {
	
		this.initialDelay = initialDelay;
		this.dwellTime = dwellTime;
		this.departureInaccuracy = departureInaccuracy;
		this.connectionDelay = connectionDelay;
		this.seed = seed;
	}


	/**
	 * Passes o to the superclass constructor to take its base path data, then stores the
	 * distributions and seed in the same way as the other constructor.
	 */
	public DatiPercorsoLocalitaStochMicro(Distribution initialDelay, Distribution dwellTime,
			Distribution departureInaccuracy, Distribution connectionDelay, String seed, DatiPercorsoLocalita o) {
		super(o);
		this.initialDelay = initialDelay;
		this.dwellTime = dwellTime;
		this.departureInaccuracy = departureInaccuracy;
		this.connectionDelay = connectionDelay;
		this.seed = seed;
	}

	public Distribution getInitialDelay() {
		return initialDelay;
	}


	public Distribution getDwellTime() {
		return dwellTime;
	}


	public Distribution getDepartureInaccuracy() {
		return departureInaccuracy;
	}


	public Distribution getConnectionDelay() {
		return connectionDelay;
	}


	public String getSeed() {
		return seed;
	}
    
	
}
