/*
 * Timetable frame whose content layer is a LayerContenutoStoricoTracce. The constructor replaces
 * the content layer built by the superclass, which keeps the cast in
 * setVisualizzazioneEtichettaTrenoCircolato valid.
 */
package com.cymelia.orarioGrafico;

public class LayerStoricoTracce extends LayerOrarioGrafico 
{

	public LayerStoricoTracce(OrarioGraficoBase orarioGraficoBase) 
	{
		super(orarioGraficoBase);
		inizializzaLayerContenuto();
	}

	private void inizializzaLayerContenuto()
	{
		layerContenuto = new LayerContenutoStoricoTracce(orarioGraficoBase,this);
	}

	public void setVisualizzazioneEtichettaTrenoCircolato(
			VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno) 
	{
		((LayerContenutoStoricoTracce)layerContenuto).setVisualizzazioneEtichettaTrenoCircolato(visualizzazioneEtichettaTreno);
	}
	
	
	@Override
	public void resizedEvent() 
	{
		super.resizedEvent();
	}
}
