/*
 * Runs the external checker in the background: it writes the scenario to an XML file, lets the
 * user confirm or abort if the writer raised warnings, and launches the checker jar as a child
 * process. While the child runs, each line of its standard output is relayed to the parent
 * component as a dialog, status text or progress value. When the child exits with 0, the results
 * file is parsed into passed and failed lists. doInBackground returns a status code, and done
 * hands that code to the parent. The results and the last exception text are read through the
 * getters.
 */
package com.cymelia.ttprChecker;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.SwingWorker;

public class TTPRCheckerThread extends SwingWorker {

	/** Serializza le informazioni contenute nell'oggetto in ingresso */
	private TTPRXmlWriter xmlWriter;
	
	/** Componente che ha generato il thread */
	private TTPRChecker parent;
	
	/** File contenente il programma TTPRChecker */
	private File ttprCheckerFile;
	
	/** File contenente elenco di controlli da eseguire */
	private File checksFile;
	
	/** File in cui vengono scritti i risultati */
	private File resultsFile;
	
	private File resultsTableFile;
	
	private String collectionNames;
	
	/**
	 * Both keys are added in the constructor, so results.get never returns null while the results
	 * file is parsed.
	 */
	private Map<TTPRResultType, List<String>> results;
	
	private String exceptionMessage;
	
	private ResourceBundle testi;
	
	public TTPRCheckerThread(TTPRChecker parent, File ttprCheckerFile, TTPRXmlWriter xmlWriter, File checksFile, File resultsFile, File resultsTableFile, String collectionNames, ResourceBundle testi) {
		this.parent = parent;
		this.ttprCheckerFile = ttprCheckerFile;
		this.xmlWriter = xmlWriter;
		// Warnings are cleared here so that only those raised by this run's serialize call reach
		// the confirmation dialog.
		xmlWriter.clearWarnings();
		this.checksFile = checksFile;
		this.resultsFile = resultsFile;
		this.resultsTableFile = resultsTableFile;
		this.collectionNames = collectionNames;
		results = new HashMap<>();
		results.put(TTPRResultType.PASSED, new ArrayList<>());
		results.put(TTPRResultType.FAILED, new ArrayList<>());
		exceptionMessage = null;
		this.testi = testi;
	}
	
	@Override
	protected Object doInBackground() throws Exception {
		File xmlFile = null;
		
		try{
			//Creo la cartella dove salvare il file xml
			xmlFile = new File(TrenoMain.baseDir+"TTPR/TTPRscenario.xml");			
			// Cuts the file name off the absolute path, leaving the folder path with its trailing
			// separator; mkdir creates only that last level.
			String folderPath = xmlFile.getAbsolutePath().substring(0,xmlFile.getAbsolutePath().length()-xmlFile.getName().length());
			File folder = new File(folderPath);
			if(!folder.exists() && !folder.mkdir()){
				return 103;
			}
			
			//Salvo xml da passare al TTPRChecker
			try {
				xmlWriter.serialize(xmlFile);
			} catch (TTPRException exc) {
				exceptionMessage = exc.getLocalizedMessage();
				return 102;
			}
			
			//Se presenti, visualizza warnings all'utente
			List<String> warnings = xmlWriter.getWarnings();
			// Warnings are joined with newlines, so a list like [a, b] becomes "a\nb" before it is
			// put into the WarningsText message.
			if((warnings != null) && !warnings.isEmpty()){
				String warningsString = "";
				for(String warning: warnings){
					warningsString += (warningsString.isEmpty() ? "" : "\n") + warning;
				}
				//10: tipo di dialogo di conferma, 11: risposta affermativa (costanti di TrenoOptionPane)
				int res = TrenoOptionPane.showConfirmDialog(parent,
						MessageFormat.format(testi.getString("WarningsText"), warningsString),
					    testi.getString("WarningsTitle"),
					    10);
				// Any answer other than the affirmative one stops the run and returns 0, the same
				// code as success, with both result lists left empty.
				if(res != 11){
					return 0;
				}
			}
			
			//Eseguo TTPRChecker
			ProcessBuilder builder = new ProcessBuilder("java", "-jar", ttprCheckerFile.getAbsolutePath(), xmlFile.getAbsolutePath(), checksFile.getAbsolutePath(), resultsFile.getAbsolutePath(), resultsTableFile.getAbsolutePath(), collectionNames);
			// Standard error goes straight to this JVM's console, so only standard output carries
			// the semicolon-separated messages read below.
			builder.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process proc = builder.start();
			
			//Elabora i messaggi del TTPRChecker (errori, messaggi, progresso)
			BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			// Standard output is read to end of stream before waitFor, so the child does not block
			// on a full output pipe.
			while((line = br.readLine()) != null){
				processMessage(line);
			}
			int exitCode = proc.waitFor();
			
			if(0 != exitCode){
				return exitCode;
			}
		}catch(Exception exc){
			exc.printStackTrace();
			exceptionMessage = exc.getLocalizedMessage();
			return 100;
		}
		
		//Processa i risultati
		try {
			FileReader reader = new FileReader(resultsFile);
			BufferedReader br = new BufferedReader(reader);
            
			String line; 
			while((line = br.readLine()) != null)
			{
				if(line.isEmpty()){
					continue;
				}
				
				// For example, "pass;Check A" adds "Check A" to PASSED, while a line with neither
				// prefix is counted as FAILED in full.
				if(line.startsWith("pass;")){
					results.get(TTPRResultType.PASSED).add(line.substring(5));
					continue;
				}else if(line.startsWith("fail;")){
					results.get(TTPRResultType.FAILED).add(line.substring(5));
					continue;
				}else{
					results.get(TTPRResultType.FAILED).add(line);
				}
			}
			br.close();
			
			//Cancella i file relativi al passato controllo
			xmlFile.deleteOnExit();
			resultsFile.delete();
		} catch (Exception exc) {
			exceptionMessage = exc.getLocalizedMessage();
			return 101;
		}
		
		return 0;
	}
	
	private void processMessage(String line){
		// For example, "progress;42" calls setProgresso(42), while "a;b;c" or a line with no
		// semicolon is ignored. The texts for error and message are resource keys, not literal
		// text. Unknown message types fall through the switch without effect.
		String[] strSplit = line.split(";");
		if(strSplit.length != 2){
			return;
		}
		
		switch(strSplit[0]){
		case "error":
			TrenoOptionPane.showMessageDialog(parent, testi.getString(strSplit[1]), testi.getString("Error"), 2);
			break;
		case "message":
			parent.setMessaggio(testi.getString(strSplit[1]));
			break;
		case "progress":
			parent.setProgresso(Integer.parseInt(strSplit[1]));
			break;
		case "exception":
			TrenoOptionPane.showMessageDialog(parent, MessageFormat.format(testi.getString("TTPRException"), strSplit[1]), testi.getString("Error"), 2);
			break;
		}
	}

	@Override
	protected void done(){
		// 1000 is kept when get throws, for example after cancellation, so the parent still
		// receives a code.
		int res = 1000;
		try{
			res = (int)get();
		}catch(Exception exc){
		}
		// The parent is unlocked before it receives the result code.
		parent.sblocca();
		parent.checkerDone(res);
	}
	
	public Map<TTPRResultType, List<String>> getResults() {
		return results;
	}
	
	public String getExceptionMessage() {
		return exceptionMessage;
	}
}
