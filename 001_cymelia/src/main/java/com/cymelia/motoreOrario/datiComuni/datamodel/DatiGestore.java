/*
 * Holds one infrastructure manager or train operator entry: its ID, the IM and TOC roles, a
 * display colour and multilingual descriptions inherited from DescrizioniTipiCodice. Setters flag
 * the object as modified and notify ISegnalazioneModifiche. Dropping a role is refused while the
 * shared InterfacciaOrario still assigns this gestore to a location, arc, train or family.
 * Factories build new instances flagged new and modified, returning null when the enforcer rejects
 * them; equality, hashing and ordering depend only on the ID.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class DatiGestore extends DescrizioniTipiCodice implements IDatiGestore {

	private int									idGestore;
	private boolean								isIM;
	private boolean								isTOC;
	private Color								colore;
	private boolean								nuovo;
	/** è stato modificato */
	public boolean								modificato;
	private final ISegnalazioneModifiche		segnalazioneModifiche;
	private InterfacciaOrario					interfacciaOrario;

	public DatiGestore(int idGestore, boolean isIM, boolean isTOC, Color colore, Map<IDatiTipoCodice, String> mappaDescrizioni
			, ISegnalazioneModifiche segnalazioneModifiche
			, InterfacciaOrario io, boolean nuovo) {
		this.modificato = false;
		this.idGestore = idGestore;
		this.isIM = isIM;
		this.isTOC = isTOC;
		// A null colour is stored as black, so getColore never returns null.
		if (colore == null) {
			this.colore = Color.black;
		} else {
			this.colore = colore;
		}
		// Entries are copied into the inherited map; the caller's map is not kept.
		this.mappaDescrizioniPriv.putAll(mappaDescrizioni);
		this.segnalazioneModifiche = segnalazioneModifiche;
		this.nuovo = nuovo;
		this.interfacciaOrario = io;
	}

	public final static DatiGestore creaNuovo(int id, boolean isIM, boolean isTOC, Color colore
			, ISegnalazioneModifiche segnalazioneModifiche, InterfacciaOrario io, NomeUnivocoTipiCodiceEnforcer enforcer) {
		final Map<IDatiTipoCodice, String> mapD = new HashMap<>();
		final DatiGestore nuovo = new DatiGestore(id, isIM, isTOC, colore, mapD, segnalazioneModifiche, io, true);
		// The enforcer check runs before setEnforcer; with a null enforcer both steps are skipped
		// and the instance is always returned.
		if (enforcer != null && !enforcer.checkEnforcement(nuovo)) {
			return null;
		}
		nuovo.setEnforcer(enforcer);
		nuovo.modificato = true;
		return nuovo;
	}

	public final static DatiGestore creaNuovo(IDatiTipoCodice tipoCodice, String descrizione, int id, boolean isIM, boolean isTOC, Color colore
			, ISegnalazioneModifiche segnalazioneModifiche, InterfacciaOrario io, NomeUnivocoTipiCodiceEnforcer enforcer) {
		// Null and empty descriptions throw instead of returning null.
		if (descrizione == null) {
			throw new IllegalArgumentException("Descrizione non può essere null");
		} else if (descrizione.isEmpty()) {
			throw new IllegalArgumentException("Descrizione non può essere vuoto");
		}
		final Map<IDatiTipoCodice, String> mapD = new HashMap<>();
		mapD.put(tipoCodice, descrizione);
		final DatiGestore nuovo = new DatiGestore(id, isIM, isTOC, colore, mapD, segnalazioneModifiche, io, true);
		if (enforcer != null && !enforcer.checkEnforcement(nuovo)) {
			return null;
		}
		nuovo.setEnforcer(enforcer);
		nuovo.modificato = true;
		return nuovo;
	}

	@Override
	public int getID() {
		return this.idGestore;
	}

	public void setID(int id) {
		this.idGestore = id;
	}

	@Override
	public boolean isTOC() {
		return this.isTOC;
	}

	@Override
	public boolean isIM() {
		return this.isIM;
	}

	@Override
	public Color getColore() {
		return this.colore;
	}

	@Override
	public boolean setIM(boolean b) {
		// Setting IM to true is always accepted; clearing it fails with false if any location or
		// arc in the infrastructure has this gestore's ID.
		if (!b) {
			// controllo se è IM di qualcosa
			for (DatiLocalita dl : this.interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
				if (dl.idGestore == this.idGestore) {
					return false;
				}
			}
			for (DatiArco da : this.interfacciaOrario.getInfrastruttura().mapArchi().values()) {
				if (da.idGestore == this.idGestore) {
					return false;
				}
			}
		}
		this.isIM = b;
		this.modificato();
		return true;
	}

	@Override
	public boolean setTOC(boolean b) {
		// Clearing TOC fails if any train or family names this gestore; a null gestore on a train
		// or family never blocks it.
		if (!b) {
			// controllo se è TOC di qualcosa
			for (IDTreno idT : this.interfacciaOrario.getTreni().getListaIDTreni()) {
				final Integer idG = this.interfacciaOrario.getTreni().getGestoreTreno(idT);
				if (idG != null && idG == this.idGestore) {
					return false;
				}
			}
			for (Integer idF : this.interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
				final Integer idG = this.interfacciaOrario.getFamiglie().getGestoreFamiglia(idF);
				if (idG != null && idG == this.idGestore) {
					return false;
				}
			}
		}
		this.isTOC = b;
		this.modificato();
		return true;
	}

	@Override
	public void setColore(Color c) {
		if (c == null) {
			this.colore = Color.black;
		} else {
			this.colore = c;
		}
		this.modificato();
	}

	@Override
	protected void modificato() {
		this.modificato = true;
		if (this.segnalazioneModifiche != null) {
			this.segnalazioneModifiche.datiComuniModificati(false);
		}
	}

	public boolean isModificato() {
		return this.modificato;
	}

	@Override
	public int compareTo(IDatiGestore o) {
		// Any other IDatiGestore implementation is placed after this one, since the result is -1
		// whichever the other object is.
		if (! (o instanceof DatiGestore)) {
			return -1;
		} else if (this.idGestore < ((DatiGestore)o).idGestore) {
			return -1;
		} else if (this.idGestore > ((DatiGestore)o).idGestore) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final DatiGestore other = (DatiGestore) obj;
		// Only the ID is compared; role, colour and descriptions do not matter.
		return this.idGestore == other.idGestore;
	}

	@Override
	public int hashCode() {
		// For ID 5 the hash is 17 * 3 + 5 = 56.
		int hash = 3;
		hash = 17 * hash + this.idGestore;
		return hash;
	}

	/**
	 * True for instances made by creaNuovo until setNonNuovo is called.
	 */
	public boolean isNuovo() {
		return this.nuovo;
	}

	public void setNonNuovo() {
		this.nuovo = false;
	}

}
