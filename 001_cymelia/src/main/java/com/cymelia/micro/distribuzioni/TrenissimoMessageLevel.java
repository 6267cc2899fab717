/*
 * Three message severities, each with its own test method.
 */
package com.cymelia.micro.distribuzioni;

public enum TrenissimoMessageLevel {
	ERROR, WARNING, NOTICE;
	
	public boolean isError() {
		return this == ERROR;
	}
	
	public boolean isWarning() {
		return this == WARNING;
	}
	
	public boolean isNotice() {
		return this == NOTICE;
	}
}
