/*
 * Groups a set of sections into one chain between two end stations, with the sections for each
 * direction held in raggruppamentoAB and raggruppamentoBA and a Boolean direction flag kept per
 * section. setRaggruppamento must run first: it rebuilds the flag map and calls calcolaLocalita.
 * calcolaLocalita grows the chain outward from a seed section and fills the end stations and both
 * direction sets. The remaining methods only read that shared state. The train counts start at 0
 * and the rates at Double.MAX_VALUE until they are assigned elsewhere.
 */
package com.cymelia.schemaLinee.UIC406;

import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLocalita;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class RisultatoArco {
  
  /**
   * Maps each placed section to its direction flag; being a HashMap, its keySet order follows
   * hashing, not insertion.
   */
  private HashMap<Tratta, Boolean> raggruppamento;
  
  int numeroTreniAB = 0;
  int numeroTreniBA = 0;
  double capacityConsumptionAB = Double.MAX_VALUE;
  double capacityConsumptionBA = Double.MAX_VALUE;
  double occRateAB = Double.MAX_VALUE;
  double occRateBA = Double.MAX_VALUE;
  private Set<Tratta> raggruppamentoAB;
  private Set<Tratta> raggruppamentoBA;
  private IDatiLocalita localita1;
  private IDatiLocalita localita2;
  
  void setRaggruppamento(Set<Tratta> raggruppamento) throws UIC406Exception {
    this.raggruppamento = new HashMap<>();
    calcolaLocalita(raggruppamento);
  }
  
  /**
   * Both getters throw while either end is null, which holds before setRaggruppamento and whenever
   * some section could not be chained.
   */
  IDatiLocalita getLocalita1() {
    if(localita1 == null || localita2 == null)
      throw new NullPointerException("raggruppamento non calcolato");
    return localita1;
  }
  
  IDatiLocalita getLocalita2() {
    if(localita1 == null || localita2 == null)
      throw new NullPointerException("raggruppamento non calcolato");
    return localita2;
  }
  
  public boolean isRaggruppamentoABEmpty() {
    return raggruppamentoAB.isEmpty();
  }
  
  public boolean doesRaggruppamentoABContainTratta(Tratta t) {
    return raggruppamentoAB.contains(t);
  }
  
  public boolean isRaggruppamentoBAEmpty() {
    return raggruppamentoBA.isEmpty();
  }
  
  public boolean doesRaggruppamentoBAContainTratta(Tratta t) {
    return raggruppamentoBA.contains(t);
  }
  
  private void calcolaLocalita(Set<Tratta> raggruppamentoSet) throws UIC406Exception {
    raggruppamentoAB = new LinkedHashSet<>();
    raggruppamentoBA = new LinkedHashSet<>();
    // Empty input leaves both direction sets empty and the end stations null.
    if(raggruppamentoSet.isEmpty())
      return;
    Tratta tratta = null;
    // The seed is the first section, in the input's iteration order, that has at least one
    // straight arc.
    for(Tratta t : raggruppamentoSet) {
      if(!t.getArchiDritti().isEmpty() && tratta == null) {
        tratta = t;
      }
    }
    if(tratta == null)
      throw new UIC406Exception("Raggruppamento con solo archi inversi");
    
    IDatiLocalita loc1 = tratta.getLocalita1();
    IDatiLocalita loc2 = tratta.getLocalita2();
    HashSet<Tratta> temp;
      temp = new LinkedHashSet<>(raggruppamentoSet);
      temp.remove(tratta);
      raggruppamentoAB.add(tratta);
      raggruppamento.put(tratta, true);
      // A section without reverse arcs is paired with any remaining section on the same line whose
      // ends are swapped, compared by identity; a section with reverse arcs covers both directions
      // by itself.
      if(tratta.getArchiInversi().isEmpty()) {
        Iterator<Tratta> iT = temp.iterator();
        while(iT.hasNext()) {
          Tratta tratta2 = iT.next();
          if(tratta2.getLocalita1() == tratta.getLocalita2()
              && tratta2.getLocalita2() == tratta.getLocalita1()
              && Objects.equals(tratta.getLinea().getID(), tratta2.getLinea().getID())) {
            iT.remove();
            raggruppamentoBA.add(tratta2);
            raggruppamento.put(tratta2, true);
          }
        }
      }
      else 
        raggruppamentoBA.add(tratta);
    
    boolean trovato = true;
    // Each pass takes the first remaining section touching either end, and the loop stops once
    // nothing touches, leaving disconnected sections in temp.
    while(!temp.isEmpty() && trovato) {
      trovato = false;
      Iterator<Tratta> iT = temp.iterator();
      Tratta trattaCandidata = null;
      while(iT.hasNext() && trattaCandidata == null) {
        Tratta a2 = iT.next();
        // The match accepts a tratta that starts or ends at either current end; the later
        // branches decide which end moves and the direction recorded.
        if(a2.getLocalita1() == loc2 || a2.getLocalita2() == loc1
            || a2.getLocalita1() == loc1 || a2.getLocalita2() == loc2) {
          trovato = true;
          trattaCandidata = a2;
          iT.remove();
        }
      }
      if(trattaCandidata != null){
        raggruppamentoAB.add(trattaCandidata);
       if(trattaCandidata.getArchiInversi().isEmpty()) {
        Iterator<Tratta> iT2 = temp.iterator();
        while(iT2.hasNext()) {
          Tratta t2 = iT2.next();
          if(t2.getLocalita1() == trattaCandidata.getLocalita2()
              && t2.getLocalita2() == trattaCandidata.getLocalita1()
              && Objects.equals(t2.getLinea().getID(), trattaCandidata.getLinea().getID())) {
            iT2.remove();
            raggruppamentoBA.add(t2);
            raggruppamento.put(t2, true);
          }
        }
       }
       else
        raggruppamentoBA.add(trattaCandidata);
        // Moves the touched end to the section's far station; the flag is true when the section
        // started at loc2 or ended at loc1. Example: chain A-B, candidate B-C has localita1 ==
        // loc2, so loc2 becomes C with true; then candidate X-A has localita2 == loc1, so loc1
        // becomes X, also true.
        if(trattaCandidata.getLocalita1() == loc1) {
          loc1 = trattaCandidata.getLocalita2();
          raggruppamento.put(trattaCandidata, false);
        }
        else if(trattaCandidata.getLocalita1() == loc2){
          loc2 = trattaCandidata.getLocalita2();
          raggruppamento.put(trattaCandidata, true);
        }
        else if(trattaCandidata.getLocalita2() == loc1){
          loc1 = trattaCandidata.getLocalita1();
          raggruppamento.put(trattaCandidata, true);
        }
        else if(trattaCandidata.getLocalita2() == loc2){
          loc2 = trattaCandidata.getLocalita1();
          raggruppamento.put(trattaCandidata, false);
        }
      }
      else {
        System.out.println("asd");
      }
    }
    // End stations are published only when every section was chained.
    if(temp.isEmpty()) {
      localita1 = loc1;
      localita2 = loc2;
    }
    else {
      System.out.println("asd");
    }
  }
  
  IDatiArco getArcoDelRaggruppamento() {
    // Uses whichever key the map iterates first; throws NoSuchElementException if the map is
    // empty.
    Tratta t = raggruppamento.keySet().iterator().next();
    if(t.getArchiDritti().isEmpty())
      return t.getArchiInversi().iterator().next();
    return t.getArchiDritti().iterator().next();
  }
  
  boolean isDoubleTrack() {
    Tratta t = raggruppamento.keySet().iterator().next();
    return t.isDoppioBinario();
  }
  
  Boolean getDirezione(Tratta tratta) {
    // Null for a section outside the grouping.
    return raggruppamento.get(tratta);
  }
  
}
