/*
 * Restores a backup archive into a new database on the connection options' server. The constructor
 * splits the host from an optional port and builds the form. avvia asks the server for its version
 * to choose a pg_restore, disables the start button and hands the work to RestoreDatabaseThread.
 * That thread reports back through restoreCompleted, which shows the outcome and, on success only,
 * puts the new database name into the connection options and closes the dialog.
 */
package com.cymelia.main;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Form per ripristinare un backup (pg_dump in formato archivio) in un nuovo database, sul server
 * delle opzioni di connessione: sceglie il pg_restore adatto alla versione del server e lo avvia
 * con RestoreDatabaseThread.
 */
class RestoreDatabase extends JDialog {

	private final OpzioniDiConnessione opzioniDiConnessione;
	private final ResourceBundle testi;
	private final String host;
	private final String port;
	private final String username;
	private final String password;
	private final JTextField jTextFieldFile = new JTextField(30);
	private final JTextField jTextFieldDatabase = new JTextField(30);
	private final JButton jButtonAvvia;
	/**
	 * A single space rather than empty text keeps the status row's height when the dialog is
	 * packed.
	 */
	private final JLabel jLabelStato = new JLabel(" ");

	/**
	 * @param host Host del server, eventualmente host:porta.
	 */
	RestoreDatabase(OpzioniDiConnessione opzioniDiConnessione, String host, String username, String password) {
		// The dialog is modal and owned by the connection options window, which it blocks while
		// open.
		super(opzioniDiConnessione, true);
		this.opzioniDiConnessione = opzioniDiConnessione;
		this.testi = ResourceBundle.getBundle("com.cymelia.main.testi", TrenoMain.lingua);
		// The split uses the last colon, so "db:5432" becomes host "db" and port "5432".
		int duePunti = host.lastIndexOf(':');
		// A colon must come after any ']' for the text to be split. For "[::1]:5432" the host is
		// "[::1]" and the port "5432", while "[::1]" stays whole because its last colon is inside
		// the brackets. A leading colon (index 0) is never taken as a separator.
		if (duePunti > 0 && host.indexOf(']') < duePunti) {
			this.host = host.substring(0, duePunti);
			this.port = host.substring(duePunti + 1);
		} else {
			this.host = host;
			// A null port means none was given, and it is passed on as null.
			this.port = null;
		}
		this.username = username;
		this.password = password;
		setTitle(testi.getString("RestoreDatabase.titolo"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JButton jButtonSfoglia = new JButton(testi.getString("RestoreDatabase.sfoglia"));
		jButtonSfoglia.addActionListener(evt -> {
			JFileChooser jfc = new JFileChooser();
			if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				jTextFieldFile.setText(jfc.getSelectedFile().getAbsolutePath());
		});
		jButtonAvvia = new JButton(testi.getString("RestoreDatabase.avvia"));
		jButtonAvvia.addActionListener(evt -> avvia());

		JPanel pannello = new JPanel(new GridBagLayout());
		pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		pannello.add(new JLabel(testi.getString("RestoreDatabase.fileBackup")), c);
		pannello.add(jTextFieldFile, c);
		pannello.add(jButtonSfoglia, c);
		c.gridy = 1;
		pannello.add(new JLabel(testi.getString("OpzioniDiConnessione.database")), c);
		pannello.add(jTextFieldDatabase, c);
		c.gridy = 2;
		c.gridwidth = 3;
		pannello.add(jLabelStato, c);
		JPanel pannelloPulsanti = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pannelloPulsanti.add(jButtonAvvia);
		getContentPane().add(pannello, BorderLayout.CENTER);
		getContentPane().add(pannelloPulsanti, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(opzioniDiConnessione);
	}

	/**
	 * Avvia il ripristino: il pg_restore della cartella dei programmi PostgreSQL che corrisponde
	 * alla versione del server, altrimenti quello nel PATH.
	 */
	private void avvia() {
		String file = jTextFieldFile.getText().trim();
		String nomeDatabase = jTextFieldDatabase.getText().trim();
		// If either field is blank, nothing happens and no message is shown.
		if (file.isEmpty() || nomeDatabase.isEmpty())
			return;
		String pgRestore = "pg_restore";
		// If the server version is unknown, the plain "pg_restore" is used and found through the
		// PATH.
		String versioneServer = PostgreSqlHelper.getServerVersion(host, port, username, password);
		if (versioneServer != null) {
			String cartellaBin = PostgreSqlHelper.getDefaultPostgreSqlBinPath(versioneServer);
			// An empty folder means no matching installation was found, so the PATH lookup is
			// kept.
			if (!cartellaBin.isEmpty())
				pgRestore = cartellaBin + File.separator + "pg_restore";
		}
		// The button stays disabled until restoreCompleted re-enables it, so a second restore
		// cannot be started meanwhile.
		jButtonAvvia.setEnabled(false);
		jLabelStato.setText(testi.getString("RestoreDatabase.inCorso"));
		new RestoreDatabaseThread(this, pgRestore, file, nomeDatabase, host, port, username, password).execute();
	}

	/**
	 * Esito del ripristino, chiamato da RestoreDatabaseThread al termine.
	 */
	void restoreCompleted(RestoreResult result) {
		jButtonAvvia.setEnabled(true);
		jLabelStato.setText(" ");
		// With no parameters an empty array is passed, so any placeholders in the text stay as
		// written, such as "{0}".
		List<String> parametri = result.getParametersList();
		String messaggio = MessageFormat.format(testi.getString(chiaveEsito(result.getResType())),
				parametri == null ? new Object[0] : parametri.toArray());
		// Only SUCCESS shows an information message and closes the dialog. Every other result
		// shows a warning and leaves the form open so the user can retry.
		boolean riuscito = result.getResType() == RestoreResultType.SUCCESS;
		TrenoOptionPane.showMessageDialog(this, messaggio, getTitle(),
				riuscito ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
		if (riuscito) {
			// The name is read again from the field. The dialog is modal, so the field cannot have
			// been changed during the restore.
			opzioniDiConnessione.setDatabase(jTextFieldDatabase.getText().trim());
			dispose();
		}
	}

	private static String chiaveEsito(RestoreResultType esito) {
		switch (esito) {
			case SUCCESS: return "RestoreDatabase.SUCCESS";
			case INVALID_VERSION: return "RestoreDatabase.INVALID_VERSION";
			case UNSUPPORTED_DUMP_VERSION: return "RestoreDatabase.UNSUPPORTED_DUMP_VERSION";
			case EXCEPTION_VERSION_VERIFICATION: return "RestoreDatabase.EXCEPTION_VERSION_VERIFICATION";
			case EXCEPTION_DB_CREATION: return "RestoreDatabase.EXCEPTION_DB_CREATION";
			case FAILED_DB_CREATION: return "RestoreDatabase.FAILED_DB_CREATION";
			case ERROR_RESTORE: return "RestoreDatabase.ERROR_RESTORE";
			case EXCEPTION_RESTORE: return "RestoreDatabase.EXCEPTION_RESTORE";
			// Any result type not listed above gets the generic error text.
			default: return "RestoreDatabase.EXCEPTION_GENERIC";
		}
	}
}
