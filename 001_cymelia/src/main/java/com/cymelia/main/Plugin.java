package com.cymelia.main;

/**
 * Interfaccia di un plugin. Il file JAR di un plugin contiene la classe com.cymelia.Plugin, che
 * implementa questa interfaccia: MenuMain la carica con JarClassLoader e ne aggiunge i menu.
 */
public interface Plugin {

	/**
	 * Versione del programma per cui il plugin è stato scritto; il plugin è caricato solo se è
	 * uguale a TrenoMain.versioneProgramma.
	 */
	String getTrenoVersion();

	/**
	 * Interfaccia menu del plugin.
	 * @param trenoMain Il form principale.
	 * @param jarClassLoader Il class loader del file JAR del plugin.
	 */
	MenuInterface getMenuInterface(TrenoMain trenoMain, JarClassLoader jarClassLoader);
}
