/*
 * Gathers, for one locality, the arcs touching it that still lack a tblArcoLocalita row and the
 * rows that already exist. From these it computes rows that give every arc a distinct position on
 * side S. Arcs are registered first with aggiungiArco; each existing row then moves its arc from
 * pending to existing. getDatiArcoLocalitaDaModificare reads both collections without changing
 * them.
 */
package com.cymelia.db.v9;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Mantiene in una mappa i dati degli archi che hanno una data località come estremo e non hanno ancora un
 * ArcoLocalita, e in un insieme tutti gli ArcoLocalita esistenti per quella località.
 */
class DatiLocalitaMigration
{
    private final int idLocalita;
    private HashSet<DatiArcoLocalitaMigration> datiArcoLocalitaEsistenti = new HashSet<>();
    private HashMap<Integer, DatiArcoMigration> datiArcoDaInserire = new HashMap<>();

    DatiLocalitaMigration(int idLocalita)
    {
        this.idLocalita = idLocalita;
    }

    public int getIdLocalita()
    {
        return idLocalita;
    }

    public void aggiungiArco(DatiArcoMigration da)
    {
        Preconditions.checkArgument(da.getIDLocOrigine() == idLocalita || da.getIDLocDestinazione() == idLocalita);
        // An arc id may be registered only once, so an arc with both ends at this locality arrives
        // twice and fails here with IllegalArgumentException.
        Preconditions.checkArgument(!datiArcoDaInserire.containsKey(da.getIDArco()));
        datiArcoDaInserire.put(da.getIDArco(), da);
    }

    public void aggiungiArcoLocalita(DatiArcoLocalitaMigration dal)
    {
        // Throws IllegalArgumentException unless the arc is registered and not yet matched, so
        // each arc has at most one existing row per locality.
        Preconditions.checkArgument(datiArcoDaInserire.containsKey(dal.getIdArco()));
        datiArcoDaInserire.remove(dal.getIdArco());
        datiArcoLocalitaEsistenti.add(dal);
    }

    public Set<DatiArcoLocalitaMigration> getDatiArcoLocalitaDaModificare()
    {
        // With no existing rows nothing is returned, even when arcs are still pending.
        if (datiArcoLocalitaEsistenti.isEmpty())
        {
            return Collections.EMPTY_SET;
        }
        HashSet<DatiArcoLocalitaMigration> dalPosizioneIndefinita = new HashSet<>();
        // calcola il max per Lato==S
        int maxDALSx = -1;
        for (DatiArcoLocalitaMigration dal : datiArcoLocalitaEsistenti)
        {
            if (dal.getLato().equals("X"))
            {
                dalPosizioneIndefinita.add(dal);
            }
            if (dal.getLato().equals("S"))
            {
                maxDALSx = Math.max(maxDALSx, dal.getPos());
            }
        }
        if (dalPosizioneIndefinita.isEmpty() && datiArcoDaInserire.isEmpty())
        {
            return Collections.EMPTY_SET;
        }
        HashSet<DatiArcoLocalitaMigration> ret = new HashSet<>();
        // Positions start just past the highest S position, or at 0 when S is unused. Example: S
        // rows at 0 and 1 plus an X row at 0 give max 1, then 2, so the X row moves to S at 2 and
        // a pending arc gets 3.
        maxDALSx++;
        int newMaxDALSx = maxDALSx;
        for (DatiArcoLocalitaMigration dal : dalPosizioneIndefinita)
        {
            // Results are new objects and the stored state is left as it was, so repeated calls
            // for the same locality give the same positions.
            ret.add(new DatiArcoLocalitaMigration(dal.getIdArco(), idLocalita, dal.getPos() + maxDALSx, "S"));
            newMaxDALSx = Math.max(newMaxDALSx, dal.getPos() + maxDALSx);
        }
        for (DatiArcoMigration da : datiArcoDaInserire.values())
        {
            ret.add(new DatiArcoLocalitaMigration(da.getIDArco(), idLocalita, newMaxDALSx + 1, "S"));
            newMaxDALSx++;
        }
        return ret;
    }
}
