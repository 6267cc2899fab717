/*
 * Draws each station record as three linked marks: a square at its planned time on the zero line,
 * a bar at the planned time shifted by the mean delay with height equal to that delay, and a line
 * joining the two. Three datasets share one XYPlot: index 0 holds the bars, index 1 the planned
 * points and index 2 the joining lines. Each record gets series i in all three, so updateRenderers
 * can give it one color. initialize builds the data, chart, renderers, tooltips and titles in that
 * order, and updateData refills the same collections in place and repeats the later steps.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberTickUnitSource;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

public class StatisticheStazionePanelGraficoRitardiMediTriangoli extends javax.swing.JPanel {

	private ResourceBundle testi;
	private List<DatoStatisticaStazione> listCircolato;
	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private InterfacciaFile interfacciaFile;
	private JFreeChart jfreechart;
	/**
	 * Dataset 1: one point per record at (planned time, 0).
	 */
	private XYSeriesCollection plannedDataset;
	/**
	 * Source of dataset 0: one point per record at (planned time + mean delay, mean delay).
	 */
	private XYSeriesCollection actualSeries;
	/**
	 * Bar view over actualSeries, one domain unit wide, drawn by the bar renderer that the chart
	 * factory creates.
	 */
	private IntervalXYDataset actualDataset;
	/**
	 * Dataset 2: a two-point segment per record, from the planned point to the actual point.
	 */
	private XYSeriesCollection trainsSeriesCollection;
	private final int step = 60;
	private String title;
	private String dowSubtitle;
	private String plannedDateSubtitle;
	private String datesSubtitle;
	private String trainsListSubtitle;
	private PianificatoTreni pt;
	/**
	 * Created on first use; lastRandomColor keeps the previous pick so the next one can be kept
	 * apart from it.
	 */
	private Random random = null;
	private Color lastRandomColor = null;

	public StatisticheStazionePanelGraficoRitardiMediTriangoli() {
	}

	/**
	 * Sorts the caller's list in place and lays out the ChartPanel in the same way as the per-time
	 * bar panel.
	 */
	public void initialize(TrenoBase tb, InterfacciaOrario interfacciaOrario, InterfacciaFile interfacciaFile, ResourceBundle testi,
			List<DatoStatisticaStazione> listCircolato, String title, String dowSubtitle, String plannedDateSubtitle,
			String datesSubtitle, String trainsListSubtitle) {
		this.trenoBase = tb;
		this.interfacciaOrario = interfacciaOrario;
		this.interfacciaFile = interfacciaFile;
		this.testi = testi;
		this.listCircolato = listCircolato;
		if(this.listCircolato != null) {
			Collections.sort(this.listCircolato);
		}
		this.title = title;
		this.dowSubtitle = dowSubtitle;
		this.plannedDateSubtitle = plannedDateSubtitle;
		this.datesSubtitle = datesSubtitle;
		this.trainsListSubtitle = trainsListSubtitle;

		pt = new PianificatoTreni(interfacciaOrario, trenoBase);

		jPanelGrafico = createDataAndChart();

		final ChartPanel cp = (ChartPanel) jPanelGrafico;
		cp.setMinimumDrawWidth(0);
		cp.setMinimumDrawHeight(0);
		cp.setMaximumDrawWidth(7680);
		cp.setMaximumDrawHeight(4320);

		javax.swing.GroupLayout jPanelGraficoLayout = new javax.swing.GroupLayout(jPanelGrafico);
		jPanelGrafico.setLayout(jPanelGraficoLayout);
		jPanelGraficoLayout.setHorizontalGroup(
				jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 400, Short.MAX_VALUE)
				);
		jPanelGraficoLayout.setVerticalGroup(
				jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 300, Short.MAX_VALUE)
				);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 400, Short.MAX_VALUE)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 300, Short.MAX_VALUE)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
	}

	/**
	 * Builds the collections only when they are missing, then clears and refills all three, so the
	 * plot keeps the same dataset objects.
	 */
	private void createDataset() {
		if(plannedDataset == null || actualDataset == null) {
			plannedDataset = new XYSeriesCollection();
			actualSeries = new XYSeriesCollection();
			actualDataset = new XYBarDataset(actualSeries, 1D);
			trainsSeriesCollection = new XYSeriesCollection();
		}
		
		plannedDataset.removeAllSeries();
		actualSeries.removeAllSeries();
		trainsSeriesCollection.removeAllSeries();

		if(listCircolato != null) {
			int i = 0;
			for(DatoStatisticaStazione dss : listCircolato) {
				// For planned time 600 and mean delay 5, this adds (600, 0) to the planned series,
				// (605, 5) to the actual series and the segment (600, 0)–(605, 5). The index
				// suffix gives each series its own key.
				final XYSeries serie = new XYSeries("Planned_" + i);
				serie.add(dss.getOrarioPianificato(), 0.);
				plannedDataset.addSeries(serie);
				
				final XYSeries actualSerie = new XYSeries("Actual_" + i);
				actualSerie.add(dss.getOrarioPianificato() + dss.getRitardoMedio(), dss.getRitardoMedio());
				actualSeries.addSeries(actualSerie);
				
				final XYSeries trainSer = new XYSeries("Train_" + i);
				// A negative delay puts the actual point left of the planned one, so the earlier
				// point is added first: a delay of -3 at 600 gives (597, -3) and then (600, 0).
				if(dss.getRitardoMedio() >= 0) {
					trainSer.add(dss.getOrarioPianificato(), 0.);
					trainSer.add(dss.getOrarioPianificato() + dss.getRitardoMedio(), dss.getRitardoMedio());
				} else {
					trainSer.add(dss.getOrarioPianificato() + dss.getRitardoMedio(), dss.getRitardoMedio());
					trainSer.add(dss.getOrarioPianificato(), 0.);
				}
				trainsSeriesCollection.addSeries(trainSer);
				i++;
			}
		}
	}

	/**
	 * updateRenderers must run after createDataset, because it sizes its loops from the refilled
	 * collections, and before updateToolTip, which attaches to renderer 1.
	 */
	void updateData(List<DatoStatisticaStazione> listCircolato, String title, String dowSubtitle, String plannedDateSubtitle,
			String datesSubtitle, String trainsListSubtitle) {
		this.listCircolato = listCircolato;
		Collections.sort(this.listCircolato);
		this.title = title;
		this.dowSubtitle = dowSubtitle;
		this.plannedDateSubtitle = plannedDateSubtitle;
		this.datesSubtitle = datesSubtitle;
		this.trainsListSubtitle = trainsListSubtitle;

		createDataset();
		updateRenderers();
		updateToolTip();
		updateTitle();
	}
	
	/**
	 * Gives series i in every dataset one color: a new random color on the bar renderer, which is
	 * then copied to the shape-only renderer 1 and the line-only renderer 2. Renderers 1 and 2 are
	 * replaced on each call, so they start with no per-series settings, and colors change on every
	 * update.
	 */
	private void updateRenderers() {
		if(jfreechart == null) {
			return;
		}
		final XYPlot xyplot = (XYPlot) jfreechart.getPlot();

		// createDataset adds one series per record to each collection, so both loop bounds are
		// equal.
		for(int i = 0; i < actualSeries.getSeriesCount(); i++) {
			xyplot.getRenderer(0).setSeriesPaint(i, getRandomColor());
		}
		xyplot.setRenderer(1, new XYLineAndShapeRenderer(false, true));
		xyplot.setRenderer(2, new XYLineAndShapeRenderer(true, false));
		for(int i = 0; i < trainsSeriesCollection.getSeriesCount(); i++) {
			xyplot.getRenderer(1).setSeriesPaint(i, xyplot.getRenderer(0).getSeriesPaint(i));
			// A 6 by 6 square centred on the point.
			xyplot.getRenderer(1).setSeriesShape(i, new Rectangle(-3,-3,6,6));
			xyplot.getRenderer(2).setSeriesPaint(i, xyplot.getRenderer(0).getSeriesPaint(i));
			xyplot.getRenderer(2).setSeriesStroke(i, new BasicStroke(1.5f));
		}
	}

	private ChartPanel createDataAndChart() {
		createDataset();
		jfreechart = ChartFactory.createXYBarChart("",
				testi.getString("StatisticheStazionePanelGrafico.xAxis"), false,
				testi.getString("StatisticheStazionePanelGrafico.yAxis"), actualDataset, PlotOrientation.VERTICAL,
				false, false, false);
		jfreechart.setBackgroundPaint(Color.white);

		jfreechart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		jfreechart.getRenderingHints().put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		final XYPlot xyplot = (XYPlot) jfreechart.getPlot();
		xyplot.getDomainAxis().setAutoRange(true);
		xyplot.getDomainAxis().setStandardTickUnits(new NumberTickUnitSource(true, new StatisticheStazioneNumberFormatOrario()));
		// The thicker zero baselines make the y = 0 line, where the planned squares sit, and the x
		// = 0 line stand out.
		xyplot.setDomainZeroBaselineStroke(new BasicStroke(1.5f));
		xyplot.setRangeZeroBaselineStroke(new BasicStroke(1.5f));
		xyplot.setDomainZeroBaselineVisible(true);
		xyplot.setRangeZeroBaselineVisible(true);

		// Datasets 1 and 2 must be set before updateRenderers, and renderers before updateToolTip,
		// because getRenderer(1) has no value until updateRenderers sets it.
		xyplot.setDataset(1, plannedDataset);
		xyplot.setDataset(2, trainsSeriesCollection);
		
		updateRenderers();

		updateToolTip();

		updateTitle();

		xyplot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		xyplot.setBackgroundPaint(Color.WHITE);
		final ChartPanel cp = new ChartPanel(jfreechart);
		cp.setBackground(Color.WHITE);
		return cp;
	}
	
	/**
	 * Picks each component in 56 to 255 and retries until the color differs enough from the last
	 * one and is not too light. A candidate is rejected when all three components are within 50 of
	 * the last ones, when the summed difference is under 100, or when r + g + b exceeds 384. After
	 * (100, 100, 100), the candidate (120, 140, 90) is rejected, while (200, 60, 100) passes with
	 * a summed difference of 140 and a total of 360.
	 */
	private Color getRandomColor()  {
		if(random == null) {
			random = new Random(System.currentTimeMillis());
		}
		// The -100 start is at least 156 from any component, so the first pick faces only the
		// brightness limit.
		int lastR = -100, lastG = -100, lastB = -100;
		if(lastRandomColor != null) {
			lastR = lastRandomColor.getRed();
			lastG = lastRandomColor.getGreen();
			lastB = lastRandomColor.getBlue();
		}
		int r, g, b;
		do {
			r = 56+random.nextInt(200);
			g = 56+random.nextInt(200);
			b = 56+random.nextInt(200);
		} while(	(Math.abs(r-lastR) < 50 && Math.abs(g-lastG) < 50 && Math.abs(b-lastB) < 50)
					||
					(Math.abs(r-lastR)+Math.abs(g-lastG)+Math.abs(b-lastB) < 100)
					||
					(r+g+b) > 256+128);
		lastRandomColor = new Color(r, g, b);
		return lastRandomColor;
	}

	/**
	 * Renderer 0 explains the bars from actualSeries and renderer 1 the planned squares from
	 * plannedDataset; the line renderer gets no generator.
	 */
	private void updateToolTip() {
		if(jfreechart == null || plannedDataset == null || actualSeries == null) {
			return;
		}
		
		final XYPlot xyplot = (XYPlot) jfreechart.getPlot();
		xyplot.getRenderer(0).setBaseToolTipGenerator(new StatisticheStazioneTooltip(interfacciaOrario,
				interfacciaFile, testi, actualSeries, listCircolato, true));
		xyplot.getRenderer(1).setBaseToolTipGenerator(new StatisticheStazioneTooltip(interfacciaOrario,
				interfacciaFile, testi, plannedDataset, listCircolato, true));
	}

	/**
	 * Clears and re-adds the non-null subtitles at the top, in the same order and style as the
	 * per-time bar panel.
	 */
	private void updateTitle() {
		if(jfreechart == null) {
			return;
		}
		jfreechart.clearSubtitles();
		jfreechart.setTitle(title);
		if(dowSubtitle != null) {
			jfreechart.addSubtitle(new TextTitle(dowSubtitle, new Font("Tahoma", Font.PLAIN, 12),
					Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER,
					VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
		}
		if(plannedDateSubtitle != null) {
			jfreechart.addSubtitle(new TextTitle(plannedDateSubtitle, new Font("Tahoma", Font.PLAIN, 12),
					Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER,
					VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
		}
		if(datesSubtitle != null) {
			jfreechart.addSubtitle(new TextTitle(datesSubtitle, new Font("Tahoma", Font.PLAIN, 12),
					Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER,
					VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
		}
		if(trainsListSubtitle != null) {
			jfreechart.addSubtitle(new TextTitle(trainsListSubtitle, new Font("Tahoma", Font.PLAIN, 12),
					Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER,
					VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
		}
	}

	/**
	 * Lays out a plain 400 by 300 JPanel; initialize builds the same layout itself around the
	 * ChartPanel.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jPanelGrafico = new javax.swing.JPanel();

		javax.swing.GroupLayout jPanelGraficoLayout = new javax.swing.GroupLayout(jPanelGrafico);
		jPanelGrafico.setLayout(jPanelGraficoLayout);
		jPanelGraficoLayout.setHorizontalGroup(
				jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 400, Short.MAX_VALUE)
				);
		jPanelGraficoLayout.setVerticalGroup(
				jPanelGraficoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 300, Short.MAX_VALUE)
				);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jPanelGrafico, javax.swing.GroupLayout.DEFAULT_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JPanel jPanelGrafico;
	// End of variables declaration//GEN-END:variables

}
