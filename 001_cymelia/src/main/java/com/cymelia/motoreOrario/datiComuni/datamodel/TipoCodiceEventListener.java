/*
 * Callbacks for when a code type is removed or its mandatory flag changes; each returns a boolean.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.EventListener;

public interface TipoCodiceEventListener extends EventListener {
	public boolean tipoCodiceRimosso(IDatiTipoCodice tipoCodice);

	public boolean tipoCodiceObbligatorioChanged(IDatiTipoCodice tipoCodice);
}
