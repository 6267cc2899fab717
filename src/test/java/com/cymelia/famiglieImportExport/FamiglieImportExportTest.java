/*
 * The class opens one scenario with stations ALFA, BETA and GAMMA on a single line and closes it
 * after all tests. creaFamiglia builds a three-stop family with its cadence, category, composition
 * and daily service period, and saves it. Each test exports that family to a temporary XML file by
 * calling the thread's doInBackground directly, deletes the family and saves, then imports the
 * file with ImportFamiglie through an ImportaFamiglieFrame. A final save checks that the recreated
 * family can be stored.
 */
package com.cymelia.famiglieImportExport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The families export and import: a family written by the export thread of EsportaFamiglieFrame
 * is created again from its file by ImportFamiglie, as ImportaFamiglieFrame runs it.
 */
class FamiglieImportExportTest {

    private static ScenarioDiProva s;
    /**
     * Null until the first call to creaFamiglia, which creates the service period; every later
     * family, whichever test makes it, reuses the same one.
     */
    private static IDatiPeriodicitaServizio dps;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Builds one stop of the route. When a next station is given, it also attaches the arc to that
     * station, its reverse arc, and a minimum running time of 600 seconds. The last stop passes
     * null and so gets no arc.
     */
    private static DatiFamigliaPercorsoLocalita passaggio(int passaggio, int idLocalita, Integer arrivo, Integer partenza, TipoPassaggio tipo, Integer idLocalitaSuccessiva) {
        DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
        dfpl.passaggio = passaggio;
        dfpl.idLocalita = idLocalita;
        dfpl.oraArrivo = arrivo;
        dfpl.oraPartenza = partenza;
        dfpl.tipoPassaggio = tipo;
        if (idLocalitaSuccessiva != null) {
            dfpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
            dfpl.datiFamigliaPercorsoArco.passaggio = passaggio;
            dfpl.datiFamigliaPercorsoArco.idArco = s.idArco(idLocalita, idLocalitaSuccessiva);
            dfpl.datiFamigliaPercorsoArco.idArcoInverso = s.idArco(idLocalitaSuccessiva, idLocalita);
            dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 600;
        }
        return dfpl;
    }

    /**
     * A family ALFA 06:00 - BETA 06:10/06:12 - GAMMA 06:22, every hour, 3 trains, running every
     * day, category REG, trainset ETR.
     */
    private static int creaFamiglia(String descrizione) throws Exception {
        int idFamiglia = s.io.getFamiglie().creaNuovaFamiglia();
        s.io.getFamiglie().setDescrizioneFamiglia(idFamiglia, descrizione);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();
        // Times are seconds from midnight: ALFA departs at 21600, BETA arrives at 22200 and leaves
        // at 22320, and GAMMA arrives at 22920.
        percorso.add(passaggio(1, s.id("ALFA"), null, 6 * 3600, TipoPassaggio.PARTENZA, s.id("BETA")));
        percorso.add(passaggio(2, s.id("BETA"), 6 * 3600 + 600, 6 * 3600 + 720, TipoPassaggio.FERMATA, s.id("GAMMA")));
        percorso.add(passaggio(3, s.id("GAMMA"), 6 * 3600 + 1320, null, TipoPassaggio.ARRIVO, null));
        for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
            dfpl.idFamiglia = idFamiglia;
        }
        s.io.getFamiglie().setPercorsoFamiglia(idFamiglia, percorso);
        s.io.getFamiglie().setCadenzaFamiglia(idFamiglia, 3600);
        s.io.getFamiglie().setCategoriaFamiglia(idFamiglia, s.io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(s.tipoCodice, "REG").getID());
        s.io.getFamiglie().setPartenzaPrimoTreno(idFamiglia, 6 * 3600);
        s.io.getFamiglie().setNumeroCorse(idFamiglia, 3);
        // The symmetric start time is set, but with zero symmetric runs no return trains are
        // expected.
        s.io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamiglia, 7 * 3600);
        s.io.getFamiglie().setNumeroCorseSimmetrico(idFamiglia, 0);
        s.io.getFamiglie().setCollezioneFamiglia(idFamiglia, 0);
        List<IDatiCambioComposizioneFamiglia> composizioni = new LinkedList<>();
        // A single composition change from passage 1, the first stop, so the whole route runs with
        // ETR.
        composizioni.add(new DatiCambioComposizioneFamiglia(1, null, s.io.getDatiComuni().getComposizioni().getComposizioneDaNome("ETR", s.tipoCodice)));
        s.io.getFamiglie().setComposizioneFamiglia(idFamiglia, composizioni);
        // The service period is created with the first family and shared by the next ones.
        if (dps == null) {
            dps = s.io.getPeriodicita().creaPeriodicitaServizio("Giornaliero", "GG");
            DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
            // One flag per weekday, all set, so the code runs every day.
            dpc.codice = new boolean[]{true, true, true, true, true, true, true};
            dps.addPeriodicitaCodici(dpc);
        }
        DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
        dpf.idFamiglia = idFamiglia;
        dpf.daPassaggio = 1;
        dpf.idServizio = dps.getId();
        s.io.getFamiglie().setPeriodicitaFamiglia(new LinkedList<>(List.of(dpf)));
        // The family must be saved before it is returned, since the export reads it back from the
        // saved data.
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
        return idFamiglia;
    }

    @Test
    void anExportedFamilyIsCreatedAgainFromItsFile() throws Exception {
        int idFamiglia = creaFamiglia("F1");
        File file = File.createTempFile("famiglie", ".xml");
        ExportFamiglieThread export = new ExportFamiglieThread(s.io, null, file.getPath(), s.tipoCodice, Collections.singleton(idFamiglia));
        // doInBackground runs on the test thread, with no worker, and a null result is what the
        // test expects from a successful export.
        assertNull(export.doInBackground());
        s.io.getFamiglie().eliminaFamiglie(Set.of(idFamiglia));
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
        // The family is deleted and saved first, so a family found later can only have come from
        // the file.
        assertNull(s.io.getFamiglie().getFamigliaDaDescrizione("F1"));

        ImportaFamiglieFrame frame = new ImportaFamiglieFrame(s.trenoBase);
        // The set limits the import to family F1; the other test passes null instead.
        ImportFamiglie imp = new ImportFamiglie(s.io, file.getPath(), frame, s.tipoCodice, true, Set.of("F1"));
        imp.esegui();
        ScenarioDiProva.rilascia(frame);
        assertEquals(List.of(), imp.getListErrori());
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());

        Integer importata = s.io.getFamiglie().getFamigliaDaDescrizione("F1");
        assertNotNull(importata);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = s.io.getFamiglie().getPercorsoFamiglia(importata);
        assertEquals(3, percorso.size());
        assertEquals(s.id("ALFA"), percorso.get(0).idLocalita);
        assertEquals(s.id("GAMMA"), percorso.get(2).idLocalita);
        // The family keeps its times from the departure of its first train.
        assertEquals(720, percorso.get(1).oraPartenza);
        // Adding the relative 720 of BETA to this 21600 gives back the 22320 departure that was
        // exported.
        assertEquals(6 * 3600, s.io.getFamiglie().getPartenzaPrimoTreno(importata));
        assertEquals(3600, s.io.getFamiglie().getCadenzaFamiglia(importata));
        // Three trains, matching the setNumeroCorse(3) of the exported family.
        assertEquals(3, s.io.getFamiglie().getTreniFamiglia(importata).size());
        assertEquals("GG", s.io.getPeriodicita().getPeriodicitaServizio(s.io.getFamiglie().getPeriodicitaFamiglia(importata).getFirst().idServizio).getNomeBreve());
        assertTrue(s.io.getFamiglie().getComposizioneFamiglia(importata).get(0).getComposizione().getDescrizione(s.tipoCodice).equals("ETR"));
    }

    @Test
    void withNoFamilyChosenEveryFamilyOfTheFileIsImported() throws Exception {
        int idFamiglia = creaFamiglia("F2");
        File file = File.createTempFile("famiglie", ".xml");
        assertNull(new ExportFamiglieThread(s.io, null, file.getPath(), s.tipoCodice, Collections.singleton(idFamiglia)).doInBackground());
        s.io.getFamiglie().eliminaFamiglie(Set.of(idFamiglia));
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());

        // As the import window runs it when Import is pressed before the file is read.
        ImportaFamiglieFrame frame = new ImportaFamiglieFrame(s.trenoBase);
        // The chosen set is null, so every family in the file is imported, F2 included.
        ImportFamiglie imp = new ImportFamiglie(s.io, file.getPath(), frame, s.tipoCodice, true, null);
        imp.esegui();
        ScenarioDiProva.rilascia(frame);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
        assertNotNull(s.io.getFamiglie().getFamigliaDaDescrizione("F2"));
    }
}
