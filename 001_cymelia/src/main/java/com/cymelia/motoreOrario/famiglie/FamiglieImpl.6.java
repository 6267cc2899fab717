package com.cymelia.motoreOrario.famiglie;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

/**
 * Editing operations on a train family. Every setter follows the same pattern. It returns silently
 * when the timetable is not editable, the value is out of range, the family is unknown, or the
 * value is unchanged. It then checks permissions, and opens an action group only if none is open,
 * so it can join a caller's group. It backs up the family before mutating, and commits only a
 * group it opened itself.
 */
public class FamiglieImpl implements Famiglie {
	private final InterfacciaOrarioImpl io;	

	/* ------------------------------------------------------------------------- */
	/* cadenza */
	/* ------------------------------------------------------------------------- */
	@Override
	public void setCadenzaFamiglia(int idFamiglia, int cadenza) throws PermessiException, VincoloOrarioException {
		if (!io.isEditabile())
			return;
		// Cadence is in seconds and must be strictly between 0 and one day, 86400 seconds.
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
			// Checks passages and connections with the new cadence before the caches are rebuilt.
			// A VincoloOrarioException here triggers the rollback below.
			controllaPassaggiCorrispondenze(idFamiglia, io.percorsoFamiglie.get(idFamiglia));
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			//CONTROLLA IL MATERIALE
			io.rotabili.verificaGiriMateriale(idFamiglia);
		} catch (VincoloOrarioException ex) {
			// The rollback restores the backed-up family, so the caches are invalidated again to
			// rebuild them from the restored values.
			io.azioniManager.rollbackGruppoAzioni();
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			throw ex;
		}
		// The family is marked as modified only after all checks pass.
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

	@Override
	public void setPartenzaPrimoTreno(int idFamiglia, int ora) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile())
			return;
		// Start times are seconds from midnight, from 0 to 86399.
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
				// Iterates over a copy because eliminaGiroTreniPriv may change the set held in
				// cacheMapGiriTreniTreno while the loop runs.
				corrispondenze = new HashSet<>(corrispondenze);
				for (int corrispondenza : corrispondenze) {
					io.azioniManager.backupCorrispondenza(corrispondenza);
					io.manovre.eliminaGiroTreniPriv(corrispondenza, idT);
				}
			}
		}
		// The backup is taken after rotation links are removed. Those links have their own backups
		// through backupCorrispondenza, so one rollback restores both.
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.numeroCorse = numeroCorse;
		io.famiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		try {
			//verifica che non ci siano conflitti nei numeri di treno
			io.cache.invalidaCacheNumeriTreno(null, idFamiglia);
		} catch (NumeroTrenoDuplicatoException ex) {
			// This rolls back the whole group even when it was opened by the caller.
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
		// Clears the stored RTC time and folder when the symmetric count becomes zero, or when it
		// goes from zero to a positive value. Because && binds tighter than ||, the condition
		// reads numeroCorse == 0 || (old == 0 && new > 0). This runs before the family backup
		// below, inside the same action group.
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
				// This loop runs on the live cache set, not on a copy, while eliminaGiroTreniPriv
				// works on the same train.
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
		// Only the symmetric count rebuilds the rotation cache, after the number check succeeds.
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

	@Override
	public void setProgressiveSimmetria(int idFamiglia, int progressiva) throws PermessiException {
		if (!io.isEditabile())
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		// A progressive may equal the path size, one past the last index. A family with no path
		// mapping would fail on get(...).size().
		if (progressiva < 0 || progressiva > io.percorsoFamiglie.get(idFamiglia).size())
			return;
		if (dft.progressiveSimmetria.contains(progressiva))
			return;
		// Symmetry progressives and the before-buffer need checkPermessoFamiglia, not the
		// family-and-location permission used elsewhere.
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

	@Override
	public void setBufferPrima(int idFamiglia, int buffer) throws PermessiException {
		if (!io.isEditabile())
			return;
		if (buffer < 0)
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		// There is no unchanged-value check, so setting the same buffer still creates a backup and
		// marks the family modified.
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
		// A family with no path, or an empty one, reports 0. An unknown family reports null.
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
			// An unknown id rolls back the whole group, including an enclosing group opened by the
			// caller, and returns with no exception. Families already shifted are restored by the
			// rollback, but their path caches are not invalidated here.
			if (dft == null) {
				io.azioniManager.rollbackGruppoAzioni();
				return;
			}
			io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
			io.azioniManager.backupFamiglia(idFamiglia);
			dft.partenzaPrimoTreno += shift;
			// A forward shift of the main direction moves the symmetric direction backwards by the
			// same amount. Only the symmetric value is wrapped into the range 0 to 86399. Example:
			// 600 with shift 1800 gives -1200, then 85200. partenzaPrimoTreno is not wrapped, so
			// it can go past 86399 or below 0.
			dft.partenzaPrimoTrenoSimmetrico -= shift; // I TRENI SIMMETRICI SI SPOSTANO IN SENSO OPPOSTO
			while (dft.partenzaPrimoTrenoSimmetrico < 0)
				dft.partenzaPrimoTrenoSimmetrico += 24 * 3600;
			dftModificati.add(dft);
			io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
			//CONTROLLA IL MATERIALE
			try {
				io.rotabili.verificaGiriMateriale(idFamiglia);
			} catch (VincoloOrarioException ex) {
				// Invalidates the caches of every family shifted so far, not only the failing one,
				// because the rollback restores all of them to their old times.
				io.azioniManager.rollbackGruppoAzioni();
				for (DatiFamigliaTreni dft2 : dftModificati)
					io.cache.invalidaCachePercorsiEPeriodicita(null, dft2.idFamiglia);
				throw ex;
			}
			s.add(idFamiglia);
		}
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
		// Families are marked as modified only after the whole batch passes the checks and the
		// group is committed. On rollback none of them is marked. s is filled but never read.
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

	@Override
	public void setNumeroPrimoTreno(int idFamiglia, Integer numeroPrimoTreno) throws PermessiException, NumeroTrenoDuplicatoException {
		if (!io.isEditabile())
			return;
		// null is accepted and clears the first train number. Negative values are ignored.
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

	@Override
	public void setRTCTimeAndFolder(int idFamiglia, long time, String folder) throws PermessiException {
		if (!io.isEditabile())
			return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null)
			return;
		// Here the group is opened before the permission check. A PermessiException therefore
		// leaves a newly opened group uncommitted.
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

	@Override
	public void resetRTCTimeAndFolder(int idFamiglia) throws PermessiException {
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
		dft.resetRTCCalculationTimeAndFolder();
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setShiftSimmetrico(int idFamiglia, Integer shiftSimmetrico) throws PermessiException, NumeroTrenoDuplicatoException {
		if (!io.isEditabile())
			return;
		// null clears the symmetric shift. Negative values are ignored.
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

}
