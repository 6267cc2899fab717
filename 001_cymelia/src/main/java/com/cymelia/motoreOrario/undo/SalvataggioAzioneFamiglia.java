/*
 * Snapshots one train family: its data, route and periodicities, the trains that belong to it with
 * their piazzamenti diversi, and its three status flags, or the fact that it did not exist yet.
 * restore always removes the family's current trains from mapTreni and piazzamentiDiversi. It then
 * either drops a new family from every structure or writes the saved state back. undo saves the
 * current state in statoDopo before restoring, and redo restores statoDopo, so redo needs a prior
 * undo.
 */
package com.cymelia.motoreOrario.undo;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoFamiglia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SalvataggioAzioneFamiglia implements SalvataggioAzione
{
    /**
     * State at the time of the undo, put back by redo.
     */
    private SalvataggioAzioneFamiglia statoDopo;
    private final InterfacciaOrarioImpl io;
    private final int idFamiglia;
    private final boolean nuova;
    /**
     * Status flags as they stood at snapshot time; restore adds or removes the id in each matching
     * set.
     */
    private boolean daEliminare;
    private boolean modificata;
    private boolean percorsoModificato;
    private DatiFamigliaTreni datiFamiglia;
    private LinkedList<DatiFamigliaPercorsoLocalita> percorso;
    private Map<IDTreno, DatiTrenoFamiglia> datiTreni;
    private Map<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> mapDatiPercorsoPiazzamento;
    private LinkedList<DatiPeriodicitaFamiglia> periodicitaFamiglia;

    SalvataggioAzioneFamiglia(InterfacciaOrarioImpl io, int idFamiglia)
    {
        this.io = io;
        this.idFamiglia = idFamiglia;
        if (!io.mapFamiglie.containsKey(idFamiglia)) // se non esiste la famiglia -> nuova da rimuovere
        {
            nuova = true;
            return;
        }
        nuova = false;
        daEliminare = io.famiglieDaEliminare.contains(idFamiglia);
        modificata = io.famiglieModificate.contains(idFamiglia);
        percorsoModificato = io.percorsiFamiglieModificate.contains(idFamiglia);
        datiFamiglia = new DatiFamigliaTreni(io.mapFamiglie.get(idFamiglia));
        percorso = new LinkedList<>();
        // An existing family must have a route entry here, since the loop iterates it directly.
        for (DatiFamigliaPercorsoLocalita dfpl : io.percorsoFamiglie.get(idFamiglia))
        {
            DatiFamigliaPercorsoLocalita dfpl2 = new DatiFamigliaPercorsoLocalita(dfpl);
            percorso.addLast(dfpl2);
        }
        mapDatiPercorsoPiazzamento = new HashMap<>();
        datiTreni = new HashMap<>();
        // Every train in mapTreni is scanned, so the cost grows with the whole timetable; family
        // trains are those that are not single and whose family id matches.
        for (Map.Entry<IDTreno, DatiTreno> eiddt : io.mapTreni.entrySet())
        {
            IDTreno idT = eiddt.getKey();
            if (idT.isTrenoSingolo())
                continue;
            if (idT.getIDFamiglia() != idFamiglia)
                continue;
            DatiTrenoFamiglia dtfBackup = new DatiTrenoFamiglia((DatiTrenoFamiglia) eiddt.getValue());
            // The saved train is keyed by a new IDTreno built from the copy, and its piazzamenti
            // are rebuilt against that key.
            IDTreno idTbackup = new IDTreno(dtfBackup, false);
            datiTreni.put(idTbackup, dtfBackup);
            Map<Integer, DatiPercorsoPiazzamento> midppNew = new HashMap<>();
            Map<Integer, DatiPercorsoPiazzamento> midpp = io.piazzamentiDiversi.get(idT);
            if (midpp != null)
                for (Map.Entry<Integer, DatiPercorsoPiazzamento> eidpp : midpp.entrySet())
                {
                    midppNew.put(eidpp.getKey(), new DatiPercorsoPiazzamento(idTbackup, eidpp.getValue()));
                }
            // Trains without piazzamenti diversi get no entry, so after restore removes all of
            // them they stay absent.
            if (!midppNew.isEmpty())
                mapDatiPercorsoPiazzamento.put(idTbackup, midppNew);
        }
        periodicitaFamiglia = new LinkedList<>();
        // With no periodicity entry the saved list stays empty, and restore then stores an empty
        // list instead of leaving the key absent.
        if (io.mapPeriodicitaFamiglie.containsKey(idFamiglia))
            for (DatiPeriodicitaFamiglia dpf : io.mapPeriodicitaFamiglie.get(idFamiglia))
            {
                DatiPeriodicitaFamiglia dpfNew = new DatiPeriodicitaFamiglia(dpf);
                periodicitaFamiglia.add(dpfNew);
            }
    }

    @Override
    public void restore()
    {
        // in ogni caso cancella i treni della famiglia
        Iterator<IDTreno> iIDT = io.mapTreni.keySet().iterator();
        // Clearing first means trains added during the group disappear and saved trains come back
        // from the snapshot; the iterator's remove lets the loop delete keys while it walks them.
        while (iIDT.hasNext())
        {
            IDTreno idT = iIDT.next();
            if (idT.isTrenoSingolo())
                continue;
            if (idT.getIDFamiglia() != idFamiglia)
                continue;
            iIDT.remove();
            io.piazzamentiDiversi.remove(idT);
        }
        // A new family is removed from every map and status set; the loop above has already
        // removed its trains.
        if (nuova)
        {
            io.famiglieDaEliminare.remove(idFamiglia);
            io.famiglieModificate.remove(idFamiglia);
            io.mapFamiglie.remove(idFamiglia);
            io.percorsoFamiglie.remove(idFamiglia);
            io.percorsiFamiglieModificate.remove(idFamiglia);
            io.mapPeriodicitaFamiglie.remove(idFamiglia);
            return;
        }
        if (daEliminare)
            io.famiglieDaEliminare.add(idFamiglia);
        else
            io.famiglieDaEliminare.remove(idFamiglia);
        if (modificata)
            io.famiglieModificate.add(idFamiglia);
        else
            io.famiglieModificate.remove(idFamiglia);
        if (percorsoModificato)
            io.percorsiFamiglieModificate.add(idFamiglia);
        else
            io.percorsiFamiglieModificate.remove(idFamiglia);
        io.mapFamiglie.put(idFamiglia, datiFamiglia);
        io.percorsoFamiglie.put(idFamiglia, percorso);
        // Reinserts the saved trains and their piazzamenti, which the loop above removed along
        // with any trains added since the snapshot.
        io.mapTreni.putAll(datiTreni);
        io.piazzamentiDiversi.putAll(mapDatiPercorsoPiazzamento);
        io.mapPeriodicitaFamiglie.put(idFamiglia, periodicitaFamiglia);
        // si assicura che nessuno dei treni salvati sia da eliminare
        for (IDTreno idT : datiTreni.keySet())
        {
            io.treniDaEliminare.remove(idT);
        }
    }

    @Override
    public void undo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate)
    {
        famiglieModificate.add(idFamiglia);
        // Taken before restore, so statoDopo holds the family, trains included, as the undo found
        // it.
        statoDopo = new SalvataggioAzioneFamiglia(io, idFamiglia);
        restore();
    }

    @Override
    public void redo(Set<Integer> collezioniModificate, Set<Integer> gruppiCollezioniModificati, HashSet<Integer> periodicitaModificate, Set<IDTreno> treniModificati, Set<Integer> famiglieModificate, Set<Integer> corrispondenzeModificate)
    {
        famiglieModificate.add(idFamiglia);
        statoDopo.restore();
    }

    public int getIdFamiglia()
    {
        return idFamiglia;
    }
}
