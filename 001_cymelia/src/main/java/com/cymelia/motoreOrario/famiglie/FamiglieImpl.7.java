package com.cymelia.motoreOrario.famiglie;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class FamiglieImpl implements Famiglie {

    private final InterfacciaOrarioImpl io;

    @Override
    public void setStepSomma(int idFamiglia, Integer stepSomma) throws PermessiException, NumeroTrenoDuplicatoException {
        if (!io.isEditabile()) {
            return;
        }
        // A null step is accepted and stored as is; only negative values are rejected.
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
            // Invalidating the train number cache is also the duplicate check; on a duplicate the
            // whole action group is rolled back, including a group the caller opened.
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
        // Each shift moves the first departure back by one headway and adds one run, for example a
        // first departure at 1200 s with a 3600 s headway becomes -2400 s and is then wrapped to
        // 84000 s.
        dft.partenzaPrimoTreno -= dft.cadenza;
        //Riporta la partenza entro il giorno (86400 secondi)
        while (dft.partenzaPrimoTreno < 0) {
            dft.partenzaPrimoTreno += 86400;
        }
        //Copia l'insieme dei treni originali
        HashSet<IDTreno> setTreniFamiglia = io.cacheTreniFamiglia.get(idFamiglia);
        // The set is copied before the new parent train is added, so the loop below touches only
        // the existing trains and the new train keeps progressive number 0.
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
            // Trains without a family progressive number are skipped; every other one moves up by
            // one in both the ID and the stored data so the two stay matched.
            if (idT2.getProgressivaTrenoFamiglia() == null) {
                continue;
            }
            DatiTrenoFamiglia dtf2 = (DatiTrenoFamiglia) io.mapTreni.get(idT2);
            // This changes the progressive number inside an ID that is already a key in mapTreni
            // and in the family set, so any hash that depends on it would go stale.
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
        for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
            // Each family train is mapped to its own pass index before the turnaround lookup,
            // because a family pass number is not a train pass number when the train starts
            // partway along the route.
            int pT = io.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idT, passaggio);
            DatiTrenoCorrispondente dtc = io.getManovre().getGiroTreni(idT, pT);
            if (dtc == null) {
                continue;
            }
            // Trains already on the target track, or whose turnaround has no track yet, need no
            // move; only the trains linked on both sides of a differing turnaround are collected.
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
        // When there was no previous track there is nothing to compare against, so the minimum
        // running times stay unchanged.
        if (idBinarioOld != null) {
            //Controlla se cambia il TDP minimo sull'arco precedente
            if (passaggio > 1) {

                int deltaA = io.getPerditempi().getDeltaTDPArrivo(idFamiglia, passaggio, !dfpl.tipoPassaggio.isTransito(), idBinarioOld, idBinario);
                if (deltaA != 0) {
                    //Se è impostato, aggiustalo
                    Integer tdpMin = percorso.get(passaggio - 2).datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                    if (tdpMin != null) {
                        // The new minimum is the old one shifted by the delta, for example 300 s
                        // plus a delta of -20 gives 280 s; an unset minimum stays unset.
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
            // Moving the collected trains comes after the family placement is written, so each
            // train follows the new track and not the old one.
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
        // The group state is read inside each branch after the no-change check, so an unchanged
        // type returns before any group is opened or any backup is made.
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
            // PARTENZA is applied only at the first pass and ARRIVO only at the last; in any other
            // position the requested type is ignored, but the backup, TDP checks and cache
            // invalidation still run.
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
                // A turnaround means the previous arc and this arc leave the locality from the
                // same side; a train can't pass through such a point, so the change is rolled
                // back.
                Boolean ribattuta = false;
                if (passaggio > 1 && dfpl.datiFamigliaPercorsoArco != null) {//calcola ribattuta
                    DatiFamigliaPercorsoLocalita dfplPrec = percorso.get(passaggio - 2);
                    if (dfplPrec.datiFamigliaPercorsoArco != null) {
                        ribattuta = io.infrastruttura.archiDalloStessoLato(dfplPrec.datiFamigliaPercorsoArco.idArco, dfpl.datiFamigliaPercorsoArco.idArco, dfpl.idLocalita);
                    }
                }
                //Se ribattuta, non consentire la modifica
                if (ribattuta != null && ribattuta) {
                    // Rolling back here also discards any group the caller opened, not only one
                    // started by this method.
                    io.azioniManager.rollbackGruppoAzioni();
                    return;
                }
                //Controlla se qualche treno terminava/originava in quella stazione
                for (IDTreno idt : getTreniFamiglia(idFamiglia)) {
                    Integer daPassaggio = io.getTreni().getDaPassaggioFamiglia(idt);
                    // A pass where some train starts or ends can't become a transit, except at the
                    // first or last pass of the route.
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
                    // An undetermined turnaround is treated here as no turnaround, unlike the
                    // transit branch, which only blocks on an explicit true.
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
                            // With mandatory allowances the supplement is the planned dwell minus
                            // the peak minimum, for example 120 - 60 gives 60, and the additional
                            // part is 0.
                            dfpl.tempoDiSostaSupplementare = tdsPianificato - tdsMinimoPunta;
                        }
                    } else if (dft.allungamentiObbigatori) {
                        // Without computed dwells the existing span is split in order: minimum,
                        // then additional, then the rest as supplement, each capped by what is
                        // left. For example 90 s with minimum 60 and additional 40 gives 60, 30
                        // and 0.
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
                // The deltas compare stop and no-stop under the old and new types using the
                // outbound placement; they are read after dfpl.tipoPassaggio has been updated.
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
            // This condition is always true because passaggio is already bounded by the route
            // size, so the last pass also reads its own arc.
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

}
