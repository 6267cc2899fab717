/*
 * Reads the train CSV files that auto-timetabling writes to its output folder and creates them as
 * trains in the timetable reached through io. The static importResults builds an instance and
 * hands over to the instance method. That method opens one action group on the action manager,
 * parses every file whose name starts with a numeric scenario prefix, and commits the group when
 * it stops. parseTrain groups consecutive rows that share a train number into a route and resolves
 * each station, track, event, time and line arc. aggiungoTreno then creates each train with a
 * unique number and sets its collection, category, trainset and default periodicity.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Component;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Gestisce l'import (output) da Auto Timetabling
 */
public class ACOAutoTTResultsImport {
	private final InterfacciaOrario io;
	private final IDatiTipoCodice tipoCodice;
	private final Integer nuovaCollezioneGruppiOriginali;
	/**
	 * When not null, every imported train is put in this collection and the Collection column of
	 * the CSV is ignored.
	 */
	private final Integer nuovaCollezioneGruppiCalcolati;
	private final Component parentComponent;
	private final ResourceBundle testi;

	public ACOAutoTTResultsImport(InterfacciaOrario io, IDatiTipoCodice tipoCodice,
			Integer nuovaCollezioneGruppiOriginali, Integer nuovaCollezioneGruppiCalcolati, Component parentComponent,
			ResourceBundle testi) {
		this.io = io;
		this.tipoCodice = tipoCodice;
		this.nuovaCollezioneGruppiOriginali = nuovaCollezioneGruppiOriginali;
		this.nuovaCollezioneGruppiCalcolati = nuovaCollezioneGruppiCalcolati;
		this.parentComponent = parentComponent;
		this.testi = testi;
	}

	public static ACOAutoTTImportResult importResults(File outputDir, InterfacciaOrario io, IDatiTipoCodice tipoCodice,
			Integer nuovaCollezioneGruppiOriginali, Integer nuovaCollezioneGruppiCalcolati,
			Component parentComponent, ResourceBundle testi) {
		ACOAutoTTResultsImport resultsImport = new ACOAutoTTResultsImport(io, tipoCodice,
				nuovaCollezioneGruppiOriginali, nuovaCollezioneGruppiCalcolati, parentComponent, testi);

		return resultsImport.importResults(outputDir);
	}

	public ACOAutoTTImportResult importResults(File outputDir) {
		new ParserLog();
		
		// The folder is checked before the action group is opened, so this early exit leaves no
		// group that was begun but never committed.
		if (!outputDir.exists()) {
			writeErrorMessage(parentComponent, testi, "ACOAutoTTResultsImport.missingFile", outputDir.getAbsolutePath());
			return null;
		}

		// All trains created below go into this one group, and every exit path after this point
		// commits it.
		io.getAzioniManager().iniziaGruppoAzioni();
		
		for (File f : outputDir.listFiles()) {
			String fileName = f.getName();
			// For example "3_trains.csv" yields "3", which parses and the file is read, while
			// "summary.csv" yields "summary.csv", whose NumberFormatException skips that file
			// only.
			String scenarioS = fileName.split("_")[0];
			try {
				// Il nome del file deve iniziare con il numero dello scenario
				Integer.parseInt(scenarioS);
				parseTrain(f);
			} catch (NumberFormatException | IOException | PermessiException | NoTrainSetDefinedException ex) {
				// Treno letto male (non grave)
				ex.printStackTrace();
			} catch (IllegalArgumentException ex) {
				// NumberFormatException is caught by the clause above, so this clause handles
				// other errors, such as a missing column name in CSVRecord.get. It stops the whole
				// import and keeps the trains created so far.
				ex.printStackTrace();
				io.getAzioniManager().commitGruppoAzioni();
				return null;
			}
			
		}
		io.getAzioniManager().commitGruppoAzioni();

		return null;
	}

	private void parseTrain(File file) throws IOException, PermessiException, NoTrainSetDefinedException {
		// Fields are separated by semicolons, and the first record is read as the header, so
		// columns are fetched by name.
		CSVFormat format = CSVFormat.newFormat(';');

		String numeroTreno = null;
		String collection = null;
		String category = null;
		String trainset = null;

		OraParser oraParser = new StandardOraParser();

		LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<DatiPercorsoLocalita>();

		Map<String, IDatiLocalita> mapLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice);
		// Mappa nome linea -> dati linea
		Map<String, DatiLinea> mapNomiLinee = io.getInfrastruttura().mapLinee().values().stream().collect(Collectors.toMap(k -> k.getDescrizione(tipoCodice), v -> v));

		// Holds the Line column of the previous row. The arc that leaves the previous station can
		// only be resolved here, once the next station is known.
		String lastLine = null;

		// Consecutive rows with the same Train Number form one train. When the number changes, the
		// route collected so far is saved as a train.
		for (CSVRecord record : CSVParser.parse(new FileReader(file), format.withFirstRecordAsHeader())) {
			String numeroTrenoRiga = record.get("Train Number");
			if (numeroTreno == null) {
				numeroTreno = numeroTrenoRiga;
			} else if (!numeroTreno.equals(numeroTrenoRiga)) {
				// Nuovo treno, aggiungo precedente
				aggiungoTreno(numeroTreno, collection, category, trainset, percorso);

				// Parsing nuovo treno
				percorso = new LinkedList<>();
				collection = null;
				category = null;
				trainset = null;
				numeroTreno = null;
			}

			// Only the first row of each train is used for collection, category and trainset,
			// because each value is read only while it is still null.
			if (collection == null) {
				collection = record.get("Collection");
			}
			if (category == null) {
				category = record.get("Category");
			}
			if (trainset == null) {
				trainset = record.get("Trainset");
			}

			String station = record.get("Station");
			String line = record.get("Line");
			String stationTrack = record.get("Station track");
			String passType = record.get("Event");
			String oraArr = record.get("ARR");
			String oraDep = record.get("DEP");

			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.idLocalita = mapLocalita.get(station).getID();

			// Determino binario
			if (!stationTrack.trim().isEmpty()) {
				// The track is matched by its description. When several tracks match, the last one
				// wins, and when none matches the track is left unset.
				for (DatiBinario db : io.getInfrastruttura().getBinariStazione(dpl.idLocalita).values()) {
					if (db.getDescrizione(tipoCodice).equals(stationTrack)) {
						dpl.idBinarioPiazzamento = db.idBinario;
					}
				}
			}

			// Determino tipo passaggio
			switch (passType) {
			// Any event other than these four is treated as a pass-through.
			case "Begin":
				dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
				break;
			case "Pass":
				dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
				break;
			case "Stop":
				dpl.tipoPassaggio = TipoPassaggio.FERMATA;
				break;
			case "End":
				dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
				break;
			default:
				dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			}

			// Determino arrivo/partenza
			if (!oraArr.trim().isEmpty()) {
				// An empty time cell leaves that time unset, as at the first station, which only
				// departs.
				dpl.oraArrivo = oraParser.parsaOra(oraArr);
			}
			if (!oraDep.trim().isEmpty()) {
				dpl.oraPartenza = oraParser.parsaOra(oraDep);
			}

			// Determino arco sulla tratta
			if (lastLine != null && !lastLine.trim().isEmpty()) {
				DatiPercorsoLocalita lastDpl = percorso.getLast();
				lastDpl.datiPercorsoArco = new DatiPercorsoArco();
				DatiLinea dl = mapNomiLinee.get(lastLine.trim());
				for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
					// If several arcs match, the last one wins. If none matches, the arc object
					// stays with no id.
					if (Integer.valueOf(dl.getID()).equals(da.idLinea) && lastDpl.idLocalita == da.idLocalitaProvenienza
							&& dpl.idLocalita == da.idLocalitaDestinazione) {
						lastDpl.datiPercorsoArco.idArco = da.idArco;
					}
				}
			}

			percorso.add(dpl);

			lastLine = line;
		}

		// The last train in the file is never followed by a change of number, so it is saved here.
		aggiungoTreno(numeroTreno, collection, category, trainset, percorso);
	}

	/**
	 * Appends "#1", "#2" and so on until the number is free. For example, if "123" and "123#1"
	 * already exist, the result is "123#2".
	 */
	private String getNumeroTrenoUnivoco(String numero) {
		String numeroUnivoco = numero;
		int i = 1;
		while (io.getTreni().getIDTrenoDaNumero(numeroUnivoco) != null) {
			numeroUnivoco = numero + "#" + (i++);
		}
		return numeroUnivoco;
	}

	private void aggiungoTreno(String numeroTreno, String collection, String category, String trainset,
			LinkedList<DatiPercorsoLocalita> percorso) throws PermessiException, NoTrainSetDefinedException {
		// Genero numero univoco
		numeroTreno = getNumeroTrenoUnivoco(numeroTreno);

		// Creo il treno
		IDTreno idTreno = io.getTreni().creaNuovoTreno(numeroTreno, percorso);

		// A fixed target collection takes precedence over the collection named in the file.
		if (nuovaCollezioneGruppiCalcolati != null) {
			io.getTreni().setCollezioneTreno(idTreno, nuovaCollezioneGruppiCalcolati);
		} else if (collection != null) {
			// Determino la collezione a partire dal nome
			// TODO: Dare errore se non trovata collection
			for (DatiCollezione collezione : io.getRotabili().mapCollezioni().values()) {
				// An exact match on the description is needed. If no collection matches, the train
				// keeps no collection set here.
				if (collezione.descrizione.equals(collection)) {
					io.getTreni().setCollezioneTreno(idTreno, collezione.idCollezione);
				}
			}
		}

		if (category != null) {
			// Determino la categoria a partire dal nome
			IDatiCategoriaTreno categoria = io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice,
					category);
			// An unknown category or trainset name is silently ignored.
			if (categoria != null) {
				io.getTreni().setCategoriaTreno(idTreno, categoria.getID());
			} 
		} 

		if (trainset != null) {
			IDatiComposizione composizione = io.getDatiComuni().getComposizioni().getComposizioneDaNome(trainset,
					tipoCodice);
			if (composizione != null) {
				io.getTreni().setComposizioneTreno(idTreno, composizione);
			}
		}
		
		// The default periodicity is set last, after the train and all its attributes exist.
		io.getTreni().setPeriodicitaTrenoDefault(idTreno);
	}

	private void writeErrorMessage(Component parentComponent, ResourceBundle testi, String messageKey, Object... params) {
		TrenoOptionPane.showMessageDialog(parentComponent,
				MessageFormat.format(testi.getString(messageKey), params),
				2);
	}

}
