/*
 * Holds one rush-hour rule as six raw text fields: categories, line, start station, end station,
 * begin limit and end limit. It keeps a parsed copy of these fields in a DatiRushHour object and
 * keeps that copy in step with the text. Every aggiorna* method first stores the raw text and then
 * re-parses it. Changes cascade: a new line re-resolves both stations and both limits, and a new
 * station re-resolves both limits, because a limit given as a train number is accepted only if
 * that train covers the whole selected section. calcolaRushHour walks the section's arcs for each
 * chosen category and records one time window per arc.
 */
package com.cymelia.ot.oreDiPunta;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IntervalloTemporale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class ListaRushHour {
    /**
     * Parsed values; a null entry marks input that could not be resolved, and calcolaRushHour
     * refuses to run while any entry is null.
     */
    private DatiRushHour datiConvertiti;
    /**
     * Raw text per field kind, exactly as entered; getStringaOutput emits it unchanged, and the
     * validity checks for stations read it directly.
     */
    private Map<TipoDatoCreaRushHour, String> datiGrezzi;
    /**
     * Result of the last calcolaRushHour; it is cleared at the start of each run and again before
     * any exception, so it never holds a partial result.
     */
    private List<EnteOraPunta> listaOreDiPunta;
    private InterfacciaOrario io;
    private TrenoBase tb;
    private IDatiTipoCodice tipoCodice;

    /**
     * Category text meaning every category; it parses to an empty list, which calcolaRushHour
     * expands to all ordered categories.
     */
    private static final String TUTTE = "(ALL)";
    /**
     * Station texts that resolve to the first or last station of the selected line, rather than to
     * a station name.
     */
    private static final String PRIMA_STAZIONE = "(FIRST)";
    private static final String ULTIMA_STAZIONE = "(LAST)";

    /**
     * Expects the list ordered as categories, line, start station, end station, begin limit, end
     * limit. A list shorter than six keeps the defaults. The full re-parse afterwards is needed
     * because the short-list path stores the defaults without parsing them.
     */
    public ListaRushHour(InterfacciaOrario io, TrenoBase tb, List<String> datiGrezzi, IDatiTipoCodice tipoCodice) {
        this.io=io;
        this.tb=tb;
        this.tipoCodice=tipoCodice;
        datiConvertiti=new DatiRushHour();
        definisciDatiGrezzi(datiGrezzi);
        aggiornaDatiConvertiti();
        listaOreDiPunta=new ArrayList<>();
    }

    public ListaRushHour(InterfacciaOrario io, TrenoBase tb, IDatiTipoCodice tipoCodice) {
        this.io=io;
        this.tb=tb;
        this.tipoCodice=tipoCodice;
        datiConvertiti=new DatiRushHour();
        definisciDatiGrezziVuoti();
        aggiornaDatiConvertiti();
        listaOreDiPunta=new ArrayList<>();
    }

    /**
     * Returns "" when the kind was never stored, but returns null when null was stored explicitly,
     * because containsKey is true for a null value.
     */
    String getDatoGrezzo(TipoDatoCreaRushHour tipoDato){
        if(datiGrezzi==null) return "";
        if(!datiGrezzi.containsKey(tipoDato)) return "";
        return datiGrezzi.get(tipoDato);
    }

    /**
     * valore is cast to String, so a non-String value throws ClassCastException; a null kind is
     * ignored and changes nothing.
     */
    void setDatoGrezzo(TipoDatoCreaRushHour tipoDato,Object valore){
        if(tipoDato==null) return;
        if(datiGrezzi==null) definisciDatiGrezziVuoti();
        switch (tipoDato){
            case CATEGORIE:
                aggiornaCategorie((String)valore);
                break;
            case LINEA:
                aggiornaLinea((String)valore);
                break;
            case STAZIONE_DA:
                aggiornaDaStazione((String)valore);
                break;
            case STAZIONE_A:
                aggiornaAStazione((String)valore);
                break;
            case INIZIO:
                aggiornaInizio((String)valore);
                break;
            case FINE:
                aggiornaFine((String)valore);
                break;
        }
    }

    /**
     * Entries beyond the sixth are ignored. Order matters only for categories; each line and
     * station update re-reads the later raw fields anyway.
     */
    private void definisciDatiGrezzi(List<String> datiGrezzi){
        definisciDatiGrezziVuoti();
        if(datiGrezzi.size()<6) return;
        aggiornaCategorie(datiGrezzi.get(0));
        aggiornaLinea(datiGrezzi.get(1));
        aggiornaDaStazione(datiGrezzi.get(2));
        aggiornaAStazione(datiGrezzi.get(3));
        aggiornaInizio(datiGrezzi.get(4));
        aggiornaFine(datiGrezzi.get(5));
    }

    /**
     * Splits on commas and trims each name. For example, "A, B" becomes {"A","B"}, and both must
     * equal the description of a category for the current code type. Repeated names such as "A,A"
     * give a set of size 1 against 2 parts, so the categories become invalid.
     */
    private void aggiornaCategorie(String valore){
        datiGrezzi.put(TipoDatoCreaRushHour.CATEGORIE,valore);
        if(valore==null) datiConvertiti.setCategorie(null);
        else if(valore.equals(TUTTE)) datiConvertiti.setCategorie(new ArrayList<>());
        else{
            String[] arrCategorie=valore.split(",");
            Set<String> catSet=new HashSet<>();
            for(String categoria:arrCategorie) catSet.add(categoria.trim());
            if(catSet.size()!=arrCategorie.length){
                datiConvertiti.setCategorie(null);
            }
            else{
                List<IDatiCategoriaTreno> categorie=new ArrayList<>();
                for(IDatiCategoriaTreno dct:io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()){
                    if(dct==null) continue;
                    String desc=dct.getDescrizione(tipoCodice);
                    if(desc==null) continue;
                    if(catSet.contains(desc)) {
                        // The contains check skips only the same object. Two distinct categories
                        // sharing one description are both added, which makes the size check below
                        // fail.
                        if(!categorie.contains(dct)) categorie.add(dct);
                    }
                }
                // Invalid when a name matches no category, or when a description is ambiguous, so
                // every name must map to exactly one category.
                if(catSet.size()!=categorie.size()) datiConvertiti.setCategorie(null);
                else datiConvertiti.setCategorie(categorie);
            }
        }
    }

    /**
     * Matches the line description trimmed and case-insensitively; the first match wins, and no
     * match leaves the line null.
     */
    private void aggiornaLinea(String valore){
        datiGrezzi.put(TipoDatoCreaRushHour.LINEA,valore);
        if(valore!=null){
            Integer idLinea=null;
            for(DatiLinea dl:io.getInfrastruttura().mapLinee().values()){
                String desc=dl.getDescrizione(tipoCodice);
                if(desc==null) continue;
                if(desc.trim().toLowerCase().equals(valore.trim().toLowerCase())){
                    idLinea=dl.getID();
                    break;
                }
            }
            datiConvertiti.setLinea(idLinea);
        }
        else datiConvertiti.setLinea(null);
        // Station names are looked up only among the selected line's stations, and train limits
        // depend on the section, so all four must be re-resolved after the line changes.
        aggiornaDaStazione(datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_DA));
        aggiornaAStazione(datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_A));
        aggiornaInizio(datiGrezzi.get(TipoDatoCreaRushHour.INIZIO));
        aggiornaFine(datiGrezzi.get(TipoDatoCreaRushHour.FINE));
    }

    /**
     * With no resolved line, any station text parses to null; "(FIRST)" and "(LAST)" are compared
     * after trimming.
     */
    private void aggiornaDaStazione(String valore){
        datiGrezzi.put(TipoDatoCreaRushHour.STAZIONE_DA,valore);
        if(valore==null) datiConvertiti.setDaStazione(null);
        else{
            Integer idLinea=datiConvertiti.getLinea();
            if(idLinea==null) datiConvertiti.setDaStazione(null);
            else {
                List<Integer> listLocalitaLinea=getListLocalitaLinea(idLinea);
                Integer idLoc=null;
                if(listLocalitaLinea!=null && !listLocalitaLinea.isEmpty()){
                    if(valore.trim().equals(PRIMA_STAZIONE)) idLoc=listLocalitaLinea.get(0);
                    else if(valore.trim().equals(ULTIMA_STAZIONE)) idLoc=listLocalitaLinea.get(listLocalitaLinea.size()-1);
                    else {
                        for(int idLocCandidata:listLocalitaLinea){
                            String desc=io.getInfrastruttura().getNomeLocalita(idLocCandidata,tipoCodice.getID());
                            if(desc==null) continue;
                            if(desc.trim().toLowerCase().equals(valore.trim().toLowerCase())){
                                idLoc=idLocCandidata;
                                break;
                            }
                        }
                    }
                }
                datiConvertiti.setDaStazione(idLoc);
            }
        }
        // A train-based limit is valid only for the current section, so both limits are re-checked
        // whenever an endpoint moves.
        aggiornaInizio(datiGrezzi.get(TipoDatoCreaRushHour.INIZIO));
        aggiornaFine(datiGrezzi.get(TipoDatoCreaRushHour.FINE));
    }

    private void aggiornaAStazione(String valore){
        datiGrezzi.put(TipoDatoCreaRushHour.STAZIONE_A,valore);
        if(valore==null) datiConvertiti.setAStazione(null);
        else{
            Integer idLinea=datiConvertiti.getLinea();
            if(idLinea==null) datiConvertiti.setAStazione(null);
            else {
                List<Integer> listLocalitaLinea=getListLocalitaLinea(idLinea);
                Integer idLoc=null;
                if(listLocalitaLinea!=null && !listLocalitaLinea.isEmpty()){
                    if(valore.trim().equals(PRIMA_STAZIONE)) idLoc=listLocalitaLinea.get(0);
                    else if(valore.trim().equals(ULTIMA_STAZIONE)) idLoc=listLocalitaLinea.get(listLocalitaLinea.size()-1);
                    else {
                        for(int idLocCandidata:listLocalitaLinea){
                            String desc=io.getInfrastruttura().getNomeLocalita(idLocCandidata,tipoCodice.getID());
                            if(desc==null) continue;
                            if(desc.trim().toLowerCase().equals(valore.trim().toLowerCase())){
                                idLoc=idLocCandidata;
                                break;
                            }
                        }
                    }
                }
                datiConvertiti.setAStazione(idLoc);
            }
        }
        aggiornaInizio(datiGrezzi.get(TipoDatoCreaRushHour.INIZIO));
        aggiornaFine(datiGrezzi.get(TipoDatoCreaRushHour.FINE));
    }

    /**
     * Builds the station sequence from the line's direct arcs in list order: the origin of the
     * first arc, then each destination. For example, arcs A→B and B→C give [A,B,C]. A line with no
     * arcs gives an empty list.
     */
    private List<Integer> getListLocalitaLinea(int idLinea){
        List<Integer> listLoc=new ArrayList<>();
        List<DatiArco> daList=io.getInfrastruttura().mapArchiDirettiLinee().get(idLinea);
        if(daList!=null) {
            for (DatiArco da : daList) {
                if (listLoc.isEmpty()) listLoc.add(da.idLocalitaProvenienza);
                listLoc.add(da.idLocalitaDestinazione);
            }
        }
        return listLoc;
    }

    /**
     * Tries the text first as a time; otherwise it trims the text, treats it as a train number and
     * accepts it only if that train runs over every arc of the selected section.
     */
    private void aggiornaInizio(String valore){
        datiGrezzi.put(TipoDatoCreaRushHour.INIZIO,valore);
        if(valore==null) datiConvertiti.setInizio(null);
        else{
            Integer orario=LimiteTemporaleRushHour.getOrarioDaStringa(valore);
            if(orario!=null) datiConvertiti.setInizio(new LimiteTemporaleRushHour(orario));
            else {
                IDTreno idt=io.getTreni().getIDTrenoDaNumero(valore.trim());
                if(trenoCorreSuTuttaLaTrattaSelezionata(idt)) datiConvertiti.setInizio(new LimiteTemporaleRushHour(idt));
                else datiConvertiti.setInizio(null);
            }
        }
    }

    private void aggiornaFine(String valore){
        datiGrezzi.put(TipoDatoCreaRushHour.FINE,valore);
        if(valore==null) datiConvertiti.setFine(null);
        else{
            Integer orario=LimiteTemporaleRushHour.getOrarioDaStringa(valore);
            if(orario!=null) datiConvertiti.setFine(new LimiteTemporaleRushHour(orario));
            else {
                IDTreno idt=io.getTreni().getIDTrenoDaNumero(valore.trim());
                if(trenoCorreSuTuttaLaTrattaSelezionata(idt)) datiConvertiti.setFine(new LimiteTemporaleRushHour(idt));
                else datiConvertiti.setFine(null);
            }
        }
    }

    /**
     * Each arc of the section must appear as some route entry's datiPercorsoArco.idArco. An empty
     * section returns false, so a train limit needs a resolved line and both stations. For a
     * backward section, the arcs are the inverse arcs, so the train must run in that direction.
     */
    private boolean trenoCorreSuTuttaLaTrattaSelezionata(IDTreno idt){
        if(idt==null) return false;
        List<DatiArco> daList=getListArchiSezioneLineaSelezionata();
        if(daList.isEmpty()) return false;
        for(DatiArco da:daList){
            boolean found=false;
            for(DatiPercorsoLocalita dpl:io.getTreni().getPercorso(idt)){
                if(dpl.datiPercorsoArco!=null){
                    if(dpl.datiPercorsoArco.idArco==da.idArco){
                        found=true;
                        break;
                    }
                }
            }
            if(!found) return false;
        }
        return true;
    }

    // Arcs between the selected stations, ordered from the start station to the end station
    private List<DatiArco> getListArchiSezioneLineaSelezionata(){
        Integer idLinea=datiConvertiti.getLinea();
        Integer idLocIniziale=datiConvertiti.getDaStazione();
        Integer idLocFinale=datiConvertiti.getAStazione();
        List<DatiArco> listArchi=new ArrayList<>();
        if(idLinea!=null && idLocIniziale!=null && idLocFinale!=null){
            // Stays null until the first arc whose origin is either endpoint; true means the start
            // station comes first in the line's order.
            Boolean forwardDirection=null;
            boolean isCompleted=false;
            List<DatiArco> daList=io.getInfrastruttura().mapArchiDirettiLinee().get(idLinea);
            if(daList!=null) {
                for (DatiArco da : io.getInfrastruttura().mapArchiDirettiLinee().get(idLinea)) {
                    if (forwardDirection == null) {
                        if (da.idLocalitaProvenienza == idLocIniziale) {
                            forwardDirection = true;
                            listArchi.add(da);
                            if (da.idLocalitaDestinazione == idLocFinale) {
                                isCompleted = true;
                                break;
                            }
                        } else if (da.idLocalitaProvenienza == idLocFinale) {
                            forwardDirection = false;
                            // When the end station comes first, the inverse arc of each line arc
                            // is collected instead. For example, on A→B, B→C, C→D with start D and
                            // end B, the walk collects C→B and then D→C, stops at destination D,
                            // and the later reverse gives D→C, C→B.
                            listArchi.add(getDatiArcoInverso(da.idArco));
                            if (da.idLocalitaDestinazione == idLocIniziale) {
                                isCompleted = true;
                                break;
                            }
                        }
                    } else if (forwardDirection) {
                        listArchi.add(da);
                        if (da.idLocalitaDestinazione == idLocFinale) {
                            isCompleted = true;
                            break;
                        }
                    } else {
                        listArchi.add(getDatiArcoInverso(da.idArco));
                        if (da.idLocalitaDestinazione == idLocIniziale) {
                            isCompleted = true;
                            break;
                        }
                    }
                }
            }
            // If the other station is never reached, or an arc has no inverse, no partial section
            // is returned, and callers see an empty list.
            if(!isCompleted || listArchi.contains(null)) listArchi.clear();
            else {
                // Reversing restores the order from the start station to the end station for
                // backward sections.
                if(!forwardDirection) Collections.reverse(listArchi);
            }
        }
        return listArchi;
    }

    // Opposite-direction arc on the same line and position
    private DatiArco getDatiArcoInverso(Integer idArco){
        if(idArco==null) return null;
        Map<Integer,DatiArco> mapArchi=io.getInfrastruttura().mapArchi();
        DatiArco da=mapArchi.get(idArco);
        if(da==null) return null;
        for(Integer id:mapArchi.keySet()){
            DatiArco daInv=mapArchi.get(id);
            if(daInv==null) continue;
            if(daInv.idLinea!=null){
                if(daInv.idLinea.equals(da.idLinea)){
                    if(daInv.progressivo.equals(da.progressivo)){
                        if(daInv.usoArco==IDatiArco.UsoArco.IN){
                            if(daInv.idLocalitaProvenienza==da.idLocalitaDestinazione){
                                if(daInv.idLocalitaDestinazione==da.idLocalitaProvenienza) return daInv;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The defaults cover the whole line from first to last station, all categories and 07:00:00 to
     * 10:00:00, with the line left blank.
     */
    private void definisciDatiGrezziVuoti(){
        datiGrezzi=new LinkedHashMap<>();
        datiGrezzi.put(TipoDatoCreaRushHour.CATEGORIE,TUTTE);
        datiGrezzi.put(TipoDatoCreaRushHour.LINEA,"");
        datiGrezzi.put(TipoDatoCreaRushHour.STAZIONE_DA,PRIMA_STAZIONE);
        datiGrezzi.put(TipoDatoCreaRushHour.STAZIONE_A,ULTIMA_STAZIONE);
        datiGrezzi.put(TipoDatoCreaRushHour.INIZIO,"07:00:00");
        datiGrezzi.put(TipoDatoCreaRushHour.FINE,"10:00:00");
    }

    /**
     * Re-parses each stored raw field in dependency order; setTipoCodice relies on this because
     * every description match depends on the code type.
     */
    private void aggiornaDatiConvertiti(){
        if(datiGrezzi==null) return;
        String categorie=datiGrezzi.get(TipoDatoCreaRushHour.CATEGORIE);
        if(categorie!=null) aggiornaCategorie(categorie);
        String linea=datiGrezzi.get(TipoDatoCreaRushHour.LINEA);
        if(linea!=null) aggiornaLinea(linea);
        String daStazione=datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_DA);
        if(daStazione!=null) aggiornaDaStazione(daStazione);
        String aStazione=datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_A);
        if(aStazione!=null) aggiornaAStazione(aStazione);
        String inizio=datiGrezzi.get(TipoDatoCreaRushHour.INIZIO);
        if(inizio!=null) aggiornaInizio(inizio);
        String fine=datiGrezzi.get(TipoDatoCreaRushHour.FINE);
        if(fine!=null) aggiornaFine(fine);
    }

    boolean isCategorieValido(){
        return (datiConvertiti.getCategorie()!=null);
    }

    boolean isLineaValido(){
        return (datiConvertiti.getLinea()!=null);
    }

    /**
     * The raw sentinels count as valid even when no line is resolved and the parsed station is
     * null. The raw text is compared untrimmed here, although parsing trims it.
     */
    boolean isDaStazioneValido(){
        return (datiConvertiti.getDaStazione()!=null ||
                Objects.equals(datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_DA),PRIMA_STAZIONE) ||
                Objects.equals(datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_DA),ULTIMA_STAZIONE));
    }

    boolean isAStazioneValido(){
        return (datiConvertiti.getAStazione()!=null ||
                Objects.equals(datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_A),PRIMA_STAZIONE) ||
                Objects.equals(datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_A),ULTIMA_STAZIONE));
    }

    /**
     * Invalid only when the start is unresolved, or when both limits are times and the start is
     * not strictly earlier, so equal times fail. A train-based limit has no time here and is not
     * compared.
     */
    boolean isInizioValido(){
        if(datiConvertiti.getInizio()==null) return false;
        Integer orarioInizio=datiConvertiti.getInizio().getOrario();
        if(orarioInizio!=null){
            Integer orarioFine=(datiConvertiti.getFine()!=null) ? datiConvertiti.getFine().getOrario() : null;
            if(orarioFine!=null && orarioInizio>=orarioFine) return false;
        }
        return true;
    }

    boolean isFineValido(){
        if(datiConvertiti.getFine()==null) return false;
        Integer orarioFine=datiConvertiti.getFine().getOrario();
        if(orarioFine!=null){
            Integer orarioInizio=(datiConvertiti.getInizio()!=null) ? datiConvertiti.getInizio().getOrario() : null;
            if(orarioInizio!=null && orarioInizio>=orarioFine) return false;
        }
        return true;
    }

    void setTipoCodice(IDatiTipoCodice dtc){
        tipoCodice=dtc;
        aggiornaDatiConvertiti();
    }

    List<DatiArco> getListArchi(){
        return getListArchiSezioneLineaSelezionata();
    }

    /**
     * Writes the six raw fields, each followed by ';', with null written as empty. The defaults,
     * for example, give "(ALL);;(FIRST);(LAST);07:00:00;10:00:00;".
     */
    String getStringaOutput(){
        if(datiGrezzi==null) return null;
        String outStr="";
        String categorieGrezze=datiGrezzi.get(TipoDatoCreaRushHour.CATEGORIE);
        outStr+=((categorieGrezze!=null) ? categorieGrezze : "")+";";
        String lineaGrezza=datiGrezzi.get(TipoDatoCreaRushHour.LINEA);
        outStr+=((lineaGrezza!=null) ? lineaGrezza : "")+";";
        String daStazioneGrezza=datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_DA);
        outStr+=((daStazioneGrezza!=null) ? daStazioneGrezza : "")+";";
        String aStazioneGrezza=datiGrezzi.get(TipoDatoCreaRushHour.STAZIONE_A);
        outStr+=((aStazioneGrezza!=null) ? aStazioneGrezza : "")+";";
        String inizioGrezzo=datiGrezzi.get(TipoDatoCreaRushHour.INIZIO);
        outStr+=((inizioGrezzo!=null) ? inizioGrezzo : "")+";";
        String fineGrezza=datiGrezzi.get(TipoDatoCreaRushHour.FINE);
        outStr+=((fineGrezza!=null) ? fineGrezza : "")+";";
        return outStr;
    }

    /**
     * Produces one EnteOraPunta per category and per section arc, in category order and then arc
     * order from start to end. An empty category list means every ordered category. An empty
     * section, such as one with a missing inverse arc, yields no entries and no exception.
     */
    void calcolaRushHour() throws Exception {
        listaOreDiPunta.clear();
        if(datiConvertiti.getCategorie()==null ||
                datiConvertiti.getLinea()==null ||
                datiConvertiti.getDaStazione()==null ||
                datiConvertiti.getAStazione()==null ||
                datiConvertiti.getInizio()==null ||
                datiConvertiti.getFine()==null ) throw new Exception("Invalid input data");
        List<IDatiCategoriaTreno> dctList=new ArrayList<>(datiConvertiti.getCategorie());
        if(dctList.isEmpty()) dctList.addAll(io.getDatiComuni().getCategorieTreni().getCategorieOrdinate());
        for(IDatiCategoriaTreno dct:dctList){
            // The section is recomputed for each category; it does not change during the loop
            // because datiConvertiti is only read here.
            for(DatiArco da:getListArchiSezioneLineaSelezionata()){
                Integer oraInizio=getOraInizioArco(da);
                Integer oraFine=getOraFineArco(da);
                if(oraInizio==null) {
                    listaOreDiPunta.clear();
                    throw new Exception("Unable to determine begin hour on edge "+ io.getInfrastruttura().mapArchi().get(da.idArco).getDescrizione(tipoCodice));
                }
                if(oraFine==null) {
                    listaOreDiPunta.clear();
                    throw new Exception("Unable to determine end hour on edge "+ io.getInfrastruttura().mapArchi().get(da.idArco).getDescrizione(tipoCodice));
                }
                // Equal begin and end hours are accepted here, unlike in isInizioValido and
                // isFineValido, where equal times are invalid.
                if(oraInizio>oraFine){
                    listaOreDiPunta.clear();
                    throw new Exception("Begin hour greater than end hour on edge "+ io.getInfrastruttura().mapArchi().get(da.idArco).getDescrizione(tipoCodice));
                }
                listaOreDiPunta.add(new EnteOraPunta(dct,da.idArco,new IntervalloTemporale(oraInizio,oraFine)));
            }
        }
    }

    /**
     * With a train limit, this gives the departure time of the route entry that carries this arc,
     * that is, when the train leaves the arc's origin; it returns null if the train does not use
     * the arc.
     */
    private Integer getOraInizioArco(DatiArco da){
        if(da==null) return null;
        if(datiConvertiti.getInizio().isLimiteOrario()) return datiConvertiti.getInizio().getOrario();
        IDTreno idt=datiConvertiti.getInizio().getIdTreno();
        if(idt==null) return null;
        for(DatiPercorsoLocalita dpl:io.getTreni().getPercorso(idt)){
            if(dpl.datiPercorsoArco!=null){
                if(dpl.datiPercorsoArco.idArco==da.idArco){
                    return dpl.oraPartenza;
                }
            }
        }
        return null;
    }

    /**
     * With a train limit, this gives the arrival time at the route entry after the one carrying
     * the arc, that is, the end of the arc. For example, on route [X(arc1), Y(arc2), Z], arc1
     * gives Y's oraArrivo. The loop stops one entry early so that i+1 stays in range.
     */
    private Integer getOraFineArco(DatiArco da){
        if(da==null) return null;
        if(datiConvertiti.getFine().isLimiteOrario()) return datiConvertiti.getFine().getOrario();
        IDTreno idt=datiConvertiti.getFine().getIdTreno();
        if(idt==null) return null;
        for(int i=0;i<io.getTreni().getPercorso(idt).size()-1;i++){
            DatiPercorsoLocalita dpl=io.getTreni().getPercorso(idt).get(i);
            if(dpl.datiPercorsoArco!=null){
                if(dpl.datiPercorsoArco.idArco==da.idArco){
                    return io.getTreni().getPercorso(idt).get(i+1).oraArrivo;
                }
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, so a later calcolaRushHour clears and refills what callers
     * hold.
     */
    public List<EnteOraPunta> getListaOreDiPunta() {
        return listaOreDiPunta;
    }
}
