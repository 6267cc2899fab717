package com.cymelia.fondamentali.orari;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Funge da connettore fra l'applicazione
 * e il database (in postgreSQL).
 * Incapsula al suo interno una Connection al DB.
 *
 */
public class DBConnector {
	
	// oggetto per connettersi al DB
	private Connection con;
	
	// ID dello scenario
	private int idScenario;

	public DBConnector(Connection con, int idScenario) {
		this.con = con;
		this.idScenario = idScenario;
	}
	
	/**
	 * Carica il circolato dei treni forniti in input. Verranno caricati solo i valori di circolato
	 * per i treni e le giornate specificati nella mappa dei dati mancanti.
	 * @param io un {@code InterfacciaOrario} relativo ad un orario pianificato
	 * @param ct un oggetto non null di {@code CircolatoTreni} che avr&agrave; il compito di memorizzare i dati di circolato
	 * 		  caricati dal database
	 * @param datiMancanti una mappa nella forma "treno -&gt; giornate per le quali vale il circolato" che indica
	 * 		  per quali treni e giornate &egrave; necessario caricare il circolato dal database.
	 */
	protected void caricaCircolato(InterfacciaOrario io, CircolatoTreni ct, Map<IDTreno, Set<Integer>> datiMancanti){
		
		// estraggo i treni dal dominio della mappa
		Set<IDTreno> treni = datiMancanti.keySet();
		// estraggo l'insieme di tutte le giornate coinvolte
		Set<Integer> giornate = new HashSet<>();
		for(Set<Integer> giornateTreno : datiMancanti.values())
			giornate.addAll(giornateTreno);
		
		// carico il circolato
		caricaCircolato(io, ct, treni, giornate, null, datiMancanti);
	}
	
	/**
	 * Carica il circolato dei treni forniti in input.
	 * @param io un {@code InterfacciaOrario} relativo ad un orario pianificato
	 * @param ct un oggetto non null di {@code CircolatoTreni} che avr&agrave; il compito di memorizzare i dati di circolato
	 * 		  caricati dal database
	 * @param treni l'insieme dei treni per i quali raccogliere i dati di {@code CircolatoTreni}. 
	 * @param giornate l'insieme delle giornate di interesse. Se &egrave; null viene usato l'insieme
	 * 			di tutte le possibili giornate 
	 * @param localita l'insieme delle localit&agrave; di interesse: ovvero, verranno memorizzati
	 * 			tutti gli oggetti di {@code CircolatoTreni} relativi a quei treni che passano
	 * 			da almeno una delle localit&agrave; in esame. Se &egrave; null non viene applicato
	 * 			il filtro delle localit&agrave;.
	 */
	protected void caricaCircolato(InterfacciaOrario io, CircolatoTreni ct, Collection<IDTreno> treni, 
				Set<Integer> giornate, Set<Integer> localita){
		caricaCircolato(io, ct, treni, giornate, localita, null);
	}
	
	private void caricaCircolato(InterfacciaOrario io, CircolatoTreni ct, Collection<IDTreno> treni, 
				Set<Integer> giornate, Set<Integer> localita, Map<IDTreno, Set<Integer>> datiMancanti){
		
		// Empty giornate or empty localita means nothing can match, so the method returns without
		// touching the database; null means no filter on that dimension.
		if((giornate == null || !giornate.isEmpty()) && (localita == null || !localita.isEmpty())){
		
			try {
				String query = "SELECT TC.\"IDTreno\", TC.\"Passaggio\", TC.\"Giornata\", TC.\"DifferenzaArrivo\", TC.\"DifferenzaPartenza\"," +
								" TC.\"IDBinarioStazione\"" +
								" FROM \"tblCircolato\" TC";
				
				Integer treniPstmtIndex = null, giornatePstmtIndex = null;
				int scenarioPstmtIndex = 1, maxPstmtIndex = 0;
				
				// join con tblTreno cosi' da selezionare solo i circolati relativi allo scenario indicato
				query += " JOIN \"tblTreno\" TT ON TC.\"IDTreno\" = TT.\"IDTreno\"";
				boolean whereWritten = false;
				
				// preparazione array di treni
				List<Integer> arrayTreni = new ArrayList<>();
				
				// carico i treni richiesti
				if(treni != null && !treni.isEmpty()){
					// When localita filters out every train, arrayTreni stays empty and the ANY
					// clause matches no row, so nothing is loaded.
					query += " WHERE TC.\"IDTreno\" = ANY (?)";
					whereWritten = true;
					for(IDTreno idt : treni){
						// se sono state indicate delle localita'
						if(localita != null)
							// allora devo considerare solo quei treni che vi passano
							if(!isTrenoPassantePerUnaDelleLocalita(io, idt, localita))
								continue;
						
						arrayTreni.add(idt.getIDTreno());
					}
					
					maxPstmtIndex++;
					treniPstmtIndex = maxPstmtIndex;
					// The scenario parameter always comes last, so its index is one past the last
					// array parameter: 1 with no filters, 2 with one filter, 3 with both.
					scenarioPstmtIndex = treniPstmtIndex + 1;
				}
				
				// carico le giornate richieste
				if(giornate != null && !giornate.isEmpty()){
					if(!whereWritten){
						query += " WHERE";
						whereWritten = true;
					} else
						query += " AND";
					query += " TC.\"Giornata\" = ANY (?)";
					
					maxPstmtIndex++;
					giornatePstmtIndex = maxPstmtIndex;
					scenarioPstmtIndex = giornatePstmtIndex + 1;
				}
				
				if(!whereWritten){
					query += " WHERE TT.\"IDScenario\" = ?";
					whereWritten = true;
				} else
					query += " AND TT.\"IDScenario\" = ?";
				
				PreparedStatement pstmt = con.prepareStatement(query);
				
				if(treniPstmtIndex != null)
					pstmt.setArray(treniPstmtIndex, con.createArrayOf("integer", arrayTreni.toArray()));
				if(giornatePstmtIndex != null)
					pstmt.setArray(giornatePstmtIndex, con.createArrayOf("integer", giornate.toArray()));
				pstmt.setInt(scenarioPstmtIndex, idScenario); // settaggio di parametro su ID scenario
				
				// treni null or empty stands for all the trains, as in the query above.
				Map<Integer, IDTreno> idTreni = new TreeMap<>();
				for(IDTreno idTreno : treni != null && !treni.isEmpty() ? treni : io.getTreni().getListaIDTreni())
					idTreni.put(idTreno.getIDTreno(), idTreno);
				
				try(ResultSet res = pstmt.executeQuery()){
					while(res.next()){
						Integer idTrenoInt = res.getInt(1);
						// Rows whose IDTreno is not among the requested trains give a null IDTreno
						// here.
						IDTreno idTreno = idTreni.get(idTrenoInt);
						Integer passaggio = res.getInt(2);
						Integer giornata = res.getInt(3);
						Integer differenzaArrivo = res.getInt(4);
						if(res.wasNull())
							differenzaArrivo = null;
						Integer differenzaPartenza = res.getInt(5);
						if(res.wasNull())
							differenzaPartenza = null;
	
						// A row with neither an arrival nor a departure difference carries no
						// delay information and is skipped before any lookup.
						if(differenzaArrivo == null && differenzaPartenza == null)
							continue;
						
						Integer idBinarioStazione = res.getInt(6);
						// An IDBinarioStazione of 0 is treated the same as a SQL NULL, since
						// getInt returns 0 for NULL and the two cannot be told apart before
						// wasNull.
						if(idBinarioStazione.equals(0) || res.wasNull())
							idBinarioStazione = null;
						
						// ricavo il riferimento al percorso localita' corrispondente al circolato
						// che sto caricando. Cosi' ho a disposizione il tempo di arrivo e partenza programmati (rispetto all'ora 0:00)
						DatiPercorsoLocalita dpl = null;
						try{
							// Passaggio is 1-based against the 0-based path list: passaggio 3
							// reads element 2. A value of 0 or less leaves dpl null and the row is
							// dropped.
							if(passaggio > 0)
								dpl = io.getTreni().getPercorso(idTreno).get(passaggio - 1);
						} catch(Exception dplEx){
							// The message reports the requested pass against the path length
							// before rethrowing, so an out-of-range Passaggio is visible in the
							// error stream; the exception itself still propagates out of the
							// method.
							System.err.println("Train " + io.getTreni().getNumeroTreno(idTreno) + " is looking for pass " + passaggio + ", but its path only has " 
										+ io.getTreni().getPercorso(idTreno).size() + " elements");
							throw dplEx;
						}
						
						// se non sono stati forniti i dati mancanti
						// oppure sono stati forniti e comprendono la giornata e il treno corrente,
						// allora puo' effettivamente memorizzare i dati letti in ct, 
						// altrimenti li scarta
						if(dpl != null && (datiMancanti == null || 	(datiMancanti.containsKey(idTreno) && 
								datiMancanti.get(idTreno).contains(giornata))))
							ct.addCircolatoTreno(idTreno, giornata, passaggio, 
									differenzaArrivo, differenzaPartenza, 
									somma(dpl.oraArrivo, differenzaArrivo), somma(dpl.oraPartenza, differenzaPartenza), 
									idBinarioStazione, false);
					}
				}
				pstmt.close();
				
			} catch (SQLException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			}
		}
	}
	
	/**
	 * Somma due interi, assegnando alla somma il valore <code>null</code> se almeno
	 * uno dei due valori &egrave; <code>null</code>.
	 * @param n1 il primo valore da sommare
	 * @param n2 il secondo valore da sommare
	 * @return la somma dei due valori, oppure <code>null</code> se almeno uno dei due &egrave; <code>null</code>
	 */
	private Integer somma(Integer n1, Integer n2){
		// Effective times stay null whenever the planned time or the difference is unknown, e.g.
		// somma(36000, null) is null while somma(36000, 120) is 36120.
		if(n1 == null || n2 == null)
			return null;
		return n1 + n2;
	}
	
	/**
	 * Controlla se il treno specificato passa per almeno una della localit&agrave;
	 * specificate.
	 * @param io un {@code InterfacciaOrario} relativo ad un orario pianificato
	 * @param idTreno il treno da controllare
	 * @param collectionIdLocalita la collezione di localit&agrave; da controllare
	 * @return <code>true</code> se il treno passa per una delle localita' della collezione,
	 * 		   <code>false</code> altrimenti
	 */
	private boolean isTrenoPassantePerUnaDelleLocalita(InterfacciaOrario io, IDTreno idTreno, 
			Collection<Integer> collectionIdLocalita){
		
		// Returns on the first matching location, so the cost depends on how early a match appears
		// in the path.
		for(DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno))
			if(collectionIdLocalita.contains(dpl.idLocalita))
				return true;
		
		return false;
	}
	
	/**
	 * Ottiene l'identificatore della giornata di riferimento, ovvero quella
	 * pi&ugrave; "normale", ovvero quella che pi&ugrave;
	 * frequentemente (in termini di treni offerti) si ripresenta. In caso di pari
	 * merito, si sceglie quella con ID pi&ugrave; piccolo.
	 * @return l'identificatore della giornata di riferimento, 0 se non ce n'&egrave;
	 * 		   alcuna, oppure <code>null</code> in caso di errore sul database
	 */
	protected Integer getGiornoRiferimento(){
		try {
			// Days are ranked by row count, which counts passages rather than distinct trains;
			// ties go to the smaller day ID.
			PreparedStatement pstmt = con.prepareStatement("SELECT \"Giornata\"\n" +
					"FROM \"tblCircolato\"\n" +
					"GROUP BY \"Giornata\"\n" +
					"ORDER BY COUNT(\"IDTreno\") DESC, \"Giornata\" ASC\n" +
					"LIMIT 1");
			ResultSet rs = pstmt.executeQuery();
			int res;
			// An empty table yields 0, distinct from the null returned on a database error.
			if(!rs.next()){
				pstmt.close();
				return 0;
			}
			else
				res = rs.getInt(1);
			pstmt.close();
			return res;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			return null;
		}
		
	}
	
	/**
	 * Elimina dal database i dati di circolato relativi ai treni specificati
	 * @param setTreni i treni dei quali eliminare i dati di circolato associati
	 */
	protected void eliminaCircolatoTreni(Set<IDTreno> setTreni){
		try {
			PreparedStatement pstmt = con.prepareStatement(
			"DELETE FROM \"tblCircolato\" WHERE \"IDTreno\" = ?;");
			// One DELETE is issued per train with the same prepared statement; an error stops the
			// loop, and trains already processed stay deleted.
			for(IDTreno idt : setTreni){
				pstmt.clearParameters();
				pstmt.setInt(1, idt.getIDTreno());
				pstmt.execute();
			}
			pstmt.close();
		} catch (Exception ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Scrive sul database le interpolazioni relative ai treni e alle giornate specificate,
	 * secondo i dati di interpolazione definiti per ogni treno da un opportuno oggetto di {@code CircolatoTreni}.
	 * I valori interpolati vengono inseriti nella tabella {@code tblCircolato}; gli inserimenti
	 * non riusciti vengono ignorati.
	 * @param mapInterpolazioni mappa che associa a ciascun treno da aggiornare un insieme di giornate e a
	 * 		  ciascuna giornata un insieme di passaggi per i quali scrivere le interpolazioni
	 * @param ct l'oggetto di {@code CircolatoTreni} a propria volta a disposizione, contenente appunto
	 * 		   tutti i dati di circolato per il treno in esame
	 */
	protected void aggiornaCircolato(Map<IDTreno, Map<Integer, Set<Integer>>> mapInterpolazioni, CircolatoTreni ct){

		try {
			
			String sqlStr = "INSERT INTO \"tblCircolato\"" +
							"(\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\") " +
							" VALUES (?, ?, ?, ?, ?);";
			
			PreparedStatement pstmt =  con.prepareStatement(sqlStr);
			for(IDTreno idt : mapInterpolazioni.keySet()){
				DatiRitardiTreno dtc = ct.getCircolatoTreno(idt);
				for(Integer gg : mapInterpolazioni.get(idt).keySet()){
					// Every train and day in the map must exist in ct, otherwise the lookup chain
					// fails and the outer handler logs the error and stops all remaining inserts.
					DatiRitardiPercorso rp = dtc.getRitardiGiornata(gg);
					for(Integer pass : mapInterpolazioni.get(idt).get(gg)){
						DatiRitardiPassaggio rpass = rp.getRitardiPassaggio(pass);
						
						pstmt.clearParameters();
						pstmt.setInt(1, idt.getIDTreno());
						pstmt.setInt(2, pass);
						pstmt.setInt(3, gg);
						// setInt needs non-null differences; a null here throws outside the inner
						// try and ends the whole update.
						pstmt.setInt(4, rpass.differenzaArrivo);
						pstmt.setInt(5, rpass.differenzaPartenza);
						
						// Each insert failure is swallowed individually, so one rejected row does
						// not stop the others.
						try {
							pstmt.execute();
						} catch (SQLException ex) {
						}
					}
				}
			}
				
			pstmt.close();
			
		} catch (Exception ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Controlla se nel database, con riferimento solamente a quel
	 * circolato pianificato (giornate pianificate positive), si 
	 * hanno dati di circolato (per tutto il percorso) per tutti 
	 * i treni nelle giornate indicate, oppure se certi treni
	 * in certe giornate presentano circolato in forma ridotta
	 * (= solo alcuni dati di libretto), che quindi dovr&agrave;
	 * essere esteso.
	 * <p>
	 * Ogni coppia treno-giornata viene considerata come "unit&agrave;
	 * minima" controllabile.
	 * @param io un {@code InterfacciaOrario} relativo ad un orario pianificato
	 * @param treni l'insieme dei treni per i quali valutare la completezza 
	 * 		  del relativo circolato nel DB.
	 * @param localita l'insieme delle localit&agrave; per cui filtrare i treni,
	 * 		  oppure <code>null</code> per non applicare alcun filtro.
	 * @param giornate l'insieme delle giornate rispetto alle quali valutare la
	 * 		  completezza dei dati di circolato nel DB.
	 * @return <code>true</code> se tutti i circolati dei treni considerati
	 * 		   risultano completi per le giornate considerate,
	 * 		   <code>false</code> se anche un solo circolato &eacute;
	 * 		   presente in forma ridotta.
	 */
	protected boolean isCircolatoFineCompleto(InterfacciaOrario io, Collection<IDTreno> treni, 
			Set<Integer> localita, Set<Integer> giornate){
		
		// Only the planned check exists, so this simply delegates.
		return isCircolatoPianificatoFineCompleto(io, treni, localita, giornate);
	}
	
	protected boolean isCircolatoPianificatoFineCompleto(InterfacciaOrario io, Collection<IDTreno> treni, 
			Set<Integer> localita, Set<Integer> giornate){
		try {
			// stringa SQL
			String sqlStr = "SELECT * FROM \"tblCircolato\" TC WHERE ";
			
			// contenitore di indici-array di parametri
			TreeMap<Integer, Array> paramsMap = new TreeMap<>();
			
			List<Integer> arrayTreni = null, arrayGiornate = null;
			
			// When both treni and giornate are null or empty, sqlStr ends in "WHERE " with no
			// condition here; a TRUE condition is appended below.
			if(treni != null && !treni.isEmpty()){
				// aggiunta di filtro per array treni
				sqlStr += "TC.\"IDTreno\" = ANY (?) ";
				
				arrayTreni = new ArrayList<>();
				for(IDTreno idt : treni){
					// se sono state indicate delle localita'
					if(localita != null)
						// allora devo considerare solo quei treni che vi passano
						if(!isTrenoPassantePerUnaDelleLocalita(io, idt, localita))
							continue;

					arrayTreni.add(idt.getIDTreno());
				}
				// The trains array, when present, is always parameter 1; later arrays take the
				// next free index through paramsMap.size() + 1.
				paramsMap.put(1, con.createArrayOf("integer", arrayTreni.toArray()));
			}
			if(giornate != null && !giornate.isEmpty()){
				// aggiunta di filtro per array giornate
				if(!paramsMap.isEmpty())
					sqlStr += "AND ";
				sqlStr += "\"Giornata\" = ANY (?) ";
				
				arrayGiornate = new ArrayList<>();
				for(Integer gg : giornate){
					arrayGiornate.add(gg);
				}
				paramsMap.put(paramsMap.size() + 1, con.createArrayOf("integer", arrayGiornate.toArray()));
			}
			
			// senza filtri si controllano tutti i circolati
			if(paramsMap.isEmpty())
				sqlStr += "TRUE ";
			// A circolato pair (train, day) with no matching pair in tblCircolatoFine marks
			// incomplete data; LIMIT 1 is enough because one such pair decides the result.
			sqlStr += "AND (\"IDTreno\", \"Giornata\") NOT IN (SELECT DISTINCT \"IDTreno\", \"Giornata\" " +
					"FROM \"tblCircolatoFine\" ";
			
			boolean whereAdded = false;
			
			if(arrayTreni != null){
				whereAdded = true;
				sqlStr += "WHERE \"IDTreno\" = ANY (?) ";
				// The same trains and days arrays are bound again for the subquery, giving up
				// to four parameters in order: trains, days, trains, days.
				paramsMap.put(paramsMap.size() + 1, con.createArrayOf("integer", arrayTreni.toArray()));
			}
			
			if(arrayGiornate != null){
				if(whereAdded)
					sqlStr += "AND ";
				else
					sqlStr += "WHERE ";
				sqlStr += "\"Giornata\" = ANY (?) ";
				paramsMap.put(paramsMap.size() + 1, con.createArrayOf("integer", arrayGiornate.toArray()));
			}
			
			sqlStr += ") LIMIT 1;";
			
			PreparedStatement pstmt = con.prepareStatement(sqlStr);
			for(Map.Entry<Integer, Array> entry : paramsMap.entrySet()){
				pstmt.setArray(entry.getKey(), entry.getValue());
			}
			
			ResultSet rs = pstmt.executeQuery();
			
			if(rs.next()){
				// esiste almeno un circolato senza corrispondente circolato fine
				pstmt.close();
				return false;
			}
			
			pstmt.close();
	
		} catch (SQLException sqle) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
			// A database error reports incomplete, so callers will rebuild the fine data rather
			// than trust it.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Permette di ottenere un insieme di identificativi di giornate contenente
	 * quelle fornite in ingresso, piu' eventuali giornate che permettono di 
	 * coprire le giornate estese da propagazione di ritardi (utile per caricare i dati di circolato
	 * in modo da evitare dataErrate inesistenti). Tali giornate non verranno aggiunte nei casi
	 * in cui: l'input sia gia' nullo, l'input sia vuoto, non ci siano ritardi e arrivi maggiori di 0.
	 * Se si procede con l'aggiunta, allora il numero di giornate supporto da aggiungere per
	 * ciascuna giornata richiesta sar&agrave; dato da 1 (pari a offset di 0 giorni + 1) + (MaxRitardo + MaxArrivo) / 86400,
	 * dove MaxRitardo &eacute; il massimo fra i ritardi di arrivo e partenza e MaxArrivo &eacute;
	 * il massimo fra gli orari di arrivo presenti nei percorsi
	 * @param giornate un insieme di identificatori di giornate, od anche <code>null</code>
	 * @return l'insieme di giornate originario piu' eventuali eventuali giornate supporto, oppure
	 * 		   <code>null</code> se originario era uguale a tale valore
	 * @throws SQLException se si hanno dei problemi di comunicazione con il database
	 */
	protected Set<Integer> getGiornateEstese(Set<Integer> giornate) throws SQLException{
		// null or empty input comes back unchanged, unlike getGiornateEstesePianificato which
		// returns a new empty set.
		if(giornate == null || giornate.isEmpty())
			return giornate;
		
		Set<Integer> giornateEstese = new HashSet<Integer>();
		
		giornateEstese.addAll(getGiornateEstesePianificato(giornate));
		
		return giornateEstese;
	}
	
	/**
	 * Permette di ottenere un insieme di identificativi di giornate contenente
	 * quelle fornite in ingresso, piu' eventuali giornate che permettono di 
	 * coprire le giornate estese da propagazione di ritardi (utile per caricare i dati di circolato
	 * in modo da evitare dataErrate inesistenti). Tali giornate non verranno aggiunte nei casi
	 * in cui: l'input sia gia' nullo, l'input sia vuoto non ci siano ritardi e arrivi maggiori di 0.
	 * Se si procede con l'aggiunta, allora il numero di giornate supporto da aggiungere per
	 * ciascuna giornata richiesta sar&agrave; dato da 1 (pari a offset di 0 giorni + 1) + (MaxRitardo + MaxArrivo) / 86400,
	 * dove MaxRitardo &eacute; il massimo fra i ritardi di arrivo e partenza e MaxArrivo &eacute;
	 * il massimo fra gli orari di arrivo presenti nei percorsi
	 * @param giornate un insieme di identificatori di giornate pianificate positive, od anche <code>null</code>
	 * @return l'insieme di giornate originario piu' eventuali eventuali giornate supporto, oppure
	 * 		   un insieme vuoto se l'originario era <code>null</code> o vuoto
	 * @throws SQLException se si hanno dei problemi di comunicazione con il database
	 */
	private Set<Integer> getGiornateEstesePianificato(Set<Integer> giornate) throws SQLException{
		
		Set<Integer> giornateEstese = new HashSet<Integer>();
		
		if(giornate == null || giornate.isEmpty())
			return giornateEstese;
		
		// cerco il massimo ritardo presente nel cirolato pianificato
		PreparedStatement pstmt = con.prepareStatement(
				"SELECT GREATEST(MAX(\"DifferenzaPartenza\"), MAX(\"DifferenzaArrivo\")) FROM \"tblCircolato\";");
		ResultSet rs = pstmt.executeQuery();
		int maxDelay = 0;
		if(rs.next())
			// ritorna il massimo ritardo fra la partenza e l'arrivo in ogni passaggio
			maxDelay = Math.max(0, rs.getInt(1));
		pstmt.close();
		
		// cerco il massimo arrivo presente nei percorsi delle localita'
		pstmt = con.prepareStatement("SELECT MAX(\"Arrivo\") FROM \"tblPercorsoLocalita\";");
		rs = pstmt.executeQuery();
		int ultimoArrivo = 0;
		if(rs.next())
			// ritorna il massimo orario di arrivo
			ultimoArrivo = rs.getInt(1);
		pstmt.close();
		
		// calcolo il numeno di giornate supporto: prendo la somma di ultimoArrivo e maxDelay,
		// la divido per 24*60*60 (un giorno), cosi' ottengo quanti giorni in piu' può durare
		// l'esecuzione momentanea di un treno, dato il suo orario originario e il ritardo
		int extraDays = (ultimoArrivo + maxDelay) / 86400;
		
		for(Integer gg : giornate){
			// aggiungo alle giornate richieste anche quelle necessarie per coprire estensione
			// del treno causa ritardi
			for(int i = 0; i <= extraDays && (gg - i) >= 0; ++i)
				giornateEstese.add(gg - i);
		}
		
		return giornateEstese;
	}
	
	private void eliminaCircolatoPianificatoFine(InterfacciaOrario io, Collection<IDTreno> treni, 
			Set<Integer> localita, Set<Integer> giornate){
		try {
			// stringa SQL
			String sqlStr = "DELETE FROM \"tblCircolatoFine\"";
			
			// contenitore di indici-array di parametri
			TreeMap<Integer, Array> paramsMap = new TreeMap<>();
			
			List<Integer> arrayTreni = null, arrayGiornate = null;
			
			if(treni != null && !treni.isEmpty()){
				// aggiunta di filtro per array treni
				sqlStr += " WHERE \"IDTreno\" = ANY (?) ";
				
				arrayTreni = new ArrayList<>();
				for(IDTreno idt : treni){
					// se sono state indicate delle localita'
					if(localita != null)
						// allora devo considerare solo quei treni che vi passano
						if(!isTrenoPassantePerUnaDelleLocalita(io, idt, localita))
							continue;

					arrayTreni.add(idt.getIDTreno());
				}
				// An empty trains list after the locality filter produces an ANY over an empty
				// array, deleting nothing for that filter.
				paramsMap.put(1, con.createArrayOf("integer", arrayTreni.toArray()));
			}
			// giornate is dereferenced without a null check, so this path requires a non-null set.
			if(!giornate.isEmpty()){
				// aggiunta di filtro per array giornate
				if(!paramsMap.isEmpty())
					sqlStr += " AND ";
				else
					sqlStr += " WHERE ";
				sqlStr += "\"Giornata\" = ANY (?) ";
				
				arrayGiornate = new ArrayList<>();
				for(Integer gg : giornate){
					arrayGiornate.add(gg);
				}
				paramsMap.put(paramsMap.size() + 1, con.createArrayOf("integer", arrayGiornate.toArray()));
			}
			
			// filtro sullo scenario
			sqlStr += (paramsMap.isEmpty() ? " WHERE " : " AND ") + "\"IDScenario\" = ?";
			sqlStr += ";";
			
			PreparedStatement pstmt = con.prepareStatement(sqlStr);
			for(Map.Entry<Integer, Array> entry : paramsMap.entrySet()){
				pstmt.setArray(entry.getKey(), entry.getValue());
			}
			pstmt.setInt(paramsMap.size() + 1, idScenario);
			
			pstmt.executeUpdate();
			
			pstmt.close();
	
		} catch (SQLException sqle) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
		}
	}
	
	/**
	 * Permette di eliminare tutti i dati del circolato fine
	 * associati all'insieme dei treni e alle giornate forniti in ingresso.
	 * @param io un {@code InterfacciaOrario} relativo ad un orario fine
	 * @param treni l'insieme dei treni nel quale cercare i treni necessari. Qualora fosse <code>null</code>,
	 * 		  non verr&agrave; applicato alcun filtro sui treni
	 * @param localita l'insieme delle localit&agrave; per cui cercare i treni necesari. Qualora fosse <code>null</code>,
	 * 		   si manterranno solo i treni specificati da {@code treni}, senza alcun filtro sulle localit&agrave;
	 * @param giornate l'insieme delle giornate di cui eliminare il circolato fine
	 * @see #eliminaCircolatoPianificatoFine(InterfacciaOrario, Collection, Set, Set)
	 */
	protected void eliminaCircolatoFine(InterfacciaOrario io, Collection<IDTreno> treni, 
			Set<Integer> localita, Set<Integer> giornate){
		eliminaCircolatoPianificatoFine(io, treni, localita, giornate);
	}
	
	/**
	 * Permette di scrivere il circolato fine pianificato (giornate pianificate 
	 * positive), con i dati forniti nel 
	 * relativo oggeto {@code CircolatoTreni}.
	 * I dati vengono inseriti nella tabella {@code "tblCircolatoFine"}
	 * a gruppi di dieci coppie treno-giornata.
	 * @param io un {@code InterfacciaOrario} relativo ad un orario fine pianificato
	 * @param ct un oggeto {@code CircolatoTreni} con i dati relativi
	 * 			al treno in oggetto
	 * @param treni l'insieme dei treni da scrivere. Se &egrave; <code>null</code> o vuoto, vengono
	 * 			scritti tutti i treni presenti nell'orario
	 * @param giornate l'insieme delle giornate da scrivere
	 */
	protected void scriviCircolatoFine(InterfacciaOrario io, CircolatoTreni ct, 
			Collection<IDTreno> treni, Set<Integer> giornate){
		
		try {
			scriviCircolatoPianificatoFine(io, ct, treni, giornate);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
		}
	}
	
	private void scriviCircolatoPianificatoFine(InterfacciaOrario io, CircolatoTreni ct, 
			Collection<IDTreno> treni, Set<Integer> giornate) throws SQLException{
		// stringa da usare per l'inserimento
		String sqlStr = null, sqlStrBase = "INSERT INTO \"tblCircolatoFine\"" +
							" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\"," +
							" \"DifferenzaPartenza\", \"OraArrivo\", \"OraPartenza\", \"IDBinarioStazione\"," + 
							" \"IDScenario\", \"Interpolato\") VALUES ";
		int nTreniGiornoDaInserire = 0;
		
		List<Object> params = new ArrayList<>();
		
		// Null or empty treni means every train in the timetable is written.
		for(IDTreno idt : treni != null && !treni.isEmpty() ? treni : io.getTreni().getListaIDTreni()){
			for(int gg : giornate){
				DatiRitardiPercorso drp = ct.getRitardiPercorsoTrenoGiornata(idt, gg);
				if(drp != null){
					nTreniGiornoDaInserire++;
					// Each passage becomes one VALUES tuple of ten parameters, in the same order
					// as the column list in sqlStrBase.
					for(int p : drp.getPassaggi(true)){
						if(sqlStr == null)
							sqlStr = sqlStrBase;
						// The comma is decided from params being empty, which is reset together
						// with sqlStr after each batch, so every statement starts without a
						// leading comma.
						sqlStr += (params.isEmpty() ? "" : ", ") + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
						// Passage numbers are 1-based against the 0-based path list, as in
						// caricaCircolato.
						DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idt).get(p - 1);
						DatiRitardiPassaggio drpass = drp.getRitardiPassaggio(p);
						params.add(idt.getIDTreno());
						params.add(p);
						params.add(gg);
						params.add(drpass.differenzaArrivo);
						params.add(drpass.differenzaPartenza);
						// orari effettivi = orari programmati + differenze, se entrambi noti
						if(drpass.differenzaArrivo != null && dpl.oraArrivo != null)
							params.add(dpl.oraArrivo + drpass.differenzaArrivo);
						else
							params.add(null);
						if(drpass.differenzaPartenza != null && dpl.oraPartenza != null)
							params.add(dpl.oraPartenza + drpass.differenzaPartenza);
						else
							params.add(null);
						params.add(drpass.idBinarioStazione);
						params.add(idScenario);
						params.add(drpass.interpolato);
					}
					// The batch is flushed after ten train/day pairs, not ten rows, so one
					// statement holds as many tuples as those ten pairs have passages.
					if(nTreniGiornoDaInserire == 10){
						sqlStr += ";";
						// A batch of ten pairs with no passages leaves sqlStr null, and appending
						// ";" gives "null;", which is never executed because params is empty.
						if(!params.isEmpty()){
							PreparedStatement pstmt = con.prepareStatement(sqlStr);
							for(int i = 0; i < params.size(); ++i)
								if(params.get(i) == null)
									pstmt.setNull(i + 1, Types.INTEGER);
								else if(params.get(i) instanceof Boolean)
									pstmt.setBoolean(i + 1, (Boolean) params.get(i));
								else
									pstmt.setInt(i + 1, (Integer) params.get(i));
							pstmt.executeUpdate();
							pstmt.close();
						}
						sqlStr = null;
						nTreniGiornoDaInserire = 0;
						params.clear();
					}
				}
			}
		}

		// The remainder below ten pairs is written here; if nothing is left, sqlStr may be null
		// and the same unused "null;" string is built.
		sqlStr += ";";
		if(!params.isEmpty()){
			PreparedStatement pstmt = con.prepareStatement(sqlStr);
			for(int i = 0; i < params.size(); ++i)
				if(params.get(i) == null)
					pstmt.setNull(i + 1, Types.INTEGER);
				else if(params.get(i) instanceof Boolean)
					pstmt.setBoolean(i + 1, (Boolean) params.get(i));
				else
					pstmt.setInt(i + 1, (Integer) params.get(i));
			pstmt.executeUpdate();
			pstmt.close();
		}
	}
		
	/**
	 * Permette di caricare il circolato pianificato fine (giornate pianificate 
	 * positive) corrispondente alla specificazione fornita in ingresso.
	 * Non si tiene conto delle eventuali differenze rispetto al dato gi&agrave;
	 * presente nell'oggeto di {@code CircolatoTreni} (dati di circolato di esso su treni e passaggi
	 * gi&agrave; presenti nell'oggetto sono sovrascritti da quelli caricati).
	 * @param io un {@code InterfacciaOrario} relativo ad un orario fine pianificato
	 * @param ct un oggeto { non null} di {@code CircolatoTreni} che avr&agrave; il compito di memorizzare i dati di circolato fine
	 *        caricati dal database
	 * @param treni collection di treni da cui leggere il circolato:
	 * 		  sono considerati anche {@code Treno} di servizio e di {@code id = null}
	 * @param giornate l'insieme delle giornate di interesse. Se &egrave; {@code null} vengono considerate
	 * 	     tutte le possibili giornate.
	 */
	protected void caricaCircolatoFine(InterfacciaOrario io, CircolatoTreni ct, Collection<IDTreno> treni, Set<Integer> giornate){
		
		try {
			// definisco la stringa da usare per la query
			String sqlStr = "SELECT \"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\"," +
					" \"DifferenzaPartenza\", \"OraArrivo\", \"OraPartenza\"," +
					" \"IDBinarioStazione\", \"Interpolato\" FROM \"tblCircolatoFine\"" +
					" WHERE \"IDScenario\" = ?";
			
			if(treni != null && !treni.isEmpty())
				sqlStr += " AND (\"IDTreno\" = ANY (?) OR \"IDTreno\" IS NULL)";
			if(giornate != null && !giornate.isEmpty())
				sqlStr += " AND \"Giornata\" = ANY (?)";
				
			sqlStr += ";";
			
			PreparedStatement pstmt = con.prepareStatement(sqlStr);
			pstmt.setInt(1, idScenario);
			
			int paramsSet = 1;
			
			if(treni != null && !treni.isEmpty()){
				List<Integer> idTreni = new ArrayList<>();
				for(IDTreno idt : treni)
					idTreni.add(idt.getIDTreno());
				// The trains array is parameter 2 right after the scenario; the days array takes
				// the next index, 2 or 3 depending on whether trains were bound.
				pstmt.setArray(2, con.createArrayOf("integer", idTreni.toArray()));
				paramsSet++;
			}
			
			if(giornate != null && !giornate.isEmpty()){
				List<Integer> listGg = new ArrayList<>();
				for(Integer i : giornate) 
					listGg.add(i);
				paramsSet++;
				pstmt.setArray(paramsSet, con.createArrayOf("integer", listGg.toArray()));
			}
			
			// treni null or empty stands for all the trains, as in the query above. Rows whose ID is not in
			// the map, including NULL IDTreno read as 0, are added with a null key.
			Map<Integer, IDTreno> idTreni = new TreeMap<>();
			for(IDTreno idTreno : treni != null && !treni.isEmpty() ? treni : io.getTreni().getListaIDTreni())
				idTreni.put(idTreno.getIDTreno(), idTreno);
			
			ResultSet rs = pstmt.executeQuery();
			
			while(rs.next()){
				Integer idTreno = rs.getInt(1);
				int passaggio = rs.getInt(2);
				int giornata = rs.getInt(3);
				Integer diffArrivo = rs.getInt(4);
				if(rs.wasNull())
					diffArrivo = null;
				Integer diffPartenza = rs.getInt(5);
				if(rs.wasNull())
					diffPartenza = null;
				Integer oraArrivo = rs.getInt(6);
				if(rs.wasNull())
					oraArrivo = null;
				Integer oraPartenza = rs.getInt(7);
				if(rs.wasNull())
					oraPartenza = null;
				Integer idBinarioStazione = rs.getInt(8);
				if(rs.wasNull())
					idBinarioStazione = null;
				
				// The final true marks these rows as fine data, unlike the false used when loading
				// from tblCircolato.
				ct.addCircolatoTreno(idTreni.get(idTreno), giornata, passaggio, diffArrivo, diffPartenza, oraArrivo, oraPartenza, 
						idBinarioStazione, true);
			}

			pstmt.close();

		} catch (SQLException sqle) {
			sqle.printStackTrace();
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, sqle);
		}
		
	}
}
