/*
 * Read-only view of a train route span crossing one section, with forward and reverse forms,
 * exposing end stations, passage numbers, passages and times.
 */
package com.cymelia.schemaLinee.UIC406;

import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;

import java.util.List;

public interface SpezzoneConsiderato {

  DatiLocalita getLocalitaInizio();

  DatiLocalita getLocalitaFine();

  Integer getPassaggioInizio();

  Integer getPassaggioFine();

  List<DatiFamigliaPercorsoLocalita> getSpezzonePercorso();

  int getTempoCalcolatoStazioneInizio();

  int getTempoPianificatoStazioneInizio();

  int getTempoCalcolatoStazioneFine();
}
