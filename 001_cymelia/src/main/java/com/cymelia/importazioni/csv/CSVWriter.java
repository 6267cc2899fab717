/*
 * Exports the timetables of a set of trains to a delimited CSV file: one header row, then one row
 * per stop on each train's route. The static entry point opens the printer, builds an instance and
 * hands over to scriviCsv, which writes the header and walks the trains in the set. For each
 * train, the train-level values are looked up once, and each stop is then resolved through small
 * lookup helpers. Travel-time columns come from recursive getters: when interpolated stops are
 * skipped, the arc times of those hidden stops are folded into the row of the visible stop before
 * them. The column titles come from a resource bundle held in a static field that the constructor
 * fills, so the header can only be written after an instance exists.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVWriter {

	private InterfacciaOrario interfacciaOrario;
	private CsvExport.InformazioniEsportazione ie;
	/**
	 * Static, so it is replaced by every constructor call and shared with the static writeHeader,
	 * which reads it without loading it.
	 */
	private static ResourceBundle testi;
	private MyTimeFormat formatOra;
	private DBConnector con;
	private Map<Integer, DatiLinea> mapLinee;


	/**
	 * Loads the texts for TrenoMain.lingua and checks that the bundle's VersioneProgramma matches
	 * TrenoMain.versioneProgramma; on a mismatch or a missing bundle the whole process ends. It
	 * also caches the line map that getNomeLineaUscente uses for every stop.
	 */
	private CSVWriter(InterfacciaOrario interfacciaOrario, CsvExport.InformazioniEsportazione ie) throws Exception{
		this.interfacciaOrario = interfacciaOrario;
		this.ie = ie;

    	// i testi
		try {
			testi = ResourceBundle.getBundle("com.cymelia.importazioni.csv.testi", TrenoMain.lingua);
			if(!( testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma) )){				
				System.exit(0);
			}
		}catch(MissingResourceException e){
			System.exit(0);
		}

		formatOra = new MyTimeFormat("HH:mm:ss");
		con = new DBConnector(ie.trenoBase.trenoMain.connection, ie.trenoBase.datiScenario.idScenario);
		mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
	}

	/**
	 * Any exception is printed and turned into false. This includes an empty separator failing on
	 * charAt(0) while the resource is opened, the constructor, and lookups inside the rows.
	 * Try-with-resources closes the printer and its FileWriter in every case, so a failed export
	 * can leave a partly written file.
	 */
	static boolean esporta( 	InterfacciaOrario interfacciaOrario,
			 					CsvExport.InformazioniEsportazione ie){
		try (CSVPrinter writer = new CSVPrinter(new FileWriter(ie.file), CSVFormat.RFC4180
																					.withDelimiter(ie.separator.charAt(0))))
		{
			CSVWriter csvWriter = new CSVWriter(interfacciaOrario, ie);
			csvWriter.scriviCsv(writer);
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}


		return true;
	}




	/**
	 * The header goes first, then one block of rows per train, in the iteration order of
	 * ie.setTreni.
	 */
	protected void scriviCsv(CSVPrinter writer) throws IOException {
		CSVWriter.writeHeader(writer);
		for (IDTreno idTreno : ie.setTreni) {
			scriviTreno(idTreno, writer);
		}
	}




	/**
	 * Writes 29 titles whose order must match the 29 values built in scriviTreno; adding or moving
	 * a column means changing both lists together.
	 */
	private static void writeHeader(CSVPrinter writer) throws IOException {
		List<String> columns = Arrays.asList(
				testi.getString("CSVWriter.numeroTreno"),
				testi.getString("CSVWriter.localita"),
				testi.getString("CSVWriter.oraArrivo"),
				testi.getString("CSVWriter.oraPartenza"),
				testi.getString("CSVWriter.tipoPassaggio"),
				testi.getString("CSVWriter.binario"),
				testi.getString("CSVWriter.linea"),
				testi.getString("CSVWriter.classifica"),
				testi.getString("CSVWriter.composizione"),
				testi.getString("CSVWriter.colore"),
				testi.getString("CSVWriter.tempoDiSostaMinimo"),
				testi.getString("CSVWriter.tempoDiSostaAddizionale"),
				testi.getString("CSVWriter.tempoDiSostaSupplementare"),
				testi.getString("CSVWriter.tempoPercorrenzaMinimo"),
				testi.getString("CSVWriter.tempoPercorrenzaAggiunto"),
				testi.getString("CSVWriter.tempoPercorrenzaSupplementare"),
				testi.getString("CSVWriter.tempoPercorrenzaUlteriore"),
				testi.getString("CSVWriter.serviceCode"),
				testi.getString("CSVWriter.publishedArrival"),
				testi.getString("CSVWriter.publishedDeparture"),
				testi.getString("CSVWriter.interpolation"),
				testi.getString("CSVWriter.trainComment"),
				testi.getString("CSVWriter.edgeLength"),
				testi.getString("CSVWriter.collection"),
				testi.getString("CSVWriter.passaggio"),
				testi.getString("CSVWriter.toc"),
				testi.getString("CSVWriter.tpSpeed"),
				testi.getString("CSVWriter.maxSpeed"),
				testi.getString("CSVWriter.operatingDays")
		);

		writer.printRecord(columns);
	}




	private void scriviTreno(IDTreno idTreno, CSVPrinter writer)
			throws IOException
	{
		// Le informazioni sul treno
		String trainNumber = interfacciaOrario.getTreni().getNumeroTreno(idTreno);

		Integer idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
		// A train with no category gets an empty category cell instead of a lookup.
		String nomeClassifica = (idClassifica == null)?
								""
								:	interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idClassifica)
																													.getDescrizione(ie.tipoCodice);
		String nomeTreno = interfacciaOrario.getTreni().getNomeTreno(idTreno);
		// Each run of CR or LF characters becomes two literal backslashes, because the replacement
		// string is unescaped twice (Java literal, then regex replacement). For example, "A\r\nB"
		// becomes A\\B, so each record stays on one physical line.
		if (nomeTreno == null)	nomeTreno = "";
		else					nomeTreno = nomeTreno.replaceAll("[\\r\\n]+", "\\\\\\\\");

		int idCollezioneTreno = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
		DatiCollezione datiCollezione = interfacciaOrario.getRotabili().mapCollezioni().get(idCollezioneTreno);
		String collezione = 	datiCollezione.descrizione;

		Color color = interfacciaOrario.getTreni().getColoreTreno(idTreno, false);

		Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
		String nomeGestore = (idGestore != null)?
								interfacciaOrario.getDatiComuni().getGestori().getGestoreDaID(idGestore)
																				.getDescrizione(ie.tipoCodice)
								:	"";

		// Le informazioni sul percorso.
		List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);

		for (DatiPercorsoLocalita dpl : percorso)
		{
			// With skipInterpolato set, interpolated stops get no row of their own; the
			// travel-time getters add their arc times to the previous written row.
			if(		ie.skipInterpolato == true
				&&	dpl.orarioInterpolato == true	)	{continue;}

			String descrizioneLocalita = getNomeLocalita(dpl);
			String nomeBinarioPiazzamento = getNomeBinarioPiazzamento(dpl);
			String nomeLineaUscente = getNomeLineaUscente(dpl);

			String oraArrivo = 	calcolaOra(dpl.oraArrivo);
			String oraPartenza = 	calcolaOra(dpl.oraPartenza);
			String oraArrivoPubblicato = 	calcolaOra(dpl.arrivoPubblicato);
			String oraPartenzaPubblicata = 	calcolaOra(dpl.partenzaPubblicata);

			String tipoPassaggio = dpl.tipoPassaggio.toCSV();
			String nomeComposizione = getNomeComposizione(dpl);

			// The stop's outgoing arc; when it is null the length, travel-time, service-code and
			// speed columns are left empty.
			DatiPercorsoArco dpa = dpl.datiPercorsoArco;
			Integer lunghezzaArco = null;
			if(dpa != null){
				lunghezzaArco = interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco).lunghezza;
			}

			// periodicita
			Integer idServizio = null;
			// Keeps the last entry in list order whose daPassaggio is not after this stop. For
			// example, entries (daPassaggio 1, service 7) and (4, service 9) give 9 for stop 5 and
			// 7 for stop 3; if no entry applies, the cell is empty.
			for(DatiPeriodicitaTreno dpt : interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno)) {
				if(dpt.daPassaggio <= dpl.passaggio) {
					idServizio = dpt.idServizio;
				}
			}
			String nomePeriodicita = ( idServizio == null )? "" : interfacciaOrario.getPeriodicita()
																						.getPeriodicitaServizio(idServizio)
																								.getNomeCompleto();

			// Scrittura sullo stream
			List<String> columns = Arrays.asList(
					//numero treno
					trainNumber,
					//localita
					descrizioneLocalita,
					//arrivo
					oraArrivo,
					//partenza
					oraPartenza,
					//tipo passaggio
					tipoPassaggio,
					//binario di piazzamento
					nomeBinarioPiazzamento,
					//linea uscente
					nomeLineaUscente,
					//categoria treno
					nomeClassifica,
					//nome composizione
					nomeComposizione,
					//colore treno
					(color != null)? DatiCategoriaTreno.daColoreAStringaHex(color) : "",
					//tempo di sosta minimo
					toString(dpl.tempoDiSostaMinimo),
					//tempo di sosta aggiunto
					toString(dpl.tempoDiSostaAddizionale),
					//tempo di sosta supplementare
					toString(dpl.tempoDiSostaSupplementare),
					//tempi di percorrenza
					//tempo di percorrenza minimo
					(dpa == null) ? "" : toString(getTempoPercorrenzaMinimo(percorso, dpl.passaggio)),
					//tempo di percorrenza aggiunto
					(dpa == null) ? "" : toString(getTempoPercorrenzaAddizionale(percorso, dpl.passaggio)),
					//tempo di percorrenza supplementare
					(dpa == null) ? "" : toString(getTempoPercorrenzaSupplementare(percorso, dpl.passaggio)),
					//tempo di percorrenza ulteriore
					(dpa == null) ? "" : toString(getTempoPercorrenzaUlteriore(percorso, dpl.passaggio)),
					//servicecode
					(dpa == null) ? "" : (dpa.getServiceCode() != null) ? dpa.getServiceCode() : "",
					//arrivo pubblicato
					oraArrivoPubblicato,
					//partenza pubblicata
					oraPartenzaPubblicata,
					//informazioni di interpolazione
					Boolean.toString(dpl.orarioInterpolato),
					nomeTreno,
					// lunghezza arco
					toString(lunghezzaArco),
					collezione,
					toString(dpl.passaggio),
					nomeGestore,
					(dpa == null) ? "" : toString(dpl.datiPercorsoArco.getVelocitaImpostazione()),
					(dpa == null) ? "" : toString(dpl.datiPercorsoArco.getVelocitaMassima()),
					nomePeriodicita
			);

			writer.printRecord(columns);
		}
	}

	/**
	 * Treats passaggio as 1-based, so index passaggio-1 is this stop and index passaggio is the
	 * next one. The last stop, or a stop without an arc, yields null. When skipping, each
	 * following interpolated stop adds its own arc. For example, with five stops where stops 2 and
	 * 3 are interpolated and arcs of 60, 30, 40 and 50: f(1) = 60 + f(2) = 60 + 30 + f(3) = 60 +
	 * 30 + 40 = 130, covering the stretch to stop 4. The (passaggio + 1) < size test stops the
	 * chaining one stop before the end.
	 */
	private Integer getTempoPercorrenzaMinimo(List<DatiPercorsoLocalita> percorso, int passaggio) {
		if((passaggio < percorso.size()) && (percorso.get(passaggio-1).datiPercorsoArco != null)) {
			Integer val = percorso.get(passaggio-1).datiPercorsoArco.tempoPercorrenzaMinimo;
			if (ie.skipInterpolato == true
				&& (passaggio + 1) < percorso.size()
				&& percorso.get(passaggio).orarioInterpolato== true) {
				return (somma(val, getTempoPercorrenzaMinimo(percorso, passaggio + 1)));
			}
			else {
				return val;
			}

		}
		else {
			return null;
		}
	}

	/**
	 * If the train's family stores additional allowances as percentages, the value is converted
	 * with percentualiInSecondiPercorrenza from the arc's minimum time and length; otherwise it is
	 * taken as stored. Chaining over interpolated stops works as in getTempoPercorrenzaMinimo.
	 */
	private Integer getTempoPercorrenzaAddizionale(List<DatiPercorsoLocalita> percorso, int passaggio) {
		if((passaggio < percorso.size()) && (percorso.get(passaggio-1).datiPercorsoArco != null)) {
			Integer val;
			DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
			if ( dpl.datiPercorsoArco != null
					&& dpl.datiPercorsoArco.tempoPercorrenzaAddizionale != null
					&& dpl.idTreno.getIDFamiglia() != null
					&& interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(dpl.idTreno.getIDFamiglia())) {
				val = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dpl.datiPercorsoArco.tempoPercorrenzaAddizionale, dpl.datiPercorsoArco.tempoPercorrenzaMinimo, interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).lunghezza);
			} else {
				val = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
			}
			if (ie.skipInterpolato == true
					&& (passaggio + 1) < percorso.size()
					&& percorso.get(passaggio).orarioInterpolato == true) {
				return (somma(val, getTempoPercorrenzaAddizionale(percorso, passaggio + 1)));
			}
			else {
				return val;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Same conversion and chaining as the additional allowance, but driven by the family's
	 * isAllungamentiPercentualiSupp flag and the supplementary value.
	 */
	private Integer getTempoPercorrenzaSupplementare(List<DatiPercorsoLocalita> percorso, int passaggio) {
		if((passaggio < percorso.size()) && (percorso.get(passaggio-1).datiPercorsoArco != null)) {
			Integer val;
			DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
			if ( dpl.datiPercorsoArco != null
					&& dpl.datiPercorsoArco.tempoPercorrenzaSupplementare != null
					&& dpl.idTreno.getIDFamiglia() != null
					&& interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(dpl.idTreno.getIDFamiglia())) {
				val = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dpl.datiPercorsoArco.tempoPercorrenzaSupplementare, dpl.datiPercorsoArco.tempoPercorrenzaMinimo, interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).lunghezza);
			} else {
				val = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
			}
				if (ie.skipInterpolato == true
						&& (passaggio + 1) < percorso.size()
						&& percorso.get(passaggio).orarioInterpolato == true) {
				return (somma(val, getTempoPercorrenzaSupplementare(percorso, passaggio + 1)));
			}
			else {
				return val;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Taken as stored, with no percentage conversion, and chained over interpolated stops like the
	 * minimum time.
	 */
	private Integer getTempoPercorrenzaUlteriore(List<DatiPercorsoLocalita> percorso, int passaggio) {
		if((passaggio < percorso.size()) && (percorso.get(passaggio-1).datiPercorsoArco != null)) {
			Integer val = percorso.get(passaggio-1).datiPercorsoArco.tempoPercorrenzaUlteriore;
			if (ie.skipInterpolato == true
					&& (passaggio + 1) < percorso.size()
					&& percorso.get(passaggio).orarioInterpolato== true) {
				return (somma(val, getTempoPercorrenzaUlteriore(percorso, passaggio + 1)));
			}
			else {
				return val;
			}

		}
		else {
			return null;
		}
	}

	/**
	 * Adds two values while treating null as absent, so a missing arc time does not blank the
	 * whole sum. For example, 60 plus null gives 60; the result is null only when both inputs are
	 * null.
	 */
	private Integer somma(Integer i1, Integer i2) {
		if(i1 == null && i2 == null) {
			return null;
		}
		else if (i1 == null) {
			return i2;
		}
		else if (i2 == null) {
			return i1;
		}
		else {
			return i1+i2;
		}
	}

	/**
	 * Null becomes an empty cell, so missing numbers never print as the text "null".
	 */
	private String toString(Integer integer){
    	if(integer == null)	{return "";}

    	return integer.toString();
    }

    /**
     * Looks up the composition in force at this stop's passaggio. A model without a description
     * for the export's code type is shown as "#" followed by its ID, and no model gives an empty
     * cell.
     */
    private String getNomeComposizione(DatiPercorsoLocalita dpl){
    	IDTreno idTreno = dpl.idTreno;
    	IDatiCambioComposizioneTreno dcc = 		interfacciaOrario.getTreni()
    																.getComposizioneTreno(idTreno, dpl.passaggio);
    	IDatiComposizione datiComposizione = dcc.getComposizioneModel();

    	if(datiComposizione != null){
    		String s  = datiComposizione.getDescrizione(ie.tipoCodice);
    		if(s == null){		return "#"+datiComposizione.getID();}
    		else{				return s;}
    	}
    	else{
    		return "";
    	}
    }

    /**
     * Prefers the description stored under the export's code type; otherwise it takes the first
     * value in the map's iteration order, and an empty map gives an empty cell. The line and
     * platform helpers below follow the same rule.
     */
    private String getNomeLocalita(DatiPercorsoLocalita dpl){
    	DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita);
    	if(dl.mappaDescrizioni.isEmpty())	{return "";}
    	if(dl.mappaDescrizioni.containsKey(ie.tipoCodice.getID()))	{return dl.mappaDescrizioni.get(ie.tipoCodice.getID());}

    	return dl.mappaDescrizioni.values().iterator().next();
    }

    /**
     * Any missing link in the chain gives an empty cell: no outgoing arc, an unknown arc, an arc
     * without a line, or a line absent from the cached map.
     */
    private String getNomeLineaUscente(DatiPercorsoLocalita dpl){
    	if(dpl.datiPercorsoArco == null)	{return "";}

    	DatiArco datiArco = interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco);
    	if(datiArco == null)				{return "";}

    	Integer idLinea = datiArco.idLinea;
    	if(idLinea == null)					{return "";}
   		if(mapLinee.containsKey(idLinea) == false)	{return "";}

    	DatiLinea datiLinea = mapLinee.get(idLinea);
    	if(datiLinea.mappaDescrizioni.isEmpty())	{return "";}
    	if(datiLinea.mappaDescrizioni.containsKey(ie.tipoCodice.getID()))	{	return	datiLinea
																							.mappaDescrizioni
																								.get(ie.tipoCodice.getID());}

    	return datiLinea.mappaDescrizioni.values().iterator().next();
    }

    /**
     * Platforms are looked up per stop location. A stop with no assigned platform, a location with
     * no platform map, or an unknown platform ID gives an empty cell.
     */
    private String getNomeBinarioPiazzamento(DatiPercorsoLocalita dpl){
    	if(dpl.idBinarioPiazzamento == null)	{return "";}

    	Map<Integer, DatiBinario>binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);
   		if(binariStazione == null)				{return "";}
    	if(binariStazione.containsKey(dpl.idBinarioPiazzamento) == false) {return "";}

    	DatiBinario datiBinario = binariStazione.get(dpl.idBinarioPiazzamento);
    	if(datiBinario.mappaDescrizioniBinario.isEmpty())	{return "";}
    	if(datiBinario.mappaDescrizioniBinario.containsKey(ie.tipoCodice.getID())){
    		return		datiBinario
    								.mappaDescrizioniBinario
    										.get(ie.tipoCodice.getID());}

    	return datiBinario.mappaDescrizioniBinario.values().iterator().next();
    }


    /**
     * A missing time gives an empty cell; otherwise the value is printed through the HH:mm:ss
     * pattern set in the constructor.
     */
    private String calcolaOra(Integer ora) {
		// Per dare il formato corretto all'ora
		return ora == null ? "" : formatOra.format(ora);
	}

}
