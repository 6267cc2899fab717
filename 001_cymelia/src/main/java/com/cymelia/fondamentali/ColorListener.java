package com.cymelia.fondamentali;

/**
 * 
 * Interfaccia per classi popup che permette di ottenere un risultato quando un colore è cambiato.
 * 
 */
public interface ColorListener {
	/**
	 * Funzione chiamata quando viene scelto un colore.
	 */
	public void colorChanged();
}
