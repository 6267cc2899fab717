package com.cymelia.strutture;

/**
 * Astrazione del concetto di evento operativo, ovvero
 * periodicità del treno.
 */
interface IDatiPeriodicitaTreno extends ISezionePercorsoTreno {
}
