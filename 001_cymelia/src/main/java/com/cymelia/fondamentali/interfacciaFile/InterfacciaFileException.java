/*
 * Checked exception that InterfacciaFile raises when a data file cannot be opened, read or
 * recognised.
 */
package com.cymelia.fondamentali.interfacciaFile;

public class InterfacciaFileException extends Exception {
	 public InterfacciaFileException() { }
	
	 public InterfacciaFileException(String msg) {
	        super(msg);
	    }
}
