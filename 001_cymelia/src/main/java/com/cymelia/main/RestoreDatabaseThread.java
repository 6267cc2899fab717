/*
 * Restores a PostgreSQL backup on a SwingWorker background thread and reports a single
 * RestoreResult to the parent. pg_restore first lists the archive to read its dump version. The
 * server and pg_restore versions are then compared, and an empty target database is created over
 * JDBC. pg_restore then loads the archive into it. If the load reports more errors than it
 * ignored, or an exception occurs, the new database is dropped again. done() hands the result, or
 * EXCEPTION_GENERIC, to the parent.
 */
package com.cymelia.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

public class RestoreDatabaseThread extends SwingWorker {

	private final RestoreDatabase parent;
	private final String pgRestoreFilePath;
	private final String backupFilePath;
	private final String dbName;
	private final String host;
	private final String port;
	private final String username;
	private final String password;

	public RestoreDatabaseThread(RestoreDatabase parent, String pgRestoreFilePath, String backupFilePath, String dbName,
			String host, String port, String username, String password) {
		this.parent = parent;
		this.pgRestoreFilePath = pgRestoreFilePath;
		this.backupFilePath = backupFilePath;
		this.dbName = dbName;
		this.host = host;
		// A null port falls back to 5432, the standard PostgreSQL port, and later URLs and command
		// lines read this field.
		this.port = port == null ? "5432" : port;
		this.username = username;
		this.password = password;
	}

	@Override
	protected Object doInBackground() throws Exception {
		// Listing reads only the archive header and table of contents, so the dump version is
		// known before the server is touched; stderr is merged so the unsupported-version message
		// arrives on the same stream.
		ProcessBuilder builder = new ProcessBuilder(pgRestoreFilePath, "--list", backupFilePath);
		builder.redirectErrorStream(true);
		Process proc = builder.start();
		String dumpVersion = "";
		Pattern dumpVersionPattern = Pattern.compile("^;     Dump Version: (.+)$");
		Pattern dumpVersionUnsupportedPattern = Pattern
				.compile("^pg_restore: \\[archiver\\] unsupported version \\((.+)\\) in file header$");
		RestoreResult res;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
			String line = null;
			// Both patterns are tried on every line and the last match wins; dumpVersion stays
			// empty if neither ever matches.
			while ((line = br.readLine()) != null) {
				Matcher dumpVersionUnsupportedMatcher = dumpVersionUnsupportedPattern.matcher(line);
				if (dumpVersionUnsupportedMatcher.matches()) {
					dumpVersion = dumpVersionUnsupportedMatcher.group(1);
				}
				Matcher dumpVersionMatcher = dumpVersionPattern.matcher(line);
				if (dumpVersionMatcher.matches()) {
					dumpVersion = dumpVersionMatcher.group(1);
				}
			}
		}
		// Only exit code 1 is treated as an unsupported archive; any other code goes on to the
		// version checks.
		if (proc.waitFor() == 1) { // unsupported version
			return new RestoreResult(RestoreResultType.UNSUPPORTED_DUMP_VERSION, dumpVersion);
		} else {
			res = null;
		}
		String serverVersion = PostgreSqlHelper.getServerVersion(host, port, username, password);
		if (serverVersion == null) {
			return new RestoreResult(RestoreResultType.EXCEPTION_VERSION_VERIFICATION);
		}
		String pgRestoreVersion = PostgreSqlHelper.getPgDumpVersion(pgRestoreFilePath);
		if (pgRestoreVersion == null) {
			return new RestoreResult(RestoreResultType.EXCEPTION_VERSION_VERIFICATION);
		}
		// A version mismatch does not return at once. res is set and the connection below is still
		// opened, but the CREATE is skipped. INVALID_VERSION is then returned after the finally
		// block, unless a connection error replaces it with EXCEPTION_DB_CREATION.
		boolean validVersion = false;
		if (PgSQLVersionMatcher.versionCompatible(pgRestoreVersion, serverVersion)) {
			validVersion = true;
		} else {
			res = new RestoreResult(RestoreResultType.INVALID_VERSION, pgRestoreVersion, serverVersion);
		}
		Connection con = null;
		Statement stmt = null;
		boolean created = false;
		try {
			// This caps each login attempt at five seconds and is a global DriverManager setting.
			DriverManager.setLoginTimeout(5);
			Class.forName("org.postgresql.Driver");
			String url = "jdbc:postgresql://" + host + ":" + port + "/postgres";
			// The connection goes to the postgres maintenance database because the target database
			// does not exist yet.
			con = DriverManager.getConnection(url + "?ssl=true&sslmode=allow", username, password);
			stmt = con.createStatement();
			if (validVersion) {
				// The name is quoted with embedded quotes doubled, so it is sent as one identifier
				// with its case kept.
				stmt.executeUpdate("CREATE DATABASE \"" + escapeIdentifier(dbName) + "\"");
				created = true;
			}
		} catch (Exception ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			res = new RestoreResult(RestoreResultType.EXCEPTION_DB_CREATION);
		} finally {
			// Each close has its own try, so a failure in one, or a null left by a failed connect,
			// does not stop the other.
			try {
				stmt.close();
			} catch (Exception ex) {
			}
			try {
				con.close();
			} catch (Exception ex) {
			}
		}
		if (res != null) {
			return res;
		}
		if (!created) {
			return new RestoreResult(RestoreResultType.FAILED_DB_CREATION);
		}
		try {
			// -c with --if-exists drops objects before recreating them without failing on absent
			// ones. The password travels in PGPASSWORD alongside --no-password, so pg_restore
			// never prompts.
			builder = new ProcessBuilder(pgRestoreFilePath, "--host", host, "--port",
					port == null ? "5432" : port, "--username", username, "--no-password", "-c", "--if-exists",
					"--no-privileges", "--no-owner", "--dbname", dbName, backupFilePath);
			builder.environment().put("PGPASSWORD", password);
			builder.redirectErrorStream(true);
			proc = builder.start();
			List<String> errors = new ArrayList<>();
			List<String> unrecovableErrors = new ArrayList<>();
			int ignoredErrors = 0;
			Pattern errorPattern = Pattern.compile("^pg_restore: error: (.+)$");
			Pattern unrecovableErrorPattern = Pattern.compile("^Command was: (CREATE|ALTER) TABLE (.+)$");
			Pattern ignoredErrorsPattern = Pattern
					.compile("^pg_restore: warning: errors ignored on restore: ([0-9]+)$");
			try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null) {
					// Every output line is echoed to stderr while it is parsed.
					System.err.println(line);
					Matcher errorMatcher = errorPattern.matcher(line);
					if (errorMatcher.matches()) {
						errors.add(errorMatcher.group(1));
					}
					Matcher unrecovableErrorMatcher = unrecovableErrorPattern.matcher(line);
					if (unrecovableErrorMatcher.matches()) {
						unrecovableErrors.add(line);
					}
					Matcher ignoredErrorsMatcher = ignoredErrorsPattern.matcher(line);
					if (ignoredErrorsMatcher.matches()) {
						ignoredErrors = Integer.parseInt(ignoredErrorsMatcher.group(1));
					}
				}
			}
			int exitStatus = proc.waitFor();
			// The restore fails on a non-zero exit with more error lines than the ignored count,
			// or on any failed CREATE or ALTER TABLE. For example, exit 1 with three errors and
			// "ignored: 3" succeeds, while two ignored of three drops the database.
			if ((exitStatus > 0 && ignoredErrors < errors.size()) || unrecovableErrors.size() > 0) {
				deleteDatabase(dbName, host, username, password);
				return new RestoreResult(RestoreResultType.ERROR_RESTORE);
			}
		} catch (Exception ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			deleteDatabase(dbName, host, username, password);
			return new RestoreResult(RestoreResultType.EXCEPTION_RESTORE);
		}
		return new RestoreResult(RestoreResultType.SUCCESS);
	}

	/**
	 * Drops the partly restored database through the postgres maintenance database; failures are
	 * swallowed so the caller still returns its own result.
	 */
	private void deleteDatabase(String dbName, String host, String username, String password) {
		try {
			DriverManager.setLoginTimeout(5);
			Class.forName("org.postgresql.Driver");
			String url = "jdbc:postgresql://" + host + ":" + port + "/postgres";
			Connection con = DriverManager.getConnection(url + "?ssl=true&sslmode=allow", username, password);
			Statement stmt = con.createStatement();
			String query = "DROP DATABASE \"" + escapeIdentifier(dbName) + "\"";
			stmt.execute(query);
			stmt.close();
			con.close();
		} catch (Exception e) {
		}
	}

	// Doubles embedded double quotes so the name stays a single quoted identifier
	private static String escapeIdentifier(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	@Override
	protected void done() {
		try {
			// get() yields the value from doInBackground; an exception thrown there, or a
			// cancellation, lands in the catch and becomes EXCEPTION_GENERIC.
			parent.restoreCompleted((RestoreResult) get());
		} catch (Exception e) {
			parent.restoreCompleted(new RestoreResult(RestoreResultType.EXCEPTION_GENERIC));
		}
	}

}
