/*
 * Unchecked exception for import failures; its four constructors pass message and cause straight
 * to RuntimeException.
 */
package com.cymelia.importazioni.NetworkRail.CIF;

public class ImportaCIFException extends RuntimeException
{
	public ImportaCIFException()
	{
		super();
	}
	
	public ImportaCIFException(String message)
	{
		super(message);
	}
	
	public ImportaCIFException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ImportaCIFException(Throwable cause)
	{
		super(cause);
	}
}
