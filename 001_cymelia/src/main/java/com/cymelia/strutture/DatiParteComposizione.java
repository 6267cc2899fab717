/*
 * Describes a composition part by its id, its per-code-type descriptions kept in the inherited
 * maps, and a vehicle category. New instances come from creaNuovo, which validates the
 * descriptions, runs an optional enforcer check and marks the result modified; copia duplicates an
 * existing part. Edits raise the modificato flag, and modificato() also notifies the
 * segnalazioneModifiche listener when one is present. Equality, hash and ordering use only the id.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.DescrizioniTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.util.Collections;
import java.util.Map;

public class DatiParteComposizione extends DescrizioniTipiCodice implements IDatiParteComposizione {

	private int idParteComposizione;
	private IDatiParteComposizione.VehicleCategory vehicleCategory;
	private boolean nuovo;
	
	public boolean modificato = false;

	private final ISegnalazioneModifiche segnalazioneModifiche;

	/**
	 * Private and reached through copia. It copies the id, category, both description maps,
	 * listener and nuovo, while modificato restarts at its false initial value.
	 */
	private DatiParteComposizione(DatiParteComposizione dpc) {
		idParteComposizione = dpc.idParteComposizione;
		vehicleCategory = dpc.vehicleCategory;
		mappaDescrizioniPriv.putAll(dpc.mappaDescrizioniPriv);
		mappaDescrizioniPrivOld.putAll(dpc.mappaDescrizioniPrivOld);
		segnalazioneModifiche = dpc.segnalazioneModifiche;
		nuovo = dpc.nuovo;
	}

	/**
	 * Each description goes into two maps: one keyed by the code type and one keyed by its getID()
	 * value.
	 */
	public DatiParteComposizione(int idParteComposizione, Map<IDatiTipoCodice, String> mappaDescrizioni, IDatiParteComposizione.VehicleCategory vehicleCategory, ISegnalazioneModifiche segnalazioneModifiche, boolean nuovo) {
		this.idParteComposizione = idParteComposizione;
		for (Map.Entry<IDatiTipoCodice, String> etcs : mappaDescrizioni.entrySet()) {
			mappaDescrizioniPriv.put(etcs.getKey(), etcs.getValue());
			mappaDescrizioniPrivOld.put(etcs.getKey().getID(), etcs.getValue());
		}
		this.vehicleCategory = vehicleCategory;
		this.segnalazioneModifiche = segnalazioneModifiche;
		this.nuovo = nuovo;
	}
	
	/**
	 * Rejects a null or empty description, then builds a part with no vehicle category and nuovo
	 * set. If an enforcer is given and checkEnforcement fails, null is returned instead of
	 * throwing. The check runs before setEnforcer attaches the enforcer.
	 */
	public final static DatiParteComposizione creaNuovo(IDatiTipoCodice tipoCodice, String descrizione, int id, NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche) {
		if(descrizione == null) {
			throw new IllegalArgumentException("Descrizione non può essere null");
		}
		if(descrizione.isEmpty()) {
			throw new IllegalArgumentException("Descrizione non può essere vuoto");
		}

		DatiParteComposizione nuovo = new DatiParteComposizione(id, Collections.singletonMap(tipoCodice, descrizione), null, segnalazioneModifiche, true);

		if(enforcer == null || enforcer.checkEnforcement(nuovo)) {
			nuovo.idParteComposizione = id;
			nuovo.setEnforcer(enforcer);
			nuovo.modificato = true;
			return nuovo;
		}else {
			return null;
		}
	}
	
	/**
	 * Works like the single-description form but takes a full map; a null or empty map is
	 * rejected.
	 */
	public final static DatiParteComposizione creaNuovo(Map<IDatiTipoCodice, String> mappaDescrizioni, int id, NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche) {
		if(mappaDescrizioni == null) {
			throw new IllegalArgumentException("Descrizione non può essere null");
		}
		if(mappaDescrizioni.isEmpty()) {
			throw new IllegalArgumentException("Descrizione non può essere vuoto");
		}

		DatiParteComposizione nuovo = new DatiParteComposizione(id, mappaDescrizioni, null, segnalazioneModifiche, true);

		if(enforcer == null || enforcer.checkEnforcement(nuovo)) {
			nuovo.idParteComposizione = id;
			nuovo.setEnforcer(enforcer);
			nuovo.modificato = true;
			return nuovo;
		}else {
			return null;
		}
	}

	@Override
	public IDatiParteComposizione copia() {
		return new DatiParteComposizione(this);
	}

	@Override
	public int getID() {
		return idParteComposizione;
	}

	@Override
	public IDatiParteComposizione.VehicleCategory getVehicleCategory() {
		return vehicleCategory;
	}

	@Override
	public void setVehicleCategory(IDatiParteComposizione.VehicleCategory cv) {
		modificato = true;
		vehicleCategory = cv;
	}

	@Override
	public boolean isModificato() {
		return modificato;
	}

	/**
	 * Orders by ascending id. A null argument gives -1, and any non-null argument is cast to
	 * DatiParteComposizione, so it must be one.
	 */
	@Override
	public int compareTo(IDatiParteComposizione o) {
		if(o instanceof IDatiParteComposizione){
			if(idParteComposizione < ((DatiParteComposizione)o).idParteComposizione)
				return -1;
			else if(idParteComposizione > ((DatiParteComposizione)o).idParteComposizione)
				return 1;
			else
				return 0;
		}else
			return -1;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DatiParteComposizione other = (DatiParteComposizione) obj;
		return idParteComposizione == other.idParteComposizione;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 23 * hash + idParteComposizione;
		return hash;
	}
	

	@Override
	protected void modificato(){
		modificato = true;
		if (segnalazioneModifiche != null)
			segnalazioneModifiche.datiComuniModificati(false);
	}
	
	public boolean isNuovo(){
		return nuovo;
	}
	
	public void setNonNuovo(){
		nuovo = false;
	}
	
	/**
	 * Returns the inherited map itself, so changes made through it act on this object.
	 */
	public Map<IDatiTipoCodice, String> getDescrizioni(){
		return mappaDescrizioniPriv;
	}
}
