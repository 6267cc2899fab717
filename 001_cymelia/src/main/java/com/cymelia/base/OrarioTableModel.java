/*
 * Swing table model that lists either single trains or families of trains from the timetable
 * interface, keeping only the ids that pass a chain of filters and rendering every column of the
 * chosen view. setDati stores the source id sets, and each filter setter stores its value, calls
 * calcolaFiltro to rebuild the sorted row lists listaTreniFiltrati and listaFamiglieFiltrate, then
 * fires a data-changed event so the JTable reloads. getRowCount, getValueAt,
 * getCustomBackgroundColor and the row lookups all index those two lists in model order, with
 * visualizzaTreni choosing which list applies. As the selection listener of its JTable,
 * valueChanged turns the selected rows into a set of trains and of their route edges and publishes
 * both through trenoMain, guarded against re-entry. Until setDati receives two non-null sets,
 * calcolaFiltro returns early, so the lists stay empty and the table shows no rows.
 */
package com.cymelia.base;

import com.google.common.base.Preconditions;
import com.cymelia.base.eventi.SelezioneArcoEvent;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.orario.CellaIcona;
import com.cymelia.base.orario.CellaTooltip;
import com.cymelia.base.orario.TableModelCelleColorate;
import com.cymelia.fondamentali.OrarioTableModelDatiCambioNumero;
import com.cymelia.fondamentali.tabelle.ToolTipTableModel;
import com.cymelia.micro.RTCState;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * TableModel degli orari, provvede a gestire la HashMap di collection, i treni e le
 * famiglie da visualizzare e i ListSelectionListener (risponde alla selezione di tabelle con treni)
 *
 */
public class OrarioTableModel extends AbstractTableModel
        implements ListSelectionListener, ToolTipTableModel, TableModelCelleColorate {

    /**
     * Checked in valueChanged after each edge is added, but the stop flag is only tested between
     * trains, so the rest of the current train's route is still scanned; the published edge set
     * can therefore end somewhat above 1000 entries.
     */
    private static final int EDGES_SELECTION_LIMIT = 1000;//Limite oltre il quale non vengono evidenziati gli archi interessati a seguito di una selezione di più treni.

    /**
     * The comparison in valueChanged is strict: with 999 selected trains the edges are collected,
     * with exactly 1000 or more none are, and the edge event is then fired with an empty set.
     */
    private static final int TRAINS_SELECTION_LIMIT = 1000;//Numero di treni selezionati oltre il quale non vengono evidenziati gli archi interessati.

    /**
     * Lista dei Treni filtrati da mostrare nelle righe
     */
	private List<IDTreno> listaTreniFiltrati;
    /**
     * Lista delle Familie filtrate da mostrare nelle righe
     */
	private List<Integer> listaFamiglieFiltrate;

     /**
     * Set delle ID dei TRENI da filtrare
     */
    private Set<IDTreno> setIDTreni;
    /**
     * Set delle ID delle FAMIGLIE da filtrare
     */
    private Set<Integer> setIDFamiglie;

    /**
     * Replaced, not merged, at the end of every valueChanged call with the set of trains built
     * from the current selection; getTreniSelezionati hands out this same set object.
     */
    private Set<IDTreno> treniSelezionati = new HashSet();

	/**
	 * Used for every time cell. The family travel-time column wraps its value modulo 86400, so the
	 * integers passed in are counts of seconds within a day, e.g. 7200 is rendered as 02:00:00.
	 */
	private MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");
    private final Icon iconaNuovo;//Icona strutture nuove.
    private final Icon iconaModificato;//Iconcina strutture modificate.
    private final Icon iconaRemoto;//Iconcina strutture modificate in remoto.
    private final Icon iconaCommento;//Iconcina per le strutture con commento.
	/**
	 * Taken once from the infrastructure in the constructor and used to turn locality ids into
	 * descriptions; an id missing from it makes the lookup throw NullPointerException, which the
	 * cell getters turn into fixed text. getRTCState reads the infrastructure map afresh instead
	 * of this field.
	 */
	private Map<Integer,DatiLocalita> mapLocalita;
	private IDatiGestori datiGestori;
	/**
	 * Starts as an empty map; column 14 of both views reads the descrizione of the entry for the
	 * row's collection id, so an id with no entry ends in the cell getters' null-pointer fallback
	 * text.
	 */
	protected Map<Integer,DatiCollezione> mapCollezioni;
    private ResourceBundle testi;
    private InterfacciaOrario interfacciaOrario;
    private IDatiTipoCodice tipoCodice;
    private int idCorridoioSelezionato;//Valore-filtro per selezione del corridoio. 0 equivale a nessun corridoio.
    private int idLocalitaSelezionata;//Valore-filtro per selezione della localita. 0 equivale a nessuna localita.
    private Set<Integer> collectionSelezionate;//Valore-filtro per selezione delle collezioni.
    /**
     * calcolaFiltro applies this filter and the manager filter below only for values above 0, so 0
     * behaves like -1 and any negative value also means that every category or manager is shown.
     */
    private int idClassificaSelezionata;//Valore-filtro per selezione del categoria. -1 equivale a tutti.
    private int idGestoreSelezionato;//Valore-filtro per selezione del gestore. -1 equivale a tutti.
	
	/**
     * Dice di quale giornata visualizzare le strutture, ovvero di quale giornata filtrare il contenuto.
     * <ul>
     * <li>
     * <code> null </code> -> non filtrare le strutture in base alle giornate
     * </li>
     * <li>
     * <code> < 0 </code> -> nessuna struttura visualizzata
     * </li>
     * <li>
     * <code> >= 0 </code> numero della giornata su cui filtrare le strutture
     * </li>
     * </ul>
     */
    private Integer giornataSelezionata=null;
    /**
     * Valore-filtro: se <code> true </code>, il treno visualizzato in una giornata specificata deve PARTIRE da quella giornata,
     * se <code> false </code> deve circolare (anche da giorno precedente).
     */
    private boolean consideraPartenze = false;
    /** JTable che utilizza questo modello, serve per leggere le righe selezionate. */
    private JTable jTable;

    /**
     * Decides the row source, the column count (20 or 21), the column names, the cell getter and
     * the colored column; as an unset boolean field it starts false, which selects the family
     * view.
     */
    protected boolean visualizzaTreni;//Booleano per capire se visualizzare i treni o le famiglie.

    /**
     * Only valueChanged uses it, to reach trenoMain and fire the edge and train selection events.
     */
    private final TrenoBase trenoBase;

    /**
     * Viene dichiarato se è il caso di richiamare l'event di selezione treni, se passo a false mi evito il check sulla
     * selezione treni che spara a manetta eventi di selezione treni
     */
    private boolean possoGenerareEventiDiSelezioneTreni;

    /**
     * @return true se il modello puo' generare eventi di selezione treni, false altrimenti
     */
    public boolean possoGenerareEventiDiSelezioneTreni() {
        return possoGenerareEventiDiSelezioneTreni;
    }

    /**
     * @param b true per permettere la generazione di eventi di selezione treni
     */
    public void setPossoGenerareEventiDiSelezioneTreni(boolean b) {
        this.possoGenerareEventiDiSelezioneTreni=b;
    }

    /**
     * All integer filters start at 0 and the collection filter starts empty, so no filter is
     * active, giornataSelezionata is null and both row lists are empty until setDati is called.
     * The JTable passed here is the one whose selection and RowSorter valueChanged reads.
     */
    public OrarioTableModel(TrenoBase tb, ResourceBundle testi, InterfacciaOrario io, IDatiTipoCodice tipoCodice,IDatiGestori datiGestori,javax.swing.JTable jTable) {
        this.trenoBase = tb;
        this.testi = testi;
        this.interfacciaOrario = io;
        this.tipoCodice = tipoCodice;

        this.mapLocalita = io.getInfrastruttura().mapLocalita();
        this.listaTreniFiltrati = new ArrayList();
        this.listaFamiglieFiltrate = new LinkedList();
        this.datiGestori = datiGestori;
        this.mapCollezioni = new HashMap();
        this.collectionSelezionate = new HashSet();
        this.jTable=jTable;
        // These two sets are read on every render of column 0 but are only replaced by
        // refreshTreniInModificaRemota and refreshFamiglieInModificaRemota.
        this.treniInModificaRemota = this.interfacciaOrario.getTreniInModificaRemota();
        this.famiglieInModificaRemota = this.interfacciaOrario.getFamiglieInModificaRemota();
        // The four icons are loaded from classpath resources once per model and shared by every
        // cell of column 0.
        iconaNuovo = new javax.swing.ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/nuovo.png"));
        iconaModificato = new javax.swing.ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/modificato.png"));
        iconaRemoto = new javax.swing.ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/remoto.png"));
        iconaCommento = new javax.swing.ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/commento.png"));
        // Selection events are allowed from the start; valueChanged clears this flag only while it
        // is firing its own events.
        this.possoGenerareEventiDiSelezioneTreni = true;
    }


    
    /**
     * Dice il numero di righe di cui è composta la tabella.
     * Se si visualizzano i treni ritorna il numero dei treni filtrati,
     * altrimenti il numero delle famiglie filtrate.
     * Viene usata insieme a {@link #setDati(java.util.Set, java.util.Set)} per calcolare i
     * treni e le famiglie da mostrare
     * @return il numero di treni o il numero di famiglie nella tabella
     */
    @Override
    public int getRowCount() {
        // Both lists are rebuilt by calcolaFiltro, so the count changes only after a filter setter
        // or setDati has run; switching visualizzaTreni switches the count without recomputing
        // anything.
        if(visualizzaTreni) return listaTreniFiltrati.size();
        else return listaFamiglieFiltrate.size();

    }

    /**
     * Dice il numero di colonne di cui è composta la tabella,
     * diverso per la visualizzazione per treni e per famiglie.
     * @return il numero di colonne della tabella
     */
    @Override
    public int getColumnCount() {
        // The family view has one extra column: the inverse service code takes index 19 and the
        // RTC state moves to 20, which is why getCustomBackgroundColor tests 20 for families and
        // 19 for trains.
        if(visualizzaTreni) return 20;
        else return 21;
    }

    /**
     * Dice se una cella e' editabile.
     * @param row riga della cella
     * @param col colonna della cella
     * @return ALWAYS false, una cella di questa tabella non e mai editabile
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    /**
     * Assegna i nomi delle colonne della tabella.
     * @return il nome della colonna a seconda del tipo di valore visto nella riga
     */
    @Override
    public String getColumnName(int column) {
        // Every name except columns 0 and 10 comes from the ResourceBundle, whose getString throws
        // MissingResourceException for an absent key; an index outside the view's range returns an
        // empty name.
        if(visualizzaTreni)
            switch (column) {
                case 0:
                    return "#";
                case 1:
                    return testi.getString("Orario.nome");
                case 2:
                    return testi.getString("Orario.primoNumero");
                case 3:
                    return testi.getString("Orario.attivo");
                case 4:
                    return testi.getString("Orario.origine");
                case 5:
                    return testi.getString("Orario.oraPartenza");
                case 6:
                    return testi.getString("Orario.destinazione");
                case 7:
                    return testi.getString("Orario.oraArrivo");
                case 8:
                    return testi.getString("Orario.classifica");
                case 9:
                    return testi.getString("Orario.nomeFamiglia");
                case 10:
                    return "Stopping pattern";
                case 11:
                    return testi.getString("Orario.gestore");
                case 12:
                    return testi.getString("Orario.composizione");
                case 13:
                    return testi.getString("Orario.periodicita");
                case 14:
                    return testi.getString("Orario.collezione");
                case 15:
                    return testi.getString("Orario.utente");
                case 16:
                    return testi.getString("Orario.dataModifica");
                case 17:
                    return testi.getString("Orario.colore");
                case 18:
                    return testi.getString("Orario.serviceCode");
                case 19:
                    return testi.getString("Orario.rtcAggiornato");
                default:
                    return "";
            }
        else switch (column) {
            case 0:
                return "#";
            case 1:
                return testi.getString("Orario.nomeFamiglia");
            case 2:
                return testi.getString("Orario.classifica");
            case 3:
                return testi.getString("Orario.origine");
            case 4:
                return testi.getString("Orario.destinazione");
            case 5:
                return testi.getString("Orario.cadenzamento");
            case 6:
                return testi.getString("Orario.tdp");
            case 7:
                return testi.getString("Orario.numeroCorse");
            case 8:
                return testi.getString("Orario.partenzaPrimaCorsa");
            case 9:
                return testi.getString("Orario.partenzaUltimaCorsa");
            case 10:
                return "Stopping pattern";
            case 11:
                return testi.getString("Orario.gestore");
            case 12:
                return testi.getString("Orario.composizione");
            case 13:
                return testi.getString("Orario.periodicita");
            case 14:
                return testi.getString("Orario.collezione");
            case 15:
                return testi.getString("Orario.utente");
            case 16:
                return testi.getString("Orario.dataModifica");
            case 17:
                return testi.getString("Orario.colore");
            case 18:
                return testi.getString("Orario.serviceCode");
            case 19:
                return testi.getString("Orario.serviceCodeInverso");
            case 20:
                return testi.getString("Orario.rtcAggiornato");
            default:
                return "";
        }
    }

    @Override
    public void fireTableDataChanged() {
        // Delegates unchanged to AbstractTableModel, which tells the JTable that all rows may
        // differ; every filter setter, setTipoCodice and both refresh methods end with this call.
        super.fireTableDataChanged();

    }

    @Override
    public void fireTableStructureChanged() {
        // A change of visualizzaTreni alters the column count and names, and a JTable rebuilds its
        // columns only on a structure-change notice such as this one.
        super.fireTableStructureChanged();
    }



    /**
     * Il ToolTipText della colonna e' uguale al nome della colonna.
     * @return il nome della colonna
     */
    @Override
    public String getColumnToolTip(int column) {
        return getColumnName(column);
    }

    /**
     * Dice il valore all'interno di una cella dato il riga e colonna della cella
     * se sono in una visualizzazione per treni lo cerca in getValueAtTreni
     * se sono in una visualizzazione per famiglie lo cerca in getValueAtFamiglie
     * @param row riga della cella
     * @param col colonna della cella
     * @return il valore contenuto nella cella
     */
    @Override
    public Object getValueAt(int row, int col) {
        // Row and column are model indexes; each branch checks the row against its own list, so an
        // out-of-range row yields text rather than an exception.
        if(visualizzaTreni) return getValueAtTreni(row, col);
        else return getValueAtFamiglie(row,col);
    }

    /**
     * The route is fetched once per call, before the column is chosen, and shared by the origin,
     * time, destination and stopping-pattern columns; any NullPointerException raised while
     * building a cell is caught at the end and shown as literal text, while other exceptions
     * propagate to the renderer.
     */
    private Object getValueAtTreni(int row,int col){
        if ((row < this.listaTreniFiltrati.size()) && (row >= 0)) {
            try {
                IDTreno idTreno = this.listaTreniFiltrati.get(row);
                LinkedList<DatiPercorsoLocalita> percorso;
                // Single trains and family trains keep their routes behind different getters; the
                // service-code column and getRTCState always use getPercorso instead of this
                // choice.
                if(idTreno.isTrenoSingolo()) percorso = interfacciaOrario.getTreni().getPercorsoTrenoSingolo(idTreno);
                else percorso = interfacciaOrario.getTreni().getPercorso(idTreno);

                if(col == 0){
                    // Only one icon is shown per train, by priority: remote modification first,
                    // then new, then locally modified; an unmodified train gets an empty icon
                    // list. The label is the numeric train id and there is no tooltip.
                    if (treniInModificaRemota.contains(idTreno)) return new CellaIcona(Integer.toString(idTreno.getIDTreno()), iconaRemoto,null);
                    else if (interfacciaOrario.getTreni().isModificato(idTreno)) {
                        if (idTreno.isNuovo()) return new CellaIcona(Integer.toString(idTreno.getIDTreno()), iconaNuovo,null);
                        else return new CellaIcona(Integer.toString(idTreno.getIDTreno()), iconaModificato,null);
                    } else return new CellaIcona(Integer.toString(idTreno.getIDTreno()), Collections.EMPTY_LIST,null);

                }
                else if (col == 1) {
                    String s =  interfacciaOrario.getTreni().getNomeTreno(idTreno);
                    // A train without a name shows an empty cell instead of null.
                    if (s == null) return "";
                    return s;
                }
                else if(col == 2){
                    // The whole list of number changes is wrapped for display, so the cell object
                    // carries every number the train uses along its run.
                    return new OrarioTableModelDatiCambioNumero(interfacciaOrario.getTreni().getCambiNumero(idTreno));
                }
                else if(col == 3){
                    return interfacciaOrario.getTreni().isTrenoAttivo(idTreno);
                }
                else if(col == 4){
                    // Origin is the first point of the route; an empty route shows "-", while an
                    // id unknown to mapLocalita falls through to the caught NullPointerException.
                    if(!percorso.isEmpty()) {
                        int idLoc =  percorso.getFirst().idLocalita;
                        return mapLocalita.get(idLoc).getDescrizione(tipoCodice);
                    }else return "-";
                }
                else if(col == 5){
                    if(!percorso.isEmpty()){
                        // Departure time of the first point; a null departure fails in intValue
                        // and the cell shows the null-pointer fallback text.
                        return timeFormatter.format(percorso.getFirst().oraPartenza.intValue());
                    }else return "-";
                }
                else if(col == 6){
                    if(!percorso.isEmpty()){
                        int idLoc = percorso.getLast().idLocalita;
                        return mapLocalita.get(idLoc).getDescrizione(tipoCodice);
                    }else return "-";
                }
                else if(col == 7){
                    // An empty route shows "-", while a route whose last point has no arrival time
                    // shows the time placeholder instead.
                    if(!percorso.isEmpty()) {
                        Integer oraArrivo = percorso.getLast().oraArrivo;
                        if(oraArrivo==null) return "--:--:--";
                        return timeFormatter.format(oraArrivo);
                    }else return "-";
                }
                else if(col == 8){
                    // The train holds a category id that is resolved through the common data; an
                    // id with no category gives an empty cell.
                    IDatiCategoriaTreno dct = this.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(
                            interfacciaOrario.getTreni().getCategoriaTreno(idTreno));
                    return (dct == null) ? "" : dct.getDescrizione(tipoCodice);
                }
                else if(col == 9) {
                    return interfacciaOrario.getTreni().getDescrizioneFamiglia(idTreno);
                }
                else if (col == 10) {
                    // Stopping pattern: transit points are dropped and the remaining locality
                    // descriptions are joined with ", ". Example: A (stop), B (transit), C (stop)
                    // gives "A, C"; an empty route gives an empty text.
                    return new CellaTooltip(percorso.stream().filter(dpl -> !dpl.tipoPassaggio.isTransito()).
                            map(dpl -> mapLocalita.get(dpl.idLocalita).getDescrizione(tipoCodice)).collect(Collectors.joining(", ")) );
                } else if(col == 11){
                    // The manager id is read twice; its data is a map keyed by code-type id, so
                    // the text follows the current tipoCodice, and a train without a manager shows
                    // an empty cell.
                    if(interfacciaOrario.getTreni().getGestoreTreno(idTreno)!=null){
                        return datiGestori.leggiDatiGestore(interfacciaOrario.getTreni().getGestoreTreno(idTreno)).get(tipoCodice.getID()) ;
                    }else return "";
                }
                else if(col == 12){
                    // One composition change is shown bare, several are joined inside angle
                    // brackets, e.g. compositions X and Y become "<X, Y>"; a null or empty list
                    // shows the localized empty-composition text.
                    List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno,true);
                    if (ldcc != null && !ldcc.isEmpty()) {
                        if (ldcc.size() == 1) {
                            return  formatCambioComposizione(ldcc.get(0));
                        } else {
                            StringJoiner sj = new StringJoiner(", ", "<", ">");
                            for (IDatiCambioComposizioneTreno dcct : ldcc) {
                                sj.add(formatCambioComposizione(dcct));
                            }
                            return sj.toString();
                        }
                    } else return testi.getString("Orario.composizioneVuota");

                }else if(col == 13){ // Periodicità
                    // Empty list gives the empty text; one entry gives the service's short name,
                    // or the bitmask text when it has no service. With several entries distinct
                    // service ids and distinct bitmask arrays are counted, and a total above 1
                    // gives the multiple text. Example: three entries all on service 5 count as
                    // one and show its name. Arrays hash by identity, so two bitmask entries count
                    // as one only if they are the same array object.
                    List<DatiPeriodicitaTreno> dptList = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
                    if (dptList.isEmpty()) {
                        return testi.getString("Orario.periodicitaVuota");
                    } else if (dptList.size() == 1) {
                        if(dptList.get(0).idServizio == null){
                            return testi.getString("Orario.periodicitaBitmask");
                        }else{
                            return interfacciaOrario.getPeriodicita().getPeriodicitaServizio(dptList.get(0).idServizio).getNomeBreve();
                        }
                    } else {
                        Set<Integer> idServizi = new HashSet();
                        Set<boolean[]> setBitmask = new HashSet();
                        for(DatiPeriodicitaTreno dpt : dptList) {
                            if(dpt.idServizio != null){
                                idServizi.add(dpt.idServizio);
                            }else{
                                setBitmask.add(dpt.occorrenze);
                            }
                        }
                        if(idServizi.size() + setBitmask.size() > 1){
                            return testi.getString("Orario.periodicitaMultipla");
                        }else if(idServizi.size() == 1){
                            return interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizi.iterator().next()).getNomeBreve();
                        }else{
                            return testi.getString("Orario.periodicitaBitmask");
                        }
                    }
                }else if(col == 14){
                    // The collection id is looked up in mapCollezioni; an id with no entry lands
                    // in the null-pointer fallback.
                    return this.mapCollezioni.get(this.interfacciaOrario.getTreni().getCollezioneTreno(idTreno)).descrizione;
                }else if(col == 15){
                    // User and timestamp both come from the version the train belongs to; a
                    // version without a user shows "-", and the timestamp object is returned as it
                    // is.
                    int idVersioneOrario = this.interfacciaOrario.getTreni().getVersioneTreno(idTreno);
                    String s = this.interfacciaOrario.getVersioni().getUtenteVersione(idVersioneOrario);
                    if (s == null) return "-";
                    return s;
                }else if(col == 16){
                    int idVersioneOrario = this.interfacciaOrario.getTreni().getVersioneTreno(idTreno);
                    return this.interfacciaOrario.getVersioni().getTimestampVersione(idVersioneOrario);
                }else if(col == 17){
                    return interfacciaOrario.getTreni().getColoreTreno(idTreno,false);
                }else if(col == 18){
                    // Scans the route edges for non-empty service codes: if every such code is
                    // equal that code is shown, the first differing code returns the
                    // multiple-codes text at once, and a route with no codes returns null, leaving
                    // the cell blank. Example: "A", "", "A" gives "A"; "A", "B" gives the multiple
                    // text.
                    String sc = null;
                    for(DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
                        if(dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.getServiceCode() != null && !dpl.datiPercorsoArco.getServiceCode().isEmpty()) {
                            if(sc == null) sc = dpl.datiPercorsoArco.getServiceCode();
                            else if(!sc.equals(dpl.datiPercorsoArco.getServiceCode()))
                                return testi.getString("Orario.serviceCodeMultipli");
                        }
                    }
                    return sc;

                }else if(col == 19) {
                    // A family train shows its family's state, not its own, so for such trains the
                    // first computation is replaced. A null state, returned when there is no
                    // route, makes the switch throw NullPointerException, which the catch below
                    // turns into its literal text.
                    RTCState state = this.getRTCState(idTreno);
                    if(!idTreno.isTrenoSingolo()) state = this.getRTCState(idTreno.getIDFamiglia());
                    switch (state) {
                        case UPDATED: return testi.getString("Orario.statoRTCAggiornato");
                        case OUTDATED: return testi.getString("Orario.statoRTCVecchio");
                        case UNCALCULATED: return testi.getString("Orario.statoRTCNonCalcolato");
                        case UNCALCULABLE: return testi.getString("Orario.statoRTCNonCalcolabile");
                        case UNKNOWN: return testi.getString("Orario.statoRTCSconosciuto");
                        default: return "-";
                    }
                }else
                    return "error";
            } catch (NullPointerException ex) {
                // Any null met along the lookups of a single cell, such as an unknown locality,
                // collection or category, ends here, so one bad row never stops the table from
                // painting.
                return "nullPointerException";
            }
        }else
            return "";
    }

    /**
     * Builds "name (parts)" with the optional parts in a fixed order: trailer length, trailer
     * weight, total length, total weight, maximum speed, rank. The empty value makes a change with
     * no optional data render as the bare name. Example: name Comp with total length 150 and speed
     * 160 gives "Comp (150 m total, 160 km/h max speed)".
     */
    private String formatCambioComposizione(IDatiCambioComposizioneTreno cambioComposizione){
        String name = cambioComposizione.getComposizione().getDescrizione(tipoCodice);
        StringJoiner sj = new StringJoiner(", ", name + " (", ")");
        sj.setEmptyValue(name);
        if (cambioComposizione.getLunghezzaTrailer() != null) {
            sj.add(cambioComposizione.getLunghezzaTrailer() + " m trailer");
        }
        if (cambioComposizione.getPesoTrailer() != null) {
            sj.add(cambioComposizione.getPesoTrailer() + " t trailer");
        }
        if (cambioComposizione.getLunghezzaTotale() != null) {
            sj.add(cambioComposizione.getLunghezzaTotale() + " m total");
        }
        if (cambioComposizione.getPesoTotale() != null) {
            sj.add(cambioComposizione.getPesoTotale() + " t total");
        }
        if (cambioComposizione.getVelocitaMassima() != null) {
            sj.add(cambioComposizione.getVelocitaMassima() + " km/h max speed");
        }
        if (cambioComposizione.getRango() != null) {
            sj.add(cambioComposizione.getRango().getDescrizione(tipoCodice));
        }
        return sj.toString();
    }


    /**
     * Same text rules as the train variant, applied to the family composition type; both overloads
     * must change together to keep the two views consistent.
     */
    private String formatCambioComposizione(IDatiCambioComposizioneFamiglia cambioComposizione){
        String name = cambioComposizione.getComposizione().getDescrizione(tipoCodice);
        StringJoiner sj = new StringJoiner(", ", name + " (", ")");
        sj.setEmptyValue(name);
        if (cambioComposizione.getLunghezzaTrailer() != null) {
            sj.add(cambioComposizione.getLunghezzaTrailer() + " m trailer");
        }
        if (cambioComposizione.getPesoTrailer() != null) {
            sj.add(cambioComposizione.getPesoTrailer() + " t trailer");
        }
        if (cambioComposizione.getLunghezzaTotale() != null) {
            sj.add(cambioComposizione.getLunghezzaTotale() + " m total");
        }
        if (cambioComposizione.getPesoTotale() != null) {
            sj.add(cambioComposizione.getPesoTotale() + " t total");
        }
        if (cambioComposizione.getVelocitaMassima() != null) {
            sj.add(cambioComposizione.getVelocitaMassima() + " km/h max speed");
        }
        if (cambioComposizione.getRango() != null) {
            sj.add(cambioComposizione.getRango().getDescrizione(tipoCodice));
        }
        return sj.toString();
    }


    //Ritorna il contenuto della cella individuata dall'intersezione di una riga e di una colonna nella visualizzazione per famiglie.
    private Object getValueAtFamiglie(int row, int col) {
        // Unlike the train view, a row outside the filtered family list renders as "error", and
        // every Exception, not only NullPointerException, is caught and shown as "error".
        if ((row < this.listaFamiglieFiltrate.size()) && (row >= 0)) {
            try {
                Integer idFamiglia = this.listaFamiglieFiltrate.get(row);
                // Fetched once and shared by the origin, destination, travel-time and
                // stopping-pattern columns.
                LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);


                if(col == 0){
                    // Icons stack here, unlike the train view: remote, then new or modified, then
                    // a comment icon. A non-empty comment is parsed as HTML on every render of the
                    // cell, and its first paragraph becomes the tooltip.
                    List<Icon> listaIcone = new LinkedList<>();
                    String tooltip=null;
                    if (this.famiglieInModificaRemota.contains(idFamiglia)) listaIcone.add(iconaRemoto);
                    if (interfacciaOrario.getFamiglie().isModificata(idFamiglia)) {
                        if (interfacciaOrario.getFamiglie().isNuova(idFamiglia)) listaIcone.add(iconaNuovo);
                        else listaIcone.add(iconaModificato);
                    }
                    byte[] commento = this.interfacciaOrario.getFamiglie().getCommentoFamiglia(idFamiglia);
                    if (commento != null && commento.length > 0) {
                        listaIcone.add(iconaCommento);
                        ByteArrayInputStream in = new ByteArrayInputStream(commento);
                        HTMLDocument doc = new HTMLDocument();
                        HTMLEditorKit kit = new HTMLEditorKit();
                        // A failure while reading the HTML propagates to the outer catch and the
                        // whole cell shows "error".
                        kit.read(in, doc, 0);
                        Element element = doc.getDefaultRootElement();
                        final StringBuilder sb = new StringBuilder();
                        cercaPrimoParagrafo(element, sb);
                        tooltip = sb.toString();
                        in.close();
                    }
                    return new com.cymelia.base.orario.CellaIcona(Integer.toString(idFamiglia), listaIcone,tooltip);

                }else if(col == 1) {
                    return interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
                }else if(col == 2){
                    IDatiCategoriaTreno dct = this.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(
                            interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia));
                    return (dct == null) ? "" : dct.getDescrizione(tipoCodice);
                }else if(col == 3){
                    try {
                        // A null route or unknown locality is caught locally and shows an empty
                        // cell; an empty LinkedList throws NoSuchElementException from getFirst,
                        // which only the outer catch handles, giving "error".
                        int idOrigine = percorso.getFirst().idLocalita;
                        return mapLocalita.get(idOrigine).getDescrizione(tipoCodice);
                    }catch (NullPointerException e){
                        return "";
                    }
                }else if(col == 4){
                    try {
                        int idDestinazione = percorso.getLast().idLocalita;
                        return mapLocalita.get(idDestinazione).getDescrizione(tipoCodice);
                    }catch (NullPointerException e){
                        return "";
                    }
                }else if(col == 5){

                    // The cadence is read twice, once to test for null and once to widen it to
                    // long for the formatter.
                    if(interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia) == null) return "--:--:--";

                    long t = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);

                    return timeFormatter.format(t);

                }else if(col == 6){
                    try {
                        LinkedList<DatiFamigliaPercorsoLocalita> ldpl = percorso;
                        // Travel time from the first departure to the last arrival, wrapped past
                        // midnight. Example: departure 82800 (23:00:00) and arrival 3600
                        // (01:00:00) give (3600 - 82800 + 86400) % 86400 = 7200, shown as
                        // 02:00:00. A null time fails on unboxing and shows an empty cell.
                        int diff = (ldpl.getLast().oraArrivo - ldpl.getFirst().oraPartenza + 86400) % 86400;
                        return timeFormatter.format(diff);
                    }catch (NullPointerException e){
                        return "";
                    }
                }else if(col == 7){
                    // Shows active trips over all trips, e.g. "3/4".
                    return this.contaTreniAttivi(idFamiglia);
                }else if(col == 8){
                    Integer orarioPartenzaPrimoTreno = interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia);
                    Integer nCorse = interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia);
                    // The first departure is shown only when the family has a non-zero trip count;
                    // otherwise the time placeholder appears.
                    if(orarioPartenzaPrimoTreno != null && nCorse != null && !nCorse.equals(0)){
                        return timeFormatter.format(orarioPartenzaPrimoTreno);
                    }else{
                        return "--:--:--";
                    }
                }else if(col == 9) {
                    Integer orarioPartenzaUltimoTreno = interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia);
                    Integer nCorse = interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia);
                    Integer cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);
                    if(orarioPartenzaUltimoTreno != null && nCorse != null && cadenza != null && !nCorse.equals(0)) {
                        // The last departure is derived, not stored: first departure plus (trips -
                        // 1) cadences. Example: 21600 with 5 trips every 3600 gives 21600 + 4 *
                        // 3600 = 36000, shown as 10:00:00. No wrap at 86400 is applied here.
                        orarioPartenzaUltimoTreno = orarioPartenzaUltimoTreno + (nCorse - 1) * cadenza;
                        return timeFormatter.format(orarioPartenzaUltimoTreno);
                    }else {
                        return "--:--:--";
                    }
                }else if (col == 10) {
                    // Same stopping-pattern rule as the train view, applied to the family route.
                    return new CellaTooltip(percorso.stream().filter(dpl -> !dpl.tipoPassaggio.isTransito()).
                            map(dpl -> mapLocalita.get(dpl.idLocalita).getDescrizione(tipoCodice)).collect(Collectors.joining(", ")) );
                } else if(col == 11){
                    if(interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamiglia)!=null){
                        return datiGestori.leggiDatiGestore(interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamiglia)).get(tipoCodice.getID()) ;
                    }else return "";
                }else if(col == 12){
                    // When the family's composition is not uniform, the text gets one more pair of
                    // angle brackets: one composition A gives "<A>", two compositions A and B give
                    // "<<A, B>>"; uniform families show "A" or "<A, B>".
                    List<IDatiCambioComposizioneFamiglia> ldcc = interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia);
                    if(ldcc != null &&!ldcc.isEmpty()){
                        boolean composizioneUniforme = interfacciaOrario.getFamiglie().isComposizioneFamigliaUniforme(idFamiglia);
                        if (ldcc.size() == 1) {
                            String s = formatCambioComposizione(ldcc.get(0));
                            return  composizioneUniforme ? s : "<" + s + ">";
                        } else {
                            StringJoiner sj = new StringJoiner(", ", "<", ">");
                            for(IDatiCambioComposizioneFamiglia dcct : ldcc) {
                                sj.add(formatCambioComposizione(dcct));
                            }
                            String str =sj.toString();
                            return composizioneUniforme ? str : "<" + str + ">";
                        }
                    } else return testi.getString("Orario.composizioneVuota");
                }else if(col == 13){
                    // Family periodicity has no bitmask case: any entry count above one gives the
                    // multiple text, even when entries share a service.
                    List<DatiPeriodicitaFamiglia> dpfList = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia);
                    if(dpfList.isEmpty()){
                        return testi.getString("Orario.periodicitaVuota");
                    }else if(dpfList.size() > 1){
                        return testi.getString("Orario.periodicitaMultipla");
                    }else{
                        return interfacciaOrario.getPeriodicita().getPeriodicitaServizio(dpfList.get(0).idServizio).getNomeBreve();
                    }
                }else if(col == 14){
                    // Collection, user, timestamp and color follow the train-view rules, using the
                    // family's own ids.
                    return mapCollezioni.get(this.interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia)).descrizione;
                }else if(col == 15){
                    int idVersioneOrario = this.interfacciaOrario.getFamiglie().getVersioneFamiglia(idFamiglia);
                    String s = this.interfacciaOrario.getVersioni().getUtenteVersione(idVersioneOrario);
                    if (s == null) return "-";
                    return s;
                }else if(col == 16){
                    int idVersioneOrario = this.interfacciaOrario.getFamiglie().getVersioneFamiglia(idFamiglia);
                    return this.interfacciaOrario.getVersioni().getTimestampVersione(idVersioneOrario);
                }else if(col == 17){
                    return this.interfacciaOrario.getFamiglie().getColoreFamiglia(idFamiglia);
                }else if(col == 18){//colonna serviceCode
                    // Same single-or-multiple rule as the train service code, over the family
                    // route edges.
                    String sc = null;
                    for(DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
                        if(dfpl.datiFamigliaPercorsoArco != null && dfpl.datiFamigliaPercorsoArco.getServiceCode() != null && !dfpl.datiFamigliaPercorsoArco.getServiceCode().isEmpty()) {
                            if(sc == null) sc = dfpl.datiFamigliaPercorsoArco.getServiceCode();
                            else if(!sc.equals(dfpl.datiFamigliaPercorsoArco.getServiceCode()))
                                return testi.getString("Orario.serviceCodeMultipli");
                        }
                    }
                    return sc;

                }else if(col == 19){//colonna serviceCodeInverso
                    // Same rule again, reading the inverse service code of each edge.
                    String sc = null;
                    for(DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
                        if(dfpl.datiFamigliaPercorsoArco != null && dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso() != null && !dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso().isEmpty()) {
                            if(sc == null) sc = dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso();
                            else if(!sc.equals(dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso()))
                                return testi.getString("Orario.serviceCodeMultipli");
                        }
                    }
                    return sc;

                }else if(col == 20){//RTC
                    // A null state from getRTCState throws in the switch and the outer catch shows
                    // "error".
                    switch (this.getRTCState(idFamiglia)) {
                        case UPDATED: return testi.getString("Orario.statoRTCAggiornato");
                        case OUTDATED: return testi.getString("Orario.statoRTCVecchio");
                        case UNCALCULATED: return testi.getString("Orario.statoRTCNonCalcolato");
                        case UNCALCULABLE: return testi.getString("Orario.statoRTCNonCalcolabile");
                        case UNKNOWN: return testi.getString("Orario.statoRTCSconosciuto");
                        default: return "-";
                    }
                }else
                    return "";

            }catch(Exception ex){
                    // Catches every Exception of the cell, including parsing failures of the HTML
                    // comment.
                    return "error";
            }

        }else
            return "error";
    }

    /**
     * Collects the UUIDs of the localities on the route into a set, so repeated stations count
     * once, and passes them with the train's RTC time and folder to TrilogyManager; a train with
     * no route returns null.
     */
    private RTCState getRTCState(IDTreno idTreno){
        if(this.interfacciaOrario.getTreni().getPercorso(idTreno) != null) {
            Set<String> stationsUUIDs = new HashSet();
            for (DatiPercorsoLocalita dpl : this.interfacciaOrario.getTreni().getPercorso(idTreno)) {
                stationsUUIDs.add(this.interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita).uuid);
            }
            return TrilogyManager.getRTCState(stationsUUIDs, this.interfacciaOrario.getTreni().getRTCTime(idTreno), this.interfacciaOrario.getTreni().getRTCFolder(idTreno));
        }else return null;
    }

    /**
     * Family counterpart of the train version, reading the family route, RTC time and folder; a
     * family without a route returns null.
     */
    private RTCState getRTCState(int idFamiglia){
        if(this.interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia) != null) {
            Set<String> stationsUUIDs = new HashSet();
            for (DatiFamigliaPercorsoLocalita dfpl : this.interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
                stationsUUIDs.add(this.interfacciaOrario.getInfrastruttura().mapLocalita().get(dfpl.idLocalita).uuid);
            }
            return TrilogyManager.getRTCState(stationsUUIDs, this.interfacciaOrario.getFamiglie().getRTCTime(idFamiglia), this.interfacciaOrario.getFamiglie().getRTCFolder(idFamiglia));
        }else return null;
    }

    /**
     * Counts every train of the family and the active ones; an empty family gives "0/0".
     */
    public String contaTreniAttivi(int idFamiglia){
        int numeroCorse = 0;
        int corseAttive = 0;
        Set<IDTreno> treniFamiglia = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia);
        for(IDTreno idT : treniFamiglia){
            numeroCorse++;
            if(interfacciaOrario.getTreni().isTrenoAttivo(idT)){
                corseAttive++;
            }
        }
        return corseAttive + "/" + numeroCorse;
    }



    /**
     * The row must be a model index inside the filtered train list, otherwise ArrayList.get
     * throws; view indexes must be converted through the RowSorter first.
     */
    public IDTreno getTrainAt(int row){
        return listaTreniFiltrati.get(row);
    }

    /**
     * Bounds-checked counterpart of getTrainAt: an out-of-range row gives null instead of
     * throwing.
     */
    public Integer getFamilyAt(int row){
        if ((row < this.listaFamiglieFiltrate.size()) && (row >= 0)) {
            return this.listaFamiglieFiltrate.get(row);
        }
        return null;
    }


    /**
     * Setta due Set(treni e famiglie ) per capire quali treni e famiglie
     * e' necessario mostrare
     * Usato insieme a {@link #getRowCount()} e {@link #getColumnCount()}
     * Viene usato per calcolare i treni e le famiglie da mostrare
     * @param setIDTreni Set di treni da mostrare
     * @param setIDFamiglie Set di famiglie da mostrare
     */
    public void setDati(Set<IDTreno> setIDTreni,Set<Integer> setIDFamiglie) {
            // The sets are stored as given, not copied, and are read again on every later filter
            // change; if either is null the lists are left as they were, yet the change event
            // still fires.
            this.setIDTreni=setIDTreni;
           this.setIDFamiglie=setIDFamiglie;
            calcolaFiltro();
            fireTableDataChanged();

    }


    /**
     * Selezione del tipo codice da usare e fare una fireTableDataChanged.
     * Il tipo di codice determina il tipo visualizzazione dei dati all'interno della jtable
     */
    public void setTipoCodice(IDatiTipoCodice tipoCodice){
        // Only the rendering changes; the filters compare ids, so the rows stay the same and no
        // recomputation is needed.
        this.tipoCodice = tipoCodice;
        fireTableDataChanged();

    }

    /**
     * Selezione del corridoio su cui filtrare treni e famiglie: un valore <= 0 vuol dire "Nessuna selezione corridoio".
     */
    public void selezionaCorridoio(int idCorridoioSelezionato) {
        // Values of 0 or below turn the corridor filter off.
        this.idCorridoioSelezionato = idCorridoioSelezionato;
        calcolaFiltro();
        fireTableDataChanged();
    }

   /**
     * Selezione della localita su cui filtrare treni e famiglie: un valore <= 0 vuol dire "Nessuna selezione localita".
     */
    public void selezionaStazione(int idLocalitaSelezionata) {
        this.idLocalitaSelezionata = idLocalitaSelezionata;
        calcolaFiltro();
        fireTableDataChanged();
    }
     /**
     * Selezione della collezione da usare.
     * Filtrare dei treni o famiglie
     */
    public void selezionaCollection(Set<Integer> collectionSelezionate) {
        // Guava's checkNotNull throws NullPointerException for null; an empty set means that no
        // collection filter is applied.
        Preconditions.checkNotNull(collectionSelezionate);
        this.collectionSelezionate = collectionSelezionate;
        calcolaFiltro();
        fireTableDataChanged();
    }


    /**
     * Calcola quali treni/famiglie visualizzare applicando a cascata i filtri
     * (giornata, corridoio, localita, collezione, categoria, gestore) ai set di treni e famiglie.
     */
    private void calcolaFiltro(){

        // Nothing is recomputed until setDati has supplied both source sets.
        if(setIDTreni==null || setIDFamiglie==null) {
            return;
        }
        // Filled in the family corridor step and reused by the train corridor step; both steps run
        // under the same idCorridoioSelezionato > 0 test, so it is non-null wherever the trains
        // read it.
        Set<Integer> setArchiCorridoio = null;



        /*
        ------------ Calcolo di tutte le famiglie in base ai filtri corridoio e giorno:  ------------
         */

        listaFamiglieFiltrate.clear();
        // A set removes duplicates while filtering; it is copied to the list and sorted at the
        // end.
        HashSet<Integer> tempFamiglieFiltrate = new HashSet();
        // With no day, the source is setIDFamiglie; with a day of 0 or more, the source is the
        // families of that day from the views, not setIDFamiglie; a negative day leaves the set
        // empty, so every later step keeps nothing.
        if(this.giornataSelezionata==null){
            tempFamiglieFiltrate.addAll(this.setIDFamiglie);
        }else if(this.giornataSelezionata>=0) {

            // A family is kept as soon as one of its trains passes circolaNellaGiornata for the
            // day; break skips the remaining trains of that family.
            if(consideraPartenze){
                //Se la famiglia ha almeno un treno che parte nella giornata selezionata, allora condizione soddisfatta:
                for (int idFam : interfacciaOrario.getViste().elencaFamiglieGiorno(this.giornataSelezionata) ) {
                    for(IDTreno idt : interfacciaOrario.getFamiglie().getTreniFamiglia(idFam)){
                        if(interfacciaOrario.getViste().circolaNellaGiornata(idt,this.giornataSelezionata,1)) {
                            tempFamiglieFiltrate.add(idFam);
                            break;
                        }
                    }
                }
            }else {
                tempFamiglieFiltrate.addAll(interfacciaOrario.getViste().elencaFamiglieGiorno(this.giornataSelezionata));
            }

        }
        // Both directions of each corridor edge go into the set, and a family is kept when any
        // edge of its route, or that edge's inverse, is in it. A corridor id missing from the map
        // is not caught here, so the exception reaches the caller of the setter.
        if(this.idCorridoioSelezionato>0){
            LinkedList<DatiCorridoioArco> ldca = interfacciaOrario.getInfrastruttura().mapCorridoi().get(this.idCorridoioSelezionato).getDatiCorridoioArchi();
            setArchiCorridoio = new HashSet();
            for(DatiCorridoioArco dca : ldca){
                setArchiCorridoio.add(dca.idArco);
                setArchiCorridoio.add(dca.idArcoInverso);
            }
            // Bisogna scorrere tutti gli archi corridoio e vedere se c'è.
            Iterator<Integer> iInt = tempFamiglieFiltrate.iterator();
            while(iInt.hasNext()) {
                int idF = iInt.next();
                boolean ok = false;
                LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idF);
                for(DatiFamigliaPercorsoLocalita dfpl : percorso) {
                    if(dfpl.datiFamigliaPercorsoArco!=null &&
                            (setArchiCorridoio.contains(dfpl.datiFamigliaPercorsoArco.idArco) || setArchiCorridoio.contains(dfpl.datiFamigliaPercorsoArco.idArcoInverso)))
                        ok = true;
                }
                if(!ok) iInt.remove();
            }
        }

        //Filtro per localita
        if(idLocalitaSelezionata>0) {
            // A family stays only when some point of its route is the selected locality.
            Iterator<Integer> iDFT = tempFamiglieFiltrate.iterator();
            while (iDFT.hasNext()) {
                /* Bisogna scorrere il percorso e vedere se c'è. */
                LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(iDFT.next());
                boolean esiste = false;
                for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                    if (dfpl.idLocalita == this.idLocalitaSelezionata)
                        esiste = true;
                }
                if (!esiste) iDFT.remove();
            }
        }

        // Families whose collection id is outside the selected set are removed.
        if(!this.collectionSelezionate.isEmpty()) {
            Iterator<Integer> iDFT = tempFamiglieFiltrate.iterator();
            while (iDFT.hasNext()) {
                /* Bisogna scorrere le famiglie e vedere se c'è la collezione. */
                int idColl = interfacciaOrario.getFamiglie().getCollezioneFamiglia(iDFT.next());
                if (!this.collectionSelezionate.contains(idColl))
                    iDFT.remove();
            }
        }

        // Families with no category are removed, as are those whose category differs from the
        // selected one.
        if (idClassificaSelezionata>0) {
            Iterator<Integer> iDFT = tempFamiglieFiltrate.iterator();
            while (iDFT.hasNext()) {
                /* Bisogna scorrere le famiglie e vedere se c'è la categoria. */


                Integer idClassifica = interfacciaOrario.getFamiglie().getCategoriaFamiglia(iDFT.next());
                if (idClassifica==null ||  !idClassifica.equals(this.idClassificaSelezionata) )
                    iDFT.remove();
            }
        }

        // Same rule for the manager: a family with a null manager never matches.
        if (this.idGestoreSelezionato>0) {
            Iterator<Integer> iDFT = tempFamiglieFiltrate.iterator();
            while (iDFT.hasNext()) {
                /* Bisogna scorrere le famiglie e vedere se c'è il gestore. */
                Integer idGestore = interfacciaOrario.getFamiglie().getGestoreFamiglia(iDFT.next());
                if (idGestore==null ||  !idGestore.equals(this.idGestoreSelezionato) )
                    iDFT.remove();
            }
        }

        /*
        ------------ Calcolo di tutti i treni in base ai filtri corridoio e giorno:  ------------
         */

        listaTreniFiltrati.clear();
        // Second pass, on trains, applying the same chain of filters as for families.
        HashSet<IDTreno> tempTreniFiltrati = new HashSet();

        // Without a day, inactive trains are hidden unless they are single trains; with a day the
        // source is the trains of that day from the views, and activity is not checked.
        if(this.giornataSelezionata==null){
            for(IDTreno idT : setIDTreni) {                                                                     //Caso della visualizzazione di tutti i treni.
                if (idT.isTrenoSingolo() || interfacciaOrario.getTreni().isTrenoAttivo(idT)) {      //Senza giornate, non devo prendere in considerazione le famiglie disattive
                    tempTreniFiltrati.add(idT);
                }

            }
        }else if(this.giornataSelezionata>=0){
            //Aggiungo a tempTreniFiltrati tutti i treni che circolano oppure partono in una determinata Giornata:
            if(consideraPartenze){
                // Only trains that pass circolaNellaGiornata for the selected day are kept.
                for (IDTreno idt : interfacciaOrario.getViste().elencaTreniGiorno(this.giornataSelezionata) ) {     //segnaliamo tutti i treni che passano in quella giornata
                    if(interfacciaOrario.getViste().circolaNellaGiornata(idt,this.giornataSelezionata,1)){
                        tempTreniFiltrati.add(idt);
                    }
                }
            }else {
                tempTreniFiltrati.addAll(interfacciaOrario.getViste().elencaTreniGiorno(this.giornataSelezionata));
            }
        }

         // Unlike the family step, only the forward edge id is compared, and a train whose route
         // is null is kept because removal happens only inside the non-null branch.
         if(this.idCorridoioSelezionato>0){
             Iterator<IDTreno> iT = tempTreniFiltrati.iterator();
             while(iT.hasNext()) {
                 IDTreno idT = iT.next();
                 boolean ok = false;                                    //Comincio con falso, perche' devo scoprire almeno un arco
                 LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idT);
                 if(percorso!=null){
                     for(DatiPercorsoLocalita dpl : percorso) {
                         if(dpl.datiPercorsoArco!=null && setArchiCorridoio.contains(dpl.datiPercorsoArco.idArco))
                             ok = true;
                     }
                     if(!ok) iT.remove();
                 }
             }
         }


        //Filtro per localita
        if(this.idLocalitaSelezionata>0) {
            // Same rule as for families, but a train with a null route is kept.
            Iterator<IDTreno> iDT = tempTreniFiltrati.iterator();
            while (iDT.hasNext()) {

                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(iDT.next());
                if(percorso!=null) {
                    boolean esiste = false;
                    for (DatiPercorsoLocalita dpl : percorso) {
                        if (dpl.idLocalita == this.idLocalitaSelezionata)
                            esiste = true;
                    }
                    if (!esiste) iDT.remove();
                }
            }
        }
        
        // The collection id is unboxed to int, so a null collection id throws here.
        if(!this.collectionSelezionate.isEmpty()) {
            Iterator<IDTreno> iDT = tempTreniFiltrati.iterator();
            while (iDT.hasNext()) {
// Bisogna scorrere i treni e vedere se c'è la collezione. 
                int idColl = interfacciaOrario.getTreni().getCollezioneTreno(iDT.next());
                if (!this.collectionSelezionate.contains(idColl))
                    iDT.remove();
            }
        }

        // Only category ids above 0 filter the trains.
        if (idClassificaSelezionata>0) {
            Iterator<IDTreno> iDT = tempTreniFiltrati.iterator();
            while (iDT.hasNext()) {
/* Bisogna scorrere i treni e vedere se c'è la categoria. */
                Integer idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(iDT.next());
                // A null category always differs from the selected id and is removed.
                if ( idClassifica==null || !idClassifica.equals(this.idClassificaSelezionata) )
                    iDT.remove();
            }
        }

        // A null manager never matches a selected manager, so such trains are removed.
        if (this.idGestoreSelezionato>0) {
            Iterator<IDTreno> iDT = tempTreniFiltrati.iterator();
            while (iDT.hasNext()) {
                /* Bisogna scorrere i treni e vedere se c'è il gestore*/
                Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(iDT.next());
                if (idGestore==null ||  !idGestore.equals(this.idGestoreSelezionato) )
                    iDT.remove();
            }
         }

        // ora riempio liste filtrate...
        tempFamiglieFiltrate.remove(null);
        // Null ids that may come from the source sets or from the day views were dropped just
        // above, so every row maps to a real id.
        listaFamiglieFiltrate.addAll(tempFamiglieFiltrate);
        tempTreniFiltrati.remove(null);
        listaTreniFiltrati.addAll(tempTreniFiltrati);

        // Rows are in natural id order; row indexes used by getValueAt, getIndiceTreno and
        // getIndiceFamiglia are positions in these sorted lists, and a JTable RowSorter only
        // reorders the view.
        Collections.sort(listaFamiglieFiltrate);
        Collections.sort(listaTreniFiltrati);

    }

      /**
       * The selection is read from jTable rather than from the event, and every notification is
       * handled, including those marked as adjusting. Selected family rows are expanded into their
       * trains, edges are gathered only below the train limit, both events fire, and the set is
       * stored last.
       */
      @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ora vado a generare un evento SELEZIONE
        HashSet<Integer> selectedEdges = new HashSet();
        HashSet<IDTreno> selectedTrains = new HashSet();

        int[] selectedRows = this.jTable.getSelectedRows();
        RowSorter<? extends TableModel> rowSorter = this.jTable.getRowSorter();


        for(int x=0; x < selectedRows.length; x++) {
            // View rows are converted to model rows so that sorting in the JTable does not select
            // the wrong train or family.
            int row, r = selectedRows[x];
            if (rowSorter == null) {
                row = r;
            } else {
                row = rowSorter.convertRowIndexToModel(r);
            }
            if(visualizzaTreni) {
                IDTreno idTreno = this.listaTreniFiltrati.get(row);
                selectedTrains.add(idTreno);

            }else {

                // A family row contributes all of its trains, so a single family can push the
                // selection over TRAINS_SELECTION_LIMIT.
                Integer idFamiglia = this.listaFamiglieFiltrate.get(row);
                //Io mi vorrei salvare gli idTreno delle famiglie selezionate:
                if (idFamiglia != null) {
                    Set<IDTreno> treniFamiglia = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia);
                    selectedTrains.addAll(treniFamiglia);
                }
            }

        }

        if(selectedTrains.size()<TRAINS_SELECTION_LIMIT) {
            // A questo punto, trovo gli archi dei treni selezionati
            boolean blocca = false;
            Iterator<IDTreno> iterator = selectedTrains.iterator();
            // The stop flag is tested only here, between trains, so the current route is always
            // finished.
            while (iterator.hasNext() && !blocca) {
                IDTreno idTreno = iterator.next();

                LinkedList<DatiPercorsoLocalita> percorso = this.interfacciaOrario.getTreni().getPercorso(idTreno);
                if (percorso != null) {
                    for (DatiPercorsoLocalita dpl : percorso) {
                        if (dpl.datiPercorsoArco != null) {
                            // Only forward edge ids are collected; inverse ids are not added.
                            selectedEdges.add(dpl.datiPercorsoArco.idArco);
                            if (selectedEdges.size() > EDGES_SELECTION_LIMIT) {//Guardo direttamente la size di Edges intanto
                                blocca = true;
                            }
                        }
                    }
                }
            }
        }
        // The flag is cleared while the two events run, so selection changes made by their
        // handlers, which call back into valueChanged, do not fire events again; edge selection is
        // always published before train selection.
        if(possoGenerareEventiDiSelezioneTreni()) {
            this.setPossoGenerareEventiDiSelezioneTreni(false);
            //Generiamo gli eventi di selezione archi e treni
            this.trenoBase.trenoMain.callEvent(SelezioneArcoEvent.class, selectedEdges);
            this.trenoBase.trenoMain.callEvent(SelezioneTrenoEvent.class, selectedTrains);
            this.setPossoGenerareEventiDiSelezioneTreni(true);
        }
        // Stored after the events, so handlers that call getTreniSelezionati during them still see
        // the previous selection.
        treniSelezionati = selectedTrains;
    }

    protected Set<IDTreno> getTreniSelezionati(){
        return treniSelezionati;
    }


    /**Cerchiamo la riga migliore che corrisponda alla keyword della ricerca, priorità: nome completo, inizio della stringa, contenuta come sottostringa.*/
    protected int getRigaCorrispondente(String s) {
        //Numero1: Il nome esatto
        s = s.toLowerCase();
        // Three passes in order of strength: exact match, prefix, then substring, all in lower
        // case; within a pass the first row in model order wins. Trains match any number in their
        // number-change list, families match their description. Example: searching "12" over
        // "3120", "1234" finds "1234" by prefix; -1 means no row matched.
        for (int row = 0; row < getRowCount(); row++) {
            if(visualizzaTreni) {
                IDTreno idTreno = this.listaTreniFiltrati.get(row);
                for (DatiCambioNumero dcn : this.interfacciaOrario.getTreni().getCambiNumero(idTreno)) {
                    if (dcn.numero!=null && dcn.numero.toLowerCase().equals(s)) {
                        return row;
                    }
                }
            } else if (getValueAtFamiglie(row, 1).toString().toLowerCase().equals(s)) {
                return row;
            }
        }
        //Numero2: Il nome inizia con questa stringa
        for (int row = 0; row < getRowCount(); row++) {
            if(visualizzaTreni){
                IDTreno idTreno = this.listaTreniFiltrati.get(row);
                for (DatiCambioNumero dcn : this.interfacciaOrario.getTreni().getCambiNumero(idTreno)) {
                    if ( dcn.numero!=null && dcn.numero.toLowerCase().startsWith(s)) {
                        return row;
                    }
                }
            }else if (getValueAtFamiglie(row, 1).toString().toLowerCase().startsWith(s)) {
                return row;
            }
        }
        //Numero3: Il nome contiene questa stringa come sottostringa
        for (int row = 0; row < getRowCount(); row++) {
            if(visualizzaTreni){
                IDTreno idTreno = this.listaTreniFiltrati.get(row);
                for (DatiCambioNumero dcn : this.interfacciaOrario.getTreni().getCambiNumero(idTreno)) {
                    if (dcn.numero!=null && dcn.numero.toLowerCase().contains(s)) {
                        return row;
                    }
                }
            }else if (getValueAtFamiglie(row, 1).toString().toLowerCase().contains(s)) {
                return row;
            }
        }
        return -1;
    }


    /**
     * Package-private; values above 0 activate the category filter on both trains and families.
     */
    void selezionaCategoria(int idCategoriaSelezionata) {
        this.idClassificaSelezionata = idCategoriaSelezionata;
        calcolaFiltro();
        fireTableDataChanged();
    }

    /**
     * Package-private; values above 0 activate the manager filter on both trains and families.
     */
    void selezionaGestore(int idGestoreSelezionato) {
        this.idGestoreSelezionato = idGestoreSelezionato;
        calcolaFiltro();
        fireTableDataChanged();
    }

    /**
     * Informa il tableModel della giornata attualmente selezionata, perche' deve sistemarsi per visualizzare solo i treni della giornata.
     * @param giornata numero della giornata; null significa nessun filtro per giornata.
     * @param consideraPartenze se i treni selezionati devono partire da quella giornata oppure possono circolare (anche da gg precedenti).
     */
    void selezionaGiornata(Integer giornata, boolean consideraPartenze) {
        // Both values are set before recomputing, because calcolaFiltro reads the day and the
        // departures flag together.
        this.giornataSelezionata=giornata;
        this.consideraPartenze=consideraPartenze;
        calcolaFiltro();
        fireTableDataChanged();
    }

    int getIndiceTreno(IDTreno idTreno) {
        // Returns the model row of the train in the current filtered list, or -1 when a filter has
        // hidden it.
        return listaTreniFiltrati.indexOf(idTreno);
    }

    int getIndiceFamiglia(Integer idFamiglia) {
        // Returns the model row of the family in the current filtered list, or -1 when it is
        // filtered out.
        return listaFamiglieFiltrate.indexOf(idFamiglia);
    }

    /**
     * Treni che sono in modifica in remoto.
     */
    private Set<IDTreno> treniInModificaRemota;
    /**
     * Famiglie che sono in modifica in remoto.
     */
    private Set<Integer> famiglieInModificaRemota;

    /**
     * Rilegge i treni in modifica remota e aggiorna la tabella.
     */
    protected void refreshTreniInModificaRemota() {
        // Rows do not change, only the column 0 icons, but the full data-changed event makes the
        // table repaint them.
        this.treniInModificaRemota = this.interfacciaOrario.getTreniInModificaRemota();
        fireTableDataChanged();
    }

    /**
     * Rilegge le famiglie in modifica remota e aggiorna la tabella.
     */
    protected void refreshFamiglieInModificaRemota() {
        // Same as the train refresh, for the family icons in column 0.
        this.famiglieInModificaRemota = this.interfacciaOrario.getFamiglieInModificaRemota();
        fireTableDataChanged();
    }

    /**
     * Depth-first walk of the parsed comment: every "p" element found, not just the first, is
     * handed to cercaPrimoContent, which appends the first text in full and later text only as a
     * marker. Any exception is printed and swallowed, leaving whatever text was already collected.
     */
    private void cercaPrimoParagrafo(Element root, StringBuilder ret) {
        try {
            int count = root.getElementCount();
            for (int i = 0; i < count; i++) {
                Element child = root.getElement(i);
                if (child != null) {
                    if (child.getName().equalsIgnoreCase("p")) {
                        cercaPrimoContent(child, ret);
                    } else {
                        cercaPrimoParagrafo(child, ret);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void cercaPrimoContent(Element root, StringBuilder ret) throws BadLocationException {
        int count = root.getElementCount();
        for (int i = 0; i < count; i++) {
            Element child = root.getElement(i);
            if (child != null) {
                if (child.getName().equalsIgnoreCase("content")) {
                    // The text of a content run is read from the document by its start and end
                    // offsets.
                    String s = child.getDocument().getText(child.getStartOffset(), child.getEndOffset() - child.getStartOffset());
                    // The first run is kept trimmed; a run that is only whitespace leaves the
                    // buffer empty, so the next run becomes the text. Example: paragraphs "Hello"
                    // and "World" give "Hello [...]".
                    if (ret.length() == 0) {
                        ret.append(s.trim());
                    } else {
                        // The marker is appended once at most, since a buffer already ending with
                        // it is left alone.
                        if (!s.trim().isEmpty() && !ret.toString().endsWith("[...]")) {
                            ret.append(" [...]");
                        }
                    }
                } else {
                    cercaPrimoContent(child, ret);
                }
            }
        }
    }

    @Override
    public Color getCustomBackgroundColor(int row, int col) {
        // Colors only the RTC column: OUTDATED gives orange, UNCALCULATED a darker yellow, and
        // every other state null. The row must be a model index, and family trains take the
        // family's state so the color matches the text of column 19.
        if(!this.visualizzaTreni && col==20){
            Integer idFamiglia = this.listaFamiglieFiltrate.get(row);
            RTCState state = this.getRTCState(idFamiglia);
            if(state == RTCState.OUTDATED) return new Color(255,102,0);
            else if(state == RTCState.UNCALCULATED) return Color.YELLOW.darker();
        }else if(this.visualizzaTreni && col==19){
            IDTreno idTreno = this.listaTreniFiltrati.get(row);
            RTCState state = this.getRTCState(idTreno);
            if(!idTreno.isTrenoSingolo()) state = this.getRTCState(idTreno.getIDFamiglia());
            if(state == RTCState.OUTDATED) return new Color(255,102,0);
            else if(state == RTCState.UNCALCULATED) return Color.YELLOW.darker();
        }
        return null;
    }

    @Override
    public Color getCustomForegroundColor(int row, int col) {
        // No cell gets a custom text color.
        return null;
    }
}
