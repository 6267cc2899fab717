/*
 * Checks and normalises train numbers, family descriptions, replacements and suffixes, and rejects
 * a number already held by a different train.
 */
package com.cymelia.motoreOrario.helper;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;

public interface NumeriTrenoHelper {

	String fixTrainNumber(String nome);

	void checkInvalidCharsInTrainGroupDescription(String descrizione) throws IllegalTrainNumberException;

	void checkInvalidCharsInTrainNumber(String numero) throws IllegalTrainNumberException;

	void checkInvalidCharsInReplacement(String sostituzione) throws IllegalTrainNumberException;

	void checkInvalidCharsInSuffix(String suffisso) throws IllegalTrainNumberException;

	void checkTrainNumberAlreadyInUse(IDTreno idTreno, String numero) throws NumeroTrenoDuplicatoException;

}
