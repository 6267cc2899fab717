/*
 * Checks that every window reachable from the scenario menus can be built, shown and closed on a
 * small test scenario. The static block fills FINESTRE, which maps each menu dispatch key to a
 * lambda that builds its window, and marks in BLOCCATO the keys that need a locked scenario. The
 * tests run in order: the first compares FINESTRE with the keys that TrenoBase registers in its
 * menus, the second opens every unlocked window, and the third locks the scenario and opens the
 * rest. apre plays the user with a Swing Timer that answers dialogs, then closes the window and
 * asserts. Exceptions reach the tests through a default uncaught handler that collects them.
 */
package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.automaticTimetabling.AutoTTFrame;
import com.cymelia.base.orario.Permessi;
import com.cymelia.base.orario.bulkbulkreroute.BulkBulkRerouteFrame;
import com.cymelia.base.orario.bulkedit.BulkEditPathSelection;
import com.cymelia.base.orario.bulkreroute.BulkReroute;
import com.cymelia.base.orario.dividetrains.TagliaTreno;
import com.cymelia.base.periodicita.EditorCalendario;
import com.cymelia.base.periodicita.FestivitaNazionali;
import com.cymelia.bulkMrtHeadCalculator.BulkMrtHeadCalculator;
import com.cymelia.circolato.AnalisiPiazzamenti;
import com.cymelia.circolato.CircolatoSenzaPianificatoViewer;
import com.cymelia.circolato.CircolatoViewer;
import com.cymelia.circolato.ConfrontoScenari;
import com.cymelia.circolato.QualitaEsercizio;
import com.cymelia.circolato.analisiCorridoi.AnalisiCorridoi;
import com.cymelia.circolato.analisiNonPianificato.CircolatoSenzaPianificatoReport;
import com.cymelia.circolato.creaListe.CreaListe;
import com.cymelia.circolato.evoluzione.EvoluzioneRitardi;
import com.cymelia.circolato.export.ExportCircolato;
import com.cymelia.circolato.qualita.AnalisiRitardi;
import com.cymelia.compliancycheck.CompliancyCheck;
import com.cymelia.compliancycheck.Toronto.CCTorontoFrame;
import com.cymelia.copiaDaScenario.treni.CopiaTreni;
import com.cymelia.diagrammaUtilizzo.DiagrammaUtilizzo;
import com.cymelia.diagrammaUtilizzo.TrainInterval;
import com.cymelia.famiglieImportExport.EsportaFamiglieFrame;
import com.cymelia.famiglieImportExport.ImportaFamiglieFrame;
import com.cymelia.fondamentali.grafica.test.TestPannelloGrafico;
import com.cymelia.funzioniInterne.FunzioniInterne;
import com.cymelia.graforete.DiagnosticaRete;
import com.cymelia.graforete.GrafoPuntualita;
import com.cymelia.graforete2.GrafoRete;
import com.cymelia.importazioni.FNM.AutoImportFNM;
import com.cymelia.importazioni.IVT2.ImportazioneIVT;
import com.cymelia.importazioni.ImportaCircolatoTriesteTrasporti;
import com.cymelia.importazioni.ImportaDaPesenti;
import com.cymelia.importazioni.ImportaInfrastrutturaTriesteTrasporti;
import com.cymelia.importazioni.ImportaOrarioDaOTFormat;
import com.cymelia.importazioni.ImportaOrarioTriesteTrasporti;
import com.cymelia.importazioni.JBV.ImportaCircolatoJernbanedirektoratet;
import com.cymelia.importazioni.JBV.ImportaOrarioJBVOTFormat;
import com.cymelia.importazioni.JBV.ImportaOrarioRuteplanJBV;
import com.cymelia.importazioni.JBV.ImportaOrarioTDefJBV;
import com.cymelia.importazioni.NetworkRail.AutoImportUK;
import com.cymelia.importazioni.NetworkRail.CIF.ImportaCIF;
import com.cymelia.importazioni.NetworkRail.ImportaCircolatoNetworkRail;
import com.cymelia.importazioni.NetworkRail.ImportaPeriodicitaCSV;
import com.cymelia.importazioni.NetworkRail.PIF.PIFExport;
import com.cymelia.importazioni.NetworkRail.SPG.ImportaCambiComposizione;
import com.cymelia.importazioni.NetworkRail.SPG.SPGExport;
import com.cymelia.importazioni.RFI.ImportaCircolatoZIP;
import com.cymelia.importazioni.RFI.ImportaInfrastrutturaDaTNaz;
import com.cymelia.importazioni.RFI.ImportaRendicontazioneTermini;
import com.cymelia.importazioni.RFI.ImportaTreniDaTNaz;
import com.cymelia.importazioni.RFI.ImportaTreniDaTNazFilesAggiuntivi;
import com.cymelia.importazioni.RailSys.ImportaOrarioRailSys;
import com.cymelia.importazioni.SMA.CaricaCircolatoDaSMA;
import com.cymelia.importazioni.SMAch.ImportazioneCircolatoSNCFSMA;
import com.cymelia.importazioni.Vecturis.VecturisCircolatoLinea;
import com.cymelia.importazioni.backup.EsportaScenarioXML;
import com.cymelia.importazioni.backup.ImportaScenarioXML;
import com.cymelia.importazioni.california.ImportaCircolatoCalifornia;
import com.cymelia.importazioni.circolatoLinea.ImportaCircolatoLinea;
import com.cymelia.importazioni.circolatoSenzaPianificato.ImportazioneCircolatoTreno;
import com.cymelia.importazioni.csv.CsvExport;
import com.cymelia.importazioni.csv.DuplicaFamiglieDaCSV;
import com.cymelia.importazioni.csv.ImportaCircolatoCSV;
import com.cymelia.importazioni.csv.ImportaPianificatoCSV;
import com.cymelia.importazioni.importTrainset.ImportTrainset;
import com.cymelia.importazioni.mrt.ImportaMRTFamiglieFrame;
import com.cymelia.importazioni.otxml.ImportazioneOTXML;
import com.cymelia.importazioni.prorail.ImportaPianificatoProrail;
import com.cymelia.importazioni.queenslandrail.QRImportFrame;
import com.cymelia.importazioni.queenslandrail.QRImportMode;
import com.cymelia.importazioni.queenslandrail.vizirail.ViziRailImportFrame;
import com.cymelia.importazioni.rhb.ImportaCircolatoDaRHB;
import com.cymelia.importazioni.rhb.ImportaPianificatoDaRHB;
import com.cymelia.importazioni.serviceCodeImport.ImportaServiceCode;
import com.cymelia.importazioni.sncf.CaricaCircolatoDaSNCF;
import com.cymelia.importazioni.sncf.CaricaOrarioDaSNCF;
import com.cymelia.layoutStazione.LayoutStazione;
import com.cymelia.micro.MicroExport;
import com.cymelia.micro.TrainTemplatesExport;
import com.cymelia.micro.TrilogyManagementFrame;
import com.cymelia.micro.distribuzioni.SimSetupComparator;
import com.cymelia.occupazioneBinari.OccupazioneBinari;
import com.cymelia.occupazioneBinari.OccupazioneBinariCircolato;
import com.cymelia.orarioGrafico.ControlloCircolatoLinea;
import com.cymelia.orarioGrafico.ControlloOrarioGrafico;
import com.cymelia.orarioGrafico.ControlloStoricoTracce;
import com.cymelia.orarioTabellare.OrarioTabellare;
import com.cymelia.ot.AreeSimulazione;
import com.cymelia.ot.Connections;
import com.cymelia.ot.CreaCourses;
import com.cymelia.ot.ImportaCircolatoRailML;
import com.cymelia.ot.ImportaPath;
import com.cymelia.ot.ImportaPathNL;
import com.cymelia.ot.LocalizzazionePrecedenze;
import com.cymelia.ot.distribuzioni.ot.Distribuzioni;
import com.cymelia.ot.oreDiPunta.OreDiPunta;
import com.cymelia.ot.rules.CreaRules;
import com.cymelia.railml.RailMLExport;
import com.cymelia.railml.RailMLExport24NOR;
import com.cymelia.railml.RailMLExportIVU;
import com.cymelia.railml.RailMLImport;
import com.cymelia.railml.RailMLImport24NOR;
import com.cymelia.railml.RailMLImportQR;
import com.cymelia.reticolare2.Reticolare;
import com.cymelia.ritardisecondari.RitardiSecondari;
import com.cymelia.ritardisecondari.analisiFine.AnalisiRitardiSecondariFine;
import com.cymelia.rostering.ControlloRostering;
import com.cymelia.scenari.BloccaScenario;
import com.cymelia.scenari.ConfrontoReti;
import com.cymelia.scenari.ScenarioInfo;
import com.cymelia.schemaLinee.SchemaLinee;
import com.cymelia.schemaLinee.UIC405.UIC405;
import com.cymelia.schemaLinee.UIC406.UIC406;
import com.cymelia.timetableChecker.TimetableChecker;
import com.cymelia.ttprChecker.TTPRChecker;
import com.cymelia.workingTimeTable.gbtt.GBTT;
import com.cymelia.workingTimeTable.wtt.WorkingTimeTable;

import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Every window of the scenario menus opens: each is built as TrenoBase.eseguiAzione builds it
 * after its licence check (same class, same constructor arguments) on a scenario with a little
 * data, shown, and closed as TrenoBase.close closes it. A window opens when it shows (or, having
 * asked for a file first and been cancelled, when it simply returns) with no exception on the
 * event thread and no error message. Windows of the menu items that need a locked scenario open
 * on the scenario once locked.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FinestreMenuTest {

    /** The dispatch keys of eseguiAzione and the windows they build, as eseguiAzione builds them. */
    private static final Map<String, Costruttore> FINESTRE = new LinkedHashMap<>();
    /** The keys whose menu items need a locked scenario. */
    private static final Set<String> BLOCCATO = new HashSet<>();

    /** A window as eseguiAzione builds it, whose constructor may throw as eseguiAzione allows. */
    private interface Costruttore {
        /**
         * Declared with throws Exception so that constructors throwing checked exceptions fit in a
         * lambda. apre catches and records whatever they throw.
         */
        Window apri(TrenoBase tb) throws Exception;
    }

    /**
     * Registers a window for the unlocked scenario. A duplicate key replaces the earlier lambda
     * but keeps the first insertion position of the LinkedHashMap.
     */
    private static void voce(String classe, Costruttore finestra) {
        FINESTRE.put(classe, finestra);
    }

    /**
     * A key added here is excluded from finestreScenarioSbloccato and is opened only by
     * opensOnTheLockedScenario.
     */
    private static void bloccato(String classe, Costruttore finestra) {
        FINESTRE.put(classe, finestra);
        BLOCCATO.add(classe);
    }

    static {
        // Keys are the strings the menus dispatch on, not necessarily the window's class name:
        // this key builds FTipiCodice. The first test compares them with mapClassiVoci, so each
        // one must match exactly.
        voce("com.cymelia.scenari.TipiCodice", tb -> new FTipiCodice(tb));
        voce("com.cymelia.base.periodicita.FestivitaNazionali", tb -> new FestivitaNazionali(tb));
        voce("com.cymelia.base.periodicita.EditorCalendario", tb -> new EditorCalendario(tb));
        voce("com.cymelia.base.Gestori", tb -> new FGestori(tb));
        // This window alone also takes tb.trenoMain as a second argument.
        voce("com.cymelia.scenari.BloccaScenario", tb -> new BloccaScenario(tb, tb.trenoMain));
        voce("com.cymelia.scenari.ScenarioInfo", tb -> new ScenarioInfo(tb));
        voce("com.cymelia.scenari.confrontoReti", tb -> new ConfrontoReti(tb));
        voce("com.cymelia.compliancycheck.CompliancyCheck", tb -> new CompliancyCheck(tb));
        voce("com.cymelia.compliancycheck.Toronto.CCTorontoFrame", tb -> new CCTorontoFrame(tb));
        voce("com.cymelia.ritardisecondari.RitardiSecondari", tb -> new RitardiSecondari(tb));
        voce("com.cymelia.ritardisecondari.analisiFine.AnalisiRitardiSecondariFine", tb -> new AnalisiRitardiSecondariFine(tb));
        voce("com.cymelia.circolato.creaListe.CreaListe", tb -> new CreaListe(tb));
        voce("com.cymelia.importazioni.EsportaScenarioXML", tb -> new EsportaScenarioXML(tb));
        voce("com.cymelia.importazioni.ImportaScenarioXML", tb -> new ImportaScenarioXML(tb));
        voce("com.cymelia.base.TipiDiLocalita", tb -> new FTipiDiLocalita(tb));
        voce("com.cymelia.base.FStationLoadFactor", tb -> new FStationLoadFactor(tb));
        voce("com.cymelia.base.TipiDiArchi", tb -> new FTipiDiArchi(tb));
        voce("com.cymelia.base.Localita", tb -> new Localita(tb));
        voce("com.cymelia.base.Archi", tb -> new Archi(tb));
        voce("com.cymelia.base.Linee", tb -> new Linee(tb));
        voce("com.cymelia.layoutStazione.LayoutStazione", tb -> new LayoutStazione(tb));
        voce("com.cymelia.base.TabellaPiazzamenti", tb -> new TabellaPiazzamenti(tb));
        voce("com.cymelia.base.Manovre", tb -> new Manovre(tb));
        voce("com.cymelia.base.orario.Permessi", tb -> new Permessi(tb));
        voce("com.cymelia.base.GrafoRete2", tb -> new GrafoRete(tb));
        voce("com.cymelia.base.Corridoi", tb -> new Corridoi(tb));
        voce("com.cymelia.importazioni.IVT.ImportazioneIVT", tb -> new ImportazioneIVT(tb));
        voce("com.cymelia.copiaDaScenario.treni.CopiaTreni", tb -> new CopiaTreni(tb));
        voce("com.cymelia.base.Ranghi", tb -> new FRanghi(tb));
        voce("com.cymelia.base.FSistemiTrazione", tb -> new FSistemiTrazione(tb));
        voce("com.cymelia.base.Categorie", tb -> new FCategorie(tb));
        voce("com.cymelia.base.ParteComposizione", tb -> new FParteComposizione(tb));
        voce("com.cymelia.base.Composizioni", tb -> new FComposizioni(tb));
        voce("com.cymelia.base.Rotabili", tb -> new FRotabili(tb));
        voce("com.cymelia.base.Collezioni", tb -> new Collezioni(tb));
        voce("com.cymelia.base.GruppiDiCollezioni", tb -> new GruppiDiCollezioni(tb));
        voce("com.cymelia.base.TDSMinimi", tb -> new TDSMinimi(tb));
        voce("com.cymelia.base.Orario", tb -> new Orario(tb));
        voce("com.cymelia.funzioniInterne.FunzioniInterne", tb -> new FunzioniInterne(tb));
        voce("com.cymelia.base.orario.bulkreroute.BulkReroute", tb -> new BulkReroute(tb));
        voce("com.cymelia.base.orario.bulkEdit.BulkEditPathSelection", tb -> new BulkEditPathSelection(tb));
        voce("com.cymelia.base.orario.bulkbulkreroute.BulkBulkRerouteFrame", tb -> new BulkBulkRerouteFrame(tb));
        voce("com.cymelia.base.orario.dividetrains.TagliaTreno", tb -> new TagliaTreno(tb));
        voce("com.cymelia.automaticTimetabling.AutoTTFrame", tb -> new AutoTTFrame(tb));
        voce("com.cymelia.bulkMrtHeadCalculator.BulkMrtHeadCalculator", tb -> new BulkMrtHeadCalculator(tb));
        voce("com.cymelia.timetableChecker.TimetableChecker", tb -> new TimetableChecker(tb));
        voce("com.cymelia.importazioni.ImportaInfrastrutturaDaTNaz", tb -> new ImportaInfrastrutturaDaTNaz(tb));
        voce("com.cymelia.importazioni.ImportaTreniDaTNaz", tb -> new ImportaTreniDaTNaz(tb));
        voce("com.cymelia.importazioni.ImportaTreniDaTNazFilesAggiuntivi", tb -> new ImportaTreniDaTNazFilesAggiuntivi(tb));
        voce("com.cymelia.importazioni.ImportaOrarioRuteplanJBV", tb -> new ImportaOrarioRuteplanJBV(tb));
        voce("com.cymelia.importazioni.ImportaOrarioTDefJBV", tb -> new ImportaOrarioTDefJBV(tb));
        voce("com.cymelia.importazioni.ImportaOrarioJBVOTFormat", tb -> new ImportaOrarioJBVOTFormat(tb));
        voce("com.cymelia.importazioni.NetworkRail.CIF.ImportaCIF", tb -> new ImportaCIF(tb));
        voce("com.cymelia.importazioni.NetworkRail.AutoImportUK", tb -> new AutoImportUK(tb));
        voce("com.cymelia.importazioni.NetworkRail.ImportaPeriodicitaCSV", tb -> new ImportaPeriodicitaCSV(tb));
        voce("com.cymelia.importazioni.RailSys.ImportaOrarioRailSys", tb -> new ImportaOrarioRailSys(tb));
        voce("com.cymelia.importazioni.ImportaOrarioOTFormat", tb -> new ImportaOrarioDaOTFormat(tb));
        voce("com.cymelia.importazioni.FNM.AutoImportFNM", tb -> new AutoImportFNM(tb));
        voce("com.cymelia.railml.RailMLImport", tb -> new RailMLImport(tb));
        voce("com.cymelia.railml.RailMLImport24NOR", tb -> new RailMLImport24NOR(tb));
        voce("com.cymelia.railml.RailMLExport", tb -> new RailMLExport(tb));
        voce("com.cymelia.railml.RailMLExport24NOR", tb -> new RailMLExport24NOR(tb));
        voce("com.cymelia.railml.RailMLExportIVU", tb -> new RailMLExportIVU(tb));
        voce("com.cymelia.importazioni.csv.CsvExport", tb -> new CsvExport(tb));
        voce("com.cymelia.importazioni.NetworkRail.PIF.PIFExport", tb -> new PIFExport(tb));
        voce("com.cymelia.importazioni.NetworkRail.SPG.SPGExport", tb -> new SPGExport(tb));
        voce("com.cymelia.importazioni.importTrainset.ImportTrainset", tb -> new ImportTrainset(tb));
        voce("com.cymelia.importazioni.NetworkRail.SPG.ImportaCambiComposizione", tb -> new ImportaCambiComposizione(tb));
        voce("com.cymelia.importazioni.serviceCodeImport.ImportaServiceCode", tb -> new ImportaServiceCode(tb));
        voce("com.cymelia.famiglieImportExport.EsportaFamiglieFrame", tb -> new EsportaFamiglieFrame(tb));
        voce("com.cymelia.famiglieImportExport.ImportaFamiglieFrame", tb -> new ImportaFamiglieFrame(tb));
        // QRImportFrame appears twice under different keys and modes: PIANIFICATO here, and
        // CIRCOLATO at the end of the block, among the locked-scenario keys.
        voce("com.cymelia.importazioni.queenslandrail.QRImportPianificato", tb -> new QRImportFrame(tb, QRImportMode.PIANIFICATO));
        voce("com.cymelia.importazioni.queenslandrail.QRImportPianificatoRailML", tb -> new RailMLImportQR(tb));
        voce("com.cymelia.importazioni.queenslandrail.vizirail.ViziRailImportFrame", tb -> new ViziRailImportFrame(tb));
        voce("com.cymelia.importazioni.mrt.ImportaMRTFamiglie", tb -> new ImportaMRTFamiglieFrame(tb));
        bloccato("com.cymelia.circolato.ImportaCircolatoZIP", tb -> new ImportaCircolatoZIP(tb));
        bloccato("com.cymelia.importazioni.ImportaRendicontazioneTermini", tb -> new ImportaRendicontazioneTermini(tb));
        voce("com.cymelia.importazioni.csv.ImportaPianificatoCSV", tb -> new ImportaPianificatoCSV(tb));
        voce("com.cymelia.importazioni.otxml.ImportazioneOTXML", tb -> new ImportazioneOTXML(tb));
        voce("com.cymelia.importazioni.rhb.ImportaPianificatoDaRHB", tb -> new ImportaPianificatoDaRHB(tb));
        voce("com.cymelia.importazioni.prorail.ImportaPianificatoProRail", tb -> new ImportaPianificatoProrail(tb));
        bloccato("com.cymelia.importazioni.csv.ImportaCircolatoCSV", tb -> new ImportaCircolatoCSV(tb));
        bloccato("com.cymelia.importazioni.circolatoLinea.ImportaCircolatoLinea", tb -> new ImportaCircolatoLinea(tb));
        voce("com.cymelia.importazioni.csv.DuplicaFamiglieDaCSV", tb -> new DuplicaFamiglieDaCSV(tb));
        bloccato("com.cymelia.importazioni.NetworkRail.ImportaCircolatoNetworkRail", tb -> new ImportaCircolatoNetworkRail(tb));
        voce("com.cymelia.importazioni.sncf.CaricaOrarioDaSNCF", tb -> new CaricaOrarioDaSNCF(tb));
        bloccato("com.cymelia.importazioni.sncf.CaricaCircolatoDaSNCF", tb -> new CaricaCircolatoDaSNCF(tb));
        bloccato("com.cymelia.importazioni.SMA.CaricaCircolatoDaSMA", tb -> new CaricaCircolatoDaSMA(tb));
        bloccato("com.cymelia.importazioni.SMAch.ImportazioneCircolatoSNCFSMA", tb -> new ImportazioneCircolatoSNCFSMA(tb));
        bloccato("com.cymelia.importazioni.rhb.ImportaCircolatoDaRHB", tb -> new ImportaCircolatoDaRHB(tb));
        bloccato("com.cymelia.importazioni.circolatoSenzaPianificato.ImportazioneCircolatoTreno", tb -> new ImportazioneCircolatoTreno(tb));
        bloccato("com.cymelia.importazioni.california.ImportaCircolatoCalifornia", tb -> new ImportaCircolatoCalifornia(tb));
        voce("com.cymelia.importazioni.ImportaDaPesenti", tb -> new ImportaDaPesenti(tb));
        voce("com.cymelia.base.ControlloOrarioGrafico", tb -> new ControlloOrarioGrafico(tb));
        voce("com.cymelia.base.ControlloStoricoTracce", tb -> new ControlloStoricoTracce(tb));
        voce("com.cymelia.base.ControlloCircolatoLinea", tb -> new ControlloCircolatoLinea(tb));
        voce("com.cymelia.occupazioneBinari.OccupazioneBinari", tb -> new OccupazioneBinari(tb));
        voce("com.cymelia.graforete.GrafoPuntualita", tb -> new GrafoPuntualita(tb));
        voce("com.cymelia.circolato.ConfrontoScenari", tb -> new ConfrontoScenari(tb));
        voce("com.cymelia.graforete.DiagnosticaRete", tb -> new DiagnosticaRete(tb));
        voce("com.cymelia.occupazioneBinari.OccupazioneBinariCircolato", tb -> new OccupazioneBinariCircolato(tb));
        voce("com.cymelia.circolato.AnalisiPiazzamenti", tb -> new AnalisiPiazzamenti(tb));
        voce("com.cymelia.circolato.QualitaEsercizio", tb -> new QualitaEsercizio(tb));
        voce("com.cymelia.circolato.qualita.AnalisiRitardi", tb -> new AnalisiRitardi(tb));
        voce("com.cymelia.circolato.analisiCorridoi.analisiCorridoi", tb -> new AnalisiCorridoi(tb));
        voce("com.cymelia.circolato.evoluzione.EvoluzioneRitardi", tb -> new EvoluzioneRitardi(tb));
        voce("com.cymelia.diagrammaUtilizzo.DiagrammaUtilizzo", tb -> new DiagrammaUtilizzo(tb));
        voce("com.cymelia.diagrammaUtilizzo.TrainInterval", tb -> new TrainInterval(tb));
        voce("com.cymelia.ot.AreaSimulazione", tb -> new AreeSimulazione(tb));
        voce("com.cymelia.ot.ImportaPath", tb -> new ImportaPath(tb));
        voce("com.cymelia.ot.ImportaPathNL", tb -> new ImportaPathNL(tb));
        voce("com.cymelia.ot.CreaCourses", tb -> new CreaCourses(tb));
        voce("com.cymelia.ot.LocalizzazionePrecedenze", tb -> new LocalizzazionePrecedenze(tb));
        voce("com.cymelia.ot.Connections", tb -> new Connections(tb));
        voce("com.cymelia.ot.ImportaCircolatoRailML", tb -> new ImportaCircolatoRailML(tb));
        voce("com.cymelia.ot.distribuzioni.ot", tb -> new Distribuzioni(tb));
        voce("com.cymelia.ot.OreDiPunta", tb -> new OreDiPunta(tb));
        voce("com.cymelia.importazioni.ImportaInfrastrutturaTriesteTrasporti", tb -> new ImportaInfrastrutturaTriesteTrasporti(tb));
        voce("com.cymelia.importazioni.ImportaOrarioTriesteTrasporti", tb -> new ImportaOrarioTriesteTrasporti(tb));
        bloccato("com.cymelia.importazioni.ImportaCircolatoTT", tb -> new ImportaCircolatoTriesteTrasporti(tb));
        bloccato("com.cymelia.importazioni.ImportaCircolatoJBV", tb -> new ImportaCircolatoJernbanedirektoratet(tb));
        bloccato("com.cymelia.importazioni.Vecturis.VecturisCircolatoLinea", tb -> new VecturisCircolatoLinea(tb));
        voce("com.cymelia.circolato.CircolatoViewer", tb -> new CircolatoViewer(tb));
        voce("com.cymelia.circolato.CircolatoSenzaPianificatoViewer", tb -> new CircolatoSenzaPianificatoViewer(tb));
        voce("com.cymelia.circolato.CircolatoSenzaPianificatoReport", tb -> new CircolatoSenzaPianificatoReport(tb));
        voce("com.cymelia.reticolare.OrarioReticolare", tb -> new Reticolare(tb));
        voce("com.cymelia.orariotabellare.OrarioTabellare", tb -> new OrarioTabellare(tb));
        voce("com.cymelia.timeTableUk.wtt.WorkingTimeTable", tb -> new WorkingTimeTable(tb));
        voce("com.cymelia.timeTableUk.gbtt.GBTT", tb -> new GBTT(tb));
        voce("com.cymelia.schemaLinee.SchemaLinee", tb -> new SchemaLinee(tb));
        voce("com.cymelia.schemaLinee.UIC405", tb -> new UIC405(tb));
        voce("com.cymelia.schemaLinee.UIC406", tb -> new UIC406(tb));
        voce("com.cymelia.rostering.ControlloRostering", tb -> new ControlloRostering(tb));
        voce("com.cymelia.ot.rules.CreaRules", tb -> new CreaRules(tb));
        voce("com.cymelia.fondamentali.grafica.test.TestPannelloGrafico", tb -> new TestPannelloGrafico(tb));
        voce("com.cymelia.micro.MicroExport", tb -> new MicroExport(tb));
        voce("com.cymelia.micro.TrainTemplatesExport", tb -> new TrainTemplatesExport(tb));
        // Fully qualified because the ot Distribuzioni imported above has the same simple name.
        voce("com.cymelia.micro.distribuzioni.Distribuzioni", tb -> new com.cymelia.micro.distribuzioni.Distribuzioni(tb));
        voce("com.cymelia.micro.distribuzioni.SimSetupComparator", tb -> new SimSetupComparator(tb));
        voce("com.cymelia.micro.TrilogyManagementFrame", tb -> new TrilogyManagementFrame(tb));
        voce("com.cymelia.ttprChecker.TTPRChecker", tb -> new TTPRChecker(tb));
        voce("com.cymelia.circolato.export.ExportCircolato", tb -> new ExportCircolato(tb));
        bloccato("com.cymelia.importazioni.queenslandrail.QRImportCircolato", tb -> new QRImportFrame(tb, QRImportMode.CIRCOLATO));
    }

    /**
     * Built once in apri and shared by every test; opensOnTheLockedScenario changes its state by
     * locking it.
     */
    private static ScenarioDiProva s;
    /**
     * Synchronized because the handler can add from any thread while the test thread clears and
     * reads the list.
     */
    private static final List<Throwable> erroriEventi = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void apri() throws Exception {
        // Exceptions that escape on the event thread, or on any thread, are otherwise only
        // printed. Collecting them here lets apre fail the window that caused them.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> {
            ex.printStackTrace();
            erroriEventi.add(ex);
        });
        // One line with three stations gives the windows a network, tracks, a corridor, a
        // collection and two trains to show.
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
        s.binario("BETA", "1", 1);
        s.binario("BETA", "2", 2);
        s.corridoio("ALFA-GAMMA", "ALFA", "BETA", "GAMMA");
        s.collezione("Base");
        // Train 101 is kept because the actual running below is recorded against it.
        IDTreno treno = s.treno("101", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.treno("102", "GAMMA 09:00", "BETA 09:13 09:15", "ALFA 09:25");
        // Another scenario, for the windows that compare with or copy from one.
        s.nuovoScenario("Altro scenario", "2024-01-01", "2024-01-31", true);
        s.famiglia("F1", 1000, ScenarioDiProva.ore(10, 0), 3600, 2, "ALFA 00:00", "BETA 00:10 00:12", "GAMMA 00:25");
        // Actual running of the first days.
        for (int giornata = 0; giornata < 3; giornata++) {
            // Each of the first three days gets records at stop indices 1 and 3, with values
            // growing by day: day 2 passes 120 at index 1 and 240 at index 3.
            s.registraCircolato(treno, 1, giornata, null, 60 * giornata);
            s.registraCircolato(treno, 3, giornata, 120 * giornata, null);
        }
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Keys come out in the order of the static block, because FINESTRE is a LinkedHashMap.
     */
    static Stream<String> finestreScenarioSbloccato() {
        return FINESTRE.keySet().stream().filter(c -> !BLOCCATO.contains(c));
    }

    /**
     * BLOCCATO is a HashSet, so the order of these parameters is not fixed.
     */
    static Stream<String> finestreScenarioBloccato() {
        return BLOCCATO.stream();
    }

    /** The table above covers every window item that the program's own menus register. */
    @Test
    @Order(1)
    void everyMenuItemOfTheProgramHasItsWindowHere() throws Exception {
        // With the licence refused, the menus hold the items that need no entitlement.
        ScenarioDiProva.esegui(() -> s.trenoBase.createMenu());
        // mapClassiVoci is private, so it is read by reflection. Its keys are the dispatch keys of
        // the menu items just built.
        Field f = TrenoBase.class.getDeclaredField("mapClassiVoci");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<String> voci = new TreeSet<>(((Map<String, Integer>) f.get(s.trenoBase)).keySet());
        // These three keys are removed before the comparison, so they need no entry in FINESTRE.
        voci.removeAll(Set.of("undo", "redo", "dbreload"));
        // Requiring more than ten keys keeps an empty or failed menu build from passing the check
        // below trivially. The message lists the keys found.
        assertTrue(voci.size() > 10, voci.toString());
        voci.removeAll(FINESTRE.keySet());
        // What remains are menu keys with no window in FINESTRE, listed in the failure. Extra
        // FINESTRE keys that no menu registers are not reported.
        assertEquals(Set.of(), voci);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("finestreScenarioSbloccato")
    @Order(2)
    void opensOnTheScenario(String classe) throws Exception {
        apre(classe);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("finestreScenarioBloccato")
    @Order(3)
    void opensOnTheLockedScenario(String classe) throws Exception {
        // The lock is applied only while the scenario is still editable, so it happens once for
        // the whole run of parameters. Order 3 keeps it after every unlocked window.
        if (s.trenoBase.datiScenario.editabile) {
            s.blocca();
        }
        apre(classe);
    }

    private static void apre(String classe) throws Exception {
        // Clearing discards exceptions left over from the previous window, so each window is
        // judged on its own.
        erroriEventi.clear();
        // One-element arrays act as mutable holders that both the timer and the event-thread task
        // can write, since lambdas capture only effectively final locals.
        Window[] w = new Window[1];
        List<String> errori = new ArrayList<>();
        List<String> annullati = new ArrayList<>();
        // The user's answers: a file chooser or another dialog that the window opens is cancelled,
        // a message is read and closed; the window itself, if modal, is closed once it shows.
        Map<Window, Long> visti = new HashMap<>();
        boolean[] mostrata = new boolean[1];
        // Swing Timer actions run on the event thread. While a modal dialog's setVisible blocks
        // the task below, Swing keeps dispatching events in a nested loop, so the timer still
        // fires and can close that dialog.
        Timer utente = new Timer(100, e -> {
            for (Window d : Window.getWindows()) {
                // Only showing dialogs are handled. A frame is left open until chiudi runs after
                // the wait.
                if (!(d instanceof Dialog) || !d.isShowing()) {
                    continue;
                }
                // When the window under test is itself a dialog, it is marked as shown and
                // disposed, which lets a modal setVisible return.
                if (d == w[0]) {
                    mostrata[0] = true;
                    d.dispose();
                    continue;
                }
                JFileChooser chooser = ScenarioDiProva.trova((Dialog) d, JFileChooser.class);
                JOptionPane messaggio = d instanceof JDialog ? ScenarioDiProva.trova((JDialog) d, JOptionPane.class) : null;
                // A file chooser is cancelled and counted as an answered question, not as an
                // error.
                if (chooser != null) {
                    annullati.add("file chooser");
                    chooser.cancelSelection();
                } else if (messaggio != null) {
                    JTextArea testo = ScenarioDiProva.trova(messaggio, JTextArea.class);
                    // The text is taken from a JTextArea inside the message when there is one,
                    // otherwise from the string form of the message object.
                    String t = testo != null ? testo.getText() : String.valueOf(messaggio.getMessage());
                    // Only error messages fail the window. Messages of any other type are recorded
                    // as answered.
                    if (messaggio.getMessageType() == JOptionPane.ERROR_MESSAGE) {
                        errori.add(t);
                    } else {
                        annullati.add(t);
                    }
                    // Setting the value to CLOSED_OPTION makes the waiting option pane return the
                    // closed result. The dialog is then disposed.
                    messaggio.setValue(JOptionPane.CLOSED_OPTION);
                    d.dispose();
                } else if (((Dialog) d).isModal()) {
                    // Any other modal dialog: closed with its close box after a moment.
                    Long primo = visti.putIfAbsent(d, System.currentTimeMillis());
                    if (primo != null && System.currentTimeMillis() - primo > 500) {
                        annullati.add(d.getClass().getName());
                        d.dispose();
                    }
                }
            }
        });
        try {
            // The timer is started inside the same event-thread task, so it is already running if
            // the constructor or setVisible blocks on a modal dialog.
            SwingUtilities.invokeAndWait(() -> {
                utente.start();
                try {
                    // A failing constructor is recorded rather than thrown, so it is reported by
                    // the exception assertion with the window's key. w[0] then stays null.
                    w[0] = FINESTRE.get(classe).apri(s.trenoBase);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    erroriEventi.add(ex);
                }
                // As eseguiAzione: only a window still displayable after its constructor is shown.
                if (w[0] != null && w[0].isDisplayable()) {
                    w[0].setVisible(true);
                }
                // The OR keeps the true value the timer set when a modal window was shown and
                // closed within setVisible.
                mostrata[0] |= w[0] != null && w[0].isShowing();
            });
            // Its first painting and whatever it starts on the event thread.
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            utente.stop();
            SwingUtilities.invokeAndWait(() -> chiudi(w[0]));
        }
        if (!annullati.isEmpty()) {
            System.out.println(classe + " asked, cancelled: " + annullati);
        }
        // Exceptions are checked first, because a failed constructor also leaves w[0] null, and
        // this assertion reports the cause.
        assertEquals(List.of(), erroriEventi, classe + ": exceptions on the event thread");
        assertEquals(List.of(), errori, classe + ": error messages");
        assertNotNull(w[0], classe);
        // A window that never showed still passes when it asked something and was answered, such
        // as a cancelled file chooser after which it returned.
        assertTrue(mostrata[0] || !annullati.isEmpty(), classe + " did not show");
    }

    /** As TrenoBase.close closes the windows it opened. */
    private static void chiudi(Window w) {
        // w is null when the constructor threw.
        if (w == null) {
            return;
        }
        // AcceleratedWindow gets its own close before dispose, matching TrenoBase.close.
        if (w instanceof AcceleratedWindow) {
            ((AcceleratedWindow) w).close();
        }
        w.dispose();
        // Windows that are TimetableRefreshable release the engine reference registered for them,
        // so later windows do not find it still held.
        if (w instanceof TimetableRefreshable) {
            InterfacciaOrarioFactory.releaseInterfacciaOrario((TimetableRefreshable) w);
        }
    }
}
