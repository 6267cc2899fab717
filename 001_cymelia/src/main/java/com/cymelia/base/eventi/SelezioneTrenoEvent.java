/*
 * Event listener type for train selection, built on GenericTrenoEvent.
 */
package com.cymelia.base.eventi;

public interface SelezioneTrenoEvent extends GenericTrenoEvent {
}
