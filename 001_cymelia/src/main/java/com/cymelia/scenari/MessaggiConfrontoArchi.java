package com.cymelia.scenari;

import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCommentoLinea;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Esito del confronto dei commenti di linea di due archi corrispondenti, per commento: i messaggi
 * per l'elenco testuale, i messaggi brevi da mostrare sugli archi del grafico e la priorita' con
 * cui colorare ogni arco (per id).
 */
class MessaggiConfrontoArchi {

    final Map<DatiCommentoLinea, LinkedList<String>> messaggi = new HashMap<>();
    final Map<DatiCommentoLinea, Map<DatiArco, String>> messaggi2 = new HashMap<>();
    final Map<DatiCommentoLinea, Map<Integer, Integer>> priorita = new HashMap<>();

    /**
     * Tiene solo le differenze trovate anche nell'altro confronto, cioe' i commenti presenti in
     * entrambi. Cosi' una differenza conta solo se compare sia con l'arco nel verso diretto sia
     * con l'arco nel verso inverso.
     */
    void intersezione(MessaggiConfrontoArchi altro) {
        // Removing keys from keySet() removes the whole entries. All three maps are filtered by
        // the keys of altro.messaggi, so a comment kept in one map is kept in the others too.
        messaggi.keySet().retainAll(altro.messaggi.keySet());
        messaggi2.keySet().retainAll(altro.messaggi.keySet());
        priorita.keySet().retainAll(altro.messaggi.keySet());
    }
}
