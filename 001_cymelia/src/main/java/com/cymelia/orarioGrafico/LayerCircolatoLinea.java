package com.cymelia.orarioGrafico;

/**
 * Timetable layer whose content layer is a LayerContenutoCircolatoLinea.
 */
public class LayerCircolatoLinea extends LayerOrarioGrafico
{
	/** Costruttore pubblico, che genera un LayerOrarioGrafico
	 * a partire da un OrarioGraficoBase.*/
	public LayerCircolatoLinea(OrarioGraficoBase orarioGraficoBase)
	{
		super(orarioGraficoBase);
		
		// Runs after the superclass constructor, so any content layer set there is replaced.
		inizializzaLayerContenuto();
	}
	
	/** Metodo che genera il nuovo layerContenuto, cioè lo strato
	 * grafico in cui verranno inseriti i treni, le stazioni, le
	 * etichette. Questa implementazione usa un LayerContenutoCircolatoLinea.*/
	private void inizializzaLayerContenuto()
	{
		layerContenuto = new LayerContenutoCircolatoLinea(orarioGraficoBase, this);
	}

	/** Metodo che viene attivato dopo qualunque operazione di resize
	 * del layerPrincipale.*/
	@Override
	public void resizedEvent()
	{
		// The override only delegates to the superclass and adds no behaviour of its own.
		super.resizedEvent();
	}

}
