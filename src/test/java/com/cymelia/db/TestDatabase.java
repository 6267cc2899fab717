package com.cymelia.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.Flyway;

/**
 * Il database dei test (TRENO_DB_HOST, TRENO_DB_NAME, TRENO_DB_USER, TRENO_DB_PASSWORD; di default
 * localhost, treno_test, treno, treno), svuotato e migrato come DBMigration migra il database del
 * programma.
 */
public final class TestDatabase {

	private TestDatabase() {
	}

	private static String env(String name, String def) {
		String value = System.getenv(name);
		// An empty variable counts as unset, so a blank TRENO_DB_HOST still connects to localhost.
		return value == null || value.isEmpty() ? def : value;
	}

	public static String host() {
		return env("TRENO_DB_HOST", "localhost");
	}

	public static String nome() {
		return env("TRENO_DB_NAME", "treno_test");
	}

	public static String utente() {
		return env("TRENO_DB_USER", "treno");
	}

	public static String password() {
		return env("TRENO_DB_PASSWORD", "treno");
	}

	public static Connection connetti() throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + host() + "/" + nome(), utente(), password());
	}

	/** Toglie ogni tabella, sequenza e migrazione registrata: lo schema public torna vuoto. */
	public static void svuota() throws SQLException {
		try (Connection con = connetti(); Statement stmt = con.createStatement()) {
			// CASCADE also drops the Flyway history table, so the next migrate runs every script
			// from the first.
			stmt.execute("DROP SCHEMA IF EXISTS public CASCADE");
			stmt.execute("CREATE SCHEMA public");
		}
	}

	/** Flyway configurato come in DBMigration.migrate. */
	public static Flyway flyway() {
		// Uses the same host, database and credentials as connetti. baselineOnMigrate lets migrate
		// run on a schema that already holds tables, and outOfOrder applies a script older than
		// the latest applied one.
		return Flyway.configure().dataSource("jdbc:postgresql://" + host() + "/" + nome() + "?", utente(), password())
				.locations("classpath:/com/cymelia/db/v9").baselineOnMigrate(true).outOfOrder(true).load();
	}
}
