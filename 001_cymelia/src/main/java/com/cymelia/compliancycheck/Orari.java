/*
 * Builds, for a pair of station names, two lists of timed train movements (departures and
 * arrivals) at one of the two stations, taken from a filtered set of trains read through
 * InterfacciaOrario. The constructor runs costruisciOrari once, so both lists are complete as soon
 * as the object exists and nothing here changes them afterwards. Times are seconds. Any time
 * earlier than oraInizio hours is moved forward one day, so each sorted list runs from the start
 * hour across midnight. The getters then expose the times or find the train or movement at an
 * exact time.
 */
package com.cymelia.compliancycheck;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gestisce l'elenco dei treni ordinato per partenza/arrivo da una stazione (o da una determinata stazione ad un'altra)
 * verso un'altra stazione (o verso una determinata altra stazione).
 */
public class Orari {
    
    String  stazioneA;
    String  stazioneB;
    /**
     * Chooses whose times are collected: true reads each train at stazioneA, false at stazioneB;
     * both names are still used to filter trains.
     */
    boolean riferimentoA;
    
    /**
     * Filled only by costruisciOrari and sorted there once with Collections.sort, using
     * Movimento's natural ordering.
     */
    List<Movimento> partenze;
    List<Movimento> arrivi;
    
    InterfacciaOrario io;
    int idTipoCodice;
    CompliancyCheckEngine cce;
    
    private boolean orarioPubblicato;
            
    public Orari(CompliancyCheckEngine cce, String stazioneA, String stazioneB, Set<IDTreno> treniFiltrati, 
            InterfacciaOrario io, int idTipoCodice, int oraInizio, boolean riferimentoA, boolean orarioPubblicato){
        
        this.cce = cce;
        this.stazioneA = stazioneA;
        this.stazioneB = stazioneB;
        this.riferimentoA = riferimentoA;
        
        partenze = new LinkedList<>();
        arrivi   = new LinkedList<>();
        
        this.io = io;
        this.idTipoCodice = idTipoCodice;
        this.orarioPubblicato = orarioPubblicato;
        
        costruisciOrari(treniFiltrati, io, idTipoCodice, oraInizio, riferimentoA);
    }
    
    private void costruisciOrari(Set<IDTreno> treniFiltrati, InterfacciaOrario io, int idTipoCodice, int oraInizio, boolean riferimentoA){
        
        // Only stazioneA is checked here, even when riferimentoA selects stazioneB, so an unknown
        // stazioneA leaves both lists empty; an unknown stazioneB is caught by the null check
        // below.
        Map<String,Integer> mapNomi = io.getInfrastruttura().getMapNomiLocalita(idTipoCodice);
        if(!mapNomi.containsKey(stazioneA))
            return;
        
        Integer idStazione = mapNomi.get(riferimentoA ? stazioneA : stazioneB);
        if(idStazione == null)
            return;
        
        for(IDTreno idTreno : treniFiltrati){
            
            // A null result means the train has no data at this station, so it adds no movement.
            DatiPercorsoLocalita dpl = io.getViste().leggiDatiTrenoPrimaLocalita(idTreno, idStazione);
            if(dpl == null)
                continue;
            
            Integer oraPartenza = getOrario(dpl, true, orarioPubblicato);
            Integer oraArrivo = getOrario(dpl, false, orarioPubblicato);
            
            // A train counts only if the engine reports it running from stazioneA to stazioneB;
            // when both names are equal the test is skipped and every train calling at the station
            // counts.
            if(!cce.trenoDaStazioneAStazione(idTreno, stazioneA, stazioneB) && !stazioneA.equals(stazioneB))
                continue;
            
            // Example with oraInizio 5, so the cut-off is 18000: a departure at 3600 (01:00) is
            // stored as 90000 and sorts after one at 82800 (23:00).
            if(oraPartenza != null)
                partenze.add(new Movimento(oraPartenza + (oraPartenza < oraInizio * 3600 ? 24*3600 : 0), idTreno));
            if(oraArrivo != null)
                arrivi.add(new Movimento(oraArrivo + (oraArrivo < oraInizio * 3600 ? 24*3600 : 0), idTreno));
        }
        
        Collections.sort(partenze);
        Collections.sort(arrivi);
    }
    
    /**
     * With pubblicato, the published time is used and the operating time is the fallback when it
     * is null. A published time more than 12 hours before the operating time counts as the next
     * day: published 600 and operating 86000 give 600 < 42800, so the result is 87000. Without
     * pubblicato, the operating time is returned as is and may be null.
     */
    public static Integer getOrario(DatiPercorsoLocalita dpl, boolean partenza, boolean pubblicato){
        Integer ora = null;
        if(partenza){
            if(pubblicato){
                ora = dpl.partenzaPubblicata;
                if(ora != null && dpl.oraPartenza != null)
                    if(dpl.partenzaPubblicata < dpl.oraPartenza - (3600*12))
                        ora += 24*3600;
                if(ora == null)
                    ora = dpl.oraPartenza;
            }else{
                ora = dpl.oraPartenza;
            }
            return ora;
        }
        
        if(pubblicato){
            ora = dpl.arrivoPubblicato;
            if(ora != null && dpl.oraArrivo != null)
                if(dpl.arrivoPubblicato < dpl.oraArrivo - (3600*12))
                    ora += 24*3600;
            if(ora == null)
                ora = dpl.oraArrivo;
        }else{
            ora = dpl.oraArrivo;
        }
        return ora;
    }
    
    public List<Integer> getPartenze(){
        return getIntList(partenze);
    }
    
    public List<Integer> getArrivi(){
        return getIntList(arrivi);
    }
    
    /**
     * Copies only the times, in the sorted order of the given list, into a new list.
     */
    private List<Integer> getIntList(List<Movimento> listMov){
        LinkedList<Integer> iList = new LinkedList<>();
        for(Movimento mov : listMov)
            iList.add(mov.orario);
        return iList;
    }
    
    /**
     * orario must already include the next-day shift applied when the lists were built. The scan
     * returns the first train whose time is exactly equal, so if two trains share a time only the
     * earlier one in sorted order is found; it returns null if none matches.
     */
    public IDTreno getTrenoAdOrario(int orario, boolean partenza){
        
        if(partenza){
            for(Movimento mov : partenze)
                if(mov.orario == orario)
                    return mov.idTreno;
            return null;
        }else{
            for(Movimento mov : arrivi)
                if(mov.orario == orario)
                    return mov.idTreno;
            return null;
        }
    }
    
    /**
     * Same exact-time scan as getTrenoAdOrario, but it returns the whole Movimento, or null.
     */
    public Movimento getMovimentoAdOrario(int orario, boolean partenza){
        
        if(partenza){
            for(Movimento mov : partenze)
                if(mov.orario == orario)
                    return mov;
            return null;
        }else{
            for(Movimento mov : arrivi)
                if(mov.orario == orario)
                    return mov;
            return null;
        }
    }
    
    /**
     * Equality uses only the two station names and riferimentoA, not the movements. A non-Orari
     * argument fails the cast and a null one fails on o.stazioneA; both exceptions are caught and
     * give false.
     */
    @Override
    public boolean equals(Object other){
        try{
            Orari o = (Orari)other;
            return stazioneA.equals(o.stazioneA) && stazioneB.equals(o.stazioneB) && riferimentoA == o.riferimentoA;
        }catch(Exception e){
            return false;
        }
    }
}
