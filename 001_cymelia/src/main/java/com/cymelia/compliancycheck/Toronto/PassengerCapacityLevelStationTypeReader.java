/*
 * Reads which stations are sitting and which are standing from the first sheet of an Excel
 * workbook. Station cells are matched exactly against the descriptions of all infrastructure
 * locations under tipoCodice. Each recognised station gets SITTING for code SI or STANDING for ST.
 * PassengerCapacityLevelRequirements uses a map of this type to set its standing flag.
 */
package com.cymelia.compliancycheck.Toronto;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PassengerCapacityLevelStationTypeReader {

	static Map<IDatiLocalita, PassengerCapacityLevelStationType> readData(File file, IDatiTipoCodice tipoCodice,
			InterfacciaOrario io) throws Exception {
		Map<IDatiLocalita, PassengerCapacityLevelStationType> mapStations = new HashMap<>();
		ParserLog log = new ParserLog();
		// Collectors.toMap throws IllegalStateException if two locations share a description, so
		// descriptions must be unique.
		Map<String, IDatiLocalita> mapNomiLocalita = io.getInfrastruttura().mapLocalita().values().stream()
				.collect(Collectors.toMap(t -> t.getDescrizione(tipoCodice), Function.identity()));
		XSSFWorkbook wb = new XSSFWorkbook(file);
		XSSFSheet sheet = wb.getSheetAt(0);
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			// Each row holds pairs of columns: station name, then "SI" (sitting) or "ST" (standing)
			if (row != null && row.getLastCellNum() >= 2) {
				// The pair count is lastCellNum / 2, so an odd trailing column is ignored; e.g.
				// lastCellNum 5 reads pairs A-B and C-D and skips E.
				for (int lineIndex = 0; lineIndex < row.getLastCellNum() / 2; lineIndex++) {
					Cell stationCell = row.getCell(lineIndex * 2);
					Cell typeCell = row.getCell(lineIndex * 2 + 1);
					if (stationCell != null && stationCell.getCellTypeEnum() == CellType.STRING && typeCell != null
							&& typeCell.getCellTypeEnum() == CellType.STRING) {
						// Any code other than SI or ST leaves this null, and the pair is skipped
						// without a log entry.
						Boolean isSitting = null;
						switch (typeCell.getStringCellValue().trim()) {
							case "SI" :
								isSitting = true;
								break;
							case "ST" :
								isSitting = false;
								break;
						}
						if (isSitting != null) {
							if (!mapNomiLocalita.containsKey(stationCell.getStringCellValue())) {
								log.addEvent("Unknown station name " + stationCell.getStringCellValue()
										+ ", sitting/standing station data not imported for this station");
							} else {
								// A station listed more than once keeps the type from the last
								// pair read.
								mapStations.put(mapNomiLocalita.get(stationCell.getStringCellValue()), isSitting
										? PassengerCapacityLevelStationType.SITTING : PassengerCapacityLevelStationType.STANDING);
							}
						}
					}
				}
			}
		}
		return mapStations;
	}
}
