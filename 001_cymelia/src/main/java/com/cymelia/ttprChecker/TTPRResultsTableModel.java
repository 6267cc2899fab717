package com.cymelia.ttprChecker;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * The passed or the failed checks of the tabular results written by the TTPR checker. The file is
 * a table separated by semicolons whose first row holds the column names; in every other row the
 * first field is "pass" or "fail", as in the text results, and the remaining fields are shown. A
 * missing or unreadable file gives an empty table.
 */
public class TTPRResultsTableModel extends AbstractTableModel {

	private final List<String> columnNames = new ArrayList<>();
	private final List<List<String>> rows = new ArrayList<>();

	public TTPRResultsTableModel(ResourceBundle testi, File tabularResultsFile, boolean passed) {
		// A null or missing file leaves the table with no columns and no rows.
		if (tabularResultsFile == null || !tabularResultsFile.exists()) {
			return;
		}
		try (Reader reader = Files.newBufferedReader(tabularResultsFile.toPath(), StandardCharsets.UTF_8)) {
			boolean header = true;
			// The default format keeps its double-quote quoting, so a quoted field may contain
			// semicolons.
			for (CSVRecord record : CSVFormat.DEFAULT.withDelimiter(';').parse(reader)) {
				if (header) {
					// The first column of the header names the outcome, which is not shown.
					for (int i = 1; i < record.size(); i++) {
						columnNames.add(record.get(i));
					}
					header = false;
					continue;
				}
				// Blank records and records with the other outcome are skipped. The outcome is
				// compared trimmed and case-insensitively, so " PASS" counts as pass.
				if (record.size() == 0 || !record.get(0).trim().equalsIgnoreCase(passed ? "pass" : "fail")) {
					continue;
				}
				final List<String> row = new ArrayList<>();
				// Field 0 is the outcome and is dropped, so row field i-1 lines up with header
				// column i-1.
				for (int i = 1; i < record.size(); i++) {
					row.add(record.get(i));
				}
				rows.add(row);
			}
		} catch (IOException | RuntimeException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			// If reading fails part way through, the lines already read are dropped. The table is
			// then empty, never partial.
			columnNames.clear();
			rows.clear();
		}
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		// Columns come only from the header, so fields beyond the header's width are never shown.
		return columnNames.get(column);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	/**
	 * Rows shorter than the header read as empty in the missing columns.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		final List<String> row = rows.get(rowIndex);
		return columnIndex < row.size() ? row.get(columnIndex) : "";
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
}
