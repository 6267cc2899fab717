/*
 * Reads every sheet of a binary-format Excel workbook with Apache POI's streaming XLSB parser and
 * returns the cell text as rows of columns. getOutput loads the shared strings and styles once. It
 * then passes each sheet stream through processSheet into a single XLSBSheetTextExtractor and
 * returns that extractor's map. getText yields null and setFormulasNotResults always throws, so
 * getOutput is the way to read cells.
 */
package com.cymelia.importazioni.queenslandrail;

import org.apache.poi.xssf.binary.XSSFBCommentsTable;
import org.apache.poi.xssf.binary.XSSFBHyperlinksTable;
import org.apache.poi.xssf.eventusermodel.XSSFBReader;
import org.apache.poi.xssf.binary.XSSFBSharedStringsTable;
import org.apache.poi.xssf.binary.XSSFBSheetHandler;
import org.apache.poi.xssf.binary.XSSFBStylesTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.extractor.ExcelExtractor;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.extractor.XSSFEventBasedExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;

/**
 * Helper class to extract the cell values from an XLSB Excel file
 */
public class XLSBReader extends XSSFEventBasedExcelExtractor implements ExcelExtractor {

    private static final String DATETIMEFORMAT = "MM/dd/yy H:mm:ss";
    private static final POILogger LOGGER = POILogFactory.getLogger(XLSBReader.class);
    public static final XSSFRelation[] SUPPORTED_TYPES = {
        XSSFRelation.XLSB_BINARY_WORKBOOK,};
    private boolean handleHyperlinksInCells;

    public XLSBReader(String path) throws XmlException, OpenXML4JException, IOException {
        super(path);
    }

    public XLSBReader(OPCPackage container) throws XmlException, OpenXML4JException, IOException {
        super(container);
    }

    public void setHandleHyperlinksInCells(boolean handleHyperlinksInCells) {
        this.handleHyperlinksInCells = handleHyperlinksInCells;
    }

    @Override
    public void setFormulasNotResults(boolean formulasNotResults) {
        // Because this throws, the flag keeps whatever value the superclass holds, and
        // processSheet passes that value on to the sheet handler.
        throw new IllegalArgumentException("Not currently supported");
    }

    public void processSheet(
            XSSFSheetXMLHandler.SheetContentsHandler sheetContentsExtractor,
            XSSFBStylesTable styles,
            XSSFBCommentsTable comments,
            XSSFBSharedStringsTable strings,
            InputStream sheetInputStream)
            throws IOException, SAXException {

        DataFormatter formatter;
        // Without a locale set on the extractor, DataFormatter formats numbers and dates with its
        // default locale.
        if (getLocale() == null) {
            formatter = new DataFormatter();
        } else {
            formatter = new DataFormatter(getLocale());
        }
        // Cells reach sheetContentsExtractor through callbacks during parse(), so the stream must
        // stay open until parse() returns.
        XSSFBSheetHandler xssfbSheetHandler = new XSSFBSheetHandler(
                sheetInputStream, styles, comments, strings,
                sheetContentsExtractor, formatter, this.getFormulasNotResults());
        xssfbSheetHandler.parse();
    }

    @Override
    public String getText() {
        return null;
    }

    /**
     * If the package cannot be read or a sheet fails to parse, a warning is logged and null is
     * returned. A workbook with no rows gives an empty map.
     */
    public TreeMap<Integer, TreeMap<Integer, String>> getOutput() {
        try {
            XSSFBSharedStringsTable strings = new XSSFBSharedStringsTable(this.getPackage());
            XSSFBReader xssfbReader = new XSSFBReader(this.getPackage());
            XSSFBStylesTable styles = xssfbReader.getXSSFBStylesTable();
            XSSFBReader.SheetIterator iter = (XSSFBReader.SheetIterator) xssfbReader.getSheetsData();

            // One extractor is shared by all sheets, so later sheets' rows follow earlier ones in
            // the same map, with no marker where a sheet ends.
            XLSBSheetTextExtractor sheetExtractor = new XLSBSheetTextExtractor();
            XSSFBHyperlinksTable hyperlinksTable = null;

            while (iter.hasNext()) {
                InputStream stream = iter.next();

                // Process this sheet
                this.processSheet(sheetExtractor,
                        styles, null, strings, stream);

                // Each sheet's stream is closed after it has been parsed, before the next sheet is
                // fetched.
                stream.close();
            }
            return sheetExtractor.getOutput();
        } catch (IOException | OpenXML4JException | SAXException e) {
            LOGGER.log(POILogger.WARN, e);
            return null;
        }
    }

    /**
     * Sheet contents handler that collects the cell values, row by row,
     * into a map
     */
    protected class XLSBSheetTextExtractor implements XSSFSheetXMLHandler.SheetContentsHandler {

        private TreeMap<Integer, String> currentRow;
        private TreeMap<Integer, TreeMap<Integer, String>> output = new TreeMap<>();
        private boolean firstCellOfRow = true;

        @Override
        public void startRow(int rowNum) {

            this.firstCellOfRow = true;
            this.currentRow = new TreeMap<>();
            // Rows are keyed by the count stored so far, not by rowNum. Keys therefore run 0, 1, 2
            // without gaps even where the sheet skips rows, and they keep counting across sheets.
            // cell() then fills this map.
            this.output.put(this.output.size(), this.currentRow);
        }

        @Override
        public void endRow(int rowNum) {
        }

        @Override
        public void cell(String cellRef, String formattedValue, XSSFComment comment) {
            int colIndex = getColumnIndex(cellRef);

            // A null formatted value is stored as "", so every reported cell maps to non-null
            // text.
            this.currentRow.put(colIndex, formattedValue == null ? "" : formattedValue);
        }

        // Column letters as a zero-based index: A = 0, Z = 25, AA = 26
        private int getColumnIndex(String cellRef) {
            // Digits are stripped and letters uppercased: "ab12" becomes "AB", which gives (1·26 +
            // 2) − 1 = 27. The double from Math.pow is narrowed back to int by +=.
            String colRef = cellRef.replaceAll("[^A-Za-z]", "").toUpperCase();
            int index = 0;
            for (int pos = 0; pos < colRef.length(); pos++) {
                int val = colRef.charAt(pos) - 'A' + 1;
                index += val * Math.pow(26, (colRef.length() - pos - 1));
            }
            return index - 1;
        }

        @Override
        public void headerFooter(String text, boolean isHeader, String tagName) {
        }

        public TreeMap<Integer, TreeMap<Integer, String>> getOutput() {
            return output;
        }

        /**
         * After a reset, row keys restart at 0, because startRow keys rows by the map's size.
         */
        void reset() {
            this.output.clear();
            this.firstCellOfRow = true;
        }
    }
}
