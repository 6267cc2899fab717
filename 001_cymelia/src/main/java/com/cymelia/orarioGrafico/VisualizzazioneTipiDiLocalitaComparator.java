package com.cymelia.orarioGrafico;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Comparator;

/**
 * Orders the display options of the location types by the name of the type in the given code
 * type, ignoring case; types without a name there come last, and equal names are ordered by id.
 */
class VisualizzazioneTipiDiLocalitaComparator implements Comparator<VisualizzazioneTipoDiLocalita>
{
	/**
	 * Non-null here; a null name is passed straight to getDescrizione.
	 */
	private final IDatiTipoCodice tipoCodice;

	VisualizzazioneTipiDiLocalitaComparator(IDatiTipoCodice tipoCodice)
	{
		this.tipoCodice = tipoCodice;
	}

	@Override
	public int compare(VisualizzazioneTipoDiLocalita o1, VisualizzazioneTipoDiLocalita o2)
	{
		String d1 = o1.getTipoDiLocalita().getDescrizione(tipoCodice);
		String d2 = o2.getTipoDiLocalita().getDescrizione(tipoCodice);
		if (d1 == null && d2 != null)
			return 1;
		if (d1 != null && d2 == null)
			return -1;
		// Both names are present here; when both are null the ids decide.
		if (d1 != null)
		{
			int c = d1.compareToIgnoreCase(d2);
			if (c != 0)
				return c;
		}
		// Ties on the name are broken by id, so distinct types never compare as 0 even when their
		// names match.
		return Integer.compare(o1.getTipoDiLocalita().getID(), o2.getTipoDiLocalita().getID());
	}
}
