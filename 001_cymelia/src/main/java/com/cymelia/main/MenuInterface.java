package com.cymelia.main;

/**
 * Interfaccia di un modulo che aggiunge i propri menu alla finestra principale (TrenoBase e i
 * plugins), registrato con TrenoMain.addMenu.
 */
public interface MenuInterface {

	/**
	 * Aggiunge i menu del modulo a TrenoMain.jMenuBar; chiamato da MenuCreator.popolaMenu().
	 */
	void createMenu();

	/**
	 * Comunica lo scenario scelto.
	 */
	void setScenario(int idScenario);

	/**
	 * Chiude le finestre del modulo; false se il modulo rifiuta la chiusura (dati non salvati),
	 * e allora il programma non esce.
	 */
	boolean close();
}
