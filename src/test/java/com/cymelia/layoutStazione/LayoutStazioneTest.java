package com.cymelia.layoutStazione;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.orarioGrafico.ScenarioGrafici;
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
 * The station layout editor on the scenario of ScenarioGrafici: adding a track to the station
 * shown, with the naming rules of the station, and copying a layout through the clipboard.
 */
class LayoutStazioneTest
{
	private static ScenarioGrafici s;

	@BeforeAll
	static void apri() throws Exception
	{
		s = ScenarioGrafici.apri();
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
			SwingUtilities.invokeAndWait(() -> {
				ls.setVisible(true);
				ls.setTipoCodiceELocalita(tipoCodice, s.alfa.idLocalita);
			});
			SwingUtilities.invokeAndWait(() -> new JDialogNuovoBinarioStazione(ls, false, ls.testi).applica("I"));
			Collection<DatiBinario> binari = s.io.getInfrastruttura().getBinariStazione(s.alfa.idLocalita).values();
			assertEquals(1, binari.size());
			DatiBinario db = binari.iterator().next();
			for (IDatiTipoCodice dtc : s.io.getDatiComuni().getDatiTipiCodice().getTipiCodice())
				assertEquals("I", db.getDescrizione(dtc));
			assertTrue(s.io.getInfrastruttura().getBinariStazione(s.beta.idLocalita).isEmpty());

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
		cm.setScenarioELocalita("Scenario grafici", s.alfa.idLocalita);
		Map.Entry<String, Integer> copiato = new ClipboardManager(clipboard).getScenarioELocalita();
		assertEquals("Scenario grafici", copiato.getKey());
		assertEquals(s.alfa.idLocalita, copiato.getValue().intValue());

		clipboard.setContents(new StringSelection("Scenario grafici\n" + s.alfa.idLocalita), null);
		assertNull(cm.getScenarioELocalita(), "text copied from elsewhere");
	}
}
