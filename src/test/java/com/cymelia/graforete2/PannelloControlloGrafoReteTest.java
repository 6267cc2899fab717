/*
 * Reads a UIC 405 capacity file into per-arc capacity and train maps and a set of main localities,
 * and checks the colours an arc paints when selected or coloured by its arc type. The scenario, a
 * single line between Alfa and Beta, is opened once for the class and shared by both tests. The
 * second test shows the network graph, waits for its panel to be laid out, and draws the arc onto
 * an offscreen image to inspect its pixels.
 */
package com.cymelia.graforete2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.grafica.Defaults;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The UIC 405 capacity layers of the network graph: a capacity file as the UIC 405 window writes
 * it, read by the control panel of the graph onto the arcs and localities of the scenario of
 * ScenarioDiProva.
 */
class PannelloControlloGrafoReteTest
{
	private static ScenarioDiProva s;

	@BeforeAll
	static void apri() throws Exception
	{
		s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-03-31", true).datiComuni("Regionale").linea("L1", 12000, "Alfa", "Beta");
	}

	@AfterAll
	static void chiudi() throws Exception
	{
		s.chiudi();
	}

	@Test
	void aCapacityFileGivesTheCapacityAndTrainsOfEachArcItNames() throws Exception
	{
		File file = Files.createTempFile("uic405", ".csv").toFile();
		Files.write(file.toPath(), List.of(
				"info;name;Morning peak",
				"info;startHour;7",
				"info;duration;2",
				"info;peak;true",
				"info;singleTrackBuffer;1.5",
				"info;doubleTrackBuffer;1",
				"info;sectionMargin;0.2",
				"info;date;1704067200000",
				"info;schematicNetworkFile;rete",
				"edge;Alfa-Beta;8.5;6",
				"edge;Beta-Alfa;8.5;null",
				"edge;Gamma-Delta;4.0;1",
				"node;Beta"), StandardCharsets.UTF_8);
		Map<Integer, Float> capacita = new HashMap<>();
		Map<Integer, Integer> treni = new HashMap<>();
		Set<Integer> principali = new HashSet<>();
		// The call fills the three maps, keyed by arc id or locality id, and returns the info
		// lines in the result object.
		LayerUIC405Info info = PannelloControlloGrafoRete.leggiFileUIC405(file, s.io, capacita, treni, principali);

		assertEquals("Morning peak", info.getName());
		assertEquals(7, info.getStartHour());
		assertEquals(2, info.getDuration());
		assertEquals(1.5, info.getSingleTrackBuffer());
		assertEquals("rete", info.getSchematicNetworkFileName());
		// Worked: "8.5" becomes 8.5f for both Alfa-Beta and Beta-Alfa, while Gamma-Delta names no
		// arc of the scenario and appears in neither map.
		assertEquals(Map.of(s.arco("Alfa", "Beta").idArco, 8.5f, s.arco("Beta", "Alfa").idArco, 8.5f), capacita, "the unknown arc Gamma-Delta is left out");
		// A trains field of "null", as on Beta-Alfa, is read as 0 trains.
		assertEquals(Map.of(s.arco("Alfa", "Beta").idArco, 6, s.arco("Beta", "Alfa").idArco, 0), treni);
		assertEquals(Set.of(s.id("Beta")), principali);
	}

	@Test
	void aSelectedArcAndAnArcColouredByItsTypeHideTheirPlainColour() throws Exception
	{
		GrafoRete grafo = ScenarioDiProva.chiama(() -> new GrafoRete(s.trenoBase));
		ScenarioDiProva.esegui(() -> {
			grafo.setSize(800, 600);
			grafo.setVisible(true);
		});
		// The test waits until the network panel has a width, so the graph is laid out before the
		// arc is drawn.
		ScenarioDiProva.aspetta(() -> grafo.pannelloRete.getWidth() > 0);
		ArcoInfrastruttura arco = grafo.getLayerInfrastruttura().mapArchiInfrastruttura.get(s.arco("Alfa", "Beta").idArco);
		int semplice = 0xff141414;
		try {
			Set<Integer> selezionato = colori(arco, Defaults.TipoRappresentazione.SELEZIONATO);
			assertTrue(selezionato.contains(Defaults.coloreArcoSelezionato.getRGB()), selezionato.toString());
			assertFalse(selezionato.contains(semplice), selezionato.toString());
			grafo.getLayerInfrastruttura().setColoriArchi(LayerInfrastruttura.TipoColoreArchi.COLORI_TIPO_ARCO);
			assertFalse(colori(arco, Defaults.TipoRappresentazione.STANDARD).contains(semplice));
		} finally {
			// The graph is disposed in finally, so it goes even when an assertion fails.
			ScenarioDiProva.esegui(grafo::dispose);
		}
	}

	private static Set<Integer> colori(ArcoInfrastruttura arco, Defaults.TipoRappresentazione tipo) throws Exception
	{
		BufferedImage immagine = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
		// The arc draws itself onto a new transparent image, and every pixel of the 800 by 600
		// area goes into the set; untouched pixels stay 0, so the set holds 0 besides the colours
		// painted.
		ScenarioDiProva.esegui(() -> arco.disegna(immagine.createGraphics(), tipo));
		Set<Integer> colori = new HashSet<>();
		for (int x = 0; x < immagine.getWidth(); x++)
			for (int y = 0; y < immagine.getHeight(); y++)
				colori.add(immagine.getRGB(x, y));
		return colori;
	}
}
