package com.cymelia.motoreOrario.famiglie;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

public class FamiglieImpl implements Famiglie {

    private final InterfacciaOrarioImpl io;

    @Override
    public void setTDPUlt(int idFamiglia, int passaggio, Integer newTDP) throws PermessiException {
        if (!io.isEditabile())
            return;

        DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
        if (dft.allungamentiObbigatori && newTDP == null)
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        if (dfpl.datiFamigliaPercorsoArco == null)
            return;

        if (dft.allungamentiPercentualiAdd || dft.allungamentiPercentualiSupp)
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);

        DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
        int p = passaggio;
        int sommaUltOld = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null ? 0 : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
        while (dfplSucc.orarioInterpolato) {
            if (newTDP == null)
                dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = null;
            else {
                sommaUltOld += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null ? 0 : dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
                dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = 0;
            }

            dfplSucc = percorso.get(++p);
        }

        boolean ok = true;
        if (newTDP != null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null) {
            if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) {
                int newTDPs = newTDP;
                newTDPs += dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo + dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale + dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;

                int pp = passaggio;
                DatiFamigliaPercorsoLocalita d = percorso.get(pp);
                while (d.orarioInterpolato) {
                    newTDPs += d.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo + d.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale + d.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
                    d = percorso.get(++pp);
                }

                ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, newTDPs);
            }
            else {
                // keep the old sum within one day (86400 seconds)
                while (sommaUltOld >= 86400)
                    sommaUltOld -= 86400;

                int delta = newTDP - sommaUltOld;
                ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, Math.max(1, dfplSucc.oraArrivo - dfpl.oraPartenza + delta));
            }
        }

        if (ok) {
            dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = newTDP;
            fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), true);
            fixSupplementiSosta(idFamiglia, passaggio, true);

            io.famiglieModificate.add(idFamiglia);
            io.percorsiFamiglieModificate.add(idFamiglia);
            controllaPercorsoFamiglia(idFamiglia, percorso);

            io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

            if (!gruppoAzioniAperto)
                io.azioniManager.commitGruppoAzioni();
        }
        else {
            if (!gruppoAzioniAperto)
                io.azioniManager.rollbackGruppoAzioni();
        }
    }

    @Override
    public void eliminaPubblicatoFamiglie(Set<Integer> setFamiglie) throws PermessiException {
        if (!io.isEditabile())
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        for (Integer idFamiglia : setFamiglie) {
            io.permessi.checkPermessoFamiglia(idFamiglia);

            io.azioniManager.backupFamiglia(idFamiglia);
            for (DatiFamigliaPercorsoLocalita dpl : io.percorsoFamiglie.get(idFamiglia)) {
                io.permessi.checkPermessoLocalita(dpl.idLocalita);

                dpl.arrivoPubblicato = null;
                dpl.partenzaPubblicata = null;
            }

            io.famiglieModificate.add(idFamiglia);
            io.percorsiFamiglieModificate.add(idFamiglia);
            io.cache.invalidaCachePercorsi(null, idFamiglia);
        }

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setArrivoPubblicato(int idFamiglia, int passaggio, Integer oraArrivo) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        if (dfpl.tipoPassaggio.isTransito() && oraArrivo != null)
            return;

        if (Objects.equals(dfpl.arrivoPubblicato, oraArrivo))
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.arrivoPubblicato = oraArrivo;

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setPartenzaPubblicata(int idFamiglia, int passaggio, Integer oraPartenza) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        if (dfpl.tipoPassaggio.isTransito() && oraPartenza != null)
            return;

        if (Objects.equals(dfpl.partenzaPubblicata, oraPartenza))
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.partenzaPubblicata = oraPartenza;

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setAssimmetriaArrivo(int idFamiglia, int passaggio, int assimmetria) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.assimmetriaArrivo = assimmetria;
        if (!dfpl.tipoPassaggio.isFermata())
            dfpl.assimmetriaPartenza = assimmetria;

        while (passaggio < percorso.size() && percorso.get(passaggio).orarioInterpolato) {
            percorso.get(passaggio).assimmetriaPartenza = assimmetria;
            passaggio++;
        }

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setAssimmetriaPartenza(int idFamiglia, int passaggio, int assimmetria) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio > percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        io.permessi.checkPermessoFamiglia(idFamiglia);
        io.permessi.checkPermessoLocalita(dfpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.assimmetriaPartenza = assimmetria;
        if (!dfpl.tipoPassaggio.isFermata())
            dfpl.assimmetriaArrivo = assimmetria;

        while (passaggio < percorso.size() && percorso.get(passaggio).orarioInterpolato) {
            percorso.get(passaggio).assimmetriaArrivo = assimmetria;
            passaggio++;
        }

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setVelocitaImpostazione(int idFamiglia, int passaggio, Integer velocitaImpostazione) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazione(velocitaImpostazione);
        controllaPercorsoFamiglia(idFamiglia, percorso);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        resetRTCTimeAndFolder(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setVelocitaImpostazioneInversa(int idFamiglia, int passaggio, Integer velocitaImpostazione) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazioneInversa(velocitaImpostazione);
        controllaPercorsoFamiglia(idFamiglia, percorso);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        resetRTCTimeAndFolder(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setVelocitaMassima(int idFamiglia, int passaggio, Integer velocitaMassima) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setVelocitaMassima(velocitaMassima);
        controllaPercorsoFamiglia(idFamiglia, percorso);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        resetRTCTimeAndFolder(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setVelocitaMassimaInversa(int idFamiglia, int passaggio, Integer velocitaMassima) throws PermessiException {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (dfpl.orarioInterpolato)
            return;

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setVelocitaMassimaInversa(velocitaMassima);
        controllaPercorsoFamiglia(idFamiglia, percorso);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        resetRTCTimeAndFolder(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setServiceCode(int idFamiglia, int passaggio, String serviceCode) {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setServiceCode(serviceCode);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setServiceCodeInverso(int idFamiglia, int passaggio, String serviceCode) {
        if (!io.isEditabile())
            return;

        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
        if (percorso == null)
            return;

        if (passaggio < 1 || passaggio >= percorso.size())
            return;

        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupFamiglia(idFamiglia);
        dfpl.datiFamigliaPercorsoArco.setServiceCodeInverso(serviceCode);

        io.famiglieModificate.add(idFamiglia);
        io.percorsiFamiglieModificate.add(idFamiglia);
        io.cache.invalidaCachePercorsi(null, idFamiglia);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }
}
