package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.DescrizioniTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.util.Map;
import java.util.UUID;

/**
 * Una linea ferroviaria.
 */
public class DatiLinea extends DescrizioniTipiCodice implements IDatiLinea {

	private int	idLinea;
	private String uuid;

	private IDatiTipoCodice sortTipoCodice;

	private boolean nuovo;

	public boolean modificato = false;

	private final ISegnalazioneModifiche segnalazioneModifiche;

	/**
	 * Ctor
	 * @param tipoCodice tipo di codice usato
	 * @param descrizione descrizione iniziale della linea
	 * @param segnalazioneModifiche
	 * @param nuovo
	 */
	private DatiLinea(IDatiTipoCodice tipoCodice, String descrizione, ISegnalazioneModifiche segnalazioneModifiche, boolean nuovo) {
		// Sets the description for a single code type, which also becomes the sort key.
		this.segnalazioneModifiche = segnalazioneModifiche;
		mappaDescrizioniPriv.put (tipoCodice, descrizione);
		mappaDescrizioniPrivOld.put (tipoCodice.getID(), descrizione);
		this.nuovo = nuovo;

		this.sortTipoCodice = tipoCodice;
	}	

	/**
	 * Ctor
	 * @param idLinea
	 * @param uuid
	 * @param mappaDescrizioni
	 * @param segnalazioneModifiche
	 * @param nuovo
	 */
	public DatiLinea(int idLinea, String uuid, Map<IDatiTipoCodice, String> mappaDescrizioni, ISegnalazioneModifiche segnalazioneModifiche, boolean nuovo) {
		this.idLinea = idLinea;
		this.uuid = uuid;

		for (Map.Entry<IDatiTipoCodice, String> etcs : mappaDescrizioni.entrySet()) {
			mappaDescrizioniPriv.put (etcs.getKey(), etcs.getValue());
			mappaDescrizioniPrivOld.put (etcs.getKey().getID(), etcs.getValue());
		}
		this.segnalazioneModifiche = segnalazioneModifiche;
		this.nuovo = nuovo;
	}

	/**
	 * Metodo "fabbrica".
	 * @param tipoCodice tipo di codice passato
	 * @param descrizione descrizione iniziale della linea
	 * @param id
	 * @param enforcer
	 * @param segnalazioneModifiche
	 * @return null se enforcer != null e enforcer.checkEnforcement fallisce
	 */
	public final static DatiLinea creaNuovo (IDatiTipoCodice tipoCodice, String descrizione, int id, NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche) {
		// Null or empty descriptions are rejected before the enforcer is asked.
		if (descrizione == null) {
			throw new IllegalArgumentException ("Descrizione non può essere null");
		}
		if (descrizione.isEmpty()) {
			throw new IllegalArgumentException ("Descrizione non può essere vuoto");
		}
		final DatiLinea nuovo = new DatiLinea (tipoCodice, descrizione, segnalazioneModifiche, true);
		if (enforcer != null) {
			// The enforcer checks the line before id, uuid and enforcer are assigned, so the
			// checked object has no id yet.
			if (!enforcer.checkEnforcement(nuovo)) {
				return null;
			}
		}
		nuovo.idLinea = id;
		// Every line created here gets a fresh random UUID and starts out as modified.
		nuovo.uuid = UUID.randomUUID().toString();
		nuovo.setEnforcer (enforcer);
		nuovo.modificato = true;
		return nuovo;
	}

	@Override
	public int getID() {
		return idLinea;
	}

	@Override
	public String getUUID () {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	@Override
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public boolean isNuovo() {
		return nuovo;
	}

	public void setNonNuovo() {
		nuovo = false;
	}

	/**
	 * @param sortTipoCodice the sortTipoCodice to set
	 */
	public void setSortTipoCodice (IDatiTipoCodice sortTipoCodice) {
		this.sortTipoCodice = sortTipoCodice;
	}


	@Override
	public int compareTo (IDatiLinea dl) {
		// Without a sort code type, lines are ordered by id, subtracted and so open to overflow
		// for extreme ids.
		if (sortTipoCodice == null) {
			return getID() - dl.getID();
		} else {
			try {
				return getDescrizione(sortTipoCodice).compareTo(dl.getDescrizione(sortTipoCodice));
			} catch (Throwable t) {
				return 1;
			}
		}
	}


	@Override
	protected void modificato() {
		// Marks the line itself modified first, then notifies the listener if one was given.
		modificato = true;
		if (segnalazioneModifiche != null) {
			segnalazioneModifiche.datiComuniModificati(false);
		}
	}

	/**
	 * @return the modificato
	 */
	public boolean isModificato () {
		return modificato;
	}
}
