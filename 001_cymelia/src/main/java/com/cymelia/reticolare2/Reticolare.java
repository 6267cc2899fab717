/*
 * Runs a Swing window that draws a diagram built from the current timetable on a PannelloGrafico
 * with three layers: LayerReticolare for the diagram, a legend and a title. The side controls
 * write straight into LayerReticolare's fields (permitted collection and category sets, display
 * flags, code type, cursor locality) and then repaint, while aggiornaLegenda rebuilds the legend
 * from the families the diagram holds, filtered by those sets. Opening a .ret file runs
 * ReticolareReader.scansiona, then controlla compares the scanned summary with the scenario, and
 * only then ReticolareReader.carica loads it; saving goes through ReticolareWriter.scrivi.
 * Filters, flags and window state are restored from trenoBase's saved values in the constructor
 * and written back in close, which also releases the timetable interface obtained at construction.
 */
package com.cymelia.reticolare2;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.StrokeParser;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.layers.LayerLegenda;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

/**
 * Of the overridden hooks, print and save have bodies; dataRefreshed and aggiornaBottoneSalva are
 * empty, so a timetable refresh notification changes nothing in this window.
 */
public class Reticolare extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    /**
     * Key under which trenoBase keeps this window's saved values; caricaDati, salvaDati and the
     * open and save handlers all read or write the same map through it, including the
     * DirectoryApri and DirectorySalva entries.
     */
    private static String nomeModulo = "Reticolare";
    protected TrenoBase trenoBase;
    /**
     * Obtained from InterfacciaOrarioFactory with this window as owner and handed back in close,
     * so every construction through the two-argument constructor is paired with one release.
     */
    protected InterfacciaOrario interfacciaOrario;
    /**
     * Loaded in the constructor; every caricaTesti key and every dialog text comes from it, so
     * getString throws MissingResourceException for any absent key.
     */
    private ResourceBundle testi;
    /**
     * Collections keyed by id, read once in the constructor; the collection list, the legend and
     * the default of collezioniPermesse all use this same map.
     */
    private Map<Integer, DatiCollezione> mapCollezioni;
    /**
     * Holds the diagram state that the handlers mutate directly: permitted sets, display flags,
     * cursor locality and the families, localities and services added.
     */
    protected LayerReticolare layerReticolare;
    protected LayerTitolo layerTitolo;
    private LayerLegenda layerLegenda;
    /**
     * Path of the last successful write; null means the next plain save must ask for a file, and
     * opening a file resets it to null.
     */
    private String fileName = null;
    /**
     * Legend colour given to every collection entry, so collections are told apart only by the
     * stroke shape, unlike categories which use their own colour.
     */
    private static Color COLORE_PREDEFINITO_SHAPES_LEGENDA = new Color(240, 240, 240);
    /**
     * Shared by the combo box, the add dialogs (through the selected id), the legend's category
     * labels and salvaDati; it must exist before initComponents sets it on the combo.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private JButton jButtonAggiungiLocalita;
    private JButton jButtonAggiungiServizi;
    private JButton jButtonApri;
    private JButton jButtonImpostaTitolo;
    private JButton jButtonNuovo;
    private JButton jButtonPrettify;
    private JButton jButtonSalva;
    private JButton jButtonSalvaCome;
    private JButton jButtonStampa;
    private JCheckBox jCheckBoxMostraDirezioneTreni;
    private JCheckBox jCheckBoxMostraGriglia;
    private JCheckBox jCheckBoxMostraLegenda;
    private JCheckBox jCheckBoxMostraOrari;
    private JCheckBox jCheckBoxMostraTempiPercorrenza;
    private JCheckBox jCheckBoxMostraTitolo;
    private JComboBox jComboBoxTipoCodice;
    private JLabel jLabelCategoria;
    private JLabel jLabelCollezione;
    private JLabel jLabelTipoCodice;
    /**
     * Created as CheckBoxList in initComponents; its contents are replaced wholesale by
     * aggiornaClassifiche.
     */
    private JList<JCheckBox> jListCategoria;
    /**
     * Created as CheckBoxList in initComponents; its contents are replaced wholesale by
     * aggiornaCollezioni.
     */
    private JList<JCheckBox> jListCollezione;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    /**
     * Must be assigned before initComponents runs, because initComponents adds a mouse listener
     * and a GroupLayout to this panel.
     */
    private PannelloGrafico pannelloGrafico;

    /**
     * Creates new form Reticolare
     */
    public Reticolare() {
        // Unlike the other constructor, sets up no timetable interface, texts, layers or saved
        // values; only the widgets are built.
        initComponents();
    }

    /**
     * The steps run in a fixed order: interface, texts, drawing panel and model, widgets,
     * collections, layers, texts on widgets, saved values, lists, then layer sync.
     */
    public Reticolare(TrenoBase tb) {
        this.trenoBase = tb;
        // The window registers itself as owner here; close releases the interface with the same
        // reference.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        
        // controllo versione testi
        try {
            // A missing bundle or a VersioneProgramma text that differs from
            // TrenoMain.versioneProgramma ends the whole process through System.exit(0), not just
            // this window, and no message is shown.
            this.testi = ResourceBundle.getBundle("com.cymelia.reticolare2.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        
        // Created before initComponents, which lays it out as the left part of the content pane.
        pannelloGrafico = new PannelloGrafico(this, tb);
        // The combo box model is built from the scenario's code types and must exist before
        // initComponents assigns it to jComboBoxTipoCodice.
        this.tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

        initComponents();

        // Read after initComponents but before the layer and caricaDati, because both need the
        // collections: the layer gets the map and caricaDati uses its keys as the default
        // permitted set.
        this.mapCollezioni = this.interfacciaOrario.getRotabili().mapCollezioni();

        layerReticolare = new LayerReticolare(pannelloGrafico, this.interfacciaOrario, this.mapCollezioni);
        // Back-reference so the layer can reach this window.
        layerReticolare.reticolare = this;
        layerLegenda = new LayerLegenda(pannelloGrafico);
        layerTitolo = new LayerTitolo(pannelloGrafico);
        layerLegenda.setPosizioneLegenda(LayerLegenda.PosizioneLegenda.BASSO_DESTRA);

        // Layers are registered with indices 1, 2 and 3 in the order diagram, legend, title.
        pannelloGrafico.aggiungiLayer(layerReticolare, 1);
        pannelloGrafico.aggiungiLayer(layerLegenda, 2);
        pannelloGrafico.aggiungiLayer(layerTitolo, 3);

        pannelloGrafico.setDisegnaNoLayer(false);
        // Grid on by default; the later call to jCheckBoxMostraGrigliaItemStateChanged replaces
        // this with the restored checkbox value.
        pannelloGrafico.setDisegnaGriglia(true);

        // Replaces the placeholder texts ("jButton1", "jLabel1" and so on) that initComponents
        // puts on the widgets.
        caricaTesti();
        // Needs layerReticolare to exist, since it assigns the layer's permitted sets and code
        // type.
        caricaDati();

        // The collection list is built after caricaDati so its checkboxes reflect the restored
        // collezioniPermesse; the category list likewise, since restoring the code type fires no
        // event when it is already the selected one.
        aggiornaCollezioni();
        aggiornaClassifiche(tipoCodiceModel.getSelectedItem());
        
        // The handlers ignore their event, so calling them with null copies each restored checkbox
        // state into its layer; setSelected only fires an ItemEvent when the state changes, so a
        // box restored as unchecked would otherwise leave its layer at its default.
        jCheckBoxMostraTitoloItemStateChanged(null);
        jCheckBoxMostraLegendaItemStateChanged(null);
        jCheckBoxMostraGrigliaItemStateChanged(null);
        jCheckBoxMostraDirezioneTreniItemStateChanged(null);
        jCheckBoxMostraTempiPercorrenzaItemStateChanged(null);
        jCheckBoxMostraOrariItemStateChanged(null);
        // Builds the legend once the layers, filters and code type are all in place.
        aggiornaLegenda();
    }


    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        pannelloGrafico = pannelloGrafico;
        // Builds the widget tree: the drawing panel fills the left side and jPanel2 on the right
        // holds the file buttons (jPanel3), a separator and the controls (jPanel4); all texts set
        // here are placeholders overwritten by caricaTesti.
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jPanel8 = new JPanel();
        jButtonNuovo = new JButton();
        jButtonApri = new JButton();
        jPanel9 = new JPanel();
        jButtonSalva = new JButton();
        jButtonSalvaCome = new JButton();
        jPanel10 = new JPanel();
        jPanel11 = new JPanel();
        jButtonStampa = new JButton();
        jPanel12 = new JPanel();
        jSeparator2 = new JSeparator();
        jPanel4 = new JPanel();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelTipoCodice = new JLabel();
        jButtonAggiungiLocalita = new JButton();
        jButtonAggiungiServizi = new JButton();
        jCheckBoxMostraDirezioneTreni = new JCheckBox();
        jCheckBoxMostraTempiPercorrenza = new JCheckBox();
        jCheckBoxMostraOrari = new JCheckBox();
        jCheckBoxMostraGriglia = new JCheckBox();
        jCheckBoxMostraLegenda = new JCheckBox();
        jSeparator1 = new JSeparator();
        jPanel5 = new JPanel();
        jPanel6 = new JPanel();
        jLabelCollezione = new JLabel();
        jScrollPane2 = new JScrollPane();
        jListCollezione = new CheckBoxList();
        jPanel7 = new JPanel();
        jLabelCategoria = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListCategoria = new CheckBoxList();
        jButtonImpostaTitolo = new JButton();
        jCheckBoxMostraTitolo = new JCheckBox();
        jButtonPrettify = new JButton();
        // Closing the window does nothing by itself; formWindowClosing asks for confirmation and
        // calls close, which disposes the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        // Every click on the drawing rebuilds the legend through pannelloGraficoMouseClicked.
        pannelloGrafico.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                pannelloGraficoMouseClicked(evt);
            }
        });
        GroupLayout pannelloGraficoLayout = new GroupLayout(pannelloGrafico);
        pannelloGrafico.setLayout(pannelloGraficoLayout);
        // The drawing area prefers a width of 680 and may shrink to 0 or grow without limit.
        pannelloGraficoLayout.setHorizontalGroup(
            pannelloGraficoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 680, Short.MAX_VALUE)
        );
        pannelloGraficoLayout.setVerticalGroup(
            pannelloGraficoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanel2.setBorder(BorderFactory.createEtchedBorder());
        jPanel8.setLayout(new GridLayout(1, 0));
        jButtonNuovo.setText("jButton1");
        jButtonNuovo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNuovoActionPerformed(evt);
            }
        });
        jPanel8.add(jButtonNuovo);
        jButtonApri.setText("jButton2");
        jButtonApri.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApriActionPerformed(evt);
            }
        });
        jPanel8.add(jButtonApri);
        jPanel9.setLayout(new GridLayout(1, 0));
        jButtonSalva.setText("jButton3");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });
        jPanel9.add(jButtonSalva);
        jButtonSalvaCome.setText("jButton4");
        jButtonSalvaCome.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaComeActionPerformed(evt);
            }
        });
        jPanel9.add(jButtonSalvaCome);
        // Two equal columns: the print button and the empty jPanel12, so the print button takes
        // half the row.
        jPanel10.setLayout(new GridLayout(1, 2));
        jButtonStampa.setText("jButton5");
        jButtonStampa.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonStampaActionPerformed(evt);
            }
        });
        GroupLayout jPanel11Layout = new GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jButtonStampa, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel11Layout.createSequentialGroup()
                    .addComponent(jButtonStampa)
                    .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel10.add(jPanel11);
        GroupLayout jPanel12Layout = new GroupLayout(jPanel12);
        jPanel12.setLayout(jPanel12Layout);
        jPanel12Layout.setHorizontalGroup(
            jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 73, Short.MAX_VALUE)
        );
        jPanel12Layout.setVerticalGroup(
            jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 23, Short.MAX_VALUE)
        );
        jPanel10.add(jPanel12);
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel10, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        // The combo fires its action listener on each selection change of the shared model, which
        // drives aggiornaTipoCodice.
        jComboBoxTipoCodice.setModel(this.tipoCodiceModel);
        jComboBoxTipoCodice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });
        jLabelTipoCodice.setText("jLabel1");
        jButtonAggiungiLocalita.setText("jButton6");
        jButtonAggiungiLocalita.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiungiLocalitaActionPerformed(evt);
            }
        });
        jButtonAggiungiServizi.setText("jButton8");
        jButtonAggiungiServizi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiungiServiziActionPerformed(evt);
            }
        });
        jCheckBoxMostraDirezioneTreni.setText("jCheckBox2");
        jCheckBoxMostraDirezioneTreni.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxMostraDirezioneTreniItemStateChanged(evt);
            }
        });
        jCheckBoxMostraTempiPercorrenza.setText("jCheckBox3");
        jCheckBoxMostraTempiPercorrenza.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxMostraTempiPercorrenzaItemStateChanged(evt);
            }
        });
        jCheckBoxMostraOrari.setText("jCheckBox4");
        jCheckBoxMostraOrari.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxMostraOrariItemStateChanged(evt);
            }
        });
        jCheckBoxMostraGriglia.setText("jCheckBox6");
        jCheckBoxMostraGriglia.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxMostraGrigliaItemStateChanged(evt);
            }
        });
        jCheckBoxMostraLegenda.setText("jCheckBox7");
        jCheckBoxMostraLegenda.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxMostraLegendaItemStateChanged(evt);
            }
        });
        // Two equal rows: the collection list above the category list.
        jPanel5.setLayout(new GridLayout(2, 1));
        jLabelCollezione.setText("jLabel3");
        jScrollPane2.setViewportView(jListCollezione);
        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
                        .addGroup(jPanel6Layout.createSequentialGroup()
                            .addComponent(jLabelCollezione)
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelCollezione)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
                    .addContainerGap())
        );
        jPanel5.add(jPanel6);
        jLabelCategoria.setText("jLabel4");
        jScrollPane1.setViewportView(jListCategoria);
        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel7Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel7Layout.createSequentialGroup()
                            .addComponent(jLabelCategoria)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE))
                    .addContainerGap())
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel7Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelCategoria)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
                    .addContainerGap())
        );
        jPanel5.add(jPanel7);
        jButtonImpostaTitolo.setText("jButton6");
        jButtonImpostaTitolo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonImpostaTitoloActionPerformed(evt);
            }
        });
        jCheckBoxMostraTitolo.setText("jCheckBox7");
        jCheckBoxMostraTitolo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxMostraTitoloItemStateChanged(evt);
            }
        });
        jButtonPrettify.setText("jButton1");
        jButtonPrettify.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPrettifyActionPerformed(evt);
            }
        });
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // The title button is indented by 21 to sit under its checkbox; the other controls span
        // the full column width.
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                            .addGap(21, 21, 21)
                            .addComponent(jButtonImpostaTitolo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addComponent(jPanel5, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jSeparator1)
                        .addComponent(jButtonAggiungiLocalita, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                            .addComponent(jLabelTipoCodice)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jComboBoxTipoCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addComponent(jButtonAggiungiServizi, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                            .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jCheckBoxMostraLegenda)
                                .addComponent(jCheckBoxMostraGriglia)
                                .addComponent(jCheckBoxMostraOrari)
                                .addComponent(jCheckBoxMostraTempiPercorrenza)
                                .addComponent(jCheckBoxMostraDirezioneTreni)
                                .addComponent(jCheckBoxMostraTitolo))
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(jButtonPrettify, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        // Vertically the controls run: code type, add buttons, the two lists (which take the spare
        // height), separator, prettify, title controls, then the display checkboxes.
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelTipoCodice))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonAggiungiLocalita)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonAggiungiServizi)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonPrettify)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxMostraTitolo)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonImpostaTitolo)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxMostraLegenda)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxMostraGriglia)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxMostraOrari)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxMostraTempiPercorrenza)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxMostraDirezioneTreni)
                    .addContainerGap())
        );
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jSeparator2)
                    .addContainerGap())
                .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The drawing panel takes all spare width; the side panel stays at its preferred width
        // with no gap between them.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(pannelloGrafico, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGap(0, 0, 0)
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(pannelloGrafico, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        pack();
    }// </editor-fold>                        

    /**
     * Runs on every selection change, including one triggered when caricaDati restores the saved
     * code type into the model.
     */
    private void jComboBoxTipoCodiceActionPerformed(ActionEvent evt) {
        aggiornaTipoCodice();
    }

    /**
     * Uses the same confirmation dialog as svuota; only a result of 11 proceeds to close, any
     * other result leaves the window open.
     */
    private void formWindowClosing(WindowEvent evt) {
         int res = TrenoOptionPane.showConfirmDialog(
                 this,
                 testi.getString("Reticolare.sicuroDiVolerContinuare"),
                 testi.getString("Reticolare.sicuroDiVolerContinuareTitolo"),
                 10,
                 5
         );
         if (res != 11) {
             return;
         }
         close();
    }

    /**
     * Opens the dialog with this window and the id of the currently selected code type.
     */
    private void jButtonAggiungiLocalitaActionPerformed(ActionEvent evt) {
        new AggiungiLocalita(this, tipoCodiceModel.getSelectedItemId()).setVisible(true);
    }

    /**
     * Same as the localities button, for the services dialog.
     */
    private void jButtonAggiungiServiziActionPerformed(ActionEvent evt) {
        new AggiungiServizio(this, tipoCodiceModel.getSelectedItemId()).setVisible(true);
    }

    private void jButtonStampaActionPerformed(ActionEvent evt) {
        print();
    }

    /**
     * The dialog receives the title layer itself and edits it directly.
     */
    private void jButtonImpostaTitoloActionPerformed(ActionEvent evt) {
        new ImpostaTitolo(this, layerTitolo).setVisible(true);
    }

    /**
     * The title button is enabled only while the title is shown, and the layer visibility follows
     * the same checkbox.
     */
    private void jCheckBoxMostraTitoloItemStateChanged(ItemEvent evt) {
        jButtonImpostaTitolo.setEnabled(jCheckBoxMostraTitolo.isSelected());
        layerTitolo.setVisibile(jCheckBoxMostraTitolo.isSelected());
        pannelloGrafico.repaint();
    }

    /**
     * Asks for confirmation, then clears title, diagram and legend.
     */
    private void jButtonNuovoActionPerformed(ActionEvent evt) {
        svuota(true);
    }

    /**
     * Save As: always shows the file chooser, even when a file name is already known.
     */
    private void jButtonSalvaComeActionPerformed(ActionEvent evt) {
        salva(true);
    }

    /**
     * Opens a .ret file: chooses it starting from the remembered directory, scans it, lets
     * controlla confirm any mismatch with the scenario, then clears the diagram and loads the
     * file.
     */
    private void jButtonApriActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        try {
            Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);

            if (valoriSalvati.get("DirectoryApri") != null) {
                fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryApri"));
            }

            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            // Only files matching the "ret" filter are listed, and the accept-all filter is
            // removed.
            fileChooser.setFileFilter(new SimpleFilter("ret"));

            if (fileChooser.showDialog(this, testi.getString("Reticolare.apriApproveButton")) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            // Canonical path of the selection; the check below is case-insensitive, so "rete"
            // becomes "rete.ret" while "RETE.RET" is kept as typed.
            String fn = fileChooser.getSelectedFile().getCanonicalPath();

            if (!fn.toLowerCase().endsWith(".ret")) {
                fn += ".ret";
            }

            // The scan yields the summary controlla compares with the scenario; a null result is
            // treated as an unreadable file.
            ReticolareReader.InformazioniScan is = ReticolareReader.scansiona(new File(fn), this);
            if (is == null) {
                TrenoOptionPane.showMessageDialog(
                                this,
                                testi.getString("Reticolare.fileNonValido"),
                                testi.getString("Reticolare.fileNonValidoTitolo"),
                                JOptionPane.WARNING_MESSAGE);
                return;
            }
            // When controlla returns false nothing is cleared or loaded, though the repaint and
            // the remembered directory below still happen.
            if (controlla(is)) {
                try {
                    // Reset before loading so that a later plain save asks for a file instead of
                    // overwriting the opened one.
                    fileName = null;
                    // Cleared first so the loaded content replaces the current diagram rather than
                    // adding to it.
                    layerReticolare.svuota();
                    ReticolareReader.carica(new File(fn), this);
                    aggiornaLegenda();
                }
                catch(Exception ex) {
                    // A failed load clears the diagram again so none of the partly loaded content
                    // stays on screen.
                    layerReticolare.svuota();
                    aggiornaLegenda();
                    TrenoOptionPane.showMessageDialog(
                            this,
                            testi.getString("Reticolare.fileNonValido"),
                            testi.getString("Reticolare.fileNonValidoTitolo"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            repaint();
            // Stores the selected file itself; JFileChooser.setCurrentDirectory uses the parent of
            // a file that is not a directory, so the next open dialog starts in that file's
            // folder.
            valoriSalvati.put("DirectoryApri", fileChooser.getSelectedFile());
        }
        catch (Exception ex) {
            // Any other exception, such as one from getCanonicalPath, clears title and diagram
            // without asking and shows the generic loading error.
            svuota(false);
            TrenoOptionPane.showMessageDialog(
                this,
                testi.getString("ReteMeso.erroreCaricamentoGenerico"),
                testi.getString("ReteMeso.erroreCaricamentoGenericoTitolo"),
                JOptionPane.WARNING_MESSAGE);
        }
    }

    private void jCheckBoxMostraGrigliaItemStateChanged(ItemEvent evt) {
        pannelloGrafico.setDisegnaGriglia(jCheckBoxMostraGriglia.isSelected());
        pannelloGrafico.repaint();
    }

    private void jButtonSalvaActionPerformed(ActionEvent evt) {
        salva(false);
    }

    /**
     * Delegates to layerReticolare.prettify and repaints.
     */
    private void jButtonPrettifyActionPerformed(ActionEvent evt) {
        layerReticolare.prettify();
        pannelloGrafico.repaint();
    }

    /**
     * True when at least one family in the diagram's external arcs map belongs to this collection;
     * each call scans all those families.
     */
    private boolean isCollezionePresente(int idCollezione) {
        return layerReticolare.mapFamigliaArchiEsterni.keySet().stream().anyMatch(idFamiglia -> {
            int collezioneFamiglia = interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia);
            return collezioneFamiglia == idCollezione;
        });
    }

    /**
     * Objects.equals lets a null category id match a family whose category is also null.
     */
    private boolean isClassificaPresente(Integer idClassifica) {
        return layerReticolare.mapFamigliaArchiEsterni.keySet().stream().anyMatch(idFamiglia -> {
            Integer classificaFamiglia = interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia);
            return Objects.equals(classificaFamiglia, idClassifica);
        });
    }

    /**
     * Intersection of permitted and drawn collections; with permitted {1, 2, 3} and families drawn
     * in collections 2 and 5 the result is {2}.
     */
    private Set<Integer> getCollezioniPresenti() {
        return layerReticolare.collezioniPermesse.stream().filter(idCollezione -> isCollezionePresente(idCollezione)).collect(Collectors.toSet());
    }

    /**
     * Same intersection for categories, which is what the legend lists.
     */
    private Set<Integer> getCategoriePresenti() {
        return layerReticolare.classifichePermesse.stream().filter(idclassifica -> isClassificaPresente(idclassifica)).collect(Collectors.toSet());
    }

    private void jCheckBoxMostraLegendaItemStateChanged(ItemEvent evt) {
        layerLegenda.setVisibile(jCheckBoxMostraLegenda.isSelected());
        pannelloGrafico.repaint();
    }

    /**
     * These three flags are only stored on the layer; the repaint makes the layer draw with the
     * new value.
     */
    private void jCheckBoxMostraDirezioneTreniItemStateChanged(ItemEvent evt) {
        layerReticolare.disegnaDirezioniTreni = jCheckBoxMostraDirezioneTreni.isSelected();
        pannelloGrafico.repaint();
    }

    private void jCheckBoxMostraTempiPercorrenzaItemStateChanged(ItemEvent evt) {
        layerReticolare.disegnaTempiPercorrenza = jCheckBoxMostraTempiPercorrenza.isSelected();
        pannelloGrafico.repaint();
    }

    private void jCheckBoxMostraOrariItemStateChanged(ItemEvent evt) {
        layerReticolare.disegnaOrari = jCheckBoxMostraOrari.isSelected();
        pannelloGrafico.repaint();
    }

    private void pannelloGraficoMouseClicked(MouseEvent evt) {
        aggiornaLegenda();
    }
    
    /**
     * Only stores the id on the layer; no repaint happens here.
     */
    public void setLocalitaCursore(int idLocalita) {
        layerReticolare.idLocalitaCursore = idLocalita;
    }

    /**
     * The legend is rebuilt because new services can bring families of collections or categories
     * not yet listed.
     */
    public void aggiungiServizi(Set<Integer> servizi) {
        layerReticolare.aggiungiServizi(servizi);
        aggiornaLegenda();
    }

    /**
     * Removes from the layer only; the legend and the drawing are not refreshed here.
     */
    public void rimuoviServizi(Set<Integer> servizi) {
        layerReticolare.rimuoviServizi(servizi);
    }

    /**
     * Exports the drawing panel at its current on-screen size through CustomExportDialog, owned by
     * trenoBase.trenoMain and titled with this window's title.
     */
    @Override
    public void print() {
        CustomExportDialog export = new CustomExportDialog(
            trenoBase.trenoMain,
            getTitle(),
            pannelloGrafico,
            null,
            pannelloGrafico.getWidth(),
            pannelloGrafico.getHeight()
        );
        export.setVisible(true);
    }

    /**
     * External save request: behaves like the Salva button, asking for a file only when none is
     * known yet.
     */
    @Override
    public void save() {
        salva(false);
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }
    
    /**
     * Order matters: the TrenoFrame close step runs first, then settings are saved while widgets
     * and layer still exist, then the interface is released and the frame disposed.
     */
    @Override
    public void close() {
        super.closeTrenoFrame();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * SalvataggiFrame stores the window's own state; then the code type (as its toString text),
     * both permitted sets and the six checkbox states are added, with the sets stored as the same
     * objects the layer keeps changing.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItem().toString());
        valoriSalvati.put("ClassifichePermesse", layerReticolare.classifichePermesse);
        valoriSalvati.put("CollezioniPermesse", layerReticolare.collezioniPermesse);
        valoriSalvati.put("MostraDirezioneTreni", jCheckBoxMostraDirezioneTreni.isSelected());
        valoriSalvati.put("MostraGriglia", jCheckBoxMostraGriglia.isSelected());
        valoriSalvati.put("MostraLegenda", jCheckBoxMostraLegenda.isSelected());
        valoriSalvati.put("MostraOrari", jCheckBoxMostraOrari.isSelected());
        valoriSalvati.put("MostraTempiPercorrenza", jCheckBoxMostraTempiPercorrenza.isSelected());
        valoriSalvati.put("MostraTitolo", jCheckBoxMostraTitolo.isSelected());
    }

    /**
     * Every key must exist in the bundle, since getString throws MissingResourceException for an
     * absent key and the constructor does not catch it here.
     */
    private void caricaTesti() {
        this.setTitle(testi.getString("Reticolare.titolo"));
        jButtonAggiungiServizi.setText(testi.getString("Reticolare.aggiungiServizio"));
        jButtonAggiungiLocalita.setText(testi.getString("Reticolare.aggiungiLocalita"));
        jButtonApri.setText(testi.getString("Reticolare.apri"));
        jButtonImpostaTitolo.setText(testi.getString("Reticolare.impostaTitolo"));
        jButtonNuovo.setText(testi.getString("Reticolare.nuovo"));
        jButtonPrettify.setText(testi.getString("Reticolare.prettify"));
        jButtonSalva.setText(testi.getString("Reticolare.salva"));
        jButtonSalvaCome.setText(testi.getString("Reticolare.salvaCome"));
        jButtonStampa.setText(testi.getString("Reticolare.stampa"));
        jCheckBoxMostraTitolo.setText(testi.getString("Reticolare.mostraTitolo"));
        jCheckBoxMostraDirezioneTreni.setText(testi.getString("Reticolare.mostraDirezioneTreni"));
        jCheckBoxMostraGriglia.setText(testi.getString("Reticolare.mostraGriglia"));
        jCheckBoxMostraLegenda.setText(testi.getString("Reticolare.mostraLegenda"));
        jCheckBoxMostraOrari.setText(testi.getString("Reticolare.mostraOrari"));
        jCheckBoxMostraTempiPercorrenza.setText(testi.getString("Reticolare.mostraTempiPercorrenza"));
        jLabelCategoria.setText(testi.getString("Reticolare.categoria"));
        jLabelCollezione.setText(testi.getString("Reticolare.collezione"));
        jLabelTipoCodice.setText(testi.getString("Reticolare.tipoCodice"));
    }

    /**
     * Restores what salvaDati stored; each missing key falls back to a default: current code type,
     * all categories, all collections and every checkbox checked.
     */
    private void caricaDati() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        // The code type is restored by its text; the fallback is the current selection's text,
        // which leaves the selection unchanged.
        tipoCodiceModel.setSelectedItem((String)valoriSalvati.getOrDefault("TipoCodice", tipoCodiceModel.getSelectedItem().toString()));
        layerReticolare.setTipoCodice(tipoCodiceModel.getSelectedItem());

        // Ids of every category currently defined, used both as the default and as the filter for
        // a saved set.
        Set<Integer> setIdCat = new HashSet<>();
        for(IDatiCategoriaTreno dct: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()){
            setIdCat.add(dct.getID());
       }

        layerReticolare.classifichePermesse = (Set<Integer>)valoriSalvati.getOrDefault("ClassifichePermesse", setIdCat);
        // Drops ids of categories no longer defined: a saved {1, 4, 9} with categories {1, 2, 4}
        // becomes {1, 4}; retainAll changes the restored set object itself.
        layerReticolare.classifichePermesse.retainAll(setIdCat);
        // The default is a copy of the collection ids, so later toggles never alter
        // mapCollezioni's key set.
        layerReticolare.collezioniPermesse = (Set<Integer>)valoriSalvati.getOrDefault("CollezioniPermesse", new HashSet<>(mapCollezioni.keySet()));
        // A null id is removed, whether it came from the saved set or from a null key in
        // mapCollezioni.
        layerReticolare.collezioniPermesse.remove(null);
        jCheckBoxMostraDirezioneTreni.setSelected((Boolean)valoriSalvati.getOrDefault("MostraDirezioneTreni", true));
        jCheckBoxMostraGriglia.setSelected((Boolean)valoriSalvati.getOrDefault("MostraGriglia", true));
        jCheckBoxMostraLegenda.setSelected((Boolean)valoriSalvati.getOrDefault("MostraLegenda", true));
        jCheckBoxMostraOrari.setSelected((Boolean)valoriSalvati.getOrDefault("MostraOrari", true));
        jCheckBoxMostraTempiPercorrenza.setSelected((Boolean)valoriSalvati.getOrDefault("MostraTempiPercorrenza", true));
        jCheckBoxMostraTitolo.setSelected((Boolean)valoriSalvati.getOrDefault("MostraTitolo", true));
    }

    /**
     * The layer switches to the new code type, and the category list is rebuilt because its labels
     * are descriptions in that code type.
     */
    private void aggiornaTipoCodice() {
        layerReticolare.setTipoCodice(tipoCodiceModel.getSelectedItem());
        aggiornaClassifiche(tipoCodiceModel.getSelectedItem());
        }

    /**
     * Rebuilds the category checkbox list for the given code type, sorted by description ignoring
     * case; a null code type leaves the list as it is.
     */
    private void aggiornaClassifiche(IDatiTipoCodice tipoCodice) {
		if (tipoCodice == null) {
                    return;
                }
		// Keys compare ignoring case, so descriptions such as "Abc" and "abc" collapse into one
		// key and only the category put last keeps a checkbox.
		TreeMap<String, IDatiCategoriaTreno> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Iterator<IDatiCategoriaTreno> it = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().iterator();
		while (it.hasNext()) {
			IDatiCategoriaTreno dct = it.next();
			tm.put(dct.getDescrizione(tipoCodice), dct);
		}
		Iterator<IDatiCategoriaTreno> iDct = tm.values().iterator();
		LinkedList<JCheckBox> jcbClassifica = new LinkedList<>();
		while (iDct.hasNext()) {
			IDatiCategoriaTreno dct = iDct.next();
			JCheckBox jcb = new JCheckBox();
			jcb.setText(dct.getDescrizione(tipoCodice));
			// Each box starts checked when its category id is in the permitted set, which
			// caricaDati restored before this runs.
			if (layerReticolare.classifichePermesse.contains(dct.getID())) {
                            jcb.setSelected(true);
                        }
			// On any toggle, every box in the list is re-read and mapped back to each category
			// whose description equals its text exactly, adding or removing that id, so two
			// categories with the same description follow one box together.
			jcb.addItemListener(e -> {
				Iterator<JCheckBox> iJCB = jcbClassifica.iterator();
                                while (iJCB.hasNext()) {
                                    JCheckBox jcb1 = iJCB.next();
                                    Iterator<IDatiCategoriaTreno> it1 = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().iterator();
                                    while (it1.hasNext()) {
                                        IDatiCategoriaTreno dct1 = it1.next();
                                        String nome = dct1.getDescrizione(tipoCodice);
                                        if (jcb1.getText() != null && jcb1.getText().equals(nome)) {
                        			if (jcb1.isSelected()) {
                        			    layerReticolare.classifichePermesse.add(dct1.getID());
                        			} else {
                        			    layerReticolare.classifichePermesse.remove(dct1.getID());
                        			}
                				}
                                    }
				}
			// After the permitted set is updated, the drawing and legend are refreshed.
			aggiornaClassificheMostrate();
			});
			jcbClassifica.add(jcb);
		}
		// Replaces the whole list; the previous checkboxes and their listeners are dropped.
		jListCategoria.setListData(jcbClassifica.toArray(new JCheckBox[jcbClassifica.size()]));
		repaint();
	}

    private void aggiornaClassificheMostrate() {
        pannelloGrafico.repaint();
        aggiornaLegenda();
    }

    private void aggiornaCollezioniMostrate() {
        pannelloGrafico.repaint();
        aggiornaLegenda();
    }

    /**
     * Rebuilds the legend from scratch: a collections section, then a categories section, each
     * with a heading only when it has entries and each sorted by description ignoring case.
     */
    private void aggiornaLegenda() {
        layerLegenda.svuotaLegenda();

        Set<Integer> collezioniPresenti = getCollezioniPresenti();
        Set<Integer> categoriePresenti = getCategoriePresenti();

        if (!collezioniPresenti.isEmpty()) {
            layerLegenda.aggiungiVoce(testi.getString("Reticolare.titoloLegendaCollezioni"));

            // Collections whose descriptions differ only in case collapse to one legend entry, the
            // one put last.
            TreeMap<String, Integer> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int idCollezione : collezioniPresenti) {
                tm.put(mapCollezioni.get(idCollezione).descrizione, idCollezione);
            }
            for (int idCollezione : tm.values()) {
                Shape s;
                if (mapCollezioni.get(idCollezione).stroke != null) {
                    // The collection's stroke text is parsed and applied to a horizontal 50-unit
                    // line from (0, 0) to (50, 0), producing its outline as the sample; without a
                    // stroke the bare line is used.
                    s = StrokeParser.parse(mapCollezioni.get(idCollezione).stroke).createStrokedShape(new Line2D.Double(0, 0, 50, 0));
                }
                else {
                    s = new Line2D.Double(0, 0, 50, 0);
                }
                // Every collection sample uses the same fixed light colour.
                Color c = this.COLORE_PREDEFINITO_SHAPES_LEGENDA;
                layerLegenda.aggiungiVoce(
                        mapCollezioni.get(idCollezione).descrizione,
                        new LinkedList<>(Arrays.asList(s)),
                        new LinkedList<>(Arrays.asList(c))
                    );
            }
        }

        if (!categoriePresenti.isEmpty()) {
        layerLegenda.aggiungiVoce(testi.getString("Reticolare.titoloLegendaCategorie"));

            TreeMap<String, Integer> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int idClassifica : categoriePresenti) {
                IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idClassifica);
                // Category labels use the code type selected now, so they match the category
                // list's texts.
                tm.put(dct.getDescrizione(tipoCodiceModel.getSelectedItem()), idClassifica);
            }

            // Iterating entries reuses the sorted key as the label; each sample is the 50-unit
            // line outlined with ArcoEsternoReticolare.STROKE_ORARIO in the category's own colour.
            for (Map.Entry<String, Integer> e : tm.entrySet()) {
                String descr = e.getKey();
                Integer idClassifica = e.getValue();
                IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idClassifica);
                Shape s = ArcoEsternoReticolare.STROKE_ORARIO.createStrokedShape(new Line2D.Double(0, 0, 50, 0));
                Color c = dct.getColore();
                layerLegenda.aggiungiVoce(
                        descr,
                        new LinkedList<>(Arrays.asList(s)),
                        new LinkedList<>(Arrays.asList(c))
                    );
            }
        }
    }

    /**
     * Rebuilds the collection checkbox list sorted by description ignoring case, with the same
     * duplicate collapsing and text-based mapping back to ids as the category list.
     */
    private void aggiornaCollezioni() {
    	TreeMap<String, DatiCollezione> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    	Iterator<DatiCollezione>it = mapCollezioni.values().iterator();
    	while(it.hasNext()) {
    		DatiCollezione dc = it.next();
    		tm.put(dc.descrizione, dc);
    	}
    	Iterator<DatiCollezione> iDc = tm.values().iterator();
    	LinkedList<JCheckBox> jcbCollezione = new LinkedList<>();
    	while(iDc.hasNext()) {
    		DatiCollezione dc = iDc.next();
    		JCheckBox jcb = new JCheckBox();
    		jcb.setText(dc.descrizione);
    		// Initial state comes from collezioniPermesse, which is why the constructor calls this
    		// after caricaDati.
    		if (layerReticolare.collezioniPermesse.contains(dc.idCollezione))
    			jcb.setSelected(true);
    		// Each toggle re-reads every box and, for each collection whose description equals a
    		// box's text exactly, adds or removes its id, then refreshes drawing and legend.
    		jcb.addItemListener(e-> {
    			Iterator<JCheckBox>iJCB = jcbCollezione.iterator();
				while(iJCB.hasNext()) {
					JCheckBox jcb1 = iJCB.next();
					Iterator<DatiCollezione>it1 = mapCollezioni.values().iterator();
					while(it1.hasNext()) {
						DatiCollezione dc1 = it1.next();
						String nome = dc1.descrizione;
						if (jcb1.getText() != null && jcb1.getText().equals(nome)) {
							if(jcb1.isSelected())
								layerReticolare.collezioniPermesse.add(dc1.idCollezione);
							else
								layerReticolare.collezioniPermesse.remove(dc1.idCollezione);
						}
					}
				}
				aggiornaCollezioniMostrate();
    		});
    		jcbCollezione.add(jcb);
    	}
    	jListCollezione.setListData(jcbCollezione.toArray(new JCheckBox[jcbCollezione.size()]));
    	repaint();
    }

    /**
     * Returns the key set of the layer's map, a view backed by it, so later changes to the
     * inserted localities show through.
     */
    protected Set<Integer> getLocalitaAggiunte() {
        return layerReticolare.mapLocalitaInserite.keySet();
    }

    /**
     * Returns the layer's own set rather than a copy.
     */
    protected Set<Integer> getServiziAggiunti() {
        return layerReticolare.setServiziInseriti;
    }

    /**
     * Returns false only when the user declines the confirmation; with chiediConferma false it
     * always clears and returns true.
     */
    private boolean svuota(boolean chiediConferma) {
        if (chiediConferma) {
            int res = TrenoOptionPane.showConfirmDialog(
                this,
                testi.getString("Reticolare.sicuroDiVolerContinuare"),
                testi.getString("Reticolare.sicuroDiVolerContinuareTitolo"),
                10,
                5);

            if (res != 11) {
                return false;
            }
        }

        layerTitolo.svuotaTitolo();
        layerReticolare.svuota();
        aggiornaLegenda();
        pannelloGrafico.repaint();
        return true;
    }

    /**
     * With chiediFile true (Save As) or no known file, a chooser picks the target; otherwise the
     * last written file is reused without a dialog, e.g. after a Save As to "rete.ret" each plain
     * save writes there directly.
     */
    private void salva(boolean chiediFile) {
        JFileChooser fileChooser = new JFileChooser();

        try {
            Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);

            if (valoriSalvati.get("DirectorySalva") != null) {
                fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectorySalva"));
            }

            String fn = fileName;

            if (chiediFile || fileName == null) {
                fileChooser.setMultiSelectionEnabled(false);
                fileChooser.setAcceptAllFileFilterUsed(false);
                fileChooser.setFileFilter(new SimpleFilter("ret"));
                fileChooser.setApproveButtonText(testi.getString("Reticolare.salvaApproveButton"));

                if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                fn = fileChooser.getSelectedFile().getCanonicalPath();
            }

            // Adds ".ret" when missing, compared ignoring case, as in the open handler.
            if (!fn.toLowerCase().endsWith(".ret")) {
                fn += ".ret";
            }
            
            // fileName and the remembered directory change only when the writer reports success; a
            // false result shows no message at all.
            if(ReticolareWriter.scrivi(new File(fn), this)) {
            	fileName = fn;
            	valoriSalvati.put("DirectorySalva", fileChooser.getSelectedFile());
            	// The confirmation message appears only for Save As, not for a plain save.
            	if(chiediFile)
            		TrenoOptionPane.showMessageDialog(
                                this,
                                testi.getString("ReteMeso.salvataggioEseguito"),
                                testi.getString("ReteMeso.salvataggioEseguitoTitolo"),
            		        3);
            }
        }
        catch (Exception ex) {
            // Any exception, including one from getCanonicalPath or the writer, shows the
            // not-saved warning and leaves fileName unchanged.
            TrenoOptionPane.showMessageDialog(
                    this,
                    testi.getString("ReteMeso.salvataggioNonEseguito"),
                    testi.getString("ReteMeso.salvataggioNonEseguitoTitolo"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Compares the scanned file with the current scenario and returns true to load it; each kind
     * of mismatch asks once, and a result other than 11 cancels with false.
     */
    private boolean controlla(ReticolareReader.InformazioniScan is) {
        // A different scenario description only triggers a question; the file's scenario name is
        // shown in the message.
        if (!trenoBase.datiScenario.descrizione.equals(is.scenario)) {
            int res = TrenoOptionPane.showConfirmDialog(
                this, MessageFormat.format(testi.getString("Reticolare.scenarioDiverso"), is.scenario),
                testi.getString("Reticolare.scenarioDiversoTitolo"),
                9,
                5);
            if(res != 11) return false;
        }

        // Map from code type description to id; retainAll through its key set removes from that
        // map every code type the file does not list.
        Map<String, Integer> mapTipiCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice();

        mapTipiCodice.keySet().retainAll(is.tipiCodice);

        // Without at least one shared code type nothing in the file can be matched, so loading is
        // refused after a warning.
        if(mapTipiCodice.isEmpty()) {
            TrenoOptionPane.showMessageDialog(
                    this, testi.getString("Reticolare.nessunTipoCodiceinComune"),
                    testi.getString("Reticolare.nessunTipoCodiceinComuneTitolo"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Index from each shared code type's description to its locality names and ids; code type
        // "A" with locality 12 described "Alfa" gives {"A": {"Alfa": 12}}.
        Map<String, Map<String, Integer>> mapDescrizioneTipoCodiceLocalita = new HashMap<>();
        for(String descrTipoCodice : mapTipiCodice.keySet()) {
            mapDescrizioneTipoCodiceLocalita.put(descrTipoCodice, new HashMap<>());
        }
        for(DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            for(Map.Entry<String, Integer> e : mapTipiCodice.entrySet()) {
                if(dl.mappaDescrizioni.containsKey(e.getValue())) {
                    mapDescrizioneTipoCodiceLocalita.get(e.getKey()).put(dl.mappaDescrizioni.get(e.getValue()), dl.idLocalita);
                }
            }
        }
        // Each saved locality maps code type descriptions to names; it counts as found when any
        // one of its names exists in the index for that code type.
        for(Map<String, String> mapDescrLocalita : is.nomiLocalita.values()) {
            boolean trovato = false;
            for(Map.Entry<String, String> e : mapDescrLocalita.entrySet()) {
                // Code types not shared fall back to an empty map, so their names never match.
                if(mapDescrizioneTipoCodiceLocalita.getOrDefault(e.getKey(), new HashMap<>()).containsKey(e.getValue())) {
                    trovato = true;
                    break;
                }
            }
            if(trovato) continue;
           int res = TrenoOptionPane.showConfirmDialog(
                this, testi.getString("Reticolare.localitaNonTrovate"),
                testi.getString("Reticolare.localitaNonTrovateTitolo"),
                9,
                5
            );
           if(res != 11) return false;
           // After the first missing locality is accepted the loop stops, so one question covers
           // all missing localities.
           break;
        }
        
        Map<String, Integer> mapNomiBreviServizi = interfacciaOrario.getPeriodicita().getNomiBreviServizi();
        Map<String, Integer> mapDescrizioniServizi = interfacciaOrario.getPeriodicita().getDescrizioniServizi();
        for(int i = 0 ; i < is.descrizioniServizi.size(); i++) {
        	String descrizione = is.descrizioniServizi.get(i);
        	String nomeBreve = is.nomiBreviServizi.get(i);
        	// Description and short name are looked up separately, so each only needs to exist on
        	// some service, not on the same one.
        	if(mapDescrizioniServizi.containsKey(descrizione) && mapNomiBreviServizi.containsKey(nomeBreve)) continue;
        	int res = TrenoOptionPane.showConfirmDialog(
                this, testi.getString("Reticolare.servizioNonTrovato"),
                testi.getString("Reticolare.servizioNonTrovatoTitolo"),
                9,
                5
            );
            if(res != 11) return false;
            break;
        }
        
        // Family descriptions are mapped to ids; if two families share a description the one put
        // last wins.
        Set<Integer> setFamiglie = interfacciaOrario.getFamiglie().getListaIDFamiglie();
        
        Map<String, Integer> mapDescrizioniFamiglie = new HashMap<>();
        for (int idFamiglia : setFamiglie) {
            mapDescrizioniFamiglie.put(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia), idFamiglia);
        }
        
        // The first unknown family asks once; accepting it skips the check for the remaining ones.
        for(String descrFamiglia : is.descrizioniFamiglie) {
        	if(mapDescrizioniFamiglie.containsKey(descrFamiglia)) continue;
        	int res = TrenoOptionPane.showConfirmDialog(
                this, testi.getString("Reticolare.famiglieNonTrovate"),
                testi.getString("Reticolare.famiglieNonTrovateTitolo"),
                9,
                5
            );
            if(res != 11) return false;
            break;
        }
        
        // For each saved arc of a known family, its source and destination passages are 1-based
        // positions in the family's path; passage 1 reads percorso.get(0).
        for (int i = 0; i < is.famiglieArchi.size(); i++) {
            String descrFamiglia = is.famiglieArchi.get(i);
            String localitaSrc = is.localitaSrcArchi.get(i);
            String localitaDst = is.localitaDstArchi.get(i);
            int passaggioSrc = is.passaggiSrcArchi.get(i);
            int passaggioDst = is.passaggiDstArchi.get(i);
            Integer idFamiglia = mapDescrizioniFamiglie.getOrDefault(descrFamiglia, null);
            // Arcs of families missing from the scenario are skipped, since they were already
            // covered by the family question.
            if(idFamiglia == null) continue;
            LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
            // A path shorter than the destination passage asks about changed paths and returns the
            // answer at once, ending all further checks.
            if (percorso.size() < passaggioDst) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("Reticolare.percorsoFamiglieCambiato"), testi.getString("Reticolare.percorsoFamiglieCambiatoTitolo"),
                        9, 5);
                if (res != 11) return false;
                return true;
            }
            int idLocalitaSrcScenario = percorso.get(passaggioSrc - 1).idLocalita;
            int idLocalitaDstScenario = percorso.get(passaggioDst - 1).idLocalita;

            Integer idLocalitaSrc = null, idLocalitaDst = null;
            // Names are looked up in every shared code type; when a name exists under several of
            // them, the one from the map iterated last is kept.
            for(Map<String, Integer> m : mapDescrizioneTipoCodiceLocalita.values()) {
                if (m.containsKey(localitaSrc)) {
                    idLocalitaSrc = m.get(localitaSrc);
                }
                if (m.containsKey(localitaDst)) {
                    idLocalitaDst = m.get(localitaDst);
                }
            }

            // The arc is compared only when both endpoint names resolve to localities; otherwise
            // it is left unchecked.
            if(idLocalitaSrc != null && idLocalitaDst != null) {
                // A mismatch between the localities at those passages and the saved names asks
                // once and returns the answer, skipping the remaining arcs.
                if (idLocalitaSrcScenario != idLocalitaSrc || idLocalitaDstScenario != idLocalitaDst) {
                    int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("Reticolare.percorsoFamiglieCambiato"), testi.getString("Reticolare.percorsoFamiglieCambiatoTitolo"),
                            9, 5);
                    if (res != 11) return false;
                    return true;
                }
            }
        }
        // Reached when every check passed or each mismatch question before this point was
        // accepted.
        return true;
    }
}
