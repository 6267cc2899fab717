package com.cymelia.motoreOrario.treni;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.cymelia.fondamentali.Glob;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Editing operations on trains, working directly on the shared state held by the timetable manager
 * and recording each change in an undo action group.
 */
public class TreniImpl implements Treni{
    // hold a reference to the general manager for the timetable
    private final InterfacciaOrarioImpl io;

    /**
     * Renames a single train starting from the given passaggio. Returns false, with nothing
     * changed, when the fixed number already belongs to another train. Invalid arguments throw.
     */
    @Override
    public boolean setCambioNumero(IDTreno idTreno, int passaggio, String numero) throws PermessiException, IllegalTrainNumberException {
        if(idTreno == null){
            throw new IllegalArgumentException(io.testi.getString("InterfacciaOrario.numeroTrenoInesistente"));
        }
        if(!idTreno.isTrenoSingolo()){
            throw new IllegalArgumentException(MessageFormat.format(io.testi.getString("InterfacciaOrario.trenoNonSingolo"), numero));
        }
        if(!io.isEditabile()){
            throw new IllegalArgumentException(io.testi.getString("InterfacciaOrario.scenarioBloccato"));
        }
        
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        // A train with an empty route accepts only passaggio 1. Otherwise the passaggio must lie
        // between 1 and the last passaggio of the route.
        if((percorso.isEmpty() && passaggio != 1) || (!percorso.isEmpty() && (passaggio < 1 || passaggio > percorso.getLast().passaggio))){
            throw new IllegalArgumentException(MessageFormat.format(io.testi.getString("InterfacciaOrario.erroreModificaNumeroTrenoPassaggio"), numero, passaggio));
        }
        
        // Commas are refused because getIDTrenoDaNumeroGlobMultiplo splits its input on commas, so
        // a number containing one could never be looked up there.
        if(numero.lastIndexOf(',') >= 0){
            //the numero is invalid
            throw new IllegalArgumentException(MessageFormat.format(io.testi.getString("InterfacciaOrario.erroreModificaNumeroTrenoPassaggio"), numero, passaggio));
        }
        
        // The duplicate lookup must use the fixed form, since that is the form stored as the key
        // in cacheMapNumeriTreno.
        numero = io.numeriTrenoHelper.fixTrainNumber(numero);
        IDTreno idT = io.cacheMapNumeriTreno.get(numero);
        if(idT != null && !idT.equals(idTreno)){
            return false;
        }
        //possiamo procedere!
        io.permessi.checkPermessoTreno(idTreno);//controlliamo il permesso con il treno
        // Only localities from the changed passaggio onward are checked, because passages before
        // it keep their number.
        for(DatiPercorsoLocalita dpl : percorso){
            if(dpl.passaggio >= passaggio){
                io.permessi.checkPermessoLocalita(dpl.idLocalita);
            }
        }
        // An action group is opened and committed only when no group is already open, so a
        // caller's group can include this change as one undo step.
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto){
            io.azioniManager.iniziaGruppoAzioni();
        }
        io.azioniManager.backupTreno(idTreno);
        setCambioNumeroPriv(idTreno, passaggio, numero);//possiamo iniziare a modificare
        io.treniModificati.add(idTreno);
        try {
            // By this point the data has already been changed, so a duplicate here ends the
            // program rather than leaving the rename half applied.
            io.cache.invalidaCacheNumeriTreno(idTreno, null);
        } catch (NumeroTrenoDuplicatoException ex) {
            //irreversible error while changing name: exit
            System.out.println("Fatal error: train with duplicate number during a rename operation! Closing program.");
            System.exit(0);
        }
        if(!gruppoAzioniAperto){
            io.azioniManager.commitGruppoAzioni();
        }
        return true;
    }

    /**
     * Writes the number change with no checks of its own. Callers must already have done
     * permission checks and the backup.
     */
    private void setCambioNumeroPriv(IDTreno idTreno, int passaggio, String numero){
        //qui possiamo scrivere in tranquillità
        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        
        // The first change always starts at passaggio 1, whatever passaggio was passed, so the
        // train has a number from its origin.
        if(dt.cambiNumero.isEmpty()){
            DatiCambioNumero dcn = new DatiCambioNumero();
            dcn.daPassaggio = 1;
            dcn.idTreno = idTreno;
            dcn.numero = numero;
            dt.cambiNumero.add(dcn);
        } else {
            boolean modificato = false;
            for(DatiCambioNumero dcn : dt.cambiNumero){
                if(dcn.daPassaggio == passaggio){
                    dcn.numero = numero;
                    modificato = true;
                }
            }
            // With no entry at this passaggio, a new one is added and the list is sorted again,
            // which compattaCambiNumero relies on.
            if(!modificato){
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.daPassaggio = passaggio;
                dcn.idTreno = idTreno;
                dcn.numero = numero;
                dt.cambiNumero.add(dcn);
                Collections.sort(dt.cambiNumero);//ordiniamo di nuovo i cambi numero
            }
        }
        //compattiamo l'ArrayList<DatiCambioNumero>
        dt.cambiNumero = compattaCambiNumero(dt.cambiNumero);
    }

    /**
     * Sets the number of a single train or of a family. A null number is allowed only for families
     * and clears their number.
     */
    @Override
    public boolean setNumeroTreno(IDTreno idTreno, String numero) throws PermessiException, IllegalTrainNumberException {
        if(!io.isEditabile()){
            throw new IllegalArgumentException();//lo scenario non è editabile
        }
        if(numero == null){
            //cancelliamo il numero della famiglia
            if(idTreno.isTrenoSingolo()){
                throw new IllegalArgumentException();//numero non può essere nullo per treni singoli
            }
            io.permessi.checkPermessoTrenoLocalita(idTreno);//controllo a 2
            boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if(!gruppoAzioniAperto){
                io.azioniManager.iniziaGruppoAzioni();
            }
            // The cast holds because single trains were rejected above.
            DatiTrenoFamiglia dft = (DatiTrenoFamiglia)io.mapTreni.get(idTreno);//valore gia controllato sopra
            io.azioniManager.backupFamiglia(dft.idFamiglia);
            dft.numeroTreno = null;//finalmente settiamo a null il numero treno famiglia
            
            io.famiglieModificate.add(dft.idFamiglia);
            try {
                //invalidiamo la cache delle famiglie
                io.cache.invalidaCacheNumeriTreno(null, dft.idFamiglia);
            } catch (NumeroTrenoDuplicatoException ex) {
                //irreversible error while changing name: exit
                System.out.println("Errore irreversibile: famiglia con nome duplicato durante un rinomina");
                System.exit(0);
            }
            if(!gruppoAzioniAperto){
                io.azioniManager.commitGruppoAzioni();
            }
            return true;
        }
        
        numero = io.numeriTrenoHelper.fixTrainNumber(numero);
        IDTreno idTrenoDup = io.cacheMapNumeriTreno.get(numero);
        // Duplicates are compared by getIDTreno(), so a number already held by the same train
        // counts as no conflict.
        if(idTrenoDup != null && idTrenoDup.getIDTreno() != idTreno.getIDTreno()){
            return false;
        }
        //poco importa se il numero è uguale per i treni delle famiglie
        //modifichiamo il nome, comunque
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto){
            io.azioniManager.iniziaGruppoAzioni();
        }
        if(idTreno.isTrenoSingolo()){
            io.permessi.checkPermessoTrenoLocalita(idTreno);//check controllo a 2
            io.azioniManager.backupTreno(idTreno);
            // For a single train the number is written as the change at passaggio 1. Later number
            // changes stay in place.
            setCambioNumeroPriv(idTreno, 1, numero);
            io.treniModificati.add(idTreno);
            try {
                //invalidiamo la cache, comunque...
                io.cache.invalidaCacheNumeriTreno(idTreno, null);
            } catch (NumeroTrenoDuplicatoException ex) {
                //irreversible error while changing name: exit
                System.out.println("Errore irreversibile: treno con nome duplicato durante un rinomina");
                System.exit(0);
            }
        } else {
            // Family members are checked through the family's permission, as the member train
            // cannot be checked by itself.
            io.permessi.checkPermessoFamigliaLocalita(idTreno.getIDFamiglia());//check controllo a 2 per le famiglie
            DatiTrenoFamiglia dft = (DatiTrenoFamiglia)io.mapTreni.get(idTreno);//impossibile controllare il permesso in questo caso, utilizziamo quello della famiglia
            io.azioniManager.backupFamiglia(dft.idFamiglia);
            dft.numeroTreno = numero;
            io.famiglieModificate.add(dft.idFamiglia);
            try {
                //invalidiamo la cache delle famiglie
                io.cache.invalidaCacheNumeriTreno(null, dft.idFamiglia);
            } catch (NumeroTrenoDuplicatoException ex) {
                //irreversible error while changing name: exit
                System.out.println("Errore irreversibile: treno di una famiglia con nome duplicato durante un rinomina");
                System.exit(0);
            }
        }
        if(!gruppoAzioniAperto){
            io.azioniManager.commitGruppoAzioni();
        }
        return true;
    }

    /**
     * Returns false, with nothing changed, for a null or unknown train. The colour is set only
     * after the permission check and the backup.
     */
    @Override
    public boolean setColoreTreno(IDTreno idTreno, Color color) throws PermessiException {
        if(idTreno == null || !io.mapTreni.containsKey(idTreno)){
            return false;
        }
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto){
            io.azioniManager.iniziaGruppoAzioni();
        }
        //all ok
        //possiamo procedere
        if(idTreno.isTrenoSingolo()){
            //dobbiamo per forza controllare il permesso di tutto il percorso!
            io.permessi.checkPermessoTrenoLocalita(idTreno);//controllo a 2 per il treno
            io.azioniManager.backupTreno(idTreno);
            //cambiare il colore non dovrebbe cambiare i risultati...
            //comunque sia lo aggiungiamo alla lista
            io.treniModificati.add(idTreno);
        } else {
            //dobbiamo controllare il permesso della famiglia
            io.permessi.checkPermessoFamigliaLocalita(idTreno.getIDFamiglia());//controllo a 2 per le famiglie
            DatiTrenoFamiglia dft = (DatiTrenoFamiglia)io.mapTreni.get(idTreno);//ec dentro di qua di certo le famiglie sn buone
            io.azioniManager.backupFamiglia(dft.idFamiglia);
            //modifichiamo la famiglia
            io.famiglieModificate.add(dft.idFamiglia);
        }
        io.mapTreni.get(idTreno).setColor(color);
        if(!gruppoAzioniAperto){
            io.azioniManager.commitGruppoAzioni();
        }
        return true;
    }

    @Override
    public void eliminaCambioNumero(IDTreno idTreno, int passaggio) throws PermessiException {
        if(idTreno == null){
            throw new IllegalArgumentException("Train number does not exist");
        }
        if(!idTreno.isTrenoSingolo()){
            throw new IllegalArgumentException("Train " + getNumeroTreno(idTreno) + " is not a single train");
        }
        if(!io.isEditabile()){
            throw new IllegalArgumentException("Scenario is not editable");
        }
        io.permessi.checkPermessoTreno(idTreno);
        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if(dt.cambiNumero.size() > 1){
            //possiamo eliminare
            
            boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if(!gruppoAzioniAperto){
                io.azioniManager.iniziaGruppoAzioni();
            }
            io.azioniManager.backupTreno(idTreno);
            // A passaggio that matches no entry removes nothing, but the train is still backed up
            // and marked as modified.
            Iterator<DatiCambioNumero> iDCN = dt.cambiNumero.iterator();
            while(iDCN.hasNext()){
                DatiCambioNumero dcn = iDCN.next();
                if(dcn.daPassaggio == passaggio){
                    iDCN.remove();
                }
            }
            // Removing the first entry would leave the train with no number from its origin.
            // Example: 1:"A", 5:"B" minus passaggio 1 leaves 5:"B", which is moved to 1:"B".
            dt.cambiNumero.getFirst().daPassaggio = 1;//per sicurezza!
            // The removal can leave two neighbouring entries with the same number, for example
            // 1:"A", 5:"B", 9:"A" minus 5, so the list is compacted again.
            dt.cambiNumero = compattaCambiNumero(dt.cambiNumero);
            //segnaliamo comunque sia a: treni
            io.treniModificati.add(idTreno);
            try {
                //invalido la cache numeri treno
                io.cache.invalidaCacheNumeriTreno(idTreno, null);
            } catch (NumeroTrenoDuplicatoException ex) {
                //errore irreversibile
                System.out.println("Errore irreversibile: errore numero duplicato durante un'eliminazione di cambio numero");
                System.exit(0);
            }
            if(!gruppoAzioniAperto){
                io.azioniManager.commitGruppoAzioni();
            }
        }//puo essere uno solo!
    }

    /**
     * Keeps an entry only if its number differs from the last entry kept. The input order is kept,
     * so the input must already be sorted by passaggio.
     */
    private LinkedList<DatiCambioNumero> compattaCambiNumero(List<DatiCambioNumero> ldcn) {
        LinkedList<DatiCambioNumero> risultato = new LinkedList<>();//non sappiamo quali saranno i dati inseriti
        String numeroPrecedente = "";
        for(DatiCambioNumero dcn : ldcn){
            if(!dcn.numero.equals(numeroPrecedente)){
                risultato.add(dcn);
                numeroPrecedente = dcn.numero;//in questo caso riportiamo il numero treno precedente
            }
        }
        return risultato;
    }

    @Override
    public IDTreno getIDTrenoDaNumero(String numero) {
        if(numero == null){
            return null;
        }
        // Surrounding spaces are ignored, so " 123 " finds the same train as "123".
        return io.cacheMapNumeriTreno.get(numero.trim());
    }

    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlob(String glob) {
        if(glob.contains("*") || glob.contains("?")){
            //search with *
            Pattern pattern = Glob.createPatternFromGlob(glob);
            // A TreeMap orders the results by train number text. The LinkedHashSet keeps that
            // order and lists a train only once if several of its numbers match.
            Map<String,IDTreno> map = new TreeMap<>();//it's sorted
            for(Map.Entry<String,IDTreno> entry : io.cacheMapNumeriTreno.entrySet()){
                String numeroTreno = entry.getKey();
                if(pattern.matcher(numeroTreno).matches()){
                    //it's a match! insert into results
                    map.put(numeroTreno, entry.getValue());
                }
            }
            return new LinkedHashSet<>(map.values());
        } else {
            //"normal" behaviour
            IDTreno idTreno = io.cacheMapNumeriTreno.get(glob);
            if(idTreno == null){
                return Collections.emptySet();
            } else {
                return Collections.singleton(idTreno);
            }
        }
    }

    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo, Consumer<? super String> errorSink) {
        //short-circuit if we want all trains:
        if(globMultiplo.trim().isEmpty()){
            return new HashSet<>(io.treni.getListaIDTreni());
        }
        
        // Line breaks act as separators like commas. Example: "12,3*\n45" gives the globs "12",
        // "3*" and "45".
        String[] globs = globMultiplo.replaceAll("[\\r\\n]+", ",").split(",");
        //initialize necessary data:
        //extract Patterns and put normal train numbers directly into result:
        Map<Integer,Pattern> patterns = new TreeMap<>();
        Multimap<Integer,IDTreno> multimap = TreeMultimap.create();
        for(int i = 0; i < globs.length; i++){
            String glob = globs[i].trim();
            if(glob.contains("*") || glob.contains("?")){
                patterns.put(i, Glob.createPatternFromGlob(glob));
            } else {
                //normal train number search
                IDTreno idTreno = io.cacheMapNumeriTreno.get(glob);
                if(idTreno != null){
                    multimap.put(i, idTreno);
                }
            }
        }
        if(!patterns.isEmpty()){
            //if we have patterns, we must search all trains
            for(Map.Entry<String,IDTreno> entryNumeroTreno : io.cacheMapNumeriTreno.entrySet()){
                String numeroTreno = entryNumeroTreno.getKey();
                for(Map.Entry<Integer,Pattern> entryPattern : patterns.entrySet()){
                    int index = entryPattern.getKey();
                    Pattern pattern = entryPattern.getValue();
                    
                    if(pattern.matcher(numeroTreno).matches()){
                        //it's a match! insert into results
                        multimap.put(index, entryNumeroTreno.getValue());
                        // Each train number is credited only to the first pattern that matches it.
                        // A later pattern that matches only the same numbers is therefore reported
                        // as finding nothing.
                        break;
                    }
                }
            }
        }
        //check for not found trains:
        for(int i = 0; i < globs.length; i++){
            if(multimap.get(i).isEmpty()){
                // The message shows the glob as it was written, before trimming.
                errorSink.accept("No trains found for " + globs[i]);
            }
        }
        return new LinkedHashSet<>(multimap.values());
    }
    
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo) {
        return getIDTrenoDaNumeroGlobMultiplo(globMultiplo, t -> {});//do not log errors
    }

    @Override
    public boolean modificaLocalitaPassaggio(IDTreno idTreno, int passaggio, int idLocalita) throws PermessiException {
        if(idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()){
            throw new IllegalArgumentException();//molto male
        }
        if(!io.mapLocalita.containsKey(idLocalita)){
            throw new IllegalArgumentException();//localita non esite...
        }
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if(passaggio < 1 || percorso.isEmpty() || passaggio > percorso.getLast().passaggio){
            throw new IllegalArgumentException();//passaggio errato!
        }
        // Route positions are read by index, which assumes passages are numbered 1..n in list
        // order.
        DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
        if(dpl.idLocalita == idLocalita){
            // Returns true without checking permissions when the locality is unchanged.
            return true;//ottimizzazione: niente premessi, niente modifiche, tutto ok!
        }
        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto;
        if(percorso.size() == 1){
            //il treno ha una sola localita, modificiamo quella
            io.permessi.checkPermessoLocalita(idLocalita);
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if(!gruppoAzioniAperto){
                io.azioniManager.iniziaGruppoAzioni();
            }
            io.azioniManager.backupTreno(idTreno);
            dpl.idLocalita = idLocalita;
            dpl.idBinarioPiazzamento = null;
        } else {
            //due opzioni:
            ////modifichiamo la localita e basta
            ////modifichiamo anche gli archi di passaggio
            //(i binari piazzamento vengono automaticamente modificati) NON ANCORA
            DatiPercorsoLocalita dplPrec = null;
            DatiPercorsoLocalita dplSucc = null;
            HashSet<Integer> setLoc = new HashSet<>();
            if(passaggio == 1){
                // The first passaggio has no previous locality, so any locality can be chosen,
                // subject to the check against the next one.
                setLoc.addAll(io.mapLocalita.keySet());//tutte le localita
            } else {
                //dobbiamo cercare gli archi dalla localita precedente
                dplPrec = percorso.get(passaggio-2);//localita precedente
                for(DatiArco da : io.mapArchi.values()){
                    if(da.idLocalitaProvenienza == dplPrec.idLocalita){
                        //candidata!
                        setLoc.add(da.idLocalitaDestinazione);//destinazione
                    }
                }
            }
            HashSet<Integer> setLoc2;
            // Of the candidates reachable from the previous locality, only those with an arc into
            // the next locality are kept. The last passaggio has no next locality to check.
            if(passaggio < percorso.getLast().passaggio){
                setLoc2= new HashSet<>();
                //non è l'ultima localita
                dplSucc = percorso.get(passaggio);//localita successiva
                for(DatiArco da : io.mapArchi.values()){
                    if(da.idLocalitaDestinazione == dplSucc.idLocalita){
                        if(setLoc.contains(da.idLocalitaProvenienza)){
                            setLoc2.add(da.idLocalitaProvenienza);
                        }
                    }
                }
            } else {
                setLoc2 = setLoc;
            }
            if(!setLoc2.contains(idLocalita)){
                // Returns false before any backup or change, so nothing is modified.
                return false;//localita non modificabile causa errore percorso
            }
            if(dplPrec != null){
                io.permessi.checkPermessoLocalita(dplPrec.idLocalita);
            }
            io.permessi.checkPermessoLocalita(idLocalita);
            if(dplSucc != null){
                io.permessi.checkPermessoLocalita(dplSucc.idLocalita);
            }
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if(!gruppoAzioniAperto){
                io.azioniManager.iniziaGruppoAzioni();
            }
            io.azioniManager.backupTreno(idTreno);
            dpl.idLocalita = idLocalita;
            // The placement track belonged to the old locality, so it is cleared.
            dpl.idBinarioPiazzamento = null;
            if(dplPrec != null){
                for(DatiArco da : io.mapArchi.values()){
                    if(da.idLocalitaProvenienza == dplPrec.idLocalita){
                        if(da.idLocalitaDestinazione == dpl.idLocalita){
                            //update dplPrec
                            dplPrec.datiPercorsoArco.idArco = da.idArco;
                        }
                    }
                }
            }
            if(dplSucc != null){
                for(DatiArco da : io.mapArchi.values()){
                    if(da.idLocalitaProvenienza == dpl.idLocalita){
                        if(da.idLocalitaDestinazione == dplSucc.idLocalita){
                            //update dpl
                            dpl.datiPercorsoArco.idArco = da.idArco;
                        }
                    }
                }
            }
        }
        
        //OK! Possiamo procedere!
        this.controllaPercorsoTreno(idTreno, percorso);//a1
        this.resetRTCTimeAndFolder(idTreno);//a2

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        
        if(!gruppoAzioniAperto){
            io.azioniManager.commitGruppoAzioni();
        }
        return true;
    }

    @Override
    public boolean modificaArcoPassaggio(IDTreno idTreno, int passaggio, int idArco) throws PermessiException {
        if(idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()){
            throw new IllegalArgumentException();//molto male
        }
        io.permessi.checkPermessoTreno(idTreno);
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if(passaggio < 1 || percorso.isEmpty() || passaggio > (percorso.getLast().passaggio-1)){
            throw new IllegalArgumentException();//passaggio errato!
        }
        DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco.idArco == idArco){
            return true;//ottimizzazione: niente permessi, niente modifiche, tutto ok
        }
        //di questo percorso successivo, controllo i permessi
        DatiPercorsoLocalita dplSucc = percorso.get(passaggio);//localita successiva
        DatiArco da = io.mapArchi.get(idArco);
        // The arc must run from this passaggio's locality to the next one. Otherwise the method
        // returns false and nothing changes.
        if(da.idLocalitaDestinazione == dplSucc.idLocalita){
            if(da.idLocalitaProvenienza == dpl.idLocalita){
                //test positivo! Possiamo modificare!
                io.permessi.checkPermessoLocalita(dpl.idLocalita);
                io.permessi.checkPermessoLocalita(dplSucc.idLocalita);
                boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
                if(!gruppoAzioniAperto){
                    io.azioniManager.iniziaGruppoAzioni();
                }
                io.azioniManager.backupTreno(idTreno);
                
                dpl.datiPercorsoArco.idArco = idArco;
                
                this.controllaPercorsoTreno(idTreno, percorso);//a1
                this.resetRTCTimeAndFolder(idTreno);//a2

                io.treniModificati.add(idTreno);
                io.percorsiTreniModificati.add(idTreno);
                io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

                if(!gruppoAzioniAperto){
                    io.azioniManager.commitGruppoAzioni();
                }
                return true;
            }
        }
        return false;
    }
}
