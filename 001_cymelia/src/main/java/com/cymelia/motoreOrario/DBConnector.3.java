package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.CategorieTreni;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.Ranghi;
import com.cymelia.motoreOrario.datiComuni.datamodel.SistemiTrazione;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiRango;
import com.cymelia.strutture.DatiSistemaTrazione;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Gestisce la connessione al database, tamite l'utilizzo del driver postgresql */
public class DBConnector
{
	/** Connessione al database */
	private Connection con;
	private ISegnalazioneModifiche segnalazioneModifiche;
	private IGeneratoreIDs generatoreIDs;
	private Statement stmt;

	/**
	 * Returns true as soon as any of tblArco, tblComposizione, tblFamigliaTreni, tblLocalita or
	 * tblTrenoSingolo has a row with this IDGestore. Each result set is closed before the shared
	 * statement runs the next query.
	 */
	public boolean isGestoreInUso(int idTOC) throws SQLException
	{
		ResultSet set = stmt.executeQuery("SELECT \"IDGestore\" FROM \"tblArco\" WHERE \"IDGestore\"="+idTOC);
		if (set.next()) {set.close(); return true;} else set.close();
		set = stmt.executeQuery("SELECT \"IDGestore\" FROM \"tblComposizione\" WHERE \"IDGestore\"="+idTOC);
		if (set.next()) {set.close(); return true;} else set.close();
		set = stmt.executeQuery("SELECT \"IDGestore\" FROM \"tblFamigliaTreni\" WHERE \"IDGestore\"="+idTOC);
		if (set.next()) {set.close(); return true;} else  set.close();
		set = stmt.executeQuery("SELECT \"IDGestore\" FROM \"tblLocalita\" WHERE \"IDGestore\"="+idTOC);
		if (set.next()) {set.close(); return true;} else  set.close();
		set = stmt.executeQuery("SELECT \"IDGestore\" FROM \"tblTrenoSingolo\" WHERE \"IDGestore\"="+idTOC);
		if (set.next()) {set.close(); return true;} else set.close();
		return false;
	}
	
	public void aggiungiGestore(DatiGestore dg) throws SQLException
	{
		PreparedStatement pstmt = this.con.prepareStatement("INSERT INTO \"tblGestore\"(\"IDGestore\", \"GestoreInfrastruttura\", \"OperatoreFerroviario\", \"Colore\") VALUES (?, ?, ?, ?);");
		pstmt.setInt(1, dg.getID());
		pstmt.setBoolean(2, dg.isIM());
		pstmt.setBoolean(3, dg.isTOC());
		pstmt.setString(4, DatiCategoriaTreno.daColoreAStringa(dg.getColore()));
		pstmt.executeUpdate();
		pstmt.close();
		
		// The IDGestore parameter is bound once, before the loop. Each iteration changes only the
		// code type and text, so one row is inserted per map entry.
		pstmt = this.con.prepareStatement("INSERT INTO \"tblGestoreCodice\"(\"IDGestore\", \"IDTipoCodice\", \"DescrizioneGestore\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dg.getID());
		for (Map.Entry<IDatiTipoCodice, String> eis : dg.getMappaDescrizioni().entrySet())
		{
			pstmt.setInt(2, eis.getKey().getID());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
		
		// Marked as not new only after both inserts succeed. If an SQLException is thrown, the
		// object keeps its "new" state.
		dg.setNonNuovo();
	}

	public void modificaGestore(DatiGestore dg) throws SQLException
	{
		PreparedStatement pstmt = this.con.prepareStatement("UPDATE \"tblGestore\" SET \"GestoreInfrastruttura\"=?, \"OperatoreFerroviario\"=?, \"Colore\"=? WHERE \"IDGestore\"=?;");
		pstmt.setBoolean(1, dg.isIM());
		pstmt.setBoolean(2, dg.isTOC());
		pstmt.setString(3, DatiCategoriaTreno.daColoreAStringa(dg.getColore()));
		pstmt.setInt(4, dg.getID());
		pstmt.executeUpdate();
		pstmt.close();
		
		// Descriptions are replaced wholesale: every code row for this IDGestore is deleted, then
		// the current map is reinserted. An empty map leaves the gestore with no description rows.
		this.stmt.executeUpdate("DELETE FROM \"tblGestoreCodice\" WHERE \"IDGestore\"="+dg.getID()+";");
		
		pstmt = this.con.prepareStatement("INSERT INTO \"tblGestoreCodice\"(\"IDGestore\", \"IDTipoCodice\", \"DescrizioneGestore\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dg.getID());
		for (Map.Entry<IDatiTipoCodice, String> eis : dg.getMappaDescrizioni().entrySet())
		{
			pstmt.setInt(2, eis.getKey().getID());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
	}
	
	/** Elimina un gestore dal database, senza verificare se è in uso */
	public void eliminaGestore(Integer idGestore) throws SQLException
	{
		// Code rows are deleted before the tblGestore row so that no description is left pointing
		// at a removed gestore.
		PreparedStatement pstmt = this.con.prepareStatement("DELETE FROM \"tblGestoreCodice\" WHERE (\"IDGestore\" = ?);");
		pstmt.setInt(1, idGestore);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("DELETE FROM \"tblGestore\" WHERE (\"IDGestore\" = ?);");
		pstmt.setInt(1, idGestore);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	public CategorieTreni leggiCategoriaTreni(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException
	{
		HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<Integer, HashMap<IDatiTipoCodice, String>>();
		// First pass groups the per-code descriptions by category id; the second pass attaches
		// each map to its category.
		ResultSet res = this.stmt.executeQuery("SELECT * FROM \"tblCategoriaTrenoCodice\" ORDER BY \"IDCategoriaTreno\";");
		while (res.next())
		{
			int idG = res.getInt("IDCategoriaTreno");
			HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
			if (m == null)
			{
				m = new HashMap<IDatiTipoCodice, String>();
				mapDescrizioni.put(idG, m);
			}
			IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
			m.put(dtc, res.getString("Descrizione"));
		}
		res.close();
		
		HashSet<DatiCategoriaTreno> setCategorieTreni = new HashSet<DatiCategoriaTreno>();
		res = this.stmt.executeQuery("SELECT * FROM \"tblCategoriaTreno\" ORDER BY \"IDCategoriaTreno\";");
		while (res.next())
		{
			int idCategoriaTreno = res.getInt("IDCategoriaTreno");
			Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idCategoriaTreno);
			// A category with no row in tblCategoriaTrenoCodice is skipped and never reaches the
			// returned CategorieTreni.
			if (mappaDescrizioni != null)
			{
				DatiCategoriaTreno dtc = new DatiCategoriaTreno(idCategoriaTreno, res.getString("Colore"), res.getBoolean("Merci"), 
						res.getBoolean("Vuoto"), mappaDescrizioni, segnalazioneModifiche, false);
				setCategorieTreni.add(dtc);
			}
		}
		res.close();
		
		return new CategorieTreni(setCategorieTreni, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
	}
	
	public int getNuovoIDCategoria() throws SQLException
	{
		// Takes the next value from the category sequence. Each call consumes an id even if the
		// category is never saved.
		ResultSet set = this.stmt.executeQuery("SELECT nextval('public.\"tblCategoriaTreno_idCategoriaTreno_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}
	

	public void aggiungiCategoriaTreno(DatiCategoriaTreno dct) throws SQLException
	{
		// A category with no descriptions is not written at all, matching the read side, which
		// drops categories without descriptions.
		if (dct.getMappaDescrizioni().isEmpty()) return;
		
		PreparedStatement pstmt = this.con.prepareStatement("INSERT INTO \"tblCategoriaTreno\"(\"IDCategoriaTreno\", \"Colore\", \"Merci\", \"Vuoto\") VALUES (?, ?, ?, ?);");
		// Colour is stored as "R, G, B"; for example red 255, green 128, blue 0 becomes "255, 128,
		// 0".
		String colore = dct.colore.getRed() + ", " + dct.colore.getGreen() + ", " + dct.colore.getBlue();
		pstmt.setInt(1, dct.getID());
		pstmt.setString(2, colore);
		pstmt.setBoolean(3, dct.isMerci);
		pstmt.setBoolean(4, dct.isVuoto);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("INSERT INTO \"tblCategoriaTrenoCodice\" (\"IDCategoriaTreno\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dct.idCategoriaTreno);
		for (Map.Entry<IDatiTipoCodice, String> eis : dct.getMappaDescrizioni().entrySet())
		{
			pstmt.setInt(2, eis.getKey().getID());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
	}
	
	public void modificaCategoriaTreno(DatiCategoriaTreno dct) throws SQLException
	{
		PreparedStatement pstmt = this.con.prepareStatement("UPDATE \"tblCategoriaTreno\" SET \"Colore\"=?, \"Merci\"=?, \"Vuoto\"=? WHERE \"IDCategoriaTreno\"=?");
		String colore = dct.colore.getRed() + ", " + dct.colore.getGreen() + ", " + dct.colore.getBlue();
		pstmt.setString(1, colore);
		pstmt.setBoolean(2, dct.isMerci);
		pstmt.setBoolean(3, dct.isVuoto);
		pstmt.setInt(4, dct.idCategoriaTreno);
		pstmt.executeUpdate();
		pstmt.close();
		
		// Delete and reinsert of all descriptions, so codes removed from the map disappear from
		// the table too.
		pstmt = this.con.prepareStatement("DELETE FROM \"tblCategoriaTrenoCodice\" WHERE \"IDCategoriaTreno\"=?;");
		pstmt.setInt(1, dct.idCategoriaTreno);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("INSERT INTO \"tblCategoriaTrenoCodice\" (\"IDCategoriaTreno\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dct.idCategoriaTreno);
		for (Map.Entry<IDatiTipoCodice, String> eis : dct.getMappaDescrizioni().entrySet())
		{
			pstmt.setInt(2, eis.getKey().getID());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
		
		// The object is marked as not new after an update as well, not only after an insert.
		dct.setNonNuovo();
	}
	
	/** Elimina una categoria dal database se non è in uso; restituisce true se è in uso e quindi non è stata eliminata */
	public boolean eliminaCategoriaTreno(int idCategoriaTreno) throws SQLException
	{
		ResultSet set = this.stmt.executeQuery("SELECT * FROM \"tblFamigliaTreni\" WHERE \"IDCategoriaTreno\"="+idCategoriaTreno);
		if (set.next()){set.close(); return true;} 
		set.close();
		set = this.stmt.executeQuery("SELECT * FROM \"tblTrenoSingolo\" WHERE \"IDCategoriaTreno\"="+idCategoriaTreno);
		if (set.next()){set.close(); return true;} 
		set.close();
		
		// Dependent rows in tblOreDiPunta, tblTDSMinimo and tblCategoriaTrenoCodice are deleted
		// before the tblCategoriaTreno row, so no child row is left pointing at a removed
		// category.
		PreparedStatement pstmt = this.con.prepareStatement("DELETE FROM \"tblOreDiPunta\" WHERE (\"IDCategoriaTreno\"=?);");
		pstmt.setInt(1, idCategoriaTreno);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("DELETE FROM \"tblTDSMinimo\" WHERE (\"IDCategoriaTreno\"=?);");
		pstmt.setInt(1, idCategoriaTreno);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("DELETE FROM \"tblCategoriaTrenoCodice\" WHERE (\"IDCategoriaTreno\"=?);");
		pstmt.setInt(1, idCategoriaTreno);
		pstmt.executeUpdate(); 
		pstmt.close();
		
		pstmt = this.con.prepareStatement("DELETE FROM \"tblCategoriaTreno\" WHERE (\"IDCategoriaTreno\"=?);");
		pstmt.setInt(1, idCategoriaTreno);
		pstmt.executeUpdate(); 
		pstmt.close();
		
		return false;
	}

	public Ranghi leggiRanghi(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {
		HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<Integer, HashMap<IDatiTipoCodice, String>>();
		// Same two-pass scheme as the categories: descriptions are grouped by IDRango, then
		// attached to each tblRango row.
		ResultSet res = this.stmt.executeQuery("SELECT * FROM \"tblRangoCodice\" ORDER BY \"IDRango\";");
		while (res.next())
		{
			int idR = res.getInt("IDRango");
			HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idR);
			if (m == null)
			{
				m = new HashMap<IDatiTipoCodice, String>();
				mapDescrizioni.put(idR, m);
			}
			IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
			m.put(dtc, res.getString("Descrizione"));
		}
		res.close();
		
		HashSet<DatiRango> setRanghi = new HashSet<DatiRango>();
		res = this.stmt.executeQuery("SELECT * FROM \"tblRango\" ORDER BY \"IDRango\";");
		while (res.next())
		{
			int idRango = res.getInt("IDRango");
			Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idRango);
			// A rango without description rows is not loaded.
			if (mappaDescrizioni != null)
			{
				DatiRango dr = new DatiRango(idRango, res.getString("UUID"), mappaDescrizioni, segnalazioneModifiche, false);
				setRanghi.add(dr);
			}
		}
		res.close();
		
		return new Ranghi(setRanghi, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);		
	}

	/**
	 * The id comes from the tblRango_IDRango_seq sequence, the same way as getNuovoIDCategoria.
	 */
	public int getNuovoIDRango() throws SQLException {
		return getNextvalFromSequence("tblRango_IDRango_seq");
	}
	
	public void aggiungiRango(DatiRango dr) throws SQLException
	{
		// A rango with an empty description map is not stored and keeps its "new" state.
		if (dr.getDescrizioni().isEmpty()) return;
		
		PreparedStatement pstmt = this.con.prepareStatement("INSERT INTO \"tblRango\"(\"IDRango\", \"UUID\") VALUES (?, ?);");
		pstmt.setInt(1, dr.getID());
		pstmt.setString(2, dr.getUUID());
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("INSERT INTO \"tblRangoCodice\" (\"IDRango\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dr.idRango);
		for (Map.Entry<IDatiTipoCodice, String> eis : dr.getDescrizioni().entrySet())
		{
			pstmt.setInt(2, eis.getKey().getID());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
		
		dr.setNonNuovo();
	}
	
	/**
	 * Only the description rows are rewritten; the UUID in tblRango is left unchanged here.
	 */
	public void modificaRango(DatiRango dr) throws SQLException
	{
		PreparedStatement pstmt = this.con.prepareStatement("DELETE FROM \"tblRangoCodice\" WHERE \"IDRango\"=?;");
		pstmt.setInt(1, dr.idRango);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("INSERT INTO \"tblRangoCodice\" (\"IDRango\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dr.idRango);
		for (Map.Entry<IDatiTipoCodice, String> eis : dr.getDescrizioni().entrySet())
		{
			pstmt.setInt(2, eis.getKey().getID());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
	}
	
	/**
	 * Always returns false. The rango is deleted without checking whether it is in use, code rows
	 * first.
	 */
	public boolean eliminaRango(int idRango) throws SQLException
	{
		PreparedStatement pstmt = this.con.prepareStatement("DELETE FROM \"tblRangoCodice\" WHERE (\"IDRango\"=?);");
		pstmt.setInt(1, idRango);
		pstmt.executeUpdate(); 
		pstmt.close();
		
		pstmt = this.con.prepareStatement("DELETE FROM \"tblRango\" WHERE (\"IDRango\"=?);");
		pstmt.setInt(1, idRango);
		pstmt.executeUpdate(); 
		pstmt.close();
		
		return false;
	}
	
	public SistemiTrazione leggiSistemiTrazione(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {
		HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<Integer, HashMap<IDatiTipoCodice, String>>();
		// Descriptions are grouped by IDSistemaTrazione before reading the main table; systems
		// without descriptions are skipped.
		ResultSet res = this.stmt.executeQuery("SELECT * FROM \"tblSistemaTrazioneCodice\" ORDER BY \"IDSistemaTrazione\";");
		while (res.next())
		{
			int idR = res.getInt("IDSistemaTrazione");
			HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idR);
			if (m == null)
			{
				m = new HashMap<IDatiTipoCodice, String>();
				mapDescrizioni.put(idR, m);
			}
			IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
			m.put(dtc, res.getString("Descrizione"));
		}
		res.close();
		
		HashSet<DatiSistemaTrazione> setSistemiTrazione = new HashSet<DatiSistemaTrazione>();
		res = this.stmt.executeQuery("SELECT * FROM \"tblSistemaTrazione\" ORDER BY \"IDSistemaTrazione\";");
		while (res.next())
		{
			int idSistemaTrazione = res.getInt("IDSistemaTrazione");
			Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idSistemaTrazione);
			if (mappaDescrizioni != null)
			{
				DatiSistemaTrazione dst = new DatiSistemaTrazione(idSistemaTrazione, res.getString("UUID"), res.getString("Colore"), mappaDescrizioni, segnalazioneModifiche, false);
				setSistemiTrazione.add(dst);
			}
		}
		res.close();
		
		return new SistemiTrazione(setSistemiTrazione, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
	}
	
	public int getNuovoIDSistemaTrazione() throws SQLException
	{
		return getNextvalFromSequence("tblSistemaTrazione_IDSistemaTrazione_seq");
	}
	

	public void aggiungiSistemaTrazione(DatiSistemaTrazione dst) throws SQLException
	{
		// A traction system with no descriptions is not written and stays marked as new.
		if (dst.getDescrizioni().isEmpty()) return;
		
		// The colour is converted to a string by DatiTipoDiArco.daColoreAStringa.
		PreparedStatement pstmt = this.con.prepareStatement("INSERT INTO \"tblSistemaTrazione\"(\"IDSistemaTrazione\", \"Colore\", \"UUID\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dst.getID());
		pstmt.setString(2, DatiTipoDiArco.daColoreAStringa(dst.getColore()));
		pstmt.setString(3, dst.getUUID());
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("INSERT INTO \"tblSistemaTrazioneCodice\" (\"IDSistemaTrazione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dst.getID());
		for (Map.Entry<IDatiTipoCodice, String> eis : dst.getDescrizioni().entrySet())
		{
			pstmt.setInt(2, eis.getKey().getID());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
		
		dst.setNonNuovo();
	}
	
	/**
	 * Colour and UUID are updated, then all description rows are replaced with the current map.
	 */
	public void modificaSistemaTrazione(DatiSistemaTrazione dst) throws SQLException
	{
		PreparedStatement pstmt = this.con.prepareStatement("UPDATE \"tblSistemaTrazione\" SET \"Colore\"=?, \"UUID\"=? WHERE \"IDSistemaTrazione\"=?");
		pstmt.setString(1, DatiTipoDiArco.daColoreAStringa(dst.getColore()));
		pstmt.setString(2, dst.getUUID());
		pstmt.setInt(3, dst.getID());
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("DELETE FROM \"tblSistemaTrazioneCodice\" WHERE \"IDSistemaTrazione\"=?;");
		pstmt.setInt(1, dst.getID());
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = this.con.prepareStatement("INSERT INTO \"tblSistemaTrazioneCodice\" (\"IDSistemaTrazione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		pstmt.setInt(1, dst.getID());
		for (Map.Entry<IDatiTipoCodice, String> eis : dst.getDescrizioni().entrySet())
		{
			pstmt.setInt(2, eis.getKey().getID());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
	}
	
	/**
	 * Always returns false. No usage check is made before deleting; code rows are removed before
	 * the main row.
	 */
	public boolean eliminaSistemaTrazione(int idSistemaTrazione) throws SQLException
	{
		PreparedStatement pstmt = this.con.prepareStatement("DELETE FROM \"tblSistemaTrazioneCodice\" WHERE (\"IDSistemaTrazione\"=?);");
		pstmt.setInt(1, idSistemaTrazione);
		pstmt.executeUpdate(); 
		pstmt.close();
		
		pstmt = this.con.prepareStatement("DELETE FROM \"tblSistemaTrazione\" WHERE (\"IDSistemaTrazione\"=?);");
		pstmt.setInt(1, idSistemaTrazione);
		pstmt.executeUpdate(); 
		pstmt.close();
		
		return false;
	}
}
