/*
 * Reads and writes reroute rules as semicolon-separated lines of the form
 * "ruleName;keyword;arguments…", keeping them in one ordered set that every method shares.
 * parseRulesFromCsv resolves station, track and line names case-insensitively against the
 * timetable infrastructure, builds or extends rules line by line, and collects per-rule errors;
 * every rule named in an error is dropped from the set at the end. exportRulesToCsv writes each
 * valid rule back in the keyword form the parser reads, so an export can be imported again. The
 * remaining methods create, remove and rename rules, and find an arc by its endpoints and line
 * name.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BulkBulkRerouteRules {
	/**
	 * A TreeSet, so iteration order and therefore export order follow BulkBulkRule's natural
	 * ordering, and elements must be comparable.
	 */
	private final Set<BulkBulkRule> rulesSet = new TreeSet<BulkBulkRule>();
	
	/**
	 * Returns the live set itself, so changes made by a caller act directly on the rules held
	 * here.
	 */
	public Set<BulkBulkRule> getRulesSet() {
		return rulesSet;
	}
	
	void resetRules() {
		this.rulesSet.clear();
	}
	
	/**
	 * Linear scan comparing lowercased identifiers; returns the first match in set order, or null
	 * when none matches.
	 */
	private BulkBulkRule getRuleByCaseInsensitiveName(String name) {
		for (BulkBulkRule rule : this.rulesSet) {
			if (rule.getRuleIdentifier().toLowerCase().equals(name.toLowerCase())) {
				return rule;
			}
		}
		return null;
	}
	
	/**
	 * Returns non-fatal errors. It throws only on an I/O failure or on a line with fewer than two
	 * fields; before that throw, the rules created during this call are removed. A line whose name
	 * matches an existing rule extends that rule instead of creating a new one.
	 */
	public List<BulkBulkRerouteError> parseRulesFromCsv(InterfacciaOrario io, IDatiTipoCodice tipoCodice, File csvFile) throws BulkBulkParseException {
		List<BulkBulkRerouteError> errors = new ArrayList<BulkBulkRerouteError>();
		
		/**
		 * Create dictionary to throttle seek time in localita scrolls
		 */
		Map<String,DatiLocalita> mapLocalitaPerNome = new HashMap<String,DatiLocalita>();
		// Keys are lowercased descriptions; when two localities share a description, the one
		// iterated later overwrites the earlier one.
		for (DatiLocalita dl : io.getInfrastruttura().mapLocalita().values()) {
			mapLocalitaPerNome.put(dl.getDescrizione(tipoCodice).toLowerCase(), dl);
		}
		
		Map<String,DatiLinea> mapLineePerNome = new HashMap<String,DatiLinea>();
		for (DatiLinea dl : io.getInfrastruttura().mapLinee().values()) {
			mapLineePerNome.put(dl.getDescrizione(tipoCodice).toLowerCase(), dl);
		}
		
		// Holds the rules created by this call, for the rollback on a short line and for the final
		// validity check.
		Set<BulkBulkRule> rulesAdded = new HashSet<BulkBulkRule>();
		
		String line = null;
		try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
			while ((line = br.readLine()) != null) {
				// Only lines starting with '#' are skipped; a blank line splits into a single
				// field and triggers the exception below.
				if (line.startsWith("#")) {
					// comment
					continue;
				}
				// Split without a limit drops trailing empty fields, so "R;Reroute;L;B;" has four
				// fields, not five.
				String[] splitStr = line.split(";");
				if (splitStr.length < 2) {
					for (BulkBulkRule added : rulesAdded) {
						this.rulesSet.remove(added);
					}
					throw new BulkBulkParseException("Not enough arguments: " + line);
				}
				String ruleName = splitStr[0];
				// Lines sharing a name, compared without case, build one rule: "R1;From;…" and
				// "r1;To;…" fill the same rule.
				BulkBulkRule rule = getRuleByCaseInsensitiveName(ruleName);
				if (rule == null) {
					rule = new BulkBulkRule(ruleName);
					this.rulesSet.add(rule);
					rulesAdded.add(rule);
				}
				// The keyword is lowercased but not trimmed, so "From" matches while "From " falls
				// to the default branch.
				switch(splitStr[1].toLowerCase()) {
					case "from": {
						// From needs at least station and stop type (four fields); any fields from
						// index 4 onward are track names at that station, e.g. "R;From;A;T;1;2"
						// adds tracks 1 and 2 of station A.
						if (splitStr.length <= 3) {
							errors.add(new BulkBulkRerouteError(rule, "Wrong argument number for from rule: " + line));
							break;
						}
						DatiLocalita dl = mapLocalitaPerNome.get(splitStr[2].toLowerCase());
						if (dl == null) {
							errors.add(new BulkBulkRerouteError(rule, "Station name not found: " + splitStr[2]));
							break;
						}
						BulkBulkRerouteStopType stopType = BulkBulkRerouteStopType.readCsvValue(splitStr[3]);
						if (stopType == null) {
							errors.add(new BulkBulkRerouteError(rule, "Invalid stop type: " + splitStr[3]));
							break;
						}
						// Each From line replaces the origin station with "any" track data;
						// specific tracks are added separately through addBinarioProvenienza.
						rule.setLocalitaProvenienza(new BulkBulkRerouteStation(dl.idLocalita, stopType, BulkBulkRerouteDatiBinarioStazione.createAny()));
						if (splitStr.length >= 5) {
							Map<String,Integer> mapBinariLocalitaPerNome = new HashMap<String,Integer>();
							// A station with no track map leaves the lookup empty, so every listed
							// track is reported as not found.
							if (io.getInfrastruttura().getBinariStazione(dl.idLocalita) != null) {
								for (DatiBinario db : io.getInfrastruttura().getBinariStazione(dl.idLocalita).values()) {
									mapBinariLocalitaPerNome.put(db.getDescrizione(tipoCodice).toLowerCase(), db.idBinario);
								}
							}
							// An unknown track records an error but the loop goes on; that error
							// still removes the whole rule at the end.
							for (int i = 4; i < splitStr.length; i++) {
								if (mapBinariLocalitaPerNome.containsKey(splitStr[i].toLowerCase())) {
									rule.addBinarioProvenienza(mapBinariLocalitaPerNome.get(splitStr[i].toLowerCase()));
								} else {
									errors.add(new BulkBulkRerouteError(rule, "Track " + splitStr[i] + " not found at station " + splitStr[2]));
								}
							}
						}
						break;
					} case "to": {
						// Same layout and checks as From, applied to the destination station and
						// its tracks.
						if (splitStr.length <= 3) {
							errors.add(new BulkBulkRerouteError(rule, "Wrong argument number for to rule: " + line));
							break;
						}
						DatiLocalita dl = mapLocalitaPerNome.get(splitStr[2].toLowerCase());
						if (dl == null) {
							errors.add(new BulkBulkRerouteError(rule, "Station name not found: " + splitStr[2]));
							break;
						}
						BulkBulkRerouteStopType stopType = BulkBulkRerouteStopType.readCsvValue(splitStr[3]);
						if (stopType == null) {
							errors.add(new BulkBulkRerouteError(rule, "Invalid stop type: " + splitStr[3]));
							break;
						}
						rule.setLocalitaDestinazione(new BulkBulkRerouteStation(dl.idLocalita, stopType, BulkBulkRerouteDatiBinarioStazione.createAny()));
						if (splitStr.length >= 5) {
							Map<String,Integer> mapBinariLocalitaPerNome = new HashMap<String,Integer>();
							if (io.getInfrastruttura().getBinariStazione(dl.idLocalita) != null) {
								for (DatiBinario db : io.getInfrastruttura().getBinariStazione(dl.idLocalita).values()) {
									mapBinariLocalitaPerNome.put(db.getDescrizione(tipoCodice).toLowerCase(), db.idBinario);
								}
							}
							for (int i = 4; i < splitStr.length; i++) {
								if (mapBinariLocalitaPerNome.containsKey(splitStr[i].toLowerCase())) {
									rule.addBinarioDestinazione(mapBinariLocalitaPerNome.get(splitStr[i].toLowerCase()));
								} else {
									errors.add(new BulkBulkRerouteError(rule, "Track " + splitStr[i] + " not found at station " + splitStr[2]));
								}
							}
						}
						break;
					} case "from tracks": {
						if (splitStr.length < 3) {
							errors.add(new BulkBulkRerouteError(rule, "Wrong argument number for from tracks rule: " + line));
							break;
						}
						// Works only after a From line has given this rule a station, either
						// earlier in this file or on an existing rule, so line order matters.
						DatiLocalita dl = rule.getLocalitaProvenienza() == null ? null : io.getInfrastruttura().mapLocalita().get(rule.getLocalitaProvenienza().getIdLocalita());
						if (dl == null) {
							errors.add(new BulkBulkRerouteError(rule, "From tracks specified before specifying a valid from station for rule: " + line));
							break;
						}
						Map<String,Integer> mapBinariLocalitaPerNome = new HashMap<String,Integer>();
						if (io.getInfrastruttura().getBinariStazione(dl.idLocalita) != null) {
							for (DatiBinario db : io.getInfrastruttura().getBinariStazione(dl.idLocalita).values()) {
								mapBinariLocalitaPerNome.put(db.getDescrizione(tipoCodice).toLowerCase(), db.idBinario);
							}
						}
						// Track names start at index 2 because this keyword carries no station
						// field.
						for (int i = 2; i < splitStr.length; i++) {
							if (mapBinariLocalitaPerNome.containsKey(splitStr[i].toLowerCase())) {
								rule.addBinarioProvenienza(mapBinariLocalitaPerNome.get(splitStr[i].toLowerCase()));
							} else {
								errors.add(new BulkBulkRerouteError(rule, "Track " + splitStr[i] + " not found at station " + dl.getDescrizione(tipoCodice)));
							}
						}
						break;
					} case "to tracks": {
						if (splitStr.length < 3) {
							errors.add(new BulkBulkRerouteError(rule, "Wrong argument number for to tracks rule: " + line));
							break;
						}
						// Mirrors From tracks, resolving names against the destination station set
						// by an earlier To line.
						DatiLocalita dl = rule.getLocalitaDestinazione() == null ? null : io.getInfrastruttura().mapLocalita().get(rule.getLocalitaDestinazione().getIdLocalita());
						if (dl == null) {
							errors.add(new BulkBulkRerouteError(rule, "To tracks specified before specifying a valid to station for rule: " + line));
							break;
						}
						Map<String,Integer> mapBinariLocalitaPerNome = new HashMap<String,Integer>();
						if (io.getInfrastruttura().getBinariStazione(dl.idLocalita) != null) {
							for (DatiBinario db : io.getInfrastruttura().getBinariStazione(dl.idLocalita).values()) {
								mapBinariLocalitaPerNome.put(db.getDescrizione(tipoCodice).toLowerCase(), db.idBinario);
							}
						}
						for (int i = 2; i < splitStr.length; i++) {
							if (mapBinariLocalitaPerNome.containsKey(splitStr[i].toLowerCase())) {
								rule.addBinarioDestinazione(mapBinariLocalitaPerNome.get(splitStr[i].toLowerCase()));
							} else {
								errors.add(new BulkBulkRerouteError(rule, "Track " + splitStr[i] + " not found at station " + dl.getDescrizione(tipoCodice)));
							}
						}
						break;
					} case "from lines": {
						if (splitStr.length < 3) {
							errors.add(new BulkBulkRerouteError(rule, "Wrong argument number for from lines rule: " + line));
							break;
						}
						// Each name is looked up in the lowercase line map built once at the
						// start; each line found adds its id.
						for (int i = 2; i < splitStr.length; i++) {
							if (mapLineePerNome.containsKey(splitStr[i].toLowerCase())) {
								rule.addLineaProvenienza(mapLineePerNome.get(splitStr[i].toLowerCase()).getID());
							} else {
								errors.add(new BulkBulkRerouteError(rule, "Line " + splitStr[i] + " not found"));
							}
						}
						break;
					} case "to lines": {
						if (splitStr.length < 3) {
							errors.add(new BulkBulkRerouteError(rule, "Wrong argument number for to lines rule: " + line));
							break;
						}
						for (int i = 2; i < splitStr.length; i++) {
							if (mapLineePerNome.containsKey(splitStr[i].toLowerCase())) {
								rule.addLineaDestinazione(mapLineePerNome.get(splitStr[i].toLowerCase()).getID());
							} else {
								errors.add(new BulkBulkRerouteError(rule, "Line " + splitStr[i] + " not found"));
							}
						}
						break;
					} case "strict match": {
						// Any fields after the keyword are ignored.
						rule.setIsStrictMatch(true);
						break;
					} case "via": {
						// Via fields: station, stop type, then optional track ("any" or a name),
						// optional outgoing line ("any" or a name), and optional interpolation
						// value.
						if (splitStr.length < 4) {
							errors.add(new BulkBulkRerouteError(rule, "Wrong argument number for via rule: " + line));
							break;
						}
						DatiLocalita dl = mapLocalitaPerNome.get(splitStr[2].toLowerCase());
						if (dl == null) {
							errors.add(new BulkBulkRerouteError(rule, "Station name not found: " + splitStr[2]));
							break;
						}
						BulkBulkRerouteStopType stopType = BulkBulkRerouteStopType.readCsvValue(splitStr[3]);
						if (stopType == null) {
							errors.add(new BulkBulkRerouteError(rule, "Invalid stop type: " + splitStr[3]));
							break;
						}
						BulkBulkRerouteDatiBinarioStazione binario = BulkBulkRerouteDatiBinarioStazione.createAny();
						DatiLinea lineaUscente= null;
						BulkBulkRerouteInterpolationEnum interpolato = BulkBulkRerouteInterpolationEnum.ANY;
						// With exactly four fields the via station keeps "any" track, no outgoing
						// line and interpolation ANY.
						if (splitStr.length >= 5) {
							if (splitStr[4].trim().toLowerCase().equals(
									"any")) {
								binario = BulkBulkRerouteDatiBinarioStazione.createAny();
							} else {
								// stays null unless a track with that name exists at the station
								binario = null;
								// There is no break, so if several tracks share the name, the last
								// one iterated wins.
								for (DatiBinario db : io.getInfrastruttura().getBinariStazione(dl.idLocalita).values()) {
									if (db.getDescrizione(tipoCodice).toLowerCase()
											.equals(splitStr[4].trim().toLowerCase())) {
										binario = BulkBulkRerouteDatiBinarioStazione.createDatiBinario(db);
									}
								}
							}
							if (binario == null) {
								errors.add(new BulkBulkRerouteError(rule, "Track " + splitStr[4] + " not existing at via station " + dl.getDescrizione(tipoCodice)));
								break;
							}
							// "any" leaves lineaUscente null, which export writes back as "any".
							if (splitStr.length >= 6) {
								boolean isLineaOk = false;
								if (splitStr[5].trim().toLowerCase().equals(
										"any")) {
									isLineaOk = true;
								} else {
									// Scans every line; as with tracks, the last match wins.
									for (DatiLinea dLinea : io.getInfrastruttura().mapLinee().values()) {
										if (dLinea.getDescrizione(tipoCodice).toLowerCase()
												.equals(splitStr[5].trim().toLowerCase())) {
											lineaUscente = dLinea;
											isLineaOk = true;
										}
									}
								}
								if (!isLineaOk) {
									errors.add(new BulkBulkRerouteError(rule, "Line " + splitStr[5] + " not found"));
									break;
								}
							}
							if (splitStr.length >= 7) {
								// The trimmed field goes to readCsvValue and its result is used as
								// returned.
								interpolato = BulkBulkRerouteInterpolationEnum.readCsvValue(splitStr[6].trim());
							} else {
								interpolato = BulkBulkRerouteInterpolationEnum.ANY;
							}
						}
						// Each Via line adds one more via station to the rule.
						rule.addLocalitaVia(dl.idLocalita, stopType, binario, lineaUscente, interpolato);
						break;
					} case "reroute": {
						// Reroute needs a line name and the next station (four fields); a fifth
						// field optionally sets the track at that station.
						if (splitStr.length < 4) {
							errors.add(new BulkBulkRerouteError(rule, "Wrong argument number for reroute rule: " + line));
							break;
						}
						// Reroute fields: nome_linea, localita_succ, binario
						BulkBulkRerouteStation ultimaStazione = rule.getUltimaStazioneReroute();
						// The chain grows from the last reroute station the rule reports; null
						// means there is no station to start from.
						if (ultimaStazione == null) {
							errors.add(new BulkBulkRerouteError(rule, "Cannot reroute on line " + splitStr[2] + " without knowing any prior station"));
							break;
						}
						Integer idLocalitaSuccessiva = null;
						DatiLocalita dl = mapLocalitaPerNome.get(splitStr[3].toLowerCase());
						if (dl == null) {
							errors.add(new BulkBulkRerouteError(rule, "Unknown station " + splitStr[3]));
							break;
						} else {
							idLocalitaSuccessiva = dl.idLocalita;
						}
						// The arc must run from the prior station to the next one in that
						// direction and belong to the named line.
						Integer idArco = getArcoTraLocalitaSuNomeLinea(io, ultimaStazione.getIdLocalita(), idLocalitaSuccessiva, splitStr[2], tipoCodice);
						if (idArco == null) {
							errors.add(new BulkBulkRerouteError(rule, "Edge connecting stations " + io.getInfrastruttura().mapLocalita().get(ultimaStazione.getIdLocalita()).getDescrizione(tipoCodice) + " and " + io.getInfrastruttura().mapLocalita().get(idLocalitaSuccessiva).getDescrizione(tipoCodice) + " on line " + splitStr[2] + " not found"));
							break;
						}
						
						BulkBulkRerouteEdge edge = new BulkBulkRerouteEdge(idArco);
						// Links prior station to the new edge and the edge to the new station,
						// which starts with stop type ANY and "keep" track data until the fifth
						// field says otherwise.
						ultimaStazione.setArcoUscente(edge);
						edge.setProssimaStazioneReroute(new BulkBulkRerouteStation(idLocalitaSuccessiva, BulkBulkRerouteStopType.ANY, BulkBulkRerouteDatiBinarioStazione.createKeep()));
						if (splitStr.length >= 5) {
							BulkBulkRerouteDatiBinarioStazione binarioStazione = null;
							String readStr = splitStr[4].trim().toLowerCase();
							// An empty field or the keep description means keep, the default
							// description means default, the any description is rejected, and
							// anything else must name a track at the next station.
							if (readStr.equals(BulkBulkRerouteDatiBinarioStazione.createKeep().getDescrizione(tipoCodice)) ||
									readStr.isEmpty()) {
								binarioStazione = BulkBulkRerouteDatiBinarioStazione.createKeep();
							} else {
								if (readStr.equals(BulkBulkRerouteDatiBinarioStazione.createDefault().getDescrizione(tipoCodice))) {
									binarioStazione = BulkBulkRerouteDatiBinarioStazione.createDefault();
								} else {
									if (readStr.equals(BulkBulkRerouteDatiBinarioStazione.createAny().getDescrizione(tipoCodice))) {
										errors.add(new BulkBulkRerouteError(rule, "Rerouting track cannot have value \"any\""));
										break;
									}
									Map<String,DatiBinario> mapBinariLocalitaPerNome = getMapBinariLocalitaPerNome(io, tipoCodice, idLocalitaSuccessiva);
									// Null means the next station has no track map at all, which
									// is reported with the edge message.
									if (mapBinariLocalitaPerNome == null) {
										errors.add(new BulkBulkRerouteError(rule, "Edge connecting stations " + io.getInfrastruttura().mapLocalita().get(ultimaStazione.getIdLocalita()).getDescrizione(tipoCodice) + " and " + io.getInfrastruttura().mapLocalita().get(idLocalitaSuccessiva).getDescrizione(tipoCodice) + " on line " + splitStr[2] + " not found"));
										break;
									} else {
										DatiBinario datiBinario = mapBinariLocalitaPerNome.get(readStr);
										if (datiBinario == null) {
											errors.add(new BulkBulkRerouteError(rule, "Track " + splitStr[4] + " not found at rerouting station " + io.getInfrastruttura().mapLocalita().get(idLocalitaSuccessiva).getDescrizione(tipoCodice)));
											break;
										}
										binarioStazione = BulkBulkRerouteDatiBinarioStazione.createDatiBinario(datiBinario);
									}
								}
							}
							// Branches that failed broke out before this point, leaving the keep
							// track, but their error still removes the rule.
							edge.getProssimaStazioneReroute().setDatiBinario(binarioStazione);
						}
						break;
					} default: {
						errors.add(new BulkBulkRerouteError(rule, "Invalid identifier " + splitStr[1]));
						break;
					}
				}
			}
		} catch (IOException ioe) {
			throw new BulkBulkParseException("Exception: " + ioe.getMessage());
		}
		// Only rules created in this call are checked with isRerouteValido; existing rules
		// extended by this file are not checked here.
		for (BulkBulkRule rule : rulesAdded) {
			if (!rule.isRerouteValido(io)) {
				errors.add(new BulkBulkRerouteError(rule, "Rule specifies an invalid reroute path and was not imported"));
			}
		}
		// Removes every rule that appears in an error, including pre-existing rules touched by a
		// line in this file.
		for (BulkBulkRerouteError err : errors) {
			this.rulesSet.remove(err.getBulkBulkRule());
		}
		return errors;
	}
	
	/**
	 * Returns null when the station has no track map, so the caller can tell "no tracks" from
	 * "track not found"; keys are lowercased and later duplicates overwrite earlier ones.
	 */
	private Map<String,DatiBinario> getMapBinariLocalitaPerNome(InterfacciaOrario io, IDatiTipoCodice tipoCodice, int idLocalita) {
		if (io.getInfrastruttura().getBinariStazione(idLocalita) != null) {
			Map<String,DatiBinario> mapBinariLocalitaPerNome = new HashMap<String,DatiBinario>();
			for (DatiBinario db : io.getInfrastruttura().getBinariStazione(idLocalita).values()) {
				mapBinariLocalitaPerNome.put(db.getDescrizione(tipoCodice).toLowerCase(), db);
			}
			return mapBinariLocalitaPerNome;
		}
		return null;
	}
	
	/**
	 * Writes only rules that pass isRerouteValido and skips the rest without notice. Keywords are
	 * capitalised; the parser lowercases them, so the output reads back.
	 */
	void exportRulesToCsv(InterfacciaOrario io, IDatiTipoCodice tipoCodice, File csvFile) throws Exception {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(csvFile))) {
			for (BulkBulkRule rule : this.rulesSet) {
				if (rule.isRerouteValido(io)) {
					// The From line comes before From tracks because the parser resolves those
					// tracks against the origin station already set.
					bw.write(rule.getRuleIdentifier() + ";From;" + io.getInfrastruttura().mapLocalita().get(rule.getLocalitaProvenienza().getIdLocalita()).getDescrizione(tipoCodice) + ";" + rule.getLocalitaProvenienza().getStopType().toCsv() + "\n");
					if (rule.getIdBinariProvenienza() != null && !rule.getIdBinariProvenienza().isEmpty()) {
						bw.write(rule.getRuleIdentifier() + ";From tracks");
						for (int idBinario : rule.getIdBinariProvenienza()) {
							bw.write(";" + io.getInfrastruttura().getBinariStazione(rule.getLocalitaProvenienza().getIdLocalita()).get(idBinario).getDescrizione(tipoCodice));
						}
						bw.write("\n");
					}
					if (rule.getIdLineeProvenienza() != null && !rule.getIdLineeProvenienza().isEmpty()) {
						bw.write(rule.getRuleIdentifier() + ";From lines");
						for (int idLinea : rule.getIdLineeProvenienza()) {
							bw.write(";" + io.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(tipoCodice));
						}
						bw.write("\n");
					}
					bw.write(rule.getRuleIdentifier() + ";To;" + io.getInfrastruttura().mapLocalita().get(rule.getLocalitaDestinazione().getIdLocalita()).getDescrizione(tipoCodice) + ";" + rule.getLocalitaDestinazione().getStopType().toCsv() + "\n");
					if (rule.getIdBinariDestinazione() != null && !rule.getIdBinariDestinazione().isEmpty()) {
						bw.write(rule.getRuleIdentifier() + ";To tracks");
						for (int idBinario : rule.getIdBinariDestinazione()) {
							bw.write(";" + io.getInfrastruttura().getBinariStazione(rule.getLocalitaDestinazione().getIdLocalita()).get(idBinario).getDescrizione(tipoCodice));
						}
						bw.write("\n");
					}
					if (rule.getIdLineeDestinazione() != null && !rule.getIdLineeDestinazione().isEmpty()) {
						bw.write(rule.getRuleIdentifier() + ";To lines");
						for (int idLinea : rule.getIdLineeDestinazione()) {
							bw.write(";" + io.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(tipoCodice));
						}
						bw.write("\n");
					}
					if (rule.isStrictMatch()) {
						bw.write(rule.getRuleIdentifier() + ";Strict match\n");
					}
					for (BulkBulkRerouteViaStation via : rule.getLocalitaVia()) {
						// Via is always written with all seven fields, so a reimport restores the
						// same track, outgoing line and interpolation.
						bw.write(rule.getRuleIdentifier() + ";Via;" + io.getInfrastruttura().mapLocalita().get(via.getIdLocalita()).getDescrizione(tipoCodice) + ";" + via.getStopType().toCsv());
						bw.write(";" + via.getDatiBinario().getDescrizione(tipoCodice));
						bw.write(";" + (via.getLineaUscente() == null ? "any" : via.getLineaUscente().getDescrizione(tipoCodice)));
						bw.write(";" + via.getInterpolato().toCsv());
						bw.write("\n");
					}
					// Follows the chain from the origin's outgoing edge until an edge has no next
					// station, writing one Reroute line per step in chain order; the parser
					// rebuilds the chain by appending each to the last station.
					BulkBulkRerouteEdge edge = rule.getLocalitaProvenienza().getArcoUscente();
					while (edge != null && edge.getProssimaStazioneReroute() != null) {
						bw.write(rule.getRuleIdentifier() + ";Reroute;" + io.getInfrastruttura().mapLinee().get(io.getInfrastruttura().mapArchi().get(edge.getIdArco()).idLinea).getDescrizione(tipoCodice));
						bw.write(";" + io.getInfrastruttura().mapLocalita().get(edge.getProssimaStazioneReroute().getIdLocalita()).getDescrizione(tipoCodice));
						BulkBulkRerouteDatiBinarioStazione binario = edge.getProssimaStazioneReroute().getDatiBinario();
						// Keep is omitted: "R;Reroute;L;B" has four fields, and the parser then
						// leaves the keep track it set by default.
						if (!binario.isKeep()) {
							bw.write(";" + binario.getDescrizione(tipoCodice));
						}
						bw.write("\n");
						edge = edge.getProssimaStazioneReroute().getArcoUscente();
					}
				}
			}
		} catch (IOException ioe) {
			// The IOException is rethrown unchanged.
			throw ioe;
		}
	}
	
	/**
	 * Linear scan over all arcs; arcs with no line are skipped, the first arc matching both
	 * endpoints and the line name (ignoring case) is returned, and null means none.
	 */
	Integer getArcoTraLocalitaSuNomeLinea(InterfacciaOrario io, int idLocalitaDa, int idLocalitaA, String nomeLinea, IDatiTipoCodice tipoCodice) {
		for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
			if (da.idLocalitaProvenienza == idLocalitaDa && da.idLocalitaDestinazione == idLocalitaA &&
					da.idLinea != null &&
					io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice).toLowerCase().equals(nomeLinea.toLowerCase())) {
				return da.idArco;
			}
		}
		return null;
	}
	
	/**
	 * Removes each listed rule using the set's own ordering; rules not present are ignored.
	 */
	void removeRules(List<BulkBulkRule> rulesToRemove) {
		for (BulkBulkRule rule : rulesToRemove) {
			this.rulesSet.remove(rule);
		}
	}
	
	/**
	 * Does nothing when a rule with the same name, ignoring case, already exists.
	 */
	void createNewRule(String newName) {
		if (getRuleByCaseInsensitiveName(newName) == null) {
			this.rulesSet.add(new BulkBulkRule(newName));
		}
	}
	
	/**
	 * Delegates to the rule itself; unlike createNewRule, no case-insensitive lookup against
	 * existing names happens here.
	 */
	void renameRule(BulkBulkRule ruleToRename, String newName) {
		ruleToRename.rename(newName);
	}
	
}
