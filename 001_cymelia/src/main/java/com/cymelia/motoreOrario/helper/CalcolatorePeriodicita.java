/*
 * Turns a service periodicity into a per-day boolean mask over the days of the scenario. Each
 * day's bit comes from a weekday code table chosen by calcolaOccorrenzaGiornata. Special periods
 * then overwrite ranges of days with their includi() value. calcolaBitmaskDaServizio sizes the
 * mask to the service's own day range when both bounds are set, and otherwise falls back to the
 * whole-scenario mask. shiftOccorrenze moves a mask by whole days.
 */
package com.cymelia.motoreOrario.helper;

import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiScenario;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

public class CalcolatorePeriodicita {

	static public boolean[] calcolaBitmaskDaServizioInteroPeriodo(IDatiPeriodicitaServizio dps, DatiScenario datiScenario, Collection<DatiFestivitaNazionali> festivitaNazionali) {
		// Index x is the day offset from dataInizio; when dps is null the mask stays all false.
		boolean occorrenze[]=new boolean[datiScenario.durata];
		if (dps!=null) {
			for (int x=0;x<datiScenario.durata;x++)
				if (dps.getDaGiorno()!=null && dps.getAGiorno()!=null)
					if (x>=dps.getDaGiorno() && x<=dps.getAGiorno())
						occorrenze[x]=calcolaOccorrenzaGiornata(dps, x, datiScenario.dataInizio, festivitaNazionali);
					else
						occorrenze[x]=false;
				else
					occorrenze[x]=calcolaOccorrenzaGiornata(dps, x, datiScenario.dataInizio, festivitaNazionali);
			// Special periods run after the base pass so they override it; days outside the array
			// are skipped.
			if (dps.getPeriodicitaSpeciale()!=null)
				for (IDatiPeriodicitaSpeciale dpSpec:dps.getPeriodicitaSpeciale())
					for (int x=dpSpec.getDaGiorno();x<=dpSpec.getAGiorno();x++)
						if (x>=0 && x<occorrenze.length)
							occorrenze[x]=dpSpec.includi();

		}
		return occorrenze;
	}

	static public boolean[] calcolaBitmaskDaServizio(IDatiPeriodicitaServizio dps, DatiScenario datiScenario, Collection<DatiFestivitaNazionali> festivitaNazionali) {
		if (dps==null)
			return null;
		else if (dps.getDaGiorno()!=null && dps.getAGiorno()!=null) {
			// Example: daGiorno 5, aGiorno 20, durata 10 clamps aGiorno to 10, so the array has 6
			// cells covering days 5 to 10.
			int aGiorno=Math.min(dps.getAGiorno(), datiScenario.durata);
			int durata=aGiorno-dps.getDaGiorno()+1;
			boolean occorrenze[]=new boolean[durata];
			// Cell 0 holds day daGiorno, so every index is offset by daGiorno.
			for (int x=dps.getDaGiorno();x<=aGiorno;x++)
				occorrenze[x-dps.getDaGiorno()]=calcolaOccorrenzaGiornata(dps, x, datiScenario.dataInizio, festivitaNazionali);
			if (dps.getPeriodicitaSpeciale()!=null)
				for (IDatiPeriodicitaSpeciale dpSpec:dps.getPeriodicitaSpeciale())
					for (int x=dpSpec.getDaGiorno();x<=Math.min(dpSpec.getAGiorno(),aGiorno);x++)
						if (x>=dps.getDaGiorno() && x-dps.getDaGiorno()<durata)
							occorrenze[x-dps.getDaGiorno()]=dpSpec.includi();
			return occorrenze;
		} else
			return calcolaBitmaskDaServizioInteroPeriodo(dps, datiScenario, festivitaNazionali);
	}

	static boolean calcolaOccorrenzaGiornata(IDatiPeriodicitaServizio dps, int giorno, Date dataInizio, Collection<DatiFestivitaNazionali> festivitaNazionali) {
		// The weekday result indexes the boolean array returned by getCodice.
		int giornoSettimanale = CalcoliDate.calcolaGiornoSettimanale(dataInizio, giorno);
		// With no codes at all, no day is ever included.
		if (dps.getPeriodicitaCodici().isEmpty()) {
			return false;
		} else if (dps.getPeriodicitaCodici().size() == 1) {
			return dps.getPeriodicitaCodici().get(0).getCodice()[giornoSettimanale];
		} else {
			// The first code is the regular-day table. The remaining codes are tried in order, and
			// the first whose day type matches wins.
			LinkedList<IDatiPeriodicitaCodice> ldps = new LinkedList<>(dps.getPeriodicitaCodici());
			IDatiPeriodicitaCodice dpsRegularDay = ldps.removeFirst();
			for (IDatiPeriodicitaCodice dpc : ldps) {
				if (CalcoliDate.isDayType(dpc.getOffsetPeriodicita(), festivitaNazionali, giorno)) {
					return dpc.getCodice()[giornoSettimanale];
				}
			}
			return dpsRegularDay.getCodice()[giornoSettimanale];
		}
	}

	static public boolean[] shiftOccorrenze(boolean occorrenze[], int giornateShift) {
		// A zero shift returns the same array, not a copy.
		if (giornateShift==0)
			return occorrenze;
		else {
			boolean ret[]=new boolean[occorrenze.length];
			// Example: with a shift of 2, ret[2] takes occorrenze[0], the first two cells are
			// false, and the last two source days are dropped.
			for (int x=0;x<occorrenze.length;x++)
				if (x-giornateShift>=0 && x-giornateShift<occorrenze.length)
					ret[x]=occorrenze[x-giornateShift];
				else
					ret[x]=false;
			return ret;
		}
	}

}
