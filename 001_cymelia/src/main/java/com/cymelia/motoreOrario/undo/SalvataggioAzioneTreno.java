/*
 * Saves one single train of an InterfacciaOrarioImpl for undo and redo. The constructor refuses
 * any IDTreno that is not a single train. It records whether the train existed and its three
 * flags: to delete, modified and route modified. It also keeps its data and a list of copies of
 * its periodicities. restore writes all of these back, or erases every trace of a train that did
 * not exist. undo captures the current state into statoDopo before restoring, and redo replays
 * statoDopo.
 */
package com.cymelia.motoreOrario.undo;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class SalvataggioAzioneTreno implements SalvataggioAzione {
    /**
     * State at the time of the undo, put back by redo.
     */
    private SalvataggioAzioneTreno statoDopo;
    private InterfacciaOrarioImpl io;
    private IDTreno idTreno;
    private boolean nuovo;
    private boolean daEliminare;
    private boolean modificato;
    private boolean percorsoModificato;
    private DatiTrenoSingolo datiTreno;
    private LinkedList<DatiPeriodicitaTreno> ldpt;

    SalvataggioAzioneTreno(InterfacciaOrarioImpl io, IDTreno idTreno) {
        // This check comes first, so an invalid id throws IllegalArgumentException before any
        // field is set.
        if (!idTreno.isTrenoSingolo()) {
            throw new IllegalArgumentException("Solo treni singoli qui!");
        }
        this.io = io;
        this.idTreno = idTreno;
        if (!io.mapTreni.containsKey(idTreno)) {
            nuovo = true;
            return;
        }
        nuovo = false;
        daEliminare = io.treniDaEliminare.contains(idTreno);
        modificato = io.treniModificati.contains(idTreno);
        percorsoModificato = io.percorsiTreniModificati.contains(idTreno);
        // The cast requires the map entry of a single train to be a DatiTrenoSingolo.
        datiTreno = new DatiTrenoSingolo((DatiTrenoSingolo)io.mapTreni.get(idTreno));
        ldpt = new LinkedList<>();
        // An existing train must have an entry in mapPeriodicitaTreni, since the loop walks the
        // list returned for it.
        for (DatiPeriodicitaTreno dpt : io.mapPeriodicitaTreni.get(idTreno)) {
            ldpt.add(new DatiPeriodicitaTreno(dpt));
        }
    }

    @Override
    public void restore() {
        // A train created by the action is removed from all three flag sets and from both maps.
        if (nuovo) {
            io.treniDaEliminare.remove(idTreno);
            io.treniModificati.remove(idTreno);
            io.percorsiTreniModificati.remove(idTreno);
            io.mapTreni.remove(idTreno);
            io.mapPeriodicitaTreni.remove(idTreno);
            return;
        }

        // Each flag is set back independently by adding or removing the id, so the three sets
        // match the saved state.
        if (daEliminare) {
            io.treniDaEliminare.add(idTreno);
        } else {
            io.treniDaEliminare.remove(idTreno);
        }
        if (modificato) {
            io.treniModificati.add(idTreno);
        } else {
            io.treniModificati.remove(idTreno);
        }
        if (percorsoModificato) {
            io.percorsiTreniModificati.add(idTreno);
        } else {
            io.percorsiTreniModificati.remove(idTreno);
        }
        io.mapTreni.put(idTreno, datiTreno);
        io.mapPeriodicitaTreni.put(idTreno, ldpt);
    }

    @Override
    public void undo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate) {
        // The caller's set gathers the ids of the trains touched.
        treniModificati.add(idTreno);
        // The snapshot must come before restore, or redo would reapply the restored state.
        statoDopo = new SalvataggioAzioneTreno(io, idTreno);
        restore();
    }

    @Override
    public void redo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate) {
        treniModificati.add(idTreno);
        statoDopo.restore();
    }

    public IDTreno getIdTreno() {
        return idTreno;
    }
    
    
}
