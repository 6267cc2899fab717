/*
 * Backs a read-only Swing table of secondary delays aggregated per delayed train, delaying train
 * and delayed passage, one row per ChiaveTernaRitardoSecondario key. The constructor copies the
 * loaded keys into a filtered list. Each selezionaXxx call stores one selection, rebuilds that
 * list through calcolaFiltro and fires a full table refresh. getValueAt reads each row from the
 * filtered list: names and numbers come from the planned-train data, and counts, totals, mean,
 * standard deviation and maximum come from rse.gr.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.compliancycheck.FixDati;
import com.cymelia.fondamentali.tabelle.ToolTipTableModel;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

class AggregazioneRitardiSecondariTableModel extends AbstractTableModel implements ListSelectionListener, ToolTipTableModel{
    private RitardiSecondariEngine rse;
    /**
     * The list passed to the constructor is kept as given and never changed here. treniFiltrati is
     * rebuilt from it on every filter change, and row indexes always refer to treniFiltrati.
     */
    private List<ChiaveTernaRitardoSecondario> ritardiCaricati;
    private List<ChiaveTernaRitardoSecondario> treniFiltrati;
    private ResourceBundle testi;
    /**
     * Only column 0 uses this, to choose the code type in which the station name is shown.
     */
    private Integer idTipoCodice;
    private InterfacciaOrario io;
    private Map<Integer,Set<Integer>> mapCorridoioArchi;
    
    /**
     * A null selection turns that filter off. The filters that are on are combined with AND.
     */
    private Integer idLocalitaSelezionata = null;
    private Integer idCollezioneSelezionata = null;
    private Integer idCorridoioSelezionato = null;
    private Integer idCategoriaSelezionata = null;
    /**
     * The collection filter is switched by this flag rather than by a null id, so it can be on
     * even while idCollezioneSelezionata is null.
     */
    private boolean collectionFilterIsActive = false;

    AggregazioneRitardiSecondariTableModel(RitardiSecondariEngine rse, 
            List<ChiaveTernaRitardoSecondario> chiaviRitardiSecondari,
            Map<Integer,Set<Integer>> mapCorridoioArchi,
            Integer idTipoCodice){
        this.rse = rse;
        this.idTipoCodice = idTipoCodice;
        this.mapCorridoioArchi = mapCorridoioArchi;
        this.io = rse.getPianificatoTreni().getInterfacciaOrario();
        testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi",TrenoMain.lingua);
        ritardiCaricati = chiaviRitardiSecondari;
        // Starting with every loaded key means an unfiltered table shows all rows.
        treniFiltrati = new LinkedList();
        treniFiltrati.addAll(ritardiCaricati);
    }

    /**
     * No table event is fired here, so column 0 changes only when the table next reads its cells.
     */
    protected void setIdTipoCodice(Integer idTipoCodice) {
        this.idTipoCodice = idTipoCodice;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public String getColumnName(int column){
        switch(column){
            case 0: return testi.getString("RitardiSecondari.risultatiStazione");
            case 1: return testi.getString("RitardiSecondari.risultatiAggregatiIDTrenoRitardato");
            case 2: return testi.getString("RitardiSecondari.risultatiAggregatiNumeroTrenoRitardato");
            case 3: return testi.getString("RitardiSecondari.risultatiAggregatiIDTrenoRitardante");
            case 4: return testi.getString("RitardiSecondari.risultatiAggregatiNumeroTrenoRitardante");
            case 5: return testi.getString("RitardiSecondari.risultatiAggregatiNumeroOccorrenze");
            case 6: return testi.getString("RitardiSecondari.risultatiAggregatiTotaleRitardiSecondari");
            case 7: return testi.getString("RitardiSecondari.risultatiAggregatiMediaRitardiSecondari");
            case 8: return testi.getString("RitardiSecondari.risultatiAggregatiDeviazioneStandardRitardiSecondari");
            case 9: return testi.getString("RitardiSecondari.risultatiAggregatiMassimoRitardiSecondari");
            default: return "";
        }
    }

    @Override
    public int getRowCount() {
        return treniFiltrati.size();
    }

    @Override
    public int getColumnCount() {
        return 10;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex must be below getRowCount(), or the list lookup throws.
        ChiaveTernaRitardoSecondario ctrs = treniFiltrati.get(rowIndex);
        switch(columnIndex){
            case 0: return rse.getPianificatoTreni().getNomeStazioneDaPassaggioTreno(ctrs.idTrenoRitardato, ctrs.passaggioRitardato, idTipoCodice);
            case 1: return ctrs.idTrenoRitardato.getIDTreno();
            case 2: return rse.getPianificatoTreni().getNumeroTreno(ctrs.idTrenoRitardato);
            case 3: return ctrs.idTrenoRitardante.getIDTreno();
            case 4: return rse.getPianificatoTreni().getNumeroTreno(ctrs.idTrenoRitardante);
            // Columns 5 to 9 are statistics that rse.gr looks up by the same three values that
            // make up the row key.
            case 5: return rse.gr.getOccorrenze(ctrs.idTrenoRitardato,ctrs.idTrenoRitardante,ctrs.passaggioRitardato);
            case 6: return rse.gr.getTotaleRitardiSecondari(ctrs.idTrenoRitardato,ctrs.idTrenoRitardante,ctrs.passaggioRitardato);
            case 7: return getDoubleLimitDecimals(rse.gr.getMediaRitardiSecondari(ctrs.idTrenoRitardato,ctrs.idTrenoRitardante,ctrs.passaggioRitardato),3);
            case 8: return getDoubleLimitDecimals(rse.gr.getDevStdRitardiSecondari(ctrs.idTrenoRitardato,ctrs.idTrenoRitardante,ctrs.passaggioRitardato),3);
            case 9: return rse.gr.getMaxRitardoSecondario(ctrs.idTrenoRitardato,ctrs.idTrenoRitardante,ctrs.passaggioRitardato);
            default: return "";
        }
    }
    
    /**
     * Rounds half up to the given number of decimals. For example, 2.34567 with 3 decimals gives
     * round(2345.67) = 2346, and 2346 / 1000 = 2.346.
     */
    private double getDoubleLimitDecimals(double value, int decimals){
        return Math.round(value * Math.pow(10,decimals))/Math.pow(10,decimals); 
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getColumnToolTip(int column) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Rebuilds treniFiltrati from scratch, so clearing a selection brings its rows back. Keys that
     * fail any active filter are collected first and removed afterwards, which keeps the order of
     * the surviving rows.
     */
    private void calcolaFiltro(){
        treniFiltrati = new LinkedList<>();
        treniFiltrati.addAll(ritardiCaricati);
        List<ChiaveTernaRitardoSecondario> rimozioni = new LinkedList<>();
        // Each key is tested once. The first filter it fails adds it to rimozioni, and continue
        // then skips the remaining tests.
        for(ChiaveTernaRitardoSecondario ctrs:ritardiCaricati){
            if(idLocalitaSelezionata != null){
                // The station used is the location of the delayed train's passage, not the
                // location of the delaying train.
                if(!rse.getPianificatoTreni().getIDLocalitaDaPassaggioTreno(ctrs.idTrenoRitardato, ctrs.passaggioRitardato).equals(idLocalitaSelezionata)){
                    rimozioni.add(ctrs);
                    continue;
                }
            }
            if(collectionFilterIsActive){
                if(io.getTreni().getCollezioneTreno(ctrs.idTrenoRitardato) != idCollezioneSelezionata)
                {
                    rimozioni.add(ctrs);
                    continue;
                }
            }
            if(idCorridoioSelezionato != null){
                
                boolean found = false;
                // A key passes the corridor filter if any arc on the delayed train's path is in
                // the selected corridor's arc set. A train with a null path fails.
                LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(ctrs.idTrenoRitardato);
                if(percorso != null)
                    for(DatiPercorsoLocalita dpl : percorso){
                        // Path entries without arc data are skipped and cannot match.
                        if(dpl.datiPercorsoArco != null){
                            Set<Integer> archiCorridoio = mapCorridoioArchi.get(idCorridoioSelezionato);
                            if(archiCorridoio.contains(dpl.datiPercorsoArco.idArco)){
                                found = true;
                                break;
                            }
                        }

                    }
                if(!found){
                    rimozioni.add(ctrs);
                    continue;
                }
            }
            // This is the last filter, so it needs no continue.
            if(idCategoriaSelezionata != null){
                if(!io.getTreni().getCategoriaTreno(ctrs.idTrenoRitardato).equals(idCategoriaSelezionata)){
                    rimozioni.add(ctrs);
                }
            }
        }
        
        // remove matches by equals. A duplicated key is listed in rimozioni once for each time it
        // occurs, so every copy is dropped.
        for(ChiaveTernaRitardoSecondario crs : rimozioni)
            treniFiltrati.remove(crs);
        
    }

    /**
     * Every selection setter follows the same order: store the value, recompute the filter, then
     * fire the change so the view reads the new row count.
     */
    protected void selezionaStazione(Integer idLocalita) {
        this.idLocalitaSelezionata = idLocalita;
        calcolaFiltro();
        this.fireTableDataChanged();
    }

    void selezionaCollezione(Integer idCollezione, boolean filterIsActive, InterfacciaOrario io) {
        this.idCollezioneSelezionata = idCollezione;
        // The new io replaces the constructor's instance and is used by the collection, corridor
        // and category filters from then on.
        this.io = io;
        this.collectionFilterIsActive =  filterIsActive;
        calcolaFiltro();
        this.fireTableDataChanged();
    }

    void selezionaCorridoio(Integer idCorridoio) {
        this.idCorridoioSelezionato = idCorridoio;
        calcolaFiltro();
        this.fireTableDataChanged();
    }

    void selezionaCategoria(Integer idCategoria) {
        this.idCategoriaSelezionata = idCategoria;
        calcolaFiltro();
        this.fireTableDataChanged();
    }
    
    /**
     * Returns the first filtered row whose train number (numeroTreno true) or delayed-train ID
     * text exactly equals valoreCercato. Otherwise it returns the row with the highest
     * FixDati.countSameStartString score.
     */
    protected int getRigaCorrispondente(String valoreCercato, boolean numeroTreno){
        int row = 0;
        int bestMatch = 0;
        int longestMatch = 0;
        for(ChiaveTernaRitardoSecondario ctrs:treniFiltrati){
            String ctrsStr = numeroTreno?
                    rse.getPianificatoTreni().getNumeroTreno(ctrs.idTrenoRitardato):
                    ctrs.idTrenoRitardato.getIDTreno()+"";
            if(ctrsStr.equals(valoreCercato))   return row;
           
            // Because the comparison is strictly greater, a tie keeps the earlier row. For
            // example, two rows that both score 2 leave bestMatch on the first of them.
            int currentMatch = FixDati.countSameStartString(ctrsStr, valoreCercato);
            if(currentMatch > longestMatch){
                bestMatch = row;
                longestMatch = currentMatch;
            }
            
            row++;
        }
        
        // If the list is empty, or no row scores above 0, the result is row 0.
        return bestMatch;
    }
}
