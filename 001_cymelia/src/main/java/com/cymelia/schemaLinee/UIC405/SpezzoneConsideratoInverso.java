/*
 * Extracts from a train's route the stretch lying on one section when the route is read against
 * the section's direction, matching each row through the inverse of its arc. The route is scanned
 * in forward order, so the first matching arc gives the end locality and the last one gives the
 * start locality. Computed times are read from tdpCalcolatoMin counted from its end. The
 * constructor fills all state and the getters only read it, with -1 or null meaning not found.
 */
package com.cymelia.schemaLinee.UIC405;

import com.impossibl.postgres.utils.guava.Preconditions;
import com.cymelia.micro.DatiTaglioPercorso;
import com.cymelia.micro.TempiOccupazioneEdge;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SpezzoneConsideratoInverso implements SpezzoneConsiderato {
  
  private final LinkedList<DatiFamigliaPercorsoLocalita> spezzonePercorso = new LinkedList<>();
  private int tempoCalcolatoStazioneInizio = -1, tempoPianificatoStazioneInizio = -1, tempoCalcolatoStazioneFine = -1;
  private DatiLocalita localitaInizio = null, localitaFine = null;
  public LinkedList<TempiOccupazioneEdge> occupazioni = new LinkedList<>();

  public SpezzoneConsideratoInverso(LinkedList<DatiFamigliaPercorsoLocalita> percorso, LinkedList<Integer> tdpCalcolatoMin, Tratta tratta, DatiTaglioPercorso dtp, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi){
    Preconditions.checkNotNull(percorso);
    Preconditions.checkNotNull(tdpCalcolatoMin);
    Preconditions.checkNotNull(dtp);
    
    int tempoCalcolatoInverso;
    IDatiArco aI;
    boolean passaggioPrecedenteImportato = false;
    // This is the last row's arrival time, unboxed, so that row must have one. Planned start times
    // below are measured back from it.
    int tempoFineOrario = percorso.getLast().oraArrivo;
    for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
      // Unlike the direct variant, the upper bound getTo() is excluded here.
      if (dfpl.passaggio - 1 >= dtp.getFrom() && dfpl.passaggio - 1 < dtp.getTo()) {
        // Times are read from the end of the list: with 10 entries and passaggio 3, the index is
        // 10 - 3 = 7.
        tempoCalcolatoInverso = tdpCalcolatoMin.get(tdpCalcolatoMin.size() - dfpl.passaggio);
        // Each matching arc below resets the start times to -1. They therefore end at the first
        // row with an arrival time after the last matching arc, or stay -1 if no such row follows
        // inside the cut.
        if ((tempoCalcolatoStazioneInizio < 0) && (dfpl.oraArrivo != null)) {
          tempoCalcolatoStazioneInizio = tempoCalcolatoInverso;
        }
        if ((tempoPianificatoStazioneInizio < 0) && (dfpl.oraArrivo != null)) {
          // Example: a last arrival of 600 and a row arrival of 450 give a planned start of 150.
          tempoPianificatoStazioneInizio = tempoFineOrario - dfpl.oraArrivo;
        }
        // Rows without an arc are skipped before the follower check, so the flag stays set until a
        // later row that has an arc.
        if (dfpl.datiFamigliaPercorsoArco == null) {
          continue;
        }
        aI = mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArcoInverso);
        if(tratta.getArchiDritti().contains(aI) || tratta.getArchiInversi().contains(aI)){
          spezzonePercorso.add(dfpl);
          passaggioPrecedenteImportato = true;
          // In reversed reading the first matching row is the far end, so only that row sets the
          // end locality and time.
          if (localitaFine == null) {
            localitaFine = mapLocalita.get(dfpl.idLocalita);
            tempoCalcolatoStazioneFine = tempoCalcolatoInverso;
          }
          tempoCalcolatoStazioneInizio = -1;
          tempoPianificatoStazioneInizio = -1;
          // This is overwritten on each match and ends as the origin of the inverse arc of the
          // last matching row.
          localitaInizio = mapLocalita.get(mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArcoInverso).idLocalitaProvenienza);
        } else if (passaggioPrecedenteImportato) {
          // Adds the single row after a run of matching rows, and this check runs only inside the
          // cut.
          spezzonePercorso.add(dfpl);
          passaggioPrecedenteImportato = false;
        }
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
    // Throws NoSuchElementException when nothing matched.
    return spezzonePercorso.getFirst().passaggio;
  }
  
  @Override
  public Integer getPassaggioFine() {
    return spezzonePercorso.getLast().passaggio;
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
