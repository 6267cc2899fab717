package com.cymelia.layoutStazione;

import com.cymelia.strutture.DatiBinario;

import java.util.ResourceBundle;

/**
 * Sets, in the code type shown, the name of the signal at the left end of the selected track; an
 * empty name removes the signal.
 */
public class JDialogDescrizioneSegnaleSxBinario extends DialogTestoBinario
{
	public JDialogDescrizioneSegnaleSxBinario(LayoutStazione parent, boolean modal, ResourceBundle testi)
	{
		super(parent, modal, testi, testi.getString("LayoutStazione.impostaDescrizioneSegnaleSinistro"), parent.layoutStazionePanel.getDescrizioneSegnaleSxBinarioCorrente());
	}

	@Override
	boolean isTestoAccettabile(String testo)
	{
		// Accepted only while a track is selected; the text itself is not checked, since an empty
		// name is how the signal is removed.
		return layoutStazione.layoutStazionePanel.oggettoSelezionato instanceof DatiBinario;
	}

	@Override
	void applica(String testo)
	{
		LayoutStazionePanel panel = layoutStazione.layoutStazionePanel;
		panel.impostaDescrizioneSegnaleSxBinario(testo);
		// The cast holds only while the selection is still a track, as isTestoAccettabile
		// required.
		panel.aggiornaEtichettaBinario((DatiBinario) panel.oggettoSelezionato, false);
		panel.repaint();
	}
}
