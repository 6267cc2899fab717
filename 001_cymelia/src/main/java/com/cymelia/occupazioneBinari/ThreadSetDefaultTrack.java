/*
 * Runs on its own thread to reset placements at chosen locations. For each listed train of an
 * active collection that passes a location, the placement at that passage is set to null, and for
 * family trains the family placement type is set to DEFAULT. If the passage belongs to a
 * connection record, the record is deleted and every train-passage in it is reset the same way.
 * Each location's changes form one action group, committed before io is notified; run marks ob as
 * loading and always ends with ob.sblocca.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.TrenoPassaggio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadSetDefaultTrack extends Thread
{
    private final OccupazioneBinari ob;
    private final InterfacciaOrario io;
    private final Map<IDatiLocalita,Set<IDTreno>> tracksToReset;
    
    public ThreadSetDefaultTrack(final OccupazioneBinari ob,final InterfacciaOrario io,final Map<IDatiLocalita,Set<IDTreno>> tracksToReset)
    {
        this.ob=ob;
        this.io=io;
        this.tracksToReset=tracksToReset;
    }
    
    /**
     * Gives every location the full train list from getListaIDTreni, so all trains are checked
     * there.
     */
    public ThreadSetDefaultTrack(final OccupazioneBinari ob,final InterfacciaOrario io,final Set<IDatiLocalita> tracksToReset)
    {
        this.ob=ob;
        this.io=io;
        this.tracksToReset=new HashMap<>();
        tracksToReset.forEach(t->
        {
            Set set=this.tracksToReset.put(t,io.getTreni().getListaIDTreni());
        });
    }
    
    @Override
    public void run()
    {
        ob.setInCaricamento("");
        
        try
        {
            runSetDefaultTrack();
            
            // Cleared only on success; after a logged exception it still refers to this thread.
            ob.threadSetDefaultTrack=null;
        }
        catch(Exception ex)
        {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        
        ob.sblocca();
    }
    
    /**
     * Each location's edits sit between iniziaGruppoAzioni and commitGruppoAzioni. If a
     * PermessiException escapes, for instance from eliminaGiroTreni, that group is not committed
     * and later locations are not processed.
     */
    private void runSetDefaultTrack() throws PermessiException
    {
        for(Map.Entry<IDatiLocalita,Set<IDTreno>> e:tracksToReset.entrySet())
        {
            io.getAzioniManager().iniziaGruppoAzioni();
            
            IDatiLocalita loc=e.getKey();
            
            for(IDTreno idTreno:e.getValue())
            {
                // Iterates over a copy of the train's path, taken before any placement is changed.
                List<DatiPercorsoLocalita> path=new LinkedList<>(io.getTreni().getPercorso(idTreno));
                
                for(DatiPercorsoLocalita dpl:path)
                {
                    // A train that passes the location several times is handled at each of those
                    // passages.
                    if(dpl.idLocalita==loc.getID()&&isTrainCollectionActive(idTreno))
                    {
                        if(io.getManovre().getGiroTreni(idTreno,dpl.passaggio)!=null)
                        {
                            DatiTrenoCorrispondente dtc=io.getManovre().getGiroTreni(idTreno,dpl.passaggio);
                            // Read before the record is deleted; the loop below resets each of
                            // these train-passages.
                            Set<TrenoPassaggio> setTreniPassaggi=dtc.getTreniPassaggi();

                            //cancella dal giro treni
                            io.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());

                            for(TrenoPassaggio tp:setTreniPassaggi)
                            {
                                // Failures are swallowed per train-passage, so one refused reset
                                // does not stop the others.
                                try
                                {
                                    io.getTreni().setPiazzamento(tp.getIDTreno(),tp.getPassaggio(),null);

                                    if(!tp.getIDTreno().isTrenoSingolo())
                                    {
                                        io.getFamiglie().setTipologiaPiazzamentoFamiglia(tp.getIDTreno().getIDFamiglia(),tp.getPassaggio(),DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT,tp.getIDTreno().isTrenoAndata());
                                    }
                                }
                                catch(PermessiException|PiazzamentoException ex) {}
                            }
                        }
                        else try
                        {
                            io.getTreni().setPiazzamento(idTreno,dpl.passaggio,null);
                            
                            if(!idTreno.isTrenoSingolo())
                            {
                                io.getFamiglie().setTipologiaPiazzamentoFamiglia(idTreno.getIDFamiglia(),dpl.passaggio,DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT,idTreno.isTrenoAndata());
                            }
                        }
                        catch(PermessiException|PiazzamentoException ex) {}
                    }
                }
            }
            
            io.getAzioniManager().commitGruppoAzioni();
            io.orarioModificatoAltroThread();
        }
    }
    
    /**
     * Looks up the train's collection in mapCollezioni. A collection id with no entry throws
     * NullPointerException, which ends the run through run's catch.
     */
    private boolean isTrainCollectionActive(IDTreno idTreno)
    {
        int collection=io.getTreni().getCollezioneTreno(idTreno);
        return io.getRotabili().mapCollezioni().get(collection).attivo;
    }
}
