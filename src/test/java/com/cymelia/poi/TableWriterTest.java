/*
 * Checks that TableWriter exports a table whose cell is null without losing rows or shifting
 * cells, both to CSV and to an XLSX sheet read back with Apache POI.
 */
package com.cymelia.poi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The table export: each row of the table becomes a line of the CSV file or a row of the sheet.
 */
class TableWriterTest {

    @Test
    void aTableWithAnEmptyCellIsExportedWhole() throws Exception {
        // Row ALFA has a null delay, the case under test; row BETA has a number.
        DefaultTableModel tm = new DefaultTableModel(new Object[][] { { "ALFA", null }, { "BETA", 5 } }, new Object[] { "Station", "Delay" });
        TableWriter tw = new TableWriter();
        // Both formats are enabled on the same writer before either file is written.
        tw.supportCSV();
        tw.supportXLSX();
        File csv = File.createTempFile("table", ".csv");
        tw.writeCsvFile(csv, tm);
        // Every cell is followed by ';', header included, so the null cell gives an empty field:
        // "ALFA;;".
        assertEquals(List.of("Station;Delay;", "ALFA;;", "BETA;5;"), Files.readAllLines(csv.toPath()));

        File xlsx = File.createTempFile("table", ".xlsx");
        tw.writeXLSXFile(xlsx, List.of(tm), List.of("Delays"));
        try (XSSFWorkbook wb = new XSSFWorkbook(xlsx)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // Header row plus two data rows: 3.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            // The null cell becomes an empty text cell, so the row is not cut short.
            assertEquals("", sheet.getRow(1).getCell(1).getStringCellValue());
            // The Integer 5 is stored as a numeric cell.
            assertEquals(5, sheet.getRow(2).getCell(1).getNumericCellValue());
        }
    }
}
