package com.cymelia.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Объединяет несколько файлов (в xlsx или xlx формате) в один.
 *
 */
public class TableMerger {
    /**
     * Сшивает несколько Excel файлов >= 2007 в один.
     *
     * @param inputFiles список файлов для слияния
     * @param outputFile файл, в который сохранить результат
     * @throws IOException            при ошибке доступа к файловой системе
     * @throws InvalidFormatException при ошибке при парсинге файлов poi
     */
    public static void mergeXlsx(List<File> inputFiles, File outputFile) throws IOException, InvalidFormatException {
        XSSFWorkbook wb = new XSSFWorkbook();
        final Set<String> usedSheetNames = new HashSet<String>();

        for (File f : inputFiles) {
            XSSFWorkbook inBook = new XSSFWorkbook(f);
            try {
                List<String> sheetNames = new ArrayList<String>();
                for (int i = 0; i < inBook.getNumberOfSheets(); i++) {
                    sheetNames.add(inBook.getSheetName(i));
                }

                for (int i = 0; i < inBook.getNumberOfSheets(); i++) {
                    XSSFSheet oldSheet = inBook.getSheetAt(i);
                    // All sheet names of this file were collected first so that the renaming can avoid
                    // every sibling name, including those of sheets not yet copied.
                    String sheetName = getNewSheetName(f.getName(), sheetNames, i, usedSheetNames);
                    createXSSFSheetCopy(wb, sheetName, oldSheet);
                    // The name is recorded only after the copy, so each later sheet, from this or a
                    // later file, sees it as taken.
                    usedSheetNames.add(sheetName);
                }
            } finally {
                // Releases the source file without writing anything back to it.
                inBook.getPackage().revert();
            }
        }
        // The whole merged book is built in memory and written only at the end, so any failure on
        // an input leaves the output file untouched.
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            wb.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Сшивает несколько Excel файлов < 2007 в один.
     *
     * @param inputFiles список файлов для слияния
     * @param outputFile файл, в который сохранить результат
     * @throws IOException            при ошибке доступа к файловой системе
     * @throws InvalidFormatException при ошибке при парсинге файлов poi
     */

    public static void mergeXls(List<File> inputFiles, File outputFile) throws IOException, InvalidFormatException {
        HSSFWorkbook wb = new HSSFWorkbook();
        final Set<String> usedSheetNames = new HashSet<String>();

        for (File f : inputFiles) {

            HSSFWorkbook inBook = new HSSFWorkbook(new FileInputStream(f));
            List<String> sheetNames = new ArrayList<String>();
            for (int i = 0; i < inBook.getNumberOfSheets(); i++) {
                sheetNames.add(inBook.getSheetName(i));
            }

            for (int i = 0; i < inBook.getNumberOfSheets(); i++) {
                HSSFSheet oldSheet = inBook.getSheetAt(i);
                String sheetName = getNewSheetName(f.getName(), sheetNames, i, usedSheetNames);
                createHSSFSheetCopy(wb, sheetName, oldSheet);
                usedSheetNames.add(sheetName);
            }

        }
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            wb.write(out);
        } finally {
            out.close();
        }
    }


    /**
     * Picks a sheet name that clashes neither with names already placed in the merged book nor
     * with the other sheet names of the same source file, so a later sheet of this file cannot be
     * blocked by a renamed earlier one.
     */
    private static String getNewSheetName(String oldFileName, List<String> oldSheetNames, int sheetIndex, Set<String> existingNames) {
        Set<String> incompatibleNames = new HashSet<String>();
        incompatibleNames.addAll(existingNames);
        for (int i = 0; i < oldSheetNames.size(); i++) {
            if (i != sheetIndex) {
                incompatibleNames.add(oldSheetNames.get(i));
            }
        }

        // A file with a single sheet keeps the bare sheet name; with two or more, the file name is
        // prefixed, e.g. "a.xlsx" with sheets "S1","S2" gives "a.xlsx_S1" and "a.xlsx_S2".
        final String prefix = (oldSheetNames.size() == 1 ? "" : oldFileName + "_");

        //we'll try prefix_sheetName first of all
        String baseName = prefix + oldSheetNames.get(sheetIndex);
        // Excel allows at most 31 characters in a sheet name.
        if (baseName.length() > 31) {
            baseName = baseName.substring(0, 31);
        }
        if (!incompatibleNames.contains(baseName)) {
            return baseName;
        }

        //we'll add the digit to the prefix_sheetName to handle the situation when
        //there is the conflict with sheets imported from another workbook
        String retval;
        // Counts up from 1 until a free name is found, e.g. "Data" taken gives "Data_1", then
        // "Data_2"; the loop ends because the set of taken names is finite.
        for (int i = 1; ; i++) {
            String suffix = "_" + i;
            retval = baseName.substring(0, Math.min(baseName.length(), 31 - suffix.length())) + suffix;
            if (!incompatibleNames.contains(retval)) break;

        }

        return retval;
    }

    // Copies the last computed value of a formula cell as a plain value.
    private static void copyCachedFormulaValue(Cell oldCell, Cell newCell) {
        switch (oldCell.getCachedFormulaResultTypeEnum()) {
            case BOOLEAN:
                newCell.setCellValue(oldCell.getBooleanCellValue());
                break;
            case ERROR:
                newCell.setCellErrorValue(oldCell.getErrorCellValue());
                break;
            case NUMERIC:
                newCell.setCellValue(oldCell.getNumericCellValue());
                break;
            case STRING:
                newCell.setCellValue(oldCell.getStringCellValue());
                break;
            default:
                break;
        }
    }

    // The createXSSFSheetCopy() method copies a sheet for a new XSSF file.

    private static void createXSSFSheetCopy(XSSFWorkbook wb, String sheetName, XSSFSheet oldSheet) {
        // Maps each source style to its clone in the target book, so cells that share one style in
        // the source also share one new style instead of creating a style per cell; the map is per
        // sheet, so styles are cloned again for each sheet.
        Map<XSSFCellStyle, XSSFCellStyle> oldNewStyles = new HashMap<XSSFCellStyle, XSSFCellStyle>();

        XSSFSheet newSheet = wb.createSheet(sheetName);
        XSSFRow oldRow;
        XSSFCell oldCell;
        XSSFRow newRow;
        XSSFCell newCell;

        boolean firstLine = true;

        for (int j = 0; j <= oldSheet.getLastRowNum(); j++) {
            oldRow = oldSheet.getRow(j);

            if (oldRow == null) {
                continue;
            }

            // The row keeps its original index, so gaps of missing rows stay in place and merged
            // regions copied below still point at the right cells.
            newRow = newSheet.createRow(j);

            // Column width and hidden flag are copied only for columns that hold a cell in the
            // first existing row; other columns keep the target defaults.
            if (firstLine) {
                firstLine = false;
                int maxColIx = oldRow.getLastCellNum();
                for (int i = 0; i <= maxColIx; i++) {
                    oldCell = oldRow.getCell(i);
                    if (oldCell != null) {
                        newSheet.setColumnWidth(i, oldSheet.getColumnWidth(i));
                        newSheet.setColumnHidden(i, oldSheet.isColumnHidden(i));
                    }
                }
            }

            // Runs up to and including getLastCellNum(), which is already one past the last cell
            // index; the extra index yields null and is skipped.
            for (int i = 0; i <= oldRow.getLastCellNum(); i++) {
                oldCell = oldRow.getCell(i);
                if (oldCell == null) {
                    continue;
                }
                newCell = newRow.createCell(i);

                // Try to copy cell style:
                XSSFCellStyle newCellStyle = null;
                try {
                    newCellStyle = oldNewStyles.get(oldCell.getCellStyle());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A cache miss clones the style into the target workbook, since a style object
                // from another workbook cannot be set on a cell here.
                if (newCellStyle == null) {
                    newCellStyle = wb.createCellStyle();
                    newCellStyle.cloneStyleFrom(oldCell.getCellStyle());

                    oldNewStyles.put(oldCell.getCellStyle(), newCellStyle);
                }
                newCell.setCellStyle(newCellStyle);
                // Only the cell value or formula text is copied; cached formula results are used
                // only when the formula cannot be parsed here, and BLANK or other types leave an
                // empty cell with only its style.
                switch (oldCell.getCellTypeEnum()) {
                    case BOOLEAN:
                        newCell.setCellValue(oldCell.getBooleanCellValue());
                        break;
                    case ERROR:
                        newCell.setCellValue(oldCell.getErrorCellValue());
                        break;
                    case FORMULA:
                        try {
                            newCell.setCellFormula(oldCell.getCellFormula());
                        } catch (FormulaParseException e) {
                            copyCachedFormulaValue(oldCell, newCell);
                        }
                        break;
                    case NUMERIC:
                        newCell.setCellValue(oldCell.getNumericCellValue());
                        break;
                    case STRING:
                        newCell.setCellValue(oldCell.getStringCellValue());
                        break;
                    default:
                        break;
                }
            }
            // A new style is created for every row even when no row style exists, so the target
            // book gains one unused style per such row.
            XSSFCellStyle rowStyle = wb.createCellStyle();
            if (oldRow.getRowStyle() != null) {
                rowStyle.cloneStyleFrom(oldRow.getRowStyle());
                newRow.setRowStyle(rowStyle);
            } else {
                // Height is copied only when the row has no style of its own.
                newRow.setHeight(oldRow.getHeight());
            }
        }

        // Copy merged region:
        for (CellRangeAddress cra : oldSheet.getMergedRegions()) {
            // Merged regions are copied as plain address ranges, valid because rows and columns
            // keep their original indices.
            newSheet.addMergedRegion(cra.copy());
        }

    }

    // The createHSSFSheetCopy() method copies a sheet for a new HSSF file.
    private static void createHSSFSheetCopy(HSSFWorkbook wb, String sheetName, HSSFSheet oldSheet) {
        // Maps each source style to its clone in the target book, so shared styles stay shared
        // within this sheet.
        Map<HSSFCellStyle, HSSFCellStyle> oldNewStyles = new HashMap<HSSFCellStyle, HSSFCellStyle>();

        HSSFSheet newSheet = wb.createSheet(sheetName);
        HSSFRow oldRow;
        HSSFCell oldCell;
        HSSFRow newRow;
        HSSFCell newCell;

        boolean firstLine = true;

        for (int j = 0; j <= oldSheet.getLastRowNum(); j++) {
            oldRow = oldSheet.getRow(j);

            if (oldRow == null) {
                continue;
            }

            // The row keeps its original index, so row gaps and merged region addresses stay
            // valid.
            newRow = newSheet.createRow(j);

            // Width and hidden flag are copied only for columns that have a cell in the first
            // existing row.
            if (firstLine) {
                firstLine = false;
                int maxColIx = oldRow.getLastCellNum();
                for (int i = 0; i <= maxColIx; i++) {
                    oldCell = oldRow.getCell(i);
                    if (oldCell != null) {
                        newSheet.setColumnWidth(i, oldSheet.getColumnWidth(i));
                        newSheet.setColumnHidden(i, oldSheet.isColumnHidden(i));
                    }
                }
            }

            // Goes one past the last cell index; that null cell is skipped.
            for (int i = 0; i <= oldRow.getLastCellNum(); i++) {
                oldCell = oldRow.getCell(i);
                if (oldCell == null) {
                    continue;
                }
                newCell = newRow.createCell(i);

                // Try to copy cell style:
                HSSFCellStyle newCellStyle = null;
                try {
                    newCellStyle = oldNewStyles.get(oldCell.getCellStyle());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Style is cloned into the target workbook once per distinct source style of this
                // sheet.
                if (newCellStyle == null) {
                    newCellStyle = wb.createCellStyle();
                    newCellStyle.cloneStyleFrom(oldCell.getCellStyle());
                    oldNewStyles.put(oldCell.getCellStyle(), newCellStyle);
                }
                newCell.setCellStyle(newCellStyle);
                // Formulas are copied as text, or as their cached value when they cannot be parsed
                // here; BLANK and other types keep only the style.
                switch (oldCell.getCellTypeEnum()) {
                    case BOOLEAN:
                        newCell.setCellValue(oldCell.getBooleanCellValue());
                        break;
                    case ERROR:
                        newCell.setCellValue(oldCell.getErrorCellValue());
                        break;
                    case FORMULA:
                        try {
                            newCell.setCellFormula(oldCell.getCellFormula());
                        } catch (FormulaParseException e) {
                            copyCachedFormulaValue(oldCell, newCell);
                        }
                        break;
                    case NUMERIC:
                        newCell.setCellValue(oldCell.getNumericCellValue());
                        break;
                    case STRING:
                        newCell.setCellValue(oldCell.getStringCellValue());
                        break;
                    default:
                        break;
                }
            }
            // A style is created only for rows that have a style to copy.
            if (oldRow.getRowStyle() != null) {
                HSSFCellStyle rowStyle = wb.createCellStyle();
                rowStyle.cloneStyleFrom(oldRow.getRowStyle());
                newRow.setRowStyle(rowStyle);
            } else {
                newRow.setHeight(oldRow.getHeight());
            }
        }

        // Copy merged region:
        for (CellRangeAddress cra : oldSheet.getMergedRegions()) {
            newSheet.addMergedRegion(cra.copy());
        }

    }

}
