/*
 * Edits the look of a JFreeChart category plot through three tabs: domain axis, range axis, and
 * plot outline, background and orientation. setData copies a plot's axis labels, fonts, paints,
 * tick flags, range bounds and outline settings into the widgets. The user then changes them
 * through font, color and stroke choosers and the auto-range checkbox. updateChart writes every
 * widget value back onto a chart's category plot. Between those calls the widgets are the only
 * store: fonts are strings in read-only fields, colors are label backgrounds, and the stroke sits
 * in a StrokeSample.
 */
package com.cymelia.fondamentali.charteditor;

import com.cymelia.fondamentali.FontChooser;
import com.cymelia.fondamentali.StrokeChooserPanel;
import com.cymelia.fondamentali.StrokeSample;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;

/**
 * Keeps no chart reference between setData and updateChart, since all editing state lives in the
 * child widgets; the plot read by setData need not be the one updateChart writes.
 */
public class PanelCategoryChart extends JPanel {
    /**
     * Owner handed to every FontChooser; stays null when the no-argument constructor is used.
     */
    private TrenoMain trenoMain;
    /**
     * Localized captions, plus the titles of the color and stroke dialogs; the color and stroke
     * handlers read it, so it must be set for them to run.
     */
    private ResourceBundle testi;

    private JButton jButtonScegliBP1;
    private JButton jButtonScegliColore2;
    private JButton jButtonScegliColore3;
    private JButton jButtonScegliFont2;
    private JButton jButtonScegliFont3;
    private JButton jButtonScegliOP;
    private JButton jButtonScegliOS;
    private JButton jButtonScegliTickFont1;
    private JButton jButtonScegliTickFont2;
    private JCheckBox jCheckBoxRange2;
    private JCheckBox jCheckBoxTick1;
    private JCheckBox jCheckBoxTick2;
    private JCheckBox jCheckBoxTickMark1;
    private JCheckBox jCheckBoxTickMark2;
    /**
     * Item order is fixed by the two-argument constructor: index 0 is horizontal, index 1
     * vertical. setData and updateChart translate PlotOrientation to and from exactly these
     * indexes.
     */
    private JComboBox<String> jComboBoxOrientamento;
    private JLabel jLabelAltro1;
    private JLabel jLabelAltro2;
    /**
     * Color swatch whose background is the domain axis label paint being edited, read back by
     * updateChart; jLabelAsseYColore, jLabelOP and jLabelBP1 follow the same pattern for their own
     * paints.
     */
    private JLabel jLabelAsseXColore;
    private JLabel jLabelAsseYColore;
    private JLabel jLabelBP1;
    private JLabel jLabelBPaint1;
    private JLabel jLabelColore2;
    private JLabel jLabelColore3;
    private JLabel jLabelFont2;
    private JLabel jLabelFont3;
    private JLabel jLabelGenerale2;
    private JLabel jLabelGenerale3;
    private JLabel jLabelGenerale4;
    private JLabel jLabelMaximumRange2;
    private JLabel jLabelMinimumRange2;
    private JLabel jLabelOP;
    private JLabel jLabelOPaint;
    private JLabel jLabelOStroke;
    private JLabel jLabelOrientamento;
    private JLabel jLabelTesto2;
    private JLabel jLabelTesto3;
    private JLabel jLabelTickFont1;
    private JLabel jLabelTickFont2;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JPanel jPanel13;
    private JPanel jPanel14;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JTabbedPane jTabbedPane2a;
    private JTabbedPane jTabbedPane2b;
    private JTabbedPane jTabbedPane2c;
    /**
     * Holds the domain axis label font as text from MyChartEditor.fontToString; it is read-only,
     * so only setData or the font chooser change it.
     */
    private JTextField jTextAsseXCarattere;
    private JTextField jTextAsseXTitolo;
    private JTextField jTextAsseYCarattere;
    private JTextField jTextAsseYTitolo;
    /**
     * Upper bound for the range axis, parsed with Double.parseDouble in updateChart; disabled
     * while the auto-range box is checked.
     */
    private JTextField jTextMaximumRange2;
    private JTextField jTextMinimumRange2;
    /**
     * Domain axis tick label font in fontToString form; read-only, changed only by setData or
     * through jButtonScegliTickFont1.
     */
    private JTextField jTextTickFont1;
    private JTextField jTextTickFont2;
    /**
     * Shows and stores the plot outline stroke: setData and the stroke chooser write it, and
     * updateChart reads it.
     */
    private StrokeSample strokeSample;
    
    /**
     * Builds the widgets with placeholder captions only. trenoMain and testi stay null and the
     * orientation combo stays empty, so setData's orientation step and the dialog handlers depend
     * on the two-argument constructor.
     */
    public PanelCategoryChart() {
        initComponents();
    }

     /**
      * Builds the widgets, then replaces each placeholder caption with its localized text from
      * testi and fills the orientation combo.
      */
     public PanelCategoryChart(TrenoMain tm, ResourceBundle testi) {
        this.trenoMain = tm;
        this.testi = testi;
        
        // Must run before every assignment below, because it is what creates the widgets they
        // touch.
        initComponents();

        // The same general caption heads the settings box on each of the three tabs.
        jLabelGenerale2.setText(testi.getString("ChartEditor.generale"));
        jLabelGenerale3.setText(testi.getString("ChartEditor.generale"));
        jLabelGenerale4.setText(testi.getString("ChartEditor.generale"));
        
        // Titles are set by index. initComponents adds exactly three tabs to jTabbedPane2a (domain
        // axis, range axis, plot), so indexes 0 to 2 exist; an index past them would throw
        // IndexOutOfBoundsException.
        jTabbedPane2a.setTitleAt(0,testi.getString("ChartEditor.asseX"));
        jTabbedPane2a.setTitleAt(1,testi.getString("ChartEditor.asseY"));
        jTabbedPane2a.setTitleAt(2,testi.getString("ChartEditor.aspetto"));
        
        jLabelTesto2.setText(testi.getString("ChartEditor.testo"));
        jLabelFont2.setText(testi.getString("ChartEditor.font"));
        jLabelColore2.setText(testi.getString("ChartEditor.colore"));
        jButtonScegliFont2.setText(testi.getString("ChartEditor.scegli"));
        jButtonScegliColore2.setText(testi.getString("ChartEditor.scegli"));
        jCheckBoxTick1.setText(testi.getString("ChartEditor.tickLabel"));
        jLabelTickFont1.setText(testi.getString("ChartEditor.tickFont"));
        jCheckBoxTickMark1.setText(testi.getString("ChartEditor.tickMark"));
        jButtonScegliTickFont1.setText(testi.getString("ChartEditor.scegli"));
        jLabelAltro1.setText(testi.getString("ChartEditor.altro"));

        // jTabbedPane2b has a single tab, the tick settings of the domain axis.
        jTabbedPane2b.setTitleAt(0,testi.getString("ChartEditor.segni"));
        jLabelTesto3.setText(testi.getString("ChartEditor.testo"));
        jLabelFont3.setText(testi.getString("ChartEditor.font"));
        jLabelColore3.setText(testi.getString("ChartEditor.colore"));
        jButtonScegliFont3.setText(testi.getString("ChartEditor.scegli"));
        jButtonScegliColore3.setText(testi.getString("ChartEditor.scegli"));
        jCheckBoxTick2.setText(testi.getString("ChartEditor.tickLabel"));
        jLabelTickFont2.setText(testi.getString("ChartEditor.tickFont"));
        jCheckBoxTickMark2.setText(testi.getString("ChartEditor.tickMark"));
        jButtonScegliTickFont2.setText(testi.getString("ChartEditor.scegli"));
        jCheckBoxRange2.setText(testi.getString("ChartEditor.autoRange"));
        jLabelMinimumRange2.setText(testi.getString("ChartEditor.minRange"));
        jLabelMaximumRange2.setText(testi.getString("ChartEditor.maxRange"));
        jLabelAltro2.setText(testi.getString("ChartEditor.altro"));
        
        // jTabbedPane2c has two tabs: tick settings at index 0 and range limits at index 1.
        jTabbedPane2c.setTitleAt(0,testi.getString("ChartEditor.segni"));
        jTabbedPane2c.setTitleAt(1,testi.getString("ChartEditor.limiti"));

        jLabelOStroke.setText(testi.getString("ChartEditor.outlineStroke"));
        jLabelOPaint.setText(testi.getString("ChartEditor.outlinePaint"));
        jLabelBPaint1.setText(testi.getString("ChartEditor.backPaint"));
        jLabelOrientamento.setText(testi.getString("ChartEditor.orientamento"));

        // Clears the combo and adds horizontal first, then vertical; that order defines the index
        // mapping that setData and updateChart rely on.
        jComboBoxOrientamento.removeAllItems();
        jComboBoxOrientamento.addItem(testi.getString("ChartEditor.orizzontale"));
        jComboBoxOrientamento.addItem(testi.getString("ChartEditor.verticale"));
        
        // The three plot tab buttons share the choose caption with the axis buttons.
        jButtonScegliOS.setText(testi.getString("ChartEditor.scegli"));
        jButtonScegliOP.setText(testi.getString("ChartEditor.scegli"));
        jButtonScegliBP1.setText(testi.getString("ChartEditor.scegli"));
    }
     
    /**
     * Loads the editor from a plot. Each axis block runs only when the plot has that axis; a
     * missing axis leaves its tab showing whatever it held before. Paints are cast to Color, so
     * the label, outline and background paints must be Color instances for the call to complete.
     */
    protected void setData(CategoryPlot plot) {
        // Dati asse X e dominio  
        CategoryAxis ca = plot.getDomainAxis();  
        if (ca!=null) {
            jTextAsseXTitolo.setText(ca.getLabel());
            // Converts the font into the string form that stringToFont later parses back, in
            // updateChart and when seeding the font chooser.
            jTextAsseXCarattere.setText(MyChartEditor.fontToString(ca.getLabelFont()));
            // The swatch shows the color through its background, which is painted because
            // initComponents made the label opaque.
            jLabelAsseXColore.setBackground((Color) ca.getLabelPaint());
            
            jCheckBoxTick1.setSelected(ca.isTickLabelsVisible());
            jTextTickFont1.setText(MyChartEditor.fontToString(ca.getTickLabelFont()));
            jCheckBoxTickMark1.setSelected(ca.isTickMarksVisible());
        }

        // Dati asse Y e range
        ValueAxis va=plot.getRangeAxis();
        // Range axis block: the same steps as the domain axis, plus the auto-range flag and the
        // current bounds.
        if (va!=null) {
            jTextAsseYTitolo.setText(va.getLabel());
            jTextAsseYCarattere.setText(MyChartEditor.fontToString(va.getLabelFont()));
            jLabelAsseYColore.setBackground((Color) va.getLabelPaint());
            jCheckBoxTick2.setSelected(va.isTickLabelsVisible());
            jTextTickFont2.setText(MyChartEditor.fontToString(va.getTickLabelFont()));
            jCheckBoxTickMark2.setSelected(va.isTickMarksVisible());
            // setSelected fires the item listener only when the state really changes, and that
            // listener enables or disables the bound fields. The fields start enabled with the box
            // unchecked, so the two stay consistent either way. Example: an auto-ranging axis
            // checks the box and the listener disables both fields.
            jCheckBoxRange2.setSelected(va.isAutoRange());
            // Bounds are shown even under auto range, so unchecking the box starts from the range
            // the axis had when loaded. Example: a range of 0 to 100 shows as 0.0 and 100.0.
            Range r = va.getRange();
            jTextMinimumRange2.setText(Double.toString(r.getLowerBound()));
            jTextMaximumRange2.setText(Double.toString(r.getUpperBound()));
        }

        // Dati stroke e altre figure
        if(plot.getOutlineStroke() instanceof BasicStroke)
            strokeSample.setStroke((BasicStroke)plot.getOutlineStroke());
        else
            strokeSample.setStroke(null);

        // Outline and background paints go into their swatches the same way the axis label paints
        // do.
        jLabelOP.setBackground((Color) plot.getOutlinePaint());
        jLabelBP1.setBackground((Color) plot.getBackgroundPaint());
        // HORIZONTAL selects index 0; every other orientation selects index 1, the vertical entry.
        if(plot.getOrientation().equals(PlotOrientation.HORIZONTAL))
            jComboBoxOrientamento.setSelectedIndex(0);
        else
            jComboBoxOrientamento.setSelectedIndex(1);
    }
    

    /**
     * Creates every widget with placeholder captions and wires the buttons and the auto-range
     * checkbox to their handlers. It then nests the panels: jPanel5, jPanel6 and jPanel7 become
     * the three tabs of jTabbedPane2a, which fills this panel. The two-argument constructor
     * overwrites the captions set here.
     */
    private void initComponents() {

        jTabbedPane2a = new JTabbedPane();
        jPanel5 = new JPanel();
        jLabelGenerale2 = new JLabel();
        jPanel8 = new JPanel();
        jLabelTesto2 = new JLabel();
        jLabelFont2 = new JLabel();
        jLabelColore2 = new JLabel();
        jButtonScegliFont2 = new JButton();
        jButtonScegliColore2 = new JButton();
        jTextAsseXTitolo = new JTextField();
        jTextAsseXCarattere = new JTextField();
        jLabelAsseXColore = new JLabel();
        jLabelAltro1 = new JLabel();
        jTabbedPane2b = new JTabbedPane();
        jPanel9 = new JPanel();
        jCheckBoxTick1 = new JCheckBox();
        jLabelTickFont1 = new JLabel();
        jTextTickFont1 = new JTextField();
        jButtonScegliTickFont1 = new JButton();
        jCheckBoxTickMark1 = new JCheckBox();
        jPanel6 = new JPanel();
        jLabelGenerale3 = new JLabel();
        jPanel11 = new JPanel();
        jLabelTesto3 = new JLabel();
        jLabelFont3 = new JLabel();
        jLabelColore3 = new JLabel();
        jButtonScegliFont3 = new JButton();
        jButtonScegliColore3 = new JButton();
        jTextAsseYTitolo = new JTextField();
        jTextAsseYCarattere = new JTextField();
        jLabelAsseYColore = new JLabel();
        jLabelAltro2 = new JLabel();
        jTabbedPane2c = new JTabbedPane();
        jPanel12 = new JPanel();
        jCheckBoxTick2 = new JCheckBox();
        jLabelTickFont2 = new JLabel();
        jTextTickFont2 = new JTextField();
        jButtonScegliTickFont2 = new JButton();
        jCheckBoxTickMark2 = new JCheckBox();
        jPanel13 = new JPanel();
        jCheckBoxRange2 = new JCheckBox();
        jTextMinimumRange2 = new JTextField();
        jTextMaximumRange2 = new JTextField();
        jLabelMinimumRange2 = new JLabel();
        jLabelMaximumRange2 = new JLabel();
        jPanel7 = new JPanel();
        jLabelGenerale4 = new JLabel();
        jPanel14 = new JPanel();
        jButtonScegliOS = new JButton();
        jButtonScegliOP = new JButton();
        jButtonScegliBP1 = new JButton();
        jComboBoxOrientamento = new JComboBox<String>();
        jLabelOStroke = new JLabel();
        jLabelOPaint = new JLabel();
        jLabelBPaint1 = new JLabel();
        jLabelOrientamento = new JLabel();
        jLabelOP = new JLabel();
        jLabelBP1 = new JLabel();
        strokeSample = new StrokeSample();

        jTabbedPane2a.setBorder(BorderFactory.createEtchedBorder());

        jLabelGenerale2.setText("jLabel8");

        jPanel8.setBorder(BorderFactory.createEtchedBorder());

        jLabelTesto2.setText("jLabel9");

        jLabelFont2.setText("jLabel10");

        jLabelColore2.setText("jLabel11");

        jButtonScegliFont2.setText("jButton5");
        // Each listener only forwards to a private handler, so each button's behavior lives in the
        // handler methods further down.
        jButtonScegliFont2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliFont2ActionPerformed(evt);
            }
        });

        jButtonScegliColore2.setText("jButton6");
        jButtonScegliColore2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliColore2ActionPerformed(evt);
            }
        });

        jTextAsseXTitolo.setText("jTextField3");

        // Read-only and disabled, so the text always comes from fontToString, either in setData or
        // after a choice in the font chooser.
        jTextAsseXCarattere.setEditable(false);
        jTextAsseXCarattere.setText("jTextField4");
        jTextAsseXCarattere.setEnabled(false);

        // White until setData or a color choice replaces it. The setOpaque call below is what
        // makes the background visible, since a JLabel is transparent by default.
        jLabelAsseXColore.setBackground(new Color(255, 255, 255));
        jLabelAsseXColore.setText(" ");
        jLabelAsseXColore.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelAsseXColore.setOpaque(true);

        // Three columns: captions, value widgets, buttons. The caption and button columns are
        // built with resizable false, so their members, each allowed to grow to Short.MAX_VALUE,
        // all take the width of the widest member and line up.
        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabelTesto2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelFont2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelColore2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTextAsseXCarattere)
                    .addComponent(jLabelAsseXColore, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTextAsseXTitolo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonScegliFont2, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
                    .addComponent(jButtonScegliColore2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Rows share a baseline: title, font, color. The title row has no button because the title
        // is typed directly into its field.
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTesto2)
                    .addComponent(jTextAsseXTitolo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFont2)
                    .addComponent(jButtonScegliFont2)
                    .addComponent(jTextAsseXCarattere, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelColore2)
                    .addComponent(jButtonScegliColore2)
                    .addComponent(jLabelAsseXColore))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabelAltro1.setText("jLabel13");

        jTabbedPane2b.setBorder(BorderFactory.createEtchedBorder());

        jCheckBoxTick1.setText("jCheckBox2");

        jLabelTickFont1.setText("jLabel14");

        jTextTickFont1.setEditable(false);
        jTextTickFont1.setText("jTextField5");
        jTextTickFont1.setEnabled(false);

        jButtonScegliTickFont1.setText("jButton5");
        jButtonScegliTickFont1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliTickFont1ActionPerformed(evt);
            }
        });

        jCheckBoxTickMark1.setText("jCheckBox3");

        GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
        // Tick tab for the domain axis: the two checkboxes take their own rows, and the font row
        // puts caption, read-only font text and a fixed 90-pixel chooser button side by side.
        jPanel9Layout.setHorizontalGroup(
            jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel9Layout.createSequentialGroup()
                        .addComponent(jLabelTickFont1, GroupLayout.DEFAULT_SIZE, 54, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextTickFont1, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonScegliTickFont1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jCheckBoxTick1)
                    .addComponent(jCheckBoxTickMark1))
                .addGap(8, 8, 8))
        );
        // The trailing gap has a minimum of 16 and can grow, so extra height collects below the
        // tick-mark checkbox.
        jPanel9Layout.setVerticalGroup(
            jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxTick1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel9Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTickFont1)
                    .addComponent(jTextTickFont1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonScegliTickFont1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxTickMark1)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        // The tab title here is a placeholder that the two-argument constructor renames.
        jTabbedPane2b.addTab("tab1", jPanel9);

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        // The nested tabbed pane is added with a preferred width of 0 and a minimum equal to it.
        // It therefore never forces the tab wider and simply stretches to the width its siblings
        // set.
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane2b, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelGenerale2)
                            .addComponent(jLabelAltro1))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Top to bottom: general caption, label settings box, other caption, then the tick tabbed
        // pane, which has no size limits and takes the remaining height.
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelGenerale2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelAltro1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPane2b)
                .addContainerGap())
        );

        // Index 0 of jTabbedPane2a, retitled for the domain axis.
        jTabbedPane2a.addTab("tab1", jPanel5);

        jLabelGenerale3.setText("jLabel8");

        jPanel11.setBorder(BorderFactory.createEtchedBorder());

        jLabelTesto3.setText("jLabel9");

        jLabelFont3.setText("jLabel10");

        jLabelColore3.setText("jLabel11");

        jButtonScegliFont3.setText("jButton5");
        jButtonScegliFont3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliFont3ActionPerformed(evt);
            }
        });

        jButtonScegliColore3.setText("jButton6");
        jButtonScegliColore3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliColore3ActionPerformed(evt);
            }
        });

        jTextAsseYTitolo.setText("jTextField3");

        jTextAsseYCarattere.setEditable(false);
        jTextAsseYCarattere.setText("jTextField4");
        jTextAsseYCarattere.setEnabled(false);

        jLabelAsseYColore.setBackground(new Color(255, 255, 255));
        jLabelAsseYColore.setText(" ");
        jLabelAsseYColore.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelAsseYColore.setOpaque(true);

        // Mirrors the jPanel8 layout, bound to the range axis label widgets.
        GroupLayout jPanel11Layout = new GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabelTesto3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelFont3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelColore3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTextAsseYCarattere)
                    .addComponent(jLabelAsseYColore, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTextAsseYTitolo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonScegliFont3, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
                    .addComponent(jButtonScegliColore3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTesto3)
                    .addComponent(jTextAsseYTitolo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFont3)
                    .addComponent(jButtonScegliFont3)
                    .addComponent(jTextAsseYCarattere, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelColore3)
                    .addComponent(jButtonScegliColore3)
                    .addComponent(jLabelAsseYColore))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabelAltro2.setText("jLabel13");

        jTabbedPane2c.setBorder(BorderFactory.createEtchedBorder());

        jCheckBoxTick2.setText("jCheckBox2");

        jLabelTickFont2.setText("jLabel14");

        jTextTickFont2.setEditable(false);
        jTextTickFont2.setText("jTextField5");
        jTextTickFont2.setEnabled(false);

        jButtonScegliTickFont2.setText("jButton5");
        jButtonScegliTickFont2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliTickFont2ActionPerformed(evt);
            }
        });

        jCheckBoxTickMark2.setText("jCheckBox3");

        // Mirrors the jPanel9 tick layout, for the range axis.
        GroupLayout jPanel12Layout = new GroupLayout(jPanel12);
        jPanel12.setLayout(jPanel12Layout);
        jPanel12Layout.setHorizontalGroup(
            jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel12Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel12Layout.createSequentialGroup()
                        .addComponent(jLabelTickFont2, GroupLayout.DEFAULT_SIZE, 54, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextTickFont2, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonScegliTickFont2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jCheckBoxTick2)
                    .addComponent(jCheckBoxTickMark2))
                .addGap(8, 8, 8))
        );
        jPanel12Layout.setVerticalGroup(
            jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel12Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxTick2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel12Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTickFont2)
                    .addComponent(jTextTickFont2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonScegliTickFont2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxTickMark2)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        // Index 0 of jTabbedPane2c; the range limits panel follows at index 1.
        jTabbedPane2c.addTab("tab1", jPanel12);

        jCheckBoxRange2.setText("jCheckBox1");
        // An ItemListener rather than an ActionListener, so field enabling also follows the
        // programmatic setSelected call in setData, not only user clicks.
        jCheckBoxRange2.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxRange2ItemStateChanged(evt);
            }
        });

        // Placeholder text; setData replaces it with the axis lower bound, and updateChart parses
        // it with Double.parseDouble.
        jTextMinimumRange2.setText("jTextField1");

        jTextMaximumRange2.setText("jTextField2");

        jLabelMinimumRange2.setText("jLabel1");

        jLabelMaximumRange2.setText("jLabel2");

        GroupLayout jPanel13Layout = new GroupLayout(jPanel13);
        jPanel13.setLayout(jPanel13Layout);
        // The checkbox has a preferred width of 321, which sets the width of the value column the
        // two bound fields share.
        jPanel13Layout.setHorizontalGroup(
            jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel13Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabelMinimumRange2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelMaximumRange2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTextMaximumRange2, GroupLayout.Alignment.TRAILING)
                    .addComponent(jCheckBoxRange2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
                    .addComponent(jTextMinimumRange2, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        jPanel13Layout.setVerticalGroup(
            jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel13Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxRange2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel13Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextMinimumRange2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelMinimumRange2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel13Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextMaximumRange2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelMaximumRange2))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Index 1 of jTabbedPane2c, retitled with the limits caption.
        jTabbedPane2c.addTab("tab2", jPanel13);

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane2c, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(jPanel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelGenerale3)
                            .addComponent(jLabelAltro2))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Unlike the domain axis tab, this inner tabbed pane is held at its preferred height, and
        // spare space goes to the bottom gap.
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelGenerale3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelAltro2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPane2c, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Index 1 of jTabbedPane2a, the range axis.
        jTabbedPane2a.addTab("tab2", jPanel6);

        jLabelGenerale4.setText("jLabel1");

        jPanel14.setBorder(BorderFactory.createEtchedBorder());

        // The outline stroke, outline paint and background paint buttons each open a chooser whose
        // result lands in strokeSample, jLabelOP or jLabelBP1 respectively.
        jButtonScegliOS.setText("jButton1");
        jButtonScegliOS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliOSActionPerformed(evt);
            }
        });

        jButtonScegliOP.setText("jButton2");
        jButtonScegliOP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliOPActionPerformed(evt);
            }
        });

        jButtonScegliBP1.setText("jButton3");
        jButtonScegliBP1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliBP1ActionPerformed(evt);
            }
        });

        
        jLabelOStroke.setText("jLabel1");

        jLabelOPaint.setText("jLabel2");

        jLabelBPaint1.setText("jLabel3");

        jLabelOrientamento.setText("jLabel4");

        // Swatches for outline and background paint, set up like the axis swatches: white,
        // bordered and opaque so the chosen color shows.
        jLabelOP.setBackground(new Color(255, 255, 255));
        jLabelOP.setText(" ");
        jLabelOP.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelOP.setOpaque(true);

        jLabelBP1.setBackground(new Color(255, 255, 255));
        jLabelBP1.setText(" ");
        jLabelBP1.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelBP1.setOpaque(true);

        // strokeSample has no children; its layout only sets a free width and a preferred height
        // of 28, giving it room to draw the stroke.
        GroupLayout strokeSampleLayout = new GroupLayout(strokeSample);
        strokeSample.setLayout(strokeSampleLayout);
        strokeSampleLayout.setHorizontalGroup(
            strokeSampleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        strokeSampleLayout.setVerticalGroup(
            strokeSampleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 28, Short.MAX_VALUE)
        );

        GroupLayout jPanel14Layout = new GroupLayout(jPanel14);
        jPanel14.setLayout(jPanel14Layout);
        // The left column pairs each caption with its sample. The right column holds the three
        // buttons and the orientation combo, built with resizable false so they share one width of
        // at least 90.
        jPanel14Layout.setHorizontalGroup(
            jPanel14Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel14Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel14Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel14Layout.createSequentialGroup()
                        .addComponent(jLabelOPaint)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelOP, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE))
                    .addGroup(jPanel14Layout.createSequentialGroup()
                        .addComponent(jLabelBPaint1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelBP1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel14Layout.createSequentialGroup()
                        .addComponent(jLabelOrientamento)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanel14Layout.createSequentialGroup()
                        .addComponent(jLabelOStroke)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(strokeSample, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel14Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonScegliOS, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
                    .addComponent(jButtonScegliOP, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonScegliBP1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jComboBoxOrientamento, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Four baseline rows: stroke, outline paint, background paint, orientation, the same order
        // that setData and updateChart follow.
        jPanel14Layout.setVerticalGroup(
            jPanel14Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel14Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel14Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonScegliOS)
                    .addComponent(jLabelOStroke)
                    .addComponent(strokeSample, GroupLayout.DEFAULT_SIZE, 28, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel14Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonScegliOP)
                    .addComponent(jLabelOPaint)
                    .addComponent(jLabelOP))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel14Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonScegliBP1)
                    .addComponent(jLabelBPaint1)
                    .addComponent(jLabelBP1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel14Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxOrientamento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelOrientamento))
                .addContainerGap())
        );

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel14, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabelGenerale4)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Keeps at least 134 pixels free below the settings box, and that gap absorbs any spare
        // height.
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelGenerale4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel14, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(134, Short.MAX_VALUE))
        );

        // Index 2 of jTabbedPane2a, the plot appearance tab.
        jTabbedPane2a.addTab("tab3", jPanel7);

        // The outer tabbed pane fills this panel in both directions.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane2a)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane2a)
        );
    }

    /**
     * Seeds the chooser with the font currently shown, parsed back from its string.
     * fontSelezionato is read right after setVisible returns, so this relies on that call
     * returning only once the chooser is closed. A null there leaves the field unchanged.
     */
    private void jButtonScegliFont2ActionPerformed(ActionEvent evt) {                                                   
        FontChooser fc=new FontChooser(trenoMain, MyChartEditor.stringToFont(jTextAsseXCarattere.getText()));
        fc.setVisible(true);
        if(fc.fontSelezionato!=null)
            jTextAsseXCarattere.setText(MyChartEditor.fontToString(fc.fontSelezionato));
    }                                                  

    /**
     * Opens the standard color dialog starting from the swatch's current color.
     * JColorChooser.showDialog returns null on cancel, and then the swatch keeps its color.
     */
    private void jButtonScegliColore2ActionPerformed(ActionEvent evt) {                                                     
        Color newColor = JColorChooser.showDialog(this,testi.getString("ChartEditor.colore"),jLabelAsseXColore.getBackground());
        if (newColor != null) 
            jLabelAsseXColore.setBackground(newColor);
    }                                                    

    /**
     * Same flow as the axis label font, applied to the domain axis tick label font.
     */
    private void jButtonScegliTickFont1ActionPerformed(ActionEvent evt) {                                                       
        FontChooser fc=new FontChooser(trenoMain, MyChartEditor.stringToFont(jTextTickFont1.getText()));
        fc.setVisible(true);
        if(fc.fontSelezionato!=null)
            jTextTickFont1.setText(MyChartEditor.fontToString(fc.fontSelezionato));
    }                                                      

    /**
     * Same font flow, for the range axis label font.
     */
    private void jButtonScegliFont3ActionPerformed(ActionEvent evt) {                                                   
        FontChooser fc=new FontChooser(trenoMain, MyChartEditor.stringToFont(jTextAsseYCarattere.getText()));
        fc.setVisible(true);
        if(fc.fontSelezionato!=null)
            jTextAsseYCarattere.setText(MyChartEditor.fontToString(fc.fontSelezionato));
    }                                                  

    /**
     * Same color flow, for the range axis label swatch.
     */
    private void jButtonScegliColore3ActionPerformed(ActionEvent evt) {                                                     
        Color newColor = JColorChooser.showDialog(this,testi.getString("ChartEditor.colore"),jLabelAsseYColore.getBackground());
        if (newColor != null) 
            jLabelAsseYColore.setBackground(newColor);
    }                                                    

    /**
     * Same font flow, for the range axis tick label font.
     */
    private void jButtonScegliTickFont2ActionPerformed(ActionEvent evt) {                                                       
        FontChooser fc=new FontChooser(trenoMain, MyChartEditor.stringToFont(jTextTickFont2.getText()));
        fc.setVisible(true);
        if(fc.fontSelezionato!=null)
            jTextTickFont2.setText(MyChartEditor.fontToString(fc.fontSelezionato));
    }                                                      

    /**
     * Leaves the bound fields editable only while auto range is off: checked disables both,
     * unchecked enables both. Disabling does not clear their text, so the last values are still
     * there when the box is unchecked again.
     */
    private void jCheckBoxRange2ItemStateChanged(ItemEvent evt) {                                                 
        if(jCheckBoxRange2.isSelected()) {            
            jTextMinimumRange2.setEnabled(false);
            jTextMaximumRange2.setEnabled(false);
        }
        else{
            jTextMinimumRange2.setEnabled(true);
            jTextMaximumRange2.setEnabled(true);        
        }
    }                                                

    /**
     * Starts the stroke chooser from the current sample stroke and shows it inside a
     * TrenoOptionPane confirm dialog.
     */
    private void jButtonScegliOSActionPerformed(ActionEvent evt) {
       BasicStroke bs=null;
       if(strokeSample!=null)
           bs=strokeSample.getStroke();
        // bs is null when setData met an outline stroke that is not a BasicStroke; the chooser
        // then receives that null as its starting stroke.
        StrokeChooserPanel panel = new StrokeChooserPanel(bs);
        // Option and message types, and the confirm result, are TrenoOptionPane codes
        int result = TrenoOptionPane.showConfirmDialog(this,
        panel, testi.getString("ChartEditor.selezioneStroke"),
        10,
        5);

        // Only a result equal to 11 copies the chosen stroke into the sample and repaints it; any
        // other result leaves the sample as it was.
        if (result == 11) {
            strokeSample.setStroke(panel.getSelectedStroke());
            strokeSample.repaint();
        }         
    }

    /**
     * Same color flow, for the plot outline swatch.
     */
    private void jButtonScegliOPActionPerformed(ActionEvent evt) {                                                     
        Color newColor = JColorChooser.showDialog
                (this,testi.getString("ChartEditor.colore"),
                jLabelOP.getBackground());
        if (newColor != null) 
            jLabelOP.setBackground(newColor);
    }                                                    

    /**
     * Same color flow, for the plot background swatch.
     */
    private void jButtonScegliBP1ActionPerformed(ActionEvent evt) {                                                     
        Color newColor = JColorChooser.showDialog(this,testi.getString("ChartEditor.colore"),jLabelBP1.getBackground());
        if (newColor != null) 
            jLabelBP1.setBackground(newColor);
    }                                                    

    /**
     * Writes the widget state onto the chart's category plot, mirroring setData step by step.
     * getCategoryPlot casts the chart's plot, so the chart must hold a CategoryPlot. Axes the plot
     * lacks are skipped; the stroke, paints and orientation are always applied.
     */
    protected void updateChart(JFreeChart jfc) {

        CategoryPlot plot = jfc.getCategoryPlot();
        jfc.getLegend();
        
        // Dati asse X e dominio
        CategoryAxis ca = plot.getDomainAxis();
        if (ca!=null) {
            ca.setLabel(jTextAsseXTitolo.getText());
            // Turns the font text back into a Font; that text was written by fontToString in
            // setData or in a font handler.
            ca.setLabelFont(MyChartEditor.stringToFont(jTextAsseXCarattere.getText()));
            // The swatch background carries the chosen label color straight onto the axis.
            ca.setLabelPaint(jLabelAsseXColore.getBackground());
            ca.setTickLabelsVisible(jCheckBoxTick1.isSelected());
            ca.setTickLabelFont(MyChartEditor.stringToFont(jTextTickFont1.getText()));
            ca.setTickMarksVisible(jCheckBoxTickMark1.isSelected());         
        }
        
        // Dati asse Y e range
        ValueAxis va=plot.getRangeAxis();
        if (va!=null) {
            va.setLabel(jTextAsseYTitolo.getText());
            va.setLabelFont(MyChartEditor.stringToFont(jTextAsseYCarattere.getText()));
            va.setLabelPaint(jLabelAsseYColore.getBackground());
            va.setTickLabelsVisible(jCheckBoxTick2.isSelected());
            va.setTickLabelFont(MyChartEditor.stringToFont(jTextTickFont2.getText()));
            va.setTickMarksVisible(jCheckBoxTickMark2.isSelected());
            // Applied before the bounds. When the box is checked no bounds are set, and the axis
            // computes its own range.
            va.setAutoRange(jCheckBoxRange2.isSelected());

            // A non-numeric bound throws NumberFormatException, a subclass of
            // IllegalArgumentException. JFreeChart rejects a lower bound above the upper with
            // IllegalArgumentException too. Both are swallowed, so the range stays as it was while
            // auto range is already off. Example: min 10 and max 5 change only the auto-range
            // flag.
            try {
                if(!jCheckBoxRange2.isSelected())
                    va.setRange(Double.parseDouble(jTextMinimumRange2.getText()), 
                            Double.parseDouble(jTextMaximumRange2.getText()));
            }
            catch(IllegalArgumentException e) {
            }
        }
              
        // Dati stroke e altre figure
        plot.setOutlineStroke(strokeSample.getStroke());
        // Paints come straight from the swatch backgrounds as Color values.
        plot.setOutlinePaint(jLabelOP.getBackground());
        plot.setBackgroundPaint(jLabelBP1.getBackground());
        // Index 0 is horizontal by the item order the constructor set. Any other index, including
        // -1 when nothing is selected, makes the plot vertical.
        if(jComboBoxOrientamento.getSelectedIndex()==0)
            plot.setOrientation(PlotOrientation.HORIZONTAL);
        else
            plot.setOrientation(PlotOrientation.VERTICAL);
    }                     

}
