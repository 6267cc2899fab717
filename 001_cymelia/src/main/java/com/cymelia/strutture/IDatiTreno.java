package com.cymelia.strutture;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

/**
 * Common view of a train, whether single or part of a family; the family methods are valid only
 * when getFamigliaTreni() is not null.
 */
public interface IDatiTreno {

	/**
	 * Accede all'ID della tabella.
	 */
	public int getIDTreno();
	
	public boolean isAttivo();
	
	public IDatiFamigliaTreni getFamigliaTreni();
	
	public Integer getProgressivaTrenoFamiglia();
	
	public Integer getProgressivaTrenoFamigliaSimmetrico();
	
	public Integer getDaPassaggioFamiglia();
	
	public Integer getAPassaggioFamiglia();
	
	/**
	 * Maps a family passage number to this train's own passage number.
	 */
	public int getPassaggioTrenoDaPassaggioFamiglia(int passaggioFamiglia);
	
	/**
	 * Recupera l'elenco dei cambi composizione per questo treno.<br/>
	 * Se composizioneDellaFamiglia è true e questo treno fa parte di una famiglia, si usa la composizione della famiglia di appartenenza.
	 */
	public List<IDatiCambioComposizioneTreno> getComposizioneTreno(boolean composizioneDellaFamiglia);
	
	/**
	 * The returned list may be the live route, so changing it changes the train.
	 */
	public LinkedList<DatiPercorsoLocalita> getPercorsoTreno();
	
	/**
	 * Returns false when no composition change starts exactly at daPassaggio.
	 */
	public boolean setRotabiliTreno(List<IDatiRotabiliTreno> rotabili, int daPassaggio);
	
	public void resetRotabili();

	/**
	 * Se è un treno di una famiglia - ritorna il colore della famiglia, altrimenti quello del treno.
	 * @param coloreDellaFamiglia Se 'true' - ritorna il colore della famiglia (se disponibile) - altrimenti quello del treno.
	 */
	public Color getColor(boolean coloreDellaFamiglia);

	public void setColor(Color color);
	
	public String getDatiCalcoloTDP();
	
	public void setDatiCalcoloTDP(String datiCalcoloTDP);
	
	/**
	 * RTC calculation tool.<br>
	 * Time of the calculation.
	 */
	public Long getRTCCalculationTime();
	
	/**
	 * RTC calculation tool.<br>
	 * Folder where calculation result is archived.
	 */
	public String getRTCCalculationFolder();
	
	/**
	 * RTC calculation tool.
	 */
	public void setRTCCalculationTimeAndFolder(long time, String folder);
	
	/**
	 * RTC calculation tool.
	 */
	public void resetRTCCalculationTimeAndFolder();
}
