package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;

/**
 * Questa classe contiene i dati riguardanti un treno di una famiglia.
 *
 */
public class XSAutoTTTrenoFamiglia {
	
	/**
	 * L'id del treno all'interno del progetto dell'orario ferroviario.
	 */
	private int idTreno;
	
	/**
	 * Il numero del treno.
	 */
	private String numeroTreno;
	
	/**
	 * Progressiva relativa all'interno della famiglia del treno.
	 */
	private Integer progressivaTrenoFamiglia;
	
	/**
	 * Progressiva simmetrica di quella specificata.
	 */
	private Integer progressivaTrenoFamigliaSimmetrico;
	
	/**
	 * O.R. da passaggio famiglia.
	 */
	private int daPassaggioFamiglia;
	
	/**
	 * O.R. di passaggio a famiglia.
	 */
	private int aPassaggioFamiglia;
	
	/**
	 * Indica se il treno è attivo per il motore di scheduling dell'orario ferroviario.
	 */
	private boolean isAttivo;
	
	/**
	 * Lista dei {@code DatiPercorsoPiazzamento}: è valorizzata solo se il treno ha
	 * piazzamenti specifici in stazioni o bivi, altrimenti è {@code null}.
	 */
	private List<XSAutoTTDatiPercorsoPiazzamento> datiPercorsoPiazzamento;
	
	/**
	 * Costruttore pubblico.
	 */
	public XSAutoTTTrenoFamiglia (
			int idTreno,
			String numero,
			Integer progressivaTrenoFamiglia,
			Integer progressivaTrenoFamigliaSimmetrico,
			int daPassaggioFamiglia,
			int aPassaggioFamiglia,
			boolean isAttivo,
			List<XSAutoTTDatiPercorsoPiazzamento> datiPercorsoPiazzamentoList) {
		
		this.idTreno = idTreno;
		this.numeroTreno = numero;
		this.progressivaTrenoFamiglia = progressivaTrenoFamiglia;
		this.progressivaTrenoFamigliaSimmetrico = progressivaTrenoFamigliaSimmetrico;
		this.daPassaggioFamiglia = daPassaggioFamiglia;
		this.aPassaggioFamiglia = aPassaggioFamiglia;
		this.isAttivo = isAttivo;
		this.datiPercorsoPiazzamento = datiPercorsoPiazzamentoList;
	}
	
	/**
	 * The full constructor receives null placements. They are loaded afterwards because loading
	 * needs io and tipoCodice, which the full constructor does not take.
	 */
	public XSAutoTTTrenoFamiglia (
			InterfacciaOrario io,
			IDTreno idTreno,
			IDatiTipoCodice tipoCodice) {
		
		// rimando al costruttore completo
		this (
			// id
			idTreno.getIDTreno(),
			// numero
			io.getTreni().getNumeroTreno(idTreno),
			// progressive
			idTreno.getProgressivaTrenoFamiglia(),
			idTreno.getProgressivaTrenoFamigliaSimmetrico(),
			// passaggi
			io.getTreni().getDaPassaggioFamiglia(idTreno),
			io.getTreni().getAPassaggioFamiglia(idTreno),
			//se il treno e' attivo
			io.getTreni().isTrenoAttivo(idTreno),
			null
			);
		
		//carico i dati piazzamenti
		this.datiPercorsoPiazzamento = this.getPiazzamentiTreno(io,idTreno,tipoCodice);
		
	}
	
	
	/**
	 * Returns null when the train has no specific placements or when none of them falls on a
	 * station or junction, so callers never see an empty list.
	 */
	private final List<XSAutoTTDatiPercorsoPiazzamento> getPiazzamentiTreno (
			InterfacciaOrario io, IDTreno idTreno, IDatiTipoCodice tipoCodice) {
		
		if (io.getTreni().getPiazzamentiSpecificiTreno(idTreno) == null) return null;
		
		List<XSAutoTTDatiPercorsoPiazzamento> xdppList = new ArrayList<XSAutoTTDatiPercorsoPiazzamento>();
		// Each placement's family passage is 1-based, hence the -1 when indexing the family route
		// to find its location.
		for (DatiPercorsoPiazzamento dpp : io.getTreni().getPiazzamentiSpecificiTreno(idTreno).values() ) {
			
			//considero solo stazioni e bivi
			int idLoc = 
			io.getFamiglie().getPercorsoFamiglia(idTreno.getIDFamiglia()).
					get(dpp.passaggioFamiglia-1).idLocalita;
			
			// Placements at locations that are neither stations nor junctions are skipped.
			if (!io.getInfrastruttura().isStazione(idLoc) && !io.getInfrastruttura().isBivio(idLoc)) continue;			
			
			// The family passage is converted to the train's own passage. A placement without a
			// track keeps a null track name.
			xdppList.add(new XSAutoTTDatiPercorsoPiazzamento(
					io.getTreni().getPassaggioTrenoDaPassaggioFamiglia(
							idTreno,dpp.passaggioFamiglia), 
					(dpp.idBinario == null) ? null : io.getInfrastruttura().
							getNomeBinarioStazione(idLoc, dpp.idBinario, tipoCodice.getID())
					)
				);
		}
		// An empty result is turned into null, matching the field's rule that the list exists only
		// when there are placements.
		return xdppList.isEmpty() ? null : xdppList;
	}
	
	public int getIdTreno() {
		return idTreno;
	}
	public void setIdTreno(int idTreno) {
		this.idTreno = idTreno;
	}
	public String getNumeroTreno() {
		return numeroTreno;
	}
	public void setNumeroTreno(String numero) {
		this.numeroTreno = numero;
	}
	public Integer getProgressivaTrenoFamiglia() {
		return progressivaTrenoFamiglia;
	}
	public void setProgressivaTrenoFamiglia(Integer progressivaTrenoFamiglia) {
		this.progressivaTrenoFamiglia = progressivaTrenoFamiglia;
	}
	public Integer getProgressivaTrenoFamigliaSimmetrico() {
		return progressivaTrenoFamigliaSimmetrico;
	}
	public void setProgressivaTrenoFamigliaSimmetrico(Integer progressivaTrenoFamigliaSimmetrico) {
		this.progressivaTrenoFamigliaSimmetrico = progressivaTrenoFamigliaSimmetrico;
	}
	public int getDaPassaggioFamiglia() {
		return daPassaggioFamiglia;
	}
	public void setDaPassaggioFamiglia(int daPassaggioFamiglia) {
		this.daPassaggioFamiglia = daPassaggioFamiglia;
	}
	public int getaPassaggioFamiglia() {
		return aPassaggioFamiglia;
	}
	public void setaPassaggioFamiglia(int aPassaggioFamiglia) {
		this.aPassaggioFamiglia = aPassaggioFamiglia;
	}
	
	public boolean isTrenoAttivo (){
		return this.isAttivo;
	}
	
	public void setIsAttivo (boolean isAttivo){
		this.isAttivo = isAttivo;
	}
	
	public  List<XSAutoTTDatiPercorsoPiazzamento> getDatiPercorsoPiazzamento() {
		return this.datiPercorsoPiazzamento;
	}
	
	public void setDatiPercorsoPiazzamento(List<XSAutoTTDatiPercorsoPiazzamento> datiPercorsoPiazzamento) {
		this.datiPercorsoPiazzamento = datiPercorsoPiazzamento;
	}
}
