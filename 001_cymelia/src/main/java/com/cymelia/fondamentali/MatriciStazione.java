package com.cymelia.fondamentali;

import com.cymelia.strutture.TipoPassaggio;

import java.util.LinkedList;
import java.util.List;

/**
 * The route compatibility matrices of a station: for each way through it, that is an inbound arc,
 * an outbound arc and a passage code, the station tracks to use, in order of preference.
 * <p>
 * Passage codes: "PN" departure (no inbound arc), "AN" arrival (no outbound arc), "TN" passing
 * through, "FN" stopping, "" any passage between the two arcs. Each way is a row of the matrix,
 * also when it has no tracks yet.
 */
public interface MatriciStazione {

    /**
     * The tracks chosen for a train with the given passage; when the matrix holds none for its
     * exact passage code and esatto is false, those for any passage ("") between the same arcs.
     *
     * @return the tracks, first the preferred one; empty, never null, when there are none
     */
    LinkedList<Integer> leggiSceltaDefaultBinari(Integer idArcoIngresso, Integer idArcoUscita, TipoPassaggio tipoPassaggio, boolean esatto);

    /**
     * As above, for a passage code of the matrix ("PN", "AN", "TN", "FN" or "").
     */
    LinkedList<Integer> leggiSceltaDefaultBinari(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio, boolean esatto);

    /**
     * @return the preferred track, or null when there is none
     */
    Integer leggiSceltaDefaultBinario(Integer idArcoIngresso, Integer idArcoUscita, TipoPassaggio tipoPassaggio, boolean esatto);

    /**
     * Puts a track among the choices of a way, at the place given by its priority (1 is the
     * first); a track already there is moved.
     */
    void aggiungiSceltaBinario(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio, int priorita, int idBinario);

    /**
     * Removes the way and its tracks; a way between two arcs of the station that is left with no
     * row at all comes back as an empty "" row.
     */
    void rimuoviSceltaBinario(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio);

    /** Removes every way that uses the arc. */
    void eliminaArco(int idArco);

    /** Removes the track from the choices of every way. */
    void eliminaBinario(int idBinario);

    /** The number of ways, that is of rows. */
    int size();

    /** The way of a row, rows being in the order of CoordinateMatrice. */
    CoordinateMatrice leggiPosizione(int riga);

    /** Every choice of the matrix, way by way, each track with its priority. */
    List<DatiMatriceStazione> iteratoreDati();
}
