package com.cymelia.motoreOrario.famiglie;

import com.cymelia.fondamentali.Glob;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiFamigliaTreni;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import com.google.common.collect.TreeMultimap;
import java.awt.Color;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Family-management implementation: reads and updates of train family
 * attributes such as status, manager, collection, category, description, colour,
 * comment, composition, rank and trailer data.
 * <p>
 * Editing operations on a train family. Every setter follows the same pattern. It returns silently
 * when the timetable is not editable, the value is out of range, the family is unknown, or the
 * value is unchanged. It then checks permissions, and opens an action group only if none is open,
 * so it can join a caller's group. It backs up the family before mutating, and commits only a
 * group it opened itself.
 */
public class FamiglieImpl implements Famiglie {

	/** L'interfaccia al motore orario associata a questo manager. */
	private final InterfacciaOrarioImpl io;

	/**
	 * Keeps only the engine interface; every map, cache, manager and helper used below is reached
	 * through it, so this object keeps no state of its own.
	 */
	public FamiglieImpl(InterfacciaOrarioImpl interfacciaOrario) {
		this.io = interfacciaOrario;
	}

	/**
	 * Reads the family record without a null check, so an unknown id ends in a
	 * NullPointerException instead of a null or false result.
	 */
	@Override
	public boolean isNuova(int idFamiglia) {
		return io.mapFamiglie.get(idFamiglia).isNuovo();
	}

	/**
	 * A family counts as modified once any setter below has added its id to famiglieModificate;
	 * eliminaFamiglie removes it again.
	 */
	@Override
	public boolean isModificata(int idFamiglia) {
		return io.famiglieModificate.contains(idFamiglia);
	}

	/**
	 * Returns the key set of the family map itself, a view: families created or deleted later show
	 * up in it, and removing an id from it removes the family record.
	 */
	@Override
	public Set<Integer> getListaIDFamiglie() {
		return io.mapFamiglie.keySet();
	}

	/**
	 * Returns the cached set itself, or null when the cache has no entry for the id; callers that
	 * change the family's trains while iterating should copy it first.
	 */
	@Override
	public Set<IDTreno> getTreniFamiglia(int idFamiglia) {
		return io.cacheTreniFamiglia.get(idFamiglia);
	}

	/**
	 * Builds a list with one slot per run: direct trains at their progressive, symmetric trains
	 * after all direct slots. With 3 direct and 2 symmetric runs, direct progressives 0..2 go to
	 * indexes 0..2 and symmetric progressives 0..1 to indexes 3..4. Slots with no train stay null,
	 * and a progressive outside the list size makes ArrayList.set throw.
	 */
	@Override
	public List<IDTreno> getTreniFamigliaOrdinati(int idFamiglia) {
		List<IDTreno> corseFamiglia = new ArrayList<>();
		int nCorse = getNumeroCorse(idFamiglia);
		int nCorseSimm = getNumeroCorseSimmetrico(idFamiglia);
		// Pre-fills with nulls so that set() can place trains in any order.
		for (int x = 0; x < nCorse + nCorseSimm; x++)
			corseFamiglia.add(null);
		for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
			// A train with a direct progressive is placed and skipped; only trains without one are
			// treated as symmetric below.
			Integer progressiva = idT.getProgressivaTrenoFamiglia();
			if (progressiva != null) {
				corseFamiglia.set(progressiva, idT);
				continue;
			}
			progressiva = idT.getProgressivaTrenoFamigliaSimmetrico();
			corseFamiglia.set(progressiva + nCorse, idT);
		}
		return corseFamiglia;
	}

	/**
	 * Linear scan of the family's trains; returns the first with that direct progressive, or null
	 * when none has it. Trains without a direct progressive are skipped by the null test.
	 */
	@Override
	public IDTreno getTrenoFamigliaDaProgressivaTrenoFamiglia(int idFamiglia,
			int progressivaTrenoFamiglia) {
		for (IDTreno idT : io.cacheTreniFamiglia.get(idFamiglia))
			if (idT.getProgressivaTrenoFamiglia() != null
					&& idT.getProgressivaTrenoFamiglia().intValue() == progressivaTrenoFamiglia)
				return idT;
		return null;
	}

	/**
	 * Same scan as above on the symmetric progressive; trains without one are skipped, and null is
	 * returned when nothing matches.
	 */
	@Override
	public IDTreno getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(int idFamiglia,
			int progressivaTrenoFamigliaSimmetrico) {
		for (IDTreno idT : io.cacheTreniFamiglia.get(idFamiglia))
			if (idT.getProgressivaTrenoFamigliaSimmetrico() != null
					&& idT.getProgressivaTrenoFamigliaSimmetrico().intValue() == progressivaTrenoFamigliaSimmetrico)
				return idT;
		return null;
	}

	/**
	 * Returns null for an unknown family; otherwise a family is active when its direct plus
	 * symmetric run counts are not zero, e.g. 0 direct and 2 symmetric runs is active.
	 */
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

	/**
	 * Passing null clears the manager; Objects.equals makes null-to-null a no-op, so no backup or
	 * group is created for an unchanged value.
	 */
	@Override
	public void setGestoreFamiglia(int idFamiglia, Integer idGestore) throws PermessiException {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		if (Objects.equals(dft.idGestore, idGestore)) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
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

	/**
	 * Unlike the other setters, an unknown collection id is rejected with an exception before the
	 * family is even looked up; an unknown family then returns silently.
	 */
	@Override
	public void setCollezioneFamiglia(int idFamiglia, int idCollezione) throws PermessiException {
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

	/**
	 * The int argument is boxed for Objects.equals, so a family whose category is null always
	 * counts as changed.
	 */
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

	/**
	 * Unlike most setters, an unknown family throws here. The description is normalised by the
	 * train-number helper first, so the duplicate check and the stored value both use the
	 * normalised form.
	 */
	@Override
	public void setDescrizioneFamiglia(int idFamiglia, String descrizione)
			throws PermessiException, NumeroTrenoDuplicatoException, IllegalTrainNumberException {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			throw new IllegalArgumentException("Nonexisting train group");
		descrizione = io.numeriTrenoHelper.fixTrainNumber(descrizione);
		Integer idFamiglia2 = io.cacheMapNomiFamiglia.get(descrizione);
		// The cache holds Integer values; comparing with the int id unboxes, so this is a numeric
		// comparison, not a reference one.
		if (idFamiglia2 != null && idFamiglia2 == idFamiglia)
			return;
		// A description already used by another family is refused before any group or backup is
		// made.
		if (idFamiglia2 != null)
			throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato1"));
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.descrizione = descrizione;
		// Rebuilding the train-number cache is what detects numbers clashing with other trains; on
		// a clash the action group is rolled back, restoring the backed-up description, and a
		// fresh exception with the localised message is thrown.
		try {
			io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
		} catch (NumeroTrenoDuplicatoException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato1"));
		}
		// The name cache is refreshed only after the train numbers passed, so
		// getFamigliaDaDescrizione finds the family under its new description.
		io.cache.invalidaCacheNomiFamiglia(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Unknown families throw. There is no check for an unchanged colour, so each call creates a
	 * backup and marks the family modified even when the colour is the same.
	 */
	@Override
	public void setColoreFamiglia(int idFamiglia, Color colore) throws PermessiException {
		if (!io.mapFamiglie.containsKey(idFamiglia))
			throw new IllegalArgumentException();
		// The permission check runs before the group is opened, so a PermessiException here
		// leaves no group open.
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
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

	/**
	 * Arrays.equals treats two null arrays as equal and compares contents otherwise, so only a
	 * real change creates a backup. The caller's array is stored as is, not copied.
	 */
	@Override
	public void setCommentoFamiglia(int idFamiglia, byte[] commento) throws PermessiException {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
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

	/**
	 * True when no train of the family has composition changes of its own, i.e. every train
	 * follows the family composition; a family without a cached train set also counts as uniform.
	 */
	@Override
	public boolean isComposizioneFamigliaUniforme(int idFamiglia) {
		Set<IDTreno> setT = io.cacheTreniFamiglia.get(idFamiglia);
		if (setT == null)
			return true;
		for (IDTreno idT : setT)
			if (!io.mapTreni.get(idT).getComposizioneTreno(false).isEmpty())
				return false;
		return true;
	}
	
	/**
	 * Replaces the family composition from pass 1 on. resetRTCTimeAndFolder runs before the null
	 * check but returns on its own for unknown families, and it checks permissions itself.
	 */
	@Override
	public void setComposizioneFamiglia(int idFamiglia, IDatiComposizione composizione) throws PermessiException {
		if (!io.isEditabile()) return;
		resetRTCTimeAndFolder(idFamiglia);
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.setComposizione(composizione, 1);
		// Trains carrying exactly one composition change of their own whose model equals the new
		// family composition are passed through setComposizioneTreno with that same composition.
		for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
			List<IDatiCambioComposizioneTreno> ldcct = io.getTreni().getComposizioneTreno(idT, false);
			if (ldcct != null && ldcct.size() == 1 && ldcct.get(0).getComposizioneModel() != null
				&& ldcct.get(0).getComposizioneModel().equals(composizione))
				io.getTreni().setComposizioneTreno(idT, composizione);
		}
		// Lost-time entries depend on the composition, so all of them are dropped for the family.
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Sets a composition change starting at daPassaggio, which must lie strictly between pass 1
	 * and the last pass: with 5 passes, values 2..4 are accepted and anything else returns
	 * silently.
	 */
	@Override
	public void setComposizioneFamiglia(int idFamiglia, IDatiComposizione composizione, int daPassaggio) throws PermessiException {
		if (!io.isEditabile()) return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		// A missing path is treated as a broken invariant and throws, while an empty path just
		// returns.
		if (percorso == null) throw new IllegalArgumentException("percorso null famiglia");
		if (percorso.isEmpty()) return;
		if (daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.setComposizione(composizione, daPassaggio);
		// A train whose own change list now equals the family list field by field has its own
		// composition cleared, so it follows the family again.
		for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
			List<IDatiCambioComposizioneTreno> ldcct = io.getTreni().getComposizioneTreno(idT, false);
			if (comparaCambiComposizione(ldcct, dft.getCambiComposizione()))
				io.getTreni().setComposizioneTreno(idT, null);
		}
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		resetRTCTimeAndFolder(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}
	
	/**
	 * Compares a train's change list with the family's position by position: same size, same
	 * starting pass, same composition model and equal lengths, weights, rank and maximum speed.
	 * Null lists or different sizes are never equal, and list order matters.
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

	/**
	 * Replaces the whole change list. Null or empty input is ignored. Starting passes are
	 * validated only when the path is not empty and there is more than one change, and any one out
	 * of range (pass 1 or the last pass and beyond) rejects the whole list.
	 */
	@Override
	public void setComposizioneFamiglia(int idFamiglia, List<IDatiCambioComposizioneFamiglia> cambiComposizione) throws PermessiException {
		if (!io.isEditabile()) return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) return;
		if (cambiComposizione == null) return;
		if (cambiComposizione.isEmpty()) return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) throw new IllegalArgumentException("percorso null famiglia");
		if (!percorso.isEmpty() && cambiComposizione.size() > 1)
			for (IDatiCambioComposizioneFamiglia dccf : cambiComposizione)
				if (dccf.getDaPassaggio() >= percorso.getLast().passaggio || dccf.getDaPassaggio() <= 0) return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		// Clears all changes first, then replays each entry at its own starting pass, so the
		// result holds only the given changes.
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

	/**
	 * Sets the rank from daPassaggio on. Permission is checked on the family only, not on its
	 * locations.
	 */
	@Override
	public void setRangoFamiglia(int idFamiglia, IDatiRango rango, int daPassaggio) throws PermessiException {
		if (!io.isEditabile()) return;
		io.permessi.checkPermessoFamiglia(idFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) throw new IllegalArgumentException("null train path for single train");
		// The empty block accepts pass 1 on an empty path; any other pass on an empty path, and on
		// a non-empty path pass 1 and passes from the last one on, return without changes.
		if (percorso.isEmpty() && daPassaggio == 1) {
		} else if (percorso.isEmpty()) return;
		else if (daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0) return;
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		// The family record is read after the backup; this method relies on a family with a path
		// also having a record.
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.setRango(rango, daPassaggio);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Same range rule as setRangoFamiglia: on an empty path only pass 1 is accepted, otherwise
	 * passes from 2 up to one before the last.
	 */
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

	/**
	 * Same range rule and flow as the trailer length setter, applied to the trailer weight.
	 */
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

	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	//FAMIGLIE
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------

	@Override
	public void setLunghezzaTotaleFamiglia(int idFamiglia, Double lunghezza, int daPassaggio) throws PermessiException {
		if (!io.isEditabile())
			return;

		//Controllo dei permessi sulla famiglia
		io.permessi.checkPermessoFamiglia(idFamiglia);

		//Controllo sull'esistenza della famiglia e sull'ultima stazione
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) {
			throw new IllegalArgumentException("null train path for single train");
		}
		// Equivalent to the test in setRangoFamiglia, written as one negated condition: proceed
		// when the path is empty and daPassaggio is 1, or when the path is not empty and
		// daPassaggio is at least 2 and below the last pass. With last pass 6, daPassaggio 5 goes
		// ahead and 6 returns.
		if (!((percorso.isEmpty() && daPassaggio == 1)	//Ammette il caso un percorso vuoto con assegnazione della lunghezza alla prima stazione del percorso
					|| !(percorso.isEmpty() || daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0))) {
			return;
		}

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.setLunghezzaTotale(lunghezza, daPassaggio);
		io.famiglieModificate.add(idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Same range rule and flow as setLunghezzaTotaleFamiglia, applied to the total weight.
	 */
	@Override
	public void setPesoTotaleFamiglia(int idFamiglia, Double peso, int daPassaggio) throws PermessiException {
		if (!io.isEditabile())
			return;

		//Controllo dei permessi sulla famiglia
		io.permessi.checkPermessoFamiglia(idFamiglia);

		//Controllo sull'esistenza della famiglia e sull'ultima stazione
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) {
			throw new IllegalArgumentException("null train path for single train");
		}
		if (!((percorso.isEmpty() && daPassaggio == 1)	//Ammette il caso un percorso vuoto con assegnazione del peso alla prima stazione del percorso
					|| !(percorso.isEmpty() || daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0))) {
			return;
		}

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.setPesoTotale(peso, daPassaggio);
		io.famiglieModificate.add(idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Same range rule and flow as setLunghezzaTotaleFamiglia, applied to the maximum speed from
	 * daPassaggio on.
	 */
	@Override
	public void setVelocitaMassimaFamiglia(int idFamiglia, Double vMax, int daPassaggio) throws PermessiException {
		if (!io.isEditabile())
			return;

		//Controllo dei permessi sulla famiglia
		io.permessi.checkPermessoFamiglia(idFamiglia);

		//Controllo sull'esistenza della famiglia e sull'ultima stazione
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) {
			throw new IllegalArgumentException("null train path for single train");
		}
		if (!((percorso.isEmpty() && daPassaggio == 1)	//Ammette il caso un percorso vuoto con assegnazione della velocita' alla prima stazione del percorso
					|| !(percorso.isEmpty() || daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0))) {
			return;
		}

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.setVelocitaMassima(vMax, daPassaggio);
		io.famiglieModificate.add(idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}
	

	/**
	 * Lets the family record merge its composition changes; unlike the other composition setters
	 * it does not check editability and does not compare the value first, so each call creates a
	 * backup.
	 */
	@Override
	public void compattaComposizioneFamiglia(int idFamiglia) throws PermessiException {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;

		//Controllo dei permessi sulla famiglia e sulle sue localita'
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		// The RTC calculation time and folder are reset after the compaction, since the
		// composition data changed.
		dft.compattaCambiComposizione();
		resetRTCTimeAndFolder(idFamiglia);

		io.famiglieModificate.add(idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Removes the composition change starting at daPassaggio. Pass 1 is never removed here; only
	 * the path's existence is checked, not the range of daPassaggio.
	 */
	@Override
	public void rimuoviComposizioneFamiglia(int idFamiglia, int daPassaggio) throws PermessiException {
		if (!io.isEditabile())
			return;

		if (daPassaggio == 1)
			return;

		io.permessi.checkPermessoFamiglia(idFamiglia);

		//Controllo sull'esistenza della famiglia
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null) {
			throw new IllegalArgumentException("null train path for single train");
		}

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.rimuoviComposizione(daPassaggio);
		io.famiglieModificate.add(idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Returns copies built with the copy constructor, so callers such as duplicaFamiglia can
	 * rewrite fields of the returned entries without touching the stored list.
	 */
	@Override
	public LinkedList<DatiPeriodicitaFamiglia> getPeriodicitaFamiglia(int idFamiglia) {
		LinkedList<DatiPeriodicitaFamiglia> ldpf = io.mapPeriodicitaFamiglie.get(idFamiglia);

		if (ldpf == null) {
			//Se non c'e' una periodicita' relativa al numero famiglia allora se
			//esiste la famiglia viene creata una periodicita' vuota nella mappa;
			//viene restituita una lista vuota
			if (io.mapFamiglie.containsKey(idFamiglia)) {
				ldpf = new LinkedList<DatiPeriodicitaFamiglia>();
				io.mapPeriodicitaFamiglie.put(idFamiglia, ldpf);
			}
			return new LinkedList<DatiPeriodicitaFamiglia>();
		}

		LinkedList<DatiPeriodicitaFamiglia> ret = new LinkedList<DatiPeriodicitaFamiglia>();
		for (DatiPeriodicitaFamiglia dpf : ldpf) {
			ret.add(new DatiPeriodicitaFamiglia(dpf));
		}
		return ret;
	}

	/**
	 * Replaces a family's periodicity with the given list. The family is taken from the first
	 * entry, and every entry is rewritten to that family. The list object itself is stored, so the
	 * caller must not reuse it afterwards.
	 */
	@Override
	public void setPeriodicitaFamiglia(LinkedList<DatiPeriodicitaFamiglia> ldpf) throws PermessiException {
		if (!io.isEditabile())
			return;

		if (ldpf == null || ldpf.isEmpty())
			return;

		int idFamiglia = ldpf.getFirst().idFamiglia;

		// Permission is checked before existence; for an unknown family the periodicity cache is
		// still invalidated and nothing is stored.
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);

		//Se non c'e' una famiglia con quel numero non si puo' settare la periodicita'
		if (!io.mapFamiglie.containsKey(idFamiglia)) {
			//Invalida comunque la cache della periodicita' della famiglia
			io.cache.invalidaCachePeriodicita(null, idFamiglia);
			return;
		}

		// Starting passes must be at least 1 and strictly increasing: 1, 4, 7 is accepted; 1, 1 or
		// 0, 3 returns without storing. Entries before the failing one have already had their
		// family id rewritten.
		int daPassaggioPrec = 0;
		for (DatiPeriodicitaFamiglia dpf : ldpf) {
			dpf.idFamiglia = idFamiglia;
			//Passaggi positivi e strettamente crescenti
			if (dpf.daPassaggio <= daPassaggioPrec) {
				return;
			}

			daPassaggioPrec = dpf.daPassaggio;
		}

		LinkedList<DatiPeriodicitaFamiglia> ldpfOld = io.mapPeriodicitaFamiglie.get(idFamiglia);
		// An old list of the same length with equal starting passes and service ids in the same
		// order counts as unchanged, and nothing is backed up. Lists of different lengths always
		// count as a change.
		if (ldpfOld != null && ldpfOld.size() == ldpf.size()) {
			boolean modificato = false;
			for (int x = 0; x < ldpf.size(); x++) {
				DatiPeriodicitaFamiglia dpfOld = ldpfOld.get(x);
				DatiPeriodicitaFamiglia dpf = ldpf.get(x);
				if (dpf.daPassaggio != dpfOld.daPassaggio
						|| dpf.idServizio != dpfOld.idServizio)
					modificato = true;
			}
			if (!modificato)
				return;
		}

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		io.mapPeriodicitaFamiglie.put(idFamiglia, ldpf);

		io.cache.invalidaCachePeriodicita(null, idFamiglia);

		//Famiglia modificata
		io.famiglieModificate.add(idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public Integer getVersioneFamiglia(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) {
			return null;
		}
		return dft.idVersione;
	}

	/**
	 * Creates a family with one direct run and no symmetric run, the default composition and
	 * category, a one-pass path and, when services exist, one periodicity entry. Returns null when
	 * the timetable is not editable.
	 */
	@Override
	public Integer creaNuovaFamiglia() {
		if (!io.isEditabile())
			return null;
		
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		final int idFamiglia = io.getNuovoIDFamiglia();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		DatiFamigliaTreni dft = new DatiFamigliaTreni(io.composizioni.getComposizioneDefault(), true);
		dft.idCategoria = io.categorieTreni.getCategoriaDefault().getID();
		dft.idFamiglia = idFamiglia;
		dft.numeroCorse = 1;
		dft.numeroCorseSimmetrico = 0;

		//Cerca una descrizione non ancora usata
		String descrizione = "";
		// Looks for an unused description: the empty string first, then "-G2", "-G3" and so on. If
		// the empty string and "-G2" are taken, the family gets "-G3".
		int contatore = 2;
		Integer idF = io.cacheMapNomiFamiglia.get(descrizione);
		while (idF != null) {
			descrizione = "-G" + contatore;
			contatore++;
			idF = io.cacheMapNomiFamiglia.get(descrizione);
		};

		dft.descrizione = descrizione;
		
		LinkedList<IDatiCambioComposizioneFamiglia> ldcc = new LinkedList<IDatiCambioComposizioneFamiglia>();
		DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(1, null, io.composizioni.getComposizioneDefault());
		ldcc.add(dcc);
		
		io.mapFamiglie.put(idFamiglia, dft);

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<DatiFamigliaPercorsoLocalita>();
		DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
		dfpl.idFamiglia = idFamiglia;
		dfpl.passaggio = 1;
		dfpl.tipoPassaggio = TipoPassaggio.PARTENZA;
		dfpl.oraPartenza = 0;
		//Viene associata la prima stazione presente
		dfpl.idLocalita = io.mapLocalita.keySet().iterator().next();
		percorso.add(dfpl);

		io.percorsoFamiglie.put(idFamiglia, percorso);
		
		// The first service in the map's iteration order becomes the periodicity from pass 1;
		// without services the family gets an empty periodicity list.
		Map<String, Integer> mapNomiServizi = io.periodicita.getNomiCompletiServizi();
		LinkedList<DatiPeriodicitaFamiglia> ldpf = new LinkedList<DatiPeriodicitaFamiglia>();
		if (!mapNomiServizi.isEmpty()) {
			DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
			dpf.daPassaggio = 1;
			dpf.idFamiglia = idFamiglia;
			dpf.idServizio = mapNomiServizi.entrySet().iterator().next().getValue();
			
			ldpf.add(dpf);
		}
		io.mapPeriodicitaFamiglie.put(idFamiglia, ldpf);
		
		// Name and path/periodicity caches are invalidated so the new description and path can be
		// looked up at once.
		io.cache.invalidaCacheNomiFamiglia(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		io.famiglieModificate.add(idFamiglia);

		//Gestione gruppo azioni e undo
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return idFamiglia;
	}

	/**
	 * Deletes the given families with their trains. All permissions are checked while the trains
	 * are collected, before any turn or map entry is removed.
	 */
	@Override
	public void eliminaFamiglie(Set<Integer> famiglieDaEliminare) throws PermessiException {
		if (!io.isEditabile())
			return;

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		HashSet<IDTreno> treniDaEliminare = new HashSet<IDTreno>();
		for (int idFamiglia : famiglieDaEliminare) {

			io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
			
			//Raccoglie i treni della famiglia
			HashSet<IDTreno> treniFamiglia = io.cacheTreniFamiglia.get(idFamiglia);
			treniDaEliminare.addAll(treniFamiglia);
		}
		
		//Elimina i giri treno dei treni di tutte le famiglie
		for (IDTreno idT : treniDaEliminare) {
			for (DatiTrenoCorrispondente dtc : io.getManovre().getGiroTreni(idT)) {
				io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idT);
			}
		}
		
		//Elimina famiglia per famiglia
		for (int idFamiglia : famiglieDaEliminare) {

			//Effettua il backup preventivo in caso di undo
			io.azioniManager.backupFamiglia(idFamiglia);

			// The id is recorded for deletion and removed from both modified sets, since the
			// family is no longer to be saved as changed.
			io.famiglieDaEliminare.add(idFamiglia);
			//Toglie la famiglia eliminata da quelle modificate
			io.famiglieModificate.remove(idFamiglia);
			io.percorsiFamiglieModificate.remove(idFamiglia);

			//Elimina i dati riferiti alla famiglia da tutte le mappe
			io.mapFamiglie.remove(idFamiglia);
			io.percorsoFamiglie.remove(idFamiglia);
			io.cacheTreniFamiglia.remove(idFamiglia);
			io.mapPeriodicitaFamiglie.remove(idFamiglia);
		}

		//Elimina i treni
		io.mapTreni.keySet().removeAll(treniDaEliminare);
		
		// All caches are rebuilt for every family at once (null arguments). A duplicate train
		// number during the rebuild prints a message and ends the JVM with System.exit(0).
		io.cache.invalidaCachePercorsiEPeriodicita(null, null);
		try {
			io.cache.invalidaCacheNumeriTreno(null, null);
		} catch (NumeroTrenoDuplicatoException ex) {
			System.out.println("Errore irreversibile: numero treno duplicato duante eliminazione famiglie!");
			System.exit(0);
		}
		io.cache.invalidaCacheNomiFamiglia(null);
		io.cache.invalidaCachePercorsoFamiglia(null);

		//Gestione gruppo azioni e undo
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Creates a new family and copies the old family's settings, path, composition, schedule
	 * values, symmetry positions, periodicity and per-train data into it. Returns the new id, or 0
	 * when the timetable is not editable. Everything runs in one action group, so a caller-level
	 * undo removes the whole copy.
	 */
	@Override
	public int duplicaFamiglia(int idFamigliaOld, String nuovoNomeFamiglia)
			throws PermessiException, NumeroTrenoDuplicatoException,
			VincoloOrarioException, IllegalTrainNumberException {
		
		if (!io.isEditabile())
			return 0;

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		//Crea la nuova famiglia con il nome deciso
		int idFamigliaNew = creaNuovaFamiglia();
		// The new description goes through setDescrizioneFamiglia, so a name already in use throws
		// NumeroTrenoDuplicatoException.
		setDescrizioneFamiglia(idFamigliaNew, nuovoNomeFamiglia);

		//Copia i dati della famiglia old nella nuova famiglia
		LinkedList<DatiFamigliaPercorsoLocalita> percorsoFam = getPercorsoFamiglia(idFamigliaOld);
		// The margin flags are copied first, in this order. setAllungamentiCalcolati(true)
		// switches additional percentages off, and setAllungamentiPercentualiAdd refuses changes
		// while calculated margins are on, so the copied flags interact through these setters.
		setAllungamentiObbligatori(idFamigliaNew, isAllungamentiObbligatori(idFamigliaOld));
		setAllungamentiCalcolati(idFamigliaNew, isAllungamentiCalcolati(idFamigliaOld));
		setAllungamentiPercentualiAdd(idFamigliaNew, isAllungamentiPercentualiAdd(idFamigliaOld));
		setAllungamentiPercentualiSupp(idFamigliaNew, isAllungamentiPercentualiSupp(idFamigliaOld));
		// getPercorsoFamiglia returns copies, so the new family gets its own entries;
		// setPercorsoFamiglia ignores paths with fewer than 2 passes.
		setPercorsoFamiglia(idFamigliaNew, percorsoFam);
		setComposizioneFamiglia(idFamigliaNew, getComposizioneFamiglia(idFamigliaOld));
		setCategoriaFamiglia(idFamigliaNew, getCategoriaFamiglia(idFamigliaOld));
		setDatiCalcoloTDP(idFamigliaNew, getDatiCalcoloTDP(idFamigliaOld));
		setCadenzaFamiglia(idFamigliaNew, getCadenzaFamiglia(idFamigliaOld));
		setGestoreFamiglia(idFamigliaNew, getGestoreFamiglia(idFamigliaOld));
		setCollezioneFamiglia(idFamigliaNew, getCollezioneFamiglia(idFamigliaOld));
		setColoreFamiglia(idFamigliaNew, getColoreFamiglia(idFamigliaOld));
		setPartenzaPrimoTreno(idFamigliaNew, getPartenzaPrimoTreno(idFamigliaOld));
		setPartenzaPrimoTrenoSimmetrico(idFamigliaNew, getPartenzaPrimoTrenoSimmetrico(idFamigliaOld));
		setNumeroCorse(idFamigliaNew, getNumeroCorse(idFamigliaOld));
		setNumeroCorseSimmetrico(idFamigliaNew, getNumeroCorseSimmetrico(idFamigliaOld));
		// Symmetry positions are added one at a time; setProgressiveSimmetria ignores any larger
		// than the new path size.
		for (int progressiva : getProgressiveSimmetria(idFamigliaOld))
			setProgressiveSimmetria(idFamigliaNew, progressiva);
		// The copies returned by getPeriodicitaFamiglia are re-targeted to the new family, leaving
		// the old family's list as it was.
		LinkedList<DatiPeriodicitaFamiglia> ldpf = getPeriodicitaFamiglia(idFamigliaOld);
		for (DatiPeriodicitaFamiglia dpf : ldpf)
			dpf.idFamiglia = idFamigliaNew;
		setPeriodicitaFamiglia(ldpf);
		
		//Per ogni treno della famiglia old si copiano sul treno con la stessa progressiva
		//della nuova famiglia l'attivazione, i passaggi e la composizione
		Set<IDTreno> setTreniOld = getTreniFamiglia(idFamigliaOld);
		// The new family's trains are copied into a separate set before the loop below changes
		// those trains.
		Set<IDTreno> setTreniNew = new HashSet<IDTreno>(getTreniFamiglia(idFamigliaNew));	//Copia superficiale

		// Old and new trains are paired by equal direct progressive or equal symmetric
		// progressive. An active old train passes its from/to passes to its partner; an inactive
		// one makes the partner inactive. Each own composition change is copied too.
		for (IDTreno idTOld : setTreniOld) {

			for (IDTreno idTNew : setTreniNew) {
				//Assegno daPassaggio, aPassaggio e trenoAttivo dal vecchio al nuovo
				if (idTOld.getProgressivaTrenoFamiglia() != null && idTNew.getProgressivaTrenoFamiglia() != null && idTOld.getProgressivaTrenoFamiglia().intValue() == idTNew.getProgressivaTrenoFamiglia().intValue()) {
					if (io.getTreni().isTrenoAttivo(idTOld)) {
						io.getTreni().setDaPassaggioFamiglia(idTNew, io.getTreni().getDaPassaggioFamiglia(idTOld));
						io.getTreni().setAPassaggioFamiglia(idTNew, io.getTreni().getAPassaggioFamiglia(idTOld));
					} else {
						io.getTreni().setTrenoAttivo(idTNew, false);
					}
					List<IDatiCambioComposizioneTreno> ldcc = io.getTreni().getComposizioneTreno(idTOld, false);
					for (IDatiCambioComposizioneTreno dcc : ldcc)
						io.getTreni().setComposizioneTreno(idTNew, dcc.getComposizioneModel(), dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(), dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
				}
				if (idTOld.getProgressivaTrenoFamigliaSimmetrico() != null && idTNew.getProgressivaTrenoFamigliaSimmetrico() != null && idTOld.getProgressivaTrenoFamigliaSimmetrico().intValue() == idTNew.getProgressivaTrenoFamigliaSimmetrico().intValue()) {
					if (io.getTreni().isTrenoAttivo(idTOld)) {
						io.getTreni().setDaPassaggioFamiglia(idTNew, io.getTreni().getDaPassaggioFamiglia(idTOld));
						io.getTreni().setAPassaggioFamiglia(idTNew, io.getTreni().getAPassaggioFamiglia(idTOld));
					} else {
						io.getTreni().setTrenoAttivo(idTNew, false);
					}
					List<IDatiCambioComposizioneTreno> ldcc = io.getTreni().getComposizioneTreno(idTOld, false);
					for (IDatiCambioComposizioneTreno dcc : ldcc)
						io.getTreni().setComposizioneTreno(idTNew, dcc.getComposizioneModel(), dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(), dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
				}
			}
		}

		//Copia dei piazzamenti specifici per treno
		for (DatiFamigliaPercorsoLocalita dfpl : getPercorsoFamiglia(idFamigliaOld)) {
			if (dfpl.getTipologiaPiazzamento1() == DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO
					|| dfpl.getTipologiaPiazzamento2() == DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO) {
				for (IDTreno idTOld : setTreniOld) {
					if (io.getTreni().isTrenoAttivo(idTOld)) {
						for (IDTreno idTNew : setTreniNew) {
							if (idTOld.getProgressivaTrenoFamiglia() != null && idTNew.getProgressivaTrenoFamiglia() != null && idTOld.getProgressivaTrenoFamiglia().intValue() == idTNew.getProgressivaTrenoFamiglia().intValue()) {
								Map<Integer, DatiPercorsoPiazzamento> mapPiazzamenti = io.getTreni().getPiazzamentiSpecificiTreno(idTOld);
								if (mapPiazzamenti != null) {
									int passaggioTreno = io.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idTOld, dfpl.passaggio);
									if (mapPiazzamenti.containsKey(dfpl.passaggio))
										try {
											// A placement the new train cannot take is skipped
											// silently, so one bad track does not stop the copy.
											io.getTreni().setPiazzamento(idTNew, passaggioTreno, mapPiazzamenti.get(dfpl.passaggio).idBinario);
										} catch (PiazzamentoException e) {
											//Piazzamento non assegnabile: ignorato
										}
								}
							}
						}
					}
				}
			}
		}
		
		//Gestione gruppo azioni e undo
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return idFamigliaNew;
	}

	/**
	 * Replaces the whole path. Paths with fewer than 2 passes and unknown families are ignored.
	 * The caller's list is repaired in place and then stored, so it must not be reused afterwards.
	 */
	@Override
	public void setPercorsoFamiglia(int idFamiglia,
			LinkedList<DatiFamigliaPercorsoLocalita> percorso) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile()) {
			return;
		}
		if (percorso == null || percorso.size()<2 || !io.mapFamiglie.containsKey(idFamiglia)) {
			return;
		}
		// The repair can drop entries (unknown locations, missing arcs, interpolated ends), hence
		// the size check again below.
		controllaPercorsoFamiglia(idFamiglia, percorso);
		for(DatiFamigliaPercorsoLocalita dfpl: percorso) {
			dfpl.idFamiglia=idFamiglia;
		}
		if(percorso.size()<2) {
			return;
		}
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto){
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		// Lost-time entries and symmetry positions refer to passes of the old path, so both are
		// cleared.
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		io.mapFamiglie.get(idFamiglia).progressiveSimmetria.clear();
		io.percorsoFamiglie.put(idFamiglia, percorso);
		// Every train is reset to run the full new path, from pass 1 to the last, and loses all
		// its turns, whose passes no longer match.
		for (IDTreno idT:getTreniFamiglia(idFamiglia)) {
			io.treni.setDaPassaggioFamiglia(idT, 1);
			io.treni.setAPassaggioFamiglia(idT, percorso.size());
			List<DatiTrenoCorrispondente> ldtc=io.manovre.getGiroTreni(idT);
			for(DatiTrenoCorrispondente dtc:ldtc) {
				io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idT);
			}
		}
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		resetRTCTimeAndFolder(idFamiglia);
		if (!gruppoAzioniAperto){
			io.azioniManager.commitGruppoAzioni();
		}

	}


	/**
	 * Appends one pass at the end of the path. An empty path gets a departure at the first
	 * location in the map; otherwise the method picks an arc leaving the last location, preferring
	 * the line the train came in on and avoiding a reversal.
	 */
	@Override
	public void nuovoPassaggioFine(int idFamiglia) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile()) {
			return;
		}
		// Works on a copy; the stored path is replaced only at the end, after every check.
		LinkedList<DatiFamigliaPercorsoLocalita> percorso=getPercorsoFamiglia(idFamiglia);
		if (percorso.isEmpty()) {
			if (io.mapLocalita.isEmpty()) {
				return;
			}
			DatiFamigliaPercorsoLocalita dpl=new DatiFamigliaPercorsoLocalita();
			dpl.oraPartenza=0;
			dpl.tipoPassaggio=TipoPassaggio.PARTENZA;
			dpl.idLocalita=io.mapLocalita.values().iterator().next().idLocalita;
			percorso.add(dpl);
		}else {
			io.permessi.checkPermessoFamiglia(idFamiglia);
			DatiFamigliaPercorsoLocalita dplPrec2=null;
			if (percorso.size() > 1) {
				dplPrec2=percorso.get(percorso.size()-2);
			}
			DatiFamigliaPercorsoLocalita dplPrec=percorso.getLast();
			DatiFamigliaPercorsoLocalita dpl=new DatiFamigliaPercorsoLocalita();
			Integer idArcoScartato=null;
			// First choice: an arc from the last location on the same line as the arc that led
			// into it, not going straight back to the location before.
			if(dplPrec2!=null) {
				int idArcoPrec2=dplPrec2.datiFamigliaPercorsoArco.idArco;
				DatiArco datiArcoPrec2=io.mapArchi.get(idArcoPrec2);
				Integer idLineaEntrante=datiArcoPrec2.idLinea;
				if(idLineaEntrante!=null) {
					for(DatiArco da:io.mapArchi.values()) {
						if ((da.idLocalitaProvenienza==dplPrec.idLocalita) && idLineaEntrante.equals(da.idLinea)
								&&(dplPrec2.idLocalita!=da.idLocalitaDestinazione)) {
							dpl.idLocalita=da.idLocalitaDestinazione;
							dplPrec.datiFamigliaPercorsoArco=new DatiFamigliaPercorsoArco();
							dplPrec.datiFamigliaPercorsoArco.idArco=da.idArco;
							break;
						}
					}
				}
			}
			// Second choice: any arc from the last location not going back. Arcs that go back are
			// remembered in idArcoScartato and used only when nothing else leaves the location,
			// which makes the train reverse.
			if (dplPrec.datiFamigliaPercorsoArco==null) {
				for(DatiArco da:io.mapArchi.values()) {
					if (da.idLocalitaProvenienza==dplPrec.idLocalita) {
						if (dplPrec2==null||da.idLocalitaDestinazione!=dplPrec2.idLocalita) {
							dpl.idLocalita=da.idLocalitaDestinazione;
							dplPrec.datiFamigliaPercorsoArco=new DatiFamigliaPercorsoArco();
							dplPrec.datiFamigliaPercorsoArco.idArco=da.idArco;
							break;
						}else {
							idArcoScartato=da.idArco;
						}
					}
				}
				if(idArcoScartato!=null) {
					if (dplPrec.datiFamigliaPercorsoArco==null) {
						dpl.idLocalita=io.mapArchi.get(idArcoScartato).idLocalitaDestinazione;
						dplPrec.datiFamigliaPercorsoArco=new DatiFamigliaPercorsoArco();
						dplPrec.datiFamigliaPercorsoArco.idArco=idArcoScartato;
					}
				}
			}
			// The reverse arc is searched between the new location and the last one, restricted to
			// the same line when the chosen arc has one. The loops stop once idArcoInverso is no
			// longer 0.
			DatiArco da=io.mapArchi.get(dplPrec.datiFamigliaPercorsoArco.idArco);
			if(da.idLinea==null) {
				Iterator<DatiArco> iDA=io.mapArchi.values().iterator();
				while (iDA.hasNext() && dplPrec.datiFamigliaPercorsoArco.idArcoInverso==0){
					DatiArco da1 = iDA.next();
					if (da1.idLocalitaProvenienza == dpl.idLocalita
									&& da1.idLocalitaDestinazione == dplPrec.idLocalita){
						dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da1.idArco;
					}
				}
			}else {
				Iterator<DatiArco> iDA=io.mapArchi.values().iterator();
				while (iDA.hasNext() && dplPrec.datiFamigliaPercorsoArco.idArcoInverso==0){
					DatiArco da1 = iDA.next();
					if (da1.idLocalitaProvenienza == dpl.idLocalita 
							&& da1.idLocalitaDestinazione == dplPrec.idLocalita
							&&  da1.idLinea.intValue() == da.idLinea.intValue()){
						dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da1.idArco;
					}
				}
			}
			// The old last pass had no departure, being an arrival; it becomes a transit with
			// departure equal to its arrival.
			if (dplPrec.oraPartenza==null) {
				dplPrec.tipoPassaggio=TipoPassaggio.TRANSITO;
				dplPrec.oraPartenza=dplPrec.oraArrivo;
			}
			// With mandatory margins the new arc gets a 60 s minimum running time and zero
			// margins, so all four components are set.
			if(isAllungamentiObbligatori(idFamiglia)){
				dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo=60;
				dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale=0;
				dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare=0;
				dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore=0;
			}
			// The new pass arrives 60 s after the previous departure: a departure at 3600 gives
			// 3660. The repair below turns it into an arrival if its station is not a border
			// station.
			dpl.oraArrivo=dplPrec.oraPartenza+60;
			dpl.oraPartenza=dpl.oraArrivo;
			dpl.tipoPassaggio=TipoPassaggio.TRANSITO;
			percorso.addLast(dpl);
		}
		controllaPercorsoFamiglia(idFamiglia, percorso);
		if (percorso.isEmpty()) {
			return;
		}
		// Only the new last location needs a permission check; the rest of the path was already
		// there.
		io.permessi.checkPermessoLocalita(percorso.getLast().idLocalita);
		boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto){
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		Set<IDTreno> setTreniFamiglia=io.cacheTreniFamiglia.getOrDefault(idFamiglia,new HashSet<>());
		for(IDTreno idT:setTreniFamiglia) {
			DatiTrenoFamiglia dt=(DatiTrenoFamiglia) io.mapTreni.get(idT);
			// The path already holds the new entry, so size-1 is the old last pass. A train ending
			// there is extended by one pass (5 becomes 6 on a path growing from 5 to 6 passes); a
			// turn on that pass blocks the extension, rolls back and throws.
			if (dt.aPassaggioFamiglia==percorso.size()-1) {
				DatiTrenoCorrispondente dtc=io.manovre.getGiroTreni(idT, io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, dt.aPassaggioFamiglia));
				if(dtc!=null) {
					io.azioniManager.rollbackGruppoAzioni();
					throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionFamiglia"));
				}
				dt.aPassaggioFamiglia++;
			}
		}
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		// Connection entries are checked against the new path before it is stored.
		controllaPassaggiCorrispondenze(idFamiglia, percorso);

		io.percorsoFamiglie.put(idFamiglia,percorso);
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		if (!gruppoAzioniAperto){
			io.azioniManager.commitGruppoAzioni();
		}
	}


	/**
	 * Extends the path along the line of the penultimate arc, adding passes until the last
	 * location has no onward arc on that line. Needs at least 2 passes and an arc with a line on
	 * the penultimate pass; otherwise nothing happens.
	 */
	@Override
	public void nuoviPassaggiLinea(int idFamiglia) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile()) {
			return;
		}
		LinkedList<DatiFamigliaPercorsoLocalita> percorso=getPercorsoFamiglia(idFamiglia);
		if (percorso.size()<2){
			return;
		}
		if (io.mapLocalita.isEmpty()) {
			return;
		}
		DatiFamigliaPercorsoLocalita dplPrec2=null;
		if (percorso.size() > 1) {
			dplPrec2=percorso.get(percorso.size()-2);
		}
		int lunghezzaPercorsoOld=percorso.size();
		DatiFamigliaPercorsoLocalita dplPrec=percorso.getLast();	
		if(dplPrec2==null|| dplPrec2.datiFamigliaPercorsoArco==null) {
			return;
		}
		Integer idLinea = (io.mapArchi.get(dplPrec2.datiFamigliaPercorsoArco.idArco)).idLinea;
		if (idLinea == null){
			return;
		}
		io.permessi.checkPermessoFamiglia(idFamiglia);
		// prosegue lungo la linea finché dall'ultima località esce un solo arco
		int numeroArchiUscenti=1;
		while (numeroArchiUscenti==1) {
			numeroArchiUscenti=0;
			DatiFamigliaPercorsoLocalita dpl=new DatiFamigliaPercorsoLocalita();
			Iterator<DatiArco> iDA=io.mapArchi.values().iterator();
			while (iDA.hasNext() && dplPrec.datiFamigliaPercorsoArco==null){
				DatiArco da = iDA.next();
				if (da.idLocalitaProvenienza == dplPrec.idLocalita 
						&& Objects.equals(da.idLinea, idLinea)){
					numeroArchiUscenti++;
					if(da.idLocalitaDestinazione == dplPrec2.idLocalita){
						numeroArchiUscenti--;
						continue;
					}
					dpl.idLocalita=da.idLocalitaDestinazione;
					dplPrec.datiFamigliaPercorsoArco=new DatiFamigliaPercorsoArco();
					dplPrec.datiFamigliaPercorsoArco.idArco=da.idArco;
					if(isAllungamentiObbligatori(idFamiglia)){
						dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo=60;
						dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale=0;
						dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare=0;
						dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore=0;
					}
					// Each location added must be permitted; a PermessiException leaves the stored
					// path untouched, as only the copy was changed.
					io.permessi.checkPermessoLocalita(dpl.idLocalita);
				}
			}
			iDA=io.mapArchi.values().iterator();
			while (iDA.hasNext() && dplPrec.datiFamigliaPercorsoArco!=null && dplPrec.datiFamigliaPercorsoArco.idArcoInverso<=0){
				DatiArco da = iDA.next();
				if (da.idLocalitaProvenienza == dpl.idLocalita 
						&& da.idLocalitaDestinazione == dplPrec.idLocalita
						&& Objects.equals(da.idLinea, idLinea)){
					dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da.idArco;
				}
			}			
			// The new pass arrives 60 s after the previous departure, or after the previous
			// arrival when that pass has no departure.
			dpl.oraArrivo=(dplPrec.oraPartenza==null?dplPrec.oraArrivo:dplPrec.oraPartenza)+60;
			dpl.oraPartenza=dpl.oraArrivo;
			dpl.tipoPassaggio=TipoPassaggio.TRANSITO;
			// When no onward arc was found, an entry with no location set is still appended; the
			// repair below drops entries whose location is not in the location map.
			percorso.addLast(dpl);
			dplPrec2=dplPrec;
			dplPrec=dpl;
		}
		
		boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto){
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		controllaPercorsoFamiglia(idFamiglia, percorso);
		Set<IDTreno> setTreniFamiglia=io.cacheTreniFamiglia.getOrDefault(idFamiglia,new HashSet<>());
		for(IDTreno idT:setTreniFamiglia) {
			DatiTrenoFamiglia dt=(DatiTrenoFamiglia) io.mapTreni.get(idT);
			// Trains ending at the old last pass are extended by the number of added passes: old
			// length 5, new length 8 moves aPassaggioFamiglia from 5 to 8. A turn on the old last
			// pass rolls back and throws instead.
			if (dt.aPassaggioFamiglia==lunghezzaPercorsoOld) {
				DatiTrenoCorrispondente dtc=io.manovre.getGiroTreni(idT, io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, dt.aPassaggioFamiglia));
				if(dtc!=null) {
					io.azioniManager.rollbackGruppoAzioni();
					throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionFamiglia"));
				}
				dt.aPassaggioFamiglia+=percorso.size()-lunghezzaPercorsoOld;
			}
		}
		controllaPassaggiCorrispondenze(idFamiglia, percorso);
		io.percorsoFamiglie.put(idFamiglia, percorso);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		if (!gruppoAzioniAperto){
			io.azioniManager.commitGruppoAzioni();
		}
	}


	/**
	 * Removes the last pass. Paths with one pass or less and unknown families are ignored.
	 */
	@Override
	public void rimuoviUltimoPassaggio(int idFamiglia) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile()) {
			return;
		}
		LinkedList<DatiFamigliaPercorsoLocalita> percorso=getPercorsoFamiglia(idFamiglia);
		DatiFamigliaTreni dft=io.mapFamiglie.get(idFamiglia);
		if(percorso==null || percorso.size()<=1 || dft==null) {
			return;
		}
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(percorso.getLast().idLocalita);
		boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto){
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		int lunghezzaPercorsoOld=percorso.size();
		// The new last pass becomes an arrival, so its published departure is cleared.
		if (percorso.size()>1) {
			percorso.get(percorso.size()-2).partenzaPubblicata=null;
		}
		int passaggio=percorso.removeLast().passaggio;
		// A symmetry position equal to the removed pass number is dropped, and the new last entry
		// loses its outgoing arc.
		dft.progressiveSimmetria.remove(passaggio);
		if (!percorso.isEmpty()) {
			percorso.getLast().datiFamigliaPercorsoArco=null;
		}
		controllaPercorsoFamiglia(idFamiglia, percorso);
		controllaPassaggiCorrispondenze(idFamiglia, percorso);
		for(IDTreno idT:getTreniFamiglia(idFamiglia)) {
			DatiTrenoFamiglia dtf=(DatiTrenoFamiglia) io.mapTreni.get(idT);
			// Trains running beyond the shorter path are cut back to its end; a turn on any
			// removed pass rolls back and throws.
			if (dtf.aPassaggioFamiglia>percorso.size()) {
				for(int i=percorso.size()+1;i<=lunghezzaPercorsoOld; i++) {
					DatiTrenoCorrispondente dtc=io.manovre.getGiroTreni(idT, io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, i));
					if(dtc!=null) {
						io.azioniManager.rollbackGruppoAzioni();
						throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionFamiglia"));
					}
				}
				dtf.aPassaggioFamiglia=percorso.size();
			}
		}
		// Each train must keep at least 2 passes: the path length minus the positions outside the
		// train's range must be 2 or more, otherwise the removal is rolled back.
		for (IDTreno idT : getTreniFamiglia(idFamiglia)){
			int shortCourses = getNumberOfShorterCourses(idT, percorso);
			if ((percorso.size() - shortCourses) < 2){
				io.azioniManager.rollbackGruppoAzioni();
				throw new VincoloOrarioException(MessageFormat.format(io.testi.getString("InterfacciaOrario.erroreCorseNonEliminabili"), 
						io.getTreni().getNumeroTreno(idT)));
			}
		}
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		io.percorsoFamiglie.put(idFamiglia, percorso);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		if (!gruppoAzioniAperto){
			io.azioniManager.commitGruppoAzioni();
		}
	}
	
	/**
	 * Counts path positions 0..size-1 outside the train's range. With 6 passes and a direct train
	 * from pass 2 to pass 5, positions 0 and 5 are outside, giving 2, so 4 passes remain.
	 */
	private int getNumberOfShorterCourses (IDTreno idT, LinkedList<DatiFamigliaPercorsoLocalita> percorso){
		int count = 0;
		for (int i = 0; i < percorso.size(); i++){
			if (isShorterCoursesPass(idT, percorso, i)){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * For a direct train, position pass is outside when pass+1 lies before daPassaggio or after
	 * aPassaggio. For a train without a direct progressive the range is mirrored against the path
	 * length: with 6 passes, from 2 and to 5, positions 0 and 5 are outside.
	 */
	private boolean isShorterCoursesPass (IDTreno idT, LinkedList<DatiFamigliaPercorsoLocalita> percorso, int pass){
		if (idT.getProgressivaTrenoFamigliaSimmetrico()==null){
			return (io.getTreni().getDaPassaggioFamiglia(idT) > (pass + 1)) 
					|| (io.getTreni().getAPassaggioFamiglia(idT) < (pass + 1));
		} else {
			return ((percorso.size() - io.getTreni().getAPassaggioFamiglia(idT))> pass) 
					|| ((percorso.size() - io.getTreni().getDaPassaggioFamiglia(idT)) < pass);
		}
	}
	
	/**
	 * Prepends one pass, choosing an arc into the current first location, and shifts every
	 * pass-numbered piece of data of the trains by one: bounds, custom placements, symmetry
	 * positions and connection entries.
	 */
	@Override
	public void nuovoPassaggioInizio(int idFamiglia) throws VincoloOrarioException, PermessiException {
		// Verifico che possa essere effettuata la modifica dello scenario corrente
		if(!io.isEditabile()) {
			return;
		}
		
		// Verifico che la famiglia esista
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = getPercorsoFamiglia(idFamiglia);
		if(dft == null || percorso == null) {
			return;
		}
		
		io.permessi.checkPermessoFamiglia(idFamiglia);
		
		if(percorso.isEmpty()) {
			// Se il percorso è vuoto, aggiungo la prima localita dell'elenco
			if(io.mapLocalita.isEmpty()) {
				return;
			}
			DatiFamigliaPercorsoLocalita dpl = new DatiFamigliaPercorsoLocalita();
			dpl.oraPartenza = 0;
			dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			dpl.idLocalita = io.mapLocalita.values().iterator().next().idLocalita;
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.add(dpl);
		} else {
			// Determino l'attuale passaggio successivo a quello nuovo da aggiungere
			DatiFamigliaPercorsoLocalita dplSec = null;
			if(percorso.size() > 1) {
				dplSec = percorso.get(1);
			}

			// Recupero il primo elemento del percorso
			DatiFamigliaPercorsoLocalita dplFirst = percorso.getFirst();
			
			DatiFamigliaPercorsoLocalita dpl = new DatiFamigliaPercorsoLocalita();
			
			// Determino un arco a caso che arrivi alla localita selezionata
			Integer idArcoScartato = null;
			// Looks for arcs ending at the first location. An arc coming from the second location
			// would make the train go back and forth, so it is only kept as a fallback; since
			// idArcoInverso is not set in this loop, it keeps scanning and a later suitable arc
			// replaces an earlier one.
			Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
			while(iDA.hasNext() && (dpl.datiFamigliaPercorsoArco == null || dpl.datiFamigliaPercorsoArco.idArco <= 0 || dpl.datiFamigliaPercorsoArco.idArcoInverso <= 0)) {
				DatiArco da = iDA.next();
				
				if(da.idLocalitaDestinazione == dplFirst.idLocalita) {
					if(dplSec != null && da.idLocalitaProvenienza == dplSec.idLocalita) {
						// Se la corsa è identica a quella esistente, la scarto
						idArcoScartato = da.idArco;
						continue;
					}
					
						dpl.idLocalita = da.idLocalitaProvenienza;
						dpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
						dpl.datiFamigliaPercorsoArco.idArco = da.idArco;
				}
			}
			
			// Se non ho trovato un treno che non porti nello stesso punto in cui sarebbe il primo, uso quello che scartavo sopra
			if(idArcoScartato != null && dpl.datiFamigliaPercorsoArco == null) {
				dpl.idLocalita = io.mapArchi.get(idArcoScartato).idLocalitaProvenienza;
				dpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
				dpl.datiFamigliaPercorsoArco.idArco = idArcoScartato;
			}
			
			// Determino l'arco inverso
			DatiArco da = io.mapArchi.get(dpl.datiFamigliaPercorsoArco.idArco);
			if(da.idLinea == null) {
				iDA = io.mapArchi.values().iterator();
				while(iDA.hasNext() && dpl.datiFamigliaPercorsoArco.idArcoInverso == 0) {
					DatiArco da1 = iDA.next();
					if(da1.idLocalitaDestinazione == dpl.idLocalita && da1.idLocalitaProvenienza == dplFirst.idLocalita) {
						dpl.datiFamigliaPercorsoArco.idArcoInverso = da1.idArco;
					}
				}
			} else {
				iDA = io.mapArchi.values().iterator();
				while(iDA.hasNext() && dpl.datiFamigliaPercorsoArco.idArcoInverso == 0) {
					DatiArco da1 = iDA.next();
					if(da1.idLocalitaDestinazione == dpl.idLocalita && da1.idLocalitaProvenienza == dplFirst.idLocalita && da1.idLinea.intValue() == da.idLinea.intValue()) {
						dpl.datiFamigliaPercorsoArco.idArcoInverso = da1.idArco;
					}
				}
			}
			
			// The old first pass becomes a transit, arriving when it used to depart.
			if(dplFirst.oraArrivo == null) {
				dplFirst.tipoPassaggio = TipoPassaggio.TRANSITO;
				dplFirst.oraArrivo = dplFirst.oraPartenza;
			}
			
			if(isAllungamentiObbligatori(idFamiglia)) {
				dpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 60;
				dpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = 0;
				dpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = 0;
				dpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = 0;
			}
			
			// The new first pass departs 60 s before the old first arrival: with the old departure
			// at 0 it departs at -60, and the repair below shifts all times by +60 so the first
			// departure is 0 again.
			dpl.oraPartenza = dplFirst.oraArrivo - 60;
			dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.addFirst(dpl);
			
			// Correggo eventuali indici simmetrie
			Set<Integer> temp = new HashSet<>();
			for(int p : dft.progressiveSimmetria) {
				temp.add(p + 1);
			}
			dft.progressiveSimmetria = temp;
			
			// Anticipo l'ora di partenza del primo treno della famiglia
			if(!dft.progressiveSimmetria.isEmpty()) {
				dft.partenzaPrimoTreno -= 60;
			}
		}

		controllaPercorsoFamiglia(idFamiglia, percorso);
		if(percorso.isEmpty()) {
			return;
		}

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto) {
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		
		// Incremento l'indice del passaggio per i treni di questa famiglia
		Set<IDTreno> setTreniFamiglia = io.cacheTreniFamiglia.getOrDefault(idFamiglia, new HashSet<>());
		for(IDTreno idT : setTreniFamiglia) {
			// Aggiorno i piazzamenti personalizzati
			Map<Integer, DatiPercorsoPiazzamento> piazzamentiCustomOld = io.piazzamentiDiversi.remove(idT);
			if(piazzamentiCustomOld != null) {
				Map<Integer, DatiPercorsoPiazzamento> piazzamentiCustom = new HashMap<>();
				for(Map.Entry<Integer, DatiPercorsoPiazzamento> e : piazzamentiCustomOld.entrySet()) {
					if(e.getKey() + 1 > 0) {
						DatiPercorsoPiazzamento dpp = e.getValue();
						dpp.passaggioFamiglia ++;
						piazzamentiCustom.put(e.getKey() + 1, dpp);
					}
				}
				io.piazzamentiDiversi.put(idT, piazzamentiCustom);
			}
			
			DatiTrenoFamiglia dt = (DatiTrenoFamiglia) io.mapTreni.get(idT);
			dt.aPassaggioFamiglia ++;
			// A train starting after pass 1 keeps its start; one starting at pass 1 stays at 1 and
			// so now includes the new pass, which is refused with a rollback when it has a turn on
			// pass 1.
			if(dt.daPassaggioFamiglia > 1) {
				dt.daPassaggioFamiglia ++;
			} else {
				DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idT, 1);
				if(dtc != null) {
					io.azioniManager.rollbackGruppoAzioni();
					throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionFamiglia"));
				}
			}
		}
		
		// Elimino ogni perditempo della famiglia
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		
		Set<Integer> corrispondenzeModificate = new HashSet<>();
		
		// Aggiorno il passaggio per eventuali incroci corrispondenze
		for(IDTreno idT : getTreniFamiglia(idFamiglia)) {
			// All the train's connections are backed up before their entries are renumbered, so
			// undo restores them.
			for(DatiTrenoCorrispondente dtc : io.manovre.getGiroTreni(idT)) {
				io.azioniManager.backupCorrispondenza(dtc.getIDCorrispondenza());
			}

			// Entries move from pass p to p+1 for descending p; going upward would move an entry
			// from 1 to 2 and then from 2 to 3 on the next step.
			for(int p = percorso.size(); p >= 1; p--) {
				DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idT, p);
				if(dtc != null) {
					HashSet<TrenoPassaggioCorrispondenza> tpcsNew = new HashSet<>();
					Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
					while(iTP.hasNext()) {
						TrenoPassaggioCorrispondenza tpc = iTP.next();
						if(tpc.getIDTreno().equals(idT) && tpc.getPassaggio() == p) {
							TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(), tpc.getPassaggio() + 1, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
							tpcsNew.add(tpcNew);
							iTP.remove();
							corrispondenzeModificate.add(dtc.getIDCorrispondenza());
						}
					}
					dtc.idTreniInArrivo.addAll(tpcsNew);
					tpcsNew.clear();
					Iterator<TrenoPassaggioCorrispondenza> iTP1 = dtc.idTreniInPartenza.iterator();
					while(iTP1.hasNext()) {
						TrenoPassaggioCorrispondenza tpc = iTP1.next();
						if(tpc.getIDTreno().equals(idT) && tpc.getPassaggio() == p) {
							TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(), tpc.getPassaggio() + 1, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
							tpcsNew.add(tpcNew);
							iTP1.remove();
							corrispondenzeModificate.add(dtc.getIDCorrispondenza());
						}
					}
					dtc.idTreniInPartenza.addAll(tpcsNew);
				}
			}
		}
		
		// Aggiorno la famiglia
		io.percorsoFamiglie.put(idFamiglia, percorso);
		
		// Aggiorno le collezioni che disciplinano quali elementi sono stati modificati
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		
		// Aggiorno la cache
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		
		// Changed connections are marked modified and their caches invalidated only after all
		// trains were processed.
		for(int idC : corrispondenzeModificate) {
			io.corrispondenzeModificate.add(idC);
			io.cache.invalidaCacheGiriTreno(idC);
		}
		
		if(!gruppoAzioniAperto) {
			io.azioniManager.commitGruppoAzioni();
		}
	}

	/**
	 * Removes the first pass. The repair can also drop interpolated passes that become leading, so
	 * the number of cut passes is the difference in length, and every pass-numbered piece of train
	 * data moves down by that number.
	 */
	@Override
	public void rimuoviPrimoPassaggio(int idFamiglia) throws VincoloOrarioException, PermessiException {
		// Verifico che possa essere effettuata la modifica dello scenario corrente
		if(!io.isEditabile()) {
			return;
		}
		
		// Verifico che la famiglia esista
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorsoOld = getPercorsoFamiglia(idFamiglia);
		if(dft == null || percorsoOld == null || percorsoOld.size() <= 1) {
			return;
		}
		
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(percorsoOld.getFirst().idLocalita);
		
		// A second copy is edited while percorsoOld keeps the old entries and times, which are
		// needed below.
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = getPercorsoFamiglia(idFamiglia);
		percorso.removeFirst();

		controllaPercorsoFamiglia(idFamiglia, percorso);
		if(percorso.isEmpty()) {
			return;
		}

		// Da ora in poi non si deve più uscire dal metodo prima di aver effettuato un commit o un rollback
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto) {
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		
		// Sposto la partenza del primo treno sull'ora di partenza del nuovo primo passaggio
		int numeroEntryPercorsoTagliate = percorsoOld.size() - percorso.size();
		// The repair has shifted the copy so its first departure is 0; the old departure of the
		// new first pass is added to the first-train departure to keep absolute times. If the old
		// pass 2 departed at 300, partenzaPrimoTreno grows by 300.
		if(percorso.size() > 1) {
			DatiFamigliaPercorsoLocalita dfpl1 = percorsoOld.get(numeroEntryPercorsoTagliate);
			if(dfpl1.oraPartenza != null) {
				dft.partenzaPrimoTreno += dfpl1.oraPartenza;
			}
		}

		// Correggo eventuali indici simmetrie
		Set<Integer> nuoveProgressiveSimmetria = new HashSet<>();
		// Symmetry positions move down by the number of cut passes; position 0 no longer exists
		// and is dropped. They are stored only after the checks below pass.
		for(int p : dft.progressiveSimmetria) {
			nuoveProgressiveSimmetria.add(p - numeroEntryPercorsoTagliate);
		}
		nuoveProgressiveSimmetria.remove(0);
		
		Set<Integer> corrispondenzeModificate = new HashSet<>();
		
		// Correggo gli incroci corrispondenze dei treni coinvolti in questa famiglia
		for(IDTreno idT : getTreniFamiglia(idFamiglia)) {
			for(DatiTrenoCorrispondente dtc : io.manovre.getGiroTreni(idT)) {
				io.azioniManager.backupCorrispondenza(dtc.getIDCorrispondenza());
			}

			DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idT);
			// A train starting after the cut part only has its start moved down. A train starting
			// inside it is refused when it has a turn on a cut pass; otherwise its connection
			// entries are renumbered down by the cut count.
			if(dtf.daPassaggioFamiglia > numeroEntryPercorsoTagliate) {
				dtf.daPassaggioFamiglia -= numeroEntryPercorsoTagliate;
			} else {
				for(int i = 1; i <= numeroEntryPercorsoTagliate; i ++) {
					DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idT, i);
					if(dtc != null) {
						io.azioniManager.rollbackGruppoAzioni();
						throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionFamiglia"));
					}
					// Entries are renumbered for ascending passes; each moves to a lower pass
					// already visited, so it is not matched again.
					for(int p = 0; p <= percorso.size(); p++) {
						dtc = io.manovre.getGiroTreni(idT, p + 1);
						if(dtc != null) {
							HashSet<TrenoPassaggioCorrispondenza> tpcModificati = new HashSet<>();
							Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
							while(iTP.hasNext()) {
								TrenoPassaggioCorrispondenza tpc = iTP.next();
								if(tpc.getIDTreno().equals(idT) && tpc.getPassaggio() == p + 1) {
									int nuovoPassaggio = tpc.getPassaggio() - numeroEntryPercorsoTagliate;
									TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(), nuovoPassaggio, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
									iTP.remove();
									tpcModificati.add(tpcNew);
									corrispondenzeModificate.add(dtc.getIDCorrispondenza());
								}
							}
							dtc.idTreniInArrivo.addAll(tpcModificati);
							tpcModificati.clear();
							Iterator<TrenoPassaggioCorrispondenza> iTP1 = dtc.idTreniInPartenza.iterator();
							while(iTP1.hasNext()) {
								TrenoPassaggioCorrispondenza tpc = iTP1.next();
								if(tpc.getIDTreno().equals(idT) && tpc.getPassaggio() == p + 1) {
									int nuovoPassaggio = tpc.getPassaggio() - numeroEntryPercorsoTagliate;
									TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(), nuovoPassaggio, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
									iTP1.remove();
									tpcModificati.add(tpcNew);
									corrispondenzeModificate.add(dtc.getIDCorrispondenza());
								}
							}
							dtc.idTreniInPartenza.addAll(tpcModificati);
						}
					}
				}
			}
			dtf.aPassaggioFamiglia -= numeroEntryPercorsoTagliate;
			
			// Aggiorno i piazzamenti personalizzati
			Map<Integer, DatiPercorsoPiazzamento> piazzamentiCustomOld = io.piazzamentiDiversi.remove(idT);
			if(piazzamentiCustomOld != null) {
				Map<Integer, DatiPercorsoPiazzamento> piazzamentiCustom = new HashMap<>();
				for(Map.Entry<Integer, DatiPercorsoPiazzamento> e : piazzamentiCustomOld.entrySet()) {
					// Custom placements move down by the cut count; those on cut passes (new key 0
					// or less) are dropped.
					if(e.getKey() - numeroEntryPercorsoTagliate > 0) {
						DatiPercorsoPiazzamento dpp = e.getValue();
						dpp.passaggioFamiglia -= numeroEntryPercorsoTagliate;
						piazzamentiCustom.put(e.getKey() - numeroEntryPercorsoTagliate, dpp);
					}
				}
				io.piazzamentiDiversi.put(idT, piazzamentiCustom);
			}
		}

		// Verifico che ogni treno della famiglia conservi almeno due passaggi
		for(IDTreno idT : getTreniFamiglia(idFamiglia)) {
			int shortCourses = getNumberOfShorterCourses(idT, percorso);
			if(percorso.size() - shortCourses < 2) {
				io.azioniManager.rollbackGruppoAzioni();
				throw new VincoloOrarioException(io.testi.getString("InterfacciaOrario.erroreCorseNonEliminabili"));
			}
		}
		
		// Correggo eventuali indici simmetrie
		dft.progressiveSimmetria = nuoveProgressiveSimmetria;

		// Elimino tutti gli eventuali perditempi su questa famiglia
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		
		// Aggiorno la famiglia
		io.percorsoFamiglie.put(idFamiglia, percorso);
		
		// Aggiorno le collezioni che disciplinano quali elementi sono stati modificati
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		
		// Aggiorno la cache
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		
		for(int idC : corrispondenzeModificate) {
			io.corrispondenzeModificate.add(idC);
			io.cache.invalidaCacheGiriTreno(idC);
		}
		
		if(!gruppoAzioniAperto) {
			io.azioniManager.commitGruppoAzioni();
		}
	}

	/**
	 * Controlla il percorso della famiglia e lo ripara, eliminando le località e
	 * gli archi non validi e sistemando passaggi, tipi di passaggio, orari,
	 * piazzamenti e velocità.
	 * 
	 * @param idFamiglia
	 * @param percorso
	 */
	private void controllaPercorsoFamiglia(final int idFamiglia, final LinkedList<DatiFamigliaPercorsoLocalita> percorso) {
		// controllo che non ci siano località interpolate all'inizio o alla fine
		DatiFamigliaPercorsoLocalita dplI;
		// Interpolated entries are not allowed at either end, so they are removed until a real
		// pass is first and last. An empty path, or one made only of interpolated entries, makes
		// getFirst/getLast throw NoSuchElementException.
		do {
			dplI = percorso.getFirst();
			if (dplI.orarioInterpolato) {
				percorso.removeFirst();
			}
		} while (dplI.orarioInterpolato);
		do {
			dplI = percorso.getLast();
			if (dplI.orarioInterpolato) {
				percorso.removeLast();
			}
		} while (dplI.orarioInterpolato);
		// primo ciclo per ripulire le località inesistenti
		Iterator<DatiFamigliaPercorsoLocalita> iDPL = percorso.iterator();
		DatiFamigliaPercorsoLocalita dplPrec = null;
		while (iDPL.hasNext()) {
			DatiFamigliaPercorsoLocalita dpl = iDPL.next();
			if (!io.mapLocalita.containsKey(dpl.idLocalita)) {
				iDPL.remove();
			}
		}
		// dopo la ripulitura controllo gli archi tra località consecutive
		iDPL = percorso.iterator();
		dplPrec = null;
		// Checks the arcs between consecutive entries. A missing arc is searched in both
		// directions; if either direction is missing, the current entry is removed and the next
		// one is tested against the same previous entry.
		while (iDPL.hasNext()) {
			DatiFamigliaPercorsoLocalita dpl = iDPL.next();
			if (dplPrec != null) {
				if (dplPrec.datiFamigliaPercorsoArco == null) {
					// setto nuovo datifamigliapercorsoarco
					dplPrec.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
					// cerco l'arco
					for (DatiArco da : io.mapArchi.values()) {
						if (da.idLocalitaProvenienza == dplPrec.idLocalita
								&& da.idLocalitaDestinazione == dpl.idLocalita) {
							dplPrec.datiFamigliaPercorsoArco.idArco = da.idArco;
						}
						if (da.idLocalitaDestinazione == dplPrec.idLocalita
								&& da.idLocalitaProvenienza == dpl.idLocalita) {
							dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da.idArco;
						}
					}
					if (dplPrec.datiFamigliaPercorsoArco.idArco <= 0
							|| dplPrec.datiFamigliaPercorsoArco.idArcoInverso <= 0) {
						dpl = null;
						iDPL.remove();
					}
				} else {
					// controllo l'arco senso diretto
					DatiArco da = io.mapArchi.get(dplPrec.datiFamigliaPercorsoArco.idArco);
					if (da == null) {
						dpl = null;
						iDPL.remove();
						dplPrec.datiFamigliaPercorsoArco = null;
					} else if (da.idLocalitaProvenienza != dplPrec.idLocalita
							|| da.idLocalitaDestinazione != dpl.idLocalita) {
						dplPrec.datiFamigliaPercorsoArco.idArco = 0;
						for (DatiArco da2 : io.mapArchi.values()) {
							if (da2.idLocalitaProvenienza == dplPrec.idLocalita
									&& da2.idLocalitaDestinazione == dpl.idLocalita) {
								dplPrec.datiFamigliaPercorsoArco.idArco = da2.idArco;
							}
						}
						if (dplPrec.datiFamigliaPercorsoArco.idArco <= 0) {
							dpl = null;
							iDPL.remove();
						}
					}
					if (dpl != null) {
						// controllo l'arco senso inverso
						da = io.mapArchi.get(dplPrec.datiFamigliaPercorsoArco.idArcoInverso);
						if (da == null) {
							dpl = null;
							iDPL.remove();
							dplPrec.datiFamigliaPercorsoArco = null;
						} else if (da.idLocalitaDestinazione != dplPrec.idLocalita
								|| da.idLocalitaProvenienza != dpl.idLocalita) {
							dplPrec.datiFamigliaPercorsoArco.idArcoInverso = 0;
							for (DatiArco da2 : io.mapArchi.values()) {
								if (da2.idLocalitaDestinazione == dplPrec.idLocalita
										&& da2.idLocalitaProvenienza == dpl.idLocalita) {
									dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da2.idArco;
								}
							}
							if (dplPrec.datiFamigliaPercorsoArco.idArcoInverso <= 0) {
								dpl = null;
								iDPL.remove();
							}
						}
					}
				}
			}
			// The previous entry advances only when the current one was kept.
			if (dpl != null) {
				dplPrec = dpl;
			}
		}
		// ricostruisco la famiglia ex novo
		if (percorso.isEmpty()) {
			return;
		}
		// l'ultimo non ha arco
		percorso.getLast().datiFamigliaPercorsoArco = null;
		int passaggio = 1;
		for (DatiFamigliaPercorsoLocalita dpl : percorso) {
			dpl.passaggio = passaggio;
			dpl.idFamiglia = idFamiglia;
			if (dpl.datiFamigliaPercorsoArco != null) {
				dpl.datiFamigliaPercorsoArco.passaggio = passaggio;
				dpl.datiFamigliaPercorsoArco.idFamiglia = idFamiglia;
			}
			passaggio++;
		}
		passaggio--;
		if (percorso.size() > 1) {
			// assegno i tipi di passaggio
			for (DatiFamigliaPercorsoLocalita dpl : percorso) {
				if (dpl.tipoPassaggio == null) {
					dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
				}
				// Intermediate passes cannot be departures or arrivals: they become transits,
				// taking the arrival as departure when the departure is missing, otherwise the
				// departure as arrival.
				if (dpl.passaggio > 1 && dpl.passaggio < passaggio
						&& (dpl.tipoPassaggio.isPartenza() || dpl.tipoPassaggio.isArrivo())) {
					dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
					if (dpl.oraPartenza == null) {
						dpl.oraPartenza = dpl.oraArrivo;
					} else {
						dpl.oraArrivo = dpl.oraPartenza;
					}
				}
			}
			// le località estreme che non sono di confine sono solo di arrivo o di partenza
			DatiFamigliaPercorsoLocalita dpl = percorso.getLast();
			DatiLocalita dl = io.mapLocalita.get(dpl.idLocalita);
			if (!dl.stazioneDiConfine) {
				dpl.oraPartenza = null;
				dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
			}
			dpl = percorso.getFirst();
			dl = io.mapLocalita.get(dpl.idLocalita);
			if (!dl.stazioneDiConfine) {
				dpl.oraArrivo = null;
				dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			}
		}
		// controllo tempistiche
		if (percorso.size() > 1 && percorso.getFirst().oraPartenza != 0) {
			// sposto all'inizio le tempistiche
			int delta = percorso.getFirst().oraPartenza;
			for (DatiFamigliaPercorsoLocalita dpl : percorso) {
				if (dpl.oraArrivo != null) {
					dpl.oraArrivo -= delta;
				}
				if (dpl.oraPartenza != null) {
					dpl.oraPartenza -= delta;
				}
			}
		}
		// Makes times run forward. A missing arrival becomes previous departure + 1. An arrival
		// equal to the previous departure moves 1 s later, with its departure. An earlier one gets
		// whole days added, and one more than a day later loses days. With the previous departure
		// at 86000, an arrival at 400 becomes 86800.
		int partenzaPrecedente = -1;
		for (DatiFamigliaPercorsoLocalita dpl : percorso) {
			if (!dpl.tipoPassaggio.isPartenza()) {
				if (dpl.oraArrivo == null) {
					dpl.oraArrivo = partenzaPrecedente + 1;
				} else {
					while (dpl.oraArrivo <= partenzaPrecedente) {
						if (dpl.oraArrivo == partenzaPrecedente) {
							dpl.oraArrivo++;
							if (dpl.oraPartenza != null) {
								dpl.oraPartenza++;
							}
						} else {
							dpl.oraArrivo += 3600 * 24;
						}
					}
					while (partenzaPrecedente + 24 * 3600 < dpl.oraArrivo) {
						dpl.oraArrivo -= 3600 * 24;
					}
				}
			}
			if (!dpl.tipoPassaggio.isArrivo()) {
				if (dpl.oraPartenza == null) {
					dpl.oraPartenza = dpl.oraArrivo;
				} else {
					// Departures of non-origin passes are brought into the day starting at their
					// arrival: arrival 100 and departure 50 give 86450; arrival 100 and departure
					// 86600 give 200.
					if (!dpl.tipoPassaggio.isPartenza()) {
						while (dpl.oraPartenza < dpl.oraArrivo) {
							dpl.oraPartenza += 3600 * 24;
						}
						while (dpl.oraPartenza - 24 * 3600 >= dpl.oraArrivo) {
							dpl.oraPartenza -= 3600 * 24;
						}
					}
				}
				partenzaPrecedente = dpl.oraPartenza;
			}
		}
		// per le località che non sono stazioni il piazzamento va messo sul default
		for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
			if (!io.getInfrastruttura().isStazione(dfpl.idLocalita)) {
				dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT);
				dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT);
			}
		}
		// sugli archi con orario interpolato riporto l'ultima velocità nota,
		// in entrambi i sensi di percorrenza
		Integer lastVelocitaImpostazione = null;
		for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazione(lastVelocitaImpostazione);
				} else {
					lastVelocitaImpostazione = dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione();
				}
			}
		}
		lastVelocitaImpostazione = null;
		for (int i = percorso.size() - 1; i >= 0; i--) {
			DatiFamigliaPercorsoLocalita dfpl = percorso.get(i);
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazioneInversa(lastVelocitaImpostazione);
				} else {
					lastVelocitaImpostazione = dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa();
				}
			}
		}
		Integer lastVelocitaMassima = null;
		for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					dfpl.datiFamigliaPercorsoArco.setVelocitaMassima(lastVelocitaMassima);
				} else {
					lastVelocitaMassima = dfpl.datiFamigliaPercorsoArco.getVelocitaMassima();
				}
			}
		}
		lastVelocitaMassima = null;
		for (int i = percorso.size() - 1; i >= 0; i--) {
			DatiFamigliaPercorsoLocalita dfpl = percorso.get(i);
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					dfpl.datiFamigliaPercorsoArco.setVelocitaMassimaInversa(lastVelocitaMassima);
				} else {
					lastVelocitaMassima = dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa();
				}
			}
		}
	}

	// controlla che i passaggi delle corrispondenze siano coerenti con la famiglia
	private void controllaPassaggiCorrispondenze(final Integer idFamiglia, final LinkedList<DatiFamigliaPercorsoLocalita> percorso) {
		if (idFamiglia == null) {
			return;
		}
		HashSet<IDTreno> setTreniFam = io.cacheTreniFamiglia.get(idFamiglia);
		for (IDTreno idT : setTreniFam) {
			HashSet<Integer> corrispondenze = io.cacheMapGiriTreniTreno.get(idT);
			if (corrispondenze != null) {
				// The connection set is copied because deleting a connection invalidates caches
				// that may update the original set during the loop.
				for (int idCorrispondenza : new HashSet<>(corrispondenze)) {
					DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
					// individuo i passaggi associati a questo treno
					TrenoPassaggioCorrispondenza inArrivo = null;
					TrenoPassaggioCorrispondenza inPartenza = null;
					for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
						if (idT.equals(tp.getIDTreno())) {
							inArrivo = tp;
						}
					}
					for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
						if (idT.equals(tp.getIDTreno())) {
							inPartenza = tp;
						}
					}
					// verifico la coerenza con il percorso della famiglia
					if (inArrivo == null && inPartenza != null) {
						// rimuovo tutte le corrispondenze solo in partenza a meno che non siano al primo passaggio
						// sulla località prevista del percorso della famiglia
						DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(inPartenza.getIDTreno());
						int pass = dtf.progressivaTrenoFamiglia == null ? dtf.aPassaggioFamiglia : dtf.daPassaggioFamiglia;
						if (inPartenza.getPassaggio() != 1 || dtc.idLocalita != percorso.get(pass - 1).idLocalita) {
							dtc.idTreniInPartenza.remove(inPartenza);
						}
					}
					// An entry both arriving and departing must use the same train pass, and that
					// pass, mapped to the family, must be at the connection's location; otherwise
					// both sides are removed.
					if (inArrivo != null && inPartenza != null) {
						// se il passaggio di partenza non coincide con quello di arrivo la corrispondenza
						// non è valida
						if (inPartenza.getPassaggio() != inArrivo.getPassaggio()) {
							dtc.idTreniInPartenza.remove(inPartenza);
							dtc.idTreniInArrivo.remove(inArrivo);
						} else {
							DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(inPartenza.getIDTreno());
							int pass = dtf.getPassaggioFamigliaDaPassaggioTreno(inPartenza.getPassaggio()) - 1;
							if (pass < 0 || pass >= percorso.size() || dtc.idLocalita != percorso.get(pass).idLocalita) {
								dtc.idTreniInPartenza.remove(inPartenza);
								dtc.idTreniInArrivo.remove(inArrivo);
							}
						}
					}
					// An arrival-only entry is kept only on the train's last pass, e.g. pass 4 for
					// a train from family pass 2 to 5, at the location where it ends; bounds are
					// swapped for trains without a direct progressive.
					if (inArrivo != null && inPartenza == null) {
						// rimuovo tutte le corrispondenze solo in arrivo a meno che non siano all'ultimo passaggio
						// sulla località prevista del percorso della famiglia
						DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(inArrivo.getIDTreno());
						int pass = dtf.progressivaTrenoFamiglia == null ? dtf.daPassaggioFamiglia : dtf.aPassaggioFamiglia;
						if (inArrivo.getPassaggio() != (dtf.aPassaggioFamiglia - dtf.daPassaggioFamiglia + 1)
								|| dtc.idLocalita != percorso.get(pass - 1).idLocalita) {
							dtc.idTreniInArrivo.remove(inArrivo);
						}
					}
					// An emptied connection is removed from both maps. A new one just leaves the
					// modified set; an existing one is marked modified so its deletion is saved.
					if (dtc.idTreniInArrivo.isEmpty() && dtc.idTreniInPartenza.isEmpty()) {
						// cancello la corrispondenza
						// cancello il giro treno
						io.mapGiriTreni.remove(Integer.valueOf(idCorrispondenza));
						io.mapManovre.remove(Integer.valueOf(idCorrispondenza));
						if (dtc.isNuovo()) {
							io.corrispondenzeModificate.remove(idCorrispondenza);
						} else {
							io.corrispondenzeModificate.add(idCorrispondenza);
						}
						io.cache.invalidaCacheGiriTreno(idCorrispondenza);
					}
				}
			}
		}
	}

	/**
	 * Replaces the location of one pass if arcs connect it to its neighbours. Returns true when
	 * the location was already set or the change was made, false when the new location is not
	 * connected; out-of-range passes throw.
	 */
	@Override
	public boolean setLocalitaPassaggio(final Integer idFamiglia, final int passaggio, final int idLocalita) throws PermessiException {
		if (!io.isEditabile()) {
			return false;
		}
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = getPercorsoFamiglia(idFamiglia);
		if (passaggio < 1 || passaggio > percorso.getLast().passaggio) {
			throw new IllegalArgumentException();
		}
		DatiFamigliaPercorsoLocalita dpl = percorso.get(passaggio - 1);
		if (dpl.idLocalita == idLocalita) {
			return true;
		}
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(idLocalita);
		// inizializzo il gruppo di azioni se non era aperto
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) {
			io.azioniManager.iniziaGruppoAzioni();
		}
		if (percorso.size() == 1) {
			// unico elemento nel percorso, la modifica è sempre possibile
			// creo il backup della famiglia e modifico
			io.azioniManager.backupFamiglia(idFamiglia);
			dpl.idLocalita = idLocalita;
		} else {
			// controllo se la modifica avrebbe senso in quel punto
			DatiFamigliaPercorsoLocalita dplPrec = null;
			DatiFamigliaPercorsoLocalita dplSucc = null;
			HashSet<Integer> setLoc = new HashSet<>();
			// Candidates: any location at pass 1, otherwise the destinations of arcs from the
			// previous location. When a next pass exists, only candidates with an arc into the
			// next location remain.
			if (passaggio == 1) {
				setLoc.addAll(io.mapLocalita.keySet());
			} else {
				// controllo che le località siano connesse
				dplPrec = percorso.get(passaggio - 2);
				for (DatiArco da : io.mapArchi.values()) {
					if (da.idLocalitaProvenienza == dplPrec.idLocalita) {
						setLoc.add(da.idLocalitaDestinazione);
					}
				}
			}
			HashSet<Integer> setLoc2;
			if (passaggio < percorso.getLast().passaggio) {
				setLoc2 = new HashSet<>();
				// controllo che le località siano connesse
				dplSucc = percorso.get(passaggio);
				for (DatiArco da : io.mapArchi.values()) {
					if (da.idLocalitaDestinazione == dplSucc.idLocalita && setLoc.contains(da.idLocalitaProvenienza)) {
						setLoc2.add(da.idLocalitaProvenienza);
					}
				}
			} else {
				setLoc2 = setLoc;
			}
			// se la nuova località non è collegata non posso mettere la nuova località
			if (!setLoc2.contains(idLocalita)) {
				// A group opened above is rolled back before returning.
				if (!gruppoAzioniAperto) {
					io.azioniManager.rollbackGruppoAzioni();
				}
				return false;
			}
			// creo il backup della famiglia e modifico
			io.azioniManager.backupFamiglia(idFamiglia);
			dpl.idLocalita = idLocalita;
			// The arcs to the previous and next pass are re-pointed in both directions; when
			// several arcs match, the last one in map order wins.
			if (dplPrec != null) {
				for (DatiArco da : io.mapArchi.values()) {
					if (da.idLocalitaProvenienza == dplPrec.idLocalita && da.idLocalitaDestinazione == dpl.idLocalita) {
						dplPrec.datiFamigliaPercorsoArco.idArco = da.idArco;
					}
					if (da.idLocalitaProvenienza == dpl.idLocalita && da.idLocalitaDestinazione == dplPrec.idLocalita) {
						dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da.idArco;
					}
				}
			}
			if (dplSucc != null) {
				for (DatiArco da : io.mapArchi.values()) {
					if (da.idLocalitaProvenienza == dpl.idLocalita && da.idLocalitaDestinazione == dplSucc.idLocalita) {
						dpl.datiFamigliaPercorsoArco.idArco = da.idArco;
					}
					if (da.idLocalitaProvenienza == dplSucc.idLocalita && da.idLocalitaDestinazione == dpl.idLocalita) {
						dpl.datiFamigliaPercorsoArco.idArcoInverso = da.idArco;
					}
				}
			}
		}
		// elimino tutti i perditempi che possono essere associati a questa famiglia
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		controllaPercorsoFamiglia(idFamiglia, percorso);
		// elimino i giri treno dei treni della famiglia su questo passaggio
		for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
			int pT = io.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idT, passaggio);
			DatiTrenoCorrispondente dtc = io.getManovre().getGiroTreni(idT, pT);
			if (dtc != null)
				io.manovre.eliminaGiroTreni(dtc.getIDCorrispondenza(), idT);
		}
		resetRTCTimeAndFolder(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		// salva il nuovo percorso della famiglia
		io.percorsoFamiglie.put(idFamiglia, percorso);
		// invalida la cache delle famiglie
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		if (!gruppoAzioniAperto) {
			// committo il gruppo di azioni
			io.azioniManager.commitGruppoAzioni();
		}
		return true;
	}

	@Override
	public String getDatiCalcoloTDP(final int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) {
			return null;
		}
		return dft.datiCalcoloTDP;
	}

	/**
	 * The RTC calculation data is reset after the change, since it was computed with the old data.
	 */
	@Override
	public void setDatiCalcoloTDP(final int idFamiglia, final String datiCalcoloTDP) throws PermessiException {
		if (!io.isEditabile()) {
			return;
		}
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) {
			return;
		}
		if (Objects.equals(dft.datiCalcoloTDP, datiCalcoloTDP)) {
			return;
		}
		io.permessi.checkPermessoFamiglia(idFamiglia);
		// inizializzo il gruppo di azioni se non era aperto
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) {
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.datiCalcoloTDP = datiCalcoloTDP;
		resetRTCTimeAndFolder(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) {
			// committo il gruppo di azioni
			io.azioniManager.commitGruppoAzioni();
		}
	}

	@Override
	public Integer getCadenzaFamiglia(final int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) {
			return null;
		}
		return dft.cadenza;
	}

	/* ------------------------------------------------------------------------- */
	/* cadenza */
	/* ------------------------------------------------------------------------- */
	@Override
	public void setCadenzaFamiglia(int idFamiglia, int cadenza) throws PermessiException, VincoloOrarioException {
		if (!io.isEditabile())
			return;
		if (cadenza <= 0 || cadenza >= 24 * 3600) //NON DEVE SUPERARE UN GIORNO
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (Objects.equals(dft.cadenza, cadenza))
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		try {
			dft.cadenza = cadenza;
			controllaPassaggiCorrispondenze(idFamiglia, io.percorsoFamiglie.get(idFamiglia));
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			//CONTROLLA IL MATERIALE
			io.rotabili.verificaGiriMateriale(idFamiglia);
		} catch (VincoloOrarioException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			throw ex;
		}
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* partenza primo treno */
	/* ------------------------------------------------------------------------- */

	@Override
	public Integer getPartenzaPrimoTreno(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.partenzaPrimoTreno;
	}

	/**
	 * The first departure must lie in 0..86399. Cache invalidation comes before the rolling-stock
	 * check, which works on the new times.
	 */
	@Override
	public void setPartenzaPrimoTreno(int idFamiglia, int ora) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile())
			return;
		if (ora < 0 || ora >= 24 * 3600)
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (Objects.equals(dft.partenzaPrimoTreno, ora))
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		try {
			dft.partenzaPrimoTreno = ora;
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			//CONTROLLA IL MATERIALE
			io.rotabili.verificaGiriMateriale(idFamiglia);
		} catch (VincoloOrarioException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			throw ex;
		}
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* numero corse */
	/* ------------------------------------------------------------------------- */

	@Override
	public Integer getNumeroCorse(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.numeroCorse;
	}

	/**
	 * Negative counts are ignored. Before the count changes, turns of trains whose direct
	 * progressive is at or above the new count are backed up and removed: reducing 5 runs to 3
	 * clears turns of progressives 3 and 4.
	 */
	@Override
	public void setNumeroCorse(int idFamiglia, int numeroCorse) throws PermessiException, NumeroTrenoDuplicatoException {
		if (!io.isEditabile())
			return;
		if (numeroCorse < 0)
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (Objects.equals(dft.numeroCorse, numeroCorse))
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		//ELIMINARE I GIRI MATERIALE ANOMALI 
		Set<IDTreno> treniModificati = new HashSet<>(getTreniFamiglia(idFamiglia));
		for (Iterator<IDTreno> iidT = treniModificati.iterator(); iidT.hasNext();) {
			IDTreno idT = iidT.next();
			if (idT.getProgressivaTrenoFamiglia() != null && idT.getProgressivaTrenoFamiglia() >= numeroCorse)
				continue;
			iidT.remove();
		}
		for (IDTreno idT : treniModificati) {
			HashSet<Integer> corrispondenze = io.cacheMapGiriTreniTreno.get(idT);
			if (corrispondenze != null) {
				corrispondenze = new HashSet<>(corrispondenze);
				for (int corrispondenza : corrispondenze) {
					io.azioniManager.backupCorrispondenza(corrispondenza);
					io.manovre.eliminaGiroTreniPriv(corrispondenza, idT);
				}
			}
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.numeroCorse = numeroCorse;
		io.famiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		// Rebuilding train numbers detects clashes with the new count; a clash rolls back and
		// throws with a specific message.
		try {
			//verifica che non ci siano conflitti nei numeri di treno
			io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
		} catch (NumeroTrenoDuplicatoException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato2"));
		}
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* partenza primo treno simmetrico */
	/* ------------------------------------------------------------------------- */

	@Override
	public Integer getPartenzaPrimoTrenoSimmetrico(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.partenzaPrimoTrenoSimmetrico;
	}

	@Override
	public void setPartenzaPrimoTrenoSimmetrico(int idFamiglia, int ora) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile())
			return;
		if (ora < 0 || ora >= 24 * 3600)
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (Objects.equals(dft.partenzaPrimoTrenoSimmetrico, ora))
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		try {
			dft.partenzaPrimoTrenoSimmetrico = ora;
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			//CONTROLLA IL MATERIALE
			io.rotabili.verificaGiriMateriale(idFamiglia);
		} catch (VincoloOrarioException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			throw ex;
		}
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* numero corse simmetriche */
	/* ------------------------------------------------------------------------- */
	@Override
	public Integer getNumeroCorseSimmetrico(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.numeroCorseSimmetrico;
	}

	/**
	 * Same flow as setNumeroCorse for symmetric runs, plus an RTC reset when symmetric runs are
	 * switched off (new count 0) or on (from 0 to a positive count).
	 */
	@Override
	public void setNumeroCorseSimmetrico(int idFamiglia, int numeroCorse) throws PermessiException, NumeroTrenoDuplicatoException {
		if (!io.isEditabile())
			return;
		if (numeroCorse < 0)
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (Objects.equals(dft.numeroCorseSimmetrico, numeroCorse))
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		if (numeroCorse == 0 || dft.numeroCorseSimmetrico == 0 && numeroCorse + dft.numeroCorseSimmetrico > 0) //TOLGO IL CALCOLO
			resetRTCTimeAndFolder(idFamiglia);
		//ELIMINARE I GIRI MATERIALE ANOMALI 
		Set<IDTreno> treniModificati = new HashSet<>(getTreniFamiglia(idFamiglia));
		for (Iterator<IDTreno> iidT = treniModificati.iterator(); iidT.hasNext();) {
			IDTreno idT = iidT.next();
			if (idT.getProgressivaTrenoFamigliaSimmetrico() != null && idT.getProgressivaTrenoFamigliaSimmetrico() >= numeroCorse)
				continue;
			iidT.remove();
		}
		for (IDTreno idT : treniModificati) {
			HashSet<Integer> corrispondenze = io.cacheMapGiriTreniTreno.get(idT);
			if (corrispondenze != null) {
				for (int corrispondenza : corrispondenze) {
					io.azioniManager.backupCorrispondenza(corrispondenza);
					io.manovre.eliminaGiroTreniPriv(corrispondenza, idT);
				}
			}
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.numeroCorseSimmetrico = numeroCorse;
		io.famiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		try {
			io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
		} catch (NumeroTrenoDuplicatoException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato3"));
		}
		// All turn caches are invalidated, as removed turns can involve trains of other families.
		io.cache.invalidaCacheGiriTreno();
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* setProgressiveSimmetria */
	/* ------------------------------------------------------------------------- */
	@Override
	public Set<Integer> getProgressiveSimmetria(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.progressiveSimmetria;
	}

	/**
	 * Positions from 0 up to the path size are accepted; an existing position is a no-op.
	 */
	@Override
	public void setProgressiveSimmetria(int idFamiglia, int progressiva) throws PermessiException {
		if (!io.isEditabile())
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (progressiva < 0 || progressiva > io.percorsoFamiglie.get(idFamiglia).size())
			return;
		if (dft.progressiveSimmetria.contains(progressiva))
			return;
		io.permessi.checkPermessoFamiglia(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.progressiveSimmetria.add(progressiva);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void removeProgressiveSimmetria(int idFamiglia, int progressiva) throws PermessiException {
		if (!io.isEditabile())
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (!dft.progressiveSimmetria.contains(progressiva))
			return;
		io.permessi.checkPermessoFamiglia(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.progressiveSimmetria.remove(progressiva);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* buffer */
	/* ------------------------------------------------------------------------- */

	@Override
	public Integer getBufferPrima(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.bufferPrima;
	}

	/**
	 * Negative buffers are ignored. There is no check for an unchanged value, so each call backs
	 * up and marks the family.
	 */
	@Override
	public void setBufferPrima(int idFamiglia, int buffer) throws PermessiException {
		if (!io.isEditabile())
			return;
		if (buffer < 0)
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		io.permessi.checkPermessoFamiglia(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.bufferPrima = buffer;
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* getTDP */
	/* ------------------------------------------------------------------------- */

	@Override
	public Integer getTDP(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		LinkedList<DatiFamigliaPercorsoLocalita> ldpf = io.percorsoFamiglie.get(idFamiglia);
		if (ldpf == null || ldpf.isEmpty())
			return 0;
		return ldpf.getLast().oraArrivo;
	}

	/* ------------------------------------------------------------------------- */
	/* traslaOrari */
	/* ------------------------------------------------------------------------- */
	@Override
	public void traslaOrari(final Set<Integer> setFamiglie, int shift) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile())
			return;
		if (setFamiglie == null)
			return;
		HashSet<Integer> s = new HashSet<>();
		Set<DatiFamigliaTreni> dftModificati = new HashSet<>();
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		for (int idFamiglia : setFamiglie) {
			DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
			if (dft == null) {
				io.azioniManager.rollbackGruppoAzioni();
				return;
			}
			io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
			io.azioniManager.backupFamiglia(idFamiglia);
			dft.partenzaPrimoTreno += shift;
			dft.partenzaPrimoTrenoSimmetrico -= shift; // I TRENI SIMMETRICI SI SPOSTANO IN SENSO OPPOSTO
			// Only the symmetric departure is wrapped, and only upwards: shift 600 on 300 gives
			// -300, then 86100.
			while (dft.partenzaPrimoTrenoSimmetrico < 0)
				dft.partenzaPrimoTrenoSimmetrico += 24 * 3600;
			dftModificati.add(dft);
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			//CONTROLLA IL MATERIALE
			try {
				io.rotabili.verificaGiriMateriale(idFamiglia);
			} catch (VincoloOrarioException ex) {
				io.azioniManager.rollbackGruppoAzioni();
				for (DatiFamigliaTreni dft2 : dftModificati)
					io.cache.invalidaCachePercorsiEPeriodicita(null, dft2.idFamiglia);
				throw ex;
			}
			s.add(idFamiglia);
		}
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
		// Families are marked modified only after the commit.
		for (DatiFamigliaTreni dft2 : dftModificati) { // RISETTO LE FAMIGLIE COME MODIFICATE SOLO ALLA FINE
			io.famiglieModificate.add(dft2.idFamiglia);
			io.percorsiFamiglieModificate.add(dft2.idFamiglia);
		}
	}

	/* ------------------------------------------------------------------------- */
	/* get/set numero primo treno */
	/* ------------------------------------------------------------------------- */
	@Override
	public Integer getNumeroPrimoTreno(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.numeroPrimoTreno;
	}

	/**
	 * Null is accepted and clears the number; negative values are ignored. A clash in the rebuilt
	 * train numbers rolls back and throws.
	 */
	@Override
	public void setNumeroPrimoTreno(int idFamiglia, Integer numeroPrimoTreno) throws PermessiException, NumeroTrenoDuplicatoException {
		if (!io.isEditabile())
			return;
		if (numeroPrimoTreno != null && numeroPrimoTreno < 0)
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (Objects.equals(dft.numeroPrimoTreno, numeroPrimoTreno))
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.numeroPrimoTreno = numeroPrimoTreno;
		io.famiglieModificate.add(idFamiglia);
		try {
			//verifica che non ci siano conflitti nei numeri di treno
			io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
		} catch (NumeroTrenoDuplicatoException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato4"));
		}
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* GET/SET RTC TIME */
	/* ------------------------------------------------------------------------- */

	@Override
	public Long getRTCTime(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.getRTCCalculationTime();
	}

	/* ------------------------------------------------------------------------- */
	/* GET RTC FOLDER */
	/* ------------------------------------------------------------------------- */

	@Override
	public String getRTCFolder(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.getRTCCalculationFolder();
	}

	/* ------------------------------------------------------------------------- */
	/* shift simmetrico */
	/* ------------------------------------------------------------------------- */

	@Override
	public Integer getShiftSimmetrico(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.shiftSimmetrico;
	}

	/**
	 * Stores the RTC calculation time and folder. There is no check for an unchanged value; the
	 * group is opened before the permission check.
	 */
	@Override
	public void setRTCTimeAndFolder(int idFamiglia, long time, String folder) throws PermessiException {
		if (!io.isEditabile())
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		io.azioniManager.backupFamiglia(dft.idFamiglia);
		io.famiglieModificate.add(dft.idFamiglia);
		dft.setRTCCalculationTimeAndFolder(time, folder);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Called by many setters inside their own groups, so it joins the caller's group, backs up the
	 * family again and marks it modified.
	 */
	@Override
	public void resetRTCTimeAndFolder(int idFamiglia) throws PermessiException {
		if (!io.isEditabile())
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(dft.idFamiglia);
		io.famiglieModificate.add(dft.idFamiglia);
		dft.resetRTCCalculationTimeAndFolder();
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Null clears the shift; negative values are ignored. The train-number cache rebuild rejects
	 * clashing numbers with a rollback.
	 */
	@Override
	public void setShiftSimmetrico(int idFamiglia, Integer shiftSimmetrico) throws PermessiException, NumeroTrenoDuplicatoException {
		if (!io.isEditabile())
			return;
		if (shiftSimmetrico != null && shiftSimmetrico < 0)
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		if (Objects.equals(dft.shiftSimmetrico, shiftSimmetrico))
			return;
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.shiftSimmetrico = shiftSimmetrico;
		io.famiglieModificate.add(idFamiglia);
		try {
			//verifica che non ci siano conflitti nei numeri di treno
			io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
		} catch (NumeroTrenoDuplicatoException ex) {
			io.azioniManager.rollbackGruppoAzioni();
			throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato5"));
		}
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/* ------------------------------------------------------------------------- */
	/* step somma */
	/* ------------------------------------------------------------------------- */

	@Override
	public Integer getStepSomma(int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return null;
		return dft.stepSomma;
	}

    @Override
    public void setStepSomma(int idFamiglia, Integer stepSomma) throws PermessiException, NumeroTrenoDuplicatoException {
        // Null clears the step; negative values are ignored.
        if (!io.isEditabile()) {
            return;
        }
        if (stepSomma != null && stepSomma < 0) {
            return;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
        if (dft == null) {
            return;
        }
        //Nessuna variazione?
        if (Objects.equals(dft.stepSomma, stepSomma)) {
            return;
        }
        //Controllo permessi
        io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
        //Se NON c'era un gruppo di azioni aperto, inizialo
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        //Backup famiglia 
        io.azioniManager.backupFamiglia(idFamiglia);
        //Imposta nuovo step somma
        dft.stepSomma = stepSomma;
        //Segnala che l'orario è stato modificato
        io.famiglieModificate.add(idFamiglia);
        //Invalida la cache dei numeri treno
        //Controlla se causa numeri treno duplicati
        try {
            io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
        } catch (NumeroTrenoDuplicatoException ex) {
            io.azioniManager.rollbackGruppoAzioni();
            throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato6"));
        }
        //Se il gruppo azioni NON era già aperto, concludilo
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Adds a new direct run in front of the others: the run count grows by one and the first
     * departure moves one cadence earlier. With cadence 3600 and first departure 21600 it becomes
     * 18000; with 1800 it becomes -1800 and then 84600.
     */
    @Override
    public void shiftProprietaCorse(int idFamiglia) throws
            PermessiException, NumeroTrenoDuplicatoException {
        if (!io.isEditabile()) {
            return;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
        if (dft == null) {
            return;
        }
        //Controllo percorso
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null) {
            return;
        }
        //Controllo permessi
        io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
        //Se NON c'era un gruppo di azioni aperto, inizialo
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        //Backup famiglia 
        io.azioniManager.backupFamiglia(idFamiglia);
        //Shifta le proprietà secondo la corsa
        dft.numeroCorse++;
        dft.partenzaPrimoTreno -= dft.cadenza;
        //Riporta la partenza entro il giorno (86400 secondi)
        while (dft.partenzaPrimoTreno < 0) {
            dft.partenzaPrimoTreno += 86400;
        }
        //Copia l'insieme dei treni originali
        HashSet<IDTreno> setTreniFamiglia = io.cacheTreniFamiglia.get(idFamiglia);
        // The original trains are copied before the new one is added to the cached set, so the
        // loop below does not renumber the new train.
        HashSet<IDTreno> setTreniFamigliaOrig = new HashSet<IDTreno>(setTreniFamiglia);
        //Crea treno "padre"
        DatiTrenoFamiglia dtf = new DatiTrenoFamiglia(dft);
        dtf.idTreno = io.getNuovoIDTreno();
        dtf.idFamiglia = idFamiglia;
        dtf.attivo = true;
        dtf.daPassaggioFamiglia = 1;
        dtf.aPassaggioFamiglia = percorso.size();
        dtf.progressivaTrenoFamiglia = 0;
        //Imposta il nuovo treno come padre
        IDTreno idT = new IDTreno(dtf, true);
        setTreniFamiglia.add(idT);
        io.mapTreni.put(idT, dtf);
        //Shifta le proprietà per ogni treno   
        for (IDTreno idT2 : setTreniFamigliaOrig) {
            if (idT2.getProgressivaTrenoFamiglia() == null) {
                continue;
            }
            DatiTrenoFamiglia dtf2 = (DatiTrenoFamiglia) io.mapTreni.get(idT2);
            idT2.progressivaTrenoFamiglia++;
            dtf2.progressivaTrenoFamiglia++;
            io.treniModificati.add(idT2);
        }
        //Segnala il treno creato
        io.treniModificati.add(idT);
        //Segnala che l'orario è stato modificato
        io.famiglieModificate.add(idFamiglia);
        //Invalida la cache relativa alle famiglie
        io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
        io.cache.invalidaCacheGiriTreno();
        //Controlla se causa numeri treno duplicati
        try {
            io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
        } catch (NumeroTrenoDuplicatoException ex) {
            io.azioniManager.rollbackGruppoAzioni();
            throw new NumeroTrenoDuplicatoException(io.testi.getString("InterfacciaOrario.erroreNumeroTrenoDuplicato2"));
        }
        //Se il gruppo azioni NON era già aperto, concludilo
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Returns new entry objects built with the copy constructor; editing them changes nothing
     * until a setter stores the list, which is how the path editors above work. Unknown families
     * give null.
     */
    @Override
    public LinkedList<DatiFamigliaPercorsoLocalita> getPercorsoFamiglia(int idFamiglia) {
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null) {
            return null;
        }
        LinkedList<DatiFamigliaPercorsoLocalita> ret = new LinkedList<>();
        for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
            ret.add(new DatiFamigliaPercorsoLocalita(dfpl));
        }
        return ret;
    }

    /**
     * Sets the family's track at a pass for one direction. The pass must be in range and the track
     * must exist at that location, otherwise nothing happens.
     */
    @Override
    public void setPiazzamentoFamiglia(int idFamiglia, int passaggio, int idBinario, boolean andata) throws PermessiException, VincoloOrarioException {
        if (!io.isEditabile()) {
            return;
        }
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null) {
            return;
        }
        if (passaggio < 1 || passaggio > percorso.size()) {
            return;
        }
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        //Binario presente?
        Map<Integer, DatiBinario> mapBinariStazione = io.mapDatiBinari.get(dfpl.idLocalita);
        if (mapBinariStazione == null) {
            return;
        }
        DatiBinario db = mapBinariStazione.get(idBinario);
        if (db == null) {
            return;
        }
        //Controllo permessi
        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);
        //Raccoglie i treni del giro che vanno spostati sul nuovo binario
        HashSet<TrenoPassaggio> treniDaSpostare = new HashSet<TrenoPassaggio>();
        // Trains in turns at this pass whose track is set and different are collected with every
        // train pass of those turns, to be moved onto the new track below.
        for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
            int pT = io.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idT, passaggio);
            DatiTrenoCorrispondente dtc = io.getManovre().getGiroTreni(idT, pT);
            if (dtc == null) {
                continue;
            }
            if (dtc.getIDBinario() == null || dtc.getIDBinario() == idBinario) {
                continue;
            }
            treniDaSpostare.addAll(dtc.idTreniInArrivo.stream().map(e->e.getTrenoPassaggio()).collect(Collectors.toSet()));
            treniDaSpostare.addAll(dtc.idTreniInPartenza.stream().map(e->e.getTrenoPassaggio()).collect(Collectors.toSet()));
        }
        //Se NON c'è un gruppo azioni aperto, crealo
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        //Backup famiglia
        io.azioniManager.backupFamiglia(idFamiglia);
        //Cancella RTC e nome cartella
        resetRTCTimeAndFolder(idFamiglia);
        // andata selects the first placement slot, otherwise the second.
        Integer idBinarioOld;
        if (andata) {
            idBinarioOld = dfpl.getPiazzamento1();
            dfpl.setPiazzamento1(idBinario);
        } else {
            idBinarioOld = dfpl.getPiazzamento2();
            dfpl.setPiazzamento2(idBinario);
        }
        //Piazzamento non più parziale
        for (IDTreno idt : io.cacheTreniFamiglia.get(idFamiglia)) {
            if ((idt.getProgressivaTrenoFamiglia() != null && andata) || (idt.getProgressivaTrenoFamigliaSimmetrico() != null && !andata)) {
                if (io.piazzamentiDiversi.containsKey(idt)) {
                    io.piazzamentiDiversi.get(idt).remove(Integer.valueOf(passaggio));
                }
            }
        }
        // When a track was set before, the minimum running time of the arc before and after this
        // pass is adjusted by the delta the lost-time helper reports for the old and new track,
        // but only when a minimum is already set.
        if (idBinarioOld != null) {
            //Controlla se cambia il TDP minimo sull'arco precedente
            if (passaggio > 1) {

                int deltaA = io.getPerditempi().getDeltaTDPArrivo(idFamiglia, passaggio, !dfpl.tipoPassaggio.isTransito(), idBinarioOld, idBinario);
                if (deltaA != 0) {
                    //Se è impostato, aggiustalo
                    Integer tdpMin = percorso.get(passaggio - 2).datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                    if (tdpMin != null) {
                        setTDPMinimoPriv(idFamiglia, passaggio - 1, deltaA + tdpMin, percorso);
                    }
                }
            }

            //Controlla se cambia il TDP minimo sull'arco successivo
            if (passaggio < percorso.size()) {

                int deltaP = io.getPerditempi().getDeltaTDPPartenza(idFamiglia, passaggio, !dfpl.tipoPassaggio.isTransito(), idBinarioOld, idBinario);
                if (deltaP != 0) {
                    //Se è impostato, aggiustalo
                    Integer tdpMin = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                    if (tdpMin != null) {
                        setTDPMinimoPriv(idFamiglia, passaggio, deltaP + tdpMin, percorso);
                    }
                }
            } 
        }
        //Sposta i treni
        for (TrenoPassaggio tp : treniDaSpostare) {
            io.treni.setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), idBinario, true);
        }
        //Segnala la modifica
        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        //Invalida la cache
        io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
        //Se il gruppo azioni NON era già aperto, concludilo
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Sets the placement type for one direction. An unchanged type returns after the permission
     * checks, before any group is opened.
     */
    @Override
    public void setTipologiaPiazzamentoFamiglia(int idFamiglia, int passaggio, DatiFamigliaPercorsoLocalita.TipologiaPiazzamento tp, boolean andata) throws PermessiException {
        if (!io.isEditabile()) {
            return;
        }
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null) {
            return;
        }
        if (passaggio < 1 || passaggio > percorso.size()) {
            return;
        }
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        //Controllo permessi
        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);
        boolean gruppoAzioniAperto;
        //NON cambia nulla?
        if (andata) {
            if (dfpl.getTipologiaPiazzamento1() == tp) {
                return;
            }

            //Se NON c'è un gruppo azioni aperto, crealo
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) {
                io.azioniManager.iniziaGruppoAzioni();
            }
            //Backup famiglia
            io.azioniManager.backupFamiglia(idFamiglia);

            //Imposta la tipologia del piazzamento
            dfpl.setTipologiaPiazzamento1(tp);
        } else {
            if (dfpl.getTipologiaPiazzamento2() == tp) {
                return;
            }

            //Se NON c'è un gruppo azioni aperto, crealo
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) {
                io.azioniManager.iniziaGruppoAzioni();
            }
            //Backup famiglia
            io.azioniManager.backupFamiglia(idFamiglia);

            //Imposta la tipologia del piazzamento
            dfpl.setTipologiaPiazzamento2(tp);
        }
        //Cancella RTC e nome cartella
        resetRTCTimeAndFolder(idFamiglia);
        //Segnala la modifica
        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        //Invalida la cache
        io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
        //Se il gruppo azioni NON era già aperto, concludilo
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Changes the type of a pass. Out-of-range passes and interpolated passes are ignored.
     * Departures are accepted only at pass 1 and arrivals only at the last pass; both clear the
     * dwell values and the time and published time on the missing side.
     */
    @Override
    public void setTipoPassaggio(int idFamiglia, int passaggio, TipoPassaggio tipoPassaggio) throws PermessiException {
        if (!io.isEditabile()) {
            return;
        }

        //Controlla se il percorso esiste
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null) {
            return;
        }
        //Controlla che il passaggio sia valido
        if (passaggio > 0 && passaggio <= percorso.size()) {
            DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
            //Controlla se il tipo passaggio è lo stesso
            if (tipoPassaggio.equals(dfpl.tipoPassaggio)) {
                return;
            }
            //Orario interpolato?
            if (dfpl.orarioInterpolato) {
                return;
            }
            //Controllo permessi
            io.permessi.checkPermessoFamiglia(idFamiglia);
            io.permessi.checkPermessoLocalita(dfpl.idLocalita);
            //Se NON c'è un gruppo azioni aperto, crealo
            boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) {
                io.azioniManager.iniziaGruppoAzioni();
            }
            //Backup famiglia
            io.azioniManager.backupFamiglia(idFamiglia);
            //Cambia tipo passaggio
            TipoPassaggio tipoPassaggioOld = dfpl.tipoPassaggio;
            if (tipoPassaggio == TipoPassaggio.PARTENZA && passaggio == 1) {
                dfpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                dfpl.tempoDiSostaMinimo = null;
                dfpl.tempoDiSostaMassimo = null;
                dfpl.tempoDiSostaAddizionale = null;
                dfpl.tempoDiSostaSupplementare = null;
                dfpl.oraArrivo = null;
                dfpl.arrivoPubblicato = null;
            }
            if (tipoPassaggio == TipoPassaggio.ARRIVO && passaggio == percorso.size()) {
                dfpl.tipoPassaggio = TipoPassaggio.ARRIVO;
                dfpl.tempoDiSostaMinimo = null;
                dfpl.tempoDiSostaMassimo = null;
                dfpl.tempoDiSostaAddizionale = null;
                dfpl.tempoDiSostaSupplementare = null;
                dfpl.oraPartenza = null;
                dfpl.partenzaPubblicata = null;
            }
            if (tipoPassaggio == TipoPassaggio.TRANSITO) {
                Boolean ribattuta = false;
                // Making a pass a transit is refused (with a rollback) when the previous and next
                // arcs are on the same side of the station, when a train starts here other than at
                // pass 1, or ends here other than at the last pass.
                if (passaggio > 1 && dfpl.datiFamigliaPercorsoArco != null) {//calcola ribattuta
                    DatiFamigliaPercorsoLocalita dfplPrec = percorso.get(passaggio - 2);
                    if (dfplPrec.datiFamigliaPercorsoArco != null) {
                        ribattuta = io.infrastruttura.archiDalloStessoLato(dfplPrec.datiFamigliaPercorsoArco.idArco, dfpl.datiFamigliaPercorsoArco.idArco, dfpl.idLocalita);
                    }
                }
                //Se ribattuta, non consentire la modifica
                if (ribattuta != null && ribattuta) {
                    io.azioniManager.rollbackGruppoAzioni();
                    return;
                }
                //Controlla se qualche treno terminava/originava in quella stazione
                for (IDTreno idt : getTreniFamiglia(idFamiglia)) {
                    Integer daPassaggio = io.getTreni().getDaPassaggioFamiglia(idt);
                    if ((daPassaggio != null) && (daPassaggio == dfpl.passaggio) && (daPassaggio != 1)) {
                        io.azioniManager.rollbackGruppoAzioni();
                        return;
                    }
                    Integer aPassaggio = io.getTreni().getAPassaggioFamiglia(idt);
                    if ((aPassaggio != null) && (aPassaggio == dfpl.passaggio) && (aPassaggio != percorso.size())) {
                        io.azioniManager.rollbackGruppoAzioni();
                        return;
                    }
                }
                //imposta tempo di sosta a 0
                if (setTempoSostaPriv(idFamiglia, passaggio, 0)) {
                    io.azioniManager.rollbackGruppoAzioni();
                    return;
                }
                //tempi di sosta nulli
                dfpl.tempoDiSostaMinimo = null;
                dfpl.tempoDiSostaMassimo = null;
                dfpl.tempoDiSostaAddizionale = null;
                dfpl.tempoDiSostaSupplementare = null;
                //cancellazione orari pubblicati
                dfpl.arrivoPubblicato = null;
                dfpl.partenzaPubblicata = null;
                //cambia tipo passaggio
                dfpl.tipoPassaggio = TipoPassaggio.TRANSITO;
            }
            if (tipoPassaggio.isFermata()) {
                //Se ERA in transito
                if (dfpl.tipoPassaggio.isTransito()) {
                    //Ottieni i dati della famiglia
                    DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
                    //Calcola la ribattuta
                    Boolean ribattuta = false;
                    if (passaggio > 1 && dfpl.datiFamigliaPercorsoArco != null) {//calcola ribattuta
                        DatiFamigliaPercorsoLocalita dfplPrec = percorso.get(passaggio - 2);
                        if (dfplPrec.datiFamigliaPercorsoArco != null) {
                            ribattuta = io.infrastruttura.archiDalloStessoLato(dfplPrec.datiFamigliaPercorsoArco.idArco, dfpl.datiFamigliaPercorsoArco.idArco, dfpl.idLocalita);
                        }
                    }
                    if (ribattuta == null) {
                        ribattuta = false;
                    }
                    //Calcola sosta pianificata e minima
                    IDatiComposizione dc = getComposizioneFamiglia(idFamiglia, dfpl.passaggio).getComposizione();
                    Integer tdsPianificato = io.perditempi.calcolaPianificatoSosta(dc, dfpl.idLocalita, io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(dft.idCategoria), ribattuta, false);
                    Integer tdsMinimoPunta = io.perditempi.calcolaTempoMinimoSosta(dc, dfpl.idLocalita, io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(dft.idCategoria), ribattuta, false, true);
                    //Imposta tempo di sosta, se valido
                    if ((tdsPianificato != null) && (tdsMinimoPunta != null)) {
                        //Controlla se il tempo di sosta è stato modificato
                        if (setTempoSostaPriv(idFamiglia, passaggio, tdsPianificato)) {
                            io.azioniManager.rollbackGruppoAzioni();
                            return;
                        }
                        dfpl.tempoDiSostaMinimo = tdsMinimoPunta;
                        if (dft.allungamentiObbigatori) {
                            dfpl.tempoDiSostaAddizionale = 0;
                            dfpl.tempoDiSostaSupplementare = tdsPianificato - tdsMinimoPunta;
                        }
                    } else if (dft.allungamentiObbigatori) {
                        int tds = dfpl.oraPartenza - dfpl.oraArrivo;
                        if (tipoPassaggio.isFermataServizio()) {
                            dfpl.tempoDiSostaMinimo = 0;
                            dfpl.tempoDiSostaAddizionale = 0;
                            dfpl.tempoDiSostaSupplementare = tds;
                        } else {
                            if (dfpl.tempoDiSostaMinimo == null) {
                                dfpl.tempoDiSostaMinimo = 0;
                            }
                            dfpl.tempoDiSostaMinimo = Math.min(dfpl.tempoDiSostaMinimo, tds);
                            tds -= dfpl.tempoDiSostaMinimo;
                            if (dfpl.tempoDiSostaAddizionale == null) {
                                dfpl.tempoDiSostaAddizionale = 0;
                            }
                            dfpl.tempoDiSostaAddizionale = Math.min(dfpl.tempoDiSostaAddizionale, tds);
                            tds -= dfpl.tempoDiSostaAddizionale;
                            dfpl.tempoDiSostaSupplementare = tds;
                        }
                    }
                }
                dfpl.tipoPassaggio = tipoPassaggio;
            }
            //controlla se cambia il TdP minimo sull'arco precedente
            if (passaggio > 1) {
                DatiFamigliaPercorsoLocalita dfplPrec = percorso.get(passaggio - 2);
                int deltaA = io.perditempi.getDeltaTDPArrivo(idFamiglia, passaggio, !tipoPassaggioOld.isTransito(), !dfpl.tipoPassaggio.isTransito(), dfpl.getPiazzamento1());
                //se diverso da 0
                if (!(deltaA == 0)) {
                    //se TdP minimo esiste
                    if (!(dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null)) {
                        //aggiorna TdP
                        deltaA += dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                        setTDPMinimoPriv(idFamiglia, passaggio - 1, deltaA, percorso);
                    }
                }

            }
            if(passaggio<=percorso.size()) {
                //controlla se cambia il TdP minimo sull'arco successivo
                int deltaP = io.perditempi.getDeltaTDPPartenza(idFamiglia, passaggio, !tipoPassaggioOld.isTransito(), !dfpl.tipoPassaggio.isTransito(), dfpl.getPiazzamento1());
                //se diverso da 0
                if (!(deltaP == 0)) {
                    //se TdP minimo esiste
                    if (!(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null)) {
                        //aggiorna TdP
                        deltaP += dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                        setTDPMinimoPriv(idFamiglia, passaggio, deltaP, percorso);
                    }
                }
            }
            //Cancella RTC e nome cartella
            resetRTCTimeAndFolder(idFamiglia);
            //Segnala la modifica
            io.famiglieModificate.add(idFamiglia);
            io.percorsiFamiglieModificate.add(idFamiglia);
            //controllo percorso famiglia
            controllaPercorsoFamiglia(idFamiglia, percorso);
            //Invalida la cache
            io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
            //Se il gruppo azioni NON era già aperto, concludilo
            if (!gruppoAzioniAperto) {
                io.azioniManager.commitGruppoAzioni();
            }
        }
    }

    /**
     * Selects the arc used from a pass to the next one. The pass must have a next pass, and the
     * arc must start at this location and end at the next; anything else is ignored.
     */
    @Override
    public void setArcoPassaggio(int idFamiglia, int passaggio, int idArco) throws PermessiException {
        if (!this.io.isEditabile())
            return;
        // Get percorso famiglia
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;
        if ((passaggio <= 0) || (passaggio >= percorso.size()))
            return;
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        DatiFamigliaPercorsoLocalita dfplNext = percorso.get(passaggio);
        DatiArco da = this.io.mapArchi.get(idArco);
        if ((dfpl.idLocalita != da.idLocalitaProvenienza) || (dfplNext.idLocalita != da.idLocalitaDestinazione))
            return;
        if (dfpl.datiFamigliaPercorsoArco.idArco == idArco)
            return;
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        this.io.permessi.checkPermessoLocalita(dfpl.idLocalita);
        this.io.permessi.checkPermessoLocalita(dfplNext.idLocalita);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        // Change path
        dfpl.datiFamigliaPercorsoArco.idArco = idArco;
        this.io.famiglieModificate.add(idFamiglia);
        this.io.percorsiFamiglieModificate.add(idFamiglia);
        this.io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
        this.controllaPercorsoFamiglia(idFamiglia, percorso);
        this.resetRTCTimeAndFolder(idFamiglia);
        this.io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
        this.io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Selects the reverse-direction arc between a pass and the next; it must run from the next
     * location back to this one.
     */
    @Override
    public void setArcoInversoPassaggio(int idFamiglia, int passaggio, int idArcoInverso)
            throws PermessiException {
        if (!this.io.isEditabile())
            return;
        // Get percorso famiglia
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;
        if ((passaggio <= 0) || (passaggio >= percorso.size()))
            return;
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        DatiFamigliaPercorsoLocalita dfplNext = percorso.get(passaggio);
        DatiArco da = this.io.mapArchi.get(idArcoInverso);
        if ((dfpl.idLocalita != da.idLocalitaDestinazione) || (dfplNext.idLocalita != da.idLocalitaProvenienza))
            return;
        if (dfpl.datiFamigliaPercorsoArco.idArcoInverso == idArcoInverso)
            return;
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        this.io.permessi.checkPermessoLocalita(dfpl.idLocalita);
        this.io.permessi.checkPermessoLocalita(dfplNext.idLocalita);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        // Change inverse path
        dfpl.datiFamigliaPercorsoArco.idArcoInverso = idArcoInverso;
        this.io.famiglieModificate.add(idFamiglia);
        this.io.percorsiFamiglieModificate.add(idFamiglia);
        this.io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
        this.controllaPercorsoFamiglia(idFamiglia, percorso);
        this.resetRTCTimeAndFolder(idFamiglia);
        this.io.cache.invalidaCachePercorsi(null, Integer.valueOf(idFamiglia));
        this.io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
    }

    /**
     * No null check: an unknown family throws NullPointerException.
     */
    @Override
    public boolean isAllungamentiObbligatori(int idFamiglia) {
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        return dft.allungamentiObbigatori;
    }

    /**
     * When mandatory margins are turned on, stops get missing minimum and additional dwell set to
     * 0 with the split recomputed, and all arc passes have their running-time margins rebuilt with
     * the times kept fixed.
     */
    @Override
    public void setAllungamentiObbligatori(int idFamiglia, boolean b) throws PermessiException {
        if (!this.io.isEditabile())
            return;
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        if (dft == null)
            return;
        if (dft.allungamentiObbigatori == b)
            return;
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        // Aggiorno
        dft.allungamentiObbigatori = b;
        if (b) {
            LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
            LinkedList<Integer> passaggiDaFixare = new LinkedList<Integer>();
            for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                if (dfpl.tipoPassaggio.isFermata()) {
                    if (dfpl.tempoDiSostaMinimo == null)
                        dfpl.tempoDiSostaMinimo = 0;
                    if (dfpl.tempoDiSostaAddizionale == null)
                        dfpl.tempoDiSostaAddizionale = 0;
                    this.fixSupplementiSosta(idFamiglia, dfpl.passaggio, true);
                }
                if (dfpl.datiFamigliaPercorsoArco != null)
                    passaggiDaFixare.add(dfpl.passaggio);
            }
            this.fixSupplementiPercorrenza(idFamiglia, passaggiDaFixare, true);
        }
        this.io.famiglieModificate.add(idFamiglia);
        this.io.percorsiFamiglieModificate.add(idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public boolean isAllungamentiCalcolati(int idFamiglia) {
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        return dft.allungamentiCalcolati;
    }

    /**
     * Turning calculated margins on first switches additional percentages off through
     * setAllungamentiPercentualiAdd, which joins this group.
     */
    @Override
    public void setAllungamentiCalcolati(int idFamiglia, boolean b) throws PermessiException {
        if (!this.io.isEditabile())
            return;
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        if (dft == null)
            return;
        if (dft.allungamentiCalcolati == b)
            return;
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        // Se allungamenti calcolati => tolgo allungamenti percentuali
        // Aggiorno
        if (b) {
            this.setAllungamentiPercentualiAdd(idFamiglia, false);
        }
        dft.allungamentiCalcolati = b;
        this.io.famiglieModificate.add(idFamiglia);
        this.io.percorsiFamiglieModificate.add(idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public boolean isAllungamentiPercentualiAdd(int idFamiglia) {
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        return dft.allungamentiPercentualiAdd;
    }

    /**
     * Returns true when the change is refused: timetable not editable, a non-zero further margin
     * on some arc, or an arc without a positive minimum or with a non-zero additional margin when
     * switching on. Returns false after a change, or when nothing had to be done (unknown family,
     * calculated margins on, value unchanged).
     */
    @Override
    public boolean setAllungamentiPercentualiAdd(int idFamiglia, boolean b) throws PermessiException {
        if (!this.io.isEditabile())
            return true;
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        if (dft == null)
            return false;
        if (dft.allungamentiCalcolati)
            return false;
        if (dft.allungamentiPercentualiAdd == b)
            return false;
        if (b & checkPathingMarginsZero(dft))
            return true;
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
        // Switching on is allowed only when every arc has a positive minimum and a null or zero
        // additional margin; the additional values are then converted to percentages of the
        // minimum.
        if (b) {
            boolean nulliZeri = false;
            for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                if ((dfpl.datiFamigliaPercorsoArco != null) && ((dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null)
                        || (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo <= 0)
                        || ((dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != 0))))
                    nulliZeri = true;
            }
            if (nulliZeri) {
                if (!gruppoAzioniAperto) this.io.azioniManager.rollbackGruppoAzioni();
                return true;
            }
            for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                if ((dfpl.datiFamigliaPercorsoArco != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null))
                    dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = UtilitaInterpolazioneOrario.secondiInPercentuali(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
            }
            dft.allungamentiPercentualiAdd = b;
        } else {
            // Switching off turns the percentage back into seconds per group: a non-interpolated
            // arc plus the interpolated arcs after it. The percentage on the group's first arc is
            // converted over the summed minima and lengths, then spread over the group's arcs with
            // their lengths as weights.
            int pStart = 1;
            while (pStart < percorso.size()) {
                DatiFamigliaPercorsoArco dfpa = percorso.get(pStart-1).datiFamigliaPercorsoArco;
                int tpMinTot = (dfpa.tempoPercorrenzaMinimo==null) ? 0 : dfpa.tempoPercorrenzaMinimo;
                int lunghezzaTotale = this.io.mapArchi.get(dfpa.idArco).lunghezza;
                List<Integer> lunghezzeArchi = new ArrayList<Integer>();
                lunghezzeArchi.add(lunghezzaTotale);
                // Sommo i tempi di percorrenza minimi finché i passaggi sono interpolati oppure fine percorso
                int pEnd = pStart;
                // The next entry is taken only while it is not the last pass, since the last pass
                // has no arc.
                DatiFamigliaPercorsoLocalita dfplNext = (pEnd+1<percorso.size()) ? percorso.get(pEnd) : null;
                while ((dfplNext!=null) && (dfplNext.orarioInterpolato)) {
                    tpMinTot += (dfplNext.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo==null) ? 0 : dfplNext.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                    int len = this.io.mapArchi.get(dfplNext.datiFamigliaPercorsoArco.idArco).lunghezza;
                    lunghezzaTotale += len;
                    lunghezzeArchi.add(len);
                    pEnd ++;
                    dfplNext = (pEnd+1<percorso.size()) ? percorso.get(pEnd) : null;
                }
                List<Integer> tpaAddDistribuito = UtilitaArrotondamento.distribuisciValoreSuListaPesata(UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpa.tempoPercorrenzaAddizionale, tpMinTot, lunghezzaTotale), lunghezzeArchi, false);
                for (int i = 0; i < tpaAddDistribuito.size(); i++) {
                    percorso.get(pStart+i-1).datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = tpaAddDistribuito.get(i);
                }
                pStart = pEnd + 1;
            }
            dft.allungamentiPercentualiAdd = b;
        }
        this.io.famiglieModificate.add(idFamiglia);
        this.io.percorsiFamiglieModificate.add(idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
        return false;
    }

    @Override
    public boolean isAllungamentiPercentualiSupp(int idFamiglia) {
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        return dft.allungamentiPercentualiSupp;
    }

    /**
     * Same rules and return values as setAllungamentiPercentualiAdd, for supplementary margins;
     * switching off converts each arc on its own, without grouping interpolated arcs.
     */
    @Override
    public boolean setAllungamentiPercentualiSupp(int idFamiglia, boolean b) throws PermessiException {
        if (!this.io.isEditabile())
            return true;
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        if (dft == null)
            return false;
        if (dft.allungamentiCalcolati)
            return false;
        if (dft.allungamentiPercentualiSupp == b)
            return false;
        if (b && checkPathingMarginsZero(dft))
            return true;
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
        if (b) {
            boolean nulliZeri = false;
            for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                if ((dfpl.datiFamigliaPercorsoArco != null) && ((dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null)
                        || (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo <= 0)
                        || ((dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != 0))))
                    nulliZeri = true;
            }
            if (nulliZeri) {
                if (!gruppoAzioniAperto) this.io.azioniManager.rollbackGruppoAzioni();
                return true;
            }
            for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                if ((dfpl.datiFamigliaPercorsoArco != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null))
                    dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = UtilitaInterpolazioneOrario.secondiInPercentuali(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
            }
            dft.allungamentiPercentualiSupp = b;
        } else {
            for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                if ((dfpl.datiFamigliaPercorsoArco != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null))
                    dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo, this.io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
            }
            dft.allungamentiPercentualiSupp = b;
        }
        this.io.famiglieModificate.add(idFamiglia);
        this.io.percorsiFamiglieModificate.add(idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
        return false;
    }

    /**
     * Returns true when any arc has a further margin that is set and not zero, which makes the
     * percentage setters refuse to switch on.
     */
    private boolean checkPathingMarginsZero(DatiFamigliaTreni dft) {
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(dft.idFamiglia);
        for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
            if ((dfpl.datiFamigliaPercorsoArco != null)
                    && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore != null)
                    && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore != 0))
                return true;
        }
        return false;
    }

    /**
     * Always returns false. With bloccaTDS the times stay and the dwell split is recomputed;
     * without it the split stays and the departure and all later times move to fit it. Non-stops
     * lose all dwell values.
     */
    private boolean fixSupplementiSosta(int idFamiglia, int passaggio, boolean bloccaTDS) {
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
        if (dfpl.tipoPassaggio.isFermata()) {
            if (bloccaTDS) {
                if (!dft.allungamentiObbigatori
                        && ((dfpl.tempoDiSostaAddizionale == null) || (dfpl.tempoDiSostaSupplementare == null)))
                    return false;
                // Service stops keep no minimum or additional dwell: the whole dwell is
                // supplementary.
                if (dfpl.tipoPassaggio.isFermataServizio()) {
                    dfpl.tempoDiSostaMinimo = 0;
                    dfpl.tempoDiSostaAddizionale = 0;
                    dfpl.tempoDiSostaSupplementare = dfpl.oraPartenza - dfpl.oraArrivo;
                    return false;
                }
                if (dfpl.tempoDiSostaMinimo == null)
                    dfpl.tempoDiSostaMinimo = 0;
                if (dfpl.tempoDiSostaAddizionale == null)
                    dfpl.tempoDiSostaAddizionale = 0;
                if (dfpl.tempoDiSostaSupplementare == null)
                    dfpl.tempoDiSostaSupplementare = 0;
                // What exceeds the minimum goes to the additional part up to its current value,
                // the rest to the supplementary part. Dwell 120, minimum 60, additional 20 give
                // supplementary 40; dwell 70 gives additional 10 and supplementary 0; dwell 50
                // gives additional 0 and supplementary -10.
                int tds = dfpl.oraPartenza - dfpl.oraArrivo;
                tds -= dfpl.tempoDiSostaMinimo;
                int tempoDiSostaAddizionale = dfpl.tempoDiSostaAddizionale;
                int tempoDiSostaSupplementare;
                if (tds >= 0) {
                    if (tds > tempoDiSostaAddizionale) {
                        tempoDiSostaSupplementare = tds - tempoDiSostaAddizionale;
                    } else {
                        tempoDiSostaSupplementare = 0;
                        tempoDiSostaAddizionale = tds;
                    }
                } else {
                    tempoDiSostaAddizionale = 0;
                    tempoDiSostaSupplementare = tds;
                }
                dfpl.tempoDiSostaAddizionale = tempoDiSostaAddizionale;
                dfpl.tempoDiSostaSupplementare = tempoDiSostaSupplementare;
            } else {
                if ((dfpl.tempoDiSostaMinimo == null)
                        || (dfpl.tempoDiSostaAddizionale == null)
                        || (dfpl.tempoDiSostaSupplementare == null))
                    return false;
                // The dwell becomes the sum of its parts; dwell 120 with parts summing to 90 gives
                // delta 30, moving the departure and all later times 30 s earlier.
                int tds = dfpl.tempoDiSostaMinimo + dfpl.tempoDiSostaAddizionale + dfpl.tempoDiSostaSupplementare;
                if (dfpl.tipoPassaggio.isFermataServizio()) {
                    dfpl.tempoDiSostaMinimo = 0;
                    dfpl.tempoDiSostaAddizionale = 0;
                    dfpl.tempoDiSostaSupplementare = tds;
                }
                // Sposto la partenza e gli orari dei passaggi successivi
                int delta = (dfpl.oraPartenza - dfpl.oraArrivo) - tds;
                dfpl.oraPartenza -= delta;
                for (int p = passaggio; p < percorso.size(); p++) {
                    DatiFamigliaPercorsoLocalita dfpl2 = percorso.get(p);
                    if (dfpl2.oraArrivo != null)
                        dfpl2.oraArrivo -= delta;
                    if (dfpl2.oraPartenza != null)
                        dfpl2.oraPartenza -= delta;
                }
            }
            return false;
        } else {
            // Tolgo ogni supplemento
            dfpl.tempoDiSostaMinimo = null;
            dfpl.tempoDiSostaMassimo = null;
            dfpl.tempoDiSostaAddizionale = null;
            dfpl.tempoDiSostaSupplementare = null;
            return false;
        }
    }

    /**
     * Returns null when the minimum is null. Otherwise adds to the minimum the additional and
     * supplementary margins (converted from percentages when those modes are on, taken as seconds
     * otherwise) and the further margin. Minimum 600, additional 30, supplementary 60, further 0
     * give 750 in seconds mode.
     */
    private Integer calcolaTDP(int idFamiglia, int lunghezza, Integer mrt, Integer rm, Integer sm, Integer pm) {
        if (mrt == null)
            return null;
        int tdp = mrt;
        if (this.isAllungamentiPercentualiAdd(idFamiglia))
            tdp += UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(rm, mrt, lunghezza);
        else if (rm != null)
            tdp += rm;
        if (this.isAllungamentiPercentualiSupp(idFamiglia))
            tdp += UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(sm, mrt, lunghezza);
        else if (sm != null)
            tdp += sm;
        if (pm != null)
            tdp += pm;
        return tdp;
    }

	/* Restituisce true se uno dei passaggi non ha un arco (fine del percorso), false altrimenti. */
	private boolean fixSupplementiPercorrenza(int idFamiglia, Collection<Integer> passaggi, boolean bloccaTDP) {
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
		for (int passaggio : passaggi) {
			DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
			DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
			if (dfpl.datiFamigliaPercorsoArco == null) {
				return true;
			}
			// With mandatory margins missing running-time components count as 0; otherwise an arc
			// with any missing component is skipped.
			if (dft.allungamentiObbigatori) {
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) {
					dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 0;
				}
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) {
					dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = 0;
				}
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null) {
					dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = 0;
				}
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) {
					dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = 0;
				}
			}
			if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null
					|| dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null
					|| dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null
					|| dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) {
				continue;
			}
			// Interpolated arcs are skipped here, as their values are merged into the arc of the
			// nearest preceding non-interpolated pass.
			if (dfpl.orarioInterpolato) {
				continue;
			}
			int sommaMinimi = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
			int sommaAddizionali = 0;
			if (!dft.allungamentiPercentualiAdd) {
				sommaAddizionali = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
			}
			int sommaSupplementari = 0;
			if (!dft.allungamentiPercentualiSupp) {
				sommaSupplementari = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
			}
			int sommaUlteriori = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
			DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio + 1 - 1);
			// L'arco interessato e': passaggio->passaggio+1
			int p = passaggio;
			int oraPartenza = dfpl.oraPartenza;
			int oraArrivo = dfplSucc.oraArrivo;
			int sommaLunghezzeArchi = this.io.getInfrastruttura().mapArchi().get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza;
			// Gli archi dei passaggi interpolati successivi vengono accorpati nell'arco di "dfpl"
			while (dfplSucc.orarioInterpolato)
			{
				sommaMinimi += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null ?
									dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo : 0;
				if (!dft.allungamentiPercentualiAdd) {
					sommaAddizionali += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null ?
											dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale : 0;
				}
				if (!dft.allungamentiPercentualiSupp) {
					sommaSupplementari += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null ?
											dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare : 0;
				}
				sommaUlteriori += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore != null ?
										dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore : 0;
				sommaLunghezzeArchi += this.io.getInfrastruttura().mapArchi().get(dfplSucc.datiFamigliaPercorsoArco.idArco).lunghezza;
				dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 0;
				dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = 0;
				dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = 0;
				dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = 0;
				p++;
				dfplSucc = percorso.get(p);
				oraArrivo = dfplSucc.oraArrivo;
			}
			dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = sommaMinimi;
			if (!dft.allungamentiPercentualiAdd) {
				dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = sommaAddizionali;
			}
			if (!dft.allungamentiPercentualiSupp) {
				dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = sommaSupplementari;
			}
			dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = sommaUlteriori;
			// Without bloccaTDP the times follow the margins: old running time 600 and new 660
			// give delta -60, so the arrival pass and all later times move 60 s later.
			if (!bloccaTDP) {
				int tdpOld = dfplSucc.oraArrivo - dfpl.oraPartenza;
				int tpA;
				if (isAllungamentiPercentualiAdd(idFamiglia)) {
					tpA = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale, sommaMinimi, sommaLunghezzeArchi);
				} else {
					tpA = sommaAddizionali;
				}
				int tpS;
				if (isAllungamentiPercentualiSupp(idFamiglia)) {
					tpS = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, sommaMinimi, sommaLunghezzeArchi);
				} else {
					tpS = sommaSupplementari;
				}
				int tdpNew = sommaMinimi + tpA + tpS + sommaUlteriori;
				int delta = tdpOld - tdpNew;
				// Adesso bisogna spalmare delta su tutte le sequenze di ora a valle di "percorso":
				if (delta != 0)
					for (; p < percorso.size(); p++) {
						dfpl = percorso.get(p);
						if (dfpl.oraArrivo != null) {
							dfpl.oraArrivo = dfpl.oraArrivo - delta;
						}
						if (dfpl.oraPartenza != null) {
							dfpl.oraPartenza = dfpl.oraPartenza - delta;
						}
					}
			} else {
				// With bloccaTDP the times stay and the margins absorb the difference: running
				// time 700, minimum 600, additional 30, further 10 give supplementary 60. In
				// calculated mode and in plain seconds mode the supplementary part absorbs it;
				// when supplementary is a percentage, the additional part absorbs it.
				int margini = oraArrivo - oraPartenza - sommaMinimi;
				int tdpAdds = sommaAddizionali;
				if (isAllungamentiPercentualiAdd(idFamiglia)) {
					tdpAdds = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale, sommaMinimi, this.io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
				}
				int tdpSupps = sommaSupplementari;
				if (isAllungamentiPercentualiSupp(idFamiglia)) {
					tdpSupps = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, sommaMinimi, this.io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
				}
				int tdpUltNew = 0;
				int tdpSuppsNew = 0;
				int tdpAddsNew = 0;
				if (dft.allungamentiCalcolati) {
					tdpSuppsNew = margini - tdpAdds - sommaUlteriori;
					tdpUltNew = sommaUlteriori;
				} else {
					if (dft.allungamentiPercentualiSupp) {
						tdpSuppsNew = tdpSupps;
						tdpAddsNew = margini - tdpSupps - sommaUlteriori;
						tdpUltNew = sommaUlteriori;
					} else {
						tdpSuppsNew = margini - tdpAdds - sommaUlteriori;
						tdpAddsNew = tdpAdds;
						tdpUltNew = sommaUlteriori;
					}
					// A percentage value is moved by one at a time until its converted seconds
					// reach the target, stopping when the value's remainder by 100 would reach 0
					// going down or 99 going up.
					if (isAllungamentiPercentualiAdd(idFamiglia)) {
						while (tdpAddsNew < tdpAdds && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale % 100 > 0) {
							dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale--;
							tdpAdds = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale, sommaMinimi, this.io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
						}
						while (tdpAddsNew > tdpAdds && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale % 100 < 99) {
							dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale++;
							tdpAdds = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale, sommaMinimi, this.io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
						}
					} else {
						dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = tdpAddsNew;
					}
				}
				if (isAllungamentiPercentualiSupp(idFamiglia)) {
					tdpSupps = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, sommaMinimi, this.io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					while (tdpSuppsNew < tdpSupps && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare % 100 > 0) {
						dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare--;
						tdpSupps = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, sommaMinimi, this.io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					}
					while (tdpSuppsNew > tdpSupps && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare % 100 < 99) {
						dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare++;
						tdpSupps = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, sommaMinimi, this.io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					}
				} else {
					dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = tdpSuppsNew;
				}
				dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = tdpUltNew;
			}
		}
		// Recomputes the times of interpolated passes from the new margins.
		UtilitaInterpolazioneOrario.applicaInterpolazioniOrarioFamiglia(this.io, percorso, true, isAllungamentiObbligatori(idFamiglia), isAllungamentiPercentualiAdd(idFamiglia), isAllungamentiPercentualiSupp(idFamiglia));
		return false;
	}

	/**
	 * Restituisce l'ora minima di arrivo al passaggio senza cambio di giornata, calcolata dall'ora di partenza
	 * dell'ultimo passaggio precedente non interpolato; null se tale passaggio non esiste.
	 */
	private Integer getOraArrivoAPassaggioMinimaSenzaCambioGiornata(int idFamiglia, int passaggio) {
		// Uses the public getter, which returns a copy. With passaggio 5 and the nearest earlier
		// non-interpolated pass 3 departing at 7200, the result is 7202: one second per pass in
		// between.
		List<DatiFamigliaPercorsoLocalita> percorso = this.io.getFamiglie().getPercorsoFamiglia(idFamiglia);
		if (percorso.size() < passaggio) {
			return null;
		}
		Integer passaggioPrecedenteNonInterpolato = null;
		for (int p = passaggio - 1; p >= 1; p--) {
			if (!percorso.get(p - 1).orarioInterpolato) {
				passaggioPrecedenteNonInterpolato = p;
				break;
			}
		}
		if (passaggioPrecedenteNonInterpolato != null) {
			return percorso.get(passaggioPrecedenteNonInterpolato - 1).oraPartenza + passaggio - passaggioPrecedenteNonInterpolato;
		} else {
			return null;
		}
	}

	/**
	 * Imposta l'ora di arrivo di una stazione nel percorso della famiglia.<br>
	 * Ogni stazione contiene l'arco che es: collega la Spezia a Genova, quindi il <b>passaggio</b> 2 vuol dire Genova:
	 * se imposti l'orario di arrivo in Genova, se <code>estendiTDP</code> allunghi anche il T.D.P. (spostando l'orario di partenza da Genova), se no non lo allunghi.
	 */
	@Override
	public void setOraArrivo(int idFamiglia, int passaggio, int oraArrivo, boolean estendiTDP) throws PermessiException
	{
		// Departure passes and interpolated passes are ignored.
		if (!this.io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (!(passaggio >= 1 && passaggio <= percorso.size()))
			return;
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		if (dfpl.tipoPassaggio.isPartenza())
			return;
		if (dfpl.orarioInterpolato)
			return;
		// Controllo permessi
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        if (estendiTDP) {
			boolean giu=false, su=false;
			// Posizione dei passaggi di simmetria rispetto a "dfpl".
			DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
			for (int ps : dft.progressiveSimmetria) {
				if (ps < passaggio)
					giu = true;
				if (ps >= passaggio)
					su = true;
			}
			// With symmetry positions both before and at or after this pass the arrival cannot
			// move; the group opened here is committed with only the backup in it.
			if (su && giu) {
				if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
				return;
			}
			if (!su && !giu)
				su = false /* se non ve ne sono */;
			// An arrival earlier than the minimum same-day arrival is taken to be on the next day,
			// so a day is added to the shift.
			int shift = oraArrivo - dfpl.oraArrivo;
			Integer arrivoMinimoSenzaPassaggioGiornata = getOraArrivoAPassaggioMinimaSenzaCambioGiornata(idFamiglia, passaggio);
			if (arrivoMinimoSenzaPassaggioGiornata != null && oraArrivo < arrivoMinimoSenzaPassaggioGiornata)
				shift += 24 * 3600;
			cicloPercorsoSetOra(dft, percorso, passaggio, su, shift);
		} else { // Solo l'orario di arrivo
			// For a stop the dwell split is refreshed first, then only the arrival moves, so the
			// dwell changes; the neighbouring supplementary margins absorb the difference.
			if (dfpl.tipoPassaggio.isFermata()) {
				// Debbo spostare anche l'ora di partenza
				this.setTempoSostaPriv(idFamiglia, passaggio, dfpl.oraPartenza - dfpl.oraArrivo);
				this.setOrarioSenzaEstensioneTempoPercorrenzaFixPrimaDopo(idFamiglia, passaggio, oraArrivo, true);
			} else { // Transito
				this.setOrarioSenzaEstensioneTempoPercorrenzaFixPrimaDopo(idFamiglia, passaggio, oraArrivo, true);
			}
		}
		this.io.famiglieModificate.add(idFamiglia);
		this.io.percorsiFamiglieModificate.add(idFamiglia);
		controllaPercorsoFamiglia(idFamiglia, percorso);
		this.io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Imposta l'ora di partenza di una stazione nel percorso della famiglia.<br>
	 * Ogni stazione contiene l'arco che es: collega la Spezia a Genova, quindi il <b>passaggio</b> 2 vuol dire Genova:
	 * se imposti l'orario di partenza in Genova, se <code>estendiTDP</code> allunghi anche il T.D.P. (spostando l'orario di arrivo in Genova), se no non lo allunghi.
	 */
	@Override
	public void setOraPartenza(int idFamiglia, int passaggio, int oraPartenza, boolean estendiTDP) throws PermessiException, VincoloOrarioException
	{
		if (!this.io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (!(passaggio >= 1 && passaggio <= percorso.size()))
			return;
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		if (dfpl.tipoPassaggio.isArrivo())
			return;
		if (dfpl.orarioInterpolato)
			return;
		// Controllo permessi
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        if (estendiTDP) {
			boolean giu=false, su=false;
			// Posizione dei passaggi di simmetria rispetto a "dfpl".
			DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
			for (int ps : dft.progressiveSimmetria) {
				if (ps < passaggio)
					giu = true;
				if (ps >= passaggio)
					su = true;
			}
			if (su && giu) {
				if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
				return;
			}
			if (!su && !giu)
				su = false /* se non ve ne sono */;
			int shift = oraPartenza - dfpl.oraPartenza;
			// In this branch estendiTDP is always true, so the arrival used for the same-day test
			// is the old arrival moved by the shift.
			Integer oraArrivo = null;
			if (dfpl.oraArrivo != null)
				oraArrivo = estendiTDP ? (dfpl.oraArrivo + shift) : dfpl.oraArrivo;
			Integer arrivoMinimoSenzaPassaggioGiornata = getOraArrivoAPassaggioMinimaSenzaCambioGiornata(idFamiglia, passaggio);
			if (arrivoMinimoSenzaPassaggioGiornata != null && oraArrivo < arrivoMinimoSenzaPassaggioGiornata)
				shift += 24 * 3600;
			cicloPercorsoSetOra(dft, percorso, passaggio, su, shift);
		} else { // Solo l'orario di partenza.
			// Without extension pass 1 is left unchanged. For a stop the departure moves and the
			// dwell is then set from the new departure; a transit moves both times.
			if (passaggio > 1) {
				if (dfpl.tipoPassaggio.isFermata()) {
					this.setOrarioSenzaEstensioneTempoPercorrenzaFixPrimaDopo(idFamiglia, passaggio, oraPartenza, false);
					// Il tempo di sosta segue la nuova ora di partenza.
					this.setTempoSostaPriv(idFamiglia, passaggio, oraPartenza - dfpl.oraArrivo);
				} else { // Transito
					this.setOrarioSenzaEstensioneTempoPercorrenzaFixPrimaDopo(idFamiglia, passaggio, oraPartenza, true);
				}
			}
		}
		this.io.famiglieModificate.add(idFamiglia);
		this.io.percorsiFamiglieModificate.add(idFamiglia);
		controllaPercorsoFamiglia(idFamiglia, percorso);
		this.io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Imposta l'orario di arrivo o di partenza di un passaggio senza estendere i tempi di percorrenza:
	 * la differenza viene assorbita ridistribuendo i supplementi di percorrenza sugli archi vicini,
	 * fino al primo passaggio non interpolato prima e dopo.
	 * @param idFamiglia
	 * @param passaggio
	 * @param nuovoOrario
	 * @param isOrarioArrivo
	 */
	private void setOrarioSenzaEstensioneTempoPercorrenzaFixPrimaDopo(int idFamiglia, int passaggio, int nuovoOrario, boolean isOrarioArrivo){

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		DatiFamigliaPercorsoArco dfpa = dfpl.datiFamigliaPercorsoArco;
		if (dfpa != null && dfpa.tempoPercorrenzaAddizionale != null && dfpa.tempoPercorrenzaSupplementare != null && dfpa.tempoPercorrenzaUlteriore != null){

			//scopo del metodo: modificare quell'orario nella sua versione 'piana' (se sei agli estremi saranno uguali), poi fixare gli orari tramite i tempi di percorrenza degli archi

			int delta = nuovoOrario - (isOrarioArrivo ? dfpl.oraArrivo : dfpl.oraPartenza);

			// Arcs from the nearest earlier non-interpolated pass up to this pass share their
			// supplementary total plus delta, weighted by length: moving an arrival 60 s later on
			// a single arc with supplementary 30 gives 90.
			if (dfpl.tipoPassaggio.isTransito() || isOrarioArrivo){ //solo se il passaggio corrente è transito (altrimenti sarebbe capolinea iniz e modif orario partenza)
				if (dfpl.passaggio > 1){
					int tdpSuppTotale = 0;
					List<Integer> lunghezzeArchi = new ArrayList<Integer>();
					int passPrecNonInterpolato;
					loopPrecedentiInterni:
						for (passPrecNonInterpolato = dfpl.passaggio - 1; passPrecNonInterpolato >= 1; passPrecNonInterpolato--){
							DatiFamigliaPercorsoLocalita dfplPrec = percorso.get(passPrecNonInterpolato - 1);
							lunghezzeArchi.add(io.getInfrastruttura().mapArchi().get(dfplPrec.datiFamigliaPercorsoArco.idArco).lunghezza);
							tdpSuppTotale += dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null ? 0 : dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
							if (!dfplPrec.orarioInterpolato)
								break loopPrecedentiInterni;
						}
					Collections.reverse(lunghezzeArchi);
					List<Integer> tdpSuppDistribuiti = UtilitaArrotondamento.distribuisciValoreSuListaPesata(tdpSuppTotale + delta, lunghezzeArchi, false);
					for (int p = passPrecNonInterpolato; p < dfpl.passaggio; p++){
						percorso.get(p - 1).datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = tdpSuppDistribuiti.get(p - passPrecNonInterpolato);
					}
				}
			}

			// The first entry scanned is this pass itself; when it is not interpolated, as the
			// public callers ensure, only its own arc is collected, and its supplementary margin
			// takes minus delta.
			if (dfpl.tipoPassaggio.isTransito() || !isOrarioArrivo){ //solo se il passaggio corrente è transito (altrimenti sarebbe capolinea fin e modif orario arrivo)
				if (dfpl.passaggio < percorso.size()){
					int tdpSuppTotale = 0;
					List<Integer> lunghezzeArchi = new ArrayList<Integer>();
					int passSuccNonInterpolato = dfpl.passaggio;
					loopSuccessiviEsterni:
						while (passSuccNonInterpolato < percorso.size()){
							DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passSuccNonInterpolato - 1);
							lunghezzeArchi.add(io.getInfrastruttura().mapArchi().get(dfplSucc.datiFamigliaPercorsoArco.idArco).lunghezza);
							tdpSuppTotale += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null ? 0 : dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
							passSuccNonInterpolato++;
							if (!dfplSucc.orarioInterpolato)
								break loopSuccessiviEsterni;
						}
					List<Integer> tdpSuppDistribuiti = UtilitaArrotondamento.distribuisciValoreSuListaPesata(tdpSuppTotale - delta, lunghezzeArchi, false);
					for (int p = dfpl.passaggio; p < passSuccNonInterpolato; p++){
						percorso.get(p - 1).datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = tdpSuppDistribuiti.get(p - dfpl.passaggio);
					}
				}
			}
		}

		// Transits get both times; a stop gets only the time being edited.
		if (dfpl.tipoPassaggio.isTransito() || isOrarioArrivo) //se capolinea iniz non puoi modificare il suo orario di arrivo ma quello di partenza
			dfpl.oraArrivo = nuovoOrario;
		if (dfpl.tipoPassaggio.isTransito() || !isOrarioArrivo) //se capolinea fin non puoi modificare il suo orario di partenza ma quello di arrivo
			dfpl.oraPartenza = nuovoOrario;

	}

	/**
	 * Returns one (pass, share) pair per arc from the last non-interpolated pass before passaggio
	 * up to passaggio-1, splitting shift by arc length. With pass 2 non-interpolated and pass 3
	 * interpolated, passaggio 4 gives pairs for passes 2 and 3.
	 */
	private List<Pair<Integer, Integer>> getShiftPrima(LinkedList<DatiFamigliaPercorsoLocalita> percorso, int passaggio, int shift, boolean cumulato){
		List<Pair<Integer, Integer>> shiftPrima = new ArrayList<>();
		int ultimoPassaggioNonInterpolato = 1;
		List<Integer> lunghezzeTrattePrecedenti = new ArrayList<>();
		for (int p = 1; p < passaggio && p < percorso.size(); p++){ //attraverso tutte le tratte precedenti
			int lunghezzaUltimoArco = io.getInfrastruttura().mapArchi().get(percorso.get(p - 1).datiFamigliaPercorsoArco.idArco).lunghezza;
			if (!percorso.get(p - 1).orarioInterpolato){ //fase "con partenza e arrivo": si riparte da questo passaggio
				ultimoPassaggioNonInterpolato = p;
				lunghezzeTrattePrecedenti.clear();
			}
			lunghezzeTrattePrecedenti.add(lunghezzaUltimoArco);
		}
		List<Integer> shiftSpalmati = UtilitaArrotondamento.distribuisciValoreSuListaPesata(shift, lunghezzeTrattePrecedenti, cumulato);
		for (int p = ultimoPassaggioNonInterpolato; p < passaggio; p++)
			shiftPrima.add(new Pair<>(p, shiftSpalmati.get(p - ultimoPassaggioNonInterpolato)));
		return shiftPrima;
	}

	/**
	 * With su the passes after passaggio move by -shift and the first-train departure by +shift,
	 * so later passes keep their position relative to it while earlier ones move later. Without su
	 * the passes from passaggio on move by +shift, the earlier arcs grow their supplementary
	 * margins by their share, and the symmetric departure moves by -shift.
	 */
	private void cicloPercorsoSetOra(DatiFamigliaTreni dft, LinkedList<DatiFamigliaPercorsoLocalita> percorso, int passaggio, boolean su, int shift) throws PermessiException{
		List<Pair<Integer, Integer>> distribuzioneShiftGiu = null;
		List<Pair<Integer, Integer>> distribuzioneShiftGiuCumulati = null;
		if (!su){
			distribuzioneShiftGiu = getShiftPrima(percorso, passaggio, shift, false);
			distribuzioneShiftGiuCumulati = getShiftPrima(percorso, passaggio, shift, true);
		}
		for (DatiFamigliaPercorsoLocalita dfpl2 : percorso){ //esegui tutto su tutti i passaggi (non solo su quelli compresi)
			if (su){
				if (dfpl2.passaggio <= passaggio){ //spostando quell'ora portandola in su spingi TUTTO (non solo fino al prossimo colpo di stop che incontri!)
					io.permessi.checkPermessoLocalita(dfpl2.idLocalita);
				} else {
					if (dfpl2.oraArrivo != null)
						dfpl2.oraArrivo = dfpl2.oraArrivo - shift;
					if (dfpl2.oraPartenza != null)
						dfpl2.oraPartenza = dfpl2.oraPartenza - shift;
				}
			} else {
				if (dfpl2.passaggio >= passaggio){
					if (dfpl2.oraArrivo != null)
						dfpl2.oraArrivo = dfpl2.oraArrivo + shift;
					if (dfpl2.oraPartenza != null)
						dfpl2.oraPartenza = dfpl2.oraPartenza + shift;
				} else {
					io.permessi.checkPermessoLocalita(dfpl2.idLocalita);
				}
				Integer shiftPassaggio = null; //trasmissione effetto al fixer degli archi (costituito dai supplementi)
				for (Pair<Integer, Integer> shiftPair : distribuzioneShiftGiu){
					if (Objects.equals(shiftPair.getKey(), dfpl2.passaggio)){
						shiftPassaggio = shiftPair.getValue();
						break;
					}
				}
				if (shiftPassaggio != null)
					if (dfpl2.datiFamigliaPercorsoArco != null && dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null && dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null && dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null)
						dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare + shiftPassaggio;
				// Interpolated intermediate passes before passaggio move by the cumulative share
				// of the preceding pass.
				if (dfpl2.passaggio > 2 && dfpl2.passaggio < passaggio){
					Integer shiftPassaggioPrecedente = null; //trasmissione effetto al fixer degli archi (costituito dai supplementi)
					for (Pair<Integer, Integer> shiftPair : distribuzioneShiftGiuCumulati){
						if (Objects.equals(shiftPair.getKey(), dfpl2.passaggio - 1)){
							shiftPassaggioPrecedente = shiftPair.getValue();
							break;
						}
					}
					if (shiftPassaggioPrecedente != null){
						DatiFamigliaPercorsoLocalita dfplCorr = percorso.get(dfpl2.passaggio - 1);
						dfplCorr.oraArrivo = dfplCorr.oraArrivo + shiftPassaggioPrecedente;
						dfplCorr.oraPartenza = dfplCorr.oraPartenza + shiftPassaggioPrecedente;
					}
				}

			}
		}
		if (su){
			dft.partenzaPrimoTreno += shift;
		} else {
			dft.partenzaPrimoTrenoSimmetrico -= shift;
		}
		// The symmetric departure is kept non-negative by adding whole days.
		while (dft.partenzaPrimoTrenoSimmetrico < 0)
			dft.partenzaPrimoTrenoSimmetrico += 3600 * 24;
	}

	/**
	 * Sets the dwell at a pass other than the last. Passes with neither time set are marked
	 * modified without a change.
	 */
	@Override
	public void setTempoSosta(int idFamiglia, int passaggio, int tds) throws PermessiException {
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (passaggio < 1 || passaggio >= percorso.size())
			return;
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		if (dfpl.orarioInterpolato)
			return;
		io.permessi.checkPermessoFamiglia(idFamiglia);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		if (dfpl.oraPartenza != null || dfpl.oraArrivo != null)
			setTempoSostaPriv(idFamiglia, passaggio, tds);
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	/**
	 * @param idFamiglia
	 * @param passaggio passaggio on the localita dove si sosta
	 * @param tds nuovo tempo di sosta
	 * @return true se non c'è nulla da spostare o la simmetria blocca la modifica, false se mancano i tempi di sosta,
	 *         altrimenti l'esito di fixSupplementiSosta
	 * @throws PermessiException
	 */
	private boolean setTempoSostaPriv(int idFamiglia, int passaggio, int tds) throws PermessiException {
		// Returns true without moving times when the pass has neither time, or when symmetry
		// positions lie both before and after it; otherwise returns false, the result of
		// fixSupplementiSosta being false as well.
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		io.permessi.checkPermessoLocalita(dfpl.idLocalita);

		if (dfpl.oraPartenza == null && dfpl.oraArrivo == null) //transito puro
			return true;
		// A missing time is copied from the other one, so the dwell can be computed; this happens
		// before the symmetry test.
		if (dfpl.oraPartenza == null) //capolinea iniz
			dfpl.oraPartenza = dfpl.oraArrivo;
		if (dfpl.oraArrivo == null) //capolinea fin
			dfpl.oraArrivo = dfpl.oraPartenza;

		int sostaOld = dfpl.oraPartenza - dfpl.oraArrivo;

		// Dwell 60 raised to 120 gives delta -60: the departure and all later times move 60 s
		// later.
		int delta = sostaOld - tds;

		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		boolean prima = false, dopo = false;
		for (int pSimm : dft.progressiveSimmetria){
			if (pSimm < passaggio)
				prima = true;
			if (pSimm > passaggio)
				dopo = true;
		}

		//caso bloccaggio entrambe le parti
		if (prima && dopo)
			return true;

		//sposta la partenza del passaggio e tutti gli orari successivi
		dfpl.oraPartenza = dfpl.oraPartenza - delta;
		for (int x = passaggio; x < percorso.size(); x++){
			dfpl = percorso.get(x);
			io.permessi.checkPermessoLocalita(dfpl.idLocalita);
			if (dfpl.oraArrivo != null)
				dfpl.oraArrivo = dfpl.oraArrivo - delta;
			if (dfpl.oraPartenza != null)
				dfpl.oraPartenza = dfpl.oraPartenza - delta;
		}

		// Only with positions after the pass and none before is the first-train departure moved;
		// otherwise the symmetric one. Delta -60 on 21600 gives 21540.
		if (!prima && (prima || dopo))
			dft.partenzaPrimoTreno = (dft.partenzaPrimoTreno+delta) % 86400;
		else
			dft.partenzaPrimoTrenoSimmetrico = (dft.partenzaPrimoTrenoSimmetrico+delta) % 86400;

		dfpl = percorso.get(passaggio - 1);
		if (dfpl.tempoDiSostaMinimo == null || dfpl.tempoDiSostaAddizionale == null || dfpl.tempoDiSostaSupplementare == null)
			return false;

		return fixSupplementiSosta(idFamiglia, passaggio, true);
	}

	/**
	 * The dwell changes by the change of the minimum, so the other parts keep their values:
	 * minimum 30 to 60 with dwell 90 gives dwell 120. The split is then recomputed with the times
	 * kept.
	 */
	@Override
	public void setTDSMinimo(int idFamiglia, int passaggio, Integer newTDS) throws PermessiException{
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (passaggio < 1 || passaggio >= percorso.size())
			return;

		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(dfpl.idLocalita);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		if (newTDS != null && dfpl.tempoDiSostaMinimo != null && dfpl.tempoDiSostaAddizionale != null && dfpl.tempoDiSostaSupplementare != null){
			int delta = newTDS - dfpl.tempoDiSostaMinimo;
			setTempoSostaPriv(idFamiglia, passaggio, dfpl.oraPartenza - dfpl.oraArrivo + delta);
		}
		dfpl.tempoDiSostaMinimo = newTDS;
		fixSupplementiSosta(idFamiglia, passaggio, true);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Same as setTDSMinimo for the additional dwell: the dwell grows or shrinks by the change,
	 * then the split is recomputed.
	 */
	@Override
	public void setTDSAdd(int idFamiglia, int passaggio, Integer newTDS) throws PermessiException{
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (passaggio < 1 || passaggio >= percorso.size())
			return;

		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(dfpl.idLocalita);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		if (newTDS != null && dfpl.tempoDiSostaMinimo != null && dfpl.tempoDiSostaAddizionale != null && dfpl.tempoDiSostaSupplementare != null){
			int delta = newTDS - dfpl.tempoDiSostaAddizionale;
			setTempoSostaPriv(idFamiglia, passaggio, dfpl.oraPartenza - dfpl.oraArrivo + delta);
		}
		dfpl.tempoDiSostaAddizionale = newTDS;
		fixSupplementiSosta(idFamiglia, passaggio, true);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Here the split is recomputed with bloccaTDS false, so the times follow the new supplementary
	 * dwell.
	 */
	@Override
	public void setTDSSupp(int idFamiglia, int passaggio, Integer newTDS) throws PermessiException{
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (passaggio < 1 || passaggio >= percorso.size())
			return;

		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(dfpl.idLocalita);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		if (newTDS != null && dfpl.tempoDiSostaMinimo != null && dfpl.tempoDiSostaAddizionale != null && dfpl.tempoDiSostaSupplementare != null){
			int delta = newTDS - dfpl.tempoDiSostaSupplementare;
			setTempoSostaPriv(idFamiglia, passaggio, dfpl.oraPartenza - dfpl.oraArrivo + delta);
		}
		dfpl.tempoDiSostaSupplementare = newTDS;

		fixSupplementiSosta(idFamiglia, passaggio, false);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Sets the running time from this pass to the next non-interpolated one, then rebuilds the
	 * margins with the new times kept.
	 */
	@Override
	public void setTempoPercorrenza(int idFamiglia, int passaggio, int newTDP) throws PermessiException {
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (passaggio < 1 || passaggio > percorso.size())
			return;
		io.permessi.checkPermessoFamiglia(idFamiglia);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		setTempoPercorrenzaPriv(idFamiglia, passaggio, newTDP);
		fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), true);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}
	
	/**
	 * Returns true when nothing had to move or the times were moved, false when symmetry positions
	 * lie both at or before and after the pass. Departure 0, arrival 600 and newTDP 660 give shift
	 * 60.
	 */
	private boolean setTempoPercorrenzaPriv(int idFamiglia, int passaggio, int newTDP) throws PermessiException {
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		//calcolo il nr di progressiva all'interno del percorso
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
		DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
		int p = passaggio;
		while(dfplSucc.orarioInterpolato) {
			p++;
			dfplSucc = percorso.get(p);
		}
		
		boolean giu = false;
		boolean su = false;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		for(int progressiva: dft.progressiveSimmetria) {
			if(progressiva <= passaggio) giu = true;
			if(progressiva > passaggio) su = true;
		}
		
		int shift = newTDP - dfplSucc.oraArrivo + dfpl.oraPartenza;
		if(shift == 0) return true;
		
		//se ci sono progressive di simmetria sia prima che dopo il passaggio blocco
		if(su && giu) return false;
		
		// Passes after the stretch move by the shift; permissions are checked on the locations
		// that move in absolute terms, i.e. the later ones when no symmetry position follows, the
		// earlier ones otherwise.
		for(DatiFamigliaPercorsoLocalita dfpl2: percorso) {
			if(dfpl2.passaggio > p) {
				if(dfpl2.oraArrivo != null) {
					dfpl2.oraArrivo += shift;
				}
				if(dfpl2.oraPartenza != null) {
					dfpl2.oraPartenza += shift;
				}
				
				if(!su) io.permessi.checkPermessoLocalita(dfpl2.idLocalita);
			}else {
				if(su) io.permessi.checkPermessoLocalita(dfpl2.idLocalita);
			}
		}
		
		if(su) {
			dft.partenzaPrimoTreno -= shift;
		}else {
			dft.partenzaPrimoTrenoSimmetrico -= shift;
		}
		
		while(dft.partenzaPrimoTrenoSimmetrico < 0)
			dft.partenzaPrimoTrenoSimmetrico+=86400;
		
		return true;
	}
	/**
	 * With mandatory margins a null minimum is refused. Only passes with an arc and not
	 * interpolated are accepted.
	 */
	@Override
	public void setTDPMinimo(int idFamiglia, int passaggio, Integer newTDP) throws PermessiException {
		//blocco le modifiche se non sono abilitate o se gli allungamenti sono obbligatori e il valore è nullo
		if(!io.isEditabile()) return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if(dft.allungamentiObbigatori && newTDP == null) return;
		
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if(percorso==null)return;
		if(passaggio<1 || passaggio>=percorso.size())return;
		
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
		if(dfpl.orarioInterpolato)return;
		
		//controllo permessi
		io.permessi.checkPermessoFamiglia(idFamiglia);
		
		// salvo le modifiche
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		setTDPMinimoPriv(idFamiglia,passaggio,newTDP,percorso);
		// segnalo modifiche
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		controllaPercorsoFamiglia(idFamiglia, percorso);
		resetRTCTimeAndFolder(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null,idFamiglia);
		if(!gruppoAzioniAperto)io.azioniManager.commitGruppoAzioni();
	}
	
	private void setTDPMinimoPriv(Integer idFamiglia,int passaggio,Integer newTDPMinimo,LinkedList<DatiFamigliaPercorsoLocalita> percorso) throws PermessiException {
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
		if(dfpl.orarioInterpolato)return;
		
		// A null minimum is cleared on this arc and on the following interpolated ones, without
		// moving times.
		if(newTDPMinimo==null) {
			DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
			int p = passaggio;
			while(dfplSucc.orarioInterpolato) {
				dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = null;
				p++;
				dfplSucc = percorso.get(p);
			}
			if(dfpl.datiFamigliaPercorsoArco==null)return;
			dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = newTDPMinimo;
		}else {
			// A minimum set for the first time zeroes the minima of the following interpolated
			// arcs and moves no times.
			if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo==null) {
				DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
				int p = passaggio;
				while(dfplSucc.orarioInterpolato) {
					dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 0;
					p++;
					dfplSucc = percorso.get(p);
				}
			}else {
				// Otherwise the old components of the stretch are summed and the running time is
				// recomputed with the new minimum: minimum 600, additional 30, supplementary 60
				// becoming minimum 660 gives 750.
				int oldTDPMinimo = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
				Integer oldTPS = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
				Integer oldTPA = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
				Integer oldTPU = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
				
				DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
				int p = passaggio;
				
				int lunghezza = io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza;
				while(dfplSucc.orarioInterpolato) {
					oldTDPMinimo += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
					if(!isAllungamentiPercentualiAdd(idFamiglia)) {
						oldTPA = sumIntegers(oldTPA,dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
					}
					if(!isAllungamentiPercentualiSupp(idFamiglia)) {
						oldTPS = sumIntegers(oldTPS,dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
					}
					
					oldTPU = sumIntegers(oldTPU,dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
					lunghezza += io.mapArchi.get(dfplSucc.datiFamigliaPercorsoArco.idArco).lunghezza;
					dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 0;
					p++;
					dfplSucc = percorso.get(p);
				}
				
				if(dfpl.datiFamigliaPercorsoArco==null)return;
				
				Integer newTDP = calcolaTDP(idFamiglia, lunghezza, newTDPMinimo, oldTPA, oldTPS, oldTPU);
				if(newTDP!=null) {
					setTempoPercorrenzaPriv(idFamiglia,passaggio, newTDP);
				}else {
					setTempoPercorrenzaPriv(idFamiglia,passaggio, dfplSucc.oraArrivo - dfpl.oraPartenza + oldTDPMinimo - newTDPMinimo);
				}
			}
			
			dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = newTDPMinimo;
		}
		// Margins are rebuilt letting times follow, then the dwell split at this pass is
		// refreshed.
		fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), false);
		fixSupplementiSosta(idFamiglia, passaggio,true);
	}
	
	/**
	 * Null when either value is null, so a missing margin anywhere in a stretch makes the sum
	 * missing.
	 */
	private Integer sumIntegers(Integer primo, Integer secondo) {
		if(primo==null||secondo==null)return null;
		return primo + secondo;
	}
	
	/**
	 * Sets the additional running-time margin of a non-interpolated arc. The running time is first
	 * changed by the difference; if symmetry blocks it, a group opened here is rolled back and
	 * nothing is stored.
	 */
	@Override
	public void setTDPAdd(int idFamiglia, int passaggio, Integer newTDP) throws PermessiException {
		//blocco le modifiche se non sono abilitate o se gli allungamenti sono obbligatori e il valore è nullo
		if(!io.isEditabile()) return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if(dft.allungamentiObbigatori && newTDP == null) return;
		
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if(percorso==null)return;
		if(passaggio<1 || passaggio>=percorso.size())return;
		
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
		if(dfpl.orarioInterpolato)return;
		if(dfpl.datiFamigliaPercorsoArco==null)return;
		
		//controllo permessi
		io.permessi.checkPermessoFamiglia(idFamiglia);
		
		//salvo le modifiche
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		
		DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
		boolean ok = true;
		if(newTDP!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore!=null) {
			// In percentage mode the minima of the stretch are summed and the old and new
			// percentages converted to seconds; a missing old value means the running time is
			// rebuilt from the minima plus the converted margins.
			if(isAllungamentiPercentualiAdd(idFamiglia)) {
				int sommaMinimi = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
				int pp = passaggio;
				dfplSucc = percorso.get(pp);
				while(dfplSucc.orarioInterpolato) {
					sommaMinimi+=dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
					pp++;
					dfplSucc = percorso.get(pp);
				}
				if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) {
					int newTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(newTDP, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					newTDPs += UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare,sommaMinimi,io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, sommaMinimi+newTDPs);
				}else {
					int oldTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					int newTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(newTDP, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					int delta = newTDPs - oldTDPs;
					ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, dfplSucc.oraArrivo - dfpl.oraPartenza + delta);
				}
			}else {
				
				// In seconds mode the old additional margins of the stretch are summed and the
				// interpolated ones zeroed; the running time moves by the difference but never
				// below 1 s: running time 660, old 30 and new 60 give 690.
				int p = passaggio;
				int sommaAddOld = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale==null? 0 : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
				while(dfplSucc.orarioInterpolato) {
					if(newTDP==null) {
						dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = null;
					}else {
						sommaAddOld += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale==null? 0 : dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
						dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = 0;
					}
					p++;
					dfplSucc = percorso.get(p);
				}
				
		
				if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale==null) {
					int newTDPs = newTDP;
					newTDPs += dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo+dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare+dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
					int pp = passaggio;
					DatiFamigliaPercorsoLocalita d = percorso.get(pp);
					while(d.orarioInterpolato) {
						newTDPs+= d.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo + d.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare + dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
						pp++;
						d= percorso.get(pp);
					}
					ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, newTDPs);
				}else {
					while(sommaAddOld>=86400)
						sommaAddOld-=86400;
					int delta = newTDP - sommaAddOld;
					ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, Math.max(1,dfplSucc.oraArrivo - dfpl.oraPartenza + delta));
				}
			}
		}
		
		if(ok) {
			dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = newTDP;
			fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), true);
			fixSupplementiSosta(idFamiglia, passaggio,true);
			
			//segnalo le modifiche
			io.famiglieModificate.add(idFamiglia);
			io.percorsiFamiglieModificate.add(idFamiglia);
			controllaPercorsoFamiglia(idFamiglia, percorso);

			io.cache.invalidaCachePercorsiEPeriodicita(null,idFamiglia);
			if(!gruppoAzioniAperto)io.azioniManager.commitGruppoAzioni();
		}else if(!gruppoAzioniAperto){
			io.azioniManager.rollbackGruppoAzioni();
		}
	}
	/**
	 * Mirror of setTDPAdd for the supplementary margin; the last pass passes the range test but
	 * has no arc and returns.
	 */
	@Override
	public void setTDPSupp(int idFamiglia, int passaggio, Integer newTDP) throws PermessiException {
		//blocco le modifiche se non sono abilitate o se gli allungamenti sono obbligatori e il valore è nullo
				if(!io.isEditabile()) return;
				DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
				if(dft.allungamentiObbigatori && newTDP == null) return;
				
				LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
				if(percorso==null)return;
				if(passaggio<1 || passaggio>percorso.size())return;
				
				DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
				if(dfpl.orarioInterpolato)return;
				if(dfpl.datiFamigliaPercorsoArco==null)return;
				
				//controllo permessi
				io.permessi.checkPermessoFamiglia(idFamiglia);
				
				//salvo le modifiche
				boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
				if(!gruppoAzioniAperto)io.azioniManager.iniziaGruppoAzioni();
				io.azioniManager.backupFamiglia(idFamiglia);
				
				DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
				boolean ok = true;
				if(newTDP!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore!=null) {
					if(isAllungamentiPercentualiSupp(idFamiglia)) {
						int sommaMinimi = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
						int pp = passaggio;
						dfplSucc = percorso.get(pp);
						while(dfplSucc.orarioInterpolato) {
							sommaMinimi+=dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
							pp++;
							dfplSucc = percorso.get(pp);
						}
						if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null) {
							int newTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(newTDP, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
							newTDPs += UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale,sommaMinimi,io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
							ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, sommaMinimi+newTDPs);
						}else {
							int oldTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
							int newTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(newTDP, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
							int delta = newTDPs - oldTDPs;
							ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, dfplSucc.oraArrivo - dfpl.oraPartenza + delta);
						}
					}else {
						
						int p = passaggio;
						int sommaSupplOld = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare==null? 0 : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
						while(dfplSucc.orarioInterpolato) {
							if(newTDP==null) {
								dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = null;
							}else {
								sommaSupplOld += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare==null? 0 : dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
								dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = 0;
							}
							p++;
							dfplSucc = percorso.get(p);
						}
						
						
						if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare ==null) {
							int newTDPs = newTDP;
							newTDPs += dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo+dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale+dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
							int pp = passaggio;
							DatiFamigliaPercorsoLocalita d = percorso.get(pp);
							while(d.orarioInterpolato) {
								newTDPs+= d.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo + d.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale + dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
								pp++;
								d = percorso.get(pp);
							}
									
							ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, newTDPs);
						}else {
							while(sommaSupplOld>=86400)
								sommaSupplOld-=86400;
							int delta = newTDP - sommaSupplOld;
							ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, Math.max(1, dfplSucc.oraArrivo - dfpl.oraPartenza + delta));
						}
					}
				}
				
				if(ok) {
					dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = newTDP;
					fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), true);
					fixSupplementiSosta(idFamiglia, passaggio,true);
					
					//segnalo le modifiche
					io.famiglieModificate.add(idFamiglia);
					io.percorsiFamiglieModificate.add(idFamiglia);
					controllaPercorsoFamiglia(idFamiglia, percorso);

					io.cache.invalidaCachePercorsiEPeriodicita(null,idFamiglia);
					if(!gruppoAzioniAperto)io.azioniManager.commitGruppoAzioni();
				}else if(!gruppoAzioniAperto){
					io.azioniManager.rollbackGruppoAzioni();
				}
	}

    /**
     * Sets the further margin; refused when either percentage mode is on. The following
     * interpolated arcs are cleared or summed and zeroed before the running time is changed.
     */
    @Override
    public void setTDPUlt(int idFamiglia, int passaggio, Integer newTDP) throws PermessiException {
        if (!io.isEditabile())
            return;

        DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
        if (dft.allungamentiObbigatori && newTDP == null)
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        if (dfpl.datiFamigliaPercorsoArco == null)
            return;

        if (dft.allungamentiPercentualiAdd || dft.allungamentiPercentualiSupp)
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);

        DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
        int p = passaggio;
        int sommaUltOld = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null ? 0 : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
        while (dfplSucc.orarioInterpolato) {
            if (newTDP == null)
                dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = null;
            else {
                sommaUltOld += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null ? 0 : dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
                dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = 0;
            }

            dfplSucc = percorso.get(++p);
        }

        boolean ok = true;
        if (newTDP != null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null) {
            if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) {
                int newTDPs = newTDP;
                newTDPs += dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo + dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale + dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;

                int pp = passaggio;
                DatiFamigliaPercorsoLocalita d = percorso.get(pp);
                while (d.orarioInterpolato) {
                    newTDPs += d.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo + d.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale + d.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
                    d = percorso.get(++pp);
                }

                ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, newTDPs);
            }
            else {
                // keep the old sum within one day (86400 seconds)
                while (sommaUltOld >= 86400)
                    sommaUltOld -= 86400;

                int delta = newTDP - sommaUltOld;
                ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, Math.max(1, dfplSucc.oraArrivo - dfpl.oraPartenza + delta));
            }
        }

        if (ok) {
            dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = newTDP;
            fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), true);
            fixSupplementiSosta(idFamiglia, passaggio, true);

            io.famiglieModificate.add(idFamiglia);
            io.percorsiFamiglieModificate.add(idFamiglia);
            controllaPercorsoFamiglia(idFamiglia, percorso);

            io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

            if (!gruppoAzioniAperto)
                io.azioniManager.commitGruppoAzioni();
        }
        else {
            if (!gruppoAzioniAperto)
                io.azioniManager.rollbackGruppoAzioni();
        }
    }

    /**
     * Clears published arrival and departure times on every pass of the given families in one
     * group.
     */
    @Override
    public void eliminaPubblicatoFamiglie(Set<Integer> setFamiglie) throws PermessiException {
        if (!io.isEditabile())
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        for (Integer idFamiglia : setFamiglie) {
            io.permessi.checkPermessoFamiglia(idFamiglia);

            io.azioniManager.backupFamiglia(idFamiglia);
            for (DatiFamigliaPercorsoLocalita dpl : io.percorsoFamiglie.get(idFamiglia)) {
                io.permessi.checkPermessoLocalita(dpl.idLocalita);

                dpl.arrivoPubblicato = null;
                dpl.partenzaPubblicata = null;
            }

            io.famiglieModificate.add(idFamiglia);
            io.percorsiFamiglieModificate.add(idFamiglia);
            io.cache.invalidaCachePercorsi(null, idFamiglia);
        }

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Transit passes can only have their published arrival cleared; setting a value there is
     * ignored.
     */
    @Override
    public void setArrivoPubblicato(int idFamiglia, int passaggio, Integer oraArrivo) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        if (dfpl.tipoPassaggio.isTransito() && oraArrivo != null)
            return;

        if (Objects.equals(dfpl.arrivoPubblicato, oraArrivo))
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.arrivoPubblicato = oraArrivo;

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Transit passes can only have their published departure cleared; setting a value there is
     * ignored.
     */
    @Override
    public void setPartenzaPubblicata(int idFamiglia, int passaggio, Integer oraPartenza) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        if (dfpl.tipoPassaggio.isTransito() && oraPartenza != null)
            return;

        if (Objects.equals(dfpl.partenzaPubblicata, oraPartenza))
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.partenzaPubblicata = oraPartenza;

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * A non-stop pass gets the same value on both sides; the following interpolated passes get it
     * as departure asymmetry. Setting pass 3 with passes 4 and 5 interpolated sets their departure
     * asymmetry too.
     */
    @Override
    public void setAssimmetriaArrivo(int idFamiglia, int passaggio, int assimmetria) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.assimmetriaArrivo = assimmetria;
        if (!dfpl.tipoPassaggio.isFermata())
            dfpl.assimmetriaPartenza = assimmetria;

        while (passaggio < percorso.size() && percorso.get(passaggio).orarioInterpolato) {
            percorso.get(passaggio).assimmetriaPartenza = assimmetria;
            passaggio++;
        }

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Mirror of setAssimmetriaArrivo: following interpolated passes get the value as arrival
     * asymmetry.
     */
    @Override
    public void setAssimmetriaPartenza(int idFamiglia, int passaggio, int assimmetria) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.assimmetriaPartenza = assimmetria;
        if (!dfpl.tipoPassaggio.isFermata())
            dfpl.assimmetriaArrivo = assimmetria;

        while (passaggio < percorso.size() && percorso.get(passaggio).orarioInterpolato) {
            percorso.get(passaggio).assimmetriaArrivo = assimmetria;
            passaggio++;
        }

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Only non-interpolated passes with a next pass are accepted; the repair then copies the speed
     * onto the following interpolated arcs.
     */
    @Override
    public void setVelocitaImpostazione(int idFamiglia, int passaggio, Integer velocitaImpostazione) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        io.permessi.checkPermessoFamigliaLocalita(idFamiglia);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazione(velocitaImpostazione);
        controllaPercorsoFamiglia(idFamiglia, percorso);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        resetRTCTimeAndFolder(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * The repair copies this reverse speed onto interpolated arcs before this pass, since the
     * reverse direction reads the path backwards.
     */
    @Override
    public void setVelocitaImpostazioneInversa(int idFamiglia, int passaggio, Integer velocitaImpostazione) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        io.permessi.checkPermessoFamigliaLocalita(idFamiglia);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazioneInversa(velocitaImpostazione);
        controllaPercorsoFamiglia(idFamiglia, percorso);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        resetRTCTimeAndFolder(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Same as setVelocitaImpostazione for the maximum speed; this setter performs no permission
     * check.
     */
    @Override
    public void setVelocitaMassima(int idFamiglia, int passaggio, Integer velocitaMassima) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setVelocitaMassima(velocitaMassima);
        controllaPercorsoFamiglia(idFamiglia, percorso);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        resetRTCTimeAndFolder(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setVelocitaMassimaInversa(int idFamiglia, int passaggio, Integer velocitaMassima) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setVelocitaMassimaInversa(velocitaMassima);
        controllaPercorsoFamiglia(idFamiglia, percorso);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        resetRTCTimeAndFolder(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Missing permissions make it return silently instead of throwing. No repair runs, since a
     * service code does not affect the path.
     */
    @Override
    public void setServiceCode(int idFamiglia, int passaggio, String serviceCode) {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (!io.permessi.hasPermessoFamiglia(idFamiglia) || !io.permessi.hasPermessoLocalita(dfpl.idLocalita))
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setServiceCode(serviceCode);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setServiceCodeInverso(int idFamiglia, int passaggio, String serviceCode) {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (!io.permessi.hasPermessoFamiglia(idFamiglia) || !io.permessi.hasPermessoLocalita(dfpl.idLocalita))
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setServiceCodeInverso(serviceCode);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

	/**
	 * Replaces the stretch from daPassaggio to aPassaggio with the given arcs. The first arc
	 * starts at the daPassaggio entry, which keeps its times; each further arc adds an
	 * interpolated transit at its start location. Speeds and service codes of the old first arc
	 * are copied to all new arcs.
	 */
	@Override
	public void reroute(int idFamiglia, int daPassaggio, int aPassaggio, List<DatiArco> path) 
			throws PermessiException, RerouteException {
		if (!io.isEditabile())
			return;

		LinkedList<DatiFamigliaPercorsoLocalita> percorsoAttuale = io.percorsoFamiglie.get(idFamiglia);
		if(percorsoAttuale == null)
			throw new IllegalArgumentException("Train group does not exist");
		// A copy of the list holding the same entry objects; the stored list is refilled only
		// after the repair.
		LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = new LinkedList<>(percorsoAttuale);
		
		if (daPassaggio < 1 || aPassaggio > percorsoFamiglia.size() || daPassaggio > aPassaggio)
			throw new IllegalArgumentException("Provided passes are not correct");

		io.permessi.checkPermessoFamiglia(idFamiglia);
		
		// Composition or periodicity changes strictly inside the stretch would lose their pass, so
		// the reroute is refused before any group is opened.
		for (IDatiCambioComposizioneFamiglia dccf : getComposizioneFamiglia(idFamiglia))
			if (dccf.getDaPassaggio() > daPassaggio && dccf.getDaPassaggio() < aPassaggio)
				throw new RerouteException("Cannot reroute: trainset change at pass " + dccf.getDaPassaggio() 
					+ " for train group " + getDescrizioneFamiglia(idFamiglia));
		
		for (DatiPeriodicitaFamiglia dpf : getPeriodicitaFamiglia(idFamiglia))
			if (dpf.daPassaggio > daPassaggio && dpf.daPassaggio < aPassaggio)
				throw new RerouteException("Cannot reroute: operating days change at pass " + dpf.daPassaggio 
					+ " for train group " + getDescrizioneFamiglia(idFamiglia));

		boolean isGruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!isGruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupFamiglia(idFamiglia);

		LinkedList<DatiFamigliaPercorsoLocalita> percorsoNuovo = new LinkedList<>();
		Integer velImp = null, velImpInv = null;
		Integer velMas = null, velMasInv = null;
		String sc = null, scInv = null;
		for (int i = 0; i < path.size(); i++) {
			DatiArco da = path.get(i);

			DatiFamigliaPercorsoLocalita dfpl = null;
			if(i == 0) {
				dfpl = new DatiFamigliaPercorsoLocalita(percorsoFamiglia.get(daPassaggio - 1));
				
				velImp = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione();
				velMas = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaMassima();
				sc = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getServiceCode();
				velImpInv = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa();
				velMasInv = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa();
				scInv = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso();
			} else {
				dfpl = new DatiFamigliaPercorsoLocalita();
				dfpl.tipoPassaggio = TipoPassaggio.TRANSITO;
				dfpl.orarioInterpolato = true;
			}

			// All new entries get daPassaggio+1 as a temporary number; the repair below renumbers
			// the whole path.
			dfpl.passaggio                        = daPassaggio + 1;
			dfpl.idLocalita                       = da.idLocalitaProvenienza;
			dfpl.datiFamigliaPercorsoArco         = new DatiFamigliaPercorsoArco();
			dfpl.datiFamigliaPercorsoArco.idArco  = da.idArco;
			dfpl.datiFamigliaPercorsoArco.passaggio = dfpl.passaggio;
			dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazione(velImp);
			dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazioneInversa(velImpInv);
			dfpl.datiFamigliaPercorsoArco.setVelocitaMassima(velMas);
			dfpl.datiFamigliaPercorsoArco.setVelocitaMassimaInversa(velMasInv);
			dfpl.datiFamigliaPercorsoArco.setServiceCode(sc);
			dfpl.datiFamigliaPercorsoArco.setServiceCodeInverso(scInv);
			
			DatiArco da2 = getArcoInverso(da);
			if(da2 != null)
				dfpl.datiFamigliaPercorsoArco.idArcoInverso = da2.idArco;
			else
				throw new IllegalArgumentException("Reverse edge not found");

			percorsoNuovo.add(dfpl);
			io.permessi.checkPermessoLocalita(dfpl.idLocalita);
		}

		// Removes the entries from daPassaggio up to aPassaggio-1; the aPassaggio entry stays as
		// the end of the new stretch. With daPassaggio 2, aPassaggio 5 and 4 arcs, old passes 2..4
		// go, 4 entries come in and the path grows by one.
		for (int x = 0; x < aPassaggio - daPassaggio; x++) {
			DatiFamigliaPercorsoLocalita dfpl = percorsoFamiglia.remove(daPassaggio - 1);
			io.permessi.checkPermessoLocalita(dfpl.idLocalita);
		}

		percorsoFamiglia.addAll(daPassaggio - 1, percorsoNuovo);

		for (int i = aPassaggio; i < percorsoFamiglia.size(); i++) {
			percorsoFamiglia.get(i).passaggio                  = i + 1;
			if (percorsoFamiglia.get(i).datiFamigliaPercorsoArco != null)
				percorsoFamiglia.get(i).datiFamigliaPercorsoArco.passaggio = i + 1;
		}

		UtilitaInterpolazioneOrario.applicaInterpolazioniOrarioFamiglia(io, percorsoFamiglia, true, 
				isAllungamentiObbligatori(idFamiglia), isAllungamentiPercentualiAdd(idFamiglia), isAllungamentiPercentualiSupp(idFamiglia));
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		
		// Composition and periodicity changes from aPassaggio on move by the length difference;
		// with the example above they move up by one.
		if (aPassaggio - daPassaggio != path.size()) { // non devo toccare nulla se il numero di passaggi non cambia
			for(IDatiCambioComposizioneFamiglia dccf : getComposizioneFamiglia(idFamiglia))
				if(dccf.getDaPassaggio() >= aPassaggio)
					((DatiCambioComposizioneFamiglia) dccf).setDaPassaggio(dccf.getDaPassaggio() + path.size() - (aPassaggio - daPassaggio));
			
			LinkedList<DatiPeriodicitaFamiglia> ldpfShift = getPeriodicitaFamiglia(idFamiglia);
			for(DatiPeriodicitaFamiglia dpf : ldpfShift)
				if(dpf.daPassaggio >= aPassaggio)
					dpf.daPassaggio += path.size() - (aPassaggio - daPassaggio);
			io.mapPeriodicitaFamiglie.put(idFamiglia, ldpfShift);
		}
		
		controllaPercorsoFamiglia(idFamiglia, percorsoFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		percorso.clear();
		percorso.addAll(percorsoFamiglia);

		// Symmetry positions up to daPassaggio stay, those from aPassaggio on move by the
		// difference (6 becomes 7 in the example), and those inside the stretch are dropped.
		Set<Integer> progressiveSimmetria = io.mapFamiglie.get(idFamiglia).progressiveSimmetria;
		Set<Integer> progr = new HashSet<>(progressiveSimmetria);
		progressiveSimmetria.clear();
		for(Integer p : progr) {
			if(p <= daPassaggio)
				progressiveSimmetria.add(p);
			if(p >= aPassaggio)
				progressiveSimmetria.add(p - (aPassaggio - daPassaggio) + percorsoNuovo.size());
		}
		
		Set<IDTreno> setTreniFam = io.cacheTreniFamiglia.getOrDefault(idFamiglia, new HashSet<>());

		for (IDTreno idT : setTreniFam) {
			DatiTrenoFamiglia dt = (DatiTrenoFamiglia) io.mapTreni.get(idT);
			
			// A train starting inside the stretch now starts at its end; later starts move by the
			// difference. A train ending inside the stretch now ends at daPassaggio; later ends
			// move by the difference.
			int da = dt.daPassaggioFamiglia;
			int a = dt.aPassaggioFamiglia;
			if(dt.daPassaggioFamiglia > daPassaggio) {
				if(dt.daPassaggioFamiglia < aPassaggio)
					da = aPassaggio;
				else
					da = dt.daPassaggioFamiglia;
				da += percorsoNuovo.size() - (aPassaggio - daPassaggio);
			}
			if(dt.aPassaggioFamiglia > daPassaggio) {
				if(dt.aPassaggioFamiglia < aPassaggio)
					a = daPassaggio;
				else
					a = dt.aPassaggioFamiglia - (aPassaggio - daPassaggio) + percorsoNuovo.size();
			}
			
			/** Sistemo dettagli corrispondenze */
			List<DatiTrenoCorrispondente> ldtc = io.manovre
					.getGiroTreni(idT);
			
			HashMap<TrenoPassaggioCorrispondenza, DatiTrenoCorrispondente> tpcDaModificare = new HashMap<>();
			for (DatiTrenoCorrispondente dtc : ldtc)
				for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo)
					if (tpc.getIDTreno().equals(idT))
						tpcDaModificare.put(tpc, dtc);
			
			for (Map.Entry<TrenoPassaggioCorrispondenza, DatiTrenoCorrispondente> etpc : tpcDaModificare.entrySet()) {
				TrenoPassaggioCorrispondenza tpc = etpc.getKey();
				
				// Arrival entries of connections are renumbered with the same rule in train
				// passes. The train bounds are written only after this loop, so these mapping
				// calls still use the old bounds.
				int passNuovo = tpc.getPassaggio();
				
				if(idT.getProgressivaTrenoFamiglia() != null) {
					if(tpc.getPassaggio() > io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, daPassaggio)) {
						if(tpc.getPassaggio() < io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, aPassaggio))
							passNuovo = io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, aPassaggio);

						passNuovo += percorsoNuovo.size() - (aPassaggio - daPassaggio);
					}
				} else {
					if(tpc.getPassaggio() > io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, aPassaggio)) {
						if(tpc.getPassaggio() < io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, daPassaggio))
							passNuovo = io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, daPassaggio);

						passNuovo += percorsoNuovo.size() - (aPassaggio - daPassaggio);
					}
				}

				if(tpc.getPassaggio() != passNuovo) {
					io.azioniManager.backupCorrispondenza(etpc.getValue().getIDCorrispondenza());
					io.corrispondenzeModificate.add(etpc.getValue().getIDCorrispondenza());

					etpc.getValue().idTreniInArrivo.remove(tpc);

					TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(),
							passNuovo, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
					etpc.getValue().idTreniInArrivo.add(tpcNew);
				}
			}
			
			/** Sistemo dettagli treno */
			dt.daPassaggioFamiglia = da;
			dt.aPassaggioFamiglia = a;
			
			/** Sistemo piazzamenti */
			Map<Integer, DatiPercorsoPiazzamento> mapPiazzamenti = io.piazzamentiDiversi.get(idT);
			// Custom placements inside the stretch are dropped and those from aPassaggio to the
			// old end are re-keyed by the difference.
			if(mapPiazzamenti != null) {
				for(int p = daPassaggio + 1; p <= aPassaggio - 1; p++)
					mapPiazzamenti.remove(p);
				List<DatiPercorsoPiazzamento> nuoviPiazzamenti = new ArrayList<>();
				Set<Integer> piazzamentiDaRimuovere = new HashSet<>();
				for(int p = aPassaggio; p <= percorsoFamiglia.size() + (aPassaggio - daPassaggio) - path.size(); p++)
					if(mapPiazzamenti.containsKey(p)) {
						piazzamentiDaRimuovere.add(p);
						DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento(mapPiazzamenti.get(p));
						dpp.passaggioFamiglia = p + path.size() - (aPassaggio - daPassaggio);
						nuoviPiazzamenti.add(dpp);
					}
				for(int p : piazzamentiDaRimuovere)
					mapPiazzamenti.remove(p);
				for(DatiPercorsoPiazzamento dpp : nuoviPiazzamenti)
					mapPiazzamenti.put(dpp.passaggioFamiglia, dpp);
			}
		}

		resetRTCTimeAndFolder(idFamiglia);

		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);

		if (!isGruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
		
		return;
	}

	/**
	 * Returns the first arc in the map's key order going the opposite way on the same line (two
	 * null lines also match), or null.
	 */
	private DatiArco getArcoInverso(DatiArco da) {
		for(Integer idArco : io.mapArchi.keySet()) {
			DatiArco da2 = io.mapArchi.get(idArco);
			if((da2.idLocalitaProvenienza == da.idLocalitaDestinazione
					&& da2.idLocalitaDestinazione == da.idLocalitaProvenienza)
					&& Objects.equals(da.idLinea, da2.idLinea))
				return da2;
		}
		return null;
	}
	

	/**
	 * Throws for an unknown family or an out-of-range pass instead of returning a default.
	 */
	@Override
	public boolean isOrarioInterpolato(int idFamiglia, int passaggio) {
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			throw new IllegalArgumentException();
		
		if (passaggio < 1 || passaggio > percorso.getLast().passaggio)
			throw new IllegalArgumentException();

		DatiFamigliaPercorsoLocalita dpl = percorso.get(passaggio - 1);
		
		return dpl.orarioInterpolato;
	}

	/**
	 * Unlike the other setters, a timetable that is not editable throws. Only intermediate passes
	 * can change; making one interpolated first turns it into a transit through setTipoPassaggio,
	 * and the flag is set whatever that call did.
	 */
	@Override
	public boolean setOrarioInterpolato(int idFamiglia, int passaggio, boolean interpolato) throws PermessiException {
		if (!io.isEditabile())
			throw new IllegalArgumentException();

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		
		if (passaggio <= 1 || passaggio >= percorso.getLast().passaggio)
			throw new IllegalArgumentException();

		DatiFamigliaPercorsoLocalita dpl = percorso.get(passaggio - 1);
		
		if (dpl.orarioInterpolato == interpolato)
			return true;

		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(dpl.idLocalita);

		boolean isGruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!isGruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupFamiglia(idFamiglia);

		if (interpolato) {
			setTipoPassaggio(idFamiglia, passaggio, TipoPassaggio.TRANSITO);
			dpl.orarioInterpolato = true;
		} else {
			dpl.orarioInterpolato = false;
		}
		
		controllaPercorsoFamiglia(idFamiglia, percorso);
		
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		
		if (!isGruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return true;
	}

	/**
	 * A blank string selects every family. Otherwise the text is split on line breaks and commas,
	 * and each glob is matched exactly against family names or, with * or ?, as a pattern. "212,
	 * 2*" yields the family named 212 and every name starting with 2.
	 */
	@Override
	public Collection<Integer> getIDFamigliaDaNumeroGlobMultiplo(String numeroGlobMultiplo,
			Consumer<? super String> errorSink) {
		if (numeroGlobMultiplo.trim().isEmpty()) {
			return new HashSet<>(io.famiglie.getListaIDFamiglie());
		}

		// replace line breaks with commas so that globs are separated by commas
		final String[] globs = numeroGlobMultiplo.replaceAll("[\\r\\n]+", ",").split(",");

		// maps from glob index to found train groups
		// first map is for globs to pattern (non-pattern globs go to no map)
		final Map<Integer, Pattern> mapPattern = new TreeMap<>();
		// the multimap keys are glob indexes, and the values are train group ids (usually only one,
		// but can be several if called with (212,2*) for example
		final TreeMultimap<Integer, Integer> multimap = TreeMultimap.create();

		for (int i = 0; i < globs.length; i++) {
			final String glob = globs[i].trim();
			// if the glob has a pattern, we store it as a pattern
			if (glob.contains("*") || glob.contains("?")) {
				final Pattern pat = Glob.createPatternFromGlob(glob);
				mapPattern.put(i, pat);
			} else {
				// if the glob is not a pattern, it must simply match the train group name directly
				final Integer idFamiglia = io.cacheMapNomiFamiglia.get(glob);
				if (idFamiglia != null)
					multimap.put(i, idFamiglia);
			}
		}

		// now we see whether we also need to match using patterns
		if (!mapPattern.isEmpty())
			// loop through all train groups
			for (Map.Entry<String, Integer> entryFamiglia : io.cacheMapNomiFamiglia
					.entrySet()) {
				final String numeroTreno = entryFamiglia.getKey();
				// loop through all patterns
				for (Map.Entry<Integer, Pattern> entryPattern : mapPattern
						.entrySet()) {
					final int index = entryPattern.getKey();
					final Pattern pattern = entryPattern.getValue();

					// on the first matching pattern, we record the match
					if (pattern.matcher(numeroTreno).matches()) {
						multimap.put(index, entryFamiglia.getValue());
						break;
					}
				}
			}

		// loop through all globs to see if we have any with no matches
		for (int i = 0; i < globs.length; i++)
			if (multimap.get(i).isEmpty())
				errorSink.accept("No train groups found for " + globs[i]);

		// The multimap keeps values sorted per glob index; the LinkedHashSet keeps that order and
		// drops ids found by more than one glob.
		return new LinkedHashSet<>(multimap.values());
	}

	/**
	 * Same lookup, with errors discarded.
	 */
	@Override
	public Collection<Integer> getIDFamigliaDaNumeroGlobMultiplo(String numeroGlobMultiplo) {
		return getIDFamigliaDaNumeroGlobMultiplo(numeroGlobMultiplo, t -> {
		});
	}
}
