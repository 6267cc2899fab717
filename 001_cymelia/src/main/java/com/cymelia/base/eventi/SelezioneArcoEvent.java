/*
 * Event listener type for arc selection, built on GenericTrenoEvent.
 */
package com.cymelia.base.eventi;

public interface SelezioneArcoEvent extends GenericTrenoEvent {
}
