/*
 * Public mutable pair of a stop name and its associated Font.
 */
package com.cymelia.micro;

import java.awt.Font;

public class DettaglioFermata
{	
	public String nomeFermata;
	public Font font;
}
