/*
 * Enum of format choices whose toString gives a display label, while get looks a value up by its
 * constant name.
 */
package com.cymelia.workingTimeTable;

public enum FormatType {
	DEFAULT
	{
		@Override
		public String toString(){
			return "Default";
		}
	},
	UK
	{
		@Override
		public String toString(){
			return "UK";
		}
	},
	QLR
	{
		@Override
		public String toString(){
			return "Queensland Rail";
		}
	};
	
	/**
	 * Matches the constant name, so "UK" or "QLR" work but "Queensland Rail" does not; any
	 * failure, null included, returns null.
	 */
	public static FormatType get (String value){
		try{
			return valueOf(value);
		}catch (Exception ex){
			return null;
		}
	}
}
