/*
 * Shows a map window comparing two railway network scenarios, with side controls for the code type
 * used to label places, the background map provider and style, and four filters for which compared
 * elements are drawn. The constructor takes references to the comparison's maps, correspondence
 * tables and unmatched sets from a ConfrontoReti and builds the Swing form. It then restores the
 * user's last choices from the shared "ConfrontoScenari" entry in
 * TrenoMain.defaultData.salvataggi. Every control change is pushed into the ConfrontoRetiPanel and
 * followed by fireLayerUpdate and repaint. Closing writes the current choices back to the same
 * entry before the panel's layers are closed and the frame is disposed.
 */
package com.cymelia.scenari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.graforete.layers.GMapsTileDownloader;
import com.cymelia.graforete.layers.Layer;
import com.cymelia.graforete.layers.NoMapTileDownloader;
import com.cymelia.graforete.layers.OSMTileDownloader;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

public class ConfrontoRetiGrafico extends TrenoFrame implements AcceleratedWindow
{
    /**
     * Per scenario id, the localities of that scenario keyed by locality id; this and the
     * following maps are references taken from the ConfrontoReti, so changes made through either
     * object are visible to both.
     */
    public Map<Integer, Map<Integer, DatiLocalita>> mapIdScenarioDatiLocalita;
    public Map<Integer, Map<Integer, DatiArco>>     mapIdScenarioDatiArco;
    /**
     * Pairs a locality id of one scenario (key) with its matched locality id in the other (value);
     * the list of places without coordinates relies on this direction of the mapping.
     */
    public Map<Integer, Integer>                    mapCorrispondenzeLocalita;
    public Map<Integer, Integer>                    mapCorrispondenzeArchi;
    public Map<Integer, TreeSet<String>>            mapCommentiLocalita;
    public Map<Integer, TreeSet<String>>            mapCommentiDatiArco;
    public Map<Integer, Color>                      mapIdLocalitaColori;
    public Map<Integer, Color>                      mapIdArcoColori;
    public ConfrontoReti                            cs;
    TrenoBase                                       trenoBase;
    /**
     * True while the form is being built, so that action events fired by filling
     * jComboBoxTipiCodice do not reach updateTipoCodice before mappaDescrizioniTipiCodice is
     * complete.
     */
    boolean                                         init               = true;
    /**
     * Maps each code-type description shown in jComboBoxTipiCodice back to its idTipoCodice; two
     * types with the same description keep only the id of the last one added.
     */
    Map<String, Integer>                            mappaDescrizioniTipiCodice;
    /**
     * Localities that cannot be placed on the map; the set is public and starts empty, and it is
     * read only when the side list is rebuilt in the constructor and in updateTipoCodice.
     */
    public HashSet<DatiLocalita>                    localitaSenzaCoordinate  = new HashSet<DatiLocalita>();
    BufferedImage                                   bufferedImageLayer = null;
    /**
     * Lower bound for the panel's zoom factor, applied after every mouse-wheel step.
     */
    private static double                           SCALA_MIN = 0.35;

    /**
     * Ids of arcs and localities with no match in the other scenario; the constructor replaces
     * these empty sets with the ones held by the ConfrontoReti.
     */
    public  Set<Integer> archi1SenzaCorrispondenze     = new HashSet<Integer>();
    public  Set<Integer> archi2SenzaCorrispondenze     = new HashSet<Integer>();
    public  Set<Integer> localita1SenzaCorrispondenze  = new HashSet<Integer>();
    public  Set<Integer> localita2SenzaCorrispondenze  = new HashSet<Integer>();

    /**
	 * The Constructor.
	 */
    public ConfrontoRetiGrafico()
    {
        initComponents();
    }
    
    /**
	 * The Constructor.
	 * @param cs the network comparison to display
	 */
    public ConfrontoRetiGrafico(ConfrontoReti cs)
    {
        // The field copies below must run before initComponents, because the panel built there
        // receives trenoBase and this frame.
        super();
        this.cs                           = cs;
        this.trenoBase                    = cs.trenoBase;
        this.mapIdScenarioDatiLocalita    = cs.mapIdScenarioDatiLocalita;
        this.mapIdScenarioDatiArco        = cs.mapIdScenarioDatiArco;
        this.mapCorrispondenzeLocalita    = cs.mapCorrispondenzeLocalita;
        this.mapCorrispondenzeArchi       = cs.mapCorrispondenzeArchi;
        this.mapCommentiLocalita          = cs.mapCommentiLocalita;
        this.mapCommentiDatiArco          = cs.mapCommentiArchi;
        this.mapIdLocalitaColori          = cs.mapIdLocalitaColori;
        this.mapIdArcoColori              = cs.mapIdArcoColori;

        this.archi1SenzaCorrispondenze    = cs.archi1SenzaCorrispondenze;
        this.archi2SenzaCorrispondenze    = cs.archi2SenzaCorrispondenze;
        this.localita1SenzaCorrispondenze = cs.localita1SenzaCorrispondenze;
        this.localita2SenzaCorrispondenze = cs.localita2SenzaCorrispondenze;

        // Labels are set after initComponents, because the components do not exist until it has
        // run.
        initComponents();
        jLabelTipiCodice.setText(cs.testi.getString("ConfrontoScenari.tipiCodice"));
        jLabelMapProvider.setText(cs.testi.getString("ConfrontoScenari.mapProvider"));
        jLabelMapType.setText(cs.testi.getString("ConfrontoScenari.mapType"));
        jButton1.setText(cs.testi.getString("Generic.OK"));
        jButton2.setText(cs.testi.getString("ConfrontoScenariGrafico.stampa"));
        setTitle(cs.testi.getString("ConfrontaScenari.titolo"));
        jCheckBox1.setText(cs.testi.getString("ConfrontoScenariGrafico.mostraUguali"));
        jCheckBox2.setText(cs.testi.getString("ConfrontoScenariGrafico.mostraDiversi"));
        jCheckBox3.setText(cs.testi.getString("ConfrontoScenariGrafico.mostraTrovatiInScenarioCorrente"));
        jCheckBox4.setText(cs.testi.getString("ConfrontoScenariGrafico.mostraTrovatiInScenarioConfrontato"));

        mappaDescrizioniTipiCodice = new HashMap<String, Integer>();
        // Each code type is registered with the comparison layer, offered in the combo box and
        // recorded in the description-to-id map; with init still true, the combo's selection
        // events are ignored here.
        for (DatiTipoCodice dtc : cs.mapTipiCodice.values())
        {
            confrontoScenariPanel.confrontoScenariLayer.addTipiCodice(dtc);
            jComboBoxTipiCodice.addItem(dtc.descrizioneCodice);
            mappaDescrizioniTipiCodice.put(dtc.descrizioneCodice, dtc.idTipoCodice);
        }
        // Selects the first entry explicitly so a code type is chosen even when no saved choice
        // applies; skipped when there are no code types, leaving the selection null.
        if (!cs.mapTipiCodice.values().isEmpty())
            jComboBoxTipiCodice.setSelectedIndex(0);

        // From here on combo events are handled, so updateTipoCodice now applies the selection and
        // fills the list, and updateMapProvider installs the tile downloader for the provider
        // currently selected.
        this.init = false;
        updateTipoCodice();
        updateMapProvider();

        // Creates the shared settings entry on first use; close reads this same entry and expects
        // it to exist.
        if (TrenoMain.defaultData.salvataggi.get("ConfrontoScenari") == null)
            TrenoMain.defaultData.salvataggi.put("ConfrontoScenari", new HashMap<String, Object>());
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontoScenari");

        // A saved code type is restored only if its description is still among the current ones;
        // otherwise the first entry chosen above stays selected.
        if (valoriSalvati.get("TipiCodice") != null && mappaDescrizioniTipiCodice.containsKey(valoriSalvati.get("TipiCodice")))
            jComboBoxTipiCodice.setSelectedItem(valoriSalvati.get("TipiCodice"));
        // With no saved provider, the defaults are a plain white background with no tiles; this
        // sets the map type default too, so a saved provider is never paired with a missing type
        // here.
        if (valoriSalvati.get("MapProvider") == null)
        {
            valoriSalvati.put("MapProvider", "NoMap");
            valoriSalvati.put("MapType", "White");
        }
        // The defaults are stored as strings, while close stores Booleans; reading them back
        // through toString and parseBoolean accepts both forms.
        if(valoriSalvati.get("mostraUguali") == null) valoriSalvati.put("mostraUguali", "true");
        if(valoriSalvati.get("mostraDiversi") == null) valoriSalvati.put("mostraDiversi", "true");
        if(valoriSalvati.get("mostraTrovatiInScenarioCorrente") == null) valoriSalvati.put("mostraTrovatiInScenarioCorrente", "true");
        if(valoriSalvati.get("mostraTrovatiInScenarioConfrontato") == null) valoriSalvati.put("mostraTrovatiInScenarioConfrontato", "true");

        SalvataggiFrame.carica(this, valoriSalvati);
        // Setting a checkbox fires its item listener only when the state changes, which pushes the
        // flag into the panel; with every filter already true, a saved true causes no event.
        jCheckBox1.setSelected(Boolean.parseBoolean(valoriSalvati.get("mostraUguali").toString()));
        jCheckBox2.setSelected(Boolean.parseBoolean(valoriSalvati.get("mostraDiversi").toString()));
        jCheckBox3.setSelected(Boolean.parseBoolean(valoriSalvati.get("mostraTrovatiInScenarioCorrente").toString()));
        jCheckBox4.setSelected(Boolean.parseBoolean(valoriSalvati.get("mostraTrovatiInScenarioConfrontato").toString()));

        // Provider must be restored before the map type: selecting the provider fires
        // updateMapProvider, which refills jComboBoxMapType, and only then can the saved type be
        // found and selected. A saved type absent from the refilled list leaves its first entry
        // selected.
        jComboBoxMapProvider.setSelectedItem(valoriSalvati.get("MapProvider"));
        jComboBoxMapType.setSelectedItem(valoriSalvati.get("MapType"));
        // Applied directly to the layer as well as the panel so the first draw uses the chosen
        // code type even if no combo event changed it.
        confrontoScenariPanel.confrontoScenariLayer.setTipoCodice(mappaDescrizioniTipiCodice.get(jComboBoxTipiCodice.getSelectedItem()));
        confrontoScenariPanel.fireLayerUpdate();

        // Builds the sorted list of places without coordinates, with the same rules as
        // updateTipoCodice; see that method for a worked case.
        DefaultListModel<String> listModel = new DefaultListModel<String>();
        TreeSet<String> nomiLocalitaSenzaCoordinate = new TreeSet<String>();
        // A locality with a description for the current code type is listed by that description,
        // so two such localities with the same text appear once because the set drops duplicates.
        for (DatiLocalita dl : localitaSenzaCoordinate)
        {
            if (dl.mappaDescrizioni.containsKey(confrontoScenariPanel.getTipoCodice()))
                nomiLocalitaSenzaCoordinate.add(dl.mappaDescrizioni.get(confrontoScenariPanel.getTipoCodice()));
            else if(cs.mapCorrispondenzeLocalita.containsValue(dl.idLocalita))
                continue;
            else if (cs.mapCorrispondenzeLocalita.containsKey(dl.idLocalita))
                nomiLocalitaSenzaCoordinate.add("#" + dl.idLocalita + "/#" + cs.mapCorrispondenzeLocalita.get(dl.idLocalita));
            else
                nomiLocalitaSenzaCoordinate.add("#" + dl.idLocalita);
        }
        // TreeSet orders the entries as strings, so "#10" comes before "#9".
        for (String s : nomiLocalitaSenzaCoordinate)
            listModel.addElement(s);

        jList1.setModel(listModel);
    }
    
    /** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
    private void initComponents()
    {// //GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        jButton2 = new JButton();
        jComboBoxTipiCodice = new JComboBox<String>();
        jComboBoxMapProvider = new JComboBox<String>();
        jComboBoxMapType = new JComboBox<String>();
        jLabelTipiCodice = new JLabel();
        jLabelMapProvider = new JLabel();
        jLabelMapType = new JLabel();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jList1 = new JList<String>();
        jCheckBox1 = new JCheckBox();
        jCheckBox2 = new JCheckBox();
        jCheckBox3 = new JCheckBox();
        jCheckBox4 = new JCheckBox();
        // The panel is created with trenoBase and this frame, so trenoBase must already be
        // assigned when initComponents runs.
        confrontoScenariPanel = new ConfrontoRetiPanel(trenoBase, this);
        jButton1 = new JButton();

        // The window's close button does nothing by itself; the windowClosing listener below
        // routes it through close so settings are saved and layers shut down.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(700, 400));
        // The wheel listener is on the whole frame, so scrolling anywhere in the window, including
        // over the side controls, zooms the map.
        addMouseWheelListener(new MouseWheelListener()
        {
            public void mouseWheelMoved(MouseWheelEvent evt)
            {
                formMouseWheelMoved(evt);
            }
        });
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        // Fixes the side panel's width at 280 pixels while letting it grow in height.
        jPanel1.setMaximumSize(new Dimension(280, 32767));
        jPanel1.setMinimumSize(new Dimension(280, 300));

        jButton2.setText("jButton2");
        jButton2.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButton2ActionPerformed(evt);
            }
        });

        jComboBoxTipiCodice.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });

        // The order of these three names fixes the provider indexes 0, 1 and 2 that
        // updateMapProvider and updateMapType test.
        jComboBoxMapProvider.setModel(new DefaultComboBoxModel<String>(new String[] { "NoMap", "OpenStreetMap", "GoogleMaps" }));
        jComboBoxMapProvider.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jComboBoxMapProviderActionPerformed(evt);
            }
        });

        jComboBoxMapType.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jComboBoxMapTypeActionPerformed(evt);
            }
        });

        jLabelTipiCodice.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelTipiCodice.setText("jLabel1");

        jLabelMapProvider.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelMapProvider.setText("jLabel2");

        jLabelMapType.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelMapType.setText("jLabel3");

// The border title is read from cs.testi, so cs must be set before initComponents is called.
jPanel2.setBorder(BorderFactory.createTitledBorder(cs.testi.getString("ConfrontoScenariGrafico.localitaSenzaCoordinate")));

jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
jScrollPane1.setViewportView(jList1);

// The scroll pane fills jPanel2 in both directions, and jPanel2 takes the spare height in the side
// panel.
GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
jPanel2.setLayout(jPanel2Layout);
jPanel2Layout.setHorizontalGroup(
    jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE)
);
jPanel2Layout.setVerticalGroup(
    jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 387, Short.MAX_VALUE)
);

jCheckBox1.setText("jCheckBox1");
jCheckBox1.setHorizontalTextPosition(SwingConstants.LEADING);
jCheckBox1.addItemListener(new ItemListener()
{
    public void itemStateChanged(ItemEvent evt)
    {
        jCheckBox1ItemStateChanged(evt);
    }
});

jCheckBox2.setText("jCheckBox2");
jCheckBox2.setHorizontalTextPosition(SwingConstants.LEADING);
jCheckBox2.addItemListener(new ItemListener()
{
    public void itemStateChanged(ItemEvent evt)
    {
        jCheckBox2ItemStateChanged(evt);
    }
});

jCheckBox3.setText("jCheckBox3");
jCheckBox3.setHorizontalTextPosition(SwingConstants.LEADING);
jCheckBox3.addItemListener(new ItemListener()
{
    public void itemStateChanged(ItemEvent evt)
    {
        jCheckBox3ItemStateChanged(evt);
    }
});

jCheckBox4.setText("jCheckBox4");
jCheckBox4.setHorizontalTextPosition(SwingConstants.LEADING);
jCheckBox4.addItemListener(new ItemListener()
{
    public void itemStateChanged(ItemEvent evt)
    {
        jCheckBox4ItemStateChanged(evt);
    }
});

// Side panel layout: labels and combos in two aligned columns at the top, then the four
// checkboxes, then the stretching list panel, then the print button at the bottom.
GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
jPanel1.setLayout(jPanel1Layout);
jPanel1Layout.setHorizontalGroup(
    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jCheckBox4)
                    .addComponent(jCheckBox3)
                    .addComponent(jCheckBox2)
                    .addComponent(jCheckBox1)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabelMapType, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
                            .addComponent(jLabelMapProvider, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelTipiCodice, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jComboBoxTipiCodice, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxMapProvider, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxMapType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
            .addComponent(jButton2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap())
);
jPanel1Layout.setVerticalGroup(
    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabelTipiCodice))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(jComboBoxMapProvider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabelMapProvider))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(jComboBoxMapType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabelMapType))
        .addGap(18, 18, 18)
        .addComponent(jCheckBox1)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jCheckBox2)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jCheckBox3)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jCheckBox4)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jButton2)
        .addContainerGap())
);

// The comparison panel has no child components; the gaps only let it stretch to take all space not
// used by the side column.
GroupLayout confrontoScenariPanelLayout = new GroupLayout(confrontoScenariPanel);
confrontoScenariPanel.setLayout(confrontoScenariPanelLayout);
confrontoScenariPanelLayout.setHorizontalGroup(
    confrontoScenariPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGap(0, 566, Short.MAX_VALUE)
);
confrontoScenariPanelLayout.setVerticalGroup(
    confrontoScenariPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGap(0, 0, Short.MAX_VALUE)
);

jButton1.setText("jButton1");
jButton1.addActionListener(new ActionListener()
{
    public void actionPerformed(ActionEvent evt)
    {
        jButton1ActionPerformed(evt);
    }
});

// The comparison panel fills the left and the full height, while the side panel and the OK button
// sit in a right-hand column.
GroupLayout layout = new GroupLayout(getContentPane());
getContentPane().setLayout(layout);
layout.setHorizontalGroup(
    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addComponent(confrontoScenariPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jButton1, GroupLayout.Alignment.TRAILING))
        .addContainerGap())
);
layout.setVerticalGroup(
    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jButton1)
        .addContainerGap())
    .addComponent(confrontoScenariPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
);

// Sizes the frame to the preferred sizes computed by the layouts, within the minimum size set
// above.
pack();
}// //GEN-END:initComponents

private void formWindowClosing(WindowEvent evt)
{// //GEN-FIRST:event_formWindowClosing
    close();
}// //GEN-LAST:event_formWindowClosing

private void jComboBoxMapProviderActionPerformed(ActionEvent evt)
{// //GEN-FIRST:event_jComboBoxMapProviderActionPerformed
    updateMapProvider();
}// //GEN-LAST:event_jComboBoxMapProviderActionPerformed

private void jComboBoxMapTypeActionPerformed(ActionEvent evt)
{// //GEN-FIRST:event_jComboBoxMapTypeActionPerformed
    updateMapType();
}// //GEN-LAST:event_jComboBoxMapTypeActionPerformed

private void formMouseWheelMoved(MouseWheelEvent evt)
{// //GEN-FIRST:event_formMouseWheelMoved
    // The zoom step uses the wheel rotation count; a zero reading would divide by zero below, so
    // it is ignored.
    int notches = evt.getWheelRotation();
    if (notches == 0)
        return;

    // Each event changes the scale by a tenth of its value divided by the notch count: from 1.0,
    // one notch gives 1.1, minus one gives 0.9, two notches give 1.05 and minus two 0.95. Positive
    // rotation therefore raises the scale.
    confrontoScenariPanel.scala = confrontoScenariPanel.scala + confrontoScenariPanel.scala * 0.1 / notches;
    // Caps zoom-out: from 0.36 a step of minus one gives 0.324, which is raised to 0.35.
    confrontoScenariPanel.scala = Math.max(confrontoScenariPanel.scala, SCALA_MIN);
    
    if (confrontoScenariPanel.scala <= 0)
        confrontoScenariPanel.scala = 1.0;
    
    // Every non-null layer receives the new scale so all of them draw at the same zoom before the
    // update and repaint.
    for (Iterator< Layer> iL = confrontoScenariPanel.layers.iterator(); iL.hasNext();)
    {
        Layer l = iL.next();
        if (l != null)
        {
            l.setScale(confrontoScenariPanel.scala);
        }
    }
    confrontoScenariPanel.fireLayerUpdate();
    confrontoScenariPanel.repaint();
}// //GEN-LAST:event_formMouseWheelMoved

private void jComboBoxTipiCodiceActionPerformed(ActionEvent evt)
{// //GEN-FIRST:event_jComboBoxTipiCodiceActionPerformed
    updateTipoCodice();
}// //GEN-LAST:event_jComboBoxTipiCodiceActionPerformed

private void jButton1ActionPerformed(ActionEvent evt)
{// //GEN-FIRST:event_jButton1ActionPerformed
    close();
}// //GEN-LAST:event_jButton1ActionPerformed

private void jButton2ActionPerformed(ActionEvent evt)
{// //GEN-FIRST:event_jButton2ActionPerformed
    print();
}// //GEN-LAST:event_jButton2ActionPerformed

private void jCheckBox1ItemStateChanged(ItemEvent evt)
{// //GEN-FIRST:event_jCheckBox1ItemStateChanged
    // Each checkbox handler follows the same pattern: pass the new flag to the panel, rebuild the
    // layers, then repaint.
    confrontoScenariPanel.setMostraElementiUguali(jCheckBox1.isSelected());
    confrontoScenariPanel.fireLayerUpdate();
    confrontoScenariPanel.repaint();
}// //GEN-LAST:event_jCheckBox1ItemStateChanged

private void jCheckBox2ItemStateChanged(ItemEvent evt)
{// //GEN-FIRST:event_jCheckBox2ItemStateChanged
    confrontoScenariPanel.setMostraElementiDiversi(jCheckBox2.isSelected());
    confrontoScenariPanel.fireLayerUpdate();
    confrontoScenariPanel.repaint();
}// //GEN-LAST:event_jCheckBox2ItemStateChanged

private void jCheckBox4ItemStateChanged(ItemEvent evt)
{// //GEN-FIRST:event_jCheckBox4ItemStateChanged
    confrontoScenariPanel.setMostraElementiScenarioConfrontato(jCheckBox4.isSelected());
    confrontoScenariPanel.fireLayerUpdate();
    confrontoScenariPanel.repaint();
}// //GEN-LAST:event_jCheckBox4ItemStateChanged

private void jCheckBox3ItemStateChanged(ItemEvent evt)
{// //GEN-FIRST:event_jCheckBox3ItemStateChanged
    confrontoScenariPanel.setMostraElementiScenarioCorrente(jCheckBox3.isSelected());
    confrontoScenariPanel.fireLayerUpdate();
    confrontoScenariPanel.repaint();
}// //GEN-LAST:event_jCheckBox3ItemStateChanged

    /**
	 * Update the codice type.
	 */
    void updateTipoCodice()
    {
        // Ignores combo events fired while the constructor is still filling jComboBoxTipiCodice.
        if (init)
            return;

        // A null selection, as when the combo is empty, leaves the panel and the list as they
        // were.
        if (jComboBoxTipiCodice.getSelectedItem() != null)
        {
            // The description is turned back into its code-type id through
            // mappaDescrizioniTipiCodice.
            confrontoScenariPanel.setTipoCodice(mappaDescrizioniTipiCodice.get(jComboBoxTipiCodice.getSelectedItem()));
            confrontoScenariPanel.repaint();
        
            DefaultListModel<String> listModel = new DefaultListModel<String>();
            TreeSet<String> nomiLocalitaSenzaCoordinate = new TreeSet<String>();
            for (DatiLocalita dl : localitaSenzaCoordinate)
            {
                // Naming rule: if the locality has a description for the current code type, that
                // text is shown. Otherwise, with 12 matched to 40 and neither described, locality
                // 12 is shown as "#12/#40" and locality 40 is skipped, so the pair appears once.
                // An unmatched locality 7 is shown as "#7".
                if (dl.mappaDescrizioni.containsKey(confrontoScenariPanel.getTipoCodice()))
                    nomiLocalitaSenzaCoordinate.add(dl.mappaDescrizioni.get(confrontoScenariPanel.getTipoCodice()));
                else if(cs.mapCorrispondenzeLocalita.containsValue(dl.idLocalita))
                    continue;
                else if (cs.mapCorrispondenzeLocalita.containsKey(dl.idLocalita))
                    nomiLocalitaSenzaCoordinate.add("#" + dl.idLocalita + "/#" + cs.mapCorrispondenzeLocalita.get(dl.idLocalita));
                else
                    nomiLocalitaSenzaCoordinate.add("#" + dl.idLocalita);
            }
            for (String s : nomiLocalitaSenzaCoordinate)
                listModel.addElement(s);

            // A new model replaces the old one, so the list is rebuilt whole on every change of
            // code type.
            jList1.setModel(listModel);
        }
    }

    /**
	 * Update the map provider.
	 */
    void updateMapProvider()
    {
        // Clears the outgoing downloader's cache before it is replaced.
        if (confrontoScenariPanel.geoLayer.tileDownloader != null) confrontoScenariPanel.geoLayer.tileDownloader.clearCache();

        // Each provider branch refills the map-type list, stops the threads of the current
        // downloader and installs the matching downloader held by the geo layer. The order of type
        // names here must match the indexes checked in updateMapType.
        if (jComboBoxMapProvider.getSelectedIndex() == 0)
        {
            // Removing and adding items fires the map-type combo's action events, so updateMapType
            // may run in between with an index of -1 or a partial list; -1 matches no branch
            // there.
            jComboBoxMapType.removeAllItems();
            jComboBoxMapType.addItem("White");
            jComboBoxMapType.addItem("Black");
            confrontoScenariPanel.geoLayer.tileDownloader.closeThreads();
            confrontoScenariPanel.geoLayer.tileDownloader = confrontoScenariPanel.geoLayer.noMapTileDownloader;
        }
        if (jComboBoxMapProvider.getSelectedIndex() == 1)
        {
            jComboBoxMapType.removeAllItems();
            jComboBoxMapType.addItem("Mapnik");
            jComboBoxMapType.addItem("OpenCycleMap");
            jComboBoxMapType.addItem("OpenCycleMapTransport");
            jComboBoxMapType.addItem("OpenRailwayMap");
            confrontoScenariPanel.geoLayer.tileDownloader.closeThreads();
            confrontoScenariPanel.geoLayer.tileDownloader = confrontoScenariPanel.geoLayer.osmTileDownloader;
        }
        if (jComboBoxMapProvider.getSelectedIndex() == 2)
        {
            jComboBoxMapType.removeAllItems();
            jComboBoxMapType.addItem("Roadmap");
            jComboBoxMapType.addItem("Satellite");
            jComboBoxMapType.addItem("Hybrid");
            confrontoScenariPanel.geoLayer.tileDownloader.closeThreads();
            confrontoScenariPanel.geoLayer.tileDownloader = confrontoScenariPanel.geoLayer.gMapstileDownloader;
        }
        // Applies whichever map type is selected after the refill, normally the first one added.
        updateMapType();
    }

    /**
	 * Update the map type.
	 */
    void updateMapType()
    {
        // Translates the pair of combo indexes into a map name for the matching downloader; for
        // example provider 1 with type 3 selects OpenRailwayMap on the OSM downloader. Indexes
        // outside the listed ones change nothing before the layer update.
        if (jComboBoxMapProvider.getSelectedIndex() == 0)
        {
            if (jComboBoxMapType.getSelectedIndex() == 0) confrontoScenariPanel.geoLayer.noMapTileDownloader.changeMapType(NoMapTileDownloader.NoMapMapName.White);
            if (jComboBoxMapType.getSelectedIndex() == 1) confrontoScenariPanel.geoLayer.noMapTileDownloader.changeMapType(NoMapTileDownloader.NoMapMapName.Black);
        }
        if (jComboBoxMapProvider.getSelectedIndex() == 1)
        {
            if (jComboBoxMapType.getSelectedIndex() == 0) confrontoScenariPanel.geoLayer.osmTileDownloader.changeMapType(OSMTileDownloader.OSMMapName.OSMMapnik);
            if (jComboBoxMapType.getSelectedIndex() == 1) confrontoScenariPanel.geoLayer.osmTileDownloader.changeMapType(OSMTileDownloader.OSMMapName.OpenCycleMap);
            if (jComboBoxMapType.getSelectedIndex() == 2) confrontoScenariPanel.geoLayer.osmTileDownloader.changeMapType(OSMTileDownloader.OSMMapName.OpenCycleMapTransport);
            if (jComboBoxMapType.getSelectedIndex() == 3) confrontoScenariPanel.geoLayer.osmTileDownloader.changeMapType(OSMTileDownloader.OSMMapName.OpenRailwayMap);
        }
        if (jComboBoxMapProvider.getSelectedIndex() == 2)
        {
            if (jComboBoxMapType.getSelectedIndex() == 0) confrontoScenariPanel.geoLayer.gMapstileDownloader.changeMapType(GMapsTileDownloader.GMapName.roadmap);
            if (jComboBoxMapType.getSelectedIndex() == 1) confrontoScenariPanel.geoLayer.gMapstileDownloader.changeMapType(GMapsTileDownloader.GMapName.satellite);
            if (jComboBoxMapType.getSelectedIndex() == 2) confrontoScenariPanel.geoLayer.gMapstileDownloader.changeMapType(GMapsTileDownloader.GMapName.hybrid);
        }
        confrontoScenariPanel.fireLayerUpdate();
    }

    @Override
    public void print()
    {
        // Fast rendering is turned off and the layer's cached image reset so the export dialog
        // draws the comparison at full quality; fast rendering is turned back on once setVisible
        // returns.
        confrontoScenariPanel.setFastRender(false);
        confrontoScenariPanel.confrontoScenariLayer.resettaBufferedImageLayer();
        // The export size is the panel's current on-screen size.
        CustomExportDialog export = new CustomExportDialog(trenoBase.trenoMain, confrontoScenariPanel, null, confrontoScenariPanel.getWidth(), confrontoScenariPanel.getHeight());
        export.setVisible(true);
        confrontoScenariPanel.setFastRender(true);
    }
    
    @Override
    public void save()
    {
    }

    @Override
    public void close()
    {
        // Reads the settings entry the constructor created; the checkbox values are stored as
        // Booleans, which the constructor reads back through toString.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ConfrontoScenari");
        valoriSalvati.put("TipiCodice", jComboBoxTipiCodice.getSelectedItem());
        valoriSalvati.put("MapProvider", jComboBoxMapProvider.getSelectedItem());
        valoriSalvati.put("MapType", jComboBoxMapType.getSelectedItem());
        valoriSalvati.put("mostraUguali", jCheckBox1.isSelected());
        valoriSalvati.put("mostraDiversi", jCheckBox2.isSelected());
        valoriSalvati.put("mostraTrovatiInScenarioCorrente", jCheckBox3.isSelected());
        valoriSalvati.put("mostraTrovatiInScenarioConfrontato", jCheckBox4.isSelected());
        // Settings are saved before the layers are closed and the frame disposed, while the
        // components still hold their values.
        SalvataggiFrame.salva(this, valoriSalvati);
        confrontoScenariPanel.closeLayers();
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ConfrontoRetiPanel confrontoScenariPanel;
    private JButton jButton1;
    private JButton jButton2;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    /**
     * The map-type combo's contents depend on the selected provider and are replaced by
     * updateMapProvider.
     */
    private JComboBox<String> jComboBoxMapProvider;
    private JComboBox<String> jComboBoxMapType;
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabelMapProvider;
    private JLabel jLabelMapType;
    private JLabel jLabelTipiCodice;
    /**
     * Holds the names built from localitaSenzaCoordinate; its model is replaced, not edited, on
     * each rebuild.
     */
    private JList<String> jList1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables

}
