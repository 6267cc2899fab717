/*
 * Serves as a key made of a train category, an arc id and a time interval, with equality, hashing,
 * ordering and overlap tests. Ordering goes by category, then arc, then interval start, then
 * interval end. getDescription builds readable text by looking up the arc's description in the
 * infrastructure obtained from the given InterfacciaOrario.
 */
package com.cymelia.ot.oreDiPunta;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IntervalloTemporale;

import java.util.Objects;

class EnteOraPunta implements Comparable<EnteOraPunta> {

	public IDatiCategoriaTreno categoriaTreno;
	public Integer idArco;
	public IntervalloTemporale it;

	/**
	 * The no-argument form leaves category and arc null but always creates an interval, so the
	 * later it.inizio and it.fine reads have an object to use.
	 */
	public EnteOraPunta() {
		this.it = new IntervalloTemporale();
	}

	public EnteOraPunta(IDatiCategoriaTreno categoriaTreno, int idArco, IntervalloTemporale it) {
		this.categoriaTreno = categoriaTreno;
		this.idArco = idArco;
		this.it = it;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 59 * hash + Objects.hashCode(this.categoriaTreno);
		hash = 59 * hash + Objects.hashCode(this.idArco);
		hash = 59 * hash + Objects.hashCode(this.it);
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (getClass() != o.getClass())
		{
			return false;
		}
		final EnteOraPunta other = (EnteOraPunta) o;
		if (!Objects.equals(other.categoriaTreno, this.categoriaTreno))
		{
			return false;
		}
		if (!Objects.equals(other.idArco, this.idArco))
		{
			return false;
		}
		// Intervals are matched only on their start and end values.
		if (other.it.inizio != this.it.inizio)
		{
			return false;
		}
		if (other.it.fine != this.it.fine)
		{
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(EnteOraPunta o) {
		// A null category sorts before any non-null one, and two nulls go on to compare arc and
		// interval.
		if (this.categoriaTreno == null){
			if (o.categoriaTreno != null)
				{return -1;}
		} else {
			if (o.categoriaTreno == null)
				{return 1;}
		}

		// The checks above ensure that a null category here means both are null, so diff is 0 and
		// arcs decide.
		int diff = this.categoriaTreno == null ? 0 : this.categoriaTreno.compareTo(o.categoriaTreno);
		if (diff != 0)
			{return diff;}


		if (this.idArco == null){
			// When both arcs are null the result is 0 at once, and intervals are not compared.
			if (o.idArco == null)
				{return 0;}
			else
				{return -1;}
		} else {
			if (o.idArco == null)
				{return 1;}
		}
		// The sign of the difference gives the order, for example arcs 7 and 3 give 4, so this
		// sorts after.
		diff = this.idArco - o.idArco;
		if (diff != 0)
			{return diff;}

		diff = this.it.inizio - o.it.inizio;
		if (diff != 0)
			{return diff;}

		diff = this.it.fine - o.it.fine;
		return diff;
	}

	public String getDescription(InterfacciaOrario io, IDatiTipoCodice dtc){
		// A missing category or arc prints as "NULL".
		return (this.categoriaTreno == null ? "NULL" : this.categoriaTreno.getDescrizione(dtc)) +
				", " +
				(this.idArco == null ? "NULL" : io.getInfrastruttura().mapArchi().get(this.idArco).getDescrizione(dtc)) +
				", " +
				this.it;
	}

	/**
	 * Ritorna se questo ente ora punta interseca other, ossia se hanno stessa categoria, stesso arco e intervalli che si intersecano
	 * @param other ente ora punta da confrontare
	 * @return true se interseca, false altrimenti
	 */
	boolean isIntersectingWith(EnteOraPunta other) {
		if (other == null)
			{return false;}

		if (! Objects.equals(this.categoriaTreno, other.categoriaTreno))
			{return false;}
		if (! Objects.equals(this.idArco,other.idArco ))
			{return false;}
		return this.it.intersects(other.it) ;
	}

	boolean isIntersectingWith(IDatiCategoriaTreno dct, int idArco, IntervalloTemporale it) {
		// A null category or interval argument gives false rather than matching an entry with a
		// null category.
		if (dct == null || it == null)
			{return false;}

		if (! Objects.equals(this.categoriaTreno, dct))
			{return false;}
		if (this.idArco != idArco)
			{return false;}
		return this.it.intersects(it) ;
	}

}
