/*
 * Runs the secondary-delay calculation off the event thread and reports its outcome to the
 * analysis window. doInBackground passes the stored trains, day and parameters to the engine. On
 * any exception it prints the stack trace, publishes an error code and returns false. process runs
 * on the event thread and turns the first published code into a localized warning dialog, while
 * done notifies the parent whether the run succeeded or failed.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.RitardiSecondariEngine;
import com.cymelia.ritardisecondari.RitardiSecondariException;
import com.cymelia.ritardisecondari.RitardiSecondariExceptionCode;

import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ThreadCalcoloFine extends SwingWorker {

	private RitardiSecondariEngine rse;
	private AnalisiRitardiSecondariFine parent;
	private ResourceBundle testi;
	private TrenoBase tb;
	private InterfacciaOrario io;
	
	private int soglia;
	private int occupazioneBinario;
	private int separazioneMassima;
	private int tempoInversioneMassimo;
	private boolean perGiornata;
	private Collection<IDTreno> treni;
	private int giornata;
	
	/**
	 * The Integer parameters are unboxed into int fields, so passing null for any of them throws
	 * NullPointerException here.
	 */
	public ThreadCalcoloFine(RitardiSecondariEngine rse, AnalisiRitardiSecondariFine parent, ResourceBundle testi, TrenoBase tb, 
			InterfacciaOrario io, Collection<IDTreno> treni, int giornata, Integer soglia, 
			Integer occupazioneBinario, Integer separazioneMassima, Integer tempoInversioneMassimo, boolean perGiornata) {
		
		this.rse = rse;
		
		this.parent = parent;
		this.testi = testi;
		this.tb = tb;
		this.io = io;
		
		this.soglia = soglia;
		this.occupazioneBinario = occupazioneBinario;
		this.separazioneMassima = separazioneMassima;
		this.treni = treni;
		this.giornata = giornata;
		
		this.tempoInversioneMassimo = tempoInversioneMassimo;
		this.perGiornata = perGiornata;
		
	}

	
    @Override
    protected Object doInBackground() {
        
        try {
            rse.calcolaRitardiSecondari(treni,  giornata, soglia, occupazioneBinario, separazioneMassima, tempoInversioneMassimo, perGiornata);

            // Both true and false are only returned as the worker's result. done ignores it, and
            // errors reach the user through publish instead.
            return true;
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	publish(getProcessValue(ex)); // informazioni sull'errore
            return false;
        }        
    }
    
    /**
     * Maps any exception to a code: exceptions that are not RitardiSecondariException become
     * ERRORE_GENERICO, and the others keep their own code.
     */
    private RitardiSecondariExceptionCode getProcessValue(Exception ex) {

    	if (!RitardiSecondariException.class.isInstance(ex))
    		return RitardiSecondariExceptionCode.ERRORE_GENERICO;

    	return ((RitardiSecondariException)ex).getCodice();
    
    }
    
    @Override
    protected void done() {
        // Runs on the event thread after doInBackground returns, whether or not the calculation
        // failed.
        parent.calcoloCompletato();
    }

    protected void process(List chunks) {
    	
    	// Only the first chunk is examined. A chunk that is not a RitardiSecondariExceptionCode,
    	// or a code without a case below such as ERRORE_GENERICO, keeps the generic error text.
    	if (chunks.size() > 0) {
			RitardiSecondariExceptionCode exceptionType = null;
    		if (RitardiSecondariExceptionCode.class.isInstance(chunks.get(0))) {
    			exceptionType = (RitardiSecondariExceptionCode)chunks.get(0);
    		}
    		String chiaveTesto = "ThreadCalcoloFine.ErroreGenericoCalcoloRitardi";
    		if (exceptionType != null) {
    			switch (exceptionType) {
    			case CALCOLO_RITARDO_CORRISPONDENZA:
    				chiaveTesto = "ThreadCalcoloFine.calcoloRitardoCorrispondenzaFallito";
    				break;
    			case CALCOLO_RITARDO_BINARIO_STAZIONE:
    				chiaveTesto = "ThreadCalcoloFine.calcoloRitardoBinarioStazioneFallito";
    				break;
    			case CALCOLO_CANCELLAZIONI:
    				chiaveTesto = "ThreadCalcoloFine.calcoloCancellazioniFallito";
    				break;
    			case CALCOLO_RITARDO_TRENO_ARCO:
    				chiaveTesto = "ThreadCalcoloFine.calcoloRitardoTrenoArco";
    				break;
    			default:
    				break;
    			}
    		}
    		// Both keys must exist in testi, because getString throws MissingResourceException
    		// otherwise.
    		TrenoOptionPane.showMessageDialog(parent, testi.getString(chiaveTesto), testi.getString("ThreadCalcoloFine.Errore"), JOptionPane.WARNING_MESSAGE);
    	}
    	
    }
	
}
