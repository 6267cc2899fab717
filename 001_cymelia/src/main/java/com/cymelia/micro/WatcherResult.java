/*
 * Turns one key/value report about a train into a result object. The key gives the family id, the
 * direction and a max-speed flag, and the text after ".train:" in the value decides success, with
 * a failure keeping its reason. The private constructor leaves the static factory as the only way
 * to build one.
 */
package com.cymelia.micro;

public class WatcherResult {

	private int idFamiglia;
	private boolean isCorsaDiretta;
	private boolean isCorsaMax;
	
	private boolean isSuccess;
	private String errorMessage;

	private WatcherResult(int idFamiglia, boolean isCorsaDiretta, boolean isCorsaMax, boolean isSuccess, String description) {
		this.idFamiglia = idFamiglia;
		this.isCorsaDiretta = isCorsaDiretta;
		this.isCorsaMax = isCorsaMax;
		this.isSuccess = isSuccess;
		this.errorMessage = description;
	}
	
	/**
	 * Key "12Dmax" gives family 12, direct, max, while "7I" gives family 7, inverse. A prefix that
	 * is not numeric makes parseInt throw NumberFormatException.
	 */
	static WatcherResult getWatcherResult(String key, String value) {
		boolean isCorsaMax = key.toLowerCase().endsWith("max");
		String descNoMax = isCorsaMax ? key.substring(0, key.length() - 3) : key;
		boolean isCorsaDir = descNoMax.toUpperCase().endsWith("D") || descNoMax.toUpperCase().endsWith("S");
		int idFam = Integer.parseInt(descNoMax.substring(0, descNoMax.length() - 1));
		
		if(value == null) {
			return new WatcherResult(idFam, isCorsaDir, isCorsaMax, false, "Unknown error");
		}

		if(!value.contains(".train:")) {
			return new WatcherResult(idFam, isCorsaDir, isCorsaMax, false, "Unknown error");
		} else {
			// Adding 7 skips the length of ".train:". For "a.train: fail timeout" the message is
			// "fail timeout", and dropping its first five characters leaves "timeout".
			String message = value.substring(value.indexOf(".train:") + 7).trim();
			if(message.toLowerCase().startsWith("done")) {
				return new WatcherResult(idFam, isCorsaDir, isCorsaMax, true, null);
			} else if(message.toLowerCase().startsWith("fail")) {
				return new WatcherResult(idFam, isCorsaDir, isCorsaMax, false, message.substring(Math.min(5, message.length())).trim());
			} else {
				return new WatcherResult(idFam, isCorsaDir, isCorsaMax, false, "Unknown error");
			}
		}
	}
	
	public boolean isSuccess() { return this.isSuccess; }
	/**
	 * Success results hold null, which is read here as empty.
	 */
	public String getErrorMessage() { return this.errorMessage == null ? "" : this.errorMessage; }
	public int getIdFamiglia() { return idFamiglia; }
	public boolean isIsCorsaDiretta() { return isCorsaDiretta; }
	public boolean isIsCorsaMax() { return isCorsaMax; }
	
	public String getTrainDescriptor() {
		return this.idFamiglia + " (" + (this.isCorsaDiretta ? "normal" : "inverse") + " direction)" + (this.isCorsaMax ? " max speed" : "");
	}
	
}
