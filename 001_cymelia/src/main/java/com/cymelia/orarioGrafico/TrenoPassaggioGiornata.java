/*
 * Value key made of a train id plus passaggio and giornata numbers. Equality and hashing use all
 * three fields, and the ordering sorts by giornata, then by the train's numeric id, then by
 * passaggio.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

class TrenoPassaggioGiornata implements Comparable<TrenoPassaggioGiornata>
{
	private IDTreno idTreno;
	private int passaggio;
	private int giornata;

	public TrenoPassaggioGiornata(IDTreno idTreno, int passaggio, int giornata)
	{
		this.idTreno = idTreno;
		this.passaggio = passaggio;
		this.giornata = giornata;
	}

	public IDTreno getIdTreno()
	{
		return idTreno;
	}

	public int getPassaggio()
	{
		return passaggio;
	}

	public int getGiornata()
	{
		return giornata;
	}

	@Override
	public int hashCode()
	{
		int hash = 3;
		hash = 59 * hash + Objects.hashCode(this.idTreno);
		hash = 59 * hash + this.passaggio;
		hash = 59 * hash + this.giornata;
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final TrenoPassaggioGiornata other = (TrenoPassaggioGiornata) obj;
		if (this.passaggio != other.passaggio)
		{
			return false;
		}
		if (this.giornata != other.giornata)
		{
			return false;
		}
		if (!Objects.equals(this.idTreno, other.idTreno))
		{
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(TrenoPassaggioGiornata o)
	{
		// Null sorts before any instance.
		if (o == null) return 1;
		// Differences are returned directly: giornata 3 against 5 gives -2. On the same giornata,
		// different trains compare by subtracting their getIDTreno values, and only the same train
		// reaches the passaggio comparison.
		if (this.giornata != o.giornata) return this.giornata - o.giornata;
		else if (!this.idTreno.equals(o.idTreno)) return this.idTreno.getIDTreno() - o.idTreno.getIDTreno();
		else return this.passaggio - o.passaggio;
	}
}
