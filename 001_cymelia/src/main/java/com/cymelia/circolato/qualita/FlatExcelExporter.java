/*
 * Writes the values as a flat list, one row per value under a single bold header row. The Value
 * cell is left blank when the value is NaN. The optional Train number column appears only when at
 * least one value has a non-null train number. Both getColumnCount and export make this check, so
 * the declared width, 7 or 8, matches the columns written.
 */
package com.cymelia.circolato.qualita;

import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class FlatExcelExporter implements ExcelExporter.ExcelWorksheetExporter {

	@Override
	public String getName() {
		return "List";
	}

	@Override
	public int getRowCount(List<StatisticsValue> values) {
		// One row per value plus the header row, so 5 values give 6 rows.
		return values.size() + 1;
	}

	@Override
	public int getColumnCount(List<StatisticsValue> values) {
		int columnCount = 7;

		boolean anyTrainListDetailed = values.stream()
			.map(StatisticsValue::getTrainNumber)
			.anyMatch(Objects::nonNull); // We check this to know whether we must add another column.

		if(anyTrainListDetailed)
			++columnCount;

		return columnCount;
	}
	
	@Override
	public void export(List<StatisticsValue> values, Sheet sheet, CellStyle headerStyle) {
		boolean anyTrainListDetailed = values.stream()
			.map(StatisticsValue::getTrainNumber)
			.anyMatch(Objects::nonNull); // We check this to know whether we must add another column.

		Row row = sheet.createRow(0);
		int colIndex = 0;
		row.createCell(colIndex++).setCellValue("Scenario");
		row.createCell(colIndex++).setCellValue("Train list");
		if (anyTrainListDetailed) {
			row.createCell(colIndex++).setCellValue("Train number");
		}
		row.createCell(colIndex++).setCellValue("Station");
		row.createCell(colIndex++).setCellValue("Statistic group");
		row.createCell(colIndex++).setCellValue("Statistic name");
		row.createCell(colIndex++).setCellValue("Value");
		row.createCell(colIndex++).setCellValue("Measure unit");

		// colIndex now equals the number of header cells, 7 or 8.
		for(int i = 0; i < colIndex; ++i) {
			row.getCell(i).setCellStyle(headerStyle);
		}

		// Data rows start at index 1 because row 0 is the header.
		for (int index = 0; index < values.size(); index++) {
			Row dataRow = sheet.createRow(index + 1);
			StatisticsValue value = values.get(index);
			colIndex = 0;
			dataRow.createCell(colIndex++).setCellValue(value.getNomeScenario());
			dataRow.createCell(colIndex++).setCellValue(value.getNomeTrainList());
			if (anyTrainListDetailed) {
				dataRow.createCell(colIndex++).setCellValue(value.getTrainNumber());
			}
			dataRow.createCell(colIndex++).setCellValue(value.getStationName());
			dataRow.createCell(colIndex++).setCellValue(value.getStatistic().columnGroupHeader());
			dataRow.createCell(colIndex++).setCellValue(value.getValuename());
			Cell valueCell = dataRow.createCell(colIndex++);
			// A NaN value becomes an empty string rather than a numeric cell.
			if (Float.isNaN(value.getValue())) {
				valueCell.setCellValue("");
			} else {
				valueCell.setCellValue(value.getValue());
			}
			dataRow.createCell(colIndex++).setCellValue(value.getMeasureUnit());
		}

		// Freezes the first row so the header stays visible while scrolling.
		sheet.createFreezePane(0, 1);
		// Iterating the header row covers every written column, including the optional one.
		for (Cell cell : row) {
			sheet.autoSizeColumn(cell.getColumnIndex(), true);
		}
	}
}
