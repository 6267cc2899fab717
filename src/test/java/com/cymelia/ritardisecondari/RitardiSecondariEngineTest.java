/*
 * Tests the secondary-delay engine and the classes around it: raw and processed running data,
 * storing and reading back attributed delays, the table model and the window. One scenario and one
 * engine run are set up once in calcola and shared by every test. Several tests query the run's
 * result rse.gr or the rows stored for the two trains in the database. Tests that need more trains
 * add them to the shared scenario, and a test that switches scenario switches back in a finally
 * block. chiudi closes the scenario after all tests.
 */
package com.cymelia.ritardisecondari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.TrenoCorrispondente;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Secondary delays (Analysis > secondary delays): the engine run as the window's worker runs it,
 * on two trains that follow each other on ALFA - BETA - GAMMA five minutes apart. On 2024-01-01 the
 * first leaves BETA 4 minutes late; the second, ready on time, can only follow it onto the section
 * 3 minutes late. Its delay is secondary, caused by the first train; the first train's is primary.
 */
class RitardiSecondariEngineTest {

    /**
     * Scenario shared by all tests; the helpers read its connection, place and track ids and
     * selected scenario, so a test that selects another scenario must select this one back.
     */
    private static ScenarioDiProva s;
    /**
     * Ids of trains 9901 and 9902, created in calcola and looked up by the later tests.
     */
    private static IDTreno primo;
    private static IDTreno secondo;
    /**
     * Engine run once on the two trains for day 0; its gr holds the per-passage results that the
     * tests query.
     */
    private static RitardiSecondariEngine rse;

    @BeforeAll
    static void calcola() throws Exception {
        // Opens the scenario with a line through ALFA, BETA and GAMMA; treno and the id lookups
        // depend on these three place names.
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        primo = treno("9901", 0);
        secondo = treno("9902", 300);
        // Primo is on time at ALFA and leaves BETA 240 s late, at 08:16 instead of 08:12, staying
        // 240 s late to GAMMA; passages 1 to 3 follow the route order ALFA, BETA, GAMMA.
        circolato(primo, 1, null, 0);
        circolato(primo, 2, 0, 240);
        circolato(primo, 3, 240, null);
        // Secondo, planned 300 s behind, arrives at BETA on time but leaves 180 s late, at 08:20
        // instead of 08:17, which is 240 s after primo's actual departure, the maximum separation
        // passed below.
        circolato(secondo, 1, null, 0);
        circolato(secondo, 2, 0, 180);
        circolato(secondo, 3, 180, null);

        // The planned timetable is built after all running rows are inserted; the engine gets it,
        // its network and a running-data reader over it.
        PianificatoTreni pt = new PianificatoTreni(s.io, s.trenoBase);
        rse = new RitardiSecondariEngine(s.trenoBase, s.io, pt, pt.getRete(), new CircolatoTreni(s.io, s.trenoBase, pt));
        // The window's defaults: threshold 10 s, track occupation 60 s, maximum separation 240 s,
        // maximum turnback 300 s; no filter.
        rse.calcolaRitardiSecondari(10, 60, 240, 300, Set.of(0), false, false, -1, -1, -1, -1, null,
                EnumSet.allOf(DayOfWeek.class));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A train ALFA - BETA (stop) - GAMMA leaving ALFA at 08:00 plus the shift. */
    private static IDTreno treno(String numero, int spostamento) throws Exception {
        // Times are seconds after midnight: with shift 300 the train leaves ALFA at 28800 + 300 =
        // 29100 (08:05), stops at BETA 08:15 - 08:17 and reaches GAMMA at 08:30.
        int t = 8 * 3600 + spostamento;
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        percorso.add(passaggio(s.id("ALFA"), null, t, TipoPassaggio.PARTENZA));
        percorso.add(passaggio(s.id("BETA"), t + 600, t + 720, TipoPassaggio.FERMATA));
        percorso.add(passaggio(s.id("GAMMA"), t + 1500, null, TipoPassaggio.ARRIVO));
        // Only the first two passages get an arc, each to the next place; GAMMA, the last, has
        // none.
        for (int i = 0; i < 2; i++) {
            percorso.get(i).datiPercorsoArco = new DatiPercorsoArco();
            percorso.get(i).datiPercorsoArco.idArco = s.idArco(percorso.get(i).idLocalita, percorso.get(i + 1).idLocalita);
        }
        // The save must return OK for the test to go on; the running rows inserted later refer to
        // this train's id.
        IDTreno idTreno = s.io.getTreni().creaNuovoTreno(numero, percorso);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
        return idTreno;
    }

    private static DatiPercorsoLocalita passaggio(int idLocalita, Integer arrivo, Integer partenza, TipoPassaggio tipo) {
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idLocalita = idLocalita;
        dpl.oraArrivo = arrivo;
        dpl.oraPartenza = partenza;
        dpl.tipoPassaggio = tipo;
        return dpl;
    }

    /** Running data of day 0 (2024-01-01): arrival and departure deviations in seconds. */
    private static void circolato(IDTreno idTreno, int passaggio, Integer arrivo, Integer partenza) throws Exception {
        // Every row is for day 0 of the currently selected scenario; deviations are seconds late.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolato\""
                + " (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDScenario\") VALUES (?, ?, 0, ?, ?, ?)")) {
            ps.setInt(1, idTreno.getIDTreno());
            ps.setInt(2, passaggio);
            // setObject with an INTEGER type writes SQL NULL for a null deviation, as for the
            // origin's arrival and the destination's departure.
            ps.setObject(3, arrivo, java.sql.Types.INTEGER);
            ps.setObject(4, partenza, java.sql.Types.INTEGER);
            ps.setInt(5, s.trenoBase.datiScenario.idScenario);
            ps.executeUpdate();
        }
    }

    @Test
    void theDelayOfTheTrainHeldBehindTheLateOneIsSecondaryAndCausedByIt() {
        // Day 0, passage 2: secondo's stop at BETA, which it left 180 s late.
        RitardiSecondariPassaggio partenzaSecondo = rse.gr.getRitardiTreno(secondo, 0, 2, true);
        assertNotNull(partenzaSecondo);
        // The whole 180 s counts as secondary, with primo named as the cause through the
        // separation on the arc.
        assertEquals(180, partenzaSecondo.getRitardoSecondario());
        assertEquals(0, partenzaSecondo.getRitardoPrimario());
        assertEquals(TipoCausaRitardo.RITARDO_ARCO_SEPARAZIONE, partenzaSecondo.getCausaRitardoSecondario());
        assertEquals(primo, partenzaSecondo.getIDTrenoSecondario());

        // Primo, at the head, keeps its 240 s as primary delay with nothing secondary.
        RitardiSecondariPassaggio partenzaPrimo = rse.gr.getRitardiTreno(primo, 0, 2, true);
        assertEquals(240, partenzaPrimo.getRitardoPrimario());
        assertEquals(0, partenzaPrimo.getRitardoSecondario());
    }

    @Test
    void theFirstRecordedPassageOfATrainOccupiesItsTrack() throws Exception {
        // Track 1 at ALFA, with primo placed on it; ALFA is primo's first passage, with a
        // departure but no arrival.
        int binario = s.binario("ALFA", "1", 1);
        s.piazza(primo, s.id("ALFA"), binario);
        CircolatoTreni ct = new CircolatoTreni(s.io, s.trenoBase, new PianificatoTreni(s.io, s.trenoBase));
        // Only primo's raw data for day 0 is loaded, so a train found on the track can only be
        // primo.
        ct.caricaDatiGrezzi(Set.of(0), Set.of(primo), null);
        // The departure from ALFA, the first passage recorded.
        assertEquals(1, ct.getTreniSuBinarioTraOrari(binario, 0, 0, 86400).size());
    }

    /** Rows of tblCircolatoFine, the processed running data, of a scenario. */
    private static int righeFini(int idScenario) throws Exception {
        // COUNT(*) yields exactly one row, so the result of rs.next() is not checked.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("SELECT COUNT(*) FROM \"tblCircolatoFine\" WHERE \"IDScenario\" = ?")) {
            ps.setInt(1, idScenario);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void anotherScenarioProcessingAllItsTrainsKeepsThisScenariosProcessedData() throws Exception {
        DatiScenario questo = s.trenoBase.datiScenario;
        // This scenario must already have processed rows, else the final equality would show
        // nothing.
        int righe = righeFini(questo.idScenario);
        assertTrue(righe > 0);
        // A second scenario is created and selected and gets its own copy of the line; from here
        // on the helpers work on it.
        s.scegli(s.nuovoScenario("Altro", "2024-01-01", "2024-01-31", true)).datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        try {
            // Train 9903 gets one running row in the other scenario, so its processing has data to
            // write.
            circolato(treno("9903", 0), 1, null, 60);
            // No trains given stands for all the trains of the scenario.
            new CircolatoTreni(s.io, s.trenoBase, new PianificatoTreni(s.io, s.trenoBase)).caricaOCalcolaDatiFini(Set.of(), null, Set.of(0));
        } finally {
            // Selecting this scenario back in finally keeps the shared s usable by the other tests
            // even if processing throws.
            s.scegli(questo);
        }
        // The other scenario's run must neither remove nor add rows of this one.
        assertEquals(righe, righeFini(questo.idScenario));
    }

    @Test
    void theAttributedDelaysAreStoredAndReadBackForTheCharts() {
        // Results are keyed by train, then by day, each day holding the delays of all its
        // passages.
        Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> letti = new LettoreRitardiSecondari(s.io, s.trenoBase)
                .getRitardiSecondari(Set.of(primo, secondo), Set.of(0));

        Set<RitardoSecondario> delSecondo = letti.get(secondo).get(0);
        // Secondo has exactly one stored delay; the set's text becomes the failure message.
        assertEquals(1, delSecondo.size(), delSecondo.toString());
        RitardoSecondario rs = delSecondo.iterator().next();
        // Passage 2, BETA, with the same values the engine gave in memory.
        assertEquals(2, rs.getPassaggio());
        assertEquals(180, rs.getRitardoSecondario());
        assertEquals(primo, rs.getIDTrenoSecondario());
        assertEquals(TipoCausaRitardo.RITARDO_ARCO_SEPARAZIONE, rs.getCausaRitardo());
    }

    @Test
    void aCategoryFilterChosenBeforeAnyCollectionFilterKeepsTheRowsOfThatCategory() throws Exception {
        IDTreno treno = s.treno("9931", "ALFA 12:00", "BETA 12:10 12:12", "GAMMA 12:20");
        // The model gets a single key, linking train 9931 to primo on day 0 at passage 2, with
        // empty further arguments.
        RitardiSecondariTableModel tm = new RitardiSecondariTableModel(s.trenoBase, rse,
                new LinkedList<>(List.of(new ChiaveRitardoSecondario(treno, primo, 0, 2, true))), Map.of(), null);
        tm.selezionaCategoria(s.categoria.getID());
        // The one row must remain after the category is selected.
        assertEquals(1, tm.getRowCount());
    }

    @Test
    void readingBackTheStoredDelaysLeavesNoStatementOpen() throws Exception {
        List<Statement> aperti = new ArrayList<>();
        // The proxy forwards every call to the real connection and records each Statement
        // returned, prepared ones included, so the test can inspect what the connector opened.
        Connection c = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
            Object r = m.invoke(s.trenoMain.connection, a);
            if (r instanceof Statement st) {
                aperti.add(st);
            }
            return r;
        });
        Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> letti = new HashMap<>();
        // The map starts empty and the connector fills it with secondo's stored delays of day 0.
        new DBConnector(c, s.trenoBase.datiScenario.idScenario).aggiornaRitardiSecondariConDatiMancanti(s.io, Map.of(secondo, Set.of(0)), letti);
        assertEquals(1, letti.get(secondo).get(0).size());
        // aperti.get(0) is the first statement the connector obtained; it must be closed by the
        // time the call returns.
        assertTrue(aperti.get(0).isClosed());
    }

    @Test
    void storedDelaysThatCannotBeReplacedAreKeptAndTheFailureIsReported() throws Exception {
        // Secondo must already have stored rows for the count to show anything.
        int righe = righeRitardi(secondo);
        assertTrue(righe > 0);
        // The database refuses the new rows, after the old ones have been deleted.
        Connection c = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
            // Every prepareStatement overload takes the SQL text first, so a[0] tells an INSERT
            // apart from other statements, which are forwarded.
            if (m.getName().equals("prepareStatement") && a[0].toString().startsWith("INSERT")) {
                throw new SQLException("refused");
            }
            return m.invoke(s.trenoMain.connection, a);
        });
        // The refusal must reach the caller as an SQLException.
        assertThrows(SQLException.class, () -> new DBConnector(c, s.trenoBase.datiScenario.idScenario)
                .memorizzaRitardiSecondari(rse.gr, Set.of(primo, secondo), Set.of(0)));
        // Same count as before: the rows deleted ahead of the refused insert are back.
        assertEquals(righe, righeRitardi(secondo));
    }

    /** Stored secondary delays of a train. */
    private static int righeRitardi(IDTreno idTreno) throws Exception {
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("SELECT COUNT(*) FROM \"tblRitardiSecondari\" WHERE \"IDTreno\" = ?")) {
            ps.setInt(1, idTreno.getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void theWindowOpensAndKeepsItsSettings() throws Exception {
        // Swing components are created and shown on the event dispatch thread; invokeAndWait
        // blocks until that finishes, so the checks after it see the saved values.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            RitardiSecondari finestra = new RitardiSecondari(s.trenoBase);
            finestra.setVisible(true);
            assertEquals(true, finestra.isShowing());
            // Saved under the window's key, to be read by a new window below.
            finestra.salvaParametro("RisultatiRitardiSecondari.tipoCodice", "Name");
            finestra.close();
        });
        // After closing, the stored settings under RitardiSecondari keep the threshold at its
        // default of 10.
        assertEquals(10, s.trenoBase.getValoriSalvati("RitardiSecondari").get("SogliaRitardiSecondari"));
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            RitardiSecondari finestra = new RitardiSecondari(s.trenoBase);
            // A second window reads back the value saved by the first.
            assertEquals("Name", finestra.getParametroSalvato("RisultatiRitardiSecondari.tipoCodice"));
            finestra.close();
        });
    }

    @Test
    void aConnectingTrainOnTimeDoesNotHideTheDelayOfTheNextConnectingTrain() throws Exception {
        // Two trains reaching GAMMA form 9923, which leaves at 10:40.
        IDTreno a = s.treno("9921", "ALFA 10:00", "BETA 10:10 10:12", "GAMMA 10:25");
        IDTreno b = s.treno("9922", "ALFA 10:05", "BETA 10:15 10:17", "GAMMA 10:30");
        // 9923 leaves GAMMA 10 minutes after b arrives and 15 after a; all three are placed on
        // track 9 at GAMMA.
        IDTreno c = s.treno("9923", "GAMMA 10:40", "BETA 10:50 10:52", "ALFA 11:05");
        int binario = s.binario("GAMMA", "9", 9);
        for (IDTreno t : List.of(a, b, c)) {
            s.piazza(t, s.id("GAMMA"), binario);
        }
        // The turn at GAMMA: a and b arriving at passage 3 (GAMMA), c departing at passage 1.
        DatiTrenoCorrispondente dtc = s.io.getManovre().creaGiroTreni();
        dtc.idLocalita = s.id("GAMMA");
        dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(a, 3, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true));
        dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(b, 3, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true));
        dtc.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(c, 1, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, true));
        s.io.getManovre().setGiroTreni(dtc);
        // Saved before the planned timetable is built below.
        s.salva();

        PianificatoTreni pt = new PianificatoTreni(s.io, s.trenoBase);
        // The connecting train met first runs on time; the other is 15 minutes late throughout,
        // and so is 9923.
        List<IDTreno> corrispondenti = pt.getTreniCorrispondenti(c).stream().map(TrenoCorrispondente::getIDTreno).toList();
        // Which of a and b comes first depends on the order getTreniCorrispondenti returns, so the
        // roles are taken from the list rather than fixed.
        IDTreno inOrario = corrispondenti.get(0);
        IDTreno inRitardo = corrispondenti.get(1);
        circolato(inOrario, 1, null, 0);
        circolato(inOrario, 2, 0, 0);
        circolato(inOrario, 3, 0, null);
        // The late train and 9923 run 900 s late everywhere, so 9923 leaves GAMMA at 10:55.
        for (IDTreno t : List.of(inRitardo, c)) {
            circolato(t, 1, null, 900);
            circolato(t, 2, 900, 900);
            circolato(t, 3, 900, null);
        }
        RitardiSecondariEngine motore = new RitardiSecondariEngine(s.trenoBase, s.io, pt, pt.getRete(), new CircolatoTreni(s.io, s.trenoBase, pt));
        // Limited to a, b and c, with the same thresholds as calcola.
        motore.calcolaRitardiSecondari(10, 60, 240, 300, Set.of(0), false, false, -1, -1, -1, -1, Set.of(a, b, c),
                EnumSet.allOf(DayOfWeek.class));

        // Turned round in 300 s, the late train's stock is ready only after 10:40, so part of the
        // delay of 9923 is caused by it.
        RitardoSecondario rs = motore.gr.getRitardiTreno(c, inRitardo, 0, 1, true);
        // Day 0, passage 1 of 9923, its departure from GAMMA, attributed to the late connecting
        // train: if that is b, it reaches GAMMA at 10:45 and is ready at 10:50 after 300 s; if a,
        // at 10:40 and 10:45; either way after 10:40.
        assertNotNull(rs);
        assertEquals(TipoCausaRitardo.RITARDO_CORRISPONDENTE, rs.getCausaRitardo());
    }
}
