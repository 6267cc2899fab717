/*
 * Runs as a SwingWorker to export recorded train delay data to a semicolon-separated CSV file.
 * doInBackground first loads the raw recorded data for the selected days and trains into ct,
 * optionally filtering and interpolating it. It then walks each train and each of its reference
 * days in the range, writing one row per calling point with planned times, arrival and departure
 * deltas, and planned times plus deltas. Header labels and error text come from the resource
 * bundle loaded in the constructor, and any exception during loading or writing ends in a warning
 * dialog instead of propagating.
 */
package com.cymelia.circolato.export;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.DatiRitardiPassaggio;
import com.cymelia.fondamentali.orari.DatiRitardiPercorso;
import com.cymelia.fondamentali.orari.DatiRitardiTreno;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.fondamentali.orari.TipoOrario;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.FileWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Esporta il circolato in formato CSV.
 */
public class ThreadExportCircolato extends SwingWorker {

	//sorgente dati
	private final Integer giornataInizioSelezionata;
	private final Integer giornataFineSelezionata;
	private final String saveFile;
	private final Collection<IDTreno> collTreni;
	/**
	 * Filtering happens only when this is set, so interpolations are computed only when both
	 * filtra and interpola are true; esporta also passes interpola to getPassaggi.
	 */
	private final boolean filtra;
	private final boolean interpola;
	/**
	 * When true, trains and days without recorded data are still written, using the planned
	 * route's calling points and leaving the delay and adjusted-time columns blank.
	 */
	private final boolean includiSenzaCircolato;
	private final TrenoBase tb;
	private final Integer idTipoCodice;
		
	//dati di lavorazione
	private Rete rete;
	private PianificatoTreni pt;
	private CircolatoTreni ct;
	
	//altri
	private TrenoFrame parent;
    private InterfacciaOrario io;
	private ResourceBundle testi; 
	
	// internals
	private final String separator = ";";
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	public ThreadExportCircolato(TrenoFrame parent, TrenoBase tb, InterfacciaOrario io,
			PianificatoTreni pt, CircolatoTreni ct, Rete rete, Integer idTipoCodice,
			Integer giornataInizioSelezionata, Integer giornataFineSelezionata, String saveFile, 
			Collection<IDTreno> treni, boolean filtra, boolean interpola, boolean includiSenzaCircolato) {
		this.parent = parent;
		this.tb = tb;
		this.pt = pt;
		this.ct = ct;
		this.rete = rete;
		this.idTipoCodice = idTipoCodice;
		this.giornataInizioSelezionata = giornataInizioSelezionata;
		this.giornataFineSelezionata = giornataFineSelezionata;
		// The extension is added only when missing, and the check is case-sensitive: "turni"
		// becomes "turni.csv", "turni.csv" stays, and "turni.CSV" becomes "turni.CSV.csv".
		this.saveFile = saveFile + (saveFile.endsWith(".csv") ? "" : ".csv");
		this.collTreni = treni;
		this.filtra = filtra;
		this.interpola = interpola;
		this.includiSenzaCircolato = includiSenzaCircolato;
        this.io = io;
		try {
			testi = ResourceBundle.getBundle("com.cymelia.circolato.export.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		} catch (MissingResourceException e) {
			System.exit(0);
		}
	}
	
	/**
	 * Must run before esporta, which reads the data this loads into ct; the train collection is
	 * copied into a HashSet, so a train listed twice is loaded once.
	 */
	private void caricaDati() throws Exception {
		ct.caricaDatiGrezzi(getInsiemeGiornate(giornataInizioSelezionata, giornataFineSelezionata), new HashSet<>(collTreni), null);
		if (filtra) {
			ct.filtraCircolato();
			if(interpola) ct.calcolaInterpolazioni();
		}
	}
	
	private void esporta(String saveFile) throws Exception {
		// Only the first character of separator is used as the delimiter. Try-with-resources
		// closes the printer and its FileWriter even when a record fails, leaving whatever rows
		// were already written.
		try(CSVPrinter writer = new CSVPrinter(new FileWriter(saveFile), 
				CSVFormat.RFC4180.withDelimiter(separator.charAt(0)))) {	
			//scrivo l'intestazione
			writer.printRecord(Arrays.asList(
				testi.getString("exportCircolato.headerIdTreno"), //Train ID
				testi.getString("exportCircolato.headerNumeroTreno"), //Train Number
				testi.getString("exportCircolato.headerData"), //Date
				testi.getString("exportCircolato.headerPassaggio"), //Calling point ID
				testi.getString("exportCircolato.headerStazione"), //Station Name
				testi.getString("exportCircolato.headerDifferenzaArrivo"), //Delay on arrival
				testi.getString("exportCircolato.headerDifferenzaPartenza"), //Delay on departure
				testi.getString("exportCircolato.headerPianificatoArrivo"), //Scheduled Arrival Time
				testi.getString("exportCircolato.headerPianificatoPartenza"), //Scheduled Departure Time
				testi.getString("exportCircolato.headerOrarioArrivo"), //Aligned Arrival Time
				testi.getString("exportCircolato.headerOrarioPartenza") //Aligned Departure Time
				));
			for (IDTreno idt : collTreni) {
				DatiRitardiTreno dtc = ct.getCircolatoTreno(idt);
				// Without includiSenzaCircolato, a train with no recorded data is skipped; with
				// it, dtc may be null, so rp is null for every day.
				if (dtc != null || includiSenzaCircolato) {
					//mi ricavo le giornate con riferimento che sono attive (in simulazione o in circolato)
					for (Integer gg : pt.getGiornateRiferimentoTreno(idt, giornataInizioSelezionata, giornataFineSelezionata)) {
						DatiRitardiPercorso rp = dtc == null ? null : dtc.getRitardiGiornata(gg);
						List<Integer> passaggi = new LinkedList<>();
						// Without includiSenzaCircolato, only calling points in the day's recorded
						// data are written and days without data are skipped; with it, the full
						// planned route is written every day, with blank delay columns where no
						// data exists.
						if (!includiSenzaCircolato) {
							if (rp != null) {
								passaggi = rp.getPassaggi(interpola);
							} else {
								continue;
							}
						} else {						
							for (DatiPercorsoLocalita datiPercorsoLocalita : pt.getPercorsoTreno(idt)) {
								passaggi.add(datiPercorsoLocalita.passaggio);
							}
						}
						//scrivere solo i passaggi presenti per soli ritardi		
						//solo i relativi ai passaggi modificati nel circolato
						for (Integer pass : passaggi) {		
							DatiRitardiPassaggio rpass = rp !=null ? rp.getRitardiPassaggio(pass) : null;
							Integer arrPianif = pt.getOrario(idt, TipoOrario.ARRIVO, pass);
							Integer partPianif = pt.getOrario(idt, TipoOrario.PARTENZA, pass);
							// The adjusted time is the planned time plus the delta: a planned
							// arrival of 36000 with a delta of 120 gives 36120. It stays null, and
							// prints as empty, when either part is missing.
							Integer arrAss = rpass == null ? null : arrPianif == null || rpass.getDifferenzaArrivo() == null ? null : arrPianif + rpass.getDifferenzaArrivo();
							Integer partAss = rpass == null ? null : partPianif == null || rpass.getDifferenzaPartenza() == null ? null : partPianif + rpass.getDifferenzaPartenza();
							String daStr = rpass == null ? "" : rpass.getDifferenzaArrivo() == null ? "" : rpass.getDifferenzaArrivo().toString();
							String dpStr = rpass == null ? "" : rpass.getDifferenzaPartenza() == null ? "" : rpass.getDifferenzaPartenza().toString();
							String arrPianifStr = arrPianif == null ? "" : arrPianif.toString();
							String partPianifStr = partPianif == null ? "" : partPianif.toString();
							String arrAssStr = arrAss == null ? "" : arrAss.toString();
							String partAssStr = partAss == null ? "" : partAss.toString();				
							String nomeStazione = pt.getNomeStazioneDaPassaggioTreno(idt, pass, idTipoCodice);
							if (nomeStazione == null) nomeStazione = "";
							writer.printRecord(Arrays.asList(new Serializable[] {
									idt.getIDTreno(),
									pt.getNumeroTreno(idt),
									sdf.format(CalcoliDate.dataDaGiornata(tb.datiScenario.dataInizio, gg)),
									pass,
									nomeStazione,
									daStr,
									dpStr,
									arrPianifStr,
									partPianifStr,
									arrAssStr,
									partAssStr
								}));
						}
					}
				}
			}
		}
	}
	
	private Set<Integer> getInsiemeGiornate(Integer giornataInizio, Integer giornataFine) {
		Set<Integer> giornate = new HashSet<>();
		// The range is inclusive and starts one day before giornataInizio, clamped at 0. For
		// example, start 3 and end 5 give {2,3,4,5}, and start 0 and end 2 give {0,1,2}. A start
		// greater than end+1 gives an empty set.
		for (int gg = Math.max(0, giornataInizio - 1); gg <= giornataFine; gg++) {
			giornate.add(gg);
		}
		return giornate;
	}
	
	@Override
	protected Object doInBackground() {		
		try {	
            // An exception from either step is caught below and shown with its message appended;
            // the worker's result is always null.
            caricaDati();
            esporta(saveFile);
		} catch (Exception e) {
			TrenoOptionPane.showMessageDialog(parent, testi.getString("exportCircolato.exportFallito") 
					+ e.getMessage(), testi.getString("exportCircolato.erroreGenericoTitolo"), JOptionPane.WARNING_MESSAGE);
		} 
		return null;
	}
	
}
