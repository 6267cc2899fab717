package com.cymelia.motoreOrario.famiglie;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.TipoPassaggio;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FamiglieImpl implements Famiglie {

	/** L'interfaccia al motore orario associata a questo manager. */
	private final InterfacciaOrarioImpl io;

	@Override
	public void setPercorsoFamiglia(int idFamiglia,
			LinkedList<DatiFamigliaPercorsoLocalita> percorso) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile()) {
			return;
		}
		if (percorso == null || percorso.size()<2 || !io.mapFamiglie.containsKey(idFamiglia)) {
			return;
		}
		// Checking the route first lets a rejected route throw before anything is changed. It runs
		// before the permission check and before the action group is opened, so no rollback is
		// needed.
		controllaPercorsoFamiglia(idFamiglia, percorso);
		for(DatiFamigliaPercorsoLocalita dfpl: percorso) {
			dfpl.idFamiglia=idFamiglia;
		}
		if(percorso.size()<2) {
			return;
		}
		io.permessi.checkPermessoFamigliaLocalita(idFamiglia);
		// Actions join a group already opened by the caller. A group is opened and committed here
		// only when none was open, so nested calls commit once.
		boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto){
			io.azioniManager.iniziaGruppoAzioni();
		}
		// The backup is taken before any state changes, so a rollback, here or in the caller,
		// restores the family.
		io.azioniManager.backupFamiglia(idFamiglia);
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		// Symmetry progressives refer to the old positions and are cleared along with the old
		// route.
		io.mapFamiglie.get(idFamiglia).progressiveSimmetria.clear();
		io.percorsoFamiglie.put(idFamiglia, percorso);
		// Every train is reset to cover the whole new route, from 1 to size. Its rolling-stock
		// links are removed, since they referred to the old positions.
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


	@Override
	public void nuovoPassaggioFine(int idFamiglia) throws VincoloOrarioException, PermessiException {
		if (!io.isEditabile()) {
			return;
		}
		LinkedList<DatiFamigliaPercorsoLocalita> percorso=getPercorsoFamiglia(idFamiglia);
		if (percorso.isEmpty()) {
			// An empty route is seeded with a departure at time 0 from the first location in
			// mapLocalita; with no locations there is nothing to add.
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
			// The outgoing arc is chosen in this order. First an arc on the same line as the
			// incoming arc that does not go back to the position before. Then any arc that does
			// not go back. Last, the discarded return arc, so a dead end turns back instead of
			// leaving the arc null.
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
			// If no arc leaves the last location at all, datiFamigliaPercorsoArco is still null
			// here and this line throws.
			DatiArco da=io.mapArchi.get(dplPrec.datiFamigliaPercorsoArco.idArco);
			if(da.idLinea==null) {
				Iterator<DatiArco> iDA=io.mapArchi.values().iterator();
				// The reverse arc is the first arc from the new location back to the previous one,
				// limited to the same line when the forward arc has one. The scan stops once
				// idArcoInverso is non-zero, so 0 is taken to mean "not found".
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
			// A position without a departure time becomes a transit that leaves when it arrives,
			// so the new position can be timed from it.
			if (dplPrec.oraPartenza==null) {
				dplPrec.tipoPassaggio=TipoPassaggio.TRANSITO;
				dplPrec.oraPartenza=dplPrec.oraArrivo;
			}
			if(isAllungamentiObbligatori(idFamiglia)){
				dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo=60;
				dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale=0;
				dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare=0;
				dplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore=0;
			}
			// Each appended position is placed 60 time units after the departure of the previous
			// one, and it both arrives and departs at that time.
			dpl.oraArrivo=dplPrec.oraPartenza+60;
			dpl.oraPartenza=dpl.oraArrivo;
			dpl.tipoPassaggio=TipoPassaggio.TRANSITO;
			percorso.addLast(dpl);
		}
		controllaPercorsoFamiglia(idFamiglia, percorso);
		if (percorso.isEmpty()) {
			return;
		}
		io.permessi.checkPermessoLocalita(percorso.getLast().idLocalita);
		boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto){
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		Set<IDTreno> setTreniFamiglia=io.cacheTreniFamiglia.getOrDefault(idFamiglia,new HashSet<>());
		for(IDTreno idT:setTreniFamiglia) {
			DatiTrenoFamiglia dt=(DatiTrenoFamiglia) io.mapTreni.get(idT);
			// Only trains that ended at the old last position (size-1 after the append) are
			// extended to the new one. A connection attached to that old end would no longer sit
			// at the train's end, so the action group is rolled back and the change is refused.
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


	@Override
	public void nuoviPassaggiLinea(int idFamiglia) throws VincoloOrarioException, PermessiException {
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
		// The loop extends the route while the last location has exactly one outgoing arc on the
		// line, not counting the arc back to the position before. It stops on a branch or a dead
		// end, and that stopping step still appends a position, possibly with no location set.
		while (numeroArchiUscenti==1) {
			numeroArchiUscenti=0;
			DatiFamigliaPercorsoLocalita dpl=new DatiFamigliaPercorsoLocalita();
			Iterator<DatiArco> iDA=io.mapArchi.values().iterator();
			// This loop exits as soon as an arc is assigned. numeroArchiUscenti therefore stays 1
			// when an arc was found and 0 when none was, so a branch is never counted.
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
			// The new position is timed 60 after the previous departure, or after its arrival when
			// it has no departure.
			dpl.oraArrivo=(dplPrec.oraPartenza==null?dplPrec.oraArrivo:dplPrec.oraPartenza)+60;
			dpl.oraPartenza=dpl.oraArrivo;
			dpl.tipoPassaggio=TipoPassaggio.TRANSITO;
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
			// Same rule as in nuovoPassaggioFine: trains ending at the old last position are moved
			// forward by the number of positions added, for example from 4 to 7 when three are
			// appended.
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
		if (percorso.size()>1) {
			// The new last position loses its published departure and, below, its outgoing arc,
			// because it now ends the route.
			percorso.get(percorso.size()-2).partenzaPubblicata=null;
		}
		int passaggio=percorso.removeLast().passaggio;
		dft.progressiveSimmetria.remove(passaggio);
		if (!percorso.isEmpty()) {
			percorso.getLast().datiFamigliaPercorsoArco=null;
		}
		controllaPercorsoFamiglia(idFamiglia, percorso);
		controllaPassaggiCorrispondenze(idFamiglia, percorso);
		for(IDTreno idT:getTreniFamiglia(idFamiglia)) {
			DatiTrenoFamiglia dtf=(DatiTrenoFamiglia) io.mapTreni.get(idT);
			// Trains that ran to a removed position are cut back to the new end, but only after
			// every removed position is checked for a rolling-stock connection; if any exists the
			// whole action group is rolled back.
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
		// This check runs after aPassaggioFamiglia has been shortened, so it sees the train's
		// reduced range; each train must still cover at least 2 positions.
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
	 * Counts the positions of the given route that the train does not serve, checking each index
	 * from 0 to percorso.size()-1; the caller rejects the removal when fewer than 2 served
	 * positions remain.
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
	 * Positions are 1-based in the train's da/a range and 0-based in pass. For a symmetric train
	 * the range is mirrored from the end of the route: with size 5, da=1 and a=3, pass 0 and 1 are
	 * outside because 5-3=2 > pass, and pass 0 to 4 are never below 5-1=4.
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

}
