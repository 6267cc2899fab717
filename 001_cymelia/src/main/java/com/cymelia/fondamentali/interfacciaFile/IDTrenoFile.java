/*
 * A train identifier backed by one int, taken either from train data through the parent or given
 * directly. It always reports a single train with no family or progressive numbers. Equality,
 * hashing and ordering all rest on that int.
 */
package com.cymelia.fondamentali.interfacciaFile;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiTreno;

import java.io.Serializable;

public class IDTrenoFile extends IDTreno implements Serializable
{
	private static final long serialVersionUID = 786665873466357L;

	private int idTreno;

	/**
	 * Takes the ID of the given train, as read by IDTreno.
	 */
	public IDTrenoFile(IDatiTreno datiTreno)
	{
		super(datiTreno, false);
		// super.getIDTreno runs the parent's version, since the override here would return the
		// field that is still unset.
		this.idTreno = super.getIDTreno();
	}
	
	public IDTrenoFile(int idTrenoCreato)
	{
		// The parent gets null data, so the id comes only from the argument.
		super(null, false);
		this.idTreno = idTrenoCreato;
	}

	@Override
	public String toString()
	{
		return "TF:"+idTreno;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null)
		{
			return false;
		}
		// Classes must match exactly, so instances of a subclass are never equal to this one.
		if(getClass() != obj.getClass())
		{
			return false;
		}
		final IDTrenoFile other = (IDTrenoFile) obj;
		return getIDTreno() == other.getIDTreno();
	}

	@Override
	public int hashCode()
	{
		return idTreno;
	}

	@Override
	public int compareTo(IDTreno o)
	{
		// Against another single train the ids sort in ascending order; for example, 5 against 8
		// gives -3. Any non-single id makes this one come first.
		if(o.isTrenoSingolo())
		{
			return getIDTreno()-o.getIDTreno();
		}
		else
		{
			return -1;
		}
	}

	@Override
	public boolean isTrenoSingolo()
	{
		return true;
	}

	@Override
	public int getIDTreno()
	{
		return idTreno;
	}

	@Override
	public Integer getIDFamiglia()
	{
		return null;
	}

	@Override
	public Integer getProgressivaTrenoFamiglia()
	{
		return null;
	}

	@Override
	public Integer getProgressivaTrenoFamigliaSimmetrico()
	{
		return null;
	}

}
