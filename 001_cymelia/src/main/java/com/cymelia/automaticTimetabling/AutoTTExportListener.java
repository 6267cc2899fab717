/*
 * Callback contract with two failure notifications, each receiving the Exception, and one
 * completion notification.
 */
package com.cymelia.automaticTimetabling;

interface AutoTTExportListener {

    void esportazioneFallitaTreni(Exception e);

    void esportazioneFallitaFile(Exception e);

    void esportazioneCompletata();

}
