/*
 * Pairs a Tratta with its compression results for the straight direction and, optionally, the
 * inverse direction, which may be null and set later; calcolaTreniPerArco turns the train IDs in
 * those results into counts per arc.
 */
package com.cymelia.schemaLinee.UIC406;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cyrilia.microaggr.UIC406.LineSectionResults;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RisultatiCompressioneTratta {
    private final Tratta tratta;
    private final LineSectionResults resultsDritti;
    /**
     * Not final: set by the three-argument constructor or setResultsInversi, null otherwise.
     */
    private LineSectionResults resultsInversi;

    public RisultatiCompressioneTratta(Tratta tratta, LineSectionResults resultsDritti, LineSectionResults resultsInversi) {
        this.tratta = tratta;
        this.resultsDritti = resultsDritti;
        this.resultsInversi = resultsInversi;
    }

    public RisultatiCompressioneTratta(Tratta tratta, LineSectionResults resultsDritti) {
        this.tratta = tratta;
        this.resultsDritti = resultsDritti;
        this.resultsInversi = null;
    }

    public void setResultsInversi(LineSectionResults resultsInversi) {
        this.resultsInversi = resultsInversi;
    }

    public Tratta getTratta() {
        return tratta;
    }

    public LineSectionResults getResultsDritti() {
        return resultsDritti;
    }

    public LineSectionResults getResultsInversi() {
        return resultsInversi;
    }

    /**
     * Skips a null result, maps each train ID to its IDTreno and walks that train's whole route,
     * counting every arc it uses, not only the tratta's arcs; route points without arc data are
     * skipped. A train listed in both results counts twice, and two trains both running arcs 10
     * and 11 give 10=2, 11=2.
     */
    public Map<IDatiArco, Integer> calcolaTreniPerArco(InterfacciaOrario interfacciaOrario, Map<Integer, ? extends IDatiArco> mapArchi, Map<String, IDTreno> nomeTrenoModelloToIDTreno) {
        Map<IDatiArco, Integer> ret = new HashMap<>();
        for (LineSectionResults res : Arrays.asList(resultsDritti, resultsInversi)) {
            if (Objects.nonNull(res)) {
                for (String trainId : res.getTrainIds()) {
                    IDTreno idTreno = nomeTrenoModelloToIDTreno.get(trainId);
                    for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
                        if (dpl.datiPercorsoArco != null) {
                            int idArco = dpl.datiPercorsoArco.idArco;
                            IDatiArco da = mapArchi.get(idArco);
                            ret.merge(da, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        return ret;
    }

}
