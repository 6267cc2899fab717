/*
 * Loads passenger capacity level requirements from an Excel workbook and turns them into per-line
 * LivelloPasseggeri checks. readData scans every sheet whose name contains the phase identifier
 * and finds its Year row. It then walks the rows below, tracking the current line and service
 * hour, and stores one level per station, year column and matching time set in the nested
 * mapRequirements. The query methods only see what readData stored, so it must run first; before
 * that they return empty results.
 */
package com.cymelia.compliancycheck.Toronto;

import com.google.common.base.Preconditions;
import com.cymelia.compliancycheck.LivelloPasseggeri;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

 class PassengerCapacityLevelRequirements {
	/**
	 * Nesting is year, then line name, then time set, then the station levels stored under it;
	 * addData creates the inner levels lazily.
	 */
	private Map<Integer, Map<String, Map<TorontoTimeSet, List<StationPassengerCapacityLevel>>>> mapRequirements = new HashMap<>();
	private TorontoTimeData timeData;
	private String phaseIdentifier;
	/**
	 * When null, every year column is loaded; otherwise only the column whose year equals it.
	 */
	private Integer yearToLoad;
	private Map<IDatiLocalita, PassengerCapacityLevelStationType> mapStationTypes;
	private InterfacciaOrario io;
	private IDatiTipoCodice tipoCodice;
	private ParserLog log;
	private Map<String, String> serviceHourMatchingsMap;

	PassengerCapacityLevelRequirements(TorontoTimeData timeData, String phaseIdentifier, Integer yearToLoad,
			Map<IDatiLocalita, PassengerCapacityLevelStationType> mapStationTypes, InterfacciaOrario io,
			IDatiTipoCodice tipoCodice, ParserLog log) {
		serviceHourMatchingsMap = getServiceHourMatchingsMap();
		this.timeData = timeData;
		this.phaseIdentifier = phaseIdentifier;
		this.yearToLoad = yearToLoad;
		this.mapStationTypes = mapStationTypes;
		this.io = io;
		this.tipoCodice = tipoCodice;
		this.log = log;
	}

	// Maps service hour names used in the requirements file to the names used in the time data
	private Map<String, String> getServiceHourMatchingsMap() {
		Map<String, String> shMap = new HashMap<>();
		shMap.put("Other Off-Peak Hour", "PCL Off Peak Hour");
		return shMap;
	}

	void readData(File file) throws Exception {
		XSSFSheet sheet = null;
		try {
			XSSFWorkbook wb = new XSSFWorkbook(file);
			for (int sheetIndex = 0; sheetIndex < wb.getNumberOfSheets(); sheetIndex++) {
				sheet = wb.getSheetAt(sheetIndex);
				// The sheet name is lower-cased before the check, so any capital letter in
				// phaseIdentifier prevents a match.
				if (sheet.getSheetName().toLowerCase().contains(phaseIdentifier)) {
					Map<Integer, Integer> mapYears = new TreeMap<>();
					Integer yearsRow = null;
					// Finds the first row whose column C text is Year; year values are then read
					// from column D rightwards.
					for (int r = 0; r < sheet.getPhysicalNumberOfRows(); r++) {
						Row row = sheet.getRow(r);
						if (row != null && row.getCell(2) != null && row.getCell(2).getCellTypeEnum() == CellType.STRING
								&& row.getCell(2).getStringCellValue().trim().equals("Year")) {
							yearsRow = r;
							for (int c = 3; c < row.getLastCellNum(); c++) {
								// A blank or non-numeric cell throws here and ends the year scan,
								// so years must be contiguous; e.g. D=2025, E=2030, F empty keeps
								// columns 3 and 4 when yearToLoad is null.
								try {
									int year = (int) row.getCell(c).getNumericCellValue();
									if (yearToLoad == null || yearToLoad == year) {
										mapYears.put(c, year);
									}
								} catch (Exception e) {
									break;
								}
							}
							break;
						}
					}
					// A sheet with no Year row or no wanted year is logged and skipped rather than
					// failing the whole load.
					if (yearsRow == null || mapYears.isEmpty()) {
						log.addEvent("Unable to find years row in sheet " + sheet.getSheetName()
								+ ". Please ensure that \"Year\" is specified in column C, and year values start in column D.");
						continue;
					}
					String currentLineName = null;
					List<TorontoTimeSet> currentTimeSetsList = new ArrayList<>();
					// isPendingServiceHourName means the next named column C row is a service
					// hour, not a station; isLastServiceHourNameInvalid stops an unknown name from
					// being retried, and only a Total row clears it.
					boolean isPendingServiceHourName = false;
					boolean isLastServiceHourNameInvalid = false;
					for (int r = yearsRow + 1; r <= sheet.getLastRowNum(); r++) {
						Row row = sheet.getRow(r);
						if (row == null) {
							continue;
						}
						// A non-empty column B starts a new line block; the row holding the line
						// name carries no station data.
						Cell lineNameCell = row.getCell(1);
						if (lineNameCell != null && lineNameCell.getCellTypeEnum() == CellType.STRING
								&& !lineNameCell.getStringCellValue().trim().isEmpty()) {
							currentLineName = lineNameCell.getStringCellValue().trim();
							isPendingServiceHourName = true;
							continue;
						}
						Cell nameCell = row.getCell(2);
						if (nameCell != null && nameCell.getCellTypeEnum() == CellType.STRING
								&& !nameCell.getStringCellValue().trim().isEmpty()) {
							// A Total row closes a service-hour block, so the next named row is
							// read as the next service hour.
							if (nameCell.getStringCellValue().trim().equals("Total")) {
								isPendingServiceHourName = true;
								isLastServiceHourNameInvalid = false;
								continue;
							}
							// While the last service hour name is invalid, the following rows fall
							// through to the station branch with an empty time-set list, so their
							// stations are looked up but no levels are stored.
							if (isPendingServiceHourName && !isLastServiceHourNameInvalid) {
								currentTimeSetsList.clear();
								// The raw, untrimmed text is used for the lookup, after renaming
								// through serviceHourMatchingsMap.
								String shName = nameCell.getStringCellValue();
								if (serviceHourMatchingsMap.containsKey(shName)) {
									shName = serviceHourMatchingsMap.get(shName);
								}
								// A name can exist in both directions; then both time sets are
								// kept, and every station level below is stored once for each.
								TorontoTimeSet ttsIn = timeData.getInboundServiceHourByName(shName);
								TorontoTimeSet ttsOut = timeData.getOutboundServiceHourByName(shName);
								if (ttsIn != null) {
									currentTimeSetsList.add(ttsIn);
								}
								if (ttsOut != null) {
									currentTimeSetsList.add(ttsOut);
								}
								if (currentTimeSetsList.isEmpty()) {
									log.addEvent("Unable to find service hour named " + nameCell.getStringCellValue()
											+ " from cell C" + (r + 1) + " in sheet " + sheet.getSheetName()
											+ ". Corresponding requirements will not be verified.");
									isLastServiceHourNameInvalid = true;
									continue;
								}
								isPendingServiceHourName = false;
								continue;
							}
							String stationName = nameCell.getStringCellValue().trim();
							// Station names are trimmed and resolved through the infrastructure
							// name map for tipoCodice; an unknown name skips the row.
							Integer idLoc = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(stationName);
							if (idLoc == null) {
								log.addEvent("Unrecognised station name " + stationName + " from cell C" + (r + 1)
										+ " in sheet " + sheet.getSheetName()
										+ ". Requirements from this row will not be verified.");
								continue;
							}
							IDatiLocalita dl = io.getInfrastruttura().mapLocalita().get(idLoc);
							// mapYears is a TreeMap, so year columns are visited left to right.
							for (int c : mapYears.keySet()) {
								int year = mapYears.get(c);
								Cell levelCell = row.getCell(c);
								if (levelCell != null) {
									switch (levelCell.getCellTypeEnum()) {
										case NUMERIC:
											// Levels are rounded to the nearest whole number, e.g.
											// 2.5 becomes 3 and 2.4 becomes 2.
											int level = (int) Math.round(levelCell.getNumericCellValue());
											addData(mapRequirements, year, currentLineName, currentTimeSetsList, dl,
													level);
											break;
										case STRING:
											// "[ ]" marks a cell with no requirement
											if (levelCell.getStringCellValue().trim().equals("[ ]")) {
												break;
											}
											log.addEvent("Invalid passenger capacity level value found in cell "
													+ TorontoRequirementsFileReader.getIthLetter(c) + (r + 1) + " in sheet "
													+ sheet.getSheetName());
											break;
										// An empty cell means no requirement and is not logged.
										case BLANK:
											break;
										default:
											log.addEvent("Invalid passenger capacity level value found in cell "
													+ TorontoRequirementsFileReader.getIthLetter(c) + (r + 1) + " in sheet "
													+ sheet.getSheetName());
											break;
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including an error opening the workbook, is printed and then rethrown
			// to the caller.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Adds one StationPassengerCapacityLevel per time set, creating missing year, line and
	 * time-set entries first. A null line name, as for station rows before any column B line name,
	 * fails the Preconditions check with a NullPointerException. An empty time-set collection
	 * still creates the year and line entries but stores no levels.
	 */
	private void addData(
			Map<Integer, Map<String, Map<TorontoTimeSet, List<StationPassengerCapacityLevel>>>> mapRequirements,
			int year, String lineName, Collection<TorontoTimeSet> timeSetsCollection, IDatiLocalita station, int level) {
		Preconditions.checkNotNull(lineName, "Not recognised line name");
		if (!mapRequirements.containsKey(year)) {
			mapRequirements.put(year, new HashMap<>());
		}
		if (!mapRequirements.get(year).containsKey(lineName)) {
			mapRequirements.get(year).put(lineName, new HashMap<>());
		}
		for (TorontoTimeSet tts : timeSetsCollection) {
			if (!mapRequirements.get(year).get(lineName).containsKey(tts)) {
				mapRequirements.get(year).get(lineName).put(tts, new ArrayList<>());
			}
			mapRequirements.get(year).get(lineName).get(tts).add(new StationPassengerCapacityLevel(year, station, tts, level));
			System.out.println("Stored: year=" + year + ", line=" + lineName + ", serviceHour=" + tts.getName() + ", station="
					+ station.getDescrizione(tipoCodice) + ", level=" + level);
		}
	}

	/**
	 * Builds one LivelloPasseggeri per stored station level, for every year, every time set of the
	 * requested direction and every time period in that set. The level name joins year, line and
	 * period bounds, e.g. year 2030, line L and period 7 to 9 give 2030_L_7_9. Stations without a
	 * sitting/standing type are logged and left out, and STANDING sets the standing flag. Result
	 * order follows HashMap iteration, so it is not sorted by year.
	 */
	public List<LivelloPasseggeri> getRequisitiPasseggeriLinea(String nomeLinea, boolean inbound) {
		List<LivelloPasseggeri> lpList = new ArrayList<>();
		boolean found = false;
		for (int year : mapRequirements.keySet()) {
			for (String lineName : mapRequirements.get(year).keySet()) {
				if (lineName == null) {
					log.addEvent("Null line name");
				}
				if (lineName != null && lineName.equals(nomeLinea)) {
					found = true;
					for (TorontoTimeSet tts : mapRequirements.get(year).get(lineName).keySet()) {
						if (tts.isInbound() == inbound) {
							for (TorontoTimePeriod ttp : tts.getListaOre()) {
								String levelName = year + "_" + lineName + "_" + ttp.getInizio() + "_" + ttp.getFine();
								for (StationPassengerCapacityLevel pcl : mapRequirements.get(year).get(lineName)
										.get(tts)) {
									if (!mapStationTypes.containsKey(pcl.getStation())) {
										log.addEvent("Missing sitting/standing categorization for station "
												+ pcl.getStation().getDescrizione(tipoCodice));
										continue;
									}
									lpList.add(new LivelloPasseggeri(pcl.getStation().getDescrizione(tipoCodice), levelName,
											ttp.getInizio(), ttp.getFine(), pcl.getPassengers(),
											mapStationTypes.get(pcl.getStation()) == PassengerCapacityLevelStationType.STANDING,
											inbound));
								}
							}
						}
					}
				}
			}
		}
		// The not-found event is logged only when some requirements were loaded, so an empty
		// requirements set stays silent.
		if (!found && !mapRequirements.isEmpty()) {
			log.addEvent("Line " + nomeLinea + " not found in passenger level requirements");
		}
		return lpList;
	}

	/**
	 * Returns the line names stored for a year as the inner map's live key set, or an empty set
	 * when the year has none.
	 */
	public Collection<String> getNomiLineePerAnno(int year) {
		if (!mapRequirements.containsKey(year)) {
			return Collections.EMPTY_SET;
		}
		return mapRequirements.get(year).keySet();
	}

	/**
	 * Collects the stations with any stored level for the line, across all years and time sets;
	 * the set drops repeats.
	 */
	public Set<IDatiLocalita> getLineStations(String lineName) {
		Set<IDatiLocalita> stationIds = new HashSet<>();
		for (int year : mapRequirements.keySet()) {
			if (!mapRequirements.get(year).containsKey(lineName)) {
				continue;
			}
			for (TorontoTimeSet tts : mapRequirements.get(year).get(lineName).keySet()) {
				for (StationPassengerCapacityLevel cLevel : mapRequirements.get(year).get(lineName).get(tts)) {
					stationIds.add(cLevel.getStation());
				}
			}
		}
		return stationIds;
	}
}
