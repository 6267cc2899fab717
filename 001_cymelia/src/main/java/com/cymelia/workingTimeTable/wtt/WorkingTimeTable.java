/*
 * Swing window that builds a working timetable: the user chains corridors of stations, marks which
 * data rows each station shows (arrival, departure, platform, line, margin), filters trains by
 * category, collection and family, and gets a one-day table that can be exported to a spreadsheet.
 * The constructor creates three table models and binds them in initComponents, then inizializza
 * fills the combos and restores stored values. Pressing generate runs definisciArchiRighe for the
 * rows, ColonneManager for the columns and filtriSoddisfatti for the trains, and passes the result
 * to workingTimeTableTM. Save and load serialize a WTTSaveData to a .dat file; batch mode loads
 * several and writes one .xlsx each. idCorridoi, datiArchiCorridoi and the two corridor table
 * models must always list the same corridors in the same order.
 */
package com.cymelia.workingTimeTable.wtt;

import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.base.TrainGroupsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.GruppoCollezioniComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.poi.TableMerger;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import com.cymelia.workingTimeTable.FormatType;
import com.cymelia.workingTimeTable.LoadingWarning;
import com.cymelia.workingTimeTable.LocalitaTipo;
import com.cymelia.workingTimeTable.WTTSaveData;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * The frame answers three callbacks: dataRefreshed rebuilds the corridor and collection widgets
 * when scenario data change, updateTrainGroupsList writes a family list into the family text area,
 * and close is the single exit path, used by the window-closing handler, which stores the user's
 * choices before the window goes away.
 */
public class WorkingTimeTable extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainGroupsListListener {

    /**
     * Scenario holder; supplies the stored-values map under the key "WorkingTimeTable", the
     * scenario dates and the day/date conversions used for the date picker and the time interval.
     */
    private TrenoBase trenoBase;
    /**
     * Data access obtained from InterfacciaOrarioFactory for this window and handed back to the
     * factory in close; every infrastructure, rolling-stock, train and code-type lookup goes
     * through it.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Localized texts for every label and dialog; the constructor ends the program if the bundle
     * is absent or its "VersioneProgramma" entry differs from TrenoMain.versioneProgramma.
     */
    private ResourceBundle testi;

    /**
     * Code types used to name stations in full form, in short form and for lines and platforms.
     * The constructor sets all three to the mandatory default type; each combo listener replaces
     * one of them and passes the current trio to workingTimeTableTM.
     */
    private IDatiTipoCodice tipoCodiceStazioniLongName, tipoCodiceStazioniShortName, tipoCodiceLineeBinari;
    /**
     * Locality and arc maps read once in the constructor and passed to the selection model
     * whenever a corridor is added.
     */
    private Map<Integer, DatiLocalita> mapLocalita;
    private Map<Integer, DatiArco> mapArchi;

    /**
     * Corridors by id; reread from the infrastructure in dataRefreshed when corridors change, and
     * used to resolve names from jComboBoxCorridoi and ids read from a saved file.
     */
    private Map<Integer, IDatiCorridoio> mapCorridoi;
    /**
     * Arc lists of the chosen corridors, keyed by position 0..n-1 in the order they were added.
     * Each insertion uses size() as the key and removal takes the highest key, so
     * definisciArchiRighe can call get(j) for j from 0 to size()-1 and walk the corridors in
     * sequence.
     */
    private Map<Integer, List<DatiCorridoioArco>> datiArchiCorridoi;
    /**
     * Ids of the chosen corridors in display order; saved into WTTSaveData and reordered together
     * with the rows of jTableCorridoi.
     */
    private List<Integer> idCorridoi;

    /**
     * Model of the station selection table: one row per station of the chained corridors, with
     * per-row flags for the data kinds and the arcs between consecutive rows.
     */
    private SelezioneLocalitaWTTTableModel selezioneLocalitaCorridoioTM;
    /**
     * Model of the resulting timetable; filled by definisciTableModel and read by the export
     * methods. Batch creation replaces it with a fresh instance.
     */
    private WorkingTimeTableTableModel workingTimeTableTM;
    private CorridoiTableModel corridoiTM;

    /**
     * Collections by id read in inizializza; the source of the collection checkboxes and the map
     * handed to WTTSaveData.
     */
    private Map<Integer, DatiCollezione> mapCollezioni;

    /**
     * Category ids whose trains pass filtriSoddisfatti; -1 in this set also lets through trains
     * whose category id is 0.
     */
    private Set<Integer> categoriePermesse;
    /**
     * Collection ids whose trains pass filtriSoddisfatti; kept in step with the collection
     * checkboxes by their item listeners.
     */
    private Set<Integer> collezioniPermesse;
    /**
     * Family ids whose trains pass filtriSoddisfatti, computed from the family text area; -1 is
     * added when single trains are included and admits trains without a family id.
     */
    private Set<Integer> famigliePermesse;
    /**
     * False until inizializza has filled the code-type combos; the combo listeners return at once
     * while it is false, so the events fired while combos are filled do not trigger lookups on
     * half-built state.
     */
    private boolean inizializzato = false;

    /**
     * Arc ids gathered by definisciArchiRighe from the corridor arc data for every selected row,
     * in the travel direction currently chosen.
     */
    private Set<Integer> setArchi;
    /**
     * Rows of the table in normal direction as last built by definisciArchiRighe; rebuilt on every
     * generation and on every station count check.
     */
    private List<LocalitaTipo> righeTabella;
    private List<ColonnaWTT> colonne;

    /**
     * True until aggiornaListe has run once with a known code type; while true the list builders
     * put every category and collection id into the allowed sets, so a new window starts with all
     * boxes checked.
     */
    private boolean primaDefinizioneListe;

    /**
     * Combo model for collection groups; a group picked here ticks exactly the collections it
     * includes.
     */
    private GruppoCollezioniComboBoxModel gruppoCollezioniModel;
    /**
     * Collection checkbox by collection id, rebuilt by aggiornaListaCollezione in display order;
     * jComboBoxGruppoCollezioniActionPerformed uses it to tick boxes by id.
     */
    private LinkedHashMap<Integer, JCheckBox> mapCheckboxCollezioni;
    /**
     * Reentrancy flag shared by the group combo handler and the collection checkbox listeners, so
     * ticking boxes from a group does not reset the combo to the custom entry and resetting the
     * combo does not retick boxes.
     */
    private boolean isSelectingGroupOfCollections = false;

    /**
     * Settings map taken from the last loaded .dat file; aggiornaSettings applies it to the
     * controls and getSettingsMap carries its extra keys into the next save.
     */
    private Map<String, Object> loadedSettings = null;

    /**
     * Creates new WorkingTimeTable
     */
    public WorkingTimeTable()
    {
        // Builds only the Swing components; none of the models, maps or texts set by the other
        // constructor exist on this path.
        initComponents();
    }

    /**
     * Costruttore
     */
    public WorkingTimeTable(TrenoBase tb)
    {
        // The order below matters: texts and data access first, then the models, because
        // initComponents binds the tables to workingTimeTableTM, selezioneLocalitaCorridoioTM and
        // corridoiTM by reference.
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.workingTimeTable.testi", TrenoMain.lingua);
            // A bundle whose version string differs from the running program stops the whole
            // process with exit status 0, as does a missing bundle in the catch below.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // The factory receives this window as well as the scenario; close later releases the
        // interface through the same factory.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        // The selection model receives this window as a third argument, so it can reach the
        // frame's public methods.
        selezioneLocalitaCorridoioTM = new SelezioneLocalitaWTTTableModel(testi, interfacciaOrario, this);
        workingTimeTableTM = new WorkingTimeTableTableModel(testi, interfacciaOrario, tb);
        mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
        corridoiTM = new CorridoiTableModel(interfacciaOrario, testi);

        // The extra custom entry text is the label shown when the ticked collections match no
        // stored group; collection checkbox listeners select it through id -1.
        gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(interfacciaOrario.getRotabili().mapGruppiCollezioni().values(),
                testi.getString("GBWTT.gruppoCollezioniCustom"));

        // Must follow the model creation above; initComponents calls setModel on the three tables
        // with these fields.
        initComponents();

        // Replaces the placeholder item list set in initComponents with the real group model.
        jComboBoxGruppoCollezioni.setModel(gruppoCollezioniModel);

        // Same pattern that salvaDati uses to write the date and caricaDati uses to parse it back;
        // changing it here breaks reading dates stored with the old pattern.
        datePickerData.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerData.setShowNoneButton(false);
        // Columns keep their own widths and the table scrolls horizontally instead of squeezing
        // every train column into the viewport.
        jTableWorkingTimeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // On a new instance all three code types are still null here, so each starts as the
        // mandatory default type; later combo events and loaded files may change them.
        if (tipoCodiceStazioniLongName == null) {
            tipoCodiceStazioniLongName = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
        if (tipoCodiceStazioniShortName == null) {
            tipoCodiceStazioniShortName = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
        if (tipoCodiceLineeBinari == null) {
            tipoCodiceLineeBinari = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
        // All three models get the initial code types before any list or table is drawn.
        corridoiTM.setIdTipoCodice(tipoCodiceStazioniLongName.getID());
        selezioneLocalitaCorridoioTM.setTipoCodice(tipoCodiceStazioniLongName.getID());
        workingTimeTableTM.setTipiCodice(tipoCodiceStazioniLongName, tipoCodiceStazioniShortName, tipoCodiceLineeBinari);

        // The localized strings replace the placeholder texts that initComponents sets on labels,
        // buttons and tabs.
        setTitle(testi.getString("WorkingTimeTable.titolo"));
        this.jLabelCorridoio.setText(testi.getString("WorkingTimeTable.corridoio"));
        this.jLabelData.setText(testi.getString("WorkingTimeTable.data"));
        this.jLabelTitoloHeader.setText(testi.getString("GBWTT.titoloHeader"));
        this.jLabelTipoCodiceStazioniLongName.setText(testi.getString("Generic.tipoCodiceStazioni"));
        this.jLabelTipoCodiceStazioniShortName.setText(testi.getString("Generic.tipoCodiceStazioniShortName"));
        this.jLabelTipoCodiceLineeBinari.setText(testi.getString("Generic.tipoCodiceLineeBinari"));
        this.jRadioButtonDirezioneNormale.setText(testi.getString("WorkingTimeTable.direzioneNormale"));
        this.jRadioButtonDirezioneInversa.setText(testi.getString("WorkingTimeTable.direzioneInversa"));
        this.jButtonListaTreni.setText(testi.getString("WorkingTimeTable.genera"));
        // Tab indices 0 to 3 follow the order of the addTab calls in initComponents: station
        // selection, train filters, corridor management, options.
        this.jTabbedPane.setTitleAt(0, testi.getString("WorkingTimeTable.filtriPerStazione"));
        this.jTabbedPane.setTitleAt(1, testi.getString("WorkingTimeTable.filtriTreni"));
        this.jTabbedPane.setTitleAt(2, testi.getString("WorkingTimeTable.gestioneCorridoi"));
        this.jTabbedPane.setTitleAt(3, testi.getString("WorkingTimeTable.tabOpzioni"));
        this.jLabelFiltroCategoria.setText(testi.getString("WorkingTimeTable.filtraPerCategoria"));
        this.jLabelFiltroCollezione.setText(testi.getString("WorkingTimeTable.filtraPerCollezione"));
        this.jLabelFiltroFamiglia.setText(testi.getString("WorkingTimeTable.filtraPerFamiglia"));
        this.jLabelFormedBy.setText(testi.getString("WorkingTimeTable.labelFormedBy"));
        this.jLabelToForm.setText(testi.getString("WorkingTimeTable.labelToForm"));
        this.jButtonEsporta.setText(testi.getString("WorkingTimeTable.esporta"));
        this.jCheckBoxMostraOrigineDestinazione.setText(testi.getString("WorkingTimeTable.mostraOrigineDestinazione"));
        this.jCheckBoxShowDesitnationInFooter.setText(testi.getString("WorkingTimeTable.mostraDestinazioneNelFooter"));
        this.jCheckBoxShowTrenoCorrispondenteOrigine.setText(testi.getString("WorkingTimeTable.mostraTrenoCorrispondenteOrigine"));
        this.jCheckBoxShowOrigineTrenoCorrispondenteOrigine.setText(testi.getString("WorkingTimeTable.mostraOrigineTrenoCorrispondenteOrigine"));
        this.jCheckBoxShowTrenoCorrispondenteDestinazione.setText(testi.getString("WorkingTimeTable.mostraTrenoCorrispondenteDestinazione"));
        this.jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione.setText(testi.getString("WorkingTimeTable.mostraPartenzaTrenoCorrispondenteDestinazione"));
        this.jCheckBoxShowArrivoTrenoCorrispondenteOrigine.setText(testi.getString("WorkingTimeTable.mostraArrivoTrenoCorrispondenteOrigine"));
        this.jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione.setText(testi.getString("WorkingTimeTable.mostraDestinazioneTrenoCorrispondenteDestinazione"));
        this.jCheckBoxShowSeconds.setText(testi.getString("WorkingTimeTable.showSeconds"));
        this.jCheckBoxUseHalfMinuteFormatForSeconds.setText(testi.getString("WorkingTimeTable.useHalfMinuteFormatForSeconds"));
        this.jCheckBoxShowOperatingDaysOption.setText(testi.getString("WorkingTimeTable.opzioneMostraOperatingDays"));
        this.jCheckBoxOrdinaColonne.setText(testi.getString("WorkingTimeTable.ordinaColonne"));
        this.jCheckBoxVisualizzaFrecce.setText(testi.getString("WorkingTimeTable.visualizzaFrecce"));
        this.jCheckBoxDueLettere.setText(testi.getString("WorkingTimeTable.dueLettere"));
        this.jCheckBoxVisualizzaSigle.setText(testi.getString("WorkingTimeTable.visualizzaSigle"));
        this.jCheckBoxEscludiBivi.setText(testi.getString("WorkingTimeTable.escludiBivi"));
        this.jCheckBoxRigheAutomatiche.setText(testi.getString("GBTT.visualizzaRigheAutomatiche"));

        this.jLabelAzioniGruppo.setText(testi.getString("WorkingTimeTable.azioniGruppo"));
        this.jButtonAggiungiStazioniCorridoio.setText(testi.getString("WorkingTimeTable.aggiungiStazioniCorridoio"));
        this.jButtonSelezionaGruppo.setText(testi.getString("WorkingTimeTable.selezionaGruppo"));
        this.jButtonDeselezionaGruppo.setText(testi.getString("WorkingTimeTable.deselezionaGruppo"));
        this.jButtonEliminaTutte.setText(testi.getString("WorkingTimeTable.eliminaTutte"));
        this.jButtonEliminaUltimoCorridoio.setText(testi.getString("WorkingTimeTable.eliminaUltimoCorridoio"));
        this.jButtonSave.setText(testi.getString("WorkingTimeTable.salvaParametri"));
        this.jButtonLoad.setText(testi.getString("WorkingTimeTable.caricaParametri"));
        this.jButtonCorridoioUp.setText(testi.getString("WorkingTimeTable.su"));
        this.jButtonCorridoioDown.setText(testi.getString("WorkingTimeTable.giu"));
        this.jButtonCorridoioElimina.setText(testi.getString("WorkingTimeTable.elimina"));

        this.jButtonBatchCreation.setText(testi.getString("WorkingTimeTable.creaBatch"));
        this.jCheckBoxIncludeSingleTrains.setText(testi.getString("GBWTT.includiTreniSingoli"));

        // Set before inizializza so the first aggiornaListe ticks every category and collection
        // and fills the allowed sets accordingly.
        primaDefinizioneListe = true;
        inizializza();

        // Frame state stored from an earlier session is restored by SalvataggiFrame after the
        // components are fully built.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("WorkingTimeTable");
        if (valoriSalvati != null) {
            SalvataggiFrame.carica(this, valoriSalvati);
        }

        // The adapter is attached to the timetable table once the final model is in place.
        new ExcelAdapter(jTableWorkingTimeTable);

        if (!TrenoMain.getLicenza().hasEntitlement("QLR") && !TrenoMain.getLicenza().hasEntitlement("LFT")) {
            // Il formato QLR richiede l'entitlement QLR o LFT
            jComboBoxFormat.removeItem(FormatType.QLR);
        }
    }

    /**
     * Inizializza tutti i componenti
     */
    private void inizializza()
    {
        // Resets the filter sets and the corridor list, then rebuilds everything that depends on
        // them. The constructor calls it once; loadMultipleData calls it again when a file's own
        // code types are to be used, which empties the sets, corridor ids and arc lists before the
        // file's values are applied.
        mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        // Fresh empty sets; on the first call aggiornaListe refills the category and collection
        // sets because primaDefinizioneListe is true, on later calls they stay empty until the
        // caller assigns loaded sets.
        categoriePermesse = new HashSet<Integer>();
        collezioniPermesse = new HashSet<Integer>();
        famigliePermesse = new HashSet<Integer>();
        idCorridoi = new LinkedList<Integer>();

        // At the first call tipoCodiceStazioniLongName was already set in the constructor, so the
        // category and collection lists are built here.
        aggiornaListe();
        definisciComboCorridoi();

        // Combos are filled only when empty, so a second run of inizializza keeps the current
        // items and selections of all three code-type combos.
        if (jComboBoxTipiCodiceStazioniLongName.getItemCount() == 0) {
            jComboBoxTipiCodiceStazioniLongName.removeAllItems();
            jComboBoxTipiCodiceStazioniShortName.removeAllItems();
            jComboBoxTipiCodiceLineeBinari.removeAllItems();
            for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                jComboBoxTipiCodiceStazioniLongName.addItem(dtc.getDescrizione());
                jComboBoxTipiCodiceStazioniShortName.addItem(dtc.getDescrizione());
                jComboBoxTipiCodiceLineeBinari.addItem(dtc.getDescrizione());
                // The type equal to the current long-name type is preselected in all three combos;
                // inizializzato is still false, so the item listeners return without acting.
                if (dtc.equals(tipoCodiceStazioniLongName)) {
                    jComboBoxTipiCodiceStazioniLongName.setSelectedItem(dtc.getDescrizione());
                    jComboBoxTipiCodiceStazioniShortName.setSelectedItem(dtc.getDescrizione());
                    jComboBoxTipiCodiceLineeBinari.setSelectedItem(dtc.getDescrizione());
                }
            }
        }
        // From here on combo changes reach the listeners, which the setSelectedItem calls in
        // caricaDati rely on to apply the stored code types.
        inizializzato = true;
        caricaDati();
        // The listener has to be called directly because a selection already in place fires no
        // itemStateChanged, and the models would keep the constructor's default type.
        jComboBoxTipiCodiceStazioniLongNameItemStateChanged(null);  // Il tipo di codice obbligatorio non scatennerà evento itemChanged

        // The arc lists restart empty alongside idCorridoi, so the two corridor structures begin
        // from the same empty state.
        datiArchiCorridoi = new HashMap<Integer, List<DatiCorridoioArco>>();
        // Installed on every run of inizializza; replacing the action a second time has the same
        // effect.
        definisciCopiaWTT();
    }

    /**
     * Seleziona il tipo di codice attivo
     */
    private void setTipoCodice()
    {
        // Copies the three code-type fields to their combos by description. A selection that
        // differs fires the combo's listener, which looks the type up again by name and rebuilds
        // the category and collection lists.
        if (tipoCodiceStazioniLongName != null) {
            jComboBoxTipiCodiceStazioniLongName.setSelectedItem(tipoCodiceStazioniLongName.getDescrizione());
        }

        if (tipoCodiceStazioniShortName != null) {
            jComboBoxTipiCodiceStazioniShortName.setSelectedItem(tipoCodiceStazioniShortName.getDescrizione());
        }

        if (tipoCodiceLineeBinari != null) {
            jComboBoxTipiCodiceLineeBinari.setSelectedItem(tipoCodiceLineeBinari.getDescrizione());
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    //GEN-BEGIN:initComponents
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroup = new javax.swing.ButtonGroup();
        jLabel2 = new javax.swing.JLabel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTableWorkingTimeTable = new javax.swing.JTable();
        jPanel2 = new javax.swing.JPanel();
        jComboBoxTipiCodiceStazioniLongName = new javax.swing.JComboBox<>();
        jLabelTipoCodiceStazioniLongName = new javax.swing.JLabel();
        jLabelData = new javax.swing.JLabel();
        datePickerData = new com.michaelbaranov.microba.calendar.DatePicker();
        jTabbedPane = new javax.swing.JTabbedPane();
        jPanel7 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableSelezioni = new javax.swing.JTable();
        jLabelAzioniGruppo = new javax.swing.JLabel();
        jPanel9 = new javax.swing.JPanel();
        jButtonSelezionaGruppo = new javax.swing.JButton();
        jButtonDeselezionaGruppo = new javax.swing.JButton();
        jPanel10 = new javax.swing.JPanel();
        jButtonEliminaTutte = new javax.swing.JButton();
        jButtonEliminaUltimoCorridoio = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabelFiltroCategoria = new javax.swing.JLabel();
        jScrollPane4 = new javax.swing.JScrollPane();
        jListCategoria = new CheckBoxList();
        jPanel5 = new javax.swing.JPanel();
        jLabelFiltroCollezione = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jListCollezione = new CheckBoxList();
        jComboBoxGruppoCollezioni = new javax.swing.JComboBox<>();
        jPanel6 = new javax.swing.JPanel();
        jLabelFiltroFamiglia = new javax.swing.JLabel();
        jScrollPane6 = new javax.swing.JScrollPane();
        jTextAreaFamiglie = new javax.swing.JTextArea();
        jCheckBoxIncludeSingleTrains = new javax.swing.JCheckBox();
        jPanel8 = new javax.swing.JPanel();
        jScrollPane8 = new javax.swing.JScrollPane();
        jTableCorridoi = new javax.swing.JTable();
        jButtonCorridoioUp = new javax.swing.JButton();
        jButtonCorridoioDown = new javax.swing.JButton();
        jButtonCorridoioElimina = new javax.swing.JButton();
        jPanelOptionsTab = new javax.swing.JPanel();
        jRadioButtonDirezioneInversa = new javax.swing.JRadioButton();
        jRadioButtonDirezioneNormale = new javax.swing.JRadioButton();
        jCheckBoxRigheAutomatiche = new javax.swing.JCheckBox();
        jCheckBoxEscludiBivi = new javax.swing.JCheckBox();
        jCheckBoxVisualizzaSigle = new javax.swing.JCheckBox();
        jCheckBoxDueLettere = new javax.swing.JCheckBox();
        jCheckBoxMostraOrigineDestinazione = new javax.swing.JCheckBox();
        jCheckBoxVisualizzaFrecce = new javax.swing.JCheckBox();
        jCheckBoxOrdinaColonne = new javax.swing.JCheckBox();
        jCheckBoxShowOperatingDaysOption = new javax.swing.JCheckBox();
        jCheckBoxShowDesitnationInFooter = new javax.swing.JCheckBox();
        jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione = new javax.swing.JCheckBox();
        jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione = new javax.swing.JCheckBox();
        jComboBoxFormat = new javax.swing.JComboBox<>();
        jLabelOptionsFormat = new javax.swing.JLabel();
        jCheckBoxShowTrenoCorrispondenteDestinazione = new javax.swing.JCheckBox();
        jLabelFormedBy = new javax.swing.JLabel();
        jCheckBoxShowTrenoCorrispondenteOrigine = new javax.swing.JCheckBox();
        jCheckBoxShowOrigineTrenoCorrispondenteOrigine = new javax.swing.JCheckBox();
        jCheckBoxShowArrivoTrenoCorrispondenteOrigine = new javax.swing.JCheckBox();
        jLabelToForm = new javax.swing.JLabel();
        jCheckBoxShowSeconds = new javax.swing.JCheckBox();
        jCheckBoxUseHalfMinuteFormatForSeconds = new javax.swing.JCheckBox();
        jLabelCorridoio = new javax.swing.JLabel();
        jComboBoxCorridoi = new javax.swing.JComboBox<>();
        jButtonAggiungiStazioniCorridoio = new javax.swing.JButton();
        jLabelTipoCodiceLineeBinari = new javax.swing.JLabel();
        jComboBoxTipiCodiceLineeBinari = new javax.swing.JComboBox<>();
        jLabelTitoloHeader = new javax.swing.JLabel();
        jTextFieldTitoloHeader = new javax.swing.JTextField();
        jPanel11 = new javax.swing.JPanel();
        jButtonBatchCreation = new javax.swing.JButton();
        jPanel12 = new javax.swing.JPanel();
        jButtonListaTreni = new javax.swing.JButton();
        jButtonEsporta = new javax.swing.JButton();
        jButtonSave = new javax.swing.JButton();
        jButtonLoad = new javax.swing.JButton();
        jComboBoxTipiCodiceStazioniShortName = new javax.swing.JComboBox<>();
        jLabelTipoCodiceStazioniShortName = new javax.swing.JLabel();

        jLabel2.setText("jLabel2");

        // Closing disposes only this window; the windowClosing handler added below runs close
        // first, so stored values are written before disposal.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(800, 600));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The settings panel goes on the left and the timetable on the right of the split pane,
        // with the divider starting at 450 pixels.
        jSplitPane1.setDividerLocation(450);
        jSplitPane1.setPreferredSize(new java.awt.Dimension(864, 900));

        jPanel1.setPreferredSize(new java.awt.Dimension(454, 900));

        jScrollPane2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // The model field must already be non-null at this point; the constructor creates it
        // before calling initComponents.
        jTableWorkingTimeTable.setModel(workingTimeTableTM);
        jTableWorkingTimeTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane2.setViewportView(jTableWorkingTimeTable);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jScrollPane2))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 806, Short.MAX_VALUE)
        );

        jSplitPane1.setRightComponent(jPanel1);

        jPanel2.setPreferredSize(new java.awt.Dimension(403, 900));

        jComboBoxTipiCodiceStazioniLongName.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTipiCodiceStazioniLongNameItemStateChanged(evt);
            }
        });

        jLabelTipoCodiceStazioniLongName.setText("TCStazioniLongName");

        jLabelData.setText("jLabelData");

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Multiple-interval selection lets the group select and deselect buttons act on any set of
        // station rows at once.
        jTableSelezioni.setModel(selezioneLocalitaCorridoioTM);
        jTableSelezioni.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(jTableSelezioni);

        jLabelAzioniGruppo.setText("azioni di gruppo");

        jButtonSelezionaGruppo.setText("seleziona");
        jButtonSelezionaGruppo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelezionaGruppoActionPerformed(evt);
            }
        });

        jButtonDeselezionaGruppo.setText("deseleziona");
        jButtonDeselezionaGruppo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeselezionaGruppoActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel9Layout = new javax.swing.GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
        jPanel9Layout.setHorizontalGroup(
            jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonSelezionaGruppo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonDeselezionaGruppo)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel9Layout.setVerticalGroup(
            jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jButtonSelezionaGruppo)
                .addComponent(jButtonDeselezionaGruppo))
        );

        jButtonEliminaTutte.setText("elimina tutte");
        jButtonEliminaTutte.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEliminaTutteActionPerformed(evt);
            }
        });

        jButtonEliminaUltimoCorridoio.setText("elimina ultimo corridoio");
        jButtonEliminaUltimoCorridoio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEliminaUltimoCorridoioActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel10Layout = new javax.swing.GroupLayout(jPanel10);
        jPanel10.setLayout(jPanel10Layout);
        jPanel10Layout.setHorizontalGroup(
            jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addContainerGap(78, Short.MAX_VALUE)
                .addComponent(jButtonEliminaTutte)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonEliminaUltimoCorridoio)
                .addContainerGap(77, Short.MAX_VALUE))
        );
        jPanel10Layout.setVerticalGroup(
            jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel10Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addGroup(jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonEliminaTutte)
                    .addComponent(jButtonEliminaUltimoCorridoio)))
        );

        javax.swing.GroupLayout jPanel7Layout = new javax.swing.GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(jPanel9, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel10, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jLabelAzioniGruppo)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelAzioniGruppo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel9, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The first tab added is index 0, which the constructor retitles as the station filters
        // tab.
        jTabbedPane.addTab("tab4", jPanel7);

        jPanel3.setLayout(new java.awt.GridLayout(3, 1));

        jLabelFiltroCategoria.setText("jLabel1");

        jScrollPane4.setViewportView(jListCategoria);

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabelFiltroCategoria)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelFiltroCategoria)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .addContainerGap())
        );

        jPanel3.add(jPanel4);

        jLabelFiltroCollezione.setText("jLabel3");

        jScrollPane3.setViewportView(jListCollezione);

        // Placeholder items only; the constructor swaps in gruppoCollezioniModel right after
        // initComponents returns.
        jComboBoxGruppoCollezioni.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxGruppoCollezioni.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxGruppoCollezioniActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabelFiltroCollezione)
                        .addGap(18, 18, 18)
                        .addComponent(jComboBoxGruppoCollezioni, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFiltroCollezione)
                    .addComponent(jComboBoxGruppoCollezioni, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 111, Short.MAX_VALUE)
                .addContainerGap())
        );

        jPanel3.add(jPanel5);

        jLabelFiltroFamiglia.setText("jLabel4");

        jTextAreaFamiglie.setColumns(20);
        jTextAreaFamiglie.setRows(5);
        jScrollPane6.setViewportView(jTextAreaFamiglie);

        // Trains without a family pass the family filter by default because
        // aggiornaFamigliePermesse adds -1 while this box is ticked.
        jCheckBoxIncludeSingleTrains.setSelected(true);
        jCheckBoxIncludeSingleTrains.setText("single");

        javax.swing.GroupLayout jPanel6Layout = new javax.swing.GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane6, javax.swing.GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxIncludeSingleTrains)
                            .addComponent(jLabelFiltroFamiglia))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelFiltroFamiglia)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane6, javax.swing.GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxIncludeSingleTrains)
                .addContainerGap())
        );

        jPanel3.add(jPanel6);

        // The train-filter tab holds the category, collection and family panels stacked in a
        // three-row grid.
        jTabbedPane.addTab("tab2", jPanel3);

        // The corridor table shows the chosen corridors; its row indices are the same positions
        // used in idCorridoi by the up, down and delete handlers.
        jTableCorridoi.setModel(corridoiTM);
        jScrollPane8.setViewportView(jTableCorridoi);

        jButtonCorridoioUp.setText("up");
        jButtonCorridoioUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCorridoioUpActionPerformed(evt);
            }
        });

        jButtonCorridoioDown.setText("down");
        jButtonCorridoioDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCorridoioDownActionPerformed(evt);
            }
        });

        jButtonCorridoioElimina.setText("delete");
        jButtonCorridoioElimina.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCorridoioEliminaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel8Layout = new javax.swing.GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane8, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addGap(142, 142, 142)
                .addComponent(jButtonCorridoioUp, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCorridoioDown, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(142, 142, 142))
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonCorridoioElimina)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addComponent(jScrollPane8, javax.swing.GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCorridoioUp)
                    .addComponent(jButtonCorridoioDown))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCorridoioElimina)
                .addContainerGap())
        );

        jTabbedPane.addTab("tab4", jPanel8);

        buttonGroup.add(jRadioButtonDirezioneInversa);
        jRadioButtonDirezioneInversa.setText("jRadioButton2");

        buttonGroup.add(jRadioButtonDirezioneNormale);
        // Normal direction is the default; definisciArchiRighe, definisciTableModel and both
        // export methods read these two buttons to choose arcs, row order and first and last
        // station.
        jRadioButtonDirezioneNormale.setSelected(true);
        jRadioButtonDirezioneNormale.setText("jRadioButton1");

        jCheckBoxRigheAutomatiche.setText("righe automatiche");

        // Default for the flag passed to ColonneManager.definisciColonne in definisciTableModel.
        jCheckBoxEscludiBivi.setSelected(true);
        jCheckBoxEscludiBivi.setText("non contare i bivi nel filtraggio treni");

        jCheckBoxVisualizzaSigle.setSelected(true);
        jCheckBoxVisualizzaSigle.setText("visualizza sigle per tipo dato");

        jCheckBoxDueLettere.setSelected(true);
        jCheckBoxDueLettere.setText("due lettere");

        jCheckBoxMostraOrigineDestinazione.setSelected(true);
        jCheckBoxMostraOrigineDestinazione.setText("mostra origine destinazione");

        jCheckBoxVisualizzaFrecce.setSelected(true);
        jCheckBoxVisualizzaFrecce.setText("visualizza frecce");

        // The listener enables the arrows option only while column sorting is on.
        jCheckBoxOrdinaColonne.setSelected(true);
        jCheckBoxOrdinaColonne.setText("ordina colonne");
        jCheckBoxOrdinaColonne.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxOrdinaColonneActionPerformed(evt);
            }
        });

        jCheckBoxShowOperatingDaysOption.setSelected(true);
        jCheckBoxShowOperatingDaysOption.setText("mostra operating days");

        jCheckBoxShowDesitnationInFooter.setText("mostra destinazione nel footer");

        jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione.setText("departure time");

        jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione.setText("destination");

        // Items in this order; the constructor removes QLR when the licence lacks both the QLR and
        // LFT entitlements, leaving DEFAULT and UK.
        jComboBoxFormat.setModel(new javax.swing.DefaultComboBoxModel<>(new FormatType[] { FormatType.DEFAULT, FormatType.UK, FormatType.QLR }));
        jComboBoxFormat.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxFormatItemStateChanged(evt);
            }
        });

        jLabelOptionsFormat.setText("Format");

        jCheckBoxShowTrenoCorrispondenteDestinazione.setText("Show");

        jLabelFormedBy.setText("formed by");

        jCheckBoxShowTrenoCorrispondenteOrigine.setText("Show");

        jCheckBoxShowOrigineTrenoCorrispondenteOrigine.setText("origin");

        jCheckBoxShowArrivoTrenoCorrispondenteOrigine.setText("arrival time");

        jLabelToForm.setText("to form");

        jCheckBoxShowSeconds.setText("show seconds");
        // The half-minute option is enabled only while seconds are shown.
        jCheckBoxShowSeconds.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxShowSecondsItemStateChanged(evt);
            }
        });

        jCheckBoxUseHalfMinuteFormatForSeconds.setText("use half minutes format for seconds");

        javax.swing.GroupLayout jPanelOptionsTabLayout = new javax.swing.GroupLayout(jPanelOptionsTab);
        jPanelOptionsTab.setLayout(jPanelOptionsTabLayout);
        jPanelOptionsTabLayout.setHorizontalGroup(
            jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                        .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonDirezioneInversa, javax.swing.GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                            .addComponent(jRadioButtonDirezioneNormale, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(282, 282, 282))
                    .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                        .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxVisualizzaFrecce)
                            .addComponent(jCheckBoxDueLettere)
                            .addComponent(jCheckBoxVisualizzaSigle)
                            .addComponent(jCheckBoxEscludiBivi)
                            .addComponent(jCheckBoxRigheAutomatiche)
                            .addComponent(jCheckBoxMostraOrigineDestinazione)
                            .addComponent(jCheckBoxOrdinaColonne)
                            .addComponent(jCheckBoxShowOperatingDaysOption))
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                        .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxShowDesitnationInFooter)
                            .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                                .addComponent(jLabelOptionsFormat)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jComboBoxFormat, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                                .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabelFormedBy)
                                    .addComponent(jLabelToForm))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                                        .addComponent(jCheckBoxShowTrenoCorrispondenteDestinazione)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione))
                                    .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                                        .addComponent(jCheckBoxShowTrenoCorrispondenteOrigine)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxShowOrigineTrenoCorrispondenteOrigine)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxShowArrivoTrenoCorrispondenteOrigine))))
                            .addComponent(jCheckBoxShowSeconds)
                            .addComponent(jCheckBoxUseHalfMinuteFormatForSeconds))
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        jPanelOptionsTabLayout.setVerticalGroup(
            jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxFormat, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelOptionsFormat))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxOrdinaColonne)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxVisualizzaFrecce)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxMostraOrigineDestinazione)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxShowDesitnationInFooter)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxShowOperatingDaysOption)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxDueLettere)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxVisualizzaSigle)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxEscludiBivi)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxRigheAutomatiche)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxShowSeconds)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxUseHalfMinuteFormatForSeconds)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFormedBy)
                    .addComponent(jCheckBoxShowTrenoCorrispondenteOrigine)
                    .addComponent(jCheckBoxShowOrigineTrenoCorrispondenteOrigine)
                    .addComponent(jCheckBoxShowArrivoTrenoCorrispondenteOrigine))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelOptionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelToForm)
                    .addComponent(jCheckBoxShowTrenoCorrispondenteDestinazione)
                    .addComponent(jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione)
                    .addComponent(jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonDirezioneNormale)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonDirezioneInversa)
                .addContainerGap())
        );

        // Fourth tab, index 3, retitled by the constructor as the options tab.
        jTabbedPane.addTab("options", jPanelOptionsTab);

        jLabelCorridoio.setText("jLabelCorridoio");

        jButtonAggiungiStazioniCorridoio.setText("aggiungi stazioni");
        jButtonAggiungiStazioniCorridoio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAggiungiStazioniCorridoioActionPerformed(evt);
            }
        });

        jLabelTipoCodiceLineeBinari.setText("TCLineeBinari");

        jComboBoxTipiCodiceLineeBinari.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTipiCodiceLineeBinariItemStateChanged(evt);
            }
        });

        jLabelTitoloHeader.setText("jLabelTitoloHeader");

        jButtonBatchCreation.setText("crea batch");
        jButtonBatchCreation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonBatchCreationActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel11Layout = new javax.swing.GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel11Layout.createSequentialGroup()
                .addGap(100, 100, 100)
                .addComponent(jButtonBatchCreation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(101, 101, 101))
        );
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel11Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jButtonBatchCreation))
        );

        // Two-by-two grid holding generate, export, save and load in that reading order.
        jPanel12.setLayout(new java.awt.GridLayout(2, 2, 5, 5));

        jButtonListaTreni.setText("crea tabella");
        jButtonListaTreni.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonListaTreniActionPerformed(evt);
            }
        });
        jPanel12.add(jButtonListaTreni);

        jButtonEsporta.setText("esporta");
        jButtonEsporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEsportaActionPerformed(evt);
            }
        });
        jPanel12.add(jButtonEsporta);

        jButtonSave.setText("salva");
        jButtonSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });
        jPanel12.add(jButtonSave);

        jButtonLoad.setText("carica");
        jButtonLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLoadActionPerformed(evt);
            }
        });
        jPanel12.add(jButtonLoad);

        jComboBoxTipiCodiceStazioniShortName.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTipiCodiceStazioniShortNameItemStateChanged(evt);
            }
        });

        jLabelTipoCodiceStazioniShortName.setText("TCStazioniShortName");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jPanel11, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(14, 14, 14))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jPanel12, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAggiungiStazioniCorridoio)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jTabbedPane))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jTextFieldTitoloHeader)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(jLabelTipoCodiceLineeBinari, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                                        .addComponent(jLabelTitoloHeader)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                    .addComponent(jComboBoxTipiCodiceLineeBinari, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabelTipoCodiceStazioniLongName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jComboBoxTipiCodiceStazioniLongName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxTipiCodiceStazioniShortName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jLabelTipoCodiceStazioniShortName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(datePickerData, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabelData))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(jPanel2Layout.createSequentialGroup()
                                        .addComponent(jLabelCorridoio)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                    .addComponent(jComboBoxCorridoi, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTitoloHeader)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextFieldTitoloHeader, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelData)
                    .addComponent(jLabelCorridoio))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(datePickerData, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxCorridoi, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodiceLineeBinari)
                    .addComponent(jLabelTipoCodiceStazioniLongName)
                    .addComponent(jLabelTipoCodiceStazioniShortName))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipiCodiceLineeBinari, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxTipiCodiceStazioniLongName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxTipiCodiceStazioniShortName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonAggiungiStazioniCorridoio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTabbedPane)
                .addGap(18, 18, 18)
                .addComponent(jPanel12, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(17, 17, 17))
        );

        // The settings panel is placed last; the right component was set earlier.
        jSplitPane1.setLeftComponent(jPanel2);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 970, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 806, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes given above, subject to the 800 by 600 minimum.
        pack();
    }// </editor-fold>
    //GEN-END:initComponents

    private void jComboBoxTipiCodiceStazioniLongNameItemStateChanged(java.awt.event.ItemEvent evt)
    {
        // Ignores events fired while the combos are being filled or before inizializza has run.
        if (!inizializzato) {
            return;
        }
        if (jComboBoxTipiCodiceStazioniLongName.getSelectedItem() == null) {
            return;
        }
        if (jComboBoxTipiCodiceStazioniShortName.getSelectedItem() == null) {
            return;
        }
        // The combo holds descriptions, so the type is found again by its name; an unknown name
        // gives null and leaves all models untouched.
        IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipiCodiceStazioniLongName.getSelectedItem().toString());
        // Only a real change of type is pushed to the three models, all of which use the long-name
        // type for station names.
        if (dtc != null && !dtc.equals(tipoCodiceStazioniLongName)) {
            tipoCodiceStazioniLongName = dtc;
            selezioneLocalitaCorridoioTM.setTipoCodice(tipoCodiceStazioniLongName.getID());
            workingTimeTableTM.setTipiCodice(tipoCodiceStazioniLongName, tipoCodiceStazioniShortName, tipoCodiceLineeBinari);
            corridoiTM.setIdTipoCodice(tipoCodiceStazioniLongName.getID());
        }
        // The lists are rebuilt in every case, so category descriptions follow the currently
        // selected long-name type.
        aggiornaListe();
    }

    private void jButtonListaTreniActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonListaTreniActionPerformed
    {//GEN-HEADEREND:event_jButtonListaTreniActionPerformed
        // The count rebuilds righeTabella from the current selection; fewer than two distinct rows
        // stops the generation with a message dialog.
        if (getNStazioniDiverse() < 2) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.SelezionareAlmenoDueStazioni"), testi.getString("WorkingTimeTable.Errore"), 2);
            return;
        }
        // The family text is reparsed at each generation, so edits to the text area take effect
        // only when the table is built.
        aggiornaFamigliePermesse();
        definisciTableModel();
    }//GEN-LAST:event_jButtonListaTreniActionPerformed

    private void aggiornaFamigliePermesse()
    {
        // The text is turned into family ids by getIDFamigliaDaNumeroGlobMultiplo; -1 is then
        // added when single trains are included, which filtriSoddisfatti reads as trains with no
        // family id.
        famigliePermesse = new HashSet<Integer>(interfacciaOrario.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(jTextAreaFamiglie.getText()));
        if (jCheckBoxIncludeSingleTrains.isSelected()) {
            famigliePermesse.add(-1);
        }
    }

    private void definisciCopiaWTT()
    {
        // Replaces the table's "copy" action with one that returns immediately, so key bindings
        // mapped to that action name produce no clipboard content.
        jTableWorkingTimeTable.getActionMap().put("copy", new AbstractAction() {

            public void actionPerformed(ActionEvent e)
            {
                return;
            }
        });
    }

    /**
     * Definisce i corridoi in base al tipo di codice attuale
     */
    private void definisciComboCorridoi()
    {
        // Corridor names are sorted case-insensitively for display; the add button later maps the
        // chosen name back to its id by scanning mapCorridoi.
        LinkedList<String> temp = new LinkedList<String>();
        for (IDatiCorridoio dc : mapCorridoi.values()) {
            temp.add(dc.getNomeCorridoio());
        }
        Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        jComboBoxCorridoi.removeAllItems();
        for (String s : temp) {
            jComboBoxCorridoi.addItem(s);
        }
    }

    /**
     * Adds a new line to the WTT, checking for duplicate inclusion with station and platform or properly merging the infos.
     */
    private List<LocalitaTipo> addRighe(List<LocalitaTipo> righe, LocalitaTipo lt)
    {
        // Rows are compared with LocalitaTipo.equals. A row equal to one already present is not
        // added again; its arcs are merged into the existing row, so a station repeated across two
        // corridors yields one row per data kind with the arcs of both places.
        if (righe.contains(lt)) {
            righe.get(righe.indexOf(lt)).addArchi(lt.getArchi());
            return righe;
        }

        // The list is modified in place and also returned, so callers can simply reassign the same
        // list.
        righe.add(lt);

        return righe;
    }

    /**
     * Create the rows which corresponds to the WTT lines with their data.
     */
    private void definisciArchiRighe()
    {
        // Runs in two passes. The first collects, for each locality, every arc touching it at any
        // of its positions; the second turns each selected row into one LocalitaTipo per ticked
        // data kind and gathers the arc ids for the chosen direction into setArchi.
        setArchi = new HashSet<Integer>();
        Map<Integer, Set<Integer>> mapLocalitaArchi = new HashMap<Integer, Set<Integer>>();
        // Both loops stop at getRowCount()-2, so the last row of the selection model is never read
        // here. For i = 0 the preceding arc is asked at index -1; only non-null arcs are recorded.
        for (int i = 0; i < selezioneLocalitaCorridoioTM.getRowCount() - 1; i++) {
            int idLocalita = selezioneLocalitaCorridoioTM.getIdLocalita(i);
            Integer idArcoPrec = null;
            Integer idArcoSucc = null;
            // Normal direction reads the forward arcs of the model, inverse direction the reversed
            // ones, so the arc sets attached to rows match the travel direction chosen.
            if (jRadioButtonDirezioneNormale.isSelected()) {
                idArcoPrec = selezioneLocalitaCorridoioTM.getArco(i - 1);
                idArcoSucc = selezioneLocalitaCorridoioTM.getArco(i);
            } else {
                idArcoPrec = selezioneLocalitaCorridoioTM.getArcoInv(i - 1);
                idArcoSucc = selezioneLocalitaCorridoioTM.getArcoInv(i);
            }

            // A locality met at several rows keeps the union of arcs from all of them; for example
            // a station at rows 3 and 7 gets the arcs on both sides of both rows.
            if (!mapLocalitaArchi.containsKey(idLocalita)) {
                mapLocalitaArchi.put(idLocalita, new HashSet<Integer>());
            }
            if (idArcoPrec != null) {
                mapLocalitaArchi.get(idLocalita).add(idArcoPrec);
            }
            if (idArcoSucc != null) {
                mapLocalitaArchi.get(idLocalita).add(idArcoSucc);
            }
        }

        // The row list is rebuilt from scratch on each call, so rows deselected since the last
        // call disappear.
        righeTabella = new LinkedList<LocalitaTipo>();

        for (int i = 0; i < selezioneLocalitaCorridoioTM.getRowCount() - 1; i++) {
            if (selezioneLocalitaCorridoioTM.isSelectedRiga(i)) {
                int idLocalita = selezioneLocalitaCorridoioTM.getIdLocalita(i);
                // All rows built for this locality below receive the same arc list from the first
                // pass, whichever row of the selection table they come from.
                List<Integer> listArchi = new ArrayList<Integer>();
                if (mapLocalitaArchi.containsKey(idLocalita)) {
                    listArchi.addAll(mapLocalitaArchi.get(idLocalita));
                }
                // Sets the order of a station's rows. In QLR format the platform row comes before
                // the arrival row; in the other formats arrival comes first, then platform.
                // Departure, line and margin follow in that order in every format.
                if (FormatType.QLR.equals(jComboBoxFormat.getSelectedItem())) {
                    if (selezioneLocalitaCorridoioTM.isSelectedBinari(i)) {
                        LocalitaTipo ld = new LocalitaTipo(idLocalita, listArchi);
                        ld.setDatoBinario();
                        righeTabella = addRighe(righeTabella, ld);
                    }
                    if (selezioneLocalitaCorridoioTM.isSelectedArrivo(i)) {
                        LocalitaTipo ld = new LocalitaTipo(idLocalita, listArchi);
                        ld.setDatoArrivo();
                        righeTabella = addRighe(righeTabella, ld);
                    }
                } else {
                    if (selezioneLocalitaCorridoioTM.isSelectedArrivo(i)) {
                        LocalitaTipo ld = new LocalitaTipo(idLocalita, listArchi);
                        ld.setDatoArrivo();
                        righeTabella = addRighe(righeTabella, ld);
                    }
                    if (selezioneLocalitaCorridoioTM.isSelectedBinari(i)) {
                        LocalitaTipo ld = new LocalitaTipo(idLocalita, listArchi);
                        ld.setDatoBinario();
                        righeTabella = addRighe(righeTabella, ld);
                    }
                }
                // Departure, line and margin rows are created after the format-dependent pair;
                // addRighe merges any duplicate instead of adding it.
                if (selezioneLocalitaCorridoioTM.isSelectedPartenza(i)) {
                    LocalitaTipo ld = new LocalitaTipo(idLocalita, listArchi);
                    ld.setDatoPartenza();
                    righeTabella = addRighe(righeTabella, ld);
                }
                if (selezioneLocalitaCorridoioTM.isSelectedLinee(i)) {
                    LocalitaTipo ld = new LocalitaTipo(idLocalita, listArchi);
                    ld.setDatoLinea();
                    righeTabella = addRighe(righeTabella, ld);
                }
                if (selezioneLocalitaCorridoioTM.isSelectedMargini(i)) {
                    LocalitaTipo ld = new LocalitaTipo(idLocalita, listArchi);
                    ld.setDatoMargine();
                    righeTabella = addRighe(righeTabella, ld);
                }

                // Determino l'arco corrispondente per cercare i treni su quell'arco
                int jk = 0;
                // Always true for this loop; the block maps row index i to a corridor arc by
                // counting arcs across all corridors in key order.
                if (i >= 0) {
                    for (int j = 0; j < datiArchiCorridoi.size(); j++) {
                        for (int k = 0; k < datiArchiCorridoi.get(j).size(); k++) {
                            // jk is the flat index over all corridor arcs. With corridors of 3 and
                            // 2 arcs, i = 4 is reached at j = 1, k = 1, the second arc of the
                            // second corridor.
                            if (i == jk) {
                                DatiCorridoioArco dca = datiArchiCorridoi.get(j).get(k);
                                DatiCorridoioArco dcaPrec = null;
                                DatiCorridoioArco dcaSucc = null;
                                // Normal direction takes the matched arc and the one before it,
                                // which is the previous arc in the same corridor or, at k = 0, the
                                // last arc of the previous corridor.
                                if (jRadioButtonDirezioneNormale.isSelected()) {
                                    setArchi.add(dca.idArco);
                                    if (k > 0) {
                                        dcaPrec = datiArchiCorridoi.get(j).get(k - 1);
                                    } else if (j > 0) {
                                        dcaPrec = datiArchiCorridoi.get(j - 1).get(datiArchiCorridoi.get(j - 1).size() - 1);
                                    }
                                    if (dcaPrec != null) {
                                        setArchi.add(dcaPrec.idArco);
                                    }
                                } else {
                                    // Inverse direction takes the reversed arc and the reversed
                                    // arc that follows, which is the next in the same corridor or,
                                    // at the last arc, the first arc of the next corridor.
                                    setArchi.add(dca.idArcoInverso);
                                    if (k < datiArchiCorridoi.get(j).size() - 1) {
                                        dcaSucc = datiArchiCorridoi.get(j).get(k + 1);
                                    } else if (j < datiArchiCorridoi.size() - 1) {
                                        dcaSucc = datiArchiCorridoi.get(j + 1).get(0);
                                    }
                                    if (dcaSucc != null) {
                                        setArchi.add(dcaSucc.idArcoInverso);
                                    }
                                }
                            }
                            // Incremented for every arc visited, matched or not, so the flat index
                            // stays aligned with the rows of the selection model.
                            jk++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes all WTT columns and writes values inside the WTTmodel.
     */
    private void definisciTableModel()
    {
        // The table covers one whole day: hours 0 to 24 of the date in the picker.
        TimeInterval timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerData.getDate(), 0, 24);

        // Rows are rebuilt here even though the station count check has just built them, because
        // the check leaves righeTabella as a side effect only.
        definisciArchiRighe();
        // ColonneManager receives the sort flag at creation, then the day, the rows in display
        // order and the junction flag before it defines columns and adds trains.
        ColonneManager cm = new ColonneManager(interfacciaOrario, jCheckBoxOrdinaColonne.isSelected());
        cm.setGiornata(trenoBase.datiScenario.giornoDaData(datePickerData.getDate()));
        // In inverse direction the rows are reordered by getRigheDirezioneOpposta, which reverses
        // the station order but keeps each station's rows in their own order.
        List<LocalitaTipo> righe = jRadioButtonDirezioneInversa.isSelected() ? getRigheDirezioneOpposta(righeTabella) : righeTabella;
        cm.setRighe(righe);
        cm.definisciColonne(jCheckBoxEscludiBivi.isSelected());
              
        // Only arrival and departure rows add trains; platform, line and margin rows only show
        // data for trains already placed in columns.
        for (LocalitaTipo lt : righe) {
            if (!(lt.isDatoArrivo() || lt.isDatoPartenza())) {
                continue;
            }
            
            // The last argument is true in normal direction, so the manager knows which way the
            // rows run.
            cm.addTreni(this, lt, jRadioButtonDirezioneNormale.isSelected());
        }

        // Columns are read once all trains are added; each column carries the train id that
        // decides which routes are kept below.
        colonne = cm.getColonne();

        // Routes for the whole day are fetched over every arc of the infrastructure and then
        // narrowed by the two checks below.
        Set<DatiPercorso> treniVisualizzati = interfacciaOrario.getViste().getPercorsi(timeInterval, interfacciaOrario.getInfrastruttura().mapArchi().keySet());
        HashMap<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni = new HashMap<IDTreno, LinkedList<DatiPercorso>>();
        Set<IDTreno> treniTabella = new HashSet<IDTreno>();
        // Set of train ids that own a column, used for a constant-time membership test per route.
        for(ColonnaWTT col : colonne) {
            treniTabella.add(col.getIdTreno());
        }

        // A route survives only if its train has a column and passes the category, collection and
        // family filters; surviving routes are grouped by train in the order the route set returns
        // them.
        for (DatiPercorso dp : treniVisualizzati) {
            if (!treniTabella.contains(dp.idTreno)) {
                continue;
            }
            if (!filtriSoddisfatti(dp.idTreno)) {
                continue;
            }
            LinkedList<DatiPercorso> ldp = mapVisualizzazioni.get(dp.idTreno);
            if (ldp == null) {
                ldp = new LinkedList<DatiPercorso>();
                mapVisualizzazioni.put(dp.idTreno, ldp);
            }
            ldp.addLast(dp);
        }

        // The current code types are pushed again so the model has them even when it was just
        // recreated by batch creation.
        workingTimeTableTM.setTipiCodice(tipoCodiceStazioniLongName, tipoCodiceStazioniShortName, tipoCodiceLineeBinari);
        
        // The row list is computed a second time for inverse direction; the result is the same
        // list order that was given to ColonneManager.
        workingTimeTableTM.setData(jRadioButtonDirezioneInversa.isSelected() ? getRigheDirezioneOpposta(righeTabella) : righeTabella, 
                colonne, mapVisualizzazioni, mapLocalita, 
                jCheckBoxShowSeconds.isSelected(), jCheckBoxUseHalfMinuteFormatForSeconds.isSelected(),
                jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione.isSelected(),
                jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione.isSelected(),
                jCheckBoxShowArrivoTrenoCorrispondenteOrigine.isSelected(), 
                jCheckBoxShowTrenoCorrispondenteDestinazione.isSelected(), 
                jCheckBoxShowTrenoCorrispondenteOrigine.isSelected(),
                jCheckBoxShowOrigineTrenoCorrispondenteOrigine.isSelected(),
                jCheckBoxShowDesitnationInFooter.isSelected(),
                jCheckBoxShowOperatingDaysOption.isSelected(), jCheckBoxMostraOrigineDestinazione.isSelected(),
                jCheckBoxVisualizzaFrecce.isSelected(), jCheckBoxDueLettere.isSelected(), jCheckBoxVisualizzaSigle.isSelected(),
                (FormatType) jComboBoxFormat.getSelectedItem());
    }

    /**
     * Get the inverse direction of the WTT in a duplicate form
     */
    private List<LocalitaTipo> getRigheDirezioneOpposta(List<LocalitaTipo> righeDirette)
    {
        // Builds a list with stations in reverse order while each station's rows keep their
        // original order. Example: [A-arr, A-dep, B-arr, B-dep, C-arr] becomes [C-arr, B-arr,
        // B-dep, A-arr, A-dep]. An empty input gives an empty list.
        List<LocalitaTipo> righeInverse = new LinkedList<LocalitaTipo>();
        // -1 means nothing has been inserted yet; otherwise it is the index of the last insertion
        // at the front of the list.
        int ultimoInserimento = -1;
        for (LocalitaTipo ld : righeDirette) {
            if (ultimoInserimento == -1) {
                righeInverse.add(ld);
                ultimoInserimento = 0;
                continue;
            }
            // A row of the same station as the one just inserted goes right after it; a new
            // station starts again at index 0, ahead of every station seen before. Tracing the
            // example: B-arr goes to 0, B-dep compares with B-arr at 0 and goes to 1.
            if (ld.getIdLocalita() == righeInverse.get(ultimoInserimento).getIdLocalita()) {
                ultimoInserimento++;
            } else {
                ultimoInserimento = 0;
            }
            righeInverse.add(ultimoInserimento, ld);
        }

        return righeInverse;
    }

    private int getNStazioniDiverse()
    {
        // Side effect: righeTabella and setArchi are rebuilt from the current selection before
        // counting.
        definisciArchiRighe();
        // The count follows LocalitaTipo's equals and hashCode, so it counts distinct rows under
        // that equality.
        Set<LocalitaTipo> ldUniche = new HashSet<LocalitaTipo>();
        for (LocalitaTipo ld : righeTabella) {
            ldUniche.add(ld);
        }
        return ldUniche.size();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        // The window close button goes through close, which saves state, releases the data
        // interface and disposes.
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonEsportaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonEsportaActionPerformed
    {//GEN-HEADEREND:event_jButtonEsportaActionPerformed
        // The single current table is exported under the sheet title "WTT" through the list-based
        // writer.
        List<TableModel> wttList = new ArrayList<TableModel>(1);
        wttList.add(workingTimeTableTM);
        List<String> wttTitles = new ArrayList<String>(1);
        wttTitles.add("WTT");
        export(wttList, wttTitles);
    }//GEN-LAST:event_jButtonEsportaActionPerformed

    /**
     * Exports a WTT to file.
     */
    private void export(TableModel wttTM, String title, File outFile)
    {
        // Used by batch export for one table and one target file. A null model shows the
        // not-created dialog; a model with no rows returns without any message.
        boolean wttDefined = true;
        if (wttTM == null) {
            wttDefined = false;
        } else { // tm != null   
            if (wttTM.getRowCount() == 0) {
                wttDefined = false;
            }
        }

        if (!wttDefined) {
            if (wttTM == null) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.wttNonCreata"), testi.getString("WorkingTimeTable.wttNonCreataTitolo"), 2);
                return;
            }
            return;
        }

        String firstStation = null;
        String lastStation = null;
        // In inverse direction the first and last stations of the selection model swap roles, so
        // the header reads in the travel direction.
        if (jRadioButtonDirezioneNormale.isSelected()) {
            firstStation = selezioneLocalitaCorridoioTM.getFirstStation();
            lastStation = selezioneLocalitaCorridoioTM.getLastStation();
        } else {
            firstStation = selezioneLocalitaCorridoioTM.getLastStation();
            lastStation = selezioneLocalitaCorridoioTM.getFirstStation();
        }

        // A blank header text becomes null for the writer.
        String headingTitle = jTextFieldTitoloHeader.getText().isEmpty() ? null : jTextFieldTitoloHeader.getText();
        
        // The number of header rows is read from workingTimeTableTM, which during batch export is
        // the same model passed in as wttTM.
        WTTTableWriter tw = new WTTTableWriter(headingTitle, firstStation, lastStation, workingTimeTableTM.getNHeaders(),
                jCheckBoxRigheAutomatiche.isSelected() ? selezioneLocalitaCorridoioTM.getRigheCorridoi() : new LinkedList<Integer>());
        
        // Writes directly to outFile without a file dialog; the title names the sheet.
        tw.launchWriterToFile(this, outFile, wttTM, title);
    }

    private void export(List<TableModel> wttTMsList, List<String> titlesList)
    {
        boolean wttDefined = true;
        // Only the first table's row count is checked; a null or empty list, or an empty first
        // table, shows the not-created dialog and stops.
        if (wttTMsList == null || wttTMsList.isEmpty()) {
            wttDefined = false;
        } else if (wttTMsList.get(0).getRowCount() == 0) {
            wttDefined = false;
        }

        if (!wttDefined) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.wttNonCreata"), testi.getString("WorkingTimeTable.wttNonCreataTitolo"), 2);
            return;
        }

        String firstStation = null;
        String lastStation = null;
        if (jRadioButtonDirezioneNormale.isSelected()) {
            firstStation = selezioneLocalitaCorridoioTM.getFirstStation();
            lastStation = selezioneLocalitaCorridoioTM.getLastStation();
        } else {
            firstStation = selezioneLocalitaCorridoioTM.getLastStation();
            lastStation = selezioneLocalitaCorridoioTM.getFirstStation();
        }

        String headingTitle = jTextFieldTitoloHeader.getText().isEmpty() ? null : jTextFieldTitoloHeader.getText();
        
        // Same header settings as the single-file export; the automatic rows list is empty unless
        // its checkbox is ticked.
        WTTTableWriter tw = new WTTTableWriter(headingTitle, firstStation, lastStation, workingTimeTableTM.getNHeaders(), 
                jCheckBoxRigheAutomatiche.isSelected() ? selezioneLocalitaCorridoioTM.getRigheCorridoi() : new LinkedList<Integer>());
        
        // This writer receives the stored-values map, so it can read and update the window's
        // stored state.
        tw.launchWriter(this, trenoBase.getValoriSalvati("WorkingTimeTable"), wttTMsList, titlesList);
    }

    private void jButtonAggiungiStazioniCorridoioActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonAggiungiStazioniCorridoioActionPerformed
    {//GEN-HEADEREND:event_jButtonAggiungiStazioniCorridoioActionPerformed
        // Does nothing before initialization or when the combo has no selection.
        if (!inizializzato) {
            return;
        }
        if (jComboBoxCorridoi.getSelectedItem() == null) {
            return;
        }
        // The id is found by name; when several corridors share a name the last match in map order
        // wins.
        String s = jComboBoxCorridoi.getSelectedItem().toString();
        int i = 0;
        for (Map.Entry<Integer, IDatiCorridoio> eis : mapCorridoi.entrySet()) {
            if (eis.getValue().getNomeCorridoio().equals(s)) {
                i = eis.getKey();
            }
        }
        // The arc list of the chosen corridor is appended to all corridor structures at once; the
        // same corridor can be added more than once.
        List<DatiCorridoioArco> nuoviDati = mapCorridoi.get(i).getDatiCorridoioArchi();
        idCorridoi.add(i);
        // The key is the current size, so keys stay 0..n-1 as long as corridors are only appended
        // and removed from the end.
        datiArchiCorridoi.put(datiArchiCorridoi.size(), nuoviDati);

        // The selection model appends the corridor's stations using the locality and arc maps read
        // in the constructor, keeping its rows in the same order as idCorridoi.
        selezioneLocalitaCorridoioTM.addCorridoio(nuoviDati, mapLocalita, mapArchi);
        corridoiTM.addCorridoio(i);
    }//GEN-LAST:event_jButtonAggiungiStazioniCorridoioActionPerformed

    private void jButtonSelezionaGruppoActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonSelezionaGruppoActionPerformed
    {//GEN-HEADEREND:event_jButtonSelezionaGruppoActionPerformed
        // The selected table rows are passed as view indices straight to the model.
        selezioneLocalitaCorridoioTM.selezionaRighe(jTableSelezioni.getSelectedRows());
    }//GEN-LAST:event_jButtonSelezionaGruppoActionPerformed

    private void jButtonDeselezionaGruppoActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonDeselezionaGruppoActionPerformed
    {//GEN-HEADEREND:event_jButtonDeselezionaGruppoActionPerformed
        // Same row handling as the select button, with the opposite effect on the model.
        selezioneLocalitaCorridoioTM.deselezionaRighe(jTableSelezioni.getSelectedRows());
    }//GEN-LAST:event_jButtonDeselezionaGruppoActionPerformed

    private void jButtonEliminaTutteActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonEliminaTutteActionPerformed
    {//GEN-HEADEREND:event_jButtonEliminaTutteActionPerformed
        // Continues for any answer except 12; the four corridor structures are then cleared
        // together.
        int confirm = TrenoOptionPane.showConfirmDialog(this, testi.getString("WorkingTimeTable.ConfermaEliminaTutti"), testi.getString("WorkingTimeTable.TitoloConfermaEliminaTutti"), 7);
        if (confirm == 12) {
            return;
        }
        // idCorridoi, the selection model, the arc lists and the corridor table model are all
        // emptied so they stay aligned.
        idCorridoi.clear();
        selezioneLocalitaCorridoioTM.azzera();
        datiArchiCorridoi = new HashMap<Integer, List<DatiCorridoioArco>>();
        corridoiTM.resettaListaCorridoi();
    }//GEN-LAST:event_jButtonEliminaTutteActionPerformed

    private void jButtonEliminaUltimoCorridoioActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonEliminaUltimoCorridoioActionPerformed
    {//GEN-HEADEREND:event_jButtonEliminaUltimoCorridoioActionPerformed
        // The last corridor is removed from each structure; the size checks leave the lists
        // unchanged when they are already empty.
        selezioneLocalitaCorridoioTM.removeUltimoCorridoio();
        // remove(size-1) on the map drops the highest key, which is the corridor added last.
        if (datiArchiCorridoi.size() > 0) {
            datiArchiCorridoi.remove(datiArchiCorridoi.size() - 1);
        }
        if (idCorridoi.size() > 0) {
            idCorridoi.remove(idCorridoi.size() - 1);
        }
        corridoiTM.deleteUltimoCorridoio();
    }//GEN-LAST:event_jButtonEliminaUltimoCorridoioActionPerformed

    private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonSaveActionPerformed
    {//GEN-HEADEREND:event_jButtonSaveActionPerformed
        // Collects the full state to be written: scenario hash, header text, day, the three code
        // types, direction, corridor ids, station filters, category and collection sets, family
        // text, single-train flag, the id maps and the settings map.
        WTTSaveData data = new WTTSaveData(interfacciaOrario, trenoBase.datiScenario.hashCodeScenario, jTextFieldTitoloHeader.getText(), trenoBase.datiScenario.giornoDaData(this.datePickerData.getDate()),
                tipoCodiceStazioniLongName, tipoCodiceStazioniShortName, tipoCodiceLineeBinari, this.jRadioButtonDirezioneNormale.isSelected(), true,
                idCorridoi, selezioneLocalitaCorridoioTM.getFiltri(), categoriePermesse, collezioniPermesse, jTextAreaFamiglie.getText(),
                jCheckBoxIncludeSingleTrains.isSelected(), mapCorridoi, mapCollezioni, new HashMap<>(), getSettingsMap());


        // The stored map supplies the last directory used and receives the new one after the
        // dialog.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("WorkingTimeTable");
        JFileChooser fileChooser = new JFileChooser();
        try {
            // The chooser starts in the last directory used for save or load, when one is stored.
            if (valoriSalvati != null && valoriSalvati.get("DirectoryApri") != null) {
                fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryApri"));
            }
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            // Only .dat files are offered.
            SimpleFilter.configureMultipleFilters(fileChooser, ".dat");
            if (fileChooser.showDialog(this, testi.getString("WorkingTimeTable.salvaApproveButton")) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // The directory is remembered only when the user confirms a file.
            valoriSalvati.put("DirectoryApri", fileChooser.getCurrentDirectory());


            String fn = fileChooser.getSelectedFile().getCanonicalPath();
            // The .dat extension is appended when missing, so "plan" is saved as "plan.dat" while
            // "plan.DAT" is kept as is.
            if (!fn.toLowerCase().endsWith(".dat")) {
                fn = fn + ".dat";
            }

            File file = new File(fn);
            // An existing file is overwritten only when the confirmation returns 11; every other
            // answer aborts the save.
            if (file.exists()) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("WorkingTimeTable.sostituireFileEsistente"), testi.getString("WorkingTimeTable.sostituireFileEsistenteTitolo"), 9, 4);
                if (res != 11) {
                    return;
                }
            }

            // The data object is written with standard Java serialization; loadMultipleData reads
            // it back with a class filter.
            FileOutputStream f = new FileOutputStream(file);
            ObjectOutputStream s = new ObjectOutputStream(f);
            s.writeObject(data);
            s.flush();
            s.close();
            f.close();
            TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.salvataggioCompletato"), testi.getString("WorkingTimeTable.successo"), 3);
        } catch (Exception ex) {
            // Any exception during file choice, path resolution or writing ends in the same
            // failure dialog.
            TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.impossibileSalvare"), testi.getString("WorkingTimeTable.errore"), 3);
        }
    }//GEN-LAST:event_jButtonSaveActionPerformed

    private void jButtonLoadActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonLoadActionPerformed
    {//GEN-HEADEREND:event_jButtonLoadActionPerformed
        // Single-file load that also restores the code types, date and header stored in the file.
        loadData();
    }//GEN-LAST:event_jButtonLoadActionPerformed

    private void jButtonCorridoioEliminaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonCorridoioEliminaActionPerformed
    {//GEN-HEADEREND:event_jButtonCorridoioEliminaActionPerformed
        // Deletes the corridors selected in jTableCorridoi after confirmation; the confirmation
        // result 12 cancels.
        int confirm = TrenoOptionPane.showConfirmDialog(this, testi.getString("WorkingTimeTable.ConfermaEliminaCorridoio"), testi.getString("WorkingTimeTable.TitoloConfermaEliminaCorridoio"), 7);
        if (confirm == 12) {
            return;
        }

        // The same row indices are applied to both table models and to idCorridoi.
        int[] daRimuovere = jTableCorridoi.getSelectedRows();
        corridoiTM.deleteCorridoi(daRimuovere);
        selezioneLocalitaCorridoioTM.deleteCorridoi(daRimuovere);
        // Remove from the end
        for (int i = daRimuovere.length - 1; i >= 0; i--) {
            // daRimuovere holds primitive ints, so List.remove(int) removes by position, not by
            // value; going from the highest index down keeps the lower positions valid. Example:
            // removing [1, 3] from five ids removes index 3, then index 1.
            idCorridoi.remove(daRimuovere[i]);
        }
    }//GEN-LAST:event_jButtonCorridoioEliminaActionPerformed

    private void jButtonCorridoioUpActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonCorridoioUpActionPerformed
    {//GEN-HEADEREND:event_jButtonCorridoioUpActionPerformed
        // Both models move the selected corridors first; idCorridoi is then swapped one index at a
        // time so it follows the same order.
        int[] daSpostare = jTableCorridoi.getSelectedRows();
        corridoiTM.spostaCorridoiSu(daSpostare);
        selezioneLocalitaCorridoioTM.spostaCorridoiSu(daSpostare);
        // Mantiene selezionati i corridoi dopo averli spostati.
        jTableCorridoi.getSelectionModel().clearSelection();
        List<Integer> selezionati = new LinkedList<Integer>();
        // Example: with rows 2 and 4 selected, idCorridoi swaps positions 1 and 2, then 3 and 4,
        // and rows 1 and 3 are selected again.
        for (int i : daSpostare) {
            spostaCorridoioSu(i); // Aggiorna idCorridoi
            // The new row is one above, clamped to 0 for a corridor already at the top; duplicates
            // are added to the selection only once.
            int sel = i - 1;
            if (sel < 0) {
                sel++;
            }
            if (!selezionati.contains(sel)) {
                selezionati.add(sel);
                jTableCorridoi.getSelectionModel().addSelectionInterval(sel, sel);
            }
        }
    }//GEN-LAST:event_jButtonCorridoioUpActionPerformed

    private void jButtonCorridoioDownActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonCorridoioDownActionPerformed
    {//GEN-HEADEREND:event_jButtonCorridoioDownActionPerformed
        // Same scheme as moving up, with each selected index swapped with the one below it in
        // idCorridoi.
        int[] daSpostare = jTableCorridoi.getSelectedRows();
        corridoiTM.spostaCorridoiGiu(daSpostare);
        selezioneLocalitaCorridoioTM.spostaCorridoiGiu(daSpostare);
        // Mantiene selezionati i corridoi dopo averli spostati.
        jTableCorridoi.getSelectionModel().clearSelection();
        List<Integer> selezionati = new LinkedList<Integer>();
        for (int i : daSpostare) {
            spostaCorridoioGiu(i); // Aggiorna idCorridoi
            // A corridor already at the bottom stays selected at index size-1.
            int sel = i + 1;
            if (sel == idCorridoi.size()) {
                sel--;
            }
            if (!selezionati.contains(sel)) {
                selezionati.add(sel);
                jTableCorridoi.getSelectionModel().addSelectionInterval(sel, sel);
            }
        }
    }//GEN-LAST:event_jButtonCorridoioDownActionPerformed

    private void spostaCorridoioSu(int index)
    {
        // Index 0 and indices outside the list are left in place; otherwise the id swaps with its
        // predecessor.
        if (index <= 0 || index >= idCorridoi.size()) {
            return;
        }
        int idPrev = idCorridoi.get(index - 1);
        idCorridoi.set(index - 1, idCorridoi.get(index));
        idCorridoi.set(index, idPrev);
    }

    private void spostaCorridoioGiu(int index)
    {
        // The last index and out-of-range indices are left in place; otherwise the id swaps with
        // its successor.
        if (index < 0 || index + 1 >= idCorridoi.size()) {
            return;
        }
        int idSucc = idCorridoi.get(index + 1);
        idCorridoi.set(index + 1, idCorridoi.get(index));
        idCorridoi.set(index, idSucc);
    }

    private void jComboBoxTipiCodiceLineeBinariItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboBoxTipiCodiceLineeBinariItemStateChanged
    {//GEN-HEADEREND:event_jComboBoxTipiCodiceLineeBinariItemStateChanged
        // Same guards as the station combos: no action before initialization or with no selection.
        if (!inizializzato) {
            return;
        }
        if (jComboBoxTipiCodiceLineeBinari.getSelectedItem() == null) {
            return;
        }
        // Only the timetable model uses the lines and platforms code type, so the other two models
        // are not updated here.
        IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipiCodiceLineeBinari.getSelectedItem().toString());
        if (dtc != null && dtc != tipoCodiceLineeBinari) {
            tipoCodiceLineeBinari = dtc;
            workingTimeTableTM.setTipiCodice(tipoCodiceStazioniLongName, tipoCodiceStazioniShortName, tipoCodiceLineeBinari);
        }
        // The category and collection lists are rebuilt after every change event of this combo.
        aggiornaListe();
    }//GEN-LAST:event_jComboBoxTipiCodiceLineeBinariItemStateChanged

    private void jCheckBoxOrdinaColonneActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCheckBoxOrdinaColonneActionPerformed
    {//GEN-HEADEREND:event_jCheckBoxOrdinaColonneActionPerformed
        // The arrows option is enabled only while column sorting is on; its stored value is kept
        // when disabled.
        jCheckBoxVisualizzaFrecce.setEnabled(jCheckBoxOrdinaColonne.isSelected());
    }//GEN-LAST:event_jCheckBoxOrdinaColonneActionPerformed

    private void jButtonBatchCreationActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonBatchCreationActionPerformed
    {//GEN-HEADEREND:event_jButtonBatchCreationActionPerformed
        // The two choices decide whether each file's own code types and date are applied or the
        // ones currently selected in the window are kept.
        String[] options = new String[2];
        options[0] = testi.getString("WorkingTimeTable.ContinueWithSaved");
        options[1] = testi.getString("WorkingTimeTable.ContinueWithLocal");
        // Closing the dialog returns null and aborts; any answer other than the two options also
        // aborts below.
        Object res = TrenoOptionPane.showInputDialog(this, testi.getString("WorkingTimeTable.creaBatchAvviso"), testi.getString("WorkingTimeTable.warning"), 5, null, options, options[1]);
        if (res == null) {
            return;
        }
        boolean useSaved;
        if (res.equals(options[0])) {
            useSaved = true;
        } else if (res.equals(options[1])) {
            useSaved = false;
        } else {
            return;
        }

        // The family filter is computed from the text area before loading; each loaded file
        // recomputes it from its own family text.
        famigliePermesse = new HashSet<Integer>(interfacciaOrario.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(jTextAreaFamiglie.getText()));
        if (jCheckBoxIncludeSingleTrains.isSelected()) {
            famigliePermesse.add(-1);
        }

        // The tables are given empty models for the duration of the batch and bound again to the
        // real models afterwards.
        jTableSelezioni.setModel(new DefaultTableModel());
        jTableCorridoi.setModel(new DefaultTableModel());
        jTableWorkingTimeTable.setModel(new DefaultTableModel());

        // Multiple selection with an output folder: each file is loaded, its table built and
        // written to its own .xlsx.
        loadMultipleData(true, useSaved);

        // After the batch the station selection and corridor list are emptied and a new timetable
        // model is created, so the window starts clean.
        selezioneLocalitaCorridoioTM.azzera();
        corridoiTM.resettaListaCorridoi();
        workingTimeTableTM = new WorkingTimeTableTableModel(testi, interfacciaOrario, trenoBase);

        // Rebinds the tables to the live models, including the newly created timetable model.
        jTableSelezioni.setModel(selezioneLocalitaCorridoioTM);
        jTableCorridoi.setModel(corridoiTM);
        jTableWorkingTimeTable.setModel(workingTimeTableTM);

    }//GEN-LAST:event_jButtonBatchCreationActionPerformed

    private void jComboBoxGruppoCollezioniActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jComboBoxGruppoCollezioniActionPerformed
    {//GEN-HEADEREND:event_jComboBoxGruppoCollezioniActionPerformed
        // Ignores the action while collection checkboxes are being set, so a group selection does
        // not loop back through the checkbox listeners.
        if (isSelectingGroupOfCollections) {
            return;
        }
        isSelectingGroupOfCollections = true;
        // When the model returns no group object, the checkboxes keep their current state.
        DatiGruppoCollezioni dgc = gruppoCollezioniModel.getSelectedObject();
        if (dgc != null) {
            // Each collection checkbox is ticked exactly when the group includes its id; every
            // state change fires the checkbox listener, which updates collezioniPermesse.
            for (int idColl : interfacciaOrario.getRotabili().mapCollezioni().keySet()) {
                mapCheckboxCollezioni.get(idColl).setSelected(dgc.getCollezioniIncluse().contains(idColl));
            }
        }
        ((CheckBoxList) jListCollezione).repaintAll();
        // Cleared after the repaint, so later manual ticks again reset the combo to the custom
        // entry.
        isSelectingGroupOfCollections = false;
    }//GEN-LAST:event_jComboBoxGruppoCollezioniActionPerformed

    private void jComboBoxTipiCodiceStazioniShortNameItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceStazioniShortNameItemStateChanged
        if (!inizializzato) {
            return;
        }
        if (jComboBoxTipiCodiceStazioniLongName.getSelectedItem() == null) {
            return;
        }
        if (jComboBoxTipiCodiceStazioniShortName.getSelectedItem() == null) {
            return;
        }
        // The short-name type is found by its description, like the long-name type in the other
        // station combo listener.
        IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipiCodiceStazioniShortName.getSelectedItem().toString());
        if (dtc != null && !dtc.equals(tipoCodiceStazioniShortName)) {
            tipoCodiceStazioniShortName = dtc;
            // The selection and corridor models are refreshed with the long-name type's id; only
            // the timetable model receives the new short-name type.
            selezioneLocalitaCorridoioTM.setTipoCodice(tipoCodiceStazioniLongName.getID());
            workingTimeTableTM.setTipiCodice(tipoCodiceStazioniLongName, tipoCodiceStazioniShortName, tipoCodiceLineeBinari);
            corridoiTM.setIdTipoCodice(tipoCodiceStazioniLongName.getID());
        }
        // Lists are rebuilt after every event, whether or not the type changed.
        aggiornaListe();
    }//GEN-LAST:event_jComboBoxTipiCodiceStazioniShortNameItemStateChanged

    private void jComboBoxFormatItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxFormatItemStateChanged
        // Reads the selected item rather than the event, so both the deselect and select events of
        // one change give the same result.
        FormatType format = (FormatType) jComboBoxFormat.getSelectedItem();
        switch (format) {
        	case QLR:
        		// QLR ticks all six corresponding-train options; DEFAULT and UK leave them as the
        		// user set them.
        		jCheckBoxShowTrenoCorrispondenteOrigine.setSelected(true);
        		jCheckBoxShowTrenoCorrispondenteDestinazione.setSelected(true);
        		jCheckBoxShowOrigineTrenoCorrispondenteOrigine.setSelected(true);
        		jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione.setSelected(true);
        		jCheckBoxShowArrivoTrenoCorrispondenteOrigine.setSelected(true);
        		jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione.setSelected(true);
        		break;
        	case DEFAULT:
        	default:
        		break;
        }
    }//GEN-LAST:event_jComboBoxFormatItemStateChanged

    private void jCheckBoxShowSecondsItemStateChanged(ItemEvent evt) {
        // Enables the half-minute option only while seconds are shown; its ticked state is not
        // changed.
        jCheckBoxUseHalfMinuteFormatForSeconds.setEnabled(jCheckBoxShowSeconds.isSelected());
    }

    /**
     * Carica uno dei file di WTT creati in precedenza.
     */
    private void loadData()
    {
        // One file, no output folder, and the file's own code types, date and header are applied.
        loadMultipleData(false, true);
    }

    /**
     * Carica uno o più file di WTT creati in precedenza e permette d'esportarli.
     * 
     * @param multipleExecute true se è necessario selezionare più file ed esportarli in una cartella di output.
     * @param useSavedTypeNames  true se deve usare i tipi di codice salvati, false altrimenti.
     */
    private void loadMultipleData(boolean multipleExecute, boolean useSavedTypeNames)
    {
        // With multipleExecute true the user picks several .dat files and an output folder; each
        // file is loaded in turn and written to its own .xlsx, and when more than one is written
        // they are also merged. With false a single file is loaded into the window.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("WorkingTimeTable");
        JFileChooser fileChooser = new JFileChooser();
        if (valoriSalvati != null && valoriSalvati.get("DirectoryApri") != null) {
            fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryApri"));
        }
        // Multiple selection is enabled only for batch runs.
        fileChooser.setMultiSelectionEnabled(multipleExecute);
        fileChooser.setAcceptAllFileFilterUsed(false);
        SimpleFilter.configureMultipleFilters(fileChooser, ".dat");
        if (fileChooser.showDialog(this, testi.getString("WorkingTimeTable.caricaApproveButton")) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        
        // The folder chooser opens in the directory of the chosen files and accepts only
        // directories; cancelling it aborts the whole batch.
        JFileChooser outFolderChooser = new JFileChooser();
        if (multipleExecute) {
            outFolderChooser.setCurrentDirectory(fileChooser.getCurrentDirectory());
            outFolderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (outFolderChooser.showDialog(this, testi.getString("WorkingTimeTable.selezionaCartellaOutput")) != JFileChooser.APPROVE_OPTION) {
                return;
            }
        }

        List<File> selectedFiles = new ArrayList<File>();
        if (multipleExecute) {
            selectedFiles.addAll(Arrays.asList(fileChooser.getSelectedFiles()));
        } else {
            selectedFiles.add(fileChooser.getSelectedFile());
        }
        
        // Output files written so far; more than one triggers the merge at the end.
        List<File> createdFiles = new ArrayList<File>();
        for (File selFile : selectedFiles) {
            WTTSaveData data;
            try {
                String fn = selFile.getCanonicalPath();
                File file = new File(fn);
                // A file that no longer exists shows a message and stops the whole loop, including
                // any files after it.
                if (!file.exists()) {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("WorkingTimeTable.fileNonEsistente"), file.getName()), testi.getString("WorkingTimeTable.errore"), 2);
                    return;
                }

                FileInputStream fis = new FileInputStream(file);
                // Deserialization is restricted by class name: each class in the stream goes
                // through isClasseAmmessa first, and a rejected name raises InvalidClassException,
                // which the catch below reports as a load failure.
                ObjectInputStream s = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        if (!isClasseAmmessa(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Classe non ammessa");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // The cast fails with ClassCastException if the stream holds another type; the
                // catch reports it the same way.
                data = (WTTSaveData) s.readObject();

                // fixData receives the current interface, scenario, corridor map and collection
                // map and returns the warnings listed below.
                List<LoadingWarning> warnings = data.fixData(interfacciaOrario, trenoBase, mapCorridoi, mapCollezioni);

                // Warnings are shown only for a single load; batch runs skip the dialog.
                if (!multipleExecute && !warnings.isEmpty()) {
                    String warningsStr = "";
                    int i = 0;
                    for (LoadingWarning lw : warnings) {
                        // At most 30 warnings are listed; at index 30 a line gives the count of
                        // the rest. Example: 45 warnings list the first 30 and then report 15
                        // more.
                        if (i < 30) {
                            switch (lw.warningType) {
                                case CORRIDOI:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.corridoio") + " " + lw.warningData
                                            + " " + testi.getString("WorkingTimeTable.daSemplice") + " " + lw.oldId
                                            + " " + testi.getString("WorkingTimeTable.aSemplice") + " " + lw.newId + "\n";
                                    break;
                                case CORRIDOI_MANCANTI:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.corridoioMancante")
                                            + " " + lw.oldId + "\n";
                                    break;
                                case CATEGORIE:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.categoria") + " " + lw.warningData
                                            + " " + testi.getString("WorkingTimeTable.daSemplice") + " " + lw.oldId
                                            + " " + testi.getString("WorkingTimeTable.aSemplice") + " " + lw.newId + "\n";
                                    break;
                                case CATEGORIE_MANCANTI:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.categoriaMancante")
                                            + " " + lw.oldId + "\n";
                                    break;
                                case COLLEZIONI:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.collezione") + " " + lw.warningData
                                            + " " + testi.getString("WorkingTimeTable.daSemplice") + " " + lw.oldId
                                            + " " + testi.getString("WorkingTimeTable.aSemplice") + " " + lw.newId + "\n";
                                    break;
                                case COLLEZIONI_MANCANTI:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.collezioneMancante") + " " + lw.oldId
                                            + "\n";
                                    break;
                                case FAMIGLIE:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.famiglia") + " " + lw.warningData
                                            + " " + testi.getString("WorkingTimeTable.daSemplice") + " " + lw.oldId
                                            + " " + testi.getString("WorkingTimeTable.aSemplice") + " " + lw.newId + "\n";
                                    break;
                                case FAMIGLIE_MANCANTI:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.famigliaMancante")
                                            + " " + lw.oldId + "\n";
                                    break;
                                case FILTRI_MANCANTI:
                                    // An empty warningData means the filter applies to no
                                    // particular corridor; otherwise the data is shown with the
                                    // old id when there is one.
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.filtroMancante") + " "
                                            + (lw.warningData.length() == 0
                                                    ? " " + testi.getString("WorkingTimeTable.senzaDistinzioneCorridoio")
                                                    : lw.warningData + (lw.oldId != null ? " (id = " + lw.oldId + ")" : "")) + "\n";
                                    break;
                                case FILTRI_ECCEDENTI:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.filtroEccedente") + " "
                                            + (lw.warningData.length() == 0
                                                    ? " " + testi.getString("WorkingTimeTable.senzaDistinzioneCorridoio")
                                                    : lw.warningData + (lw.oldId != null ? " (id = " + lw.oldId + ")" : "")) + "\n";
                                    break;
                                case FILTRI_INSUFFICIENTI:
                                    warningsStr = warningsStr + testi.getString("WorkingTimeTable.filtroInsufficiente") + " "
                                            + (lw.warningData.length() == 0
                                                    ? " " + testi.getString("WorkingTimeTable.senzaDistinzioneCorridoio")
                                                    : lw.warningData + (lw.oldId != null ? " (id = " + lw.oldId + ")" : "")) + "\n";
                                    break;
                                default:
                            }
                        } else if (i == 30) {
                            // Reached once, at index 30; that warning and all later ones are only
                            // counted.
                            warningsStr = warningsStr + testi.getString("WorkingTimeTable.piuAltri") + " " + (warnings.size() - 30)
                                    + " " + testi.getString("WorkingTimeTable.warningNonVisualizzati");
                        }
                        i++;
                    }
                    // All listed warnings appear together in one dialog before the success
                    // message.
                    TrenoOptionPane.showMessageDialog(this, warningsStr, testi.getString("WorkingTimeTable.warningTitle"), 4);
                }

                // Carica i settings
                this.loadedSettings = data.mapSettings;

                s.close();
                fis.close();

            } catch (Exception ex) {
                // Any failure while reading or checking the file shows one error dialog and ends
                // the whole loop.
                TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.impossibileCaricare"), testi.getString("WorkingTimeTable.errore"), 3);
                return;
            }

            // The success message is shown only for a single load.
            if (!multipleExecute) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.caricamentoCompletato"), testi.getString("WorkingTimeTable.successo"), 3);
            }

            // The selection model is emptied here; the file's corridors are added back below.
            selezioneLocalitaCorridoioTM.azzera();
            // The three code types are first read back from the combos; when the file's types are
            // used they are overwritten just below.
            tipoCodiceStazioniLongName = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipiCodiceStazioniLongName.getSelectedItem().toString());
            tipoCodiceStazioniShortName = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipiCodiceStazioniShortName.getSelectedItem().toString());
            tipoCodiceLineeBinari = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipiCodiceLineeBinari.getSelectedItem().toString());
            if (useSavedTypeNames) {
                // Rebuilds combos, lists and corridor structures, and reapplies the stored window
                // values, before the file's own types are taken.
                inizializza();

                tipoCodiceStazioniLongName = data.datiTipoCodice;
                tipoCodiceStazioniShortName = data.datiTipoCodiceShortName;
                tipoCodiceLineeBinari = data.datiTipoCodiceLineeBinari;
                try {
                    // A day that cannot be turned into an allowed date is ignored and the picker
                    // keeps its current date.
                    this.datePickerData.setDate(trenoBase.datiScenario.dataDaGiornata(data.giornata));
                } catch (Exception e) {

                }
                this.jTextFieldTitoloHeader.setText(data.headerTitle);
            }
            // The corridor table model gets the long-name type before its rows are rebuilt.
            corridoiTM.setIdTipoCodice(tipoCodiceStazioniLongName.getID());

            // The direction stored in the file is applied; aggiornaSettings may set it again from
            // the file's settings.
            if (data.direzioneNormale) {
                jRadioButtonDirezioneNormale.setSelected(true);
            } else {
                jRadioButtonDirezioneInversa.setSelected(true);
            }

            // All corridor structures are rebuilt in the file's corridor order, with positional
            // keys 0..n-1 in datiArchiCorridoi.
            corridoiTM.resettaListaCorridoi();
            idCorridoi.clear();
            datiArchiCorridoi = new HashMap<Integer, List<DatiCorridoioArco>>();
            // Each id is looked up in mapCorridoi as it is now.
            for (int i : data.idCorridoi) {
                List<DatiCorridoioArco> nuoviDati = mapCorridoi.get(i).getDatiCorridoioArchi();
                idCorridoi.add(i);
                datiArchiCorridoi.put(datiArchiCorridoi.size(), nuoviDati);

                selezioneLocalitaCorridoioTM.addCorridoio(nuoviDati, mapLocalita, mapArchi);
                corridoiTM.addCorridoio(i);
            }

            // A false result means the stored station filters did not fit the rebuilt station
            // rows; a single load then warns after everything else is restored.
            boolean filtriOk = selezioneLocalitaCorridoioTM.setFiltri(data.stationFilters);
            // The file's sets become the live filter sets; the checkboxes are rebuilt from them by
            // aggiornaListe below.
            categoriePermesse = data.filtroCategorie;
            collezioniPermesse = data.filtroCollezioni;
            jTextAreaFamiglie.setText(data.trainGroupsFilter);
            jCheckBoxIncludeSingleTrains.setSelected(data.includeSingleTrains);
            // The family id set is recomputed from the restored text and single-train flag.
            aggiornaFamigliePermesse();
            // Pushes the code types to the combos; each changed selection fires its listener
            // before the explicit model updates that follow.
            setTipoCodice();
            selezioneLocalitaCorridoioTM.setTipoCodice(tipoCodiceStazioniLongName.getID());
            workingTimeTableTM.setTipiCodice(tipoCodiceStazioniLongName, tipoCodiceStazioniShortName, tipoCodiceLineeBinari);
            // primaDefinizioneListe is already false, so the rebuilt checkboxes show the loaded
            // sets instead of ticking everything.
            aggiornaListe();
            // File settings are applied last, so they override the values restored from the
            // window's stored map.
            aggiornaSettings();
            if (!filtriOk && !multipleExecute) { // non fa advice dei corridoi filtrati in presenza di un'operazione multipla
                TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.warningCorridoiModificati"), testi.getString("WorkingTimeTable.warning"), 4);
            }

            if (multipleExecute) {
                // Output name: "WTT_" plus the input name without its last extension, in the
                // chosen folder; for example "north.dat" becomes "WTT_north.xlsx".
                File outFile = new File(outFolderChooser.getSelectedFile() + "/WTT_" + getFileNameWithoutExtension(selFile) + ".xlsx");
                // The table is built for this file without the two-station check used by the
                // generate button.
                definisciTableModel();
                // An empty table returns inside export without writing, but the file is still
                // added to createdFiles.
                export(workingTimeTableTM, getFileNameWithoutExtension(selFile), outFile);
                createdFiles.add(outFile);
            }
        }

        // With more than one output file the sheets are merged into "ALL_WTTs.xlsx" in the same
        // folder; a merge failure is reported as a warning and the single files stay.
        if (createdFiles.size() > 1) { // Unisce i WTT in un singolo file
            try {
                TableMerger.mergeXlsx(createdFiles, new File(outFolderChooser.getSelectedFile() + "/ALL_WTTs.xlsx"));
            } catch (Exception e) {
                e.printStackTrace();
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GBWTT.mergeFailed"), e.getMessage()), testi.getString("WTT.warning"), 4);
            }
        }

        // Batch runs end with one completion message after every file.
        if (multipleExecute) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.exportEseguito"), testi.getString("WorkingTimeTable.exportEseguitoTitolo"), 3);
        }
    }

    /**
     * Sincronizza i settings attivi con quelli caricati dall'ultimo caricamento.
     */
    private void aggiornaSettings()
    {
        // Each known key sets one control. A value of the wrong type, or a null, throws inside the
        // try and is skipped without affecting the other keys; unknown keys are ignored.
        if (this.loadedSettings != null) {
            for (String key : loadedSettings.keySet()) {
                try {
                    switch (key) {
                        case "WTTordinaColonne":
                            jCheckBoxOrdinaColonne.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTvisualizzaFrecce":
                            jCheckBoxVisualizzaFrecce.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowOperatingDaysOption":
                            jCheckBoxShowOperatingDaysOption.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowDesitnationInFooter":
                            jCheckBoxShowDesitnationInFooter.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowTrenoCorrispondenteOrigine":
                            jCheckBoxShowTrenoCorrispondenteOrigine.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowOrigineTrenoCorrispondenteOrigine":
                            jCheckBoxShowOrigineTrenoCorrispondenteOrigine.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowTrenoCorrispondenteDestinazione":
                            jCheckBoxShowTrenoCorrispondenteDestinazione.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowPartenzaTrenoCorrispondenteDestinazione":
                            jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowArrivoTrenoCorrispondenteOrigine":
                            jCheckBoxShowArrivoTrenoCorrispondenteOrigine.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowDestinazioneTrenoCorrispondenteDestinazione":
                            jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTshowSeconds":
                            jCheckBoxShowSeconds.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTuseHalfMinuteFormatForSeconds":
                            jCheckBoxUseHalfMinuteFormatForSeconds.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTmostraOrigineDestinazione":
                            jCheckBoxMostraOrigineDestinazione.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTseparatoreFormatoUk":
                            // The UK flag only selects UK when true; a false value leaves the
                            // format as it is.
                            if ((Boolean) loadedSettings.get(key)) {
                                jComboBoxFormat.setSelectedItem(FormatType.UK);
                            }
                            break;
                        case "WTTdueLettere":
                            jCheckBoxDueLettere.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTvisualizzaSigle":
                            jCheckBoxVisualizzaSigle.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTnonContareBivi":
                            jCheckBoxEscludiBivi.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTrigheAutomatiche":
                            jCheckBoxRigheAutomatiche.setSelected((Boolean) loadedSettings.get(key));
                            break;
                        case "WTTSettingsFormat":
                            // Both this key and the UK flag can set the format combo, and the key
                            // visited later decides. FormatType.get turns the stored name back
                            // into a format.
                            jComboBoxFormat.setSelectedItem(FormatType.get((String)loadedSettings.get(key)));
                            break;
                        case "WTTdirezione":
                            // The value "normale" selects normal direction; any other value
                            // selects inverse.
                            if (loadedSettings.get(key).equals("normale")) {
                                jRadioButtonDirezioneNormale.setSelected(true);
                            } else {
                                jRadioButtonDirezioneInversa.setSelected(true);
                            }
                            break;
                    }
                } catch (Exception e) { // NOP
                }
            }
        }
    }

    /**
     * Ritorna la mappa dei settings attuali, integrata con quelli caricati non gestiti da questa finestra.
     * 
     * @return la mappa dei settings aggiornata.
     */
    private Map<String, Object> getSettingsMap()
    {
        // The same keys that aggiornaSettings reads; a round trip through save and load restores
        // every control listed here.
        Map<String, Object> settingsMap = new HashMap<String, Object>();

        settingsMap.put("WTTordinaColonne", jCheckBoxOrdinaColonne.isSelected());
        settingsMap.put("WTTvisualizzaFrecce", jCheckBoxVisualizzaFrecce.isSelected());
        settingsMap.put("WTTshowOperatingDaysOption", jCheckBoxShowOperatingDaysOption.isSelected());
        settingsMap.put("WTTshowDesitnationInFooter", jCheckBoxShowDesitnationInFooter.isSelected());
        settingsMap.put("WTTshowTrenoCorrispondenteOrigine", jCheckBoxShowTrenoCorrispondenteOrigine.isSelected());
        settingsMap.put("WTTshowOrigineTrenoCorrispondenteOrigine", jCheckBoxShowOrigineTrenoCorrispondenteOrigine.isSelected());
        settingsMap.put("WTTshowTrenoCorrispondenteDestinazione", jCheckBoxShowTrenoCorrispondenteDestinazione.isSelected());
        settingsMap.put("WTTshowPartenzaTrenoCorrispondenteDestinazione", jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione.isSelected());
        settingsMap.put("WTTshowArrivoTrenoCorrispondenteOrigine", jCheckBoxShowArrivoTrenoCorrispondenteOrigine.isSelected());
        settingsMap.put("WTTshowDestinazioneTrenoCorrispondenteDestinazione", jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione.isSelected());
        settingsMap.put("WTTshowSeconds", jCheckBoxShowSeconds.isSelected());
        settingsMap.put("WTTuseHalfMinuteFormatForSeconds", jCheckBoxUseHalfMinuteFormatForSeconds.isSelected());
        settingsMap.put("WTTmostraOrigineDestinazione", jCheckBoxMostraOrigineDestinazione.isSelected());
        // The format is written twice: as a UK flag here and as the enum name below.
        settingsMap.put("WTTseparatoreFormatoUk", jComboBoxFormat.getSelectedItem().equals(FormatType.UK));
        settingsMap.put("WTTdueLettere", jCheckBoxDueLettere.isSelected());
        settingsMap.put("WTTvisualizzaSigle", jCheckBoxVisualizzaSigle.isSelected());
        settingsMap.put("WTTnonContareBivi", jCheckBoxEscludiBivi.isSelected());
        settingsMap.put("WTTrigheAutomatiche", jCheckBoxRigheAutomatiche.isSelected());
        settingsMap.put("WTTdirezione", jRadioButtonDirezioneNormale.isSelected() ? "normale" : "inversa");
        settingsMap.put("WTTSettingsFormat", ((FormatType) jComboBoxFormat.getSelectedItem()).name());

        // Keys present in the loaded settings but not produced by this window are copied
        // unchanged, so they survive a save made from this window.
        if (loadedSettings != null) {
            for (String key : loadedSettings.keySet()) {
                if (!settingsMap.containsKey(key)) {
                    settingsMap.put(key, loadedSettings.get(key));
                }
            }
        }

        return settingsMap;
    }

    /**
     * @return true se la classe indicata può essere letta da un file di WTT.
     */
    private static boolean isClasseAmmessa(String name)
    {
        // Accepts class names under com.cymelia. or java., arrays of those, and arrays of
        // primitives. Examples: "[[I" becomes "I" and passes as a primitive array;
        // "[Ljava.lang.String;" becomes "java.lang.String" and passes; "javax.swing.JLabel" fails.
        String n = name;
        // Array descriptors start with one '[' per dimension; all are stripped before checking the
        // element type.
        if (n.startsWith("[")) {
            while (n.startsWith("[")) {
                n = n.substring(1);
            }
            // A single remaining character is a primitive type code.
            if (n.length() == 1) {
                return true; // array di tipo primitivo
            }
            // Object element types are wrapped as "L" + name + ";" and are unwrapped before the
            // prefix check.
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            }
        }
        return n.startsWith("com.cymelia.") || n.startsWith("java.");
    }

    /**
     * 
     * @return il nome del file senza l'estensione.
     */
    private String getFileNameWithoutExtension(File f)
    {
        // Cuts at the last dot. Examples: "plan.dat" gives "plan", "a.b.dat" gives "a.b", ".dat"
        // gives an empty string, and a name without a dot is returned unchanged.
        String name = f.getName();
        if (!name.contains(".")) {
            return name;
        }
        for (int i = name.length() - 1; i >= 0; i--) {
            if (name.charAt(i) == '.') {
                return name.substring(0, i);
            }
        }
        return name;
    }

    /**
     * Aggiorna il contenuto delle liste per tipo di codice attuale
     */
    private void aggiornaListe()
    {
        // Without a long-name type nothing is rebuilt and primaDefinizioneListe stays true.
        if (tipoCodiceStazioniLongName == null) {
            return;
        }

        // Categories are labelled with descriptions in the current long-name type; collections use
        // their own descriptions.
        aggiornaListaCategoria();
        aggiornaListaCollezione();

        // After the first rebuild the lists reflect the allowed sets instead of ticking
        // everything.
        primaDefinizioneListe = false;
    }

    private void aggiornaListaCategoria()
    {
        // The displayed entries are replaced by setListData at the end; removeAll only acts on the
        // list's child components.
        jListCategoria.removeAll();
        LinkedList<JCheckBox> jcbList = new LinkedList<JCheckBox>();
        // The TreeMap gives ascending ids, so categories with equal descriptions keep id order
        // after the stable sort below.
        Map<Integer, String> sortingMap = new TreeMap<Integer, String>();
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            sortingMap.put(dct.getID(), dct.getDescrizione(tipoCodiceStazioniLongName));
        }
        // Sorted by description ignoring case, with no special place for id 0.
        sortingMap = sortByValue(sortingMap, false);
        for (final int idCat : sortingMap.keySet()) {
            JCheckBox jcb = new JCheckBox(sortingMap.get(idCat));
            // On the first build every category id is allowed.
            if (primaDefinizioneListe) {
                categoriePermesse.add(idCat);
            }
            // The box is ticked before its listener is added, so this initial state change does
            // not touch categoriePermesse.
            jcb.setSelected(categoriePermesse.contains(idCat));
            // Ticking and unticking keeps categoriePermesse in step with the box for its captured
            // id.
            jcb.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        categoriePermesse.add(idCat);
                    } else {
                        categoriePermesse.remove(idCat);
                    }
                }
            });
            jcbList.add(jcb);
        }
        jListCategoria.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
    }

    private void aggiornaListaCollezione()
    {
        jListCollezione.removeAll();
        // A new map on every rebuild; the group combo handler ticks boxes through the current one.
        mapCheckboxCollezioni = new LinkedHashMap<Integer, JCheckBox>();
        Map<Integer, String> sortingMap = new TreeMap<Integer, String>();
        // A collection without a description is listed with an empty label.
        for (Integer idColl : mapCollezioni.keySet()) {
            String strColl = "";
            if (mapCollezioni.get(idColl).descrizione != null) {
                strColl = mapCollezioni.get(idColl).descrizione;
            }
            sortingMap.put(idColl, strColl);
        }
        // Collection 0, when present, is listed first and the rest follow in description order.
        sortingMap = sortByValue(sortingMap, true);
        for (final int idColl : sortingMap.keySet()) {
            String strColl = "";
            if (mapCollezioni.get(idColl).descrizione != null) {
                strColl = mapCollezioni.get(idColl).descrizione;
            }
            JCheckBox jcb = new JCheckBox(strColl);
            // On the first build every collection id is allowed.
            if (primaDefinizioneListe) {
                collezioniPermesse.add(idColl);
            }
            jcb.setSelected(collezioniPermesse.contains(idColl));
            // Unlike categories, a manual change also switches the group combo to id -1, since the
            // ticked collections may no longer match the chosen group.
            jcb.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        collezioniPermesse.add(idColl);
                    } else {
                        collezioniPermesse.remove(idColl);
                    }

                    // The flag stops the combo's action handler from ticking boxes again while the
                    // combo is reset.
                    if (!isSelectingGroupOfCollections) {
                        isSelectingGroupOfCollections = true;
                        gruppoCollezioniModel.setSelectedItemById(-1);
                        isSelectingGroupOfCollections = false;
                    }
                }
            });
            mapCheckboxCollezioni.put(idColl, jcb);
        }
        jListCollezione.setListData(mapCheckboxCollezioni.values().toArray(new JCheckBox[mapCheckboxCollezioni.size()]));
    }

    /**
     * Returns a LinkedHashMap ordered by value, ignoring case. Example with keepZeroKeyFirst true:
     * {0:"z", 3:"b", 5:"A"} becomes 0:"z", 5:"A", 3:"b"; with false it becomes 5:"A", 3:"b",
     * 0:"z".
     */
    public Map<Integer, String> sortByValue(Map<Integer, String> map, boolean keepZeroKeyFirst)
    {
        List<Map.Entry<Integer, String>> list = new LinkedList<Map.Entry<Integer, String>>(map.entrySet());
        // Collections.sort is stable, so entries with equal values keep the order of the input
        // map.
        Collections.sort(list, (Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) -> o1.getValue().compareToIgnoreCase(o2.getValue()));

        Map<Integer, String> result = new LinkedHashMap<Integer, String>();
        // Key 0 is placed first, and skipped in the loop below, only when requested and present.
        if (keepZeroKeyFirst && map.containsKey(0)) {
            result.put(0, map.get(0));
        }
        for (Map.Entry<Integer, String> entry : list) {
            if (keepZeroKeyFirst && entry.getKey() == 0) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public void print()
    {
    }

    public void save()
    {
    }

    /**
     * Called by the window-closing handler; saving must happen before the interface is released
     * and the frame disposed, since salvaDati reads the live controls and models.
     */
    public void close()
    {
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Verifica che il treno soddisfi i filtri per categoria, collezione e famiglia.
     */
    public boolean filtriSoddisfatti(IDTreno idTreno)
    {
        // A train passes only if its category, its collection and its family are all allowed.
        // Example: category 0 passes when the set holds 0 or -1; a train with a null family id
        // passes only when -1 is in the family set.
        int idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
        Integer idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
        // A null collection id does not match any entry of the collection set, so such a train
        // fails the collection test.
        return ((categoriePermesse.contains(idClassifica) || (idClassifica == 0 && categoriePermesse.contains(-1))) && collezioniPermesse.contains(idCollezione))
                && (famigliePermesse.contains(idTreno.getIDFamiglia()) || (idTreno.getIDFamiglia() == null && famigliePermesse.contains(-1)));
    }

    private void caricaDati()
    {
        // Restores the window state kept in the stored map under "WorkingTimeTable"; inizializzato
        // is already true, so setting the code-type combos fires their listeners.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("WorkingTimeTable");
        // The code types are stored as combo descriptions and are selected by the same text.
        if (valoriSalvati.getOrDefault("TipoCodice", null) != null) {
            jComboBoxTipiCodiceStazioniLongName.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", null));
        }
        if (valoriSalvati.getOrDefault("TipoCodiceShortName", null) != null) {
            jComboBoxTipiCodiceStazioniShortName.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceShortName", null));
        }
        if (valoriSalvati.getOrDefault("TipoCodiceLineeBinari", null) != null) {
            jComboBoxTipiCodiceLineeBinari.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceLineeBinari", null));
        }
        // Station selections are restored only when the stored scenario description equals the
        // current one; otherwise the model keeps its own selections.
        if (trenoBase.datiScenario.descrizione.equals(valoriSalvati.getOrDefault("Scenario", null))) {
            Collection<Integer> cRow = (Collection<Integer>) valoriSalvati.getOrDefault("LocalitaAttive", selezioneLocalitaCorridoioTM.getListLocalita());
            // Ids no longer present in the station model are dropped before the selection is
            // applied; when nothing is stored, the model's own full locality list is used.
            cRow.retainAll(selezioneLocalitaCorridoioTM.getListLocalita());
            selezioneLocalitaCorridoioTM.setLocalitaAttiveSelezionate(cRow);
            Collection<Integer> cArr = (Collection<Integer>) valoriSalvati.getOrDefault("LocalitaArrivo", selezioneLocalitaCorridoioTM.getListLocalita());
            cArr.retainAll(selezioneLocalitaCorridoioTM.getListLocalita());
            selezioneLocalitaCorridoioTM.setLocalitaArrivoSelezionate(cArr);
            Collection<Integer> cPart = (Collection<Integer>) valoriSalvati.getOrDefault("LocalitaPartenza", selezioneLocalitaCorridoioTM.getListLocalita());
            cPart.retainAll(selezioneLocalitaCorridoioTM.getListLocalita());
            selezioneLocalitaCorridoioTM.setLocalitaPartenzaSelezionate(cPart);
            Collection<Integer> cPlat = (Collection<Integer>) valoriSalvati.getOrDefault("LocalitaBinari", selezioneLocalitaCorridoioTM.getListLocalita());
            cPlat.retainAll(selezioneLocalitaCorridoioTM.getListLocalita());
            selezioneLocalitaCorridoioTM.setLocalitaBinariSelezionate(cPlat);
            Collection<Integer> cLine = (Collection<Integer>) valoriSalvati.getOrDefault("LocalitaLinee", selezioneLocalitaCorridoioTM.getListLocalita());
            cLine.retainAll(selezioneLocalitaCorridoioTM.getListLocalita());
            selezioneLocalitaCorridoioTM.setLocalitaLineeSelezionate(cLine);
            Collection<Integer> cMarg = (Collection<Integer>) valoriSalvati.getOrDefault("LocalitaMargini", selezioneLocalitaCorridoioTM.getListLocalita());
            cMarg.retainAll(selezioneLocalitaCorridoioTM.getListLocalita());
            selezioneLocalitaCorridoioTM.setLocalitaMarginiSelezionate(cMarg);
        }
        // Missing keys fall back to the defaults given here, which match the initial states set in
        // initComponents.
        if ((boolean) valoriSalvati.getOrDefault("DirezioneNormale", true)) {
            jRadioButtonDirezioneNormale.setSelected(true);
        } else {
            jRadioButtonDirezioneInversa.setSelected(true);
        }
        jCheckBoxShowOperatingDaysOption.setSelected((boolean) valoriSalvati.getOrDefault("ShowOperatingDaysOption", true));
        jCheckBoxMostraOrigineDestinazione.setSelected((boolean) valoriSalvati.getOrDefault("MostraOrigineDestinazione", true));
        jCheckBoxShowDesitnationInFooter.setSelected((boolean) valoriSalvati.getOrDefault("ShowDesitnationInFooter", false));
        jCheckBoxShowTrenoCorrispondenteOrigine.setSelected((boolean) valoriSalvati.getOrDefault("ShowTrenoCorrispondenteOrigine", false));
        jCheckBoxShowOrigineTrenoCorrispondenteOrigine.setSelected((boolean) valoriSalvati.getOrDefault("ShowOrigineTrenoCorrispondenteOrigine", false));
        jCheckBoxShowTrenoCorrispondenteDestinazione.setSelected((boolean) valoriSalvati.getOrDefault("ShowTrenoCorrispondenteDestinazione", false));
        jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione.setSelected((boolean) valoriSalvati.getOrDefault("ShowPartenzaTrenoCorrispondenteDestinazione", false));
        jCheckBoxShowArrivoTrenoCorrispondenteOrigine.setSelected((boolean) valoriSalvati.getOrDefault("ShowArrivoTrenoCorrispondenteOrigine", false));
        jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione.setSelected((boolean) valoriSalvati.getOrDefault("ShowDestinazioneTrenoCorrispondenteDestinazione", false));
        jCheckBoxShowSeconds.setSelected((boolean) valoriSalvati.getOrDefault("ShowSeconds", false));
        jCheckBoxUseHalfMinuteFormatForSeconds.setSelected((boolean) valoriSalvati.getOrDefault("UseHalfMinuteFormatForSeconds", false));
        jCheckBoxOrdinaColonne.setSelected((boolean) valoriSalvati.getOrDefault("OrdinaColonne", true));
        jCheckBoxVisualizzaFrecce.setSelected((boolean) valoriSalvati.getOrDefault("VisualizzaFrecce", true));
        // The format is stored as a FormatType object and selected directly; without a stored
        // value DEFAULT is used.
        jComboBoxFormat.setSelectedItem(valoriSalvati.getOrDefault("Format", FormatType.DEFAULT));
        // The picker refuses dates outside the scenario's start and end dates.
        VetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        datePickerData.setVetoPolicy(vp);
        // A stored date vetoed by the policy falls back to the scenario start; a date that does
        // not parse leaves the picker as it is.
        if (valoriSalvati.get("Data") != null) {
            try {
                datePickerData.setDate(datePickerData.getDateFormat().parse(valoriSalvati.get("Data").toString()));
            } catch (PropertyVetoException ex) {
                try {
                    datePickerData.setDate(trenoBase.datiScenario.dataInizio);
                } catch (PropertyVetoException ex1) {
                    // Should not appear
                }
            } catch (ParseException ex) {
            }
        } else {
            // Without a stored date the picker starts at the first day of the scenario.
            try {
                datePickerData.setDate(trenoBase.datiScenario.dataInizio);
            } catch (PropertyVetoException ex) {
                // Should not appear
            }
        }
        // The family text and the single-train flag are restored only when stored; a wrong type is
        // ignored.
        if (valoriSalvati.containsKey("FiltroFamiglie")) {
            try {
                jTextAreaFamiglie.setText((String) valoriSalvati.get("FiltroFamiglie"));
            } catch (Exception e) {

            }
        }
        if (valoriSalvati.containsKey("IncludiTreniSingoli")) {
            try {
                jCheckBoxIncludeSingleTrains.setSelected((boolean) valoriSalvati.get("IncludiTreniSingoli"));
            } catch (Exception e) {

            }
        }
    }

    private void salvaDati()
    {
        // Writes into the same map that caricaDati reads on the next opening and that the save and
        // load dialogs use for their directory.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("WorkingTimeTable");

        // The frame's own state is stored first, then the keys below are added or replaced.
        SalvataggiFrame.salva(this, valoriSalvati);

        // Descriptions of the selected code types, read back by caricaDati with setSelectedItem.
        valoriSalvati.put("TipoCodice", this.jComboBoxTipiCodiceStazioniLongName.getSelectedItem());
        valoriSalvati.put("TipoCodiceShortName", this.jComboBoxTipiCodiceStazioniShortName.getSelectedItem());
        valoriSalvati.put("TipoCodiceLineeBinari", this.jComboBoxTipiCodiceLineeBinari.getSelectedItem());
        valoriSalvati.put("Corridoio", this.jComboBoxCorridoi.getSelectedItem());
        // Formatted with the picker's dd/MM/yyyy pattern, which caricaDati parses back.
        valoriSalvati.put("Data", datePickerData.getDateFormat().format(datePickerData.getDate()));
        valoriSalvati.put("DirezioneNormale", this.jRadioButtonDirezioneNormale.isSelected());
        valoriSalvati.put("ShowOperatingDaysOption", this.jCheckBoxShowOperatingDaysOption.isSelected());
        valoriSalvati.put("MostraOrigineDestinazione", this.jCheckBoxMostraOrigineDestinazione.isSelected());
        valoriSalvati.put("ShowDesitnationInFooter", this.jCheckBoxShowDesitnationInFooter.isSelected());
        valoriSalvati.put("ShowTrenoCorrispondenteOrigine", this.jCheckBoxShowTrenoCorrispondenteOrigine.isSelected());
        valoriSalvati.put("ShowOrigineTrenoCorrispondenteOrigine", this.jCheckBoxShowOrigineTrenoCorrispondenteOrigine.isSelected());
        valoriSalvati.put("ShowTrenoCorrispondenteDestinazione", this.jCheckBoxShowTrenoCorrispondenteDestinazione.isSelected());
        valoriSalvati.put("ShowPartenzaTrenoCorrispondenteDestinazione", this.jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione.isSelected());
        valoriSalvati.put("ShowArrivoTrenoCorrispondenteOrigine", this.jCheckBoxShowArrivoTrenoCorrispondenteOrigine.isSelected());
        valoriSalvati.put("ShowDestinazioneTrenoCorrispondenteDestinazione", this.jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione.isSelected());
        valoriSalvati.put("ShowSeconds", this.jCheckBoxShowSeconds.isSelected());
        valoriSalvati.put("UseHalfMinuteFormatForSeconds", this.jCheckBoxUseHalfMinuteFormatForSeconds.isSelected());
        valoriSalvati.put("OrdinaColonne", this.jCheckBoxOrdinaColonne.isSelected());
        valoriSalvati.put("VisualizzaFrecce", this.jCheckBoxVisualizzaFrecce.isSelected());
        // The six station selections are stored together with the scenario description that
        // caricaDati compares before restoring them.
        valoriSalvati.put("LocalitaAttive", this.selezioneLocalitaCorridoioTM.getLocalitaAttiveSelezionate());
        valoriSalvati.put("LocalitaArrivo", this.selezioneLocalitaCorridoioTM.getLocalitaArrivoSelezionate());
        valoriSalvati.put("LocalitaPartenza", this.selezioneLocalitaCorridoioTM.getLocalitaPartenzaSelezionate());
        valoriSalvati.put("LocalitaBinari", this.selezioneLocalitaCorridoioTM.getLocalitaBinariSelezionate());
        valoriSalvati.put("LocalitaLinee", this.selezioneLocalitaCorridoioTM.getLocalitaLineeSelezionate());
        valoriSalvati.put("LocalitaMargini", this.selezioneLocalitaCorridoioTM.getLocalitaMarginiSelezionate());
        valoriSalvati.put("Scenario", trenoBase.datiScenario.descrizione);
        valoriSalvati.put("FiltroFamiglie", jTextAreaFamiglie.getText());
        valoriSalvati.put("IncludiTreniSingoli", jCheckBoxIncludeSingleTrains.isSelected());
        // Stored as the selected FormatType object, matching what caricaDati selects.
        valoriSalvati.put("Format", jComboBoxFormat.getSelectedItem());
    }

    /**
     * Reacts to data changes made elsewhere: changed corridors rebuild the corridor combo, and
     * changed collections or collection groups rebuild the group combo and the collection
     * checkboxes.
     */
    public void dataRefreshed(DataRefreshedList dataRefreshedList)
    {
        // A non-null corridor list, even an empty one, rereads the corridors and rebuilds the
        // combo.
        if (dataRefreshedList.corridoiModificati != null) {
            mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
            definisciComboCorridoi();
        }

        if ((dataRefreshedList.collezioniModificate != null && !dataRefreshedList.collezioniModificate.isEmpty()) || (dataRefreshedList.gruppiCollezioniModificati != null && !dataRefreshedList.gruppiCollezioniModificati.isEmpty())) { // ricostruisce il modello e la lista delle collezioni
            // The id of the group currently selected is read before the model is replaced, so it
            // can be selected again afterwards.
            int idGruppoSelezionato = this.gruppoCollezioniModel.getSelectedItemId();
            gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(interfacciaOrario.getRotabili().mapGruppiCollezioni().values(),
                    testi.getString("GBWTT.gruppoCollezioniCustom"));
            jComboBoxGruppoCollezioni.setModel(gruppoCollezioniModel);
            aggiornaListaCollezione();
            // Selecting the previous id again restores the group when it still exists.
            gruppoCollezioniModel.setSelectedItemById(idGruppoSelezionato); // reimposta (eventualmente) il gruppo precedentemente selezionato
        }
    }

    public void aggiornaBottoneSalva()
    {
    }

    /**
     * Fills the train groups filter with the given list.
     *
     * @param trainGroupsList The String representing the list of train groups.
     */
    @Override
    public void updateTrainGroupsList(String trainGroupsList)
    {
        // Only the text changes; the family id set is recomputed at the next generation, load or
        // batch run.
        jTextAreaFamiglie.setText(trainGroupsList);
    }

    /**
     * @return true if they are both declared and they are parallel (they have
     *         same source and destination)
     */
    public static boolean areArcsParallel(InterfacciaOrario interfacciaOrario, Integer idArco1, Integer idArco2)
    {
        // Two arcs are parallel when both ids are non-null, both exist in the arc map, and they
        // share origin and destination locality.
        if (idArco1 == null || idArco2 == null) {
            return false; // dovrebbe essere restituito un valore più neutro di false
        }
        // An id with no arc in the map gives null and the method returns false.
        DatiArco da1 = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco1);
        DatiArco da2 = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco2);
        if (da1 == null || da2 == null) {
            return false;
        }

        // Direction matters: an arc from A to B and one from B to A are not parallel, while two
        // distinct arcs both from A to B are.
        return (da1.idLocalitaProvenienza == da2.idLocalitaProvenienza) && (da1.idLocalitaDestinazione == da2.idLocalitaDestinazione);
    }

    //<editor-fold defaultstate="collapsed" desc="Variables declaration">
    //GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup;
    private com.michaelbaranov.microba.calendar.DatePicker datePickerData;
    private javax.swing.JButton jButtonAggiungiStazioniCorridoio;
    private javax.swing.JButton jButtonBatchCreation;
    private javax.swing.JButton jButtonCorridoioDown;
    private javax.swing.JButton jButtonCorridoioElimina;
    private javax.swing.JButton jButtonCorridoioUp;
    private javax.swing.JButton jButtonDeselezionaGruppo;
    private javax.swing.JButton jButtonEliminaTutte;
    private javax.swing.JButton jButtonEliminaUltimoCorridoio;
    private javax.swing.JButton jButtonEsporta;
    private javax.swing.JButton jButtonListaTreni;
    private javax.swing.JButton jButtonLoad;
    private javax.swing.JButton jButtonSave;
    private javax.swing.JButton jButtonSelezionaGruppo;
    private javax.swing.JCheckBox jCheckBoxDueLettere;
    private javax.swing.JCheckBox jCheckBoxEscludiBivi;
    private javax.swing.JCheckBox jCheckBoxIncludeSingleTrains;
    private javax.swing.JCheckBox jCheckBoxMostraOrigineDestinazione;
    private javax.swing.JCheckBox jCheckBoxOrdinaColonne;
    private javax.swing.JCheckBox jCheckBoxRigheAutomatiche;
    private javax.swing.JCheckBox jCheckBoxShowArrivoTrenoCorrispondenteOrigine;
    private javax.swing.JCheckBox jCheckBoxShowDesitnationInFooter;
    private javax.swing.JCheckBox jCheckBoxShowDestinazioneTrenoCorrispondenteDestinazione;
    private javax.swing.JCheckBox jCheckBoxShowOperatingDaysOption;
    private javax.swing.JCheckBox jCheckBoxShowOrigineTrenoCorrispondenteOrigine;
    private javax.swing.JCheckBox jCheckBoxShowPartenzaTrenoCorrispondenteDestinazione;
    private javax.swing.JCheckBox jCheckBoxShowSeconds;
    private javax.swing.JCheckBox jCheckBoxShowTrenoCorrispondenteDestinazione;
    private javax.swing.JCheckBox jCheckBoxShowTrenoCorrispondenteOrigine;
    private javax.swing.JCheckBox jCheckBoxUseHalfMinuteFormatForSeconds;
    private javax.swing.JCheckBox jCheckBoxVisualizzaFrecce;
    private javax.swing.JCheckBox jCheckBoxVisualizzaSigle;
    private javax.swing.JComboBox<String> jComboBoxCorridoi;
    private javax.swing.JComboBox<FormatType> jComboBoxFormat;
    /**
     * Declared without a type argument because the constructor and dataRefreshed set a
     * GruppoCollezioniComboBoxModel on it.
     */
    private javax.swing.JComboBox jComboBoxGruppoCollezioni;
    private javax.swing.JComboBox<String> jComboBoxTipiCodiceLineeBinari;
    private javax.swing.JComboBox<String> jComboBoxTipiCodiceStazioniLongName;
    private javax.swing.JComboBox<String> jComboBoxTipiCodiceStazioniShortName;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabelAzioniGruppo;
    private javax.swing.JLabel jLabelCorridoio;
    private javax.swing.JLabel jLabelData;
    private javax.swing.JLabel jLabelFiltroCategoria;
    private javax.swing.JLabel jLabelFiltroCollezione;
    private javax.swing.JLabel jLabelFiltroFamiglia;
    private javax.swing.JLabel jLabelFormedBy;
    private javax.swing.JLabel jLabelOptionsFormat;
    private javax.swing.JLabel jLabelTipoCodiceLineeBinari;
    private javax.swing.JLabel jLabelTipoCodiceStazioniLongName;
    private javax.swing.JLabel jLabelTipoCodiceStazioniShortName;
    private javax.swing.JLabel jLabelTitoloHeader;
    private javax.swing.JLabel jLabelToForm;
    private javax.swing.JList<JCheckBox> jListCategoria;
    private javax.swing.JList<JCheckBox> jListCollezione;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JPanel jPanelOptionsTab;
    private javax.swing.JRadioButton jRadioButtonDirezioneInversa;
    private javax.swing.JRadioButton jRadioButtonDirezioneNormale;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane6;
    private javax.swing.JScrollPane jScrollPane8;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPane;
    private javax.swing.JTable jTableCorridoi;
    private javax.swing.JTable jTableSelezioni;
    private javax.swing.JTable jTableWorkingTimeTable;
    private javax.swing.JTextArea jTextAreaFamiglie;
    private javax.swing.JTextField jTextFieldTitoloHeader;
    // End of variables declaration//GEN-END:variables
    //</editor-fold>
}
