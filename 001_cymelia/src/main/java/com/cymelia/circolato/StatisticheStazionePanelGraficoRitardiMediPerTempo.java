/*
 * Shows each DatoStatisticaStazione record as a vertical bar at its planned time, with height
 * equal to its mean delay. initialize stores the inputs, sorts the list and calls
 * createDataAndChart. That method builds the dataset before the JFreeChart and assigns the chart
 * before calling the tooltip and title helpers, which do nothing while the chart is null.
 * updateData refills the same series collection in place, which the existing chart picks up, and
 * then rebuilds the tooltip generator and the titles. Only initialize creates the chart, so
 * updateData on its own fills the data but the chart steps are skipped.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberTickUnitSource;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

public class StatisticheStazionePanelGraficoRitardiMediPerTempo extends javax.swing.JPanel {

	private ResourceBundle testi;
	private List<DatoStatisticaStazione> listCircolato;
	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private InterfacciaFile interfacciaFile;
	private JFreeChart jfreechart;
	private XYSeriesCollection seriesDataset;
	/**
	 * Bar view over seriesDataset that gives each point an interval around its x; it is created
	 * once and kept, so the chart stays bound to the same object.
	 */
	private IntervalXYDataset dataset;
	/**
	 * Domain units per bar slot: createDataset sets the bar width to twice this value.
	 */
	private int step;
	private String title;
	private String dowSubtitle;
	private String plannedDateSubtitle;
	private String datesSubtitle;
	private String trainsListSubtitle;
	private PianificatoTreni pt;

	public StatisticheStazionePanelGraficoRitardiMediPerTempo() {
	}

	/**
	 * Sorts the caller's list in place, so the caller sees the new order too; a null list is kept
	 * and gives an empty chart.
	 */
	public void initialize(TrenoBase tb, InterfacciaOrario interfacciaOrario, InterfacciaFile interfacciaFile, ResourceBundle testi,
			List<DatoStatisticaStazione> listCircolato, int step, String title, String dowSubtitle, String plannedDateSubtitle,
			String datesSubtitle, String trainsListSubtitle) {
		this.trenoBase = tb;
		this.interfacciaOrario = interfacciaOrario;
		this.interfacciaFile = interfacciaFile;
		this.testi = testi;
		this.listCircolato = listCircolato;
		if(this.listCircolato != null) {
			Collections.sort(this.listCircolato);
		}
		this.step = step;
		this.title = title;
		this.dowSubtitle = dowSubtitle;
		this.plannedDateSubtitle = plannedDateSubtitle;
		this.datesSubtitle = datesSubtitle;
		this.trainsListSubtitle = trainsListSubtitle;

		pt = new PianificatoTreni(interfacciaOrario, trenoBase);

		// jPanelGrafico is replaced by the ChartPanel here, so both layouts below apply to the
		// chart panel.
		jPanelGrafico = createDataAndChart();

		final ChartPanel cp = (ChartPanel) jPanelGrafico;
		// With a minimum draw size of 0 and a large maximum, ChartPanel draws at the panel's real
		// size instead of drawing at a fixed size and scaling the image, which would stretch text.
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
		// The 400 by 300 gaps give the chart a preferred size, and Short.MAX_VALUE lets it grow to
		// fill this panel in both directions.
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
	 * Rebuilds the one series from listCircolato, with x the planned time and y the mean delay.
	 * The collections are created only on the first call, so later calls update the dataset the
	 * chart already shows.
	 */
	private void createDataset() {
		if(dataset == null) {
			seriesDataset = new XYSeriesCollection();
			dataset = new XYBarDataset(seriesDataset, 1D);
		}
		
		final XYSeries serie = new XYSeries("");

		if(listCircolato != null) {
			for(DatoStatisticaStazione dss : listCircolato) {
				serie.add(dss.getOrarioPianificato(), dss.getRitardoMedio());
			}
		}
		// Clearing first leaves exactly one series, which updateToolTip requires before it
		// installs its generator.
		seriesDataset.removeAllSeries();
		seriesDataset.addSeries(serie);
		((XYBarDataset)dataset).setBarWidth(step*2);
	}

	/**
	 * Sorts the new list in place, then refills the data before the tooltip, because the new
	 * generator is built over the refilled series and the new list.
	 */
	void updateData(List<DatoStatisticaStazione> listCircolato, int step, String title, String dowSubtitle, String plannedDateSubtitle,
			String datesSubtitle, String trainsListSubtitle) {
		this.listCircolato = listCircolato;
		Collections.sort(this.listCircolato);
		this.step = step;
		this.title = title;
		this.dowSubtitle = dowSubtitle;
		this.plannedDateSubtitle = plannedDateSubtitle;
		this.datesSubtitle = datesSubtitle;
		this.trainsListSubtitle = trainsListSubtitle;

		createDataset();
		updateToolTip();
		updateTitle();
	}

	private ChartPanel createDataAndChart() {
		createDataset();
		// The empty title is replaced by updateTitle. Although the tooltip flag is false,
		// updateToolTip installs a generator on the renderer afterwards; dateAxis false makes x a
		// plain number axis.
		jfreechart = ChartFactory.createXYBarChart("",
				testi.getString("StatisticheStazionePanelGrafico.xAxis"), false,
				testi.getString("StatisticheStazionePanelGrafico.yAxis"), dataset, PlotOrientation.VERTICAL,
				false, false, false);
		jfreechart.setBackgroundPaint(Color.white);

		jfreechart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		jfreechart.getRenderingHints().put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		final XYPlot xyplot = (XYPlot) jfreechart.getPlot();
		xyplot.getDomainAxis().setAutoRange(true);
		// Ticks are whole numbers whose labels come from StatisticheStazioneNumberFormatOrario.
		xyplot.getDomainAxis().setStandardTickUnits(new NumberTickUnitSource(true, new StatisticheStazioneNumberFormatOrario()));
		
		updateToolTip();

		updateTitle();

		final XYItemRenderer xyitemrenderer = xyplot.getRenderer();
		xyitemrenderer.setSeriesPaint(0, Color.DARK_GRAY);
		// The cast holds because createXYBarChart builds its plot with an XYBarRenderer.
		final XYBarRenderer renderer = (XYBarRenderer) xyplot.getRenderer();
		// The margin trims half of each bar: with step 15 the bar width is 30, and the drawn bar
		// is 15 wide, centred on the planned time.
		renderer.setMargin(0.5D);
		xyplot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		xyplot.setBackgroundPaint(Color.WHITE);
		final ChartPanel cp = new ChartPanel(jfreechart);
		cp.setBackground(Color.WHITE);
		return cp;
	}

	/**
	 * A fresh generator is built on each call so that it reads the current list and series;
	 * nothing happens until the chart exists and the collection holds its one series.
	 */
	private void updateToolTip() {
		if(jfreechart == null || dataset == null || seriesDataset.getSeriesCount() != 1) {
			return;
		}
		
		final XYPlot xyplot = (XYPlot) jfreechart.getPlot();
		final XYItemRenderer xyitemrenderer = xyplot.getRenderer();
		final StatisticheStazioneTooltip toolTipGenerator= new StatisticheStazioneTooltip(interfacciaOrario,
				interfacciaFile, testi, seriesDataset, listCircolato, false);
		xyitemrenderer.setBaseToolTipGenerator(toolTipGenerator);
	}

	/**
	 * Subtitles are cleared and re-added so that repeated updates do not stack. Each non-null
	 * subtitle goes at the top in the order dowSubtitle, plannedDateSubtitle, datesSubtitle,
	 * trainsListSubtitle, in 12-point gray Tahoma.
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
