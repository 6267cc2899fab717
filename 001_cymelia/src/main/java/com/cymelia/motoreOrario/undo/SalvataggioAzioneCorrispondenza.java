/*
 * Snapshots one connection: its data, its manoeuvres and its modified flag, or the fact that it
 * did not exist yet. restore writes the saved state back and keeps the per-train index
 * cacheMapGiriTreniTreno in step, unlinking the trains of the replaced data and linking the saved
 * ones. undo saves the current state in statoDopo, reports the connection id and the trains and
 * families of both states, and then restores. redo reports the same ids and restores statoDopo.
 */
package com.cymelia.motoreOrario.undo;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.HashSet;
import java.util.Set;

public class SalvataggioAzioneCorrispondenza implements SalvataggioAzione
{
    private final InterfacciaOrarioImpl io;
    private int idCorrispondenza;
    private boolean nuovo;
    private boolean modificato;
    private DatiTrenoCorrispondente datiTrenoCorrispondente;
    /**
     * A new set holding a new DatiManovra built from each entry, or null when the connection had
     * no manoeuvres.
     */
    private HashSet<DatiManovra> manovre;
    /**
     * State at the time of the undo, put back by redo.
     */
    private SalvataggioAzioneCorrispondenza statoDopo;

    SalvataggioAzioneCorrispondenza(InterfacciaOrarioImpl io, int idCorrispondenza)
    {
        this.io = io;
        this.idCorrispondenza = idCorrispondenza;
        if (!io.mapGiriTreni.containsKey(idCorrispondenza)) // se non esiste la corrispondenza -> nuova da rimuovere
        {
            nuovo = true;
            return;
        }
        nuovo = false;
        modificato = io.corrispondenzeModificate.contains(idCorrispondenza);
        datiTrenoCorrispondente = new DatiTrenoCorrispondente(io.mapGiriTreni.get(idCorrispondenza));
        // Manoeuvres are copied only when present; otherwise manovre stays null and restore removes
        // any manoeuvres of the connection from mapManovre.
        if (io.mapManovre.containsKey(idCorrispondenza))
        {
            manovre = new HashSet<>();
            for (DatiManovra dmOld : io.mapManovre.get(idCorrispondenza))
            {
                manovre.add(new DatiManovra(dmOld));
            }
        }
    }

    @Override
    public void restore()
    {
        if (nuovo)
        {
            io.corrispondenzeModificate.remove(idCorrispondenza);
            // Removing a new connection also drops its id from the index set of every train it
            // links, found from the removed data itself.
            DatiTrenoCorrispondente dtcRimosso = io.mapGiriTreni.remove(idCorrispondenza);
            io.mapManovre.remove(idCorrispondenza);
            if (dtcRimosso != null) for (IDTreno idT : dtcRimosso.getTreni())
            {
                HashSet<Integer> setC = io.cacheMapGiriTreniTreno.get(idT);
                setC.remove(dtcRimosso.getIDCorrispondenza());
            }
            return;
        }
        if (modificato)
            io.corrispondenzeModificate.add(idCorrispondenza);
        else
            io.corrispondenzeModificate.remove(idCorrispondenza);
        // put returns the data being replaced, whose trains lose the link first; the saved trains
        // are linked afterwards, so a train in both keeps the id. Example: replacing trains {A,B}
        // with saved {B,C} removes the id from A and B, then adds it to B and C, leaving it on B
        // and C only.
        DatiTrenoCorrispondente dtcPrecedente = io.mapGiriTreni.put(idCorrispondenza, datiTrenoCorrispondente);
        if (dtcPrecedente != null) for (IDTreno idT : dtcPrecedente.getTreni())
        {
            HashSet<Integer> setC = io.cacheMapGiriTreniTreno.get(idT);
            setC.remove(idCorrispondenza);
        }
        for (IDTreno idT : datiTrenoCorrispondente.getTreni())
            io.cacheMapGiriTreniTreno.computeIfAbsent(idT, k -> new HashSet<>()).add(idCorrispondenza);
        // When no manoeuvres were saved, any manoeuvres added during the group are removed.
        if (manovre != null)
            io.mapManovre.put(idCorrispondenza, manovre);
        else
            io.mapManovre.remove(idCorrispondenza);
    }

    @Override
    public void undo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate)
    {
        // The snapshot of the current state comes first, so statoDopo holds the links being
        // discarded; reporting both states covers trains that gain the connection and trains that
        // lose it.
        statoDopo = new SalvataggioAzioneCorrispondenza(io, idCorrispondenza);
        registraModifiche(treniModificati, famiglieModificate, corrispondenzeModificate);
        statoDopo.registraModifiche(treniModificati, famiglieModificate, corrispondenzeModificate);
        restore();
    }

    /**
     * Adds the trains and families of the saved connection, and the connection, to the given sets.
     */
    private void registraModifiche(Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate)
    {
        // A new connection has no saved data, so only its id is reported.
        if (!nuovo)
        {
            for (TrenoPassaggioCorrispondenza tp : datiTrenoCorrispondente.idTreniInArrivo)
            {
                // Single trains are reported by train id and family trains by family id, in the
                // same way backupCorrispondenza backs them up.
                if (tp.getIDTreno().isTrenoSingolo())
                    treniModificati.add(tp.getIDTreno());
                else
                    famiglieModificate.add(tp.getIDTreno().getIDFamiglia());
            }
            for (TrenoPassaggioCorrispondenza tp : datiTrenoCorrispondente.idTreniInPartenza)
            {
                if (tp.getIDTreno().isTrenoSingolo())
                    treniModificati.add(tp.getIDTreno());
                else
                    famiglieModificate.add(tp.getIDTreno().getIDFamiglia());
            }
        }
        corrispondenzeModificate.add(idCorrispondenza);
    }

    @Override
    public void redo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate)
    {
        // Both the trains linked before and after the undo are reported.
        registraModifiche(treniModificati, famiglieModificate, corrispondenzeModificate);
        statoDopo.registraModifiche(treniModificati, famiglieModificate, corrispondenzeModificate);
        statoDopo.restore();
    }

}
