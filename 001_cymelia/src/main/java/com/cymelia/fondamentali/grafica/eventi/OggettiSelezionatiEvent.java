/*
 * Empty class with no fields or methods; instances carry no data.
 */
package com.cymelia.fondamentali.grafica.eventi;

public class OggettiSelezionatiEvent {

}
