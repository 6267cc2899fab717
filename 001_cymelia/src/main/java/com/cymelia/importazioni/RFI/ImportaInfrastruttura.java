package com.cymelia.importazioni.RFI;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Swing background task that imports localities and arcs from a TNaz fixed-width file, with an
 * optional RFI CSV that maps arcs to lines. The TNaz file is read twice: pass one creates the
 * localities and pass two creates the arcs that join them.
 */
class ImportaInfrastruttura extends SwingWorker {

	
	private final ImportaInfrastrutturaDaTNaz parent;
	private final File fileTNaz;
	private final File fileLineeRFI;
	private final InterfacciaOrario io;
	private final IDatiTipoCodice dtcTNaz;
	private final IDatiTipoCodice dtcRFI;
	
	
		
	ImportaInfrastruttura(ImportaInfrastrutturaDaTNaz parent,InterfacciaOrario io,File fileTNaz,File fileLinee,IDatiTipoCodice dtcTNaz,IDatiTipoCodice dtcRFI)
	{
		this.parent=parent;
		this.fileTNaz=fileTNaz;
		this.fileLineeRFI=fileLinee;
		this.io=io;
		this.dtcTNaz=dtcTNaz;
		this.dtcRFI=dtcRFI;
	}
	/**
	 * Runs off the event dispatch thread. Any exception is printed and returned, so done() reports
	 * it instead of completion; what was imported before it stays in the project.
	 */
	@Override
	public Object doInBackground() {
		try {
			// cerca l'operatore RFI
			IDatiGestore gestoreRFI = io.getDatiComuni().getGestori()
					.cercaGestore(dtcRFI, "83");
			// Both passes give new localities and arcs this manager's ID, so without it nothing is
			// imported.
			if (gestoreRFI == null) {
				TrenoOptionPane.showMessageDialog(parent, "Non esiste l'operatore corrispondente ad RFI (operatore 83)", "",
						JOptionPane.WARNING_MESSAGE);
				return null;
			}
			
			// importa le localita
			Charset ansi = Charset.forName("Cp1252");
			BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(fileTNaz), ansi));
			String line = bf.readLine();
			// carica quelle del DB
			System.out.println("Passo 1: importazione località");
			Map<String,Integer> mapLocalitaPresentiTNaz=io.getInfrastruttura().getMapNomiLocalita(dtcTNaz.getID());
			Map<String,Integer> mapLocalitaPresentiRFI=io.getInfrastruttura().getMapNomiLocalita(dtcRFI.getID());
			// contiene i nomi di localita TNaz che ho controllato per non andare a rileggere il db per sapere se esistono o no
			HashSet<String> nomiLocalitaTNazOK=new HashSet<>();
			
			// ciclo di importazione righe
		
			while (line != null) {
				// Only records whose type field is "05" describe stations. The length check guards
				// the substring. Records of 6 to 89 characters are reported and skipped.
				if (line.length() > 5 && line.substring(0, 2).contentEquals("05")) {
					if (line.length() >= 90) {
						String nomeTNaz = line.substring(9, 14);
						// -- controlla se la localita` è già presente nel db
						if (!nomiLocalitaTNazOK.contains(nomeTNaz)) {
							// se non è ancora stato controllato
							String nomeRFI = line.substring(14, 30).trim();
							// Column 81 marks a junction. "F" is stored as "S", so both map to the
							// same locality type name.
							String bivio=line.substring(81, 82);
							if (bivio.equals("F"))
								bivio="S";
							// The type name is the junction flag followed by two characters from
							// columns 88 to 89, for example "S" + "01" gives "S01".
							String tipologiaLocalita =bivio+ line.substring(88, 90);
							// cerca se la localita` e` attesa dal db: controlla nome file tnaz e nome file RFI
							if (mapLocalitaPresentiTNaz.containsKey(nomeTNaz)  &&  
								mapLocalitaPresentiRFI.containsKey(nomeRFI)	&&
								mapLocalitaPresentiTNaz.get(nomeTNaz).intValue()==mapLocalitaPresentiRFI.get(nomeRFI).intValue()) {
								
								// controlla che il tipo sia lo stesso
								DatiLocalita dl = io.getInfrastruttura().mapLocalita()
										.get(mapLocalitaPresentiTNaz.get(nomeTNaz));
								IDatiTipoDiLocalita dtdl = dl.getTipo();
								// Se non è lo stesso, segnala un errore
								if (dtdl.getDescrizione(dtcTNaz).equals(tipologiaLocalita))
									// segna la località come controllata
									nomiLocalitaTNazOK.add(nomeTNaz);
								else
									System.out.println("Località " + nomeRFI + " di tipo errato: nel file " + tipologiaLocalita
											+ ", nel DB " + dtdl.getDescrizione(dtcTNaz));

							} else {
								// ...altrimenti la aggiunge
								DatiLocalita dl = new DatiLocalita(true);
								dl.idGestore = gestoreRFI.getID();
								dl.mappaDescrizioni.put(dtcTNaz.getID(), nomeTNaz);
								dl.mappaDescrizioni.put(dtcRFI.getID(), nomeRFI);
								dl.setTipo(
										io.getDatiComuni().getTipiDiLocalita().getTipoDiLocalitaDaNome(dtcTNaz, tipologiaLocalita));
								// usa il primo stationLoadFactor
								dl.setStationLoadFactor(io.getDatiComuni().getStationLoadFactor()
										.getListaStationLoadFactor().get(0));
								
								// aggiungo la localita
								io.getInfrastruttura().aggiungiLocalita(dl);
								
								// Both name maps are reloaded after each addition, so later lines
								// and pass two can resolve this new locality's ID.
								mapLocalitaPresentiTNaz=io.getInfrastruttura().getMapNomiLocalita(dtcTNaz.getID());
								mapLocalitaPresentiRFI=io.getInfrastruttura().getMapNomiLocalita(dtcRFI.getID());
								// segna la località come controllata
								nomiLocalitaTNazOK.add(nomeTNaz);

							}
						}
					} else {

						System.out.println("errore treno numero ???");
					}
				}
				line = bf.readLine();
			}
			bf.close();
						
			// decide la conversione numero arco=>linea,progressiva
			
			Map<String,RifLinea> conversioneArchiLineaDiretti=new HashMap<>();
			Map<String,RifLinea> conversioneArchiLineaInversi=new HashMap<>();
			// With no line file both conversion maps stay empty, and arcs are created without a
			// line.
			if (fileLineeRFI != null) {
				Map<String, IDatiLinea> mapLinee = new HashMap<>();
				Map<String, Integer> mapLineMaxProgressiva = new HashMap<>();
				
				FileReader fr = new FileReader(this.fileLineeRFI);
				Iterable<CSVRecord> records = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(fr);
				for (CSVRecord record : records) {
					String giurisdizione = record.get("Giurisdizione");
					int sez = Integer.parseInt(record.get("#sez"));
					String sezione = record.get("Sezione");
					int idx = Integer.parseInt(record.get("Idx"));
					String nomeArco = record.get("Codice Tratta");
					// tiene solo la sezione in senso pari e mette nome composto da quello pari e dell'inverso
					if (sez % 2 == 1) {
						String sezioneDiretta = sezione;
						// The last parenthesised part of the jurisdiction is added to the name, so
						// sections with the same endpoints under different jurisdictions become
						// separate lines.
						if (giurisdizione.contains(("(")))
							sezioneDiretta =  sezione + " " + giurisdizione.substring(giurisdizione.lastIndexOf("("));
						if (!mapLinee.containsKey(sezioneDiretta)) {
							IDatiLinea dl=io.getInfrastruttura().nuovaLinea(dtcRFI, sezioneDiretta);
							if (dl==null)
								System.out.println("asd");
							mapLinee.put(sezioneDiretta, dl);
							mapLineMaxProgressiva.put(sezioneDiretta, 0);
						} 

						IDatiLinea dl = mapLinee.get(sezioneDiretta);
						RifLinea rifLinea=new RifLinea();
						rifLinea.idLinea=dl.getID();
						rifLinea.progressivo=idx;
						
						conversioneArchiLineaDiretti.put(nomeArco, rifLinea);
							
						// Tracks the highest Idx seen per line. The reverse numbering below
						// depends on it.
						if (mapLineMaxProgressiva.get(sezioneDiretta) < idx)
							mapLineMaxProgressiva.put(sezioneDiretta, idx);

					} else {
						// senso dispari
						String[] sezioneA = sezione.split(" - ");
						// "A - B" becomes "B - A". A name without " - " throws here, and the
						// exception stops the rest of the import.
						String sezioneDiretta = sezioneA[1] + " - " + sezioneA[0];
						if (giurisdizione.contains(("(")))
							sezioneDiretta = sezioneDiretta + " " + giurisdizione.substring(giurisdizione.lastIndexOf("("));
						// A reverse section is matched only if its odd section appeared earlier in
						// the CSV. Otherwise its arcs get no line.
						if (mapLinee.containsKey(sezioneDiretta)) {
							
							IDatiLinea dl = mapLinee.get(sezioneDiretta);
							RifLinea rifLinea=new RifLinea();
							rifLinea.idLinea=dl.getID();
							
							int maxProgressivaLinea=mapLineMaxProgressiva.get(sezioneDiretta);
							// The order is mirrored. With a maximum of 5, reverse Idx 1 becomes 5
							// and Idx 5 becomes 1.
							rifLinea.progressivo=maxProgressivaLinea - idx + 1;
							conversioneArchiLineaInversi.put(nomeArco, rifLinea);
						}
					}

				}
				fr.close();
			}

			// importa gli archi
			System.out.println("Passo 2: importazione archi");
			bf = new BufferedReader(new InputStreamReader(new FileInputStream(fileTNaz), ansi));
			line = bf.readLine();

			long progressiva0 = 0;
			
			String nomeArco=null;
			String nomeStazione=null;
			String tipoArco=null;
			
			Map<String,Integer> mapArchiPresentiTNaz=io.getInfrastruttura().getMapNomiArchi(dtcTNaz.getID());
			// contiene i nomi di archi TNaz che ho controllato per non andare a rileggere il db per sapere se esistono o no
			HashSet<String> nomiArchiTNazOK=new HashSet<>();
			
			while (line != null) {
				// Each arc runs from the previous "05" record to this one. Its length is the
				// difference between the progressives in columns 38 to 44.
				if (line.length() >= 90 && line.substring(0, 2).contentEquals("05")) {

					String nomeArco1 = line.substring(76, 81);
					String nomeStazione1 = line.substring(9, 14);
					String tipoArco1 = line.substring(90, Math.min(91, line.length()));
					long progressiva1 = Long.parseLong(line.substring(38,45));

					// Example: progressives 12000 then 15300 give an arc of length 3300.
					long lunghezza = progressiva1 - progressiva0;
					if (lunghezza<0)
					{
						// la progressiva riparte: nessun arco tra la riga precedente e questa
						nomeArco=null;
						nomeStazione=null;
						tipoArco=null;
					}
					// controlla che l'arco non sia gia` stato importato
					if (!nomiArchiTNazOK.contains(nomeArco) && nomeArco!=null)
					{
						
						if (mapArchiPresentiTNaz.get(nomeArco)!=null)
						{
							// se il nome e` lo stesso controlla che sia lo stesso arco
							DatiArco da= io.getInfrastruttura().mapArchi().get(mapArchiPresentiTNaz.get(nomeArco));
							// The locality lookups here and below assume pass one stored every
							// station. An unknown name causes a NullPointerException that ends the
							// import.
							if (da.idLocalitaProvenienza==mapLocalitaPresentiTNaz.get(nomeStazione).intValue() &&
								da.idLocalitaDestinazione==mapLocalitaPresentiTNaz.get(nomeStazione1).intValue() &&
								da.lunghezza==(int)lunghezza)
							{
								nomiArchiTNazOK.add(nomeArco);
							}
							else
							{
								System.out.println("Arco "+nomeArco+" con dati errati: nel file "+nomeStazione+
										"-"+nomeStazione1);
							}
						}
						else
						{
							// lo crea			
							DatiArco datiArco = new DatiArco(true);

							
							datiArco.setDescrizione(dtcTNaz, nomeArco);
							datiArco.setDescrizione(dtcRFI, nomeArco);
							datiArco.idGestore = gestoreRFI.getID();
							datiArco.idLocalitaProvenienza = mapLocalitaPresentiTNaz.get(nomeStazione);
							datiArco.idLocalitaDestinazione =  mapLocalitaPresentiTNaz.get(nomeStazione1);
							
							datiArco.setTipo(
									io.getDatiComuni().getTipiDiArco().getTipoDiArcoDaNome(dtcTNaz, tipoArco));
										
							datiArco.lunghezza = (int)lunghezza;
														

							
							// se esiste la linea corrispondente allora crea le cose collegate alla linea
							String nomeArcoCut=Integer.parseInt(nomeArco)+"";
							
							 // è un arco di una linea in senso pari
							if (conversioneArchiLineaDiretti.containsKey(nomeArcoCut)) {
								RifLinea rifLinea= conversioneArchiLineaDiretti.get(nomeArcoCut);
								datiArco.idLinea = rifLinea.idLinea;									
								datiArco.progressivo = rifLinea.progressivo;
								datiArco.usoArco = IDatiArco.UsoArco.DN;

							} 
							// è un arco di una linea in senso dispari
							else if (conversioneArchiLineaInversi.containsKey(nomeArcoCut)) {
								RifLinea rifLinea= conversioneArchiLineaInversi.get(nomeArcoCut);
								datiArco.idLinea = rifLinea.idLinea;
								datiArco.progressivo = rifLinea.progressivo;
								datiArco.usoArco = IDatiArco.UsoArco.IN;
							}


							// lo aggiunge al progetto
							io.getInfrastruttura().aggiungiArco(datiArco);
							
							
							// aggiorna la lista in memoria
							mapArchiPresentiTNaz=io.getInfrastruttura().getMapNomiArchi(dtcTNaz.getID());
							nomiArchiTNazOK.add(nomeArco);
						}
						
					}
					nomeArco = nomeArco1;
					progressiva0 = progressiva1;
					nomeStazione=nomeStazione1;
					tipoArco = tipoArco1;

				}
				line = bf.readLine();
			}
			
			bf.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex;
		}
		return null;
	}

	
	/*
	 * Executed in event dispatching thread
	 */
	@Override
	public void done() {
		Object errore;
		try {
			errore = get();
		} catch (Exception ex) {
			errore = ex;
		}
        parent.jLabelStato.setText(errore == null ? "finito" : "errore: " + errore);

	}

	class RifLinea
	{
		int idLinea;
		int progressivo;
	}

}
