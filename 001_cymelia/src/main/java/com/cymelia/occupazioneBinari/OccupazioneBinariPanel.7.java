package com.cymelia.occupazioneBinari;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JPanel;

/** Panel per la visualizzaione dell'occupazione dei binari di una localita'.
 */
public class OccupazioneBinariPanel extends JPanel implements Exportable {
    
    /* dati passati nell'ultima chiamata al metodo setIDLocalitaCollezioniTreni */
    private IDatiLocalita localita;
    private IDatiTipoCodice tipoCodice;
    private Set<Integer> setCollezioni;
    private Collection<IDTreno> treniFiltrati;
    
    
    
    
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    
    private Map<Integer, DatiArcoLocalita> mapDatiArcoLocalita;
    

    
    
    
    /* ------------------------ Campi prodotti dalla ricerca dei dati -------------------------- */
    
    // elenco dei treni visualizzati
    private Set<IDTreno> treniVisualizzati;
    
    // insieme dei depositi della localita ricercata
    private Set<Integer> setDepositi;
    
    
    protected List<DatiOccupazioneBinario> listaOccupazioniBinario;
    
    /* ------------------------- Dati sulla modalita' di visualizzazione ------------------------ */
    
    // ora di inizio, durata e giornata del periodo visualizzato
    protected int oraInizio;
    protected int durata;
    protected int giornata;
    
    // formato di visualizzazione del numero di treno
    protected TrainNumberFormat formatoNumeroTreno;
    
    // separatore del numero di treno
    protected String separatoreNumeroTreno;
    
    /**
     * When true, the composition description is appended to the train number shown for each
     * arrival and departure.
     */
    protected boolean mostraComposizioni = false;
    
    /**
     * Selects the colour source passed to getColoreTreno for every descriptor.
     */
    private Treni.SelezioneColoreTrenoEnum usaColoriTreni = Treni.SelezioneColoreTrenoEnum.DA_TRENO;
    

    
    
    /** Imposta quali dati mostrare
     */
    protected void setIDLocalitaCollezioniTreni(IDatiLocalita localita, Set<Integer> setCollezioni, Collection<IDTreno> treniFiltrati) {
        // registra le impostazioni
        this.localita = localita;
        this.setCollezioni = setCollezioni;
        this.treniFiltrati = treniFiltrati;
        
        // dati sull'infrastruttura
        mapDatiArcoLocalita = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaNoIndet(localita.getID());
        
        // legge dal motore orario il collegamento treni del periodo di interesse con la localita'
        Set<DatiPercorso> setDatiPercorso = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(trenoBase.datiScenario.timeIntervalForDayIndexAndHours(giornata, oraInizio, durata), localita.getID());
        
        // calcola l'elenco dei treni coinvolti
        treniVisualizzati = new HashSet<IDTreno>();
        
        Iterator<DatiPercorso> iDP = setDatiPercorso.iterator();
        
        while(iDP.hasNext()) {
            DatiPercorso dp = iDP.next();
            
            // identificativo treno
            IDTreno idT = dp.idTreno;
            
            // identificativo della collezione del treno
            Integer idColl = interfacciaOrario.getTreni().getCollezioneTreno(idT);
            
            // Passages of inactive trains, of trains outside the chosen collections, or outside
            // the optional filter are removed from setDatiPercorso itself. The second loop then
            // works only on the kept ones. A null treniFiltrati disables that filter.
            if ((!interfacciaOrario.getTreni().isTrenoAttivo(idT)) || (!setCollezioni.contains(idColl)) || ((treniFiltrati != null) && (!treniFiltrati.contains(idT)))) {
                iDP.remove();
                continue;
            } else {
                treniVisualizzati.add(idT);
            }
        }
        
        
        /* --------------------- ricostruzione degli occupamenti dei binari --------------------- */
        
        listaOccupazioniBinario = new LinkedList<DatiOccupazioneBinario>();
        
        // mappa per l'indentificazione delle composizioni arrivo/partenza
        Map<TrenoPassaggioCorrispondenza, Map<Integer, DatiOccupazioneBinario>> mapOccupazioniBinario = new HashMap<TrenoPassaggioCorrispondenza, Map<Integer, DatiOccupazioneBinario>>();
        
        // giro treni della localita'
        Set<DatiTrenoCorrispondente> setGiroTreni = interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID());
        
        
        
        // elenco dei passaggi ricavato dalla ricerca
        for(DatiPercorso dp : setDatiPercorso) {
            
            DatiOccupazioneBinario dob = new DatiOccupazioneBinario();
            
            // valorizza l'arco di ingesso
            Integer idArcoIngresso = null;
            
            // The entry arc comes from the previous passage of the same train. That is only
            // possible when this is not the first passage, since passages are counted from 1.
            if (dp.passaggio > 1) {
                idArcoIngresso = interfacciaOrario.getViste().leggiDatiTrenoPassaggio(dp.idTreno, dp.passaggio-1).datiPercorsoArco.idArco;
            } else if (dp.idTreno.getIDFamiglia() != null) {
                // passaggio di un treno appartenente a una famiglia: l'arco e' quello relativo al passaggio precedente (diretto o inverso)
                int daPassaggio = interfacciaOrario.getTreni().getDaPassaggioFamiglia(dp.idTreno);
                
                // For the first passage of a family member, the arc comes from the family path.
                // The path list is 0-based and passages are 1-based, so daPassaggio-2 is the
                // passage before the first one. For example, daPassaggio 3 reads index 1.
                if ((daPassaggio > 1) && (dp.idTreno.getProgressivaTrenoFamiglia() != null)) {
                    // passaggio diretto
                    idArcoIngresso = ((DatiFamigliaPercorsoLocalita) interfacciaOrario.getFamiglie().getPercorsoFamiglia(dp.idTreno.getIDFamiglia()).get(interfacciaOrario.getTreni().getDaPassaggioFamiglia(dp.idTreno)-2)).datiFamigliaPercorsoArco.idArco;
                } else {
                    int aPassaggio = interfacciaOrario.getTreni().getAPassaggioFamiglia(dp.idTreno);
                    int numPassFamiglia = interfacciaOrario.getFamiglie().getPercorsoFamiglia(dp.idTreno.getIDFamiglia()).size();
                    
                    // Reverse run: the entry arc is the inverse arc of the path element just after
                    // aPassaggio (index aPassaggio-1). It exists only when aPassaggio is not the
                    // last path element. Otherwise idArcoIngresso stays null.
                    if ((aPassaggio < numPassFamiglia) && (dp.idTreno.getProgressivaTrenoFamigliaSimmetrico() != null)) {
                        // passaggio inverso
                        idArcoIngresso = ((DatiFamigliaPercorsoLocalita) interfacciaOrario.getFamiglie().getPercorsoFamiglia(dp.idTreno.getIDFamiglia()).get(interfacciaOrario.getTreni().getAPassaggioFamiglia(dp.idTreno)-1)).datiFamigliaPercorsoArco.idArcoInverso;
                    }
                }
            }
            
            Integer idArcoUscita = null;
            
            if (dp.idArcoUscente != null) {
                idArcoUscita = dp.idArcoUscente;
            }
            
            if (dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.isFermata()) {
                // per transiti e fermate si registra il tipo di passaggio
                dob.tipoPassaggio = dp.tipoPassaggio;
            }
            
            if (dp.tipoPassaggio.isPartenza() || dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.isFermata()) {
                DescrittoreTreno dt = new DescrittoreTreno();
                
                dt.trenoPassaggio = new TrenoPassaggioGiorno(dp.idTreno, dp.passaggio, dp.giornataInizio, false);
                
                dt.isPiazzamentoDefault = interfacciaOrario.getTreni().isPiazzamentoCalcolato(dp.idTreno, dp.passaggio);
                
                dt.ora = dp.oraPartenza;
                
                dt.oraDaOrario = dp.oraPartenzaDaOrario;
                
                dt.numeroTreno = formatoNumeroTreno == null ? null : formatoNumeroTreno.getNumeroTrenoFormattato(interfacciaOrario.getTreni(), dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, separatoreNumeroTreno);
                
                if (mostraComposizioni) {
                    // leggi la composizione del treno
                    IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(dp.idTreno, dp.passaggio);
                    
                    // When no number format is set, only the composition description is shown,
                    // without the separator.
                    dt.numeroTreno = (dt.numeroTreno != null ? dt.numeroTreno + " / " : "")+dcc.getComposizione().getDescrizione(tipoCodice);
                }
                
                dt.idArco = idArcoUscita;
                
                // An unknown or null arc, not present in this locality's arc map, falls back to
                // side S.
                if (mapDatiArcoLocalita.get(idArcoUscita) == null) {
                    dt.lato = DatiArcoLocalita.LatoStazione.S;
                } else {
                    dt.lato = mapDatiArcoLocalita.get(idArcoUscita).lato;
                }
                
                dt.colore =  interfacciaOrario.getTreni().getColoreTreno(dp.idTreno, usaColoriTreni);
                
                dob.descrittorePartenza.add(dt);
                
                
                // A departure is keyed with IN_PARTENZA. Transits and stops are keyed with
                // ENTRAMBI, so a correspondence can find them from either side.
                if (dp.tipoPassaggio.isPartenza()) {
                    // registra l'ora di partenza del treno (tenendo conto se e' stata riportata al giorno precedente)
                    TrenoPassaggioCorrispondenza tp = new TrenoPassaggioCorrispondenza(dp.idTreno, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false);
                    
                    Map<Integer, DatiOccupazioneBinario> mapGDOB = mapOccupazioniBinario.get(tp);
                    
                    if (mapGDOB == null) {
                        mapGDOB = new HashMap<Integer, DatiOccupazioneBinario>();
                        mapOccupazioniBinario.put(tp, mapGDOB);
                    }
                    
                    // The key is the day the timetable time falls on, not the day the run starts:
                    // oraDaOrario counts seconds, so a departure at 90000 s on run day 3 gives 3 -
                    // 1 = 2. Integer division truncates toward zero, so a negative time keeps the
                    // run day.
                    mapGDOB.put(dp.giornataInizio-((int)dt.oraDaOrario/(86400)), dob);
                    
                } else /* transito o fermata: nella mappa si registrano entrambe le partenze/arrivi */ {
                    TrenoPassaggioCorrispondenza tp = new TrenoPassaggioCorrispondenza(dp.idTreno, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.ENTRAMBI, false);
                    
                    Map<Integer, DatiOccupazioneBinario> mapGDOB = mapOccupazioniBinario.get(tp);
                    
                    if (mapGDOB == null) {
                        mapGDOB = new HashMap<Integer, DatiOccupazioneBinario>();
                        mapOccupazioniBinario.put(tp, mapGDOB);
                    }
                    
                    mapGDOB.put(dp.giornataInizio-((int)dt.oraDaOrario/(86400)), dob);
                }
            }
            
            if (dp.tipoPassaggio.isArrivo() || dp.tipoPassaggio.isTransito() || dp.tipoPassaggio.isFermata()) {
                DescrittoreTreno dt = new DescrittoreTreno();
                
                dt.trenoPassaggio = new TrenoPassaggioGiorno(dp.idTreno, dp.passaggio, dp.giornataInizio, false);
                
                dt.isPiazzamentoDefault = interfacciaOrario.getTreni().isPiazzamentoCalcolato(dp.idTreno, dp.passaggio);
                
                dt.ora = dp.oraArrivo;
                
                dt.oraDaOrario = dp.oraArrivoDaOrario;
                
                dt.numeroTreno = formatoNumeroTreno == null ? null : formatoNumeroTreno.getNumeroTrenoFormattato(interfacciaOrario.getTreni(), dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, separatoreNumeroTreno);
                
                if (mostraComposizioni) {
                    // leggi la composizione del treno
                    IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(dp.idTreno, dp.passaggio-1);
                    
                    dt.numeroTreno = (dt.numeroTreno != null ? dt.numeroTreno + " / " : "")+dcc.getComposizione().getDescrizione(tipoCodice);
                }
                
                dt.idArco = idArcoIngresso;
                
                if (mapDatiArcoLocalita.get(idArcoIngresso) == null) {
                    dt.lato = DatiArcoLocalita.LatoStazione.S;
                } else {
                    dt.lato = mapDatiArcoLocalita.get(idArcoIngresso).lato;
                }
                
                dt.colore =  interfacciaOrario.getTreni().getColoreTreno(dp.idTreno, usaColoriTreni);
                
                dob.descrittoreArrivo.add(dt);
                
                
                if (dp.tipoPassaggio.isArrivo()) {
                    // registra l'ora di arrivo del treno (tenendo conto se e' stata riportata al giorno precedente)
                    TrenoPassaggioCorrispondenza tp = new TrenoPassaggioCorrispondenza(dp.idTreno, dp.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false);
                    
                    Map<Integer, DatiOccupazioneBinario> mapGDOB = mapOccupazioniBinario.get(tp);
                    
                    if (mapGDOB == null) {
                        mapGDOB = new HashMap<Integer, DatiOccupazioneBinario>();
                        mapOccupazioniBinario.put(tp, mapGDOB);
                    }
                    
                    mapGDOB.put(dp.giornataInizio-((int)dt.oraDaOrario/(86400)), dob);
                }
            }
        }
        
        
        // associa i servizi/composizioni ai rispettivi binari
        for(DatiTrenoCorrispondente dtc : setGiroTreni) {
            boolean elementiCorrispondenzaMancanti = false;
            
            // suddivisione in gruppi dei treni in arrivo e in partenza in base al numero di giornata
            Map<Integer, Set<DatiOccupazioneBinario>> gruppiDob = new HashMap<Integer, Set<DatiOccupazioneBinario>>();
            
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                // Each arrival entry is removed so that it is grouped under one correspondence
                // only. Whatever is left in the map afterwards is shown as a free-standing
                // occupation.
                Map<Integer, DatiOccupazioneBinario> mdob = mapOccupazioniBinario.remove(tp);
                
                if (mdob == null) {
                    // si ricerca anche il passaggio registrato come transito/fermata (resta nella mappa per la partenza)
                    TrenoPassaggioCorrispondenza tpPass = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.ENTRAMBI, tp.corrispondenzaPasseggeri, tp.offsetGiornata);
                    
                    // The transit/stop entry is only read here, not removed, because the same
                    // passage also serves the departure side of the correspondence and is removed
                    // there.
                    mdob = mapOccupazioniBinario.get(tpPass);
                }
                
                if (mdob != null) {
                    for(Map.Entry<Integer, DatiOccupazioneBinario> edob : mdob.entrySet()) {
                        // numero di giornata
                        int giorn = edob.getKey() - tp.offsetGiornata;
                        
                        DatiOccupazioneBinario dob = edob.getValue();
                        
                        // assegna l'IDCorrispondenza all'occupamento di binario
                        dob.idCorrispondenza = dtc.getIDCorrispondenza();
                        
                        Set<DatiOccupazioneBinario> sdob = gruppiDob.get(giorn);
                        
                        if (sdob == null) {
                            sdob = new HashSet<DatiOccupazioneBinario>();
                            gruppiDob.put(giorn, sdob);
                        }
                        
                        sdob.add(dob);
                    }//for interno
                } else {
                    // elemento della corrispondenza mancante
                    elementiCorrispondenzaMancanti = true;
                }
            }//for
            
            
            
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                Map<Integer, DatiOccupazioneBinario> mdob = mapOccupazioniBinario.remove(tp);
                
                if (mdob == null) {
                    // si ricerca anche il passaggio registrato come transito/fermata
                    TrenoPassaggioCorrispondenza tpPass = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.ENTRAMBI, tp.corrispondenzaPasseggeri, tp.offsetGiornata);
                    // The transit/stop entry is removed on the departure side, so a pass that is
                    // both an arrival and a departure is consumed once the departure of the
                    // correspondence has been handled.
                    mdob = mapOccupazioniBinario.remove(tpPass);
                }
                
                if (mdob != null) {
                    for(Map.Entry<Integer, DatiOccupazioneBinario> edob : mdob.entrySet()) {
                        // numero di giornata
                        int giorn = edob.getKey() - tp.offsetGiornata;
                        
                        DatiOccupazioneBinario dob = edob.getValue();
                        
                        // assegna l'IDCorrispondenza all'occupamento di binario
                        dob.idCorrispondenza = dtc.getIDCorrispondenza();
                        
                        Set<DatiOccupazioneBinario> sdob = gruppiDob.get(giorn);
                        
                        if (sdob == null) {
                            sdob = new HashSet<DatiOccupazioneBinario>();
                            gruppiDob.put(giorn, sdob);
                        }
                        
                        sdob.add(dob);
                    }//for interno
                } else {
                    // elemento della corrispondenza mancante
                    elementiCorrispondenzaMancanti = true;
                }
            }//for
            
            for(Map.Entry<Integer, Set<DatiOccupazioneBinario>> eidob : gruppiDob.entrySet()) {
                Set<DatiOccupazioneBinario> dobDaRaggruppare = eidob.getValue();
                
                // With more than one element in a day group, a new occupation replaces the
                // originals. The originals are not added to the list, so their descriptors appear
                // only through the merged one. The set is a HashSet, so descriptors are appended
                // in no fixed order and are sorted later in the manoeuvre loop.
                if (dobDaRaggruppare.size() > 1) {
                    // nella stessa giornata sono presenti piu' elementi in arrivo e/o partenza della corrispondenza: vanno raggruppati
                    DatiOccupazioneBinario dobNew = null;
                    
                    for(DatiOccupazioneBinario dob : dobDaRaggruppare) {
                        if (dobNew == null) {
                            dobNew = new DatiOccupazioneBinario();
                            
                            dobNew.conflitto = false;
                            dobNew.idBinarioPiazzamento = dtc.getIDBinario();
                            
                            dobNew.idCorrispondenza = dtc.getIDCorrispondenza();
                            
                            dobNew.descrittoreArrivo.addAll(dob.descrittoreArrivo);
                            dobNew.descrittorePartenza.addAll(dob.descrittorePartenza);
                            
                            listaOccupazioniBinario.add(dobNew);
                        } else {
                            dobNew.descrittoreArrivo.addAll(dob.descrittoreArrivo);
                            dobNew.descrittorePartenza.addAll(dob.descrittorePartenza);
                        }
                    }//for
                    
                    if (dobNew != null) {
                        dobNew.setElementiCorrispondenzaMancanti(elementiCorrispondenzaMancanti);
                        
                        // imposta l'errore della composizione in base al confronto tra arrivo/partenza
                        dobNew.composizioneErrata = !composizioniEquivalenti(dobNew.descrittoreArrivo, dobNew.descrittorePartenza);
                    }
                    
                } else /* partenze e/o arrivi di una unica giornata */ {
                    for(DatiOccupazioneBinario dob : dobDaRaggruppare) {
                        dob.idBinarioPiazzamento = dtc.getIDBinario();
                        
                        // A single-element group is flagged out of order when the correspondence
                        // spans several days. In that case the missing-element flag is not set on
                        // it.
                        if (gruppiDob.size() > 1) {
                            // elementi della corrispondenza distribuiti su piu' giornate
                            dob.setElementiCorrispondenzaFuoriOrdine(true);
                        } else {
                            // corrispondenza in un'unica giornata: si riportano gli eventuali elementi mancanti
                            dob.setElementiCorrispondenzaMancanti(elementiCorrispondenzaMancanti);
                        }
                    }
                    
                    listaOccupazioniBinario.addAll(dobDaRaggruppare);
                }
            }
        }
        
        
        // rimangono i treni che non compaiono in nessuna corrispondenza
        for(Map.Entry<TrenoPassaggioCorrispondenza, Map<Integer, DatiOccupazioneBinario>> e1 : mapOccupazioniBinario.entrySet()) {
            TrenoPassaggioCorrispondenza tpc = e1.getKey();
            
            // Trains with no correspondence fall back to the track computed for the passage. The
            // same value is applied to every day entry of that passage.
            Integer idBinario = interfacciaOrario.getTreni().getIdBinarioPiazzamentoCalcolato(tpc.getIDTreno(), tpc.getPassaggio());
            
            for(DatiOccupazioneBinario dob : e1.getValue().values()) {
                dob.idBinarioPiazzamento = idBinario;
                
                listaOccupazioniBinario.add(dob);
            }
        }
        
        // Sorting happens before the manoeuvres are added, using DatiOccupazioneBinario's own
        // ordering.
        Collections.sort(listaOccupazioniBinario);
        
        
        /* ------------------ Inserisce i treni relativi alle manovre ------------------ */
        // L'indicazione del treno per ordini di manovra e' posticcia: si copia il colore del primo treno del terminale
        
        for(DatiOccupazioneBinario dob : listaOccupazioniBinario) {
            Set<DatiManovra> setDM = interfacciaOrario.getManovre().getManovre(dob.idCorrispondenza);
            
            for(DatiManovra dm : setDM) {
                DescrittoreTreno dt = new DescrittoreTreno();
                
                dt.trenoPassaggio = null;
                
                dt.datiManovra = dm;
                
                dt.numeroTreno = "M";
                
                if (dm.arrivoDaDeposito) {
                    // caso dell'inserimento del treno di manovra in testa al terminale di arrivo
                    
                    if (dob.descrittoreArrivo.isEmpty()) {
                        // manca il treno in arrivo: i dati della partenza servono come riferimento
                        dt.colore = dob.descrittorePartenza.getFirst().colore;
                        // Manoeuvre times are day-relative. Adding giornata*86400 places them on
                        // the displayed day; for example, day 2 adds 172800 s.
                        dt.ora = dm.getOraInizioManovra() + (giornata*86400);
                    } else {
                        dt.colore = dob.descrittoreArrivo.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra() + (giornata*86400);
                    }
                    
                    // A manoeuvre from the depot goes at the head of the arrivals and the others
                    // at the tail of the departures. The sort below can still reorder them by
                    // their own comparison. Its colour is copied from the first descriptor of the
                    // same side, or of the other side when that one is empty.
                    dob.descrittoreArrivo.addFirst(dt);
                } else {
                    // caso dell'inserimento del treno di manovra in coda al terminale di partenza
                    
                    if (dob.descrittorePartenza.isEmpty()) {
                        // manca il treno in partenza: i dati dell'arrivo servono come riferimento
                        dt.colore = dob.descrittoreArrivo.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra() + (giornata*86400);
                    } else {
                        dt.colore = dob.descrittorePartenza.getFirst().colore;
                        dt.ora = dm.getOraInizioManovra() + (giornata*86400);
                    }
                    
                    dob.descrittorePartenza.addLast(dt);
                }
                
            }//for
            
            // Both lists are sorted before the compositions are compared, so the comparison sees
            // the descriptors in order rather than in insertion order.
            Collections.sort(dob.descrittoreArrivo);
            Collections.sort(dob.descrittorePartenza);
            
            // confronta le composizioni in arrivo e in partenza
            dob.composizioneErrata = !composizioniEquivalenti(dob.descrittoreArrivo, dob.descrittorePartenza);
        }
        
        
        // carica l'insieme dei depositi della localita'
        setDepositi = interfacciaOrario.getInfrastruttura().getDepositiLocalita(localita.getID());
        
        // esegue la ricerca degli occupamenti di binario che conflittano
        CercaConflitti.rilevaConflitti(listaOccupazioniBinario, interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID()), true);

        // richiede il disegno del contenuto
        repaint();
    }

    protected IDatiLocalita getLocalita() {
        return localita;
    }

    /**
     * Only the stored code type changes here. Descriptors already built keep their text until
     * setIDLocalitaCollezioniTreni runs again.
     */
    protected void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        
        // richiede il disegno del contenuto
        repaint();
    }

    /**
     * Returns the set built by the last setIDLocalitaCollezioniTreni call, which is null before
     * the first call.
     */
    protected Set<IDTreno> getTreni() {
        return treniVisualizzati;
    }
    
}
