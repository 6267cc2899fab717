/*
 * Holds a group of arcs and answers membership queries against it. The constructor first runs
 * verificaRaggruppamento. If that check fails, it scans every arc of the infrastructure and
 * appends those that join the same two localities in the opposite direction on the same line.
 */
package com.cymelia.schemaLinee.UIC405;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiArco;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Raggruppamento {

  private List<IDatiArco> archi;

  /**
   * archi must be non-null and non-empty. Once the pairing check fails, each element must be a
   * DatiArco, or the cast throws ClassCastException.
   */
  public Raggruppamento(Iterable<? extends IDatiArco> archi, InterfacciaOrario interfacciaOrario) {
    Preconditions.checkNotNull(archi);
    Preconditions.checkArgument(!Iterables.isEmpty(archi));
    this.archi = Lists.newLinkedList(archi);
    if( verificaRaggruppamento() ) {
      return;
    }

    LinkedList<DatiArco> daAggiungere = new LinkedList<>();
    for( IDatiArco ida : archi ) {
      DatiArco da = (DatiArco)ida;
      for( DatiArco da2 : interfacciaOrario.getInfrastruttura().mapArchi().values() ) {
        // Requires a non-null line id equal to the candidate's; arcs are appended without checking
        // whether the list already holds them.
        if( da2.idLocalitaProvenienza == da.idLocalitaDestinazione && da2.idLocalitaDestinazione == da.idLocalitaProvenienza ) {
          if( da.getIDLinea() != null && da.getIDLinea().equals(da2.idLinea) ) {
            daAggiungere.add(da2);
          }
        }
      }
    }
    this.archi.addAll(daAggiungere);
  }

  private boolean verificaRaggruppamento() {
    SetMultimap<Integer, Integer> multimap = MultimapBuilder.hashKeys().hashSetValues().build();
    // Check if all archi are covered
    for( IDatiArco ida : this.archi ) {
      if( ida.getIDLinea() == null ) {
        return false;
      }
      if( !multimap.containsKey(ida.getIDLinea()) ) {
        multimap.put(ida.getIDLinea(), ida.getProgressivaLinea() );
      } else {
        Set<Integer> s = multimap.get(ida.getIDLinea());
        if( s.contains(ida.getProgressivaLinea()) ) {
          s.remove(ida.getProgressivaLinea());
        } else {
          s.add(ida.getProgressivaLinea());
        }
      }
    }
    
    if( !multimap.isEmpty() ) {
      return false;
    }
    
    return true;
  }

  public boolean contieneArco(IDatiArco a) {
    return this.archi.contains(a);
  }

  @Deprecated
  public boolean contieneArco(int idArco) {
    return FluentIterable.from(archi).transform(INomeUnivocoTipiCodice::getID).contains(idArco);
  }

  public boolean containsAny(Collection<IDatiArco> c) {
    return !Collections.disjoint(archi, c);
  }

  public boolean containsAll(Collection<IDatiArco> c) {
    return this.archi.containsAll(c);
  }

  public Iterable<IDatiArco> readOnlyIterable() {
    return Iterables.unmodifiableIterable(archi);
  }

  /**
   * Compares the arc lists in order, so the same arcs in another order are not equal.
   */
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
    final Raggruppamento other = (Raggruppamento) obj;
    if (!Objects.equals(this.archi, other.archi)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 37 * hash + Objects.hashCode(this.archi);
    return hash;
  }

}
