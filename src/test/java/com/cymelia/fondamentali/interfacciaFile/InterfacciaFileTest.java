/*
 * Writes a ".circolato" file with one train and its simulated deviations through an
 * InterfacciaFile in write mode, then reads it back in read mode. The timetable interfaces it
 * reads against are dynamic proxies. The tests cover the trains and daily runs recovered, the
 * running time and deviations on an arc between the train's two stops, and a reader with a
 * different scenario hash that loads nothing. Each test writes its own file into the temporary
 * directory.
 */
package com.cymelia.fondamentali.interfacciaFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.graforete.DatiCircolatoPassaggio;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ".circolato" simulation files: written through InterfacciaFile in write mode, read back in
 * read mode.
 */
class InterfacciaFileTest {

    /**
     * JUnit fills this with a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    /** A timetable interface that only knows its scenario's hash. */
    private static InterfacciaOrario scenario(String hash) {
        // Every method other than hashCodeScenario returns null, so only code that asks for the
        // hash gets a real answer.
        return (InterfacciaOrario) Proxy.newProxyInstance(InterfacciaFileTest.class.getClassLoader(),
                new Class<?>[]{InterfacciaOrario.class},
                (proxy, method, args) -> method.getName().equals("hashCodeScenario") ? hash : null);
    }

    /** An interface whose methods give the answer stored under their name, or null. */
    private static <T> T risposte(Class<T> tipo, Map<String, Object> risposte) {
        // The lookup uses the method name alone and ignores the arguments; a name missing from the
        // map gives null.
        return tipo.cast(Proxy.newProxyInstance(InterfacciaFileTest.class.getClassLoader(), new Class<?>[]{tipo},
                (proxy, method, args) -> risposte.get(method.getName())));
    }

    /**
     * Builds a FERMATA stop on day 0 with only its departure time set, so its arrival stays unset.
     */
    private static TrenoTeoricoPercorso passaggio(int passaggio, int idLocalita, Integer ora) {
        TrenoTeoricoPercorso ttp = new TrenoTeoricoPercorso();
        ttp.passaggio = passaggio;
        ttp.idLocalita = idLocalita;
        ttp.tipoPassaggio = TipoPassaggio.FERMATA;
        ttp.giornataPartenza = 0;
        ttp.oraPartenza = ora;
        return ttp;
    }

    private File scriviFile(String nome) throws Exception {
        File f = dir.resolve(nome).toFile();
        // The false flag opens the file for writing; the readers below pass true.
        InterfacciaFile w = new InterfacciaFile(f, scenario("scenario-1"), false);
        DatiTrenoSingolo dts = new DatiTrenoSingolo();
        DatiCambioNumero dcn = new DatiCambioNumero();
        dcn.numero = "2101";
        dts.cambiNumero.add(dcn);
        dts.idCategoria = 4;
        LinkedList<TrenoTeoricoPercorso> percorso = new LinkedList<>();
        percorso.add(passaggio(1, 10, 8 * 3600));
        percorso.add(passaggio(2, 11, 8 * 3600 + 600));
        assertTrue(w.aggiungiTreno(dts, "ETR", percorso));
        // The id is found through the number "2101", which comes from the number change added
        // above.
        IDTrenoFile id = w.leggiIDTrenoDaNumero("2101");
        // As the reads below show, the arguments are day, passage, whether the value is an arrival
        // deviation, and the deviation: here day 0, passage 1, a departure deviation of 30.
        assertTrue(w.aggiungiOccorrenzaCircolato(id, 0, 1, false, 30));
        assertTrue(w.aggiungiOccorrenzaCircolato(id, 0, 2, true, 90));
        // Day 1 gets only an arrival deviation of -20 at passage 2, so its list starts at that
        // passage.
        assertTrue(w.aggiungiOccorrenzaCircolato(id, 1, 2, true, -20));
        assertTrue(w.salvaFile());
        return f;
    }

    @Test
    void readsBackTheTrainsAndTheirSimulatedRuns() throws Exception {
        File f = scriviFile("run.circolato");

        // The hash matches the writer's, so the file is accepted.
        InterfacciaFile r = new InterfacciaFile(f, scenario("scenario-1"), true);
        r.caricaFile();

        IDTrenoFile id = r.leggiIDTrenoDaNumero("2101");
        assertNotNull(id);
        assertEquals("2101", r.getNumeroTreno(id));
        Map<TrenoTeorico, TrenoSimulato> simulati = r.leggiCircolatoInTrenoSimulato();
        assertEquals(1, simulati.size());
        TrenoTeorico tt = simulati.keySet().iterator().next();
        assertEquals("ETR", tt.composizione);
        assertEquals(Integer.valueOf(4), tt.idClassificaTreno);
        // The missing arrival time is taken from the departure.
        assertEquals(Integer.valueOf(8 * 3600 + 600), tt.percorso.get(1).oraArrivo);

        // Runs are keyed by day, and days 0 and 1 were written, so there are two entries.
        Map<Integer, OccorrenzaTrenoSimulato> giorni = simulati.get(tt).getSimulazioniTreno();
        assertEquals(2, giorni.size());
        OccorrenzaTrenoSimulato giorno0 = giorni.get(0);
        assertEquals(2, giorno0.getListPercorso().size());
        assertEquals(1, giorno0.getListPercorso().get(0).getPassaggio());
        assertEquals(Integer.valueOf(30), giorno0.getListPercorso().get(0).getDeltaPartenza());
        assertEquals(Integer.valueOf(90), giorno0.getListPercorso().get(1).getDeltaArrivo());
        // Passage 2 on day 0 has only an arrival deviation, so its departure deviation stays null.
        assertNull(giorno0.getListPercorso().get(1).getDeltaPartenza());
        assertEquals(Integer.valueOf(-20), giorni.get(1).getListPercorso().get(0).getDeltaArrivo());
    }

    @Test
    void theLimitedRouteGivesTheRunningTimeAndDeviationsOfTheArcFromItsFirstStop() throws Exception {
        File f = scriviFile("arco.circolato");
        DatiArco arco = new DatiArco(false);
        arco.idArco = 7;
        arco.idLocalitaProvenienza = 10;
        arco.idLocalitaDestinazione = 11;
        // This reader also needs the infrastructure's arc map and the train lookup by number. The
        // proxies give arc 7, from locality 10 to 11, and the id 2101.
        InterfacciaOrario io = risposte(InterfacciaOrario.class, Map.of("hashCodeScenario", "scenario-1",
                "getInfrastruttura", risposte(Infrastruttura.class, Map.of("mapArchi", Map.of(7, arco))),
                "getTreni", risposte(Treni.class, Map.of("getIDTrenoDaNumero", new IDTreno(2101)))));
        InterfacciaFile r = new InterfacciaFile(f, io, true);
        r.caricaFile();

        IDTreno id = r.leggiIDTrenoDaNumero("2101");
        DatiCircolatoPassaggio dc = r.leggiPercorsoLimitato(Set.of(7), List.of(id), 0, 1).get(id).get(1);
        // From the departure from the first stop at 08:00 to the second stop at 08:10.
        assertEquals(600, dc.tempoDiPercorrenza);
        // These are the day-0 deviations: 30 on departure from the first stop and 90 on arrival at
        // the second.
        assertEquals(Double.valueOf(30), dc.differenzePartenza.get(0));
        assertEquals(Double.valueOf(90), dc.differenzeArrivo.get(0));
    }

    @Test
    void aFileSavedForAnotherScenarioIsNotLoaded() throws Exception {
        File f = scriviFile("altro.circolato");

        // The hash differs from the "scenario-1" the file was saved with.
        InterfacciaFile r = new InterfacciaFile(f, scenario("scenario-2"), true);
        r.caricaFile();

        assertNull(r.leggiIDTrenoDaNumero("2101"));
        assertTrue(r.leggiCircolatoInTrenoSimulato().isEmpty());
    }
}
