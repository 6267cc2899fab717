/*
 * Mirror of the forward span for a train crossing the section in reverse. The route is still
 * walked forward, but arcs are looked up by their inverse ID, times are read from the end of
 * tdpCalcolatoMin, and start and end swap roles. The first matched passage gives the end station.
 * Each later match moves the start station and clears the start times, so they are taken again
 * from the next passage that has an arrival.
 */
package com.cymelia.schemaLinee.UIC406;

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

public class SpezzoneConsideratoInverso implements SpezzoneConsiderato{
  
  private final LinkedList<DatiFamigliaPercorsoLocalita> spezzonePercorso = new LinkedList<>();
  private int tempoCalcolatoStazioneInizio = -1;
  private int tempoPianificatoStazioneInizio = -1;
  private int tempoCalcolatoStazioneFine = -1;
  private DatiLocalita localitaInizio = null;
  private DatiLocalita localitaFine = null;
  public LinkedList<TempiOccupazioneEdge> occupazioni = new LinkedList<>();

  public SpezzoneConsideratoInverso(LinkedList<DatiFamigliaPercorsoLocalita> percorso, 
      LinkedList<Integer> tdpCalcolatoMin, Tratta tratta, DatiTaglioPercorso dtp,
      Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi) {
    Preconditions.checkNotNull(percorso);
    Preconditions.checkNotNull(tdpCalcolatoMin);
    Preconditions.checkNotNull(dtp);
    boolean passaggioPrecedenteImportato = false;
    // Planned times are measured back from the route's final arrival; getLast throws on an empty
    // route.
    int tempoFineOrario = percorso.getLast().oraArrivo;
    for(DatiFamigliaPercorsoLocalita dfpl : percorso) {
      //verifico che il passaggio corrente sia dentro alla tratta in analisi
      if(dfpl.passaggio-1 >= dtp.getFrom() && dfpl.passaggio-1 < dtp.getTo()) {
        // Index counts from the end, e.g. size 20 and passaggio 5 read index 15.
        int tempoCalcolatoInverso = tdpCalcolatoMin.get(tdpCalcolatoMin.size() - dfpl.passaggio);
        if(tempoCalcolatoStazioneInizio < 0 && dfpl.oraArrivo!=null)
          tempoCalcolatoStazioneInizio = tempoCalcolatoInverso;
        // Example: a final arrival of 600 and an oraArrivo of 450 give a planned start of 150.
        if(tempoPianificatoStazioneInizio < 0 && dfpl.oraArrivo!=null)
          tempoPianificatoStazioneInizio = tempoFineOrario - dfpl.oraArrivo;
        if (dfpl.datiFamigliaPercorsoArco != null) {
          IDatiArco aI = mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArcoInverso);
          if (tratta.getArchiDritti().contains(aI) || tratta.getArchiInversi().contains(aI)) {
            spezzonePercorso.add(dfpl);
            passaggioPrecedenteImportato = true;

            if(localitaFine == null) {
              localitaFine = mapLocalita.get(dfpl.idLocalita);

              tempoCalcolatoStazioneFine = tempoCalcolatoInverso;
            }
              // Because of this reset, the start times end up belonging to the first passage with
              // an arrival after the last matched arc.
              tempoCalcolatoStazioneInizio = -1;
              tempoPianificatoStazioneInizio = -1;
              localitaInizio = mapLocalita.get(mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArcoInverso).idLocalitaProvenienza);
              
            
          }else if(passaggioPrecedenteImportato){
            // Unlike the forward version, the closing passage is added only when it lies in the
            // window and has an arc.
            spezzonePercorso.add(dfpl);
            passaggioPrecedenteImportato = false;
          }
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
