/*
 * Contract for the format-specific readers that InterfacciaFile keeps in its impl field;
 * InterfacciaFileOld, InterfacciaFileBV3 and InterfacciaFileBV4 are all assigned to it. The facade
 * creates one per file and lets it fill itself from a SAX handler, a binary stream or its own
 * load. It then forwards its public queries and writes to these methods, mostly with the arguments
 * unchanged. Some methods, such as getSAXCircolatoParser, getIDTrenoDBDaIDTrenoFile and
 * getStringComposizione, are called by the facade as steps of its own methods rather than
 * forwarded under the same name.
 */
package com.cymelia.fondamentali.interfacciaFile;

import com.cymelia.fondamentali.DaysCounter;
import com.cymelia.graforete.DatiCircolatoPassaggio;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.orarioGrafico.ElementoPercorsoArcoRelativo;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.xml.sax.helpers.DefaultHandler;

public interface InterfacciaFileInterface {

	/**
	 * The facade's dispatcher calls this once, right after creating the implementation. The
	 * returned handler then receives every later start element, end element and end-of-document
	 * event, but not the opening tag of the root data element.
	 */
	public abstract DefaultHandler getSAXCircolatoParser();

	/**
	 * The facade returns this result unchanged from its own salvaFile.
	 */
	public abstract boolean salvaFile();

	public abstract Map<Integer, Integer> leggiCircolato(IDTreno idTreno,
			int passaggio, boolean arrivo, int giornoInizio, int giornoFine);

	public abstract Map<Integer, Integer> leggiRitardiCircolatoPerGiornata(
			IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine);

	public abstract Map<Integer, Integer> leggiCircolatoGiornaliero(
			IDTreno idTreno, int passaggio, boolean arrivo);


	public abstract Map<Integer, Integer> leggiSoste(Map<IDTreno, Integer> mapTreni, int giornoInizio, 
			int giornoFine, int taglioSosteTop, int taglioSosteBottom);

	public abstract Map<IDTreno, DaysCounter> leggiSostePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio,
									  int giornoFine, int taglioSosteTop, int taglioSosteBottom);

	public abstract Map<Integer, Integer> leggiPercorrenza(
			Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
			int giornoInizio, int giornoFine, int taglioMin, int taglioMax);

	public abstract Map<IDTreno, DaysCounter> leggiPercorrenzaPerGiornata(
			Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, 
			int giornoFine, int taglioMin, int taglioMax);


	public abstract Map<Integer, Integer> leggiSosteAssolute(Map<IDTreno, Integer> mapTreni, int giornoInizio,
			int giornoFine, int taglioSosteMin, int taglioSosteMax);

	public abstract Map<IDTreno, DaysCounter> leggiSosteAssolutePerGiornata(Map<IDTreno, Integer> mapTreni,
									    int giornoInizio, int giornoFine, int taglioSosteMin, int taglioSosteMax);

	public abstract Map<Integer, Integer> leggiPercorrenzaAssoluta(
			Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio,
			int giornoFine, int taglioMin, int taglioMax);

	public abstract Map<IDTreno, DaysCounter> leggiPercorrenzaAssolutaPerGiornata(
			Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine,
			int taglioMin, int taglioMax);


	public abstract Map<Integer, Integer> leggiCircolato(Map<IDTreno, Integer> mapTreni,
			boolean arrivo, int giornoInizio, int giornoFine);

	/**
	 * Unlike the other range queries, the two cut values are boxed. The facade passes null for
	 * both from its four-argument overload, so implementations must accept null here.
	 */
	public abstract Map<IDTreno, DaysCounter> leggiCircolatoPerGiornata(
			Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine, Integer taglioTop, Integer taglioBottom);

	public abstract Map<TrenoTeorico, TrenoSimulato> leggiCircolatoInTrenoSimulato();

	/**
	 * Takes the file-specific IDTrenoFile rather than the general IDTreno, the same type that
	 * leggiIDTrenoDaNumero returns.
	 */
	public abstract boolean aggiungiOccorrenzaCircolato(IDTrenoFile idTreno, int giornata,
			int passaggio, boolean arrivo, int deviazione);

	public abstract boolean aggiungiTreno(DatiTrenoSingolo datiTreno,
			String composizione,
			LinkedList<TrenoTeoricoPercorso> percorso);

	public abstract TreeSet<DatiPercorso> leggiTreni(long oraInizio, long oraFine,
			Collection<Integer> listaCorridoio);


	/**
	 * The facade exposes this as getPercorso from InterfacciaTreni.
	 */
	public abstract LinkedList<DatiPercorsoLocalita> leggiPercorso(IDTreno idTreno);



	public abstract Integer leggiOrarioTrenoLordo(
			IDTreno idTreno, int passaggio, boolean ingresso);

	public abstract List<ElementoPercorsoArcoRelativo> leggiCircolato(
			Collection<DatiPercorso> dp, int giornoInizio, int giornoFine, int taglioCode);

	public abstract int leggiPassaggio(IDTreno idTreno, int idArco, int numeroToccata);

	/**
	 * Reached only after the facade has checked that an implementation exists; otherwise the
	 * facade answers null itself.
	 */
	public abstract Integer getCategoriaTreno(IDTreno idTreno);

	public abstract Collection<IDTreno> getIDTrenoDaNumeroGlob(String glob);

	/**
	 * The facade passes errorSink through unchanged along with the pattern string.
	 */
	public abstract Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo, Consumer<? super String> errorSink);

	public abstract String getNumeroTreno(IDTreno idTreno);

	public abstract Color getColoreTreno(IDTreno idTreno);

	/**
	 * The second overload adds a Treni.SelezioneColoreTrenoEnum choice; the facade forwards both
	 * overloads unchanged.
	 */
	public abstract Color getColoreTreno(IDTreno idTreno, Treni.SelezioneColoreTrenoEnum selezioneColoreTreno);

	public abstract Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> leggiPercorsoLimitato(Set<Integer> archi,
			List<IDTreno> listaTreni, int circolatoDa, int circolatoA);

	/**
	 * Raw data keyed by OccorrenzaCircolato, exposed unchanged by the facade's getCircolatoGrezzo.
	 */
	public abstract Map<OccorrenzaCircolato, Map<Integer, Integer>> getCircolatoGrezzo();

	public abstract IDTrenoFile leggiIDTrenoDaNumero(String numeroTreno);

	/**
	 * When it comes from the facade's getIDTrenoDB, the argument has passed a Preconditions type
	 * check, so it is a non-null IDTrenoFile.
	 */
	public abstract IDTreno getIDTrenoDBDaIDTrenoFile(IDTrenoFile idTrenoFile);

	public abstract Set<DatiPercorso> leggiDatiPercorsoDaLocalita(int oraInizio, int oraFine,
			int idLocalita);

	public abstract List<String> leggiTreniCategorie(long oraInizio, long oraFine,
			Set<Integer> listaLocalita, Set<Integer> listaCategorie);

	public abstract Set<DatiPercorsoLocalita> leggiTreniPerArco(int idArco, boolean ingresso);

	public abstract int caricaFile();

	/**
	 * getComposizioneTreno looks the returned name up in the shared composition table; a name with
	 * no match there makes that method return null.
	 */
	public abstract String getStringComposizione(IDTreno idTreno);

}
