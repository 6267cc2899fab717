package com.cymelia.base.orario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.awt.Window;
import java.util.LinkedList;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The train editor (EditorOrarioTreno) on a scenario of the test database with two stations and a
 * train between them: its Save writes the train to the database, and a train with a single pass is
 * not saved.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EditorOrarioTrenoTest {

    private static TrenoBase trenoBase;
    private static InterfacciaOrario io;
    private static IDatiTipoCodice tipoCodice;
    private static final String NUMERO = "3101";

    @BeforeAll
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void apriScenario() throws Exception {
        trenoBase = ScenarioDiProva.apri(ScenarioDiProva.creaDatabase("Orario", false));
        ScenarioDiProva.chiama(() -> {
            io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
            creaTreno();
            return null;
        });
    }

    @AfterAll
    static void chiudi() throws Exception {
        ScenarioDiProva.esegui(() -> {
            if (io.isOrarioModificato() || io.isInfrastrutturaModificata() || io.isDatiComuniModificati()) {
                io.salvaDatiComuniEOrario();
            }
            InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
        });
        ScenarioDiProva.chiudi(trenoBase);
    }

    /**
     * Common data, stations Alfa and Beta joined by an arc each way and train 3101 from Alfa to
     * Beta, saved through the engine.
     */
    private static void creaTreno() throws Exception {
        DatiComuni dc = io.getDatiComuni();
        tipoCodice = dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        IDatiGestore gestore = dc.getGestori().aggiungiGestore(tipoCodice, "IM", true, true, Color.BLUE);
        IDatiStationLoadFactor slf = dc.getStationLoadFactor().nuovoStationLoadFactor("Normale");
        IDatiTipoDiLocalita stazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione");
        IDatiTipoDiArco binario = dc.getTipiDiArco().nuovoTipoDiArco("Semplice");
        dc.getCategorieTreni().nuovaCategoriaTreno("Regionale");
        dc.getRanghi().nuovoRango("R");
        dc.getComposizioni().nuovaComposizione("ETR");
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        DatiLocalita a = localita("Alfa", gestore.getID(), stazione, slf);
        DatiLocalita b = localita("Beta", gestore.getID(), stazione, slf);
        DatiArco ab = arco(a, b, gestore.getID(), binario);
        arco(b, a, gestore.getID(), binario);

        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        percorso.add(passaggio(a.idLocalita, null, 8 * 3600, TipoPassaggio.PARTENZA));
        percorso.getFirst().datiPercorsoArco = new DatiPercorsoArco();
        percorso.getFirst().datiPercorsoArco.idArco = ab.idArco;
        percorso.add(passaggio(b.idLocalita, 8 * 3600 + 1200, null, TipoPassaggio.ARRIVO));
        assertNotNull(io.getTreni().creaNuovoTreno(NUMERO, percorso));
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
    }

    private static DatiLocalita localita(String nome, int idGestore, IDatiTipoDiLocalita tipo, IDatiStationLoadFactor slf) {
        DatiLocalita dl = new DatiLocalita(true);
        dl.idGestore = idGestore;
        dl.mappaDescrizioni.put(tipoCodice.getID(), nome);
        dl.setTipo(tipo);
        dl.setStationLoadFactor(slf);
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiLocalita(dl));
        return dl;
    }

    private static DatiArco arco(DatiLocalita da, DatiLocalita a, int idGestore, IDatiTipoDiArco tipo) {
        DatiArco arco = new DatiArco(true);
        arco.idLocalitaProvenienza = da.idLocalita;
        arco.idLocalitaDestinazione = a.idLocalita;
        arco.setTipo(tipo);
        arco.idGestore = idGestore;
        arco.lunghezza = 10000;
        arco.usoArco = IDatiArco.UsoArco.DN;
        arco.mappaDescrizioni.put(tipoCodice.getID(), da.mappaDescrizioni.get(tipoCodice.getID()) + "-" + a.mappaDescrizioni.get(tipoCodice.getID()));
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiArco(arco));
        return arco;
    }

    private static DatiPercorsoLocalita passaggio(int idLocalita, Integer arrivo, Integer partenza, TipoPassaggio tipo) {
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idLocalita = idLocalita;
        dpl.oraArrivo = arrivo;
        dpl.oraPartenza = partenza;
        dpl.tipoPassaggio = tipo;
        return dpl;
    }

    /**
     * Closes the engine, with nothing left to save, and opens the scenario again from the database.
     */
    private static void riapriScenario() throws Exception {
        ScenarioDiProva.esegui(() -> {
            assertFalse(io.isOrarioModificato());
            assertTrue(InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase));
            io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
        });
    }

    @Test
    void savesTheTrainShownInTheEditor() throws Exception {
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(NUMERO);
        EditorOrarioTreno editor = ScenarioDiProva.chiama(() -> new EditorOrarioTreno(idTreno, trenoBase, tipoCodice));
        ScenarioDiProva.esegui(() -> {
            try {
                assertTrue(io.getTreni().setOraPartenza(idTreno, 1, true, 7 * 3600 + 1800));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            editor.save();
            assertTrue(editor.chiudi());
        });

        riapriScenario();
        IDTreno riletto = io.getTreni().getIDTrenoDaNumero(NUMERO);
        assertEquals(Integer.valueOf(7 * 3600 + 1800), io.getTreni().getPercorso(riletto).getFirst().oraPartenza);
    }

    @Test
    void doesNotSaveATrainWithASinglePass() throws Exception {
        IDTreno idNuovo = ScenarioDiProva.chiama(() -> io.getTreni().creaNuovoTreno());
        EditorOrarioTreno editor = ScenarioDiProva.chiama(() -> new EditorOrarioTreno(idNuovo, trenoBase, tipoCodice));
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.base.orario.testi", com.cymelia.main.TrenoMain.lingua);

        String messaggio = ScenarioDiProva.conMessaggio(editor::save, Window::dispose);
        assertEquals(testi.getString("EditorOrario.trenoTroppoCortoMessaggioSalva"), messaggio);
        assertTrue(io.isOrarioModificato());

        // Closing the editor of a train too short to be saved deletes it, after the user agrees.
        ScenarioDiProva.conMessaggio(editor::chiudi, Window::dispose);
        assertFalse(io.isTrenoEsistente(idNuovo));
        assertNull(trenoBase.getFinestraOrarioTreno(idNuovo));
    }
}
