/*
 * Backs a Swing table where the user picks which localities of a sequence of corridors appear in a
 * working timetable, and which columns (arrival, platform, departure, line, margin) each one
 * shows. addCorridoio appends a corridor's localities as consecutive indices, filling mapLoc,
 * mapArco, mapArcoInv and one Boolean list per filter key in stationFilters. All of these stay
 * aligned by the same index: table row r (r > 0) shows index r-1, while row 0 is a select-all
 * header. Deleting, removing or moving corridors rewrites those maps and lists together.
 * getTreniStazioni walks the same order to collect, for each locality, the trains on its arrival
 * or departure arcs.
 */
package com.cymelia.workingTimeTable.wtt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.workingTimeTable.WTTSaveData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

public class SelezioneLocalitaWTTTableModel extends AbstractTableModel {
	
	/**
	 * Source of the header label and the column names.
	 */
	private ResourceBundle testi;
	/**
	 * Timetable engine: supplies the train list, routes, running days and locality names.
	 */
	private InterfacciaOrario io;

	//data
	
	private Map<Integer,List<DatiCorridoioArco>> mapDatiArchiCorridoi;
	
	//data temporanea
	
	private Map<Integer, DatiLocalita> mapLocalita;
	
	//informazioni grafiche
	
	private int idTipoCodice;
	
	//associazioni da indice di riga a località/arco
	
	private Map<Integer,Integer> mapLoc;
	/**
	 * Keyed like mapLoc by locality index. Holds the direct arc leaving each locality in its
	 * corridor, or null for a corridor's last locality, which has no outgoing arc.
	 */
	private Map<Integer,Integer> mapArco;
	/**
	 * The inverse arc of the same corridor step, also null on a corridor's last locality.
	 */
	private Map<Integer,Integer> mapArcoInv;
	
	//filtri su treni
	
	private Map<String,List<Boolean>> stationFilters;
	
	//riga iniziale
	
	private String descrizioneRigaIniziale = "";
	/**
	 * Check states of header row 0, keyed by filter name; getColumnClass relies on every column
	 * but 1 having a Boolean here.
	 */
	private Map<String,Boolean> rigaIniziale;
	
	//wtt (df visibilità condizionale)
	
	private WorkingTimeTable wtt;

	public SelezioneLocalitaWTTTableModel(ResourceBundle testi, InterfacciaOrario io, WorkingTimeTable wtt) {
		this.testi = testi;
		this.io = io;
		this.wtt = wtt;
		
		// The same initialisation is reused by azzera to reset the whole model.
		initializeSets();
	}
	
	private void initializeSets() {
		// TreeMaps keep indices sorted, so iterating keySet or values follows table order, which
		// getListLocalita and the renumbering in deleteCorridoi rely on.
		mapLoc = new TreeMap<Integer, Integer>();
		mapArco = new TreeMap<Integer, Integer>();
		mapArcoInv = new TreeMap<Integer, Integer>();
		
		descrizioneRigaIniziale = testi.getString("SelezioneLocalitaCorridoioTM.selezionaTutto");
		rigaIniziale = new HashMap<String, Boolean>();
		rigaIniziale.put("row", true);
		rigaIniziale.put("arr", false);
		rigaIniziale.put("plat", false);
		rigaIniziale.put("dep", false);
		rigaIniziale.put("line", false);
		rigaIniziale.put("marg", false);
		// One empty list per filter name from WTTSaveData. addCorridoio later appends to "req",
		// "sec" and "border" as well as the six column filters, so those names must be among them.
		stationFilters = new HashMap<String, List<Boolean>>();
		for(String filtro : WTTSaveData.getListFiltri()) {
			stationFilters.put(filtro, new LinkedList<Boolean>());
		}
		
		mapDatiArchiCorridoi = new TreeMap<Integer, List<DatiCorridoioArco>>();
		// Merged across corridors; a later corridor overwrites entries with the same id.
		mapLocalita = new HashMap<Integer, DatiLocalita>();
	}

	@Override
	public int getRowCount() {
		// One extra row for the select-all header at row 0.
		return mapLoc.size() + 1;
	}

	@Override
	public int getColumnCount() {
		// Columns: 0 row active, 1 locality name, 2 arrival, 3 platform, 4 departure, 5 line, 6
		// margin.
		return 7;
	}
	
	public Collection<Integer> getLocalitaAttiveSelezionate() {
		return getLocalitaFiltroSelezionate("row");
	}

	public Collection<Integer> getLocalitaArrivoSelezionate() {
		return getLocalitaFiltroSelezionate("arr");
	}

	public Collection<Integer> getLocalitaPartenzaSelezionate() {
		return getLocalitaFiltroSelezionate("dep");
	}

	public Collection<Integer> getLocalitaBinariSelezionate() {
		return getLocalitaFiltroSelezionate("plat");
	}

	public Collection<Integer> getLocalitaLineeSelezionate() {
		return getLocalitaFiltroSelezionate("line");
	}

	public Collection<Integer> getLocalitaMarginiSelezionate() {
		return getLocalitaFiltroSelezionate("marg");
	}
	
	/**
	 * Collects the locality ids whose entry in the named filter is true. The result is a set, so a
	 * locality repeated in several corridors appears once if any of its rows is on.
	 */
	private Collection<Integer> getLocalitaFiltroSelezionate(String filtro) {
		Collection<Integer> res = new HashSet<Integer>();
		for(int i = 0; i < mapLoc.size(); i++) {
			if(stationFilters.get(filtro).get(i)) {
				res.add(mapLoc.get(i));
			}
		}
		return res;
	}
	
	/**
	 * Copy in index order; the same id can occur more than once when corridors share a locality.
	 */
	public List<Integer> getListLocalita() {
		return new LinkedList<Integer>(mapLoc.values());
	}
	
	public void setLocalitaAttiveSelezionate(Collection<Integer> c) {
		setLocalitaFiltroSelezionate("row", c);
	}

	public void setLocalitaArrivoSelezionate(Collection<Integer> c) {
		setLocalitaFiltroSelezionate("arr", c);
	}

	public void setLocalitaPartenzaSelezionate(Collection<Integer> c) {
		setLocalitaFiltroSelezionate("dep", c);
	}

	public void setLocalitaBinariSelezionate(Collection<Integer> c) {
		setLocalitaFiltroSelezionate("plat", c);
	}

	public void setLocalitaLineeSelezionate(Collection<Integer> c) {
		setLocalitaFiltroSelezionate("line", c);
	}

	public void setLocalitaMarginiSelezionate(Collection<Integer> c) {
		setLocalitaFiltroSelezionate("marg", c);
	}
	
	/**
	 * Sets every index whose locality id is in c and clears all others, so each row of a repeated
	 * locality gets the same value; listeners are not notified here.
	 */
	private void setLocalitaFiltroSelezionate(String filtro, Collection<Integer> c) {
		for(int i = 0; i < mapLoc.size(); i++) {
			stationFilters.get(filtro).set(i, c.contains(mapLoc.get(i)));
		}
	}
	
	/**
	 * For each corridor, counts the enabled column filters (departure, arrival, margin, line,
	 * platform) over its active rows. A corridor with n arcs spans n+1 localities, hence the
	 * inclusive bound. Example: 2 arcs give 3 active rows, and with all five filters on each, the
	 * count is 15.
	 */
	public List<Integer> getRigheCorridoi() {
		List<Integer> listNCorridoi = new LinkedList<Integer>();
		Set<String> filtriDaContare = new HashSet<String>();
		filtriDaContare.add("dep");
		filtriDaContare.add("arr");
		filtriDaContare.add("marg");
		filtriDaContare.add("line");
		filtriDaContare.add("plat");
		// Global locality index, carried across corridors so it follows the same sequence as
		// mapLoc.
		int nFiltro = -1;
		for(int i = 0; i < mapDatiArchiCorridoi.size(); i++) {
			int n = 0;
			for(int j = 0; j <= mapDatiArchiCorridoi.get(i).size(); j++) {
				nFiltro++;
				if(stationFilters.get("row").get(nFiltro)) {
					for(String filtro : filtriDaContare) {
						if(stationFilters.containsKey(filtro) && stationFilters.get(filtro).get(nFiltro)) {
							n ++;
						}
					}
				}
			}
			listNCorridoi.add(n);
		}
		return listNCorridoi;
	}

	/**
	 * Row 0 reads the header state; other rows read index row-1. Column 1 gives the locality
	 * description in the code type chosen by setTipoCodice, or "" when that locality has none.
	 */
	@Override
	public Object getValueAt(int row, int col) {
		String colDesc = "";
		switch(col) {
		case 0:
			colDesc = "row";
			break;
		case 2:
			colDesc = "arr";
			break;
		case 3:
			colDesc = "plat";
			break;
		case 4:
			colDesc = "dep";
			break;
		case 5:
			colDesc = "line";
			break;
		case 6:
			colDesc = "marg";
			break;
		default:
			break;
		}
		if(row == 0) {
			if(col == 1) {
				return descrizioneRigaIniziale;
			}
			else if(col >= 0 && col <= 7) {
				return rigaIniziale.get(colDesc);
			}
		}
		else {
			row--;
			if(col == 1) {
				int idLoc = mapLoc.get(row);
				DatiLocalita dl = mapLocalita.get(idLoc);
				String s = dl.mappaDescrizioni.get(idTipoCodice);
				return s == null? "" : s;
			}
			else if(col != 0 && ! (col >= 2 && col <= 6)) {
				return "error";
			}
			return stationFilters.get(colDesc).get(row);
		}
		return null;
	}
	
	/**
	 * Asks row 0, so column 1 reports String and the others Boolean, which makes the table render
	 * check boxes.
	 */
	@Override
	public Class getColumnClass(int c) {
		Object o = getValueAt(0, c);
		return o.getClass();
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return col != 1;
	}
	
	@Override
	public void setValueAt(Object o, int row, int col) {
		String colDesc = "";
		switch(col) {
		case 0:
			colDesc = "row";
			break;
		case 1:
			// Column 1 is read-only; returning here leaves both names and the header label
			// unchanged.
			return;
		case 2:
			colDesc = "arr";
			break;
		case 3:
			colDesc = "plat";
			break;
		case 4:
			colDesc = "dep";
			break;
		case 5:
			colDesc = "line";
			break;
		case 6:
			colDesc = "marg";
			break;
		default:
			return;
		}
		if(row == 0) {
			if(col == 1) {
				descrizioneRigaIniziale = (String)o;
				fireTableDataChanged();
			}
			else {
				rigaIniziale.put(colDesc, (Boolean)o);
				// Rebuilds the list at its old length with o in every slot. For example,
				// unchecking the arrival header sets every arrival entry to false.
				int size = stationFilters.get(colDesc).size();
				stationFilters.get(colDesc).clear();
				for(int i = 0; i < size; i++) {
					stationFilters.get(colDesc).add((Boolean)o);
				}
				fireTableDataChanged();
			}
		}
		else {
			// Null edits are ignored.
			if(o == null) {
				return;
			}
			// parseBoolean on toString accepts a Boolean or its string form; anything else becomes
			// false.
			boolean b = Boolean.parseBoolean(o.toString());
			stationFilters.get(colDesc).set(row-1, b);
		}
	}
	
	/**
	 * Appends the corridor under the next free key. For each arc it adds one index holding the
	 * arc's origin locality, the arc and its inverse; after the last arc it adds one more index
	 * for the destination, with null arcs. So n arcs add n+1 rows, and an empty list adds none.
	 * New indices start with the six column filters on and "req", "sec", "border" off. mapArchi
	 * must hold every arc id in the list.
	 */
	public void addCorridoio(List<DatiCorridoioArco> listDatiCorridoio, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi) {
		mapDatiArchiCorridoi.put(mapDatiArchiCorridoi.size(), listDatiCorridoio);
		this.mapLocalita.putAll(mapLocalita);
		Iterator<DatiCorridoioArco> iDCA = listDatiCorridoio.iterator();
		while(iDCA.hasNext()) {
			DatiCorridoioArco dca = iDCA.next();
			DatiArco da = mapArchi.get(dca.idArco);
			// Using size() as the next key keeps indices contiguous from 0.
			mapLoc.put(mapLoc.keySet().size(), da.idLocalitaProvenienza);
			mapArco.put(mapArco.keySet().size(), da.idArco);
			mapArcoInv.put(mapArcoInv.keySet().size(), dca.idArcoInverso);
			
			stationFilters.get("row").add(true);
			stationFilters.get("arr").add(true);
			stationFilters.get("dep").add(true);
			stationFilters.get("plat").add(true);
			stationFilters.get("line").add(true);
			stationFilters.get("marg").add(true);
			stationFilters.get("req").add(false);
			stationFilters.get("sec").add(false);
			stationFilters.get("border").add(false);
			
			// Only on the last arc, so an intermediate arc's destination is represented by the
			// next arc's origin.
			if(!iDCA.hasNext()) {//aggiungi località destinazione
				mapLoc.put(mapLoc.keySet().size(), da.idLocalitaDestinazione);
				mapArco.put(mapArco.keySet().size(), null);
				mapArcoInv.put(mapArcoInv.keySet().size(), null);
				
				stationFilters.get("row").add(true);
				stationFilters.get("arr").add(true);
				stationFilters.get("dep").add(true);
				stationFilters.get("plat").add(true);
				stationFilters.get("line").add(true);
				stationFilters.get("marg").add(true);
				stationFilters.get("req").add(false);
				stationFilters.get("sec").add(false);
				stationFilters.get("border").add(false);
			}
		}
		
		fireTableDataChanged();
	}

	public void removeUltimoCorridoio() {
		if(mapDatiArchiCorridoi.isEmpty())
			return;
		
		// Removes the trailing localities that addCorridoio created for the last corridor's n
		// arcs: n+1, or none when it has no arcs.
		int nArchi = mapDatiArchiCorridoi.get(mapDatiArchiCorridoi.size()-1).size();
		int nLoc = nArchi > 0 ? nArchi + 1 : 0;
		
		if(mapDatiArchiCorridoi.size() > 0)
			mapDatiArchiCorridoi.remove(mapDatiArchiCorridoi.size()-1);
		
		for(int i = 0; i < nLoc; i++) {
			mapLoc.remove(mapLoc.size()-1);
			mapArco.remove(mapArco.size()-1);
			mapArcoInv.remove(mapArcoInv.size()-1);
			
			// Filter lists are trimmed along with the maps so indices stay aligned.
			for(String key : stationFilters.keySet()) {
				if(!stationFilters.get(key).isEmpty())
					stationFilters.get(key).remove(stationFilters.get(key).size()-1);
			}
		}
		
		fireTableDataChanged();
	}

	/**
	 * Chooses which description code the locality column and the station names use.
	 */
	public void setTipoCodice(int idTipoCodice) {
		this.idTipoCodice = idTipoCodice;
		fireTableDataChanged();
	}
	
	public boolean isSelectedRiga(int i) {
		return stationFilters.get("row").get(i);
	}
	
	public boolean isSelectedArrivo(int i) {
		return stationFilters.get("arr").get(i);
	}
	
	public boolean isSelectedPartenza(int i) {
		return stationFilters.get("dep").get(i);
	}
	
	public boolean isSelectedBinari(int i) {
		return stationFilters.get("plat").get(i);
	}
	
	public boolean isSelectedLinee(int i) {
		return stationFilters.get("line").get(i);
	}
	
	public boolean isSelectedMargini(int i) {
		return stationFilters.get("marg").get(i);
	}
	
	/**
	 * Takes a locality index, that is the table row minus one.
	 */
	public int getIdLocalita(int i) {
		return mapLoc.get(i);
	}

	/**
	 * Returns -1 for indices out of range and for a corridor's last locality, whose arc is null.
	 */
	public int getArco(int i) {
		if(i < 0 || i >= mapArco.size())
			return -1;
		
		return mapArco.get(i) == null? -1 : mapArco.get(i);
	}
	
	public int getArcoInv(int i) {
		if(i < 0 || i >= mapArcoInv.size())
			return -1;
		
		return mapArcoInv.get(i) == null? -1 : mapArcoInv.get(i);
	}

	/**
	 * Returns the live map, not a copy, so a caller's changes affect the model.
	 */
	public Map<Integer, Integer> getMapArchiDiretti() {
		return mapArco;
	}

	public Map<Integer, Integer> getMapArchiInversi() {
		return mapArcoInv;
	}

	@Override
	public String getColumnName(int col) {
		switch(col) {
		case 0: return testi.getString("WorkingTimeTable.selezioneRiga");
		case 1: return testi.getString("WorkingTimeTable.localita");
		case 2: return testi.getString("WorkingTimeTable.arrivo");
		case 3: return testi.getString("WorkingTimeTable.binario");
		case 4: return testi.getString("WorkingTimeTable.partenza");
		case 5: return testi.getString("WorkingTimeTable.linea");
		case 6: return testi.getString("WorkingTimeTable.margine");
		default: return "error";
		}
	}

	/**
	 * Takes a locality id, not a row; see setFiltroLocalita.
	 */
	void setLocalitaAttiva(int idLocalita, boolean b) {
		setFiltroLocalita(idLocalita, "row", b);
	}

	void setLocalitaArrivo(int idLocalita, boolean b) {
		setFiltroLocalita(idLocalita, "arr", b);
	}

	void setLocalitaPartenza(int idLocalita, boolean b) {
		setFiltroLocalita(idLocalita, "dep", b);
	}

	void setLocalitaBinario(int idLocalita, boolean b) {
		setFiltroLocalita(idLocalita, "plat", b);
	}

	void setLocalitaLinea(int idLocalita, boolean b) {
		setFiltroLocalita(idLocalita, "line", b);
	}

	void setLocalitaMargini(int idLocalita, boolean b) {
		setFiltroLocalita(idLocalita, "marg", b);
	}
	
	/**
	 * Sets the filter only at the first index holding that id; later occurrences of the same
	 * locality in other corridors keep their value.
	 */
	private void setFiltroLocalita(int idLocalita, String filtro, boolean b) {
		// The search below stops only on a match, so this check must come first.
		if(!mapLoc.values().contains(idLocalita))
			return;
		
		int index = -1;
		for(int i = 0; index < mapLoc.keySet().size(); i++) {
			if(mapLoc.get(i).equals(idLocalita)) {
				index = i;
				break;
			}
		}
		
		if(index >= 0) {
			stationFilters.get(filtro).set(index, b);
		}
	}
	
	private void setFiltroRiga(int row, String filtro, boolean b) {
		// Out-of-range indices are ignored.
		if(row>= mapLoc.size() || row < 0)
			return;
		
		stationFilters.get(filtro).set(row, b);
	}
	
	/**
	 * Rebuilds every map and filter list empty, dropping all corridors.
	 */
	void azzera() {
		initializeSets();
		fireTableDataChanged();
	}

	void selezionaRighe(int[] selectedRows) {
		selezionaRighe(selectedRows, true);
		fireTableDataChanged();
	}

	void deselezionaRighe(int[] selectedRows) {
		selezionaRighe(selectedRows, false);
		fireTableDataChanged();
	}
	
	/**
	 * Entries are table rows: row 0, the header, is skipped and the rest are shifted to locality
	 * indices.
	 */
	private void selezionaRighe(int[] selectedRows, boolean b) {
		for(int i = 0; i < selectedRows.length; i++) {
			if(selectedRows[i] == 0)
				continue;
			int riga = selectedRows[i] - 1;
			setFiltroRiga(riga, "row", b);
		}
	}

	/**
	 * Maps each locality id to the trains running on day giornata that pass its departure or
	 * arrival arc, using direct arcs or their inverses according to diretto. Walks corridors in
	 * key order, with iLoc following mapLoc's indices. A locality shared by two corridors gets
	 * both lists appended, which can list the same train twice.
	 */
	public Map<Integer,List<IDTreno>> getTreniStazioni(Integer giornata, boolean diretto) {
		Map<Integer,List<IDTreno>> mapTreniStazioni = new HashMap<Integer,List<IDTreno>>();
		int iLoc = 0;
		for(int iCorr : mapDatiArchiCorridoi.keySet()) {
			for(int iArco = 0; iArco <= mapDatiArchiCorridoi.get(iCorr).size(); iArco++) {
				// A corridor's last locality has no departure arc and its first has no arrival
				// arc; -1 marks both. Example: arcs [A,B] give index 0 → (A, -1), index 1 → (B,
				// A), index 2 → (-1, B).
				Integer arcoPartenze = iArco == mapDatiArchiCorridoi.get(iCorr).size()? -1 : 
					diretto? mapDatiArchiCorridoi.get(iCorr).get(iArco).idArco : mapDatiArchiCorridoi.get(iCorr).get(iArco).idArcoInverso;
				Integer arcoArrivi = iArco == 0? -1 : 
					diretto? mapDatiArchiCorridoi.get(iCorr).get(iArco-1).idArco : mapDatiArchiCorridoi.get(iCorr).get(iArco-1).idArcoInverso;
				if(!mapTreniStazioni.containsKey(mapLoc.get(iLoc)))
					mapTreniStazioni.put(mapLoc.get(iLoc), new LinkedList<IDTreno>());
				mapTreniStazioni.get(mapLoc.get(iLoc)).addAll(getTreni(arcoPartenze, arcoArrivi, giornata));
				iLoc++;
			}
		}
		return mapTreniStazioni;
	}

	/**
	 * Scans all timetable trains and keeps those that pass wtt's filters, run on giornata, and
	 * have any route arc parallel to the departure or arrival arc according to
	 * WorkingTimeTable.areArcsParallel.
	 */
	private List<IDTreno> getTreni(Integer arcoPartenze, Integer arcoArrivi, Integer giornata) {
		List<IDTreno> listTreni = new LinkedList<IDTreno>();
		
		// Null arc ids are replaced by -2 before comparison.
		if(arcoPartenze == null) arcoPartenze = -2;
		if(arcoArrivi == null) arcoArrivi = -2;
		
		for(IDTreno idt : io.getTreni().getListaIDTreni()) {
			if(listTreni.contains(idt))
				continue;
			if(!wtt.filtriSoddisfatti(idt))
				continue;
			if(!io.getViste().circolaNellaGiornata(idt, giornata, 1))
				continue;
			LinkedList<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idt);
			for(DatiPercorsoLocalita dpl : dplList) {
				// Route entries without an arc are skipped; one matching arc is enough, so the
				// inner loop stops there.
				if(dpl.datiPercorsoArco == null)
					continue;
				if(WorkingTimeTable.areArcsParallel(io, dpl.datiPercorsoArco.idArco, arcoPartenze)
						|| WorkingTimeTable.areArcsParallel(io, dpl.datiPercorsoArco.idArco, arcoArrivi)) {
					listTreni.add(idt);
					break;
				}
			}
		}
		
		return listTreni;
	}

	public Map<String, List<Boolean>> getFiltri() {
		return stationFilters;
	}

	/**
	 * Adopts loaded filter lists and returns true only when their length matches the current
	 * locality count. Longer lists are cut to that count by copying their first entries. Shorter
	 * ones are adopted and padded with true for every key, including keys that addCorridoio starts
	 * false. Example: 5 localities and 7 saved entries keep the first 5 and return false.
	 */
	boolean setFiltri(Map<String, List<Boolean>> stationFilters) {
		if(this.mapLoc.size() == stationFilters.get("row").size()) {
			this.stationFilters = stationFilters;
			return true;
		}
		else if(this.mapLoc.size() < stationFilters.get("row").size()) {
			//ricalibra quelli piú lunghi
			this.stationFilters = new HashMap<String, List<Boolean>>();
			for(String filterKey : stationFilters.keySet()) {
				this.stationFilters.put(filterKey, new LinkedList<Boolean>());
			}
			for(int i = 0; i < this.mapLoc.size(); i++) {
				for(String filterKey : stationFilters.keySet()) {
					this.stationFilters.get(filterKey).add(stationFilters.get(filterKey).get(i));
				}
			}
		}
		else {
			// The passed map is kept and padded in place, so the caller's lists change too.
			this.stationFilters = stationFilters;
			for(int i = stationFilters.get("row").size(); i < this.mapLoc.size(); i++) {
				for(String filterKey : stationFilters.keySet()) {
					this.stationFilters.get(filterKey).add(true);
				}
			}
		}
		return false;
	}

	/**
	 * Indices are corridor numbers. Walks corridors from last to first, with lastLoc at the last
	 * locality index of the current corridor, so removing a block never shifts the indices of
	 * blocks still to be visited. Then renumbers corridor keys and locality keys to 0..k-1,
	 * keeping their old order.
	 */
	void deleteCorridoi(int[] selectedRows) {
		if(selectedRows.length == 0)
			return;
		
		Set<Integer> daRimuovere = new HashSet<Integer>();
		for(Integer index : selectedRows) {
			daRimuovere.add(index);
		}
		
		int nCorridoi = mapDatiArchiCorridoi.size();
		int lastLoc = mapLoc.size()-1;
		
		for(int i = nCorridoi-1; i >= 0; i--) {
			
			List<DatiCorridoioArco> dcaList = mapDatiArchiCorridoi.get(i);
			if(daRimuovere.contains(i)) {
				// The block holds n+1 indices for n arcs, or none for an empty corridor. Example:
				// corridors with 2, 1 and 3 arcs cover 0–2, 3–4 and 5–8; deleting corridor 1
				// removes 4 then 3, and renumbering turns 5–8 into 3–6 and corridor 2 into 1.
				int firstLoc = lastLoc - (dcaList.size() > 0? dcaList.size() + 1 : 0) + 1;
				for(int j = lastLoc; j >= firstLoc; j--) {
					mapLoc.remove(j);
					mapArco.remove(j);
					mapArcoInv.remove(j);
					
					for(String filtro : stationFilters.keySet()) {
						// Filter lists shift on each removal, while the maps keep their keys until
						// the renumbering below.
						stationFilters.get(filtro).remove(j);
					}
				}
				
				mapDatiArchiCorridoi.remove(i);
			}

			lastLoc -= dcaList.size() > 0 ? dcaList.size() + 1: 0;
		}
		
		//rinumera, possibilmente riassegnando quelli giá calcolati
		int i = 0;
		Map<Integer,Integer> ridefinizioni = new TreeMap<Integer, Integer>();
		// Ascending TreeMap order, with each target below its source, means every move lands on a
		// key already freed.
		for(Integer corridoio : mapDatiArchiCorridoi.keySet()) {
			if(!corridoio.equals(i)) {
				ridefinizioni.put(corridoio, i);
			}
			i++;
		}
		for(Integer c : ridefinizioni.keySet()) {
			mapDatiArchiCorridoi.put(ridefinizioni.get(c), mapDatiArchiCorridoi.get(c));
			mapDatiArchiCorridoi.remove(c);
		}
		ridefinizioni.clear();
		i = 0;
		for(Integer loc : this.mapLoc.keySet()) {
			if(!loc.equals(i)) {
				ridefinizioni.put(loc, i);
			}
			i++;
		}
		for(Integer c : ridefinizioni.keySet()) {
			this.mapLoc.put(ridefinizioni.get(c), this.mapLoc.get(c));
			this.mapLoc.remove(c);
			this.mapArco.put(ridefinizioni.get(c), this.mapArco.get(c));
			this.mapArco.remove(c);
			this.mapArcoInv.put(ridefinizioni.get(c), this.mapArcoInv.get(c));
			this.mapArcoInv.remove(c);
		}
		
		fireTableDataChanged();
	}

	/**
	 * Moves each listed corridor up one place in the given order; with ascending indices, adjacent
	 * selected corridors keep their relative order.
	 */
	void spostaCorridoiSu(int[] daSpostare) {
		for(int i : daSpostare) {
			spostaCorridoioSu(i);
		}
	}

	/**
	 * Walks the list from the end, so with ascending indices a run of selected corridors shifts
	 * down intact.
	 */
	void spostaCorridoiGiu(int[] daSpostare) {
		for(int is = daSpostare.length - 1; is >= 0; is--) {
			spostaCorridoioGiu(daSpostare[is]);
		}
	}

	/**
	 * Swaps corridor iCorr with the one above it. It first builds spostamenti, mapping old
	 * locality index to new index for both blocks, then moves map entries and filter values
	 * through it. Index 0 and out-of-range values do nothing.
	 */
	public void spostaCorridoioSu(int iCorr) {
		if(iCorr <= 0 || iCorr >= mapDatiArchiCorridoi.size())
			return;
		
		Map<Integer,Integer> spostamenti = new TreeMap<Integer, Integer>();
		
		int startIndex = 0;
		int prevCount = 0;
		int currCount = 0;
		List<DatiCorridoioArco> dcaList = null;
		// After the loop, startIndex is the first index of iCorr's block, prevCount the size of
		// the block just before it, and currCount its own size. Example: corridor 0 with 2 arcs
		// (0–2) and corridor 1 with 1 arc (3–4), iCorr 1: startIndex 3, prevCount 3, currCount 2,
		// so 3→0 and 4→1, then 0→2, 1→3, 2→4.
		for(Integer i : mapDatiArchiCorridoi.keySet()) {
			dcaList = mapDatiArchiCorridoi.get(i);
			currCount = dcaList.isEmpty() ? 0 : dcaList.size() + 1;
			if(i != iCorr) {
				prevCount = dcaList.isEmpty() ? 0 : dcaList.size() + 1;
				startIndex += prevCount;
				continue;
			}
			
			for(int j = 0; j < currCount; j++) {
				spostamenti.put(startIndex + j, startIndex + j - prevCount);
			}
			break;
		}
		
		// dcaList now holds corridor iCorr-1; it is reused for the final swap in
		// mapDatiArchiCorridoi.
		dcaList = mapDatiArchiCorridoi.get(iCorr-1);
		startIndex -= prevCount;
		for(int j = 0; j < (dcaList.isEmpty() ? 0 : dcaList.size() + 1); j++) {
			spostamenti.put(startIndex + j, startIndex + j + currCount);
		}
		
		//effettiva modifica indici
		Map<Integer,Integer> mapLocSave = new TreeMap<Integer, Integer>();
		Map<Integer,Integer> mapArcoSave = new TreeMap<Integer, Integer>();
		Map<Integer,Integer> mapArcoInvSave = new TreeMap<Integer, Integer>();
		Map<String,Map<Integer,Boolean>> mapFiltriSave = new HashMap<String, Map<Integer,Boolean>>();
		Map<String,List<Boolean>> filtriAggiornati = new HashMap<String, List<Boolean>>();
		for(String filtro : stationFilters.keySet()) {
			mapFiltriSave.put(filtro, new TreeMap<Integer, Boolean>());
			filtriAggiornati.put(filtro, new LinkedList<Boolean>());
		}
		// Every entry is saved and removed before any is reinserted, so a target key is never
		// overwritten while its old value is still needed.
		int nTotale = 0;
		for(Integer index : spostamenti.keySet()) {
			mapLocSave.put(index, mapLoc.get(index));
			mapLoc.remove(index);
			
			mapArcoSave.put(index, mapArco.get(index));
			mapArco.remove(index);
			
			mapArcoInvSave.put(index, mapArcoInv.get(index));
			mapArcoInv.remove(index);
			
			for(String filtro : mapFiltriSave.keySet()) {
				mapFiltriSave.get(filtro).put(spostamenti.get(index),stationFilters.get(filtro).get(index));
				nTotale = stationFilters.get(filtro).size();
			}
		}
		for(Integer index : spostamenti.keySet()) {
			mapLoc.put(spostamenti.get(index), mapLocSave.get(index));
			mapArco.put(spostamenti.get(index), mapArcoSave.get(index));
			mapArcoInv.put(spostamenti.get(index), mapArcoInvSave.get(index));
		}
		
		// Indices outside both blocks keep their values; each TreeMap then yields its filter's
		// values in new index order to rebuild the lists.
		for(int j = 0; j < nTotale; j++) {
			for(String filtro : stationFilters.keySet()) {
				if(!spostamenti.containsKey(j))
					mapFiltriSave.get(filtro).put(j, stationFilters.get(filtro).get(j));
			}
		}
		
		for(String filtro : mapFiltriSave.keySet()) {
			for(Integer j : mapFiltriSave.get(filtro).keySet()) {
				filtriAggiornati.get(filtro).add(mapFiltriSave.get(filtro).get(j));
			}
		}
		// Replaces the lists rather than editing them, so lists previously returned by getFiltri
		// no longer track the model.
		this.stationFilters = filtriAggiornati;
		
		// Swaps the two corridors' arc lists.
		mapDatiArchiCorridoi.remove(iCorr-1);
		mapDatiArchiCorridoi.put(iCorr-1, mapDatiArchiCorridoi.get(iCorr));
		mapDatiArchiCorridoi.remove(iCorr);
		mapDatiArchiCorridoi.put(iCorr, dcaList);
		
		fireTableDataChanged();
	}

	/**
	 * Moving corridor iCorr down is the same as moving iCorr+1 up; spostaCorridoioSu rejects it
	 * when iCorr is the last corridor.
	 */
	public void spostaCorridoioGiu(int iCorr) {
		spostaCorridoioSu(iCorr + 1);
	}

	/**
	 * Returns the name, in the current code type, of the first locality whose row filter is on;
	 * returns null when none is on or there are no localities.
	 */
	String getFirstStation() {
		if(mapLoc.isEmpty())
			return null;
		int i = 0;
		while(! (stationFilters.containsKey("row") && stationFilters.get("row").get(i)) ) {
			i++;
			if(i >= mapLoc.size())
				break;
		}
		if(i == mapLoc.size())
			return null;
		Integer idLocalita = mapLoc.get(i);
		return io.getInfrastruttura().getNomeLocalita(idLocalita, idTipoCodice);
	}

	/**
	 * Same as getFirstStation, scanning from the last index backwards.
	 */
	String getLastStation() {
		if(mapLoc.isEmpty())
			return null;
		int i = mapLoc.size()-1;
		while( ! (stationFilters.containsKey("row") && stationFilters.get("row").get(i)) ) {
			if(--i < 0)
				break;
		}
		if(i == -1)
			return null;
		Integer idLocalita = mapLoc.get(i);
		return io.getInfrastruttura().getNomeLocalita(idLocalita, idTipoCodice);
	}
}
