/*
 * Tests the graphic timetable windows on a scenario with the line L1 of 12000 between Alfa and
 * Beta, its corridor, and train 2101 from 08:00 to 08:30 with recorded departure deviations on
 * days 0, 1 and 2. Charts are loaded through their control windows on the event thread and painted
 * once into an image before any position is read. Hit tests go through trenoInArea, which selects
 * a 4-pixel square of the panel around a point. The editor tests type into the running-time and
 * stop-time editors and read the result back from the timetable engine. The history tests read the
 * recorded deviations through DBConnector and draw them with StoricoTracce. Trains added by one
 * test stay in the shared scenario for the others.
 */
package com.cymelia.orarioGrafico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The graphic timetable and the history of the paths as the scenario menus open them, on the
 * scenario of ScenarioDiProva: where the path of a train lands on the time-distance chart, and
 * the recorded running data of chosen days that the history draws.
 */
class ControlloOrarioGraficoTest
{
	/**
	 * Shared scenario, opened once in apri.
	 */
	private static ScenarioDiProva s;
	/**
	 * Train 2101, whose recorded deviations the history tests read back.
	 */
	private static IDTreno treno;

	@BeforeAll
	static void apri() throws Exception
	{
		// The corridor and the train below are built on this line, so it must be made first.
		s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-03-31", true).datiComuni("Regionale").linea("L1", 12000, "Alfa", "Beta");
		s.corridoio("Alfa-Beta", "Alfa", "Beta");
		// A 30-minute run, 08:00 to 08:30: 1800 s between departure and arrival.
		treno = s.treno("2101", "Alfa 08:00", "Beta 08:30");
		// Departure deviations at Alfa on days 0, 1 and 2.
		s.registraCircolato(treno, 1, 0, null, 60);
		s.registraCircolato(treno, 2, 0, 60, null);
		s.registraCircolato(treno, 1, 1, null, 120);
		s.registraCircolato(treno, 2, 1, 120, null);
		s.registraCircolato(treno, 1, 2, null, 600);
		s.registraCircolato(treno, 2, 2, 600, null);
	}

	@AfterAll
	static void chiudi() throws Exception
	{
		s.chiudi();
	}

	private static boolean trenoInArea(LayerContenutoOrarioGrafico lc, double x, double y)
	{
		// The selection is emptied before and after the probe, so one probe never sees objects
		// left selected by another.
		lc.clearOggettiSelezionati();
		// A 4x4 rectangle centred on the point; a non-empty result means part of a path lies
		// within 2 pixels of it.
		boolean trovato = !lc.selezionaArea(new Rectangle2D.Double(x - 2, y - 2, 4, 4), false).isEmpty();
		lc.clearOggettiSelezionati();
		return trovato;
	}

	@Test
	void theTrainPathRunsFromItsDepartureToItsArrivalOnTheChart() throws Exception
	{
		// The window opens on these saved values, so they are set before it is built: day 0, from
		// 07:00 for 3 hours.
		Map<String, Object> valori = s.trenoBase.getValoriSalvati("ControlloOrarioGrafico");
		valori.put("Data", new Date(s.trenoBase.datiScenario.dataInizio.getTime()));
		valori.put("OraInizio", "7");
		valori.put("Durata", "3");
		// One-element arrays carry the window and the chart out of the lambda, which can only
		// capture effectively final locals.
		ControlloOrarioGrafico[] cog = new ControlloOrarioGrafico[1];
		OrarioGraficoBase[] caricato = new OrarioGraficoBase[1];
		// As the menu and the load button do, on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			cog[0] = new ControlloOrarioGrafico(s.trenoBase);
			// caricaOrarioGrafico returns the loaded chart; a null chart would fail the next
			// assertion.
			caricato[0] = cog[0].caricaOrarioGrafico();
		});
		try
		{
			OrarioGraficoBase ogb = caricato[0];
			assertNotNull(ogb);
			// Painting once before reading positions, as the screen would.
			SwingUtilities.invokeAndWait(() -> {
				BufferedImage img = new BufferedImage(Math.max(1, ogb.getWidth()), Math.max(1, ogb.getHeight()), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				ogb.paintComponent(g, null, new Dimension(img.getWidth(), img.getHeight()));
				g.dispose();
			});

			LayerContenutoOrarioGrafico lc = ogb.layerOrarioGrafico.layerContenuto;
			// The departure at Alfa and the arrival at Beta are taken from the path the layer
			// draws; if either is missing, the Integer stays null and the subtraction below
			// throws.
			Integer partenza = null, arrivo = null;
			for (DatiPercorso dp : lc.getPercorsi())
			{
				if (dp.idLocalita == s.id("Alfa"))
					partenza = dp.oraPartenza;
				if (dp.idLocalita == s.id("Beta"))
					arrivo = dp.oraArrivo;
			}
			// 08:30 - 08:00 = 1800 s.
			assertEquals(1800, arrivo - partenza);
			AffineTransform at = lc.getTransform();
			// getXSuPannello turns a time in seconds into a panel x through the transform.
			double xPartenza = lc.getXSuPannello(at, partenza);
			double xArrivo = lc.getXSuPannello(at, arrivo);
			// Station y comes in chart space and is transformed to panel pixels, the space
			// selezionaArea works in.
			double yAlfa = at.transform(new Point2D.Double(0, lc.getYLocalita(s.id("Alfa"))), null).getY();
			double yBeta = at.transform(new Point2D.Double(0, lc.getYLocalita(s.id("Beta"))), null).getY();
			assertTrue(xArrivo > xPartenza, "time runs to the right");
			assertTrue(yBeta > yAlfa, "the first station of the corridor is above the second");

			// The two ends of the path, at its departure and its arrival.
			assertTrue(trenoInArea(lc, xPartenza, yAlfa), "the path leaves Alfa at 08:00");
			assertTrue(trenoInArea(lc, xArrivo, yBeta), "the path reaches Beta at 08:30");
			// The midpoint of the two ends lies on the path only if it is drawn as a straight
			// segment.
			assertTrue(trenoInArea(lc, (xPartenza + xArrivo) / 2, (yAlfa + yBeta) / 2), "the path is a straight run in between");
			// Wrong station at the right time and, below, 5400 s after 08:00, that is 09:30, at
			// Beta: neither should hit the path.
			assertFalse(trenoInArea(lc, xArrivo, yAlfa), "the train is not at Alfa at 08:30");
			assertFalse(trenoInArea(lc, lc.getXSuPannello(at, partenza + 5400), yBeta), "nor at Beta at 09:30");
		}
		finally
		{
			// The window is closed in finally on the event thread, even after a failed assertion.
			SwingUtilities.invokeAndWait(cog[0]::close);
		}
	}

	@Test
	void aCorridorOnNoLineIsDrawnWithItsTrainsThoughItHasNoAbsoluteKmPoints() throws Exception
	{
		// Arcs of no line: their stations have no progressive, yet the chart shows absolute km
		// points by default.
		s.linea(null, 8000, "Gamma", "Delta");
		// Gamma and Delta join the shared scenario, so the corridor list now holds Alfa-Beta and
		// Gamma-Delta.
		s.corridoio("Gamma-Delta", "Gamma", "Delta");
		// A 20-minute run from 08:00 on the new stations.
		s.treno("2201", "Gamma 08:00", "Delta 08:20");
		Map<String, Object> valori = s.trenoBase.getValoriSalvati("ControlloOrarioGrafico");
		valori.put("Data", new Date(s.trenoBase.datiScenario.dataInizio.getTime()));
		valori.put("OraInizio", "7");
		valori.put("Durata", "3");
		ControlloOrarioGrafico[] cog = new ControlloOrarioGrafico[1];
		OrarioGraficoBase[] caricato = new OrarioGraficoBase[1];
		SwingUtilities.invokeAndWait(() -> {
			cog[0] = new ControlloOrarioGrafico(s.trenoBase);
			// The predicate checks the size before reading element 1, so lists with fewer than two
			// entries are skipped; the corridor list is the one whose second entry is Gamma-Delta.
			JList<?> corridoi = ScenarioDiProva.componente(cog[0], JList.class, l -> l.getModel().getSize() > 1 && "Gamma-Delta".equals(l.getModel().getElementAt(1)));
			corridoi.setSelectedValue("Gamma-Delta", false);
			// The chart is loaded after the selection, so it shows Gamma-Delta.
			caricato[0] = cog[0].caricaOrarioGrafico();
		});
		try
		{
			OrarioGraficoBase ogb = caricato[0];
			SwingUtilities.invokeAndWait(() -> {
				BufferedImage img = new BufferedImage(Math.max(1, ogb.getWidth()), Math.max(1, ogb.getHeight()), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				ogb.paintComponent(g, null, new Dimension(img.getWidth(), img.getHeight()));
				g.dispose();
			});
			LayerContenutoOrarioGrafico lc = ogb.layerOrarioGrafico.layerContenuto;
			AffineTransform at = lc.getTransform();
			double yGamma = at.transform(new Point2D.Double(0, lc.getYLocalita(s.id("Gamma"))), null).getY();
			// Day 0 at 08:00 needs no day offset; a hit at Gamma proves the path is placed though
			// its stations have no progressive.
			assertTrue(trenoInArea(lc, lc.getXSuPannello(at, ScenarioDiProva.ore(8, 0)), yGamma), "the path leaves Gamma at 08:00");
		}
		finally
		{
			SwingUtilities.invokeAndWait(cog[0]::close);
		}
	}

	@Test
	void clearingTheMinimumRunningTimeOfAnArcRemovesItFromTheTrain() throws Exception
	{
		// A separate train, so the minimum set below does not touch 2101.
		IDTreno t = s.treno("2103", "Alfa 09:00", "Beta 09:30");
		// A minimum running time of 1500 s (25 minutes) on the first arc, the one the editor below
		// is opened on with index 1.
		s.io.getTreni().setTDPMinimo(t, 1, 1500, true);
		s.salva();
		// As a right click on the path between Alfa and Beta opens it.
		GraphicalRunningTimeEditor editor = ScenarioDiProva.chiama(() -> new GraphicalRunningTimeEditor(s.trenoBase, t, 1, s.tipoCodice));
		// The field is found by its text, so it is the one showing the 1500 just saved.
		JTextField minimo = ScenarioDiProva.componente(editor, JTextField.class, f -> "1500".equals(f.getText()));
		assertNotNull(minimo);
		// The user empties the field and presses Enter; on this thread, which owns the engine as
		// the event thread owns it in the program.
		minimo.setText("");
		// postActionEvent fires the field's action as Enter would.
		minimo.postActionEvent();
		// The first path element holds the arc data of Alfa-Beta; null there means the minimum was
		// removed, not set to zero.
		assertNull(s.io.getTreni().getPercorso(t).get(0).datiPercorsoArco.tempoPercorrenzaMinimo);
		// The editor may close itself after the action; it is closed here only if it is still
		// displayable.
		if (editor.isDisplayable())
		{
			SwingUtilities.invokeAndWait(editor::close);
		}
	}

	@Test
	void aDwellTypedAtTheFirstStopKeepsItsStopType() throws Exception
	{
		// A border station keeps both times of a train that starts there: 09:55 and 10:00.
		DatiLocalita alfa = s.io.getInfrastruttura().mapLocalita().get(s.id("Alfa"));
		// Changed on the infrastructure data itself, so it is reset in finally for the tests that
		// follow.
		alfa.stazioneDiConfine = true;
		try
		{
			// The train stands at Alfa from 09:55 to 10:00 and reaches Beta at 10:30.
			IDTreno t = s.treno("2105", null, s.id("Alfa"), ScenarioDiProva.ore(9, 55), ScenarioDiProva.ore(10, 0), s.id("Beta"), ScenarioDiProva.ore(10, 30), -1);
			// The stop type is taken before the edit, to compare after it.
			TipoPassaggio tipo = s.io.getTreni().getPercorso(t).get(0).tipoPassaggio;
			// As a right click on its stop at Alfa opens it; the stop type cannot be chosen there.
			GraphicalStopTimeEditor editor = ScenarioDiProva.chiama(() -> new GraphicalStopTimeEditor(s.trenoBase, t, 1, s.tipoCodice));
			// The dwell field is the enabled one still empty.
			JTextField sosta = ScenarioDiProva.componente(editor, JTextField.class, f -> f.isEnabled() && f.getText().isEmpty());
			sosta.setText("60");
			sosta.postActionEvent();
			// Typing a dwell must leave the stop type of the first stop as it was.
			assertEquals(tipo, s.io.getTreni().getPercorso(t).get(0).tipoPassaggio);
			if (editor.isDisplayable())
			{
				SwingUtilities.invokeAndWait(editor::close);
			}
		}
		finally
		{
			alfa.stazioneDiConfine = false;
		}
	}

	@Test
	void theHistoryReadsTheRecordedDeviationsOfTheChosenDaysOnly()
	{
		// A connector on the scenario's own connection and id, so it reads the rows
		// registraCircolato wrote.
		DBConnector con = new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario);
		// Only days 0 and 2 are asked for; day 1's 120 must not be returned.
		Set<ElementoPercorsoLocalitaRelativo> letti = con.leggiCircolatoTreno(treno, 1, Set.of(0, 2));
		TreeSet<Integer> giornate = new TreeSet<>();
		for (ElementoPercorsoLocalitaRelativo e : letti)
		{
			giornate.add(e.giornata);
			// Day 0 gave 60 and day 2 gave 600; any other value means a row of another day or
			// field was read.
			assertEquals(e.giornata == 0 ? 60 : 600, e.differenzaUscita.intValue());
		}
		// Both asked days are present, and only they.
		assertEquals(Set.of(0, 2), giornate);
		// The overload without the second argument, for day 1 alone: one element, with day 1's
		// 120.
		Set<ElementoPercorsoLocalitaRelativo> giorno1 = con.leggiCircolatoTreno(treno, Set.of(1));
		assertEquals(1, giorno1.size(), "the departure from Alfa, the one passage on an arc");
		assertEquals(120, giorno1.iterator().next().differenzaUscita.intValue());
	}

	@Test
	void theHistoryDrawsTheMedianDeviationOfThePeriod() throws Exception
	{
		// The history window reads a period as well as a day: DataInizio at day 0 and DataFine at
		// day 2.
		Map<String, Object> valori = s.trenoBase.getValoriSalvati("ControlloStoricoTracce");
		valori.put("Data", new Date(s.trenoBase.datiScenario.dataInizio.getTime()));
		valori.put("DataInizio", new Date(s.trenoBase.datiScenario.dataInizio.getTime()));
		valori.put("DataFine", s.trenoBase.datiScenario.dataDaGiornata(2));
		valori.put("OraInizio", "7");
		valori.put("Durata", "3");
		ControlloStoricoTracce[] cst = new ControlloStoricoTracce[1];
		StoricoTracce[] caricato = new StoricoTracce[1];
		SwingUtilities.invokeAndWait(() -> {
			cst[0] = new ControlloStoricoTracce(s.trenoBase);
			caricato[0] = cst[0].caricaStoricoTracce();
		});
		try
		{
			StoricoTracce st = caricato[0];
			assertNotNull(st);
			// Days 0 to 2 inclusive: three days.
			assertEquals(Set.of(0, 1, 2), st.getListaGiorni());
			LayerContenutoStoricoTracce lcst = (LayerContenutoStoricoTracce) st.layerOrarioGrafico.layerContenuto;
			// Departures from Alfa 60, 120 and 600 late: the median is the second.
			assertEquals(120, lcst.medianeDaDisegnare.get(treno).get(1).differenzaIngresso.intValue());
		}
		finally
		{
			SwingUtilities.invokeAndWait(cst[0]::close);
		}
	}
}
