/*
 * Declares the storage contract for timetable data: loading and saving the timetable and
 * corridors, listing stored versions of a family or train, and loading one version's history.
 */
package com.cymelia.motoreOrario.persistenzaOrario;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.versioni.StoricoFamiglia;
import com.cymelia.motoreOrario.versioni.StoricoTreno;

import java.util.LinkedList;

public interface PersistenzaOrario {

	void caricaDatiOrario();

	boolean salvaOrario();

	boolean salvaCorridoi();

	LinkedList<Integer> leggiVersioniFamiglia(int idFamiglia);

	LinkedList<Integer> leggiVersioniTreno(IDTreno idTreno);

	StoricoTreno caricaStoricoTreno(int idTreno, int versione);

	StoricoFamiglia caricaStoricoFamiglia(int idFamiglia, int versione);

	void caricaPiazzamenti();

}
