package com.cymelia.rostering;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiComposizione;

import java.util.Set;

import javax.swing.SwingUtilities;

/**
 *
 * Thread che chiama la classe CalcoliRostering32 per eseguire i calcoli del rostering
 *
 */
public class CalcoliRostering32Thread extends Thread{
	
	/**
	 * The calculator is created in the constructor, so its timetable inputs are fixed when the
	 * thread is built.
	 */
	private CalcoliRostering32 calcoloRostering32;
	private ControlloRostering parentPanel;

	private Set<IDTreno> tSet;
	private Set<IDatiComposizione> setComposizioniSelezionate;
	private int tempoGiroMateriale;
	private int giornata;
	private int oraZero;
	
	/**
	 * Costruisce thread calcolo rostering
	 * @param tb
	 * @param interfacciaOrario
	 * @param pt
	 * @param parentPanel pannello notificato al termine del calcolo
	 * @param tSet treni da includere nel calcolo rostering
	 * @param setComposizioniSelezionate composizioni da utilizzare nel calcolo rostering
	 * @param tempoGiroMateriale tempo giro materiale
	 * @param giornata giornata
	 * @param oraZero ora inizio calcolo rostering
	 */
	public CalcoliRostering32Thread(
			TrenoBase tb,
			InterfacciaOrario interfacciaOrario,
			PianificatoTreni pt,
			ControlloRostering parentPanel,
			Set<IDTreno> tSet,
			Set<IDatiComposizione> setComposizioniSelezionate,
			int tempoGiroMateriale,
			int giornata,
			int oraZero){
		calcoloRostering32 = new CalcoliRostering32(tb, interfacciaOrario, pt);
		this.parentPanel = parentPanel;
		this.tSet = tSet;
		this.setComposizioniSelezionate = setComposizioniSelezionate;
		this.tempoGiroMateriale = tempoGiroMateriale;
		this.giornata = giornata;
		this.oraZero = oraZero;
	}
	
	/**
	 * Chiama la funzione "calcola" da "CalcoliRostering32" e restituisce il parametro booleano
	 * da essa restituito
	 * @return esito del calcolo
	 */
	public boolean calcola(){
		return calcoloRostering32.calcola(tSet, setComposizioniSelezionate, tempoGiroMateriale, giornata, oraZero);
	}

	@Override
	public void run() {
		// The calculation runs on this worker thread rather than the Swing event thread, so the UI
		// stays responsive while it works.
		final boolean calcoloBuonFine = calcola();

		// The panel callback touches Swing components, so it is posted to the event dispatch
		// thread. The result is kept in a final local so the lambda can capture it.
		SwingUtilities.invokeLater(() -> parentPanel.calcoliRostering32ThreadCompleted(calcoloBuonFine));
	}
	
	

}
