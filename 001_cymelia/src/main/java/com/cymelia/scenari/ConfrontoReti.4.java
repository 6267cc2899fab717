package com.cymelia.scenari;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiArco;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Frame that compares two scenarios. Localities and lines are matched when they share a
 * description for any code type. The result is a list of readable differences plus colours and
 * comments on unmatched elements.
 */
public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable{ 
    
    public ResourceBundle testi=null;

    /**
     * Scenario id to display name. It fills the {1}/{3} style placeholders of the messages, so
     * both compared ids must be present.
     */
    TreeMap<Integer,String> mapScenari=null;
    
    DBConnector con=null;
    
    JDialogConfrontoReti jDialogConfrontoScenari=null;
 
    Integer idScenario1=null;
    
    Integer idScenario2=null;
    
    int progresso=0;
    
    public Map<Integer, DatiTipoCodice> mapTipiCodice=new HashMap<>();
    
    /**
     * Because keys are scenario-2 ids and values scenario-1 ids, scenario-2 lookups use
     * containsKey and scenario-1 lookups use containsValue. containsValue is a linear scan.
     */
    Map<Integer,Integer> mapCorrispondenzeLocalita=new HashMap<>(); /// id scenario 2 => id scenario 1
    
    Map<Integer,Integer> mapCorrispondenzeArchi=new HashMap<>(); /// id scenario 2 => id scenario 1
    
    Map<Integer,Integer> mapCorrispondenzeLinee=new HashMap<>(); /// id scenario 2 => id scenario 1
    
    Set<Integer> archi1SenzaCorrispondenze=new HashSet<>();
    
    Set<Integer> archi2SenzaCorrispondenze=new HashSet<>();
    
    Set<Integer> localita1SenzaCorrispondenze=new HashSet<>();
    
    Set<Integer> localita2SenzaCorrispondenze=new HashSet<>();
    
    /**
     * Keyed first by scenario id and then by element id. The comparison expects both idScenario1
     * and idScenario2 to be loaded, or get() returns null and the loops throw.
     */
    Map<Integer, Map<Integer, DatiLocalita>> mapIdScenarioDatiLocalita=new HashMap<>();

    Map<Integer, Map<Integer, DatiArco>> mapIdScenarioDatiArco=new HashMap<>();
    
    Map<Integer, Map<Integer, DatiLinea>> mapIdScenarioDatiLinea=new HashMap<>();
    
    Map<Integer,LinkedList<DatiLineaProgressive>> mapLineeCambiProgressiva=new HashMap<Integer,LinkedList<DatiLineaProgressive>>();
    
    /**
     * Holds progressives only for lines that found a match, keyed by line id of either scenario.
     * Each line is read from the database at most once.
     */
    Map<Integer,List<DatiLineaProgressive>> mapIdLineaProgressive=new HashMap<Integer,List<DatiLineaProgressive>>();
    
    /**
     * Case-insensitive ordering sorts the messages and also drops a message that differs from an
     * existing one only in letter case.
     */
    TreeSet<String> output=new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * A lower number means a higher impact, so 1 ranks above 2.
     */
    static int VERY_HIGH_IMPACT_PRIORITY=1;
    static int HIGH_IMPACT_PRIORITY=2;
 
    /////////////////// CONFRONTI LOCALITA' E ARCHI /////////////////////////
    
    List<String> confrontaLocalita() {
        	List<String> result=new ArrayList<>();
        
        	// Every pair of localities is tested against every code type: n1 x n2 x k comparisons.
        	// The break stops only the code-type loop, so scanning goes on with the next dl2. If
        	// several scenario-1 localities share a code with the same dl2, the one iterated last
        	// overwrites the mapping.
        	for (DatiLocalita dl1 : mapIdScenarioDatiLocalita.get(idScenario1).values()) {
        		for (DatiLocalita dl2 : mapIdScenarioDatiLocalita.get(idScenario2).values()) {
        			for (int idTipoCodice : mapTipiCodice.keySet()){	
        				String s1=dl1.mappaDescrizioni.get(idTipoCodice);
        				String s2=dl2.mappaDescrizioni.get(idTipoCodice);
        
        				// A null description means the code type is absent for that locality. Two
        				// absent codes never count as a match.
        				if (s1 != null && s2 != null && s1.equals(s2)) {
        					mapCorrispondenzeLocalita.put(dl2.idLocalita, dl1.idLocalita);	
        					break;
        				}		
        			}
        		}
        	}

        // These loads must follow the locality matching and precede the comparisons below, which
        // read the data they prepare.
        caricaArchi();
        caricaCommentiLinea();
        caricaBinari();
        caricaMarciapiedi();
        caricaDatiArcoLocalita();
        caricaMatriciStazione();
        
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
            DatiLocalita dl1=mapIdScenarioDatiLocalita.get(idScenario1).get(e.getValue());
            DatiLocalita dl2=mapIdScenarioDatiLocalita.get(idScenario2).get(e.getKey());
            
            output.addAll(confrontaLocalita(dl1, dl2));
            
            output.addAll(confrontaArchi(dl1, dl2));

            // The bar advances once per matched pair here and again in the next loop. Its range
            // must cover twice the number of matches.
            jDialogConfrontoScenari.progresso.setValue(progresso++);
        }
        
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
            DatiLocalita dl1=mapIdScenarioDatiLocalita.get(idScenario1).get(e.getValue());
            DatiLocalita dl2=mapIdScenarioDatiLocalita.get(idScenario2).get(e.getKey());
            
            // Tracks, platforms, matrices and depots are compared only when both localities have
            // the same type. A type change is reported elsewhere, not as missing tracks.
            if (dl1.getTipo().getTipo().equals(dl2.getTipo().getTipo())) {
                if (this.isSTA(dl1)) {
                    result.addAll(confrontaBinari(dl1, dl2));
                    
                    result.addAll(confrontaMarciapiedi(dl1, dl2));
                }
                
                if (this.isSTA(dl1)) {
                    result.addAll(confrontaMatriciStazione(dl1, dl2));
                    
                    result.addAll(confrontaDepositi(dl1, dl2));
                }
            }
            jDialogConfrontoScenari.progresso.setValue(progresso++);
        }
        
        for (DatiLocalita dl1 : mapIdScenarioDatiLocalita.get(idScenario1).values()) {
            // A scenario-1 locality is unmatched when no scenario-2 id maps to it.
            if (!mapCorrispondenzeLocalita.containsValue(dl1.idLocalita)) {
                String messaggio=MessageFormat.format(
                        testi.getString("ConfrontaScenari.localitaNonPresente"),
                        dl1.mappaDescrizioni.values().toString(),mapScenari.get(idScenario2));
                
                String messaggio2=MessageFormat.format(
                        testi.getString("ConfrontaScenariGrafico.localitaNonPresente"),
                        mapScenari.get(idScenario2));
                
                result.add(messaggio);
                
                localita1SenzaCorrispondenze.add(dl1.idLocalita);
                
                aggiungiCommentoLocalita(dl1,messaggio2);
                
                // Stations and junctions are always very high impact. Other localities are ranked
                // by the arcs that touch them.
                if (this.isSTA(dl1) || this.isJUN(dl1)) {
                    setColoreLocalita(dl1.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                } else {
                    // setColoreLocalita is called once for every arc touching the locality, so a
                    // locality with several arcs gets several calls. mapCorrispondenzeLinee must
                    // already be filled by caricaLinee, or every line counts as unmatched.
                    for (DatiArco da : mapIdScenarioDatiArco.get(idScenario1).values()) {
                        if (da.idLocalitaProvenienza==dl1.idLocalita || da.idLocalitaDestinazione==dl1.idLocalita) {
                            // An arc with no line, or on a line absent from the other scenario,
                            // makes the locality very high impact. An arc on a matched line makes
                            // it only high impact.
                            if (da.idLinea==null) {
                                setColoreLocalita(dl1.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                            } else {
                                if (!mapCorrispondenzeLinee.containsValue(da.idLinea)) {
                                    setColoreLocalita(dl1.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                                } else {
                                    setColoreLocalita(dl1.idLocalita,HIGH_IMPACT_PRIORITY);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        for (DatiLocalita dl2 : mapIdScenarioDatiLocalita.get(idScenario2).values()) {
            // Mirror of the scenario-1 pass. Here the scenario-2 id is the map key, so containsKey
            // is used.
            if (!mapCorrispondenzeLocalita.containsKey(dl2.idLocalita)) {
                String messaggio=MessageFormat.format(
                        testi.getString("ConfrontaScenari.localitaNonPresente"),
                        dl2.mappaDescrizioni.values().toString(),mapScenari.get(idScenario1));
                
                String messaggio2=MessageFormat.format(
                        testi.getString("ConfrontaScenariGrafico.localitaNonPresente"),
                        mapScenari.get(idScenario1));
                
                result.add(messaggio);
                
                localita2SenzaCorrispondenze.add(dl2.idLocalita);
                
                aggiungiCommentoLocalita(dl2,messaggio2);
                
                if (this.isSTA(dl2) || this.isJUN(dl2)) {
                    setColoreLocalita(dl2.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                } else {
                    for (DatiArco da : mapIdScenarioDatiArco.get(idScenario2).values()) {
                        if (da.idLocalitaProvenienza==dl2.idLocalita || da.idLocalitaDestinazione==dl2.idLocalita) {
                            if (da.idLinea==null) {
                                setColoreLocalita(dl2.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                            } else {
                                if (!mapCorrispondenzeLinee.containsKey(da.idLinea)) {
                                    setColoreLocalita(dl2.idLocalita,VERY_HIGH_IMPACT_PRIORITY);
                                } else {
                                    setColoreLocalita(dl2.idLocalita,HIGH_IMPACT_PRIORITY);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // This relies on mapCorrispondenzeArchi as it stands after the per-locality comparisons
        // above. An arc is unmatched when no scenario-2 arc maps to it.
        for (DatiArco da1 : mapIdScenarioDatiArco.get(idScenario1).values()) {
            if (!mapCorrispondenzeArchi.containsValue(da1.idArco)) {
                archi1SenzaCorrispondenze.add(da1.idArco);
                
    
                // A missing arc on a line that exists in both scenarios is reported as a line arc
                // with high impact. A missing arc with no line, or on an unmatched line, is very
                // high impact.
                if (da1.idLinea!=null) {
                    if (mapCorrispondenzeLinee.containsValue(da1.idLinea)) {
                        setColoreArco(da1.idArco,HIGH_IMPACT_PRIORITY);
                
                        String messaggio=MessageFormat.format(
                                testi.getString("ConfrontaScenari.arcoDiLineaNonPresente"),
                                da1.mappaDescrizioni.values().toString(),mapScenari.get(idScenario2));
                        
                        String messaggio2=MessageFormat.format(
                                testi.getString("ConfrontaScenariGrafico.arcoDiLineaNonPresente"),
                                mapScenari.get(idScenario2));
                        
                        result.add(messaggio);
                        
                        aggiungiCommentoArco(da1,messaggio2);
                    } else {
                        setColoreArco(da1.idArco,VERY_HIGH_IMPACT_PRIORITY);
                    
                        String messaggio=MessageFormat.format(
                                testi.getString("ConfrontaScenari.arcoNonPresente"),
                                da1.mappaDescrizioni.values().toString(),mapScenari.get(idScenario2));
                        
                        String messaggio2=MessageFormat.format(
                                testi.getString("ConfrontaScenariGrafico.arcoNonPresente"),
                                mapScenari.get(idScenario2));
                        
                        result.add(messaggio);
                        
                        aggiungiCommentoArco(da1,messaggio2);                    
                    }
                } else {
                    setColoreArco(da1.idArco,VERY_HIGH_IMPACT_PRIORITY);
                    
                    String messaggio=MessageFormat.format(
                            testi.getString("ConfrontaScenari.arcoNonPresente"),
                            da1.mappaDescrizioni.values().toString(),mapScenari.get(idScenario2));
                    
                    String messaggio2=MessageFormat.format(
                            testi.getString("ConfrontaScenariGrafico.arcoNonPresente"),
                            mapScenari.get(idScenario2));
                    
                    result.add(messaggio);
                    
                    aggiungiCommentoArco(da1,messaggio2);                                        
                }
               
            }
        }

        
        // Mirror of the scenario-1 arc pass, looking arcs up by key.
        for (DatiArco da2 : mapIdScenarioDatiArco.get(idScenario2).values()) {
            if (!mapCorrispondenzeArchi.containsKey(da2.idArco)) {
                archi2SenzaCorrispondenze.add(da2.idArco);
                
                if (da2.idLinea!=null) {
                    if (mapCorrispondenzeLinee.containsKey(da2.idLinea)) {
                        setColoreArco(da2.idArco,HIGH_IMPACT_PRIORITY);
                
                        String messaggio=MessageFormat.format(
                                testi.getString("ConfrontaScenari.arcoDiLineaNonPresente"),
                                da2.mappaDescrizioni.values().toString(),mapScenari.get(idScenario1));
                        
                        String messaggio2=MessageFormat.format(
                                testi.getString("ConfrontaScenariGrafico.arcoDiLineaNonPresente"),
                                mapScenari.get(idScenario1));
                        
                        result.add(messaggio);
                        
                        aggiungiCommentoArco(da2,messaggio2);
                    } else {
                        setColoreArco(da2.idArco,VERY_HIGH_IMPACT_PRIORITY);
                    
                        String messaggio=MessageFormat.format(
                                testi.getString("ConfrontaScenari.arcoNonPresente"),
                                da2.mappaDescrizioni.values().toString(),mapScenari.get(idScenario1));
                        
                        String messaggio2=MessageFormat.format(
                                testi.getString("ConfrontaScenariGrafico.arcoNonPresente"),
                                mapScenari.get(idScenario1));
                        
                        result.add(messaggio);
                        
                        aggiungiCommentoArco(da2,messaggio2);                    
                    }
                } else {
                    setColoreArco(da2.idArco,VERY_HIGH_IMPACT_PRIORITY);
                    
                    String messaggio=MessageFormat.format(
                            testi.getString("ConfrontaScenari.arcoNonPresente"),
                            da2.mappaDescrizioni.values().toString(),mapScenari.get(idScenario1));
                    
                    String messaggio2=MessageFormat.format(
                            testi.getString("ConfrontaScenariGrafico.arcoNonPresente"),
                            mapScenari.get(idScenario1));
                    
                    result.add(messaggio);
                    
                    aggiungiCommentoArco(da2,messaggio2);                                        
                }
            }
        }
        
        
        return result;
    }
 
    
    /**
     * Only mapLineeCambiProgressiva is cleared here. Both scenarios' lines write into it by line
     * id, so the two scenarios must not share line ids, or one entry replaces the other.
     */
    void caricaLinee() {
        mapLineeCambiProgressiva.clear();
        
        Map<Integer, DatiLinea> ml1=mapIdScenarioDatiLinea.get(idScenario1);
        Map<Integer, DatiLinea> ml2=mapIdScenarioDatiLinea.get(idScenario2);
        
        for (DatiLinea dl : ml1.values()) {
            mapLineeCambiProgressiva.put(dl.getID(), con.leggiProgressiveLinea(dl.getID()));
        }
        
        for (DatiLinea dl : ml2.values()) {
            mapLineeCambiProgressiva.put(dl.getID(), con.leggiProgressiveLinea(dl.getID()));
        }
        
        
        // Same any-shared-code rule as for localities. The break stops only the code-type loop, so
        // a scenario-2 line matching several scenario-1 lines keeps the last one. This must run
        // before confrontaLinee, which reads mapIdLineaProgressive for every matched pair.
        for (DatiLinea dl2 : ml2.values()) {
            for (DatiLinea dl1 : ml1.values()) {
                for (int idTipoCodice : mapTipiCodice.keySet()){				
                    String s1=dl1.mappaDescrizioni.get(idTipoCodice);
                    String s2=dl2.mappaDescrizioni.get(idTipoCodice);

                    if (s1!=null && s2!=null && s1.equals(s2)) {
                        mapCorrispondenzeLinee.put(dl2.getID(), dl1.getID());                        
                        
                        if (!mapIdLineaProgressive.containsKey(dl1.getID())) {
                            mapIdLineaProgressive.put(dl1.getID(),con.leggiProgressiveLinea(dl1.getID()));
                        }
                        
                        if (!mapIdLineaProgressive.containsKey(dl2.getID())) {
                            mapIdLineaProgressive.put(dl2.getID(),con.leggiProgressiveLinea(dl2.getID()));
                        }                        
                        
                        break;
                    }		
                }
            }
        }
    }

    /**
     * Returns the origin of the chain of DN/DC arcs of the line. It throws NoSuchElementException
     * when the line has no such arc in that scenario.
     */
    private int getIdLocalitaProvenienzaLinea(Integer idLinea, int idScenario) {
        Set<DatiArco> archiLinea=new HashSet<>();
        
        for (DatiArco da : mapIdScenarioDatiArco.get(idScenario).values()) {
            if (idLinea.equals(da.idLinea)) {
                // Only arcs used as DN or DC take part in the chain. Arcs of other uses on the
                // same line are ignored.
                if (IDatiArco.UsoArco.DN.equals(da.usoArco) || IDatiArco.UsoArco.DC.equals(da.usoArco)) {
                    archiLinea.add(da);
                }
            }
        }
        
        LinkedList<DatiArco> res=new LinkedList<>();
        
        int sizePrecedente=0;
        
        // concatena gli archi della linea finche' nessun arco si aggancia piu' alle estremita'
        while (archiLinea.size()!=sizePrecedente) {
            // Each pass joins any arc that continues the tail or precedes the head. The loop ends
            // when a whole pass removes nothing. For arcs A->B, B->C, C->D met in the order B->C,
            // C->D, A->B, one pass builds A..D.
            sizePrecedente=archiLinea.size();
            
            for (Iterator<DatiArco> it = archiLinea.iterator(); it.hasNext();) {
                    DatiArco dal = it.next();
                    
                    if (IDatiArco.UsoArco.DN.equals(dal.usoArco) || IDatiArco.UsoArco.DC.equals(dal.usoArco)) {
                            // The seed is whichever arc the HashSet yields first. If the arcs form
                            // separate pieces, the result is an end of the piece that grew from
                            // that seed, and the other arcs stay in the set.
                            if (res.isEmpty()) {
                                    res.add(dal);
                                    it.remove();                        
                            } else {
                                    if (dal.idLocalitaProvenienza==res.getLast().idLocalitaDestinazione) {
                                            res.addLast(dal);
                                            it.remove();
                                    } else if (dal.idLocalitaDestinazione==res.getFirst().idLocalitaProvenienza) {
                                            res.addFirst(dal);
                                            it.remove();
                                    }
                            }
                    }
            }
        }		
        
        return res.getFirst().idLocalitaProvenienza;
    }
    
    /**
     * Same chaining as the origin lookup, returning the destination at the tail. It throws
     * NoSuchElementException when the line has no DN/DC arc.
     */
    private int getIdLocalitaDestinazioneLinea(Integer idLinea, int idScenario) {
        Set<DatiArco> archiLinea=new HashSet<>();
        
        for (DatiArco da : mapIdScenarioDatiArco.get(idScenario).values()) {
            if (idLinea.equals(da.idLinea)) {
                if (IDatiArco.UsoArco.DN.equals(da.usoArco) || IDatiArco.UsoArco.DC.equals(da.usoArco)) {
                    archiLinea.add(da);
                }
            }
        }
        
        LinkedList<DatiArco> res=new LinkedList<>();
        
        int sizePrecedente=0;
        
        // concatena gli archi della linea finche' nessun arco si aggancia piu' alle estremita'
        while (archiLinea.size()!=sizePrecedente) {
            sizePrecedente=archiLinea.size();
            
            for (Iterator<DatiArco> it = archiLinea.iterator(); it.hasNext();) {
                    DatiArco dal = it.next();
                    
                    if (IDatiArco.UsoArco.DN.equals(dal.usoArco) || IDatiArco.UsoArco.DC.equals(dal.usoArco)) {
                            if (res.isEmpty()) {
                                    res.add(dal);
                                    it.remove();                        
                            } else {
                                    if (dal.idLocalitaProvenienza==res.getLast().idLocalitaDestinazione) {
                                            res.addLast(dal);
                                            it.remove();
                                    } else if (dal.idLocalitaDestinazione==res.getFirst().idLocalitaProvenienza) {
                                            res.addFirst(dal);
                                            it.remove();
                                    }
                            }
                    }
            }
        }		
        
        return res.getLast().idLocalitaDestinazione;
    }
    
    
    
    List<String> confrontaLinee() {
        List<String> result=new ArrayList<>();
        
        final Map<Integer, DatiLinea> ml1 = mapIdScenarioDatiLinea.get(idScenario1);
        final Map<Integer, DatiLinea> ml2 = mapIdScenarioDatiLinea.get(idScenario2);
        
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLinee.entrySet()) {
            DatiLinea l1=ml1.get(e.getValue());
            DatiLinea l2=ml2.get(e.getKey());
            
                // The containsKey test comes first so that, thanks to short-circuit ||, get() is
                // never unboxed when it is null. An endpoint with no matching locality counts as a
                // mismatch. The chain is rebuilt for every call, about three times per endpoint.
                if (!mapCorrispondenzeLocalita.containsKey(
                                getIdLocalitaProvenienzaLinea(l2.getID(), idScenario2))
                        ||
                        getIdLocalitaProvenienzaLinea(l1.getID(), idScenario1)!=
                                mapCorrispondenzeLocalita.get(
                                        getIdLocalitaProvenienzaLinea(l2.getID(), idScenario2))) {

                                                System.out.println("linee: origini non coincidenti");
                        String messaggio=MessageFormat.format(
                                        testi.getString("ConfrontaScenari.errori.linee.origini.nonCoincidente"), 
                                                l1.mappaDescrizioni.values().toString(), 
                                                mapScenari.get(idScenario1),
                                                l2.mappaDescrizioni.values().toString(),
                                                mapScenari.get(idScenario2));

                                result.add(messaggio);
                }
                

                // The same check for the line's final locality. Both messages can be added for one
                // pair.
                if (!mapCorrispondenzeLocalita.containsKey(
                                getIdLocalitaDestinazioneLinea(l2.getID(), idScenario2))
                        ||
                        getIdLocalitaDestinazioneLinea(l1.getID(), idScenario1)!=
                                mapCorrispondenzeLocalita.get(
                                        getIdLocalitaDestinazioneLinea(l2.getID(), idScenario2))) {

                                                System.out.println("linee: destinazioni non coincidenti");
                        String messaggio=MessageFormat.format(
                                        testi.getString("ConfrontaScenari.errori.linee.destinazioni.nonCoincidente"), 
                                                l1.mappaDescrizioni.values().toString(), 
                                                mapScenari.get(idScenario1),
                                                l2.mappaDescrizioni.values().toString(),
                                                mapScenari.get(idScenario2));

                                result.add(messaggio);
                }
                
            // Progressives are compared for every matched pair, even when the endpoints differ.
            result.addAll(confrontaProgressiveLinee(mapIdLineaProgressive.get(l1.getID()), mapIdLineaProgressive.get(l2.getID())));			
        }


        // A line is reported missing in each direction, once per unmatched line, using the other
        // scenario's name.
        for (DatiLinea dl1 : mapIdScenarioDatiLinea.get(idScenario1).values()) {
                if (!mapCorrispondenzeLinee.containsValue(dl1.getID())) {

                        String messaggio=MessageFormat.format(
                                        testi.getString("ConfrontaScenari.lineaNonPresente"), 
                                        dl1.mappaDescrizioni.values().toString(),
                                        mapScenari.get(idScenario2));
                        result.add(messaggio);
                }
        }


        for (DatiLinea dl2 : mapIdScenarioDatiLinea.get(idScenario2).values()) {
                if (!mapCorrispondenzeLinee.containsKey(dl2.getID())) {

                        String messaggio=MessageFormat.format(
                                        testi.getString("ConfrontaScenari.lineaNonPresente"), 
                                        dl2.mappaDescrizioni.values().toString(),
                                        mapScenari.get(idScenario1));
                        result.add(messaggio);
                }
        }
        
        return result;
    }
}
