/*
 * Holds one place row: its description, three selection flags and its id.
 */
package com.cymelia.fondamentali.tabelle;

public class RigaTabella 
{
String descrizione = "";
boolean arrivo = false;
boolean partenza = false;
boolean fermata = false;
int idLocalita;

}
