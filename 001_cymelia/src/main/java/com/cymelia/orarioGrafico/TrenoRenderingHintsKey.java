package com.cymelia.orarioGrafico;

import java.awt.RenderingHints;

/**
 * Rendering hint key; the only accepted values are Booleans.
 */
public class TrenoRenderingHintsKey extends RenderingHints.Key
{
	private TrenoRenderingHintsKey(int privatekey)
	{
		// The key number must be unique among keys created through this class's RenderingHints.Key
		// base.
		super(privatekey);
	}

	@Override
	public boolean isCompatibleValue(Object val)
	{
		return (val instanceof Boolean);
	}

	/**
	 *	Permette di impostare al motore il fatto che questa è una
	 *	stampa.
	 */
	public static final TrenoRenderingHintsKey PRINT_MODE = new TrenoRenderingHintsKey(1);
}
