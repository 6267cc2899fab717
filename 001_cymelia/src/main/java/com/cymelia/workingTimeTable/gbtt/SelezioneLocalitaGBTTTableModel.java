/*
 * Swing table model listing the stations of one or more corridors, one row per station, with
 * per-row boolean flags (row selection, requested, secondary, arrival, departure, border). A
 * leading select-all row sits above them, and an edit there overwrites a whole column.
 * addCorridoio appends a row for each arc's origin and one for the corridor's final destination.
 * Several structures keyed by row index (mapLoc, mapArco, mapArcoInv, the filter lists and the
 * secondary-station map) must stay aligned through every insert, delete and move. Secondary
 * stations are extra rows holding null in mapLoc, and the corridor boundary helpers find each
 * corridor's rows by walking back from the last row past those null rows. The flags are read back
 * as locality sets, as trains per station through getTreniStazioni, and as cumulative
 * arrival/departure counts at boundaries.
 */
package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.workingTimeTable.StazioneSecondaria;
import com.cymelia.workingTimeTable.WTTSaveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.table.DefaultTableModel;

/**
 * Questa classe gestisce i dati locali dei singoli arrivi/partenze della
 * GBTT: dati associati alla singola stazione all'interno di un corridoio.
 */
public class SelezioneLocalitaGBTTTableModel extends DefaultTableModel {

	/**
	 * Localized texts for the column headers and the select-all row label.
	 */
	private ResourceBundle testi;

	/**
	 * Source of locality names, the train list, train routes and running-day checks.
	 */
	private InterfacciaOrario io;

	/**
	 * Corridor index to its arc list, with keys kept contiguous from 0 in display order; a
	 * corridor with n arcs owns n+1 primary rows.
	 */
	private Map<Integer, List<DatiCorridoioArco>> mapDatiArchiCorridoi;

	/**
	 * Row index (select-all row excluded) to the secondary station shown there; those rows hold
	 * null in mapLoc, mapArco and mapArcoInv.
	 */
	private Map<Integer, StazioneSecondaria> mapStazioniSecondarie;

	/**
	 * Locality data merged from every added corridor, used for the descriptions of primary rows.
	 */
	private Map<Integer, DatiLocalita> mapLocalita;

	/**
	 * Selects which entry of DatiLocalita.mappaDescrizioni, and which infrastructure name, is
	 * displayed.
	 */
	private int idTipoCodice;

	/**
	 * Row index to locality id, with keys contiguous from 0; a null value marks a secondary row.
	 */
	private Map<Integer, Integer> mapLoc;

	/**
	 * Row index to the arc leaving that row's locality in corridor direction; null on each
	 * corridor's final row and on secondary rows.
	 */
	private Map<Integer, Integer> mapArco;
	
	/**
	 * Same layout as mapArco, holding each arc's inverse arc.
	 */
	private Map<Integer, Integer> mapArcoInv;

	/**
	 * Filter name to one flag per row, indexed like mapLoc; every list must stay as long as
	 * mapLoc.
	 */
	private Map<String, List<Boolean>> stationFilters;

	private String descrizioneRigaIniziale = "";

	/**
	 * Checkbox states of the select-all row, one per filter key used by the columns;
	 * getColumnClass also reads its values.
	 */
	private Map<String, Boolean> rigaIniziale;

	/**
	 * Supplies the train filters checked in getTreni.
	 */
	private GBTT gbtt;

	private boolean visualizzaSecondarie;
	

	public SelezioneLocalitaGBTTTableModel(ResourceBundle testi, InterfacciaOrario io, GBTT gbtt){
		this.testi = testi;
		this.io = io;
		this.gbtt = gbtt;
		
		visualizzaSecondarie = true;
		
		initializeSets();
	}

	/**
	 * Resets every structure to an empty table; the constructor and azzera call it. On the
	 * select-all row only "row" starts checked.
	 */
	private void initializeSets(){
		mapLoc = new TreeMap<Integer, Integer>();
		mapArco = new TreeMap<Integer, Integer>();
		mapArcoInv = new TreeMap<Integer, Integer>();
		
		descrizioneRigaIniziale = testi.getString("SelezioneLocalitaCorridoioTM.selezionaTutto");
		
		rigaIniziale = new HashMap<String, Boolean>();
		rigaIniziale.put("row", true);
		
		rigaIniziale.put("req", false);
		rigaIniziale.put("sec", false);

		rigaIniziale.put("arr", false);
		rigaIniziale.put("dep", false);

		rigaIniziale.put("border", false);
		
		stationFilters = new HashMap<String, List<Boolean>>();
		// One empty flag list per filter name from WTTSaveData; addCorridoio also appends to
		// "line", "marg" and "plat", so those names must be among them.
		for (String filtro : WTTSaveData.getListFiltri()) {
			stationFilters.put(filtro, new LinkedList<Boolean>());
		}
		
		mapDatiArchiCorridoi = new TreeMap<Integer, List<DatiCorridoioArco>>();
		mapStazioniSecondarie = new TreeMap<Integer, StazioneSecondaria>();
		mapLocalita = new HashMap<Integer, DatiLocalita>();
	}



	//**************************************************
	//sovrascrittura dei metodi della tableModel
	//**************************************************

	@Override
	public int getRowCount() {
		// Adds one row for the select-all row at index 0. mapLoc is still null while the
		// DefaultTableModel constructor runs, because that constructor calls getRowCount before
		// this class's fields are assigned.
		return (mapLoc == null ? 0 : mapLoc.size()+1);
	}

	@Override
	public int getColumnCount() {
		// Seven columns when the secondary column is shown. When it is hidden, the methods below
		// shift every visible column index from 2 up by one, so each remaining column keeps its
		// logical meaning.
		return 6 + (visualizzaSecondarie ? 1 : 0);
	}


	public Collection<Integer> getLocalitaAttiveSelezionate() {
		return this.getLocalitaFiltroSelezionate("row");
	}

	public Collection<Integer> getLocalitaArrivoSelezionate() {
		return this.getLocalitaFiltroSelezionate("arr");
	}

	public Collection<Integer> getLocalitaPartenzaSelezionate() {
		return this.getLocalitaFiltroSelezionate("dep");
	}

	public Collection<Integer> getLocalitaSecondarieSelezionate(){
		return this.getLocalitaFiltroSelezionate("sec");
	}
	
	public Collection<Integer> getLocalitaRichiesteSelezionate(){
		return this.getLocalitaFiltroSelezionate("req");
	}
	
	public Collection<Integer> getLocalitaBordoSelezionate() {
		return this.getLocalitaFiltroSelezionate("border");
	}
	
	
	/**
	 * Collects into a set the locality id of each row whose flag is true, so a locality on several
	 * rows appears once; a flagged secondary row adds null.
	 */
	private Collection<Integer> getLocalitaFiltroSelezionate(String filtro){
		Collection<Integer> res = new HashSet<Integer>();

		for (int i = 0; i < mapLoc.size(); i++) {
			if (stationFilters.get(filtro).get(i)){
				res.add(mapLoc.get(i));
			}
		}

		return res;
	}
	
	/**
	 * Locality ids in row order, since mapLoc is a TreeMap; secondary rows contribute null.
	 */
	public List<Integer> getListLocalita(){
		return new LinkedList<Integer>(mapLoc.values());
	}

	
	public void setLocalitaAttiveSelezionate(Collection<Integer> c){
		this.setLocalitaFiltroSelezionate("row", c);
	}
	
	public void setLocalitaArrivoSelezionate(Collection<Integer> c){
		this.setLocalitaFiltroSelezionate("arr", c);
	}
	
	public void setLocalitaPartenzaSelezionate(Collection<Integer> c){
		this.setLocalitaFiltroSelezionate("dep", c);
	}
	
	public void setLocalitaSecondarieSelezionate(Collection<Integer> c){
		this.setLocalitaFiltroSelezionate("sec", c);
	}
	
	public void setLocalitaRichiesteSelezionate(Collection<Integer> c){
		this.setLocalitaFiltroSelezionate("req", c);
	}

	public void setLocalitaBordoSelezionate(Collection<Integer> c){
		this.setLocalitaFiltroSelezionate("border", c);
	}

	/**
	 * Sets each row's flag to whether its locality is in c, so every row of a repeated locality
	 * gets the same value and rows not in c are cleared.
	 */
	private void setLocalitaFiltroSelezionate(String filtro, Collection<Integer> c){
		for (int i = 0; i < mapLoc.size(); i++) {
			stationFilters.get(filtro).set(i, c.contains(mapLoc.get(i)));
		}
	}


	public Object getValueAt(int row, int col) {
		// With the secondary column hidden, visible column 2 maps to logical column 3, the
		// description.
		String colDesc = "";
		if (!visualizzaSecondarie && col >= 2 )
			col++;
		
		// Column 3 has no filter key, so colDesc stays empty for it.
		switch (col){

		case 0:
			colDesc = "row";
			break;
		case 1:
			colDesc = "req";
			break;
		case 2:
			colDesc = "sec";
			break;
		case 4:
			colDesc = "arr";
			break;
		case 5:
			colDesc = "dep";
			break;
		case 6:
			colDesc = "border";
			break;
		default:
			break;
		}

		//riga di selezione rapida
		if (row == 0){
			// On the select-all row, the description column shows the label and the other columns
			// show the template flags.
			if (col == 3)
				return descrizioneRigaIniziale;

			else if(col >= 0 && col <= getColumnCount())
				return rigaIniziale.get(colDesc);

			else
				return null;
		}
		else 
			row--;

		//riga generica
		//descrizione stazione
		if (col == 3){

			// From here on, row is a model index; a null locality means the row is a secondary
			// station.
			Integer idLoc = mapLoc.get(row);

			String s = "";

			boolean sec = false;

			if (idLoc == null){
				if (!mapStazioniSecondarie.containsKey(row))
					return null;

				StazioneSecondaria ss = mapStazioniSecondarie.get(row);

				if (ss == null)
					return null;

				idLoc = ss.idLocalita;

				// Secondary rows take their name from the infrastructure, and primary rows take it
				// from the corridor's locality data.
				s = io.getInfrastruttura().getNomeLocalita(idLoc, idTipoCodice);
				sec = true;
			}
			else{
				DatiLocalita dl = mapLocalita.get(idLoc);
				s = dl.mappaDescrizioni.get(idTipoCodice);
			}

			if (s == null)
				return "";

			// Secondary names are shown in red behind an arrow, using Swing's HTML label
			// rendering.
			if (sec)
				s = "<html><font color=#FF0000> -> "+s+"</font></html>";


			return s;
		}
		else{
			//filtri sulle stazioni
			if (col == 0 ||
					col == 1 ||
					col == 4 ||
					col == 5 ||
					col == 6){
				return stationFilters.get(colDesc).get(row);
			}
			//filtro secondaria
			else if (col == 2){
				// Secondary rows always appear checked in the secondary column, whatever flag is
				// stored for them.
				if (mapLoc.get(row) != null){
					return stationFilters.get(colDesc).get(row);
				}
				else {//sono attive di default le stazioni secondarie
					return Boolean.TRUE;
				}
			}
			else{
				return "error";
			}
		}
	}


	@SuppressWarnings("rawtypes")
	public Class getColumnClass(int c) {
		// The class comes from the select-all row: Boolean for flag columns, so they render as
		// checkboxes, and String for the description; row 0 must therefore return non-null for
		// every shown column.
		Object o = getValueAt(0, c);
		return o.getClass();
	}


	public boolean isCellEditable(int row, int col) {

		if (!visualizzaSecondarie && col >= 2 )
			col++;
		
		if (col == 1){
			// mapLoc also has a key for each secondary row (with a null value), so any existing
			// row passes this check.
			if (mapLoc.containsKey(row-1) || row == 0)
				return true;
			else{
				return false;
			}
		}
		else{
			if ( col == 3)
				return false;
		}
		// Every flag column is editable on every row; only the description is read-only.
		return true;
	}


	public void setValueAt(Object o, int row, int col) {
		String colDesc = "";
		
		if (!visualizzaSecondarie && col >= 2 )
			col++;
		
		switch (col){

		case 0:
			colDesc = "row";
			break;
		case 1:
			colDesc = "req";
			break;
		case 2:
			colDesc = "sec";
			break;
		case 3:
			return;
		case 4:
			colDesc = "arr";
			break;
		case 5:
			colDesc = "dep";
			break;
		case 6:
			colDesc = "border";
			break;
		default:
			return;
		}

		//riga di selezione rapida
		if (row == 0){

			if (col == 3){
				this.descrizioneRigaIniziale = (String) o;
				this.fireTableDataChanged();
			}
			else {
				// Editing the select-all row stores the new template value and overwrites every
				// flag in that column with it, keeping the list length.
				rigaIniziale.put(colDesc, (Boolean) o);

				int size = stationFilters.get(colDesc).size();

				stationFilters.get(colDesc).clear();
				for (int i = 0; i < size; i++) {
					stationFilters.get(colDesc).add((Boolean) o);
				}

				this.fireTableDataChanged();
			}

		}
		//riga generica
		else{
			//descrizione stazione --> non dovrebbe essere editabile
			if (o == null)
				return;

			//filtri sulle stazioni
			boolean b = Boolean.parseBoolean(o.toString());
			// The value is converted through its string form, so only Boolean true or the text
			// "true" in any case sets the flag; row - 1 skips the select-all row.
			stationFilters.get(colDesc).set(row-1, b);

		}
	}



	//**************************************************
	//gestione dati multiCorridoio
	//**************************************************


	public void addCorridoio(List<DatiCorridoioArco> listDatiCorridoio, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi){
		// The new corridor takes the next index, which equals the current count only while keys
		// stay contiguous from 0.
		mapDatiArchiCorridoi.put(mapDatiArchiCorridoi.size(), listDatiCorridoio);

		this.mapLocalita.putAll(mapLocalita);

		DatiArco da;

		for (Iterator<DatiCorridoioArco> iDCA = listDatiCorridoio.iterator(); iDCA.hasNext();) {
			DatiCorridoioArco dca = iDCA.next();			
			// mapArchi must hold an entry for every dca.idArco, since da is dereferenced on the
			// next line.
			da = mapArchi.get(dca.idArco);
			
			// Each arc adds a row for its origin at the current size, so rows append at the end,
			// with the arc and its inverse under the same index. Example: arcs A-B, B-C and C-D
			// add rows A, B and C here, and D below.
			mapLoc.put(mapLoc.keySet().size(), da.idLocalitaProvenienza);
			mapArco.put(mapArco.keySet().size(), da.idArco);
			mapArcoInv.put(mapArcoInv.keySet().size(), dca.idArcoInverso);

			// New rows start checked for row, arrival and departure, and unchecked for every other
			// flag.
			stationFilters.get("row").add(true);
			//posso far selezionare tutte le ATTIVE (tanto qua sopra ho messo per default partenza e arrivo)
			stationFilters.get("arr").add(true);
			stationFilters.get("dep").add(true);

			stationFilters.get("sec").add(false);
			stationFilters.get("req").add(false);
			
			stationFilters.get("line").add(false);
			stationFilters.get("marg").add(false);
			stationFilters.get("plat").add(false);
			
			stationFilters.get("border").add(false);
			
			//ultima stazione del corridoio se è l'ultimo arco
			if (!iDCA.hasNext()){
				// After the last arc, its destination gets a closing row with no outgoing arc;
				// getArco turns the nulls stored here into -1.
				mapLoc.put(mapLoc.keySet().size(), da.idLocalitaDestinazione);
				mapArco.put(mapArco.keySet().size(), null);
				mapArcoInv.put(mapArcoInv.keySet().size(), null);

				stationFilters.get("row").add(true);
				
				stationFilters.get("arr").add(true);
				stationFilters.get("dep").add(true);
				
				stationFilters.get("sec").add(false);
				stationFilters.get("req").add(false);
				
				stationFilters.get("line").add(false);
				stationFilters.get("marg").add(false);
				stationFilters.get("plat").add(false);
				
				stationFilters.get("border").add(false);

			}

		}

		this.fireTableDataChanged();
	}
	

	public void removeUltimoCorridoio(){
		if (mapDatiArchiCorridoi.isEmpty())
			return;

		// The row count assumes no secondary stations inside the last corridor. It removes arcs+1
		// rows from the tail, or none when it has no arcs, taking one entry from each parallel
		// structure per row.
		int nArchi = mapDatiArchiCorridoi.get(mapDatiArchiCorridoi.size()-1).size();
		int nLoc = nArchi > 0 ? nArchi + 1 : 0;

		if (mapDatiArchiCorridoi.size() > 0)
			mapDatiArchiCorridoi.remove(mapDatiArchiCorridoi.size()-1);

		for (int i = 0; i < nLoc; i++) {
			mapLoc.remove(mapLoc.size()-1);
			mapArco.remove(mapArco.size()-1);
			mapArcoInv.remove(mapArcoInv.size()-1);
			
			for (String key : stationFilters.keySet()) {
				// Rows come off the tail, which keeps keys contiguous; on these lists remove(int)
				// drops by position, while the map removals above autobox the index as a key.
				stationFilters.get(key).remove(stationFilters.get(key).size()-1);
			}
		}

		this.fireTableDataChanged();
	}



	//**************************************************
	//altri metodi
	//**************************************************



	public void setTipoCodice(int idTipoCodice){
		this.idTipoCodice = idTipoCodice;
		// Fires a change so the descriptions re-render with the new code type.
		this.fireTableDataChanged();
	}



	/**
	 * Indices in these accessors are model rows, without the select-all row.
	 */
	public boolean isSelectedRiga(int i){
		return stationFilters.get("row").get(i);
	}

	public boolean isSelectedArrivo(int i){
		return stationFilters.get("arr").get(i);
	}

	public boolean isSelectedPartenza(int i){
		return stationFilters.get("dep").get(i);
	}

	public boolean isSelectedSecondaria(int i){
		return stationFilters.get("sec").get(i);
	}
	
	public boolean isSelectedRequested(int i){
		return stationFilters.get("req").get(i);
	}


	/**
	 * Needs a primary row, because the null stored for a secondary row cannot unbox to int.
	 */
	public int getIdLocalita(int i){
		return mapLoc.get(i);
	}

	/**
	 * The secondary station shown at row i (select-all row excluded), null on a corridor row.
	 */
	StazioneSecondaria getStazioneSecondaria(int i){
		return mapStazioniSecondarie.get(i);
	}

	public int getArco(int i){
		// Returns -1 outside the table and for rows with no arc, that is a corridor's final row or
		// a secondary row.
		if (i < 0 || i >= mapArco.size())
			return -1;
		return (mapArco.get(i)== null ? -1 : mapArco.get(i));
	}

	public int getArcoInv(int i){
		if (i < 0 || i >= mapArcoInv.size())
			return -1;
		return (mapArcoInv.get(i)== null ? -1 : mapArcoInv.get(i));
	}

	/**
	 * Returns the live map, not a copy, so callers see later row changes.
	 */
	public Map<Integer, Integer> getMapArchiDiretti(){
		return mapArco;
	}	

	public Map<Integer, Integer> getMapArchiInversi(){
		return mapArcoInv;
	}	

	public String getColumnName(int col) {

		if (!visualizzaSecondarie && col >= 2 )
			col++;
		
		switch (col){

		case 0:
			return testi.getString("WorkingTimeTable.selezioneRiga");

		case 1:
			return testi.getString("WorkingTimeTable.richiesta");
			
		case 2:
			return testi.getString("WorkingTimeTable.secondaria");

		case 3:
			return testi.getString("WorkingTimeTable.localita");


		case 4:
			return testi.getString("WorkingTimeTable.arrivo");
		case 5:
			return testi.getString("WorkingTimeTable.partenza");

		case 6:
			return testi.getString("GBTT.bordo");
			
		default:
			return "error";
		}
	}


	private void setFiltroRiga(int row, String filtro, boolean b) {
		// Out-of-range model rows are ignored.
		if (row >= mapLoc.size() || row < 0)
			return;
		stationFilters.get(filtro).set(row, b);

	}
	
	
	/**
	 * Azzera completamente la Table
	 */
	void azzera() {
		// Clears corridors, rows and filters, and re-reads the select-all label.
		initializeSets();
		this.fireTableDataChanged();
	}


	//serve per passare da rowSorter (selectedRows) al modello
	void selezionaRighe(int[] selectedRows) {
		selezionaRighe(selectedRows, true);
		this.fireTableDataChanged();
	}

	//serve per passare da rowSorter (selectedRows) al modello
	void deselezionaRighe(int[] selectedRows) {
		selezionaRighe(selectedRows, false);
		this.fireTableDataChanged();
	}

	private void selezionaRighe(int[] selectedRows, boolean b) {
		for (int i = 0; i < selectedRows.length; i++) {
			// Row 0 is the select-all row and has no flag entry; other rows move down by one to
			// become model indices.
			if (selectedRows[i] == 0)
				continue;

			int riga = selectedRows[i] - 1;

			setFiltroRiga(riga, "row", b);
		}
	}




	/**
	 * Ritorna la Mappa di associazioni tra Stazione e Treni ad essa associati (partenze e/o arrivi).
	 * @param giornata: numero di giornata
	 * @param diretto: true se analizzo archi diretti, false altrimenti
	 */
	public Map<Integer, List<IDTreno>> getTreniStazioni(Integer giornata, boolean diretto) {
		// iLoc advances one row per corridor position without checking mapLoc for secondary rows.
		// A corridor with n arcs yields positions 0..n, and position k takes departures from arc k
		// and arrivals from arc k-1, with -1 where no such arc exists. Example with arcs a0 and
		// a1: row 0 gets trains on a0, row 1 trains on a1 or a0, and row 2 trains on a1.
		Map<Integer, List<IDTreno>> mapTreniStazioni = new HashMap<Integer, List<IDTreno>>();
		
		int iLoc = 0;
		//ciclo sui dati di Corridoio
		for (int iCorr : mapDatiArchiCorridoi.keySet()) {
			for (int iArco = 0; iArco <= mapDatiArchiCorridoi.get(iCorr).size(); iArco++) {
				Integer arcoPartenze = (iArco == mapDatiArchiCorridoi.get(iCorr).size() ? -1 : (diretto ? mapDatiArchiCorridoi.get(iCorr).get(iArco).idArco : mapDatiArchiCorridoi.get(iCorr).get(iArco).idArcoInverso));
				Integer arcoArrivi = (iArco == 0 ? -1 : (diretto ? mapDatiArchiCorridoi.get(iCorr).get(iArco-1).idArco : mapDatiArchiCorridoi.get(iCorr).get(iArco-1).idArcoInverso));

				if (!mapTreniStazioni.containsKey(mapLoc.get(iLoc))){
					mapTreniStazioni.put(mapLoc.get(iLoc), new LinkedList<IDTreno>());
				}
					
				// A locality found at several positions collects the trains of every occurrence in
				// one list, so a train can appear more than once.
				mapTreniStazioni.get(mapLoc.get(iLoc)).addAll(getTreni(arcoPartenze, arcoArrivi, giornata));
				
				iLoc++;
			}

		}//for ciclo sui dati di Corridoio
		
		return mapTreniStazioni;
	}

	/**
	 * Ritorna una lista di Treni che transitano (solo nel rispetto dei filtri e comunque circolanti nella giornata) almeno su uno degli archi passati.
	 */
	private List<IDTreno> getTreni(Integer arcoPartenze, Integer arcoArrivi, Integer giornata) {
		//cerca nella mappaTreni route dei treni per verificare se idArco è transitato
		List<IDTreno> listTreni = new LinkedList<IDTreno>();
		
		// A null arc becomes -2, kept apart from the -1 used for positions with no arc.
		if(arcoPartenze == null) arcoPartenze = -2;
		if(arcoArrivi == null) arcoArrivi = -2;
		
		// Each train is added at most once: the contains check skips ids already taken, and the
		// route scan stops at the first matching arc.
		for (IDTreno idt : io.getTreni().getListaIDTreni()) {
			if (listTreni.contains(idt))
				continue;
			//devo lasciare (in questo ordine)
			else if (!gbtt.filtriSoddisfatti(idt) ){
				continue;
			}
			else if (!io.getViste().circolaNellaGiornata(idt, giornata, 1)){
				continue;
			}
			else {

				
				LinkedList<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idt);
					
				for (DatiPercorsoLocalita dpl : dplList) {
					// Path entries without an arc are skipped.
					if (dpl.datiPercorsoArco == null)
						continue;

					// A train matches when any arc it runs on is parallel, as decided by
					// GBTT.areArcsParallel, to the departure arc or the arrival arc.
					if (GBTT.areArcsParallel(io, dpl.datiPercorsoArco.idArco, arcoPartenze)
							|| GBTT.areArcsParallel(io, dpl.datiPercorsoArco.idArco, arcoArrivi)){
						listTreni.add(idt);
						break;
					}
				}
				
			}
		}
		
		return listTreni;
	}




	/**
	 * Returns the live map, which setFiltri and the move and insert methods may replace.
	 */
	public Map<String, List<Boolean>> getFiltri() {
		return stationFilters;
	}

	/**
	 * Setta i filtri sulla table. 
	 * @param stationFilters: i filtri da settare
	 * @return true se la Table è rimasta immutata, False altrimenti.
	 */
	boolean setFiltri(Map<String, List<Boolean>> stationFilters) {
		
		//non è cambiato niente
		if (mapLoc.size() == stationFilters.get("row").size()){
			// The incoming map is adopted by reference here and when the table has grown, so later
			// edits in this model also change the caller's map.
			this.stationFilters = stationFilters;				
			
			return true;
		}
		//rimossi corridoi
		else if (mapLoc.size() < stationFilters.get("row").size()){
			// When the table has fewer rows, fresh lists keep only the first mapLoc.size() flags
			// of each filter.
			this.stationFilters = new HashMap<String, List<Boolean>>();

			for (String filterKey : stationFilters.keySet()) {
				this.stationFilters.put(filterKey, new LinkedList<Boolean>());
			}
						
			//carico solo le prime righe, fino alla grandezza attuale della table
			for (int i = 0; i < mapLoc.size(); i++) {
				for (String filterKey : stationFilters.keySet()) {
					this.stationFilters.get(filterKey).add(stationFilters.get(filterKey).get(i));
				}
			}
		}
		//aggiunti corridoi
		else{
			// Rows added since the filters were saved get true in every filter, including the
			// filters that addCorridoio starts as false.
			this.stationFilters = stationFilters;
			
			//ho una dimensione minore --> aggiungo le righe mancanti
			for (int i = stationFilters.get("row").size(); i < mapLoc.size(); i++) {
				for (String filterKey : stationFilters.keySet()) {
					this.stationFilters.get(filterKey).add(true);
				}
			}
		}
		
		return false;
	}



	/**
	 * Finds the first row of corridor corrIndex by walking corridors from the highest index down
	 * and rows from the last row up. Each of the n+1 steps per corridor first skips null
	 * (secondary) rows, then passes one primary row, so secondary rows after a corridor's last
	 * primary row belong to that corridor. Example with rows A, secondary, B, C for one corridor
	 * with 2 arcs: from row 3 the steps reach 2 and 1, the third skips row 1 and passes row 0 to
	 * -1, and the increment gives 0.
	 */
	private int getStartCorridoioConSecondarie(int corrIndex) {
		int lastLoc = mapLoc.size()-1;
		
		List<Integer> corrIndList = new ArrayList<Integer>(mapDatiArchiCorridoi.keySet());
		Collections.sort(corrIndList, Collections.reverseOrder());

		//ciclo sui corridoi (ordinati decrescenti per individuare la loc Iniziale)
		for (int i : corrIndList) {
			List<DatiCorridoioArco> dcaList = mapDatiArchiCorridoi.get(i);
			
			int firstLoc = lastLoc;
			
			if (dcaList == null)
				System.out.println("com.cymelia.workingTimeTable.gbtt.SelezioneLocalitaGBTTTableModel.getStartCorridoioConSecondarie()");
			
			//ciclo sulle dcaList
			for (int k = 0; k <= dcaList.size(); k++) {
				while (mapLoc.get(firstLoc) == null && mapLoc.containsKey(firstLoc))
					firstLoc--;
				firstLoc--;
			}
			
			//problema: se k > 0 decresce due volte --> firstLoc punta alla prima stazione - 1 ==> ora gli allineo
			firstLoc++;
						
			if (i == corrIndex){
				return firstLoc;
			}

			// The next lower corridor ends just above this corridor's first row.
			lastLoc = firstLoc - 1;
		}
		
		// -1 when no corridor has that index.
		return -1;
	}

	/**
	 * Same walk as getStartCorridoioConSecondarie, but it returns the corridor's last row,
	 * trailing secondary rows included.
	 */
	private int getEndCorridoioConSecondarie(int corrIndex) {
		int lastLoc = mapLoc.size()-1;
				
		List<Integer> corrIndList = new ArrayList<Integer>(mapDatiArchiCorridoi.keySet());
		Collections.sort(corrIndList, Collections.reverseOrder());

		//ciclo sui corridoi (ordinati decrescenti per individuare la loc Iniziale)
		for (int i : corrIndList) {
			List<DatiCorridoioArco> dcaList = mapDatiArchiCorridoi.get(i);
			
			int firstLoc = lastLoc;
			
			//ciclo sulle dcaList
			for (int k = 0; k <= dcaList.size(); k++) {			
				while (mapLoc.get(firstLoc) == null && mapLoc.containsKey(firstLoc))
					firstLoc--;
				firstLoc--;
			}
			
			//problema: se k > 0 decresce due volte --> firstLoc punta alla prima stazione - 1 ==> ora gli allineo
			firstLoc++;
			
			if (i == corrIndex)
				return lastLoc;
			
			lastLoc = firstLoc - 1;
		}
		
		return -1;
	}

	/**
	 * Builds cumulative totals of checked arrival and departure flags; n is never reset, so each
	 * entry counts everything before it. With auto, one total is appended after each corridor's
	 * rows; otherwise one is appended after each selected row marked as border. reverse walks from
	 * the last corridor or row backwards. Example: two corridors of 3 selected rows, each with arr
	 * and dep set, give [6, 12] in auto mode.
	 */
	public List<Integer> getRigheBordiInferiori(boolean auto, boolean reverse) {
		List<Integer> listNCorridoi = new LinkedList<Integer>();
		
		int n = 0;
		
		if (!reverse){
			if (auto) {
	
				Set<String> filtriDaContare = new HashSet<String>();
				filtriDaContare.add("dep");				
				filtriDaContare.add("arr");
				
				for (int i = 0; i < mapDatiArchiCorridoi.size(); i++) {
					for (int j = getStartCorridoioConSecondarie(i); j <= getEndCorridoioConSecondarie(i); j++) {
						if (stationFilters.get("row").get(j)){
							// A row counts only when it is selected, and then once for each of its
							// arrival and departure flags that is set.
							for (String filtro : filtriDaContare) {
								if (stationFilters.containsKey(filtro) && stationFilters.get(filtro).get(j)){
									n++;
								}
							}
						}
					}
					
					listNCorridoi.add(n);
				}
				
			}
			else {
				List<Boolean> rowFilters = stationFilters.get("row");
				List<Boolean> depFilters = stationFilters.get("dep");
				List<Boolean> arrFilters = stationFilters.get("arr");
				
				List<Boolean> borderFilters = stationFilters.get("border");
				
				for (int r = 0; r < rowFilters.size(); r++) {
					if (rowFilters.get(r)){
						if (depFilters.get(r)){
							n++;
						}
						if (arrFilters.get(r)){
							n++;
						}
						
						// Walking forward, a border row's own flags are counted before its total
						// is recorded.
						if (borderFilters.get(r))
							listNCorridoi.add(n);
					}
				}
			}
		}
		//reverse
		else{
			if (auto) {
				
				Set<String> filtriDaContare = new HashSet<String>();
				filtriDaContare.add("dep");				
				filtriDaContare.add("arr");
				
				for (int i = mapDatiArchiCorridoi.size()-1; i >= 0; i--) {
					for (int j = getEndCorridoioConSecondarie(i); j >= getStartCorridoioConSecondarie(i); j--) {
						if (stationFilters.get("row").get(j)){
							for (String filtro : filtriDaContare) {
								if (stationFilters.containsKey(filtro) && stationFilters.get(filtro).get(j)){
									n++;
								}
							}
						}
					}
					listNCorridoi.add(n);
				}
				
			}
			else {
				List<Boolean> rowFilters = stationFilters.get("row");
				List<Boolean> depFilters = stationFilters.get("dep");
				List<Boolean> arrFilters = stationFilters.get("arr");
				
				List<Boolean> borderFilters = stationFilters.get("border");
				
				// Walking backward, a border row records the total before its own flags are
				// counted, so the boundary falls below the row, as in the forward walk.
				for (int r = rowFilters.size()-1; r >= 0; r--) {
					if (rowFilters.get(r)){
						//gestisco il border prima del dep e dell'arr
						if (borderFilters.get(r))
							listNCorridoi.add(n);

						if (depFilters.get(r)){
							n++;
						}
						if (arrFilters.get(r)){
							n++;
						}
					}
				}
			}
		}

		return listNCorridoi;
	}


	/**
	 * Cancella i Corridoi individuati da indici.
	 */
	void deleteCorridoi(int[] selectedRows) {

		// selectedRows holds corridor indices, not table rows.
		if (selectedRows.length == 0)
			return;

		Set<Integer> daRimuovere = new HashSet<Integer>();

		for (int i : selectedRows) {
			daRimuovere.add(i);
		}

		// Corridors go from highest to lowest, and rows within each from last to first, because
		// the filter lists are trimmed by position: removing a higher position never shifts a
		// lower one still to be removed.
		int nCorridoi = mapDatiArchiCorridoi.size();

		//ciclo sui corridoi (ordinati decrescenti per individuare la loc Iniziale)
		for (int i = nCorridoi-1; i >= 0; i--) {
			
			//cancellare il corridoio
			if (daRimuovere.contains(i)){
				int firstLoc = getStartCorridoioConSecondarie(i);
				int lastLoc = getEndCorridoioConSecondarie(i);
				//ciclo sui dati di Corridoio
				for (int j = lastLoc; j >= firstLoc; j--) {
					mapLoc.remove(j);
					mapArco.remove(j);
					mapArcoInv.remove(j);
					
					if (mapStazioniSecondarie.containsKey(j)){
						mapStazioniSecondarie.remove(j);
					}
					//ciclo filtri
					for (String filtro : stationFilters.keySet()) {
						// j is an int, so this calls List.remove(int), which removes by position,
						// while the map removals above autobox j as a key.
						stationFilters.get(filtro).remove(j);
					}
				}
				mapDatiArchiCorridoi.remove(i);
			}
		}

		//se ho rimosso corridoi occorrono remapping
		int i = 0;
		// After the removals, corridor keys and row keys have gaps, and these passes renumber them
		// to 0..k-1 in order. Each target is lower than its source and sources are visited in
		// ascending order, so a move never overwrites a key still waiting to move. Example:
		// corridor keys {0, 2, 3} map 2 to 1 and 3 to 2.
		Map<Integer, Integer> ridefinizioni = new TreeMap<Integer, Integer>();

		//il key è il DEST (da rinominare) la val è l'indice rinomina (se uguale allora non faccio niente)
		for (Integer mapIndex : mapDatiArchiCorridoi.keySet()) {
			if (!mapIndex.equals(i)){
				ridefinizioni.put(mapIndex, i);
			}
			i++;
		}

		for (Integer mapIndex : ridefinizioni.keySet()) {
			mapDatiArchiCorridoi.put(ridefinizioni.get(mapIndex), mapDatiArchiCorridoi.get(mapIndex));
			mapDatiArchiCorridoi.remove(mapIndex);
		}
		
		//remapping di mapLoc
		ridefinizioni.clear();

		i = 0;
		
		for (Integer mapIndex : mapLoc.keySet()) {
			if (!mapIndex.equals(i)){
				ridefinizioni.put(mapIndex, i);
			}
			i++;
		}

		
		//remapping di mapLoc e map Secondarie
		for (Integer mapIndex : ridefinizioni.keySet()) {			
			// mapArco, mapArcoInv and mapStazioniSecondarie follow the same renumbering as mapLoc,
			// so the row-keyed structures stay aligned; the filter lists already closed their gaps
			// as entries were removed.
			mapLoc.put(ridefinizioni.get(mapIndex), mapLoc.get(mapIndex));
			mapLoc.remove(mapIndex);

			mapArco.put(ridefinizioni.get(mapIndex), mapArco.get(mapIndex));
			mapArco.remove(mapIndex);

			mapArcoInv.put(ridefinizioni.get(mapIndex), mapArcoInv.get(mapIndex));
			mapArcoInv.remove(mapIndex);

			if (mapStazioniSecondarie.containsKey(mapIndex)){
				mapStazioniSecondarie.put(ridefinizioni.get(mapIndex), mapStazioniSecondarie.get(mapIndex));
				mapStazioniSecondarie.remove(mapIndex);
			}

		}
		
		this.fireTableDataChanged();
	}


	void spostaCorridoiSu(int[] daSpostare) {
		// Moves each listed corridor up one place in array order; with ascending indices, adjacent
		// corridors move together, e.g. [1, 2] moves 1 to 0, then 2 to 1.
		for (int i : daSpostare) {
			spostaCorridoioSu(i);
		}
	}	
	
	void spostaCorridoiGiu(int[] daSpostare) {
		// Works from the end of the array so that, with ascending indices, a corridor is not
		// swapped past its neighbour before that neighbour moves: [1, 2] moves 2 to 3, then 1 to
		// 2.
		for (int is = daSpostare.length-1; is >= 0; is--) {
			spostaCorridoioGiu(daSpostare[is]);
		}
	}

	
	/**
	 * Muove su il corridoio iCorr.
	 * @param iCorr
	 */
	public void spostaCorridoioSu(int iCorr) {
		//controllo su iCorr: se è 0 non ha senso
		if (iCorr <= 0	|| iCorr >= mapDatiArchiCorridoi.size())
			return;

		//		+
		//		|
		//------1----iCorr-1---
		//		|	   |
		//		|	------
		//
		//		+
		//		|	   |
		//------2----------

		//mappa di appoggio per segnare le sostituzioni
		Map<Integer, Integer> spostamenti = new TreeMap<Integer, Integer>();

		// Swaps the row blocks of corridors iCorr-1 and iCorr, secondary rows included; the blocks
		// are adjacent, so the current block starts right after the previous one. Index 0 and
		// indices past the end are rejected above.
		int startPrev = getStartCorridoioConSecondarie(iCorr-1);
		int startCurr = getStartCorridoioConSecondarie(iCorr);

		//numero di righe spostate 
		int prevCount = getEndCorridoioConSecondarie(iCorr-1) - startPrev + 1;
		int currCount = getEndCorridoioConSecondarie(iCorr) - startCurr + 1;

		List<DatiCorridoioArco> dcaList = mapDatiArchiCorridoi.get(iCorr-1);

		//map degli spostamenti dei filtri (li trasporto qua perchè son facili da calcolare)
		for (int j = 0; j < prevCount; j++) {
			// Maps each old row to its new row: the previous block shifts down by the current
			// block's size, and the current block moves to where the previous one began. Example:
			// previous rows 3..5 and current rows 6..9 give 3 to 7, 4 to 8, 5 to 9, and 6 to 3
			// through 9 to 6.
			spostamenti.put(startPrev + j, startPrev + j + currCount);
		}
		for (int j = 0; j < currCount; j++) {
			spostamenti.put(startCurr + j, startPrev + j);
		}

		//creo dati appoggio per i filtri e una mappa di appoggio
		Map<Integer, Integer> mapLocSave = new TreeMap<Integer, Integer>();
		
		// All moved entries are saved and removed before any is written back, so no write
		// overwrites a row that is still to be read.
		Map<Integer, Integer> mapArcoSave = new TreeMap<Integer, Integer>();
		Map<Integer, Integer> mapArcoInvSave = new TreeMap<Integer, Integer>();
		
		Map<Integer, StazioneSecondaria> mapStazioniSecondarieSave = new TreeMap<Integer, StazioneSecondaria>();

		Map<String, Map<Integer, Boolean>> mapFiltriSave = new HashMap<String, Map<Integer, Boolean>>();
		Map<String, List<Boolean>> filtriAggiornati = new HashMap<String, List<Boolean>>();

		for (String filtro : stationFilters.keySet()) {
			mapFiltriSave.put(filtro, new TreeMap<Integer, Boolean>());
			filtriAggiornati.put(filtro, new LinkedList<Boolean>());
		}

		int nTotale = 0;


		//scambio:
		//spostamento dei dati delle locs
		for (Integer index : spostamenti.keySet()) {
			//salvo le posizioni dei dati
			mapLocSave.put(index, mapLoc.get(index));
			mapLoc.remove(index);
			
			mapArcoSave.put(index, mapArco.get(index));
			mapArco.remove(index);

			mapArcoInvSave.put(index, mapArcoInv.get(index));
			mapArcoInv.remove(index);
			
			//fondamentale sovrascriverlo --> altrimenti si rompe il giochino degli indici
			for (String filtro : mapFiltriSave.keySet()) {
				// Flags are saved directly under their new index, while the other maps save under
				// the old index and move the entries in the next loop.
				mapFiltriSave.get(filtro).put(spostamenti.get(index), stationFilters.get(filtro).get(index));
				// Every filter list has the same length, so the last one read gives the row total.
				nTotale = stationFilters.get(filtro).size();
			}

			if (mapStazioniSecondarie.containsKey(index)){
				mapStazioniSecondarieSave.put(index, mapStazioniSecondarie.get(index));
				mapStazioniSecondarie.remove(index);
			}

		}

		//metto quelli che ho salvato
		for (Integer index : spostamenti.keySet()) {
			mapLoc.put(spostamenti.get(index), mapLocSave.get(index));

			mapArco.put(spostamenti.get(index), mapArcoSave.get(index));

			mapArcoInv.put(spostamenti.get(index), mapArcoInvSave.get(index));

			if (mapStazioniSecondarieSave.containsKey(index)){
				mapStazioniSecondarie.put(spostamenti.get(index), mapStazioniSecondarieSave.get(index));
			}
		}

		
		//riempio le parti mancanti (quelle mantenute)
		for (int j = 0; j < nTotale; j++) {
			//fondamentale non sovrascriverlo --> altrimenti si rompe il giochino degli indici
			for (String filtro : stationFilters.keySet()) {
				// Rows outside both blocks keep their flags at the same index, and the TreeMap
				// then yields every index in order to rebuild the lists.
				if (!spostamenti.containsKey(j))
					mapFiltriSave.get(filtro).put(j, stationFilters.get(filtro).get(j));
			}
		}

		//passaggio alle liste
		for (String filtro : mapFiltriSave.keySet()) {

			for (Integer j : mapFiltriSave.get(filtro).keySet()) {
				filtriAggiornati.get(filtro).add(
						mapFiltriSave.get(filtro).get(j)
						);
			}
		}

		stationFilters = filtriAggiornati;

		//remapping di mapDatiArchiCorridoi
		mapDatiArchiCorridoi.remove(iCorr-1);
		// dcaList holds the previous corridor's arcs, taken before the two keys are swapped.
		mapDatiArchiCorridoi.put(iCorr-1, mapDatiArchiCorridoi.get(iCorr));
		mapDatiArchiCorridoi.remove(iCorr);
		mapDatiArchiCorridoi.put(iCorr, dcaList);


		this.fireTableDataChanged();
	}

	public void spostaCorridoioGiu(int iCorr) {
		// Moving a corridor down is the same as moving the next corridor up, so this does nothing
		// on the last corridor.
		this.spostaCorridoioSu(iCorr + 1);
	}


	/**
	 * @param pos: la posizione della nuova stazione secondaria.
	 */
	void aggiungiStazioneSecondaria(Integer pos, StazioneSecondaria ss) {
		
		//SPOSTA DI +1
		
		Map<Integer,Integer> mapLocAgg = new TreeMap<Integer, Integer>();

		// Inserts a secondary row at model index pos. Each key from pos up shifts by one in every
		// row map, pos gets null in mapLoc, mapArco and mapArcoInv and gets ss in
		// mapStazioniSecondarie, and each filter list gets true at pos. Example: with 4 rows and
		// pos 2, old rows 2 and 3 become 3 and 4.
		for (Integer key : mapLoc.keySet()) {
			mapLocAgg.put(key + (key >= pos ? 1 : 0), mapLoc.get(key));
		}
		mapLocAgg.put(pos, null);		
		mapLoc = mapLocAgg;
		
		Map<Integer, Integer> mapArcoAgg = new TreeMap<Integer, Integer>();

		for (Integer key : mapArco.keySet()) {
			mapArcoAgg.put(key + (key >= pos ? 1 : 0), mapArco.get(key));
		}
		mapArcoAgg.put(pos, null);		
		mapArco = mapArcoAgg;

		Map<Integer, Integer> mapArcoInvAgg = new TreeMap<Integer, Integer>();

		for (Integer key : mapArcoInv.keySet()) {
			mapArcoInvAgg.put(key + (key >= pos ? 1 : 0), mapArcoInv.get(key));
		}
		mapArcoInvAgg.put(pos, null);		
		mapArcoInv = mapArcoInvAgg;

		Map<Integer, StazioneSecondaria> mapStazSecAgg = new TreeMap<Integer, StazioneSecondaria>();
		
		for (Integer key : mapStazioniSecondarie.keySet()) {
			mapStazSecAgg.put(key + (key >= pos ? 1 : 0), mapStazioniSecondarie.get(key));
		}
		mapStazSecAgg.put(pos, ss);		
		mapStazioniSecondarie = mapStazSecAgg;

		Map<String, List<Boolean>> stationFiltersAgg = new HashMap<String, List<Boolean>>();
		

		for (String filtro : stationFilters.keySet()) {
			stationFiltersAgg.put(filtro, new LinkedList<Boolean>());

			for (int i = 0; i < stationFilters.get(filtro).size(); i++) {
				if (i == pos){
					stationFiltersAgg.get(filtro).add(true);
				}
				stationFiltersAgg.get(filtro).add(stationFilters.get(filtro).get(i));
			}
			
			// When pos equals the list length, the new flag is appended here, because the loop
			// above never reaches that index.
			if (stationFilters.get(filtro).size() == pos)
				stationFiltersAgg.get(filtro).add(true);
		}

		stationFilters = stationFiltersAgg;

		this.fireTableDataChanged();
	}

	/**
	 * Removes model row selRow from every row structure and shifts later keys down by one, the
	 * inverse of aggiungiStazioneSecondaria; it does not check that the row is secondary.
	 */
	void rimuoviStazioneSecondaria(int selRow) {		
		Map<Integer,Integer> mapLocAgg = new TreeMap<Integer, Integer>();

		for (Integer key : mapLoc.keySet()) {
			if (key == selRow)
				continue;
			mapLocAgg.put(key - (key >= selRow ? 1 : 0), mapLoc.get(key));
		}
		mapLoc = mapLocAgg;

		Map<Integer, Integer> mapArcoAgg = new TreeMap<Integer, Integer>();

		for (Integer key : mapArco.keySet()) {
			if (key == selRow)
				continue;
			mapArcoAgg.put(key - (key >= selRow ? 1 : 0), mapArco.get(key));
		}
		mapArco = mapArcoAgg;

		Map<Integer, Integer> mapArcoInvAgg = new TreeMap<Integer, Integer>();

		for (Integer key : mapArcoInv.keySet()) {
			if (key == selRow)
				continue;
			mapArcoInvAgg.put(key - (key >= selRow ? 1 : 0), mapArcoInv.get(key));
		}
		mapArcoInv = mapArcoInvAgg;

		Map<Integer, StazioneSecondaria> mapStazSecAgg = new TreeMap<Integer, StazioneSecondaria>();

		for (Integer key : mapStazioniSecondarie.keySet()) {
			if (key == selRow)
				continue;
			mapStazSecAgg.put(key - (key >= selRow ? 1 : 0), mapStazioniSecondarie.get(key));
		}
		mapStazioniSecondarie = mapStazSecAgg;

		Map<String, List<Boolean>> stationFiltersAgg = new HashMap<String, List<Boolean>>();

		for (String filtro : stationFilters.keySet()) {
			stationFiltersAgg.put(filtro, new LinkedList<Boolean>());

			for (int i = 0; i < stationFilters.get(filtro).size(); i++) {
				if (i != selRow){
					stationFiltersAgg.get(filtro).add(stationFilters.get(filtro).get(i));
				}
			}

		}

		stationFilters = stationFiltersAgg;

		this.fireTableDataChanged();
	}

	public Map<Integer, Integer> getMapStazioniSecondarie() {

		// Maps each secondary locality to the locality of the nearest earlier row that is not
		// secondary. A secondary at row 0 gets no entry. When one secondary locality appears on
		// several rows, the highest row wins, since the TreeMap is visited in ascending order.
		Map<Integer, Integer> mapAssociazioni = new HashMap<Integer, Integer>();

		for (Integer pos : mapStazioniSecondarie.keySet()) {
			StazioneSecondaria ss = mapStazioniSecondarie.get(pos);

			//trovo la loc primaria antecedente
			for (int i = pos - 1; i >= 0; i--) {
				if (!mapStazioniSecondarie.containsKey(i)){
					mapAssociazioni.put(ss.idLocalita, mapLoc.get(i));
					break;
				}
			}
		}

		return mapAssociazioni;
	}

	/**
	 * Elimino solo il corridoio i-esimo
	 */
	void deleteCorridoio(int i) {
		int[] corridoio = new int[1];
		// Reuses the multi-corridor delete, which also renumbers the remaining keys.
		corridoio[0] = i;
		
		this.deleteCorridoi(corridoio);
	}

	/**
	 * Ritorna una lista di Stringhe: le stazioni che sono ripetute
	 */
	List<String> getStazioniMultiple() {
		Set<Integer> setLocalita = new HashSet<Integer>();
		
		List<String> locMultiple = new ArrayList<String>();
		
		for (Integer row : mapLoc.keySet()) {
			Integer idLoc = mapLoc.get(row);
			
			// Only primary rows that are selected and have arrival or departure set are checked;
			// each occurrence after the first adds the name again, so a station on three such rows
			// is listed twice.
			if (idLoc != null && stationFilters.get("row").get(row) && 
					(stationFilters.get("dep").get(row) || stationFilters.get("arr").get(row))){
				
				//ripetizione di una stazione!
				if (setLocalita.contains(idLoc))
					locMultiple.add(io.getInfrastruttura().getNomeLocalita(idLoc, idTipoCodice));
				
				setLocalita.add(idLoc);
			}
		}
		
		return locMultiple;
	}



}
