package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.strutture.DatiVersioneOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {

    private static final long PGSQL_MAXINT = 2147483646;

	private Connection con;
	private int idScenario;
	private boolean salvataggioStorico;
	private ISegnalazioneModifiche segnalazioneModifiche;
	private IGeneratoreIDs generatoreIDs;
	private boolean externalTransaction;
	private int idVersioneOrarioCorrente;
	private long timestampInfrastrutturaBaseCorrente;
	private long timestampDatiComuniCorrente;
	private Statement stmt;
	private Semaphore semaphore = new Semaphore(1);

	public static final boolean[] EMPTY_BOOLEAN_ARRAY = {};
    public static final Boolean[] EMPTY_BOOLEAN_OBJECT_ARRAY = {};
    
	private final LinkedList<Integer> idComposizioniPrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idPartiComposizionePrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idRotabiliPrecaricati = new LinkedList<Integer>();
	
	private final LinkedList<Integer> idBinariPrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idLineePrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idArchiPrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idLocalitaPrecaricati = new LinkedList<Integer>();
	
	private final LinkedList<Integer> idTreniPrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idCorrispondenzePrecaricate = new LinkedList<Integer>();

    protected DBConnector(Connection con, int idScenario, boolean salvataggioStorico, ISegnalazioneModifiche segnalazioneModifiche, IGeneratoreIDs generatoreIDs) {
		super();
		this.con = con;
		this.idScenario = idScenario;
		this.salvataggioStorico = salvataggioStorico;
		this.segnalazioneModifiche = segnalazioneModifiche;
		this.generatoreIDs = generatoreIDs;
		try {
			stmt = con.createStatement();
			// Version 0 is the state before any read; the first write check compares against it.
			idVersioneOrarioCorrente = 0;
			// -1 is never a real timestamp, so infrastrutturaModificata reports a change until a
			// real value is set.
			timestampInfrastrutturaBaseCorrente = -1;
		} catch (SQLException ex) {
			// On failure stmt stays null and every later query throws NullPointerException.
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
        
	}

    private Boolean[] toObject(boolean[] array) {
        if (array == null) {
            return null;
        } else if (array.length == 0) {
            // The shared empty array is returned, so callers must not rely on getting a new
            // instance.
            return EMPTY_BOOLEAN_OBJECT_ARRAY;
        }
        final Boolean[] result = new Boolean[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] ? Boolean.TRUE : Boolean.FALSE;
        }
        return result;
    }

	public static boolean[] toPrimitive(Boolean[] array) {
		if (array == null) {
			return null;
		} else if (array.length == 0) {
			return EMPTY_BOOLEAN_ARRAY;
		}
		final boolean[] result = new boolean[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i].booleanValue();
		}
		return result;
	}

    protected int getIdVersioneOrarioCorrente() {
        return idVersioneOrarioCorrente;
    }

	protected HashMap<Integer, String> getVersioniIntermedie(int idVersione) throws SQLException {
		// A free permit means no iniziaTransazione* call holds the lock, so the query would run
		// outside the serializable transaction these reads rely on.
		if(semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		HashMap<Integer, String> setVersioniOrario = new HashMap<Integer, String>();
		ResultSet set = stmt.executeQuery("SELECT \"IDVersioneOrario\", \"Utente\" FROM \"tblVersioniOrario\" WHERE (\"IDScenario\"=" + idScenario + " AND \"IDVersioneOrario\">" + idVersione + ")");
		while(set.next()) {
			setVersioniOrario.put(set.getInt(1), set.getString(2));
		}
		set.close();
		return setVersioniOrario;
	}

    public long iniziaTransazioneLetturaDatiComuni() {
        // One permit means only one transaction per connector at a time; every exit path below
        // must release it exactly once, or later callers block forever.
        semaphore.acquireUninterruptibly();
        externalTransaction = false;
        try {
            // Only when autocommit is on does this instance own the transaction; otherwise it
            // joins one the caller opened and must not roll it back or commit it on error.
            if (con.getAutoCommit()) {
                externalTransaction = false;
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                // ACCESS EXCLUSIVE blocks every other reader and writer of tblVersioni until
                // commit, so the timestamp read below stays valid for the whole transaction.
                stmt.executeUpdate("LOCK TABLE \"tblVersioni\" IN ACCESS EXCLUSIVE MODE;");
            } else {
                externalTransaction = true;
            }
            // The row for IDProgramma 9 must exist; if it is missing, an SQLException is raised
            // and the caller gets -3.
            ResultSet set = stmt.executeQuery("SELECT \"UltimoEditingDatiComuni\" FROM \"tblVersioni\" WHERE \"IDProgramma\"=9");
            if (!set.next()) {
                set.close();
                throw new SQLException();
            }
            final long timeStampDatiComuni = set.getTimestamp(1).getTime();
            set.close();
            timestampDatiComuniCorrente = timeStampDatiComuni;
            return timeStampDatiComuni;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            if (!externalTransaction) {
                try {
                    con.rollback();
                    con.setAutoCommit(true);
                } catch (SQLException exc2) {
                }
            }
            semaphore.release();
            // -3 signals a database error; the permit has already been released, so the caller
            // must not call commit or rollback.
            return -3;
        }
    }

    public int iniziaTransazioneLetturaOrario() {
        semaphore.acquireUninterruptibly();
        // Reset before the try so a failure in getAutoCommit is treated as an owned transaction
        // and rolled back.
        externalTransaction = false;
        try {
            if (con.getAutoCommit()) {
                externalTransaction = false;
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                stmt.executeUpdate("LOCK TABLE \"tblVersioniOrario\" IN ACCESS EXCLUSIVE MODE;");
            } else {
                externalTransaction = true;
            }
            ResultSet set = stmt.executeQuery("SELECT MAX(\"IDVersioneOrario\") FROM \"tblVersioniOrario\" WHERE \"IDScenario\"=" + idScenario);
            // With no versions for this scenario MAX returns SQL NULL and getInt gives 0, the same
            // as the default here.
            int idVersioneDB = 0;
            if (set.next()) {
                idVersioneDB = set.getInt(1);
            }
            set.close();
            idVersioneOrarioCorrente = idVersioneDB;
            return idVersioneDB;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            if (!externalTransaction) {
                try {
                    con.rollback();
                    con.setAutoCommit(true);
                } catch (SQLException exc2) {
                }
            }
            semaphore.release();
            return -3;
        }
    }

    public int iniziaTransazioneScritturaDatiComuni() {
        semaphore.acquireUninterruptibly();
        try {
            if (con.getAutoCommit()) {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                stmt.executeUpdate("LOCK TABLE \"tblVersioni\" IN ACCESS EXCLUSIVE MODE;");
            }
            ResultSet set = stmt.executeQuery("SELECT \"UltimoEditingDatiComuni\" FROM \"tblVersioni\" WHERE \"IDProgramma\"=9");
            if (!set.next()) {
                set.close();
                throw new SQLException();
            }
            final long timeStampDatiComuni = set.getTimestamp(1).getTime();
            set.close();
            // The write is allowed only if nobody saved common data since this instance last read
            // it; a mismatch rolls back, frees the permit and returns -1, so the caller must
            // reload before writing.
            if (timeStampDatiComuni == timestampDatiComuniCorrente) {
                return 0;
            } else {
                con.rollback();
                con.setAutoCommit(true);
                semaphore.release();
                return -1;
            }
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException exc2) {
            }
            semaphore.release();
            return -3;
        }
    }

    public DatiVersioneOrario iniziaTransazioneScritturaOrario(String nomeUtente) {
        semaphore.acquireUninterruptibly();
        final DatiVersioneOrario dvo = new DatiVersioneOrario();
        try {
            if (con.getAutoCommit()) {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                stmt.executeUpdate("LOCK TABLE \"tblVersioniOrario\" IN ACCESS EXCLUSIVE MODE;");
                // Deferring the unique key on tblArco lets rows be renumbered inside the
                // transaction with the check made only at commit; it applies only when this
                // instance opened the transaction.
                stmt.executeUpdate("SET CONSTRAINTS \"tblArco_IDLinea_Progressiva_UsoArco_key\" DEFERRED;");
            }
            ResultSet set = stmt.executeQuery("SELECT MAX(\"IDVersioneOrario\") FROM \"tblVersioniOrario\" WHERE \"IDScenario\"=" + idScenario);
            // Defaults to the cached version so that an empty result counts as unchanged rather
            // than as a conflict.
            int idVersioneDB = idVersioneOrarioCorrente;
            if (set.next()) {
                idVersioneDB = set.getInt(1);
            }
            set.close();
            // Optimistic check: another writer committed a newer timetable version since the last
            // read, so the write is refused with -1 and the permit is released.
            if (idVersioneDB != idVersioneOrarioCorrente) {
                con.rollback();
                con.setAutoCommit(true);
                semaphore.release();
                dvo.idVersione = -1;
                return dvo;
            }
            final PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblVersioniOrario\"(\"Utente\", \"Timestamp\", \"IDScenario\") VALUES (?, NOW(), ?);");
            pstmt.setString(1, nomeUtente);
            pstmt.setInt(2, idScenario);
            pstmt.executeUpdate();
            pstmt.close();
            // MAX is read right after the INSERT under the ACCESS EXCLUSIVE lock, so it is the row
            // just inserted; NOW() is fixed for the transaction, so it matches the stored
            // Timestamp.
            set = stmt.executeQuery("SELECT MAX(\"IDVersioneOrario\"), NOW() FROM \"tblVersioniOrario\" WHERE \"IDScenario\"=" + idScenario);
            // -2 is left only if the SELECT returns no row; in that case the transaction and
            // permit stay open, as on success.
            dvo.idVersione = -2;
            if (set.next()) {
                dvo.idVersione = set.getInt(1);
                dvo.timestamp = new java.util.Date(set.getTimestamp(2).getTime());
                dvo.utente = nomeUtente;
            }
            set.close();
            return dvo;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException exc2) {
            }
            semaphore.release();
            dvo.idVersione = -3;
            return dvo;
        }
    }

    /**
     * Errors are only logged: on failure the permit is released with no signal to the caller, so a
     * later commit sees a free permit and returns true.
     */
    public void iniziaTransazioneScritturaInfrastruttura() {
        semaphore.acquireUninterruptibly();
        try {
            if (con.getAutoCommit()) {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                stmt.executeUpdate("LOCK TABLE \"tblVersioniOrario\" IN ACCESS EXCLUSIVE MODE;");
                stmt.executeUpdate("SET CONSTRAINTS \"tblArco_IDLinea_Progressiva_UsoArco_key\" DEFERRED;");
            }
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException exc2) {
            }
            semaphore.release();
        }
    }

    public boolean commitLetturaDatiComuni() {
        // A free permit means no open transaction; true reports failure, matching the catch
        // branch, and false reports success.
        if (semaphore.availablePermits() > 0) {
            return true;
        }
        try {
            con.commit();
            con.setAutoCommit(true);
            semaphore.release();
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
                // If the rollback itself throws, the permit is not released here and the semaphore
                // stays held.
                semaphore.release();
            } catch (SQLException exc2) {
            }
            return true;
        }
    }

    public boolean commitLetturaOrario(int nuovoNumeroVersione) {
        if (semaphore.availablePermits() > 0) {
            return true;
        }
        try {
            con.commit();
            con.setAutoCommit(true);
            semaphore.release();
            // The cached version is updated only after a successful commit, so a failed commit
            // keeps the old value for the next conflict check.
            idVersioneOrarioCorrente = nuovoNumeroVersione;
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
                semaphore.release();
            } catch (SQLException exc2) {
            }
            return true;
        }
    }

    public long commitScritturaDatiComuni() {
        if (semaphore.availablePermits() > 0) {
            return -1;
        }
        try {
            // Stamping NOW() marks this commit as the newest common-data edit; it is read back and
            // cached so this instance's next write check passes while other instances see a
            // change.
            stmt.executeUpdate("UPDATE \"tblVersioni\" SET \"UltimoEditingDatiComuni\"=NOW() WHERE \"IDProgramma\"=9");
            final ResultSet set = stmt.executeQuery("SELECT \"UltimoEditingDatiComuni\" FROM \"tblVersioni\" WHERE \"IDProgramma\"=9");
            if (!set.next()) {
                throw new SQLException();
            }
            timestampDatiComuniCorrente = set.getTimestamp(1).getTime();
            set.close();
            con.commit();
            con.setAutoCommit(true);
            semaphore.release();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
                semaphore.release();
            } catch (SQLException exc2) {
            }
            // -1 is the failure value; on success the new timestamp in milliseconds is returned.
            return -1;
        }
        return timestampDatiComuniCorrente;
    }

    public boolean commitScritturaOrario(int nuovoNumeroVersione) {
        if (semaphore.availablePermits() > 0) {
            return true;
        }
        try {
            con.commit();
            con.setAutoCommit(true);
            semaphore.release();
            idVersioneOrarioCorrente = nuovoNumeroVersione;
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
                semaphore.release();
            } catch (SQLException exc2) {
            }
            return true;
        }
    }

    public boolean commitScritturaInfrastruttura() {
        if (semaphore.availablePermits() > 0) {
            return true;
        }
        try {
            con.commit();
            con.setAutoCommit(true);
            semaphore.release();
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
                semaphore.release();
            } catch (SQLException exc2) {
            }
            return true;
        }
    }

    public boolean rollbackLettura() {
        if (semaphore.availablePermits() > 0) {
            return true;
        }
        try {
            con.rollback();
            con.setAutoCommit(true);
            semaphore.release();
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException exc2) {
            }
            // The permit is released even if the second rollback fails, unlike rollbackScrittura,
            // so read failures never leave the lock held.
            semaphore.release();
            return true;
        }
    }

    public boolean rollbackScrittura() {
        if (semaphore.availablePermits() > 0) {
            return true;
        }
        try {
            con.rollback();
            con.setAutoCommit(true);
            semaphore.release();
            return false;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
                semaphore.release();
            } catch (SQLException exc2) {
            }
            return true;
        }
    }

    /**
     * Must run inside an open transaction for the deletes to be atomic; an empty version set
     * deletes nothing.
     */
    public void cancellaStorico() throws SQLException {
        final HashSet<Integer> setVersioni = new HashSet<Integer>();
        ResultSet set = stmt.executeQuery("SELECT \"IDVersioneOrario\" FROM \"tblVersioniOrario\" WHERE \"IDScenario\"=" + idScenario + ";");
        while (set.next()) {
            setVersioni.add(set.getInt(1));
        }
        set.close();
        if (!setVersioni.isEmpty()) {
            // HashSet.toString gives "[3, 7]", so this builds "ARRAY[3, 7]", a PostgreSQL array
            // literal for = ANY.
            final String listaVersioni = "ARRAY" + setVersioni.toString();
            stmt.executeUpdate("DELETE FROM \"tblCambioNumero_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblCollezioni_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblComposizioneTreno_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblCorrispondenze_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArcoAllungamento_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArco_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalitaAllungamento_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalita_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblFamigliaPerditempiStazione_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblFamigliaTreni_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblFamigliaTrenoPiazzamento_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblFestivitaNazionali_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblManovra_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPercorsoArcoAllungamento_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPercorsoArco_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalitaAllungamento_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalita_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPeriodicitaCodici_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPeriodicitaFamiglia_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPeriodicitaServizio_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPeriodicitaSpeciale_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblPeriodicitaTreno_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblTDSMinimo_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblTrenoFamiglia_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblTrenoSingolo_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
            stmt.executeUpdate("DELETE FROM \"tblTreno_Storico\" WHERE \"IDVersioneOrarioDa\"=ANY(" + listaVersioni + ");");
        }
    }

	protected boolean datiComuniModificati(long timestamp) {
		// True when the given timestamp differs from the one cached at the last read or write of
		// common data.
		return !(timestampDatiComuniCorrente == timestamp);
	}

	protected boolean infrastrutturaModificata(long timestamp) {
		// Only set to -1 in the constructor, so any other timestamp counts as modified.
		return !(timestampInfrastrutturaBaseCorrente == timestamp);
	}
	
	public TipiCodice leggiTipiCodice(Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiArco> mapArchi) throws SQLException {
		final HashSet<DatiTipoCodice> sdtc = new HashSet<DatiTipoCodice>();
		// Replaces the shared statement, so later queries on this instance use the new one.
		stmt = con.createStatement();
		final ResultSet res = stmt.executeQuery("SELECT * FROM \"tblTipoCodice\" ORDER BY \"IDTipoCodice\";");
		while(res.next()) {
			String register = res.getString("Register");
			// Already null when SQL NULL; the check just makes that explicit.
			if(res.wasNull()) {
				register = null;
			}
			// The fourth constructor argument is always false for rows loaded from the table.
			final DatiTipoCodice dtc = new DatiTipoCodice(res.getInt("IDTipoCodice"), res.getString("Descrizione"), res.getBoolean("Obbligatorio"), false, register);
			sdtc.add(dtc);
		}
		res.close();
		final TipiCodice datiTipiCodice = new TipiCodice(sdtc, segnalazioneModifiche, generatoreIDs, mapLocalita, mapArchi);
		return datiTipiCodice;
	}
	
	public int getNuovoIDTipoCodice() throws SQLException {
		// Uses the sequence directly, so the id is reserved even if the transaction rolls back and
		// gaps can appear.
		final ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblTipoCodice_IDTipoCodice_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}
	
}
