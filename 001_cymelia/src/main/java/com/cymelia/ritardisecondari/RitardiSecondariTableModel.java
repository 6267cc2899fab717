/*
 * Presents secondary-delay records as a read-only Swing table of twelve columns and narrows them
 * with filters. ritardiCaricati holds every record key, and treniFiltrati is the visible subset.
 * Whenever a selezione method changes a filter, calcolaFiltro rebuilds that subset and the table
 * is notified. Cell values are not stored: getValueAt looks each one up on demand through the
 * engine's gr and planned-train data, using the key's train, secondary train, day, passage and
 * departure flag. Labels come from a resource bundle chosen by TrenoMain.lingua.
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
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

class RitardiSecondariTableModel extends AbstractTableModel implements ListSelectionListener, ToolTipTableModel {

    private TrenoBase tb;
    private RitardiSecondariEngine rse;
    /**
     * The caller's list itself, not a copy; every filter pass starts again from it.
     */
    private List<ChiaveRitardoSecondario> ritardiCaricati;
    /**
     * Rows shown; row indices in getValueAt and getRigaCorrispondente refer to this list.
     */
    private List<ChiaveRitardoSecondario> treniFiltrati;
    private ResourceBundle testi;
    private String etichettaPartenza;
    private String etichettaArrivo;
    private OraParser op = new OraMinutiParser("HH:mm:ss");
    /**
     * Decides which station code column 4 asks for; setTipoCodice changes it without firing a
     * table event.
     */
    private IDatiTipoCodice tipoCodice;

    // per filtri
    private InterfacciaOrario io;
    /**
     * Corridor id to the ids of its arcs, read by the corridor filter.
     */
    private Map<Integer, Set<Integer>> mapCorridoioArchi;

    /**
     * A null selection switches that filter off.
     */
    private Integer giornataSelezionata = null;
    private Integer idLocalitaSelezionata = null;
    private Integer idCollezioneSelezionata = null;
    private Integer idCorridoioSelezionato = null;
    private Integer idCategoriaSelezionata = null;

    /**
     * The collection filter has its own switch because it compares with Objects.equals: when
     * active, a null id keeps the trains whose collection is null.
     */
    private boolean collectionFilterIsActive = false;

    RitardiSecondariTableModel(TrenoBase tb, RitardiSecondariEngine rse,
            List<ChiaveRitardoSecondario> chiaviRitardiSecondari,
            Map<Integer, Set<Integer>> mapCorridoioArchi,
            IDatiTipoCodice tipoCodice) {

        this.tb = tb;
        this.rse = rse;
        this.tipoCodice = tipoCodice;
        this.mapCorridoioArchi = mapCorridoioArchi;
        // io is taken from the engine here but can be replaced by selezionaCollezione.
        this.io = rse.getPianificatoTreni().getInterfacciaOrario();

        testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);
        etichettaPartenza = testi.getString("RitardiSecondari.risultatiPartenza");
        etichettaArrivo = testi.getString("RitardiSecondari.risultatiArrivo");

        ritardiCaricati = chiaviRitardiSecondari;
        // No filter is set yet, so every loaded key is shown.
        treniFiltrati = new LinkedList<>();
        treniFiltrati.addAll(ritardiCaricati);
    }

    protected void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    /**
     * Headers in the same order as the cases of getValueAt; indices past 11 get an empty name.
     */
    @Override
    public String getColumnName(int column) {

        switch (column) {
            case 0:
                return testi.getString("RitardiSecondari.risultatiIDTreno");
            case 1:
                return testi.getString("RitardiSecondari.risultatiNumeroTreno");
            case 2:
                return testi.getString("RitardiSecondari.risultatiData");
            case 3:
                return testi.getString("RitardiSecondari.risultatiPassaggio");
            case 4:
                return testi.getString("RitardiSecondari.risultatiStazione");
            case 5:
                return testi.getString("RitardiSecondari.risultatiPartenzaArrivo");
            case 6:
                return testi.getString("RitardiSecondari.risultatiOrario");
            case 7:
                return testi.getString("RitardiSecondari.risultatiRitardoPrimario");
            case 8:
                return testi.getString("RitardiSecondari.risultatiRitardoSecondario");
            case 9:
                return testi.getString("RitardiSecondari.risultatiCausaRitardo");
            case 10:
                return testi.getString("RitardiSecondari.risultatiIDTrenoSecondario");
            case 11:
                return testi.getString("RitardiSecondari.risultatiNumeroTrenoSecondario");
            default:
                return "";
        }
    }

    @Override
    public int getRowCount() {
        return treniFiltrati.size();
    }

    @Override
    public int getColumnCount() {
        return 12;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // Each case queries the engine at call time, so values follow its current state.
        ChiaveRitardoSecondario crs = treniFiltrati.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return crs.idTreno.getIDTreno();
            case 1:
                return rse.getPianificatoTreni().getNumeroTreno(crs.idTreno);
            case 2: {
                // Dividing the delay position by 86400, the seconds in a day, moves the date
                // forward by whole days: position 90000 on day 4 is shown as the date of day 5.
                int posizioneRitardo = rse.gr.getPosizioneRitardo(crs.idTreno,
                        crs.idTrenoSecondario, crs.giornata, crs.passaggio, 
                        crs.partenza);
                int gg = crs.giornata + (posizioneRitardo / 86400);
                return giornataAData(gg);
            }
            case 3:
                return crs.passaggio;
            case 4:
                return rse.getPianificatoTreni().getNomeStazioneDaPassaggioTreno(crs.idTreno, 
                        crs.passaggio, tipoCodice.getID());
            case 5:
                return (crs.partenza ? etichettaPartenza : etichettaArrivo);
            case 6:
                // The same delay position as column 2, formatted by op with the HH:mm:ss pattern.
                return op.format(rse.gr.getPosizioneRitardo(crs.idTreno, crs.idTrenoSecondario, crs.giornata,
                        crs.passaggio, crs.partenza));
            case 7:
                // The primary delay is read without the secondary train, while columns 8 and 9 ask
                // for the entry tied to crs.idTrenoSecondario.
                return rse.gr.getRitardiTreno(crs.idTreno, crs.giornata, crs.passaggio, 
                        crs.partenza).getRitardoPrimario();
            case 8:
                return rse.gr.getRitardiTreno(crs.idTreno, crs.idTrenoSecondario, 
                        crs.giornata, crs.passaggio, crs.partenza).getRitardoSecondario();
            case 9:
                return getStringCausaRitardoSecondario(rse.gr.getRitardiTreno(crs.idTreno, 
                        crs.idTrenoSecondario, crs.giornata, crs.passaggio, 
                        crs.partenza).getCausaRitardo());
            case 10:
                return crs.idTrenoSecondario.getIDTreno();
            case 11:
                return rse.getPianificatoTreni().getNumeroTreno(crs.idTrenoSecondario);
            default:
                return "";
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        throw new UnsupportedOperationException("Not supported yet. Not really supposed to be supported either!");
    }

    @Override
    public String getColumnToolTip(int column) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    /**
     * Maps each cause to its bundle text, and any other value to the unknown-cause text; the cause
     * must not be null, since switching on a null enum throws NullPointerException.
     */
    private String getStringCausaRitardoSecondario(TipoCausaRitardo codiceCausaRitardo) {

        switch (codiceCausaRitardo) {
            case RITARDO_ARCO_INUTILIZZO:
                return testi.getString("RitardiSecondari.codiceInutilizzoArco");
            case RITARDO_ARCO_SEPARAZIONE:
                return testi.getString("RitardiSecondari.codiceSeparazioneArco");
            case RITARDO_BINARIO:
                return testi.getString("RitardiSecondari.codiceUtilizzoBinario");
            case RITARDO_CORRISPONDENTE:
                return testi.getString("RitardiSecondari.codiceTrenoCorrispondente");
            case RITARDO_INCOMPATIBILITA:
                return testi.getString("RitardiSecondari.codiceItinerariIncompatibili");
            case RITARDO_PRIMARIO:
                return testi.getString("RitardiSecondari.codicePrimario");
            default:
                return testi.getString("RitardiSecondari.codiceSconosciuto");
        }
    }

    /**
     * Turns a day index into a date counted from the scenario's start date through CalcoliDate.
     */
    private Date giornataAData(Integer giornata) {
    return CalcoliDate.dataDaGiornata(tb.datiScenario.dataInizio, giornata);
    
    }
    
    private String giornataAStringaData(Integer giornata) {
    
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        return sdf.format(CalcoliDate.dataDaGiornata(tb.datiScenario.dataInizio, giornata));
    }

    /**
     * Finds the visible row whose train number, or id when numeroTreno is false, equals
     * valoreCercato. Failing that, it picks the row with the longest match by
     * FixDati.countSameStartString, the first one on ties. Returns 0 when nothing matches or the
     * table is empty.
     */
    protected int getRigaCorrispondente(String valoreCercato, boolean numeroTreno) {

        int row = 0;
        int bestMatch = 0;
        int longestMatch = 0;
        for (ChiaveRitardoSecondario crs : treniFiltrati) {

            // The id is turned into text by concatenation, so both search modes compare strings.
            String crsStr = (numeroTreno ? rse.getPianificatoTreni().getNumeroTreno(crs.idTreno) : (crs.idTreno.getIDTreno() + ""));
            if (crsStr.equals(valoreCercato)) {
                return row;
            }
            int currentMatch = FixDati.countSameStartString(crsStr, valoreCercato);
            if (currentMatch > longestMatch) {
                bestMatch = row;
                longestMatch = currentMatch;
            }
            row++;
        }
        return bestMatch;
    }


    
    // calcolo filtro
    private void calcolaFiltro() {
        
        // Rebuilds from all loaded keys each time, so filters never stack on an earlier result.
        // Failing keys are gathered first and removed after the loop. Each check ends with
        // continue, so a key is queued at most once.
        treniFiltrati = new LinkedList<>();
        treniFiltrati.addAll(ritardiCaricati);
        
        List<ChiaveRitardoSecondario> rimozioni = new LinkedList<>();
        
        for (ChiaveRitardoSecondario crs : ritardiCaricati) {
            
            // filtro per giorni
            if (giornataSelezionata != null && !crs.giornata.equals(giornataSelezionata)) {
                rimozioni.add(crs);
                continue;
            }
            
            // filtro per stazione
            if (idLocalitaSelezionata != null
                    && !rse.getPianificatoTreni().getIDLocalitaDaPassaggioTreno(crs.idTreno, 
                            crs.passaggio).equals(idLocalitaSelezionata)) {
                rimozioni.add(crs);
                continue;
            }            
            
            // filtro per collezioni
            if (collectionFilterIsActive && 
                    !Objects.equals(io.getTreni().getCollezioneTreno(crs.idTreno), 
                            idCollezioneSelezionata)) {
               rimozioni.add(crs); 
               continue;
            }            
        
            // filtro per corridoi
            if (idCorridoioSelezionato != null) {
                // A train passes if any arc on its route is in the selected corridor's arc set,
                // and a train with no route is removed; the corridor id must be a key of
                // mapCorridoioArchi.
                boolean found = false;
                LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(crs.idTreno);
                if (percorso != null) {
                    for (DatiPercorsoLocalita dpl : percorso) {
                        // Route entries without an arc are skipped.
                        if (dpl.datiPercorsoArco != null) {
                            Set<Integer> archiCorridoio = mapCorridoioArchi.get(idCorridoioSelezionato);
                            if (archiCorridoio.contains(dpl.datiPercorsoArco.idArco)) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if (!found) {
                    rimozioni.add(crs);
                    continue;
                }
            }
            
            // filtro per categoria di treno
            if (idCategoriaSelezionata != null 
                    && !io.getTreni().getCategoriaTreno(crs.idTreno).equals(idCategoriaSelezionata)) {
                rimozioni.add(crs);
            }
        }
        
        // Each queued key removes one matching element, matched by ChiaveRitardoSecondario.equals.
        for (ChiaveRitardoSecondario crs : rimozioni) {
            treniFiltrati.remove(crs); 
        }
    
    }

    /**
     * Each selezione method stores the new value (null clears it), recomputes the rows and fires a
     * data change so views reread every row.
     */
    protected void selezionaGiornata(Integer giornata) {
        giornataSelezionata = giornata;
        calcolaFiltro();
        fireTableDataChanged();
    }
    
    protected void selezionaStazione(Integer idLocalita) {
        idLocalitaSelezionata = idLocalita;
        calcolaFiltro();
        fireTableDataChanged();
    }

    /**
     * Also replaces io, so from then on the collection, corridor and category filters read trains
     * from the given timetable.
     */
    void selezionaCollezione(Integer idCollezione, boolean filterIsActive, InterfacciaOrario io) {
        idCollezioneSelezionata = idCollezione;
        this.io = io;
        collectionFilterIsActive = filterIsActive;
        calcolaFiltro();
        fireTableDataChanged();
    }
    
    void selezionaCorridoio(Integer idCorridoio) {
        idCorridoioSelezionato = idCorridoio;
        calcolaFiltro();
        fireTableDataChanged();
    }
    
    void selezionaCategoria(Integer idCategoria) {
        idCategoriaSelezionata = idCategoria;
        calcolaFiltro();
        fireTableDataChanged();
    }

}
