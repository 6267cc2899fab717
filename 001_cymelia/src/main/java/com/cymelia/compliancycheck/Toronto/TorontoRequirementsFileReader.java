/*
 * Reads an Excel requirements workbook and turns it into per-line inbound and outbound requirement
 * objects, all tied to the Union station location. readData visits the sheets in workbook order. A
 * "Frequencies" sheet fills a trains-per-hour lookup. When isRegularTrains is false,
 * "inbound…"/"outbound…" sheets give stop counts per station and service period. Otherwise "FR"
 * sheets give stop counts and spacing through createServiceRequirements, and "MD" sheets give
 * maximum durations through createDurationRequirements, reusing what an earlier FR sheet of the
 * same line stored. Sheet order matters, stations shared between lines are dropped at the end, and
 * the getters expose the two resulting maps.
 */
package com.cymelia.compliancycheck.Toronto;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.compliancycheck.DurataMassima;
import com.cymelia.compliancycheck.FrequenzaServizio;
import com.cymelia.compliancycheck.NumeroFermate;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.ArrayList;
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

/**
 * Every map starts empty in the constructor and only readData fills it, so the getters are
 * meaningful only after readData has returned normally.
 */
public class TorontoRequirementsFileReader {
	
	/**
	 * The .xlsx workbook opened by readData.
	 */
	private File file;
	/**
	 * Resolves service period names, separately for inbound and outbound, into time sets; used for
	 * sheet headers, period names and exception names.
	 */
	private TorontoTimeData timeData;
	/**
	 * Matched as a substring of the lower-cased row 0 header of FR and MD sheets, so only its
	 * lower-case form can match; non-matching columns are ignored.
	 */
	private String phaseIdentifier;
	/**
	 * False selects the inbound/outbound/ms sheet layout, true selects the FR/MD layout; the
	 * Frequencies sheet is read either way.
	 */
	private boolean isRegularTrains;
	/**
	 * Its infrastructure maps station names (for the code type id of tipoCodice) to location ids,
	 * and ids to DatiLocalita.
	 */
	private InterfacciaOrario io;
	private IDatiTipoCodice tipoCodice;
	/**
	 * The fixed other end of every requirement: the destination for inbound ones, the origin for
	 * outbound ones.
	 */
	private IDatiLocalita datiUnionStation;
	private int giornata;
	/**
	 * Decides which FR columns with a days restriction survive: "business" columns when true,
	 * "weekend" columns when false.
	 */
	private boolean isCheckBusinessDay;
	/**
	 * Hour at which the day starts; duration windows cover 86400 seconds from oraInizioGiornata *
	 * 3600.
	 */
	private int oraInizioGiornata;
	private ParserLog log;
	
	/**
	 * Keyed by line name; a line is stored only when isRequisitiDefiniti reports it has
	 * requirements.
	 */
	private Map<String, TorontoLineRequirements> mapInboundRequirements;
	private Map<String, TorontoLineRequirements> mapOutboundRequirements;
	
	/**
	 * Trains per hour mapped to the value passed as FrequenzaServizio spacing; a TreeMap so
	 * lastKey gives the largest rate.
	 */
	private TreeMap<Float, Float> mapJourneyFrequencies;
	
	/**
	 * Formats second-of-day values for the console trace lines.
	 */
	private MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");
	
	public TorontoRequirementsFileReader(File file, TorontoTimeData timeData, String phaseIdentifier,
			boolean isRegularTrains, InterfacciaOrario io, IDatiTipoCodice tipoCodice, IDatiLocalita datiUnionStation,
			int giornata, boolean isCheckBusinessDay, int oraInizioGiornata, ParserLog log) {
		this.file = file;
		this.timeData = timeData;
		this.phaseIdentifier = phaseIdentifier;
		this.isRegularTrains = isRegularTrains;
		this.io = io;
		this.tipoCodice = tipoCodice;
		this.datiUnionStation = datiUnionStation;
		this.giornata = giornata;
		this.isCheckBusinessDay = isCheckBusinessDay;
		this.oraInizioGiornata = oraInizioGiornata;
		this.log = log;
		
		mapInboundRequirements = new HashMap<>();
		mapOutboundRequirements = new HashMap<>();
		
		mapJourneyFrequencies = new TreeMap<>();
	}
	
	/**
	 * Any exception inside the sheet loop is printed and rethrown, so the shared-station pruning
	 * at the end only runs when every sheet was read.
	 */
	public void readData() throws Exception {
		XSSFSheet sheet = null;
		try {
			XSSFWorkbook wb = new XSSFWorkbook(file);
			for(int sheetIndex = 0; sheetIndex < wb.getNumberOfSheets(); sheetIndex++) {
				sheet = wb.getSheetAt(sheetIndex);
				// Row 0 is a header; from row 1 column 0 (rate) and column 1 (spacing) are read
				// until the first row where either cell is not numeric.
				if(sheet.getSheetName().equals("Frequencies")) {
					for(int r = 1; r < sheet.getPhysicalNumberOfRows(); r++) {
						Row row = sheet.getRow(r);
						if(row.getCell(0).getCellTypeEnum() != CellType.NUMERIC || 
								row.getCell(1).getCellTypeEnum() != CellType.NUMERIC) {
							break;
						}
						// Both numbers are cast to float, and getJourneyFrequency looks keys up by
						// exact float equality, so a requirement of 2.5 finds only a key stored as
						// 2.5.
						mapJourneyFrequencies.put((float) row.getCell(0).getNumericCellValue(), (float) row.getCell(1).getNumericCellValue());
					}
				}
				else if(!isRegularTrains) {
					// Names are compared trimmed and lower-cased; any sheet that is neither "ms"
					// nor starts with "inbound" is handled as outbound.
					boolean isMandatoryStations = sheet.getSheetName().trim().toLowerCase().equals("ms");
					boolean isInbound = sheet.getSheetName().trim().toLowerCase().startsWith("inbound");
					if(isMandatoryStations) {
						System.out.println("*** Sheet " + sheet.getSheetName() + " ***");
						for(int r = 1; r < sheet.getPhysicalNumberOfRows(); r++) {
							Row row = sheet.getRow(r);
							if(row == null) {
								break;
							}
							Cell cSvcGrp = row.getCell(0);
							Cell cStation = row.getCell(1);
							if(cSvcGrp == null || cStation == null || cSvcGrp.getCellTypeEnum() != CellType.STRING ||
									cStation.getCellTypeEnum() != CellType.STRING) {
								break;
							}
						}
					}
					else {
						// Drops the direction word and one separator character: "inbound" has 7
						// letters and "outbound" 8, so "Inbound X" gives "X"; a name shorter than
						// the cut throws and aborts readData.
						String lineName = sheet.getSheetName().trim().substring(isInbound ? 8 : 9);
						System.out.println("*** Sheet " + sheet.getSheetName() + " ***");
						Integer stationColumn = null;
						Map<Integer, String> periodColumns = new TreeMap<>();
						// Header columns before the "station" column are service period names; the
						// scan stops at that column, so later headers are never read as periods.
						for(int c = 0; c < sheet.getRow(0).getPhysicalNumberOfCells(); c++) {
							Cell cell = sheet.getRow(0).getCell(c);
							if(cell != null) {
								String cellStr = cell.getStringCellValue();
								if(cellStr.toLowerCase().trim().equals("station")) {
									stationColumn = c;
									break;
								}
								else if(timeData.getInboundServicePeriodByName(cellStr) == null && timeData.getOutboundServicePeriodByName(cellStr) == null) {
									log.addEvent("Unknown service period " + cellStr + " found in sheet " + sheet.getSheetName() + 
											". The corresponding column will be skipped.");
								}
								else {
									periodColumns.put(c, cellStr);
								}
							}
						}
						// Without a station column there is no way to tie values to stations, so
						// the whole sheet is skipped.
						if(stationColumn == null) {
							log.addEvent("Unable to determine station column in sheet " + sheet.getSheetName() + 
									". The entire sheet will be skipped.");
							continue;
						}
						
						// Row index to location; the TreeMap keeps sheet order, so the station
						// list given to TorontoLineRequirements follows the rows. Scanning stops
						// at the first row whose station cell is missing or not text.
						Map<Integer, DatiLocalita> mapRigheLocalita = new TreeMap<>();
						for(int r = 1; r < sheet.getPhysicalNumberOfRows(); r++) {
							Row row = sheet.getRow(r);
							Cell cell = row.getCell(stationColumn);
							if(cell == null || cell.getCellTypeEnum() != CellType.STRING) {
								break;
							}
							String stationName = row.getCell(stationColumn).getStringCellValue();
							// The lookup uses the raw cell text, so a trailing space makes the
							// station unknown and it is logged and left out.
							Integer idLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(stationName);
							if(idLocalita == null) {
								log.addEvent("Station name " + stationName + " from sheet " + sheet.getSheetName() + 
										" not found: corresponding requirements will not be verified");
							}
							else {
								mapRigheLocalita.put(r, io.getInfrastruttura().mapLocalita().get(idLocalita));
							}
						}
						
						TorontoLineRequirements lineReq = new TorontoLineRequirements(lineName, isInbound, new ArrayList<>(mapRigheLocalita.values()));
						
						// Each period column crossed with each resolved station row gives one
						// stop-count value.
						for(int c : periodColumns.keySet()) {
							String periodName = periodColumns.get(c);
							for(int r : mapRigheLocalita.keySet()) {
								DatiLocalita dl = mapRigheLocalita.get(r);
								Cell cell = sheet.getRow(r).getCell(c);
								if(cell == null) {
									continue;
								}
								Integer val;
								if(cell.getCellTypeEnum() == CellType.NUMERIC) {
									// Numeric cells are truncated, so 2.7 becomes 2; text must be
									// a plain integer or the cell is logged and skipped.
									val = (int) cell.getNumericCellValue();
								}
								else if(cell.getCellTypeEnum() == CellType.STRING) {
									try {
										val = Integer.parseInt(cell.getStringCellValue());
									} catch(Exception e) {
										log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
												": could not parse value");
										continue;
									}
								}
								else if(cell.getCellTypeEnum() == CellType.BLANK) {
									continue;
								}
								else {
									log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
											": unknown cell type");
									continue;
								}
								// Zero means no requirement for this station and period.
								if(val == 0) {
									continue;
								}
								// The name is resolved only in the sheet's own direction, so a
								// name known only in the other direction produces nothing here.
								TorontoTimeSet timeSet;
								if(isInbound) {
									timeSet = timeData.getInboundServicePeriodByName(periodName);
								}
								else {
									timeSet = timeData.getOutboundServicePeriodByName(periodName);
								}
								if(timeSet == null) {
									continue;
								}
								for(TorontoTimePeriod ttp : timeSet.getListaOre()) {
									// Every sub-period returned for each period of the set gets
									// its own NumeroFermate with the same value.
									for(TorontoTimePeriod hourlyPeriod : ttp.getHourlyPeriodsEveryHalfHourIfNotUnique()) {
										if(isInbound) {
											// Inbound runs from the row's station to Union,
											// outbound from Union to the station.
											lineReq.addRequisito(new NumeroFermate(mapRigheLocalita.get(r).getDescrizione(tipoCodice), datiUnionStation.getDescrizione(tipoCodice), false, false, val, 
													  hourlyPeriod.getInizio(), hourlyPeriod.getFine(), 0, false));
										}
										else {
											lineReq.addRequisito(new NumeroFermate(datiUnionStation.getDescrizione(tipoCodice), mapRigheLocalita.get(r).getDescrizione(tipoCodice), true, true, val, 
													  hourlyPeriod.getInizio(), hourlyPeriod.getFine(), 0, false));
										}
										System.out.println("Frequency requirement at " + mapRigheLocalita.get(r).getDescrizione(tipoCodice) + " from " +
												timeFormatter.format(hourlyPeriod.getInizio()) + " to " + timeFormatter.format(hourlyPeriod.getFine()) + " is " + val);
									}
								}
							}
						}
						if(lineReq.isRequisitiDefiniti()) {
							if(isInbound) {
								mapInboundRequirements.put(lineName, lineReq);
							}
							else {
								mapOutboundRequirements.put(lineName, lineReq);
							}
						}
					}
				}
				else {
					// Any other sheet name in this layout that does not start with "FR" or "MD" is
					// ignored.
					if(sheet.getSheetName().startsWith("FR")) {
						System.out.println("*** Sheet " + sheet.getSheetName() + " ***");
						// The line name is what follows the first space-separated token: "FR Line
						// A" gives "Line A".
						int requirementsSpecifierLength = sheet.getSheetName().split(" ")[0].length();
						String lineName = sheet.getSheetName().substring(requirementsSpecifierLength).trim();
						Map<Integer, DatiLocalita> mapRigheLocalita = new TreeMap<>();
						Integer rigaException = null;
						Integer rigaPeriodStart = null;
						Integer rigaPeriodEnd = null;
						Integer rigaDaysRestriction = null;
						Integer rigaDirectionRestriction = null;
						// Column 0 is scanned bottom-up: labelled rows are recorded as restriction
						// rows, other text rows are stations, and the scan stops at the "period"
						// or "phase" label or at the first non-text, non-blank cell. Empty rows
						// and blank cells are passed over.
						for(int r = sheet.getLastRowNum(); r >= 0; r--) {
							if(sheet.getRow(r) != null) {
								Cell c0 = sheet.getRow(r).getCell(0);
								if(c0.getCellTypeEnum() != CellType.BLANK) {
									if(c0.getCellTypeEnum() != CellType.STRING) {
										break;
									}
									boolean isSpecialRow = false;
									String strCellValueToCheck = c0.getStringCellValue().trim().toLowerCase();
									switch(strCellValueToCheck) {
									case "exception":
										rigaException = r;
										isSpecialRow = true;
										break;
									case "period start restriction":
										rigaPeriodStart = r;
										isSpecialRow = true;
										break;
									case "period end restriction":
										rigaPeriodEnd = r;
										isSpecialRow = true;
										break;
									case "days restriction":
										rigaDaysRestriction = r;
										isSpecialRow = true;
										break;
									case "direction restriction":
										rigaDirectionRestriction = r;
										isSpecialRow = true;
										break;
									}
									if(!isSpecialRow) {
										if(strCellValueToCheck.equals("period") || strCellValueToCheck.equals("phase")) {
											break;
										}
										// Labels are matched trimmed and lower-cased, but station
										// lookup uses the untrimmed text.
										Integer idLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(c0.getStringCellValue());
										if(idLocalita == null) {
											log.addEvent("Station name " + c0.getStringCellValue() + " from sheet " + sheet.getSheetName() + 
													" not found: corresponding requirements will not be verified");
										}
										else {
											mapRigheLocalita.put(r, io.getInfrastruttura().mapLocalita().get(idLocalita));
										}
									}
								}
							}
						}
						
						// Both directions start from the same station list; each column later
						// decides which directions receive values.
						TorontoLineRequirements inLineReq = new TorontoLineRequirements(lineName, true, new ArrayList<>(mapRigheLocalita.values()));
						TorontoLineRequirements outLineReq = new TorontoLineRequirements(lineName, false, new ArrayList<>(mapRigheLocalita.values()));
						// Only columns 1..nCols whose phase header is contiguous non-empty text
						// are read.
						int nCols = getLastColNumberToCycle(sheet, 1);
						for(int c = 1; c <= nCols; c++) {
							// Exception names are comma-separated and trimmed: "A, B" gives {"A",
							// "B"}.
							Set<String> exceptions = new HashSet<>();
							if(rigaException != null) {
								Cell cell = sheet.getRow(rigaException).getCell(c);
								if(cell != null && cell.getCellTypeEnum() == CellType.STRING) {
									String[] strArr = cell.getStringCellValue().split(",");
									for(String str : strArr) {
										exceptions.add(str.trim());
									}
								}
							}
							Integer periodStartRestriction = null;
							if(rigaPeriodStart != null) {
								Cell cell = sheet.getRow(rigaPeriodStart).getCell(c);
								if(cell != null && cell.getCellTypeEnum() != CellType.BLANK) {
									periodStartRestriction = TorontoTimeFileReader.getTimeFromCell(cell);
								}
							}
							Integer periodEndRestriction = null;
							if(rigaPeriodEnd != null) {
								Cell cell = sheet.getRow(rigaPeriodEnd).getCell(c);
								if(cell != null) {
									periodEndRestriction = TorontoTimeFileReader.getTimeFromCell(cell);
								}
							}
							// The column is dropped when only one of start and end restriction is
							// given.
							if((periodStartRestriction == null) ^ (periodEndRestriction == null)) {
								log.addEvent("Invalid period restriction at column " + getIthLetter(c) + ": start time is " + (periodStartRestriction == null ? "not " : "") + "defined" + 
										", while end time is " + (periodEndRestriction == null ? "not " : "") + "defined" + 
										". Corresponding requirements will not be verified");
								continue;
							}
							// "business" keeps the column only on business-day checks, "weekend"
							// only otherwise; an empty or non-text cell keeps it for both, any
							// other word drops it.
							if(rigaDaysRestriction != null) {
								Cell cell = sheet.getRow(rigaDaysRestriction).getCell(c);
								if(cell != null && cell.getCellTypeEnum() == CellType.STRING) {
									boolean isColumnToSkip = false;
									switch(cell.getStringCellValue().trim().toLowerCase()) {
									case "business":
										isColumnToSkip = !isCheckBusinessDay;
										break;
									case "weekend":
										isColumnToSkip = isCheckBusinessDay;
										break;
									case "":
										break;
									default:
										log.addEvent("Invalid days restriction value " + cell.getStringCellValue() + " at column " + getIthLetter(c) +
												". Corresponding requirements will not be verified");
										isColumnToSkip = true;
									}
									if(isColumnToSkip) {
										continue;
									}
								}
							}
							// Null means both directions, true inbound only, false outbound only.
							Boolean isInboundOnly = null;
							if(rigaDirectionRestriction != null) {
								Cell cell = sheet.getRow(rigaDirectionRestriction).getCell(c);
								if(cell != null) {
									boolean isColumnToSkip = false;
									switch(cell.getStringCellValue().trim().toLowerCase()) {
									case "inbound":
										isInboundOnly = true;
										break;
									case "outbound":
										isInboundOnly = false;
										break;
									case "":
										break;
									default:
										log.addEvent("Invalid direction restriction value " + cell.getStringCellValue() + " at column " + getIthLetter(c) +
												". Corresponding requirements will not be verified");
										isColumnToSkip = true;
									}
									if(isColumnToSkip) {
										continue;
									}
								}
							}
							// Row 0 holds the phase name and row 1 the period name for each
							// column.
							String phaseName = sheet.getRow(0).getCell(c).getStringCellValue();
							if(phaseName.toLowerCase().contains(phaseIdentifier)) {
								String periodName = sheet.getRow(1).getCell(c).getStringCellValue();
								List<TorontoTimePeriod> inboundTimePeriods = new ArrayList<>();
								List<TorontoTimePeriod> outboundTimePeriods = new ArrayList<>();
								// An empty period name adds nothing for this column.
								if(!periodName.trim().isEmpty()) {
									// An explicit range such as "6:30-9" gives 23400 to 32400
									// seconds; the direction restriction applies only to such
									// ranges.
									TorontoTimePeriod specificTimePeriod = getExplicitTimePeriod(periodName);
									if(specificTimePeriod != null) {
										if(isInboundOnly == null || isInboundOnly) {
											inboundTimePeriods.add(specificTimePeriod);
										}
										if(isInboundOnly == null || !isInboundOnly) {
											outboundTimePeriods.add(specificTimePeriod);
										}
									}
									else {
										// Named periods take whatever each direction defines,
										// ignoring the direction restriction; a name unknown in
										// both skips the column.
										TorontoTimeSet inboundTimeSet = timeData.getInboundServicePeriodByName(periodName);
										TorontoTimeSet outboundTimeSet = timeData.getOutboundServicePeriodByName(periodName);
										if(inboundTimeSet == null && outboundTimeSet == null) {
											continue;
										}
										if(inboundTimeSet != null) {
											inboundTimePeriods.addAll(inboundTimeSet.getListaOre());
										}
										if(outboundTimeSet != null) {
											outboundTimePeriods.addAll(outboundTimeSet.getListaOre());
										}
									}
									// Exception names are resolved per direction; names unknown in
									// a direction are dropped for it.
									Map<String, TorontoTimeSet> mapInboundExceptionTimeSet = new HashMap<>();
									Map<String, TorontoTimeSet> mapOutboundExceptionTimeSet = new HashMap<>();
									for(String exc : exceptions) {
										TorontoTimeSet tts = timeData.getInboundServicePeriodByName(exc);
										if(tts != null) {
											mapInboundExceptionTimeSet.put(exc, tts);
										}
										tts = timeData.getOutboundServicePeriodByName(exc);
										if(tts != null) {
											mapOutboundExceptionTimeSet.put(exc, tts);
										}
									}
									// Cell formats: a number; "a(b)" regular a, exception b; "(b)"
									// exception only; "a/b" regular a, PM b; "/b" PM only; "-" no
									// value; other text is parsed as a number.
									for(Map.Entry<Integer, DatiLocalita> entry : mapRigheLocalita.entrySet()) {
										int r = entry.getKey();
										Double regularValue = null;
										Double exceptionValue = null;
										Double pmValue = null;
										Cell cell = sheet.getRow(r).getCell(c);
										if(cell == null) {
											continue;
										}
										if(cell.getCellTypeEnum() == CellType.NUMERIC) {
											regularValue = cell.getNumericCellValue();
										}
										else if(cell.getCellTypeEnum() == CellType.STRING) {
											String cellStr = cell.getStringCellValue();
											if(cellStr.contains("(")) {
												if(exceptions.isEmpty()) {
													log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
															": no exception rule found for this column");
													continue;
												}
												// "4(2)" becomes "4(2" and splits into "4" and "2";
												// "(2)" splits into "" and "2", leaving the regular
												// value null.
												cellStr = cellStr.replace(")", "");
												String[] splitCellStr = cellStr.split("\\(");
												if(splitCellStr.length != 2) {
													log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
															": could not parse exception value");
													continue;
												}
												if(splitCellStr[0].trim().length() > 0) {
													try {
														regularValue = Double.parseDouble(splitCellStr[0].trim());
													} catch(NumberFormatException nfe) {
														log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
																": could not parse regular value");
														continue;
													}
												}
												try {
													exceptionValue = Double.parseDouble(splitCellStr[1].trim());
												} catch(NumberFormatException nfe) {
													log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
															": could not parse exception value");
													continue;
												}
											}
											else if(cellStr.contains("/")) {
												// Handling PM values
												String[] splitCellStr = cellStr.split("/");
												if(splitCellStr.length != 2) {
													log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
															": could not parse PM value");
													continue;
												}
												if(splitCellStr[0].trim().length() > 0) {
													try {
														regularValue = Double.parseDouble(splitCellStr[0].trim());
													} catch(NumberFormatException nfe) {
														log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
																": could not parse regular value");
														continue;
													}
												}
												try {
													pmValue = Double.parseDouble(splitCellStr[1].trim());
												} catch(NumberFormatException nfe) {
													log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
															": could not parse PM value");
													continue;
												}
											}
											else if(!cellStr.trim().equals("-")) {
												try {
													regularValue = Double.parseDouble(cellStr.trim());
												} catch(NumberFormatException nfe) {
													log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
															": could not parse value");
													continue;
												}
											}
										}
										// Called for both directions with the same values; an
										// empty period list for a direction creates nothing.
										createServiceRequirements(r, inboundTimePeriods, inLineReq, mapInboundExceptionTimeSet, mapRigheLocalita, regularValue, exceptionValue, pmValue, true);
										createServiceRequirements(r, outboundTimePeriods, outLineReq, mapOutboundExceptionTimeSet, mapRigheLocalita, regularValue, exceptionValue, pmValue, false);
									}
								}
							}
						}
						if(inLineReq.isRequisitiDefiniti()) {
							mapInboundRequirements.put(lineName, inLineReq);
						}
						if(outLineReq.isRequisitiDefiniti()) {
							mapOutboundRequirements.put(lineName, outLineReq);
						}
					}
					else if(sheet.getSheetName().startsWith("MD")) {
						System.out.println("*** Sheet " + sheet.getSheetName() + " ***");
						// Every "MD" occurrence is removed, so "MD Line" gives "Line".
						String lineName = sheet.getSheetName().replace("MD", "").trim();
						Map<Integer, DatiLocalita> mapRigheLocalita = new TreeMap<>();
						Integer rigaTphRestriction = null;
						// Same bottom-up scan as FR sheets, stopping at the "station name" label;
						// the only labelled row is the tph restriction.
						for(int r = sheet.getLastRowNum(); r >= 0; r--) {
							if(sheet.getRow(r) != null) {
								Cell c0 = sheet.getRow(r).getCell(0);
								if(c0.getCellTypeEnum() != CellType.BLANK) {
									if(c0.getCellTypeEnum() != CellType.STRING) {
										break;
									}
									boolean isSpecialRow = false;
									String strCellValueToCheck = c0.getStringCellValue().trim().toLowerCase();
									switch(strCellValueToCheck) {
									case "tph restriction":
										rigaTphRestriction = r;
										isSpecialRow = true;
										break;
									}
									if(!isSpecialRow) {
										if(strCellValueToCheck.equals("station name")) {
											break;
										}
										Integer idLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(c0.getStringCellValue());
										if(idLocalita == null) {
											log.addEvent("Station name " + c0.getStringCellValue() + " from sheet " + sheet.getSheetName() + 
													" not found: corresponding requirements will not be verified");
										}
										else {
											mapRigheLocalita.put(r, io.getInfrastruttura().mapLocalita().get(idLocalita));
										}
									}
								}
							}
						}
						
						// Reuses the objects an earlier FR sheet stored for this line, so
						// durations join its requirements and the tph threshold sees its raw stop
						// counts; otherwise fresh objects with this sheet's stations are used.
						TorontoLineRequirements inLineReq = mapInboundRequirements.getOrDefault(lineName, 
								new TorontoLineRequirements(lineName, true, new ArrayList<>(mapRigheLocalita.values())));
						TorontoLineRequirements outLineReq = mapOutboundRequirements.getOrDefault(lineName, 
								new TorontoLineRequirements(lineName, false, new ArrayList<>(mapRigheLocalita.values())));
						
						int nCols = getLastColNumberToCycle(sheet, 1);
						for(int c = 1; c <= nCols; c++) {
							// MD columns are filtered only by phase; there are no period, days or
							// direction rows.
							if(sheet.getRow(0).getCell(c).getStringCellValue().toLowerCase().contains(phaseIdentifier)) {
								System.out.println("- " + phaseIdentifier + " -");
								// The threshold comes from a number or parseable text; unparseable
								// text is logged and the column gets no restriction.
								Double tphThresholdValue = null;
								if(rigaTphRestriction != null) {
									Cell cell = sheet.getRow(rigaTphRestriction).getCell(c);
									if(cell != null) {
										if(cell.getCellTypeEnum() == CellType.NUMERIC) {
											tphThresholdValue = cell.getNumericCellValue();
										}
										else if(cell.getCellTypeEnum() == CellType.STRING) {
											try {
												tphThresholdValue = Double.parseDouble(cell.getStringCellValue());
											} catch(Exception e) {
												log.addEvent("Unable to parse tph restriction value from column " + getIthLetter(c) + " in sheet " + sheet.getSheetName() + 
														". Restriction will not be applied.");
												tphThresholdValue = null;
											}
										}
									}
								}
								
								Map<String, TorontoTimeSet> mapInboundTphExceptionTimeSet = new HashMap<>();
								Map<String, TorontoTimeSet> mapOutboundTphExceptionTimeSet = new HashMap<>();
								// Builds, per station description, a time set from the raw
								// 30-minute windows whose stop count is at least the threshold.
								// Removals of below-threshold windows run only after every
								// addition, so they take effect whatever order the raw
								// requirements come in. Raw requirements cover the whole line, not
								// just this column.
								if(tphThresholdValue != null) {
									HashMap<String, Set<NumeroFermate>> nsInboundSottoSoglia = new HashMap<>();
									for(NumeroFermate ns : inLineReq.getListRequisitiNumeroFermateGrezze()) {
										if(ns.getNumeroFermate() >= tphThresholdValue) {
											// Inbound raw requirements run station to Union, so
											// the station is stazioneA; outbound ones use
											// stazioneB.
											TorontoTimeSet tts = mapInboundTphExceptionTimeSet.getOrDefault(ns.getStazioneA(), 
													new TorontoTimeSet(ns.getStazioneA(), true));
											tts.addTimePeriod(ns.getOrarioInizio(), ns.getOrarioFine());
											mapInboundTphExceptionTimeSet.put(ns.getStazioneA(), tts);
										}
										else {
											if(!nsInboundSottoSoglia.containsKey(ns.getStazioneA())) {
												nsInboundSottoSoglia.put(ns.getStazioneA(), new HashSet<>());
											}
											nsInboundSottoSoglia.get(ns.getStazioneA()).add(ns);
										}
									}

									for(String stazione : nsInboundSottoSoglia.keySet()) {
										TorontoTimeSet tts = mapInboundTphExceptionTimeSet.get(stazione);
										if(tts != null) {
											for(NumeroFermate ns : nsInboundSottoSoglia.get(stazione)) {
												// The removed window is 1800 seconds long, the same
												// length as the raw windows added above.
												tts.removeTimePeriod(ns.getOrarioInizio(), ns.getOrarioInizio() + 1800);
											}
										}
									}
									
									HashMap<String, Set<NumeroFermate>> nsOutboundSottoSoglia = new HashMap<>();
									for(NumeroFermate ns : outLineReq.getListRequisitiNumeroFermateGrezze()) {
										if(ns.getNumeroFermate() >= tphThresholdValue) {
											TorontoTimeSet tts = mapOutboundTphExceptionTimeSet.getOrDefault(ns.getStazioneB(), 
													new TorontoTimeSet(ns.getStazioneB(), false));
											tts.addTimePeriod(ns.getOrarioInizio(), ns.getOrarioFine());
											mapOutboundTphExceptionTimeSet.put(ns.getStazioneB(), tts);
										}
										else {
											if(!nsOutboundSottoSoglia.containsKey(ns.getStazioneB())) {
												nsOutboundSottoSoglia.put(ns.getStazioneB(), new HashSet<>());
											}
											nsOutboundSottoSoglia.get(ns.getStazioneB()).add(ns);
										}
									}

									for(String stazione : nsOutboundSottoSoglia.keySet()) {
										TorontoTimeSet tts = mapOutboundTphExceptionTimeSet.get(stazione);
										if(tts != null) {
											for(NumeroFermate ns : nsOutboundSottoSoglia.get(stazione)) {
												tts.removeTimePeriod(ns.getOrarioInizio(), ns.getOrarioInizio() + 1800);
											}
										}
									}
								}
								
								// Cell formats: a number; "a/b" regular a, tph-restricted b; "/b"
								// leaves the regular value null, so no duration is created; "-"
								// gives no value.
								for(Map.Entry<Integer, DatiLocalita> entry : mapRigheLocalita.entrySet()) {
									int r = entry.getKey();
									Double regularValue = null;
									Double tphRestrictedValue = null;
									Cell cell = sheet.getRow(r).getCell(c);
									if(cell == null) {
										continue;
									}
									if(cell.getCellTypeEnum() == CellType.NUMERIC) {
										regularValue = cell.getNumericCellValue();
									}
									else if(cell.getCellTypeEnum() == CellType.STRING) {
										String cellStr = cell.getStringCellValue();
										if(cellStr.contains("/")) {
											String[] splitCellStr = cellStr.split("/");
											if(splitCellStr.length != 2) {
												log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
														": could not parse tph restricted value");
												continue;
											}
											if(splitCellStr[0].trim().length() > 0) {
												try {
													regularValue = Double.parseDouble(splitCellStr[0].trim());
												} catch(NumberFormatException nfe) {
													log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
															": could not parse regular value");
													continue;
												}
											}
											try {
												tphRestrictedValue = Double.parseDouble(splitCellStr[1].trim());
											} catch(NumberFormatException nfe) {
												log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
														": could not parse tph restricted value");
												continue;
											}
										}
										else if(!cellStr.trim().equals("-")) {
											try {
												regularValue = Double.parseDouble(cellStr.trim());
											} catch(NumberFormatException nfe) {
												log.addEvent("Unable to process requirement at cell " + getIthLetter(c) + (r+1) + " of sheet " + sheet.getSheetName() + 
														": could not parse value");
												continue;
											}
										}
									}
									// The time set maps are keyed by station description, which
									// createDurationRequirements looks up for row r.
									createDurationRequirements(r, mapInboundTphExceptionTimeSet, inLineReq, mapRigheLocalita, regularValue, tphRestrictedValue, true, oraInizioGiornata);
									createDurationRequirements(r, mapOutboundTphExceptionTimeSet, outLineReq, mapRigheLocalita, regularValue, tphRestrictedValue, false, oraInizioGiornata);
								}
							}
						}
						if(inLineReq.isRequisitiDefiniti()) {
							mapInboundRequirements.put(lineName, inLineReq);
						}
						if(outLineReq.isRequisitiDefiniti()) {
							mapOutboundRequirements.put(lineName, outLineReq);
						}
					}
				}
			}
		} catch(Exception e) {
			// Printed here and rethrown so the caller also sees the failure.
			e.printStackTrace();
			throw e;
		}
		
		// Stations shared by more than one line are removed from the requirements of all those lines
		Map<DatiLocalita, Set<String>> mapStationsLines = new HashMap<>();
		// Line names collect in a set, so a station used by both directions of one line counts
		// once; a station listed by lines A and B is removed from both directions of both.
		for(String lineName : mapInboundRequirements.keySet()) {
			for(DatiLocalita dl : mapInboundRequirements.get(lineName).getListLocalita()) {
				if(!mapStationsLines.containsKey(dl)) {
					mapStationsLines.put(dl, new HashSet<String>());
				}
				mapStationsLines.get(dl).add(lineName);
			}
		}
		for(String lineName : mapOutboundRequirements.keySet()) {
			for(DatiLocalita dl : mapOutboundRequirements.get(lineName).getListLocalita()) {
				if(!mapStationsLines.containsKey(dl)) {
					mapStationsLines.put(dl, new HashSet<String>());
				}
				mapStationsLines.get(dl).add(lineName);
			}
		}
		for(DatiLocalita dl : mapStationsLines.keySet()) {
			if(mapStationsLines.get(dl).size() > 1) {
				for(String nomeLinea : mapStationsLines.get(dl)) {
					if(mapInboundRequirements.containsKey(nomeLinea)) {
						mapInboundRequirements.get(nomeLinea).removeLocalita(dl);
					}
					if(mapOutboundRequirements.containsKey(nomeLinea)) {
						mapOutboundRequirements.get(nomeLinea).removeLocalita(dl);
					}
				}
			}
		}
	}

	/**
	 * Parses "h[:m[:s]]-h[:m[:s]]" into seconds; returns null for blank text, a dash count other
	 * than one, more than three parts, or any non-numeric part, letting the caller fall back to
	 * named periods.
	 */
	private TorontoTimePeriod getExplicitTimePeriod(String periodString) {
		if(periodString == null || periodString.trim().isEmpty()) {
			return null;
		}
		String[] splitStr = periodString.trim().split("-");
		if(splitStr.length != 2) {
			return null;
		}
		try {
			String[] splitStart = splitStr[0].trim().split(":");
			int startTime = Integer.parseInt(splitStart[0])*3600;
			if(splitStart.length > 1) {
				startTime += Integer.parseInt(splitStart[1])*60;
			}
			if(splitStart.length > 2) {
				startTime += Integer.parseInt(splitStart[2]);
			}
			if(splitStart.length > 3) {
				return null;
			}
			String[] splitEnd = splitStr[1].trim().split(":");
			int endTime = Integer.parseInt(splitEnd[0])*3600;
			if(splitEnd.length > 1) {
				endTime += Integer.parseInt(splitEnd[1])*60;
			}
			if(splitEnd.length > 2) {
				endTime += Integer.parseInt(splitEnd[2]);
			}
			if(splitEnd.length > 3) {
				return null;
			}
			// "7-8:15" gives start 25200 and end 29700.
			return new TorontoTimePeriod(startTime, endTime, true);
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Returns the index of the last column in row 0, from startCol on, before the first missing,
	 * non-text or blank-text cell. With headers in B..D and E empty, startCol 1 gives 3. If
	 * startCol itself is empty it returns 0, so loops from 1 do nothing.
	 */
	private int getLastColNumberToCycle(XSSFSheet sheet, int startCol) {
		int nCols = 0;
		for(int c = startCol; c <= sheet.getRow(0).getLastCellNum(); c++) {
			Cell cell = sheet.getRow(0).getCell(c);
			if(cell == null || cell.getCellTypeEnum() == CellType.BLANK || cell.getCellTypeEnum() != CellType.STRING
					|| cell.getStringCellValue().trim().isEmpty()) {
				break;
			}
			nCols = c;
		}
		return nCols;
	}

	/**
	 * Null set adds nothing; otherwise forwards its periods to the list version.
	 */
	private void createServiceRequirements(int rowIndex, TorontoTimeSet timeSet, TorontoLineRequirements lineRequirements,
			Map<String, TorontoTimeSet> mapExceptionTimeSet, Map<Integer, DatiLocalita> mapRigheLocalita, 
			Double regularValue, Double exceptionValue, Double pmValue, boolean isInbound) {
		if(timeSet != null) {
			createServiceRequirements(rowIndex, timeSet.getListaOre(), lineRequirements, mapExceptionTimeSet, mapRigheLocalita, regularValue, exceptionValue, pmValue, isInbound);
		}
	}
	
	/**
	 * Builds stop-count, raw stop-count and spacing requirements for one station row over every
	 * sub-period of the given periods. Null list adds nothing.
	 */
	private void createServiceRequirements(int rowIndex, List<TorontoTimePeriod> timePeriodList, TorontoLineRequirements lineRequirements,
			Map<String, TorontoTimeSet> mapExceptionTimeSet, Map<Integer, DatiLocalita> mapRigheLocalita, 
			Double regularValue, Double exceptionValue, Double pmValue, boolean isInbound) {
		if(timePeriodList == null) {
			return;
		}
		
		for(TorontoTimePeriod period : timePeriodList) {
			for(TorontoTimePeriod hourlyPeriod : period.getHourlyPeriodsEveryHalfHourIfNotUnique()) {
				boolean useExceptionValue = false;
				// The exception value applies when the instant 30 minutes after the sub-period's
				// start lies in any exception set of this direction: for 7:00-8:00 and an
				// exception covering 7:00-9:00, 7:30 matches.
				if(exceptionValue != null) {
					for(TorontoTimeSet exceptionTimeSet : mapExceptionTimeSet.values()) {
						if(exceptionTimeSet.containsTime(hourlyPeriod.getInizio() + 1800)) {
							useExceptionValue = true;
							break;
						}
					}
				}
				// A period counts as PM when its end, taken modulo one day, falls after noon
				// (43200 s). When a PM value is given without a regular one ("/b"), only PM
				// periods produce requirements, and all other periods are skipped.
				boolean isPmTime = (hourlyPeriod.getFine() % 86400) > 43200;
				if(isPmTime || pmValue == null || regularValue != null) {
					// Precedence: exception value, then the PM value for PM periods, then the
					// regular value.
					Float valToUse = null;
					if(useExceptionValue) {
						valToUse = exceptionValue == null ? null : exceptionValue.floatValue();
					}
					else if(pmValue != null && isPmTime) {
						valToUse = pmValue == null ? null : pmValue.floatValue();
					}
					else {
						valToUse = regularValue == null ? null : regularValue.floatValue();
					}
					// A null or zero value skips only this period; a later period may take the
					// exception or PM value.
					if(valToUse == null || valToUse == 0f) {
						continue;
					}
					
					// Values within 0.05 of an integer are rounded with no extension. Otherwise
					// the count is rounded up and the window stretched to keep the rate: 2.5 over
					// 3600 s gives x=3, y=1.2, end pushed 720 s later, so 3 stops in 72 minutes.
					int x = Math.round(valToUse.floatValue());
					double y = 1;
					if(Math.abs(valToUse.floatValue() - Math.round(valToUse.floatValue())) > 0.05) {
						x = (int)Math.ceil(valToUse.floatValue());
						y = Math.ceil(valToUse.floatValue()) / valToUse.floatValue();
					}
					
					int fineEstesa = hourlyPeriod.getFine() + (int) Math.round((hourlyPeriod.getFine() - hourlyPeriod.getInizio()) * (y - 1));
					
					if(valToUse != null) {
						// Uses the unrounded value; when no spacing can be found, the whole
						// sub-period is logged and gets no requirement at all.
						Float freq = getJourneyFrequency(valToUse);
						if(freq == null) {
							log.addEvent("Invalid hourly journey frequency value " + valToUse + " on line " + lineRequirements.getLineName() +
									" at " + mapRigheLocalita.get(rowIndex).getDescrizione(tipoCodice) + " from " + 
									timeFormatter.format(hourlyPeriod.getInizio()) + " to " + timeFormatter.format(fineEstesa) + 
									": cannot be mapped to a maximum journey time");
							continue;
						}
						if(isInbound) {
							lineRequirements.addRequisito(new NumeroFermate(mapRigheLocalita.get(rowIndex).getDescrizione(tipoCodice), datiUnionStation.getDescrizione(tipoCodice), false, false, x, hourlyPeriod.getInizio(), fineEstesa, 0, false));
							// Raw copy with the floored value over the 30 minutes from the start,
							// never stretched; the MD tph threshold reads these.
							lineRequirements.addRequisitoGrezzo(new NumeroFermate(mapRigheLocalita.get(rowIndex).getDescrizione(tipoCodice), datiUnionStation.getDescrizione(tipoCodice), false, false, (int) Math.floor(valToUse), hourlyPeriod.getInizio(), hourlyPeriod.getInizio()+1800, 0, false));
							// The spacing requirement sits at Union at both ends, with false for
							// inbound and true for outbound; it is added once per station row, so
							// identical ones can repeat.
							if(!period.isUniqueTimePeriod())
								lineRequirements.addRequisito(new FrequenzaServizio(
										datiUnionStation.getDescrizione(tipoCodice), datiUnionStation.getDescrizione(tipoCodice),
										false, hourlyPeriod.getInizio(), hourlyPeriod.getInizio() + 1800,
										false, false, freq, 0f, true));
						}
						else {
							lineRequirements.addRequisito(new NumeroFermate(datiUnionStation.getDescrizione(tipoCodice), mapRigheLocalita.get(rowIndex).getDescrizione(tipoCodice), true, true, x, hourlyPeriod.getInizio(), fineEstesa, 0, false));
							lineRequirements.addRequisitoGrezzo(new NumeroFermate(datiUnionStation.getDescrizione(tipoCodice), mapRigheLocalita.get(rowIndex).getDescrizione(tipoCodice), true, true, (int) Math.floor(valToUse), hourlyPeriod.getInizio(), hourlyPeriod.getInizio()+1800, 0, false));
							if(!period.isUniqueTimePeriod())
								lineRequirements.addRequisito(new FrequenzaServizio(
										datiUnionStation.getDescrizione(tipoCodice), datiUnionStation.getDescrizione(tipoCodice),
										true, hourlyPeriod.getInizio(), hourlyPeriod.getInizio() + 1800,
										false, false, freq, 0f, true));
						}
						
						System.out.println("Frequency requirement at " + mapRigheLocalita.get(rowIndex).getDescrizione(tipoCodice) + " from " +
								timeFormatter.format(hourlyPeriod.getInizio()) + " to " + timeFormatter.format(fineEstesa) + " is " + x);
						System.out.println("Spacing requirement at " + datiUnionStation.getDescrizione(tipoCodice) + " from " +
								timeFormatter.format(hourlyPeriod.getInizio()) + " to " + timeFormatter.format(fineEstesa) + " is at most " + freq + " both inbound and outbound");
					}
				}
				else {
					continue;
				}
			}
		}
	}
	
	/**
	 * Returns the exact entry for the rate, or the entry of the largest rate when the rate exceeds
	 * all keys, else null. With keys {2, 4, 6}: 4 gives its own entry, 7 the entry of 6, 3 null.
	 * An empty map always gives null.
	 */
	private Float getJourneyFrequency(Float tph) {
		if(tph == null || mapJourneyFrequencies.isEmpty()) {
			return null;
		}
		if(mapJourneyFrequencies.containsKey(tph)) {
			return mapJourneyFrequencies.get(tph);
		}
		else if(mapJourneyFrequencies.lastKey() < tph) {
			return mapJourneyFrequencies.get(mapJourneyFrequencies.lastKey());
		}
		return null;
	}
	
	/**
	 * Turns a 0-based column index into spreadsheet letters for log messages: 0 gives "A", 25 "Z",
	 * 26 "AA", 27 "AB"; callers add r+1 to get names like "C5".
	 */
	static String getIthLetter(int i) {
		String retStr = "";
		final char first = 'A';
		do {
			// After the first letter the offset drops by one, because the higher letters count
			// from 1: for 26 the first pass gives "A" and i=1, the second 'A'+1-1, so "AA".
			char c = (char)(first + i % 26 - (retStr.isEmpty() ? 0 : 1));
			retStr = c + retStr;
			i = i / 26;
		} while(i > 0);
		return retStr;
	}
	
	/**
	 * Adds maximum-duration requirements for one station row in the given direction; with no
	 * regular value nothing is added.
	 */
	private void createDurationRequirements(int r, Map<String, TorontoTimeSet> mapTphExceptionTimeSet,
			TorontoLineRequirements lineReq, Map<Integer, DatiLocalita> mapRigheLocalita, 
			Double regularValue, Double tphRestrictedValue, boolean inbound, int oraInizioGiornata) {
		if(regularValue == null) {
			return;
		}
		// A day-split is used only when a restricted value exists and the station has a non-empty
		// tph set; otherwise a single untimed requirement with the regular value is added.
		if(tphRestrictedValue != null) {
			TorontoTimeSet tphTimeSet = mapTphExceptionTimeSet.get(mapRigheLocalita.get(r).getDescrizione(tipoCodice));
			if(tphTimeSet != null) {
				List<TorontoTimePeriod> periods = new ArrayList<>(tphTimeSet.getListaOre());
				if(!periods.isEmpty()) {
					// Periods are sorted so the walk visits them in time order.
					Collections.sort(periods);
					int t = oraInizioGiornata * 3600;
					int i = 0;
					// Even steps use the regular value up to the next period start, odd steps the restricted value up to its end
					do {
						// With oraInizioGiornata 4 and one period 7:00-9:00: 4:00-7:00 regular,
						// 7:00-9:00 restricted, then 9:00-28:00 regular, ending at 14400+86400.
						int endT = periods.isEmpty() ? (oraInizioGiornata * 3600 + 86400) : 
							(i % 2 == 0 ? periods.get(0).getInizio() : periods.get(0).getFine());
						float val = i % 2 == 0 ? regularValue.floatValue() : tphRestrictedValue.floatValue();
						// Zero-length slices, such as a period starting exactly at the day start,
						// add nothing.
						if(t < endT) {
							if(inbound) {
								lineReq.addRequisito(new DurataMassima(mapRigheLocalita.get(r).getDescrizione(tipoCodice), datiUnionStation.getDescrizione(tipoCodice), val, true, 100f,
										t, endT));
								System.out.println("Max duration requirement from " + mapRigheLocalita.get(r).getDescrizione(tipoCodice) + 
										" to " + datiUnionStation.getDescrizione(tipoCodice) + " between " +
										timeFormatter.format(t) + " and " + timeFormatter.format(endT) + ": " + val + "s");
							}
							else {
								lineReq.addRequisito(new DurataMassima(datiUnionStation.getDescrizione(tipoCodice), mapRigheLocalita.get(r).getDescrizione(tipoCodice), val, true, 100f,
										t, endT));
								System.out.println("Max duration requirement from " + datiUnionStation.getDescrizione(tipoCodice) + 
										" to " + mapRigheLocalita.get(r).getDescrizione(tipoCodice) + " between " +
										timeFormatter.format(t) + " and " + timeFormatter.format(endT) + ": " + val + "s");
							}
						}
						t = endT;
						// A period is dropped only after its restricted slice, so the next even
						// step runs to the following period's start.
						if(!periods.isEmpty() && (i % 2 == 1)) {
							periods.remove(0);
						}
						i++;
					} while(t < (oraInizioGiornata * 3600 + 86400));
					return;
				}
			}
		}
		// Untimed requirement: it carries no start and end, unlike the day-split ones.
		if(inbound) {
			lineReq.addRequisito(new DurataMassima(mapRigheLocalita.get(r).getDescrizione(tipoCodice), datiUnionStation.getDescrizione(tipoCodice), regularValue.floatValue(), true, 100f));
			System.out.println("Max duration requirement from " + mapRigheLocalita.get(r).getDescrizione(tipoCodice) + 
					" to " + datiUnionStation.getDescrizione(tipoCodice) + ": " + regularValue + "s");
		}
		else {
			lineReq.addRequisito(new DurataMassima(datiUnionStation.getDescrizione(tipoCodice), mapRigheLocalita.get(r).getDescrizione(tipoCodice), regularValue.floatValue(), true, 100f));
			System.out.println("Max duration requirement from " + datiUnionStation.getDescrizione(tipoCodice) + 
					" to " + mapRigheLocalita.get(r).getDescrizione(tipoCodice) + ": " + regularValue + "s");
		}
	}

	/**
	 * Returns the field map itself, so callers see and can change the reader's own data.
	 */
	Map<String, TorontoLineRequirements> getInboundRequirements() {
		return mapInboundRequirements;
	}
	
	/**
	 * Returns the field map itself, like getInboundRequirements.
	 */
	Map<String, TorontoLineRequirements> getOutboundRequirements() {
		return mapOutboundRequirements;
	}
}
