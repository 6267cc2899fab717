package com.cymelia.base.orario.srt;

/**
* Exception with a code for the reason the database could not be set up or accessed.
*/
class SRTDBException extends Exception {

	private String errorMessageCode;

	/**
	 * Creates an SRTDBException with a code for the reason the database could not be set up or accessed.
	 *
	 * @param errorMessageCode
	 *            the String code of the error message describing failure
	 *            reason.
	 */
	SRTDBException(String errorMessageCode) {
		// No message is passed to the superclass; the reason is carried only by the code.
		super();
		this.errorMessageCode = errorMessageCode;
	}

	/**
	 * Returns the code of the error message.
	 *
	 * @return the code of the error message.
	 */
	String getErrorMessageCode() {
		return errorMessageCode;
	}

}
