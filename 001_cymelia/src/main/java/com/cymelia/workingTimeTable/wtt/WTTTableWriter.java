/*
 * Writes a timetable table model to an Excel sheet through Apache POI, in either xls or xlsx
 * format. The sheet can start with an optional merged title row, followed by a fixed layout of
 * styled header rows. A bottom border closes each corridor's block of rows. The page is set up for
 * landscape printing, with the first and last station in the page header. The constructor turns
 * per-corridor row counts into the model row index that ends each block, and writeExcelTableFile
 * builds every cell, taking font size, bold, alignment and borders from its row and column.
 * getCellStyle caches one CellStyle per distinct combination of these so that cells share styles,
 * and the tag reported by getHtmlTag can select bold or italic.
 */
package com.cymelia.workingTimeTable.wtt;

import com.cymelia.poi.TableWriter;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class WTTTableWriter extends TableWriter {

	private String headingTitle;
	private String firstStation;
	private String lastStation;
	private Map<String, CellStyle> cellStyles;
	private List<Integer> righeFineCorridoi;
	
	public WTTTableWriter(String headingTitle, String firstStation, String lastStation, int nHeaders, List<Integer> righeCorridoi) {
		super();
		this.headingTitle = headingTitle;
		this.firstStation = firstStation;
		this.lastStation = lastStation;
		this.cellStyles = new HashMap<String, CellStyle>();
		this.righeFineCorridoi = new LinkedList<Integer>();
		// Turns row counts into cumulative end indexes after the header rows. With nHeaders 5 and
		// counts [3, 2], last starts at 4 and then becomes 7 and 9, so model rows 7 and 9 end the
		// two blocks.
		int last = nHeaders - 1;
		for(Integer n : righeCorridoi) {
			last += n;
			this.righeFineCorridoi.add(last);
		}
		super.supportXLSX();
	}
	
	@Override
	protected void writeExcelTableFile(Workbook wb, Sheet sheet, TableModel tm) throws Exception {

		// A CellStyle belongs to one workbook, so styles left over from an earlier export are
		// dropped before this workbook is filled.
		xlsBoldStyle = null;
		xlsItalicStyle = null;
		xlsxBoldStyle = null;
		xlsxItalicStyle = null;
		cellStyles.clear();
		
		// With a title, model row r goes to sheet row r+1, and nHeadingTitles is that offset in
		// every row test below.
		int nHeadingTitles = headingTitle == null ? 0 : 1;
		
		for(int r = 0; r < tm.getRowCount() + nHeadingTitles; r++) {
			Row row = sheet.createRow(r);
			if( r == 0 && nHeadingTitles == 1 ) {
				for(int c = 0; c < tm.getColumnCount(); c++) {
					Cell cell = row.createCell(c);
					// Title cells use bold size 10 with top and bottom borders, plus a left border
					// on the first cell and a right border on the last, and are then merged across
					// all columns.
					cell.setCellStyle(getCellStyle(wb, "", false, (short)10, true, HorizontalAlignment.LEFT, VerticalAlignment.TOP, c == 0, true, c == tm.getColumnCount()-1, true));
					cell.setCellValue(c == 0 ? headingTitle : "");
				}
				sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, tm.getColumnCount()-1));
			} else {
				// Heights are in twentieths of a point: 168 is 8.4 pt, and model rows 2 and 3 get
				// 353, which is 17.65 pt.
				short rh = 168;
				if(r == 2+nHeadingTitles || r == 3+nHeadingTitles) rh = 353;
				row.setHeight(rh);
				for(int c = 0; c < tm.getColumnCount(); c++) {
					// parametri base
					if( r == nHeadingTitles && c != 0 ) {
						if( c == 1 ) {
							sheet.setColumnWidth(c, 1353);
						} else {
							sheet.setColumnWidth(c, 2121);
						}
					}
					boolean borderLeft = false;
					boolean borderTop = false;
					boolean borderRight = false;
					boolean borderBottom = false;
					if(c != 1) borderLeft = true;
					// Bottom borders close model rows 0, 1, 3 and 4, the last row, and each
					// corridor block end. For example, with a title, sheet row 8 is model row 7.
					if(r == nHeadingTitles || r == 1+nHeadingTitles || r == 3+nHeadingTitles || r == 4+nHeadingTitles || r == tm.getRowCount()-1+nHeadingTitles || righeFineCorridoi.contains(r-nHeadingTitles)) borderBottom = true;
					if(r == nHeadingTitles) borderTop = true;
					// Columns from 1 on always get a right border, and column 0 gets one only from
					// model row 5 on. Column 1 never gets a left border.
					if(r >= 5+nHeadingTitles || c >= 1) borderRight = true;
					short fontSize = 6;
					// Model rows 2 and 3 use size 5 and rows 0 and 4 are bold, in every column
					// except column 0.
					if((r == 2+nHeadingTitles || r == 3+nHeadingTitles) && c > 0) fontSize = 5;
					boolean isBold = false;
					if((r == nHeadingTitles || r == 4+nHeadingTitles) && c > 0) isBold = true;
					HorizontalAlignment halignment = HorizontalAlignment.LEFT;
					if(c >= 2) halignment = HorizontalAlignment.CENTER;
					VerticalAlignment valignment = VerticalAlignment.CENTER;
					if(r == 2+nHeadingTitles || r == 3+nHeadingTitles) valignment = VerticalAlignment.TOP;
					Cell cell = row.createCell(c);
					Object value = tm.getValueAt(r-nHeadingTitles, c);
					// The model must return non-null for every cell, because toString is called
					// without a check.
					String originalStr = value.toString();
					String formattedStr = removeHtmlTags(value.toString());
					CellStyle cellStyle = null;
					// A length change marks text with markup, which gets a style here. Only
					// numbers keep it, since the date and text branches set their own style.
					// Numbers without markup get no style at all.
					if(formattedStr.length() != originalStr.length()) {
						cellStyle = getCellStyle(wb, originalStr, false, fontSize, isBold, halignment, valignment, borderLeft, borderTop, borderRight, borderBottom);
						if(cellStyle != null) cell.setCellStyle(cellStyle);
					}
					
					if(Integer.class.isInstance(value) || Double.class.isInstance(value) || Float.class.isInstance(value)) {
						try {
							// The number is parsed from the text after removeHtmlTags, and if
							// parsing fails that text is written as a string instead.
							cell.setCellValue(Double.parseDouble(formattedStr));
						} catch(Exception e) {
							cell.setCellValue(formattedStr);
						}
					} else if(Date.class.isInstance(value)) {
						try {
							cell.setCellValue(new Date(dateToMidnightMilliseconds((Date)value)));
							// Dates get a style with the dd/mm/yyyy format, and on any failure the
							// text is written instead.
							CellStyle dateCellStyle = getCellStyle(wb, "", true, fontSize, isBold, halignment, valignment, borderLeft, borderTop, borderRight, borderBottom);
							cell.setCellStyle(dateCellStyle);
						} catch(Exception e) {
							cell.setCellValue(formattedStr);
						}
					} else {
						cellStyle = getCellStyle(wb, originalStr, false, fontSize, isBold, halignment, valignment, borderLeft, borderTop, borderRight, borderBottom);
						cell.setCellStyle(cellStyle);
						cell.setCellValue(formattedStr);
					}
				}
			}
		}

		// Column 0 is fitted to its content once every row exists and then widened by 20%, so a
		// width of 2560 becomes 3072.
		sheet.autoSizeColumn(0);
		sheet.setColumnWidth(0, (int)Math.ceil(sheet.getColumnWidth(0)*1.2));
		
		PrintSetup ps = sheet.getPrintSetup();
		ps.setLandscape(true);
		sheet.getHeader().setCenter(firstStation + " - " + lastStation);
		// Sheet rows 1 to nHeadingTitles+1 ("1:2" with a title, "1:1" without) and columns A and B
		// repeat on every printed page. &P and &N are Excel's page number and page count codes.
		sheet.setRepeatingRows(CellRangeAddress.valueOf("1:" + (nHeadingTitles+1)));
		sheet.setRepeatingColumns(CellRangeAddress.valueOf("A:B"));
		sheet.getFooter().setCenter("Page &P of &N");
		// POI margins are in inches.
		sheet.setMargin(Sheet.TopMargin, 0.75);
		sheet.setMargin(Sheet.BottomMargin, 0.75);
		sheet.setMargin(Sheet.RightMargin, 0.236);
		sheet.setMargin(Sheet.LeftMargin, 0.236);


	}
	
	private CellStyle getCellStyle(Workbook wb, String originalStr, boolean isDate, short fontSize, boolean bold, HorizontalAlignment halignment, VerticalAlignment valignment, boolean borderLeft, boolean borderTop, boolean borderRight, boolean borderBottom) {
		String htmlTag = getHtmlTag(originalStr);
		// The key holds every attribute that affects the style, so equal keys can share one style.
		// Example: a bold xlsx text cell of size 6 with left and bottom borders, and no tag from
		// getHtmlTag, gets the key "xlsx,norm,b,,6,1001,LEFT,CENTER".
		String styleDesc = (HSSFWorkbook.class.isInstance(wb) ? "xls," : "xlsx,") + (isDate ? "date," : "norm,") + (htmlTag.equals("b") || bold ? "b," : ",") + (htmlTag.equals("i") ? "i," : ",") + fontSize + "," + (borderLeft ? "1" : "0") + (borderTop ? "1" : "0") + (borderRight ? "1" : "0") + (borderBottom ? "1" : "0") + "," + halignment + "," + valignment;

		if(cellStyles.containsKey(styleDesc)) return cellStyles.get(styleDesc);
		
		CellStyle cs = null;
		switch(htmlTag) {
			case "b":
				cs = getBoldStyle(wb, fontSize);
				break;
			case "i": 
				cs = getItalicStyle(wb, fontSize);
				break;
			default:
				cs = bold ? getBoldStyle(wb, fontSize) : getNormalStyle(wb, fontSize);
		}
		// A null base style is returned without being cached.
		if(cs == null) return null;
		if(isDate) {
			CreationHelper createHelper = wb.getCreationHelper();
			cs.setDataFormat(createHelper.createDataFormat().getFormat("dd/mm/yyyy"));
		}
		if(borderLeft) cs.setBorderLeft(BorderStyle.THIN);
		if(borderTop) cs.setBorderTop(BorderStyle.THIN);
		if(borderRight) cs.setBorderRight(BorderStyle.THIN);
		if(borderBottom) cs.setBorderBottom(BorderStyle.THIN);
		cs.setAlignment(halignment);
		cs.setVerticalAlignment(valignment);
		// Every style wraps text, so long values grow within the fixed column widths.
		cs.setWrapText(true);
		cellStyles.put(styleDesc, cs);
		
		return cs;
	}
	
	/**
	 * Each call creates a new font and style and stores the style in the inherited xls or xlsx
	 * bold field. Only getCellStyle's cache keeps the number of styles low.
	 */
	protected CellStyle getBoldStyle(Workbook wb, short fontSize) {
		if(HSSFWorkbook.class.isInstance(wb)) {
			Font boldFont = wb.createFont();
			boldFont.setBold(true);
			boldFont.setFontHeightInPoints(fontSize);
			xlsBoldStyle = (HSSFCellStyle)wb.createCellStyle();
			xlsBoldStyle.setFont(boldFont);
			return xlsBoldStyle;
		} else {
			Font boldFont = wb.createFont();
			boldFont.setBold(true);
			boldFont.setFontHeightInPoints(fontSize);
			xlsxBoldStyle = (XSSFCellStyle)wb.createCellStyle();
			xlsxBoldStyle.setFont(boldFont);
			return xlsxBoldStyle;
		}
	}
	
	/**
	 * Like getBoldStyle, but the font is italic and the style goes into the inherited italic
	 * field.
	 */
	protected CellStyle getItalicStyle(Workbook wb, short fontSize) {
		if(HSSFWorkbook.class.isInstance(wb)) {
			Font italicFont = wb.createFont();
			italicFont.setItalic(true);
			italicFont.setFontHeightInPoints(fontSize);
			xlsItalicStyle = (HSSFCellStyle)wb.createCellStyle();
			xlsItalicStyle.setFont(italicFont);
			return xlsItalicStyle;
		} else {
			Font italicFont = wb.createFont();
			italicFont.setItalic(true);
			italicFont.setFontHeightInPoints(fontSize);
			xlsxItalicStyle = (XSSFCellStyle)wb.createCellStyle();
			xlsxItalicStyle.setFont(italicFont);
			return xlsxItalicStyle;
		}
	}
	
	/**
	 * Unlike the bold and italic helpers, this stores the new style in no inherited field.
	 */
	protected CellStyle getNormalStyle(Workbook wb, short fontSize) {
		if(HSSFWorkbook.class.isInstance(wb)) {
			Font font = wb.createFont();
			font.setFontHeightInPoints(fontSize);
			font.setBold(false);
			font.setItalic(false);
			HSSFCellStyle xlsNormalStyle = (HSSFCellStyle)wb.createCellStyle();
			xlsNormalStyle.setFont(font);
			return xlsNormalStyle;
		} else {
			Font font = wb.createFont();
			font.setBold(false);
			font.setItalic(false);
			font.setFontHeightInPoints(fontSize);
			XSSFCellStyle xlsxNormalStyle = (XSSFCellStyle)wb.createCellStyle();
			xlsxNormalStyle.setFont(font);
			return xlsxNormalStyle;
		}
	}
}
