/*
 * Wraps a JDBC PreparedStatement so that parameters are set by name. The constructor rewrites the
 * query once through analizza, which replaces each :name with ? and records that name's positions
 * in indici, and then it prepares the rewritten text. Each setter looks up every position of a
 * name and sets the same value at all of them. Names are therefore fixed when the object is built
 * and cannot change afterwards.
 */
package com.cymelia.base;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PreparedStatement con parametri per nome (":nome") invece che per posizione. Ogni nome puo'
 * comparire piu' volte nella query: il valore impostato va in tutte le posizioni. I due punti
 * dentro stringhe ('...') o identificatori ("...") e il cast "::" non sono parametri.
 */
public class NamedParameterStatement implements AutoCloseable {

    private final PreparedStatement statement;
    /**
     * Maps each parameter name to its 1-based JDBC positions in order of appearance. Only analizza
     * fills it, during construction.
     */
    private final Map<String, List<Integer>> indici = new HashMap<>();

    public NamedParameterStatement(Connection con, String query) throws SQLException {
        this(con, query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public NamedParameterStatement(Connection con, String query, int resultSetType, int resultSetConcurrency) throws SQLException {
        // analizza runs before prepareStatement, so indici is complete before the statement
        // exists, and the driver only ever sees ? placeholders.
        statement = con.prepareStatement(analizza(query), resultSetType, resultSetConcurrency);
    }

    /**
     * Sostituisce ogni ":nome" con "?" e registra la posizione (da 1) di ciascun nome.
     */
    private String analizza(String query) {
        StringBuilder sb = new StringBuilder(query.length());
        int indice = 1;
        // Holds the quote character of the literal or identifier being copied, or 0 when outside
        // one. Inside a quote every character is copied unchanged until the same quote character
        // closes it.
        char apice = 0;
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            if (apice != 0) {
                if (c == apice) {
                    apice = 0;
                }
                sb.append(c);
                i++;
            } else if (c == '\'' || c == '"') {
                apice = c;
                sb.append(c);
                i++;
            } else if (c == ':' && i + 1 < query.length() && query.charAt(i + 1) == ':') {
                sb.append("::");
                i += 2;
            } else if (c == ':' && i + 1 < query.length() && Character.isJavaIdentifierStart(query.charAt(i + 1))) {
                int j = i + 1;
                while (j < query.length() && Character.isJavaIdentifierPart(query.charAt(j))) {
                    j++;
                }
                String nome = query.substring(i + 1, j);
                // indice grows only for parameters, so the stored positions match the order of the
                // ? marks in the rewritten query.
                indici.computeIfAbsent(nome, k -> new ArrayList<>()).add(indice++);
                sb.append('?');
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private List<Integer> getIndici(String nome) {
        List<Integer> l = indici.get(nome);
        if (l == null) {
            // An unknown name fails here, before any value reaches the statement.
            throw new IllegalArgumentException("Parameter not found: " + nome);
        }
        return l;
    }

    public void setInt(String nome, int valore) throws SQLException {
        for (int i : getIndici(nome)) {
            statement.setInt(i, valore);
        }
    }

    public void setArray(String nome, Array valore) throws SQLException {
        for (int i : getIndici(nome)) {
            statement.setArray(i, valore);
        }
    }

    public void clearParameters() throws SQLException {
        statement.clearParameters();
    }

    public ResultSet executeQuery() throws SQLException {
        return statement.executeQuery();
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
