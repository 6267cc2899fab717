package com.cymelia.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.db.v9.V12__StationLoadFactor;
import com.cymelia.db.v9.V23__RailMLNO2;
import com.cymelia.db.v9.V28__FixLayoutBivio;
import com.cymelia.db.v9.V31__FixDatiArcoLocalita;
import com.cymelia.db.v9.V8__ProgressiveInLinea;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationState;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.output.MigrateResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The migrations of com/cymelia/db/v9 on the test database, with DBMigration's Flyway settings:
 * the SQL schema and, on top of it, the program's Java migrations.
 */
class SchemaMigrationTest {

	/** TrenoMain.versioneProgramma (the lead's decision); TrenoMain is not referenced so the test runs on its own. */
	private static final String VERSIONE_PROGRAMMA = "9.31";

	/**
	 * Both tests migrate from scratch, so each starts on an empty database.
	 */
	@BeforeEach
	void svuota() throws SQLException {
		TestDatabase.svuota();
	}

	/**
	 * Parameters are bound in order from index 1. A one-column result gives plain values, a wider
	 * one gives lists: (1, "a") gives [[1, "a"]].
	 */
	private static List<Object> righe(Connection con, String sql, Object... valori) throws SQLException {
		List<Object> ret = new ArrayList<>();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < valori.length; i++)
				ps.setObject(i + 1, valori[i]);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] riga = new Object[n];
					for (int i = 0; i < n; i++)
						riga[i] = rs.getObject(i + 1);
					ret.add(n == 1 ? riga[0] : Arrays.asList(riga));
				}
			}
		}
		return ret;
	}

	/** Inserts a row and returns its new ID (the statement ends with RETURNING the ID). */
	private static int inserisci(Connection con, String sql, Object... valori) throws SQLException {
		// The single column of the first row. It throws when no row comes back, and it needs an
		// integer ID column.
		return (Integer) righe(con, sql, valori).get(0);
	}

	@Test
	void anEmptyDatabaseIsMigratedToTheProgramVersion() throws SQLException {
		Flyway flyway = TestDatabase.flyway();
		MigrateResult result = flyway.migrate();

		// Every applied migration must have succeeded, not just the run as a whole.
		assertTrue(result.success);
		List<String> applicate = new ArrayList<>();
		for (MigrationInfo mi : flyway.info().applied()) {
			assertEquals(MigrationState.SUCCESS, mi.getState(), mi.getScript());
			applicate.add(mi.getScript());
		}
		// the SQL schema first, the program's Java migrations in their order on top of it
		assertEquals(List.of("V1__Schema.sql", V8__ProgressiveInLinea.class.getName(), V12__StationLoadFactor.class.getName(),
				V23__RailMLNO2.class.getName(), V28__FixLayoutBivio.class.getName(), V31__FixDatiArcoLocalita.class.getName(),
				"V31_1__VersioneProgramma.sql"), applicate);
		// DBMigration opens a database at once when validate() passes
		flyway.validate();
		try (Connection con = TestDatabase.connetti()) {
			assertEquals(List.of(VERSIONE_PROGRAMMA),
					righe(con, "SELECT \"IDVersione\" FROM \"tblVersioni\" WHERE \"IDProgramma\"=?", 9));
			// the mandatory code type that names every element
			assertEquals(List.of(true), righe(con, "SELECT \"Obbligatorio\" FROM \"tblTipoCodice\""));
		}
	}

	@Test
	void theJavaMigrationsConvertTheDataOfTheBaseSchema() throws SQLException {
		// the base schema only, as left by versions before the Java migrations
		Flyway.configure().configuration(TestDatabase.flyway().getConfiguration())
				.target(MigrationVersion.fromVersion("1")).load().migrate();
		int tipo, arcoRitorno;
		int[] localita = new int[3];
		try (Connection con = TestDatabase.connetti()) {
			// The one code type the schema creates.
			int nome = (Integer) righe(con, "SELECT \"IDTipoCodice\" FROM \"tblTipoCodice\"").get(0);
			int scenario = inserisci(con, "INSERT INTO \"tblScenario\" (\"Descrizione\", \"DataInizio\", \"DataFine\") VALUES (?, ?, ?) RETURNING \"IDScenario\"",
					"2024", Date.valueOf("2024-01-01"), Date.valueOf("2024-12-31"));
			int gestore = inserisci(con, "INSERT INTO \"tblGestore\" (\"GestoreInfrastruttura\") VALUES (?) RETURNING \"IDGestore\"", true);
			tipo = inserisci(con, "INSERT INTO \"tblTipoLocalita\" (\"Carattere\", \"Tipo\") VALUES (?, ?) RETURNING \"IDTipoLocalita\"", "S", "STA");
			// righe runs executeQuery, which needs a result, so inserts without an ID return the
			// constant 0.
			righe(con, "INSERT INTO \"tblTipoLocalitaCodice\" VALUES (?, ?, ?) RETURNING 0", tipo, nome, "Station");
			for (int i = 0; i < 3; i++)
				localita[i] = inserisci(con, "INSERT INTO \"tblLocalita\" (\"IDScenario\", \"IDGestore\", \"IDTipoLocalita\") VALUES (?, ?, ?) RETURNING \"IDLocalita\"",
						scenario, gestore, tipo);
			int binarioSingolo = inserisci(con, "INSERT INTO \"tblTipoArco\" (\"Tipo\") VALUES (?) RETURNING \"IDTipoArco\"", "FSB");
			int linea = inserisci(con, "INSERT INTO \"tblLinea\" (\"IDScenario\") VALUES (?) RETURNING \"IDLinea\"", scenario);
			String arco = "INSERT INTO \"tblArco\" (\"IDScenario\", \"IDGestore\", \"IDProvenienza\", \"IDDestinazione\", \"IDTipo\", \"IDLinea\", \"Progressiva\", \"UsoArco\")"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?) RETURNING \"IDArco\"";
			// The outbound arc ALFA to BETA and its return arc, both at progressive 0. The arc on
			// to GAMMA is at 1000.
			int arcoAndata = inserisci(con, arco, scenario, gestore, localita[0], localita[1], binarioSingolo, linea, 0, "DN");
			arcoRitorno = inserisci(con, arco, scenario, gestore, localita[1], localita[0], binarioSingolo, linea, 0, "IN");
			int arcoSeguente = inserisci(con, arco, scenario, gestore, localita[1], localita[2], binarioSingolo, linea, 1000, "DN");
			righe(con, "INSERT INTO \"tblLineaProgressive\" VALUES (?, ?, ?, ?, ?) RETURNING 0", linea, 1000, 0, 11000, "N");
			// the layout of the return arc is missing, as in databases saved by older versions
			String arcoLocalita = "INSERT INTO \"tblArcoLocalita\" VALUES (?, ?, ?, ?) RETURNING 0";
			righe(con, arcoLocalita, arcoAndata, localita[0], "D", 0);
			righe(con, arcoLocalita, arcoAndata, localita[1], "S", 0);
			righe(con, arcoLocalita, arcoSeguente, localita[1], "D", 0);
			righe(con, arcoLocalita, arcoSeguente, localita[2], "S", 0);
			inserisci(con, "INSERT INTO \"tblParteComposizione\" (\"Descrizione\") VALUES (?) RETURNING \"IDParteComposizione\"", "Locomotive");
			int categoria = inserisci(con, "INSERT INTO \"tblCategoriaTreno\" DEFAULT VALUES RETURNING \"IDCategoriaTreno\"");
			righe(con, "INSERT INTO \"tblTDSMinimo\" (\"IDTipoLocalita\", \"IDCategoriaTreno\", \"IDScenario\") VALUES (?, ?, ?) RETURNING 0",
					tipo, categoria, scenario);
		}

		// A second full migrate applies the remaining migrations on top of the data above.
		assertTrue(TestDatabase.flyway().migrate().success);

		try (Connection con = TestDatabase.connetti()) {
			// V12: each location type becomes a station load factor with the same ID
			assertEquals(List.of(Arrays.asList(tipo, "Station")),
					righe(con, "SELECT \"IDStationLoadFactor\", \"Descrizione\" FROM \"tblStationLoadFactor\""));
			// All three locations get the same factor, so their row order does not matter.
			assertEquals(List.of(tipo, tipo, tipo), righe(con, "SELECT \"IDStationLoadFactor\" FROM \"tblLocalita\""));
			assertEquals(List.of(tipo), righe(con, "SELECT \"IDStationLoadFactor\" FROM \"tblTDSMinimo\""));
			// V23: the description of a composition part becomes its description in every code type
			assertEquals(List.of("Locomotive"), righe(con, "SELECT \"Descrizione\" FROM \"tblParteComposizioneCodice\""));
			// V8: the old progressives are kept aside
			assertEquals(List.of(1L), righe(con, "SELECT COUNT(*) FROM \"tblLineaProgressive31Backup\""));
			// V31: the return arc is placed at both its ends, beside the arc of the same line
			assertEquals(List.of(Arrays.asList(localita[0], "D"), Arrays.asList(localita[1], "S")),
					righe(con, "SELECT \"IDLocalita\", \"Lato\" FROM \"tblArcoLocalita\" WHERE \"IDArco\"=? ORDER BY \"IDLocalita\"", arcoRitorno));
			// No WHERE clause: exactly one version row may exist.
			assertEquals(List.of(VERSIONE_PROGRAMMA), righe(con, "SELECT \"IDVersione\" FROM \"tblVersioni\""));
		}
	}
}
