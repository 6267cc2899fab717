package com.cymelia.motoreOrario.treni;

import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita.TipologiaPiazzamento;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TreniImpl implements Treni {

    
    private final InterfacciaOrarioImpl io;

    
    /**
     * Shifts timetable times so that the gap between pass `passaggio` and the next pass equals the
     * sum of the four running-time components of the arc leaving pass `passaggio`. `passaggio` is
     * 1-based.
     */
    private void ricalcolaTempiDiPercorrenzaDaTDPs(final LinkedList<DatiPercorsoLocalita> percorso, final int passaggio, final boolean direzioneModificaGiu) throws PermessiException {
        final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        if(percorso.size() <= passaggio) {
            return;
        }
        final DatiPercorsoLocalita dplNext = percorso.get(passaggio);
        // Nothing changes unless all four components are set. A partly filled arc leaves the times
        // as they are.
        if(dpl.datiPercorsoArco.tempoPercorrenzaMinimo != null && dpl.datiPercorsoArco.tempoPercorrenzaAddizionale != null && dpl.datiPercorsoArco.tempoPercorrenzaSupplementare != null && dpl.datiPercorsoArco.tempoPercorrenzaUlteriore != null) {
            final int tempoDiPercorrenza = dpl.datiPercorsoArco.tempoPercorrenzaMinimo + dpl.datiPercorsoArco.tempoPercorrenzaAddizionale + dpl.datiPercorsoArco.tempoPercorrenzaSupplementare + dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
            // Delta is the required running time minus the current gap. For example, components
            // 300+60+30+10 give 400, and the current gap is 380, so the delta is 20.
            final int delta = tempoDiPercorrenza - (dplNext.oraArrivo - dpl.oraPartenza);
            if(delta != 0) {
                // Downward, every pass after `dpl` moves by the delta. The next arrival then moves
                // from 380 to 400 after departure, and the later passes keep their spacing.
                if(direzioneModificaGiu) {
                    for(final DatiPercorsoLocalita dpl2 : percorso) {
                        if(dpl2.passaggio > dpl.passaggio) {
                            // The permission check on each location runs before that location's
                            // times are touched.
                            io.permessi.checkPermessoLocalita(dpl2.idLocalita);
                            // Arrival and departure are shifted independently. A null time, such
                            // as at the first or last pass, stays null.
                            if(dpl2.oraArrivo != null) {
                                dpl2.oraArrivo += delta;
                            }
                            if(dpl2.oraPartenza != null) {
                                dpl2.oraPartenza += delta;
                            }
                        }
                    }
                }
                else {
                    // Upward, the shift applies to `dpl` itself and to every pass before it.
                    for(final DatiPercorsoLocalita dpl2 : percorso) {
                        if(dpl2.passaggio <= dpl.passaggio) {
                            io.permessi.checkPermessoLocalita(dpl2.idLocalita);
                            if(dpl2.oraArrivo != null) {
                                dpl2.oraArrivo += delta;
                            }
                            if(dpl2.oraPartenza != null) {
                                dpl2.oraPartenza += delta;
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public Map<Integer, DatiPercorsoPiazzamento> getPiazzamentiSpecificiTreno(IDTreno idTreno) {
        // Single trains have no per-train placement overrides. Only family trains are stored in
        // `piazzamentiDiversi`.
        if(idTreno.isTrenoSingolo()) {
            return null;
        }
        return io.piazzamentiDiversi.get(idTreno);
    }

    @Override
    public void setPiazzamento(final IDTreno idTreno, final int passaggio, final Integer idBinario) throws PermessiException {
    	// On a timetable that cannot be edited, the call returns silently instead of failing.
    	if(!io.isEditabile()) {
    		return;
    	}
        final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        // `passaggio` must be 1-based and within the route, otherwise an
        // `IllegalArgumentException` is thrown.
        if(percorso == null || passaggio <= 0 || passaggio > percorso.size()) {
            throw new IllegalArgumentException("Illegal arguments");
        }
        // Setting the track a pass already has is a no-op. It skips the permission checks and does
        // not open an action group.
        if(Objects.equals(percorso.get(passaggio - 1).idBinarioPiazzamento, idBinario)) {
            return;
        }
        io.permessi.checkPermessoLocalita(percorso.get(passaggio - 1).idLocalita);
        // Single trains need the train permission. Family trains need the permission on their
        // whole family.
        if(idTreno.isTrenoSingolo()) {
            io.permessi.checkPermessoTreno(idTreno);
        }
        else {
            io.permessi.checkPermessoFamiglia(idTreno.getIDFamiglia());
        }
        // A group is opened only if the caller has none open. Nested calls then join the caller's
        // group, which is committed once by whoever opened it.
        final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        setPiazzamento(idTreno, passaggio, idBinario, true);
        if(!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * The public entry point has no argument or permission checks. `ricorsivo` controls whether
     * the change is copied to trains linked by a connection.
     */
    public void setPiazzamento(final IDTreno idTreno, final int passaggio, final Integer idBinario, final boolean ricorsivo) throws PermessiException {
    	if(!io.isEditabile()) {
    		return;
    	}
        this.setPiazzamento(idTreno, passaggio, idBinario, ricorsivo, false);
    }
    /**
     * `secondoLivelloRicorsione` marks a call made while propagating to connected trains. Such
     * calls never propagate further and leave cache invalidation to the top-level call.
     */
    private void setPiazzamento(final IDTreno idTreno, final int passaggio, final Integer idBinario, final boolean ricorsivo, final boolean secondoLivelloRicorsione) throws PermessiException {
        if(idTreno.isTrenoSingolo()) {
            final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
            // Out-of-range passes are ignored here rather than rejected.
            if(passaggio > 0 && passaggio <= percorso.size()) {
                final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
                if(!Objects.equals(dpl.idBinarioPiazzamento, idBinario)) {
                    // The backup is taken before any field changes, so the action group can
                    // restore the train.
                    io.azioniManager.backupTreno(idTreno);
                    if(idBinario == null) {
                        dpl.idBinarioPiazzamento = null;
                    }
                    else {
                        Map<Integer, DatiBinario> binari = io.mapDatiBinari.get(dpl.idLocalita);
                        // A track unknown at this location leaves the old placement in place. The
                        // train is still flagged as modified and its RTC data is reset.
                        if(binari != null && binari.containsKey(idBinario)) {
                            dpl.idBinarioPiazzamento = idBinario;
                        }
                    }
                    resetRTCTimeAndFolder(idTreno);
                    io.treniModificati.add(idTreno);
                    io.percorsiTreniModificati.add(idTreno);
                }
            }
        }
        else {
            final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
            if(percorso != null && passaggio > 0 && passaggio <= percorso.size()) {
                final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
                // Family trains are compared against the computed placement, which may come from
                // family defaults, not only from the raw field.
                Integer idBinarioPiazzamento = getIdBinarioPiazzamentoCalcolato(dpl.idTreno, dpl.passaggio);
                if(!Objects.equals(idBinarioPiazzamento, idBinario)) {
                    // Family trains reject any track not listed among the station's tracks. The
                    // method logs and returns before anything is backed up or changed.
                    if(idBinario != null && (io.getInfrastruttura().getBinariStazione(dpl.idLocalita) == null || !io.getInfrastruttura().getBinariStazione(dpl.idLocalita).keySet().contains(idBinario))) {
                        System.err.println("setPiazzamento is trying to set idBinario=" + idBinario + " to pass " + passaggio + " of train " + dpl.idTreno + ": forbidden!");
                        return;
                    }
                    io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
                    // Per-train overrides are keyed by the pass index on the family route, not by
                    // the train's own pass index.
                    int passaggioFamiglia = io.treni.getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggio);
                    Map<Integer, DatiPercorsoPiazzamento> mapDPP =  io.piazzamentiDiversi.get(idTreno);
                    if(mapDPP == null) {
                        mapDPP = new HashMap<>();
                        io.piazzamentiDiversi.put(idTreno,  mapDPP);
                    }
                    // A null track clears this train's override for the pass, so the train falls
                    // back to the family placement.
                    if(idBinario == null) {
                        dpl.idBinarioPiazzamento = null;
                        mapDPP.remove(passaggioFamiglia);
                    }
                    else {
                        Map<Integer, DatiBinario> binari = io.mapDatiBinari.get(dpl.idLocalita);
                        if(binari != null && binari.containsKey(idBinario)) {
                            dpl.idBinarioPiazzamento = idBinario;
                            DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
                            dpp.idTreno = idTreno;
                            dpp.passaggioFamiglia = passaggioFamiglia;
                            dpp.idBinario = idBinario;
                            mapDPP.put(passaggioFamiglia, dpp);
                        }
                    }
                    final LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = io.percorsoFamiglie.get(idTreno.getIDFamiglia());
                    DatiFamigliaPercorsoLocalita dfpl;
                    // Outbound trains use slot 1 of the family pass, and return trains use slot 2.
                    // The two branches differ only in that choice.
                    if(idTreno.isTrenoAndata()) {
                        dfpl = percorsoFamiglia.get(passaggioFamiglia - 1);
                        boolean piazzamentiPersonalizzati = false;
                        final Set<IDTreno> treniFamiglia = io.cacheTreniFamiglia.get(idTreno.getIDFamiglia());
                        for(IDTreno idT : treniFamiglia) {
                            if(idT.isTrenoAndata()) {
                                Map<Integer, DatiPercorsoPiazzamento> mapDPP2 =  io.piazzamentiDiversi.get(idT);
                                if(mapDPP2 != null && mapDPP2.get(passaggioFamiglia) != null) {
                                    piazzamentiPersonalizzati = true;
                                }
                            }
                        }
                        // Once any train in the same direction has an override, the pass becomes
                        // PERTRENO. Trains without an override get an explicit copy of the family
                        // track, so they keep the track they already had.
                        if(piazzamentiPersonalizzati) {
                            if(dfpl.getPiazzamento1() != null) {
                                for(IDTreno idT : treniFamiglia) {
                                    if(idT.isTrenoAndata()) {
                                        Map<Integer, DatiPercorsoPiazzamento> mapDPP2 =  io.piazzamentiDiversi.get(idT);
                                        if(mapDPP2 == null) {
                                            mapDPP2 = new HashMap<>();
                                            io.piazzamentiDiversi.put(idT,  mapDPP2);
                                        }
                                        if(mapDPP2.get(passaggioFamiglia) == null) {
                                            DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
                                            dpp.idTreno = idT;
                                            dpp.passaggioFamiglia = passaggioFamiglia;
                                            dpp.idBinario = dfpl.getPiazzamento1();
                                            mapDPP2.put(passaggioFamiglia, dpp);
                                        }
                                    }
                                }
                            }
                            dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.PERTRENO);
                        }
                        else {
                            dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.DEFAULT);
                        }
                    }
                    else {
                        dfpl = percorsoFamiglia.get(passaggioFamiglia - 1);
                        boolean piazzamentiPersonalizzati = false;
                        final Set<IDTreno> treniFamiglia = io.cacheTreniFamiglia.get(idTreno.getIDFamiglia());
                        for(IDTreno idT : treniFamiglia) {
                            if(idT.isTrenoRitorno()) {
                                Map<Integer, DatiPercorsoPiazzamento> mapDPP2 =  io.piazzamentiDiversi.get(idT);
                                if(mapDPP2 != null && mapDPP2.get(passaggioFamiglia) != null) {
                                    piazzamentiPersonalizzati = true;
                                }
                            }
                        }
                        if(piazzamentiPersonalizzati) {
                            if(dfpl.getPiazzamento2() != null) {
                                for(IDTreno idT : treniFamiglia) {
                                    if(idT.isTrenoRitorno()) {
                                        Map<Integer, DatiPercorsoPiazzamento> mapDPP2 =  io.piazzamentiDiversi.get(idT);
                                        if(mapDPP2 == null) {
                                            mapDPP2 = new HashMap<>();
                                            io.piazzamentiDiversi.put(idT,  mapDPP2);
                                        }
                                        if(mapDPP2.get(passaggioFamiglia) == null) {
                                            DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
                                            dpp.idTreno = idT;
                                            dpp.passaggioFamiglia = passaggioFamiglia;
                                            dpp.idBinario = dfpl.getPiazzamento2();
                                            mapDPP2.put(passaggioFamiglia, dpp);
                                        }
                                    }
                                }
                            }
                            dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.PERTRENO);
                        }
                        else {
                            dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.DEFAULT);
                        }
                    }
                    Integer idBinarioFamiglia1;
                    Integer idBinarioFamiglia2;
                    idBinarioFamiglia1 = dfpl.getPiazzamento1();
                    idBinarioFamiglia2 = dfpl.getPiazzamento2();
                    Integer idBinarioDefault1 = null;
                    Integer idBinarioDefault2 = null;
                    final MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
                    // The default track comes from the station matrix, keyed on the arc entering
                    // the pass and the arc leaving it. The entering arc is the previous family
                    // pass's arc, so pass 1 has none. A terminal pass has no leaving arc.
                    List<Integer> scelteDefault = ms.leggiSceltaDefaultBinari(dfpl.passaggio == 1 ? null : io.getFamiglie().getPercorsoFamiglia(idTreno.getIDFamiglia()).get(dfpl.passaggio - 2).datiFamigliaPercorsoArco.idArco, dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArco, dfpl.tipoPassaggio, false);
                    // An explicit family track wins. The matrix default fills slot 1 only when the
                    // family sets none.
                    if(scelteDefault != null && !scelteDefault.isEmpty()) {
                        idBinarioDefault1 = scelteDefault.get(0);
                        if(idBinarioFamiglia1 == null) {
                            idBinarioFamiglia1 = idBinarioDefault1;
                        }
                    }
                    // The opposite direction reads the matrix with the inverse arcs in swapped
                    // roles. Arrival and departure are swapped too, while other pass types keep
                    // their value.
                    TipoPassaggio tpInverso = dfpl.tipoPassaggio;
                    if(tpInverso == TipoPassaggio.ARRIVO) {
                        tpInverso = TipoPassaggio.PARTENZA;
                    }
                    else if(tpInverso == TipoPassaggio.PARTENZA) {
                        tpInverso = TipoPassaggio.ARRIVO;
                    }
                    scelteDefault = ms.leggiSceltaDefaultBinari(dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArcoInverso, dfpl.passaggio == 1 ? null : io.getFamiglie().getPercorsoFamiglia(idTreno.getIDFamiglia()).get(dfpl.passaggio - 2).datiFamigliaPercorsoArco.idArcoInverso, tpInverso, false);
                    if(scelteDefault != null && !scelteDefault.isEmpty()) {
                        idBinarioDefault2 = scelteDefault.get(0);
                        if(idBinarioFamiglia2 == null) {
                            idBinarioFamiglia2 = idBinarioDefault2;
                        }
                    }
                    final Set<IDTreno> treniFamiglia = io.cacheTreniFamiglia.get(idTreno.getIDFamiglia());
                    Set<Integer> binariCorseDirette = new HashSet<>();
                    Set<Integer> binariCorseInverse = new HashSet<>();

                    // This collects the distinct tracks actually used per direction, taking a
                    // train's override if present and the family track otherwise. It does so only
                    // for slots marked as per-train diverse.
                    for(final IDTreno idT : treniFamiglia) {
                        Map<Integer, DatiPercorsoPiazzamento> mapPiazzamentiDiversi = io.piazzamentiDiversi.get(idT);
                        if(idT.isTrenoAndata() && dfpl.isPiazzamentoDiverso1()) {
                            if(mapPiazzamentiDiversi != null && mapPiazzamentiDiversi.containsKey(passaggioFamiglia)) {
                                binariCorseDirette.add(mapPiazzamentiDiversi.get(passaggioFamiglia).idBinario);
                            }
                            else if(idBinarioFamiglia1 != null) {
                                binariCorseDirette.add(idBinarioFamiglia1);
                            }
                        }
                        else if(idT.isTrenoRitorno() && dfpl.isPiazzamentoDiverso2()) {
                            if(mapPiazzamentiDiversi != null && mapPiazzamentiDiversi.containsKey(passaggioFamiglia)) {
                                binariCorseInverse.add(mapPiazzamentiDiversi.get(passaggioFamiglia).idBinario);
                            }
                            else if(idBinarioFamiglia2 != null) {
                                binariCorseInverse.add(idBinarioFamiglia2);
                            }
                        }
                    }
                    // If every train in the direction ends up on one track, the per-train state
                    // collapses to the family level. The result is DEFAULT when that track equals
                    // the matrix default and the family had no explicit track, otherwise STATICO
                    // with that track stored.
                    if(binariCorseDirette.size() == 1) {
                        Integer idBinarioCorseDirette = binariCorseDirette.iterator().next();
                        if(Objects.equals(idBinarioCorseDirette, idBinarioDefault1) && dfpl.getPiazzamento1() == null) {
                            dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.DEFAULT);
                        }
                        else {
                            dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.STATICO);
                            dfpl.setPiazzamento1(idBinarioCorseDirette);
                        }
                    }
                    if(binariCorseInverse.size() == 1) {
                        Integer idBinarioCorseInverse = binariCorseInverse.iterator().next();
                        if(Objects.equals(idBinarioCorseInverse, idBinarioDefault2) && dfpl.getPiazzamento2() == null) {
                            dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.DEFAULT);
                        }
                        else {
                            dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.STATICO);
                            dfpl.setPiazzamento2(idBinarioCorseInverse);
                        }
                    }
                    resetRTCTimeAndFolder(idTreno);
                    io.famiglieModificate.add(idTreno.getIDFamiglia());
                    io.percorsiFamiglieModificate.add(idTreno.getIDFamiglia());
                }
            }
        }
        // Without recursion, the method stops here. Only a top-level call invalidates the route
        // and periodicity cache.
        if(!ricorsivo) {
        	if(!secondoLivelloRicorsione) {
        		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        	}
            return;
        }
        // The change is copied to the trains sharing a connection with this pass. If several
        // connections include the pass, the last one found is used.
        HashSet<Integer> setConn = io.cacheMapGiriTreniTreno.get(idTreno);
        if(setConn != null) {
            DatiTrenoCorrispondente dtcRef = null;
            final TrenoPassaggio tp = new TrenoPassaggio(idTreno, passaggio);
            for(int idConnection:setConn) {
                DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idConnection);
                if(dtc != null && (dtc.isInArrivo(tp) || dtc.isInPartenza(tp))) {
                    dtcRef = dtc;
                }
            }
            if(dtcRef != null) {
                for(TrenoPassaggioCorrispondenza tp2:dtcRef.idTreniInArrivo) {
                    // The originating pass is skipped. Every other arriving and departing pass of
                    // the connection gets the same track, with no further propagation.
                    if(!tp.equals(tp2.getTrenoPassaggio())) {
                        setPiazzamento(tp2.getIDTreno(), tp2.getPassaggio(), idBinario, false, true);
                    }
                }
                for(TrenoPassaggioCorrispondenza tp2:dtcRef.idTreniInPartenza) {
                    if(!tp.equals(tp2.getTrenoPassaggio())) {
                        setPiazzamento(tp2.getIDTreno(), tp2.getPassaggio(), idBinario, false, true);
                    }
                }
            }
        }
    	// The cache is invalidated once, for the originating train, after all propagation is done.
    	if(!secondoLivelloRicorsione) {
            io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
    	}
        
    }
    
    @Override
    public Integer getDaPassaggioFamiglia(IDTreno idTreno) {
        // Only family trains start partway into a family route. Single trains return null.
        if(idTreno.isTrenoSingolo()) {
            return null;
        }
        // Any non-single train is expected to be stored as `DatiTrenoFamiglia`, or the cast fails.
        DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
        return dtf.daPassaggioFamiglia;
    }
}
