package com.cymelia.layoutStazione;

import com.cymelia.strutture.DatiBinario;

import java.util.ResourceBundle;

/**
 * Adds a track, named in the code type shown, below the tracks of the station on display; the
 * name must be acceptable to the station and differ from the name of every track, the selected
 * one included. The code types in which it has no name get this one.
 */
public class JDialogNuovoBinarioStazione extends DialogTestoBinario
{
	public JDialogNuovoBinarioStazione(LayoutStazione parent, boolean modal, ResourceBundle testi)
	{
		super(parent, modal, testi, testi.getString("LayoutStazione.aggiungiBinario"), "");
	}

	@Override
	boolean isTestoAccettabile(String testo)
	{
		String corrente = layoutStazione.layoutStazionePanel.getNomeBinarioCorrente();
		// The name is compared, ignoring case, with the selected track's name, which is null when
		// no track is selected.
		return !testo.isEmpty() && layoutStazione.nomeBinarioCorretto(testo) && (corrente == null || !corrente.equalsIgnoreCase(testo));
	}

	@Override
	void applica(String testo)
	{
		LayoutStazionePanel panel = layoutStazione.layoutStazionePanel;
		DatiBinario db = panel.aggiungiBinario(testo);
		// The names for the other code types are filled in before the notification, so listeners
		// see the new track with all its names.
		panel.sistemaNomiBinario(db);
		panel.notificaBinarioModificato(db);
		layoutStazione.aggiornaTabellaDatiBinario();
	}
}
