package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IComposizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IRanghi;
import com.cymelia.motoreOrario.rotabili.Rotabili;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiRotabiliTreno;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiFamigliaTreni;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiRotabile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBConnector {

	private Connection con;
	private int idScenario;

	private Semaphore semaphore=new Semaphore(1);
	
	
	/**
	 * Builds one DatiTrenoFamiglia per train of the scenario, keyed by IDTreno. It reads
	 * composition changes, then rolling stock, then the train rows, and joins them in memory by
	 * IDTreno.
	 */
	public HashMap<IDTreno,DatiTrenoFamiglia> leggiDatiTreniFamiglia(Map<Integer,DatiFamigliaTreni> famiglie, IComposizioni comp, Rotabili r, IRanghi ranghi) throws SQLException
	{
		// A free permit means no transaction was begun. The caller must already hold the single
		// permit of this semaphore, or the call fails before touching the database.
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		
		// These lookup maps turn the IDs read from the rows into the already loaded objects. An ID
		// with no match yields null in the built entries rather than an error.
		Map<Integer,IDatiComposizione> mapComposizioni=new HashMap<Integer,IDatiComposizione>();
		for(IDatiComposizione dc:comp.getComposizioniOrdinatePerSeriale())
		{
			mapComposizioni.put(dc.getID(), dc);
		}
		
		Map<Integer,IDatiRotabile> mapRotabili=new HashMap<Integer,IDatiRotabile>();
		for(IDatiRotabile dr:r.getRotabiliOrdinati())
		{
			mapRotabili.put(dr.getID(), dr);
		}
		
		HashMap<Integer,IDatiRango> mapRanghi=new HashMap<Integer,IDatiRango>();
		for(IDatiRango dr:ranghi.getRanghiOrdinati())
		{
			mapRanghi.put(dr.getID(), dr);
		}
		
		Map<Integer, List<DatiCambioComposizioneTreno>> mapCambiComposizione=new HashMap<Integer, List<DatiCambioComposizioneTreno>>();
		// Rows for the same train are chained with setSuccessivo in the order the driver returns
		// them. This query has no ORDER BY, so that order decides which change follows which.
		PreparedStatement pstmt=con.prepareStatement("SELECT \"tblComposizioneTreno\".\"IDTreno\", \"IDFamiglia\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" FROM \"tblComposizioneTreno\" "
				+ "JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\" = \"tblComposizioneTreno\".\"IDTreno\")"
				+ "JOIN \"tblTrenoFamiglia\" ON (\"tblTrenoFamiglia\".\"IDTreno\" = \"tblComposizioneTreno\".\"IDTreno\")"
				+ " WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);
		ResultSet res=pstmt.executeQuery();
		while(res.next())
		{
			int idTreno=res.getInt(1);
			
			int idFamiglia=res.getInt(2);
			
			// getDouble returns 0 for SQL NULL, so wasNull is checked right after each read to
			// keep "missing" apart from a real 0.
			Double pesoTrailer=res.getDouble(6);
			if(res.wasNull())
				pesoTrailer=null;
			
			Double lunghezzaTrailer=res.getDouble(7);
			if(res.wasNull())
				lunghezzaTrailer=null;
			
			Double pesoTotale=res.getDouble(8);
			if(res.wasNull())
				pesoTotale=null;
			
			Double lunghezzaTotale=res.getDouble(9);
			if(res.wasNull())
				lunghezzaTotale=null;
			
			Double velocitaMassima=res.getDouble(10);
			if(res.wasNull())
				velocitaMassima=null;
			
			int daPassaggio=res.getInt(3);
			// Throws NullPointerException if the row's IDFamiglia is not a key of famiglie.
			IDatiCambioComposizioneFamiglia dccf=famiglie.get(idFamiglia).getCambiComposizione(daPassaggio);
			DatiCambioComposizioneTreno dcct=new DatiCambioComposizioneTreno(daPassaggio, null, mapComposizioni.get(res.getInt(4)), dccf, mapRanghi.get(res.getInt(5)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
			List<DatiCambioComposizioneTreno> l=mapCambiComposizione.get(idTreno);
			if(l==null)
			{
				l=new ArrayList<DatiCambioComposizioneTreno>();
				mapCambiComposizione.put(idTreno, l);
			}
			
			// Links the previous change to this one, so each list forms a chain from first to last
			// row.
			if(!l.isEmpty())
			{
				l.get(l.size()-1).setSuccessivo(dcct);
			}
			
			l.add(dcct);
		}
		res.close();
		pstmt.close();
		
		// Attaches rolling stock to the change with the same DaPassaggio. If a train had no
		// composition rows, it gets a LinkedList here.
		pstmt=con.prepareStatement("SELECT \"tblRotabileTreno\".\"IDTreno\", \"IDFamiglia\", \"DaPassaggio\", \"Progressivo\", \"IDRotabile\" FROM \"tblRotabileTreno\" JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\" = \"tblRotabileTreno\".\"IDTreno\")"
				+ "JOIN \"tblTrenoFamiglia\" ON (\"tblTrenoFamiglia\".\"IDTreno\" = \"tblRotabileTreno\".\"IDTreno\") WHERE \"IDScenario\"=? ORDER BY \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\";");
		pstmt.setInt(1, idScenario);
		res=pstmt.executeQuery();
		while(res.next())
		{
			int idTreno=res.getInt(1);
			int idFamiglia=res.getInt(2);
			List<DatiCambioComposizioneTreno> ldcc=mapCambiComposizione.get(idTreno);
			if(ldcc==null)
			{
				ldcc=new LinkedList<DatiCambioComposizioneTreno>();
				mapCambiComposizione.put(idTreno, ldcc);
			}
			int daPassaggio=res.getInt(3);
			boolean inserito=false;
			// Every change of the train with an equal DaPassaggio receives the rolling stock, not
			// only the first.
			for(DatiCambioComposizioneTreno dcc:ldcc)
			{
				if(dcc.getDaPassaggio()==daPassaggio)
				{
					IDatiRotabile dr=mapRotabili.get(res.getInt(5));
					DatiRotabiliTreno drt=new DatiRotabiliTreno(res.getInt(4), dr);
					dcc.setRotabile(drt);
					inserito=true;
				}
			}
			
			// With no matching change, a new one is created with no composition and only this
			// rolling stock. It is appended without setSuccessivo, so it is not linked to the
			// previous entry.
			if(!inserito)
			{
				IDatiCambioComposizioneFamiglia dccf=famiglie.get(idFamiglia).getCambiComposizione(daPassaggio);
				DatiCambioComposizioneTreno dcc=new DatiCambioComposizioneTreno(daPassaggio, null, null, dccf);
				IDatiRotabile dr=mapRotabili.get(res.getInt(5));
				DatiRotabiliTreno drt=new DatiRotabiliTreno(res.getInt(4), dr);
				dcc.setRotabile(drt);
				ldcc.add(dcc);
			}
		}
		res.close();
		pstmt.close();
		
		HashMap<IDTreno,DatiTrenoFamiglia> mapDatiTreno=new HashMap<IDTreno,DatiTrenoFamiglia>();
		// The join also matches on Tipo, so a train row whose Tipo differs from its family row is
		// left out.
		pstmt=con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\", \"tblTreno\".\"IDVersione\", \"IDFamiglia\", \"IDCollezione\", \"Nome\", \"Attivo\", \"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\", \"Numero\", \"Colore\" FROM \"tblTrenoFamiglia\" JOIN \"tblTreno\" ON (\"tblTrenoFamiglia\".\"IDTreno\"=\"tblTreno\".\"IDTreno\" AND \"tblTrenoFamiglia\".\"Tipo\"=\"tblTreno\".\"Tipo\")"
				+" WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);
		res=pstmt.executeQuery();
		
		while(res.next())
		{
			int idFamiglia=res.getInt("IDFamiglia");
			int idTreno=res.getInt("IDTreno");
			List<DatiCambioComposizioneTreno> ldcc=mapCambiComposizione.get(idTreno);
			// A train with no composition or rolling-stock rows still gets an empty list, never
			// null.
			DatiTrenoFamiglia dt=new DatiTrenoFamiglia(famiglie.get(idFamiglia), ldcc==null? new LinkedList<DatiCambioComposizioneTreno>(): ldcc);
			dt.idTreno=idTreno;
			dt.idFamiglia=idFamiglia;
			dt.progressivaTrenoFamiglia=res.getInt("ProgressivaTrenoFamiglia");
			if(res.wasNull())
				dt.progressivaTrenoFamiglia=null;
			
			dt.progressivaTrenoFamigliaSimmetrico=res.getInt("ProgressivaTrenoFamigliaSimmetrico");
			if(res.wasNull())
				dt.progressivaTrenoFamigliaSimmetrico=null;
			
			dt.idVersione=res.getInt("IDVersione");
			dt.nome=res.getString("Nome");
			// An empty name is stored as null like a missing one. The wasNull test comes first, so
			// isEmpty is never called on null.
			if(res.wasNull() || dt.nome.isEmpty())
				dt.nome=null;
			dt.attivo=res.getBoolean("Attivo");
			dt.idCollezione=res.getInt("IDCollezione");
			// A missing collection is stored as 0.
			if(res.wasNull())
				dt.idCollezione=0;
			dt.daPassaggioFamiglia=res.getInt("DaPassaggioFamiglia");
			dt.aPassaggioFamiglia=res.getInt("APassaggioFamiglia");
			
			dt.numeroTreno=res.getString("Numero");
			
			String colStr=res.getString("Colore");
			// The colour is set only when the column is not NULL. Otherwise the object keeps
			// whatever colour its constructor gives it.
			if(!res.wasNull())
				dt.setColor(DatiCategoriaTreno.daStringaAColore(colStr));
			
			// The key is built from dt after all fields are set, so this must stay the last step
			// of the loop.
			mapDatiTreno.put(new IDTreno(dt, false),dt);
		}
		res.close();
		pstmt.close();
		return mapDatiTreno;
	}
	
	
	/**
	 * Same loading as the scenario variant, limited to the trains of one family, whose ID filters
	 * every query.
	 */
	protected Map<IDTreno,DatiTrenoFamiglia> leggiDatiTreniFamiglia(IDatiFamigliaTreni famiglia, IComposizioni comp, Rotabili r, IRanghi ranghi) throws SQLException
	{
		if(semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		
		Map<Integer,IDatiComposizione> mapComposizioni=new HashMap<Integer,IDatiComposizione>();
		for(IDatiComposizione dc:comp.getComposizioniOrdinatePerSeriale())
		{
			mapComposizioni.put(dc.getID(), dc);
		}
		
		Map<Integer,IDatiRotabile> mapRotabili=new HashMap<Integer,IDatiRotabile>();
		for(IDatiRotabile dr:r.getRotabiliOrdinati())
		{
			mapRotabili.put(dr.getID(), dr);
		}
		
		HashMap<Integer,IDatiRango> mapRanghi=new HashMap<Integer,IDatiRango>();
		for(IDatiRango dr:ranghi.getRanghiOrdinati())
		{
			mapRanghi.put(dr.getID(), dr);
		}
		
		Map<Integer, List<DatiCambioComposizioneTreno>> mapCambiComposizione=new HashMap<Integer, List<DatiCambioComposizioneTreno>>();
		// ORDER BY IDTreno, DaPassaggio makes setSuccessivo chain each train's changes by
		// increasing DaPassaggio.
		PreparedStatement pstmt=con.prepareStatement("SELECT \"tblComposizioneTreno\".\"IDTreno\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" FROM \"tblComposizioneTreno\" JOIN \"tblTrenoFamiglia\" ON (\"tblTrenoFamiglia\".\"IDTreno\" = \"tblComposizioneTreno\".\"IDTreno\") WHERE \"IDFamiglia\"=? ORDER BY \"tblComposizioneTreno\".\"IDTreno\", \"DaPassaggio\";");
		pstmt.setInt(1, famiglia.getID());
		ResultSet res=pstmt.executeQuery();
		while(res.next())
		{
			int idTreno=res.getInt(1);
			
			Double pesoTrailer=res.getDouble(5);
			if(res.wasNull())
				pesoTrailer=null;
			
			Double lunghezzaTrailer=res.getDouble(6);
			if(res.wasNull())
				lunghezzaTrailer=null;
			
			Double pesoTotale=res.getDouble(7);
			if(res.wasNull())
				pesoTotale=null;
			
			Double lunghezzaTotale=res.getDouble(8);
			if(res.wasNull())
				lunghezzaTotale=null;
			
			Double velocitaMassima=res.getDouble(9);
			if(res.wasNull())
				velocitaMassima=null;
			
			int daPassaggio=res.getInt(2);
			// Every change is resolved against the single family passed in, not a per-row family.
			IDatiCambioComposizioneFamiglia dccf=famiglia.getCambiComposizione(daPassaggio);
			DatiCambioComposizioneTreno dcct=new DatiCambioComposizioneTreno(daPassaggio, null, mapComposizioni.get(res.getInt(3)), dccf, mapRanghi.get(res.getInt(4)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
			List<DatiCambioComposizioneTreno> l=mapCambiComposizione.get(idTreno);
			if(l==null)
			{
				l=new ArrayList<DatiCambioComposizioneTreno>();
				mapCambiComposizione.put(idTreno, l);
			}
			
			if(!l.isEmpty())
			{
				l.get(l.size()-1).setSuccessivo(dcct);
			}
			
			l.add(dcct);
		}
		res.close();
		pstmt.close();
		
		pstmt=con.prepareStatement("SELECT \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\", \"Progressivo\", \"IDRotabile\" FROM \"tblRotabileTreno\" JOIN \"tblTrenoFamiglia\" ON (\"tblTrenoFamiglia\".\"IDTreno\" = \"tblRotabileTreno\".\"IDTreno\") WHERE \"IDFamiglia\"=? ORDER BY \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\";");
		pstmt.setInt(1, famiglia.getID());
		res=pstmt.executeQuery();
		while(res.next())
		{
			int idTreno=res.getInt(1);
			List<DatiCambioComposizioneTreno> ldcc=mapCambiComposizione.get(idTreno);
			if(ldcc==null)
			{
				ldcc=new LinkedList<DatiCambioComposizioneTreno>();
				mapCambiComposizione.put(idTreno, ldcc);
			}
			int daPassaggio=res.getInt(2);
			boolean inserito=false;
			for(DatiCambioComposizioneTreno dcc:ldcc)
			{
				if(dcc.getDaPassaggio()==daPassaggio)
				{
					IDatiRotabile dr=mapRotabili.get(res.getInt(4));
					DatiRotabiliTreno drt=new DatiRotabiliTreno(res.getInt(3), dr);
					dcc.setRotabile(drt);
					inserito=true;
				}
			}
			
			if(!inserito)
			{
				IDatiCambioComposizioneFamiglia dccf=famiglia.getCambiComposizione(daPassaggio);
				DatiCambioComposizioneTreno dcc=new DatiCambioComposizioneTreno(daPassaggio, null, null, dccf);
				IDatiRotabile dr=mapRotabili.get(res.getInt(4));
				DatiRotabiliTreno drt=new DatiRotabiliTreno(res.getInt(3), dr);
				dcc.setRotabile(drt);
				ldcc.add(dcc);
			}
		}
		res.close();
		pstmt.close();
		
		Map<IDTreno,DatiTrenoFamiglia> mapDatiTreno=new HashMap<IDTreno,DatiTrenoFamiglia>();
		// Filters by IDFamiglia instead of IDScenario and applies the same Tipo match in the join.
		pstmt=con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\", \"tblTreno\".\"IDVersione\", \"IDFamiglia\", \"IDCollezione\", \"Nome\", \"Attivo\", \"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\",\"Numero\", \"Colore\" FROM \"tblTrenoFamiglia\" JOIN \"tblTreno\" ON (\"tblTrenoFamiglia\".\"IDTreno\"=\"tblTreno\".\"IDTreno\" AND \"tblTrenoFamiglia\".\"Tipo\"=\"tblTreno\".\"Tipo\")"
				+" WHERE \"IDFamiglia\"=?;");
		pstmt.setInt(1, famiglia.getID());
		res=pstmt.executeQuery();
		
		while(res.next())
		{
			int idTreno=res.getInt("IDTreno");
			// Unlike the scenario variant, a train with no change rows gets null here instead of
			// an empty list.
			DatiTrenoFamiglia dt=new DatiTrenoFamiglia(famiglia, mapCambiComposizione.get(idTreno));
			dt.idFamiglia=res.getInt("IDFamiglia");
			dt.progressivaTrenoFamiglia=res.getInt("ProgressivaTrenoFamiglia");
			if(res.wasNull())
				dt.progressivaTrenoFamiglia=null;
			
			dt.progressivaTrenoFamigliaSimmetrico=res.getInt("ProgressivaTrenoFamigliaSimmetrico");
			if(res.wasNull())
				dt.progressivaTrenoFamigliaSimmetrico=null;
			
			dt.idTreno=idTreno;
			dt.idVersione=res.getInt("IDVersione");
			dt.nome=res.getString("Nome");
			// Here an empty name is kept as is. Only SQL NULL becomes null.
			if(res.wasNull())
				dt.nome=null;
			dt.attivo=res.getBoolean("Attivo");
			dt.idCollezione=res.getInt("IDCollezione");
			if(res.wasNull())
				dt.idCollezione=0;
			dt.daPassaggioFamiglia=res.getInt("DaPassaggioFamiglia");
			dt.aPassaggioFamiglia=res.getInt("APassaggioFamiglia");
			
			dt.numeroTreno=res.getString("Numero");
			// getString already returns null for SQL NULL, so this only makes that explicit.
			if(res.wasNull())
				dt.numeroTreno=null;
			
			String colStr=res.getString("Colore");
			if(!res.wasNull())
				dt.setColor(DatiCategoriaTreno.daStringaAColore(colStr));
			
			// The key is built only after idTreno and the other fields are assigned on dt.
			IDTreno idT=new IDTreno(dt, false);
			mapDatiTreno.put(idT,dt);
		}
		res.close();
		pstmt.close();
		return mapDatiTreno;
	}
}
