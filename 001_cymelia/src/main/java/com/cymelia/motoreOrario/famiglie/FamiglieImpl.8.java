package com.cymelia.motoreOrario.famiglie;

import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FamiglieImpl implements Famiglie {

    private final InterfacciaOrarioImpl io;

    @Override
    public void setArcoPassaggio(int idFamiglia, int passaggio, int idArco) throws PermessiException {
        if (!this.io.isEditabile())
            return;
        // Get percorso famiglia
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;
        // passaggio is 1-based and names the arc between location passaggio-1 and passaggio, so it
        // must lie in 1..size-1.
        if ((passaggio <= 0) || (passaggio >= percorso.size()))
            return;
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        DatiFamigliaPercorsoLocalita dfplNext = percorso.get(passaggio);
        DatiArco da = this.io.mapArchi.get(idArco);
        // The arc must join exactly the two locations of this passaggio in travel direction; any
        // other arc is ignored without error.
        if ((dfpl.idLocalita != da.idLocalitaProvenienza) || (dfplNext.idLocalita != da.idLocalitaDestinazione))
            return;
        // Setting the same arc again is a no-op, so no backup or change mark is recorded.
        if (dfpl.datiFamigliaPercorsoArco.idArco == idArco)
            return;
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        this.io.permessi.checkPermessoLocalita(dfpl.idLocalita);
        this.io.permessi.checkPermessoLocalita(dfplNext.idLocalita);
        // Joins a group already open so the caller can commit several edits as one undo step; only
        // a group opened here is committed here.
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        // The backup is taken before the first change so undo restores the previous arc.
        this.io.azioniManager.backupFamiglia(idFamiglia);
        // Change path
        dfpl.datiFamigliaPercorsoArco.idArco = idArco;
        this.io.famiglieModificate.add(idFamiglia);
        this.io.percorsiFamiglieModificate.add(idFamiglia);
        // Stored lost times depend on the arcs, so a new arc drops them and the path is checked
        // again.
        this.io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
        this.controllaPercorsoFamiglia(idFamiglia, percorso);
        this.resetRTCTimeAndFolder(idFamiglia);
        this.io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
        this.io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
        if (!gruppoAzioniAperto) this.io.azioniManager.commitGruppoAzioni();
    }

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
        // The inverse arc runs the other way, so its origin must be the later location and its
        // destination the earlier one.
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

    @Override
    public boolean isAllungamentiObbligatori(int idFamiglia) {
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        return dft.allungamentiObbigatori;
    }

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
        // Mandatory allowances need a value on every stop and every arc: null dwell parts are
        // zeroed, each stop's dwell is split again, and all arcs with data have their running
        // allowances recomputed.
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
            // Percentage additional allowances are turned back into seconds before the calculated
            // flag is set, because setAllungamentiPercentualiAdd refuses to act once
            // allungamentiCalcolati is true.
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

    @Override
    public boolean setAllungamentiPercentualiAdd(int idFamiglia, boolean b) throws PermessiException {
        // Returns true when the timetable is not editable, the same value used for a refused
        // change, while false means applied or nothing to do.
        if (!this.io.isEditabile())
            return true;
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        if (dft == null)
            return false;
        // Calculated allowances exclude percentage mode, so both setters refuse while
        // allungamentiCalcolati is set.
        if (dft.allungamentiCalcolati)
            return false;
        if (dft.allungamentiPercentualiAdd == b)
            return false;
        // A non-zero tempoPercorrenzaUlteriore on any arc blocks enabling percentages; true tells
        // the caller the change was refused. The non-short-circuit & still evaluates the scan when
        // b is false, though its result is then ignored.
        if (b & checkPathingMarginsZero(dft))
            return true;
        this.io.permessi.checkPermessoFamiglia(idFamiglia);
        boolean gruppoAzioniAperto = this.io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) this.io.azioniManager.iniziaGruppoAzioni();
        this.io.azioniManager.backupFamiglia(idFamiglia);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
        if (b) {
            boolean nulliZeri = false;
            for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                // Conversion to percentages needs a positive minimum time on every arc; an arc
                // with a null or non-positive minimum, or with seconds already entered, blocks the
                // switch.
                if ((dfpl.datiFamigliaPercorsoArco != null) && ((dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null)
                        || (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo <= 0)
                        || ((dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null)
                        && (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != 0))))
                    nulliZeri = true;
            }
            // On refusal the group is rolled back only if this call opened it, leaving an outer
            // caller's group untouched; the backup taken above is discarded with it.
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
            // Adjacent interpolated passaggi are merged into one block: the percentage on the
            // block's first arc is turned into seconds over the summed minimum time and total
            // length, then spread over the arcs in proportion to their lengths. Example: arcs of
            // 2000 and 3000 m with 120 s total give shares in the ratio 2:3.
            int pStart = 1;
            while (pStart < percorso.size()) {
                DatiFamigliaPercorsoArco dfpa = percorso.get(pStart-1).datiFamigliaPercorsoArco;
                int tpMinTot = (dfpa.tempoPercorrenzaMinimo==null) ? 0 : dfpa.tempoPercorrenzaMinimo;
                int lunghezzaTotale = this.io.mapArchi.get(dfpa.idArco).lunghezza;
                List<Integer> lunghezzeArchi = new ArrayList<Integer>();
                lunghezzeArchi.add(lunghezzaTotale);
                // Sommo i tempi di percorrenza minimi finché i passaggi sono interpolati oppure fine percorso
                int pEnd = pStart;
                // The next location is read only while pEnd+1 is within the path, so the last
                // entry, which has no outgoing arc used here, never extends a block.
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
                    // The distributed list has one value per arc in the block, so index pStart+i-1
                    // walks from the block's first arc to its last, overwriting each percentage
                    // with seconds.
                    percorso.get(pStart+i-1).datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = tpaAddDistribuito.get(i);
                }
                // The next block starts after the last interpolated passaggio absorbed, so every
                // arc is converted exactly once.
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
            // Turning supplementary percentages back into seconds works arc by arc on each arc's
            // own length, with no grouping of interpolated passaggi.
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
     * True when any arc carries a non-zero tempoPercorrenzaUlteriore; null counts as zero.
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

    private boolean fixSupplementiSosta(int idFamiglia, int passaggio, boolean bloccaTDS) {
        DatiFamigliaTreni dft = this.io.mapFamiglie.get(idFamiglia);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = this.io.percorsoFamiglie.get(idFamiglia);
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
        if (dfpl.tipoPassaggio.isFermata()) {
            if (bloccaTDS) {
                // Without mandatory allowances, a stop lacking additional or supplementary data is
                // left as is.
                if (!dft.allungamentiObbigatori
                        && ((dfpl.tempoDiSostaAddizionale == null) || (dfpl.tempoDiSostaSupplementare == null)))
                    return false;
                // A service stop keeps its whole dwell as supplementary time with minimum and
                // additional zeroed.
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
                // Dwell split with bloccaTDS: the actual stop (departure minus arrival) minus the
                // minimum fills the additional part first, and the rest goes to the supplementary
                // part. Example: dwell 180, minimum 60, additional 90 gives additional 90 and
                // supplementary 30; with dwell 100 it gives additional 40 and supplementary 0.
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
                    // A dwell shorter than the minimum leaves a negative supplementary part so
                    // that minimum plus parts still equals the actual dwell.
                    tempoDiSostaAddizionale = 0;
                    tempoDiSostaSupplementare = tds;
                }
                dfpl.tempoDiSostaAddizionale = tempoDiSostaAddizionale;
                dfpl.tempoDiSostaSupplementare = tempoDiSostaSupplementare;
            } else {
                // Any missing part means the dwell cannot be rebuilt, so the timetable is left
                // untouched.
                if ((dfpl.tempoDiSostaMinimo == null)
                        || (dfpl.tempoDiSostaAddizionale == null)
                        || (dfpl.tempoDiSostaSupplementare == null))
                    return false;
                // Without bloccaTDS the times are fixed and the timetable moves: departure is set
                // to arrival plus their sum and every later passaggio shifts by the same delta.
                // Example: dwell 120 and parts summing to 90 give delta 30, so all later times
                // move 30 s earlier.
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
     * Running time for an arc: minimum plus additional, supplementary and pm, with each allowance
     * read as a percentage of the minimum over the arc length when the family's percentage flag is
     * set, and as seconds otherwise. A null minimum gives null.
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

}
