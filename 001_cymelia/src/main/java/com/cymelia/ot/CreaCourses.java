/*
 * Builds a Swing window that exports train runs for a chosen simulation area to an XML file. The
 * constructor loads the localized texts, restores earlier choices from the shared "CreaCourses"
 * settings map and fills the area list from the database; close writes the same keys back.
 * Pressing the export button reads the train list and options, then either computes itineraries
 * through CalcoloItinerari or takes plain timetable paths, and hands everything to CalcoloCourses,
 * which is started last. A distribution file can be loaded first; it locks the train list and area
 * and supplies per-group distribution data that the export then passes on.
 */
package com.cymelia.ot;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.CustomListCellRenderer;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.distribuzioni.DatiDistribuzione;
import com.cymelia.ot.distribuzioni.DatiGruppo;
import com.cymelia.ot.distribuzioni.DatiRitardoSosta;
import com.cymelia.ot.distribuzioni.DistribuzioniXML;
import com.cymelia.ot.distribuzioni.ot.DatiGruppoTreni;
import com.cymelia.ot.distribuzioni.ot.DistribuzioniXMLV2;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class CreaCourses extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow, TrainsListListener {

    /**
     * Base context of the open scenario; it is only handed on to CalcoloCourses at export time.
     */
    private TrenoBase trenoBase;
    /**
     * Localized texts for every label and message; the rounding choice at export is also
     * recognized by comparing the combo text against these strings.
     */
    private ResourceBundle testi;
    /**
     * Database access bound to the current connection and scenario id; it supplies the simulation
     * areas and files and is passed to the itinerary, course and station-selection helpers.
     */
    private DBConnector con;
    /**
     * Timetable interface taken from the factory for this window; close gives it back through
     * releaseInterfacciaOrario, so it must not be used after close.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Code type used to name localities and trains; the constructor leaves it non-null, and close
     * relies on that when saving its ID.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * Area description to area id, compared case-insensitively; its sorted keys are what the list
     * shows, and export maps the selected text back through it.
     */
    private TreeMap<String, Integer> conversioneNomiSetSimulazione;
    /**
     * Simulation areas by id, as read from the database; export looks up the chosen area here.
     */
    private Map<Integer, AreaSimulazione> mapSetSimulazione;
    /**
     * Simulation files by id; each locality is matched against their locality lists to find the
     * file and zone it belongs to.
     */
    private Map<Integer, FileSimulazione> mapZoneSimulazione;
    /**
     * False until the constructor ends, so item events fired while the code-type combo is filled
     * do not replace tipoCodice.
     */
    private boolean inizializzato;
    /**
     * Id of the area chosen for the latest export, resolved from the list text when the button is
     * pressed.
     */
    private int setSimulazioneSelezionato;
    /**
     * Log window for the current export; a new one is created on every export, writing to a file
     * only when that box is ticked.
     */
    private ParserLog log;
    /**
     * Train groups by group id, built from the last distribution file opened; used only when
     * distributions are enabled.
     */
    private Map<Integer, DatiGruppo> mapGruppi;
    /**
     * Distribution data for the "onPeak" section of the last opened distribution file.
     */
    private Map<Integer, Map<Integer, DatiDistribuzione>> mapDistribuzioniOnPeak;
    /**
     * Distribution data for the "offPeak" section of the last opened distribution file.
     */
    private Map<Integer, Map<Integer, DatiDistribuzione>> mapDistribuzioniOffPeak;
    /**
     * Rounding value read from the distribution file, separate from the rounding typed in this
     * window's text field.
     */
    private int arrotondamento;
    /**
     * Stop-delay data per key from a version 1 distribution file; a version 2 file leaves it as an
     * empty map.
     */
    protected HashMap<Integer, LinkedList<DatiRitardoSosta>> mapDatiRitardiSoste;
    /**
     * Train number to group id from the distribution file; export turns it into train id to group
     * id, skipping numbers that are not in the current train list.
     */
    private Map<String, Integer> mapTreniGruppo;
    /**
     * Localities the user excluded from default placements on single track; starts empty for each
     * window and is not saved on close.
     */
    private HashSet<Integer> setStazioniEscluseBinarioSemplice;
    /**
     * Charset name passed to the itinerary and course writers; chosen once in the constructor from
     * the operating system name.
     */
    private String formatoOutput;

    /**
     * Rounding modes for exported times; the constant order matches the order of the four combo
     * items added in the constructor, so a saved combo index and these constants line up.
     */
    public enum TipoArrotondamento {

        nessuno, tronca, arrotonda, eccesso
    }

    /**
     * Leaves every field unset and builds no widgets; only the constructor taking a TrenoBase
     * prepares a usable window.
     */
    public CreaCourses() {
    }

    /**
     * Prepares the window in a fixed order: texts, settings map, database and timetable access,
     * widgets, code type, labels, saved values, area list, then the initialized flag.
     */
    public CreaCourses(TrenoBase tb) {
        inizializzato = false;
        trenoBase = tb;
        // A missing bundle, or one whose VersioneProgramma text differs from the running program
        // version, ends the whole JVM through System.exit(0).
        try {
            testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Creates the settings map once, so the later get("CreaCourses") calls in close, export
        // and the distribution dialog always find a map.
        if (TrenoMain.defaultData.salvataggi.get("CreaCourses") == null) {
            TrenoMain.defaultData.salvataggi.put("CreaCourses", new HashMap<String, Object>());
        }
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        // Passes this window to the factory; the matching release happens in close.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // The widgets must exist before the code-type combo, labels and saved values below are
        // touched.
        initComponents();
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CreaCourses");
        int tipoCodiceSelezionato;
        // The code type is stored as its ID; toString then parseInt accepts it whether it was
        // saved as a number or as text.
        if (valoriSalvati.get("TipoCodice") != null) {
            tipoCodiceSelezionato = Integer.parseInt(valoriSalvati.get("TipoCodice").toString());
        } else {
            tipoCodiceSelezionato = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID();
        }
        // Adds each code type's description; the one whose ID matches the saved or default ID
        // becomes both the combo selection and tipoCodice, while inizializzato is still false so
        // the combo's own item events are ignored.
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            jComboBoxTipiCodice.addItem(dtc.getDescrizione());
            if (dtc.getID() == tipoCodiceSelezionato) {
                jComboBoxTipiCodice.setSelectedItem(dtc.getDescrizione());
                tipoCodice = dtc;
            }
        }
        // If the saved ID no longer exists among the code types, falls back to the mandatory
        // default so tipoCodice is never left null.
        if (tipoCodice == null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
            jComboBoxTipiCodice.setSelectedItem(tipoCodice.getDescrizione());
        }
        // Replaces the placeholder texts set by initComponents with localized ones; the tab titles
        // go by position, and position 3 is the pane added as "tab5".
        setTitle(testi.getString("Corse.titolo"));
        jLabelTipoCodiceRailML.setText(testi.getString("Corse.tipoCodice"));
        jLabelSetSimulazione.setText(testi.getString("Corse.setSim"));
        jButtonEsportaCorse.setText(testi.getString("Corse.esportaCorse"));
        jCheckBoxSoloOrario.setText(testi.getString("Corse.soloOrario"));
        jCheckBoxEsportaCommentComeKind.setText(testi.getString("Corse.esportaCommentComeKind"));
        jCheckBoxLogSuFile.setText(testi.getString("Corse.logSuFile"));
        jCheckBoxPiazzamentiDefaultSuSempliceBinario.setText(testi.getString("Corse.piazzamentoDefaultSuBinarioSemplice"));
        jCheckBoxComposizioneConClassifica.setText(testi.getString("Corse.composizioneConClassifica"));
        jLabelOraDa.setText(testi.getString("Corse.oraDa"));
        jCheckBoxPathMultipliSuSemplice.setText(testi.getString("Corse.pathMultipli"));
        jCheckBoxAutomaticoSuSemplice.setText(testi.getString("Corse.piazzamentiAlternativiAutomaticiSuSemplice"));
        jButtonEccezioniPiazzamentiDefault.setText(testi.getString("Corse.eccezioniPiazzamentiDefault"));
        jLabelBinarioSemplice.setText(testi.getString("Corse.binarioSemplice"));
        jLabelBinarioDoppio.setText(testi.getString("Corse.binarioDoppio"));
        jCheckBoxPiazzamentiAlternativi.setText(testi.getString("Corse.piazzamentiAlternativi"));
        jLabelArrotondamentoOrari.setText(testi.getString("Corse.arrotondamentoOrario"));
        // The four rounding items must stay in this order, matching TipoArrotondamento, because
        // close saves the selected index and the constructor restores it by index.
        jComboBoxTipoArrotondamento.removeAllItems();
        jComboBoxTipoArrotondamento.addItem(testi.getString("Corse.arrotondamentoNessuno"));
        jComboBoxTipoArrotondamento.addItem(testi.getString("Corse.arrotondamentoTronca"));
        jComboBoxTipoArrotondamento.addItem(testi.getString("Corse.arrotondamentoArrotonda"));
        jComboBoxTipoArrotondamento.addItem(testi.getString("Corse.arrotondamentoEccesso"));
        jLabelArrotondamentoSecondi.setText(testi.getString("Corse.arrotondamentoSecondi"));
        jLabelListaTreni.setText(testi.getString("Corse.listaTreni"));
        jCheckBoxConnections.setText(testi.getString("Corse.connections"));
        jCheckBoxPathPrioritaBassa.setText(testi.getString("Corse.pathMultipliPriorita"));
        jCheckBoxManovre.setText(testi.getString("Corse.manovre"));
        jCheckBoxItinerariUnici.setText(testi.getString("Corse.itinerariUnici"));
        jLabelMinStopTime.setText(testi.getString("Corse.minStopTime"));
        jRadioButtonDifferenzaArrPart.setText(testi.getString("Corse.diffAP"));
        jRadioButtonTDSMinimo.setText(testi.getString("Corse.tdsMinimo"));
        jRadioButtonTblTDS.setText(testi.getString("Corse.tblTDS"));
        jButtonApriDistribuzioni.setText(testi.getString("Corse.apriFileDistribuzioni"));
        jCheckBoxUsaDistribuzioni.setText(testi.getString("Corse.usaDistribuzioni"));
        jCheckBoxDistribuzioniVuote.setText(testi.getString("Corse.distribuzioniVuote"));
        jTabbedPane.setTitleAt(0, testi.getString("Corse.tab1"));
        jTabbedPane.setTitleAt(1, testi.getString("Corse.tab2"));
        jTabbedPane.setTitleAt(2, testi.getString("Corse.tab3"));
        jTabbedPane.setTitleAt(3, testi.getString("Corse.tab4"));
        // Restores the frame-level state kept by SalvataggiFrame; its counterpart salva runs in
        // close before the individual keys are written.
        SalvataggiFrame.carica(this, valoriSalvati);

        // All keys are read inside one try, so a value of the wrong type, such as a non-Boolean
        // for a check box, throws, prints the message and leaves every later key unread.
        try {
            if (valoriSalvati.get("SoloOrario") != null) {
                jCheckBoxSoloOrario.setSelected((Boolean) valoriSalvati.get("SoloOrario"));
            }
            if (valoriSalvati.get("EsportaCommentComeKind") != null) {
                jCheckBoxEsportaCommentComeKind.setSelected((Boolean) valoriSalvati.get("EsportaCommentComeKind"));
            }
            if (valoriSalvati.get("ComposizioneConClassifica") != null) {
                jCheckBoxComposizioneConClassifica.setSelected((Boolean) valoriSalvati.get("ComposizioneConClassifica"));
            }
            if (valoriSalvati.get("OraDa") != null) {
                jTextOraDa.setText(valoriSalvati.get("OraDa").toString());
            }
            if (valoriSalvati.get("PathMultipliSuSemplice") != null) {
                jCheckBoxPathMultipliSuSemplice.setSelected((Boolean) valoriSalvati.get("PathMultipliSuSemplice"));
            }
            if (valoriSalvati.get("AutomaticoSuSemplice") != null) {
                jCheckBoxAutomaticoSuSemplice.setSelected((Boolean) valoriSalvati.get("AutomaticoSuSemplice"));
            }
            if (valoriSalvati.get("PiazzamentiDefaultSuSempliceBinario") != null) {
                jCheckBoxPiazzamentiDefaultSuSempliceBinario.setSelected((Boolean) valoriSalvati.get("PiazzamentiDefaultSuSempliceBinario"));
            }
            if (valoriSalvati.get("PiazzamentiAlternativi") != null) {
                jCheckBoxPiazzamentiAlternativi.setSelected((Boolean) valoriSalvati.get("PiazzamentiAlternativi"));
            }
            if (valoriSalvati.get("PathPrioritaBassa") != null) {
                jCheckBoxPathPrioritaBassa.setSelected((Boolean) valoriSalvati.get("PathPrioritaBassa"));
            }
            if (valoriSalvati.get("TipoArrotondamento") != null) {
                // An index outside 0 to 3 makes setSelectedIndex throw, which also lands in the
                // shared catch.
                jComboBoxTipoArrotondamento.setSelectedIndex((Integer) valoriSalvati.get("TipoArrotondamento"));
            }
            if (valoriSalvati.get("ArrotondamentoOrari") != null) {
                jTextArrotondamentoOrari.setText(valoriSalvati.get("ArrotondamentoOrari").toString());
            }
            if (valoriSalvati.get("Connections") != null) {
                jCheckBoxConnections.setSelected((Boolean) valoriSalvati.get("Connections"));
            }
            if (valoriSalvati.get("Manovre") != null) {
                jCheckBoxManovre.setSelected((Boolean) valoriSalvati.get("Manovre"));
            }
            if (valoriSalvati.get("ItinerariUnici") != null) {
                jCheckBoxItinerariUnici.setSelected((Boolean) valoriSalvati.get("ItinerariUnici"));
            }
            if (valoriSalvati.get("Soste") != null) {
                // Stored values 0, 1 and 2 pick one of the three stop-time radio buttons; any
                // other value keeps the default chosen in initComponents.
                switch ((Integer) valoriSalvati.get("Soste")) {
                    case 0:
                        jRadioButtonDifferenzaArrPart.setSelected(true);
                        break;
                    case 1:
                        jRadioButtonTDSMinimo.setSelected(true);
                        break;
                    case 2:
                        jRadioButtonTblTDS.setSelected(true);
                        break;
                }
            }
        } catch (Exception ex) {
            System.out.println("Eccezione lettura valoriSalvati");
        }

        // setSelected does not fire action events, so the enabled state of the automatic option is
        // synchronized by hand after the restore; the placement-exceptions button needs no such
        // call because its item listener fires when the restored value changes the box.
        jCheckBoxPathMultipliSuSempliceActionPerformed(null);

        // Keys are compared without case, so two areas whose names differ only in case become one
        // list entry; for "Nord" with id 3 then "NORD" with id 7, the key stays "Nord" and maps to
        // 7.
        mapSetSimulazione = con.mapAreeSimulazione();
        conversioneNomiSetSimulazione = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (AreaSimulazione sSim : mapSetSimulazione.values()) {
            conversioneNomiSetSimulazione.put(sSim.descrizione, sSim.idArea);
        }
        mapZoneSimulazione = con.mapFileSimulazione();
        jListSetSimulazione.setCellRenderer(new CustomListCellRenderer());
        // removeAll only drops child components; the shown items come from setListData, which
        // replaces the list contents with the sorted names.
        jListSetSimulazione.removeAll();
        jListSetSimulazione.setListData(conversioneNomiSetSimulazione.keySet().toArray(new String[0]));

        setStazioniEscluseBinarioSemplice = new HashSet<>();
        // Default output charset; on Mac OS X the MacRoman charset is used instead.
        formatoOutput = "ISO-8859-1";
        if (System.getProperty("os.name").equals("Mac OS X")) {
            formatoOutput = "x-MacRoman";
        }
        // Set last, so only user changes of the code-type combo after construction update
        // tipoCodice.
        inizializzato = true;
    }

    /**
     * Required by the frame type; printing does nothing in this window.
     */
    @Override
    public void print() {
    }

    /**
     * Required by the frame type; this window has no save action of its own.
     */
    @Override
    public void save() {
    }

    /**
     * Writes every option back to the shared settings map, releases the timetable interface and
     * disposes the window; the constructor reads the same keys, so names and value types here must
     * stay in step with it.
     */
    @Override
    public void close() {
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CreaCourses");
        SalvataggiFrame.salva(this, valoriSalvati);
        // Saved as the ID rather than the description, so the constructor can find the code type
        // again even if descriptions change.
        valoriSalvati.put("TipoCodice", tipoCodice.getID());
        valoriSalvati.put("SoloOrario", jCheckBoxSoloOrario.isSelected());
        valoriSalvati.put("EsportaCommentComeKind", jCheckBoxEsportaCommentComeKind.isSelected());
        valoriSalvati.put("ComposizioneConClassifica", jCheckBoxComposizioneConClassifica.isSelected());
        valoriSalvati.put("OraDa", jTextOraDa.getText());
        valoriSalvati.put("PathMultipliSuSemplice", jCheckBoxPathMultipliSuSemplice.isSelected());
        valoriSalvati.put("AutomaticoSuSemplice", jCheckBoxAutomaticoSuSemplice.isSelected());
        valoriSalvati.put("PiazzamentiDefaultSuSempliceBinario", jCheckBoxPiazzamentiDefaultSuSempliceBinario.isSelected());
        valoriSalvati.put("PiazzamentiAlternativi", jCheckBoxPiazzamentiAlternativi.isSelected());
        valoriSalvati.put("PathPrioritaBassa", jCheckBoxPathPrioritaBassa.isSelected());
        valoriSalvati.put("TipoArrotondamento", jComboBoxTipoArrotondamento.getSelectedIndex());
        valoriSalvati.put("ArrotondamentoOrari", jTextArrotondamentoOrari.getText());
        valoriSalvati.put("Connections", jCheckBoxConnections.isSelected());
        valoriSalvati.put("Manovre", jCheckBoxManovre.isSelected());
        valoriSalvati.put("ItinerariUnici", jCheckBoxItinerariUnici.isSelected());
        // Removed first so that the key is rewritten only by the selected radio button; 0, 1 and 2
        // follow the same mapping the constructor uses to restore it.
        valoriSalvati.remove("Soste");
        if (jRadioButtonDifferenzaArrPart.isSelected()) {
            valoriSalvati.put("Soste", 0);
        }
        if (jRadioButtonTDSMinimo.isSelected()) {
            valoriSalvati.put("Soste", 1);
        }
        if (jRadioButtonTblTDS.isSelected()) {
            valoriSalvati.put("Soste", 2);
        }
        // Given back before dispose, pairing the factory call made in the constructor.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates and lays out every widget; the labels set here are placeholders that the
        // constructor replaces with localized texts.
        buttonGroupSenzaDistribuzione = new ButtonGroup();
        buttonGroupTDSMinimi = new ButtonGroup();
        jLabelTipoCodiceRailML = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        jListSetSimulazione = new JList<>();
        jScrollPane2 = new JScrollPane();
        jTextListaTreni = new JTextArea();
        jButtonEsportaCorse = new JButton();
        jTabbedPane = new JTabbedPane();
        jPanel1 = new JPanel();
        jPanel4 = new JPanel();
        jLabelArrotondamentoOrari = new JLabel();
        jComboBoxTipoArrotondamento = new JComboBox<>();
        jTextArrotondamentoOrari = new JTextField();
        jLabelArrotondamentoSecondi = new JLabel();
        jPanel6 = new JPanel();
        jCheckBoxComposizioneConClassifica = new JCheckBox();
        jCheckBoxSoloOrario = new JCheckBox();
        jLabelOraDa = new JLabel();
        jTextOraDa = new JTextField();
        jCheckBoxEsportaCommentComeKind = new JCheckBox();
        jPanel7 = new JPanel();
        jCheckBoxPathMultipliSuSemplice = new JCheckBox();
        jCheckBoxAutomaticoSuSemplice = new JCheckBox();
        jButtonEccezioniPiazzamentiDefault = new JButton();
        jCheckBoxPiazzamentiDefaultSuSempliceBinario = new JCheckBox();
        jLabelBinarioSemplice = new JLabel();
        jPanel8 = new JPanel();
        jLabelBinarioDoppio = new JLabel();
        jCheckBoxPiazzamentiAlternativi = new JCheckBox();
        jCheckBoxPathPrioritaBassa = new JCheckBox();
        jPanel2 = new JPanel();
        jCheckBoxConnections = new JCheckBox();
        jCheckBoxManovre = new JCheckBox();
        jCheckBoxItinerariUnici = new JCheckBox();
        jPanel3 = new JPanel();
        jRadioButtonDifferenzaArrPart = new JRadioButton();
        jRadioButtonTDSMinimo = new JRadioButton();
        jRadioButtonTblTDS = new JRadioButton();
        jLabelMinStopTime = new JLabel();
        jPanel5 = new JPanel();
        jCheckBoxUsaDistribuzioni = new JCheckBox();
        jButtonApriDistribuzioni = new JButton();
        jCheckBoxDistribuzioniVuote = new JCheckBox();
        jLabelSetSimulazione = new JLabel();
        jLabelListaTreni = new JLabel();
        jCheckBoxLogSuFile = new JCheckBox();

        // Closing the window does nothing by default; the window listener below routes the close
        // button through close so settings are saved.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelTipoCodiceRailML.setText("rml");

        // Every selection change calls the handler, which ignores events until the constructor has
        // finished.
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // One area at a time; export reads just the single selected value.
        jListSetSimulazione.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jListSetSimulazione);

        jScrollPane2.setBorder(BorderFactory.createEtchedBorder());

        jTextListaTreni.setColumns(20);
        jTextListaTreni.setFont(new Font("Tahoma", 0, 11)); // NOI18N
        jTextListaTreni.setRows(5);
        jScrollPane2.setViewportView(jTextListaTreni);

        jButtonEsportaCorse.setText("ec");
        jButtonEsportaCorse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEsportaCorseActionPerformed(evt);
            }
        });

        jPanel4.setBorder(BorderFactory.createEtchedBorder());

        jLabelArrotondamentoOrari.setText("jLabel1");

        jLabelArrotondamentoSecondi.setText("jLabel1");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabelArrotondamentoOrari)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                            .addComponent(jComboBoxTipoArrotondamento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jTextArrotondamentoOrari, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jLabelArrotondamentoSecondi)))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelArrotondamentoOrari)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jComboBoxTipoArrotondamento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jTextArrotondamentoOrari, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelArrotondamentoSecondi))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel6.setBorder(BorderFactory.createEtchedBorder());

        jCheckBoxComposizioneConClassifica.setText("jCheckBox1");

        jCheckBoxSoloOrario.setText("so");

        jLabelOraDa.setText("jLabel1");

        jCheckBoxEsportaCommentComeKind.setText("jCheckBox1");

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel6Layout.createSequentialGroup()
                            .addComponent(jCheckBoxSoloOrario)
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jCheckBoxEsportaCommentComeKind))
                        .addGroup(jPanel6Layout.createSequentialGroup()
                            .addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jCheckBoxComposizioneConClassifica)
                                .addGroup(jPanel6Layout.createSequentialGroup()
                                    .addComponent(jLabelOraDa)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(jTextOraDa, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel6Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jCheckBoxSoloOrario)
                        .addComponent(jCheckBoxEsportaCommentComeKind))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxComposizioneConClassifica)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel6Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelOraDa)
                        .addComponent(jTextOraDa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel7.setBorder(BorderFactory.createEtchedBorder());

        jCheckBoxPathMultipliSuSemplice.setText("path multipli su semplice");
        jCheckBoxPathMultipliSuSemplice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxPathMultipliSuSempliceActionPerformed(evt);
            }
        });

        jCheckBoxAutomaticoSuSemplice.setText("jCheckBox1");

        jButtonEccezioniPiazzamentiDefault.setText("jButton1");
        // Starts disabled and is enabled only while the default placements on single track box is
        // ticked, through its item listener.
        jButtonEccezioniPiazzamentiDefault.setEnabled(false);
        jButtonEccezioniPiazzamentiDefault.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEccezioniPiazzamentiDefaultActionPerformed(evt);
            }
        });

        jCheckBoxPiazzamentiDefaultSuSempliceBinario.setText("jCheckBox1");
        jCheckBoxPiazzamentiDefaultSuSempliceBinario.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxPiazzamentiDefaultSuSempliceBinarioItemStateChanged(evt);
            }
        });

        jLabelBinarioSemplice.setText("jLabelSemplice");

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel7Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jCheckBoxPathMultipliSuSemplice)
                        .addGroup(jPanel7Layout.createSequentialGroup()
                            .addComponent(jCheckBoxPiazzamentiDefaultSuSempliceBinario)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonEccezioniPiazzamentiDefault))
                        .addComponent(jCheckBoxAutomaticoSuSemplice)
                        .addComponent(jLabelBinarioSemplice))
                    .addContainerGap(45, Short.MAX_VALUE))
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelBinarioSemplice)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxPathMultipliSuSemplice)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxAutomaticoSuSemplice)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel7Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jCheckBoxPiazzamentiDefaultSuSempliceBinario)
                        .addComponent(jButtonEccezioniPiazzamentiDefault))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel8.setBorder(BorderFactory.createEtchedBorder());

        jLabelBinarioDoppio.setText("jLabelDoppio");

        jCheckBoxPiazzamentiAlternativi.setText("jCheckBoxPiazzamentiAlternativi");

        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel8Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel8Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabelBinarioDoppio)
                        .addComponent(jCheckBoxPiazzamentiAlternativi))
                    .addContainerGap(29, Short.MAX_VALUE))
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, jPanel8Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelBinarioDoppio)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxPiazzamentiAlternativi)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jCheckBoxPathPrioritaBassa.setText("Path multipli per priorit");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jCheckBoxPathPrioritaBassa)
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                        .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxPathPrioritaBassa)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(21, Short.MAX_VALUE))
        );

        // Tabs are added in the order tab1, tab2, tab3 and tab5, so the constructor's titles at
        // positions 0 to 3 follow this order.
        jTabbedPane.addTab("tab1", jPanel1);

        jCheckBoxConnections.setText("Connecti");

        jCheckBoxManovre.setText("Manovr");

        jCheckBoxItinerariUnici.setText("jCheckBox1");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jCheckBoxConnections)
                        .addComponent(jCheckBoxManovre)
                        .addComponent(jCheckBoxItinerariUnici))
                    .addContainerGap(381, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jCheckBoxConnections)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxManovre)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxItinerariUnici)
                    .addContainerGap(263, Short.MAX_VALUE))
        );

        jTabbedPane.addTab("tab2", jPanel2);

        buttonGroupTDSMinimi.add(jRadioButtonDifferenzaArrPart);
        // This radio button is selected by default, so the group always has one choice and export
        // always gets a stop-time mode.
        jRadioButtonDifferenzaArrPart.setSelected(true);
        jRadioButtonDifferenzaArrPart.setText("jRadioButtonDifferenzaArrPart");

        buttonGroupTDSMinimi.add(jRadioButtonTDSMinimo);
        jRadioButtonTDSMinimo.setText("jRadioButtonTDSMinimo");

        buttonGroupTDSMinimi.add(jRadioButtonTblTDS);
        jRadioButtonTblTDS.setText("jRadioButtonTblTDS");

        jLabelMinStopTime.setText("jLabel1");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jRadioButtonDifferenzaArrPart)
                        .addComponent(jRadioButtonTDSMinimo)
                        .addComponent(jRadioButtonTblTDS)
                        .addComponent(jLabelMinStopTime))
                    .addContainerGap(283, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelMinStopTime)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jRadioButtonDifferenzaArrPart)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jRadioButtonTDSMinimo)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jRadioButtonTblTDS)
                    .addContainerGap(241, Short.MAX_VALUE))
        );

        jTabbedPane.addTab("tab3", jPanel3);

        jCheckBoxUsaDistribuzioni.setText("jCheckBox usa distribuzioni");

        jButtonApriDistribuzioni.setText("jButton1");
        jButtonApriDistribuzioni.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApriDistribuzioniActionPerformed(evt);
            }
        });

        jCheckBoxDistribuzioniVuote.setText("jCheckBox1");

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel5Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel5Layout.createSequentialGroup()
                            .addComponent(jCheckBoxUsaDistribuzioni)
                            .addGap(323, 323, 323))
                        .addGroup(jPanel5Layout.createSequentialGroup()
                            .addComponent(jButtonApriDistribuzioni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGap(210, 210, 210))
                        .addGroup(jPanel5Layout.createSequentialGroup()
                            .addComponent(jCheckBoxDistribuzioniVuote)
                            .addGap(0, 0, Short.MAX_VALUE))))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel5Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jButtonApriDistribuzioni)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxUsaDistribuzioni)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxDistribuzioniVuote)
                    .addContainerGap(253, Short.MAX_VALUE))
        );

        jTabbedPane.addTab("tab5", jPanel5);

        jLabelSetSimulazione.setText("jLabel1");

        jLabelListaTreni.setText("jLabel1");

        jCheckBoxLogSuFile.setText("jCheckBox1");

        // Places the code-type row at the top, then the area list beside the option tabs with the
        // export button above them, and the train list at the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(jScrollPane2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 676, Short.MAX_VALUE)
                        .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                            .addComponent(jLabelTipoCodiceRailML, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jLabelSetSimulazione)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelListaTreni))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                    .addGap(0, 0, Short.MAX_VALUE)
                                    .addComponent(jCheckBoxLogSuFile)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(jButtonEsportaCorse))
                                .addComponent(jTabbedPane, GroupLayout.PREFERRED_SIZE, 474, Short.MAX_VALUE))))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelTipoCodiceRailML)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelSetSimulazione)
                        .addComponent(jButtonEsportaCorse)
                        .addComponent(jCheckBoxLogSuFile))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jScrollPane1)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jLabelListaTreni))
                        .addComponent(jTabbedPane))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs one export: asks for the target file, gathers the options, builds itineraries or plain
     * paths, then configures a CalcoloCourses and starts it. Nothing happens without a selected
     * area, and cancelling the file dialog stops before any computation.
     */
    private void jButtonEsportaCorseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEsportaCorseActionPerformed
        // The list text is later mapped to the area id through the case-insensitive name map.
        String stringSetSim = jListSetSimulazione.getSelectedValue();
        if (stringSetSim == null) {
            return;
        }
        // Only .xml files are offered, and the dialog opens in the folder remembered from the last
        // export or distribution file.
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogTitle(testi.getString("Corse.salvaCorse"));
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("xml");
        jfc.setFileFilter(filter);
        if (TrenoMain.defaultData.salvataggi.get("CreaCourses").get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("CreaCourses").get("Directory"));
        }
        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            String f = jfc.getSelectedFile().getPath();
            // The extension is stripped so the name can serve as a base for other files; choosing
            // "out/corse.xml" gives "out/corse", and with logging to file the log becomes
            // "out/corse-log.txt".
            if (f.endsWith(".xml")) {
                f = f.substring(0, f.length() - 4);
            }
            // Remembers the folder for the next file dialog, shared with the distribution file
            // dialog.
            TrenoMain.defaultData.salvataggi.get("CreaCourses").put("Directory", jfc.getSelectedFile().getParentFile());
            // Must run before stringSetSim is reused for the rounding text below.
            setSimulazioneSelezionato = conversioneNomiSetSimulazione.get(stringSetSim);
            // Re-reads the code type from the combo, so the export uses what is shown even if no
            // item event updated tipoCodice.
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipiCodice.getSelectedItem());
            Integer orarioInizioSimulazione;
            // An empty or non-numeric start time becomes null rather than failing the export.
            try {
                orarioInizioSimulazione = Integer.parseInt(jTextOraDa.getText());
            } catch (NumberFormatException ex) {
                orarioInizioSimulazione = null;
            }
            // The variable stringSetSim is reused here to hold the rounding combo text, which is
            // compared with the four localized rounding labels.
            TipoArrotondamento tipoArrotondamento = null;
            stringSetSim = jComboBoxTipoArrotondamento.getSelectedItem().toString();
            if (stringSetSim.equals(testi.getString("Corse.arrotondamentoNessuno"))) {
                tipoArrotondamento = TipoArrotondamento.nessuno;
            }
            if (stringSetSim.equals(testi.getString("Corse.arrotondamentoTronca"))) {
                tipoArrotondamento = TipoArrotondamento.tronca;
            }
            if (stringSetSim.equals(testi.getString("Corse.arrotondamentoArrotonda"))) {
                tipoArrotondamento = TipoArrotondamento.arrotonda;
            }
            if (stringSetSim.equals(testi.getString("Corse.arrotondamentoEccesso"))) {
                tipoArrotondamento = TipoArrotondamento.eccesso;
            }
            // The rounding field is parsed only when a mode other than none is chosen, and it must
            // then hold an integer; parseInt throws otherwise and the export does not start.
            int tempoArrotondamento = 0;
            if (tipoArrotondamento != TipoArrotondamento.nessuno) {
                tempoArrotondamento = Integer.parseInt(jTextArrotondamentoOrari.getText());
            }
            if (jCheckBoxLogSuFile.isSelected()) {
                log = new ParserLog(f + "-log.txt");
            } else {
                log = new ParserLog();
            }
            log.setVisible(true);
            //leggo treni
            Map<String, IDTreno> mapTreni = new HashMap<>();
            // The train list text is expanded into train ids; each is keyed by its train number,
            // so two ids with the same number keep only the last one.
            for (IDTreno idt : interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextListaTreni.getText())) {
                mapTreni.put(interfacciaOrario.getTreni().getNumeroTreno(idt), idt);
            }
            //calcolo itinerari
            HashMap<DatiManovra, DatiCostruzioneManovra> mapManovre = null;
            // The chosen area is looked up once here and passed both to the itinerary calculation
            // and to CalcoloCourses.
            AreaSimulazione sSim = mapSetSimulazione.get(setSimulazioneSelezionato);
            HashMap<String, String> mapCorrispondenzeTreniItinerari = null;
            Map<IDTreno, LinkedList<DatiPercorsoLocalita>> mapPercorsiRidotti = null;
            Map<IDTreno, LinkedHashSet<String>> itinerariSecondari = new HashMap<>();
            Map<Integer, DatiLocalitaFileSimulazione> mapDLZS;
            // With the timetable-only box clear, itineraries are computed for the chosen area;
            // with it ticked, the timetable path of each train is used and localities come from
            // the whole infrastructure.
            if (!jCheckBoxSoloOrario.isSelected()) {
                // Only the localities of the chosen area are described, each tied to the first
                // simulation file that contains it.
                mapDLZS = leggiLocalitaSetSimulazione(tipoCodice, sSim);
                CalcoloItinerari ci = new CalcoloItinerari(con, interfacciaOrario, log, sSim, testi, tipoCodice);
                // The main itinerary call returns the reduced paths per train and fills the
                // manoeuvre and train-to-itinerary name maps read on the next lines, so it must
                // run before them.
                mapPercorsiRidotti = ci.calcolaItinerarioPrincipale(mapTreni, jCheckBoxPathPrioritaBassa.isSelected(), jCheckBoxConnections.isSelected(), jCheckBoxManovre.isSelected(), jCheckBoxPiazzamentiDefaultSuSempliceBinario.isSelected(), jCheckBoxItinerariUnici.isSelected(), mapDLZS, setStazioniEscluseBinarioSemplice, formatoOutput);
                mapManovre = ci.mapManovre;
                mapCorrispondenzeTreniItinerari = ci.mapCorrispondenzeNomiTrenoItinerario;
                // Each optional pass below adds secondary itineraries per train into one map; its
                // set of paths keeps insertion order and drops duplicates, so crossing paths "P1",
                // "P2" followed by alternative placements "P2", "P3" give "P1", "P2", "P3".
                if (jCheckBoxPathMultipliSuSemplice.isSelected()) {
                    // Only trains that received a main itinerary are asked for crossing
                    // itineraries; the automatic option is passed on as given.
                    Map<IDTreno, LinkedHashSet<String>> temp = ci.calcolaItinerariIncrocio(mapPercorsiRidotti.keySet(), jCheckBoxAutomaticoSuSemplice.isSelected());
                    if (temp != null) {
                        for (Map.Entry<IDTreno, LinkedHashSet<String>> eil : temp.entrySet()) {
                            IDTreno idTreno = eil.getKey();
                            LinkedHashSet<String> listaPath = temp.get(idTreno);
                            // A train already present has the new paths added to its existing set;
                            // otherwise the set returned by the calculation is stored as it is and
                            // may be extended by later passes.
                            if (itinerariSecondari.containsKey(idTreno)) {
                                LinkedHashSet<String> listaPathEsistenti = itinerariSecondari.get(idTreno);
                                listaPathEsistenti.addAll(listaPath);
                            } else {
                                itinerariSecondari.put(idTreno, listaPath);
                            }
                        }
                    } else {
                        // A null result is only logged, and the export goes on without crossing
                        // itineraries.
                        log.addEvent(testi.getString("Corse.nullItinerariSecondari"));
                    }
                }
                // Alternative placements on double track are computed for the same set of trains
                // and merged the same way.
                if (jCheckBoxPiazzamentiAlternativi.isSelected()) {
                    Map<IDTreno, LinkedHashSet<String>> temp = ci.calcolaPiazzamentiAlternativi(mapPercorsiRidotti.keySet());
                    if (temp != null) {
                        for (Map.Entry<IDTreno, LinkedHashSet<String>> eil : temp.entrySet()) {
                            IDTreno idTreno = eil.getKey();
                            LinkedHashSet<String> listaPath = eil.getValue();
                            if (itinerariSecondari.containsKey(idTreno)) {
                                LinkedHashSet<String> listaPathEsistenti = itinerariSecondari.get(idTreno);
                                listaPathEsistenti.addAll(listaPath);
                            } else {
                                itinerariSecondari.put(idTreno, listaPath);
                            }
                        }
                    } else {
                        log.addEvent(testi.getString("Corse.nullItinerariSecondari"));
                    }
                }
                // Low-priority paths are merged too; a null result here is skipped without a log
                // entry.
                if (jCheckBoxPathPrioritaBassa.isSelected()) {
                    Map<IDTreno, LinkedHashSet<String>> temp = ci.calcolaItinerariPrioritaBassa();
                    if (temp != null) {
                        for (Map.Entry<IDTreno, LinkedHashSet<String>> eils : temp.entrySet()) {
                            if (itinerariSecondari.containsKey(eils.getKey())) {
                                LinkedHashSet<String> ls = itinerariSecondari.get(eils.getKey());
                                ls.addAll(eils.getValue());
                            } else {
                                itinerariSecondari.put(eils.getKey(), eils.getValue());
                            }
                        }
                    }
                }

                //salvataggio percorsi
                ci.salva(f);
            } else {
                // Timetable-only mode: no itinerary file is written and the manoeuvre and name
                // maps stay null for CalcoloCourses.
                mapDLZS = leggiLocalitaSetSimulazione(tipoCodice, null);
                // Each train's path is taken unchanged from the timetable, so no trains are
                // dropped as in the itinerary case.
                mapPercorsiRidotti = new HashMap<>();
                for (IDTreno idTreno : mapTreni.values()) {
                    LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                    mapPercorsiRidotti.put(idTreno, percorso);
                }
            }
            // The course writer is configured through its fields before start; every assignment
            // below must happen before the call that starts it.
            CalcoloCourses cc = new CalcoloCourses(trenoBase, interfacciaOrario, con, log, testi, mapDLZS, formatoOutput, sSim);
            cc.file = f;
            cc.esportaCommentComeKind = jCheckBoxEsportaCommentComeKind.isSelected();
            cc.mapPercorsiRidotti = mapPercorsiRidotti;
            cc.orarioInizioSimulazione = orarioInizioSimulazione;
            cc.tipoRailML = tipoCodice;
            cc.itinerariSecondari = itinerariSecondari;
            cc.calcolaConnections = jCheckBoxConnections.isSelected();
            cc.mapManovre = mapManovre;
            cc.mapCorrispondenzeTreniItinerari = mapCorrispondenzeTreniItinerari;
            // Minimum stop times come from the timetable interface whichever stop-time mode is
            // chosen.
            cc.tdsMinimi = interfacciaOrario.getPerditempi().getDatiTDSMinimi();
            cc.composizioneConClassifica = jCheckBoxComposizioneConClassifica.isSelected();
            cc.tipoArrotondamento = tipoArrotondamento;
            cc.tempoArrotondamento = tempoArrotondamento;
            // Stop-time mode: 1 for the arrival and departure difference, 2 for the minimum stop
            // time, 3 for the stop-time table.
            cc.calcoloTDSMin = 1;
            if (jRadioButtonTDSMinimo.isSelected()) {
                cc.calcoloTDSMin = 2;
            }
            if (jRadioButtonTblTDS.isSelected()) {
                cc.calcoloTDSMin = 3;
            }
            // If any step of the distribution setup throws, for instance when the box is ticked
            // but no distribution file was opened and mapTreniGruppo is still null, the exception
            // is logged and the export continues without manual distributions.
            try {
                if (jCheckBoxUsaDistribuzioni.isSelected()) {
                    cc.distribuzioniManuali = true;
                    cc.mapDistribuzioniOnPeak = mapDistribuzioniOnPeak;
                    cc.mapDistribuzioniOffPeak = mapDistribuzioniOffPeak;
                    cc.arrotondamento = arrotondamento;
                    cc.mapGruppi = mapGruppi;
                    cc.mapTrenoGruppo = new HashMap<>();
                    cc.distribuzioniFake = jCheckBoxDistribuzioniVuote.isSelected();
                    // Train numbers from the distribution file are matched against the trains in
                    // the current list; a number without a group or without a matching train is
                    // reported and left out.
                    Iterator<String> iString = mapTreniGruppo.keySet().iterator();
                    while (iString.hasNext()) {
                        String numeroTreno = iString.next();
                        Integer idGruppo = mapTreniGruppo.get(numeroTreno);
                        IDTreno idTreno = mapTreni.get(numeroTreno);

                        if (idGruppo == null || idTreno == null) {
                            System.out.println("errore");
                        } else {
                            cc.mapTrenoGruppo.put(idTreno, idGruppo);
                        }
                    }
                    // Version 1 files supply stop-delay data here; version 2 files supply an empty
                    // map.
                    cc.mapDatiRitardiSoste = mapDatiRitardiSoste;
                }
            } catch (Exception ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                cc.distribuzioniManuali = false;
            }
            // Called last, once every field of the course writer is set.
            cc.start();
        }
    }//GEN-LAST:event_jButtonEsportaCorseActionPerformed

    /**
     * Keeps tipoCodice in step with the combo once the window is initialized; during construction
     * the constructor sets it itself.
     */
    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
        if (inizializzato) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipiCodice.getSelectedItem());
        }
    }//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

    /**
     * Opens a distribution file; the work is in apriDistribuzioni.
     */
    private void jButtonApriDistribuzioniActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApriDistribuzioniActionPerformed
        apriDistribuzioni();
    }//GEN-LAST:event_jButtonApriDistribuzioniActionPerformed

    /**
     * Loads a distribution file and locks the window to it: the train list and area come from the
     * file and both widgets are disabled, and nothing in this class enables them again. Errors
     * while reading are logged and leave the previous data in place or partly replaced.
     */
    private void apriDistribuzioni() {
        JFileChooser jfc = new JFileChooser();
        // Unlike the export dialog, the all-files filter stays available next to the distribution
        // filter.
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("Corse.apriFileDistribuzioni"));
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("distr");
        jfc.setFileFilter(filter);
        // Starts in the folder remembered from the last export or distribution file, and stores
        // the new one.
        if (TrenoMain.defaultData.salvataggi.get("CreaCourses").get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("CreaCourses").get("Directory"));
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();
            TrenoMain.defaultData.salvataggi.get("CreaCourses").put("Directory", jfc.getSelectedFile().getParentFile());
            try {
                DistribuzioniXML distribuzioniXML = new DistribuzioniXML(f);
                String treni = "";
                // The file version picks the reader: 1 is read by DistribuzioniXML itself, 2 is
                // reopened with DistribuzioniXMLV2, and any other value only shows a warning.
                int fileVersion = distribuzioniXML.getFileVersion();
                switch (fileVersion) {
                    case 1:
                        mapTreniGruppo = distribuzioniXML.apriListeTreni();
                        // Train numbers are sorted with the train number comparator and joined
                        // with ", " only between items, so three numbers A, B, C give "A, B, C".
                        LinkedList<String> temp = new LinkedList<>(mapTreniGruppo.keySet());
                        Collections.sort(temp, new ComparatoreNumeroTreno());
                        for (Iterator<String> iString = temp.iterator(); iString.hasNext();) {
                            treni += iString.next();
                            if (iString.hasNext()) {
                                treni += ", ";
                            }
                        }
                        jTextListaTreni.setText(treni);
                        // The train list is disabled so the exported trains match the groups in
                        // the file.
                        jTextListaTreni.setEnabled(false);
                        mapDistribuzioniOnPeak = distribuzioniXML.apriDatiDistribuzioni("onPeak");
                        mapDistribuzioniOffPeak = distribuzioniXML.apriDatiDistribuzioni("offPeak");
                        arrotondamento = distribuzioniXML.apriArrotondamento();
                        // Stop delays are read for the code type in use when the file is opened.
                        mapDatiRitardiSoste = distribuzioniXML.apriRitardiSosta(null, tipoCodice.getID());
                        mapGruppi = new HashMap<>();
                        for (DatiGruppo dg : distribuzioniXML.apriGruppi()) {
                            mapGruppi.put(dg.idGruppo, dg);
                        }
                        // The area named in the file is selected; setSelectedValue selects nothing
                        // if that name is not in the list, and export then stops at its null
                        // check.
                        String setSimulazione = distribuzioniXML.apriSetSimulazione();
                        jListSetSimulazione.clearSelection();
                        jListSetSimulazione.setSelectedValue(setSimulazione, true);
                        jListSetSimulazione.setEnabled(false);
                        // Loading a file also ticks the use-distributions box, so the next export
                        // uses this data unless the user clears it.
                        jCheckBoxUsaDistribuzioni.setSelected(true);
                        break;
                    // Version 2 data is read with the V2 reader, and its groups are copied into
                    // DatiGruppo objects so export handles both versions alike.
                    case 2:
                        DistribuzioniXMLV2 distribuzioniXML2 = new DistribuzioniXMLV2(f, testi);
                        mapTreniGruppo = distribuzioniXML2.apriListeTreni();
                        LinkedList<String> temp2 = new LinkedList<>(mapTreniGruppo.keySet());
                        Collections.sort(temp2, new ComparatoreNumeroTreno());
                        for (Iterator<String> iString = temp2.iterator(); iString.hasNext();) {
                            treni += iString.next();
                            if (iString.hasNext()) {
                                treni += ", ";
                            }
                        }
                        jTextListaTreni.setText(treni);
                        jTextListaTreni.setEnabled(false);
                        mapDistribuzioniOnPeak = distribuzioniXML2.apriDatiDistribuzioni("onPeak");
                        mapDistribuzioniOffPeak = distribuzioniXML2.apriDatiDistribuzioni("offPeak");
                        arrotondamento = distribuzioniXML2.leggiArrotondamento();
                        // The version 2 file supplies no stop delays here, so an empty map
                        // replaces any from a previous file.
                        mapDatiRitardiSoste = new HashMap<>();
                        mapGruppi = new HashMap<>();
                        for (DatiGruppoTreni dg : distribuzioniXML2.leggiGruppi()) {
                            DatiGruppo dg1 = new DatiGruppo();
                            dg1.colore = dg.colore;
                            dg1.idGruppo = dg.idGruppo;
                            dg1.nome = dg.nome;
                            mapGruppi.put(dg.idGruppo, dg1);
                        }
                        jListSetSimulazione.clearSelection();
                        jListSetSimulazione.setSelectedValue(distribuzioniXML2.leggiSetSimulazione(), true);
                        jListSetSimulazione.setEnabled(false);
                        jCheckBoxUsaDistribuzioni.setSelected(true);
                        break;
                    // Unknown versions leave all previously loaded distribution data and widget
                    // states unchanged.
                    default:
                        TrenoOptionPane.showMessageDialog(this, testi.getString("Corse.erroreLetturaFile"), JOptionPane.WARNING_MESSAGE);
                        break;
                }
            } catch (Exception ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The close button goes through close so settings are saved and the timetable interface
     * released.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * The automatic option is meaningful only with multiple paths on single track, so it is
     * enabled exactly when that box is ticked; the constructor calls this with a null event.
     */
    private void jCheckBoxPathMultipliSuSempliceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxPathMultipliSuSempliceActionPerformed
        jCheckBoxAutomaticoSuSemplice.setEnabled(jCheckBoxPathMultipliSuSemplice.isSelected());
    }//GEN-LAST:event_jCheckBoxPathMultipliSuSempliceActionPerformed

    /**
     * Opens the station selection with the localities named in the current code type and the
     * current exclusions.
     */
    private void jButtonEccezioniPiazzamentiDefaultActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEccezioniPiazzamentiDefaultActionPerformed
        tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipiCodice.getSelectedItem());
        Map<String, Integer> mapNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        // The code type is re-read from the combo first, so the locality names match the current
        // selection.
        SelezioneStazioni ss = new SelezioneStazioni(this, con, testi, mapNomiLocalita, setStazioniEscluseBinarioSemplice);
        ss.setVisible(true);
        // A null result from the dialog keeps the previous exclusions; otherwise the dialog's set
        // replaces them.
        if (ss.setStazioniUsate != null) {
            setStazioniEscluseBinarioSemplice = ss.setStazioniUsate;
        }
    }//GEN-LAST:event_jButtonEccezioniPiazzamentiDefaultActionPerformed

    /**
     * The exceptions button follows this box, enabled only while it is ticked.
     */
    private void jCheckBoxPiazzamentiDefaultSuSempliceBinarioItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxPiazzamentiDefaultSuSempliceBinarioItemStateChanged
        jButtonEccezioniPiazzamentiDefault.setEnabled(jCheckBoxPiazzamentiDefaultSuSempliceBinario.isSelected());
    }//GEN-LAST:event_jCheckBoxPiazzamentiDefaultSuSempliceBinarioItemStateChanged

    /**
     * Builds locality descriptions for export: with no area, every locality of the infrastructure;
     * with an area, only the ids it lists, looked up in the infrastructure map.
     */
    private Map<Integer, DatiLocalitaFileSimulazione> leggiLocalitaSetSimulazione(IDatiTipoCodice tipoCodice, AreaSimulazione areaSim) {
        if (areaSim == null) {
            return leggiLocalitaSetSimulazioneP(tipoCodice, interfacciaOrario.getInfrastruttura().mapLocalita().values());
        } else {
            Set<DatiLocalita> setDL = new HashSet<>();
            Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
            for (int idLoc : areaSim.localitaComprese) {
                setDL.add(mapLocalita.get(idLoc));
            }
            return leggiLocalitaSetSimulazioneP(tipoCodice, setDL);
        }
    }

    /**
     * For each locality, copies id, type and the description in the given code type, and ties it
     * to a simulation file; the result is keyed by locality id, so a repeated locality is stored
     * once.
     */
    private Map<Integer, DatiLocalitaFileSimulazione> leggiLocalitaSetSimulazioneP(IDatiTipoCodice tipoCodice, Collection<DatiLocalita> localitaComprese) {
        Map<Integer, DatiLocalitaFileSimulazione> ret = new HashMap<>();
        for (DatiLocalita dl : localitaComprese) {
            DatiLocalitaFileSimulazione dlfs = new DatiLocalitaFileSimulazione();
            dlfs.idLocalita = dl.getID();
            dlfs.tipoLocalita = dl.getTipo();
            dlfs.descrizione = dl.getDescrizione(tipoCodice);
            // Only the first file in the map's iteration order that contains the locality is kept,
            // because later matches are skipped once the file id is positive.
            for (FileSimulazione fSim : mapZoneSimulazione.values()) {
                if (dlfs.idFileSimulazione <= 0 && fSim.localitaComprese.contains(dl.getID())) {
                    dlfs.idFileSimulazione = fSim.idFile;
                    dlfs.descizioneZonaSim = fSim.descrizione;
                }
            }
            ret.put(dl.getID(), dlfs);
        }
        return ret;
    }

    /**
     * Timetable refresh notifications are received but cause no update in this window.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    /**
     * Required by the window interface; this window has no save button to update.
     */
    @Override
    public void aggiornaBottoneSalva() {

    }

    /**
     * Replaces the train list with the text sent by another window, even while the list is
     * disabled after a distribution file was loaded.
     */
    @Override
    public void updateTrainsList(String trainsList) {
        jTextListaTreni.setText(trainsList);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroupSenzaDistribuzione;
    /**
     * Groups the three stop-time radio buttons so that exactly one is selected.
     */
    private ButtonGroup buttonGroupTDSMinimi;
    private JButton jButtonApriDistribuzioni;
    private JButton jButtonEccezioniPiazzamentiDefault;
    private JButton jButtonEsportaCorse;
    private JCheckBox jCheckBoxAutomaticoSuSemplice;
    private JCheckBox jCheckBoxComposizioneConClassifica;
    private JCheckBox jCheckBoxConnections;
    private JCheckBox jCheckBoxDistribuzioniVuote;
    private JCheckBox jCheckBoxEsportaCommentComeKind;
    private JCheckBox jCheckBoxItinerariUnici;
    private JCheckBox jCheckBoxLogSuFile;
    private JCheckBox jCheckBoxManovre;
    private JCheckBox jCheckBoxPathMultipliSuSemplice;
    private JCheckBox jCheckBoxPathPrioritaBassa;
    private JCheckBox jCheckBoxPiazzamentiAlternativi;
    private JCheckBox jCheckBoxPiazzamentiDefaultSuSempliceBinario;
    private JCheckBox jCheckBoxSoloOrario;
    private JCheckBox jCheckBoxUsaDistribuzioni;
    private JComboBox<String> jComboBoxTipiCodice;
    private JComboBox<String> jComboBoxTipoArrotondamento;
    private JLabel jLabelArrotondamentoOrari;
    private JLabel jLabelArrotondamentoSecondi;
    private JLabel jLabelBinarioDoppio;
    private JLabel jLabelBinarioSemplice;
    private JLabel jLabelListaTreni;
    private JLabel jLabelMinStopTime;
    private JLabel jLabelOraDa;
    private JLabel jLabelSetSimulazione;
    private JLabel jLabelTipoCodiceRailML;
    private JList<String> jListSetSimulazione;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JRadioButton jRadioButtonDifferenzaArrPart;
    private JRadioButton jRadioButtonTDSMinimo;
    private JRadioButton jRadioButtonTblTDS;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTabbedPane jTabbedPane;
    private JTextField jTextArrotondamentoOrari;
    private JTextArea jTextListaTreni;
    private JTextField jTextOraDa;
    // End of variables declaration//GEN-END:variables
}
