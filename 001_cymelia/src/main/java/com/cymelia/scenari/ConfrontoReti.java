package com.cymelia.scenari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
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

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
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

public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    public ResourceBundle testi = null;

    TreeMap<Integer, String> mapScenari = null;
    DBConnector con = null;
    private boolean chiudiForzatamente = false;
    boolean confrontoAvviato = false;
    JDialogConfrontoReti jDialogConfrontoScenari = null;

    ThreadConfronto tc = null;

    Integer idScenario1 = null;
    Integer idScenario2 = null;

    int progresso = 0;
    public Map<Integer, DatiTipoCodice> mapTipiCodice = new HashMap<>();

    /*Queste liste servono a resuperare l'id scenario2 qunado conosco id scenario 1 e viceversa*/
    Map<Integer, Integer> mapCorrispondenzeLocalita = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeArchi = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeLinee = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeBinari = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeMarciapiedi = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeMatriciStazione = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeItinerariStazione = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeItinerariBivio = new HashMap<>();
    /*Queste mappe contengono la corrispondenza tra l'id Scenario1 e il colore associato nell'output*/
    Map<Integer, Color> mapIdLocalitaColori = new HashMap<>();
    Map<Integer, Color> mapIdArcoColori = new HashMap<>();

    /*Questi set contengono gli id degli archi e delle localita' per i quali non ho trovato correlazioni tra due scenari*/
    Set<Integer> archi1SenzaCorrispondenze = new HashSet<>();
    Set<Integer> archi2SenzaCorrispondenze = new HashSet<>();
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
    Map<Integer, Set<DatiArco>> mapIdLocalitaArchi = new HashMap<>();
    Map<Integer, Map<Integer, DatiLocalita>> mapIdScenarioDatiLocalita = new HashMap<>();
    Map<Integer, Map<Integer, DatiArco>> mapIdScenarioDatiArco = new HashMap<>();
    Map<Integer, Map<Integer, DatiLinea>> mapIdScenarioDatiLinea = new HashMap<>();
    Map<Integer, LinkedList<DatiArco>> mapLineaListaArchiAndata = new HashMap<>();
    Map<Integer, LinkedList<DatiArco>> mapLineaListaArchiRitorno = new HashMap<>();
    Map<Integer, LinkedList<DatiLineaProgressive>> mapLineeCambiProgressiva = new HashMap<>();
    Map<Integer, TreeMap<Integer, DatiLineaProgressive>> mapCambiProgressivaArco = new HashMap<>();
    HashMap<Integer, TreeMap<Integer, DatiBinario>> mapIdLocalitaPosizioneBinari = new HashMap<>();
    HashMap<Integer, TreeMap<Integer, DatiMarciapiede>> mapIdLocalitaPosizioneMarciapiedi = new HashMap<>();
    Map<Integer, Map<Integer, DatiBinario>> mapIdLocalitaDatiBinario = new HashMap<>();
    Map<Integer, Map<Integer, DatiMarciapiede>> mapIdLocalitaDatiMarciapiede = new HashMap<>();
    Map<Integer, Map<Integer, DatiArcoLocalita>> mapIdLocalitaDatiArcoLocalita = new HashMap<>();
    Map<Integer, Map<Integer, Arco>> mapIdLocalitaIdArcoArco = new HashMap<>();
    Map<Integer, MatriciStazione> mapIdLocalitaMatriciStazione = new HashMap<>();
    Map<Integer, HashSet<Integer>> mapIdLocalitaDepositi = new HashMap<>();

    Map<Integer, List<DatiLineaProgressive>> mapIdLineaProgressive = new HashMap<>();
    Map<Integer, DatiTipoDiArco> mapDatiTipoDiArco;
    /**
     * Output lines sorted without regard to case; lines that differ only in case are treated as
     * duplicates and kept once.
     */
    TreeSet<String> output = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    Map<Integer, TreeSet<String>> mapCommentiLocalita = new HashMap<>();
    Map<Integer, TreeSet<String>> mapCommentiArchi = new HashMap<>();

    public static Color COLORE_VERY_HIGH_IMPACT = new Color(255, 0, 0); //rosso
    public static Color COLORE_HIGH_IMPACT = new Color(255, 192, 0); //giallo scuro
    public static Color COLORE_MEDIUM_IMPACT = new Color(255, 255, 0); //giallo
    public static Color COLORE_LOW_IMPACT = new Color(0, 176, 80); //verde
    public static Color COLORE_VERY_LOW_OR_NONE_IMPACT = new Color(0, 176, 240); //azzurro
    public static Color COLORE_OTHER_NA = new Color(112, 48, 160); //viola chiaro

    /**
     * Lower numbers mean higher impact; these are the keys of MAP_PRIORITA_COLORI.
     */
    static int VERY_HIGH_IMPACT_PRIORITY = 1;
    static int HIGH_IMPACT_PRIORITY = 2;
    static int MEDIUM_IMPACT_PRIORITY = 3;
    static int LOW_IMPACT_PRIORITY = 4;
    static int VERY_LOW_IMPACT_PRIORITY = 5;
    static int OTHER_NA_PRIORITY = 6;

    static {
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
     * Assigned by the static block above; Java permits assigning a static field before its
     * declaration, and the field has no initializer of its own that would overwrite it.
     */
    public static Map<Integer, Color> MAP_PRIORITA_COLORI;

    Map<Integer, DatiRango> mapRanghi;

    /**
     * Builds only the widgets, with no texts, scenarios or database connection; ok() would fail
     * here because con is null.
     */
    public ConfrontoReti() {
        initComponents();
    }

    public ConfrontoReti(TrenoBase tb) {
        trenoBase = tb;
        idScenario1 = tb.datiScenario.idScenario;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.scenari.testi", TrenoMain.lingua);
            // The bundle must carry the same program version as the running program; a mismatch or
            // a missing bundle ends the whole process rather than showing a window with missing
            // texts.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        initComponents();
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        jButtonOk.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jLabelScenario.setText(testi.getString("ConfrontaScenari.scenario"));
        setTitle(testi.getString("ConfrontaScenari.titolo"));
        // Creates the saved-values entry on first use so that carica, and later salva in annulla,
        // always receive a non-null map.
        if (TrenoMain.defaultData.salvataggi.get("ConfrontaScenari") == null) {
            TrenoMain.defaultData.salvataggi.put("ConfrontaScenari", new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontaScenari");
        SalvataggiFrame.carica(this, valoriSalvati);
        Action enterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        };
        con = new DBConnector(tb.trenoMain.connection);
        mapRanghi = interfacciaOrario.getDatiComuni().getRanghi().mapRanghi();
        mapDatiTipoDiArco = interfacciaOrario.getDatiComuni().mapTipiDiArco();
        mapTipiCodice = interfacciaOrario.getDatiComuni().getTipiCodice();
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getRootPane().getActionMap();
        // Enter anywhere inside the frame runs ok(), the same as the OK button.
        if (inputMap != null && actionMap != null) {
            inputMap.put(KeyStroke.getKeyStroke('\n'), "enter");
            actionMap.put("enter", enterAction);
        }
        // Inverts the name-to-id map from leggiScenari into id-to-name, ordered by id; if two
        // names share one id, only the last one read is kept.
        mapScenari = new TreeMap<>();
        for (Map.Entry<String, Integer> e : con.leggiScenari().entrySet()) //aggiungo ad una mappa id-nome
        {
            mapScenari.put(e.getValue(), e.getKey());
        }
        // Sorting names without regard to case gives the combo box its order; the current scenario
        // is left out, since comparing it with itself is pointless.
        TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ts.addAll(con.leggiScenari().keySet());
        boolean nessunScenario = true;
        for (String s : ts) {
            // Compares a primitive int with the Integer from the map, so the Integer is unboxed;
            // if the name were missing from the map, unboxing null would throw. Names are taken
            // from the same map, so each one is present.
            if (tb.datiScenario.idScenario != con.leggiScenari().get(s)) //escludo lo scenario corrente dalla scelta 
            {
                jComboBoxScenario.addItem(s);
                nessunScenario = false;
            }
        }
        // With at least one other scenario, the first name is preselected so getSelectedItem in
        // ok() is not null.
        if (nessunScenario == false) {
            jComboBoxScenario.setSelectedIndex(0);
        } else {
            // With no other scenario, OK is disabled and the frame is marked to close as soon as
            // it is made visible.
            jButtonOk.setEnabled(false);
            chiudiForzatamente = true;
            TrenoOptionPane.showMessageDialog(this, testi.getString("ConfrontaScenari.scenarioMancante"),
                    testi.getString("ConfrontaScenari.scenarioMancanteTitolo"), JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Any timetable refresh sent to this frame throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void setVisible(boolean b) {
        // When the constructor found no other scenario, showing the frame closes it instead, so an
        // empty selection never reaches ok().
        if (chiudiForzatamente) {
            close();
        } else {
            super.setVisible(b);
        }
    }

    /**
     * Clears the id correspondences and colours between two runs. The sets without
     * correspondences, the comments and the output set are not cleared here.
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

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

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

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        annulla();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        annulla();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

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
            // Besides the correspondent of this id, every key whose correspondent is this id also
            // gets the comment, so the note is shared both ways between the two scenarios. The ==
            // compares boxed Integer with int, so the value is unboxed and compared numerically.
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
     * Same sharing rule as aggiungiCommentoLocalita, applied to arcs through
     * mapCorrispondenzeArchi.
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

    void ok() {
        // Guards against a second start while a comparison is running, for example an Enter press
        // reaching ok() again while the dialog is open.
        if (confrontoAvviato) {
            return;
        }
        // The output of the previous run is cleared before the new scenario id is read, even if
        // the method then returns without starting.
        output.clear();
        // Looks up the chosen name in a fresh read of the scenarios; a null id means the name is
        // no longer in the list and nothing is started.
        idScenario2 = con.leggiScenari().get(jComboBoxScenario.getSelectedItem().toString());
        if (idScenario2 == null) {
            return;
        }
        // The flag is set before the modal dialog opens and cleared only after setVisible returns,
        // so it stays true for the whole time the dialog is shown.
        confrontoAvviato = true;
        jDialogConfrontoScenari = new JDialogConfrontoReti(this, true, this);
        tc = new ThreadConfronto(this, jDialogConfrontoScenari);
        tc.start();
        // The dialog is created modal, so this call blocks until it is closed while the comparison
        // thread keeps running; the thread is started first so the work runs while the dialog
        // waits.
        jDialogConfrontoScenari.setVisible(true);
        confrontoAvviato = false;
    }

    /**
     * Used both by the Cancel button and by window closing, since the default close operation does
     * nothing; releases the timetable interface taken in the constructor and saves the frame
     * values before disposing.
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
}
