package com.cymelia.compliancycheck.Toronto;

import java.io.File;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds per-row time windows for named services from the "Business Day" or "Weekend Day" sheet of
 * an xlsx file.
 */
public class TorontoTimeFileReader {
	private File file;
	
	public TorontoTimeFileReader(File file) {
		this.file = file;
	}
	
	public TorontoTimeData readData(boolean isBusinessDay, boolean isUpExpress) throws Exception {
		XSSFSheet sheet = null;
		Integer rowIndex = null;
		Integer colIndex = null;
		XSSFWorkbook wb = null;
		
		try{
		wb = new XSSFWorkbook(file);
		String sheetName = isBusinessDay ? "Business Day" : "Weekend Day";
		sheet = wb.getSheet(sheetName);
		if(sheet == null){
			throw new Exception("Sheet " + sheetName + " not found");
		}
			
			
			TorontoTimeData data = new TorontoTimeData();

			Integer minTime = null;

			//read line by line
			rowIndex = 2;
			// Data starts at the third row (index 2); the first null row ends reading early and
			// returns what was collected so far.
			while (rowIndex < sheet.getPhysicalNumberOfRows()) {

				Row row = sheet.getRow(rowIndex);
				if (row == null)
					return data;
				
				int startTime = getTimeFromCell(row.getCell(0));
				int endTime = getTimeFromCell(row.getCell(1));

				//workaround to avoid travel through midnight
				if (minTime != null) {
					// Times are seconds after midnight. A row starting before the smallest end
					// seen so far is taken as past midnight and moved a day later, e.g. 00:30
					// after a 23:00 row becomes 1800 + 86400 = 88200.
					if(startTime < minTime){
						startTime += 86400; //24 hours
						endTime += 86400; 
					} else if(endTime < minTime){
						endTime += 86400; 
					}
					minTime = Math.min(minTime, endTime);
				} else
					minTime = endTime;


				//read information
				colIndex = 2;
				// colIndex is set before each cell read so that a failure can be reported with the
				// cell address.
				String[] inboundServicePeriod = row.getCell(colIndex).getStringCellValue().split(","); //inbound service
				colIndex = 3;
				String[] outboundServicePeriod = row.getCell(colIndex).getStringCellValue().split(","); //outbound service
				colIndex = 4;
				String[] inboundServiceHours = row.getCell(colIndex).getStringCellValue().split(","); //inbound service
				colIndex = 5;
				String[] outboundServiceHours = row.getCell(colIndex).getStringCellValue().split(","); //outbound service
				colIndex = 6;
				// Column G is read only when the row has at least seven physical cells and the
				// cell is not blank; only the exact text "UP Express" marks the row.
				boolean isUpExpressLimitation = row.getPhysicalNumberOfCells() >= 7 && row.getCell(colIndex).getCellTypeEnum() != CellType.BLANK && row.getCell(colIndex).getStringCellValue().equals("UP Express");

				//if it's an up express time limitation and we're not considering up express services, do not add the limitation
				if (!isUpExpressLimitation || isUpExpress) {
					//inbound services
					for (int i = 0; i < inboundServicePeriod.length; i++) {
						String tName = inboundServicePeriod[i].trim();
						
						// Every window is widened by one minute at the start (startTime - 60).
						data.addInboundServicePeriod(tName, startTime - 60, endTime);
					}

					//outbound services
					for (int i = 0; i < outboundServicePeriod.length; i++) {
						String tName = outboundServicePeriod[i].trim();
						data.addOutboundServicePeriod(tName, startTime - 60, endTime);
					}
					
					//inbound services
					for (int i = 0; i < inboundServiceHours.length; i++) {
						String tName = inboundServiceHours[i].trim();
						data.addInboundServiceHour(tName, startTime - 60, endTime);
					}

					//outbound services
					for (int i = 0; i < outboundServiceHours.length; i++) {
						String tName = outboundServiceHours[i].trim();
						data.addOutboundServiceHour(tName, startTime - 60, endTime);
					}
					
				}
				rowIndex++;
			}

			return data;
		}catch(IllegalArgumentException iae){
			iae.printStackTrace();
			throw iae;
		}catch(Exception e){
			e.printStackTrace();
			if (sheet != null && rowIndex != null && colIndex != null){
				// Reported as "<sheet> @ <column letter><rowIndex>-<message>". rowIndex is the
				// zero-based row index, so it is one below the row number Excel shows.
				throw new Exception(sheet.getSheetName() + " @ " + TorontoRequirementsFileReader.getIthLetter(colIndex) + rowIndex + "-" + e.getMessage());
			}
			throw e;
		} finally {
			if (wb != null)
				wb.getPackage().revert();
		}

	}
	
	/**
	 * Reads the time from a standard format or as a time string with format (hh:mm)
	 * @param cell
	 * @return seconds after midnight
	 * @throws IllegalArgumentException
	 */
	static Integer getTimeFromCell(Cell cell) throws IllegalArgumentException{
		// Numeric cells hold a fraction of a day, e.g. 0.5 * 86400 = 43200 (12:00). The fraction
		// is rounded to the nearest second.
		if (cell.getCellTypeEnum() == CellType.NUMERIC)
			return (int) Math.round(cell.getNumericCellValue()*60*60*24);
		
		String timeStr = cell.getStringCellValue();
		// A blank string gives null, and unboxing it into the int in readData throws
		// NullPointerException.
		if (timeStr.trim().isEmpty())
			return null;
		String[] timeArr = timeStr.split(":");
		if (timeArr.length != 2)
			throw new IllegalArgumentException("Invalid time string " + timeStr);
		try {
			// "7:45" gives 7*3600 + 45*60 = 27900. Hours above 23 are not rejected.
			return Integer.parseInt(timeArr[0])*60*60 + Integer.parseInt(timeArr[1])*60;
		}catch(Exception nfe)
		{
			throw new IllegalArgumentException("Invalid time string " + timeStr);
		}
	}

}
