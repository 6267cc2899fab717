/*
 * Records undoable groups of timetable edits. Between iniziaGruppoAzioni and commitGruppoAzioni,
 * each backup call snapshots an entity the first time its id is seen, and those snapshots form one
 * group. Committed groups go on an undo stack; undo pops a group, restores its snapshots and moves
 * it to the redo stack, and redo does the reverse, both invalidating the caches of the touched
 * ids. The id sets shared by the backup methods stop a second snapshot of an id within a group and
 * also collect the ids reported to the timetable on commit. Only the constructor thread opens,
 * snapshots, commits, rolls back, undoes or redoes; other threads only record ids and notify on
 * commit.
 */
package com.cymelia.motoreOrario.undo;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Date un'interfaccia all'orario, consente di salvare le azioni che
 * vengono fatte e di revocarle.
 * I backup vengono registrati e annullati solo dal thread principale (ovvero
 * quello passato come threadCostruttore); dagli altri thread le chiamate
 * registrano soltanto gli elementi modificati.
 */
public class AzioniManagerImpl implements AzioniManager
{
    /**
     * Timetable whose maps the snapshots read and write, and whose caches and change notification
     * are driven from here.
     */
    private final InterfacciaOrarioImpl io;
    /**
     * Calls from any other thread skip the snapshot and stack work in every method except
     * svuotaCoda.
     */
    private final Thread threadCostruttore;
    /**
     * Committed groups, most recent on top; undo pops from here and redo pushes back here.
     */
    private final Stack<LinkedList<SalvataggioAzione>> codaAzioni;
    /**
     * Groups taken back by undo, most recent on top; redo applies them again. A new committed
     * group clears it.
     */
    private final Stack<LinkedList<SalvataggioAzione>> codaRedo = new Stack<>();
    /**
     * Snapshots of the open group in the order they were taken; null means no group is open, and
     * the methods use that to tell the two states apart.
     */
    private LinkedList<SalvataggioAzione> azioniInCorso;
    /**
     * Ids backed up since the last clear, one set per entity kind; within an open group they stop
     * a second snapshot of the same id, and on commit they name what changed. Example:
     * backupTreno(A) twice in one group takes one snapshot, holding A as it was before the group's
     * first change.
     */
    private final HashSet<Integer> collezioni = new HashSet<>();
    private final HashSet<Integer> gruppiCollezioni = new HashSet<>();
    private final HashSet<Integer> periodicita = new HashSet<>();
    private final HashSet<IDTreno> treni = new HashSet<>();
    private final HashSet<IDTreno> percorsiTreni = new HashSet<>();
    private final HashSet<Integer> famiglie = new HashSet<>();
    private final HashSet<Integer> corrispondenze = new HashSet<>();

    public AzioniManagerImpl(InterfacciaOrarioImpl io, Thread threadCostruttore)
    {
        this.io = io;
        this.threadCostruttore = threadCostruttore;
        this.codaAzioni = new Stack<>();
    }

    @Override
    public void iniziaGruppoAzioni()
    {
        // Other threads never open a group, so their backup calls only record ids.
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        // Groups do not nest: opening a second one before commit or rollback throws.
        if (azioniInCorso != null)
            throw new RuntimeException("Action group already open");
        azioniInCorso = new LinkedList<>();
        // Every set is cleared here, so a new group takes its own snapshots.
        collezioni.clear();
        gruppiCollezioni.clear();
        corrispondenze.clear();
        periodicita.clear();
        treni.clear();
        percorsiTreni.clear();
        famiglie.clear();
    }

    public boolean isGruppoAzioniAperto()
    {
        // Returns false on any other thread, even while the constructor thread has a group open.
        if (!Thread.currentThread().equals(threadCostruttore)) return false;
        return azioniInCorso != null;
    }

    @Override
    public void commitGruppoAzioni()
    {
        // Another thread has no group to push; its recorded ids are just reported and cleared.
        if (!Thread.currentThread().equals(threadCostruttore))
        {
            orarioModificato();
            return;
        }
        if (azioniInCorso != null)
        {
            // An empty group is dropped without a push, so the redo stack stays as it was and no
            // notification is sent.
            if (!azioniInCorso.isEmpty())
            {
                codaAzioni.push(azioniInCorso);
                // A new committed change makes the undone groups stale, since they were taken from
                // a state that no longer holds.
                codaRedo.clear();
                orarioModificato();
            }
            // Closing the group even when it is empty lets the next iniziaGruppoAzioni succeed;
            // commit with no group open does nothing.
            azioniInCorso = null;
        }
    }

    public void rollbackGruppoAzioni()
    {
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        if (azioniInCorso != null)
        {
            // Puts every entity of the group back to its state before the group; nothing is
            // pushed, so a rolled-back group leaves no undo or redo entry.
            for (SalvataggioAzione sa : azioniInCorso)
            {
                sa.restore();
            }
        }
        azioniInCorso = null;
    }

    public void backupTreno(IDTreno idTreno)
    {
        // Duplicates are skipped only while a group is open. The id is recorded before the thread
        // check, so another thread's changes reach the next commit notification; on the
        // constructor thread it is recorded even when the call then throws.
        if (azioniInCorso != null)
            if (treni.contains(idTreno))
                return;
        treni.add(idTreno);
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        // On the constructor thread every backup must happen inside a group.
        if (azioniInCorso == null)
            throw new RuntimeException("Last action group has not been confirmed or canceled");
        // The snapshot is taken now, before the caller changes the train, so restoring it brings
        // back the state from before the group's first change to that id.
        SalvataggioAzioneTreno sat = new SalvataggioAzioneTreno(io, idTreno);
        azioniInCorso.add(sat);
    }

    /**
     * Same steps as backupTreno, keyed by family id.
     */
    public void backupFamiglia(int idFamiglia)
    {
        if (azioniInCorso != null)
            if (famiglie.contains(idFamiglia))
                return;
        famiglie.add(idFamiglia);
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        if (azioniInCorso == null)
            throw new RuntimeException("Last action group has not been confirmed or canceled");
        SalvataggioAzioneFamiglia saf = new SalvataggioAzioneFamiglia(io, idFamiglia);
        azioniInCorso.add(saf);
    }

    /**
     * Same steps as backupTreno, keyed by collection id.
     */
    public void backupCollezione(int idCollezione)
    {
        if (azioniInCorso != null)
            if (collezioni.contains(idCollezione))
                return;
        collezioni.add(idCollezione);
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        if (azioniInCorso == null)
            throw new RuntimeException("Last action group has not been confirmed or canceled");
        SalvataggioAzioneCollezione sac = new SalvataggioAzioneCollezione(io, idCollezione);
        azioniInCorso.add(sac);
    }

    /**
     * Same steps as backupTreno, keyed by collection group id.
     */
    public void backupGruppoCollezioni(int idGruppoCollezioni)
    {
        if (azioniInCorso != null)
            if (gruppiCollezioni.contains(idGruppoCollezioni))
                return;
        gruppiCollezioni.add(idGruppoCollezioni);
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        if (azioniInCorso == null)
            throw new RuntimeException("Last action group has not been confirmed or canceled");
        SalvataggioAzioneGruppoCollezioni sac = new SalvataggioAzioneGruppoCollezioni(io, idGruppoCollezioni);
        azioniInCorso.add(sac);
    }

    /**
     * Same steps as backupTreno, keyed by periodicity id.
     */
    public void backupPeriodicita(int idPeriodicita)
    {
        if (azioniInCorso != null)
            if (periodicita.contains(idPeriodicita))
                return;
        periodicita.add(idPeriodicita);
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        if (azioniInCorso == null)
            throw new RuntimeException("Last action group has not been confirmed or canceled");
        SalvataggioAzionePeriodicita sap = new SalvataggioAzionePeriodicita(io, idPeriodicita);
        azioniInCorso.add(sap);
    }

    public void backupCorrispondenza(int idCorrispondenza)
    {
        if (azioniInCorso != null)
            if (corrispondenze.contains(idCorrispondenza))
                return;
        corrispondenze.add(idCorrispondenza);
        // Before the connection's own snapshot, each train it links is backed up too: single
        // trains by train id and family trains through their whole family, so undoing the
        // connection also puts the linked trains back. A connection that does not exist yet has no
        // entry here and links nothing.
        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
        if (dtc != null) for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo)
        {
            if (tp.getIDTreno().isTrenoSingolo())
                backupTreno(tp.getIDTreno());
            else
                backupFamiglia(tp.getIDTreno().getIDFamiglia());
        }
        if (dtc != null) for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza)
        {
            if (tp.getIDTreno().isTrenoSingolo())
                backupTreno(tp.getIDTreno());
            else
                backupFamiglia(tp.getIDTreno().getIDFamiglia());
        }
        // The linked trains are recorded on any thread; only the constructor thread goes on to
        // snapshot the connection itself.
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        if (azioniInCorso == null)
            throw new RuntimeException("Last action group has not been confirmed or canceled");
        SalvataggioAzioneCorrispondenza sac = new SalvataggioAzioneCorrispondenza(io, idCorrispondenza);
        azioniInCorso.add(sac);
    }

    public void undo()
    {
        // Undo from another thread, or with an empty history, does nothing; with a group open it
        // throws.
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        if (azioniInCorso != null)
            throw new RuntimeException("Action group already open");
        if (codaAzioni.empty()) return;
        // Fresh sets collect what the undone group touches and stay apart from the sets used for
        // the open group.
        HashSet<Integer> collezioni2 = new HashSet<>();
        HashSet<Integer> gruppiCollezioni2 = new HashSet<>();
        HashSet<Integer> periodicita2 = new HashSet<>();
        HashSet<IDTreno> treni2 = new HashSet<>();
        HashSet<Integer> famiglie2 = new HashSet<>();
        HashSet<Integer> corrispondenze2 = new HashSet<>();
        LinkedList<SalvataggioAzione> lsa = codaAzioni.pop();
        for (SalvataggioAzione sa : lsa)
        {
            // Each snapshot saves the current state for redo, adds its ids to these sets and
            // restores the saved state.
            sa.undo(collezioni2, gruppiCollezioni2, periodicita2, treni2, famiglie2, corrispondenze2);
        }
        // Moving the group to the redo stack lets redo replay it. Example: commit G1, commit G2,
        // undo leaves codaAzioni [G1] and codaRedo [G2], and a new commit then empties codaRedo.
        codaRedo.push(lsa);
        invalidaCache(collezioni2, gruppiCollezioni2, periodicita2, treni2, famiglie2, corrispondenze2);
    }

    /**
     * Invalidates the caches for everything a restored group touched and notifies the change.
     */
    private void invalidaCache(HashSet<Integer> collezioni2, HashSet<Integer> gruppiCollezioni2, HashSet<Integer> periodicita2,
            HashSet<IDTreno> treni2, HashSet<Integer> famiglie2, HashSet<Integer> corrispondenze2)
    {
        // Any periodicity change invalidates the whole periodicity cache, since both arguments are
        // null.
        if (!periodicita2.isEmpty())
            io.cache.invalidaCachePeriodicita(null, null);
        for (IDTreno idT : treni2)
        {
            try
            {
                // The number cache is refreshed for a single train; if a duplicate number is found
                // here, the stack trace is printed and the process ends with System.exit(0).
                io.cache.invalidaCacheNumeriTreno(idT, null);
            } catch (NumeroTrenoDuplicatoException ex)
            {
                ex.printStackTrace();
                System.exit(0);
            }
            io.cache.invalidaCachePercorsiEPeriodicita(idT, null);
        }
        for (int idF : famiglie2)
        {
            io.cache.invalidaCacheNomiFamiglia(idF);
        }
        // Route caches are invalidated for all touched families in one call, between the
        // per-family name and number steps.
        io.cache.invalidaCachePercorsi(famiglie2);
        for (int idF : famiglie2)
        {
            try
            {
                // Here the family id, not a train id, selects the number cache to invalidate.
                io.cache.invalidaCacheNumeriTreno(null, idF);
            } catch (NumeroTrenoDuplicatoException ex)
            {
                ex.printStackTrace();
                System.exit(0);
            }
            io.cache.invalidaCachePercorsoFamiglia(idF);
        }
        for (int idC : corrispondenze2)
        {
            // Each touched connection id clears its entry through invalidaCacheGiriTreno.
            io.cache.invalidaCacheGiriTreno(idC);
        }
        // Connections are passed as an empty set; their ids reach the cache only through the loop
        // above.
        io.orarioModificato(collezioni2, gruppiCollezioni2, periodicita2, treni2, famiglie2, new HashSet<>());
    }

    /**
     * Applies again the last group taken back by undo and invalidates the caches for everything
     * it touched.
     */
    public void redo()
    {
        if (!Thread.currentThread().equals(threadCostruttore)) return;
        if (azioniInCorso != null)
            throw new RuntimeException("Action group already open");
        if (codaRedo.empty()) return;
        HashSet<Integer> collezioni2 = new HashSet<>();
        HashSet<Integer> gruppiCollezioni2 = new HashSet<>();
        HashSet<Integer> periodicita2 = new HashSet<>();
        HashSet<IDTreno> treni2 = new HashSet<>();
        HashSet<Integer> famiglie2 = new HashSet<>();
        HashSet<Integer> corrispondenze2 = new HashSet<>();
        // Takes the most recently undone group; each entry puts back the state it saved during
        // undo.
        LinkedList<SalvataggioAzione> lsa = codaRedo.pop();
        for (SalvataggioAzione sa : lsa)
        {
            sa.redo(collezioni2, gruppiCollezioni2, periodicita2, treni2, famiglie2, corrispondenze2);
        }
        // The group goes back on the undo stack, so it can be taken back again.
        codaAzioni.push(lsa);
        invalidaCache(collezioni2, gruppiCollezioni2, periodicita2, treni2, famiglie2, corrispondenze2);
    }

    private void orarioModificato()
    {
        // The same set objects are passed and then cleared, so the next group starts with empty
        // sets.
        io.orarioModificato(collezioni, gruppiCollezioni, periodicita, treni, famiglie, new HashSet<>());
        collezioni.clear();
        gruppiCollezioni.clear();
        periodicita.clear();
        treni.clear();
        percorsiTreni.clear();
        famiglie.clear();
        corrispondenze.clear();
    }

    /**
     * Drops all undo and redo history; it has no thread check and throws while a group is open.
     */
    public void svuotaCoda()
    {
        if (azioniInCorso == null)
        {
            codaAzioni.clear();
            codaRedo.clear();
        }
        else
            throw new RuntimeException("Last action has not been confirmed");
    }
}
