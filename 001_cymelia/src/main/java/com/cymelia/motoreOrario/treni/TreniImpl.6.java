package com.cymelia.motoreOrario.treni;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.TipoPassaggio;
import java.util.LinkedList;
import java.util.Set;

public class TreniImpl implements Treni {
    private final InterfacciaOrarioImpl io;

    @Override
    public boolean setTipoPassaggio(IDTreno idTreno, int passaggio, TipoPassaggio tipoPassaggio, boolean editaOre) throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile())
            throw new IllegalArgumentException();

        if (tipoPassaggio == null) throw new IllegalArgumentException();

        DatiTrenoSingolo dt = (DatiTrenoSingolo) io.mapTreni.get(idTreno);
        LinkedList<DatiPercorsoLocalita> percorso = dt.getPercorsoTreno();
        if (percorso.isEmpty()) throw new IllegalArgumentException();

        DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
        // An interpolated time is derived from its neighbours, so its pass type cannot change
        // here; the caller gets false and nothing is touched, not even the action group.
        if (dpl.orarioInterpolato) return false; //Gestire prima la modifica dell'interpolazione!

        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);

        // Stays false when no branch runs, so the commit at the end fires without a group having
        // been opened here.
        boolean gruppoAzioniAperto = false;
        //Arrivo/partenza verificano di essere al capolinea
        if (tipoPassaggio.equals(TipoPassaggio.PARTENZA)) {
            // A departure is only allowed on the first stop; any other stop returns false before a
            // group is opened or a backup taken.
            if (dpl.passaggio != 1) return false;
            // Remembers whether a caller already opened an action group; only a group opened here
            // is committed here, so nested calls join the outer group.
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            // The backup must come before any field changes, so the group can restore the train as
            // it was.
            io.azioniManager.backupTreno(idTreno);

            dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
            //tempo minimo, pianificato
            dpl.tempoDiSostaMinimo = null;
            dpl.tempoDiSostaAddizionale = null;
            dpl.tempoDiSostaSupplementare = null;

            dpl.oraArrivo = null;
        }
        if (tipoPassaggio.equals(TipoPassaggio.TRANSITO)) {
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            dpl.tipoPassaggio = tipoPassaggio;
            //tempo minimo, pianificato
            dpl.tempoDiSostaMinimo = null;
            dpl.tempoDiSostaAddizionale = null;
            dpl.tempoDiSostaSupplementare = null;

            dpl.arrivoPubblicato = null;
            dpl.partenzaPubblicata = null;

            // With editaOre only this stop changes, arrival taking the departure time; without it
            // the stop's dwell is removed and the rest of the route moves with it.
            if (editaOre) {
                dpl.oraArrivo = dpl.oraPartenza;
            } else {
                //Si elimina la sosta e si anticipano di conseguenza i passaggi successivi
                if (dpl.oraArrivo == null) dpl.oraArrivo = dpl.oraPartenza;
                if (dpl.oraPartenza == null) dpl.oraPartenza = dpl.oraArrivo;

                int sosta = dpl.oraPartenza - dpl.oraArrivo;
                // Removing the dwell shifts every later stop earlier by the same amount: with
                // arrival 600 and departure 720, sosta is 120, departure becomes 600 and each
                // later time drops by 120.
                dpl.oraPartenza -= sosta;
                // Index x starts at passaggio because passaggio is 1-based, so get(x) is the stop
                // right after dpl; stops before it keep their times.
                for(int x = passaggio; x < percorso.size(); x++){
                    DatiPercorsoLocalita dpl2 = percorso.get(x);
                    if(dpl2.oraArrivo != null)
                        dpl2.oraArrivo -= sosta;

                    if(dpl2.oraPartenza != null)
                        dpl2.oraPartenza -= sosta;
                }
            }
        }
        if (tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO)) {
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            dpl.tipoPassaggio = TipoPassaggio.FERMATA_SERVIZIO;

            // The whole dwell goes to the supplementary time and the minimum and additional parts
            // are set to zero, so their sum still equals the dwell.
            if ((dpl.oraPartenza != null) && (dpl.oraArrivo != null)) {
                int sosta = dpl.oraPartenza - dpl.oraArrivo;
                //tempo minimo, pianificato
                dpl.tempoDiSostaMinimo = 0;
                dpl.tempoDiSostaAddizionale = 0;
                dpl.tempoDiSostaSupplementare = sosta;
            }

        }
        if (tipoPassaggio.equals(TipoPassaggio.FERMATA) || tipoPassaggio.equals(TipoPassaggio.FERMATA_DISCESA) || tipoPassaggio.equals(TipoPassaggio.FERMATA_SALITA) || tipoPassaggio.equals(TipoPassaggio.FERMATA_SENZA_ORARIO)) {
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            // A stop that already halts only changes its kind and keeps its dwell times; only a
            // stop that did not halt gets fresh dwell times computed.
            if (dpl.tipoPassaggio.isFermata()) {
                dpl.tipoPassaggio = tipoPassaggio;
            } else {
                // A Boolean, because archiDalloStessoLato may give null, which is then read as
                // false.
                Boolean ribattuta = false;
                // Reversal needs an arc on both this stop and the one before it; the first stop
                // has no earlier stop and never counts as a reversal.
                if ((passaggio > 1) && (dpl.datiPercorsoArco != null)) {
                    DatiPercorsoLocalita dplPrec = percorso.get(passaggio - 2);

                    if (dplPrec.datiPercorsoArco != null)
                        ribattuta = io.infrastruttura.archiDalloStessoLato(dplPrec.datiPercorsoArco.idArco, dpl.datiPercorsoArco.idArco, dpl.idLocalita);
                }
                if (ribattuta == null) ribattuta = false;

                dpl.tipoPassaggio = tipoPassaggio;

                // With no composition at this stop, or when either computed time is null, the type
                // changes but no dwell times are set.
                IDatiCambioComposizioneTreno dct = getComposizioneTreno(idTreno, dpl.passaggio);
                if (dct != null) {
                    IDatiCategoriaTreno dc = io.datiComuni.getCategorieTreni().getCategoriaTrenoDaID(dt.idCategoria);
                    Integer tdsMin = io.perditempi.calcolaTempoMinimoSosta(dct.getComposizioneModel(), dpl.idLocalita, dc, ribattuta, false, true);
                    Integer tds = io.perditempi.calcolaPianificatoSosta(dct.getComposizioneModel(), dpl.idLocalita, dc, ribattuta, false);
                    if (tdsMin != null && tds != null) {
                        setTDSMinimo(idTreno, dpl.passaggio, tdsMin, true);
                        setTempoDiSosta(idTreno, dpl.passaggio, tds, true);
                    }
                }
            }
        }
        if (tipoPassaggio.equals(TipoPassaggio.ARRIVO)) {
            // An arrival is only allowed on the last stop of the route.
            if (dpl.passaggio != percorso.size()) return false;
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            //tempo minimo, pianificato
            dpl.tempoDiSostaMinimo = null;
            dpl.tempoDiSostaAddizionale = null;
            dpl.tempoDiSostaSupplementare = null;

            dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
            dpl.oraPartenza = null;
        }

        controllaPercorsoTreno(idTreno, percorso);
        resetRTCTimeAndFolder(idTreno);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        // The group is committed only if this call opened it; otherwise the outer caller commits
        // or rolls back.
        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    @Override
    public boolean setOrarioInterpolato(IDTreno idTreno, int passaggio, boolean interpolato) throws PermessiException {
        if ((idTreno == null) || (!idTreno.isTrenoSingolo()) || (!io.isEditabile()))
            throw new IllegalArgumentException();

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        // Only inner stops can be interpolated, because an interpolated time needs a known stop on
        // each side.
        if ((passaggio <= 1) || (passaggio >= percorso.getLast().passaggio))
            throw new IllegalArgumentException();

        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        // Asking for the state the stop already has changes nothing and still counts as success,
        // with no permission check.
        if (dpl.orarioInterpolato == interpolato) return true;

        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);

        if (interpolato) {
            // Becoming interpolated first turns the stop into a transit with no dwell, and later
            // stops move up by the removed dwell; the flag is set only afterwards, since
            // setTipoPassaggio refuses stops already flagged.
            setTipoPassaggio(idTreno , passaggio, TipoPassaggio.TRANSITO, false);
            dpl.orarioInterpolato = true;
        } else {
            dpl.orarioInterpolato = false;
        }
        controllaPercorsoTreno(idTreno, percorso);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    @Override
    public boolean setOraArrivo(IDTreno idTreno, int passaggio, boolean editaOre, int ora) throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile())
            throw new IllegalArgumentException();

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        // On a first stop that is a departure there is no arrival to set, so the call is rejected.
        if (passaggio <= 0 || percorso.isEmpty() || ((passaggio == 1) && (percorso.getFirst().tipoPassaggio.isPartenza())) || passaggio > percorso.getLast().passaggio)
            throw new IllegalArgumentException();

        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        if (dpl.orarioInterpolato) return false; //Gestire prima la modifica dell'interpolazione!


        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);

        dpl.orarioInterpolato = false; //Abbiamo modificato una delle due ore -> va a false
        if (editaOre) {
            io.permessi.checkPermessoLocalita(dpl.idLocalita);

            dpl.orarioInterpolato = false; //Abbiamo modificato una delle due ore -> va a false
            dpl.oraArrivo = ora;
            // Departure is never left earlier than arrival: it is pushed up to the new arrival.
            if ((dpl.oraPartenza != null) && (dpl.oraPartenza < dpl.oraArrivo)) {
                dpl.oraPartenza = dpl.oraArrivo;
            }

            // A transit has a single time, so departure always follows arrival.
            if (dpl.oraPartenza == null || dpl.tipoPassaggio.isTransito()) {
                dpl.oraPartenza = dpl.oraArrivo;
            }

            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);
        } else {
            // Without editaOre the whole train moves by the change at this stop: setting arrival
            // from 600 to 630 adds 30 to every time on the route. A stop with no arrival shifts
            // nothing.
            if (dpl.oraArrivo != null) {
                int deltaOut = ora - dpl.oraArrivo;

                for (DatiPercorsoLocalita dpl2 : percorso) {
                    // Moving the whole train needs permission on every locality of the route, and
                    // a refusal can stop the loop with only some stops shifted.
                    io.permessi.checkPermessoLocalita(dpl2.idLocalita);

                    if (dpl2.oraArrivo != null)
                        dpl2.oraArrivo += deltaOut;

                    if (dpl2.oraPartenza != null)
                        dpl2.oraPartenza += deltaOut;
                }
            }
        }

        controllaPercorsoTreno(idTreno, percorso);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    @Override
    public boolean setOraPartenza(IDTreno idTreno, int passaggio, boolean editaOre, int ora) throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile())
            throw new IllegalArgumentException();

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        // On a last stop that is an arrival there is no departure to set, so the call is rejected.
        if (passaggio <= 0 || percorso.isEmpty() || ((passaggio == percorso.getLast().passaggio) && (percorso.getLast().tipoPassaggio.isArrivo())) || passaggio > percorso.getLast().passaggio)
            throw new IllegalArgumentException();

        DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
        if (dpl.orarioInterpolato) return false; //Gestire prima la modifica dell'interpolazione!


        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);

        if (editaOre) {
            io.permessi.checkPermessoLocalita(dpl.idLocalita);

            dpl.oraPartenza = ora;
            // Arrival is never left later than departure: it is pulled back to the new departure.
            if ((dpl.oraArrivo != null) && (dpl.oraPartenza < dpl.oraArrivo)) {
                dpl.oraArrivo = dpl.oraPartenza;
            }

            if (dpl.oraArrivo == null || dpl.tipoPassaggio.isTransito()) {
                dpl.oraArrivo = dpl.oraPartenza;
            }

            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);
        } else {
            if (dpl.oraPartenza != null) {
                // Same whole-train shift as for arrival, measured on this stop's departure.
                int deltaOut = ora - dpl.oraPartenza;

                for (DatiPercorsoLocalita dpl2 : percorso) {
                    io.permessi.checkPermessoLocalita(dpl2.idLocalita);

                    if (dpl2.oraArrivo != null)
                        dpl2.oraArrivo += deltaOut;

                    if (dpl2.oraPartenza != null)
                        dpl2.oraPartenza += deltaOut;
                }

            }
        }
        controllaPercorsoTreno(idTreno, percorso);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    @Override
    public boolean traslaOrario(IDTreno idTreno, int shift) throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile())
            throw new IllegalArgumentException();

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        for(DatiPercorsoLocalita dpl2:percorso) {
            if (dpl2.oraArrivo != null)
                dpl2.oraArrivo += shift;

            if (dpl2.oraPartenza != null)
                dpl2.oraPartenza += shift;
        }
        controllaPercorsoTreno(idTreno, percorso);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    @Override
    public boolean traslaOrari(Set<IDTreno> treni, int shift) throws VincoloOrarioException, PermessiException {
        // A timetable that cannot be edited gives false here, where the single-train methods
        // throw.
        if (!io.isEditabile()) return false;
        // A zero shift is a no-op, so no group is opened and no checks are made.
        if (shift == 0) return true;

        //Verifica se possibile slittare i treni
        for(IDTreno idTreno:treni) {
            if (idTreno == null || !idTreno.isTrenoSingolo())
                throw new IllegalArgumentException();
        }

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();

        for (IDTreno idTreno : treni) {
            io.permessi.checkPermessoTrenoLocalita(idTreno);
            io.azioniManager.backupTreno(idTreno);
            LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
            for (DatiPercorsoLocalita dpl2 : percorso) {
                if (dpl2.oraArrivo != null)
                    dpl2.oraArrivo += shift;

                if (dpl2.oraPartenza != null)
                    dpl2.oraPartenza += shift;
            }
            controllaPercorsoTreno(idTreno, percorso);

            io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
            try {
                // Rolling stock rotations are checked after each train moves; one failure rolls
                // back the whole group, including trains already shifted, and clears their caches.
                io.rotabili.verificaGiriMateriale(idTreno);
            } catch (VincoloOrarioException ex) {
                // The rollback undoes the group even when a caller opened it, so the caller's
                // earlier actions in that group are undone as well.
                io.azioniManager.rollbackGruppoAzioni();
                for(IDTreno idT:treni)
                    io.cache.invalidaCachePercorsiEPeriodicita(idT, null);
                throw ex;
            }
        }

        // Trains are marked modified only once all of them have passed the rotation check.
        for (IDTreno idTreno : treni) {
            io.treniModificati.add(idTreno);
            io.percorsiTreniModificati.add(idTreno);
        }
        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();

        return true;
    }

}
