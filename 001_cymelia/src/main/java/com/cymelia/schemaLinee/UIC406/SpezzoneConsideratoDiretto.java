/*
 * Extracts from a train's route, walked forward, the passages whose arcs belong to one section. It
 * records the first matched station, the destination of the last matched arc and their times. The
 * constructor does all the work and the getters only read its result; occupazioni starts empty and
 * is not filled here.
 */
package com.cymelia.schemaLinee.UIC406;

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
   * All times stay -1 when no arc matched.
   */
  private int tempoCalcolatoStazioneInizio = -1;
  private int tempoPianificatoStazioneInizio = -1;
  private int tempoCalcolatoStazioneFine = -1;
  private DatiLocalita localitaInizio = null;
  private DatiLocalita localitaFine = null;
  public LinkedList<TempiOccupazioneEdge> occupazioni = new LinkedList<>();

  public SpezzoneConsideratoDiretto(LinkedList<DatiFamigliaPercorsoLocalita> percorso, 
      LinkedList<Integer> tdpCalcolatoMin, Tratta tratta, DatiTaglioPercorso dtp,
      Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi) {
    Preconditions.checkNotNull(percorso);
    Preconditions.checkNotNull(tdpCalcolatoMin);
    Preconditions.checkNotNull(dtp);
    boolean passaggioPrecedenteImportato = false;
    // Passage numbers are 1-based: a passage counts when passaggio-1 lies in [from, to), and its
    // time sits at offset passaggio-1-from, e.g. from 10 and passaggio 12 give index 1.
    for(DatiFamigliaPercorsoLocalita dfpl : percorso) {
      //verifico che il passaggio corrente sia dentro alla tratta in analisi
      if(dfpl.getPassaggio()-1 >= dtp.getFrom() && dfpl.getPassaggio()-1 < dtp.getTo()) {
        int tempoCalcolatoDiretto = tdpCalcolatoMin.get(dfpl.getPassaggio()-1-dtp.getFrom());
        if (dfpl.getDatiFamigliaPercorsoArco() != null) {
          DatiArco aD = mapArchi.get(dfpl.getDatiFamigliaPercorsoArco().getIDArco());
          if (tratta.getArchiDritti().contains(aD) || tratta.getArchiInversi().contains(aD)) {
            spezzonePercorso.add(dfpl);
            passaggioPrecedenteImportato = true;

            // Only the first matched passage sets the start station and times; later matches move
            // only the end.
            if (localitaInizio == null) {
              localitaInizio = mapLocalita.get(dfpl.getIDLocalita());
              tempoCalcolatoStazioneInizio = tempoCalcolatoDiretto;
              tempoPianificatoStazioneInizio = dfpl.getOraPartenza();
            }
            localitaFine = mapLocalita.get(
                    mapArchi.get(dfpl.getDatiFamigliaPercorsoArco().getIDArco())
                            .getIDLocalitaDestinazione());
            // The end time is read one index further, at passaggio-from (index 2 in the example
            // above), so it is the entry after the passage's own.
            tempoCalcolatoStazioneFine = (tdpCalcolatoMin.get(dfpl.getPassaggio() - dtp.getFrom()));
          }
        }
      }
      // Closes each run of matched passages by appending the next passage, even outside the
      // window; contains uses equals, so a matched passage is not added twice.
      if(passaggioPrecedenteImportato && !spezzonePercorso.contains(dfpl)){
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
    // Throws NoSuchElementException when no passage matched.
    return spezzonePercorso.getFirst().getPassaggio();
  }

  @Override
  public Integer getPassaggioFine() {
    return spezzonePercorso.getLast().getPassaggio();
  }
  
  @Override
  public List<DatiFamigliaPercorsoLocalita> getSpezzonePercorso() {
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
