/*
 * Extracts from a train's route the stretch that runs over the arcs of one section (Tratta),
 * reading the route in its forward direction. The constructor does all the work. It keeps the rows
 * whose arc belongs to the section, plus the row right after each run of such rows. It also
 * records the start and end localities with their computed and planned times. The getters only
 * read that state, and fields still at -1 or null mean that no row matched the section.
 */
package com.cymelia.schemaLinee.UIC405;

import com.impossibl.postgres.utils.guava.Preconditions;
import com.cymelia.micro.DatiTaglioPercorso;
import com.cymelia.micro.TempiOccupazioneEdge;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SpezzoneConsideratoDiretto implements SpezzoneConsiderato{
  
  private final LinkedList<DatiFamigliaPercorsoLocalita> spezzonePercorso = new LinkedList<>();
  /**
   * -1 marks a time not yet set, and it stays so if no row of the route matches the section.
   */
  private int tempoCalcolatoStazioneInizio = -1, tempoPianificatoStazioneInizio = -1, tempoCalcolatoStazioneFine = -1;
  private DatiLocalita localitaInizio = null, localitaFine = null;
  /**
   * Public and never written by this class's own code.
   */
  public LinkedList<TempiOccupazioneEdge> occupazioni = new LinkedList<>();
  
  
  /**
   * Costruisce il sottoedge direttamente da un percorso
   * @param percorso la lista di DatiFamigliaPercorsoLocalita
   * @param tdpCalcolatoMin i tempi di partenza da ogni stazione
   * @param tratta la tratta che deve essere considerata
   * @param dtp il DatiTaglioPercorso riferito al percorso
   * @param mapLocalita una mappa con gli oggetti DatiLocalita
   * @param mapArchi una mappa con gli oggetti DatiArco
   */
  public SpezzoneConsideratoDiretto(LinkedList<DatiFamigliaPercorsoLocalita> percorso, LinkedList<Integer> tdpCalcolatoMin, Tratta tratta, DatiTaglioPercorso dtp, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi)  {
    Preconditions.checkNotNull(percorso);
    Preconditions.checkNotNull(tdpCalcolatoMin);
    Preconditions.checkNotNull(dtp);
    int tempoCalcolatoDiretto;
    boolean passaggioPrecedenteImportato = false;
    
    for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
      // Only rows whose zero-based position passaggio - 1 lies inside the cut [getFrom(),
      // getTo()], both ends included, are considered, and tdpCalcolatoMin is indexed relative to
      // getFrom().
      if (dfpl.getPassaggio() - 1 >= dtp.getFrom() && dfpl.getPassaggio() - 1 <= dtp.getTo()) {
        // Example: with getFrom() 2 and passaggio 5, the departure time is read at index 5 - 1 - 2
        // = 2.
        tempoCalcolatoDiretto = tdpCalcolatoMin.get(dfpl.getPassaggio() - 1 - dtp.getFrom());
        if (dfpl.getDatiFamigliaPercorsoArco() != null) {
          final DatiArco aD = mapArchi.get(dfpl.getDatiFamigliaPercorsoArco().getIDArco());
          // An arc matches if it is in either direction list of the section, and contains relies
          // on arc equality.
          if (tratta.getArchiDritti().contains(aD) || tratta.getArchiInversi().contains(aD)) {
            spezzonePercorso.add(dfpl);
            passaggioPrecedenteImportato = true;
            // Only the first matching arc sets the start locality and times, so the start is where
            // the stretch begins in route order.
            if (localitaInizio == null) {
              localitaInizio = mapLocalita.get(dfpl.getIDLocalita());
              tempoCalcolatoStazioneInizio = tempoCalcolatoDiretto;
              tempoPianificatoStazioneInizio = dfpl.getOraPartenza();
            }
            // End values are overwritten on each matching arc and end up at the destination of the
            // last one. The end time is read one index further, at passaggio - getFrom(), so
            // passaggio 5 with getFrom() 2 gives index 3.
            localitaFine = mapLocalita.get(mapArchi.get(dfpl.getDatiFamigliaPercorsoArco().getIDArco()).getIDLocalitaDestinazione());
            tempoCalcolatoStazioneFine = tdpCalcolatoMin.get(dfpl.getPassaggio() - dtp.getFrom());
          }
        }
      }
      // aggiunge il passaggio che segue l'ultimo arco importato
      if (passaggioPrecedenteImportato && !spezzonePercorso.contains(dfpl)) {
        // The flag is set in the same iteration that adds a matching row, so this branch fires
        // only on the following row, once per run of matching arcs, even for a row outside the
        // cut.
        spezzonePercorso.add(dfpl);
        passaggioPrecedenteImportato = false;
      }
    }
  }
  
  @Override
  public String toString() {
    return getLocalitaInizio() + " " + getLocalitaFine();
  }
  
  @Override
  public DatiLocalita getLocalitaInizio() {
    return localitaInizio;
  }
  
  @Override
  public DatiLocalita getLocalitaFine() {
    return localitaFine;
  }
  
  @Override
  public Integer getPassaggioInizio() {
    // LinkedList throws NoSuchElementException here when no row matched the section.
    return spezzonePercorso.getFirst().getPassaggio();
  }
  
  @Override
  public Integer getPassaggioFine() {
    return spezzonePercorso.getLast().getPassaggio();
  }
  
  @Override
  public List<DatiFamigliaPercorsoLocalita> getSpezzonePercorso() {
    // This is a read-only view of the internal list rather than a snapshot.
    return Collections.unmodifiableList(spezzonePercorso);
  }

  @Override
  public int getTempoCalcolatoStazioneInizio() {
    return tempoCalcolatoStazioneInizio;
  }

  @Override
  public int getTempoPianificatoStazioneInizio() {
    return tempoPianificatoStazioneInizio;
  }

  @Override
  public int getTempoCalcolatoStazioneFine() {
    return tempoCalcolatoStazioneFine;
  }
  
}
