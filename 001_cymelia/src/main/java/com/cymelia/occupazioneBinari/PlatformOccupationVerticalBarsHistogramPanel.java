/*
 * Swing panel that draws a histogram of durations: each map entry's value minus key is rounded
 * down to a multiple of step, and each entry adds an equal share of 100 percent to its bin.
 * initialize must run first. It stores the resource texts and the data map, then
 * createDataAndChart sets step, fills the dataset through createDataset and getMapPermanenze, and
 * wraps a JFreeChart XY bar chart in a ZoomableChartPanel that fills this panel. The dataset
 * objects are built once and only their series is replaced, so updateStep can rebin with a new
 * step and redraw the same chart.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.ZoomableChartPanel;

import java.awt.Color;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PlatformOccupationVerticalBarsHistogramPanel extends javax.swing.JPanel
{
    /**
     * Kept so updateStep can call fireChartChanged after rebinning.
     */
    private JFreeChart jfreechart;
    /**
     * Holds the single histogram series; dataset wraps it as an interval dataset, and both are
     * created on the first createDataset call.
     */
    private XYSeriesCollection seriesDataset;
    private IntervalXYDataset dataset;
    
    /**
     * In each pair, value minus key is the duration that gets binned; the map's keys are not read
     * here.
     */
    private Map<Integer, Pair<Integer,Integer>> mapCorrispondenzeCircolato;
    private ResourceBundle testi;
    /**
     * Bin width, in the same units as the map's times. It is -1 until initialize sets it. A zero
     * passed to initialize makes the modulo in getMapPermanenze throw ArithmeticException.
     */
    private int step=-1;
    
    private static double ZOOM_FACTOR=1.05;
    
    /**
     * Must be called before updateStep, because it creates jfreechart. testi is stored first
     * because createDataAndChart reads its axis and tooltip texts.
     */
    public void initialize(ResourceBundle testi, Map<Integer, Pair<Integer,Integer>> mapCorrispondenzeCircolato, int step)
    {
        this.testi=testi;
        this.mapCorrispondenzeCircolato=mapCorrispondenzeCircolato;
        // Replaces jPanelGrafico with the chart panel, so the layout below positions the chart.
        this.jPanelGrafico=createDataAndChart(step);
        
        javax.swing.GroupLayout jPanelGraficoLayout=new javax.swing.GroupLayout(jPanelGrafico);
        jPanelGrafico.setLayout(jPanelGraficoLayout);
        jPanelGraficoLayout.setHorizontalGroup(
                jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
        );
        jPanelGraficoLayout.setVerticalGroup(
                jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
        );

        // Stretches the chart over this panel in both directions from a 400x300 preferred size.
        javax.swing.GroupLayout layout=new javax.swing.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        ));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        ));
    }
    
    /**
     * Maps each bin start to a percentage. With four entries each adds 25.0, so durations 900 and
     * 1000 with step 300 both land in bin 900, giving it 50.0. A null map yields an empty result.
     */
    private Map<Integer,Double> getMapPermanenze()
    {
        Map<Integer,Double> mapPermanenze=new HashMap<>();
        
        if(mapCorrispondenzeCircolato!=null)
        {
            // An empty map gives Infinity here, but the loop then adds nothing.
            double singlePct=100.0/mapCorrispondenzeCircolato.size();
            
            for(Pair<Integer,Integer> occupazione:mapCorrispondenzeCircolato.values())
            {
                int time=occupazione.getValue()-occupazione.getKey();
                
                // round the dwell time down to the histogram step
                time-=time%step;
                
                // Java's remainder keeps the sign. A duration of -3 with step 5 becomes 0 and is
                // counted in the first bin, while -8 becomes -5 and is dropped here.
                if(time>=0)
                {
                    // The first entry in a bin starts it at one share; each later entry adds
                    // another.
                    if(!mapPermanenze.containsKey(time))
                        mapPermanenze.put(time,singlePct);
                    else
                        mapPermanenze.put(time,mapPermanenze.get(time)+singlePct);
                }
            }
        }
        
        return mapPermanenze;

    }
    
    /**
     * Rebuilds the one series from the current map and step, reusing the same dataset objects.
     */
    private void createDataset()
    {
        // Created only once, so the chart built on dataset stays attached when updateStep rebins.
        if(dataset==null)
        {
            seriesDataset=new org.jfree.data.xy.XYSeriesCollection();
            // This 1.0 bar width is overwritten at the end of the method.
            dataset=new XYBarDataset(seriesDataset,1.0);
        }

        XYSeries serie=new XYSeries("");

        Map<Integer,Double> mapCircolato=getMapPermanenze();

        if(mapCircolato!=null)
        {

            for(int t:mapCircolato.keySet())
            {
                // Places each bar at the middle of its bin: with step 300, bin 900 goes to x 1050.
                serie.add(t+(step/2f),mapCircolato.get(t));
            }
        }

        // Clearing and adding notify the chart of the new data. The bar width set next is twice
        // step, centred on x: bin 900 spans 750 to 1350 until the renderer's 0.5 margin trims
        // half, leaving 900 to 1200.
        seriesDataset.removeAllSeries();
        seriesDataset.addSeries(serie);

        ((XYBarDataset)dataset).setBarWidth(step*2f);
    }
    
    /**
     * Sets step before createDataset because binning reads the field. Returns the panel that
     * initialize puts into the layout.
     */
    private ChartPanel createDataAndChart(int step)
    {
        this.step=step;
        
        createDataset();

        //create chart
        jfreechart=ChartFactory.createXYBarChart("",testi.getString("PlatformOccupationHistogramPanel.xAxis"),false,testi.getString("PlatformOccupationHistogramPanel.yAxis"),dataset,PlotOrientation.VERTICAL, false,false,false);
        // The factory call above disables legend, tooltips and URLs; a tooltip generator is
        // attached to the renderer further down.
        jfreechart.setBackgroundPaint(Color.white);

        jfreechart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING,
                                           RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        jfreechart.getRenderingHints().put(RenderingHints.KEY_RENDERING,
                                           RenderingHints.VALUE_RENDER_QUALITY);

        //change color of bars
        XYPlot xyplot=jfreechart.getXYPlot();    
        XYItemRenderer xyitemrenderer=xyplot.getRenderer();
        xyitemrenderer.setSeriesPaint(0, Color.RED.darker());

        //change tooltip
        StandardXYToolTipGenerator standardxytooltipgenerator = new StandardXYToolTipGenerator(testi.getString("PlatformOccupationHistogramPanel.tooltipBar"), new DecimalFormat(), new DecimalFormat("0"));
        // The tooltip pattern comes from the resource bundle. X values use a default
        // DecimalFormat, and y values, the percentages, are rounded to whole numbers by the "0"
        // pattern.
        xyitemrenderer.setBaseToolTipGenerator(standardxytooltipgenerator);

        // The cast holds because createXYBarChart installs an XYBarRenderer. The 0.5 margin trims
        // half of each bar's twice-step width, so each bar is exactly one bin wide.
        XYBarRenderer renderer=(XYBarRenderer)xyplot.getRenderer();
        renderer.setMargin(0.5);
        
        xyplot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        xyplot.setBackgroundPaint(Color.WHITE);
        
        ZoomableChartPanel cp = new ZoomableChartPanel(jfreechart);
        cp.setBackground(Color.WHITE);
        return cp;
    }
    
    private JPanel jPanelGrafico;
    
    /**
     * Builds an empty 400x300 placeholder in jPanelGrafico, with the same layout that initialize
     * gives the chart panel.
     */
    private void initComponents()
    {
        jPanelGrafico=new javax.swing.JPanel();
        
        javax.swing.GroupLayout jPanelGraficoLayout=new javax.swing.GroupLayout(jPanelGrafico);
        jPanelGrafico.setLayout(jPanelGraficoLayout);
        jPanelGraficoLayout.setHorizontalGroup(
                jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
        );
        jPanelGraficoLayout.setVerticalGroup(
                jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout=new javax.swing.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        
    }
    
    /**
     * Ignores an unchanged step and any step of zero or less; rejecting those avoids a division by
     * zero in the modulo. Otherwise it rebins into the existing dataset and redraws. Needs
     * initialize to have run first, since jfreechart must exist.
     */
    void updateStep(int step)
    {
        if(this.step==step||step<=0) return;
        
        this.step=step;
        
        createDataset();
        
        jfreechart.fireChartChanged();
    }
}
