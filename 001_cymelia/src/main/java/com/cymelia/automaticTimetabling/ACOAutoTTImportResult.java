/*
 * Immutable outcome of an auto-timetabling import, built only through the two static factories
 * below. A failed result keeps the error message, a null conflict count and zero imported
 * families. A successful result has no message and holds both counts. The number of families found
 * is kept in both cases.
 */
package com.cymelia.automaticTimetabling;

public class ACOAutoTTImportResult {

	private boolean success;
	private String errorMessage;
	/**
	 * Boxed so that a failed result can leave it null.
	 */
	private Integer nConflitti;
	private int nFamiglieImportate;
	private int nFamiglieTrovate;

	/**
	 * Private so that results can only be built through the factories, which keep success, message
	 * and counts consistent.
	 */
	private ACOAutoTTImportResult(boolean success, String errorMessage, Integer nConflitti, int nFamiglieImportate, int nFamiglieTrovate) {
		super();
		this.success = success;
		this.errorMessage = errorMessage;
		this.nConflitti = nConflitti;
		this.nFamiglieImportate = nFamiglieImportate;
		this.nFamiglieTrovate = nFamiglieTrovate;
	}

	public static ACOAutoTTImportResult createFailResult(String errorMessage, int nFamiglieTrovate) {
		return new ACOAutoTTImportResult(false, errorMessage, null, 0, nFamiglieTrovate);
	}

	public static ACOAutoTTImportResult createSuccessResult(int nConflitti, int nFamiglieImportate, int nFamiglieTrovate) {
		return new ACOAutoTTImportResult(true, null, nConflitti, nFamiglieImportate, nFamiglieTrovate);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Integer getnConflitti() {
		return nConflitti;
	}

	public int getnFamiglieImportate() {
		return nFamiglieImportate;
	}

	public int getnFamiglieTrovate() {
		return nFamiglieTrovate;
	}

}
