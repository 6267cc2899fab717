/*
 * Supplies a Swing table model that lays out a timetable grid. The grid has a block of optional
 * header rows (train number, operator, origin and destination, trainset, days, diagram), then one
 * data row per locality entry of arrival or departure kind. It has two leading columns for the
 * station name and the event, then one column per train. Until setData is called the row and
 * column counts are zero. Each cell is computed on demand in getValueAt from the train data behind
 * the timetable interface, using the passage number the column records for a locality to find the
 * matching route entry.
 */
package com.cymelia.workingTimeTable.gbtt;

import com.google.common.base.Preconditions;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.OraMinutiParser;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiRotabiliTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import com.cymelia.workingTimeTable.LocalitaTipo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class GBTTTableModel extends AbstractTableModel {
	
	private ResourceBundle testi;
	private InterfacciaOrario interfacciaOrario;
	private TrenoBase tb;
	private List<LocalitaTipo> righeTabella;
	private List<ColonnaGBTT> colonneTabella;
	/**
	 * Display route entries per train, searched by getDatiPercorsoRigaColonna with the same
	 * locality and passage match used for the train route.
	 */
	private Map<IDTreno,LinkedList<DatiPercorso>> mapVisualizzazioni;
	/**
	 * Locality id to locality data. The origin and destination header cells dereference this
	 * lookup without a null check, so it must hold the first and last locality of every column's
	 * train.
	 */
	private Map<Integer,DatiLocalita> mapLocalita;
	private IDatiTipoCodice tipoCodice;
	private boolean visualizzaFrecce = true;
	private boolean abbreviazioni = true;
	private boolean abbreviazioniOD = true;

	/**
	 * Hour and minute parts are formatted separately; formatOra joins them with or without a colon
	 * depending on formatoOrario.
	 */
	private OraParser oraParser = new OraMinutiParser("HH");
	private OraParser minutiParser = new OraMinutiParser("mm");
	
	/**
	 * Ids of localities where the stop is on request; time cells at these rows get an "x" suffix
	 * unless an a/d letter is already added.
	 */
	private List<Integer> localitaFermataRichiesta;
	private GestoreCoincidenze gestoreCoincidenze;
	
	
	// headers
	private boolean visualizzaNumeroTreno = true;
	private boolean visualizzaOD = true;
	private boolean visualizzaTrainset = true;
	private boolean visualizzaDiagram = true;
	private boolean visualizzaTOC = true;
	private boolean visualizzaBarreTransiti = true;
	private boolean usaWorkingSePubblicatoMancante = true;
	private boolean consideraTempiNonArrotondati = false;
	private boolean visualizzaPeriodicita = false;
	private String formatoOrario = "HHmm";
	
	
	/**
	 * Arcs grouped by the id of the locality they leave from, filled once in the constructor from
	 * the infrastructure arcs.
	 */
	private Map<Integer,LinkedList<DatiArco>> mappaArchiUscenti;
	private Map<Integer,DatiArco> mapArchi;
	private Map<Integer,DatiLinea> mapLinee;
	/**
	 * Connection labels per corresponding-train group; getIdentificativoConnessione reads them
	 * only when notes are enabled.
	 */
	private Map<DatiTrenoCorrispondente,String> identificativiGiri;
	private IDatiGestori datiGestori;
	private boolean noteAbilitate;
	
	// valori visualizzati quando vuoti
	private final String EMPTY = "";
	/**
	 * Prefix put before the name of secondary localities in the station column, so they appear
	 * indented under their main locality.
	 */
	private final String TABULATION = "    ";

	/**
	 * Costruttore dell'oggetto vuoto. Per impostare i parametri della tabella, utilizzare il metodo setData.
	 */
	public GBTTTableModel(ResourceBundle testi, InterfacciaOrario interfacciaOrario,TrenoBase tb,IDatiGestori datiGestori,boolean noteAbilitate) {
		this.testi = testi;
		this.interfacciaOrario = interfacciaOrario;
		this.datiGestori = datiGestori;
		this.tb = tb;
		this.noteAbilitate = noteAbilitate;
		
		// Each arc is appended to the list of its origin locality, and the list is created on
		// first use. For example, two arcs that both leave locality 5 end up in one list under key
		// 5, in the map's iteration order.
		mappaArchiUscenti = new HashMap<Integer,LinkedList<DatiArco>>();
		mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		for (DatiArco da : mapArchi.values()){
			LinkedList<DatiArco> lda = mappaArchiUscenti.get(da.idLocalitaProvenienza);
			if (lda == null){
				lda = new LinkedList<DatiArco>();
				mappaArchiUscenti.put(da.idLocalitaProvenienza, lda);
			}
			lda.add(da);
		}
		mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
		localitaFermataRichiesta = new LinkedList<Integer>();
	}
	
	
	public boolean isNoteAbilitate() {
		return noteAbilitate;
	}


	public void setNoteAbilitate(boolean noteAbilitate) {
		this.noteAbilitate = noteAbilitate;
	}


	@Override
	public int getRowCount() {
		// Header rows are counted on top of the data rows. With every flag on except periodicity,
		// there are 1+2+1+1+1 = 6 header rows, so 20 localities give 26 rows.
		if(this.righeTabella == null) return 0;
		return this.righeTabella.size() +getRowHeaders();
	}
	public int getRowHeaders() {
		// The origin/destination flag adds two rows. This count must match the number of labels
		// getHeaderDescriptor produces, or header and data rows would overlap.
		return (visualizzaNumeroTreno?1:0) + (visualizzaOD?2:0) + (visualizzaTrainset?1:0) + (visualizzaDiagram?1:0) + (visualizzaTOC?1:0) + (visualizzaPeriodicita?1:0);
	}
	private String getHeaderDescriptor(int r) {
		// The order of additions fixes which header sits at each row index. With every flag on: 0
		// nt, 1 toc, 2 orig, 3 dest, 4 ts, 5 days, 6 diag. An index past the end yields an empty
		// label, which getValueAt turns into a null cell.
		List<String> headerLabels = new LinkedList<String>();
		if (visualizzaNumeroTreno) headerLabels.add("nt");
		if (visualizzaTOC) headerLabels.add("toc");
		if (visualizzaOD) {headerLabels.add("orig");headerLabels.add("dest");}
		if (visualizzaTrainset) headerLabels.add("ts");
		if (visualizzaPeriodicita) headerLabels.add("days");
		if (visualizzaDiagram) headerLabels.add("diag");
		if (r >= headerLabels.size()) return "";
		else return headerLabels.get(r);
	}

	@Override
	public int getColumnCount() {
		if(this.colonneTabella == null) return 0;		
		// Column 0 holds locality names and column 1 the event label. The train in list position i
		// is shown in column i+2, hence the col-2 offsets throughout.
		return this.colonneTabella.size()+2; // due colonne in più: una per stazioni e una per eventi
	}

	@Override
	public Object getValueAt(int row, int col) {
		// In header rows, column 0 gets the localized label and train columns get a per-train
		// value. Column 1 and out-of-range columns stay empty.
		if (row<getRowHeaders()) {
			String desc = getHeaderDescriptor(row);
			if (desc.equals("")) return null;
			switch(desc) {
			case "nt":
				if (col == 0){
					return testi.getString("WorkingTimeTable.numeroTreno");
				} else if(col-2>=0 && col-2 < colonneTabella.size()){
					IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
					return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
				}
				else{
					return EMPTY;
				}
			case "toc":
				if (col == 0){
					return testi.getString("GBTT.toc");
				} else if(col-2>=0 && col-2 < colonneTabella.size()){
					IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
					Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
					// The operator name uses the code type set by setTipoCodice; a train with no
					// operator id shows an empty cell.
					return idGestore==null?"":datiGestori.getGestoreDaID(interfacciaOrario.getTreni().getGestoreTreno(idTreno)).getDescrizione(tipoCodice);
				}
				else{
					return EMPTY;
				}
			case "dept":
				if (col == 0){
					return testi.getString("WorkingTimeTable.orarioPartenzaOrigine");
				} else if(col >= 2){
					IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
					LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
					DatiPercorsoLocalita datiPartenza = percorso.getFirst();
					return formatOra(ColonneManager.getOrarioPubblicato(datiPartenza,true,usaWorkingSePubblicatoMancante));
				}
				return EMPTY;
			case "orig":
				if (col == 0){
					return testi.getString("WorkingTimeTable.da");
				} else if(col >= 2){
					IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
					LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
					DatiPercorsoLocalita datiPartenza = percorso.getFirst();
					// The origin is the first entry of the train route. With OD abbreviations on,
					// the name is cut to at most five characters: a nine-character name keeps its
					// first five, and shorter names are unchanged thanks to Math.min.
					DatiLocalita dl = mapLocalita.get(datiPartenza.idLocalita);
					String nomeStazione = dl.getDescrizione(tipoCodice);
					if (nomeStazione == null) nomeStazione = "";
					if (abbreviazioniOD){
						nomeStazione = nomeStazione.substring(0,Math.min(nomeStazione.length(),5));
					}
					return nomeStazione;
				}
				else{
					return EMPTY;
				}
			case "dest":
				if (col == 0){
					return testi.getString("WorkingTimeTable.a");
				} else if(col >= 2){
					IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
					LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
					// The destination is the last entry of the train route, handled like the
					// origin.
					DatiPercorsoLocalita datiPartenza = percorso.getLast();
					DatiLocalita dl = mapLocalita.get(datiPartenza.idLocalita);
					String nomeStazione = dl.getDescrizione(tipoCodice);
					if (nomeStazione == null) nomeStazione = "";
					if (abbreviazioniOD){
						nomeStazione = nomeStazione.substring(0,Math.min(nomeStazione.length(),5));					
					}
					return nomeStazione;
				}
				else{
					return EMPTY;
				}
			case "ts":
				if (col == 0){
					return testi.getString("WorkingTimeTable.trainset");
				} else if(col-2>=0 && col-2 < colonneTabella.size()){
					IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
					List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
					if (ldcc == null || ldcc.isEmpty()) return EMPTY;
					// Composition names are de-duplicated in order of first appearance and joined
					// with "/". Names A, B, A give "A/B".
					Set<String> composizioni = new HashSet<String>();
					String descComposizione = "";
					for (IDatiCambioComposizioneTreno dcct : ldcc){
						String nomeComposizione = dcct.getComposizioneModel().getDescrizione(tipoCodice);
						if (composizioni.contains(nomeComposizione)) continue;
						composizioni.add(nomeComposizione);
						if (!descComposizione.isEmpty()) descComposizione += "/";
						
						descComposizione += nomeComposizione;
					}
					return descComposizione;
				}
				else{
					return EMPTY;
				}
			case "diag":
				if (col == 0){
					return testi.getString("GBTT.numeroDiagramHeader");
				} else if(col-2>=0 && col-2 < colonneTabella.size()){
					IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
					List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
					if (ldcc == null || ldcc.isEmpty()) return EMPTY;
					
					// primo passaggio del treno presente in tabella
					DatiPercorsoLocalita dpl = null;
					for(int r = 0;r< this.getRowCount()-getRowHeaders();r++){
						DatiPercorsoLocalita dpl2 = getDatiPercorsoLocalitaRigaColonna(r, col-2);
						if (dpl2!=null){
							dpl=dpl2;
							break;
						}
					}
					if (dpl==null) return "";
					List<IDatiRotabiliTreno> drtList = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, dpl.passaggio).getRotabili();
					
					String rotabiliStr = "";
					// Vehicle descriptions are joined with "+". An empty vehicle list shows the
					// localized empty-diagram text instead of a blank.
					if(drtList.isEmpty()){
						rotabiliStr = testi.getString("GBTT.emptyDiagram");
					}
					else{
						for(IDatiRotabiliTreno drt: drtList){
							if (!rotabiliStr.isEmpty()) rotabiliStr +="+";
							rotabiliStr += drt.getRotabile().getDescrizione();
						}
					}
					return rotabiliStr;
				}
				else{
					return EMPTY;
				}
			case "days":
				if (col == 0){
					return testi.getString("GBTT.periodicita");
				} else if(col-2>=0 && col-2 < colonneTabella.size()){
					IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
					List<DatiPeriodicitaTreno> ptList = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
					// No periodicity gives an empty cell and several give the localized "multiple"
					// label. A single one without a service id is matched against service weekly
					// patterns; if nothing matches, the bitmask label is shown.
					if (ptList.isEmpty()) return EMPTY;
					if (ptList.size()>1) return testi.getString("GBTT.periodicitaMultipla");
					Integer idServizio = ptList.get(0).idServizio;
					if (idServizio == null){
						idServizio = getIDServizioTrenoVerosimile(idTreno);
					}
					if (idServizio != null){
						return interfacciaOrario .getPeriodicita().getPeriodicitaServizio(idServizio).getNomeBreve();
					}
					else{
						return testi.getString("GBTT.periodicitaBitmask");
					}
				}
				else{
					return EMPTY;
				}	
			}
		}
		// From here on, row indexes the data rows, with the header block removed.
		row = row - getRowHeaders();

		// Column 0 shows the locality name, indented when secondary. Column 1 shows the arrival or
		// departure label, and the "Sigla" suffix selects the abbreviated resource key when
		// abbreviations are on. A row of neither kind gets an empty cell.
		if (col < 2){
			if (row>=0 && row< righeTabella.size()){
				LocalitaTipo ld = righeTabella.get(row);
				if (col == 0){
					DatiLocalita dl = mapLocalita.get(ld.getIdLocalita());
					if (dl != null){
						String s = dl.getDescrizione(tipoCodice);
						if (ld.isSecondaria() && s != null) s = TABULATION + s;
						if (s != null) return s;
					}
					return EMPTY;
				}
				if (col == 1){
					String strSigla = "";
					if (abbreviazioni) strSigla = "Sigla";
					if (ld.isDatoArrivo()) return testi.getString("GBTT.arrivo" + strSigla);
					if (ld.isDatoPartenza()) return testi.getString("GBTT.partenza" + strSigla);
				}
			}
			return EMPTY;
		}

		// A train cell is resolved in a fixed priority: transit bar, then "X" for an unrounded
		// time, then continuation arrows, then a connection time, then the published time. The
		// first case that applies decides the cell.
		if(col  >=2 && col -2 <colonneTabella.size() && row>=0 && row< righeTabella.size()){
			IDTreno idTreno = colonneTabella.get(col-2).getIdTreno();
			LocalitaTipo lt = righeTabella.get(row);
			
			if (visualizzaBarreTransiti && visualizzaTransitoTrenoLocalitaColonna(colonneTabella.get(col-2),lt.getIdLocalita())){
				return "|";
			}
			// Unless unrounded times are allowed, a stop whose time is not a multiple of 30 shows
			// "X" in place of the time.
			if (!consideraTempiNonArrotondati && isOrarioNonArrotondato(colonneTabella.get(col-2),lt)){
				return "X";
			}
			// Arrows are drawn only where this column has no data for the locality and the row
			// does not show connections. "<-----" marks a row just above the column's first
			// locality when the same train also occupies an earlier column. "----->" marks a row
			// just below its last locality when the same train occupies a later column.
			if (!isLocalitaInLista(colonneTabella.get(col-2).getListLocalitaDati(),lt) && !lt.isMostraConnessioni() && visualizzaFrecce){
				if (row +1 < righeTabella.size() && !colonneTabella.get(col-2).getListLocalitaDati().isEmpty() && colonneTabella.get(col-2).getListLocalitaDati().get(0).getIdLocalita() == righeTabella.get(row+1).getIdLocalita() && righeTabella.get(row).getIdLocalita() != righeTabella.get(row+1).getIdLocalita()){
					int foundC = 0;
					// This finds the leftmost column holding this train. If the train sits in
					// column indexes 1 and 4, then at index 4 the search stops at 1; since 1 < 4,
					// the arrow points left.
					for (foundC = 0;foundC<colonneTabella.size() && !colonneTabella.get(foundC).getIdTreno().equals(idTreno); foundC++);
					if (foundC  < col-2){
						return "<-----";
					}
				}
				if (row - 1 >= 0 && !colonneTabella.get(col-2).getListLocalitaDati().isEmpty() && colonneTabella.get(col-2).getListLocalitaDati().get(colonneTabella.get(col-2).getListLocalitaDati().size()-1).getIdLocalita() == righeTabella.get(row-1).getIdLocalita() && righeTabella.get(row).getIdLocalita() != righeTabella.get(row-1).getIdLocalita()){
					int foundC = 0;
					// The search runs from the right, so it finds the rightmost column holding
					// this train and points right only when that column lies after this one.
					for (foundC = colonneTabella.size()-1;foundC>=0 && !colonneTabella.get(foundC).getIdTreno().equals(idTreno); foundC--);
					if (foundC  > col-2){
						return "----->";
					}
				}
			}
			
			// Connection cells show the time supplied by gestoreCoincidenze. When that time
			// belongs to a different train, it is wrapped in HTML that Swing renders as red
			// italics. The null train id passed to formatOraPassaggio skips both the connection
			// label and the route-based request-stop check.
			if (colonneTabella.get(col-2).contieneConnessione(lt.getIdLocalita(),lt.isDatoPartenza())){
				
				Integer idLocalita = gestoreCoincidenze.getLocalitaCoincidenza(idTreno, lt, righeTabella);
				if (idLocalita == null) return "";

				Coincidenza coincidenza = gestoreCoincidenze.getCoincidenza(idTreno, lt.getIdLocalita(),lt.isDatoPartenza());
				if (coincidenza == null) return "";

				String htmlPrima = "";
				String htmlDopo = "";
				
				if (!coincidenza.idTreno.equals(colonneTabella.get(col-2).getIdTreno())){
					htmlPrima = "<html><i><font color=#FF0000>";
					htmlDopo = "</font></i></html>";
				}
				
				return htmlPrima
						+ formatOraPassaggio(null,0,new OrarioGBTT(coincidenza.orario,lt.isDatoPartenza()),lt)
						+ htmlDopo;
			}
			
			getDatiPercorsoRigaColonna(row,col-2);
			DatiPercorsoLocalita dpl = getDatiPercorsoLocalitaRigaColonna(row,col-2);
			
			// An arrival row takes the departure time when the passage is a PARTENZA, unless
			// the table has a departure row for that locality. In all other cases the row's
			// own type decides.
			OrarioGBTT orario = ColonneManager.getOrarioPubblicato(interfacciaOrario,dpl,lt.isDatoPartenza() || (lt.isDatoArrivo() && dpl != null && dpl.tipoPassaggio == TipoPassaggio.PARTENZA && !ColonneManager.righeContengonoPartenzaLocalita(righeTabella, lt.getIdLocalita())),usaWorkingSePubblicatoMancante);
			// A missing time leaves the cell empty; otherwise the route entry's train and passage
			// drive the suffixes.
			if (orario == null) return "";
			else {
				return formatOraPassaggio(dpl.idTreno,dpl.passaggio,orario,lt);
			}
		}

		return EMPTY;
	}
	
	/**
	 * Cerca il servizio il cui codice settimanale (a partire dal lunedì) coincide con
	 * la prima settimana di circolazione del treno.
	 */
	private Integer getIDServizioTrenoVerosimile(IDTreno idt) {
		 if (idt.getIDTreno()== 273792)
			 System.out.println("com.cymelia.workingTimeTable.gbtt.GBTTTableModel.getIDServizioTrenoVerosimile()");
		// Only the first periodicity's occurrence flags are used. Fewer than seven days cannot
		// form a week, so no service can be inferred.
		boolean[] bitmask = interfacciaOrario.getTreni().getPeriodicitaTreno(idt).getFirst().occorrenze;
		if (bitmask.length < 7) return null;
		// iStart becomes the first running day, or stays 0 if the train never runs.
		int iStart = 0;
		for(int i=0;i<bitmask.length;i++){
			if(bitmask[i]){
				iStart = i;
				break;
			}
		}
		// The start is clamped so that a full seven-day window fits. With length 30 and first
		// running day 27, the start becomes 23.
		if (iStart + 7 > bitmask.length) iStart = bitmask.length-7;
		// The scenario date mapping finds the offset of the first Monday inside the window. If no
		// day in it is a Monday, the offset stays 0.
		int iMonday = 0;
		for (int i =0;i<7;i++){
			Calendar c = Calendar.getInstance();
			c.setTime(tb.datiScenario.dataDaGiornata(iStart+i));
			if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
				iMonday = i;
				break;
			}
		}
		
		// This builds a Monday-first week pattern, stepping back seven days when an index runs
		// past the end. With length 30, start 23 and Monday offset 3, the index for i=4 is 30,
		// which wraps to 23.
		boolean[] compareBmask = new boolean[7];
		for(int i=0;i<7;i++){
			compareBmask[i] = bitmask[iStart+i+iMonday+(iStart+i+iMonday>=bitmask.length?-7:0)];
		}
		
			// Every code of every service is compared with the week pattern. The first exact match
			// returns its service id, so the iteration order of the services map decides between
			// equal codes.
			for(int idServizio : interfacciaOrario.getPeriodicita().getNomiCompletiServizi().values()){
				IDatiPeriodicitaServizio dps =  interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizio);
				for (IDatiPeriodicitaCodice dpc : dps.getPeriodicitaCodici()){
					if (Arrays.equals(dpc.getCodice(), compareBmask)){
						return dpc.getIdServizio();
					}
				}
			}
			
		return null;
	}
	/**
	 * Only the locality id is compared, so an arrival row and a departure row of the same locality
	 * both count as present.
	 */
	private boolean isLocalitaInLista(List<LocalitaTipo> ltList,LocalitaTipo lt){
		for(LocalitaTipo ltFromList :ltList){
			if (ltFromList.getIdLocalita() == lt.getIdLocalita()) return true;
			
		}
		return false;
	}
	
	/**
	 * Returns the train route entry whose locality and passage number equal those the column
	 * records for this row's locality. It returns null when the column has no passage there or the
	 * train has no route.
	 */
	private DatiPercorsoLocalita getDatiPercorsoLocalitaRigaColonna(int row,int col){
		LocalitaTipo lt = righeTabella.get(row);
		ColonnaGBTT c = colonneTabella.get(col);
		List<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(c.getIdTreno());
		Integer passaggio = c.getPassaggioLocalita(lt.getIdLocalita());
		if (passaggio == null) return null;
		if (dplList == null)return null;
		for (DatiPercorsoLocalita dpl : dplList){
			if (dpl.idLocalita == lt.getIdLocalita() && dpl.passaggio == passaggio){
				return dpl;
			}
		}
		return null;	
	}
	private DatiPercorso getDatiPercorsoRigaColonna(int row,int col){
		LocalitaTipo lt = righeTabella.get(row);
		ColonnaGBTT c = colonneTabella.get(col);
		LinkedList<DatiPercorso> ldp = mapVisualizzazioni.get(c.getIdTreno());
		Integer passaggio = c.getPassaggioLocalita(lt.getIdLocalita());
		if (passaggio == null) return null;
		if (ldp == null)return null;
		for (DatiPercorso dp : ldp){
			if (dp.idLocalita == lt.getIdLocalita() && dp.passaggio == passaggio){
				return dp;
			}
		}
		return null;	
	}
	/**
	 * Zero-pads the remainder modulo 60 to two digits, so 125 gives "05".
	 */
	private String getSecondi(int orario){
		int s = orario % 60;
		return (s<10?"0":"") + s % 60;
	}
	/**
	 * The four handled formats are those listed by getSupportedTimeFormatDescriptions; any other
	 * string falls back to the HHmm layout.
	 */
	private String formatOra(int s){
		switch (formatoOrario){
		case "HHmm":
			return oraParser.format(s) + minutiParser.format(s);
		case "HH:mm":
			return oraParser.format(s) + ":" + minutiParser.format(s);
		case "HHmmss":
			return oraParser.format(s) + minutiParser.format(s) + getSecondi(s);
		case "HH:mm:ss":
			return oraParser.format(s) + ":" + minutiParser.format(s) + ":" + getSecondi(s);
		}
		return oraParser.format(s) + minutiParser.format(s);
	}

	private String formatOraPassaggio(IDTreno idt,int passaggio,OrarioGBTT orario,LocalitaTipo lt){
		if (orario == null) return "";
		if (orario.getOrario() == null) return "";
		String lettera = "";
		// The letter marks a time of the other kind: "a" for an arrival shown on a departure row,
		// and "d" for a departure shown on an arrival row.
		if (lt.isDatoPartenza() && !orario.isPartenza()){
			lettera = "a";
		}
		else if (!lt.isDatoPartenza() && orario.isPartenza()){
			lettera = "d";
		}

		// If the table also has a row of the time's own kind for this locality, this cell stays
		// empty, so the time appears only once.
		if (lettera.length() != 0){
			for (LocalitaTipo riga : righeTabella){
				if (riga.getIdLocalita() == lt.getIdLocalita() &&	riga.isDatoPartenza() == orario.isPartenza()){	
					return "";
				}
			}	
		}
		
		String letteraConn = getIdentificativoConnessione(idt,passaggio);
		if (letteraConn.length()>0) letteraConn = " ("+letteraConn+")";
		// The passage number is used as a 1-based index into the train route. A stop without a
		// scheduled time, or a locality in the request list, adds "x". With HHmm, a request stop
		// at 0830 with connection label A yields "0830x (A)".
		boolean fermataRichiesta = localitaFermataRichiesta.contains(lt.getIdLocalita()) || (idt != null && interfacciaOrario.getTreni().getPercorso(idt).get(passaggio-1).tipoPassaggio == TipoPassaggio.FERMATA_SENZA_ORARIO);
		return formatOra(orario.getOrario())+lettera+(fermataRichiesta&&lettera.length()==0?"x":"")+letteraConn;
	}
	
	/**
	 * A group is checked on its arriving passages when the train arrives into it or sits in the
	 * middle, and on its departing passages when it departs or sits in the middle. The first group
	 * with an equal train and passage supplies the label.
	 */
	private String getIdentificativoConnessione(IDTreno idt,int passaggio){
		if (noteAbilitate && idt != null){
			for (DatiTrenoCorrispondente dtc : identificativiGiri.keySet()){
				if (dtc.isInArrivo(idt) || dtc.isInMezzo(idt)){
					for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo){
						if (tp.getIDTreno().equals(idt) && tp.getPassaggio() == passaggio){
							return identificativiGiri.get(dtc);
						}
					}
				}
				if (dtc.isInPartenza(idt) || dtc.isInMezzo(idt)){
					for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza){
						if (tp.getIDTreno().equals(idt) && tp.getPassaggio() == passaggio){
							return identificativiGiri.get(dtc);
						}
					}
				}
			}
			return "";
		}
		return "";
	}
	
	/**
	 * setData stores the given collections by reference along with every display flag. The
	 * structure-change event makes the JTable rebuild its columns, because the column count
	 * depends on the new train list.
	 */
	void setData(List<LocalitaTipo> righeTabella,List<ColonnaGBTT> colonne,
					Map<DatiTrenoCorrispondente,String> identificativiGiri,
					Map<IDTreno,LinkedList<DatiPercorso>> mapVisualizzazioni, Map<Integer,DatiLocalita> mapLocalita,
					List <Integer> listFermateRichieste,GestoreCoincidenze gestoreCoincidenze,
					boolean visualizzaFrecce,boolean abbreviazioni,boolean abbreviazioniOD,
					boolean visualizzaNumeroTreno,boolean visualizzaTOC,boolean visualizzaOD,boolean visualizzaTrainset,
					boolean visualizzaDiagram,boolean visualizzaBarreTransiti,boolean usaWorkingSePubblicatoMancante,
					boolean consideraTempiNonArrotondati,boolean visualizzaPeriodicita,String formatoOrario){
		this.righeTabella = righeTabella;
		
		this.colonneTabella = colonne;
		this.mapVisualizzazioni = mapVisualizzazioni;
		this.mapLocalita = mapLocalita;
		this.visualizzaFrecce = visualizzaFrecce;
		this.abbreviazioni = abbreviazioni;
		this.abbreviazioniOD = abbreviazioniOD;
		this.localitaFermataRichiesta=listFermateRichieste;
		this.identificativiGiri =  identificativiGiri;
		this.gestoreCoincidenze = gestoreCoincidenze;
		this.visualizzaNumeroTreno = visualizzaNumeroTreno;
		this.visualizzaTOC = visualizzaTOC;
		this.visualizzaOD = visualizzaOD;
		this.visualizzaTrainset = visualizzaTrainset;
		this.visualizzaDiagram = visualizzaDiagram;
		this.visualizzaBarreTransiti = visualizzaBarreTransiti;
		this.usaWorkingSePubblicatoMancante = usaWorkingSePubblicatoMancante;
		this.consideraTempiNonArrotondati = consideraTempiNonArrotondati;
		this.visualizzaPeriodicita = visualizzaPeriodicita;
		this.formatoOrario = formatoOrario;
		
		this.fireTableStructureChanged();
	}
	
	/**
	 * Descriptions throughout the grid depend on the code type, so the whole structure is
	 * refreshed. A null value is rejected with an IllegalArgumentException.
	 */
	void setTipoCodice(IDatiTipoCodice tipoCodice){
		Preconditions.checkArgument(tipoCodice != null,"Type name is undefined");
		this.tipoCodice = tipoCodice;
		this.fireTableStructureChanged();
	}
	
	@Override
	public String getColumnName(int column) {
		// Column headers stay blank because the header information is drawn as rows of the grid.
		return EMPTY;
	}
		 
	/**
	 * Walks the train route in order. It is true only when the locality is reached after the
	 * column's first locality and its passage is a transit. Meeting the column's last locality
	 * before reaching it, or never meeting the first locality, gives false.
	 */
	private boolean visualizzaTransitoTrenoLocalitaColonna(ColonnaGBTT col,int idLocalita){
		List<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(col.getIdTreno());
		boolean primaLocalitaTrovata = false;
		for(DatiPercorsoLocalita dpl: dplList){
			if (col.getPrimaLocalita().getIdLocalita() == dpl.idLocalita)primaLocalitaTrovata=true;
			if (dpl.idLocalita == idLocalita){ 
				if (!primaLocalitaTrovata) return false;
				else if (dpl.tipoPassaggio == TipoPassaggio.TRANSITO)	return true;
				else return false;
			}
			else if (col.getUltimaLocalita().getIdLocalita() == dpl.idLocalita){
				return false;
			}
		}
		return false;
	}

	private boolean isOrarioNonArrotondato(ColonnaGBTT col, LocalitaTipo lt) {
		List<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(col.getIdTreno());
		boolean primaLocalitaTrovata = false;
		for(DatiPercorsoLocalita dpl: dplList){
			if (col.getPrimaLocalita().getIdLocalita() == dpl.idLocalita)primaLocalitaTrovata=true;
			if (dpl.idLocalita == lt.getIdLocalita()){ 
				if (!primaLocalitaTrovata) return false;
				// Only stops, service stops, and arrival or departure passages matching the row's
				// kind are checked. A time of 3645 leaves remainder 15 and counts as unrounded,
				// while 3630 does not.
				if (dpl.tipoPassaggio == TipoPassaggio.FERMATA || dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO || (dpl.tipoPassaggio == TipoPassaggio.ARRIVO && lt.isDatoArrivo()) || (dpl.tipoPassaggio == TipoPassaggio.PARTENZA && lt.isDatoPartenza())){
					Integer orario = ColonneManager.getOrarioPubblicato(dpl, lt.isDatoPartenza(), usaWorkingSePubblicatoMancante);
					if (orario == null) return false;
					else return orario % 30 != 0;
				}
				else return false;
			}
			else if (col.getUltimaLocalita().getIdLocalita() == dpl.idLocalita){
				return false;
			}
		}
		return false;
	}

	/**
	 * These are the formatoOrario values that formatOra handles explicitly, in the order offered
	 * to callers.
	 */
	static List<String> getSupportedTimeFormatDescriptions(){
		List<String> timeFormats = new ArrayList<String>();
		timeFormats.add("HHmm");
		timeFormats.add("HH:mm");
		timeFormats.add("HHmmss");
		timeFormats.add("HH:mm:ss");
		return timeFormats;
	}
}
