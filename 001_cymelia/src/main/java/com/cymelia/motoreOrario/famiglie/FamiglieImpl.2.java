package com.cymelia.motoreOrario.famiglie;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.TipoPassaggio;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FamiglieImpl implements Famiglie {

	private final InterfacciaOrarioImpl io; //interfacciaOrario

	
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
		// The path is accepted in two cases. It may be empty with daPassaggio 1, or non-empty with
		// daPassaggio strictly between 0 and the last passaggio. For example, if the last
		// passaggio is 5, values 1 to 4 are applied and 0, 5 or 6 return without any change. A
		// value can never start at the final station.
		if (!((percorso.isEmpty() && daPassaggio == 1)	//Ammette il caso un percorso vuoto con assegnazione della lunghezza alla prima stazione del percorso
					|| !(percorso.isEmpty() || daPassaggio >= percorso.getLast().passaggio || daPassaggio <= 0))) {
			return;
		}

		// A new action group is opened only if none is already open, and it is committed only in
		// that case. This lets a caller such as duplicaFamiglia wrap many edits in a single undo
		// step.
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		dft.setLunghezzaTotale(lunghezza, daPassaggio);
		// Marking the family as modified is what makes this change count as pending.
		io.famiglieModificate.add(idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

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
		// Same rule as for the length: an empty path with 1 is accepted, otherwise 0 < daPassaggio
		// < last passaggio.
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
		// Same rule as for the length: an empty path with 1 is accepted, otherwise 0 < daPassaggio
		// < last passaggio.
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
	

	@Override
	public void compattaComposizioneFamiglia(int idFamiglia) throws PermessiException {
		// An unknown family returns silently here, while the other setters throw on a missing
		// path. This method also does not check io.isEditabile().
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

		dft.compattaCambiComposizione();
		// The composition has changed, so the data derived from it is reset with
		// resetRTCTimeAndFolder.
		resetRTCTimeAndFolder(idFamiglia);

		io.famiglieModificate.add(idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void rimuoviComposizioneFamiglia(int idFamiglia, int daPassaggio) throws PermessiException {
		if (!io.isEditabile())
			return;

		// The composition from passaggio 1 is the family's first one and is never removed.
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

	@Override
	public LinkedList<DatiPeriodicitaFamiglia> getPeriodicitaFamiglia(int idFamiglia) {
		LinkedList<DatiPeriodicitaFamiglia> ldpf = io.mapPeriodicitaFamiglie.get(idFamiglia);

		// A missing entry for an existing family is filled with an empty stored list. The caller
		// still gets a separate new list, not the stored one.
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

		// Each element is copied, so callers can edit the result without touching the stored
		// periodicities.
		LinkedList<DatiPeriodicitaFamiglia> ret = new LinkedList<DatiPeriodicitaFamiglia>();
		for (DatiPeriodicitaFamiglia dpf : ldpf) {
			ret.add(new DatiPeriodicitaFamiglia(dpf));
		}
		return ret;
	}

	@Override
	public void setPeriodicitaFamiglia(LinkedList<DatiPeriodicitaFamiglia> ldpf) throws PermessiException {
		if (!io.isEditabile())
			return;

		if (ldpf == null || ldpf.isEmpty())
			return;

		// The whole list is treated as belonging to the family of its first element. The loop
		// below overwrites every element's idFamiglia with it.
		int idFamiglia = ldpf.getFirst().idFamiglia;

		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);

		//Se non c'e' una famiglia con quel numero non si puo' settare la periodicita'
		if (!io.mapFamiglie.containsKey(idFamiglia)) {
			//Invalida comunque la cache della periodicita' della famiglia
			io.cache.invalidaCachePeriodicita(null, idFamiglia);
			return;
		}

		// Starting from 0 means the first daPassaggio must be at least 1. For example, 1,3,7 is
		// accepted, while 1,1 or 3,2 makes the whole list be ignored without any change.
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
		// A list with the same size, passaggi and services as the stored one is a no-op. In that
		// case no undo group or backup is created.
		if (ldpfOld.size() == ldpf.size()) {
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

		// The caller's list object itself is stored, so later changes to it by the caller affect
		// the family.
		io.mapPeriodicitaFamiglie.put(idFamiglia, ldpf);

		// The periodicity cache is invalidated after the map is updated, so it is rebuilt from the
		// new list.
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

	@Override
	public Integer creaNuovaFamiglia() {
		if (!io.isEditabile())
			return null;
		
		// The group is opened before a new id is taken, so the backup and all the map inserts
		// below fall into the same undo step.
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		final int idFamiglia = io.getNuovoIDFamiglia();

		//Effettua il backup preventivo in caso di undo
		io.azioniManager.backupFamiglia(idFamiglia);

		// A new family starts with the default composition and category, one run and no symmetric
		// runs.
		DatiFamigliaTreni dft = new DatiFamigliaTreni(io.composizioni.getComposizioneDefault(), true);
		dft.idCategoria = io.categorieTreni.getCategoriaDefault().getID();
		dft.idFamiglia = idFamiglia;
		dft.numeroCorse = 1;
		dft.numeroCorseSimmetrico = 0;

		//Cerca una descrizione non ancora usata
		String descrizione = "";
		// The empty description is tried first, then -G2, -G3 and so on, until a name is found
		// that is not in cacheMapNomiFamiglia.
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
		
		Map<String, Integer> mapNomiServizi = io.periodicita.getNomiCompletiServizi();
		LinkedList<DatiPeriodicitaFamiglia> ldpf = new LinkedList<DatiPeriodicitaFamiglia>();
		// With no services defined, the family gets an empty periodicity list rather than a
		// missing entry.
		if (!mapNomiServizi.isEmpty()) {
			DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
			dpf.daPassaggio = 1;
			dpf.idFamiglia = idFamiglia;
			// The first service in the map's iteration order is used as the default.
			dpf.idServizio = mapNomiServizi.entrySet().iterator().next().getValue();
			
			ldpf.add(dpf);
		}
		io.mapPeriodicitaFamiglie.put(idFamiglia, ldpf);
		
		// The name and path caches are invalidated so the new description and path are visible.
		io.cache.invalidaCacheNomiFamiglia(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		io.famiglieModificate.add(idFamiglia);

		//Gestione gruppo azioni e undo
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return idFamiglia;
	}

	@Override
	public void eliminaFamiglie(Set<Integer> famiglieDaEliminare) throws PermessiException {
		if (!io.isEditabile())
			return;

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// Trains from all families are gathered first, so their train turns can be removed while
		// the trains still exist in mapTreni.
		HashSet<IDTreno> treniDaEliminare = new HashSet<IDTreno>();
		for (int idFamiglia : famiglieDaEliminare) {

			// Permissions are checked for every family before anything is deleted. A
			// PermessiException therefore leaves all families untouched.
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

			io.famiglieDaEliminare.add(idFamiglia);
			//Toglie la famiglia eliminata da quelle modificate
			io.famiglieModificate.remove(idFamiglia);
			// A deleted family is dropped from the modified sets and recorded in
			// famiglieDaEliminare, so it is removed and never saved as changed.
			io.percorsiFamiglieModificate.remove(idFamiglia);

			//Elimina i dati riferiti alla famiglia da tutte le mappe
			io.mapFamiglie.remove(idFamiglia);
			io.percorsoFamiglie.remove(idFamiglia);
			io.cacheTreniFamiglia.remove(idFamiglia);
			io.mapPeriodicitaFamiglie.remove(idFamiglia);
		}

		//Elimina i treni
		io.mapTreni.keySet().removeAll(treniDaEliminare);
		
		// Null arguments invalidate these caches for all families and trains.
		io.cache.invalidaCachePercorsiEPeriodicita(null, null);
		try {
			io.cache.invalidaCacheNumeriTreno(null, null);
		} catch (NumeroTrenoDuplicatoException ex) {
			System.out.println("Errore irreversibile: numero treno duplicato duante eliminazione famiglie!");
			// A duplicate train number found at this point terminates the whole process.
			System.exit(0);
		}
		io.cache.invalidaCacheNomiFamiglia(null);
		io.cache.invalidaCachePercorsoFamiglia(null);

		//Gestione gruppo azioni e undo
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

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
		setDescrizioneFamiglia(idFamigliaNew, nuovoNomeFamiglia);

		//Copia i dati della famiglia old nella nuova famiglia
		LinkedList<DatiFamigliaPercorsoLocalita> percorsoFam = getPercorsoFamiglia(idFamigliaOld);
		setAllungamentiObbligatori(idFamigliaNew, isAllungamentiObbligatori(idFamigliaOld));
		setAllungamentiCalcolati(idFamigliaNew, isAllungamentiCalcolati(idFamigliaOld));
		setAllungamentiPercentualiAdd(idFamigliaNew, isAllungamentiPercentualiAdd(idFamigliaOld));
		setAllungamentiPercentualiSupp(idFamigliaNew, isAllungamentiPercentualiSupp(idFamigliaOld));
		// The path is copied before the composition, periodicity and trains, because those refer
		// to passaggi of this path.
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
		// The run counts are set before the trains are read below, so the new family's trains
		// exist by then.
		setNumeroCorse(idFamigliaNew, getNumeroCorse(idFamigliaOld));
		setNumeroCorseSimmetrico(idFamigliaNew, getNumeroCorseSimmetrico(idFamigliaOld));
		for (int progressiva : getProgressiveSimmetria(idFamigliaOld))
			setProgressiveSimmetria(idFamigliaNew, progressiva);
		LinkedList<DatiPeriodicitaFamiglia> ldpf = getPeriodicitaFamiglia(idFamigliaOld);
		// The copies get the new id because setPeriodicitaFamiglia takes the family from the first
		// element.
		for (DatiPeriodicitaFamiglia dpf : ldpf)
			dpf.idFamiglia = idFamigliaNew;
		setPeriodicitaFamiglia(ldpf);
		
		//Per ogni treno della famiglia old si copiano sul treno con la stessa progressiva
		//della nuova famiglia l'attivazione, i passaggi e la composizione
		Set<IDTreno> setTreniOld = getTreniFamiglia(idFamigliaOld);
		// The copy is made so the iteration does not depend on the cached set inside io.
		Set<IDTreno> setTreniNew = new HashSet<IDTreno>(getTreniFamiglia(idFamigliaNew));	//Copia superficiale

		for (IDTreno idTOld : setTreniOld) {

			for (IDTreno idTNew : setTreniNew) {
				//Assegno daPassaggio, aPassaggio e trenoAttivo dal vecchio al nuovo
				if (idTOld.getProgressivaTrenoFamiglia() != null && idTNew.getProgressivaTrenoFamiglia() != null && idTOld.getProgressivaTrenoFamiglia().intValue() == idTNew.getProgressivaTrenoFamiglia().intValue()) {
					if (io.getTreni().isTrenoAttivo(idTOld)) {
						io.getTreni().setDaPassaggioFamiglia(idTNew, io.getTreni().getDaPassaggioFamiglia(idTOld));
						io.getTreni().setAPassaggioFamiglia(idTNew, io.getTreni().getAPassaggioFamiglia(idTOld));
					} else {
						// An inactive old train makes the new one inactive. An active one copies
						// its from/to passaggio range.
						io.getTreni().setTrenoAttivo(idTNew, false);
					}
					List<IDatiCambioComposizioneTreno> ldcc = io.getTreni().getComposizioneTreno(idTOld, false);
					for (IDatiCambioComposizioneTreno dcc : ldcc)
						io.getTreni().setComposizioneTreno(idTNew, dcc.getComposizioneModel(), dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(), dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
				}
				// Symmetric trains are paired separately, by their symmetric progressive number.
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
			// Only stations with a per-train placement on either track carry placements that need
			// copying.
			if (dfpl.getTipologiaPiazzamento1() == DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO
					|| dfpl.getTipologiaPiazzamento2() == DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO) {
				for (IDTreno idTOld : setTreniOld) {
					if (io.getTreni().isTrenoAttivo(idTOld)) {
						for (IDTreno idTNew : setTreniNew) {
							if (idTOld.getProgressivaTrenoFamiglia() != null && idTNew.getProgressivaTrenoFamiglia() != null && idTOld.getProgressivaTrenoFamiglia().intValue() == idTNew.getProgressivaTrenoFamiglia().intValue()) {
								Map<Integer, DatiPercorsoPiazzamento> mapPiazzamenti = io.getTreni().getPiazzamentiSpecificiTreno(idTOld);
								if (mapPiazzamenti != null) {
									// The placement map is keyed by family passaggio, but
									// setPiazzamento takes the train's own passaggio. That is why
									// the conversion is needed.
									int passaggioTreno = io.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idTOld, dfpl.passaggio);
									if (mapPiazzamenti.containsKey(dfpl.passaggio))
										try {
											// A placement that cannot be assigned is skipped, so
											// the rest of the duplication still completes.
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

}
