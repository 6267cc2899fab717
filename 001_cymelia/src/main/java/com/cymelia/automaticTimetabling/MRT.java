/*
 * Holds one MRT value for a key made of an arc id, a composition id, the passage type at each end
 * and the optional track id at each end. The six key fields are final, and only they take part in
 * equals and hashCode. The mutable mrt value is left out of both, so two objects with the same key
 * and different values are equal. getDescrizione resolves every id into a readable name through
 * InterfacciaOrario, while toString prints the raw ids.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.TipoPassaggio;

import java.util.Objects;

/**
 * Valore MRT di una composizione su un arco, distinto per tipo di passaggio e
 * binari di provenienza/destinazione
 *
 */
public class MRT {

	private final int idArco;
	private final int idComposizione;
	private final TipoPassaggio daTipoPassaggio;
	private final TipoPassaggio aTipoPassaggio;
	/**
	 * May be null, meaning no origin track; null is a valid key value and is printed as the text
	 * "null".
	 */
	private final Integer idBinarioProvenienza;
	private final Integer idBinarioDestinazione;
	/**
	 * The only field that can change after construction; because it is outside equals and
	 * hashCode, changing it leaves the object's identity in sets and lists unchanged.
	 */
	private int mrt;

	public MRT(int idArco, int idComposizione, TipoPassaggio daTipoPassaggio, TipoPassaggio aTipoPassaggio, Integer idBinarioProvenienza, Integer idBinarioDestinazione, int mrt) {
		this.idArco = idArco;
		this.idComposizione = idComposizione;
		this.daTipoPassaggio = daTipoPassaggio;
		this.aTipoPassaggio = aTipoPassaggio;
		this.idBinarioProvenienza = idBinarioProvenienza;
		this.idBinarioDestinazione = idBinarioDestinazione;
		this.mrt = mrt;
	}

	/**
	 * Looks up the arc, then the names of its two localities. It finds the composition by a linear
	 * scan of the serial-ordered list, and findFirst().get() throws if no composition has this id.
	 * Track names are read in the default mandatory code type.
	 */
	public String getDescrizione(InterfacciaOrario io) {
		DatiArco da = io.getInfrastruttura().mapArchi().get(idArco);
		return "idArco = " + idArco + " (from " + io.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getDescrizioneDefault() + " to " +
				io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getDescrizioneDefault() + "), trainset = " +
				io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().filter(c -> c.getID() == idComposizione).findFirst().get().getDescrizioneDefault() +
				", daTipoPassaggio = " + daTipoPassaggio + ", aTipoPassaggio = " + aTipoPassaggio + ", idBinarioProvenienza = " +
				(idBinarioProvenienza == null ? "null" : io.getInfrastruttura().getNomeBinarioStazione(da.idLocalitaProvenienza, idBinarioProvenienza, io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID())) +
				", idBinarioDestinazione = " + (idBinarioDestinazione == null ? "null" : io.getInfrastruttura().getNomeBinarioStazione(da.idLocalitaDestinazione, idBinarioDestinazione, io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID())) + ", mrt = " + mrt;
	}

	@Override
	public int hashCode() {
		// Seed 7 and multiplier 53 are folded over the same six fields that equals compares, so
		// equal keys give equal hashes.
		int hash = 7;
		hash = 53 * hash + this.idArco;
		hash = 53 * hash + this.idComposizione;
		hash = 53 * hash + Objects.hashCode(this.daTipoPassaggio);
		hash = 53 * hash + Objects.hashCode(this.aTipoPassaggio);
		hash = 53 * hash + Objects.hashCode(this.idBinarioProvenienza);
		hash = 53 * hash + Objects.hashCode(this.idBinarioDestinazione);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MRT other = (MRT) obj;
		if (this.idArco != other.idArco) {
			return false;
		}
		if (this.idComposizione != other.idComposizione) {
			return false;
		}
		// Passage types are compared by reference, whereas the nullable Integer track ids below go
		// through Objects.equals, so two nulls match and boxed values compare by value.
		if (this.daTipoPassaggio != other.daTipoPassaggio) {
			return false;
		}
		if (this.aTipoPassaggio != other.aTipoPassaggio) {
			return false;
		}
		if (!Objects.equals(this.idBinarioProvenienza, other.idBinarioProvenienza)) {
			return false;
		}
		return Objects.equals(this.idBinarioDestinazione, other.idBinarioDestinazione);
	}

	/**
	 * @return the idArco
	 */
	public int getIdArco() {
		return idArco;
	}

	/**
	 * @return the idComposizione
	 */
	public int getIdComposizione() {
		return idComposizione;
	}

	/**
	 * @return the daTipoPassaggio
	 */
	public TipoPassaggio getDaTipoPassaggio() {
		return daTipoPassaggio;
	}

	/**
	 * @return the aTipoPassaggio
	 */
	public TipoPassaggio getATipoPassaggio() {
		return aTipoPassaggio;
	}

	/**
	 * @return the idBinarioProvenienza
	 */
	public Integer getIdBinarioProvenienza() {
		return idBinarioProvenienza;
	}

	/**
	 * @return the idBinarioDestinazione
	 */
	public Integer getIdBinarioDestinazione() {
		return idBinarioDestinazione;
	}

	/**
	 * @return the mrt
	 */
	public int getMrt() {
		return mrt;
	}

	/**
	 * @param mrt the mrt to set
	 */
	public void setMrt(int mrt) {
		this.mrt = mrt;
	}

	@Override
	public String toString() {
		// Leaves out both track ids, so two different keys can print the same text.
		return "MRT(idArco=" + this.getIdArco() + ", idComposizione=" + this.getIdComposizione() + ", daTipoPassaggio=" + this.getDaTipoPassaggio() + ", aTipoPassaggio=" + this.getATipoPassaggio() + ", mrt=" + this.getMrt() + ")";
	}

}
