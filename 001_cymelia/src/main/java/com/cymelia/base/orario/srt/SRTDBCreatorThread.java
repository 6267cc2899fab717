package com.cymelia.base.orario.srt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingWorker;

import org.h2.jdbcx.JdbcDataSource;

/**
* A thread that creates the SRT database.
*/
class SRTDBCreatorThread extends SwingWorker {

	private final JdbcDataSource dataSource;
	private final File inFile;
	private final SRTFrame parent;
	private final boolean deleteExistingData;

	/**
	 * Creates a new SRTDBCreatorThread.
	 *
	 * @param parent
	 *            the SRTFrame to call back to report building progress.
	 * @param dataSource
	 *            the JdbcDataSource of the database.
	 * @param inFile
	 *            the SRT file.
	 * @param deleteExistingData
	 *            true if existing SRT data must be deleted from database.
	 */
	public SRTDBCreatorThread(SRTFrame parent, JdbcDataSource dataSource, File inFile, boolean deleteExistingData) {
		this.dataSource = dataSource;
		this.inFile = inFile;
		this.parent = parent;
		this.deleteExistingData = deleteExistingData;
	}

	@Override
	protected Object doInBackground() throws Exception {
		try {
			Connection connection = dataSource.getConnection();

			if (deleteExistingData) {
				parent.updateMessage("Srt.DeletingOldTimingLinks");
				connection.createStatement().executeUpdate("TRUNCATE TABLE TLK");

				parent.updateMessage("Srt.DeletingOldLocations");
				connection.createStatement().executeUpdate("TRUNCATE TABLE LOC");
			}

			PreparedStatement insertLocation = connection.prepareStatement("INSERT INTO LOC (TIPLOC, NAME) VALUES (?,?)");
			PreparedStatement insertTimingLink = connection.prepareStatement("INSERT INTO TLK "
					+ "(ORIGINLOCATION, DESTINATIONLOCATION, RUNNINGLINECODE, TRACTIONTYPE, RAGAUGE, TRAILINGLOAD, SPEED, HALTONORIGIN, HALTONDESTINATION, RUNNINGTIME) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			/*
			 * Count the total number of lines to be read, for progress
			 * indication.
			 */
			int nLines = 0;
			// The gzip file is read twice: this first pass only counts lines so the second pass
			// can report percentages.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(inFile))))) {
				String line;
				while ((line = reader.readLine()) != null) {
					nLines++;
				}
			}

			String line;
			int lines = 0;
			int oldPct = -1;
			try (BufferedReader reader
					= new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(inFile))));) {
				while ((line = reader.readLine()) != null) {
					lines++;

					// Percentages run from 1 to 100 and the callback fires only when the
					// whole-number value changes, so at most about 100 updates are sent; e.g. line
					// 250 of 1000 gives 25.
					int pct = (int) Math.floor((double) lines / nLines * 100.0);
					if (pct != oldPct) {
						parent.updateReadTimingLinks(pct);
						oldPct = pct;
					}

					// Fields are tab-separated with any surrounding spaces trimmed; field 0 holds
					// the record type and other types are ignored.
					String[] fragments = line.split(" *\t *");
					switch (fragments[0]) {
						case "LOC":
							try {
								String tiploc = fragments[2];
								String name = fragments[3];
								insertLocation.setString(1, tiploc);
								insertLocation.setString(2, name);
								insertLocation.execute();
							} catch (SQLException ex) {
								// Error code 23505 is a unique-key violation: duplicate records
								// are skipped silently and the import goes on.
								if (ex.getErrorCode() != 23505) {
									/*
									 * Do not print messages for duplicate data.
									 */
									ex.printStackTrace();
								}
							}

							break;

						case "TLK":
							try {
								String origin = fragments[2];
								String destination = fragments[3];
								String runningLineCode = fragments[4];
								String tractionType = fragments[5];
								// An empty load or speed is stored as -1, since the columns are
								// NOT NULL.
								int load = fragments[6].isEmpty() ? -1 : Integer.parseInt(fragments[6]);
								int speed = fragments[7].isEmpty() ? -1 : Integer.parseInt(fragments[7]);
								String gauge = fragments[8];
								// A value of "0" in these fields means the train halts; any other
								// value means it does not.
								boolean haltOnOrigin = "0".equals(fragments[9]);
								boolean haltOnDestination = "0".equals(fragments[10]);
								// A malformed running time throws NumberFormatException, which is
								// not caught per line and ends the whole import with false.
								int runningTime = parseRunningTime(fragments[13]);

								insertTimingLink.setString(1, origin);
								insertTimingLink.setString(2, destination);
								insertTimingLink.setString(3, runningLineCode);
								insertTimingLink.setString(4, tractionType);
								insertTimingLink.setString(5, gauge);
								insertTimingLink.setInt(6, load);
								insertTimingLink.setInt(7, speed);
								insertTimingLink.setBoolean(8, haltOnOrigin);
								insertTimingLink.setBoolean(9, haltOnDestination);
								insertTimingLink.setInt(10, runningTime);

								insertTimingLink.execute();
							} catch (SQLException ex) {
								if (ex.getErrorCode() != 23505) {
									/*
									 * Do not print messages for duplicate data.
									 */
									ex.printStackTrace();
								}
							}

							break;
						default:
							break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected void done() {
		boolean success;

		try {
			// get() rethrows any failure from doInBackground, which is reported here as an
			// unsuccessful build.
			success = (boolean) get();
		} catch (Exception e) {
			success = false;
		}

		parent.dbCreationCompleted(success);
	}

	/**
	 * Internal utility method used while parsing an SRT file line to calculate
	 * running time: skipping the first character, the part before the last
	 * three characters is read as minutes and the last two characters as
	 * seconds.
	 *
	 * @param runningTime
	 *            the input string.
	 * @return an int representing running time in seconds.
	 * @throws NumberFormatException
	 *             if the input string did not match the requested specs.
	 */
	private int parseRunningTime(String runningTime) throws NumberFormatException {
		// One leading character and the separator before the last two digits are dropped, e.g.
		// "X12.30" gives 12 * 60 + 30 = 750 seconds.
		return Integer.parseInt(runningTime.substring(1, runningTime.length() - 3)) * 60
				+ Integer.parseInt(runningTime.substring(runningTime.length() - 2));
	}
}
