package com.cymelia.compliancycheck.Toronto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The periods are kept sorted and merged by addTimePeriod.
 */
public class TorontoTimeSet {
	private String name;
	private boolean inbound;
	private List<TorontoTimePeriod> listaOre;
	
	public TorontoTimeSet(String name, boolean inbound) {
		this.name = name;
		this.inbound = inbound;
		listaOre = new ArrayList<>();
	}
	
	/**
	 * Aggiunge un intervallo di tempo, unendo quelli sovrapposti.
	 * @param inizio orario di inizio in secondi, arrotondato al minuto
	 * @param fine orario di fine in secondi, arrotondato al minuto
	 */
	public void addTimePeriod(int inizio, int fine) {
		// Both ends are rounded to the nearest minute, e.g. 89 s becomes 60 and 90 s becomes 120.
		TorontoTimePeriod nuovo = new TorontoTimePeriod((int)Math.round(inizio/60.0) * 60, (int)Math.round(fine/60.0)*60);
		listaOre.add(nuovo);
		Collections.sort(listaOre);
		Integer mergedI;
		do{
			mergedI = null;
			for(int i = 0; i < listaOre.size() - 1; i++){
				
				//already included
				if(nuovo != null && listaOre.get(i) != nuovo &&
						inizio >= listaOre.get(i).getInizio() &&
						fine <= listaOre.get(i).getFine()){
					listaOre.remove(nuovo);
					return;
				}
				
				//overlaps
				if(listaOre.get(i).getFine() >= listaOre.get(i + 1).getInizio() &&
						listaOre.get(i).getInizio() <= listaOre.get(i + 1).getInizio()){
					mergedI = i;
					break;
				}
				
			}
			if(mergedI != null){
				// The merged period takes the later of the two periods' ends.
				TorontoTimePeriod mergedPeriod = new TorontoTimePeriod(listaOre.get(mergedI).getInizio(),
						Math.max(listaOre.get(mergedI).getFine(), listaOre.get(mergedI + 1).getFine()));
				nuovo = null;
				listaOre.remove((int) mergedI);
				// The same index is removed twice because the first removal shifts the neighbour
				// into place.
				listaOre.remove((int) mergedI);
				listaOre.add((int) mergedI, mergedPeriod);
			}
		}while(mergedI != null);
	}

	public String getName() {
		return name;
	}

	public boolean isInbound() {
		return inbound;
	}

	/**
	 * This returns the live list, so callers' changes affect merging.
	 */
	public List<TorontoTimePeriod> getListaOre() {
		return listaOre;
	}

	public boolean containsTime(int time) {
		for(TorontoTimePeriod period : listaOre){
			if(period.containsTime(time))
				return true;
		}
		return false;
	}

	/**
	 * Rimuove un intervallo di tempo (aggiungendo all'occorrenza il tempo in eccesso)
	 * @param orarioInizio
	 * @param orarioFine
	 */
	void removeTimePeriod(int orarioInizio, int orarioFine) {
		if(listaOre.isEmpty())
			return;
		Collections.sort(listaOre);
		int i = 0;
		// Periods that fall inside the removed range are dropped, those crossing one bound are cut
		// back to it, and a period holding both bounds is split around it.
		do{
			TorontoTimePeriod ttp = listaOre.get(i);
			if(ttp.getInizio() >= orarioInizio && ttp.getFine() <= orarioFine){
				// i is not advanced, because the next element shifts into this index.
				listaOre.remove(i);
			}else{
				if(ttp.getInizio() >= orarioInizio && ttp.getInizio() < orarioFine){
					TorontoTimePeriod ttpNew = new TorontoTimePeriod(orarioFine, ttp.getFine());
					listaOre.set(i, ttpNew);
				}else if(ttp.getFine() > orarioInizio && ttp.getFine() <= orarioFine){
					TorontoTimePeriod ttpNew = new TorontoTimePeriod(ttp.getInizio(), orarioInizio);
					listaOre.set(i, ttpNew);
				}else if(ttp.getInizio() < orarioInizio && ttp.getFine() > orarioInizio){
					TorontoTimePeriod ttpNew1 = new TorontoTimePeriod(ttp.getInizio(), orarioInizio);
					TorontoTimePeriod ttpNew2 = new TorontoTimePeriod(orarioFine, ttp.getFine());
					listaOre.remove(i);
					// The split pieces are appended at the end, so the list is left unsorted until
					// the next sort.
					listaOre.add(ttpNew1);
					listaOre.add(ttpNew2);
					i++;
				}
				i++;
			}
		}while(i < listaOre.size());
	}
	
}
