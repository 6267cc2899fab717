/*
 * Imports a line of localities and arcs into the timetable infrastructure from tab-separated IVT
 * exports: a forward file, an optional reverse file and an optional DESC file of speeds per
 * position. The constructor loads texts, ranks, managers and saved settings, and it fills the
 * combo boxes through the code-type handler. The Import button runs importa on a new thread.
 * importa validates the inputs with checkValori and parses each file with parseIVT. It then
 * prepends a start-locality row, merges both directions with fondiRighe, fills gaps with
 * controllaProgressive and eliminaBuchi, and writes everything with importaLineaIVT. The fields
 * idLinea, setNuoveLocalita and setNuoviArchi record what importaLineaIVT has created, so that
 * rollback can delete it when a later step throws.
 */
package com.cymelia.importazioni.IVT2;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiRango;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The window holds the three file fields, the line-name table, the rank table and the type and
 * manager combo boxes. print, save, dataRefreshed and aggiornaBottoneSalva have empty bodies here.
 */
public class ImportazioneIVT extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    /**
     * Key of this window's entry in TrenoMain.defaultData.salvataggi. caricaDati creates the
     * entry, and salvaDati and the three file choosers read and write it, including the shared
     * "DirectoryApri" folder.
     */
    private static final String nomeModulo = "ImportazioneIVT";

    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;

    private ResourceBundle testi;
    private TableModelDescrizioneLinea tmDescrizioneLinea;
    private TableModelRanghi tmRanghi;

    /**
     * Holds the running import, or null. jButtonImportaActionPerformed ignores clicks while it is
     * set, and the thread's own finally block clears it, so at most one import runs per window.
     */
    private Thread thread;
    /**
     * Built in the constructor from the scenario's connection and id. importaLineaIVT uses it only
     * to write the line's progressive changes, after the infrastructure has been saved.
     */
    private DBConnector con;

    /**
     * The code type chosen in jComboBoxTipoCodice. Descriptions of ranks, locality types, arc
     * types, managers, localities and arcs are all read or written for this code type. While it is
     * null, the type and manager combo boxes are left empty.
     */
    private IDatiTipoCodice tipoCodice;
    private Map<Integer, DatiRango> mapRanghi;
    /**
     * Locality types and arc types keyed by their description in the current code type, with case
     * ignored. They are rebuilt on each code-type change, and the combo boxes show exactly these
     * keys, so the selected text is looked up here.
     */
    private TreeMap<String, IDatiTipoDiLocalita> mapTipiLocalita;
    private TreeMap<String, IDatiTipoDiArco> mapTipiArco;
    private IDatiGestori gestori;
    private Map<Integer, DatiLinea> mapLinee;
    /**
     * Descriptions already used by existing lines, in any code type. aggiornaNomiLineeInUso
     * rebuilds the set before each validation so that a new line cannot reuse a name.
     */
    private Set<String> setNomiLineaUsati;
    private Map<String, Integer> mapDescrizioniModelloSegnale;

    /**
     * Zero-based column indexes of a tab-separated IVT data row. Column 0 is the position, 3 and 4
     * are the progressive before and after a change, 5-8 and 9-12 are the four ranks per
     * direction, 13 is the gradient, 14 the curve radius, 15 the tunnel, 16 and 17 the signals per
     * direction and 18 the locality name. A row needs numeroColonneRiga fields to be parsed.
     */
    private final int colonnaPosizione = 0;
    private final int colonnaProgressiva = 3;
    private final int colonnaNuovaProgressiva = 4;
    private final int colonnaRangoDir1 = 5;
    private final int colonnaRangoDir2 = 6;
    private final int colonnaRangoDir3 = 7;
    private final int colonnaRangoDir4 = 8;
    private final int colonnaRangoInv1 = 9;
    private final int colonnaRangoInv2 = 10;
    private final int colonnaRangoInv3 = 11;
    private final int colonnaRangoInv4 = 12;
    private final int colonnaGradiente = 13;
    private final int colonnaRaggioCurva = 14;
    private final int colonnaTunnel = 15;
    private final int colonnaSegnaleDir = 16;
    private final int colonnaSegnaleInv = 17;
    private final int colonnaLocalita = 18;
    private final int numeroColonneRiga = 19;

    /**
     * Filled from the rank table at the start of each import, as a snapshot of the table's rank
     * indexes for each direction.
     */
    private Map<Integer, Integer> mapIndiciRanghiDirDaImportare;
    private Map<Integer, Integer> mapIndiciRanghiInvDaImportare;

    /**
     * The signal texts that controllaSegnali accepts, compared exactly after trimming. Any other
     * non-empty signal text in a file is listed as not insertable, and the user must confirm
     * before the import continues.
     */
    private final Set<String> setSegnaliInseribili = new HashSet<>(Arrays.asList("Distant Signal",
            "Distant Signal 2 Aspect",
            "Main Signal - Block Signal",
            "Main Signal - Home Signal",
            "Main Signal 2 Aspect - Block Signal",
            "Main Signal 2 Aspect - Home Signal",
            "Main/Distant Sig. 3 Asp. - Block Signal",
            "Main/Distant Sig. 3 Asp. - Home Signal",
            "Main/Distant Signal - Home Signal",
            "Main/Distant Signal - Block Signal",
            "Main/Distant Sig. 4 Asp. - Home Signal",
            "Main/Distant Sig. 4 Asp. - Block Signal"));

    /**
     * Reset to null at the start of importa and after a successful import. importaLineaIVT sets it
     * as soon as the line exists, which is the point from which rollback does anything.
     */
    private Integer idLinea;
    /**
     * Stays null until all new localities have been added. From then on it holds each arc that the
     * infrastructure accepted, so rollback deletes only those arcs.
     */
    private Set<DatiArco> setNuoviArchi = null;
    private Set<DatiLocalita> setNuoveLocalita = null;

    /**
     * Builds the widgets only. The texts, models, data connector and timetable interface stay
     * unset, so the import itself needs the other constructor.
     */
    public ImportazioneIVT() {
        initComponents();
    }

    public ImportazioneIVT(TrenoBase tb) {
        this.trenoBase = tb;
        // The interface is obtained for this window and given back in close through
        // InterfacciaOrarioFactory.releaseInterfacciaOrario(this).
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.IVT2.testi", TrenoMain.lingua);
            // The whole program exits when the text bundle is missing or its VersioneProgramma
            // differs from TrenoMain.versioneProgramma.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        initComponents();
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        mapRanghi = interfacciaOrario.getDatiComuni().getRanghi().mapRanghi();
        gestori = interfacciaOrario.getDatiComuni().getGestori();
        // The signal models of the program by name: it holds none, so the signals of a file are
        // reported as missing before the import.
        mapDescrizioniModelloSegnale = new HashMap<>();

        // Filling jComboBoxTipoCodice can fire its action handler, which may set tipoCodice again
        // before the rank descriptions below are read.
        tipoCodice = null;
        jComboBoxTipoCodice.removeAllItems();
        for (String s : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipoCodice.addItem(s);
        }

        tmDescrizioneLinea = new TableModelDescrizioneLinea(interfacciaOrario, testi);
        // The default rank text for new rows of the rank table is the alphabetically first rank
        // description, with case ignored. It is the empty string when no rank exists.
        TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (DatiRango dr : mapRanghi.values()) {
            ts.add(dr.getDescrizione(tipoCodice));
        }
        String descrizioneRangoDefault;
        if (ts.isEmpty()) {
            descrizioneRangoDefault = "";
        } else {
            descrizioneRangoDefault = ts.first();
        }
        tmRanghi = new TableModelRanghi(testi, descrizioneRangoDefault);
        jTable1.setModel(tmDescrizioneLinea);
        jTable2.setModel(tmRanghi);
        // Fixed widths: 130 for the first column of the line-name table, and 60 and 130 for the
        // two columns of the rank table.
        jTable1.getColumnModel().getColumn(0).setPreferredWidth(130);
        jTable1.getColumnModel().getColumn(0).setMinWidth(130);
        jTable1.getColumnModel().getColumn(0).setMaxWidth(130);
        jTable2.getColumnModel().getColumn(0).setPreferredWidth(60);
        jTable2.getColumnModel().getColumn(0).setMinWidth(60);
        jTable2.getColumnModel().getColumn(0).setMaxWidth(60);
        jTable2.getColumnModel().getColumn(1).setPreferredWidth(130);
        jTable2.getColumnModel().getColumn(1).setMinWidth(130);
        jTable2.getColumnModel().getColumn(1).setMaxWidth(130);
        // Makes the line-name table end its edit when it loses focus. A name still being typed
        // when Import is pressed then reaches getMappaDescrizioni in checkValori.
        jTable1.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // With the file fields still empty, contaNumeroVelocita finds no DESC file and returns
        // four rows per direction.
        aggiornaNumeroVelocita();
        aggiornaComboBoxRanghi();
        caricaTesti();
        // caricaDati selects the saved code type through setSelectedItem. This fires
        // jComboBoxTipoCodiceActionPerformed, which fills the locality-type, arc-type and manager
        // combo boxes.
        caricaDati();

        // The listener is attached last, so that filling the fields during construction does not
        // trigger a recount.
        AggiornaVelocitaListener listener = new AggiornaVelocitaListener();
        placeHolderIVTDir.getDocument().addDocumentListener(listener);
        placeHolderIVTInv.getDocument().addDocumentListener(listener);
        placeHolderDESC.getDocument().addDocumentListener(listener);

    }

    /**
     * Each change in any of the three path fields recounts the DESC speed columns and resizes the
     * rank table. Every keystroke therefore reopens the files named in the fields.
     */
    private class AggiornaVelocitaListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            aggiornaNumeroVelocita();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            aggiornaNumeroVelocita();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            aggiornaNumeroVelocita();
        }

    }

    /**
     * Relies on caricaDati having created the module entry in the constructor. The code-type name
     * is stored beside whatever SalvataggiFrame.salva writes.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
    }

    /**
     * Creates the module entry on first use. When no code type was saved, it selects the first key
     * of getNomiTipiCodice, or null when there are no code types.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<String, Object>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
    }

    /**
     * Closes the frame, saves the settings, releases the timetable interface and disposes the
     * window, in that order. Both the cancel button and the window's close box end up here.
     */
    @Override
    public void close() {
        super.closeTrenoFrame();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jButtonIVTInv = new javax.swing.JButton();
        placeHolderIVTInv = new com.cymelia.fondamentali.PlaceHolderTextField();
        placeHolderDESC = new com.cymelia.fondamentali.PlaceHolderTextField();
        placeHolderIVTDir = new com.cymelia.fondamentali.PlaceHolderTextField();
        jButtonIVTDir = new javax.swing.JButton();
        jButtonDESC = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jLabelManager = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        jComboBoxGestore = new javax.swing.JComboBox<>();
        jLabelTipoCodice = new javax.swing.JLabel();
        jComboBoxTipoCodice = new javax.swing.JComboBox<>();
        jPanel4 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTable2 = new javax.swing.JTable();
        jComboBoxTipoLocalita = new javax.swing.JComboBox<>();
        jLabelTipoLocalita = new javax.swing.JLabel();
        jComboBoxTipoArco = new javax.swing.JComboBox<>();
        jLabelTipoArco = new javax.swing.JLabel();
        jButtonImporta = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();

        // Closing the window does nothing by itself. formWindowClosing routes it through close, so
        // the settings are saved and the interface is released before dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        jButtonIVTInv.setText("jButton2");
        jButtonIVTInv.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonIVTInvActionPerformed(evt);
            }
        });

        jButtonIVTDir.setText("jButton1");
        jButtonIVTDir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonIVTDirActionPerformed(evt);
            }
        });

        jButtonDESC.setText("jButton3");
        jButtonDESC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDESCActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(placeHolderIVTInv, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(placeHolderIVTDir, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonIVTDir, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jButtonIVTInv, javax.swing.GroupLayout.Alignment.TRAILING)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(placeHolderDESC, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDESC)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(placeHolderIVTDir, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonIVTDir))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonIVTInv)
                    .addComponent(placeHolderIVTInv, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonDESC)
                    .addComponent(placeHolderDESC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jPanel2.setBorder(BorderFactory.createEtchedBorder());
        jPanel2.setLayout(new java.awt.GridLayout(1, 2));

        jLabelManager.setText("jLabel4");

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // Placeholder models only. The constructor replaces them with tmDescrizioneLinea and
        // tmRanghi.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(jTable1);

        jLabelTipoCodice.setText("jLabel1");

        jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jComboBoxGestore, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTipoCodice)
                            .addComponent(jLabelManager))
                        .addGap(0, 170, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxGestore, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelManager))
                .addContainerGap())
        );

        jPanel2.add(jPanel3);

        jScrollPane2.setBorder(BorderFactory.createEtchedBorder());

        jTable2.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null},
                {null, null},
                {null, null},
                {null, null}
            },
            new String [] {
                "Title 1", "Title 2"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.Boolean.class
            };

            @SuppressWarnings("rawtypes")
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        jScrollPane2.setViewportView(jTable2);

        jLabelTipoLocalita.setText("jLabel2");

        jComboBoxTipoArco.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoArcoActionPerformed(evt);
            }
        });

        jLabelTipoArco.setText("jLabel3");

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jComboBoxTipoArco, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jComboBoxTipoLocalita, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTipoLocalita)
                            .addComponent(jLabelTipoArco))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoLocalita))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoArco, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoArco))
                .addContainerGap())
        );

        jPanel2.add(jPanel4);

        jButtonImporta.setText("jButton4");
        jButtonImporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportaActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton5");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonImporta)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonImporta)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonImportaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonImportaActionPerformed
        // Each new locality takes the first station load factor in this list, so the import is
        // refused while the list is empty.
        if (interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.stationLoadFactorMancanti"), "", 2);
            return;
        }
        if (thread != null) {
            return;
        }
        // importa runs off the event thread. The finally block clears thread and calls sblocca
        // whether importa finishes, returns early or throws.
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    importa();
                } finally {
                    thread = null;
                    sblocca();
                }
            }
        };
        thread.start();
    }//GEN-LAST:event_jButtonImportaActionPerformed

    /**
     * Runs one import from start to end. Every early return, whether from failed validation or a
     * cancelled dialog, leaves the infrastructure untouched, because nothing is created before
     * importaLineaIVT.
     */
    private void importa() {
        idLinea=null;
        //<editor-fold defaultstate="collapsed" desc="Controllo validit\u00e0 campi.">
        if (!checkValori()) {
            return;
        }
//</editor-fold>
        setInCaricamento(testi.getString("ImportazioneIVT.importazione"));
        setAnnullabile(false);
        setIndeterminate(true);
        //<editor-fold defaultstate="collapsed" desc="Prima parte dell'importazione. Lettura dei dati dalle fonti: caricamento del contenuto dei file IVT e DESC in opportune strutture dati">
        String fileNameIVTDir = placeHolderIVTDir.getText().trim();
        String fileNameIVTInv = placeHolderIVTInv.getText().trim();
        String fileNameDESC = placeHolderDESC.getText().trim();
        // Snapshots of the rank table's direction indexes, taken at the start of this import.
        mapIndiciRanghiDirDaImportare = tmRanghi.getMapIndiceRanghiDirDaImportare();
        mapIndiciRanghiInvDaImportare = tmRanghi.getMapIndiceRanghiInvDaImportare();
        LinkedList<RigaIVT> righeDIR;
        // Speeds from the DESC file replace the file's forward ranks only when the DESC path names
        // an existing file. parseIVT returns null when any read or parse step fails.
        if (isImportaFileDESC()) {
            righeDIR = parseIVT(fileNameIVTDir, fileNameDESC);
        } else {
            righeDIR = parseIVT(fileNameIVTDir, null);
        }
        LinkedList<RigaIVT> righeINV = null;
        LinkedList<String> listaLocalitaDir = getListaLocalita(righeDIR);
        //</editor-fold>
        LinkedList<RigaIVT> righeDaImportare;
        // isImportaFileIVTInv is false when the selected arc type's isFSB() is true. The reverse
        // file is then ignored and only the forward rows are imported.
        if (isImportaFileIVTInv()) {
            if (isImportaFileDESC()) {
                righeINV = parseIVT(fileNameIVTInv, fileNameDESC);
            } else {
                righeINV = parseIVT(fileNameIVTInv, null);
            }
            LinkedList<String> listaLocalitaInv = getListaLocalita(righeINV);
            //<editor-fold defaultstate="collapsed" desc="Determinazione della localit\u00e0 iniziale">
            if (righeDIR.size() != 1) {
                Iterator<RigaIVT> itRev = righeINV.descendingIterator();
                RigaIVT rigaInvPrimaLocalita = null;
                RigaIVT rigaInvSecondaLocalita = null;
                while (itRev.hasNext()) {
                    RigaIVT riga = itRev.next();
                    if (riga.descrLocalita == null) {
                        continue;
                    }
                    if (rigaInvPrimaLocalita != null) {
                        rigaInvSecondaLocalita = riga;
                        break;
                    }
                    rigaInvPrimaLocalita = riga;
                }
                RigaIVT rigaDirSecondaLocalita = null;
                for (RigaIVT riga : righeDIR) {
                    if (riga.descrLocalita != null) {
                        rigaDirSecondaLocalita = riga;
                        break;
                    }
                }
                // rigaInvSecondaLocalita stays null when the reverse file has only one locality;
                // the exception then falls to the catch, which asks for the first locality.
                String descrizionelocalita = rigaInvPrimaLocalita.descrLocalita;
                try {
                    // For example, reverse localities at 8000 and 9500 give a gap of 1500, so a
                    // first forward locality at 1200 puts the start row at -300.
                    int distanza = Math.abs(rigaInvPrimaLocalita.posizione - rigaInvSecondaLocalita.posizione);
                    int posizione = rigaDirSecondaLocalita.posizione - distanza;
                    LinkedList<RigaIVT> righeIniziali = new LinkedList<>();
                    for (RigaIVT riga : righeDIR) {
                        righeIniziali.add(riga);
                        if (riga.descrLocalita != null) {
                            break;
                        }
                    }
                    RigaIVT primaRigaDIR = righeDIR.get(0);
                    RigaIVT secondaRigaDIR = righeDIR.get(1);
                    // The progressive rises when the first row's value (its new progressive if
                    // set) is not above the second row's. The start progressive is the first row's
                    // value shifted against that direction by the gap minus the first row's
                    // distance to the first locality. For example, with 10000 rising, a gap of
                    // 1500 and a distance of 1200, the start progressive is 10000 - 300 = 9700.
                    boolean progressivaCrescente = (primaRigaDIR.nuovaProgressiva == null ? primaRigaDIR.progressiva : primaRigaDIR.nuovaProgressiva) <= secondaRigaDIR.progressiva;
                    Integer progressiva = primaRigaDIR.progressiva + (progressivaCrescente ? -1 : 1) * Math.abs(distanza - Math.abs(primaRigaDIR.posizione - rigaDirSecondaLocalita.posizione));
                    righeDIR.addFirst(creaRigaIniziale(posizione, progressiva, descrizionelocalita));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The dialog is prefilled with the first forward locality's position and
                    // progressive, the gap to it, the forward locality names and the reverse
                    // file's start locality. Cancelling ends the import, and the thread's finally
                    // block still runs.
                    SelezioneLocalitaInizialeDialog slid = new SelezioneLocalitaInizialeDialog(interfacciaOrario, tipoCodice, getPosizionePrimaLocalita(righeDIR), getProgressivaPrimaLocalita(righeDIR), getDistanzaMinima(righeDIR), listaLocalitaDir, descrizionelocalita);
                    slid.setVisible(true);
                    if (slid.isAnnullato()) {
                        return;
                    }
                    righeDIR.addFirst(creaRigaIniziale(slid.getPosizione(), slid.getProgressiva(), slid.getDescrizioneLocalitaSelezionata()));
                }
            } else {
                // A forward file of exactly one row gives no second row to measure from, so the
                // user picks the start, with the reverse file's last locality suggested.
                SelezioneLocalitaInizialeDialog slid = new SelezioneLocalitaInizialeDialog(interfacciaOrario, tipoCodice, getPosizionePrimaLocalita(righeDIR), getProgressivaPrimaLocalita(righeDIR), getDistanzaMinima(righeDIR), listaLocalitaDir, listaLocalitaInv.getLast());
                slid.setVisible(true);
                if (slid.isAnnullato()) {
                    return;
                }
                righeDIR.addFirst(creaRigaIniziale(slid.getPosizione(), slid.getProgressiva(), slid.getDescrizioneLocalitaSelezionata()));
            }//</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Sistemazione del risultato del parsing in righe uniche (unendo le righe che si riferiscono alla stessa posizione)">
            righeDIR = comprimiRighe(righeDIR);
            righeINV = comprimiRighe(righeINV);
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Trasformazione delle due liste di RigaIVT (uno per direzione) nell'insieme dei dati da importare fondendo in modo opportuno le righe una per direzione">
            righeDaImportare = fondiRighe(righeDIR, righeINV);
            //</editor-fold>
        } else {
            // Without a reverse file, the start locality comes only from the dialog, with no
            // suggestion.
            SelezioneLocalitaInizialeDialog slid = new SelezioneLocalitaInizialeDialog(interfacciaOrario, tipoCodice, getPosizionePrimaLocalita(righeDIR), getProgressivaPrimaLocalita(righeDIR), getDistanzaMinima(righeDIR), listaLocalitaDir, null);
            slid.setVisible(true);
            if (slid.isAnnullato()) {
                return;
            }
            righeDIR.addFirst(creaRigaIniziale(slid.getPosizione(), slid.getProgressiva(), slid.getDescrizioneLocalitaSelezionata()));
            righeDIR = comprimiRighe(righeDIR);
            righeDaImportare = righeDIR;
        }
        // Missing progressives are filled before eliminaBuchi and importaLineaIVT, because both of
        // those read progressive values from every row.
        controllaProgressive(righeDaImportare);
        //<editor-fold defaultstate="collapsed" desc="Elimina i buchi tra valori dei parametri (ma non i buchi di posizione)">
        eliminaBuchi(righeDaImportare);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Importazione finale">
        try {
            // On success the rollback record is cleared. On any exception, rollback deletes
            // whatever importaLineaIVT created before it threw, and then the failure message is
            // shown.
            importaLineaIVT(righeDaImportare);
            idLinea=null;
            setNuoviArchi=null;
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.lineaImportata"), testi.getString("ImportazioneIVT.lineaImportataTitolo"), 3);
        } catch (Exception ex) {
            ex.printStackTrace();
            rollback();
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.lineaNonImportata"), testi.getString("ImportazioneIVT.lineaNonImportataTitolo"), 2);
        }
        //</editor-fold>
    }

    /**
     * Reads one IVT file into rows. Blank lines and lines starting with "//" are skipped, and
     * parseRigaIVT drops rows with too few fields. Rows at the same position are merged, and rows
     * after the last locality are cut off. With a DESC file, the speed list for each row's
     * position replaces its forward ranks. Returns null when any exception is raised.
     */
    LinkedList<RigaIVT> parseIVT(String fileNameIVT, String fileNameDESC) {
        BufferedReader br = null;
        try {
            LinkedList<RigaIVT> righe = new LinkedList<>();
            br = getReader(fileNameIVT);
            String line;
            RigaIVT riga;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("//")) {
                    continue;
                }
                riga = parseRigaIVT(line);
                if (riga != null) {
                    righe.addLast(riga);
                }
            }
            righe = comprimiRighe(righe);
            // Elimina le righe finali successive all'ultima localita
            Iterator<RigaIVT> itRev = righe.descendingIterator();
            // Removes rows from the end until one with a locality is reached. That row is read by
            // next() but kept. A file with no locality at all ends up empty.
            while (itRev.hasNext() && itRev.next().descrLocalita == null) {
                itRev.remove();
            }
            if (fileNameDESC != null) {
                String nomeItinerario;
                nomeItinerario = getNomeItinerario(fileNameIVT);
                Map<Integer, LinkedList<Integer>> mapPosizioneVelocita;
                mapPosizioneVelocita = caricaVelocitaItinerarioDaDESC(fileNameDESC, nomeItinerario);
                for (RigaIVT r : righe) {
                    // The DESC list replaces the whole forward rank list, including its null
                    // entries. Positions missing from the DESC file keep the ranks from the IVT
                    // file and are only logged.
                    if (mapPosizioneVelocita.containsKey(r.posizione)) {
                        r.ranghiDir = mapPosizioneVelocita.get(r.posizione);
                    } else {
                        System.out.println("position " + r.posizione + " not in DESC file for IVT file " + fileNameIVT);
                    }
                }
            }
            return righe;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                br.close();
            } catch (IOException ex) {
            }
        }
    }

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * tipoCodice is cleared first. A null selection therefore leaves it null and returns without
     * refreshing the dependent combo boxes.
     */
    private void jComboBoxTipoCodiceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceActionPerformed
        tipoCodice = null;
        String sel = (String) jComboBoxTipoCodice.getSelectedItem();
        if (sel == null) {
            return;
        }
        tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(sel);
        aggiornaTipiLocalita();
        aggiornaTipiArchi();
        aggiornaGestori();
    }//GEN-LAST:event_jComboBoxTipoCodiceActionPerformed

    /**
     * All three file choosers share the "DirectoryApri" entry, so each one opens in the folder
     * last used by any of them. The chosen canonical path is written into the field, which fires
     * the speed recount. Any exception leaves the field unchanged.
     */
    private void jButtonIVTDirActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonIVTDirActionPerformed
        JFileChooser fileChooser = new JFileChooser();
        try {
            Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
            if (valoriSalvati.get("DirectoryApri") != null) {
                fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryApri"));
            }
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            if (fileChooser.showDialog(this, testi.getString("ImportazioneIVT.selezionaIVTDir")) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            valoriSalvati.put("DirectoryApri", fileChooser.getCurrentDirectory());
            placeHolderIVTDir.setText(fileChooser.getSelectedFile().getCanonicalPath());
        } catch (Exception ex) {
        }
    }//GEN-LAST:event_jButtonIVTDirActionPerformed

    private void jButtonIVTInvActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonIVTInvActionPerformed
        JFileChooser fileChooser = new JFileChooser();
        try {
            Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
            if (valoriSalvati.get("DirectoryApri") != null) {
                fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryApri"));
            }
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            if (fileChooser.showDialog(this, testi.getString("ImportazioneIVT.selezionaIVTInv")) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            valoriSalvati.put("DirectoryApri", fileChooser.getCurrentDirectory());
            placeHolderIVTInv.setText(fileChooser.getSelectedFile().getCanonicalPath());
        } catch (Exception ex) {
        }
    }//GEN-LAST:event_jButtonIVTInvActionPerformed

    private void jButtonDESCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDESCActionPerformed
        JFileChooser fileChooser = new JFileChooser();
        try {
            Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
            if (valoriSalvati.get("DirectoryApri") != null) {
                fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryApri"));
            }
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            if (fileChooser.showDialog(this, testi.getString("ImportazioneIVT.selezionaDESC")) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            valoriSalvati.put("DirectoryApri", fileChooser.getCurrentDirectory());
            placeHolderDESC.setText(fileChooser.getSelectedFile().getCanonicalPath());
        } catch (Exception ex) {
        }
    }//GEN-LAST:event_jButtonDESCActionPerformed

    /**
     * The reverse-file field is enabled only for arc types whose isFSB() is false. Text already
     * entered stays in the field, and isImportaFileIVTInv ignores it.
     */
    private void jComboBoxTipoArcoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoArcoActionPerformed
        String sel = (String) jComboBoxTipoArco.getSelectedItem();
        if (sel == null) {
            return;
        }
        IDatiTipoDiArco tipo = mapTipiArco.get(sel);
        boolean isSempliceBinario = tipo.isFSB();
        placeHolderIVTInv.setEnabled(!isSempliceBinario);
    }//GEN-LAST:event_jComboBoxTipoArcoActionPerformed

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void dataRefreshed(DataRefreshedList drl) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    private void caricaTesti() {
        this.setTitle(testi.getString("ImportazioneIVT.titolo"));
        placeHolderIVTDir.setPlaceholder(testi.getString("ImportazioneIVT.fileIVTDir"));
        placeHolderIVTInv.setPlaceholder(testi.getString("ImportazioneIVT.fileIVTInv"));
        placeHolderDESC.setPlaceholder(testi.getString("ImportazioneIVT.fileDESC"));
        jLabelTipoCodice.setText(testi.getString("ImportazioneIVT.tipoCodice"));
        jLabelTipoLocalita.setText(testi.getString("ImportazioneIVT.tipoLocalita"));
        jLabelTipoArco.setText(testi.getString("ImportazioneIVT.tipoArco"));
        jLabelManager.setText(testi.getString("ImportazioneIVT.gestore"));
        jButtonAnnulla.setText(testi.getString("ImportazioneIVT.annulla"));
        jButtonDESC.setText(testi.getString("ImportazioneIVT.selezionaFile"));
        jButtonIVTDir.setText(testi.getString("ImportazioneIVT.selezionaFile"));
        jButtonIVTInv.setText(testi.getString("ImportazioneIVT.selezionaFile"));
        jButtonImporta.setText(testi.getString("ImportazioneIVT.importa"));
    }

    /**
     * Runs the checks in order and returns false at the first one that fails, after showing its
     * message. The checks are: file paths, line names, agreement between the forward and reverse
     * files, duplicate ranks, itineraries in the DESC file, then signals. The signal step only
     * asks for confirmation.
     */
    private boolean checkValori() {
        //<editor-fold defaultstate="collapsed" desc="check relativo ai nomi da dare alla linea">
        aggiornaNomiLineeInUso();
        Map<IDatiTipoCodice, String> mappaDescrizioni = tmDescrizioneLinea.getMappaDescrizioni();
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="check relativo ai nomi dei file">
        String fileNameIVTDir = placeHolderIVTDir.getText().trim();
        String fileNameIVTInv = placeHolderIVTInv.getText().trim();
        String fileNameDESC = placeHolderDESC.getText().trim();
        File fileIVTDir = new File(fileNameIVTDir);
        File fileIVTInv = new File(fileNameIVTInv);
        File fileDESC = new File(fileNameDESC);
        // The forward file is required. The reverse and DESC files are checked only when a path
        // has been typed.
        if (fileNameIVTDir.isEmpty() || fileIVTDir == null || !fileIVTDir.exists() || fileIVTDir.isDirectory()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.fileIVTDirAssente"), testi.getString("ImportazioneIVT.fileIVTDirAssenteTitolo"), 2);
            return false;
        }
        if (!fileNameIVTInv.isEmpty() && (fileIVTInv == null || !fileIVTInv.exists() || fileIVTInv.isDirectory())) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.fileIVTInvNonEsistente"), testi.getString("ImportazioneIVT.fileIVTInvNonEsistenteTitolo"), 2);
            return false;
        }
        if (!fileNameDESC.isEmpty() && (fileDESC == null || !fileDESC.exists() || fileDESC.isDirectory())) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.fileDESCNonEsistente"), testi.getString("ImportazioneIVT.fileDESCNonEsistenteTitolo"), 2);
            return false;
        }
        // Every code type needs a non-blank line name that no existing line already uses. The
        // trimmed name is compared with the stored names. The loop variable shadows the tipoCodice
        // field.
        for (IDatiTipoCodice tipoCodice : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            String descr = mappaDescrizioni.getOrDefault(tipoCodice, "");
            if (descr == null || descr.trim().isEmpty()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.nomiLineaMancanti"), testi.getString("ImportazioneIVT.nomiLineaMancantiTitolo"), 2);
                return false;
            } else {
                if (setNomiLineaUsati.contains(descr.trim())) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.nomiLineaDuplicati"), testi.getString("ImportazioneIVT.nomiLineaDuplicatiTitolo"), 2);
                    return false;
                }
            }
        }
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="check relativo alla compatibilit\u00e0 tra file">
        boolean isImportaFileINV = isImportaFileIVTInv();
        if (isImportaFileINV) {
            LinkedList<String> lDir = getListaLocalitaFile(fileNameIVTDir);
            LinkedList<String> lInv = getListaLocalitaFile(fileNameIVTInv);
            if (lDir == null || lDir.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.formatoFileIVTDirErrato"), testi.getString("ImportazioneIVT.formatoFileIVTDirErratoTitolo"), 2);
                return false;
            }
            if (lInv == null || lInv.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.formatoFileIVTInvErrato"), testi.getString("ImportazioneIVT.formatoFileIVTInvErratoTitolo"), 2);
                return false;
            }
            // The files agree when they have the same number of locality rows and, skipping the
            // reverse file's last locality, the forward names match the reverse names read
            // backwards. For example, forward B, C, D and reverse C, B, A pass. Lists with one
            // locality each are not compared.
            boolean incompatibili = false;
            if(lDir.size()!=lInv.size())incompatibili=true;
            else if (lDir.size() >= 2 || lInv.size() >= 2) {
            Iterator<String> itDir = lDir.iterator();
            Iterator<String> itInv = lInv.descendingIterator();
            itInv.next();
            while (itInv.hasNext()) {
                if (!itDir.next().equals(itInv.next())) {
                    incompatibili = true;
                    break;
                }
            }
        }
            if (incompatibili) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.fileIVTIncompatibili"), testi.getString("ImportazioneIVT.fileIVTIncompatibiliTitolo"), 2);
                return false;
            }
        } else if (isImportaFileIVTInv(false)) {
            int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("ImportazioneIVT.IVTInvNonImportabile"), testi.getString("ImportazioneIVT.IVTInvNonImportabileTitolo"), 9, 5);
            if (res != 11) {
                return false;
            }
        }
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="check relativo ai ranghi (mappatura rango <-> velocit\u00e0)">
        if (tmRanghi.isRanghiDuplicati()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.ranghiDuplicati"), testi.getString("ImportazioneIVT.ranghiDuplicatiTitolo"), 2);
            return false;
        }
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="verifica relativa al file DESC">
        if (isImportaFileDESC()) {
            String nomeItinerarioDir;
            nomeItinerarioDir = getNomeItinerario(fileNameIVTDir);
            try {
                if (!isNomeItinerarioInDESC(fileNameDESC, nomeItinerarioDir)) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.descNonContieneItinerarioDir"), testi.getString("ImportazioneIVT.descNonContieneItinerarioDirTitolo"), 2);
                    return false;
                }
                if (isImportaFileINV) {
                    String nomeItinerarioInv;
                    nomeItinerarioInv = getNomeItinerario(fileNameIVTInv);
                    if (!isNomeItinerarioInDESC(fileNameDESC, nomeItinerarioInv)) {
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.descNonContieneItinerarioInv"), testi.getString("ImportazioneIVT.descNonContieneItinerarioInvTitolo"), 2);
                        return false;
                    }
                }
            } catch (Exception ex) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneIVT.formatoFileDescErrato"), testi.getString("ImportazioneIVT.formatoFileDescErratoTitolo"), 2);
                return false;
            }
        }
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Verifica controlli sui segnali">
        Set<String> segnaliNonInseribili = new HashSet<>();
        Set<String> segnaliNonPresentiInTreno = new HashSet<>();
        controllaSegnali(fileNameIVTDir, segnaliNonInseribili, segnaliNonPresentiInTreno);
        if (isImportaFileINV) {
            controllaSegnali(fileNameIVTInv, segnaliNonInseribili, segnaliNonPresentiInTreno);
        }
        if (!segnaliNonPresentiInTreno.isEmpty() && !segnaliNonInseribili.isEmpty()) {
            String str1 = daSetAListaMessaggio(segnaliNonInseribili);
            String str2 = daSetAListaMessaggio(segnaliNonPresentiInTreno);
            int dialogResult = TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("ImportazioneIVT.segnaliNonInseribiliENonPresenti"), str1, str2), testi.getString("ImportazioneIVT.segnaliNonInseribiliENonPresentiTitolo"), 7);
            if (dialogResult != 11) {
                return false;
            }
        } else if (!segnaliNonPresentiInTreno.isEmpty()) {
            String str1 = daSetAListaMessaggio(segnaliNonPresentiInTreno);
            int dialogResult = TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("ImportazioneIVT.segnaliNonPresenti"), str1), testi.getString("ImportazioneIVT.segnaliNonPresentiTitolo"), 7);
            if (dialogResult != 11) {
                return false;
            }
        } else if (!segnaliNonInseribili.isEmpty()) {
            String str1 = daSetAListaMessaggio(segnaliNonInseribili);
            int dialogResult = TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("ImportazioneIVT.segnaliNonInseribili"), str1), testi.getString("ImportazioneIVT.segnaliNonInseribiliTitolo"), 7);
            if (dialogResult != 11) {
                return false;
            }
        }
//</editor-fold>
        return true;
    }

    /**
     * Blank or null signal text never counts as present. Any other text counts as present only
     * when it is a key of mapDescrizioniModelloSegnale.
     */
    private boolean segnalePresenteInTreno(String segnale) {
        if (segnale == null) {
            return false;
        }
        if (segnale.trim().isEmpty()) {
            return false;
        }
        return mapDescrizioniModelloSegnale.containsKey(segnale);
    }

    /**
     * Gives column 1 of the rank table a combo-box editor of rank descriptions, sorted with case
     * ignored. When two ranks share a description, the one put last keeps the name. The same map
     * is handed to tmRanghi.
     */
    private void aggiornaComboBoxRanghi() {
        JComboBox<String> cb = new JComboBox<>();
//<editor-fold defaultstate="collapsed" desc="Caricamento dell'insieme dei ranghi, in ordine alfabetico">
        TreeMap<String, Integer> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (DatiRango dr : mapRanghi.values()) {
            tm.put(dr.getDescrizione(tipoCodice), dr.idRango);
        }
        for (String s : tm.keySet()) {
            cb.addItem(s);
        }
//</editor-fold>
        TableColumn tc = jTable2.getColumnModel().getColumn(1);
        tc.setCellEditor(new DefaultCellEditor(cb));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        tc.setCellRenderer(renderer);
        tmRanghi.setMapDescrizioniRanghi(tm);
    }

    /**
     * Opens the file with the x-MacRoman charset when os.name is exactly "Mac OS X", and with
     * ISO-8859-1 otherwise. Returns null when the file cannot be opened.
     */
    private BufferedReader getReader(String fileName) {
        InputStreamReader isr = null;
        try {
            if (System.getProperty("os.name").equals("Mac OS X")) {
                isr = new InputStreamReader(new FileInputStream(fileName), Charset.forName("x-MacRoman"));
            } else {
                isr = new InputStreamReader(new FileInputStream(fileName), Charset.forName("ISO-8859-1"));
            }
            return new BufferedReader(isr);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the trimmed text that follows the "// Export of Itinerary " prefix on the first line
     * containing it. For example, "// Export of Itinerary North" gives "North". Returns null when
     * no line matches or the file cannot be read.
     */
    private String getNomeItinerario(String fileNameIVT) {
        try {
            BufferedReader br;
            br = getReader(fileNameIVT);
            String line = br.readLine();
            while (line != null) {
                if (line.trim().contains("//")) {
                    String itineraryDesc = "// Export of Itinerary ";
                    if (line.trim().contains(itineraryDesc)) {
                        return line.trim().substring(itineraryDesc.length()).trim();
                    }
                }
                line = br.readLine();
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The rank table gets one row count per direction, from the x and y of the counted point.
     */
    private void aggiornaNumeroVelocita() {
        Point p = contaNumeroVelocita();
        tmRanghi.setNumeroRighe(p.x, p.y);
    }

    /**
     * Counts the speed columns in the DESC file for the forward and reverse itineraries. Returns
     * four and four when there is no DESC file or no forward itinerary. The reverse itinerary
     * falls back to the forward one, and an itinerary missing from the file counts zero.
     */
    private Point contaNumeroVelocita() {
        try {
            String itinerario1, itinerario2;
            itinerario1 = getNomeItinerario(placeHolderIVTDir.getText().trim());
            itinerario2 = getNomeItinerario(placeHolderIVTInv.getText().trim());
            String fileNameDESC = placeHolderDESC.getText().trim();
            File fileDESC = new File(fileNameDESC);
            if (!fileDESC.exists() || fileDESC.isDirectory()) {
                return new Point(4, 4);
            }
            if (itinerario1 == null) {
                return new Point(4, 4);
            }
            if (itinerario2 == null) {
                itinerario2 = itinerario1;
            }
            BufferedReader br;
            br = getReader(fileNameDESC);
            Map<String, Integer> m = new HashMap<>();
            String line = br.readLine();
            while (line != null) {
                // The line after "Itineraries" is discarded, and the one after it starts the first
                // itinerary block.
                if (line.trim().equals("Itineraries")) {
                    br.readLine();
                    break;
                } else {
                    line = br.readLine();
                }
            }
            line = br.readLine();
            while (line != null) {
                // Each block starts with the itinerary name in its first tab field, and a blank
                // name ends the scan. The block's "Len." header line gives the number of speed
                // columns as the count of "v_" in it. For example, a header holding "v_1" and
                // "v_2" gives 2. Data lines run up to a blank line, and the next block starts on
                // the following line.
                String itinerarioCorrente = line.split("\t", -1)[0].trim();
                if (itinerarioCorrente.trim().isEmpty()) {
                    break;
                }
                while (!line.startsWith("Len.")) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                }
                if (line == null) {
                    break;
                }
                int numeroVelocita = contaOccorrenze(line, "v_");
                m.put(itinerarioCorrente, numeroVelocita);
                line = br.readLine();
                while (line != null && line.trim().isEmpty() == false) {
                    line = br.readLine();
                }
                if (line == null) {
                    break;
                }
                line = br.readLine();
                if (line == null) {
                    break;
                }
            }
            Point p = new Point();
            if (m.containsKey(itinerario1)) {
                p.x = m.get(itinerario1);
            }
            if (m.containsKey(itinerario2)) {
                p.y = m.get(itinerario2);
            }
            return p;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Maps positions to speed lists for one itinerary. Each line whose first field is the name
     * starts a block. From its "Len." header, every following non-blank line supplies a position
     * and its speeds, until a blank line. Later matching blocks and repeated positions overwrite
     * earlier entries.
     */
    private Map<Integer, LinkedList<Integer>> caricaVelocitaItinerarioDaDESC(String fileNameDESC, String nomeItinerario) throws IOException {
        BufferedReader br;
        br = getReader(fileNameDESC);
        Map<Integer, LinkedList<Integer>> res = new HashMap<>();
        String line;
        while ((line = br.readLine()) != null) {
            if (!nomeItinerario.equals(line.split("\t", -1)[0].trim())) {
                continue;
            }
            while (!line.startsWith("Len.")) {
                line = br.readLine();
                if (line == null) {
                    break;
                }
            }
            if (line == null) {
                break;
            }
            int numeroVelocita = contaOccorrenze(line, "v_");
            line = br.readLine();
            while (line != null && line.trim().isEmpty() == false) {
                String[] split = line.split("\t", -1);
                // The position in column 1 is scaled by 1000 and rounded to match the integer IVT
                // positions. For example, "1.25" gives 1250.
                int posizione = (int) Math.round(1000 * Double.parseDouble(split[1].trim()));
                LinkedList<Integer> listaVelocita = new LinkedList<>();
                // Speeds start at column 5. Empty or non-numeric fields become null, and a short
                // line stops adding, so a list can be shorter than the header's count.
                for (int i = 0; i < numeroVelocita; i++) {
                    if (split.length > 5 + i) {
                        try {
                            listaVelocita.addLast(Integer.parseInt(split[5 + i].trim()));
                        } catch (Exception ex) {
                            listaVelocita.addLast(null);
                        }
                    }
                }
                res.put(posizione, listaVelocita);
                line = br.readLine();
            }
            if (line == null) {
                break;
            }
            line = br.readLine();
            if (line == null) {
                break;
            }
        }
        return res;
    }

    /**
     * True when any line's first tab field equals the name, wherever that line is in the file. A
     * null name throws, and checkValori reports this as a bad DESC file.
     */
    private boolean isNomeItinerarioInDESC(String fileNameDESC, String nomeItinerario) throws IOException {
        BufferedReader br;
        br = getReader(fileNameDESC);
        Map<String, Integer> m = new HashMap<>();
        String line = br.readLine();
        while (line != null) {
            if (nomeItinerario.equals(line.split("\t", -1)[0].trim())) {
                return true;
            } else {
                line = br.readLine();
            }
        }

        return false;
    }

    /**
     * Counts non-overlapping matches by restarting each search just past the previous match. For
     * example, "v_1\tv_2" contains "v_" twice.
     */
    private int contaOccorrenze(String testo, String parola) {
        int lastIndex = 0;
        int count = 0;

        while (lastIndex != -1) {

            lastIndex = testo.indexOf(parola, lastIndex);

            if (lastIndex != -1) {
                count++;
                lastIndex += parola.length();
            }
        }
        return count;
    }

    /**
     * When two locality types share a description apart from case, the later one in the ordered
     * list replaces the earlier one.
     */
    private void aggiornaTipiLocalita() {
        mapTipiLocalita = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        jComboBoxTipoLocalita.removeAllItems();
        if (tipoCodice == null) {
            return;
        }
        for (IDatiTipoDiLocalita dtdl : interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
            mapTipiLocalita.put(dtdl.getDescrizione(tipoCodice), dtdl);
        }
        for (String s : mapTipiLocalita.keySet()) {
            jComboBoxTipoLocalita.addItem(s);
        }
    }

    private void aggiornaTipiArchi() {
        mapTipiArco = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        jComboBoxTipoArco.removeAllItems();
        if (tipoCodice == null) {
            return;
        }
        for (IDatiTipoDiArco dtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()) {
            mapTipiArco.put(dtda.getDescrizione(tipoCodice), dtda);
        }
        for (String s : mapTipiArco.keySet()) {
            jComboBoxTipoArco.addItem(s);
        }
    }

    /**
     * The manager names are sorted with case-sensitive order, unlike the other combo boxes.
     * importaLineaIVT turns the selected name back into a manager with cercaGestore.
     */
    private void aggiornaGestori() {
        jComboBoxGestore.removeAllItems();
        if (tipoCodice == null) {
            return;
        }
        TreeSet<String> ts = new TreeSet<>();
        ts.addAll(gestori.elencaGestoriIM(tipoCodice));
        for (String s : ts) {
            jComboBoxGestore.addItem(s);
        }
    }

    /**
     * Also refreshes mapLinee. Every description of every line is collected for each code-type id,
     * so a name clashes whatever code type it was stored under.
     */
    private void aggiornaNomiLineeInUso() {
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        setNomiLineaUsati = new HashSet<>();
        for (Integer idTipoCodice : interfacciaOrario.getDatiComuni().getTipiCodice().keySet()) {
            for (DatiLinea dl : mapLinee.values()) {
                if (dl.mappaDescrizioni.containsKey(idTipoCodice)) {
                    setNomiLineaUsati.add(dl.mappaDescrizioni.get(idTipoCodice));
                }
            }
        }
    }

    /**
     * Returns the position of the first row that has a locality, or null when no row has one. This
     * prefills the start dialog.
     */
    private Integer getPosizionePrimaLocalita(LinkedList<RigaIVT> righe) {
        for (RigaIVT r : righe) {
            if (r.descrLocalita != null) {
                return r.posizione;
            }
        }
        return null;
    }

    private Integer getProgressivaPrimaLocalita(LinkedList<RigaIVT> righe) {
        for (RigaIVT r : righe) {
            if (r.descrLocalita != null) {
                return r.progressiva;
            }
        }
        return null;
    }

    /**
     * Lists the locality names of the raw file in file order, before any merging, so two rows
     * naming a place at one position both count. Rows with too few fields or an empty name are
     * skipped. Returns null on a read error.
     */
    private LinkedList<String> getListaLocalitaFile(String fileNameIVT) {
        BufferedReader br = getReader(fileNameIVT);
        LinkedList<String> listaLocalita = new LinkedList<>();
        try {
            String line;
            String[] split;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("//")) {
                    continue;
                }
                split = line.split("\t", -1);
                if (split.length <= colonnaLocalita) {
                    continue;
                }
                String descrLocalita = split[colonnaLocalita].trim();
                if (descrLocalita.isEmpty()) {
                    continue;
                }
                listaLocalita.addLast(descrLocalita);
            }
            return listaLocalita;
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                br.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Returns null for a row with fewer than numeroColonneRiga fields, so that row is skipped.
     * Non-numeric values throw NumberFormatException, which makes parseIVT return null for the
     * whole file.
     */
    private RigaIVT parseRigaIVT(String line) {
        String[] split = line.split("\t", -1);
        if (split.length < numeroColonneRiga) {
            return null;
        }
        RigaIVT riga = new RigaIVT();
        riga.posizione = Integer.parseInt(split[0].trim());
        // Progressives are scaled by 1000 and rounded, so "12.345" becomes 12345. When only one of
        // the two is given, it is copied into the other. When both are missing they stay null
        // until controllaProgressive fills them.
        riga.progressiva = split[colonnaProgressiva].trim().isEmpty() ? null : (int) Math.round(1000 * Double.parseDouble(split[colonnaProgressiva].trim()));
        riga.nuovaProgressiva = split[colonnaNuovaProgressiva].trim().isEmpty() ? null : (int) Math.round(1000 * Double.parseDouble(split[colonnaNuovaProgressiva].trim()));

        if (riga.progressiva == null) {
            riga.progressiva = riga.nuovaProgressiva;
        }

        if (riga.nuovaProgressiva == null) {
            riga.nuovaProgressiva = riga.progressiva;
        }

        riga.ranghiDir.add(split[colonnaRangoDir1].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRangoDir1].trim()));
        riga.ranghiDir.add(split[colonnaRangoDir2].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRangoDir2].trim()));
        riga.ranghiDir.add(split[colonnaRangoDir3].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRangoDir3].trim()));
        riga.ranghiDir.add(split[colonnaRangoDir4].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRangoDir4].trim()));

        riga.ranghiInv.add(split[colonnaRangoInv1].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRangoInv1].trim()));
        riga.ranghiInv.add(split[colonnaRangoInv2].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRangoInv2].trim()));
        riga.ranghiInv.add(split[colonnaRangoInv3].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRangoInv3].trim()));
        riga.ranghiInv.add(split[colonnaRangoInv4].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRangoInv4].trim()));
        // La pendenza viene arrotondata all'intero di modulo superiore
        Double gradienteDouble = split[colonnaGradiente].trim().isEmpty() ? null : Double.parseDouble(split[colonnaGradiente].trim());
        // For example, -2.3 becomes -3 and 2.3 becomes 3.
        riga.pendenza = (gradienteDouble == null) ? null : (gradienteDouble < 0 ? (int) Math.floor(gradienteDouble) : (int) Math.ceil(gradienteDouble));

        riga.raggioCurva = split[colonnaRaggioCurva].trim().isEmpty() ? null : Integer.parseInt(split[colonnaRaggioCurva].trim());
        // An empty tunnel field means 0, and a number is taken as written. The four named tunnel
        // kinds map to fixed values. Any other text gives null, which eliminaBuchi later replaces
        // with the previous row's value.
        try {
            String s = split[colonnaTunnel].trim();
            if (s.isEmpty()) {
                riga.tunnel = 0.;
            } else {
                riga.tunnel = Double.parseDouble(s);
            }
        } catch (NumberFormatException ex) {
            switch (split[colonnaTunnel].trim()) {
                case "Tunnel double, smooth":
                    riga.tunnel = 10.;
                    break;
                case "Tunnel double, rough":
                    riga.tunnel = 20.;
                    break;
                case "Tunnel single, smooth":
                    riga.tunnel = 24.;
                    break;
                case "Tunnel single, rough":
                    riga.tunnel = 46.;
                    break;
                default:
                    riga.tunnel = null;
            }
        }
        riga.idModelloSegnaleDIR = mapDescrizioniModelloSegnale.getOrDefault(split[colonnaSegnaleDir].trim(), null);
        riga.idModelloSegnaleINV = mapDescrizioniModelloSegnale.getOrDefault(split[colonnaSegnaleInv].trim(), null);
        riga.descrLocalita = split[colonnaLocalita].trim().isEmpty() ? null : split[colonnaLocalita].trim();
        return riga;
    }

    /**
     * Merges each run of consecutive rows with the same position through unisciRighe. Equal
     * positions that are not adjacent stay as separate rows. Empty input still yields one row,
     * built from an empty group.
     */
    private LinkedList<RigaIVT> comprimiRighe(LinkedList<RigaIVT> righe) {
        LinkedList<RigaIVT> listaCompressa = new LinkedList<>();
        LinkedList<RigaIVT> listaRigheStessaPosizione = new LinkedList<>();
        Integer posizioneCorrente = null;
        for (RigaIVT riga : righe) {
            if (posizioneCorrente == null) {
                //Prima iterazione
                posizioneCorrente = riga.posizione;
            }
            if (posizioneCorrente == riga.posizione) {
                listaRigheStessaPosizione.add(riga);
            } else {
                //Nuova posizione
                posizioneCorrente = riga.posizione;
                listaCompressa.add(unisciRighe(listaRigheStessaPosizione));
                listaRigheStessaPosizione = new LinkedList<>();
                listaRigheStessaPosizione.add(riga);
            }
        }
        listaCompressa.add(unisciRighe(listaRigheStessaPosizione));
        return listaCompressa;
    }

    /**
     * A single row is returned as it is. Otherwise, forward fields are taken walking forwards, so
     * the last non-null value wins. Reverse fields and progressiva are taken walking backwards, so
     * the first row's non-null value wins. For example, progressiva comes from the earliest row
     * that has one and nuovaProgressiva from the latest.
     */
    private RigaIVT unisciRighe(LinkedList<RigaIVT> righeStessaPosizione) {
        if (righeStessaPosizione.size() == 1) {
            return righeStessaPosizione.getFirst();
        }
        RigaIVT rigaOut = new RigaIVT();
        //<editor-fold defaultstate="collapsed" desc="Primo ciclo for">
        RigaIVT riga;
        Iterator<RigaIVT> it = righeStessaPosizione.iterator();
        while (it.hasNext()) {
            riga = it.next();
            rigaOut.posizione = riga.posizione;
            if (riga.descrLocalita != null) {
                rigaOut.descrLocalita = riga.descrLocalita;
            }
            if (riga.nuovaProgressiva != null) {
                rigaOut.nuovaProgressiva = riga.nuovaProgressiva;
            }
            // Rank lists are merged index by index and grow to the longest list. Null entries
            // never overwrite a value, so ranks [80, null] and [null, 60] merge into [80, 60].
            for (int i = 0; i < riga.ranghiDir.size(); i++) {
                if (rigaOut.ranghiDir.size() <= i) {
                    rigaOut.ranghiDir.add(riga.ranghiDir.get(i));
                } else {
                    if (riga.ranghiDir.get(i) != null) {
                        rigaOut.ranghiDir.set(i, riga.ranghiDir.get(i));
                    }
                }
            }
            if (riga.pendenza != null) {
                rigaOut.pendenza = riga.pendenza;
            }
            if (riga.raggioCurva != null) {
                rigaOut.raggioCurva = riga.raggioCurva;
            }
            if (riga.tunnel != null) {
                rigaOut.tunnel = riga.tunnel;
            }
            if (riga.idModelloSegnaleDIR != null) {
                rigaOut.idModelloSegnaleDIR = riga.idModelloSegnaleDIR;
            }
        }
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Secondo ciclo for">
        Iterator<RigaIVT> itRev = righeStessaPosizione.descendingIterator();
        while (itRev.hasNext()) {
            riga = itRev.next();
            if (riga.progressiva != null) {
                rigaOut.progressiva = riga.progressiva;
            }
            for (int i = 0; i < riga.ranghiInv.size(); i++) {
                if (rigaOut.ranghiInv.size() <= i) {
                    rigaOut.ranghiInv.add(riga.ranghiInv.get(i));
                } else {
                    if (riga.ranghiInv.get(i) != null) {
                        rigaOut.ranghiInv.set(i, riga.ranghiInv.get(i));
                    }
                }
            }
            if (riga.idModelloSegnaleINV != null) {
                rigaOut.idModelloSegnaleINV = riga.idModelloSegnaleINV;
            }
        }//</editor-fold>

        return rigaOut;
    }

    private boolean isImportaFileIVTInv() {

        return isImportaFileIVTInv(true);

    }

    /**
     * With checkTipoArchi false the arc-type test is skipped. checkValori uses this to notice a
     * reverse file that exists but that the selected arc type would ignore.
     */
    private boolean isImportaFileIVTInv(boolean checkTipoArchi) {
        String sel = (String) jComboBoxTipoArco.getSelectedItem();
        IDatiTipoDiArco tipo = mapTipiArco.get(sel);
        if (checkTipoArchi) {
            boolean isSempliceBinario = tipo.isFSB();
            if (isSempliceBinario) {
                return false;
            }
        }
        String fileNameIVTInv = placeHolderIVTInv.getText().trim();
        File fileInv = new File(fileNameIVTInv);
        return (!fileNameIVTInv.isEmpty() && fileInv.exists() && !fileInv.isDirectory());
    }

    private boolean isImportaFileDESC() {
        String fileNameDESC = placeHolderDESC.getText().trim();
        File fileDesc = new File(fileNameDESC);
        return (!fileNameDESC.isEmpty() && fileDesc.exists() && !fileDesc.isDirectory());
    }

    private LinkedList<String> getListaLocalita(LinkedList<RigaIVT> righe) {
        LinkedList<String> res = new LinkedList<>();
        for (RigaIVT riga : righe) {
            if (riga.descrLocalita != null) {
                res.addLast(riga.descrLocalita);
            }
        }
        return res;
    }

    /**
     * The single progressive goes into both fields, so the start row never counts as a progressive
     * change in getCambiProgressiva.
     */
    private RigaIVT creaRigaIniziale(int posizione, Integer progressiva, String descrizioneLocalita) {
        RigaIVT riga = new RigaIVT();
        riga.posizione = posizione;
        riga.progressiva = progressiva;
        riga.nuovaProgressiva = progressiva;
        riga.descrLocalita = descrizioneLocalita;
        return riga;
    }

    /**
     * Merges the two directions onto the forward position axis, one row per distinct position in
     * ascending order. Where a forward row exists, its data fills the shared fields. A reverse row
     * supplies the reverse-direction fields from its own forward signal and ranks.
     */
    private LinkedList<RigaIVT> fondiRighe(LinkedList<RigaIVT> righeDIR, LinkedList<RigaIVT> righeINV) {

        LinkedList<RigaIVT> righeFuse = new LinkedList<>();
        // Le posizioni della direzione inversa vengono riportate sul riferimento della direzione diretta
        int delta = righeINV.getLast().posizione + righeDIR.getFirst().posizione;
        TreeSet<Integer> posizioni = new TreeSet<>();

        TreeMap<Integer, RigaIVT> mapPosizioniRigaDIR = new TreeMap<>();
        TreeMap<Integer, RigaIVT> mapPosizioniRigaINV = new TreeMap<>();
        RigaIVT riga;
        int posizione;
        for (RigaIVT rigaDir : righeDIR) {
            posizioni.add(rigaDir.posizione);
            mapPosizioniRigaDIR.put(rigaDir.posizione, rigaDir);
        }

        for (RigaIVT rigaInv : righeINV) {
            posizione = delta - rigaInv.posizione;
            posizioni.add(posizione);
            mapPosizioniRigaINV.put(posizione, rigaInv);
        }
        RigaIVT rigaDIR;
        RigaIVT rigaINV;
        for (int p : posizioni) {
            posizione = p;
            rigaDIR = mapPosizioniRigaDIR.getOrDefault(posizione, null);
            rigaINV = mapPosizioniRigaINV.getOrDefault(posizione, null);
            riga = new RigaIVT();
            riga.posizione = posizione;
            if (rigaDIR != null) {
                for (int i = 0; i < rigaDIR.ranghiDir.size(); i++) {
                    riga.ranghiDir.add(null);
                }
            } else {
                for (int i = 0; i < rigaINV.ranghiInv.size(); i++) {
                    riga.ranghiDir.add(null);
                }
            }
            if (rigaINV != null) {
                for (int i = 0; i < rigaINV.ranghiDir.size(); i++) {
                    riga.ranghiInv.add(null);
                }
            }
            if (rigaDIR != null) {
                riga.descrLocalita = rigaDIR.descrLocalita;
                riga.pendenza = rigaDIR.pendenza;
                riga.idModelloSegnaleDIR = rigaDIR.idModelloSegnaleDIR;
                riga.progressiva = rigaDIR.progressiva;
                riga.nuovaProgressiva = rigaDIR.nuovaProgressiva;
                riga.raggioCurva = rigaDIR.raggioCurva;
                for (int i = 0; i < rigaDIR.ranghiDir.size(); i++) {
                    riga.ranghiDir.set(i, rigaDIR.ranghiDir.get(i));
                }
                riga.tunnel = rigaDIR.tunnel;
            } else {
                // With no forward row, the reverse row supplies everything. Its gradient sign is
                // flipped and its reverse signal and ranks become the forward ones. Its
                // progressives are swapped, because that file meets the point from the other side.
                riga.descrLocalita = rigaINV.descrLocalita;
                riga.pendenza = (rigaINV.pendenza == null) ? null : -rigaINV.pendenza;
                riga.idModelloSegnaleDIR = rigaINV.idModelloSegnaleINV;
                riga.progressiva = rigaINV.nuovaProgressiva == null ? rigaINV.progressiva : rigaINV.nuovaProgressiva;
                riga.nuovaProgressiva = rigaINV.progressiva == null ? rigaINV.nuovaProgressiva : rigaINV.progressiva;
                riga.raggioCurva = rigaINV.raggioCurva;
                for (int i = 0; i < rigaINV.ranghiInv.size(); i++) {
                    riga.ranghiDir.set(i, rigaINV.ranghiInv.get(i));
                }
                riga.tunnel = rigaINV.tunnel;
            }

            if (rigaINV != null) {
                riga.idModelloSegnaleINV = rigaINV.idModelloSegnaleDIR;
                for (int i = 0; i < rigaINV.ranghiDir.size(); i++) {
                    riga.ranghiInv.set(i, rigaINV.ranghiDir.get(i));
                }
            }
            righeFuse.addLast(riga);
        }

        return righeFuse;
    }

    /**
     * Creates the line, the new localities and a pair of arcs (DN and IN) for each section between
     * localities. It sets idLinea, setNuoveLocalita and setNuoviArchi so that rollback can undo
     * the work if a later step throws.
     */
    private void importaLineaIVT(LinkedList<RigaIVT> righe) throws Exception {
        IDatiTipoDiLocalita tipoLocalita;
        IDatiTipoDiArco tipoArco;
        tipoLocalita = mapTipiLocalita.get((String) jComboBoxTipoLocalita.getSelectedItem());
        tipoArco = mapTipiArco.get((String) jComboBoxTipoArco.getSelectedItem());
        IDatiGestore gestore;
        gestore = gestori.cercaGestore(tipoCodice, (String) jComboBoxGestore.getSelectedItem());
//<editor-fold defaultstate="collapsed" desc="Creazione della linea">
        IDatiLinea datiLinea = interfacciaOrario.getInfrastruttura().nuovaLinea(tipoCodice, "empty");
        for (Map.Entry<IDatiTipoCodice, String> eis : tmDescrizioneLinea.getMappaDescrizioni().entrySet()) {
            datiLinea.setDescrizione(eis.getKey(), eis.getValue());
        }
//</editor-fold>
        idLinea=datiLinea.getID();
        setNuoviArchi=null;
        setNuoveLocalita=new HashSet<>();
        //<editor-fold defaultstate="collapsed" desc="Caricamento delle localit\u00e0">
        Set<String> setLocalitaDaInserire = new HashSet<>();
        Map<String, Integer> mapDescrizioneLocalita = new HashMap<>();
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            mapDescrizioneLocalita.put(dl.getDescrizione(tipoCodice), dl.idLocalita);
        }
        for (RigaIVT riga : righe) {
            if (riga.descrLocalita != null) {
                if (mapDescrizioneLocalita.containsKey(riga.descrLocalita) == false) {
                    setLocalitaDaInserire.add(riga.descrLocalita);
                }
            }
        }
        //<editor-fold defaultstate="collapsed" desc="Determinazione delle nuove localit\u00e0 da creare. Alle nuove localit\u00e0 assegno un ID negativo (decrescente)">
        Map<Integer, DatiLocalita> mapTempNuoveLocalita = new HashMap<>();
        int idTempNuovaLocalita = -1;
        for (String descrLocalita : setLocalitaDaInserire) {
            DatiLocalita dl = new DatiLocalita(true);
            dl.uuid = UUID.randomUUID().toString();
            dl.setDescrizione(tipoCodice, descrLocalita);
            dl.setTipo(tipoLocalita);
            // Every new locality gets the selected locality type, the selected manager and the
            // first station load factor.
            dl.setStationLoadFactor(interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().get(0));
            dl.idGestore = gestore.getID();
            dl.idLocalita = idTempNuovaLocalita--;
            mapTempNuoveLocalita.put(dl.idLocalita, dl);
        }
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Determinazione, anche dagli ID temporanei, di tutte le localit\u00e0 nel formato (DescrLocalita, IDLocalit\u00e0)">
        for (DatiLocalita dl : mapTempNuoveLocalita.values()) {
            // Added to the infrastructure, the locality gets its own id in place of the temporary one.
            if (interfacciaOrario.getInfrastruttura().aggiungiLocalita(dl) != Infrastruttura.ErroreCreazioneElementoInfra.OK) {
                throw new Exception("locality " + dl.getDescrizione(tipoCodice) + " not added");
            }
            setNuoveLocalita.add(dl);
            // The description now points to the id the infrastructure assigned, so the arc loop
            // below sees only real ids.
            mapDescrizioneLocalita.put(dl.getDescrizione(tipoCodice), dl.idLocalita);
        }
//</editor-fold>
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Creazione degli archi">
        Iterator<RigaIVT> it = righe.iterator();
        RigaIVT rigaPrec = it.next();
        RigaIVT riga;
        int lunghezzaParziale = 0;
        int idLocalita1 = mapDescrizioneLocalita.get(rigaPrec.descrLocalita);
        String descrLocalita1 = rigaPrec.descrLocalita;
        int idLocalita2;
        LinkedList<DatiArco> archiDir = new LinkedList<>();
        LinkedList<DatiArco> archiInv = new LinkedList<>();
        DatiArco daDN;
        DatiArco daIN;
        while (it.hasNext()) {
            riga = it.next();
            // Lengths add |progressiva - previous nuovaProgressiva| per step, so jumps in
            // numbering are not counted. For example, 10000 to 10800 adds 800. A row at 10800
            // renumbered to 20000, followed by a row at 20300, adds a further 300.
            lunghezzaParziale += Math.abs(riga.progressiva - rigaPrec.nuovaProgressiva);
            if (riga.descrLocalita != null) {
                idLocalita2 = mapDescrizioneLocalita.get(riga.descrLocalita);
                daDN = new DatiArco(true);
                daIN = new DatiArco(true);
                daDN.idLinea = datiLinea.getID();
                daIN.idLinea = datiLinea.getID();
                daDN.idLocalitaProvenienza = idLocalita1;
                daDN.idLocalitaDestinazione = idLocalita2;
                daIN.idLocalitaProvenienza = idLocalita2;
                daIN.idLocalitaDestinazione = idLocalita1;
                daDN.setTipo(tipoArco);
                daIN.setTipo(tipoArco);
                daDN.idGestore = gestore.getID();
                daIN.idGestore = gestore.getID();
                daDN.progressivo = archiDir.size() + 1;
                daIN.progressivo = archiInv.size() + 1;
                daDN.lunghezza = lunghezzaParziale;
                daIN.lunghezza = lunghezzaParziale;
                daDN.usoArco = IDatiArco.UsoArco.DN;
                daIN.usoArco = IDatiArco.UsoArco.IN;
                // An arc is named by its localities, in its direction.
                daDN.setDescrizione(tipoCodice, descrLocalita1 + " - " + riga.descrLocalita);
                daIN.setDescrizione(tipoCodice, riga.descrLocalita + " - " + descrLocalita1);
                archiDir.addLast(daDN);
                archiInv.addLast(daIN);
                lunghezzaParziale = 0;
                idLocalita1 = idLocalita2;
                descrLocalita1 = riga.descrLocalita;
            }
            rigaPrec = riga;
        }
        // All forward arcs are added before any reverse arc. The first rejection throws, and
        // rollback then deletes only the arcs already recorded.
        setNuoviArchi = new HashSet<>();
        for (DatiArco da : archiDir) {
            aggiungiArco(da);
        }
        for (DatiArco da : archiInv) {
            aggiungiArco(da);
        }
//</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Scrittura delle progressive">
        // They are written for a line already stored, so the new infrastructure is saved first;
        // the timetable interface gets them too.
        if (interfacciaOrario.salvaDatiComuniEOrario() != PersistenzaHelper.ErroreSalvataggioDatiComuniEnum.OK) {
            throw new Exception("infrastructure not saved");
        }
        // The same list is written to the database through con and set on the in-memory
        // infrastructure.
        LinkedList<DatiLineaProgressive> progressive = new LinkedList<>(getCambiProgressiva(righe));
        con.scriviProgressiveLinea(datiLinea.getID(), progressive);
        interfacciaOrario.getInfrastruttura().setProgressiveLinea(datiLinea.getID(), progressive);
//</editor-fold>

    }

    /** Adds the arc to the infrastructure and to the arcs a rollback removes. */
    private void aggiungiArco(DatiArco da) throws Exception {
        if (interfacciaOrario.getInfrastruttura().aggiungiArco(da) != Infrastruttura.ErroreCreazioneElementoInfra.OK) {
            throw new Exception("arc not added");
        }
        setNuoviArchi.add(da);
    }

    /**
     * Builds the progressive records for the line. The first record sits at point 0 of arc 1 with
     * the first row's new progressive and direction. A new record is added at each row whose
     * progressive changes value or whose direction flips, and it stores the arc number, the
     * distance into that arc, the new value and the direction.
     */
    private Collection<DatiLineaProgressive> getCambiProgressiva(LinkedList<RigaIVT> righe) {
        int progressivaArco = 1;
        boolean wasProgressivaCrescente = isProgressivaCrescente(righe, 0);
        DatiLineaProgressive dlp = new DatiLineaProgressive();
        dlp.kmCrescente = wasProgressivaCrescente;
        dlp.nuovaProgressiva = righe.getFirst().nuovaProgressiva;
        dlp.progressivaArco = progressivaArco;
        dlp.puntoCambioProgressiva = 0;
        LinkedList<DatiLineaProgressive> res = new LinkedList<>();
        res.add(dlp);
        Iterator<RigaIVT> it = righe.iterator();
        RigaIVT riga;
        int punto = 0;
        RigaIVT rigaPrec = it.next();
        int indice = 1;
        while (it.hasNext()) {
            riga = it.next();
            boolean progressivaCrescente = isProgressivaCrescente(righe, indice);
            // The distance grows like the arc length and returns to 0 at each locality, where the
            // arc number also rises. For example, a renumbering 800 into arc 1 gives the record
            // {arc 1, point 800}.
            punto += Math.abs(riga.progressiva - rigaPrec.nuovaProgressiva);
            if (riga.descrLocalita != null) {
                punto = 0;
                progressivaArco++;
            }
            if (!riga.progressiva.equals(riga.nuovaProgressiva) || wasProgressivaCrescente != progressivaCrescente) {
                dlp = new DatiLineaProgressive();
                dlp.kmCrescente = progressivaCrescente;
                dlp.nuovaProgressiva = riga.nuovaProgressiva;
                dlp.progressivaArco = progressivaArco;
                dlp.puntoCambioProgressiva = punto;
                res.add(dlp);
            }
            indice++;
            wasProgressivaCrescente = progressivaCrescente;
            rigaPrec = riga;
        }
        return res;
    }

    /**
     * Collects the distinct non-empty signal texts from both signal columns. Texts outside
     * setSegnaliInseribili go to the first set, and allowed texts with no known model go to the
     * second. On a read error it returns without adding to either set.
     */
    private void controllaSegnali(String fileNameIVT, Set<String> segnaliNonInseribili, Set<String> segnaliNonPresentiInTreno) {

        BufferedReader br = getReader(fileNameIVT);
        Set<String> setSegnali = new HashSet<>();
        try {
            String line;
            String[] split;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("//")) {
                    continue;
                }
                split = line.split("\t", -1);
                if (split.length <= colonnaSegnaleDir) {
                    continue;
                }
                String segnaleDir = split[colonnaSegnaleDir].trim();
                if (segnaleDir.isEmpty() == false) {
                    setSegnali.add(segnaleDir);
                }
                String segnaleInv = split[colonnaSegnaleInv].trim();
                if (segnaleInv.isEmpty() == false) {
                    setSegnali.add(segnaleInv);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                br.close();
            } catch (IOException ex) {
            }
        }
        for (String segnale : setSegnali) {
            if (segnale == null) {
                continue;
            }

            if (setSegnaliInseribili.contains(segnale) == false) {
                segnaliNonInseribili.add(segnale);
            } else {
                if (segnalePresenteInTreno(segnale) == false) {
                    segnaliNonPresentiInTreno.add(segnale);
                }
            }
        }
    }

    /**
     * Lists up to ten names, sorted with case ignored, one per line. When there are more, it adds
     * the eAltriN text with the remaining count, so 13 names give ten lines and the count 3.
     */
    private String daSetAListaMessaggio(Set<String> segnaliNonInseribili) {
        TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ts.addAll(segnaliNonInseribili);
        int i = 0;
        int max = 10;
        Iterator<String> it = ts.iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext() && i < max) {
            i++;
            String s = it.next();
            sb.append(s);
            sb.append("\n");
        }
        if (ts.size() > max) {
            sb.append(MessageFormat.format(testi.getString("ImportazioneIVT.eAltriN"), ts.size() - max));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Fills rows in order, so each missing value builds on the one just filled. For example, a
     * previous row at position 1000 with 10000, rising, gives 10250 at position 1250. The first
     * row is never filled.
     */
    private void controllaProgressive(LinkedList<RigaIVT> righe) {
        // Ricostruisce la progressiva delle righe che ne sono prive
        if (righe.isEmpty()) {
            return;
        }
        Iterator<RigaIVT> it = righe.iterator();
        RigaIVT rigaPrecedente = it.next();
        int indice = 1;
        while (it.hasNext()) {
            RigaIVT riga = it.next();
            if (riga.progressiva == null) {
                riga.progressiva = rigaPrecedente.progressiva + Math.abs(riga.posizione - rigaPrecedente.posizione) * (isProgressivaCrescente(righe, indice) ? 1 : -1);
                riga.nuovaProgressiva = riga.progressiva;
            }
            indice++;
            rigaPrecedente = riga;
        }
    }

    /**
     * Decides whether the progressive rises at a row. An index past the end counts as rising.
     * Otherwise the row's new progressive is compared with the next row that has a progressive.
     * Failing that, its progressive is compared with the nearest earlier new progressive, and
     * failing that, the earlier value is compared with the later one. Equal values count as
     * rising, and with no data it returns true.
     */
    private boolean isProgressivaCrescente(LinkedList<RigaIVT> righe, int indice) {
        if (indice >= righe.size()) {
            return true;
        }
        RigaIVT riga = righe.get(indice);

        int indicePrec;
        int indiceSucc;
        indicePrec = indice - 1;
        RigaIVT rigaPrec = indicePrec >= 0 ? righe.get(indicePrec) : null;
        while (indicePrec > 0 && rigaPrec.nuovaProgressiva == null) {
            indicePrec -= 1;
            rigaPrec = righe.get(indicePrec);
        }
        indiceSucc = indice + 1;
        RigaIVT rigaSucc = indiceSucc < righe.size() ? righe.get(indiceSucc) : null;
        if (indiceSucc < righe.size()) {
            while (indiceSucc < righe.size() - 1 && rigaSucc.progressiva == null) {
                rigaSucc = righe.get(indiceSucc);
                indiceSucc += 1;
            }
            // A search that ends on the last index counts as finding no following row.
            if (indiceSucc == righe.size() - 1) {
                rigaSucc = null;
            }
        }
        if (riga.nuovaProgressiva != null && rigaSucc != null) {
            return rigaSucc.progressiva >= riga.nuovaProgressiva;
        } else {
            if (riga.progressiva != null && rigaPrec != null) {
                return riga.progressiva >= rigaPrec.nuovaProgressiva;
            } else {
                if (rigaPrec != null && rigaSucc != null) {
                    return rigaSucc.progressiva >= rigaPrec.nuovaProgressiva;
                } else {
                    return true;
                }
            }
        }

    }

    /**
     * The first row's missing gradient, curve radius and tunnel become 0. Each later row takes its
     * missing values from the row before it, which is already filled, so a value carries forward
     * until a new one appears. For example, gradients 5, null, null, -2 become 5, 5, 5, -2.
     */
    private void eliminaBuchi(LinkedList<RigaIVT> righe) {
        if (righe.isEmpty()) {
            return;
        }
        RigaIVT riga;
        RigaIVT rigaPrec = righe.getFirst();
        if (rigaPrec.pendenza == null) {
            rigaPrec.pendenza = 0;
        }
        if (rigaPrec.raggioCurva == null) {
            rigaPrec.raggioCurva = 0;
        }
        if (rigaPrec.tunnel == null) {
            rigaPrec.tunnel = 0.;
        }
        // I valori mancanti vengono presi dalla riga precedente
        Iterator<RigaIVT> it = righe.iterator();
        // Skips the first row, which is already rigaPrec.
        riga = it.next();
        int nDir, nInv;
        while (it.hasNext()) {
            riga = it.next();
            if (riga.pendenza == null) {
                riga.pendenza = rigaPrec.pendenza;
            }
            if (riga.raggioCurva == null) {
                riga.raggioCurva = rigaPrec.raggioCurva;
            }
            if (riga.tunnel == null) {
                riga.tunnel = rigaPrec.tunnel;
            }
            // Ranks are carried forward only for the indexes present in both lists.
            nDir = Math.min(riga.ranghiDir.size(), rigaPrec.ranghiDir.size());
            for (int i = 0; i < nDir; i++) {
                if (riga.ranghiDir.get(i) == null) {
                    riga.ranghiDir.set(i, rigaPrec.ranghiDir.get(i));
                }
            }
            nInv = Math.min(riga.ranghiInv.size(), rigaPrec.ranghiInv.size());
            for (int i = 0; i < nInv; i++) {
                if (riga.ranghiInv.get(i) == null) {
                    riga.ranghiInv.set(i, rigaPrec.ranghiInv.get(i));
                }
            }
            rigaPrec = riga;
        }
    }

    /**
     * Deletes the arcs, the line and then the localities created by a failed import. Nothing
     * runs unless importaLineaIVT got as far as setting idLinea.
     */
    private void rollback() {
        if (idLinea != null) {
            if (setNuoviArchi != null && !setNuoviArchi.isEmpty()) {
                for (DatiArco da : setNuoviArchi) {
                    interfacciaOrario.getInfrastruttura().eliminaArco(da.idArco);
                }
            }
            interfacciaOrario.getInfrastruttura().eliminaLinea(idLinea);
            for (DatiLocalita dl : setNuoveLocalita) {
                interfacciaOrario.getInfrastruttura().eliminaLocalita(dl.idLocalita);
            }
        }
    }

    /**
     * Returns the position gap from the first row to the first row with a locality, as prefilled
     * in the start dialog. A list of at most one row gives 1, and a list with no locality gives
     * the gap from the first row to the last.
     */
    private int getDistanzaMinima(LinkedList<RigaIVT> righe) {
        if (righe.size() <= 1) {
            return 1;
        }
        for (RigaIVT riga : righe) {
            if (riga.descrLocalita != null) {
                return Math.abs(righe.getFirst().posizione - riga.posizione);
            }
        }
        return Math.abs(righe.getFirst().posizione - righe.getLast().posizione);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonDESC;
    private javax.swing.JButton jButtonIVTDir;
    private javax.swing.JButton jButtonIVTInv;
    private javax.swing.JButton jButtonImporta;
    private javax.swing.JComboBox<String> jComboBoxGestore;
    private javax.swing.JComboBox<String> jComboBoxTipoArco;
    private javax.swing.JComboBox<String> jComboBoxTipoCodice;
    private javax.swing.JComboBox<String> jComboBoxTipoLocalita;
    private javax.swing.JLabel jLabelManager;
    private javax.swing.JLabel jLabelTipoArco;
    private javax.swing.JLabel jLabelTipoCodice;
    private javax.swing.JLabel jLabelTipoLocalita;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTable jTable1;
    private javax.swing.JTable jTable2;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderDESC;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderIVTDir;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderIVTInv;
    // End of variables declaration//GEN-END:variables

}
