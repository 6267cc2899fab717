package com.cymelia.strutture;

import java.util.HashMap;
import java.util.Map;

/**
 * Dati di un binario di una localita'.
 */
public class DatiBinario implements Comparable<DatiBinario> {

    /**
     * id univoco del binario
     */
    public int idBinario;

    /**
     * id universale del binario
     */
    public String uuid;

    /**
     * id localita' collegata
     */
    public int idLocalita;

    /**
     * Descrizioni del binario. La chiave e' il tipo di descrizione
     *
     * @deprecated
     */
    @Deprecated
    public Map<Integer, String> mappaDescrizioniBinario;

    /**
     * Mappa descrizioni dei segnali di sinistra.
     */
    public Map<Integer, String> mappaDescrizioniSegnaleSx;

    /**
     * Mappa descrizioni dei segnali di destra.
     */
    public Map<Integer, String> mappaDescrizioniSegnaleDx;

    /**
     * posizione del binario, dal piu' a sinistra al piu' a destra<br>
     * ergo e' stabilita l'ordine dei binari
     */
    public int posizione;

    /**
     * lunghezza espressa in m
     */
    public Integer lunghezza;

    /**
     * Posizione dell'asse della stazione sul binario
     */
    public Integer posizioneAsseStazione;

    /**
     * Id del marciapiede di cui fa parte il binario.<br>
     * Questo valore è null per un binario senza marciapiede.<br>
     */
    public Integer idMarciapiede;

    /**
     * indica se e' ammesso l'ingresso su binario occupato
     */
    public boolean ingressoSuOccupato;

    /**
     * indica a quale lato del marciapiede il binario si trova allineato
     *
     * @see AllineamentoFermata
     */
    public AllineamentoFermata allineamentoFermata;
    /**
     * Set by the constructor; only setNonNuovo changes it afterwards, and only to false.
     */
    private boolean nuovo;
    private boolean isVirtuale;

    /**
     * Indica il lato a cui il binario si allinea rispetto al marciapiede<br>
     * SX sinistra<br>
     * MID centro<br>
     * DX destra<br>
     */
    public enum AllineamentoFermata {
        SX, MID, DX
    }

    /**
     * @param nuovo dato nuovo
     */
    public DatiBinario(boolean nuovo) {
        mappaDescrizioniBinario = new HashMap<Integer, String>();
        mappaDescrizioniSegnaleSx = new HashMap<Integer, String>();
        mappaDescrizioniSegnaleDx = new HashMap<Integer, String>();
        this.nuovo = nuovo;
    }

    @Override
    public int compareTo(DatiBinario db) {

        // Ordered by posizione alone; two tracks at the same position compare equal even when
        // their idBinario differs, which disagrees with equals.
        if (posizione < db.posizione) {
            return -1;
        } else if (posizione > db.posizione) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * @return true se il dato è appena stato creato e non salvato
     */
    public boolean isNuovo() {
        return nuovo;
    }

    /**
     * segna il dato come già esistente prima di una modifica
     */
    public void setNonNuovo() {
        nuovo = false;
    }

    /**
     * @param tipoCodice tipo descrizioen richiesta
     * @return descrizione del binario
     */
    public String getDescrizione(IDatiTipoCodice tipoCodice) {
        // Reads only mappaDescrizioniBinario, never the signal maps; null when the type has no
        // entry.
        return mappaDescrizioniBinario.get(tipoCodice.getID());
    }

    /**
     * @param dtc tipo di descrizione
     * @return true se il valore di ritorno è un dato autogenerato<br> false altrimenti
     */
    public boolean isNomeAutogenerato(IDatiTipoCodice dtc) {
        return mappaDescrizioniBinario.containsKey(dtc.getID())
                && !mappaDescrizioniBinario.get(dtc.getID()).isEmpty()
                && mappaDescrizioniBinario.get(dtc.getID()).startsWith("~");
    }

    /**
     * setta la descrizione di un binario
     *
     * @param dtc         tipo di descrizione
     * @param descrizione descrizione
     * @return true se l'operazione è stata un successo<br> false altrimenti
     * @note se si setta la descrizione a null si prende la descrizione attualmente in utilizzo e si pone come
     * autogenerata
     */
    public boolean setDescrizione(IDatiTipoCodice dtc, String descrizione) {
        if (descrizione == null) {
            // If there is no current description of this type, old is null and the next line
            // throws NullPointerException.
            String old = mappaDescrizioniBinario.remove(dtc.getID());
            if (!old.startsWith("~")) {
                old = "~" + old;
            }

            mappaDescrizioniBinario.put(dtc.getID(), old);
        } else {
            mappaDescrizioniBinario.put(dtc.getID(), descrizione);
        }

        return true;
    }

    /**
     * @return true se il binario è virtuale<br> false altrimenti
     */
    public boolean isVirtuale() {
        return isVirtuale;
    }

    /**
     * setta lo stato di bianrio virtuale di questo dato
     *
     * @param isVirtuale valore da settare
     */
    public void setVirtuale(boolean isVirtuale) {
        this.isVirtuale = isVirtuale;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Only idBinario goes into the hash, matching equals; e.g. id 4 gives 17*7+4 = 123.
        hash = 17 * hash + idBinario;

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a DatiBinario.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DatiBinario other = (DatiBinario) obj;
        // Identity rests on idBinario alone; position, locality and descriptions are ignored.
        if (idBinario != other.idBinario) {
            return false;
        }

        return true;
    }
}
