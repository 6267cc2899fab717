/*
 * Saves one service periodicity of an InterfacciaOrarioImpl for undo and redo, together with the
 * national holidays when the periodicity depends on them. The constructor records whether the
 * periodicity existed and whether it was marked modified. It also keeps its data and, if any code
 * has an offset, a copy of every holiday. restore puts all of these back. undo captures the
 * current state into statoDopo before restoring, and redo replays statoDopo.
 */
package com.cymelia.motoreOrario.undo;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaServizio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SalvataggioAzionePeriodicita implements SalvataggioAzione {
    /**
     * State at the time of the undo, put back by redo.
     */
    private SalvataggioAzionePeriodicita statoDopo;
    private InterfacciaOrarioImpl io;
    private int idPeriodicita;
    private boolean nuovo;
    private boolean modificato;
    private DatiPeriodicitaServizio datiPeriodicitaServizio;
    private HashMap<Integer,DatiFestivitaNazionali> mapFestivitaNazionali; 

    SalvataggioAzionePeriodicita(InterfacciaOrarioImpl io, int idPeriodicita) {
        this.io = io;
        this.idPeriodicita = idPeriodicita;
        if (!io.mapPeriodicitaServizi.containsKey(idPeriodicita)) {
            nuovo = true;
            return;
        }
        nuovo = false;
        modificato = io.periodicitaModificate.contains(idPeriodicita);
        datiPeriodicitaServizio = new DatiPeriodicitaServizio(io.mapPeriodicitaServizi.get(idPeriodicita),io);
        // le festività nazionali vanno salvate solo se qualche codice usa un offset
        boolean backupFestivi=false;
        // Any single code with a non-null offset turns the flag on. For example, with three codes
        // where only the second has an offset, backupFestivi is true.
        for (DatiPeriodicitaCodice dpc : datiPeriodicitaServizio.periodicitaCodici) 
        {
            backupFestivi|=dpc.offsetPeriodicita!=null;
        }
        if (backupFestivi) 
        {
            mapFestivitaNazionali = new HashMap<>();
            // The copy is keyed by each holiday's data field and holds new DatiFestivitaNazionali
            // objects built from the live entries.
            for (DatiFestivitaNazionali dfn:io.mapFestivitaNazionali.values()) 
            {
                mapFestivitaNazionali.put(dfn.data, new DatiFestivitaNazionali(dfn));
            }
        }
    }

    @Override
    public void restore() {
        // A new periodicity is only removed. The holiday map is left as it is because nothing was
        // saved for it.
        if (nuovo) {
            io.periodicitaModificate.remove(idPeriodicita);
            io.mapPeriodicitaServizi.remove(idPeriodicita);
            return;
        }
        if (modificato) {
            io.periodicitaModificate.add(idPeriodicita);
        } else {
            io.periodicitaModificate.remove(idPeriodicita);
        }
        io.mapPeriodicitaServizi.put(idPeriodicita, datiPeriodicitaServizio);
        // When no code had an offset, mapFestivitaNazionali stays null and the live holiday map is
        // not replaced.
        if (mapFestivitaNazionali!=null) 
        {
            io.mapFestivitaNazionali=mapFestivitaNazionali;
        }
    }

    @Override
    public void undo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate) {
        // The caller's set gathers the ids of the periodicities touched.
        periodicitaModificate.add(idPeriodicita);
        // The snapshot is taken before restore so that redo can bring back the state that existed
        // before this undo.
        statoDopo = new SalvataggioAzionePeriodicita(io, idPeriodicita);
        restore();
    }

    @Override
    public void redo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate) {
        periodicitaModificate.add(idPeriodicita);
        statoDopo.restore();
    }
    
}
