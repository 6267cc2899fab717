/*
 * Label display modes for trains, where every mode except MAI counts as visible.
 */
package com.cymelia.orarioGrafico;

public enum VisualizzazioneEtichettaTreno
{
	SEMPRE,
	ONMOUSEOVER,
	MAI;

	public boolean isSempre()
	{
		return (SEMPRE.equals(this));
	}

	public boolean isOnMouseOver()
	{
		return (ONMOUSEOVER.equals(this));
	}

	public boolean isMai()
	{
		return (MAI.equals(this));
	}

	public boolean isVisibile()
	{
		return !isMai();
	}
}
