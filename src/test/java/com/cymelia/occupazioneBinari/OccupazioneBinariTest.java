/*
 * Tests the track occupation at GAMMA and the automatic turnarounds built from it. Each test gets
 * a fresh scenario with two tracks at GAMMA, four trains and their placements, plus a new
 * OccupazioneBinari. apriGamma selects GAMMA for six hours from 06:00 and returns the panel of the
 * open window; occupazione finds the occupation that holds a train. The tests check single
 * arrivals and departures, the turnaround giriAutomaticiFree stores and its display after
 * reopening, updates after another station's window closes, and the offset stored by the move
 * editor.
 */
package com.cymelia.occupazioneBinari;

import static com.cymelia.base.ScenarioDiProva.ore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Track occupation at GAMMA as the OccupazioneBinari window computes it, and the automatic
 * turnarounds built from it: ETR 101 ends at 08:25 on track 1, ETR 102 leaves at 08:50 from
 * track 2, ETR 103 leaves at 08:30 (before the 10 minutes ETR needs to turn) and ALE 201 ends at
 * 08:35 with no ALE leaving after it.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OccupazioneBinariTest {

    /**
     * Set again before each test, because tests place trains and create turnarounds and moves that
     * would carry over.
     */
    private ScenarioDiProva s;
    private IDatiComposizione ale;
    private int binarioGamma1;
    private int binarioGamma2;
    private OccupazioneBinari ob;
    private IDTreno t101;
    private IDTreno t102;
    private IDTreno t103;
    private IDTreno t201;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-01-31", false).datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.collezione("Base");
        ale = s.composizione("ALE");
        // ETR turns in 10 minutes at least.
        s.composizione.setTempoMinimoDiInversione(600);
        binarioGamma1 = s.binario("GAMMA", "1", 1);
        binarioGamma2 = s.binario("GAMMA", "2", 2);
        t101 = s.treno("101", s.composizione, s.id("ALFA"), -1, ore(8, 0), s.id("BETA"), ore(8, 10), ore(8, 12), s.id("GAMMA"), ore(8, 25), -1);
        t102 = s.treno("102", s.composizione, s.id("GAMMA"), -1, ore(8, 50), s.id("BETA"), ore(9, 3), ore(9, 5), s.id("ALFA"), ore(9, 15), -1);
        t103 = s.treno("103", s.composizione, s.id("GAMMA"), -1, ore(8, 30), s.id("BETA"), ore(8, 43), ore(8, 45), s.id("ALFA"), ore(8, 55), -1);
        t201 = s.treno("201", ale, s.id("ALFA"), -1, ore(8, 5), s.id("BETA"), ore(8, 15), ore(8, 17), s.id("GAMMA"), ore(8, 35), -1);
        // ETR 101 alone stands on track 1; the other three trains stand on track 2.
        s.piazza(t101, s.id("GAMMA"), binarioGamma1);
        s.piazza(t102, s.id("GAMMA"), binarioGamma2);
        s.piazza(t103, s.id("GAMMA"), binarioGamma2);
        s.piazza(t201, s.id("GAMMA"), binarioGamma2);
        // Closed in chiudi before the scenario, each test gets its own instance.
        ob = new OccupazioneBinari(s.trenoBase);
    }

    @AfterEach
    void chiudi() throws Exception {
        ob.close();
        s.chiudi();
    }

    /** Opens the window of GAMMA from 06:00 for 6 hours of the first day, as the menus do. */
    private OccupazioneBinariPanel apriGamma() {
        IDatiLocalita gamma = s.io.getInfrastruttura().mapLocalita().get(s.id("GAMMA"));
        ob.setSelezione(gamma, 6, 6, 0, s.tipoCodice);
        for (Window w : Window.getWindows()) {
            if (w instanceof OccupazioneBinariForm && w.isDisplayable()) {
                return ((OccupazioneBinariForm) w).occupazioneBinariPanel;
            }
        }
        throw new AssertionError("no window for GAMMA");
    }

    /**
     * Searches arrival descriptors first, then departure descriptors, and returns the first
     * occupation that mentions the train, or null. A turnaround occupation holds both trains, so
     * both lookups return the same object.
     */
    private static DatiOccupazioneBinario occupazione(OccupazioneBinariPanel p, IDTreno idTreno) {
        for (DatiOccupazioneBinario dob : p.listaOccupazioniBinario) {
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                if (idTreno.equals(dt.trenoPassaggio.idTreno)) {
                    return dob;
                }
            }
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                if (idTreno.equals(dt.trenoPassaggio.idTreno)) {
                    return dob;
                }
            }
        }
        return null;
    }

    @Test
    void eachTrainHoldsItsTrackAndATurnaroundJoinsArrivalAndDepartureOnOneTrack() throws Exception {
        OccupazioneBinariPanel p = apriGamma();

        DatiOccupazioneBinario arrivo101 = occupazione(p, t101);
        assertNotNull(arrivo101);
        assertTrue(arrivo101.isArrivoSingolo());
        assertEquals(binarioGamma1, arrivo101.idBinarioPiazzamento);
        assertEquals(ore(8, 25), arrivo101.descrittoreArrivo.getFirst().ora);
        assertTrue(occupazione(p, t102).isPartenzaSingola());
        assertEquals(binarioGamma2, occupazione(p, t102).idBinarioPiazzamento);

        // Automatic turnarounds on the tracks chosen in the window (here both tracks of GAMMA).
        p.binariSelezionati = new HashSet<>(List.of(binarioGamma1, binarioGamma2));
        ob.giriAutomaticiFree(p.listaOccupazioniBinario);

        Set<DatiTrenoCorrispondente> giri = s.io.getManovre().getGiroTreniLoc(s.id("GAMMA"));
        // Only 101 pairs up: it arrives at 08:25 and 102 leaves at 08:50, 25 minutes later, which
        // is more than 10. 103 leaves at 08:30, only 5 minutes after. 201 is ALE, and no ALE
        // leaves after it.
        assertEquals(1, giri.size());
        DatiTrenoCorrispondente giro = giri.iterator().next();
        assertEquals(Set.of(t101), giro.idTreniInArrivo.stream().map(TrenoPassaggioCorrispondenza::getIDTreno).collect(Collectors.toSet()));
        assertEquals(Set.of(t102), giro.idTreniInPartenza.stream().map(TrenoPassaggioCorrispondenza::getIDTreno).collect(Collectors.toSet()));

        // Reloaded, the window shows the turnaround as a single occupation of the arriving train's
        // track, from 08:25 to 08:50.
        p = apriGamma();
        DatiOccupazioneBinario turno = occupazione(p, t101);
        assertEquals(turno, occupazione(p, t102));
        // The shared occupation is on track 1, the track of arriving 101, although 102 was placed
        // on track 2.
        assertEquals(binarioGamma1, turno.idBinarioPiazzamento);
        assertEquals(ore(8, 50), turno.descrittorePartenza.getLast().ora);
        assertTrue(occupazione(p, t103).isPartenzaSingola());
        assertTrue(occupazione(p, t201).isArrivoSingolo());
    }

    @Test
    void closingOneStationWindowLeavesTheWindowsOpenedAfterItUpdated() throws Exception {
        // Only this test gives ALFA a track, so 101 can be placed there later.
        int binarioAlfa1 = s.binario("ALFA", "1", 1);
        apriGamma();
        ob.setSelezione(s.io.getInfrastruttura().mapLocalita().get(s.id("ALFA")), 6, 6, 0, s.tipoCodice);
        OccupazioneBinariForm gamma = null;
        OccupazioneBinariPanel alfa = null;
        // Sorts the two open windows by their location: GAMMA's form is closed later, and ALFA's
        // panel is checked.
        for (Window w : Window.getWindows()) {
            if (w instanceof OccupazioneBinariForm && w.isDisplayable()) {
                OccupazioneBinariPanel p = ((OccupazioneBinariForm) w).occupazioneBinariPanel;
                if (p.getLocalita().getID() == s.id("GAMMA")) {
                    gamma = (OccupazioneBinariForm) w;
                } else {
                    alfa = p;
                }
            }
        }
        assertNotNull(alfa);
        // A lambda needs an effectively final variable, and gamma is assigned inside the loop.
        OccupazioneBinariForm chiusa = gamma;
        // The user closes GAMMA's window, opened first, then places ETR 101 at ALFA.
        ScenarioDiProva.esegui(() -> chiusa.dispatchEvent(new WindowEvent(chiusa, WindowEvent.WINDOW_CLOSING)));
        s.piazza(t101, s.id("ALFA"), binarioAlfa1);
        // An empty task through esegui lets the work queued by the placement run before the check.
        ScenarioDiProva.esegui(() -> { });

        // The ALFA window, opened after GAMMA's, still follows the placement made after GAMMA's
        // window was closed.
        assertEquals(binarioAlfa1, occupazione(alfa, t101).idBinarioPiazzamento);
    }

    @Test
    void theOffsetFromTheTrainEditedOnTheSecondTabIsStored() throws Exception {
        DatiTrenoCorrispondente giro = s.io.getManovre().creaGiroTreni();
        giro.idLocalita = s.id("GAMMA");
        // Pass 3 is GAMMA for 201 (ALFA, BETA, GAMMA), and pass 1 is GAMMA for 102, which starts
        // there.
        giro.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(t201, 3, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true));
        giro.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(t102, 1, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, true));
        s.io.getManovre().setGiroTreni(giro);
        // A move leaving the track 10 minutes after ALE 201 arrives.
        DatiManovra dm = new DatiManovra();
        dm.idCorrispondenza = giro.getIDCorrispondenza();
        // The move starts 10 minutes after pass 3 of ALE 201; the dialog shows this as 00:10:00.
        dm.setDeltaInizio(ore(0, 10), t201, 3, true);
        dm.durataManovra = ore(0, 5);
        dm.idComposizione = ale.getID();
        dm.idLocalitaDeposito = s.id("GAMMA");
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.occupazioneBinari.testi", TrenoMain.lingua);
        EditorManovraDialog d = ScenarioDiProva.chiama(() -> new EditorManovraDialog(null, s.io, testi, dm, null, 0, true, s.tipoCodice, Set.of(s.id("GAMMA"))));
        ScenarioDiProva.esegui(() -> {
            // The offset field is found by its current text, 00:10:00, and set to 15 minutes.
            ScenarioDiProva.componente(d, JTextField.class, f -> "00:10:00".equals(f.getText())).setText("00:15:00");
            ScenarioDiProva.clicca(d, testi.getString("Generic.OK"));
        });
        // The new offset is written into dm, still counted from 201, and the move is stored under
        // the turnaround.
        assertEquals(ore(0, 15), dm.getDeltaInizioRispettoTreno());
        assertEquals(t201, dm.getTrenoPassaggio().getIDTreno());
        assertTrue(s.io.getManovre().getManovre(giro.getIDCorrispondenza()).contains(dm));
    }
}
