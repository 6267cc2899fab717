package com.cymelia.strutture;

import java.util.HashMap;
import java.util.Map;

/**
 * Contiene, per un singolo passaggio, le informazioni sull'allungamento della fermata che ha provocato questo
 * passaggio
 */
public class DatiAllungamentoPercorso {

    /**
     * passaggio di applicazione
     */
    public int passaggio;

    /**
     * allungamento dei parametri fermata
     *
     * @note la chiave e' il parametro modificato
     */
    public Map<Integer, Integer> allungamentiSosta = new HashMap<>();

    /**
     * allungamenti dei tempi di percorrenza modificati
     *
     * @note la chiave e' il parametro modificato
     */
    public Map<Integer, Integer> allungamentiPercorrenza = new HashMap<>();
}
