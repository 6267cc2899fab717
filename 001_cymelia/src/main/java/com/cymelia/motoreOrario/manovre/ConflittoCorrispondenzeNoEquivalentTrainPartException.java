/*
 * Conflict exception for a single correspondence that also keeps a locality and a text describing
 * the correspondence. The DatiTrenoCorrispondente constructors read the correspondence ID and
 * delegate to the int constructors. Those pass the message and message type on to the parent.
 */
package com.cymelia.motoreOrario.manovre;

import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;

public class ConflittoCorrispondenzeNoEquivalentTrainPartException extends ConflittoCorrispondenzeException {
	
	private final DatiLocalita datiLocalita;
	private final String descrizioneCorrispondenza;
	
	public ConflittoCorrispondenzeNoEquivalentTrainPartException(DatiTrenoCorrispondente dtc,DatiLocalita datiLocalita,String descrizioneCorrispondenza,String message, int messageType) {
		this(dtc.getIDCorrispondenza(),datiLocalita,descrizioneCorrispondenza,message,messageType);
	}
	/**
	 * Without a message, this path ends in the parent's fixed "default message" and leaves the
	 * message type null.
	 */
	public ConflittoCorrispondenzeNoEquivalentTrainPartException(DatiTrenoCorrispondente dtc,DatiLocalita datiLocalita,String descrizioneCorrispondenza) {
		this(dtc.getIDCorrispondenza(),datiLocalita,descrizioneCorrispondenza);
	}
	/**
	 * Both extra fields are stored as given; null locality or description is not rejected.
	 */
	public ConflittoCorrispondenzeNoEquivalentTrainPartException(int idCorr,DatiLocalita datiLocalita,String descrizioneCorrispondenza,String message, int messageType) {
		super(message,idCorr,messageType);
		this.datiLocalita = datiLocalita;
		this.descrizioneCorrispondenza = descrizioneCorrispondenza;
	}
	public ConflittoCorrispondenzeNoEquivalentTrainPartException(int idCorr,DatiLocalita datiLocalita,String descrizioneCorrispondenza) {
		// Uses the literal "default message" as getMessage text and the two-argument parent
		// constructor, so getMessageType returns null.
		super("default message",idCorr);
		this.datiLocalita = datiLocalita;
		this.descrizioneCorrispondenza = descrizioneCorrispondenza;
	}
	public DatiLocalita getDatiLocalita() {
		return datiLocalita;
	}
	public String getDescrizioneCorrispondenza() {
		return descrizioneCorrispondenza;
	}
}
