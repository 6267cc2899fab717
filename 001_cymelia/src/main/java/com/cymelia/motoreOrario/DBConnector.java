package com.cymelia.motoreOrario;

import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.fondamentali.MatriciStazioneImpl;
import com.cymelia.fondamentali.StrokeParser;
import com.cymelia.motoreOrario.datiComuni.datamodel.CategorieTreni;
import com.cymelia.motoreOrario.datiComuni.datamodel.Composizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestoriImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.ICategorieTreni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IComposizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IPartiComposizione;
import com.cymelia.motoreOrario.datiComuni.datamodel.IRanghi;
import com.cymelia.motoreOrario.datiComuni.datamodel.IStationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.PartiComposizione;
import com.cymelia.motoreOrario.datiComuni.datamodel.Ranghi;
import com.cymelia.motoreOrario.datiComuni.datamodel.SistemiTrazione;
import com.cymelia.motoreOrario.datiComuni.datamodel.StationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiArco;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiLocalita;
import com.cymelia.motoreOrario.infrastruttura.Linee;
import com.cymelia.motoreOrario.rotabili.Rotabili;
import com.cymelia.motoreOrario.strutture.DatiVersioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiComposizione;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiParteComposizione;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaSpeciale;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiRango;
import com.cymelia.strutture.DatiRotabile;
import com.cymelia.strutture.DatiRotabiliTreno;
import com.cymelia.strutture.DatiSistemaTrazione;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiFamigliaTreni;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiRotabiliTreno;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.IntervalloTemporale;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.awt.BasicStroke;
import java.awt.Color;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the timetable lookup tables through one shared connection. Each entity keeps
 * its per-code descriptions in a companion "...Codice" table keyed by the entity ID and
 * IDTipoCodice. Readers drop any entity that has no description row.
 * <p>
 * Gestisce la connessione al database, tamite l'utilizzo del driver postgresql
 * <p>
 * Writes train data to the current tables and, when salvataggioStorico is set, to the _Storico
 * history tables as version ranges. Every write method needs a transaction already opened on the
 * semaphore.
 * <p>
 * Handles database access for the timetable engine: reading a train family
 * with its composition changes, generating new family IDs and inserting
 * family records, including a history copy when history saving is on.
 * <p>
 * La classe {@link DBConnector} effettua l'interfacciamento col database
 * effettivo.
 * <p>
 * Questa classe permette di parlare con il database
 */
public class DBConnector {

    private static final long PGSQL_MAXINT = 2147483646;

	/** Indica la connessione al DB in corso. */
	private Connection con;

	/** ID dello scenario in lavorazione. */
	private int idScenario;

    /** Se è true, salva lo storico */
    private boolean salvataggioStorico;

    /** DBConnector utilizza l'oggetto segnalazioneModifiche per segnalare la manipolazione ad alto livello dei dati. */
    private ISegnalazioneModifiche segnalazioneModifiche;

    /** Permette di ottenere nuovi ID, se necessario */
    private IGeneratoreIDs generatoreIDs;
	private boolean externalTransaction;
	private int idVersioneOrarioCorrente;
	private long timestampInfrastrutturaBaseCorrente;
	private long timestampDatiComuniCorrente;

	/** Oggetto Statement per passare query preconfezionate al db. */
	private Statement stmt;

	/**
	 * Holds a single permit. The read methods require it to be taken, so a permit still being
	 * available means no transaction is open.
	 */
	private Semaphore semaphore = new Semaphore(1);

	public static final boolean[] EMPTY_BOOLEAN_ARRAY = {};
    public static final Boolean[] EMPTY_BOOLEAN_OBJECT_ARRAY = {};
    
	private final LinkedList<Integer> idComposizioniPrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idPartiComposizionePrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idRotabiliPrecaricati = new LinkedList<Integer>();
	
	/** Lista identificativi Binari stazione precaricati. */
	private final LinkedList<Integer> idBinariPrecaricati = new LinkedList<Integer>();

    /**
     * Preloaded IDs are handed out in the order they came from the sequence, before any single
     * nextval call is made.
     */
    private final LinkedList<Integer> idLineePrecaricati = new LinkedList<Integer>();

	/** Lista identificativi Archi precaricati. */
	private final LinkedList<Integer> idArchiPrecaricati = new LinkedList<Integer>();
	private final LinkedList<Integer> idLocalitaPrecaricati = new LinkedList<Integer>();
	
	private final LinkedList<Integer> idTreniPrecaricati = new LinkedList<Integer>();
	
	/**
	 * IDs fetched in advance from the sequence and handed out first by getNuovoIDCorrispondenza.
	 */
	private final LinkedList<Integer> idCorrispondenzePrecaricate=new LinkedList<Integer>();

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
		HashMap<Integer, String> mapVersioniOrario = new HashMap<Integer, String>();
		ResultSet set = stmt.executeQuery("SELECT \"IDVersioneOrario\", \"Utente\" FROM \"tblVersioniOrario\" WHERE (\"IDScenario\"=" + idScenario + " AND \"IDVersioneOrario\">" + idVersione + ")");
		while(set.next()) {
			mapVersioniOrario.put(set.getInt(1), set.getString(2));
		}
		set.close();
		return mapVersioniOrario;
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
		return new TipiCodice(sdtc, segnalazioneModifiche, generatoreIDs, mapLocalita, mapArchi);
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

    //region TIPI CODICE

    public void aggiungiTipoCodice(DatiTipoCodice dtc) throws SQLException {
        // A code type without a description is not inserted and stays marked as new. The caller
        // gets no error.
        if (dtc.descrizioneCodice == null) {
            return;
        }
        String s1 = "INSERT INTO \"tblTipoCodice\"(\"IDTipoCodice\", \"Descrizione\", \"Obbligatorio\", \"Register\") VALUES (?, ?, ?, ?);";
        PreparedStatement pstmt = con.prepareStatement(s1);
        pstmt.setInt(1, dtc.getID());
        pstmt.setString(2, dtc.getDescrizione());
        pstmt.setBoolean(3, dtc.isObbligatorio());
        // A null register is bound as SQL NULL with an explicit VARCHAR type, so the driver knows
        // the column type.
        if (dtc.getRegister() == null) {
            pstmt.setNull(4, Types.VARCHAR);
        } else {
            pstmt.setString(4, dtc.getRegister());
        }
        pstmt.executeUpdate();
        pstmt.close();
        // The object is marked as no longer new only after the insert succeeds. If the insert
        // throws, it stays new and can be retried.
        dtc.setNonNuovo();
    }

    /**
     * Rewrites all three columns, so the register is cleared to NULL when the object has none. If
     * no row has this ID, zero rows are updated and no error is raised.
     */
    public void modificaTipoCodice(DatiTipoCodice dtc) throws SQLException {
        String s1 = "UPDATE \"tblTipoCodice\" SET \"Descrizione\"=?, \"Obbligatorio\"=?, \"Register\"=? WHERE \"IDTipoCodice\"=?;";
        PreparedStatement pstmt = con.prepareStatement(s1);
        pstmt.setString(1, dtc.getDescrizione());
        pstmt.setBoolean(2, dtc.isObbligatorio());
        if (dtc.getRegister() == null) {
            pstmt.setNull(3, Types.VARCHAR);
        } else {
            pstmt.setString(3, dtc.getRegister());
        }
        pstmt.setInt(4, dtc.getID());
        pstmt.executeUpdate();
        pstmt.close();
    }

    public void eliminaTipoCodiceCascata(int idTC) throws SQLException {
        // Child description rows go first and the tblTipoCodice row goes last, so that any foreign
        // keys pointing at the code type are already gone. The id is an int, so concatenating it
        // into the SQL only ever produces a number.
        String s1 = "DELETE FROM \"tblArcoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblCategoriaTrenoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblParteComposizioneCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblComposizioneCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblGestoreCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblLineaCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblLocalitaCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblRangoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblSistemaTrazioneCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblTipoArcoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblTipoLocalitaCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblTipoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);

        // Controllo se sono rimasti degli elementi che non hanno codici
        LinkedList<String> listaControlli = new LinkedList<>();
        // After the cascade, every entity table must still have at least one description in
        // another code type. Each query finds entities left with none. A single such row makes the
        // whole delete fail.
        listaControlli.add("SELECT * FROM \"tblBinarioStazione\" WHERE \"IDBinarioStazione\" NOT IN (SELECT \"IDBinarioStazione\" FROM \"tblBinarioStazioneCodice\")");
        listaControlli.add("SELECT * FROM \"tblCategoriaTreno\" WHERE \"IDCategoriaTreno\" NOT IN (SELECT \"IDCategoriaTreno\" FROM \"tblCategoriaTrenoCodice\")");
        listaControlli.add("SELECT * FROM \"tblParteComposizione\" WHERE \"IDParteComposizione\" NOT IN (SELECT \"IDParteComposizione\" FROM \"tblParteComposizioneCodice\")");
        listaControlli.add("SELECT * FROM \"tblComposizione\" WHERE \"IDComposizione\" NOT IN (SELECT \"IDComposizione\" FROM \"tblComposizioneCodice\")");
        listaControlli.add("SELECT * FROM \"tblGestore\" WHERE \"IDGestore\" NOT IN (SELECT \"IDGestore\" FROM \"tblGestoreCodice\")");
        listaControlli.add("SELECT * FROM \"tblLinea\" WHERE \"IDLinea\" NOT IN (SELECT \"IDLinea\" FROM \"tblLineaCodice\")");
        listaControlli.add("SELECT * FROM \"tblLocalita\" WHERE \"IDLocalita\" NOT IN (SELECT \"IDLocalita\" FROM \"tblLocalitaCodice\")");
        listaControlli.add("SELECT * FROM \"tblRango\" WHERE \"IDRango\" NOT IN (SELECT \"IDRango\" FROM \"tblRangoCodice\")");
        listaControlli.add("SELECT * FROM \"tblSistemaTrazione\" WHERE \"IDSistemaTrazione\" NOT IN (SELECT \"IDSistemaTrazione\" FROM \"tblSistemaTrazioneCodice\")");
        listaControlli.add("SELECT * FROM \"tblTipoArco\" WHERE \"IDTipoArco\" NOT IN (SELECT \"IDTipoArco\" FROM \"tblTipoArcoCodice\")");
        listaControlli.add("SELECT * FROM \"tblTipoLocalita\" WHERE \"IDTipoLocalita\" NOT IN (SELECT \"IDTipoLocalita\" FROM \"tblTipoLocalitaCodice\")");

        // Every query here runs on the shared stmt. Opening a new result set on it closes the
        // previous one, so each rs must be fully handled before the next query. If any row is
        // found, the method throws, but the deletes above have already run. Unless the caller
        // works inside a transaction and rolls back, the deletes are not undone.
        for (String stringaControllo : listaControlli) {
            ResultSet rs = stmt.executeQuery(stringaControllo);
            if (rs.next()) {
                // C'e' un risultato
                rs.close();
                throw new SQLException("Rimangono elementi senza descrizione");
            } else {
                // Va tutto apposto
                rs.close();
            }
        }

    }

    //endregion

    //region TIPI DI LOCALITA
    /**
     * Legge i tipi di localita' dal database
     * @param datiTipiCodice
     * @param io
     * @return the dati tipi di localita
     * @throws SQLException the sql exception
     */
    public TipiDiLocalita leggiTipiDiLocalita(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {
        // Faccio una prima scrematura in cui mi costruisco una mappa di mappe di descrizioni
        HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
        // First pass: group the description rows by type ID into a map keyed by code type. If the
        // same code type appears twice for one ID, the later row wins.
        ResultSet res = stmt.executeQuery("SELECT * FROM \"tblTipoLocalitaCodice\" ORDER BY \"IDTipoLocalita\";");
        while (res.next()) {
            int idG = res.getInt("IDTipoLocalita");
            HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
            if (m == null) {
                m = new HashMap<>();
                mapDescrizioni.put(idG, m);
            }
            // Code type IDs that TipiCodice does not know map to whatever getTipoCodiceDaID
            // returns. That result is used as the key unchanged.
            IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
            m.put(dtc, res.getString("Descrizione"));
        }
        res.close();

        HashSet<DatiTipoDiLocalita> setTipiDiLocalita = new HashSet<>();
        res = stmt.executeQuery("SELECT * FROM \"tblTipoLocalita\" ORDER BY \"IDTipoLocalita\"");
        while (res.next()) {
            int idTL = res.getInt("IDTipoLocalita");
            Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idTL);
            // A tipo di localita with no description rows is silently skipped. It never appears in
            // the returned collection even though it exists in the table.
            if (mappaDescrizioni != null) {
                DatiTipoDiLocalita dtdl = new DatiTipoDiLocalita(
                        idTL,
                        res.getString("Carattere"),
                        DatiTipoDiLocalita.TipoDiLocalita.valueOf(res.getString("Tipo")),
                        mappaDescrizioni,
                        io,
                        segnalazioneModifiche,
                        false
                );
                setTipiDiLocalita.add(dtdl);
            }
        }
        res.close();

        return new TipiDiLocalita(setTipiDiLocalita, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
    }

    /**
     *
     * @return the nuovo IDTipo di localita
     * @throws SQLException the sql exception
     */
    public int getNuovoIDTipoLocalita() throws SQLException {
        // Takes the next value from the table's sequence, so IDs are assigned before the insert.
        // Values a sequence hands out are not given back, so an ID taken and never inserted leaves
        // a gap.
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblTipoLocalita_IDTipoLocalita_seq\"')");
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

    /**
     *
     * @param dtdl
     * @throws SQLException the sql exception
     */
    public void aggiungiTipoDiLocalita(DatiTipoDiLocalita dtdl) throws SQLException {
        // A type with no descriptions is not written at all, which matches the reader: that reader
        // skips types without descriptions. The object then stays new.
        if (dtdl.getMappaDescrizioni().isEmpty()) {
            return;
        }

        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblTipoLocalita\" (\"IDTipoLocalita\", \"Carattere\",\"Tipo\") VALUES (?, ?, ?);");
        pstmt.setInt(1, dtdl.idTipo);
        pstmt.setString(2, dtdl.getCarattere());
        pstmt.setString(3, dtdl.getTipo().toString());
        pstmt.executeUpdate();
        pstmt.close();

        // One prepared statement is reused for every description. Parameter 1 is bound once, and
        // only the code type and text change on each pass.
        pstmt = con.prepareStatement("INSERT INTO \"tblTipoLocalitaCodice\" (\"IDTipoLocalita\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        pstmt.setInt(1, dtdl.idTipo);
        for (Map.Entry<IDatiTipoCodice, String> eis : dtdl.getMappaDescrizioni().entrySet()) {
            pstmt.setInt(2, eis.getKey().getID());
            pstmt.setString(3, eis.getValue());
            pstmt.executeUpdate();
        }
        pstmt.close();

        dtdl.setNonNuovo();
    }

    /**
     *
     * @param dtdl
     * @throws SQLException the sql exception
     */
    public void modificaTipoDiLocalita(DatiTipoDiLocalita dtdl) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblTipoLocalita\" SET \"Carattere\"=?, \"Tipo\"=? WHERE \"IDTipoLocalita\"=?;");
        pstmt.setString(1, dtdl.getCarattere());
        pstmt.setString(2, dtdl.getTipo().toString());
        pstmt.setInt(3, dtdl.getID());
        pstmt.executeUpdate();
        pstmt.close();

        // Descriptions are replaced, not merged. All existing rows are deleted and the current map
        // is re-inserted, so a code type removed from the map disappears from the database.
        pstmt = con.prepareStatement("DELETE FROM \"tblTipoLocalitaCodice\" WHERE \"IDTipoLocalita\"=?");
        pstmt.setInt(1, dtdl.getID());
        pstmt.executeUpdate();
        pstmt.close();

        // Ora inserisco le descrizioni
        pstmt = con.prepareStatement("INSERT INTO \"tblTipoLocalitaCodice\"(\"IDTipoLocalita\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        pstmt.setInt(1, dtdl.getID());
        for (Map.Entry<IDatiTipoCodice, String> eis : dtdl.getMappaDescrizioni().entrySet()) {
            pstmt.setInt(2, eis.getKey().getID());
            pstmt.setString(3, eis.getValue());
            pstmt.executeUpdate();
        }
        pstmt.close();
    }

    /**
     *
     * @param idTipo
     * @throws SQLException the sql exception
     */
    public void eliminaTipoDiLocalita(int idTipo) throws SQLException {
        // Descriptions are deleted before the parent row, keeping the child rows from pointing at
        // a missing type.
        PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblTipoLocalitaCodice\" WHERE (\"IDTipoLocalita\"=?);");
        pstmt.setInt(1, idTipo);
        pstmt.executeUpdate();
        pstmt.close();

        pstmt = con.prepareStatement("DELETE FROM \"tblTipoLocalita\" WHERE (\"IDTipoLocalita\"=?);");
        pstmt.setInt(1, idTipo);
        pstmt.executeUpdate();
        pstmt.close();
    }
    //endregion

    //region STATION LOAD FACTOR

    /**
     *
     * @param io
     * @return the station load factor
     * @throws SQLException the SQL exception
     */
    public StationLoadFactor leggiStationLoadFactor(InterfacciaOrario io) throws SQLException {
        // Station load factors have a single description and no per-code table, so one query
        // builds them.
        Set<DatiStationLoadFactor> setDati = new HashSet<>();

        ResultSet res = stmt.executeQuery("SELECT \"IDStationLoadFactor\", \"Descrizione\" FROM \"tblStationLoadFactor\" ORDER BY \"IDStationLoadFactor\";");
        while (res.next()) {
            int id = res.getInt(1);
            String desc = res.getString(2);
            // Creo l'oggetto
            DatiStationLoadFactor dslf = DatiStationLoadFactor.creaDaLetturaDb(id, desc);
            // E l'aggiungo alla collezione
            setDati.add(dslf);
        }
        res.close();

        return new StationLoadFactor(setDati, segnalazioneModifiche, generatoreIDs);
    }

    /**
     *
     * @return the nuovo IDStation load factor
     * @throws SQLException the SQL exception
     */
    int getNuovoIDStationLoadFactor() throws SQLException {
        // Delegates to the shared sequence helper, passing only the sequence name.
        return getNextvalFromSequence("tblStationLoadFactor_IDStationLoadFactor_seq");
    }

    /**
     *
     * @param dslf
     * @throws SQLException the SQL exception
     */
    public void aggiungiStationLoadFactor(DatiStationLoadFactor dslf) throws SQLException {
        // Null objects and null or empty descriptions are not inserted, and the object stays
        // unsaved.
        if (dslf == null || dslf.getDescrizione() == null || dslf.getDescrizione().isEmpty()) {
            return;
        }

        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblStationLoadFactor\" (\"IDStationLoadFactor\", \"Descrizione\") VALUES (?, ?);");
        pstmt.setInt(1, dslf.getID());
        pstmt.setString(2, dslf.getDescrizione());
        pstmt.executeUpdate();
        pstmt.close();

        // Unlike the other types, this one is marked with setSalvato rather than setNonNuovo.
        dslf.setSalvato();
    }

    /**
     *
     * @param dslf
     * @throws SQLException the SQL exception
     */
    public void modificaStationLoadFactor(DatiStationLoadFactor dslf) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblStationLoadFactor\" SET \"Descrizione\"=? WHERE \"IDStationLoadFactor\"=?;");
        pstmt.setString(1, dslf.getDescrizione());
        pstmt.setInt(2, dslf.getID());
        pstmt.executeUpdate();
        pstmt.close();
    }

    /**
     *
     * @param idStationLoad
     * @throws SQLException the SQL exception
     */
    public void eliminaStationLoadFactor(int idStationLoad) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblStationLoadFactor\" WHERE (\"IDStationLoadFactor\"=?);");
        pstmt.setInt(1, idStationLoad);
        pstmt.executeUpdate();
        pstmt.close();
    }

    //endregion

    //region TIPI DI ARCO

    /**
     * Legge i tipi di arco dal database
     * @param datiTipiCodice
     * @param io
     * @return the dati tipi di arco
     * @throws SQLException the sql exception
     */
    public TipiDiArco leggiTipiDiArco(
            TipiCodice datiTipiCodice,
            InterfacciaOrario io) throws SQLException {

        HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
        ResultSet res = stmt.executeQuery("SELECT * FROM \"tblTipoArcoCodice\" ORDER BY \"IDTipoArco\";");
        while (res.next()) {
            int idG = res.getInt("IDTipoArco");
            HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
            if (m == null) {
                m = new HashMap<>();
                mapDescrizioni.put(idG, m);
            }
            IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
            m.put(dtc, res.getString("Descrizione"));
        }
        res.close();

        HashSet<DatiTipoDiArco> setTipiDiArco = new HashSet<>();

        res = stmt.executeQuery("SELECT * FROM \"tblTipoArco\" ORDER BY \"IDTipoArco\"");
        while (res.next()) {
            int idTA = res.getInt("IDTipoArco");
            Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idTA);
            // As with tipi di localita, a tipo di arco with no descriptions is skipped when
            // reading.
            if (mappaDescrizioni != null) {
                DatiTipoDiArco dtda = new DatiTipoDiArco(
                        idTA,
                        res.getString("ColoreRGB"),
                        res.getString("Tipo"),
                        mappaDescrizioni,
                        segnalazioneModifiche,
                        false);
                setTipiDiArco.add(dtda);
            }
        }
        res.close();

        return new TipiDiArco(setTipiDiArco, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
    }

    /**
     *
     * @return the nuovo IDTipo di arco
     * @throws SQLException the sql exception
     */
    public int getNuovoIDTipoArco() throws SQLException {
        // The sequence name here does not follow the tblTipoArco table name. This is the sequence
        // that supplies tipo di arco IDs.
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblTipoRamo_IDTipoRamo_seq\"')");
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

    /**
     * Aggiunge un tipo di arco al database
     * @param dtda
     * @throws SQLException the sql exception
     */
    public void aggiungiTipoDiArco(DatiTipoDiArco dtda) throws SQLException {
        // No empty-description check is done here. A tipo di arco saved with an empty map is
        // inserted, but the reader skips it when reading.
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblTipoArco\" (\"IDTipoArco\", \"ColoreRGB\", \"Tipo\") VALUES (?, ?, ?);");
        String colore = DatiTipoDiArco.daColoreAStringa(dtda.getColore());
        pstmt.setInt(1, dtda.getID());
        pstmt.setString(2, colore);
        pstmt.setString(3, dtda.getTipo().toString());
        pstmt.executeUpdate();
        pstmt.close();

        pstmt = con.prepareStatement("INSERT INTO \"tblTipoArcoCodice\" (\"IDTipoArco\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        // Uses the idTipo field while the parent insert uses getID(). Both must refer to the same
        // ID.
        pstmt.setInt(1, dtda.idTipo);
        for (Map.Entry<IDatiTipoCodice, String> eis : dtda.getMappaDescrizioni().entrySet()) {
            pstmt.setInt(2, eis.getKey().getID());
            pstmt.setString(3, eis.getValue());
            pstmt.executeUpdate();
        }
        pstmt.close();

        dtda.setNonNuovo();
    }

    /**
     * Aggiorna la definizione di un tipo di arco sul database
     * @param dtda
     * @throws SQLException the sql exception
     */
    public void modificaTipoDiArco(DatiTipoDiArco dtda) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblTipoArco\" SET \"ColoreRGB\" = ?, \"Tipo\"=? WHERE (\"IDTipoArco\" = ?);");
        String colore = DatiTipoDiArco.daColoreAStringa(dtda.getColore());
        pstmt.setString(1, colore);
        pstmt.setString(2, dtda.getTipo().toString());
        pstmt.setInt(3, dtda.getID());
        pstmt.executeUpdate();
        pstmt.close();

        // Descriptions are replaced wholesale, as for tipi di localita.
        pstmt = con.prepareStatement("DELETE FROM \"tblTipoArcoCodice\" WHERE \"IDTipoArco\"=?");
        pstmt.setInt(1, dtda.getID());
        pstmt.executeUpdate();
        pstmt.close();

        pstmt = con.prepareStatement("INSERT INTO \"tblTipoArcoCodice\" (\"IDTipoArco\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        pstmt.setInt(1, dtda.getID());
        for (Map.Entry<IDatiTipoCodice, String> eis : dtda.getMappaDescrizioni().entrySet()) {
            pstmt.setInt(2, eis.getKey().getID());
            pstmt.setString(3, eis.getValue());
            pstmt.executeUpdate();
        }
        pstmt.close();
    }

    /**
     * Elimina un tipo di arco dal database
     * @param id
     * @throws SQLException the sql exception
     */
    public void eliminaTipoDiArco(int id) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblTipoArcoCodice\" WHERE (\"IDTipoArco\"=?);");
        pstmt.setInt(1, id);
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = con.prepareStatement("DELETE FROM \"tblTipoArco\" WHERE (\"IDTipoArco\"=?);");
        pstmt.setInt(1, id);
        pstmt.executeUpdate();
        pstmt.close();
    }

    //endregion

    //region Gestori

    /**
     *
     * @param datiTipiCodice
     * @param io
     * @return i dati gestori
     * @throws SQLException the sql exception
     */
    public DatiGestoriImpl leggiGestori(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {

        // Faccio una prima scrematura in cui mi costruisco una mappa di mappe di descrizioni
        HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
        // Gestori keep their per-code text in the DescrizioneGestore column, not in Descrizione.
        ResultSet res = stmt.executeQuery("SELECT * FROM \"tblGestoreCodice\" ORDER BY \"IDGestore\";");
        while (res.next()) {
            int idG = res.getInt("IDGestore");
            HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
            if (m == null) {
                m = new HashMap<>();
                mapDescrizioni.put(idG, m);
            }
            IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
            m.put(dtc, res.getString("DescrizioneGestore"));
        }
        res.close();

        // Poi leggo effettivamente la tabella dei gestori
        HashSet<DatiGestore> setGestori = new HashSet<>();
        res = stmt.executeQuery("SELECT * FROM \"tblGestore\" ORDER BY \"IDGestore\"");
        while (res.next()) {
            int idG = res.getInt("IDGestore");
            Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idG);
            // Gestori with no description rows are skipped.
            if (mappaDescrizioni != null) {
                String stringaColore = res.getString("Colore");
                // The Colore string is parsed with the train-category colour parser, so gestore
                // colours must be stored in that same format.
                Color c = DatiCategoriaTreno.daStringaAColore(stringaColore);
                DatiGestore dg = new DatiGestore(
                        idG,
                        res.getBoolean("GestoreInfrastruttura"),
                        res.getBoolean("OperatoreFerroviario"),
                        c,
                        mappaDescrizioni,
                        segnalazioneModifiche,
                        io,
                        false // viene da lettura
                );
                setGestori.add(dg);
            }
        }

        // The last result set is not closed here. It is released when stmt runs its next query.
        return new DatiGestoriImpl(setGestori, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
    }

    /**
     *
     * @return the nuovo IDGestore
     * @throws SQLException the sql exception
     */
    public int getNuovoIDGestore() throws SQLException {
        // Returns the next value of the gestore ID sequence. The ID is reserved even if the
        // gestore is never saved.
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblGestore_IDGestore_seq\"')");
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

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
	
	public PartiComposizione leggiPartiComposizione(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {
		// A free permit on the semaphore means no transaction is open, so every read and write
		// here requires an open transaction first.
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
		// The first pass groups descriptions by part id, so the second query can attach them while
		// building each part.
		ResultSet res = stmt.executeQuery("SELECT * FROM \"tblParteComposizioneCodice\" ORDER BY \"IDParteComposizione\";");
		while(res.next()) {
			int idPC = res.getInt("IDParteComposizione");
			HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idPC);
			if(m == null) {
				m = new HashMap<>();
				mapDescrizioni.put(idPC, m);
			}
			// The code type is resolved through datiTipiCodice. Rows sharing the same part and
			// code type overwrite one another in the map.
			IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
			m.put(dtc, res.getString("Descrizione"));
		}
		res.close();
		
		HashSet<DatiParteComposizione> setDatiPartiComposizione = new HashSet<>();
		String query = "SELECT * FROM \"tblParteComposizione\" ORDER BY \"IDParteComposizione\";";
		res = stmt.executeQuery(query);
		while(res.next()) {
			int idPC = res.getInt("IDParteComposizione");
			String categoriaVeicolo = res.getString("CategoriaVeicolo");
			IDatiParteComposizione.VehicleCategory vc = null;
			// A NULL CategoriaVeicolo leaves the category null. Any non-null text must match an
			// enum constant name, or valueOf throws IllegalArgumentException.
			if(!res.wasNull()) vc = IDatiParteComposizione.VehicleCategory.valueOf(categoriaVeicolo);
			// A part with no code rows gets null from mapDescrizioni.get, not an empty map.
			DatiParteComposizione dpc = new DatiParteComposizione(idPC, mapDescrizioni.get(idPC), vc, segnalazioneModifiche, false);
			setDatiPartiComposizione.add(dpc);
		}
		res.close();
		return new PartiComposizione(setDatiPartiComposizione, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
	}

	/**
	 * This appends count values from the sequence to the queue, and getNuovoIDParteComposizione
	 * hands them out first. For example, precaricating 3 and then asking for 4 ids returns the 3
	 * queued ids and then one fresh nextval.
	 */
	public void precaricaIDPartiComposizione(int count) throws SQLException {
		idPartiComposizionePrecaricati.addAll(getValuesFromSequence("tblParteComposizione_IDParteComposizione_seq", count));
	}
	
	public int getNuovoIDParteComposizione() throws SQLException {
		// Queued ids are consumed in FIFO order, and only once the queue is empty does the
		// database get a nextval call.
		if(idPartiComposizionePrecaricati.size() > 0)
			return idPartiComposizionePrecaricati.removeFirst();
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblParteComposizione_IDParteComposizione_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}
	
	public void aggiungiPartiComposizione(Iterable<DatiParteComposizione> iDPC) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		PreparedStatement pstmt1 = con.prepareStatement("INSERT INTO \"tblParteComposizione\" (\"IDParteComposizione\", \"CategoriaVeicolo\") VALUES (?, ?);");
		PreparedStatement pstmt2 = con.prepareStatement("INSERT INTO \"tblParteComposizioneCodice\" (\"IDParteComposizione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");

		for(DatiParteComposizione dpc : iDPC) {
			pstmt1.setInt(1, dpc.getID());
			if(dpc.getVehicleCategory() == null) pstmt1.setNull(2, Types.VARCHAR);
			else pstmt1.setString(2, dpc.getVehicleCategory().toString());
			pstmt1.addBatch();

			pstmt2.setInt(1, dpc.getID());
			for(Map.Entry<IDatiTipoCodice, String> eis : dpc.getDescrizioni().entrySet()) {
				pstmt2.setInt(2, eis.getKey().getID());
				pstmt2.setString(3, eis.getValue());
				pstmt2.addBatch();
			}
			
			// The part is flagged as stored before the batches actually execute. If executeBatch
			// fails, it is already marked as not new.
			dpc.setNonNuovo();
		}
		
		// The part rows are batched before their code rows, so they are inserted first.
		pstmt1.executeBatch();
		pstmt1.close();
		
		pstmt2.executeBatch();
		pstmt2.close();
	}
	
	public void modificaPartiComposizione(Iterable<DatiParteComposizione> iDPC) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// Descriptions are replaced wholesale: every code row of the part is deleted and then
		// re-inserted from the current map.
		PreparedStatement pstmt1 = con.prepareStatement("UPDATE \"tblParteComposizione\" SET \"CategoriaVeicolo\"=? WHERE \"IDParteComposizione\"=?;");
		PreparedStatement pstmt2 = con.prepareStatement("DELETE FROM \"tblParteComposizioneCodice\" WHERE \"IDParteComposizione\"=?;");
		PreparedStatement pstmt3 = con.prepareStatement("INSERT INTO \"tblParteComposizioneCodice\" (\"IDParteComposizione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");

		for(DatiParteComposizione dpc : iDPC) {
			if(dpc.getVehicleCategory() == null) pstmt1.setNull(1, Types.VARCHAR);
			else pstmt1.setString(1, dpc.getVehicleCategory().toString());
			pstmt1.setInt(2, dpc.getID());
			pstmt1.addBatch();

			pstmt2.setInt(1, dpc.getID());
			pstmt2.addBatch();

			pstmt3.setInt(1, dpc.getID());
			for(Map.Entry<IDatiTipoCodice, String> eis : dpc.getDescrizioni().entrySet()) {
				pstmt3.setInt(2, eis.getKey().getID());
				pstmt3.setString(3, eis.getValue());
				pstmt3.addBatch();
			}
		}
		
		pstmt1.executeBatch();
		pstmt1.close();
		
		// The deletes must run before pstmt3's inserts. Otherwise the rows just written would be
		// removed again.
		pstmt2.executeBatch();
		pstmt2.close();

		pstmt3.executeBatch();
		pstmt3.close();
	}
	
	public boolean eliminaParteComposizione(int i) throws SQLException {
		//Elimino la parte di composizione solo se essa non è utilizzata in una composizione
		//-> return: true se lo rifiuta, false se lo elimina veramente
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		// Refused when any row in tblComposizioneParte still references the part; the return value
		// is inverted: true means refused, false means deleted.
		ResultSet set = stmt.executeQuery("SELECT * FROM \"tblComposizioneParte\" WHERE \"IDParteComposizione\"="+i);
		if(set.next()) {
			set.close();
			return true;
		}
		else {
			set.close();
			// The code rows are deleted before the part row, so that no description is left
			// pointing at a part that no longer exists.
			stmt.executeUpdate("DELETE FROM \"tblParteComposizioneCodice\" WHERE \"IDParteComposizione\"="+i+";");
			stmt.executeUpdate("DELETE FROM \"tblParteComposizione\" WHERE \"IDParteComposizione\"="+i+";");
			return false;
		}
	}
	
	public Composizioni leggiComposizioni(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		
		HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
		ResultSet res = stmt.executeQuery("SELECT \"IDComposizione\", \"IDTipoCodice\", \"Descrizione\" FROM \"tblComposizioneCodice\";");
		while(res.next()) {
			int idG = res.getInt("IDComposizione");
			HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
			if(m == null) {
				m = new HashMap<>();
				mapDescrizioni.put(idG, m);
			}
			IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
			m.put(dtc, res.getString("Descrizione"));
		}
		res.close();
		
		// Maps from database id to the in-memory objects already loaded in io, so that foreign
		// keys can be resolved without further queries.
		HashMap<Integer, LinkedList<IDatiParteComposizione>> mappaPezzi = new HashMap<>();   //Ogni elemento contiene IDComposizione->(parti di composizione in ordine di Progressivo)
		HashMap<Integer, IDatiParteComposizione> mapCorrispondenzePartiComposizione = new HashMap<>();
		HashMap<Integer, IDatiRango> mapCorrispondenzeRanghi = new HashMap<>();
		HashMap<Integer, IDatiGestore> mapCorrispondenzeGestori = new HashMap<>();
		for(IDatiParteComposizione dpc : io.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate()) {
			mapCorrispondenzePartiComposizione.put(dpc.getID(), dpc);
		}
		for(IDatiRango dr : io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
			mapCorrispondenzeRanghi.put(dr.getID(), dr);
		}
		for(IDatiGestore dg : io.getDatiComuni().getGestori().leggiGestoriOrdinati()) {
			mapCorrispondenzeGestori.put(dg.getID(), dg);
		}
		// ORDER BY IDComposizione, Progressivo, together with addLast, keeps each list in
		// Progressivo order.
		res = stmt.executeQuery("SELECT \"IDComposizione\", \"Progressivo\", \"IDParteComposizione\" FROM \"tblComposizioneParte\" ORDER BY \"IDComposizione\", \"Progressivo\"");
		while(res.next()) {
			int idComposizione = res.getInt(1);
			LinkedList<IDatiParteComposizione> ldpc = mappaPezzi.get(idComposizione);
			if(ldpc == null) {
				ldpc = new LinkedList<>();
				mappaPezzi.put(idComposizione, ldpc);
			}
			// A part id missing from the loaded parts adds null to the list instead of failing.
			ldpc.addLast(mapCorrispondenzePartiComposizione.get(res.getInt(3)));
		}
		res.close();
		
		HashSet<DatiComposizione> setComposizioni = new HashSet<>();
		res = stmt.executeQuery("SELECT * FROM \"tblComposizione\" ORDER BY \"IDComposizione\";");
		while(res.next()) {
			int idComposizione = res.getInt("IDComposizione");
			String uuid = res.getString("UUID");
			// An IDGestore or IDRango missing from the maps, or NULL (read as 0 and not a loaded
			// id), yields a null manager or rank.
			IDatiGestore gestore = mapCorrispondenzeGestori.get(res.getInt("IDGestore"));
			// getInt and getDouble return 0 for NULL, so wasNull is what separates an absent value
			// from a real zero.
			Integer tempoMinimoDiInversione = res.getInt("TempoMinimoDiInversione");
			if(res.wasNull()) tempoMinimoDiInversione = null;
			IDatiRango rango = mapCorrispondenzeRanghi.get(res.getInt("IDRango"));
			Double lunghezza = res.getDouble("Lunghezza");
			if(res.wasNull()) lunghezza = null;
			Integer postiASedere = res.getInt("PostiASedere");
			if(res.wasNull()) postiASedere = null;
			Integer postiInPiedi = res.getInt("PostiInPiedi");
			if(res.wasNull()) postiInPiedi = null;
			Double velocitaMassima = res.getDouble("VelocitaMassima");
			if(res.wasNull()) velocitaMassima = null;
			Double pesoFrenatoPercentuale = res.getDouble("BWP");
			if(res.wasNull()) pesoFrenatoPercentuale = null;
			Double tara = res.getDouble("Tara");
			if(res.wasNull()) tara = null;
			Double pesoLordo = res.getDouble("PesoLordo");
			if(res.wasNull()) pesoLordo = null;
			Double pesoRimorchiato = res.getDouble("PesoRimorchiato");
			if(res.wasNull()) pesoRimorchiato = null;

			// A composition without parts gets a fresh empty list.
			List<IDatiParteComposizione> partiComposizione = mappaPezzi.getOrDefault(idComposizione, new LinkedList<>());
			// A composition with no rows in tblComposizioneCodice is skipped entirely and never
			// reaches the returned set. This mirrors aggiungiComposizioni, which does not insert a
			// composition whose description map is empty.
			if(mapDescrizioni.containsKey(idComposizione)) {
				DatiComposizione dc = new DatiComposizione(idComposizione, uuid, tempoMinimoDiInversione, rango, gestore, lunghezza, postiASedere, postiInPiedi, velocitaMassima, tara, pesoLordo, pesoRimorchiato, pesoFrenatoPercentuale, partiComposizione, mapDescrizioni.get(idComposizione), segnalazioneModifiche, false);
				setComposizioni.add(dc);
			}
		}
		res.close();

		return new Composizioni(setComposizioni, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
	}

	public void precaricaIDComposizioni(int count) throws SQLException {
		idComposizioniPrecaricati.addAll(getValuesFromSequence("tblComposizione_IDComposizione_seq", count));
	}
	
	/**
	 * Same queue-then-sequence scheme as getNuovoIDParteComposizione, but drawing on the
	 * composition sequence.
	 */
	public int getNuovoIDComposizione() throws SQLException {
		if(idComposizioniPrecaricati.size() > 0)
			return idComposizioniPrecaricati.removeFirst();
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblComposizione_IDComposizione_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}
	

	public void aggiungiComposizioni(Iterable<DatiComposizione> iDC) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		PreparedStatement pstmt1 = con.prepareStatement("INSERT INTO \"tblComposizione\"(\"IDComposizione\", \"IDGestore\", \"TempoMinimoDiInversione\", \"UUID\", \"IDRango\", \"Lunghezza\", \"PostiASedere\", \"PostiInPiedi\", \"VelocitaMassima\", \"BWP\", \"Tara\", \"PesoLordo\", \"PesoRimorchiato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmt2 = con.prepareStatement("INSERT INTO \"tblComposizioneCodice\"(\"IDComposizione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		PreparedStatement pstmt3 = con.prepareStatement("INSERT INTO \"tblComposizioneParte\"(\"IDComposizione\", \"Progressivo\", \"IDParteComposizione\") VALUES (?, ?, ?)");
		for(DatiComposizione dc : iDC) {
			// A composition with no descriptions writes no rows at all, yet it is still marked as
			// not new below. Later saves will therefore treat it as existing.
			if(!dc.getMappaDescrizioni().isEmpty()) {
				pstmt1.setInt(1, dc.getID());
				if(dc.getGestore() == null) pstmt1.setNull(2, Types.INTEGER);
				else pstmt1.setInt(2, dc.getGestore().getID());
				if(dc.getTempoMinimoDiInversione() == null) pstmt1.setNull(3, Types.INTEGER);
				else pstmt1.setInt(3, dc.getTempoMinimoDiInversione());
				pstmt1.setString(4, dc.getUUID());
				// Rango must be non-null here, since no NULL branch exists for IDRango.
				pstmt1.setInt(5, dc.getRango().getID());
				if(dc.getLunghezza() == null) pstmt1.setNull(6, Types.DOUBLE);
				else pstmt1.setDouble(6, dc.getLunghezza());
				if(dc.getPostiASedere() == null) pstmt1.setNull(7, Types.INTEGER);
				else pstmt1.setInt(7, dc.getPostiASedere());
				if(dc.getPostiInPiedi() == null) pstmt1.setNull(8, Types.INTEGER);
				else pstmt1.setInt(8, dc.getPostiInPiedi());
				if(dc.getVelocitaMassima() == null) pstmt1.setNull(9, Types.DOUBLE);
				else pstmt1.setDouble(9, dc.getVelocitaMassima());
				if(dc.getPesoFrenatoPercentuale() == null) pstmt1.setNull(10, Types.DOUBLE);
				else pstmt1.setDouble(10, dc.getPesoFrenatoPercentuale());
				if(dc.getTara() == null) pstmt1.setNull(11, Types.DOUBLE);
				else pstmt1.setDouble(11, dc.getTara());
				if(dc.getPesoLordo() == null) pstmt1.setNull(12, Types.DOUBLE);
				else pstmt1.setDouble(12, dc.getPesoLordo());
				if(dc.getPesoRimorchiato() == null) pstmt1.setNull(13, Types.DOUBLE);
				else pstmt1.setDouble(13, dc.getPesoRimorchiato());
				pstmt1.addBatch();
				pstmt2.setInt(1, dc.getID());
				for(Map.Entry<IDatiTipoCodice, String> eis : dc.getMappaDescrizioni().entrySet()) {
					pstmt2.setInt(2, eis.getKey().getID());
					pstmt2.setString(3, eis.getValue());
					// Blank or whitespace-only descriptions are not stored, so on reload that code
					// type is absent from the map rather than mapped to an empty string.
					if(!eis.getValue().trim().isEmpty()) //Salta le stringhe vuote
						pstmt2.addBatch();
				}
				pstmt3.setInt(1, dc.getID());
				// Progressivo starts at 1 and follows the iteration order of the parts.
				// leggiComposizioni orders by Progressivo to rebuild the same sequence.
				int p = 1;
				for(IDatiParteComposizione dpc : dc.getPartiComposizione()) {
					pstmt3.setInt(2, p);
					pstmt3.setInt(3, dpc.getID());
					p++;
					pstmt3.addBatch();
				}
			}
			dc.setNonNuovo();
		}
		// Execution order matters if foreign keys exist. The composition rows go first, then
		// descriptions, then parts, matching the order in which the batches were filled.
		pstmt1.executeBatch();
		pstmt1.close();
		pstmt2.executeBatch();
		pstmt2.close();
		pstmt3.executeBatch();
		pstmt3.close();
	}
	
	public void modificaComposizioni(Iterable<DatiComposizione> iDC) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// The UUID is not among the updated columns, so it keeps the value given at insert.
		PreparedStatement pstmt1 = con.prepareStatement("UPDATE \"tblComposizione\" SET \"IDGestore\"=?, \"TempoMinimoDiInversione\"=?, \"IDRango\"=?, \"Lunghezza\"=?, \"PostiASedere\"=?, \"PostiInPiedi\"=?, \"VelocitaMassima\"=?, \"BWP\"=?, \"Tara\"=?, \"PesoLordo\"=?, \"PesoRimorchiato\"=? WHERE \"IDComposizione\"=?;");
		PreparedStatement pstmt2 = con.prepareStatement("DELETE FROM \"tblComposizioneCodice\" WHERE \"IDComposizione\"=?;");
		PreparedStatement pstmt3 = con.prepareStatement("DELETE FROM \"tblComposizioneParte\" WHERE \"IDComposizione\"=?");
		PreparedStatement pstmt4 = con.prepareStatement("INSERT INTO \"tblComposizioneCodice\"(\"IDComposizione\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
		PreparedStatement pstmt5 = con.prepareStatement("INSERT INTO \"tblComposizioneParte\"(\"IDComposizione\", \"Progressivo\", \"IDParteComposizione\") VALUES (?, ?, ?)");
		
		for(DatiComposizione dc : iDC) {
			if(dc.getGestore() == null) pstmt1.setNull(1, Types.INTEGER);
			else pstmt1.setInt(1, dc.getGestore().getID());
			if(dc.getTempoMinimoDiInversione() == null) pstmt1.setNull(2, Types.INTEGER);
			else pstmt1.setInt(2, dc.getTempoMinimoDiInversione().intValue());
			pstmt1.setInt(3, dc.getRango().getID());
			if(dc.getLunghezza() == null) pstmt1.setNull(4, Types.DOUBLE);
			else pstmt1.setDouble(4, dc.getLunghezza().doubleValue());
			if(dc.getPostiASedere() == null) pstmt1.setNull(5, Types.INTEGER);
			else pstmt1.setInt(5, dc.getPostiASedere().intValue());
			if(dc.getPostiInPiedi() == null) pstmt1.setNull(6, Types.INTEGER);
			else pstmt1.setInt(6, dc.getPostiInPiedi().intValue());
			if(dc.getVelocitaMassima() == null) pstmt1.setNull(7, Types.DOUBLE);
			else pstmt1.setDouble(7, dc.getVelocitaMassima().doubleValue());
			if(dc.getPesoFrenatoPercentuale() == null) pstmt1.setNull(8, Types.DOUBLE);
			else pstmt1.setDouble(8, dc.getPesoFrenatoPercentuale().doubleValue());
			if(dc.getTara() == null) pstmt1.setNull(9, Types.DOUBLE);
			else pstmt1.setDouble(9, dc.getTara().doubleValue());
			if(dc.getPesoLordo() == null) pstmt1.setNull(10, Types.DOUBLE);
			else pstmt1.setDouble(10, dc.getPesoLordo().doubleValue());
			if(dc.getPesoRimorchiato() == null) pstmt1.setNull(11, Types.DOUBLE);
			else pstmt1.setDouble(11, dc.getPesoRimorchiato().doubleValue());
			pstmt1.setInt(12, dc.getID());
			pstmt1.addBatch();
			pstmt2.setInt(1, dc.getID());
			pstmt2.addBatch();
			pstmt3.setInt(1, dc.getID());
			pstmt3.addBatch();
			pstmt4.setInt(1, dc.getID());
			for(Map.Entry<IDatiTipoCodice, String> eis : dc.getMappaDescrizioni().entrySet()) {
				pstmt4.setInt(2, eis.getKey().getID());
				pstmt4.setString(3, eis.getValue());
				if(!eis.getValue().trim().isEmpty()) //Salta le stringhe vuote
					pstmt4.addBatch();
			}
			pstmt5.setInt(1, dc.getID());
			int p = 1;
			for(IDatiParteComposizione dpc : dc.getPartiComposizione()) {
				pstmt5.setInt(2, p);
				pstmt5.setInt(3, dpc.getID());
				p++;
				pstmt5.addBatch();
			}
		}
		// The UPDATE runs first, then both DELETE batches, then both INSERT batches. If the
		// inserts ran before the deletes, the deletes would wipe the newly written rows for the
		// same composition.
		pstmt1.executeBatch();
		pstmt1.close();
		pstmt2.executeBatch();
		pstmt2.close();
		pstmt3.executeBatch();
		pstmt3.close();
		pstmt4.executeBatch();
		pstmt4.close();
		pstmt5.executeBatch();
		pstmt5.close();
	}

	public Map<Integer, DatiLocalita> mapLocalita(TipiCodice datiTipiCodice, List<IDatiTipoDiLocalita> lDTDL, List<IDatiStationLoadFactor> lDSLF) throws SQLException {
		// A permit still available means no transaction has been started. Reading is refused until
		// one is open, so all the rows come from the same transaction.
		if(semaphore.availablePermits()>0)throw new RuntimeException("Devo prima iniziare una transazione!");
		Map<Integer, IDatiTipoDiLocalita> mapDTDL = new HashMap<Integer, IDatiTipoDiLocalita>();
		for(IDatiTipoDiLocalita dtdl : lDTDL)mapDTDL.put(dtdl.getID(), dtdl);
		Map<Integer, IDatiStationLoadFactor> mapDSLF = new HashMap<Integer, IDatiStationLoadFactor>();
		for(IDatiStationLoadFactor dslf : lDSLF)mapDSLF.put(dslf.getID(), dslf);
		Map<Integer, DatiLocalita> mapLocalita = new HashMap<Integer, DatiLocalita>();
		// The join gives one row per code of a locality. Ordering by IDLocalita keeps all rows of
		// the same locality next to each other, and the loop below depends on that to group them.
		PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblLocalita\" JOIN \"tblLocalitaCodice\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblLocalitaCodice\".\"IDLocalita\") WHERE \"IDScenario\"=? ORDER BY \"tblLocalita\".\"IDLocalita\";");
		pstmt.setInt(1, idScenario);
		ResultSet res = pstmt.executeQuery();
		HashMap<Integer, String> mapDescrizioni = null;
		DatiLocalita dl = new DatiLocalita(false);
		while(res.next()){
			int idLoc = res.getInt("IDLocalita");
			// When the id changes, the previous locality is complete. It is stored with its
			// collected codes, and a new locality and a new code map are started.
			if(dl.idLocalita != idLoc){
				// The object created before the loop has not been filled yet. Only a locality with
				// an id greater than zero is stored, so that first object never reaches the map.
				if(dl.idLocalita > 0){
					dl.mappaDescrizioni = datiTipiCodice.completaLetturaDescrizioniOld(dl.idLocalita, mapDescrizioni);
					mapLocalita.put(dl.idLocalita, dl);
				}
				dl = new DatiLocalita(false);
				mapDescrizioni = new HashMap<Integer, String>();
			}
			dl.idLocalita = idLoc;
			dl.uuid = res.getString("UUID");
			dl.idGestore = res.getInt("IDGestore");
			// An IDTipoLocalita or IDStationLoadFactor missing from the lists passed in gives null
			// from the lookup maps.
			dl.setTipo(mapDTDL.get(res.getInt("IDTipoLocalita")));
			dl.setStationLoadFactor(mapDSLF.get(res.getInt("IDStationLoadFactor")));
			dl.latitudine = res.getDouble("Latitudine");
			// getDouble and getInt return 0 for SQL NULL. wasNull is used to turn that 0 back into
			// null, so a real 0 is kept apart from a missing value.
			if(res.wasNull())dl.latitudine = null;
			dl.longitudine = res.getDouble("Longitudine");
			if(res.wasNull())dl.longitudine = null;
			dl.distanzaPSSx = res.getInt("DistanzaPuntaScambiSx");
			if(res.wasNull())dl.distanzaPSSx = null;
			dl.distanzaPSDx = res.getInt("DistanzaPuntaScambiDx");
			if(res.wasNull())dl.distanzaPSDx = null;
			dl.coincidenzaStessoMarciapiede = res.getInt("CoincidenzaStessoMarciapiede");
			if(res.wasNull())dl.coincidenzaStessoMarciapiede = null;
			dl.coincidenzaAltroMarciapiede = res.getInt("CoincidenzaAltroMarciapiede");
			if(res.wasNull())dl.coincidenzaAltroMarciapiede = null;
			dl.coincidenzaStessoMarciapiede = res.getInt("CoincidenzaStessoMarciapiede");
			if(res.wasNull())dl.coincidenzaStessoMarciapiede = null;
			dl.coincidenzaAltroMarciapiede = res.getInt("CoincidenzaAltroMarciapiede");
			if(res.wasNull())dl.coincidenzaAltroMarciapiede = null;
			dl.setCommento(res.getBytes("Commento"));
			if(res.wasNull())dl.setCommento(null);
			// Each row adds one code type and its code to the current locality. The other columns
			// repeat on every row of the same locality.
			mapDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceLocalita"));
			dl.stazioneDiConfine = res.getBoolean("StazioneDiConfine");
			dl.setGradoImportanza(res.getInt("GradoImportanza"));
			dl.dataUltimaModifica = new Date(res.getTimestamp("DataUltimaModifica").getTime());
		}
		// The last group never sees an id change, so it is stored here. With no rows, dl still has
		// no id and the map returned is empty.
		if(dl.idLocalita > 0){
			dl.mappaDescrizioni = datiTipiCodice.completaLetturaDescrizioniOld(dl.idLocalita, mapDescrizioni);
			mapLocalita.put(dl.idLocalita, dl);
		}
		res.close();
		pstmt.close();
		return mapLocalita;
	}

	public void precaricaIDLocalita(int count) throws SQLException {
		// Ids taken in one block from the sequence are kept in order and handed out first by
		// getNuovoIDLocalita.
		idLocalitaPrecaricati.addAll(getValuesFromSequence("tblLocalita_IDLocalita_seq", count));
	}

	public int getNuovoIDLocalita() throws SQLException {
		// Preloaded ids are used first, oldest first. Only when the list is empty does each call
		// make a round trip to the sequence.
		if(idLocalitaPrecaricati.size()>0)return idLocalitaPrecaricati.removeFirst();
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblLocalita_IDLocalita_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}

	/**
	 * Each locality must already hold its final idLocalita, for example one from
	 * getNuovoIDLocalita.
	 */
	public void aggiungiLocalita(TipiCodice datiTipiCodice, Set<DatiLocalita> datiLoc) throws SQLException {
		if(datiLoc.isEmpty())return;
		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblLocalita\" (\"IDLocalita\", \"IDScenario\", \"IDGestore\", \"IDTipoLocalita\",\"Latitudine\", \"Longitudine\", \"DistanzaPuntaScambiSx\", \"DistanzaPuntaScambiDx\", \"CoincidenzaStessoMarciapiede\", \"CoincidenzaAltroMarciapiede\", \"StazioneDiConfine\", \"GradoImportanza\", \"UUID\", \"IDStationLoadFactor\", \"Commento\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmtC = con.prepareStatement("INSERT INTO \"tblLocalitaCodice\" (\"IDLocalita\", \"IDTipoCodice\", \"CodiceLocalita\") VALUES (?, ?, ?);");
		for(DatiLocalita dl : datiLoc){
			// A locality with no descriptions is neither inserted nor marked as not new. It stays
			// new and will be offered again on the next save.
			if(dl.mappaDescrizioni.isEmpty())continue;
			pstmt.setInt(1, dl.idLocalita);
			pstmt.setInt(2, idScenario);
			pstmt.setInt(3, dl.idGestore);
			pstmt.setInt(4, dl.getTipo().getID());
			if(dl.latitudine == null)pstmt.setNull(5, Types.DOUBLE);
			else pstmt.setDouble(5, dl.latitudine);
			if(dl.longitudine == null)pstmt.setNull(6, Types.DOUBLE);
			else pstmt.setDouble(6, dl.longitudine);
			if(dl.distanzaPSSx == null)pstmt.setNull(7, Types.INTEGER);
			else pstmt.setInt(7, dl.distanzaPSSx);
			if(dl.distanzaPSDx == null)pstmt.setNull(8, Types.INTEGER);
			else pstmt.setInt(8, dl.distanzaPSDx);
			if(dl.coincidenzaStessoMarciapiede == null)pstmt.setNull(9, Types.INTEGER);
			else pstmt.setInt(9, dl.coincidenzaStessoMarciapiede);
			if(dl.coincidenzaAltroMarciapiede == null)pstmt.setNull(10, Types.INTEGER);
			else pstmt.setInt(10, dl.coincidenzaAltroMarciapiede);
			pstmt.setBoolean(11, dl.stazioneDiConfine);
			pstmt.setInt(12, dl.getGradoImportanza());
			pstmt.setString(13, dl.uuid);
			pstmt.setInt(14, dl.getStationLoadFactor().getID());
			if(dl.getCommento() == null)pstmt.setNull(15, Types.BINARY);
			else pstmt.setBytes(15, dl.getCommento());
			pstmt.addBatch();
			for(Map.Entry<Integer, String> eis : datiTipiCodice.filtraDescrizioniPerSalvataggioOld(dl.mappaDescrizioni)){
				// Null or empty codes are not written. An empty string never becomes a row in
				// tblLocalitaCodice.
				if(eis.getValue() == null || eis.getValue().isEmpty())continue;
				pstmtC.setInt(1, dl.idLocalita);
				pstmtC.setInt(2, eis.getKey());
				pstmtC.setString(3, eis.getValue());
				pstmtC.addBatch();
			}
			dl.setNonNuovo();
		}
		// The tblLocalita batch runs before the code batch, so every code row refers to a locality
		// that already exists within the transaction.
		pstmt.executeBatch();
		pstmt.close();
		pstmtC.executeBatch();
		pstmtC.close();
	}

	/**
	 * The codes of each locality are replaced completely: all old rows are deleted, then the
	 * filtered current ones are inserted.
	 */
	public void modificaLocalita(TipiCodice datiTipiCodice, Set<DatiLocalita> datiLoc) throws SQLException {
		if(datiLoc.isEmpty())return;
		PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblLocalita\" SET \"IDGestore\"=?, \"IDTipoLocalita\"=?, \"Latitudine\"=?, \"Longitudine\"=?, \"DistanzaPuntaScambiSx\"=?, \"DistanzaPuntaScambiDx\"=?, \"CoincidenzaStessoMarciapiede\"=?, \"CoincidenzaAltroMarciapiede\"=?, \"StazioneDiConfine\"=?, \"GradoImportanza\"=?, \"IDStationLoadFactor\"=?, \"DataUltimaModifica\"=?, \"Commento\"=? WHERE (\"IDLocalita\"=?);");
		PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblLocalitaCodice\" WHERE \"IDLocalita\"=?;");
		PreparedStatement pstmtC = con.prepareStatement("INSERT INTO \"tblLocalitaCodice\" (\"IDLocalita\", \"IDTipoCodice\", \"CodiceLocalita\") VALUES (?, ?, ?);");
		for(DatiLocalita dl : datiLoc){
			pstmt.setInt(1, dl.idGestore);
			pstmt.setInt(2, dl.getTipo().getID());
			if(dl.latitudine == null)pstmt.setNull(3, Types.FLOAT);
			else pstmt.setDouble(3, dl.latitudine);
			if(dl.longitudine == null)pstmt.setNull(4, Types.FLOAT);
			else pstmt.setDouble(4, dl.longitudine);
			if(dl.distanzaPSSx == null)pstmt.setNull(5, Types.INTEGER);
			else pstmt.setInt(5, dl.distanzaPSSx);
			if(dl.distanzaPSDx == null)pstmt.setNull(6, Types.INTEGER);
			else pstmt.setInt(6, dl.distanzaPSDx);
			if(dl.coincidenzaStessoMarciapiede == null)pstmt.setNull(7, Types.INTEGER);
			else pstmt.setInt(7, dl.coincidenzaStessoMarciapiede);
			if(dl.coincidenzaAltroMarciapiede == null)pstmt.setNull(8, Types.INTEGER);
			else pstmt.setInt(8, dl.coincidenzaAltroMarciapiede);
			pstmt.setBoolean(9, dl.stazioneDiConfine);
			pstmt.setInt(10, dl.getGradoImportanza());
			pstmt.setInt(11,dl.getStationLoadFactor().getID());
			pstmt.setTimestamp(12, new Timestamp(dl.dataUltimaModifica.getTime()));
			if(dl.getCommento() == null)pstmt.setNull(13, Types.BINARY);
			else pstmt.setBytes(13, dl.getCommento());
			pstmt.setInt(14, dl.idLocalita);
			pstmt.addBatch();
			pstmtDel.setInt(1, dl.idLocalita);
			pstmtDel.addBatch();
			for(Map.Entry<Integer, String> eis : datiTipiCodice.filtraDescrizioniPerSalvataggioOld(dl.mappaDescrizioni)){
				pstmtC.setInt(1, dl.idLocalita);
				pstmtC.setInt(2, eis.getKey());
				pstmtC.setString(3, eis.getValue());
				pstmtC.addBatch();
			}
		}
		// The order of the three batches matters. If the delete ran after the insert, it would
		// also remove the codes that were just written.
		pstmt.executeBatch();
		pstmt.close();
		pstmtDel.executeBatch();
		pstmtDel.close();
		pstmtC.executeBatch();
		pstmtC.close();
	}

	/**
	 * This does the same replacement as the batch version for a single locality, with one
	 * statement run at a time.
	 */
	public void modificaLocalita(TipiCodice datiTipiCodice, DatiLocalita dl) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblLocalita\" SET \"IDGestore\"=?, \"IDTipoLocalita\"=?, \"Latitudine\"=?, \"Longitudine\"=?, \"DistanzaPuntaScambiSx\"=?, \"DistanzaPuntaScambiDx\"=?, \"CoincidenzaStessoMarciapiede\"=?, \"CoincidenzaAltroMarciapiede\"=?, \"StazioneDiConfine\"=?, \"GradoImportanza\"=?, \"IDStationLoadFactor\"=?, \"DataUltimaModifica\"=?, \"Commento\"=? WHERE (\"IDLocalita\"=?);");
		pstmt.setInt(1, dl.idGestore);
		pstmt.setInt(2, dl.getTipo().getID());
		if(dl.latitudine == null)pstmt.setNull(3, Types.FLOAT);
		else pstmt.setDouble(3, dl.latitudine);
		if(dl.longitudine == null)pstmt.setNull(4, Types.FLOAT);
		else pstmt.setDouble(4, dl.longitudine);
		if(dl.distanzaPSSx == null)pstmt.setNull(5, Types.INTEGER);
		else pstmt.setInt(5, dl.distanzaPSSx);
		if(dl.distanzaPSDx == null)pstmt.setNull(6, Types.INTEGER);
		else pstmt.setInt(6, dl.distanzaPSDx);
		if(dl.coincidenzaStessoMarciapiede == null)pstmt.setNull(7, Types.INTEGER);
		else pstmt.setInt(7, dl.coincidenzaStessoMarciapiede);
		if(dl.coincidenzaAltroMarciapiede == null)pstmt.setNull(8, Types.INTEGER);
		else pstmt.setInt(8, dl.coincidenzaAltroMarciapiede);
		pstmt.setBoolean(9, dl.stazioneDiConfine);
		pstmt.setInt(10, dl.getGradoImportanza());
		pstmt.setInt(11,dl.getStationLoadFactor().getID());
		pstmt.setTimestamp(12, new Timestamp(dl.dataUltimaModifica.getTime()));
		if(dl.getCommento() == null)pstmt.setNull(13, Types.BINARY);
		else pstmt.setBytes(13, dl.getCommento());
		pstmt.setInt(14, dl.idLocalita);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = con.prepareStatement("DELETE FROM \"tblLocalitaCodice\" WHERE \"IDLocalita\"=?;");
		pstmt.setInt(1, dl.idLocalita);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = con.prepareStatement("INSERT INTO \"tblLocalitaCodice\" (\"IDLocalita\", \"IDTipoCodice\", \"CodiceLocalita\") VALUES (?, ?, ?);");
		// The locality id stays bound across the repeated executions below, so only the code type
		// and the code change on each row.
		pstmt.setInt(1,dl.idLocalita);
		for(Map.Entry<Integer, String> eis : datiTipiCodice.filtraDescrizioniPerSalvataggioOld(dl.mappaDescrizioni)){
			pstmt.setInt(2, eis.getKey());
			pstmt.setString(3, eis.getValue());
			pstmt.executeUpdate();
		}
		pstmt.close();
	}

	public void eliminaLocalita(int idLocalita) throws SQLException {
		// The track ids are collected first, because the rows that refer to them must go before
		// the tracks themselves.
		ResultSet res = stmt.executeQuery("SELECT \"IDBinarioStazione\" FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"="+idLocalita);
		String binariDaEliminare = "ARRAY[";
		while(res.next())binariDaEliminare += res.getInt(1)+", ";
		res.close();
		// Cutting two characters removes the final ", ". For ids 4 and 9 this gives "ARRAY[4, 9]".
		// With no tracks, "ARRAY[" becomes "ARRA]", which is 5 characters.
		binariDaEliminare = binariDaEliminare.substring(0, binariDaEliminare.length()-2)+"]";
		//Binari della stazione
		if(binariDaEliminare.length()>6){
			stmt.executeUpdate("DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDBinarioStazione\"=ANY("+binariDaEliminare+");");
			stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStart\"=ANY("+binariDaEliminare+");");
			stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStop\"=ANY("+binariDaEliminare+");");
			stmt.executeUpdate("DELETE FROM \"tblItinerariStazione\" WHERE \"IDBinarioStazione\"=ANY("+binariDaEliminare+");");
		}
		// The dependent rows are deleted before the tblLocalita row itself, which is the last
		// statement of the method.
		stmt.executeUpdate("DELETE FROM \"tblMatriceStazione\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblMarciapiede\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblArcoLocalita\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalitaCodice\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalitaDeposito\" WHERE \"IDLocalita\"="+idLocalita);
		// A locality can appear in tblLocalitaDeposito both as the locality and as the depot, so
		// both references are removed.
		stmt.executeUpdate("DELETE FROM \"tblLocalitaDeposito\" WHERE \"IDDeposito\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalitaAreaSimulazione\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalitaFileSimulazione\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblPathManovra\" WHERE \"IDLocalita\"="+idLocalita);
		stmt.executeUpdate("DELETE FROM \"tblLocalita\" WHERE \"IDLocalita\"="+idLocalita);
	}

	public void aggiornaDataInfrastruttura() throws SQLException {
		if(semaphore.availablePermits()>0)throw new RuntimeException("Devo prima iniziare una transazione!");
		// NOW() takes the time from the database, not from this machine, so the value matches the
		// server time of the transaction.
		stmt.executeUpdate("UPDATE \"tblScenario\" SET \"UltimoEditingInfrastruttura\"=NOW() WHERE \"IDScenario\"="+idScenario);
	}

	/**
	 * Returns true, and deletes nothing, when the composition is still used by a train, family,
	 * depot capacity or manoeuvre. Returns false after deleting it.
	 */
	public boolean eliminaComposizione(int idComposizione) throws SQLException {
		if(semaphore.availablePermits()>0)throw new RuntimeException("Devo prima iniziare una transazione!");
		ResultSet set = stmt.executeQuery("SELECT * FROM \"tblComposizioneTreno\" WHERE \"IDComposizione\"="+idComposizione);
		//composizioni associate ad un treno!!!
		if(set.next()){
			set.close();
			return true; //non faccio nulla
		}
		set.close();
		set = stmt.executeQuery("SELECT * FROM \"tblComposizioneFamiglia\" WHERE \"IDComposizione\"="+idComposizione);
		if(set.next()){
			set.close();
			return true; //non faccio nulla
		}
		set.close();
		set = stmt.executeQuery("SELECT * FROM \"tblDepositoCapacita\" WHERE \"IDComposizione\"="+idComposizione);
		if(set.next()){
			set.close();
			return true; //non faccio nulla
		}
		set.close();
		set = stmt.executeQuery("SELECT * FROM \"tblManovra\" WHERE \"IDComposizione\"="+idComposizione);
		if(set.next()){
			set.close();
			return true; //non faccio nulla
		}
		set.close();
		// The part and code rows are deleted before tblComposizione, which is removed last.
		stmt.executeUpdate("DELETE FROM \"tblComposizioneParte\" WHERE \"IDComposizione\"="+idComposizione+";");
		stmt.executeUpdate("DELETE FROM \"tblComposizioneCodice\" WHERE \"IDComposizione\"="+idComposizione+";");
		stmt.executeUpdate("DELETE FROM \"tblComposizione\" WHERE \"IDComposizione\"="+idComposizione+";");
		return false;
		
	}
	
	/**
	 * Legge da db gli archi dello scenario corrente con i relativi codici.
	 * @param datiTipiCodice i tipi codice con cui completare le descrizioni.
	 * @param lDTDA i tipi di arco disponibili.
	 * @return la mappa degli archi per ID.
	 * @throws SQLException se si ottiene un errore dal DB
	 */
	public Map<Integer, DatiArco> mapArchi(TipiCodice datiTipiCodice, List<IDatiTipoDiArco> lDTDA) throws SQLException
	{
		// Every public data method requires a transaction already in progress. That state is
		// marked by the only semaphore permit being taken, so any available permit means no
		// transaction has started.
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer, IDatiTipoDiArco> mapDTDA = new HashMap<Integer, IDatiTipoDiArco>();
		for (IDatiTipoDiArco dtda:lDTDA) mapDTDA.put(dtda.getID(), dtda);

		Map<Integer, DatiArco> mapArchi = new HashMap<Integer, DatiArco>();
		
        // The LEFT JOIN gives one row per code of each arc, and arcs with no codes still appear
        // once. Ordering by IDArco keeps all rows of one arc next to each other, which the
        // change-of-arc check below relies on.
        PreparedStatement pstmt =  con.prepareStatement("SELECT * FROM \"tblArco\" LEFT JOIN \"tblArcoCodice\" ON (\"tblArco\".\"IDArco\"=\"tblArcoCodice\".\"IDArco\") WHERE (\"IDScenario\"=?) ORDER BY \"tblArco\".\"IDArco\";");
        pstmt.setInt(1, idScenario);
        ResultSet res = pstmt.executeQuery();
        HashMap<Integer, String> mapDescrizioni = null;
        // A fresh DatiArco is expected to start with idArco 0. That is how the first row is told
        // apart from a real arc change.
        DatiArco da = new DatiArco(false);
        while (res.next())
			{
        	int idArco = res.getInt("IDArco");
        	// A new IDArco means the previous arc's rows are finished. Its codes are completed and
        	// it is stored before a new holder and a new code map are started.
        	if (idArco!=da.idArco)
        		{
    			if (da.idArco!=0) // salta il primo record, quando non c'e' ancora un arco letto da salvare
    				{
    				// Key 0 is removed because an arc with no codes yields a row with null
    				// IDTipoCodice, and getInt turns that into 0.
    				da.mappaDescrizioni.remove(Integer.valueOf(0));
    				da.mappaDescrizioni = datiTipiCodice.completaLetturaDescrizioniOld(da.idArco, mapDescrizioni);					
    				mapArchi.put(da.idArco, da);
    				}
    			da = new DatiArco(false);
    			mapDescrizioni = new HashMap<Integer, String>();
        		}
        	da.idArco = idArco;
    		da.uuid = res.getString("UUID");
			da.idLocalitaDestinazione = res.getInt("IDDestinazione");
			da.idLocalitaProvenienza = res.getInt("IDProvenienza");
			da.lunghezza = res.getInt("Lunghezza");
			da.setTipo(mapDTDA.get(res.getInt("IDTipo")));
			da.idGestore = res.getInt("IDGestore");
			da.trattaDiStazione = res.getBoolean("TrattaDiStazione");
			da.idLinea = res.getInt("IDLinea");
			// wasNull refers only to the column read just before it, so each check must stay
			// directly after its getInt or getString.
			if (res.wasNull()) da.idLinea = null;
			da.progressivo = res.getInt("Progressiva");
			if (res.wasNull()) da.progressivo = null;
			String usoArco = res.getString("UsoArco");
			if (res.wasNull()) {da.usoArco = null;}
			else da.usoArco = IDatiArco.UsoArco.valueOf(usoArco);
			if (res.wasNull()) da.usoArco = null;
			// Each row adds one code for the current arc. On a rows-only-without-codes arc this
			// entry has key 0.
			mapDescrizioni.put(res.getInt("IDTipoCodice"), res.getString("CodiceArco"));
			}
		// The loop only flushes an arc when the next one starts, so the last arc must be saved
		// here. An empty result leaves idArco at 0 and saves nothing.
		if (da.idArco>0)
			{
			da.mappaDescrizioni.remove(Integer.valueOf(0));
			da.mappaDescrizioni = datiTipiCodice.completaLetturaDescrizioniOld(da.idArco, mapDescrizioni);					
			mapArchi.put(da.idArco, da);
			}
		res.close();
		pstmt.close();
		return mapArchi;
	}


	/**
	 * Precarica un blocco di ID Archi, effettuando un'unica operazione sul DB.
	 * @param count numero di id da generare.
	 * @throws SQLException se si ottiene un errore dal DB
	 */
	public void precaricaIDArchi(int count) throws SQLException
	{
		idArchiPrecaricati.addAll(getValuesFromSequence("tblArco_IDArco_seq", count));
	}

	/**
	 * Restituisce un nuovo ID Arco, prendendolo dai precaricati se disponibili, altrimenti dalla sequenza a db.
	 */
	public int getNuovoIDArco() throws SQLException
	{
		// Preloaded IDs are used first-in first-out. Only when the list is empty is a single value
		// drawn from the database sequence, one round trip per ID.
		if (idArchiPrecaricati.size()>0) return idArchiPrecaricati.removeFirst();
		ResultSet set=stmt.executeQuery("SELECT nextval('public.\"tblArco_IDArco_seq\"')");
		set.next();
		int newID=set.getInt(1);
		set.close();
		return newID;
	}

	
	/**
	 * Inserisce a db l'insieme di archi indicato insieme ai loro codici, e li marca come non nuovi.
	 *   
	 * @param archi l'insieme di oggetti DatiArco da inserire.
	 * @throws SQLException
	 */
	public void aggiungiArchi(TipiCodice datiTipiCodice, Set<DatiArco> archi) throws SQLException
	{
		// An empty set returns before any statement is prepared.
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		if (archi.isEmpty()) return;
        PreparedStatement pstmtArco = con.prepareStatement("INSERT INTO \"tblArco\" (\"IDArco\", \"IDScenario\", \"IDGestore\", \"IDProvenienza\", \"IDDestinazione\", \"IDTipo\", \"Lunghezza\", \"TrattaDiStazione\", \"IDLinea\", \"Progressiva\", \"UsoArco\", \"UUID\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        PreparedStatement pstmtArcoC = con.prepareStatement("INSERT INTO \"tblArcoCodice\" (\"IDArco\", \"IDTipoCodice\", \"CodiceArco\") VALUES (?, ?, ?);");
		for (DatiArco datiArco:archi)
			{
			pstmtArco.setInt(1, datiArco.idArco);
            pstmtArco.setInt(2, idScenario);
            pstmtArco.setInt(3, datiArco.idGestore);
			pstmtArco.setInt(4,datiArco.idLocalitaProvenienza);
            pstmtArco.setInt(5, datiArco.idLocalitaDestinazione);
			pstmtArco.setInt(6, datiArco.getTipo().getID());
			// A length of 0 is written as 1. For example, an arc with lunghezza 0 is stored with
			// Lunghezza 1, while 250 stays 250.
			if (datiArco.lunghezza==0) pstmtArco.setInt(7, 1);
			else pstmtArco.setInt(7, datiArco.lunghezza);
            pstmtArco.setBoolean(8, datiArco.trattaDiStazione);
			// Optional columns are written as SQL NULL when the field is null. The null type must
			// match the column type.
			if (datiArco.idLinea!=null) pstmtArco.setInt(9, datiArco.idLinea);
			else pstmtArco.setNull(9, Types.INTEGER);
            if (datiArco.progressivo!=null) pstmtArco.setInt(10, datiArco.progressivo);
			else pstmtArco.setNull(10, Types.INTEGER);
			if (datiArco.usoArco!=null) pstmtArco.setString(11, datiArco.usoArco.name());
			else pstmtArco.setNull(11, Types.VARCHAR);
            pstmtArco.setString(12, datiArco.getUUID());
            pstmtArco.addBatch();
			// Only the codes kept by the filter are inserted. Each code row repeats the arc ID so
			// it links back to the arc row batched above.
			for (Entry<Integer, String> eis:datiTipiCodice.filtraDescrizioniPerSalvataggioOld(datiArco.mappaDescrizioni))
				{
                pstmtArcoC.setInt(1, datiArco.idArco);
				pstmtArcoC.setInt(2, eis.getKey());
                pstmtArcoC.setString(3, eis.getValue());
                pstmtArcoC.addBatch();
                }
			// The arc is marked not new while the batch is still pending. If executeBatch then
			// fails, the object is already marked even though nothing was written.
			datiArco.setNonNuovo();
			}
        // The arc batch runs before the code batch, so the tblArco rows exist when their
        // tblArcoCodice rows are inserted.
        pstmtArco.executeBatch();
        pstmtArcoC.executeBatch();
		pstmtArco.close();
		pstmtArcoC.close();
		}

	/**
	 * Aggiorna a db l'insieme di archi indicato; i codici di ogni arco vengono cancellati e reinseriti.
	 * 
	 * @param archi l'insieme di oggetti DatiArco da aggiornare.
	 * @throws SQLException
	 */

	public void modificaArchi(TipiCodice datiTipiCodice, Set<DatiArco> archi) throws SQLException
	{
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		if (archi.isEmpty()) return;
        // The UUID and the scenario are not updated. Only the listed columns change, matched by
        // IDArco.
        PreparedStatement pstmtU = con.prepareStatement("UPDATE \"tblArco\" SET \"IDGestore\"=?, \"IDProvenienza\"=?, \"IDDestinazione\"=?, \"IDTipo\"=?, \"Lunghezza\"=?, \"TrattaDiStazione\"=?, \"IDLinea\"=?, \"Progressiva\"=?, \"UsoArco\"=? WHERE \"IDArco\"=?;");
        PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblArcoCodice\" WHERE \"IDArco\" = ?;");
        PreparedStatement pstmtC = con.prepareStatement("INSERT INTO \"tblArcoCodice\" (\"IDArco\", \"IDTipoCodice\", \"CodiceArco\") VALUES (?, ?, ?);");
        
		for (DatiArco datiArco:archi)
			{
			pstmtU.setInt(1, datiArco.idGestore);
			pstmtU.setInt(2,datiArco.idLocalitaProvenienza);
            pstmtU.setInt(3, datiArco.idLocalitaDestinazione);
			pstmtU.setInt(4, datiArco.getTipo().getID());
			if (datiArco.lunghezza==0) pstmtU.setInt(5, 1);
			else pstmtU.setInt(5, datiArco.lunghezza);
            pstmtU.setBoolean(6, datiArco.trattaDiStazione);
			if (datiArco.idLinea!=null) pstmtU.setInt(7, datiArco.idLinea);
			else pstmtU.setNull(7, Types.INTEGER);
            if (datiArco.progressivo!=null) pstmtU.setInt(8, datiArco.progressivo);
			else pstmtU.setNull(8, Types.INTEGER);
			if (datiArco.usoArco!=null) pstmtU.setString(9, datiArco.usoArco.name());
			else pstmtU.setNull(9, Types.VARCHAR);
            pstmtU.setInt(10, datiArco.idArco);
            
            pstmtU.addBatch();
            
            pstmtDel.setInt(1, datiArco.idArco);
            pstmtDel.addBatch();
            
			for (Entry<Integer, String> eis:datiTipiCodice.filtraDescrizioniPerSalvataggioOld(datiArco.mappaDescrizioni))
				{
                pstmtC.setInt(1, datiArco.idArco);
				pstmtC.setInt(2, eis.getKey());
				pstmtC.setString(3, eis.getValue());
                pstmtC.addBatch();
                }
			}
        // The order matters. Updates run first, then every old code of the arcs is deleted, then
        // the current codes are inserted. Running the deletes after the inserts would wipe the
        // newly inserted codes.
        pstmtU.executeBatch();
        pstmtU.close();
        pstmtDel.executeBatch();
        pstmtDel.close();
        pstmtC.executeBatch();
        pstmtC.close();
		}
	
	/**
	 * e' il metodo che elimina tutti i campi di db riferiti a un particolare arco (id = idarco). 
	 * La elimina quindi logicamente da qualunque percorso preesistente 
	 * @param idArco id dell'arco da eliminare.
	 * @throws SQLException
	 */
	public void eliminaArco(int idArco) throws SQLException
		{
		// This method also requires an active transaction, so the dependent deletes and the final
		// arc delete succeed or fail together.
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		
		// Rows in other tables that refer to the arc are removed first, including matrix and
		// itinerary rows that use it as entry or exit. The tblArco row is deleted last.
		stmt.executeUpdate("DELETE FROM \"tblArcoCodice\" WHERE \"IDArco\"="+idArco+";");
		stmt.executeUpdate("DELETE FROM \"tblArcoLocalita\" WHERE \"IDArco\"="+idArco+";");
        stmt.executeUpdate("DELETE FROM \"tblMatriceStazione\" WHERE (\"IDArcoIngresso\"="+idArco+" OR \"IDArcoUscita\"="+idArco+");");
        stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDArco\"="+idArco+";");
        stmt.executeUpdate("DELETE FROM \"tblOreDiPunta\" WHERE \"IDArco\"="+idArco+";");
        stmt.executeUpdate("DELETE FROM \"tblItinerariStazione\" WHERE \"IDArco\" = "+idArco+";");
        stmt.executeUpdate("DELETE FROM \"tblItinerariBivio\" WHERE (\"IDArcoIn\" = "+idArco+" OR \"IDArcoOut\" = "+idArco+");");
        int rowCount = stmt.executeUpdate("DELETE FROM \"tblArco\" WHERE \"IDArco\"="+idArco+";");
        // Exactly one arc row must be deleted. Zero rows, meaning the arc does not exist, also
        // raises the exception.
        if(rowCount!=1)throw new SQLException("Errore eliminazione");
		}
	
	/**
	 * e' il metodo che legge da db le caratteristiche dei binari di stazione dello scenario, raggruppati
	 * per localita'. Le posizioni dei binari vengono ricalcolate saltando quelle occupate dai marciapiedi
	 * della localita'.
	 * 
	 * @param mapMarciapiedi la mappa dei marciapiedi per localita'.
	 * @return la mappa dei binari per localita' e per ID binario.
	 * @throws SQLException
	 */
	public Map<Integer, Map<Integer, DatiBinario>> leggiBinariStazione(TipiCodice datiTipiCodice, Map<Integer, Map<Integer, DatiMarciapiede>> mapMarciapiedi) throws SQLException
		{
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		Map<Integer, Map<Integer, DatiBinario>> ret = new HashMap<Integer, Map<Integer, DatiBinario>>();
        // The inner join with the code table means a station track with no code rows at all is not
        // read. The join with tblLocalita restricts tracks to the current scenario.
        PreparedStatement pstmt = con.prepareStatement("SELECT \"tblBinarioStazione\".\"IDBinarioStazione\", \"tblBinarioStazione\".\"IDLocalita\", \"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\", \"IngressoSuOccupato\", \"Virtuale\", \"IDMarciapiede\", \"IDTipoCodice\", \"Nome\", \"Lato\", \"tblBinarioStazione\".\"UUID\" FROM \"tblBinarioStazione\" JOIN \"tblBinarioStazioneCodice\" ON (\"tblBinarioStazione\".\"IDBinarioStazione\"=\"tblBinarioStazioneCodice\".\"IDBinarioStazione\") JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblBinarioStazione\".\"IDLocalita\") WHERE \"IDScenario\"=?");
        pstmt.setInt(1, idScenario);
        ResultSet set = pstmt.executeQuery();
        HashMap<Integer, HashMap<Integer, String>> mapDescrizioni = new HashMap<Integer, HashMap<Integer, String>>();
		// A track appears once per code row. The same DatiBinario is reused across its rows, and
		// plain fields are simply overwritten with the same values.
		while (set.next())
			{
			int idBinario=set.getInt(1);
			int idLocalita=set.getInt(2);
			Map<Integer, DatiBinario> mapDB = ret.get(idLocalita);
			if (mapDB==null)
				{
				mapDB=new HashMap<Integer, DatiBinario>();
				ret.put(idLocalita, mapDB);
				}
			DatiBinario db=mapDB.get(idBinario);
			if (db==null)
				{
				db=new DatiBinario(false);
				mapDB.put(idBinario, db);
				}
			db.idBinario = idBinario;
			db.idLocalita=idLocalita;
			db.lunghezza=set.getInt(3);
			if (set.wasNull()) db.lunghezza=null;
			db.posizione=set.getInt(4);
			db.posizioneAsseStazione=set.getInt(5);
			if (set.wasNull()) db.posizioneAsseStazione=null;
			db.ingressoSuOccupato=set.getBoolean(6);
			db.setVirtuale(set.getBoolean(7));
			db.idMarciapiede=set.getInt(8);
			if (set.wasNull()) db.idMarciapiede=null;
			// Lato selects the target of the code. "S" is a left signal code, " " is a track code
			// and "D" is a right signal code. Writing uses the same three values.
			String lato = set.getString(11);
			if (lato.equals("S")) db.mappaDescrizioniSegnaleSx.put(set.getInt(9), set.getString(10));
			if (lato.equals(" "))
				{
				HashMap<Integer, String> mapB = mapDescrizioni.get(idBinario);
				if (mapB==null)
					{
					mapB=new HashMap<Integer, String>();
					mapDescrizioni.put(idBinario, mapB);
					}
				// Track codes are collected per track and completed only after all rows are read.
				mapB.put(set.getInt(9), set.getString(10));
				}
			if (lato.equals("D")) db.mappaDescrizioniSegnaleDx.put(set.getInt(9), set.getString(10));
			db.uuid=set.getString(12);
			}
		for (Entry<Integer, Map<Integer, DatiBinario>> eB:ret.entrySet())
			{
			// Tracks are grouped by location. Each location gets its own numbering, which skips
			// the positions of that location's platforms.
			Map<Integer, DatiMarciapiede> mapM = mapMarciapiedi.get(eB.getKey());
			// recupero le posizioni dei marciapiedi di quella località in un Set; mi servirà per saltarli in sede di aggiornamento delle posizioni
			// dei binari, che devono crescere progressivamente.
			Set<Integer> setPosizioniMarciapiedi = new HashSet<Integer>();
			if (mapM!=null)
				{
				for (DatiMarciapiede dm:mapM.values())
					{
					setPosizioniMarciapiedi.add(dm.posizione);
					}
				}
			Map<Integer, DatiBinario> mapB=eB.getValue();
			LinkedList<DatiBinario> ldb=new LinkedList<DatiBinario>(mapB.values());
			// Sorting uses the natural ordering of DatiBinario. The positions read from the
			// database are then replaced with the renumbered ones.
			Collections.sort(ldb);
			//ora aggiorno il campo posizione
			/* partendo da 1 assegno posizioni crescenti ai binari ordinati, saltando quelle
			 * presenti nell'insieme delle posizioni marciapiedi di cui sopra 
			 */
			int p = 1;
			while (setPosizioniMarciapiedi.contains(p)) p++;
			// The numbering is worked as follows. With platforms at positions 2 and 4 and three
			// tracks, the tracks get positions 1, 3 and 5.
			for (DatiBinario db:ldb)
				{
				// The lookup returns null for a track that has only signal codes. The completion
				// step then receives null.
				db.mappaDescrizioniBinario = datiTipiCodice.completaLetturaDescrizioniOld(db.idBinario, mapDescrizioni.get(db.idBinario));
				db.posizione = p;
				p++;
				while (setPosizioniMarciapiedi.contains(p)) p++;
				}
			}
		set.close();
		pstmt.close();
		return ret;
		}

	
	/**
	 * Precarica un blocco di ID BinariStazione, effettuando un'unica operazione sul DB.
	 * @param count numero di id da generare.
	 * @throws SQLException se si ottiene un errore dal DB
	 */
	public void precaricaIDBinariStazione(int count) throws SQLException
	{
		// IDs from the sequence are appended to the preload list and used before any further call
		// to nextval.
		idBinariPrecaricati.addAll(getValuesFromSequence("tblBinariStazione_IDBinarioStazione_seq", count));
	}

	/**
	 * Restituisce un nuovo ID BinarioStazione, prendendolo dai precaricati se disponibili, altrimenti dalla sequenza a db.
	 */
	public int getNuovoIDBinarioStazione() throws SQLException
	{
		// This follows the same first-in first-out rule as arc IDs. A single nextval is used only
		// when the list is empty.
		if (idBinariPrecaricati.size()>0) return idBinariPrecaricati.removeFirst();
		ResultSet set=stmt.executeQuery("SELECT nextval('public.\"tblBinariStazione_IDBinarioStazione_seq\"')");
		set.next();
		int newID=set.getInt(1);
		set.close();
		return newID;
	}

	/**
	 * Inserisce a db i binari di stazione indicati con i loro codici (binario, segnale sinistro e destro),
	 * e li marca come non nuovi. I binari senza descrizioni vengono saltati.
	 */
	public void aggiungiBinariStazione(TipiCodice datiTipiCodice, Set<DatiBinario> setBinari) throws SQLException
	{
		if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
		if (setBinari.isEmpty()) return;
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblBinarioStazione\" (\"IDBinarioStazione\", \"IDLocalita\", \"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\", \"IngressoSuOccupato\", \"IDMarciapiede\", \"UUID\", \"Virtuale\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
        PreparedStatement pstmtC = con.prepareStatement("INSERT INTO \"tblBinarioStazioneCodice\" (\"IDBinarioStazione\", \"IDTipoCodice\", \"Nome\", \"Lato\") VALUES (?, ?, ?, ?);");
		for (DatiBinario datiBinario:setBinari)
			{
            // A track without track codes is skipped entirely. Its signal codes are not written
            // either, and it is not marked as not new.
            if(datiBinario.mappaDescrizioniBinario.isEmpty()) continue;
            
            pstmt.setInt(1, datiBinario.idBinario);
			pstmt.setInt(2, datiBinario.idLocalita);
			if (datiBinario.lunghezza==null) pstmt.setNull(3, Types.INTEGER);
			else pstmt.setInt(3, datiBinario.lunghezza);
			pstmt.setInt(4, datiBinario.posizione);
			if (datiBinario.posizioneAsseStazione==null) pstmt.setNull(5, Types.INTEGER);
			else pstmt.setInt(5, datiBinario.posizioneAsseStazione);
			pstmt.setBoolean(6, datiBinario.ingressoSuOccupato);
			if (datiBinario.idMarciapiede==null) pstmt.setNull(7, Types.INTEGER);
			else pstmt.setInt(7, datiBinario.idMarciapiede);
			pstmt.setString(8, datiBinario.uuid);
            pstmt.setBoolean(9, datiBinario.isVirtuale());
            pstmt.addBatch();
			for (Entry<Integer, String> eis:datiTipiCodice.filtraDescrizioniPerSalvataggioOld(datiBinario.mappaDescrizioniBinario))
				{
                pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, eis.getKey());
                pstmtC.setString(3, eis.getValue());
                // The single space marks a track code, matching the value checked when reading.
                pstmtC.setString(4, " ");
                pstmtC.addBatch();
                }
			for (int idTipoCodice:datiBinario.mappaDescrizioniSegnaleSx.keySet())
				{
                pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, idTipoCodice);
                pstmtC.setString(3, datiBinario.mappaDescrizioniSegnaleSx.get(idTipoCodice));
                pstmtC.setString(4, "S");
                pstmtC.addBatch();
                }
			for (int idTipoCodice:datiBinario.mappaDescrizioniSegnaleDx.keySet())
				{
                pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, idTipoCodice);
                pstmtC.setString(3, datiBinario.mappaDescrizioniSegnaleDx.get(idTipoCodice));
                pstmtC.setString(4, "D");
                pstmtC.addBatch();
                }
			datiBinario.setNonNuovo();
			}
        // The track batch runs before the code batch, so the parent rows exist when the code rows
        // are inserted.
        pstmt.executeBatch();
        pstmt.close();
        pstmtC.executeBatch();
        pstmtC.close();
		}

	public void modificaBinariStazione(TipiCodice datiTipiCodice, Set<DatiBinario> setBinari) throws SQLException {
		// The semaphore has one permit, so a free permit means no transaction has been started;
		// every write and most reads here must run inside one.
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Returning early on an empty set avoids preparing statements that would run empty
		// batches.
		if(setBinari.isEmpty())
			return;

		PreparedStatement pstmt =  con.prepareStatement(
				"UPDATE \"tblBinarioStazione\" SET \"IDLocalita\"=?, \"Lunghezza\"=?, \"Posizione\"=?, \"PosizioneAsseStazione\"=?, \"IngressoSuOccupato\"=?, \"IDMarciapiede\"=?, \"Virtuale\"=? WHERE \"IDBinarioStazione\"=?");

		PreparedStatement pstmtDel =  con.prepareStatement(
				"DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDBinarioStazione\"=?");

		PreparedStatement pstmtC =  con.prepareStatement(
				"INSERT INTO \"tblBinarioStazioneCodice\" (\"IDBinarioStazione\", \"IDTipoCodice\", \"Nome\", \"Lato\") VALUES (?, ?, ?, ?);");

		for(DatiBinario datiBinario:setBinari) {
			pstmt.setInt(1, datiBinario.idLocalita);
			if(datiBinario.lunghezza==null)
				pstmt.setNull(2, java.sql.Types.INTEGER);
			else
				pstmt.setInt(2, datiBinario.lunghezza);
			pstmt.setInt(3, datiBinario.posizione);
			if(datiBinario.posizioneAsseStazione==null)
				pstmt.setNull(4, java.sql.Types.INTEGER);
			else
				pstmt.setInt(4, datiBinario.posizioneAsseStazione);
			pstmt.setBoolean(5, datiBinario.ingressoSuOccupato);
			if(datiBinario.idMarciapiede==null)
				pstmt.setNull(6, java.sql.Types.INTEGER);
			else
				pstmt.setInt(6, datiBinario.idMarciapiede);
			pstmt.setBoolean(7, datiBinario.isVirtuale());
			pstmt.setInt(8, datiBinario.idBinario);
			pstmt.addBatch();

			pstmtDel.setInt(1, datiBinario.idBinario);
			pstmtDel.addBatch();

			// Plain descriptions are stored with a blank side, the left and right signal names
			// with "S" and "D"; all three go to the same table keyed by track and code type.
			for(Map.Entry<Integer, String> eis : datiTipiCodice.filtraDescrizioniPerSalvataggioOld(datiBinario.mappaDescrizioniBinario)) {
				pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, eis.getKey());
				pstmtC.setString(3, eis.getValue());
				pstmtC.setString(4, " ");
				pstmtC.addBatch();
			}

			for(int idTipoCodice : datiBinario.mappaDescrizioniSegnaleSx.keySet()) {
				pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, idTipoCodice);
				pstmtC.setString(3, datiBinario.mappaDescrizioniSegnaleSx.get(idTipoCodice));
				pstmtC.setString(4, "S");
				pstmtC.addBatch();
			}

			for(int idTipoCodice : datiBinario.mappaDescrizioniSegnaleDx.keySet()) {
				pstmtC.setInt(1, datiBinario.idBinario);
				pstmtC.setInt(2, idTipoCodice);
				pstmtC.setString(3, datiBinario.mappaDescrizioniSegnaleDx.get(idTipoCodice));
				pstmtC.setString(4, "D");
				pstmtC.addBatch();
			}
		}

		// The batches run in this order: the track updates first, then the delete of every code
		// row of those tracks, then the inserts, so the new codes are never removed by the delete
		// of the same call.
		pstmt.executeBatch();
		pstmt.close();

		pstmtDel.executeBatch();
		pstmtDel.close();

		pstmtC.executeBatch();
		pstmtC.close();
	}

	public void eliminaBinarioStazione(int idBinarioStazione) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Rows that point to the track are removed or cleared first, and the track row itself
		// last, so no reference to it is left when it is deleted.
		stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStart\"="+idBinarioStazione);
		stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStop\"="+idBinarioStazione);
		stmt.executeUpdate("DELETE FROM \"tblMatriceStazione\" WHERE \"IDBinarioStazione\"="+idBinarioStazione);
		stmt.executeUpdate("DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDBinarioStazione\"="+idBinarioStazione);
		stmt.executeUpdate("UPDATE \"tblPercorsoLocalita\" SET \"IDBinario\" = NULL WHERE \"IDBinario\"="+idBinarioStazione);
		stmt.executeUpdate("DELETE FROM \"tblBinarioStazione\" WHERE \"IDBinarioStazione\"="+idBinarioStazione);
	}

	public Map<Integer, Map<Integer, DatiMarciapiede>> leggiMarciapiedi() throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer, Map<Integer, DatiMarciapiede>> ret = new HashMap<Integer, Map<Integer, DatiMarciapiede>>();
		PreparedStatement pstmt = con.prepareStatement("SELECT \"tblMarciapiede\".\"IDMarciapiede\", \"tblMarciapiede\".\"IDLocalita\", "
						+ "\"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\" " + "FROM \"tblMarciapiede\" "
						+ "JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\" = \"tblMarciapiede\".\"IDLocalita\") "
						+ "WHERE \"IDScenario\"=?");
		pstmt.setInt(1, idScenario);
		ResultSet set = pstmt.executeQuery();
		while (set.next()) {
			int idLocalita = set.getInt(2);
			// Results are grouped by station: the outer key is IDLocalita, the inner key
			// IDMarciapiede.
			Map<Integer, DatiMarciapiede> mapDM = ret.get(idLocalita);
			if (mapDM == null) {
				mapDM = new HashMap<Integer, DatiMarciapiede>();
				ret.put(idLocalita, mapDM);
			}
			DatiMarciapiede dm = new DatiMarciapiede(false);
			dm.idMarciapiede = set.getInt(1);
			dm.idLocalita = idLocalita;
			dm.lunghezza = set.getInt(3);
			// getInt returns 0 for SQL NULL, so wasNull is checked right after each nullable
			// column to keep null apart from a real 0.
			if (set.wasNull())
				dm.lunghezza = null;
			// Posizione is read with no null check, so a NULL there becomes 0.
			dm.posizione = set.getInt(4);
			dm.posizioneAsseStazione = set.getInt(5);
			if (set.wasNull())
				dm.posizioneAsseStazione = null;
			mapDM.put(dm.idMarciapiede, dm);
		}
		set.close();
		pstmt.close();

		return ret;
	}

	/**
	 * Takes the next value of the platform sequence without checking for a transaction; each call
	 * uses up a value even if the platform is never saved.
	 */
	public int getNuovoIDMarciapiede() throws SQLException {
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblMarciapiede_IDMarciapiede_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}

	public void aggiungiMarciapiede(DatiMarciapiede datiMarciapiede) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblMarciapiede\" (\"IDMarciapiede\", \"IDLocalita\", "
						+ "\"Lunghezza\", \"Posizione\", \"PosizioneAsseStazione\") "
						+ "VALUES (?, ?, ?, ?, ?);");

		pstmt.setInt(1, datiMarciapiede.idMarciapiede);
		pstmt.setInt(2, datiMarciapiede.idLocalita);
		if(datiMarciapiede.lunghezza==null)
			pstmt.setNull(3, java.sql.Types.INTEGER);
		else
			pstmt.setInt(3, datiMarciapiede.lunghezza);
		pstmt.setInt(4, datiMarciapiede.posizione);
		if(datiMarciapiede.posizioneAsseStazione==null)
			pstmt.setNull(5, java.sql.Types.INTEGER);
		else
			pstmt.setInt(5, datiMarciapiede.posizioneAsseStazione);

		pstmt.executeUpdate();
		pstmt.close();

		// Marked as no longer new only after the insert has run, so a failed insert leaves the
		// object new.
		datiMarciapiede.setNonNuovo();
	}

	public void modificaMarciapiede(DatiMarciapiede datiMarciapiede) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		PreparedStatement pstmt = con.prepareStatement(
				"UPDATE \"tblMarciapiede\" SET \"IDLocalita\"=?, \"Lunghezza\"=?, \"Posizione\"=?, \"PosizioneAsseStazione\"=? WHERE \"IDMarciapiede\"=?");

		pstmt.setInt(1, datiMarciapiede.idLocalita);
		if(datiMarciapiede.lunghezza==null)
			pstmt.setNull(2, java.sql.Types.INTEGER);
		else
			pstmt.setInt(2, datiMarciapiede.lunghezza);
		pstmt.setInt(3, datiMarciapiede.posizione);
		if(datiMarciapiede.posizioneAsseStazione==null)
			pstmt.setNull(4, java.sql.Types.INTEGER);
		else
			pstmt.setInt(4, datiMarciapiede.posizioneAsseStazione);
		pstmt.setInt(5, datiMarciapiede.idMarciapiede);

		pstmt.executeUpdate();
		pstmt.close();
	}

	public void eliminaMarciapiede(int idBinarioMarciapiede) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Tracks lose their platform link before the platform row is deleted, so they stay but
		// with no platform.
		stmt.executeUpdate("UPDATE \"tblBinarioStazione\" SET \"IDMarciapiede\"=null WHERE \"IDMarciapiede\"="+idBinarioMarciapiede);
		stmt.executeUpdate("DELETE FROM \"tblMarciapiede\" WHERE \"IDMarciapiede\"="+idBinarioMarciapiede);
	}

	/**
	 * @return the minimum TDS values of the current scenario; station load factors
	 *         and train categories not found in slf and ct are left null
	 */
	public List<DatiTDSMinimo> leggiTDSMinimo(ICategorieTreni ct, IStationLoadFactor slf) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Lookup maps by ID; a later ID repeated in the lists replaces the earlier one.
		Map<Integer, IDatiStationLoadFactor> mapStationLoadFactor = new HashMap<Integer, IDatiStationLoadFactor>();
		for(IDatiStationLoadFactor dslf:slf.getListaStationLoadFactor())
			mapStationLoadFactor.put(dslf.getID(), dslf);

		Map<Integer, IDatiCategoriaTreno> mapCategorieTreno = new HashMap<Integer, IDatiCategoriaTreno>();
		for(IDatiCategoriaTreno dct:ct.getCategorieOrdinate())
			mapCategorieTreno.put(dct.getID(), dct);
		List<DatiTDSMinimo> ret = new LinkedList<DatiTDSMinimo>();
		String query = "SELECT \"IDStationLoadFactor\", \"IDCategoriaTreno\", \"TDSMinimoPunta\", \"TDSMinimoMorbida\", "
				+ "\"TDSPianificato\", \"DeltaTDSGiro\" FROM \"tblTDSMinimo\" WHERE (\"IDScenario\"=" + idScenario + ");";
		ResultSet set = stmt.executeQuery(query);
		while (set.next()) {
			DatiTDSMinimo dtds = new DatiTDSMinimo();
			dtds.setStationLoadFactor(mapStationLoadFactor.get(set.getInt(1)));
			dtds.setCategoriaTreno(mapCategorieTreno.get(set.getInt(2)));
			// Only the off-peak and planned values are turned back to null; a NULL peak or delta
			// value is read as 0.
			dtds.tdsMinimoPunta = set.getInt(3);
			dtds.tdsMinimoMorbida = set.getInt(4);
			if(set.wasNull())
				dtds.tdsMinimoMorbida = null;
			dtds.tdsPianificato = set.getInt(5);
			if(set.wasNull())
				dtds.tdsPianificato = null;
			dtds.deltaTDSGiro = set.getInt(6);
			ret.add(dtds);
		}
		set.close();

		return ret;
	}

	public void aggiungiTDSMinimi(Iterable<DatiTDSMinimo> listaDatiTDSMinimi, int idVersione) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// Open history rows carry 2147483646 as their upper version; they are closed at
		// idVersione-1 before the new rows are written open, so for idVersione 12 the old rows end
		// at 11 and the new ones start at 12.
		if(salvataggioStorico) {
			//Chiudo le righe dello storico ancora aperte alla versione precedente
			stmt.executeUpdate("UPDATE \"tblTDSMinimo_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDScenario\"=" + idScenario + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ");");
		}

		// The live table is replaced wholesale for the scenario, so listaDatiTDSMinimi must hold
		// every row to keep, not only changed ones; an empty iterable leaves the scenario with no
		// rows.
		stmt.executeUpdate("DELETE FROM \"tblTDSMinimo\" WHERE \"IDScenario\"=" + idScenario);

		PreparedStatement pstmt1 = con.prepareStatement(
						"INSERT INTO \"tblTDSMinimo_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", "
						+ "\"IDStationLoadFactor\", \"IDCategoriaTreno\", \"TDSMinimoPunta\", \"TDSMinimoMorbida\", "
						+ "\"TDSPianificato\", \"DeltaTDSGiro\", \"IDScenario\") "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmt2 = con.prepareStatement(
						"INSERT INTO \"tblTDSMinimo\"(\"IDStationLoadFactor\", \"IDCategoriaTreno\", \"TDSMinimoPunta\", "
						+ "\"TDSMinimoMorbida\", \"TDSPianificato\", \"DeltaTDSGiro\", \"IDScenario\") "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?);");
		for(DatiTDSMinimo dtds:listaDatiTDSMinimi) {
			if(salvataggioStorico) {
				pstmt1.setInt(1, idVersione);
				pstmt1.setLong(2, PGSQL_MAXINT);
				// Both the station load factor and the train category must be set here, since
				// getID() is called on them; rows read by leggiTDSMinimo with unknown IDs carry
				// null and cannot be saved back as they are.
				pstmt1.setInt(3, dtds.getStationLoadFactor().getID());
				pstmt1.setInt(4, dtds.getCategoriaTreno().getID());
				pstmt1.setInt(5, dtds.tdsMinimoPunta);
				if(dtds.tdsMinimoMorbida==null)
					pstmt1.setNull(6, java.sql.Types.INTEGER);
				else
					pstmt1.setInt(6, dtds.tdsMinimoMorbida);
				if(dtds.tdsPianificato==null)
					pstmt1.setNull(7, java.sql.Types.INTEGER);
				else
					pstmt1.setInt(7, dtds.tdsPianificato);
				pstmt1.setInt(8, dtds.deltaTDSGiro);
				pstmt1.setInt(9, idScenario);
				pstmt1.addBatch();
			}

			pstmt2.setInt(1, dtds.getStationLoadFactor().getID());
			pstmt2.setInt(2, dtds.getCategoriaTreno().getID());
			pstmt2.setInt(3, dtds.tdsMinimoPunta);
			if(dtds.tdsMinimoMorbida==null)
				pstmt2.setNull(4, java.sql.Types.INTEGER);
			else
				pstmt2.setInt(4, dtds.tdsMinimoMorbida);
			if(dtds.tdsPianificato==null)
				pstmt2.setNull(5, java.sql.Types.INTEGER);
			else
				pstmt2.setInt(5, dtds.tdsPianificato);
			pstmt2.setInt(6, dtds.deltaTDSGiro);
			pstmt2.setInt(7, idScenario);
			pstmt2.addBatch();
		}

		// If salvataggioStorico is false nothing was added to pstmt1 and the batch runs empty.
		pstmt1.executeBatch();
		pstmt1.close();

		pstmt2.executeBatch();
		pstmt2.close();
	}

	public Map<Integer, LinkedList<DatiArcoLocalita>> leggiDatiArcoLocalita(Map<Integer, DatiArco> mapArchi) throws SQLException {
		if(semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		Map<Integer, LinkedList<DatiArcoLocalita>> ret = new HashMap<Integer, LinkedList<DatiArcoLocalita>>();
		PreparedStatement pstmt = con.prepareStatement("SELECT \"IDArco\", \"tblArcoLocalita\".\"IDLocalita\", \"Lato\", "
				+ "\"Posizione\" FROM \"tblArcoLocalita\" JOIN \"tblLocalita\" ON (\"tblArcoLocalita\".\"IDLocalita\"=\"tblLocalita\".\"IDLocalita\") "
				+ "WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);
		ResultSet set = pstmt.executeQuery();
		while (set.next()) {
			DatiArcoLocalita dal = new DatiArcoLocalita();
			dal.idArco = set.getInt("IDArco");
			dal.idLocalita = set.getInt("IDLocalita");

			DatiArco da = mapArchi.get(dal.idArco);
			// An edge is kept only if it is known and one of its two ends is this station; any
			// other row is reported on stderr and skipped, so the result can hold fewer rows than
			// the table.
			if(da==null || (da.idLocalitaProvenienza!=dal.idLocalita && da.idLocalitaDestinazione!=dal.idLocalita)) {
				System.err.println("Ignoring edge " +  (da==null?"null":da.idArco)
						+ " in layout of station/juction " + dal.idLocalita
						+ ". It is advised to reset the layout of this station to permanently remove this error.");
				continue;
			}

			dal.posizione = set.getInt("Posizione");
			// An unknown or null side name falls back to S instead of failing the whole read.
			try{ dal.lato = DatiArcoLocalita.LatoStazione.valueOf(set.getString("Lato")); }
			catch(IllegalArgumentException ex) { dal.lato = DatiArcoLocalita.LatoStazione.S; }

			// Edges are grouped by station in the order the rows come back from the query.
			LinkedList<DatiArcoLocalita> ldal = ret.get(dal.idLocalita);
			if(ldal == null) {
				ldal = new LinkedList<DatiArcoLocalita>();
				ret.put(dal.idLocalita,ldal);
			}
			ldal.add(dal);
		}
		set.close();

		pstmt.close();

		return ret;
	}

	public void salvaDatiArcoLocalita(Map<Integer, Collection<DatiArcoLocalita>> datiArcoLocalitaDaSalvare) throws SQLException {
		if(semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblArcoLocalita\" WHERE \"IDLocalita\"=?;");
		PreparedStatement pstmtIns = con.prepareStatement("INSERT INTO \"tblArcoLocalita\"(\"IDArco\", \"IDLocalita\", \"Lato\", "
				+ "\"Posizione\") VALUES (?, ?, ?, ?);");
		// Each station listed is cleared first, so a null or empty collection just removes all its
		// edges.
		for (Map.Entry<Integer, Collection<DatiArcoLocalita>> e : datiArcoLocalitaDaSalvare.entrySet()) {
			int idLocalita = e.getKey();
			Collection<DatiArcoLocalita> listaDatiArcoLocalita = e.getValue();

			pstmtDel.setInt(1, idLocalita);
			pstmtDel.addBatch();
			if (listaDatiArcoLocalita != null) {
				for(DatiArcoLocalita dal:listaDatiArcoLocalita) {
					pstmtIns.setInt(1, dal.idArco);
					pstmtIns.setInt(2, idLocalita);
					// lato must not be null, since toString() is called on it.
					pstmtIns.setString(3, dal.lato.toString());
					pstmtIns.setInt(4, dal.posizione);
					pstmtIns.addBatch();
				}
			}
		}
		// All deletes run before any insert, so rows inserted for a station in this call are never
		// deleted by it.
		pstmtDel.executeBatch();
		pstmtDel.close();
		pstmtIns.executeBatch();
		pstmtIns.close();
	}

	/**
	 * Unlike most reads here this one runs without checking for a started transaction.
	 */
	public Map<Integer, Set<DatiItinerarioDrittaStazione>> leggiDatiItinerariDrittaStazione() throws SQLException {
		Map<Integer, Set<DatiItinerarioDrittaStazione>> ret = new HashMap<Integer, Set<DatiItinerarioDrittaStazione>>();

		ResultSet res = stmt.executeQuery(
				 "SELECT \"tblItinerariStazione\".\"IDArco\", \"tblItinerariStazione\".\"IDBinarioStazione\", \"tblLocalita\".\"IDLocalita\" "
				+"FROM \"tblItinerariStazione\" "
				+"JOIN \"tblBinarioStazione\" ON (\"tblBinarioStazione\".\"IDBinarioStazione\"=\"tblItinerariStazione\".\"IDBinarioStazione\") "
				+"JOIN \"tblLocalita\" ON (\"tblLocalita\".\"IDLocalita\"=\"tblBinarioStazione\".\"IDLocalita\") "
				+"WHERE \"IDScenario\"=" + idScenario);
		while(res.next()) {
			DatiItinerarioDrittaStazione dids = new DatiItinerarioDrittaStazione();
			dids.idArco = res.getInt(1);
			dids.idBinarioStazione = res.getInt(2);
			int idLocalita = res.getInt(3);

			// Routes are grouped by the station of their track; duplicates are removed only as far
			// as DatiItinerarioDrittaStazione defines equality.
			Set<DatiItinerarioDrittaStazione> sdids = ret.get(idLocalita);
			if(sdids == null)
			{
				sdids = new HashSet<DatiItinerarioDrittaStazione>();
				ret.put(idLocalita, sdids);
			}

			sdids.add(dids);
		}
		res.close();

		return ret;
	}
    
	public void salvaDatiItinerariDrittaStazione(Map<Integer, Set<DatiItinerarioDrittaStazione>> itinerariStazioneDaSalvare) throws SQLException {
		PreparedStatement pstmtDel = con.prepareStatement("DELETE FROM \"tblItinerariStazione\" WHERE \"IDBinarioStazione\" IN (SELECT \"IDBinarioStazione\" FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"=?)");
		PreparedStatement pstmtIns = con.prepareStatement("INSERT INTO \"tblItinerariStazione\" (\"IDArco\", \"IDBinarioStazione\") VALUES (?, ?);");
		
		for (Map.Entry<Integer, Set<DatiItinerarioDrittaStazione>> e : itinerariStazioneDaSalvare.entrySet()) {
			int idLoc = e.getKey();
			pstmtDel.setInt(1, idLoc);
			pstmtDel.addBatch();
			
			Set<DatiItinerarioDrittaStazione> setDIDS = e.getValue();
			if (setDIDS != null) {
				for (DatiItinerarioDrittaStazione dids : setDIDS) {
					pstmtIns.setInt(1, dids.idArco);
					pstmtIns.setInt(2, dids.idBinarioStazione);
					pstmtIns.addBatch();
				}
			}
		}
		// Deletes run before inserts, so each location in the map is cleared first and then
		// refilled; a location mapped to null or an empty set ends up with no itineraries.
		pstmtDel.executeBatch();
		pstmtDel.close();
		pstmtIns.executeBatch();
		pstmtIns.close();
	}
    
	public Map<Integer, Set<DatiItinerarioDrittaBivio>> leggiDatiItinerariDrittaBivio() throws SQLException {
		Map<Integer, Set<DatiItinerarioDrittaBivio>> ret = new HashMap<>();
		// Results are grouped by the destination location of the incoming arc, the same key
		// salvaDatiItinerariDrittaBivio uses for its first delete.
		ResultSet res = stmt.executeQuery("SELECT \"tblItinerariBivio\".\"IDArcoIn\", \"tblItinerariBivio\".\"IDArcoOut\", \"tblArco\".\"IDDestinazione\" FROM \"tblItinerariBivio\" JOIN \"tblArco\" ON (\"tblArco\".\"IDArco\"=\"tblItinerariBivio\".\"IDArcoIn\") WHERE \"tblArco\".\"IDScenario\"=" + idScenario);
		while (res.next()) {
			DatiItinerarioDrittaBivio didb = new DatiItinerarioDrittaBivio();
			didb.idArcoIngresso = res.getInt(1);
			didb.idArcoUscita = res.getInt(2);
			int idLocalita = res.getInt(3);
			Set<DatiItinerarioDrittaBivio> sdidb = ret.get(idLocalita);
			if (sdidb == null) {
				sdidb = new HashSet<>();
				ret.put(idLocalita, sdidb);
			}
			sdidb.add(didb);
		}
		res.close();
		return ret;
	}
	
	public void salvaDatiItinerariDrittaBivio(Map<Integer, Set<DatiItinerarioDrittaBivio>> itinerariBivioDaSalvare) throws SQLException {
		PreparedStatement pstmtDel1 = con.prepareStatement("DELETE FROM \"tblItinerariBivio\" WHERE \"IDArcoIn\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDDestinazione\"=?)");
		PreparedStatement pstmtDel2 = con.prepareStatement("DELETE FROM \"tblItinerariBivio\" WHERE \"IDArcoOut\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDProvenienza\"=?)");
		PreparedStatement pstmtIns = con.prepareStatement("INSERT INTO \"tblItinerariBivio\" (\"IDArcoIn\", \"IDArcoOut\") VALUES (?, ?);");
		
		for (Map.Entry<Integer, Set<DatiItinerarioDrittaBivio>> e : itinerariBivioDaSalvare.entrySet()) {
			int idLoc = e.getKey();
			pstmtDel1.setInt(1, idLoc);
			pstmtDel1.addBatch();
			pstmtDel2.setInt(1, idLoc);
			pstmtDel2.addBatch();
			
			Set<DatiItinerarioDrittaBivio> setDIDB = e.getValue();
			if (setDIDB != null) {
				for (DatiItinerarioDrittaBivio didb : setDIDB) {
					pstmtIns.setInt(1, didb.idArcoIngresso);
					pstmtIns.setInt(2, didb.idArcoUscita);
					pstmtIns.addBatch();
				}
			}
		}
		// Both delete batches run before the insert batch: rows are cleared where the location is
		// the arrival of the incoming arc or the origin of the outgoing arc, then the new pairs
		// are added.
		pstmtDel1.executeBatch();
		pstmtDel1.close();
		pstmtDel2.executeBatch();
		pstmtDel2.close();
		pstmtIns.executeBatch();
		pstmtIns.close();
	}
	
	public Map<Integer, DatiCorridoio> leggiCorridoi() throws SQLException {
		Map<Integer, DatiCorridoio> ret = new HashMap<>();
		ResultSet set = stmt.executeQuery("SELECT * FROM \"tblCorridoio\" WHERE (\"IDScenario\" = " + idScenario + ");");
		while (set.next()) {
			DatiCorridoio dc = new DatiCorridoio(set.getInt("IDCorridoio"), set.getString("UUID"), false);
			dc.nomeCorridoio = set.getString("NomeCorridoio");
			ret.put(dc.getID(), dc);
		}
		set.close();
		
		// Ordering by Progressivo keeps each corridor's arcs in stored sequence as they are
		// appended.
		set = stmt.executeQuery("SELECT TC.\"IDCorridoio\", \"Progressivo\", \"IDArco\", \"IDArcoInverso\" FROM \"tblDatiCorridoio\" TDC JOIN \"tblCorridoio\" TC ON TC.\"IDCorridoio\" = TDC.\"IDCorridoio\" WHERE (\"IDScenario\" = " + idScenario + ") ORDER BY \"IDCorridoio\",\"Progressivo\";");
		while (set.next()) {
			DatiCorridoioArco dpa = new DatiCorridoioArco();
			int idC = set.getInt(1);
			dpa.progressivo = set.getInt(2);
			dpa.idArco = set.getInt(3);
			dpa.idArcoInverso = set.getInt(4);
			DatiCorridoio dc = ret.get(idC);
			// Throws NullPointerException if an arc row refers to a corridor missing from the
			// first query; both queries filter on the same scenario.
			dc.datiCorridoioArchi.add(dpa);
		}
		set.close();

		return ret;
	}
	
	public int getNuovoIDCorridoio() throws SQLException {
		// Takes the next value from the database sequence; the value is consumed even if no
		// corridor is later inserted with it.
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblCorridoio_IDCorridoio_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}
	
	public void aggiungiCorridoi(Iterable<DatiCorridoio> iDC) throws SQLException {
		PreparedStatement pstmt1 = con.prepareStatement("INSERT INTO \"tblCorridoio\"(\"IDCorridoio\", \"IDScenario\", \"NomeCorridoio\", \"UUID\") VALUES (?, ?, ?, ?);");
		PreparedStatement pstmt2 = con.prepareStatement("INSERT INTO \"tblDatiCorridoio\"(\"IDCorridoio\", \"Progressivo\", \"IDArco\", \"IDArcoInverso\") VALUES (?, ?, ?, ?);");

		for (DatiCorridoio dc : iDC) {
			// Corridors with no arcs get no row at all, yet are still marked as not new below.
			if (!dc.datiCorridoioArchi.isEmpty()) {
				pstmt1.setInt(1, dc.getID());
				pstmt1.setInt(2, idScenario);
				pstmt1.setString(3, dc.nomeCorridoio);
				pstmt1.setString(4, dc.getUUID());
				
				pstmt1.addBatch();
				
				// Progressivo is renumbered from 1 in list order, so gaps from the stored values
				// are not kept.
				int progressivo = 1;
				pstmt2.setInt(1, dc.getID());
				for (DatiCorridoioArco da : dc.datiCorridoioArchi) {
					pstmt2.setInt(2, progressivo);
					pstmt2.setInt(3, da.idArco);
					pstmt2.setInt(4, da.idArcoInverso);
					progressivo++;
					pstmt2.addBatch();
				}
			}
			dc.setNonNuovo();
		}
		pstmt1.executeBatch();
		pstmt1.close();
		pstmt2.executeBatch();
		pstmt2.close();		
	}
	
	public void modificaCorridoi(Iterable<DatiCorridoio> iDC) throws SQLException {
		PreparedStatement pstmt1 = con.prepareStatement("DELETE FROM \"tblDatiCorridoio\" WHERE \"IDCorridoio\" = ?;");
		PreparedStatement pstmt2 = con.prepareStatement("UPDATE \"tblCorridoio\" SET \"NomeCorridoio\"=? WHERE \"IDCorridoio\"=?;");
		PreparedStatement pstmt3 = con.prepareStatement("INSERT INTO \"tblDatiCorridoio\"(\"IDCorridoio\", \"Progressivo\", \"IDArco\", \"IDArcoInverso\") VALUES (?, ?, ?, ?);");
		for (DatiCorridoio dc : iDC) {
			// A corridor whose arc list is empty is left untouched in the database, with neither
			// name nor arcs updated.
			if (!dc.datiCorridoioArchi.isEmpty()) {
				pstmt1.setInt(1, dc.getID());
				pstmt1.addBatch();
				
				pstmt2.setString(1, dc.nomeCorridoio);
				pstmt2.setInt(2, dc.getID());
				pstmt2.addBatch();
				
				int progressivo = 1;
				pstmt3.setInt(1, dc.getID());
				for (DatiCorridoioArco da : dc.datiCorridoioArchi) {
					pstmt3.setInt(2, progressivo);
					pstmt3.setInt(3, da.idArco);
					pstmt3.setInt(4, da.idArcoInverso);
					progressivo++;
					pstmt3.addBatch();
				}
			}
		}
		// Old arc rows for a corridor are deleted before the new ones are inserted; reversing the
		// batches would wipe out the fresh rows.
		pstmt1.executeBatch();
		pstmt1.close();
		pstmt2.executeBatch();
		pstmt2.close();
		pstmt3.executeBatch();
		pstmt3.close();		
	}
	
	public void eliminaCorridoio(int idCorridoio) throws SQLException {
		// Arc rows are removed before the corridor row so that no detail rows are left pointing at
		// a deleted corridor.
		PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblDatiCorridoio\" WHERE \"IDCorridoio\" = ?;");
		pstmt.setInt(1, idCorridoio);
		pstmt.executeUpdate();
		pstmt.close();
		pstmt = con.prepareStatement("DELETE FROM \"tblCorridoio\" WHERE \"IDCorridoio\" = ?;");
		pstmt.setInt(1, idCorridoio);
		pstmt.executeUpdate();
		pstmt.close();	
	}
	
	public Map<Integer, DatiCollezione> leggiCollezioni() throws SQLException {
		// Requires the permit of the one-slot semaphore to be held, i.e. a transaction already
		// begun; with a free permit this throws instead of reading.
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		Map<Integer, DatiCollezione> ret = new HashMap<>();
		String query = "SELECT * FROM \"tblCollezioni\" WHERE \"IDScenario\"=" + idScenario;
		ResultSet res = stmt.executeQuery(query);
		while (res.next()) {
			DatiCollezione dc = new DatiCollezione(false);
			dc.idCollezione = res.getInt("IDCollezione");
			dc.descrizione = res.getString("Descrizione");
			dc.attivo = res.getBoolean("Attivo");
			dc.stroke = res.getString("Tratto");
			ret.put(dc.idCollezione, dc);
		}
		res.close();
		
		// Aggiungo il default
		DatiCollezione dc = new DatiCollezione(false);
		dc.attivo = true;
		dc.descrizione = "default";
		dc.idCollezione = 0;
		dc.stroke = StrokeParser.toString(new BasicStroke(1.0f));
		ret.put(0, dc);
		return ret;
	}
	
	public Map<Integer, DatiGruppoCollezioni> leggiGruppiCollezioni() throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		Map<Integer, DatiGruppoCollezioni> ret = new HashMap<>();
		PreparedStatement pstmt = con.prepareStatement("SELECT \"IDGruppoCollezioni\", \"Descrizione\", \"IncludeDefault\" FROM \"tblGruppoCollezioni\" WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);

		ResultSet res = pstmt.executeQuery();
		while (res.next()) {
			int id = res.getInt("IDGruppoCollezioni");
			DatiGruppoCollezioni dgc = new DatiGruppoCollezioni(false);
			dgc.setIdGruppoCollezioni(res.getInt("IDGruppoCollezioni"));
			dgc.setDescrizione(res.getString("Descrizione"));
			// The default collection is represented as member 0 when IncludeDefault is true,
			// matching how aggiungiGruppoCollezioni writes the flag back.
			if (res.getBoolean("IncludeDefault")) {
				dgc.addCollezione(0);
			}
			ret.put(id, dgc);
		}
		res.close();
		pstmt.close();
		
		pstmt = con.prepareStatement("SELECT \"IDGruppoCollezioni\", \"IDCollezione\" FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);
		res = pstmt.executeQuery();
		while (res.next()) {
			int idGruppo = res.getInt("IDGruppoCollezioni");
			int idCollezione = res.getInt("IDCollezione");
			
			DatiGruppoCollezioni dgc = ret.get(idGruppo);
			// Links to groups not loaded above are silently dropped.
			if (dgc != null) {
				dgc.addCollezione(idCollezione);
			}
		}
		res.close();
		pstmt.close();		
		return ret;
	}

	public int getNuovoIDCollezione() throws SQLException {
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblCollezioni_IDCollezione_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}

	public int getNuovoIDGruppoCollezioni() throws SQLException {
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblGruppoCollezioni_IDGruppoCollezioni_seq\"')");
		set.next();
		int newID = set.getInt(1);
		set.close();
		return newID;
	}

	public void aggiungiCollezione(DatiCollezione dc, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		// A collection without a description is not saved and stays marked as new, since
		// setNonNuovo is never reached.
		if (dc.descrizione == null) {
			return;
		}
		String query = "INSERT INTO \"tblCollezioni\"(\"IDCollezione\", \"IDScenario\", \"Descrizione\", \"Attivo\", \"Tratto\") VALUES (?, ?, ?, ?, ?);";
		PreparedStatement pstmt = con.prepareStatement(query);
		pstmt.setInt(1, dc.idCollezione);
		pstmt.setInt(2, idScenario);
		pstmt.setString(3, dc.descrizione);
		pstmt.setBoolean(4, dc.attivo);
		// A null stroke is written as SQL NULL of type CHAR.
		if (dc.stroke == null) {
			pstmt.setNull(5, Types.CHAR);
		} else {
			pstmt.setString(5, dc.stroke);
		}
		pstmt.executeUpdate();
		pstmt.close();
		
		if (salvataggioStorico) {
			pstmt = con.prepareStatement("INSERT INTO \"tblCollezioni_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCollezione\", \"IDScenario\", \"Descrizione\", \"Attivo\", \"Tratto\") VALUES (?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			// The upper bound of the version range is fixed at 2147483646, one below
			// Integer.MAX_VALUE, for every historical row written here.
			pstmt.setLong(2, PGSQL_MAXINT);
			pstmt.setInt(3, dc.idCollezione);
			pstmt.setInt(4, idScenario);
			pstmt.setString(5, dc.descrizione);
			pstmt.setBoolean(6, dc.attivo);
			
			if (dc.stroke == null) {
				pstmt.setNull(7, Types.CHAR);
			} else {
				pstmt.setString(7, dc.stroke);
			}
			
			pstmt.executeUpdate();
			pstmt.close();
		}
		dc.setNonNuovo();
	}
	
	public void aggiungiGruppoCollezioni(DatiGruppoCollezioni dgc, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		// Same rule for groups: no description means nothing is written and the group stays new.
		if (dgc.getDescrizione() == null) {
			return;
		}
		
		String query = "INSERT INTO \"tblGruppoCollezioni\"(\"IDGruppoCollezioni\", \"IDScenario\", \"Descrizione\", \"IncludeDefault\") VALUES (?, ?, ?, ?);";
		PreparedStatement pstmt = con.prepareStatement(query);
		pstmt.setInt(1, dgc.getIdGruppoCollezioni());
		pstmt.setInt(2, idScenario);
		pstmt.setString(3, dgc.getDescrizione());
		boolean isCollezioneDefaultInclusa = dgc.getCollezioniIncluse().contains(0);
		pstmt.setBoolean(4, isCollezioneDefaultInclusa);
		pstmt.executeUpdate();
		pstmt.close();
		
		// Skip the link insert when the set is empty or holds only the default collection 0;
		// otherwise the statement would end up as "VALUES;" with no tuples.
		if (!dgc.getCollezioniIncluse().isEmpty() && !(dgc.getCollezioniIncluse().size() == 1 && dgc.getCollezioniIncluse().contains(0))) {
			query = "INSERT INTO \"tblCollezioniGruppoCollezioni\" (\"IDGruppoCollezioni\", \"IDScenario\", \"IDCollezione\") VALUES";
			// The multi-row VALUES list gets one tuple per included collection, minus one when
			// collection 0 (the default) is present, since 0 is stored as the IncludeDefault flag
			// rather than as a row. Example: included {0, 4, 7} gives 2 tuples and 6 parameters;
			// the binding loop below skips 0 so indices line up.
			for (int i = 0; i < dgc.getCollezioniIncluse().size() - (isCollezioneDefaultInclusa ? 1 : 0); i++) {
				if (i == 0) {
					query += " (?, ?, ?)";
				} else {
					query += ", (?, ?, ?)";
				}
			}
			query += ";";
			pstmt = con.prepareStatement(query);
			int i = 0;
			// Parameter index is i*3+k, with i counting only non-default collections; e.g. the
			// second bound collection uses indices 4, 5 and 6.
			for (int idColl : dgc.getCollezioniIncluse()) {
				if (idColl != 0) {
					pstmt.setInt(i*3+1, dgc.getIdGruppoCollezioni());
					pstmt.setInt(i*3+2, idScenario);
					pstmt.setInt(i*3+3, idColl);
					i++;
				}
			}
			pstmt.executeUpdate();
			pstmt.close();
		}
		
		if (salvataggioStorico) {
			pstmt = con.prepareStatement("INSERT INTO \"tblGruppoCollezioni_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDGruppoCollezioni\", \"IDScenario\", \"Descrizione\", \"IncludeDefault\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, PGSQL_MAXINT);
			pstmt.setInt(3, dgc.getIdGruppoCollezioni());
			pstmt.setInt(4, idScenario);
			pstmt.setString(5, dgc.getDescrizione());
			pstmt.setBoolean(6, dgc.getCollezioniIncluse().contains(0));
			
			pstmt.executeUpdate();
			pstmt.close();
			
			if (!dgc.getCollezioniIncluse().isEmpty() && !(dgc.getCollezioniIncluse().size() == 1 && dgc.getCollezioniIncluse().contains(0))) {
				query = "INSERT INTO \"tblCollezioniGruppoCollezioni_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDGruppoCollezioni\", \"IDScenario\", \"IDCollezione\") VALUES";
				for (int i = 0; i < dgc.getCollezioniIncluse().size() - (isCollezioneDefaultInclusa ? 1 : 0); i++) {
					if (i == 0) {
						query += " (?, ?, ?, ?, ?)";
					} else {
						query += ", (?, ?, ?, ?, ?)";
					}
				}
				query += ";";
				pstmt = con.prepareStatement(query);
				// Same scheme with five parameters per tuple: the second non-default collection
				// uses indices 6 to 10.
				int i = 0;
				for (int idColl : dgc.getCollezioniIncluse()) {
					if (idColl != 0) {
						pstmt.setInt(i*5+1, idVersione);
						pstmt.setLong(i*5+2, PGSQL_MAXINT);
						pstmt.setInt(i*5+3, dgc.getIdGruppoCollezioni());
						pstmt.setInt(i*5+4, idScenario);
						pstmt.setInt(i*5+5, idColl);
						i++;
					}
				}
				pstmt.executeUpdate();
				pstmt.close();
			}
		}
		dgc.setNonNuovo();
	}

    public void modificaCollezione(DatiCollezione dc, int idVersione) throws SQLException {
        // Every database method requires a transaction in progress: the single permit is held
        // while one is open, so a free permit means none has begun.
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (salvataggioStorico) {
            // 2147483646 marks the still open (current) history row
            stmt.executeUpdate("UPDATE \"tblCollezioni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCollezione\"="+dc.idCollezione+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblCollezioni_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCollezione\", \"IDScenario\", \"Descrizione\", \"Attivo\", \"Tratto\") VALUES (?, ?, ?, ?, ?, ?, ?);");
            pstmt.setInt(1, idVersione);
            pstmt.setLong(2, PGSQL_MAXINT);
            pstmt.setInt(3, dc.idCollezione);
            pstmt.setInt(4, idScenario);
            pstmt.setString(5, dc.descrizione);
            pstmt.setBoolean(6, dc.attivo);
            if (dc.stroke==null) pstmt.setNull(7, Types.CHAR);
            else pstmt.setString(7, dc.stroke);
            pstmt.executeUpdate();
            pstmt.close();
        }
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblCollezioni\" SET \"Descrizione\"=?, \"Attivo\"=?, \"Tratto\"=? WHERE \"IDCollezione\"=?;");
        pstmt.setString(1, dc.descrizione);
        pstmt.setBoolean(2, dc.attivo);
        if (dc.stroke==null) pstmt.setNull(3, Types.CHAR);
        else pstmt.setString(3, dc.stroke);
        pstmt.setInt(4, dc.idCollezione);
        pstmt.executeUpdate();
        pstmt.close();
    }

    public void modificaGruppoCollezioni(DatiGruppoCollezioni dgc, int idVersione) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        String query;
        if (salvataggioStorico) {
            // Same closing step as for collections: the open group row ends at idVersione-1 before
            // the new one opens at idVersione.
            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblGruppoCollezioni_Storico\" SET \"IDVersioneOrarioA\"=? WHERE (\"IDGruppoCollezioni\"=? AND \"IDVersioneOrarioDa\"<? AND \"IDVersioneOrarioA\"=?)");
            pstmt.setInt(1, idVersione-1);
            pstmt.setInt(2, dgc.getIdGruppoCollezioni());
            pstmt.setInt(3, idVersione);
            pstmt.setLong(4, PGSQL_MAXINT);
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = con.prepareStatement("INSERT INTO \"tblGruppoCollezioni_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDGruppoCollezioni\", \"IDScenario\", \"Descrizione\", \"IncludeDefault\") VALUES (?, ?, ?, ?, ?, ?);");
            pstmt.setInt(1, idVersione);
            pstmt.setLong(2, PGSQL_MAXINT);
            pstmt.setInt(3, dgc.getIdGruppoCollezioni());
            pstmt.setInt(4, idScenario);
            pstmt.setString(5, dgc.getDescrizione());
            pstmt.setBoolean(6, dgc.getCollezioniIncluse().contains(0));
            pstmt.executeUpdate();
            pstmt.close();
            // Membership history is closed as a whole and rewritten below, since the current link
            // rows are deleted and reinserted for the group.
            pstmt = con.prepareStatement("UPDATE \"tblCollezioniGruppoCollezioni_Storico\" SET \"IDVersioneOrarioA\"=? WHERE (\"IDGruppoCollezioni\"=? AND \"IDVersioneOrarioDa\"<? AND \"IDVersioneOrarioA\"=?)");
            pstmt.setInt(1, idVersione-1);
            pstmt.setInt(2, dgc.getIdGruppoCollezioni());
            pstmt.setInt(3, idVersione);
            pstmt.setLong(4, PGSQL_MAXINT);
            pstmt.executeUpdate();
            pstmt.close();
            // collection 0 is the default one, stored only as the IncludeDefault flag
            if (!dgc.getCollezioniIncluse().isEmpty() && !(dgc.getCollezioniIncluse().size()==1 && dgc.getCollezioniIncluse().contains(0))) {
                query = "INSERT INTO \"tblCollezioniGruppoCollezioni_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDGruppoCollezioni\", \"IDScenario\", \"IDCollezione\") VALUES";
                // The row count excludes collection 0, so the number of placeholder groups matches
                // the non-zero IDs bound below; e.g. {0, 4, 7} gives two groups and ten
                // parameters.
                for (int i = 0; i < dgc.getCollezioniIncluse().size()-(dgc.getCollezioniIncluse().contains(0)?1:0); i++) {
                    if (i==0) query += " (?, ?, ?, ?, ?)";
                    else query += ", (?, ?, ?, ?, ?)";
                }
                query += ";";
                pstmt = con.prepareStatement(query);
                // i counts only bound rows, not loop iterations, so skipping collection 0 leaves
                // no gap in the parameter indexes.
                int i = 0;
                for (int idColl: dgc.getCollezioniIncluse()) {
                    if (idColl!=0) {
                        pstmt.setInt(i*5+1, idVersione);
                        pstmt.setLong(i*5+2, PGSQL_MAXINT);
                        pstmt.setInt(i*5+3, dgc.getIdGruppoCollezioni());
                        pstmt.setInt(i*5+4, idScenario);
                        pstmt.setInt(i*5+5, idColl);
                        i++;
                    }
                }
                pstmt.executeUpdate();
                pstmt.close();
            }
        }
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblGruppoCollezioni\" SET \"Descrizione\"=?, \"IncludeDefault\"=? WHERE \"IDGruppoCollezioni\"=?;");
        pstmt.setString(1, dgc.getDescrizione());
        boolean isCollezioneDefaultInclusa = dgc.getCollezioniIncluse().contains(0);
        pstmt.setBoolean(2, isCollezioneDefaultInclusa);
        pstmt.setInt(3, dgc.getIdGruppoCollezioni());
        pstmt.executeUpdate();
        pstmt.close();
        // Links are replaced wholesale: delete every link of the group, then insert the current
        // non-zero members.
        pstmt = con.prepareStatement("DELETE FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDGruppoCollezioni\"=?;");
        pstmt.setInt(1, dgc.getIdGruppoCollezioni());
        pstmt.executeUpdate();
        pstmt.close();
        if (!dgc.getCollezioniIncluse().isEmpty() && !(dgc.getCollezioniIncluse().size()==1 && dgc.getCollezioniIncluse().contains(0))) {
            query = "INSERT INTO \"tblCollezioniGruppoCollezioni\" (\"IDGruppoCollezioni\", \"IDScenario\", \"IDCollezione\") VALUES";
            // Same count rule as the history insert: one fewer row when collection 0 is included,
            // since it lives in IncludeDefault.
            for (int i = 0; i < dgc.getCollezioniIncluse().size()-(isCollezioneDefaultInclusa?1:0); i++) {
                if (i==0) query += " (?, ?, ?)";
                else query += ", (?, ?, ?)";
            }
            query += ";";
            pstmt = con.prepareStatement(query);
            int i = 0;
            for (int idColl: dgc.getCollezioniIncluse()) {
                if (idColl!=0) {
                    pstmt.setInt(i*3+1, dgc.getIdGruppoCollezioni());
                    pstmt.setInt(i*3+2, idScenario);
                    pstmt.setInt(i*3+3, idColl);
                    i++;
                }
            }
            pstmt.executeUpdate();
            pstmt.close();
        }
    }

    public void eliminaCollezione(int idCollezione, int idVersione) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        // History is closed even when salvataggioStorico is false, unlike in modificaCollezione.
        stmt.executeUpdate("UPDATE \"tblCollezioni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCollezione\"="+idCollezione+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
        // Links go before the collection row, so no link row is left pointing at a deleted
        // collection.
        stmt.executeUpdate("DELETE FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDCollezione\"="+idCollezione);
        stmt.executeUpdate("DELETE FROM \"tblCollezioni\" WHERE \"IDCollezione\"="+idCollezione);
    }

    public void eliminaGruppoCollezioni(int idGruppoCollezioni, int idVersione) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        stmt.executeUpdate("UPDATE \"tblGruppoCollezioni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDGruppoCollezioni\"="+idGruppoCollezioni+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
        // Both the group history and its membership history are closed at idVersione-1 before the
        // current rows are removed.
        stmt.executeUpdate("UPDATE \"tblCollezioniGruppoCollezioni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDGruppoCollezioni\"="+idGruppoCollezioni+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
        // Links are deleted before the group row for the same reason as when deleting a
        // collection.
        stmt.executeUpdate("DELETE FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDGruppoCollezioni\"="+idGruppoCollezioni);
        stmt.executeUpdate("DELETE FROM \"tblGruppoCollezioni\" WHERE \"IDGruppoCollezioni\"="+idGruppoCollezioni);
    }

    /**
     * Builds one DatiRotabile per stock row of this scenario; a row whose IDParteComposizione is
     * not among the given parts gets a null part.
     */
    public Set<DatiRotabile> leggiRotabili(IPartiComposizione partiComposizioni) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        Map<Integer, IDatiParteComposizione> datiPartiComposizioni = new HashMap<Integer, IDatiParteComposizione>();
        for (IDatiParteComposizione pc: partiComposizioni.getPartiComposizioneOrdinate()) {
            datiPartiComposizioni.put(pc.getID(), pc);
        }
        HashSet<DatiRotabile> ret = new HashSet<DatiRotabile>();
        ResultSet set = stmt.executeQuery("SELECT * FROM \"tblRotabili\" WHERE \"IDScenario\"="+idScenario);
        while (set.next()) {
            DatiRotabile dr = new DatiRotabile(set.getInt("IDRotabile"), set.getString("Descrizione"), datiPartiComposizioni.get(set.getInt("IDParteComposizione")), false);
            ret.add(dr);
        }
        set.close();
        return ret;
    }

    /**
     * Fetches count IDs from the sequence in one go and queues them for getNuovoIDRotabile.
     */
    public void precaricaIDRotabili(int count) throws SQLException {
        idRotabiliPrecaricati.addAll(getValuesFromSequence("tblRotabili_IDRotabile_seq", count));
    }

    /**
     * Preloaded IDs are handed out first, oldest first; once the queue is empty each call asks the
     * sequence for a single value.
     */
    public int getNuovoIDRotabile() throws SQLException {
        if (idRotabiliPrecaricati.size()>0) {
            return idRotabiliPrecaricati.removeFirst();
        }
        return getNextvalFromSequence("tblRotabili_IDRotabile_seq");
    }

    public void aggiungiRotabile(DatiRotabile dr) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        // A rolling stock with no description is not written and stays marked as new.
        if (dr.getDescrizione()==null) return;
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblRotabili\"(\"IDRotabile\", \"IDScenario\", \"Descrizione\", \"IDParteComposizione\") VALUES (?, ?, ?, ?);");
        pstmt.setInt(1, dr.getID());
        pstmt.setInt(2, idScenario);
        pstmt.setString(3, dr.getDescrizione());
        pstmt.setInt(4, dr.getParteComposizione().getID());
        pstmt.executeUpdate();
        pstmt.close();
        // Marked non-new only after the insert succeeded; if it throws, the flag is unchanged.
        dr.setNonNuovo();
    }

    public void modificaRotabile(DatiRotabile dr) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblRotabili\" SET \"Descrizione\"=?, \"IDParteComposizione\"=? WHERE \"IDRotabile\"=?;");
        pstmt.setString(1, dr.getDescrizione());
        pstmt.setInt(2, dr.getParteComposizione().getID());
        pstmt.setInt(3, dr.getID());
        pstmt.executeUpdate();
        pstmt.close();
    }

    public void eliminaRotabile(int idRotabile) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        stmt.executeUpdate("DELETE FROM \"tblRotabili\" WHERE \"IDRotabile\"="+idRotabile);
    }

    public HashMap<Integer, DatiVersioneOrario> leggiVersioniOrario() throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        HashMap<Integer, DatiVersioneOrario> mapDVO = new HashMap<Integer, DatiVersioneOrario>();
        DatiVersioneOrario dvo;
        PreparedStatement pstmt = con.prepareStatement("SELECT \"IDVersioneOrario\", \"Utente\", \"Timestamp\" FROM \"tblVersioniOrario\" WHERE \"IDScenario\"=?;");
        pstmt.setInt(1, idScenario);
        ResultSet set = pstmt.executeQuery();
        while (set.next()) {
            dvo = new DatiVersioneOrario();
            dvo.idVersione = set.getInt(1);
            dvo.utente = set.getString(2);
            Timestamp ts = set.getTimestamp(3);
            // A null Timestamp column would throw here; each version row is expected to carry one.
            dvo.timestamp = new Date(ts.getTime());
            mapDVO.put(dvo.idVersione, dvo);
        }
        set.close();
        pstmt.close();
        return mapDVO;
    }

    /**
     * Reads only the listed versions, and across all scenarios, unlike the public overload
     * filtered by idScenario.
     */
    protected HashMap<Integer, DatiVersioneOrario> leggiVersioniOrario(Set<Integer> versioniIntermedie) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        HashMap<Integer, DatiVersioneOrario> mapDVO = new HashMap<Integer, DatiVersioneOrario>();
        // Without this return an empty set would produce ARRAY[], which the query cannot use as a
        // typed array.
        if (versioniIntermedie.isEmpty()) return mapDVO;
        DatiVersioneOrario dvo;
        // Arrays.toString gives a literal such as [3, 5, 8], which becomes ARRAY[3, 5, 8] in the
        // query.
        String a = Arrays.toString(versioniIntermedie.toArray());
        String query = "SELECT \"IDVersioneOrario\", \"Utente\", \"Timestamp\" FROM \"tblVersioniOrario\" WHERE \"IDVersioneOrario\"=ANY(ARRAY"+a+")";
        ResultSet set = stmt.executeQuery(query);
        while (set.next()) {
            dvo = new DatiVersioneOrario();
            dvo.idVersione = set.getInt(1);
            dvo.utente = set.getString(2);
            Timestamp ts = set.getTimestamp(3);
            dvo.timestamp = new Date(ts.getTime());
            mapDVO.put(dvo.idVersione, dvo);
        }
        set.close();
        return mapDVO;
    }

    /**
     * Returns the known trains that have a row in any of the given versions; IDs not in
     * treniEsistenti are ignored. A null version set yields null and an empty one an empty set.
     */
    protected Set<IDTreno> leggiTreniModificati(Set<IDTreno> treniEsistenti, Set<Integer> versioniIntermedie) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (versioniIntermedie==null) return null;
        if (versioniIntermedie.isEmpty()) return new HashSet<IDTreno>();
        HashMap<Integer, IDTreno> map = new HashMap<Integer, IDTreno>();
        HashSet<IDTreno> ret = new HashSet<IDTreno>();
        for (IDTreno idT: treniEsistenti) {
            map.put(idT.getIDTreno(), idT);
        }
        String a = Arrays.toString(versioniIntermedie.toArray());
        ResultSet res = stmt.executeQuery("SELECT \"IDTreno\" FROM \"tblTreno\" WHERE \"IDVersione\"=ANY(ARRAY"+a+")");
        while (res.next()) {
            IDTreno idT = map.get(res.getInt(1));
            if (idT!=null) ret.add(idT);
        }
        res.close();
        return ret;
    }

    /**
     * Start from all known trains and remove every ID still present in this scenario; what remains
     * has been deleted. Null input yields null.
     */
    protected Set<IDTreno> leggiTreniCancellati(Set<IDTreno> treniEsistenti) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (treniEsistenti==null) return null;
        if (treniEsistenti.isEmpty()) return new HashSet<IDTreno>();
        HashMap<Integer, IDTreno> ret = new HashMap<Integer, IDTreno>();
        for (IDTreno idT: treniEsistenti) {
            ret.put(idT.getIDTreno(), idT);
        }
        ResultSet res = stmt.executeQuery("SELECT \"IDTreno\" FROM \"tblTreno\" WHERE \"IDScenario\"="+idScenario);
        while (res.next()) {
            ret.remove(res.getInt(1));
        }
        res.close();
        return new  HashSet<IDTreno>(ret.values());
    }

    /**
     * Family IDs touched in the given versions, with no filter on known families. Null yields
     * null, empty yields an empty set.
     */
    protected Set<Integer> leggiFamiglieModificate(Set<Integer> versioniIntermedie) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (versioniIntermedie==null) return null;
        Set<Integer> ret = new HashSet<Integer>();
        if (versioniIntermedie.isEmpty()) return ret;
        String a = Arrays.toString(versioniIntermedie.toArray());
        ResultSet res = stmt.executeQuery("SELECT \"IDFamiglia\" FROM \"tblFamigliaTreni\" WHERE \"IDVersione\"=ANY(ARRAY"+a+")");
        while (res.next()) {
            ret.add(res.getInt(1));
        }
        res.close();
        return ret;
    }

    /**
     * Same rule as for trains: known families no longer present in this scenario are the deleted
     * ones.
     */
    protected Set<Integer> leggiFamiglieCancellate(Set<Integer> famiglieEsistenti) throws SQLException {
        if (semaphore.availablePermits()>0) throw new RuntimeException("Devo prima iniziare una transazione!");
        if (famiglieEsistenti==null) return null;
        if (famiglieEsistenti.isEmpty()) return new HashSet<Integer>();
        // A copy, so the caller's set is not changed by the removals below.
        Set<Integer> ret = new HashSet<Integer>(famiglieEsistenti);
        ResultSet res = stmt.executeQuery("SELECT \"IDFamiglia\" FROM \"tblFamigliaTreni\" WHERE \"IDScenario\"="+idScenario);
        while (res.next()) {
            ret.remove(res.getInt(1));
        }
        res.close();
        return ret;
    }

    /**
     * Versions in which the train has a history row, ascending. Runs without the transaction
     * check, and on a database error returns what was read so far, possibly an empty list.
     */
    public LinkedList<Integer> leggiVersioniTreno(IDTreno idTreno) {
        LinkedList<Integer> ret = new LinkedList<Integer>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDVersioneOrarioDa\" FROM \"tblTreno_Storico\" WHERE \"IDTreno\"=? ORDER BY \"IDVersioneOrarioDa\";");
            pstmt.setInt(1, idTreno.getIDTreno());
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                ret.add(res.getInt(1));
            }
            res.close();
            pstmt.close();
        } catch (SQLException e) {
        }
        return ret;
    }

    /**
     * Same as leggiVersioniTreno for a family: ascending start versions, and an empty or partial
     * list on error.
     */
    public LinkedList<Integer> leggiVersioniFamiglia(int idFamiglia) {
        LinkedList<Integer> ret = new LinkedList<Integer>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"IDVersioneOrarioDa\" FROM \"tblFamigliaTreni_Storico\" WHERE \"IDFamiglia\"=? ORDER BY \"IDVersioneOrarioDa\";");
            pstmt.setInt(1, idFamiglia);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                ret.add(res.getInt(1));
            }
            res.close();
            pstmt.close();
        } catch (SQLException e) {
        }
        return ret;
    }

    /** Estrae tutti i dati di tutti i treni singoli dello scenario corrente.
     * Tutti i dati di ranghi, composizioni e rotabili sono previsti in ingresso.
     * @param comp  composizioni disponibili
     * @param r  rotabili disponibili
     * @param ranghi  ranghi disponibili
     * @return mappa dei dati dei treni singoli per ID treno
     * @throws SQLException  In caso di errore
     */
    public HashMap<IDTreno, DatiTrenoSingolo> leggiDatiTreniSingoli(IComposizioni comp, Rotabili r, IRanghi ranghi) throws SQLException{
        // The semaphore has one permit; a free permit means no transaction has been started, so
        // reading is refused until one holds it.
        if(semaphore.availablePermits()>0)
            throw new RuntimeException("Devo prima iniziare una transazione!");

        // The input collections are indexed by ID once, so each result row is resolved with a map
        // lookup instead of a scan.
        Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<>();
        for(IDatiComposizione dc: comp.getComposizioniOrdinatePerSeriale())
            mapComposizioni.put(dc.getID(), dc);
        Map<Integer, IDatiRotabile> mapRotabili = new HashMap<>();
        for(IDatiRotabile dr: r.getRotabiliOrdinati())
            mapRotabili.put(dr.getID(), dr);
        HashMap<Integer, IDatiRango> mapRanghi = new HashMap<>();
        for(IDatiRango dr: ranghi.getRanghiOrdinati())
            mapRanghi.put(dr.getID(), dr);

        /* Cambi composizione */
        HashMap<Integer, List<DatiCambioComposizioneTreno>> mapCambiComposizione = new HashMap<>();
        PreparedStatement pstmt = con.prepareStatement("SELECT \"tblComposizioneTreno\".\"IDTreno\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" FROM \"tblComposizioneTreno\" JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\" = \"tblComposizioneTreno\".\"IDTreno\") WHERE \"IDScenario\"=? ORDER BY \"tblComposizioneTreno\".\"IDTreno\", \"DaPassaggio\";");
        pstmt.setInt(1, idScenario);
        ResultSet res = pstmt.executeQuery();
        while(res.next()){
            int idTreno = res.getInt(1);
            List<DatiCambioComposizioneTreno> ldcc = mapCambiComposizione.get(idTreno);
            if(ldcc==null){
                ldcc = new LinkedList<>();
                mapCambiComposizione.put(idTreno, ldcc);
            }
            // getDouble returns 0 for SQL NULL, so wasNull is checked after each read to keep
            // "missing" apart from a real 0.
            Double pesoTrailer = res.getDouble(5);
            if(res.wasNull()) pesoTrailer = null;
            Double lunghezzaTrailer = res.getDouble(6);
            if(res.wasNull()) lunghezzaTrailer=null;
            Double pesoTotale = res.getDouble(7);
            if(res.wasNull()) pesoTotale=null;
            Double lunghezzaTotale = res.getDouble(8);
            if(res.wasNull()) lunghezzaTotale=null;
            Double velocitaMassima = res.getDouble(9);
            if(res.wasNull()) velocitaMassima=null;
            // Composition and rango are resolved through the maps built from the inputs; an ID
            // that is not among them gives null rather than an error.
            DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(res.getInt(2), null, mapComposizioni.get(res.getInt(3)), null, mapRanghi.get(res.getInt(4)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
            // Rows arrive ordered by DaPassaggio within each treno, so linking the previous
            // element to the new one chains the changes in passaggio order.
            if(!ldcc.isEmpty())
                ldcc.get(ldcc.size()-1).setSuccessivo(dcc);
            ldcc.add(dcc);
        }
        res.close();
        pstmt.close();
        
        /* Rotabili */
        pstmt = con.prepareStatement("SELECT \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\", \"Progressivo\", \"IDRotabile\" FROM \"tblRotabileTreno\" JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\" = \"tblRotabileTreno\".\"IDTreno\") WHERE \"IDScenario\"=? ORDER BY \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\";");
        pstmt.setInt(1, idScenario);
        res = pstmt.executeQuery();
        // A rotabile row is attached to every composition change of its treno with the same
        // DaPassaggio; a row with no matching change is dropped, though it still creates an empty
        // list for its treno.
        while(res.next()){
            int idTreno = res.getInt(1);
            List<DatiCambioComposizioneTreno> ldcc = mapCambiComposizione.get(idTreno);
            // This can add a list for a treno that had no composition rows; that list stays empty
            // and is later handed to the treno as its change list.
            if(ldcc==null){
                ldcc = new LinkedList<>();
                mapCambiComposizione.put(idTreno, ldcc);
            }
            int daPassaggio = res.getInt(2);
            for(DatiCambioComposizioneTreno dcc: ldcc)
                if(dcc.getDaPassaggio()==daPassaggio){
                    IDatiRotabile dr = mapRotabili.get(res.getInt(4));
                    DatiRotabiliTreno drt = new DatiRotabiliTreno(res.getInt(3), dr);
                    dcc.setRotabile(drt);
                }
        }
        res.close();
        pstmt.close();

        /* Infine, dati del treno singolo */
        HashMap<IDTreno, DatiTrenoSingolo> mapDatiTreno = new HashMap<>();
        pstmt = con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\", \"tblTreno\".\"IDVersione\", \"IDCollezione\", \"Nome\", \"Attivo\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"Passaggio\", \"NumeroTreno\", \"Colore\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\" FROM \"tblTrenoSingolo\" JOIN \"tblTreno\" ON(\"tblTrenoSingolo\".\"IDTreno\"=\"tblTreno\".\"IDTreno\" AND \"tblTrenoSingolo\".\"Tipo\"=\"tblTreno\".\"Tipo\") LEFT JOIN \"tblCambioNumero\" ON (\"tblTreno\".\"IDTreno\"=\"tblCambioNumero\".\"IDTreno\") WHERE \"IDScenario\"=? ORDER BY \"IDTreno\",\"Passaggio\";");
        pstmt.setInt(1, idScenario);
        res = pstmt.executeQuery();
        DatiTrenoSingolo dt = null;
        IDTreno idT = null;
        while(res.next()){
            int idTreno = res.getInt("IDTreno");
            // The query is ordered by IDTreno then Passaggio, so all rows of one treno are
            // adjacent; a row with the same ID as the current dt is an extra number change, while
            // a new ID starts a new DatiTrenoSingolo.
            if(dt!=null && dt.idTreno==idTreno){ //Riga successiva dello stesso treno: ulteriore cambio numero
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.idTreno = idT;
                dcn.daPassaggio=res.getInt("Passaggio");
                dcn.numero = res.getString("NumeroTreno");
                dt.cambiNumero.addLast(dcn);
            }else{ //Caso di treno senza cambi numero, oppure primo caso di un treno con cambi numero
                List<DatiCambioComposizioneTreno> ldcc = mapCambiComposizione.get(idTreno);
                // A treno with no composition rows still gets an empty, non-null change list.
                if(ldcc==null)
                    ldcc = new ArrayList<>();
                dt = new DatiTrenoSingolo(ldcc, Collections.EMPTY_LIST);
                dt.idTreno = idTreno;
                // One IDTreno is built per treno and shared by its map key and all its
                // DatiCambioNumero, so they refer to the same object.
                idT = new IDTreno(dt, false);
                dt.idVersione = res.getInt("IDVersione");
                dt.nome = res.getString("Nome");
                if(res.wasNull()) dt.nome=null;
                dt.attivo = res.getBoolean("Attivo");
                dt.idCategoria = res.getInt("IDCategoriaTreno");
                dt.idGestore = res.getInt("IDGestore"); if(res.wasNull()) dt.idGestore=null;
                dt.bufferPrima = res.getInt("BufferPrima"); if(res.wasNull()) dt.bufferPrima=null;
                // A missing collection is stored as 0, not null, unlike idGestore and bufferPrima.
                dt.idCollezione = res.getInt("IDCollezione"); if(res.wasNull()) dt.idCollezione=0;
                dt.utenteBlocco = res.getString("UtenteBlocco"); if(res.wasNull()) dt.utenteBlocco=null;
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.idTreno = idT;
                dcn.daPassaggio=res.getInt("Passaggio");
                dcn.numero = res.getString("NumeroTreno");
                // Treni without any number change still yield one row through the LEFT JOIN, with
                // Passaggio read as 0 from the NULL column; this replaces it with a first entry
                // from passaggio 1 with an empty number, so cambiNumero is never empty.
                if(dcn.daPassaggio<=0){ //Nel DB i treni senza cambi numero non hanno la prima entry
                    dcn.daPassaggio = 1;
                    dcn.numero = "";
                }
                dt.cambiNumero.addLast(dcn);
                String colStr = res.getString("Colore");
                Color c=null;
                // A NULL colour gives a null Color; only a non-NULL string is converted.
                if(res.wasNull())
                    c=null;
                else{
                    c=DatiCategoriaTreno.daStringaAColore(colStr);
                }
                dt.setColor(c);
                dt.setDatiCalcoloTDP(res.getString("DatiCalcoloTDP"));
                dt.setAllungamentiCalcolati(res.getBoolean("AllungamentiCalcolati"));
                // The RTC time and folder are set only when both columns are non-NULL; otherwise
                // neither is set.
                Long rtcTime = res.getLong("RTCTime");
                if(!res.wasNull()){
                    String rtcFolder = res.getString("RTCFolder");
                    if(!res.wasNull())
                        dt.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
                }
                // Only the first row of each treno is put in the map; later rows change the same
                // dt in place.
                mapDatiTreno.put(idT, dt);
            }
        }
        res.close();
        pstmt.close();
        
        return mapDatiTreno;
    }

    protected DatiTrenoSingolo leggiDatiTrenoSingolo(int idTreno, IComposizioni comp, Rotabili r, IRanghi ranghi) throws SQLException{
        // Same guard as the scenario-wide read: the method runs only while the single semaphore
        // permit is taken.
        if(semaphore.availablePermits()>0)
            throw new RuntimeException("Devo prima iniziare una transazione!");

        Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<>();
        for(IDatiComposizione dc: comp.getComposizioniOrdinatePerSeriale())
            mapComposizioni.put(dc.getID(), dc);
        Map<Integer, IDatiRotabile> mapRotabili = new HashMap<>();
        for(IDatiRotabile dr: r.getRotabiliOrdinati())
            mapRotabili.put(dr.getID(), dr);
        HashMap<Integer, IDatiRango> mapRanghi = new HashMap<>();
        for(IDatiRango dr: ranghi.getRanghiOrdinati())
            mapRanghi.put(dr.getID(), dr);

        DatiTrenoSingolo dt = null;
        List<DatiCambioComposizioneTreno> ldcc = new LinkedList<>();
        PreparedStatement pstmt = con.prepareStatement("SELECT \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=? ORDER BY \"DaPassaggio\";");
        pstmt.setInt(1,idTreno);
        ResultSet res = pstmt.executeQuery();
        while(res.next()){
            Double pesoTrailer = res.getDouble(4);
            if(res.wasNull()) pesoTrailer = null;
            Double lunghezzaTrailer = res.getDouble(5);
            if(res.wasNull()) lunghezzaTrailer=null;
            Double pesoTotale = res.getDouble(6);
            if(res.wasNull()) pesoTotale=null;
            Double lunghezzaTotale = res.getDouble(7);
            if(res.wasNull()) lunghezzaTotale=null;
            Double velocitaMassima = res.getDouble(8);
            if(res.wasNull()) velocitaMassima=null;
            DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(res.getInt(1), null, mapComposizioni.get(res.getInt(2)), null, mapRanghi.get(res.getInt(3)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
            // Rows are ordered by DaPassaggio, so each new change becomes the successor of the one
            // read just before it.
            if(!ldcc.isEmpty())
                ldcc.get(ldcc.size()-1).setSuccessivo(dcc);
            ldcc.add(dcc);
        }
        res.close();
        pstmt.close();
        
        /* Rotabili */
        pstmt = con.prepareStatement("SELECT \"DaPassaggio\", \"Progressivo\", \"IDRotabile\" FROM \"tblRotabileTreno\" JOIN \"tblTreno\" ON (\"tblTreno\".\"IDTreno\" = \"tblRotabileTreno\".\"IDTreno\") WHERE \"tblRotabileTreno\".\"IDTreno\"=? ORDER BY \"tblRotabileTreno\".\"IDTreno\", \"DaPassaggio\";");
        pstmt.setInt(1, idTreno);
        res = pstmt.executeQuery();
        while(res.next()){
            int daPassaggio = res.getInt(1);
            for(DatiCambioComposizioneTreno dcc: ldcc)
                if(dcc.getDaPassaggio()==daPassaggio){
                    IDatiRotabile dr = mapRotabili.get(res.getInt(3));
                    DatiRotabiliTreno dvr = new DatiRotabiliTreno(res.getInt(2), dr);
                    dcc.setRotabile(dvr);
                }
        }
        res.close();
        pstmt.close();

        /* Infine, dati del treno singolo */
        pstmt = con.prepareStatement("SELECT \"tblTreno\".\"IDTreno\", \"tblTreno\".\"IDVersione\", \"IDCollezione\", \"Nome\", \"Attivo\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"Passaggio\", \"NumeroTreno\", \"Colore\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\" FROM \"tblTrenoSingolo\" JOIN \"tblTreno\" ON(\"tblTrenoSingolo\".\"IDTreno\"=\"tblTreno\".\"IDTreno\" AND \"tblTrenoSingolo\".\"Tipo\"=\"tblTreno\".\"Tipo\") LEFT JOIN \"tblCambioNumero\" ON (\"tblTreno\".\"IDTreno\"=\"tblCambioNumero\".\"IDTreno\") WHERE \"tblTreno\".\"IDTreno\"=? ORDER BY \"tblTreno\".\"IDTreno\",\"Passaggio\";");
        pstmt.setInt(1,idTreno);
        res = pstmt.executeQuery();
        // The IDTreno is built from the plain number here, not from dt, since dt does not yet
        // exist when it is made.
        IDTreno idT = new IDTreno(idTreno);
        while(res.next()){
            // Every row here belongs to the single requested treno, so any row after the first is
            // a further number change, in Passaggio order.
            if(dt!=null){ //Riga successiva dello stesso treno: ulteriore cambio numero
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.idTreno = idT;
                dcn.daPassaggio=res.getInt("Passaggio");
                dcn.numero = res.getString("NumeroTreno");
                dt.cambiNumero.addLast(dcn);
            } else{ //Caso di treno senza cambi numero, oppure primo caso di un treno con cambi numero
                dt = new DatiTrenoSingolo(ldcc, Collections.EMPTY_LIST);
                dt.idTreno = idTreno;
                dt.idVersione = res.getInt("IDVersione");
                dt.nome = res.getString("Nome");
                if(res.wasNull()) dt.nome=null;
                dt.attivo = res.getBoolean("Attivo");
                dt.idCategoria = res.getInt("IDCategoriaTreno");
                dt.idGestore = res.getInt("IDGestore"); if(res.wasNull()) dt.idGestore=null;
                dt.bufferPrima = res.getInt("BufferPrima"); if(res.wasNull()) dt.bufferPrima=null;
                dt.idCollezione = res.getInt("IDCollezione"); if(res.wasNull()) dt.idCollezione=0;
                dt.utenteBlocco = res.getString("UtenteBlocco"); if(res.wasNull()) dt.utenteBlocco=null;
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.idTreno = idT;
                dcn.daPassaggio=res.getInt("Passaggio");
                dcn.numero = res.getString("NumeroTreno");
                if(dcn.daPassaggio<=0){ //Nel DB i treni senza cambi numero non hanno la prima entry
                    dcn.daPassaggio = 1;
                    dcn.numero = "";
                }
                dt.cambiNumero.addLast(dcn);
                String colStr = res.getString("Colore");
                Color c=null;
                if(res.wasNull())
                    c=null;
                else{
                    c=DatiCategoriaTreno.daStringaAColore(colStr);
                }
                dt.setColor(c);
                dt.setDatiCalcoloTDP(res.getString("DatiCalcoloTDP"));
                dt.setAllungamentiCalcolati(res.getBoolean("AllungamentiCalcolati"));
                Long rtcTime = res.getLong("RTCTime");
                if(!res.wasNull()){
                    String rtcFolder = res.getString("RTCFolder");
                    if(!res.wasNull())
                        dt.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
                }
            }
        }
        res.close();
        pstmt.close();
        
        // Returns null when the treno has no row in tblTrenoSingolo joined with tblTreno.
        return dt;
    }

    /**
     * The sequence name is put into the SQL text inside quotes, so it must be a fixed name from
     * this class.
     */
    private int getNextvalFromSequence(String seq) throws SQLException {
        try (ResultSet resultSet = stmt.executeQuery("SELECT nextval('public.\"" + seq + "\"')")) {
            if (resultSet.next()) {
                return resultSet.getInt(1);
            } else {
                throw new SQLException("nextval didn't return any value");
            }
        }
    }

    /**
     * Draws count values in one round trip; e.g. count 3 gives three consecutive nextval results.
     * With count 0 or less, generate_series yields no rows and the list is empty.
     */
    private List<Integer> getValuesFromSequence(String seq, int count) throws SQLException {
        try (ResultSet resultSet = stmt.executeQuery("SELECT nextval('public.\"" + seq + "\"') from generate_series(1," + count + ");")) {
            List<Integer> values = new ArrayList<>(count);
            while (resultSet.next()) {
                values.add(resultSet.getInt(1));
            }
            return values;
        }
    }

    /** Riserva count nuovi ID treno dalla sequenza del database e li tiene da parte
     * per le successive chiamate a getNuovoIDTreno.
     * @param count  Numero che indica quanti ID vengono riservati
     * @throws java.sql.SQLException  In caso di errore
     */
    public void precaricaIDTreni(int count) throws SQLException{
        // Reserved IDs are appended, so a second call adds to any that are left instead of
        // replacing them.
        idTreniPrecaricati.addAll(getValuesFromSequence("tblTreno_IDTreno_seq", count));
    }

    public int getNuovoIDTreno() throws SQLException{
        // Reserved IDs are used first, in the order they were drawn; the sequence is queried only
        // once they run out.
        if(idTreniPrecaricati.size()>0)
            return idTreniPrecaricati.removeFirst();
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblTreno_IDTreno_seq\"')");
        // This does not check the result of next(), unlike getNextvalFromSequence.
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }
	
	// FUNZIONI PER TRENO SINGOLO

	public void aggiungiTrenoSingolo(IDTreno idTreno, int idVersione, DatiTrenoSingolo dt) throws SQLException
	{
		// The semaphore has one permit, held while a transaction is open; a free permit means no
		// transaction was started, so nothing is written.
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblTreno\"(\"IDTreno\", \"IDVersione\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		pstmt.setInt(2, idVersione);
		pstmt.setInt(3, idScenario);
		pstmt.setString(4, "S");
		// An idCollezione of 0 is stored as NULL, so 0 cannot be saved as a real collection id.
		if (dt.idCollezione==0)
			pstmt.setNull(5, Types.INTEGER);
		else
			pstmt.setInt(5, dt.idCollezione);
		if (dt.nome==null)
			pstmt.setNull(6, Types.VARCHAR);
		else
			pstmt.setString(6, dt.nome);
		pstmt.setBoolean(7, dt.attivo);
		if (dt.getColor(false)==null)
			pstmt.setNull(8, Types.VARCHAR);
		else
			pstmt.setString(8, DatiCategoriaTreno.daColoreAStringa(dt.getColor(false)));
		
		pstmt.executeUpdate();
		pstmt.close();
		// Set only after the tblTreno row has been written; if this insert throws, the train stays
		// marked as new.
		idTreno.setNonNuovo();
	
		// Salvo i dati specifici del treno singolo
		
		pstmt=con.prepareStatement("INSERT INTO \"tblTrenoSingolo\"(\"IDTreno\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		// Uses dt.idTreno, whereas tblTreno above used idTreno.getIDTreno(); both must hold the
		// same id or the two rows will not match.
		pstmt.setInt(1, dt.idTreno);
		pstmt.setInt(2, dt.idCategoria);
		if (dt.idGestore==null)
			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3, dt.idGestore);
		if (dt.bufferPrima==null)
			pstmt.setNull(4, Types.INTEGER);
		else
			pstmt.setInt(4, dt.bufferPrima);
		if (dt.utenteBlocco==null)
			pstmt.setNull(5, Types.VARCHAR);
		else
			pstmt.setString(5, dt.utenteBlocco);
		// The RTC time and folder are written or nulled together, and the time decides which; a
		// folder without a time is saved as NULL.
		if (dt.getRTCCalculationTime()!=null)
		{
			pstmt.setLong(6, dt.getRTCCalculationTime());
			pstmt.setString(7, dt.getRTCCalculationFolder());
		}
		else
		{
			pstmt.setNull(6, Types.BIGINT);
			pstmt.setNull(7, Types.VARCHAR);
		}
		if (dt.getDatiCalcoloTDP()==null)
			pstmt.setNull(8, Types.VARCHAR);
		else
			pstmt.setString(8, dt.getDatiCalcoloTDP());
		pstmt.setBoolean(9, dt.isAllungamentiCalcolati());
		
		pstmt.executeUpdate();
		pstmt.close();
		
		// Se richiesto, duplico le informazioni salvate anche nella versione storica
		if (salvataggioStorico)
		{
			pstmt=con.prepareStatement("INSERT INTO \"tblTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			// Integer.MAX_VALUE-1 marks a history row as still valid; the close-out UPDATEs look
			// for exactly this value, so changing it here means changing it in every UPDATE too.
			pstmt.setLong(2, Integer.MAX_VALUE-1);
			pstmt.setInt(3, dt.idTreno);
			pstmt.setInt(4, idScenario);
			pstmt.setString(5, "S");
			if (dt.idCollezione==0)
				pstmt.setNull(6, Types.INTEGER);
			else
				pstmt.setInt(6, dt.idCollezione);
			// Here nome goes through setString even when null, while the insert into tblTreno sets
			// NULL explicitly.
			pstmt.setString(7, dt.nome);
			pstmt.setBoolean(8, dt.attivo);
			if (dt.getColor(false)==null)
				pstmt.setNull(9, Types.VARCHAR);
			else
				pstmt.setString(9, DatiCategoriaTreno.daColoreAStringa(dt.getColor(false)));
		
			pstmt.executeUpdate();
			pstmt.close();
			
			pstmt=con.prepareStatement("INSERT INTO \"tblTrenoSingolo_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, Integer.MAX_VALUE-1);
			pstmt.setInt(3, dt.idTreno);
			pstmt.setInt(4, dt.idCategoria);
			if (dt.idGestore==null)
				pstmt.setNull(5, Types.INTEGER);
			else
				pstmt.setInt(5, dt.idGestore);
			if (dt.bufferPrima==null)
				pstmt.setNull(6, Types.INTEGER);
			else
				pstmt.setInt(6, dt.bufferPrima);
			if (dt.utenteBlocco==null)
				pstmt.setNull(7, Types.VARCHAR);
			else
				pstmt.setString(7, dt.utenteBlocco);
			if (dt.getRTCCalculationTime()!=null)
			{
				pstmt.setLong(8, dt.getRTCCalculationTime());
				pstmt.setString(9, dt.getRTCCalculationFolder());
			}
			else
			{
				pstmt.setNull(8, Types.BIGINT);
				pstmt.setNull(9, Types.VARCHAR);
			}
			if (dt.getDatiCalcoloTDP()==null)
				pstmt.setNull(10, Types.VARCHAR);
			else
				pstmt.setString(10, dt.getDatiCalcoloTDP());
			pstmt.setBoolean(11, dt.isAllungamentiCalcolati());

			pstmt.executeUpdate();
			pstmt.close();
		}
	}
	
	// i nuovi dati sono già dentro a DatiTreno in memoria
	public void modificaDatiTrenoSingolo(IDTreno idTreno, int idVersione, DatiTrenoSingolo dt) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
	    // Mette data di validità massima all'ultimo record di questo treno nello storico
		if (salvataggioStorico)
		{
			// Closes the open history row before a new one is added: rows still valid carry
			// Integer.MAX_VALUE-1 as their end version, and they now end at idVersione-1. Example:
			// a row from 3 to 2147483646, saved again at version 7, becomes 3..6, and the insert
			// below adds 7..2147483646.
			stmt.executeUpdate("UPDATE \"tblTreno_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + (Integer.MAX_VALUE-1) + ")");
			
			// Inserisce una nuova riga nello storico con l'attuale versione fino a "infinito"
			PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, Integer.MAX_VALUE-1);
			pstmt.setInt(3, idTreno.getIDTreno());
			pstmt.setInt(4, idScenario);
			pstmt.setString(5, "S");
			if (dt.idCollezione==0)
				pstmt.setNull(6, Types.INTEGER);
			else
				pstmt.setInt(6, dt.idCollezione);
			pstmt.setString(7, dt.nome);
			pstmt.setBoolean(8, dt.attivo);
			if (dt.getColor(false)==null)
				pstmt.setNull(9, Types.VARCHAR);
			else
				pstmt.setString(9, DatiCategoriaTreno.daColoreAStringa(dt.getColor(false)));
			pstmt.executeUpdate();
			pstmt.close();
			
			// Same close-out as for tblTreno_Storico, on the single-train history; the two tables
			// are closed at the same version so their ranges stay aligned.
			stmt.executeUpdate("UPDATE \"tblTrenoSingolo_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + (Integer.MAX_VALUE-1) + ")");
			
			pstmt=con.prepareStatement("INSERT INTO \"tblTrenoSingolo_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"UtenteBlocco\", \"RTCTime\", \"RTCFolder\", \"DatiCalcoloTDP\", \"AllungamentiCalcolati\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, Integer.MAX_VALUE-1);
			pstmt.setInt(3, idTreno.getIDTreno());
			pstmt.setInt(4, dt.idCategoria);
			if (dt.idGestore==null)
				pstmt.setNull(5, Types.INTEGER);
			else
				pstmt.setInt(5, dt.idGestore);
			if (dt.bufferPrima==null)
				pstmt.setNull(6, Types.INTEGER);
			else
				pstmt.setInt(6, dt.bufferPrima);
			if (dt.utenteBlocco==null)
				pstmt.setNull(7, Types.VARCHAR);
			else
				pstmt.setString(7, dt.utenteBlocco);
			if (dt.getRTCCalculationTime()!=null)
			{
				pstmt.setLong(8, dt.getRTCCalculationTime());
				pstmt.setString(9, dt.getRTCCalculationFolder());
			}
			else
			{
				pstmt.setNull(8, Types.BIGINT);
				pstmt.setNull(9, Types.VARCHAR);
			}
			if (dt.getDatiCalcoloTDP()==null)
				pstmt.setNull(10, Types.VARCHAR);
			else
				pstmt.setString(10, dt.getDatiCalcoloTDP());
			pstmt.setBoolean(11, dt.isAllungamentiCalcolati());
			pstmt.executeUpdate();
			pstmt.close();
		}
		
		// Salva i cambiamenti nella tabella treni
		PreparedStatement pstmt=con.prepareStatement("UPDATE \"tblTreno\" SET \"IDVersione\"=?, \"Tipo\"=?, \"IDCollezione\"=?, \"Nome\"=?, \"Attivo\"=?, \"Colore\"=? WHERE \"IDTreno\"=?;");
		pstmt.setInt(1, idVersione);
		pstmt.setString(2, "S");
		if (dt.idCollezione==0)
			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3, dt.idCollezione);
		pstmt.setString(4, dt.nome);
		pstmt.setBoolean(5, dt.attivo);
		if (dt.getColor(false)==null)
			pstmt.setNull(6, Types.VARCHAR);
		else
			pstmt.setString(6, DatiCategoriaTreno.daColoreAStringa(dt.getColor(false)));
		pstmt.setInt(7, idTreno.getIDTreno());
		pstmt.executeUpdate();
		pstmt.close();
		
		// Salva i cambiamenti nella tabella treni singoli
		pstmt=con.prepareStatement("UPDATE \"tblTrenoSingolo\" SET \"IDCategoriaTreno\"=?, \"IDGestore\"=?, \"BufferPrima\"=?, \"UtenteBlocco\"=?, \"RTCTime\"=?, \"RTCFolder\"=?, \"DatiCalcoloTDP\"=?, \"AllungamentiCalcolati\"=? WHERE \"IDTreno\"=?;");
		pstmt.setInt(1, dt.idCategoria);
		if (dt.idGestore==null)
			pstmt.setNull(2, Types.INTEGER);
		else
			pstmt.setInt(2, dt.idGestore);
		if (dt.bufferPrima==null)
			pstmt.setNull(3, Types.INTEGER);
		else
			pstmt.setInt(3, dt.bufferPrima);
		if (dt.utenteBlocco==null)
			pstmt.setNull(4, Types.VARCHAR);
		else
			pstmt.setString(4, dt.utenteBlocco);
		if (dt.getRTCCalculationTime()!=null)
		{
			pstmt.setLong(5, dt.getRTCCalculationTime());
			pstmt.setString(6, dt.getRTCCalculationFolder());
		}
		else
		{
			pstmt.setNull(5, Types.BIGINT);
			pstmt.setNull(6, Types.VARCHAR);
		}
		if (dt.getDatiCalcoloTDP()==null)
			pstmt.setNull(7, Types.VARCHAR);
		else
			pstmt.setString(7, dt.getDatiCalcoloTDP());
		pstmt.setBoolean(8, dt.isAllungamentiCalcolati());
		pstmt.setInt(9, idTreno.getIDTreno());
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * Replaces the full list of number changes for the train: history rows are closed and written
	 * again, then the current rows are deleted and inserted again. An empty list closes the
	 * history and leaves the train with no number changes.
	 */
	public void scriviCambiNumero(IDTreno idTreno, LinkedList<DatiCambioNumero> ldcn, int idVersione) throws SQLException
	{
		if (semaphore.availablePermits()>0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		
		// Mette data di validità massima all'ultimo record di ogni cambio di numero di questo numero di treno
		if (salvataggioStorico)
		{
			// Closes every open number-change row of this train at once, because the whole list is
			// written again below.
			stmt.executeUpdate("UPDATE \"tblCambioNumero_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + (Integer.MAX_VALUE-1) + ")");
			
			// Inserisce le nuove righe nello storico
			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblCambioNumero_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"NumeroTreno\") VALUES (?, ?, ?, ?, ?);");
			// The parameters that stay the same are set once outside the loop; only passage and
			// number change on each row.
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, Integer.MAX_VALUE-1);
			pstmtStorico.setInt(3, idTreno.getIDTreno());
			for (DatiCambioNumero dcn: ldcn)
			{
				pstmtStorico.setInt(4, dcn.daPassaggio);
				pstmtStorico.setString(5, dcn.numero);
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
		
		// Cancella tutti i dati vecchi dalla tabella dei cambi numero
		stmt.executeUpdate("DELETE FROM \"tblCambioNumero\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		
		// Inserisce i nuovi dati
		PreparedStatement pstmt=con.prepareStatement("INSERT INTO \"tblCambioNumero\"(\"IDTreno\", \"Passaggio\", \"NumeroTreno\") VALUES (?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		for (DatiCambioNumero dcn: ldcn)
		{
			// Points each change back at its train, so the objects in the list are changed in
			// memory as well as saved.
			dcn.idTreno=idTreno;
			pstmt.setInt(2, dcn.daPassaggio);
			pstmt.setString(3, dcn.numero);
			pstmt.executeUpdate();
		}
		pstmt.close();
	}
	
	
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

	/*
	 * procedura per il salvataggio nel database di un nuovo treno o di uno vecchio
	 */
	public void scriviTrenoFamiglia(IDTreno idTreno, int idFamiglia, int idVersione, DatiTrenoFamiglia dtf) throws SQLException {
		PreparedStatement pstmt;
		
		// A permit still available means no transaction has been started, so writing outside one
		// is refused here; a held permit is the sign that a transaction is open.
		if(semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		if(idTreno.isNuovo()) {
			// stabilisco di default il tipo G e l'IDScenario
			pstmt = con.prepareStatement("INSERT INTO \"tblTreno\"(\"IDTreno\", \"IDVersione\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
			
			pstmt.setInt(1, idTreno.getIDTreno());
			pstmt.setInt(2, idVersione);
			pstmt.setInt(3, idScenario);
			pstmt.setString(4, "G");
			// A collection id of 0 is written as SQL NULL, and reading a NULL IDCollezione gives 0
			// again, so 0 means "no collection" in both directions.
			if(dtf.idCollezione == 0) {
				pstmt.setNull(5, Types.INTEGER);
			} else {
				pstmt.setInt(5, dtf.idCollezione);
			}
			pstmt.setString(6, dtf.nome);
			pstmt.setBoolean(7, dtf.attivo);
			// A missing colour is stored as NULL rather than as a converted string.
			if(dtf.getColor(false) == null) {
				pstmt.setNull(8, Types.VARCHAR);
			} else {
				pstmt.setString(8, DatiCategoriaTreno.daColoreAStringa(dtf.getColor(false)));
			}
	
			pstmt.executeUpdate();
			pstmt.close();
			
			// The flag is cleared right after the tblTreno row exists. A later call for the same
			// train then takes the update branch instead of inserting a duplicate key.
			idTreno.setNonNuovo();
			
			pstmt = con.prepareStatement("INSERT INTO \"tblTrenoFamiglia\"(\"IDTreno\", \"IDFamiglia\", \"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\", \"Numero\") VALUES (?, ?, ?, ?, ?, ?, ?);");
			
			pstmt.setInt(1, dtf.idTreno);
			pstmt.setInt(2, idFamiglia);
			if(dtf.progressivaTrenoFamiglia == null) {
				pstmt.setNull(3, Types.INTEGER);
			} else {
				pstmt.setInt(3, dtf.progressivaTrenoFamiglia);
			}
			if(dtf.progressivaTrenoFamigliaSimmetrico == null) {
				pstmt.setNull(4, Types.INTEGER);
			} else {
				pstmt.setInt(4, dtf.progressivaTrenoFamigliaSimmetrico);
			}
			pstmt.setInt(5, dtf.daPassaggioFamiglia);
			pstmt.setInt(6, dtf.aPassaggioFamiglia);
			if(dtf.numeroTreno == null) {
				pstmt.setNull(7, Types.VARCHAR);
			} else {
				pstmt.setString(7, dtf.numeroTreno);
			}
	
			pstmt.executeUpdate();
			pstmt.close();
			
			if(salvataggioStorico) {
				pstmt = con.prepareStatement("INSERT INTO \"tblTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
				pstmt.setInt(1, idVersione);
				// 2147483646 marks a history row as still open. Closing a version later finds the
				// open row by this exact value, so every insert into the history tables must use
				// the same number.
				pstmt.setLong(2, PGSQL_MAXINT);
				pstmt.setInt(3, dtf.idTreno);
				pstmt.setInt(4, idScenario);
				pstmt.setString(5, "G");
				if(dtf.idCollezione == 0) {
					pstmt.setNull(6, Types.INTEGER);
				} else {
					pstmt.setInt(6, dtf.idCollezione);
				}
				pstmt.setString(7, dtf.nome);
				pstmt.setBoolean(8, dtf.attivo);
				if(dtf.getColor(false) == null) {
					pstmt.setNull(9, Types.VARCHAR);
				} else {
					pstmt.setString(9, DatiCategoriaTreno.daColoreAStringa(dtf.getColor(false)));
				}
		
				pstmt.executeUpdate();
				pstmt.close();
				
				pstmt = con.prepareStatement("INSERT INTO \"tblTrenoFamiglia_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDFamiglia\", \"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\", \"Numero\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
				
				pstmt.setInt(1, idVersione);
				pstmt.setLong(2, PGSQL_MAXINT);
				pstmt.setInt(3, dtf.idTreno);
				pstmt.setInt(4, idFamiglia);
				if(dtf.progressivaTrenoFamiglia == null) {
					pstmt.setNull(5, Types.INTEGER);
				} else {
					pstmt.setInt(5, dtf.progressivaTrenoFamiglia);
				}
				if(dtf.progressivaTrenoFamigliaSimmetrico == null) {
					pstmt.setNull(6, Types.INTEGER);
				} else {
					pstmt.setInt(6, dtf.progressivaTrenoFamigliaSimmetrico);
				}
				pstmt.setInt(7, dtf.daPassaggioFamiglia);
				pstmt.setInt(8, dtf.aPassaggioFamiglia);
				if(dtf.numeroTreno == null) {
					pstmt.setNull(9, Types.VARCHAR);
				} else {
					pstmt.setString(9, dtf.numeroTreno);
				}
		
				pstmt.executeUpdate();
				pstmt.close();
			}
		} else {
			// se il treno viene modificato, faccio le operazioni necessarie per la conservazione delle versioni
			if(salvataggioStorico) {
				// concludo la vecchia versione
				stmt.executeUpdate("UPDATE \"tblTreno_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDTreno\"=" + dtf.idTreno + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
	
				// aggiungo la nuova versione
				pstmt = con.prepareStatement("INSERT INTO \"tblTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDScenario\", \"Tipo\", \"IDCollezione\", \"Nome\", \"Attivo\", \"Colore\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
				pstmt.setInt(1, idVersione);
				pstmt.setLong(2, PGSQL_MAXINT);
				pstmt.setInt(3, dtf.idTreno);
				pstmt.setInt(4, idScenario);
				pstmt.setString(5, "G");
				if(dtf.idCollezione == 0) {
					pstmt.setNull(6, Types.INTEGER);
				} else {
					pstmt.setInt(6, dtf.idCollezione);
				}
				pstmt.setString(7, dtf.nome);
				pstmt.setBoolean(8, dtf.attivo);
				if(dtf.getColor(false) == null) {
					pstmt.setNull(9, Types.VARCHAR);
				} else {
					pstmt.setString(9, DatiCategoriaTreno.daColoreAStringa(dtf.getColor(false)));
				}
		
				pstmt.executeUpdate();
				pstmt.close();
	
				// concludo la vecchia versione
				stmt.executeUpdate("UPDATE \"tblTrenoFamiglia_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDTreno\"=" + dtf.idTreno + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
	
				// aggiungo la nuova versione
				pstmt = con.prepareStatement("INSERT INTO \"tblTrenoFamiglia_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"IDFamiglia\", \"ProgressivaTrenoFamiglia\", \"ProgressivaTrenoFamigliaSimmetrico\", \"DaPassaggioFamiglia\", \"APassaggioFamiglia\", \"Numero\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
				
				pstmt.setInt(1, idVersione);
				pstmt.setLong(2, PGSQL_MAXINT);
				pstmt.setInt(3, dtf.idTreno);
				pstmt.setInt(4, idFamiglia);
				if(dtf.progressivaTrenoFamiglia == null) {
					pstmt.setNull(5, Types.INTEGER);
				} else {
					pstmt.setInt(5, dtf.progressivaTrenoFamiglia);
				}
				if(dtf.progressivaTrenoFamigliaSimmetrico == null) {
					pstmt.setNull(6, Types.INTEGER);
				} else {
					pstmt.setInt(6, dtf.progressivaTrenoFamigliaSimmetrico);
				}
				pstmt.setInt(7, dtf.daPassaggioFamiglia);
				pstmt.setInt(8, dtf.aPassaggioFamiglia);
				if(dtf.numeroTreno == null) {
					pstmt.setNull(9, Types.VARCHAR);
				} else {
					pstmt.setString(9, dtf.numeroTreno);
				}
		
				pstmt.executeUpdate();
				pstmt.close();
			}
			
			// Only the current rows are overwritten here. Earlier states survive only in the
			// history tables, and only when salvataggioStorico is set.
			pstmt = con.prepareStatement("UPDATE \"tblTreno\" SET \"IDVersione\"=?, \"Tipo\"=?, \"IDCollezione\"=?, \"Nome\"=?, \"Attivo\"=?, \"Colore\"=? WHERE \"IDTreno\"=?;");
	
			pstmt.setInt(1, idVersione);
			pstmt.setString(2, "G");
			if(dtf.idCollezione == 0) {
				pstmt.setNull(3, Types.INTEGER);
			} else {
				pstmt.setInt(3, dtf.idCollezione);
			}
			pstmt.setString(4, dtf.nome);
			pstmt.setBoolean(5, dtf.attivo);
			if(dtf.getColor(false) == null) {
				pstmt.setNull(6, Types.VARCHAR);
			} else {
				pstmt.setString(6, DatiCategoriaTreno.daColoreAStringa(dtf.getColor(false)));
			}
			pstmt.setInt(7, dtf.idTreno);
			
			pstmt.executeUpdate();
			pstmt.close();
			
			// IDFamiglia is not part of this update, so an existing train keeps its family even if
			// a different idFamiglia is passed.
			pstmt = con.prepareStatement("UPDATE \"tblTrenoFamiglia\" SET \"ProgressivaTrenoFamiglia\"=?, \"ProgressivaTrenoFamigliaSimmetrico\"=?, \"DaPassaggioFamiglia\"=?, \"APassaggioFamiglia\"=?, \"Numero\"=? WHERE \"IDTreno\"=?;");
	
			if(dtf.progressivaTrenoFamiglia == null) {
				pstmt.setNull(1, Types.INTEGER);
			} else {
				pstmt.setInt(1, dtf.progressivaTrenoFamiglia);
			}
			if(dtf.progressivaTrenoFamigliaSimmetrico == null) {
				pstmt.setNull(2, Types.INTEGER);
			} else {
				pstmt.setInt(2, dtf.progressivaTrenoFamigliaSimmetrico);
			}
			pstmt.setInt(3, dtf.daPassaggioFamiglia);
			pstmt.setInt(4, dtf.aPassaggioFamiglia);
			if(dtf.numeroTreno == null) {
				pstmt.setNull(5, Types.VARCHAR);
			} else {
				pstmt.setString(5, dtf.numeroTreno);
			}
			pstmt.setInt(6, dtf.idTreno);
			
			pstmt.executeUpdate();
			pstmt.close();
		}
	}


	/*
	 * caricamento di TUTTI i dati riguardanti le famiglie dello scenario
	 */
	public HashMap<Integer, DatiFamigliaTreni> leggiDatiFamiglie(InterfacciaOrarioImpl io) throws SQLException {
		PreparedStatement pstmt;
		ResultSet res;
		
		if(semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<Integer, IDatiComposizione>();
		for(IDatiComposizione dc: io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
			mapComposizioni.put(dc.getID(), dc);
		}
		
		HashMap<Integer, IDatiRango> mapRanghi = new HashMap<Integer, IDatiRango>();
		for(IDatiRango dr: io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
			mapRanghi.put(dr.getID(), dr);
		}

		HashMap<Integer, LinkedList<DatiCambioComposizioneFamiglia>> mapCambiComposizione = new HashMap<Integer, LinkedList<DatiCambioComposizioneFamiglia>>();

		// carico prima i cambi composizione di tutte le famiglie dello scenario
		pstmt = con.prepareStatement("SELECT \"tblComposizioneFamiglia\".\"IDFamiglia\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" " +
				"FROM \"tblComposizioneFamiglia\" JOIN \"tblFamigliaTreni\" ON (\"tblFamigliaTreni\".\"IDFamiglia\" = \"tblComposizioneFamiglia\".\"IDFamiglia\") " +
				"WHERE \"IDScenario\"=? ORDER BY \"tblComposizioneFamiglia\".\"IDFamiglia\", \"DaPassaggio\";");
		
		// stabilisco l'IDScenario come filtro per la query
		pstmt.setInt(1, idScenario);
		
		res = pstmt.executeQuery();

		while(res.next()) {
			int idFamiglia = res.getInt(1);

			// recupero, se esiste, la lista con i cambi composizione della famiglia
			LinkedList<DatiCambioComposizioneFamiglia> ldcc = mapCambiComposizione.get(idFamiglia);
			if(ldcc == null) {
				// creo la lista se non esiste
				ldcc = new LinkedList<DatiCambioComposizioneFamiglia>();
				mapCambiComposizione.put(idFamiglia, ldcc);
			}

			// inizializzo i dati del cambio treno (campi opzionali)
			Double pesoTrailer = res.getDouble(5);
			if(res.wasNull()) {
				pesoTrailer = null;
			}
			Double lunghezzaTrailer = res.getDouble(6);
			if(res.wasNull()) {
				lunghezzaTrailer = null;
			}
			Double pesoTotale = res.getDouble(7);
			if(res.wasNull()) {
				pesoTotale = null;
			}
			Double lunghezzaTotale = res.getDouble(8);
			if(res.wasNull()) {
				lunghezzaTotale = null;
			}
			Double velocitaMassima = res.getDouble(9);
			if(res.wasNull()) {
				velocitaMassima = null;
			}
			
			// An IDComposizione or IDRango missing from the loaded common data yields null here
			// rather than an error.
			DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(res.getInt(2), null, mapComposizioni.get(res.getInt(3)), mapRanghi.get(res.getInt(4)), pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
			// Each change is linked to the previous one in its family. This relies on the ORDER BY
			// IDFamiglia, DaPassaggio: with other ordering, the successors would point to the
			// wrong changes.
			if(!ldcc.isEmpty()) {
				DatiCambioComposizioneFamiglia lastDcc = ldcc.getLast();
				lastDcc.setSuccessivo(dcc);
			}
			
			ldcc.add(dcc);
		}

		res.close();
		pstmt.close();

		HashMap<Integer, DatiFamigliaTreni> mapDatiFamigliaTreni = new HashMap<Integer,DatiFamigliaTreni>();

		// carico poi le famiglie
		pstmt = con.prepareStatement("SELECT * FROM \"tblFamigliaTreni\" WHERE \"IDScenario\"=? ORDER BY \"IDFamiglia\";");

		// stabilisco l'IDScenario come filtro per la query
		pstmt.setInt(1, idScenario);

		res = pstmt.executeQuery();
		
		while(res.next()) {
			int idFamiglia = res.getInt("IDFamiglia");
			
			// A family with no composition changes gets null here, not an empty list.
			List<DatiCambioComposizioneFamiglia> ldcc = mapCambiComposizione.get(idFamiglia);
			DatiFamigliaTreni dft = new DatiFamigliaTreni(ldcc, false);
			
			dft.idFamiglia = idFamiglia;
			dft.idVersione = res.getInt("IDVersione");
			dft.cadenza = res.getInt("Cadenza");
			dft.idCategoria = res.getInt("IDCategoriaTreno");
			// getInt returns 0 for NULL, and wasNull restores null so that "no operator" differs
			// from id 0.
			dft.idGestore = res.getInt("IDGestore");
			if(res.wasNull()) {
				dft.idGestore = null;
			}
			dft.descrizione = res.getString("DescrizioneFamiglia");
			dft.datiCalcoloTDP = res.getString("DatiCalcoloTDP");
			dft.partenzaPrimoTreno = res.getInt("PartenzaPrimoTreno");
			// Negative departure times are brought into one day by adding 86400 seconds until they
			// are not negative. For example, -3600 becomes 82800.
			while(dft.partenzaPrimoTreno < 0) {
				dft.partenzaPrimoTreno += 86400;
			}
			dft.numeroCorse = res.getInt("NumeroCorse");
			dft.partenzaPrimoTrenoSimmetrico = res.getInt("PartenzaPrimoTrenoSimmetrico");
			while(dft.partenzaPrimoTrenoSimmetrico < 0) {
				dft.partenzaPrimoTrenoSimmetrico += 86400;
			}
			dft.numeroCorseSimmetrico = res.getInt("NumeroCorseSimmetrico");
			try {
				// For a NULL array column, getArray returns null, so the chained getArray call
				// throws NullPointerException; the catch below turns that into an empty list.
				Integer[] ps = (Integer[])res.getArray("ProgressiveSimmetria").getArray();
				dft.progressiveSimmetria.clear();
				dft.progressiveSimmetria.addAll(Arrays.asList(ps));
			} catch(NullPointerException ex) {
				// colonna NULL: nessuna progressiva di simmetria
				dft.progressiveSimmetria.clear();
			}
			dft.bufferPrima = res.getInt("BufferPrima");
			if(res.wasNull()) {
				dft.bufferPrima = null;
			}
			// NULL is mapped to 0 here, not to null, to match how the write path treats 0 as no
			// collection.
			dft.idCollezione = res.getInt("IDCollezione");
			if(res.wasNull()) {
				dft.idCollezione = 0;
			}
			dft.numeroPrimoTreno = res.getInt("NumeroPrimoTreno");
			if(res.wasNull()) {
				dft.numeroPrimoTreno = null;
			}
			dft.shiftSimmetrico = res.getInt("ShiftSimmetrico");
			if(res.wasNull()) {
				dft.shiftSimmetrico = null;
			}
			dft.stepSomma = res.getInt("StepSomma");
			if(res.wasNull()) {
				dft.stepSomma = null;
			}
			
			dft.allungamentiObbigatori = res.getBoolean("AllungamentiObbligatori");
			dft.allungamentiCalcolati = res.getBoolean("AllungamentiCalcolati");
			dft.allungamentiPercentualiAdd = res.getBoolean("AllungamentiPercentualiAdd");
			dft.allungamentiPercentualiSupp = res.getBoolean("AllungamentiPercentualiSupp");

			dft.utenteBlocco = res.getString("UtenteBlocco");
			if(res.wasNull()) {
				dft.utenteBlocco = null;
			}

			dft.commento = res.getBytes("Commento");
			if(res.wasNull()) {
				dft.commento = null;
			}

			// When Colore is NULL, setColor is not called, and the family keeps whatever colour
			// its constructor gave it.
			String colStr = res.getString("Colore");
			if(!res.wasNull()) {
				dft.setColor(DatiCategoriaTreno.daStringaAColore(colStr));
			}

			// The RTC data is set only when both time and folder are non-NULL; a row with only one
			// of them leaves the family without RTC data.
			Long rtcTime = res.getLong("RTCTime");
			if(!res.wasNull()) {
				String rtcFolder = res.getString("RTCFolder");
				if(!res.wasNull()) {
					dft.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
				}
			}
			
			mapDatiFamigliaTreni.put(dft.idFamiglia, dft);
		}
		
		res.close();
		pstmt.close();
		return mapDatiFamigliaTreni;
	}
    
    /**
     * Carica una famiglia di treni
     * @param idFamiglia L'ID della famiglia da caricare
     * @param io L'interfaccia orario (da cui sono forniti composizioni e ranghi)
     * @return L'oggetto DatiFamigliaTreni relativo alla famiglia caricata, oppure null se la famiglia non esiste
     * @throws SQLException Se si verificano errori nelle query SQL
     */
    protected DatiFamigliaTreni leggiDatiFamiglia(int idFamiglia, InterfacciaOrarioImpl io) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<>();
        for (IDatiComposizione dc: io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            mapComposizioni.put(dc.getID(), dc);
        }
        HashMap<Integer, IDatiRango> mapRanghi = new HashMap<>();
        for (IDatiRango dr: io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
            mapRanghi.put(dr.getID(), dr);
        }
        LinkedList<DatiCambioComposizioneFamiglia> ldcc = new LinkedList<>();
        // Prima tutti i dati di composizione della famiglia
        PreparedStatement pstmt = con.prepareStatement("SELECT \"tblComposizioneFamiglia\".\"IDFamiglia\","
                + " \"DaPassaggio\","
                + " \"IDComposizione\","
                + " \"IDRango\","
                + " \"PesoTrailer\","
                + " \"LunghezzaTrailer\","
                + " \"PesoTotale\","
                + " \"LunghezzaTotale\","
                + " \"VelocitaMassima\" FROM \"tblComposizioneFamiglia\""
                + " WHERE \"IDFamiglia\"=?"
                + " ORDER BY \"DaPassaggio\";");
        pstmt.setInt(1, idFamiglia);
        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            Double pesoTrailer = res.getDouble(5);
            if (res.wasNull()) pesoTrailer = null;
            Double lunghezzaTrailer = res.getDouble(6);
            if (res.wasNull()) lunghezzaTrailer = null;            
            Double pesoTotale = res.getDouble(7);
            if (res.wasNull()) pesoTotale = null;
            Double lunghezzaTotale = res.getDouble(8);
            if (res.wasNull()) lunghezzaTotale = null;   
            Double velocitaMassima = res.getDouble(9);
            if (res.wasNull()) velocitaMassima = null;
            DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(res.getInt(2), 
                    null, 
                    mapComposizioni.get(res.getInt(3)), 
                    mapRanghi.get(res.getInt(4)), 
                    pesoTrailer,lunghezzaTrailer,pesoTotale,lunghezzaTotale,velocitaMassima);                        
            if (!ldcc.isEmpty()) {
                DatiCambioComposizioneFamiglia lastDcc = ldcc.getLast();
                lastDcc.setSuccessivo(dcc);
            }
            ldcc.add(dcc);
        }
        res.close();
        pstmt.close();
        DatiFamigliaTreni dft = null;
        pstmt = con.prepareStatement("SELECT * FROM \"tblFamigliaTreni\" WHERE \"IDFamiglia\"=?;");
        pstmt.setInt(1, idFamiglia);
        res = pstmt.executeQuery();
        while (res.next()) {
            dft = new DatiFamigliaTreni(ldcc,false);
            dft.idFamiglia = res.getInt("IDFamiglia");
            dft.idVersione = res.getInt("IDVersione");
            dft.cadenza = res.getInt("Cadenza");
            dft.idCategoria = res.getInt("IDCategoriaTreno");
            dft.idGestore = res.getInt("IDGestore");
            if (res.wasNull()) dft.idGestore = null;
            dft.descrizione = res.getString("DescrizioneFamiglia");
            dft.datiCalcoloTDP = res.getString("DatiCalcoloTDP");
            dft.partenzaPrimoTreno = res.getInt("PartenzaPrimoTreno");
            while (dft.partenzaPrimoTreno < 0) dft.partenzaPrimoTreno += 86400;
            dft.numeroCorse = res.getInt("NumeroCorse");
            dft.partenzaPrimoTrenoSimmetrico = res.getInt("PartenzaPrimoTrenoSimmetrico");
            while (dft.partenzaPrimoTrenoSimmetrico < 0) dft.partenzaPrimoTrenoSimmetrico += 86400;
            dft.numeroCorseSimmetrico = res.getInt("NumeroCorseSimmetrico");
            try {
                Integer[] ps = (Integer[]) res.getArray("ProgressiveSimmetria").getArray();
                dft.progressiveSimmetria.clear();
                dft.progressiveSimmetria.addAll(Arrays.asList(ps));
            }
            catch (NullPointerException ex) {
                dft.progressiveSimmetria.clear();
            }
            dft.bufferPrima = res.getInt("BufferPrima");
            if (res.wasNull()) dft.bufferPrima = null;
            dft.idCollezione = res.getInt("IDCollezione");
            if (res.wasNull()) dft.idCollezione = 0;
            dft.numeroPrimoTreno = res.getInt("NumeroPrimoTreno");
            if (res.wasNull()) dft.numeroPrimoTreno = null;
            dft.shiftSimmetrico = res.getInt("ShiftSimmetrico");
            if (res.wasNull()) dft.shiftSimmetrico = null;
            dft.stepSomma = res.getInt("StepSomma");
            if (res.wasNull()) dft.stepSomma = null;
            dft.allungamentiObbigatori = res.getBoolean("AllungamentiObbligatori");
            dft.allungamentiCalcolati = res.getBoolean("AllungamentiCalcolati");
            dft.allungamentiPercentualiAdd = res.getBoolean("AllungamentiPercentualiAdd");
            dft.allungamentiPercentualiSupp = res.getBoolean("AllungamentiPercentualiSupp");
            dft.utenteBlocco = res.getString("UtenteBlocco");
            if (res.wasNull()) {
                dft.utenteBlocco = null;
            }
            dft.commento = res.getBytes("Commento");
            if (res.wasNull()) {
                dft.commento = null;
            }
            String colStr = res.getString("Colore");
            if (!res.wasNull()) {
                dft.setColor(DatiCategoriaTreno.daStringaAColore(colStr));
            }
            Long rtcTime = res.getLong("RTCTime");
            if (!res.wasNull()) {
                String rtcFolder = res.getString("RTCFolder");
                if (!res.wasNull()) {
                    dft.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
                }
            }
        }
        res.close();
        pstmt.close();
        return dft;
    }
    
    /**
     * Ottiene il prossimo ID autoincrementale usato
     * per assegnare un ID alle nuove famiglie treni
     * @return Il prossimo ID da utilizzare
     * @throws SQLException Se si verificano errori nella query SQL
     */
    public int getNuovoIDFamiglia() throws SQLException {
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblFamigliaTreni_IDFamiglia_seq\"')");
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }    
    
    /**
     * Aggiunge una famiglia di treni al database (se il flag di salvataggio storico è attivo, viene anche fatta una copia nella tabella dello storico)
     * @param dft La famiglia di treni da aggiungere
     * @param idVersione L'ID versione dell'orario a cui la famiglia appartiene
     * @throws SQLException Se si verificano errori
     */
    public void aggiungiFamigliaTreni(DatiFamigliaTreni dft, int idVersione) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTreni\" ("
                + "\"IDFamiglia\","
                + " \"IDVersione\","
                + " \"IDScenario\","
                + " \"Cadenza\","
                + " \"IDCategoriaTreno\","
                + " \"IDGestore\","
                + " \"DescrizioneFamiglia\","
                + " \"DatiCalcoloTDP\","
                + " \"PartenzaPrimoTreno\","
                + " \"NumeroCorse\","
                + " \"PartenzaPrimoTrenoSimmetrico\","
                + " \"NumeroCorseSimmetrico\","
                + " \"BufferPrima\","
                + " \"IDCollezione\","
                + "\"ProgressiveSimmetria\","
                + " \"NumeroPrimoTreno\","
                + " \"ShiftSimmetrico\","
                + " \"StepSomma\","
                + " \"AllungamentiObbligatori\","
                + " \"AllungamentiCalcolati\","
                + " \"AllungamentiPercentualiAdd\","
                + " \"AllungamentiPercentualiSupp\""
                + ", \"UtenteBlocco\", "
                + "\"Commento\","
                + "\"Colore\","
                + " \"RTCTime\","
                + " \"RTCFolder\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        pstmt.setInt(1, dft.idFamiglia);
        pstmt.setInt(2, idVersione);
        pstmt.setInt(3, idScenario);
        pstmt.setInt(4, dft.cadenza);
        pstmt.setInt(5, dft.idCategoria);
        if (dft.idGestore == null) {
            pstmt.setNull(6, Types.INTEGER);
        }
        else if (dft.idGestore > 0) {
            pstmt.setInt(6, dft.idGestore);
        }
        else {
            pstmt.setNull(6, Types.INTEGER);
        }
        if (dft.descrizione == null) {
            pstmt.setNull(7, Types.VARCHAR);
        }
        else {
            pstmt.setString(7, dft.descrizione);
        }
        if (dft.datiCalcoloTDP == null) {
            pstmt.setNull(8, Types.VARCHAR);
        }
        else {
            pstmt.setString(8, dft.datiCalcoloTDP);
        }
        pstmt.setInt(9, dft.partenzaPrimoTreno);
        pstmt.setInt(10, dft.numeroCorse);
        pstmt.setInt(11, dft.partenzaPrimoTrenoSimmetrico);
        pstmt.setInt(12, dft.numeroCorseSimmetrico);
        if (dft.bufferPrima == null) {
            pstmt.setNull(13, Types.INTEGER);
        }
        else {
            pstmt.setInt(13, dft.bufferPrima);
        }   
        if (dft.idCollezione == 0) {
            pstmt.setNull(14, Types.INTEGER);            
        }
        else {
            pstmt.setInt(14, dft.idCollezione);
        }
        Array arrayProgressive = con.createArrayOf("int4", dft.progressiveSimmetria.toArray());
        pstmt.setArray(15,arrayProgressive);
        if (dft.numeroPrimoTreno == null) {
            pstmt.setNull(16, Types.INTEGER);
        }
        else {
            pstmt.setInt(16, dft.numeroPrimoTreno);
        }  
        if (dft.shiftSimmetrico == null) {
            pstmt.setNull(17, Types.INTEGER);
        }
        else {
            pstmt.setInt(17, dft.shiftSimmetrico);
        }  
         if (dft.stepSomma == null) {
            pstmt.setNull(18, Types.INTEGER);
        }
        else {
            pstmt.setInt(18, dft.stepSomma);
        } 
         pstmt.setBoolean(19,dft.allungamentiObbigatori);
         pstmt.setBoolean(20,dft.allungamentiCalcolati);
         pstmt.setBoolean(21,dft.allungamentiPercentualiAdd);
         pstmt.setBoolean(22,dft.allungamentiPercentualiSupp);
         if (dft.utenteBlocco == null) {
             pstmt.setNull(23,Types.VARCHAR);
         }
         else {
             pstmt.setString(23,dft.utenteBlocco);
         }
         if (dft.commento == null) {
             pstmt.setNull(24,Types.BINARY);
         }
         else {
             pstmt.setBytes(24,dft.commento);
         }
         if (dft.getColor() == null) {
             pstmt.setNull(25,Types.VARCHAR);
         }
         else {
             pstmt.setString(25,DatiCategoriaTreno.daColoreAStringa(dft.getColor()));
         }
         if (dft.getRTCCalculationTime() != null) {
            pstmt.setLong(26,dft.getRTCCalculationTime());
            pstmt.setString(27,dft.getRTCCalculationFolder());
         }
         else {
            pstmt.setNull(26,Types.BIGINT);   
            pstmt.setNull(27,Types.VARCHAR);
         }
         pstmt.executeUpdate();
         pstmt.close();
         if (salvataggioStorico) {
             pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTreni_Storico\"(\"IDVersioneOrarioDa\","
                        + " \"IDVersioneOrarioA\","
                        + " \"IDFamiglia\","
                        + " \"IDScenario\","
                        + " \"Cadenza\","
                        + " \"IDCategoriaTreno\","
                        + " \"IDGestore\","
                        + " \"DescrizioneFamiglia\","
                        + " \"DatiCalcoloTDP\","
                        + " \"PartenzaPrimoTreno\","
                        + " \"NumeroCorse\","
                        + " \"PartenzaPrimoTrenoSimmetrico\","
                        + " \"NumeroCorseSimmetrico\","
                        + " \"BufferPrima\","
                        + " \"IDCollezione\","
                        + " \"ProgressiveSimmetria\","
                        + " \"NumeroPrimoTreno\","
                        + " \"ShiftSimmetrico\","
                        + " \"StepSomma\","
                        + " \"AllungamentiObbligatori\","
                        + " \"AllungamentiCalcolati\","
                        + " \"AllungamentiPercentualiAdd\","
                        + " \"AllungamentiPercentualiSupp\","
                         + " \"UtenteBlocco\", "
                         + "\"Commento\","
                         + "\"Colore\","
                         + " \"RTCTime\","
                         + " \"RTCFolder\""
                         + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                pstmt.setInt(1, idVersione);
                pstmt.setLong(2, Integer.MAX_VALUE - 1);
                pstmt.setInt(3, dft.idFamiglia);
                pstmt.setInt(4, idScenario);
                pstmt.setInt(5, dft.cadenza);
                pstmt.setInt(6, dft.idCategoria);
                if (dft.idGestore == null) {
                    pstmt.setNull(7, Types.INTEGER);
                }
                else if (dft.idGestore > 0) {
                    pstmt.setInt(7, dft.idGestore);
                }
                else {
                    pstmt.setNull(7, Types.INTEGER);
                }
                if (dft.descrizione == null || (dft.descrizione != null && dft.descrizione.isEmpty())) {
                    pstmt.setNull(8, Types.VARCHAR);
                }
                else {
                    pstmt.setString(8, dft.descrizione);
                }
                if (dft.datiCalcoloTDP == null) {
                    pstmt.setNull(9, Types.VARCHAR);
                }
                else {
                    pstmt.setString(9, dft.datiCalcoloTDP);
                }
                pstmt.setInt(10, dft.partenzaPrimoTreno);
                pstmt.setInt(11, dft.numeroCorse);
                pstmt.setInt(12, dft.partenzaPrimoTrenoSimmetrico);
                pstmt.setInt(13, dft.numeroCorseSimmetrico);
                if (dft.bufferPrima == null) {
                    pstmt.setNull(14, Types.INTEGER);
                }
                else {
                    pstmt.setInt(14, dft.bufferPrima);
                }   
                if (dft.idCollezione == 0) {
                    pstmt.setNull(15, Types.INTEGER);            
                }
                else {
                    pstmt.setInt(15, dft.idCollezione);
                }
                pstmt.setArray(16,arrayProgressive);
                if (dft.numeroPrimoTreno == null) {
                    pstmt.setNull(17, Types.INTEGER);
                }
                else {
                    pstmt.setInt(17, dft.numeroPrimoTreno);
                }  
                if (dft.shiftSimmetrico == null) {
                    pstmt.setNull(18, Types.INTEGER);
                }
                else {
                    pstmt.setInt(18, dft.shiftSimmetrico);
                }  
                 if (dft.stepSomma == null) {
                    pstmt.setNull(19, Types.INTEGER);
                }
                else {
                    pstmt.setInt(19, dft.stepSomma);
                } 
                pstmt.setBoolean(20,dft.allungamentiObbigatori);
                pstmt.setBoolean(21,dft.allungamentiCalcolati);
                pstmt.setBoolean(22,dft.allungamentiPercentualiAdd);
                pstmt.setBoolean(23,dft.allungamentiPercentualiSupp);
                if (dft.utenteBlocco == null) {
                    pstmt.setNull(24,Types.VARCHAR);
                }
                else {
                    pstmt.setString(24,dft.utenteBlocco);
                }
                if (dft.commento == null) {
                    pstmt.setNull(25,Types.BINARY);
                }
                else {
                    pstmt.setBytes(25,dft.commento);
                }         
                if (dft.getColor() == null) {
                    pstmt.setNull(26,Types.VARCHAR);
                }
                else {
                    pstmt.setString(26,DatiCategoriaTreno.daColoreAStringa(dft.getColor()));
                }
                if (dft.getRTCCalculationTime() != null) {
                    pstmt.setLong(27,dft.getRTCCalculationTime());
                    pstmt.setString(28, dft.getRTCCalculationFolder());
                 }
                else {
                    pstmt.setNull(27, Types.BIGINT);       
                    pstmt.setNull(28,Types.VARCHAR);
                }         
                pstmt.executeUpdate();
                pstmt.close();
         }
         dft.setNonNuovo();
    }    

	public void modificaFamigliaTreni(DatiFamigliaTreni dft, int idVersione) throws SQLException {
		// The semaphore acts as a transaction flag: a free permit means no transaction has been
		// started, so every write here requires the single permit to be already taken.
		if (semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		// With history saving on, the open history row (IDVersioneOrarioA = 2147483646) is first
		// closed at idVersione-1, then a new open row is inserted from idVersione. Closing must
		// come first, or the update would also match the row just inserted and close it too.
		if (salvataggioStorico) {
			//devo predisporre una storicizzazione della riga precedente ed una nuova riga con i dati correnti.

			//chiudo la riga di storico precedente
			stmt.executeUpdate("UPDATE \"tblFamigliaTreni_Storico\" " +
					"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDFamiglia\"=" + dft.idFamiglia + 
					" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

			PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTreni_Storico\""
					+ "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"IDScenario\", \"Cadenza\", \"IDCategoriaTreno\", \"IDGestore\", "
					+ "\"DescrizioneFamiglia\", \"DatiCalcoloTDP\", "
					+ "\"PartenzaPrimoTreno\", \"NumeroCorse\", \"PartenzaPrimoTrenoSimmetrico\", \"NumeroCorseSimmetrico\", \"BufferPrima\", "
					+ "\"IDCollezione\", \"ProgressiveSimmetria\", \"NumeroPrimoTreno\", \"ShiftSimmetrico\", \"StepSomma\", "
					+ "\"AllungamentiObbligatori\", \"AllungamentiCalcolati\", \"AllungamentiPercentualiAdd\", \"AllungamentiPercentualiSupp\", \"UtenteBlocco\", \"Commento\", "
					+ "\"Colore\", \"RTCTime\", \"RTCFolder\")"
					+ " VALUES (?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, "
					+ "?, ?, ?);");


			pstmt.setInt(1, idVersione);
			// 2147483646 marks a history row as still open; the closing UPDATEs in this class
			// match exactly this value, so any other sentinel would leave rows unclosed.
			pstmt.setLong(2, PGSQL_MAXINT);
			pstmt.setInt(3, dft.idFamiglia);

			pstmt.setInt(4, idScenario);
			pstmt.setInt(5, dft.cadenza);
			pstmt.setInt(6, dft.idCategoria);

			if (dft.idGestore==null)
				pstmt.setNull(7, Types.INTEGER);
			else {
				// A manager id of zero or below is stored as NULL rather than as a value.
				if (dft.idGestore>0)
					pstmt.setInt(7, dft.idGestore);
				else
					pstmt.setNull(7, Types.INTEGER);
			}

			// An empty description is stored as NULL, the same as a missing one.
			if (dft.descrizione == null || (dft.descrizione != null && dft.descrizione.isEmpty()))
				pstmt.setNull(8, Types.VARCHAR);
			else					
				pstmt.setString(8, dft.descrizione);

			//il dato puo' essere null
			if (dft.datiCalcoloTDP == null)
				pstmt.setNull(9, Types.VARCHAR);
			else
				pstmt.setString(9, dft.datiCalcoloTDP);

			pstmt.setInt(10, dft.partenzaPrimoTreno);
			pstmt.setInt(11, dft.numeroCorse);
			pstmt.setInt(12, dft.partenzaPrimoTrenoSimmetrico);
			pstmt.setInt(13, dft.numeroCorseSimmetrico);
			// A missing bufferPrima is written as 4, not NULL, both here and in the main table.
			if (dft.bufferPrima == null)
				pstmt.setInt(14, 4);
			else
				pstmt.setInt(14, dft.bufferPrima);
			// An idCollezione of 0 means no collection and is stored as NULL.
			if (dft.idCollezione == 0)
				pstmt.setNull(15, Types.INTEGER);
			else
				pstmt.setInt(15, dft.idCollezione);


			// The "int4" array type requires progressiveSimmetria to hold integers; a null list
			// fails here before any insert, after the previous history row has already been
			// closed.
			Array ary = con.createArrayOf("int4", dft.progressiveSimmetria.toArray());
			pstmt.setArray(16, ary);

			if (dft.numeroPrimoTreno == null)
				pstmt.setNull(17, Types.INTEGER);
			else
				pstmt.setInt(17, dft.numeroPrimoTreno);

			if (dft.shiftSimmetrico == null)
				pstmt.setNull(18, Types.INTEGER);
			else
				pstmt.setInt(18, dft.shiftSimmetrico);

			if (dft.stepSomma == null)
				pstmt.setNull(19, Types.INTEGER);
			else
				pstmt.setInt(19, dft.stepSomma);

			pstmt.setBoolean(20, dft.allungamentiObbigatori);
			pstmt.setBoolean(21, dft.allungamentiCalcolati);
			pstmt.setBoolean(22, dft.allungamentiPercentualiAdd);
			pstmt.setBoolean(23, dft.allungamentiPercentualiSupp);


			if (dft.utenteBlocco==null)
				pstmt.setNull(24, Types.VARCHAR);
			else
				pstmt.setString(24, dft.utenteBlocco);

			if (dft.commento==null)
				pstmt.setNull(25, Types.BINARY);
			else
				pstmt.setBytes(25, dft.commento);

			if (dft.getColor() == null)
				pstmt.setNull(26, Types.VARCHAR);
			else
				pstmt.setString(26, DatiCategoriaTreno.daColoreAStringa(dft.getColor()));
			
			// Time and folder are written together, keyed only on the time being present, so a
			// folder with no time is dropped.
			if (dft.getRTCCalculationTime() != null) {
				pstmt.setLong(27, dft.getRTCCalculationTime());
				pstmt.setString(28, dft.getRTCCalculationFolder());
			} else {
				pstmt.setNull(27, Types.BIGINT);
				pstmt.setNull(28, Types.VARCHAR);
			}
			
			pstmt.executeUpdate();

			pstmt.close();
		}

		
		// The main row is always updated, whether or not history is saved, and its IDVersione is
		// set to the new version.
		PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblFamigliaTreni\" SET \"IDVersione\"=?, \"Cadenza\"=?, \"IDCategoriaTreno\"=?, \"IDGestore\"=?, "
				+ "\"DescrizioneFamiglia\"=?, \"DatiCalcoloTDP\"=?, "
				+ "\"PartenzaPrimoTreno\"=?, \"NumeroCorse\"=?, \"PartenzaPrimoTrenoSimmetrico\"=?, \"NumeroCorseSimmetrico\"=?, \"BufferPrima\"=?, "
				+ "\"IDCollezione\"=?, \"ProgressiveSimmetria\"=?, \"NumeroPrimoTreno\"=?, \"ShiftSimmetrico\"=?, \"StepSomma\"=?, "
				+ "\"AllungamentiObbligatori\"=?, \"AllungamentiCalcolati\"=?, \"AllungamentiPercentualiAdd\"=?, \"AllungamentiPercentualiSupp\"=?, \"UtenteBlocco\"=?, "
				+ "\"Commento\"=?, \"Colore\"=?, "
				+ "\"RTCTime\"=?, \"RTCFolder\"=? WHERE \"IDFamiglia\"=?;");

		pstmt.setInt(1, idVersione);
		pstmt.setInt(2, dft.cadenza);
		pstmt.setInt(3, dft.idCategoria);

		if (dft.idGestore==null)
			pstmt.setNull(4, Types.INTEGER);
		else {
			if (dft.idGestore>0)
				pstmt.setInt(4, dft.idGestore);
			else
				pstmt.setNull(4, Types.INTEGER);
		}

		//5 set descrizione
		if (dft.descrizione == null || (dft.descrizione != null && dft.descrizione.isEmpty()))
			pstmt.setNull(5, Types.VARCHAR);
		else					
			pstmt.setString(5, dft.descrizione);

		//6 set dati calcolo TDP
		//il dato puo' essere null
		if (dft.datiCalcoloTDP == null)
			pstmt.setNull(6, Types.VARCHAR);
		else
			pstmt.setString(6, dft.datiCalcoloTDP);

		//7	
		pstmt.setInt(7, dft.partenzaPrimoTreno);
		pstmt.setInt(8, dft.numeroCorse);
		pstmt.setInt(9, dft.partenzaPrimoTrenoSimmetrico);
		pstmt.setInt(10, dft.numeroCorseSimmetrico);

		if (dft.bufferPrima == null)
			pstmt.setInt(11, 4);
		else
			pstmt.setInt(11, dft.bufferPrima);

		if (dft.idCollezione == 0)
			pstmt.setNull(12, Types.INTEGER);
		else
			pstmt.setInt(12, dft.idCollezione);

		Array ary = con.createArrayOf("int4", dft.progressiveSimmetria.toArray());
		pstmt.setArray(13, ary);

		if (dft.numeroPrimoTreno == null)
			pstmt.setNull(14, Types.INTEGER);
		else
			pstmt.setInt(14, dft.numeroPrimoTreno);
		//15 shift simmetrico
		if (dft.shiftSimmetrico == null)
			pstmt.setNull(15, Types.INTEGER);
		else
			pstmt.setInt(15, dft.shiftSimmetrico);
		//16
		if (dft.stepSomma == null)
			pstmt.setNull(16, Types.INTEGER);
		else
			pstmt.setInt(16, dft.stepSomma);
		//17
		pstmt.setBoolean(17, dft.allungamentiObbigatori);
		pstmt.setBoolean(18, dft.allungamentiCalcolati);
		pstmt.setBoolean(19, dft.allungamentiPercentualiAdd);
		pstmt.setBoolean(20, dft.allungamentiPercentualiSupp);

		if (dft.utenteBlocco==null)
			pstmt.setNull(21, Types.VARCHAR);
		else
			pstmt.setString(21, dft.utenteBlocco);

		if (dft.commento==null)
			pstmt.setNull(22, Types.BINARY);
		else
			pstmt.setBytes(22, dft.commento);

		if (dft.getColor() == null)
			pstmt.setNull(23, Types.VARCHAR);
		else
			pstmt.setString(23, DatiCategoriaTreno.daColoreAStringa(dft.getColor()));
		
		if (dft.getRTCCalculationTime() != null) {
			pstmt.setLong(24, dft.getRTCCalculationTime());
			pstmt.setString(25, dft.getRTCCalculationFolder());
		} else {
			pstmt.setNull(24, Types.BIGINT);
			pstmt.setNull(25, Types.VARCHAR);
		}
		

		// The row is matched by family id only; if it does not exist, the update changes nothing
		// and no error is raised.
		pstmt.setInt(26, dft.idFamiglia);

		pstmt.executeUpdate();

		pstmt.close();
	}
	
	
	/**
	 * Deletes a train and its dependent rows, and with history saving on closes their open history
	 * rows at idVersione-1. No new history rows are written, so the train simply ends at the
	 * previous version.
	 */
	public void eliminaTreno(IDTreno idTreno, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");
		
		int idT = idTreno.getIDTreno();
		// A single train owns route, periodicity and number-change rows; a family train owns
		// placement and family-link rows. Only the matching set is removed.
		if (idTreno.isTrenoSingolo()) {
			//cancello irilegamiti corrispondenti
			stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
			
			stmt.executeUpdate("DELETE FROM \"tblPeriodicitaTreno\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblCambioNumero\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblPercorsoArcoAllungamento\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalitaAllungamento\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblPercorsoArco\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblTrenoSingolo\" WHERE \"IDTreno\"=" + idT);
			
			// Only rows that opened before idVersione are closed; a history row opened in this
			// same version keeps its open end.
			if (salvataggioStorico) {
				stmt.executeUpdate("UPDATE \"tblPeriodicitaTreno_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
				stmt.executeUpdate("UPDATE \"tblCambioNumero_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
				stmt.executeUpdate("UPDATE \"tblPercorsoArcoAllungamento_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
				stmt.executeUpdate("UPDATE \"tblPercorsoLocalitaAllungamento_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
				stmt.executeUpdate("UPDATE \"tblPercorsoArco_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
				stmt.executeUpdate("UPDATE \"tblPercorsoLocalita_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
				stmt.executeUpdate("UPDATE \"tblTrenoSingolo_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			}
		} else {
			
			
			stmt.executeUpdate("DELETE FROM \"tblFamigliaTrenoPiazzamento\" WHERE \"IDTreno\"=" + idT);
			stmt.executeUpdate("DELETE FROM \"tblTrenoFamiglia\" WHERE \"IDTreno\"=" + idT);
			
			if (salvataggioStorico) {
				
				stmt.executeUpdate("UPDATE \"tblFamigliaTrenoPiazzamento_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
				stmt.executeUpdate("UPDATE \"tblTrenoFamiglia_Storico\" " +
						"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
						" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
				
			}
		}
		
		// Rolling stock, composition and the base train row are removed for both kinds of train,
		// always last.
		stmt.executeUpdate("DELETE FROM \"tblRotabileTreno\" WHERE \"IDTreno\"=" + idT);
		stmt.executeUpdate("DELETE FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=" + idT);
		stmt.executeUpdate("DELETE FROM \"tblTreno\" WHERE \"IDTreno\"=" + idT);
		
		if (salvataggioStorico) {
			
			stmt.executeUpdate("UPDATE \"tblRotabileTreno_Storico\" " +
					"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
					" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			stmt.executeUpdate("UPDATE \"tblComposizioneTreno_Storico\" " +
					"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
					" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			stmt.executeUpdate("UPDATE \"tblTreno_Storico\" " +
					"SET \"IDVersioneOrarioA\"=" + (idVersione-1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + 
					" AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
		}
		
	}

	
	/**
	 * Requires a transaction already opened by the caller: a free permit on the semaphore means
	 * none is open, so the method fails fast instead of running outside it.
	 */
	public void eliminaFamiglia(int idFamiglia, int idVersioneScenario) throws SQLException {
		if (semaphore.availablePermits() > 0){
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		
		//prendo tutti i treni della famiglia
		ResultSet res = stmt.executeQuery("SELECT \"IDTreno\" FROM \"tblTrenoFamiglia\" WHERE \"IDFamiglia\"="+idFamiglia);
		HashSet<Integer> treniFamiglia = new HashSet<Integer>();
		while (res.next()){
			treniFamiglia.add(res.getInt(1));
		}
		res.close();
		
		// With no trains in the family the train-level statements are skipped, since the id list
		// would expand to an empty ARRAY[].
		if (!treniFamiglia.isEmpty()){
			StringBuilder sb = new StringBuilder();
			// Builds a comma-separated id list for ARRAY[...], e.g. trains {3, 7} give "3, 7"; the
			// order follows the HashSet and does not matter to ANY.
			for (Iterator<Integer> iter = treniFamiglia.iterator(); iter.hasNext();){
				sb.append(iter.next());
				if (iter.hasNext()){
					sb.append(", ");
				}
			}

			// Rows that reference a train are deleted before tblTreno itself, so the train row
			// goes last.
			stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblFamigliaTrenoPiazzamento\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblRotabileTreno\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblTrenoFamiglia\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			stmt.executeUpdate("DELETE FROM \"tblTreno\" WHERE \"IDTreno\"=ANY(ARRAY["+sb.toString()+"])");
			
			// In the history tables nothing is deleted: rows still open with IDVersioneOrarioA =
			// 2147483646 and started before this version are closed at the previous version, e.g.
			// version 12 sets IDVersioneOrarioA to 11.
			if (salvataggioStorico){
				// Rows with IDVersioneOrarioDa equal to the current version are left untouched by
				// this update.
				stmt.executeUpdate("UPDATE \"tblFamigliaTrenoPiazzamento_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
				
				stmt.executeUpdate("UPDATE \"tblRotabileTreno_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
				stmt.executeUpdate("UPDATE \"tblComposizioneTreno_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
				stmt.executeUpdate("UPDATE \"tblTrenoFamiglia_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
				stmt.executeUpdate("UPDATE \"tblTreno_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDTreno\"=ANY(ARRAY["+sb.toString()+"]) AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			}
		}
		
		// Family-level data is removed after the trains, with tblFamigliaTreni deleted last among
		// the family tables.
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPerditempiStazione\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArcoAllungamento\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalitaAllungamento\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArco\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalita\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaFamiglia\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblComposizioneFamiglia\" WHERE \"IDFamiglia\"="+idFamiglia);
		stmt.executeUpdate("DELETE FROM \"tblFamigliaTreni\" WHERE \"IDFamiglia\"="+idFamiglia);
		
		// Same closing rule as for the trains, applied per family to each history table.
		if (salvataggioStorico){
			stmt.executeUpdate("UPDATE \"tblFamigliaPerditempiStazione_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");

			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoArcoAllungamento_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoLocalitaAllungamento_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoArco_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoLocalita_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			stmt.executeUpdate("UPDATE \"tblPeriodicitaFamiglia_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			stmt.executeUpdate("UPDATE \"tblComposizioneFamiglia_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			stmt.executeUpdate("UPDATE \"tblFamigliaTreni_Storico\" SET \"IDVersioneOrarioA\"="+(idVersioneScenario-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersioneScenario+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
		}

	}

	
	/**
	 * Legge i dati del percorso di più treni
	 */
	public HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>> leggiPercorsoTreni(
			HashMap<IDTreno, ? extends DatiTreno> mapTreni) throws SQLException{
		
		// Same rule as eliminaFamiglia: a transaction must already hold the semaphore.
		if (semaphore.availablePermits() > 0){
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>> datiPercorsoTreni = new HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>>();
		// Maps the numeric id back to the IDTreno key, so every stop and arc of a train shares the
		// same key object as the map.
		Map<Integer, IDTreno> temp = new HashMap<Integer, IDTreno>();
		
		// Only single trains get a route list; other keys of mapTreni get no entry in the result.
		for (IDTreno idT : mapTreni.keySet()){
			if (idT.isTrenoSingolo()){
				temp.put(idT.getIDTreno(), idT);
				datiPercorsoTreni.put(idT, new LinkedList<DatiPercorsoLocalita>());
			}
		}

		// Reads the routes of every train in the scenario in one query; rows of trains that are
		// not single are matched against the map afterwards.
		String query = "SELECT"
				+" \"tblPercorsoLocalita\".\"IDTreno\","
				+" \"tblPercorsoLocalita\".\"Passaggio\","
				+" \"TipoPassaggio\","
				+" \"IDLocalita\","
				+" \"IDBinario\","
				+" \"Arrivo\","
				+" \"Partenza\","
				+" \"ArrivoPubblicato\","
				+" \"PartenzaPubblicata\","
				+" \"TempoDiSostaMinimo\","
				+" \"TempoDiSostaAddizionale\","
				+" \"TempoDiSostaSupplementare\","
				+" \"IDArco\","
				+" \"TempoPercorrenzaMinimo\","
				+" \"TempoPercorrenzaAggiunto\","
				+" \"TempoPercorrenzaSupplementare\","
				+" \"TempoPercorrenzaUlteriore\","
				+" \"OrarioInterpolato\","
				+" \"VelocitaImpostazione\","
				+" \"VelocitaMassima\","
				+" \"ServiceCode\""
				+" FROM"
				+" \"tblTreno\""
				+" JOIN \"tblPercorsoLocalita\" ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblTreno\".\"IDTreno\")"
				+" LEFT JOIN \"tblPercorsoArco\" ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblPercorsoArco\".\"IDTreno\" AND \"tblPercorsoLocalita\".\"Passaggio\"=\"tblPercorsoArco\".\"Passaggio\")"
				+" WHERE \"IDScenario\"="+this.idScenario
				+" ORDER BY \"IDTreno\",\"Passaggio\";";
		
		// ORDER BY IDTreno, Passaggio lets addLast build each route already sorted by passage.
		ResultSet res = stmt.executeQuery(query);
		
		while (res.next()){
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();

			//IDTreno
			int idTreno = res.getInt("IDTreno");
			// temp.get returns null for an id that is not among the single trains passed in.
			dpl.idTreno = temp.get(idTreno);
			//Passaggio
			dpl.passaggio = res.getInt("Passaggio");
			//TipoPassaggio
			dpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			//IDLocalita
			dpl.idLocalita = res.getInt("IDLocalita");
			//IDBinarioPiazzamento
			dpl.idBinarioPiazzamento = res.getInt("IDBinario"); if (res.wasNull()){dpl.idBinarioPiazzamento = null;}
			//OraArrivo
			dpl.oraArrivo = res.getInt("Arrivo"); if (res.wasNull()){dpl.oraArrivo = null;}
			//OraPartenza
			dpl.oraPartenza = res.getInt("Partenza"); if (res.wasNull()){dpl.oraPartenza = null;}
			//ArrivoPubblicato
			dpl.arrivoPubblicato = res.getInt("ArrivoPubblicato"); if (res.wasNull()){dpl.arrivoPubblicato = null;}
			//PartenzaPubblicata
			dpl.partenzaPubblicata = res.getInt("PartenzaPubblicata"); if (res.wasNull()){dpl.partenzaPubblicata = null;}
			//TempoDiSostaMinimo
			dpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo"); if (res.wasNull()){dpl.tempoDiSostaMinimo = null;}
			//TempoDiSostaAddizionale
			dpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale"); if (res.wasNull()){dpl.tempoDiSostaAddizionale = null;}
			//TempoDiSostaSupplementare
			dpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare"); if (res.wasNull()){dpl.tempoDiSostaSupplementare = null;}
			
			//Arco
			int idArco = res.getInt("IDArco");
			if (!res.wasNull()){
				DatiPercorsoArco dpa = new DatiPercorsoArco();
				// The arc shares the train key and passage number of its stop.
				dpa.idTreno = dpl.idTreno;
				dpa.passaggio = dpl.passaggio;
				dpl.datiPercorsoArco = dpa;
				//IDArco
				dpa.idArco = idArco;
				//TempoPercorrenzaMinimo
				dpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo"); if (res.wasNull()){dpa.tempoPercorrenzaMinimo = null;}
				//TempoPercorrenzaAddizionale
				dpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto"); if (res.wasNull()){dpa.tempoPercorrenzaAddizionale = null;}
				//TempoPercorrenzaSupplementare
				dpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare"); if (res.wasNull()){dpa.tempoPercorrenzaSupplementare = null;}
				//TempoPercorrenzaUlteriore
				dpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore"); if (res.wasNull()){dpa.tempoPercorrenzaUlteriore = null;}
				//VelocitaImpostazione
				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione"); if (res.wasNull()){velocitaImpostazione = null;}
				dpa.setVelocitaImpostazione(velocitaImpostazione);
				//VelocitaMassima
				Integer velocitaMassima = res.getInt("VelocitaMassima"); if (res.wasNull()){velocitaMassima = null;}
				dpa.setVelocitaMassima(velocitaMassima);
				//ServiceCode
				String serviceCode = res.getString("ServiceCode"); if (res.wasNull()){serviceCode = null;}
				dpa.setServiceCode(serviceCode);
			}
			
			//Orario Interpolato
			dpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

			LinkedList<DatiPercorsoLocalita> ldpl = datiPercorsoTreni.get(dpl.idTreno);
			ldpl.addLast(dpl);
			
		}
		res.close();
		
		//azzero le soste di partenza e capolinea
		for (LinkedList<DatiPercorsoLocalita> percorso : datiPercorsoTreni.values()){
			if (percorso.getFirst().tipoPassaggio.isPartenza()){
				percorso.getFirst().tempoDiSostaMinimo = null;
			}
			if (percorso.getLast().tipoPassaggio.isArrivo()){
				percorso.getLast().tempoDiSostaMinimo = null;
			}
		}
		
		return datiPercorsoTreni;
	}
	
	
	/**
	 * Legge il percorso solo del treno indicato
	 * 
	 */
	protected LinkedList<DatiPercorsoLocalita> leggiPercorsoTreno(IDTreno idTreno) throws SQLException {
		// Same transaction precondition as the other readers.
		if (semaphore.availablePermits() > 0){
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		// Only single trains have a route here; for any other IDTreno the result is null, not an
		// empty list.
		if (!idTreno.isTrenoSingolo()){
			return null;
		}
		
		// Stays empty if the train has no route rows.
		LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();

		String query = "SELECT"
				+" \"tblPercorsoLocalita\".\"IDTreno\","
				+" \"tblPercorsoLocalita\".\"Passaggio\","
				+" \"TipoPassaggio\","
				+" \"IDLocalita\","
				+" \"IDBinario\","
				+" \"Arrivo\","
				+" \"Partenza\","
				+" \"ArrivoPubblicato\","
				+" \"PartenzaPubblicata\","
				+" \"TempoDiSostaMinimo\","
				+" \"TempoDiSostaAddizionale\","
				+" \"TempoDiSostaSupplementare\","
				+" \"IDArco\","
				+" \"TempoPercorrenzaMinimo\","
				+" \"TempoPercorrenzaAggiunto\","
				+" \"TempoPercorrenzaSupplementare\","
				+" \"TempoPercorrenzaUlteriore\","
				+" \"OrarioInterpolato\","
				+" \"VelocitaImpostazione\","
				+" \"VelocitaMassima\","
				+" \"ServiceCode\""
				+" FROM"
				+" \"tblTreno\""
				+" JOIN \"tblPercorsoLocalita\" ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblTreno\".\"IDTreno\")"
				+" LEFT JOIN \"tblPercorsoArco\" ON (\"tblPercorsoLocalita\".\"IDTreno\" = \"tblPercorsoArco\".\"IDTreno\" AND \"tblPercorsoLocalita\".\"Passaggio\"=\"tblPercorsoArco\".\"Passaggio\")"
				+" WHERE \"tblPercorsoLocalita\".\"IDTreno\"="+idTreno.getIDTreno()
				+" ORDER BY \"tblPercorsoLocalita\".\"IDTreno\",\"Passaggio\";";

		
		ResultSet res = stmt.executeQuery(query);
		
		while (res.next()){
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			
			//IDTreno
			dpl.idTreno = idTreno;
			//Passaggio
			dpl.passaggio = res.getInt("Passaggio");
			//TipoPassaggio
			dpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			//IDLocalita
			dpl.idLocalita = res.getInt("IDLocalita");
			//IDBinarioPiazzamento
			dpl.idBinarioPiazzamento = res.getInt("IDBinario"); if (res.wasNull()){dpl.idBinarioPiazzamento = null;}
			//OraArrivo
			dpl.oraArrivo = res.getInt("Arrivo"); if (res.wasNull()){dpl.oraArrivo = null;}
			//OraPartenza
			dpl.oraPartenza = res.getInt("Partenza"); if (res.wasNull()){dpl.oraPartenza = null;}
			//ArrivoPubblicato
			dpl.arrivoPubblicato = res.getInt("ArrivoPubblicato"); if (res.wasNull()){dpl.arrivoPubblicato = null;}
			//PartenzaPubblicata
			dpl.partenzaPubblicata = res.getInt("PartenzaPubblicata"); if (res.wasNull()){dpl.partenzaPubblicata = null;}
			//TempoDiSostaMinimo
			dpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo"); if (res.wasNull()){dpl.tempoDiSostaMinimo = null;}
			//TempoDiSostaAddizionale
			dpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale"); if (res.wasNull()){dpl.tempoDiSostaAddizionale = null;}
			//TempoDiSostaSupplementare
			dpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare"); if (res.wasNull()){dpl.tempoDiSostaSupplementare = null;}
			//Arco
			int idArco = res.getInt("IDArco");
			// No arc object is created when the LEFT JOIN finds no arc for this passage.
			if (!res.wasNull()){
				DatiPercorsoArco dpa = new DatiPercorsoArco();
				dpa.idTreno = dpl.idTreno;
				dpa.passaggio = dpl.passaggio;
				dpl.datiPercorsoArco = dpa;
				//IDArco
				dpa.idArco = idArco;
				//TempoPercorrenzaMinimo
				dpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo"); if (res.wasNull()){dpa.tempoPercorrenzaMinimo = null;}
				//TempoPercorrenzaAddizionale
				dpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto"); if (res.wasNull()){dpa.tempoPercorrenzaAddizionale = null;}
				//TempoPercorrenzaSupplementare
				dpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare"); if (res.wasNull()){dpa.tempoPercorrenzaSupplementare = null;}
				//TempoPercorrenzaUlteriore
				dpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore"); if (res.wasNull()){dpa.tempoPercorrenzaUlteriore = null;}
				//VelocitaImpostazione
				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione"); if (res.wasNull()){velocitaImpostazione = null;}
				dpa.setVelocitaImpostazione(velocitaImpostazione);
				//VelocitaMassima
				Integer velocitaMassima = res.getInt("VelocitaMassima"); if (res.wasNull()){velocitaMassima = null;}
				dpa.setVelocitaMassima(velocitaMassima);
				//ServiceCode
				String serviceCode = res.getString("ServiceCode"); if (res.wasNull()){serviceCode = null;}
				dpa.setServiceCode(serviceCode);
			}
			
			//Orario Interpolato
			dpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

			// Rows arrive ordered by Passaggio, so appending keeps the route in order; unlike
			// leggiPercorsoTreni, the departure and arrival dwell times are not cleared here.
			percorso.addLast(dpl);
		}

		res.close();
		
		return percorso;
	}
	
	/**
	 * Legge il percorso di una lista di famiglie
	 * 
	 * @param setIDFamiglie Lista delle famiglie
	 * @return Mappa fra ID della famiglia e lista di dati sul percorso
	 */
	public HashMap<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> leggiPercorsoFamiglie(Collection<Integer> setIDFamiglie) throws SQLException {
		// Refuses to read outside a transaction. The check only looks at the permit count and does
		// not acquire or release it.
		if (semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		HashMap<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> datiPercorsoFamiglie = new HashMap<Integer, LinkedList<DatiFamigliaPercorsoLocalita>>();

		// Every requested family is mapped to an empty list before reading. A family with no rows
		// in the scenario still appears in the result, with an empty list.
		for (int idFamiglia:setIDFamiglie)
			datiPercorsoFamiglie.put(idFamiglia, new LinkedList<DatiFamigliaPercorsoLocalita>());

		String s = "";

		// Filters by the connector's idScenario, not by setIDFamiglie. The family IDs only decide
		// which keys exist in the returned map.
		s += "SELECT \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\", \"tblFamigliaPercorsoLocalita\".\"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaArrivo\", \"AssimmetriaPartenza\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMassimo\", \"OrarioInterpolato\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\" FROM \"tblFamigliaTreni\" JOIN \"tblFamigliaPercorsoLocalita\" ON (\"tblFamigliaPercorsoLocalita\".\"IDFamiglia\" = \"tblFamigliaTreni\".\"IDFamiglia\") LEFT JOIN \"tblFamigliaPercorsoArco\" ON (\"tblFamigliaPercorsoLocalita\".\"IDFamiglia\" = \"tblFamigliaPercorsoArco\".\"IDFamiglia\" AND \"tblFamigliaPercorsoLocalita\".\"Passaggio\"=\"tblFamigliaPercorsoArco\".\"Passaggio\") WHERE \"IDScenario\"="+idScenario+" ORDER BY \"IDFamiglia\",\"Passaggio\";";

		// Leggo
		ResultSet res = stmt.executeQuery(s);

		// Builds one DatiFamigliaPercorsoLocalita per route row, attaching arc data when present.
		while(res.next()){
			DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
			
			dfpl.idFamiglia = res.getInt("IDFamiglia");
			dfpl.passaggio = res.getInt("Passaggio");
			// valueOf throws if the column is NULL or holds a name that is not a TipoPassaggio
			// constant, and the whole read stops with it.
			dfpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			dfpl.idLocalita = res.getInt("IDLocalita");
			dfpl.oraArrivo = res.getInt("Arrivo");
			// Every wasNull must come right after the getter it refers to. getInt returns 0 for
			// SQL NULL, so moving another read in between would test the wrong column.
			if (res.wasNull())
				dfpl.oraArrivo = null;
			dfpl.oraPartenza = res.getInt("Partenza");
			if (res.wasNull())
				dfpl.oraPartenza = null;

			dfpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
			if (res.wasNull())
				dfpl.tempoDiSostaMinimo = null;
			dfpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
			if (res.wasNull())
				dfpl.tempoDiSostaAddizionale = null;
			dfpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
			if (res.wasNull())
				dfpl.tempoDiSostaSupplementare = null;
			// The asymmetries are read without a NULL check, so a NULL value becomes 0.
			dfpl.assimmetriaArrivo = res.getInt("AssimmetriaArrivo");
			dfpl.assimmetriaPartenza = res.getInt("AssimmetriaPartenza");
			int idBinarioStazione1 = res.getInt("IDBinario1");
			
			if (res.wasNull())
				dfpl.setPiazzamento1(null);
			else dfpl.setPiazzamento1(idBinarioStazione1);
				
			// The placement type is read independently of IDBinario1. It must hold a valid
			// TipologiaPiazzamento name even when the track is NULL.
			dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento1")));
			
			int idBinarioStazione2 = res.getInt("IDBinario2");
			
			if (res.wasNull())
				dfpl.setPiazzamento2(null);
			else dfpl.setPiazzamento2(idBinarioStazione2);

			dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento2")));		

			dfpl.tempoDiSostaMassimo = res.getInt("TempoDiSostaMassimo");
			if (res.wasNull())
				dfpl.tempoDiSostaMassimo = null;
			dfpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
			if (res.wasNull())
				dfpl.arrivoPubblicato = null;
			dfpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
			if (res.wasNull())
				dfpl.partenzaPubblicata = null;
			// getBoolean returns false for SQL NULL, so a NULL reads as not interpolated.
			dfpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

			// Dati dell'arco, presenti solo se la LEFT JOIN ha trovato una riga
			int idArco = res.getInt("IDArco");

			// IDArco is NULL only when the LEFT JOIN found no arc row for this IDFamiglia and
			// Passaggio. In that case datiFamigliaPercorsoArco stays unset and no arc column is
			// read.
			if (!res.wasNull()) {
				DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();

				// The arc copies the row's family and step so it can be matched back to its
				// location without the parent object.
				dfpa.idFamiglia = dfpl.idFamiglia;
				dfpa.passaggio = dfpl.passaggio;

				dfpl.datiFamigliaPercorsoArco = dfpa;

				dfpa.idArco = idArco;

				// IDArcoInverso has no NULL check, so a missing inverse arc becomes 0.
				dfpa.idArcoInverso = res.getInt("IDArcoInverso");
				dfpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
				if (res.wasNull())
					dfpa.tempoPercorrenzaMinimo = null;
				dfpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
				if (res.wasNull())
					dfpa.tempoPercorrenzaAddizionale = null;
				dfpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
				if (res.wasNull())
					dfpa.tempoPercorrenzaSupplementare = null;
				dfpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
				if (res.wasNull())
					dfpa.tempoPercorrenzaUlteriore = null;

				// Speeds are boxed before the NULL check so the setter receives null rather than 0
				// when the column is empty.
				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
				if (res.wasNull())
					velocitaImpostazione = null;
				dfpa.setVelocitaImpostazione(velocitaImpostazione);
				Integer velocitaImpostazioneInversa = res.getInt("VelocitaImpostazioneInversa");
				if (res.wasNull())
					velocitaImpostazioneInversa = null;
				dfpa.setVelocitaImpostazioneInversa(velocitaImpostazioneInversa);
				Integer velocitaMassima = res.getInt("VelocitaMassima");
				if (res.wasNull())
					velocitaMassima = null;
				dfpa.setVelocitaMassima(velocitaMassima);
				Integer velocitaMassimaInversa = res.getInt("VelocitaMassimaInversa");
				if (res.wasNull())
					velocitaMassimaInversa = null;
				dfpa.setVelocitaMassimaInversa(velocitaMassimaInversa);

				String serviceCode = res.getString("ServiceCode");
				if (res.wasNull())
					serviceCode = null;
				dfpa.setServiceCode(serviceCode);
				String serviceCodeInverso = res.getString("ServiceCodeInverso");
				if (res.wasNull())
					serviceCodeInverso = null;
				dfpa.setServiceCodeInverso(serviceCodeInverso);
			}

			// Rows arrive ordered by IDFamiglia and Passaggio, so addLast leaves each family's
			// list in increasing Passaggio order.
			LinkedList<DatiFamigliaPercorsoLocalita> ldpl = datiPercorsoFamiglie.get(dfpl.idFamiglia);

			ldpl.addLast(dfpl);
		}

		// Closed here only on normal completion. Nothing remains to read once the loop has
		// returned false.
		res.close();

		return datiPercorsoFamiglie;
	}

	/**
	 * Legge il percorso di una famiglia
	 * 
	 * @param idFamiglia ID della famiglia
	 * @return Lista di dati sul percorso
	 */
	protected LinkedList<DatiFamigliaPercorsoLocalita> leggiPercorsoFamiglia(int idFamiglia) throws SQLException {
		// Same transaction rule as leggiPercorsoFamiglia: a permit must already be held.
		if (semaphore.availablePermits() > 0)
			throw new RuntimeException("Devo prima iniziare una transazione!");

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<DatiFamigliaPercorsoLocalita>();
		String s = "";

		// Reads the route rows of a single family without any scenario filter. The columns are
		// qualified because both joined tables have IDFamiglia and Passaggio.
		s += "SELECT \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\", \"tblFamigliaPercorsoLocalita\".\"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaArrivo\", \"AssimmetriaPartenza\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMassimo\", \"OrarioInterpolato\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\" FROM \"tblFamigliaPercorsoLocalita\" LEFT JOIN \"tblFamigliaPercorsoArco\" ON (\"tblFamigliaPercorsoLocalita\".\"IDFamiglia\" = \"tblFamigliaPercorsoArco\".\"IDFamiglia\" AND \"tblFamigliaPercorsoLocalita\".\"Passaggio\"=\"tblFamigliaPercorsoArco\".\"Passaggio\") WHERE \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\"="+idFamiglia+" ORDER BY \"tblFamigliaPercorsoLocalita\".\"IDFamiglia\",\"tblFamigliaPercorsoLocalita\".\"Passaggio\";";

		// Leggo
		ResultSet res = stmt.executeQuery(s);

		while(res.next()){
			DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
	
			dfpl.idFamiglia = res.getInt("IDFamiglia");
			dfpl.passaggio = res.getInt("Passaggio");
			// Throws on NULL or unknown names, as in the multi-family read.
			dfpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			dfpl.idLocalita = res.getInt("IDLocalita");
			dfpl.oraArrivo = res.getInt("Arrivo");
			// Each wasNull refers to the getter just before it, so the pairs must stay adjacent.
			if (res.wasNull())
				dfpl.oraArrivo = null;
			dfpl.oraPartenza = res.getInt("Partenza");
			if (res.wasNull())
				dfpl.oraPartenza = null;
	
			dfpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
			if (res.wasNull())
				dfpl.tempoDiSostaMinimo = null;
			dfpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
			if (res.wasNull())
				dfpl.tempoDiSostaAddizionale = null;
			dfpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
			if (res.wasNull())
				dfpl.tempoDiSostaSupplementare = null;
			dfpl.assimmetriaArrivo = res.getInt("AssimmetriaArrivo");
			dfpl.assimmetriaPartenza = res.getInt("AssimmetriaPartenza");
			int idBinarioStazione1 = res.getInt("IDBinario1");
			
			if (res.wasNull())
				dfpl.setPiazzamento1(null);
			else dfpl.setPiazzamento1(idBinarioStazione1);
				
			dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento1")));
			
			int idBinarioStazione2 = res.getInt("IDBinario2");
			
			if (res.wasNull())
				dfpl.setPiazzamento2(null);
			else dfpl.setPiazzamento2(idBinarioStazione2);

			dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento2")));		

			dfpl.tempoDiSostaMassimo = res.getInt("TempoDiSostaMassimo");
			if (res.wasNull())
				dfpl.tempoDiSostaMassimo = null;
			dfpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
			if (res.wasNull())
				dfpl.arrivoPubblicato = null;
			dfpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
			if (res.wasNull())
				dfpl.partenzaPubblicata = null;
			dfpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

			// Dati dell'arco, presenti solo se la LEFT JOIN ha trovato una riga
			int idArco = res.getInt("IDArco");

			// A NULL IDArco means the LEFT JOIN found no arc for this step, so no arc data is
			// attached.
			if (!res.wasNull()) {
				DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();

				dfpa.idFamiglia = dfpl.idFamiglia;
				dfpa.passaggio = dfpl.passaggio;

				dfpl.datiFamigliaPercorsoArco = dfpa;

				dfpa.idArco = idArco;

				dfpa.idArcoInverso = res.getInt("IDArcoInverso");
				dfpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
				if (res.wasNull())
					dfpa.tempoPercorrenzaMinimo = null;
				dfpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
				if (res.wasNull())
					dfpa.tempoPercorrenzaAddizionale = null;
				dfpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
				if (res.wasNull())
					dfpa.tempoPercorrenzaSupplementare = null;
				dfpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
				if (res.wasNull())
					dfpa.tempoPercorrenzaUlteriore = null;

				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
				if (res.wasNull())
					velocitaImpostazione = null;
				dfpa.setVelocitaImpostazione(velocitaImpostazione);
				Integer velocitaImpostazioneInversa = res.getInt("VelocitaImpostazioneInversa");
				if (res.wasNull())
					velocitaImpostazioneInversa = null;
				dfpa.setVelocitaImpostazioneInversa(velocitaImpostazioneInversa);
				Integer velocitaMassima = res.getInt("VelocitaMassima");
				if (res.wasNull())
					velocitaMassima = null;
				dfpa.setVelocitaMassima(velocitaMassima);
				Integer velocitaMassimaInversa = res.getInt("VelocitaMassimaInversa");
				if (res.wasNull())
					velocitaMassimaInversa = null;
				dfpa.setVelocitaMassimaInversa(velocitaMassimaInversa);

				String serviceCode = res.getString("ServiceCode");
				if (res.wasNull())
					serviceCode = null;
				dfpa.setServiceCode(serviceCode);
				String serviceCodeInverso = res.getString("ServiceCodeInverso");
				if (res.wasNull())
					serviceCodeInverso = null;
				dfpa.setServiceCodeInverso(serviceCodeInverso);
			}
			
			// The ORDER BY on Passaggio makes this list follow the route's step order.
			percorso.addLast(dfpl);
		}

		// The result set is released before returning the assembled list.
		res.close();

		return percorso;
	}

	

	/**
	 * Replaces the stored route of one family: with salvataggioStorico it first closes the open
	 * history rows at idVersione - 1 and writes new ones valid from idVersione, then deletes and
	 * rewrites the current tables. Locations are always written; an arc row is written only for a
	 * location whose datiFamigliaPercorsoArco is non-null. An empty percorso leaves the family
	 * with no current rows.
	 */
	public void scriviPercorsoFamiglia(int idFamiglia, LinkedList<DatiFamigliaPercorsoLocalita> percorso, int idVersione) throws SQLException {

		// Controllo che sia stata avviata una transazione
		if (semaphore.availablePermits() > 0) {
			// The semaphore has a single permit and is held for the length of a transaction, so a
			// free permit means no transaction is open. The check does not show whether the
			// calling thread is the one holding the permit.
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		// Se ho abilitato il salvataggio storico
		if (salvataggioStorico) {
			// Chiusura degli allungamenti per questa famiglia
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoLocalitaAllungamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			// The allungamento history tables are closed here but no new allungamento rows are
			// written afterwards, so with history enabled this family has no open allungamento
			// rows once the method returns.
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoArcoAllungamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

			// Chiusura della famiglia
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoArco_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			// A history row counts as open while IDVersioneOrarioA equals 2147483646, one below
			// Integer.MAX_VALUE. Only open rows that started before idVersione are closed, so
			// calling again with the same idVersione leaves the rows written by the earlier call
			// untouched. Example: idVersione 12 closes open rows from version 11 or earlier,
			// setting IDVersioneOrarioA to 11.
			stmt.executeUpdate("UPDATE \"tblFamigliaPercorsoLocalita_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
		}


		// Cancellazione degli allungamenti per questa famiglia
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalitaAllungamento\" WHERE \"IDFamiglia\"=" + idFamiglia);
		// Rows are deleted by IDFamiglia alone, so every current row of the family goes, including
		// any passaggio that is not in the new percorso.
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArcoAllungamento\" WHERE \"IDFamiglia\"=" + idFamiglia);

		// Cancellazione della famiglia
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArco\" WHERE \"IDFamiglia\"=" + idFamiglia);
		// The allungamento rows are deleted before the arc and location rows, which keeps the same
		// child-before-parent order as the history updates above.
		stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalita\" WHERE \"IDFamiglia\"=" + idFamiglia);


		if (salvataggioStorico) {

			// Preparo i due statement per i locHalt e gli edge
			PreparedStatement pstmtLocStorico = con.prepareStatement("INSERT INTO \"tblFamigliaPercorsoLocalita_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaPartenza\", \"AssimmetriaArrivo\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"TempoDiSostaMassimo\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			// Parameters 1 to 3 are the same for every row, so they are set once and the loop
			// overwrites only the remaining ones.
			pstmtLocStorico.setInt(1, idVersione);
			// Writes the open-ended marker, the same 2147483646 that the UPDATE statements above
			// use to find open rows.
			pstmtLocStorico.setLong(2, PGSQL_MAXINT);
			pstmtLocStorico.setInt(3, idFamiglia);

			PreparedStatement pstmtArcoStorico = con.prepareStatement("INSERT INTO \"tblFamigliaPercorsoArco_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"Passaggio\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtArcoStorico.setInt(1, idVersione);
			pstmtArcoStorico.setLong(2, PGSQL_MAXINT);
			pstmtArcoStorico.setInt(3, idFamiglia);

			// Salvataggio dei locHalt
			for (DatiFamigliaPercorsoLocalita dfpl : percorso) {

				// History rows are inserted one at a time with executeUpdate, while the current
				// tables further down use batches.
				pstmtLocStorico.setInt(4, dfpl.passaggio);
				pstmtLocStorico.setString(5, dfpl.tipoPassaggio.toString());
				pstmtLocStorico.setInt(6, dfpl.idLocalita);
				// Nullable Integer fields become SQL NULL, because unboxing a null with setInt
				// would throw NullPointerException. The remaining fields are unboxed directly, so
				// assimmetria, orarioInterpolato, the tipologia values and tipoPassaggio must be
				// non-null.
				if (dfpl.oraArrivo == null) pstmtLocStorico.setNull(7, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(7, dfpl.oraArrivo);
				if (dfpl.oraPartenza == null) pstmtLocStorico.setNull(8, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(8, dfpl.oraPartenza);
				if (dfpl.tempoDiSostaMinimo == null) pstmtLocStorico.setNull(9, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(9, dfpl.tempoDiSostaMinimo);
				if (dfpl.tempoDiSostaAddizionale == null) pstmtLocStorico.setNull(10, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(10, dfpl.tempoDiSostaAddizionale);
				if (dfpl.tempoDiSostaSupplementare == null) pstmtLocStorico.setNull(11, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(11, dfpl.tempoDiSostaSupplementare);
				pstmtLocStorico.setInt(12, dfpl.assimmetriaPartenza);
				pstmtLocStorico.setInt(13, dfpl.assimmetriaArrivo);
				pstmtLocStorico.setString(14, dfpl.getTipologiaPiazzamento1().toString());
				if (dfpl.getPiazzamento1() == null) pstmtLocStorico.setNull(15, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(15, dfpl.getPiazzamento1());
				pstmtLocStorico.setString(16, dfpl.getTipologiaPiazzamento2().toString());
				if (dfpl.getPiazzamento2() == null) pstmtLocStorico.setNull(17, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(17, dfpl.getPiazzamento2());
				if (dfpl.tempoDiSostaMassimo == null) pstmtLocStorico.setNull(18, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(18, dfpl.tempoDiSostaMassimo);
				if (dfpl.arrivoPubblicato == null) pstmtLocStorico.setNull(19, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(19, dfpl.arrivoPubblicato);
				if (dfpl.partenzaPubblicata == null) pstmtLocStorico.setNull(20, java.sql.Types.INTEGER); else pstmtLocStorico.setInt(20, dfpl.partenzaPubblicata);
				pstmtLocStorico.setBoolean(21, dfpl.orarioInterpolato);
				pstmtLocStorico.executeUpdate();

				// Preparo gli edge
				if (dfpl.datiFamigliaPercorsoArco != null) {
					// This writes into the caller's object, so after the call each arc carries the
					// family id and the passaggio of its location, even if the insert later fails.
					dfpl.datiFamigliaPercorsoArco.idFamiglia = idFamiglia;
					dfpl.datiFamigliaPercorsoArco.passaggio = dfpl.passaggio;

					// The arc's passaggio was just copied from its location, so each arc is stored
					// under the passaggio of the location that owns it.
					pstmtArcoStorico.setInt(4, dfpl.datiFamigliaPercorsoArco.passaggio);
					pstmtArcoStorico.setInt(5, dfpl.datiFamigliaPercorsoArco.idArco);
					pstmtArcoStorico.setInt(6, dfpl.datiFamigliaPercorsoArco.idArcoInverso);
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArcoStorico.setNull(7, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(7, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArcoStorico.setNull(8, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(8, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArcoStorico.setNull(9, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(9, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArcoStorico.setNull(10, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(10, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
					if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione() == null) pstmtArcoStorico.setNull(11, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(11, dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione());
					if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa() == null) pstmtArcoStorico.setNull(12, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(12, dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa());
					if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassima() == null) pstmtArcoStorico.setNull(13, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(13, dfpl.datiFamigliaPercorsoArco.getVelocitaMassima());
					if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa() == null) pstmtArcoStorico.setNull(14, java.sql.Types.INTEGER); else pstmtArcoStorico.setInt(14, dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa());
					// ServiceCode columns are text, so their nulls are bound as VARCHAR and not
					// INTEGER.
					if (dfpl.datiFamigliaPercorsoArco.getServiceCode() == null) pstmtArcoStorico.setNull(15, java.sql.Types.VARCHAR); else pstmtArcoStorico.setString(15, dfpl.datiFamigliaPercorsoArco.getServiceCode());
					if (dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso() == null) pstmtArcoStorico.setNull(16, java.sql.Types.VARCHAR); else pstmtArcoStorico.setString(16, dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso());
					pstmtArcoStorico.executeUpdate();

				}
			}

			// Both statements are left unclosed if an insert throws. The transaction is not rolled
			// back here; that is left to whoever opened it.
			pstmtLocStorico.close();
			pstmtArcoStorico.close();
		}




		// Preparo i due statement per i locHalt e gli edge
		PreparedStatement pstmtLoc = con.prepareStatement("INSERT INTO \"tblFamigliaPercorsoLocalita\"(\"IDFamiglia\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaPartenza\", \"AssimmetriaArrivo\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"TempoDiSostaMassimo\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		// The family id is bound once and is kept for every row added to the batch.
		pstmtLoc.setInt(1, idFamiglia);
		PreparedStatement pstmtArco = con.prepareStatement("INSERT INTO \"tblFamigliaPercorsoArco\"(\"IDFamiglia\", \"Passaggio\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		pstmtArco.setInt(1, idFamiglia);

		// Salvataggio dei locHalt
		for (DatiFamigliaPercorsoLocalita dfpl : percorso) {

			// Sets the family id on the caller's location objects. The history loop above does not
			// do this.
			dfpl.idFamiglia = idFamiglia;


			pstmtLoc.setInt(2, dfpl.passaggio);
			pstmtLoc.setString(3, dfpl.tipoPassaggio.toString());
			pstmtLoc.setInt(4, dfpl.idLocalita);
			if (dfpl.oraArrivo == null) pstmtLoc.setNull(5, java.sql.Types.INTEGER); else pstmtLoc.setInt(5, dfpl.oraArrivo);
			if (dfpl.oraPartenza == null) pstmtLoc.setNull(6, java.sql.Types.INTEGER); else pstmtLoc.setInt(6, dfpl.oraPartenza);
			if (dfpl.tempoDiSostaMinimo == null) pstmtLoc.setNull(7, java.sql.Types.INTEGER); else pstmtLoc.setInt(7, dfpl.tempoDiSostaMinimo);
			if (dfpl.tempoDiSostaAddizionale == null) pstmtLoc.setNull(8, java.sql.Types.INTEGER); else pstmtLoc.setInt(8, dfpl.tempoDiSostaAddizionale);
			if (dfpl.tempoDiSostaSupplementare == null) pstmtLoc.setNull(9, java.sql.Types.INTEGER); else pstmtLoc.setInt(9, dfpl.tempoDiSostaSupplementare);
			pstmtLoc.setInt(10, dfpl.assimmetriaPartenza);
			pstmtLoc.setInt(11, dfpl.assimmetriaArrivo);
			pstmtLoc.setString(12, dfpl.getTipologiaPiazzamento1().toString());
			if (dfpl.getPiazzamento1() == null) pstmtLoc.setNull(13, java.sql.Types.INTEGER); else pstmtLoc.setInt(13, dfpl.getPiazzamento1());
			pstmtLoc.setString(14, dfpl.getTipologiaPiazzamento2().toString());
			if (dfpl.getPiazzamento2() == null) pstmtLoc.setNull(15, java.sql.Types.INTEGER); else pstmtLoc.setInt(15, dfpl.getPiazzamento2());
			if (dfpl.tempoDiSostaMassimo == null) pstmtLoc.setNull(16, java.sql.Types.INTEGER); else pstmtLoc.setInt(16, dfpl.tempoDiSostaMassimo);
			if (dfpl.arrivoPubblicato == null) pstmtLoc.setNull(17, java.sql.Types.INTEGER); else pstmtLoc.setInt(17, dfpl.arrivoPubblicato);
			if (dfpl.partenzaPubblicata == null) pstmtLoc.setNull(18, java.sql.Types.INTEGER); else pstmtLoc.setInt(18, dfpl.partenzaPubblicata);
			pstmtLoc.setBoolean(19, dfpl.orarioInterpolato);
			// Rows are only queued here; nothing reaches the database until executeBatch below.
			pstmtLoc.addBatch();

			// Preparo gli edge
			if (dfpl.datiFamigliaPercorsoArco != null) {
				dfpl.datiFamigliaPercorsoArco.idFamiglia = idFamiglia;
				dfpl.datiFamigliaPercorsoArco.passaggio = dfpl.passaggio;

				pstmtArco.setInt(2, dfpl.datiFamigliaPercorsoArco.passaggio);
				pstmtArco.setInt(3, dfpl.datiFamigliaPercorsoArco.idArco);
				pstmtArco.setInt(4, dfpl.datiFamigliaPercorsoArco.idArcoInverso);
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArco.setNull(5, java.sql.Types.INTEGER); else pstmtArco.setInt(5, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArco.setNull(6, java.sql.Types.INTEGER); else pstmtArco.setInt(6, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArco.setNull(7, java.sql.Types.INTEGER); else pstmtArco.setInt(7, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArco.setNull(8, java.sql.Types.INTEGER); else pstmtArco.setInt(8, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
				if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione() == null) pstmtArco.setNull(9, java.sql.Types.INTEGER); else pstmtArco.setInt(9, dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione());
				if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa() == null) pstmtArco.setNull(10, java.sql.Types.INTEGER); else pstmtArco.setInt(10, dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa());
				if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassima() == null) pstmtArco.setNull(11, java.sql.Types.INTEGER); else pstmtArco.setInt(11, dfpl.datiFamigliaPercorsoArco.getVelocitaMassima());
				if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa() == null) pstmtArco.setNull(12, java.sql.Types.INTEGER); else pstmtArco.setInt(12, dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa());
				if (dfpl.datiFamigliaPercorsoArco.getServiceCode() == null) pstmtArco.setNull(13, java.sql.Types.VARCHAR); else pstmtArco.setString(13, dfpl.datiFamigliaPercorsoArco.getServiceCode());
				if (dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso() == null) pstmtArco.setNull(14, java.sql.Types.VARCHAR); else pstmtArco.setString(14, dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso());
				pstmtArco.addBatch();

			}
		}

		// Locations are flushed before arcs. If executeBatch throws, the statements are not closed
		// and the earlier deletes stay pending in the open transaction.
		pstmtLoc.executeBatch();
		pstmtLoc.close();
		// Running executeBatch with nothing queued, when no location has an arc, sends no rows.
		pstmtArco.executeBatch();
		pstmtArco.close();

	}


	public Map<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> leggiPiazzamentiTreniSingoli(Collection<IDTreno> collectionIDTreno) throws SQLException {
		// Every public method here requires the caller to hold the single permit of the semaphore.
		// If a permit is still available, no transaction is open and the method throws before
		// touching the database.
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// The result is keyed by the integer train id, so when two IDTreno values in the
		// collection share an id, the last one wins. Only single trains are kept here; family
		// trains are read by leggiPiazzamentiDiversiCorseFamiglie.
		Map<Integer, IDTreno> temp = new HashMap<>();
		for (IDTreno idT : collectionIDTreno) {
			if (idT.isTrenoSingolo()) {
				temp.put(idT.getIDTreno(), idT);
			}
		}
		HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> datiPiazzamentiTreni = new HashMap<>();
		String query = "SELECT \"tblPercorsoLocalita\".\"IDTreno\", \"tblPercorsoLocalita\".\"Passaggio\", "
				+ "\"IDBinario\" FROM \"tblPercorsoLocalita\" JOIN \"tblTreno\" ON (\"tblPercorsoLocalita\""
				+ ".\"IDTreno\" = \"tblTreno\".\"IDTreno\") WHERE \"IDScenario\"=" + idScenario + " ORDER BY"
				+ " \"IDTreno\",\"Passaggio\";";
		// The query returns every train in the scenario, and rows whose id is not in temp are
		// skipped. An empty collection therefore gives an empty map, yet the query still runs.
		ResultSet res = stmt.executeQuery(query);
		while (res.next()) {
			DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
			IDTreno idT = temp.get(res.getInt(1));
			if (idT != null) {
				dpp.idTreno = idT;
				dpp.passaggioFamiglia = res.getInt(2);
				dpp.idBinario = res.getInt(3);
				// getInt returns 0 for a SQL NULL, so wasNull is what tells a missing track apart
				// from track 0.
				if (res.wasNull()) dpp.idBinario = null;
				Map<Integer, DatiPercorsoPiazzamento> midpp = datiPiazzamentiTreni.get(idT);
				if (midpp == null) {
					midpp = new HashMap<>();
					datiPiazzamentiTreni.put(idT, midpp);
				}
				// Within one train, entries are keyed by Passaggio, so a repeated Passaggio would
				// overwrite the earlier entry.
				midpp.put(dpp.passaggioFamiglia, dpp);
			}
		}
		return datiPiazzamentiTreni;
	}



	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////LETTURA E SCRITTURA INFORMAZIONI TRENO COMUNI AD OGNI CORSA DI UNA STESSA FAMIGLIA///////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> leggiPiazzamentiDiversiCorseFamiglie(Collection<IDTreno> collectionIDTreno) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// This is the mirror of the filter in leggiPiazzamentiTreniSingoli: only non-single
		// (family) trains are kept, and their placements come from tblFamigliaTrenoPiazzamento.
		Map<Integer, IDTreno> temp = new HashMap<>();
		for (IDTreno idT : collectionIDTreno) {
			if (!idT.isTrenoSingolo()) {
				temp.put(idT.getIDTreno(), idT);
			}
		}
		HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> datiPiazzamentiTreni = new HashMap<>();
		String query = "SELECT \"tblFamigliaTrenoPiazzamento\".\"IDTreno\", \"tblFamigliaTrenoPiazzamento\".\"Passaggio\", "
						+ "\"IDBinario\" FROM \"tblTreno\" JOIN \"tblFamigliaTrenoPiazzamento\" ON (\"tblFamigliaTrenoPiazzamento\""
						+ ".\"IDTreno\" = \"tblTreno\".\"IDTreno\") WHERE \"IDScenario\"=" + idScenario
						+ " ORDER BY \"IDTreno\",\"Passaggio\";";
		ResultSet res = stmt.executeQuery(query);
		while (res.next()) {
			DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
			IDTreno idT = temp.get(res.getInt(1));
			if (idT != null) {
				dpp.idTreno = idT;
				dpp.passaggioFamiglia = res.getInt(2);
				dpp.idBinario = res.getInt(3);
				if (res.wasNull()) dpp.idBinario = null;
				Map<Integer, DatiPercorsoPiazzamento> midpp = datiPiazzamentiTreni.get(idT);
				if (midpp == null) {
					midpp = new HashMap<>();
					datiPiazzamentiTreni.put(idT, midpp);
				}
				midpp.put(dpp.passaggioFamiglia, dpp);
			}
		}
		return datiPiazzamentiTreni;
	}

	public HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> leggiPiazzamentiDiversi(Map<IDTreno, ? extends DatiTreno> mapTreni) throws SQLException {
		// Only the keys are used, and single trains among them are dropped by the callee.
		return leggiPiazzamentiDiversiCorseFamiglie(mapTreni.keySet());
	}	

	public void scriviPiazzamentiDiversi(IDTreno idTreno, Map<Integer, DatiPercorsoPiazzamento> mapDPP, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// A null map returns before any delete, so the stored placements stay untouched. An empty
		// map instead deletes them all and inserts nothing.
		if (mapDPP == null) return;
		// History update: open rows (IDVersioneOrarioA = 2147483646) that began before idVersione
		// are closed at idVersione-1. The new rows then open at idVersione. For example, with
		// idVersione 7, an open row starting at 3 becomes 3..6, and new rows are 7..2147483646.
		if (this.salvataggioStorico) {
			stmt.executeUpdate("UPDATE \"tblFamigliaTrenoPiazzamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblFamigliaTrenoPiazzamento_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"IDBinario\") VALUES (?, ?, ?, ?, ?);");
			// Parameters 1 to 3 stay bound across executeUpdate calls, so only Passaggio and
			// IDBinario change per row.
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, PGSQL_MAXINT);
			pstmtStorico.setInt(3, idTreno.getIDTreno());
			for (DatiPercorsoPiazzamento dpp : mapDPP.values()) {
				// This mutates the caller's objects so that they point at the train they were
				// saved under.
				dpp.idTreno = idTreno;
				pstmtStorico.setInt(4, dpp.passaggioFamiglia);
				pstmtStorico.setInt(5, dpp.idBinario);
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
		// Current placements are replaced wholesale: every row for the train is deleted, then the
		// whole map is reinserted.
		stmt.executeUpdate("DELETE FROM \"tblFamigliaTrenoPiazzamento\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTrenoPiazzamento\"(\"IDTreno\", \"Passaggio\", \"IDBinario\") VALUES (?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		for (DatiPercorsoPiazzamento dpp : mapDPP.values()) {
			dpp.idTreno = idTreno;
			pstmt.setInt(2, dpp.passaggioFamiglia);
			pstmt.setInt(3, dpp.idBinario);
			pstmt.executeUpdate();
		}
		pstmt.close();
	}

	////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////
	/////////LETTURA E SCRITTURA PERCORSO DI OGNI CORSA DI UNA STESSA FAMIGLIA/////////
	//////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	public void scriviPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// The four history tables are closed with the same rule as the placements. This runs
		// before the current tables are cleared, and new history rows are inserted only after the
		// current rows are written.
		if (this.salvataggioStorico) {
			stmt.executeUpdate("UPDATE \"tblPercorsoLocalitaAllungamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			stmt.executeUpdate("UPDATE \"tblPercorsoArcoAllungamento_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			stmt.executeUpdate("UPDATE \"tblPercorsoLocalita_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			stmt.executeUpdate("UPDATE \"tblPercorsoArco_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione-1)
					+ " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<"
					+ idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
		}
		// All four route tables for this train are emptied, so the list passed in becomes the
		// complete route. The two Allungamento tables are cleared but not refilled here.
		stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalitaAllungamento\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		stmt.executeUpdate("DELETE FROM \"tblPercorsoArcoAllungamento\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		stmt.executeUpdate("DELETE FROM \"tblPercorsoArco\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		PreparedStatement pstmtLoc = con.prepareStatement("INSERT INTO \"tblPercorsoLocalita\"(\"IDTreno\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmtArco = con.prepareStatement("INSERT INTO \"tblPercorsoArco\"(\"IDTreno\", \"Passaggio\", \"IDArco\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaMassima\", \"ServiceCode\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		for (DatiPercorsoLocalita dpl : percorso) {
			// A departure passage keeps no arrival times and an arrival passage keeps no departure
			// times. These fields are cleared on the caller's objects, so both the current insert
			// and the history insert below see the nulls.
			if (dpl.tipoPassaggio.isPartenza()) {
				dpl.oraArrivo = null;
				dpl.arrivoPubblicato = null;
			}
			if (dpl.tipoPassaggio.isArrivo()) {
				dpl.oraPartenza = null;
				dpl.partenzaPubblicata = null;
			}
			// The train id is stamped on each passage and its arc. The history loop reads the
			// arc's idTreno and relies on this assignment having already happened.
			dpl.idTreno = idTreno;
			pstmtLoc.setInt(1, idTreno.getIDTreno());
			pstmtLoc.setInt(2, dpl.passaggio);
			pstmtLoc.setString(3, dpl.tipoPassaggio.toString());
			pstmtLoc.setInt(4, dpl.idLocalita);
			if (dpl.idBinarioPiazzamento == null) pstmtLoc.setNull(5, Types.INTEGER);
			else pstmtLoc.setInt(5, dpl.idBinarioPiazzamento);
			if (dpl.oraArrivo == null) pstmtLoc.setNull(6, Types.INTEGER);
			else pstmtLoc.setInt(6, dpl.oraArrivo);
			if (dpl.oraPartenza == null) pstmtLoc.setNull(7, Types.INTEGER);
			else pstmtLoc.setInt(7, dpl.oraPartenza);
			if (dpl.arrivoPubblicato == null) pstmtLoc.setNull(8, Types.INTEGER);
			else pstmtLoc.setInt(8, dpl.arrivoPubblicato);
			if (dpl.partenzaPubblicata == null) pstmtLoc.setNull(9, Types.INTEGER);
			else pstmtLoc.setInt(9, dpl.partenzaPubblicata);
			if (dpl.tempoDiSostaMinimo == null) pstmtLoc.setNull(10, Types.INTEGER);
			else pstmtLoc.setInt(10, dpl.tempoDiSostaMinimo);
			if (dpl.tempoDiSostaAddizionale == null) pstmtLoc.setNull(11, Types.INTEGER);
			else pstmtLoc.setInt(11, dpl.tempoDiSostaAddizionale);
			if (dpl.tempoDiSostaSupplementare == null) pstmtLoc.setNull(12, Types.INTEGER);
			else pstmtLoc.setInt(12, dpl.tempoDiSostaSupplementare);
			pstmtLoc.setBoolean(13, dpl.orarioInterpolato);
			// Passage and arc rows are batched and sent only after the loop, passages before arcs.
			// A passage without datiPercorsoArco contributes no arc row.
			pstmtLoc.addBatch();
			if (dpl.datiPercorsoArco != null) {
				dpl.datiPercorsoArco.idTreno = dpl.idTreno;
				dpl.datiPercorsoArco.passaggio = dpl.passaggio;
				pstmtArco.setInt(1, dpl.datiPercorsoArco.idTreno.getIDTreno());
				pstmtArco.setInt(2, dpl.datiPercorsoArco.passaggio);
				pstmtArco.setInt(3, dpl.datiPercorsoArco.idArco);
				if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArco.setNull(4, Types.INTEGER);
				else pstmtArco.setInt(4, dpl.datiPercorsoArco.tempoPercorrenzaMinimo);
				if (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArco.setNull(5, Types.INTEGER);
				else pstmtArco.setInt(5, dpl.datiPercorsoArco.tempoPercorrenzaAddizionale);
				if (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArco.setNull(6, Types.INTEGER);
				else pstmtArco.setInt(6, dpl.datiPercorsoArco.tempoPercorrenzaSupplementare);
				if (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArco.setNull(7, Types.INTEGER);
				else pstmtArco.setInt(7, dpl.datiPercorsoArco.tempoPercorrenzaUlteriore);
				if (dpl.datiPercorsoArco.getVelocitaImpostazione() == null) pstmtArco.setNull(8, Types.INTEGER);
				else pstmtArco.setInt(8, dpl.datiPercorsoArco.getVelocitaImpostazione());
				if (dpl.datiPercorsoArco.getVelocitaMassima() == null) pstmtArco.setNull(9, Types.INTEGER);
				else pstmtArco.setInt(9, dpl.datiPercorsoArco.getVelocitaMassima());
				if (dpl.datiPercorsoArco.getServiceCode() == null) pstmtArco.setNull(10, Types.VARCHAR);
				else pstmtArco.setString(10, dpl.datiPercorsoArco.getServiceCode());
				pstmtArco.addBatch();
			}
		}
		pstmtLoc.executeBatch();
		pstmtArco.executeBatch();
		pstmtLoc.close();
		pstmtArco.close();
		if (this.salvataggioStorico) {
			PreparedStatement pstmtLocStorico = con.prepareStatement("INSERT INTO \"tblPercorsoLocalita_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			// The version columns are bound once for all history rows. Each row opens at
			// idVersione with the open-ended marker 2147483646.
			pstmtLocStorico.setInt(1, idVersione);
			pstmtLocStorico.setLong(2, PGSQL_MAXINT);
			PreparedStatement pstmtArcoStorico = con.prepareStatement("INSERT INTO \"tblPercorsoArco_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"IDArco\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaMassima\", \"ServiceCode\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtArcoStorico.setInt(1, idVersione);
			pstmtArcoStorico.setLong(2, PGSQL_MAXINT);
			// This loop walks the same list a second time, after the first loop has already
			// normalised and stamped it. Rows here are executed one at a time rather than batched.
			for (DatiPercorsoLocalita dpl : percorso) {
				pstmtLocStorico.setInt(3, idTreno.getIDTreno());
				pstmtLocStorico.setInt(4, dpl.passaggio);
				pstmtLocStorico.setString(5, dpl.tipoPassaggio.toString());
				pstmtLocStorico.setInt(6, dpl.idLocalita);
				if (dpl.idBinarioPiazzamento == null) pstmtLocStorico.setNull(7, Types.INTEGER);
				else pstmtLocStorico.setInt(7, dpl.idBinarioPiazzamento);
				if (dpl.oraArrivo == null) pstmtLocStorico.setNull(8, Types.INTEGER);
				else pstmtLocStorico.setInt(8, dpl.oraArrivo);
				if (dpl.oraPartenza == null) pstmtLocStorico.setNull(9, Types.INTEGER);
				else pstmtLocStorico.setInt(9, dpl.oraPartenza);
				if (dpl.arrivoPubblicato == null) pstmtLocStorico.setNull(10, Types.INTEGER);
				else pstmtLocStorico.setInt(10, dpl.arrivoPubblicato);
				if (dpl.partenzaPubblicata == null) pstmtLocStorico.setNull(11, Types.INTEGER);
				else pstmtLocStorico.setInt(11, dpl.partenzaPubblicata);
				if (dpl.tempoDiSostaMinimo == null) pstmtLocStorico.setNull(12, Types.INTEGER);
				else pstmtLocStorico.setInt(12, dpl.tempoDiSostaMinimo);
				if (dpl.tempoDiSostaAddizionale == null) pstmtLocStorico.setNull(13, Types.INTEGER);
				else pstmtLocStorico.setInt(13, dpl.tempoDiSostaAddizionale);
				if (dpl.tempoDiSostaSupplementare == null) pstmtLocStorico.setNull(14, Types.INTEGER);
				else pstmtLocStorico.setInt(14, dpl.tempoDiSostaSupplementare);
				pstmtLocStorico.setBoolean(15, dpl.orarioInterpolato);
				pstmtLocStorico.executeUpdate();
				if (dpl.datiPercorsoArco != null) {
					pstmtArcoStorico.setInt(3, dpl.datiPercorsoArco.idTreno.getIDTreno());
					pstmtArcoStorico.setInt(4, dpl.datiPercorsoArco.passaggio);
					pstmtArcoStorico.setInt(5, dpl.datiPercorsoArco.idArco);
					if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArcoStorico.setNull(6, Types.INTEGER);
					else pstmtArcoStorico.setInt(6, dpl.datiPercorsoArco.tempoPercorrenzaMinimo);
					if (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArcoStorico.setNull(7, Types.INTEGER);
					else pstmtArcoStorico.setInt(7, dpl.datiPercorsoArco.tempoPercorrenzaAddizionale);
					if (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArcoStorico.setNull(8, Types.INTEGER);
					else pstmtArcoStorico.setInt(8, dpl.datiPercorsoArco.tempoPercorrenzaSupplementare);
					if (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArcoStorico.setNull(9, Types.INTEGER);
					else pstmtArcoStorico.setInt(9, dpl.datiPercorsoArco.tempoPercorrenzaUlteriore);
					if (dpl.datiPercorsoArco.getVelocitaImpostazione() == null) pstmtArcoStorico.setNull(10, Types.INTEGER);
					else pstmtArcoStorico.setInt(10, dpl.datiPercorsoArco.getVelocitaImpostazione());
					if (dpl.datiPercorsoArco.getVelocitaMassima() == null) pstmtArcoStorico.setNull(11, Types.INTEGER);
					else pstmtArcoStorico.setInt(11, dpl.datiPercorsoArco.getVelocitaMassima());
					if (dpl.datiPercorsoArco.getServiceCode() == null) pstmtArcoStorico.setNull(12, Types.VARCHAR);
					else pstmtArcoStorico.setString(12, dpl.datiPercorsoArco.getServiceCode());
					pstmtArcoStorico.executeUpdate();
				}
			}
			pstmtLocStorico.close();
			pstmtArcoStorico.close();
		}
	}

	/******************************************************************************************
	 * Scrittura percorsi treni
	 ******************************************************************************************/
	public void scriviPercorsoTreni(HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>> percorsi, int idVersione) throws SQLException {
		// The semaphore works as a "no transaction open" flag: a free permit means none has been
		// started, so every write and read here refuses to run until a permit has been taken.
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");
		// This batched method keeps no history tables: with historical saving on, each path is
		// written by scriviPercorsoTreno, which also keeps the history rows.
		if (salvataggioStorico) {
			for (Map.Entry<IDTreno, LinkedList<DatiPercorsoLocalita>> e : percorsi.entrySet()) {
				scriviPercorsoTreno(e.getKey(), e.getValue(), idVersione);
			}
			return;
		}

		PreparedStatement pstmtDel1 = con.prepareStatement("DELETE FROM \"tblPercorsoLocalitaAllungamento\" WHERE \"IDTreno\"=?");
		PreparedStatement pstmtDel2 = con.prepareStatement("DELETE FROM \"tblPercorsoArcoAllungamento\" WHERE \"IDTreno\"=?");
		PreparedStatement pstmtDel3 = con.prepareStatement("DELETE FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\"=?");
		PreparedStatement pstmtDel4 = con.prepareStatement("DELETE FROM \"tblPercorsoArco\" WHERE \"IDTreno\"=?");
		PreparedStatement pstmtLoc = con.prepareStatement("INSERT INTO \"tblPercorsoLocalita\"(\"IDTreno\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement pstmtArco = con.prepareStatement("INSERT INTO \"tblPercorsoArco\"(\"IDTreno\", \"Passaggio\", \"IDArco\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaMassima\", \"ServiceCode\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

		// Counts stop rows, not trains, so a flush can fall in the middle of one train's stops;
		// that train's deletes are already in the batch being flushed, so they still run before
		// its inserts.
		int currentBatchSize = 0;
		final int maxBatchSize = 100;
		for (Map.Entry<IDTreno, LinkedList<DatiPercorsoLocalita>> e : percorsi.entrySet()) {
			IDTreno idTreno = e.getKey();
			LinkedList<DatiPercorsoLocalita> percorso = e.getValue();

			// Cancella percorsi precedenti
			pstmtDel1.setInt(1, idTreno.getIDTreno());
			pstmtDel1.addBatch();

			pstmtDel2.setInt(1, idTreno.getIDTreno());
			pstmtDel2.addBatch();

			pstmtDel3.setInt(1, idTreno.getIDTreno());
			pstmtDel3.addBatch();

			pstmtDel4.setInt(1, idTreno.getIDTreno());
			pstmtDel4.addBatch();

			for (DatiPercorsoLocalita dpl : percorso) {
				// A departure stop keeps no arrival time and an arrival stop keeps no departure
				// time. The caller's objects are changed in place, not only the rows written.
				if (dpl.tipoPassaggio.isPartenza()) {
					// Cancella l'arrivo
					dpl.oraArrivo = null;
					dpl.arrivoPubblicato = null;
				}

				if (dpl.tipoPassaggio.isArrivo()) {
					// Cancella la partenza
					dpl.oraPartenza = null;
					dpl.partenzaPubblicata = null;
				}

				dpl.idTreno = idTreno;

				// Scrivi percorso
				pstmtLoc.setInt(1, idTreno.getIDTreno());
				pstmtLoc.setInt(2, dpl.passaggio);
				pstmtLoc.setString(3, dpl.tipoPassaggio.toString());
				pstmtLoc.setInt(4, dpl.idLocalita);
				if (dpl.idBinarioPiazzamento == null) pstmtLoc.setNull(5, Types.INTEGER); else pstmtLoc.setInt(5, dpl.idBinarioPiazzamento);
				if (dpl.oraArrivo == null) pstmtLoc.setNull(6, Types.INTEGER); else pstmtLoc.setInt(6, dpl.oraArrivo);
				if (dpl.oraPartenza == null) pstmtLoc.setNull(7, Types.INTEGER); else pstmtLoc.setInt(7, dpl.oraPartenza);
				if (dpl.arrivoPubblicato == null) pstmtLoc.setNull(8, Types.INTEGER); else pstmtLoc.setInt(8, dpl.arrivoPubblicato);
				if (dpl.partenzaPubblicata == null) pstmtLoc.setNull(9, Types.INTEGER); else pstmtLoc.setInt(9, dpl.partenzaPubblicata);
				if (dpl.tempoDiSostaMinimo == null) pstmtLoc.setNull(10, Types.INTEGER); else pstmtLoc.setInt(10, dpl.tempoDiSostaMinimo);
				if (dpl.tempoDiSostaAddizionale == null) pstmtLoc.setNull(11, Types.INTEGER); else pstmtLoc.setInt(11, dpl.tempoDiSostaAddizionale);
				if (dpl.tempoDiSostaSupplementare == null) pstmtLoc.setNull(12, Types.INTEGER); else pstmtLoc.setInt(12, dpl.tempoDiSostaSupplementare);
				pstmtLoc.setBoolean(13, dpl.orarioInterpolato);
				pstmtLoc.addBatch();

				// A stop without arc data writes only its location row. The arc row takes the
				// train and passage from its stop, so the two rows share the same key.
				if (dpl.datiPercorsoArco != null) {
					dpl.datiPercorsoArco.idTreno = dpl.idTreno;
					dpl.datiPercorsoArco.passaggio = dpl.passaggio;

					// Scrivi percorso arco
					pstmtArco.setInt(1, dpl.datiPercorsoArco.idTreno.getIDTreno());
					pstmtArco.setInt(2, dpl.datiPercorsoArco.passaggio);
					pstmtArco.setInt(3, dpl.datiPercorsoArco.idArco);
					if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo == null) pstmtArco.setNull(4, Types.INTEGER); else pstmtArco.setInt(4, dpl.datiPercorsoArco.tempoPercorrenzaMinimo);
					if (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null) pstmtArco.setNull(5, Types.INTEGER); else pstmtArco.setInt(5, dpl.datiPercorsoArco.tempoPercorrenzaAddizionale);
					if (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null) pstmtArco.setNull(6, Types.INTEGER); else pstmtArco.setInt(6, dpl.datiPercorsoArco.tempoPercorrenzaSupplementare);
					if (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null) pstmtArco.setNull(7, Types.INTEGER); else pstmtArco.setInt(7, dpl.datiPercorsoArco.tempoPercorrenzaUlteriore);
					if (dpl.datiPercorsoArco.getVelocitaImpostazione() == null) pstmtArco.setNull(8, Types.INTEGER); else pstmtArco.setInt(8, dpl.datiPercorsoArco.getVelocitaImpostazione());
					if (dpl.datiPercorsoArco.getVelocitaMassima() == null) pstmtArco.setNull(9, Types.INTEGER); else pstmtArco.setInt(9, dpl.datiPercorsoArco.getVelocitaMassima());
					if (dpl.datiPercorsoArco.getServiceCode() == null) pstmtArco.setNull(10, Types.VARCHAR); else pstmtArco.setString(10, dpl.datiPercorsoArco.getServiceCode());
					pstmtArco.addBatch();
				}

				// Execute your Prepared Statements
				if (++currentBatchSize == maxBatchSize) {
					pstmtDel1.executeBatch();
					pstmtDel2.executeBatch();
					pstmtDel3.executeBatch();
					pstmtDel4.executeBatch();
					pstmtLoc.executeBatch();
					pstmtArco.executeBatch();
					currentBatchSize = 0;
				}
			}
		}

		// Sends whatever is left below the batch size, including the deletes of trains whose route
		// list is empty, which never reach the counter inside the loop.
		pstmtDel1.executeBatch();
		pstmtDel2.executeBatch();
		pstmtDel3.executeBatch();
		pstmtDel4.executeBatch();
		pstmtLoc.executeBatch();
		pstmtArco.executeBatch();

		pstmtDel1.close();
		pstmtDel2.close();
		pstmtDel3.close();
		pstmtDel4.close();
		pstmtLoc.close();
		pstmtArco.close();
	}

	/******************************************************************************************
	 * Cambi di composizione treno
	 ******************************************************************************************/
	public void scriviCambiComposizioneTreno(IDTreno idTreno, List<? extends IDatiCambioComposizioneTreno> ldcc, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		// Old rows are deleted before the null check, so passing a null list clears the train's
		// composition and rolling stock and writes nothing new.
		stmt.executeUpdate("DELETE FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());
		stmt.executeUpdate("DELETE FROM \"tblRotabileTreno\" WHERE \"IDTreno\"=" + idTreno.getIDTreno());

		if (ldcc == null) return;

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblComposizioneTreno\"(\"IDTreno\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		for (IDatiCambioComposizioneTreno dcc : ldcc) {
			// Entries without a composition model write no composition row, but the rolling-stock
			// loop below still writes their rolling stock for that same passage.
			if (dcc.getComposizioneModel() != null) {
				pstmt.setInt(2, dcc.getDaPassaggio());
				pstmt.setInt(3, dcc.getComposizioneModel().getID());
				if (dcc.getRango() == null) pstmt.setNull(4, Types.INTEGER); else pstmt.setInt(4, dcc.getRango().getID());
				if (dcc.getPesoTrailer() == null) pstmt.setNull(5, Types.DOUBLE); else pstmt.setDouble(5, dcc.getPesoTrailer());
				if (dcc.getLunghezzaTrailer() == null) pstmt.setNull(6, Types.DOUBLE); else pstmt.setDouble(6, dcc.getLunghezzaTrailer());
				if (dcc.getPesoTotale() == null) pstmt.setNull(7, Types.DOUBLE); else pstmt.setDouble(7, dcc.getPesoTotale());
				if (dcc.getLunghezzaTotale() == null) pstmt.setNull(8, Types.DOUBLE); else pstmt.setDouble(8, dcc.getLunghezzaTotale());
				if (dcc.getVelocitaMassima() == null) pstmt.setNull(9, Types.DOUBLE); else pstmt.setDouble(9, dcc.getVelocitaMassima());
				pstmt.executeUpdate();
			}
		}
		pstmt.close();

		pstmt = con.prepareStatement("INSERT INTO \"tblRotabileTreno\"(\"IDTreno\", \"DaPassaggio\", \"Progressivo\", \"IDRotabile\") VALUES (?, ?, ?, ?);");
		pstmt.setInt(1, idTreno.getIDTreno());
		for (IDatiCambioComposizioneTreno dcc : ldcc) {
			pstmt.setInt(2, dcc.getDaPassaggio());
			for (IDatiRotabiliTreno drt : dcc.getRotabili()) {
				pstmt.setInt(3, drt.getIndice());
				pstmt.setInt(4, drt.getRotabile().getID());
				pstmt.executeUpdate();
			}
		}
		pstmt.close();

		if (salvataggioStorico) {
			// Closes the open history rows of versions before this one at idVersione - 1. Open
			// rows are marked by the end version 2147483646, so for idVersione 10 every row still
			// open from a version below 10 ends at 9. The new rows below are then opened from 10
			// to 2147483646.
			stmt.executeUpdate("UPDATE \"tblComposizioneTreno_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
			stmt.executeUpdate("UPDATE \"tblRotabileTreno_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

			// The composition history keeps only the composition id; rank, weights, lengths and
			// speed are not kept here, unlike the family history.
			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblComposizioneTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"DaPassaggio\", \"IDComposizione\") VALUES (?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, PGSQL_MAXINT);
			pstmtStorico.setInt(3, idTreno.getIDTreno());
			for (IDatiCambioComposizioneTreno dcc : ldcc) {
				if (dcc.getComposizioneModel() != null) {
					pstmtStorico.setInt(4, dcc.getDaPassaggio());
					pstmtStorico.setInt(5, dcc.getComposizioneModel().getID());
					pstmtStorico.executeUpdate();
				}
			}
			pstmtStorico.close();

			pstmtStorico = con.prepareStatement("INSERT INTO \"tblRotabileTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"DaPassaggio\", \"Progressivo\", \"IDRotabile\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, PGSQL_MAXINT);
			pstmtStorico.setInt(3, idTreno.getIDTreno());
			for (IDatiCambioComposizioneTreno dcc : ldcc) {
				pstmtStorico.setInt(4, dcc.getDaPassaggio());
				for (IDatiRotabiliTreno drt : dcc.getRotabili()) {
					pstmtStorico.setInt(5, drt.getIndice());
					pstmtStorico.setInt(6, drt.getRotabile().getID());
					pstmtStorico.executeUpdate();
				}
			}
			pstmtStorico.close();
		}
	}

	/******************************************************************************************
	 * Cambi di composizione famiglia
	 ******************************************************************************************/
	public void scriviCambiComposizioneFamiglia(int idFamiglia, List<IDatiCambioComposizioneFamiglia> ldcc, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		// As for trains, a null list still deletes the family's current composition rows.
		stmt.executeUpdate("DELETE FROM \"tblComposizioneFamiglia\" WHERE \"IDFamiglia\"=" + idFamiglia);
		if (ldcc == null) return;

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblComposizioneFamiglia\"(\"IDFamiglia\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, idFamiglia);
		for (IDatiCambioComposizioneFamiglia dcc : ldcc) {
			pstmt.setInt(2, dcc.getDaPassaggio());
			// Unlike the train version, there is no null check on the composition, so every entry
			// must have one.
			pstmt.setInt(3, dcc.getComposizione().getID());
			if (dcc.getRango() == null) pstmt.setNull(4, Types.INTEGER); else pstmt.setInt(4, dcc.getRango().getID());
			if (dcc.getPesoTrailer() == null) pstmt.setNull(5, Types.DOUBLE); else pstmt.setDouble(5, dcc.getPesoTrailer());
			if (dcc.getLunghezzaTrailer() == null) pstmt.setNull(6, Types.DOUBLE); else pstmt.setDouble(6, dcc.getLunghezzaTrailer());
			if (dcc.getPesoTotale() == null) pstmt.setNull(7, Types.DOUBLE); else pstmt.setDouble(7, dcc.getPesoTotale());
			if (dcc.getLunghezzaTotale() == null) pstmt.setNull(8, Types.DOUBLE); else pstmt.setDouble(8, dcc.getLunghezzaTotale());
			if (dcc.getVelocitaMassima() == null) pstmt.setNull(9, Types.DOUBLE); else pstmt.setDouble(9, dcc.getVelocitaMassima());
			pstmt.executeUpdate();
		}
		pstmt.close();

		if (salvataggioStorico) {
			// Same closing of open history rows as for trains: anything still open at 2147483646
			// from an earlier version ends at idVersione - 1.
			stmt.executeUpdate("UPDATE \"tblComposizioneFamiglia_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblComposizioneFamiglia_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, PGSQL_MAXINT);
			pstmtStorico.setInt(3, idFamiglia);
			for (IDatiCambioComposizioneFamiglia dcc : ldcc) {
				pstmtStorico.setInt(4, dcc.getDaPassaggio());
				pstmtStorico.setInt(5, dcc.getComposizione().getID());
				if (dcc.getRango() == null) pstmtStorico.setNull(6, Types.INTEGER); else pstmtStorico.setInt(6, dcc.getRango().getID());
				if (dcc.getPesoTrailer() == null) pstmtStorico.setNull(7, Types.DOUBLE); else pstmtStorico.setDouble(7, dcc.getPesoTrailer());
				if (dcc.getLunghezzaTrailer() == null) pstmtStorico.setNull(8, Types.DOUBLE); else pstmtStorico.setDouble(8, dcc.getLunghezzaTrailer());
				if (dcc.getPesoTotale() == null) pstmtStorico.setNull(9, Types.DOUBLE); else pstmtStorico.setDouble(9, dcc.getPesoTotale());
				if (dcc.getLunghezzaTotale() == null) pstmtStorico.setNull(10, Types.DOUBLE); else pstmtStorico.setDouble(10, dcc.getLunghezzaTotale());
				if (dcc.getVelocitaMassima() == null) pstmtStorico.setNull(11, Types.DOUBLE); else pstmtStorico.setDouble(11, dcc.getVelocitaMassima());
				pstmtStorico.executeUpdate();
			}
			pstmtStorico.close();
		}
	}

	/******************************************************************************************
	 * Leggi festività nazionali
	 ******************************************************************************************/
	public HashMap<Integer, DatiFestivitaNazionali> leggiFestivitaNazionali() throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		HashMap<Integer, DatiFestivitaNazionali> ld = new HashMap<Integer, DatiFestivitaNazionali>();

		// Holidays are read for the current scenario only, keyed by their integer date. If two
		// rows share a date, the one read last replaces the earlier one in the map.
		ResultSet set = stmt.executeQuery("SELECT \"Nome\",\"Data\" FROM \"tblFestivitaNazionali\" WHERE \"IDScenario\"=" + idScenario + ";");
		while (set.next()) {
			DatiFestivitaNazionali dfn = new DatiFestivitaNazionali();
			dfn.descrizione = set.getString(1);
			dfn.data = set.getInt(2);
			ld.put(dfn.data, dfn);
		}

		set.close();
		return ld;
	}

	/******************************************************************************************
	 * Aggiungi festività nazionale
	 ******************************************************************************************/
	public boolean aggiungiFestivitaNazionale(DatiFestivitaNazionali dfn, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) throw new RuntimeException("Devo prima iniziare una transazione!");

		// Removing any holiday on the same date first keeps one row per date and scenario, so
		// adding a holiday twice replaces it instead of duplicating it.
		eliminaFestivitaNazionale(dfn.data, idVersione);

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFestivitaNazionali\"(\"Nome\", \"Data\", \"IDScenario\") VALUES (?, ?, ?);");
		pstmt.setString(1, dfn.descrizione);
		pstmt.setInt(2, dfn.data);
		pstmt.setInt(3, idScenario);
		pstmt.executeUpdate();
		pstmt.close();

		if (salvataggioStorico) {
			// The history row is opened from idVersione to 2147483646, matching the open-row
			// marker used when earlier history rows are closed.
			pstmt = con.prepareStatement("INSERT INTO \"tblFestivitaNazionali_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"Nome\", \"Data\", \"IDScenario\") VALUES (?, ?, ?, ?, ?);");
			pstmt.setInt(1, idVersione);
			pstmt.setLong(2, PGSQL_MAXINT);
			pstmt.setString(3, dfn.descrizione);
			pstmt.setInt(4, dfn.data);
			pstmt.setInt(5, idScenario);
			pstmt.executeUpdate();
			pstmt.close();
		}

		// Returns false on every path, including a successful insert, so callers cannot use the
		// result to tell whether the insert happened.
		return false;
	}

	public void eliminaFestivitaNazionale(int data, int idVersione) throws SQLException
	{

		// The semaphore starts with one permit; a free permit means no transaction has been begun,
		// so every writing or reading method refuses to run outside one.
		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		if (salvataggioStorico)
		{
			// History rows still open (IDVersioneOrarioA=2147483646) and started before this
			// version are closed at idVersione-1; the live row is then deleted. Example:
			// idVersione 5 sets the end to 4.
			stmt.executeUpdate("UPDATE \"tblFestivitaNazionali_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE ("
								+ "\"Data\"=" + data + " AND \"IDScenario\"=" + idScenario + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
		}

		stmt.executeUpdate("DELETE FROM \"tblFestivitaNazionali\" WHERE (\"Data\"=" + data + " AND \"IDScenario\"=" + idScenario + ");");

	}

	public Map<Integer, DatiPeriodicitaServizio> leggiPeriodicitaServizi(InterfacciaOrarioImpl io) throws SQLException
	{
		// ***************************************************
		// Le periodicita di base
		// ***************************************************
		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		HashMap<Integer, DatiPeriodicitaServizio> mapDP = new HashMap<>();
		PreparedStatement pstmt = con.prepareStatement("SELECT * FROM \"tblPeriodicitaServizio\" WHERE \"IDScenario\"=?;");
		pstmt.setInt(1, idScenario);
		ResultSet set = pstmt.executeQuery();

		while (set.next())
		{
			DatiPeriodicitaServizio dp = new DatiPeriodicitaServizio(false, io);

			dp.idServizio = set.getInt("IDServizio");
			dp.descrizione = set.getString("Descrizione");
			dp.nomeBreve = set.getString("NomeBreve");

			dp.daGiorno = set.getInt("DaGiorno");
			// getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing day apart from
			// day 0.
			if (set.wasNull())
			{
				dp.daGiorno = null;
			}

			dp.aGiorno = set.getInt("AGiorno");
			if (set.wasNull())
			{
				dp.aGiorno = null;
			}

			mapDP.put(dp.idServizio, dp);

		}
		set.close();
		pstmt.close();

		// **************************************************
		// I codici di periodicita: il codice e' salvato come array di booleani
		// **************************************************
		pstmt = con.prepareStatement("SELECT \"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\" FROM \"tblPeriodicitaCodici\" ORDER BY \"Progressivo\";");
		set = pstmt.executeQuery();
		while (set.next())
		{
			// Il primo elemento e' l'id del servizio
			int idServizio = set.getInt(1);

			// Trovo l'anello corretto
			DatiPeriodicitaServizio dps = mapDP.get(idServizio);

			// Il servizio puo' non essere tra quelli letti per questo scenario
			if (dps != null)
			{

				DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(dps);

				// Postgres returns a bool[] column as Boolean[]; each element is unboxed into
				// dpc.codice, so a NULL element in the stored array throws a NullPointerException
				// here.
				Boolean[] occorrenze = (Boolean[]) set.getArray(2).getArray();
				dpc.codice = new boolean[occorrenze.length];
				for (int x = 0; x < occorrenze.length; x++)
				{
					dpc.codice[x] = occorrenze[x];
				}

				dpc.progressivo = set.getInt(3);
				dpc.offsetPeriodicita = set.getInt(4);
				// A null offset marks a base code; other codes carry an offset.
				if (set.wasNull())
				{
					dpc.offsetPeriodicita = null;
				}

				dps.periodicitaCodici.add(dpc);

			}

		}
		set.close();
		pstmt.close();

		// Se ci sono piu' codici di base (vale a dire, con offsetPeriodicita=null)
		// ne tengo uno solo: il primo, sostituito dal successivo se ha codice vuoto
		for (DatiPeriodicitaServizio dps : mapDP.values())
		{

			DatiPeriodicitaCodice dpcBaseCorretto = null;
			for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
			{
				if (dpc.offsetPeriodicita == null)
				{
					if (dpcBaseCorretto == null)
					{
						dpcBaseCorretto = dpc;
					}
					else if (Arrays.equals(dpcBaseCorretto.codice, new boolean[7]))
					{
						dpcBaseCorretto = dpc;
					}
				}
			}

			// All base codes (offsetPeriodicita null) are removed and only the chosen one is put
			// back at the head of the list, so after loading a service has at most one base code
			// and it always comes first.
			if (dpcBaseCorretto != null)
			{
				// elimino i codici di base e poi aggiungo quello corretto per primo
				Iterator<DatiPeriodicitaCodice> iDPC = dps.periodicitaCodici.iterator();
				while (iDPC.hasNext())
				{
					DatiPeriodicitaCodice dpc = iDPC.next();
					if (dpc.offsetPeriodicita == null)
					{
						iDPC.remove();
					}
				}
				dps.periodicitaCodici.addFirst(dpcBaseCorretto);
			}

		}

		// **************************************************
		// Le periodicita speciali
		// **************************************************
		pstmt = con.prepareStatement("SELECT * FROM \"tblPeriodicitaSpeciale\";");
		set = pstmt.executeQuery();
		while (set.next())
		{

			int idServizio = set.getInt("IDServizio");

			// Dovrebbe essere non null
			DatiPeriodicitaServizio dps = mapDP.get(idServizio);

			// Rows whose service is not in this scenario's map are skipped.
			if (dps != null)
			{
				DatiPeriodicitaSpeciale dpsp = new DatiPeriodicitaSpeciale(dps);

				dpsp.sequenza = set.getInt("Sequenza");
				dpsp.includi = set.getBoolean("Includi");
				dpsp.daGiorno = set.getInt("DaGiorno");
				dpsp.aGiorno = set.getInt("AGiorno");

				dps.periodicitaSpeciali.add(dpsp);
			}

		}
		set.close();
		pstmt.close();

		return mapDP;

	}

	public int getNuovoIDPeriodicitaServizio() throws SQLException
	{

		// Il nuovo id viene preso dalla sequenza del database
		ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblPeriodicitaServizio_IDServizio_seq\"')");
		// Assumes nextval always returns one row.
		set.next();
		int newID = set.getInt(1);
		set.close();

		return newID;

	}

	public void aggiungiPeriodicitaServizio(DatiPeriodicitaServizio dps, int idVersione) throws SQLException
	{

		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaServizio\"(\"IDServizio\", \"Descrizione\", \"IDScenario\", \"NomeBreve\", \"DaGiorno\", \"AGiorno\") VALUES (?, ?, ?, ?, ?, ?);");
		pstmt.setInt(1, dps.idServizio);
		pstmt.setString(2, dps.descrizione);
		pstmt.setInt(3, idScenario);
		pstmt.setString(4, dps.nomeBreve);

		if (dps.daGiorno == null)
		{
			pstmt.setNull(5, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(5, dps.daGiorno);
		}

		if (dps.aGiorno == null)
		{
			pstmt.setNull(6, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(6, dps.aGiorno);
		}

		pstmt.executeUpdate();
		pstmt.close();

		// I codici di periodicita
		pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaCodici\"(\"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\") VALUES (?, ?, ?, ?);");
		// Progressivo is reassigned from 0 in list order and written back into dpc, so the base
		// code placed first on load is stored with Progressivo 0 and the history insert below
		// reuses these numbers.
		int index = 0;
		for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
		{
			dpc.progressivo = index;
			index++;

			pstmt.setInt(1, dps.idServizio);

			pstmt.setArray(2, con.createArrayOf("bool", toObject(dpc.codice)));

			pstmt.setInt(3, dpc.progressivo);

			if (dpc.offsetPeriodicita == null)
			{
				pstmt.setNull(4, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(4, dpc.offsetPeriodicita);
			}
			pstmt.executeUpdate();
		}

		pstmt.close();

		// Le periodicita speciali
		if (!dps.periodicitaSpeciali.isEmpty())
		{
			pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaSpeciale\"(\"IDServizio\", \"Sequenza\", \"Includi\", \"DaGiorno\", \"AGiorno\") VALUES (?, ?, ?, ?, ?);");
			// Sequenza of special periodicities starts from 1, unlike Progressivo which starts
			// from 0; the values are written back into each object before the history insert reads
			// them.
			index = 1;
			for (DatiPeriodicitaSpeciale dpSpec : dps.periodicitaSpeciali)
			{
				dpSpec.sequenza = index;
				index++;
				pstmt.setInt(1, dps.idServizio);
				pstmt.setInt(2, dpSpec.sequenza);
				pstmt.setBoolean(3, dpSpec.includi);
				// daGiorno and aGiorno of special periodicities are set with setInt, so they
				// cannot be null here, unlike the service's own day range.
				pstmt.setInt(4, dpSpec.daGiorno);
				pstmt.setInt(5, dpSpec.aGiorno);
				pstmt.executeUpdate();
			}

			pstmt.close();
		}

		// Aggiungo il valore storico
		if (salvataggioStorico)
		{
			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaServizio_Storico\""
								+ "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Descrizione\", \"IDScenario\", "
								+ "\"NomeBreve\", \"DaGiorno\", \"AGiorno\")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			// 2147483646 marks a history row as still valid; closing updates look for exactly this
			// value, so it must match the one used in the UPDATE statements.
			pstmtStorico.setLong(2, PGSQL_MAXINT);

			pstmtStorico.setInt(3, dps.idServizio);
			pstmtStorico.setString(4, dps.descrizione);
			pstmtStorico.setInt(5, idScenario);
			pstmtStorico.setString(6, dps.nomeBreve);

			if (dps.daGiorno == null)
			{
				pstmtStorico.setNull(7, Types.INTEGER);
			}
			else
			{
				pstmtStorico.setInt(7, dps.daGiorno);
			}

			if (dps.aGiorno == null)
			{
				pstmtStorico.setNull(8, Types.INTEGER);
			}
			else
			{
				pstmtStorico.setInt(8, dps.aGiorno);
			}

			pstmtStorico.executeUpdate();
			pstmtStorico.close();

			pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaCodici_Storico\""
								+ "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\")"
								+ " VALUES (?, ?, ?, ?, ?, ?);");

			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, PGSQL_MAXINT);
			for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
			{

				pstmtStorico.setInt(3, dps.idServizio);
				pstmtStorico.setArray(4, con.createArrayOf("bool", toObject(dpc.codice)));
				pstmtStorico.setInt(5, dpc.progressivo);

				if (dpc.offsetPeriodicita == null)
				{
					pstmtStorico.setNull(6, Types.INTEGER);
				}
				else
				{
					pstmtStorico.setInt(6, dpc.offsetPeriodicita);
				}
				pstmtStorico.executeUpdate();
			}

			pstmtStorico.close();

			if (!dps.periodicitaSpeciali.isEmpty())
			{
				pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaSpeciale_Storico\""
									+ "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Sequenza\", \"Includi\", "
									+ "\"DaGiorno\", \"AGiorno\") VALUES "
									+ "(?, ?, ?, ?, ?, ?, ?);");

				pstmtStorico.setInt(1, idVersione);
				pstmtStorico.setLong(2, PGSQL_MAXINT);
				for (DatiPeriodicitaSpeciale dpSpec : dps.periodicitaSpeciali)
				{
					pstmtStorico.setInt(3, dps.idServizio);
					pstmtStorico.setInt(4, dpSpec.sequenza);
					pstmtStorico.setBoolean(5, dpSpec.includi);
					pstmtStorico.setInt(6, dpSpec.daGiorno);
					pstmtStorico.setInt(7, dpSpec.aGiorno);
					pstmtStorico.executeUpdate();
				}
			}

		}
		// The service is marked as no longer new only after all inserts succeed; an SQLException
		// leaves it flagged as new.
		dps.setNonNuovo();
	}

	// **************************************************************
	// Modifica con storico: cancello i vecchi valori, aggiorno la versione
	// di fine e aggiungo i nuovi.
	// **************************************************************
	public void modificaPeriodicitaServizio(DatiPeriodicitaServizio dps, int idVersione) throws SQLException
	{
		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		// Codes and special periodicities are deleted and re-inserted in full instead of updated
		// row by row, so the stored set always equals the in-memory lists.
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaCodici\" WHERE \"IDServizio\"=" + dps.idServizio);
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaSpeciale\" WHERE \"IDServizio\"=" + dps.idServizio);

		if (salvataggioStorico)
		{

			// Open history rows are closed at idVersione-1 before new ones are inserted with
			// IDVersioneOrarioDa=idVersione; the condition Da<idVersione keeps rows added in this
			// same version from being closed.
			stmt.executeUpdate("UPDATE \"tblPeriodicitaCodici_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1)
								+ " WHERE (\"IDServizio\"=" + dps.idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

			stmt.executeUpdate("UPDATE \"tblPeriodicitaSpeciale_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1)
								+ " WHERE (\"IDServizio\"=" + dps.idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

			stmt.executeUpdate("UPDATE \"tblPeriodicitaServizio_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1)
								+ " WHERE (\"IDServizio\"=" + dps.idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

		}

		// The WHERE clause filters only on IDServizio, not on IDScenario, unlike the load which
		// selects by scenario.
		PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblPeriodicitaServizio\" SET \"Descrizione\"=?, "
							+ "\"NomeBreve\"=?, \"DaGiorno\"=?, \"AGiorno\"=? WHERE \"IDServizio\"=?;");

		pstmt.setString(1, dps.descrizione);
		pstmt.setString(2, dps.nomeBreve);

		if (dps.daGiorno == null)
		{
			pstmt.setNull(3, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(3, dps.daGiorno);
		}

		if (dps.aGiorno == null)
		{
			pstmt.setNull(4, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(4, dps.aGiorno);
		}

		pstmt.setInt(5, dps.idServizio);

		pstmt.executeUpdate();
		pstmt.close();

		// I codici di periodicita
		pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaCodici\"(\"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\") VALUES (?, ?, ?, ?);");
		int index = 0;
		for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
		{
			dpc.progressivo = index;
			index++;

			pstmt.setInt(1, dps.idServizio);

			pstmt.setArray(2, con.createArrayOf("bool", toObject(dpc.codice)));

			pstmt.setInt(3, dpc.progressivo);

			if (dpc.offsetPeriodicita == null)
			{
				pstmt.setNull(4, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(4, dpc.offsetPeriodicita);
			}
			pstmt.executeUpdate();
		}

		pstmt.close();

		// Le periodicita speciali
		if (!dps.periodicitaSpeciali.isEmpty())
		{
			pstmt = con.prepareStatement("INSERT INTO \"tblPeriodicitaSpeciale\"(\"IDServizio\", \"Sequenza\", \"Includi\", \"DaGiorno\", \"AGiorno\") VALUES (?, ?, ?, ?, ?);");
			index = 1;
			for (DatiPeriodicitaSpeciale dpSpec : dps.periodicitaSpeciali)
			{
				dpSpec.sequenza = index;
				index++;
				pstmt.setInt(1, dps.idServizio);
				pstmt.setInt(2, dpSpec.sequenza);
				pstmt.setBoolean(3, dpSpec.includi);
				pstmt.setInt(4, dpSpec.daGiorno);
				pstmt.setInt(5, dpSpec.aGiorno);
				pstmt.executeUpdate();
			}

			pstmt.close();
		}

		// Aggiungo il valore storico
		if (salvataggioStorico)
		{
			PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaServizio_Storico\"" + "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Descrizione\", \"IDScenario\", "
								+ "\"NomeBreve\", \"DaGiorno\", \"AGiorno\")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, PGSQL_MAXINT);

			pstmtStorico.setInt(3, dps.idServizio);
			pstmtStorico.setString(4, dps.descrizione);
			pstmtStorico.setInt(5, idScenario);
			pstmtStorico.setString(6, dps.nomeBreve);

			if (dps.daGiorno == null)
			{
				pstmtStorico.setNull(7, Types.INTEGER);
			}
			else
			{
				pstmtStorico.setInt(7, dps.daGiorno);
			}

			if (dps.aGiorno == null)
			{
				pstmtStorico.setNull(8, Types.INTEGER);
			}
			else
			{
				pstmtStorico.setInt(8, dps.aGiorno);
			}
			pstmtStorico.executeUpdate();
			pstmtStorico.close();

			pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaCodici_Storico\"" + "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Codice\", \"Progressivo\", \"OffsetPeriodicita\")"
								+ " VALUES (?, ?, ?, ?, ?, ?);");

			pstmtStorico.setInt(1, idVersione);
			pstmtStorico.setLong(2, PGSQL_MAXINT);
			for (DatiPeriodicitaCodice dpc : dps.periodicitaCodici)
			{

				pstmtStorico.setInt(3, dps.idServizio);
				pstmtStorico.setArray(4, con.createArrayOf("bool", toObject(dpc.codice)));
				pstmtStorico.setInt(5, dpc.progressivo);

				if (dpc.offsetPeriodicita == null)
				{
					pstmtStorico.setNull(6, Types.INTEGER);
				}
				else
				{
					pstmtStorico.setInt(6, dpc.offsetPeriodicita);
				}
				pstmtStorico.executeUpdate();
			}

			pstmtStorico.close();

			// Sequenza values used here were assigned in the insert loop above, so history and
			// live rows carry the same numbers.
			if (!dps.periodicitaSpeciali.isEmpty())
			{
				pstmtStorico = con.prepareStatement("INSERT INTO \"tblPeriodicitaSpeciale_Storico\"" + "(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDServizio\", \"Sequenza\", \"Includi\", "
									+ "\"DaGiorno\", \"AGiorno\") VALUES " + "(?, ?, ?, ?, ?, ?, ?);");

				pstmtStorico.setInt(1, idVersione);
				pstmtStorico.setLong(2, PGSQL_MAXINT);

				for (DatiPeriodicitaSpeciale dpSpec : dps.periodicitaSpeciali)
				{
					pstmtStorico.setInt(3, dps.idServizio);
					pstmtStorico.setInt(4, dpSpec.sequenza);
					pstmtStorico.setBoolean(5, dpSpec.includi);
					pstmtStorico.setInt(6, dpSpec.daGiorno);
					pstmtStorico.setInt(7, dpSpec.aGiorno);
					pstmtStorico.executeUpdate();
				}
				pstmtStorico.close();
			}

		}

	}

	public void eliminaPeriodicitaServizio(int idServizio, int idVersione) throws SQLException
	{
		if (semaphore.availablePermits() > 0)
		{
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}

		// Child rows of codes and special periodicities are deleted before the service row itself.
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaCodici\" WHERE \"IDServizio\"=" + idServizio);
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaSpeciale\" WHERE \"IDServizio\"=" + idServizio);
		stmt.executeUpdate("DELETE FROM \"tblPeriodicitaServizio\" WHERE \"IDServizio\"=" + idServizio);

		if (salvataggioStorico)
		{

			// History is not deleted: the open rows of codes, special periodicities and service
			// are closed at idVersione-1, leaving the service visible in earlier versions.
			stmt.executeUpdate("UPDATE \"tblPeriodicitaCodici_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE ("
								+ "\"IDServizio\"=" + idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

			stmt.executeUpdate("UPDATE \"tblPeriodicitaSpeciale_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE ("
								+ "\"IDServizio\"=" + idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");

			stmt.executeUpdate("UPDATE \"tblPeriodicitaServizio_Storico\" SET \"IDVersioneOrarioA\"=" + (idVersione - 1) + " WHERE ("
								+ "\"IDServizio\"=" + idServizio + " AND \"IDVersioneOrarioDa\"<" + idVersione + " AND \"IDVersioneOrarioA\"=" + PGSQL_MAXINT + ")");
		}

	}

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
			stmt.executeUpdate("UPDATE \"tblPeriodicitaTreno_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDTreno\"="+idTreno.getIDTreno()+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");

			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblPeriodicitaTreno_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"DaPassaggio\", \"Bitmask\", \"IDServizio\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1,idVersione);
			// 2147483646 marks a history row as still valid; the UPDATE above looks for exactly
			// this value.
			pstmtStorico.setLong(2,PGSQL_MAXINT);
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
			stmt.executeUpdate("UPDATE \"tblPeriodicitaFamiglia_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDFamiglia\"="+idFamiglia+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");

			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblPeriodicitaFamiglia_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"DaPassaggio\", \"IDServizio\") VALUES (?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1,idVersione);
			pstmtStorico.setLong(2,PGSQL_MAXINT);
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
			pstmtStorico.setLong(2,PGSQL_MAXINT);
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
			pstmtStorico.setLong(2,PGSQL_MAXINT);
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
			stmt.executeUpdate("UPDATE \"tblCorrispondenze_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+dtc.getIDCorrispondenza()+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblCorrispondenze_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCorrispondenza\", \"IDLocalita\", \"TempoMinimoInversione\", \"TempoMinimoProseguimento\") VALUES (?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1,idVersione);
			pstmtStorico.setLong(2,PGSQL_MAXINT);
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
			stmt.executeUpdate("UPDATE \"tblTrenoCorrispondente_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+dtc.getIDCorrispondenza()+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			PreparedStatement pstmtStorico=con.prepareStatement("INSERT INTO \"tblTrenoCorrispondente_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDCorrispondenza\", \"IDTreno\", \"Passaggio\", \"InArrivo\", \"CorrispondenzaPasseggeri\") VALUES (?, ?, ?, ?, ?, ?, ?);");
			pstmtStorico.setInt(1,idVersione);
			pstmtStorico.setLong(2,PGSQL_MAXINT);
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
			stmt.executeUpdate("UPDATE \"tblTrenoCorrispondente_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+idCorrispondenza+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			stmt.executeUpdate("UPDATE \"tblManovra_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+idCorrispondenza+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
			stmt.executeUpdate("UPDATE \"tblCorrispondenze_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+idCorrispondenza+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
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
			pstmtStorico.setLong(2, PGSQL_MAXINT);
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
			stmt.executeUpdate("UPDATE \"tblManovra_Storico\" SET \"IDVersioneOrarioA\"="+(idVersione-1)+" WHERE (\"IDCorrispondenza\"="+idCorrispondenza+" AND \"IDVersioneOrarioDa\"<"+idVersione+" AND \"IDVersioneOrarioA\"="+PGSQL_MAXINT+")");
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

    public void scriviPerditempiStazione(int idFamiglia, Set<DatiPerditempiStazione> perditempiDaSalvare, int idVersione) throws SQLException
    {
        // A free permit means no transaction has been started, so writing outside one is refused;
        // the permit must already be held by whoever opened the transaction.
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        // All existing rows of the family are deleted first, so the set passed in fully replaces
        // the family's station delays. An empty set leaves the family with no rows.
        stmt.executeUpdate("DELETE FROM \"tblFamigliaPerditempiStazione\" WHERE \"IDFamiglia\"="+idFamiglia);

        // The family ID is bound once, outside the loop, because it is the same for every inserted
        // row; only parameters 2 to 6 change for each element.
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaPerditempiStazione\"(\"IDFamiglia\", \"Passaggio\", \"Fermata\", \"PerditempoArrivo\", \"PerditempoPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");
        pstmt.setInt(1,idFamiglia);

        for (DatiPerditempiStazione dps: perditempiDaSalvare) {
            pstmt.setInt(2, dps.passaggio);
            pstmt.setBoolean(3, dps.fermata);
            pstmt.setInt(4, dps.perditempoArrivo);
            pstmt.setInt(5, dps.perditempoPartenza);
            // A missing platform is stored as 0, not as SQL NULL, both here and in the history
            // table, so readers of these tables must treat 0 as "no platform".
            if (dps.idBinarioStazione==null) {
                pstmt.setInt(6,0);
            } else {
                pstmt.setInt(6,dps.idBinarioStazione);
            }
            pstmt.executeUpdate();

            // The family ID is written back into each object only after its row is inserted, so if
            // an insert fails, that object and the later ones keep their previous family ID.
            dps.idFamiglia = idFamiglia;
        }

        pstmt.close();

        if (salvataggioStorico) {
            // History rows that are still open (end version equal to the marker value 2147483646)
            // and began before this version are closed at idVersione-1. With idVersione 12, an
            // open row starting at 7 becomes the range 7..11, and the new rows start at 12.
            stmt.executeUpdate("UPDATE "+"\"tblFamigliaPerditempiStazione_Storico\""+" SET "+"\"IDVersioneOrarioA\""+"="+(idVersione-1)+" WHERE ("+"\"IDFamiglia\"="+idFamiglia+" AND "+"\"IDVersioneOrarioDa\"<"+idVersione+" AND "+"\"IDVersioneOrarioA\""+"="+PGSQL_MAXINT+")");

            PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblFamigliaPerditempiStazione_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"Passaggio\", \"Fermata\", \"PerditempoArrivo\", \"PerditempoPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
            // The new history rows are opened at idVersione with the same end marker, so the next
            // save can find them and close them in the same way.
            pstmtStorico.setInt(1,idVersione);
            pstmtStorico.setLong(2,PGSQL_MAXINT);
            pstmtStorico.setInt(3,idFamiglia);
            for (DatiPerditempiStazione dps: perditempiDaSalvare) {
                pstmtStorico.setInt(4, dps.passaggio);
                pstmtStorico.setBoolean(5, dps.fermata);
                pstmtStorico.setInt(6, dps.perditempoArrivo);
                pstmtStorico.setInt(7, dps.perditempoPartenza);
                if (dps.idBinarioStazione==null) {
                    pstmtStorico.setInt(8,0);
                } else {
                    pstmtStorico.setInt(8,dps.idBinarioStazione);
                }
                pstmtStorico.executeUpdate();
            }
            pstmtStorico.close();
        }
    }

    /** Legge i dati delle ore di punta. Restituisce una mappa indicizzata per categoria e idArco contenente
     *  Set di IntervalloTemporale corrispondenti alle ore di punta di quell'arco per quella categoria
     *
     * @param categorie Collection di IDatiCategoriaTreno relativi alle categorie da leggere
     * @return Mappa di categorie con sotto mappa di IDArco con Set di IntervalloTemporale corrispondenti alle ore di punta di quell'arco per quella categoria
     * @throws SQLException
     */
    public Map<IDatiCategoriaTreno, Map<Integer,Set<IntervalloTemporale>>> leggiOreDiPunta(Collection<IDatiCategoriaTreno> categorie) throws SQLException
    {
        // Nota: in questo caso dobbiamo lavorare con gli IDatiCategoriaTreno, invece dell'ID

        Map<Integer,IDatiCategoriaTreno> mapCategorie = new HashMap<Integer, IDatiCategoriaTreno>();
        for (IDatiCategoriaTreno iCat : categorie) {
            mapCategorie.put(iCat.getID(), iCat);
        }

        Map<IDatiCategoriaTreno,Map<Integer,Set<IntervalloTemporale>>> ret = new HashMap<IDatiCategoriaTreno, Map<Integer,Set<IntervalloTemporale>>>();

        // The join with tblArco limits the result to arcs of the current scenario, since
        // tblOreDiPunta is filtered only through that table's IDScenario.
        String query = "SELECT \"IDCategoriaTreno\", \"tblOreDiPunta\".\"IDArco\", \"DaOra\", \"AOra\" FROM \"tblOreDiPunta\" JOIN \"tblArco\" ON (\"tblOreDiPunta\".\"IDArco\"=\"tblArco\".\"IDArco\") WHERE (\"IDScenario\"="+idScenario+");";
        ResultSet set = stmt.executeQuery(query);
        while (set.next()) {
            // A category ID that is not in the collection passed in maps to null, and its rows are
            // grouped under a null key instead of being skipped.
            final IDatiCategoriaTreno categoria = mapCategorie.get(set.getInt(1));
            final int idArco = set.getInt(2);

            final IntervalloTemporale it = new IntervalloTemporale(set.getInt(3), set.getInt(4));

            // The result is built lazily as category, then arc ID, then a set of intervals, so
            // categories or arcs with no peak hours are absent rather than mapped to empty
            // containers.
            Map<Integer,Set<IntervalloTemporale>> ret2 = ret.get(categoria);
            if (ret2==null) {
                ret2 = new HashMap<Integer, Set<IntervalloTemporale>>();
                ret.put(categoria, ret2);
            }

            Set<IntervalloTemporale> ret3 = ret2.get(idArco);
            if (ret3==null) {
                ret3 = new HashSet<IntervalloTemporale>();
                ret2.put(idArco,ret3);
            }
            ret3.add(it);
        }
        set.close();

        return ret;
    }

    /** Salva le ore di punta. */
    public void salvaOreDiPunta(Map<IDatiCategoriaTreno, Map<Integer,Set<IntervalloTemporale>>> datiOreDiPuntaAggiunte, Map<IDatiCategoriaTreno, Map<Integer,Set<IntervalloTemporale>>> datiOreDiPuntaRimosse) throws SQLException
    {
        // The delete matches category, arc and both interval bounds exactly, and the subquery
        // keeps it from touching arcs of other scenarios.
        PreparedStatement delStmt = con.prepareStatement("DELETE FROM \"tblOreDiPunta\" WHERE \"IDCategoriaTreno\" = ? AND \"IDArco\" = ? AND \"DaOra\" = ? AND \"AOra\" = ? AND \"IDArco\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDScenario\" = "+idScenario+");");
        // Unlike the other writers, this method does not check that a transaction has been
        // started.
        for (Map.Entry<IDatiCategoriaTreno, Map<Integer, Set<IntervalloTemporale>>> e1 : datiOreDiPuntaRimosse.entrySet()) {
            delStmt.setInt(1, e1.getKey().getID());

            for (Map.Entry<Integer, Set<IntervalloTemporale>> e2 : e1.getValue().entrySet()) {
                delStmt.setInt(2, e2.getKey());

                for (IntervalloTemporale it : e2.getValue()) {
                    delStmt.setInt(3, it.inizio);
                    delStmt.setInt(4, it.fine);
                    delStmt.addBatch();
                }
            }
        }
        // Removals are executed before additions, so an interval that appears in both maps ends up
        // present.
        delStmt.executeBatch();
        delStmt.close();

        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblOreDiPunta\" (\"IDCategoriaTreno\", \"IDArco\", \"DaOra\", \"AOra\") VALUES (?, ?, ?, ?);");
        for (Map.Entry<IDatiCategoriaTreno,Map<Integer,Set<IntervalloTemporale>>> e1 : datiOreDiPuntaAggiunte.entrySet()) {
            pstmt.setInt(1, e1.getKey().getID());

            for (Map.Entry<Integer,Set<IntervalloTemporale>> e2 : e1.getValue().entrySet()) {
                pstmt.setInt(2, e2.getKey());

                for (IntervalloTemporale it : e2.getValue()) {
                    pstmt.setInt(3, it.inizio);
                    pstmt.setInt(4, it.fine);
                    pstmt.addBatch();
                }
            }
        }
        pstmt.executeBatch();
        pstmt.close();
    }

    /**
     * Restituisce una mappa dando associando gli ID delle stazioni bloccate all'utente bloccante (null se non bloccata)
     *
     * @return Una mappa di coppie con l'ID della stazione e il suo stato di blocco (null, nome utente)
     * @throws SQLException
     */
    public Map<Integer,String> leggiPermessiStazione() throws SQLException
    {
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        Map<Integer,String> ret = new HashMap<Integer,String>();

        PreparedStatement pstmt = con.prepareStatement("SELECT \"IDLocalita\", \"UtenteBlocco\" FROM \"tblLocalita\" WHERE \"IDScenario\"=?;");
        pstmt.setInt(1, idScenario);

        ResultSet res = pstmt.executeQuery();
        while(res.next())
        {
            int idLoc = res.getInt(1);
            String utenteBlocco = res.getString(2);
            // wasNull keeps a NULL column as null in the map. Every station of the scenario is
            // returned, and an unlocked station maps to null.
            if (res.wasNull()) {
                utenteBlocco = null;
            }
            ret.put(idLoc, utenteBlocco);
        }

        res.close();
        pstmt.close();

        return ret;
    }

    /**
     * Blocca e sblocca le stazioni indicate nella mappa
     *
     * @param mapPermessi è una mappa che contiene come chiave l'ID delle stazioni da sbloccare/bloccare e come valore il nome dell'utente che blocca la stazione. Se il valore è null, la stazione viene sbloccata.
     * @throws SQLException
     */
    public void modificaPermessiStazione(Map<Integer, String> mapPermessi) throws SQLException
    {
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblLocalita\" SET \"UtenteBlocco\"=? WHERE \"IDLocalita\"=?;");

        // A null value is written as SQL NULL, which unlocks the station; any other value locks it
        // for that user. Each entry is a separate update, and an ID that matches no row is
        // silently ignored.
        for (Map.Entry<Integer,String> eis : mapPermessi.entrySet()) {
            pstmt.setInt(2, eis.getKey());
            if (eis.getValue()==null) {
                pstmt.setNull(1,Types.VARCHAR);
            } else {
                pstmt.setString(1, eis.getValue());
            }
            pstmt.executeUpdate();
        }

        pstmt.close();
    }

    /** Scrive nel database i piazzamenti non di default
     *
     * @param dpl Dati di Piazzamento
     * @throws SQLException
     */
    public void scriviPiazzamentoDiverso(DatiPercorsoLocalita dpl, int idVersione) throws SQLException
    {
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        // Trains without a family keep their platform in tblPercorsoLocalita, keyed by train and
        // stop number. Family trains use tblFamigliaTrenoPiazzamento in the other branch.
        if (dpl.idTreno.getIDFamiglia()==null) {
            if (salvataggioStorico) {
                // This closes the open history row for this stop only, because the filter includes
                // Passaggio. The new row inserted below reopens it from idVersione.
                PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblPercorsoLocalita_Storico\" SET \"IDVersioneOrarioA\" = ? WHERE (\"IDTreno\"= ? AND \"Passaggio\" = ? AND \"IDVersioneOrarioDa\" < ? AND \"IDVersioneOrarioA\" = ?)");
                pstmt.setInt(1,idVersione-1);
                pstmt.setInt(2,dpl.idTreno.getIDTreno());
                pstmt.setInt(3,dpl.passaggio);
                // The strict "< idVersione" check leaves untouched any row already opened at this
                // same version.
                pstmt.setInt(4,idVersione);
                pstmt.setLong(5,PGSQL_MAXINT);
                pstmt.executeUpdate();
            }

            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblPercorsoLocalita\" SET \"IDBinario\" = ? WHERE \"IDTreno\" = ? AND \"Passaggio\" = ?");
            if (dpl.idBinarioPiazzamento==null) {
                pstmt.setNull(1,Types.INTEGER);
            } else {
                pstmt.setInt(1,dpl.idBinarioPiazzamento);
            }
            pstmt.setInt(2,dpl.idTreno.getIDTreno());
            pstmt.setInt(3,dpl.passaggio);
            pstmt.executeUpdate();

            if (salvataggioStorico) {
                // Salvataggio dato singolo
                PreparedStatement pstmtLocStorico = con.prepareStatement("INSERT INTO \"tblPercorsoLocalita_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

                pstmtLocStorico.setInt(1,idVersione);
                pstmtLocStorico.setLong(2,PGSQL_MAXINT);
                pstmtLocStorico.setInt(3,dpl.idTreno.getIDTreno());
                pstmtLocStorico.setInt(4,dpl.passaggio);
                // tipoPassaggio is stored through toString, so it must not be null; the same
                // applies to idTreno everywhere in this method.
                pstmtLocStorico.setString(5,dpl.tipoPassaggio.toString());
                pstmtLocStorico.setInt(6,dpl.idLocalita);

                if (dpl.idBinarioPiazzamento==null) {
                    pstmtLocStorico.setNull(7,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(7,dpl.idBinarioPiazzamento);
                }

                if (dpl.oraArrivo == null) {
                    pstmtLocStorico.setNull(8,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(8,dpl.oraArrivo.intValue());
                }
                if (dpl.oraPartenza == null) {
                    pstmtLocStorico.setNull(9,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(9,dpl.oraPartenza.intValue());
                }

                if (dpl.arrivoPubblicato == null) {
                    pstmtLocStorico.setNull(10,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(10,dpl.arrivoPubblicato.intValue());
                }
                if (dpl.partenzaPubblicata == null) {
                    pstmtLocStorico.setNull(11,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(11,dpl.partenzaPubblicata.intValue());
                }

                if (dpl.tempoDiSostaMinimo==null) {
                    pstmtLocStorico.setNull(12,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(12,dpl.tempoDiSostaMinimo.intValue());
                }
                if (dpl.tempoDiSostaAddizionale==null) {
                    pstmtLocStorico.setNull(13,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(13,dpl.tempoDiSostaAddizionale.intValue());
                }
                if (dpl.tempoDiSostaSupplementare==null) {
                    pstmtLocStorico.setNull(14,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(14,dpl.tempoDiSostaSupplementare.intValue());
                }

                pstmtLocStorico.setBoolean(15,dpl.orarioInterpolato);
                pstmtLocStorico.executeUpdate();
                pstmtLocStorico.close();
            }
        } else  {
            // Il treno fa parte di una famiglia. Esegui due operazioni: 1) aggiorna o inserisce nel database i dati del treno, e 2) salva lo storico

            if (salvataggioStorico) {
                // In the family branch the history filter has no Passaggio condition, so all open
                // placement rows of the train are closed, not just the one for this stop.
                PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblFamigliaTrenoPiazzamento_Storico\" SET \"IDVersioneOrarioA\" = ? WHERE (\"IDTreno\" = ? AND \"IDVersioneOrarioDa\" < ? AND \"IDVersioneOrarioA\" = ?)");
                pstmt.setInt(1,idVersione-1);
                pstmt.setInt(2,dpl.idTreno.getIDTreno());
                pstmt.setInt(3,idVersione);
                pstmt.setLong(4,PGSQL_MAXINT);
                pstmt.executeUpdate();
            }

            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblFamigliaTrenoPiazzamento\" SET \"IDBinario\" = ? WHERE \"IDTreno\" = ? AND \"Passaggio\" = ?");
            if (dpl.idBinarioPiazzamento==null) {
                pstmt.setNull(1,Types.INTEGER);
            } else {
                pstmt.setInt(1,dpl.idBinarioPiazzamento);
            }
            pstmt.setInt(2,dpl.idTreno.getIDTreno());
            pstmt.setInt(3,dpl.passaggio);
            pstmt.executeUpdate();

            // If the update touched no row, the stop had no placement override yet, so the row is
            // inserted instead. Together these two steps behave as an upsert keyed on train and
            // stop number.
            int nUpdatedRows = pstmt.getUpdateCount();
            if (nUpdatedRows==0) {
                pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTrenoPiazzamento\" (\"IDTreno\", \"Passaggio\", \"IDBinario\") VALUES (?, ?, ?)");
                pstmt.setInt(1,dpl.idTreno.getIDTreno());
                pstmt.setInt(2,dpl.passaggio);
                if (dpl.idBinarioPiazzamento==null) pstmt.setNull(3,Types.INTEGER);
                else pstmt.setInt(3,dpl.idBinarioPiazzamento);
                pstmt.executeUpdate();
            }

            if (salvataggioStorico) {
                // Only the row for this stop is reopened in the history, even though the update
                // above may have closed rows for other stops of the same train.
                pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTrenoPiazzamento_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"IDBinario\") VALUES (?, ?, ?, ?, ?)");
                pstmt.setInt(1,idVersione);
                pstmt.setLong(2,PGSQL_MAXINT);
                pstmt.setInt(3,dpl.idTreno.getIDTreno());
                pstmt.setInt(4,dpl.passaggio);

                if (dpl.idBinarioPiazzamento==null) pstmt.setNull(5,Types.INTEGER);
                else pstmt.setInt(5,dpl.idBinarioPiazzamento);

                pstmt.executeUpdate();
            }
        }
    }

    /** Legge tutte le linee dello scenario dal database
     * @return Linee lette
     * @throws SQLException
     */
    public Linee leggiLinee(TipiCodice datiTipiCodice, InterfacciaOrarioImpl io) throws SQLException
    {
        HashMap<Integer,HashMap<IDatiTipoCodice,String>> mapDescrizioni = new HashMap<Integer,HashMap<IDatiTipoCodice,String>>();

        // The LEFT JOIN also returns lines that have no codes, with a NULL IDTipoCodice. getInt
        // turns that into 0, and the descriptions for those rows are stored under whatever
        // getTipoCodiceDaID returns for 0.
        PreparedStatement pstmt = con.prepareStatement("SELECT \"tblLinea\".\"IDLinea\", \"IDTipoCodice\", \"Descrizione\" FROM \"tblLinea\" LEFT JOIN \"tblLineaCodice\" ON (\"tblLinea\".\"IDLinea\" = \"tblLineaCodice\".\"IDLinea\") WHERE \"IDScenario\"=? ORDER BY \"tblLinea\".\"IDLinea\";");
        pstmt.setInt(1,idScenario);

        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            final int idG = res.getInt("IDLinea");

            HashMap<IDatiTipoCodice,String> m = mapDescrizioni.get(idG);
            if (m==null) {
                m = new HashMap<IDatiTipoCodice,String>();
                mapDescrizioni.put(idG, m);
            }
            final IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
            m.put(dtc, res.getString("Descrizione"));
        }

        res.close();
        pstmt.close();

        HashSet<DatiLinea> setLinee = new HashSet<DatiLinea>();
        pstmt = con.prepareStatement("SELECT \"tblLinea\".\"IDLinea\", \"UUID\" FROM \"tblLinea\" WHERE \"IDScenario\"=?");
        pstmt.setInt(1,idScenario);
        res = pstmt.executeQuery();
        while (res.next()) {
            final int idLinea = res.getInt(1);
            final String uuid = res.getString(2);

            // Every line of the scenario appears in mapDescrizioni because of the LEFT JOIN, so
            // this check only skips lines added between the two queries.
            if (mapDescrizioni.containsKey(idLinea)) {
                DatiLinea dl = new DatiLinea(idLinea, uuid, mapDescrizioni.get(idLinea), segnalazioneModifiche, false);
                setLinee.add(dl);
            }
        }

        res.close();
        pstmt.close();

        return new Linee(setLinee, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
    }

    public void precaricaIDLinee(int count) throws SQLException {
        // The sequence name has to match the one used in getNuovoIDLinea, so both sources hand out
        // IDs from the same sequence.
        idLineePrecaricati.addAll(getValuesFromSequence("tblLinea_IDLinea_seq", count));
    }

    public int getNuovoIDLinea() throws SQLException {
        if (idLineePrecaricati.size()>0) {
            return idLineePrecaricati.removeFirst();
        }

        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblLinea_IDLinea_seq\"')");
        // nextval always returns one row, so next() is not checked.
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

    /** Aggiunge al database le linee indicate
     *
     * @param iDL Linee da aggiungere
     */
    public void aggiungiLinee(TipiCodice datiTipiCodice, Iterable<DatiLinea> iDL, Map<Integer, List<DatiLineaProgressive>> mapProgressiveLinea) throws SQLException {
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        PreparedStatement pstmt1 = con.prepareStatement("INSERT INTO \"tblLinea\"(\"IDLinea\", \"IDScenario\", \"UUID\") VALUES (?, ?, ?);");
        PreparedStatement pstmt2 = con.prepareStatement("INSERT INTO \"tblLineaCodice\"(\"IDLinea\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        PreparedStatement pstmt3 = con.prepareStatement("INSERT INTO \"tblLineaProgressive\"(\"IDLinea\", \"ProgressivaArco\", \"PuntoCambioProgressiva\", \"NuovaProgressiva\", \"Direzione\")  VALUES (?, ?, ?, ?, ?);");

        for (DatiLinea datiLinea : iDL) {
            pstmt1.setInt(1,datiLinea.getID());
            pstmt1.setInt(2,idScenario);
            pstmt1.setString(3,datiLinea.getUUID());
            // Statements are batched and executed only after the loop, in the order lines, codes,
            // progressives. That order lets rows in the child tables reference lines already
            // inserted in the same batch run.
            pstmt1.addBatch();

            pstmt2.setInt(1,datiLinea.getID());
            for (Map.Entry<IDatiTipoCodice, String> eis : datiLinea.getMappaDescrizioni().entrySet()) {
                pstmt2.setInt(2,eis.getKey().getID());
                pstmt2.setString(3, eis.getValue());
                pstmt2.addBatch();
            }

            List<DatiLineaProgressive> progressiveLinea = mapProgressiveLinea.get(datiLinea.getID());
            if (progressiveLinea!=null) {
                for (DatiLineaProgressive dlp : progressiveLinea) {
                    // Each progressive is given the line's ID before binding, so callers see it
                    // linked to the line even if its row is skipped below.
                    dlp.idLinea = datiLinea.getID();
                    pstmt3.setInt(1,dlp.idLinea);
                    pstmt3.setInt(2,dlp.progressivaArco);
                    pstmt3.setInt(3,dlp.puntoCambioProgressiva);
                    pstmt3.setInt(4,dlp.nuovaProgressiva);

                    // The direction is stored as "N" for increasing kilometres and "I" otherwise.
                    if (dlp.kmCrescente) pstmt3.setString(5,"N");
                    else pstmt3.setString(5,"I");

                    // Progressives with progressivaArco of 0 or less are not written to the
                    // database, but they still get their idLinea set above.
                    if (dlp.progressivaArco>0) {
                        pstmt3.addBatch();
                    }
                }
            }

            // Each line is marked as not new before the batches run, so if executeBatch fails,
            // these objects already claim to be stored.
            datiLinea.setNonNuovo();
        }

        pstmt1.executeBatch();
        pstmt1.close();

        pstmt2.executeBatch();
        pstmt2.close();

        pstmt3.executeBatch();
        pstmt3.close();
    }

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

    /**
     * Callers must already hold the single semaphore permit, taken when a transaction starts. With
     * a permit still free, no transaction is open and the read is refused. The same check opens
     * every read method here.
     */
    public DatiFamigliaTreni leggiDatiFamigliaStorico(int idFamiglia, int idVersione, InterfacciaOrario io) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        // Decostruisco l'informazione sulla composizione.
        Map<Integer, IDatiComposizione> mapComposizioni = new HashMap();
        for (IDatiComposizione dc : io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            mapComposizioni.put(dc.getID(), dc);
        }

        // Decostruisco l'informazione sul rango.
        HashMap<Integer, IDatiRango> mapRanghi = new HashMap();
        for (IDatiRango dr : io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
            mapRanghi.put(dr.getID(), dr);
        }

        // Costruiamo la lista dei dati di composizione.
        LinkedList<DatiCambioComposizioneFamiglia> ldcc = new LinkedList();
        // ORDER BY DaPassaggio makes the list, and the successor chain built below, follow the
        // order of the passages.
        PreparedStatement pstmt = con.prepareStatement("SELECT \"DaPassaggio\", \"IDComposizione\", \"IDRango\", \"PesoTrailer\", \"LunghezzaTrailer\", \"PesoTotale\", \"LunghezzaTotale\", \"VelocitaMassima\" FROM \"tblComposizioneFamiglia_Storico\" WHERE (\"IDFamiglia\"=? AND \"IDVersioneOrarioDa\"=?) ORDER BY \"DaPassaggio\";");
        pstmt.setInt(1, idFamiglia);
        pstmt.setInt(2, idVersione);
        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            // getDouble returns 0 for SQL NULL, so wasNull must be called right after each getter
            // to tell a real 0 from a missing value. Moving another getter in between would test
            // the wrong column.
            Double pesoTrailer = res.getDouble(4);
            if (res.wasNull()) pesoTrailer = null;
            Double lunghezzaTrailer = res.getDouble(5);
            if (res.wasNull()) lunghezzaTrailer = null;
            Double pesoTotale = res.getDouble(6);
            if (res.wasNull()) pesoTotale = null;
            Double lunghezzaTotale = res.getDouble(7);
            if (res.wasNull()) lunghezzaTotale = null;
            Double velocitaMassima = res.getDouble(8);
            if (res.wasNull()) velocitaMassima = null;
            // The second argument is always null here. Each record is linked to the next only
            // through setSuccessivo below.
            DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(res.getInt(1), null,mapComposizioni.get(res.getInt(2)),mapRanghi.get(res.getInt(3)),pesoTrailer,lunghezzaTrailer,pesoTotale,lunghezzaTotale,velocitaMassima);
            // Links the previous record to this one before appending. For rows at passages 1, 4
            // and 9, the chain runs 1→4→9, and the last record keeps no successor.
            if (!ldcc.isEmpty()) ldcc.getLast().setSuccessivo(dcc);
            ldcc.add(dcc);
        }
        res.close();
        pstmt.close();

        // Leggiamo i dati della famiglia.
        DatiFamigliaTreni dft = null;
        // At most one row is expected per family and version. If there are several, each builds a
        // new object and the last one read is returned. With no row, the method returns null.
        pstmt = con.prepareStatement("SELECT * FROM \"tblFamigliaTreni_Storico\" WHERE (\"IDFamiglia\"=? AND \"IDVersioneOrarioDa\"=?);");
        pstmt.setInt(1,idFamiglia);
        pstmt.setInt(2, idVersione);
        res = pstmt.executeQuery();
        while (res.next()) {
            // Every row's object shares the same list of composition changes.
            dft = new DatiFamigliaTreni(ldcc, false);
            dft.idFamiglia = res.getInt("IDFamiglia");        
            dft.cadenza = res.getInt("Cadenza");        
            dft.idCategoria = res.getInt("IDCategoriaTreno");        
            // getInt gives 0 for SQL NULL, so the wasNull check turns a missing manager into null
            // rather than ID 0.
            dft.idGestore = res.getInt("IDGestore");        
            if (res.wasNull()) dft.idGestore = null;        
            dft.descrizione = res.getString("DescrizioneFamiglia");        
            dft.datiCalcoloTDP = res.getString("DatiCalcoloTDP");        
            dft.partenzaPrimoTreno = res.getInt("PartenzaPrimoTreno");        
            dft.numeroCorse = res.getInt("NumeroCorse");        
            dft.partenzaPrimoTrenoSimmetrico = res.getInt("PartenzaPrimoTrenoSimmetrico");        
            dft.numeroCorseSimmetrico = res.getInt("NumeroCorseSimmetrico");        
            try {
                // A NULL ProgressiveSimmetria column makes getArray return null. The call on it
                // then throws NullPointerException, which is handled below by leaving the list
                // empty.
                Integer[] ps = (Integer[])res.getArray("ProgressiveSimmetria").getArray();
                // The list is cleared before filling so it holds only the values of this row.
                dft.progressiveSimmetria.clear();
                dft.progressiveSimmetria.addAll(Arrays.asList(ps));
            } catch (NullPointerException ex) {
                dft.progressiveSimmetria.clear();
            }
            dft.bufferPrima = res.getInt("BufferPrima");        
            if (res.wasNull()) dft.bufferPrima = null;        
            // Unlike the other nullable columns, a missing IDCollezione becomes 0, not null.
            dft.idCollezione = res.getInt("IDCollezione");        
            if (res.wasNull()) dft.idCollezione = 0;        
            dft.numeroPrimoTreno = res.getInt("NumeroPrimoTreno");        
            if (res.wasNull()) dft.numeroPrimoTreno = null;        
            dft.shiftSimmetrico = res.getInt("ShiftSimmetrico");        
            if (res.wasNull()) dft.shiftSimmetrico = null;        
            dft.stepSomma = res.getInt("StepSomma");        
            if (res.wasNull()) dft.stepSomma = null;        
            // getBoolean returns false for SQL NULL, so a missing flag reads as false.
            dft.allungamentiObbigatori = res.getBoolean("AllungamentiObbligatori");        
            dft.allungamentiCalcolati = res.getBoolean("AllungamentiCalcolati");        
            dft.allungamentiPercentualiAdd = res.getBoolean("AllungamentiPercentualiAdd");        
            dft.allungamentiPercentualiSupp = res.getBoolean("AllungamentiPercentualiSupp");        
            dft.utenteBlocco = res.getString("UtenteBlocco");        
            if (res.wasNull()) dft.utenteBlocco = null;        
            // The comment is read as raw bytes, and stays null when the column is NULL.
            dft.commento = res.getBytes("Commento");        
            if (res.wasNull()) dft.commento = null;        
            //Leggo il colore
            String strCol = res.getString("Colore");
            // The color is set only when stored; otherwise the object keeps whatever color it was
            // built with.
            if (!res.wasNull()) {
                dft.setColor(DatiCategoriaTreno.daStringaAColore(strCol));
            }
            //Leggo le infromazioni riguardanti l'ultimo calcolo.
            Long rtcTime = res.getLong("RTCTime");
            // The time and folder of the last calculation are set only when both are present. If
            // either one is NULL, neither is set.
            if (!res.wasNull()) {
                String rtcFolder = res.getString("RTCFolder");
                if (!res.wasNull()) {
                    dft.setRTCCalculationTimeAndFolder(rtcTime, rtcFolder);
                }
            }
        }
        res.close();
        pstmt.close();
        return dft;
    }

    public LinkedList<DatiFamigliaPercorsoLocalita> leggiPercorsoFamigliaStorico(int idFamiglia, int idVersione) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        // Inizializziamo la struttura dati destinata a contenere il percorso della famiglia.
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList();
        // The LEFT JOIN keeps passages that have no arc row; for those, every arc column comes
        // back NULL. Both tables are joined on family, passage and version, so each passage gets
        // at most its own arc.
        String query = "SELECT \"tblFamigliaPercorsoLocalita_Storico\".\"IDFamiglia\", \"tblFamigliaPercorsoLocalita_Storico\".\"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"Arrivo\", \"Partenza\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"AssimmetriaArrivo\", \"AssimmetriaPartenza\", \"TipologiaPiazzamento1\", \"IDBinario1\", \"TipologiaPiazzamento2\", \"IDBinario2\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMassimo\", \"OrarioInterpolato\", \"IDArco\", \"IDArcoInverso\", \"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", \"TempoPercorrenzaUlteriore\", \"VelocitaImpostazione\", \"VelocitaImpostazioneInversa\", \"VelocitaMassima\", \"VelocitaMassimaInversa\", \"ServiceCode\", \"ServiceCodeInverso\" FROM \"tblFamigliaPercorsoLocalita_Storico\" LEFT JOIN \"tblFamigliaPercorsoArco_Storico\" ON (\"tblFamigliaPercorsoLocalita_Storico\".\"IDFamiglia\" = \"tblFamigliaPercorsoArco_Storico\".\"IDFamiglia\" AND \"tblFamigliaPercorsoLocalita_Storico\".\"Passaggio\"=\"tblFamigliaPercorsoArco_Storico\".\"Passaggio\" AND \"tblFamigliaPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\"=\"tblFamigliaPercorsoArco_Storico\".\"IDVersioneOrarioDa\") WHERE (\"tblFamigliaPercorsoLocalita_Storico\".\"IDFamiglia\"=" + idFamiglia + " AND \"tblFamigliaPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\"=" + idVersione + ") ORDER BY \"tblFamigliaPercorsoLocalita_Storico\".\"IDFamiglia\",\"tblFamigliaPercorsoLocalita_Storico\".\"Passaggio\";";
        ResultSet res = stmt.executeQuery(query);
        while (res.next()) {

            // One object is created per result row, and rows come in passage order, so the list
            // follows the route order.
            DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
            dfpl.idFamiglia = res.getInt("IDFamiglia");
            dfpl.passaggio = res.getInt("Passaggio");
            // valueOf needs the stored text to match a TipoPassaggio constant exactly. Any other
            // text throws IllegalArgumentException, and NULL throws NullPointerException.
            dfpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
            dfpl.idLocalita = res.getInt("IDLocalita");
            dfpl.oraArrivo = res.getInt("Arrivo");
            if (res.wasNull()) dfpl.oraArrivo = null;
            dfpl.oraPartenza = res.getInt("Partenza");
            if (res.wasNull()) dfpl.oraPartenza = null;
            dfpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
            if (res.wasNull()) dfpl.tempoDiSostaMinimo = null;
            dfpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
            if (res.wasNull()) dfpl.tempoDiSostaAddizionale = null;
            dfpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
            if (res.wasNull()) dfpl.tempoDiSostaSupplementare = null;
            // The asymmetry values have no wasNull check, so a NULL column is read as 0.
            dfpl.assimmetriaArrivo = res.getInt("AssimmetriaArrivo");
            dfpl.assimmetriaPartenza = res.getInt("AssimmetriaPartenza");
            // A NULL track means no placement, so null is passed to the setter instead of track 0.
            int idBinarioStazione1 = res.getInt("IDBinario1");
            if (res.wasNull()) {
                dfpl.setPiazzamento1(null);
            } else {
                dfpl.setPiazzamento1(idBinarioStazione1);
            }
            // The same exact-match rule as for TipoPassaggio applies to both placement types.
            dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento1")));
            int idBinarioStazione2 = res.getInt("IDBinario2");
            if (res.wasNull()) {
                dfpl.setPiazzamento2(null);
            } else {
                dfpl.setPiazzamento2(idBinarioStazione2);
            }
            dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(res.getString("TipologiaPiazzamento2")));
            dfpl.tempoDiSostaMassimo = res.getInt("TempoDiSostaMassimo");
            if (res.wasNull()) dfpl.tempoDiSostaMassimo = null;
            dfpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
            if (res.wasNull()) dfpl.arrivoPubblicato = null;
            dfpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
            if (res.wasNull()) dfpl.partenzaPubblicata = null;
            // A NULL value reads as false.
            dfpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");

            // Se abbiamo anche un arco.
            int idArco = res.getInt("IDArco");
            // A NULL IDArco means the LEFT JOIN found no arc for this passage, and
            // datiFamigliaPercorsoArco is left as it was.
            if (!res.wasNull()) {
                DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
                // The arc takes its family and passage from the location, since the join matched
                // them on those keys.
                dfpa.idFamiglia = dfpl.idFamiglia;
                dfpa.passaggio = dfpl.passaggio;
                dfpl.datiFamigliaPercorsoArco = dfpa;
                dfpa.idArco = idArco;
                // IDArcoInverso has no wasNull check, so a missing inverse arc is read as 0.
                dfpa.idArcoInverso = res.getInt("IDArcoInverso");
                dfpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
                if (res.wasNull()) dfpa.tempoPercorrenzaMinimo = null;
                dfpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
                if (res.wasNull()) dfpa.tempoPercorrenzaAddizionale = null;
                dfpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
                if (res.wasNull()) dfpa.tempoPercorrenzaSupplementare = null;
                dfpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
                if (res.wasNull()) dfpa.tempoPercorrenzaUlteriore = null;
                // These values are held as Integer so that null can reach the setters when the
                // column is NULL.
                Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
                if (res.wasNull()) velocitaImpostazione = null;
                dfpa.setVelocitaImpostazione(velocitaImpostazione);
                Integer velocitaImpostazioneInversa = res.getInt("VelocitaImpostazioneInversa");
                if (res.wasNull()) velocitaImpostazioneInversa = null;
                dfpa.setVelocitaImpostazioneInversa(velocitaImpostazioneInversa);
                Integer velocitaMassima = res.getInt("VelocitaMassima");
                if (res.wasNull()) velocitaMassima = null;
                dfpa.setVelocitaMassima(velocitaMassima);
                Integer velocitaMassimaInversa = res.getInt("VelocitaMassimaInversa");
                if (res.wasNull()) velocitaMassimaInversa = null;
                dfpa.setVelocitaMassimaInversa(velocitaMassimaInversa);
                String serviceCode = res.getString("ServiceCode");
                if (res.wasNull()) serviceCode = null;
                dfpa.setServiceCode(serviceCode);
                String serviceCodeInverso = res.getString("ServiceCodeInverso");
                if (res.wasNull()) serviceCodeInverso = null;
                dfpa.setServiceCodeInverso(serviceCodeInverso);
            }

            // Aggiungiamo il dato di famiglia al percorso della famiglia.
            percorso.addLast(dfpl);
        }
        res.close();
        return percorso;
    }

    /**
     * Legge la versione storica dei piazzamenti di più treni.
     * @param listaTreniFamiglia I treni di cui si vuole la versione storica
     * dei piazzamenti.
     * @param idVersione L'ID della versione storica di cui si vogliono i
     * piazzmenti.
     * @return La versione stoprica dei dati di piazzamento.
     * @throws SQLException qualoa ci sia un errore di accesso al database.
     */
    public HashMap<DatiTrenoFamiglia, Map<Integer, DatiPercorsoPiazzamento>> leggiPiazzamentiDiversiStorico(List<DatiTrenoFamiglia> listaTreniFamiglia, int idVersione) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        // Creaiamo una mappa di comodo.
        Map<Integer, DatiTrenoFamiglia> temp = new HashMap();
        // Maps each train ID to its record. If two records share an ID, the later one replaces the
        // earlier.
        for (DatiTrenoFamiglia dtf : listaTreniFamiglia) {
            temp.put(dtf.getIDTreno(), dtf);
        }

        // Creiamo la struttura adibita a contenere i dati estratti.
        HashMap<DatiTrenoFamiglia, Map<Integer, DatiPercorsoPiazzamento>> datiPiazzamentiTreni = new HashMap();

        // Prepariamo la query.
        String query = "SELECT \"tblFamigliaTrenoPiazzamento_Storico\".\"IDTreno\", \"tblFamigliaTrenoPiazzamento_Storico\".\"Passaggio\", \"IDBinario\" FROM \"tblTreno_Storico\" JOIN \"tblFamigliaTrenoPiazzamento_Storico\" ON (\"tblFamigliaTrenoPiazzamento_Storico\".\"IDTreno\" = \"tblTreno_Storico\".\"IDTreno\") WHERE (\"IDScenario\"=" + idScenario + " AND \"tblFamigliaTrenoPiazzamento_Storico\".\"IDVersioneOrarioDa\"=" + idVersione + ") ORDER BY \"IDTreno\",\"Passaggio\";";

        // Eseguiamo la query.
        ResultSet res = stmt.executeQuery(query);

        // Scorriamo i risultati.
        while (res.next()) {

            // Leggiamo il piazzamento.
            DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
            // A row whose train is not in the given list is skipped.
            DatiTrenoFamiglia dtf = temp.get(res.getInt(1));
            if (dtf != null) {
                int passaggioTreno = res.getInt(2);            
                // Converts the train's passage number, which starts at 1, into the family's
                // passage numbering. With daPassaggioFamiglia 5, train passage 1 maps to 5 and
                // train passage 3 maps to 7.
                dpp.passaggioFamiglia = dtf.daPassaggioFamiglia + passaggioTreno - 1;
                dpp.idBinario = res.getInt(3);
                // A NULL track is kept as null instead of 0.
                if (res.wasNull()) dpp.idBinario = null;

                // Cerchiamo la mappa dei dati di piazzamento del treno.
                Map<Integer,DatiPercorsoPiazzamento> midpp = datiPiazzamentiTreni.get(dtf);
                if (midpp == null) {
                    midpp = new HashMap();
                    datiPiazzamentiTreni.put(dtf, midpp);
                }

                // inseriamo il piazzmaneto.
                midpp.put(dpp.passaggioFamiglia, dpp);
            }
        }
            
        // Costruiamo il risultato.
        return datiPiazzamentiTreni;
    }

    public LinkedList<DatiPeriodicitaFamiglia> leggiPeriodicitaFamiglie(int idFamiglia, int idVersione) throws SQLException {
        if (semaphore.availablePermits() > 0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        //Eseguiamo la query.
         LinkedList<DatiPeriodicitaFamiglia> ret = null;
         // Rows come ordered by DaPassaggio, so the periodicities follow the order of the
         // passages.
         ResultSet res = stmt.executeQuery("SELECT \"DaPassaggio\", \"IDServizio\" FROM \"tblPeriodicitaFamiglia_Storico\" WHERE (\"IDFamiglia\"=" + idFamiglia + " AND \"IDVersioneOrarioDa\"=" + idVersione + ") ORDER BY \"DaPassaggio\"");
         while (res.next()) {

             // Se per la famiglia abbiamo delle prodicità.
             if (ret == null) {
                 ret = new LinkedList();
             }
             
             // Aggiungiamo la periodicità alla lista.
             DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
             // The family ID comes from the argument, since the query does not select it.
             dpf.idFamiglia = idFamiglia;
             dpf.daPassaggio = res.getInt(1);
             dpf.idServizio = res.getInt(2);
             ret.addLast(dpf);
         }
         res.close();

         // Impostiamo il risultato.
         return ret;
    }

	// --------------- LETTURE DATI STORICI ----------------
	
	public DatiTrenoSingolo leggiDatiTrenoStorico(int idTreno, int idVersione, IComposizioni comp) throws SQLException {
		// A free permit means no transaction holds the semaphore, so every read refuses to run
		// unless the caller has already taken the single permit.
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		
		// Mappa delle composizioni per ID
		Map<Integer, IDatiComposizione> mapComposizioni = new HashMap<>();
		// Index the compositions by ID so each stored row can be resolved; an ID with no match
		// yields a null composition rather than an error.
		for (IDatiComposizione dc : comp.getComposizioniOrdinatePerSeriale()) {
			mapComposizioni.put(dc.getID(), dc);
		}
		
		// Lista delle relazioni fra composizioni
		List<DatiCambioComposizioneTreno> ldcc = new LinkedList<>();
		// Ordering by DaPassaggio makes the list follow the route, which the successor linking
		// below relies on.
		PreparedStatement pstmt = con.prepareStatement("SELECT \"DaPassaggio\", \"IDComposizione\" FROM \"tblComposizioneTreno_Storico\" WHERE (\"IDFamiglia\"=? AND \"IDVersioneOrarioDa\"=?) ORDER BY \"DaPassaggio\";");
		pstmt.setInt(1, idTreno);
		pstmt.setInt(2, idVersione);
		ResultSet res = pstmt.executeQuery();
		while (res.next()) {
			DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(
					res.getInt(1), 
					null, 
					mapComposizioni.get(res.getInt(2)), 
					null
			);
			// Se non sono il primo, si imposta un legame con il mio precedente
			if (!ldcc.isEmpty()) {
				// Each change points to the next one in passage order; the last change keeps a
				// null successor.
				ldcc.get(ldcc.size() - 1).setSuccessivo(dcc);
			} 
			ldcc.add(dcc);
		}
		res.close();
		pstmt.close();

		// Dati del treno e lista dei cambi numero
		IDTreno idT = new IDTreno(idTreno);
		// Stays null when the query returns no row, so the caller gets null for an unknown train
		// or version.
		DatiTrenoSingolo dt = null;
		// The LEFT JOIN gives one row per number change, each repeating the train columns; only
		// the first row is read for train data.
		pstmt = con.prepareStatement(
				"SELECT \"tblTreno_Storico\".\"IDTreno\", \"IDCollezione\", \"Nome\", \"Attivo\", \"IDCategoriaTreno\", \"IDGestore\", \"BufferPrima\", \"Passaggio\", \"NumeroTreno\", \"UtenteBlocco\", \"Colore\" FROM \"tblTrenoSingolo_Storico\" JOIN \"tblTreno_Storico\" ON("+
							   "\"tblTrenoSingolo_Storico\".\"IDTreno\"=\"tblTreno_Storico\".\"IDTreno\" AND "+
							   "\"tblTrenoSingolo_Storico\".\"Tipo\"=\"tblTreno_Storico\".\"Tipo\" AND "+
							   "\"tblTrenoSingolo_Storico\".\"IDVersioneOrarioDa\"=\"tblTreno_Storico\".\"IDVersioneOrarioDa\""+
							   ") LEFT JOIN \"tblCambioNumero_Storico\" ON (\"tblTreno_Storico\".\"IDTreno\"=\"tblCambioNumero_Storico\".\"IDTreno\" AND \"tblTreno_Storico\".\"IDVersioneOrarioDa\"=\"tblCambioNumero_Storico\".\"IDVersioneOrarioDa\") WHERE (\"tblTreno_Storico\".\"IDTreno\"=? AND \"tblTreno_Storico\".\"IDVersioneOrarioDa\"=?) ORDER BY \"tblTreno_Storico\".\"IDTreno\",\"Passaggio\";"
				);
		pstmt.setInt(1, idTreno);
		pstmt.setInt(2, idVersione);
		res = pstmt.executeQuery();
		while (res.next()) {
			// Dalla seconda riga in poi, solo cambi numero.
			if (dt != null) {
				DatiCambioNumero dcn = new DatiCambioNumero();
				dcn.idTreno = idT;
				dcn.daPassaggio = res.getInt("Passaggio");
				dcn.numero = res.getString("NumeroTreno");
				dt.cambiNumero.addLast(dcn);
				continue;
			}
			// Prima riga: dati del treno.
			dt = new DatiTrenoSingolo(ldcc, Collections.EMPTY_LIST);
			dt.idTreno = idTreno;
			dt.nome = res.getString("Nome");
			if (res.wasNull()) {
				dt.nome = null;
			}
			dt.attivo = res.getBoolean("Attivo");
			dt.idCategoria = res.getInt("IDCategoriaTreno");
			dt.idGestore = res.getInt("IDGestore");
			if (res.wasNull()) {
				dt.idGestore = null;
			}
			dt.bufferPrima = res.getInt("BufferPrima");
			if (res.wasNull()) {
				dt.bufferPrima = null;
			}
			// A NULL collection becomes 0, not null, so 0 is the "no collection" value.
			dt.idCollezione = res.getInt("IDCollezione");
			if (res.wasNull()) {
				dt.idCollezione = 0;
			}
			dt.utenteBlocco = res.getString("UtenteBlocco");
			if (res.wasNull()) {
				dt.utenteBlocco = null;
			}
			// Il colore è opzionale.
			String colStr = res.getString("Colore");
			// The colour is converted only when present; otherwise the train keeps whatever
			// setColor default it has.
			if (!res.wasNull()) {
				dt.setColor(DatiCategoriaTreno.daStringaAColore(colStr));
			}
			
			// ...e vengo subito al primo cambio numero.
			DatiCambioNumero dcn = new DatiCambioNumero();
			dcn.idTreno = idT;
			// With no number change row, the LEFT JOIN leaves Passaggio NULL, which getInt reads
			// as 0, and the check below catches it.
			dcn.daPassaggio = res.getInt("Passaggio");
			dcn.numero = res.getString("NumeroTreno");
			// Se, per magia, avessi un treno senza cambi numero...
			if (dcn.daPassaggio <= 0) {
				// (Metto passaggio 1 e numero treno vuoto.)
				dcn.daPassaggio = 1;
				// An empty number starting at passage 1 keeps cambiNumero non-empty for every
				// train.
				dcn.numero = "";
			}
			
			dt.cambiNumero.addLast(dcn);
		}
		res.close();
		pstmt.close();

		// Ora restituiamo l'oggetto treno!
		return dt;
		
	}

	public LinkedList<DatiPercorsoLocalita> leggiPercorsoTrenoStorico(int idTreno, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
		// Una LEFT JOIN perché non tutte le località hanno un arco.
		String query = "SELECT " +
				  "\"tblPercorsoLocalita_Storico\".\"IDTreno\", " +
				  "\"tblPercorsoLocalita_Storico\".\"Passaggio\", " +
				  "\"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", " +
				  "\"ArrivoPubblicato\", \"PartenzaPubblicata\", " +
				  "\"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", " +
				  "\"IDArco\", " +
				  "\"TempoPercorrenzaMinimo\", \"TempoPercorrenzaAggiunto\", \"TempoPercorrenzaSupplementare\", "+
				  "\"TempoPercorrenzaUlteriore\", " +
				  "\"OrarioInterpolato\", " +
				  "\"VelocitaImpostazione\", \"VelocitaMassima\", \"ServiceCode\" " +
			"FROM \"tblTreno_Storico\" JOIN \"tblPercorsoLocalita_Storico\" ON " +
				"(\"tblPercorsoLocalita_Storico\".\"IDTreno\" = \"tblTreno_Storico\".\"IDTreno\" " +
				"AND \"tblPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\" = \"tblTreno_Storico\".\"IDVersioneOrarioDa\") " +
			"LEFT JOIN \"tblPercorsoArco_Storico\" ON " +
				"(\"tblPercorsoLocalita_Storico\".\"IDTreno\" = \"tblPercorsoArco_Storico\".\"IDTreno\" " +
				"AND \"tblPercorsoLocalita_Storico\".\"Passaggio\"=\"tblPercorsoArco_Storico\".\"Passaggio\" " +
				"AND \"tblPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\"=\"tblPercorsoArco_Storico\".\"IDVersioneOrarioDa\") " +
			"WHERE (\"tblPercorsoLocalita_Storico\".\"IDTreno\"="+idTreno+" AND \"tblPercorsoLocalita_Storico\".\"IDVersioneOrarioDa\"="+idVersione+") " + 
				"ORDER BY \"tblPercorsoLocalita_Storico\".\"IDTreno\",\"Passaggio\";";
		
		// The shared statement is reused by the other reads, so this result set must be closed
		// before another query runs on it.
		ResultSet res = stmt.executeQuery(query);
		while (res.next()) {
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.passaggio = res.getInt("Passaggio");
			// valueOf throws if the stored text matches no TipoPassaggio constant or is NULL.
			dpl.tipoPassaggio = TipoPassaggio.valueOf(res.getString("TipoPassaggio"));
			dpl.idLocalita = res.getInt("IDLocalita");
			// wasNull always refers to the getter just before it, so each check must stay directly
			// after its read.
			dpl.idBinarioPiazzamento = res.getInt("IDBinario");
			if (res.wasNull()) {
				dpl.idBinarioPiazzamento = null;
			}
			dpl.oraArrivo = res.getInt("Arrivo");
			if (res.wasNull()) {
				dpl.oraArrivo = null;
			}
			dpl.oraPartenza = res.getInt("Partenza");
			if (res.wasNull()) {
				dpl.oraPartenza = null;
			}
			dpl.arrivoPubblicato = res.getInt("ArrivoPubblicato");
			if (res.wasNull()) {
				dpl.arrivoPubblicato = null;
			}
			dpl.partenzaPubblicata = res.getInt("PartenzaPubblicata");
			if (res.wasNull()) {
				dpl.partenzaPubblicata = null;
			}
			dpl.tempoDiSostaMinimo = res.getInt("TempoDiSostaMinimo");
			if (res.wasNull()) {
				dpl.tempoDiSostaMinimo = null;
			}
			dpl.tempoDiSostaAddizionale = res.getInt("TempoDiSostaAddizionale");
			if (res.wasNull()) {
				dpl.tempoDiSostaAddizionale = null;
			}
			dpl.tempoDiSostaSupplementare = res.getInt("TempoDiSostaSupplementare");
			if (res.wasNull()) {
				dpl.tempoDiSostaSupplementare = null;
			}
			
			// A NULL IDArco means the LEFT JOIN found no arc row for this passage, so all arc
			// columns are skipped and datiPercorsoArco stays unset.
			int idArco = res.getInt("IDArco");
			if (!res.wasNull()) {
				// C'è una parte relativa ai dati del percorso
				DatiPercorsoArco dpa = new DatiPercorsoArco();
				dpa.idTreno = dpl.idTreno;
				dpa.passaggio = dpl.passaggio;
				dpl.datiPercorsoArco = dpa;
				
				dpa.idArco = idArco;
				dpa.tempoPercorrenzaMinimo = res.getInt("TempoPercorrenzaMinimo");
				if (res.wasNull()) {
					dpa.tempoPercorrenzaMinimo = null;
				}
				dpa.tempoPercorrenzaAddizionale = res.getInt("TempoPercorrenzaAggiunto");
				if (res.wasNull()) {
					dpa.tempoPercorrenzaAddizionale = null;
				}
				dpa.tempoPercorrenzaSupplementare = res.getInt("TempoPercorrenzaSupplementare");
				if (res.wasNull()) {
					dpa.tempoPercorrenzaSupplementare = null;
				}
				dpa.tempoPercorrenzaUlteriore = res.getInt("TempoPercorrenzaUlteriore");
				if (res.wasNull()) {
					dpa.tempoPercorrenzaUlteriore = null;
				}
				
				// Boxed so that a NULL speed can be passed on as null instead of 0.
				Integer velocitaImpostazione = res.getInt("VelocitaImpostazione");
				if (res.wasNull()) {
					velocitaImpostazione = null;
				}
				dpa.setVelocitaImpostazione(velocitaImpostazione);
				
				Integer velocitaMassima = res.getInt("VelocitaMassima");
				if (res.wasNull()) {
					velocitaMassima = null;
				}
				dpa.setVelocitaMassima(velocitaMassima);
				
				String serviceCode = res.getString("ServiceCode");
				if (res.wasNull()) {
					serviceCode = null;
				}
				dpa.setServiceCode(serviceCode);
				
			}
			// Read outside the arc block because it belongs to the location row and is present
			// whether or not an arc exists.
			dpl.orarioInterpolato = res.getBoolean("OrarioInterpolato");
			
			percorso.addLast(dpl);
			
		}
		res.close();
		return percorso;
	}

	public LinkedList<DatiCambioComposizioneTreno> leggiCambiComposizioneTrenoStorico(int idTreno, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		LinkedList<DatiCambioComposizioneTreno> ret = new LinkedList<>();
		ResultSet res = stmt.executeQuery("SELECT \"IDTreno\", \"DaPassaggio\", \"IDComposizione\" FROM \"tblComposizioneTreno_Storico\" WHERE (\"IDTreno\"="+idTreno+" AND \"IDVersioneOrarioDa\"="+idVersione+") ORDER BY \"IDTreno\", \"DaPassaggio\"");
		while (res.next()) {
			DatiCambioComposizioneTreno dcc = null;
			ret.add(dcc);
		}
		res.close();
		return ret;
	}

	public LinkedList<DatiPeriodicitaTreno> leggiPeriodicitaTrenoStorico(int idTreno, int idVersione) throws SQLException {
		if (semaphore.availablePermits() > 0) {
			throw new RuntimeException("Devo prima iniziare una transazione!");
		}
		LinkedList<DatiPeriodicitaTreno> ret = new LinkedList<>();
		// Rows come in passage order, so the returned list follows the route.
		ResultSet res = stmt.executeQuery("SELECT \"DaPassaggio\", \"Bitmask\", \"IDServizio\" FROM \"tblPeriodicitaTreno_Storico\" WHERE (\"IDTreno\"="+idTreno+" AND \"IDVersioneOrarioDa\"="+idVersione+") ORDER BY \"DaPassaggio\"");
		while (res.next()) {
			int daPassaggio = res.getInt(1);
			boolean[] occorrenze = null;
			Array a = res.getArray(2);
			if (a == null) {
				occorrenze = null;
			} else {
				// The cast expects the driver to return the bitmask as a Boolean array.
				occorrenze = toPrimitive((Boolean[]) a.getArray());
			}
			// This check refers to the Bitmask column, the last one read.
			if (res.wasNull()) {
				occorrenze = null;
			}
			Integer idServizio = res.getInt(3);
			if (res.wasNull()) {
				idServizio = null;
			}
			
			DatiPeriodicitaTreno dpt = null;
			// When a service ID is present it takes precedence and the bitmask is not passed on;
			// otherwise the bitmask, possibly null, is used.
			if (idServizio == null) {
				dpt = new DatiPeriodicitaTreno(null, daPassaggio, occorrenze);
			} else {
				dpt = new DatiPeriodicitaTreno(null, daPassaggio, idServizio);
			}
			ret.addLast(dpt);
		}
		res.close();
		return ret;
	}
}
