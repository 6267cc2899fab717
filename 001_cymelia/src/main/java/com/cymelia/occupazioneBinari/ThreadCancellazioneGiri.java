/*
 * Runs on its own thread and, location by location, deletes the connection records from
 * getGiroTreniLoc that involve a selected train of an active collection. Each location maps to the
 * trains to consider, and null stands for all of them; the location-set constructor builds that
 * map. run marks ob as loading, clears ob.threadCancellazioneGiri only if every location succeeds,
 * and always calls ob.sblocca at the end.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class ThreadCancellazioneGiri extends Thread
{
    private OccupazioneBinari ob;
    private InterfacciaOrario io;
    private Map<IDatiLocalita,Set<IDTreno>> giriDaEliminare;
    
    ThreadCancellazioneGiri(OccupazioneBinari ob,InterfacciaOrario io,Set<IDatiLocalita> locSet)
    {
        this.ob=ob;
        this.io=io;
        
        // a null train set means every train of the location
        this.giriDaEliminare=new HashMap<>();
        for(IDatiLocalita dl:locSet) giriDaEliminare.put(dl,null);
    }
    
    /**
     * Uses the caller's map as given, without copying. A null value still means every train of
     * that location.
     */
    ThreadCancellazioneGiri(OccupazioneBinari ob,InterfacciaOrario io,Map<IDatiLocalita,Set<IDTreno>> giriDaEliminare)
    {
        this.ob=ob;
        this.io=io;
        this.giriDaEliminare=giriDaEliminare;
    }
    
    @Override
    public void run()
    {
        ob.setInCaricamento("");
        
        try
        {
            runStazioni();
            
            // Reached only if runStazioni finishes; after an exception the field still refers to
            // this thread.
            ob.threadCancellazioneGiri=null;
        }
        catch(Exception ex)
        {
            // Any exception, including a collection id with no entry in mapCollezioni, stops the
            // remaining locations and is logged here.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        
        // Runs on both paths, so ob is unlocked even when the work fails.
        ob.sblocca();
    }

    /**
     * Calls orarioModificatoAltroThread after each location, so deletions at earlier locations are
     * reported even if a later one throws.
     */
    private void runStazioni() throws PermessiException
    {
        for(Map.Entry<IDatiLocalita,Set<IDTreno>> e:giriDaEliminare.entrySet())
        {
            IDatiLocalita loc=e.getKey();
            
            Set<DatiTrenoCorrispondente> setGiroTreni=io.getManovre().getGiroTreniLoc(loc.getID());
            
            for(DatiTrenoCorrispondente dtc:setGiroTreni)
            {
                // A record is deleted if any arriving or departing train is selected (or the set
                // is null) and belongs to an active collection. Arrivals are checked first, and
                // departures only if no arrival matched.
                boolean isAnyActiveCollectionTrainFound=false;
                   
                for(TrenoPassaggioCorrispondenza tpc:dtc.idTreniInArrivo)
                {
                    if((e.getValue()==null||e.getValue().contains(tpc.getIDTreno()))&&
                    io.getRotabili().mapCollezioni().get(io.getTreni().getCollezioneTreno(tpc.getIDTreno())).attivo)
                    {
                        isAnyActiveCollectionTrainFound=true;
                        break;
                    }
                }

                if(!isAnyActiveCollectionTrainFound)
                    for(TrenoPassaggioCorrispondenza tpc:dtc.idTreniInPartenza)
                        if((e.getValue()==null||e.getValue().contains(tpc.getIDTreno()))&&
                        io.getRotabili().mapCollezioni().get(io.getTreni().getCollezioneTreno(tpc.getIDTreno())).attivo)
                        {
                            isAnyActiveCollectionTrainFound=true;
                            break;
                        }

                if(isAnyActiveCollectionTrainFound)
                {
                    io.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
                }
            }

            io.orarioModificatoAltroThread();
        }
    }
}
