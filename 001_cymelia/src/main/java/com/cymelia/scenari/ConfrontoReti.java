/*
 * Compares the scenario open in the program with a second one picked in a combo box, and turns
 * every difference into a localized message, a severity colour and a short text on the elements
 * involved. Pressing OK or Enter starts a thread and shows a progress dialog. confronta then loads
 * arcs, localities, lines, depots and progressive changes through DBConnector. It matches
 * second-scenario localities, lines, arcs, tracks and platforms to first-scenario ones, and runs
 * the comparisons in a fixed order, because each step reads maps that earlier steps fill. Messages
 * collect in output. setColoreLocalita and setColoreArco keep the most severe colour per element,
 * and aggiungiCommentoLocalita and aggiungiCommentoArco copy each short text onto both members of
 * a matched pair.
 */
package com.cymelia.scenari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CoordinateMatrice;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.layoutStazione.Arco;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCommentoLinea;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiRango;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

// Network comparison window: compares the line comments of two scenarios' arcs and the depot sets of their
// localities, and collects the resulting messages and colouring.
/**
 * Frame that compares two scenarios. Localities and lines are matched when they share a
 * description for any code type. The result is a list of readable differences plus colours and
 * comments on unmatched elements.
 * <p>
 * Window that compares the networks of two scenarios. The correspondence maps always go from a
 * second-scenario id (key) to a first-scenario id (value). Lookups from the first scenario's side
 * must therefore search values, not keys.
 * <p>
 * Compares two scenarios of the same network. Track ids of the second scenario are mapped to the
 * first through mapCorrispondenzeBinari, and platform ids through mapCorrispondenzeMarciapiedi;
 * both maps and mapIdLocalitaDatiBinario must be filled before any comparison runs.
 * <p>
 * Confronta i marciapiedi e gli archi di due scenari per le stazioni
 * corrispondenti e registra le differenze trovate.
 */
@SuppressWarnings("serial")
public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Supplies the id of the scenario open in the program, which becomes idScenario1, and the main
     * connection that DBConnector wraps.
     */
    TrenoBase trenoBase;
    /**
     * Obtained from InterfacciaOrarioFactory with this frame as owner in the constructor, and
     * given back in annulla or close. Code types, arc types, locality types and ranks are all read
     * through it.
     */
    private InterfacciaOrario interfacciaOrario;


	//********** VARIABILI PER TRADUZIONI ***************************************************************************/
	public ResourceBundle testi = null;

    /**
     * Scenario id to scenario name, built by inverting the name-to-id map returned by
     * con.leggiScenari(). Every message uses it to print the names of idScenario1 and idScenario2.
     */
    TreeMap<Integer,String> mapScenari=null;
    /**
     * Created in the constructor over the main program connection. Every database read of a
     * comparison goes through it.
     */
    DBConnector con = null;
    /**
     * Set when no other scenario exists to compare with. setVisible then calls close instead of
     * showing the frame, and close disposes it without saving frame values.
     */
    private boolean chiudiForzatamente = false;
    /**
     * True from the start of ok() until the progress dialog's setVisible returns, so a second OK
     * or Enter in that time returns at once. annullaConfronto also reads and clears it.
     */
    boolean confrontoAvviato = false;
    /**
     * Recreated by each ok(). confrontaLocalita() advances the progress bar through this field,
     * while confronta sets the maximum on its jdcs argument, so both must refer to the same
     * dialog.
     */
    JDialogConfrontoReti jDialogConfrontoScenari = null;

    /**
     * Thread started by ok() for each comparison; annullaConfronto interrupts it.
     */
    ThreadConfronto tc = null;
	/**
	 * idScenario del primo scenario.
	 */
	Integer idScenario1 = null;
	/**
	 * idScenario del secondo scenario.
	 */
	Integer idScenario2 = null;

    /**
     * Next value for the progress bar. confronta sets it back to zero, and confrontaLocalita()
     * advances it once per matched locality pair in each of its two pair loops.
     */
    int progresso = 0;
	
	/**
	 * Mappa contenente i Tipi di codice associati alla chiave idTipoCodice.
	 */
	public Map<Integer, DatiTipoCodice> mapTipiCodice = new HashMap<Integer, DatiTipoCodice>();
    
    /**
     * Filled by confrontaLocalita() when two localities share a non-null description for some code
     * type. Several second-scenario ids can point to the same first-scenario id, so a scan of the
     * values may find more than one key.
     */
    Map<Integer,Integer> mapCorrispondenzeLocalita=new HashMap<>(); /// id scenario 2 => id scenario 1
	
	
	/**
	 * Mappa contenente le corrispondenze tra gli archi, chiave idArco del secondo scenario, valore idArco del primo scenario
	 */
	Map<Integer, Integer> mapCorrispondenzeArchi = new HashMap<Integer, Integer>();

    /**
     * Second-scenario line id to first-scenario line id, filled by caricaLinee with the
     * shared-description rule used for localities. A first-scenario line counts as matched when it
     * appears among the values.
     */
    Map<Integer, Integer> mapCorrispondenzeLinee = new HashMap<Integer, Integer>();

	// Corrispondenze
	Map<Integer, Integer> mapCorrispondenzeBinari = new HashMap<Integer, Integer>();

	// Corrispondenze vecchi-nuovi id marciapiedi
	Map<Integer, Integer> mapCorrispondenzeMarciapiedi = new HashMap<Integer, Integer>();
    Map<Integer, Integer> mapCorrispondenzeMatriciStazione = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeItinerariStazione = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeItinerariBivio = new HashMap<>();
    /*Queste mappe contengono la corrispondenza tra l'id Scenario1 e il colore associato nell'output*/
    Map<Integer, Color> mapIdLocalitaColori = new HashMap<>();
    /**
     * Arc id to the colour of its most severe finding, written only through setColoreArco. Arc ids
     * of both scenarios go into this one map.
     */
    Map<Integer, Color> mapIdArcoColori = new HashMap<>();

    /*Questi set contengono gli id degli archi e delle localita' per i quali non ho trovato correlazioni tra due scenari*/
    Set<Integer> archi1SenzaCorrispondenze = new HashSet<>();
    Set<Integer> archi2SenzaCorrispondenze = new HashSet<>();
    /**
     * Filled by the unmatched-locality loops of confrontaLocalita(). The first set holds
     * first-scenario ids that no key maps to; the second holds second-scenario ids that are not
     * keys.
     */
    Set<Integer> localita1SenzaCorrispondenze = new HashSet<>();
    Set<Integer> localita2SenzaCorrispondenze = new HashSet<>();

    /*Queste mappe a due livelli contengono tipo codice e idscenario; se lo scenario corrisponde allo scenario analizzato allora contiene una mappa
    tipo id - id modificato con uno zero davanti (serve per l'ordinamento sul tipo id nella jtable)*/
    Map<Integer, Map<Integer, String>> mapTipoCodiceNomiLocalitaScenarioCorrente = new HashMap<>();
    Map<Integer, Map<Integer, String>> mapTipoCodiceNomiLineeScenarioCorrente = new HashMap<>();
    Map<Integer, Map<Integer, String>> mapTipoCodiceNomiArchiScenarioCorrente = new HashMap<>();

    /*mappa idArco-Tipo Commento-Commento*/
    Map<Integer, HashMap<Integer, DatiCommentoLinea>> mapIdArcoCommentiLinea = new HashMap<>();
    Map<Integer, DatiTipoDiLocalita> mapDatiTipoDiLocalita = new HashMap<>();

	/**
	 * insiemi di DatiArco, associati alla chiave idLocalita.
	 */
	Map<Integer, Set<DatiArco>> mapIdLocalitaArchi = new HashMap<Integer, Set<DatiArco>>();
    
    /**
     * Localities per scenario id, each keyed by locality id. confronta loads a scenario only when
     * it is absent, so entries are reused across runs; dataRefreshed removes the entry of
     * idScenario1 when the infrastructure changes.
     */
    Map<Integer, Map<Integer, DatiLocalita>> mapIdScenarioDatiLocalita=new HashMap<>();

    /**
     * Arcs per scenario id, keyed by arc id. Unlike localities and lines, confronta reads both
     * scenarios again on every run.
     */
    Map<Integer,Map<Integer,DatiArco>> mapIdScenarioDatiArco = new HashMap<>();
    /**
     * Lines per scenario id, keyed by line id, cached across runs in the same way as localities.
     */
    Map<Integer, Map<Integer, DatiLinea>> mapIdScenarioDatiLinea = new HashMap<>();
    /**
     * Line id to the arcs of its outbound walk from origin to destination, in travel order.
     * getKmPointSuLinea and creaListaCambiProgressiveSuArchi count positions along this list, and
     * confrontaLinee uses its keys to tell lines that have ends from lines that have none.
     */
    Map<Integer, LinkedList<DatiArco>> mapLineaListaArchiAndata = new HashMap<>();
    /**
     * Line id to the arcs of the walk from destination back to origin, built next to the outbound
     * list by creaListaArchiLineaOrdinati.
     */
    Map<Integer, LinkedList<DatiArco>> mapLineaListaArchiRitorno = new HashMap<>();
    /**
     * Line id to its progressive-change records. caricaLinee reads them again for every line of
     * both scenarios on each run.
     */
    Map<Integer, LinkedList<DatiLineaProgressive>> mapLineeCambiProgressiva = new HashMap<>();
    /**
     * Arc id to the progressive changes that fall on that arc, keyed by the change point. The
     * TreeMap makes lastEntry return the change with the highest point, which getKmPointSuLinea
     * relies on.
     */
    Map<Integer, TreeMap<Integer, DatiLineaProgressive>> mapCambiProgressivaArco = new HashMap<>();
    /**
     * Locality id to its tracks ordered by position. caricaBinari pairs the tracks of two matched
     * localities by their rank in this order.
     */
    HashMap<Integer, TreeMap<Integer, DatiBinario>> mapIdLocalitaPosizioneBinari = new HashMap<>();
    /**
     * The same position ordering for platforms, used by caricaMarciapiedi to pair them by rank.
     */
    HashMap<Integer, TreeMap<Integer, DatiMarciapiede>> mapIdLocalitaPosizioneMarciapiedi = new HashMap<>();

	// Sulla base dell'idLocalita carico tutti i datiBinario
	// Dati
	Map<Integer, Map<Integer, DatiBinario>> mapIdLocalitaDatiBinario = new HashMap<Integer, Map<Integer, DatiBinario>>();
    /**
     * Locality id to its platforms keyed by platform id, for both scenarios in one map.
     * caricaMarciapiedi adds empty maps for matched localities without platforms.
     */
    Map<Integer,Map<Integer, DatiMarciapiede>> mapIdLocalitaDatiMarciapiede = new HashMap<>();

	
	/**
	 * mappa di mappe di DatiArcoLocalita, associata alla chiave idLocalita, seconda chiave idArco
	 */
	Map<Integer, Map<Integer, DatiArcoLocalita>> mapIdLocalitaDatiArcoLocalita = new HashMap<Integer, Map<Integer, DatiArcoLocalita>>();

	/**
	 * mappa di mappe di Arco, associata alla chiave idlocalita, seconda chiave idArco
	 */
	Map<Integer, Map<Integer, Arco>> mapIdLocalitaIdArcoArco = new HashMap<Integer, Map<Integer, Arco>>();
    /**
     * Locality id to its station matrix, for both scenarios. A locality with no entry has no
     * matrix, and confrontaMatriciStazione reports that when the other side has one.
     */
    Map<Integer, MatriciStazione> mapIdLocalitaMatriciStazione = new HashMap<>();

    // key: idLocalita - value: insieme dei depositi della localita
    Map<Integer, HashSet<Integer>> mapIdLocalitaDepositi = new HashMap<>();
    
    /**
     * Line id to its progressive changes, cached by caricaLinee for matched lines only and read by
     * confrontaLinee. Nothing clears it, so a line already present is not read again on later
     * runs.
     */
    Map<Integer,List<DatiLineaProgressive>> mapIdLineaProgressive=new HashMap<Integer,List<DatiLineaProgressive>>();
    /**
     * Arc types by id, read in the constructor and again when dataRefreshed reports changed common
     * data.
     */
    Map<Integer, DatiTipoDiArco> mapDatiTipoDiArco;
    
    /**
     * Every message of a run. The case-insensitive comparator sorts messages alphabetically, not
     * in the order they are found, and keeps one copy of texts that differ only in letter case.
     * ok() clears it before each run.
     */
    TreeSet<String> output=new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Locality id, of either scenario, to the sorted set of short texts written by
     * aggiungiCommentoLocalita.
     */
    Map<Integer, TreeSet<String>> mapCommentiLocalita = new HashMap<>();
    /**
     * Arc id, of either scenario, to the sorted set of short texts written by
     * aggiungiCommentoArco.
     */
    Map<Integer, TreeSet<String>> mapCommentiArchi = new HashMap<>();

    /**
     * One colour per severity level; the static block below pairs each with its priority number.
     */
    public static Color COLORE_VERY_HIGH_IMPACT = new Color(255, 0, 0); //rosso
    public static Color COLORE_HIGH_IMPACT = new Color(255, 192, 0); //giallo scuro
    public static Color COLORE_MEDIUM_IMPACT = new Color(255, 255, 0); //giallo
    public static Color COLORE_LOW_IMPACT = new Color(0, 176, 80); //verde
    public static Color COLORE_VERY_LOW_OR_NONE_IMPACT = new Color(0, 176, 240); //azzurro
    public static Color COLORE_OTHER_NA = new Color(112, 48, 160); //viola chiaro
	
	static int VERY_HIGH_IMPACT_PRIORITY = 1; // priorità che vogliamo dare a un errore bloccante
    /**
     * Lower numbers are more severe. setColoreLocalita and setColoreArco replace an element's
     * colour only with one whose priority number is lower.
     */
    static int HIGH_IMPACT_PRIORITY = 2;
    static int MEDIUM_IMPACT_PRIORITY = 3;

	/**
	 * Levels 1 through 6 are the only keys of MAP_PRIORITA_COLORI, so only these values may be
	 * passed as a priority.
	 */
	static int LOW_IMPACT_PRIORITY = 4;
    static int VERY_LOW_IMPACT_PRIORITY = 5;
	static int OTHER_NA_PRIORITY = 6; // priorità dell'ultimo tipo di errore possibile

    static {
        // Static initializers run in textual order, so the colour and priority fields declared
        // above already hold their values when this map is filled. The map is then wrapped
        // read-only.
        Map<Integer, Color> aMap = new HashMap<>();
        aMap.put(VERY_HIGH_IMPACT_PRIORITY, COLORE_VERY_HIGH_IMPACT);
        aMap.put(HIGH_IMPACT_PRIORITY, COLORE_HIGH_IMPACT);
        aMap.put(MEDIUM_IMPACT_PRIORITY, COLORE_MEDIUM_IMPACT);
        aMap.put(LOW_IMPACT_PRIORITY, COLORE_LOW_IMPACT);
        aMap.put(VERY_LOW_IMPACT_PRIORITY, COLORE_VERY_LOW_OR_NONE_IMPACT);
        aMap.put(OTHER_NA_PRIORITY, COLORE_OTHER_NA);
        MAP_PRIORITA_COLORI = Collections.unmodifiableMap(aMap);
    }
    /**
     * Assigned by the static block above. The declaration has no initializer, so it does not
     * overwrite that value; giving it one would replace the map built there.
     */
    public static Map<Integer, Color> MAP_PRIORITA_COLORI;

    /**
     * Ranks by id, read in the constructor and again after changed common data.
     */
    Map<Integer, DatiRango> mapRanghi;

    /**
     * Builds only the Swing components. testi, con, interfacciaOrario and the common-data maps
     * stay null, so the comparison methods cannot run on an instance made this way.
     */
    public ConfrontoReti() {
        initComponents();
    }

    /**
     * Prepares the chooser: loads the texts, restores saved frame values, binds Enter to ok(),
     * reads the common data and lists every scenario except the open one. With no other scenario
     * it disables OK and marks the frame for forced closing instead of showing it.
     */
    public ConfrontoReti(TrenoBase tb) {
        trenoBase = tb;
        // The open scenario is always the first side of a comparison; the combo box supplies the
        // second.
        idScenario1 = tb.datiScenario.idScenario;
        try {
            // The process exits when the bundle is missing or its VersioneProgramma text differs
            // from the running program's version. This happens before any component exists.
            testi = ResourceBundle.getBundle("com.cymelia.scenari.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        initComponents();
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // Button and label texts replace the placeholders that initComponents set.
        jButtonOk.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jLabelScenario.setText(testi.getString("ConfrontaScenari.scenario"));
        setTitle(testi.getString("ConfrontaScenari.titolo"));
        // The saved-values map under ConfrontaScenari is created on first use. This way
        // SalvataggiFrame always gets a map to load from here and to save into in annulla.
        if (TrenoMain.defaultData.salvataggi.get("ConfrontaScenari") == null) {
            TrenoMain.defaultData.salvataggi.put("ConfrontaScenari", new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontaScenari");
        SalvataggiFrame.carica(this, valoriSalvati);
        // Enter runs the same ok() as the OK button, so the re-entry guard in ok() covers both.
        Action enterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        };
        // The connector is built on the connection of the main program. The scenario list below
        // and every later database read use it.
        con = new DBConnector(tb.trenoMain.connection);
        // Ranks, arc types and code types are copied here and replaced by dataRefreshed. The keys
        // of mapTipiCodice drive every description match between the two scenarios.
        mapRanghi = interfacciaOrario.getDatiComuni().getRanghi().mapRanghi();
        mapDatiTipoDiArco = interfacciaOrario.getDatiComuni().mapTipiDiArco();
        mapTipiCodice = interfacciaOrario.getDatiComuni().getTipiCodice();
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter reach the action whichever child has
        // focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getRootPane().getActionMap();
        if (inputMap != null && actionMap != null) {
            inputMap.put(KeyStroke.getKeyStroke('\n'), "enter");
            actionMap.put("enter", enterAction);
        }
        // leggiScenari maps name to id; inverting it lets messages turn an id back into a name. If
        // two names shared an id, the one put last would stay.
        mapScenari = new TreeMap<>();
        for (Map.Entry<String, Integer> e : con.leggiScenari().entrySet()) //aggiungo ad una mappa id-nome
        {
            mapScenari.put(e.getValue(), e.getKey());
        }
        // The names are shown in case-insensitive alphabetical order.
        TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ts.addAll(con.leggiScenari().keySet());
        boolean nessunScenario = true;
        for (String s : ts) {
            // con.leggiScenari() is called again for each name to get its id. The open scenario is
            // left out, so it cannot be compared with itself.
            if (tb.datiScenario.idScenario != con.leggiScenari().get(s)) //escludo lo scenario corrente dalla scelta 
            {
                jComboBoxScenario.addItem(s);
                nessunScenario = false;
            }
        }
        // The first name is preselected, so ok() finds a selection whenever the list is not empty.
        if (nessunScenario == false) {
            jComboBoxScenario.setSelectedIndex(0);
        } else {
            jButtonOk.setEnabled(false);
            // With nothing to compare, this flag makes setVisible close the frame right after the
            // warning.
            chiudiForzatamente = true;
            TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontaScenari.scenarioMancante"),
                    testi.getString("ConfrontaScenari.scenarioMancanteTitolo"), JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // The next comparison reads again what changed in the open scenario.
        if (dataRefreshedList.datiComuniModificati) {
            // Common data feed the code-type matching and the arc and locality types used while
            // loading, so they are read again as a whole.
            mapRanghi = interfacciaOrario.getDatiComuni().getRanghi().mapRanghi();
            mapDatiTipoDiArco = interfacciaOrario.getDatiComuni().mapTipiDiArco();
            mapTipiCodice = interfacciaOrario.getDatiComuni().getTipiCodice();
        }
        if (dataRefreshedList.infrastrutturaModificata) {
            // Only idScenario1's localities and lines are dropped. The second scenario's entries
            // stay cached and are not read again on later runs. Arcs need no removal because
            // confronta reloads them every time.
            mapIdScenarioDatiLocalita.remove(idScenario1);
            mapIdScenarioDatiLinea.remove(idScenario1);
        }
    }

    /**
     * Empty; the frame's components include no save button.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * With chiudiForzatamente set, any request to show or hide ends in close, which releases the
     * timetable interface and disposes the frame.
     */
    @Override
    public void setVisible(boolean b) {
        if (chiudiForzatamente) {
            close();
        } else {
            super.setVisible(b);
        }
    }

    /**
     * Empties the colour and correspondence maps at the start of each confronta run, so matches
     * found against one second scenario do not carry into the next. The comment maps, the
     * unmatched-id sets and the progressive caches are not touched here.
     */
    void svuotaMappeCorrispondenze() {
        mapIdLocalitaColori.clear();
        mapIdArcoColori.clear();
        mapCorrispondenzeLocalita.clear();
        mapCorrispondenzeArchi.clear();
        mapCorrispondenzeLinee.clear();
        mapCorrispondenzeBinari.clear();
        mapCorrispondenzeMarciapiedi.clear();
        mapCorrispondenzeMatriciStazione.clear();
        mapCorrispondenzeItinerariStazione.clear();
        mapCorrispondenzeItinerariBivio.clear();
        mapCorrispondenzeLinee.clear();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButtonOk = new JButton();
        jButtonAnnulla = new JButton();
        jComboBoxScenario = new JComboBox<>();
        jLabelScenario = new JLabel();

        // DO_NOTHING_ON_CLOSE leaves window closing to formWindowClosing. That goes through
        // annulla, so the frame values are saved and the timetable interface is released.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder text; the constructor that takes a TrenoBase replaces it, and the other two
        // placeholders, with localized texts.
        jButtonOk.setText("jButton1");
        jButtonOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelScenario.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelScenario.setText("jLabel1");

        // The top row holds the label, 150 pixels wide, and the combo box, 200 pixels wide. The
        // bottom row holds OK and Cancel. Stretchable gaps sit between them in both rows.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelScenario, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboBoxScenario, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxScenario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelScenario))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOk)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOkActionPerformed
        ok();
    }//GEN-LAST:event_jButtonOkActionPerformed

    /**
     * The window's close box behaves like the Cancel button.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        annulla();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        annulla();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Adds a short text to the locality and to every locality matched with it, so both sides of a
     * pair show the same finding. For a second-scenario id its one counterpart is used; for a
     * first-scenario id each key pointing at it is found by scanning the map. Example: with
     * {20→10}, a text for 20 lands in the sets of 20 and 10, and a text for 10 lands in 10 and 20.
     * The TreeSets drop repeated texts.
     */
    void aggiungiCommentoLocalita(DatiLocalita dl, String commento) {

        if (!mapCommentiLocalita.containsKey(dl.idLocalita)) {
            mapCommentiLocalita.put(dl.idLocalita, new TreeSet<>());
        }
        mapCommentiLocalita.get(dl.idLocalita).add(commento);
        if (mapCorrispondenzeLocalita.containsKey(dl.idLocalita)) {
            if (!mapCommentiLocalita.containsKey(mapCorrispondenzeLocalita.get(dl.idLocalita))) {
                mapCommentiLocalita.put(mapCorrispondenzeLocalita.get(dl.idLocalita), new TreeSet<>());
            }
            mapCommentiLocalita.get(mapCorrispondenzeLocalita.get(dl.idLocalita)).add(commento);
        }
        if (mapCorrispondenzeLocalita.containsValue(dl.idLocalita)) {
            for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
                if (e.getValue() == dl.idLocalita) {
                    if (!mapCommentiLocalita.containsKey(e.getKey())) {
                        mapCommentiLocalita.put(e.getKey(), new TreeSet<>());
                    }
                    mapCommentiLocalita.get(e.getKey()).add(commento);
                }
            }
        }
    }

    /**
     * Same propagation as aggiungiCommentoLocalita, through mapCorrispondenzeArchi. The text goes
     * to the arc, to its first-scenario counterpart, and to every second-scenario arc matched to
     * it.
     */
    void aggiungiCommentoArco(DatiArco da, String commento) {
        if (!mapCommentiArchi.containsKey(da.idArco)) {
            mapCommentiArchi.put(da.idArco, new TreeSet<>());
        }
        mapCommentiArchi.get(da.idArco).add(commento);
        if (mapCorrispondenzeArchi.containsKey(da.idArco)) {
            if (!mapCommentiArchi.containsKey(mapCorrispondenzeArchi.get(da.idArco))) {
                mapCommentiArchi.put(mapCorrispondenzeArchi.get(da.idArco), new TreeSet<>());
            }
            mapCommentiArchi.get(mapCorrispondenzeArchi.get(da.idArco)).add(commento);
        }
        if (mapCorrispondenzeArchi.containsValue(da.idArco)) {
            for (Map.Entry<Integer, Integer> e : mapCorrispondenzeArchi.entrySet()) {
                if (e.getValue() == da.idArco) {
                    if (!mapCommentiArchi.containsKey(e.getKey())) {
                        mapCommentiArchi.put(e.getKey(), new TreeSet<>());
                    }
                    mapCommentiArchi.get(e.getKey()).add(commento);
                }
            }
        }
    }

    /**
     * Starts one comparison with the scenario chosen in the combo box. output is emptied first, so
     * the run shows only its own messages.
     */
    void ok() {
        if (confrontoAvviato) {
            return;
        }
        output.clear();
        // The selected name is turned back into an id. A null id ends the call; by then only
        // output has changed.
        idScenario2 = con.leggiScenari().get(jComboBoxScenario.getSelectedItem().toString());
        if (idScenario2 == null) {
            return;
        }
        confrontoAvviato = true;
        // A new dialog and a new thread are made for each run. The thread is started before the
        // dialog's setVisible is called.
        jDialogConfrontoScenari = new JDialogConfrontoReti(this, true, this);
        tc = new ThreadConfronto(this, jDialogConfrontoScenari);
        tc.start();
        jDialogConfrontoScenari.setVisible(true);
        // Reached once setVisible returns; from then on another OK press starts a new run.
        confrontoAvviato = false;
    }

    /**
     * Closes the frame normally: gives the timetable interface back, stores the frame values under
     * ConfrontaScenari, then disposes. close does the same through this method unless
     * chiudiForzatamente is set.
     */
    void annulla() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontaScenari");
        InterfacciaOrarioFactory.releaseInterfacciaOrario(ConfrontoReti.this);
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonAnnulla;
    private JButton jButtonOk;
    private JComboBox<String> jComboBoxScenario;
    private JLabel jLabelScenario;
    // End of variables declaration//GEN-END:variables

    void confronta(JDialogConfrontoReti jdcs) throws Exception{
        // Runs a whole comparison in a fixed order. Arcs, localities and lines are loaded first,
        // then depots, progressive changes and line matches, then the ordered line arcs and the
        // change points on them. Only then comes the locality comparison, which fills
        // mapCorrispondenzeLocalita, and confrontaLinee needs that map. Any exception leaves the
        // method before operazioneConclusa is called.
        System.out.println("confronto iniziato");

        //resetting output strutture
        svuotaMappeCorrispondenze();

        //caricamento archi e adiacenza localita
        mapIdScenarioDatiArco.clear();
        // Arcs of both scenarios are read again on every run, using the ordered arc types from the
        // common data.
        mapIdScenarioDatiArco.put(idScenario1, con.mapArchi(idScenario1, interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()));
        mapIdScenarioDatiArco.put(idScenario2, con.mapArchi(idScenario2, interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()));
        // Locality id to every arc touching it, built from both scenarios' arcs; each arc goes
        // into the sets of both its ends. Example: arc 5 from locality 1 to locality 2 joins the
        // sets of 1 and 2. creaDatiArcoLocalitaHalOth and confrontaArchi read this map.
        mapIdLocalitaArchi.clear();
        for(DatiArco da:mapIdScenarioDatiArco.get(idScenario1).values()){
            if(!mapIdLocalitaArchi.containsKey(da.idLocalitaProvenienza))
                mapIdLocalitaArchi.put(da.idLocalitaProvenienza, new HashSet<>());
            if(!mapIdLocalitaArchi.containsKey(da.idLocalitaDestinazione))
                mapIdLocalitaArchi.put(da.idLocalitaDestinazione, new HashSet<>());
            mapIdLocalitaArchi.get(da.idLocalitaProvenienza).add(da);
            mapIdLocalitaArchi.get(da.idLocalitaDestinazione).add(da);
        }
        // Second-scenario arcs join the same map, so each locality id's set holds the arcs that
        // carry that id at either end.
        for(DatiArco da:mapIdScenarioDatiArco.get(idScenario2).values()){
            if(!mapIdLocalitaArchi.containsKey(da.idLocalitaProvenienza))
                mapIdLocalitaArchi.put(da.idLocalitaProvenienza, new HashSet<>());
            if(!mapIdLocalitaArchi.containsKey(da.idLocalitaDestinazione))
                mapIdLocalitaArchi.put(da.idLocalitaDestinazione, new HashSet<>());
            mapIdLocalitaArchi.get(da.idLocalitaProvenienza).add(da);
            mapIdLocalitaArchi.get(da.idLocalitaDestinazione).add(da);
        }

        //caricamneto localita
        if(!mapIdScenarioDatiLocalita.containsKey(idScenario1)){
            // Read only when not cached, using the ordered locality types and the station load
            // factors from the common data.
            List<DatiLocalita> ldl1=con.listaLocalita(idScenario1,
                    interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati(),
                    interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor());
            Map<Integer,DatiLocalita> mapLocalita=new HashMap<>();
            for(DatiLocalita dl:ldl1)
                mapLocalita.put(dl.idLocalita, dl);
            mapIdScenarioDatiLocalita.put(idScenario1, mapLocalita);
        }
        if(!mapIdScenarioDatiLocalita.containsKey(idScenario2)){
            List<DatiLocalita> ldl1=con.listaLocalita(idScenario2,
                    interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati(),
                    interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor());
            Map<Integer,DatiLocalita> mapLocalita=new HashMap<>();
            for(DatiLocalita dl:ldl1)
                mapLocalita.put(dl.idLocalita, dl);
            mapIdScenarioDatiLocalita.put(idScenario2, mapLocalita);
        }

        //caricamento linee
        if(!mapIdScenarioDatiLinea.containsKey(idScenario1)){
            // Lines follow the same cache rule as localities.
            mapIdScenarioDatiLinea.put(idScenario1, con.mapLinee(idScenario1, interfacciaOrario.getDatiComuni().getDatiTipiCodice()));
        }
        if(!mapIdScenarioDatiLinea.containsKey(idScenario2)){
            mapIdScenarioDatiLinea.put(idScenario2, con.mapLinee(idScenario2, interfacciaOrario.getDatiComuni().getDatiTipiCodice()));
        }

        if(!mapIdScenarioDatiLinea.containsKey(idScenario1)){
            mapIdScenarioDatiLinea.put(idScenario1, con.mapLinee(idScenario1, interfacciaOrario.getDatiComuni().getDatiTipiCodice()));
        }
        if(!mapIdScenarioDatiLinea.containsKey(idScenario2)){
            mapIdScenarioDatiLinea.put(idScenario2, con.mapLinee(idScenario2, interfacciaOrario.getDatiComuni().getDatiTipiCodice()));
        }

        //impostazioni progress bar
        jdcs.progresso.setMaximum(2*mapIdScenarioDatiLocalita.get(idScenario2).size());
        // Each matched locality pair advances the bar once in each of confrontaLocalita()'s two
        // pair loops, and the maximum set just above allows two steps per second-scenario
        // locality. Example: 50 second-scenario localities with 40 matched give a maximum of 100,
        // and because of the post-increment the values set run from 0 to 79.
        jdcs.progresso.setValue(0);
        // The counter must start at zero with the bar, since confrontaLocalita() writes its
        // post-incremented value straight into the dialog.
        progresso=0;

        //caricarmento depositi
        caricaDepositi();

        //caricamento linee
        caricaLinee();

        //*** identificazione archi di linea ordinati
        generaArchiLineaOrdinati();

        //creaLista punti di cambio progressiva
        creaListaCambiProgressiveSuArchi();

        //identificazione localita e relativi archi
        output.addAll(confrontaLocalita());

        //identificazione linee
        output.addAll(confrontaLinee());

        // Reached only when every step above returned normally.
        jdcs.operazioneConclusa();
    }

    /**
     * Places each progressive change of a line on the arc where it happens. progressivaArco is a
     * one-based index into the line's outbound list, and puntoCambioProgressiva becomes the key
     * inside that arc's TreeMap. Example: a change with progressivaArco 3 and point 400 is stored
     * under the third outbound arc with key 400. Needs mapLineeCambiProgressiva from caricaLinee
     * and the lists from generaArchiLineaOrdinati.
     */
    private void creaListaCambiProgressiveSuArchi() {
        for(Map.Entry<Integer,LinkedList<DatiLineaProgressive>> e: mapLineeCambiProgressiva.entrySet()){
            int idLinea=e.getKey();
            LinkedList<DatiLineaProgressive> lista=e.getValue();
            LinkedList<DatiArco> lAndata=mapLineaListaArchiAndata.get(idLinea);
            // Lines left out by creaListaArchiLineaOrdinati have no outbound list, so their
            // changes are not placed on any arc.
            if(lAndata==null)
                continue; // linea senza archi DN o DC
            for(DatiLineaProgressive dlp:lista){
                //recupero l'arco suul quale avviene il cambio progressiva
                DatiArco da=lAndata.get(dlp.progressivaArco-1);
                // get throws IndexOutOfBoundsException for a progressivaArco below 1 or beyond the
                // list length, and that exception leaves confronta.
                if(!mapCambiProgressivaArco.containsKey(da.idArco))
                    mapCambiProgressivaArco.put(da.idArco, new TreeMap<>());
                // Two changes on the same arc at the same point keep only the one put later.
                mapCambiProgressivaArco.get(da.idArco).put(dlp.puntoCambioProgressiva, dlp);
            }
        }
    }
    
    /**
     * Gives a locality's kilometre point along a line. It walks the line's outbound arcs from the
     * origin and applies the progressive changes placed on them. It returns null when the line has
     * no outbound arcs, when the locality is neither the first origin nor any outbound
     * destination, or when the walk throws.
     */
    public Integer getKmPointSuLinea(int idLocalita, int idLinea){
        LinkedList<DatiArco> archiDiretti = mapLineaListaArchiAndata.get(idLinea);

        //prova a recuperare un km point per un arco della localita indicato in una locialita' di
        //una linea passata

        if(archiDiretti == null || archiDiretti.isEmpty()) //linea senza archi
            return null;

        try {
            // When the first arc has no change at point 0, a default start is created and stored
            // in mapCambiProgressivaArco, so later calls find it there. The default is increasing,
            // progressive 0, on arc 1, at point 0.
            TreeMap<Integer, DatiLineaProgressive> mapLineaProgressive = mapCambiProgressivaArco.getOrDefault(archiDiretti.getFirst().idArco, new TreeMap<>());
            DatiLineaProgressive ultimoDlp;
            if (mapLineaProgressive.containsKey(0))
                ultimoDlp = mapLineaProgressive.get(0);
            else {
                //inserisce riga di inizio linea
                ultimoDlp = new DatiLineaProgressive();
                ultimoDlp.idLinea = idLinea;
                ultimoDlp.kmCrescente = true;
                ultimoDlp.nuovaProgressiva = 0;
                ultimoDlp.progressivaArco = 1;
                ultimoDlp.puntoCambioProgressiva = 0;
                mapLineaProgressive.put(0, ultimoDlp);
                mapCambiProgressivaArco.put(archiDiretti.getFirst().idArco, mapLineaProgressive);
            }

            // The origin of the first arc sits at the start-of-line progressive.
            if (archiDiretti.getFirst().idLocalitaProvenienza == idLocalita)
                return mapCambiProgressivaArco.get(archiDiretti.getFirst().idArco).get(0).nuovaProgressiva;

            // The running value starts at the start record's progressive. Each arc then moves it
            // to that arc's destination.
            int ultimoKmPointNoto = ultimoDlp.nuovaProgressiva;
            for (DatiArco da : archiDiretti) {
                // On an arc without changes, the direction of the last record seen decides whether
                // the arc length is added or subtracted.
                if (!mapCambiProgressivaArco.containsKey(da.idArco) || mapCambiProgressivaArco.get(da.idArco).isEmpty()) {
                    //arco senza km points
                    ultimoKmPointNoto += (ultimoDlp.kmCrescente) ? da.lunghezza : -da.lunghezza;
                } else {
                    //calcolo il km point della localita' di destinazione attraverso gli ultimi dati
                    //punto di cambio progressiva disponibili su quest'arco
                    TreeMap<Integer, DatiLineaProgressive> cambiProgressive = mapCambiProgressivaArco.get(da.idArco);
                    // On an arc with changes, the change with the highest point decides, and the
                    // destination lies (lunghezza - point) metres past it in its direction.
                    // Example: a first arc of 1000 m with only the default start gives 0 + 1000 -
                    // 0 = 1000. A plain 500 m arc then gives 1500, and an 800 m arc with a
                    // decreasing change to 2000 at point 300 gives 2000 - 800 + 300 = 1500.
                    ultimoDlp = cambiProgressive.lastEntry().getValue();
                    ultimoKmPointNoto = (ultimoDlp.kmCrescente) ?
                            ultimoDlp.nuovaProgressiva + da.lunghezza - ultimoDlp.puntoCambioProgressiva :
                            ultimoDlp.nuovaProgressiva - da.lunghezza + ultimoDlp.puntoCambioProgressiva;
                }
                // Only destinations are tested inside the loop, so a locality is found either as
                // the first origin or as the end of some outbound arc.
                if (da.idLocalitaDestinazione == idLocalita)
                    return ultimoKmPointNoto;
            }
        } catch (Exception ex){
            // Any failure in the walk is printed and turns into a null result, which callers treat
            // as no km point.
            ex.printStackTrace();
        }
        return null;
    }

    // confronta due località dei due scenari e restituisce i messaggi delle differenze trovate
    List<String> confrontaLocalita(DatiLocalita dl1, DatiLocalita dl2) {
        // The checks run in order. Coincidence values and PS distances are compared only when the
        // km points, names, coordinates and one-sided coincidence nullity all agree; manager and
        // type are compared in every case. Each finding adds a message, colours both localities,
        // which also colours their counterparts, and comments both.
        List<String> result = new ArrayList<String>();

        boolean diversi = false;
        // confronta i kmPoint sulle linee corrispondenti

        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLinee.entrySet()) {
            // Each matched line pair is measured, the first locality on the first line and the
            // second locality on the second line. Every differing pair adds the same text again,
            // and output keeps a single copy.
            int idLinea2 = e.getKey();
            int idLinea1 = e.getValue();
            Integer kmPoint1 = getKmPointSuLinea(dl1.idLocalita, idLinea1);
            Integer kmPoint2 = getKmPointSuLinea(dl2.idLocalita, idLinea2);
            // Both null means neither locality has a km point on this pair of lines, which counts
            // as agreement.
            if (kmPoint1 == null && kmPoint2 == null) {
            } else {
                // i kmpoints sono diversi oppure uno solo è nullo
                if (kmPoint1 == null || kmPoint2 == null || !kmPoint1.equals(kmPoint2)) {
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.kmPointNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                    String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.kmPointNonCoincidenti");
                    // A km point difference has priority 5.
                    setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    result.add(messaggio);
                    aggiungiCommentoLocalita(dl1, messaggio2);
                    aggiungiCommentoLocalita(dl2, messaggio2);
                    diversi = true;
                    System.out.println("nomi diversi");
                }
            }
        }

        // confronta nome fermata
        if (!dl1.mappaDescrizioni.equals(dl2.mappaDescrizioni)) {
            // Map.equals makes the names differ when any code type has a different description, or
            // a description on one side only. Names, coordinates, manager and type differences
            // have priority 6.
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.nomiNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.nomiNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("nomi diversi");
        }
        // confronta latitudine
        if (dl1.latitudine == null) {
            // A coordinate set on one side only counts as a difference; both unset does not.
            if (dl2.latitudine != null) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                        mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
                setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
                setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
                System.out.println("latitudine diversa");
            }
        } else if (dl2.latitudine == null) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("latitudine diversa");
        } else if (!dl1.latitudine.equals(dl2.latitudine)) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("latitudine diversa");
        }
        // confronta longitudine
        if (dl1.longitudine == null) {
            if (dl2.longitudine != null) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                        mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
                setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
                setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
                System.out.println("longitudine diversa");
            }
        } else if (dl2.longitudine == null) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("longitudine diversa");
        } else if (!dl1.longitudine.equals(dl2.longitudine)) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("longitudine diversa");
        }
        // confronta coincidenzaAltroMarciapiede
        if (dl1.coincidenzaAltroMarciapiede == null) {
            // Only whether each coincidence value is set is compared here; the values themselves
            // are compared further down, when nothing else has differed. Coincidence differences
            // have priority 5.
            if (dl2.coincidenzaAltroMarciapiede != null) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente"),
                        dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente");
                setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
            }
        } else if (dl2.coincidenzaAltroMarciapiede == null) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente"),
                    dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente");
            setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
            setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
        }
        // confronta coincidenzaStessoMarciapiede
        if (dl1.coincidenzaStessoMarciapiede == null) {
            if (dl2.coincidenzaStessoMarciapiede != null) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente"),
                        dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente");
                result.add(messaggio);
                setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
            }
        } else if (dl2.coincidenzaStessoMarciapiede == null) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente"),
                    dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente");
            result.add(messaggio);
            setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
            setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
        }

        // Reached only when no earlier check set diversi. If the first side's coincidence is
        // non-null, the second side's is non-null too here, because a one-sided null would already
        // have set the flag.
        if (!diversi) {
            // confronta coincidenzaAltroMarciapiede
            if (dl1.coincidenzaAltroMarciapiede != null) {
                if (!dl1.coincidenzaAltroMarciapiede.equals(dl2.coincidenzaAltroMarciapiede)) {
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente"),
                            dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                    String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente");
                    result.add(messaggio);
                    setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    aggiungiCommentoLocalita(dl1, messaggio2);
                    aggiungiCommentoLocalita(dl2, messaggio2);
                    diversi = true;
                }
            }
            // confronta coincidenzaStessoMarciapiede
            if (dl1.coincidenzaStessoMarciapiede != null) {
                if (!dl1.coincidenzaStessoMarciapiede.equals(dl2.coincidenzaStessoMarciapiede)) {
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente"),
                            dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                    String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente");
                    setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    result.add(messaggio);
                    aggiungiCommentoLocalita(dl1, messaggio2);
                    aggiungiCommentoLocalita(dl2, messaggio2);
                    diversi = true;
                }
            }
            // confronta distanzaPSSx
            if (dl1.distanzaPSSx != null && !dl1.distanzaPSSx.equals(dl2.distanzaPSSx)) {
                // The distances are compared only when the first side has one, so a value present
                // only in the second scenario adds no message. PS distance differences have
                // priority 3.
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.distanzaPSSx.nonCoincidente"), dl1.mappaDescrizioni.values().toString(),
                        mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.distanzaPSSx.nonCoincidente");
                setColoreLocalita(dl1.idLocalita, MEDIUM_IMPACT_PRIORITY);
                setColoreLocalita(dl2.idLocalita, MEDIUM_IMPACT_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
            }
            // confronta distanzaPSDx
            if (dl1.distanzaPSDx != null && !dl1.distanzaPSDx.equals(dl2.distanzaPSDx)) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.distanzaPSDx.nonCoincidente"), dl1.mappaDescrizioni.values().toString(),
                        mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.distanzaPSDx.nonCoincidente");
                setColoreLocalita(dl1.idLocalita, MEDIUM_IMPACT_PRIORITY);
                setColoreLocalita(dl2.idLocalita, MEDIUM_IMPACT_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
            }
        }
        // confronta idGestore
        if (dl1.idGestore != dl2.idGestore) {
            // Manager and type are compared whatever the earlier checks found.
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.idGestore.nonCoincidente"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.idGestore.nonCoincidente");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
        }

        // confronta idTipo
        if (!Objects.equals(dl1.getTipo(), dl2.getTipo())) {
            // Objects.equals treats two null types as equal and a single null as a difference.
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.idTipo.nonCoincidente"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.idTipo.nonCoincidente");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
        }

        return result;
    }
 
    /////////////////// CONFRONTI LOCALITA' E ARCHI /////////////////////////
    
    List<String> confrontaLocalita() {
        	// Matches localities, loads everything that depends on those matches, then compares
        	// matched pairs and reports unmatched localities and arcs. Messages about pair
        	// attributes and arcs go straight into output. Track, platform, matrix, depot and
        	// unmatched-element messages are returned to confronta.
        	List<String> result=new ArrayList<>();
        
        	// Every first-scenario locality is tried against every second-scenario one for each
        	// code type, and the first shared non-null description matches the pair. When several
        	// first-scenario localities match one second-scenario locality, the put keeps the last
        	// in iteration order. Example: with code types {1,2}, dl2 {1:ABC}, dl1a {1:ABC} and
        	// dl1b {2:ABC}, only dl1a matches, because dl2 has no type-2 description.
        	for (DatiLocalita dl1 : mapIdScenarioDatiLocalita.get(idScenario1).values()) {
        		for (DatiLocalita dl2 : mapIdScenarioDatiLocalita.get(idScenario2).values()) {
        			for (int idTipoCodice : mapTipiCodice.keySet()){	
        				String s1=dl1.mappaDescrizioni.get(idTipoCodice);
        				String s2=dl2.mappaDescrizioni.get(idTipoCodice);
        
        				if (s1 != null && s2 != null && s1.equals(s2)) {
        					mapCorrispondenzeLocalita.put(dl2.idLocalita, dl1.idLocalita);	
        					break;
        				}		
        			}
        		}
        	}

        // These loaders need mapCorrispondenzeLocalita. Arcs are matched through their ends, line
        // comments need arc matches, and tracks and platforms are paired per matched locality.
        caricaArchi();
        caricaCommentiLinea();
        caricaBinari();
        caricaMarciapiedi();
        caricaDatiArcoLocalita();
        caricaMatriciStazione();
        
        // First pass over the pairs: attributes and arcs of each pair.
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
            DatiLocalita dl1=mapIdScenarioDatiLocalita.get(idScenario1).get(e.getValue());
            DatiLocalita dl2=mapIdScenarioDatiLocalita.get(idScenario2).get(e.getKey());
            
            output.addAll(confrontaLocalita(dl1, dl2));
            
            output.addAll(confrontaArchi(dl1, dl2));

            // The bar advances for every pair, whether or not it produced a message.
            jDialogConfrontoScenari.progresso.setValue(progresso++);
        }
        
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
            DatiLocalita dl1=mapIdScenarioDatiLocalita.get(idScenario1).get(e.getValue());
            DatiLocalita dl2=mapIdScenarioDatiLocalita.get(idScenario2).get(e.getKey());
            
            // Second pass: only pairs whose locality types have equal getTipo() values, with the
            // first side isSTA, get track, platform, matrix and depot checks.
            if (dl1.getTipo().getTipo().equals(dl2.getTipo().getTipo())) {
                if (this.isSTA(dl1)) {
                    result.addAll(confrontaBinari(dl1, dl2));
                    
                    result.addAll(confrontaMarciapiedi(dl1, dl2));
                }
                
                if (this.isSTA(dl1)) {
                    result.addAll(confrontaMatriciStazione(dl1, dl2));
                    
                    result.addAll(confrontaDepositi(dl1, dl2));
                }
            }
            jDialogConfrontoScenari.progresso.setValue(progresso++);
        }
        
        // A first-scenario locality is unmatched when no key maps to it. It is reported with the
        // second scenario's name and recorded in localita1SenzaCorrispondenze.
        for (DatiLocalita dl1 : mapIdScenarioDatiLocalita.get(idScenario1).values()) {
            if (!mapCorrispondenzeLocalita.containsValue(dl1.idLocalita)) {
                String messaggio=MessageFormat.format(
                        testi.getString("ConfrontaScenari.localitaNonPresente"),
                        dl1.mappaDescrizioni.values().toString(),mapScenari.get(idScenario2));
                
                String messaggio2=MessageFormat.format(
                        testi.getString("ConfrontaScenariGrafico.localitaNonPresente"),
                        mapScenari.get(idScenario2));
                
                result.add(messaggio);
                
                localita1SenzaCorrispondenze.add(dl1.idLocalita);
                
                aggiungiCommentoLocalita(dl1,messaggio2);
                
                // STA and JUN localities always get priority 1. Any other locality takes the most
                // severe level over its arcs: an arc without a line, or on an unmatched line,
                // gives 1, and an arc on a matched line gives 2. Because the lower number wins, a
                // single priority-1 arc decides. A locality touched by no arc gets no colour.
                if (this.isSTA(dl1) || this.isJUN(dl1)) {
                    setColoreLocalita(dl1.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                } else {
                    for (DatiArco da : mapIdScenarioDatiArco.get(idScenario1).values()) {
                        if (da.idLocalitaProvenienza==dl1.idLocalita || da.idLocalitaDestinazione==dl1.idLocalita) {
                            if (da.idLinea==null) {
                                setColoreLocalita(dl1.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                            } else {
                                if (!mapCorrispondenzeLinee.containsValue(da.idLinea)) {
                                    setColoreLocalita(dl1.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                                } else {
                                    setColoreLocalita(dl1.idLocalita,HIGH_IMPACT_PRIORITY);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Mirror of the loop above for the second scenario, testing keys instead of values.
        for (DatiLocalita dl2 : mapIdScenarioDatiLocalita.get(idScenario2).values()) {
            if (!mapCorrispondenzeLocalita.containsKey(dl2.idLocalita)) {
                String messaggio=MessageFormat.format(
                        testi.getString("ConfrontaScenari.localitaNonPresente"),
                        dl2.mappaDescrizioni.values().toString(),mapScenari.get(idScenario1));
                
                String messaggio2=MessageFormat.format(
                        testi.getString("ConfrontaScenariGrafico.localitaNonPresente"),
                        mapScenari.get(idScenario1));
                
                result.add(messaggio);
                
                localita2SenzaCorrispondenze.add(dl2.idLocalita);
                
                aggiungiCommentoLocalita(dl2,messaggio2);
                
                if (this.isSTA(dl2) || this.isJUN(dl2)) {
                    setColoreLocalita(dl2.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                } else {
                    for (DatiArco da : mapIdScenarioDatiArco.get(idScenario2).values()) {
                        if (da.idLocalitaProvenienza==dl2.idLocalita || da.idLocalitaDestinazione==dl2.idLocalita) {
                            if (da.idLinea==null) {
                                setColoreLocalita(dl2.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                            } else {
                                if (!mapCorrispondenzeLinee.containsKey(da.idLinea)) {
                                    setColoreLocalita(dl2.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                                } else {
                                    setColoreLocalita(dl2.idLocalita,HIGH_IMPACT_PRIORITY);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Arcs left unmatched by caricaArchi. An arc on a matched line is reported as a missing
        // line arc with priority 2. An arc on an unmatched line, or without a line, is reported as
        // a missing arc with priority 1.
        for (DatiArco da1 : mapIdScenarioDatiArco.get(idScenario1).values()) {
            if (!mapCorrispondenzeArchi.containsValue(da1.idArco)) {
                archi1SenzaCorrispondenze.add(da1.idArco);
                
    
                if (da1.idLinea!=null) {
                    if (mapCorrispondenzeLinee.containsValue(da1.idLinea)) {
                        setColoreArco(da1.idArco,HIGH_IMPACT_PRIORITY);
                
                        String messaggio=MessageFormat.format(
                                testi.getString("ConfrontaScenari.arcoDiLineaNonPresente"),
                                da1.mappaDescrizioni.values().toString(),mapScenari.get(idScenario2));
                        
                        String messaggio2=MessageFormat.format(
                                testi.getString("ConfrontaScenariGrafico.arcoDiLineaNonPresente"),
                                mapScenari.get(idScenario2));
                        
                        result.add(messaggio);
                        
                        aggiungiCommentoArco(da1,messaggio2);
                    } else {
                        setColoreArco(da1.idArco,VERY_HIGH_IMPACT_PRIORITY);
                    
                        String messaggio=MessageFormat.format(
                                testi.getString("ConfrontaScenari.arcoNonPresente"),
                                da1.mappaDescrizioni.values().toString(),mapScenari.get(idScenario2));
                        
                        String messaggio2=MessageFormat.format(
                                testi.getString("ConfrontaScenariGrafico.arcoNonPresente"),
                                mapScenari.get(idScenario2));
                        
                        result.add(messaggio);
                        
                        aggiungiCommentoArco(da1,messaggio2);                    
                    }
                } else {
                    setColoreArco(da1.idArco,VERY_HIGH_IMPACT_PRIORITY);
                    
                    String messaggio=MessageFormat.format(
                            testi.getString("ConfrontaScenari.arcoNonPresente"),
                            da1.mappaDescrizioni.values().toString(),mapScenari.get(idScenario2));
                    
                    String messaggio2=MessageFormat.format(
                            testi.getString("ConfrontaScenariGrafico.arcoNonPresente"),
                            mapScenari.get(idScenario2));
                    
                    result.add(messaggio);
                    
                    aggiungiCommentoArco(da1,messaggio2);                                        
                }
               
            }
        }

        
        // The same for second-scenario arcs, testing keys instead of values.
        for (DatiArco da2 : mapIdScenarioDatiArco.get(idScenario2).values()) {
            if (!mapCorrispondenzeArchi.containsKey(da2.idArco)) {
                archi2SenzaCorrispondenze.add(da2.idArco);
                
                if (da2.idLinea!=null) {
                    if (mapCorrispondenzeLinee.containsKey(da2.idLinea)) {
                        setColoreArco(da2.idArco,HIGH_IMPACT_PRIORITY);
                
                        String messaggio=MessageFormat.format(
                                testi.getString("ConfrontaScenari.arcoDiLineaNonPresente"),
                                da2.mappaDescrizioni.values().toString(),mapScenari.get(idScenario1));
                        
                        String messaggio2=MessageFormat.format(
                                testi.getString("ConfrontaScenariGrafico.arcoDiLineaNonPresente"),
                                mapScenari.get(idScenario1));
                        
                        result.add(messaggio);
                        
                        aggiungiCommentoArco(da2,messaggio2);
                    } else {
                        setColoreArco(da2.idArco,VERY_HIGH_IMPACT_PRIORITY);
                    
                        String messaggio=MessageFormat.format(
                                testi.getString("ConfrontaScenari.arcoNonPresente"),
                                da2.mappaDescrizioni.values().toString(),mapScenari.get(idScenario1));
                        
                        String messaggio2=MessageFormat.format(
                                testi.getString("ConfrontaScenariGrafico.arcoNonPresente"),
                                mapScenari.get(idScenario1));
                        
                        result.add(messaggio);
                        
                        aggiungiCommentoArco(da2,messaggio2);                    
                    }
                } else {
                    setColoreArco(da2.idArco,VERY_HIGH_IMPACT_PRIORITY);
                    
                    String messaggio=MessageFormat.format(
                            testi.getString("ConfrontaScenari.arcoNonPresente"),
                            da2.mappaDescrizioni.values().toString(),mapScenari.get(idScenario1));
                    
                    String messaggio2=MessageFormat.format(
                            testi.getString("ConfrontaScenariGrafico.arcoNonPresente"),
                            mapScenari.get(idScenario1));
                    
                    result.add(messaggio);
                    
                    aggiungiCommentoArco(da2,messaggio2);                                        
                }
            }
        }
        
        
        return result;
    }
 
    
    /**
     * Reads the progressive changes for every line of both scenarios and matches lines by shared
     * descriptions. mapLineeCambiProgressiva is emptied first and refilled on each run.
     */
    void caricaLinee() {
        mapLineeCambiProgressiva.clear();
        
        Map<Integer, DatiLinea> ml1=mapIdScenarioDatiLinea.get(idScenario1);
        Map<Integer, DatiLinea> ml2=mapIdScenarioDatiLinea.get(idScenario2);
        
        // Line ids of both scenarios go into the same map, with the second scenario's lines put
        // last.
        for (DatiLinea dl : ml1.values()) {
            mapLineeCambiProgressiva.put(dl.getID(), con.leggiProgressiveLinea(dl.getID()));
        }
        
        for (DatiLinea dl : ml2.values()) {
            mapLineeCambiProgressiva.put(dl.getID(), con.leggiProgressiveLinea(dl.getID()));
        }
        
        
        // Same matching rule as for localities: the first code type with equal non-null
        // descriptions pairs the lines. For a second-scenario line matched by several
        // first-scenario lines, the last one iterated stays.
        for (DatiLinea dl2 : ml2.values()) {
            for (DatiLinea dl1 : ml1.values()) {
                for (int idTipoCodice : mapTipiCodice.keySet()){				
                    String s1=dl1.mappaDescrizioni.get(idTipoCodice);
                    String s2=dl2.mappaDescrizioni.get(idTipoCodice);

                    if (s1!=null && s2!=null && s1.equals(s2)) {
                        mapCorrispondenzeLinee.put(dl2.getID(), dl1.getID());                        
                        
                        // Progressives of matched lines are cached across runs for confrontaLinee.
                        // A line already present is not read again.
                        if (!mapIdLineaProgressive.containsKey(dl1.getID())) {
                            mapIdLineaProgressive.put(dl1.getID(),con.leggiProgressiveLinea(dl1.getID()));
                        }
                        
                        if (!mapIdLineaProgressive.containsKey(dl2.getID())) {
                            mapIdLineaProgressive.put(dl2.getID(),con.leggiProgressiveLinea(dl2.getID()));
                        }                        
                        
                        break;
                    }		
                }
            }
        }
    }

    /**
     * Finds a line's origin by chaining its DN and DC arcs into one path and taking the origin of
     * the path's first arc.
     */
    private int getIdLocalitaProvenienzaLinea(Integer idLinea, int idScenario) {
        Set<DatiArco> archiLinea=new HashSet<>();
        
        for (DatiArco da : mapIdScenarioDatiArco.get(idScenario).values()) {
            // idLinea.equals accepts arcs whose own line is null and simply leaves them out.
            if (idLinea.equals(da.idLinea)) {
                if (IDatiArco.UsoArco.DN.equals(da.usoArco) || IDatiArco.UsoArco.DC.equals(da.usoArco)) {
                    archiLinea.add(da);
                }
            }
        }
        
        LinkedList<DatiArco> res=new LinkedList<>();
        
        int sizePrecedente=0;
        
        // concatena gli archi della linea finche' nessun arco si aggancia piu' alle estremita'
        while (archiLinea.size()!=sizePrecedente) {
            // Each pass appends arcs that leave the path's end and prepends arcs that arrive at
            // its start; passes repeat until one removes nothing. Example: arcs A→B, B→C, C→D met
            // in the order B→C, C→D, A→B build A→B, B→C, C→D, and the origin is A. Arcs that
            // attach to neither end are left out.
            sizePrecedente=archiLinea.size();
            
            for (Iterator<DatiArco> it = archiLinea.iterator(); it.hasNext();) {
                    DatiArco dal = it.next();
                    
                    if (IDatiArco.UsoArco.DN.equals(dal.usoArco) || IDatiArco.UsoArco.DC.equals(dal.usoArco)) {
                            // The first arc in the set's iteration order starts the path. When the
                            // line branches, which branch joins the path depends on that order.
                            if (res.isEmpty()) {
                                    res.add(dal);
                                    it.remove();                        
                            } else {
                                    if (dal.idLocalitaProvenienza==res.getLast().idLocalitaDestinazione) {
                                            res.addLast(dal);
                                            it.remove();
                                    } else if (dal.idLocalitaDestinazione==res.getFirst().idLocalitaProvenienza) {
                                            res.addFirst(dal);
                                            it.remove();
                                    }
                            }
                    }
            }
        }		
        
        // res is empty when the line has no DN or DC arc, and getFirst then throws
        // NoSuchElementException. The callers test for such arcs before calling.
        return res.getFirst().idLocalitaProvenienza;
    }
    
    /**
     * Same chaining as getIdLocalitaProvenienzaLinea, returning the destination of the path's last
     * arc. The same precondition holds: the line needs at least one DN or DC arc.
     */
    private int getIdLocalitaDestinazioneLinea(Integer idLinea, int idScenario) {
        Set<DatiArco> archiLinea=new HashSet<>();
        
        for (DatiArco da : mapIdScenarioDatiArco.get(idScenario).values()) {
            if (idLinea.equals(da.idLinea)) {
                if (IDatiArco.UsoArco.DN.equals(da.usoArco) || IDatiArco.UsoArco.DC.equals(da.usoArco)) {
                    archiLinea.add(da);
                }
            }
        }
        
        LinkedList<DatiArco> res=new LinkedList<>();
        
        int sizePrecedente=0;
        
        // concatena gli archi della linea finche' nessun arco si aggancia piu' alle estremita'
        while (archiLinea.size()!=sizePrecedente) {
            sizePrecedente=archiLinea.size();
            
            for (Iterator<DatiArco> it = archiLinea.iterator(); it.hasNext();) {
                    DatiArco dal = it.next();
                    
                    if (IDatiArco.UsoArco.DN.equals(dal.usoArco) || IDatiArco.UsoArco.DC.equals(dal.usoArco)) {
                            if (res.isEmpty()) {
                                    res.add(dal);
                                    it.remove();                        
                            } else {
                                    if (dal.idLocalitaProvenienza==res.getLast().idLocalitaDestinazione) {
                                            res.addLast(dal);
                                            it.remove();
                                    } else if (dal.idLocalitaDestinazione==res.getFirst().idLocalitaProvenienza) {
                                            res.addFirst(dal);
                                            it.remove();
                                    }
                            }
                    }
            }
        }		
        
        // For a closed chain such as A→B, B→A, the destination equals the origin, whichever arc
        // starts the path.
        return res.getLast().idLocalitaDestinazione;
    }
    
    
    
    /**
     * Compares matched lines by their end localities and their progressive changes, then lists
     * lines without a counterpart. Line findings only add messages; no colour and no short text is
     * set.
     */
    List<String> confrontaLinee() {
        List<String> result=new ArrayList<>();
        
        final Map<Integer, DatiLinea> ml1 = mapIdScenarioDatiLinea.get(idScenario1);
        final Map<Integer, DatiLinea> ml2 = mapIdScenarioDatiLinea.get(idScenario2);
        
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLinee.entrySet()) {
            DatiLinea l1=ml1.get(e.getValue());
            DatiLinea l2=ml2.get(e.getKey());
            // A line with no DN or DC arc has no ordered arcs and no ends to compare.
            boolean estremi=mapLineaListaArchiAndata.containsKey(l1.getID()) && mapLineaListaArchiAndata.containsKey(l2.getID());
            
                // The second-scenario line's origin must be a matched locality whose counterpart
                // is the first line's origin; an unmatched origin is a difference. The path is
                // rebuilt on each call to the end-finding methods.
                if (estremi && (!mapCorrispondenzeLocalita.containsKey(
                                getIdLocalitaProvenienzaLinea(l2.getID(), idScenario2))
                        ||
                        getIdLocalitaProvenienzaLinea(l1.getID(), idScenario1)!=
                                mapCorrispondenzeLocalita.get(
                                        getIdLocalitaProvenienzaLinea(l2.getID(), idScenario2)))) {

                                                System.out.println("linee: origini non coincidenti");
                        String messaggio=MessageFormat.format(
                                        testi.getString("ConfrontaScenari.errori.linee.origini.nonCoincidente"), 
                                                l1.mappaDescrizioni.values().toString(), 
                                                mapScenari.get(idScenario1),
                                                l2.mappaDescrizioni.values().toString(),
                                                mapScenari.get(idScenario2));

                                result.add(messaggio);
                }
                

                // The same test on the destinations.
                if (estremi && (!mapCorrispondenzeLocalita.containsKey(
                                getIdLocalitaDestinazioneLinea(l2.getID(), idScenario2))
                        ||
                        getIdLocalitaDestinazioneLinea(l1.getID(), idScenario1)!=
                                mapCorrispondenzeLocalita.get(
                                        getIdLocalitaDestinazioneLinea(l2.getID(), idScenario2)))) {

                                                System.out.println("linee: destinazioni non coincidenti");
                        String messaggio=MessageFormat.format(
                                        testi.getString("ConfrontaScenari.errori.linee.destinazioni.nonCoincidente"), 
                                                l1.mappaDescrizioni.values().toString(), 
                                                mapScenari.get(idScenario1),
                                                l2.mappaDescrizioni.values().toString(),
                                                mapScenari.get(idScenario2));

                                result.add(messaggio);
                }
                
            // mapIdLineaProgressive holds both lists, because caricaLinee caches them for every
            // matched pair.
            result.addAll(confrontaProgressiveLinee(mapIdLineaProgressive.get(l1.getID()), mapIdLineaProgressive.get(l2.getID())));			
        }


        // Unmatched lines on each side are reported with the other scenario's name.
        for (DatiLinea dl1 : mapIdScenarioDatiLinea.get(idScenario1).values()) {
                if (!mapCorrispondenzeLinee.containsValue(dl1.getID())) {

                        String messaggio=MessageFormat.format(
                                        testi.getString("ConfrontaScenari.lineaNonPresente"), 
                                        dl1.mappaDescrizioni.values().toString(),
                                        mapScenari.get(idScenario2));
                        result.add(messaggio);
                }
        }


        for (DatiLinea dl2 : mapIdScenarioDatiLinea.get(idScenario2).values()) {
                if (!mapCorrispondenzeLinee.containsKey(dl2.getID())) {

                        String messaggio=MessageFormat.format(
                                        testi.getString("ConfrontaScenari.lineaNonPresente"), 
                                        dl2.mappaDescrizioni.values().toString(),
                                        mapScenari.get(idScenario1));
                        result.add(messaggio);
                }
        }
        
        return result;
    }

    /**
     * Pairs the progressive changes of two matched lines by arc index and change point, then
     * compares direction and new progressive. A change found on only one line has no partner and
     * adds nothing. Example: both lines with a change at arc 2, point 150, one increasing and one
     * not, give one direction message.
     */
    List<String> confrontaProgressiveLinee(List<DatiLineaProgressive> lp1, List<DatiLineaProgressive> lp2) {
        List<String> result = new ArrayList<>();
        for (DatiLineaProgressive p2 : lp2) {
            for (DatiLineaProgressive p1 : lp1) {
                // i valori che servono a identificare una progressiva per una linea sono progressivaArco e puntoCambioProgressiva
                if (p1.progressivaArco != p2.progressivaArco || p1.puntoCambioProgressiva != p2.puntoCambioProgressiva)
                    continue;

                if (p1.kmCrescente != p2.kmCrescente) {
                    System.out.println("attributo km crescente non coincidente tra le progressive di due linee");
                    // The descriptions come from the lines named by the records' idLinea, looked
                    // up in each scenario's line map.
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.linee.kmCrescente.nonCoincidente"),
                            mapIdScenarioDatiLinea.get(idScenario1).get(p1.idLinea).mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario1),
                            mapIdScenarioDatiLinea.get(idScenario2).get(p2.idLinea).mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario2));
                    result.add(messaggio);
                }

                if (p1.nuovaProgressiva != p2.nuovaProgressiva) {
                    System.out.println("attributo nuova progressiva non coincidente tra le progressive di due linee");
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.linee.nuovaProgressiva.nonCoincidente"),
                            mapIdScenarioDatiLinea.get(idScenario1).get(p1.idLinea).mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario1),
                            mapIdScenarioDatiLinea.get(idScenario2).get(p2.idLinea).mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario2));
                    result.add(messaggio);
                }
            }
        }
        return result;
    }

    /**
     * carica tutti i depositi
     */
    void caricaDepositi() {
        // Depot sets of both scenarios go into one map keyed by locality id. A locality with no
        // entry reads as null in confrontaDepositi.
        mapIdLocalitaDepositi.clear();
        mapIdLocalitaDepositi.putAll(con.leggiDepositi(idScenario1));
        mapIdLocalitaDepositi.putAll(con.leggiDepositi(idScenario2));
    }

    /**
     * carica tutti i binari delle due reti
     */
    void caricaBinari() {
        // This map and mapIdLocalitaPosizioneBinari are cleared; mapCorrispondenzeBinari keeps
        // entries from earlier calls.
        mapIdLocalitaDatiBinario.clear();
        mapIdLocalitaPosizioneBinari.clear();
        mapIdLocalitaDatiBinario.putAll(con.leggiBinariStazioneScenario(idScenario1));
        mapIdLocalitaDatiBinario.putAll(con.leggiBinariStazioneScenario(idScenario2));
        // idLocalita, posizione, DatiBinario
        // PRIMO LOOP
        for (Map<Integer, DatiBinario> m : mapIdLocalitaDatiBinario.values()) {
            // Tracks are grouped again by their own idLocalita and sorted by position. Two tracks
            // at the same position keep only the one put later.
            for (DatiBinario db : m.values()) {
                if (!mapIdLocalitaPosizioneBinari.containsKey(db.idLocalita)) {
                    mapIdLocalitaPosizioneBinari.put(db.idLocalita, new TreeMap<Integer, DatiBinario>());
                }
                mapIdLocalitaPosizioneBinari.get(db.idLocalita).put(db.posizione, db);
            }
        }

        // SECONDO LOOP
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
            // creo le map che mancano usando la corrispondenzaLocalita
            if (!mapIdLocalitaDatiBinario.containsKey(e.getKey())) {
                // Empty maps for matched localities without tracks let confrontaBinari read a size
                // instead of getting null.
                mapIdLocalitaDatiBinario.put(e.getKey(), new HashMap<Integer, DatiBinario>());
            }
            if (!mapIdLocalitaDatiBinario.containsKey(e.getValue())) {
                mapIdLocalitaDatiBinario.put(e.getValue(), new HashMap<Integer, DatiBinario>());
            }
            if (!mapIdLocalitaPosizioneBinari.containsKey(e.getKey())) {
                mapIdLocalitaPosizioneBinari.put(e.getKey(), new TreeMap<Integer, DatiBinario>());
            }
            if (!mapIdLocalitaPosizioneBinari.containsKey(e.getValue())) {
                mapIdLocalitaPosizioneBinari.put(e.getValue(), new TreeMap<Integer, DatiBinario>());
            }
            // Pairing is by rank: the i-th track by position on each side. Example: a first side
            // with positions 1→t10, 2→t11, 4→t12 and a second side with 1→t50, 3→t51 give t50→t10
            // and t51→t11; t12 stays unpaired.
            LinkedList<DatiBinario> ldb1 = new LinkedList<>(mapIdLocalitaPosizioneBinari.get(e.getValue()).values());
            LinkedList<DatiBinario> ldb2 = new LinkedList<>(mapIdLocalitaPosizioneBinari.get(e.getKey()).values());
            // riempio la mapCorrispondenzeBinari
            for (int i = 0; i < Math.min(ldb1.size(), ldb2.size()); i++) {
                mapCorrispondenzeBinari.put(ldb2.get(i).idBinario, ldb1.get(i).idBinario);
            }
        }
    }

    /**
     * carica tutti i marciapiedi delle due reti
     */
    void caricaMarciapiedi() {
        // As with tracks, the raw map and the position map are cleared;
        // mapCorrispondenzeMarciapiedi builds up across calls.
        mapIdLocalitaDatiMarciapiede.clear();
        mapIdLocalitaPosizioneMarciapiedi.clear();
        // Platforms are loaded and grouped exactly like tracks, then paired by rank in position
        // order for every matched locality.
        mapIdLocalitaDatiMarciapiede.putAll(con.leggiMarciapiediScenario(idScenario1));
        mapIdLocalitaDatiMarciapiede.putAll(con.leggiMarciapiediScenario(idScenario2));
        // PRIMO LOOP
        for (Map<Integer, DatiMarciapiede> m : mapIdLocalitaDatiMarciapiede.values()) {
            for (DatiMarciapiede dm : m.values()) {
                if (!mapIdLocalitaPosizioneMarciapiedi.containsKey(dm.idLocalita)) {
                    mapIdLocalitaPosizioneMarciapiedi.put(dm.idLocalita, new TreeMap<Integer, DatiMarciapiede>());
                }
                mapIdLocalitaPosizioneMarciapiedi.get(dm.idLocalita).put(dm.posizione, dm);
            }
        }

        // SECONDO LOOP
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
            // creo le map che mancano
            if (!mapIdLocalitaDatiMarciapiede.containsKey(e.getKey())) {
                // Empty maps keep confrontaMarciapiedi from reading null for matched localities
                // without platforms.
                mapIdLocalitaDatiMarciapiede.put(e.getKey(), new HashMap<Integer, DatiMarciapiede>());
            }
            if (!mapIdLocalitaDatiMarciapiede.containsKey(e.getValue())) {
                mapIdLocalitaDatiMarciapiede.put(e.getValue(), new HashMap<Integer, DatiMarciapiede>());
            }
            if (!mapIdLocalitaPosizioneMarciapiedi.containsKey(e.getKey())) {
                mapIdLocalitaPosizioneMarciapiedi.put(e.getKey(), new TreeMap<Integer, DatiMarciapiede>());
            }
            if (!mapIdLocalitaPosizioneMarciapiedi.containsKey(e.getValue())) {
                mapIdLocalitaPosizioneMarciapiedi.put(e.getValue(), new TreeMap<Integer, DatiMarciapiede>());
            }
            LinkedList<DatiMarciapiede> ldm1 = new LinkedList<>(mapIdLocalitaPosizioneMarciapiedi.get(e.getValue()).values());
            LinkedList<DatiMarciapiede> ldm2 = new LinkedList<>(mapIdLocalitaPosizioneMarciapiedi.get(e.getKey()).values());
            // riempio la mapCorrispondenzeMarciapiedi
            for (int i = 0; i < Math.min(ldm1.size(), ldm2.size()); i++) {
                // The rank pairing gives the same worked result as for tracks: extra platforms on
                // the longer side stay unpaired.
                mapCorrispondenzeMarciapiedi.put(ldm2.get(i).idMarciapiede, ldm1.get(i).idMarciapiede);
            }
        }
    }

    /**
     * carica i DatiArcoLocalita e gli Arco delle localita delle due reti
     */
    void caricaDatiArcoLocalita() {
        // Builds, for every locality of both scenarios, the layout entries of its arcs and the
        // Arco groups they form, which confrontaArchi compares. It must run after
        // mapIdLocalitaArchi exists and after locality matching.
        mapIdLocalitaDatiArcoLocalita.clear();

        // Layout entries stored in the database, keyed by locality id and then arc id.
        Map<Integer, Map<Integer, DatiArcoLocalita>> mapIdLocalitaDatiArcoLocalitaScenario1
                = con.leggiDatiArcoLocalitaScenario(idScenario1);
        Map<Integer, Map<Integer, DatiArcoLocalita>> mapIdLocalitaDatiArcoLocalitaScenario2
                = con.leggiDatiArcoLocalitaScenario(idScenario2);

        // creo i DatiArcoLocalita per tutte le località che non sono STA e JUN
        for (DatiLocalita dl : mapIdScenarioDatiLocalita.get(idScenario1).values()) {
            // Localities that are neither STA nor JUN get generated entries, one per arc that
            // touches them in mapIdLocalitaArchi. These replace any stored entries.
            if (!isSTA(dl) && !isJUN(dl)) {
                Map<Integer, DatiArcoLocalita> dals = creaDatiArcoLocalitaHalOth(dl.idLocalita);
                mapIdLocalitaDatiArcoLocalitaScenario1.put(dl.idLocalita, dals);
            }
        }
        for (DatiLocalita dl : mapIdScenarioDatiLocalita.get(idScenario2).values()) {
            if (!isSTA(dl) && !isJUN(dl)) {
                Map<Integer, DatiArcoLocalita> dals = creaDatiArcoLocalitaHalOth(dl.idLocalita);
                mapIdLocalitaDatiArcoLocalitaScenario2.put(dl.idLocalita, dals);
            }
        }

        // a questo punto popoliamo mapIdLocalitaDatiArcoLocalita
        mapIdLocalitaDatiArcoLocalita.putAll(mapIdLocalitaDatiArcoLocalitaScenario1);
        // The second scenario is added last, so a locality id present in both results keeps the
        // second scenario's entries.
        mapIdLocalitaDatiArcoLocalita.putAll(mapIdLocalitaDatiArcoLocalitaScenario2);
        for (Map.Entry<Integer, Map<Integer, DatiArcoLocalita>> e : mapIdLocalitaDatiArcoLocalitaScenario1.entrySet()) {
            // creaSetArco gives an empty set when an FSB arc cannot be paired; the locality then
            // gets an empty arc map.
            Set<Arco> sa = creaSetArco(e.getValue(), idScenario1);
            // Each layout entry's arc id points to its Arco; the two entries of a compressed FSB
            // pair point to the same Arco.
            Map<Integer, Arco> mapIdArcoArco = new HashMap<>();
            for (Arco a : sa) {
                for (DatiArcoLocalita dal : a.setDAL) {
                    mapIdArcoArco.put(dal.idArco, a);
                }
            }
            mapIdLocalitaIdArcoArco.put(e.getKey(), mapIdArcoArco);
        }
        for (Map.Entry<Integer, Map<Integer, DatiArcoLocalita>> e : mapIdLocalitaDatiArcoLocalitaScenario2.entrySet()) {
            Set<Arco> sa = creaSetArco(e.getValue(), idScenario2);
            Map<Integer, Arco> mapIdArcoArco = new HashMap<>();
            for (Arco a : sa) {
                for (DatiArcoLocalita dal : a.setDAL) {
                    mapIdArcoArco.put(dal.idArco, a);
                }
            }
            mapIdLocalitaIdArcoArco.put(e.getKey(), mapIdArcoArco);
        }
        // Every locality ends with an entry, possibly empty, in both maps, so confrontaArchi can
        // call values() without a null check.
        for (int idLocalita : mapIdScenarioDatiLocalita.get(idScenario1).keySet()) {
            if (!mapIdLocalitaIdArcoArco.containsKey(idLocalita)) {
                mapIdLocalitaIdArcoArco.put(idLocalita, new HashMap<Integer, Arco>());
            }
        }
        for (int idLocalita : mapIdScenarioDatiLocalita.get(idScenario2).keySet()) {
            if (!mapIdLocalitaIdArcoArco.containsKey(idLocalita)) {
                mapIdLocalitaIdArcoArco.put(idLocalita, new HashMap<Integer, Arco>());
            }
        }
        for (int idLocalita : mapIdScenarioDatiLocalita.get(idScenario1).keySet()) {
            if (!mapIdLocalitaDatiArcoLocalita.containsKey(idLocalita)) {
                mapIdLocalitaDatiArcoLocalita.put(idLocalita, new HashMap<Integer, DatiArcoLocalita>());
            }
        }
        for (int idLocalita : mapIdScenarioDatiLocalita.get(idScenario2).keySet()) {
            if (!mapIdLocalitaDatiArcoLocalita.containsKey(idLocalita)) {
                mapIdLocalitaDatiArcoLocalita.put(idLocalita, new HashMap<Integer, DatiArcoLocalita>());
            }
        }
    }

    /**
     * carica le matrici di stazione delle due reti
     */
    void caricaMatriciStazione() {
        // Matrices of both scenarios in one map keyed by locality id. A locality absent from both
        // results has no matrix.
        mapIdLocalitaMatriciStazione.clear();
        mapIdLocalitaMatriciStazione.putAll(con.leggiMatriciStazioneScenario(idScenario1));
        mapIdLocalitaMatriciStazione.putAll(con.leggiMatriciStazioneScenario(idScenario2));
    }

    /**
     * carica le corrispondenze tra gli archi nelle due reti
     */
    void caricaArchi() {
        // per ogni arco di questa rete
        for (DatiArco da1 : mapIdScenarioDatiArco.get(idScenario1).values()) {
            // per ogni arco di quella rete
            for (DatiArco da2 : mapIdScenarioDatiArco.get(idScenario2).values()) {
                // se gli archi condividono la localita di partenza
                if (!new Integer(da1.idLocalitaProvenienza).equals(mapCorrispondenzeLocalita.get(da2.idLocalitaProvenienza)))
                    continue;
                // e la localita di arrivo
                if (!new Integer(da1.idLocalitaDestinazione).equals(mapCorrispondenzeLocalita.get(da2.idLocalitaDestinazione)))
                    continue;
                // e corrisponde l'id della linea
                if ((da1.idLinea != null || da2.idLinea != null) && (da1.idLinea == null || da2.idLinea == null || !da1.idLinea.equals(mapCorrispondenzeLinee.get(da2.idLinea))))
                    continue;
                mapCorrispondenzeArchi.put(da2.idArco, da1.idArco);
            }
        }
    }

    /**
     * popola la mapIdArcoCommentiLinea
     */
    void caricaCommentiLinea() {
        // Line comments are read once per matched arc, and an arc without a line gets an empty
        // map. Arcs without a match get no entry.
        mapIdArcoCommentiLinea.clear();
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeArchi.entrySet()) {
            DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(e.getValue());
            DatiArco da2 = mapIdScenarioDatiArco.get(idScenario2).get(e.getKey());

            if (!mapIdArcoCommentiLinea.containsKey(da1.idArco)) {
                if (da1.idLinea != null) {
                    mapIdArcoCommentiLinea.put(da1.idArco, con.leggiCommentiLinea(da1.idArco));
                } else {
                    mapIdArcoCommentiLinea.put(da1.idArco, new HashMap<Integer, DatiCommentoLinea>());
                }
            }
            if (!mapIdArcoCommentiLinea.containsKey(da2.idArco)) {
                if (da2.idLinea != null) {
                    mapIdArcoCommentiLinea.put(da2.idArco, con.leggiCommentiLinea(da2.idArco));
                } else {
                    mapIdArcoCommentiLinea.put(da2.idArco, new HashMap<Integer, DatiCommentoLinea>());
                }
            }
        }
    }

    /**
     * gli argomenti sono riferiti allo stesso scenario di appartenenza
     * definisco comprimibili i DAL i cui DatiArco sono antiparalleli
     * e appartengono alla stessa linea
     *
     * @param dal1       un datiArcoLocalita
     * @param dal2       un altro datiArcoLocalita
     * @param idScenario lo scenario cui appartengono
     * @return true se comprimibili
     */
    boolean comprimibili(DatiArcoLocalita dal1, DatiArcoLocalita dal2, int idScenario) {
        // Both arcs are looked up in the given scenario's arc map, so both layout entries must
        // belong to that scenario.
        DatiArco da1 = mapIdScenarioDatiArco.get(idScenario).get(dal1.idArco);
        DatiArco da2 = mapIdScenarioDatiArco.get(idScenario).get(dal2.idArco);

        return (datiArcoAntiparalleli(da1, da2) &&

                        stessaLinea(da1, da2, idScenario));
    }

    /**
     * @param da1 un oggetto Dati Arco
     * @param da2 un altro oggetto dati arco
     * @return true se i due archi collegano le stesse localita in versi opposti
     */
    boolean datiArcoAntiparalleli(DatiArco da1, DatiArco da2) {
        // Example: A→B against B→A gives true; A→B against A→B gives false.
        return (da1.idLocalitaProvenienza == da2.idLocalitaDestinazione) &&
                (da1.idLocalitaDestinazione == da2.idLocalitaProvenienza);
    }

    /**
     * @param daA        un dato arco
     * @param daB        un altro dato arco
     * @param idScenario lo scenario cui appartengono
     * @return true se appartengono alla stessa linea
     */
    boolean stessaLinea(DatiArco daA, DatiArco daB, int idScenario) {
        // trattiamo anche il caso della linea a null
        // trovando due tronchi senza linea come uguali

        if (daA == null && daB == null)
            return true;
        if (daA == null)
            return false;
        if (daB == null)
            return false;
        return ((daA.idLinea == null && daB.idLinea == null) || (daA.idLinea != null && daA.idLinea.equals(daB.idLinea)));
    }

    /**
     * @param mapDatiArcoLocalita i DatiArcoLocalita di una localita
     * @param idScenario          lo scenario di riferimento
     * @return l'insieme degli Arco, un Arco per ogni DatiArcoLocalita
     * con gli archi FSB compressi a coppie, oppure un insieme vuoto se gli FSB non si lasciano
     * comprimere
     */
    Set<Arco> creaSetArco(Map<Integer, DatiArcoLocalita> mapDatiArcoLocalita, int idScenario) {
        Set<Arco> result = new HashSet<>();
        // Each layout entry starts as an Arco of its own, holding that single entry and typed by
        // the tipo of its arc's type.
        for (DatiArcoLocalita dal : mapDatiArcoLocalita.values()) {
            Set<DatiArcoLocalita> s = new HashSet<>();
            s.add(dal);
            IDatiTipoDiArco dtda = mapIdScenarioDatiArco.get(idScenario).get(dal.idArco).getTipo();
            Arco a = new Arco(s, dtda.getTipo());
            result.add(a);
        }
        // comprimo gli archi FSB
        Set<Arco> compressi = comprimiMapArco(result, idScenario);
        return compressi != null ? compressi : new HashSet<>();
    }

    /**
     * @param startSet   un insieme di Arco
     * @param idScenario un idScenario al quale appartengono
     * @return il medesimo insieme di arco in cui gli FSB comprimibili sono uniti a coppie,
     * oppure null se un FSB non ha esattamente un compagno;
     * gli archi che non sono fsb sono inseriti invariati.
     */
    Set<Arco> comprimiMapArco(Set<Arco> startSet, int idScenario) {
        // The Arco objects from startSet are reused: each partner entry is added into the setDAL
        // of the first Arco of its pair, so the caller's objects change too.
        Set<Arco> result = new HashSet<>();
        Iterator<Arco> it1 = startSet.iterator();
        // estraggo gli archi che sono fsb
        Set<Arco> fsb = new HashSet<>();
        while (it1.hasNext()) {
            Arco a = it1.next();
            if (a.tipo == DatiTipoDiArco.TipoDiArco.FSB) {
                fsb.add(a);
            }
        }
        // unisco ogni FSB con quelli comprimibili con esso
        while (!fsb.isEmpty()) {
            Iterator<Arco> i = fsb.iterator();
            Arco a = i.next();
            i.remove();
            while (i.hasNext()) {
                Arco a2 = i.next();
                if (comprimibili(a.getDatiArcoLocalita(), a2.getDatiArcoLocalita(), idScenario)) {
                    a.setDAL.add(a2.getDatiArcoLocalita());
                    i.remove();
                }
            }
            // se il numero di estremi per l'arco cosi composto è diverso da 2
            // allora ritorno null vuol dire che c'e qualche fsb alterato.
            if (a.setDAL.size() != 2) {
                return null;
            }
            result.add(a);
        }
        // inseriamo gli altri archi a parte i fsb
        for (Arco a : startSet) {
            // Non-FSB arcs pass through unchanged.
            if (a.tipo != DatiTipoDiArco.TipoDiArco.FSB) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * ritorna quanti archi stanno sullo stesso lato piu a monte
     *
     * @param a   l'arco
     * @param sa  l'insieme degli archi da considerare
     * @return la posizione relativa dell'arco sul suo lato
     */
    int posizioneArco(Arco a, Set<Arco> sa) {
        // Counts the other arcs with the same getLato value whose
        // getMinimaPosizioneDatiArcoLocalita is lower. Example: arcs on one side with values 2, 5
        // and 9 get 0, 1 and 2. Arcs with equal values get equal counts.
        int posizione = 0;
        int minimaPosizioneDatiArcoLocalita = a.getMinimaPosizioneDatiArcoLocalita();
        for (Arco a2 : sa) {
            if (a2 != a && a2.getLato() == a.getLato() &&
                    a2.getMinimaPosizioneDatiArcoLocalita() < minimaPosizioneDatiArcoLocalita)
                posizione++;
        }
        return posizione;
    }

	/**
	 * Compares the line comments of two matched arcs by metric position. For each differing
	 * comment it collects the full message, the short text per arc and the priority per arc id.
	 * With arcoLineaInverso the positions are measured from the far end, so comments line up by
	 * their distance from the destination. Example: arc1 of 1000 m with a comment at 200 and arc2
	 * of 1100 m with one at 300 differ directly, but both become 800 when mirrored.
	 */
	MessaggiConfrontoArchi confrontaCommentiLinea(DatiArco da1, DatiArco da2, boolean arcoLineaInverso)
	{
		MessaggiConfrontoArchi mca = new MessaggiConfrontoArchi();
		
		
			HashMap<Integer, DatiCommentoLinea> mp1 = mapIdArcoCommentiLinea.get(da1.idArco);
			HashMap<Integer, DatiCommentoLinea> mp2 = mapIdArcoCommentiLinea.get(da2.idArco);
			
			// for reversed arcs the metric positions are mirrored here and restored at the end
			if (arcoLineaInverso)
			{
				// The mirroring writes into the DatiCommentoLinea objects held in
				// mapIdArcoCommentiLinea, and mca keeps those same objects as keys. While this
				// call runs they hold the mirrored values.
				HashMap<Integer, DatiCommentoLinea> mp1Rovescio = new HashMap<>();
				HashMap<Integer, DatiCommentoLinea> mp2Rovescio = new HashMap<>();
				
				for (DatiCommentoLinea dp : mp1.values())
				{
					dp.progressivaMetrica = da1.lunghezza - dp.progressivaMetrica;
					mp1Rovescio.put(dp.progressivaMetrica, dp);
				}
				for (DatiCommentoLinea dp : mp2.values())
				{
					dp.progressivaMetrica = da2.lunghezza - dp.progressivaMetrica;
					mp2Rovescio.put(dp.progressivaMetrica, dp);
				}
				
				mp1 = mp1Rovescio;
				mp2 = mp2Rovescio;
			}
			
			
			// Comments of the second arc that have no partner on the first arc are reported
			// against da1, the arc that lacks them, with priority 6.
			for (Map.Entry<Integer, DatiCommentoLinea> e2 : mp2.entrySet())
			{
				

				if (!mp1.containsKey(e2.getKey()))
				{
					System.out.println("un commento di un arco del secondo scenario non è presente nel primo");
					
					DatiLocalita dlS = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaProvenienza);
					DatiLocalita dlD = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaDestinazione);
					
					String descrLocalitaProvenienza = "-";
					String descrLocalitaDestinazione = "-";
					if (dlS != null)
					{
						descrLocalitaProvenienza = dlS.mappaDescrizioni.values().toString();
					}
					if (dlD != null)
					{
						descrLocalitaDestinazione = dlD.mappaDescrizioni.values().toString();
					}
					
					// In the mirrored pass the object holds the mirrored value, so subtracting it
					// from the length prints the stored position: 800 on a 1100 m arc prints 300.
					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.commenti.nonPresente"),
							da1.mappaDescrizioni.values().toString(), descrLocalitaProvenienza, descrLocalitaDestinazione,
							mapScenari.get(idScenario1),
							arcoLineaInverso ? da2.lunghezza - e2.getValue().progressivaMetrica : e2.getValue().progressivaMetrica);
					
					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.commenti.nonPresente"),
							arcoLineaInverso ? da2.lunghezza - e2.getValue().progressivaMetrica : e2.getValue().progressivaMetrica);

					mca.messaggi.put(e2.getValue(), new LinkedList<>());
					mca.messaggi2.put(e2.getValue(), new HashMap<>());
					mca.priorita.put(e2.getValue(), new HashMap<>());
					mca.messaggi.get(e2.getValue()).add(messaggio);
					mca.messaggi2.get(e2.getValue()).put(da1, messaggio2);
					mca.priorita.get(e2.getValue()).put(da1.idArco, OTHER_NA_PRIORITY);
					
				}
				else
				{
					// Same position with different text: both comment objects get the message,
					// plus both arcs' short texts and priority 6.
					DatiCommentoLinea p2 = e2.getValue();
					DatiCommentoLinea p1 = mp1.get(e2.getKey());
					if (!p1.commento.equals(p2.commento))
					{
						System.out.println("due archi corrispondenti non hanno lo stesso commento per una certa progressiva metrica (1)");
						
						DatiLocalita dlS1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaProvenienza);
						DatiLocalita dlD1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaDestinazione);
						
						String descrLocalitaProvenienza1 = "-";
						String descrLocalitaDestinazione1 = "-";
						if (dlS1 != null)
						{
							descrLocalitaProvenienza1 = dlS1.mappaDescrizioni.values().toString();
						}
						if (dlD1 != null)
						{
							descrLocalitaDestinazione1 = dlD1.mappaDescrizioni.values().toString();
						}
						
						DatiLocalita dlS2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaProvenienza);
						DatiLocalita dlD2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaDestinazione);
						
						String descrLocalitaProvenienza2 = "-";
						String descrLocalitaDestinazione2 = "-";
						if (dlS2 != null)
						{
							descrLocalitaProvenienza2 = dlS2.mappaDescrizioni.values().toString();
						}
						if (dlD2 != null)
						{
							descrLocalitaDestinazione2 = dlD2.mappaDescrizioni.values().toString();
						}
						
						String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.commenti.nonCoincidente"),
								da1.mappaDescrizioni.values().toString(), descrLocalitaProvenienza1, descrLocalitaDestinazione1, mapScenari.get(idScenario1),
								da2.mappaDescrizioni.values().toString(), descrLocalitaProvenienza2, descrLocalitaDestinazione2, mapScenari.get(idScenario2),
								arcoLineaInverso ? da1.lunghezza - p1.progressivaMetrica : p1.progressivaMetrica);
						
						String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.commenti.nonCoincidente"),
								arcoLineaInverso ? da1.lunghezza - p1.progressivaMetrica : p1.progressivaMetrica);
						
						// The second loop meets the same pair from the first arc's side and
						// replaces these entries with equal ones, so each object ends up with one
						// message.
						mca.messaggi.put(p1, new LinkedList<>());
						mca.messaggi2.put(p1, new HashMap<>());
						mca.priorita.put(p1, new HashMap<>());
						mca.messaggi2.put(p1, new HashMap<>());
						mca.priorita.put(p1, new HashMap<>());
						
						mca.messaggi.put(p2, new LinkedList<>());
						mca.messaggi2.put(p2, new HashMap<>());
						mca.priorita.put(p2, new HashMap<>());
						mca.messaggi2.put(p2, new HashMap<>());
						mca.priorita.put(p2, new HashMap<>());
						
						mca.messaggi.get(p1).add(messaggio);
						mca.messaggi2.get(p1).put(da1, messaggio2);
						mca.priorita.get(p1).put(da1.idArco, OTHER_NA_PRIORITY);
						mca.messaggi2.get(p1).put(da2, messaggio2);
						mca.priorita.get(p1).put(da2.idArco, OTHER_NA_PRIORITY);
						
						mca.messaggi.get(p2).add(messaggio);
						mca.messaggi2.get(p2).put(da1, messaggio2);
						mca.priorita.get(p2).put(da1.idArco, OTHER_NA_PRIORITY);
						mca.messaggi2.get(p2).put(da2, messaggio2);
						mca.priorita.get(p2).put(da2.idArco, OTHER_NA_PRIORITY);
					}

				}
			}
			
			// Comments of the first arc that have no partner on the second arc are reported
			// against da2.
			for (Map.Entry<Integer, DatiCommentoLinea> e1 : mp1.entrySet())
			{
				if (!mp2.containsKey(e1.getKey()))
				{
					System.out.println("un commento di un arco del primo scenario non è presente nel secondo");
					
					DatiLocalita dlS = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaProvenienza);
					DatiLocalita dlD = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaDestinazione);
					
					String descrLocalitaProvenienza = "-";
					String descrLocalitaDestinazione = "-";
					if (dlS != null)
					{
						descrLocalitaProvenienza = dlS.mappaDescrizioni.values().toString();
					}
					if (dlD != null)
					{
						descrLocalitaDestinazione = dlD.mappaDescrizioni.values().toString();
					}
					
					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.commenti.nonPresente"),
							da2.mappaDescrizioni.values().toString(), descrLocalitaProvenienza, descrLocalitaDestinazione,
							mapScenari.get(idScenario2),
							arcoLineaInverso ? da1.lunghezza - e1.getValue().progressivaMetrica : e1.getValue().progressivaMetrica);
					
					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.commenti.nonPresente"),
							arcoLineaInverso ? da1.lunghezza - e1.getValue().progressivaMetrica : e1.getValue().progressivaMetrica);
					
					mca.messaggi.put(e1.getValue(), new LinkedList<>());
					mca.messaggi2.put(e1.getValue(), new HashMap<>());
					mca.priorita.put(e1.getValue(), new HashMap<>());
					mca.messaggi.get(e1.getValue()).add(messaggio);
					mca.messaggi2.get(e1.getValue()).put(da2, messaggio2);
					mca.priorita.get(e1.getValue()).put(da2.idArco, OTHER_NA_PRIORITY);

				}
				else
				{
					DatiCommentoLinea p1 = e1.getValue();
					DatiCommentoLinea p2 = mp2.get(e1.getKey());
					if (!p2.commento.equals(p1.commento))
					{
						System.out.println("due archi corrispondenti non hanno lo stesso commento per una certa progressiva metrica (2)");
						
						DatiLocalita dlS1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaProvenienza);
						DatiLocalita dlD1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaDestinazione);
						
						String descrLocalitaProvenienza1 = "-";
						String descrLocalitaDestinazione1 = "-";
						if (dlS1 != null)
						{
							descrLocalitaProvenienza1 = dlS1.mappaDescrizioni.values().toString();
						}
						if (dlD1 != null)
						{
							descrLocalitaDestinazione1 = dlD1.mappaDescrizioni.values().toString();
						}
						
						DatiLocalita dlS2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaProvenienza);
						DatiLocalita dlD2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaDestinazione);
						
						String descrLocalitaProvenienza2 = "-";
						String descrLocalitaDestinazione2 = "-";
						if (dlS2 != null)
						{
							descrLocalitaProvenienza2 = dlS2.mappaDescrizioni.values().toString();
						}
						if (dlD2 != null)
						{
							descrLocalitaDestinazione2 = dlD2.mappaDescrizioni.values().toString();
						}
						
						String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.commenti.nonCoincidente"),
								da1.mappaDescrizioni.values().toString(), descrLocalitaProvenienza1, descrLocalitaDestinazione1, mapScenari.get(idScenario1),
								da2.mappaDescrizioni.values().toString(), descrLocalitaProvenienza2, descrLocalitaDestinazione2, mapScenari.get(idScenario2),
								arcoLineaInverso ? da1.lunghezza - p1.progressivaMetrica : p1.progressivaMetrica);
						
						String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.commenti.nonCoincidente"),
								arcoLineaInverso ? da1.lunghezza - p1.progressivaMetrica : p1.progressivaMetrica);

						mca.messaggi.put(p1, new LinkedList<>());
						mca.messaggi2.put(p1, new HashMap<>());
						mca.priorita.put(p1, new HashMap<>());
						mca.messaggi2.put(p1, new HashMap<>());
						mca.priorita.put(p1, new HashMap<>());
						
						mca.messaggi.put(p2, new LinkedList<>());
						mca.messaggi2.put(p2, new HashMap<>());
						mca.priorita.put(p2, new HashMap<>());
						mca.messaggi2.put(p2, new HashMap<>());
						mca.priorita.put(p2, new HashMap<>());
						
						mca.messaggi.get(p1).add(messaggio);
						mca.messaggi2.get(p1).put(da1, messaggio2);
						mca.priorita.get(p1).put(da1.idArco, OTHER_NA_PRIORITY);
						mca.messaggi2.get(p1).put(da2, messaggio2);
						mca.priorita.get(p1).put(da2.idArco, OTHER_NA_PRIORITY);
						
						mca.messaggi.get(p2).add(messaggio);
						mca.messaggi2.get(p2).put(da1, messaggio2);
						mca.priorita.get(p2).put(da1.idArco, OTHER_NA_PRIORITY);
						mca.messaggi2.get(p2).put(da2, messaggio2);
						mca.priorita.get(p2).put(da2.idArco, OTHER_NA_PRIORITY);
					}

				}
			}
			
			if (arcoLineaInverso)
			{
				HashMap<Integer, DatiCommentoLinea> mp1Rovescio = new HashMap<>();
				HashMap<Integer, DatiCommentoLinea> mp2Rovescio = new HashMap<>();
				
				for (DatiCommentoLinea dp : mp1.values())
				{
					dp.progressivaMetrica = da1.lunghezza - dp.progressivaMetrica;
					mp1Rovescio.put(dp.progressivaMetrica, dp);
				}
				for (DatiCommentoLinea dp : mp2.values())
				{
					dp.progressivaMetrica = da2.lunghezza - dp.progressivaMetrica;
					mp2Rovescio.put(dp.progressivaMetrica, dp);
				}
				
				mp1 = mp1Rovescio;
				mp2 = mp2Rovescio;
			}
			
		return mca;
	}

	List<String> confrontaDepositi(DatiLocalita dl1, DatiLocalita dl2)
	{
		// Depot sets hold locality ids of their own scenario, so members are compared through
		// mapCorrispondenzeLocalita. Sets of equal size are checked member by member in both
		// directions. Example: d1 {100,101} and d2 {200,201}, with 200→100 and 201→102, report 102
		// as absent from the first side and 101 as having no counterpart on the second.
		List<String> result = new ArrayList<>();

		Set<Integer> d1 = mapIdLocalitaDepositi.get(dl1.idLocalita);
		Set<Integer> d2 = mapIdLocalitaDepositi.get(dl2.idLocalita);

		// No depots on either side counts as agreement.
		if (d1 == null && d2 == null)
		{
			return result;
		}
		// Only one side has depots. The message names the locality whose set is absent, and only
		// that locality and its counterparts are coloured.
		if (d1 == null)
		{						
			System.out.println("una località del primo scenario ha un insieme di depositi che la sua corrispettiva non ha");

			String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.listaNonPresente"),
					dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1));

			String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.listaNonPresente");

			result.add(messaggio);

			setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
			aggiungiCommentoLocalita(dl1, messaggio2);
		}
		else if (d2 == null)
		{						
			System.out.println("una località del secondo scenario ha un insieme di depositi che la sua corrispettiva non ha");

			String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.listaNonPresente"),
					dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));

			String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.listaNonPresente");

			setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
			aggiungiCommentoLocalita(dl2, messaggio2);
			result.add(messaggio);
		}
		else if (d1.size() != d2.size())
		{						
			// Different counts end the check without comparing members.
			System.out.println("una coppia di località corrispondenti ha un numero diverso di depositi");

			String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.numeroNonCoincidente"),
					dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1),
					dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));

			String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.numeroNonCoincidente");

			setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
			setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
			aggiungiCommentoLocalita(dl1, messaggio2);
			aggiungiCommentoLocalita(dl2, messaggio2);
			result.add(messaggio);
		}
		else
		{
			for (Integer id2 : d2)
			{
				// For an unmatched depot, get returns null, which contains never finds, so the
				// depot is reported with "-" as its name.
				if (!d1.contains(mapCorrispondenzeLocalita.get(id2)))
				{
					System.out.println("un deposito della seconda località non è contenuto nella prima");

					DatiLocalita dep1 = mapIdScenarioDatiLocalita.get(idScenario1).get(mapCorrispondenzeLocalita.get(id2));
					String descrDep = "-";
					if (dep1 != null)
					{
						descrDep = dep1.mappaDescrizioni.values().toString();
					}

					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.nonPresente"),
							dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), 
							descrDep);

					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.nonPresente"),				
							descrDep);
					
					setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
					
					aggiungiCommentoLocalita(dl1, messaggio2);
					result.add(messaggio);
				}
			}

			for (Integer id1 : d1)
			{
				// reverse lookup of the second-scenario locality corresponding to id1
				Integer id2 = null;
				if (mapCorrispondenzeLocalita.containsValue(id1))
				{
					for (Map.Entry<Integer, Integer> e2 : mapCorrispondenzeLocalita.entrySet())
					{
						if (e2.getValue().equals(id1))
						{
							id2 = e2.getKey();
						}
					}
				}
				// No second-scenario locality maps to this depot, so it cannot be in d2.
				if (id2 == null)
				{
					System.out.println("un deposito della prima località non è contenuto nella seconda (1)");

					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.nonPresente"),
							dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2), 
							"-");//perché non ha corrispondente e quindi non esiste il suo nome descrittivo

					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.nonPresente"),	
							"-");
					
					setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
					
					aggiungiCommentoLocalita(dl2, messaggio2);
					result.add(messaggio);
				}
				else if (!d2.contains(id2))
				{
					System.out.println("un deposito della prima località non è contenuto nella seconda (2)");
					DatiLocalita dep2 = mapIdScenarioDatiLocalita.get(idScenario2).get(id2);
					String descrDep = "-";
					if (dep2 != null)
					{
						descrDep = dep2.mappaDescrizioni.values().toString();
					}

					String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.depositi.nonPresente"),
							dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2), 
							descrDep);

					String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.localita.depositi.nonPresente"),				
							descrDep);
					
					setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
					
					aggiungiCommentoLocalita(dl2, messaggio2);
					result.add(messaggio);
				}
			}
		}

		return result;
	}
	
	/**
	 * Effettua il confronto tra gli archi della stessa località in scenari diversi
	 * @param dl1 località del primo scenario
	 * @param dl2 località corrispondente del secondo scenario
	 * @return elenco dei messaggi di differenza trovati
	 */
	List<String> confrontaArchi(DatiLocalita dl1, DatiLocalita dl2)
	{
		// Arc comparison for one matched locality pair. Each second-scenario layout entry is
		// matched to the Arco holding its counterpart arc. STA pairs and JUN pairs also compare
		// side and rank on the side, and then the attributes and line comments of each counterpart
		// arc are checked. Layout entries without a counterpart, and unequal entry counts, are
		// reported last.
		List<String> result = new LinkedList<String>();
		// Copying the values into a set leaves one element for the two entries of a compressed FSB
		// pair, since both keys point to the same Arco.
		Set<Arco> sa1 = new HashSet<Arco>(mapIdLocalitaIdArcoArco.get(dl1.idLocalita).values()); // archi della prima località
		Set<Arco> sa2 = new HashSet<Arco>(mapIdLocalitaIdArcoArco.get(dl2.idLocalita).values()); // archi della seconda località
		Set<DatiArcoLocalita> sdal1 = new HashSet<DatiArcoLocalita>(mapIdLocalitaDatiArcoLocalita.get(dl1.idLocalita).values());
		Set<DatiArcoLocalita> sdal2 = new HashSet<DatiArcoLocalita>(mapIdLocalitaDatiArcoLocalita.get(dl2.idLocalita).values());
		// The counts come from mapIdLocalitaArchi. A difference stops the whole arc comparison for
		// this pair with priority 1.
		if (mapIdLocalitaArchi.containsKey(dl1.idLocalita) && mapIdLocalitaArchi.containsKey(dl2.idLocalita)
				&& mapIdLocalitaArchi.get(dl1.idLocalita).size() != mapIdLocalitaArchi.get(dl2.idLocalita).size())
		{ // il numero di archi delle due località non coincide: non si prosegue con il confronto
			System.out.println("numero archi tra le due localit\u00e0 non corrispondenti.");
			String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.numeroArchiNonCoincidente"),
					dl1.mappaDescrizioni.values().toString(),
					mapScenari.get(idScenario1),
					dl2.mappaDescrizioni.values().toString(),
					mapScenari.get(idScenario2));
			String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.numeroArchiNonCoincidente");
			result.add(messaggio);
			setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
			setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
			aggiungiCommentoLocalita(dl1, messaggio2);
			aggiungiCommentoLocalita(dl2, messaggio2);
			return result;
		}

		Iterator<Arco> it2 = sa2.iterator();
		while (it2.hasNext())
		{
			Arco a2 = it2.next(); // variabile temporanea in cui inserisco l'arco i-esimo della seconda località
			Set<DatiArcoLocalita> sdal = a2.setDAL; // variabile temporanea in cui inserisco l'insieme dei DatiArcoLocalita presenti nell'arco i-esimo della seconda località
			Iterator<DatiArcoLocalita> it3 = sdal.iterator();
			while(it3.hasNext())
			{
				DatiArcoLocalita dal2 = it3.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della seconda località
				// da2 is this entry's second-scenario arc, and idArco1 is its first-scenario
				// counterpart from caricaArchi, if it has one.
				DatiArco da2 = mapIdScenarioDatiArco.get(idScenario2).get(dal2.idArco); // corrispondente DatiArco del dal2
				Integer idArco1 = mapCorrispondenzeArchi.get(dal2.idArco);
				Arco a1 = null;
				if(idArco1 != null)
					a1 = getArcoDaIdArco(idArco1, sa1); // e quindi ottengo l'arco desiderato

				if (a1 == null)
				{ // se l'arco i-esimo di una località non è presente nella corrispondente località di un secondo scenario allora stampa: arco non presente.
					System.out.println("arco della seconda localit\u00e0 non presente nella prima (1)");
					String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.arcoNonPresente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1));
					String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.arcoNonPresente");
					// When the arc's line has a counterpart, nothing is reported in this branch
					// and the entry is skipped.
					if (da2.idLinea != null)
					{
						if (!mapCorrispondenzeLinee.containsKey(da2.idLinea))
						{
							setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							aggiungiCommentoLocalita(dl1, messaggio2);
							result.add(messaggio);
						}
					}
					else
					{
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						result.add(messaggio);
					}
					continue;
				}

				// Side and rank on the side are compared only when both localities are STA or both
				// are JUN. A mismatch skips the attribute checks for this entry.
				if ((isSTA(dl1) && isSTA(dl2)) || (isJUN(dl1) && isJUN(dl2)))
				{ // località dello stesso tipo (entrambe STA o entrambe JUN)
					// posizioneArco is called again to fill the message arguments.
					if (posizioneArco(a1, sa1) != posizioneArco(a2, sa2))
					{ // posizione arco non coincidente
						System.out.println("posizione arco non coincidente");
						String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.posizioneArcoNonCoincidente"),
								dl1.mappaDescrizioni.values().toString(),
								mapScenari.get(idScenario1),
								dl2.mappaDescrizioni.values().toString(),
								mapScenari.get(idScenario2),
								posizioneArco(a1, sa1),
								posizioneArco(a2, sa2));
						String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.posizioneArcoNonCoincidente");
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						aggiungiCommentoLocalita(dl2, messaggio2);
						result.add(messaggio);
						if (a1.getLato() != a2.getLato())
						{ // ha anche lato arco non coincidente.
							System.out.println("lato arco non coincidente");
							messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.latoArcoNonCoincidente"),
									dl1.mappaDescrizioni.values().toString(),
									mapScenari.get(idScenario1),
									dl2.mappaDescrizioni.values().toString(),
									mapScenari.get(idScenario2));
							messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.latoArcoNonCoincidente");
							setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							aggiungiCommentoLocalita(dl1, messaggio2);
							aggiungiCommentoLocalita(dl2, messaggio2);
							result.add(messaggio);
						}
						continue;
					}
					else if (a1.getLato() != a2.getLato())
					{ // lato arco non coincidente.
						System.out.println("lato arco non coincidente");
						String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.latoArcoNonCoincidente"),
								dl1.mappaDescrizioni.values().toString(),
								mapScenari.get(idScenario1),
								dl2.mappaDescrizioni.values().toString(),
								mapScenari.get(idScenario2));
						String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.latoArcoNonCoincidente");
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						aggiungiCommentoLocalita(dl2, messaggio2);
						result.add(messaggio);
						continue;
					}
				}

				// Each layout entry of the matched Arco is tried. For a compressed FSB pair, the
				// entry running the other way fails the end test below and is skipped.
				Set<DatiArcoLocalita> sdaldum = a1.setDAL; // variabile temporanea in cui inserisco l'insieme dei DatiArcoLocalita presenti nell'arco i-esimo della prima località
				Iterator<DatiArcoLocalita> it4 = sdaldum.iterator();
				while (it4.hasNext())
				{ // itero sugli arcoLocalita della prima localita
					DatiArcoLocalita dal1 = it4.next(); //variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della prima località
					DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco); //corrispondente DatiArco del dal1
					
					if (da1 == null)
					{ // se l'arco i-esimo di una località non è presente nella corrispondente località di un secondo scenario allora stampa: arco non presente.
						System.out.println("arco della seconda localit\u00e0 non presente nella prima (2)");
						String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.arcoNonPresente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1));
						String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.arcoNonPresente");
						if (da2.idLinea != null)
						{
							if (!mapCorrispondenzeLinee.containsKey(da2.idLinea))
							{
								setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							}
						}
						else
						{
							setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						}
						aggiungiCommentoLocalita(dl1, messaggio2);
						result.add(messaggio);
						continue;
					}

					// altrimenti faccio i vari controlli effettivi sull'arco.
					// tenendo conto comunque che le località dei due scenari
					// non sono confrontabili direttamente
					
					if (da1.idLocalitaDestinazione != mapCorrispondenzeLocalita.get(da2.idLocalitaDestinazione) ||
							da1.idLocalitaProvenienza != mapCorrispondenzeLocalita.get(da2.idLocalitaProvenienza))
					{
						// Example: with A'→A and B'→B, da2 A'→B' meets A→B and B→A in the same
						// Arco, and only A→B passes.
						continue; // estremi non corrispondenti: salto il confronto
					}
					
						// The same two arcs are compared again when the pair at their other end is
						// processed; repeated messages collapse in output.
						boolean diversi = false;
						DatiLocalita dlS1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaProvenienza);
						DatiLocalita dlD1 = mapIdScenarioDatiLocalita.get(idScenario1).get(da1.idLocalitaDestinazione);
						String descrLocalitaProvenienza1 = "-";
						String descrLocalitaDestinazione1 = "-";
						if(dlS1 != null)
							descrLocalitaProvenienza1 = dlS1.mappaDescrizioni.values().toString();
						if(dlD1 != null)
							descrLocalitaDestinazione1 = dlD1.mappaDescrizioni.values().toString();
						DatiLocalita dlS2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaProvenienza);
						DatiLocalita dlD2 = mapIdScenarioDatiLocalita.get(idScenario2).get(da2.idLocalitaDestinazione);
						String descrLocalitaProvenienza2 = "-";
						String descrLocalitaDestinazione2 = "-";
						if(dlS2 != null)
							descrLocalitaProvenienza2 = dlS2.mappaDescrizioni.values().toString();
						if(dlD2 != null)
							descrLocalitaDestinazione2 = dlD2.mappaDescrizioni.values().toString();
						
						if (da1.idGestore != da2.idGestore)
						{
							diversi = true;
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.gestore.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.gestore.nonCoincidente");
							setColoreArco(da1.idArco, OTHER_NA_PRIORITY);
							setColoreArco(da2.idArco, OTHER_NA_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
						}
						if (da1.getTipo() != da2.getTipo())
						{
							diversi = true;
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.tipo.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.tipo.nonCoincidente");
							setColoreArco(da1.idArco, VERY_HIGH_IMPACT_PRIORITY);
							setColoreArco(da2.idArco, VERY_HIGH_IMPACT_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
						}
						// Severities: a length difference has priority 3, a type difference 1, and
						// manager, station-section and name differences 6.
						if (da1.lunghezza != da2.lunghezza)
						{
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.lunghezza.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.lunghezza.nonCoincidente");
							setColoreArco(da1.idArco, MEDIUM_IMPACT_PRIORITY);
							setColoreArco(da2.idArco, MEDIUM_IMPACT_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
							diversi = true;
						}
						if (da1.trattaDiStazione != da2.trattaDiStazione)
						{
							diversi = true;
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.trattaDiStazione.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.trattaDiStazione.nonCoincidente");
							setColoreArco(da1.idArco, OTHER_NA_PRIORITY);
							setColoreArco(da2.idArco, OTHER_NA_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
						}
						boolean nomiDiversi = false;
						// Only two non-null descriptions that differ count as a name difference; a
						// description present on one side only does not.
						for (Integer idTipoCodice : mapTipiCodice.keySet())
						{ // controllo che i nomi del corrispondente arco siano uguali
							boolean nomiNulli = false;
							String s1 = da1.mappaDescrizioni.get(idTipoCodice);
							String s2 = da2.mappaDescrizioni.get(idTipoCodice);
							nomiNulli = (s1 == null || s2 == null);
							if (!nomiNulli && !s1.equals(s2))
							{
								diversi = true;
								nomiDiversi = true;
							}
						}
						if (nomiDiversi)
						{
							System.out.println("una coppia di archi corrispondenti ha i nomi non coincidenti");
							String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.archi.mappaDescrizioni.nonCoincidente"),
									da1.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza1,
									descrLocalitaDestinazione1,
									mapScenari.get(idScenario1),
									da2.mappaDescrizioni.values().toString(),
									descrLocalitaProvenienza2,
									descrLocalitaDestinazione2,
									mapScenari.get(idScenario2));
							String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.archi.mappaDescrizioni.nonCoincidente");
							setColoreArco(da1.idArco, OTHER_NA_PRIORITY);
							setColoreArco(da2.idArco, OTHER_NA_PRIORITY);
							aggiungiCommentoArco(da1, messaggio2);
							aggiungiCommentoArco(da2, messaggio2);
							result.add(messaggio);
						}
						if (diversi)
						{ // dato che uno o più valori sono diversi tra i due archi
							System.out.println("un arco comune tra la prima localit\u00e0 e la seconda risulta avere uno o pi\u00f9 campi diversi");
						}
						// confronto dei commenti di linea, nel verso diretto e in quello inverso
						MessaggiConfrontoArchi mcaa = confrontaCommentiLinea(da1, da2, false);
						// Comments are compared aligned from the start and from the end. mcaa is
						// passed through intersezione with mcab, and only mcaa's contents are
						// applied afterwards.
						MessaggiConfrontoArchi mcab = confrontaCommentiLinea(da1, da2, true);
						mcaa.intersezione(mcab);
						// The messages, short texts and colours of mcaa are applied to the arcs
						// they name.
						for(LinkedList<String> l : mcaa.messaggi.values())
							result.addAll(l);
						for(Map<DatiArco, String> m : mcaa.messaggi2.values())
						{
							for(Entry<DatiArco, String> e : m.entrySet())
								aggiungiCommentoArco(e.getKey(), e.getValue());
						}
						for(Map<Integer, Integer> m : mcaa.priorita.values())
						{
							for(Entry<Integer, Integer> e : m.entrySet())
								setColoreArco(e.getKey(), e.getValue());
						}
				}
			}
		}

		// archi della prima località senza corrispondente nella seconda
		Iterator<Arco> it5 = sa1.iterator();
		// Reverse pass: each first-scenario layout entry needs a second-scenario entry at dl2
		// whose arc maps to it, and that entry must belong to some Arco of dl2.
		while (it5.hasNext())
		{
			Arco a1 = it5.next(); // variabile temporanea in cui inserisco l'arco i-esimo della prima località
			Iterator<DatiArcoLocalita> it6 = a1.setDAL.iterator();
			while (it6.hasNext())
			{
				DatiArcoLocalita dal1 = it6.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della prima località
				DatiArcoLocalita dal2 = null;
				// The search scans all of dl2's entries, and the last one found stays.
				if (mapCorrispondenzeArchi.containsValue(dal1.idArco))
				{ // cerco il DatiArcoLocalita corrispondente nella seconda località
					for (DatiArcoLocalita dal : mapIdLocalitaDatiArcoLocalita.get(dl2.idLocalita).values())
					{
						if (mapCorrispondenzeArchi.containsKey(dal.idArco)
								&& mapCorrispondenzeArchi.get(dal.idArco) == dal1.idArco)
						{
							dal2 = dal;
						}
					}
				}
				if (dal2 != null && mapIdLocalitaDatiArcoLocalita.get(dl2.idLocalita).containsKey(dal2.idArco))
				{
					Arco a2 = getArcoDaIdArco(dal2.idArco, sa2);
					if (a2 == null)
					{
						System.out.println("arco della prima localit\u00e0 non presente nella seconda (2)");
						String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.arcoNonPresente"), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
						String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.arcoNonPresente");
						DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco);
						if (da1.idLinea != null)
						{
							if (!mapCorrispondenzeLinee.containsValue(da1.idLinea))
							{
								setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
							}
						}
						else
						{
							setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						}
						aggiungiCommentoLocalita(dl2, messaggio2);
						result.add(messaggio);
					}
				}
				else
				{
					System.out.println("arco della prima localit\u00e0 non presente nella seconda (1)");
					String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.arcoNonPresente"), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
					String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.arcoNonPresente");
					DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco);
					// Severity again depends on the arc's line: only an arc on a matched line
					// avoids priority 1. The message and short text are added either way.
					if (da1.idLinea != null)
					{
						if (!mapCorrispondenzeLinee.containsValue(da1.idLinea))
						{
							setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
						}
					}
					else
					{
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
					aggiungiCommentoLocalita(dl2, messaggio2);
					result.add(messaggio);
				}
			}
		}

		// confronto dei layout grafici delle due località
		if (sdal1.size() < sdal2.size())
		{
			// The first side has fewer layout entries, so the message names the first locality.
			// Both localities get priority 1 when either side has an entry whose arc has no line
			// or an unmatched line.
			System.out.println("uno o pi\u00f9 archi della seconda localit\u00e0 non presenti nel layout della prima");
			String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.layoutArcoNonPresente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1));
			String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.layoutArcoNonPresente");
			Iterator<DatiArcoLocalita> it7 = sdal2.iterator();
			while (it7.hasNext())
			{
				DatiArcoLocalita dal2 = it7.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della seconda località
				DatiArco da2 = mapIdScenarioDatiArco.get(idScenario2).get(dal2.idArco);
				if (da2.idLinea != null)
				{
					if (!mapCorrispondenzeLinee.containsKey(da2.idLinea))
					{
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
				}
				else
				{
					setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				}
			}
			Iterator<DatiArcoLocalita> it8 = sdal1.iterator();
			while (it8.hasNext())
			{
				DatiArcoLocalita dal1 = it8.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della prima località
				DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco);
				if (da1.idLinea != null)
				{
					if (!mapCorrispondenzeLinee.containsValue(da1.idLinea))
					{
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
				}
				else
				{
					setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				}
			}
			aggiungiCommentoLocalita(dl1, messaggio2);
			aggiungiCommentoLocalita(dl2, messaggio2);
			result.add(messaggio);
		}
		if (sdal2.size() < sdal1.size())
		{
			// Mirror case: the second side has fewer layout entries.
			System.out.println("uno o pi\u00f9 archi della prima localit\u00e0 non presenti nel layout della seconda");
			String messaggio = MessageFormat.format(this.testi.getString("ConfrontaScenari.errori.localita.layoutArcoNonPresente"), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
			String messaggio2 = this.testi.getString("ConfrontaScenariGrafico.errori.localita.layoutArcoNonPresente");
			Iterator<DatiArcoLocalita> it9 = sdal2.iterator();
			while (it9.hasNext())
			{
				DatiArcoLocalita dal2 = it9.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della seconda località
				DatiArco da2 = mapIdScenarioDatiArco.get(idScenario2).get(dal2.idArco);
				if (da2.idLinea != null)
				{
					if (!mapCorrispondenzeLinee.containsKey(da2.idLinea))
					{
						setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
				}
				else
				{
					setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				}
			}
			Iterator<DatiArcoLocalita> it10 = sdal1.iterator();
			while (it10.hasNext())
			{
				DatiArcoLocalita dal1 = it10.next(); // variabile temporanea in cui inserisco ogni volta un DatiArcoLocalita della prima località
				DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(dal1.idArco);
				if (da1.idLinea != null)
				{
					if (!mapCorrispondenzeLinee.containsValue(da1.idLinea))
					{
						setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
					}
				}
				else
				{
					setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				}
			}
			aggiungiCommentoLocalita(dl2, messaggio2);
			aggiungiCommentoLocalita(dl1, messaggio2);
			result.add(messaggio);
		}

		return result;
	}

	// Restituisce il primo arco che contiene l'idArco, null se nessuno lo contiene
	Arco getArcoDaIdArco(int idArco, Set<Arco> sa) {
		// Linear scan; for a HashSet, the first match is the first in iteration order.
		for (Arco a : sa) {
			if (a.contieneIdArco(idArco)) {
				return a;
			}
		}
		return null;
	}

	// METODO BINARI /////////////////////////////
	List<String> confrontaBinari(DatiLocalita dl1, DatiLocalita dl2) {
		// Compares the tracks of a matched STA pair. Tracks are paired through
		// mapCorrispondenzeBinari, and the inner maps are keyed by track id.
		List<String> result = new ArrayList<String>();
		// Se il numero è diverso
		if (mapIdLocalitaDatiBinario.get(dl1.idLocalita).size() != mapIdLocalitaDatiBinario.get(dl2.idLocalita).size()) {
			// A different track count gives priority 1 and ends the method without comparing
			// single tracks.
			System.out.println("il numero di binari tra due stazioni equivalenti non corrisponde");
			String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.binari.numeroNonCoincidente"),
					dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(),
					mapScenari.get(idScenario2));
			String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.binari.numeroNonCoincidente");
			setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
			setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
			aggiungiCommentoLocalita(dl1, messaggio2);
			aggiungiCommentoLocalita(dl2, messaggio2);

			result.add(messaggio);

			// con un numero di binari diverso non confronto i singoli binari
			return result;
		}

		// The loop runs over the second scenario's tracks. The first track without a counterpart
		// ends the method, so the tracks after it are not checked.
		for (Entry<Integer, DatiBinario> e2 : mapIdLocalitaDatiBinario.get(dl2.idLocalita).entrySet()) {
			if (mapCorrispondenzeBinari.containsKey(e2.getValue().idBinario)) {
				DatiBinario db1 = mapIdLocalitaDatiBinario.get(dl1.idLocalita).get(mapCorrispondenzeBinari.get(e2.getValue().idBinario));
				DatiBinario db2 = e2.getValue();

				// NOMI DEL BINARIO// /
				for (Entry<Integer, String> emdb1 : db1.mappaDescrizioniBinario.entrySet()) {
					// Names are compared only for code types present on both sides. A difference
					// is found once from each side with the same text, and output keeps one copy.
					// Name differences have priority 6.
					if (emdb1.getValue() != null) {
						if (db2.mappaDescrizioniBinario.containsKey(emdb1.getKey())) {
							if (!emdb1.getValue().equals(db2.mappaDescrizioniBinario.get(emdb1.getKey()))) {
								System.out.println("i nomi di un binario non corrispondono (1)");
								String messaggio = MessageFormat.format(testi
										.getString("ConfrontaScenari.errori.binari.mappaDescrizione.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.mappaDescrizione.nonCoincidente"),
										db1.posizione);
								setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
								setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				for (Entry<Integer, String> emdb2 : db2.mappaDescrizioniBinario.entrySet()) {
					if (emdb2.getValue() != null) {
						if (db1.mappaDescrizioniBinario.containsKey(emdb2.getKey())) {
							if (!emdb2.getValue().equals(db1.mappaDescrizioniBinario.get(emdb2.getKey()))) {
								System.out.println("i nomi di un binario non corrispondono (2)");
								String messaggio = MessageFormat.format(testi
										.getString("ConfrontaScenari.errori.binari.mappaDescrizione.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.mappaDescrizione.nonCoincidente"),
										db1.posizione);
								setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
								setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				// ALLINEAMENTO FERMATA// /
				if ((db1.allineamentoFermata == null && db2.allineamentoFermata != null)
						|| (db1.allineamentoFermata != null && db2.allineamentoFermata == null)) {
					// A stop alignment on one side only, or two different alignments, give
					// priority 6; both null counts as agreement.
					System.out.println("un binario ha un allineamento di fermata assegnato, mentre il suo corrispettivo non lo ha.");
					String messaggio = MessageFormat.format(
							testi.getString("ConfrontaScenari.errori.binari.allineamentoFermata.nonCoincidente"),
							dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
									.toString(), mapScenari.get(idScenario2), db1.posizione);
					String messaggio2 = MessageFormat.format(
							testi.getString("ConfrontaScenariGrafico.errori.binari.allineamentoFermata.nonCoincidente"), db1.posizione);
					setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
					setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
					aggiungiCommentoLocalita(dl1, messaggio2);
					aggiungiCommentoLocalita(dl2, messaggio2);

					result.add(messaggio);

				} else {
					if (db1.allineamentoFermata != null && db2.allineamentoFermata != null) {
						// I due allineamenti esistono
						if (!db1.allineamentoFermata.equals(db2.allineamentoFermata)) {
							System.out.println("allineamento fermata non corrispondente");
							String messaggio = MessageFormat.format(
									testi.getString("ConfrontaScenari.errori.binari.allineamentoFermata.nonCoincidente"),
									dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
											.toString(), mapScenari.get(idScenario2), db1.posizione);
							String messaggio2 = MessageFormat.format(
									testi.getString("ConfrontaScenariGrafico.errori.binari.allineamentoFermata.nonCoincidente"),
									db1.posizione);
							setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
							setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
							aggiungiCommentoLocalita(dl1, messaggio2);
							aggiungiCommentoLocalita(dl2, messaggio2);

							result.add(messaggio);
						}
					} else {
						// Gli allineamenti di fermata sono null in entrambi
						// Non preoccuparsene
					}
				}

				// MARCIAPIEDE////
				if ((db1.idMarciapiede == null && db2.idMarciapiede != null) || (db1.idMarciapiede != null && db2.idMarciapiede == null)) {
					// A platform assigned on one side only gives priority 5.
					System.out.println("un binario ha un marciapiede assegnato, mentre il suo corrispettivo non lo ha.");
					String messaggio = MessageFormat.format(
							testi.getString("ConfrontaScenari.errori.binari.marciapiede.nonCoincidente"),
							dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
									.toString(), mapScenari.get(idScenario2), db1.mappaDescrizioniBinario.values(), db1.posizione);
					String messaggio2 = MessageFormat.format(
							testi.getString("ConfrontaScenariGrafico.errori.binari.marciapiede.nonCoincidente"),
							db1.mappaDescrizioniBinario.values(), db1.posizione);
					setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
					setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
					aggiungiCommentoLocalita(dl1, messaggio2);
					aggiungiCommentoLocalita(dl2, messaggio2);

					result.add(messaggio);
				} else {
					// When both tracks have a platform, the first track's platform must equal the
					// counterpart of the second track's platform in mapCorrispondenzeMarciapiedi.
					if (db1.idMarciapiede != null && db2.idMarciapiede != null) {
						// Entrambi marciapiedi diversi da null
						if (!db1.idMarciapiede.equals(mapCorrispondenzeMarciapiedi.get(db2.idMarciapiede))) {
							// Non coincidono
							System.out.println("marciapiede non corrispondente");
							String messaggio = MessageFormat.format(
									testi.getString("ConfrontaScenari.errori.binari.marciapiede.nonCoincidente"),
									dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
											.toString(), mapScenari.get(idScenario2), db1.mappaDescrizioniBinario.values(), db1.posizione);
							String messaggio2 = MessageFormat.format(
									testi.getString("ConfrontaScenariGrafico.errori.binari.marciapiede.nonCoincidente"),
									db1.mappaDescrizioniBinario.values(), db1.posizione);
							aggiungiCommentoLocalita(dl1, messaggio2);
							aggiungiCommentoLocalita(dl2, messaggio2);

							result.add(messaggio);
						} else {
							// Non mi devo preoccupare
						}

					} else {
						// I marciapiedi sono entambi null.
						// Non mi devo preoccupare
					}
				}

				// LUNGHEZZA
				if (db1.lunghezza == null || db2.lunghezza == null) {
					// A length on one side only, or two different lengths, give priority 2.
					if ((db1.lunghezza == null && db2.lunghezza != null) || (db1.lunghezza != null && db2.lunghezza == null)) {
						System.out.println("la lunghezza di un binario non corrisponde a quella del suo corrispettivo (2)");
						String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.binari.lunghezza.nonCoincidente"),
								dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
										.toString(), mapScenari.get(idScenario2), db1.posizione);
						String messaggio2 = MessageFormat.format(
								testi.getString("ConfrontaScenariGrafico.errori.binari.lunghezza.nonCoincidente"), db1.posizione);
						setColoreLocalita(dl1.idLocalita, HIGH_IMPACT_PRIORITY);
						setColoreLocalita(dl2.idLocalita, HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						aggiungiCommentoLocalita(dl2, messaggio2);

						result.add(messaggio);
					} else {
						// Sono entrambe null
						// altra cosa di cui non mi devo preoccupare
					}
				} else {
					// Entrambe non nulle
					if (!db1.lunghezza.equals(db2.lunghezza)) {
						System.out.println("la lunghezza di un binario non corrisponde a quella del suo corrispettivo (1)");
						String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.binari.lunghezza.nonCoincidente"),
								dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
										.toString(), mapScenari.get(idScenario2), dl1.mappaDescrizioni.values().toString(), db1.posizione);
						String messaggio2 = MessageFormat.format(
								testi.getString("ConfrontaScenariGrafico.errori.binari.lunghezza.nonCoincidente"),
								dl1.mappaDescrizioni.values().toString(), db1.posizione);
						setColoreLocalita(dl1.idLocalita, HIGH_IMPACT_PRIORITY);
						setColoreLocalita(dl2.idLocalita, HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						aggiungiCommentoLocalita(dl2, messaggio2);

						result.add(messaggio);
					}
				}

				// SEGNALE DESTRO// /
				for (Entry<Integer, String> emdb1 : db1.mappaDescrizioniSegnaleDx.entrySet()) {
					// Right and left signal names follow the same two-way rule as track names,
					// with priority 4.
					if (emdb1.getValue() != null) {
						if (db2.mappaDescrizioniSegnaleDx.containsKey(emdb1.getKey())) {
							if (!emdb1.getValue().equals(db2.mappaDescrizioniSegnaleDx.get(emdb1.getKey()))) {
								System.out.println("il segnale Dx di un binario non corrisponde (1)");
								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binari.segnaleDx.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.segnaleDx.nonCoincidente"), db1.posizione);
								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				for (Entry<Integer, String> emdb2 : db2.mappaDescrizioniSegnaleDx.entrySet()) {
					if (emdb2.getValue() != null) {
						if (db1.mappaDescrizioniSegnaleDx.containsKey(emdb2.getKey())) {
							if (!emdb2.getValue().equals(db1.mappaDescrizioniSegnaleDx.get(emdb2.getKey()))) {
								System.out.println("il segnale Dx di un binario non corrisponde (2)");
								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binari.segnaleDx.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.segnaleDx.nonCoincidente"), db1.posizione);
								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				// SEGNALE SINISTRO// /
				for (Entry<Integer, String> emdb1 : db1.mappaDescrizioniSegnaleSx.entrySet()) {
					if (emdb1.getValue() != null) {
						if (db2.mappaDescrizioniSegnaleSx.containsKey(emdb1.getKey())) {
							if (!emdb1.getValue().equals(db2.mappaDescrizioniSegnaleSx.get(emdb1.getKey()))) {
								System.out.println("il segnale Sx di un binario non corrisponde (1)");
								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binari.segnaleSx.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.segnaleSx.nonCoincidente"), db1.posizione);
								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				for (Entry<Integer, String> emdb2 : db2.mappaDescrizioniSegnaleSx.entrySet()) {
					if (emdb2.getValue() != null) {
						if (db1.mappaDescrizioniSegnaleSx.containsKey(emdb2.getKey())) {
							if (!emdb2.getValue().equals(db1.mappaDescrizioniSegnaleSx.get(emdb2.getKey()))) {
								System.out.println("il segnale Sx di un binario non corrisponde (2)");
								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binari.segnaleSx.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.segnaleSx.nonCoincidente"), db1.posizione);
								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

			} else {
				// se non esiste corrispondenza
				System.out.println("un binario del secondo scenario non ha corrispondenza sul primo");
				// This second-scenario track has no counterpart: priority 1, and the short text
				// goes to the first locality and its counterparts.
				String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.binari.nonPresente"),
						dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), e2.getValue().mappaDescrizioniBinario
								.values().toString());
				String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.binari.nonPresente"), e2
						.getValue().mappaDescrizioniBinario.values().toString());
				setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				aggiungiCommentoLocalita(dl1, messaggio2);

				result.add(messaggio);

				// esco al primo binario senza corrispondenza
				return result;
			}

		}

		return result;

	}

    List<String> confrontaMarciapiedi(DatiLocalita dl1, DatiLocalita dl2){

        // Compares the platforms of a matched STA pair. The counts must agree, and then each
        // second-scenario platform's counterpart is compared on posizioneAsseStazione. Unlike
        // tracks, a platform without a counterpart does not stop the loop.
        List<String> result = new ArrayList<>();

        if (mapIdLocalitaDatiMarciapiede.get(dl1.idLocalita).size()!=mapIdLocalitaDatiMarciapiede.get(dl2.idLocalita).size()){
            System.out.println("il numero di marciapiedi tra due stazioni equivalenti non corrisponde");

            String messagge = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.marciapiedi.numeroNonCoincidente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messagge2 = testi.getString("ConfrontaScenariGrafico.errori.localita.marciapiedi.numeroNonCoincidente");
            setColoreLocalita(dl1.idLocalita,VERY_LOW_IMPACT_PRIORITY);
            setColoreLocalita(dl2.idLocalita,VERY_LOW_IMPACT_PRIORITY);
            aggiungiCommentoLocalita(dl1,messagge2);
            aggiungiCommentoLocalita(dl2,messagge2);

            result.add(messagge);

            return result;
        }

        for (Map.Entry<Integer, DatiMarciapiede> e2 : mapIdLocalitaDatiMarciapiede.get(dl2.idLocalita).entrySet()){
            // The inner maps are keyed by platform id, so the counterpart id gives the first
            // platform directly, or null when the platform is unpaired.
            DatiMarciapiede dm1 = mapIdLocalitaDatiMarciapiede.get(dl1.idLocalita).get(mapCorrispondenzeMarciapiedi.get(e2.getKey()));
            DatiMarciapiede dm2 = e2.getValue();
            if (dm1 != null){

                // Axis positions that differ, or that are set on one side only, give priority 5;
                // both null counts as agreement.
                if (dm1.posizioneAsseStazione!=null && dm2.posizioneAsseStazione!=null){
                    if (!dm1.posizioneAsseStazione.equals(dm2.posizioneAsseStazione)){
                        System.out.println("la posizione asse stazione di un marciapiede non corrisponde (1)");

                        String messagge = MessageFormat.format(testi.getString("ConfrontaScenari.errori.marciapiedi.posizioneAsseStazione.nonCoincidente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2),Integer.valueOf(dm1.posizione));
                        String messagge2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.marciapiedi.posizioneAsseStazione.nonCoincidente"), Integer.valueOf(dm1.posizione));
                        setColoreLocalita(dl1.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                        setColoreLocalita(dl2.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                        aggiungiCommentoLocalita(dl1,messagge2);
                        aggiungiCommentoLocalita(dl2,messagge2);

                        result.add(messagge);
                    }
                } else if ((dm1.posizioneAsseStazione == null && dm2.posizioneAsseStazione != null) || (dm1.posizioneAsseStazione != null && dm2.posizioneAsseStazione == null)){
                    System.out.println("la posizione asse stazione di un marciapiede non corrisponde (2)");

                    String messagge = MessageFormat.format(testi.getString("ConfrontaScenari.errori.marciapiedi.posizioneAsseStazione.nonCoincidente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2),Integer.valueOf(dm1.posizione));
                    String messagge2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.marciapiedi.posizioneAsseStazione.nonCoincidente"), Integer.valueOf(dm1.posizione));
                    setColoreLocalita(dl1.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                    setColoreLocalita(dl2.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                    aggiungiCommentoLocalita(dl1,messagge2);
                    aggiungiCommentoLocalita(dl2,messagge2);

                    result.add(messagge);
                }
            } else {
                System.out.println("marciapiede non presente");

                String messagge = MessageFormat.format(testi.getString("ConfrontaScenari.errori.marciapiedi.nonPresente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1),Integer.valueOf(e2.getValue().posizione));
                String messagge2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.marciapiedi.nonPresente"), Integer.valueOf(e2.getValue().posizione));
                setColoreLocalita(dl1.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                aggiungiCommentoLocalita(dl1,messagge2);


                result.add(messagge);
            }

        }

        return result;
    }

    boolean archiInStazioneCorrispondenti(DatiLocalita dl1, DatiLocalita dl2, int idArco1, int idArco2){

        if ( mapCorrispondenzeArchi.containsKey(idArco2)){
            if (idArco1 == mapCorrispondenzeArchi.get(idArco2))
                return true;
        }

        DatiArco da2 = null;
        IDatiArco.UsoArco usoArco2 = null;
        Boolean entrante2 = null;
        Integer idLinea2 = null;

        //arco scenario 2
        if (mapIdScenarioDatiArco.get(idScenario2).containsKey(idArco2)){
            da2 = mapIdScenarioDatiArco.get(idScenario2).get(idArco2);
            if (da2.idLinea != null){
                usoArco2 = da2.usoArco;
                // Entering means the arc ends at this locality.
                entrante2 = (mapIdScenarioDatiArco.get(idScenario2).get(da2.idArco).idLocalitaDestinazione == dl2.idLocalita);
                idLinea2 = da2.idLinea;
            }
        }

        DatiArco da1 = null;
        IDatiArco.UsoArco usoArco1 = null;
        Boolean entrante1 = null;
        Integer idLinea1 = null;

        //arco scenario 1
        if (mapIdScenarioDatiArco.get(idScenario1).containsKey(idArco1)){
            da1 = mapIdScenarioDatiArco.get(idScenario1).get(idArco1);
            if (da1.idLinea != null){
                usoArco1 = da1.usoArco;
                entrante1 = (mapIdScenarioDatiArco.get(idScenario1).get(da1.idArco).idLocalitaDestinazione == dl1.idLocalita);
                idLinea1 = da1.idLinea;
            }
        }

        // A first arc without a line corresponds only through a direct match. A second arc without
        // a line fails the use and direction tests, because its values stay null.
        if (da1!=null && da2!=null){
            if (idLinea1 != null){
                if (usoArco1.equals(usoArco2) && entrante1.equals(entrante2) && idLinea1.equals(mapCorrispondenzeLinee.get(idLinea2)))
                    return true;
                else
                    return false;
            }
        }

        return false;
    }

	List<String> confrontaMatriciStazione(
			final DatiLocalita dl1,
			final DatiLocalita dl2
	) {

		// Compares the default-track matrices of two matched STA localities entry by entry at the
		// same index. Equal matrices therefore have to list their entries in the same order to
		// agree.
		List<String> result = new ArrayList<String>();

		// Different locality types, or any pair other than two STA localities, give no messages.
		if (!dl1.getTipo().getTipo().equals(
				dl2.getTipo().getTipo()
		)) {
			return result;
		}

		if (
				isSTA(dl1) && isSTA(dl2)
		) {

			// A locality may have no matrix. A matrix on one side only, or two matrices of
			// different size, give one priority-4 message and skip the entry checks.
			MatriciStazione ms1 = mapIdLocalitaMatriciStazione.get(dl1.idLocalita);
			MatriciStazione ms2 = mapIdLocalitaMatriciStazione.get(dl2.idLocalita);

			// ci potrebbe essere una stazione senza matrice...
			if (
					(
							ms1 == null
									&&
									ms2 != null
					)
							||
							(
									ms1 != null
											&&
											ms2 == null
							)
							||
							(
									ms1 != null
											&&
											ms2 != null
											&&
											ms1.size() != ms2.size()
							)

			) {

				System.out.println("la lista dei binari di default è diversa tra uno scenario e l'altro");

				String messaggio = MessageFormat.format(
						testi.getString("ConfrontaScenari.errori.binariDefault.numeroNonCoincidente"),
						dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1),
						dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2)
				);

				String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.binariDefault.numeroNonCoincidente");

				setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
				setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

				aggiungiCommentoLocalita(dl1, messaggio2);
				aggiungiCommentoLocalita(dl2, messaggio2);

				result.add(messaggio);

			} else {

				// ok, possiamo proseguire nel confronto...

				if (

						ms1 != null
								&&
								ms2 != null

				) {

					// Each index gives at most one message.
					for (int i = 0; i < ms1.size(); i++) {

						CoordinateMatrice cm1 = ms1.leggiPosizione(i);
						CoordinateMatrice cm2 = ms2.leggiPosizione(i);

						// An entry arc on the first side decides the path: the second side must
						// have an entry arc that corresponds under archiInStazioneCorrispondenti,
						// and then the default tracks are compared. The exit arcs and passage
						// types only enter as arguments of leggiSceltaDefaultBinari.
						if (cm1.getIdArcoIngresso() != null) {
							if (cm2.getIdArcoIngresso() == null || !archiInStazioneCorrispondenti(
									dl1,
									dl2,
									cm1.getIdArcoIngresso(),
									cm2.getIdArcoIngresso())) {

								System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

								DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
								String descrDaIn1 = "-";
								if (daIn1 != null) {
									descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
								}
								DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
								String descrDaOut1 = "-";
								if (daOut1 != null) {
									descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
								}

								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
										dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

										descrDaIn1, descrDaOut1
								);

								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
										descrDaIn1, descrDaOut1
								);

								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}

							/**** passiamo ai binari di default... ****/
							else {

								// Each list is read from its own matrix with that entry's arcs and
								// passage type.
								List<Integer> binariDefault1 = ms1.leggiSceltaDefaultBinari(
										cm1.getIdArcoIngresso(),
										cm1.getIdArcoUscita(),
										cm1.getTipoPassaggio(),
										true);

								List<Integer> binariDefault2 = ms2.leggiSceltaDefaultBinari(
										cm2.getIdArcoIngresso(),
										cm2.getIdArcoUscita(),
										cm2.getTipoPassaggio(),
										true);

								if (binariDefault1.size() != binariDefault2.size()) {

									System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

									DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
									String descrDaIn1 = "-";
									if (daIn1 != null) {
										descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
									}
									DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
									String descrDaOut1 = "-";
									if (daOut1 != null) {
										descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
									}

									String messaggio = MessageFormat.format(
											testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
											dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
											dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

											descrDaIn1, descrDaOut1
									);

									String messaggio2 = MessageFormat.format(
											testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
											descrDaIn1, descrDaOut1
									);

									setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
									setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

									aggiungiCommentoLocalita(dl1, messaggio2);
									aggiungiCommentoLocalita(dl2, messaggio2);

									result.add(messaggio);

								} else {

									// Every second-side default track must map into the first
									// list. The first miss reports and stops the scan for this
									// entry.
									for (int idBinario2 : binariDefault2) {
										if (!binariDefault1.contains(mapCorrispondenzeBinari.get(idBinario2))) {

											System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

											DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
											String descrDaIn1 = "-";
											if (daIn1 != null) {
												descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
											}
											DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
											String descrDaOut1 = "-";
											if (daOut1 != null) {
												descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
											}

											String messaggio = MessageFormat.format(
													testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
													dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
													dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

													descrDaIn1, descrDaOut1
											);

											String messaggio2 = MessageFormat.format(
													testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
													descrDaIn1, descrDaOut1
											);

											setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
											setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

											aggiungiCommentoLocalita(dl1, messaggio2);
											aggiungiCommentoLocalita(dl2, messaggio2);

											result.add(messaggio);
											break;

										}
									}
								}

							}

						} else if (cm1.getIdArcoUscita() != null) {

							/**** possiamo passare agli archi d'uscita ****/
							if (cm2.getIdArcoUscita() == null || !archiInStazioneCorrispondenti(
									dl1,
									dl2,
									cm1.getIdArcoUscita(),
									cm2.getIdArcoUscita())) {

								// With no entry arc on the first side, the exit arc is checked the
								// same way. The description shows "-" for the absent entry arc.
								System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (2)");

								DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
								String descrDaIn1 = "-";
								if (daIn1 != null) {
									descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
								}
								DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
								String descrDaOut1 = "-";
								if (daOut1 != null) {
									descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
								}

								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
										dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

										descrDaIn1, descrDaOut1
								);

								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
										descrDaIn1, descrDaOut1
								);

								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}

							/**** passiamo ai binari di default... ****/
							else {

								List<Integer> binariDefault1 = ms1.leggiSceltaDefaultBinari(
										cm1.getIdArcoIngresso(),
										cm1.getIdArcoUscita(),
										cm1.getTipoPassaggio(),
										true);

								List<Integer> binariDefault2 = ms2.leggiSceltaDefaultBinari(
										cm2.getIdArcoIngresso(),
										cm2.getIdArcoUscita(),
										cm2.getTipoPassaggio(),
										true);

								if (binariDefault1.size() != binariDefault2.size()) {

									System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

									DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
									String descrDaIn1 = "-";
									if (daIn1 != null) {
										descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
									}
									DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
									String descrDaOut1 = "-";
									if (daOut1 != null) {
										descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
									}

									String messaggio = MessageFormat.format(
											testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
											dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
											dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

											descrDaIn1, descrDaOut1
									);

									String messaggio2 = MessageFormat.format(
											testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
											descrDaIn1, descrDaOut1
									);

									setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
									setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

									aggiungiCommentoLocalita(dl1, messaggio2);
									aggiungiCommentoLocalita(dl2, messaggio2);

									result.add(messaggio);

								} else {

									for (int idBinario2 : binariDefault2) {
										if (!binariDefault1.contains(mapCorrispondenzeBinari.get(idBinario2))) {

											System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

											DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
											String descrDaIn1 = "-";
											if (daIn1 != null) {
												descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
											}
											DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
											String descrDaOut1 = "-";
											if (daOut1 != null) {
												descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
											}

											String messaggio = MessageFormat.format(
													testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
													dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
													dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

													descrDaIn1, descrDaOut1
											);

											String messaggio2 = MessageFormat.format(
													testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
													descrDaIn1, descrDaOut1
											);

											setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
											setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

											aggiungiCommentoLocalita(dl1, messaggio2);
											aggiungiCommentoLocalita(dl2, messaggio2);

											result.add(messaggio);
											break;

										}
									}
								}

							}


						}

						/*** tipo di passaggio, anche quello deve essere identico tra uno scenario e l'altro... ***/
						else if (!cm1.getTipoPassaggio().equals(cm2.getTipoPassaggio())) {

							// With neither arc on the first side, only the passage types are
							// compared.
							System.out.println("il tipo di passaggio tra due binari di default tra uno scenario e l'altro è diverso");

							DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
							String descrDaIn1 = "-";
							if (daIn1 != null) {
								descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
							}
							DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
							String descrDaOut1 = "-";
							if (daOut1 != null) {
								descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
							}

							String messaggio = MessageFormat.format(
									testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
									dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
									dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

									descrDaIn1, descrDaOut1
							);

							String messaggio2 = MessageFormat.format(
									testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
									descrDaIn1, descrDaOut1
							);

							setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
							setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

							aggiungiCommentoLocalita(dl1, messaggio2);
							aggiungiCommentoLocalita(dl2, messaggio2);

							result.add(messaggio);

						}
					}

				}
			}
		}

		return result;
	}

	boolean isBinarioSemplice(DatiArco da) {
		// True when the arc type's tipo is FSB, the kind that comprimiMapArco pairs.
		return da.getTipo().getTipo() == DatiTipoDiArco.TipoDiArco.FSB;
	}

	void annullaConfronto() {
		// Does nothing unless a comparison is running.
		if (!confrontoAvviato) {
			return;
		}
		try {
			if (tc != null) {
				// interrupt only sets the thread's flag or wakes it from a blocking call; the
				// comparison ends only if the thread's code reacts to that. Thread.interrupt
				// throws SecurityException when access is refused.
				tc.interrupt();
				System.out.println("tc " + tc + " interrotto");
			}
		} catch (
				@SuppressWarnings("unused") SecurityException ex
		) {
			System.out.println("SecurityException");
		}
		// Clearing the flag lets ok() start another run.
		confrontoAvviato = false;
	}

	public boolean isSTA(DatiLocalita dl) {
		// A locality without a type is not STA here and, in isJUN, not JUN either.
		IDatiTipoDiLocalita dtdl =
				dl.getTipo();
		if (dtdl != null) {
			return dtdl.isStazione();
		} else {
			return false;
		}
	}

	public boolean isJUN(DatiLocalita dl) {
		IDatiTipoDiLocalita dtdl =
				dl.getTipo();
		if (dtdl != null) {
			return dtdl.isBivio();
		} else {
			return false;
		}
	}

	private void setColoreLocalita(
			int idLocalita,
			int priority
	) {
		// Also colours the counterpart of the locality, or the first second-scenario locality
		// mapped to it.
		setColoreLocalita(idLocalita, priority, true);
	}

	/*
	 * colora la località (e, se richiesto, quella corrispondente nell'altro scenario)
	 * con il colore della priorità indicata, a meno che non abbia già un colore
	 * di priorità più forte (valore più basso)
	 */
	private void setColoreLocalita(
			int idLocalita,
			int priority,
			boolean coloraLocalitaCorrispondente
	) {

		// Counterpart calls pass false, so the recursion stops after one step. For a
		// second-scenario id its one counterpart is coloured. For a first-scenario id only the
		// first key found in the scan is coloured, whereas aggiungiCommentoLocalita reaches every
		// key.
		if (coloraLocalitaCorrispondente) {
			if (mapCorrispondenzeLocalita.containsKey(idLocalita)) {
				setColoreLocalita(mapCorrispondenzeLocalita.get(
						idLocalita
				), priority, false);
			}
		}

		if (coloraLocalitaCorrispondente) {
			if (mapCorrispondenzeLocalita.containsValue(idLocalita)) {

				for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()
				) {
					if (e.getValue() == idLocalita) {
						setColoreLocalita(e.getKey(), priority, false);
						break;
					}
				}
			}
		}

		// priority must be 1 to 6, the only keys of MAP_PRIORITA_COLORI.
		if (!mapIdLocalitaColori.containsKey(idLocalita)) {
			mapIdLocalitaColori.put(idLocalita, MAP_PRIORITA_COLORI.get(priority));
		} else {
			Color c2 = mapIdLocalitaColori.get(
					idLocalita
			);
			// The current colour's priority is found by comparing RGB values. Example: a locality
			// that is yellow (3) turns red for priority 1 and stays yellow for priority 5. A
			// colour that is not in the table is never replaced.
			if (MAP_PRIORITA_COLORI.containsValue(
					c2
			)) {
				for (Map.Entry<Integer, Color> e : MAP_PRIORITA_COLORI.entrySet()
				) {
					if (e.getValue().getRGB() == c2.getRGB()) {
						if (e.getKey() > priority) {
							mapIdLocalitaColori.put(idLocalita, MAP_PRIORITA_COLORI.get(priority));
						}
						return;
					}
				}
			}
		}
	}

	private void setColoreArco(
			int idArco,
			int priority
	) {
		setColoreArco(idArco, priority, true);
	}

	/**
	 * Same rules as setColoreLocalita, through mapCorrispondenzeArchi. A first-scenario arc
	 * colours only the first second-scenario arc found pointing to it.
	 */
	private void setColoreArco(int idArco, int priority, boolean coloraArcoCorrispondente){

		if(coloraArcoCorrispondente && mapCorrispondenzeArchi.containsKey(idArco)) {
			setColoreArco(mapCorrispondenzeArchi.get(idArco), priority, false);
		}

		if(coloraArcoCorrispondente && mapCorrispondenzeArchi.containsValue(idArco)) {
			for(Map.Entry<Integer, Integer> entry : mapCorrispondenzeArchi.entrySet()) {
				if(entry.getValue()==idArco) {
					setColoreArco(entry.getKey(), priority, false);
					break;
				}
			}
		}

		// a lower priority number wins over the colour already assigned
		if(!mapIdArcoColori.containsKey(idArco))
			mapIdArcoColori.put(idArco, MAP_PRIORITA_COLORI.get(priority));
		else{
			Color coloreAttuale = mapIdArcoColori.get(idArco);
			if(MAP_PRIORITA_COLORI.containsValue(coloreAttuale)){
				for(Map.Entry<Integer,Color> entry : MAP_PRIORITA_COLORI.entrySet()){
					if(entry.getValue().getRGB()==coloreAttuale.getRGB()){
						if(entry.getKey()>priority)
							mapIdArcoColori.put(idArco, MAP_PRIORITA_COLORI.get(priority));
						break;
					}
				}
			}
		}

	}

	private void generaArchiLineaOrdinati() {

		// New maps replace the previous ones on each run. Lines of both scenarios share them,
		// keyed by line id.
		mapLineaListaArchiAndata = new HashMap<>();
		mapLineaListaArchiRitorno = new HashMap<>();

		//crea prima tutti i dati della 1 rete
		creaListaArchiLineaOrdinati(idScenario1);

		//poi tutti i dati della 2 rete
		creaListaArchiLineaOrdinati(idScenario2);

	}

	private void creaListaArchiLineaOrdinati(int idScenario) {
		/*
		 * 1.filtro archi per linea: tiro fuori da mapIdScenarioDatiArco una sottoparte degli archi
		 * 
		 * INTERSEZIONE a arco in mapIdScenarioDatiArco.value con idLinea==LineaX
		 */
		Map<Integer, Set<DatiArco>> mapLineaArchi = new HashMap<>();
		// Arcs without a line are left out; each line collects all its arcs, whatever their use.
		for(DatiArco datiArco : mapIdScenarioDatiArco.get(idScenario).values()){
			if(datiArco.idLinea==null)
				continue;
			if(!mapLineaArchi.containsKey(datiArco.idLinea))
				mapLineaArchi.put(datiArco.idLinea, new HashSet<DatiArco>());
			mapLineaArchi.get(datiArco.idLinea).add(mapIdScenarioDatiArco.get(idScenario).get(datiArco.idArco));
		}

		/*
		 * 2.per ogni Linea: individuazione tratta sequenziale...
		 */
		for(Map.Entry<Integer, Set<DatiArco>> entry : mapLineaArchi.entrySet()){

			// A line with no DN or DC arc would make the end-finding methods fail on an empty
			// path, so it gets no ordered lists.
			if (entry.getValue().stream().noneMatch(da -> IDatiArco.UsoArco.DN.equals(da.usoArco) || IDatiArco.UsoArco.DC.equals(da.usoArco)))
				continue; // nessun arco DN o DC: la linea non ha estremi
			DatiLinea datiLinea = mapIdScenarioDatiLinea.get(idScenario).get(entry.getKey());
			// The ends come from chaining DN and DC arcs only, while the walks below use every arc
			// of the line.
			int destinazione = getIdLocalitaDestinazioneLinea(datiLinea.getID(), idScenario);
			int origine = getIdLocalitaProvenienzaLinea(datiLinea.getID(), idScenario);
			/*
			 * 2.1ANDATA
			 */
			LinkedList<DatiArco> lista = new LinkedList<>();
			// Outbound walk: from the origin, take the first arc in set order that leaves the
			// current locality for a locality not yet visited. Stop at the destination or when no
			// arc continues. There is no backtracking, so a wrong branch ends the list early.
			// Example: arcs A→B, B→C, C→B and B→A, with origin A and destination C, give A→B, B→C.
			Set<Integer> setLocalitaVisitate = new HashSet<>();
			int idLocalitaProvenienza = origine;
			setLocalitaVisitate.add(origine);
			// When origin and destination are the same locality, as for a closed chain, the loop
			// does not run and the list stays empty.
			while(idLocalitaProvenienza!=destinazione){
				int idLocalitaPrecedente = idLocalitaProvenienza;
				for(DatiArco arco : entry.getValue()){
					if(arco.idLocalitaProvenienza==idLocalitaProvenienza && !setLocalitaVisitate.contains(arco.idLocalitaDestinazione)){
						lista.addLast(arco);
						idLocalitaProvenienza=arco.idLocalitaDestinazione;
						setLocalitaVisitate.add(arco.idLocalitaDestinazione);
						break;
					}
				}
				if(idLocalitaProvenienza==idLocalitaPrecedente)
					break; // nessun arco prosegue il percorso
			}
			mapLineaListaArchiAndata.put(datiLinea.getID(), lista);
			/*
			 * 2.2RITORNO
			 */
			lista = new LinkedList<>();
			// The return walk goes from destination to origin by the same rule; the example above
			// gives C→B, B→A.
			setLocalitaVisitate = new HashSet<>();
			idLocalitaProvenienza = destinazione;
			setLocalitaVisitate.add(destinazione);
			while(idLocalitaProvenienza!=origine){
				int idLocalitaPrecedente = idLocalitaProvenienza;
				for(DatiArco arco : entry.getValue()){
					if(arco.idLocalitaProvenienza==idLocalitaProvenienza && !setLocalitaVisitate.contains(arco.idLocalitaDestinazione)){
						lista.addLast(arco);
						idLocalitaProvenienza=arco.idLocalitaDestinazione;
						setLocalitaVisitate.add(arco.idLocalitaDestinazione);
						break;
					}
				}
				if(idLocalitaProvenienza==idLocalitaPrecedente)
					break; // nessun arco prosegue il percorso
			}
			mapLineaListaArchiRitorno.put(datiLinea.getID(), lista);
		}
	}

	private Map<Integer, DatiArcoLocalita> creaDatiArcoLocalitaHalOth(int idLocalita) {
		// Generated layout entries have position -1 and no side, one per arc in mapIdLocalitaArchi
		// that touches the locality. A locality with no arcs gets an empty map.
		Map<Integer, DatiArcoLocalita> mappa = new HashMap<>();

		if(mapIdLocalitaArchi.containsKey(idLocalita)){
			for(DatiArco arco : mapIdLocalitaArchi.get(idLocalita)){
				DatiArcoLocalita datiArcoLocalita = new DatiArcoLocalita();
				datiArcoLocalita.posizione = -1;
				datiArcoLocalita.lato = null;
				datiArcoLocalita.idArco = arco.idArco;
				datiArcoLocalita.idLocalita = idLocalita;
				mappa.put(arco.idArco, datiArcoLocalita);
			}
		}

		return mappa;
	}

	/**
	 * Both print and save do nothing in this window.
	 */
	public void print(){}

	public void save(){}

	public void close()
	{
		// A forced close gives the timetable interface back and disposes the frame without going
		// through annulla(), so the frame values are not saved.
		if(chiudiForzatamente) {
			InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
			dispose();
		}
		else
			this.annulla();
	}
}
