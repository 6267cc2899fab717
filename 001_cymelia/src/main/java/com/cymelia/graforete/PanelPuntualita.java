/*
 * Draws the chosen arcs as lines and their end localities as circles at positions derived from
 * latitude and longitude, coloured with the maps that calcolaColori computes. aggiorna starts that
 * computation on a new thread that first waits for the previous one, and the results are published
 * into volatile fields that the paint code reads on the Swing thread. calcolaColori takes every
 * input from GrafoPuntualita and its selection panel, runs the chosen ElaborazioneStatistiche
 * method for arcs and for stations, and then stores the thresholds that the legend shows. The same
 * drawing routine serves the screen and export, and close interrupts the latest computation.
 */
package com.cymelia.graforete;

import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;

/**
 * The network of the chosen arcs drawn on the coordinates of its localities, each arc and station
 * coloured by the punctuality statistic chosen in GrafoPuntualita; a legend gives the thresholds
 * of the colours. Localities without coordinates are left out.
 */
public class PanelPuntualita extends JPanel implements Exportable
{
	/**
	 * Pixels left free on every side of the network, and also the offset of the status message
	 * from the bottom-left corner.
	 */
	private static final int MARGINE = 40;
	private static final double RAGGIO_STAZIONE = 5;

	private final InterfacciaOrario io;
	private final GrafoPuntualita grafoPuntualita;
	private final DBConnector con;
	private final ResourceBundle testi;
	private final Font font;

	/**
	 * Written by the background computation and read while painting; each field is replaced whole,
	 * never changed in place, so volatile is enough for the painter to see the new value.
	 */
	private volatile Map<Integer, Color> coloriArchi = Collections.emptyMap();
	private volatile Map<Integer, Color> coloriStazioni = Collections.emptyMap();
	private volatile Set<Integer> archi = Collections.emptySet();
	/**
	 * Null while the statistic is NESSUNA, and then the legend leaves that group out.
	 */
	private volatile double[] soglieArchi;
	private volatile double[] soglieStazioni;
	/** Whether the thresholds of the arcs and of the stations are percentages (statistic I) rather than seconds. */
	private volatile boolean[] soglieInPercentuale = new boolean[2];
	/**
	 * Status text drawn at the bottom left; null shows nothing.
	 */
	private volatile String messaggio;
	/**
	 * The most recently started computation, which is the only one that clears the message and the
	 * one close interrupts.
	 */
	private volatile Thread calcolo;

	public PanelPuntualita(InterfacciaOrario io, GrafoPuntualita grafoPuntualita, DBConnector con, ResourceBundle testi, String fontFamily)
	{
		this.io = io;
		this.grafoPuntualita = grafoPuntualita;
		this.con = con;
		this.testi = testi;
		this.font = new Font(fontFamily == null ? Font.SANS_SERIF : fontFamily, Font.PLAIN, 11);
		setBackground(Color.WHITE);
	}

	/** Recomputes the colours on a background thread with the choices of GrafoPuntualita, then repaints. */
	void aggiorna()
	{
		// The message appears at once, before the computation has started.
		messaggio = testi.getString("PanelPuntualita.calcoloInCorso");
		repaint();
		Thread precedente = calcolo;
		calcolo = new Thread(() -> {
			try
			{
				// Waiting for the previous computation keeps runs in order, so the colours
				// published last are those of the latest press.
				if (precedente != null)
					precedente.join();
				calcolaColori();
				// An older thread that finishes while a newer one is queued leaves the message
				// showing.
				if (calcolo == Thread.currentThread())
					messaggio = null;
			}
			catch (InterruptedException ex)
			{
				// An interrupt comes from close, and the thread ends without repainting.
				return;
			}
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
				messaggio = testi.getString("PanelPuntualita.erroreCalcolo");
			}
			repaint();
		});
		calcolo.start();
	}

	/**
	 * Loads the recorded running data of the chosen trains on the chosen arcs and computes the
	 * colour of every arc and station with the chosen statistics; with fixed colours the
	 * thresholds are those of the window, with automatic ones they are spread between the best and
	 * the worst value found.
	 */
	void calcolaColori()
	{
		PannelloSelezioneCircolato ps = grafoPuntualita.pannelloSelezione;
		InterfacciaFile iFile = ps.getInterfacciaFile();
		// The colours drawn before stay as they are when the chosen file cannot be opened.
		if (ps.isFileScelto() && iFile == null)
			return; // the user has been told that the file cannot be read
		Set<Integer> archiScelti = ps.getArchi();
		ElaborazioneStatistiche es = new ElaborazioneStatistiche(io);
		es.listaTreni = new ArrayList<IDTreno>(grafoPuntualita.getTreni(iFile));
		es.caricaDati(iFile, con, archiScelti, ps.getCircolatoDa(), ps.getCircolatoA(), ps.getGiornateOK());
		boolean auto = grafoPuntualita.isAutoColor();
		// With automatic colours the thresholds are left to ElaborazioneStatistiche, which then
		// holds the values that the legend reads below.
		if (!auto)
		{
			es.low = grafoPuntualita.getValore("lowArchi");
			es.mid = grafoPuntualita.getValore("midArchi");
			es.high = grafoPuntualita.getValore("highArchi");
			es.lowStazioni = grafoPuntualita.getValore("lowStazioni");
			es.midStazioni = grafoPuntualita.getValore("midStazioni");
			es.highStazioni = grafoPuntualita.getValore("highStazioni");
		}
		// The window takes minutes, the recorded running data are in seconds.
		int soglia = grafoPuntualita.getValore("soglia") * 60;
		int taglioCode = grafoPuntualita.getValore("taglioCode") * 60;
		int taglioCodePercentuale = grafoPuntualita.getValore("taglioCodePercentuale");
		int dMax = grafoPuntualita.getValore("dMax") * 60;
		int p = grafoPuntualita.getValore("p");

		int qa = grafoPuntualita.getQueryArchi();
		Map<Integer, Color> ca;
		switch (grafoPuntualita.getStatisticaArchi())
		{
			case I: ca = es.statisticaArchiI(archiScelti, archiScelti, soglia, taglioCode, taglioCodePercentuale, qa, auto); break;
			case M: ca = es.statisticaArchiM(archiScelti, taglioCode, taglioCodePercentuale, qa, auto); break;
			case F: ca = es.statisticaArchiF(archiScelti, taglioCode, taglioCodePercentuale, dMax, p, qa, auto); break;
			case SUM: ca = es.statisticaArchiSum(archiScelti, taglioCode, taglioCodePercentuale, qa, auto); break;
			// NESSUNA gives an empty map, so every arc is drawn light grey.
			default: ca = new HashMap<>();
		}
		int qs = grafoPuntualita.getQueryStazioni();
		Set<Integer> localita = new HashSet<>();
		for (int idArco : archiScelti)
		{
			DatiArco da = io.getInfrastruttura().mapArchi().get(idArco);
			localita.add(da.idLocalitaProvenienza);
			localita.add(da.idLocalitaDestinazione);
		}
		Map<Integer, Color> cs;
		switch (grafoPuntualita.getStatisticaStazioni())
		{
			case I: cs = es.statisticaStazioniI(localita, soglia, taglioCode, taglioCodePercentuale, qs, auto); break;
			case M: cs = es.statisticaStazioniM(taglioCode, taglioCodePercentuale, qs, auto); break;
			case F: cs = es.statisticaStazioniF(taglioCode, taglioCodePercentuale, dMax, p, qs, auto); break;
			case SUM: cs = es.statisticaStazioniSum(taglioCode, taglioCodePercentuale, qs, auto); break;
			default: cs = es.statisticaStazioniNone();
		}
		// Published only after both maps are ready, so a paint during the computation still shows
		// the previous complete set.
		archi = archiScelti;
		coloriArchi = ca;
		coloriStazioni = cs;
		// Read after the statistic has run, so with automatic colours the legend shows the
		// computed thresholds and not the spinner values.
		soglieArchi = grafoPuntualita.getStatisticaArchi() == GrafoPuntualita.TipoStatistica.NESSUNA ? null : new double[] { es.low, es.mid, es.high };
		soglieStazioni = grafoPuntualita.getStatisticaStazioni() == GrafoPuntualita.TipoStatistica.NESSUNA ? null : new double[] { es.lowStazioni, es.midStazioni, es.highStazioni };
		soglieInPercentuale = new boolean[] { grafoPuntualita.getStatisticaArchi() == GrafoPuntualita.TipoStatistica.I, grafoPuntualita.getStatisticaStazioni() == GrafoPuntualita.TipoStatistica.I };
	}

	Map<Integer, Color> getColoriArchi()
	{
		return coloriArchi;
	}

	Map<Integer, Color> getColoriStazioni()
	{
		return coloriStazioni;
	}

	/**
	 * Screen position of every locality with coordinates among the ends of the arcs: longitude to
	 * the right (scaled by the cosine of the mean latitude), latitude upwards, the whole fitted in
	 * the area with a margin and the same scale on both axes.
	 */
	Map<Integer, Point2D.Double> calcolaPosizioni(int larghezza, int altezza)
	{
		// Localities without both coordinates, or missing from the map, get no position, and the
		// arcs that touch them are not drawn.
		Map<Integer, DatiLocalita> mapLocalita = io.getInfrastruttura().mapLocalita();
		Map<Integer, Point2D.Double> geo = new HashMap<>();
		double latMedia = 0;
		for (int idArco : archi)
		{
			DatiArco da = io.getInfrastruttura().mapArchi().get(idArco);
			for (int idLoc : new int[] { da.idLocalitaProvenienza, da.idLocalitaDestinazione })
			{
				DatiLocalita dl = mapLocalita.get(idLoc);
				if (dl != null && dl.latitudine != null && dl.longitudine != null && !geo.containsKey(idLoc))
				{
					geo.put(idLoc, new Point2D.Double(dl.longitudine, dl.latitudine));
					latMedia += dl.latitudine;
				}
			}
		}
		Map<Integer, Point2D.Double> pos = new HashMap<>();
		if (geo.isEmpty())
			return pos;
		// Longitude is narrowed by the cosine of the mean latitude: at 45° each degree of
		// longitude counts about 0.707 of a degree of latitude.
		double cos = Math.cos(Math.toRadians(latMedia / geo.size()));
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Point2D.Double g : geo.values())
		{
			minX = Math.min(minX, g.x * cos);
			maxX = Math.max(maxX, g.x * cos);
			minY = Math.min(minY, g.y);
			maxY = Math.max(maxY, g.y);
		}
		// The max keeps the drawing area at least one pixel even when the panel is smaller than
		// the two margins.
		double w = Math.max(1, larghezza - 2 * MARGINE);
		double h = Math.max(1, altezza - 2 * MARGINE);
		double dx = maxX - minX, dy = maxY - minY;
		// Example: in an 800×600 area w is 720 and h is 520; with dx 2 and dy 1 the scale is
		// min(360, 520) = 360, and oy centres the drawing at 40 + (520 − 360) / 2 = 120. When only
		// one span is zero, the other axis sets the scale; a single point gets scale 1 and lands
		// in the centre.
		double scala = (dx == 0 && dy == 0) ? 1 : Math.min(dx == 0 ? Double.MAX_VALUE : w / dx, dy == 0 ? Double.MAX_VALUE : h / dy);
		double ox = MARGINE + (w - dx * scala) / 2;
		double oy = MARGINE + (h - dy * scala) / 2;
		for (Map.Entry<Integer, Point2D.Double> e : geo.entrySet())
		{
			double x = ox + (e.getValue().x * cos - minX) * scala;
			// Subtracting from maxY puts north at the top of the screen.
			double y = oy + (maxY - e.getValue().y) * scala;
			pos.put(e.getKey(), new Point2D.Double(x, y));
		}
		return pos;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		disegna((Graphics2D) g, getWidth(), getHeight());
	}

	@Override
	public void paintComponent(Graphics g, AffineTransform at, Dimension d)
	{
		// Export entry point: the caller's transform is applied and then restored, and the
		// background is filled here because the Swing background painting is not done on this
		// path.
		Graphics2D g2d = (Graphics2D) g;
		AffineTransform old = g2d.getTransform();
		g2d.transform(at);
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, d.width, d.height);
		disegna(g2d, d.width, d.height);
		g2d.setTransform(old);
	}

	private void disegna(Graphics2D g2d, int larghezza, int altezza)
	{
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setFont(font);
		// Positions are recomputed on every paint, so the layout follows the current size of the
		// panel or of the export area.
		Map<Integer, Point2D.Double> pos = calcolaPosizioni(larghezza, altezza);
		g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Arcs are drawn first, so the station circles cover their ends.
		for (int idArco : archi)
		{
			DatiArco da = io.getInfrastruttura().mapArchi().get(idArco);
			Point2D.Double p1 = pos.get(da.idLocalitaProvenienza);
			Point2D.Double p2 = pos.get(da.idLocalitaDestinazione);
			if (p1 == null || p2 == null)
				continue;
			Color c = coloriArchi.get(idArco);
			g2d.setColor(c == null ? Color.LIGHT_GRAY : c);
			g2d.draw(new Line2D.Double(p1, p2));
		}
		g2d.setStroke(new BasicStroke(1));
		Map<Integer, DatiLocalita> mapLocalita = io.getInfrastruttura().mapLocalita();
		int idTipoCodice = grafoPuntualita.pannelloSelezione.getIdTipoCodice();
		for (Map.Entry<Integer, Point2D.Double> e : pos.entrySet())
		{
			Point2D.Double p = e.getValue();
			Ellipse2D.Double cerchio = new Ellipse2D.Double(p.x - RAGGIO_STAZIONE, p.y - RAGGIO_STAZIONE, 2 * RAGGIO_STAZIONE, 2 * RAGGIO_STAZIONE);
			Color c = coloriStazioni.get(e.getKey());
			// A station without a colour is drawn white with a black outline.
			g2d.setColor(c == null ? Color.WHITE : c);
			g2d.fill(cerchio);
			g2d.setColor(Color.BLACK);
			g2d.draw(cerchio);
			// The label uses the code type chosen in the selection panel; the lookup always finds
			// the locality, since calcolaPosizioni gives positions only to localities found in the
			// map.
			String nome = mapLocalita.get(e.getKey()).mappaDescrizioni.get(idTipoCodice);
			if (nome != null)
				g2d.drawString(nome, (float) (p.x + RAGGIO_STAZIONE + 2), (float) (p.y - RAGGIO_STAZIONE));
		}
		disegnaLegenda(g2d);
		// The message is drawn last, on top of the network.
		if (messaggio != null)
		{
			g2d.setColor(Color.BLACK);
			g2d.drawString(messaggio, MARGINE, altezza - MARGINE / 2);
		}
	}

	private void disegnaLegenda(Graphics2D g2d)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		int y = 15;
		Color[] colori = { Color.GREEN, Color.YELLOW, Color.RED };
		// The legend lists arcs first and then stations, one group for each statistic other than
		// NESSUNA, with 14 pixels between lines.
		for (int gruppo = 0; gruppo < 2; gruppo++)
		{
			double[] soglie = gruppo == 0 ? soglieArchi : soglieStazioni;
			if (soglie == null)
				continue;
			g2d.setColor(Color.BLACK);
			g2d.drawString(testi.getString(gruppo == 0 ? "PanelPuntualita.legendaArchi" : "PanelPuntualita.legendaStazioni"), 5, y);
			y += 14;
			for (int i = 0; i < 3; i++)
			{
				g2d.setColor(colori[i]);
				g2d.fillRect(5, y - 9, 10, 10);
				g2d.setColor(Color.BLACK);
				// The text is chosen by whether the group's statistic is I, and each threshold is
				// shown with at most two decimals.
				g2d.drawString(MessageFormat.format(testi.getString(soglieInPercentuale[gruppo] ? "PanelPuntualita.sogliaPercentuale" : "PanelPuntualita.soglia"), nf.format(soglie[i])), 20, y);
				y += 14;
			}
		}
	}

	void close()
	{
		// Interrupts only the latest computation; if it is still waiting for an earlier one, it
		// returns without publishing anything.
		if (calcolo != null)
			calcolo.interrupt();
	}
}
