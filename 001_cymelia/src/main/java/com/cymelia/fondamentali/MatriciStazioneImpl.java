package com.cymelia.fondamentali;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The route compatibility matrices of one station, kept as a map from each way through the
 * station to its tracks in order of preference (see MatriciStazione).
 * <p>
 * The station's inbound and outbound arcs, each list with null for "no arc", give the rows that
 * the matrix always has: one "" row for every pair of arcs that has neither a "" nor a "TN" or
 * "FN" row, a "PN" row for every outbound arc and an "AN" row for every inbound arc.
 * <p>
 * Once an ISegnalazioneModifiche is set, every change marks the matrix as modified and is
 * reported to it; the batch methods mark without reporting, for a series of changes whose last
 * one reports. Changes made before, such as the rows read from the database, mark nothing.
 */
public class MatriciStazioneImpl implements MatriciStazione {

    static final String PARTENZA = "PN";
    static final String ARRIVO = "AN";
    static final String TRANSITO = "TN";
    static final String FERMATA = "FN";
    static final String QUALSIASI = "";

    public final int idLocalita;
    /** Inbound arcs of the station, with null for the ways that start here. */
    public final List<Integer> listaIDArchiIngresso = new ArrayList<>();
    /** Outbound arcs of the station, with null for the ways that end here. */
    public final List<Integer> listaIDArchiUscita = new ArrayList<>();

    /**
     * Keys are found and ordered by CoordinateMatrice's ordering, and row numbers follow that
     * order.
     */
    private final TreeMap<CoordinateMatrice, LinkedList<Integer>> matrice = new TreeMap<>();
    /** The rows in order, rebuilt after every change. */
    private List<CoordinateMatrice> righe = null;
    private ISegnalazioneModifiche segnalazioneModifiche;
    private boolean modificato = false;

    /**
     * @param io the timetable interface of the station; the matrices do not need it and it may be
     * null
     * @param segnalazioneModifiche who is told of changes; null for none
     */
    public MatriciStazioneImpl(int idLocalita, InterfacciaOrario io, ISegnalazioneModifiche segnalazioneModifiche) {
        this.idLocalita = idLocalita;
        this.segnalazioneModifiche = segnalazioneModifiche;
    }

    public void setISegnalazioneModifiche(ISegnalazioneModifiche segnalazioneModifiche) {
        this.segnalazioneModifiche = segnalazioneModifiche;
    }

    public boolean isModificato() {
        return modificato;
    }

    /** The matrix has been written to the database. */
    public void salvato() {
        modificato = false;
    }

    /**
     * Sets the station's arcs and adds the rows that they call for; rows of arcs no longer given
     * are kept until eliminaArco removes them.
     */
    public void riempiMatriciStazione(Collection<Integer> idArchiIngresso, Collection<Integer> idArchiUscita) {
        listaIDArchiIngresso.clear();
        // A null arc comes first in each list, so ways that start or end here have an entry.
        listaIDArchiIngresso.add(null);
        listaIDArchiIngresso.addAll(idArchiIngresso);
        listaIDArchiUscita.clear();
        listaIDArchiUscita.add(null);
        listaIDArchiUscita.addAll(idArchiUscita);
        completaRighe();
    }

    /** Removes every choice, leaving the empty rows of the station's arcs. */
    public void clear() {
        // The arc lists are kept, so completaRighe puts back their empty rows.
        matrice.clear();
        completaRighe();
        // This marks the matrix as modified but does not report it.
        modificata(false);
    }

    @Override
    public LinkedList<Integer> leggiSceltaDefaultBinari(Integer idArcoIngresso, Integer idArcoUscita, TipoPassaggio tipoPassaggio, boolean esatto) {
        // codice turns a missing arc into "PN" or "AN" before the lookup.
        return leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, codice(idArcoIngresso, idArcoUscita, tipoPassaggio), esatto);
    }

    @Override
    public LinkedList<Integer> leggiSceltaDefaultBinari(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio, boolean esatto) {
        String codice = tipoPassaggio == null ? QUALSIASI : tipoPassaggio;
        LinkedList<Integer> binari = matrice.get(new CoordinateMatrice(idArcoIngresso, idArcoUscita, codice));
        // The "" row is tried only when the exact row is missing or empty. For example, an empty
        // "FN" row with a "" row of [3, 5] gives [3, 5].
        if ((binari == null || binari.isEmpty()) && !esatto && !codice.equals(QUALSIASI)) {
            binari = matrice.get(new CoordinateMatrice(idArcoIngresso, idArcoUscita, QUALSIASI));
        }
        // The list returned is a copy, or a new list, so changing it never touches the matrix.
        return binari == null ? new LinkedList<>() : new LinkedList<>(binari);
    }

    @Override
    public Integer leggiSceltaDefaultBinario(Integer idArcoIngresso, Integer idArcoUscita, TipoPassaggio tipoPassaggio, boolean esatto) {
        LinkedList<Integer> binari = leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, tipoPassaggio, esatto);
        return binari.isEmpty() ? null : binari.getFirst();
    }

    @Override
    public void aggiungiSceltaBinario(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio, int priorita, int idBinario) {
        aggiungi(idArcoIngresso, idArcoUscita, tipoPassaggio, priorita, idBinario);
        modificata(true);
    }

    /** aggiungiSceltaBinario without reporting the change; note the order of the arguments. */
    public void aggiungiSceltaBinarioBatch(Integer idArcoIngresso, int idBinario, int priorita, Integer idArcoUscita, String tipoPassaggio) {
        aggiungi(idArcoIngresso, idArcoUscita, tipoPassaggio, priorita, idBinario);
        modificata(false);
    }

    @Override
    public void rimuoviSceltaBinario(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio) {
        rimuovi(idArcoIngresso, idArcoUscita, tipoPassaggio);
        modificata(true);
    }

    /** rimuoviSceltaBinario without reporting the change. */
    public void rimuoviSceltaBinarioBatch(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio) {
        rimuovi(idArcoIngresso, idArcoUscita, tipoPassaggio);
        modificata(false);
    }

    @Override
    public void eliminaArco(int idArco) {
        Integer arco = idArco;
        // Rows are removed through the map's key view, and Integer.equals accepts the null arcs of
        // keys.
        matrice.keySet().removeIf(c -> arco.equals(c.getIdArcoIngresso()) || arco.equals(c.getIdArcoUscita()));
        // Passing an Integer removes the element, not the element at that index.
        listaIDArchiIngresso.remove(arco);
        listaIDArchiUscita.remove(arco);
        righe = null;
        modificata(true);
    }

    @Override
    public void eliminaBinario(int idBinario) {
        for (LinkedList<Integer> binari : matrice.values()) {
            // The value must be boxed: remove(int) would remove by position instead.
            binari.remove(Integer.valueOf(idBinario));
        }
        modificata(true);
    }

    @Override
    public int size() {
        return matrice.size();
    }

    @Override
    public CoordinateMatrice leggiPosizione(int riga) {
        if (righe == null) {
            righe = new ArrayList<>(matrice.keySet());
        }
        // A row outside 0..size()-1 throws IndexOutOfBoundsException.
        return righe.get(riga);
    }

    @Override
    public List<DatiMatriceStazione> iteratoreDati() {
        List<DatiMatriceStazione> dati = new ArrayList<>();
        for (Map.Entry<CoordinateMatrice, LinkedList<Integer>> e : matrice.entrySet()) {
            // Priorities are renumbered 1, 2, 3 by list position, whatever values were given when
            // adding.
            int priorita = 1;
            for (Integer idBinario : e.getValue()) {
                DatiMatriceStazione dms = new DatiMatriceStazione();
                dms.idArcoIngresso = e.getKey().getIdArcoIngresso();
                dms.idArcoUscita = e.getKey().getIdArcoUscita();
                dms.tipoPassaggio = e.getKey().getTipoPassaggio();
                dms.idBinarioStazione = idBinario;
                dms.priorita = priorita++;
                dati.add(dms);
            }
        }
        return dati;
    }

    /**
     * The matrix code of a train's passage. Without an inbound arc the train starts here, without
     * an outbound one it ends here, whatever its passage says.
     */
    static String codice(Integer idArcoIngresso, Integer idArcoUscita, TipoPassaggio tipoPassaggio) {
        // A missing inbound arc wins over a missing outbound one, so (null, null) gives "PN".
        if (idArcoIngresso == null) {
            return PARTENZA;
        }
        if (idArcoUscita == null) {
            return ARRIVO;
        }
        // This check must stay before the switch, which throws NullPointerException on a null
        // enum.
        if (tipoPassaggio == null) {
            return QUALSIASI;
        }
        // Any other value of TipoPassaggio gives "FN".
        switch (tipoPassaggio) {
            case PARTENZA:
                return PARTENZA;
            case ARRIVO:
                return ARRIVO;
            case TRANSITO:
                return TRANSITO;
            default:
                return FERMATA;
        }
    }

    private void aggiungi(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio, int priorita, int idBinario) {
        LinkedList<Integer> binari = matrice.computeIfAbsent(new CoordinateMatrice(idArcoIngresso, idArcoUscita, tipoPassaggio), c -> new LinkedList<>());
        // Removing the track first moves it rather than duplicating it, so a track appears at most
        // once per way.
        binari.remove(Integer.valueOf(idBinario));
        // The priority is clamped to the list. Starting from [4, 7], track 9 at priority 2 gives
        // [4, 9, 7], and at priority 10 gives [4, 7, 9]. Starting from [4, 7, 9], track 4 at
        // priority 3 gives [7, 9, 4].
        binari.add(Math.min(Math.max(priorita - 1, 0), binari.size()), idBinario);
        // Arcs met in choices join the station's lists, null included, so completaRighe also
        // covers their rows.
        if (!listaIDArchiIngresso.contains(idArcoIngresso)) {
            listaIDArchiIngresso.add(idArcoIngresso);
        }
        if (!listaIDArchiUscita.contains(idArcoUscita)) {
            listaIDArchiUscita.add(idArcoUscita);
        }
        righe = null;
    }

    private void rimuovi(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio) {
        matrice.remove(new CoordinateMatrice(idArcoIngresso, idArcoUscita, tipoPassaggio));
        // If the removed row was required, completaRighe puts it back empty. Removing a pair's
        // only "" row therefore leaves size() unchanged.
        completaRighe();
    }

    /** Adds, empty, the rows that the station's arcs call for and that are missing. */
    private void completaRighe() {
        for (Integer in : listaIDArchiIngresso) {
            if (in == null) {
                continue;
            }
            // Each inbound arc gets an arrival row with no outbound arc.
            matrice.putIfAbsent(new CoordinateMatrice(in, null, ARRIVO), new LinkedList<>());
            for (Integer out : listaIDArchiUscita) {
                // A pair with a "TN" or "FN" row gets no empty "" row.
                if (out != null && !matrice.containsKey(new CoordinateMatrice(in, out, QUALSIASI))
                        && !matrice.containsKey(new CoordinateMatrice(in, out, TRANSITO))
                        && !matrice.containsKey(new CoordinateMatrice(in, out, FERMATA))) {
                    matrice.put(new CoordinateMatrice(in, out, QUALSIASI), new LinkedList<>());
                }
            }
        }
        for (Integer out : listaIDArchiUscita) {
            if (out != null) {
                // Each outbound arc gets a departure row with no inbound arc.
                matrice.putIfAbsent(new CoordinateMatrice(null, out, PARTENZA), new LinkedList<>());
            }
        }
        righe = null;
    }

    /**
     * The flag is set only once someone listens, so changes made before setISegnalazioneModifiche
     * leave it false.
     */
    private void modificata(boolean segnala) {
        righe = null;
        if (segnalazioneModifiche != null) {
            modificato = true;
            if (segnala) {
                segnalazioneModifiche.matriciStazioneModificata(idLocalita);
            }
        }
    }
}
