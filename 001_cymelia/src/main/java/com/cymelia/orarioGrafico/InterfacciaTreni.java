/*
 * Declares the lookups that graphical timetable code makes about trains, almost all keyed by
 * IDTreno, plus searches that turn train-number glob patterns into sets of IDTreno. The two
 * getColoreTreno overloads differ in that one takes an explicit colour-selection mode.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public interface InterfacciaTreni
{
	String getNumeroTreno(IDTreno idTreno);

	Integer getCategoriaTreno(IDTreno idTreno);

	int getCollezioneTreno(IDTreno idTreno);

	Color getColoreTreno(IDTreno idTreno);

	Color getColoreTreno(IDTreno idTreno, Treni.SelezioneColoreTrenoEnum selezioneColore);

	/**@return Id dell'orario DB corrispondente al treno specificato.*/
	IDTreno getIDTrenoDB(IDTreno idTreno);

	Collection<IDTreno> getIDTrenoDaNumeroGlob(String numeroGlob);

	IDatiCambioComposizioneTreno getComposizioneTreno(IDTreno idTreno, int giornata);

	List<DatiPercorsoLocalita> getPercorso(IDTreno idTreno);

	Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo, Consumer<? super String> consumer);

	/**
	 * Convenience overload that supplies a consumer which ignores every string, for callers that
	 * do not need the strings the two-argument form reports.
	 */
	default Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo)
	{
		return getIDTrenoDaNumeroGlobMultiplo(globMultiplo, t -> {});
	}
}
