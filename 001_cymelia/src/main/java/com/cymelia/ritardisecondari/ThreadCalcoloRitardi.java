/*
 * Runs the secondary-delay calculation off the Swing event thread and reports how it ended. The
 * constructor fixes the engine parameters, and impostaFiltri and impostaRisultatiDaVisualizzare
 * adjust filters and flags. These calls must all happen before execute, because doInBackground
 * reads those fields on the worker thread. doInBackground calls lanciaMotore, which runs the
 * engine and, when a parent frame exists, builds three result frames over the same engine
 * instance. Any exception becomes an error code that is published to process, which shows a
 * localized warning on the event thread, while done hides the loading dialog after success or
 * failure.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.SwingWorker;

public class ThreadCalcoloRitardi extends SwingWorker {
	private RitardiSecondariEngine rse;
	private RitardiSecondari rsFrame;

	private TrenoBase tb;
	private InterfacciaOrario io;
	
	private Integer soglia;
	private Integer occupazioneBinario;
	private Integer separazioneMassima;
	private Set<Integer> giornate;
	private Integer tempoInversioneMassimo;
	private boolean perGiornata;
	
	private Integer idCorridoio;
	private Integer idCategoria;
	private Integer idCollezione;
	private Integer idStazione;
	private Collection<IDTreno> collTreni;
	Set<DayOfWeek> giorniSettimanali;
	
	private boolean risultatiDettaglio;
	private boolean risultatiAggregati;
	private boolean risultatiCancellazioni;
	
	private IDatiTipoCodice tipoCodice;
	private DialogCaricamento dialogCaricamento;
	private ResourceBundle testi;
	
	/**
	 * Ids and the train collection start as null, and all seven weekdays are selected, so a run
	 * without impostaFiltri covers the whole week; every result flag starts true.
	 */
	public ThreadCalcoloRitardi(RitardiSecondariEngine rse, RitardiSecondari rsFrame, TrenoBase tb, InterfacciaOrario io, IDatiTipoCodice tipoCodice, Integer soglia,Integer occupazioneBinario,Integer separazioneMassima,Set<Integer> giornate,Integer tempoInversioneMassimo, boolean perGiornata, DialogCaricamento dialogCaricamento, ResourceBundle testi) {
		this.rse=rse;
		this.rsFrame=rsFrame;
		this.tb=tb;
		this.io=io;
		this.tipoCodice=tipoCodice;
		
		this.soglia=soglia;
		this.occupazioneBinario=occupazioneBinario;
		this.separazioneMassima=separazioneMassima;
		this.giornate=giornate;
		this.tempoInversioneMassimo=tempoInversioneMassimo;
		this.perGiornata=perGiornata;
		
		this.dialogCaricamento=dialogCaricamento;
		this.testi=testi;

		this.idCorridoio=null;
		this.idCategoria=null;
		this.idCollezione=null;
		this.idStazione=null;
		this.collTreni=null;
		this.giorniSettimanali=new HashSet<>();
		this.giorniSettimanali.add(DayOfWeek.MONDAY);
		this.giorniSettimanali.add(DayOfWeek.TUESDAY);
		this.giorniSettimanali.add(DayOfWeek.WEDNESDAY);
		this.giorniSettimanali.add(DayOfWeek.THURSDAY);
		this.giorniSettimanali.add(DayOfWeek.FRIDAY);
		this.giorniSettimanali.add(DayOfWeek.SATURDAY);
		this.giorniSettimanali.add(DayOfWeek.SUNDAY);

		this.risultatiDettaglio=true;
		this.risultatiAggregati=true;
		this.risultatiCancellazioni=true;
	}
	
	public void impostaFiltri(Integer corridoio,Integer categoria,Integer collezione,Integer stazione,Collection<IDTreno> collTreni,Set<DayOfWeek> giorniSettimana) {
		this.idCorridoio=corridoio;
		this.idCategoria=categoria;
		this.idCollezione=collezione;
		this.idStazione=stazione;
		this.collTreni=collTreni;
		// Copies the given set so later changes by the caller do not reach the worker; a null set
		// throws NullPointerException here.
		this.giorniSettimanali=new HashSet<>(giorniSettimana);
	}
	
	/**
	 * Stores which result groups are wanted; risultatiCancellazioni is the flag forwarded to
	 * calcolaRitardiSecondari in lanciaMotore.
	 */
	public void impostaRisultatiDaVisualizzare(boolean risultatiDettaglio,boolean risultatiAggregati,boolean risultatiCancellazioni) {
		this.risultatiDettaglio=risultatiDettaglio;
		this.risultatiAggregati=risultatiAggregati;
		this.risultatiCancellazioni=risultatiCancellazioni;
	}
	
	private List<TrenoFrame> lanciaMotore() throws Exception {
		List<TrenoFrame> tfList=new ArrayList<>();
		System.out.println(new Date()+" - Calculating secondary delays...");
		// Blocking call on the worker thread that returns nothing here; the result frames below
		// are built from the same rse instance, and any failure propagates to doInBackground.
		rse.calcolaRitardiSecondari(soglia, occupazioneBinario, separazioneMassima, tempoInversioneMassimo, giornate, perGiornata,risultatiCancellazioni,idCorridoio,idCategoria,idCollezione,idStazione,collTreni,giorniSettimanali);
		System.out.println(new Date()+" - Secondary delays calculated!");
		// Without a parent frame no windows are built and an empty list is returned.
		if (rsFrame!=null) {
			RisultatiRitardiSecondari rrs=new RisultatiRitardiSecondari(rsFrame, tb, io, rse);
			RisultatiAggregatiRitardiSecondari rars=new RisultatiAggregatiRitardiSecondari(rsFrame, tb, io, tipoCodice, rse);
			RisultatiCancellazioniRitardiSecondari rcrs=new RisultatiCancellazioniRitardiSecondari(rsFrame, tb, io, rse, tempoInversioneMassimo);
			tfList.add(rrs);
			tfList.add(rars);
			tfList.add(rcrs);
		}
		return tfList;
	}
	
	@Override
	protected Object doInBackground() {
		// Starts empty so a failed run still yields a list, not null, through get().
		List<TrenoFrame> tfList=new ArrayList<>();
		try {
			tfList=lanciaMotore();
		} catch (Exception e) {
			e.printStackTrace();
			// A run publishes at most this one chunk, carrying the error code to process on the
			// event thread.
			publish(getProcessValue(e));
		}
		return tfList;
	}
	
	/**
	 * Maps any exception that is not a RitardiSecondariException to ERRORE_GENERICO; otherwise
	 * returns the code the exception carries.
	 */
	private RitardiSecondariExceptionCode getProcessValue(Exception ex) {
		if (!RitardiSecondariException.class.isInstance(ex))
			return RitardiSecondariExceptionCode.ERRORE_GENERICO;
		return ((RitardiSecondariException) ex).getCodice();
	}
	
	@Override
	protected void done() {
		// Runs on the event thread after success or failure; the frame list is not shown here and
		// is only reachable through get().
		if (dialogCaricamento!=null)
			dialogCaricamento.setVisible(false);
	}
	
	@Override
	protected void process(List chunks) {
		if (chunks.size()>0) {
			RitardiSecondariExceptionCode exceptionType=null;
			// Only the first chunk is read; a chunk that is not a code leaves exceptionType null
			// and keeps the generic text.
			if (RitardiSecondariExceptionCode.class.isInstance(chunks.get(0)))
				exceptionType=(RitardiSecondariExceptionCode)chunks.get(0);
			String chiaveTesto="RitardiSecondari.ErroreGenericoCalcoloRitardi";
			// Codes without a case here, such as ERRORE_GENERICO, keep the generic message key.
			if (exceptionType!=null)
				switch (exceptionType) {
					case CALCOLO_RITARDO_CORRISPONDENZA:
						chiaveTesto="RitardiSecondari.calcoloRitardoCorrispondenzaFallito";
						break;
					case CALCOLO_RITARDO_BINARIO_STAZIONE:
						chiaveTesto="RitardiSecondari.calcoloRitardoBinarioStazioneFallito";
						break;
					case CALCOLO_CANCELLAZIONI:
						chiaveTesto="RitardiSecondari.calcoloCancellazioniFallito";
						break;
					case CALCOLO_RITARDO_TRENO_ARCO:
						chiaveTesto="RitardiSecondari.calcoloRitardoTrenoArco";
						break;
				}
			TrenoOptionPane.showMessageDialog(rsFrame, testi.getString(chiaveTesto), testi.getString("RitardiSecondari.Errore"), 2);
		}
	}
}
