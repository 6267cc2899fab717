/*
 * Writes statistics values to an XLSX workbook, with one sheet for each enabled worksheet
 * exporter. The constructor keeps, in a fixed order, those of four exporters whose name the
 * configuration enables. Export then gives each kept exporter the same values and a shared bold,
 * centred header style. The workbook is written to the file once every sheet is filled. An
 * exporter whose reported size exceeds the Excel 2007 grid gets a one-cell error sheet in place of
 * its data.
 */
package com.cymelia.circolato.qualita;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelExporter implements AnalisiRitardiExporter {

	private final List<ExcelWorksheetExporter> worksheetExporters = new ArrayList<>();

	public ExcelExporter(AnalisiRitardiConfiguration configuration) {

		// The order of this list is the order of the sheets in the workbook.
		for(ExcelWorksheetExporter worksheetExporter : Arrays.asList(
			new TableExcelExporter(),
			new Table2ExcelExporter(),
			new Table3ExcelExporter(),
			new FlatExcelExporter())
		) {
			if(configuration.isWorksheetEnabled(worksheetExporter.getName())) {
				worksheetExporters.add(worksheetExporter);
			}
		}
	}
	
	@Override
	public void export(
			List<StatisticsValue> values,
			File outputFile
	) throws IOException {

		Workbook workbook = new XSSFWorkbook();
		// One style is created per workbook and handed to every exporter, so all header rows share
		// it.
		CellStyle headerStyle = workbook.createCellStyle();
		Font headerFont = workbook.createFont();
		headerFont.setBold(true);
		headerStyle.setFont(headerFont);
		headerStyle.setAlignment(HorizontalAlignment.CENTER);

		for(ExcelWorksheetExporter worksheetExporter : worksheetExporters) {

			int rowCount = worksheetExporter.getRowCount(values);
			// Exporters that keep the interface's default counts of 0 always pass both checks.
			if(rowCount > SpreadsheetVersion.EXCEL2007.getMaxRows()) {
				writeErrorSheet(workbook, worksheetExporter, "Error! Too many rows!");
				continue;
			}
			
			int columnCount = worksheetExporter.getColumnCount(values);
			if(columnCount > SpreadsheetVersion.EXCEL2007.getMaxColumns()) {
				writeErrorSheet(workbook, worksheetExporter, "Error! Too many columns!");
				continue;
			}
			
			System.out.printf("Exporting sheet '%s' (%d rows x %d columns)%n",
				worksheetExporter.getName(),
				worksheetExporter.getRowCount(values),
				worksheetExporter.getColumnCount(values)
			);
			
			Sheet sheet = workbook.createSheet(worksheetExporter.getName());

			worksheetExporter.export(
				values,
				sheet,
				headerStyle
			);
		}

		// The file is written only after all sheets are built, and try-with-resources closes the
		// stream even if writing throws.
		try (FileOutputStream fileOut = new FileOutputStream(outputFile)) {
			workbook.write(fileOut);
		}
	}

	/**
	 * The error sheet takes the exporter's name, so it sits where that exporter's data would have
	 * been, with msg in cell A1.
	 */
	public void writeErrorSheet(Workbook workbook, ExcelWorksheetExporter worksheetExporter, String msg) {
		Sheet sheet = workbook.createSheet(worksheetExporter.getName());
		Row firstHeaderRow = sheet.createRow(0);
		Cell headerCell = firstHeaderRow.createCell(0);
		headerCell.setCellValue(msg);
	}
	
	public interface ExcelWorksheetExporter {
		String getName();

		default int getRowCount(List<StatisticsValue> values) {
			return 0;
		}

		default int getColumnCount(List<StatisticsValue> values) {
			return 0;
		}

		void export(List<StatisticsValue> values, Sheet sheet, CellStyle headerStyle);
	}
}
