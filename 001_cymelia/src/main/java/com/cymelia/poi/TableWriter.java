/*
 * Exports Swing table models to CSV, XLS or XLSX files, the two Excel formats through Apache POI.
 * A format works only after its support method has been called; each write method returns without
 * writing when its format is not enabled. launchWriter asks for a target file in a chooser, takes
 * the format from the chosen filter, adds the extension, confirms any overwrite and then
 * dispatches. launchWriterToFile picks the format from the file name alone. In Excel output each
 * model becomes one sheet, HTML-wrapped text is stripped and styled bold or italic, and numbers
 * and dates become typed cells, using style fields cached per sheet.
 */
package com.cymelia.poi;

import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TableWriter {

    /**
     * Dialog texts are looked up by key in this bundle, loaded at construction for the locale in
     * TrenoMain.lingua.
     */
    private ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);

    //XLS
    protected HSSFCellStyle xlsBoldStyle = null;    
    /**
     * Created lazily by getBoldStyle and getItalicStyle and cleared at the start of every sheet,
     * because a POI style belongs to the workbook that created it.
     */
    protected HSSFCellStyle xlsItalicStyle = null;
    
    //XLSX
    protected XSSFCellStyle xlsxBoldStyle = null;    
    protected XSSFCellStyle xlsxItalicStyle = null;
    
    //Stile data del foglio corrente
    private CellStyle dateCellStyleSheet = null;
    
    //Formati supportati
    protected Set<TableWriterExportType> supportedTypes = new HashSet<>();
    
    //<editor-fold defaultstate="collapsed" desc="Costruttori">
    public TableWriter() {
    }    

    /**
     * Enabling a type adds its extension to the chooser filters and lets the matching write method
     * run; calling it twice has no further effect because the types are kept in a set.
     */
    public final void supportCSV() {
        supportedTypes.add(TableWriterExportType.CSV);        
    }
    
    public final void supportXLS() {
        supportedTypes.add(TableWriterExportType.XLS);        
    }
    
    public final void supportXLSX() {
        supportedTypes.add(TableWriterExportType.XLSX);        
    }
    //</editor-fold>
    
    public final void launchWriter(Component parentComponent, Map<String, Object> valoriSalvati, TableModel tm, String title) {
        // The single model and title are wrapped in one-element lists so both overloads share one
        // code path.
        List<TableModel> tms = new ArrayList<>(1);
        tms.add(tm);
        List<String> titles = new ArrayList<>(1);
        titles.add(title);
        launchWriter(parentComponent, valoriSalvati, tms, titles);
    }
        
    public final void launchWriter(Component parentComponent, Map<String, Object> valoriSalvati, List<TableModel> tms, List<String> titles) {
        JFileChooser fileChooser = new JFileChooser();

        try {
            // The last export directory is kept in the caller's map under "DirectoryExport" and
            // must be a File; a value of another type throws ClassCastException, which ends in the
            // failure dialog below.
            if ((valoriSalvati != null) && (valoriSalvati.get("DirectoryExport") != null)) {
                fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectoryExport"));
            }

            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setAcceptAllFileFilterUsed(false);
            
            // The array has exactly one slot per enabled type, filled in the fixed order CSV, XLS,
            // XLSX; with XLS and XLSX enabled it becomes {".xls", ".xlsx"}.
            String[] supportedExtensions = new String[supportedTypes.size()];
            int i = 0;            
            if (supportedTypes.contains(TableWriterExportType.CSV)) {                
                supportedExtensions[i] = ".csv";
                i++;
            }            
            if (supportedTypes.contains(TableWriterExportType.XLS)) {
                supportedExtensions[i] = ".xls";
                i++;
            }
            if (supportedTypes.contains(TableWriterExportType.XLSX)) {
                supportedExtensions[i] = ".xlsx";
                i++;
            }            
            SimpleFilter.configureMultipleFilters(fileChooser, supportedExtensions);

            // Cancelling the dialog returns without writing anything and without remembering the
            // directory.
            if (fileChooser.showDialog(parentComponent, testi.getString("TableWriter.esportaApproveButton")) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            if (valoriSalvati != null) {
                valoriSalvati.put("DirectoryExport", fileChooser.getCurrentDirectory());
            }

            String fn = fileChooser.getSelectedFile().getCanonicalPath();
            
            String chosenFormat = null;
            // ".xlsx" must be tested before ".xls", because any description containing ".xlsx"
            // also contains ".xls".
            if (fileChooser.getFileFilter().getDescription().contains(".csv")) {
                chosenFormat = "csv";
            }                        
            else if (fileChooser.getFileFilter().getDescription().contains(".xlsx")) {
                chosenFormat = "xlsx";
            }
            else if (fileChooser.getFileFilter().getDescription().contains(".xls")) {
                chosenFormat = "xls";
            }            
            //Aggiunge l'estensione del formato scelto se il nome del file non la contiene
            if (chosenFormat != null) {
                // The check ignores case, so "Report.XLSX" is kept as it is, while "report" under
                // the xlsx filter becomes "report.xlsx".
                if (!fn.toLowerCase().endsWith("." + chosenFormat)) {
                    fn += ("." + chosenFormat);
                }
            }

            File f = new File(fn);

            if (f.exists()) {
                int res = TrenoOptionPane.showConfirmDialog(parentComponent, testi.getString("TableWriter.sostituireFileEsistente"), testi.getString("TableWriter.sostituireFileEsistenteTitolo"), 9, 4);
                // Only a result of 11 goes on to write; any other answer leaves the existing file
                // untouched.
                if (res != 11) {
                    return;
                }
            }

            switch (chosenFormat) {                
                case "csv":                    
                    // CSV holds a single table, so only the first model is written and the others
                    // are ignored.
                    writeCsvFile(f, tms.get(0));
                    break;
                case "xls":                    
                    writeXLSFile(f, tms, titles);
                    break;
                case "xlsx":                    
                    writeXLSXFile(f, tms, titles);
                    break;
            }
            
            TrenoOptionPane.showMessageDialog(parentComponent, testi.getString("TableWriter.exportEseguito"), testi.getString("TableWriter.exportEseguitoTitolo"), 3);
        } 
        catch (Exception ex) {
            // Any exception from the steps above, including I/O errors, is shown with its
            // localized message appended to the failure text.
            TrenoOptionPane.showMessageDialog(parentComponent, testi.getString("TableWriter.exportFallito") + ex.getLocalizedMessage(), testi.getString("TableWriter.exportFallitoTitolo"), 2);            
        }
    }
        
    public final void launchWriterToFile(Component parentComponent, File outFile, TableModel tm, String title) {
        List<TableModel> tms = new ArrayList<>(1);
        tms.add(tm);
        List<String> titles = new ArrayList<>(1);
        titles.add(title);
        launchWriterToFile(parentComponent, outFile, tms, titles);
    }
    
    /**
     * The format comes from a case-sensitive suffix of the file name; no chooser, no overwrite
     * confirmation and no success message are shown here.
     */
    public final void launchWriterToFile(Component parentComponent, File outFile, List<TableModel> tms, List<String> titles) {
        try {
            if (outFile.getName().endsWith(".csv")) {
                writeCsvFile(outFile, tms.get(0));
            }    
            else if (outFile.getName().endsWith(".xls")) {
                writeXLSFile(outFile, tms, titles);
            }    
            else if (outFile.getName().endsWith(".xlsx")) {
                writeXLSXFile(outFile, tms, titles);
            }    
            else {
                // A name with none of the three suffixes writes nothing and shows the failure text
                // without a detail message.
                TrenoOptionPane.showMessageDialog(parentComponent, testi.getString("TableWriter.exportFallito"), testi.getString("TableWriter.exportFallitoTitolo"), 2);
            }
        } catch (Exception ex) {                        
            TrenoOptionPane.showMessageDialog(parentComponent, testi.getString("TableWriter.exportFallito") + ex.getLocalizedMessage(), testi.getString("TableWriter.exportFallitoTitolo"), 2);            
        }
    }
    
    public void writeXLSFile(File f, List<TableModel> tms, List<String> titles) throws Exception {
        
        // The sizes are checked before format support, so a mismatch throws even when XLS is not
        // enabled.
        if (tms.size() != titles.size()) {
            throw new IllegalArgumentException("Il numero di table model e titoli deve essere uguale");
        }
        
        if (!supportedTypes.contains(TableWriterExportType.XLS)) {
            return;
        }
                
        HSSFWorkbook wb = new HSSFWorkbook();
        for (int x = 0; x < tms.size(); x++) {
            // Each title names its sheet; POI rejects a repeated sheet name with an
            // IllegalArgumentException, which the launch methods report as a failure.
            HSSFSheet sheet = wb.createSheet(titles.get(x));
            writeExcelTableFile(wb, sheet, tms.get(x));
        }
        
        closeExcelTableFile(wb, f);
    }
    
    public void writeXLSXFile(File f, List<TableModel> tms, List<String> titles) throws Exception {
        
        if (tms.size() != titles.size()) {
            throw new IllegalArgumentException("Il numero di table model e titoli deve essere uguale");
        }
        
        if (!supportedTypes.contains(TableWriterExportType.XLSX)) {
            return;
        }
                
        XSSFWorkbook wb = new XSSFWorkbook();        
        for (int x = 0; x < tms.size(); x++) {
            XSSFSheet sheet = wb.createSheet(titles.get(x));
            writeExcelTableFile(wb, sheet, tms.get(x));
        }
        
        closeExcelTableFile(wb, f);
    }        

    public void writeCsvFile(File f, TableModel tm) throws Exception {
        
        if (!supportedTypes.contains(TableWriterExportType.CSV)) {
            return;
        }
        
        // FileWriter replaces any existing content and encodes with the platform default charset.
        try (BufferedWriter w = new BufferedWriter(new FileWriter(f))) {
            
            //Colonne
            String colNamesRow = "";
            // The header line is written only when at least one column has a non-empty name.
            boolean anyColName = false;
            for (int c = 0; c < tm.getColumnCount(); c++) {
                if (tm.getColumnName(c) != null) {
                    if (!tm.getColumnName(c).equals("")) {
                        anyColName = true;
                    }
                    // Header names go in without HTML stripping, and a null name gives an empty
                    // field; every field ends with ";", so names "A" and "B" give "A;B;".
                    colNamesRow += tm.getColumnName(c);
                }
                colNamesRow += ";";
            }

            if (anyColName) {
                w.write(colNamesRow);
                w.newLine();
            }

            //Righe            
            for (int r = 0; r < tm.getRowCount(); r++) {
                for (int c = 0; c < tm.getColumnCount(); c++) {
                    // A null cell value is written as an empty field.
                    w.write(removeHtmlTags(Objects.toString(tm.getValueAt(r, c), "")) + ";");
                }
                w.newLine();
            }
        }
    }
    
    //<editor-fold defaultstate="collapsed" desc="Helper">    
    protected void writeExcelTableFile(Workbook wb, Sheet sheet, TableModel tm) throws Exception {
        // The cached styles are cleared for each sheet, so every sheet builds its own bold, italic
        // and date styles on first use.
        xlsBoldStyle = null;
        xlsItalicStyle = null;
        xlsxBoldStyle = null;
        xlsxItalicStyle = null;
        dateCellStyleSheet = null;
    
        //Colonne
        boolean anyColName = false;
        // The scan stops at the first non-empty name, since one is enough to need a header row.
        for (int c = 0; c < tm.getColumnCount(); c++) {
            if ((tm.getColumnName(c) != null) && !tm.getColumnName(c).equals("")) {
                anyColName = true;
                break;
            }
        }

        if (anyColName) {
            Row row = sheet.createRow(0);
            for (int c = 0; c < tm.getColumnCount(); c++) {
                Cell cell = row.createCell(c);

                String originalStr = tm.getColumnName(c);
                String formattedStr = removeHtmlTags(tm.getColumnName(c));

                // The lengths differ only when removeHtmlTags stripped something, so only
                // HTML-wrapped text gets a style, chosen from the unstripped string.
                if (formattedStr.length() != originalStr.length()) {
                    CellStyle cellStyle = getCellStyle(wb, originalStr);
                    if (cellStyle != null) {
                        cell.setCellStyle(cellStyle);
                    }
                }                

                cell.setCellValue(formattedStr);
            }
        }        
        
        //Righe
        for (int r = 0; r < tm.getRowCount(); r++) {
            // Data rows move down by one when a header row was written.
            Row row = sheet.createRow(r + (anyColName ? 1 : 0));
                                                            
            //Colonne            
            for (int c = 0; c < tm.getColumnCount(); c++) {
                Cell cell = row.createCell(c);
                
                Object value = tm.getValueAt(r, c);
                
                String originalStr = Objects.toString(value, "");            
                String formattedStr = removeHtmlTags(Objects.toString(value, ""));                
                
                CellStyle cellStyle;         
                if (formattedStr.length() != originalStr.length()) {
                    cellStyle = getCellStyle(wb, originalStr);
                    if (cellStyle != null) {
                        cell.setCellStyle(cellStyle);
                    }
                }                
                else {
                    cellStyle = null;
                }           
                
                //Tipo di dato
                if (Integer.class.isInstance(value) || Double.class.isInstance(value) || Float.class.isInstance(value)) {
                    
                    try {
                        cell.setCellValue(Double.parseDouble(formattedStr));
                    } catch (Exception e) {
                        cell.setCellValue(formattedStr);
                    }
                }
                else if (Date.class.isInstance(value)) {
                    
                    try {
                        // The time of day is cleared and the date style is set, replacing any bold
                        // or italic style applied above.
                        cell.setCellValue(new Date(dateToMidnightMilliseconds((Date) value)));
                        // The date style is created once per sheet and shared by all its date
                        // cells.
                        if (dateCellStyleSheet == null) {
                            dateCellStyleSheet = getDateCellStyle(wb);
                        }
                        cell.setCellStyle(dateCellStyleSheet);
                    } catch (Exception e) {
                        cell.setCellValue(formattedStr);
                    }
                }                
                else {
                    cell.setCellValue(formattedStr);
                }
            }
        }        
    }
    
    private void closeExcelTableFile(Workbook wb, File f) throws Exception {
        
        // The stream is closed by try-with-resources even when writing fails.
        try (FileOutputStream fileOut = new FileOutputStream(f)) {
            wb.write(fileOut);
            fileOut.flush();
        }
    }
    
    protected long dateToMidnightMilliseconds(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(d.getTime());
        // Hour, minute and second are set to zero in the default time zone while year, month and
        // day are kept.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        return cal.getTimeInMillis();
    }
    
    protected CellStyle getCellStyle(Workbook wb, String str) {
        
        // getHtmlTag gives "b", "i", the attribute text of a font tag, or ""; only "b" and "i" map
        // to a style, and everything else gets no style.
        String htmlTag = getHtmlTag(str);
    
        switch (htmlTag) {
            case "b":
                return getBoldStyle(wb);
            case "i":
                return getItalicStyle(wb);
            default:
                return null;
        }    
    }
    
    protected CellStyle getDateCellStyle(Workbook wb) {
        
        CreationHelper createHelper = wb.getCreationHelper();
        CellStyle dateCellStyle = wb.createCellStyle();
        // A new style is created on each call; the caller reuses it for the date cells of a sheet.
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("dd/mm/yyyy"));        
        return dateCellStyle;
    }
    
    protected String removeHtmlTags(String str) {       
        // Text not starting with "<html>" is returned unchanged, whatever tags it contains.
        if (!str.startsWith("<html>")) {
            return str;
        }
                
        //Rimuove tag multipli annidati (es. sia <b> che <i>)
        int startTagLen, endTagLen;
        // Each pass peels the outermost tag pair, assuming tags nest and wrap the whole string:
        // "<html><b>Hi</b></html>" (22 chars) loses 6 chars in front and 7 behind, giving
        // "<b>Hi</b>", then 3 and 4, giving "Hi".
        while (str.contains("<") && str.contains("</") && str.contains(">")) {
            startTagLen = str.indexOf(">") + 1;
            // The closing tag is taken as the opening tag's name length plus 3: for "<b>" the '>'
            // is at 2, giving 4 for "</b>"; a space ends the name, so "<font color=red>" gives 7
            // for "</font>".
            endTagLen = Math.min(str.indexOf(">"), (str.contains(" ") ? str.indexOf(" ") : Integer.MAX_VALUE)) + 2;            
            str = str.substring(startTagLen, str.length() - endTagLen);
        }
        
        return str;
    }    
    
    /**
     * Tags are walked from the outside in: for "<html><i>x</i></html>" the first tag "html" is
     * skipped and "i" is returned.
     */
    protected String getHtmlTag(Object obj) {        
        if (!String.class.isInstance(obj)) {
            return "";
        }
        
        String htmlTag;
        String str = (String) obj;
                
        if (!str.startsWith("<html>")) {
            return "";
        }        
                
        int startLen, startTagLen;
        //Scorre i tag annidati fino al primo tag b, i o font
        while (str.contains("<") && str.contains("</") && str.contains(">")) {
            startLen = str.indexOf(">") + 1;
            startTagLen = Math.min(str.indexOf(">"), (str.contains(" ") ? str.indexOf(" ") : Integer.MAX_VALUE)) + 1;    
            // startTagLen - 1 is the index where the name ends, so this takes the name without '<'
            // and without any attributes.
            htmlTag = str.substring(1, startTagLen - 1);
            if (htmlTag.equals("b") || htmlTag.equals("i")) {
                return htmlTag;
            }
            else if (htmlTag.equals("font")) {
                // The characters after "<font " up to the '>' are returned, so "<font
                // color=red>x</font>" gives "color=red".
                return str.substring(6, startLen - 1);                
            }
            str = str.substring(startLen);
        }
        
        return "";
    }    
    
    protected CellStyle getBoldStyle(Workbook wb) {
    
        // HSSF and XSSF workbooks keep separate cached styles; any other workbook type is cast to
        // XSSFCellStyle.
        if (HSSFWorkbook.class.isInstance(wb)) {
    
            // The style is built once per sheet and then reused, which keeps the workbook from
            // gathering a new style for every bold cell.
            if (xlsBoldStyle != null) {
                return xlsBoldStyle;
            }

            Font boldFont = wb.createFont();
            boldFont.setBold(true);        
            xlsBoldStyle = (HSSFCellStyle) wb.createCellStyle();
            xlsBoldStyle.setFont(boldFont);
            return xlsBoldStyle;    
        }
        else {
            if (xlsxBoldStyle != null) {
                return xlsxBoldStyle;
            }

            Font boldFont = wb.createFont();
            boldFont.setBold(true);        
            xlsxBoldStyle = (XSSFCellStyle) wb.createCellStyle();
            xlsxBoldStyle.setFont(boldFont);
            return xlsxBoldStyle;    
        }
    }    
        
    protected CellStyle getItalicStyle(Workbook wb) {
    
        if (HSSFWorkbook.class.isInstance(wb)) {
            
            // Italic styles are cached the same way, one per sheet and format.
            if (xlsItalicStyle != null) {
                return xlsItalicStyle;
            }

            Font italicFont = wb.createFont();
            italicFont.setItalic(true);        
            xlsItalicStyle = (HSSFCellStyle) wb.createCellStyle();
            xlsItalicStyle.setFont(italicFont);
            return xlsItalicStyle;    
        }
        else {
            if (xlsxItalicStyle != null) {
                return xlsxItalicStyle;
            }

            Font italicFont = wb.createFont();
            italicFont.setItalic(true);        
            xlsxItalicStyle = (XSSFCellStyle) wb.createCellStyle();
            xlsxItalicStyle.setFont(italicFont);
            return xlsxItalicStyle;    
        }
    }        
    //</editor-fold>
}
