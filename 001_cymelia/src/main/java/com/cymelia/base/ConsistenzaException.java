/*
 * Checked exception whose getMessage returns the message given to its constructor.
 */
package com.cymelia.base;

class ConsistenzaException extends Exception {

	private String message;

	public ConsistenzaException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
