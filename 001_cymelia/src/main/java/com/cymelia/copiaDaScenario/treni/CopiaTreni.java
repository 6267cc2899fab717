/*
 * Copies trains, train families or whole collections from another scenario into the one currently
 * open, through a Swing window. Picking a source scenario loads its train numbers, family names
 * and collections into "No" lists, and double clicks move entries into the matching "Si" lists. OK
 * runs either the trains-and-families copy or the collections copy, depending on the selected tab.
 * Both first pair source infrastructure ids with current ones by their mandatory codes. Each
 * chosen item is then remapped onto those ids, its arcs are completed, and it is rebuilt through
 * the timetable interface in one action group, with problems written to a log. The source
 * scenario, the date offset, the source station map and the log are shared state that must be set
 * before any import runs.
 */
package com.cymelia.copiaDaScenario.treni;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JSplitPane;

/**
 * Of the interface methods, only close does any work here. Refresh, print and save are empty, so
 * the window ignores timetable refreshes while it is open.
 */
public class CopiaTreni extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {
    
    /**
     * Gives access to the open scenario (its id, start date and length in days) and to the
     * per-window saved values that are read in the constructor and written in close.
     */
    private TrenoBase trenoBase;
    private TrenoMain trenoMain;
    private ResourceBundle testi;
    /**
     * Reads the source scenario's data (trains, families, routes, collections, infrastructure)
     * straight from the main connection. All writes go through interfacciaOrario instead.
     */
    private DBConnector con;
    /**
     * Obtained for this window in the constructor and released in close. All new trains, families
     * and collections are created through it, and the current infrastructure is read from it.
     */
    private InterfacciaOrario interfacciaOrario;
    
    /**
     * Keyed by the label shown in the combo box, "description (start --> end)". Two scenarios that
     * produce the same label end up as a single entry, and the later one read wins.
     */
    private Map<String, DatiScenario> datiScenari;
    
    /**
     * Stays null until the combo box resolves a label. The OK handler does nothing while it is
     * null.
     */
    private DatiScenario datiScenarioOrigine;
    /**
     * Collections of the source scenario, with one extra entry built as DatiCollezione(true) added
     * at the head when the scenario is selected.
     */
    private LinkedList<DatiCollezione> listaCollezioniOrigine;
    
    /**
     * Keeps the combo box listener inactive while the constructor clears and fills the box,
     * because removeAllItems and addItem fire action events.
     */
    private boolean inizializzato;
    
    //Strutture dati per le liste
    private TreeMap<String, Integer> mapTreniNo;
    /**
     * Each No/Si pair maps a display name to a source id, and moving an entry takes it out of one
     * map and puts it into the other. Only the Si maps are read by the copy. With case-insensitive
     * keys, names that differ only in letter case share one entry.
     */
    private TreeMap<String, Integer> mapTreniSi;
    private TreeMap<String, Integer> mapFamiglieNo;
    private TreeMap<String, Integer> mapFamiglieSi;
    private TreeMap<String, Integer> mapCollezioniNo;
    private TreeMap<String, Integer> mapCollezioniSi;
    
    /**
     * A new log window is opened for each copy run. importaTreno and importaFamiglia append to it,
     * so it must exist before they are called.
     */
    private ParserLog log;
    
    /**
     * Filled by elaboraCorrispondenze. The import methods use it only to find a readable
     * description for a source station that has no match in the current scenario.
     */
    private Map<Integer, DatiLocalita> mapLocalitaScenarioOrigine;
    /**
     * Recomputed on each scenario choice and subtracted from source day indexes when occurrences
     * are copied. With a value of 3, source day 5 lands on current day 2, and source days 0 to 2
     * are dropped.
     */
    private int differenzaDateInizioScenario;
    
    /**
     * Records, for each mandatory code type, the descriptions already seen. It is replaced before
     * stations, lines and arcs are checked, so a code repeated across two different kinds of
     * object is never a duplicate.
     */
    private HashMap<IDatiTipoCodice, Set<String>> mapDescrizioniControlloDuplicati;
    
    /**
     * Builds no components and sets no fields, so none of the handlers below can run on an
     * instance made this way.
     */
    public CopiaTreni() {
    }
    
    /**
     * Components must exist before their texts are set. Saved sizes are restored only after the
     * labels are in place, and the scenario list is filled last.
     */
    public CopiaTreni(TrenoBase tb) {
        this.trenoBase = tb;
        this.trenoMain = tb.trenoMain;
        inizializzato = false;
        
        initComponents();
        // A missing text bundle, or one whose VersioneProgramma differs from the running
        // program's, ends the whole application rather than only this window.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.copiaDaScenario.treni.testi", TrenoMain.lingua);
            if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } catch(MissingResourceException e) {
            System.exit(0);
        }
        // Holds the same map that close writes the divider positions back into, under the same
        // key.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("CopiaTreniDaScenario");
        
        con = new DBConnector(trenoMain.connection);
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        
        //Inizializzazione componenti
        setTitle(testi.getString("CopiaTreni.titolo"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jLabelScenarioProvenienza.setText(testi.getString("CopiaTreni.scenarioProvenienza"));
        jLabelTreni.setText(testi.getString("CopiaTreni.treni"));
        jLabelFamiglie.setText(testi.getString("CopiaTreni.famiglie"));
        jCheckBoxInCollection.setText(testi.getString("CopiaTreni.inserisciInCollezione"));
        jTabbedPane.setTitleAt(0, testi.getString("CopiaTreni.tabTreniFamiglie"));
        jTabbedPane.setTitleAt(1, testi.getString("CopiaTreni.tabCollezioni"));
        jLabelCollezioni.setText(testi.getString("CopiaTreni.tabCollezioni"));
        jLabelAddPrefixSuffix.setText(testi.getString("CopiaTreni.addPrefixSuffix"));
        jRadioButtonPrefix.setText(testi.getString("CopiaTreni.prefix"));
        jRadioButtonSuffix.setText(testi.getString("CopiaTreni.suffix"));
        // The example label starts with the bare word for a train, because the prefix/suffix field
        // is still empty at this point.
        jLabelPrefixSuffixExample.setText(MessageFormat.format(testi.getString("CopiaTreni.addPrefixSuffixExample"), testi.getString("CopiaTreni.train")));
        jLabelTrainSorting.setText(testi.getString("CopiaTreni.sorting"));
        jRadioButtonTrainNumber.setText(testi.getString("CopiaTreni.trainNumber"));
        jRadioButtonString.setText(testi.getString("CopiaTreni.string"));
        
        // The stored vertical position is applied to both the train split and the family split, so
        // the two lists stay aligned. close saves only the train split's value for both.
        SalvataggiFrame.carica(this, valoriSalvati);
        if(valoriSalvati.get("DivisoreVert")!=null) {
            int p = (int)(Integer)valoriSalvati.get("DivisoreVert");
            jSplitPane1.setDividerLocation(p);
            jSplitPane2.setDividerLocation(p);
        }
        if(valoriSalvati.get("DivisoreOr")!=null)
            jSplitPaneOrizz.setDividerLocation((int)(Integer)valoriSalvati.get("DivisoreOr"));
        if(valoriSalvati.get("Divisore3")!=null)
            jSplitPane3.setDividerLocation((int)(Integer)valoriSalvati.get("Divisore3"));
        
        // Case-insensitive ordering fixes the order shown in the lists whenever a list is rebuilt
        // straight from a map's key set.
        mapTreniNo = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        mapTreniSi = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        mapFamiglieNo = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        mapFamiglieSi = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        mapCollezioniNo = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        mapCollezioniSi = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        
        // The action event fired here is ignored, because inizializzato is still false.
        jComboBoxScenari.removeAllItems();
        //Dati Scenari
        datiScenari = new HashMap<>();
        // One entry is made per scenario read, with the period shown next to the description.
        for(DatiScenario ds: con.leggiScenari().values()) {
            datiScenari.put(ds.descrizione + " (" + ds.dataInizio + " --> " + ds.dataFine + ")", ds);
        }
        // A map with fewer than two labels cannot offer any scenario besides the current one. The
        // four train and family lists drop their placeholder items, a message is shown, and OK is
        // disabled, which also stops the OK handler through its enabled check.
        if(datiScenari.size()<2) {
            jListTreniSi.setListData(new Vector<>());
            jListTreniNo.setListData(new Vector<>());
            jListFamiglieSi.setListData(new Vector<>());
            jListFamiglieNo.setListData(new Vector<>());
            
            TrenoOptionPane.showMessageDialog(this, testi.getString("CopiaTreni.nessunScenarioPossibile"), "", 2);
            jButtonOK.setEnabled(false);            
        } else {

            // Labels are added in alphabetical order. The open scenario is left out by id, so it
            // can never be its own source.
            List<String> temp = new LinkedList<>(datiScenari.keySet());
            Collections.sort(temp);
            for(String s: temp) {
                if(datiScenari.get(s).idScenario!=trenoBase.datiScenario.idScenario) jComboBoxScenari.addItem(s);
            }
            
        }
        // Setting the flag and calling the handler directly loads the lists for the first item in
        // the box. If the box is empty the handler returns at its null check.
        inizializzato = true;
        jComboBoxScenariActionPerformed(null);
    }
    
    /**
     * Builds the window layout: a source selector on top, a tabbed pane with the trains/families
     * tab at index 0 and the collections tab at index 1, the prefix/suffix panel, and the OK and
     * cancel buttons. Every listener only forwards to a handler method.
     */
    private void initComponents() {

        buttonGroupPrefixSuffix = new javax.swing.ButtonGroup();
        buttonGroupSorting = new javax.swing.ButtonGroup();
        jComboBoxScenari = new javax.swing.JComboBox<>();
        jLabelScenarioProvenienza = new javax.swing.JLabel();
        jButtonOK = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jTabbedPane = new javax.swing.JTabbedPane();
        jPanel3 = new javax.swing.JPanel();
        jTextCollection = new javax.swing.JTextField();
        jCheckBoxInCollection = new javax.swing.JCheckBox();
        jSplitPaneOrizz = new javax.swing.JSplitPane();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jListTreniNo = new javax.swing.JList<>();
        jLabelTreni = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jListTreniSi = new javax.swing.JList<>();
        jLabel1 = new javax.swing.JLabel();
        jSplitPane2 = new javax.swing.JSplitPane();
        jPanel5 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jListFamiglieNo = new javax.swing.JList<>();
        jLabelFamiglie = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        jScrollPane4 = new javax.swing.JScrollPane();
        jListFamiglieSi = new javax.swing.JList<>();
        jLabel2 = new javax.swing.JLabel();
        jLabelTrainSorting = new javax.swing.JLabel();
        jRadioButtonTrainNumber = new javax.swing.JRadioButton();
        jRadioButtonString = new javax.swing.JRadioButton();
        jPanel4 = new javax.swing.JPanel();
        jSplitPane3 = new javax.swing.JSplitPane();
        jPanel7 = new javax.swing.JPanel();
        jLabelCollezioni = new javax.swing.JLabel();
        jScrollPane5 = new javax.swing.JScrollPane();
        jListCollezioniNo = new javax.swing.JList<>();
        jPanel8 = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jScrollPane6 = new javax.swing.JScrollPane();
        jListCollezioniSi = new javax.swing.JList<>();
        jPanel9 = new javax.swing.JPanel();
        jRadioButtonPrefix = new javax.swing.JRadioButton();
        jLabelAddPrefixSuffix = new javax.swing.JLabel();
        jRadioButtonSuffix = new javax.swing.JRadioButton();
        jTextFieldPrefixSuffix = new javax.swing.JTextField();
        jLabelPrefixSuffixExample = new javax.swing.JLabel();

        // The window does not close by itself. Closing goes through formWindowClosing to close,
        // which saves the layout and releases the timetable interface before disposing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jComboBoxScenari.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxScenariActionPerformed(evt);
            }
        });

        jLabelScenarioProvenienza.setText("jLabel1");

        jButtonOK.setText("jButton1");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jCheckBoxInCollection.setText("jCheckBox1");

        // Despite its name, this split stacks its two halves: the train lists above and the family
        // lists below.
        jSplitPaneOrizz.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPaneOrizz.setResizeWeight(0.5);

        jSplitPane1.setDividerLocation(120);
        jSplitPane1.setResizeWeight(0.5);
        jSplitPane1.setToolTipText("");
        jSplitPane1.setPreferredSize(new java.awt.Dimension(397, 202));
        // Each of the two inner splits forwards divider moves to the other one, so the train
        // columns and the family columns keep the same width.
        jSplitPane1.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jSplitPane1PropertyChange(evt);
            }
        });

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Placeholder model. The constructor or the scenario handler replaces it through
        // setListData.
        jListTreniNo.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
            public int getSize() { return strings.length; }
            @Override
            public String getElementAt(int i) { return strings[i]; }
        });
        jListTreniNo.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListTreniNoMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jListTreniNo);

        jLabelTreni.setText("jLabel1");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabelTreni)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabelTreni)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane1.setLeftComponent(jPanel1);

        jScrollPane3.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListTreniSi.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
            public int getSize() { return strings.length; }
            @Override
            public String getElementAt(int i) { return strings[i]; }
        });
        jListTreniSi.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListTreniSiMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jListTreniSi);

        jLabel1.setText("   ");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 316, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 0, Short.MAX_VALUE)))
            )
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanel2);

        jSplitPaneOrizz.setLeftComponent(jSplitPane1);

        jSplitPane2.setDividerLocation(120);
        jSplitPane2.setResizeWeight(0.5);
        jSplitPane2.setPreferredSize(new java.awt.Dimension(397, 218));
        jSplitPane2.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jSplitPane2PropertyChange(evt);
            }
        });

        jScrollPane2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListFamiglieNo.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
            public int getSize() { return strings.length; }
            @Override
            public String getElementAt(int i) { return strings[i]; }
        });
        jListFamiglieNo.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListFamiglieNoMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(jListFamiglieNo);

        jLabelFamiglie.setText("jLabel2");

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addComponent(jLabelFamiglie)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 109, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelFamiglie)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane2.setLeftComponent(jPanel5);

        jScrollPane4.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListFamiglieSi.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
            public int getSize() { return strings.length; }
            @Override
            public String getElementAt(int i) { return strings[i]; }
        });
        jListFamiglieSi.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListFamiglieSiMouseClicked(evt);
            }
        });
        jScrollPane4.setViewportView(jListFamiglieSi);

        jLabel2.setText("   ");

        javax.swing.GroupLayout jPanel6Layout = new javax.swing.GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            )
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane2.setRightComponent(jPanel6);

        jSplitPaneOrizz.setRightComponent(jSplitPane2);

        jLabelTrainSorting.setText("sorting");

        // Train-number ordering is selected by default. It applies to the No lists when they are
        // loaded or re-sorted.
        buttonGroupSorting.add(jRadioButtonTrainNumber);
        jRadioButtonTrainNumber.setSelected(true);
        jRadioButtonTrainNumber.setText("train number");
        jRadioButtonTrainNumber.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonTrainNumberActionPerformed(evt);
            }
        });

        buttonGroupSorting.add(jRadioButtonString);
        jRadioButtonString.setText("string");
        jRadioButtonString.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonStringActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jSplitPaneOrizz)
                        .addContainerGap())
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jCheckBoxInCollection)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextCollection)
                        .addGap(11, 11, 11))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelTrainSorting)
                        .addGap(18, 18, 18)
                        .addComponent(jRadioButtonTrainNumber)
                        .addGap(18, 18, 18)
                        .addComponent(jRadioButtonString)
                        .addGap(0, 248, Short.MAX_VALUE))))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTrainSorting)
                    .addComponent(jRadioButtonTrainNumber)
                    .addComponent(jRadioButtonString))
                .addGap(18, 18, 18)
                .addComponent(jSplitPaneOrizz, javax.swing.GroupLayout.DEFAULT_SIZE, 337, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextCollection, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckBoxInCollection))
                .addGap(12, 12, 12))
        );

        // The OK handler decides what to copy by tab index, so adding or reordering tabs changes
        // which copy runs.
        jTabbedPane.addTab("tab2", jPanel3);

        jSplitPane3.setDividerLocation(150);

        jLabelCollezioni.setText("jLabel3");

        jScrollPane5.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListCollezioniNo.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
            public int getSize() { return strings.length; }
            @Override
            public String getElementAt(int i) { return strings[i]; }
        });
        jListCollezioniNo.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListCollezioniNoMouseClicked(evt);
            }
        });
        jScrollPane5.setViewportView(jListCollezioniNo);

        javax.swing.GroupLayout jPanel7Layout = new javax.swing.GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addComponent(jLabelCollezioni)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addComponent(jScrollPane5, javax.swing.GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelCollezioni)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane5, javax.swing.GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE))
        );

        jSplitPane3.setLeftComponent(jPanel7);

        jLabel4.setText(" ");

        jScrollPane6.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jListCollezioniSi.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
            public int getSize() { return strings.length; }
            @Override
            public String getElementAt(int i) { return strings[i]; }
        });
        jListCollezioniSi.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListCollezioniSiMouseClicked(evt);
            }
        });
        jScrollPane6.setViewportView(jListCollezioniSi);

        javax.swing.GroupLayout jPanel8Layout = new javax.swing.GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane6, javax.swing.GroupLayout.DEFAULT_SIZE, 291, Short.MAX_VALUE)
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            )
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel4)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane6, javax.swing.GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE))
        );

        jSplitPane3.setRightComponent(jPanel8);

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 457, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane3, javax.swing.GroupLayout.Alignment.TRAILING)
        );

        jTabbedPane.addTab("tab3", jPanel4);

        buttonGroupPrefixSuffix.add(jRadioButtonPrefix);
        jRadioButtonPrefix.setText("pref");
        jRadioButtonPrefix.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonPrefixActionPerformed(evt);
            }
        });

        jLabelAddPrefixSuffix.setText("add prefix suffix asdasd");

        // Suffix is selected by default. With an empty text field, numbers and descriptions are
        // copied unchanged except for collision marks.
        buttonGroupPrefixSuffix.add(jRadioButtonSuffix);
        jRadioButtonSuffix.setSelected(true);
        jRadioButtonSuffix.setText("suff");
        jRadioButtonSuffix.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonSuffixActionPerformed(evt);
            }
        });

        // The example updates on key release, once the field already holds the typed character.
        jTextFieldPrefixSuffix.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextFieldPrefixSuffixKeyReleased(evt);
            }
        });

        jLabelPrefixSuffixExample.setText("e.g. pref_train_suff");

        javax.swing.GroupLayout jPanel9Layout = new javax.swing.GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
        jPanel9Layout.setHorizontalGroup(
            jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel9Layout.createSequentialGroup()
                        .addComponent(jLabelAddPrefixSuffix)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldPrefixSuffix)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jRadioButtonPrefix)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jRadioButtonSuffix))
                    .addGroup(jPanel9Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jLabelPrefixSuffixExample, javax.swing.GroupLayout.PREFERRED_SIZE, 442, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel9Layout.setVerticalGroup(
            jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelAddPrefixSuffix)
                    .addComponent(jTextFieldPrefixSuffix, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRadioButtonPrefix)
                    .addComponent(jRadioButtonSuffix))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelPrefixSuffixExample)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelScenarioProvenienza)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxScenari, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jTabbedPane)
                    .addComponent(jPanel9, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelScenarioProvenienza)
                    .addComponent(jComboBoxScenari, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPane)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel9, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Resets all three No/Si pairs for the chosen scenario. Every train, family and collection of
     * the source starts in its No list, and every Si list is empty. Choosing another scenario
     * discards any earlier selection.
     */
    private void jComboBoxScenariActionPerformed(java.awt.event.ActionEvent evt) {
        if(!inizializzato) return;
        if(jComboBoxScenari.getSelectedItem()==null) return;
        String s = jComboBoxScenari.getSelectedItem().toString();
        datiScenarioOrigine = datiScenari.get(s);
        // A label that is not in the map leaves the previous source and lists unchanged.
        if(datiScenarioOrigine==null) return;
        // The offset between the two scenarios' start dates is taken now and used later when train
        // occurrences are moved onto the current calendar.
        differenzaDateInizioScenario = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datiScenarioOrigine.dataInizio);
        mapTreniSi.clear();
        mapTreniNo.clear();
        mapTreniNo.putAll(con.leggiNumeriTreno(datiScenarioOrigine.idScenario));
        LinkedList<String> temp = new LinkedList<>(mapTreniNo.keySet());
        // The sort here affects only the displayed order. The map itself stays in case-insensitive
        // order.
        if(jRadioButtonTrainNumber.isSelected()) Collections.sort(temp, new ComparatoreNumeroTreno());
        else Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        jListTreniNo.setListData(temp.toArray(new String[temp.size()]));
        jListTreniSi.setListData(new String[0]);
        mapFamiglieSi.clear();
        mapFamiglieNo.clear();
        mapFamiglieNo.putAll(con.leggiNomiFamiglie(datiScenarioOrigine.idScenario));
        temp = new LinkedList<>(mapFamiglieNo.keySet());
        // Family names use the same ordering choice as train numbers.
        if(jRadioButtonTrainNumber.isSelected()) Collections.sort(temp, new ComparatoreNumeroTreno());
        else Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        jListFamiglieNo.setListData(temp.toArray(new String[temp.size()]));
        jListFamiglieSi.setListData(new String[0]);
        mapCollezioniNo.clear();
        mapCollezioniSi.clear();
        listaCollezioniOrigine = con.leggiCollezioni(datiScenarioOrigine.idScenario);
        // The extra entry goes into listaCollezioniOrigine too, so the trains-and-families copy
        // also looks up trains and families in it. In the No map, a later collection with the same
        // description replaces an earlier one, and only one of them can be chosen.
        DatiCollezione dce = new DatiCollezione(true);
        listaCollezioniOrigine.addFirst(dce);
        for(DatiCollezione dc: listaCollezioniOrigine) mapCollezioniNo.put(dc.descrizione, dc.idCollezione);
        // Collections are always shown in the map's case-insensitive order. The sorting radio
        // buttons are not applied to them.
        jListCollezioniNo.setListData(mapCollezioniNo.navigableKeySet().toArray(new String[mapCollezioniNo.size()]));
        jListCollezioniSi.setListData(new String[0]);
    }

    /**
     * Cancel and the end of each copy both go through close, so the layout is saved in every case.
     */
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
        close();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        close();
    }

    /**
     * On a double click, all selected trains move from No to Si. Both lists are rebuilt, and the
     * No list reselects the row just above the first selected row, or row 0. For example,
     * selecting rows 4 and 5 leaves row 3 selected afterwards.
     */
    private void jListTreniNoMouseClicked(java.awt.event.MouseEvent evt) {
        if(evt.getClickCount()==2) {
            int index = jListTreniNo.getSelectedIndex()-1;
            if(index<0) index = 0;
            for(String s: jListTreniNo.getSelectedValuesList()) {
                Integer ii = mapTreniNo.remove(s);
                if(ii!=null) mapTreniSi.put(s, ii);
            }
            LinkedList<String> temp = new LinkedList<>(mapTreniNo.keySet());
            // Both rebuilt train lists use train-number ordering here, whatever the sorting radio
            // button says.
            Collections.sort(temp, new ComparatoreNumeroTreno());
            jListTreniNo.setListData(temp.toArray(new String[temp.size()]));
            temp = new LinkedList<>(mapTreniSi.keySet());
            Collections.sort(temp, new ComparatoreNumeroTreno());
            jListTreniSi.setListData(temp.toArray(new String[temp.size()]));
            jListTreniNo.setSelectedIndex(index);
            jListTreniNo.ensureIndexIsVisible(index);
        }
    }

    /**
     * Moves the selected trains back from Si to No. Here both lists are rebuilt in the maps'
     * case-insensitive order, so the No list may not follow the chosen sorting until it is
     * re-sorted.
     */
    private void jListTreniSiMouseClicked(java.awt.event.MouseEvent evt) {
        if(evt.getClickCount()==2) {
            int index = jListTreniSi.getSelectedIndex()-1;
            if(index<0) index = 0;
            for(String s: jListTreniSi.getSelectedValuesList()) {
                Integer ii = mapTreniSi.remove(s);
                if(ii!=null) mapTreniNo.put(s, ii);
            }
            jListTreniNo.setListData(mapTreniNo.navigableKeySet().toArray(new String[mapTreniNo.size()]));
            jListTreniSi.setListData(mapTreniSi.navigableKeySet().toArray(new String[mapTreniSi.size()]));
            jListTreniSi.setSelectedIndex(index);
            jListTreniSi.ensureIndexIsVisible(index);
        }
    }

    /**
     * Moves the selected families from No to Si. Both lists are rebuilt in the maps'
     * case-insensitive order.
     */
    private void jListFamiglieNoMouseClicked(java.awt.event.MouseEvent evt) {
        if(evt.getClickCount()==2) {
            int index = jListFamiglieNo.getSelectedIndex()-1;
            if(index<0) index = 0;
            for(String s: jListFamiglieNo.getSelectedValuesList()) {
                Integer ii = mapFamiglieNo.remove(s);
                if(ii!=null) mapFamiglieSi.put(s, ii);
            }
            jListFamiglieNo.setListData(mapFamiglieNo.navigableKeySet().toArray(new String[mapFamiglieNo.size()]));
            jListFamiglieSi.setListData(mapFamiglieSi.navigableKeySet().toArray(new String[mapFamiglieSi.size()]));
            jListFamiglieNo.setSelectedIndex(index);
            jListFamiglieNo.ensureIndexIsVisible(index);
        }
    }

    /**
     * Moves the selected families back from Si to No, reselecting the row just above the first
     * selected one.
     */
    private void jListFamiglieSiMouseClicked(java.awt.event.MouseEvent evt) {
        if(evt.getClickCount()==2) {
            int index = jListFamiglieSi.getSelectedIndex()-1;
            if(index<0) index = 0;
            for(String s: jListFamiglieSi.getSelectedValuesList()) {
                Integer ii = mapFamiglieSi.remove(s);
                if(ii!=null) mapFamiglieNo.put(s, ii);
            }
            jListFamiglieNo.setListData(mapFamiglieNo.navigableKeySet().toArray(new String[mapFamiglieNo.size()]));
            jListFamiglieSi.setListData(mapFamiglieSi.navigableKeySet().toArray(new String[mapFamiglieSi.size()]));
            jListFamiglieSi.setSelectedIndex(index);
            jListFamiglieSi.ensureIndexIsVisible(index);
        }
    }

    /**
     * The enabled check also blocks the call when the constructor found no other scenario. Each
     * copy closes the window itself when it finishes.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        if(!jButtonOK.isEnabled()) return;
        if(datiScenarioOrigine==null) return;
        if(jTabbedPane.getSelectedIndex()==0) {
            copiaTreniFamiglie();
        }
        if(jTabbedPane.getSelectedIndex()==1) {
            copiaCollezioni();
        }
    }

    /**
     * Setting the other pane fires that pane's own property event, which sets this one back to the
     * same value. The loop stops there, because a property change with equal old and new values is
     * not fired.
     */
    private void jSplitPane1PropertyChange(java.beans.PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
            jSplitPane2.setDividerLocation(jSplitPane1.getDividerLocation());
        }
    }

    private void jSplitPane2PropertyChange(java.beans.PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
            jSplitPane1.setDividerLocation(jSplitPane2.getDividerLocation());
        }
    }

    /**
     * Moves the selected collections from No to Si. Only Si collections are read by
     * copiaCollezioni.
     */
    private void jListCollezioniNoMouseClicked(java.awt.event.MouseEvent evt) {
        if(evt.getClickCount()==2) {
            int index = jListCollezioniNo.getSelectedIndex()-1;
            if(index<0) index = 0;
            for(String s: jListCollezioniNo.getSelectedValuesList()) {
                Integer ii = mapCollezioniNo.remove(s);
                if(ii!=null) mapCollezioniSi.put(s, ii);
            }
            jListCollezioniNo.setListData(mapCollezioniNo.navigableKeySet().toArray(new String[mapCollezioniNo.size()]));
            jListCollezioniSi.setListData(mapCollezioniSi.navigableKeySet().toArray(new String[mapCollezioniSi.size()]));
            jListCollezioniNo.setSelectedIndex(index);
            jListCollezioniNo.ensureIndexIsVisible(index);
        }
    }

    /**
     * Moves the selected collections back from Si to No, keeping both lists in the maps' order.
     */
    private void jListCollezioniSiMouseClicked(java.awt.event.MouseEvent evt) {
        if(evt.getClickCount()==2) {
            int index = jListCollezioniSi.getSelectedIndex()-1;
            if(index<0) index = 0;
            for(String s: jListCollezioniSi.getSelectedValuesList()) {
                Integer ii = mapCollezioniSi.remove(s);
                if(ii!=null) mapCollezioniNo.put(s, ii);
            }
            jListCollezioniNo.setListData(mapCollezioniNo.navigableKeySet().toArray(new String[mapCollezioniNo.size()]));
            jListCollezioniSi.setListData(mapCollezioniSi.navigableKeySet().toArray(new String[mapCollezioniSi.size()]));
            jListCollezioniSi.setSelectedIndex(index);
            jListCollezioniSi.ensureIndexIsVisible(index);
        }
    }

    /**
     * Each edit of the affix text refreshes the example label.
     */
    private void jTextFieldPrefixSuffixKeyReleased(java.awt.event.KeyEvent evt) {
        updateTrainExample();
    }

    private void jRadioButtonPrefixActionPerformed(java.awt.event.ActionEvent evt) {
        updateTrainExample();
    }

    private void jRadioButtonSuffixActionPerformed(java.awt.event.ActionEvent evt) {
        updateTrainExample();
    }

    /**
     * Switching the ordering re-sorts the No lists only.
     */
    private void jRadioButtonTrainNumberActionPerformed(java.awt.event.ActionEvent evt) {
        updateSorting();
    }

    private void jRadioButtonStringActionPerformed(java.awt.event.ActionEvent evt) {
        updateSorting();
    }

    /**
     * The Si lists keep their current order. The collection lists do not depend on this choice.
     */
    private void updateSorting() {
        LinkedList<String> temp = new LinkedList<>(mapTreniNo.keySet());
        if(jRadioButtonTrainNumber.isSelected()) Collections.sort(temp, new ComparatoreNumeroTreno());
        else Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        jListTreniNo.setListData(temp.toArray(new String[temp.size()]));
        
        temp = new LinkedList<>(mapFamiglieNo.keySet());
        if(jRadioButtonTrainNumber.isSelected()) Collections.sort(temp, new ComparatoreNumeroTreno());
        else Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        jListFamiglieNo.setListData(temp.toArray(new String[temp.size()]));
    }
    
    /**
     * Builds the example label from the current affix text and mode. With affix "X_" in prefix
     * mode, the example shows "X_" in front of the word for a train.
     */
    private void updateTrainExample() {
        String strExample = testi.getString("CopiaTreni.train");
        if(jRadioButtonPrefix.isSelected()) strExample = jTextFieldPrefixSuffix.getText() + strExample;
        else strExample = strExample + jTextFieldPrefixSuffix.getText();
        jLabelPrefixSuffixExample.setText(MessageFormat.format(testi.getString("CopiaTreni.addPrefixSuffixExample"), strExample));
    }
    
    
    /**
     * Copies each train and family in the Si lists. Infrastructure correspondences are built
     * first, and a duplicate code there cancels the run before anything is created. Then a target
     * collection is chosen, the log is opened, trains are imported before families, and the window
     * closes.
     */
    private void copiaTreniFamiglie() {
        //Dati scenario corrente
        Map<Integer, DatiLocalita> mapLocalitaCorrenti = interfacciaOrario.getInfrastruttura().mapLocalita();
        Map<Integer, DatiArco> mapArchiCorrenti = interfacciaOrario.getInfrastruttura().mapArchi();
        
        //Matching tra infrastrutture
        Map<Integer, Integer> mapCorrispondenzeLocalita = new HashMap<>();
        Map<Integer, Integer> mapCorrispondenzeBinari = new HashMap<>();
        Map<Integer, Integer> mapCorrispondenzeLinee = new HashMap<>();
        Map<Integer, Integer> mapCorrispondenzeArchi = new HashMap<>();
        try {
            elaboraCorrispondenze(mapLocalitaCorrenti, mapArchiCorrenti, mapCorrispondenzeLocalita, mapCorrispondenzeBinari, mapCorrispondenzeLinee, mapCorrispondenzeArchi);
        } catch(RuntimeException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return;
        }
        
        //Elaborazione delle informazioni sulla collezione
        Map<Integer, Integer> mapConversioneCollezioni = new HashMap<>();
        Map<Integer,Integer> mapTreniCollezioneO = new HashMap<>();
        Map<Integer,Integer> mapFamiglieCollezioneO = new HashMap<>();
        Integer idCollection = null;
        // A manual target collection is used only when the box is ticked and the name is not
        // empty. Otherwise each item follows its own source collection.
        if(jCheckBoxInCollection.isSelected()&&!jTextCollection.getText().isEmpty()) {
            //Inserite in una collezione scelta manualmente
            String c = jTextCollection.getText();
            //Controlla se esiste già nello scenario corrente
            Map<Integer, DatiCollezione> mapCollezioniScenarioCorrente = interfacciaOrario.getRotabili().mapCollezioni();
            // For each current collection with exactly the typed name, a confirmation is asked. A
            // result of 11 reuses that collection, and any other result ends the copy before the
            // log opens. With several same-named collections, the last one confirmed is used.
            for(DatiCollezione dc: mapCollezioniScenarioCorrente.values()) {
                if(dc.descrizione.equals(c)) {
                    int i = TrenoOptionPane.showConfirmDialog(this, testi.getString("CopiaTreni.confermaCollezioneEsistente"), "", 10);
                    if(i==11) {
                        idCollection = dc.idCollezione;
                        continue;
                    }
                    else return;
                }
            }
            //Non esiste ancora: inserisce
            if(idCollection==null) idCollection = interfacciaOrario.getRotabili().creaNuovaCollezione(c);
        }
        else {
            //Inserito nelle collezioni dello scenario di origine
            //Inizializza le strutture di conversione tra collezioni
            for(DatiCollezione dcOld: listaCollezioniOrigine) {
                Set<Integer> setT = con.leggiTreniCollezione(datiScenarioOrigine.idScenario, dcOld.idCollezione);
                for(int t: setT) {
                    mapTreniCollezioneO.put(t, dcOld.idCollezione);
                }
                Set<Integer> setF = con.leggiFamiglieCollezione(datiScenarioOrigine.idScenario, dcOld.idCollezione);
                for(int f: setF) {
                    mapFamiglieCollezioneO.put(f, dcOld.idCollezione);
                }
            }
            
            //Controlla i matching tra i nomi delle collezioni
            Map<Integer, DatiCollezione> mapCollezioniScenarioCorrente = interfacciaOrario.getRotabili().mapCollezioni();
            // Source collections are paired with current ones only by exact, case-sensitive
            // description. A source collection with no same-named current collection has no entry.
            for(DatiCollezione dcNew: mapCollezioniScenarioCorrente.values()) {
                for(DatiCollezione dcOld: listaCollezioniOrigine) {
                    if(dcNew.descrizione.equals(dcOld.descrizione)) {
                        mapConversioneCollezioni.put(dcOld.idCollezione, dcNew.idCollezione);
                    }
                }
            }
        }
        
        //Apre il log
        log = new ParserLog();
        log.setVisible(true);
        
        //Effettua l'importazione
        for(int idTreno: mapTreniSi.values()) {
            // Resolves the target collection. With no manual choice, a train in source collection
            // 4 whose name matches current collection 9 goes to 9. A train with no collection or
            // no match gets 0.
            int idc = 0;
            if(idCollection != null) idc = idCollection;
            else idc = mapConversioneCollezioni.getOrDefault(mapTreniCollezioneO.get(idTreno), 0);
            importaTreno(idTreno, mapCorrispondenzeLocalita, mapCorrispondenzeArchi, mapCorrispondenzeBinari, mapLocalitaCorrenti, mapArchiCorrenti, idc);
        }
        for(int idFamiglia: mapFamiglieSi.values()) {
            int idc = 0;
            if(idCollection != null) idc = idCollection;
            else idc = mapConversioneCollezioni.getOrDefault(mapFamiglieCollezioneO.get(idFamiglia), 0);
            importaFamiglia(idFamiglia, mapCorrispondenzeLocalita, mapCorrispondenzeArchi, mapCorrispondenzeBinari, mapLocalitaCorrenti, mapArchiCorrenti, idc);
        }
        
        //Chiude il log
        log.finish();
        
        //Chiude la finestra
        jButtonAnnullaActionPerformed(null);
    }
    
    /**
     * Copies every train and family that belongs to a collection in the Si list, whatever the
     * train and family lists hold. Each chosen collection is matched to a current one by name, or
     * created. Its members are then imported into that collection using the same infrastructure
     * correspondences as the other copy.
     */
    private void copiaCollezioni() {
        //Dati scenario corrente
        Map<Integer, DatiLocalita> mapLocalitaCorrenti = interfacciaOrario.getInfrastruttura().mapLocalita();
        Map<Integer, DatiArco> mapArchiCorrenti = interfacciaOrario.getInfrastruttura().mapArchi();
        
        //Matching tra infrastrutture
        Map<Integer, Integer> mapCorrispondenzeLocalita = new HashMap<>();
        Map<Integer, Integer> mapCorrispondenzeBinari = new HashMap<>();
        Map<Integer, Integer> mapCorrispondenzeLinee = new HashMap<>();
        Map<Integer, Integer> mapCorrispondenzeArchi = new HashMap<>();
        // As in the trains and families copy, a duplicate code cancels the copy before the log
        // opens, and a message is shown instead.
        try {
            elaboraCorrispondenze(mapLocalitaCorrenti, mapArchiCorrenti, mapCorrispondenzeLocalita, mapCorrispondenzeBinari, mapCorrispondenzeLinee, mapCorrispondenzeArchi);
        } catch(RuntimeException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return;
        }
        
        //Il matching tra collezioni viene fatto nel momento della copia
        Map<Integer, Integer> mapConversioneCollezioni = new HashMap<>();
        Map<Integer, DatiCollezione> mapCollezioniScenarioCorrente = interfacciaOrario.getRotabili().mapCollezioni();
        // The display name is the source description. Among current collections with that exact
        // description, the last one iterated is used. If none is found, a new collection is
        // created at once, even if the run later imports nothing into it.
        for(Map.Entry<String, Integer> dcO: mapCollezioniSi.entrySet()) {
            int idCollezioneDst = -1;
            for(DatiCollezione dcC: mapCollezioniScenarioCorrente.values()) {
                if(dcO.getKey().equals(dcC.descrizione)) idCollezioneDst = dcC.idCollezione;
            }
            if(idCollezioneDst < 0) idCollezioneDst = interfacciaOrario.getRotabili().creaNuovaCollezione(dcO.getKey());
            mapConversioneCollezioni.put(dcO.getValue(), idCollezioneDst);
        }
        Map<Integer,Integer> mapTreniCollezioneO = new HashMap<>();
        Map<Integer,Integer> mapFamiglieCollezioneO = new HashMap<>();
        // Builds source member id to source collection id for the chosen collections only. A
        // member of two chosen collections keeps whichever collection was read last.
        for(int idCollOld: mapConversioneCollezioni.keySet()) {
            Set<Integer> setT = con.leggiTreniCollezione(datiScenarioOrigine.idScenario, idCollOld);
            for(int t: setT) {
                mapTreniCollezioneO.put(t, idCollOld);
            }               
            Set<Integer> setF = con.leggiFamiglieCollezione(datiScenarioOrigine.idScenario, idCollOld);
            for(int f: setF) {
                mapFamiglieCollezioneO.put(f, idCollOld);
            }
        }
        
        //Apre il log
        log = new ParserLog();
        log.setVisible(true);
        
        //Effettua l'importazione
        for(Map.Entry<Integer, Integer> eii: mapTreniCollezioneO.entrySet()) {
            // The lookup cannot miss, because every member was gathered from a collection that is
            // a key of the conversion map.
            importaTreno(eii.getKey(), mapCorrispondenzeLocalita, mapCorrispondenzeArchi, mapCorrispondenzeBinari, mapLocalitaCorrenti, mapArchiCorrenti, mapConversioneCollezioni.get(eii.getValue()));
        }
        for(Map.Entry<Integer, Integer> eii: mapFamiglieCollezioneO.entrySet()) {
            importaFamiglia(eii.getKey(), mapCorrispondenzeLocalita, mapCorrispondenzeArchi, mapCorrispondenzeBinari, mapLocalitaCorrenti, mapArchiCorrenti, mapConversioneCollezioni.get(eii.getValue()));
        }
        
        //Chiude il log
        log.finish();
        
        //Chiude la finestra
        jButtonAnnullaActionPerformed(null);
    }
    
    /**
     * Fills the four output maps from source ids to current ids, in a fixed order. Stations come
     * first; tracks are paired only inside matched stations; lines follow; arcs need both end
     * stations matched. Two objects correspond when at least one mandatory code type gives both of
     * them the same non-empty description. When several current objects match, the last one
     * iterated wins. A repeated code in the source throws a RuntimeException that the callers turn
     * into a message.
     */
    private void elaboraCorrispondenze(Map<Integer, DatiLocalita> mapLocalitaCorrenti, Map<Integer, DatiArco> mapArchiCorrenti, Map<Integer, Integer> mapCorrispondenzeLocalita, Map<Integer, Integer> mapCorrispondenzeBinari, Map<Integer, Integer> mapCorrispondenzeLinee, Map<Integer, Integer> mapCorrispondenzeArchi) {
        //Elenco dei tipi di codice obbligatori
        HashSet<IDatiTipoCodice> listaTipiCodiceSoloObbligatori = new HashSet<>();
        // Only mandatory code types take part in both the matching and the duplicate check.
        for(IDatiTipoCodice tc: interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) if(tc.isObbligatorio()) listaTipiCodiceSoloObbligatori.add(tc);
        
        //Dati scenario precedente
        mapLocalitaScenarioOrigine = con.mapLocalita(datiScenarioOrigine.idScenario, interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati(), interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor());
        Map<Integer, DatiLinea> mapLinee = con.mapLinee(datiScenarioOrigine.idScenario, interfacciaOrario.getDatiComuni().getDatiTipiCodice());
        Map<Integer, DatiArco> mapArchi = con.mapArchi(datiScenarioOrigine.idScenario, interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati());
        
        //Stazioni compatibili
        Map<Integer, DatiLinea> mapLineeCorrenti = interfacciaOrario.getInfrastruttura().mapLinee();

        // Reset so that only duplicates among source stations are reported here.
        mapDescrizioniControlloDuplicati = new HashMap<>();
        for(DatiLocalita dl: mapLocalitaScenarioOrigine.values()) {
            controllaCodiciDuplicati(dl, "stations", listaTipiCodiceSoloObbligatori);
            for(DatiLocalita dlCurr: mapLocalitaCorrenti.values()) {
                Iterator<IDatiTipoCodice> iDTC = listaTipiCodiceSoloObbligatori.iterator();
                boolean trovato = false;
                // For one pair, the scan stops at the first code type that matches. The outer loop
                // still goes on through every current station, so a later match replaces an
                // earlier one.
                while(iDTC.hasNext()&&!trovato) {
                    IDatiTipoCodice dtc = iDTC.next();
                    String s = dl.getDescrizione(dtc);
                    String sCurr = dlCurr.getDescrizione(dtc);
                    // A missing or empty code on either side is skipped, so two objects without
                    // codes never match through that type.
                    if((s!=null)&&(sCurr!=null)&&!s.isEmpty()&&!sCurr.isEmpty()) {
                        if(s.equals(sCurr)) {
                            trovato = true;
                            mapCorrispondenzeLocalita.put(dl.idLocalita, dlCurr.idLocalita);
                        }
                    }
                }
            }
        }
        
        //Binari compatibili (tipi di codice obbligatori)
        for(Map.Entry<Integer, Integer> eii: mapCorrispondenzeLocalita.entrySet()) {
            int idLocOld = eii.getKey();
            int idLocCurr = eii.getValue();
            List<DatiBinario> binariOld = con.leggiBinariStazione(idLocOld);
            List<DatiBinario> binariCurr = con.leggiBinariStazione(idLocCurr);
            for(DatiBinario db: binariOld) {
                for(DatiBinario dbCurr: binariCurr) {
                    Iterator<IDatiTipoCodice> iDTC = listaTipiCodiceSoloObbligatori.iterator();
                    boolean trovato = false;
                    while(iDTC.hasNext()&&!trovato) {
                        IDatiTipoCodice dtc = iDTC.next();
                        String s = db.getDescrizione(dtc);
                        String sCurr = dbCurr.getDescrizione(dtc);
                        if((s!=null)&&(sCurr!=null)&&!s.isEmpty()&&!sCurr.isEmpty()) {
                            if(s.equals(sCurr)) {
                                trovato = true;
                                mapCorrispondenzeBinari.put(db.idBinario, dbCurr.idBinario);
                            }
                        }
                    }
                }
            }
        }
        
        //Infrastruttura
        mapDescrizioniControlloDuplicati = new HashMap<>();
        for(DatiLinea dl: mapLinee.values()) {
            controllaCodiciDuplicati(dl, "lines", listaTipiCodiceSoloObbligatori);
            for(DatiLinea dlCurr: mapLineeCorrenti.values()) {
                Iterator<IDatiTipoCodice> iDTC = listaTipiCodiceSoloObbligatori.iterator();
                boolean trovato = false;
                while(iDTC.hasNext()&&!trovato) {
                    IDatiTipoCodice dtc = iDTC.next();
                    String s = dl.getDescrizione(dtc);
                    String sCurr = dlCurr.getDescrizione(dtc);
                    if((s!=null)&&(sCurr!=null)&&!s.isEmpty()&&!sCurr.isEmpty()) {
                        if(s.equals(sCurr)) {
                            trovato = true;
                            mapCorrispondenzeLinee.put(dl.getID(), dlCurr.getID());
                        }
                    }
                }
            }
        }
        
        // Reset so that only duplicates among source arcs are reported.
        mapDescrizioniControlloDuplicati = new HashMap<>();
        for(DatiArco da: mapArchi.values()) {
            controllaCodiciDuplicati(da, "edges", listaTipiCodiceSoloObbligatori);
            for(DatiArco daCurr: mapArchiCorrenti.values()) {
                Integer l1 = mapCorrispondenzeLocalita.get(da.idLocalitaProvenienza);
                Integer l2 = mapCorrispondenzeLocalita.get(da.idLocalitaDestinazione);
                // A current arc is a candidate only if it joins the stations paired with the
                // source arc's start and end, in the same direction.
                if((l1!=null)&&(l1==daCurr.idLocalitaProvenienza)&&(l2!=null)&&(l2==daCurr.idLocalitaDestinazione)) {
                    Iterator<IDatiTipoCodice> iDTC = listaTipiCodiceSoloObbligatori.iterator();
                    boolean trovato = false;
                    while(iDTC.hasNext()&&!trovato) {
                        IDatiTipoCodice dtc = iDTC.next();
                        String s = da.getDescrizione(dtc);
                        String sCurr = daCurr.getDescrizione(dtc);
                        if((s!=null)&&(sCurr!=null)&&!s.isEmpty()&&!sCurr.isEmpty()) {
                            if(s.equals(sCurr)) {
                                trovato = true;
                                mapCorrispondenzeArchi.put(da.idArco, daCurr.idArco);
                            }
                        }
                    }
                    if(!trovato) {
                        if(da.idLinea != null) {
                            Integer idLineaCurr = mapCorrispondenzeLinee.get(da.idLinea);
                            if(idLineaCurr != null && daCurr.idLinea != null && idLineaCurr.equals(daCurr.idLinea))
                                mapCorrispondenzeArchi.put(da.idArco, daCurr.idArco);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Throws on the second source object of one kind that carries the same non-empty description
     * for the same mandatory code type. For example, two stations both coded "A" under one type
     * give "Duplicate value A in stations". Equal descriptions under different types do not clash.
     */
    private void controllaCodiciDuplicati(INomeUnivocoTipiCodice obj, String tabella, HashSet<IDatiTipoCodice> tipiCodiceSoloObbligatori) {
        for(IDatiTipoCodice tc: tipiCodiceSoloObbligatori) {
            String descrizione = obj.getDescrizione(tc);
            if(descrizione != null && !descrizione.isEmpty()) {
                Set<String> setS = mapDescrizioniControlloDuplicati.get(tc);
                if(setS == null) {
                    setS = new HashSet<>();
                    mapDescrizioniControlloDuplicati.put(tc, setS);
                }
                if(setS.contains(descrizione)) throw new RuntimeException(MessageFormat.format("Duplicate value {0} in {1}", descrizione, tabella));
                setS.add(descrizione);
            }
        }
    }
    
    /**
     * Rebuilds one source train in the current scenario. Its stops are remapped and unmatched ones
     * dropped; tracks and arcs are remapped; missing arcs are searched by endpoints. The train is
     * created only if every arc is resolved. Number, collection, route, number changes, shifted
     * occurrences and composition changes are applied inside one action group.
     */
    @SuppressWarnings("null")
    private void importaTreno(int idTreno, Map<Integer, Integer> mapCorrispondenzeLocalita, Map<Integer, Integer> mapCorrispondenzeArchi, Map<Integer, Integer> mapCorrispondenzeBinari, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi, int idCollezione) {
        //Leggi dati dallo scenario precedente
        DatiTrenoSingolo datiTreno = con.leggiDatiTrenoSingolo(idTreno);
        IDTreno idT = new IDTreno(datiTreno, false);
        LinkedList<DatiPercorsoLocalita> percorsoOld = con.leggiPercorsoTreno(idTreno);
        LinkedList<DatiCambioComposizioneTreno> ldcc = con.leggiCambiComposizione(idT, interfacciaOrario.getDatiComuni().getComposizioni(), interfacciaOrario.getDatiComuni().getRanghi());
        LinkedList<DatiPeriodicitaTreno> ldpt = con.leggiPeriodicitaTreno(idTreno);
        // If any source read comes back null, nothing is created and the failure is logged, naming
        // the id when the train itself is missing.
        if((idT!=null)&&(percorsoOld!=null)&&(ldcc!=null)&&(ldpt!=null)) {
            DatiTrenoSingolo dtOld = datiTreno;
            
            // The source first and last stations are mapped before filtering, so a dropped or
            // different terminus can be reported later as a warning.
            Integer idLocF = mapCorrispondenzeLocalita.get(percorsoOld.getFirst().idLocalita);
            Integer idLocL = mapCorrispondenzeLocalita.get(percorsoOld.getLast().idLocalita);
            
            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
            // The source stop objects are reused and their station ids overwritten. Unmatched
            // stops are dropped, and each is logged with one of its descriptions.
            for(DatiPercorsoLocalita dpl: percorsoOld) {
                Integer idLocNew = mapCorrispondenzeLocalita.get(dpl.idLocalita);
                if(idLocNew!=null) {
                    dpl.idLocalita = idLocNew;
                    percorso.add(dpl);
                } else {
                    DatiLocalita dlOld = mapLocalitaScenarioOrigine.get(dpl.idLocalita);
                    String s = dlOld.mappaDescrizioni.values().iterator().next();
                    log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreCorrispondenzaLocalita"), s));
                }
            }
            
            //Mapping dei piazzamenti
            for(DatiPercorsoLocalita dpl: percorso) {
                if(dpl.idBinarioPiazzamento!=null) {
                    dpl.idBinarioPiazzamento = mapCorrispondenzeBinari.get(dpl.idBinarioPiazzamento);
                }
            }

            //Istanza gli archi nei percorsi
            DatiPercorsoLocalita dplPrec = null;
            for(DatiPercorsoLocalita dpl: percorso) {
                if(dplPrec!=null) {
                    Integer idArco = mapCorrispondenzeArchi.get(dplPrec.datiPercorsoArco.idArco);
                    if(idArco == null) {
                        dplPrec.datiPercorsoArco.idArco = 0;
                    } else {
                        DatiArco da = mapArchi.get(idArco);
                        if((da.idLocalitaProvenienza == dplPrec.idLocalita) && (da.idLocalitaDestinazione == dpl.idLocalita)) {
                            dplPrec.datiPercorsoArco.idArco = idArco;
                        }
                    }
                }
                dplPrec = dpl;
            }
            // Interpolation fills in arcs set to 0 where a current arc joins the two stops, and
            // clears the last stop's arc.
            percorso = interpolaPercorsoTreno(percorso, mapLocalita, mapArchi);
            if((percorso.size() < 2)) {
                log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreTInterpolazione"), dtOld.cambiNumero.getFirst().numero));
                return;
            }
            // Any arc still 0 after interpolation means the route cannot be built. The train is
            // logged instead of created.
            boolean arcoZero = false;
            for(DatiPercorsoLocalita dpl: percorso) {
                if(dpl.datiPercorsoArco!=null) arcoZero |= (dpl.datiPercorsoArco.idArco==0);
            }
            if(!arcoZero) {
                try {
                    // A warning only. The train is still created when its terminus was dropped or
                    // differs.
                    if((idLocF == null)||(idLocL == null)||(percorso.getFirst().idLocalita != idLocF)||(percorso.getLast().idLocalita != idLocL)) {
                        log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.warningTPrimaUltimaLocalita"), dtOld.cambiNumero.getFirst().numero));
                    }

                    //Crea il treno
                    String numeroTreno = dtOld.cambiNumero.getFirst().numero;
                    if(jRadioButtonPrefix.isSelected()) {
                        numeroTreno = jTextFieldPrefixSuffix.getText() + numeroTreno;
                    } else {
                        numeroTreno = numeroTreno + jTextFieldPrefixSuffix.getText();
                    }
                    String numeroTrenoOrig = numeroTreno;
                    int i = 1;
                    while(interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno)!=null) {
                        i++;
                        numeroTreno = numeroTrenoOrig + "#" + i;
                    }
                    // All setters below belong to one action group. If one of the listed
                    // exceptions is thrown, the commit is skipped and a dialog is shown for this
                    // train before the next one is tried.
                    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                    IDTreno idTrenoNew = interfacciaOrario.getTreni().creaNuovoTreno();
                    interfacciaOrario.getTreni().setTrenoAttivo(idTrenoNew, dtOld.attivo);
                    interfacciaOrario.getTreni().setBufferPrima(idTrenoNew, dtOld.bufferPrima);
                    interfacciaOrario.getTreni().setCategoriaTreno(idTrenoNew, dtOld.idCategoria);
                    interfacciaOrario.getTreni().setGestoreTreno(idTrenoNew, dtOld.idGestore);
                    interfacciaOrario.getTreni().setNomeTreno(idTrenoNew, dtOld.nome);
                    interfacciaOrario.getTreni().setNumeroTreno(idTrenoNew, numeroTreno);
                    interfacciaOrario.getTreni().setCollezioneTreno(idTrenoNew, idCollezione);
                    interfacciaOrario.getTreni().setPercorsoTreno(idTrenoNew, percorso);
                    // Every number change gets the same affix. Collisions get "#n" unless the name
                    // equals the number just given to this train, which already belongs to the new
                    // train. So a first change equal to the main number keeps it.
                    for(DatiCambioNumero dcn: dtOld.cambiNumero) {
                        String cambioNumero = dcn.numero;
                        if(jRadioButtonPrefix.isSelected()) {
                            cambioNumero = jTextFieldPrefixSuffix.getText() + cambioNumero;
                        } else {
                            cambioNumero = cambioNumero + jTextFieldPrefixSuffix.getText();
                        }
                        String cambioNumeroOrig = cambioNumero;
                        int j = 1;
                        while(interfacciaOrario.getTreni().getIDTrenoDaNumero(cambioNumero)!=null&&!cambioNumero.equals(numeroTreno)) {
                            j++;
                            cambioNumero = cambioNumeroOrig + "#" + j;
                        }
                        interfacciaOrario.getTreni().setCambioNumero(idTrenoNew, dcn.daPassaggio, cambioNumero);
                    }
                    
                    //Periodicità
                    if(ldpt.size()>=1) {
                        DatiPeriodicitaTreno dptOld = ldpt.get(0);
                        if(dptOld.occorrenze!=null) {
                            //Riporta le occorrenze sulle date dello scenario corrente
                            DatiPeriodicitaTreno dptNew = new DatiPeriodicitaTreno();
                            dptNew.idTreno = idTrenoNew;
                            dptNew.daPassaggio = 1;
                            // The new array covers the current scenario's length. Source days that
                            // fall before its start or after its end are dropped, and current days
                            // with no source day stay false.
                            dptNew.occorrenze = new boolean[trenoBase.datiScenario.durata];
                            for(int x=0; x<dptOld.occorrenze.length; x++) {
                                if((dptNew.occorrenze.length>(x-differenzaDateInizioScenario))&&((x-differenzaDateInizioScenario)>=0)) dptNew.occorrenze[x-differenzaDateInizioScenario] = dptOld.occorrenze[x];
                            }
                            interfacciaOrario.getTreni().setPeriodicitaTreno(idTrenoNew, Collections.singletonList(dptNew));
                        }
                        else {
                            //Nessuna occorrenza: periodicità di default
                            interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTrenoNew);
                        }
                    }
                    else interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTrenoNew);
                    
                    //Cambi composizione
                    for(DatiCambioComposizioneTreno dcc: ldcc) {
                        interfacciaOrario.getTreni().setComposizioneTreno(idTrenoNew, dcc.getComposizioneModel(), dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(), dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
                    }
                    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                } catch(VincoloOrarioException|PermessiException|IllegalTrainNumberException|NoTrainSetDefinedException ex) {
                    TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
                }
            } else {
                log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreTInterpolazione"), dtOld.cambiNumero.getFirst().numero));
            }
        } else {
            // The id check reports the train by its id. Otherwise the train's first number is used
            // in the message.
            if(idT == null) {
                log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreTDatoAltroScenario"), "#" + idTreno));
            } else {
                DatiTrenoSingolo dtOld = datiTreno;
                log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreTWDatoAltroScenario"), dtOld.cambiNumero.getFirst().numero));
            }
        }
    }

    /**
     * Rebuilds one source family in the current scenario. Its stops are remapped, its placements
     * converted, and its arcs resolved in both directions. Times are interpolated and services
     * matched by code before the family is created. The family's own trains then get state,
     * numbers and placements from the source trains with the same progressive.
     */
    @SuppressWarnings("null")
    private void importaFamiglia(int idFamiglia, Map<Integer, Integer> mapCorrispondenzeLocalita, Map<Integer, Integer> mapCorrispondenzeArchi, Map<Integer, Integer> mapCorrispondenzeBinari, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi, int idCollezione) {
        DatiFamigliaTreni dftOld = con.leggiDatiFamiglia(idFamiglia, interfacciaOrario.getDatiComuni().getComposizioni());
        List<DatiTrenoFamiglia> ldtf = con.leggiDatiTreniFamiglia(dftOld);
        LinkedList<DatiFamigliaPercorsoLocalita> percorsoOld = con.leggiPercorsoFamiglia(idFamiglia);
        LinkedList<DatiPeriodicitaFamiglia> ldpf = con.leggiPeriodicitaFamiglia(idFamiglia);
        Map<Integer, Map<Integer, Integer>> mapPiazzamentiPerTrenoOld = con.leggiPiazzamentiPerTreniFamiglia(ldtf);
        // If any source read comes back null, the family is logged and not created.
        if((dftOld!=null)&&(ldtf!=null)&&(percorsoOld!=null)&&(ldpf!=null)&&(mapPiazzamentiPerTrenoOld!=null)) {
            
            Integer idLocF = mapCorrispondenzeLocalita.get(percorsoOld.getFirst().idLocalita);
            Integer idLocL = mapCorrispondenzeLocalita.get(percorsoOld.getLast().idLocalita);
            
            LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();
            // The family id is cleared on each reused stop, so it no longer points at the source
            // family.
            for(DatiFamigliaPercorsoLocalita dpl: percorsoOld) {
                dpl.idFamiglia = 0;
                Integer idLocNew = mapCorrispondenzeLocalita.get(dpl.idLocalita);
                if(idLocNew!=null) {
                    dpl.idLocalita = idLocNew;
                    percorso.add(dpl);
                } else {
                    DatiLocalita dlOld = mapLocalitaScenarioOrigine.get(dpl.idLocalita);
                    String s = dlOld.mappaDescrizioni.values().iterator().next();
                    log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreCorrispondenzaLocalita"), s));
                }
            }

            // Collects placements per source train as source train id, then family passage, then
            // current track. A differing placement whose track has no match is changed to the
            // default type. A static placement is remapped, or set to null when unmatched.
            Map<Integer, Map<Integer, Integer>> mapPiazzamentiPerTreno = new HashMap<>();
            for(DatiFamigliaPercorsoLocalita dfpl: percorso) {
                if(dfpl.isPiazzamentoStatico1()) dfpl.setPiazzamento1(mapCorrispondenzeBinari.get(dfpl.getPiazzamento1()));
                if(dfpl.isPiazzamentoDiverso1()) {
                    Integer newBinario = mapCorrispondenzeBinari.get(dfpl.getPiazzamento1());
                    if(newBinario==null) dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT);
                    else {
                        dfpl.setPiazzamento1(newBinario);
                        
                        // The source map is keyed by passage and then train. For example, passage
                        // 3 holding train 101 on track 7, with track 7 matched to 20, adds 101 →
                        // {3 → 20}. An unmatched track for one train gives null.
                        Map<Integer, Integer> mapPOld = mapPiazzamentiPerTrenoOld.get(dfpl.passaggio);
                        if(mapPOld != null) {
                            for(Map.Entry<Integer, Integer> e: mapPOld.entrySet()) {
                                int idT = e.getKey();
                                Integer idB = mapCorrispondenzeBinari.get(e.getValue());
                                Map<Integer, Integer> mapP = mapPiazzamentiPerTreno.get(idT);
                                if(mapP == null) {
                                    mapP = new HashMap<>();
                                    mapPiazzamentiPerTreno.put(idT, mapP);
                                }
                                mapP.put(dfpl.passaggio, idB);
                            }
                        }
                    }
                }
                // The second placement of a stop is treated the same way. For one train and
                // passage it overwrites the entry made by the first.
                if(dfpl.isPiazzamentoStatico2()) dfpl.setPiazzamento2(mapCorrispondenzeBinari.get(dfpl.getPiazzamento2()));
                if(dfpl.isPiazzamentoDiverso2()) {
                    Integer newBinario = mapCorrispondenzeBinari.get(dfpl.getPiazzamento2());
                    if(newBinario==null) dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT);
                    else {
                        dfpl.setPiazzamento2(newBinario);
                        
                        Map<Integer, Integer> mapPOld = mapPiazzamentiPerTrenoOld.get(dfpl.passaggio);
                        if(mapPOld != null) {
                            for(Map.Entry<Integer, Integer> e: mapPOld.entrySet()) {
                                int idT = e.getKey();
                                Integer idB = mapCorrispondenzeBinari.get(e.getValue());
                                Map<Integer, Integer> mapP = mapPiazzamentiPerTreno.get(idT);
                                if(mapP == null) {
                                    mapP = new HashMap<>();
                                    mapPiazzamentiPerTreno.put(idT, mapP);
                                }
                                mapP.put(dfpl.passaggio, idB);
                            }
                        }
                    }
                }
            }
            
            //Istanza gli archi nei percorsi
            DatiFamigliaPercorsoLocalita dplPrec = null;
            for(DatiFamigliaPercorsoLocalita dpl: percorso) {
                if(dplPrec!=null) {
                    dplPrec.datiFamigliaPercorsoArco.idFamiglia = 0;
                    
                    Integer idArco = mapCorrispondenzeArchi.get(dplPrec.datiFamigliaPercorsoArco.idArco);
                    if(idArco == null) {
                        dplPrec.datiFamigliaPercorsoArco.idArco = 0;
                    } else {
                        DatiArco da = mapArchi.get(idArco);
                        if((da.idLocalitaProvenienza == dplPrec.idLocalita)&&(da.idLocalitaDestinazione == dpl.idLocalita)) {
                            dplPrec.datiFamigliaPercorsoArco.idArco = idArco;
                        }
                    }
                    
                    Integer idArcoInverso = mapCorrispondenzeArchi.get(dplPrec.datiFamigliaPercorsoArco.idArcoInverso);
                    if(idArcoInverso == null) {
                        dplPrec.datiFamigliaPercorsoArco.idArcoInverso = 0;
                    } else {
                        DatiArco da = mapArchi.get(idArcoInverso);
                        if((da.idLocalitaDestinazione == dplPrec.idLocalita)&&(da.idLocalitaProvenienza == dpl.idLocalita)) {
                            dplPrec.datiFamigliaPercorsoArco.idArcoInverso = idArcoInverso;
                        }
                    }
                }
                dplPrec = dpl;
            }
            percorso = interpolaPercorsoFamiglia(percorso, mapLocalita, mapArchi);
            // A null result or fewer than two stops means the route could not be rebuilt, and only
            // a log line is written.
            if(!((percorso == null)||(percorso.size()<2))) {
                LinkedList<DatiPeriodicitaFamiglia> dpfListNew = new LinkedList<>();
                // Each source service is matched to the first current service whose codes include
                // an identical boolean code. One service without a match stops the whole family
                // before anything is created.
                for(DatiPeriodicitaFamiglia dpf: ldpf) {
                    //Controlla se esiste anche nel nuovo scenario
                    boolean[] codice = con.leggiCodiceServizio(dpf.idServizio);
                    boolean found = false;
                    for(int ids: interfacciaOrario.getPeriodicita().getDescrizioniServizi().values()) {
                        for(IDatiPeriodicitaCodice dpc: interfacciaOrario.getPeriodicita().getPeriodicitaServizio(ids).getPeriodicitaCodici()) {
                            if(Arrays.equals(dpc.getCodice(), codice)) {
                                DatiPeriodicitaFamiglia dpfNew = new DatiPeriodicitaFamiglia();
                                dpfNew.idServizio = ids;
                                dpfNew.daPassaggio = dpf.daPassaggio;
                                dpfListNew.add(dpfNew);
                                found = true;
                                break;
                            }
                        }
                        if(found) break;
                    }
                    if(!found) {
                        log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreFPeriodicita"), dpf.idServizio));
                        return;
                    }
                }
                
                // The family is refused if either direction of any arc is still 0.
                boolean arcoZero = false;
                for(DatiFamigliaPercorsoLocalita dpl: percorso) {
                    if(dpl.datiFamigliaPercorsoArco!=null) {
                        arcoZero |= (dpl.datiFamigliaPercorsoArco.idArco==0);
                        arcoZero |= (dpl.datiFamigliaPercorsoArco.idArcoInverso==0);
                    }
                }
                if(!arcoZero) {
                    if((idLocF == null)||(idLocL == null)||(percorso.getFirst().idLocalita != idLocF)||(percorso.getLast().idLocalita != idLocL)) {
                        log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.warningFPrimaUltimaLocalita"), dftOld.descrizione));
                    }
                    
                    // The affix is applied, then "#n" is added from 2 upward. If "F" exists, the
                    // copy is "F#2".
                    String descrizione = dftOld.descrizione;
                    if(jRadioButtonPrefix.isSelected()) {
                        descrizione = jTextFieldPrefixSuffix.getText() + descrizione;
                    } else {
                        descrizione = descrizione + jTextFieldPrefixSuffix.getText();
                    }
                    String descrizioneOrig = descrizione;
                    int i = 2;
                    while(interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(descrizione)!=null) {
                        descrizione = descrizioneOrig + "#" + i;
                        i++;
                    }

                    //Crea la famiglia
                    try {
                        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                        int idFamigliaNew = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
                        interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamigliaNew, dftOld.allungamentiObbigatori);
                        interfacciaOrario.getFamiglie().setAllungamentiCalcolati(idFamigliaNew, dftOld.allungamentiCalcolati);
                        interfacciaOrario.getFamiglie().setAllungamentiPercentualiAdd(idFamigliaNew, dftOld.allungamentiPercentualiAdd);
                        interfacciaOrario.getFamiglie().setAllungamentiPercentualiSupp(idFamigliaNew, dftOld.allungamentiPercentualiSupp);
                        for(DatiPeriodicitaFamiglia dpf: dpfListNew) dpf.idFamiglia = idFamigliaNew;
                        interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(dpfListNew);
                        interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamigliaNew, descrizione);
                        interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamigliaNew, percorso);
                        if(dftOld.bufferPrima != null) interfacciaOrario.getFamiglie().setBufferPrima(idFamigliaNew, dftOld.bufferPrima);
                        interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamigliaNew, dftOld.cadenza);
                        interfacciaOrario.getFamiglie().setDatiCalcoloTDP(idFamigliaNew, dftOld.datiCalcoloTDP);
                        interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamigliaNew, idCollezione);
                        interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamigliaNew, dftOld.idCategoria);
                        interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamigliaNew, dftOld.idGestore);
                        interfacciaOrario.getFamiglie().setNumeroCorse(idFamigliaNew, dftOld.numeroCorse);
                        interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamigliaNew, dftOld.numeroCorseSimmetrico);
                        interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamigliaNew, dftOld.partenzaPrimoTreno);
                        interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamigliaNew, dftOld.partenzaPrimoTrenoSimmetrico);
                        for(int prog: dftOld.progressiveSimmetria) {
                            interfacciaOrario.getFamiglie().setProgressiveSimmetria(idFamigliaNew, prog);
                        }
                        interfacciaOrario.getFamiglie().setNumeroPrimoTreno(idFamigliaNew, dftOld.numeroPrimoTreno);
                        interfacciaOrario.getFamiglie().setShiftSimmetrico(idFamigliaNew, dftOld.shiftSimmetrico);
                        interfacciaOrario.getFamiglie().setStepSomma(idFamigliaNew, dftOld.stepSomma);
                        
                        // The trains the family now holds are matched to source trains by
                        // progressive. A train whose own progressive or symmetric progressive
                        // equals the source one receives that source train's state, passage range,
                        // number and placements.
                        Set<IDTreno> treniFamigliaNew = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamigliaNew);
                        Set<IDTreno> treniFamigliaCopy = new HashSet<>(treniFamigliaNew);
                        for(IDTreno idTnew: treniFamigliaCopy) {
                            //Riporta stato, passaggi, numero e piazzamenti dei treni della famiglia originale
                            for(DatiTrenoFamiglia dtf: ldtf) {
                                if(idTnew.getProgressivaTrenoFamiglia()!=null && idTnew.getProgressivaTrenoFamiglia().equals(dtf.progressivaTrenoFamiglia)) {
                                    interfacciaOrario.getTreni().setTrenoAttivo(idTnew, dtf.attivo);
                                    interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTnew, dtf.daPassaggioFamiglia);
                                    interfacciaOrario.getTreni().setAPassaggioFamiglia(idTnew, dtf.aPassaggioFamiglia);
                                    // A train number that is in use gets "#n" from 2 upward. A
                                    // null number is passed on unchanged.
                                    String numeroTreno = dtf.numeroTreno;
                                    if(dtf.numeroTreno!=null) {
                                        String numeroTrenoBase = dtf.numeroTreno;
                                        int nt = 1;
                                        while(interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno)!=null) {
                                            nt++;
                                            numeroTreno = numeroTrenoBase + "#" + nt;
                                        }
                                    }
                                    interfacciaOrario.getTreni().setNumeroTreno(idTnew, numeroTreno);

                                    //Piazzamenti
                                    Map<Integer, Integer> mapP = mapPiazzamentiPerTreno.get(dtf.idTreno);
                                    if(mapP != null) {
                                        for(Map.Entry<Integer, Integer> e: mapP.entrySet()) {
                                            // Family passages are turned into train passages. A
                                            // placement is set only when the result lies between 1
                                            // and the train's route length.
                                            int passaggioTreno = interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idTnew, e.getKey());
                                            if((passaggioTreno>0)&&(passaggioTreno<=interfacciaOrario.getTreni().getPercorso(idTnew).size())) interfacciaOrario.getTreni().setPiazzamento(idTnew, passaggioTreno, e.getValue());
                                        }
                                    }
                                }
                                if(idTnew.getProgressivaTrenoFamigliaSimmetrico()!=null && idTnew.getProgressivaTrenoFamigliaSimmetrico().equals(dtf.progressivaTrenoFamiglia)) {
                                    interfacciaOrario.getTreni().setTrenoAttivo(idTnew, dtf.attivo);
                                    interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTnew, dtf.daPassaggioFamiglia);
                                    interfacciaOrario.getTreni().setAPassaggioFamiglia(idTnew, dtf.aPassaggioFamiglia);
                                    String numeroTreno = dtf.numeroTreno;
                                    if(dtf.numeroTreno!=null) {
                                        String numeroTrenoBase = dtf.numeroTreno;
                                        int nt = 1;
                                        while(interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno)!=null) {
                                            nt++;
                                            numeroTreno = numeroTrenoBase + "#" + nt;
                                        }
                                    }
                                    interfacciaOrario.getTreni().setNumeroTreno(idTnew, numeroTreno);

                                    //Piazzamenti
                                    Map<Integer, Integer> mapP = mapPiazzamentiPerTreno.get(dtf.idTreno);
                                    if(mapP != null) {
                                        for(Map.Entry<Integer, Integer> e: mapP.entrySet()) {
                                            int passaggioTreno = interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idTnew, e.getKey());
                                            if((passaggioTreno>0)&&(passaggioTreno<=interfacciaOrario.getTreni().getPercorso(idTnew).size())) interfacciaOrario.getTreni().setPiazzamento(idTnew, passaggioTreno, e.getValue());
                                        }
                                    }
                                }
                            }
                        }

                        //Cambi composizione
                        interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaNew, dftOld.getCambiComposizione());
                        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    } catch(NumeroTrenoDuplicatoException ex) {
                        log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.numeroTrenoDuplicato"), descrizioneOrig, dftOld.numeroPrimoTreno));
                    } catch(VincoloOrarioException|PermessiException|PiazzamentoException|IllegalTrainNumberException ex) {
                        log.addEvent(ex.getMessage());
                    }
                } else {
                    log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreFInterpolazione"), dftOld.descrizione));
                }
            } else {
                log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreFInterpolazione"), dftOld.descrizione));
            }
        } else {
            // The family id names a family that could not be read at all. Otherwise the family's
            // description is used.
            if(dftOld==null) log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreFDatoAltroScenario"), "#" + idFamiglia));
            else log.addEvent(MessageFormat.format(testi.getString("CopiaTreni.erroreFWDatoAltroScenario"), dftOld.descrizione));
        }
    }

    /**
     * Works on the given list in place and returns it. The last stop's arc is cleared. For each
     * consecutive pair whose arc id is 0 or less, every current arc is scanned for one joining the
     * two stations, and the last such arc wins. No times are interpolated. Null is returned only
     * when no arc was reported missing but a non-final stop still lacks a usable arc.
     */
    private LinkedList<DatiPercorsoLocalita> interpolaPercorsoTreno(LinkedList<DatiPercorsoLocalita> percorso, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi) {
        //Fase 1
        //Controlla la validità del percorso (manca qualche arco)
        boolean arcoMancante = false;
        if(!percorso.isEmpty()) percorso.getLast().datiPercorsoArco = null;
        Iterator<DatiPercorsoLocalita> iDPL = percorso.iterator();
        int localitaPrecedente = 0;
        DatiPercorsoArco dpaPrecedente = null;
        while(iDPL.hasNext()) {
            DatiPercorsoLocalita dpl = iDPL.next();
            if(dpaPrecedente != null) {
                if(dpaPrecedente.idArco<=0) {
                    for(DatiArco da: mapArchi.values()) {
                        if((da.idLocalitaProvenienza == localitaPrecedente)&&(da.idLocalitaDestinazione == dpl.idLocalita)) dpaPrecedente.idArco = da.idArco;
                    }
                }
                if(dpaPrecedente.idArco<=0) arcoMancante = true;
            } else {
                // A stop after the first one with no arc from its predecessor counts as a missing
                // arc.
                if(dpl != percorso.getFirst()) arcoMancante = true;
            }
            localitaPrecedente = dpl.idLocalita;
            dpaPrecedente = dpl.datiPercorsoArco;
        }
        if(!arcoMancante) {
            for(DatiPercorsoLocalita dpl: percorso) {
                if(dpl.datiPercorsoArco==null&&dpl!=percorso.getLast()) return null;
                if(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.idArco<=0) return null;
            }
        }
        return percorso;
    }
    
    /**
     * The family version resolves both directions in its first phase. It then drops leading stops
     * with no times and fills times of untimed stops between timed ones in proportion to arc
     * length. Times wrap at 86400 seconds. It returns null when the route is incomplete or keeps
     * fewer than two stops.
     */
    private LinkedList<DatiFamigliaPercorsoLocalita> interpolaPercorsoFamiglia(LinkedList<DatiFamigliaPercorsoLocalita> percorso, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi) {
        //Fase 1
        //Controlla la validità del percorso (manca qualche arco)
        boolean arcoMancante = false;
        if(!percorso.isEmpty()) percorso.getLast().datiFamigliaPercorsoArco = null;
        Iterator<DatiFamigliaPercorsoLocalita> iDPL = percorso.iterator();
        int localitaPrecedente = 0;
        DatiFamigliaPercorsoArco dpaPrecedente = null;
        while(iDPL.hasNext()) {
            DatiFamigliaPercorsoLocalita dpl = iDPL.next();
            if(dpaPrecedente != null) {
                // Each unresolved direction is searched by endpoints across all current arcs. If
                // several arcs qualify, the last one iterated wins.
                boolean cercaArco = dpaPrecedente.idArco<=0;
                boolean cercaArcoInverso = dpaPrecedente.idArcoInverso<=0;
                if(cercaArco||cercaArcoInverso) {
                    for(DatiArco da: mapArchi.values()) {
                        if(cercaArco&&(da.idLocalitaProvenienza == localitaPrecedente)&&(da.idLocalitaDestinazione == dpl.idLocalita)) dpaPrecedente.idArco = da.idArco;
                        if(cercaArcoInverso&&(da.idLocalitaDestinazione == localitaPrecedente)&&(da.idLocalitaProvenienza == dpl.idLocalita)) dpaPrecedente.idArcoInverso = da.idArco;
                    }
                }
                if(dpaPrecedente.idArco<=0||dpaPrecedente.idArcoInverso<=0) arcoMancante = true;
            } else {
                if(dpl != percorso.getFirst()) arcoMancante = true;
            }
            localitaPrecedente = dpl.idLocalita;
            dpaPrecedente = dpl.datiFamigliaPercorsoArco;
        }
        // The final check looks only at the forward arc. The inverse arc is checked by the caller.
        if(!arcoMancante) {
            for(DatiFamigliaPercorsoLocalita dpl: percorso) {
                if(dpl.datiFamigliaPercorsoArco==null&&dpl!=percorso.getLast()) return null;
                if(dpl.datiFamigliaPercorsoArco!=null&&dpl.datiFamigliaPercorsoArco.idArco<=0) return null;
            }
        }
        
        //Fase 3
        //Rimuove le stazioni iniziali senza orario
        iDPL = percorso.iterator();
        DatiFamigliaPercorsoLocalita primoElemento = null;
        while(iDPL.hasNext()) {
            DatiFamigliaPercorsoLocalita dpl = iDPL.next();
            if(!(dpl.oraArrivo==null&&dpl.oraPartenza==null)) {
                primoElemento = dpl;
                break;
            } else {
                iDPL.remove();
            }
        }
        if(percorso.size()<2) return null;
        // A first timed stop that has only an arrival departs at that arrival time.
        if(primoElemento.oraPartenza==null) primoElemento.oraPartenza = primoElemento.oraArrivo;
        
        //Fase 4
        //Interpolazione
        iDPL = percorso.iterator();
        // Untimed stops are collected until the next timed stop, which closes the group and
        // supplies the arrival used for the running time.
        int oraPartenza = primoElemento.oraPartenza;
        int ultimoArco = 0;
        LinkedList<DatiFamigliaPercorsoLocalita> gruppoDaInterpolare = new LinkedList<>();
        while(iDPL.hasNext()) {
            DatiFamigliaPercorsoLocalita dpl = iDPL.next();
            
            //Raggruppa finché non incontra il prossimo elemento con l'orario
            if(dpl.oraArrivo==null&&dpl.oraPartenza==null) {
                gruppoDaInterpolare.addLast(dpl);
            } else {
                //Se è presente un set di elementi da interpolare
                if(!gruppoDaInterpolare.isEmpty()) {
                    //Calcola tempo totale di percorrenza
                    int percorrenza = (dpl.oraArrivo - oraPartenza + 86400) % 86400;
                    
                    //Calcola la lunghezza totale della tratta
                    int lunghezzaTratta = 0;
                    // The series starts with the arc leaving the last timed stop, followed by each
                    // untimed stop's own arc. Entry i is the length before untimed stop i, and the
                    // final arc into the timed stop only adds to the total.
                    LinkedList<Integer> serieLunghezze = new LinkedList<>();
                    if(mapArchi.containsKey(ultimoArco)) {
                        DatiArco da = mapArchi.get(ultimoArco);
                        serieLunghezze.add(da.lunghezza);
                        lunghezzaTratta += da.lunghezza;
                    }
                    Iterator<DatiFamigliaPercorsoLocalita> iDPL2 = gruppoDaInterpolare.iterator();
                    while(iDPL2.hasNext()) {
                        DatiFamigliaPercorsoLocalita dpl2 = iDPL2.next();
                        if(mapArchi.containsKey(dpl2.datiFamigliaPercorsoArco.idArco)) {
                            DatiArco da = mapArchi.get(dpl2.datiFamigliaPercorsoArco.idArco);
                            serieLunghezze.add(da.lunghezza);
                            lunghezzaTratta += da.lunghezza;
                        }
                    }
                    
                    //Interpola l'orario di ogni stazione in base alla lunghezza
                    iDPL2 = gruppoDaInterpolare.iterator();
                    int index = 0;
                    int partenzaPrecedente = oraPartenza;
                    while(iDPL2.hasNext()) {
                        DatiFamigliaPercorsoLocalita dpl2 = iDPL2.next();
                        // The running time is split in proportion to arc length, using integer
                        // division. For example, with a running time of 600 and lengths 2000, 1000
                        // and 3000 (total 6000), the first untimed stop gets the last departure
                        // time plus 200, and the next one plus 100 more.
                        partenzaPrecedente += percorrenza * serieLunghezze.get(index) / lunghezzaTratta;
                        // Each interpolated time is brought back into 0 to 86399, and arrival and
                        // departure are set equal.
                        partenzaPrecedente = (partenzaPrecedente + 86400) % 86400;
                        dpl2.oraArrivo = partenzaPrecedente;
                        dpl2.oraPartenza = partenzaPrecedente;
                        index++;
                    }
                    //Svuota la lista e riparti di nuovo
                    gruppoDaInterpolare.clear();
                }
                //Prosegui con la prossima stazione
                oraPartenza = dpl.oraPartenza!=null?dpl.oraPartenza:0;
                ultimoArco = dpl.datiFamigliaPercorsoArco!=null?dpl.datiFamigliaPercorsoArco.idArco:0;
            }
        }
        return percorso;
    }

    /**
     * Timetable refreshes leave this window's lists as they are.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {    }

    @Override
    public void aggiornaBottoneSalva() {    }

    @Override
    public void print() {    }

    @Override
    public void save() {    }

    /**
     * Saves the three divider positions under the same key the constructor reads. The second inner
     * split is not saved, since it mirrors the first. The timetable interface is released before
     * the window is disposed.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("CopiaTreniDaScenario");
        valoriSalvati.put("DivisoreVert", jSplitPane1.getDividerLocation());
        valoriSalvati.put("DivisoreOr", jSplitPaneOrizz.getDividerLocation());
        valoriSalvati.put("Divisore3", jSplitPane3.getDividerLocation());
    	SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }
    
    // Variables declaration - do not modify                     
    private javax.swing.ButtonGroup buttonGroupPrefixSuffix;
    private javax.swing.ButtonGroup buttonGroupSorting;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonOK;
    /**
     * Read only by the trains-and-families copy, together with jTextCollection. The collections
     * copy ignores both.
     */
    private javax.swing.JCheckBox jCheckBoxInCollection;
    private javax.swing.JComboBox<String> jComboBoxScenari;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabelAddPrefixSuffix;
    private javax.swing.JLabel jLabelCollezioni;
    private javax.swing.JLabel jLabelFamiglie;
    private javax.swing.JLabel jLabelPrefixSuffixExample;
    private javax.swing.JLabel jLabelScenarioProvenienza;
    private javax.swing.JLabel jLabelTrainSorting;
    private javax.swing.JLabel jLabelTreni;
    private javax.swing.JList<String> jListCollezioniNo;
    private javax.swing.JList<String> jListCollezioniSi;
    private javax.swing.JList<String> jListFamiglieNo;
    private javax.swing.JList<String> jListFamiglieSi;
    private javax.swing.JList<String> jListTreniNo;
    private javax.swing.JList<String> jListTreniSi;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    /**
     * The affix mode and text are read while each item is imported, so they affect every copied
     * number and description in that run.
     */
    private javax.swing.JRadioButton jRadioButtonPrefix;
    private javax.swing.JRadioButton jRadioButtonString;
    private javax.swing.JRadioButton jRadioButtonSuffix;
    private javax.swing.JRadioButton jRadioButtonTrainNumber;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JScrollPane jScrollPane6;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JSplitPane jSplitPane3;
    private javax.swing.JSplitPane jSplitPaneOrizz;
    private javax.swing.JTabbedPane jTabbedPane;
    private javax.swing.JTextField jTextCollection;
    private javax.swing.JTextField jTextFieldPrefixSuffix;
    // End of variables declaration                   
}
