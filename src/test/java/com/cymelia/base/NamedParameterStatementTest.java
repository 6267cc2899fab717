package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.db.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Named parameters as the actual-running queries use them (circolato.DBConnector): a name used
 * more than once gets its value everywhere, while colons inside string literals and the "::" cast
 * are left alone.
 */
class NamedParameterStatementTest {

    @Test
    void bindsEachNameEverywhereAndLeavesLiteralsAlone() throws Exception {
        try (Connection con = TestDatabase.connetti();
                NamedParameterStatement nps = new NamedParameterStatement(con,
                        "SELECT :a * 100 + :b * 10 + :a, ':a'::text, 2 = ANY(:lista)",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            nps.setInt("a", 3);
            nps.setInt("b", 4);
            nps.setArray("lista", con.createArrayOf("integer", new Integer[]{1, 2}));
            try (ResultSet rs = nps.executeQuery()) {
                rs.next();
                // :a is bound at both places: 3 * 100 + 4 * 10 + 3 = 343.
                assertEquals(343, rs.getInt(1));
                // The ':a' string literal and the :: cast are not treated as parameters.
                assertEquals(":a", rs.getString(2));
                // The array {1, 2} contains 2, so ANY is true.
                assertTrue(rs.getBoolean(3));
            }
        }
    }
}
