/*
 * Backs a read-only Swing table of secondary delays linked to cancellations, one row per
 * ChiaveRitardoSecondario key, which names a train, a day, a passage and a secondary train. The
 * constructor copies the loaded keys into a filtered list. Each selezionaXxx call stores one
 * selection, rebuilds that list through calcolaFiltro and fires a full refresh. For each row,
 * getValueAt looks up the train's RitardiSecondariTreniCancellati entry in rse.gr and combines it
 * with planned-train data. The day number is turned into a date using the scenario start date held
 * by tb.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.OraMinutiParser;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.compliancycheck.FixDati;
import com.cymelia.fondamentali.tabelle.ToolTipTableModel;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

class CancellazioniRitardiSecondariTableModel extends AbstractTableModel implements ListSelectionListener, ToolTipTableModel{
    private TrenoBase tb;
    private RitardiSecondariEngine rse;
    /**
     * This is the constructor's list, left unchanged. treniFiltrati is the list that rows index
     * into.
     */
    private List<ChiaveRitardoSecondario> ritardiCaricati;
    private List<ChiaveRitardoSecondario> treniFiltrati;
    private ResourceBundle testi;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private OraParser op = new OraMinutiParser("HH:mm:ss");
    /**
     * Only column 3 uses this, through its ID, to choose how the station name is shown.
     */
    private IDatiTipoCodice tipoCodice;
    private InterfacciaOrario io;
    private Map<Integer,Set<Integer>> mapCorridoioArchi;
    
    /**
     * A null selection turns that filter off. The active filters are combined with AND.
     */
    private Integer giornataSelezionata = null;
    private Integer idLocalitaSelezionata = null;
    private Integer idCollezioneSelezionata = null;
    private Integer idCorridoioSelezionato = null;
    private Integer idCategoriaSelezionata = null;
    /**
     * The collection filter is switched by this flag, independently of whether the selected id is
     * null.
     */
    private boolean collectionFilterIsActive = false;

    CancellazioniRitardiSecondariTableModel(TrenoBase tb, RitardiSecondariEngine rse, 
            List<ChiaveRitardoSecondario> chiaviRitardiSecondari,
            Map<Integer,Set<Integer>> mapCorridoioArchi,
            IDatiTipoCodice tipoCodice){
        this.tb = tb;
        this.rse = rse;
        this.tipoCodice = tipoCodice;
        this.mapCorridoioArchi = mapCorridoioArchi;
        this.io = rse.getPianificatoTreni().getInterfacciaOrario();
        testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi",TrenoMain.lingua);
        ritardiCaricati = chiaviRitardiSecondari;
        // Starting from all loaded keys means the table shows everything until a filter is chosen.
        treniFiltrati = new LinkedList();
        treniFiltrati.addAll(ritardiCaricati);
    }

    /**
     * No event is fired here, so column 3 changes only when it is next read.
     */
    protected void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public String getColumnName(int column){
        switch(column){
            case 0: return testi.getString("RitardiSecondari.risultatiIDTreno");
            case 1: return testi.getString("RitardiSecondari.risultatiNumeroTreno");
            case 2: return testi.getString("RitardiSecondari.risultatiData");
            case 3: return testi.getString("RitardiSecondari.risultatiStazionePartenza");
            case 4: return testi.getString("RitardiSecondari.risultatiOrarioPianificato");
            case 5: return testi.getString("RitardiSecondari.risultatiRitardoSecondario");
            case 6: return testi.getString("RitardiSecondari.risultatiIDTrenoSecondario");
            case 7: return testi.getString("RitardiSecondari.risultatiNumeroTrenoSecondario");
            default: return "";
        }
    }

    @Override
    public int getRowCount() {
        return treniFiltrati.size();
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ChiaveRitardoSecondario crs = treniFiltrati.get(rowIndex);
        // The cancellation entry is looked up once per cell by the row's train and then read for
        // that row's day.
        RitardiSecondariTreniCancellati rstc = rse.gr.getCancellazioniTreni().get(crs.idTreno);
        switch(columnIndex){
            case 0: return crs.idTreno.getIDTreno();
            case 1: return rse.getPianificatoTreni().getNumeroTreno(crs.idTreno);
            case 2: return giornataAData(crs.giornata);
            // This always names the station at passage 1 of the train, whatever passage the key
            // holds.
            case 3: return rse.getPianificatoTreni().getNomeStazioneDaPassaggioTreno(crs.idTreno, 1, tipoCodice.getID());
            // The planned departure time is formatted by the HH:mm:ss parser.
            case 4: return op.format(rse.getPianificatoTreni().getOrarioPartenza(crs.idTreno));
            case 5: 
                        // A cancelled preceding train takes precedence over a partially cancelled
                        // one. Only when neither applies is the numeric secondary delay for that
                        // day shown.
                        if(rstc.getPrecedenteCancellato(crs.giornata)) return testi.getString("RitardiSecondari.risultatiPrecedenteCancellato");
                        if(rstc.getPrecedenteParzialmenteCancellato(crs.giornata)) return testi.getString("RitardiSecondari.risultatiPrecedenteParzialmenteCancellato");
                        return rstc.getRitardoSecondario(crs.giornata);
            case 6: return crs.idTrenoSecondario.getIDTreno();
            case 7: return rse.getPianificatoTreni().getNumeroTreno(crs.idTrenoSecondario);
            default: return "";
        }
    }
    
    /**
     * The day number is converted by CalcoliDate.dataDaGiornata relative to the scenario's start
     * date. The table receives a Date object and does not format it here.
     */
    private Date giornataAData(Integer giornata){
        return CalcoliDate.dataDaGiornata(tb.datiScenario.dataInizio, giornata);
    }
    
    private String giornataAStringaData(Integer giornata){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(CalcoliDate.dataDaGiornata(tb.datiScenario.dataInizio, giornata));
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
     * Returns the first filtered row whose train number or train ID text equals valoreCercato
     * exactly. Otherwise it returns the row with the highest FixDati.countSameStartString score,
     * where ties keep the earlier row. If the list is empty or no row scores above 0, it returns
     * 0.
     */
    protected int getRigaCorrispondente(String valoreCercato, boolean numeroTreno){
        int row = 0;
        int bestMatch = 0;
        int longestMatch = 0;
        for(ChiaveRitardoSecondario crs:treniFiltrati){
            String crsStr = numeroTreno?
                    rse.getPianificatoTreni().getNumeroTreno(crs.idTreno):
                    crs.idTreno.getIDTreno()+"";
            if(crsStr.equals(valoreCercato))   return row;
           
            int currentMatch = FixDati.countSameStartString(crsStr, valoreCercato);
            if(currentMatch > longestMatch){
                bestMatch = row;
                longestMatch = currentMatch;
            }
            
            row++;
        }
        
        return bestMatch;
    }
    
    /**
     * Rebuilds treniFiltrati from all loaded keys, then removes those that fail an active filter,
     * keeping the original order. Filters run in this order: day, station, collection, corridor,
     * category.
     */
    private void calcolaFiltro(){
        treniFiltrati = new LinkedList<>();
        treniFiltrati.addAll(ritardiCaricati);
        List<ChiaveRitardoSecondario> rimozioni = new LinkedList<>();
        for(ChiaveRitardoSecondario crs : ritardiCaricati){
            if(giornataSelezionata != null){
                // For example, with giornataSelezionata 3, only keys for day 3 go on to the other
                // filters.
                if(!crs.giornata.equals(giornataSelezionata)){
                    rimozioni.add(crs);
                    continue;
                }
            }
            if(idLocalitaSelezionata != null){
                // The station filter compares the location of the key's own passage for its train.
                if(!rse.getPianificatoTreni().getIDLocalitaDaPassaggioTreno(crs.idTreno, crs.passaggio).equals(idLocalitaSelezionata)){
                    rimozioni.add(crs);
                    continue;
                }
            }
            // The collection comparison is by reference.
            if(collectionFilterIsActive){
                if(io.getTreni().getCollezioneTreno(crs.idTreno) != idCollezioneSelezionata)
                {
                    rimozioni.add(crs);
                    continue;
                }
            }
            if(idCorridoioSelezionato != null){
                
                boolean found = false;
                // A key is kept only if some arc on its train's path belongs to the selected
                // corridor. A null path fails, and entries without arc data are skipped.
                LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(crs.idTreno);
                if(percorso != null)
                    for(DatiPercorsoLocalita dpl : percorso){
                        if(dpl.datiPercorsoArco != null){
                            Set<Integer> archiCorridoio = mapCorridoioArchi.get(idCorridoioSelezionato);
                            if(archiCorridoio.contains(dpl.datiPercorsoArco.idArco)){
                                found = true;
                                break;
                            }
                        }
                    }
                if(!found){
                    rimozioni.add(crs);
                    continue;
                }
            }
            // This is the last filter, so no continue follows the removal.
            if(idCategoriaSelezionata != null){
                if(!io.getTreni().getCategoriaTreno(crs.idTreno).equals(idCategoriaSelezionata)){
                    rimozioni.add(crs);
                }
            }
        }
        
        // Removal uses ChiaveRitardoSecondario.equals. A key loaded twice appears twice in
        // rimozioni, so both copies go.
        for(ChiaveRitardoSecondario crs : rimozioni)
            treniFiltrati.remove(crs);
        
    }

    /**
     * Each selection setter stores its value, recomputes the filter and fires the change, in that
     * order, so the row count is correct before the view reads it.
     */
    protected void selezionaGiornata(Integer giornata) {
        this.giornataSelezionata = giornata;
        calcolaFiltro();
        this.fireTableDataChanged();
    }
    
    protected void selezionaStazione(Integer idLocalita) {
        this.idLocalitaSelezionata = idLocalita;
        calcolaFiltro();
        this.fireTableDataChanged();
    }

    void selezionaCollezione(Integer idCollezione, boolean filterIsActive, InterfacciaOrario io) {
        this.idCollezioneSelezionata = idCollezione;
        // The given io replaces the one taken in the constructor and is used by all later
        // collection, corridor and category checks.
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
    
}
