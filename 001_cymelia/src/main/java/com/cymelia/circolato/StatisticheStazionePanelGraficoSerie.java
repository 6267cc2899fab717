package com.cymelia.circolato;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;
import java.util.ResourceBundle;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

/**
 * Common part of the station statistics panels that draw one or more series of points, one point
 * per entry of a list of delays: chart, titles, legend and tooltips. The panel draws itself only
 * after the subclass's initialize.
 */
@SuppressWarnings("serial")
abstract class StatisticheStazionePanelGraficoSerie extends javax.swing.JPanel {

	protected ResourceBundle testi;
	protected InterfacciaOrario interfacciaOrario;
	protected InterfacciaFile interfacciaFile;
	/**
	 * Null until inizializza; aggiornaGrafico and showLegend check for that.
	 */
	private JFreeChart jfreechart;
	/**
	 * The one dataset the chart is built on, refilled in place by aggiornaSerie.
	 */
	private final XYSeriesCollection seriesDataset = new XYSeriesCollection();
	/**
	 * Kept so that a choice made before inizializza, or before an update, still applies.
	 */
	private boolean legenda = true;
	private String title;
	private String dowSubtitle;
	private String plannedDateSubtitle;
	private String datesSubtitle;
	private String trainsListSubtitle;

	/**
	 * The series to draw; the points of series i come in the order of getListaTooltip(i).
	 */
	protected abstract List<XYSeries> creaSerie();

	/**
	 * The entries whose description is shown by the tooltip of the points of a series, in the order
	 * of its points; null for a series without tooltips.
	 */
	protected abstract List<DatoStatisticaStazione> getListaTooltip(int serie);

	protected abstract String getXAxisLabel();

	protected abstract String getYAxisLabel();

	/**
	 * True when the x values are times of day, to be labelled as such.
	 */
	protected boolean isXOrario() {
		return true;
	}

	/**
	 * Builds the chart; a later call replaces the earlier one.
	 */
	protected void inizializza(InterfacciaOrario interfacciaOrario, InterfacciaFile interfacciaFile, ResourceBundle testi,
			String title, String dowSubtitle, String plannedDateSubtitle, String datesSubtitle, String trainsListSubtitle) {
		this.interfacciaOrario = interfacciaOrario;
		this.interfacciaFile = interfacciaFile;
		this.testi = testi;
		setTitoli(title, dowSubtitle, plannedDateSubtitle, datesSubtitle, trainsListSubtitle);

		// Filled before the chart is built, so the subclass data must already be set.
		aggiornaSerie();
		// The title is left empty here and set by aggiornaGrafico. The flags turn on the legend
		// and tooltips and leave out URLs.
		jfreechart = ChartFactory.createXYLineChart("", getXAxisLabel(), getYAxisLabel(), seriesDataset,
				PlotOrientation.VERTICAL, true, true, false);
		jfreechart.setBackgroundPaint(Color.white);
		jfreechart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		jfreechart.getRenderingHints().put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		final XYPlot xyplot = (XYPlot) jfreechart.getPlot();
		if (isXOrario()) {
			// Tick labels as times of day, e.g. 27000 as "07:30".
			xyplot.getDomainAxis().setStandardTickUnits(new org.jfree.chart.axis.NumberTickUnitSource(true,
					new StatisticheStazioneNumberFormatOrario()));
		}
		xyplot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		xyplot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		xyplot.setBackgroundPaint(Color.WHITE);
		xyplot.setRangeZeroBaselineVisible(true);

		// Must follow the creation of the chart, since it does nothing while jfreechart is null.
		aggiornaGrafico();

		final ChartPanel cp = new ChartPanel(jfreechart);
		cp.setBackground(Color.WHITE);
		// The chart is drawn at the panel's real size from 0 up to 7680x4320 pixels, not scaled
		// from a fixed size.
		cp.setMinimumDrawWidth(0);
		cp.setMinimumDrawHeight(0);
		cp.setMaximumDrawWidth(7680);
		cp.setMaximumDrawHeight(4320);

		// Drops the chart panel of an earlier inizializza.
		removeAll();
		final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(cp, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(cp, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
	}

	/**
	 * Redraws on the current chart; the subclass must set its new data first.
	 */
	protected void aggiorna(String title, String dowSubtitle, String plannedDateSubtitle, String datesSubtitle,
			String trainsListSubtitle) {
		setTitoli(title, dowSubtitle, plannedDateSubtitle, datesSubtitle, trainsListSubtitle);
		aggiornaSerie();
		aggiornaGrafico();
	}

	void showLegend(boolean show) {
		legenda = show;
		if (jfreechart != null) {
			final LegendTitle legend = jfreechart.getLegend();
			if (legend != null) {
				legend.setVisible(show);
			}
		}
	}

	private void setTitoli(String title, String dowSubtitle, String plannedDateSubtitle, String datesSubtitle,
			String trainsListSubtitle) {
		this.title = title;
		this.dowSubtitle = dowSubtitle;
		this.plannedDateSubtitle = plannedDateSubtitle;
		this.datesSubtitle = datesSubtitle;
		this.trainsListSubtitle = trainsListSubtitle;
	}

	private void aggiornaSerie() {
		seriesDataset.removeAllSeries();
		// The order of creaSerie gives the index i that getListaTooltip(i) is asked for.
		for (XYSeries serie : creaSerie()) {
			seriesDataset.addSeries(serie);
		}
	}

	private void aggiornaGrafico() {
		if (jfreechart == null) {
			return;
		}
		final XYPlot xyplot = (XYPlot) jfreechart.getPlot();
		// A new renderer for every update, so that settings of an earlier, longer set of series
		// do not carry over.
		final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		for (int i = 0; i < seriesDataset.getSeriesCount(); i++) {
			// A 6x6 square centred on the point.
			renderer.setSeriesShape(i, new Rectangle(-3, -3, 6, 6));
			final List<DatoStatisticaStazione> lista = getListaTooltip(i);
			if (lista != null) {
				renderer.setSeriesToolTipGenerator(i, new StatisticheStazioneTooltip(interfacciaOrario, interfacciaFile,
						testi, seriesDataset, lista, false));
			}
		}
		xyplot.setRenderer(renderer);

		final LegendTitle legend = jfreechart.getLegend();
		if (legend != null) {
			legend.setVisible(legenda);
		}
		// Only the subtitles added here are removed, the legend stays.
		for (int i = jfreechart.getSubtitleCount() - 1; i >= 0; i--) {
			// Walked backwards so that a removal does not skip the next subtitle.
			if (jfreechart.getSubtitle(i) instanceof TextTitle) {
				jfreechart.removeSubtitle(jfreechart.getSubtitle(i));
			}
		}
		jfreechart.setTitle(title);
		for (String subtitle : new String[] {dowSubtitle, plannedDateSubtitle, datesSubtitle, trainsListSubtitle}) {
			// Null subtitles are left out.
			if (subtitle != null) {
				jfreechart.addSubtitle(new TextTitle(subtitle, new Font("Tahoma", Font.PLAIN, 12), Color.GRAY,
						RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
			}
		}
	}
}
