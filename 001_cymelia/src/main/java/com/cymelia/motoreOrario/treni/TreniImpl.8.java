package com.cymelia.motoreOrario.treni;

import com.google.common.base.Preconditions;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

public class TreniImpl implements Treni {

    private final InterfacciaOrarioImpl io;
    private static final Color COLORE_TRENI_DEFAULT = Color.BLACK;

    /**
     * Splits the dwell time at a stop into minimum, additional and supplementary parts. Returns
     * true only when the train is missing or not a single train; passaggio is 1-based.
     */
    private boolean fixSupplementiSosta(IDTreno idTreno, int passaggio, boolean bloccaTDS) {

        if (idTreno == null) {
            return true;
        }

        if (!idTreno.isTrenoSingolo()) {
            return true;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        // A point that is not a stop keeps no dwell components, so all three are cleared.
        if (!dpl.tipoPassaggio.isFermata()) {
            dpl.tempoDiSostaMinimo = null;
            dpl.tempoDiSostaAddizionale = null;
            dpl.tempoDiSostaSupplementare = null;
            return false;
        }

        if (bloccaTDS) {

            if (dpl.tempoDiSostaMinimo == null || dpl.tempoDiSostaAddizionale == null || dpl.tempoDiSostaSupplementare == null) {
                return false;
            }

            // The dwell time beyond the minimum is first given to the additional time and the rest
            // to the supplementary one: e.g. dwell 5, minimo 2, addizionale 2 gives supplementare
            // 1; dwell 3 gives addizionale 1 and supplementare 0.
            int tds = dpl.oraPartenza - dpl.oraArrivo;

            //sottraggo il minimo
            tds -= dpl.tempoDiSostaMinimo;

            if (tds >= 0) {
                if (tds > dpl.tempoDiSostaAddizionale) {
                    dpl.tempoDiSostaSupplementare = tds - dpl.tempoDiSostaAddizionale;
                } else {
                    dpl.tempoDiSostaSupplementare = 0;
                    dpl.tempoDiSostaAddizionale  = tds;
                }
            } else {
                dpl.tempoDiSostaAddizionale = 0;
                dpl.tempoDiSostaSupplementare = tds; //negativo
            }

        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        return false;
    }

    /**
     * Fissa i supplementi in un dato punto di un percorso con alcuni vincoli:
     * <ul>
     * <li>devono essere tutti specificati, perché non è possibile crearne uno dall'altro;</li>
     * <li>bisogna che combacino con il minimo tra due punti del percorso;</li>
     * <li>bisogna che combacino con il tempo di percorrenza del treno.</li>
     * </ul>
     * 
     * @param idTreno ID del treno su cui operare
     * @param passaggio  l'indice del passaggio su cui operare
     * @param bloccaTDP  mantiene il tempo di percorrenza e ricalcola il supplemento; altrimenti sposta gli orari successivi
     * @return  <em>true</em> se l'azione non è stata completata a causa dell'assenza di valori, <em>false</em> altrimenti
     */
    private boolean fixSupplementiPercorrenza(IDTreno idTreno, int passaggio, boolean bloccaTDP) {

        if (idTreno == null) {
            return true;
        }

        if (!idTreno.isTrenoSingolo()) {
            return true;
        }

        final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        if (dpl.datiPercorsoArco == null) {
            return true;
        }

        if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo != null
                && dpl.datiPercorsoArco.tempoPercorrenzaAddizionale != null
                && dpl.datiPercorsoArco.tempoPercorrenzaSupplementare != null
                && dpl.datiPercorsoArco.tempoPercorrenzaUlteriore != null) {

            int sommaMinimi = dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
            int sommaAddizionali = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
            int sommaSupplementari = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
            int sommaUlteriori = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;

            DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
            int p = passaggio;

            // Interpolated points have no times of their own, so their arc values are folded into
            // this arc and zeroed there; the loop stops at the first non-interpolated point, which
            // supplies the arrival time used below.
            while (dplSucc.orarioInterpolato) {
                sommaMinimi += dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo;
                sommaAddizionali += dplSucc.datiPercorsoArco.tempoPercorrenzaAddizionale;
                sommaSupplementari += dplSucc.datiPercorsoArco.tempoPercorrenzaSupplementare;
                sommaUlteriori += dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore;

                dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo = 0;
                dplSucc.datiPercorsoArco.tempoPercorrenzaAddizionale = 0;
                dplSucc.datiPercorsoArco.tempoPercorrenzaSupplementare = 0;
                dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore = 0;
                p++;

                dplSucc = percorso.get(p);
            }

            dpl.datiPercorsoArco.tempoPercorrenzaMinimo = sommaMinimi;
            dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = sommaAddizionali;
            dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = sommaSupplementari;
            dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = sommaUlteriori;

            if (bloccaTDP) {

                // With the time locked, the supplement absorbs the difference: e.g. departure 600,
                // next arrival 760, sums minimo 120, addizionale 10, ulteriore 5 give
                // supplementare 160 - 120 - 10 - 5 = 25, which may come out negative.
                int tdp = (dplSucc.oraArrivo - dpl.oraPartenza);
                dpl.datiPercorsoArco.tempoPercorrenzaSupplementare =
                        tdp - sommaMinimi - sommaAddizionali - sommaUlteriori;

            } else {

                // With the time not locked, the stored supplements win and every later time is
                // shifted: e.g. old travel time 160 and sums totalling 150 give delta 10, so later
                // times move 10 earlier.
                int tdpOld = (dplSucc.oraArrivo - dpl.oraPartenza);

                int tdpNew = sommaMinimi + sommaAddizionali + sommaSupplementari + sommaUlteriori;

                int delta = tdpOld - tdpNew;

                //cambio tutti gli orari (non solo quelli interpolati) perche' non mi pare
                //una necessita' trovarmi due o piu' fermate incastrate con gli stessi orari

                if (delta != 0) {

                    //parto da passaggio perche' da li in poi i tempi successivi cambiano
                    for (int p1 = passaggio + 1; p1 <= percorso.size(); p1++) {

                        dpl = percorso.get(p1 - 1);

                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo -= delta;
                        }

                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza -= delta;
                        }
                    }
                }
            }
        } else {

            // When any component is missing here, the same component is nulled on the following
            // interpolated arcs, so no partial sum is left behind; the other components keep their
            // values.
            if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo == null) {

                DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
                int p = passaggio;

                while (dplSucc.orarioInterpolato) {

                    dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo = null;
                    p++;
                    dplSucc = percorso.get(p);
                }
            }

            if (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null) {

                DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
                int p = passaggio;

                while (dplSucc.orarioInterpolato) {

                    dplSucc.datiPercorsoArco.tempoPercorrenzaAddizionale = null;
                    p++;
                    dplSucc = percorso.get(p);
                }
            }

            if (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null) {

                DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
                int p = passaggio;

                while (dplSucc.orarioInterpolato) {

                    dplSucc.datiPercorsoArco.tempoPercorrenzaSupplementare = null;
                    p++;
                    dplSucc = percorso.get(p);
                }
            }

            if (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null) {

                DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
                int p = passaggio;

                while (dplSucc.orarioInterpolato) {

                    dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore = null;
                    p++;
                    dplSucc = percorso.get(p);
                }
            }
        }

        // Runs on both branches, so interpolated times are recalculated from the values just
        // written.
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true, false);

        return false;
    }

    @Override
    public void eliminaPubblicatoTreni(Set<IDTreno> setTreni) throws PermessiException {

        if (!io.isEditabile()) {
            return;
        }

        // An action group opened here is committed here; one already opened by the caller is
        // joined and left for the caller to commit, so nested calls undo as one step.
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        for (IDTreno idTreno : setTreni) {

            // Permissions are checked train by train and point by point while changes go on, so a
            // PermessiException can leave earlier trains already cleared, each backed up
            // beforehand.
            io.permessi.checkPermessoTreno(idTreno);
            io.azioniManager.backupTreno(idTreno);

            for (DatiPercorsoLocalita dpl : io.mapTreni.get(idTreno).getPercorsoTreno()) {

                io.permessi.checkPermessoLocalita(dpl.idLocalita);
                dpl.arrivoPubblicato = null;
                dpl.partenzaPubblicata = null;
            }

            io.treniModificati.add(idTreno);
            io.percorsiTreniModificati.add(idTreno);
            //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
            io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        }

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    @Override
    public void setArrivoPubblicato(IDTreno idTreno, int passaggio, Integer oraArrivo) throws PermessiException {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        // passaggio is 1-based and may reach the last point, since published times belong to
        // points.
        if (passaggio < 1 || passaggio > percorso.size()) {
            return;
        }

        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        // A transit can only have its published arrival cleared, never set.
        if (dpl.tipoPassaggio.isTransito() && oraArrivo != null) {
            return;
        }

        // An unchanged value returns before the permission checks and the backup, so no empty undo
        // step is recorded.
        if (Objects.equals(dpl.arrivoPubblicato, oraArrivo)) {
            return;
        }

        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.arrivoPubblicato = oraArrivo;
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    @Override
    public void setPartenzaPubblicata(IDTreno idTreno, int passaggio, Integer oraPartenza) throws PermessiException {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        if (passaggio < 1 || passaggio > percorso.size()) {
            return;
        }

        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        if (dpl.tipoPassaggio.isTransito() && oraPartenza != null) {
            return;
        }

        if (Objects.equals(dpl.partenzaPubblicata, oraPartenza)) { //TODO VEDERE SE PUO ESSERE GESTITO ANCHE PRIMA
            return;
        }

        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.partenzaPubblicata = oraPartenza;
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    @Override
    public void setVelocitaImpostazione(IDTreno idTreno, int passaggio, Integer velocitaImpostazione) throws PermessiException {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        // Upper bound is exclusive: speeds belong to the arc leaving a point, and the last point
        // has none.
        if (passaggio < 1 || passaggio >= percorso.size()) {
            return;
        }

        final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.datiPercorsoArco.setVelocitaImpostazione(velocitaImpostazione);

        // Speed changes alter the running of the path, so the path is checked again and the
        // derived data reset before the caches are invalidated.
        controllaPercorsoTreno(idTreno, percorso);
        resetRTCTimeAndFolder(idTreno);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    @Override
    public void setVelocitaMassima(IDTreno idTreno, int passaggio, Integer velocitaMassima) throws PermessiException {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        if (passaggio < 1 || passaggio >= percorso.size()) {
            return;
        }

        final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.datiPercorsoArco.setVelocitaMassima(velocitaMassima);

        controllaPercorsoTreno(idTreno, percorso);
        resetRTCTimeAndFolder(idTreno);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    @Override
    public void setServiceCode(IDTreno idTreno, int passaggio, String serviceCode) {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        if (passaggio < 1 || passaggio >= percorso.size()) {
            return;
        }

        final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        // Unlike the speed setters, the caches are not invalidated here.
        dpl.datiPercorsoArco.setServiceCode(serviceCode);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    @Override
    public String getNumeroTrenoFamiglia(IDTreno idTreno) {

        if (idTreno.isTrenoSingolo()) {
            return null;
        }

        final DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);

        return dtf.numeroTreno;
    }

    @Override
    public String getNumeroTreno(IDTreno idTreno) {

        return getNumeroTreno(idTreno, 1);
    }

    @Override
    public Color getColoreTreno(IDTreno idTreno) {

        return getColoreTreno(idTreno, true);
    }

    @Override
    public IDTreno getIDTrenoDB(IDTreno idTreno) {

        return idTreno;
    }

    @Override
    public Color getColoreTreno(IDTreno idTreno, boolean coloreDellaFamiglia) {

        if (idTreno == null) {
            return null;
        }

        DatiTreno dt = io.mapTreni.get(idTreno);

        if (dt == null) {
            return null;
        }

        return dt.getColor(coloreDellaFamiglia);
    }

    @Override
    public Color getColoreTreno(IDTreno idTreno, SelezioneColoreTrenoEnum selezioneColoreTreno) {

        Preconditions.checkNotNull(idTreno);
        Preconditions.checkNotNull(selezioneColoreTreno);

        switch (selezioneColoreTreno) {
            case DA_TRENO:
                Color coloreTreno = getColoreTreno(idTreno, true);
                // A train with no colour of its own, no category or no operator falls back to
                // black.
                return coloreTreno == null ? COLORE_TRENI_DEFAULT : coloreTreno;
            case DA_CATEGORIA:
                Integer idCategoria = getCategoriaTreno(idTreno);
                if (idCategoria == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                return io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria).getColore();
            case DA_TOC:
                Integer idGestore = getGestoreTreno(idTreno);
                if (idGestore == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                return io.getDatiComuni().getGestori().getGestoreDaID(idGestore).getColore();
            default:
                return COLORE_TRENI_DEFAULT;
        }
    }

    @Override
    public String getNumeroTreno(IDTreno idTreno, int passaggio) {

        if (idTreno == null) {
            return null;
        }

        if (idTreno.isTrenoSingolo()) {

            DatiTrenoSingolo dt = (DatiTrenoSingolo) io.mapTreni.get(idTreno);

            if (dt == null) {
                return null;
            }

            // A single train with no number changes has no number at all.
            if (dt.cambiNumero.isEmpty()) {
                return null;
            }

            String numeroPrecedente = dt.cambiNumero.getFirst().numero;

            // cambiNumero is read in order of daPassaggio: the number in force is the last change
            // whose start is at or before passaggio; a passaggio before the first change still
            // gets the first number.
            for (DatiCambioNumero dcn : dt.cambiNumero) {

                if (dcn.daPassaggio > passaggio) {
                    return numeroPrecedente;
                }

                numeroPrecedente = dcn.numero;
            }

            return numeroPrecedente;

        }

        DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);

        if (dtf == null) {
            return null;
        }

        return getNumeroTreno(idTreno, dtf);
    }

    /**
     * Ritorna il numero di un treno di famiglia. Se sono presenti dei numeri
     * specifici per il treno (e non per la famiglia) questo treno verrà
     * associato a quel numero; in caso contrario al numero calcolato dalla
     * famiglia. Un numero specifico uguale a quello calcolato viene rimosso.
     *
     * @param idTreno ID del treno
     * @param dtf Treno di cui si vuole trovare il numero; se <em>null</em>
     * viene ritornato <em>null</em>
     *
     * @return Il numero del treno o null se il numero non è disponibile
     */
    public String getNumeroTreno(IDTreno idTreno, DatiTrenoFamiglia dtf) {

        if (dtf == null) {
            return null;
        }

        String numero = getNumeroTrenoDefault(dtf);

        if (dtf.numeroTreno != null) {

            // A specific number equal to the computed one is dropped and the train and family are
            // marked modified, so this getter can change data.
            if (dtf.numeroTreno.trim().equals(numero)) {

                dtf.numeroTreno = null;

                io.treniModificati.add(idTreno);
                io.famiglieModificate.add(dtf.idFamiglia);

                return numero;
            }

            return dtf.numeroTreno;
        }

        return numero;
    }

    @Override
    public String getSuffissoTrenoFamiglia(IDTreno idTreno) {

        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null; //cancellato
        }

        if (dt instanceof DatiTrenoFamiglia) {
            return getSuffissoTrenoFamiglia((DatiTrenoFamiglia) dt);
        }

        return null;
    }

    private String getSuffissoTrenoFamiglia(DatiTrenoFamiglia dtf) {

        if (dtf.progressivaTrenoFamigliaSimmetrico == null) {
            // Suffixes count from 1: progressive 0 gives "A1", symmetric progressive 2 gives "R3".
            return "A" + (dtf.progressivaTrenoFamiglia + 1);
        }

        return "R" + (dtf.progressivaTrenoFamigliaSimmetrico + 1);
    }

    @Override
    public String getNumeroTrenoDefault(IDTreno idTreno) {

        if (idTreno.isTrenoSingolo()) {
            return null;
        }

        final DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);

        return getNumeroTrenoDefault(dtf);
    }

    private String getNumeroTrenoDefault(DatiTrenoFamiglia dtf) {

        final DatiFamigliaTreni dft = io.mapFamiglie.get(dtf.idFamiglia);

        // Without all three numbering fields the number falls back to description plus suffix.
        if (dft.numeroPrimoTreno == null || dft.shiftSimmetrico == null || dft.stepSomma == null) {
            return dft.descrizione + "." + getSuffissoTrenoFamiglia(dtf);
        } else {

            int numeroTreno = dft.numeroPrimoTreno;

            if (dtf.progressivaTrenoFamiglia != null) {
                // e.g. numeroPrimoTreno 1000, stepSomma 2: progressive 3 gives 1006; symmetric
                // progressive 3 with shiftSimmetrico 1 gives 1007.
                numeroTreno += dtf.progressivaTrenoFamiglia * dft.stepSomma;
            } else {
                numeroTreno += dft.shiftSimmetrico + dtf.progressivaTrenoFamigliaSimmetrico * dft.stepSomma;
            }

            return Integer.toString(numeroTreno);
        }
    }
}
