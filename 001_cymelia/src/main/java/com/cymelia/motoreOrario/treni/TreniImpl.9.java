package com.cymelia.motoreOrario.treni;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.IntervalloPercorsoGiorno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TreniImpl implements Treni {

    private final InterfacciaOrarioImpl io;

    @Override
    public void setAllungamentiCalcolati(IDTreno idTreno, boolean b) throws PermessiException {
        if (!io.isEditabile()) {
            return;
        }
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return;
        }
        if (!(dt instanceof DatiTrenoSingolo)) {
            return;
        }
        DatiTrenoSingolo dts = (DatiTrenoSingolo) dt;
        // Returns before the permission check and backup when nothing changes, so no empty undo
        // step is recorded.
        if (dts.isAllungamentiCalcolati() == b) {
            return; // GIA' UGUALE
        }
        io.permessi.checkPermessoTreno(idTreno);
        // Joins an undo group the caller already opened; otherwise opens and commits its own
        // group. The backup must come before any change so it can be undone.
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        io.azioniManager.backupTreno(idTreno);
        dts.setAllungamentiCalcolati(b);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Realigns the running time supplements of the given passages.
     * <p/>
     * bloccaTDP=true --> keeps the times and recomputes the supplements
     * bloccaTDP=false --> keeps the supplements and shifts the following times
     */
    private boolean fixSupplementiPercorrenza(IDTreno idTreno, Collection<Integer> passaggi, boolean bloccaTDP) {
        LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
        for (int passaggio : passaggi) {
            DatiTreno dt = io.mapTreni.get(idTreno);
            DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
            if (dpl.datiPercorsoArco == null) {
                // A passage with no arc, normally the last one, ends the realignment. Later
                // passages in the collection are skipped, and the return skips the
                // re-interpolation below.
                return true;
            }
            if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo != null
                    && dpl.datiPercorsoArco.tempoPercorrenzaAddizionale != null
                    && dpl.datiPercorsoArco.tempoPercorrenzaSupplementare != null
                    && dpl.datiPercorsoArco.tempoPercorrenzaUlteriore != null && !dpl.orarioInterpolato) {
                int sommaMinimi = dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
                int sommaAddizionali = 0;
                int sommaSupplementari = 0;
                int sommaUlteriori = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
                // SOMMO LE LOCALITA' SUCCESSIVE FINCHE' L'ORARIO E' INTERPOLATO...
                DatiPercorsoLocalita dplSucc = percorso.get(passaggio - 1 + 1);
                int p = passaggio;
                int oraPartenza = dpl.oraPartenza;
                int oraArrivo = dplSucc.oraArrivo;
                int sommaLunghezzeArchi = ((DatiArco) io.getInfrastruttura().mapArchi()
                        .get(dpl.datiPercorsoArco.idArco)).lunghezza;
                while (dplSucc.orarioInterpolato) {
                    sommaMinimi += dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo != null
                            ? dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo : 0;
                    sommaUlteriori += dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore != null
                            ? dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore : 0;
                    // The length added is that of the starting arc, dpl, on each step, not that of
                    // dplSucc. The sum is not read afterwards.
                    sommaLunghezzeArchi += ((DatiArco) io.getInfrastruttura().mapArchi()
                            .get(dpl.datiPercorsoArco.idArco)).lunghezza;
                    // togliamo i supplementi
                    dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo = 0;
                    dplSucc.datiPercorsoArco.tempoPercorrenzaAddizionale = 0;
                    dplSucc.datiPercorsoArco.tempoPercorrenzaSupplementare = 0;
                    dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore = 0;
                    p++;
                    dplSucc = percorso.get(p);
                    oraArrivo = dplSucc.oraArrivo;
                }
                // AGGIORNO dp
                dpl.datiPercorsoArco.tempoPercorrenzaMinimo = sommaMinimi;
                dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = sommaUlteriori;
                if (bloccaTDP) {
                    // Margin is the scheduled time over the summed minimum. Additional and
                    // supplementary sums start at zero, so with a margin of 120 and a further time
                    // of 30 the supplementary part becomes 90.
                    int margini = oraArrivo - oraPartenza - sommaMinimi;
                    int tdpAdds = sommaAddizionali;
                    int tdpSupps = sommaSupplementari;
                    int tdpUltNew = 0;
                    int tdpSuppsNew = 0;
                    int tdpAddsNew = 0;
                    // A negative margin means the schedule is tighter than the minimum. The
                    // further part is then set to zero instead of giving a negative supplement.
                    if (margini >= 0) {
                        tdpSuppsNew = margini - tdpAdds - sommaUlteriori;
                        tdpAddsNew = tdpAdds;
                        tdpUltNew = sommaUlteriori;
                    } else {
                        tdpUltNew = 0;
                        tdpAddsNew = tdpAdds;
                        tdpSuppsNew = tdpSupps;
                    }
                    dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = tdpAddsNew;
                    dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = tdpSuppsNew;
                    dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = tdpUltNew;
                } else {
                    // CALCOLO TEMPO DI PERCORRENZA
                    int tdpOld = dplSucc.oraArrivo - dpl.oraPartenza;
                    int tpA = sommaAddizionali;
                    int tpS = sommaSupplementari;
                    int tpU = sommaUlteriori;
                    int tdpNew = sommaMinimi + tpA + tpS + tpU;
                    int delta = tdpOld - tdpNew;
                    // AGGIORNO LE LOCALITA' SUCCESSIVE
                    if (delta != 0) {
                        p = passaggio + 1;
                        for (; p < percorso.size(); p++) {
                            // Shifts passages from index passaggio onward, that is, the next
                            // passage up to the second-to-last. The loop reuses dpl, so it must
                            // stay the last statement for this passage.
                            dpl = percorso.get(p - 1);
                            if (dpl.oraArrivo != null) {
                                dpl.oraArrivo -= delta;
                            }
                            if (dpl.oraPartenza != null) {
                                dpl.oraPartenza -= delta;
                            }
                        }
                    }
                }
            }
        }
        // FORZ. ORARI
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);
        return false;
    }

    @Override
    public void setTempoDiSosta(IDTreno idTreno, int passaggio, int nuovoTDS, boolean direzioneModificaGiu)
            throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            throw new IllegalArgumentException();
        }
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        if (!dpl.tipoPassaggio.isFermata()) {
            return;
        }
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        io.azioniManager.backupTreno(idTreno);
        // For a stop, arrival is at or before departure, so arrival minus departure is minus the
        // current dwell. Adding the new dwell gives the change. With arrival 36000, departure
        // 36120 and nuovoTDS 300, diff is 180.
        int diff = nuovoTDS + (dpl.oraArrivo - dpl.oraPartenza);
        // Moving down keeps the arrival and pushes the departure and every later passage later by
        // diff. Moving up keeps the departure and pulls the arrival and every earlier passage
        // earlier.
        if (direzioneModificaGiu) {
            dpl.oraPartenza += diff;
        } else {
            dpl.oraArrivo -= diff;
        }
        for (DatiPercorsoLocalita dpl2 : percorso) {
            if (direzioneModificaGiu) {
                if (dpl2.passaggio > passaggio) {
                    io.permessi.checkPermessoLocalita(dpl2.idLocalita);
                    if (dpl2.oraArrivo != null) {
                        dpl2.oraArrivo += diff;
                    }
                    if (dpl2.oraPartenza != null) {
                        dpl2.oraPartenza += diff;
                    }
                }
            } else {
                if (dpl2.passaggio < passaggio) {
                    io.permessi.checkPermessoLocalita(dpl2.idLocalita);
                    if (dpl2.oraArrivo != null) {
                        dpl2.oraArrivo -= diff;
                    }
                    if (dpl2.oraPartenza != null) {
                        dpl2.oraPartenza -= diff;
                    }
                }
            }
        }
        // Supplements are realigned only after all times have moved, so they are computed from the
        // final times.
        fixSupplementiSosta(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    @Override
    public void setTempoPercorrenza(IDTreno idTreno, int passaggio, int newTDP, boolean direzioneModificaGiu)
            throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            throw new IllegalArgumentException();
        }
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if (percorso.isEmpty()) {
            throw new IllegalArgumentException();
        }
        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        io.azioniManager.backupTreno(idTreno);
        DatiPercorsoLocalita dp1 = percorso.get(passaggio - 1);
        // An interpolated starting passage has no running time of its own to edit. This returns
        // after the undo group is opened and the backup is taken, so an undo group this method
        // opened is left uncommitted.
        if (dp1.orarioInterpolato) {
            return;
        }
        // Skips interpolated passages so dp2 is the next passage whose time is set. The edited
        // running time spans the whole interpolated run. If every later passage is interpolated,
        // the walk runs past the end of the list.
        int p = passaggio;
        DatiPercorsoLocalita dp2 = percorso.get(p);
        while (dp2.orarioInterpolato) {
            dp2 = percorso.get(++p);
        }
        io.permessi.checkPermessoLocalita(dp1.idLocalita);
        io.permessi.checkPermessoLocalita(dp2.idLocalita);
        // A missing time at either end is filled from the other end, so the old running time below
        // can be computed. A passage with no departure is given zero running time.
        if (dp1.oraPartenza == null) {
            dp1.oraPartenza = dp2.oraArrivo;
            if (dp1.oraArrivo == null) {
                dp1.oraArrivo = dp2.oraArrivo;
            }
        }
        if (dp2.oraArrivo == null) {
            dp2.oraArrivo = dp1.oraPartenza;
            if (dp2.oraPartenza == null) {
                dp2.oraPartenza = dp2.oraArrivo;
            }
        }
        // diff is positive when the new running time is shorter. With dp1 departing at 36000, dp2
        // arriving at 36600 and newTDP 540, diff is 60.
        int oldTDP = dp2.oraArrivo - dp1.oraPartenza;
        int diff = oldTDP - newTDP;
        DatiPercorsoArco dpa = dp1.datiPercorsoArco;
        if (dpa.tempoPercorrenzaMinimo != null && dpa.tempoPercorrenzaAddizionale != null
                && dpa.tempoPercorrenzaSupplementare != null && dpa.tempoPercorrenzaUlteriore != null) {
            // SE C'E' INFO DI % ALLUNGAMENTI... MANTENGO E QUINDI PRENDO LA DIFF E LA
            // APPLICO SUL SUPPLEMENTO DELLA PERCORRENZA CHE HO CAMBIATO
            dpa.tempoPercorrenzaSupplementare -= diff;
            // APPLICO IL DIFF SULLE LOCALITA' A VALLE O A MONTE DEL PASSAGGIO
            if (direzioneModificaGiu) {
                for (DatiPercorsoLocalita dpl : percorso) {
                    if (dpl.passaggio > dp1.passaggio) {
                        io.permessi.checkPermessoLocalita(dpl.idLocalita);
                        if (dpl.oraArrivo != null) {
                            // Times wrap inside one day of 86400 seconds. Adding 86400 before the
                            // modulo keeps the result non-negative when a shift crosses midnight,
                            // for example (30 - 60 + 86400) % 86400 = 86370. This holds only while
                            // the shift is smaller than one day.
                            dpl.oraArrivo = (dpl.oraArrivo - diff + 86400) % 86400;
                        }
                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza = (dpl.oraPartenza - diff + 86400) % 86400;
                        }
                    }
                }
            } else {
                // Moving up shifts dp1 itself and every earlier passage, so dp1's departure moves
                // and dp2 stays fixed. Here the locality permission is checked for every passage,
                // including ones that are not shifted.
                for (DatiPercorsoLocalita dpl : percorso) {
                    io.permessi.checkPermessoLocalita(dpl.idLocalita);
                    if (dpl.passaggio <= dp1.passaggio) {
                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo = (dpl.oraArrivo + diff + 86400) % 86400;
                        }
                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza = (dpl.oraPartenza + diff + 86400) % 86400;
                        }
                    }
                }
            }
            // Each call site passes one passage number; the supplements are re-derived keeping the
            // shifted times fixed.
            fixSupplementiPercorrenza(idTreno, passaggio, true);
            ricalcolaTempiDiPercorrenzaDaTDPs(percorso, passaggio, direzioneModificaGiu);
        } else {
            // APPLICO IL DIFF SULLE LOCALITA' A VALLE O A MONTE DEL PASSAGGIO
            if (direzioneModificaGiu) {
                for (DatiPercorsoLocalita dpl : percorso) {
                    if (dpl.passaggio > dp1.passaggio) {
                        io.permessi.checkPermessoLocalita(dpl.idLocalita);
                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo = (dpl.oraArrivo - diff + 86400) % 86400;
                        }
                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza = (dpl.oraPartenza - diff + 86400) % 86400;
                        }
                    }
                }
            } else {
                for (DatiPercorsoLocalita dpl : percorso) {
                    io.permessi.checkPermessoLocalita(dpl.idLocalita);
                    if (dpl.passaggio <= dp1.passaggio) {
                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo = (dpl.oraArrivo + diff + 86400) % 86400;
                        }
                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza = (dpl.oraPartenza + diff + 86400) % 86400;
                        }
                    }
                }
            }
        }
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        /* INVALIDA CACHE PERCORSI E PERIODICITA' DEL TRENO */
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    @Override
    public boolean isNumeroTrenoDefault(IDTreno idTreno) {
        if (idTreno == null) {
            throw new NullPointerException("IDTreno can not be null");
        }
        if (idTreno.isTrenoSingolo()) {
            return false;
        }
        DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
        if (dtf.numeroTreno != null) {
            return false;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        // A family number is the default when the train sets no number of its own and the family
        // lacks any of the three numbering parameters.
        if (dft.numeroPrimoTreno == null || dft.shiftSimmetrico == null || dft.stepSomma == null) {
            return true;
        }
        return false;
    }

    @Override
    public String getDescrizioneFamiglia(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            return "-";
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        return dft.descrizione;
    }

    @Override
    public LinkedList<DatiPercorsoLocalita> getPercorso(IDTreno idTreno) {
        return io.mapTreni.get(idTreno).getPercorsoTreno();
    }

    @Override
    public LinkedList<DatiPercorsoLocalita> getPercorsoTrenoSingolo(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            return io.mapTreni.get(idTreno).getPercorsoTreno();
        }
        return null;
    }

    @Override
    public Long getRTCTime(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null;
        }
        return dt.getRTCCalculationTime();
    }

    @Override
    public String getRTCFolder(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null;
        }
        return dt.getRTCCalculationFolder();
    }

    @Override
    public void setRTCTimeAndFolder(IDTreno idTreno, long time, String folder) throws PermessiException {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return;
        }
        dt.setRTCCalculationTimeAndFolder(time, folder);
    }

    @Override
    public void resetRTCTimeAndFolder(IDTreno idTreno) throws PermessiException {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return;
        }
        dt.resetRTCCalculationTimeAndFolder();
    }

    @Override
    public String getDatiCalcoloTDP(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null;
        }
        return dt.getDatiCalcoloTDP();
    }

    @Override
    public void setDatiCalcoloTDP(IDTreno idTreno, String datiCalcoloTDP) throws PermessiException {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return;
        }
        dt.setDatiCalcoloTDP(datiCalcoloTDP);
        // New calculation data makes the stored calculation time and folder stale, so they are
        // cleared.
        resetRTCTimeAndFolder(idTreno);
    }

    @Override
    public boolean isAllungamentiCalcolati(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt instanceof DatiTrenoSingolo) {
            DatiTrenoSingolo dts = (DatiTrenoSingolo) dt;
            return dts.isAllungamentiCalcolati();
        }
        // Anything that is not a single train, including an unknown one, is answered by its
        // family.
        return io.famiglie.isAllungamentiCalcolati(idTreno.getIDFamiglia());
    }

    @Override
    public Set<IDTreno> getListaIDTreni() {
        Set<IDTreno> ret = new HashSet<IDTreno>();
        for (IDTreno idT : io.mapTreni.keySet()) {
            // A train still in the map but queued for deletion is logged and left out, so callers
            // never see it.
            if (io.treniDaEliminare.contains(idT)) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, "Treno da eliminare ancora in lista?");
                continue;
            }
            ret.add(idT);
        }
        return ret;
    }

    @Override
    public LinkedList<DatiCambioNumero> getCambiNumero(IDTreno idTreno) {
        if (idTreno == null) {
            return null;
        }
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null;
        }
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dts = (DatiTrenoSingolo) dt;
            return dts.cambiNumero;
        } else {
            DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) dt;
            // A family member has no number changes, so a single entry valid from passage 1
            // carries its number.
            DatiCambioNumero dcn = new DatiCambioNumero();
            dcn.daPassaggio = 1;
            dcn.idTreno = idTreno;
            dcn.numero = getNumeroTreno(idTreno, dtf);
            LinkedList<DatiCambioNumero> l = new LinkedList<DatiCambioNumero>();
            l.add(dcn);
            return l;
        }
    }

    @Override
    public LinkedList<DatiPeriodicitaTreno> getPeriodicitaTreno(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            LinkedList<DatiPeriodicitaTreno> ldpt = io.mapPeriodicitaTreni.get(idTreno);
            if (ldpt != null) {
                LinkedList<DatiPeriodicitaTreno> ret = new LinkedList<DatiPeriodicitaTreno>();
                for (DatiPeriodicitaTreno dpt : ldpt) {
                    // Returns copies, so callers can change them without touching the stored
                    // periodicity.
                    DatiPeriodicitaTreno newDPT = new DatiPeriodicitaTreno(dpt);
                    ret.add(newDPT);
                }
                return ret;
            } else {
                // An empty list means the train exists with no periodicity; null means the train
                // is unknown.
                if (io.mapTreni.containsKey(idTreno)) {
                    return new LinkedList<DatiPeriodicitaTreno>();
                } else {
                    return null; // NO TRENO
                }
            }
        } else {
            // Family members take their periodicity from the cache of day intervals. A missing
            // entry gives an empty list, never null. The list is sorted because the set has no
            // order.
            HashSet<IntervalloPercorsoGiorno> sipg = io.cacheMapPeriodicitaTreni.get(idTreno);
            if (sipg == null) {
                return new LinkedList<DatiPeriodicitaTreno>();
            }
            LinkedList<DatiPeriodicitaTreno> ret = new LinkedList<DatiPeriodicitaTreno>();
            for (IntervalloPercorsoGiorno ipg : sipg) {
                DatiPeriodicitaTreno newDPT;
                if (ipg.getServizio() != null) {
                    newDPT = new DatiPeriodicitaTreno(idTreno, ipg.daPassaggio,
                            Integer.valueOf(ipg.getServizio().getId()));
                } else {
                    newDPT = new DatiPeriodicitaTreno(idTreno, ipg.daPassaggio, ipg.getGiornate());
                }
                ret.add(newDPT);
            }
            Collections.sort(ret);
            return ret;
        }
    }
}
