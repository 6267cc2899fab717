package com.cymelia.schemaLinee.UIC406;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A section between two localita on exactly one line, holding the arcs in the straight and reverse
 * directions.
 */
public class Tratta {
  
  private final IDatiLocalita localita1;
  private final IDatiLocalita localita2;
  private final LinkedList<IDatiArco> archiDritti;
  private final LinkedList<IDatiArco> archiInversi;
  private final IDatiLinea linea;
  
  String getDescriptor(IDatiTipoCodice tipoCodice) {
    return localita1.getDescrizione(tipoCodice) + " - " + localita2.getDescrizione(tipoCodice) + 
        " line " + linea.getDescrizione(tipoCodice);
  }
  
  /**
   * Both arc lists must resolve to exactly one line, otherwise UIC406Exception. Two empty lists
   * also give zero lines and throw.
   */
  public Tratta(InterfacciaOrario interfacciaOrario, IDatiLocalita localita1, IDatiLocalita localita2,
      List<IDatiArco> archiDritti, List<IDatiArco> archiInversi) throws UIC406Exception {
    this.localita1 = localita1;
    this.localita2 = localita2;
    HashSet<IDatiLinea> linee = new LinkedHashSet<>();
    boolean singleTrack = false, doubleTrack = false;
    for(IDatiArco da : archiDritti) {
      linee.add(interfacciaOrario.getInfrastruttura().getLineaDaID(da.getIDLinea()));
      // singleTrack and doubleTrack are computed but never stored.
      singleTrack |= da.getTipo().isFSB();
      doubleTrack |= !da.getTipo().isFSB();
    }
    for(IDatiArco da : archiInversi) {
      linee.add(interfacciaOrario.getInfrastruttura().getLineaDaID(da.getIDLinea()));
      singleTrack |= da.getTipo().isFSB();
      doubleTrack |= !da.getTipo().isFSB();
    }
    if(linee.size() != 1)
      throw new UIC406Exception("A section can have only one line");
    
    this.linea = linee.iterator().next();
    this.archiDritti = new LinkedList<>(archiDritti);
    this.archiInversi = new LinkedList<>(archiInversi);
  }
  
  public static Tratta onSingleTrack(InterfacciaOrario interfacciaOrario, IDatiLocalita localita1, IDatiLocalita localita2, List<IDatiArco> archiDritti) throws UIC406Exception {
    // Raw EMPTY_LIST triggers an unchecked warning. The constructor copies it, so getArchiInversi
    // stays mutable.
    return new Tratta(interfacciaOrario, localita1, localita2, archiDritti, Collections.EMPTY_LIST);
  }
  
  public static Tratta onDoubleTrack(InterfacciaOrario interfacciaOrario, IDatiLocalita localita1, IDatiLocalita localita2, List<IDatiArco> archiDritti, List<IDatiArco> archiInversi) throws UIC406Exception {
    return new Tratta(interfacciaOrario, localita1, localita2, archiDritti, archiInversi);
  }

  /**
   * Performs no line check, and linea may differ from the arcs' lines.
   */
  public Tratta(IDatiLocalita localita1, IDatiLocalita localita2, IDatiLinea linea,
      List<IDatiArco> archiDritti, List<IDatiArco> archiInversi) {
    this.localita1 = localita1;
    this.localita2 = localita2;
    this.linea = linea;
    this.archiDritti = new LinkedList<>(archiDritti);
    this.archiInversi = new LinkedList<>(archiInversi);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getLocalita1().getDescrizioneDefault());
    sb.append(" ");
    sb.append(getLocalita2().getDescrizioneDefault());
    sb.append(" [");
    for(IDatiArco da : getArchiDritti()) {
      sb.append(da.getDescrizioneDefault());
      sb.append(", ");
    }
    sb.append("] [");
    for(IDatiArco da : getArchiInversi()) {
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
    // Localita are compared by identity, and linea is ignored. Two tratte that differ only in line
    // are equal.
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
    hash = 67 * hash + Objects.hashCode(this.getLocalita1());
    hash = 67 * hash + Objects.hashCode(this.getLocalita2());
    // The hash depends on the mutable arc lists exposed by the getters. Changing them after
    // insertion into a HashSet or HashMap breaks lookup.
    hash = 67 * hash + Objects.hashCode(this.getArchiDritti());
    hash = 67 * hash + Objects.hashCode(this.getArchiInversi());
    return hash;
  }
  
  public IDatiLocalita getLocalita1() {
    return localita1;
  }

  public IDatiLocalita getLocalita2() {
    return localita2;
  }

  public IDatiLinea getLinea() {
    return linea;
  }

  /**
   * Returns the internal list, so callers can change this Tratta's equality and hash.
   */
  public List<IDatiArco> getArchiDritti() {
    return archiDritti;
  }

  public List<IDatiArco> getArchiInversi() {
    return archiInversi;
  }
  
  /**
   * Onlyonda true when both directions have arcs. Tratte built by onSingleTrack never qualify.
   */
  public boolean isDoppioBinario() {
    return !archiDritti.isEmpty() && !archiInversi.isEmpty();
  }

  /**
   * Verifica tramite iterazione se l'arco si trova nei dritti. Usare questo metodo solo in
   * situazioni in cui l'oggetto arco non è disponibile.
   *
   * @param idArco l'identificatore dell'arco da cercare
   * @return il booleano che risponde alla domanda
   * @deprecated usare questo metodo solo in situazioni in cui l'oggetto arco non è disponibile -
   * se disponibile usare direttamente
   * {@link #getArchiDritti()}.{@link java.util.List#contains(java.lang.Object) }
   */
  @Deprecated
  public boolean containsArcoDritto(int idArco) {
    for (IDatiArco a : archiDritti) {
      if (a.getID() == idArco) {
        return true;
      }
    }
    return false;
  }

  /**
   * Verifica tramite iterazione se l'arco si trova negli inversi. Usare questo metodo solo in
   * situazioni in cui l'oggetto arco non è disponibile.
   *
   * @param idArco l'identificatore dell'arco da cercare
   * @return il booleano che risponde alla domanda
   * @deprecated usare questo metodo solo in situazioni in cui l'oggetto arco non è disponibile -
   * se disponibile usare direttamente
   * {@link #getArchiInversi()}.{@link java.util.List#contains(java.lang.Object) }
   */
  @Deprecated
  public boolean containsArcoInverso(int idArco) {
    for (IDatiArco a : archiInversi) {
      if (a.getID() == idArco) {
        return true;
      }
    }
    return false;
  }
}
