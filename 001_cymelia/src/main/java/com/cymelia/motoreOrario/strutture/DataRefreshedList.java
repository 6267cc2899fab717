/*
 * Carries change flags and sets of changed ids, one per kind of data, passed to
 * TimetableRefreshable.dataRefreshed so the application can realign with the database.
 */
package com.cymelia.motoreOrario.strutture;

import java.util.Collections;
import java.util.Set;

public class DataRefreshedList {

	public boolean datiComuniModificati;

	public boolean infrastrutturaModificata;

	/**
	 * All sets start as the shared immutable empty set, so a producer must assign a new set rather
	 * than add to it, since adding throws UnsupportedOperationException.
	 */
	public Set<Integer> rotabiliModificati = Collections.EMPTY_SET;

	public Set<Integer> corridoiModificati = Collections.EMPTY_SET;

	public Set<Integer> collezioniModificate = Collections.EMPTY_SET;

	public Set<Integer> gruppiCollezioniModificati = Collections.EMPTY_SET;

	public Set<Integer> serviziModificati = Collections.EMPTY_SET;

	public boolean treniInModificaRemota;

	public boolean famiglieInModificaRemota;

	public Set<IDTreno> treniModificati = Collections.EMPTY_SET;

	public Set<Integer> famiglieModificate = Collections.EMPTY_SET;

	public DataRefreshedList() {
		datiComuniModificati = false;
		infrastrutturaModificata = false;
		treniInModificaRemota = false;
		famiglieInModificaRemota = false;
	}

}
