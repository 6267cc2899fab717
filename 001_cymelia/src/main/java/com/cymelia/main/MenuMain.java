/*
 * Builds the main window's menu bar and runs the database connection sequence. Connecting checks
 * the licence and requires the connection parameters, then probes PostgreSQL for its version row
 * and compares it with the program version. It then runs the migration, opens the main connection,
 * checks the version again, and opens a second listen/notify connection with another driver. Next
 * it loads the saved plugin JARs and rebuilds the menus through a new MenuCreator. The option
 * dialogs are kept on trenoMain, created on first use and reused afterwards; several failure paths
 * close both connections and reopen the connection options dialog.
 */
package com.cymelia.main;

import com.impossibl.postgres.utils.guava.Strings;
import com.cymelia.db.DBMigration;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cyrilia.keygensh.LicenseInformationGUI;
import com.cyrilia.keygensh.ProductLicense;

import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import org.apache.commons.lang3.StringUtils;

/**
 * Menu principale del programma.
 */
public class MenuMain extends MenuCreator {

	/**
	 * Riferimento al form principale.
	 */
	private TrenoMain trenoMain;

	/**
	 * Stringhe di testo localizzate.
	 */
	private ResourceBundle testi;

	/**
	 * Riferimento al form del About.
	 * Visualizza informazioni sul programma.
	 */
	private JFrame about;

	/**
	 * Costruttore.
	 * @param main Riferimento al form principale.
	 */
	public MenuMain(TrenoMain main)
	{
		super(main);

		trenoMain = main;
		// The bundle reference is taken once here, so a bundle later assigned to trenoMain.testi
		// is not seen by this menu.
		testi = trenoMain.testi;
	}

	/**
	 * Metodo per popolare il menu programma.
	 */
	@Override public void popolaMenu()
	{
		// The bar is emptied first, so calling this again rebuilds the menus instead of appending
		// duplicates.
		trenoMain.jMenuBar.removeAll();
		// MENU FILE
		JMenu menuFile = new JMenu(testi.getString("MainForm.FileMenu"));
		JMenuItem itemConnetti = new JMenuItem(testi.getString("MainForm.Connetti"));
		itemConnetti.addActionListener(new ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent evt)
				{ connetti(evt); }
		});
		menuFile.add(itemConnetti);

		// The error console item exists only when the licence reports the "LFT" entitlement, and
		// its handler does nothing while jFrameConsole is null.
		if( TrenoMain.getLicenza().hasEntitlement("LFT"))
		{
			JMenuItem itemErrorConsole = new JMenuItem("Error Console");
			itemErrorConsole.addActionListener(new ActionListener() {
				@Override public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						if (trenoMain.jFrameConsole != null)
						trenoMain.jFrameConsole.setVisible(true);
					}
			});
			menuFile.add(itemErrorConsole);
		}

		JSeparator separator = new JSeparator();
		menuFile.add(separator);

		JMenuItem itemEsci = new JMenuItem(testi.getString("MainForm.Esci"));
		itemEsci.addActionListener(new ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent evt)
				{ trenoMain.jMenuItemEsciActionPerformed(evt); }
		});
		menuFile.add(itemEsci);
		// aggiunge il menu al MenuBar
		trenoMain.jMenuBar.add(menuFile);
		// MENU OPZIONI
		JMenu menuOpzioni = new JMenu(testi.getString("MainForm.Opzioni"));

		JMenuItem itemOpzioniDiConnessione = new JMenuItem(testi.getString("MainForm.OpzioniDiConnessione"));
		itemOpzioniDiConnessione.addActionListener(new ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent evt)
				{ opzioniDiConnessione(); }
		});
		menuOpzioni.add(itemOpzioniDiConnessione);

		JMenuItem itemOpzioniLingua = new JMenuItem(testi.getString("MainForm.OpzioniLingua"));
		itemOpzioniLingua.addActionListener(new ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent evt)
				{ opzioniLingua(); }
		});
		menuOpzioni.add(itemOpzioniLingua);

		JMenuItem itemOpzioniDiVisualizzazione = new JMenuItem(testi.getString("MainForm.OpzioniDiVisualizzazione"));
		itemOpzioniDiVisualizzazione.addActionListener(new ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent evt)
				{ opzioniDiVisualizzazione(); }
		});
		menuOpzioni.add(itemOpzioniDiVisualizzazione);

		JMenuItem itemOpzioniSalvataggi = new JMenuItem(testi.getString("MainForm.OpzioniSalvataggi"));
		itemOpzioniSalvataggi.addActionListener(new ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent evt)
				{ opzioniSalvataggi(); }
		});
		menuOpzioni.add(itemOpzioniSalvataggi);
		// aggiunge il menu al MenuBar
		trenoMain.jMenuBar.add(menuOpzioni);

		// The help menu title is the literal "?", not a localized string.
		JMenu menuHelp = new JMenu("?");

		JMenuItem itemLicenza = new JMenuItem(testi.getString("MainForm.Licenza"));
		// When ProductLicense.get() returns null, clicking this item does nothing.
		itemLicenza.addActionListener((evt)-> {
			ProductLicense productLicense = ProductLicense.get();
			if (productLicense != null)
				LicenseInformationGUI.displayAndValidate(trenoMain, true, productLicense);
		});
		menuHelp.add(itemLicenza);

		JMenuItem itemInformazioniSu = new JMenuItem(testi.getString("MainForm.InformazioniSu"));
		itemInformazioniSu.addActionListener(new ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent evt)
				{ informazioniSu(); }
		});
		menuHelp.add(itemInformazioniSu);
		// aggiunge il menu al MenuBar
		trenoMain.jMenuBar.add(menuHelp);

		trenoMain.jMenuBar.updateUI();
	}

	/**
	 * Si connette al DB.
	 */
	protected void connetti(java.awt.event.ActionEvent evt)
	{
		// verifica la licenza
		TrenoMain.verificaLicenza();
		// se i parametri di connessione sono mancanti le richiede
		try {
			// If host, database name or user is null or empty, no connection is attempted: the
			// options dialog opens and the method returns without the cleanup at the end. The
			// password is not checked and may be empty.
			if (Strings.isNullOrEmpty(TrenoMain.defaultData.getDBHost())
				|| Strings.isNullOrEmpty(TrenoMain.defaultData.getDBName())
				|| Strings.isNullOrEmpty(TrenoMain.defaultData.getUsername()))
				{opzioniDiConnessione(); return;}

			String pw = new String(TrenoMain.defaultData.getPassword());
			// setLoginTimeout is a static DriverManager setting, so the 20-second limit applies to
			// every later getConnection call, including the two below.
			DriverManager.setLoginTimeout(20);
			// tentativo con PostgreSQL Basic
			Class.forName("org.postgresql.Driver");
			String url = "jdbc:postgresql://"
					+ TrenoMain.defaultData.getDBHost() + "/" + TrenoMain.defaultData.getDBName();
			// test di connessione
			try (Connection connection = DriverManager.getConnection(url
					+ "?ssl=true&sslmode=allow", TrenoMain.defaultData.getUsername(), pw)) {
				try (Statement statement = connection.createStatement(); ResultSet resultSet =
						statement.executeQuery("SELECT \"IDVersione\" FROM \"tblVersioni\";")) {
					// Parts are compared left to right as integers. The first database part that
					// is greater aborts with a warning, and the first that is smaller ends the
					// loop as compatible. For example, DB "2.10.1" against program "2.9.5" warns
					// at i=1 because 10>9, while DB "2.8.9" against "2.9.0" breaks at i=1 because
					// 8<9.
					if (resultSet.next()) {
						String versioneDatabase = resultSet.getString("IDVersione");
						String[] versioneDatabaseParts = versioneDatabase.split("\\.");
						String[] versioneProgrammaParts = TrenoMain.versioneProgramma.split("\\.");
						// Only as many parts as the shorter string has are compared, so DB "2.9.1"
						// against program "2.9" is treated as compatible here.
						for (int i = 0; i < Math.min(versioneDatabaseParts.length, versioneProgrammaParts.length); i++) {
							try {
								int versioneDatabasePart = Integer.parseInt(versioneDatabaseParts[i]);
								int versioneProgrammaPart = Integer.parseInt(versioneProgrammaParts[i]);

								if (versioneDatabasePart > versioneProgrammaPart) {
									TrenoOptionPane.showMessageDialog(
											null,
											MessageFormat.format(testi.getString("OpzioniDiConnessione.differenteVersioneDatabase"), versioneDatabase, TrenoMain.versioneProgramma),
											testi.getString("OpzioniDiConnessione.erroreTitolo"),
											javax.swing.JOptionPane.WARNING_MESSAGE);
									return; // Esci dal metodo
								}

								if (versioneDatabasePart < versioneProgrammaPart)
									break;
							} catch (NumberFormatException nfe) { /* Ignora parti non numeriche */ }
						}
						// Database compatibile, prosegue con la migrazione
					} else {
						// An empty tblVersioni is treated as a foreign or damaged database, and
						// the user is sent back to the connection options.
						TrenoOptionPane.showMessageDialog(null, "Not a Treno DB, or DB is corrupted",
								testi.getString("OpzioniDiConnessione.erroreDiConnessione"), javax.swing.JOptionPane.WARNING_MESSAGE);

						opzioniDiConnessione();
						return;
					}
				}
			} catch (SQLException ex) {
				// The regex removes a leading run of capitals plus colon and spaces, so "FATAL:
				// password authentication failed" is shown as "Password authentication failed".
				TrenoOptionPane.showMessageDialog(null,
						StringUtils.capitalize(ex.getLocalizedMessage().replaceAll("^[A-Z]+:\\s*","")), // exclude error code
						testi.getString("OpzioniDiConnessione.erroreDiConnessione"), javax.swing.JOptionPane.WARNING_MESSAGE);
				opzioniDiConnessione();
				return;
			}

			// Attempt to migrate database
			DBMigration migration = new DBMigration(trenoMain, false);
			migration.migrate(TrenoMain.defaultData.getDBHost(), TrenoMain.defaultData.getDBName(), TrenoMain.defaultData.getUsername(), pw);
			// When migration reports the database not ready, the method returns silently without
			// the cleanup or reopening the options dialog.
			if ( !migration.isDatabaseReadyForUse() ) {
				return;
			}

			// connessione principale al DB
			trenoMain.connection = DriverManager.getConnection(url
					+ "?ssl=true&sslmode=allow", TrenoMain.defaultData.getUsername(), pw);
			// verifica che sia un DB Treno valido
			Statement stmt = trenoMain.connection.createStatement();
			// Unlike the probe, this query filters by IDProgramma. If no row matches, both
			// connections are closed and the options dialog reopens.
			String query = "SELECT \"IDVersione\" FROM \"tblVersioni\" WHERE (\"IDProgramma\"=9);";
			ResultSet res = stmt.executeQuery(query);
			if (! res.next()) {
				TrenoOptionPane.showMessageDialog(null, testi.getString("OpzioniDiConnessione.erroreDiConnessione"),
						"", javax.swing.JOptionPane.WARNING_MESSAGE);
				try {
					if (trenoMain.connection != null) trenoMain.connection.close();
					if (trenoMain.listenNotifyConnection != null) trenoMain.listenNotifyConnection.close();
				}catch (Exception e){}
				opzioniDiConnessione();
				return;
			}
			String idVersione = res.getString("IDVersione");
			res.close();
			stmt.close();
			// se la versione del DB è quella corrente
			if (idVersione.equals(TrenoMain.versioneProgramma)) {
				Class.forName("com.impossibl.postgres.jdbc.PGDriver");
				url = "jdbc:pgsql://"
						+ TrenoMain.defaultData.getDBHost() + "/" + TrenoMain.defaultData.getDBName();
				pw = new String(TrenoMain.defaultData.getPassword());
				// instaura una connessione persistente con PgJDBC-NG utilizzata per ascoltare ad esempio se altri posti hanno effettuato operazioni di passaggio
				try{trenoMain.listenNotifyConnection = (com.impossibl.postgres.api.jdbc.PGConnection) DriverManager.getConnection(url
						           + "?ssl.mode=allow", TrenoMain.defaultData.getUsername(), pw);
				} catch (SQLException ex) {
					trenoMain.listenNotifyConnection = null;
					java.util.logging.Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				}
				// isolamento serializzabile delle transazioni
				trenoMain.connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
				// titolo del form principale
				trenoMain.setTitle(true,null);
				// crea l'interfaccia menu
				trenoMain.menuCreator = new com.cymelia.main.MenuCreator(trenoMain);
				// lista dei plugins attivati
				LinkedList<MenuInterface> listaPlugins = new LinkedList<>();
				// dati di TrenoBase
				trenoMain.addMenu(new com.cymelia.base.TrenoBase(trenoMain, listaPlugins));
				// carica i plugins
				try {
					java.util.Map<String,Object> valoriSalvati;
					// If no "Plugins" entry is saved, the get on the next lines throws
					// NullPointerException. The catch below then skips every plugin, but the menu
					// is still populated.
					valoriSalvati = com.cymelia.main.TrenoMain.defaultData.salvataggi.get("Plugins");
					// lista interna
					LinkedList<String> plugins = new LinkedList<>();
					try {
						// A saved value that is not a LinkedList is ignored, leaving the list
						// empty.
						Object o = valoriSalvati.get("Lista");
						if( o != null )
							plugins = (LinkedList<String>)o;
					} catch (ClassCastException ex) {}
					// lista dei plugins
					Iterator<String> iPlugin = plugins.iterator();
					while (iPlugin.hasNext()) {
						String pluginFile = iPlugin.next();
						MenuInterface mi = interfacciaPlugin(pluginFile);
						// Plugins for which interfacciaPlugin returns null are skipped; the others
						// keep their saved order.
						if( mi != null )
						{
							listaPlugins.addLast(mi);
							trenoMain.addMenu(mi);
						}
					}
				}catch(NullPointerException ex) {}
				// popola il menu
				trenoMain.menuCreator.popolaMenu();
				// Returning here skips the cleanup below, which runs only after the version
				// mismatch message or an exception.
				return;
			}		// altrimenti errore
			TrenoOptionPane.showMessageDialog(null, testi.getString("OpzioniDiConnessione.erroreDiConnessione"),
					"", javax.swing.JOptionPane.WARNING_MESSAGE);
		} catch (Exception ex) {
			// Any other exception is logged, and its localized message is appended to the dialog
			// text before cleanup.
			java.util.logging.Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			TrenoOptionPane.showMessageDialog(null, testi.getString("OpzioniDiConnessione.erroreDiConnessione") +
					"\n" + ex.getLocalizedMessage(), "", javax.swing.JOptionPane.WARNING_MESSAGE);
		}
		try {
			// Cleanup closes whichever connections are open, ignores errors while closing, and
			// then reopens the options dialog.
			if (trenoMain.connection != null) trenoMain.connection.close();
			if (trenoMain.listenNotifyConnection != null) trenoMain.listenNotifyConnection.close();
		}catch (Exception e){}
		opzioniDiConnessione();
	}

	/**
	 * Richiama il form di informazioni su del programma.
	 */
	private void informazioniSu()
	{
		// Each call builds a new InformazioniSu that receives this menu, replacing any earlier
		// reference.
		about = new com.cymelia.main.InformazioniSu(this);
		about.setVisible(true);
	}

	/**
	 * Chiude il form di informazioni.
	 */
	protected void chiudiInformazioniSu()
	{
		// Precondition: informazioniSu must have run since the last close, because about is set to
		// null here.
		about.setVisible(false);
		about = null;
	}

	/**
	 * Richiama il form relativo le opzioni di connessione al DB PostgreSQL.
	 */
	private void opzioniDiConnessione()
	{
		// The dialog is created once, kept on trenoMain and reused; toFront brings it forward if
		// it is already open.
		if (trenoMain.opzioniDiConnessione == null)
			trenoMain.opzioniDiConnessione = new OpzioniDiConnessione(trenoMain);
		trenoMain.opzioniDiConnessione.setVisible(true);
		trenoMain.opzioniDiConnessione.toFront();
	}

	/**
	 * Richiama il form per i parametri di visualizzazione del programma.
	 */
	private void opzioniDiVisualizzazione()
	{
		if (trenoMain.opzioniDiVisualizzazione == null)
			trenoMain.opzioniDiVisualizzazione = new OpzioniDiVisualizzazione(trenoMain);
		trenoMain.opzioniDiVisualizzazione.setVisible(true);
		trenoMain.opzioniDiVisualizzazione.toFront();
	}

	/**
	 * Richiama il form per la gestione delle traduzioni e lingue.
	 */
	private void opzioniLingua()
	{
		if (trenoMain.opzioniLingua == null)
			trenoMain.opzioniLingua = new OpzioniLingua(trenoMain);
		trenoMain.opzioniLingua.setVisible(true);
		trenoMain.opzioniLingua.toFront();
	}

	/**
	 * Richiama il form per la gestione dei plugins per l'integrazione con il programma.
	 */
	private void opzioniPlugins()
	{
		if (trenoMain.opzioniPlugins == null)
			trenoMain.opzioniPlugins = new OpzioniPlugins(trenoMain);
		trenoMain.opzioniPlugins.setVisible(true);
		trenoMain.opzioniPlugins.toFront();
	}

	/**
	 * Richiama il form per la configurazione delle impostazioni di salvataggio.
	 */
	private void opzioniSalvataggi()
	{
		if (trenoMain.opzioniSalvataggi == null)
			trenoMain.opzioniSalvataggi = new OpzioniSalvataggi(trenoMain);
		trenoMain.opzioniSalvataggi.setVisible(true);
		trenoMain.opzioniSalvataggi.toFront();
	}

	/**
	 * Restituisce l'interfaccia di un plugin caricato da un file JAR.
	 */
	private MenuInterface interfacciaPlugin(String file)
	{
		try {
			// The JAR path comes from the saved plugin list, and the entry class name is fixed to
			// com.cymelia.Plugin.
			JarClassLoader jarLoader = new JarClassLoader(file);
		    Class<?> pluginClass = jarLoader.loadClass("com.cymelia.Plugin", true);
			// newInstance needs an accessible no-argument constructor; otherwise
			// InstantiationException or IllegalAccessException is handled below.
			Object o = pluginClass.newInstance();
			// A loaded class that is not a Plugin yields null with no message.
			if( o instanceof Plugin )
			{
				// verifica la versione
				Plugin plugin = (Plugin)o;
				// The plugin's declared version must equal the program version exactly, or the
				// plugin is skipped without a message.
				if( plugin.getTrenoVersion().equals(TrenoMain.versioneProgramma) != true )
					return null;
				// interfaccia del plugin
				return plugin.getMenuInterface(trenoMain, jarLoader);
			}
		} catch (ClassNotFoundException ex) {
			// The three caught exceptions all show the same invalid-file warning and return null;
			// other exceptions are not caught here.
			TrenoOptionPane.showMessageDialog(trenoMain, testi.getString("OpzioniPlugins.fileNonValido"), "",
					javax.swing.JOptionPane.WARNING_MESSAGE);
		} catch (InstantiationException ex) {
			TrenoOptionPane.showMessageDialog(trenoMain, testi.getString("OpzioniPlugins.fileNonValido"), "",
					javax.swing.JOptionPane.WARNING_MESSAGE);
		} catch (IllegalAccessException ex) {
			TrenoOptionPane.showMessageDialog(trenoMain, testi.getString("OpzioniPlugins.fileNonValido"), "",
					javax.swing.JOptionPane.WARNING_MESSAGE);
		}
		return null;
	}
}
