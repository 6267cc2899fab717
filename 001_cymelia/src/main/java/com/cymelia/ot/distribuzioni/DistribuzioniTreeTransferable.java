package com.cymelia.ot.distribuzioni;

import com.cymelia.fondamentali.RenderableIDTreno;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Set;

/**
 * Trascinamento di treni nell'albero dei gruppi: porta l'insieme dei treni selezionati. Il set e'
 * restituito per qualunque flavor richiesto, anche null.
 */
class DistribuzioniTreeTransferable implements Transferable
{
	/**
	 * The payload is a Set of trains, not a String, although stringFlavor is the flavor
	 * advertised.
	 */
	private final Set<RenderableIDTreno> setTreni;

	DistribuzioniTreeTransferable(Set<RenderableIDTreno> setTreni)
	{
		this.setTreni = setTreni;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		// Only stringFlavor is offered, so a drop target must cast the returned object to a Set of
		// trains.
		return new DataFlavor[] { DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return DataFlavor.stringFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
	{
		return setTreni;
	}
}
