package com.cymelia.base.orario;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Disposizione delle colonne (posizione e larghezza) salvata per un insieme di proprieta'. Si
 * converte da e verso una mappa di soli tipi serializzabili, che e' la forma conservata nei
 * valori salvati.
 */
class ContenitoreMapper {

    /**
     * These keys are the saved format. If they change, old saved data rebuilds as empty layouts.
     */
    private static final String CHIAVE_PROPRIETA = "properties";
    private static final String CHIAVE_LARGHEZZE = "larghezzaCol";
    private static final String CHIAVE_MAPPING = "mapping";

    private final Set<String> properties;
    private final Map<Integer, Integer> larghezzaColArchi;
    private final Map<String, Integer> mappingArchi;

    ContenitoreMapper(Set<String> properties, Map<Integer, Integer> larghezzaColArchi, Map<String, Integer> mappingArchi) {
        // Copies, so the caller's collections are not shared.
        this.properties = new HashSet<>(properties);
        this.larghezzaColArchi = new HashMap<>(larghezzaColArchi);
        this.mappingArchi = new HashMap<>(mappingArchi);
    }

    /**
     * Ricostruisce il contenitore dalla mappa prodotta da getData; parti mancanti o di tipo
     * diverso danno insiemi vuoti.
     */
    @SuppressWarnings("unchecked")
    ContenitoreMapper(Map<String, Object> data) {
        Object p = data.get(CHIAVE_PROPRIETA);
        Object l = data.get(CHIAVE_LARGHEZZE);
        Object m = data.get(CHIAVE_MAPPING);
        // Only the container type is checked. Elements of another type pass here and fail later,
        // when read, with a ClassCastException.
        properties = p instanceof Set ? new HashSet<>((Set<String>) p) : new HashSet<>();
        larghezzaColArchi = l instanceof Map ? new HashMap<>((Map<Integer, Integer>) l) : new HashMap<>();
        mappingArchi = m instanceof Map ? new HashMap<>((Map<String, Integer>) m) : new HashMap<>();
    }

    /**
     * The getters return the internal collections, so changes to them end up in the next getData.
     */
    Set<String> getProperties() {
        return properties;
    }

    Map<Integer, Integer> getLarghezzaColArchi() {
        return larghezzaColArchi;
    }

    Map<String, Integer> getMappingArchi() {
        return mappingArchi;
    }

    Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<>();
        // Copies, so the saved map stays independent of this object.
        data.put(CHIAVE_PROPRIETA, new HashSet<>(properties));
        data.put(CHIAVE_LARGHEZZE, new HashMap<>(larghezzaColArchi));
        data.put(CHIAVE_MAPPING, new HashMap<>(mappingArchi));
        return data;
    }
}
