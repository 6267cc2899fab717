/*
 * A Swing panel that edits a JFreeChart's title, anti-aliasing, background and per-series colours,
 * and hands plot-specific settings to a category-plot panel or an XY-plot panel shown as cards of
 * one CardLayout. setChart copies a chart's state into the controls and into the seriesPaint
 * array, the buttons open font and colour dialogs that change only the controls, and updateChart
 * writes the control values back onto a chart. The chosen colours live in the backgrounds of the
 * swatch labels, so those labels are both display and state. Fonts are carried as "name, STYLE,
 * size" text, converted by fontToString and stringToFont. updateChart reads the seriesPaint array
 * that setChart fills, so setChart has to run first for a plot that has series.
 */
package com.cymelia.fondamentali.charteditor;

import com.cymelia.fondamentali.FontChooser;
import com.cymelia.main.TrenoMain;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.MissingResourceException;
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
import org.jfree.chart.editor.ChartEditor;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;

public class MyChartEditor extends JPanel implements ChartEditor {

    /**
     * Passed to the two plot panels and to the FontChooser dialog; stays null when the no-argument
     * constructor is used.
     */
    private TrenoMain trenoMain;
    /**
     * Localized texts, loaded only by the TrenoMain constructor, handed to both plot panels and
     * used for the colour dialog titles.
     */
    private ResourceBundle testi;

    /**
     * The two cards of jPanelCharts; they stay null with the no-argument constructor, and
     * updateChart checks for that before delegating.
     */
    private PanelCategoryChart panelCategoryChart;
    private PanelXYChart panelXYChart;

    /**
     * One colour per series (XY) or row (category) of the plot last given to setChart, in the same
     * order as the items of jComboBoxSeries1; an entry is null where the renderer's paint was not
     * a plain Color.
     */
    private Color[] seriesPaint;

    private JButton jButtonScegliBP2;
    private JButton jButtonScegliColore1;
    private JButton jButtonScegliFont1;
    private JButton jButtonSeriesPaint;
    private JCheckBox jCheckBoxAntiAliasing;
    private JCheckBox jCheckBoxMostraTitolo;
    private JComboBox<String> jComboBoxSeries1;
    /**
     * Its background is the chosen chart background, read by updateChart for both the chart and
     * the legend.
     */
    private JLabel jLabelBP2;
    private JLabel jLabelBPaint2;
    private JLabel jLabelColore1;
    /**
     * Its background is the chosen title colour, read by updateChart when the title is shown.
     */
    private JLabel jLabelColoreTitolo;
    private JLabel jLabelDisegno;
    private JLabel jLabelFont1;
    private JLabel jLabelGenerale1;
    private JLabel jLabelGenerale5;
    private JLabel jLabelMostraTitolo;
    /**
     * Swatch of the series selected in jComboBoxSeries1, refreshed from seriesPaint whenever the
     * selection or the series colour changes.
     */
    private JLabel jLabelSP1;
    private JLabel jLabelSeriesPaint;
    private JLabel jLabelTesto1;
    private JPanel jPanel1;
    private JPanel jPanel15;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanelCharts;
    private JTabbedPane jTabbedPane1;
    /**
     * Holds the title font as text in the fontToString format; updateChart parses it back with
     * stringToFont.
     */
    private JTextField jTextCarattereTitolo;
    private JTextField jTextTestoTitolo;


    /**
     * Builds only the generated components: labels keep their placeholder texts, testi stays null
     * and no plot panels are created.
     */
    public MyChartEditor()
    {
        initComponents();
    }
    /**
     * Creates the editor with localized texts and the chart-specific panels.
     */
    public MyChartEditor(TrenoMain tm) {
        trenoMain=tm;
        // Makes sure a map exists under the key "MyChartEditor", so later lookups under that key
        // find a map instead of null.
        if (TrenoMain.defaultData.salvataggi.get("MyChartEditor")==null) TrenoMain.defaultData.salvataggi.put("MyChartEditor", new HashMap<>());
        // Loads the texts for TrenoMain.lingua; the process ends if the bundle is missing or its
        // VersioneProgramma entry differs from TrenoMain.versioneProgramma.
        try {
            testi=ResourceBundle.getBundle("com.cymelia.fondamentali.charteditor.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Must run before the texts below, because it creates the three tabs that setTitleAt
        // indexes 0 to 2 and every label being renamed.
        initComponents();
        
        jTabbedPane1.setTitleAt(0, testi.getString("ChartEditor.titolo"));
        jTabbedPane1.setTitleAt(1, testi.getString("ChartEditor.disegno"));
        jTabbedPane1.setTitleAt(2, testi.getString("ChartEditor.altro"));
        
        jLabelGenerale1.setText(testi.getString("ChartEditor.generale"));
        jLabelGenerale5.setText(testi.getString("ChartEditor.generale"));
        jLabelMostraTitolo.setText(testi.getString("ChartEditor.mostraTitolo"));
        jLabelTesto1.setText(testi.getString("ChartEditor.testo"));
        jLabelFont1.setText(testi.getString("ChartEditor.font"));
        jLabelColore1.setText(testi.getString("ChartEditor.colore"));
        jButtonScegliFont1.setText(testi.getString("ChartEditor.scegli"));
        jButtonScegliColore1.setText(testi.getString("ChartEditor.scegli"));
        jLabelDisegno.setText(testi.getString("ChartEditor.disegno"));
        jCheckBoxAntiAliasing.setText(testi.getString("ChartEditor.antiAliasing"));
        jLabelBPaint2.setText(testi.getString("ChartEditor.backPaint"));
        jButtonScegliBP2.setText(testi.getString("ChartEditor.scegli"));
        jLabelSeriesPaint.setText(testi.getString("ChartEditor.seriesPaint"));
        jButtonSeriesPaint.setText(testi.getString("ChartEditor.scegli"));


        // Created after initComponents because jPanelCharts exists only from then on; the card
        // names "Category" and "XY" must match the names setChart passes to CardLayout.show.
        panelCategoryChart=new PanelCategoryChart(trenoMain, testi);
        panelXYChart=new PanelXYChart(trenoMain, testi);

        jPanelCharts.add(panelCategoryChart, "Category");
        jPanelCharts.add(panelXYChart, "XY");
    }

    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        jLabelGenerale1 = new JLabel();
        jPanel4 = new JPanel();
        jLabelMostraTitolo = new JLabel();
        jLabelTesto1 = new JLabel();
        jLabelFont1 = new JLabel();
        jLabelColore1 = new JLabel();
        jTextTestoTitolo = new JTextField();
        jTextCarattereTitolo = new JTextField();
        jCheckBoxMostraTitolo = new JCheckBox();
        jButtonScegliColore1 = new JButton();
        jButtonScegliFont1 = new JButton();
        jLabelColoreTitolo = new JLabel();
        jPanel3 = new JPanel();
        jLabelDisegno = new JLabel();
        jPanelCharts = new JPanel();
        jPanel2 = new JPanel();
        jLabelGenerale5 = new JLabel();
        jPanel15 = new JPanel();
        jCheckBoxAntiAliasing = new JCheckBox();
        jLabelBPaint2 = new JLabel();
        jLabelBP2 = new JLabel();
        jButtonScegliBP2 = new JButton();
        jLabelSeriesPaint = new JLabel();
        jComboBoxSeries1 = new JComboBox<String>();
        jLabelSP1 = new JLabel();
        jButtonSeriesPaint = new JButton();

        jLabelGenerale1.setText("jLabel1");

        jPanel4.setBorder(BorderFactory.createEtchedBorder());

        jLabelMostraTitolo.setText("jLabel2");

        jLabelTesto1.setText("jLabel3");

        jLabelFont1.setText("jLabel4");

        jLabelColore1.setText("jLabel5");

        jTextTestoTitolo.setText("jTextField1");

        // Neither editable nor enabled, so only the font chooser changes this text, which keeps it
        // in the format stringToFont can parse.
        jTextCarattereTitolo.setEditable(false);
        jTextCarattereTitolo.setText("jTextField2");
        jTextCarattereTitolo.setEnabled(false);

        jButtonScegliColore1.setText("jButton1");
        jButtonScegliColore1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliColore1ActionPerformed(evt);
            }
        });

        jButtonScegliFont1.setText("jButton2");
        jButtonScegliFont1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliFont1ActionPerformed(evt);
            }
        });

        // Opaque so that its background is painted; that background is the stored title colour,
        // starting as white.
        jLabelColoreTitolo.setBackground(new Color(255, 255, 255));
        jLabelColoreTitolo.setText(" ");
        jLabelColoreTitolo.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelColoreTitolo.setOpaque(true);

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // In these GroupLayout calls -1 is DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767
        // (Short.MAX_VALUE) lets a component grow to fill the space.
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addComponent(jLabelColore1, -2, 100, -2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelColoreTitolo, -1, -1, 32767))
                            .addComponent(jLabelMostraTitolo, -2, 100, -2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jButtonScegliFont1, GroupLayout.Alignment.TRAILING, -1, -1, 32767)
                            .addComponent(jCheckBoxMostraTitolo, GroupLayout.Alignment.TRAILING, -1, 120, 32767)
                            .addComponent(jButtonScegliColore1, -1, -1, 32767))
                        .addContainerGap())
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTesto1, -2, 100, -2)
                            .addComponent(jLabelFont1, -2, 100, -2))
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addComponent(jTextCarattereTitolo, -1, 200, 32767))
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextTestoTitolo)))
                        .addGap(132, 132, 132))))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxMostraTitolo)
                    .addComponent(jLabelMostraTitolo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTesto1)
                    .addComponent(jTextTestoTitolo, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFont1)
                    .addComponent(jTextCarattereTitolo, -2, -1, -2)
                    .addComponent(jButtonScegliFont1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelColore1)
                    .addComponent(jLabelColoreTitolo)
                    .addComponent(jButtonScegliColore1))
                .addContainerGap(-1, 32767))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel4, -1, -1, 32767)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelGenerale1)
                        .addGap(0, 0, 32767)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelGenerale1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, -2, -1, -2)
                .addContainerGap(210, 32767))
        );

        // Tabs are added in the order title, drawing, other; the constructor's setTitleAt calls
        // rely on these positions.
        jTabbedPane1.addTab("tab1", jPanel1);

        jLabelDisegno.setText("jLabel7");

        // A CardLayout shows a single card at a time, so only the panel matching the current plot
        // type is visible.
        jPanelCharts.setLayout(new CardLayout());

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelCharts, -1, -1, 32767)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelDisegno)
                        .addGap(0, 407, 32767)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelDisegno)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelCharts, -1, 340, 32767)
                .addContainerGap())
        );

        jTabbedPane1.addTab("tab2", jPanel3);

        jLabelGenerale5.setText("jLabel1");

        jPanel15.setBorder(BorderFactory.createEtchedBorder());

        jCheckBoxAntiAliasing.setText("jCheckBox1");

        jLabelBPaint2.setText("jLabel1");

        jLabelBP2.setBackground(new Color(255, 255, 255));
        jLabelBP2.setText(" ");
        jLabelBP2.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jLabelBP2.setOpaque(true);

        jButtonScegliBP2.setText("jButton1");
        jButtonScegliBP2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonScegliBP2ActionPerformed(evt);
            }
        });

        jLabelSeriesPaint.setText("jLabel1");

        // The listener also fires for the selection changes caused by removeAllItems and addItem
        // inside setChart, not only for user choices.
        jComboBoxSeries1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxSeries1ItemStateChanged(evt);
            }
        });

        jLabelSP1.setBackground(new Color(255, 255, 255));
        jLabelSP1.setText(" ");
        jLabelSP1.setOpaque(true);

        jButtonSeriesPaint.setText("jButton1");
        jButtonSeriesPaint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSeriesPaintActionPerformed(evt);
            }
        });

        GroupLayout jPanel15Layout = new GroupLayout(jPanel15);
        jPanel15.setLayout(jPanel15Layout);
        jPanel15Layout.setHorizontalGroup(
            jPanel15Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel15Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel15Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel15Layout.createSequentialGroup()
                        .addComponent(jCheckBoxAntiAliasing)
                        .addGap(0, 0, 32767))
                    .addGroup(jPanel15Layout.createSequentialGroup()
                        .addGroup(jPanel15Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jLabelBPaint2, -1, -1, 32767)
                            .addComponent(jLabelSeriesPaint, -1, -1, 32767))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel15Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel15Layout.createSequentialGroup()
                                .addComponent(jComboBoxSeries1, -2, -1, -2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelSP1, -1, 250, 32767))
                            .addComponent(jLabelBP2, -1, -1, 32767))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel15Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jButtonSeriesPaint, -1, 90, 32767)
                            .addComponent(jButtonScegliBP2, -1, -1, 32767))))
                .addContainerGap())
        );
        jPanel15Layout.setVerticalGroup(
            jPanel15Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel15Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxAntiAliasing)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel15Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelBPaint2)
                    .addComponent(jLabelBP2)
                    .addComponent(jButtonScegliBP2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel15Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSeriesPaint)
                    .addComponent(jComboBoxSeries1, -2, -1, -2)
                    .addComponent(jLabelSP1)
                    .addComponent(jButtonSeriesPaint))
                .addContainerGap(201, 32767))
        );

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel15, -1, -1, 32767)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabelGenerale5)
                        .addGap(0, 0, 32767)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelGenerale5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel15, -2, -1, -2)
                .addContainerGap(49, 32767))
        );

        jTabbedPane1.addTab("tab3", jPanel2);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonScegliFont1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliFont1ActionPerformed
        // The dialog is seeded with the font parsed from the current text, which is null when that
        // text is malformed; after setVisible returns, a null fontSelezionato leaves the text
        // unchanged.
        FontChooser fc = new FontChooser(trenoMain, stringToFont(jTextCarattereTitolo.getText()));
        fc.setVisible(true);
        if (fc.fontSelezionato != null)
            jTextCarattereTitolo.setText(fontToString(fc.fontSelezionato));
    }//GEN-LAST:event_jButtonScegliFont1ActionPerformed

    private void jButtonScegliColore1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliColore1ActionPerformed
        // showDialog returns null when the dialog is cancelled, so the swatch keeps its previous
        // colour.
        Color newColor = JColorChooser.showDialog(
                this,
                testi.getString("ChartEditor.colore"),
                jLabelColoreTitolo.getBackground());
        if (newColor != null) {
            jLabelColoreTitolo.setBackground(newColor);
        }
    }//GEN-LAST:event_jButtonScegliColore1ActionPerformed

    private void jButtonScegliBP2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonScegliBP2ActionPerformed
        // The new colour is only stored in the swatch; the chart and legend backgrounds change
        // when updateChart runs.
        Color newColor = JColorChooser.showDialog(
                this,
                testi.getString("ChartEditor.colore"),
                jLabelBP2.getBackground());
        if (newColor != null) {
            jLabelBP2.setBackground(newColor);
        }
    }//GEN-LAST:event_jButtonScegliBP2ActionPerformed

    private void jComboBoxSeries1ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxSeries1ItemStateChanged
        // removeAllItems leaves no selection, which reports index -1; returning here avoids
        // indexing seriesPaint with it.
        if (jComboBoxSeries1.getSelectedIndex()<0)
            return;
        // The entry can be null when the series paint was not a Color; a null background makes the
        // label take its parent's background.
        Color c=seriesPaint[jComboBoxSeries1.getSelectedIndex()];
        jLabelSP1.setBackground(c);
    }//GEN-LAST:event_jComboBoxSeries1ItemStateChanged

    /**
     * Changes only seriesPaint and the swatch for the selected series; the renderer is updated
     * later by updateChart.
     */
    private void jButtonSeriesPaintActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSeriesPaintActionPerformed
        int i=jComboBoxSeries1.getSelectedIndex();
        if (i<0)
            return;
        Color c=seriesPaint[i];
        Color newColor = JColorChooser.showDialog(
                this,
                testi.getString("ChartEditor.colore"),
                c);
        if (newColor != null) {
            seriesPaint[i]=newColor;
            jLabelSP1.setBackground(newColor);
        }
    }//GEN-LAST:event_jButtonSeriesPaintActionPerformed

    public boolean getAntiAlias() {
        return true;
    }

    /**
     * Writes the editor state onto the given chart: title, anti-aliasing, chart and legend
     * background, then the plot-specific settings through the matching panel and the series
     * colours from seriesPaint.
     */
    public void updateChart(JFreeChart jfc) {

        // When ticked, an existing title is reused and only a missing one is created; the font
        // comes from stringToFont, which gives null for malformed text.
        if (jCheckBoxMostraTitolo.isSelected())
        {
            TextTitle title=jfc.getTitle();
            if (title==null)
            {
                title=new TextTitle();
                jfc.setTitle(title);
            }
            title.setText(jTextTestoTitolo.getText());
            title.setFont(MyChartEditor.stringToFont(jTextCarattereTitolo.getText()));
            title.setPaint(jLabelColoreTitolo.getBackground());
        }
        else
            jfc.setTitle((TextTitle) null);

        jfc.setAntiAlias(jCheckBoxAntiAliasing.isSelected());

        jfc.setBackgroundPaint(jLabelBP2.getBackground());
        // A chart without a legend is allowed; the legend background is set to the same colour as
        // the chart background only when one exists.
        if (jfc.getLegend()!=null)
            jfc.getLegend().setBackgroundPaint(jLabelBP2.getBackground());

        // A plot is either an XYPlot or a CategoryPlot, so at most one of the two branches runs,
        // and neither runs for other plot types.
        if (jfc.getPlot() instanceof XYPlot && panelXYChart!=null)
        {
            panelXYChart.updateChart(jfc);

            XYPlot plot = jfc.getXYPlot();
            XYItemRenderer renderer = plot.getRenderer();
            // Loops over the series count of the chart's current dataset; null entries are
            // skipped, so that series keeps the renderer's own paint. With three series and
            // seriesPaint {red, null, blue}, series 0 becomes red, series 2 blue and series 1 is
            // untouched.
            for (int x=0; x<plot.getDataset().getSeriesCount();x++)
                if (seriesPaint[x]!=null) renderer.setSeriesPaint(x, seriesPaint[x]);

        }
        
        if (jfc.getPlot() instanceof CategoryPlot && panelCategoryChart!=null)
        {
            panelCategoryChart.updateChart(jfc);

            CategoryPlot plot = jfc.getCategoryPlot();
            CategoryItemRenderer renderer = plot.getRenderer();
            // Category datasets hold their series as rows, so the row count and row index are used
            // as the series index here.
            for (int x=0; x<plot.getDataset().getRowCount();x++)
                if (seriesPaint[x]!=null) renderer.setSeriesPaint(x, seriesPaint[x]);

        }
    }// end of updateChart method

    /**
     * Builds the text form read by stringToFont, for example a bold 11-point Tahoma gives "Tahoma,
     * BOLD, 11". A bold italic font has style 3, which matches neither case and is written as
     * PLAIN.
     */
    public static String fontToString(Font f) {
        String carattere=f.getName()+", ";

        switch (f.getStyle()) {
            case Font.BOLD:
                carattere+="BOLD";
                break;
            case Font.ITALIC:
                carattere+="ITALIC";
                break;
            default:
                carattere+="PLAIN";
                break;
        }
        carattere+=", "+f.getSize();
        return carattere;
    }

    /**
     * Splits on commas and trims each part: "Tahoma, BOLD, 11" gives name "Tahoma", style BOLD and
     * size 11. Fewer than three parts or a size that is not an integer ends in a caught exception
     * and a null result.
     */
    public static Font stringToFont(String s) {
        Font fnt = null;
        try {
            String[] font=s.split(",");
            
            int formattazione=Font.PLAIN;
            // A style word other than PLAIN, ITALIC or BOLD keeps the initial PLAIN value.
            if (font[1].trim().equals("PLAIN")) formattazione=Font.PLAIN;
            if (font[1].trim().equals("ITALIC")) formattazione=Font.ITALIC;
            if (font[1].trim().equals("BOLD")) formattazione=Font.BOLD;
            
            fnt=new Font(font[0].trim(), formattazione, Integer.parseInt(font[2].trim()));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // malformed description: null is returned
        }

        return fnt;
    }

    /**
     * Loads a chart into the editor: title controls, the plot card with its panel data, the series
     * list with seriesPaint, anti-aliasing and background swatch.
     */
    void setChart(JFreeChart jfc) {

        TextTitle tt=jfc.getTitle();
        if (tt!=null) {
            // The checkbox follows the title's visible flag, while the text, font and colour are
            // loaded even for a hidden title.
            jCheckBoxMostraTitolo.setSelected(tt.visible);
            jTextTestoTitolo.setText(tt.getText());
            jTextCarattereTitolo.setText(fontToString(tt.getFont()));

            // The cast fails for a title paint that is not a plain Color; the exception is caught
            // and the swatch keeps its current colour.
            try {
                jLabelColoreTitolo.setBackground((Color)tt.getPaint());
            } catch (Exception e) {
                // the title paint is not a plain color
            }// end of try-catch

        } else {
            // With no title the defaults are an unticked box, empty text and a font text that
            // stringToFont can parse.
            jCheckBoxMostraTitolo.setSelected(false);
            jTextTestoTitolo.setText("");
            jTextCarattereTitolo.setText("Tahoma, BOLD, 11");
        }// end of if-then-else

        // Gives the XY panel the plot and brings its card to the front before filling the series
        // list.
        if (jfc.getPlot() instanceof XYPlot) {
            XYPlot plot = jfc.getXYPlot();
            panelXYChart.setData(plot);
            CardLayout cl = (CardLayout) jPanelCharts.getLayout();
            cl.show(jPanelCharts, "XY");
            
            // Clearing the list first drops the previous plot's series; seriesPaint is then
            // replaced with an array sized for this dataset.
            jComboBoxSeries1.removeAllItems();
            XYItemRenderer renderer = plot.getRenderer();
            seriesPaint=new Color[plot.getDataset().getSeriesCount()];
            for (int x=0; x<plot.getDataset().getSeriesCount();x++) {
                String s=plot.getDataset().getSeriesKey(x).toString();
                jComboBoxSeries1.addItem(s);
                
                // The paint of item 0 is taken as the colour of the whole series, and only a Color
                // is kept.
                Paint p=renderer.getItemPaint(x, 0);
                seriesPaint[x]=p instanceof Color ? (Color)p : null;
            }

            // A dataset with no series leaves the list empty and shows a white swatch.
            if (seriesPaint.length>0) {
                jComboBoxSeries1.setSelectedIndex(0);
                jLabelSP1.setBackground(seriesPaint[0]);
            } else
                jLabelSP1.setBackground(new Color(255, 255, 255));
        }
        
        // Same steps as the XY branch, using the dataset's rows as series and showing the
        // "Category" card.
        if (jfc.getPlot() instanceof CategoryPlot) {
            CategoryPlot plot = jfc.getCategoryPlot();
            panelCategoryChart.setData(plot);
            CardLayout cl = (CardLayout) jPanelCharts.getLayout();
            cl.show(jPanelCharts, "Category");
            
            jComboBoxSeries1.removeAllItems();
            CategoryItemRenderer renderer = plot.getRenderer();
            seriesPaint=new Color[plot.getDataset().getRowCount()];
            for (int x=0; x<plot.getDataset().getRowCount();x++) {
                String s=plot.getDataset().getRowKey(x).toString();
                jComboBoxSeries1.addItem(s);
                
                // The paint of the first column of each row is read as that row's series colour.
                Paint p=renderer.getItemPaint(x, 0);
                seriesPaint[x]=p instanceof Color ? (Color)p : null;
            }

            if (seriesPaint.length>0) {
                jComboBoxSeries1.setSelectedIndex(0);
                jLabelSP1.setBackground(seriesPaint[0]);
            } else
                jLabelSP1.setBackground(new Color(255, 255, 255));
        }
        
        // Anti-aliasing and background are read for every plot type, after the plot-specific
        // branches.
        jCheckBoxAntiAliasing.setSelected(jfc.getAntiAlias());
        // The background paint is cast to Color, so the swatch can show only a plain colour.
        jLabelBP2.setBackground((Color)jfc.getBackgroundPaint());
    }// end of setChart method
}// end of MyChartEditor class
