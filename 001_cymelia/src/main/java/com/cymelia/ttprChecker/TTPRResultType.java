package com.cymelia.ttprChecker;

/**
 * Indica il tipo di risultato
 */
public enum TTPRResultType {
	/**
	 * Unprefixed result lines are classified as FAILED.
	 */
	PASSED, FAILED;	
}
