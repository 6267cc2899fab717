/*
 * Tests the station layout editor on one shared scenario, built once before all tests and closed
 * after them: one line between Alfa and Beta, a corridor and one train. The first test shows the
 * editor for Alfa on the event thread and applies the new-track dialog with the name I. It then
 * checks that the stored track is only on Alfa, that it carries that name under every code type,
 * and how the dialog judges further names. The second writes a scenario and locality to a private
 * clipboard through one manager, reads them back through another, and checks that plain text with
 * the same content is refused.
 */
package com.cymelia.layoutStazione;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.Collection;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The station layout editor on the scenario of ScenarioDiProva: adding a track to the station
 * shown, with the naming rules of the station, and copying a layout through the clipboard.
 */
class LayoutStazioneTest
{
	/**
	 * Shared by both tests; the track the first test adds stays on Alfa for the rest of the class,
	 * since nothing removes it.
	 */
	private static ScenarioDiProva s;
	private static IDTreno treno;

	@BeforeAll
	static void apri() throws Exception
	{
		// Each call returns the scenario, so the common data of category Regionale and then line
		// L1 through Alfa and Beta are added in this order.
		s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-03-31", true).datiComuni("Regionale").linea("L1", 12000, "Alfa", "Beta");
		s.corridoio("Alfa-Beta", "Alfa", "Beta");
		treno = s.treno("2101", "Alfa 08:00", "Beta 08:30");
	}

	@AfterAll
	static void chiudi() throws Exception
	{
		s.chiudi();
	}

	@Test
	void aNewTrackIsAddedToTheStationShownWithItsNameInEveryCodeType() throws Exception
	{
		LayoutStazione ls = new LayoutStazione(s.trenoBase);
		try
		{
			IDatiTipoCodice tipoCodice = s.io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
			// Showing the editor and choosing the code type and station both run on the event
			// thread, and invokeAndWait returns only when they are done, so the dialog built next
			// sees Alfa as the station shown.
			SwingUtilities.invokeAndWait(() -> {
				ls.setVisible(true);
				ls.setTipoCodiceELocalita(tipoCodice, s.id("Alfa"));
			});
			// applica adds the track to the station the editor shows; the lines after it read the
			// result from the infrastructure of s.io, not from the editor.
			SwingUtilities.invokeAndWait(() -> new JDialogNuovoBinarioStazione(ls, false, ls.testi).applica("I"));
			Collection<DatiBinario> binari = s.io.getInfrastruttura().getBinariStazione(s.id("Alfa")).values();
			assertEquals(1, binari.size());
			DatiBinario db = binari.iterator().next();
			// Every code type must carry the name given to the dialog, not only the mandatory
			// default one used to open the editor.
			for (IDatiTipoCodice dtc : s.io.getDatiComuni().getDatiTipiCodice().getTipiCodice())
				assertEquals("I", db.getDescrizione(dtc));
			assertTrue(s.io.getInfrastruttura().getBinariStazione(s.id("Beta")).isEmpty());

			JDialogNuovoBinarioStazione altro = new JDialogNuovoBinarioStazione(ls, false, ls.testi);
			assertFalse(altro.isTestoAccettabile("i"), "a name already used, whatever its case");
			assertFalse(altro.isTestoAccettabile("II,III"), "a name with a comma");
			assertTrue(altro.isTestoAccettabile("II"));
			altro.dispose();
		}
		finally
		{
			// Saved, as the save button does, on the event thread that made the change.
			SwingUtilities.invokeAndWait(() -> {
				ls.save();
				ls.close();
			});
		}
	}

	@Test
	void aCopiedLayoutIsReadBackFromTheClipboardAndNothingElseIs()
	{
		Clipboard clipboard = new Clipboard("test");
		ClipboardManager cm = new ClipboardManager(clipboard);
		cm.setScenarioELocalita("Scenario grafici", s.id("Alfa"));
		Map.Entry<String, Integer> copiato = new ClipboardManager(clipboard).getScenarioELocalita();
		assertEquals("Scenario grafici", copiato.getKey());
		assertEquals(s.id("Alfa"), copiato.getValue().intValue());

		clipboard.setContents(new StringSelection("Scenario grafici\n" + s.id("Alfa")), null);
		assertNull(cm.getScenarioELocalita(), "text copied from elsewhere");
	}
}
