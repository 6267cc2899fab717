package com.cymelia.automaticTimetabling;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;

/**
 * Classe per l'esecuzione dell'AutoTT subprocess ATMOLauncher.jar. Si
 * occupa di:
 *  - Esportare dati per autoTT
 *  - Avviare autoTT
 *  - Ritornare risultato
 *
 */
public class ACOAutoTTExecutionThread extends SwingWorker<Boolean, Object> implements AutoTTExportListener {
	/**
	 * Code for the ATMOLauncher subprocess, the value `algorithm` starts with.
	 */
	private static final int ATMO = 1;

	/**
	 * Code for the autott.jar subprocess. Nothing in this class assigns it to `algorithm`.
	 */
	private static final int NEWAUTOTT = 2;

	/**
	 * Cartella in cui esportare i file per Auto Timetabling, e in cui Auto
	 * Timetabling lavora
	 */
	public static final File AUTO_TT_FOLDER = new File(TrenoMain.baseDir + "autoTT");
	
	/**
	 * Nome del file CSV con la matrice delle frequenze
	 */
	public static final String HEADWAYS_FILE_NAME = "headways4aco.csv";
	/**
	 * Nome del file CSV con la matrice MRT
	 */
	public static final String MRTS_FILE_NAME = "mrts4aco.csv";

	/**
	 * Nome del file con le penalizzazioni per le famiglie
	 */
	public static final String PENALISATIONS_FILE_NAME = "penalisations.csv";

	/**
	 * Nome del file XML con l'richiesta (input) delle tracce grafiche
	 */
	public static final String INPUT_FILE_NAME = "tg4aco.xml";

	/**
	 * Configurazione di IRACE utilizzata per l'esecuzione
	 */
	public static final String IRACE_CONFIG_FILE_NAME = "IRACE_best_MILP.xml";
	
	public static final String NEWAUTOTT_CONFIG_FILE_NAME = "autoTTConfiguration.xml";
	
	public static final File ACO_SOUT_REDIRECT_FILE = new File(
			ACOAutoTTExecutionThread.AUTO_TT_FOLDER.getAbsolutePath() + File.separator + "output.txt");
	
	public static final File ACO_SERR_REDIRECT_FILE = new File(
			ACOAutoTTExecutionThread.AUTO_TT_FOLDER.getAbsolutePath() + File.separator + "error.txt");

	/**
	 * Jar di ATMOLauncher
	 */
	private static final File ATMO_JAR_FILE = new File(
			ACOAutoTTExecutionThread.AUTO_TT_FOLDER.getAbsolutePath() + File.separator + "ATMOLauncher.jar");
	
	private static final File NEWAUTOTT_JAR_FILE = new File(
			ACOAutoTTExecutionThread.AUTO_TT_FOLDER.getAbsolutePath() + File.separator + "autott.jar");

	/**
	 * Cartella in cui leggere il risultato dell'autoTT
	 */
	public static final File OUTPUT_FOLDER = new File(
			ACOAutoTTExecutionThread.AUTO_TT_FOLDER.getAbsolutePath() + File.separator + "output");

	/*
	 * 1: ATMOLauncher
	 * 2: AutoTT
	 */
	private int algorithm = ATMO;
	
	private InterfacciaOrario io;

	private IDatiTipoCodice tipoCodice;

	private AutoTTFrame parentComponent;

	private ResourceBundle testi;

	/**
	 * Se a TRUE apre ATMOLauncher in modalità GUI, altrimenti in modalità testuale
	 */
	private boolean showJarGUI;

	private ExportFamiglieResult exportFamiglieResult;
	private String exportFamiglieResultText;

	private static enum ExportFamiglieResult {
		NOT_COMPLETED, SUCCESS, FAILURE_FILE_WRITE, FAILURE_TRAIN_ERROR
	}

	public ACOAutoTTExecutionThread(boolean showJarGUI, InterfacciaOrario io, IDatiTipoCodice tipoCodice,
			AutoTTFrame parentComponent, ResourceBundle testi) {
		this.showJarGUI = showJarGUI;
		this.io = io;
		this.tipoCodice = tipoCodice;
		this.parentComponent = parentComponent;
		this.testi = testi;
	}

	private File getFileInInputFolder(String fileName) {
		return new File(AUTO_TT_FOLDER.getAbsolutePath() + File.separator + fileName);
	}

	@Override
	protected Boolean doInBackground() {
		exportFamiglieResult = ExportFamiglieResult.NOT_COMPLETED;

		// This check runs before the export, so no input files are written when the launcher jar
		// is absent.
		if (!ATMO_JAR_FILE.exists()) {
			publish(MessageFormat.format(testi.getString("ACOAutoTTExecute.missingJar"), ATMO_JAR_FILE.getAbsolutePath()));
			return false;
		}

		// Lancia export dati
		ExportFamiglieAutoTTThread exportFamiglieThread = parentComponent.createExportThread(this, AUTO_TT_FOLDER,
				HEADWAYS_FILE_NAME, MRTS_FILE_NAME, PENALISATIONS_FILE_NAME, INPUT_FILE_NAME);
		// The checks below rely on the listener callbacks having set `exportFamiglieResult` by the
		// time export() returns. If no callback fires, the value stays NOT_COMPLETED and execution
		// goes on as if the export had succeeded.
		exportFamiglieThread.export();

		// Attende il risultato
		if (exportFamiglieResult == ExportFamiglieResult.FAILURE_TRAIN_ERROR) {
			publish(MessageFormat.format(testi.getString("ACOAutoTTExecute.exportFailed"), exportFamiglieResultText));
			return false;
		}
		if (exportFamiglieResult == ExportFamiglieResult.FAILURE_FILE_WRITE) {
			publish(MessageFormat.format(testi.getString("ACOAutoTTExecute.exportFailed"), ATMO_JAR_FILE.getAbsolutePath()));
			return false;
		}

		// Crea cartella di output
		try {
			// The folder is emptied first so that the wait loops below only see files written by
			// this run. Leftover files from a previous run would end the wait at once.
			FileUtils.deleteDirectory(OUTPUT_FOLDER);
			OUTPUT_FOLDER.mkdir();
		} catch (IOException e) {
			return false;
		}

		// Lancia il processo di autoTT
		ProcessBuilder builder = algorithm == ATMO ? getAtmoProcessBuilder() : getNewAutoTTProcessBuilder();
		
		// Output goes to files rather than pipes, so the child never blocks on a full pipe even
		// though nothing here reads its streams.
		builder.redirectOutput(ACO_SOUT_REDIRECT_FILE);
		builder.redirectError(ACO_SERR_REDIRECT_FILE);
		builder.redirectInput(ProcessBuilder.Redirect.INHERIT);
		try {
			// Se uso redirezione su file non bloccato
			builder.start();
		} catch (Exception e) {
			// TODO: Rivedere gestione errori
			e.printStackTrace();
			return false;
		}
		
		// Attende che cartella output venga scritta
		try {
			// listFiles() returns null while the folder is missing or unreadable, so both null and
			// empty count as "not ready yet". The child process is not kept, so cancelling only
			// stops this wait.
			while (OUTPUT_FOLDER.listFiles() == null || OUTPUT_FOLDER.listFiles().length == 0) {
				if (isCancelled()) {
					return false;
				}

				Thread.sleep(500);
			}
		} catch (Exception e) {
			return false;
		}
		
		// Attende che la scrittura sia completata
		int numberOfWrittenFiles;
		// Waits until the file count stops growing over a 50 ms window. For example, 3 files then
		// 5 files loops again, and 5 then 5 ends. A file still being written without a new file
		// appearing does not extend the wait.
		do {
			numberOfWrittenFiles = OUTPUT_FOLDER.listFiles().length;

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// FIXME: Rivedere errore
				e.printStackTrace();
			}
		} while (OUTPUT_FOLDER.listFiles().length > numberOfWrittenFiles);

		return true;
	}

	private ProcessBuilder getAtmoProcessBuilder() {
		ProcessBuilder builder;
		// FIXME: Rivedere percorso file configurazione IRACE
		if (getFileInInputFolder(IRACE_CONFIG_FILE_NAME).exists()) {
			// Positional arguments are the mode "1", the GUI flag, "true", the input folder, the
			// output folder and, only when the file exists, the IRACE configuration.
			builder = new ProcessBuilder("java", "-jar", ATMO_JAR_FILE.getAbsolutePath(), "1",
					showJarGUI ? "true" : "false", "true", AUTO_TT_FOLDER.getAbsolutePath(), OUTPUT_FOLDER.getAbsolutePath(),
					getFileInInputFolder(IRACE_CONFIG_FILE_NAME).getAbsolutePath());
		} else {
			builder = new ProcessBuilder("java", "-jar", ATMO_JAR_FILE.getAbsolutePath(), "1", showJarGUI ? "true" : "false",
					"true", AUTO_TT_FOLDER.getAbsolutePath(), OUTPUT_FOLDER.getAbsolutePath());
		}
		return builder;
	}
	
	private ProcessBuilder getNewAutoTTProcessBuilder() {
		ProcessBuilder builder = new ProcessBuilder("java", "-jar", NEWAUTOTT_JAR_FILE.getAbsolutePath(), 
				AUTO_TT_FOLDER.getAbsolutePath(), "-c " + NEWAUTOTT_CONFIG_FILE_NAME , "-o " + OUTPUT_FOLDER.getAbsolutePath());
		
		// The GUI flag is appended after all the other arguments.
		if (showJarGUI) {
			builder.command().add("-g");
		}
		return builder;
	}

	@Override
	protected void process(List chunks) {
		for (Object chunk : chunks) {
			try {
				TrenoOptionPane.showMessageDialog(parentComponent, (String) chunk, 2);
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected void done() {
		boolean success = false;

		try {
			success = get();
		} catch (Exception e) {
			// FIXME: Rivedere gestione dell'errore
			e.printStackTrace();
		}

		parentComponent.esecuzioneACOAutoTTCompletata(success);
	}

	/**
	 * Keeps the message so doInBackground can show it in the failure dialog.
	 */
	@Override
	public void esportazioneFallitaTreni(Exception e) {
		exportFamiglieResult = ExportFamiglieResult.FAILURE_TRAIN_ERROR;
		exportFamiglieResultText = e.getMessage();
	}

	@Override
	public void esportazioneFallitaFile(Exception e) {
		exportFamiglieResult = ExportFamiglieResult.FAILURE_FILE_WRITE;
	}

	@Override
	public void esportazioneCompletata() {
		exportFamiglieResult = ExportFamiglieResult.SUCCESS;
	}

}
