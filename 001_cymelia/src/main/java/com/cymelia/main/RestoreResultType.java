/*
 * Every outcome a restore attempt can report, from success to each failure stage.
 */
package com.cymelia.main;

enum RestoreResultType {

	SUCCESS,
	INVALID_VERSION,
	UNSUPPORTED_DUMP_VERSION,
	EXCEPTION_VERSION_VERIFICATION,
	EXCEPTION_DB_CREATION,
	FAILED_DB_CREATION,
	ERROR_RESTORE,
	EXCEPTION_RESTORE,
	EXCEPTION_GENERIC;
	
}
