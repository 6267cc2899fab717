/*
 * Builds the scenario-level menu bar of the main window and opens the module window behind each
 * menu item. createMenu either shows a scenario chooser or, once a scenario is set, tells the
 * plugins about it, fills the menus through caricaVoci, opens the timetable interface and runs the
 * optional auto-import and TrilogyManager startup. Every menu item and keyboard shortcut goes
 * through the private eseguiAzione, which checks the licence and the scenario lock state and then
 * reuses or builds the window for the item's numeric slot. Opened windows are tracked so that
 * close, lock-state changes and the push methods can reach them. Saved per-module settings live in
 * nested maps under TrenoMain.defaultData.
 */
package com.cymelia.base;

import com.cymelia.automaticTimetabling.AutoTTFrame;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioTreno;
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
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComponentWithDataToSave;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.test.TestPannelloGrafico;
import com.cymelia.funzioniInterne.FunzioniInterne;
import com.cymelia.graforete.DiagnosticaRete;
import com.cymelia.graforete.GrafoPuntualita;
import com.cymelia.graforete2.GrafoRete;
import com.cymelia.importazioni.FNM.AutoImportFNM;
import com.cymelia.importazioni.IVT2.ImportazioneIVT;
import com.cymelia.importazioni.ImportaCircolatoTriesteTrasporti;
import com.cymelia.importazioni.ImportaDaPesenti;
import com.cymelia.importazioni.ImportaInfrastrutturaDaOrarioTeorico;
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
import com.cymelia.main.InformazioniSu;
import com.cymelia.main.MenuInterface;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.MicroExport;
import com.cymelia.micro.TrainTemplatesExport;
import com.cymelia.micro.TrilogyException;
import com.cymelia.micro.TrilogyManagementFrame;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.micro.distribuzioni.SimSetupComparator;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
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
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.PathLocation;
import com.cymelia.timetableChecker.TimetableChecker;
import com.cymelia.ttprChecker.TTPRChecker;
import com.cymelia.workingTimeTable.gbtt.GBTT;
import com.cymelia.workingTimeTable.wtt.WorkingTimeTable;
import com.cyrilia.keygensh.LicenseInformationGUI;
import com.cyrilia.keygensh.ProductLicense;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Implements TimetableRefreshable as well as MenuInterface, so the instance holds its own
 * timetable interface from InterfacciaOrarioFactory, and close releases that interface last. Most
 * of the working state is built in createMenu. The action, lookup and saved-value methods
 * therefore expect a scenario to have been loaded through it first.
 */
public class TrenoBase implements MenuInterface, TimetableRefreshable {

    /**
     * Scenario lock requirement attached to a menu class key and checked in eseguiAzione, unless
     * the licence has the "LFT" entitlement. Nessuna imposes nothing. ScenarioBloccato rejects the
     * action while datiScenario.editabile is true. ScenarioSbloccato rejects it while editabile is
     * false. Keys registered without a limitation, and keys never registered at all, fall back to
     * Nessuna.
     */
    private enum Limitazione {

        Nessuna,
        ScenarioBloccato,
        ScenarioSbloccato

    }

    public TrenoMain trenoMain;
    protected ResourceBundle testi;
    /**
     * Currently loaded scenario, null until one is chosen. createMenu uses that null to choose
     * between showing the chooser and building the menus. eseguiAzione and getValoriSalvati read
     * its fields, so they need a loaded scenario.
     */
    public DatiScenario datiScenario;
    /**
     * The constructor creates it without a scenario id. createMenu replaces it with a connector
     * bound to the loaded scenario.
     */
    protected DBConnector con;
    /**
     * Plugins whose setScenario receives the scenario id each time the menus are built for a
     * loaded scenario.
     */
    private LinkedList<MenuInterface> listaPlugins;
    private Icon highlightIcon;
    private InterfacciaOrario interfacciaOrario;
    protected JFrame sceltaScenario;
    /**
     * Last window opened for each menu slot number. It is recreated empty on every menu build for
     * a scenario, so windows from an earlier build are never reused through it. Entries may be
     * null when an action produced no window.
     */
    private Map<Integer, Window> vociMenu;
    /**
     * Maps a key code to a one-entry map of slot number to class key, and eseguiAzione(int) reads
     * that single entry. It is filled by the constructor for VK_U and by the accelerator overload
     * of generaMenuItem. A later registration for the same key code replaces the earlier one.
     */
    private Map<Integer, Map<Integer, String>> mapAcceleratori;
    /**
     * Class key to slot number. If a key is registered twice, as OreDiPunta is when both the "OT"
     * and "Micro" entitlements are present, the later slot wins here. Each menu item still calls
     * its own slot through its listener.
     */
    private Map<String, Integer> mapClassiVoci;
    /**
     * Class key to its Limitazione, rebuilt on every createMenu call alongside mapClassiVoci.
     */
    private Map<String, Limitazione> mapClassiLimitazioni;
    /**
     * At most one train timetable editor per IDTreno. Editors are added and removed through the
     * aggiungi/elimina methods and closed in bulk.
     */
    private Map<IDTreno, EditorOrarioTreno> mapEditorOrarioTreno;
    /**
     * At most one family timetable editor per family id, handled the same way as the per-train
     * editors.
     */
    private Map<Integer, EditorOrarioFamiglia> mapEditorOrarioFamiglia;
    /**
     * Every window opened through eseguiAzione or registered with aggiungiFinestraAperta. close,
     * chiudiFinestrePerCambioBloccoScenario and the push methods act only on its visible members.
     * It is a HashSet, so registering the same window twice keeps one entry.
     */
    private HashSet<Window> altreFinestreAperte;
    /**
     * eseguiAzione resets it to null before opening a window. While it is non-null, a newly built
     * window is returned without being made visible. bloccaCaricamentoModulo hides it when set.
     */
    private DialogCaricamento loadDialog = null;
    /**
     * Shown while TrilogyManager starts at scenario load, and hidden again by trilogyDone.
     */
    private TrilogyLoadingDialog trilogyLoadingDialog = null;
    /**
     * While true, eliminaFinestraOrarioTreno ignores removals. This keeps the map untouched while
     * a bulk close iterates over its values.
     */
    private boolean chiudendoFinestreOrarioTreno = false;
    private boolean chiudendoFinestreOrarioFamiglia = false;

    /**
     * Loads the UI texts, binds a connector without a scenario and prepares the empty tracking
     * maps. The menus themselves are only built later by createMenu.
     */
    public TrenoBase(TrenoMain tm, LinkedList<MenuInterface> listaPlugins) {
        this.listaPlugins = listaPlugins;
        datiScenario = null;
        trenoMain = tm;
        try {
            // The bundle must exist for TrenoMain.lingua, and its VersioneProgramma entry must
            // equal TrenoMain.versioneProgramma. Otherwise the JVM exits with status 0 and shows
            // no message.
            testi = ResourceBundle.getBundle("com.cymelia.base.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }        
        // Publishes this instance through a static field of SalvataggiFrame.
        SalvataggiFrame.trenoBase = this;
        // No scenario is known yet, so the connector carries none; createMenu replaces it once a
        // scenario is set.
        con = new DBConnector(trenoMain.connection);
        // Marker icon put on the menu items registered with icon set to true.
        highlightIcon = new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/punto.png"));
        mapEditorOrarioTreno = new HashMap<>();
        mapEditorOrarioFamiglia = new HashMap<>();
        altreFinestreAperte = new HashSet<>();
        mapAcceleratori = new HashMap<>();
        //<editor-fold defaultstate="collapsed" desc="Map TrenoMain">
        Map<Integer, String> mapVkMainMenu = new HashMap<>();
        // Slot -1 lies outside the 0-based numbers that caricaVoci hands out, so it never shares a
        // vociMenu entry with a menu item. eseguiAzione(KeyEvent.VK_U) reaches the branch that
        // restores and focuses the main frame. No KeyStroke is bound here; the code only becomes
        // usable through eseguiAzione(int).
        mapVkMainMenu.put(-1, "com.cymelia.main.TrenoMain");
        mapAcceleratori.put(KeyEvent.VK_U, mapVkMainMenu);
        //</editor-fold>
    }

    @Override
    public void createMenu() {
        // Both class maps are recreated on every call, even when no scenario is loaded. Until a
        // scenario has been set they stay empty, so eseguiAzione(String) finds no slot.
        mapClassiVoci = new HashMap<>();
        mapClassiLimitazioni = new HashMap<>();
        // With no scenario only the chooser window is shown. The block that starts at the second
        // datiScenario check is skipped as well, so no connector, timetable interface or
        // auto-start runs until a later call finds datiScenario set.
        if (datiScenario == null) {
            sceltaScenario = new SceltaScenario(this);
            sceltaScenario.setVisible(true);
        } else {
            // Disposes the chooser if it is still open, because a scenario is now loaded.
            if (sceltaScenario != null) {
                sceltaScenario.dispose();
            }
            sceltaScenario = null;
            Iterator<MenuInterface> iMI = listaPlugins.iterator();
            // Each plugin learns the new scenario id before this class builds its own menus.
            while (iMI.hasNext()) {
                iMI.next().setScenario(datiScenario.idScenario);                
            }
            // Menus are appended to trenoMain.jMenuBar here. caricaVoci also fills mapClassiVoci,
            // mapClassiLimitazioni and the accelerator entries.
            caricaVoci();
            // Fresh slot-to-window map, so windows opened before this build are not reused.
            vociMenu = new HashMap<>();
            if (datiScenario.editabile) {
                // The window title shows the scenario description, with the localized "locked"
                // suffix when the scenario is not editable.
                trenoMain.setTitle(true, datiScenario.descrizione);
            } else {
                trenoMain.setTitle(true, datiScenario.descrizione + " " + testi.getString("Generic.bloccato"));
            }
        }
        if (datiScenario != null) {
            // Replaces the constructor's connector with one that carries the scenario id.
            con = new DBConnector(trenoMain.connection, datiScenario.idScenario);
            // This instance is passed both as owner and as the TimetableRefreshable receiver.
            // close later releases it through releaseInterfacciaOrario(this).
            interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(this, this);
            
            // Se è abilitato il modulo UK di Import automatico, l'avvio
            Map<String, Object> valoriSalvatiAutoImportUK = getValoriSalvati("AutoImportUK");
            // Boolean.TRUE.equals treats a missing, null or non-Boolean "enabled" value as
            // disabled. The window is built with a second argument of true and is shown only while
            // still displayable, so one that disposed itself in its constructor stays hidden. Any
            // exception is swallowed so that menu setup goes on. This window is not added to
            // vociMenu or altreFinestreAperte.
            if (Boolean.TRUE.equals(valoriSalvatiAutoImportUK.get("enabled"))) {
                try {
                    AutoImportUK autoImportUK = new AutoImportUK(this, true);
                    if (autoImportUK.isDisplayable()) {
                        autoImportUK.setVisible(true);
                    }
                } catch (Exception ex) {
                }
            }
            
            // Se è abilitato il modulo Import per FNM di Import automatico, l'avvio
            Map<String, Object> valoriSalvatiAutoImportFNM = getValoriSalvati("AutoImportFNM");
            // Same pattern as the previous block, reading the "enabled" flag saved under the
            // "AutoImportFNM" module.
            if (Boolean.TRUE.equals(valoriSalvatiAutoImportFNM.get("enabled"))) {
                try {
                    AutoImportFNM autoImportFNM = new AutoImportFNM(this, true);
                    if (autoImportFNM.isDisplayable()) {
                        autoImportFNM.setVisible(true);
                    }
                } catch (Exception ex) {
                }
            }
            
            // Trilogy Manager
            Boolean autostartRTCMicro = (Boolean) getValoriSalvati("ParametriCalcolatoreMicro").get("Autostart");
            Boolean autoRestart = (Boolean) getValoriSalvati("ParametriCalcolatoreMicro").get("RestartOnInfraChange");
            // Startup runs only when Autostart is stored as TRUE; a null or FALSE value skips it.
            if (Boolean.TRUE.equals(autostartRTCMicro)) {
                String microDirSavedPath = (String) getValoriSalvati("ParametriCalcolatoreMicro").get("MicroDirectory");
                String rollingStockDirSavedPath = (String) getValoriSalvati("ParametriCalcolatoreMicro").get("RollingStockDirectory");
                // A missing saved path becomes a null folder, which is handed to TrilogyManager
                // unchanged.
                File microFolder = microDirSavedPath == null ? null : new File(microDirSavedPath);
                File rollingStockFolder = rollingStockDirSavedPath == null ? null : new File(rollingStockDirSavedPath);
                try {
                    TrilogyManager.setMicroFolder(microFolder);
                    TrilogyManager.setRollingStockFolder(rollingStockFolder);
                    // RestartOnInfraChange is passed as false unless it is stored as TRUE.
                    TrilogyManager.setRestartOnInfraChange(Boolean.TRUE.equals(autoRestart));
                    TrilogyManagerStarterThread tmst = new TrilogyManagerStarterThread(this);
                    // The starter is launched first. The main frame is then disabled and the
                    // loading dialog shown; trilogyDone undoes both.
                    tmst.execute();
                    trenoMain.setEnabled(false);
                    trilogyLoadingDialog = new TrilogyLoadingDialog(trenoMain, testi);
                    trilogyLoadingDialog.setVisible(true);
                } catch (TrilogyException tex) {
                    tex.printStackTrace(System.out);
                    trilogyDone(tex);
                }
            }
        }
    }

    

    /**
     * Ends the TrilogyManager start phase by hiding the loading dialog if one exists and
     * re-enabling the main frame. A null argument does nothing more. A non-null exception also
     * shows its message as a warning and opens TrilogyManagementFrame for manual setup.
     */
    void trilogyDone(TrilogyException tex) {
        if (trilogyLoadingDialog != null) {
            trilogyLoadingDialog.setVisible(false);
        }
        trenoMain.setEnabled(true);
        if (tex != null) {
            TrenoOptionPane.showMessageDialog(null, tex.getMessage(), testi.getString("RTCAutostart.error"), JOptionPane.WARNING_MESSAGE);
            TrilogyManagementFrame tmf = new TrilogyManagementFrame(this);
            tmf.setVisible(true);
        }
    }

    /**
     * Left empty: this class reads its scenario from datiScenario, which is set before createMenu
     * runs.
     */
    @Override
    public void setScenario(int idScenario) {
    }

    /**
     * Disposes the scenario chooser if present and clears the reference, so createMenu does not
     * dispose it again.
     */
    public void chiudiSceltaScenario() {
        if (sceltaScenario != null) {
            sceltaScenario.dispose();
            sceltaScenario = null;
        }
    }

    /**
     * Runs the action registered for a class key. The key must have been registered by caricaVoci;
     * an unknown key makes the Integer unboxing throw NullPointerException. The post-increment
     * only changes the local variable, so the registered slot itself is passed on. For example, a
     * key registered at slot 12 calls eseguiAzione(12, classe).
     */
    public Window eseguiAzione(String classe) {
        int voce = mapClassiVoci.get(classe);
        return eseguiAzione(voce++, classe);
    }

    /**
     * Central dispatcher for menu items and shortcuts. It returns the visible window for the slot,
     * or null when the action is refused, opens no window or fails.
     */
    private Window eseguiAzione(int voce, String classe) {
        // The licence is verified again on every action, before any other check.
        TrenoMain.verificaLicenza();
        // The "LFT" entitlement skips the lock check entirely.
        if (!TrenoMain.getLicenza().hasEntitlement("LFT")) {
            // Voci senza limitazione registrata (es. scorciatoia della finestra principale) non hanno vincoli
            switch (mapClassiLimitazioni.getOrDefault(classe, Limitazione.Nessuna)) {
                case ScenarioBloccato:
                    // For example, DuplicaFamiglieDaCSV is registered as ScenarioSbloccato. On a
                    // locked scenario (editabile false) the ScenarioSbloccato case shows the
                    // warning and returns null before any window is built. This case is the
                    // reverse, for keys that need a locked scenario.
                    if (datiScenario.editabile) {
                        TrenoOptionPane.showMessageDialog(null, testi.getString("AvvisoLimitazioni.necessarioScenarioBloccato"), testi.getString("AvvisoLimitazioni.necessarioScenarioBloccatoTitolo"), JOptionPane.WARNING_MESSAGE);
                        return null;
                    }
                    break;
                case ScenarioSbloccato:
                    if (!datiScenario.editabile) {
                        TrenoOptionPane.showMessageDialog(null, testi.getString("AvvisoLimitazioni.necessarioScenarioSbloccato"), testi.getString("AvvisoLimitazioni.necessarioScenarioSbloccatoTitolo"), JOptionPane.WARNING_MESSAGE);
                        return null;
                    }
                    break;
            }
        }
        // Undo, redo and reload act on the timetable engine and open no window. They still go
        // through the lock check above, where they are registered as ScenarioSbloccato.
        if (classe.equals("undo")) {
            InterfacciaOrarioFactory.undo();
            return null;
        }
        if (classe.equals("redo")) {
            InterfacciaOrarioFactory.redo();
            return null;
        }
        if (classe.equals("dbreload")) {
            InterfacciaOrarioFactory.ricaricaDaDB();
            return null;
        }
        // vociMenu exists only after createMenu has run with a scenario. This lookup is outside
        // the try, so it must be called after that.
        Window w = vociMenu.get(voce);
        loadDialog = null;
        // A window that is no longer visible, whether closed or disposed, is rebuilt rather than
        // reused. A visible one skips construction and is brought forward below.
        if (w != null && !w.isVisible()) {
            w = null;
        }
        try {
            if (w == null) {
                // The main-frame key from the constructor un-minimizes and focuses the main frame
                // but builds nothing, so w stays null and the method returns null.
                if (classe.equals("com.cymelia.main.TrenoMain")) {
                    if (trenoMain.getState() == Frame.ICONIFIED) {
                        trenoMain.setState(Frame.NORMAL);
                    }
                    trenoMain.requestFocus();
                }
                // The keys are identifiers matched exactly against the strings registered in
                // caricaVoci; they are not necessarily the name of the class built. For example,
                // "com.cymelia.base.GrafoRete2" builds GrafoRete. A key with no match leaves w
                // null, and no window opens.
                if (classe.equals("com.cymelia.scenari.TipiCodice")) {
                    w = new FTipiCodice(this);
                }
                if (classe.equals("com.cymelia.base.periodicita.FestivitaNazionali")) {
                    w = new FestivitaNazionali(this);
                }
                if (classe.equals("com.cymelia.base.periodicita.EditorCalendario")) {
                    w = new EditorCalendario(this);
                }
                if (classe.equals("com.cymelia.base.Gestori")) {
                    w = new FGestori(this);
                }
                if (classe.equals("com.cymelia.scenari.BloccaScenario")) {
                    w = new BloccaScenario(this, trenoMain);
                }
                if (classe.equals("com.cymelia.scenari.ScenarioInfo")) {
                    w = new ScenarioInfo(this);
                }
                if (classe.equals("com.cymelia.scenari.confrontoReti")) {
                    w = new ConfrontoReti(this);
                }
                if (classe.equals("com.cymelia.compliancycheck.CompliancyCheck")) {
                    w = new CompliancyCheck(this);
                }
                if (classe.equals("com.cymelia.compliancycheck.Toronto.CCTorontoFrame")) {
                    w = new CCTorontoFrame(this);
                }
                if (classe.equals("com.cymelia.ritardisecondari.RitardiSecondari")) {
                    w = new RitardiSecondari(this);
                }
                if (classe.equals("com.cymelia.ritardisecondari.analisiFine.AnalisiRitardiSecondariFine")) {
                    w = new AnalisiRitardiSecondariFine(this);
                }
                if (classe.equals("com.cymelia.circolato.creaListe.CreaListe")) {
                    w = new CreaListe(this);
                }
                if (classe.equals("com.cymelia.importazioni.EsportaScenarioXML")) {
                    w = new EsportaScenarioXML(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaScenarioXML")) {
                    w = new ImportaScenarioXML(this);
                }
                if (classe.equals("com.cymelia.base.TipiDiLocalita")) {
                    w = new FTipiDiLocalita(this);
                }
                if (classe.equals("com.cymelia.base.FStationLoadFactor")) {
                    w = new FStationLoadFactor(this);
                }
                if (classe.equals("com.cymelia.base.TipiDiArchi")) {
                    w = new FTipiDiArchi(this);
                }
                if (classe.equals("com.cymelia.base.Localita")) {
                    w = new Localita(this);
                }
                if (classe.equals("com.cymelia.base.Archi")) {
                    w = new Archi(this);
                }
                if (classe.equals("com.cymelia.base.Linee")) {
                    w = new Linee(this);
                }
                if (classe.equals("com.cymelia.layoutStazione.LayoutStazione")) {
                    w = new LayoutStazione(this);
                }
                if (classe.equals("com.cymelia.base.TabellaPiazzamenti")) {
                    w = new TabellaPiazzamenti(this);
                }
                if (classe.equals("com.cymelia.base.Manovre")) {
                    w = new Manovre(this);
                }
                if (classe.equals("com.cymelia.base.orario.Permessi")) {
                    w = new Permessi(this);
                }
                if (classe.equals("com.cymelia.base.GrafoRete2")) {
                    w = new GrafoRete(this);
                }
                if (classe.equals("com.cymelia.base.Corridoi")) {
                    w = new Corridoi(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaInfrastrutturaDaOrarioTeorico")) {
                    w = new ImportaInfrastrutturaDaOrarioTeorico(this);
                }
                if (classe.equals("com.cymelia.importazioni.IVT.ImportazioneIVT")) {
                    w = new ImportazioneIVT(this);
                }
                if (classe.equals("com.cymelia.copiaDaScenario.treni.CopiaTreni")) {
                    w = new CopiaTreni(this);
                }
                if (classe.equals("com.cymelia.base.Ranghi")) {
                    w = new FRanghi(this);
                }
                if (classe.equals("com.cymelia.base.FSistemiTrazione")) {
                    w = new FSistemiTrazione(this);
                }
                if (classe.equals("com.cymelia.base.Categorie")) {
                    w = new FCategorie(this);
                }
                if (classe.equals("com.cymelia.base.ParteComposizione")) {
                    w = new FParteComposizione(this);
                }
                if (classe.equals("com.cymelia.base.Composizioni")) {
                    w = new FComposizioni(this);
                }
                if (classe.equals("com.cymelia.base.Rotabili")) {
                    w = new FRotabili(this);
                }
                if (classe.equals("com.cymelia.base.Collezioni")) {
                    w = new Collezioni(this);
                }
                if (classe.equals("com.cymelia.base.GruppiDiCollezioni")) {
                    w = new GruppiDiCollezioni(this);
                }
                if (classe.equals("com.cymelia.base.TDSMinimi")) {
                    w = new TDSMinimi(this);
                }
                if (classe.equals("com.cymelia.base.Orario")) {
                    w = new Orario(this);
                }
                if (classe.equals("com.cymelia.funzioniInterne.FunzioniInterne")) {
                    w = new FunzioniInterne(this);
                }
                if (classe.equals("com.cymelia.base.orario.bulkreroute.BulkReroute")) {
                    w = new BulkReroute(this);
                }
                if (classe.equals("com.cymelia.base.orario.bulkEdit.BulkEditPathSelection")) {
                    w = new BulkEditPathSelection(this);
                }
                if (classe.equals("com.cymelia.base.orario.bulkbulkreroute.BulkBulkRerouteFrame")) {
                    w = new BulkBulkRerouteFrame(this);
                }
                if (classe.equals("com.cymelia.base.orario.dividetrains.TagliaTreno")) {
                    w = new TagliaTreno(this);
                }
                if (classe.equals("com.cymelia.automaticTimetabling.AutoTTFrame")) {
                    w = new AutoTTFrame(this);
                }
                if (classe.equals("com.cymelia.bulkMrtHeadCalculator.BulkMrtHeadCalculator")) {
                    w = new BulkMrtHeadCalculator(this);
                }
                if (classe.equals("com.cymelia.timetableChecker.TimetableChecker")) {
                    w = new TimetableChecker(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaInfrastrutturaDaTNaz")) {
                    w = new ImportaInfrastrutturaDaTNaz(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaTreniDaTNaz")) {
                    w = new ImportaTreniDaTNaz(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaTreniDaTNazFilesAggiuntivi")) {
                    w = new ImportaTreniDaTNazFilesAggiuntivi(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaOrarioRuteplanJBV")) {
                    w = new ImportaOrarioRuteplanJBV(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaOrarioTDefJBV")) {
                    w = new ImportaOrarioTDefJBV(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaOrarioJBVOTFormat")) {
                    w = new ImportaOrarioJBVOTFormat(this);
                }
                if (classe.equals("com.cymelia.importazioni.NetworkRail.CIF.ImportaCIF")) {
                    w = new ImportaCIF(this);
                }
                // The one-argument constructor is the menu path. createMenu builds the auto-start
                // variant with a second argument of true.
                if (classe.equals("com.cymelia.importazioni.NetworkRail.AutoImportUK")) {
                    w = new AutoImportUK(this);
                }
                if (classe.equals("com.cymelia.importazioni.NetworkRail.ImportaPeriodicitaCSV")) {
                    w = new ImportaPeriodicitaCSV(this);
                }
                if (classe.equals("com.cymelia.importazioni.RailSys.ImportaOrarioRailSys")) {
                    w = new ImportaOrarioRailSys(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaOrarioOTFormat")) {
                    w = new ImportaOrarioDaOTFormat(this);
                }
                if (classe.equals("com.cymelia.importazioni.FNM.AutoImportFNM")) {
                    w = new AutoImportFNM(this);
                }
                if (classe.equals("com.cymelia.railml.RailMLImport")) {
                    w = new RailMLImport(this);
                }
                if (classe.equals("com.cymelia.railml.RailMLImport24NOR")) {
                    w = new RailMLImport24NOR(this);
                }
                if (classe.equals("com.cymelia.railml.RailMLExport")) {
                    w = new RailMLExport(this);
                }
                if (classe.equals("com.cymelia.railml.RailMLExport24NOR")) {
                    w = new RailMLExport24NOR(this);
                }
                if (classe.equals("com.cymelia.railml.RailMLExportIVU")) {
                    w = new RailMLExportIVU(this);
                }
                if (classe.equals("com.cymelia.importazioni.csv.CsvExport")) {
                    w = new CsvExport(this);
                }
                if (classe.equals("com.cymelia.importazioni.NetworkRail.PIF.PIFExport")) {
                    w = new PIFExport(this);
                }
                if (classe.equals("com.cymelia.importazioni.NetworkRail.SPG.SPGExport")) {
                    w = new SPGExport(this);
                }
                if (classe.equals("com.cymelia.importazioni.importTrainset.ImportTrainset")) {
                    w = new ImportTrainset(this);
                }
                if (classe.equals("com.cymelia.importazioni.NetworkRail.SPG.ImportaCambiComposizione")) {
                    w = new ImportaCambiComposizione(this);
                }
                if (classe.equals("com.cymelia.importazioni.serviceCodeImport.ImportaServiceCode")) {
                    w = new ImportaServiceCode(this);
                }
                if (classe.equals("com.cymelia.famiglieImportExport.EsportaFamiglieFrame")) {
                    w = new EsportaFamiglieFrame(this);
                }
                if (classe.equals("com.cymelia.famiglieImportExport.ImportaFamiglieFrame")) {
                    w = new ImportaFamiglieFrame(this);
                }
                // One QRImportFrame class serves two keys, which differ only by the QRImportMode
                // passed in.
                if (classe.equals("com.cymelia.importazioni.queenslandrail.QRImportPianificato")) {
                    w = new QRImportFrame(this, QRImportMode.PIANIFICATO);
                }
                if (classe.equals("com.cymelia.importazioni.queenslandrail.QRImportPianificatoRailML")) {
                    w = new RailMLImportQR(this);
                }
                if (classe.equals("com.cymelia.importazioni.queenslandrail.vizirail.ViziRailImportFrame")) {
                    w = new ViziRailImportFrame(this);
                }
                if (classe.equals("com.cymelia.importazioni.mrt.ImportaMRTFamiglie")) {
                    w = new ImportaMRTFamiglieFrame(this);
                }
                if (classe.equals("com.cymelia.circolato.ImportaCircolatoZIP")) {
                    w = new ImportaCircolatoZIP(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaRendicontazioneTermini")) {
                    w = new ImportaRendicontazioneTermini(this);
                }
                if (classe.equals("com.cymelia.importazioni.csv.ImportaPianificatoCSV")) {
                    w = new ImportaPianificatoCSV(this);
                }
                if (classe.equals("com.cymelia.importazioni.otxml.ImportazioneOTXML")) {
                    w = new ImportazioneOTXML(this);
                }
                if (classe.equals("com.cymelia.importazioni.rhb.ImportaPianificatoDaRHB")) {
                    w = new ImportaPianificatoDaRHB(this);
                }
                if (classe.equals("com.cymelia.importazioni.prorail.ImportaPianificatoProRail")) {
                    w = new ImportaPianificatoProrail(this);
                }
                if (classe.equals("com.cymelia.importazioni.csv.ImportaCircolatoCSV")) {
                    w = new ImportaCircolatoCSV(this);
                }
                if (classe.equals("com.cymelia.importazioni.circolatoLinea.ImportaCircolatoLinea")) {
                    w = new ImportaCircolatoLinea(this);
                }
                if (classe.equals("com.cymelia.importazioni.csv.DuplicaFamiglieDaCSV")) {
                    w = new DuplicaFamiglieDaCSV(this);
                }
                if (classe.equals("com.cymelia.importazioni.NetworkRail.ImportaCircolatoNetworkRail")) {
                    w = new ImportaCircolatoNetworkRail(this);
                }
                if (classe.equals("com.cymelia.importazioni.sncf.CaricaOrarioDaSNCF")) {
                    w = new CaricaOrarioDaSNCF(this);
                }
                if (classe.equals("com.cymelia.importazioni.sncf.CaricaCircolatoDaSNCF")) {
                    w = new CaricaCircolatoDaSNCF(this);
                }
                if (classe.equals("com.cymelia.importazioni.SMA.CaricaCircolatoDaSMA")) {
                    w = new CaricaCircolatoDaSMA(this);
                }
                if (classe.equals("com.cymelia.importazioni.SMAch.ImportazioneCircolatoSNCFSMA")) {
                    w = new ImportazioneCircolatoSNCFSMA(this);
                }
                if (classe.equals("com.cymelia.importazioni.rhb.ImportaCircolatoDaRHB")) {
                    w = new ImportaCircolatoDaRHB(this);
                }
                if (classe.equals("com.cymelia.importazioni.circolatoSenzaPianificato.ImportazioneCircolatoTreno")) {
                    w = new ImportazioneCircolatoTreno(this);
                }
                if (classe.equals("com.cymelia.importazioni.california.ImportaCircolatoCalifornia")) {
                    w = new ImportaCircolatoCalifornia(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaDaPesenti")) {
                    w = new ImportaDaPesenti(this);
                }
                if (classe.equals("com.cymelia.base.ControlloOrarioGrafico")) {
                    w = new ControlloOrarioGrafico(this);
                }
                if (classe.equals("com.cymelia.base.ControlloStoricoTracce")) {
                    w = new ControlloStoricoTracce(this);
                }
                if (classe.equals("com.cymelia.base.ControlloCircolatoLinea")) {
                    w = new ControlloCircolatoLinea(this);
                }
                if (classe.equals("com.cymelia.occupazioneBinari.OccupazioneBinari")) {
                    w = new OccupazioneBinari(this);
                }
                if (classe.equals("com.cymelia.graforete.GrafoPuntualita")) {
                    w = new GrafoPuntualita(this);
                }
                if (classe.equals("com.cymelia.circolato.ConfrontoScenari")) {
                    w = new ConfrontoScenari(this);
                }
                if (classe.equals("com.cymelia.graforete.DiagnosticaRete")) {
                    w = new DiagnosticaRete(this);
                }
                if (classe.equals("com.cymelia.occupazioneBinari.OccupazioneBinariCircolato")) {
                    w = new OccupazioneBinariCircolato(this);
                }
                if (classe.equals("com.cymelia.circolato.AnalisiPiazzamenti")) {
                    w = new AnalisiPiazzamenti(this);
                }
                if (classe.equals("com.cymelia.circolato.QualitaEsercizio")) {
                    w = new QualitaEsercizio(this);
                }
                if (classe.equals("com.cymelia.circolato.qualita.AnalisiRitardi")) {
                    w = new AnalisiRitardi(this);
                }
                if (classe.equals("com.cymelia.circolato.analisiCorridoi.analisiCorridoi")) {
                    w = new AnalisiCorridoi(this);
                }
                if (classe.equals("com.cymelia.circolato.evoluzione.EvoluzioneRitardi")) {
                    w = new EvoluzioneRitardi(this);
                }
                if (classe.equals("com.cymelia.diagrammaUtilizzo.DiagrammaUtilizzo")) {
                    w = new DiagrammaUtilizzo(this);
                }
                if (classe.equals("com.cymelia.diagrammaUtilizzo.TrainInterval")) {
                    w = new TrainInterval(this);
                }
                if (classe.equals("com.cymelia.ot.AreaSimulazione")) {
                    w = new AreeSimulazione(this);
                }
                if (classe.equals("com.cymelia.ot.ImportaPath")) {
                    w = new ImportaPath(this);
                }
                if (classe.equals("com.cymelia.ot.ImportaPathNL")) {
                    w = new ImportaPathNL(this);
                }
                if (classe.equals("com.cymelia.ot.CreaCourses")) {
                    w = new CreaCourses(this);
                }
                if (classe.equals("com.cymelia.ot.LocalizzazionePrecedenze")) {
                    w = new LocalizzazionePrecedenze(this);
                }
                if (classe.equals("com.cymelia.ot.Connections")) {
                    w = new Connections(this);
                }
                if (classe.equals("com.cymelia.ot.ImportaCircolatoRailML")) {
                    w = new ImportaCircolatoRailML(this);
                }
                if (classe.equals("com.cymelia.ot.distribuzioni.ot")) {
                    w = new Distribuzioni(this);
                }
                if (classe.equals("com.cymelia.ot.OreDiPunta")) {
                    w = new OreDiPunta(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaInfrastrutturaTriesteTrasporti")) {
                    w = new ImportaInfrastrutturaTriesteTrasporti(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaOrarioTriesteTrasporti")) {
                    w = new ImportaOrarioTriesteTrasporti(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaCircolatoTT")) {
                    w = new ImportaCircolatoTriesteTrasporti(this);
                }
                if (classe.equals("com.cymelia.importazioni.ImportaCircolatoJBV")) {
                    w = new ImportaCircolatoJernbanedirektoratet(this);
                }
                if (classe.equals("com.cymelia.importazioni.Vecturis.VecturisCircolatoLinea")) {
                    w = new VecturisCircolatoLinea(this);
                }
                if (classe.equals("com.cymelia.circolato.CircolatoViewer")) {
                    w = new CircolatoViewer(this);
                }
                if (classe.equals("com.cymelia.circolato.CircolatoSenzaPianificatoViewer")) {
                    w = new CircolatoSenzaPianificatoViewer(this);
                }
                if (classe.equals("com.cymelia.circolato.CircolatoSenzaPianificatoReport")) {
                    w = new CircolatoSenzaPianificatoReport(this);
                }
                if (classe.equals("com.cymelia.reticolare.OrarioReticolare")) {
                    w = new Reticolare(this);
                }
                if (classe.equals("com.cymelia.orariotabellare.OrarioTabellare")) {
                    w = new OrarioTabellare(this);
                }
                if (classe.equals("com.cymelia.timeTableUk.wtt.WorkingTimeTable")) {
                    w = new WorkingTimeTable(this);
                }
                if (classe.equals("com.cymelia.timeTableUk.gbtt.GBTT")) {
                    w = new GBTT(this);
                }
                if (classe.equals("com.cymelia.schemaLinee.SchemaLinee")) {
                    w = new SchemaLinee(this);
                }
                if (classe.equals("com.cymelia.schemaLinee.UIC405")) {
                    w = new UIC405(this);
                }
                if (classe.equals("com.cymelia.schemaLinee.UIC406")) {
                    w = new UIC406(this);
                }
                if (classe.equals("com.cymelia.rostering.ControlloRostering")) {
                    w = new ControlloRostering(this);
                }
                if (classe.equals("com.cymelia.ot.rules.CreaRules")) {
                    w = new CreaRules(this);
                }
                if (classe.equals("com.cymelia.fondamentali.grafica.test.TestPannelloGrafico")) {
                    w = new TestPannelloGrafico(this);
                }
                if (classe.equals("com.cymelia.micro.MicroExport")) {
                    w = new MicroExport(this);
                }
                if (classe.equals("com.cymelia.micro.TrainTemplatesExport")) {
                    w = new TrainTemplatesExport(this);
                }
                // Fully qualified because the simple name Distribuzioni is imported from the ot
                // package for a different key.
                if (classe.equals("com.cymelia.micro.distribuzioni.Distribuzioni")) {
                    w = new com.cymelia.micro.distribuzioni.Distribuzioni(this);
                }
                if (classe.equals("com.cymelia.micro.distribuzioni.SimSetupComparator")) {
                    w = new SimSetupComparator(this);
                }
                if (classe.equals("com.cymelia.micro.TrilogyManagementFrame")) {
                    w = new TrilogyManagementFrame(this);
                }
                if (classe.equals("com.cymelia.ttprChecker.TTPRChecker")) {
                    w = new TTPRChecker(this);
                }
				if (classe.equals("com.cymelia.circolato.export.ExportCircolato")) {
                    w = new ExportCircolato(this);
                }
				if (classe.equals("com.cymelia.importazioni.queenslandrail.QRImportCircolato")) {
                    w = new QRImportFrame(this, QRImportMode.CIRCOLATO);
                }
                // Records the new window, or null, for the slot. A null entry simply means the
                // next call builds the window again.
                vociMenu.remove(voce);
                vociMenu.put(voce, w);
            }
            // A window disposed during its own constructor is not displayable, so it is neither
            // tracked nor shown and null is returned.
            if (w != null && w.isDisplayable()) {
                // Tests the ICONIFIED bit of the extended state, so a minimized JFrame is
                // restored. Other Window types are left in their current state.
                if (w instanceof JFrame && (((JFrame) w).getExtendedState() & Frame.ICONIFIED) != 0) {
                    ((JFrame) w).setState(Frame.NORMAL);
                }
                // Tracking the window lets close, lock changes and the push methods reach it.
                altreFinestreAperte.add(w);
                if (loadDialog == null) {
                    // setVisible(true) on an already visible window brings it to the front, which
                    // is how a reused window is raised.
                    w.setVisible(true);
                }
                return w;
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Any exception while building or showing the window is logged and a warning is shown.
            // Because the failure happens before put, vociMenu keeps its earlier value for the
            // slot.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            bloccaCaricamentoModulo();
            return null;
        }
    }

    /**
     * Builds every menu in display order and gives each added item the next slot number from 0.
     * Items hidden by missing entitlements take no number, so slots depend on the licence. With
     * "Circolato", BloccaScenario is slot 0 and TipiCodice slot 4; without it, EsportaScenarioXML
     * becomes slot 0 and TipiCodice slot 3.
     */
    private void caricaVoci() {
        int voce = 0;
        JMenu menuScenario = new JMenu(testi.getString("MenuScenario.titolo"));
        if (TrenoMain.getLicenza().hasEntitlement("Circolato")) {
            menuScenario.add(generaMenuItem("MenuScenario.bloccaScenario", "com.cymelia.scenari.BloccaScenario", voce++, false));
        }
        menuScenario.add(generaMenuItem("MenuScenario.esportaXML", "com.cymelia.importazioni.EsportaScenarioXML", voce++, false));
        menuScenario.add(generaMenuItem("MenuScenario.importaXML", "com.cymelia.importazioni.ImportaScenarioXML", voce++, false));
        menuScenario.add(generaMenuItem("MenuScenario.scenarioInfo", "com.cymelia.scenari.ScenarioInfo", voce++, false));
        trenoMain.jMenuBar.add(menuScenario);

        JMenu menuSettaggi = new JMenu(testi.getString("MenuSettaggi.titolo"));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.tipiCodice", "com.cymelia.scenari.TipiCodice", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.toc", "com.cymelia.base.Gestori", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.tipiDiLocalita", "com.cymelia.base.TipiDiLocalita", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.stationLoadFactor", "com.cymelia.base.FStationLoadFactor", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.tipiDiArco", "com.cymelia.base.TipiDiArchi", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.ranghi", "com.cymelia.base.Ranghi", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.sistemiTrazione", "com.cymelia.base.FSistemiTrazione", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.categorie", "com.cymelia.base.Categorie", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.festivitaNazionali", "com.cymelia.base.periodicita.FestivitaNazionali", voce++, false));
        menuSettaggi.add(generaMenuItem("MenuSettaggi.calendario", "com.cymelia.base.periodicita.EditorCalendario", voce++, false));
        trenoMain.jMenuBar.add(menuSettaggi);

        JMenu menuInfrastruttura = new JMenu(testi.getString("MenuInfrastruttura.titolo"));
        // These overloads add a Ctrl shortcut and the icon marker. The char widens to the int key
        // code, so 'L' is code 76, which equals KeyEvent.VK_L.
        menuInfrastruttura.add(generaMenuItem("MenuInfrastruttura.linee", "com.cymelia.base.Linee", voce++, true, 'L', KeyEvent.VK_L));
        menuInfrastruttura.add(generaMenuItem("MenuInfrastruttura.corridoio", "com.cymelia.base.Corridoi", voce++, true, 'K', KeyEvent.VK_K));
        menuInfrastruttura.add(generaMenuItem("MenuInfrastruttura.layoutStazione", "com.cymelia.layoutStazione.LayoutStazione", voce++, true, '1', KeyEvent.VK_1));
        menuInfrastruttura.add(generaMenuItem("MenuInfrastruttura.localita", "com.cymelia.base.Localita", voce++, false));
        menuInfrastruttura.add(generaMenuItem("MenuInfrastruttura.archi", "com.cymelia.base.Archi", voce++, false));
        menuInfrastruttura.add(generaMenuItem("MenuInfrastruttura.areaSimulazione", "com.cymelia.ot.AreaSimulazione", voce++, false));
        JMenu menuImportaEsportaInfrastruttura = new JMenu(testi.getString("Generic.importaEsporta"));
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            menuImportaEsportaInfrastruttura.add(generaMenuItem("MenuInfrastruttura.importaInfrastrutturaTT", "com.cymelia.importazioni.ImportaInfrastrutturaTriesteTrasporti", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT") || TrenoMain.getLicenza().hasEntitlement("JBV")) {
            menuImportaEsportaInfrastruttura.add(generaMenuItem("MenuInfrastruttura.importaInfrastrutturaIVT", "com.cymelia.importazioni.IVT.ImportazioneIVT", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            // Import items that change the scenario data are registered as ScenarioSbloccato, so
            // unlicensed "LFT" users can run them only on an editable scenario.
            menuImportaEsportaInfrastruttura.add(generaMenuItem("MenuInfrastruttura.importaInfrastrutturaTNaz", "com.cymelia.importazioni.ImportaInfrastrutturaDaTNaz", voce++, false, Limitazione.ScenarioSbloccato));
        }
        menuInfrastruttura.add(menuImportaEsportaInfrastruttura);
        trenoMain.jMenuBar.add(menuInfrastruttura);

        JMenu menuRotabili = new JMenu(testi.getString("MenuRotabili.titolo"));
        menuRotabili.add(generaMenuItem("MenuRotabili.partiComposizione", "com.cymelia.base.ParteComposizione", voce++, false));
        menuRotabili.add(generaMenuItem("MenuRotabili.composizioni", "com.cymelia.base.Composizioni", voce++, false));
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuRotabili.add(generaMenuItem("MenuRotabili.rotabili", "com.cymelia.base.Rotabili", voce++, false));
        }
        trenoMain.jMenuBar.add(menuRotabili);

        JMenu menuOrario = new JMenu(testi.getString("MenuOrario.titolo"));
        menuOrario.add(generaMenuItem("MenuOrario.orario", "com.cymelia.base.Orario", voce++, true, 'T', KeyEvent.VK_T));
        menuOrario.add(generaMenuItem("MenuOrario.orarioGrafico", "com.cymelia.base.ControlloOrarioGrafico", voce++, true, 'G', KeyEvent.VK_G));
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuOrario.add(generaMenuItem("MenuOrario.orarioTabellare", "com.cymelia.orariotabellare.OrarioTabellare", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuOrario.add(generaMenuItem("MenuOrario.workingTimeTable", "com.cymelia.timeTableUk.wtt.WorkingTimeTable", voce++, false));
            menuOrario.add(generaMenuItem("MenuOrario.gbtt", "com.cymelia.timeTableUk.gbtt.GBTT", voce++, false));
        }
        menuOrario.add(generaMenuItem("MenuOrario.occupazioneBinari", "com.cymelia.occupazioneBinari.OccupazioneBinari", voce++, true, 'O', KeyEvent.VK_O));
        if (TrenoMain.getLicenza().hasEntitlement("Orario") || TrenoMain.getLicenza().hasEntitlement("OT") || TrenoMain.getLicenza().hasEntitlement("QLR")) {
            menuOrario.add(generaMenuItem("MenuOrario.M53", "com.cymelia.base.TabellaPiazzamenti", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Orario") || TrenoMain.getLicenza().hasEntitlement("OT")) {
            menuOrario.add(generaMenuItem("MenuOrario.Manovre", "com.cymelia.base.Manovre", voce++, false));
        }
        menuOrario.add(generaMenuItem("MenuOrario.collezioni", "com.cymelia.base.Collezioni", voce++, true, 'Q', KeyEvent.VK_Q));
        menuOrario.add(generaMenuItem("MenuOrario.gruppiDiCollezioni", "com.cymelia.base.GruppiDiCollezioni", voce++, false));
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuOrario.add(generaMenuItem("MenuOrario.permessi", "com.cymelia.base.orario.Permessi", voce++, false));
        }
        menuOrario.add(generaMenuItem("MenuAnalisi.creaListe", "com.cymelia.circolato.creaListe.CreaListe", voce++, false));
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            menuOrario.add(generaMenuItem("MenuOrario.duplicaFamiglieDaCSV", "com.cymelia.importazioni.csv.DuplicaFamiglieDaCSV", voce++, false, Limitazione.ScenarioSbloccato));
        }
        menuOrario.add(generaMenuItem("MenuOrario.tdsMinimi", "com.cymelia.base.TDSMinimi", voce++, false));
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            menuOrario.add(generaMenuItem("MenuOrario.funzioniInterne", "com.cymelia.funzioniInterne.FunzioniInterne", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuOrario.add(generaMenuItem("MenuOrario.bulkReroute", "com.cymelia.base.orario.bulkreroute.BulkReroute", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            menuOrario.add(generaMenuItem("MenuOrario.bulkEdit", "com.cymelia.base.orario.bulkEdit.BulkEditPathSelection", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuOrario.add(generaMenuItem("MenuOrario.bulkbulkReroute", "com.cymelia.base.orario.bulkbulkreroute.BulkBulkRerouteFrame", voce++, false, Limitazione.ScenarioSbloccato));
        }
        menuOrario.add(generaMenuItem("MenuOrario.divideTrains", "com.cymelia.base.orario.dividetrains.TagliaTreno", voce++, false, Limitazione.ScenarioSbloccato));
        if (TrenoMain.getLicenza().hasEntitlement("LFT") || TrenoMain.getLicenza().hasEntitlement("AutoTT")) {
            menuOrario.add(generaMenuItem("MenuOrario.automaticTimetabling", "com.cymelia.automaticTimetabling.AutoTTFrame", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT") || TrenoMain.getLicenza().hasEntitlement("RFI")) {
            menuOrario.add(generaMenuItem("MenuOrario.calcoloTPDist", "com.cymelia.bulkMrtHeadCalculator.BulkMrtHeadCalculator", voce++, false, Limitazione.ScenarioSbloccato));
        }
        // Passing Limitazione.Nessuna explicitly has the same effect as the shorter overload.
        menuOrario.add(generaMenuItem("MenuOrario.timetableChecker", "com.cymelia.timetableChecker.TimetableChecker", voce++, false, Limitazione.Nessuna));
        JMenu jMenuImportaEsportaOrario = new JMenu(testi.getString("Generic.importaEsporta"));
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.esportaOrarioCSV", "com.cymelia.importazioni.csv.CsvExport", voce++, false, Limitazione.Nessuna));
        }
        jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.esportaRailML", "com.cymelia.railml.RailMLExport", voce++, false));
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.esportaFamiglie", "com.cymelia.famiglieImportExport.EsportaFamiglieFrame", voce++, false, Limitazione.Nessuna));
        }
        jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaOrarioDaCSV", "com.cymelia.importazioni.csv.ImportaPianificatoCSV", voce++, false, Limitazione.ScenarioSbloccato));
        jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaRailML", "com.cymelia.railml.RailMLImport", voce++, false, Limitazione.ScenarioSbloccato));
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaFamiglie", "com.cymelia.famiglieImportExport.ImportaFamiglieFrame", voce++, false, Limitazione.ScenarioSbloccato));
        }
        // Adds a horizontal separator between groups of the import/export submenu.
        addSeparator(jMenuImportaEsportaOrario);
        if (TrenoMain.getLicenza().hasEntitlement("LFT") || TrenoMain.getLicenza().hasEntitlement("UK")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.autoImportUK", "com.cymelia.importazioni.NetworkRail.AutoImportUK", voce++, false, Limitazione.Nessuna));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT") || TrenoMain.getLicenza().hasEntitlement("FNM")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.autoImportFNM", "com.cymelia.importazioni.FNM.AutoImportFNM", voce++, false, Limitazione.Nessuna));
        }
        if (TrenoMain.getLicenza().hasEntitlement("UK")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.esportaOrarioPIF", "com.cymelia.importazioni.NetworkRail.PIF.PIFExport", voce++, false, Limitazione.Nessuna));
        }
        if (TrenoMain.getLicenza().hasEntitlement("JBV")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.esportaRailML24NOR", "com.cymelia.railml.RailMLExport24NOR", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.esportaRailMLIVU", "com.cymelia.railml.RailMLExportIVU", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("UK")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.esportaOrarioSPG", "com.cymelia.importazioni.NetworkRail.SPG.SPGExport", voce++, false, Limitazione.Nessuna));
        }
        if (TrenoMain.getLicenza().hasEntitlement("QLR")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaPianificatoQueenslandRailRailML", "com.cymelia.importazioni.queenslandrail.QRImportPianificatoRailML", voce++, false, Limitazione.ScenarioSbloccato));
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaPianificatoQueenslandRailViziRail", "com.cymelia.importazioni.queenslandrail.vizirail.ViziRailImportFrame", voce++, false, Limitazione.ScenarioSbloccato));
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaPianificatoQueenslandRail", "com.cymelia.importazioni.queenslandrail.QRImportPianificato", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("RFI")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importazioneTreniTNaz", "com.cymelia.importazioni.ImportaTreniDaTNaz", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importazioneTreniTNazFileAggiuntivi", "com.cymelia.importazioni.ImportaTreniDaTNazFilesAggiuntivi", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("JBV")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.ImportaOrarioRuteplanJBV", "com.cymelia.importazioni.ImportaOrarioRuteplanJBV", voce++, false, Limitazione.ScenarioSbloccato));
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.ImportaOrarioTDefJBV", "com.cymelia.importazioni.ImportaOrarioTDefJBV", voce++, false, Limitazione.ScenarioSbloccato));
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.ImportaOrarioJBVOTFormat", "com.cymelia.importazioni.ImportaOrarioJBVOTFormat", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT") || TrenoMain.getLicenza().hasEntitlement("UK")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaOrarioNetworkRailCIF", "com.cymelia.importazioni.NetworkRail.CIF.ImportaCIF", voce++, false, Limitazione.ScenarioSbloccato));
        }
        jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaOrarioDaOTXML", "com.cymelia.importazioni.otxml.ImportazioneOTXML", voce++, false, Limitazione.ScenarioSbloccato));
        jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.ImportaOrarioOTFormat", "com.cymelia.importazioni.ImportaOrarioOTFormat", voce++, false, Limitazione.ScenarioSbloccato));
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaOrarioProRail", "com.cymelia.importazioni.prorail.ImportaPianificatoProRail", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("JBV")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaRailML24NOR", "com.cymelia.railml.RailMLImport24NOR", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaOrarioRailSys", "com.cymelia.importazioni.RailSys.ImportaOrarioRailSys", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("RHB") || TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaOrarioDaRHB", "com.cymelia.importazioni.rhb.ImportaPianificatoDaRHB", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("SNCF")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaOrarioDaSNCF", "com.cymelia.importazioni.sncf.CaricaOrarioDaSNCF", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaOrarioTT", "com.cymelia.importazioni.ImportaOrarioTriesteTrasporti", voce++, false, Limitazione.ScenarioSbloccato));
        }
        addSeparator(jMenuImportaEsportaOrario);
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuInfrastruttura.copiaTreni", "com.cymelia.copiaDaScenario.treni.CopiaTreni", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Orario") || TrenoMain.getLicenza().hasEntitlement("UK")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.ImportaPeriodicitaCSV", "com.cymelia.importazioni.NetworkRail.ImportaPeriodicitaCSV", voce++, false, Limitazione.Nessuna));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaMRTFamiglie", "com.cymelia.importazioni.mrt.ImportaMRTFamiglie", voce++, false, Limitazione.ScenarioSbloccato));
        }

        jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.ImportaServiceCode", "com.cymelia.importazioni.serviceCodeImport.ImportaServiceCode", voce++, false));
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaCambiComposizione", "com.cymelia.importazioni.NetworkRail.SPG.ImportaCambiComposizione", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaComposizioniTreni", "com.cymelia.importazioni.importTrainset.ImportTrainset", voce++, false, Limitazione.ScenarioSbloccato));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jMenuImportaEsportaOrario.add(generaMenuItem("MenuOrario.importaPesenti", "com.cymelia.importazioni.ImportaDaPesenti", voce++, false, Limitazione.ScenarioSbloccato));
        }
        menuOrario.add(jMenuImportaEsportaOrario);
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            // Registered with the "undo" action key rather than a window key, with the Ctrl+Z
            // shortcut and the icon marker. eseguiAzione turns it into an
            // InterfacciaOrarioFactory.undo call.
            menuOrario.add(generaMenuItem("MenuOrario.undo", "undo", voce++, true, Limitazione.ScenarioSbloccato, 'Z', KeyEvent.VK_Z));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            menuOrario.add(generaMenuItem("MenuOrario.redo", "redo", voce++, true, Limitazione.ScenarioSbloccato, 'Y', KeyEvent.VK_Y));
        }
        // Reload has no entitlement gate but still requires an editable scenario for users without
        // "LFT".
        menuOrario.add(generaMenuItem("MenuOrario.dbreload", "dbreload", voce++, false, Limitazione.ScenarioSbloccato));
        trenoMain.jMenuBar.add(menuOrario);

        JMenu menuGrafici = new JMenu(testi.getString("MenuGrafici.titolo"));
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.orarioReticolare", "com.cymelia.reticolare.OrarioReticolare", voce++, false));
        }
        // Uses the overload without the icon marker, yet it still gets a Ctrl+N shortcut.
        menuGrafici.add(generaMenuItem("MenuGrafici.grafoRete", "com.cymelia.base.GrafoRete2", voce++, false, 'N', KeyEvent.VK_N));
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.schemaLinee", "com.cymelia.schemaLinee.SchemaLinee", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("RNC")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.UIC405", "com.cymelia.schemaLinee.UIC405", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.UIC406", "com.cymelia.schemaLinee.UIC406", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.rostering", "com.cymelia.rostering.ControlloRostering", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("JBV")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.confrontoReti", "com.cymelia.scenari.confrontoReti", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Orario")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.compliancyCheck", "com.cymelia.compliancycheck.CompliancyCheck", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("Toronto")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.compliancyCheckToronto", "com.cymelia.compliancycheck.Toronto.CCTorontoFrame", voce++, false));
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            menuGrafici.add(generaMenuItem("MenuGrafici.TTPRChecker", "com.cymelia.ttprChecker.TTPRChecker", voce++, false));
        }
        trenoMain.jMenuBar.add(menuGrafici);

        // The analysis menu exists only with the "Circolato" entitlement. Its import items are
        // mostly ScenarioBloccato, the opposite of the timetable imports, which require an
        // unlocked scenario.
        if (TrenoMain.getLicenza().hasEntitlement("Circolato")) {
            JMenu menuAnalisi = new JMenu(testi.getString("MenuAnalisi.titolo"));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.storicoTracce", "com.cymelia.base.ControlloStoricoTracce", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.grafoPuntualita", "com.cymelia.graforete.GrafoPuntualita", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.confrontoScenari", "com.cymelia.circolato.ConfrontoScenari", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.diagnosticaRete", "com.cymelia.graforete.DiagnosticaRete", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.storicoBinari", "com.cymelia.occupazioneBinari.OccupazioneBinariCircolato", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.analisiPiazzamenti", "com.cymelia.circolato.AnalisiPiazzamenti", voce++, false));
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuAnalisi.add(generaMenuItem("MenuAnalisi.qualitaEsercizio", "com.cymelia.circolato.QualitaEsercizio", voce++, false));
            }
            menuAnalisi.add(generaMenuItem("MenuAnalisi.analisiRitardi", "com.cymelia.circolato.qualita.AnalisiRitardi", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.analisiCorridoi", "com.cymelia.circolato.analisiCorridoi.analisiCorridoi", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.evoluzioneRitardi", "com.cymelia.circolato.evoluzione.EvoluzioneRitardi", voce++, false));
            if (TrenoMain.getLicenza().hasEntitlement("RNC")) {
                menuAnalisi.add(generaMenuItem("MenuAnalisi.diagrammaUtilizzo", "com.cymelia.diagrammaUtilizzo.DiagrammaUtilizzo", voce++, false));
            }
            menuAnalisi.add(generaMenuItem("MenuAnalisi.timeInterval", "com.cymelia.diagrammaUtilizzo.TrainInterval", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.visualizzaCircolato", "com.cymelia.circolato.CircolatoViewer", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.visualizzaCircolatoSenzaPianificato", "com.cymelia.circolato.CircolatoSenzaPianificatoViewer", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.analisiCircolatoSenzaPianificato", "com.cymelia.circolato.CircolatoSenzaPianificatoReport", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.ritardiSecondari", "com.cymelia.ritardisecondari.RitardiSecondari", voce++, false));
            menuAnalisi.add(generaMenuItem("MenuAnalisi.analisiRitardiSecondari", "com.cymelia.ritardisecondari.analisiFine.AnalisiRitardiSecondariFine", voce++, false));
            JMenu menuImportaEsportaCircolato = new JMenu(testi.getString("Generic.importaEsporta"));
            menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.esportaCircolato", "com.cymelia.circolato.export.ExportCircolato", voce++, false));
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.importaCircolatoCalifornia", "com.cymelia.importazioni.california.ImportaCircolatoCalifornia", voce++, false, Limitazione.ScenarioBloccato));
            }
            menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.caricaCircolatoCSV", "com.cymelia.importazioni.csv.ImportaCircolatoCSV", voce++, false, Limitazione.ScenarioBloccato));
            menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.importaCircolatoSenzaPianificato", "com.cymelia.importazioni.circolatoSenzaPianificato.ImportazioneCircolatoTreno", voce++, false, Limitazione.ScenarioBloccato));
            if (TrenoMain.getLicenza().hasEntitlement("JBV")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.ImportaCirolatoJBV", "com.cymelia.importazioni.ImportaCircolatoJBV", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("UK")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.ImportaCirolatoNetworkRail", "com.cymelia.importazioni.NetworkRail.ImportaCircolatoNetworkRail", voce++, false, Limitazione.ScenarioBloccato));
            }
            // The only circulation import registered with no lock requirement.
            menuImportaEsportaCircolato.add(generaMenuItem("MenuOT.caricaCircolatoXML", "com.cymelia.ot.ImportaCircolatoRailML", voce++, false, Limitazione.Nessuna));
            if (TrenoMain.getLicenza().hasEntitlement("QLR")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenoOrario.importaCircolatoQueenslandRail", "com.cymelia.importazioni.queenslandrail.QRImportCircolato", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("RFI")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.caricaCircolatoZIP", "com.cymelia.circolato.ImportaCircolatoZIP", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.ImportaRendicontazioneTermini", "com.cymelia.importazioni.ImportaRendicontazioneTermini", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("RHB") || TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.importaCircolatoDaRHB", "com.cymelia.importazioni.rhb.ImportaCircolatoDaRHB", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("SMA")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.importaCircolatoDaSMA", "com.cymelia.importazioni.SMA.CaricaCircolatoDaSMA", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("SNCF")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.importaCircolatoDaSNCF", "com.cymelia.importazioni.sncf.CaricaCircolatoDaSNCF", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("SMAch")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.importaCircolatoDaSNCFSMA", "com.cymelia.importazioni.SMAch.ImportazioneCircolatoSNCFSMA", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuImportaEsportaCircolato.add(generaMenuItem("MenuCircolato.ImportaCirolatoTT", "com.cymelia.importazioni.ImportaCircolatoTT", voce++, false, Limitazione.ScenarioBloccato));
            }
            menuAnalisi.add(menuImportaEsportaCircolato);
            trenoMain.jMenuBar.add(menuAnalisi);
            
        }
        if (TrenoMain.getLicenza().hasEntitlement("Realtime")) {
            JMenu jMenuRealTime = new JMenu(testi.getString("MenuRealtime.titolo"));
            jMenuRealTime.add(generaMenuItem("MenuRealtime.storicoCircolatoLinea", "com.cymelia.base.ControlloCircolatoLinea", voce++, false));
            JMenu menuImportExportRealTime = new JMenu(testi.getString("MenuRealtime.titoloImport"));
            if (TrenoMain.getLicenza().hasEntitlement("Vecturis")) {
                menuImportExportRealTime.add(generaMenuItem("MenuRealtime.importaCircolatoLineaVecturis", "com.cymelia.importazioni.Vecturis.VecturisCircolatoLinea", voce++, false, Limitazione.ScenarioBloccato));
            }
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuImportExportRealTime.add(generaMenuItem("MenuRealtime.caricaCircolatoLinea", "com.cymelia.importazioni.circolatoLinea.ImportaCircolatoLinea", voce++, false, Limitazione.ScenarioBloccato));
            }
            jMenuRealTime.add(menuImportExportRealTime);
            trenoMain.jMenuBar.add(jMenuRealTime);
        }
        if (TrenoMain.getLicenza().hasEntitlement("OT")) {
            JMenu menuOT = new JMenu(testi.getString("MenuOT.titolo"));
            menuOT.add(generaMenuItem("MenuOT.importaPath", "com.cymelia.ot.ImportaPath", voce++, false));
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuOT.add(generaMenuItem("MenuOT.importaPathNL", "com.cymelia.ot.ImportaPathNL", voce++, false));
            }
            // Note this key, "com.cymelia.ot.distribuzioni.ot", is distinct from the Micro menu's
            // Distribuzioni key. eseguiAzione builds a different class for each.
            menuOT.add(generaMenuItem("MenuOT.distribuzioniOT", "com.cymelia.ot.distribuzioni.ot", voce++, false));
            menuOT.add(generaMenuItem("MenuOT.oreDiPunta", "com.cymelia.ot.OreDiPunta", voce++, false));
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuOT.add(generaMenuItem("MenuOT.localizzazionePrecedenze", "com.cymelia.ot.LocalizzazionePrecedenze", voce++, false));
                menuOT.add(generaMenuItem("MenuOT.connections", "com.cymelia.ot.Connections", voce++, false));
            }
            menuOT.add(generaMenuItem("MenuOT.corse", "com.cymelia.ot.CreaCourses", voce++, false));
            if (TrenoMain.getLicenza().hasEntitlement("JBV")) {
                menuOT.add(generaMenuItem("MenuOT.rules", "com.cymelia.ot.rules.CreaRules", voce++, false));
            }
            trenoMain.jMenuBar.add(menuOT);
        }
        if (TrenoMain.getLicenza().hasEntitlement("Micro")) {
            JMenu menuTrenoMicro = new JMenu(testi.getString("MenuMicro.titolo"));
            // The same key as the OT menu's OreDiPunta item, but with a new slot. The two items
            // therefore track separate windows, and mapClassiVoci now points at this later slot.
            menuTrenoMicro.add(generaMenuItem("MenuOT.oreDiPunta", "com.cymelia.ot.OreDiPunta", voce++, false));
            menuTrenoMicro.add(generaMenuItem("MenuMicro.microExport", "com.cymelia.micro.MicroExport", voce++, false));
            menuTrenoMicro.add(generaMenuItem("MenuMicro.trainTemplatesExport", "com.cymelia.micro.TrainTemplatesExport", voce++, false));
            menuTrenoMicro.add(generaMenuItem("MenuMicro.distribuzioni", "com.cymelia.micro.distribuzioni.Distribuzioni", voce++, false));
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                menuTrenoMicro.add(generaMenuItem("MenuMicro.simSetupComparator", "com.cymelia.micro.distribuzioni.SimSetupComparator", voce++, false));
            }
            menuTrenoMicro.add(generaMenuItem("MenuMicro.trilogyManagement", "com.cymelia.micro.TrilogyManagementFrame", voce++, false));
            trenoMain.jMenuBar.add(menuTrenoMicro);            
        }
        if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
            JMenu menuTest = new JMenu(testi.getString("MenuTest.titolo"));
            menuTest.add(generaMenuItem("MenuTest.testModuloGrafico", "com.cymelia.fondamentali.grafica.test.TestPannelloGrafico", voce++, false));
            // Test item built directly, without a slot, limitation or eseguiAzione. Clicking it
            // throws IllegalStateException from the listener.
            JMenuItem menuItemTestEccezione = new JMenuItem("Test eccezione");
            menuItemTestEccezione.addActionListener((java.awt.event.ActionEvent e) -> {
                throw new java.lang.IllegalStateException("This is a test!");
            });
            menuTest.add(menuItemTestEccezione);
            trenoMain.jMenuBar.add(menuTest);
        }
        JMenu menuGuida = new JMenu("?");
        JMenuItem itemLicenza = new JMenuItem(testi.getString("MenuInfo.Licenza"));
        // ProductLicense.get may return null, in which case the item does nothing.
        itemLicenza.addActionListener((evt) -> {
            ProductLicense productLicense = ProductLicense.get();
            if (productLicense != null) {
                LicenseInformationGUI.displayAndValidate(trenoMain, true, productLicense);
            }
        });
        menuGuida.add(itemLicenza);
        JMenuItem itemInformazioniSu = new JMenuItem(testi.getString("MenuInfo.InformazioniSu"));
        itemInformazioniSu.addActionListener((evt) -> {
            // Opens the about window with no owner each time; it is not tracked in
            // altreFinestreAperte.
            InformazioniSu about = new InformazioniSu(null);
            about.setVisible(true);
        });
        menuGuida.add(itemInformazioniSu);
        // The help menu, with a hard-coded "?" title, is always added last.
        trenoMain.jMenuBar.add(menuGuida);
    }

    /**
     * Ctrl shortcut overload with no lock requirement, so it delegates with Limitazione.Nessuna.
     */
    private JMenuItem generaMenuItem(String titolo, String classe, int questaVoce, boolean icon, char acceleratore, int keyCode) {
        return generaMenuItem(titolo, classe, questaVoce, icon, Limitazione.Nessuna, acceleratore, keyCode);
    }

    /**
     * Plain overload: no shortcut and Limitazione.Nessuna.
     */
    private JMenuItem generaMenuItem(String titolo, String classe, int questaVoce, boolean icon) {
        return generaMenuItem(titolo, classe, questaVoce, icon, Limitazione.Nessuna);
    }

    /**
     * Builds the item, then binds Ctrl plus the character. KeyStroke.getKeyStroke(int, int) is
     * chosen because widening beats boxing, so the char acts as a key code. keyCode is also stored
     * in mapAcceleratori, which lets eseguiAzione(int) route it to this slot.
     */
    private JMenuItem generaMenuItem(String titolo, String classe, int questaVoce, boolean icon, Limitazione limitazione, char acceleratore, int keyCode) {
        JMenuItem i = generaMenuItem(titolo, classe, questaVoce, icon, limitazione);
        i.setAccelerator(KeyStroke.getKeyStroke(acceleratore, InputEvent.CTRL_DOWN_MASK));
        // A new one-entry map per call, so a second registration of the same keyCode replaces the
        // first entirely.
        HashMap<Integer, String> m = new HashMap<>();
        m.put(questaVoce, classe);
        mapAcceleratori.put(keyCode, m);
        return i;
    }

    /**
     * The base overload. It registers the key's slot and limitation before building the item, with
     * the label read from the bundle. The listener captures this slot and key and calls the
     * private eseguiAzione directly, so a click never depends on mapClassiVoci, which may hold a
     * later slot for a duplicated key.
     */
    private JMenuItem generaMenuItem(String titolo, String classe, int questaVoce, boolean icon, Limitazione limitazione) {
        mapClassiVoci.put(classe, questaVoce);
        mapClassiLimitazioni.put(classe, limitazione);
        JMenuItem menuItem = new JMenuItem(testi.getString(titolo));
        if (icon) {
            menuItem.setIcon(highlightIcon);
        }
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                eseguiAzione(questaVoce, classe);
            }
        });
        return menuItem;
    }

    /**
     * Separator helper, used only for the timetable import/export submenu.
     */
    private void addSeparator(JMenu jMenuImportaEsportaOrario) {
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setOpaque(true);
        jMenuImportaEsportaOrario.add(separator);
    }

    /**
     * Tries to close the scenario's windows so the application can exit or change scenario. It
     * returns false as soon as a window's timetable interface cannot be released. Windows with
     * unsaved data are kept open and registered with InterfacciaOrarioFactory instead of being
     * disposed.
     */
    @Override
    public boolean close() {
        // Both flags stay true while the editors close, so removal callbacks do not change the
        // maps during iteration.
        chiudendoFinestreOrarioTreno = true;
        chiudendoFinestreOrarioFamiglia = true;
        for (EditorOrarioTreno eot : mapEditorOrarioTreno.values()) {
            eot.chiudi();
        }
        for (EditorOrarioFamiglia eof : mapEditorOrarioFamiglia.values()) {
            eof.chiudi();
        }
        // The maps are cleared explicitly because the flags blocked per-editor removal.
        mapEditorOrarioTreno.clear();
        mapEditorOrarioFamiglia.clear();
        chiudendoFinestreOrarioTreno = false;
        chiudendoFinestreOrarioFamiglia = false;
        // The list of windows with unsaved data is rebuilt from scratch by the loops below.
        InterfacciaOrarioFactory.clearComponentsWithDataToSave();
        for (Window w : altreFinestreAperte) {
            if (w.isVisible()) {
                // A window with unsaved data stays open and is registered. One without is
                // disposed.
                if (w instanceof ComponentWithDataToSave) {
                    if (((ComponentWithDataToSave) w).hasUnsavedData()) {
                        InterfacciaOrarioFactory.addComponentsWithDataToSave((ComponentWithDataToSave) w);
                    } else {
                        w.dispose();
                    }
                } else {
                    // AcceleratedWindow instances get their own close before dispose.
                    if (w instanceof AcceleratedWindow) {
                        ((AcceleratedWindow) w).close();
                    }
                    w.dispose();
                }
                // The release happens for every visible timetable-aware window, including those
                // kept open for unsaved data. A refusal returns false at once: the remaining
                // windows, the tracked set and TrilogyManager are left as they are.
                if (w instanceof TimetableRefreshable) {
                    if (!InterfacciaOrarioFactory.releaseInterfacciaOrario((TimetableRefreshable) w)) {
                        return false;
                    }
                }
            }

        }
        // Second pass over every window of the application, for windows opened outside
        // eseguiAzione. The main frame, scenario chooser, licence dialog, timetable editors and
        // CreaScenarioDaBackup are excluded.
        for (Window w : Window.getWindows()) {
            // The cast to Object keeps this instanceof valid for the compiler whatever the type
            // relation between Window and LicenseInformationGUI.
            if (w.isVisible() && w != this.trenoMain && !(w instanceof SceltaScenario) && !((Object) w instanceof LicenseInformationGUI)
                    && !(w instanceof EditorOrarioTreno) && !(w instanceof EditorOrarioFamiglia) && !(w instanceof CreaScenarioDaBackup)) {
                // Windows already handled by the first loop are skipped.
                if (!altreFinestreAperte.contains(w)) {
                    if (w instanceof ComponentWithDataToSave) {
                        if (((ComponentWithDataToSave) w).hasUnsavedData()) {
                            InterfacciaOrarioFactory.addComponentsWithDataToSave((ComponentWithDataToSave) w);
                        } else {
                            w.dispose();
                        }
                    } else {
                        if (w instanceof AcceleratedWindow) {
                            ((AcceleratedWindow) w).close();
                        }
                        w.dispose();
                    }
                    if (w instanceof TimetableRefreshable) {
                        if (!InterfacciaOrarioFactory.releaseInterfacciaOrario((TimetableRefreshable) w)) {
                            return false;
                        }
                    }
                }
            }
        }
        // The instance's own timetable interface is released last. Its result is the method's
        // answer.
        boolean canExitApplication = InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        if (canExitApplication) {
            altreFinestreAperte.clear();
        } else {
            // When exit is refused, only windows still holding unsaved data stay tracked. Others
            // are dropped from the set, and a ComponentWithDataToSave without unsaved data is
            // disposed here; other windows were already disposed above if visible.
            Iterator<Window> it = altreFinestreAperte.iterator();            
            while (it.hasNext()) {
                Window w = it.next();
                if (w instanceof ComponentWithDataToSave) {
                    if (((ComponentWithDataToSave) w).hasUnsavedData()) {
                        continue;
                    } else {
                        w.dispose();
                    }
                }
                it.remove();
            }
        }
        // TrilogyManager state and the editor maps are reset whether or not the interface could be
        // released.
        TrilogyManager.reset();
        mapEditorOrarioTreno.clear();
        mapEditorOrarioFamiglia.clear();
        return canExitApplication;
    }

    /**
     * Registers the editor for a train. A second editor for the same id replaces the stored
     * reference without closing the first.
     */
    public void aggiungiFinestraOrarioTreno(IDTreno idTreno, EditorOrarioTreno eot) {
        this.mapEditorOrarioTreno.put(idTreno, eot);
    }

    /**
     * Returns the open editor for the train, or null when none is registered.
     */
    public EditorOrarioTreno getFinestraOrarioTreno(IDTreno idTreno) {
        return this.mapEditorOrarioTreno.get(idTreno);
    }

    /**
     * Ignored during a bulk close, because the closing loop clears the whole map afterwards.
     */
    public void eliminaFinestraOrarioTreno(IDTreno idTreno) {
        if (!chiudendoFinestreOrarioTreno) {
            this.mapEditorOrarioTreno.remove(idTreno);
        }
    }

    /**
     * Closes every train editor under the guard flag, then clears the map in one step.
     */
    public void chiudiFinestreOrarioTreno() {
        this.chiudendoFinestreOrarioTreno = true;
        for (EditorOrarioTreno eot : this.mapEditorOrarioTreno.values()) {
            eot.chiudi();
        }
        this.mapEditorOrarioTreno.clear();
        this.chiudendoFinestreOrarioTreno = false;
    }

    /**
     * Closes every tracked visible window except BloccaScenario. Timetable editors are always
     * closed. The whole tracked set, BloccaScenario included, is then forgotten.
     */
    public void chiudiFinestrePerCambioBloccoScenario() {
        this.chiudiFinestreOrarioTreno();
        this.chiudiFinestreOrarioFamiglia();
        for (Window w : altreFinestreAperte) {
            if (w.isVisible() && !(w instanceof BloccaScenario)) {
                // AcceleratedWindow gets its own close and skips the release, even if it is also
                // TimetableRefreshable.
                if (w instanceof AcceleratedWindow) {
                    ((AcceleratedWindow) w).close();
                } else if (w instanceof TimetableRefreshable) {
                    // Unlike close, a refused release is ignored here and the window is disposed
                    // anyway.
                    InterfacciaOrarioFactory.releaseInterfacciaOrario((TimetableRefreshable) w);
                }
                w.dispose();
            }
        }
        this.mapEditorOrarioTreno.clear();
        this.mapEditorOrarioFamiglia.clear();
        altreFinestreAperte.clear();
    }

    /**
     * Same rules as the per-train registration, keyed by family id.
     */
    public void aggiungiFinestraOrarioFamiglia(int idFamiglia, EditorOrarioFamiglia eof) {
        this.mapEditorOrarioFamiglia.put(idFamiglia, eof);
    }

    public EditorOrarioFamiglia getFinestraOrarioFamiglia(int idFamiglia) {
        return this.mapEditorOrarioFamiglia.get(idFamiglia);
    }

    /**
     * Ignored while chiudiFinestreOrarioFamiglia or close iterates the family editors.
     */
    public void eliminaFinestraOrarioFamiglia(int idFamiglia) {
        if (!chiudendoFinestreOrarioFamiglia) {
            this.mapEditorOrarioFamiglia.remove(idFamiglia);
        }
    }

    /**
     * Closes every family editor under the guard flag, then clears the map.
     */
    public void chiudiFinestreOrarioFamiglia() {
        this.chiudendoFinestreOrarioFamiglia = true;
        for (EditorOrarioFamiglia eof : this.mapEditorOrarioFamiglia.values()) {
            eof.chiudi();
        }
        this.mapEditorOrarioFamiglia.clear();
        this.chiudendoFinestreOrarioFamiglia = false;
    }

    /**
     * Lets windows opened outside eseguiAzione take part in close, lock changes and the push
     * broadcasts.
     */
    public void aggiungiFinestraAperta(Window w) {
        altreFinestreAperte.add(w);
    }

    /**
     * True only for key codes registered in mapAcceleratori: VK_U plus each code given to the
     * shortcut overloads.
     */
    public boolean isAccelerato(int c) {
        return mapAcceleratori.containsKey(c);
    }

    /**
     * Hides the loading dialog if there is one and warns that the module could not open.
     * eseguiAzione calls it on failure.
     */
    public void bloccaCaricamentoModulo() {
        if (loadDialog != null) {
            loadDialog.setVisible(false);
        }
        TrenoOptionPane.showMessageDialog(null, testi.getString("Generic.erroreAperturaModulo"), testi.getString("Generic.erroreAperturaModuloTitolo"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Runs the single slot/key entry stored for a key code. For example, KeyEvent.VK_T yields the
     * Orario slot and "com.cymelia.base.Orario". An unregistered code returns null.
     */
    public Window eseguiAzione(int code) {
        if (isAccelerato(code)) {            
            Map.Entry<Integer, String> e = mapAcceleratori.get(code).entrySet().iterator().next();
            return eseguiAzione(e.getKey(), e.getValue());
        } else {
            return null;
        }
    }

    /**
     * Refresh notifications need no action here, since this instance shows no timetable data.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * No save button to update here.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Returns the live settings map at TrenoMain.defaultData.salvataggi[module][database
     * catalog][scenario id], creating each missing level. For module "AutoImportUK" and scenario
     * 7, changes land in salvataggi["AutoImportUK"][catalog][7], and salvaValoriSalvati stores
     * them.
     */
    public Map<String, Object> getValoriSalvati(String moduleName) {
        try {
            String nomeDb = trenoMain.connection.getCatalog();
            // datiScenario must be set; a null scenario throws NullPointerException here, which
            // the SQLException catch does not handle.
            int idScenario = datiScenario.idScenario;
            Map<String, Object> mapModule = TrenoMain.defaultData.salvataggi.computeIfAbsent(moduleName, t -> new HashMap<>());
            Map<Integer, Object> mapDb = (Map<Integer, Object>) mapModule.computeIfAbsent(nomeDb, t -> new HashMap<>());
            return (Map<String, Object>) mapDb.computeIfAbsent(idScenario, t -> new HashMap<>());
        } catch (SQLException e) {
            e.printStackTrace();
            // If the catalog name cannot be read, a new detached map is returned. Writes to it are
            // never stored.
            return new HashMap<>();
        }
    }

    /**
     * Same structure as getValoriSalvati, with the fixed key 0 in place of a scenario id. The
     * values are therefore shared by every scenario of the current database.
     */
    public Map<String, Object> getValoriSalvatiCrossScenario(String moduleName) {
        try {
            String nomeDb = trenoMain.connection.getCatalog();
            Map<String, Object> mapModule = TrenoMain.defaultData.salvataggi.computeIfAbsent(moduleName, t -> new HashMap<>());
            Map<Integer, Object> mapDb = (Map<Integer, Object>) mapModule.computeIfAbsent(nomeDb, t -> new HashMap<>());
            return (Map<String, Object>) mapDb.computeIfAbsent(0, t -> new HashMap<>());
        } catch (SQLException e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    /**
     * Returns the module-level map itself, shared across databases; its keys live next to the
     * per-catalog entries.
     */
    public Map<String, Object> getValoriSalvatiCrossDatabase(String moduleName) {
        return TrenoMain.defaultData.salvataggi.computeIfAbsent(moduleName, t -> new HashMap<>());
    }

    /**
     * Writes all saved values through TrenoMain.defaultData.
     */
    public void salvaValoriSalvati() {
        TrenoMain.defaultData.salvaDati();
    }

    /**
     * Any dialog result other than 11 returns with nothing closed or changed.
     */
    public void resetSavedDataCrossScenario() {
        if (TrenoOptionPane.showConfirmDialog(null, testi.getString("MenuSettaggi.msgChiusuraFinestreEReset"), testi.getString("MenuSettaggi.conferma"), 10, 4) != 11) {
            return;
        }
        // Tracked windows and timetable editors are closed before the values are wiped.
        this.chiudiFinestrePerCambioBloccoScenario();
        try {
            String nomeDb = trenoMain.connection.getCatalog();
            // Each module's entry for the current catalog is replaced with an empty map. This
            // drops both scenario-specific values and key-0 cross-scenario values for this
            // database, then persists the change.
            for (Map<String, Object> mapModule : TrenoMain.defaultData.salvataggi.values()) {
                mapModule.put(nomeDb, new HashMap<>());
            }
            salvaValoriSalvati();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }        
    }

    /**
     * Sends the list text to each visible tracked window that implements TrainsListListener.
     */
    public void pushTrainsList(String trainsList) {
        for (Window w : altreFinestreAperte) {
            if (w.isVisible() && w instanceof TrainsListListener) {
                ((TrainsListListener) w).updateTrainsList(trainsList);
            }
        }
    }
    
    /**
     * Sends the train list and assignment map to each visible tracked window that implements
     * TrainBundlesListListener.
     */
    public void pushTrainsListToSimSetup(List<IDTreno> listaTreni, Map<IDTreno, Pair<String, String>> mapAssegnazioniTreni) {
        for (Window w : altreFinestreAperte) {
            if (w.isVisible() && w instanceof TrainBundlesListListener) {
                ((TrainBundlesListListener) w).updateTrainBundlesList(listaTreni, mapAssegnazioniTreni);
            }
        }
    }

    /**
     * Expands the group string into the comma-separated numbers of active trains: families come
     * from getIDFamigliaDaNumeroGlobMultiplo and trains in each family's order. If the string
     * resolves to families with trains 101, 102 and 201, where 102 is inactive, the result is
     * "101, 201". The expansion runs even when no window listens.
     */
    public void pushTrainGroupsList(String trainGroupsList) {
        String trainsList = interfacciaOrario.getFamiglie()
                .getIDFamigliaDaNumeroGlobMultiplo(trainGroupsList).stream()
                .flatMap(idFamiglia -> interfacciaOrario.getFamiglie().getTreniFamigliaOrdinati(idFamiglia).stream())
                .filter(idTreno -> interfacciaOrario.getTreni().isTrenoAttivo(idTreno))
                .map(idTreno -> interfacciaOrario.getTreni().getNumeroTreno(idTreno))
                .collect(Collectors.joining(", "));
        // A window that listens for groups gets the raw group string, and only windows that do not
        // also get the expanded train list. With else-if, a window implementing both interfaces
        // receives only the group string.
        for (Window w : altreFinestreAperte) {
            if (w.isVisible() && w instanceof TrainGroupsListListener) {
                ((TrainGroupsListListener) w).updateTrainGroupsList(trainGroupsList);
            } else if (w.isVisible() && w instanceof TrainsListListener) {
                ((TrainsListListener) w).updateTrainsList(trainsList);
            }
        }
    }
    
    /**
     * Sends the path to each visible tracked window that implements PathListener.
     */
    public void pushPath(List<PathLocation> path) {
        for (Window w : altreFinestreAperte) {
            if (w.isVisible() && w instanceof PathListener) {
                ((PathListener) w).updatePath(path);
            }
        }
    }

    /**
     * Asks each visible tracked window that implements RTCStateRefreshable to refresh its RTC
     * state display.
     */
    public void refreshRTCState() {
        for (Window w : altreFinestreAperte) {
            if (w.isVisible() && w instanceof RTCStateRefreshable) {
                ((RTCStateRefreshable) w).refreshRTCState();
            }
        }
    }

}
