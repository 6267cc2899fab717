package com.cymelia.base.eventi;

/** interfaccia per rilancio eventi relativi alla modifica del circolato.
 *
 */
public interface ModificaCircolatoEvent extends GenericTrenoEvent {

}
