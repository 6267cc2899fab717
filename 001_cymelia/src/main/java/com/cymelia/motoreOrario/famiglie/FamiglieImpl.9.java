package com.cymelia.motoreOrario.famiglie;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class FamiglieImpl implements Famiglie {

	private final InterfacciaOrarioImpl io;

	/* Restituisce true se uno dei passaggi non ha un arco (fine del percorso), false altrimenti. */
	private boolean fixSupplementiPercorrenza(int idFamiglia, Collection<Integer> passaggi, boolean bloccaTDP) {
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
		for (int passaggio : passaggi) {
			DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
			// Passaggi are 1-based while the list is 0-based; passaggio 1 reads index 0.
			DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
			if (dfpl.datiFamigliaPercorsoArco == null) {
				return true;
			}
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
			// Without mandatory lengthenings a missing time is left null and the stretch is not
			// touched at all.
			if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null
					|| dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null
					|| dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null
					|| dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) {
				continue;
			}
			// Interpolated stops are skipped here because their times are folded into the
			// preceding non-interpolated arc by the loop below.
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
			// Index passaggio is the next stop after dfpl, since passaggio is 1-based; on the last
			// stop this is past the end of the list.
			DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio + 1 - 1);
			// L'arco interessato e': passaggio->passaggio+1
			int p = passaggio;
			int oraPartenza = dfpl.oraPartenza;
			int oraArrivo = dfplSucc.oraArrivo;
			int sommaLunghezzeArchi = ((DatiArco) this.io.getInfrastruttura().mapArchi().get(dfpl.datiFamigliaPercorsoArco.idArco)).lunghezza;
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
				sommaLunghezzeArchi += ((DatiArco) this.io.getInfrastruttura().mapArchi().get(dfplSucc.datiFamigliaPercorsoArco.idArco)).lunghezza;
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
			if (!bloccaTDP) {
				// The old time is measured to dfplSucc, which after the merge loop is the first
				// non-interpolated stop, so it spans the whole merged stretch; subtracting delta
				// from every time from index p onward shifts all downstream stops by the same
				// amount.
				int tdpOld = dfplSucc.oraArrivo - dfpl.oraPartenza;
				int tpA;
				// With percentage lengthenings the stored value is a percentage, converted to
				// seconds over the merged minimum and merged length rather than summed.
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
				// Margin is the time between departure and arrival beyond the minimum. Example:
				// 1200 s between stops with a 1000 s minimum gives 200 s, to be split among
				// additional, supplementary and further times.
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
				// With computed lengthenings the supplementary time absorbs whatever margin the
				// additional and further times leave; the additional value here stays as it is.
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
					if (isAllungamentiPercentualiAdd(idFamiglia)) {
						// Percentages are adjusted one unit at a time until the seconds reach the
						// target, but never past a hundred boundary (value % 100 kept within
						// 0..99).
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
		// Interpolated times are recalculated once, after all passaggi have been handled.
		UtilitaInterpolazioneOrario.applicaInterpolazioniOrarioFamiglia(this.io, percorso, true, isAllungamentiObbligatori(idFamiglia), isAllungamentiPercentualiAdd(idFamiglia), isAllungamentiPercentualiSupp(idFamiglia));
		return false;
	}

	/**
	 * Restituisce l'ora minima di arrivo al passaggio senza cambio di giornata, calcolata dall'ora di partenza
	 * dell'ultimo passaggio precedente non interpolato; null se tale passaggio non esiste.
	 */
	private Integer getOraArrivoAPassaggioMinimaSenzaCambioGiornata(int idFamiglia, int passaggio) {
		List<DatiFamigliaPercorsoLocalita> percorso = this.io.getFamiglie().getPercorsoFamiglia(idFamiglia);
		// A passaggio past the end of the route has no minimum.
		if (percorso.size() < passaggio) {
			return null;
		}
		Integer passaggioPrecedenteNonInterpolato = null;
		// Searches backwards for the nearest non-interpolated passaggio before this one.
		for (int p = passaggio - 1; p >= 1; p--) {
			if (!percorso.get(p - 1).orarioInterpolato) {
				passaggioPrecedenteNonInterpolato = p;
				break;
			}
		}
		if (passaggioPrecedenteNonInterpolato != null) {
			// Adds one second per passaggio in between to the earlier departure, so each stop is
			// at least a second after the one before it.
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
		// Non-editable schedules, unknown families, out-of-range passaggi, departure-only stops
		// and interpolated stops are ignored silently.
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
        // An action group is opened only when none is active, and committed only by the call that
        // opened it, so nested calls join the caller's group.
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        // The backup is taken before any change so the whole edit can be undone together.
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
			// With symmetry points on both sides of the stop no direction can be shifted, so
			// nothing is changed and the open group is closed.
			if (su && giu) {
				if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
				return;
			}
			if (!su && !giu)
				su = false /* se non ve ne sono */;
			int shift = oraArrivo - dfpl.oraArrivo;
			Integer arrivoMinimoSenzaPassaggioGiornata = getOraArrivoAPassaggioMinimaSenzaCambioGiornata(idFamiglia, passaggio);
			// An arrival earlier than the minimum is taken as falling on the next day, so a full
			// day (86400 s) is added to the shift.
			if (arrivoMinimoSenzaPassaggioGiornata != null && oraArrivo < arrivoMinimoSenzaPassaggioGiornata)
				shift += 24 * 3600;
			cicloPercorsoSetOra(dft, percorso, passaggio, su, shift);
		} else { // Solo l'orario di arrivo
			if (dfpl.tipoPassaggio.isFermata()) {
				// Debbo spostare anche l'ora di partenza
				this.setTempoSostaPriv(idFamiglia, passaggio, dfpl.oraPartenza - dfpl.oraArrivo);
				this.setOrarioSenzaEstensioneTempoPercorrenzaFixPrimaDopo(idFamiglia, passaggio, oraArrivo, true);
			} else { // Transito
				this.setOrarioSenzaEstensioneTempoPercorrenzaFixPrimaDopo(idFamiglia, passaggio, oraArrivo, true);
			}
		}
		// The family is flagged as modified and its cached routes and periodicity are cleared so
		// later reads see the new times.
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
		// Arrival-only stops have no departure time to set.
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
			Integer oraArrivo = null;
			if (dfpl.oraArrivo != null)
				oraArrivo = estendiTDP ? (dfpl.oraArrivo + shift) : dfpl.oraArrivo;
			Integer arrivoMinimoSenzaPassaggioGiornata = getOraArrivoAPassaggioMinimaSenzaCambioGiornata(idFamiglia, passaggio);
			// A null arrival with a non-null minimum would throw here, because the Integer is
			// unboxed for the comparison.
			if (arrivoMinimoSenzaPassaggioGiornata != null && oraArrivo < arrivoMinimoSenzaPassaggioGiornata)
				shift += 24 * 3600;
			cicloPercorsoSetOra(dft, percorso, passaggio, su, shift);
		} else { // Solo l'orario di partenza.
			// The first passaggio is not changed when the travel time is kept.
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

}
