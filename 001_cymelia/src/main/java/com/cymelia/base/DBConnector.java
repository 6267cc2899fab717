/*
 * Wraps one JDBC connection to a PostgreSQL schema of railway scenarios and acts as the
 * data-access layer for them. It reads scenario metadata and edit times, creates, renames and
 * deletes scenarios, checks that lines start and end at proper localities, and lists which type,
 * rank and category IDs are in use across all scenarios. Some methods that concern a single
 * scenario take its ID as a parameter, while verificaConsistenzaDB and leggiAreeSimulazione read
 * the idScenario field, which is set at construction and can be changed through setIDScenario
 * before those calls. Most methods catch SQLException, log it to the "mainLogger" logger and
 * return a default, so a failed read can be told apart from an empty one only where null is
 * returned. The two multi-statement writers switch the shared connection to manual commit and try
 * to restore auto-commit after the commit or the rollback.
 */
package com.cymelia.base;

import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiStationLoadFactor;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe per la gestione della connessione con il DB basata sul client
 * PostgreSQL
 * 
 */
public class DBConnector {

    /**
     * Connection shared by every method and never closed here. aggiungiScenario and
     * eliminaScenario change its auto-commit mode, and eliminaScenario also changes its
     * session_replication_role, so other code using the same connection sees those settings while
     * either method runs.
     */
    private Connection con;
    /**
     * Scenario used by the queries that get no ID argument: verificaConsistenzaDB and
     * leggiAreeSimulazione concatenate it into their SQL text. Methods that take an idScenario
     * parameter, or declare a local of that name, shadow this field and ignore it.
     */
    private int idScenario;

    /**
     * Binds the connection to scenario 0. Call setIDScenario before the scenario-scoped reads if
     * another scenario is meant.
     */
    public DBConnector(Connection c) {
        this(c, 0);
    }

    public DBConnector(Connection c, int idScenario) {
        this.con = c;
        this.idScenario = idScenario;
    }

    /**
     * Only retargets the scenario-scoped queries. Nothing is reloaded, so data already read for
     * the previous scenario stays as it was.
     */
    protected void setIDScenario(int idScenario) {
        this.idScenario = idScenario;
    }

    /**
     * Verifica se la tabella dei tipi di codice di localita' e' vuota
     *
     * @return
     */
    protected boolean tipiCodiceVuoti() {
        // Starts as true, so a failed query reports the table as empty, the same answer as a count
        // of zero.
        boolean ret = true;
        Statement stmt;
        try {
            stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT COUNT(*) FROM \"tblTipoCodice\";");
            if (res.next()) {
                // Example: a count of 3 gives false and a count of 0 gives true.
                ret = (res.getInt(1) == 0);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return ret;
    }

    /**
     * verifica che le linee inizino e finiscano in stazioni o bivi
     *
     * @throws com.cymelia.base.ConsistenzaException
     */
    protected void verificaConsistenzaDB() throws ConsistenzaException {
        Statement stmt;
        try {
            // Gathers the offending locality/line pairs from both checks so that one exception
            // reports all of them together.
            Set<String> lineeNonValide = new ErrorsHashSet<>();
            stmt = con.createStatement();

            // First check. The 'DN' arc with Progressiva 1 is taken as the start of each line, and
            // its origin locality must be of type STA or JUN. Every row returned is a line that
            // starts at some other kind of locality. Only the int field is concatenated into the
            // SQL, so no free text reaches the query.
            String query = "SELECT DISTINCT \"tblLocalitaCodice\".\"CodiceLocalita\", \"tblLineaCodice\".\"Descrizione\" \n"
                    + " FROM \"tblArco\" \n"
                    + " JOIN \"tblLocalita\" ON (\"tblArco\".\"IDProvenienza\" = \"tblLocalita\".\"IDLocalita\") \n"
                    + " JOIN \"tblLocalitaCodice\" ON (\"tblLocalitaCodice\".\"IDLocalita\" = \"tblLocalita\".\"IDLocalita\") \n"
                    + " JOIN \"tblLinea\" ON (\"tblLinea\".\"IDLinea\" = \"tblArco\".\"IDLinea\") \n"
                    + " JOIN \"tblLineaCodice\" ON (\"tblLineaCodice\".\"IDLinea\" = \"tblArco\".\"IDLinea\") \n"
                    + " JOIN \"tblTipoLocalita\" ON (\"tblTipoLocalita\".\"IDTipoLocalita\" = \"tblLocalita\".\"IDTipoLocalita\") \n"
                    + "WHERE (\"Progressiva\" = 1 AND \"UsoArco\" = 'DN' AND \"tblArco\".\"IDScenario\"=" + idScenario + " \n"
                    + "       AND (\"tblTipoLocalita\".\"Tipo\" <> 'STA' AND \"tblTipoLocalita\".\"Tipo\" <> 'JUN') \n"
                    + "      ) ";
            ResultSet res = stmt.executeQuery(query);
            while (res.next()) {
                // Entries read as locality code, a hyphen, then line description. For example,
                // code A12 on line L1 gives "A12-L1".
                lineeNonValide.add(res.getString(1) + "-" + res.getString(2));
            }
            res.close();

            // Second check. The subquery finds, for each line, the highest Progressiva among this
            // scenario's 'DN' arcs. The join keeps the arc holding that value, and that arc's
            // destination locality must again be STA or JUN.
            query = "  SELECT DISTINCT \"tblLocalitaCodice\".\"CodiceLocalita\", \"tblLineaCodice\".\"Descrizione\" \n"
                    + "  FROM \"tblArco\" \n"
                    + "  JOIN (SELECT MAX(\"Progressiva\") as p, \"IDLinea\" as idl FROM \"tblArco\" \n"
                    + "         WHERE (\"UsoArco\"='DN' AND \"IDScenario\"=" + idScenario + " \n"
                    + "        ) GROUP BY \"IDLinea\") as sub \n"
                    + "      ON (\"tblArco\".\"Progressiva\" = sub.p AND \"tblArco\".\"IDLinea\" = sub.idl) \n"
                    + "  JOIN \"tblLocalita\" ON (\"tblArco\".\"IDDestinazione\" = \"tblLocalita\".\"IDLocalita\") \n"
                    + "  JOIN \"tblLocalitaCodice\" ON (\"tblLocalitaCodice\".\"IDLocalita\" = \"tblLocalita\".\"IDLocalita\") \n"
                    + "  JOIN \"tblTipoLocalita\" ON (\"tblTipoLocalita\".\"IDTipoLocalita\" = \"tblLocalita\".\"IDTipoLocalita\") \n"
                    + "  JOIN \"tblLinea\" ON (\"tblLinea\".\"IDLinea\" = \"tblArco\".\"IDLinea\") \n"
                    + "  JOIN \"tblLineaCodice\" ON (\"tblLineaCodice\".\"IDLinea\" = \"tblArco\".\"IDLinea\") \n"
                    + " WHERE (\"UsoArco\" = 'DN' AND (\"tblTipoLocalita\".\"Tipo\" <> 'STA' AND \"tblTipoLocalita\".\"Tipo\" <> 'JUN'))";
            res = stmt.executeQuery(query);
            while (res.next()) {
                // Entries from this check join code and description with a space, for example "A12
                // L1".
                lineeNonValide.add(res.getString(1) + " " + res.getString(2));
            }
            res.close();

            stmt.close();

            // Throws only when at least one entry was found. The message lists every collected
            // entry through the set's string form.
            if (!lineeNonValide.isEmpty()) {
                throw new ConsistenzaException("Error: lines with halt or service at the beginning and/or at the end: " + lineeNonValide);
            }
        } catch (SQLException ex) {
            // A database error ends the check here without a ConsistenzaException, so callers get
            // that exception only for data actually found inconsistent.
            ex.printStackTrace();
        }
    }

    /**
     * legge i dati salvati sulle persistentStrutture:DatiScenario nel DB
     *
     * @return
     */
    protected Map<Integer, DatiScenario> leggiScenari() {
        Statement stmt;
        // Keyed by IDScenario. One DatiScenario is built for each row of tblScenario.
        Map<Integer, DatiScenario> ret = new HashMap<>();
        try {
            stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblScenario\";");
            while (res.next()) {
                Date dataInizio = res.getDate("DataInizio");
                Date dataFine = res.getDate("DataFine");
                String descrizione = res.getString("Descrizione");
                // The dates come from the DataInizio and DataFine columns as java.sql.Date. The
                // other fields are set after construction.
                DatiScenario ds = new DatiScenario(dataInizio, dataFine, descrizione);
                ds.idScenario = res.getInt("IDScenario");
                // The column stores a lock flag, so it is negated: BloccoEditing true gives
                // editabile false.
                ds.editabile = !res.getBoolean("BloccoEditing");
                ds.commento = res.getString("Commento");
                ds.hashCodeScenario = res.getString("HashCodeScenario");
                // The creation timestamp is kept to the millisecond inside a java.sql.Date through
                // getTime().
                ds.dataCreazione = new Date(res.getTimestamp("Creazione").getTime());
                ds.salvataggioStorico = res.getBoolean("VersioniAttivate");
                ret.put(ds.idScenario, ds);
            }
            stmt.close();
            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            // Null signals a read failure, unlike an empty map, which means the table has no
            // scenarios.
            return null;
        }
    }

    /**
     * legge la data dell'ultima modifica dei treni per ogni scenario
     *
     * @return
     */
    protected Map<Integer, java.util.Date> leggiDateUltimaModificaTreniScenario() {
        Statement stmt;
        Map<Integer, java.util.Date> ret = new HashMap<>();
        try {
            stmt = con.createStatement();
            // Yields one row per scenario that has at least one timetable version, holding its
            // newest Timestamp. Scenarios with no rows in tblVersioniOrario are absent from the
            // map rather than mapped to null.
            ResultSet res = stmt.executeQuery("SELECT max(\"Timestamp\"), \"IDScenario\" FROM \"tblVersioniOrario\" GROUP BY \"IDScenario\";");
            while (res.next()) {
                Timestamp ts = res.getTimestamp(1);
                // Converted to a plain java.util.Date so callers get no JDBC type. Millisecond
                // precision is kept.
                java.util.Date timestamp = new java.util.Date(ts.getTime());
                int idScenario = res.getInt(2);
                ret.put(idScenario, timestamp);
            }
            stmt.close();
            return ret;
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            // As in leggiScenari, null means the query failed, while an empty map means no
            // versions exist.
            return null;
        }
    }

    /**
     * aggiunge un nuovo scenario al DB
     *
     * @param descrizione
     * @param dataInizio
     * @param dataFine
     * @param versioniOrario
     * @return
     */
    protected int aggiungiScenario(String descrizione, Date dataInizio, Date dataFine, boolean versioniOrario) {
        // Stays 0 when the insert or the ID lookup fails, so 0 is the failure result callers must
        // check for.
        int idScenario = 0;
        try {
            // Manual commit puts the insert and the ID lookup in one transaction, so they are
            // committed or rolled back together.
            con.setAutoCommit(false);
            // The hash input joins the description, both dates and the current time in
            // milliseconds. Two scenarios created with the same fields at different moments
            // therefore get different inputs.
            String hashCodeScenario = descrizione + dataInizio + dataFine + System.currentTimeMillis();
            try  {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] b = hashCodeScenario.getBytes("UTF-8");
                byte[] digest = md.digest(b);
                // Signum 1 reads the 16 MD5 bytes as a non-negative number. toString(16) then
                // gives lowercase hex without leading zeros, so the stored string is shorter than
                // 32 characters when the digest starts with zero bits.
                BigInteger bigInt = new BigInteger(1,digest);
                hashCodeScenario=bigInt.toString(16);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {}

            // Parameter binding passes the description and flags as data. IDScenario is not
            // supplied, so the database assigns it.
            PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblScenario\""
                    + " (\"Descrizione\",\"DataInizio\",\"DataFine\",\"HashCodeScenario\",\"VersioniAttivate\") VALUES (?,?,?,?,?);");
            pstmt.setString(1, descrizione);
            pstmt.setDate(2, dataInizio);
            pstmt.setDate(3, dataFine);
            pstmt.setString(4, hashCodeScenario);
            pstmt.setBoolean(5, versioniOrario);
            pstmt.executeUpdate();
            pstmt.close();

            // The new ID is taken as the largest IDScenario after the insert, read inside the same
            // transaction as the insert.
            Statement stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT MAX(\"IDScenario\") FROM \"tblScenario\"");
            // An aggregate query returns exactly one row, so the result of next() is not checked.
            res.next();
            idScenario = res.getInt(1);
            stmt.close();

            con.commit();
            con.setAutoCommit(true);
        } catch (SQLException ex) {
            // On failure the transaction is rolled back and auto-commit restored, errors from that
            // cleanup are ignored, and the method returns 0.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                con.rollback();
                con.setAutoCommit(true);
            } catch (SQLException ex1) {
            }
        }
        return idScenario;
    }

    /**
     * modifica la descrizione di uno scenario
     *
     * @param idScenario
     * @param descrizione
     */
    protected void modificaDescrizioneScenario(int idScenario, String descrizione) {
        try {
            // Parameter binding means quotes in the description need no escaping. An unknown
            // idScenario updates no row and raises nothing.
            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblScenario\" SET \"Descrizione\"=? WHERE \"IDScenario\"=?;");
            pstmt.setString(1, descrizione);
            pstmt.setInt(2, idScenario);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * modifica il commento di uno scenario
     *
     * @param idScenario
     * @param commento
     */
    protected void modificaCommentoScenario(int idScenario, String commento) {
        try {
            // Same pattern as modificaDescrizioneScenario, applied to the Commento column.
            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblScenario\" SET \"Commento\"=? WHERE \"IDScenario\"=?;");
            pstmt.setString(1, commento);
            pstmt.setInt(2, idScenario);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * elimina uno scenario dal data base con bulk delete cascade
     *
     * @param idScenario
     */
    protected void eliminaScenario(int idScenario) {
        // Deletes the scenario and everything linked to it in one transaction. It first collects
        // the IDs of the scenario's trains, families, services, localities, arcs and timetable
        // versions. It then deletes from the history tables, the child tables and the parent
        // tables, ending with the tblScenario row itself.
        try {
            con.setAutoCommit(false);
            HashSet<Integer> setTreni = new HashSet<>();
            HashSet<Integer> setFamiglie = new HashSet<>();
            HashSet<Integer> setServizi = new HashSet<>();
            HashSet<Integer> setLocalita = new HashSet<>();
            HashSet<Integer> setArchi = new HashSet<>();
            HashSet<Integer> setVersioni = new HashSet<>();

            Statement stmt = con.createStatement();
            // In PostgreSQL the replica role stops ordinary triggers from firing, including
            // foreign-key checks. Rows can therefore be removed in this order without references
            // still in place rejecting the deletes. The role is reset to DEFAULT before the
            // commit.
            stmt.execute("SET session_replication_role = replica;");
            // All IDs are read before any delete because many child tables are matched by these
            // collected IDs rather than by IDScenario.
            ResultSet res = stmt.executeQuery("SELECT \"IDTreno\" FROM \"tblTreno\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                setTreni.add(res.getInt(1));
            }
            res.close();

            res = stmt.executeQuery("SELECT \"IDFamiglia\" FROM \"tblFamigliaTreni\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                setFamiglie.add(res.getInt(1));
            }
            res.close();

            res = stmt.executeQuery("SELECT \"IDServizio\" FROM \"tblPeriodicitaServizio\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                setServizi.add(res.getInt(1));
            }
            res.close();

            res = stmt.executeQuery("SELECT \"IDLocalita\" FROM \"tblLocalita\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                setLocalita.add(res.getInt(1));
            }
            res.close();

            res = stmt.executeQuery("SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                setArchi.add(res.getInt(1));
            }
            res.close();

            res = stmt.executeQuery("SELECT \"IDVersioneOrario\" FROM \"tblVersioniOrario\" WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                setVersioni.add(res.getInt(1));
            }
            res.close();

            // CANCELLAZIONE DELLE TABELLE STORICO
            if (!setVersioni.isEmpty()) {
                // A HashSet prints as "[4, 7, 9]", so the ARRAY prefix yields the PostgreSQL
                // literal ARRAY[4, 7, 9] used with = ANY(...). Each such list is built only inside
                // an isEmpty guard, since an ARRAY[] literal carries no element type.
                String listaVersioni = "ARRAY" + setVersioni.toString();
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

            // CANCELLAZIONE DEI CORRIDOI
            stmt.executeUpdate("DELETE FROM \"tblDatiCorridoio\" WHERE \"IDCorridoio\" IN (SELECT \"IDCorridoio\" FROM \"tblCorridoio\" WHERE \"IDScenario\"=" + idScenario + ")");
            stmt.executeUpdate("DELETE FROM \"tblCorridoio\" WHERE \"IDScenario\"=" + idScenario + ";");

            stmt.executeUpdate("DELETE FROM \"tblFestivitaNazionali\" WHERE \"IDScenario\"=" + idScenario + ";");
            stmt.executeUpdate("DELETE FROM \"tblCircolatoTreno\" WHERE \"IDScenario\"=" + idScenario + ";");

            if (!setLocalita.isEmpty()) {
                String listaLocalita = "ARRAY" + setLocalita.toString();
                // CORRISPONDENZE
                Set<Integer> setCorrispondenze = new HashSet<>();
                // Connections are found through the scenario's localities. The manoeuvres and
                // connected-train rows that refer to them are then deleted by IDCorrispondenza
                // before the connections themselves.
                res = stmt.executeQuery("SELECT \"IDCorrispondenza\" FROM \"tblCorrispondenze\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                while (res.next()) {
                    setCorrispondenze.add(res.getInt(1));
                }
                res.close();
                if (!setCorrispondenze.isEmpty()) {
                    String listaCorrispondenze = "ARRAY" + setCorrispondenze.toString();
                    stmt.executeUpdate("DELETE FROM \"tblManovra\" WHERE \"IDCorrispondenza\"=ANY(" + listaCorrispondenze + ");");
                    stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente\" WHERE \"IDCorrispondenza\"=ANY(" + listaCorrispondenze + ");");
                    stmt.executeUpdate("DELETE FROM \"tblCorrispondenze\" WHERE \"IDCorrispondenza\"=ANY(" + listaCorrispondenze + ");");
                }
            }

            if (!setTreni.isEmpty()) {
                String listaTreni = "ARRAY" + setTreni.toString();
                // Every per-train table is cleared by the collected train IDs before the trains
                // are deleted by scenario below.
                stmt.executeUpdate("DELETE FROM \"tblCircolato\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblCircolatoFine\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblCircolatoLinea\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblRitardiSecondari\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblComposizioneTreno\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblRotabileTreno\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblCambioNumero\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblPercorsoArco\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblPeriodicitaTreno\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblPrecedenze\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblTrenoCorrispondente\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblTrenoSingolo\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblFamigliaTrenoPiazzamento\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
                stmt.executeUpdate("DELETE FROM \"tblTrenoFamiglia\" WHERE \"IDTreno\"=ANY(" + listaTreni + ");");
            }

            stmt.executeUpdate("DELETE FROM \"tblTreno\" WHERE \"IDScenario\"=" + idScenario + ";");

            if (!setServizi.isEmpty()) {
                String listaServizi = "ARRAY" + setServizi.toString();
                // Periodicity details are matched by IDServizio, and then the services are deleted
                // by scenario.
                stmt.executeUpdate("DELETE FROM \"tblPeriodicitaCodici\" WHERE \"IDServizio\"=ANY(" + listaServizi + ");");
                stmt.executeUpdate("DELETE FROM \"tblPeriodicitaSpeciale\" WHERE \"IDServizio\"=ANY(" + listaServizi + ");");
                stmt.executeUpdate("DELETE FROM \"tblPeriodicitaFamiglia\" WHERE \"IDServizio\"=ANY(" + listaServizi + ");");
            }

            stmt.executeUpdate("DELETE FROM \"tblPeriodicitaServizio\" WHERE \"IDScenario\"=" + idScenario + ";");

            if (!setFamiglie.isEmpty()) {
                String listaFamiglie = "ARRAY" + setFamiglie.toString();
                // Family-dependent rows are cleared by family ID, including manoeuvre models
                // linked through IDFamigliaModello. The families themselves are deleted inside
                // this same block.
                stmt.executeUpdate("DELETE FROM \"tblComposizioneFamiglia\" WHERE \"IDFamiglia\"=ANY(" + listaFamiglie + ");");
                stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoArco\" WHERE \"IDFamiglia\"=ANY(" + listaFamiglie + ");");
                stmt.executeUpdate("DELETE FROM \"tblFamigliaPercorsoLocalita\" WHERE \"IDFamiglia\"=ANY(" + listaFamiglie + ");");
                stmt.executeUpdate("DELETE FROM \"tblFamigliaPerditempiStazione\" WHERE \"IDFamiglia\"=ANY(" + listaFamiglie + ");");
                stmt.executeUpdate("DELETE FROM \"tblModelloManovra\" WHERE \"IDFamigliaModello\"=ANY(" + listaFamiglie + ");");
                stmt.executeUpdate("DELETE FROM \"tblFamigliaTreni\" WHERE \"IDScenario\"=" + idScenario + ";");
            }

            if (!setArchi.isEmpty()) {
                String listaArchi = "ARRAY" + setArchi.toString();
                // Arc-dependent rows go before tblArco. tblItinerariBivio is matched on its
                // incoming arc, IDArcoIn.
                stmt.executeUpdate("DELETE FROM \"tblCircolatoLinea2\" WHERE \"IDArco\"=ANY(" + listaArchi + ");");
                stmt.executeUpdate("DELETE FROM \"tblHeadway\" WHERE \"IDArco\"=ANY(" + listaArchi + ");");
                stmt.executeUpdate("DELETE FROM \"tblTDPMinimo\" WHERE \"IDArco\"=ANY(" + listaArchi + ");");
                stmt.executeUpdate("DELETE FROM \"tblOreDiPunta\" WHERE \"IDArco\"=ANY(" + listaArchi + ");");
                stmt.executeUpdate("DELETE FROM \"tblArcoCodice\" WHERE \"IDArco\"=ANY(" + listaArchi + ");");
                stmt.executeUpdate("DELETE FROM \"tblArcoLocalita\" WHERE \"IDArco\"=ANY(" + listaArchi + ");");
                stmt.executeUpdate("DELETE FROM \"tblItinerariStazione\" WHERE \"IDArco\"=ANY(" + listaArchi + ");");
                stmt.executeUpdate("DELETE FROM \"tblItinerariBivio\" WHERE \"IDArcoIn\"=ANY(" + listaArchi + ");");
            }

            stmt.executeUpdate("DELETE FROM \"tblArco\" WHERE \"IDScenario\"=" + idScenario + ";");

            if (!setLocalita.isEmpty()) {
                String listaLocalita = "ARRAY" + setLocalita.toString();
                // Second locality pass. tblPath and tblBinarioStazioneCodice are matched through
                // subqueries on tblBinarioStazione, so they are cleared before tblBinarioStazione
                // itself. Depot capacities are matched by IDDeposito against the locality IDs.
                stmt.executeUpdate("DELETE FROM \"tblCircolatoTrenoLocalita\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblPenalizzazioneBinarioAlternativo\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblModelloManovra\" WHERE \"IDLocalitaPartenza\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblPathManovra\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblPath\" WHERE \"IDBinarioStart\" IN (SELECT \"IDBinarioStazione\" FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + "))");
                stmt.executeUpdate("DELETE FROM \"tblLocalitaCodice\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblLocalitaDeposito\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblMatriceStazione\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDBinarioStazione\" IN (SELECT \"IDBinarioStazione\" FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + "))");
                stmt.executeUpdate("DELETE FROM \"tblBinarioStazione\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblMarciapiede\" WHERE \"IDLocalita\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblModelloManovra\" WHERE \"IDLocalitaPartenza\"=ANY(" + listaLocalita + ");");
                stmt.executeUpdate("DELETE FROM \"tblDepositoCapacita\" WHERE \"IDDeposito\"=ANY(" + listaLocalita + ");");
            }

            // Line codes and progressives are matched through the scenario's tblLinea rows, so
            // these deletes must run before tblLinea is deleted further down.
            stmt.executeUpdate("DELETE FROM \"tblLineaCodice\" WHERE \"IDLinea\" IN (SELECT \"IDLinea\" FROM \"tblLinea\" WHERE \"IDScenario\"=" + idScenario + ")");
            stmt.executeUpdate("DELETE FROM \"tblLineaProgressive\" WHERE \"IDLinea\" IN (SELECT \"IDLinea\" FROM \"tblLinea\" WHERE \"IDScenario\"=" + idScenario + ")");

            // Simulation files and simulation areas follow the same order: first their polygon and
            // locality rows through subqueries on the parent, then the parent rows.
            stmt.executeUpdate("DELETE FROM \"tblPoligonoFileSimulazione\" WHERE \"IDFileSimulazione\" IN (SELECT \"IDFileSimulazione\" FROM \"tblFileSimulazione\" WHERE \"IDScenario\"=" + idScenario + ")");
            stmt.executeUpdate("DELETE FROM \"tblLocalitaFileSimulazione\" WHERE \"IDFileSimulazione\" IN (SELECT \"IDFileSimulazione\" FROM \"tblFileSimulazione\" WHERE \"IDScenario\"=" + idScenario + ")");
            stmt.executeUpdate("DELETE FROM \"tblFileSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");
            stmt.executeUpdate("DELETE FROM \"tblPoligonoAreaSimulazione\" WHERE \"IDAreaSimulazione\" IN (SELECT \"IDAreaSimulazione\" FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ")");
            stmt.executeUpdate("DELETE FROM \"tblLocalitaAreaSimulazione\" WHERE \"IDAreaSimulazione\" IN (SELECT \"IDAreaSimulazione\" FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ")");
            stmt.executeUpdate("DELETE FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");
            stmt.executeUpdate("DELETE FROM \"tblLinea\" WHERE \"IDScenario\"=" + idScenario + ";");

            stmt.executeUpdate("DELETE FROM \"tblCollezioni\" WHERE \"IDScenario\"=" + idScenario + ";");
            stmt.executeUpdate("DELETE FROM \"tblGruppoCollezioni\" WHERE \"IDScenario\"=" + idScenario + ";");
            stmt.executeUpdate("DELETE FROM \"tblCollezioniGruppoCollezioni\" WHERE \"IDScenario\"=" + idScenario + ";");

            stmt.executeUpdate("DELETE FROM \"tblRotabili\" WHERE \"IDScenario\"=" + idScenario + ";");

            // Localities go only after every table matched through the collected locality IDs or
            // through tblBinarioStazione subqueries.
            stmt.executeUpdate("DELETE FROM \"tblLocalita\" WHERE \"IDScenario\"=" + idScenario + ";");

            stmt.executeUpdate("DELETE FROM \"tblTDSMinimo\" WHERE \"IDScenario\"=" + idScenario + ";");
            stmt.executeUpdate("DELETE FROM \"tblClassificaBinari\" WHERE \"IDScenario\"=" + idScenario + ";");

            // Versions are removed after their history rows, which were matched by the version IDs
            // collected at the start.
            stmt.executeUpdate("DELETE FROM \"tblVersioniOrario\" WHERE \"IDScenario\"=" + idScenario + ";");

            stmt.executeUpdate("DELETE FROM \"tblScenario\" WHERE \"IDScenario\"=" + idScenario + ";");

            // Resetting the role before the commit puts trigger and foreign-key behaviour back for
            // later work on this connection.
            stmt.execute("SET session_replication_role = DEFAULT;");
            stmt.close();

            con.commit();
            con.setAutoCommit(true);
        } catch (Exception ex) {
            // Any Exception, not only SQLException, leads to the rollback, so a partly finished
            // deletion is not committed.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try {
                // The failed transaction takes no other command, so it is rolled back first.
                con.rollback();
                con.setAutoCommit(true);
                Statement stmt = con.createStatement();
                // Resets the mode as after the commit, so the kept connection never goes on with
                // triggers and foreign keys disabled.
                stmt.execute("SET session_replication_role = DEFAULT;");
                stmt.close();
            } catch (SQLException ex1) {
            }
        }
    }

    /**
     * legge dal DB gli IDTipoLocalita utilizzati nei vari scenari
     *
     * @return
     */
    protected List<Integer> leggiIDTipiDiLocalitaUsateCrossScenario() {
        List<Integer> idTipiDiLocalitaUsateList = new ArrayList<>();
        try {
            Statement stmt = con.createStatement();
            // Lists every IDTipoLocalita present in any scenario, with no scenario filter.
            // DISTINCT keeps each ID once, and a NULL column would read as 0 through getInt.
            ResultSet res = stmt.executeQuery("SELECT DISTINCT \"IDTipoLocalita\" FROM \"tblLocalita\";");
            while (res.next()) {
                idTipiDiLocalitaUsateList.add(res.getInt(1));
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            // On error the returned list is empty or holds only the IDs read before the failure.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return idTipiDiLocalitaUsateList;
    }

    /**
     * legge dal DB i vari IDTipo di Arco utilizzati nei vari scenari
     *
     * @return
     */
    protected List<Integer> leggiIDTipiDiArcoUsatiCrossScenario() {
        List<Integer> idTipiDiArcoUsatiList = new ArrayList<>();
        try {
            Statement stmt = con.createStatement();
            // Same pattern over tblArco: each arc type ID used in any scenario appears once.
            ResultSet res = stmt.executeQuery("SELECT DISTINCT \"IDTipo\" FROM \"tblArco\";");
            while (res.next()) {
                idTipiDiArcoUsatiList.add(res.getInt("IDTipo"));
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return idTipiDiArcoUsatiList;
    }

    /**
     * legge dal DB gli IDRango utilizzati nei vari scenari
     *
     * @return
     */
    protected List<Integer> leggiIDRanghiUsatiCrossScenario() {
        List<Integer> idRangoUtilizzatiList = new ArrayList<>();
        try {
            Statement stmt = con.createStatement();
            // Rank IDs are taken from tblComposizione across all scenarios.
            ResultSet res = stmt.executeQuery("SELECT DISTINCT \"IDRango\" FROM \"tblComposizione\";");
            while (res.next()) {
                idRangoUtilizzatiList.add(res.getInt("IDRango"));
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return idRangoUtilizzatiList;
    }

    /**
     * legge dal DB gli IDCategoria utilizzati nei vari scenari
     *
     * @return
     */
    protected List<Integer> leggiIDCategorieUsateCrossScenario() {
        List<Integer> idRangoUtilizzatiList = new ArrayList<>();
        try {
            Statement stmt = con.createStatement();
            // Category IDs are taken from tblTrenoSingolo across all scenarios.
            ResultSet res = stmt.executeQuery("SELECT DISTINCT \"IDCategoriaTreno\" FROM \"tblTrenoSingolo\";");
            while (res.next()) {
                idRangoUtilizzatiList.add(res.getInt("IDCategoriaTreno"));
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return idRangoUtilizzatiList;
    }

    /**
     * legge dal DB quando sono state effettuate le ultime modifiche alla
     * infrastruttura di ogni scenario
     *
     * @return
     */
    protected Map<Integer, java.util.Date> leggiUltimaModificaInfrastruttura() {
        Map<Integer, java.util.Date> ret = new HashMap<>();
        try {
            Statement stmt = con.createStatement();
            // Yields one row per scenario, mapping IDScenario to its last infrastructure edit
            // time. getTime keeps milliseconds.
            ResultSet res = stmt.executeQuery("SELECT \"IDScenario\", \"UltimoEditingInfrastruttura\" FROM \"tblScenario\";");
            while (res.next()) {
                Timestamp ts = res.getTimestamp(2);
                java.util.Date timestamp = new java.util.Date(ts.getTime());
                ret.put(res.getInt(1), timestamp);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return ret;
    }

    /**
     * restituisce la lista di scenari che usano almeno uno dei
     * StationLoadFactor indicati
     *
     * @param dslfList
     * @return 
     */
    protected List<String> getScenariosUsingStationLoadFactor(List<IDatiStationLoadFactor> dslfList) {
        // Null or empty input returns an empty list without touching the database.
        if (dslfList == null || dslfList.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // A scenario counts as using a factor if any of its localities or any of its
            // tblTDSMinimo rows refers to it. UNION merges the two ID lists, and the IN filter
            // then returns each matching tblScenario row once.
            PreparedStatement pstmt = con.prepareStatement("SELECT \"Descrizione\" FROM \"tblScenario\" WHERE \"IDScenario\" IN\n"
                    + "(SELECT \"IDScenario\" FROM \"tblLocalita\" WHERE \"IDStationLoadFactor\" = ANY(?)\nUNION\n"
                    + "SELECT \"IDScenario\" FROM \"tblTDSMinimo\" WHERE \"IDStationLoadFactor\" = ANY(?));");

            // Example: factors with IDs 3 and 5 give the integer array {3, 5}. The array is bound
            // to both placeholders, so the two halves of the UNION test the same set.
            Integer[] idArray = new Integer[dslfList.size()];
            for (int i = 0; i < dslfList.size(); i++) {
                idArray[i] = dslfList.get(i).getID();
            }
            pstmt.setArray(1, con.createArrayOf("integer", idArray));
            pstmt.setArray(2, con.createArrayOf("integer", idArray));
            ResultSet rs = pstmt.executeQuery();

            List<String> scenarioNames = new ArrayList<>();
            while (rs.next()) {
                scenarioNames.add(rs.getString(1));
            }
            rs.close();
            pstmt.close();
            return scenarioNames;
        } catch (Exception e) {
            // Any failure returns null, which differs from the empty list meaning no scenario uses
            // the factors. Nothing is logged here.
            return null;
        }
    }
    
    /**
     * restituisce la mappa delle aree di simulazione dello scenario corrente
     * @return 
     */
    public Map<Integer, AreaSimulazione> leggiAreeSimulazione() {
        // Builds the areas of the scenario held in the idScenario field in two passes. The first
        // pass creates one AreaSimulazione per area row, keyed by IDAreaSimulazione, and the
        // second adds locality IDs to those entries.
        Map<Integer, AreaSimulazione> ret = new HashMap<>();
        Statement stmt;
        try {
            stmt = con.createStatement();
            ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"=" + idScenario + ";");
            AreaSimulazione sSim;
            while (res.next()) {
                sSim = new AreaSimulazione();
                sSim.descrizione = res.getString("Descrizione");
                sSim.idArea = res.getInt("IDAreaSimulazione");
                ret.put(sSim.idArea, sSim);
            }
            res.close();

            // IDLocalita e IDAreaSimulazione
            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM \"tblLocalitaAreaSimulazione\" "
                    + "JOIN \"tblAreaSimulazione\" ON (\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") "
                    + "WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                // Both queries filter on the same scenario through tblAreaSimulazione, so each
                // IDAreaSimulazione read here has an entry created in the first pass.
                sSim = ret.get(res.getInt(2));
                sSim.localitaComprese.add(res.getInt(1));
            }
            res.close();

            stmt.close();
        } catch (SQLException ex) {
            // On error the returned map holds whatever was read before the failure.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }   
        
        return ret;
    }
}
