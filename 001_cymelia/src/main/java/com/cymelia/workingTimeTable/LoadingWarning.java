/*
 * Plain holder that pairs a warning type and its data with an old and a new id, all public,
 * mutable and nullable.
 */
package com.cymelia.workingTimeTable;

public class LoadingWarning {

	public WarningType warningType;
	public String warningData;
	public Integer oldId;
	public Integer newId;
	public LoadingWarning (WarningType warningType, String warningData, Integer oldId, Integer newId){
		this.warningType = warningType;
		this.warningData = warningData;
		this.oldId = oldId;
		this.newId = newId;
	}
}
