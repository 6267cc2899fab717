/*
 * Represents one direction of travel over a stretch of a train family's route, given as an ordered
 * list of at least two family path localities. getArchiAttraversati turns that stretch into arc
 * ids: forward arcs in normal direction, and inverse arcs in reverse order otherwise.
 * calcolaNumeroCorse counts the family's trains that run over the whole stretch in that direction
 * and depart inside a time window. Equality and hashing use only the family id and the direction
 * flag, so instances built on different stretches of the same family and direction are equal as
 * map keys.
 */
package com.cymelia.schemaLinee.UIC405;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TimeInterval;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FamigliaDirezione {

  private final int idFamiglia;

  private final List<DatiFamigliaPercorsoLocalita> partePercorso;

  private final boolean direzioneNormale;

  public FamigliaDirezione(int idFamiglia, List<DatiFamigliaPercorsoLocalita> partePercorso, boolean direzioneNormale) {
    // At least two localities are required, so the stretch has distinct first and last entries and
    // crosses at least one arc.
    Preconditions.checkArgument(partePercorso.size() > 1);
    this.idFamiglia = idFamiglia;
    this.partePercorso = partePercorso;
    this.direzioneNormale = direzioneNormale;
  }

  public int getIDFamiglia() {
    return this.idFamiglia;
  }

  public int getDaPassaggio() {
    return this.partePercorso.get(0).passaggio;
  }

  public int getAPassaggio() {
    return this.partePercorso.get(partePercorso.size() - 1).passaggio;
  }

  public boolean isDirezioneNormale() {
    return direzioneNormale;
  }

  /**
   * Each locality carries the arc that leaves it, so the walk skips the arc of the last locality
   * it visits, since that arc leads beyond the stretch. Example: localities A, B, C carrying arcs
   * a, b, c give [a, b] in normal direction.
   */
  public List<Integer> getArchiAttraversati() {
    List<Integer> listaArchi = new ArrayList<>();
    if (direzioneNormale) {
      for (Iterator<DatiFamigliaPercorsoLocalita> idfpl = this.partePercorso.iterator(); idfpl.hasNext();) {
        DatiFamigliaPercorsoLocalita dfpl = idfpl.next();
        if ( dfpl.datiFamigliaPercorsoArco != null && idfpl.hasNext() ) {
          listaArchi.add(dfpl.datiFamigliaPercorsoArco.idArco);
        }
      }
    } else {
      // The reversed walk visits C first and skips it, so the same example gives [inverse of b,
      // inverse of a].
      boolean primo = true;
      for (Iterator<DatiFamigliaPercorsoLocalita> idfpl = Lists.reverse(this.partePercorso).iterator(); idfpl.hasNext();) {
        DatiFamigliaPercorsoLocalita dfpl = idfpl.next();
        if ( dfpl.datiFamigliaPercorsoArco != null && !primo ) {
          listaArchi.add(dfpl.datiFamigliaPercorsoArco.idArcoInverso);
        }
        primo = false;
      }
    }
    return listaArchi;
  }

  public int calcolaNumeroCorse(InterfacciaOrario interfacciaOrario, TimeInterval timeInterval) {
    // A null interval yields zero runs.
    if (timeInterval == null) {
      return 0;
    }
    // Utilizza solo i treni che hanno all'inizio /fine sul rispettivo binario (quello che viene calcolato)
    int numeroCorse = 0;
    // Outbound trains count only for the normal direction and return trains only for the reverse
    // one. Each train must also be active, and its family passage range must enclose this stretch.
    for (IDTreno idT : interfacciaOrario.getFamiglie().getTreniFamiglia(getIDFamiglia())) {
      if (idT.isTrenoAndata() && direzioneNormale) {
        if (interfacciaOrario.getTreni().isTrenoAttivo(idT)) {
          if (getDaPassaggio() >= interfacciaOrario.getTreni().getDaPassaggioFamiglia(idT)
                  && getAPassaggio() <= interfacciaOrario.getTreni().getAPassaggioFamiglia((idT))) {
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idT);

            // The entry point is the train's passage that matches the stretch's first family
            // passage; subtracting one turns it into an index into the train's path list.
            DatiPercorsoLocalita dplIngresso = percorso.get(interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idT, getDaPassaggio()) - 1);
            AtomicBoolean si = new AtomicBoolean(false);
            // The departure is reduced modulo 86400 to seconds within its day, so 90000 s compares
            // as 3600 s. It must fall inside some day's window, both ends inclusive. The
            // AtomicBoolean lets the lambda record a hit, and the train counts once however many
            // days match.
            timeInterval.forEachDay( (giornata, secondiInizio, secondiFine) -> {
              if( dplIngresso.oraPartenza != null && dplIngresso.oraPartenza % 86400 >= secondiInizio && dplIngresso.oraPartenza % 86400 <= secondiFine ) {
                si.set(true);
              }
            } );
            if (si.get()) {
              numeroCorse++;
            }
          } 
        }
      }
      if (idT.isTrenoRitorno() && !direzioneNormale) {
        if (interfacciaOrario.getTreni().isTrenoAttivo(idT)) {
          if (getDaPassaggio() >= interfacciaOrario.getTreni().getDaPassaggioFamiglia(idT)
                  && getAPassaggio() <= interfacciaOrario.getTreni().getAPassaggioFamiglia((idT))) {
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idT);

            // Running in reverse, the train enters the stretch at its last family passage, so that
            // passage gives the entry point.
            DatiPercorsoLocalita dplIngresso = percorso.get(interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idT, getAPassaggio()) - 1);
            AtomicBoolean si = new AtomicBoolean(false);
            timeInterval.forEachDay( (giornata, secondiInizio, secondiFine) -> {
              if( dplIngresso.oraPartenza != null && dplIngresso.oraPartenza % 86400 >= secondiInizio && dplIngresso.oraPartenza % 86400 <= secondiFine ) {
                si.set(true);
              }
            } );
            if (si.get()) {
              numeroCorse++;
            }
          } 
        } 
      }
    }
    return numeroCorse;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, keeping the two consistent.
    int hash = 3;
    hash = 37 * hash + this.idFamiglia;
    hash = 37 * hash + (this.isDirezioneNormale() ? 1 : 0);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final FamigliaDirezione other = (FamigliaDirezione) obj;
    if (this.idFamiglia != other.idFamiglia) {
      return false;
    }
    if (this.isDirezioneNormale() != other.isDirezioneNormale()) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return this.idFamiglia + " " + this.isDirezioneNormale() + " #" + this.partePercorso.get(0).idLocalita + " #"
            + this.partePercorso.get(this.partePercorso.size() - 1).idLocalita;
  }

}
