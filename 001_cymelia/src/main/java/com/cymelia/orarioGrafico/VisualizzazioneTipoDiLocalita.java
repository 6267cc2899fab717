/*
 * Mutable display settings for one location type: whether its label is visible and which line
 * style draws it, by default visible and NORMAL. With no equals or hashCode, instances act as
 * identity keys in the table model's map.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.strutture.IDatiTipoDiLocalita;

class VisualizzazioneTipoDiLocalita
{
	private IDatiTipoDiLocalita tipoDiLocalita;
	private boolean isLabelVisible;
	private TipoLineaOrarioGrafico tipoLinea;

	VisualizzazioneTipoDiLocalita(IDatiTipoDiLocalita tipoDiLocalita)
	{
		this.tipoDiLocalita = tipoDiLocalita;
		this.isLabelVisible = true;
		this.tipoLinea = TipoLineaOrarioGrafico.NORMAL;
	}

	VisualizzazioneTipoDiLocalita(IDatiTipoDiLocalita tipoDiLocalita, boolean isLabelVisible, TipoLineaOrarioGrafico tipoLinea)
	{
		this.tipoDiLocalita = tipoDiLocalita;
		this.isLabelVisible = isLabelVisible;
		this.tipoLinea = tipoLinea;
	}

	IDatiTipoDiLocalita getTipoDiLocalita()
	{
		return tipoDiLocalita;
	}

	void setIdTipoDiLocalita(IDatiTipoDiLocalita tipoDiLocalita)
	{
		this.tipoDiLocalita = tipoDiLocalita;
	}

	boolean isLabelVisible()
	{
		return isLabelVisible;
	}

	void setIsLabelVisible(boolean isLabelVisible)
	{
		this.isLabelVisible = isLabelVisible;
	}

	TipoLineaOrarioGrafico getTipoLinea()
	{
		// A null style, whether from the setter or the three-argument constructor, reads as
		// NORMAL.
		if (this.tipoLinea == null) return TipoLineaOrarioGrafico.NORMAL;
		else return tipoLinea;
	}

	void setTipoLinea(TipoLineaOrarioGrafico tipoLinea)
	{
		this.tipoLinea = tipoLinea;
	}
}
