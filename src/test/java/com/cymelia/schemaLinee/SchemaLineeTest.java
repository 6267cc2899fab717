/*
 * Tests the line schematic and the windows that open it from a file. conL1 places line L1 with a
 * click in a new SchemaLinee window. The schematic is then saved with Serializzatore. The UIC 405
 * and UIC 406 windows reopen that file through their "Open schematic" buttons, with
 * SceltaFile.conFile answering the file chooser. Results are loaded from a file built in the test
 * and, where saved, written to a file name that does not exist yet. Each test gets a fresh
 * scenario with L1 from apri.
 */
package com.cymelia.schemaLinee;

import static com.cymelia.base.ScenarioDiProva.chiama;
import static com.cymelia.base.ScenarioDiProva.clicca;
import static com.cymelia.base.ScenarioDiProva.esegui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.schemaLinee.UIC405.UIC405;
import com.cymelia.schemaLinee.UIC406.RisultatiCompressioneTratta;
import com.cymelia.schemaLinee.UIC406.RisultatiUIC406XmlImportExport;
import com.cymelia.schemaLinee.UIC406.Tratta;
import com.cymelia.schemaLinee.UIC406.UIC406;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cyrilia.microaggr.UIC406.LineSectionResults;
import com.cyrilia.microaggr.UIC406.UIC406Configuration;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The line schematic as the window draws it: the line L1 ALFA - BETA - GAMMA chosen with "Add
 * line" and placed with a click on the drawing, saved to a file and opened again, as the UIC 405
 * and UIC 406 windows open it to group the arcs they compute on; the UIC 405 window writes the
 * results it loaded on it, and the UIC 406 window labels its arcs with them.
 */
class SchemaLineeTest {

    /**
     * Scenario with line L1 over ALFA, BETA and GAMMA, rebuilt for each test.
     */
    private ScenarioDiProva s;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterEach
    void chiudi() throws Exception {
        s.chiudi();
    }

    /** The arc groups of the schematic, each as the set of the ids of its arcs. */
    private static Set<Set<Integer>> gruppi(PanelSchemaLinee p) {
        Set<Set<Integer>> gruppi = new HashSet<>();
        for (Set<DatiArco> g : p.getRaggruppamentiArco()) {
            Set<Integer> id = new HashSet<>();
            for (DatiArco da : g) {
                id.add(da.idArco);
            }
            gruppi.add(id);
        }
        return gruppi;
    }

    /** The schematic of a new window with the line L1 placed by a click on the drawing. */
    private PanelSchemaLinee conL1() throws Exception {
        PanelSchemaLinee p = chiama(() -> new SchemaLinee(s.trenoBase)).prm;
        // The fields and the click are set on the event thread through esegui, before the panel is
        // returned to the test.
        esegui(() -> {
            // As "Add line" leaves it on OK: the line to place, in its own direction.
            p.idLineaDaInserire = s.idLinea;
            p.lineaDaInserireRovescia = false;
            // One left click at 100,100, dispatched straight to the panel, places the pending line
            // there.
            p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON1));
        });
        return p;
    }

    @Test
    void aLinePlacedOnTheSchematicGroupsItsArcsBetweenStationsAndIsReadBackFromItsFile() throws Exception {
        PanelSchemaLinee p = conL1();

        Set<Integer> stazioni = Set.of(s.id("ALFA"), s.id("BETA"), s.id("GAMMA"));
        // One group per stretch between stations, with the arcs of both directions.
        Set<Set<Integer>> attesi = Set.of(
                Set.of(s.arco("ALFA", "BETA").idArco, s.arco("BETA", "ALFA").idArco),
                Set.of(s.arco("BETA", "GAMMA").idArco, s.arco("GAMMA", "BETA").idArco));
        // Only the three stations are the main localities of the schematic.
        assertEquals(stazioni, p.getLocalitaPrincipali());
        assertEquals(attesi, gruppi(p));

        File file = Files.createTempFile("schema", ".sl").toFile();
        assertTrue(Serializzatore.salva(file, p));
        SchemaLinee riaperto = chiama(() -> new SchemaLinee(s.trenoBase));
        // carica returns an int code; the boxed result of chiama is cast, and NO_ERR means the
        // file loaded into the reopened window's panel.
        assertEquals(Serializzatore.NO_ERR, (int) chiama(() -> Serializzatore.carica(file, riaperto.prm, s.io)));
        assertEquals(stazioni, riaperto.prm.getLocalitaPrincipali());
        assertEquals(attesi, gruppi(riaperto.prm));
    }

    @Test
    void uic405SaysSoWhenItHasWrittenTheResults() throws Exception {
        // Each station laid out, the arcs to ALFA on one side and those to GAMMA on the other.
        for (String stazione : List.of("ALFA", "BETA", "GAMMA")) {
            Set<DatiArcoLocalita> lati = new HashSet<>();
            for (DatiArco da : s.io.getInfrastruttura().mapArchi().values()) {
                // altra is the locality at the other end of the arc, or -1 when the arc does not
                // touch this station.
                int altra = da.idLocalitaProvenienza == s.id(stazione) ? da.idLocalitaDestinazione : da.idLocalitaDestinazione == s.id(stazione) ? da.idLocalitaProvenienza : -1;
                if (altra != -1) {
                    DatiArcoLocalita dal = new DatiArcoLocalita();
                    dal.idArco = da.idArco;
                    dal.idLocalita = s.id(stazione);
                    // The side follows name order: for BETA, ALFA sorts before it and goes to S,
                    // while GAMMA sorts after it and goes to D.
                    dal.lato = s.nomeLocalita(altra).compareTo(stazione) < 0 ? DatiArcoLocalita.LatoStazione.S : DatiArcoLocalita.LatoStazione.D;
                    // posizione counts the entries already added, so the entries of a station are
                    // numbered 0, 1 and so on.
                    dal.posizione = lati.size();
                    lati.add(dal);
                }
            }
            // The side data of the station is replaced by the set just built.
            s.io.getInfrastruttura().modificaDatiArcoLocalita(s.id(stazione), lati);
        }
        s.collezione("Base");
        s.famiglia("FA", 1000, ScenarioDiProva.ore(8, 0), 3600, 2, "ALFA 00:00", "BETA 00:10 00:11", "GAMMA 00:20");
        File schema = Files.createTempFile("schema", ".sl").toFile();
        assertTrue(Serializzatore.salva(schema, conL1()));
        File letti = Files.createTempFile("letti", ".uicres").toFile();
        String riga = "ALFA;BETA;L1;Single track;4;10;70;3;10;70;2024-01-08;7;2;0.67;0.67;0.5;Scenario di prova";
        // The file is a header line followed by one semicolon-separated result row.
        Files.writeString(letti.toPath(), "From;To;...\n" + riga + "\n");
        // The nanoTime name is chosen so that no file by that name exists before "Save results"
        // writes it.
        File scritti = new File(letti.getParentFile(), "scritti" + System.nanoTime() + ".uicres");

        UIC405 finestra = chiama(() -> new UIC405(s.trenoBase));
        // conFile answers the file chooser opened by the click with the given file.
        SceltaFile.conFile(() -> clicca(finestra.getContentPane(), "Open schematic"), schema);
        SceltaFile.conFile(() -> clicca(finestra.getContentPane(), "Load results"), letti);
        SceltaFile.conFile(() -> clicca(finestra.getContentPane(), "Save results"), scritti);
        // Once the file is written its message shows, and the event thread answers behind it.
        List<String> messaggi = chiama(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .map(w -> ScenarioDiProva.trova((JDialog) w, JTextArea.class)).filter(t -> t != null).map(JTextArea::getText).collect(Collectors.toList()));

        // The row after the header comes back exactly as it was loaded.
        assertEquals(riga, Files.readAllLines(scritti.toPath()).get(1));
        assertEquals(List.of("File written."), messaggi);
    }

    @Test
    void uic406LabelsASectionWithItsOccupancyAndCapacityConsumptionInPercent() throws Exception {
        s.treno("9901", "ALFA 06:10", "BETA 06:20");
        File schema = Files.createTempFile("schema", ".sl").toFile();
        assertTrue(Serializzatore.salva(schema, conL1()));
        DatiArco ab = s.arco("ALFA", "BETA");
        Map<Integer, DatiLocalita> localita = s.io.getInfrastruttura().mapLocalita();
        // The section ALFA-BETA on L1, with ALFA to BETA as its direct arc and BETA to ALFA as its
        // inverse arc.
        Tratta tratta = new Tratta(localita.get(s.id("ALFA")), localita.get(s.id("BETA")), s.io.getInfrastruttura().mapLinee().get(s.idLinea), List.of(ab), List.of(s.arco("BETA", "ALFA")));
        // The interval runs from 6 * 3600 to 7 * 3600 seconds, that is 06:00 to 07:00, the hour in
        // which train 9901 runs.
        UIC406Configuration config = new UIC406Configuration(false, 6 * 3600, 7 * 3600, 0.25);
        File risultati = Files.createTempFile("risultati", ".uic406res").toFile();
        // ALFA to BETA 600 s of the hour, plus 25 %: occupancy 600 / 3600 = 16.7 %, consumption 750 / 3600 = 20.8 %.
        RisultatiUIC406XmlImportExport.toXml(risultati.getPath(), config, s.trenoBase.datiScenario.timeIntervalForDayIndexAndHours(0, 6, 1), false,
                List.of(new RisultatiCompressioneTratta(tratta, new LineSectionResults(config, null, 600, new ArrayList<>(List.of("9901@2024-01-01")), null),
                        new LineSectionResults(config, null, 0, new ArrayList<>(), null))), s.tipoCodice);

        UIC406 finestra = chiama(() -> new UIC406(s.trenoBase));
        SceltaFile.conFile(() -> clicca(finestra.getContentPane(), "Open schematic"), schema);
        SceltaFile.conFile(() -> clicca(finestra.getContentPane(), "Load results"), risultati);
        PanelSchemaLinee p = ScenarioDiProva.trova(finestra.getContentPane(), PanelSchemaLinee.class);
        List<EtichettaArcoSchema> etichette = new ArrayList<>();
        // The labels are collected on the event thread; a label kind that an arc does not use is
        // null and is skipped below.
        esegui(() -> p.mapArchiMesoInseriti.values().forEach(as -> etichette.addAll(Arrays.asList(as.etichettaBinarioSemplice, as.etichettaDiretta, as.etichettaInversa))));
        // The label keeps its text to itself.
        Field testo = EtichettaArcoSchema.class.getDeclaredField("testo");
        testo.setAccessible(true);
        Set<Object> testi = new HashSet<>();
        for (EtichettaArcoSchema eas : etichette) {
            if (eas != null) {
                testi.add(testo.get(eas));
            }
        }

        // Each label reads as train count, occupancy and consumption; the set merges the labels
        // that read "0 / 0% / 0%".
        assertEquals(Set.of("1 / 16.7% / 20.8%", "0 / 0% / 0%"), testi);
    }

    @Test
    void uic406SavesTheResultsItLoadedAndSaysSo() throws Exception {
        s.treno("9902", "ALFA 06:30", "BETA 06:40");
        File schema = Files.createTempFile("schema", ".sl").toFile();
        assertTrue(Serializzatore.salva(schema, conL1()));
        Map<Integer, DatiLocalita> localita = s.io.getInfrastruttura().mapLocalita();
        Tratta tratta = new Tratta(localita.get(s.id("ALFA")), localita.get(s.id("BETA")), s.io.getInfrastruttura().mapLinee().get(s.idLinea), List.of(s.arco("ALFA", "BETA")), List.of(s.arco("BETA", "ALFA")));
        UIC406Configuration config = new UIC406Configuration(false, 6 * 3600, 7 * 3600, 0.25);
        File risultati = Files.createTempFile("risultati", ".uic406res").toFile();
        // Results with the same shape as the labelling test, here for train 9902.
        RisultatiUIC406XmlImportExport.toXml(risultati.getPath(), config, s.trenoBase.datiScenario.timeIntervalForDayIndexAndHours(0, 6, 1), false,
                List.of(new RisultatiCompressioneTratta(tratta, new LineSectionResults(config, null, 600, new ArrayList<>(List.of("9902@2024-01-01")), null),
                        new LineSectionResults(config, null, 0, new ArrayList<>(), null))), s.tipoCodice);
        // A fresh name, so the exists check below proves "Save results" created the file.
        File scritti = new File(risultati.getParentFile(), "scritti" + System.nanoTime() + ".uic406res");

        UIC406 finestra = chiama(() -> new UIC406(s.trenoBase));
        SceltaFile.conFile(() -> clicca(finestra.getContentPane(), "Open schematic"), schema);
        SceltaFile.conFile(() -> clicca(finestra.getContentPane(), "Load results"), risultati);
        SceltaFile.conFile(() -> clicca(finestra.getContentPane(), "Save results"), scritti);
        List<String> messaggi = chiama(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .map(w -> ScenarioDiProva.trova((JDialog) w, JTextArea.class)).filter(t -> t != null).map(JTextArea::getText).collect(Collectors.toList()));

        assertTrue(scritti.exists());
        assertEquals(List.of("File written."), messaggi);
    }

    @Test
    void aCancelledLabelEditLeavesTheLabelAsItWas() throws Exception {
        SchemaLinee finestra = chiama(() -> new SchemaLinee(s.trenoBase));
        EtichettaSchema etichetta = new EtichettaSchema(finestra.prm, new Point2D.Double(), "Deposito");
        // The label is passed inside its own set; the editor works on that set.
        JDialogEditorEtichetta editor = chiama(() -> new JDialogEditorEtichetta(finestra, false, new HashSet<>(Set.of(etichetta)), true));
        esegui(() -> {
            // Text is typed and the edit is then cancelled, so the field's new value never reaches
            // the label.
            ScenarioDiProva.trova(editor.getContentPane(), PlaceHolderTextField.class).setText("Officina");
            clicca(editor.getContentPane(), "Cancel");
        });

        assertEquals("Deposito", etichetta.getTesto());
    }
}
