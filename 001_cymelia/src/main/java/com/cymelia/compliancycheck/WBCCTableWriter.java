/*
 * Builds a compliance report workbook, in .xls or .xlsx, with a Summary sheet and a Details sheet.
 * The summary is a bordered grid with one row per service-level station. Its columns hold required
 * and found times for the first and last train, then one column per time span. Each value cell is
 * coloured green, yellow or red from the compliance checks of ServizioLimite and ServiceLevel. The
 * details sheet parses semicolon-separated error strings, groups them by code in a fixed order and
 * reorders each entry's parameters under its header columns. Every cell style goes through
 * getCellStyle, which caches styles by a description string in cellStyles.
 */
package com.cymelia.compliancycheck;

import com.cymelia.poi.TableWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.ExtendedColor;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WBCCTableWriter extends TableWriter {
    /**
     * Supplies the time spans that become the summary's right-hand columns and, per station name,
     * the service levels that fill them.
     */
    private TimeTableServiceLevels serviceLevels;
    /**
     * Maps each time-limit requirement to the movement found for it; a value may be null, and the
     * found-time columns then show "NONE".
     */
    private Map<ServizioLimite, Movimento> serviziLimite;
    /**
     * Written in column 1 of the summary's first title row.
     */
    private String titolo;    
    /**
     * Entries of the form "CODE;p1;p2;..." that writeExcelDetailSheet parses into the Details
     * sheet.
     */
    private List<String> errorCodes;
    /**
     * Gives the key station, the station list that sets the number of summary rows and provides
     * station codes, and the first requirement that fixes the direction.
     */
    private Requisiti requisiti;
    
    private final double PIXEL_ROW = 15.307;
    private final double PIXEL_COL = 36.567;
    
    /**
     * Shared style cache keyed by the description built in getCellStyle; it lives as long as this
     * writer and is kept across calls.
     */
    private Map<String, CellStyle> cellStyles;
    
    /**
     * Stores the inputs and starts an empty style cache; nothing is built until one of the write
     * methods runs.
     */
    public WBCCTableWriter(String titolo, Map<ServizioLimite, Movimento> serviziLimite, TimeTableServiceLevels serviceLevels, List<String> errorCodes, Requisiti requisiti) {
        this.titolo = titolo;
        this.serviziLimite = serviziLimite;
        this.serviceLevels = serviceLevels;
        this.errorCodes = errorCodes;
        this.requisiti = requisiti;
        this.cellStyles = new HashMap<>();
        supportXLSX();
    }
    
    /**
     * Scales a height by PIXEL_ROW and truncates it for Row.setHeight, which takes twentieths of a
     * point; 18 gives floor(275.526) = 275.
     */
    private int getRowSize(int pixel) {
        return (int) Math.floor(pixel * PIXEL_ROW);
    }
    
    /**
     * Scales a width by PIXEL_COL and truncates it for Sheet.setColumnWidth, whose unit is 1/256
     * of a character width; 64 gives floor(2340.288) = 2340.
     */
    private int getColSize(int pixel) {
        return (int) Math.floor(pixel * PIXEL_COL);
    }
    
    /**
     * Builds the Summary sheet and then the Details sheet in a new .xls workbook, then saves it to
     * f.
     */
    public void writeXLSFile(File f) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook(); // xls
        HSSFSheet sheet = wb.createSheet("Summary");
        this.writeExcelTableFile(wb, sheet);
        sheet = wb.createSheet("Details");
        this.writeExcelDetailSheet(wb, sheet);
        writeToFile(wb, f);
    }
    
    /**
     * Same two sheets in the same order, in the .xlsx format; the colours made in
     * writeExcelTableFile then come from the XSSF creation helper, which is the type the xlsx
     * branch of getCellStyle casts to.
     */
    public void writeXLSXFile(File f) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Summary");
        this.writeExcelTableFile(wb, sheet);
        sheet = wb.createSheet("Details");
        this.writeExcelDetailSheet(wb, sheet);
        writeToFile(wb, f);
    }
    
    /**
     * FileOutputStream replaces any existing content of f; try-with-resources closes the stream
     * even when write fails, and the exception reaches the caller.
     */
    private void writeToFile(Workbook wb, File f) throws Exception {
        
        try (FileOutputStream fileOut = new FileOutputStream(f)) {
            wb.write(fileOut);
            fileOut.flush();
        }
    }
    
    /**
     * Fills the summary grid from row 1 and column 1, cell by cell, then sets column widths,
     * merged headings, print layout and zoom. It throws before creating any row when no direction
     * can be found.
     */
    protected void writeExcelTableFile(Workbook wb, Sheet sheet) throws Exception {
        // The inherited base-style fields are cleared before this workbook's styles are made;
        // getBoldStyle and getItalicStyle set them again as they run.
        xlsBoldStyle = null;
        xlsItalicStyle = null;
        xlsxBoldStyle = null;
        xlsxItalicStyle = null;
        // Each colour comes from the workbook's own creation helper, so its class matches the
        // workbook format.
        ExtendedColor grey = wb.getCreationHelper().createExtendedColor();
        ExtendedColor red = wb.getCreationHelper().createExtendedColor();
        ExtendedColor green = wb.getCreationHelper().createExtendedColor();
        ExtendedColor yellow = wb.getCreationHelper().createExtendedColor();
        // The colours are set as ARGB with an opaque alpha first: the .xls colour keeps no value
        // set from three RGB bytes.
        // sfondo dei titoli
        byte[] greyByte = new byte[3];
        greyByte[0] = (byte) 255;
        greyByte[1] = (byte) 0;
        greyByte[2] = (byte) 0;
        grey.setRGB(ArrayUtils.insert(0, greyByte, (byte) 255));
        
        // rosso -> non soddisfatto
        byte[] redByte = new byte[3];
        redByte[0] = (byte) 255;
        redByte[1] = (byte) 0;
        redByte[2] = (byte) 0;
        red.setRGB(ArrayUtils.insert(0, redByte, (byte) 255));
        // verde -> soddisfatto
        byte[] greenByte = new byte[3];
        greenByte[0] = (byte) 169;
        greenByte[1] = (byte) 208;
        greenByte[2] = (byte) 142;
        green.setRGB(ArrayUtils.insert(0, greenByte, (byte) 255));
        // giallo -> tolleranza
        byte[] yellowByte = new byte[3];
        yellowByte[0] = (byte) 255;
        yellowByte[1] = (byte) 255;
        yellowByte[2] = (byte) 0;
        yellow.setRGB(ArrayUtils.insert(0, yellowByte, (byte) 255));
        
        // A null background makes getCellStyle add no fill.
        Color nobg = null;
        
        BorderStyle border_none = BorderStyle.NONE;
        BorderStyle border_thin = BorderStyle.THIN;
        BorderStyle border_medium = BorderStyle.MEDIUM;
        
        // Point sizes: 12 for the title rows 1 and nr-1, 10 for every other cell.
        short textFontSize = 10;
        short titleFontSize = 12;
        
        // trovo codice stazione chiave
        // lo faccio tramite il nome della stazione chiave cercandolo tra le info stazioni
        String keySt = requisiti.stazioneChiave.nomeStazione;
        // When no InfoStazione has the key station's name, keyCode stays equal to that name and
        // the headings show the name.
        String keyCode = keySt;
        for (InfoStazione info : requisiti.infoStazioni) {
            if (info.nomeStazione.equals(keySt)) {
                keyCode = info.codiceStazione;
                break;
            }
        }
        
        // trovo se partenza o arrivo (dal primo elemento disponibile)
        Boolean departure = null;
        // Only the first requirement counts: the first time-limit service if there is one,
        // otherwise the first stop-count requirement. The row 3 headings read "departure from" or
        // "arrival at" from it.
        Iterator slIterator = requisiti.serviziLimite.iterator();
        if (slIterator.hasNext()) {
            ServizioLimite sl = (ServizioLimite) slIterator.next();
            departure = sl.partenza;
        }
        if (departure == null) {
            Iterator nfIterator = requisiti.numeriFermate.iterator();
            if (nfIterator.hasNext()) {
                NumeroFermate nf = (NumeroFermate) nfIterator.next();
                departure = nf.partenza;
            }
        }
        
        // With no direction from either source, writing stops here with a message-less exception.
        if (departure == null)
            throw new Exception();
        
        
        
        // ANALISI DEI DATI
        
        // timespans
        List<TimeTableTimeSpan> timeSpans = serviceLevels.getTimeSpans();
        // One summary column per time span, starting at column 9.
        int ntt = timeSpans.size();
        // servicelevels
        Map<String, StationServiceLevels> mapServiceLevels = serviceLevels.getServiceLevels();
        
        Map<Integer,Map<Integer,ServizioLimite>> chiaviServiziLimite = new HashMap<>(); // key = riga, indice = iniziale o finale, valore = servizio limite
        Map<Integer, String> chiaviServiceLevels = new HashMap<>(); // key = riga, value = serviceLevel relativo
        Map<String, String> codiciStazione = new HashMap<>();   // key = nome stazione; value = codice stazione
        
        // Each service-level station gets a row index from 0, in the key set's iteration order.
        // Its time-limit services are filed under slot 0 when iniziale and slot 1 otherwise. If
        // two services share a station and a slot, the one met later in the key set wins.
        int i = 0;
        for (String stazione : mapServiceLevels.keySet()) {
            chiaviServiceLevels.put(i, stazione);
            chiaviServiziLimite.put(i, new HashMap<>());
            for (ServizioLimite sl : serviziLimite.keySet()) {
                if (!sl.nomeAltraStazione.equals(stazione))
                    continue;

                chiaviServiziLimite.get(i).put(sl.iniziale ? 0 : 1, sl);
            }
            i++;
        }
        
        // Codes are looked up by station name; with duplicate names, the last InfoStazione wins.
        for (InfoStazione info : requisiti.infoStazioni) {
            codiciStazione.put(info.nomeStazione, info.codiceStazione);
        }
        
        // dimensione tabella
        int nr = 11 + requisiti.infoStazioni.size();
        // The grid spans rows 1 to nr-1 and columns 1 to nc-1, leaving row 0 and column 0 empty.
        // With 3 stations and 2 time spans, nr = 14 and nc = 11. Station rows are 8 to 10, rows 11
        // and 12 stay empty with a medium line between them, "End" is row 13, and the time columns
        // are 9 and 10.
        int nc = 9 + ntt;
        
        // creazione della tabella
        for (int r = 1; r < nr; r++) {
            final Row row = sheet.createRow(r);
            // Row 3 holds the wrapped column headings and is made taller: 78 gives 1193 twentieths
            // of a point, against 275 for the other rows.
            if (r != 3)
                row.setHeight((short) getRowSize(18));
            else
                row.setHeight((short) getRowSize(78));
            
            for (int c = 1; c < nc; c++) {
                short fontSize;
                
                if (r == 1 || r == (nr-1)) {
                    fontSize = titleFontSize;
                }
                else {
                    fontSize = textFontSize;
                }
                
                String testo = "";
                Object background = nobg;
                
                // riga del titolo
                if (r == 1 || r == (nr-1)) {
                    background = grey;
                    
                    if (r == 1) {
                        if (c == 1) {
                            testo = titolo;
                        }
                    }
                    else {
                        if (c == 1) {
                            testo = "End";
                        }
                    }
                }
                else if (r == 3) {
                    // Row 3 headings for columns 5 to 9 depend on the direction; for a departure
                    // with key code K, column 5 reads "Early departure from K to stn no later
                    // than".
                    switch (c) {
                        case 5:
                            testo = "Early " + (departure ? "departure from " : "arrival at ") + keyCode + (departure ? " to" : " from") + " stn no later than";
                            break;
                        case 6:
                            testo = "Late " + (departure ? "departure from " : "arrival at ") + keyCode + (departure ? " to" : " from") + " stn no earlier than";
                            break;
                        case 7:
                            testo = "First " + (departure ? "departure found from " : "arrival found at ") + keyCode + (departure ? " to" : " from") + " stn";
                            break;
                        case 8:
                            testo = "Last " + (departure ? "departure found from " : "arrival found at ") + keyCode + (departure ? " to" : " from") + " stn";
                            break;
                        case 9:
                            testo = "Calls at station by W&B services " + (departure ? "departing from " : "arriving at ") + keyCode + " during given timeband unless otherwise stated";
                            break;
                        default:
                            testo = "";
                            break;
                    }
                }
                else if (r == 4 && c >= 9) {
                    // Rows 4 and 5 show the span's start and end time in that span's column; a
                    // whole-day span shows "Total" over "Day" instead.
                    testo = timeSpans.get(c - 9).isGiornataIntera() ? "Total" : timeSpans.get(c - 9).getStartTime() + " -";
                }
                else if (r == 5 && c >= 9) {
                    testo = timeSpans.get(c - 9).isGiornataIntera() ? "Day" : timeSpans.get(c - 9).getEndTime() + " -";
                }
                else if (r == 6 && c >= 2) {
                    // Row 6 labels columns from 2 onwards with letters: column 2 gets "A", column
                    // 3 gets "B".
                    testo = getIthLetter(c-2);
                }
                else if (r >= 8 && r < nr-3) {
                    // Station row r shows the station with index r-8; rows beyond the number of
                    // service-level stations get null and stay blank.
                    String stazione = chiaviServiceLevels.get(r-8);
                    if (c == 1 && stazione != null) {
                        // The name is lower-cased before capitalising, so "SAN MARCO" becomes "San
                        // Marco".
                        testo = WordUtils.capitalize(stazione.toLowerCase());
                    }
                    else if (c == 3 && stazione != null) {
                        testo = codiciStazione.containsKey(stazione) ? codiciStazione.get(stazione) : "";
                    }
                    else if (c >= 5 && c <= 8) {
                        // stazione dove sono fissati gli orari per i relativi servizi limite
                        if (chiaviServiziLimite.get(r-8) != null) {
                            // Columns 5 and 7 read the initial service (slot 0) and columns 6 and
                            // 8 the final one (slot 1): column 8 becomes key 6, and 6 - 5 = 1.
                            int chiave = c;
                            if (c == 7 || c == 8)
                                chiave -= 2;
                            
                            ServizioLimite sl = chiaviServiziLimite.get(r-8).get(chiave-5);
                            if (sl != null) {
                                // The mapped movement may be null when no train was matched; it is
                                // passed to the compliance checks as it is.
                                Movimento mov = serviziLimite.get(sl);

                                // Columns 5 and 6 show the required time from the service itself;
                                // columns 7 and 8 show the time of the movement found.
                                if (c == 5 || c == 6) {
                                    testo = getTime(sl.orario);
                                }
                                else {
                                    if (mov != null)
                                        testo = getTime(mov.orario);
                                    else
                                        testo = "NONE";
                                }

                                // Green when the limit holds without tolerance, yellow when it
                                // holds only with tolerance, red otherwise; one service colours
                                // both its required and its found column.
                                if (sl.isRispettatoSenzaTolleranza(mov))
                                    background = green;
                                else if (sl.isRispettatoConTolleranza(mov))
                                    background = yellow;
                                else
                                    background = red;
                            }
                        }
                    }
                    else if (c >= 9 && stazione != null) {
                        // stazioni in cui sono effettuati i conteggi di frequenza
                        StationServiceLevels ssl = mapServiceLevels.get(stazione);
                        // A null key leaves the cell blank and without fill.
                        TimeTableTimeSpan ttts = ssl.getChiaveIesimoServiceLevel(c-9); // da 0 a n
                        if (ttts != null) {
                            ServiceLevel sl = ssl.getServiceLevels().get(ttts);
                            // Service levels use the same green, yellow, red order as the time
                            // limits, and the cell shows the level's description.
                            background = sl.isRispettatoSenzaTolleranza() ? green : (sl.isRispettatoConTolleranza() ? yellow : red);
                            testo = sl.getDescrizione(true);
                        }
                    }
                }
                // costruzione della cella
                // stile della cella
                boolean bold = false;
                // The heading rows 1 to 6 and the final "End" row are bold.
                if (r <= 6 || r == nr - 1)
                    bold = true;

                // Rows 4 to 6 align to the bottom, rows 1 to 3 and the last row are centred, and
                // data rows align to the top.
                VerticalAlignment valign = VerticalAlignment.TOP;
                if (r >= 4 && r <= 6)
                    valign = VerticalAlignment.BOTTOM;
                else if (r <= 3 || r == (nr-1))
                    valign = VerticalAlignment.CENTER;

                // Titles, the station-name column and the station codes in data rows are
                // left-aligned; all other cells are centred.
                HorizontalAlignment halign = HorizontalAlignment.CENTER;
                if (r == 1 || r == (nr-1) || c == 1 || (c == 3 && r >= 8))
                    halign = HorizontalAlignment.LEFT;

                BorderStyle topBorder = border_none;
                BorderStyle rightBorder = border_none;
                BorderStyle leftBorder = border_none;
                BorderStyle bottomBorder = border_none;
                
                // Medium horizontal lines run above rows 3, 6, 7 and nr-2 and below rows 2, 5, 6
                // and nr-3. A thin line separates row 3 from row 4 across the time columns.
                if (c >= 1 && c <= (nc-1)) {
                    if (r == 3 || r == 6 || r == 7 || r == (nr-2))
                        topBorder = border_medium;

                    if (r == 2 || r == 5 || r == 6 || r == (nr-3))
                        bottomBorder = border_medium;

                    if (r == 4 && c >= 9)
                        topBorder = border_thin;
                    if (r == 3 && c >= 9)
                        bottomBorder = border_thin;

                    // Medium vertical lines run, from row 3 to row nr-3, on the left of columns 1,
                    // 5, 7 and 9 and on the right of columns 4, 6, 8 and nc-1.
                    if ((c == 1 || c == 5 || c == 7 || c == 9) && r >= 3 && r < (nr-2))
                        leftBorder = border_medium;

                    if ((c == 0 || c == 4 || c == 6 || c == 8 || c == (nc-1)) && r >= 3 && r < (nr-2))
                        rightBorder = border_medium;
                    
                    // In rows 4 to nr-3 the line between the last two columns is thin. With a
                    // single time span, nc = 10, so in those rows column 8 gets a thin right edge
                    // and column 9 a thin left edge in place of the medium ones.
                    if (r >= 4 && r <= (nr-3)) {
                        if (c == (nc-1)) {
                            leftBorder = border_thin;
                        }
                        if (c == (nc-2)) {
                            rightBorder = border_thin;
                        }
                    }
                }
                
                // Only row 3 wraps its text; cells with identical formatting get the same cached
                // style object.
                CellStyle cs = getCellStyle(wb, "", false, fontSize, bold, halign, valign, leftBorder, topBorder, rightBorder, bottomBorder, (Color)background, r == 3);
                Cell cell = row.createCell(c);
                cell.setCellStyle(cs);
                cell.setCellValue(testo);
            }
        }
        
        // adattamento delle dimensioni delle colonne
        sheet.setColumnWidth(0, getColSize(64));
        // Column 1 is fitted to the station names here and again after the merges below.
        sheet.autoSizeColumn(1);
        sheet.setColumnWidth(2, getColSize(16));
        sheet.setColumnWidth(3, getColSize(40));
        sheet.setColumnWidth(4, getColSize(16));
        // Columns 5 to 8 get 2925 units each (80 × 36.567, truncated), and the time columns get
        // 1572 (43 × 36.567).
        for(int c = 5; c <= 8; c++)
            sheet.setColumnWidth(c, getColSize(80));
        for(int c = 9; c < nc; c++)
            sheet.setColumnWidth(c, getColSize(43));
        
        // Each limit heading in columns 5 to 8 is merged down over rows 3 to 5, the rows that hold
        // the time labels in the time columns.
        for (int c = 5; c < 9; c++) {
            CellRangeAddress region = new CellRangeAddress(3, 5, c, c);
            sheet.addMergedRegion(region);
        }
        
        // The "Calls at station" heading is merged across all time columns in row 3; with one time
        // span the region would be a single cell, so none is added.
        if (nc - 1 > 9) {
            CellRangeAddress region = new CellRangeAddress(3, 3, 9, nc-1);
            sheet.addMergedRegion(region);
        }
        
        // After this second fit, the width is raised by 20% and rounded up, so 3000 becomes 3600.
        sheet.autoSizeColumn(1);
        
        // allargo colonna 1 del 20%
        sheet.setColumnWidth(1, (int) Math.ceil(sheet.getColumnWidth(1) * 1.2));
        
        // Printing is landscape, with margins in inches: 0.75 at top and bottom, 0.236 at the
        // sides.
        PrintSetup  ps = sheet.getPrintSetup();
        ps.setLandscape(true);
        
        // modifica margine superiore
        sheet.setMargin(Sheet.TopMargin, 0.75);
        // modifica margine inferiore
        sheet.setMargin(Sheet.BottomMargin, 0.75);
        // modifica margine destro
        sheet.setMargin(Sheet.RightMargin, 0.236);
        // modifica margine sinistro
        sheet.setMargin(Sheet.LeftMargin, 0.236);
        
        sheet.setZoom(80);
    }
    
    /**
     * Returns one shared style per distinct combination of format, font, borders, alignment, fill
     * and wrapping, creating it on first request. A tag of "b" or "i" read from originalStr
     * chooses the font whatever bold says.
     */
    private CellStyle getCellStyle(Workbook wb, String originalStr, boolean isDate, 
            short fontSize, boolean bold, HorizontalAlignment halignment, VerticalAlignment valignment, BorderStyle borderLeft, BorderStyle borderTop, 
                BorderStyle borderRight, BorderStyle borderBottom, Color backgroundColor, boolean wrapText) {
        String htmlTag = getHtmlTag(originalStr);
        
        // The key joins every input that changes the style, including the workbook format and the
        // colour object's string form, so equal settings with the same colour object map to one
        // style.
        String styleDesc = (
                ((XSSFWorkbook.class.isInstance(wb)) ? "xlsx," : "xls") + 
                (isDate ? "date," : "norm,") +
                ((htmlTag.equals("b") || bold) ? "b," : ",") + 
                ((htmlTag.equals("i")) ? "i," : ","))
                +
                fontSize + "," +
                (borderLeft + "" + borderTop + "" + borderRight + "" + borderBottom) + "," +
                halignment + "," + 
                valignment + "," +
                backgroundColor + "," +
                (wrapText ? "wrap" : "nowrap");
        
        // profilo già calcolato
        if (cellStyles.containsKey(styleDesc))
            return cellStyles.get(styleDesc);
        
        // profilo degli stili base
        CellStyle cs = null;
        // Each base helper creates a new font and style in wb, so the cache is what stops repeated
        // cells from adding new ones.
        switch(htmlTag) {
            case "b":
                cs = getBoldStyle(wb, fontSize);
                break;
            case "i":
                cs = getItalicStyle(wb, fontSize);
                break;
            default:
                cs = bold ? getBoldStyle(wb, fontSize) : getNormalStyle(wb, fontSize);
                break;
        }

        if (cs == null)
            return null;
        
        if (isDate) {
            CreationHelper createHelper = wb.getCreationHelper();
            cs.setDataFormat(
                    createHelper.createDataFormat().getFormat("dd/mm/yyyy"));
        }
        
        // These setters change only the freshly created style, which no other key uses yet.
        cs.setBorderLeft(borderLeft);
        cs.setBorderTop(borderTop);
        cs.setBorderRight(borderRight);
        cs.setBorderBottom(borderBottom);
        cs.setAlignment(halignment);
        cs.setVerticalAlignment(valignment);
        
        if (wrapText)
            cs.setWrapText(true);
        
        // A colour that the workbook cannot use is ignored, and the cell is left without a fill.
        // For .xls, an extended colour is mapped to the closest colour in the workbook palette.
        if (backgroundColor != null) {
            // For any Color that is not an ExtendedColor, the cast to HSSFColor supplies the
            // palette index directly.
            if (HSSFWorkbook.class.isInstance(wb)) {
                // xls
                try {
                    HSSFColor color;
                    if (backgroundColor instanceof ExtendedColor) {
                        byte[] rgb = ((ExtendedColor)backgroundColor).getRGB();
                        color = ((HSSFWorkbook)wb).getCustomPalette().findSimilarColor(rgb[0], rgb[1], rgb[2]);
                    }
                    else
                        color = (HSSFColor)backgroundColor;
                    cs.setFillForegroundColor(color.getIndex());
                    cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                }
                catch (Exception e) { }
            }
            else {
                // xlsx
                try {
                    // A colour that is not an XSSFColor fails this cast.
                    XSSFColor color = (XSSFColor)backgroundColor;
                    ((XSSFCellStyle)cs).setFillForegroundColor(color);
                    cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                }
                catch (Exception e) { }
            }
        }
        
        // The style is cached even when the fill failed, so later calls with the same description
        // get the unfilled style.
        cellStyles.put(styleDesc, cs);
        
        return cs;
    }
    
    /**
     * Creates a new bold font of the given size and a new style with it, stores that style in the
     * inherited xls or xlsx bold field in place of the previous one, and returns it.
     */
    protected CellStyle getBoldStyle(Workbook wb, short fontSize) {
        if (HSSFWorkbook.class.isInstance(wb)) {
            Font boldFont = wb.createFont();
            boldFont.setBold(true);
            boldFont.setFontHeightInPoints(fontSize);
            boldFont.setFontName("Gill Sans MT");
            xlsBoldStyle = (HSSFCellStyle)wb.createCellStyle();
            xlsBoldStyle.setFont(boldFont);
            return xlsBoldStyle;
        }
        else {
            Font boldFont = wb.createFont();
            boldFont.setBold(true);
            boldFont.setFontHeightInPoints(fontSize);
            boldFont.setFontName("Gill Sans MT");
            xlsxBoldStyle = (XSSFCellStyle)wb.createCellStyle();
            xlsxBoldStyle.setFont(boldFont);
            return xlsxBoldStyle;
        }
    }
    
    /**
     * Same as getBoldStyle with an italic font, stored in the inherited italic field for the
     * workbook's format.
     */
    protected CellStyle getItalicStyle(Workbook wb, short fontSize) {
        if (HSSFWorkbook.class.isInstance(wb)) {
            Font italicFont = wb.createFont();
            italicFont.setItalic(true);
            italicFont.setFontHeightInPoints(fontSize);
            italicFont.setFontName("Gill Sans MT");
            xlsItalicStyle = (HSSFCellStyle)wb.createCellStyle();
            xlsItalicStyle.setFont(italicFont);
            return xlsItalicStyle;
        }
        else {
            Font italicFont = wb.createFont();
            italicFont.setItalic(true);
            italicFont.setFontHeightInPoints(fontSize);
            italicFont.setFontName("Gill Sans MT");
            xlsxItalicStyle = (XSSFCellStyle)wb.createCellStyle();
            xlsxItalicStyle.setFont(italicFont);
            return xlsxItalicStyle;
        }
    }
    
    /**
     * Unlike the bold and italic helpers, the plain style is returned without being stored in a
     * field.
     */
    protected CellStyle getNormalStyle(Workbook wb, short fontSize) {
        if (HSSFWorkbook.class.isInstance(wb)) {
            Font font = wb.createFont();
            font.setFontHeightInPoints(fontSize);
            font.setBold(false);
            font.setItalic(false);
            font.setFontName("Gill Sans MT");
            HSSFCellStyle xlsNormalStyle = (HSSFCellStyle)wb.createCellStyle();
            xlsNormalStyle.setFont(font);
            return xlsNormalStyle;
        }
        else {
            Font font = wb.createFont();
            font.setBold(false);
            font.setItalic(false);
            font.setFontHeightInPoints(fontSize);
            font.setFontName("Gill Sans MT");
            XSSFCellStyle xlsxNormalStyle = (XSSFCellStyle)wb.createCellStyle();
            xlsxNormalStyle.setFont(font);
            return xlsxNormalStyle;
        }
    }
    
    /**
     * Writes i in base 26 with "A" as zero, least significant letter first: 0 gives "A", 25 gives
     * "Z", and 26 gives "A" then "B", that is "AB".
     */
    private String getIthLetter(int i) {
        String retStr = "";
        // lettere in base 26: all'indice 0 corrisponde la lettera "A"
        final char first = 'A';
        int j;
        // The do-while runs at least once, so 0 still yields one letter.
        do {
            j = i % 26;
            char c = (char) (first + j);
            retStr = retStr + c;
            i /= 26;
        }
        while (i > 0);
        return retStr;
    }
    
    /**
     * Treats the value as seconds and returns "HH:MM", dropping the seconds and wrapping hours
     * past 23: 91800 is 25 h 30 min and gives "01:30".
     */
    private String getTime(int time) {
        int h = Math.floorDiv(time, 3600);
        int m = Math.floorDiv(time - 3600 * h, 60);
        
        while (h > 23)
            h -= 24;
        
        String str = "";
        // Hours and minutes below 10 get a leading zero.
        if (h < 10)
            str += "0";
        
        str += h + "" + ":";
        if (m < 10)
            str += "0";
        
        str += m + "";
        
        return str;
    }
    
    /**
     * Writes one section per code that has entries: a header row, then one row per entry with the
     * right parameter count, holding the code in column 0 and the parameters from column 1. A
     * blank row follows each section.
     */
    private void writeExcelDetailSheet(Workbook wb, Sheet sheet) {
        // LinkedHashMap keeps sections in insertion order, NMS through NMD, whatever order the
        // entries arrive in.
        Map<String, List<List<String>>> errorCodesMap = new LinkedHashMap<>(); // codice errore, lista lista di parametri
        Map<String, List<String>> headersMap = new LinkedHashMap<>(); // codice errore, intestazioni string array
        
        // NMS
        errorCodesMap.put("NMS", new LinkedList<>()); //missing station
        // Each header list starts with the section label for column 0; the following entries name
        // parameter columns 1, 2 and so on.
        headersMap.put("NMS", new LinkedList<>(Arrays.asList("#No mandatory station", "Train number", "Missing station")));
        // NRS
        errorCodesMap.put("NRS", new LinkedList<>()); //no rolling stock
        headersMap.put("NRS", new LinkedList<>(Arrays.asList("#No rolling stock", "Train number", "Name of rolling stock used")));
        // NTL
        errorCodesMap.put("NTL", new LinkedList<>()); //no time limit
        headersMap.put("NTL", new LinkedList<>(Arrays.asList("#No time limit", "departing or arriving", "from/to", "directed at", "the first/last train", "was requested before/after", "time", "with a tolerance of minutes", "but the closest found train was train number", "which departed/arrived at")));
        // Maps a 1-based output column to the 1-based parameter shown there; column 1, "departing
        // or arriving", shows parameter 5, and column 2, "from/to", shows parameter 1. WTL entries
        // use the same table.
        final Map<Integer, Integer> ntlMapping = new HashMap<>(); // mapping tra i parametri
        ntlMapping.put(0,0);
        ntlMapping.put(1,5);
        ntlMapping.put(2,1);
        ntlMapping.put(3,2);
        ntlMapping.put(4,7);
        ntlMapping.put(5,6);
        ntlMapping.put(6,3);
        ntlMapping.put(7,4);
        ntlMapping.put(8,9);
        ntlMapping.put(9,8);
        // WTL
        errorCodesMap.put("WTL", new LinkedList<>()); // warning on time limit
        headersMap.put("WTL", new LinkedList<>(Arrays.asList("#Warning on time limit", "departing or arriving", "from/to", "directed at", "the first/last train", "was requested before/after", "time", "with a tolerance of minutes", "but the closest found train was train number", "which departed/arrived at")));
        // NCN
        errorCodesMap.put("NCN", new LinkedList<>()); // no calls number
        headersMap.put("NCN", new LinkedList<>(Arrays.asList("#No calls number", "for trains departing/arriving", "from", "to", "with time constraints verified at", "number of trains requested", "between", "and", "with a tolerance of minutes", "number of trains found", "and found with tolerance")));
        // Used for 10-parameter entries: column 1 takes parameter 4, column 5 ("number of trains
        // requested") takes parameter 7 and column 9 ("number of trains found") takes parameter 5.
        final Map<Integer, Integer> ncnMapping = new HashMap<>(); // mapping tra i parametri
        ncnMapping.put(0,0);
        ncnMapping.put(1,4);
        ncnMapping.put(2,1);
        ncnMapping.put(3,2);
        ncnMapping.put(4,3);
        ncnMapping.put(5,7);
        ncnMapping.put(6,8);
        ncnMapping.put(7,9);
        ncnMapping.put(8,10);
        ncnMapping.put(9,5);
        ncnMapping.put(10,6);
        
        // mapping nel caso senza tolleranza
        final Map<Integer, Integer> ncnMappingNoOpt = new HashMap<>(); // mapping tra i parametri
        // Used for 6-parameter entries: a null marks a column with no parameter, written as "-"
        // ("between", "and", the tolerance and "found with tolerance"), and column 5 reads
        // parameter 6.
        ncnMappingNoOpt.put(0,0);
        ncnMappingNoOpt.put(1,4);
        ncnMappingNoOpt.put(2,1);
        ncnMappingNoOpt.put(3,2);
        ncnMappingNoOpt.put(4,3);
        ncnMappingNoOpt.put(5,6);
        ncnMappingNoOpt.put(6,null);
        ncnMappingNoOpt.put(7,null);
        ncnMappingNoOpt.put(8,null);
        ncnMappingNoOpt.put(9,5);
        ncnMappingNoOpt.put(10,null);
        // WCN
        errorCodesMap.put("WCN", new LinkedList<>()); // warning calls number
        headersMap.put("WCN", new LinkedList<>(Arrays.asList("#Warning on calls number", "for trains departing/arriving", "from", "to", "with time constraints verified at", "number of trains requested", "between", "and", "with a tolerance of minutes", "number of trains found", "and found with tolerance")));
        // NFR
        errorCodesMap.put("NFR", new LinkedList<>()); // no frequency of service
        headersMap.put("NFR", new LinkedList<>(Arrays.asList("#No frequency of service", "for arrivals/departures", "at station", "for trains directed to", "between", "and", "requested spacing was", "with tolerance of", "but trains are too close/far", "as the first train with number", "is operated at", "and the next train with number", "is operated at")));
        // Only the first three columns are permuted: column 1 takes parameter 3, and columns 2 and
        // 3 take parameters 1 and 2.
        final Map<Integer, Integer> nfrMapping = new HashMap<>(); // mapping tra i parametri
        nfrMapping.put(0,0);
        nfrMapping.put(1,3);
        nfrMapping.put(2,1);
        nfrMapping.put(3,2);
        nfrMapping.put(4,4);
        nfrMapping.put(5,5);
        nfrMapping.put(6,6);
        nfrMapping.put(7,7);
        nfrMapping.put(8,8);
        nfrMapping.put(9,9);
        nfrMapping.put(10,10);
        nfrMapping.put(11,11);
        nfrMapping.put(12,12);
        // NSN
        errorCodesMap.put("NSN", new LinkedList<>()); // no service number
        headersMap.put("NSN", new LinkedList<>(Arrays.asList("#No service number", "at station", "for trains directed towards", "this amount of departures was found", "while this amount of departures was requested", "within an interval starting at", "and ending at")));
        // Column 3, "found", shows parameter 4 and column 4, "requested", shows parameter 3; the
        // others keep their position.
        final Map<Integer, Integer> nsnMapping = new HashMap<>(); // mapping tra i parametri
        nsnMapping.put(0,0);
        nsnMapping.put(1,1);
        nsnMapping.put(2,2);
        nsnMapping.put(3,4);
        nsnMapping.put(4,3);
        nsnMapping.put(5,5);
        nsnMapping.put(6,6);
        // NSP
        errorCodesMap.put("NSP", new LinkedList<>()); // no specific train
        headersMap.put("NSP", new LinkedList<>(Arrays.asList("#No specific train", "requested from station", "as mandatory or optional departure station", "to station", "as mandatory or optional arrival station", "with the train counted as additional on specified frequences or included in them", "requested to arrive/depart", "between", "and")));
        // NAT
        errorCodesMap.put("NAT", new LinkedList<>()); // no additional train
        headersMap.put("NAT", new LinkedList<>(Arrays.asList("#No additional train", "requested quantity", "calling at", "to/from", "other station", "checking departures or arrivals", "starting at", "until", "with minutes of tolerance", "reporting calls from/to", "as departures/arrivals", "trains via key station", "plus trains with tolerance", "trains via elsewhere", "trains via elsewhere with tolerance", "timeband start at key", "timeband end at key", "counted trains", "counted trains with tolerance")));
        // NMD
        errorCodesMap.put("NMD", new LinkedList<>()); // no maximum journey time
        headersMap.put("NMD", new LinkedList<>(Arrays.asList("#No maximum journey time", "for trains coming from", "and directed to", "have a requested maximum journey time of", "for a total/percentage", "of trains", "with a total of allowed exceptions of", "that may exceed duration by at most", "but the calculated total/percentage of trains was", "with a total of exceptions", "specifically, train number", "has a non-compliant duration of")));
        // Columns 1 to 4 keep their order; column 6, "allowed exceptions", shows parameter 11 and
        // column 8, "calculated total/percentage", shows parameter 5.
        final Map<Integer, Integer> nmdMapping = new HashMap<>(); // mapping tra i parametri
        nmdMapping.put(0,0);
        nmdMapping.put(1,1);
        nmdMapping.put(2,2);
        nmdMapping.put(3,3);
        nmdMapping.put(4,4);
        nmdMapping.put(5,6);
        nmdMapping.put(6,11);
        nmdMapping.put(7,12);
        nmdMapping.put(8,5);
        nmdMapping.put(9,10);
        nmdMapping.put(10,7);
        nmdMapping.put(11,8);
        
        // inserimento di ogni parametro nella lista relativa
        for (String ec : errorCodes) {
            // String.split drops trailing empty fields, so "NMS;123;" yields only "NMS" and "123"
            // and later fails the two-parameter check.
            String[] ecSplit = ec.split(";");
            // A bare code with no parameters, or a code with no section above, is ignored.
            if (ecSplit.length < 2)
                continue;
            
            if (!errorCodesMap.containsKey(ecSplit[0]))
                continue;
            
            List<String> cList = new LinkedList<>();
            for (int i = 1; i < ecSplit.length; i++) {
                cList.add(ecSplit[i]);
            }
            errorCodesMap.get(ecSplit[0]).add(cList);
        }
        
        // creazione del foglio di calcolo
        
        int r = 0;
        // Widest column count seen among written rows; it limits the fitting at the end.
        int maxCol = 0;
        for (String ecName : errorCodesMap.keySet()) {
            List<List<String>> errors = errorCodesMap.get(ecName);
            // A code with no entries gets neither a header nor a spacing row.
            if (errors.isEmpty())
                continue;
            
            Row row = sheet.createRow(r);
            for (int c = 0; c < headersMap.get(ecName).size(); c++) {
                Cell cell = row.createCell(c);
                cell.setCellValue(headersMap.get(ecName).get(c));
            }
            r++;
            
            for (List<String> line : errors) {
                boolean scritto = true;
                switch (ecName) {
                    case "NMS":
                    case "NRS":
                        // This continue moves to the next entry of the for loop, so a line with
                        // the wrong count writes nothing and leaves r unchanged; the same holds in
                        // the cases below.
                        if (line.size() != 2)
                            continue;
                        
                        row = sheet.createRow(r);
                        for (int c = 0; c < line.size(); c++) {
                            Cell cell = row.createCell(c+1);
                            cell.setCellValue(line.get(c));
                        }
                        maxCol = Math.max(maxCol, 3);
                        break;
                    case "NTL":
                    case "WTL":
                        // Entries need 9 or 8 parameters; an 8-parameter entry gets "-" in the
                        // tolerance column.
                        if (line.size() != 9 && line.size() != 8)
                            continue;
                        
                        row = sheet.createRow(r);
                        for (int c = 0; c < 9; c++) {
                            Cell cell = row.createCell(c+1);                            
                            // Column 7, the tolerance, maps to parameter 4 (target 3). For 8
                            // parameters it becomes -1 and targets above 3 move down one, so
                            // column 8 reads index 7, the last of the 8.
                            int target = ntlMapping.get(c+1) - 1;
                            
                            if (target == 3 && line.size() == 8)
                                target = -1;
                            if (target > 3 && line.size() == 8)
                                target--;
                                
                            if (target == -1)
                                cell.setCellValue("-");
                            else
                                cell.setCellValue(line.get(target));
                            
                        }
                        maxCol = Math.max(maxCol, 10);
                        break;
                    case "NCN":
                    case "WCN":
                        Map<Integer, Integer> mapping;
                        // Entries need exactly 10 or 6 parameters; the count chooses the mapping.
                        if (line.size() == 10) {
                            mapping = ncnMapping;
                        }
                       else if (line.size() == 6) {
                            mapping = ncnMappingNoOpt;
                        }
                        else
                            continue;
                        
                        row = sheet.createRow(r);
                        for (int c = 0; c < 10; c++) {
                            Cell cell = row.createCell(c+1);
                            if (mapping.get(c+1) == null)
                                cell.setCellValue("-");
                            else
                                cell.setCellValue(line.get(mapping.get(c + 1) - 1));
                        }
                        // maxCol grows to 11 or 7 here, depending on the entry size.
                        maxCol = Math.max(maxCol, line.size() + 1);
                        break;
                    case "NFR":
                        if (line.size() != 12)
                            continue;
                        
                        row = sheet.createRow(r);
                        for (int c = 0; c < line.size(); c++) {
                            Cell cell = row.createCell(c+1);
                            cell.setCellValue(line.get(nfrMapping.get(c + 1) - 1));
                        }
                        
                        maxCol = Math.max(maxCol, line.size());
                        break;
                    case "NSN":
                        if (line.size() != 6)
                            continue;
                        
                        row = sheet.createRow(r);
                        for (int c = 0; c < line.size(); c++) {
                            Cell cell = row.createCell(c+1);
                            cell.setCellValue(line.get(nsnMapping.get(c + 1) - 1));
                        }
                        
                        maxCol = Math.max(maxCol, line.size());
                        break;
                    case "NSP":
                        if (line.size() != 8)
                            continue;
                        
                        row = sheet.createRow(r);
                        for (int c = 0; c < line.size(); c++) {
                            Cell cell = row.createCell(c+1);
                            cell.setCellValue(line.get(c));
                        }
                        maxCol = Math.max(maxCol, line.size());
                        break;
                    case "NAT":
                        // Entries with at least 13 parameters are copied in order; any parameters
                        // past the 18th land in columns without a header.
                        if (line.size() < 13)
                            continue;
                        
                        row = sheet.createRow(r);
                        for (int c = 0; c < line.size(); c++) {
                            Cell cell = row.createCell(c+1);
                            cell.setCellValue(line.get(c));
                        }
                        maxCol = Math.max(maxCol, line.size());
                        break;
                    case "NMD":
                        if (line.size() != 12)
                            continue;
                        
                        row = sheet.createRow(r);
                        for (int c = 0; c < line.size(); c++) {
                            Cell cell = row.createCell(c+1);
                            cell.setCellValue(line.get(nmdMapping.get(c + 1) - 1));
                        }
                        maxCol = Math.max(maxCol, line.size());
                        break;
                    default:
                        scritto = false;
                        break;
                }
                
                // Only a written row gets the code in column 0 and advances r.
                if (scritto) {
                    Cell cell = row.createCell(0);
                    cell.setCellValue(ecName);
                    r++;    
                }
            }
            
            // One blank row separates consecutive sections.
            r++;
        }
        
        // adattamento
        for (int c = 0; c < maxCol; c++) {
            // Each column used is fitted to its content, then widened by 20% and rounded up.
            sheet.autoSizeColumn(c);
            sheet.setColumnWidth(c, (int) Math.ceil(sheet.getColumnWidth(c) * 1.2));
        }
        
        sheet.setZoom(80);
    }
}
