/*
 * Edits the national holidays and service periodicities kept in maps on the shared
 * InterfacciaOrarioImpl, and builds name-to-id lookups of the services. Every editing method joins
 * an action group already open or opens and commits its own, so a lone call becomes one undo step,
 * while calls made inside a larger group merge into it. Changing a holiday invalidates the bitmask
 * of every service and the whole periodicity cache. Creating and deleting a service take a backup
 * of its id before the change and record the id among the modified periodicities.
 */
package com.cymelia.motoreOrario;

import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaTreno;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class Periodicita {
    private InterfacciaOrarioImpl io;
    
    protected Periodicita(InterfacciaOrarioImpl interfacciaOrario){this.io = interfacciaOrario;}
    
    public Collection<DatiFestivitaNazionali> getFestivitaNazionali(){
        return io.mapFestivitaNazionali.values();
    }

    public void aggiungiFestivitaNazionale(DatiFestivitaNazionali dfn) {
        // Opened here only when no group is open; the matching commit below runs only in that
        // case, so an enclosing group stays open.
        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();
        
        // Keyed by date, so adding a holiday on a date already present replaces it; the date is
        // still recorded as modified.
        io.mapFestivitaNazionali.put(dfn.data, dfn);
        io.festivitaNazionaliModificate.add(dfn.data);
        // Bitmasks of every service are invalidated, since a holiday change can affect any of
        // them.
        for (DatiPeriodicitaServizio dps : io.mapPeriodicitaServizi.values())
            dps.invalidaBitmask();
        io.cache.invalidaCachePeriodicita(null, null);
        
        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
    }

    public void eliminaFestivitaNazionale(int data) {
        // An unknown date returns before any group is opened, so no empty action group is created.
        if (!io.mapFestivitaNazionali.containsKey(data))
            return;
        
        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();
        
        if (io.mapFestivitaNazionali.remove(data) != null)
            io.festivitaNazionaliModificate.add(data);
        for (DatiPeriodicitaServizio dps : io.mapPeriodicitaServizi.values())
            dps.invalidaBitmask();
        io.cache.invalidaCachePeriodicita(null, null);
        
        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
    }

    public Map<String, Integer> getNomiCompletiServizi() {
        // Case-insensitive and sorted: "Feriale" and "FERIALE" end up as one key holding the id of
        // whichever service came last.
        Map<String, Integer> ret = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (DatiPeriodicitaServizio dps : io.mapPeriodicitaServizi.values())
            ret.put(dps.getNomeCompleto(), dps.idServizio);
        return ret;
    }
    public Map<String, Integer> getDescrizioniServizi() {
        // Keyed by exact description; if two services share one, only the last id iterated is
        // kept.
        Map<String, Integer> ret = new HashMap<>();
        for (DatiPeriodicitaServizio dps : io.mapPeriodicitaServizi.values())
            ret.put(dps.getDescrizione(), dps.idServizio);
        return ret;
    }
    public Map<String, Integer> getNomiBreviServizi() {
        Map<String, Integer> ret = new HashMap<>();
        for (DatiPeriodicitaServizio dps : io.mapPeriodicitaServizi.values())
            ret.put(dps.getNomeBreve(), dps.idServizio);
        return ret;
    }

    public IDatiPeriodicitaServizio getPeriodicitaServizio(int idServizio) {
        // An unknown id gives null.
        DatiPeriodicitaServizio dps = io.mapPeriodicitaServizi.get(idServizio);
        if (dps == null)
            return null;
        // A service with no codes gets a default one (progressivo 0, null offset) added on read,
        // so callers always find at least one code.
        if (dps.periodicitaCodici.isEmpty()) {
            DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(dps);
            dpc.offsetPeriodicita = null;
            dpc.progressivo = 0;
            dps.periodicitaCodici.add(dpc);
        }
        return dps;
    }

    public IDatiPeriodicitaServizio creaPeriodicitaServizio(String descrizione, String nomeBreve) {
        return creaPeriodicitaServizio(descrizione, nomeBreve, null, null);
    }

    public IDatiPeriodicitaServizio creaPeriodicitaServizio(String descrizione, String nomeBreve, Integer daGiorno, Integer aGiorno) {
        // Null is returned for a null description or short name, a description already in use
        // (exact match), or an invalid day range.
        if (descrizione == null || nomeBreve == null)
            return null;
        if (getDescrizioniServizi().containsKey(descrizione))
            return null;
        // Checked only when both days are given; with durata 365, 0 to 364 passes, while aGiorno
        // 365 or daGiorno 10 with aGiorno 5 fail. If only one is given, no range is checked or
        // stored.
        if (daGiorno != null && aGiorno != null && (daGiorno < 0 || daGiorno > aGiorno || aGiorno >= io.getDatiScenario().durata))
            return null;
        
        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();
        int idServizio = io.getNuovoIDPeriodicitaServizio();
        // The backup is taken while the id is not yet in the map, before the service is added.
        io.azioniManager.backupPeriodicita(idServizio);
        
        DatiPeriodicitaServizio dps = new DatiPeriodicitaServizio(true, io);
        dps.idServizio = idServizio;
        dps.descrizione = descrizione;
        dps.nomeBreve = nomeBreve;
        if (daGiorno != null && aGiorno != null) {
            dps.daGiorno = daGiorno;
            dps.aGiorno = aGiorno;
        }
        // The same default code that getPeriodicitaServizio adds, so a new service always has one.
        DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(dps);
        dpc.offsetPeriodicita = null;
        dpc.progressivo = 0;
        dps.periodicitaCodici.add(dpc);
        io.mapPeriodicitaServizi.put(dps.idServizio, dps);
        io.periodicitaModificate.add(dps.idServizio);
        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
        return dps;
    }

    public int eliminaPeriodicitaServizio(int idPeriodicitaServizio) {
        // Results: 0 for an unknown id, -1 while a train or family periodicity still uses the
        // service, 1 once removed. Both refusals return before any action group is opened.
        if (!io.mapPeriodicitaServizi.containsKey(idPeriodicitaServizio))
            return 0;
        for (LinkedList<DatiPeriodicitaTreno> ldpt : io.mapPeriodicitaTreni.values())
            for (DatiPeriodicitaTreno dpt : ldpt)
                if (dpt.idServizio != null && dpt.idServizio == idPeriodicitaServizio)
                    return -1;
        for (LinkedList<DatiPeriodicitaFamiglia> ldpf : io.mapPeriodicitaFamiglie.values())
            for (DatiPeriodicitaFamiglia dpf : ldpf)
                if (dpf.idServizio == idPeriodicitaServizio)
                    return -1;
        
        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupPeriodicita(idPeriodicitaServizio);
        
        io.mapPeriodicitaServizi.remove(idPeriodicitaServizio);
        io.periodicitaModificate.add(idPeriodicitaServizio);
        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
        return 1;
    }
}
