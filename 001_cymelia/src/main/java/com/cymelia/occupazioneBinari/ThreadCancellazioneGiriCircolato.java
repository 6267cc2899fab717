/*
 * Runs on its own thread and deletes every connection record at each location id in locSet, with
 * no train or collection filter. It calls orarioModificatoAltroThread after each location. ob is
 * marked as loading, ob.threadCancellazioneGiri is cleared only if all locations finish, any
 * exception is logged, and ob.sblocca always runs at the end.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiTrenoCorrispondente;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class ThreadCancellazioneGiriCircolato extends Thread
{
    private OccupazioneBinariCircolato ob;
    private InterfacciaOrario io;
    private Set<Integer> locSet;
    
    ThreadCancellazioneGiriCircolato(OccupazioneBinariCircolato ob,InterfacciaOrario io,Set<Integer> locSet)
    {
        this.ob=ob;
        this.io=io;
        this.locSet=locSet;
    }
    
    @Override
    public void run()
    {
        ob.setInCaricamento("");
        
        try
        {
            for(int idLoc:locSet)
            {
                Set<DatiTrenoCorrispondente> setGiroTreni=io.getManovre().getGiroTreniLoc(idLoc);
                
                for(DatiTrenoCorrispondente dtc:setGiroTreni)
                {
                    io.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
                }

                io.orarioModificatoAltroThread();
            }
            
            ob.threadCancellazioneGiri=null;
        }
        catch(Exception ex)
        {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        
        ob.sblocca();
    }
}
