/*
 * Lets the user choose which parts of the current scenario to back up, then writes them as one
 * gzip-compressed XML document. The frame's check boxes are tied together by their item handlers
 * and checks(): choosing a section also selects, and locks, the sections the code links it to. The
 * OK handler refuses to go on while the timetable holds unsaved or unverified data, asks for a
 * target file and streams exportScenarioBackup into it. That static method walks the timetable
 * interface, plus some reads through a connector, and emits SAX events section by section, each
 * optional section guarded by its flag.
 */
package com.cymelia.importazioni.backup;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.DatiMatriceStazione;
import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.Posizione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCapacitaDeposito;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorrezioneCircolatoBinario;
import com.cymelia.strutture.DatiCorrezioneCircolatoLocalita;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiModelloManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTipiDiCarico;
import com.cymelia.strutture.DatiTipoAllungamento;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiSistemaTrazione;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.IntervalloTemporale;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * L'implementazione dell'esportazione XML dello scenario.
 */
public class EsportaScenarioXML extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {
    /**
     * The scenario window that opened this frame. It supplies the saved-values maps, the scenario
     * metadata used in the scenario element and the TrenoMain instance. Only the one-argument
     * constructor sets it, and close() and the OK handler both read it.
     */
    private TrenoBase trenoBase;
    /**
     * Taken from trenoBase in the constructor and handed to exportScenarioBackup, which builds its
     * connector from this object's connection.
     */
    private TrenoMain trenoMain;
    /**
     * Localized texts loaded in the constructor. Every label, title and message of the frame is
     * looked up here, so each key used below must exist in the bundle or the lookup throws
     * MissingResourceException.
     */
    private ResourceBundle testi;
    /**
     * Timetable access obtained from InterfacciaOrarioFactory with this frame as owner. close()
     * hands it back with releaseInterfacciaOrario under the same owner, so the acquire in the
     * constructor and the release in close() must stay paired.
     */
    private InterfacciaOrario interfacciaOrario;

    private JButton jButtonOK;
    /**
     * One check box per exportable section. The OK handler passes their selected states as the
     * flags of exportScenarioBackup, and checks() decides from those states which boxes the user
     * may still toggle.
     */
    private JCheckBox jCheckBoxAreeSim;
    private JCheckBox jCheckBoxCorridoi;
    private JCheckBox jCheckBoxInfrastrutturaBase;
    private JCheckBox jCheckBoxLayoutStazione;
    private JCheckBox jCheckBoxManovre;
    private JCheckBox jCheckBoxPeriodicita;
    private JCheckBox jCheckBoxRotabili;
    private JCheckBox jCheckBoxTempiTreni;
    private JCheckBox jCheckBoxTreni;
    private JLabel jLabel1;
    private JPanel jPanel1;

    /**
     * Crea una nuova form di esportazione con parametri preimpostati.
     */
    public EsportaScenarioXML() {
        // Only the components and the window icon are set up here. trenoBase, testi and
        // interfacciaOrario stay null, and the boxes and button keep the placeholder texts written
        // by initComponents.
        initComponents();
        this.setIconImage(TrenoMain.trenoNaming.getWindowIcon());
    }

    /**
     * Crea una nuova form di esportazione specificando la base.
     *
     * @param tb TrenoBase
     */
    public EsportaScenarioXML(TrenoBase tb) {
        // The two fields are set first. initComponents must then run before any of the setText
        // calls below, because it is the method that creates the components they change.
        this.trenoBase = tb;
        this.trenoMain = tb.trenoMain;
        initComponents();

        /* Leggo i testi internazionalizzati */
        try {
            // Loads the localized texts for TrenoMain.lingua. If the bundle cannot be found, or
            // its VersioneProgramma entry differs from TrenoMain.versioneProgramma, the whole
            // process ends with status 0 and no message. The bundle therefore has to carry the
            // exact version string of the running program.
            this.testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        /* Lettura valori salvati */
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("EsportaScenarioXML");

        // Replaces each placeholder text from initComponents with its localized one. Only the
        // bundle loading above sits inside the try, so a key missing here throws
        // MissingResourceException out of the constructor. The saved values read just above are
        // used after the timetable interface is acquired.
        jButtonOK.setText(testi.getString("Generic.OK"));
        setTitle(testi.getString("EsportaBackupScenario.titolo"));
        jCheckBoxInfrastrutturaBase.setText(testi.getString("EsportaBackupScenario.infrastrutturaBase"));
        jCheckBoxLayoutStazione.setText(testi.getString("EsportaBackupScenario.layoutStazione"));
        jCheckBoxAreeSim.setText(testi.getString("EsportaBackupScenario.areeSim"));
        jCheckBoxCorridoi.setText(testi.getString("EsportaBackupScenario.corridoi"));
        jCheckBoxRotabili.setText(testi.getString("EsportaBackupScenario.rotabili"));
        jCheckBoxPeriodicita.setText(testi.getString("EsportaBackupScenario.periodicita"));
        jCheckBoxTempiTreni.setText(testi.getString("EsportaBackupScenario.tempiTreni"));
        jCheckBoxTreni.setText(testi.getString("EsportaBackupScenario.treni"));
        jCheckBoxManovre.setText(testi.getString("EsportaBackupScenario.manovre"));

        // Acquires the timetable interface with this frame as owner, so close() can release it.
        // The frame position and size are then restored from the EsportaScenarioXML saved values,
        // the same map in which the OK handler keeps the last export directory.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        /* Ripristina posizione frame e dimensioni */
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content
     * of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // Generated form set-up. It creates every component before configuring any, sets the
        // initial selections and enabled states, wires the listeners and lays out the panel and
        // button. Both constructors depend on it having created all components before they touch
        // them.
        jLabel1 = new JLabel();
        jButtonOK = new JButton();
        jPanel1 = new JPanel();
        jCheckBoxManovre = new JCheckBox();
        jCheckBoxTreni = new JCheckBox();
        jCheckBoxPeriodicita = new JCheckBox();
        jCheckBoxRotabili = new JCheckBox();
        jCheckBoxCorridoi = new JCheckBox();
        jCheckBoxAreeSim = new JCheckBox();
        jCheckBoxLayoutStazione = new JCheckBox();
        jCheckBoxInfrastrutturaBase = new JCheckBox();
        jCheckBoxTempiTreni = new JCheckBox();

        jLabel1.setText("jLabel1"); // NOI18N

        // Closing the window does nothing by itself. The listener added below routes the request
        // to close(), which stores the frame geometry, releases the timetable interface and
        // disposes the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonOK.setText("jButton1"); // NOI18N
        // The OK button is the only path to the export; its handler reads every box at the moment
        // of the click.
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        // All nine boxes start selected. Five start disabled: treni, periodicità, rotabili, layout
        // stazione and infrastruttura base. These are exactly the boxes checks() disables when
        // everything is selected, so the initial state already matches what checks() would
        // produce.
        jCheckBoxManovre.setSelected(true);
        jCheckBoxManovre.setText("jcb Manovre"); // NOI18N
        // Item events fire both for user clicks and for programmatic setSelected calls that
        // actually change the state. The handlers below therefore trigger one another: selecting
        // manovre selects treni, which runs the treni handler.
        jCheckBoxManovre.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxManovreItemStateChanged(evt);
            }
        });

        jCheckBoxTreni.setSelected(true);
        jCheckBoxTreni.setText("jcb Treni"); // NOI18N
        jCheckBoxTreni.setEnabled(false);
        jCheckBoxTreni.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxTreniItemStateChanged(evt);
            }
        });

        jCheckBoxPeriodicita.setSelected(true);
        jCheckBoxPeriodicita.setText("jcb Periodicita"); // NOI18N
        // Periodicità and rotabili have no listener. Their state changes only through the user,
        // while they are enabled, or through the manovre and treni handlers, which select them.
        jCheckBoxPeriodicita.setEnabled(false);

        jCheckBoxRotabili.setSelected(true);
        jCheckBoxRotabili.setText("jcb Rotabili"); // NOI18N
        jCheckBoxRotabili.setEnabled(false);

        jCheckBoxCorridoi.setSelected(true);
        jCheckBoxCorridoi.setText("jcb Corridoi"); // NOI18N
        // Corridoi listens for action events instead of item events. It therefore reacts only to
        // user clicks; a programmatic setSelected on it would not run its handler.
        jCheckBoxCorridoi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxCorridoiActionPerformed(evt);
            }
        });

        jCheckBoxAreeSim.setSelected(true);
        jCheckBoxAreeSim.setText("jcb AreeSimulazione"); // NOI18N
        jCheckBoxAreeSim.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxAreeSimItemStateChanged(evt);
            }
        });

        jCheckBoxLayoutStazione.setSelected(true);
        jCheckBoxLayoutStazione.setText("jcb Layout Stazione"); // NOI18N
        jCheckBoxLayoutStazione.setEnabled(false);
        jCheckBoxLayoutStazione.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxLayoutStazioneItemStateChanged(evt);
            }
        });

        // Infrastruttura base has no listener of its own. Its enabled state is set only by
        // checks(), and its selection only by the user or by the handlers of the sections that
        // depend on it.
        jCheckBoxInfrastrutturaBase.setSelected(true);
        jCheckBoxInfrastrutturaBase.setText("jcb Infrastruttura base"); // NOI18N
        jCheckBoxInfrastrutturaBase.setEnabled(false);

        // Tempi treni has no listener, and no handler or checks() touches it. It stays enabled and
        // independent of every other box.
        jCheckBoxTempiTreni.setSelected(true);
        jCheckBoxTempiTreni.setText("jcb RH MRT"); // NOI18N

        // The panel stacks the boxes vertically in this order: infrastruttura base, layout
        // stazione, aree simulazione, corridoi, rotabili, periodicità, tempi treni, treni,
        // manovre. A fixed 100-pixel gap follows them on the right.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jCheckBoxCorridoi).addComponent(jCheckBoxAreeSim).addComponent(jCheckBoxInfrastrutturaBase).addComponent(jCheckBoxLayoutStazione).addComponent(jCheckBoxManovre).addComponent(jCheckBoxRotabili).addComponent(jCheckBoxPeriodicita).addComponent(jCheckBoxTreni).addComponent(jCheckBoxTempiTreni)).addGap(100, 100, 100)));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(jCheckBoxInfrastrutturaBase).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCheckBoxLayoutStazione).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCheckBoxAreeSim).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCheckBoxCorridoi).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCheckBoxRotabili).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCheckBoxPeriodicita).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCheckBoxTempiTreni).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCheckBoxTreni).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCheckBoxManovre).addContainerGap(-1, Short.MAX_VALUE)));

        // The content pane holds the bordered panel above the OK button. The frame is not
        // resizable, so the size computed by pack() is the final one, apart from the geometry
        // restored by SalvataggiFrame.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(jButtonOK).addGap(0, 0, Short.MAX_VALUE))).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonOK).addContainerGap()));

        pack();
    }// </editor-fold>                        

    /**
     * Runs the whole export for the chosen sections. It stops with a warning while the timetable
     * holds modified common data or timetable changes, or fails its pre-save verification.
     * Otherwise it asks for a target file, streams exportScenarioBackup into a gzip file and
     * closes the frame. Every refusal or failure shows a warning and leaves the frame open, so the
     * user can retry.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // A click on a disabled button ends the handler at once, before any check or dialog.
        if (!this.jButtonOK.isEnabled()) {
            return;
        }
        /* Controllo se l'orario in memoria è salvato, e se è coerente. */
        if (interfacciaOrario.isDatiComuniModificati() || interfacciaOrario.isOrarioModificato()) {
            // Either kind of unsaved change blocks the export with the orarioNonSalvato warning;
            // nothing is written and no file is asked for.
            TrenoOptionPane.showMessageDialog(this, testi.getString("EsportaBackupScenario.orarioNonSalvato"), "",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Runs the common data's pre-save verification. A false result blocks the export with the
        // orarioConProblemi warning before the file chooser appears.
        if (!interfacciaOrario.getDatiComuni().verificaPreSalvataggio()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("EsportaBackupScenario.orarioConProblemi"), "",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        /* Preparo la finestra di scelta nome del file */
        JFileChooser jfc = new JFileChooser();
        // The chooser is a save dialog for a single file only, offering just the .scenarioBackup
        // filter because the accept-all filter is removed.
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        SimpleFilter filter = new SimpleFilter(".scenarioBackup");
        jfc.setFileFilter(filter);
        /* Recupero l'ultimo path usato */
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("EsportaScenarioXML");
        // Starts in the directory stored by the last export through this frame, when there is one.
        // The stored value is cast to File, so whatever is kept under Directory must be a File.
        if (valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }
        /* Mostro la finestra */
        int response = jfc.showSaveDialog(this);
        // Cancel, closing the dialog or a chooser error all end the handler without writing
        // anything and without storing a directory.
        if (response != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String f = jfc.getSelectedFile().getPath();
        // Adds the extension when the chosen name lacks it. For example, rete becomes
        // rete.scenarioBackup, while rete.scenarioBackup is kept as it is. The test is
        // case-sensitive, so rete.SCENARIOBACKUP receives a second extension.
        if (!f.endsWith(".scenarioBackup")) {
            f += ".scenarioBackup";
        }
        /* Salvo il path */
        valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        try {
            // The file stream is wrapped in a gzip compressor, so the file on disk holds
            // compressed XML. The gzip stream is closed before the file stream, which lets it
            // finish its compressed data before the file is closed.
            FileOutputStream fos = new FileOutputStream(f);
            GzipCompressorOutputStream gzos = new GzipCompressorOutputStream(fos);
            // Each box's current selection becomes one export flag. A disabled box still passes
            // its selected state, so a locked section is exported whenever it is selected.
            exportScenarioBackup(trenoMain, trenoBase, interfacciaOrario, gzos, jCheckBoxRotabili.isSelected(),
                    jCheckBoxInfrastrutturaBase.isSelected(), jCheckBoxLayoutStazione.isSelected(),
                    jCheckBoxCorridoi.isSelected(), jCheckBoxTempiTreni.isSelected(), jCheckBoxTreni.isSelected(),
                    jCheckBoxPeriodicita.isSelected(), jCheckBoxManovre.isSelected(), jCheckBoxAreeSim.isSelected());
            gzos.close();
            fos.close();
        } catch (IOException ex) {
            // Only opening, compressing or closing the file can raise IOException here.
            // exportScenarioBackup declares no checked exception and passes on its failures as
            // unchecked ones, which land in the next catch. This branch logs the error and shows
            // its text.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            TrenoOptionPane.showMessageDialog(this, ex.toString(), "", JOptionPane.WARNING_MESSAGE);
            return;
        } catch (Exception e) {
            // Any failure of the export itself, of whatever type, shows the same localized
            // nullPointerException message. The frame stays open and the partly written file
            // remains on disk.
            TrenoOptionPane.showMessageDialog(this, testi.getString("EsportaBackupScenario.nullPointerException"), "",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // After a complete export the completion message appears, and close() then stores the
        // geometry and releases the timetable interface.
        TrenoOptionPane.showMessageDialog(this, testi.getString("EsportaBackupScenario.finito"), 3);
        close();
    }

    /**
     * Selecting manovre also selects infrastruttura base, layout stazione, rotabili, periodicità
     * and treni. Selecting treni and layout here runs their own handlers whenever their state
     * actually changes. Clearing manovre clears nothing else, but checks() then re-enables the
     * treni box so the user can clear it too.
     */
    private void jCheckBoxManovreItemStateChanged(ItemEvent evt) {
        if (this.jCheckBoxManovre.isSelected()) {
            this.jCheckBoxInfrastrutturaBase.setSelected(true);
            this.jCheckBoxLayoutStazione.setSelected(true);
            this.jCheckBoxRotabili.setSelected(true);
            this.jCheckBoxPeriodicita.setSelected(true);
            this.jCheckBoxTreni.setSelected(true);
        }
        this.checks();
    }

    /**
     * Selecting treni pulls in infrastruttura base, layout stazione, rotabili and periodicità, and
     * checks() then locks the last three. Clearing treni leaves all four selected. Rotabili,
     * periodicità and layout become enabled again, while infrastruttura base stays locked as long
     * as layout stazione is selected.
     */
    private void jCheckBoxTreniItemStateChanged(ItemEvent evt) {
        if (this.jCheckBoxTreni.isSelected()) {
            this.jCheckBoxInfrastrutturaBase.setSelected(true);
            this.jCheckBoxLayoutStazione.setSelected(true);
            this.jCheckBoxRotabili.setSelected(true);
            this.jCheckBoxPeriodicita.setSelected(true);
        }
        this.checks();
    }

    /**
     * Here checks() runs before infrastruttura base is selected. The order does not matter,
     * because checks() reads the corridoi box itself for the infrastruttura decision, and
     * selecting infrastruttura base fires no handler. A selected corridoi box thus forces
     * infrastruttura base on and leaves it disabled.
     */
    private void jCheckBoxCorridoiActionPerformed(ActionEvent evt) {
        this.checks();
        if (this.jCheckBoxCorridoi.isSelected()) {
            this.jCheckBoxInfrastrutturaBase.setSelected(true);
        }

    }

    /**
     * Selecting layout stazione forces infrastruttura base on. checks() then keeps infrastruttura
     * base disabled while layout stays selected; clearing layout frees it only when corridoi, aree
     * simulazione and treni are also cleared.
     */
    private void jCheckBoxLayoutStazioneItemStateChanged(ItemEvent evt) {
        if (this.jCheckBoxLayoutStazione.isSelected()) {
            this.jCheckBoxInfrastrutturaBase.setSelected(true);
        }
        this.checks();
    }

    /**
     * Same pattern as corridoi: checks() first, then infrastruttura base is selected. checks()
     * reads the aree simulazione box itself, so infrastruttura base ends up selected and disabled
     * either way.
     */
    private void jCheckBoxAreeSimItemStateChanged(ItemEvent evt) {
        this.checks();
        if (this.jCheckBoxAreeSim.isSelected()) {
            this.jCheckBoxInfrastrutturaBase.setSelected(true);
        }
    }

    /**
     * Closing the window goes through close(), so the same clean-up runs as after a successful
     * export.
     */
    private void formWindowClosing(WindowEvent evt) {
        this.close();
    }

    /**
     * Ends the frame. closeTrenoFrame runs first. Then the frame geometry is stored in the
     * EsportaScenarioXML saved values, the timetable interface acquired in the constructor is
     * released for this owner, and the window is disposed. Both window closing and a successful
     * export come here.
     */
    @Override
    public void close() {
        super.closeTrenoFrame();
        /* Memorizza posizione frame e dimensioni */
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("EsportaScenarioXML");
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }

    /**
     * Recomputes which boxes the user may toggle from the current selections; it changes enabled
     * states only, never selections. Treni is locked while manovre is selected. Periodicità,
     * rotabili and layout stazione are locked while treni is selected. Example: with manovre
     * cleared and treni still selected, treni becomes enabled but those three stay disabled.
     */
    private void checks() {
        this.jCheckBoxTreni.setEnabled(!this.jCheckBoxManovre.isSelected());
        this.jCheckBoxPeriodicita.setEnabled(!this.jCheckBoxTreni.isSelected());
        this.jCheckBoxRotabili.setEnabled(!this.jCheckBoxTreni.isSelected());
        this.jCheckBoxLayoutStazione.setEnabled(!this.jCheckBoxTreni.isSelected());
        // L'infrastruttura base resta obbligatoria finché una delle sezioni che la richiedono è selezionata
        this.jCheckBoxInfrastrutturaBase.setEnabled(!(this.jCheckBoxLayoutStazione.isSelected()
                || this.jCheckBoxCorridoi.isSelected() || this.jCheckBoxAreeSim.isSelected()
                || this.jCheckBoxTreni.isSelected()));
    }

    /**
     * Esportazione effettiva dell'orario
     * <p>
     *
     * @param trenoMain il main application object (connessione al database)
     * @param trenoBase la finestra chiamante
     * @param interfacciaOrario la memoria
     * @param out lo stream in cui scrivere lo scenario esportato
     * @param esportaRotabili indica se occorre esportare i rotabili
     * @param esportaInfrastrutturaBase indica se occorre esportare le informazioni sull'infrastruttura base (localita,
     * linee, archi, depositi)
     * @param esportaLayoutStazione indica se occorre esportare la mappa stazione
     * @param esportaCorridoi indica se occorre esportare i corridoi
     * @param esportaTempiTreni indica se occorre esportare i dati relativi ai tempi dei treni (ore di punta, tempi di
     * sosta minimi)
     * @param esportaTreni indica se occorre esportare i treni
     * @param esportaPeriodicita indica se occorre esportare i tipi periodicità (definizioni di periodicità)
     * @param esportaManovre indica se occorre esportare le corrispondenze e le manovre relative
     * @param esportaAreeSim indica se occorre esportare le zone e le aree di simulazione
     */
    public static void exportScenarioBackup(TrenoMain trenoMain, TrenoBase trenoBase,
            InterfacciaOrario interfacciaOrario, OutputStream out, boolean esportaRotabili,
            boolean esportaInfrastrutturaBase, boolean esportaLayoutStazione, boolean esportaCorridoi,
            boolean esportaTempiTreni, boolean esportaTreni, boolean esportaPeriodicita, boolean esportaManovre,
            boolean esportaAreeSim) {

        // Produces one XML document in out through SAX events, writing each element as it goes.
        // Sections follow a fixed order: header, scenario, datiComuni, then rotabili, base
        // infrastructure, depot capacities, layout, corridors, train times, collections,
        // periodicity, families and trains, connections and simulation areas. The connector built
        // on trenoMain's connection and the scenario id serves the reads not done through
        // interfacciaOrario. out is not closed here; the caller closes it.
        try {
            // Impostazione connettore nell'ottica del progettoscenario richiesto
            DBConnector con = new DBConnector(trenoMain.connection, trenoBase.datiScenario.idScenario);
            // Ids of the arcs written in the archi section. It is filled only when
            // esportaInfrastrutturaBase is true, and later it only decides console messages about
            // route arcs absent from it. With the infrastructure section off the set stays empty,
            // so every route arc is reported.
            Set<Integer> archiPresenti = new HashSet<>();
            /* Impostazione transformer */
            StreamResult streamResult = new StreamResult(new BufferedWriter(
                    new OutputStreamWriter(out, "UTF-8")));
            // With no stylesheet, the TransformerHandler copies the events unchanged to the stream
            // result. Each startElement/endElement pair below becomes one tag pair in the output,
            // and an element with no children comes out empty.
            SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
            // SAXTransformerFactory in XML > newTransformerHandler
            TransformerHandler th = tf.newTransformerHandler();
            Transformer serializer = th.getTransformer();
            // The declared encoding matches the UTF-8 writer built above; the two must name the
            // same encoding or the declaration would disagree with the bytes. The XML declaration
            // is kept, and indentation is on, with a vendor property asking for four spaces per
            // level.
            serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            /* Setting dei contenuti e dichiarazione del tipo */
            th.setResult(streamResult);
            // From here on, one AttributesImpl is reused for every element. Each element clears it
            // before adding its attributes. A parent's attributes are consumed by its
            // startElement, so clearing before writing the children works; a missing clear would
            // carry the previous element's attributes into the next one.
            th.startDocument();
            // Scrittura commento in testa al file
            AttributesImpl atts = new AttributesImpl();
            // The header comment comes from TrenoMain.trenoNaming. A platform line separator
            // follows as character data, so the root element starts on its own line.
            String header = TrenoMain.trenoNaming.getExtendedXMLCopyrights();
            th.comment(header.toCharArray(), 0, header.length());
            th.characters(System.lineSeparator().toCharArray(), 0, System.lineSeparator().length());
            // Scrittura dell'elemento "treno" (tag iniziale)
            atts.clear();
            // The root element carries the program version and a fixed subVersion of 0. Every
            // other section is nested inside it until the closing endElement before endDocument.
            atts.addAttribute("", "", "version", "CDATA", TrenoMain.versioneProgramma);
            atts.addAttribute("", "", "subVersion", "CDATA", Integer.toString(0));
            th.startElement("", "", "treno", atts);
            // Salvataggio descrizione (utile)
            atts.clear();
            // The scenario element holds only attributes. The three dates are written as the long
            // returned by getTime(). Start and end appear a second time formatted with ddMMyyyy,
            // eight digits with the day first. The commento attribute is left out when null, and
            // the other attributes are always added.
            atts.addAttribute("", "", "descrizione", "CDATA", trenoBase.datiScenario.descrizione);
            atts.addAttribute("", "", "hashCodeScenario", "CDATA", trenoBase.datiScenario.hashCodeScenario);
            atts.addAttribute("", "", "dataCreazione", "CDATA", Long.toString(trenoBase.datiScenario.dataCreazione.getTime()));
            atts.addAttribute("", "", "datainizio", "CDATA", Long.toString(trenoBase.datiScenario.dataInizio.getTime()));
            atts.addAttribute("", "", "datafine", "CDATA", Long.toString(trenoBase.datiScenario.dataFine.getTime()));
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            atts.addAttribute("", "", "datainizioformattata", "CDATA", sdf.format(trenoBase.datiScenario.dataInizio));
            atts.addAttribute("", "", "datafineformattata", "CDATA", sdf.format(trenoBase.datiScenario.dataFine));
            if (trenoBase.datiScenario.commento != null) {
                atts.addAttribute("", "", "commento", "CDATA", trenoBase.datiScenario.commento);
            }
            th.startElement("", "", "scenario", atts);
            th.endElement("", "", "scenario");
            // Scrittura di datiComuni (tag iniziale)
            atts.clear();
            // datiComuni is written whatever the flags: code types, station load factors, location
            // types, arc types, managers, train categories, ranks, traction systems, load types,
            // composition parts, compositions and lengthening types, in that order.
            th.startElement("", "", "datiComuni", atts);
            // Scrittura di DatiComuni
            // Scrittura di i tipi di codice disponibili
            atts.clear();
            th.startElement("", "", "tipiCodice", atts);
            // The code-type list is kept for reuse. Each type, manager, category, rank, traction
            // system, part and composition below writes one nomi child per code type with a
            // non-null description. Example: with code types 1 and 2 and a description only for 2,
            // a single nomi with idtipocodice 2 is written.
            List<IDatiTipoCodice> tipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
            for (IDatiTipoCodice dtc : tipiCodice) {
                atts.clear();
                atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                atts.addAttribute("", "", "descrizionecodice", "CDATA", dtc.getDescrizione());
                atts.addAttribute("", "", "obbligatorio", "CDATA", Boolean.toString(dtc.isObbligatorio()));
                // railMLRegister appears only for code types that have a register. id, descrizione
                // and obbligatorio are always written.
                if (dtc.getRegister() != null) {
                    atts.addAttribute("", "", "railMLRegister", "CDATA", dtc.getRegister());
                }
                th.startElement("", "", "tipoCodice", atts);
                th.endElement("", "", "tipoCodice");
            }
            th.endElement("", "", "tipiCodice");
            atts.clear();
            th.startElement("", "", "listaStationLoadFactor", atts);
            // Station load factors carry only their id and description. Locations and minimum
            // dwell times later refer to them by id.
            for (IDatiStationLoadFactor dslf : interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor()) {
                atts.clear();
                atts.addAttribute("", "", "idStationLoadFactor", "CDATA", Integer.toString(dslf.getID()));
                atts.addAttribute("", "", "descrizione", "CDATA", dslf.getDescrizione());
                th.startElement("", "", "stationLoadFactor", atts);
                th.endElement("", "", "stationLoadFactor");
            }
            th.endElement("", "", "listaStationLoadFactor");
            // Scrittura dei tipi di località disponibili
            atts.clear();
            th.startElement("", "", "tipiLocalita", atts);
            // Location types come in the order getTipiDiLocalitaOrdinati returns. tipo is written
            // through toString without a check, so every location type must have one. The arc type
            // below, by contrast, omits tipo when it is null.
            for (IDatiTipoDiLocalita dtdl : interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
                atts.clear();
                atts.addAttribute("", "", "idtipo", "CDATA", Integer.toString(dtdl.getID()));
                // A type without a font has no carattere, which the reader takes as none.
                if (dtdl.getCarattere() != null) {
                    atts.addAttribute("", "", "carattere", "CDATA", dtdl.getCarattere());
                }
                atts.addAttribute("", "", "tipo", "CDATA", dtdl.getTipo().toString());
                th.startElement("", "", "tipolocalita", atts);
                for (IDatiTipoCodice dtc : tipiCodice) {
                    if (dtdl.getDescrizione(dtc) != null) {
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                        atts.addAttribute("", "", "descrizione", "CDATA", dtdl.getDescrizione(dtc));
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                }
                th.endElement("", "", "tipolocalita");
            }
            th.endElement("", "", "tipiLocalita");
            // Scrittura dei tipi di arco disponibili
            atts.clear();
            th.startElement("", "", "tipiArco", atts);
            for (IDatiTipoDiArco dtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()) {
                atts.clear();
                atts.addAttribute("", "", "idtipo", "CDATA", Integer.toString(dtda.getID()));
                // The colour is converted by DatiTipoDiArco.daColoreAStringa and always written.
                // The tipo attribute is left out when the arc type has none.
                String colore = DatiTipoDiArco.daColoreAStringa(dtda.getColore());
                atts.addAttribute("", "", "colore", "CDATA", colore);
                if (dtda.getTipo() != null) {
                    atts.addAttribute("", "", "tipo", "CDATA", dtda.getTipo().toString());
                }
                th.startElement("", "", "tipoarco", atts);
                for (IDatiTipoCodice dtc : tipiCodice) {
                    if (dtda.getDescrizione(dtc) != null) {
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                        atts.addAttribute("", "", "descrizione", "CDATA", dtda.getDescrizione(dtc));
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                }
                th.endElement("", "", "tipoarco");
            }
            th.endElement("", "", "tipiArco");
            // Scrittura dei gestori disponibili
            atts.clear();
            th.startElement("", "", "gestori", atts);
            for (IDatiGestore dg : interfacciaOrario.getDatiComuni().getGestori().leggiGestoriOrdinati()) {
                atts.clear();
                atts.addAttribute("", "", "idgestore", "CDATA", Integer.toString(dg.getID()));
                // gestoreInfrastruttura comes from isIM and operatoreFerroviario from isTOC, as
                // two separate boolean attributes. The colour is optional and converted through
                // DatiCategoriaTreno.daColoreAStringa.
                atts.addAttribute("", "", "gestoreInfrastruttura", "CDATA", Boolean.toString(dg.isIM()));
                atts.addAttribute("", "", "operatoreFerroviario", "CDATA", Boolean.toString(dg.isTOC()));
                if (dg.getColore() != null) {
                    atts.addAttribute("", "", "colore", "CDATA", DatiCategoriaTreno.daColoreAStringa(dg.getColore()));
                }
                th.startElement("", "", "gestore", atts);
                for (IDatiTipoCodice dtc : tipiCodice) {
                    if (dg.getDescrizione(dtc) != null) {
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                        atts.addAttribute("", "", "descrizione", "CDATA", dg.getDescrizione(dtc));
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                }
                th.endElement("", "", "gestore");
            }
            th.endElement("", "", "gestori");
            // Scrittura delle categorie dei treni disponibili
            atts.clear();
            th.startElement("", "", "categorietreni", atts);
            for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                atts.clear();
                // Categories are keyed by idClassificaTreno, the name families, minimum dwell
                // times and peak hours use later. Colour, merci and vuoto are always written.
                atts.addAttribute("", "", "idClassificaTreno", "CDATA", Integer.toString(dct.getID()));
                String colore = DatiCategoriaTreno.daColoreAStringa(dct.getColore());
                atts.addAttribute("", "", "colore", "CDATA", colore);
                atts.addAttribute("", "", "merci", "CDATA", Boolean.toString(dct.isMerci()));
                atts.addAttribute("", "", "vuoto", "CDATA", Boolean.toString(dct.isVuoto()));
                th.startElement("", "", "categoriatreni", atts);
                for (IDatiTipoCodice dtc : tipiCodice) {
                    if (dct.getDescrizione(dtc) != null) {
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                        atts.addAttribute("", "", "descrizione", "CDATA", dct.getDescrizione(dtc));
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                }
                th.endElement("", "", "categoriatreni");
            }
            th.endElement("", "", "categorietreni");
            // Scrittura dei ranghi disponibili
            atts.clear();
            th.startElement("", "", "ranghi", atts);
            for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
                atts.clear();
                // Ranks carry an id and a UUID. Compositions and composition changes later refer
                // to them through idRango.
                atts.addAttribute("", "", "idrango", "CDATA", Integer.toString(dr.getID()));
                atts.addAttribute("", "", "UUID", "CDATA", dr.getUUID());
                th.startElement("", "", "rango", atts);
                for (IDatiTipoCodice dtc : tipiCodice) {
                    if (dr.getDescrizione(dtc) != null) {
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                        atts.addAttribute("", "", "descrizione", "CDATA", dr.getDescrizione(dtc));
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                }
                th.endElement("", "", "rango");
            }
            th.endElement("", "", "ranghi");
            // Scrittura dei sistemi di trazione disponibili
            atts.clear();
            th.startElement("", "", "sistemiTrazione", atts);
            for (IDatiSistemaTrazione dst : interfacciaOrario.getDatiComuni().getSistemiTrazione().getSistemiTrazioneOrdinati()) {
                atts.clear();
                // The traction colour goes through the arc-type converter, while manager and
                // category colours use DatiCategoriaTreno's.
                atts.addAttribute("", "", "idSistemaTrazione", "CDATA", Integer.toString(dst.getID()));
                atts.addAttribute("", "", "UUID", "CDATA", dst.getUUID());
                atts.addAttribute("", "", "colore", "CDATA", DatiTipoDiArco.daColoreAStringa(dst.getColore()));
                th.startElement("", "", "sistemaTrazione", atts);
                for (IDatiTipoCodice dtc : tipiCodice) {
                    if (dst.getDescrizione(dtc) != null) {
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                        atts.addAttribute("", "", "descrizione", "CDATA", dst.getDescrizione(dtc));
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                }
                th.endElement("", "", "sistemaTrazione");
            }
            th.endElement("", "", "sistemiTrazione");
            // Scrittura dei tipi di carico disponibili
            atts.clear();
            th.startElement("", "", "tipiDiCarico", atts);
            // Load types are read through the connector instead of the timetable interface.
            // descrizione and unitaDiMisura are written without a null check.
            for (DatiTipiDiCarico dtc : con.leggiTipiDiCarico()) {
                atts.clear();
                atts.addAttribute("", "", "idTipoDiCarico", "CDATA", Integer.toString(dtc.idTipoDiCarico));
                atts.addAttribute("", "", "descrizione", "CDATA", dtc.descrizione);
                atts.addAttribute("", "", "unitaDiMisura", "CDATA", dtc.unitaDiMisura);
                atts.addAttribute("", "", "idGrandezza", "CDATA", Integer.toString(dtc.getIDGrandezza()));
                th.startElement("", "", "tipoDiCarico", atts);
                th.endElement("", "", "tipoDiCarico");
            }
            th.endElement("", "", "tipiDiCarico");
            // Scrittura delle parti di composizione disponibili
            atts.clear();
            // The count attribute is the size of the same list the loop below fetches again. Both
            // calls must return the same elements for count to match the children written.
            atts.addAttribute("", "", "count", "CDATA", Integer.toString(
                    interfacciaOrario.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate().size()));
            th.startElement("", "", "partiDiComposizione", atts);
            for (IDatiParteComposizione dpc : interfacciaOrario.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate()) {
                atts.clear();
                atts.addAttribute("", "", "idParteComposizione", "CDATA", Integer.toString(dpc.getID()));
                // vehicleCategory is written by enum name and only when present. The part's names
                // follow as nomi children.
                if (dpc.getVehicleCategory() != null) {
                    atts.addAttribute("", "", "vehicleCategory", "CDATA", dpc.getVehicleCategory().name());

                }
                th.startElement("", "", "parteDiComposizione", atts);
                for (IDatiTipoCodice dtc : tipiCodice) {
                    if (dpc.getDescrizione(dtc) != null) {
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                        atts.addAttribute("", "", "descrizione", "CDATA", dpc.getDescrizione(dtc));
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                }
                th.endElement("", "", "parteDiComposizione");
            }
            th.endElement("", "", "partiDiComposizione");
            // Scrittura delle composizioni tipiche (modelli ed elementi) disponibili
            atts.clear();
            atts.addAttribute("", "", "count", "CDATA", Integer.toString(
                    interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().size()));
            th.startElement("", "", "composizioni", atts);
            // Compositions follow the order of getComposizioniOrdinatePerSeriale, with their count
            // written first.
            for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
                atts.clear();
                atts.addAttribute("", "", "idComposizione", "CDATA", Integer.toString(dc.getID()));
                atts.addAttribute("", "", "UUID", "CDATA", dc.getUUID());
                // Each measure that is present is written twice: rounded to an int under the plain
                // name, and in full under the same name with a D suffix. Example: a length of 12.6
                // gives lunghezza=13 and lunghezzaD=12.6; 12.5 gives 13, because Math.round rounds
                // halves up. Absent values add neither attribute.
                if (dc.getLunghezza() != null) {
                    atts.addAttribute("", "", "lunghezza", "CDATA", Integer.toString((int) Math.round(dc.getLunghezza())));
                    atts.addAttribute("", "", "lunghezzaD", "CDATA", Double.toString(dc.getLunghezza()));
                }
                if (dc.getGestore() != null) {
                    atts.addAttribute("", "", "idGestore", "CDATA", Integer.toString(dc.getGestore().getID()));
                }
                if (dc.getTempoMinimoDiInversione() != null) {
                    atts.addAttribute("", "", "tempoMinimoDiInversione", "CDATA", dc.getTempoMinimoDiInversione().toString());
                }
                if (dc.getVelocitaMassima() != null) {
                    atts.addAttribute("", "", "velocitaMassima", "CDATA", Integer.toString((int) Math.round(dc.getVelocitaMassima())));
                    atts.addAttribute("", "", "velocitaMassimaD", "CDATA", Double.toString(dc.getVelocitaMassima()));
                }
                if (dc.getTara() != null) {
                    atts.addAttribute("", "", "tara", "CDATA", Integer.toString((int) Math.round(dc.getTara())));
                    atts.addAttribute("", "", "taraD", "CDATA", Double.toString(dc.getTara()));
                }
                if (dc.getPesoLordo() != null) {
                    atts.addAttribute("", "", "pesoLordo", "CDATA", Integer.toString((int) Math.round(dc.getPesoLordo())));
                    atts.addAttribute("", "", "pesoLordoD", "CDATA", Double.toString(dc.getPesoLordo()));
                }
                if (dc.getPesoRimorchiato() != null) {
                    atts.addAttribute("", "", "pesoRimorchiato", "CDATA", Integer.toString((int) Math.round(dc.getPesoRimorchiato())));
                    atts.addAttribute("", "", "pesoRimorchiatoD", "CDATA", Double.toString(dc.getPesoRimorchiato()));
                }
                if (dc.getPesoFrenatoPercentuale() != null) {
                    atts.addAttribute("", "", "bwp", "CDATA", Integer.toString((int) Math.round(dc.getPesoFrenatoPercentuale())));
                    atts.addAttribute("", "", "bwpD", "CDATA", Double.toString(dc.getPesoFrenatoPercentuale()));
                }
                if (dc.getPostiASedere() != null) {
                    atts.addAttribute("", "", "postiASedere", "CDATA", dc.getPostiASedere().toString());
                }
                if (dc.getPostiInPiedi() != null) {
                    atts.addAttribute("", "", "postiInPiedi", "CDATA", dc.getPostiInPiedi().toString());
                }
                // idRango is written without a null check, so every composition must have a rank.
                atts.addAttribute("", "", "idRango", "CDATA", Integer.toString(dc.getRango().getID()));
                th.startElement("", "", "composizione", atts);
                for (IDatiTipoCodice dtc : tipiCodice) {
                    if (dc.getDescrizione(dtc) != null) {
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", Integer.toString(dtc.getID()));
                        atts.addAttribute("", "", "descrizione", "CDATA", dc.getDescrizione(dtc));
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                }
                // After its names, each composition lists only the ids of its parts. The parts
                // themselves were written in partiDiComposizione above, which is why that section
                // comes first.
                for (IDatiParteComposizione dpc : dc.getPartiComposizione()) {
                    atts.clear();
                    atts.addAttribute("", "", "idParteComposizione", "CDATA", Integer.toString(dpc.getID()));
                    th.startElement("", "", "parteComposizione", atts);
                    th.endElement("", "", "parteComposizione");
                }
                th.endElement("", "", "composizione");
            }
            th.endElement("", "", "composizioni");
            // Scrittura dei tipi di allungamento disponibili
            atts.clear();
            th.startElement("", "", "tipiallungamento", atts);
            // Lengthening types are read through the connector. Each one carries both flags, for
            // running-time and for dwell lengthening.
            for (DatiTipoAllungamento dta : con.leggiTipiAllungamento()) {
                atts.clear();
                atts.addAttribute("", "", "idTipoAllungamento", "CDATA", Integer.toString(dta.idTipoAllungamento));
                atts.addAttribute("", "", "isAllungamentoPercorrenza", "CDATA", Boolean.toString(dta.isAllungamentoPercorrenza));
                atts.addAttribute("", "", "isAllungamentoSoste", "CDATA", Boolean.toString(dta.isAllungamentoSoste));
                atts.addAttribute("", "", "descrizione", "CDATA", dta.descrizione);
                th.startElement("", "", "tipoallungamento", atts);
                th.endElement("", "", "tipoallungamento");
            }
            th.endElement("", "", "tipiallungamento");
            // Chiusura datiComuni
            th.endElement("", "", "datiComuni");
            // Stampa dei dati dei rotabili
            if (esportaRotabili) {
                // count is the size of the rolling-stock list, which the loop fetches again. Each
                // item refers to its composition part by id, so getParteComposizione must not be
                // null.
                atts.clear();
                atts.addAttribute("", "", "count", "CDATA",
                        Integer.toString(interfacciaOrario.getRotabili().getRotabiliOrdinati().size()));
                th.startElement("", "", "rotabili", atts);
                for (IDatiRotabile dr : interfacciaOrario.getRotabili().getRotabiliOrdinati()) {
                    atts.clear();
                    atts.addAttribute("", "", "idRotabile", "CDATA", Integer.toString(dr.getID()));
                    atts.addAttribute("", "", "idParteComposizione", "CDATA",
                            Integer.toString(dr.getParteComposizione().getID()));
                    atts.addAttribute("", "", "descrizione", "CDATA", dr.getDescrizione());
                    th.startElement("", "", "rotabile", atts);
                    th.endElement("", "", "rotabile");
                }
                th.endElement("", "", "rotabili");
            }
            // Informazioni di base sull'infrastruttura
            if (esportaInfrastrutturaBase) {
                // Rappresentazione delle localita
                atts.clear();
                // Locations come from the map values, in whatever order the map yields them. count
                // is the number of map entries.
                atts.addAttribute("", "", "count", "CDATA",
                        Integer.toString(interfacciaOrario.getInfrastruttura().mapLocalita().size()));
                th.startElement("", "", "localita", atts);
                for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                    atts.clear();
                    atts.addAttribute("", "", "idlocalita", "CDATA", Integer.toString(dl.idLocalita));
                    atts.addAttribute("", "", "UUID", "CDATA", dl.uuid);
                    atts.addAttribute("", "", "idtipo", "CDATA", Integer.toString(dl.getTipo().getID()));
                    atts.addAttribute("", "", "idStationLoadFactor", "CDATA", Integer.toString(dl.getStationLoadFactor().getID()));
                    atts.addAttribute("", "", "idgestore", "CDATA", Integer.toString(dl.idGestore));
                    // Latitude and longitude are independent: either can appear without the other.
                    if (dl.latitudine != null) {
                        atts.addAttribute("", "", "latitudine", "CDATA", Double.toString(dl.latitudine));
                    }
                    if (dl.longitudine != null) {
                        atts.addAttribute("", "", "longitudine", "CDATA", Double.toString(dl.longitudine));
                    }
                    // distanzaPSSx and distanzaPSDx are written only as a pair: if either is null,
                    // neither appears. The two coincidenza values below follow the same rule.
                    if (dl.distanzaPSSx != null && dl.distanzaPSDx != null) {
                        atts.addAttribute("", "", "distanzaPSSx", "CDATA", Integer.toString(dl.distanzaPSSx));
                        atts.addAttribute("", "", "distanzaPSDx", "CDATA", Integer.toString(dl.distanzaPSDx));
                    }
                    if (dl.coincidenzaStessoMarciapiede != null && dl.coincidenzaAltroMarciapiede != null) {
                        atts.addAttribute("", "", "coincidenzaStessoMarciapiede", "CDATA",
                                Integer.toString(dl.coincidenzaStessoMarciapiede));
                        atts.addAttribute("", "", "coincidenzaAltroMarciapiede", "CDATA",
                                Integer.toString(dl.coincidenzaAltroMarciapiede));
                    }
                    atts.addAttribute("", "", "stazioneDiConfine", "CDATA", Boolean.toString(dl.stazioneDiConfine));
                    atts.addAttribute("", "", "gradoImportanza", "CDATA", Integer.toString(dl.getGradoImportanza()));
                    // dataUltimaModifica is written as getTime() with no null check, so every
                    // location must carry one. stazioneDiConfine and gradoImportanza are always
                    // present.
                    atts.addAttribute("", "", "dataUltimaModifica", "CDATA", Long.toString(dl.dataUltimaModifica.getTime()));
                    // The comment is raw bytes, so it is Base64-encoded to fit in an attribute; a
                    // reader must decode it back to the same bytes. Family comments are stored the
                    // same way further down.
                    byte[] commento = dl.getCommento();
                    if (commento != null) {
                        atts.addAttribute("", "", "commento", "CDATA", Base64.getEncoder().encodeToString(commento));
                    }
                    th.startElement("", "", "loc", atts);
                    // Names are taken straight from the location's own map keyed by code-type id,
                    // not through tipiCodice. Every stored entry is written, including one whose
                    // code type is not in the list above.
                    Iterator<Map.Entry<Integer, String>> iESET = dl.mappaDescrizioni.entrySet().iterator();
                    while (iESET.hasNext()) {
                        Map.Entry<Integer, String> eSet = iESET.next();
                        atts.clear();
                        atts.addAttribute("", "", "idtipocodice", "CDATA", eSet.getKey().toString());
                        atts.addAttribute("", "", "descrizione", "CDATA", eSet.getValue());
                        th.startElement("", "", "nomi", atts);
                        th.endElement("", "", "nomi");
                    }
                    // The correction for this location is fetched through the connector, one call
                    // per location. When the call returns null, no correction child is written.
                    DatiCorrezioneCircolatoLocalita dccl = con.leggiDatiCorrezioneCircolatoLocalita(dl.idLocalita);
                    if (dccl != null) {
                        atts.clear();
                        atts.addAttribute("", "", "deltaArrivoSx", "CDATA", Integer.toString(dccl.deltaArrivoSx));
                        atts.addAttribute("", "", "deltaArrivoDx", "CDATA", Integer.toString(dccl.deltaArrivoDx));
                        atts.addAttribute("", "", "deltaPartenzaSx", "CDATA", Integer.toString(dccl.deltaPartenzaSx));
                        atts.addAttribute("", "", "deltaPartenzaDx", "CDATA", Integer.toString(dccl.deltaPartenzaDx));
                        th.startElement("", "", "datiCorrezioneCircolatoLocalita", atts);
                        th.endElement("", "", "datiCorrezioneCircolatoLocalita");
                    }
                    th.endElement("", "", "loc");
                }
                th.endElement("", "", "localita");
                // Stampa dei dati delle linee (nomi e progressive chilometriche)
                atts.clear();
                atts.addAttribute("", "", "count", "CDATA",
                        Integer.toString(interfacciaOrario.getInfrastruttura().mapLinee().size()));
                th.startElement("", "", "linee", atts);
                // Lines come from the map values. Each line writes its names and then its
                // kilometre-progression changes.
                for (DatiLinea dl : interfacciaOrario.getInfrastruttura().mapLinee().values()) {
                    atts.clear();
                    atts.addAttribute("", "", "idlinea", "CDATA", Integer.toString(dl.getID()));
                    atts.addAttribute("", "", "UUID", "CDATA", dl.getUUID());
                    th.startElement("", "", "linea", atts);
                    Iterator<Map.Entry<Integer, String>> iESET = dl.mappaDescrizioni.entrySet().iterator();
                    while (iESET.hasNext()) {
                        Map.Entry<Integer, String> eSet = iESET.next();
                        atts.clear();
                        // atts is cleared before the null check, so an entry with a null name
                        // produces no element and leaves no attributes behind. The arc names below
                        // use the same pattern.
                        if (eSet.getValue() != null) {
                            atts.addAttribute("", "", "idtipocodice", "CDATA", eSet.getKey().toString());
                            atts.addAttribute("", "", "descrizione", "CDATA", eSet.getValue());
                            th.startElement("", "", "nomi", atts);
                            th.endElement("", "", "nomi");
                        }
                    }
                    // Each progression change writes the new value, the arc progression, the point
                    // where it changes and whether kilometres grow. All four are always present.
                    for (DatiLineaProgressive dlp : interfacciaOrario.getInfrastruttura().getProgressiveLinea(dl.getID())) {
                        atts.clear();
                        atts.addAttribute("", "", "nuovaProgressiva", "CDATA", Integer.toString(dlp.nuovaProgressiva));
                        atts.addAttribute("", "", "progressivaArco", "CDATA", Integer.toString(dlp.progressivaArco));
                        atts.addAttribute("", "", "puntoCambioProgressiva", "CDATA", Integer.toString(dlp.puntoCambioProgressiva));
                        atts.addAttribute("", "", "kmCrescente", "CDATA", Boolean.toString(dlp.kmCrescente));
                        th.startElement("", "", "progressiva", atts);
                        th.endElement("", "", "progressiva");
                    }
                    th.endElement("", "", "linea");
                }
                th.endElement("", "", "linee");
                // Rappresentazione degli archi
                atts.clear();
                th.startElement("", "", "archi", atts);
                // Each arc is recorded in archiPresenti as it is written, so the route checks
                // further down see exactly the arcs of this section.
                for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                    atts.clear();
                    archiPresenti.add(da.idArco);
                    atts.addAttribute("", "", "idarco", "CDATA", Integer.toString(da.idArco));
                    atts.addAttribute("", "", "UUID", "CDATA", da.getUUID());
                    atts.addAttribute("", "", "idgestore", "CDATA", Integer.toString(da.idGestore));
                    atts.addAttribute("", "", "idlocalitaprovenienza", "CDATA", Integer.toString(da.idLocalitaProvenienza));
                    atts.addAttribute("", "", "idlocalitadestinazione", "CDATA", Integer.toString(da.idLocalitaDestinazione));
                    atts.addAttribute("", "", "idtipo", "CDATA", Integer.toString(da.getTipo().getID()));
                    // The test is strictly greater than zero, so a negative length is left out as
                    // well.
                    if (da.lunghezza > 0) { // Se lunghezza è 0 non viene esportata
                        atts.addAttribute("", "", "lunghezza", "CDATA", Integer.toString(da.lunghezza));
                    }
                    atts.addAttribute("", "", "trattaDiStazione", "CDATA", Boolean.toString(da.trattaDiStazione));
                    // idLinea, progressivo and usoArco are written only together. All three must
                    // be non-null, otherwise the arc appears with none of them; usoArco is written
                    // by enum name.
                    if (da.idLinea != null && da.progressivo != null && da.usoArco != null) {
                        atts.addAttribute("", "", "idLinea", "CDATA", da.idLinea.toString());
                        atts.addAttribute("", "", "progressivo", "CDATA", da.progressivo.toString());
                        atts.addAttribute("", "", "usoArco", "CDATA", da.usoArco.name());
                    }
                    th.startElement("", "", "arco", atts);
                    Iterator<Map.Entry<Integer, String>> iESET = da.mappaDescrizioni.entrySet().iterator();
                    while (iESET.hasNext()) {
                        Map.Entry<Integer, String> eSet = iESET.next();
                        atts.clear();
                        if (eSet.getValue() != null) {
                            atts.addAttribute("", "", "idtipocodice", "CDATA", eSet.getKey().toString());
                            atts.addAttribute("", "", "descrizione", "CDATA", eSet.getValue());
                            th.startElement("", "", "nomi", atts);
                            th.endElement("", "", "nomi");
                        }
                    }
                    th.endElement("", "", "arco");
                }
                th.endElement("", "", "archi");
                // Stampa della lista depositi
                atts.clear();
                th.startElement("", "", "depositi", atts);
                // Each entry maps a location id to a set of location ids. The key goes on the
                // deposito element, and each member of the set becomes a localitaDeposito child.
                for (Map.Entry<Integer, Set<Integer>> dep : interfacciaOrario.getInfrastruttura().mapDepositi().entrySet()) {
                    atts.clear();
                    atts.addAttribute("", "", "idlocalita", "CDATA", Integer.toString(dep.getKey()));
                    th.startElement("", "", "deposito", atts);
                    Iterator<Integer> iInt = dep.getValue().iterator();
                    while (iInt.hasNext()) {
                        int idLocDep = iInt.next();
                        atts.clear();
                        atts.addAttribute("", "", "idLocalita", "CDATA", Integer.toString(idLocDep));
                        th.startElement("", "", "localitaDeposito", atts);
                        th.endElement("", "", "localitaDeposito");
                    }
                    th.endElement("", "", "deposito");
                }
                th.endElement("", "", "depositi");
            }
            // Capacità dei depositi rispetto alle composizioni
            atts.clear();
            // Depot capacities are written even when the infrastructure section is off: they are
            // read through the connector and sit outside every flag. numeroTreniIniziali is
            // optional; the other three values are always present.
            th.startElement("", "", "capacitaDepositi", atts);
            for (DatiCapacitaDeposito dcd : con.leggiCapacitaDepositi()) {
                atts.clear();
                atts.addAttribute("", "", "idDeposito", "CDATA", Integer.toString(dcd.idDeposito));
                atts.addAttribute("", "", "idComposizione", "CDATA", Integer.toString(dcd.idComposizione));
                atts.addAttribute("", "", "capacitaMassima", "CDATA", Integer.toString(dcd.capacitaMassima));
                if (dcd.numeroTreniIniziali != null) {
                    atts.addAttribute("", "", "numeroTreniIniziali", "CDATA", Integer.toString(dcd.numeroTreniIniziali));
                }
                th.startElement("", "", "capacitaDeposito", atts);
                th.endElement("", "", "capacitaDeposito");
            }
            th.endElement("", "", "capacitaDepositi");
            // Stampa del layout della stazione
            if (esportaLayoutStazione) {
                atts.clear();
                // countBinari comes from a separate count of station tracks. The loop then writes
                // one datiloc for every location, even one with no layout data, so that element
                // can be empty.
                atts.addAttribute("", "", "countBinari", "CDATA", Integer.toString(
                        interfacciaOrario.getInfrastruttura().contaBinariStazione()));
                th.startElement("", "", "layoutstazione", atts);
                // The arc-location data is fetched once, as a map from location id to per-arc
                // data. A location missing from it simply gets no datiarcoloc children.
                Map<Integer, Map<Integer, DatiArcoLocalita>> mmdal =
                        interfacciaOrario.getInfrastruttura().mapDatiArcoLocalita();
                for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                    atts.clear();
                    atts.addAttribute("", "", "idloc", "CDATA", Integer.toString(dl.idLocalita));
                    th.startElement("", "", "datiloc", atts);
                    Map<Integer, DatiArcoLocalita> mdal = mmdal.get(dl.idLocalita);
                    if (mdal != null) {
                        for (DatiArcoLocalita dal : mdal.values()) {
                            atts.clear();
                            atts.addAttribute("", "", "idarco", "CDATA", Integer.toString(dal.idArco));
                            atts.addAttribute("", "", "lato", "CDATA", dal.lato.toString());
                            atts.addAttribute("", "", "posizione", "CDATA", Integer.toString(dal.posizione));
                            th.startElement("", "", "datiarcoloc", atts);
                            th.endElement("", "", "datiarcoloc");
                        }
                    }
                    // Platforms are read per location, and the returned map is used without a null
                    // check. Length and axis position are optional, while the id and position are
                    // always present.
                    for (DatiMarciapiede dm : interfacciaOrario.getInfrastruttura().mapMarciapiedi(dl.idLocalita).values()) {
                        atts.clear();
                        atts.addAttribute("", "", "idMarciapiede", "CDATA", Integer.toString(dm.idMarciapiede));
                        atts.addAttribute("", "", "posizione", "CDATA", Integer.toString(dm.posizione));
                        if (dm.lunghezza != null) {
                            atts.addAttribute("", "", "lunghezza", "CDATA", Integer.toString(dm.lunghezza));
                        }
                        if (dm.posizioneAsseStazione != null) {
                            atts.addAttribute("", "", "posizioneAsseStazione", "CDATA",
                                    Integer.toString(dm.posizioneAsseStazione));
                        }
                        th.startElement("", "", "datiMarciapiede", atts);
                        th.endElement("", "", "datiMarciapiede");
                    }
                    // A location with no track map is skipped here; its other layout children are
                    // still written.
                    Map<Integer, DatiBinario> mapBinari =
                            interfacciaOrario.getInfrastruttura().getBinariStazione(dl.idLocalita);
                    if (mapBinari != null) {
                        for (DatiBinario db : mapBinari.values()) {
                            atts.clear();
                            atts.addAttribute("", "", "idbinario", "CDATA", Integer.toString(db.idBinario));
                            atts.addAttribute("", "", "UUID", "CDATA", db.uuid);
                            if (db.lunghezza != null) {
                                atts.addAttribute("", "", "lunghezza", "CDATA", Integer.toString(db.lunghezza));
                            }
                            atts.addAttribute("", "", "posizione", "CDATA", Integer.toString(db.posizione));
                            if (db.posizioneAsseStazione != null) {
                                atts.addAttribute("", "", "posizioneAsseStazione", "CDATA",
                                        Integer.toString(db.posizioneAsseStazione));
                            }
                            // ingressoSuOccupato and virtuale are always written. idMarciapiede
                            // appears only for a track linked to a platform.
                            atts.addAttribute("", "", "ingressoSuOccupato", "CDATA", Boolean.toString(db.ingressoSuOccupato));
                            if (db.idMarciapiede != null) {
                                atts.addAttribute("", "", "idMarciapiede", "CDATA", db.idMarciapiede.toString());
                            }
                            atts.addAttribute("", "", "virtuale", "CDATA", Boolean.toString(db.isVirtuale()));
                            th.startElement("", "", "datibinario", atts);
                            // Each track carries three separate name maps, for the track itself
                            // and for its left and right signals. Each map is written under its
                            // own element name, and entries with a null value are skipped.
                            for (Map.Entry<Integer, String> eSet : db.mappaDescrizioniBinario.entrySet()) {
                                atts.clear();
                                if (eSet.getValue() != null) {
                                    atts.addAttribute("", "", "idtipocodice", "CDATA", eSet.getKey().toString());
                                    atts.addAttribute("", "", "descrizione", "CDATA", eSet.getValue());
                                    th.startElement("", "", "nomiBinario", atts);
                                    th.endElement("", "", "nomiBinario");
                                }
                            }
                            for (Map.Entry<Integer, String> eSet : db.mappaDescrizioniSegnaleSx.entrySet()) {
                                atts.clear();
                                if (eSet.getValue() != null) {
                                    atts.addAttribute("", "", "idtipocodice", "CDATA", eSet.getKey().toString());
                                    atts.addAttribute("", "", "descrizione", "CDATA", eSet.getValue());
                                    th.startElement("", "", "nomiSegnaleSx", atts);
                                    th.endElement("", "", "nomiSegnaleSx");
                                }
                            }
                            for (Map.Entry<Integer, String> eSet : db.mappaDescrizioniSegnaleDx.entrySet()) {
                                atts.clear();
                                if (eSet.getValue() != null) {
                                    atts.addAttribute("", "", "idtipocodice", "CDATA", eSet.getKey().toString());
                                    atts.addAttribute("", "", "descrizione", "CDATA", eSet.getValue());
                                    th.startElement("", "", "nomiSegnaleDx", atts);
                                    th.endElement("", "", "nomiSegnaleDx");
                                }
                            }
                            th.endElement("", "", "datibinario");
                        }
                    }
                    // Esportazione della matrice stazione
                    MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dl.idLocalita);
                    // Matrix rows come from ms.iteratoreDati(). The entry arc, the exit arc and
                    // tipoPassaggio are each optional, while the track and priority always appear.
                    if (ms != null) {
                        for (DatiMatriceStazione dms : ms.iteratoreDati()) {
                            atts.clear();
                            if (dms.idArcoIngresso != null) {
                                atts.addAttribute("", "", "idArcoIngresso", "CDATA", Integer.toString(dms.idArcoIngresso));
                            }
                            if (dms.idArcoUscita != null) {
                                atts.addAttribute("", "", "idArcoUscita", "CDATA", Integer.toString(dms.idArcoUscita));
                            }
                            atts.addAttribute("", "", "idBinarioStazione", "CDATA", Integer.toString(dms.idBinarioStazione));
                            if (dms.tipoPassaggio != null) {
                                atts.addAttribute("", "", "tipoPassaggio", "CDATA", dms.tipoPassaggio);
                            }
                            atts.addAttribute("", "", "priorita", "CDATA", Integer.toString(dms.priorita));
                            th.startElement("", "", "matrice", atts);
                            th.endElement("", "", "matrice");
                        }
                    }
                    // Both itinerary sets may be null for a location, which writes no children of
                    // that kind.
                    Set<DatiItinerarioDrittaBivio> setDIDB =
                            interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(dl.idLocalita);
                    if (setDIDB != null) {
                        for (DatiItinerarioDrittaBivio didb : setDIDB) {
                            atts.clear();
                            atts.addAttribute("", "", "idArcoIngresso", "CDATA", Integer.toString(didb.idArcoIngresso));
                            atts.addAttribute("", "", "idArcoUscita", "CDATA", Integer.toString(didb.idArcoUscita));
                            th.startElement("", "", "datiItinerarioDrittaBivio", atts);
                            th.endElement("", "", "datiItinerarioDrittaBivio");
                        }
                    }
                    Set<DatiItinerarioDrittaStazione> setDIDS =
                            interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(dl.idLocalita);
                    if (setDIDS != null) {
                        for (DatiItinerarioDrittaStazione dids : setDIDS) {
                            atts.clear();
                            atts.addAttribute("", "", "idArco", "CDATA", Integer.toString(dids.idArco));
                            atts.addAttribute("", "", "idBinarioStazione", "CDATA", Integer.toString(dids.idBinarioStazione));
                            th.startElement("", "", "datiItinerarioDrittaStazione", atts);
                            th.endElement("", "", "datiItinerarioDrittaStazione");
                        }
                    }
                    // Track corrections are fetched through the connector once per location. All
                    // four deltas are always written, with the track id.
                    for (DatiCorrezioneCircolatoBinario dccb : con.leggiDatiCorrezioneCircolatoBinario(dl.idLocalita)) {
                        atts.clear();
                        atts.addAttribute("", "", "idBinario", "CDATA", Integer.toString(dccb.idBinario));
                        atts.addAttribute("", "", "deltaArrivoSx", "CDATA", Integer.toString(dccb.deltaArrivoSx));
                        atts.addAttribute("", "", "deltaArrivoDx", "CDATA", Integer.toString(dccb.deltaArrivoDx));
                        atts.addAttribute("", "", "deltaPartenzaSx", "CDATA", Integer.toString(dccb.deltaPartenzaSx));
                        atts.addAttribute("", "", "deltaPartenzaDx", "CDATA", Integer.toString(dccb.deltaPartenzaDx));
                        th.startElement("", "", "datiCorrezioneCircolatoBinario", atts);
                        th.endElement("", "", "datiCorrezioneCircolatoBinario");
                    }
                    th.endElement("", "", "datiloc");
                }
                th.endElement("", "", "layoutstazione");
            }
            // Esportazione dei corridoi
            if (esportaCorridoi) {
                atts.clear();
                th.startElement("", "", "corridoi", atts);
                // Each corridor lists its arcs with progressivo, arc and inverse arc. The child
                // element is named arco, like in the archi section, but carries different
                // attributes.
                for (IDatiCorridoio datiCorridoio : interfacciaOrario.getInfrastruttura().mapCorridoi().values()) {
                    atts.clear();
                    atts.addAttribute("", "", "idcorridoio", "CDATA", Integer.toString(datiCorridoio.getID()));
                    atts.addAttribute("", "", "nomecorridoio", "CDATA", datiCorridoio.getNomeCorridoio());
                    atts.addAttribute("", "", "UUID", "CDATA", datiCorridoio.getUUID());
                    th.startElement("", "", "corridoio", atts);
                    for (DatiCorridoioArco dca : datiCorridoio.getDatiCorridoioArchi()) {
                        atts.clear();
                        atts.addAttribute("", "", "progressivo", "CDATA", Integer.toString(dca.progressivo));
                        atts.addAttribute("", "", "idarco", "CDATA", Integer.toString(dca.idArco));
                        atts.addAttribute("", "", "idarcoinverso", "CDATA", Integer.toString(dca.idArcoInverso));
                        th.startElement("", "", "arco", atts);
                        th.endElement("", "", "arco");
                    }
                    th.endElement("", "", "corridoio");
                }
                th.endElement("", "", "corridoi");
            }
            // Informazioni sulle ore di punta e sui tempi di sosta minimi
            if (esportaTempiTreni) {
                // Esportazione delle ore di punta
                atts.clear();
                th.startElement("", "", "oreDiPunta", atts);
                // Peak hours are nested in memory as category, then arc id, then a set of
                // intervals; here they are flattened into one oraDiPunta per interval carrying all
                // three keys. Example: category 4 with arc 10 holding intervals 420–540 and
                // 1020–1140 yields two oraDiPunta elements, both with idClassificaTreno=4 and
                // idArco=10.
                for (Map.Entry<IDatiCategoriaTreno, Map<Integer, Set<IntervalloTemporale>>> eIISIT :
                        interfacciaOrario.getPerditempi().leggiOreDiPunta().entrySet()) {
                    IDatiCategoriaTreno categoriaTreno = eIISIT.getKey();
                    for (Map.Entry<Integer, Set<IntervalloTemporale>> eISIT : eIISIT.getValue().entrySet()) {
                        int idArco = eISIT.getKey();
                        for (IntervalloTemporale it : eISIT.getValue()) {
                            atts.clear();
                            atts.addAttribute("", "", "idClassificaTreno", "CDATA", Integer.toString(categoriaTreno.getID()));
                            atts.addAttribute("", "", "idArco", "CDATA", Integer.toString(idArco));
                            atts.addAttribute("", "", "inizio", "CDATA", Integer.toString(it.inizio));
                            atts.addAttribute("", "", "fine", "CDATA", Integer.toString(it.fine));
                            th.startElement("", "", "oraDiPunta", atts);
                            th.endElement("", "", "oraDiPunta");
                        }
                    }
                }
                th.endElement("", "", "oreDiPunta");
                // Esportazione dei tds minimi
                atts.clear();
                th.startElement("", "", "TDSMinimi", atts);
                // idTipoLocalita is filled with the station load factor id. tdsMinimoMorbida and
                // tdsPianificato are optional, while tdsMinimoPunta and deltaTDSGiro are always
                // written.
                for (DatiTDSMinimo dtds : interfacciaOrario.getPerditempi().getDatiTDSMinimi()) {
                    atts.clear();
                    atts.addAttribute("", "", "idClassificaTreno", "CDATA", Integer.toString(dtds.getCategoriaTreno().getID()));
                    atts.addAttribute("", "", "idTipoLocalita", "CDATA", Integer.toString(dtds.getStationLoadFactor().getID()));
                    atts.addAttribute("", "", "tdsMinimoPunta", "CDATA", Integer.toString(dtds.tdsMinimoPunta));
                    if (dtds.tdsMinimoMorbida != null) {
                        atts.addAttribute("", "", "tdsMinimoMorbida", "CDATA", Integer.toString(dtds.tdsMinimoMorbida));
                    }
                    if (dtds.tdsPianificato != null) {
                        atts.addAttribute("", "", "tdsPianificato", "CDATA", Integer.toString(dtds.tdsPianificato));
                    }
                    atts.addAttribute("", "", "deltaTDSGiro", "CDATA", Integer.toString(dtds.deltaTDSGiro));
                    th.startElement("", "", "TDSMinimo", atts);
                    th.endElement("", "", "TDSMinimo");
                }
                th.endElement("", "", "TDSMinimi");
            }
            // Collezioni, gruppi di collezioni e modelli di manovra
            if (esportaTreni) {
                // Collections, collection groups and manoeuvre models depend on the treni flag,
                // not on manovre. The families and trains follow later under the same flag, after
                // the periodicity section, so the two treni blocks are not adjacent.
                atts.clear();
                th.startElement("", "", "collezioni", atts);
                for (DatiCollezione dc : interfacciaOrario.getRotabili().mapCollezioni().values()) {
                    atts.clear();
                    atts.addAttribute("", "", "idCollezione", "CDATA", Integer.toString(dc.idCollezione));
                    atts.addAttribute("", "", "attivo", "CDATA", Boolean.toString(dc.attivo));
                    atts.addAttribute("", "", "descrizione", "CDATA", dc.descrizione);
                    if (dc.stroke != null) {
                        atts.addAttribute("", "", "stroke", "CDATA", dc.stroke);
                    }
                    th.startElement("", "", "collezione", atts);
                    th.endElement("", "", "collezione");
                }
                th.endElement("", "", "collezioni");
                atts.clear();
                th.startElement("", "", "gruppiCollezioni", atts);
                for (DatiGruppoCollezioni dgc : interfacciaOrario.getRotabili().mapGruppiCollezioni().values()) {
                    atts.clear();
                    atts.addAttribute("", "", "idGruppo", "CDATA", Integer.toString(dgc.getIdGruppoCollezioni()));
                    atts.addAttribute("", "", "descrizione", "CDATA", dgc.getDescrizione());
                    th.startElement("", "", "gruppoCollezioni", atts);
                    // A group lists only the ids of the collections it includes; the collections
                    // themselves were written just above.
                    for (Integer idColl : dgc.getCollezioniIncluse()) {
                        atts.clear();
                        atts.addAttribute("", "", "idCollezione", "CDATA", Integer.toString(idColl));
                        th.startElement("", "", "collezioneInGruppo", atts);
                        th.endElement("", "", "collezioneInGruppo");
                    }
                    th.endElement("", "", "gruppoCollezioni");
                }
                th.endElement("", "", "gruppiCollezioni");
                // Modelli di manovra indipendenti dai treni
                atts.clear();
                th.startElement("", "", "ModelliManovra", atts);
                // Manoeuvre models are read through the connector. tempoMassimo, costo and
                // idFamigliaModello are each optional.
                for (DatiModelloManovra dmm : con.leggiModelliManovra()) {
                    atts.clear();
                    atts.addAttribute("", "", "idLocalitaArrivo", "CDATA", Integer.toString(dmm.idLocalitaArrivo));
                    atts.addAttribute("", "", "idLocalitaPartenza", "CDATA", Integer.toString(dmm.idLocalitaPartenza));
                    atts.addAttribute("", "", "tempoMinimo", "CDATA", Integer.toString(dmm.tempoMinimo));
                    if (dmm.tempoMassimo != null) {
                        atts.addAttribute("", "", "tempoMassimo", "CDATA", Integer.toString(dmm.tempoMassimo));
                    }
                    if (dmm.costo != null) {
                        atts.addAttribute("", "", "costo", "CDATA", Integer.toString(dmm.costo));
                    }
                    if (dmm.idFamigliaModello != null) {
                        atts.addAttribute("", "", "idFamigliaModello", "CDATA", Integer.toString(dmm.idFamigliaModello));
                    }
                    th.startElement("", "", "ModelloManovra", atts);
                    th.endElement("", "", "ModelloManovra");
                }
                th.endElement("", "", "ModelliManovra");
            }
            // Definizioni di periodicità
            if (esportaPeriodicita) {
                // Festività nazionali
                atts.clear();
                th.startElement("", "", "festivitanazionali", atts);
                // Each national holiday carries its day as an integer and its name.
                for (DatiFestivitaNazionali dfn : interfacciaOrario.getPeriodicita().getFestivitaNazionali()) {
                    atts.clear();
                    atts.addAttribute("", "", "data", "CDATA", Integer.toString(dfn.data));
                    atts.addAttribute("", "", "nome", "CDATA", dfn.descrizione);
                    th.startElement("", "", "festa", atts);
                    th.endElement("", "", "festa");
                }
                th.endElement("", "", "festivitanazionali");
                // Periodicità dei servizi
                atts.clear();
                th.startElement("", "", "datiperiodicitaservizio", atts);
                // Services are reached through the values of getNomiCompletiServizi, used as
                // service ids, and each id is resolved with getPeriodicitaServizio. Every id in
                // that map must therefore resolve to a service.
                for (int idPeriodicitaServizio :
                        interfacciaOrario.getPeriodicita().getNomiCompletiServizi().values()) {
                    IDatiPeriodicitaServizio dps = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idPeriodicitaServizio);
                    atts.clear();
                    atts.addAttribute("", "", "idServizio", "CDATA", Integer.toString(dps.getId()));
                    atts.addAttribute("", "", "descrizione", "CDATA", dps.getDescrizione());
                    atts.addAttribute("", "", "nomeBreve", "CDATA", dps.getNomeBreve());
                    if (dps.getDaGiorno() != null) {
                        atts.addAttribute("", "", "daGiorno", "CDATA", dps.getDaGiorno().toString());
                    }
                    if (dps.getAGiorno() != null) {
                        atts.addAttribute("", "", "aGiorno", "CDATA", dps.getAGiorno().toString());
                    }
                    th.startElement("", "", "datoperiodicitaservizio", atts);
                    // Each periodicity code is a boolean array flattened into a string of digits,
                    // one per element in array order. For example, {true, false, true} becomes
                    // codice=101, and an empty array gives an empty string.
                    for (IDatiPeriodicitaCodice dpc : dps.getPeriodicitaCodici()) {
                        atts.clear();
                        atts.addAttribute("", "", "progressivo", "CDATA", Integer.toString(dpc.getProgressivo()));
                        if (dpc.getOffsetPeriodicita() != null) {
                            atts.addAttribute("", "", "offsetPeriodicita", "CDATA", dpc.getOffsetPeriodicita().toString());
                        }
                        String codice = "";
                        for (int x = 0; x < dpc.getCodice().length; x++) {
                            codice += dpc.getCodice()[x] ? "1" : "0";
                        }
                        atts.addAttribute("", "", "codice", "CDATA", codice);
                        th.startElement("", "", "datoperiodicitacodice", atts);
                        th.endElement("", "", "datoperiodicitacodice");
                    }
                    for (IDatiPeriodicitaSpeciale dpSpec : dps.getPeriodicitaSpeciale()) {
                        atts.clear();
                        atts.addAttribute("", "", "sequenza", "CDATA", Integer.toString(dpSpec.getSequenza()));
                        atts.addAttribute("", "", "includi", "CDATA", dpSpec.includi() ? "I" : "E");
                        atts.addAttribute("", "", "daGiorno", "CDATA", Integer.toString(dpSpec.getDaGiorno()));
                        atts.addAttribute("", "", "aGiorno", "CDATA", Integer.toString(dpSpec.getAGiorno()));
                        th.startElement("", "", "datoperiodicitaspeciale", atts);
                        th.endElement("", "", "datoperiodicitaspeciale");
                    }
                    th.endElement("", "", "datoperiodicitaservizio");
                }
                th.endElement("", "", "datiperiodicitaservizio");
            }
            // I treni (tag iniziale)
            if (esportaTreni) {
                // Scrittura delle famiglie di treni
                atts.clear();
                th.startElement("", "", "famiglie", atts);
                // Each family is built from separate getters on getFamiglie(), keyed by the family
                // id. cadenza, category, collection, first departures and run counts are always
                // written, and the remaining values only when non-null.
                for (int idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
                    atts.clear();
                    atts.addAttribute("", "", "idFamiglia", "CDATA", Integer.toString(idFamiglia));
                    atts.addAttribute("", "", "cadenza", "CDATA", Integer.toString(
                            interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia)));
                    atts.addAttribute("", "", "idClassificaTreno", "CDATA", Integer.toString(
                            interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia)));
                    Color colore = interfacciaOrario.getFamiglie().getColoreFamiglia(idFamiglia);
                    if (colore != null) {
                        atts.addAttribute("", "", "colore", "CDATA", DatiCategoriaTreno.daColoreAStringa(colore));
                    }
                    Integer idGestore = interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamiglia);
                    if (idGestore != null) {
                        atts.addAttribute("", "", "idGestore", "CDATA", Integer.toString(idGestore));
                    }
                    String descrizione = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
                    if (descrizione != null) {
                        atts.addAttribute("", "", "descrizione", "CDATA", descrizione);
                    }
                    String datiCalcoloTDP = interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idFamiglia);
                    if (datiCalcoloTDP != null) {
                        atts.addAttribute("", "", "datiCalcoloTDP", "CDATA", datiCalcoloTDP);
                    }
                    int idCollezione = interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia);
                    atts.addAttribute("", "", "idCollezione", "CDATA", Integer.toString(idCollezione));
                    atts.addAttribute("", "", "partenzaPrimoTreno", "CDATA",
                            Integer.toString(interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia)));
                    atts.addAttribute("", "", "numeroCorse", "CDATA",
                            Integer.toString(interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia)));
                    atts.addAttribute("", "", "partenzaPrimoTrenoSimmetrico", "CDATA",
                            Integer.toString(interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia)));
                    atts.addAttribute("", "", "numeroCorseSimmetrico", "CDATA",
                            Integer.toString(interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia)));
                    Set<Integer> progressiveSimmetria = interfacciaOrario.getFamiglie().getProgressiveSimmetria(idFamiglia);
                    // Written only for a non-empty set. Each value gets a trailing comma, and the
                    // last one is cut off, so {3, 7} gives 3,7 in the set's iteration order. The
                    // emptiness check keeps substring from running on an empty string.
                    if (!progressiveSimmetria.isEmpty()) {
                        String ps = "";
                        for (int i : progressiveSimmetria) {
                            ps += Integer.toString(i) + ",";
                        }
                        atts.addAttribute("", "", "progressiveSimmetria", "CDATA", ps.substring(0, ps.length() - 1));
                    }
                    Integer bufferPrima = interfacciaOrario.getFamiglie().getBufferPrima(idFamiglia);
                    if (bufferPrima != null) {
                        atts.addAttribute("", "", "bufferPrima", "CDATA", Integer.toString(bufferPrima));
                    }
                    // The four lengthening flags are always written. The first attribute name is
                    // spelled allungamentiObbigatori as it stands, so readers must use that exact
                    // name.
                    atts.addAttribute("", "", "allungamentiObbigatori", "CDATA",
                            Boolean.toString(interfacciaOrario.getFamiglie().isAllungamentiObbligatori(idFamiglia)));
                    atts.addAttribute("", "", "allungamentiCalcolati", "CDATA",
                            Boolean.toString(interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamiglia)));
                    atts.addAttribute("", "", "allungamentiPercentualiAdd", "CDATA",
                            Boolean.toString(interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)));
                    atts.addAttribute("", "", "allungamentiPercentualiSupp", "CDATA",
                            Boolean.toString(interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)));
                    Integer numeroPrimoTreno = interfacciaOrario.getFamiglie().getNumeroPrimoTreno(idFamiglia);
                    Integer stepSomma = interfacciaOrario.getFamiglie().getStepSomma(idFamiglia);
                    Integer shiftSimmetrico = interfacciaOrario.getFamiglie().getShiftSimmetrico(idFamiglia);
                    // numeroPrimoTreno, stepSomma and shiftSimmetrico are written only as a
                    // triple; if any of them is null, none appears.
                    if (numeroPrimoTreno != null && stepSomma != null && shiftSimmetrico != null) {
                        atts.addAttribute("", "", "numeroPrimoTreno", "CDATA", numeroPrimoTreno.toString());
                        atts.addAttribute("", "", "stepSomma", "CDATA", stepSomma.toString());
                        atts.addAttribute("", "", "shiftSimmetrico", "CDATA", shiftSimmetrico.toString());
                    }
                    byte[] commento = interfacciaOrario.getFamiglie().getCommentoFamiglia(idFamiglia);
                    if (commento != null) {
                        atts.addAttribute("", "", "commento", "CDATA", Base64.getEncoder().encodeToString(commento));
                    }
                    th.startElement("", "", "famiglia", atts);
                    // Each family periodicity row names the passage from which it applies and the
                    // service it uses.
                    for (DatiPeriodicitaFamiglia dpf : interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia)) {
                        atts.clear();
                        atts.addAttribute("", "", "daPassaggio", "CDATA", Integer.toString(dpf.daPassaggio));
                        atts.addAttribute("", "", "idServizio", "CDATA", Integer.toString(dpf.idServizio));
                        th.startElement("", "", "datiperiodicitafamiglia", atts);
                        th.endElement("", "", "datiperiodicitafamiglia");
                    }
                    // Esporto le informazioni salvate sul percorso del treno
                    for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
                        // Each route step writes its passage, type and location. Arrival,
                        // departure, the dwell components and the published times are each
                        // optional. The step's arc, when present, is written after it as a sibling
                        // percorsoarco, not nested inside it as for single trains below.
                        atts.clear();
                        atts.addAttribute("", "", "passaggio", "CDATA", Integer.toString(dfpl.passaggio));
                        atts.addAttribute("", "", "tipoPassaggio", "CDATA", dfpl.tipoPassaggio.toString());
                        atts.addAttribute("", "", "idLocalita", "CDATA", Integer.toString(dfpl.idLocalita));
                        if (dfpl.oraArrivo != null) {
                            atts.addAttribute("", "", "oraArrivo", "CDATA", Integer.toString(dfpl.oraArrivo));
                        }
                        if (dfpl.oraPartenza != null) {
                            atts.addAttribute("", "", "oraPartenza", "CDATA", Integer.toString(dfpl.oraPartenza));
                        }
                        if (dfpl.tempoDiSostaMinimo != null) {
                            atts.addAttribute("", "", "tempoDiSostaMinimo", "CDATA", Integer.toString(dfpl.tempoDiSostaMinimo));
                        }
                        if (dfpl.tempoDiSostaAddizionale != null) {
                            atts.addAttribute("", "", "tempoDiSostaAddizionale", "CDATA",
                                    Integer.toString(dfpl.tempoDiSostaAddizionale));
                        }
                        if (dfpl.tempoDiSostaSupplementare != null) {
                            atts.addAttribute("", "", "tempoDiSostaSupplementare", "CDATA",
                                    Integer.toString(dfpl.tempoDiSostaSupplementare));
                        }
                        if (dfpl.tempoDiSostaMassimo != null) {
                            atts.addAttribute("", "", "tempoDiSostaMassimo", "CDATA",
                                    Integer.toString(dfpl.tempoDiSostaMassimo));
                        }
                        // tipologiaPiazzamento is always written through toString. A track id
                        // follows only for a static placement that has a track, checked separately
                        // for each of the two placements.
                        atts.addAttribute("", "", "tipologiaPiazzamento1", "CDATA", dfpl.getTipologiaPiazzamento1().toString());
                        if (dfpl.isPiazzamentoStatico1() && dfpl.getPiazzamento1() != null) {
                            atts.addAttribute("", "", "idBinarioStazione1", "CDATA", Integer.toString(dfpl.getPiazzamento1()));
                        }
                        atts.addAttribute("", "", "tipologiaPiazzamento2", "CDATA", dfpl.getTipologiaPiazzamento2().toString());
                        if (dfpl.isPiazzamentoStatico2() && dfpl.getPiazzamento2() != null) {
                            atts.addAttribute("", "", "idBinarioStazione2", "CDATA", Integer.toString(dfpl.getPiazzamento2()));
                        }
                        if (dfpl.arrivoPubblicato != null) {
                            atts.addAttribute("", "", "arrivoPubblicato", "CDATA", Integer.toString(dfpl.arrivoPubblicato));
                        }
                        if (dfpl.partenzaPubblicata != null) {
                            atts.addAttribute("", "", "partenzaPubblicata", "CDATA", Integer.toString(dfpl.partenzaPubblicata));
                        }
                        atts.addAttribute("", "", "orarioInterpolato", "CDATA", Boolean.toString(dfpl.orarioInterpolato));
                        th.startElement("", "", "percorsolocalita", atts);
                        th.endElement("", "", "percorsolocalita");
                        // A route step without arc data writes no percorsoarco. The passage on
                        // percorsoarco comes from the arc data, not from the step.
                        if (dfpl.datiFamigliaPercorsoArco != null) {
                            atts.clear();
                            atts.addAttribute("", "", "passaggio", "CDATA", Integer.toString(dfpl.datiFamigliaPercorsoArco.passaggio));
                            // Both the arc and its inverse are checked against archiPresenti. A
                            // missing one only prints a line to standard output; the arc ids are
                            // written anyway and the export goes on.
                            if (!archiPresenti.contains(dfpl.datiFamigliaPercorsoArco.idArco)) {
                                System.out.println("Arco #" + dfpl.datiFamigliaPercorsoArco.idArco + " non presente, gruppo " +
                                        "treni #" + dfpl.idFamiglia);
                            }
                            if (!archiPresenti.contains(dfpl.datiFamigliaPercorsoArco.idArcoInverso)) {
                                System.out.println("Arco #" + dfpl.datiFamigliaPercorsoArco.idArcoInverso + " non presente," +
                                        " gruppo treni #" + dfpl.idFamiglia);
                            }
                            atts.addAttribute("", "", "idArco", "CDATA", Integer.toString(dfpl.datiFamigliaPercorsoArco.idArco));
                            atts.addAttribute("", "", "idArcoInverso", "CDATA", Integer.toString(dfpl.datiFamigliaPercorsoArco.idArcoInverso));
                            if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null) {
                                atts.addAttribute("", "", "tempoPercorrenzaMinimo", "CDATA",
                                        Integer.toString(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo));
                            }
                            if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null) {
                                // tempoPercorrenzaAddizionale is written under the attribute name
                                // tempoPercorrenzaAggiunto. Single trains below use the same
                                // attribute name.
                                atts.addAttribute("", "", "tempoPercorrenzaAggiunto", "CDATA",
                                        Integer.toString(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale));
                            }
                            if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null) {
                                atts.addAttribute("", "", "tempoPercorrenzaSupplementare", "CDATA",
                                        Integer.toString(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare));
                            }
                            if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore != null) {
                                atts.addAttribute("", "", "tempoPercorrenzaUlteriore", "CDATA",
                                        Integer.toString(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore));
                            }
                            // Velocities and service codes are kept for both directions, each
                            // written only when non-null.
                            if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione() != null) {
                                atts.addAttribute("", "", "velocitaImpostazione", "CDATA", Integer.toString(
                                        dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione()));
                            }
                            if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa() != null) {
                                atts.addAttribute("", "", "velocitaImpostazioneInversa", "CDATA", Integer.toString(
                                        dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa()));
                            }
                            if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassima() != null) {
                                atts.addAttribute("", "", "velocitaMassima", "CDATA",
                                        Integer.toString(dfpl.datiFamigliaPercorsoArco.getVelocitaMassima()));
                            }
                            if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa() != null) {
                                atts.addAttribute("", "", "velocitaMassimaInversa", "CDATA",
                                        Integer.toString(dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa()));
                            }
                            if (dfpl.datiFamigliaPercorsoArco.getServiceCode() != null) {
                                atts.addAttribute("", "", "serviceCode", "CDATA", dfpl.datiFamigliaPercorsoArco.getServiceCode());
                            }
                            if (dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso() != null) {
                                atts.addAttribute("", "", "serviceCodeInverso", "CDATA",
                                        dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso());
                            }
                            th.startElement("", "", "percorsoarco", atts);
                            th.endElement("", "", "percorsoarco");
                        }
                    }
                    // Esporto le informazioni salvate sulla composizione del treno
                    List<IDatiCambioComposizioneFamiglia> ldcc =
                            interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia);
                    // A family with no composition list writes no cambiocomposizione. Inside the
                    // list, getComposizione is not checked, so every change must name a
                    // composition.
                    if (ldcc != null) {
                        for (IDatiCambioComposizioneFamiglia dcc : ldcc) {
                            atts.clear();
                            atts.addAttribute("", "", "daPassaggio", "CDATA", Integer.toString(dcc.getDaPassaggio()));
                            atts.addAttribute("", "", "idComposizione", "CDATA", Integer.toString(dcc.getComposizione().getID()));
                            if (dcc.getRango() != null) {
                                atts.addAttribute("", "", "idRango", "CDATA", Integer.toString(dcc.getRango().getID()));
                            }
                            if (dcc.getPesoTrailer() != null) {
                                atts.addAttribute("", "", "pesoTrailer", "CDATA", Double.toString(dcc.getPesoTrailer()));
                            }
                            if (dcc.getLunghezzaTrailer() != null) {
                                atts.addAttribute("", "", "lunghezzaTrailer", "CDATA", Double.toString(dcc.getLunghezzaTrailer()));
                            }
                            if (dcc.getPesoTotale() != null) {
                                atts.addAttribute("", "", "pesoTotale", "CDATA", Double.toString(dcc.getPesoTotale()));
                            }
                            if (dcc.getLunghezzaTotale() != null) {
                                atts.addAttribute("", "", "lunghezzaTotale", "CDATA", Double.toString(dcc.getLunghezzaTotale()));
                            }
                            if (dcc.getVelocitaMassima() != null) {
                                atts.addAttribute("", "", "velocitaMassima", "CDATA", Double.toString(dcc.getVelocitaMassima()));
                            }
                            th.startElement("", "", "cambiocomposizione", atts);
                            th.endElement("", "", "cambiocomposizione");
                        }
                    }
                    // Occupations come from the perditempi data for the family and are used
                    // without a null check. Only the track id is optional.
                    Set<DatiPerditempiStazione> perditempi = interfacciaOrario.getPerditempi().getPerditempiFamiglia(idFamiglia);
                    for (DatiPerditempiStazione dps : perditempi) {
                        atts.clear();
                        atts.addAttribute("", "", "passaggio", "CDATA", Integer.toString(dps.passaggio));
                        atts.addAttribute("", "", "fermata", "CDATA", Boolean.toString(dps.fermata));
                        atts.addAttribute("", "", "perditempoArrivo", "CDATA", Integer.toString(dps.perditempoArrivo));
                        atts.addAttribute("", "", "perditempoPartenza", "CDATA", Integer.toString(dps.perditempoPartenza));
                        if (dps.idBinarioStazione != null) {
                            atts.addAttribute("", "", "idBinarioStazione", "CDATA", Integer.toString(dps.idBinarioStazione));
                        }
                        th.startElement("", "", "occupazione", atts);
                        th.endElement("", "", "occupazione");
                    }
                    th.endElement("", "", "famiglia");
                }
                th.endElement("", "", "famiglie");
                // Scrittura dei treni
                atts.clear();
                atts.clear();
                // count is the size of the train id list, which the loop below fetches again.
                atts.addAttribute("", "", "count", "CDATA", Integer.toString(interfacciaOrario.getTreni().getListaIDTreni().size()));
                th.startElement("", "", "treni", atts);
                // Each train writes one datitreno element, whose content depends on its kind. A
                // single train carries its whole data, while a family member carries only its link
                // into the family and its own placements. Both kinds then add their composition
                // changes.
                for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
                    atts.clear();
                    atts.addAttribute("", "", "idTreno", "CDATA", Integer.toString(idTreno.getIDTreno()));
                    int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
                    atts.addAttribute("", "", "idCollezione", "CDATA", Integer.toString(idCollezione));
                    String nome = interfacciaOrario.getTreni().getNomeTreno(idTreno);
                    if (nome != null) {
                        atts.addAttribute("", "", "nome", "CDATA", nome);
                    }
                    Color colore = interfacciaOrario.getTreni().getColoreTreno(idTreno, false);
                    if (colore != null) {
                        atts.addAttribute("", "", "colore", "CDATA", DatiCategoriaTreno.daColoreAStringa(colore));
                    }
                    atts.addAttribute("", "", "attivo", "CDATA", Boolean.toString(interfacciaOrario.getTreni().isTrenoAttivo(idTreno)));
                    // Single trains write trenoSingolo=true. Category, manager and bufferPrima are
                    // each optional, and the children below describe the train in full.
                    if (idTreno.isTrenoSingolo()) {
                        atts.addAttribute("", "", "trenoSingolo", "CDATA", Boolean.toString(true));
                        Integer idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
                        if (idClassifica != null) {
                            atts.addAttribute("", "", "idClassifica", "CDATA", Integer.toString(idClassifica));
                        }
                        Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
                        if (idGestore != null) {
                            atts.addAttribute("", "", "idGestore", "CDATA", Integer.toString(idGestore));
                        }
                        Integer bufferPrima = interfacciaOrario.getTreni().getBufferPrima(idTreno);
                        if (bufferPrima != null) {
                            atts.addAttribute("", "", "bufferPrima", "CDATA", Integer.toString(bufferPrima));
                        }
                        th.startElement("", "", "datitreno", atts);
                        // Number changes list the passage from which each train number applies.
                        for (DatiCambioNumero dcn : interfacciaOrario.getTreni().getCambiNumero(idTreno)) {
                            atts.clear();
                            atts.addAttribute("", "", "daPassaggio", "CDATA", Integer.toString(dcn.daPassaggio));
                            atts.addAttribute("", "", "numero", "CDATA", dcn.numero);
                            th.startElement("", "", "cambionumero", atts);
                            th.endElement("", "", "cambionumero");
                        }
                        // A periodicity row is either an explicit bitmask built from occorrenze,
                        // as with the service codes ({false, true} gives 01), or, when occorrenze
                        // is null, a service id. Exactly one of the two attributes is written, so
                        // idServizio must be set whenever occorrenze is null.
                        for (DatiPeriodicitaTreno dpt : interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno)) {
                            atts.clear();
                            atts.addAttribute("", "", "daPassaggio", "CDATA", Integer.toString(dpt.daPassaggio));
                            if (dpt.occorrenze != null) {
                                String bitmask = "";
                                for (int i = 0; i < dpt.occorrenze.length; i++) {
                                    bitmask += dpt.occorrenze[i] ? "1" : "0";
                                }
                                atts.addAttribute("", "", "bitmask", "CDATA", bitmask);
                            } else {
                                atts.addAttribute("", "", "idServizio", "CDATA", dpt.idServizio.toString());
                            }
                            th.startElement("", "", "periodicitatreno", atts);
                            th.endElement("", "", "periodicitatreno");
                        }
                        // For single trains the arc data is nested inside its percorsolocalita,
                        // which is closed only after percorsoarco.
                        for (DatiPercorsoLocalita dple : interfacciaOrario.getTreni().getPercorso(idTreno)) {
                            atts.clear();
                            atts.addAttribute("", "", "passaggio", "CDATA", Integer.toString(dple.passaggio));
                            atts.addAttribute("", "", "tipoPassaggio", "CDATA", dple.tipoPassaggio.toString());
                            atts.addAttribute("", "", "idLocalita", "CDATA", Integer.toString(dple.idLocalita));
                            if (dple.idBinarioPiazzamento != null) {
                                atts.addAttribute("", "", "idBinarioPiazzamento", "CDATA", Integer.toString(dple.idBinarioPiazzamento));
                            }
                            if (dple.oraArrivo != null) {
                                atts.addAttribute("", "", "oraArrivo", "CDATA", Integer.toString(dple.oraArrivo));
                            }
                            if (dple.oraPartenza != null) {
                                atts.addAttribute("", "", "oraPartenza", "CDATA", Integer.toString(dple.oraPartenza));
                            }
                            if (dple.arrivoPubblicato != null) {
                                atts.addAttribute("", "", "arrivoPubblicato", "CDATA", Integer.toString(dple.arrivoPubblicato));
                            }
                            if (dple.partenzaPubblicata != null) {
                                atts.addAttribute("", "", "partenzaPubblicata", "CDATA", Integer.toString(dple.partenzaPubblicata));
                            }
                            if (dple.tempoDiSostaMinimo != null) {
                                atts.addAttribute("", "", "tempoDiSostaMinimo", "CDATA", Integer.toString(dple.tempoDiSostaMinimo));
                            }
                            if (dple.tempoDiSostaAddizionale != null) {
                                atts.addAttribute("", "", "tempoDiSostaAddizionale", "CDATA",
                                        Integer.toString(dple.tempoDiSostaAddizionale));
                            }
                            if (dple.tempoDiSostaSupplementare != null) {
                                atts.addAttribute("", "", "tempoDiSostaSupplementare", "CDATA",
                                        Integer.toString(dple.tempoDiSostaSupplementare));
                            }
                            atts.addAttribute("", "", "orarioInterpolato", "CDATA", Boolean.toString(dple.orarioInterpolato));
                            th.startElement("", "", "percorsolocalita", atts);
                            // Only the forward arc exists for single trains, so only idArco is
                            // checked and written; no inverse arc, inverse velocity or inverse
                            // service code appears.
                            if (dple.datiPercorsoArco != null) {
                                atts.clear();
                                // As for families, a missing arc only prints a message; the arc id
                                // is still written.
                                if (!archiPresenti.contains(dple.datiPercorsoArco.idArco)) {
                                    System.out.println("Arco #" + dple.datiPercorsoArco.idArco + " non presente, treno #" + dple.idTreno.toString());
                                }
                                atts.addAttribute("", "", "idArco", "CDATA", Integer.toString(dple.datiPercorsoArco.idArco));
                                atts.addAttribute("", "", "passaggio", "CDATA", Integer.toString(dple.datiPercorsoArco.passaggio));
                                if (dple.datiPercorsoArco.tempoPercorrenzaMinimo != null) {
                                    atts.addAttribute("", "", "tempoPercorrenzaMinimo", "CDATA",
                                            Integer.toString(dple.datiPercorsoArco.tempoPercorrenzaMinimo));
                                }
                                if (dple.datiPercorsoArco.tempoPercorrenzaAddizionale != null) {
                                    atts.addAttribute("", "", "tempoPercorrenzaAggiunto", "CDATA",
                                            Integer.toString(dple.datiPercorsoArco.tempoPercorrenzaAddizionale));
                                }
                                if (dple.datiPercorsoArco.tempoPercorrenzaSupplementare != null) {
                                    atts.addAttribute("", "", "tempoPercorrenzaSupplementare", "CDATA",
                                            Integer.toString(dple.datiPercorsoArco.tempoPercorrenzaSupplementare));
                                }
                                if (dple.datiPercorsoArco.tempoPercorrenzaUlteriore != null) {
                                    atts.addAttribute("", "", "tempoPercorrenzaUlteriore", "CDATA",
                                            Integer.toString(dple.datiPercorsoArco.tempoPercorrenzaUlteriore));
                                }
                                if (dple.datiPercorsoArco.getVelocitaImpostazione() != null) {
                                    atts.addAttribute("", "", "velocitaImpostazione", "CDATA",
                                            Integer.toString(dple.datiPercorsoArco.getVelocitaImpostazione()));
                                }
                                if (dple.datiPercorsoArco.getVelocitaMassima() != null) {
                                    atts.addAttribute("", "", "velocitaMassima", "CDATA",
                                            Integer.toString(dple.datiPercorsoArco.getVelocitaMassima()));
                                }
                                if (dple.datiPercorsoArco.getServiceCode() != null) {
                                    atts.addAttribute("", "", "serviceCode", "CDATA",
                                            dple.datiPercorsoArco.getServiceCode());
                                }
                                th.startElement("", "", "percorsoarco", atts);
                                th.endElement("", "", "percorsoarco");
                            }
                            th.endElement("", "", "percorsolocalita");
                        }
                    } else {
                        // A family member writes trenoSingolo=false and its family id. numeroTreno
                        // and the two family progressions are optional, while the passage range
                        // within the family is always written.
                        atts.addAttribute("", "", "trenoSingolo", "CDATA", Boolean.toString(false));
                        atts.addAttribute("", "", "idFamiglia", "CDATA", Integer.toString(idTreno.getIDFamiglia()));
                        String numeroTreno = interfacciaOrario.getTreni().getNumeroTrenoFamiglia(idTreno);
                        if (numeroTreno != null) {
                            atts.addAttribute("", "", "numeroTreno", "CDATA", numeroTreno);
                        }
                        if (idTreno.getProgressivaTrenoFamiglia() != null) {
                            atts.addAttribute("", "", "progressivaTrenoFamiglia", "CDATA", Integer.toString(idTreno.getProgressivaTrenoFamiglia()));
                        }
                        if (idTreno.getProgressivaTrenoFamigliaSimmetrico() != null) {
                            atts.addAttribute("", "", "progressivaTrenoFamigliaSimmetrico", "CDATA", Integer.toString(idTreno.getProgressivaTrenoFamigliaSimmetrico()));
                        }
                        atts.addAttribute("", "", "daPassaggioFamiglia", "CDATA", Integer.toString(interfacciaOrario.getTreni().getDaPassaggioFamiglia(idTreno)));
                        atts.addAttribute("", "", "aPassaggioFamiglia", "CDATA", Integer.toString(interfacciaOrario.getTreni().getAPassaggioFamiglia(idTreno)));
                        th.startElement("", "", "datitreno", atts);
                        // Train-specific placements are sorted by their natural ordering, so the
                        // output order does not depend on the map. Each family passage is
                        // converted into the train's own passage number before writing.
                        Map<Integer, DatiPercorsoPiazzamento> midpp = interfacciaOrario.getTreni().getPiazzamentiSpecificiTreno(idTreno);
                        if (midpp != null) {
                            LinkedList<DatiPercorsoPiazzamento> ldpp = new LinkedList<>(midpp.values());
                            Collections.sort(ldpp);
                            for (DatiPercorsoPiazzamento dpp : ldpp) {
                                atts.clear();
                                atts.addAttribute("", "", "passaggio", "CDATA", Integer.toString(interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idTreno, dpp.passaggioFamiglia)));
                                atts.addAttribute("", "", "idBinario", "CDATA", Integer.toString(dpp.idBinario));
                                th.startElement("", "", "piazzamentoSpecificoTreno", atts);
                                th.endElement("", "", "piazzamentoSpecificoTreno");
                            }
                        }
                    }
                    // Esporto le informazioni salvate sulla composizione del treno
                    List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, false);
                    if (ldcc != null) {
                        for (IDatiCambioComposizioneTreno dcc : ldcc) {
                            // Composition changes without a composition model are skipped
                            // entirely, for both kinds of train. The remaining measures are
                            // written in full as doubles, with no rounded twin.
                            if (dcc.getComposizioneModel() != null) {
                                atts.clear();
                                atts.addAttribute("", "", "daPassaggio", "CDATA", Integer.toString(dcc.getDaPassaggio()));
                                atts.addAttribute("", "", "idComposizione", "CDATA", Integer.toString(dcc.getComposizioneModel().getID()));
                                if (dcc.getRango() != null) {
                                    atts.addAttribute("", "", "idRango", "CDATA", Integer.toString(dcc.getRango().getID()));
                                }
                                if (dcc.getPesoTrailer() != null) {
                                    atts.addAttribute("", "", "pesoTrailer", "CDATA", Double.toString(dcc.getPesoTrailer()));
                                }
                                if (dcc.getLunghezzaTrailer() != null) {
                                    atts.addAttribute("", "", "lunghezzaTrailer", "CDATA", Double.toString(dcc.getLunghezzaTrailer()));
                                }
                                if (dcc.getPesoTotale() != null) {
                                    atts.addAttribute("", "", "pesoTotale", "CDATA", Double.toString(dcc.getPesoTotale()));
                                }
                                if (dcc.getLunghezzaTotale() != null) {
                                    atts.addAttribute("", "", "lunghezzaTotale", "CDATA", Double.toString(dcc.getLunghezzaTotale()));
                                }
                                if (dcc.getVelocitaMassima() != null) {
                                    atts.addAttribute("", "", "velocitaMassima", "CDATA", Double.toString(dcc.getVelocitaMassima()));
                                }
                                th.startElement("", "", "cambiocomposizione", atts);
                                th.endElement("", "", "cambiocomposizione");
                            }
                        }
                    }
                    // datitreno is closed here for both branches, after the composition changes.
                    th.endElement("", "", "datitreno");
                }
                th.endElement("", "", "treni");
            }
            // Esportazione delle corrispondenze e delle manovre relative
            if (esportaManovre) {
                // count comes from contaCorrispondenze, separately from the connections collected
                // below.
                atts.clear();
                atts.addAttribute("", "", "count", "CDATA",
                        Integer.toString(interfacciaOrario.getManovre().contaCorrispondenze()));
                th.startElement("", "", "trenicorrispondenti", atts);
                // Connections are gathered from every train's giro into a map keyed by connection
                // id. A connection shared by several trains is therefore written once; a later
                // train's object for the same id replaces the earlier one.
                Map<Integer, DatiTrenoCorrispondente> mapDTC = new HashMap<>();
                for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
                    List<DatiTrenoCorrispondente> ldtc = interfacciaOrario.getManovre().getGiroTreni(idTreno);
                    for (DatiTrenoCorrispondente dtc : ldtc) {
                        mapDTC.put(dtc.getIDCorrispondenza(), dtc);
                    }
                }
                for (DatiTrenoCorrispondente dtCorr : mapDTC.values()) {
                    atts.clear();
                    atts.addAttribute("", "", "idCorrispondenza", "CDATA", Integer.toString(dtCorr.getIDCorrispondenza()));
                    atts.addAttribute("", "", "idLocalita", "CDATA", Integer.toString(dtCorr.idLocalita));
                    if (dtCorr.tempoMinimoInversione != null) {
                        atts.addAttribute("", "", "tempoMinimoInversione", "CDATA", Integer.toString(dtCorr.tempoMinimoInversione));
                    }
                    if (dtCorr.tempoMinimoProseguimento != null) {
                        atts.addAttribute("", "", "tempoMinimoProseguimento", "CDATA", Integer.toString(dtCorr.tempoMinimoProseguimento));
                    }
                    th.startElement("", "", "trenocorrispondente", atts);
                    // Arriving and departing trains are listed separately. Each entry carries the
                    // train id, passage, passenger-connection flag and the inArrivo flag of its
                    // passage.
                    for (TrenoPassaggioCorrispondenza tp : dtCorr.idTreniInArrivo) {
                        atts.clear();
                        atts.addAttribute("", "", "idTreno", "CDATA", Integer.toString(tp.getIDTreno().getIDTreno()));
                        atts.addAttribute("", "", "passaggio", "CDATA", Integer.toString(tp.getPassaggio()));
                        atts.addAttribute("", "", "corrispondenzaPasseggeri", "CDATA", Boolean.toString(tp.corrispondenzaPasseggeri));
                        atts.addAttribute("", "", "inArrivo", "CDATA", Boolean.toString(tp.getInArrivo().isInArrivo()));
                        th.startElement("", "", "idTreniInArrivo", atts);
                        th.endElement("", "", "idTreniInArrivo");
                    }
                    for (TrenoPassaggioCorrispondenza tp : dtCorr.idTreniInPartenza) {
                        atts.clear();
                        atts.addAttribute("", "", "idTreno", "CDATA", Integer.toString(tp.getIDTreno().getIDTreno()));
                        atts.addAttribute("", "", "passaggio", "CDATA", Integer.toString(tp.getPassaggio()));
                        atts.addAttribute("", "", "corrispondenzaPasseggeri", "CDATA", Boolean.toString(tp.corrispondenzaPasseggeri));
                        atts.addAttribute("", "", "inArrivo", "CDATA", Boolean.toString(tp.getInArrivo().isInArrivo()));
                        th.startElement("", "", "idTreniInPartenza", atts);
                        th.endElement("", "", "idTreniInPartenza");
                    }
                    // Manoeuvres are looked up by connection id and written inside the connection
                    // they belong to.
                    Set<DatiManovra> setM = interfacciaOrario.getManovre().getManovre(dtCorr.getIDCorrispondenza());
                    for (DatiManovra dm : setM) {
                        atts.clear();
                        atts.addAttribute("", "", "idLocalitaDeposito", "CDATA", Integer.toString(dm.idLocalitaDeposito));
                        atts.addAttribute("", "", "arrivoDaDeposito", "CDATA", Boolean.toString(dm.arrivoDaDeposito));
                        // A manoeuvre is timed either absolutely or relative to a train. With no
                        // delta only oraPartenza is written. With a delta, the delta, the
                        // reference train id and passage, and whether that passage is an arrival
                        // are written instead.
                        if (dm.getDeltaInizioRispettoTreno() == null) {
                            atts.addAttribute("", "", "oraPartenza", "CDATA", dm.getOraPartenza().toString());
                        } else {
                            atts.addAttribute("", "", "deltaInizioRispettoTreno", "CDATA", dm.getDeltaInizioRispettoTreno().toString());
                            atts.addAttribute("", "", "idTreno", "CDATA", "" + dm.getTrenoPassaggio().getIDTreno().getIDTreno());
                            atts.addAttribute("", "", "passaggio", "CDATA", "" + dm.getTrenoPassaggio().getPassaggio());
                            atts.addAttribute("", "", "trenoPassaggioArrivo", "CDATA", dm.isTrenoPassaggioArrivo().toString());
                        }
                        if (dm.tdsMinimo != null) {
                            atts.addAttribute("", "", "tdsMinimo", "CDATA", dm.tdsMinimo.toString());
                        }
                        if (dm.durataManovra != null) {
                            atts.addAttribute("", "", "durataManovra", "CDATA", dm.durataManovra.toString());
                        }
                        atts.addAttribute("", "", "idComposizione", "CDATA", "" + dm.idComposizione);
                        // Rolling-stock ids are joined by intToString with a comma and a space, so
                        // {4, 9} gives 4, 9; without a list the attribute is left out.
                        if (dm.idRotabili != null) {
                            atts.addAttribute("", "", "idRotabili", "CDATA", intToString(dm.idRotabili));
                        }
                        th.startElement("", "", "manovra", atts);
                        th.endElement("", "", "manovra");
                    }
                    th.endElement("", "", "trenocorrispondente");
                }
                th.endElement("", "", "trenicorrispondenti");
            }
            // Esportazione delle aree di simulazione e delle informazioni contenute nel database
            if (esportaAreeSim) {
                // Simulation zones and areas are read only through the connector. Each zone lists
                // its locations and then its polygon vertices, in list order.
                atts.clear();
                th.startElement("", "", "zonesim", atts);
                Map<Integer, String> zoneSim = con.leggiZoneSimulazione();
                for (Map.Entry<Integer, String> eis : zoneSim.entrySet()) {
                    atts.clear();
                    atts.addAttribute("", "", "idZonaSim", "CDATA", eis.getKey().toString());
                    atts.addAttribute("", "", "descrizione", "CDATA", eis.getValue());
                    th.startElement("", "", "zonasim", atts);
                    List<Integer> localitaZone = con.leggiLocalitaFileSimulazione(eis.getKey());
                    for (Integer idLoc : localitaZone) {
                        atts.clear();
                        atts.addAttribute("", "", "idLoc", "CDATA", idLoc.toString());
                        th.startElement("", "", "loc", atts);
                        th.endElement("", "", "loc");
                    }
                    List<Posizione> poligonoZona = con.leggiPoligonoFileSimulazione(eis.getKey());
                    for (Posizione p : poligonoZona) {
                        atts.clear();
                        atts.addAttribute("", "", "lat", "CDATA", Double.toString(p.latitudine));
                        atts.addAttribute("", "", "lon", "CDATA", Double.toString(p.longitudine));
                        th.startElement("", "", "poligono", atts);
                        th.endElement("", "", "poligono");
                    }
                    th.endElement("", "", "zonasim");
                }
                th.endElement("", "", "zonesim");
                atts.clear();
                th.startElement("", "", "setssim", atts);
                // Each area carries an id, a uuid and a description, then its locations and its
                // polyline points. The points are written as poligono elements, like the zone
                // vertices.
                Map<Integer, AreaSimulazione> areeSim = con.mapAreeSimulazione();
                for (AreaSimulazione areaSim : areeSim.values()) {
                    atts.clear();
                    atts.addAttribute("", "", "idSetSim", "CDATA", Integer.toString(areaSim.idArea));
                    atts.addAttribute("", "", "uuid", "CDATA", areaSim.uuid);
                    atts.addAttribute("", "", "descrizione", "CDATA", areaSim.descrizione);
                    th.startElement("", "", "setsim", atts);
                    for (Integer idLoc : areaSim.localitaComprese) {
                        atts.clear();
                        atts.addAttribute("", "", "idLoc", "CDATA", idLoc.toString());
                        th.startElement("", "", "loc", atts);
                        th.endElement("", "", "loc");
                    }
                    for (Posizione p : areaSim.polilinea) {
                        atts.clear();
                        atts.addAttribute("", "", "lat", "CDATA", Double.toString(p.latitudine));
                        atts.addAttribute("", "", "lon", "CDATA", Double.toString(p.longitudine));
                        th.startElement("", "", "poligono", atts);
                        th.endElement("", "", "poligono");
                    }
                    th.endElement("", "", "setsim");
                }
                th.endElement("", "", "setssim");
            }
            // Chiusura dei treni e del documento
            th.endElement("", "", "treno");
            // The document is complete only after endDocument; the caller must still close the
            // stream to finish the gzip data.
            th.endDocument();
        } catch (TransformerConfigurationException | SAXException | UnsupportedEncodingException ex) {
            // Configuration, SAX and encoding errors are logged and rethrown wrapped in
            // RuntimeException. The output is left incomplete, and the caller sees only an
            // unchecked exception.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            // Any other exception is logged and rethrown unchanged. Because the method declares no
            // checked exception, the language only allows this when the exception is unchecked.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Joins the values with commas and leaves an empty slot for each null element, so positions
     * are kept. For example, {1.5, null, 2.0} gives 1.5,,2.0. A null array and an empty array both
     * give an empty string, since a comma is added only between elements.
     */
    private String doubleToString(Double[] da) {
        if (da == null) {
            return "";
        }
        String s = "";
        for (int x = 0; x < da.length; x++) {
            Double d = da[x];
            if (d != null) {
                s += d.toString();
            }
            if (x < (da.length - 1)) {
                s += ",";
            }
        }
        return s;
    }

    /**
     * Same format for a primitive array. Each value is boxed, so no slot is ever empty: {1.5, 2.0}
     * gives 1.5,2.0.
     */
    private String doubleToString(double[] da) {
        if (da == null) {
            return "";
        }
        String s = "";
        for (int x = 0; x < da.length; x++) {
            Double d = da[x];
            if (d != null) {
                s += d.toString();
            }
            if (x < (da.length - 1)) {
                s += ",";
            }
        }
        return s;
    }

    /**
     * Static, so the static export can use it for manoeuvre rolling-stock ids. It joins with a
     * comma and a space in the collection's iteration order and gives an empty string for null.
     */
    private static String intToString(Collection<Integer> ia) {
        if (ia == null) {
            return "";
        }
        return ia.stream().map(i -> i.toString()).collect(Collectors.joining(", "));
    }

    /**
     * Required by the implemented interfaces; the frame has no save button, so there is nothing to
     * update.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Timetable refresh notifications are ignored; the export reads the timetable only when OK is
     * pressed.
     */
    @Override
    public void dataRefreshed(DataRefreshedList drl) {
    }

    /**
     * Printing does nothing in this frame.
     */
    @Override
    public void print() {
    }

    /**
     * save does nothing; output is written only through the OK button.
     */
    @Override
    public void save() {
    }

}
