package com.cymelia.main;

import com.cymelia.base.eventi.GenericTrenoEvent;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.laf.DarkTrenoLookAndFeel;
import com.cymelia.fondamentali.grafica.laf.LightTrenoLookAndFeel;
import com.cyrilia.keygensh.ProductLicense;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Connection;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Form principale del programma: la barra dei menu (File, Opzioni, ? prima della connessione,
 * poi i menu dei moduli), le impostazioni, la licenza e la connessione al DB.
 */
public class TrenoMain extends TrenoFrame {

	/**
	 * Versione del programma; deve essere uguale alla VersioneProgramma dei testi e alla
	 * IDVersione di tblVersioni per IDProgramma 9.
	 */
	public static final String versioneProgramma = "9.31";
	/**
	 * Program version with an extra component, e.g. "9.31.0", used in exported XML headers.
	 */
	public static final String versioneEstesaProgramma = versioneProgramma + ".0";
	/**
	 * Cartella di lavoro del programma, con il separatore finale: impostazioni, cache, file
	 * temporanei. È la cartella "Treno" nella home dell'utente, o quella della proprietà di
	 * sistema treno.baseDir.
	 */
	public static final String baseDir = cartellaBase();
	public static final TrenoNaming trenoNaming = new TrenoNaming();
	/**
	 * Impostazioni conservate tra un avvio e l'altro.
	 */
	public static DefaultData defaultData = DefaultData.carica(new File(baseDir + "defaultData.ser"));
	/**
	 * Static fields initialise in textual order: baseDir, then defaultData, then this line. Moving
	 * this line above defaultData would read null.
	 */
	public static Locale lingua = Locale.forLanguageTag(defaultData.getLingua());

	// Dati della licenza: la chiave pubblica con cui si verificano i file di licenza offline
	private static final String CHIAVE_PUBBLICA_LICENZE = "2521e1af04dfef47e8c88b49629b2f249b922b954faed231fb903380d8e4a544";
	private static final String ACCOUNT_LICENZE = "treno";
	private static final String CODICE_PRODOTTO = "treno";
	private static final String ID_PRODOTTO = "treno";
	private static final Instant DATA_RILASCIO = Instant.parse("2025-01-01T00:00:00Z");
	/**
	 * Created once by getLicenza and null until then.
	 */
	private static ProductLicense licenza;

	/**
	 * Stringhe di testo localizzate.
	 */
	public ResourceBundle testi;
	public JMenuBar jMenuBar;
	/**
	 * Connessione principale al DB, null se non connesso.
	 */
	public Connection connection;
	/**
	 * Connessione persistente per ascoltare le notifiche (LISTEN/NOTIFY) del DB.
	 */
	public com.impossibl.postgres.api.jdbc.PGConnection listenNotifyConnection;
	public MenuCreator menuCreator;
	/**
	 * Console dei messaggi di log (menu File > Error Console).
	 */
	public JFrame jFrameConsole;
	public OpzioniDiConnessione opzioniDiConnessione;
	public OpzioniDiVisualizzazione opzioniDiVisualizzazione;
	public OpzioniLingua opzioniLingua;
	public OpzioniPlugins opzioniPlugins;
	public OpzioniSalvataggi opzioniSalvataggi;

	/**
	 * Moduli che aggiungono menu (TrenoBase e i plugins), nell'ordine di registrazione.
	 */
	private final LinkedList<MenuInterface> listaMenu = new LinkedList<>();
	/**
	 * Finestre in ascolto degli eventi (selezione treni, archi ...).
	 */
	private final List<GenericTrenoEvent> listaEventi = new CopyOnWriteArrayList<>();

	/**
	 * Costruttore. Il programma esce se mancano i testi o se la loro versione non è quella del
	 * programma.
	 */
	public TrenoMain() {
		// If the texts are missing or belong to another version, the program ends with status 0
		// before any window exists.
		try {
			testi = ResourceBundle.getBundle("com.cymelia.main.testi", lingua);
			if (!testi.getString("VersioneProgramma").equals(versioneProgramma))
				System.exit(0);
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		setTitle(false, null);
		setIconImage(trenoNaming.getWindowIcon());
		jMenuBar = new JMenuBar();
		setJMenuBar(jMenuBar);
		// The window close button goes through the same exit path as the menu, so modules can
		// refuse to close.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent evt)
				{ jMenuItemEsciActionPerformed(null); }
		});
		// Creating the console registers its log handler, so warnings from then on appear in it.
		jFrameConsole = new ConsoleErrori();
		setSize(800, 120);
		setLocationRelativeTo(null);
	}

	/**
	 * Avvio del programma: aspetto, verifica della licenza, form principale con i menu File,
	 * Opzioni e ?.
	 */
	public static void main(String[] args) {
		// This creates the working folder so the settings and other files can be written there
		// later.
		new File(baseDir).mkdirs();
		// The look and feel is set before any Swing component is created, so every window uses it.
		impostaAspetto();
		// la licenza è verificata all'avvio; senza licenza valida si apre solo il form principale,
		// e verificaLicenza() chiude il programma alla connessione al DB
		ProductLicense productLicense = getLicenza();
		// The periodic license tasks start only with a valid license; terminaApplicazione stops
		// them only if they were started.
		if (productLicense.isLicenseValid())
			productLicense.startTasks();
		else
			Logger.getLogger("mainLogger").log(Level.WARNING, "Licence not valid");
		// The form and its menus are built on the event dispatch thread and shown only after
		// MenuMain has filled the menu bar.
		SwingUtilities.invokeLater(() -> {
			TrenoMain trenoMain = new TrenoMain();
			trenoMain.menuCreator = new MenuMain(trenoMain);
			trenoMain.menuCreator.popolaMenu();
			trenoMain.setVisible(true);
		});
	}

	private static String cartellaBase() {
		// The treno.baseDir system property overrides the default folder <home>/Treno.
		String cartella = System.getProperty("treno.baseDir",
				System.getProperty("user.home") + File.separator + "Treno");
		// The trailing separator is guaranteed, so callers append file names directly, e.g.
		// baseDir + "defaultData.ser".
		return cartella.endsWith(File.separator) ? cartella : cartella + File.separator;
	}

	/**
	 * Imposta l'aspetto scelto nelle opzioni di visualizzazione; se non si può, quello del sistema.
	 */
	private static void impostaAspetto() {
		try {
			switch (defaultData.getAspetto()) {
				case OpzioniDiVisualizzazione.ASPETTO_CHIARO:
					UIManager.setLookAndFeel(new LightTrenoLookAndFeel());
					// Every branch returns, so the code after the try runs only when setting the
					// chosen look and feel failed.
					return;
				case OpzioniDiVisualizzazione.ASPETTO_SCURO:
					UIManager.setLookAndFeel(new DarkTrenoLookAndFeel());
					return;
				default:
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					return;
			}
		} catch (Exception ex) {
			Logger.getLogger("mainLogger").log(Level.WARNING, "Look and feel not available", ex);
		}
		// This is a second try with the system look and feel; if it fails too, Swing keeps the one
		// it has.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			Logger.getLogger("mainLogger").log(Level.WARNING, null, ex);
		}
	}

	/**
	 * True se è in uso uno degli aspetti del programma (chiaro o scuro), che definiscono i font
	 * bigDefaultFont, mediumDefaultFont ...
	 */
	public static boolean isCustomLookAndFeel() {
		LookAndFeel laf = UIManager.getLookAndFeel();
		return laf instanceof LightTrenoLookAndFeel || laf instanceof DarkTrenoLookAndFeel;
	}

	/**
	 * Licenza del programma, creata alla prima richiesta con l'indirizzo del server delle licenze
	 * delle impostazioni.
	 */
	public static synchronized ProductLicense getLicenza() {
		// Being synchronized, the license is created and set only once, even with concurrent
		// callers.
		if (licenza == null) {
			// The license state lives in this package's user preferences node "licenza". The
			// license server is read from defaultData only here, so changing it takes effect on
			// the next start.
			licenza = new ProductLicense(Preferences.userNodeForPackage(TrenoMain.class).node("licenza"),
					CHIAVE_PUBBLICA_LICENZE, ACCOUNT_LICENZE, defaultData.getServerLicenze(), CODICE_PRODOTTO,
					ID_PRODOTTO, DATA_RILASCIO, TrenoMain::terminaApplicazione);
			licenza.set();
		}
		return licenza;
	}

	/**
	 * Verifica la licenza. Se non è valida (o scade a breve) mostra la finestra della licenza, in
	 * cui si può inserire una chiave; se alla chiusura la licenza non è valida il programma esce.
	 */
	public static void verificaLicenza() {
		// True means the license is valid, possibly after the user entered a key in the dialog.
		if (getLicenza().validateInteractively())
			return;
		// The texts are loaded again here because this static method has no form instance.
		ResourceBundle testiMain = ResourceBundle.getBundle("com.cymelia.main.testi", lingua);
		TrenoOptionPane.showMessageDialog(null, testiMain.getString("MainForm.licenzaNonValida"),
				testiMain.getString("MainForm.Licenza"), javax.swing.JOptionPane.ERROR_MESSAGE);
		terminaApplicazione();
	}

	/**
	 * Chiude il programma: salva le impostazioni, ferma i controlli periodici della licenza ed esce.
	 */
	private static void terminaApplicazione() {
		// Settings are written only if the user chose to save on exit.
		if (defaultData.isSalvaAllUscita())
			defaultData.salvaDati();
		// licenza is null if the program ends before getLicenza ran, and the tasks exist only if
		// main started them.
		if (licenza != null && licenza.isTaskStarted())
			licenza.stopTasks();
		System.exit(0);
	}

	/**
	 * Titolo del form: programma e versione, poi DB e scenario se connesso.
	 * @param connesso Se il programma è connesso al DB.
	 * @param descrizioneScenario Descrizione dello scenario aperto, o null.
	 */
	public void setTitle(boolean connesso, String descrizioneScenario) {
		// For example: "Treno 9.31 - db@host - scenario"; DB and scenario parts appear only when
		// given.
		String titolo = trenoNaming.getSoftwareName() + " " + versioneProgramma;
		if (connesso)
			titolo += " - " + defaultData.getDBName() + "@" + defaultData.getDBHost();
		if (descrizioneScenario != null)
			titolo += " - " + descrizioneScenario;
		setTitle(titolo);
	}

	/**
	 * Registra un modulo i cui menu sono aggiunti da MenuCreator.popolaMenu().
	 */
	public void addMenu(MenuInterface menuInterface) {
		// Registration order is also the order in which modules are asked to close.
		listaMenu.add(menuInterface);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	List<MenuInterface> getListaMenu() {
		return listaMenu;
	}

	/**
	 * Esce dal programma, se tutti i moduli accettano di chiudersi.
	 */
	public void jMenuItemEsciActionPerformed(ActionEvent evt) {
		// The loop stops at the first module that refuses; the modules before it have already been
		// asked to close.
		for (MenuInterface mi : listaMenu) {
			if (!mi.close())
				return;
		}
		// Errors while closing are ignored because the program exits right after.
		try {
			if (connection != null) connection.close();
			if (listenNotifyConnection != null) listenNotifyConnection.close();
		} catch (Exception e) {}
		dispose();
		terminaApplicazione();
	}

	/**
	 * Mette una finestra in ascolto degli eventi del tipo (o dei tipi) che implementa.
	 */
	public void aggiungiEvento(GenericTrenoEvent ascoltatore) {
		// Registering the same listener twice has no effect.
		if (!listaEventi.contains(ascoltatore))
			listaEventi.add(ascoltatore);
	}

	public void rimuoviEvento(GenericTrenoEvent ascoltatore) {
		listaEventi.remove(ascoltatore);
	}

	/**
	 * Manda un evento a ogni finestra in ascolto che implementa il tipo dell'evento, mittente
	 * compreso.
	 * @param tipoEvento Il tipo dell'evento, ad esempio SelezioneTrenoEvent.class.
	 * @param dati I dati dell'evento, ad esempio l'insieme dei treni selezionati.
	 */
	public void callEvent(Class<?> tipoEvento, Object dati) {
		// The copy-on-write list lets a listener add or remove listeners during dispatch; such
		// changes count from the next event.
		for (GenericTrenoEvent ascoltatore : listaEventi) {
			if (tipoEvento.isInstance(ascoltatore))
				ascoltatore.genericTrenoEvent(tipoEvento, dati);
		}
	}

	/**
	 * Console che mostra i messaggi di log del programma.
	 */
	private static class ConsoleErrori extends JFrame {

		private final JTextArea testo = new JTextArea(25, 100);

		ConsoleErrori() {
			super("Error Console");
			setIconImage(trenoNaming.getWindowIcon());
			testo.setEditable(false);
			getContentPane().add(new JScrollPane(testo), BorderLayout.CENTER);
			pack();
			Handler handler = new Handler() {
				@Override public void publish(LogRecord logRecord) {
					// This drops records below WARNING, the handler level set below.
					if (!isLoggable(logRecord))
						return;
					String messaggio = getFormatter().format(logRecord);
					// Formatting happens on the logging thread, but appending happens on the event
					// dispatch thread, since Swing components must be touched there.
					SwingUtilities.invokeLater(() -> testo.append(messaggio));
				}
				@Override public void flush() {}
				@Override public void close() {}
			};
			handler.setFormatter(new SimpleFormatter());
			handler.setLevel(Level.WARNING);
			// The handler is on the root logger, so warnings from every logger reach the console.
			Logger.getLogger("").addHandler(handler);
		}
	}
}
