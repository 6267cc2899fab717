/*
 * Saves one collection group of an InterfacciaOrarioImpl so that an action on it can be undone and
 * redone. The constructor records whether the group existed, whether its id was in the modified
 * set, and the group's data. restore writes that saved state back into the maps. undo first
 * captures the current state into statoDopo and then restores the saved one. redo replays
 * statoDopo, so it needs a prior undo.
 */
package com.cymelia.motoreOrario.undo;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiGruppoCollezioni;

import java.util.HashSet;
import java.util.Set;

public class SalvataggioAzioneGruppoCollezioni implements SalvataggioAzione {
    /**
     * State at the time of the undo, put back by redo.
     */
    private SalvataggioAzioneGruppoCollezioni statoDopo;
    private InterfacciaOrarioImpl io;
    private int idGruppoCollezioni;
    private boolean nuovo;
    private boolean modificato;
    private DatiGruppoCollezioni datiGruppoCollezioni;

    SalvataggioAzioneGruppoCollezioni(InterfacciaOrarioImpl io, int idGruppoCollezioni) {
        this.io = io;
        this.idGruppoCollezioni = idGruppoCollezioni;
        // An id missing from the map means the action creates the group, so restoring this state
        // must delete it again.
        if (!io.mapGruppiCollezioni.containsKey(idGruppoCollezioni)) {
            nuovo = true;
            return;
        }
        nuovo = false;
        modificato = io.gruppiCollezioniModificati.contains(idGruppoCollezioni);
        datiGruppoCollezioni = new DatiGruppoCollezioni(io.mapGruppiCollezioni.get(idGruppoCollezioni));
    }

    @Override
    public void restore() {
        // A group that did not exist leaves nothing to put back: its id is cleared from the
        // modified set and its entry is dropped.
        if (nuovo) {
            io.gruppiCollezioniModificati.remove(idGruppoCollezioni);
            io.mapGruppiCollezioni.remove(idGruppoCollezioni);
            return;
        }
        // The id is added or removed so the modified flag ends up exactly as it was when the state
        // was saved.
        if (modificato) {
            io.gruppiCollezioniModificati.add(idGruppoCollezioni);
        } else {
            io.gruppiCollezioniModificati.remove(idGruppoCollezioni);
        }
        io.mapGruppiCollezioni.put(idGruppoCollezioni, datiGruppoCollezioni);
    }

    @Override
    public void undo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate) {
        // The caller's set gathers every group id touched by undo or redo.
        gruppiCollezioniModificati.add(idGruppoCollezioni);
        // The current state must be captured before restore runs, or statoDopo would hold the
        // restored state and redo would change nothing.
        statoDopo = new SalvataggioAzioneGruppoCollezioni(io, idGruppoCollezioni);
        restore();
    }

    @Override
    public void redo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate,Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate) {
        gruppiCollezioniModificati.add(idGruppoCollezioni);
        statoDopo.restore();
    }
    
}
