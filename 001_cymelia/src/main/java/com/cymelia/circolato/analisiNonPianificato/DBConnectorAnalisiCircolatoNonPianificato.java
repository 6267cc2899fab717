package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.circolato.DatiCircolatoTrenoArco;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the running data without plan of a scenario (tblCircolatoTreno): the runs of the trains
 * from one station to a later one of their run. Times are seconds from the start of the scenario;
 * a database error is thrown as an IllegalStateException. Closing it closes its statements, not
 * the connection.
 */
public class DBConnectorAnalisiCircolatoNonPianificato implements AutoCloseable {

    /**
     * o and d are two calls of the same run, d later than o. A run that calls at the pair more
     * than once gives one row per pair. Parameters: 1 scenario, 2 origin, 3 destination, 4 and 5
     * the departure window at the origin.
     */
    private static final String QUERY = "SELECT t.\"IDTrenoCircolato\", t.\"Nome\", t.\"GiornataInizio\", "
            + "o.\"OraArrivo\", o.\"OraPartenza\", d.\"OraArrivo\", d.\"OraPartenza\" "
            + "FROM \"tblCircolatoTreno\" t "
            + "JOIN \"tblCircolatoTrenoLocalita\" o ON o.\"IDCircolatoTreno\" = t.\"IDTrenoCircolato\" "
            + "JOIN \"tblCircolatoTrenoLocalita\" d ON d.\"IDCircolatoTreno\" = t.\"IDTrenoCircolato\" "
            + "AND d.\"Progressivo\" > o.\"Progressivo\" "
            + "WHERE t.\"IDScenario\" = ? AND o.\"IDLocalita\" = ? AND d.\"IDLocalita\" = ? "
            + "AND o.\"OraPartenza\" BETWEEN ? AND ?";

    private final Connection connection;
    private final int idScenario;
    /**
     * Each statement is prepared on first use and reused; all its parameters are bound again on
     * every read.
     */
    private PreparedStatement statement;
    private PreparedStatement statementCategorie;

    public DBConnectorAnalisiCircolatoNonPianificato(Connection connection, int idScenario) {
        this.connection = connection;
        this.idScenario = idScenario;
    }

    /**
     * Runs from the origin to the destination, leaving the origin between oraInizio and oraFine,
     * both included.
     */
    public Collection<DatiCircolatoTrenoArco> leggiArchi(int oraInizio, int oraFine, int idLocalitaOrigine,
            int idLocalitaDestinazione) {
        try {
            if (statement == null) {
                statement = connection.prepareStatement(QUERY);
            }
            return leggi(statement, oraInizio, oraFine, idLocalitaOrigine, idLocalitaDestinazione);
        } catch (SQLException ex) {
            // The report is built in a callback that cannot throw checked exceptions; the worker
            // reports the failure.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * As above, for the trains of the given categories only.
     */
    public Collection<DatiCircolatoTrenoArco> leggiArchi(int oraInizio, int oraFine, int idLocalitaOrigine,
            int idLocalitaDestinazione, Collection<Integer> idCategorie) {
        try {
            if (statementCategorie == null) {
                // The category filter adds parameter 6. Parameters 1 to 5 are the same as in the
                // plain query, so leggi can bind both statements.
                statementCategorie = connection.prepareStatement(QUERY + " AND t.\"IDCategoriaTreno\" = ANY(?)");
            }
            // The ids are bound as an integer array; an empty collection matches no train.
            statementCategorie.setArray(6, connection.createArrayOf("integer", idCategorie.toArray()));
            return leggi(statementCategorie, oraInizio, oraFine, idLocalitaOrigine, idLocalitaDestinazione);
        } catch (SQLException ex) {
            // Unchecked for the same reason as in the method above.
            throw new IllegalStateException(ex);
        }
    }

    private List<DatiCircolatoTrenoArco> leggi(PreparedStatement pstmt, int oraInizio, int oraFine,
            int idLocalitaOrigine, int idLocalitaDestinazione) throws SQLException {
        pstmt.setInt(1, idScenario);
        pstmt.setInt(2, idLocalitaOrigine);
        pstmt.setInt(3, idLocalitaDestinazione);
        pstmt.setInt(4, oraInizio);
        pstmt.setInt(5, oraFine);
        final List<DatiCircolatoTrenoArco> archi = new ArrayList<>();
        try (ResultSet res = pstmt.executeQuery()) {
            while (res.next()) {
                // A missing arrival at the origin or departure at the destination reads as the
                // other time at the same station, i.e. no dwell.
                final int partenzaOrigine = res.getInt(5);
                int arrivoOrigine = res.getInt(4);
                if (res.wasNull()) {
                    arrivoOrigine = partenzaOrigine;
                }
                // A run with no arrival at the destination gives no arc.
                final int arrivoDestinazione = res.getInt(6);
                if (res.wasNull()) {
                    continue;
                }
                int partenzaDestinazione = res.getInt(7);
                if (res.wasNull()) {
                    partenzaDestinazione = arrivoDestinazione;
                }
                // Columns: 1 id, 2 name, 3 starting day, 4 to 7 the origin and destination times.
                archi.add(new DatiCircolatoTrenoArco(res.getInt(1), res.getString(2), res.getInt(3),
                        idLocalitaOrigine, idLocalitaDestinazione, arrivoOrigine, partenzaOrigine,
                        arrivoDestinazione, partenzaDestinazione));
            }
        }
        return archi;
    }

    @Override
    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
        }
        if (statementCategorie != null) {
            statementCategorie.close();
        }
    }
}
