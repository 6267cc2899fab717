package com.cymelia.base.orario;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps one column layout per set of properties; a missing set is derived on demand from a
 * neighbour set differing by one property.
 */
public class GestoreMappingColonne
{
  /**
   * Keys are mutable sets; a set must not change after it is used as a key, or lookups miss it.
   */
  private final HashMap<Set<String>, ContenitoreMapper> contenitori = new HashMap<>();
  protected GestoreMappingColonne(Object serializedMapper)
  {
    // Anything other than a Set leaves the manager empty; entries of the set that are not maps are
    // skipped.
    if(serializedMapper == null || !(serializedMapper instanceof Set))
      return;
    Set<?> sm = (Set<?>)serializedMapper;
    for(Object object : sm)
    {
      if(object instanceof Map)
      {
        ContenitoreMapper cmNew = new ContenitoreMapper((Map<String, Object>) object);
        // A later entry with the same properties replaces an earlier one.
        contenitori.put(cmNew.getProperties(), cmNew);
      }
    }
  }

  /**
   * Returns null for a null set and an empty map when no layout can be derived; a derived layout
   * is stored and reused afterwards.
   */
  protected Map<Integer, Integer> getLarghezzaCol(Set<String> prop, Map<String, Integer> defaultColumnMapping)
  {
    if(prop == null)
      return null;
    ContenitoreMapper cm = contenitori.get(prop);
    if(cm == null)
    {
      // Derivation stores its result in contenitori, so the lookup is repeated instead of using a
      // return value.
      deriva(prop, defaultColumnMapping);
      cm = contenitori.get(prop);
    }
    if(cm == null)
      return new HashMap<>();
    return cm.getLarghezzaColArchi();
  }

  protected Map<String, Integer> getMapping(Set<String> prop, Map<String, Integer> defaultColumnMapping)
  {
    if(prop == null)
      return null;
    ContenitoreMapper cm = contenitori.get(prop);
    if(cm == null)
    {
      deriva(prop, defaultColumnMapping);
      cm = contenitori.get(prop);
    }
    if(cm == null)
      return new HashMap<>();
    return cm.getMappingArchi();
  }

  /**
   * Recursive: if no direct neighbour exists, each subset one property smaller is derived first,
   * but the current set is not retried after that.
   */
  private void deriva(Set<String> prop, Map<String, Integer> defaultColumnMapping)
  {
    //Eseguo l'operazione di derivazione solo quando richiesto per una determinata famiglia
    if(prop.isEmpty())
      return;
    try
    {
      //scorro le props su cui richiesto il mapping
      for(String s : prop)
      {
      /*cerco il contenitore con le props della famiglia specifica richiesta meno la prop sotto analisi.
      Se trovo il relativo contenitore, creo un contenitore con i dati della famiglia corrente
      sfruttando il vicino.
      */
        Set<String> temp = new HashSet<>(prop);
        temp.remove(s);
        // The first neighbour found decides the outcome; the set's iteration order picks which
        // one.
        if(contenitori.containsKey(temp))
        {
          ContenitoreMapper cmOld = contenitori.get(temp);
          //Mappa con gli archi che ho rispetto al vicino
          Map<String, Integer> tempMap = new HashMap<>(cmOld.getMappingArchi());
          //Tolgo quelli presenti di default nella mappa
          for(String s2 : defaultColumnMapping.keySet())
            tempMap.remove(s2);
          //procedo solo se resta esattamente un arco non di default
          if(tempMap.size() == 1)
          {
            //arco del vicino da sostituire
            Map.Entry<String, Integer> esi = tempMap.entrySet().iterator().next();
            // Example: neighbour columns A=0, X=1, B=2 with X not default and width 10 at 1; X is
            // replaced by two default edges at 1 and 2, widths 5 and 5 (11 gives 5 and 6), and B
            // moves to 3.
            Map<String, Integer> newMappingArchi = new HashMap<>(cmOld.getMappingArchi());
            Map<Integer, Integer> newLarghezzaCol = new HashMap<>();

            //Ottengo posizione e larghezza dell'arco da sostituire
            int oldPos = newMappingArchi.remove(esi.getKey());
            // Unboxing throws if the old width is missing; the catch below then leaves the set
            // underived.
            int oldWidth = cmOld.getLarghezzaColArchi().get(oldPos);
            //sposto a destra di una posizione gli archi che seguono
            for(Map.Entry<String, Integer> esi2 : newMappingArchi.entrySet())
            {
              int p = esi2.getValue();
              int w = cmOld.getLarghezzaColArchi().get(p);
             if(p > oldPos)
             {
               esi2.setValue(p + 1);
               newLarghezzaCol.put(p + 1, w);
             }
             else
               newLarghezzaCol.put(p, w);
            }

            //Tolgo dal default gli archi gia' presenti nel vicino
            tempMap = new HashMap<>(defaultColumnMapping);
            for(String s2 : cmOld.getMappingArchi().keySet())
              tempMap.remove(s2);
            //dovrebbero restare solo due archi

            //ordino i due nuovi archi secondo la posizione di default
            Iterator<Map.Entry<String, Integer>> iESI = tempMap.entrySet().iterator();
            // Throws if fewer than two defaults remain; more than two are ignored beyond the first
            // two.
            Map.Entry<String, Integer> one = iESI.next();
            Map.Entry<String, Integer> two = iESI.next();
            if(one.getValue()>two.getValue())
            {
              Map.Entry<String, Integer> tmp = two;
              two=one;
              one=tmp;
            }
            //i due nuovi archi si dividono la colonna dell'arco sostituito
            newMappingArchi.put(one.getKey(), oldPos);
            newMappingArchi.put(two.getKey(), oldPos+1);
            newLarghezzaCol.put(oldPos, oldWidth/2);
            // The odd leftover unit goes to the second column so the total width is unchanged.
            if(oldWidth%2 != 0)
              newLarghezzaCol.put(oldPos+1, (oldWidth/2)+1);
            else
              newLarghezzaCol.put(oldPos+1, oldWidth/2);
            ContenitoreMapper cm = new ContenitoreMapper(prop, newLarghezzaCol, newMappingArchi);
            contenitori.put(prop, cm);
            return;
          }
          else
          {
            //caso non gestito: nessuno o piu' archi non di default
            System.out.println("TODO");
            return;
          }
        }
      }
      //nessun vicino diretto: provo a derivare i sottoinsiemi
      for(String s : prop)
      {
        Set<String> temp = new HashSet<>(prop);
        temp.remove(s);
        deriva(temp, defaultColumnMapping);
      }
    }
    catch(Exception ex)
    {
      // Any failure is swallowed, so callers see only an empty result.
      System.out.println("Exception calculationg mapping colonne");
    }
  }

  /**
   * Incomplete input is silently ignored; an existing entry for the same properties is replaced.
   */
  public void addMapping(Set<String> props, Map<String, Integer> mapping, Map<Integer, Integer> larghezzaCol)
  {
    if(props == null || mapping == null || mapping.isEmpty() || larghezzaCol == null || larghezzaCol.isEmpty())
      return;
    ContenitoreMapper cm = new ContenitoreMapper(props, larghezzaCol, mapping);
    contenitori.put(props, cm);
  }

  /**
   * Exports each layout as a map, matching the constructor input so the result can round-trip.
   */
  public Set<Map<String, Object>> getMapping()
  {
    return contenitori.values().stream().map(ContenitoreMapper::getData).collect(Collectors.toSet());
  }
}
