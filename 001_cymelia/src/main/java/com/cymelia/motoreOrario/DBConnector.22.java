package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector
{
	private Connection con;
	private int idScenario;
	private boolean salvataggioStorico;
	private Statement stmt;
	
	private Semaphore semaphore=new Semaphore(1);

	public Map<IDTreno,LinkedList<DatiPeriodicitaTreno>> leggiPeriodicitaTreni(HashMap<IDTreno,? extends DatiTreno> mapTreniSingoli) throws SQLException
	{
		// A held permit means a transaction is open: every data method refuses to run while the
		// single permit is still available.
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		HashMap<IDTreno,LinkedList<DatiPeriodicitaTreno>> datiPeriodicitaTreni=new HashMap<IDTreno,LinkedList<DatiPeriodicitaTreno>>();

		Map<Integer,IDTreno> temp=new HashMap<Integer,IDTreno>();
		// Every single train gets a list even when it has no stored rows, so callers can read an
		// empty list instead of null.
		for (IDTreno idT:mapTreniSingoli.keySet())
			if (idT.isTrenoSingolo())
			{
				temp.put(idT.getIDTreno(),idT);
				datiPeriodicitaTreni.put(idT,new LinkedList<DatiPeriodicitaTreno>());
			}

		// ORDER BY DaPassaggio keeps each train's list sorted by passage, since rows are appended
		// in arrival order.
		ResultSet res=stmt.executeQuery("SELECT \"tblPeriodicitaTreno\".\"IDTreno\", \"DaPassaggio\", \"Bitmask\", \"IDServizio\" FROM \"tblPeriodicitaTreno\" JOIN \"tblTreno\" ON (\"tblPeriodicitaTreno\".\"IDTreno\"=\"tblTreno\".\"IDTreno\") WHERE \"IDScenario\"="+idScenario+" ORDER BY \"DaPassaggio\"");
		while (res.next())
		{
			int idTrenoDB=res.getInt(1);
			int daPassaggio=res.getInt(2);
			boolean[] occorrenze=null;
			// Bitmask and IDServizio are exclusive: a null array yields the constructor that takes
			// a service id.
			Array a=res.getArray(3);
			if (a==null) occorrenze=null;
				else occorrenze=toPrimitive((Boolean[])a.getArray());
			if (res.wasNull()) occorrenze=null;
			Integer idServizio=res.getInt(4);
			if (res.wasNull()) idServizio=null;

			DatiPeriodicitaTreno dpt=null;
			// temp only holds single trains, so a row of a train that is not single, or not among
			// the keys, is built with a null IDTreno and collected under the null key.
			if (idServizio==null)	dpt=new DatiPeriodicitaTreno(temp.get(idTrenoDB),daPassaggio,occorrenze);
					else dpt=new DatiPeriodicitaTreno(temp.get(idTrenoDB),daPassaggio,idServizio);
			LinkedList<DatiPeriodicitaTreno> ldpt=datiPeriodicitaTreni.get(dpt.idTreno);
			if (ldpt==null)
			{
				ldpt=new LinkedList<DatiPeriodicitaTreno>();
				datiPeriodicitaTreni.put(dpt.idTreno,ldpt);
			}
			ldpt.addLast(dpt);
		}
		res.close();

		return datiPeriodicitaTreni;
	}
	
	protected LinkedList<DatiPeriodicitaTreno> leggiPeriodicitaTreno(IDTreno idTreno) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		LinkedList<DatiPeriodicitaTreno> ret=new LinkedList<DatiPeriodicitaTreno>();
		
		ResultSet res=stmt.executeQuery("SELECT \"DaPassaggio\", \"Bitmask\", \"IDServizio\" FROM \"tblPeriodicitaTreno\" WHERE \"IDTreno\"="+idTreno.getIDTreno()+" ORDER BY \"DaPassaggio\"");
		while (res.next())
		{
			int daPassaggio=res.getInt(1);
			boolean[] occorrenze=null;
			Array a=res.getArray(2);
			if (a==null) occorrenze=null;
				else occorrenze=toPrimitive((Boolean[])a.getArray());
			if (res.wasNull()) occorrenze=null;
			Integer idServizio=res.getInt(3);
			if (res.wasNull()) idServizio=null;

			DatiPeriodicitaTreno dpt=null;
			if (idServizio==null)	dpt=new DatiPeriodicitaTreno(idTreno,daPassaggio,occorrenze);
					else dpt=new DatiPeriodicitaTreno(idTreno,daPassaggio,idServizio);
			ret.addLast(dpt);
		}
		res.close();

		return ret;
	}
	
	public void scriviPeriodicitaTreno(IDTreno idTreno,LinkedList<DatiPeriodicitaTreno> ldpt,int idVersione) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// The current periodicity is replaced wholesale: all rows of the train are deleted and
		// ldpt is inserted again, so an empty list leaves the train with none.
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaTreno\" WHERE \"IDTreno\"="+idTreno.getIDTreno());

		PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblPeriodicitaTreno\"(\"IDTreno\", \"DaPassaggio\", \"Bitmask\", \"IDServizio\") VALUES (?, ?, ?, ?);");
		pstmt.setInt(1,idTreno.getIDTreno());
		for (DatiPeriodicitaTreno dpt:ldpt)
		{
			// Each element is rebound to the train it was written for, so the caller's objects
			// match the stored rows afterwards.
			dpt.idTreno=idTreno;
			pstmt.setInt(2,dpt.daPassaggio);
			// A row holds either a bitmask or a service id, never both; a null occorrenze means
			// the service id is written.
			if (dpt.occorrenze==null)
			{
				pstmt.setNull(3,Types.ARRAY);
				pstmt.setInt(4,dpt.idServizio);
			}
				else
			{
				pstmt.setArray(3,con.createArrayOf("bool",toObject(dpt.occorrenze)));
				pstmt.setNull(4,Types.INTEGER);
			}
			pstmt.executeUpdate();
		}
		pstmt.close();
		
		if (salvataggioStorico)
		{
			// Closes the open history rows (those still ending at 2147483646) at idVersione-1, so
			// with idVersione 12 they now cover up to version 11 and the rows inserted below start
			// at 12.
			stmt.executeUpdate("UPDATE \"tblPeriodicitaTreno_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDTreno\"="+idTreno.getIDTreno()+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");

			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblPeriodicitaTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"DaPassaggio\", \"Bitmask\", \"IDServizio\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1,idVersione);
			// 2147483646 marks a history row as still valid; the UPDATE above looks for exactly
			// this value.
			pstmtStorico.setLong(2,2147483646L);
			pstmtStorico.setInt(3,idTreno.getIDTreno());
			for (DatiPeriodicitaTreno dpt:ldpt)
			{
				pstmtStorico.setInt(4,dpt.daPassaggio);
				if (dpt.occorrenze==null)
				{
					pstmtStorico.setNull(5,Types.ARRAY);
					pstmtStorico.setInt(6,dpt.idServizio);
				}
					else
				{
					pstmtStorico.setArray(5,con.createArrayOf("bool",toObject(dpt.occorrenze)));
					pstmtStorico.setNull(6,Types.INTEGER);
				}
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
	}
	
	public Map<Integer,LinkedList<DatiPeriodicitaFamiglia>> leggiPeriodicitaFamiglie(Collection<Integer> setFamiglie) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer,LinkedList<DatiPeriodicitaFamiglia>> ret=new HashMap<Integer,LinkedList<DatiPeriodicitaFamiglia>>();
		// Every requested family starts with an empty list; a row from a family of the scenario
		// that was not requested hits a missing list and fails with a NullPointerException.
		for (int idF:setFamiglie) ret.put(idF,new LinkedList<DatiPeriodicitaFamiglia>());

		ResultSet res=stmt.executeQuery("SELECT \"tblPeriodicitaFamiglia\".\"IDFamiglia\", \"DaPassaggio\", \"IDServizio\" FROM \"tblPeriodicitaFamiglia\" JOIN \"tblFamigliaTreni\" ON (\"tblFamigliaTreni\".\"IDFamiglia\"=\"tblPeriodicitaFamiglia\".\"IDFamiglia\") WHERE \"IDScenario\"="+idScenario+" ORDER BY \"DaPassaggio\"");
		while (res.next())
		{
			DatiPeriodicitaFamiglia dpf=new DatiPeriodicitaFamiglia();
			dpf.idFamiglia=res.getInt(1);
			dpf.daPassaggio=res.getInt(2);
			// IDServizio is read with getInt, so a NULL column becomes 0.
			dpf.idServizio=res.getInt(3);

			LinkedList<DatiPeriodicitaFamiglia> ldpf=ret.get(dpf.idFamiglia);
			ldpf.addLast(dpf);
		}
		res.close();

		return ret;
	}
	
	protected LinkedList<DatiPeriodicitaFamiglia> leggiPeriodicitaFamiglia(int idFamiglia) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Unlike leggiPeriodicitaTreno, this returns null, not an empty list, when the family has
		// no rows.
		LinkedList<DatiPeriodicitaFamiglia> ret=null;

		ResultSet res=stmt.executeQuery("SELECT \"DaPassaggio\", \"IDServizio\" FROM \"tblPeriodicitaFamiglia\" WHERE \"IDFamiglia\"="+idFamiglia+" ORDER BY \"DaPassaggio\"");
		while (res.next())
		{
			if (ret==null) ret=new LinkedList<DatiPeriodicitaFamiglia>();
			DatiPeriodicitaFamiglia dpf=new DatiPeriodicitaFamiglia();
			dpf.idFamiglia=idFamiglia;
			dpf.daPassaggio=res.getInt(1);
			dpf.idServizio=res.getInt(2);

			ret.addLast(dpf);
		}
		res.close();

		return ret;
	}
	
	public void scriviPeriodicitaFamiglia(int idFamiglia,LinkedList<DatiPeriodicitaFamiglia> ldpf,int idVersione) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// As for trains, the stored rows are replaced wholesale by ldpf.
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaFamiglia\" WHERE \"IDFamiglia\"="+idFamiglia);

		PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblPeriodicitaFamiglia\"(\"IDFamiglia\", \"DaPassaggio\", \"IDServizio\") VALUES (?, ?, ?);");
		pstmt.setInt(1,idFamiglia);
		for (DatiPeriodicitaFamiglia dpf:ldpf)
		{
			dpf.idFamiglia=idFamiglia;
			pstmt.setInt(2,dpf.daPassaggio);
			pstmt.setInt(3,dpf.idServizio);
			pstmt.executeUpdate();
		}
		pstmt.close();

		if (salvataggioStorico)
		{
			// Same history closing as for trains: open rows of this family end at idVersione-1
			// before the new ones are inserted from idVersione.
			stmt.executeUpdate("UPDATE \"tblPeriodicitaFamiglia_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+2147483646L+")");

			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblPeriodicitaFamiglia_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"DaPassaggio\", \"IDServizio\") VALUES (?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1,idVersione);
			pstmtStorico.setLong(2,2147483646L);
			pstmtStorico.setInt(3,idFamiglia);
			for (DatiPeriodicitaFamiglia dpf:ldpf)
			{
				pstmtStorico.setInt(4,dpf.daPassaggio);
				pstmtStorico.setInt(5,dpf.idServizio);
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
	}
	
	public Map<Integer,DatiTrenoCorrispondente> leggiTreniCorrispondenti(HashMap<IDTreno,? extends DatiTreno> mapTreni) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer,IDTreno> temp=new HashMap<Integer,IDTreno>();
		for (IDTreno idT:mapTreni.keySet())
			temp.put(idT.getIDTreno(),idT);

		Map<Integer,DatiTrenoCorrispondente> mapGiriTreni=new HashMap<Integer,DatiTrenoCorrispondente>();
		PreparedStatement pstmt=con.prepareStatement("SELECT \"IDCorrispondenza\", \"tblCorrispondenze\".\"IDLocalita\", \"TempoMinimoInversione\", \"TempoMinimoProseguimento\" FROM \"tblCorrispondenze\" JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\"=\"tblCorrispondenze\".\"IDLocalita\") WHERE \"IDScenario\"=?");
		pstmt.setInt(1,idScenario);
		ResultSet set=pstmt.executeQuery();
		while (set.next())
		{
			// The false flag marks the correspondence as already stored;
			// aggiungiTrenoCorrispondente calls setNonNuovo after inserting a new one.
			DatiTrenoCorrispondente dtc=new DatiTrenoCorrispondente(set.getInt(1),false);
			dtc.idLocalita=set.getInt(2);
			dtc.tempoMinimoInversione=set.getInt(3);
			if (set.wasNull()) dtc.tempoMinimoInversione=null;
			dtc.tempoMinimoProseguimento=set.getInt(4);
			if (set.wasNull()) dtc.tempoMinimoProseguimento=null;
			
			mapGiriTreni.put(dtc.getIDCorrispondenza(),dtc);
		}
		set.close();
		pstmt.close();

		if (!mapGiriTreni.isEmpty())
		{
			// The key set's toString gives "[3, 7]", so the SQL becomes ARRAY[[3, 7]]; this branch
			// is skipped when the map is empty, because the text would then read ARRAY[[]].
			set=stmt.executeQuery("SELECT \"IDCorrispondenza\", \"IDTreno\", \"Passaggio\", \"InArrivo\", \"CorrispondenzaPasseggeri\" FROM \"tblTrenoCorrispondente\" WHERE \"IDCorrispondenza\"=ANY(ARRAY["+mapGiriTreni.keySet().toString()+"])");
			while (set.next())
			{
				DatiTrenoCorrispondente dtc=mapGiriTreni.get(set.getInt(1));
				IDTreno idT=temp.get(set.getInt(2));
				// Rows naming a train absent from mapTreni are dropped, so a correspondence can
				// end up with no trains and be removed below.
				if (idT!=null)
					if (set.getBoolean(4))
						dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(idT,set.getInt(3),TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO,set.getBoolean(5)));
						else dtc.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(idT,set.getInt(3),TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA,set.getBoolean(5)));
			}
			set.close();
		}

		// Only correspondences with at least one arriving or departing train among the given ones
		// are returned.
		for (Iterator<Map.Entry<Integer,DatiTrenoCorrispondente>> iEIDTC=mapGiriTreni.entrySet().iterator();iEIDTC.hasNext();)
		{
			DatiTrenoCorrispondente dtc=iEIDTC.next().getValue();
			if (dtc.idTreniInArrivo.isEmpty() && dtc.idTreniInPartenza.isEmpty())
				iEIDTC.remove();
		}

		return mapGiriTreni;
	}
	
	/**
	 * IDs fetched in advance from the sequence and handed out first by getNuovoIDCorrispondenza.
	 */
	private final LinkedList<Integer> idCorrispondenzePrecaricate=new LinkedList<Integer>();
	
	public void precaricaIDCorrispondenze(int count) throws SQLException
	{
		idCorrispondenzePrecaricate.addAll(getValuesFromSequence("tblCorrispondenze_IDCorrispondenza_seq",count));
	}
	
	/**
	 * Unlike the other data methods, this does not require an open transaction.
	 */
	public int getNuovoIDCorrispondenza() throws SQLException
	{
		// Preloaded IDs are used first in the order they were fetched; only once they are gone
		// does each call make a round trip for nextval.
		if (idCorrispondenzePrecaricate.size()>0)
			return idCorrispondenzePrecaricate.removeFirst();
		
		ResultSet set=stmt.executeQuery("SELECT nextval('public.\"tblCorrispondenze_IDCorrispondenza_seq\"')");
		set.next();
		int newID=set.getInt(1);
		set.close();
		return newID;
	}

	public void aggiungiTrenoCorrispondente(DatiTrenoCorrispondente dtc,int idVersione) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// The correspondence row is inserted before its trains, which reference it by
		// IDCorrispondenza.
		PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblCorrispondenze\"(\"IDCorrispondenza\", \"IDLocalita\", \"TempoMinimoInversione\", \"TempoMinimoProseguimento\") VALUES (?, ?, ?, ?)");
		pstmt.setInt(1,dtc.getIDCorrispondenza());
		pstmt.setInt(2,dtc.idLocalita);
		if (dtc.tempoMinimoInversione==null) pstmt.setNull(3,Types.INTEGER);
			else pstmt.setInt(3,dtc.tempoMinimoInversione);
		if (dtc.tempoMinimoProseguimento==null) pstmt.setNull(4,Types.INTEGER);
			else pstmt.setInt(4,dtc.tempoMinimoProseguimento);

		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt=con.prepareStatement("INSERT INTO \"tblTrenoCorrispondente\"(\"IDCorrispondenza\", \"IDTreno\", \"Passaggio\", \"InArrivo\", \"CorrispondenzaPasseggeri\") VALUES (?, ?, ?, ?, ?);");
		pstmt.setInt(1,dtc.getIDCorrispondenza());

		// Column 4 is set once per group: true for every arriving train, then false for every
		// departing one.
		pstmt.setBoolean(4,true);
		for (TrenoPassaggioCorrispondenza tp:dtc.idTreniInArrivo)
		{
			pstmt.setInt(2,tp.getIDTreno().getIDTreno());
			pstmt.setInt(3,tp.getPassaggio());
			pstmt.setBoolean(5,tp.corrispondenzaPasseggeri);
			pstmt.executeUpdate();
		}
		pstmt.setBoolean(4,false);
		for (TrenoPassaggioCorrispondenza tp:dtc.idTreniInPartenza)
		{
			pstmt.setInt(2,tp.getIDTreno().getIDTreno());
			pstmt.setInt(3,tp.getPassaggio());
			pstmt.setBoolean(5,tp.corrispondenzaPasseggeri);
			pstmt.executeUpdate();
		}
		pstmt.close();

		if (salvataggioStorico)
		{
			// Only new rows are written to the history here; unlike the periodicity writers, no
			// open history row is closed first.
			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblCorrispondenze_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCorrispondenza\", \"IDLocalita\", \"TempoMinimoInversione\", \"TempoMinimoProseguimento\") VALUES (?, ?, ?, ?, ?, ?)");
			pstmtStorico.setInt(1,idVersione);
			pstmtStorico.setLong(2,2147483646L);
			pstmtStorico.setInt(3,dtc.getIDCorrispondenza());
			pstmtStorico.setInt(4,dtc.idLocalita);
			if (dtc.tempoMinimoInversione==null) pstmtStorico.setNull(5,Types.INTEGER);
				else pstmtStorico.setInt(5,dtc.tempoMinimoInversione);
			if (dtc.tempoMinimoProseguimento==null) pstmtStorico.setNull(6,Types.INTEGER);
				else pstmtStorico.setInt(6,dtc.tempoMinimoProseguimento);
			pstmtStorico.executeUpdate();
			pstmtStorico.close();
			
			pstmtStorico=con.prepareStatement("INSERT INTO \"tblTrenoCorrispondente_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCorrispondenza\", \"IDTreno\", \"Passaggio\", \"InArrivo\", \"CorrispondenzaPasseggeri\") VALUES (?, ?, ?, ?, ?, ?, ?)");
			pstmtStorico.setInt(1,idVersione);
			pstmtStorico.setLong(2,2147483646L);
			pstmtStorico.setInt(3,dtc.getIDCorrispondenza());

			pstmtStorico.setBoolean(6,true);
			for (TrenoPassaggioCorrispondenza tp:dtc.idTreniInArrivo)
			{
				pstmtStorico.setInt(4,tp.getIDTreno().getIDTreno());
				pstmtStorico.setInt(5,tp.getPassaggio());
				pstmtStorico.setBoolean(7,tp.corrispondenzaPasseggeri);
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.setBoolean(6,false);
			for (TrenoPassaggioCorrispondenza tp:dtc.idTreniInPartenza)
			{
				pstmtStorico.setInt(4,tp.getIDTreno().getIDTreno());
				pstmtStorico.setInt(5,tp.getPassaggio());
				pstmtStorico.setBoolean(7,tp.corrispondenzaPasseggeri);
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
		
		// Marks the object as stored, after every insert has succeeded; an exception above leaves
		// it marked as new.
		dtc.setNonNuovo();
	}

}
