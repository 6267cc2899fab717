/*
 * Planned time and list of delays for one train passage at a station, with mean and percentile
 * queries. Instances sort by planned time.
 */
package com.cymelia.circolato;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.Collections;
import java.util.List;

class DatoStatisticaStazione implements Comparable<DatoStatisticaStazione> {
	
	private final int orarioPianificato;
	private final DatiPercorsoLocalita dpl;
	private final IDTreno idTreno;
	private final List<Integer> listRitardi;
	
	public DatoStatisticaStazione(int orarioPianificato, IDTreno idTreno, DatiPercorsoLocalita dpl, List<Integer> listRitardi) {
		this.orarioPianificato = orarioPianificato;
		this.idTreno = idTreno;
		this.dpl = dpl;
		this.listRitardi = listRitardi;
		// This sorts the caller's list in place, and the percentile methods depend on that order.
		Collections.sort(this.listRitardi);
	}
	
	public int getOrarioPianificato() {
		return orarioPianificato;
	}
	
	public IDTreno getIdTreno() {
		return idTreno;
	}
	
	public DatiPercorsoLocalita getDatiPercorsoLocalita() {
		return dpl;
	}
	
	private int getRitardoTotale() {
		int ritardoTotale = 0;
		for (int rit : listRitardi) {
			ritardoTotale += rit;
		}
		return ritardoTotale;
	}
	
	public double getRitardoMedio() {
		// An empty list gives 0.0/0, which is NaN.
		return (double) getRitardoTotale() / listRitardi.size();
	}
	
	/**
	 * Returns the fraction of delays at or below the limit, stopping at the first larger one; for
	 * example, [-1,2,5,9] with a limit of 5 gives 0.75.
	 */
	public double getPercentileFinoARitardo(int ritardoMassimo) {
		int conteggio = 0;
		for (int rit : listRitardi) {
			if (rit > ritardoMassimo)
				break;
			conteggio++;
		}
		return (double) conteggio / listRitardi.size();
	}

	public int getRitardoFinoAPercentuale(double percentuale) {
		if (listRitardi.isEmpty())
			return 0;
		int index = (int) (listRitardi.size() * percentuale);
		// When the product is exact, it steps back one; for example, with size 4, a percentage of
		// 0.5 yields index 1 (value 2), 0.6 yields index 2, and 1.0 yields index 3.
		if (index == listRitardi.size() * percentuale && index > 0)
			index--;
		return listRitardi.get(index);
	}

	@Override
	public int compareTo(DatoStatisticaStazione o) {
		// A null argument orders after this instance.
		if (o == null)
			return -1;
		return orarioPianificato - o.orarioPianificato;
	}
}
