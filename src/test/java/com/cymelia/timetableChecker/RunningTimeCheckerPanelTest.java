/*
 * Tests RunningTimeCheckerPanel.cercaTempiFuoriLimite, which lists runs between consecutive stops
 * at chosen stations whose planned time is outside a minimum and maximum. passaggio builds path
 * points and dati wraps them in a CheckData stub that puts every train on every requested day.
 * Members the check is not expected to reach throw UnsupportedOperationException, so any such call
 * fails the test. Each result is an EdgeCheckResult of train, passage of the departing stop and
 * day.
 */
package com.cymelia.timetableChecker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The running time rule of the timetable checker: runs between two consecutive stops of the chosen
 * stations whose planned running time is below the minimum or above the maximum.
 */
class RunningTimeCheckerPanelTest {

    /**
     * Times are seconds from midnight, so 28800 is 08:00; a null arrival or departure means no
     * planned time there.
     */
    private static DatiPercorsoLocalita passaggio(IDTreno idTreno, int passaggio, int idLocalita, Integer arrivo, Integer partenza) {
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idTreno = idTreno;
        dpl.passaggio = passaggio;
        dpl.idLocalita = idLocalita;
        dpl.oraArrivo = arrivo;
        dpl.oraPartenza = partenza;
        return dpl;
    }

    /** Check data over the given paths, every train running on the given days, no exclusions. */
    private static CheckData dati(Set<Integer> stazioni, Map<IDTreno, List<DatiPercorsoLocalita>> percorsi, Integer... giorni) {
        // Linked maps and sets keep days and trains in the order given, so the order of the
        // results compared by the tests is fixed.
        Map<Integer, Set<IDTreno>> treniGiornata = new LinkedHashMap<>();
        for (int giorno : giorni) {
            treniGiornata.put(giorno, new LinkedHashSet<>(percorsi.keySet()));
        }
        // The stub serves stations, days, paths and an empty set of excluded edges, answers true
        // to controlloValori and ignores the day in getPercorsoInIntervallo, giving the same path
        // on every day.
        return new CheckData() {
            public Map<Integer, Set<IDTreno>> getTreniGiornata() { return treniGiornata; }
            public Set<Integer> getStations() { return stazioni; }
            public Set<String> getExcludedEdges() { return Collections.emptySet(); }
            public List<DatiPercorsoLocalita> getPercorsoInIntervallo(IDTreno idTreno, int giornata) { return percorsi.get(idTreno); }
            public Map<IDTreno, List<DatiPercorsoLocalita>> getTrainPaths(Set<IDTreno> idTreni) { return percorsi; }
            public IDatiTipoCodice getTipoCodice() { throw new UnsupportedOperationException(); }
            public Date getDate() { throw new UnsupportedOperationException(); }
            public AreaSimulazione getSimulationArea() { throw new UnsupportedOperationException(); }
            public boolean isLocalitaInAreaSim(Integer idLocalita) { throw new UnsupportedOperationException(); }
            public int getCircolaStessoGiorno(IDTreno idTreno1, int giornata1, IDTreno idTreno2, int giornata2, DatiPercorsoLocalita dpl1, DatiPercorsoLocalita dpl2) { throw new UnsupportedOperationException(); }
            public Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> getSplitTrainPaths(Map<Integer, Set<IDTreno>> treniGiornata) { throw new UnsupportedOperationException(); }
            public Map<Integer, Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>>> getMapPercorsiTreniPerLocalita(Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> m, Set<Integer> localita) { throw new UnsupportedOperationException(); }
            public void excludeStations(Set<String> stazioniEscluse) { throw new UnsupportedOperationException(); }
            public void excludeTrains(Set<IDTreno> treniEsclusi) { throw new UnsupportedOperationException(); }
            public boolean controlloValori() { return true; }
            public String getFullTrainNumber(IDTreno idTreno) { throw new UnsupportedOperationException(); }
        };
    }

    @Test
    void runsOutsideTheRunningTimeLimitsAreListedOnceWithTheirDepartingStop() {
        IDTreno treno = new IDTreno(1);
        Map<IDTreno, List<DatiPercorsoLocalita>> percorsi = new HashMap<>();
        // Runs: 10 to 20 departs 28800 and arrives 28820 (20 s, below 30); 20 to 30 takes 28830 to
        // 28860 (30 s, equal to the minimum, so not listed); 30 to 40 takes 28900 to 32600 (3700
        // s, above 3600); 40 to 50 ends at a station not chosen.
        percorsi.put(treno, Arrays.asList(
                passaggio(treno, 1, 10, null, 28800),
                passaggio(treno, 2, 20, 28820, 28830),   // 20 s: too short
                passaggio(treno, 3, 30, 28860, 28900),   // 30 s: the minimum itself
                passaggio(treno, 4, 40, 32600, 32600),   // 3700 s: too long
                passaggio(treno, 5, 50, 40000, null)));  // 7400 s, but station 50 is not chosen

        // Minimum 30 s and maximum 3600 s, with the train running on days 0 and 1.
        List<EdgeCheckResult> risultati = new RunningTimeCheckerPanel().cercaTempiFuoriLimite(
                dati(Set.of(10, 20, 30, 40), percorsi, 0, 1), 30, 3600);

        // The same runs on day 1 are not listed again.
        assertEquals(Arrays.asList(new EdgeCheckResult(treno, 1, 0), new EdgeCheckResult(treno, 3, 0)), risultati);
    }

    @Test
    void aRunWithoutAPlannedDepartureOrArrivalIsNotChecked() {
        IDTreno treno = new IDTreno(2);
        Map<IDTreno, List<DatiPercorsoLocalita>> percorsi = new HashMap<>();
        // Station 10 has no departure and station 30 no arrival, so neither run has both times and
        // nothing is checked despite the times at station 20.
        percorsi.put(treno, Arrays.asList(
                passaggio(treno, 1, 10, null, null),
                passaggio(treno, 2, 20, 28810, 28815),
                passaggio(treno, 3, 30, null, null)));

        assertEquals(Collections.emptyList(), new RunningTimeCheckerPanel().cercaTempiFuoriLimite(
                dati(Set.of(10, 20, 30), percorsi, 0), 30, 3600));
    }
}
