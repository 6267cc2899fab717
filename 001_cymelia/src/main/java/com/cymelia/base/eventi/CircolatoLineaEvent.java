package com.cymelia.base.eventi;

/** interfaccia per rilancio eventi relativi al circolato di una linea.
 */
public interface CircolatoLineaEvent extends GenericTrenoEvent{

}
