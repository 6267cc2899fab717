package com.cymelia.importazioni.backup;

import com.cymelia.strutture.DatiScenario;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * interfaccia per le classi che importano uno scenario da xml. Ogni importatore implementera' una specifica versione dell'xml
 */
interface ImportaScenario {

	/**
	 * la subversione
	 */
	public static final int SUBVERSION = 0;

	/**
	 * gestione degli elementi nei file xml
	 * 
	 * @param name node name
	 * @param value node value
	 */
	void startElement(String name, Attributes value);
    /**
     * gestione degli elementi nei file xml
     * 
     * @param n node name
     */
	
	void endElement(String n) throws SAXException;
	
	

	/**
	 * gestione degli elementi nei file xml
	 * 
	 * @param name node name
	 * @param value node value
	 */
	public DatiScenario startElementScenario(String name, Attributes value);
	
	/**
	 * termina il salvataggio
	 */
	public void terminaSalvataggio();
}
