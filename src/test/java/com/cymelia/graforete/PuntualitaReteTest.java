package com.cymelia.graforete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.SVG.SVGGraphics2D;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The punctuality graph and the network diagnostics, as the analysis menu opens them, on the
 * scenario of ScenarioDiProva where the train 2101 reached Beta 0, 10 and 3 minutes late on the
 * first three days, and 20 minutes late on the fourth, a Thursday left out of the period; the
 * recorded running data are in seconds, the thresholds of the windows in minutes.
 */
class PuntualitaReteTest
{
	private static ScenarioDiProva s;
	private static IDTreno treno;

	@BeforeAll
	static void apri() throws Exception
	{
		s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-03-31", true).datiComuni("Regionale").linea("L1", 12000, "Alfa", "Beta");
		s.corridoio("Alfa-Beta", "Alfa", "Beta");
		treno = s.treno("2101", "Alfa 08:00", "Beta 08:30");
		// Passage 1 is the departure from Alfa, on time every day; passage 2 is the arrival at
		// Beta, late by 0, 600, 180 and 1200 s on days 0 to 3. Null is the end of the passage that
		// has no time.
		s.registraCircolato(treno, 1, 0, null, 0);
		s.registraCircolato(treno, 2, 0, 0, null);
		s.registraCircolato(treno, 1, 1, null, 0);
		s.registraCircolato(treno, 2, 1, 600, null);
		s.registraCircolato(treno, 1, 2, null, 0);
		s.registraCircolato(treno, 2, 2, 180, null);
		s.registraCircolato(treno, 1, 3, null, 0);
		s.registraCircolato(treno, 2, 3, 1200, null);
	}

	@AfterAll
	static void chiudi() throws Exception
	{
		s.chiudi();
	}

	/** Monday 1 to Wednesday 3 January 2024, every day of the week. */
	private static void periodo(Map<String, Object> valori)
	{
		// A new Date with the same instant as the scenario's start, not the scenario's own object.
		valori.put("DataDa", new Date(s.trenoBase.datiScenario.dataInizio.getTime()));
		// The period ends on day 2, which leaves out day 3 and its 1200 s. Only 0, 600 and 180 s
		// count: two of the three are within 5 minutes, and the mean is 780 / 3 = 260 s.
		valori.put("DataA", s.trenoBase.datiScenario.dataDaGiornata(2));
		valori.put("Treni", "*");
	}

	/** Two punctual arrivals (within 5 minutes) out of three: 66.7%, between the 70% and 50% thresholds. */
	private static final Color COLORE_DUE_TERZI = new Color(255, 213, 0);

	@Test
	void thePunctualityGraphColoursTheArcByItsShareOfPunctualArrivals()
	{
		// The options go into the saved values before GrafoPuntualita is created from the same
		// trenoBase.
		Map<String, Object> valori = s.trenoBase.getValoriSalvati("GrafoPuntualita");
		periodo(valori);
		valori.put("StatisticaArchi", GrafoPuntualita.TipoStatistica.I.name());
		valori.put("StatisticaStazioni", GrafoPuntualita.TipoStatistica.NESSUNA.name());
		valori.put("QueryArchi", 2);
		// 5 minutes is 300 s: the arrivals 0 and 180 s late are punctual, the one 600 s late is
		// not.
		valori.put("soglia", 5);
		// Without automatic colours, the fixed thresholds below decide the colour.
		valori.put("AutoColor", false);
		// The thresholds fall from 90 to 70 to 50 percent; 66.7 % lies between the last two.
		valori.put("lowArchi", 90);
		valori.put("midArchi", 70);
		valori.put("highArchi", 50);
		GrafoPuntualita gp = new GrafoPuntualita(s.trenoBase);
		try
		{
			PanelPuntualita panel = new PanelPuntualita(s.io, gp, new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario), gp.testi, null);
			panel.calcolaColori();
			assertEquals(COLORE_DUE_TERZI, panel.getColoriArchi().get(s.arco("Alfa", "Beta").idArco));
			assertEquals(Color.GRAY, panel.getColoriStazioni().get(s.id("Alfa")), "with no station statistic chosen");
		}
		finally
		{
			// The graph is closed even when an assertion fails.
			gp.close();
		}
	}

	@Test
	void theLegendNamesTheUnitOfTheThresholds()
	{
		Map<String, Object> valori = s.trenoBase.getValoriSalvati("GrafoPuntualita");
		periodo(valori);
		valori.put("StatisticaArchi", GrafoPuntualita.TipoStatistica.I.name());
		valori.put("StatisticaStazioni", GrafoPuntualita.TipoStatistica.M.name());
		valori.put("AutoColor", false);
		valori.put("lowArchi", 90);
		// A station threshold of 2, which the legend has to show in seconds.
		valori.put("lowStazioni", 2);
		GrafoPuntualita gp = new GrafoPuntualita(s.trenoBase);
		try
		{
			PanelPuntualita panel = new PanelPuntualita(s.io, gp, new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario), gp.testi, null);
			panel.calcolaColori();
			// Painting into SVG makes the legend text searchable as a string.
			SVGGraphics2D g = new SVGGraphics2D(600, 400);
			panel.paintComponent(g, new AffineTransform(), new Dimension(600, 400));
			assertTrue(g.getSVGElement().contains(">from 90 %<"), "the arcs' thresholds are percentages");
			assertTrue(g.getSVGElement().contains(">up to 2 s<"), "the stations' thresholds are delays in seconds");
		}
		finally
		{
			gp.close();
		}
	}

	@Test
	void theDiagnosticsReportTheArrivalAlarmOfTheArc() throws Exception
	{
		Map<String, Object> valori = s.trenoBase.getValoriSalvati("DiagnosticaRete");
		periodo(valori);
		valori.put("sogliaPAI", 5);
		valori.put("coloreIRitardoMin", 90);
		valori.put("coloreIRitardoMid", 70);
		valori.put("coloreIRitardoMax", 50);
		DiagnosticaRete dr = new DiagnosticaRete(s.trenoBase);
		try
		{
			DiagnosticaReteWorker worker = dr.calcola();
			assertNotNull(worker);
			// Waits at most 60 s for the worker to finish its calculation.
			worker.join(60000);
			Integer riga = null;
			// The arc's row is found by its name in column 2, not by its position.
			for (int r = 0; r < worker.drTM1.getRowCount(); r++)
				if ("Alfa - Beta".equals(worker.drTM1.getValueAt(r, 2)))
					riga = r;
			assertNotNull(riga, "the arc Alfa-Beta has a row");
			// Column 10: the I alarm of the arrivals, the share of trains within the threshold.
			assertEquals(200.0 / 3, (Double) worker.drTM1.getValueAt(riga, 10), 0.01);
			assertEquals(COLORE_DUE_TERZI, worker.drcr1.getColore(riga, 10));
			// Column 11: the mean arrival delay, 260 s, between the default colour thresholds of 2 and 5 minutes.
			assertEquals(new Color(198, 255, 0), worker.drcr1.getColore(riga, 11));
		}
		finally
		{
			dr.close();
		}
	}

	@Test
	void theDiagnosticsColourTheRunningTimeDelayWithThresholdsInMinutes() throws Exception
	{
		Map<String, Object> valori = s.trenoBase.getValoriSalvati("DiagnosticaRete");
		periodo(valori);
		// No thresholds are put here, so the colour comes from the defaults.
		DiagnosticaRete dr = new DiagnosticaRete(s.trenoBase);
		try
		{
			DiagnosticaReteWorker worker = dr.calcola();
			assertNotNull(worker);
			worker.join(60000);
			Integer riga = null;
			for (int r = 0; r < worker.drTM1.getRowCount(); r++)
				if ("Alfa - Beta".equals(worker.drTM1.getValueAt(r, 2)))
					riga = r;
			assertNotNull(riga, "the arc Alfa-Beta has a row");
			// Column 6: the mean running time delay, 260 s, between the default thresholds of 2 and 5 minutes.
			assertEquals(new Color(198, 255, 0), worker.drcr1.getColore(riga, 6));
		}
		finally
		{
			dr.close();
		}
	}
}
