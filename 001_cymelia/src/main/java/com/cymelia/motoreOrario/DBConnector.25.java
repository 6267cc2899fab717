package com.cymelia.motoreOrario;

import com.cymelia.fondamentali.MatriciStazioneImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiFamigliaTreni;
import com.cymelia.strutture.IDatiTipoCodice;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class DBConnector  {

	private Connection con;
	private int idScenario;
	private Statement stmt;
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Riscrive nella base dati i codici e le progressive delle linee passate
	 */
	public void modificaLinee(TipiCodice datiTipiCodice,Iterable<DatiLinea> iDL,Map<Integer,List<DatiLineaProgressive>> mapProgressiveLinea) throws SQLException{
		//preparo statement per le tabelle con codici linee e progressive linea
		PreparedStatement pstmtDelCodice=con.prepareStatement("DELETE FROM \"tblLineaCodice\" WHERE \"IDLinea\"=?;");
		PreparedStatement pstmtInsCodice=con.prepareStatement("INSERT INTO \"tblLineaCodice\"(\"IDLinea\", "+
			"\"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		PreparedStatement pstmtDelProgressive=con.prepareStatement("DELETE FROM \"tblLineaProgressive\" WHERE \"IDLinea\"=?;");
		PreparedStatement pstmtInsProgressive=con.prepareStatement("INSERT INTO \"tblLineaProgressive\"(\"IDLinea\", "+
			"\"ProgressivaArco\", \"PuntoCambioProgressiva\", \"NuovaProgressiva\", \"Direzione\") "+
			" VALUES (?, ?, ?, ?, ?);");
		//ciclo
		for(DatiLinea datiLinea:iDL){
			//in ogni caso, delete delle progressive e dei codici linea: ricreo tutto da zero
			pstmtDelCodice.setInt(1,datiLinea.getID());
			pstmtDelCodice.addBatch();
			// The line id is bound once per line and stays set across all the description rows
			// queued in the loop below.
			pstmtInsCodice.setInt(1,datiLinea.getID());
			for(Map.Entry<IDatiTipoCodice,String> eis:datiLinea.getMappaDescrizioni().entrySet()){
				pstmtInsCodice.setInt(2, eis.getKey().getID());
				pstmtInsCodice.setString(3, eis.getValue());
				pstmtInsCodice.addBatch();
			}
			//progressive linea insert
			pstmtDelProgressive.setInt(1,datiLinea.getID());
			pstmtDelProgressive.addBatch();
			List<DatiLineaProgressive> progressiveLinea=mapProgressiveLinea.get(datiLinea.getID());
			if(progressiveLinea!=null){
				//ciclo su tutte le progressive della linea e le aggiungo
				for(DatiLineaProgressive dlp:progressiveLinea){
					// The line id is written back into each progressive object, so callers see it
					// changed even for rows that are not saved.
					dlp.idLinea=datiLinea.getID();
					pstmtInsProgressive.setInt(1, dlp.idLinea);
					pstmtInsProgressive.setInt(2, dlp.progressivaArco);
					pstmtInsProgressive.setInt(3, dlp.puntoCambioProgressiva);
					pstmtInsProgressive.setInt(4, dlp.nuovaProgressiva);
					if(dlp.kmCrescente)
						pstmtInsProgressive.setString(5, "N");
					else
						pstmtInsProgressive.setString(5, "I");
					//salvo solo se la progressiva dell'arco è positiva
					if(dlp.progressivaArco>0)
						pstmtInsProgressive.addBatch();
				}
			}
		}
		//mando in esecuzione e chiudo
		pstmtDelCodice.executeBatch();
		pstmtDelCodice.close();
		pstmtInsCodice.executeBatch();
		pstmtInsCodice.close();
		pstmtDelProgressive.executeBatch();
		pstmtDelProgressive.close();
		pstmtInsProgressive.executeBatch();
		pstmtInsProgressive.close();
	}
	
	/**
	 * Elimina la linea specificata dalle tabelle del database
	 */
	public void eliminaLinea(int idLinea) throws SQLException{
		// Progressives and codes are deleted before the line row, so dependent rows are gone
		// before the parent is removed.
		stmt.executeUpdate("DELETE FROM \"tblLineaProgressive\" WHERE \"IDLinea\"="+idLinea+";");
		stmt.executeUpdate("DELETE FROM \"tblLineaCodice\" WHERE \"IDLinea\"="+idLinea+";");
		stmt.executeUpdate("DELETE FROM \"tblLinea\" WHERE \"IDLinea\"="+idLinea+";");
	}
	
	public Map<Integer,Set<Integer>> leggiDepositi() throws SQLException{
		// Read methods require a transaction in progress: a free semaphore permit means none was
		// started, so the call fails before touching the database.
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		Map<Integer,Set<Integer>> ret = new HashMap<Integer, Set<Integer>>();
		ResultSet set = stmt.executeQuery("SELECT \"tblLocalitaDeposito\".\"IDLocalita\", \"IDDeposito\" "+
				"FROM \"tblLocalitaDeposito\" JOIN \"tblLocalita\" ON (\"tblLocalitaDeposito\".\"IDLocalita\"=\"tblLocalita\".\"IDLocalita\") "+
				"WHERE \"IDScenario\"="+idScenario);
		while(set.next()){
			 int idLoc=set.getInt(1);
			 Set<Integer> lDepot=ret.get(idLoc);
			 if(lDepot==null){
				 lDepot=new HashSet<>();
				 ret.put(idLoc, lDepot);
			 }
			 lDepot.add(set.getInt(2));
		}
		set.close();
	return ret;
	}
	
	public void salvaDepositi(int idLocalita,Collection<Integer> cDep) throws SQLException{
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		Set<Integer> depositiEsistenti=new HashSet<>();
		ResultSet set = stmt.executeQuery("SELECT \"IDDeposito\" FROM \"tblLocalitaDeposito\" " +
				"WHERE \"IDLocalita\"="+idLocalita);
		while(set.next()){
			depositiEsistenti.add(set.getInt(1));
		}
		 //vedo cosa è da cancellare e cosa da inserire
		 if(cDep.size()==depositiEsistenti.size()&&cDep.containsAll(depositiEsistenti))
			 return;
		 Set<Integer> nuoviDepositi=new HashSet<>();
		 Set<Integer> depositiRimossi=new HashSet<>();
		 //ciclo su tutti i depositi: se non li trovo in quelli esistenti sono nuovi
		 for(Integer i:cDep){
			// Removing each requested depot from the existing set leaves only those to delete, so
			// the existing set is used up by this loop.
			if(!depositiEsistenti.remove(i))
				nuoviDepositi.add(i);
		 }
		 //tutti i depositi che sono rimasti in depositiEsistenti vengono cancellati:
		 //erano in lista dei già esistenti ma non nella lista dei depositi
		 depositiRimossi.addAll(depositiEsistenti);
		 //cancello i depositi rimossi e inserisco quelli nuovi
		PreparedStatement pstmt=con.prepareStatement("DELETE FROM \"tblLocalitaDeposito\" "+
				"WHERE (\"IDLocalita\"=? AND \"IDDeposito\"=?);");
		// The location id is bound once and kept for every executeUpdate; only the depot id
		// changes inside the loop.
		pstmt.setInt(1, idLocalita);
		for (int idDep:depositiRimossi){
			pstmt.setInt(2,idDep);
			pstmt.executeUpdate();
		}
		pstmt.close();
		pstmt=con.prepareStatement("INSERT INTO \"tblLocalitaDeposito\"(\"IDLocalita\", "+
				"\"IDDeposito\") VALUES (?, ?);");
		pstmt.setInt(1, idLocalita);
		for (int idDep:nuoviDepositi){
			pstmt.setInt(2,idDep);
			pstmt.executeUpdate();
		}
		pstmt.close();
	}
	
	public Map<Integer,List<DatiLineaProgressive>> leggiProgressiveLinea() throws SQLException{
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");		

		Map<Integer,List<DatiLineaProgressive>> res=new HashMap<Integer,List<DatiLineaProgressive>>();
		// Ordering by line and arc progressive means each line's list comes out sorted by
		// ProgressivaArco.
		ResultSet set=stmt.executeQuery("SELECT \"tblLineaProgressive\".\"IDLinea\", "+
				"\"ProgressivaArco\", \"PuntoCambioProgressiva\", \"NuovaProgressiva\", "+
				"\"Direzione\" FROM \"tblLineaProgressive\" "+
				"JOIN \"tblLinea\" ON (\"tblLinea\".\"IDLinea\"=\"tblLineaProgressive\".\"IDLinea\") "+
				"WHERE \"IDScenario\"="+idScenario+" ORDER BY \"IDLinea\",\"ProgressivaArco\"");
		while(set.next()){
			DatiLineaProgressive dlp=new DatiLineaProgressive();
			dlp.idLinea=set.getInt("IDLinea");
			dlp.progressivaArco=set.getInt("ProgressivaArco");
			dlp.puntoCambioProgressiva=set.getInt("PuntoCambioProgressiva");
			dlp.nuovaProgressiva=set.getInt("NuovaProgressiva");
			// Only "N" means increasing km; any other value, including "I", reads as decreasing,
			// matching what modificaLinee writes.
			dlp.kmCrescente=set.getString("Direzione").equals("N");
			List<DatiLineaProgressive> ldlp=res.get(dlp.idLinea);
			if(ldlp==null){
				ldlp=new LinkedList<DatiLineaProgressive>();
				res.put(dlp.idLinea,ldlp);
			}
			ldlp.add(dlp);
		}
		set.close();
		return res;
	}
	
	public Map<Integer,MatriciStazioneImpl> leggiMatriciStazione(InterfacciaOrario io,ISegnalazioneModifiche segnalazioneModifiche) throws SQLException{
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");		
		Map<Integer,MatriciStazioneImpl> ret = new HashMap<Integer, MatriciStazioneImpl>();
		MatriciStazioneImpl matriciStazione;
		//un'unica query per le matrici stazione di tutte le località dello scenario
		PreparedStatement pstmt=con.prepareStatement("SELECT \"tblMatriceStazione\".\"IDLocalita\", "+
				"\"IDArcoIngresso\", \"IDBinarioStazione\", \"IDArcoUscita\", \"TipoPassaggio\", \"Priorita\" "+
				"FROM \"tblMatriceStazione\" "+
				"JOIN \"tblLocalita\" ON (\"tblMatriceStazione\".\"IDLocalita\"=\"tblLocalita\".\"IDLocalita\")"+
				"WHERE \"IDScenario\"=? ORDER BY \"tblMatriceStazione\".\"IDLocalita\",\"Priorita\";");
		pstmt.setInt(1,idScenario);
		ResultSet set=pstmt.executeQuery();
		//ciclo sulle righe del ResultSet
		while(set.next()){
			//controllo se ho già oggetto per questa località, se no lo creo
			int idLocalita=set.getInt(1);
			matriciStazione=ret.get(idLocalita);
			if(matriciStazione==null){
				
				// One matrix is created per location the first time it appears; the rows arrive
				// grouped by location and sorted by priority, so rules are added in priority
				// order.
				matriciStazione=new MatriciStazioneImpl(idLocalita,io,null);
				ret.put(idLocalita,matriciStazione);
			}
			//ora prendo parametri per la scelta binario: se è Id=0==NULL prego, attento a TipoPassaggio che può essere ""
			Integer idArcoIngresso=set.getInt(2);
			if (idArcoIngresso==0) idArcoIngresso=null;
			Integer idArcoUscita=set.getInt(4);
			if (idArcoUscita==0) idArcoUscita=null;
			String tipoPassaggio=set.getString(5);
			// A two-space TipoPassaggio is normalised to the empty string, which is the fifth type
			// that salvaMatriciStazione iterates over.
			if(tipoPassaggio.equals("  "))
				tipoPassaggio="";
			// A missing inbound arc forces type "PN" and a missing outbound arc forces "AN"; when
			// both are missing the second check wins and the rule is stored as "AN".
			if (idArcoIngresso==null)
				tipoPassaggio="PN";
			if (idArcoUscita==null)
				tipoPassaggio="AN";
			//e inserisco la regola
			matriciStazione.aggiungiSceltaBinario(idArcoIngresso,idArcoUscita,tipoPassaggio,set.getInt(6),
					set.getInt(3));
		}
		set.close();
		pstmt.close();
		//setto per ogni matrice stazione la segnalazione modifiche
		for(MatriciStazioneImpl  matriciStazione2:ret.values())
			matriciStazione2.setISegnalazioneModifiche(segnalazioneModifiche);
		return ret;
	}
	
	public MatriciStazioneImpl leggiMatriciStazione(int idLocalita,InterfacciaOrario io,ISegnalazioneModifiche segnalazioneModifiche) throws SQLException{
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");		
		// A location with no rows still returns an empty matrix, never null.
		MatriciStazioneImpl matriciStazione = new MatriciStazioneImpl(idLocalita,io,null);
		PreparedStatement pstmt=con.prepareStatement("SELECT \"IDArcoIngresso\", "+
				"\"IDBinarioStazione\", \"IDArcoUscita\", \"TipoPassaggio\", \"Priorita\" "+
				"FROM \"tblMatriceStazione\" " +
				"WHERE \"IDLocalita\" = ? " +
				"ORDER BY \"Priorita\";");
		pstmt.setInt(1, idLocalita);
		ResultSet set=pstmt.executeQuery();
		//ciclo sulle righe del ResultSet
		while(set.next()){
			
			//ora prendo parametri per la scelta binario: se è Id=0==NULL prego, attento a TipoPassaggio che può essere ""
			Integer idArcoIngresso=set.getInt(1);
			if (idArcoIngresso==0) idArcoIngresso=null;
			Integer idArcoUscita=set.getInt(3);
			if (idArcoUscita==0) idArcoUscita=null;
			String tipoPassaggio=set.getString(4);
			if(tipoPassaggio.equals("  "))
				tipoPassaggio="";
			if (idArcoIngresso==null)
				tipoPassaggio="PN";
			if (idArcoUscita==null)
				tipoPassaggio="AN";
			//e inserisco la regola
			matriciStazione.aggiungiSceltaBinario(idArcoIngresso,idArcoUscita,tipoPassaggio,set.getInt(5),
					set.getInt(2));
		}
		set.close();
		pstmt.close();
		matriciStazione.setISegnalazioneModifiche(segnalazioneModifiche);
		return matriciStazione;
	}
	
	public void salvaMatriciStazione(Map<Integer,MatriciStazioneImpl> matriciStazioneDaSalvare) throws SQLException{
		String[] tipiPassaggio=new String[5];
		tipiPassaggio[0]="PN";
		tipiPassaggio[1]="AN";
		tipiPassaggio[2]="TN";
		tipiPassaggio[3]="FN";
		tipiPassaggio[4]="";
		
		//statement da utilizzare per tutte le matrici stazione.
		PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblMatriceStazione\" "+
				"WHERE (\"IDLocalita\"=?);");
		PreparedStatement pstmtIns = con.prepareStatement("INSERT INTO \"tblMatriceStazione\"( "+
				"\"IDLocalita\", \"IDArcoIngresso\", \"IDBinarioStazione\", \"IDArcoUscita\", "+
				"\"TipoPassaggio\", \"Priorita\") VALUES (?, ?, ?, ?, ?, ?);");
			//iterator sulle matrici stazione
		for(Map.Entry<Integer, MatriciStazioneImpl> e:matriciStazioneDaSalvare.entrySet()){
			int idLocalita=e.getKey();
			MatriciStazioneImpl matriciStazione=e.getValue();
			//cancello le matrici stazione relative alla località
			//alla fine viene eseguito il batch di tutte
			pstmtDel.setInt(1, idLocalita);
			// The delete is queued even when the map value is null, so a null matrix empties that
			// station's rows.
			pstmtDel.addBatch();
			// ora devo inserire le regole con ogni combinazione di archi ing/uscita/tipoPass
			if(matriciStazione!=null){
				Iterator<Integer> iArchiIngresso=matriciStazione.listaIDArchiIngresso.iterator();
				while(iArchiIngresso.hasNext()){
					Integer idArcoIngresso=iArchiIngresso.next();
					//ciclo su tutti gli archi uscita e tipi passaggio con i due archi dati se c'è una regola lo salvo
					Iterator<Integer> iArchiUscita=matriciStazione.listaIDArchiUscita.iterator();
					while(iArchiUscita.hasNext()){
						Integer idArcoUscita=iArchiUscita.next();
						// The five types match the fixed array above; a rule stored under any
						// other passage type is not written back by this loop.
						for (int tipoPass=0;tipoPass<5;tipoPass++){
							String tipoPassaggio=tipiPassaggio[tipoPass];
							//recupero i binari con cui salvare questa combinazione
							LinkedList<Integer> listBinari=matriciStazione.leggiSceltaDefaultBinari(idArcoIngresso,idArcoUscita,tipoPassaggio,true);
							if(listBinari!=null){
								//aggiungo un record per riga, per quella priorità per quei binari
								int priorita=1;
								for(Integer idBinario:listBinari){
									if(idBinario!=null){
										pstmtIns.setInt(1, idLocalita);
										pstmtIns.setInt(2, idArcoIngresso==null?0:idArcoIngresso);
										pstmtIns.setInt(3, idBinario);
										pstmtIns.setInt(4, idArcoUscita==null?0:idArcoUscita);
										pstmtIns.setString(5, tipoPassaggio);
										pstmtIns.setInt(6, priorita);
										pstmtIns.addBatch();
										priorita++;
									}
								}
							}
						}
					}					
				}
			}
		}
		//ora lancio i batch di cancellazione e inserimento
			pstmtDel.executeBatch();
			pstmtDel.close();
			pstmtIns.executeBatch();
			pstmtIns.close();
	}
	
	/**
	 * Restituisce le componenti storiche di una famiglia di treni per la versione orario indicata
	 */
	public List<DatiTrenoFamiglia> leggiDatiTreniFamigliaStorico(IDatiFamigliaTreni famiglia, int idVersione) throws SQLException{
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		List<DatiTrenoFamiglia> listDatiTreno = new LinkedList<>();
		
				// The historic train row is matched on id, type and starting version, so only
				// components of the requested version are returned.
				PreparedStatement pstmt = con.prepareStatement("SELECT \"tblTreno_Storico\".\"IDTreno\", "+
					"\"IDFamiglia\", \"IDCollezione\", \"Nome\", \"Attivo\", "+
					"\"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", "+
					"\"DaPassaggioFamiglia\", \"APassaggioFamiglia\",\"Numero\", "+
					"\"Colore\" FROM \"tblTrenoFamiglia_Storico\" "+
					"JOIN \"tblTreno_Storico\""
					+ " ON (\"tblTrenoFamiglia_Storico\".\"IDTreno\"=\"tblTreno_Storico\".\"IDTreno\" "
					+ "AND \"tblTrenoFamiglia_Storico\".\"Tipo\"=\"tblTreno_Storico\".\"Tipo\" "
					+ "AND \"tblTrenoFamiglia_Storico\".\"IDVersioneOrarioDa\"=\"tblTreno_Storico\".\"IDVersioneOrarioDa\")"+
					" WHERE (\"IDFamiglia\"=? AND \"tblTrenoFamiglia_Storico\".\"IDVersioneOrarioDa\"=?);");
				pstmt.setInt(1, famiglia.getID());
				pstmt.setInt(2, idVersione);
				ResultSet res=pstmt.executeQuery();
				while(res.next()){
					DatiTrenoFamiglia dt = new DatiTrenoFamiglia(famiglia);
					dt.idTreno=res.getInt("IDTreno");
					dt.idFamiglia=res.getInt("IDFamiglia");
					dt.progressivaTrenoFamiglia=res.getInt("ProgressivaTrenoFamiglia");
					// wasNull tells a SQL NULL apart from a real 0, so the nullable progressives
					// become null instead of 0.
					if(res.wasNull()) dt.progressivaTrenoFamiglia=null;
					dt.progressivaTrenoFamigliaSimmetrico=res.getInt("ProgressivaTrenoFamigliaSimmetrico");
					if(res.wasNull()) dt.progressivaTrenoFamigliaSimmetrico=null;
					dt.nome=res.getString("Nome");
					if(res.wasNull()) dt.nome=null;
					dt.attivo=res.getBoolean("Attivo");
					dt.idCollezione=res.getInt("IDCollezione");
					// A NULL collection is stored as 0, unlike the progressives, which stay null.
					if(res.wasNull()) dt.idCollezione=0;
					dt.daPassaggioFamiglia=res.getInt("DaPassaggioFamiglia");
					dt.aPassaggioFamiglia=res.getInt("APassaggioFamiglia");
					dt.numeroTreno=res.getString("Numero");
					if(res.wasNull()) dt.numeroTreno=null;
					//costruisco e salvo il colore
					String colStr=res.getString("Colore");
					// The colour is left at its default when the column is NULL.
					if(!res.wasNull())
						dt.setColor(DatiCategoriaTreno.daStringaAColore(colStr));

					
					listDatiTreno.add(dt);
				}
				res.close();
				pstmt.close();
		
		return listDatiTreno;
	}
}
