package com.cymelia.motoreOrario.undo;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashSet;
import java.util.Set;

/**
 * Interfaccia per una classe che mantiene i dati di salvataggio per una certa
 * operazione effettuata con AzioniManager.
 */
public interface SalvataggioAzione
{
    /**
     * Puts the entity back to its snapshot, removing it if it did not exist when the snapshot was
     * taken.
     */
    public void restore();

    /**
     * Like restore, but first adds the ids of the affected entities to the given sets for cache
     * invalidation.
     */
    public void undo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate);

    public void redo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate);
}
