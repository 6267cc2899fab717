/*
 * Snapshots one collection so it can be put back. The constructor copies its data and its modified
 * flag, or marks it new if it does not exist yet. restore writes that state back, or deletes a new
 * collection. undo first saves the current state in statoDopo and then restores, and redo restores
 * statoDopo, so redo needs a prior undo on the same object.
 */
package com.cymelia.motoreOrario.undo;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;

import java.util.HashSet;
import java.util.Set;

/**
 * Mantiene un backup della collezione idCollezione, usato per eventualmente
 * annullare le operazioni solo su di essa.
 */
public class SalvataggioAzioneCollezione implements SalvataggioAzione
{
    /**
     * State at the time of the undo, put back by redo.
     */
    private SalvataggioAzioneCollezione statoDopo;
    private InterfacciaOrarioImpl io;
    private int idCollezione;
    private boolean nuovo;
    private boolean modificato;
    private DatiCollezione datiCollezione;

    SalvataggioAzioneCollezione(InterfacciaOrarioImpl io, int idCollezione)
    {
        this.io = io;
        this.idCollezione = idCollezione;
        // A missing id means the group creates the collection, so restoring it means removing it
        // again.
        if (!io.mapCollezioni.containsKey(idCollezione)) // se non esiste la collezione -> nuova da rimuovere
        {
            nuovo = true;
            return;
        }
        nuovo = false;
        // The modified flag is saved too, so restore also brings back whether the collection
        // counts as changed.
        modificato = io.collezioniModificate.contains(idCollezione);
        datiCollezione = new DatiCollezione(io.mapCollezioni.get(idCollezione));
    }

    @Override
    public void restore()
    {
        if (nuovo)
        {
            io.collezioniModificate.remove(idCollezione);
            io.mapCollezioni.remove(idCollezione);
            return;
        }
        if (modificato)
            io.collezioniModificate.add(idCollezione);
        else
            io.collezioniModificate.remove(idCollezione);
        io.mapCollezioni.put(idCollezione, datiCollezione);
    }

    @Override
    public void undo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate)
    {
        collezioniModificate.add(idCollezione);
        // Taken before restore, so it holds the state that the undo is about to discard.
        statoDopo = new SalvataggioAzioneCollezione(io, idCollezione);
        restore();
    }

    @Override
    public void redo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate)
    {
        collezioniModificate.add(idCollezione);
        statoDopo.restore();
    }
    
}
