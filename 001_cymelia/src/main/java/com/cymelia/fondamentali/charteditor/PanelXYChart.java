/*
 * Swing panel that edits an XY chart in two steps. setData copies the domain axis, the range axis
 * and the plot's outline, background and orientation from an XYPlot into form controls.
 * updateChart writes the control values back onto a JFreeChart. Between the two calls the controls
 * hold all pending state: fonts as text in read-only fields, colors as backgrounds of opaque
 * labels, the outline stroke in a StrokeSample, and axis bounds as text. Calls belong in the order
 * setData, user edits, updateChart, because updateChart applies whatever the controls hold,
 * placeholder texts included.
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
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;

/**
 * Three top tabs: the domain axis tab (jPanel5), the range axis tab (jPanel6) and the appearance
 * tab (jPanel7). Each axis tab stacks a label block over a nested tabbed pane with a tick tab and
 * a range tab. The X suffixes are 2 for labels and 1 for ticks and range; the Y suffixes are 3 and
 * 2.
 */
public class PanelXYChart extends JPanel {

    /**
     * Owner passed to every FontChooser opened by the font buttons; it stays null when the
     * no-argument constructor is used.
     */
    private TrenoMain trenoMain;
    /**
     * Source of every visible text, looked up by keys starting with "ChartEditor."; the color and
     * stroke handlers read their dialog titles from it at click time, so those buttons need it
     * set.
     */
    private ResourceBundle testi;

    /**
     * Creates new form PanelXYChart
     */
    public PanelXYChart() {
        // Builds the controls only: labels keep their placeholder texts, trenoMain and testi stay
        // null, and the orientation combo gets no entries, while setData's orientation step needs
        // the two entries the other constructor adds.
        initComponents();
    }

    /**
     * Stores the owner window and bundle first, so they are in place before any handler can run,
     * then builds the controls and swaps every placeholder text for its localized string.
     */
    public PanelXYChart(TrenoMain tm, ResourceBundle testi) {
        trenoMain = tm;
        this.testi = testi;
        // Has to run before the texts below are set, because it creates every control referenced
        // here and adds the tabs whose indices setTitleAt addresses; calling setTitleAt on a tab
        // index that does not exist yet throws.
        initComponents();
        
        // The same "generale" heading tops each of the three top tabs, above the X axis label
        // block, the Y axis label block and the appearance block.
        jLabelGenerale2.setText(testi.getString("ChartEditor.generale"));
        jLabelGenerale3.setText(testi.getString("ChartEditor.generale"));
        jLabelGenerale4.setText(testi.getString("ChartEditor.generale"));
        
        // Indices follow the addTab order in initComponents: 0 is jPanel5, which setData fills
        // from the domain axis; 1 is jPanel6, filled from the range axis; 2 is jPanel7 with the
        // plot appearance.
        jTabbedPane2a.setTitleAt(0, testi.getString("ChartEditor.asseX"));
        jTabbedPane2a.setTitleAt(1, testi.getString("ChartEditor.asseY"));
        jTabbedPane2a.setTitleAt(2, testi.getString("ChartEditor.aspetto"));
        
        
        // Texts for the X axis label block jPanel8: title row, font row and color row, each with
        // its own label.
        jLabelTesto2.setText(testi.getString("ChartEditor.testo"));
        jLabelFont2.setText(testi.getString("ChartEditor.font"));

        jLabelColore2.setText(testi.getString("ChartEditor.colore"));

 
        // Every choose button in the panel shares the single "scegli" text.
        jButtonScegliFont2.setText(testi.getString("ChartEditor.scegli"));
        jButtonScegliColore2.setText(testi.getString("ChartEditor.scegli"));
        // Tick tab of the X axis: tick label visibility, tick label font and tick mark visibility.
        jCheckBoxTick1.setText(testi.getString("ChartEditor.tickLabel"));
        jLabelTickFont1.setText(testi.getString("ChartEditor.tickFont"));
        jCheckBoxTickMark1.setText(testi.getString("ChartEditor.tickMark"));
        jButtonScegliTickFont1.setText(testi.getString("ChartEditor.scegli"));
        
        // Range tab of the X axis: the auto range box and the labels of the two bound fields.
        jCheckBoxRange1.setText(testi.getString("ChartEditor.autoRange"));
        jLabelMinimumRange1.setText(testi.getString("ChartEditor.minRange"));
        jLabelMaximumRange1.setText(testi.getString("ChartEditor.maxRange"));
 
 
        jLabelAltro1.setText(testi.getString("ChartEditor.altro"));
        
         
        // In jTabbedPane2b, sub-tab 0 is the tick panel jPanel9 and sub-tab 1 the range panel
        // jPanel10, matching their addTab order; jTabbedPane2c below repeats this for the Y axis.
        jTabbedPane2b.setTitleAt(0, testi.getString("ChartEditor.segni"));
        jTabbedPane2b.setTitleAt(1, testi.getString("ChartEditor.limiti"));
        
        // Y axis counterparts of the X axis texts above, applied to jPanel11, jPanel12 and
        // jPanel13.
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
        
                 
        jTabbedPane2c.setTitleAt(0, testi.getString("ChartEditor.segni"));
        jTabbedPane2c.setTitleAt(1, testi.getString("ChartEditor.limiti"));
  
        
        // Texts for the appearance tab: outline stroke, outline paint, background paint and
        // orientation.
        jLabelOStroke.setText(testi.getString("ChartEditor.outlineStroke"));
        
        jLabelOPaint.setText(testi.getString("ChartEditor.outlinePaint"));
        jLabelBPaint1.setText(testi.getString("ChartEditor.backPaint"));
        
        jLabelOrientamento.setText(testi.getString("ChartEditor.orientamento"));
        // Clearing first leaves exactly two entries, and their order is a contract: setData and
        // updateChart treat index 0 as PlotOrientation.HORIZONTAL and index 1 as VERTICAL, so
        // swapping these two lines would swap the orientation the chart gets.
        jComboBoxOrientamento.removeAllItems();
        jComboBoxOrientamento.addItem(testi.getString("ChartEditor.orizzontale"));
        jComboBoxOrientamento.addItem(testi.getString("ChartEditor.verticale"));
        
        jButtonScegliOS.setText(testi.getString("ChartEditor.scegli"));
        jButtonScegliOP.setText(testi.getString("ChartEditor.scegli"));
        jButtonScegliBP1.setText(testi.getString("ChartEditor.scegli"));
    }

    /**
     * Riempie i controlli con i valori del grafico
     *
     * @param plot
     */
    protected void setData(XYPlot plot) {

        // Domain axis values go to the X axis tab; when the plot has no domain axis those controls
        // keep whatever they held before.
        ValueAxis va = plot.getDomainAxis();
        if (va != null) {
            jTextAsseXTitolo.setText(va.getLabel());
            // Fonts are kept as text in MyChartEditor.fontToString format, the format stringToFont
            // parses in updateChart and in the font buttons, so the read-only field is the only
            // store of the chosen font.
            jTextAsseXCarattere.setText(MyChartEditor.fontToString(va.getLabelFont()));
            // The cast needs the label paint to be a Color; the color lives on as the background
            // of the opaque swatch label, which updateChart reads back.
            jLabelAsseXColore.setBackground((Color) va.getLabelPaint());
                    
            jCheckBoxTick1.setSelected(va.isTickLabelsVisible());
            jTextTickFont1.setText(MyChartEditor.fontToString(va.getTickLabelFont()));
            jCheckBoxTickMark1.setSelected(va.isTickMarksVisible());
            // A change of selection fires jCheckBoxRange1ItemStateChanged, which disables both
            // bound fields when auto range is on; if the box already has the wanted state no event
            // fires, and the fields keep their state, which then already matches.
            jCheckBoxRange1.setSelected(va.isAutoRange());
            // Bounds are shown even with auto range on, so turning it off starts from the range
            // the axis has now; for bounds 0 and 105.5, Double.toString gives "0.0" and "105.5",
            // which parseDouble reads back unchanged in updateChart.
            Range r = va.getRange();
            jTextMinimumRange1.setText(Double.toString(r.getLowerBound()));
            jTextMaximumRange1.setText(Double.toString(r.getUpperBound()));
   
           
        }
        // Same steps for the range axis, into the Y axis tab and the controls of jTabbedPane2c.
        va = plot.getRangeAxis();
        if (va != null) {
            jTextAsseYTitolo.setText(va.getLabel());
            jTextAsseYCarattere.setText(MyChartEditor.fontToString(va.getLabelFont()));
            jLabelAsseYColore.setBackground((Color) va.getLabelPaint());
                    
            jCheckBoxTick2.setSelected(va.isTickLabelsVisible());
            jTextTickFont2.setText(MyChartEditor.fontToString(va.getTickLabelFont()));
            jCheckBoxTickMark2.setSelected(va.isTickMarksVisible());
            // Drives jCheckBoxRange2ItemStateChanged exactly as the X axis box drives its handler.
            jCheckBoxRange2.setSelected(va.isAutoRange());
            Range r = va.getRange();
            jTextMinimumRange2.setText(Double.toString(r.getLowerBound()));
            jTextMaximumRange2.setText(Double.toString(r.getUpperBound()));
    
           

        }
        
        // Only a BasicStroke can be shown and edited here; any other outline stroke leaves bs
        // null, and that null is what the sample receives.
        BasicStroke bs=null;
        if (plot.getOutlineStroke() instanceof BasicStroke){
            bs=(BasicStroke)plot.getOutlineStroke();
        }
        
        // The sample doubles as the store of the pending outline stroke, which updateChart copies
        // onto the plot.
        strokeSample.setStroke(bs);
        // Both plot paints are cast to Color as with the axis labels, and are held as the
        // backgrounds of the two swatch labels.
        jLabelOP.setBackground((Color)plot.getOutlinePaint());
        jLabelBP1.setBackground((Color)plot.getBackgroundPaint());
        
        
       // Any orientation other than HORIZONTAL selects index 1, the vertical entry.
       if (plot.getOrientation().equals(PlotOrientation.HORIZONTAL)){
           jComboBoxOrientamento.setSelectedIndex(0);
       } else {
            jComboBoxOrientamento.setSelectedIndex(1);
       }
       
    }
    
 

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the whole control tree: jTabbedPane2a receives jPanel5, jPanel6 and jPanel7 in
        // that order, and each axis panel stacks a heading, a label block (jPanel8 or jPanel11), a
        // second heading and a nested tabbed pane (jTabbedPane2b or jTabbedPane2c) with a tick tab
        // and a range tab.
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
        jPanel10 = new JPanel();
        jCheckBoxRange1 = new JCheckBox();
        jTextMinimumRange1 = new JTextField();
        jTextMaximumRange1 = new JTextField();
        jLabelMinimumRange1 = new JLabel();
        jLabelMaximumRange1 = new JLabel();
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
        jComboBoxOrientamento = new JComboBox<>();
        jLabelOStroke = new JLabel();
        jLabelOPaint = new JLabel();
        jLabelBPaint1 = new JLabel();
        jLabelOrientamento = new JLabel();
        jLabelOP = new JLabel();
        jLabelBP1 = new JLabel();
        // The one control of a project type; it displays the pending outline stroke and is what
        // updateChart reads the stroke from.
        strokeSample = new StrokeSample();

        jTabbedPane2a.setBorder(BorderFactory.createEtchedBorder());

        // Placeholder texts set here are all replaced by the two-argument constructor.
        jLabelGenerale2.setText("jLabel8");

        jPanel8.setBorder(BorderFactory.createEtchedBorder());

        jLabelTesto2.setText("jLabel9");

        jLabelFont2.setText("jLabel10");

        jLabelColore2.setText("jLabel11");

        jButtonScegliFont2.setText("jButton5");
        // Each listener only forwards to a private handler method further down, so behavior
        // belongs in those handlers.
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

        // Read-only and disabled: the text changes only through the font button, which keeps it in
        // the fontToString format that stringToFont expects in updateChart.
        jTextAsseXCarattere.setEditable(false);
        jTextAsseXCarattere.setText("jTextField4");
        jTextAsseXCarattere.setEnabled(false);

        // White starting swatch; the setOpaque(true) below is needed because a JLabel paints its
        // background only when opaque, and the background is where the chosen color is stored.
        jLabelAsseXColore.setBackground(new Color(255, 255, 255));
        jLabelAsseXColore.setText(" ");
        jLabelAsseXColore.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelAsseXColore.setOpaque(true);

        // Three columns: field labels, value controls, choose buttons. addComponent takes minimum,
        // preferred and maximum sizes, so the font field prefers 218 pixels and Short.MAX_VALUE
        // lets it stretch; the non-resizable label and button groups keep their columns at equal
        // widths.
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
                    .addComponent(jTextAsseXCarattere, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                    .addComponent(jLabelAsseXColore, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTextAsseXTitolo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonScegliFont2, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
                    .addComponent(jButtonScegliColore2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Rows align on text baselines: title, then font with its button, then color with its
        // button; the last gap absorbs any extra height.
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

        // Same read-only, disabled setup as the label font field; only jButtonScegliTickFont1
        // changes its text.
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

        // Tick tab: the tick font label, field and a fixed 90-pixel button share one row between
        // the two check boxes; the closing 8-pixel gap stands in for the usual right container
        // gap.
        GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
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

        // Added first, so it is index 0 of jTabbedPane2b, which the constructor titles with the
        // "segni" text.
        jTabbedPane2b.addTab("tab1", jPanel9);

        jCheckBoxRange1.setText("jCheckBox1");
        // An ItemListener reacts to every selection change, including those made by setSelected in
        // setData, not only to clicks.
        jCheckBoxRange1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxRange1ItemStateChanged(evt);
            }
        });

        jTextMinimumRange1.setText("jTextField1");

        jTextMaximumRange1.setText("jTextField2");

        jLabelMinimumRange1.setText("jLabel1");

        jLabelMaximumRange1.setText("jLabel2");

        // Range tab: the auto range box above the minimum and maximum rows, with the check box and
        // fields sharing a right-aligned column that prefers 321 pixels.
        GroupLayout jPanel10Layout = new GroupLayout(jPanel10);
        jPanel10.setLayout(jPanel10Layout);
        jPanel10Layout.setHorizontalGroup(
            jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabelMinimumRange1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelMaximumRange1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTextMaximumRange1, GroupLayout.Alignment.TRAILING)
                    .addComponent(jCheckBoxRange1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
                    .addComponent(jTextMinimumRange1, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        jPanel10Layout.setVerticalGroup(
            jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxRange1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextMinimumRange1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelMinimumRange1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextMaximumRange1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelMaximumRange1))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Index 1 of jTabbedPane2b, titled with the "limiti" text.
        jTabbedPane2b.addTab("tab2", jPanel10);

        // X axis tab, top to bottom: heading, label block jPanel8, the "altro" heading and the
        // tick/range tabs. The nested tabbed pane's preferred width of 0, stretchable to
        // Short.MAX_VALUE, lets the other rows set the column width.
        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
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
                .addComponent(jTabbedPane2b, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Index 0 of jTabbedPane2a: the X axis tab.
        jTabbedPane2a.addTab("tab1", jPanel5);

        // The Y axis tab below mirrors the X axis tab control for control, using jPanel6 and
        // jPanel11 to jPanel13.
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

        // Read-only and disabled like the X axis font field; only jButtonScegliFont3 writes it.
        jTextAsseYCarattere.setEditable(false);
        jTextAsseYCarattere.setText("jTextField4");
        jTextAsseYCarattere.setEnabled(false);

        // Opaque swatch whose background holds the Y axis label color.
        jLabelAsseYColore.setBackground(new Color(255, 255, 255));
        jLabelAsseYColore.setText(" ");
        jLabelAsseYColore.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelAsseYColore.setOpaque(true);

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
                    .addComponent(jTextAsseYCarattere, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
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

        // Tick tab at index 0 of jTabbedPane2c.
        jTabbedPane2c.addTab("tab1", jPanel12);

        jCheckBoxRange2.setText("jCheckBox1");
        // Same enabling logic as jCheckBoxRange1, through jCheckBoxRange2ItemStateChanged.
        jCheckBoxRange2.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxRange2ItemStateChanged(evt);
            }
        });

        jTextMinimumRange2.setText("jTextField1");

        jTextMaximumRange2.setText("jTextField2");

        jLabelMinimumRange2.setText("jLabel1");

        jLabelMaximumRange2.setText("jLabel2");

        GroupLayout jPanel13Layout = new GroupLayout(jPanel13);
        jPanel13.setLayout(jPanel13Layout);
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

        // Range tab at index 1 of jTabbedPane2c.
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

        // Index 1 of jTabbedPane2a: the Y axis tab.
        jTabbedPane2a.addTab("tab2", jPanel6);

        jLabelGenerale4.setText("jLabel1");

        jPanel14.setBorder(BorderFactory.createEtchedBorder());

        // Appearance buttons for outline stroke, outline paint and background paint, each opening
        // its own dialog through its handler.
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

        // Opaque swatches for outline paint and background paint; their backgrounds are the values
        // updateChart applies to the plot.
        jLabelOP.setBackground(new Color(255, 255, 255));
        jLabelOP.setText(" ");
        jLabelOP.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelOP.setOpaque(true);

        jLabelBP1.setBackground(new Color(255, 255, 255));
        jLabelBP1.setText(" ");
        jLabelBP1.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelBP1.setOpaque(true);

        // The sample has no children; this layout only gives it a preferred height of 28 pixels
        // and lets its width follow its row.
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
        // Left column pairs each label with its swatch or sample, the orientation label standing
        // alone; the right column stacks the three buttons and the orientation combo in one column
        // of shared width.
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
                        .addComponent(strokeSample, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel14Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonScegliOS, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
                    .addComponent(jButtonScegliOP, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonScegliBP1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jComboBoxOrientamento, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Rows from top: stroke, outline paint, background paint, orientation.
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
        // The bottom gap prefers 131 pixels and can grow, so the short appearance form stays at
        // the top of its tab.
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelGenerale4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel14, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(131, Short.MAX_VALUE))
        );

        // Index 2 of jTabbedPane2a: the appearance tab.
        jTabbedPane2a.addTab("tab3", jPanel7);

        // The panel itself holds only jTabbedPane2a, preferring 400 by 332 pixels and free to grow
        // in both directions.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane2a, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane2a, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Lets the user pick the X axis label font and writes the pick back into the read-only field.
     */
    private void jButtonScegliFont2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliFont2ActionPerformed
       
        // The chooser starts from the font parsed out of the field, so the field must hold
        // fontToString text. fontSelezionato is read right after setVisible, which needs the
        // chooser to stay open until the user is done; a null value leaves the field as it was.
        FontChooser fc = new FontChooser(trenoMain,MyChartEditor.stringToFont(jTextAsseXCarattere.getText()));
        fc.setVisible(true);
        if(fc.fontSelezionato!=null){jTextAsseXCarattere.setText(MyChartEditor.fontToString(fc.fontSelezionato));}
    }//GEN-LAST:event_jButtonScegliFont2ActionPerformed

    private void jButtonScegliColore2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliColore2ActionPerformed
       
        // The dialog starts from the current swatch color; JColorChooser.showDialog returns null
        // on cancel, so the swatch changes only when a color is picked.
        Color newColor = JColorChooser.showDialog(this, testi.getString("ChartEditor.colore"), jLabelAsseXColore.getBackground());
        if (newColor!=null){jLabelAsseXColore.setBackground(newColor);}
    }//GEN-LAST:event_jButtonScegliColore2ActionPerformed

    /**
     * Same flow as the label font button, for the X axis tick label font field.
     */
    private void jButtonScegliTickFont1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliTickFont1ActionPerformed
       
        FontChooser fc = new FontChooser(trenoMain,MyChartEditor.stringToFont(jTextTickFont1.getText()));
        fc.setVisible(true);
        if(fc.fontSelezionato!=null){jTextTickFont1.setText(MyChartEditor.fontToString(fc.fontSelezionato));}
    }//GEN-LAST:event_jButtonScegliTickFont1ActionPerformed

    /**
     * Auto range on disables both bound fields, since updateChart parses them only when the box is
     * off; off enables them for typing. The branch reads the box itself rather than the event, so
     * a change from setData and a click end the same way.
     */
    private void jCheckBoxRange1ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxRange1ItemStateChanged
     
        if (jCheckBoxRange1.isSelected()){
            jTextMinimumRange1.setEnabled(false);
            jTextMaximumRange1.setEnabled(false);
        }else{
            jTextMinimumRange1.setEnabled(true);
            jTextMaximumRange1.setEnabled(true);
        }
    }//GEN-LAST:event_jCheckBoxRange1ItemStateChanged

    /**
     * Y axis label font, same flow and null rule as jButtonScegliFont2ActionPerformed.
     */
    private void jButtonScegliFont3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliFont3ActionPerformed
      
        FontChooser fc = new FontChooser(trenoMain,MyChartEditor.stringToFont(jTextAsseYCarattere.getText()));
        fc.setVisible(true);
        if(fc.fontSelezionato!=null) {jTextAsseYCarattere.setText(MyChartEditor.fontToString(fc.fontSelezionato));}
    }//GEN-LAST:event_jButtonScegliFont3ActionPerformed

    /**
     * Y axis label color, with the same cancel rule as the X axis color button.
     */
    private void jButtonScegliColore3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliColore3ActionPerformed
      
        Color newColor = JColorChooser.showDialog(this, testi.getString("ChartEditor.colore"), jLabelAsseYColore.getBackground());
        if (newColor!=null){jLabelAsseYColore.setBackground(newColor);}
    }//GEN-LAST:event_jButtonScegliColore3ActionPerformed

    /**
     * Y axis tick label font, same flow as the X axis tick font button.
     */
    private void jButtonScegliTickFont2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliTickFont2ActionPerformed
       
        FontChooser fc = new FontChooser(trenoMain,MyChartEditor.stringToFont(jTextTickFont2.getText()));
        fc.setVisible(true);
        if(fc.fontSelezionato!=null){jTextTickFont2.setText(MyChartEditor.fontToString(fc.fontSelezionato));}
    }//GEN-LAST:event_jButtonScegliTickFont2ActionPerformed

    /**
     * Same enabling rule as jCheckBoxRange1ItemStateChanged, for the Y axis bound fields.
     */
    private void jCheckBoxRange2ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxRange2ItemStateChanged
      
        if (jCheckBoxRange2.isSelected()){
            jTextMinimumRange2.setEnabled(false);
            jTextMaximumRange2.setEnabled(false);
        }else{
            jTextMinimumRange2.setEnabled(true);
            jTextMaximumRange2.setEnabled(true);
        }
    }//GEN-LAST:event_jCheckBoxRange2ItemStateChanged

    /**
     * Seeds a StrokeChooserPanel with the sample's current stroke, shows it in a TrenoOptionPane
     * confirm dialog titled from testi, and copies the chosen stroke into the sample.
     */
    private void jButtonScegliOSActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliOSActionPerformed
     
        
       BasicStroke bs=null;   
       if (strokeSample!=null){
           bs=strokeSample.getStroke();
       }

       

        // The panel starts from whatever stroke the sample reports, which after setData is the
        // plot's outline stroke when that was a BasicStroke.
        StrokeChooserPanel panel = new StrokeChooserPanel(bs);


        // option type, message type and result codes are those of TrenoOptionPane
        int result = TrenoOptionPane.showConfirmDialog(this, panel, testi.getString("ChartEditor.selezioneStroke"), 10, 5);
        // Only result code 11 applies the panel's stroke; any other result leaves the sample, and
        // with it the stroke updateChart will apply, unchanged. repaint shows the new stroke at
        // once instead of at the next layout pass.
        if (result == 11) {
            strokeSample.setStroke(panel.getSelectedStroke());
            strokeSample.repaint();
        }
    }//GEN-LAST:event_jButtonScegliOSActionPerformed

    /**
     * Outline paint swatch; a cancelled dialog returns null and the old color stays.
     */
    private void jButtonScegliOPActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliOPActionPerformed
      
        Color newColor = JColorChooser.showDialog(this, testi.getString("ChartEditor.colore"), jLabelOP.getBackground());
        if (newColor!=null){jLabelOP.setBackground(newColor);}
    }//GEN-LAST:event_jButtonScegliOPActionPerformed

    /**
     * Background paint swatch; updateChart applies this one color to both the plot and the legend.
     */
    private void jButtonScegliBP1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliBP1ActionPerformed
     
        Color newColor = JColorChooser.showDialog(this, testi.getString("ChartEditor.colore"), jLabelBP1.getBackground());
        if (newColor!=null){jLabelBP1.setBackground(newColor);}
    }//GEN-LAST:event_jButtonScegliBP1ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonScegliBP1;
    /**
     * Choose buttons: Colore and Font suffixes 2 belong to the X axis label, 3 to the Y axis
     * label; TickFont 1 is X and 2 is Y.
     */
    private JButton jButtonScegliColore2;
    private JButton jButtonScegliColore3;
    private JButton jButtonScegliFont2;
    private JButton jButtonScegliFont3;
    private JButton jButtonScegliOP;
    private JButton jButtonScegliOS;
    private JButton jButtonScegliTickFont1;
    private JButton jButtonScegliTickFont2;
    /**
     * Auto range, tick label and tick mark boxes; suffix 1 reads the domain axis, suffix 2 the
     * range axis.
     */
    private JCheckBox jCheckBoxRange1;
    private JCheckBox jCheckBoxRange2;
    private JCheckBox jCheckBoxTick1;
    private JCheckBox jCheckBoxTick2;
    private JCheckBox jCheckBoxTickMark1;
    private JCheckBox jCheckBoxTickMark2;
    /**
     * Two entries set by the two-argument constructor; the index, not the text, decides the
     * orientation.
     */
    private JComboBox<String> jComboBoxOrientamento;
    private JLabel jLabelAltro1;
    private JLabel jLabelAltro2;
    /**
     * Swatch labels whose background is the pending color: jLabelAsseXColore and jLabelAsseYColore
     * for axis label paint, jLabelOP and jLabelBP1 below for outline and background paint.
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
    private JLabel jLabelMaximumRange1;
    private JLabel jLabelMaximumRange2;
    private JLabel jLabelMinimumRange1;
    private JLabel jLabelMinimumRange2;
    private JLabel jLabelOP;
    private JLabel jLabelOPaint;
    private JLabel jLabelOStroke;
    private JLabel jLabelOrientamento;
    private JLabel jLabelTesto2;
    private JLabel jLabelTesto3;
    private JLabel jLabelTickFont1;
    private JLabel jLabelTickFont2;
    /**
     * Layout containers only; none of them holds editable state.
     */
    private JPanel jPanel10;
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
     * Font fields hold fontToString text, title fields go straight to the axis labels, and range
     * fields hold numbers that are parsed only when auto range is off.
     */
    private JTextField jTextAsseXCarattere;
    private JTextField jTextAsseXTitolo;
    private JTextField jTextAsseYCarattere;
    private JTextField jTextAsseYTitolo;
    private JTextField jTextMaximumRange1;
    private JTextField jTextMaximumRange2;
    private JTextField jTextMinimumRange1;
    private JTextField jTextMinimumRange2;
    private JTextField jTextTickFont1;
    private JTextField jTextTickFont2;
    /**
     * Holds the pending outline stroke between setData and updateChart.
     */
    private StrokeSample strokeSample;
    // End of variables declaration//GEN-END:variables

    /**
     * Aggiorna il grafico con le impostazioni scelte dall'utente
     *
     * @param jfc
     */
    protected void updateChart(JFreeChart jfc) {
          // getXYPlot needs the chart's plot to be an XYPlot; the legend is fetched once here and
          // is null when the chart has none.
          ValueAxis va =  jfc.getXYPlot().getDomainAxis();
          LegendTitle legend = jfc.getLegend();
        // A missing domain axis skips every X axis setting, mirroring setData.
        if (va !=null){
          // The title text goes to the axis label as typed; an empty field gives an empty label.
          va.setLabel(jTextAsseXTitolo.getText());
          // stringToFont parses the text that fontToString produced in setData or in a font
          // button, so an untouched field gives back the axis's own font.
          va.setLabelFont(MyChartEditor.stringToFont(jTextAsseXCarattere.getText()));
          va.setLabelPaint(jLabelAsseXColore.getBackground());
          // Tick label and tick mark visibility map straight onto the two check boxes of the tick
          // tab.
          va.setTickLabelsVisible(jCheckBoxTick1.isSelected());
          va.setTickLabelFont(MyChartEditor.stringToFont(jTextTickFont1.getText()));
          va.setTickMarksVisible(jCheckBoxTickMark1.isSelected());
          // Auto range is set before the bounds, so with the box off auto range is already
          // switched off when the bounds are parsed.
          va.setAutoRange(jCheckBoxRange1.isSelected());
       // NumberFormatException from parseDouble is an IllegalArgumentException, so the catch
       // covers non-numeric text as well as bounds JFreeChart rejects, such as minimum 10 and
       // maximum 5; in both cases setRange has no effect, the axis keeps its current range and the
       // rest of the update still runs.
       try{ 
        if (!jCheckBoxRange1.isSelected()){
        va.setRange(Double.parseDouble(jTextMinimumRange1.getText()),Double.parseDouble(jTextMaximumRange1.getText()));
        }
        }catch(IllegalArgumentException e){}
        }  
        // Same steps for the range axis, from the Y axis tab controls, with the same catch on its
        // bounds.
        va =  jfc.getXYPlot().getRangeAxis();
         if (va !=null){
          va.setLabel(jTextAsseYTitolo.getText());
          va.setLabelFont(MyChartEditor.stringToFont(jTextAsseYCarattere.getText()));
          va.setLabelPaint(jLabelAsseYColore.getBackground());
          va.setTickLabelsVisible(jCheckBoxTick2.isSelected());
          va.setTickLabelFont(MyChartEditor.stringToFont(jTextTickFont2.getText()));
          va.setTickMarksVisible(jCheckBoxTickMark2.isSelected());
          va.setAutoRange(jCheckBoxRange2.isSelected());
        try{ 
        if (!jCheckBoxRange2.isSelected()){
        va.setRange(Double.parseDouble(jTextMinimumRange2.getText()),Double.parseDouble(jTextMaximumRange2.getText()));
        }
        }catch(IllegalArgumentException e){}
         }
        // The outline stroke comes from the sample whether or not the user opened the stroke
        // dialog, so setData's stroke is written back when untouched.
        jfc.getXYPlot().setOutlineStroke(strokeSample.getStroke());
        jfc.getXYPlot().setOutlinePaint(jLabelOP.getBackground());
        // One background color serves plot and legend, so a legend, when the chart has one, gets
        // the same color as the plot.
        jfc.getXYPlot().setBackgroundPaint(jLabelBP1.getBackground());
        if (legend!=null){
            legend.setBackgroundPaint(jLabelBP1.getBackground());
        }
        
        // Index 0 is the horizontal entry added first in the constructor; any other index,
        // including -1 when nothing is selected, sets VERTICAL.
        if (jComboBoxOrientamento.getSelectedIndex()==0){
            jfc.getXYPlot().setOrientation(PlotOrientation.HORIZONTAL);
        } else {
           jfc.getXYPlot().setOrientation(PlotOrientation.VERTICAL); 
        }
        
    }
}
