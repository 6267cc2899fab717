/*
 * Reads a semicolon-separated file that assigns trains to rolling-stock diagrams and keeps the
 * accepted rows in a map keyed by train, for the diagram creation screen. caricaDaCSV checks each
 * row against the scenario's trains, compositions and existing rotabili, then makes two more
 * passes over the accepted rows. The first adds warnings, and the second checks each diagram name
 * that does not yet exist. It reports everything through a RisultatiCaricamento instead of
 * throwing. Each load clears the map first, so the map holds only the outcome of the last file.
 */
package com.cymelia.funzioniInterne.diagram;

import com.cymelia.base.BOMBufferedReader;
import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Struttura dati utilizzata dalla schermata di creazione diagram
 */
class DatiDiagram {
    /**
     * Holds one entry per train: a later put for the same IDTreno replaces the earlier one, and
     * caricaDaCSV removes entries it later rejects.
     */
    private Map<IDTreno, DatoDiagramSingolo> mapDiagram;

    /**
     * Returns the field itself, so callers see later loads and removals; the screen reads its size
     * as the count of loaded rows.
     */
    Map<IDTreno, DatoDiagramSingolo> getListDatiDiagram() {
        return mapDiagram;
    }
     
    /**
     * Replaces any entry already stored for the same train.
     */
    void addDatoDiagramTreno(IDTreno idt, DatoDiagramSingolo dds){
        mapDiagram.put(idt, dds);
    }
    
    DatiDiagram() {
        mapDiagram = new HashMap<>();
    }
    
    /**
     * Rows are either "train;composition;diagram" or "train;diagram". For example "1234;ABC;D1"
     * picks the composition whose description under tipoCodice is ABC, while "1234;D1" uses the
     * train's current composition. A bad row adds an error and is skipped, and the loop goes on.
     * Any exception ends the whole load with one error, and rows already put into the map stay
     * there.
     */
    RisultatiCaricamento caricaDaCSV(File f, IDatiTipoCodice tipoCodice, InterfacciaOrario io) {
        RisultatiCaricamento ris = new RisultatiCaricamento();
        
        // Clearing first means a second load does not mix rows from two files.
        mapDiagram.clear();
        
        // Trains seen once; a second sighting turns the train into a duplicate.
        Set<IDTreno> treniProcessati = new HashSet<>();
        // Trains that appeared more than once; every later row for them is skipped with no further
        // message.
        Set<IDTreno> treniMultipliRimossi = new HashSet<>();
        // Diagram names not found among the existing rotabili, each mapped to the trains that ask
        // for it, checked after the whole file is read.
        Map<String, Set<IDTreno >> mapDiagramDaCreare = new HashMap<>();

        List<IDatiComposizione> listaComposizioni = 
                io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale();
        List<IDatiRotabile> listaRotabili = 
                io.getRotabili().getRotabiliOrdinati();
        
        try (BOMBufferedReader br = BOMBufferedReader.create(f)) {
            String line;
            
            while ((line = br.readLine()) != null) {
                // String.split drops trailing empty fields, so "1234;D1;" gives two parts and is
                // read as a two-field row, while an empty line gives one part and is rejected.
                String [] splitStr = line.split(";");

                if (splitStr.length != 3 && splitStr.length != 2) {
                    ris.addErrore("Mi aspettavo una stringa separata da ; con 2 o 3 parti, ma ho trovato questo e l'ho ignorato: " + line);
                    //vai riga successiva
                    continue;
                }
                
                //controllo che la riga posso aggiungerla
                IDTreno idt = io.getTreni().getIDTrenoDaNumero(splitStr[0]);
                
                //controllo se il treno esiste, altrimenti vai riga successiva
                if (idt == null) {
                    ris.addErrore("Il numero treno " + splitStr[0] + " non corrisponde a nessun treno in questo scenario, riga saltata: " + line);
                    //vai riga successiva
                    continue;
                }
                
                //controllo se il treno ho già visto il treno più volte (nel caso avvisa e non carico nessuna riga di quel treno)
                if (treniMultipliRimossi.contains(idt)) {
                    //vai riga successiva
                    continue;
                }
                
                //controllo se ho già visto il treno processato
                if (treniProcessati.contains(idt)) {
                    ris.addErrore("Il treno numero " + splitStr[0] + " è presente più volte nel file di input, tutte le sue righe sono saltate");
                    // Drops the entry stored from the train's first row, so no row of a duplicated
                    // train stays loaded.
                    mapDiagram.remove(idt);
                    treniMultipliRimossi.add(idt);
                    //vai riga successiva
                    continue;
                }
                
                // Marked before the composition and diagram checks, so a second row for this train
                // counts as a duplicate even if the first row was later skipped.
                treniProcessati.add(idt);
                
                IDatiComposizione dc = null;
                
                //prendi la composizione specificata, se specificata
                if (splitStr.length == 3) {
                    for (IDatiComposizione comp : listaComposizioni) {
                        // The match ignores case and trims only the file field, not the stored
                        // description; the first match in serial order wins.
                        if (comp.getDescrizione(tipoCodice).toLowerCase().equals(splitStr[1].trim().toLowerCase())) {
                            dc = comp;
                            break;
                        }
                    }
                    
                    if (dc == null) {
                       ris.addErrore("La composizione " + splitStr[1] + " non corrisponde a nessuna composizione in questo scenario, riga saltata: " + line);
                       //vai riga successiva
                       continue;
                    }
                } else {
                    try {
                        // A missing or failing lookup of the current composition is caught here,
                        // so it skips just this row instead of ending the load.
                        dc = io.getTreni().getComposizioneTreno(idt, 1).getComposizione();
                    } catch (Exception e) {
                        ris.addErrore("Non sono riuscito a trovare la composizione attuale del treno " + splitStr[0]);
                        //vai riga successiva
                        continue;                        
                    }
                }
                
                // The diagram name is always the last field: index 2 for three-field rows, 1 for
                // two-field rows.
                int indiceRot = splitStr.length - 1;
                
                DatoDiagramSingolo dds = new DatoDiagramSingolo(dc, splitStr[indiceRot].trim());
                
                boolean trovato = false;
                boolean errore = false;
                
                //cerco il diagram dentro la lista dei diagram esistenti
                for (IDatiRotabile dr : listaRotabili) {
                    // Diagrams are matched by description ignoring case; only the first rotabile
                    // with that name is checked.
                    if (!dr.getDescrizione().toLowerCase().equals(dds.getDescrizione().toLowerCase())) {
                        continue;
                    }

                    trovato = true;
                    
                    //c'è corrispondenza tra diagram (tramite il nome) ma non tra materiale
                    if (dr.getID() != dds.getComposizione().getID()) {
                        ris.addErrore("Il diagram " + dr.getDescrizione() + " è già associato a un altro materiale, impossibile associarlo anche al materiale " + dc.getDescrizione(tipoCodice) + ", riga saltata: " + line);
                        errore = true;
                    }
                    break;
                }
                
                //se c'è errore salta il dato corrente e vai riga successiva
                if (errore) {
                    continue;
                }
                
                // Reached both for a known diagram with a matching composition and for a name not
                // found at all.
                mapDiagram.put(idt, dds);
                
                //se non trovava il diagram, saranno necessari ulteriori check per determinare se bisogna creare il diagram oppure no
                if (false == trovato){
                    if (!mapDiagramDaCreare.containsKey(dds.getDescrizione())) {
                        mapDiagramDaCreare.put(dds.getDescrizione(), new HashSet<>());
                    }

                    mapDiagramDaCreare.get(dds.getDescrizione()).add(idt);
                }
            }
            
            //warning: propongo riassociazioni di materiale ad un treno per riallineare il sistema:
            //materiale attuale = materiale da associare
            for (IDTreno idt : mapDiagram.keySet()) {
                // This pass adds no errors and removes nothing; it only adds warnings for trains
                // whose diagram already exists.
                DatoDiagramSingolo dds = mapDiagram.get(idt);
                
                //se è un diagram da creare, nascondi il warning
                if (mapDiagramDaCreare.containsKey(dds.getDescrizione())) {
                    continue;
                }
                
                IDatiComposizione comp = io.getTreni().getComposizioneTreno(idt, 1).getComposizione();
                
                if (Objects.equals(comp,dds.getComposizione())){
                    ris.addWarning(
                        "Il treno " + io.getTreni().getNumeroTreno(idt) + 
                        " al momento è associato al materiale " + comp.getDescrizione(tipoCodice) + 
                        ", verrà riassociato al materiale " + comp.getDescrizione(tipoCodice));
                }
            }

            // Groups the trains asking for each new diagram by their current composition, because
            // one new diagram can take only one composition.
            for (String diagDaCreare : mapDiagramDaCreare.keySet()) {
                Map<IDatiComposizione, Set<IDTreno>> mapComposizioniNuovoDiagram = new HashMap<>();

                for (IDTreno idt : mapDiagramDaCreare.get(diagDaCreare)) {
                    IDatiComposizione composizioneCorrente = io.getTreni().getComposizioneTreno(idt, 1).getComposizione();

                    if (!mapComposizioniNuovoDiagram.containsKey(composizioneCorrente)) {
                        mapComposizioniNuovoDiagram.put(composizioneCorrente, new HashSet<>());
                    }

                    mapComposizioniNuovoDiagram.get(composizioneCorrente).add(idt);
                }

                // Example: D9 is new and trains 1 and 2 currently run compositions A and B, so
                // there are two groups; both trains are dropped from the map and one error lists
                // them.
                if (mapComposizioniNuovoDiagram.size() > 1) {
                    String msg =
                            "Non è possibile creare il diagram " + diagDaCreare + 
                            " poiché sono associati treni con materiali differenti:";

                    for (IDatiComposizione comp : mapComposizioniNuovoDiagram.keySet()) {
                        msg += " " + comp.getDescrizione(tipoCodice) + " associato ai treni";
                        
                        for (IDTreno idt : mapComposizioniNuovoDiagram.get(comp)) {
                            msg += " " + io.getTreni().getNumeroTreno(idt) + ",";
                            mapDiagram.remove(idt);
                        }
                    }
                    
                    ris.addErrore(msg);
                } else {
                    // With one group, the loop just reads that group's description for the
                    // warning; the group is never empty because a name is only added together with
                    // a train.
                    String tsAssociato = null;
                    
                    for (IDatiComposizione comp : mapComposizioniNuovoDiagram.keySet()) {
                        tsAssociato = comp.getDescrizione(tipoCodice);
                    }
                    
                    ris.addWarning("Il diagram " + diagDaCreare + " non è attualmente presente e verrà creato, associato al trainset " + tsAssociato);
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
            
            ris.addErrore("Si è verificata un'eccezione: " + e.getMessage());
        }        
        return ris;      
    }
    
    void salva(TrenoBase tb, InterfacciaOrario io) throws Exception {
        throw new Exception("Rivedere implementazione in Treno 3.2");
    }
}
