package com.cymelia.occupazioneBinari.creazioneGiri;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.orari.DatiItinerarioStazione;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Builds turnarounds at one station: every train that ends there is joined to the first train that
 * starts there later with the same trainset, at least the trainset's minimum turnaround time
 * after the arrival, on a track the two trains can reach and that no other train holds meanwhile.
 * Arrivals are handled in time order, so each one takes the earliest departure still free.
 * <p>
 * Trains are taken as running every day: a track held from 23:00 to 01:00 by a train blocks the
 * same hours on every day.
 */
public class Risolutore {

    /**
     * Seconds in a day, the period after which every occupation repeats.
     */
    private static final int GIORNO = 86400;

    /**
     * Trains joined by the solver since the last reset, per timetable (scenario) they belong to;
     * they are not offered again, even when the user removes their turnaround by hand.
     */
    private static final Map<InterfacciaOrario, Set<IDTreno>> treniCollegati = new WeakHashMap<>();

    private final InterfacciaOrario interfacciaOrario;
    private final PianificatoTreni pt;
    private final Rete rete;

    public Risolutore(InterfacciaOrario interfacciaOrario, TrenoBase trenoBase, PianificatoTreni pt, Rete rete) {
        this.interfacciaOrario = interfacciaOrario;
        this.pt = pt;
        this.rete = rete;
    }

    /**
     * Forgets the trains joined so far: called when turnarounds are deleted or tracks reset.
     */
    public static void resetCorrispondenzeCreate() {
        // Locked on the map itself, as it is static and shared by every solver, and a WeakHashMap
        // does not lock by itself.
        synchronized (treniCollegati) {
            treniCollegati.clear();
        }
    }

    /**
     * @param treni the trains shown at the station, whose stops hold tracks
     * @param idLocalita the station
     * @param treniAttestati trains ending or starting there
     * @param tempiDiGiro minimum turnaround time (seconds) of each trainset; trainsets missing
     * here are not joined
     * @return the turnarounds found, in arrival order
     */
    public List<CoppieTreni> calcola(Collection<IDTreno> treni, int idLocalita, Set<TrenoAttestato> treniAttestati, Map<IDatiComposizione, Integer> tempiDiGiro) {
        List<CoppieTreni> soluzione = new LinkedList<>();
        Map<Integer, DatiBinario> mapBinari = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
        // A station without tracks gets no turnarounds.
        if (mapBinari == null || mapBinari.isEmpty()) {
            return soluzione;
        }
        List<DatiBinario> binari = new ArrayList<>(mapBinari.values());
        // This is the fallback order in scegliBinario. The id breaks ties between equal positions
        // so the choice does not change between runs.
        binari.sort(Comparator.comparingInt((DatiBinario db) -> db.posizione).thenComparingInt(db -> db.idBinario));

        // This map grows as pairs are made below, so later arrivals see the tracks that earlier
        // pairs took.
        Map<Integer, List<int[]>> occupazioni = leggiOccupazioni(treni, idLocalita);

        // Trains already in a turnaround here, stored or joined by earlier runs, are left out as
        // arrivals and as departures.
        Set<IDTreno> giaInGiro = new HashSet<>();
        for (DatiTrenoCorrispondente dtc : interfacciaOrario.getManovre().getGiroTreniLoc(idLocalita)) {
            giaInGiro.addAll(dtc.getTreni());
        }
        synchronized (treniCollegati) {
            giaInGiro.addAll(treniCollegati.getOrDefault(interfacciaOrario, new HashSet<>()));
        }

        List<TrenoAttestato> arrivi = new ArrayList<>();
        List<TrenoAttestato> partenze = new ArrayList<>();
        for (TrenoAttestato ta : treniAttestati) {
            if (giaInGiro.contains(ta.idTreno)) {
                continue;
            }
            if (ta.inArrivo) {
                arrivi.add(ta);
            } else {
                partenze.add(ta);
            }
        }
        arrivi.sort(Comparator.comparingInt(ta -> ta.orario));
        partenze.sort(Comparator.comparingInt(ta -> ta.orario));

        Set<TrenoAttestato> partenzeUsate = new HashSet<>();
        for (TrenoAttestato arrivo : arrivi) {
            // An arrival with no trainset, or whose trainset has no turnaround time, is never
            // joined.
            Integer tempoDiGiro = arrivo.composizione == null ? null : tempiDiGiro.get(arrivo.composizione);
            if (tempoDiGiro == null) {
                continue;
            }
            // Departures are in time order, so the first that fits is the earliest.
            for (TrenoAttestato partenza : partenze) {
                // The gap is the plain difference of the two times, with no wrap past midnight. An
                // arrival at 3600 with a time of 1200 accepts departures from 4800 on.
                if (partenzeUsate.contains(partenza) || !arrivo.composizione.equals(partenza.composizione)
                        || partenza.orario - arrivo.orario < tempoDiGiro) {
                    continue;
                }
                Integer idBinario = scegliBinario(arrivo, partenza, idLocalita, binari, occupazioni);
                if (idBinario == null) {
                    continue;
                }
                partenzeUsate.add(partenza);
                // Holds the track from arrival to departure against the arrivals still to come.
                occupazioni.computeIfAbsent(idBinario, k -> new LinkedList<>()).add(new int[]{arrivo.orario, partenza.orario});
                soluzione.add(new CoppieTreni(arrivo.idTreno, partenza.idTreno, arrivo.orario, partenza.orario, idBinario));
                // Each arrival takes at most one departure.
                break;
            }
        }

        // Both trains are recorded so later calls for this timetable skip them until
        // resetCorrispondenzeCreate.
        synchronized (treniCollegati) {
            Set<IDTreno> collegati = treniCollegati.computeIfAbsent(interfacciaOrario, k -> new HashSet<>());
            for (CoppieTreni ct : soluzione) {
                collegati.add(ct.idTreno1);
                collegati.add(ct.idTreno2);
            }
        }
        return soluzione;
    }

    /**
     * Tracks held by the stops of the given trains at the station and by the turnarounds already
     * there, as intervals [from, to] in seconds.
     */
    private Map<Integer, List<int[]>> leggiOccupazioni(Collection<IDTreno> treni, int idLocalita) {
        Map<Integer, List<int[]>> occupazioni = new HashMap<>();
        if (treni != null) {
            for (IDTreno idTreno : treni) {
                for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
                    // Passages without both an arrival and a departure time hold no track here.
                    if (dpl.idLocalita != idLocalita || dpl.oraArrivo == null || dpl.oraPartenza == null) {
                        continue;
                    }
                    Integer idBinario = getBinario(idTreno, dpl);
                    if (idBinario != null) {
                        occupazioni.computeIfAbsent(idBinario, k -> new LinkedList<>()).add(new int[]{dpl.oraArrivo, dpl.oraPartenza});
                    }
                }
            }
        }
        // A stored turnaround holds its track from its earliest arrival to its latest departure.
        // It is skipped when the track or either end is unknown.
        for (DatiTrenoCorrispondente dtc : interfacciaOrario.getManovre().getGiroTreniLoc(idLocalita)) {
            Integer inizio = null;
            Integer fine = null;
            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo) {
                DatiPercorsoLocalita dpl = getPassaggio(tpc.getIDTreno(), tpc.getPassaggio());
                if (dpl != null && dpl.oraArrivo != null) {
                    inizio = inizio == null ? dpl.oraArrivo : Math.min(inizio, dpl.oraArrivo);
                }
            }
            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
                DatiPercorsoLocalita dpl = getPassaggio(tpc.getIDTreno(), tpc.getPassaggio());
                if (dpl != null && dpl.oraPartenza != null) {
                    fine = fine == null ? dpl.oraPartenza : Math.max(fine, dpl.oraPartenza);
                }
            }
            if (dtc.getIDBinario() != null && inizio != null && fine != null) {
                occupazioni.computeIfAbsent(dtc.getIDBinario(), k -> new LinkedList<>()).add(new int[]{inizio, fine});
            }
        }
        return occupazioni;
    }

    /**
     * The track for the pair: the arriving train's own track first, then the departing train's,
     * then the others by position; it must be reachable from the arrival arc and towards the
     * departure arc, and free from the arrival to the departure.
     */
    private Integer scegliBinario(TrenoAttestato arrivo, TrenoAttestato partenza, int idLocalita, List<DatiBinario> binari, Map<Integer, List<int[]>> occupazioni) {
        DatiPercorsoLocalita dplArrivo = getPassaggioLocalita(arrivo.idTreno, idLocalita, true);
        DatiPercorsoLocalita dplPartenza = getPassaggioLocalita(partenza.idTreno, idLocalita, false);
        // A null arc puts no limit on the track in isRaggiungibile.
        Integer idArcoIngresso = dplArrivo == null ? null : pt.getArcoEntrantePassaggioTreno(arrivo.idTreno, dplArrivo.passaggio);
        Integer idArcoUscita = dplPartenza == null || dplPartenza.datiPercorsoArco == null ? null : dplPartenza.datiPercorsoArco.idArco;

        // Insertion order is the order of preference. A track shared by both trains is kept only
        // once.
        Set<Integer> candidati = new LinkedHashSet<>();
        if (dplArrivo != null && getBinario(arrivo.idTreno, dplArrivo) != null) {
            candidati.add(getBinario(arrivo.idTreno, dplArrivo));
        }
        if (dplPartenza != null && getBinario(partenza.idTreno, dplPartenza) != null) {
            candidati.add(getBinario(partenza.idTreno, dplPartenza));
        }
        Set<Integer> idBinari = new HashSet<>();
        for (DatiBinario db : binari) {
            candidati.add(db.idBinario);
            idBinari.add(db.idBinario);
        }
        for (int idBinario : candidati) {
            // A train's own track that is not among the station's tracks is never chosen.
            if (!idBinari.contains(idBinario)) {
                continue;
            }
            // The track must be reached from the arrival arc and also lead to the departure arc.
            if (!isRaggiungibile(idLocalita, idArcoIngresso, idBinario) || !isRaggiungibile(idLocalita, idArcoUscita, idBinario)) {
                continue;
            }
            if (isLibero(occupazioni.get(idBinario), arrivo.orario, partenza.orario)) {
                return idBinario;
            }
        }
        return null;
    }

    /**
     * A track is reachable from an arc when the station defines no itinerary for that arc, or one
     * of its itineraries ends on the track.
     */
    private boolean isRaggiungibile(int idLocalita, Integer idArco, int idBinario) {
        // With no network or no arc, any track counts as reachable.
        if (rete == null || idArco == null) {
            return true;
        }
        List<DatiItinerarioStazione> itinerari = rete.getListDatiItinerarioStazione(idLocalita, idArco);
        // When the station has no itinerary for the arc, the arc does not limit the tracks.
        if (itinerari.isEmpty()) {
            return true;
        }
        for (DatiItinerarioStazione dis : itinerari) {
            if (dis.idBinarioStazione != null && dis.idBinarioStazione == idBinario) {
                return true;
            }
        }
        return false;
    }

    static boolean isLibero(List<int[]> occupazioniBinario, int inizio, int fine) {
        // A track with no occupation recorded is free.
        if (occupazioniBinario == null) {
            return true;
        }
        for (int[] occ : occupazioniBinario) {
            if (sovrapposti(inizio, fine, occ[0], occ[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when [b1, b2], repeated every day, overlaps [a1, a2] for more than an instant.
     */
    static boolean sovrapposti(int a1, int a2, int b1, int b2) {
        // k covers the daily shifts of b that can reach [a1, a2]. For a = [82800, 90000] (23:00 to
        // 01:00) and b = [0, 3600], k runs from 0 to 2, and at k = 1 b becomes [86400, 90000],
        // which overlaps a.
        for (int k = Math.floorDiv(a1 - b2, GIORNO); k <= Math.floorDiv(a2 - b1, GIORNO) + 1; k++) {
            // The comparisons are strict, so intervals that only touch, such as [0, 3600] and
            // [3600, 7200], do not overlap.
            if (b1 + k * GIORNO < a2 && b2 + k * GIORNO > a1) {
                return true;
            }
        }
        return false;
    }

    private Integer getBinario(IDTreno idTreno, DatiPercorsoLocalita dpl) {
        // A placement track set on the passage wins over the computed one.
        if (dpl.idBinarioPiazzamento != null) {
            return dpl.idBinarioPiazzamento;
        }
        return interfacciaOrario.getTreni().getIdBinarioPiazzamentoCalcolato(idTreno, dpl.passaggio);
    }

    private DatiPercorsoLocalita getPassaggio(IDTreno idTreno, int passaggio) {
        for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
            if (dpl.passaggio == passaggio) {
                return dpl;
            }
        }
        return null;
    }

    /**
     * The last passage of the train at the station when it arrives there, the first when it
     * leaves from there.
     */
    private DatiPercorsoLocalita getPassaggioLocalita(IDTreno idTreno, int idLocalita, boolean ultimo) {
        // Stays null when the train never calls at the station.
        DatiPercorsoLocalita res = null;
        for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
            if (dpl.idLocalita == idLocalita) {
                res = dpl;
                // For the first passage it stops at the first match. For the last it keeps
                // overwriting to the end.
                if (!ultimo) {
                    break;
                }
            }
        }
        return res;
    }
}
