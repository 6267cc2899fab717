package com.cymelia.motoreOrario.famiglie;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiFamigliaTreni;
import com.cymelia.strutture.IDatiRango;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Family-management implementation: reads and updates of train family
 * attributes such as status, manager, collection, category, description, colour,
 * comment, composition, rank and trailer data.
 */
public class FamiglieImpl implements Famiglie {
	private final InterfacciaOrarioImpl io;

	public FamiglieImpl(InterfacciaOrarioImpl interfacciaOrario) {
		this.io = interfacciaOrario;
	}

	@Override
	public boolean isNuova(int idFamiglia) {
		return io.mapFamiglie.get(idFamiglia).isNuovo();
	}

	@Override
	public boolean isModificata(int idFamiglia) {
		return io.famiglieModificate.contains(idFamiglia);
	}

	@Override
	public Set<Integer> getListaIDFamiglie() {
		return io.mapFamiglie.keySet();
	}

	@Override
	public Set<IDTreno> getTreniFamiglia(int idFamiglia) {
		return io.cacheTreniFamiglia.get(idFamiglia);
	}

	@Override
	public List<IDTreno> getTreniFamigliaOrdinati(int idFamiglia) {
		// Slots 0..nCorse-1 hold trains by their family progressive, slots nCorse.. hold the
		// symmetric ones after them. Example: nCorse 3, nCorseSimm 2 gives five slots, and
		// symmetric progressive 1 lands in slot 4. A slot stays null when no train carries that
		// progressive.
		List<IDTreno> corseFamiglia = new ArrayList<>();
		int nCorse = getNumeroCorse(idFamiglia);
		int nCorseSimm = getNumeroCorseSimmetrico(idFamiglia);
		for (int x = 0; x < nCorse + nCorseSimm; x++)
			corseFamiglia.add(null);
		for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
			Integer progressiva = idT.getProgressivaTrenoFamiglia();
			if (progressiva != null) {
				corseFamiglia.set(progressiva, idT);
				continue;
			}
			progressiva = idT.getProgressivaTrenoFamigliaSimmetrico();
			// Reached only when the family progressive is null, so the symmetric progressive is
			// expected here; a null value would fail on unboxing.
			corseFamiglia.set(progressiva + nCorse, idT);
		}
		return corseFamiglia;
	}

	@Override
	public IDTreno getTrenoFamigliaDaProgressivaTrenoFamiglia(int idFamiglia,
			int progressivaTrenoFamiglia) {
		for (IDTreno idT : io.cacheTreniFamiglia.get(idFamiglia))
			if (idT.getProgressivaTrenoFamiglia() != null
					&& idT.getProgressivaTrenoFamiglia().intValue() == progressivaTrenoFamiglia)
				return idT;
		return null;
	}

	@Override
	public IDTreno getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(int idFamiglia,
			int progressivaTrenoFamigliaSimmetrico) {
		for (IDTreno idT : io.cacheTreniFamiglia.get(idFamiglia))
			if (idT.getProgressivaTrenoFamigliaSimmetrico() != null
					&& idT.getProgressivaTrenoFamigliaSimmetrico().intValue() == progressivaTrenoFamigliaSimmetrico)
				return idT;
		return null;
	}

	@Override
	public Boolean isFamigliaAttiva(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return (dft.numeroCorse + dft.numeroCorseSimmetrico != 0);
	}

	@Override
	public Integer getGestoreFamiglia(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		return dft.idGestore;
	}

	@Override
	public void setGestoreFamiglia(int idFamiglia, Integer idGestore) throws PermessiException {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		// A missing family or an unchanged value returns silently, before the permission check and
		// without recording an undo step.
		if (dft == null) return;
		if (Objects.equals(dft.idGestore, idGestore)) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		// An already open action group is joined rather than nested; only a group opened here is
		// committed here. The backup is taken before the field changes so undo restores the old
		// value.
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.idGestore = idGestore;
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public int getCollezioneFamiglia(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		return dft.idCollezione;
	}

	@Override
	public void setCollezioneFamiglia(int idFamiglia, int idCollezione) throws PermessiException {
		// The collection is checked before the family lookup, so an unknown collection throws even
		// when the family does not exist.
		if (!io.mapCollezioni.containsKey(idCollezione)) throw new IllegalArgumentException("Collezione non esistente?)");
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		if (dft.idCollezione == idCollezione) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.idCollezione = idCollezione;
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public Integer getCategoriaFamiglia(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		return dft.idCategoria;
	}

	@Override
	public void setCategoriaFamiglia(int idFamiglia, int idCategoria) throws PermessiException {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		if (Objects.equals(dft.idCategoria, idCategoria)) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		dft.idCategoria = idCategoria;
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public String getDescrizioneFamiglia(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		return dft.descrizione;
	}

	@Override
	public Color getColoreFamiglia(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		return dft.getColor();
	}

	@Override
	public Integer getFamigliaDaDescrizione(String nomeFamiglia) {
		return io.cacheMapNomiFamiglia.get(nomeFamiglia);
	}

	@Override
	public void setDescrizioneFamiglia(int idFamiglia, String descrizione)
			throws PermessiException, NumeroTrenoDuplicatoException, IllegalTrainNumberException {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			throw new IllegalArgumentException("Nonexisting train group");
		// The description is normalised first, so the lookup and the duplicate check below compare
		// the normalised form.
		descrizione = io.numeriTrenoHelper.fixTrainNumber(descrizione);
		Integer idFamiglia2 = io.cacheMapNomiFamiglia.get(descrizione);
		// The family already owning this name is the same family, so nothing changes and no
		// permission check or backup happens.
		if (idFamiglia2 != null && idFamiglia2 == idFamiglia)
			return;
		if (idFamiglia2 != null)
			throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato1"));
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.descrizione = descrizione;
		// The description has already been written and backed up inside the action group, so a
		// duplicate found while rebuilding the train-number cache rolls the whole group back
		// before rethrowing.
		try {
			io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
		} catch (NumeroTrenoDuplicatoException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato1"));
		}
		// The name cache is invalidated only after the number cache has accepted the new
		// description, so a rollback leaves both caches matching the restored name.
		io.cache.invalidaCacheNomiFamiglia(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Unlike the other setters this one has no equality check, so setting the same colour still
	 * records a backup and marks the family modified. An unknown family throws instead of
	 * returning.
	 */
	@Override
	public void setColoreFamiglia(int idFamiglia, Color colore) throws PermessiException {
		if (!io.mapFamiglie.containsKey(idFamiglia))
			throw new IllegalArgumentException();
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		// The group is opened before the permission check, so a PermessiException here leaves a
		// group that was opened in this call uncommitted.
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		io.azioniManager.backupFamiglia(dft.idFamiglia);
		io.famiglieModificate.add(dft.idFamiglia);
		dft.setColor(colore);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public byte[] getCommentoFamiglia(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		return dft.commento;
	}

	@Override
	public void setCommentoFamiglia(int idFamiglia, byte[] commento) throws PermessiException {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		// Comments are compared by content with Arrays.equals, and two null arrays count as equal.
		if (Arrays.equals(dft.commento, commento))
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.commento = commento;
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public List<IDatiCambioComposizioneFamiglia> getComposizioneFamiglia(int idFamiglia) {
		IDatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		return dft.getCambiComposizione();
	}

	@Override
	public IDatiCambioComposizioneFamiglia getComposizioneFamiglia(int idFamiglia, int passaggio) {
		IDatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		return dft.getCambiComposizione(passaggio);
	}

	@Override
	public boolean isComposizioneFamigliaUniforme(int idFamiglia) {
		// The composition counts as uniform when no train in the family has a composition of its
		// own; a family without trains is uniform.
		Set<IDTreno> setT = io.cacheTreniFamiglia.get(idFamiglia);
		if (setT == null)
			return true;
		for (IDTreno idT : setT)
			if (!io.mapTreni.get(idT).getComposizioneTreno(false).isEmpty())
				return false;
		return true;
	}
	
	@Override
	public void setComposizioneFamiglia(int idFamiglia, IDatiComposizione composizione) throws PermessiException {
		if (!io.isEditabile()) return;
		// Unlike the overload with daPassaggio, this reset happens before the editability and
		// family checks pass.
		resetRTCTimeAndFolder(idFamiglia);
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		// The composition is applied from passage 1, that is to the whole path.
		dft.setComposizione(composizione, 1);
		for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
			List<IDatiCambioComposizioneTreno> ldcct = io.getTreni().getComposizioneTreno(idT, false);
			// Trains whose single composition entry equals the new family composition are set to
			// it again. Trains with several entries or a different one are left as they are.
			if (ldcct != null && ldcct.size() == 1 && ldcct.get(0).getComposizioneModel() != null
				&& ldcct.get(0).getComposizioneModel().equals(composizione))
				io.getTreni().setComposizioneTreno(idT, composizione);
		}
		// Changing the composition drops the family's stored lost times.
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setComposizioneFamiglia(int idFamiglia, IDatiComposizione composizione, int daPassaggio) throws PermessiException {
		if (!io.isEditabile()) return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) throw new IllegalArgumentException("percorso null famiglia");
		if (percorso.isEmpty()) return;
		// The change must start strictly between passage 0 and the last passage of the path;
		// otherwise the call does nothing. An empty path does nothing as well.
		if (daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.setComposizione(composizione, daPassaggio);
		for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
			List<IDatiCambioComposizioneTreno> ldcct = io.getTreni().getComposizioneTreno(idT, false);
			// Trains whose composition changes now match the family's list exactly get null, so
			// they follow the family data.
			if (comparaCambiComposizione(ldcct, dft.getCambiComposizione()))
				io.getTreni().setComposizioneTreno(idT, null);
		}
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		resetRTCTimeAndFolder(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}
	
	/**
	 * Two lists match only when they have the same length and every entry agrees on start passage,
	 * composition, lengths, weights, rank and maximum speed, in the same order. A null list never
	 * matches. The train's composition model must not be null.
	 */
	private boolean comparaCambiComposizione(List<IDatiCambioComposizioneTreno> ldcct,
			List<IDatiCambioComposizioneFamiglia> ldccf) {
		if (ldcct == null || ldccf == null || ldcct.size() != ldccf.size())
			return false;
		for (int i = 0; i < ldcct.size(); i++) {
			IDatiCambioComposizioneTreno dcct = ldcct.get(i);
			IDatiCambioComposizioneFamiglia dccf = ldccf.get(i);
			if (dcct.getDaPassaggio() != dccf.getDaPassaggio()
				|| !dcct.getComposizioneModel().equals(dccf.getComposizione())
				|| !Objects.equals(dcct.getLunghezzaTotale(), dccf.getLunghezzaTotale())
				|| !Objects.equals(dcct.getLunghezzaTrailer(), dccf.getLunghezzaTrailer())
				|| !Objects.equals(dcct.getPesoTotale(), dccf.getPesoTotale())
				|| !Objects.equals(dcct.getPesoTrailer(), dccf.getPesoTrailer())
				|| !Objects.equals(dcct.getRango(), dccf.getRango())
				|| !Objects.equals(dcct.getVelocitaMassima(), dccf.getVelocitaMassima()))
				return false;
		}
		return true;
	}

	@Override
	public void setComposizioneFamiglia(int idFamiglia, List<IDatiCambioComposizioneFamiglia> cambiComposizione) throws PermessiException {
		if (!io.isEditabile()) return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		if (cambiComposizione == null) return;
		if (cambiComposizione.isEmpty()) return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) throw new IllegalArgumentException("percorso null famiglia");
		// Start passages are checked only when there are several changes and the path has
		// passages. A single change, or an empty path, is applied without this range check.
		if (!percorso.isEmpty() && cambiComposizione.size() > 1)
			for (IDatiCambioComposizioneFamiglia dccf : cambiComposizione)
				if (dccf.getDaPassaggio() >= percorso.getLast().passaggio || dccf.getDaPassaggio() <= 0) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		// Existing changes are cleared first, so the family ends up holding exactly the given
		// list.
		dft.setComposizione(null);
		for (IDatiCambioComposizioneFamiglia dccf : cambiComposizione) {
			dft.setComposizione(dccf.getComposizione(), dccf.getDaPassaggio());
			dft.setRango(dccf.getRango(), dccf.getDaPassaggio());
			dft.setPesoTrailer(dccf.getPesoTrailer(), dccf.getDaPassaggio());
			dft.setLunghezzaTrailer(dccf.getLunghezzaTrailer(), dccf.getDaPassaggio());
			dft.setPesoTotale(dccf.getPesoTotale(), dccf.getDaPassaggio());
			dft.setLunghezzaTotale(dccf.getLunghezzaTotale(), dccf.getDaPassaggio());
			dft.setVelocitaMassima(dccf.getVelocitaMassima(), dccf.getDaPassaggio());
		}
		resetRTCTimeAndFolder(idFamiglia);
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setRangoFamiglia(int idFamiglia, IDatiRango rango, int daPassaggio) throws PermessiException {
		if (!io.isEditabile()) return;
		// These trailer and rank setters check permission on the family only, not the family
		// location, and run before the path checks.
		io.permessi.checkPermessoFamiglia(idFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) throw new IllegalArgumentException("null train path for single train");
		// With an empty path only passage 1 is accepted. Otherwise daPassaggio must lie between 1
		// and the passage before the last one.
		if (percorso.isEmpty() && daPassaggio == 1) {
		} else if (percorso.isEmpty()) return;
		else if (daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0) return;
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		// The family is read without a null check, so a family id with a path but no family entry
		// fails here.
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.setRango(rango, daPassaggio);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setLunghezzaTrailerFamiglia(int idFamiglia, Double lunghezza, int daPassaggio) throws PermessiException {
		if (!io.isEditabile()) return;
		io.permessi.checkPermessoFamiglia(idFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) throw new IllegalArgumentException("null train path for single train");
		if (percorso.isEmpty() && daPassaggio == 1) {
		} else if (percorso.isEmpty()) return;
		else if (daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0) return;
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.setLunghezzaTrailer(lunghezza, daPassaggio);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setPesoTrailerFamiglia(int idFamiglia, Double peso, int daPassaggio) throws PermessiException {
		if (!io.isEditabile()) return;
		io.permessi.checkPermessoFamiglia(idFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) throw new IllegalArgumentException("null train path for single train");
		if (percorso.isEmpty() && daPassaggio == 1) {
		} else if (percorso.isEmpty()) return;
		else if (daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0) return;
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.setPesoTrailer(peso, daPassaggio);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

}
