/*
 * Reads circulation, timetable and scenario data from SQL tables through one shared Connection and
 * maps each row into the structures the graphic timetable uses. Each method creates its own
 * statement, walks the rows and closes the statement. On SQLException it logs at SEVERE to
 * "mainLogger" and returns whatever it had collected up to that point, possibly nothing. The
 * methods that read per-scenario data filter by the idScenario given at construction. The other
 * methods filter by train ids, day numbers and arcs. leggiCircolatiLinea splits a time interval
 * into days and merges one leggiCircolatiLineaPriv query per day.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiCircolatoLinea;
import com.cymelia.strutture.DatiCircolatoTreno;
import com.cymelia.strutture.DatiCircolatoTrenoLocalita;
import com.cymelia.strutture.DatiClassificaBinario;
import com.cymelia.strutture.TimeInterval;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DBConnector {

    /** La connessione al database */
    private java.sql.Connection con;

    /** Scenario dell'applicazione attualmente utilizzato */
    private int idScenario;

    /**
     * The connection is stored, and no method here closes it. idScenario filters four queries:
     * infrastructure time, track classes, trains without a plan, and simulation areas.
     */
    public DBConnector(final java.sql.Connection con, final int idScenario) {
        this.con = con;
        this.idScenario = idScenario;
    }

    /**
     * Restituisce l'insieme degli elementi del circolato associati ad un dato treno, uno per
     * ciascuno dei giorni memoria indicati.
     */
    protected Set<ElementoPercorsoLocalitaRelativo> leggiCircolatoTreno(final IDTreno idTreno, final int passaggio,
    final Set<Integer> listaGiorni) {
        // Left empty when no row matches or the query fails.
        final Set<ElementoPercorsoLocalitaRelativo> risultato = new HashSet<ElementoPercorsoLocalitaRelativo>();
        try {
            // The join with tblPercorsoArco on IDTreno and Passaggio limits the result to passages
            // that also appear in that table.
            PreparedStatement pstmt = con.prepareStatement(
            "SELECT \"Giornata\", \"tblCircolato\".\"Passaggio\", \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" "
            + "JOIN \"tblPercorsoArco\" ON (\"tblCircolato\".\"IDTreno\"=\"tblPercorsoArco\".\"IDTreno\" AND "
            + "\"tblCircolato\".\"Passaggio\"=\"tblPercorsoArco\".\"Passaggio\") "
            + "WHERE (\"tblCircolato\".\"IDTreno\"=? AND \"tblCircolato\".\"Passaggio\"=? AND "
            + "\"Giornata\"=ANY(?))",
            java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // The parameters are bound in order: train number first, then passage, then the array
            // of days.
            pstmt.setInt(1, idTreno.getIDTreno());
            pstmt.setInt(2, passaggio);
            // The days go as an SQL integer array, matched by ANY.
            pstmt.setArray(3, con.createArrayOf("integer", listaGiorni.toArray()));
            java.sql.ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                ElementoPercorsoLocalitaRelativo elementoCircolato = new ElementoPercorsoLocalitaRelativo();
                elementoCircolato.idTreno = idTreno;
                // Columns map as follows: Giornata becomes giornata, Passaggio becomes
                // progressivo, DifferenzaArrivo becomes differenzaIngresso and DifferenzaPartenza
                // becomes differenzaUscita.
                elementoCircolato.giornata = res.getInt(1);
                elementoCircolato.progressivo = res.getInt(2);
                elementoCircolato.differenzaIngresso = res.getInt(3);
                // getInt returns 0 for SQL NULL, so wasNull tells the two apart. A NULL arrival
                // becomes null, while a stored 0 stays 0.
                if (res.wasNull()) {
                    elementoCircolato.differenzaIngresso = null;
                }
                elementoCircolato.differenzaUscita = res.getInt(4);
                if (res.wasNull()) {
                    elementoCircolato.differenzaUscita = null;
                }
                risultato.add(elementoCircolato);
            }
            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return risultato;
    }

    /**
     * Restituisce l'insieme degli elementi del circolato associati ad un dato treno, uno per
     * ciascuno dei giorni memoria indicati.
     */
    protected Set<ElementoPercorsoLocalitaRelativo> leggiCircolatoTreno(final IDTreno idTreno,
    final Set<Integer> listaGiorni) {
        // Same query and mapping as the overload above, without the passage filter, so every
        // passage of the train on the given days is returned.
        final Set<ElementoPercorsoLocalitaRelativo> risultato = new HashSet<ElementoPercorsoLocalitaRelativo>();
        try {
            PreparedStatement pstmt = con.prepareStatement(
            "SELECT \"Giornata\", \"tblCircolato\".\"Passaggio\", \"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" "
            + "JOIN \"tblPercorsoArco\" ON (\"tblCircolato\".\"IDTreno\"=\"tblPercorsoArco\".\"IDTreno\" AND "
            + "\"tblCircolato\".\"Passaggio\"=\"tblPercorsoArco\".\"Passaggio\") WHERE (\"tblCircolato\".\"IDTreno\"=? AND "
                    + "\"Giornata\"=ANY(?))",
            java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            pstmt.setInt(1, idTreno.getIDTreno());
            // Without the passage parameter, the days array is bound as parameter 2.
            pstmt.setArray(2, con.createArrayOf("integer", listaGiorni.toArray()));
            java.sql.ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                ElementoPercorsoLocalitaRelativo elementoCircolato = new ElementoPercorsoLocalitaRelativo();
                elementoCircolato.idTreno = idTreno;
                elementoCircolato.giornata = res.getInt(1);
                elementoCircolato.progressivo = res.getInt(2);
                elementoCircolato.differenzaIngresso = res.getInt(3);
                if (res.wasNull()) {
                    elementoCircolato.differenzaIngresso = null;
                }
                elementoCircolato.differenzaUscita = res.getInt(4);
                if (res.wasNull()) {
                    elementoCircolato.differenzaUscita = null;
                }
                risultato.add(elementoCircolato);
            }
            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return risultato;
    }

    /**
     * Restituisce, per ciascuno dei treni dati, l'insieme degli elementi del circolato associati
     * ai giorni memoria indicati.
     */
    protected Map<IDTreno, Set<ElementoPercorsoLocalitaRelativo>> leggiCircolatoTreni(final Collection<IDTreno> treni,
    final Set<Integer> listaGiorni) {
        final Map<IDTreno, Set<ElementoPercorsoLocalitaRelativo>> risultato =
        new HashMap<IDTreno, Set<ElementoPercorsoLocalitaRelativo>>();
        // No trains means no query is run, and the empty map is returned.
        if (treni.isEmpty()) {
            return risultato;
        }
        try {
            java.sql.Statement stmt = con.createStatement();
            // Builds the literal for the trains inline. For train numbers 12 and 15 it produces
            // "[12, 15]", which the query below prefixes with ARRAY.
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (final Iterator<IDTreno> it = treni.iterator(); it.hasNext();) {
                sb.append(it.next().getIDTreno());
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append("]");
            // There is no join with tblPercorsoArco here, unlike the single-train methods. The
            // days are inlined through Set.toString, which produces the same "[a, b]" form.
            String query = "SELECT \"tblCircolato\".\"IDTreno\", \"Giornata\", \"tblCircolato\".\"Passaggio\", "
            + "\"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"tblCircolato\".\"IDTreno\"=ANY(ARRAY"
            + sb.toString() + ") AND \"Giornata\"=ANY(ARRAY" + listaGiorni.toString() + "))";
            java.sql.ResultSet res = stmt.executeQuery(query);
            // Maps the raw number back to the caller's IDTreno, so the keys of the result are the
            // objects passed in. If two ids share a number, the last one wins.
            final Map<Integer, IDTreno> mapID = new HashMap<Integer, IDTreno>();
            for (final IDTreno id : treni) {
                mapID.put(id.getIDTreno(), id);
            }
            while (res.next()) {
                ElementoPercorsoLocalitaRelativo ec = new ElementoPercorsoLocalitaRelativo();
                ec.idTreno = mapID.get(res.getInt(1));
                ec.giornata = res.getInt(2);
                ec.progressivo = res.getInt(3);
                ec.differenzaIngresso = res.getInt(4);
                if (res.wasNull()) {
                    ec.differenzaIngresso = null;
                }
                ec.differenzaUscita = res.getInt(5);
                if (res.wasNull()) {
                    ec.differenzaUscita = null;
                }
                // Groups rows per train, creating the set when a train's first row arrives.
                if (!risultato.containsKey(ec.idTreno)) {
                    risultato.put(ec.idTreno, new HashSet<ElementoPercorsoLocalitaRelativo>());
                }
                risultato.get(ec.idTreno).add(ec);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return risultato;
    }

    /**
     * Restituisce, per ciascuno dei treni dati, gli elementi del circolato dei giorni memoria
     * indicati raggruppati per passaggio (solo passaggi maggiori di zero).
     */
    protected Map<IDTreno, Map<Integer, List<ElementoPercorsoLocalitaRelativo>>> mapCircolatoTreni(
    final Collection<IDTreno> treni, final Set<Integer> listaGiorni) {
        final Map<IDTreno, Map<Integer, List<ElementoPercorsoLocalitaRelativo>>> risultato =
        new HashMap<IDTreno, Map<Integer, List<ElementoPercorsoLocalitaRelativo>>>();
        if (treni.isEmpty()) return risultato;
        // This method also returns early on an empty list of days, before any literal is built.
        if (listaGiorni.isEmpty()) return risultato;
        try {
            java.sql.Statement stmt = con.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (final Iterator<IDTreno> it = treni.iterator(); it.hasNext();) {
                sb.append(it.next().getIDTreno());
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append("]");
            // The condition Passaggio > 0 drops passage 0 and negative passages.
            String query = "SELECT \"tblCircolato\".\"IDTreno\", \"Giornata\", \"tblCircolato\".\"Passaggio\", "
            + "\"DifferenzaArrivo\", \"DifferenzaPartenza\" FROM \"tblCircolato\" WHERE (\"tblCircolato\".\"Passaggio\" > 0 AND "
                    + "\"tblCircolato\".\"IDTreno\"=ANY(ARRAY"
            + sb.toString() + ") AND \"Giornata\"=ANY(ARRAY" + listaGiorni.toString() + "))";
            java.sql.ResultSet res = stmt.executeQuery(query);
            final Map<Integer, IDTreno> mapID = new HashMap<Integer, IDTreno>();
            for (final IDTreno id : treni) {
                mapID.put(id.getIDTreno(), id);
            }
            while (res.next()) {
                ElementoPercorsoLocalitaRelativo ec = new ElementoPercorsoLocalitaRelativo();
                ec.idTreno = mapID.get(res.getInt(1));
                ec.giornata = res.getInt(2);
                ec.progressivo = res.getInt(3);
                ec.differenzaIngresso = res.getInt(4);
                if (res.wasNull()) {
                    ec.differenzaIngresso = null;
                }
                ec.differenzaUscita = res.getInt(5);
                if (res.wasNull()) {
                    ec.differenzaUscita = null;
                }
                // Groups in two levels, train and then passage. Each list keeps the order in which
                // the rows arrive, and the query has no ORDER BY.
                if (!risultato.containsKey(ec.idTreno)) {
                    risultato.put(ec.idTreno, new HashMap<Integer, List<ElementoPercorsoLocalitaRelativo>>());
                }
                if (!risultato.get(ec.idTreno).containsKey(ec.progressivo)) {
                    risultato.get(ec.idTreno).put(ec.progressivo, new LinkedList<ElementoPercorsoLocalitaRelativo>());
                }
                risultato.get(ec.idTreno).get(ec.progressivo).add(ec);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return risultato;
    }

    /** Restituisce il tempo dell'ultima modifica fatta all'infrastruttura per lo scenario */
    protected long leggiUltimaModificaInfrastruttura() {
        // Long.MAX_VALUE is returned when the scenario row is missing or the query fails.
        long time = Long.MAX_VALUE;
        try {
            java.sql.Statement stmt = con.createStatement();
            java.sql.ResultSet res = stmt.executeQuery("SELECT \"UltimoEditingInfrastruttura\" FROM "
            + "\"tblScenario\" WHERE \"IDScenario\"=" + idScenario);
            if (res.next()) {
                // The stored date is converted to epoch milliseconds.
                time = res.getDate(1).getTime();
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return time;
    }

    /**
     * Legge il circolato linea dei treni e degli archi dati, giorno per giorno, nell'intervallo
     * di tempo indicato.
     */
    protected Map<IDTreno, Set<DatiCircolatoLinea>> leggiCircolatiLinea(final Collection<IDTreno> setTreni,
    final Collection<Integer> setArchi, final TimeInterval timeInterval) {
        // Merged result with one set per train, accumulated across all days of the interval.
        final Map<IDTreno, Set<DatiCircolatoLinea>> res = new HashMap<IDTreno, Set<DatiCircolatoLinea>>();

        // forEachDay supplies each day with its start and end seconds. Each day runs a separate
        // query, and its sets are merged into the set of the same train.
        timeInterval.forEachDay((giornata, secondiInizio, secondiFine) -> {
            for (final Map.Entry<IDTreno, Set<DatiCircolatoLinea>> e
                    : leggiCircolatiLineaPriv(setTreni, setArchi, giornata, secondiInizio, secondiFine).entrySet()) {
                if (!res.containsKey(e.getKey())) {
                    res.put(e.getKey(), new HashSet<DatiCircolatoLinea>());
                }
                res.get(e.getKey()).addAll(e.getValue());
            }
        });

        return res;
    }

    /**
     * Legge il circolato linea dei treni e degli archi dati per una giornata, con ora compresa
     * tra secondiInizio e secondiFine.
     */
    private Map<IDTreno, Set<DatiCircolatoLinea>> leggiCircolatiLineaPriv(final Collection<IDTreno> setTreni,
    final Collection<Integer> setArchi, final int giornata, final int secondiInizio, final int secondiFine) {
        // Returns with no query when there are no trains.
        if (setTreni.isEmpty()) return new HashMap<IDTreno, Set<DatiCircolatoLinea>>();
        final Map<IDTreno, Set<DatiCircolatoLinea>> ret = new HashMap<IDTreno, Set<DatiCircolatoLinea>>();
        final Map<Integer, IDTreno> mapTreni = new HashMap<Integer, IDTreno>();
        for (final IDTreno idTreno : setTreni) {
            mapTreni.put(idTreno.getIDTreno(), idTreno);
        }
        try {
            java.sql.Statement stmt = con.createStatement();
            // Both id lists are inlined as literals. Trains 3 and 7 with arc 10 give
            // IDTreno=ANY(ARRAY[3, 7]) AND IDArco=ANY(ARRAY[10]).
            StringBuilder sbTreni = new StringBuilder("ARRAY[");
            for (final Iterator<IDTreno> itTreni = setTreni.iterator(); itTreni.hasNext();) {
                sbTreni.append(itTreni.next().getIDTreno());
                if (itTreni.hasNext()) {
                    sbTreni.append(", ");
                }
            }
            sbTreni.append("]");
            StringBuilder sbArchi = new StringBuilder("ARRAY[");
            for (final Iterator<Integer> itArchi = setArchi.iterator(); itArchi.hasNext();) {
                sbArchi.append(itArchi.next());
                if (itArchi.hasNext()) {
                    sbArchi.append(", ");
                }
            }
            sbArchi.append("]");
            // Giornata must equal the given day exactly, and BETWEEN includes both secondiInizio
            // and secondiFine.
            String query =
            "SELECT \"IDTreno\", \"IDArco\", \"Progressiva\", \"Ora\" FROM \"tblCircolatoLinea\" WHERE (\"IDTreno\"=ANY("
            + sbTreni.toString() +
            ") AND \"IDArco\"=ANY(" + sbArchi.toString() + ") AND \"Giornata\"=" + giornata +
            " AND (\"Ora\" BETWEEN " + secondiInizio + " AND "
                    + secondiFine + "));";
            java.sql.ResultSet res = stmt.executeQuery(query);
            while (res.next()) {
                DatiCircolatoLinea dcl = new DatiCircolatoLinea();
                dcl.idTreno = mapTreni.get(res.getInt(1));
                // The day is not selected, so it is copied from the argument.
                dcl.giornata = giornata;
                dcl.idArco = res.getInt(2);
                dcl.progressiva = res.getInt(3);
                dcl.ora = res.getInt(4);
                if (!ret.containsKey(dcl.idTreno)) {
                    ret.put(dcl.idTreno, new HashSet<DatiCircolatoLinea>());
                }
                ret.get(dcl.idTreno).add(dcl);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return ret;
    }

    /** Legge il circolato linea di un treno per la giornata indicata */
    protected LinkedList<DatiCircolatoLinea> leggiCircolatoLinea(final IDTreno idTreno,
    final int giornata) {
        // Returns every arc of the train on that day, with no time filter, in the order the
        // database returns the rows.
        LinkedList<DatiCircolatoLinea> ret = new LinkedList<DatiCircolatoLinea>();
        try {
            java.sql.Statement stmt = con.createStatement();
            java.sql.ResultSet res = stmt.executeQuery("SELECT \"IDArco\", \"Progressiva\", \"Ora\" FROM "
            + "\"tblCircolatoLinea\" WHERE (\"IDTreno\"=" + idTreno.getIDTreno() + " AND \"Giornata\"="
            + giornata + ")");
            while (res.next()) {
                DatiCircolatoLinea dcl = new DatiCircolatoLinea();
                dcl.idTreno = idTreno;
                dcl.giornata = giornata;
                dcl.idArco = res.getInt(1);
                dcl.progressiva = res.getInt(2);
                dcl.ora = res.getInt(3);
                ret.add(dcl);
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Reads the track-length classes of the scenario, each with a range and a display colour.
     */
    protected LinkedList<DatiClassificaBinario> leggiClassificaBinari() {
        LinkedList<DatiClassificaBinario> l = new LinkedList<DatiClassificaBinario>();
        try {
            PreparedStatement pstmt = con.prepareStatement("SELECT \"LunghezzaBinarioDa\", \"LunghezzaBinarioA\", "
            + "\"Colore\" FROM \"tblClassificaBinari\" WHERE \"IDScenario\"=?;");
            pstmt.setInt(1, idScenario);
            java.sql.ResultSet set = pstmt.executeQuery();
            while (set.next()) {
                DatiClassificaBinario dcb = new DatiClassificaBinario();
                dcb.idScenario = idScenario;
                dcb.lunghezzaBinarioDa = set.getInt("LunghezzaBinarioDa");
                dcb.lunghezzaBinarioA = set.getInt("LunghezzaBinarioA");
                // Black is the default, set before parsing. A value such as "255, 128, 0" is split
                // on commas, trimmed and becomes Color(255, 128, 0). A null string, fewer than
                // three parts, a non-number or a value outside 0 to 255 leaves the colour black.
                dcb.colore = java.awt.Color.black;
                try {
                    String[] rgb = set.getString("Colore").split(",");
                    int r = Integer.parseInt(rgb[0].trim());
                    int g = Integer.parseInt(rgb[1].trim());
                    int b = Integer.parseInt(rgb[2].trim());
                    dcb.colore = new java.awt.Color(r, g, b);
                } catch (Exception e) {
                    /* colore non valido: resta nero */
                }
                l.addLast(dcb);
            }
            set.close();
            pstmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return l;
    }

    /**
     * Restituisce l'insieme dei dati relativi ai treni senza pianificato che si trovano nelle
     * localita' indicate.
     */
    Map<DatiCircolatoTreno, TreeSet<DatiCircolatoTrenoLocalita>> leggiTreniSenzaPianificato(
    final Collection<Integer> localita, final Collection<Integer> giornate, final int secondoInizio,
    final int secondiDurata) {
        // Each key is a circulated train, and its value is the set of matching stops.
        final Map<DatiCircolatoTreno, TreeSet<DatiCircolatoTrenoLocalita>> risultato =
        new HashMap<DatiCircolatoTreno, TreeSet<DatiCircolatoTrenoLocalita>>();
        try {
            // Fetches every stop of every train in the scenario. Filtering by location and time
            // window is then done in Java.
            PreparedStatement pstmt = con.prepareStatement(
            "SELECT \"tblCircolatoTreno\".\"IDTrenoCircolato\", \"tblCircolatoTreno\".\"Nome\", "
                    + "\"tblCircolatoTrenoLocalita\".\"Progressivo\", \"tblCircolatoTrenoLocalita\".\"IDLocalita\", "
                    + "\"tblCircolatoTrenoLocalita\".\"OraArrivo\", \"tblCircolatoTrenoLocalita\".\"OraPartenza\", "
            + "\"tblCircolatoTreno\".\"GiornataInizio\" FROM \"tblCircolatoTreno\" "
                    + "JOIN \"tblCircolatoTrenoLocalita\" ON "
            + "\"tblCircolatoTreno\".\"IDTrenoCircolato\"=\"tblCircolatoTrenoLocalita\".\"IDCircolatoTreno\" WHERE ("
                    + "\"tblCircolatoTreno\".\"IDScenario\"=?)");
            pstmt.setInt(1, idScenario);
            java.sql.ResultSet res = pstmt.executeQuery();
            while (res.next()) {

                int idLocalita = res.getInt(4);
                int oraArrivo = res.getInt(5);
                int oraPartenza = res.getInt(6);

                // The location filter runs first, so stops elsewhere never reach the day loop.
                if (!localita.contains(idLocalita)) {
                    continue;
                }
                for (final Integer giornata : giornate) {

                    // Builds the absolute window for the day. With giornata 2, secondoInizio 3600
                    // and secondiDurata 7200 the window runs from 176400 to 183600 seconds.
                    final int secondoInizioNormalizzato = giornata * 86400 + secondoInizio;
                    final int secondoFineNormalizzato = secondoInizioNormalizzato + secondiDurata;

                    // The stop is kept when its arrival or its departure falls inside the window,
                    // both ends included. Otherwise the next day is tried.
                    if (!(secondoInizioNormalizzato <= oraArrivo && oraArrivo <= secondoFineNormalizzato)
                    && !(secondoInizioNormalizzato <= oraPartenza && oraPartenza <= secondoFineNormalizzato)) {

                        continue;
                    }

                    /* Costruiamo i dati del treno circolato e della localita' */
                    final DatiCircolatoTreno dct = new DatiCircolatoTreno();
                    final DatiCircolatoTrenoLocalita dctl = new DatiCircolatoTrenoLocalita();

                    dctl.idCircolatoTreno = res.getInt(1);
                    dctl.progressivo = res.getInt(3);
                    dctl.idLocalita = res.getInt(4);
                    dctl.oraArrivo = res.getInt(5);
                    dctl.oraPartenza = res.getInt(6);
                    dct.nome = res.getString(2);
                    dct.giornataInizio = res.getInt(7);
                    dct.idScenario = idScenario;
                    dct.idCircolatoTreno = dctl.idCircolatoTreno;

                    // Creates the TreeSet on the first stop of a train, so the stops are kept in
                    // the order of DatiCircolatoTrenoLocalita.
                    if (!risultato.containsKey(dct)) {
                        risultato.put(dct, new TreeSet<DatiCircolatoTrenoLocalita>());
                    }
                    risultato.get(dct).add(dctl);
                    // Stops at the first matching day, so a row is added once even when it falls
                    // in several windows.
                    break;
                }
            }
            res.close();
            pstmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return risultato;
    }

    public Map<Integer, AreaSimulazione> leggiAreeSimulazione() {
        // Simulation areas keyed by IDAreaSimulazione, each with the ids of the locations it
        // contains.
        Map<Integer, AreaSimulazione> ret = new HashMap<Integer, AreaSimulazione>();
        try {
            // Two passes run on one Statement. The first creates the areas of the scenario, and
            // the second joins the locations to them.
            java.sql.Statement stmt = con.createStatement();
            java.sql.ResultSet res = stmt.executeQuery("SELECT * FROM \"tblAreaSimulazione\" WHERE \"IDScenario\"="
            + idScenario + ";");
            while (res.next()) {
                AreaSimulazione sSim = new AreaSimulazione();
                sSim.descrizione = res.getString("Descrizione");
                sSim.idArea = res.getInt("IDAreaSimulazione");
                ret.put(sSim.idArea, sSim);
            }
            res.close();
            res = stmt.executeQuery("SELECT \"IDLocalita\", \"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\" FROM "
                    + "\"tblLocalitaAreaSimulazione\" JOIN \"tblAreaSimulazione\" ON "
            + "(\"tblLocalitaAreaSimulazione\".\"IDAreaSimulazione\"=\"tblAreaSimulazione\".\"IDAreaSimulazione\") "
            + "WHERE \"IDScenario\"=" + idScenario + ";");
            while (res.next()) {
                // The area comes from the map filled by the first pass, so the first query must
                // run before this loop.
                AreaSimulazione sSim = ret.get(res.getInt(2));
                sSim.localitaComprese.add(res.getInt(1));
            }
            res.close();
            stmt.close();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger("mainLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return ret;
    }
}
