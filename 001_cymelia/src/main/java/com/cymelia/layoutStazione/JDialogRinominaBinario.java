package com.cymelia.layoutStazione;

import com.cymelia.strutture.DatiBinario;

import java.util.ResourceBundle;

/**
 * Renames the selected track in the code type shown; the name must be acceptable to the station
 * (see LayoutStazione.nomeBinarioCorretto). The code types in which the track has no name get
 * this one.
 */
public class JDialogRinominaBinario extends DialogTestoBinario
{
	public JDialogRinominaBinario(LayoutStazione parent, boolean modal, ResourceBundle testi)
	{
		super(parent, modal, testi, testi.getString("LayoutStazione.rinominaBinario"), parent.layoutStazionePanel.getNomeBinarioCorrente());
	}

	@Override
	boolean isTestoAccettabile(String testo)
	{
		// An empty name is refused here, whereas in the signal dialogs an empty text removes the
		// signal.
		return !testo.isEmpty() && layoutStazione.nomeBinarioCorretto(testo);
	}

	@Override
	void applica(String testo)
	{
		LayoutStazionePanel panel = layoutStazione.layoutStazionePanel;
		panel.rinominaBinario(testo);
		// Names are filled in and listeners notified only while a track is selected; otherwise
		// only rinominaBinario runs.
		if (panel.oggettoSelezionato instanceof DatiBinario)
		{
			DatiBinario db = (DatiBinario) panel.oggettoSelezionato;
			panel.sistemaNomiBinario(db);
			panel.notificaBinarioModificato(db);
		}
	}
}
