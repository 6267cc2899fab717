package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.workingTimeTable.LocalitaTipo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class ColonneManager {

    private Map<IDTreno, ColonnaGBTT> treniColonne;
    
    /**
     * Collezione delle colonne che comporranno la tabella del GBTT
     */
    private List<ColonnaGBTT> colonne;
    
    /**
     * Collezione di tutti i treni che sono stati aggiunti a una colonna.
     * Serve in fase di inserimento
     */
    private Set<IDTreno> treniAggiunti;
    
    private InterfacciaOrario io;
    private List<LocalitaTipo> righe;
    
    private Set<IDTreno> treniPostMezzanotte;
    
    private int giornataDa = -1;
    private int giornataA = -1;
    
    private boolean usaWorkingSePubblicatoMancante;
    private boolean ordinaColonne;
    
    private boolean consideraOrariNonTondi = true;

    private boolean debug = false;
    
    public ColonneManager(InterfacciaOrario io, boolean usaWorkingSePubblicatoMancante, boolean ordinaColonne) {
        colonne = new LinkedList<>();
        treniAggiunti = new HashSet<>();
        righe = null;
        treniPostMezzanotte = new HashSet<>();
        this.io = io;
        this.usaWorkingSePubblicatoMancante = usaWorkingSePubblicatoMancante;
        this.ordinaColonne = ordinaColonne;
    }

    /**
     * Verifica se un treno deve essere considerato, comprendendo i filtri di visualizzazione impostati nella tabella
     * @param gbtt Tabella oraria
     * @param idTreno ID del treno da valutare
     * @return boolean esito della valutazione
     */
    private boolean consideraTreno(GBTT gbtt, IDTreno idTreno) {
        // Considero i soli treni che soddisfano i filtri della tabella
        if(!gbtt.filtriSoddisfatti(idTreno)) {
            return false;
        }

        // Verifico il range di giorni relativi al grafico
        for(int gg = giornataDa; gg <= giornataA; gg++) {
            if(io.getViste().circolaNellaGiornata(idTreno, gg, 1)) {
                return true;
            }
        }

        return false;
    }
    
    public void addTreni(GBTT gbtt, LocalitaTipo lt, boolean direzioneNormale) {
        if(debug) System.out.println("Adding treni for idLocalita = " + lt.getIdLocalita() + ", tipo = " + lt.getTipo());
        // Only trains that have a column from definisciColonne and that move at this station are
        // considered. definisciColonne must run before this method.
        List<IDTreno> treni = getTreniMovimento(lt, treniColonne.keySet());
        Set<IDTreno> daFiltrare = new HashSet<>(); // Treni esclusi con motivazioni che non permettono la valutazione del grafico
        for(IDTreno idTreno : treni) {
            if(!consideraTreno(gbtt, idTreno)) {
                daFiltrare.add(idTreno);
                continue;
            }
            
            // Escludo i treni che nelle righe non hanno sia un dato di arrivo sia un dato di partenza
            boolean partenza = false;
            boolean arrivo = false;
            // A train is kept only if the rows give it both an arrival and a departure. Its route
            // is read again for every row.
            for(LocalitaTipo riga : righe) {
                List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
                for(DatiPercorsoLocalita dpl : dplList) {
                    if(dpl.idLocalita == riga.getIdLocalita()) {
                        if (riga.isDatoArrivo() || dpl.tipoPassaggio == TipoPassaggio.ARRIVO) {
                            arrivo = true;
                        } else if(riga.isDatoPartenza() || dpl.passaggio == 1) {
                            partenza = true;
                        }
                    }
                }
                if(arrivo && partenza) {
                    break;
                }
            }
            if(!arrivo || !partenza) {
                daFiltrare.add(idTreno);
            }
        }
        treni.removeAll(daFiltrare);
        
        // Trains that were already placed and are now overtaken at this station get a new column
        // on the right, after the train that overtook them.
        Set<IDTreno> treniSorpassati = new HashSet<>();
        // Verifico i treni che sono arrivati prima di altri che erano già stati 
        // inseriti. Questi treni sono sorpassati e, quindi, vanno mostrati correttamente
        
        // Solo se è richiesto l'ordinamento delle colonne; gli orari non tondi
        // sono valutati solo se consideraOrariNonTondi è attivo
        if(ordinaColonne) {
            for(IDTreno idTreno : treni) {
                if(treniAggiunti.contains(idTreno)) {
                    // A train whose latest column ends at this station has nothing more to show,
                    // so it cannot be overtaken here.
                    if(!isUltimaRigaTreno(idTreno, lt.getIdLocalita())) {
                        ColonnaGBTT col = getUltimaColonnaTreno(idTreno);

                        for(int j = colonne.indexOf(col) - 1; j >= 0; j--) {
                            IDTreno idTrenoPrec = colonne.get(j).getIdTreno();
                            // Only columns that are the last column of their own train are
                            // compared, so earlier segments of the same train are ignored.
                            if(!isUltimaRigaTreno(idTrenoPrec, lt.getIdLocalita()) && colonne.indexOf(getUltimaColonnaTreno(idTrenoPrec)) == j) {
                                if(treniAggiunti.contains(idTrenoPrec)) {
                                    if(Boolean.TRUE.equals(trenoSuccessivo(idTrenoPrec, idTreno, lt, false, false))) {
                                        Integer o1 = getOrarioStazione(idTreno, lt.getIdLocalita());
                                        Integer o2 = getOrarioStazione(idTrenoPrec, lt.getIdLocalita());
                                        if(o1 != null && o2 != null) {
                                            // When consideraOrariNonTondi is off, only times on a
                                            // 30-second boundary count. This matches the filter
                                            // used when columns get their data.
                                            if(consideraOrariNonTondi || (o1 % 30 == 0 && o2 % 30 == 0)) {
                                                treniSorpassati.add(idTrenoPrec);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        for(IDTreno idTreno : treni) {
            ColonnaGBTT ultimaColonna = getUltimaColonnaTreno(idTreno);
            Integer passaggio = treniColonne.get(idTreno).getPassaggioLocalita(lt.getIdLocalita());
            Integer ultimoPassaggio = (ultimaColonna == null) ? 0 : ultimaColonna.getUltimaLocalita().getPassaggio();
            LocalitaTipo ltAdd = new LocalitaTipo(lt.getIdLocalita(), passaggio);
            List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
            boolean trovato = false;
            for(DatiPercorsoLocalita dpl : dplList) {
                // Aggiungo la localita solo se devo considerare effettivamente quel passaggio e se è realmente successivo all'ultimo passaggio considerato
                if(dpl.idLocalita == lt.getIdLocalita() && dpl.passaggio == passaggio && passaggio > ultimoPassaggio) {
                    // A departure row with no departure time (for example, a set-down-only stop)
                    // is stored as an arrival.
                    if(lt.isDatoPartenza() && getOrarioPubblicato(dpl, true, usaWorkingSePubblicatoMancante) != null) {
                        trovato = true;
                        ltAdd.setDatoPartenza();
                        continue;
                    }
                    // In tutti gli altri casi è un arrivo (anche partenza senza orario)
                    trovato = true;
                    ltAdd.setDatoArrivo();
                }
            }
            
            if(trovato) {
                Integer orarioStazione = getOrarioStazione(idTreno, ltAdd.getIdLocalita());
                // Orario presente per treno, per localita della riga corrente, per colonna corrente: può essere aggiunto dato se l'orario è tondo?
                if(orarioStazione != null && ultimaColonna != null && (consideraOrariNonTondi || 
                        getOrarioStazione(idTreno, ltAdd.getIdLocalita()) % 30 == 0)) {
                    ultimaColonna.addLocalitaDato(ltAdd);
                }
            }
        }
        
        for(IDTreno idTreno : treniSorpassati) {
            // Returns null when no later column is behind this train, and then no new column is
            // opened.
            Integer colonnaSorpasso = getNColonnaInserimentoTrenoSorpassato(idTreno, lt);
            if(colonnaSorpasso != null) {
                Integer passaggio = treniColonne.get(idTreno).getPassaggioLocalita(lt.getIdLocalita());
                LocalitaTipo ltAdd = new LocalitaTipo(lt.getIdLocalita(), passaggio);
                List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
                for(DatiPercorsoLocalita dpl : dplList) {
                    if(dpl.idLocalita == lt.getIdLocalita()) {
                        if(lt.isDatoPartenza() && getOrarioPubblicato(dpl, true, usaWorkingSePubblicatoMancante) != null) {
                            ltAdd.setDatoPartenza();
                            continue;
                        }
                        ltAdd.setDatoArrivo();
                    }
                }
                // This repeats the index computation from the line above. Nothing in colonne
                // changes in between, so the result is the same.
                colonne.add(getNColonnaInserimentoTrenoSorpassato(idTreno, lt), new ColonnaGBTT(idTreno, ltAdd));
            }
        }
        
        // Must run after the overtaking step: trains seen for the first time are placed among
        // columns that already include the new columns of overtaken trains.
        for(IDTreno idTreno : treni) {
            if(!treniAggiunti.contains(idTreno)) {
                Integer passaggio = treniColonne.get(idTreno).getPassaggioLocalita(lt.getIdLocalita());
                LocalitaTipo ltAdd = new LocalitaTipo(lt.getIdLocalita(), passaggio);
                ltAdd.setTipo(lt.getTipo());
                colonne.add(getNColonnaInserimentoNuovoTreno(idTreno, lt), new ColonnaGBTT(idTreno, ltAdd));
                treniAggiunti.add(idTreno);
            }
        }
    }
    
    /**
     * Narrows the insertion index in three passes. First by direct time comparison on the rows
     * from this station onward, then by also searching the previous and next common rows, and
     * finally by ordering pairs that are otherwise not comparable. If no pass decides, the train
     * goes right after primoSucc.
     */
    private int getNColonnaInserimentoNuovoTreno(IDTreno idTreno, LocalitaTipo lt) {
        Integer ultimoPrec = null;
        Integer primoSucc = null;
        Integer idLocalita = null;
        
        for(int r = 0; r < righe.size(); r++) {
            if(idLocalita == null) {
                if(righe.get(r).getIdLocalita() != lt.getIdLocalita()) {
                    continue;
                }
            }
            idLocalita = lt.getIdLocalita();
            // Columns are scanned from right to left: ultimoPrec keeps the rightmost column this
            // train follows, and primoSucc ends as the leftmost column it precedes.
            for(int c = colonne.size() -1; c >= 0; c--) {
                Boolean successivo = trenoSuccessivo(idTreno, colonne.get(c).getIdTreno(), righe.get(r), false, false);
                if(Objects.equals(successivo, true) && ultimoPrec == null) {
                    ultimoPrec = c;
                }
                if(Objects.equals(successivo, false)) {
                    primoSucc = c;
                }
            }
            
            if(ultimoPrec != null || primoSucc != null) {
                break;
            }
        }
        
        if(primoSucc == null) {
            // With an empty colonne this becomes -1, so the loops below do nothing and the train
            // goes at index 0.
            primoSucc = colonne.size() -1;
        }
        
        if(ultimoPrec == null) {
            ultimoPrec = 0;
        }
        
        // Only the last column of each train takes part. The first train found to come after the
        // new one closes the range.
        for(int j = ultimoPrec; j <= primoSucc; j++) {
            IDTreno tj = colonne.get(j).getIdTreno();
            
            // Controllo solo se j è l'ultimo indice associato alla colonna
            if(getIndiceUltimaColonnaTreno(tj) == j) {
                Boolean successivo = trenoSuccessivo(tj, idTreno, lt, false, false);
                Boolean precedente = trenoSuccessivo(idTreno, tj, lt, false, false);

                if(Objects.equals(successivo, true)) {
                    primoSucc = j;
                    break;
                } else if(Objects.equals(successivo, false) && Objects.equals(precedente, true)) {
                    ultimoPrec = j;
                }
            }
        }
        
        for(int j = ultimoPrec; j <= primoSucc; j++) {
            IDTreno tj = colonne.get(j).getIdTreno();
            
            if(getIndiceUltimaColonnaTreno(tj) == j) {
                Boolean successivo = trenoSuccessivo(tj, idTreno, lt, true, false);
                Boolean precedente = trenoSuccessivo(idTreno, tj, lt, true, false);
                
                if(Objects.equals(successivo, true)) {
                    primoSucc = j;
                    break;
                } else if(Objects.equals(successivo, false) && Objects.equals(precedente, true)) {
                    ultimoPrec = j;
                }
            }
        }

        for(int j = ultimoPrec; j <= primoSucc; j++) {
            IDTreno tj = colonne.get(j).getIdTreno();
            
            Boolean successivo = trenoSuccessivo(tj, idTreno, lt, true, true);
            Boolean precedente = trenoSuccessivo(idTreno, tj, lt, true, true);
            if(Objects.equals(successivo, true) && Objects.equals(precedente, false)) {
                return j;
            }
        }
        
        return primoSucc + 1;
    }
    
    private Integer getNColonnaInserimentoTrenoSorpassato(IDTreno idTreno, LocalitaTipo lt) {
        Integer ultimoPrec = null;
        
        // Scans from the right, stopping just after this train's own last column, to find the
        // rightmost train that is not later than this one.
        for(int j = colonne.size() -1; j > getIndiceUltimaColonnaTreno(idTreno); j--) {
            IDTreno tj = colonne.get(j).getIdTreno();
            
            // Controllo solo se j è l'ultimo indice associato alla colonna
            if(getIndiceUltimaColonnaTreno(tj) == j) {
                
                Boolean successivo = trenoSuccessivo(tj, idTreno, lt, false, false);
                
                if(Objects.equals(successivo, false)) {
                    ultimoPrec = j;
                    break;
                }
            }
        }
        
        if(ultimoPrec == null) {
            return null;
        }
        
        return ultimoPrec + 1;
    }
    
    /**
     * passaggio is 1-based. Any number up to the route length is read directly, so it must be at
     * least 1.
     */
    public Integer getOrarioPassaggio(IDTreno idTreno, int passaggio, boolean partenza) {
        List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
        if(dplList.size() < passaggio) {
            return null;
        }
        DatiPercorsoLocalita dpl = dplList.get(passaggio - 1);
        return getOrarioPubblicato(dpl, partenza, usaWorkingSePubblicatoMancante);
    }
    
    /**
     * Returns null for transits, service stops, departures at set-down-only stops and arrivals at
     * pick-up-only stops. The working time is used only when the published time is missing and
     * usaWorkingSePubblicatoMancante allows it.
     */
    public static Integer getOrarioPubblicato(DatiPercorsoLocalita dpl, boolean partenza, boolean usaWorkingSePubblicatoMancante) {
        Integer ora = null;
        if(dpl == null) {
            return null;
        }
        if(dpl.tipoPassaggio.isTransito() || dpl.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO)) {
            return null;
        } else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA && partenza) {
            return null;
        } else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA && !partenza) {
            return null;
        }
        if(partenza) {
            ora = dpl.partenzaPubblicata;
            // A published time more than 12 hours before the working time is treated as falling
            // after midnight and moved forward one day. For example, a published 300 (00:05)
            // against a working 86100 (23:55) becomes 86700, so the two stay comparable.
            if((ora != null && dpl.oraPartenza != null && dpl.partenzaPubblicata < dpl.oraPartenza - 12 * 3600)) {
                ora += 24 * 3600;
            }
            if(ora == null && usaWorkingSePubblicatoMancante) { // Utilizzo il working se manca il pubblicato e se l'impostazione lo permette
                ora = dpl.oraPartenza;
            }
        } else {
            ora = dpl.arrivoPubblicato;
            if((ora != null && dpl.oraArrivo != null && dpl.arrivoPubblicato < dpl.oraArrivo - 12 * 3600)) {
                ora += 24 * 3600;
            }
            if(ora == null && usaWorkingSePubblicatoMancante) {
                ora = dpl.oraArrivo;
            }
        }
        return ora;
    }
    
    /**
     * Unlike the overload above, this one always uses the departure time at the origin and always
     * uses the arrival time at the terminus, whatever partenza says. It also reports which of the
     * two was taken.
     */
    public static OrarioGBTT getOrarioPubblicato(InterfacciaOrario io, DatiPercorsoLocalita dpl, boolean partenza, boolean usaWorkingSePubblicatoMancante) {
        if(dpl == null) {
            return null;
        }
        if(dpl.tipoPassaggio.isTransito() || dpl.tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO)) {
            return null;
        } else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA && partenza) {
            return null;
        } else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA && !partenza) {
            return null;
        }
        
        Integer ora = null;
        
        // Verifico se si tratta del primo o dell'ultimo passaggio del treno
        boolean primoPassaggio = dpl.passaggio == 1;
        boolean ultimoPassaggio = dpl.passaggio == io.getTreni().getPercorso(dpl.idTreno).size();
        
        // Se è l'ultimo passaggio il dato preso dev'essere obbligatoriamente l'arrivo e non la partenza
        if((partenza || primoPassaggio) && !ultimoPassaggio) {
            ora = dpl.partenzaPubblicata;
            if((ora != null && dpl.oraPartenza != null && dpl.partenzaPubblicata < dpl.oraPartenza - 12 * 3600)) {
                ora += 24 * 3600;
            }
            if(ora == null && usaWorkingSePubblicatoMancante) {
                ora = dpl.oraPartenza;
            }
            
            if(ora == null) {
                return null;
            }
            
            return new OrarioGBTT(ora, true);
        } else {
            ora = dpl.arrivoPubblicato;
            if((ora != null && dpl.oraArrivo != null && dpl.arrivoPubblicato < dpl.oraArrivo - 12 * 3600)) {
                ora += 24 * 3600;
            }
            if(ora == null && usaWorkingSePubblicatoMancante) {
                ora = dpl.oraArrivo;
            }
            
            if(ora == null) {
                return null;
            }
            
            return new OrarioGBTT(ora, false);
        }
    }
    
    /**
     * Dato un treno, restituisce il suo orario di partenza o di arrivo in una stazione
     * @param idTreno ID del treno
     * @param idLocalita ID della localita
     * @return Orario restituito in secondi, null se non trovato
     */
    public Integer getOrarioStazione(IDTreno idTreno, Integer idLocalita) {
        // Returns null for trains that definisciColonne did not place. getOrarioStazione prefers
        // the departure time and falls back to the arrival time.
        if(!treniColonne.containsKey(idTreno)) {
            return null;
        }
        ColonnaGBTT col = treniColonne.get(idTreno);
        Integer pass = col.getPassaggioLocalita(idLocalita);
        if(pass == null) {
            return null;
        }

        Integer orarioCandidato = getOrarioPassaggio(idTreno, pass, true);
        if(orarioCandidato == null) {
            orarioCandidato = getOrarioPassaggio(idTreno, pass, false);
        }

        return orarioCandidato;
    }

    private boolean isStazioneArrivoTreno(IDTreno idTreno, Integer idLocalita) {
        if(idLocalita == null) {
            return false;
        }
        List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
        if(dplList == null || dplList.isEmpty()) {
            return false;
        }
        DatiPercorsoLocalita lastDpl = dplList.get(dplList.size()-1);
        return idLocalita.equals(lastDpl.idLocalita);
    }

    private boolean isStazionePartenzaTreno(IDTreno idTreno, Integer idLocalita) {
        if(idLocalita == null) {
            return false;
        }
        List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
        if(dplList == null || dplList.isEmpty()) {
            return false;
        }
        DatiPercorsoLocalita firstDpl = dplList.get(0);
        return idLocalita.equals(firstDpl.idLocalita);
    }

    /**
     * Tells whether the station of the highest passage number in the train's first column matches
     * idLocalita. Entries with a null passage are ignored.
     */
    private boolean isUltimaRigaTreno(IDTreno idTreno, Integer idLocalita) {
        if(idLocalita == null) {
            return false;
        }

        ColonnaGBTT col = treniColonne.get(idTreno);

        if(col == null) {
            return false;
        }

        if(col.getListLocalitaDati().isEmpty()) {
            return false;
        }

        int ultima = 0;
        int ultimoPass = 0;
        for(LocalitaTipo lt : col.getListLocalitaDati()) {
            if(lt.getPassaggio() != null && lt.getPassaggio() > ultimoPass) {
                ultima = lt.getIdLocalita();
                ultimoPass = lt.getPassaggio();
            }
        }

        // Compares an int with an unboxed Integer, so this is a value comparison.
        return ultima == idLocalita;
    }
    
    public void setRighe(List<LocalitaTipo> righe) {
        this.righe = righe;
    }
    
    /**
     * Rimuove le colonne con un solo dato orario che sono l'ultima, ma non la prima,
     * colonna dello stesso treno
     */
    private void pulisciColonne() {
        Set<ColonnaGBTT> colonneDaEliminare = new HashSet<>();
        
        for(int i = 0; i < colonne.size(); i++) {
            ColonnaGBTT colonna = colonne.get(i);
            if(colonna.getListLocalitaDati().size() == 1) {
                // Verifico se le colonne precedenti/successive riguardano lo stesso treno
                boolean ultima = true;
                for(int j = i+1; j < colonne.size(); j++) {
                    if(colonna.getIdTreno().equals(colonne.get(j).getIdTreno())) {
                        ultima = false;
                        break;
                    }
                }
                if(ultima) {
                    boolean prima = true;
                    for(int j = 0; j < i; j++) {
                        if(colonna.getIdTreno().equals(colonne.get(j).getIdTreno())) {
                            prima = false;
                            break;
                        }
                    }
                    if(!prima) {
                        colonneDaEliminare.add(colonna);
                    }
                }
            }   
        }

        // Removal is by ColonnaGBTT equality: every column in colonne that is equal to a collected
        // one is removed.
        colonne.removeAll(colonneDaEliminare);
    }
    
    private int getIndiceUltimaColonnaTreno(IDTreno idTreno) {
        for(int i = colonne.size() - 1; i >= 0; i--) {
            if(colonne.get(i).getIdTreno().equals(idTreno)) {
                return i;
            }
        }
        return -1;
    }
    
    private boolean primaRigaComune(IDTreno idTreno1, IDTreno idTreno2, Integer idLocalita) {
        if(righe == null) {
            return false;
        }
        
        List<DatiPercorsoLocalita> dplListT1 = io.getTreni().getPercorso(idTreno1);
        List<DatiPercorsoLocalita> dplListT2 = io.getTreni().getPercorso(idTreno2);
        
        for(LocalitaTipo ld : righe) {
            boolean inT1 = false;
            for(DatiPercorsoLocalita dpl : dplListT1) {
                if(ld.getIdLocalita() == dpl.idLocalita) {
                    inT1 = true;
                    break;
                }
            }
            
            boolean inT2 = false;
            for(DatiPercorsoLocalita dpl : dplListT2) {
                if(ld.getIdLocalita() == dpl.idLocalita) {
                    inT2 = true;
                    break;
                }
            }
            
            if(inT1 && inT2) {
                if(idLocalita.equals(ld.getIdLocalita())) {
                    return true;
                }
                return false;
            }
        }
        
        return false;
    }
    
    private ColonnaGBTT getUltimaColonnaTreno(IDTreno idTreno) {
        for(int i = colonne.size() - 1; i >= 0; i--) {
            if(colonne.get(i).getIdTreno().equals(idTreno)) {
                return colonne.get(i);
            }
        }
        return null;
    }
    
    /**
     * Verifica se il primo treno è successivo al secondo nell'attuale configurazione delle righe del GBTT.
     * Si confrontano innanzitutto gli orari nella riga indicata; se non sono confrontabili si passa
     * alla riga precedente comune ai due treni e, se richiesto, a quella successiva comune.
     * @param idTreno1 ID del treno da collocare successivamente
     * @param idTreno2 ID del treno da collocare prima
     * @param ltConf Riferimento di località-tipo da cui verificare
     * @param cercaPrimaEDopo Se è vero, si cerca non solo nelle righe prima, ma anche in quelle dopo
     * @param cercaIncomparabili Se è vero, cerca anche quando non ci sono dati utili di confronto
     * @return Restituisce NULL se i treni non sono comparabili, TRUE se è successivo, FALSE in caso contrario
     */
    private Boolean trenoSuccessivo(IDTreno idTreno1, IDTreno idTreno2, LocalitaTipo ltConf, boolean cercaPrimaEDopo, boolean cercaIncomparabili) {
        ColonnaGBTT col1 = treniColonne.get(idTreno1);
        ColonnaGBTT col2 = treniColonne.get(idTreno2);
        
        LocalitaTipo ltIniziale = ltConf;
        
        // Boolean per verificare se è stato tentato il controllo con riga precedente comune ai due treni
        boolean tentataLocalita = false;
        // When cercaPrimaEDopo is false, the next-row search is marked as already done. At most
        // the previous common row is then tried.
        boolean tentataPrecedente = !cercaPrimaEDopo; // Se non lo devo fare, segnalo direttamente come già effettuato
        
        do {
            // Per poter confrontare due treni, devono esistere in entrambi la riga della località
            Integer p1 = col1.getPassaggioLocalita(ltConf.getIdLocalita());
            Integer p2 = col2.getPassaggioLocalita(ltConf.getIdLocalita());
            
            // If either train has no passage at this station, the trains can only be compared here
            // when a wider search has been requested.
            if(p1 == null || p2 == null) {
                // Non esistono due passaggi nella stessa stazione per entrambi i treni
                if(!cercaPrimaEDopo && !cercaIncomparabili) {
                    return null;
                }
            } else {
                List<DatiPercorsoLocalita> dplList1 = io.getTreni().getPercorso(idTreno1);
                Integer orarioTreno1 = null;

                List<DatiPercorsoLocalita> dplList2 = io.getTreni().getPercorso(idTreno2);
                Integer orarioTreno2 = null;

                // A passage number beyond the end of the route counts as "not later", not as "not
                // comparable".
                if(dplList1.size() < p1) {
                    return false;
                }

                DatiPercorsoLocalita dpl1 = dplList1.get(p1 - 1);
                if(dplList2.size() < p2) {
                    return false;
                }

                DatiPercorsoLocalita dpl2 = dplList2.get(p2 - 1);

                // A row with neither the departure nor the arrival flag leaves both times null, so
                // the search moves on to other rows.
                if(ltConf.isDatoPartenza()) {
                    orarioTreno1 = getOrarioPubblicato(dpl1, true, usaWorkingSePubblicatoMancante);
                    orarioTreno2 = getOrarioPubblicato(dpl2, true, usaWorkingSePubblicatoMancante);
                } else if(ltConf.isDatoArrivo()) {
                    orarioTreno1 = getOrarioPubblicato(dpl1, false, usaWorkingSePubblicatoMancante);
                    orarioTreno2 = getOrarioPubblicato(dpl2, false, usaWorkingSePubblicatoMancante);
                }

                if(orarioTreno1 != null && orarioTreno2 != null) {
                    // Se è stato richiesto di verificare anche nelle altre righe non li considero uguali
                    if(!orarioTreno1.equals(orarioTreno2) || !cercaPrimaEDopo) {
                        return orarioTreno1 > orarioTreno2;
                    }
                }
            }
            
            // Each pass picks at most one new row in this order: previous common row, then next
            // common row. The loop ends when a pass finds no further row.
            ltConf = null;
            
            if(!tentataLocalita) {
                ltConf = getRigaPrecedenteComune(idTreno1, idTreno2, ltIniziale.getIdLocalita(), col1, col2);
                
                tentataLocalita = true;
            }
            
            if(!tentataPrecedente && ltConf == null) {
                ltConf = getRigaSuccessivaComune(idTreno1, idTreno2, ltIniziale.getIdLocalita(), col1, col2);
                
                tentataPrecedente = true;
            }
        } while(ltConf != null);
        
        // Reached only when no row has given distinct times. Without cercaIncomparabili, the
        // trains count as not comparable.
        if(!cercaIncomparabili) {
            return null;
        }
        
        // Devo verificare solamente in che ordine sono i due treni
        // Per farlo taglio la stazione scegliendo l'ultima disponibile
        Integer p1 = null;
        Integer p2 = col2.getPassaggioLocalita(ltIniziale.getIdLocalita());
        
        // Takes train 1's passage on the last row that holds one, up to the first row of the
        // reference station or the first row found after it.
        boolean l2Found = false;
        for(LocalitaTipo lt : righe) {
            Integer pCand = col1.getPassaggioLocalita(lt.getIdLocalita());
            if(pCand != null) {
                p1 = pCand;
            }
            if(lt.getIdLocalita() == ltIniziale.getIdLocalita()) {
                l2Found = true;
            }
            if(l2Found && p1 != null) {
                break;
            }
        }
        
        if(p1 != null && p2 != null) {
            List<DatiPercorsoLocalita> dplList1 = io.getTreni().getPercorso(idTreno1);
            DatiPercorsoLocalita dpl1 = dplList1.get(p1 - 1);
            Integer orario1 = null;
            // Uses the departure time when a working departure exists, otherwise the arrival time.
            orario1 = getOrarioPubblicato(dpl1, dpl1.oraPartenza != null, usaWorkingSePubblicatoMancante);

            List<DatiPercorsoLocalita> dplList2 = io.getTreni().getPercorso(idTreno2);
            DatiPercorsoLocalita dpl2 = dplList2.get(p2 - 1);
            Integer orario2 = null;
            orario2 = getOrarioPubblicato(dpl2, dpl2.oraPartenza != null, usaWorkingSePubblicatoMancante);

            if(orario1 == null || orario2 == null) {
                return null;
            }

            return orario1 > orario2;
        }
        
        // If either train has no passage to compare, the fallback ordering is "not later".
        return false;
    }
    
    
    
    private Integer getPrimaRigaLocalita(Integer idLocalita) {
        Integer nRigaLocalita = null;
        
        for(int i = 0; i < righe.size() && nRigaLocalita == null; i++) {
            if(Objects.equals(righe.get(i).getIdLocalita(), idLocalita)) {
                nRigaLocalita = i;
            }
        }
        
        return nRigaLocalita;
    }
    
    private Integer getUltimaRigaLocalita(Integer idLocalita) {
        Integer nRigaLocalita = null;
        
        for(int i = righe.size() - 1; i >= 0 && nRigaLocalita == null; i--) {
            if(Objects.equals(righe.get(i).getIdLocalita(), idLocalita)) {
                nRigaLocalita = i;
            }
        }
        
        return nRigaLocalita;
    }
    
    private List<LocalitaTipo> getRigheMovimentiLocalita(Integer idLocalita) {
        List<LocalitaTipo> ltList = new LinkedList<>();
        
        for(int i = 0; i < righe.size(); i++) {
            if(Objects.equals(righe.get(i).getIdLocalita(), idLocalita)) {
                ltList.add(righe.get(i));
            }
        }
        
        return ltList;
    }
    
    
    private Integer getRigaMovimentoLocalita(Integer idLocalita, boolean partenza) {
        if(idLocalita == null) {
            return null;
        }
        for(int i = 0; i < righe.size(); i++) {
            if(Objects.equals(righe.get(i).getIdLocalita(), idLocalita) && 
                    ((righe.get(i).isDatoPartenza() && partenza) || (righe.get(i).isDatoArrivo() && !partenza))) {
                return i;
            }
        }
        
        return null;
    }
    
    /**
     * Only rows after the last row of the reference station are considered. Returns the earliest
     * row where both trains have a movement and different times, so equal times never decide the
     * order.
     */
    private LocalitaTipo getRigaSuccessivaComune(IDTreno idTreno1, IDTreno idTreno2, Integer idLocalita, ColonnaGBTT colonna1, ColonnaGBTT colonna2) {
        Integer nRigaLocalita = getUltimaRigaLocalita(idLocalita); // Chiave di tipo "numero di riga"
        
        if(nRigaLocalita == null) {
            return null;
        }
        
        List<DatiPercorsoLocalita> dplList1 = io.getTreni().getPercorso(idTreno1);
        
        Map<Integer, LocalitaTipo> localitaSuccessive1 = new TreeMap<>();
        for(DatiPercorsoLocalita dpl : dplList1) {
            if(colonna1.getPassaggioLocalita(dpl.idLocalita) == null) {
                continue; // Il treno non ferma in quella stazione in questo caso
            }
            
            // Controllo sulla riga per movimento in arrivo
            Integer n = getRigaMovimentoLocalita(dpl.idLocalita, false);
            // Only the first arrival row and the first departure row of each station are used, so
            // a station repeated in the rows is compared only once.
            if(n != null && n > nRigaLocalita) { // Solo righe successive all'ultima riga della località
                LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
                lt.setDatoArrivo();
                localitaSuccessive1.put(n, lt);
            }
            // Controllo sulla riga per movimento in partenza
            n = getRigaMovimentoLocalita(dpl.idLocalita, true);
            if(n != null && n > nRigaLocalita) { // Solo righe successive all'ultima riga della località
                LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
                lt.setDatoPartenza();
                localitaSuccessive1.put(n, lt);
            }
        } 
        
        if(localitaSuccessive1.isEmpty()) {
            return null;
        }
        
        List<DatiPercorsoLocalita> dplList2 = io.getTreni().getPercorso(idTreno2);
        
        Map<Integer, LocalitaTipo> localitaSuccessive2 = new TreeMap<>();
        for(DatiPercorsoLocalita dpl : dplList2) {
            if(colonna2.getPassaggioLocalita(dpl.idLocalita) == null) {
                continue; // Il treno non ferma in quella stazione in questo caso
            }
            
            // Controllo sulla riga per movimento in arrivo
            Integer n = getRigaMovimentoLocalita(dpl.idLocalita, false);
            if(n != null && n > nRigaLocalita) { // Solo righe successive all'ultima riga della località
                LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
                lt.setDatoArrivo();
                localitaSuccessive2.put(n, lt);
            }
            // Controllo sulla riga per movimento in partenza
            n = getRigaMovimentoLocalita(dpl.idLocalita, true);
            if(n != null && n > nRigaLocalita) { // Solo righe successive all'ultima riga della località
                LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
                lt.setDatoPartenza();
                localitaSuccessive2.put(n, lt);
            }
        } 
        
        if(localitaSuccessive2.isEmpty()) {
            return null;            
        }
        
        // Cerco ordinatamente riga per riga
        for(Integer n : localitaSuccessive1.keySet()) {
            if(localitaSuccessive2.containsKey(n)) {
                LocalitaTipo ltVerifica = localitaSuccessive1.get(n);
                if(!Objects.equals(getOrario(idTreno1, ltVerifica), getOrario(idTreno2, ltVerifica))) {
                    return localitaSuccessive1.get(n);
                }
            }
        }
        
        return null;
    }
    
    private Integer getOrario(IDTreno idTreno, LocalitaTipo lt) {
        if(!lt.isDatoArrivo() && !lt.isDatoPartenza()) {
            return null; // Qualifica il dato come non valido
        }
        Integer passaggio = getPassaggioLocalitaTreno(idTreno, lt.getIdLocalita());
        if(passaggio == null) {
            return null;
        }
        List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
        for(DatiPercorsoLocalita dpl : dplList) {
            if(lt.getIdLocalita() == dpl.idLocalita && passaggio.equals(dpl.passaggio)) {
                return getOrarioPubblicato(dpl, lt.isDatoPartenza(), usaWorkingSePubblicatoMancante);
            }
        }
        return null;
    }
    
    private Integer getPassaggioLocalitaTreno(IDTreno idTreno, int idLocalita) {
        if(!treniColonne.containsKey(idTreno)) {
            return null;
        }
        return treniColonne.get(idTreno).getPassaggioLocalita(idLocalita);
    }
    
    private LocalitaTipo getRigaPrecedenteComune(IDTreno idTreno1, IDTreno idTreno2, Integer idLocalita, ColonnaGBTT colonna1, ColonnaGBTT colonna2) {
        Integer nRigaLocalita = getPrimaRigaLocalita(idLocalita); // Chiave di tipo "numero di riga"
        
        if(nRigaLocalita == null) {
            return null;
        }
        
        // Restituisce la riga più vicina, precedente alla prima riga della località,
        // in cui entrambi i treni hanno un movimento
        
        List<DatiPercorsoLocalita> dplList1 = io.getTreni().getPercorso(idTreno1);
        
        // Comprendo la riga per arrivo e la riga per partenza (per non perdere alcuna info) anche nella stessa stazione
        TreeMap<Integer, LocalitaTipo> localitaPrecedenti1 = new TreeMap<>();
        for(DatiPercorsoLocalita dpl : dplList1) {
            if(colonna1.getPassaggioLocalita(dpl.idLocalita) == null) {
                continue; // Il treno non ferma in quella stazione in questo caso
            }
            
            // Controllo sulla riga per movimento in arrivo
            Integer n = getRigaMovimentoLocalita(dpl.idLocalita, false);
            if(n != null && n < nRigaLocalita) { // Solo righe precedenti alla prima riga della località
                LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
                lt.setDatoArrivo();
                localitaPrecedenti1.put(n, lt);
            }
            
            // Controllo sulla riga per movimento in partenza
            n = getRigaMovimentoLocalita(dpl.idLocalita, true);
            if(n != null && n < nRigaLocalita) { // Solo righe precedenti alla prima riga della località
                LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
                lt.setDatoPartenza();
                localitaPrecedenti1.put(n, lt);
            }
        } 
        
        if(localitaPrecedenti1.isEmpty()) {
            return null;
        }
        
        List<DatiPercorsoLocalita> dplList2 = io.getTreni().getPercorso(idTreno2);
        
        Map<Integer, LocalitaTipo> localitaPrecedenti2 = new TreeMap<>();
        for(DatiPercorsoLocalita dpl : dplList2) {
            if(colonna2.getPassaggioLocalita(dpl.idLocalita) == null) {
                continue; // Il treno non ferma in quella stazione in questo caso
            }
            
            // Controllo sulla riga per movimento in arrivo
            Integer n = getRigaMovimentoLocalita(dpl.idLocalita, false);
            if(n != null && n < nRigaLocalita) { // Solo righe precedenti alla prima riga della località
                LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
                lt.setDatoArrivo();
                localitaPrecedenti2.put(n, lt);
            }
            
            // Controllo sulla riga per movimento in partenza
            n = getRigaMovimentoLocalita(dpl.idLocalita, true);
            if(n != null && n < nRigaLocalita) { // Solo righe precedenti alla prima riga della località
                LocalitaTipo lt = new LocalitaTipo(dpl.idLocalita);
                lt.setDatoPartenza();
                localitaPrecedenti2.put(n, lt);
            }
        } 
        
        if(localitaPrecedenti2.isEmpty()) {
            return null;
            
        }
        
        // Cerco ordinatamente riga per riga
        Map<Integer, LocalitaTipo> invertedMap = localitaPrecedenti1.descendingMap(); 
        // Walks backwards from the row nearest the reference station. Unlike the next-row search,
        // this returns the first row that both trains share, even if their times there are equal.
        for(Integer n : invertedMap.keySet()) {
            if(localitaPrecedenti2.containsKey(n)) {
                return localitaPrecedenti2.get(n);
            }
        }
        
        return null;
    }
    
    /**
     * Each call removes columns from the stored list, and the list returned is the internal one,
     * not a copy.
     */
    public List<ColonnaGBTT> getColonne() {
        pulisciColonne();
        return colonne;
    }
    
    /**
     * Letters are given in the order of columns and rows, so the same corresponding train keeps
     * the first letter it got.
     */
    public Map<DatiTrenoCorrispondente, String> getIdentificativiManovre(boolean paxOnly) {
        Map<DatiTrenoCorrispondente, String> identificativiManovre = new HashMap<>(); // String = lettera progressiva
        int i = 0;
        for(ColonnaGBTT col : colonne) {
            for(LocalitaTipo lt : col.getListLocalitaDati()) {
                if(lt.isSecondaria() || lt.getPassaggio() == null) {
                    continue;
                }
                DatiTrenoCorrispondente dtc = io.getManovre().getGiroTreni(col.getIdTreno(), lt.getPassaggio());
                if(dtc == null) {
                    continue;
                }
                if(!dtc.isCorrispondenzaPasseggeri(col.getIdTreno())) {
                    continue;
                }
                // Se il treno ha già l'identificativo, continuo
                if(identificativiManovre.containsKey(dtc)) {
                    continue;
                }
                // Else, lo identifico
                identificativiManovre.put(dtc, getIthLetter(i));
                i++;
            }
        }
        
        return identificativiManovre;
    }
    
    private boolean filtriSoddisfatti(final IDTreno idTreno, Set<Integer> categoriePermesse, Set<Integer> collezioniPermesse, Set<Integer> famigliePermesse) {
        final int idClassifica = io.getTreni().getCategoriaTreno(idTreno);
        final Integer idCollezione = io.getTreni().getCollezioneTreno(idTreno);
        
        // Category 0 and a null collection or family are matched only by the wildcard -1 in the
        // allowed set. A null collection or family that is neither matched directly nor through -1
        // excludes the train.
        boolean soddisfatti =   (categoriePermesse.contains(idClassifica) || idClassifica == 0 && categoriePermesse.contains(-1)) &&
                                (collezioniPermesse.contains(idCollezione) || idCollezione == null && collezioniPermesse.contains(-1)) &&
                                (famigliePermesse.contains(idTreno.getIDFamiglia()) || idTreno.getIDFamiglia() == null && famigliePermesse.contains(-1));
        
        return soddisfatti;
    }
    
    private boolean trenoEffettuaMovimento(IDTreno idt, LocalitaTipo lt) {
        for(DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
            if(lt.getIdLocalita() == dpl.idLocalita) {
                if(lt.isDatoArrivo() && dpl.oraArrivo != null || lt.isDatoPartenza() && dpl.oraPartenza != null) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Must run after setRighe. It replaces treniColonne, which every other method reads, and gives
     * each train at most one column.
     */
    void definisciColonne(Set<Integer> categoriePermesse, Set<Integer> collezioniPermesse, Set<Integer> famigliePermesse) {
        treniColonne = new HashMap<>();
        
        // Nel caso in cui la sequenza di localita non sia completa definisco la sequenza di arco e assegno la colonna ai treni che abbiano lo stesso arco
        
        for(IDTreno idt : io.getTreni().getListaIDTreni()) {
            if(!filtriSoddisfatti(idt, categoriePermesse, collezioniPermesse, famigliePermesse)) {
                continue;
            }
            
            final ColonnaGBTT col = new ColonnaGBTT(idt);
            
            Set<Integer> setLocAggiunte = new HashSet<>();
            
            Integer idArcoIn = null, idArcoOut = null;
            
            final List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idt);
            
            if(dplList == null) {
                // A train with no route gets no column.
                continue; // Non dovrebbe accadere
            }
            
            // This is an index into the route list, not a passage number; a passage number is
            // always the index plus one, as in getOrarioPassaggio.
            int ultimoPassaggio = dplList.size() - 1; // Passaggio da considerare correttamente per l'aggiunta
            
            boolean aggiuntaPartenza = false;
            
            // Rows are walked from the last to the first and the route from its end backwards.
            // ultimoPassaggio only ever decreases, so each row after the first can match only a
            // passage earlier than the one already added.
            for(int r = righe.size() - 1; r >= 0; r--) { // Scorro le righe: insieme a quella corrente, riesco a prendere anche l'arco (se non supero il passaggio appena aggiunto)
                LocalitaTipo lt = righe.get(r);
                
                if(lt.isSecondaria()) {
                    continue;
                }
                
                if(!trenoEffettuaMovimento(idt, lt) && !(isStazioneArrivoTreno(idt, lt.getIdLocalita()) && lt.isDatoPartenza()) && !(isStazionePartenzaTreno(idt, lt.getIdLocalita()) && lt.isDatoArrivo())) {
                    continue;
                }
                
                // Devo tenere salva la vecchia per disporre delle partenze in caso di necessità sull'ultimo passaggio
                final int idLocalitaRiga = lt.getIdLocalita();
                // While nothing has been added, index 0 (the first passage) is skipped, so a
                // column cannot be made of the origin alone. Once a station has been added, index
                // 0 is allowed.
                for(int i = ultimoPassaggio; i >= (setLocAggiunte.isEmpty() ? 1 : 0); i--) { // Se non ho ancora trovato alcuna stazione escludo il primo passaggio
                    // The arc we just came in on becomes the outgoing arc of the passage before
                    // it, because the route is walked backwards.
                    idArcoOut = idArcoIn;
                    // The incoming arc of passage i is the arc stored on the passage before it;
                    // the first passage has no incoming arc.
                    idArcoIn = i > 0 ? dplList.get(i-1).datiPercorsoArco.idArco : null;

                    // The origin (i == 0) always uses its departure time, whatever kind of data
                    // the row holds.
                    final Integer orario = getOrarioPassaggio(idt, i+1, i == 0 || lt.isDatoPartenza());
                    
                    if(orario == null || (!consideraOrariNonTondi && orario % 30 != 0)) {
                        continue;
                    }
                    
                    final int idLocalita = dplList.get(i).idLocalita;

                    if(idLocalita == idLocalitaRiga) {
                        boolean aggiungi = false;
                        final Set<Integer> archi = getArchiLocalita(idLocalita);

                        for(Integer arco : archi) {
                            // The passage is accepted only if one of the row's arcs is parallel to
                            // the arc used in the direction the row shows: the incoming arc for an
                            // arrival row, the outgoing arc for a departure row or for the origin.
                            if(GBTT.areArcsParallel(io, arco, idArcoIn) && lt.isDatoArrivo() || 
                                    GBTT.areArcsParallel(io, arco, idArcoOut) && (lt.isDatoPartenza() || i == 0)) {
                                aggiungi = true;
                                if(i == 0) {
                                    aggiuntaPartenza = true;
                                }
                                break;
                            }
                        }


                        if(aggiungi) {
                            // The passage number is stored along with the station, because a train
                            // can pass the same station more than once.
                            col.addLocalitaDato(new LocalitaTipo(idLocalita, i + 1)); // Bisogna sempre mantenere il passaggio
                            ultimoPassaggio = i; // Ricordo l'ultimo indice sull'array che ho usato, in modo da escludere i successivi
                            setLocAggiunte.add(idLocalita);
                            break; // Analizzo il treno ora con la riga successiva a questa
                        }
                    }
                }
                
                // Interrompo se ho già trovato la partenza: se dovessi valutare le righe successive, quando li arriverei
                // vorrebbe dire che non esiste connessione tra gli archi di quelle localita (altrimenti c'era di mezzo la partenza)
                if(aggiuntaPartenza) {
                    break; // Non esistono altre righe da esaminare
                }
            }
            
            // Only trains with at least two placed stations get a column. All other trains are
            // left out of treniColonne, and so out of every later step.
            if(setLocAggiunte.size() >= 2) {
                DatiPercorsoLocalita arrivo = dplList.get(dplList.size() - 1);
                int locArrivo = arrivo.idLocalita;
                if(!col.contieneLocalita(locArrivo)) { // Se l'arrivo non c'è, lo cerco e lo aggiungo
                    LocalitaTipo ltArrivo = null;
                    for(int r = righe.size() - 1; r >= 0; r--) {
                        LocalitaTipo lt = righe.get(r);
                        // The search stops at the last row whose station is already in the column,
                        // so the terminus is added only if its row comes after that station.
                        if(col.contieneLocalita(lt.getIdLocalita()) && lt.getIdLocalita() != locArrivo) { // Mi fermo alla prima località già presente nella colonna
                            break;
                        }
                        if(lt.getIdLocalita() == locArrivo) {
                            // This clears only the local variable, so ltArrivo stays null for this
                            // row. An arrival row for the terminus is never added here.
                            if(lt.isDatoArrivo()) { // NON DEVO AGGIUNGERLO
                                lt = null;
                            } else {
                                // In this branch the row is not an arrival row, but the time shown
                                // is still the terminus's arrival time.
                                Integer arrPub = getOrarioPubblicato(arrivo, false, usaWorkingSePubblicatoMancante);
                                
                                if(arrPub != null && (consideraOrariNonTondi || arrPub % 30 == 0)) {
                                    ltArrivo = new LocalitaTipo(lt.getIdLocalita(), arrivo.passaggio);
                                }
                            }
                        }
                    }

                    if(ltArrivo != null) {
                        col.addLocalitaDato(ltArrivo);
                    }
                }
                
                treniColonne.put(idt, col);
            }
        }
    }
    
    Set<Integer> getArchiLocalita(int idLocalita) {
        Set<Integer> archi = new HashSet<>();
        
        for(LocalitaTipo lt : righe) {
            if(lt.getIdLocalita() == idLocalita) {
                archi.addAll(lt.getArchi());
            }
        }
        
        return archi;
    }
    
    /**
     * ultimaRiga is exclusive, so the search starts from the row before it. Indices past the end
     * of righe are skipped.
     */
    private List<Integer> getArchiLocalitaDaRighe(int idLocalita, Integer ultimaRiga) {
        for (int i = ultimaRiga - 1; i >= 0; i--) {
            if (i < righe.size()) {
                if (righe.get(i).getIdLocalita() == idLocalita) {
                    return righe.get(i).getArchi();
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * Unlike getArchiLocalitaDaRighe, this does not check bounds: ultimaRiga must be at most
     * righe.size().
     */
    private Integer getUltimaRiga(int idLocalita, Integer ultimaRiga) {
        for (int i = ultimaRiga - 1; i >= 0; i--) {
            if (righe.get(i).getIdLocalita() == idLocalita) {
                return i;
            }
        }

        return null;
    }
    
    private List<IDTreno> getTreniMovimento(LocalitaTipo lt, Set<IDTreno> treniSet) {
        List<IDTreno> treni = new ArrayList<>();
        for(IDTreno idt : treniSet) {
            List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idt);
            ColonnaGBTT col = treniColonne.get(idt);
            for(DatiPercorsoLocalita dpl : dplList) {
                // An arrival row also matches an origin when the rows have no departure row for
                // that station. A departure row also matches a terminus when the rows have no
                // arrival row for it.
                if(dpl.idLocalita == lt.getIdLocalita() && (lt.isDatoArrivo() && (dpl.oraArrivo != null || (dpl.tipoPassaggio == TipoPassaggio.PARTENZA && !righeContengonoPartenzaLocalita(righe, lt.getIdLocalita()))) 
                        || lt.isDatoPartenza() && (dpl.oraPartenza != null || (dpl.tipoPassaggio == TipoPassaggio.ARRIVO && !righeContengonoArrivoLocalita(lt.getIdLocalita())))) && col.contieneLocalita(dpl.idLocalita)) {
                    treni.add(idt);
                    break;
                }
            }
        }
        return treni;
    }
    
    static boolean righeContengonoPartenzaLocalita(List<LocalitaTipo> righe, int idLocalita) {
        for(LocalitaTipo lt : righe) {
            if(lt.getIdLocalita() == idLocalita && lt.isDatoPartenza()) {
                return true;
            }
        }
        return false;
    }
    
    private boolean righeContengonoArrivoLocalita(int idLocalita) {
        for(LocalitaTipo lt : righe) {
            if(lt.getIdLocalita() == idLocalita && lt.isDatoArrivo()) {
                return true;
            }
        }
        return false;
    }
    
    void setGiornate(int giornataDa, int giornataA) {
        this.giornataDa = giornataDa;
        this.giornataA = giornataA;
    }
    
    /**
     * mapAssSec maps a secondary station to its primary station. Must run after the columns have
     * been built.
     */
    void definisciConnessioni(Map<Integer, Integer> mapAssSec) {
        Map<IDTreno, Map<ColonnaGBTT, List<LocalitaTipo>>> mapConnessioni = new LinkedHashMap<>();
        
        // Collects, for each column, the connection or secondary rows at stations the column does
        // not hold. Ordinary rows for a station are handled only once, while connection and
        // secondary rows are always handled.
        for(ColonnaGBTT col : colonne) {
            Set<Integer> locProc = new HashSet<>();
            for(LocalitaTipo lt : righe) {
                if(locProc.contains(lt.getIdLocalita())) {
                    if(!lt.isMostraConnessioni() && !lt.isSecondaria()) {
                        continue;
                    }
                }
                if(!col.contieneLocalita(lt.getIdLocalita()) && (lt.isMostraConnessioni() || lt.isSecondaria())) {
                    if(!mapConnessioni.containsKey(col.getIdTreno())) {
                        mapConnessioni.put(col.getIdTreno(), new LinkedHashMap<>());
                    }
                    if(!mapConnessioni.get(col.getIdTreno()).containsKey(col)) {
                        mapConnessioni.get(col.getIdTreno()).put(col, new LinkedList<>());
                    }
                    mapConnessioni.get(col.getIdTreno()).get(col).add(lt);
                }
                locProc.add(lt.getIdLocalita());
            }
        }
        
        for(IDTreno idTreno : mapConnessioni.keySet()) {
            Set<LocalitaTipo> righeConnessioni = new HashSet<>();
            Set<LocalitaTipo> righeAggiunte = new HashSet<>();
            ColonnaGBTT ultimaCol = null;
            for(ColonnaGBTT col : mapConnessioni.get(idTreno).keySet()) {
                righeConnessioni.addAll(mapConnessioni.get(idTreno).get(col));
                
                ultimaCol = col;
                
                for(LocalitaTipo riga : righe) {
                    // Se la località è associata alla stazione primaria con cui inizia la colonna,
                    // la connessione viene aggiunta anche se già presente in un'altra colonna
                    Integer stazPrim = mapAssSec.get(riga.getIdLocalita());
                    
                    boolean associazioneAllaPrima = false;
                    if(stazPrim != null && stazPrim.equals(col.getPrimaLocalita().getIdLocalita())) {
                        associazioneAllaPrima = true;
                    }
                    
                    if(righeConnessioni.contains(riga)) {
                        // A connection row already given to an earlier column of the same train is
                        // given again only if its primary station is where this column starts.
                        if(!righeAggiunte.contains(riga) || associazioneAllaPrima) {
                            col.addConnessione(new ConnessioneGBTT(riga.getIdLocalita(), riga.isDatoPartenza()));
                            righeAggiunte.add(riga);
                        }
                    }
                    // The scan of rows for a column stops at the last row of the column's final
                    // station, so later connections go to the train's last column below.
                    if(col.getUltimaLocalita().getIdLocalita() == riga.getIdLocalita()) {
                        if(isUltimaRigaColonna(col, riga)) {
                            break;
                        }
                    }
                }
            }
            
            for(LocalitaTipo riga : righeConnessioni) {
                // Localita che sono successive all'ultima riga in cui il treno effettua una fermata, incluso anche un eventuale passaggio
                if(!righeAggiunte.contains(riga)) {
                    ultimaCol.addConnessione(new ConnessioneGBTT(riga.getIdLocalita(), riga.isDatoPartenza()));
                }
            }
        }
    }
    
    private boolean isUltimaRigaColonna(ColonnaGBTT col, LocalitaTipo lt) {
        for(int i = righe.size() - 1; i >= 0; i--) {
            if(righe.get(i).getIdLocalita() == lt.getIdLocalita()) {
                // Compares references, so lt must be the same object held in righe.
                return righe.get(i) == lt;
            }
        }
        return false;
    }
    
    /**
     * Builds the label with the least significant base-26 digit first, so the letters come out
     * reversed. For example i = 0 gives "A", i = 25 gives "Z", i = 26 gives "AB" (digit 0 then 1)
     * and i = 27 gives "BB". A negative i would produce characters below 'A'.
     */
    private String getIthLetter(int i) {
        // Cifre in base 26, a partire da quella meno significativa
        String retStr = "";
        char first = 'A';
        do {
            int j = i%26;
            char c = (char)(first+j);
            retStr += c;
            i /= 26;
        } while (i > 0);
        
        return retStr;
    }
}
