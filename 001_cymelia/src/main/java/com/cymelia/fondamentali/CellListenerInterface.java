package com.cymelia.fondamentali;

/**
 * Callback for accepting a cell with Enter; val carries the value the cell holds at the moment
 * Enter is pressed.
 */
public interface CellListenerInterface {
	/**
	 * Metodo chiamato quando l'utente preme il pulsante Enter mentre si trova nella cella.
	 * Utilizzato per implementare la funzione di accettazione della cella.
	 *
	 * @param val Valore della cella al momento della pressione del pulsante Enter.
	 * @param row Riga in cui si trova la cella.
	 * @param column Colonna in cui si trova la cella.
	 */
	public abstract void cellEnterPressed(Object val, int row, int column);
}
