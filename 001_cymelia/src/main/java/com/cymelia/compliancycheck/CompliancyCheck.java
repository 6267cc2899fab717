/*
 * Loads one or more semicolon-separated requirement files, checks the timetable against each, and
 * writes error reports for each file. jButtonApriActionPerformed reads the lines into checks and
 * validates them with elaboraDatiCaricati in test mode. correggiNomiStazioni then passes the
 * station and rolling stock names they reference to a FixDati dialog while this window is
 * disabled. The public creaRequisiti callback re-enables the window and rebuilds requisiti from
 * the corrected names. The check button runs a CompliancyCheckEngine per file and writes CSV, XLSX
 * and summary files into an errors folder next to the inputs. User choices live in valoriSalvati,
 * restored at construction and saved on close.
 */
package com.cymelia.compliancycheck;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.GruppoCollezioniComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Frame that holds the loaded requirements and the user's choices. dataRefreshed rebuilds the
 * collection widgets when collections or their groups change. aggiornaBottoneSalva, print and save
 * are empty overrides, and close is the only shutdown path because the window's default close
 * operation does nothing.
 */
public class CompliancyCheck extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {
    
    /**
     * Shared scenario context; supplies the scenario date range, the saved values for this window,
     * and is passed on to each CompliancyCheckEngine.
     */
    private TrenoBase trenoBase;
    
    /**
     * Localized text bundle; every label, dialog message and title in this window is looked up
     * here by key.
     */
    private ResourceBundle testi;
    
    /**
     * Raw lines of the loaded files, one inner list per selected file, in the same order as
     * inputFiles; BOM characters are stripped from each line as it is read.
     */
    private List<List<String>> checks;
    
    /**
     * One Requisiti per loaded file, matched to inputFiles and checks by index; null until a file
     * has been opened, which the label code checks.
     */
    private List<Requisiti> requisiti;
    
    /**
     * Paths of the selected files as the chooser returned them, used to name the output files and
     * to title per-file dialogs.
     */
    private List<String> inputFiles;
    
    /**
     * Persistent settings for this window, keyed by strings such as DirectoryApri,
     * DataSelezionata, OraIniziale and TipoCodice; filled at construction and written back in
     * close.
     */
    private Map<String, Object> valoriSalvati;
    
    /**
     * Corrected station names confirmed in the FixDati dialog, handed in through creaRequisiti and
     * passed to Requisiti.addCheck when requirements are rebuilt.
     */
    private Map<String, String> nomiCorretti;
    
    /**
     * Rolling stock name confirmed in the FixDati dialog; stays null until creaRequisiti sets it
     * with attivaCheck true.
     */
    private String rollingStockCorretto;
    
    /**
     * Code type selection model; the chosen type decides which category descriptions are shown and
     * is passed to the engine and to FixDati.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    
    /**
     * Timetable interface obtained from the factory for this window and released in close; the
     * source of categories, collections, groups and code types.
     */
    private InterfacciaOrario io;
    /**
     * Collections by id, read once in the constructor; the key set seeds collezioniPermesse and
     * drives the collection checkbox list.
     */
    private Map<Integer, DatiCollezione> mapCollezioni;
       
    /**
     * Category ids the user leaves checked, passed to the engine; every category is added again
     * each time the category list is rebuilt.
     */
    private Set<Integer> categoriePermesse;
    /**
     * Collection ids the user leaves checked, passed to the engine; starts with every collection
     * and is kept by checkbox listeners and group selections.
     */
    private Set<Integer> collezioniPermesse;
        
    /**
     * Model of the collection group combo, rebuilt in dataRefreshed; selecting a group sets the
     * collection checkboxes to match it.
     */
    private GruppoCollezioniComboBoxModel gruppoCollezioniModel;
    /**
     * Collection checkboxes by collection id, in display order, so that a group selection can
     * reach each checkbox directly.
     */
    private LinkedHashMap<Integer, JCheckBox> mapCheckboxCollezioni;
    
    /**
     * Re-entrancy guard between the group combo and the collection checkboxes. Applying a group
     * flips checkboxes, whose listeners would otherwise reset the group. Resetting the group from
     * a checkbox would otherwise reapply a group.
     */
    private boolean isSelectingGroupOfCollections = false;
 
    /**
     * Order matters. io must exist before the code type model is built from it. testi is needed
     * for the group model's custom entry. initComponents needs tipoCodiceModel. valoriSalvati,
     * mapCollezioni and both allowed-id sets must be ready before the lists are built and
     * caricaTesti restores the date and hour.
     */
    public CompliancyCheck(TrenoBase tb) {
        trenoBase = tb;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        // If the text bundle is missing, or its VersioneProgramma differs from the running program
        // version, the whole JVM exits with no message.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.compliancycheck.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(io.getRotabili().mapGruppiCollezioni().values(), 
                testi.getString("CompliancyCheck.gruppoCollezioniCustom"));
        initComponents();
        // Replaces the placeholder items that initComponents put in the group combo with the real
        // group model.
        jComboBoxGruppoCollezioni.setModel(gruppoCollezioniModel);
        rollingStockCorretto = null;
        valoriSalvati = trenoBase.getValoriSalvati("CompliancyCheck");
        mapCollezioni = io.getRotabili().mapCollezioni();
        categoriePermesse = new HashSet<>();
        // Every known collection starts as allowed, so every collection checkbox starts checked.
        collezioniPermesse = new HashSet<>(mapCollezioni.keySet());
        definisciListaCategoria();
        definisciListaCollezione();
        caricaTesti();
        SalvataggiFrame.carica(this, valoriSalvati);
        // Restores the last code type; the saved value may be absent or no longer valid, and any
        // failure keeps the model's default selection.
        try {
            tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("TipoCodice"));
        } catch (Exception e) {
            // DO NOTHING
        }
    }
    
    /**
     * Applies localized text to all labels and buttons, sets the default counter values, and sets
     * up the date picker and hour spinner from saved values. Calling
     * visualizzaEtichetteDatiCaricati here while requisiti is still null takes its reset branch,
     * so the counters show the "none" text and the check button stays disabled.
     */
    private void caricaTesti() {
        setTitle(testi.getString("CompliancyCheck.titolo"));
        jButtonApri.setText(testi.getString("CompliancyCheck.apriApproveButton"));
        jLabelFileLoaded.setText(testi.getString("CompliancyCheck.caricaDatiDaFile"));
        jLabelDataSelezionata.setText(testi.getString("CompliancyCheck.dataSelezionata"));
        jLabelOraInizio.setText(testi.getString("CompliancyCheck.oraInizio"));
        jLabelDatiCaricati.setText(testi.getString("CompliancyCheck.datiCaricati"));
        visualizzaEtichetteDatiCaricati(true);
        jLabelDatiCaricati.setText(testi.getString("CompliancyCheck.datiCaricati"));
        jLabelNFileCaricati.setText(testi.getString("CompliancyCheck.fileCaricati"));
        jLabelStazioneA.setText(testi.getString("CompliancyCheck.stazioneA"));
        jLabelStazioneB.setText(testi.getString("CompliancyCheck.stazioneB"));
        jLabelStazioneChiave.setText(testi.getString("CompliancyCheck.stazioneChiave"));
        jLabelStazioniObbligatorie.setText(testi.getString("CompliancyCheck.stazioniObbligatorie"));
        jLabelEstensioni.setText(testi.getString("CompliancyCheck.estensioni"));
        jLabelRollingStock.setText(testi.getString("CompliancyCheck.rollingStock"));
        jLabelTreniLimite.setText(testi.getString("CompliancyCheck.treniLimite"));
        jLabelFasceOrarie.setText(testi.getString("CompliancyCheck.fasceOrarie"));
        jLabelNumeriServizi.setText(testi.getString("CompliancyCheck.numeriServizi"));
        jLabelNumeriFermate.setText(testi.getString("CompliancyCheck.numeriFermate"));
        jLabelTreniSingoli.setText(testi.getString("CompliancyCheck.treniSingoli"));
        jLabelDurateMassime.setText(testi.getString("CompliancyCheck.durateMassime"));
        jLabelTipoCodice.setText(testi.getString("CompliancyCheck.tipoCodice"));
        
        jLabelCollezioni.setText(testi.getString("CompliancyCheck.collezioni"));
        jLabelCategorie.setText(testi.getString("CompliancyCheck.categorie"));
        
        jLabelStazionePartenzaNome.setText(testi.getString("CompliancyCheck.nessuna"));
        jLabelStazioneArrivoNome.setText(testi.getString("CompliancyCheck.nessuna"));
        jLabelStazioneChiaveNome.setText(testi.getString("CompliancyCheck.nessuna"));
        jLabelStazioniObbligatorieQuantita.setText("0");
        jLabelEstensioniQuantita.setText("0");
        jLabelRollingStockQuantita.setText(testi.getString("CompliancyCheck.nessuno"));
        jLabelTreniLimiteQuantita.setText("0");
        jLabelFasceOrarieQuantita.setText("0");
        jLabelNumeriServiziQuantita.setText("0");
        jLabelNumeriFermateQuantita.setText("0");
        jLabelTreniSingoliQuantita.setText("0");
        jLabelDurateMassimeQuantita.setText("0");
        jLabelTipoOrario.setText(testi.getString("CompliancyCheck.tipoOrario"));
        jRadioButtonOrarioPubblicato.setText(testi.getString("CompliancyCheck.orarioPubblicato"));
        jRadioButtonOrarioOperativo.setText(testi.getString("CompliancyCheck.orarioOperativo"));
        jButtonEffettuaCompliancyCheck.setText(testi.getString("CompliancyCheck.EffettuaCompliancyCheck"));
        jButtonEffettuaCompliancyCheck.setToolTipText(testi.getString("CompliancyCheck.EffettuaCompliancyCheckToolTip"));

        // The picker shows and parses dates as day/month/year, e.g. 05/03/2024, and has no "none"
        // button, so a date is always set.
        jDatePickerDataSelezionata.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        jDatePickerDataSelezionata.setShowNoneButton(false);
        // The veto policy is built from the scenario's start and end dates, which bound the dates
        // the picker is given.
        CustomVetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        jDatePickerDataSelezionata.setVetoPolicy(vp);

        // A saved date is used only if it lies within the scenario range, inclusive. Otherwise, or
        // if the picker rejects it, the scenario start date is used.
        boolean isDateSet = false;
        try {
            if (valoriSalvati.get("DataSelezionata") != null) {
                Date dataSelezionata = (Date) valoriSalvati.get("DataSelezionata");
                if (dataSelezionata.getTime()>=trenoBase.datiScenario.dataInizio.getTime() && dataSelezionata.getTime()<=trenoBase.datiScenario.dataFine.getTime()) {
                    try {
                        jDatePickerDataSelezionata.setDate(dataSelezionata);
                        isDateSet = true;
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
        try {
            // Fallback: the scenario start date lies within the same range the veto policy is
            // built from.
            if (!isDateSet)
                jDatePickerDataSelezionata.setDate(trenoBase.datiScenario.dataInizio);
        } catch (PropertyVetoException e) {
            // Should not happen
        }

        try {
            // Restores the saved start hour; a missing or badly typed value leaves the spinner at
            // its initial 0.
            if (valoriSalvati.get("OraIniziale") != null) {
                int oraIniziale = (Integer) valoriSalvati.get("OraIniziale");
                jSpinnerOraInizio.setValue(oraIniziale);
                jSpinnerOraInizio.updateUI();
            }
        } catch (Exception e) {
            // Do nothing
        }
        
    }
 
    /**
     * Builds all widgets, wires their listeners to the handler methods and lays them out. The
     * layout has a left column for the file button, date, start hour, timetable type, check button
     * and requirement counters, and a right column for the code type combo and the category and
     * collection lists. Texts set here are placeholders that caricaTesti replaces.
     */
    private void initComponents() 
    {

        buttonGroupTipoOrario = new ButtonGroup();
        jButtonApri = new JButton();
        jLabelStazioneA = new JLabel();
        jLabelStazioneB = new JLabel();
        jLabelStazioniObbligatorie = new JLabel();
        jLabelRollingStock = new JLabel();
        jLabelTreniLimite = new JLabel();
        jLabelFasceOrarie = new JLabel();
        jLabelNumeriServizi = new JLabel();
        jLabelTreniSingoli = new JLabel();
        jLabelDurateMassime = new JLabel();
        jLabelStazionePartenzaNome = new JLabel();
        jLabelStazioneArrivoNome = new JLabel();
        jLabelStazioniObbligatorieQuantita = new JLabel();
        jLabelRollingStockQuantita = new JLabel();
        jLabelTreniLimiteQuantita = new JLabel();
        jLabelFasceOrarieQuantita = new JLabel();
        jLabelNumeriServiziQuantita = new JLabel();
        jLabelTreniSingoliQuantita = new JLabel();
        jLabelDurateMassimeQuantita = new JLabel();
        jLabelDatiCaricati = new JLabel();
        jLabelFileLoaded = new JLabel();
        jLabelDataSelezionata = new JLabel();
        jDatePickerDataSelezionata = new DatePicker();
        jButtonEffettuaCompliancyCheck = new JButton();
        jLabelOraInizio = new JLabel();
        jSpinnerOraInizio = new JSpinner();
        jLabelEstensioni = new JLabel();
        jLabelEstensioniQuantita = new JLabel();
        jLabelNumeriFermate = new JLabel();
        jLabelNumeriFermateQuantita = new JLabel();
        jScrollPane4 = new JScrollPane();
        jListCategoria = new CheckBoxList();
        jLabelCategorie = new JLabel();
        jLabelCollezioni = new JLabel();
        jScrollPane3 = new JScrollPane();
        jListCollezione = new CheckBoxList();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelStazioneChiave = new JLabel();
        jLabelStazioneChiaveNome = new JLabel();
        jLabelTipoOrario = new JLabel();
        jRadioButtonOrarioPubblicato = new JRadioButton();
        jRadioButtonOrarioOperativo = new JRadioButton();
        jLabelNFileCaricati = new JLabel();
        jLabelNFileCaricatiQuantita = new JLabel();
        jComboBoxGruppoCollezioni = new JComboBox<>();

        // Closing the window does nothing by itself; the listener below routes it to close(), so
        // the timetable interface is released and the settings are saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(320, 360));
        addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent evt) { formWindowClosing(evt);}});

        jButtonApri.setText("jButtonApri");
        jButtonApri.setToolTipText("");
        jButtonApri.setAlignmentY(0.0F);
        jButtonApri.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonApri.setVerticalAlignment(SwingConstants.TOP);
        jButtonApri.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { jButtonApriActionPerformed(evt);}});

        jLabelStazioneA.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelStazioneA.setText("jLabelStazioneA");
        jLabelStazioneA.setAlignmentY(0.0F);
        jLabelStazioneA.setFocusable(false);
        jLabelStazioneA.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelStazioneA.setMaximumSize(new Dimension(1012, 14));

        jLabelStazioneB.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelStazioneB.setText("jLabelStazioneB");
        jLabelStazioneB.setFocusable(false);
        jLabelStazioneB.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelStazioneB.setMaximumSize(new Dimension(1012, 14));

        jLabelStazioniObbligatorie.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelStazioniObbligatorie.setText("jLabelStazioniObbligatorie");
        jLabelStazioniObbligatorie.setFocusable(false);
        jLabelStazioniObbligatorie.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelStazioniObbligatorie.setMaximumSize(new Dimension(1012, 14));

        jLabelRollingStock.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelRollingStock.setText("jLabelRollingStock");
        jLabelRollingStock.setFocusable(false);
        jLabelRollingStock.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelRollingStock.setMaximumSize(new Dimension(1012, 14));

        jLabelTreniLimite.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelTreniLimite.setText("jLabelTreniLimite");
        jLabelTreniLimite.setFocusable(false);
        jLabelTreniLimite.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelTreniLimite.setMaximumSize(new Dimension(1012, 14));

        jLabelFasceOrarie.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelFasceOrarie.setText("jLabelFasceOrarie");
        jLabelFasceOrarie.setFocusable(false);
        jLabelFasceOrarie.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelFasceOrarie.setMaximumSize(new Dimension(1012, 14));

        jLabelNumeriServizi.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelNumeriServizi.setText("jLabelNumeriServizi");
        jLabelNumeriServizi.setFocusable(false);
        jLabelNumeriServizi.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelNumeriServizi.setMaximumSize(new Dimension(1012, 14));

        jLabelTreniSingoli.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelTreniSingoli.setText("jLabelTreniSingoli");
        jLabelTreniSingoli.setFocusable(false);
        jLabelTreniSingoli.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelTreniSingoli.setMaximumSize(new Dimension(1012, 14));

        jLabelDurateMassime.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDurateMassime.setText("jLabelDurateMassime");
        jLabelDurateMassime.setFocusable(false);
        jLabelDurateMassime.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelDurateMassime.setMaximumSize(new Dimension(1012, 14));

        jLabelStazionePartenzaNome.setText("Nome stazione A");

        jLabelStazioneArrivoNome.setText("Nome stazione B");
        jLabelStazioneArrivoNome.setToolTipText("");

        jLabelStazioniObbligatorieQuantita.setText("0");

        jLabelRollingStockQuantita.setText("0");

        jLabelTreniLimiteQuantita.setText("0");

        jLabelFasceOrarieQuantita.setText("0");

        jLabelNumeriServiziQuantita.setText("0");

        jLabelTreniSingoliQuantita.setText("0");

        jLabelDurateMassimeQuantita.setText("0");

        jLabelDatiCaricati.setFont(new Font("Tahoma", 0, 14));
        jLabelDatiCaricati.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelDatiCaricati.setText("jLabelDatiCaricati");
        jLabelDatiCaricati.setToolTipText("");
        jLabelDatiCaricati.setAlignmentY(0.0F);
        jLabelDatiCaricati.setHorizontalTextPosition(SwingConstants.CENTER);

        jLabelFileLoaded.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelFileLoaded.setText("jLabelFileLoaded");
        jLabelFileLoaded.setMaximumSize(new Dimension(790, 14));

        jLabelDataSelezionata.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDataSelezionata.setText("jLabelDataSelezionata");
        jLabelDataSelezionata.setMaximumSize(new Dimension(790, 14));

        jDatePickerDataSelezionata.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { jDatePickerDataSelezionataActionPerformed(evt);}});

        jButtonEffettuaCompliancyCheck.setText("jButtonEffettuaCompliancyCheck");
        jButtonEffettuaCompliancyCheck.setToolTipText("");
        // Disabled until requirements are loaded; visualizzaEtichetteDatiCaricati enables it once
        // requisiti is non-empty.
        jButtonEffettuaCompliancyCheck.setEnabled(false);
        jButtonEffettuaCompliancyCheck.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { jButtonEffettuaCompliancyCheckActionPerformed(evt);}});

        jLabelOraInizio.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelOraInizio.setText("jLabelOraInizio");
        jLabelOraInizio.setMaximumSize(new Dimension(790, 14));

        // Start hour runs from 0 to 23 in steps of 1 and starts at 0; it is passed to addCheck and
        // to the engine.
        jSpinnerOraInizio.setModel(new SpinnerNumberModel(0, 0, 23, 1));
        jSpinnerOraInizio.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent evt) { jSpinnerOraInizioStateChanged(evt);}});

        jLabelEstensioni.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelEstensioni.setText("jLabelEstensioni");
        jLabelEstensioni.setFocusable(false);
        jLabelEstensioni.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelEstensioni.setMaximumSize(new Dimension(1012, 14));

        jLabelEstensioniQuantita.setText("0");

        jLabelNumeriFermate.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelNumeriFermate.setText("jLabelNumeriFermate");
        jLabelNumeriFermate.setFocusable(false);
        jLabelNumeriFermate.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelNumeriFermate.setMaximumSize(new Dimension(1012, 14));

        jLabelNumeriFermateQuantita.setText("0");

        jScrollPane4.setViewportView(jListCategoria);

        jLabelCategorie.setText("categorie");

        jLabelCollezioni.setText("collezioni");

        jScrollPane3.setViewportView(jListCollezione);

        jLabelTipoCodice.setText("jLabelTipoCodice");

        // The code type combo shares tipoCodiceModel, which the constructor built before calling
        // this method.
        jComboBoxTipoCodice.setModel(tipoCodiceModel);
        jComboBoxTipoCodice.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent evt) { jComboBoxTipoCodiceItemStateChanged(evt);}});

        jLabelStazioneChiave.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelStazioneChiave.setText("jLabelStazioneChiave");
        jLabelStazioneChiave.setFocusable(false);
        jLabelStazioneChiave.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelStazioneChiave.setMaximumSize(new Dimension(1012, 14));

        jLabelStazioneChiaveNome.setText("Nome stazione chiave");
        jLabelStazioneChiaveNome.setToolTipText("");

        jLabelTipoOrario.setText("jLabelTipoOrario");

        // The two radio buttons are exclusive; the published one is selected by default, and its
        // state is passed to the engine as a boolean.
        buttonGroupTipoOrario.add(jRadioButtonOrarioPubblicato);
        jRadioButtonOrarioPubblicato.setSelected(true);
        jRadioButtonOrarioPubblicato.setText("pubblicato");

        buttonGroupTipoOrario.add(jRadioButtonOrarioOperativo);
        jRadioButtonOrarioOperativo.setText("operativo");

        jLabelNFileCaricati.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelNFileCaricati.setText("jLabelFileCaricati");
        jLabelNFileCaricati.setAlignmentY(0.0F);
        jLabelNFileCaricati.setFocusable(false);
        jLabelNFileCaricati.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabelNFileCaricati.setMaximumSize(new Dimension(1012, 14));

        jLabelNFileCaricatiQuantita.setText("0");

        // Placeholder items; the constructor replaces this model with gruppoCollezioniModel right
        // after initComponents returns.
        jComboBoxGruppoCollezioni.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxGruppoCollezioni.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { jComboBoxGruppoCollezioniActionPerformed(evt);}});

        // GroupLayout with explicit horizontal and vertical groups; each component must appear in
        // both, or the layout throws at validation.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelDatiCaricati, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonEffettuaCompliancyCheck, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(jLabelTipoOrario)
                            .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                .addComponent(jLabelFileLoaded, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelDataSelezionata, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelOraInizio, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE)))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jDatePickerDataSelezionata, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonApri, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jSpinnerOraInizio)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jRadioButtonOrarioOperativo)
                                    .addComponent(jRadioButtonOrarioPubblicato))
                                .addGap(0, 0, Short.MAX_VALUE))))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(jLabelNFileCaricati, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelDurateMassime, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelTreniSingoli, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelNumeriServizi, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelFasceOrarie, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelTreniLimite, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelRollingStock, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelStazioniObbligatorie, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
                            .addComponent(jLabelStazioneB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelStazioneA, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelEstensioni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelNumeriFermate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelStazioneChiave, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(20, 20, 20)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabelEstensioniQuantita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelStazioneArrivoNome, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelStazioniObbligatorieQuantita, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelDurateMassimeQuantita, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelTreniSingoliQuantita, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelNumeriServiziQuantita, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelFasceOrarieQuantita, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelTreniLimiteQuantita, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelRollingStockQuantita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelStazionePartenzaNome, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                            .addComponent(jLabelNumeriFermateQuantita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelStazioneChiaveNome, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                            .addComponent(jLabelNFileCaricatiQuantita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jScrollPane3)
                            .addComponent(jComboBoxTipoCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jLabelCategorie)
                                    .addComponent(jLabelTipoCodice)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabelCollezioni)
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addComponent(jComboBoxGruppoCollezioni, GroupLayout.PREFERRED_SIZE, 208, GroupLayout.PREFERRED_SIZE)))
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addGap(10, 10, 10))
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jScrollPane4)
                        .addContainerGap()))));
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelTipoCodice)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(11, 11, 11)
                                .addComponent(jLabelCategorie)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.UNRELATED))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                    .addComponent(jButtonApri)
                                    .addComponent(jLabelFileLoaded, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                    .addComponent(jDatePickerDataSelezionata, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jLabelDataSelezionata, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jLabelOraInizio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jSpinnerOraInizio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jLabelTipoOrario)
                                    .addComponent(jRadioButtonOrarioPubblicato))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jRadioButtonOrarioOperativo)
                                .addGap(18, 18, 18)
                                .addComponent(jLabelDatiCaricati, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jLabelNFileCaricati, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabelNFileCaricatiQuantita))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jLabelStazioneA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabelStazionePartenzaNome))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jLabelStazioneB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabelStazioneArrivoNome))))
                            .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelStazioneChiave, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelStazioneChiaveNome))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelStazioniObbligatorie, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelStazioniObbligatorieQuantita))
                                    .addGap(7, 7, 7)
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelEstensioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelEstensioniQuantita))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelRollingStock, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelRollingStockQuantita))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelTreniLimite, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelTreniLimiteQuantita))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelFasceOrarie, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelFasceOrarieQuantita))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelNumeriServizi, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelNumeriServiziQuantita))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelNumeriFermate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelNumeriFermateQuantita))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelTreniSingoli, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelTreniSingoliQuantita))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabelDurateMassimeQuantita, Alignment.TRAILING)
                                        .addComponent(jLabelDurateMassime, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addGap(10, 10, 10)
                                    .addComponent(jButtonEffettuaCompliancyCheck))
                                .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelCollezioni)
                                        .addComponent(jComboBoxGruppoCollezioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
                            .addContainerGap()));

        // Sizes the frame to its preferred layout size, no smaller than the 320x360 minimum set
        // above.
        pack();
    }
 
    /**
     * Window close event; delegates to close(), which releases resources and saves the settings.
     */
    private void formWindowClosing(WindowEvent evt) {                                   
        close();
    }               
 
    /**
     * Opens a multi-select chooser limited to csv files and starts in the saved location. Each
     * chosen file is read as UTF-8 and checked in test mode right after it is read. The first
     * failure stops loading, and the dialog shown explains it. If all pass, the referenced names
     * go to FixDati and this window is disabled until creaRequisiti re-enables it. Any exception
     * shows a generic load-error dialog.
     */
    private void jButtonApriActionPerformed(ActionEvent evt) 
    {                      
        JFileChooser fileChooser = new JFileChooser();
        try {
            if (valoriSalvati.get("DirectoryApri") != null) {
                try {
                    // An unusable saved location is cleared so it is not tried again.
                    fileChooser.setCurrentDirectory(new File(valoriSalvati.get("DirectoryApri").toString()));
                } catch (Exception e) {
                    valoriSalvati.put("DirectoryApri", null);
                }
            }
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(new SimpleFilter("csv"));
            fileChooser.updateUI();
            if (fileChooser.showDialog(this, testi.getString("CompliancyCheck.apriApproveButton")) != JFileChooser.APPROVE_OPTION)
                return;
            // Each load starts from empty lists, so an earlier load's files and requirements are
            // discarded.
            checks = new ArrayList<>();
            inputFiles = new LinkedList<>();
            requisiti = new LinkedList<>();
            for (File f : fileChooser.getSelectedFiles()) {
                inputFiles.add(f.toString());
                String inputFileCP = new File(f.getCanonicalPath()).toString();
                // Saves the canonical path of each chosen file in turn, so the last file read is
                // what the next chooser starts from.
                valoriSalvati.put("DirectoryApri", inputFileCP);
                // If the name lacks a .csv ending, that ending is added to the path that is read,
                // while inputFiles keeps the name as chosen.
                if (!inputFileCP.toLowerCase().endsWith(".csv"))
                    inputFileCP += ".csv";
                List<String> fileChecks = new ArrayList<>();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFileCP), "UTF-8"))) {
                    String line;
                    while ((line = br.readLine()) != null)
                        fileChecks.add(line.replace("\ufeff", "").replace("\uefbbBF", ""));
                }
                checks.add(fileChecks);
                // Validates in test mode after each file is read, so a bad file stops loading
                // before later files are read.
                if (!elaboraDatiCaricati(true))
                    return;
            }
            correggiNomiStazioni(checks);
            // Disables this frame while FixDati is open; creaRequisiti calls setEnabled(true)
            // again.
            setEnabled(false);
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreCaricamentoGenerico"),
                    testi.getString("CompliancyCheck.erroreCaricamentoGenericoTitolo"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Callback after name confirmation. With attivaCheck false it only re-enables the window and
     * resets the counters, and the check button is disabled. With attivaCheck true it applies the
     * chosen code type and rolling stock. If nomiConfermati is null it returns there, leaving the
     * labels as they were. Otherwise it rebuilds requisiti from the corrected names and refreshes
     * the counters.
     */
    public void creaRequisiti(Map<String,String> nomiConfermati, String rollingStockCorretto, IDatiTipoCodice tipoCodice, boolean attivaCheck) {
        setEnabled(true);
        toFront();
        if (attivaCheck) {
            tipoCodiceModel.setSelectedItem(tipoCodice);
            this.rollingStockCorretto = rollingStockCorretto;
            if (nomiConfermati==null)
                return;
            nomiCorretti = nomiConfermati;
            // Cleared before rebuilding, because elaboraDatiCaricati appends one Requisiti per
            // file.
            requisiti = new LinkedList<>();
            elaboraDatiCaricati(false);
        }
        visualizzaInfoDatiCaricati(attivaCheck);
    }
    
    private boolean containsErrors(List<String> messages) {
        for (String msg : messages) {
            String[] splitMsg = msg.split(";");
            if (splitMsg.length>0) {
                if (splitMsg[0].startsWith("N") || splitMsg[0].startsWith("W"))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Cuts the name at its last dot, e.g. "route.v2.csv" becomes "route.v2"; a name with no dot is
     * returned whole.
     */
    private String getFileNameWithoutExtension(File f) {
        String name = f.getName();
        if (!name.contains("."))
            return name;
        for (int i=name.length()-1; i>=0; i--) {
            if (name.charAt(i)=='.')
                return name.substring(0, i);
        }
        return name;
    }
    
    /**
     * Runs the compliance check for each loaded file in turn, pairing requisiti and inputFiles by
     * the index i. Each file gets a fresh engine with the current date, start hour, code type and
     * timetable type, and its output files go into an errors folder. A fatal error code, a failed
     * XLSX write or a failed CSV write shows a dialog and stops the whole run; the summary is
     * written only when every file finished.
     */
    private void jButtonEffettuaCompliancyCheckActionPerformed(ActionEvent evt) 
    {                                                      
        int i = 0;
        CompliancyCheckEngine cce;
        Map<String, List<String>> errorsSummary = new HashMap<>();
        File errorsSummaryFile = null;
        for (Requisiti r : requisiti) {
            File inputFile = new File(inputFiles.get(i));
            cce = new CompliancyCheckEngine(trenoBase, io, r, jDatePickerDataSelezionata.getDate(), (Integer) jSpinnerOraInizio.getValue(), 
                                                tipoCodiceModel.getSelectedItem(), jRadioButtonOrarioPubblicato.isSelected());
            LinkedList<String> errors = new LinkedList<>();
            try {
                // The allowed category and collection sets are passed on each run, so checkbox
                // changes made after loading still take effect.
                errors.addAll(cce.effettuaCompliancyCheck(categoriePermesse, collezioniPermesse));
                List<String> errMessages = cce.getErrorMessages();
                if (!errMessages.isEmpty())
                    errorsSummary.put(getFileNameWithoutExtension(inputFile), errMessages);
            } catch (Exception e) {
                // Any engine exception becomes the single code WERR, which fatalError then reports
                // and uses to end the run.
                errors.add("WERR");
            }
            if (errorsSummaryFile==null)
                errorsSummaryFile = new File(inputFile.getParent()  + "/errors/errors_summary.txt");
            if (r.infoStazioni.size()>0) {  // The XLSX table is written only when station info is available
                try {
                    WBCCTableWriter wtw = new WBCCTableWriter(r.titolo, cce.getMovimentiLimite(), cce.getTimeTableServiceLevels(), errors, r);
                    wtw.writeXLSXFile(new File(getErrorsFile(inputFiles.get(i), "xlsx")));
                } catch (Exception e) {
                    e.printStackTrace();
                    TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreCompliancyCheckGenerico") + 
                            e.getLocalizedMessage(),
                            MessageFormat.format(testi.getString("CompliancyCheck.erroreCompliancyCheckGenericoTitolo"), inputFiles.get(i)), 
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // Checked after the XLSX write, so a fatal code stops the run before this file's CSV
            // is written.
            if (fatalError(errors, inputFiles.get(i)))
                return;
            try {
                PrintWriter writer = new PrintWriter(getErrorsFile(inputFiles.get(i), "csv"), "UTF-8");
                // Writes "OK" for an empty list. Otherwise it groups the errors by their first
                // three characters and puts a blank line between groups. For example, E01;a,
                // E01;b, E02;c gives a blank line only before E02;c. NONE is only a start marker,
                // so there is no blank line before the first group.
                String lastErrCode = "NONE";
                if (errors.isEmpty())
                    writer.print("OK"); // All good
                else {
                    for (String err : errors) {
                        if (!err.substring(0, 3).equals(lastErrCode)) {
                            if (!lastErrCode.equals("NONE"))
                                writer.println("");
                            lastErrCode = err.substring(0, 3);
                        }
                        writer.println(err);
                    }
                }
                writer.close();
                // Advanced only after this file's CSV is written; every failure path returns
                // first, so i stays paired with the current Requisiti.
                i++;
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreCompliancyCheckGenerico"), 
                        MessageFormat.format(testi.getString("CompliancyCheck.erroreCompliancyCheckGenericoTitolo"), inputFiles.get(i)), 
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // writeSummary does nothing when no file reported messages.
        writeSummary(errorsSummaryFile, errorsSummary);
        TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.checkCompletato"), 
                testi.getString("CompliancyCheck.checkCompletatoTitolo"), 11);
    }     
    
    /**
     * Writes each file's messages under a "--- name --- " header, followed by a blank line. The
     * order of the files follows HashMap iteration, not the order they were selected in. A write
     * failure shows a warning and does not stop the completion dialog.
     */
    private void writeSummary(File file, Map<String, List<String>> errors) {
        if (!errors.isEmpty() && file!=null) {
            try {
                PrintWriter writer = new PrintWriter(file);
                for (String fileName : errors.keySet()) {
                    writer.println("--- " + fileName + " --- ");
                    for (String err : errors.get(fileName))
                        writer.println(err);
                    writer.println("");
                }
                writer.close();
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreScritturaFileSummary"), 
                        testi.getString("CompliancyCheck.errore"), JOptionPane.WARNING_MESSAGE);                
            }
        }
    }
    
    /**
     * Builds the output path in an errors folder next to the input and creates that folder if
     * needed. It drops the last four characters of the name, e.g. /data/route1.csv with extension
     * xlsx gives /data/errors/route1-errors.xlsx.
     */
    private String getErrorsFile(String path, String extension) {
        File origFile = new File(path);
        String folder = origFile.getParent() + "/errors";
        File errFolder = new File(folder);
        if (!errFolder.exists())
            errFolder.mkdir();
        String fileName = origFile.getName().substring(0, origFile.getName().length()-4) + "-errors." + extension;
        return folder + "/" + fileName;
    }
    
    /**
     * Looks for whole-entry codes in fixed precedence: WD for the selected date, WRS for rolling
     * stock, WTC for the code type, then WERR for a generic failure. Only the first one found is
     * reported, and returning true makes the caller stop the run.
     */
    private boolean fatalError(List<String> errors, String fileName) {
        if (errors.contains("WD")) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreDataSelezionata"),
                    MessageFormat.format(testi.getString("CompliancyCheck.erroreDataSelezionataTitolo"), fileName), JOptionPane.WARNING_MESSAGE);
            return true;                    
        } else if (errors.contains("WRS")) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreRollingStockNonEsistente"),
                    MessageFormat.format(testi.getString("CompliancyCheck.erroreRollingStockNonEsistenteTitolo"), fileName), JOptionPane.WARNING_MESSAGE);
            return true;                    
        } else if (errors.contains("WTC")) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreTipoCodice"),
                    MessageFormat.format(testi.getString("CompliancyCheck.erroreTipoCodiceTitolo"), fileName), JOptionPane.WARNING_MESSAGE);
            return true;                    
        } else if (errors.contains("WERR")) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreCompliancyCheckGenerico"), 
                    MessageFormat.format(testi.getString("CompliancyCheck.erroreCompliancyCheckGenericoTitolo"), fileName), JOptionPane.WARNING_MESSAGE);
            return true;
        }
        return false;
    }
    
    /**
     * Stores the picked date in the settings map; close() persists it and caricaTesti restores it
     * if it is still in the scenario range.
     */
    private void jDatePickerDataSelezionataActionPerformed(ActionEvent evt) 
    {                                                   
        valoriSalvati.put("DataSelezionata", jDatePickerDataSelezionata.getDate());
    }                                  
 
    /**
     * Stores the start hour as an int, matching the Integer cast used when it is restored.
     */
    private void jSpinnerOraInizioStateChanged(ChangeEvent evt) 
    {                                               
        valoriSalvati.put("OraIniziale", (int) jSpinnerOraInizio.getValue());
    }                              
 
    /**
     * Category descriptions depend on the code type, so the list is rebuilt. The rebuild also
     * marks every category as allowed again.
     */
    private void jComboBoxTipoCodiceItemStateChanged(ItemEvent evt) 
    {                                                   
        definisciListaCategoria();
    }                                  

    /**
     * Sets every collection checkbox to whether the selected group includes it; the checkbox
     * listeners update collezioniPermesse. The flag makes those listeners skip resetting the
     * group, and it also makes this handler ignore the combo change that a checkbox itself
     * triggers. When no group object is selected, the checkboxes stay as they are.
     */
    private void jComboBoxGruppoCollezioniActionPerformed(ActionEvent evt) 
    {                                                          
        if (isSelectingGroupOfCollections)
            return;
        isSelectingGroupOfCollections = true;
        DatiGruppoCollezioni dgc = gruppoCollezioniModel.getSelectedObject();
        if (dgc!=null) {
            for (int idColl : io.getRotabili().mapCollezioni().keySet())
                mapCheckboxCollezioni.get(idColl).setSelected(dgc.getCollezioniIncluse().contains(idColl));
        }
        ((CheckBoxList) jListCollezione).repaintAll();
        isSelectingGroupOfCollections = false;
    }                                         
 
    /**
     * Collects every station name that the loaded lines refer to, across all files and without
     * duplicates, plus the rolling stock name. The name position depends on the code. ST, EX,
     * EXCL, CALL and MS use the second field. TL, FR, SN, CN and MD use the second and third. SP
     * uses the second and fourth. For RS the last line read wins. The names are then handed to
     * FixDati for confirmation.
     */
    private void correggiNomiStazioni(List<List<String>> checks) 
    {
        HashSet<String> verifiche = new HashSet<>();
        String rollingStockVerifica = null;
        for (List<String> fileChecks : checks) {
            for (String check : fileChecks) {
                // Comment parts are filtered out before the code field is read, so a commented
                // line contributes no names.
                String[] parts = Requisiti.filtraCommenti(check.split(";"));
                if (parts.length>0) {
                    switch (parts[0]) {
                        case "ST":
                            verifiche.add(parts[1]);
                            break;
                        case "EX":
                            verifiche.add(parts[1]);
                            break;
                        case "EXCL":
                            verifiche.add(parts[1]);
                            break;
                        case "CALL":
                            verifiche.add(parts[1]);
                            break;
                        case "MS":
                            verifiche.add(parts[1]);
                            break;
                        case "RS":
                            rollingStockVerifica = parts[1];
                            break;
                        case "TL":
                            verifiche.add(parts[1]);
                            verifiche.add(parts[2]);
                            break;
                        case "FR":
                            verifiche.add(parts[1]);
                            verifiche.add(parts[2]);
                            break;
                        case "SN":
                            verifiche.add(parts[1]);
                            verifiche.add(parts[2]);
                            break;
                        case "CN":
                            verifiche.add(parts[1]);
                            verifiche.add(parts[2]);
                            break;
                        case "SP":
                            verifiche.add(parts[1]);
                            verifiche.add(parts[3]);
                            break;
                        case "MD":
                            verifiche.add(parts[1]);
                            verifiche.add(parts[2]);
                            break;
                        default:
                            break; 
                    }
                }
            }
        }
        FixDati fs = new FixDati(verifiche, rollingStockVerifica, this, io, tipoCodiceModel.getSelectedItem(), valoriSalvati);
        fs.setVisible(true);
    }
    
    /**
     * With test true, each line is only checked with testCheck, and failing ST lines get their own
     * dialog. With test false, each line is added with addCheck using the start hour and the
     * corrected names, and the result must pass valido(). In either mode, any error line, an
     * invalid station set, or a key station with no calling stations shows a dialog and returns
     * false. A file that passes appends its Requisiti.
     */
    private boolean elaboraDatiCaricati(boolean test) 
    {
        for (int i=0; i<inputFiles.size(); i++) {
            Requisiti r = new Requisiti();
            if (!r.stazioniValide(checks.get(i))) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreStazioniRotta"), 
                        MessageFormat.format(testi.getString("CompliancyCheck.erroreStazioniRottaTitolo"), inputFiles.get(i)),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // A key station is only usable together with calling stations, so a file that has one
            // without the other is rejected.
            if (r.stazioneChiave!=null && r.callingStations.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreCallingStationsAssenti"),
                        testi.getString("CompliancyCheck.erroreCallingStationsAssentiTitolo"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
            ArrayList<String> wrongChecks = new ArrayList<>();
            try {
                ArrayList<String> errors = new ArrayList<>();
                ArrayList<String> wrongStationErrors = new ArrayList<>();
                for (String checkLine : checks.get(i)) {
                    if (test) {
                        String errCode = r.testCheck(checkLine);
                        if (errCode!=null) {
                            // Entries are stored as code;line, e.g. "WNP;TL;A", so that
                            // getMessaggioErrore can split off the code.
                            errors.add(errCode + ";" + checkLine);
                            wrongChecks.add(checkLine);
                            if (checkLine.startsWith("ST;"))
                                wrongStationErrors.add(checkLine);
                        }
                    } else {
                        String errCode = r.addCheck(checkLine, (Integer) jSpinnerOraInizio.getValue(), nomiCorretti, rollingStockCorretto);
                        if (errCode!=null)
                            errors.add(errCode + ";" + checkLine);
                    }
                }
                // Bad station lines are listed on their own and stop loading, since every other
                // check depends on the stations.
                if (test && wrongStationErrors.size()>0) {
                    String errText = testi.getString("CompliancyCheck.erroreCaricamentoStazioni") + "\n";
                    for (String err : wrongStationErrors)
                        errText += "\n" + err;
                    TrenoOptionPane.showMessageDialog(this, errText, testi.getString("CompliancyCheck.erroreCaricamentoStazioniTitolo"), JOptionPane.WARNING_MESSAGE);
                    r = null;
                    return false;
                }
                // After the real build, valido() must accept the whole Requisiti; a rejection is
                // shown as a station load error.
                if (!test && !r.valido()) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreCaricamentoStazioni"), 
                            testi.getString("CompliancyCheck.erroreCaricamentoStazioniTitolo"), JOptionPane.WARNING_MESSAGE);
                    r = null;
                    return false;
                }
                // Clears the check button tooltip that caricaTesti set.
                jButtonEffettuaCompliancyCheck.setToolTipText("");
                if (errors.size()>0) {
                    String messaggioErrore = testi.getString("CompliancyCheck.erroreCaricamentoRighe") + "\n";
                    for (String wrongLine : errors)
                        messaggioErrore += "\n" + getMessaggioErrore(wrongLine);
                    TrenoOptionPane.showMessageDialog(this, messaggioErrore, 
                            MessageFormat.format(testi.getString("CompliancyCheck.erroreCaricamentoRigheTitolo"), inputFiles.get(i)),
                            JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.erroreAnalisiRequisiti"),
                        testi.getString("CompliancyCheck.erroreAnalisiRequisitiTitolo"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
            if (test) {
                for (String wrongCheck : wrongChecks)
                    checks.remove(wrongCheck);
            }
            if (r!=null)
                requisiti.add(r);
        }
        // The confirmation dialog appears only after the real build, not after each test pass.
        if (!test)
            TrenoOptionPane.showMessageDialog(this, testi.getString("CompliancyCheck.confermaCaricamentoDati"),
                    testi.getString("CompliancyCheck.confermaCaricamentoDatiTitolo"), 11);
        return true;
    }
    
    /**
     * Turns a code;line entry into a localized message followed by ": " and the original line.
     * WSP, WNP, WFO, WCODE and WGEN have fixed texts. P followed by a number names the faulty
     * parameter: 1 to 3 have their own endings and anything higher shares one, e.g. "P2;TL;A;B"
     * gives start text, 2, the second ending, then ": TL;A;B". Any other code, or a P with no
     * valid number, gets the generic line text.
     */
    private String getMessaggioErrore(String wrongLine) {
        String[] parts = wrongLine.split(";");
        String messaggio = "";
        switch (parts[0]) {
            case "WSP":
                messaggio = testi.getString("CompliancyCheck.ErroreStazionePresente");
                break;
            case "WNP":
                messaggio = testi.getString("CompliancyCheck.ErroreNumeroParametri");
                break;
            case "WFO":
                messaggio = testi.getString("CompliancyCheck.ErroreFormatoOrario");
                break;
            case "WCODE":
                messaggio = testi.getString("CompliancyCheck.ErroreCodiceCheck");
                break;
            case "WGEN":
                messaggio = testi.getString("CompliancyCheck.ErroreLineaGenerico");
                break;
            default:
                if (parts[0].startsWith("P")) {
                    try {
                        int numero = Integer.parseInt(parts[0].substring(1, parts[0].length()));
                        messaggio = testi.getString("CompliancyCheck.ErroreParametroN-esimoStart") + numero;
                        switch (numero) {
                            case 1:
                                messaggio += testi.getString("CompliancyCheck.ErroreParametroN-esimoEnd1");
                                break;
                            case 2:
                                messaggio += testi.getString("CompliancyCheck.ErroreParametroN-esimoEnd2");
                                break;
                            case 3:
                                messaggio += testi.getString("CompliancyCheck.ErroreParametroN-esimoEnd3");
                                break;
                            default:
                                messaggio += testi.getString("CompliancyCheck.ErroreParametroN-esimoEnd4");
                                break;
                        }
                    } catch (Exception e) {
                        messaggio = testi.getString("CompliancyCheck.ErroreLineaGenerico");
                    }
                } else {
                    messaggio = testi.getString("CompliancyCheck.ErroreLineaGenerico");
                }
                break;
        }
        // Everything after the first separator is the original line, so a line containing
        // semicolons is kept whole.
        messaggio += ": " + wrongLine.substring(parts[0].length()+1, wrongLine.length());
        return messaggio;
    }
    
    /**
     * The counters stay reset unless requirements exist and the check was activated.
     */
    private void visualizzaInfoDatiCaricati(boolean attivaCheck) 
    {
        if (requisiti == null || !attivaCheck)
            visualizzaEtichetteDatiCaricati(false);
        else   
            visualizzaEtichetteDatiCaricati(true);
    }
    
    
    /**
     * Resets the counters and disables the check button when hidden or empty. With one file it
     * shows that file's station names, rolling stock name and item counts. With several files the
     * station and rolling stock fields show how many files define them, e.g. "1" when one of two
     * files has a key station, and list counts are summed. Both loaded branches enable the check
     * button.
     */
    private void visualizzaEtichetteDatiCaricati(boolean visualizza) 
    {
        if (!visualizza || requisiti==null || requisiti.isEmpty()) {
            jLabelStazionePartenzaNome.setText(testi.getString("CompliancyCheck.nessuno"));
            jLabelStazioneArrivoNome.setText(testi.getString("CompliancyCheck.nessuno"));
            jLabelStazioneChiaveNome.setText(testi.getString("CompliancyCheck.nessuno"));
            jLabelStazioniObbligatorieQuantita.setText("0");
            jLabelEstensioniQuantita.setText("0");
            jLabelRollingStockQuantita.setText(testi.getString("CompliancyCheck.nessuno"));
            jLabelTreniLimiteQuantita.setText("0");
            jLabelFasceOrarieQuantita.setText("0");
            jLabelNumeriServiziQuantita.setText("0");
            jLabelNumeriFermateQuantita.setText("0");
            jLabelTreniSingoliQuantita.setText("0");
            jLabelDurateMassimeQuantita.setText("0");
            jButtonEffettuaCompliancyCheck.setEnabled(false);
            return;
        }    
        if (requisiti.size()==1) {
           jLabelNFileCaricatiQuantita.setText("1");
           // A missing station is shown as an empty label, not as the "none" text.
           jLabelStazionePartenzaNome.setText(requisiti.get(0).stazioneProvenienza==null?"":requisiti.get(0).stazioneProvenienza.nomeStazione);
           jLabelStazioneArrivoNome.setText(requisiti.get(0).stazioneDestinazione==null?"":requisiti.get(0).stazioneDestinazione.nomeStazione);
           jLabelStazioneChiaveNome.setText(requisiti.get(0).stazioneChiave==null?"":requisiti.get(0).stazioneChiave.nomeStazione);
           jLabelStazioniObbligatorieQuantita.setText(Integer.toString(requisiti.get(0).fermate.size()));
           jLabelEstensioniQuantita.setText(Integer.toString(requisiti.get(0).estensioni.size()));
           jLabelRollingStockQuantita.setText(requisiti.get(0).rollingStock==null?testi.getString("CompliancyCheck.nessuno"):requisiti.get(0).rollingStock.nomeRollingStock);
           jLabelTreniLimiteQuantita.setText(Integer.toString(requisiti.get(0).serviziLimite.size()));
           jLabelFasceOrarieQuantita.setText(Integer.toString(requisiti.get(0).fasceOrarie.size()));
           jLabelNumeriServiziQuantita.setText(Integer.toString(requisiti.get(0).numeriServizi.size()));
           jLabelNumeriFermateQuantita.setText(Integer.toString(requisiti.get(0).numeriFermate.size()));
           jLabelTreniSingoliQuantita.setText(Integer.toString(requisiti.get(0).treniSpecifici.size()));
           jLabelDurateMassimeQuantita.setText(Integer.toString(requisiti.get(0).durateMassime.size()));
           jButtonEffettuaCompliancyCheck.setEnabled(true);
        } else {
            int nSp=0, nSa=0, nSc=0, nSo=0, nEs=0, nRs=0, nTl=0, nFo=0, nNs=0, nNf=0, nTs=0, nDm=0;
            for (Requisiti r: requisiti) {
                nSp += r.stazioneProvenienza==null?0:1;
                nSa += r.stazioneDestinazione==null?0:1;
                nSc += r.stazioneChiave==null?0:1;
                // The multi-file branch checks each collection for null before taking its size.
                nSo += (r.fermate==null?0:r.fermate.size());
                nEs += r.estensioni==null?0:r.estensioni.size();
                nRs += r.rollingStock==null?0:1;
                nTl += r.serviziLimite==null?0:r.serviziLimite.size();
                nFo += r.fasceOrarie==null?0:r.fasceOrarie.size();
                nNs += r.numeriServizi==null?0:r.numeriServizi.size();
                nNf += r.numeriFermate==null?0:r.numeriFermate.size();
                nTs += r.treniSpecifici==null?0:r.treniSpecifici.size();
                nDm += r.durateMassime==null?0:r.durateMassime.size();
            }
            jLabelNFileCaricatiQuantita.setText(""+requisiti.size());
            jLabelStazionePartenzaNome.setText("" + nSp);
            jLabelStazioneArrivoNome.setText("" + nSa);
            jLabelStazioneChiaveNome.setText("" + nSc);
            jLabelStazioniObbligatorieQuantita.setText("" + nSo);
            jLabelEstensioniQuantita.setText("" + nEs);
            jLabelRollingStockQuantita.setText("" + nRs);
            jLabelTreniLimiteQuantita.setText("" + nTl);
            jLabelFasceOrarieQuantita.setText("" + nFo);
            jLabelNumeriServiziQuantita.setText("" + nNs);
            jLabelNumeriFermateQuantita.setText("" + nNf);
            jLabelTreniSingoliQuantita.setText("" + nTs);
            jLabelDurateMassimeQuantita.setText("" + nDm);
            jButtonEffettuaCompliancyCheck.setEnabled(true);
        }
    }
    
    /**
     * Rebuilds the category checkboxes from the timetable's ordered categories, labelled with
     * their description for the current code type, with null shown as empty. The list is sorted by
     * description, ignoring case. Every category is marked allowed again, and each checkbox
     * listener keeps categoriePermesse in step with it.
     */
    private void definisciListaCategoria() 
    {
        jListCategoria.removeAll();
        LinkedList<JCheckBox> jcbList = new LinkedList<>();
        Map<Integer, String> sortingMap = new TreeMap<>();
        String strCat;
        for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            strCat = dct.getDescrizione(tipoCodiceModel.getSelectedItem());
            if (strCat==null)
                strCat = "";
            // The TreeMap orders ids ascending, so categories with equal descriptions keep id
            // order after the stable sort.
            sortingMap.put(dct.getID(), strCat);
        }
        sortingMap = sortByValue(sortingMap, false);
        for (final int idCat : sortingMap.keySet()) {
            // Looked up again by id, because the sorted map keeps only ids and descriptions; an
            // unknown id gets an empty label.
            IDatiCategoriaTreno dct = io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCat);
            strCat = "";
            if (dct!=null) {
                strCat = dct.getDescrizione(tipoCodiceModel.getSelectedItem());
                if (strCat==null)
                    strCat = "";
            }
            JCheckBox jcb = new JCheckBox(strCat);
            categoriePermesse.add(idCat); // Add as default
            jcb.setSelected(categoriePermesse.contains(idCat));
            jcb.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange()==ItemEvent.SELECTED)
                        categoriePermesse.add(idCat);
                    else
                        categoriePermesse.remove(idCat);
                }
            });
            jcbList.add(jcb);
        }
        jListCategoria.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
    }
    
    /**
     * Rebuilds the collection checkboxes, sorted by description ignoring case, with collection 0
     * kept first. Each box starts checked if its id is already in collezioniPermesse, so a rebuild
     * keeps the user's choices. Toggling a box by hand also sets the group combo to id -1, unless
     * a group selection is being applied.
     */
    private void definisciListaCollezione() 
    {
        jListCollezione.removeAll();
        // A new map on each rebuild, so the group handler always reaches the checkboxes that are
        // currently shown.
        mapCheckboxCollezioni = new LinkedHashMap<>();
        Map<Integer, String> sortingMap = new TreeMap<>();
        String strColl;
        for (Integer idColl : mapCollezioni.keySet()) {
            strColl = "";
            if (mapCollezioni.get(idColl).descrizione!=null)
                strColl = mapCollezioni.get(idColl).descrizione;
            sortingMap.put(idColl, strColl);
        }
        sortingMap = sortByValue(sortingMap, true);
        for (final int idColl : sortingMap.keySet()) {
            strColl = "";
            if (mapCollezioni.get(idColl).descrizione!=null)
                strColl = mapCollezioni.get(idColl).descrizione;
            JCheckBox jcb = new JCheckBox(strColl);
            jcb.setSelected(collezioniPermesse.contains(idColl));
            jcb.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange()==ItemEvent.SELECTED)
                        collezioniPermesse.add(idColl);
                    else
                        collezioniPermesse.remove(idColl);
                    if (!isSelectingGroupOfCollections) {
                        isSelectingGroupOfCollections = true;
                        // The guard is raised around this call so that the combo's action handler
                        // returns early instead of reapplying a group.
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
     * Sorts entries by value, ignoring case, into a LinkedHashMap that keeps that order. With
     * keepZeroKeyFirst, key 0 goes first whatever its value, e.g. {0:"", 3:"beta", 5:"Alpha"}
     * gives 0, 5, 3. Collections.sort is stable, so equal values keep the input order.
     */
    public Map<Integer, String> sortByValue(Map<Integer, String> map, boolean keepZeroKeyFirst) {
        List<Map.Entry<Integer, String>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, (Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) -> 
                        (o1.getValue()).compareToIgnoreCase(o2.getValue()));
        Map<Integer, String> result = new LinkedHashMap<>();
        // Key 0 is placed first only when the map has it; the loop below skips it so it is not
        // placed twice.
        if (keepZeroKeyFirst && map.containsKey(0))
            result.put(0, map.get(0));
        for (Map.Entry<Integer, String> entry : list) {
            if (keepZeroKeyFirst && entry.getKey()==0)
                continue;
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }    
    
    // INTERFACE COMPONENTS 
    
    private JRadioButton jRadioButtonOrarioOperativo;
    private JRadioButton jRadioButtonOrarioPubblicato;
    private ButtonGroup buttonGroupTipoOrario;
    private JButton jButtonApri;
    private JButton jButtonEffettuaCompliancyCheck;
    private DatePicker jDatePickerDataSelezionata;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JLabel jLabelDataSelezionata;
    private JLabel jLabelDatiCaricati;
    private JLabel jLabelDurateMassime;
    private JLabel jLabelDurateMassimeQuantita;
    private JLabel jLabelEstensioni;
    private JLabel jLabelEstensioniQuantita;
    private JLabel jLabelFasceOrarie;
    private JLabel jLabelFasceOrarieQuantita;
    private JLabel jLabelFileLoaded;
    private JLabel jLabelNFileCaricati;
    private JLabel jLabelNFileCaricatiQuantita;
    private JLabel jLabelNumeriFermate;
    private JLabel jLabelNumeriFermateQuantita;
    private JLabel jLabelNumeriServizi;
    private JLabel jLabelNumeriServiziQuantita;
    private JLabel jLabelOraInizio;
    private JLabel jLabelRollingStock;
    private JLabel jLabelRollingStockQuantita;
    private JLabel jLabelStazioneA;
    private JLabel jLabelStazioneArrivoNome;
    private JLabel jLabelStazioneB;
    private JLabel jLabelStazionePartenzaNome;
    private JLabel jLabelStazioniObbligatorie;
    private JLabel jLabelStazioniObbligatorieQuantita;
    private JLabel jLabelTreniLimite;
    private JLabel jLabelTreniLimiteQuantita;
    private JLabel jLabelTreniSingoli;
    private JLabel jLabelTreniSingoliQuantita;
    private JLabel jLabelTipoOrario;
    private JSpinner jSpinnerOraInizio;
    private JLabel jLabelStazioneChiave;
    private JLabel jLabelStazioneChiaveNome;
    private JLabel jLabelTipoCodice;
    private JScrollPane jScrollPane4;
    private JList<JCheckBox> jListCategoria;
    private JLabel jLabelCategorie;
    private JLabel jLabelCollezioni;
    private JScrollPane jScrollPane3;
    private JList<JCheckBox> jListCollezione;
    private JComboBox jComboBoxGruppoCollezioni;

    // END INTERFACE COMPONENTS    

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Acts only when collections or collection groups changed. It builds a new group model,
        // sets it on the combo, rebuilds the collection checkboxes and then selects the previously
        // chosen group id again.
        if ((dataRefreshedList.collezioniModificate!=null && !dataRefreshedList.collezioniModificate.isEmpty()) ||
                (dataRefreshedList.gruppiCollezioniModificati!=null && !dataRefreshedList.gruppiCollezioniModificati.isEmpty())) {
            // Read before the model is replaced, because the new model starts with its own
            // selection.
            int idGruppoSelezionato = gruppoCollezioniModel.getSelectedItemId();
            gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(io.getRotabili().mapGruppiCollezioni().values(), 
                    testi.getString("CompliancyCheck.gruppoCollezioniCustom"));
            jComboBoxGruppoCollezioni.setModel(gruppoCollezioniModel);
            definisciListaCollezione();
            gruppoCollezioniModel.setSelectedItemById(idGruppoSelezionato);
        }
    }
    
    @Override
    public void aggiornaBottoneSalva() {}

    @Override
    public void print() {}

    @Override
    public void save() {}
    
    @Override
    public void close() 
    {
        // Releases the timetable interface taken in the constructor, then persists the code type
        // together with the other saved values before disposing the frame.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }
    
}
