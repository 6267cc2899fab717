/*
 * Swing table model listing the edges (archi) held by the InterfacciaOrario infrastructure, one
 * row per edge ID. The constructor and setNuoviDati load every edge ID, sorted ascending, into
 * archiVisualizzabili. applicaFiltro narrows that pool into archiFiltrati, whose order defines the
 * rows, and refreshData reapplies the last filter. Columns are four fixed ones, then one per code
 * type in alphabetical order of description, then manager, type, length and line. Only code-type
 * descriptions and length are editable, and only while modificabile is true; each edit writes a
 * copy of the edge back through modificaArco.
 */
package com.cymelia.base;

import com.google.common.base.Objects;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

class ArchiTableModel extends AbstractTableModel{
    
    private InterfacciaOrario interfacciaOrario;
    /**
     * Every edge ID known at the last load, sorted ascending; both filter branches draw from this
     * pool.
     */
    protected LinkedList<Integer> archiVisualizzabili;
    
    /**
     * Edge IDs actually shown; the position in this list is the model row index, and the list is
     * kept sorted ascending.
     */
    private LinkedList<Integer> archiFiltrati;
    private TrenoBase trenoBase;
    private List<IDatiTipoCodice> tipiCodiciOrdinati;
    /**
     * Code type used for the location, manager, edge-type and line texts; the manager column calls
     * tipoCodice.getID(), so setTipoCodice must run before that column is rendered.
     */
    private IDatiTipoCodice tipoCodice;
    protected boolean modificabile;
    /**
     * The last text and line filters are remembered so that refreshData can reapply them
     * unchanged.
     */
    private String filtroTesto;
    private IDatiLinea filtroLinea;
    
    public ArchiTableModel(TrenoBase tb, InterfacciaOrario interfacciaOrario){
        this.trenoBase=tb;
        this.interfacciaOrario=interfacciaOrario;
        modificabile=false;
        tipiCodiciOrdinati=interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        archiVisualizzabili=new LinkedList(interfacciaOrario.getInfrastruttura().mapArchi().keySet());
        Collections.sort(archiVisualizzabili);
        archiFiltrati=new LinkedList();
        // With no text and no line, the filter puts every edge into the rows.
        applicaFiltro(null, null);
    }
    
    @Override
    public Object getValueAt(int row, int col){
        int idArco=leggiIDArco(row);
        DatiArco da=interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
        
        // Column layout example with 3 code types: columns 4–6 are descriptions, 7 is the manager,
        // 8 the type, 9 the length and 10 the line, for 11 columns in all.
        if(col==0){
            return da.idArco;
        }
        if(col==1){
            return da.uuid;
        }
        if(col==2){
            // A location ID missing from mapLocalita surfaces here as a NullPointerException and
            // is shown as "-".
            try{
                return interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getDescrizione(tipoCodice);
            }catch(NullPointerException ex){
                return "-";
            }
        }
        if(col==3){
            try{
                return interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getDescrizione(tipoCodice);
            }catch(NullPointerException ex){
                return "-";
            }
        }
        
        if(col>3 && col<4+tipiCodiciOrdinati.size()){

            // col-4 indexes the alphabetically sorted description names, and the name is mapped
            // back to its code type, so cells and headers use the same order.
            String s=getListaOrdinataNomiTipiCodice().get(col-4);
            IDatiTipoCodice tc=getMapNomiTipoCodice().get(s);
            return da.getDescrizione(tc);
        }
        
        if (col==4+tipiCodiciOrdinati.size()){
            return interfacciaOrario.getDatiComuni().getGestori().leggiDescrizione(da.idGestore, tipoCodice.getID());
        }
        
        if (col==5+tipiCodiciOrdinati.size()){
            return da.getTipo().getDescrizione(tipoCodice); 
        }
        
        if (col==6+tipiCodiciOrdinati.size()){
            return da.lunghezza;
        }
        
        if (col==7+tipiCodiciOrdinati.size()){
            if (da.idLinea!=null){
                try{
                    return interfacciaOrario.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice);
                }catch(Exception ex){
                    return "error";
                }
            }else{
                return "-";
            }
        }
        
        return "error";
    }
    
    /**
     * Rebuilt on every call, and so for every cell painted, by keying each code type on its
     * description.
     */
    private Map<String, IDatiTipoCodice> getMapNomiTipoCodice(){
        Map<String, IDatiTipoCodice> map=new HashMap();
        for (IDatiTipoCodice idtc : tipiCodiciOrdinati) {
            map.put(idtc.getDescrizione(), idtc);
        }
        return map;
    }
    
    /**
     * The sorted names fix the order of the code-type columns for getValueAt, setValueAt and
     * getColumnName alike.
     */
    private List<String> getListaOrdinataNomiTipiCodice(){
        List<String> nomiTipiCodiceList=new ArrayList<>((getMapNomiTipoCodice().keySet()));
        Collections.sort(nomiTipiCodiceList);
        return nomiTipiCodiceList;
    }
    
    @Override
    public int getColumnCount() {
        // Eight columns are fixed: four before the code-type block and four after it.
        return 8+tipiCodiciOrdinati.size();
    }

    @Override
    public int getRowCount() {
        return archiFiltrati.size();
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
        if(!modificabile){
            return false;
        }
        
        // Example with 2 code types and modificabile set: columns 4 and 5 (descriptions) and 8
        // (length) are editable.
        if (col>3 && col<4+tipiCodiciOrdinati.size()){
            return true;
        }
        if (col==6+tipiCodiciOrdinati.size()){
            return true;
        }
        return false;
    }

    @Override
    public void setValueAt(Object o, int row, int col){
        // A null value leaves the edge unchanged.
        if (o==null){
            return;
        }
        int idArco=leggiIDArco(row);
        DatiArco da=interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
        // Edits go onto a copy made by the DatiArco copy constructor, so the stored edge changes
        // only through the later modificaArco call.
        da=new DatiArco(da);
        
        String s=o.toString();
        
        if (col>3 && col<4+tipiCodiciOrdinati.size()){
            String ss=getListaOrdinataNomiTipiCodice().get(col-4);
            IDatiTipoCodice tc=getMapNomiTipoCodice().get(ss);
            // Empty text clears the description by storing null.
            if(s.isEmpty()){
                da.setDescrizione(tc, null);
            }else{
                da.setDescrizione(tc, s);
            }
            interfacciaOrario.getInfrastruttura().modificaArco(da);
        }
 
        if (col==6+tipiCodiciOrdinati.size()){ //modificato lunghezza
                    // Text such as "12a" throws NumberFormatException and is dropped, leaving the
                    // old length; "1500" stores 1500.
                    try{
                        da.lunghezza=Integer.parseInt(s);
                        interfacciaOrario.getInfrastruttura().modificaArco(da);
                    }catch(NumberFormatException ex){}
        }
        
        // A full data change is fired even when nothing was stored, for example after a rejected
        // length.
        fireTableDataChanged();
    }
    
    @Override
    public String getColumnName(int col){
        if(col==0){
            return "#";
        }
        if(col==1){
            return trenoBase.testi.getString("Generic.UUID");
        }
        if(col==2){
            return trenoBase.testi.getString("Archi.localitaPartenza");
        }
        if(col==3){
            return trenoBase.testi.getString("Archi.localitaArrivo");
        }
        if(col>3 && col<4+tipiCodiciOrdinati.size()){
            return getListaOrdinataNomiTipiCodice().get(col-4);
        }
        if(col==4+tipiCodiciOrdinati.size()){
            return trenoBase.testi.getString("Archi.nomeGestore");
        }
        if(col==5+tipiCodiciOrdinati.size()){
            return trenoBase.testi.getString("Archi.tipoArco");
        }
        if(col==6+tipiCodiciOrdinati.size()){
            return trenoBase.testi.getString("Archi.lunghezza");
        }
        if(col==7+tipiCodiciOrdinati.size()){
            return trenoBase.testi.getString("Archi.lineaAppartenenza");
        }
        return "error";
    }

    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
    }

    public void setNuoviDati(String filtro, IDatiLinea dl){
        // Reloads the IDs from the infrastructure, so edges added or removed since the last load
        // appear or vanish, and then filters.
        archiVisualizzabili=new LinkedList(interfacciaOrario.getInfrastruttura().mapArchi().keySet());
        Collections.sort(archiVisualizzabili);
        applicaFiltro(filtro, dl);
    }
    
    /**
     * Returns null for rows outside archiFiltrati; callers that unbox the result to int need an
     * in-range row.
     */
    public Integer leggiIDArco(int row){
        if (row>=0 && row<archiFiltrati.size()){
            return archiFiltrati.get(row);
        }
        return null;
    }
    
    /**
     * The text filter is a case-insensitive substring match against any edge description and
     * against the origin, destination and line descriptions under tipoCodice. A line filter
     * additionally keeps only edges whose idLinea equals the line's ID. Example: "mil" keeps an
     * edge whose origin reads "Milano", and with a line filter it does so only if that edge
     * belongs to that line.
     */
    protected final void applicaFiltro(String filtro, IDatiLinea filtroLinea){
        filtroTesto=filtro;
        this.filtroLinea=filtroLinea;
        archiFiltrati.clear();
        if (filtro!=null && !filtro.isEmpty()){
            // A HashSet loses ordering, so the rows are re-sorted after this branch.
            HashSet<Integer> setArchi=new HashSet();
            filtro=filtro.toLowerCase();
            for(int idArco : archiVisualizzabili){//archi con descrizione, località o linea contenenti il filtro
                boolean visualizzabile=false;
                DatiArco da=interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
                
                for(String s : da.mappaDescrizioni.values()){
                    if(s!=null && s.toLowerCase().contains(filtro.toLowerCase())){
                        visualizzabile=true;
                    }
                }
                
                DatiLocalita dl=interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza);
                String s=dl.getDescrizione(tipoCodice);
                if (s!=null && s.toLowerCase().contains(filtro.toLowerCase())){
                    visualizzabile=true;
                }
                
                dl=interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione);
                s=dl.getDescrizione(tipoCodice);
                if (s!=null && s.toLowerCase().contains(filtro.toLowerCase())){
                    visualizzabile=true;
                }
                
                if (da.idLinea!=null){
                    s=interfacciaOrario.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice);
                    if(s!=null && s.toLowerCase().contains(filtro.toLowerCase())){
                        visualizzabile=true;
                    }
                }
                
                if(visualizzabile){
                    // Guava's Objects.equal compares null safely, so an edge without a line is
                    // tested without throwing.
                    if(filtroLinea==null || Objects.equal(da.idLinea, filtroLinea.getID())) {
                        setArchi.add(idArco);
                    }
                }
            }
            
            archiFiltrati.addAll(setArchi);
        }else{
            if(filtroLinea==null){
                archiFiltrati.addAll(archiVisualizzabili);
            }else{
                for(int idl : archiVisualizzabili){
                    DatiArco da=interfacciaOrario.getInfrastruttura().mapArchi().get(idl);
                    if(Objects.equal(da.idLinea, filtroLinea.getID())) {
                        archiFiltrati.add(idl);
                    }
                }
            }
        }
        // Sorting gives ascending ID order in both branches, so row positions stay predictable.
        Collections.sort(archiFiltrati);
        fireTableDataChanged();
    }

    /**
     * Reapplies the stored filters to the current pool without reloading IDs; only setNuoviDati
     * picks up new edges.
     */
    void refreshData() {
        applicaFiltro(filtroTesto, filtroLinea);
    }

    /**
     * Checks rows in the given order and returns the first edge that belongs to a line, is
     * reported in use by the infrastructure, or is referenced by a corridor. It returns null when
     * all the given edges pass or the list is empty.
     */
    DatiArco getFirstUndeletableEdge(List<Integer> rowIndices) {
        for(int row : rowIndices) {
            int idArco = leggiIDArco(row);
            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
            if(da.idLinea != null || interfacciaOrario.getInfrastruttura().isArcoInUso(idArco) || isArcoInCorridoio(idArco)) {
                return da;
            }
        }
        return null;
    }
    
    /**
     * Scans every corridor's edge list and matches either direction (idArco or idArcoInverso), so
     * the cost grows with the total number of corridor edges.
     */
    private boolean isArcoInCorridoio(int idArco) {
        for(IDatiCorridoio dc : interfacciaOrario.getInfrastruttura().mapCorridoi().values()) {
            for(DatiCorridoioArco dca : dc.getDatiCorridoioArchi()) {
                if(dca.idArco == idArco || dca.idArcoInverso == idArco) return true;
            }
        }
        return false;
    }
}
