/*
 * Turns an Excel line-import workbook into the list of station rows used by the line editor.
 * parsaFile reads the header of the "Points" sheet to fix the column layout and the speed types,
 * reads each data row into a RigaImportMicro while collecting validation messages, and optionally
 * reads per-station names from a "Station names" sheet. parseMicroToMacro then keeps only the rows
 * that name a station and resolves each one against existing localities, managers, location types
 * and edge types. It also checks the exists flags and the kind of the two end stations. Validation
 * messages are gathered and thrown together as one ImportLineeException, and the incoming/outgoing
 * edge flags of each station are kept in a field read through getListCollegamentiMicroStazioni.
 */
package com.cymelia.editorlinee;

import com.cymelia.fondamentali.Pair;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoDiLocalita.TipoDiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

class ImportLineaDaExcel {

	/**
	 * Source of the common data (location types, edge types, managers) and of the existing
	 * infrastructure that the sheet's names are checked against.
	 */
	private InterfacciaOrario io;
	/**
	 * Code type under which every name in the sheet is looked up and every description is
	 * produced.
	 */
	private IDatiTipoCodice tipoCodice;
	/**
	 * One pair per station row, in the same order as the returned rows: whether the edge arriving
	 * at and the edge leaving the station is not FSB. Either value is null when no recognised edge
	 * type is found. It is rebuilt on each parseMicroToMacro run.
	 */
	private List<Pair<Boolean,Boolean>> listCollegamentiMicroStazioni;

	public ImportLineaDaExcel(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		this.io = io;
		this.tipoCodice = tipoCodice;
	}
	
	/**
	 * Scans header cells from the left until the first empty one and reports whether both "Signal
	 * down name" and "Signal up name" appear. An empty cell yields null from getStringValue, so
	 * trim throws and the catch ends the scan, just as a blank string does.
	 */
	private boolean hasSignalNames(XSSFRow row) {
		
		boolean signalDownNameFound = false;
		boolean signalUpNameFound = false;
		
		for (int c=0; c<row.getLastCellNum(); c++) {
			try {
				String str = getStringValue(row.getCell(c));
				if (str.trim().isEmpty()) {
					break;
				} else if (str != null && str.equals("Signal down name")) {
					signalDownNameFound = true;
				} else if (str != null && str.equals("Signal up name")) {
					signalUpNameFound = true;
				}
			} catch (Exception e) {
				break;
			}
		}
		
		return signalDownNameFound && signalUpNameFound;
	}
	
	/**
	 * Unlike hasSignalNames, scans the whole header row without stopping at gaps. It is true only
	 * when both "Info up" and "Info down" are present, so which flag each header sets does not
	 * change the result.
	 */
	private boolean hasInfoColumns(XSSFRow row) {
		
		boolean infoDown = false;
		boolean infoUp = false;
		
		for (int c=0; c<row.getLastCellNum(); c++) {
			String str = getStringValue(row.getCell(c));
			if (str != null && str.equals("Info up")) {
				infoDown = true;
			} else if (str != null && str.equals("Info down")) {
				infoUp = true;
			}
		}
		
		return infoDown && infoUp;
	}
	
	/**
	 * Returns one past the index of the rightmost "Signal up", "Signal up name" or "Info up"
	 * header found before the first empty header cell, or null if none appears. Example: headers
	 * ending with "Signal up" at index 19 give 20; adding signal-name and info headers at 20..23
	 * gives 24.
	 */
	private Integer getNCols(XSSFRow row) {
		
		List<String> allowedLastColumnHeaders = new ArrayList<>();
		allowedLastColumnHeaders.add("Signal up");
		allowedLastColumnHeaders.add("Signal up name");
		allowedLastColumnHeaders.add("Info up");
		
		Integer candidateNRows;
		
		candidateNRows = null;
		for (int c=0; c<row.getLastCellNum(); c++) {
			String str = getStringValue(row.getCell(c));
			if (str == null || str.trim().isEmpty()) {
				break;
			} else if (allowedLastColumnHeaders.contains(str.trim())) {
				candidateNRows = c+1;
			} 
		}
		
		
		return candidateNRows;
	}
	
	/**
	 * Works in three stages, each ending in a throw if it found errors: header layout, data rows
	 * of "Points", then conversion by parseMicroToMacro. A bad data row does not stop parsing, so
	 * one exception can report every bad row at once.
	 */
	List<RigaModello> parsaFile(File inputFile) throws ImportLineeException {
		
		XSSFWorkbook wb;
		
		try {
			// Any failure to open the file reaches the caller only as its message inside
			// ImportLineeException.
			wb = new XSSFWorkbook(inputFile);
		} catch (InvalidFormatException | IOException e) {
			throw new ImportLineeException(e.getMessage());
		}
		
		
		XSSFSheet pointsSheet = wb.getSheet("Points");
		if (pointsSheet == null) {
			// closeAndThrowException always throws, so the code below never sees a null sheet.
			closeAndThrowException(wb, "Sheet named \"Points\" not found");
		}
		
		List<String> errorsList = new ArrayList<>();
		List<RigaImportMicro> listRigheMicro = new ArrayList<>();
		
		XSSFRow row = pointsSheet.getRow(0);
		// Row 0 is the header row; its layout fixes the column positions used for every data row.
		Integer nCols = getNCols(row);
		
		if (nCols == null) {
			closeAndThrowException(wb, "Table does not contain valid headers, "
					+ "please make sure you are using the correct template");
		}
		
		List<String> speedTypes = new ArrayList<>();
		
		int nExtraColumnsAtEnd = 0;
		
		// Info headers are checked first: a sheet with info columns is taken to also carry the two
		// signal-name columns, giving four extra columns, while signal names alone give two.
		if (hasInfoColumns(row)) {
			nExtraColumnsAtEnd = 4;
		} else if (hasSignalNames(row)) {
			nExtraColumnsAtEnd = 2;
		}
		
		// 12 fixed leading columns and 2 signal columns; the rest are down/up speed column pairs
		int nSpeedTypes = (nCols - 14 - nExtraColumnsAtEnd)/2;
		
		for (int c=12; c<12+nSpeedTypes; c++) {

			String cellValue = getStringValue(row.getCell(c));
			
			// Only the down headers are checked. The speed type name is the header minus the
			// five-character " down" suffix, so "Fast down" becomes "Fast", and the up columns are
			// taken to follow in the same order.
			if (!cellValue.endsWith(" down")) {
				errorsList.add("Unexpected value at row 1, cell " + c + ": must be a down speed type!");
			} else {
				speedTypes.add(cellValue.substring(0, cellValue.length()-5));
			}
		}
		
		if (!errorsList.isEmpty()) {
			closeAndThrowException(wb, getErrorsMessage(errorsList));
		}

		// Reads rows only up to the last one with text inside the table width, so empty formatted
		// rows at the end are not treated as data.
		int nRows = getNRows(pointsSheet, nCols);
		
		for (int r=1; r<nRows; r++) {
			
			
			row = pointsSheet.getRow(r);
			// A missing row inside the data range is recorded as an error, and parsing goes on
			// with the next row.
			if (row == null) {
				errorsList.add("Row " + r + " is empty");
				continue;
			}
			
			RigaImportMicro riga = new RigaImportMicro();
			
			String station = getStringValue(row.getCell(0));
			riga.setStation(station);
			
			String stationGroup = getStringValue(row.getCell(1));
			if (stationGroup != null) {
				// A station group must name a known location type and may only appear on a row
				// that also names a station.
				if (io.getDatiComuni().getTipiDiLocalita().getTipoDiLocalitaDaNome(tipoCodice, stationGroup) == null) {
					errorsList.add("Station group " + stationGroup + " at row " + (r+1) + " not found");
				} else if (station == null) {
					errorsList.add("Cannot specify station group outside of a station, error at row " + (r+1));
				}
			}
			riga.setStationGroup(stationGroup);


			// The km point is the only required numeric field; a blank or non-numeric value is an
			// error. Numeric cells are truncated to int.
			Integer kmPoint = getIntegerValue(row.getCell(2));
			if (kmPoint == null) {
				errorsList.add("Unable to parse km point at row " + (r+1));
			} else {
				riga.setKmPoint(kmPoint);
			}

	
			Integer kmPointChange = getIntegerValue(row.getCell(3));
			if (kmPointChange != null) {
				riga.setKmPointChange(kmPointChange);

			}
			
			String edgeType = getStringValue(row.getCell(4));
			// An unknown edge, manager or signal name adds an error and leaves the field unset; a
			// blank cell leaves it null without an error.
			if (edgeType != null && io.getDatiComuni().getTipiDiArco().getTipoDiArcoDaNome(tipoCodice, edgeType) == null) {
				errorsList.add("Edge type " + edgeType + " at row " + (r+1) + " not found");
			} else {
				riga.setEdgeType(edgeType);
			}
			
			String exists = getStringValue(row.getCell(5));
			// Any non-empty text in the exists column, whatever it says, marks the row as
			// existing.
			riga.setExists(exists != null && !exists.isEmpty());
			
			String infrastructureManager = getStringValue(row.getCell(6));
			if (infrastructureManager != null &&
					io.getDatiComuni().getGestori().cercaGestore(tipoCodice, infrastructureManager) == null) {
				errorsList.add("Infrastructure manager " + infrastructureManager + " at row " + (r+1) + " not found");
			} else {
				riga.setInfrastructureManager(infrastructureManager);
			}
			
			Double latitude = getDoubleValue(row.getCell(7));
			if (latitude != null) {
				riga.setLatitude(latitude);
			}
			
			Double longitude = getDoubleValue(row.getCell(8));
			if (longitude != null) {
				riga.setLongitude(longitude);
			}
			
			Double gradientDown = getDoubleValue(row.getCell(9));
			if (gradientDown != null) {
				riga.setGradientDown(gradientDown);
			}
			
			Double curveRadius = getDoubleValue(row.getCell(10));
			if (curveRadius != null) {
				riga.setCurveRadius(curveRadius);
			}
			
			Double tunnelResistance = getDoubleValue(row.getCell(11));
			if (tunnelResistance != null) {
				riga.setTunnelResistance(tunnelResistance);
			}
			
			// c is shared by the blocks below. It walks from the first down speed column through
			// the up speeds, the two signals and any extra columns, so each block relies on the
			// one before having advanced it.
			int c=12;
			Map<String, Integer> downSpeedTypesMap = new HashMap<>();
			for (; c<12+nSpeedTypes; c++) {
				Integer speed = getIntegerValue(row.getCell(c));
				if (speed != null) {
					// Only filled cells enter the map, keyed by the speed type whose down header
					// sits in the same position; an empty map means the row gives no speeds.
					downSpeedTypesMap.put(speedTypes.get(c - 12), speed);
				}
			}
			riga.setMapSpeedTypesDown(downSpeedTypesMap);
			
			Map<String, Integer> upSpeedTypesMap = new HashMap<>();
			for (; c<12+2*nSpeedTypes; c++) {
				Integer speed = getIntegerValue(row.getCell(c));
				if (speed != null) {
					// The up column at offset k after the down columns maps to the k-th speed
					// type. Example: with 3 types, column 16 gives 16 - 12 - 3 = 1, the second
					// type.
					upSpeedTypesMap.put(speedTypes.get(c - 12 - nSpeedTypes), speed);
				}
			}
			riga.setMapSpeedTypesUp(upSpeedTypesMap);
			
			String signalDown = getStringValue(row.getCell(c));
			if (signalDown != null) {
				// Signal names must belong to the allowed set that ImportLineaTemplateCreator
				// provides.
				if (!ImportLineaTemplateCreator.getNomiSegnaliConsentiti().contains(signalDown)) {
					errorsList.add("Unsupported signal down " + signalDown + " found at row " + (r+1));
				} else {
					riga.setSignalDown(signalDown);
				}
			}
			c++;
			
			String signalUp = getStringValue(row.getCell(c));
			if (signalUp != null) {
				if (!ImportLineaTemplateCreator.getNomiSegnaliConsentiti().contains(signalUp)) {
					errorsList.add("Unsupported signal up " + signalUp + " found at row " + (r+1));
				} else {
					riga.setSignalUp(signalUp);
				}
			}
			c++;
			
			// Optional trailing columns are read by position while c stays inside nCols: signal
			// down name, signal up name, info down, info up, in that order.
			if (nCols > c) {
				String signalDownName = getStringValue(row.getCell(c));
				if (signalDownName != null) {
					riga.setSignalDownName(signalDownName);
				}
				c++;
			}
			
			if (nCols > c) {
				String signalUpName = getStringValue(row.getCell(c));
				if (signalUpName != null) {
					riga.setSignalUpName(signalUpName);
				}
				c++;
			}

			if (nCols > c) {
				String infoDown = getStringValue(row.getCell(c));
				if (infoDown != null) {
					riga.setInfoDown(infoDown);
				}
				c++;
			}
			
			if (nCols > c) {
				String infoUp = getStringValue(row.getCell(c));
				if (infoUp != null) {
					riga.setInfoUp(infoUp);
				}
				c++;
			}
			
			listRigheMicro.add(riga);
		}
		
		// Failures while closing are ignored; row errors are reported only after the workbook is
		// closed.
		try {
			wb.close();
		} catch (Exception e) {
		}
		
		if (!errorsList.isEmpty()) {
			throw new ImportLineeException(getErrorsMessage(errorsList));
		}
		
		Map<String, Map<String, String>> nomiStazioni = new HashMap<>();
		// The optional "Station names" sheet maps a station code in column 0 to names keyed by the
		// header of each further column. If the sheet is absent, the map stays empty.
		XSSFSheet stationNamesSheet = wb.getSheet("Station names");
		
		if (stationNamesSheet != null) {
			
			row = stationNamesSheet.getRow(0);
			
			// Here the width comes from this sheet's own header row, not from the Points layout.
			nCols = (int)row.getLastCellNum();
			
			List<String> tipiNomi = new ArrayList<>();
			
			for (int c=1; c<nCols; c++) {

				String tipoNome = getStringValue(row.getCell(c));
				
				if (tipoNome != null && !tipoNome.isEmpty()) {
					tipiNomi.add(tipoNome);
				}
			}
			
			nRows = getNRows(stationNamesSheet, nCols);

			for (int r=1; r<nRows; r++) {
				
				row = stationNamesSheet.getRow(r);
				if (row == null) {
					continue;
				}
				
				String codiceStazione = getStringValue(row.getCell(0));
				// Rows without a code are skipped silently, and a station with no filled name
				// cells is left out of the map.
				if (codiceStazione == null || codiceStazione.isEmpty()) {
					continue;
				}
				Map<String, String> nomiStazione = new HashMap<>();
				
				for (int c=1; c<nCols; c++) {
					String nomeStazione = getStringValue(row.getCell(c));
					if (nomeStazione != null && !nomeStazione.isEmpty()) {
						nomiStazione.put(tipiNomi.get(c-1), nomeStazione);
					}
				}
				
				if (!nomiStazione.isEmpty()) {
					nomiStazioni.put(codiceStazione, nomiStazione);
				}
			}
		} 
		
		// Station names are keyed by the same text as the Points station column, which
		// parseMicroToMacro uses to attach them to each station.
		return parseMicroToMacro(listRigheMicro, nomiStazioni, tipoCodice);
	}
	
	/**
	 * Numeric cells return the raw stored text of the number rather than a formatted value. Empty
	 * text becomes null, so callers need only a null check for blanks.
	 */
	private String getStringValue(XSSFCell cell) {
		
		if (cell == null)
			return null;
		
		String retVal;
		if (cell.getCellTypeEnum() == CellType.NUMERIC) {
			retVal = cell.getRawValue();
		} else {
			retVal = cell.getStringCellValue();
		}
		
		// If string is empty, return null instead
		if (retVal != null && retVal.isEmpty()) {
			retVal = null;
		}
		
		return retVal;
	}
	
	/**
	 * Returns null for a missing or blank cell. A numeric cell is truncated toward zero by the int
	 * cast (12.9 gives 12). If reading it as a number throws, as for a text cell, the text is
	 * parsed as an integer, and text that does not parse gives null.
	 */
	private Integer getIntegerValue(XSSFCell cell) {

		if (cell == null)
			return null;
		
		Integer retVal = null;
		if (cell.getCellTypeEnum() == CellType.BLANK) {
			return null;
		}
		
		try {
			retVal = (int)cell.getNumericCellValue();
		} catch (Exception e) {
			try {
				retVal = Integer.parseInt(cell.getStringCellValue());
			} catch (Exception e1) {
			}
		}
		return retVal;
	}
	
	/**
	 * Uses the same fallback as getIntegerValue but without truncation: text such as "0.5" is
	 * parsed, and anything unparseable gives null.
	 */
	private Double getDoubleValue(XSSFCell cell) {
		

		if (cell == null)
			return null;
		
		if (cell.getCellTypeEnum() == CellType.BLANK) {
			return null;
		}
		
		Double retVal = null;

		try {
			retVal = cell.getNumericCellValue();
		} catch (Exception e) {
			try {
				retVal = Double.parseDouble(cell.getStringCellValue());
			} catch (Exception e1) {
			}
		}
		
		return retVal;
	}
	
	/**
	 * Joins messages with newlines. An empty list gives null, which is why callers check for
	 * emptiness before building a message.
	 */
	private String getErrorsMessage(List<String> errList) {
		String str = null;

		for (String errStr : errList) {
			if (str == null) {
				str = "";
			} else {
				str += "\n";
			}
			str += errStr;
		}
		
		return str;
	}
	
	/**
	 * Releases the workbook before every early exit; this method never returns normally.
	 */
	private void closeAndThrowException(XSSFWorkbook wb, String exceptionMessage) throws ImportLineeException {
		try {
			wb.close();
		} catch (Exception e) {
		}
		throw new ImportLineeException(exceptionMessage);
	}
	
	/**
	 * Only station rows become RigaModello entries; the points between stations supply edge types
	 * and take part in the exists checks. Errors are thrown together at the end, except for fewer
	 * than two stations, which throws at once because later steps index the first and last
	 * station.
	 */
	private List<RigaModello> parseMicroToMacro(
			List<RigaImportMicro> listRigheMicro, 
			Map<String, Map<String, String>> codiciLocalita, 
			IDatiTipoCodice tipoCodice) throws ImportLineeException {
		
		List<String> listErrori = new ArrayList<>();
		
		if (listRigheMicro.isEmpty()) {
			listErrori.add("Empty table");
		}
		
		int stationCount = 0;
		// These indices point into listRigheMicro, which holds only the rows present in the sheet.
		Integer firstStationIndex = null;
		Integer lastStationIndex = null;
		for (int i=0; i<listRigheMicro.size(); i++) {
			
			RigaImportMicro rigaMicro = listRigheMicro.get(i);
			
			if (rigaMicro.getStation() != null) {
				stationCount++;
				if (firstStationIndex == null) {
					firstStationIndex = i;
				}
				lastStationIndex = i;
			}
		}
		
		if (stationCount < 2) {
			listErrori.add("A minimum of two stations must be present");
			throw new ImportLineeException(getErrorsMessage(listErrori));
		}
		
		Map<String, DatiLocalita> mapLocalita = new HashMap<>();
		
		// Existing localities are keyed by their description, so a station is matched to existing
		// infrastructure by its name.
		for (DatiLocalita dl : io.getInfrastruttura().mapLocalita().values()) {
			mapLocalita.put(dl.getDescrizione(tipoCodice), dl);
		}
		
		IDatiTipoDiLocalita haltDefault = null;
		// Defaults for stations without a group: the first HAL type in the ordered list for
		// intermediate stations and the first STA type for the two end stations.
		for (IDatiTipoDiLocalita dtdl : io.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
			if (dtdl.getTipo() == TipoDiLocalita.HAL) {
				haltDefault = dtdl;
				break;
			}
		}
		
		IDatiTipoDiLocalita stationDefault = null;
		for (IDatiTipoDiLocalita dtdl : io.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
			if (dtdl.getTipo() == TipoDiLocalita.STA) {
				stationDefault = dtdl;
				break;
			}
		}
		
		TipoDiLocalita tdl;
		// An end station's kind comes from the existing locality when its name matches one, else
		// from its given group, else STA. An existing end may be a station or a junction; a new
		// one must be a station.
		DatiLocalita datiLocalitaEsistente = mapLocalita.get(listRigheMicro.get(firstStationIndex).getStation());
		if (datiLocalitaEsistente != null) {
			tdl = datiLocalitaEsistente.getTipo().getTipo();
		} else if (listRigheMicro.get(firstStationIndex).getStationGroup() != null) {
			tdl = io.getDatiComuni().getTipiDiLocalita().
					getTipoDiLocalitaDaNome(tipoCodice, listRigheMicro.get(firstStationIndex).getStationGroup()).getTipo();
		} else {
			tdl = TipoDiLocalita.STA;
		}
		
		if (datiLocalitaEsistente != null &&
				tdl != TipoDiLocalita.STA && tdl != TipoDiLocalita.JUN) {
			listErrori.add("The type of the first station along the line is neither station nor junction");
		} else if (datiLocalitaEsistente == null && tdl != TipoDiLocalita.STA) {
			listErrori.add("The first station of the line is new, and it is associated to a station group that is not of type station");
		}
		
		datiLocalitaEsistente = mapLocalita.get(listRigheMicro.get(lastStationIndex).getStation());
		if (datiLocalitaEsistente != null) {
			tdl = datiLocalitaEsistente.getTipo().getTipo();
		} else if (listRigheMicro.get(lastStationIndex).getStationGroup() != null) {
			tdl = io.getDatiComuni().getTipiDiLocalita().
					getTipoDiLocalitaDaNome(tipoCodice, listRigheMicro.get(lastStationIndex).getStationGroup()).getTipo();
		} else {
			tdl = TipoDiLocalita.STA;
		}
		if (datiLocalitaEsistente != null && 
				tdl != TipoDiLocalita.STA && tdl != TipoDiLocalita.JUN) {
			listErrori.add("The type of the last station along the line is neither station nor junction");
		} else if (datiLocalitaEsistente == null && tdl != TipoDiLocalita.STA) {
			listErrori.add("The last station of the line is new, and it is associated to a station group that is not of type station");
		}
		
		List<RigaModello> righeMacro = new ArrayList<>();
		
		int edgeLength = 0;
		Integer lastKmPoint = null;
		
		// The default manager is the first infrastructure manager listed, and the default edge
		// type is the first ordered type whose kind is simple. Each applies when a row supplies
		// none.
		IDatiGestore gestoreDefault = io.getDatiComuni().getGestori().elencaGestoriIM().get(0);
		IDatiTipoDiArco tipoArcoDefault = null;
		for (IDatiTipoDiArco dtda : io.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()) {
			if (dtda.getTipo().isSemplice()) {
				tipoArcoDefault = dtda;
				break;
			}
		}
		
		Integer indiceSecondaStazione = null;
		Integer indicePenultimaStazione = null;
		Integer prevIndex = null;
		// Finds the second and second-to-last station rows. Example: stations at indices 0, 3 and
		// 7 give 3 and 3; with only two stations, at 0 and 5, they are 5 and 0, so the next loop
		// does nothing.
		for (int i=0; i<listRigheMicro.size(); i++) {
			RigaImportMicro rigaMicro = listRigheMicro.get(i);
			if (rigaMicro.getStation() != null) {
				if (prevIndex != null && indiceSecondaStazione == null) {
					indiceSecondaStazione = i;
				}
				indicePenultimaStazione = prevIndex;
				prevIndex = i;
			}
		}
		
		if (indiceSecondaStazione != null && indicePenultimaStazione != null) {
			for (int i=indiceSecondaStazione; i<=indicePenultimaStazione; i++) {
				if (listRigheMicro.get(i).isExists()) {
					// i + 2 turns a list index into the 1-based spreadsheet row number, counting
					// the header, as long as no sheet rows were skipped.
					listErrori.add("Intermediate point at row " +
							(i+2) + " is marked as existing, which is not allowed");
				}
			}
		}
		
		
		// Before the second station, the existing rows must form an unbroken run from the top:
		// once a row is not existing, no later row may be.
		boolean notExists = !listRigheMicro.get(0).isExists();
		for (int i=1; i<indiceSecondaStazione; i++) {
			if (notExists && listRigheMicro.get(i).isExists()) {
				listErrori.add("Row " + (i+2) +
						" is marked as existing, after a row has been marked as not existing");
			} else {
				notExists = !listRigheMicro.get(i).isExists();
			}
		}
		
		// Applies the same rule from the bottom up, back to the penultimate station, so existing
		// rows must form an unbroken run at the end.
		if (indicePenultimaStazione > 0) {
			notExists = !listRigheMicro.get(listRigheMicro.size()-1).isExists();
			for (int i=listRigheMicro.size()-2; i>=indicePenultimaStazione; i--) {
				if (notExists && listRigheMicro.get(i).isExists()) {
					listErrori.add("Row " + (i+2) +
							" is marked as existing, preceding a row has been marked as not existing");
				} else {
					notExists = !listRigheMicro.get(i).isExists();
				}
			}
		}
		
		
		// i tracks the list index of rigaMicro inside the for-each loop, so it can be compared
		// with the first and last station indices.
		listCollegamentiMicroStazioni = new ArrayList<>();
		int i=0;
		
		IDatiTipoDiArco dtdaPrec = null;
		
		for (RigaImportMicro rigaMicro : listRigheMicro) {
			
			if (lastKmPoint != null) {
				// Adds the km distance from the last non-station point, using that point's km
				// change when set. Example: a previous change of 1200 and a km point of 1500 here
				// add 300.
				edgeLength += Math.abs(lastKmPoint - rigaMicro.getKmPoint());
			}
			
			if (rigaMicro.getStation() != null) {
				
				RigaModello rigaModello = new RigaModello();
				rigaModello.descrizioneLocalita = rigaMicro.getStation();
				rigaModello.codiciLocalita = codiciLocalita.get(rigaModello.descrizioneLocalita);
				
				String gestore;
				datiLocalitaEsistente = mapLocalita.get(rigaMicro.getStation());
				
				// Only the first and last stations may match existing localities; intermediate
				// stations must be new.
				if (datiLocalitaEsistente != null && (i != firstStationIndex && i != lastStationIndex)) {
					listErrori.add("Intermediate station " + rigaMicro.getStation() +
							" already exists: not allowed, only stations at extreme line points may be already existing");
				}
				
				// An existing locality keeps its own manager; for a new station the sheet's
				// manager is used, or the default when the cell was blank.
				if (datiLocalitaEsistente != null) {
					gestore = io.getDatiComuni().getGestori().
							getGestoreDaID(datiLocalitaEsistente.idGestore).getDescrizione(tipoCodice);
				} else {
					gestore = rigaMicro.getInfrastructureManager() != null ? 
							rigaMicro.getInfrastructureManager() : gestoreDefault.getDescrizione(tipoCodice);
				}
				rigaModello.gestore = gestore;
				rigaModello.gestoreMem = gestore;
				
				Double latitude = null;
				Double longitude = null;
				
				// An existing locality's coordinates override the sheet's unless both of them are
				// null.
				if (datiLocalitaEsistente != null && 
						(datiLocalitaEsistente.latitudine != null || datiLocalitaEsistente.longitudine != null)) {
					latitude = datiLocalitaEsistente.latitudine;
					longitude = datiLocalitaEsistente.longitudine;
				} else {
					latitude = rigaMicro.getLatitude();
					longitude = rigaMicro.getLongitude();
				}
				rigaModello.latitudine = latitude;
				rigaModello.latitudineMem = latitude;
				rigaModello.longitudine = longitude;
				rigaModello.longitudineMem = longitude;
				
				IDatiTipoDiArco dtda = getTipoDiArcoMacroARigaMicro(listRigheMicro, i, tipoArcoDefault);
				// The last micro row has no following edge, so a station on that row gets no edge
				// type.
				if (i+1 < listRigheMicro.size()) {
					rigaModello.tipoDiArco = rigaModello.tipoDiArcoMem = dtda.getDescrizione(tipoCodice);
				}
				
				// A pair is added for every station row, which keeps listCollegamentiMicroStazioni
				// aligned by index with righeMacro.
				Boolean dtIn = isArcoMicroEntranteDoppio(listRigheMicro, i);
				Boolean dtOut = isArcoMicroUscenteDoppio(listRigheMicro, i);
				listCollegamentiMicroStazioni.add(new Pair<Boolean, Boolean>(dtIn, dtOut));
				
				String strNuovoTipoDiLocalita = rigaMicro.getStationGroup();
				if (strNuovoTipoDiLocalita == null) {
					if (i != firstStationIndex && i != lastStationIndex) {
						strNuovoTipoDiLocalita = haltDefault.getDescrizione(tipoCodice);
					} else {
						strNuovoTipoDiLocalita = stationDefault.getDescrizione(tipoCodice);
					}
				}
				
				// An existing locality's own type takes precedence over the sheet's station group.
				rigaModello.tipoDiLocalitaMem = rigaModello.tipoDiLocalita = 
						datiLocalitaEsistente != null ? datiLocalitaEsistente.getTipo().getDescrizione(tipoCodice) : strNuovoTipoDiLocalita;
				
				IDatiTipoDiLocalita dtdl = io.getDatiComuni().getTipiDiLocalita().
						getTipoDiLocalitaDaNome(tipoCodice, rigaModello.tipoDiLocalitaMem);
				
				if (dtdl == null) {
					listErrori.add("Unknown station group " + rigaModello.tipoDiLocalitaMem +
							" at row " + (i+1));
				} else {
					// At a location that is neither a station nor a junction, the edge type chosen
					// after it must match the one chosen after the previous station.
					if (dtda != null && dtdaPrec != null && dtdl.getTipo() != TipoDiLocalita.STA && dtdl.getTipo() != TipoDiLocalita.JUN) {
						if (!dtda.getTipo().equals(dtdaPrec.getTipo())) {
							listErrori.add("Cannot change edge type at " + rigaModello.descrizioneLocalita + 
									", whose type is neither station nor junction");
						}
					}
				}
				dtdaPrec = dtda;
				
				// The km point and its change are copied as read; the change may be null.
				rigaModello.progressivaMem = rigaModello.progressiva = rigaMicro.getKmPoint();
				rigaModello.nuovaProgressivaMem = rigaModello.nuovaProgressiva = rigaMicro.getKmPointChange();
				
				righeMacro.add(rigaModello);
				
			} else {
				// Only non-station points update lastKmPoint, preferring the km change, so a
				// renumbering at a point is measured from the new value.
				lastKmPoint = rigaMicro.getKmPointChange();
				if (lastKmPoint == null) {
					lastKmPoint = rigaMicro.getKmPoint();
				}
			}

			i++;
		}
		
		if (!listErrori.isEmpty()) {
			throw new ImportLineeException(getErrorsMessage(listErrori));
		}
		
		return righeMacro;
	}

	/**
	 * Null until parseMicroToMacro has run; its entries match the returned RigaModello list by
	 * position.
	 */
	public List<Pair<Boolean, Boolean>> getListCollegamentiMicroStazioni() {
		return listCollegamentiMicroStazioni;
	}
	
	/**
	 * Chooses the edge type for the stretch after a station. Going forward from the station row up
	 * to the next station, the first recognised type with isFSB true wins at once; otherwise the
	 * first recognised non-FSB type is kept. If nothing wins, it looks back from the station row,
	 * stops at the first recognised type and returns it if FSB. Otherwise it falls back to the
	 * kept type, then the default. Example: X (non-FSB) then Y (FSB) after a station gives Y.
	 */
	private IDatiTipoDiArco getTipoDiArcoMacroARigaMicro(
			List<RigaImportMicro> righeMicro, int indexRiga, IDatiTipoDiArco datiArcoDefault) {
		
		IDatiTipoDiArco tipoArcoDouble = null;
		IDatiTipoDiArco dtda;
		String descTipoDiArco;
		
		for (int i=indexRiga; i<righeMicro.size(); i++) {
			
			if (i > indexRiga && righeMicro.get(i).getStation() != null) {
				break;
			}
			
			descTipoDiArco = righeMicro.get(i).getEdgeType();
			if (descTipoDiArco != null) {
				dtda = io.getDatiComuni().getTipiDiArco().getTipoDiArcoDaNome(tipoCodice, descTipoDiArco);
				if (dtda != null) {
					if (dtda.isFSB()) {
						return dtda;
					} else {
						if (tipoArcoDouble == null) {
							tipoArcoDouble = dtda;
						}
					}
				}
			}
		}
		
		for (int i=indexRiga; i>=0; i--) {
			
			descTipoDiArco = righeMicro.get(i).getEdgeType();
			if (descTipoDiArco != null) {
				dtda = io.getDatiComuni().getTipiDiArco().getTipoDiArcoDaNome(tipoCodice, descTipoDiArco);
				if (dtda != null) {
					if (dtda.isFSB()) {
						return dtda;
					} else {
						if (tipoArcoDouble == null) {
							tipoArcoDouble = dtda;
						}
						break;
					}
				}
			}
		}
		
		return tipoArcoDouble != null ? tipoArcoDouble : datiArcoDefault;
	}
	
	/**
	 * Walks back from the row before the station to the nearest row with a recognised edge type
	 * and reports whether that type is not FSB. Unknown names are passed over, and null means no
	 * earlier row has a recognised type.
	 */
	private Boolean isArcoMicroEntranteDoppio(List<RigaImportMicro> righeMicro, int index) {
		
		IDatiTipoDiArco dtda;
		
		for (int i=index-1; i>=0; i--) {
			if (righeMicro.get(i).getEdgeType() == null) {
				continue;
			}
			dtda = io.getDatiComuni().getTipiDiArco().getTipoDiArcoDaNome(tipoCodice, righeMicro.get(i).getEdgeType());
			if (dtda != null) {
				return !dtda.isFSB();
			}
		}
		
		return null;
	}
	
	/**
	 * Works like isArcoMicroEntranteDoppio but starts at the station row itself, so an edge type
	 * set on the station row counts as the outgoing edge.
	 */
	private Boolean isArcoMicroUscenteDoppio(List<RigaImportMicro> righeMicro, int index) {
		
		IDatiTipoDiArco dtda;
		for (int i=index; i>=0; i--) {
			if (righeMicro.get(i).getEdgeType() == null) {
				continue;
			}
			dtda = io.getDatiComuni().getTipiDiArco().getTipoDiArcoDaNome(
					tipoCodice, righeMicro.get(i).getEdgeType());
			if (dtda != null) {
				return !dtda.isFSB();
			}
		}
		
		return null;
	}
	
	// Returns the count of rows up to the last one with a non-blank value in its first nCols cells
	private int getNRows(XSSFSheet sheet, Integer nCols) {
		
		// Cells holding only spaces count as blank. Example: with last row index 40 and data last
		// found on row 30, this returns 31; a sheet with no text returns 0.
		for (int r=sheet.getLastRowNum(); r>=0; r--) {
			
			XSSFRow row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			
			for (int c=0; c<nCols; c++) {
				XSSFCell cell = row.getCell(c);
				if (cell == null) {
					continue;
				}
				String strVal = getStringValue(cell);
				if (strVal != null && !strVal.trim().isEmpty()) {
					return r+1;
				}
			}
		}
		
		return 0;
	}
}
