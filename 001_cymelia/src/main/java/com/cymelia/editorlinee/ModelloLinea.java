/*
 * Keeps an editable, one-row-per-locality table for one line. caricaLinea reads the line's DN arcs
 * from the infrastructure in progressivo order and turns each arc into a row for its origin
 * locality, adds a final row for the last destination, and works out running progressiva values.
 * Row getters return display strings by index, using "#" for blank rows, while setters parse and
 * store edited values; setDescrizioneLocalita also pulls known locality data and arc types from
 * the infrastructure. Each row carries a second set of ...Mem values, which
 * ripristinaDatiMemorizzatiRiga restores and setMemStazioni/setMemArchi overwrite. Check methods
 * report duplicates, gaps and bad progressive values, and getListaDatiLocalitaDaDescrizioni turns
 * rows back into DatiLocalita objects.
 */
package com.cymelia.editorlinee;

import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ModelloLinea {

    /**
     * Rows in line order, one per locality; a row's idArco and tipoDiArco describe the arc leaving
     * it towards the next row, which is why some checks skip the last row.
     */
    List<RigaModello> righe;
    /**
     * Rows as they stood right after caricaLinea, each built with the RigaModello copy
     * constructor; none of the edit methods here changes this list.
     */
    List<RigaModello> righeOriginali;

    private final InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;

    /**
     * Lazily filled sorted lists for choosers; null means the list is rebuilt on the next elenca
     * call, which aggiornaListeDati forces.
     */
    private LinkedList<String> listaTipiDiArco = null;
    private LinkedList<String> listaTipiDiLocalita = null;
    private LinkedList<String> listaGestori = null;

    /**
     * Maps each description in the current code type to its type object; built in caricaLinea and
     * used forwards by getTipoDiLocalitaDaRiga and the StaJun checks, and backwards by scanning in
     * getDescrizioneTipoDiLocalita. If two types share a description, the later one in the ordered
     * list wins.
     */
    private Map<String,IDatiTipoDiLocalita> mapDescrizioneTipoDiLocalita;
    /**
     * Built the same way as the locality map, from the ordered arc types.
     */
    private Map<String,IDatiTipoDiArco> mapDescrizioneTipoDiArco;

    /**
     * Names of rows whose tipoDiLocalita went through setTipoDiLocalita, including automatic fills
     * and restores; rows with a blank name are not recorded.
     */
    private Set<String> localitaConTipiLocalitaModificati = new HashSet<>();

    /**
     * Names that appear more than once, by exact case-sensitive match; recomputed only inside
     * setDescrizioneLocalita, so deleting or reordering rows does not update it.
     */
    private Set<String> setLocalitaRipetute = new HashSet<>();


    /**
     * Code type whose descriptions and locality names are shown and matched throughout.
     */
    private IDatiTipoCodice tipoCodice;

    /**
     * Set only by caricaLinea; elencaGestori, getIdGestoreDaRiga and row loading read it, so
     * caricaLinea has to run first.
     */
    protected IDatiGestori gestori;

    /**
     * Starts with empty row lists. The text bundle must exist for TrenoMain.lingua, and its
     * VersioneProgramma entry must equal TrenoMain.versioneProgramma; otherwise System.exit(0)
     * ends the whole process, not just this object.
     */
    protected ModelloLinea(InterfacciaOrario interfacciaOrario,IDatiTipoCodice tipoCodice) {
        righe = new ArrayList<>();
        righeOriginali =  new ArrayList<>();
        this.interfacciaOrario = interfacciaOrario;
        this.tipoCodice = tipoCodice;
        try{
            testi = ResourceBundle.getBundle("com.cymelia.editorlinee.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)){
                System.exit(0);
            }
        } catch(MissingResourceException e) {
            System.exit(0);
        }
    }

    /**
     * Rebuilds all rows for line dl. If any step throws, it prints the stack trace and returns
     * false, and righe then keeps only the rows added before the failure. A null dl still rebuilds
     * gestori and the description maps but leaves both row lists empty.
     */
    protected boolean caricaLinea(IDatiLinea dl) {
        try {
            righe = new ArrayList<>();
            righeOriginali = new ArrayList<>();
            gestori = interfacciaOrario.getDatiComuni().getGestori();
            mapDescrizioneTipoDiLocalita = new HashMap<>();
            // The description lookups are rebuilt on every load so they follow the current common
            // data; types with no description for this code type are left out.
            for(IDatiTipoDiLocalita dtdl:interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()){
                if (dtdl.getDescrizione(tipoCodice)!=null)
                    mapDescrizioneTipoDiLocalita.put(dtdl.getDescrizione(tipoCodice), dtdl);
            }
            mapDescrizioneTipoDiArco = new HashMap<>();
            for(IDatiTipoDiArco dtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()){
                if (dtda.getDescrizione(tipoCodice)!=null)
                    mapDescrizioneTipoDiArco.put(dtda.getDescrizione(tipoCodice), dtda);
            }
            if (dl != null) {
                // Change points keyed by the arc progressivo where the running value restarts.
                List<DatiLineaProgressive> listProgressive = interfacciaOrario.getInfrastruttura().getProgressiveLinea(dl.getID());
                Map<Integer, DatiLineaProgressive> mapProgressive = new TreeMap<>();
                for (DatiLineaProgressive dlp : listProgressive) {
                    mapProgressive.put(dlp.progressivaArco, dlp);
                }
                // Only arcs of this line that have a progressivo and usoArco DN are kept, sorted
                // by progressivo in the TreeMap; an arc with a repeated progressivo replaces the
                // earlier one.
                Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
                Map<Integer, DatiArco> mapArchiLinea = new TreeMap<>();
                for (Integer idArco : mapArchi.keySet()) {
                    DatiArco da = mapArchi.get(idArco);
                    if (da != null && Objects.equals(da.idLinea, dl.getID()) && da.progressivo != null && da.usoArco == IDatiArco.UsoArco.DN) {
                        mapArchiLinea.put(da.progressivo, da);
                    }
                }
                // km is the running progressiva. It starts at 0, jumps to nuovaProgressiva
                // wherever a change point exists, and then moves by each arc length, up or down as
                // kmCrescente says.
                DatiArco lastDa = null;
                boolean direzioneCrescente = true;
                int km = 0;
                for (Integer prog : mapArchiLinea.keySet()) {
                    DatiArco da = mapArchiLinea.get(prog);
                    DatiLocalita dLoc = interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza);
                    // Each arc yields a row for its origin locality, and each loaded value is
                    // written to both the edited field and its Mem twin.
                    RigaModello rm = new RigaModello();
                    rm.idArco = da.idArco;
                    rm.descrizioneLocalita = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaProvenienza, tipoCodice.getID());
                    rm.gestore = rm.gestoreMem = gestori.leggiDescrizione(dLoc.idGestore, tipoCodice.getID());
                    rm.tipoDiLocalita = rm.tipoDiLocalitaMem = getDescrizioneTipoDiLocalita(dLoc.getTipo());
                    rm.tipoDiArco = rm.tipoDiArcoMem = da.getTipo().getDescrizione(tipoCodice);
                    rm.latitudine = rm.latitudineMem = dLoc.latitudine;
                    rm.longitudine = rm.longitudineMem = dLoc.longitudine;
                    rm.progressiva = rm.progressivaMem = km;
                    if (mapProgressive.containsKey(da.progressivo)) {
                        DatiLineaProgressive dlp = mapProgressive.get(da.progressivo);
                        rm.nuovaProgressiva = rm.nuovaProgressivaMem = dlp.nuovaProgressiva;
                        // On the arc with progressivo 1, a positive nuovaProgressiva becomes the
                        // starting value instead of a change point. Example: arcs 1 and 2 of
                        // lengths 1200 and 800, with an increasing entry of 5000 at arc 1: row 1
                        // shows 5000, km becomes 5000, row 2 gets 6200 and the final row 7000.
                        if (prog == 1 && rm.nuovaProgressiva > 0) {
                            rm.progressiva = rm.progressivaMem = rm.nuovaProgressiva;
                            rm.nuovaProgressivaMem = null;
                            rm.nuovaProgressiva = null;
                        }
                        km = dlp.nuovaProgressiva;
                        direzioneCrescente = dlp.kmCrescente;
                    }
                    righe.add(rm);
                    righeOriginali.add(new RigaModello(rm));
                    // The value advances only after the row is stored, so each row shows the value
                    // at its origin, and a change point at this arc already governs this arc's
                    // length.
                    km += da.lunghezza * (direzioneCrescente ? 1 : -1);
                    lastDa = da;
                }
                // The last arc's destination gets its own row with no idArco but with that arc's
                // type; a change point at progressivo + 1 supplies its nuovaProgressiva.
                if (lastDa != null) {
                    DatiLocalita dLoc = interfacciaOrario.getInfrastruttura().mapLocalita().get(lastDa.idLocalitaDestinazione);
                    RigaModello rm = new RigaModello();
                    rm.descrizioneLocalita = interfacciaOrario.getInfrastruttura().getNomeLocalita(lastDa.idLocalitaDestinazione, tipoCodice.getID());
                    rm.gestore = rm.gestoreMem = gestori.leggiDescrizione(dLoc.idGestore, tipoCodice.getID());
                    rm.tipoDiLocalita = rm.tipoDiLocalitaMem = getDescrizioneTipoDiLocalita(dLoc.getTipo());
                    rm.tipoDiArco = rm.tipoDiArcoMem = lastDa.getTipo().getDescrizione(tipoCodice);
                    rm.latitudine = rm.latitudineMem = dLoc.latitudine;
                    rm.longitudine = rm.longitudineMem = dLoc.longitudine;
                    rm.progressiva = rm.progressivaMem = km;
                    if (mapProgressive.containsKey(lastDa.progressivo + 1)) {
                        DatiLineaProgressive dlp = mapProgressive.get(lastDa.progressivo + 1);
                        rm.nuovaProgressiva = rm.nuovaProgressivaMem = dlp.nuovaProgressiva;
                    }
                    righe.add(rm);
                    righeOriginali.add(new RigaModello(rm));
                }
            }
            return true;
        } catch(Exception ex){
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Reverse lookup by linear scan. It returns null when no description maps to tipoLocalita, and
     * when several do, HashMap iteration order decides which one is returned.
     */
    private String getDescrizioneTipoDiLocalita(IDatiTipoDiLocalita tipoLocalita) {
        for(String desc:mapDescrizioneTipoDiLocalita.keySet()){
            if (mapDescrizioneTipoDiLocalita.containsKey(desc) && Objects.equals(mapDescrizioneTipoDiLocalita.get(desc),tipoLocalita)){
                return desc;
            }
        }
        return null;
    }

    /**
     * Inserts numeroRighe blank rows starting at indice and pushes later rows down; indice may
     * equal the size to append, but any larger value makes List.add throw
     * IndexOutOfBoundsException.
     */
    protected void inserisciRighe(int indice, int numeroRighe) {
        for(int i = indice; i<indice+numeroRighe;i++ ){
            righe.add(i,new RigaModello());
        }
    }

    protected int getSize(){
        return righe.size();
    }

    /**
     * Returns null at or past the end; a negative r is not checked and reaches List.get, which
     * throws.
     */
    RigaModello getRiga(int r) {
        if (righe.size()<= r){
            return null;
        }
        return righe.get(r);
    }

    /**
     * Like the other row getters, an index at or past the end returns an empty string rather than
     * throwing.
     */
    String getDescrizioneLocalita(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        return riga.descrizioneLocalita ;
    }

    /**
     * The parameter shadows the tipoCodice field. The method falls back to the description when
     * the row has no code map or no entry for that key.
     */
    String getCodiceLocalita(int r, String tipoCodice) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        if (riga.codiciLocalita==null)
            return getDescrizioneLocalita(r);
        return riga.codiciLocalita.getOrDefault(tipoCodice,getDescrizioneLocalita(r));
    }

    /**
     * A null field gives "#" on a row with no description and "" on a named row, so blank rows and
     * missing data read differently; the getters below for type, manager and coordinates follow
     * the same rule.
     */
    String getTipoDiLocalita(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        String tipoDiLocalita=riga.tipoDiLocalita;
        return  tipoDiLocalita==null?(riga.descrizioneLocalita==null?"#":""):tipoDiLocalita;
    }

    /**
     * The progressive getters return "" for null and have no "#" case.
     */
    String getProgressiva(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        return  riga.progressiva==null?"":String.valueOf(riga.progressiva);
    }

    String getCambioProgressiva(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        return  riga.nuovaProgressiva==null?"":String.valueOf(riga.nuovaProgressiva);
    }


    String getTipoDiArco(int r) {
        if (righe.size()<= r){
            return "";
        }
        String tipoDiArco= righe.get(r).tipoDiArco;
        return  tipoDiArco==null?(righe.get(r).descrizioneLocalita==null?"#":""):tipoDiArco;
    }


    String getGestore(int r) {
        if (righe.size()<= r){
            return "";
        }
        String gestore= righe.get(r).gestore;
        return gestore==null?(righe.get(r).descrizioneLocalita==null?"#":""):gestore;
    }

    String getLatitudine(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        return  riga.latitudine==null?(riga.descrizioneLocalita==null?"#":""):String.valueOf(riga.latitudine);
    }

    String getLongitudine(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        return  riga.longitudine==null?(riga.descrizioneLocalita==null?"#":""):String.valueOf(riga.longitudine);
    }

    /**
     * The ...Mem getters read the values stored at load time or by setMemStazioni/setMemArchi,
     * which ripristinaDatiMemorizzatiRiga puts back.
     */
    String getTipoDiLocalitaMem(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        String tipoDiLocalita=riga.tipoDiLocalitaMem;
        return  tipoDiLocalita==null?(riga.descrizioneLocalita==null?"#":""):tipoDiLocalita;
    }

    String getGestoreMem(int r) {
        if (righe.size()<= r){
            return "";
        }
        String gestore= righe.get(r).gestoreMem;
        return gestore==null?(righe.get(r).descrizioneLocalita==null?"#":""):gestore;
    }

    String getLatitudineMem(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        return  riga.latitudineMem==null?(riga.descrizioneLocalita==null?"#":""):String.valueOf(riga.latitudineMem);
    }

    String getLongitudineMem(int r) {
        if (righe.size()<= r){
            return "";
        }
        RigaModello riga= righe.get(r);
        return  riga.longitudineMem==null?(riga.descrizioneLocalita==null?"#":""):String.valueOf(riga.longitudineMem);
    }

    String getProgressivaMem(int r) {
        if (righe.size()<= r){
            return "";
        }
        Integer progressivaMem= righe.get(r).progressivaMem;
        return  progressivaMem==null?"":String.valueOf(progressivaMem);
    }

    String getNuovaProgressivaMem(int r) {
        if (righe.size()<= r){
            return "";
        }
        Integer nuovaProgressivaMem= righe.get(r).nuovaProgressivaMem;
        return  nuovaProgressivaMem==null?"":String.valueOf(nuovaProgressivaMem);
    }


    /**
     * Unlike the other getters, the bound here is r + 1, so the last row always reads "" even
     * though caricaLinea stores the last arc's type on it.
     */
    String getTipoArcoMem(int r) {
        if (righe.size()<= r+1){
            return "";
        }
        String tipoDiArcoMem= righe.get(r).tipoDiArcoMem;
        return tipoDiArcoMem==null?(righe.get(r).descrizioneLocalita==null?"#":""):tipoDiArcoMem;
    }

    /**
     * True only when the row's description is an exact key among the infrastructure names for the
     * current code type; a null names map gives false.
     */
    boolean getEsisteLocalita(int r){
        if (righe.size()<= r || r<0){
            return false;
        }
        String descLoc = righe.get(r).descrizioneLocalita;
        Map<String,Integer> mapNomi = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        if (mapNomi == null) return false;
        return mapNomi.containsKey(descLoc);
    }

    /**
     * Searches the other mandatory code types in getTipiCodice order and returns the first one
     * whose names contain this row's description; the current type is skipped by reference
     * comparison. Returns null when none matches or r is out of range.
     */
    IDatiTipoCodice getAltroTipoCodiceObbligatorioEsistenzaNome(int r){
        if (righe.size()<= r || r<0){
            return null;
        }
        String descLoc = righe.get(r).descrizioneLocalita;
        for(IDatiTipoCodice tipoCodice:interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()){
            if (tipoCodice!=this.tipoCodice && tipoCodice.isObbligatorio()){
                Map<String,Integer> mapNomi = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
                if (mapNomi!=null && mapNomi.containsKey(descLoc))
                    return tipoCodice;
            }
        }
        return null;
    }


    /**
     * Runs six passes, from strictest to loosest: exact, case-insensitive, prefix,
     * case-insensitive prefix, substring, case-insensitive substring. The first pass with a hit
     * wins, and within a pass the lowest row wins. Example: rows "Porto Alto" and "Porto Basso"
     * with input "porto b" miss the first three passes and match row 1 in the fourth. Blank input
     * gives null, and a null argument throws on trim.
     */
    Integer getRigaLocalita(String descrizioneLocalita) {
        descrizioneLocalita=descrizioneLocalita.trim();
        if (descrizioneLocalita.isEmpty()){
            return null;
        }
        for (int i = 0; i < righe.size(); i++) {
            RigaModello riga= righe.get(i);
            if (descrizioneLocalita.equals(riga.descrizioneLocalita)) {
                return i;
            }
        }
        for (int i = 0; i < righe.size(); i++) {
            RigaModello riga= righe.get(i);
            if (descrizioneLocalita.equalsIgnoreCase(riga.descrizioneLocalita)) {
                return i;
            }
        }
        for (int i = 0; i < righe.size(); i++) {
            RigaModello riga= righe.get(i);
            if (riga.descrizioneLocalita!=null && riga.descrizioneLocalita.startsWith(descrizioneLocalita)) {
                return i;
            }
        }
        for (int i = 0; i < righe.size(); i++) {
            RigaModello riga= righe.get(i);
            if (riga.descrizioneLocalita!=null && riga.descrizioneLocalita.toLowerCase().startsWith(descrizioneLocalita.toLowerCase())) {
                return i;
            }
        }
        for (int i = 0; i < righe.size(); i++) {
            RigaModello riga= righe.get(i);
            if (riga.descrizioneLocalita!=null && riga.descrizioneLocalita.contains(descrizioneLocalita)) {
                return i;
            }
        }
        for (int i = 0; i < righe.size(); i++) {
            RigaModello riga= righe.get(i);
            if (riga.descrizioneLocalita!=null && riga.descrizioneLocalita.toLowerCase().contains(descrizioneLocalita.toLowerCase())) {
                return i;
            }
        }
        return null;
    }

    void setDescrizioneLocalita(int r,String value ) {
        // Nothing changes when the row already holds exactly the trimmed value, so committing the
        // same name again keeps the row's data.
        if (righe.size() > r && righe.get(r) != null && righe.get(r).descrizioneLocalita != null && righe.get(r).descrizioneLocalita.equals(value.trim())) {
            return;
        }
        // A name typed at the position just past the end appends a row; positions further out are
        // not created.
        if (r == righe.size() && value != null && !value.trim().isEmpty()) {
            this.inserisciRighe(r,1);
        }
        Map<String,Integer> mapNomi = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        if (r<righe.size()) {
            // A row that held a known locality is replaced by a fresh empty row before the new
            // name is stored, so the old locality's fields, Mem values and idArco do not carry
            // over. A row holding an unknown name keeps its other fields.
            if (mapNomi != null && mapNomi.containsKey(righe.get(r).descrizioneLocalita)){
                RigaModello rm = new RigaModello();
                righe.set(r,rm);
            }
            // A blank value leaves the description as it was.
            if (value != null && !value.trim().isEmpty()) {
                righe.get(r).descrizioneLocalita = value.trim();
            }
        }

        // Duplicate names are recomputed over all rows after every change; blank names are ignored
        // and the comparison is case-sensitive.
        Set<String> descrizioniLocalita = new HashSet<>();
        setLocalitaRipetute = new HashSet<>();
        for(RigaModello riga:righe){
            if (riga.descrizioneLocalita==null || riga.descrizioneLocalita.trim().isEmpty())
                continue;
            if (descrizioniLocalita.contains(riga.descrizioneLocalita))
                setLocalitaRipetute.add(riga.descrizioneLocalita);
            descrizioniLocalita.add(riga.descrizioneLocalita);
        }

        // From here on, only names known to the infrastructure trigger filling.
        if (mapNomi == null) return;
        if (!mapNomi.containsKey(value.trim())) return ;
        int idLoc = mapNomi.get(value.trim());
        String tipoLocStr="";
        String imStr="";
        String latStr="";
        String lonStr="";
        // If the type lookup fails, tipoLocStr stays "" and tipoDiLocalitaMem keeps its old value.
        try {
            DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
            tipoLocStr = dl.getTipo().getDescrizione(tipoCodice);
            righe.get(r).tipoDiLocalitaMem=tipoLocStr;
        } catch(Exception e){
        }
        DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
        RigaModello rm = righe.get(r);
        // Mem fields take the infrastructure values (gestoreMem only when non-empty), but the
        // edited fields below are filled only where still null, so values already typed stay. An
        // empty string passed to a coordinate setter fails parsing and stores null.
        if (dl!=null){
            try {
                imStr = interfacciaOrario.getDatiComuni().getGestori().leggiDatiGestore(dl.idGestore).get(tipoCodice.getID());
                if (imStr!=null && !imStr.isEmpty())
                    rm.gestoreMem=imStr;
            } catch(Exception e){
            }
            latStr += (dl.latitudine!=null?dl.latitudine:"");
            rm.latitudineMem=dl.latitudine;
            lonStr += (dl.longitudine!=null?dl.longitudine:"");
            rm.longitudineMem=dl.longitudine;
        }
        if (rm.tipoDiLocalita == null)
            this.setTipoDiLocalita(r,tipoLocStr);
        if (rm.gestore == null)
            this.setGestore(r,imStr);
        if(rm.latitudine == null)
            this.setLatitudine(r,latStr);
        if(rm.longitudine == null)
            this.setLongitudine(r,lonStr);
        // For any row after the first, when the row above is a known locality with no arc type,
        // the arcs between the two localities set this row's progressiva and the upper row's arc
        // type.
        if (r>0) {
            rm = righe.get(r - 1);
            if (rm!=null && rm.descrizioneLocalita != null && rm.tipoDiArco == null && mapNomi.containsKey(rm.descrizioneLocalita.trim())) {
                int idLocPrec = mapNomi.get(rm.descrizioneLocalita.trim());
                List<DatiArco> daList = getArchiTraLocalita(idLocPrec, idLoc);
                int progr = 0;
                int nProgr = 0;
                String tipoDiArcoStr = null;
                // Each arc with positive length adds the upper row's progressiva plus that length,
                // and the sum is averaged with integer division. Example: upper progressiva 1000
                // and arcs of 300 and 500 give (1300 + 1500) / 2 = 1400. Nothing is set when the
                // sum is not positive, for instance with no arcs or a null upper progressiva.
                for (DatiArco da : daList) {
                    int lunghezza = da.lunghezza;
                    if (rm.progressiva != null && lunghezza > 0) {
                        progr += rm.progressiva + lunghezza;
                        nProgr++;
                    }
                    IDatiTipoDiArco dtda = da.getTipo();
                    // Only arcs without idLinea vote on the arc type. A single common description
                    // is applied, while differing ones leave tipoDiArcoStr as "" so nothing is
                    // set. All arcs, with or without idLinea, count towards the progressiva.
                    if (dtda == null || da.idLinea != null) continue;
                    if (tipoDiArcoStr == null) {
                        tipoDiArcoStr = dtda.getDescrizione(tipoCodice);
                    } else if (!dtda.getDescrizione(tipoCodice).equals(tipoDiArcoStr)) {
                        tipoDiArcoStr = "";
                    }
                }
                if (progr > 0) {
                    this.setProgressiva(r, "" + (progr / nProgr));
                }
                if (tipoDiArcoStr != null && !tipoDiArcoStr.equals(""))
                    this.setTipoDiArco(r - 1, tipoDiArcoStr);
            }
        }
        else {
            // The first row gets progressiva 0 unless it already has one.
            rm=righe.get(r);
            Integer progToSet=0;
            if (rm!=null && rm.progressiva != null)
                progToSet=null;
            if (progToSet!=null)
                this.setProgressiva(r, progToSet.toString());
        }

    }

    /**
     * Collects every arc from idLocalitaProv to idLocalitaDest across the whole infrastructure,
     * whatever its line or use; both ids must be non-null for intValue.
     */
    private List<DatiArco> getArchiTraLocalita(Integer idLocalitaProv, Integer idLocalitaDest) {
        List<DatiArco> daList = new LinkedList<>();
        Map<Integer,DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        for(Integer idArco:  mapArchi.keySet()){
            DatiArco da = mapArchi.get(idArco);
            if (da != null && da.idLocalitaProvenienza == idLocalitaProv.intValue() && da.idLocalitaDestinazione == idLocalitaDest.intValue()){
                daList.add(da);
            }
        }
        return daList;
    }

    /**
     * Stores the value as given, without checking it against the known types, and records the
     * row's name in localitaConTipiLocalitaModificati.
     */
    void setTipoDiLocalita(int r, String value) {
        if (r<righe.size()) {
            RigaModello riga=righe.get(r);
            riga.tipoDiLocalita = value;
            if (riga.descrizioneLocalita!=null && !riga.descrizioneLocalita.trim().isEmpty())
                localitaConTipiLocalitaModificati.add(riga.descrizioneLocalita);
        }
    }

    /**
     * A null or non-integer value clears the progressiva, because Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    void setProgressiva(int r, String value) {
        if (r<righe.size()) {
            try {
                righe.get(r).progressiva = Integer.parseInt(value);
            } catch(NumberFormatException ex){
                righe.get(r).progressiva=null;
            }
        }
    }

    /**
     * The same parse-or-clear rule applies to the change point.
     */
    void setCambioProgressiva(int r, String value) {
        if (r<righe.size()) {
            try {
                righe.get(r).nuovaProgressiva = Integer.parseInt(value);
            } catch(NumberFormatException ex) {
                righe.get(r).nuovaProgressiva=null;
            }
        }
    }

    void setTipoDiArco(int r, String value )  {
        if (r<righe.size()) {
            righe.get(r).tipoDiArco = value;
        }
    }

    void setGestore(int r, String value )  {
        if (r<righe.size()) {
            righe.get(r).gestore = value;
        }
    }

    /**
     * Null is handled before parsing because Double.parseDouble(null) throws NullPointerException,
     * which this catch would not take; other unparsable text, including "", stores null.
     */
    void setLatitudine(int r, String value)  {
        if (r<righe.size()) {
            try {
                righe.get(r).latitudine=value==null?null:Double.parseDouble(value);
            } catch(NumberFormatException ex){
                righe.get(r).latitudine = null;
            }
        }
    }


    void setLongitudine(int r, String value) {
        if (r<righe.size()) {
            try {
                righe.get(r).longitudine=value==null?null:Double.parseDouble(value);
            } catch(NumberFormatException ex){
                righe.get(r).longitudine = null;
            }
        }
    }

    /**
     * Built once from gestori.elencaGestoriIM and sorted without regard to case; names differing
     * only in case collapse to the first one added.
     */
    List<String> elencaGestori() {
        if(listaGestori == null){

            listaGestori = new LinkedList<>();
            TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            ts.addAll(gestori.elencaGestoriIM(tipoCodice));
            listaGestori.addAll(ts);
        }
        return listaGestori;
    }

    /**
     * Keeps only types that have a description in the current code type, sorted
     * case-insensitively.
     */
    List<String> elencaTipiDiLocalita() {
        if(listaTipiDiLocalita == null){
            listaTipiDiLocalita = new LinkedList<>();
            TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for(IDatiTipoDiLocalita dtdl:interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()){
                String s = dtdl.getDescrizione(tipoCodice);
                if(s != null){
                    ts.add(s);
                }
            }
            listaTipiDiLocalita.addAll(ts);
        }
        return listaTipiDiLocalita ;
    }

    /**
     * Reads the mapTipiDiArco values rather than the ordered list used in caricaLinea; the TreeSet
     * sorts the result either way.
     */
    List<String> elencaTipiDiArco() {
        if(listaTipiDiArco == null){
            listaTipiDiArco = new LinkedList<>();
            TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for(DatiTipoDiArco dtda:interfacciaOrario.getDatiComuni().mapTipiDiArco().values()){
                String s = dtda.getDescrizione(tipoCodice);
                if(s != null){
                    ts.add(s);
                }
            }
            listaTipiDiArco.addAll(ts);
        }
        return listaTipiDiArco;
    }

    /**
     * Returns names in row order, skipping rows without a name; duplicates are kept.
     */
    protected LinkedList<String> getListaDescrizioniLocalita() {
        LinkedList<String> res = new LinkedList<>();
        for (RigaModello riga : righe){
            if (riga.descrizioneLocalita!=null){
                res.add(riga.descrizioneLocalita);
            }
        }
        return res;
    }

    /**
     * For each description, the first row with that exact name supplies type, manager and
     * coordinates, and descriptions with no matching row are skipped. An infrastructure locality
     * with that name in the current code type has its fields set on the object taken from
     * mapLocalita. An unknown name gets a new DatiLocalita with the first station load factor, so
     * that list must not be empty.
     */
    protected LinkedList<DatiLocalita> getListaDatiLocalitaDaDescrizioni(LinkedList<String> listaDescrizioni) {
        LinkedList<DatiLocalita> res = new LinkedList<>();
        for (String descrizione : listaDescrizioni){
            for (RigaModello riga : righe){
                if (descrizione.equals(riga.descrizioneLocalita)){
                    DatiLocalita dl = null;
                    for(int idLocalita : interfacciaOrario.getInfrastruttura().mapLocalita().keySet()){
                        if (descrizione.equals(interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, tipoCodice.getID()))){
                            dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);
                            break;
                        }
                    }
                    if (dl == null){
                        dl = new DatiLocalita(true);
                        dl.setStationLoadFactor(interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().get(0));
                    }
                    dl.setTipo(getTipoDiLocalitaDaRiga(riga));
                    dl.idGestore = getIdGestoreDaRiga(riga);
                    dl.latitudine = riga.latitudine ;
                    dl.longitudine = riga.longitudine;
                    // Only the name for the current code type is written; names for other code
                    // types stay as found.
                    dl.mappaDescrizioni.put(tipoCodice.getID(),descrizione);
                    res.add(dl);
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Returns null when the row's type is null or not one of the known descriptions.
     */
    IDatiTipoDiLocalita getTipoDiLocalitaDaRiga(RigaModello riga) {
        return mapDescrizioneTipoDiLocalita.get(riga.tipoDiLocalita);
    }

    int getIdGestoreDaRiga(RigaModello riga) {
        return gestori.cercaIDGestore(tipoCodice.getID() , riga.gestore);
    }

    /**
     * Drops and rebuilds all three cached lists so that changed common data shows up.
     */
    void aggiornaListeDati() {
        listaGestori = null;
        listaTipiDiArco = null;
        listaTipiDiLocalita = null;
        elencaGestori();
        elencaTipiDiArco();
        elencaTipiDiLocalita();
    }

    /**
     * Computed fresh on each call: rows are compared case-sensitively, and names made only of
     * spaces count too, but the returned set ignores case.
     */
    TreeSet<String> getLocalitaRipetute() {
        TreeSet<String>  res = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Set<String>  nomi = new HashSet<>();
        for(RigaModello riga:righe){
            if (riga.descrizioneLocalita==null)
                continue;
            if (nomi.contains(riga.descrizioneLocalita))
                res.add(riga.descrizioneLocalita);
            nomi.add(riga.descrizioneLocalita);
        }
        return res;
    }


    /**
     * Any row without progressiva counts, including blank rows.
     */
    boolean isProgressiveMancanti() {
        for(RigaModello riga:righe){
            if (riga.progressiva == null)
                return true;
        }
        return false;
    }

    /**
     * A blank or whitespace-only type counts as missing.
     */
    TreeSet<String> getLocalitaSenzaTipoDiLocalita() {
        TreeSet<String>  res = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for(RigaModello riga:righe){
            if (riga.descrizioneLocalita==null)
                continue;
            if (riga.tipoDiLocalita == null || riga.tipoDiLocalita.trim().isEmpty())
                res.add(riga.descrizioneLocalita);
        }
        return res;
    }

    /**
     * The last row is skipped because it starts no following arc.
     */
    TreeSet<String>  getLocalitaSenzaTipoDiArco() {
        TreeSet<String>  res = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Iterator<RigaModello> itRiga=righe.iterator();
        while (itRiga.hasNext()){
            RigaModello riga=itRiga.next();
            if (riga.descrizioneLocalita!=null && itRiga.hasNext() && (riga.tipoDiArco == null || riga.tipoDiArco.trim().isEmpty()))
                res.add(riga.descrizioneLocalita);
        }

        return res;
    }

    TreeSet<String>  getLocalitaSenzaGestore() {
        TreeSet<String>  res = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for(RigaModello riga:righe){
            if (riga.descrizioneLocalita==null)
                continue;
            if (riga.gestore == null || riga.gestore.trim().isEmpty())
                res.add(riga.descrizioneLocalita);
        }
        return res;
    }

    /**
     * Expects at least one row and, for a named first row, a tipoDiLocalita that is a known
     * description; otherwise dtdl is null and the call throws.
     */
    boolean isPrimaLocalitaStaJun() {
        RigaModello primaRiga = righe.get(0);
        if (primaRiga.descrizioneLocalita == null)
            return false;
        IDatiTipoDiLocalita dtdl = mapDescrizioneTipoDiLocalita.get(primaRiga.tipoDiLocalita);
        return dtdl.isStazione() || dtdl.isBivio();
    }

    /**
     * Applies the same rule and preconditions to the last row.
     */
    boolean isUltimaLocalitaStaJun() {
        RigaModello ultimaRiga = righe.get(righe.size()-1);
        if (ultimaRiga.descrizioneLocalita == null)
            return false;
        IDatiTipoDiLocalita dtdl = mapDescrizioneTipoDiLocalita.get(ultimaRiga.tipoDiLocalita);
        return dtdl.isStazione() || dtdl.isBivio();
    }

    TreeSet<String> getLocalitaConCoordinateErrate() {
        TreeSet<String>  res = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for(RigaModello riga:righe){
            if (riga.descrizioneLocalita==null)
                continue;
            // Flags rows that have exactly one coordinate; rows with both coordinates or neither
            // pass.
            if ((riga.latitudine == null && riga.longitudine != null) || (riga.latitudine != null && riga.longitudine == null)){
                res.add(riga.descrizioneLocalita);
            }
        }
        return res;
    }

    /**
     * Checks that progressiva moves strictly one way between change points. The first pair after
     * the start, or after a row with nuovaProgressiva, fixes the direction, and each comparison
     * uses the previous row's nuovaProgressiva when set, else its progressiva. Example: 0, 1000,
     * 2000 (change to 500), 300 is valid, but 0, 0 fails because equal values fix a decreasing
     * direction and then fail it. Every row needs a progressiva, or unboxing throws.
     */
    boolean isProgressiveValide() {
        RigaModello rigaPrecedente=null;
        Boolean kmCrescente=null;
        for(RigaModello riga:righe){
            if (rigaPrecedente!=null && kmCrescente==null)
                kmCrescente =(rigaPrecedente.nuovaProgressiva==null?rigaPrecedente.progressiva:rigaPrecedente.nuovaProgressiva) < riga.progressiva;
            if (kmCrescente != null) {
                if (kmCrescente && (rigaPrecedente.nuovaProgressiva == null ? rigaPrecedente.progressiva : rigaPrecedente.nuovaProgressiva) >= riga.progressiva)
                    return false;
                if (!kmCrescente && (rigaPrecedente.nuovaProgressiva == null ? rigaPrecedente.progressiva : rigaPrecedente.nuovaProgressiva) <= riga.progressiva)
                    return false;
            }
            if (riga.nuovaProgressiva!=null)
                kmCrescente=null;
            rigaPrecedente = riga;
        }
        return true;
    }

    /**
     * Out-of-range indices are ignored and repeats collapse in the TreeSet. Removal runs from the
     * highest index down so that no removal shifts a row still waiting to be removed. Example: {3,
     * 1} removes row 3, then row 1. Because the loop variable is int, remove takes an index, not
     * an object.
     */
    void eliminaRighe(Collection<Integer> righeSelezionate) {
        TreeSet<Integer> ts = new TreeSet<>();
        for(int r:righeSelezionate){
            if (r < righe.size()){
                ts.add(r);
            }
        }
        for(int r:ts.descendingSet()){
            righe.remove(r);
        }
    }

    void eliminaRiga(int nRiga) {
        if (nRiga>=0 && nRiga<righe.size())
            righe.remove(nRiga);
    }

    /**
     * Rows are reordered by progressiva within the selected positions. Rows that share a
     * progressiva keep their order; rows with no progressiva yet go after the others when
     * ascending and before them when descending.
     */
    void riordina(TreeSet<Integer> rows, boolean crescente) {

        // Target positions in ascending order; sorted rows are written back into exactly these
        // positions, so unselected rows stay where they are. Example: positions 2, 4 and 5 holding
        // 300, null and 100, sorted ascending, end up as 100, 300 and null.
        LinkedList<Integer> indiciPrima = new LinkedList<>(rows);
        LinkedList<RigaModello> righeOrdinate = new LinkedList<>();
        for(int indice : indiciPrima){
            righeOrdinate.add(righe.get(indice));
        }
        Comparator<RigaModello> perProgressiva = Comparator.comparing(riga -> riga.progressiva, Comparator.nullsLast(Comparator.naturalOrder()));
        righeOrdinate.sort(crescente?perProgressiva:perProgressiva.reversed());
        for(int i=0; i<righeOrdinate.size(); i++){
            righe.set(indiciPrima.get(i),righeOrdinate.get(i));
        }
    }

    /**
     * The position just past the end counts as valid. Otherwise the text comes from String.valueOf
     * of an Integer, so it parses whenever it is non-empty, and the result follows whether
     * progressiva is set.
     */
    boolean isProgressivaValida(int r) {
        if (r == getSize())
            return true;
        String progressivaStr=getProgressiva(r);
        if (progressivaStr.isEmpty())
            return false;
        try{
            Integer.valueOf(Integer.parseInt(progressivaStr));
            return true;
        }
        catch(Exception e){
        }
        return false;
    }

    /**
     * Adds shift to the progressiva and to any change point of each selected row; null values stay
     * null. Example: a shift of 250 turns 1000 and a change point of 3000 into 1250 and 3250.
     * Integer overflow wraps without error.
     */
    void shift(TreeSet<Integer> rows, int shift) {
        for(int r:rows) {
            RigaModello riga = righe.get(r);
            if (riga.progressiva!=null)
                riga.progressiva+=shift;
            if (riga.nuovaProgressiva!=null)
                riga.nuovaProgressiva+=shift;
        }
    }


    /**
     * Drops every row whose isEmpty reports true, removing through the iterator so the list is not
     * changed behind a for-each loop.
     */
    void comprimiRighe() {
        Iterator<RigaModello> it = righe.iterator();
        while(it.hasNext()) {
            RigaModello riga=it.next();
            if(riga.isEmpty()){
                it.remove();
            }
        }
    }

    /**
     * Reflects setLocalitaRipetute as of the last setDescrizioneLocalita call, using an exact,
     * case-sensitive match.
     */
    boolean isDescrizioneLocalitaDuplicata(String descrizioneLocalita) {
        return setLocalitaRipetute.contains(descrizioneLocalita);
    }

    /**
     * Puts the Mem values back through the setters, so numbers pass through string form and
     * parsing. Restoring the type also records the name in localitaConTipiLocalitaModificati. The
     * description itself is not restored, and out-of-range rows are ignored.
     */
    void ripristinaDatiMemorizzatiRiga(int row) {
        if (row < 0 || row >= righe.size()){
            return;
        }
        RigaModello rm = righe.get(row);
        setGestore(row,rm.gestoreMem);
        setTipoDiLocalita(row,rm.tipoDiLocalitaMem);
        setLatitudine(row,rm.latitudineMem==null?null:rm.latitudineMem.toString());
        setLongitudine(row,rm.longitudineMem==null?null:rm.longitudineMem.toString());
        setProgressiva(row,rm.progressivaMem==null?null:rm.progressivaMem.toString());
        setCambioProgressiva(row,rm.nuovaProgressivaMem==null?null:rm.nuovaProgressivaMem.toString());
        setTipoDiArco(row,rm.tipoDiArcoMem);
    }

    /**
     * Stores the row's current locality fields as the values to restore; r is not range-checked.
     */
    void setMemStazioni(int r){
        RigaModello rm = righe.get(r);
        rm.gestoreMem=rm.gestore;
        rm.tipoDiLocalitaMem=rm.tipoDiLocalita;
        rm.latitudineMem=rm.latitudine;
        rm.longitudineMem=rm.longitudine;
    }

    /**
     * Stores the arc-side fields (progressiva, change point and arc type) as the values to
     * restore; r is not range-checked.
     */
    void setMemArchi(int r){
        RigaModello rm = righe.get(r);
        rm.progressivaMem=rm.progressiva;
        rm.nuovaProgressivaMem=rm.nuovaProgressiva;
        rm.tipoDiArcoMem=rm.tipoDiArco;
    }
}
