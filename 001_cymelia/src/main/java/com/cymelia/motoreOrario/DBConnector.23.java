package com.cymelia.motoreOrario;

import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class DBConnector {
	private boolean salvataggioStorico;

	private Connection con;
	private int idScenario;
	private Statement stmt;

	/** Semaforo generico per attvere le transazioni. */
	private Semaphore semaphore=new Semaphore(1);

	/**
	 * Requires an open transaction: the semaphore must have no free permit, otherwise a
	 * RuntimeException is thrown before anything is written.
	 */
	public void modificaTrenoCorrispondente(DatiTrenoCorrispondente dtc, int idVersione) throws SQLException {
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");


		if(salvataggioStorico) {
			// The open history row of this link is the one whose upper bound is 2147483646; it is
			// closed at idVersione-1 before a new open row is inserted, so at most one row per
			// link stays open.
			stmt.executeUpdate("UPDATE \"tblCorrispondenze_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+dtc.getIDCorrispondenza()+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblCorrispondenze_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCorrispondenza\", \"IDLocalita\", \"TempoMinimoInversione\", \"TempoMinimoProseguimento\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1,idVersione);
			pstmtStorico.setLong(2,2147483646L);
			pstmtStorico.setInt(3,dtc.getIDCorrispondenza());
			pstmtStorico.setInt(4, dtc.idLocalita);
			if(dtc.tempoMinimoInversione==null)
				pstmtStorico.setNull(5, Types.INTEGER);
			else
				pstmtStorico.setInt(5,dtc.tempoMinimoInversione);
			if(dtc.tempoMinimoProseguimento==null)
				pstmtStorico.setNull(6, Types.INTEGER);
			else
				pstmtStorico.setInt(6,dtc.tempoMinimoProseguimento);
			pstmtStorico.executeUpdate();
			pstmtStorico.close();
		}

		PreparedStatement pstmt=con.prepareStatement("UPDATE \"tblCorrispondenze\" SET \"IDLocalita\"=?, \"TempoMinimoInversione\"=?, \"TempoMinimoProseguimento\"=? WHERE \"IDCorrispondenza\"=?;");
		pstmt.setInt(1, dtc.idLocalita);
		if(dtc.tempoMinimoInversione==null)
			pstmt.setNull(2, Types.INTEGER);
		else
			pstmt.setInt(2,dtc.tempoMinimoInversione);
		if(dtc.tempoMinimoProseguimento==null)
			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3,dtc.tempoMinimoProseguimento);
		pstmt.setInt(4, dtc.getIDCorrispondenza());
		pstmt.executeUpdate();
		pstmt.close();

		// The linked trains are replaced wholesale: all rows are deleted and the arriving and
		// departing lists are reinserted, so an empty list leaves the link with no trains on that
		// side.
		stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente\" WHERE \"IDCorrispondenza\"="+dtc.getIDCorrispondenza());
		pstmt=con.prepareStatement("INSERT INTO \"tblTrenoCorrispondente\" (\"IDCorrispondenza\", \"IDTreno\", \"Passaggio\", \"InArrivo\", \"CorrispondenzaPasseggeri\") VALUES (?, ?, ?, ?, ?);");
		pstmt.setInt(1, dtc.getIDCorrispondenza());
		// Treni in arrivo
		pstmt.setBoolean(4, true);
		for(TrenoPassaggioCorrispondenza tp: dtc.idTreniInArrivo) {
			pstmt.setInt(2, tp.getIDTreno().getIDTreno());
			pstmt.setInt(3, tp.getPassaggio());
			pstmt.setBoolean(5, tp.corrispondenzaPasseggeri);
			pstmt.executeUpdate();
		}
		// Treni in partenza
		pstmt.setBoolean(4, false);
		for(TrenoPassaggioCorrispondenza tp: dtc.idTreniInPartenza) {
			pstmt.setInt(2, tp.getIDTreno().getIDTreno());
			pstmt.setInt(3, tp.getPassaggio());
			pstmt.setBoolean(5, tp.corrispondenzaPasseggeri);
			pstmt.executeUpdate();
		}
		pstmt.close();
		if(salvataggioStorico) {
			// Every history row of the link is closed and the full current set of trains is
			// written again, so the history always holds whole snapshots, not differences.
			stmt.executeUpdate("UPDATE \"tblTrenoCorrispondente_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+dtc.getIDCorrispondenza()+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblTrenoCorrispondente_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCorrispondenza\", \"IDTreno\", \"Passaggio\", \"InArrivo\", \"CorrispondenzaPasseggeri\") VALUES (?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1,idVersione);
			pstmtStorico.setLong(2,2147483646L);
			pstmtStorico.setInt(3, dtc.getIDCorrispondenza());
			// Treni in arrivo
			pstmtStorico.setBoolean(6, true);
			for(TrenoPassaggioCorrispondenza tp: dtc.idTreniInArrivo) {
				pstmtStorico.setInt(4, tp.getIDTreno().getIDTreno());
				pstmtStorico.setInt(5, tp.getPassaggio());
				pstmtStorico.setBoolean(7, tp.corrispondenzaPasseggeri);
				pstmtStorico.executeUpdate();
			}
			// Treni in partenza
			pstmtStorico.setBoolean(6, false);
			for(TrenoPassaggioCorrispondenza tp: dtc.idTreniInPartenza) {
				pstmtStorico.setInt(4, tp.getIDTreno().getIDTreno());
				pstmtStorico.setInt(5, tp.getPassaggio());
				pstmtStorico.setBoolean(7, tp.corrispondenzaPasseggeri);
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
	}

	public void eliminaTrenoCorrispondente(int idCorrispondenza, int idVersione) throws SQLException {
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Child rows in tblTrenoCorrispondente and tblManovra are removed before the
		// tblCorrispondenze row they refer to.
		stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente\" WHERE \"IDCorrispondenza\"="+idCorrispondenza);
		stmt.executeUpdate("DELETE FROM \"tblManovra\" WHERE \"IDCorrispondenza\"="+idCorrispondenza);
		stmt.executeUpdate("DELETE FROM \"tblCorrispondenze\" WHERE \"IDCorrispondenza\"="+idCorrispondenza);

		// History rows are closed at idVersione-1 but not deleted, so earlier versions can still
		// be rebuilt from them.
		if(salvataggioStorico) {
			stmt.executeUpdate("UPDATE \"tblTrenoCorrispondente_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+idCorrispondenza+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			stmt.executeUpdate("UPDATE \"tblManovra_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+idCorrispondenza+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
			stmt.executeUpdate("UPDATE \"tblCorrispondenze_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+idCorrispondenza+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
		}
	}

	/**
	 * Legge l'elenco delle manovre.
	 * @param corrispondenze Le corrispondenze per cui leggere le manovre
	 * @param treniEsistenti I treni da associare alle manovre
	 * @return Le manovre salvate
	 */
	public Map<Integer, HashSet<DatiManovra>> leggiManovre(Collection<Integer> corrispondenze, Set<IDTreno> treniEsistenti) throws SQLException {
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer, HashSet<DatiManovra>> mapManovre=new HashMap<Integer, HashSet<DatiManovra>>();
		// With no links to look up, an empty map is returned without touching the database.
		if(corrispondenze.isEmpty())
			return mapManovre;
		HashMap<Integer, IDTreno> mapTreni=new HashMap<Integer, IDTreno>();
		for(IDTreno idT:treniEsistenti)
			mapTreni.put(idT.getIDTreno(), idT);

		// The id list is spliced in via Collection.toString(), so "[3, 7]" becomes ARRAY[3, 7];
		// the guard above matters because an empty list would give ARRAY[], which has no element
		// type.
		PreparedStatement pstmt=con.prepareStatement("SELECT \"IDCorrispondenza\", \"IDDepositoRef\", \"OraInizioManovra\", \"DeltaInizioRispettoTreno\", \"DaDeposito\", \"TDSMinimo\", \"DurataManovra\", \"IDComposizione\", \"IDRotabili\", \"IDTreno\", \"Passaggio\", \"Arrivo\" FROM \"tblManovra\" WHERE \"IDCorrispondenza\"=ANY(ARRAY["+corrispondenze.toString()+"])");
		ResultSet res=pstmt.executeQuery();
		while(res.next()) {
			DatiManovra dm=new DatiManovra();
			dm.idCorrispondenza=res.getInt(1);
			dm.idLocalitaDeposito=res.getInt(2);
			int oraPartenza=res.getInt(3);
			// Only a non-null start time marks the manoeuvre as fixed-time; getInt returns 0 for
			// NULL, so wasNull is the only test.
			if(!res.wasNull())
				dm.setOrariFissi(oraPartenza);
			int deltaInizioRispettoTreno=res.getInt(4);
			// A non-null delta means the manoeuvre is timed from a train; the train is looked up
			// among treniEsistenti and may be null if that train id is not in the set.
			if(!res.wasNull()) {
				IDTreno idT=mapTreni.get(res.getInt(10));
				dm.setDeltaInizio(deltaInizioRispettoTreno, idT, res.getInt(11), res.getBoolean(12));				
			}

			dm.arrivoDaDeposito=res.getBoolean(5);
			// tdsMinimo and durataManovra are Integer fields; wasNull turns the 0 that getInt
			// returns for NULL back into null.
			dm.tdsMinimo=res.getInt(6);
			if(res.wasNull())
				dm.tdsMinimo=null;
			dm.durataManovra=res.getInt(7);
			if(res.wasNull())
				dm.durataManovra=null;
			dm.idComposizione=res.getInt(8);

			// A NULL IDRotabili column is kept as null, while a non-null array is copied into a
			// new LinkedList.
			Array arrayRotabili=res.getArray(9);
			if(arrayRotabili==null)
				dm.idRotabili=null;
			else {
				dm.idRotabili=new LinkedList<Integer>();
				dm.idRotabili.addAll(Arrays.asList((Integer[])arrayRotabili.getArray()));
			}

			HashSet<DatiManovra> hdm=mapManovre.get(dm.idCorrispondenza);
			if(hdm==null) {
				hdm=new HashSet<DatiManovra>();
				mapManovre.put(dm.idCorrispondenza,hdm);
			}
			hdm.add(dm);
		}
		res.close();
		pstmt.close();

		return mapManovre;
	}

	/**
	 * Aggiunge una manovra.
	 * @param dm La manovra da aggiungere
	 * @param idVersione La versione a cui aggiungere la manovra
	 * @throws SQLException
	 */
	public void aggiungiManovra(DatiManovra dm, int idVersione) throws SQLException {
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// The history row opens at idVersione with the upper bound 2147483646, which marks it as
		// still valid.
		if(salvataggioStorico) {
			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblManovra_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCorrispondenza\", \"IDDepositoRef\", \"OraInizioManovra\", \"DaDeposito\", \"DeltaInizioRispettoTreno\", \"TDSMinimo\", \"DurataManovra\", \"IDComposizione\", \"IDRotabili\", \"IDTreno\", \"Passaggio\", \"Arrivo\" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, 2147483646L);
			pstmtStorico.setInt(3,dm.idCorrispondenza);
			pstmtStorico.setInt(4, dm.idLocalitaDeposito);
			// A manoeuvre is either fixed-time or train-relative: with no delta the start time is
			// written and the train columns are NULL, otherwise the reverse.
			if(dm.getDeltaInizioRispettoTreno()==null) {
				pstmtStorico.setInt(5,dm.getOraPartenza());
				pstmtStorico.setNull(7, Types.INTEGER);
				pstmtStorico.setNull(12, Types.INTEGER);
				pstmtStorico.setNull(13, Types.INTEGER);
				pstmtStorico.setNull(14, Types.BOOLEAN);
			} else {
				pstmtStorico.setNull(5, Types.INTEGER);
				pstmtStorico.setInt(7,dm.getDeltaInizioRispettoTreno());
				pstmtStorico.setInt(12, dm.getTrenoPassaggio().getIDTreno().getIDTreno());
				pstmtStorico.setInt(13, dm.getTrenoPassaggio().getPassaggio());
				pstmtStorico.setBoolean(14, dm.isTrenoPassaggioArrivo());
			}
			pstmtStorico.setBoolean(6, dm.arrivoDaDeposito);
			if(dm.tdsMinimo==null)
				pstmtStorico.setNull(8, Types.INTEGER);
			else
				pstmtStorico.setInt(8, dm.tdsMinimo);
			if(dm.durataManovra==null)
				pstmtStorico.setNull(9, Types.INTEGER);
			else
				pstmtStorico.setInt(9, dm.durataManovra);
			pstmtStorico.setInt(10, dm.idComposizione);
			// A null or empty rotabili list is stored as NULL, so reading it back with
			// leggiManovre gives null, not an empty list.
			if(dm.idRotabili==null || dm.idRotabili.isEmpty())
				pstmtStorico.setNull(11, Types.ARRAY);
			else {
				// The list is sent as a PostgreSQL int4 array; its elements must be Integer.
				pstmtStorico.setArray(11, con.createArrayOf("int4", dm.idRotabili.toArray()));
			}
			pstmtStorico.executeUpdate();
			pstmtStorico.close();
		}

		PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblManovra\"(\"IDCorrispondenza\", \"IDDepositoRef\", \"OraInizioManovra\", \"DaDeposito\", \"DeltaInizioRispettoTreno\", \"TDSMinimo\", \"DurataManovra\", \"IDComposizione\", \"IDRotabili\", \"IDTreno\", \"Passaggio\", \"Arrivo\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, dm.idCorrispondenza);
		pstmt.setInt(2, dm.idLocalitaDeposito);
		if(dm.getDeltaInizioRispettoTreno()==null) {
			pstmt.setInt(3,dm.getOraPartenza());
			pstmt.setNull(5, Types.INTEGER);
			pstmt.setNull(10, Types.INTEGER);
			pstmt.setNull(11, Types.INTEGER);
			pstmt.setNull(12, Types.BOOLEAN);
		} else {
			pstmt.setNull(3, Types.INTEGER);
			pstmt.setInt(5,dm.getDeltaInizioRispettoTreno());
			pstmt.setInt(10, dm.getTrenoPassaggio().getIDTreno().getIDTreno());
			pstmt.setInt(11, dm.getTrenoPassaggio().getPassaggio());
			pstmt.setBoolean(12, dm.isTrenoPassaggioArrivo());
		}
		pstmt.setBoolean(4, dm.arrivoDaDeposito);
		if(dm.tdsMinimo==null)
			pstmt.setNull(6, Types.INTEGER);
		else
			pstmt.setInt(6, dm.tdsMinimo);
		if(dm.durataManovra==null)
			pstmt.setNull(7, Types.INTEGER);
		else
			pstmt.setInt(7,dm.durataManovra);
		pstmt.setInt(8, dm.idComposizione);
		if(dm.idRotabili==null || dm.idRotabili.isEmpty())
			pstmt.setNull(9, Types.ARRAY);
		else {
			pstmt.setArray(9, con.createArrayOf("int4", dm.idRotabili.toArray()));
		}
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Elimina le manovre relative ad una corrispondenza.
	 * @param idCorrispondenza La corrispondenza a cui eliminare le manovre
	 * @param idVersione La versione a cui eliminare la manovra
	 * @throws SQLException
	 */
	public void eliminaManovre(int idCorrispondenza, int idVersione) throws SQLException {
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// All manoeuvres of the link are deleted together; callers rebuild them with
		// aggiungiManovra.
		stmt.executeUpdate("DELETE FROM \"tblManovra\" WHERE \"IDCorrispondenza\"="+idCorrispondenza);
		if(salvataggioStorico)
			stmt.executeUpdate("UPDATE \"tblManovra_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+idCorrispondenza+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");
	}
	
	/**
	 * Legge tutti i perditempi di stazione dello scenario.
	 * @return La mappa dei perditempi di stazione per famiglia
	 * @throws SQLException 
	 */
	public Map<Integer, Set<DatiPerditempiStazione>> leggiPerditempiStazione() throws SQLException {
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		
		Map<Integer, Set<DatiPerditempiStazione>> ret=new HashMap<>();
		
		// Only families joined to this scenario's trains through tblFamigliaTreni are read.
		PreparedStatement pstmt=con.prepareStatement("SELECT \"tblFamigliaPerditempiStazione\".\"IDFamiglia\", \"Passaggio\", \"Fermata\", \"PerditempoArrivo\", \"PerditempoPartenza\", \"IDBinarioStazione\" FROM \"tblFamigliaPerditempiStazione\" JOIN \"tblFamigliaTreni\" ON (\"tblFamigliaPerditempiStazione\".\"IDFamiglia\"=\"tblFamigliaTreni\".\"IDFamiglia\") WHERE \"IDScenario\"=?");
		pstmt.setInt(1,idScenario);
		ResultSet set=pstmt.executeQuery();
		while(set.next()) {
			DatiPerditempiStazione dps=new DatiPerditempiStazione();
			
			dps.idFamiglia=set.getInt(1);
			dps.passaggio=set.getInt(2);
			dps.fermata=set.getBoolean(3);
			dps.perditempoArrivo=set.getInt(4);
			dps.perditempoPartenza=set.getInt(5);
			dps.idBinarioStazione=set.getInt(6);
			// A station track of 0, which is also what getInt returns for NULL, is stored as null,
			// so a real track id 0 cannot be told apart from no track.
			if(dps.idBinarioStazione==0)
				dps.idBinarioStazione=null;
			
			// Results are grouped by family; a family with no rows gets no map entry instead of an
			// empty set.
			Set<DatiPerditempiStazione> setDPS=ret.get(dps.idFamiglia);
			if(setDPS==null) {
				setDPS=new HashSet<DatiPerditempiStazione>();
				ret.put(dps.idFamiglia, setDPS);
			}
			setDPS.add(dps);
		}
		set.close();
		pstmt.close();
		
		return ret;
	}
	
	/**
	 * Legge i perditempi di stazione di una famiglia.
	 * @param idFamiglia L'identificativo della famiglia
	 * @return L'insieme dei perditempo per quella famiglia
	 */
	protected Set<DatiPerditempiStazione> leggiPerditempiStazione(int idFamiglia) throws SQLException {
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		Set<DatiPerditempiStazione> ret=new HashSet<>();
		
		PreparedStatement pstmt=con.prepareStatement("SELECT \"Passaggio\", \"Fermata\", \"PerditempoArrivo\", \"PerditempoPartenza\", \"IDBinarioStazione\" FROM \"tblFamigliaPerditempiStazione\" WHERE \"IDFamiglia\"=?");
		pstmt.setInt(1,idFamiglia);
		ResultSet set=pstmt.executeQuery();
		while(set.next()) {
			DatiPerditempiStazione dps=new DatiPerditempiStazione();
			dps.idFamiglia=idFamiglia;
			dps.passaggio=set.getInt(1);
			dps.fermata=set.getBoolean(2);
			dps.perditempoArrivo=set.getInt(3);
			dps.perditempoPartenza=set.getInt(4);
			dps.idBinarioStazione=set.getInt(5);
			if(dps.idBinarioStazione==0)
				dps.idBinarioStazione=null;
			ret.add(dps);
		}
		set.close();
		pstmt.close();

		return ret;
	}
}
