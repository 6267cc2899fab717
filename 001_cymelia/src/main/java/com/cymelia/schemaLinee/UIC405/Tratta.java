/*
 * Models a section between two localities on one line, holding the arcs run in the forward
 * direction and those run in the reverse direction. Both constructors validate the arcs the same
 * way. All arcs must share one line, arcs whose type isFSB cannot mix with others, and each list
 * must carry its expected usage; failures raise UIC405Exception or IllegalArgumentException. The
 * copy constructor can also flip a section, swapping the localities and the two arc lists.
 * Equality compares localities by identity and arc lists element by element, ignoring the line ID.
 */
package com.cymelia.schemaLinee.UIC405;

import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLocalita;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class Tratta {
  
  private final IDatiLocalita localita1, localita2;
  private final LinkedList<IDatiArco> archiDritti, archiInversi;
  /**
   * This is the one line shared by all arcs, fixed at construction.
   */
  private final Integer idLinea;
  
  /**
   * Rebuilds a section from another and re-checks its arcs. With inverti true, the result is the
   * same stretch seen from the other end.
   */
  protected Tratta(Tratta tratta, boolean inverti) throws UIC405Exception {
    final HashSet<Integer> linee = new LinkedHashSet<>();
    boolean singleTrack = false;
    boolean doubleTrack = false;
    
    // A section produced by inversion carries IN arcs forward and DN arcs in reverse.
    final boolean invertita = !tratta.archiDritti.isEmpty()
        ? tratta.archiDritti.getFirst().getUsoArco() == IDatiArco.UsoArco.IN
        : !tratta.archiInversi.isEmpty() && tratta.archiInversi.getFirst().getUsoArco() == IDatiArco.UsoArco.DN;
    // If the source's first forward arc is IN, forward arcs are expected IN and reverse arcs DN.
    // With no forward arcs the first reverse arc decides, and with no arcs at all the section
    // counts as not inverted.
    final IDatiArco.UsoArco usoDritti = invertita ? IDatiArco.UsoArco.IN : IDatiArco.UsoArco.DN;
    final IDatiArco.UsoArco usoInversi = invertita ? IDatiArco.UsoArco.DN : IDatiArco.UsoArco.IN;
    for (IDatiArco da : tratta.archiDritti) {
      linee.add(da.getIDLinea());
      singleTrack |= da.getTipo().isFSB();
      doubleTrack |= !da.getTipo().isFSB();
      // Forward arcs must all have usage DN and reverse arcs usage IN, swapped for an inverted
      // section. Otherwise IllegalArgumentException is thrown, not UIC405Exception.
      if (da.getUsoArco() != usoDritti) {
        throw new IllegalArgumentException("archiDritti non DN");
      }
    }
    for (IDatiArco da : tratta.archiInversi) {
      linee.add(da.getIDLinea());
      singleTrack |= da.getTipo().isFSB();
      doubleTrack |= !da.getTipo().isFSB();
      if (da.getUsoArco() != usoInversi) {
        throw new IllegalArgumentException("archiInversi non IN");
      }
    }
    
    // Zero lines, meaning no arcs in either list, also fails here.
    if (linee.size() != 1) {
      throw new UIC405Exception("A section can have only one line");
    }
    if (singleTrack && doubleTrack) {
      throw new UIC405Exception("A section have both single and double track lines");
    }
    
    if (inverti) {
      localita1 = tratta.localita2;
      localita2 = tratta.localita1;
      archiDritti = new LinkedList<>();
      archiInversi = new LinkedList<>();
      // The source's reverse arcs become the forward arcs. addFirst reverses their order, so [a,
      // b] becomes [b, a] and the arcs follow the new direction of travel.
      for (IDatiArco arco : tratta.archiInversi) {
        archiDritti.addFirst(arco);
      }
      for (IDatiArco arco : tratta.archiDritti) {
        archiInversi.addFirst(arco);
      }
    } else {
      localita1 = tratta.localita1;
      localita2 = tratta.localita2;
      // These are new lists holding the same arc objects.
      archiDritti = new LinkedList<>(tratta.getArchiDritti());
      archiInversi = new LinkedList<>(tratta.getArchiInversi());
    }
    // The line is copied rather than recomputed, since the checks above already ensure that all
    // arcs share it.
    idLinea = tratta.idLinea;
  }
  
  /**
   * Accepts only forward arcs with usage DN and reverse arcs with usage IN, rejecting the inverted
   * orientation that the copy constructor accepts.
   */
  public Tratta(IDatiLocalita localita1, IDatiLocalita localita2, List<IDatiArco> archiDritti, List<IDatiArco> archiInversi) throws UIC405Exception {
    this.localita1 = localita1;
    this.localita2 = localita2;
    final HashSet<Integer> linee = new LinkedHashSet<>();
    boolean singleTrack = false;
    boolean doubleTrack = false;
    
    for (IDatiArco da : archiDritti) {
      linee.add(da.getIDLinea());
      singleTrack |= da.getTipo().isFSB();
      doubleTrack |= !da.getTipo().isFSB();
      if (da.getUsoArco() != IDatiArco.UsoArco.DN) {
        throw new IllegalArgumentException("archiDritti non DN");
      }
     
    }
    for (IDatiArco da : archiInversi) {
      linee.add(da.getIDLinea());
      singleTrack |= da.getTipo().isFSB();
      doubleTrack |= !da.getTipo().isFSB();
      if (da.getUsoArco() != IDatiArco.UsoArco.IN) {
        throw new IllegalArgumentException("archiInversi non IN");
      }
    }
    
    if (linee.size() != 1) {
      throw new UIC405Exception("A section can have only one line");
    }
    if (singleTrack && doubleTrack) {
      throw new UIC405Exception("A section have both single and double track lines (" + localita1.toString() + " - " + localita2.toString() +")");
    }
    
    // The set holds exactly one element here, so its first element is the line.
    this.idLinea = linee.iterator().next();
    // The caller's lists are copied, so later changes to them do not affect the section.
    this.archiDritti = new LinkedList<>(archiDritti);
    this.archiInversi = new LinkedList<>(archiInversi);
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(this.getLocalita1().getDescrizioneDefault());
    sb.append(" ");
    sb.append(this.getLocalita2().getDescrizioneDefault());
    sb.append(" [");
    // Every description, the last one included, is followed by a comma and a space.
    for (IDatiArco da : this.getArchiDritti()) {
      sb.append(da.getDescrizioneDefault());
      sb.append(", ");
    }
    sb.append("] [");
    for (IDatiArco da : this.getArchiInversi()) {
      sb.append(da.getDescrizioneDefault());
      sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }
    
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Tratta other = (Tratta) obj;
    // Localities are compared by reference, not with equals, while the arc lists use element-wise
    // List equality.
    if (this.getLocalita1() != other.getLocalita1()) {
      return false;
    }
    if (this.getLocalita2() != other.getLocalita2()) {
      return false;
    }
    if (!Objects.equals(this.archiDritti, other.archiDritti)) {
      return false;
    }
    if (!Objects.equals(this.archiInversi, other.archiInversi)) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode() {
    int hash = 7;
    // This stays consistent with equals, because equal sections share the same locality objects
    // and equal lists and therefore hash alike.
    hash = 67 * hash + Objects.hashCode(this.getLocalita1());
    hash = 67 * hash + Objects.hashCode(this.getLocalita2());
    hash = 67 * hash + Objects.hashCode(this.getArchiDritti());
    hash = 67 * hash + Objects.hashCode(this.getArchiInversi());
    return hash;
  }
  
  public IDatiLocalita getLocalita1() {
    return this.localita1;
  }
  
  public IDatiLocalita getLocalita2() {
    return this.localita2;
  }
  
  public Integer getIDLinea() {
    return this.idLinea;
  }
  
  /**
   * Returns the internal list itself, not a copy, so changes made by callers alter the section.
   */
  public List<IDatiArco> getArchiDritti() {
    return this.archiDritti;
  }
  
  public List<IDatiArco> getArchiInversi() {
    return this.archiInversi;
  }

  /**
   * Vero se la tratta ha archi in un solo senso di marcia
   */
  public boolean isDoppioBinario() {
    return (archiDritti.isEmpty() || archiInversi.isEmpty());
  }

  @Deprecated
  public boolean containsArcoDritto(int idArco) {
    // Linear scan comparing IDs, so the order of the list does not matter.
    for (IDatiArco arco : archiDritti) {
      if (arco.getID() == idArco) {
        return true;
      }
    }
    return false;
  }
  
  @Deprecated
  public boolean containsArcoInverso(int idArco) {
    for (IDatiArco arco : archiInversi) {
      if (arco.getID() == idArco) {
        return true;
      }
    }
    return false;
  }
  
  
}
