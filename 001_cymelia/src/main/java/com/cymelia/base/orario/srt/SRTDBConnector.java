package com.cymelia.base.orario.srt;

import com.cymelia.main.TrenoMain;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.AbstractListHandler;
import org.h2.jdbcx.JdbcDataSource;

/**
* Class that manages the database connection for the SRT editor.
*/
class SRTDBConnector {

	private JdbcDataSource dataSource;

	/**
	 * Creates a new SRTDBConnector connected to database.
	 *
	 * @throws SRTDBException
	 *            in case of error in connecting or setting up database.
	 */
	public SRTDBConnector() throws SRTDBException {
		dataSource = new JdbcDataSource();
		// The database is a file under the base directory, opened in PostgreSQL compatibility
		// mode; the tables and "LIMIT" queries below are written against that mode.
		dataSource.setUrl("jdbc:h2:file:" + TrenoMain.baseDir + File.separator + "srt/srt.h2;MODE=PostgreSQL");

		// Setup failure is reported only as a message code, not as the underlying SQL error.
		if (!validateDb()) {
			throw new SRTDBException("Srt.UnableToSetUpDatabase");
		}
	}

	/**
	 *
	 * Loads all the locations from the database.
	 *
	 * @return a List of Location objects.
	 */
	List<Location> loadLocations() throws SQLException {
		QueryRunner run = new QueryRunner(dataSource);

		/*
		 * The ResultSet handler is defined inline as an anonymous class.
		 */
		final AbstractListHandler<Location> rsh = new AbstractListHandler<Location>() {
			@Override
			protected Location handleRow(ResultSet rs) throws SQLException {
				return new Location(rs.getString("tiploc"), rs.getString("name"));
			}
		};

		List<Location> ret = run.query("SELECT tiploc, name FROM loc ORDER BY tiploc", rsh);
		return ret;
	}

	/**
	 * Loads the timing links from database.
	 *
	 * @param tiplocs
	 *            the List of feasible tiplocs.
	 * @return all the timing links whose origin and destination are both in
	 *         the given tiplocs.
	 */
	List<TimingLinkData> loadTimingLinks(List<String> tiplocs) throws SQLException {
		QueryRunner run = new QueryRunner(dataSource);

		final AbstractListHandler<TimingLinkData> rsh = new AbstractListHandler<TimingLinkData>() {
			@Override
			protected TimingLinkData handleRow(ResultSet rs) throws SQLException {
				return new TimingLinkData(rs.getString("originlocation"),
						rs.getString("destinationlocation"),
						rs.getString("runninglinecode"),
						rs.getString("tractiontype"),
						rs.getInt("speed"),
						rs.getInt("trailingload"),
						rs.getString("ragauge"),
						Duration.ofSeconds(rs.getLong("runningtime")),
						rs.getBoolean("haltonorigin"),
						rs.getBoolean("haltondestination")
				);
			}

		};
		/*
		 * The tiplocs are bound once for each IN clause.
		 */
		List<Object> params = new ArrayList<>(tiplocs);
		// Each tiploc is bound twice, once for the origin IN list and once for the destination IN
		// list, so the parameter array matches the two placeholder lists in order.
		params.addAll(tiplocs);
		// With an empty tiploc list both IN clauses come out as "IN ()", which the database does
		// not accept, so callers need at least one tiploc.
		List<TimingLinkData> srtL = run.query("SELECT originlocation, destinationlocation, runninglinecode, tractiontype, speed, " +
				"trailingload, ragauge, runningtime, haltonorigin, haltondestination FROM tlk " +
				"WHERE originlocation IN (" + getTiplocsAsList(tiplocs) + ") " +
				"AND destinationlocation IN (" + getTiplocsAsList(tiplocs) + ")",
				rsh, params.toArray());

		return srtL;
	}

	/**
	 * Returns a list of parameter placeholders, one for each tiploc, suitable
	 * for a SQL WHERE clause (e.g. ?, ?, ?).
	 *
	 * @param feasibleTiplocs
	 *            a Collection of tiplocs.
	 * @return a corresponding String.
	 */
	private String getTiplocsAsList(Collection<String> feasibleTiplocs) {
		// Builds "?, ?, ?" for three tiplocs; only the element count matters, not the values.
		String ret = "";
		for (String tiploc : feasibleTiplocs) {
			if (!ret.isEmpty()) {
				ret += ", ";
			}
			ret += "?";
		}
		return ret;
	}

	/**
	 * Checks database consistency and tests if requested tables are present;
	 * creates the tables if not.
	 *
	 * @return true if database is OK or has successfully been set up; false
	 *         otherwise.
	 */
	private boolean validateDb() {
		Connection connection;

		try {
			connection = dataSource.getConnection();
		} catch (SQLException sqlEx) {
			return false;
		}

		try {
			// A failing probe query is taken to mean the table is missing; any other SQL error
			// here also leads to a create attempt, which then fails and returns false.
			connection.createStatement().execute("SELECT * FROM TLK LIMIT 1");
		} catch (SQLException sqlEx) {
			/*
			 * Table not present: create it.
			 */
			try {
				String statement = "CREATE CACHED TABLE TLK("
					+ "originlocation VARCHAR(7) NOT NULL, "
					+ "destinationlocation VARCHAR(7) NOT NULL, "
					+ "runninglinecode VARCHAR(3) NOT NULL, "
					+ "tractiontype VARCHAR(6) NOT NULL, "
					+ "speed INTEGER NOT NULL, "
					+ "trailingload INTEGER NOT NULL, "
					+ "ragauge VARCHAR(3) NOT NULL, "
					+ "runningtime INTEGER NOT NULL, "
					+ "haltonorigin BOOLEAN NOT NULL, "
					+ "haltondestination BOOLEAN NOT NULL)";

				connection.createStatement().execute(statement);

				// The primary key spans every column, so only rows identical in all fields count
				// as duplicates; the importer depends on this to skip repeated lines.
				statement = "ALTER TABLE TLK  ADD CONSTRAINT TLK_PKEY  "
						+ "PRIMARY KEY (originlocation, destinationlocation, runninglinecode, tractiontype, speed, trailingload, ragauge, runningtime, haltonorigin, haltondestination)";
				connection.createStatement().execute(statement);

				statement = "CREATE INDEX \"haltOnOriginTractionTypeIdx\"  ON TLK (HALTONORIGIN ASC, TRACTIONTYPE ASC)";
				connection.createStatement().execute(statement);

				statement = "CREATE INDEX \"haltOnOriginIdx\"  ON TLK (HALTONORIGIN ASC)";
				connection.createStatement().execute(statement);

				statement = "CREATE INDEX \"timingLinkTractionTypeIdx\"  ON TLK (ORIGINLOCATION ASC, DESTINATIONLOCATION ASC, RUNNINGLINECODE ASC, HALTONORIGIN ASC, HALTONDESTINATION ASC, RUNNINGTIME ASC, TRACTIONTYPE ASC)";
				connection.createStatement().execute(statement);

				statement = "CREATE INDEX \"tractionTypeIdx\"  ON TLK (TRACTIONTYPE ASC)";
				connection.createStatement().execute(statement);

				statement = "CREATE INDEX \"timingLinkIdx\"  ON TLK (ORIGINLOCATION ASC, DESTINATIONLOCATION ASC, RUNNINGLINECODE ASC, HALTONORIGIN ASC, HALTONDESTINATION ASC, RUNNINGTIME ASC)";
				connection.createStatement().execute(statement);

				statement = "CREATE INDEX \"originLocationIdx\"  ON TLK (HALTONORIGIN ASC, ORIGINLOCATION ASC)";
				connection.createStatement().execute(statement);
			} catch (SQLException sqlEx2) {
				return false;
			}
		}

		try {
			// LOC is checked on its own, so a database holding only one of the two tables gets the
			// other created.
			connection.createStatement().execute("SELECT * FROM LOC LIMIT 1");
		} catch (SQLException sqlEx) {
			/*
			 * Table not present: create it.
			 */
			try {
				String statement = "CREATE TABLE LOC("
					+ "TIPLOC VARCHAR(7) NOT NULL, "
					+ "NAME VARCHAR(255) NOT NULL)";

				connection.createStatement().execute(statement);

				statement = "ALTER TABLE LOC  ADD CONSTRAINT LOC_PKEY\n"
						+ " PRIMARY KEY (TIPLOC)";
				connection.createStatement().execute(statement);

			} catch (SQLException sqlEx2) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Closes database connection.
	 */
	void closeConnection() {
		try {
			// This opens a new connection from the data source and closes it; the connection
			// opened in validateDb is not closed here.
			Connection connection = dataSource.getConnection();
			connection.close();
		} catch (SQLException sqlEx) {
		}
	}

	JdbcDataSource getDataSource() {
		return dataSource;
	}

}
