/*
 * Checked exception that carries only a text message.
 */
package com.cymelia.editorlinee;

public class ImportLineeException extends Exception {

	public ImportLineeException(String message) {
		super(message);
	}

}
