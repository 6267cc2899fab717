/*
 * Reads and writes one scenario's simulation data through the connection held in the object:
 * simulation files and areas with their locality links and point polygons, tblTipoAllungamento,
 * per-locality and per-track corrections, tblDepositoCapacita, tblModelloManovra and
 * tblTipoCarico. Read methods run a query, copy each row into a plain data object and collect the
 * results. Several add methods first look up a row by a key and insert only when none is found.
 * Multi-step writes turn off auto-commit, commit at the end, and on SQLException roll back and
 * turn auto-commit back on. Errors are logged to the "mainLogger" logger, not thrown.
 */
package com.cymelia.importazioni.backup;

import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.Posizione;
import com.cymelia.strutture.DatiCapacitaDeposito;
import com.cymelia.strutture.DatiCorrezioneCircolatoBinario;
import com.cymelia.strutture.DatiCorrezioneCircolatoLocalita;
import com.cymelia.strutture.DatiModelloManovra;
import com.cymelia.strutture.DatiTipiDiCarico;
import com.cymelia.strutture.DatiTipoAllungamento;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every method uses the same connection and scenario id. Methods that manage a transaction set
 * auto-commit back to true before returning, so the connection is in auto-commit mode for the
 * methods that do not manage one.
 */
public class DBConnector {
	
	/**
	 * Connection shared by all methods. Transaction methods toggle its auto-commit state.
	 */
	private Connection con;
	/**
	 * Scenario filter used by the queries on tblFileSimulazione, tblAreaSimulazione and the joins
	 * on tblLocalita and tblAreaSimulazione.
	 */
	private int idScenario;
	
	/**
	 * Stores the connection and scenario id without running any query.
	 */
	protected DBConnector(Connection c, int idScenario) {
		this.con=c;
		this.idScenario = idScenario;
	}

	/**
	 * Returns IDFileSimulazione mapped to Descrizione for this scenario. On SQLException it
	 * returns the rows read before the failure, which may be an empty map, never null.
	 */
	protected Map<Integer, String> leggiZoneSimulazione() {

		Map<Integer, String> mzs = new HashMap<>();
		Statement stmt;
		try {
			stmt = con.createStatement();
			ResultSet res =stmt.executeQuery("SELECT * FROM \"tblFileSimulazione\" WHERE \"IDScenario\"="+this.idScenario+";");
			while (res.next()) {
				int idZS = res.getInt("IDFileSimulazione");
				String descr = res.getString("Descrizione");
				mzs.put(idZS, descr);
			}
			res.close();
			stmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null,ex);
		}

		return mzs;
	}

	/**
	 * Returns the new id when a row is inserted, the negated existing id when a row with the same
	 * scenario and description already exists, and 0 after an SQLException. For example, an
	 * existing row with id 7 gives -7, so callers can tell reuse from creation by the sign alone.
	 */
	protected int aggiungiFileSimulazione(String descrizione) {
		int idFileSim = 0;
		try {
			// The lookup and the insert run in one transaction that is committed together at the
			// end.
			con.setAutoCommit(false);

			PreparedStatement pstmt = con.prepareStatement("SELECT \"IDFileSimulazione\" FROM \"tblFileSimulazione\" WHERE (\"IDScenario\"=? AND \"Descrizione\"=?)");
			pstmt.setInt(1, idScenario);
			pstmt.setString(2, descrizione);
			ResultSet set = pstmt.executeQuery();
			if (set.next()) {
				idFileSim = set.getInt(1);
			}
			set.close();
			pstmt.close();

			// Only a positive id counts as found. With no matching row the variable stays 0, so
			// the insert branch runs.
			if (idFileSim>0)
			{
				// zona esiste gia'
				idFileSim = -idFileSim;
			}
			else {

				//inserisco zona simulazione
				// The new id is the one returned by the insert itself.
				pstmt = con.prepareStatement("INSERT INTO \"tblFileSimulazione\"( \"IDScenario\", \"Descrizione\") VALUES (?, ?) RETURNING \"IDFileSimulazione\";");
				pstmt.setInt(1, idScenario);
				pstmt.setString(2, descrizione);
				set = pstmt.executeQuery();
				if (set.next()) {
					idFileSim = set.getInt(1);
				}
				set.close();
				pstmt.close();
			}

			// Commit first, then restore auto-commit, so later methods that do not manage
			// transactions write immediately.
			con.commit();
			con.setAutoCommit(true);
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			// Reset so that an id read before the failure is not returned as if the insert had
			// succeeded.
			idFileSim = 0;
			try {
				con.rollback();
			con.setAutoCommit(true);
			} catch (SQLException ex2) {}
		}
		return idFileSim;
	}

	/**
	 * Builds the scenario's areas in three passes over one Statement: the area rows, then their
	 * localities, then their polygon points. The later passes find each area with ret.get on ids
	 * loaded in the first pass, so the order of the queries matters. On SQLException it returns
	 * whatever was filled before the failure.
	 */
	public Map<Integer, AreaSimulazione> mapAreeSimulazione() {
		Map<Integer, AreaSimulazione> ret = new HashMap<>();
		Statement stmt;
		try {
			stmt = con.createStatement();
			ResultSet res =stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"="+this.idScenario+";");
			while (res.next()) {
				AreaSimulazione zSim = new AreaSimulazione();
				zSim.descrizione = res.getString("Descrizione");
				zSim.idArea= res.getInt("IDAreaSimulazione");
				zSim.uuid = res.getString("UUID");
				ret.put(zSim.idArea, zSim);
			}
			res.close();
			// The join to tblAreaSimulazione limits the link rows to areas of this scenario
			// through its IDScenario column.
			res =stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"="+this.idScenario+";");
			while (res.next()) {
				int idloc= res.getInt(1);
				int idZS = res.getInt(2);
				AreaSimulazione zSim = ret.get(idZS);
				zSim.localitaComprese.add(idloc);
			}
			res.close();
			// Points are sorted by Progressivo over all areas together, so rows of different areas
			// interleave. Each area's list still grows in order: A/1, B/1, A/2 adds at index 0 of
			// A, 0 of B, then 1 of A.
			res =stmt.executeQuery("SELECT \"Progressivo\", \"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\", \"Latitudine\", \"Longitudine\" FROM \"tblPoligonoAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON (\"tblPoligonoAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") WHERE \"IDScenario\"="+this.idScenario+" ORDER BY \"Progressivo\";");
			while (res.next()) {
				int progr= res.getInt(1);
				int idZS = res.getInt(2);
				AreaSimulazione zSim = ret.get(idZS);
				Posizione p = new Posizione();
				p.latitudine = res.getDouble(3);
				p.longitudine = res.getDouble(4);
				// List.add(index, element) needs index ≤ current size. Progressivo values must
				// therefore run 1, 2, 3, … for each area, as salvaPoligonoAreaSimulazione writes
				// them. Progressivo 1 goes to index 0.
				zSim.polilinea.add(progr-1, p);
			}
			res.close();
			stmt.close();		
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null,ex);
		}

		return ret;
	}

	/**
	 * Same sign convention as aggiungiFileSimulazione: a positive new id, the negated existing id
	 * when the description is already used in this scenario, or 0 after an SQLException. The uuid
	 * is stored only on insert. An existing area keeps its stored UUID.
	 */
	protected int aggiungiAreaSimulazione(String descrizione, String uuid) {
		int idAreaSim = 0;
		try {
			con.setAutoCommit(false);

			PreparedStatement pstmt = con.prepareStatement("SELECT \"IDAreaSimulazione\" FROM \"tblAreaSimulazione\" WHERE (\"IDScenario\"=? AND \"Descrizione\"=?)");
			pstmt.setInt(1, idScenario);
			pstmt.setString(2, descrizione);
			ResultSet set = pstmt.executeQuery();
			if (set.next()) {
				idAreaSim = set.getInt(1);
			}
			set.close();
			pstmt.close();

			if (idAreaSim>0)
			{
				// zona esiste gia'
				idAreaSim = -idAreaSim;
			}
			else {

				//inserisco zona simulazione
				// The id is the one returned by the insert itself.
				pstmt = con.prepareStatement("INSERT INTO \"tblAreaSimulazione\"( \"IDScenario\", \"Descrizione\", \"UUID\") VALUES (?, ?, ?) RETURNING \"IDAreaSimulazione\";");
				pstmt.setInt(1, idScenario);
				pstmt.setString(2, descrizione);
				pstmt.setString(3, uuid);
				set = pstmt.executeQuery();
				if (set.next()) {
					idAreaSim = set.getInt(1);
				}
				set.close();
				pstmt.close();
			}

			con.commit();
			con.setAutoCommit(true);
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			idAreaSim = 0;
			try {
				con.rollback();
			con.setAutoCommit(true);
			} catch (SQLException ex2) {}
		}
		return idAreaSim;
	}

	/**
	 * Reads every row of tblTipoAllungamento with no scenario filter. Returns null on
	 * SQLException, unlike the locality and polygon readers, which return an empty list.
	 */
	protected LinkedList<DatiTipoAllungamento> leggiTipiAllungamento() {
		try {
			LinkedList<DatiTipoAllungamento> ret = new LinkedList<DatiTipoAllungamento>();

			Statement stmt = con.createStatement();
			ResultSet set = stmt.executeQuery("SELECT * FROM \"tblTipoAllungamento\"");
			while (set.next()) {
				DatiTipoAllungamento dta = new DatiTipoAllungamento();
				dta.idTipoAllungamento = set.getInt("IDTipoAllungamento");
				dta.descrizione = set.getString("Descrizione");
				dta.isAllungamentoPercorrenza = set.getBoolean("AllungamentoPercorrenza");
				dta.isAllungamentoSoste = set.getBoolean("AllungamentoSosta");
				ret.add(dta);
			}
			set.close();
			stmt.close();
			return ret;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			return null;
		}
	}
	
	/**
	 * Looks up the stretch type by description across the whole table. It returns the existing id
	 * as a positive number, with no negation, or inserts and returns the new id. The dta id field
	 * is set only on the insert path. The catch block does not reset the variable, so after a
	 * failure the method returns the value read before it, or -1 if none was read.
	 */
	protected int aggiungiTipoAllungamento(DatiTipoAllungamento dta) {
		int idTipoAllungamento = -1;
		try {
			con.setAutoCommit(false);
			PreparedStatement pstmt = con.prepareStatement("SELECT \"IDTipoAllungamento\" FROM \"tblTipoAllungamento\" WHERE \"Descrizione\"=?;");
			pstmt.setString(1, dta.descrizione);
			ResultSet set = pstmt.executeQuery();
			if (set.next()) {
				idTipoAllungamento = set.getInt(1);
			}
			set.close();
			pstmt.close();
			
			// -1 is the not-found sentinel left by the lookup.
			if (idTipoAllungamento < 0) {
				pstmt = con.prepareStatement("INSERT INTO \"tblTipoAllungamento\"(\"Descrizione\", \"AllungamentoSosta\", \"AllungamentoPercorrenza\") VALUES (?, ?, ?);");
				pstmt.setString(1, dta.descrizione);
				pstmt.setBoolean(2, dta.isAllungamentoSoste);
				pstmt.setBoolean(3, dta.isAllungamentoPercorrenza);
				pstmt.executeUpdate();
				pstmt.close();
				Statement stmt = con.createStatement();
				// The new id is taken as the largest IDTipoAllungamento, read inside the same
				// uncommitted transaction as the insert.
				set = stmt.executeQuery("SELECT MAX(\"IDTipoAllungamento\") FROM \"tblTipoAllungamento\";");
				set.next();
				idTipoAllungamento = set.getInt(1);
				dta.idTipoAllungamento = idTipoAllungamento;
				set.close();
				stmt.close();
			}
			
			con.commit();
			con.setAutoCommit(true);
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			try {
			con.rollback();
			con.setAutoCommit(true);
			} catch (SQLException ex2) {}
		
		}
		return idTipoAllungamento;
	}

	/**
	 * Returns the IDLocalita values linked to one simulation file, in database order. On
	 * SQLException it returns the ids read so far.
	 */
	protected List<Integer> leggiLocalitaFileSimulazione(int idZonaSim) {
		List<Integer> ret = new LinkedList<>();
		PreparedStatement pstmt;
		try {
			pstmt = con.prepareStatement("SELECT \"IDLocalita\" FROM \"tblLocalitaFileSimulazione\" WHERE (\"IDFileSimulazione\"=?);");
			pstmt.setInt(1, idZonaSim);
			ResultSet set = pstmt.executeQuery();
			while (set.next()) {
				int idLocalita = set.getInt(1);
				ret.add(idLocalita);
			}
			set.close();
			pstmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null,ex);
		}
		return ret;	
	}

	/**
	 * Inserts one link row per locality in a single batch, with no duplicate check. The method
	 * does not change auto-commit, so the rows are written under whatever commit mode the
	 * connection is in. An empty iterable sends an empty batch. A null element fails when unboxed
	 * in setInt, and that exception is not caught here.
	 */
	protected void assegnaLocalitaAFileSimulazione(int idFileSimulazione, Iterable<Integer> localita) {
		try {
			PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblLocalitaFileSimulazione\" (\"IDLocalita\", \"IDFileSimulazione\") VALUES (?, ?);");
			for (Integer idLoc : localita) {
				pstmt.setInt(1, idLoc);
				pstmt.setInt(2, idFileSimulazione);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
		}		
	}

	/**
	 * Same batch insert as assegnaLocalitaAFileSimulazione, writing to the area link table
	 * instead.
	 */
	protected void assegnaLocalitaAdAreaSimulazione(int idAreaSimulazione, Iterable<Integer> localita) {
		try {
			PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblLocalitaAreaSimulazione\" (\"IDLocalita\", \"IDAreaSimulazione\") VALUES (?, ?);");
			for (Integer idLoc : localita) {
				pstmt.setInt(1, idLoc);
				pstmt.setInt(2, idAreaSimulazione);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
		}				
	}

	/**
	 * Returns the file's polygon points in Progressivo order. The list is empty when none exist or
	 * after an SQLException.
	 */
	protected List<Posizione> leggiPoligonoFileSimulazione(int idZonaSim) {
		List<Posizione> ret = new LinkedList<>();
		PreparedStatement pstmt;
		try {
			pstmt = con.prepareStatement("SELECT \"Latitudine\", \"Longitudine\" FROM \"tblPoligonoFileSimulazione\" WHERE \"IDFileSimulazione\"=? ORDER BY \"Progressivo\";");
			pstmt.setInt(1, idZonaSim);
			ResultSet res = pstmt.executeQuery();
			while (res.next()) {
				Posizione p = new Posizione();
				p.latitudine = res.getDouble(1);
				p.longitudine = res.getDouble(2);
				ret.add(p);
			}
			res.close();
			pstmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null,ex);
		}
		return ret;
	}

	/**
	 * Replaces the file's polygon: it deletes all old points, then inserts the list with
	 * Progressivo numbered 1, 2, 3… in iteration order. Both steps share one transaction, so a
	 * failure rolls back and leaves the old points in place. An empty list leaves the file with no
	 * points.
	 */
	protected boolean salvaPoligonoFileSimulazione(int idFileSim, LinkedList<Posizione> polilinea) {
		try {
			con.setAutoCommit(false);
			PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblPoligonoFileSimulazione\" WHERE \"IDFileSimulazione\"=?;");
			pstmt.setInt(1, idFileSim);
			pstmt.executeUpdate();
			pstmt.close();
			
			pstmt = con.prepareStatement("INSERT INTO \"tblPoligonoFileSimulazione\"( \"IDFileSimulazione\", \"Progressivo\", \"Latitudine\", \"Longitudine\") VALUES (?, ?, ?, ?);");
			int progressivo = 1;
			for (Posizione p:polilinea) {
				pstmt.setInt(1, idFileSim);
				// Post-increment writes the current number and then advances it, so the first
				// point gets 1.
				pstmt.setInt(2, progressivo++);
				pstmt.setDouble(3, p.latitudine);
				pstmt.setDouble(4, p.longitudine);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			
			con.commit();
			con.setAutoCommit(true);
			return true;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			try {
				con.rollback();
				con.setAutoCommit(true);
			} catch (SQLException ex2) {}
			return false;
			
		}
	}

	/**
	 * Area counterpart of leggiPoligonoFileSimulazione, with the same ordering and the same
	 * empty-list result on error.
	 */
	protected List<Posizione> leggiPoligonoAreaSimulazione(int idSetSim) {
		List<Posizione> ret = new LinkedList<>();
		PreparedStatement pstmt;
		try {
			pstmt = con.prepareStatement("SELECT \"Latitudine\", \"Longitudine\" FROM \"tblPoligonoAreaSimulazione\" WHERE \"IDAreaSimulazione\"=? ORDER BY \"Progressivo\";");
			pstmt.setInt(1, idSetSim);
			ResultSet res = pstmt.executeQuery();
			while (res.next()) {
				Posizione p = new Posizione();
				p.latitudine = res.getDouble(1);
				p.longitudine = res.getDouble(2);
				ret.add(p);
			}
			res.close();
			pstmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null,ex);
		}
		return ret;
	}

	/**
	 * Area counterpart of salvaPoligonoFileSimulazione. Its 1-based numbering is what
	 * mapAreeSimulazione relies on when it inserts each point at index Progressivo-1.
	 */
	protected boolean salvaPoligonoAreaSimulazione(int idAreaSim, LinkedList<Posizione> polilinea) {
		try {
			con.setAutoCommit(false);
			PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblPoligonoAreaSimulazione\" WHERE \"IDAreaSimulazione\"=?;");
			pstmt.setInt(1, idAreaSim);
			pstmt.executeUpdate();
			pstmt.close();
			
			pstmt = con.prepareStatement("INSERT INTO \"tblPoligonoAreaSimulazione\"( \"IDAreaSimulazione\", \"Progressivo\", \"Latitudine\", \"Longitudine\") VALUES (?, ?, ?, ?);");
			int progressivo = 1;
			for (Posizione p:polilinea) {
				pstmt.setInt(1, idAreaSim);
				pstmt.setInt(2, progressivo++);
				pstmt.setDouble(3, p.latitudine);
				pstmt.setDouble(4, p.longitudine);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			
			con.commit();
			con.setAutoCommit(true);
			return true;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			try {
				con.rollback();
				con.setAutoCommit(true);
			} catch (SQLException ex2) {}
			return false;
			
		}
	}	

	/**
	 * Returns null both when the locality has no correction row and after an SQLException, so
	 * callers cannot tell these two cases apart.
	 */
	protected DatiCorrezioneCircolatoLocalita leggiDatiCorrezioneCircolatoLocalita(int idLocalita) {
		DatiCorrezioneCircolatoLocalita dccl = null;
		try {
			PreparedStatement pstmt = con.prepareStatement("SELECT \"IDLocalita\", \"DeltaArrivoSx\", \"DeltaArrivoDx\", \"DeltaPartenzaSx\", \"DeltaPartenzaDx\" FROM \"tblCorrezioniCircolatoLocalita\" WHERE \"IDLocalita\"=?");
			pstmt.setInt(1, idLocalita);

			ResultSet set = pstmt.executeQuery();
			if (set.next()) {
				dccl = new DatiCorrezioneCircolatoLocalita();
				dccl.idLocalita = set.getInt(1);
				dccl.deltaArrivoSx = set.getInt(2);
				dccl.deltaArrivoDx = set.getInt(3);
				dccl.deltaPartenzaSx = set.getInt(4);
				dccl.deltaPartenzaDx = set.getInt(5);
			}

			set.close();
			pstmt.close(); 	

			return dccl;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			return null;
		}
	}

	/**
	 * Inserts the correction only when no row exists for dccl.idLocalita. An existing row is left
	 * unchanged. The return value is -1 when the row was inserted or after an SQLException, and
	 * the existing IDLocalita when a row was already there. For example, id 12 with no row gives
	 * an insert and -1, while id 12 with a row gives 12.
	 */
	protected int aggiungiDatiCorrezioneCircolatoLocalita(DatiCorrezioneCircolatoLocalita dccl) {
		int idLocalita = -1;
		try {
			con.setAutoCommit(false);
			Statement stmt = con.createStatement();
			String query = "SELECT \"IDLocalita\" FROM \"tblCorrezioniCircolatoLocalita\" WHERE \"IDLocalita\"="+dccl.idLocalita+";";
			ResultSet res = stmt.executeQuery(query);
			if (res.next()) {
				idLocalita = res.getInt(1);
			}
			res.close();
			stmt.close();


			// Still -1 only when the lookup returned no row.
			if (idLocalita<0)
			{
				PreparedStatement pstmt = con.prepareStatement( "INSERT INTO \"tblCorrezioniCircolatoLocalita\"(\"IDLocalita\", \"DeltaArrivoSx\", \"DeltaArrivoDx\", \"DeltaPartenzaSx\", \"DeltaPartenzaDx\") VALUES (?, ?, ?, ?, ?);");
				pstmt.setInt(1, dccl.idLocalita);
				pstmt.setInt(2, dccl.deltaArrivoSx);
				pstmt.setInt(3, dccl.deltaArrivoDx);
				pstmt.setInt(4, dccl.deltaPartenzaSx);
				pstmt.setInt(5, dccl.deltaPartenzaDx);
				pstmt.executeUpdate();
				pstmt.close();
			}
			con.commit();
			con.setAutoCommit(true);

			return idLocalita;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			try {
				con.rollback();
				con.setAutoCommit(true);
			} catch (SQLException ex2) {}
			return -1;
		}
	}
	/**
	 * Joins to tblBinarioStazione to select the tracks belonging to the given locality. Returns an
	 * empty list if there are none and null on SQLException.
	 */
	protected List<DatiCorrezioneCircolatoBinario> leggiDatiCorrezioneCircolatoBinario(int idLocalita) {
		LinkedList<DatiCorrezioneCircolatoBinario> ldccb = new LinkedList<DatiCorrezioneCircolatoBinario>();
		try {
			PreparedStatement pstmt = con.prepareStatement("SELECT \"IDBinario\", \"DeltaArrivoSx\", \"DeltaArrivoDx\", \"DeltaPartenzaSx\", \"DeltaPartenzaDx\" FROM \"tblCorrezioniCircolatoBinario\" JOIN \"tblBinarioStazione\" ON (\"tblCorrezioniCircolatoBinario\".\"IDBinario\" = \"tblBinarioStazione\".\"IDBinarioStazione\") WHERE \"IDLocalita\"=?");
			pstmt.setInt(1, idLocalita);

			ResultSet set = pstmt.executeQuery();
			while (set.next()) {
				DatiCorrezioneCircolatoBinario dccb = new DatiCorrezioneCircolatoBinario();
				dccb.idBinario = set.getInt(1);
				dccb.deltaArrivoSx = set.getInt(2);
				dccb.deltaArrivoDx = set.getInt(3);
				dccb.deltaPartenzaSx = set.getInt(4);
				dccb.deltaPartenzaDx = set.getInt(5);
				ldccb.add(dccb);
			}

			set.close();
			pstmt.close(); 	

			return ldccb;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			return null;
		}		
	}

	/**
	 * Same insert-if-absent rule as the locality version, keyed on dccb.idBinario. It returns -1
	 * after an insert or an error, and the existing id when a row is already present.
	 */
	protected int aggiungiDatiCorrezioneCircolatoBinario(DatiCorrezioneCircolatoBinario dccb) {
		int idBinario = -1;
		try {
			con.setAutoCommit(false);
			Statement stmt = con.createStatement();
			String query = "SELECT \"IDBinario\" FROM \"tblCorrezioniCircolatoBinario\" WHERE \"IDBinario\"="+dccb.idBinario+";";
			ResultSet res = stmt.executeQuery(query);
			if (res.next()) {
				idBinario = res.getInt(1);
			}
			res.close();
			stmt.close();


			if (idBinario<0)
			{
				PreparedStatement pstmt = con.prepareStatement( "INSERT INTO \"tblCorrezioniCircolatoBinario\"(\"IDBinario\", \"DeltaArrivoSx\", \"DeltaArrivoDx\", \"DeltaPartenzaSx\", \"DeltaPartenzaDx\") VALUES (?, ?, ?, ?, ?);");
				pstmt.setInt(1, dccb.idBinario);
				pstmt.setInt(2, dccb.deltaArrivoSx);
				pstmt.setInt(3, dccb.deltaArrivoDx);
				pstmt.setInt(4, dccb.deltaPartenzaSx);
				pstmt.setInt(5, dccb.deltaPartenzaDx);
				pstmt.executeUpdate();
				pstmt.close();
			}
			con.commit();
			con.setAutoCommit(true);

			return idBinario;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			try {
				con.rollback();
				con.setAutoCommit(true);
			} catch (SQLException ex2) {}
			return -1;
		}
	}

	/**
	 * Depot capacities are filtered to this scenario by joining IDDeposito to
	 * tblLocalita.IDLocalita. Returns null on SQLException.
	 */
	protected List<DatiCapacitaDeposito> leggiCapacitaDepositi() {
		try {
			List<DatiCapacitaDeposito> ret = new LinkedList<DatiCapacitaDeposito>();
			
			String query = "SELECT \"IDDeposito\", "+
					"\"IDComposizione\", "+
					"\"CapacitaMassima\", "+
					"\"NumeroTreniIniziali\" "+
					"FROM \"tblDepositoCapacita\" "+
					"JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\"=\"tblDepositoCapacita\".\"IDDeposito\") "+
					"WHERE \"IDScenario\"="+this.idScenario;
			Statement stmt = con.createStatement();
			ResultSet set = stmt.executeQuery(query);
			while (set.next()) {
				DatiCapacitaDeposito dcd = new DatiCapacitaDeposito();
				dcd.idDeposito = set.getInt(1);
				dcd.idComposizione = set.getInt(2);
				dcd.capacitaMassima = set.getInt(3);
				dcd.numeroTreniIniziali = set.getInt(4);
				// getInt yields 0 for SQL NULL. wasNull, checked straight after reading column 4,
				// turns that case into a null numeroTreniIniziali instead of 0 trains.
				if (set.wasNull())
				{
					dcd.numeroTreniIniziali=null;
				}
				ret.add(dcd);
			}
			set.close();
			stmt.close();
		
		
		
		return ret;
	} catch (SQLException ex) {
		Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
		return null;
	}
	}

	/**
	 * Plain insert with no existence check and no transaction handling. A null numeroTreniIniziali
	 * is written as SQL NULL, mirroring how leggiCapacitaDepositi reads it.
	 */
	protected void aggiungiCapacitaDepositi(DatiCapacitaDeposito dcd) {
		try {
			PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblDepositoCapacita\" (\"IDDeposito\", \"IDComposizione\", \"CapacitaMassima\", \"NumeroTreniIniziali\") VALUES (?, ?, ?, ?);");
			pstmt.setInt(1, dcd.idDeposito);
			pstmt.setInt(2, dcd.idComposizione);
			pstmt.setInt(3, dcd.capacitaMassima);
			if (dcd.numeroTreniIniziali==null) {
				pstmt.setNull(4, Types.INTEGER);
			}
			else {
				pstmt.setInt(4, dcd.numeroTreniIniziali);
			}
			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
		}		
	}

	/**
	 * Models are filtered to this scenario through the departure locality's row in tblLocalita.
	 * Results go into a HashSet, so whether equal rows collapse depends on the equals and hashCode
	 * of DatiModelloManovra. TempoMinimo is not checked with wasNull, so a NULL there reads as 0.
	 */
	protected Set<DatiModelloManovra> leggiModelliManovra() {
		try {
			Set<DatiModelloManovra> ret = new HashSet<>();
			
			String query = "SELECT \"IDLocalitaPartenza\", "+
							"\"IDLocalitaArrivo\", "+
							"\"TempoMinimo\", "+
							"\"TempoMassimo\", "+
							"\"Costo\", "+
							"\"IDFamigliaModello\" "+
							"FROM \"tblModelloManovra\" "+
							"JOIN \"tblLocalita\" ON (\"tblModelloManovra\".\"IDLocalitaPartenza\"=\"tblLocalita\".\"IDLocalita\") "+
							"WHERE \"IDScenario\"="+this.idScenario;
		
			Statement stmt = con.createStatement();
			ResultSet set = stmt.executeQuery(query);
			while (set.next()) {
				DatiModelloManovra dmm = new DatiModelloManovra();
				dmm.idLocalitaPartenza = set.getInt(1);
				dmm.idLocalitaArrivo = set.getInt(2);
				dmm.tempoMinimo = set.getInt(3);
				dmm.tempoMassimo = set.getInt(4);
				// Each wasNull check must come directly after the getInt it refers to, because it
				// reports only the most recently read column.
				if (set.wasNull()) dmm.tempoMassimo= null;
				dmm.costo = set.getInt(5);
				if (set.wasNull()) dmm.costo = null;
				dmm.idFamigliaModello = set.getInt(6);
				if (set.wasNull()) dmm.idFamigliaModello = null;
				ret.add(dmm);
			}
			set.close();
			stmt.close();
			
			return ret;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			return null;
		}
	}

	/**
	 * Plain insert with no existence check. Each nullable field is sent as SQL NULL of type
	 * INTEGER when null, matching the wasNull handling in leggiModelliManovra.
	 */
	protected void aggiungiModelloManovra(DatiModelloManovra dmm) {
		try {
			PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblModelloManovra\" (\"IDLocalitaPartenza\", \"IDLocalitaArrivo\", \"TempoMinimo\", \"TempoMassimo\", \"Costo\", \"IDFamigliaModello\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, dmm.idLocalitaPartenza);
			pstmt.setInt(2, dmm.idLocalitaArrivo);
			pstmt.setInt(3, dmm.tempoMinimo);
			if (dmm.tempoMassimo==null) pstmt.setNull(4, Types.INTEGER);
			else pstmt.setInt(4, dmm.tempoMassimo);
			if (dmm.costo==null) pstmt.setNull(5, Types.INTEGER);
			else pstmt.setInt(5, dmm.costo);
			if (dmm.idFamigliaModello==null) pstmt.setNull(6, Types.INTEGER);
			else pstmt.setInt(6, dmm.idFamigliaModello);
			pstmt.executeUpdate();
			pstmt.close(); 
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
		}
		
	}
	
	/**
	 * Reads every row of tblTipoCarico with no scenario filter. The Tipo column is passed through
	 * setIDGrandezza. Returns null on SQLException.
	 */
	protected List<DatiTipiDiCarico> leggiTipiDiCarico() {
		try {
			List<DatiTipiDiCarico> ldtc = new LinkedList<DatiTipiDiCarico>();
			
			PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblTipoCarico\";");
			ResultSet res = pstmt.executeQuery();
			
			while (res.next()) {
				DatiTipiDiCarico dtc = new DatiTipiDiCarico();
				dtc.idTipoDiCarico = res.getInt("IDTipoCarico");
				dtc.descrizione = res.getString("Descrizione");
				dtc.unitaDiMisura = res.getString("UnitaDiMisura");
				dtc.setIDGrandezza(res.getInt("Tipo"));
				ldtc.add(dtc);
			}
			res.close();
			pstmt.close();
			return ldtc;
		} catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			return null;
		}
		
	}
	
	/**
	 * Looks up the load type by description. When found, it stores the existing id in dtc and
	 * returns it. Otherwise it inserts and returns the new id, also storing it in dtc. Returns -1
	 * after an SQLException, after rolling back.
	 */
	protected int aggiungiTipoCarico(DatiTipiDiCarico dtc) {
		try {
			con.setAutoCommit(false);
			PreparedStatement pstmt = con.prepareStatement("SELECT \"IDTipoCarico\" FROM \"tblTipoCarico\" WHERE \"Descrizione\"=?;");
			pstmt.setString(1, dtc.descrizione);
			ResultSet set = pstmt.executeQuery();
			if (set.next()) {
				dtc.idTipoDiCarico=set.getInt(1);
				set.close();
				pstmt.close();
				// This early return skips the shared tail, so it has to close, commit and restore
				// auto-commit itself.
				con.commit();
				con.setAutoCommit(true);
				return dtc.idTipoDiCarico;
			}
			set.close();
			pstmt.close();
			
			pstmt = con.prepareStatement("INSERT INTO \"tblTipoCarico\"(\"Descrizione\", \"UnitaDiMisura\", \"Tipo\") VALUES (?, ?, ?);");
			pstmt.setString(1, dtc.descrizione);
			pstmt.setString(2, dtc.unitaDiMisura);
			pstmt.setInt(3, dtc.getIDGrandezza());
			pstmt.executeUpdate();
			pstmt.close();
			
			Statement stmt = con.createStatement();
			// As in aggiungiTipoAllungamento, the new id is read as the maximum IDTipoCarico
			// inside the same transaction as the insert.
			set = stmt.executeQuery("SELECT MAX(\"IDTipoCarico\") FROM \"tblTipoCarico\"");
			set.next();
			dtc.idTipoDiCarico = set.getInt(1);
			set.close();
			stmt.close();
			con.commit();
			con.setAutoCommit(true);
			return dtc.idTipoDiCarico;
		}
		catch (SQLException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,ex);
			try {
				con.rollback();
				con.setAutoCommit(true);
			} catch (SQLException ex2) {}
			return -1;
		}
	}
}
