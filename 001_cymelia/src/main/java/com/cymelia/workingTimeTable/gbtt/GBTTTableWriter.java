/*
 * Writes a timetable held in a Swing TableModel into an Excel sheet, for either the xls (HSSF) or
 * xlsx (XSSF) workbook type. writeExcelTableFile walks the model row by row, optionally behind a
 * merged title row, and picks borders, alignment and an alternating background for each cell. Cell
 * text may carry simple HTML; getHtmlTags and getCellStyle turn the b, i and font color tags into
 * font settings. Arrow strings are shown as single Wingdings glyphs. Styles are cached in
 * cellStyles, built through getStyle, and notes and print settings are added after the table.
 */
package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.main.TrenoMain;
import com.cymelia.poi.TableWriter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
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
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The constructor needs the program's text bundle and a matching version, so build it only where
 * TrenoMain's language and version are set.
 */
public class GBTTTableWriter extends TableWriter {

	private boolean isFirstTrainNumber;
	private String headingTitle;
	private int nHeaders;
	/**
	 * Cache of created styles, keyed by the description string built in getCellStyle; equal
	 * requests share one CellStyle object.
	 */
	private Map<String, CellStyle> cellStyles;
	/**
	 * Holds table model row indexes, not sheet rows, after each of which a thin bottom border
	 * closes a corridor.
	 */
	private List<Integer> righeFineCorridoi;
	private List<String> note;
	private ResourceBundle testi;
	private String timeFormat;

	/**
	 * 
	 * @param headingTitle Titolo dell'header (se null non ci si fa caso)
	 * @param nHeaders     Numero di righe di header.
	 * @param righeCorridoi   righe in cui fa terminare e partire i treni nel
	 *                     corridoio
	 */
	public GBTTTableWriter(String headingTitle, int nHeaders, boolean isFirstTrainNumber, List<Integer> righeCorridoi,
			List<String> note, String timeFormat) {
		// The first parameter may be null, in which case no title row is written and every sheet
		// row maps directly to a model row.
		this.headingTitle = headingTitle;
		this.isFirstTrainNumber = isFirstTrainNumber;
		this.nHeaders = nHeaders;
		this.cellStyles = new HashMap<String, CellStyle>();
		this.note = note;
		this.timeFormat = timeFormat;
		try {
			// If the bundle is missing or its VersioneProgramma text differs from
			// TrenoMain.versioneProgramma, the whole JVM exits here.
			testi = ResourceBundle.getBundle("com.cymelia.workingTimeTable.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		// Corridor rows are shifted onto model indexes past the headers: with nHeaders 4, corridor
		// row 3 becomes model row 6.
		righeFineCorridoi = new LinkedList<Integer>();
		for (Integer n : righeCorridoi)
			righeFineCorridoi.add(n.intValue() + nHeaders - 1);
		supportXLSX();
	}

	@Override
	protected void writeExcelTableFile(Workbook wb, Sheet sheet, TableModel tm) throws Exception {
		// Clears the inherited bold and italic styles so none are carried over from an earlier
		// workbook.
		xlsBoldStyle = xlsItalicStyle = null;
		xlsxBoldStyle = xlsxItalicStyle = null;

		Color header_color = null, row_even_color, row_odd_color;

		if (XSSFWorkbook.class.isInstance(wb)) {
			header_color = new XSSFColor(new java.awt.Color(236, 244, 250));
			row_even_color = new XSSFColor(new java.awt.Color(234, 234, 234));
			row_odd_color = new XSSFColor(new java.awt.Color(255, 248, 229));
		} else {
			HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
			// The casts keep the same bit pattern: (byte)(236 - 256) is -20, which the palette
			// reads as unsigned 236; findColor looks for an exact palette match.
			header_color = palette.findColor((byte) (236 - 256), (byte) (244 - 256), (byte) (250 - 256));
			row_even_color = palette.findColor((byte) (234 - 256), (byte) (234 - 256), (byte) (234 - 256));
			row_odd_color = palette.findColor((byte) (255 - 256), (byte) (248 - 256), (byte) (229 - 256));
		}

		// Sheet row r shows model row r - nHeadingTitles, so every later index test adds or
		// subtracts this offset.
		int nHeadingTitles = headingTitle == null ? 0 : 1; // Indica quante righe contengono i titoli (0 o 1)
		for (int r = 0; r < tm.getRowCount() + nHeadingTitles; r++) {
			Row row = sheet.createRow(r);
			if (r == 0 && nHeadingTitles == 1) {
				// Title row, merged across all columns
				for (int c = 0; c < tm.getColumnCount(); c++) {
					Cell cell = row.createCell(c);
					cell.setCellStyle(getCellStyle(wb, "", false, false, (short) 10, true, HorizontalAlignment.LEFT,
							VerticalAlignment.TOP, c == 0 ? BorderStyle.MEDIUM : BorderStyle.NONE, BorderStyle.MEDIUM,
							c == tm.getColumnCount() - 1 ? BorderStyle.MEDIUM : BorderStyle.NONE, BorderStyle.MEDIUM,
							header_color, false));
					cell.setCellValue(c == 0 ? headingTitle : "");
				}
				sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, tm.getColumnCount() - 1));
			} else {
				// Row height is in twentieths of a point, so 205 gives 10.25 pt rows.
				short rh = 205;
				// When the first header row carries train numbers, it gets a wrapping row style
				// and keeps its default height instead of the fixed 205.
				if (r == nHeadingTitles && isFirstTrainNumber) {
					CellStyle style = wb.createCellStyle();
					style.setWrapText(true);
					style.setAlignment(HorizontalAlignment.LEFT);
					style.setVerticalAlignment(VerticalAlignment.BOTTOM);
					row.setRowStyle(style);
				} else
					row.setHeight(rh);
				for (int c = 0; c < tm.getColumnCount(); c++) {
					// Widths are set once, while the first header row is written; in 1/256
					// character units, 550 is about two characters and 1800 about seven. Column 0
					// is sized after the loop.
					if (r == nHeadingTitles && c != 0) {
						if (c == 1)
							sheet.setColumnWidth(c, 550);
						else
							sheet.setColumnWidth(c, 1800);
					}
					// Default cells have dotted sides and no top or bottom; the tests below
					// thicken the edges of header, data and corridor blocks.
					BorderStyle border_none = BorderStyle.NONE, border_thin = BorderStyle.THIN,
							border_medium = BorderStyle.MEDIUM, border_dots = BorderStyle.DOTTED,
							borderLeft = border_dots, borderTop = border_none, borderRight = border_dots,
							borderBottom = border_none;

					// Thin bottom on the last header row, the last model row and each corridor end
					// row.
					if (r == nHeaders - 1 + nHeadingTitles || r == tm.getRowCount() - 1 + nHeadingTitles
							|| righeFineCorridoi.contains(r - nHeadingTitles))
						borderBottom = border_thin;
					if (r == nHeadingTitles || r == nHeaders + nHeadingTitles)
						borderTop = border_thin;
					// Columns 0 and 1 have no border between them, so they read as one block
					// framed by thin lines, and column 2 opens the time columns with a thin left
					// edge.
					if (c == 0) {
						borderLeft = border_thin;
						borderRight = border_none;
					}
					if (c == 1) {
						borderLeft = border_none;
						borderRight = border_thin;
					}
					if (c == 2) {
						borderLeft = border_thin;
					}
					if (c == tm.getColumnCount() - 1)
						borderRight = border_thin;
					short fontSize = 8;
					boolean isBold = false;
					HorizontalAlignment halignment = HorizontalAlignment.LEFT;
					if (c >= 2) {
						halignment = HorizontalAlignment.CENTER;
					}
					VerticalAlignment valignment = VerticalAlignment.CENTER;
					// Model rows 2 and 3 are aligned to the top; the first header row's time
					// columns are aligned to the bottom.
					if (r == 2 + nHeadingTitles || r == 3 + nHeadingTitles)
						valignment = VerticalAlignment.TOP;
					else if (r == nHeadingTitles && c >= 2) {
						valignment = VerticalAlignment.BOTTOM;
					}

					Cell cell = row.createCell(c);
					Object value = tm.getValueAt(r - nHeadingTitles, c);

					if (value == null)
						value = "";
					String originalStr = "" + value, formattedStr = removeHtmlTags(value.toString());
					String arrow = getArrowValue(originalStr);
					if (arrow != null)
						formattedStr = arrow;

					// Indented names in the first column get an arrow in place of the leading spaces
					if (c == 0 && formattedStr.startsWith("    ")) {
						// Scans to the last of the leading spaces and keeps one of them: "    Foo"
						// stops at index 3 and becomes "→ Foo".
						int startIndex;
						for (startIndex = 0; formattedStr.charAt(startIndex + 1) == ' '; startIndex++)
							;
						formattedStr = '→' + formattedStr.substring(startIndex, formattedStr.length());
					}

					Object rowColor = header_color;
					// Header rows keep the header colour; data rows alternate, with the first data
					// row getting the even colour.
					if (r - nHeadingTitles >= nHeaders) {
						if ((r - nHeaders - nHeadingTitles) % 2 == 0)
							rowColor = row_even_color;
						else
							rowColor = row_odd_color;
					}

					// Train-number header cells are drawn rotated by the diagonal flag and centred
					// vertically.
					if (isFirstTrainNumber && r == nHeadingTitles && c >= 2) {
						valignment = VerticalAlignment.CENTER;
					}

					// A length change means HTML tags were removed or an arrow substituted; for
					// numeric values this is the only place a style is applied.
					if (formattedStr.length() != originalStr.length()) {
						cell.setCellStyle(getCellStyle(wb, originalStr,
								r == nHeadingTitles && c >= 2 && isFirstTrainNumber, false, fontSize, isBold, halignment,
								valignment, borderLeft, borderTop, borderRight, borderBottom, (Color) rowColor, false));
					}

					// Numeric model values are written as numbers when their text parses,
					// otherwise as text.
					if (Integer.class.isInstance(value) || Double.class.isInstance(value)
							|| Float.class.isInstance(value)) {
						try {
							cell.setCellValue(Double.parseDouble(formattedStr));
						} catch (Exception e) {
							cell.setCellValue(formattedStr);
						}
					} else {
						cell.setCellStyle(getCellStyle(wb, originalStr,
								r == nHeadingTitles && c >= 2 && isFirstTrainNumber, false, fontSize, isBold, halignment,
								valignment, borderLeft, borderTop, borderRight, borderBottom, (Color) rowColor, false));
						cell.setCellValue(formattedStr);
					}
				}
			}
		}

		// Column 0 is fitted to its content, then widened by 5%: a width of 4000 becomes 4200.
		sheet.autoSizeColumn(0);
		sheet.setColumnWidth(0, (int) Math.ceil(sheet.getColumnWidth(0) * 1.05));

		if (!note.isEmpty()) {
			// With a title, the table ends at sheet row getRowCount(), so the notes heading
			// follows directly; without one, a blank row separates them. For 10 model rows the
			// heading is row 11 in both cases.
			Row row = sheet.createRow(tm.getRowCount() + 1);
			short rh = 205;
			row.setHeight(rh);
			CellStyle style = getCellStyle(wb, "", false, false, (short) 8, true, HorizontalAlignment.LEFT,
					VerticalAlignment.CENTER, BorderStyle.NONE, BorderStyle.NONE, BorderStyle.NONE, BorderStyle.NONE,
					null, false);
			// This style object is the cached one, so these settings also apply to any other cell
			// sharing the same key.
			style.setWrapText(true);
			style.setAlignment(HorizontalAlignment.LEFT);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			Cell cell = row.createCell(0);
			cell.setCellValue(testi.getString("GBTT.notesPanelTitle"));
			cell.setCellStyle(style);
			style = getCellStyle(wb, "", false, false, (short) 8, false, HorizontalAlignment.LEFT,
					VerticalAlignment.CENTER, BorderStyle.NONE, BorderStyle.NONE, BorderStyle.NONE, BorderStyle.NONE,
					null, false);

			for (int r = 0; r < note.size(); r++) {
				row = sheet.createRow(tm.getRowCount() + r + 2);
				row.setHeight(rh);
				cell = row.createCell(0);
				cell.setCellValue(note.get(r));
				cell.setCellStyle(style);
			}
		}

		PrintSetup ps = sheet.getPrintSetup();

		ps.setLandscape(true);

		// Repeats the title and header rows on each printed page: 4 headers plus a title gives
		// "1:5".
		sheet.setRepeatingRows(CellRangeAddress.valueOf("1:" + (nHeaders + nHeadingTitles)));
		sheet.setRepeatingColumns(CellRangeAddress.valueOf("A:B"));
		sheet.getFooter().setCenter("Page &P of &N");

		// Set the page margins
		sheet.setMargin(Sheet.TopMargin, 0.75);
		sheet.setMargin(Sheet.BottomMargin, 0.75);
		sheet.setMargin(Sheet.RightMargin, 0.236);
		sheet.setMargin(Sheet.LeftMargin, 0.236);
	}

	/**
	 * Builds a number format from timeFormat, quoting any non-digit tail of a value that starts
	 * with a digit: "12:30a" gives timeFormat followed by "a" in quotes. An empty value becomes
	 * "0" and gets no tail.
	 */
	private short getCellFormat(Workbook wb, String formattedStr) {
		DataFormat format = wb.createDataFormat();
		if (formattedStr.isEmpty()) {
			formattedStr = "0";
		}

		String trailingText = "";
		if (!formattedStr.isEmpty() && Character.isDigit(formattedStr.charAt(0))) {
			for (int index = formattedStr.length() - 1; index >= 0
					&& !Character.isDigit(formattedStr.charAt(index)); index--) {
				trailingText = formattedStr.charAt(index) + trailingText;
			}
		}

		String formatToDefine = timeFormat + (trailingText.isEmpty() ? "" : "\"" + trailingText + "\"");
		return format.getFormat(formatToDefine);
	}

	private CellStyle getCellStyle(Workbook wb, String originalStr, boolean diagonal, boolean isDate, short fontSize,
			boolean bold, HorizontalAlignment halignment, VerticalAlignment valignment, BorderStyle borderLeft,
			BorderStyle borderTop, BorderStyle borderRight, BorderStyle borderBottom, Color backgroundColor,
			boolean wrapText) {
		// Only b, i and font tags are returned; the font tag's color parameter, stripped of
		// quotes, becomes the font colour.
		List<HtmlTag> htmlTags = getHtmlTags(originalStr);
		String fontName = getArrowValue(originalStr) != null ? "Wingdings" : "Segoe UI";
		CellStyle cs = null;
		String foregroundColor = "";
		boolean isBold = false, isItalic = false;
		for (HtmlTag ht : htmlTags) {
			switch (ht.tagName) {
			case "b":
				isBold = true;
				break;
			case "i":
				isItalic = true;
				break;
			case "font":
				if (ht.tagParam.startsWith("color="))
					foregroundColor = ht.tagParam.substring(6).replaceAll("\"", "");
				break;
			}
		}

		// The key joins every input that affects the result, including workbook type, so equal
		// requests reuse one style and keep the workbook's style count small.
		String styleDesc = (XSSFWorkbook.class.isInstance(wb) ? "xlsx," : "xls,") + fontName + ","
				+ (diagonal ? "diagonal" : "horizontal") + "," + (isDate ? "date," : "norm,")
				+ (isBold || bold ? "b," : ",") + (isItalic ? "i," : ",") + fontSize + "," + borderLeft + borderTop
				+ borderRight + borderBottom + "," + halignment + "," + valignment + "," + backgroundColor + ","
				+ foregroundColor + "," + (wrapText ? "wrap" : "nowrap");

		// On a cache miss a new style is built and then filled in below.
		if (cellStyles.containsKey(styleDesc))
			return cellStyles.get(styleDesc);
		else
			cs = getStyle(wb, fontSize, diagonal, bold || isBold, isItalic, fontName, foregroundColor);
		if (cs == null)
			return null;
		if (isDate) {
			CreationHelper createHelper = wb.getCreationHelper();
			// The date format is used only when isDate is true.
			cs.setDataFormat(createHelper.createDataFormat().getFormat("dd/mm/yyyy"));
		}

		cs.setBorderLeft(borderLeft);
		cs.setBorderTop(borderTop);
		cs.setBorderRight(borderRight);
		cs.setBorderBottom(borderBottom);
		cs.setAlignment(halignment);
		cs.setVerticalAlignment(valignment);

		if (wrapText)
			cs.setWrapText(true);

		// If the colour is of the other workbook type or not found in the palette, the caught
		// exception leaves the cell without a fill.
		if (backgroundColor != null) {
			if (HSSFWorkbook.class.isInstance(wb)) {
				try {
					HSSFColor color = (HSSFColor) backgroundColor;
					cs.setFillForegroundColor(color.getIndex());
					cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				} catch (Exception e) {
				}
			} else {
				try {
					XSSFColor color = (XSSFColor) backgroundColor;
					((XSSFCellStyle) cs).setFillForegroundColor(color);
					cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				} catch (Exception e) {
				}
			}
		}

		cellStyles.put(styleDesc, cs);
		return cs;
	}

	/**
	 * Matches on the tag-free text, so a styled arrow string still maps to a single glyph.
	 */
	private String getArrowValue(String originalString) {
		String value = removeHtmlTags(originalString);

		// Arrow glyphs in the Wingdings font
		if (value.equals("----->")) {
			char c = 'ð';
			return c + "";
		} else if (value.equals("<-----")) {
			char c = 'ï';
			return c + "";
		} else
			return null;
	}

	/**
	 * Prepara lo stile per una cella
	 */
	protected CellStyle getStyle(Workbook wb, short fontSize, boolean diagonal, boolean isBold, boolean isItalic,
			String fontName, String foregroundColor) {
		if (HSSFWorkbook.class.isInstance(wb)) {
			Font font = wb.createFont();
			font.setFontHeightInPoints(fontSize);
			font.setBold(isBold);
			font.setItalic(isItalic);
			font.setFontName(fontName);
			// Only seven-character values such as "#FF0000" are decoded. HSSF fonts take the
			// nearest palette colour, while XSSF fonts keep the exact RGB.
			if (foregroundColor.length() == 7) {
				java.awt.Color javaColor = java.awt.Color.decode(foregroundColor);
				HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
				HSSFColor paletteColor = palette.findSimilarColor((byte) javaColor.getRed(), (byte) javaColor.getGreen(),
						(byte) javaColor.getBlue());
				font.setColor(paletteColor.getIndex());
			}

			HSSFCellStyle xlsNormalStyle = (HSSFCellStyle) wb.createCellStyle();
			xlsNormalStyle.setFont(font);

			// Diagonal text is rotated by 45 degrees.
			if (diagonal)
				xlsNormalStyle.setRotation((short) 45);
			else
				xlsNormalStyle.setRotation((short) 0);

			return xlsNormalStyle;
		} else {
			Font font = wb.createFont();
			font.setBold(isBold);
			font.setItalic(isItalic);
			font.setFontHeightInPoints(fontSize);
			font.setFontName(fontName);
			if (foregroundColor.length() == 7) {
				java.awt.Color javaColor = java.awt.Color.decode(foregroundColor);
				XSSFColor col = new XSSFColor(javaColor);
				((XSSFFont) font).setColor(col);
			}

			XSSFCellStyle xlsxNormalStyle = (XSSFCellStyle) wb.createCellStyle();
			xlsxNormalStyle.setFont(font);
			if (diagonal)
				xlsxNormalStyle.setRotation((short) 45);
			else
				xlsxNormalStyle.setRotation((short) 0);
			return xlsxNormalStyle;
		}
	}

	protected List<HtmlTag> getHtmlTags(Object obj) {
		List<HtmlTag> tags = new LinkedList<HtmlTag>();

		if (!String.class.isInstance(obj))
			return tags;
		String str = (String) obj;
		// Only strings that start with "<html>" are parsed; anything else yields an empty list.
		if (!str.startsWith("<html>"))
			return tags;
		str = str.substring(6, str.length());

		// Parsing stops at the first closing tag. For "<b><font color=\"#FF0000\">12</font></b>"
		// it returns b with no parameter, then font with parameter color="#FF0000".
		while (str.contains("<") && str.contains("</") && str.contains(">") && !str.startsWith("</")) {
			// The tag name ends at the first '>' or space, whichever comes first.
			int startTagLen = Math.min(str.indexOf(">"), str.contains(" ") ? str.indexOf(" ") : Integer.MAX_VALUE) + 1;
			String htmlTag = str.substring(1, startTagLen - 1);
			String htmlParam = "";
			if (str.indexOf(" ") < str.indexOf(">")) {
				int startParam = str.indexOf(" ") + 1, endParam = str.indexOf(">");
				htmlParam = str.substring(startParam, endParam);
			}

			if (htmlTag.equals("b") || htmlTag.equals("i") || htmlTag.equals("font")) {
				tags.add(new HtmlTag(htmlTag, htmlParam));
			}

			// Skips the current '<' so that the next indexOf finds the following tag.
			str = str.substring(1);
			str = str.substring(str.indexOf("<")); // Portiamo la stringa all'inizio del tag
		}
		return tags;
	}

}
