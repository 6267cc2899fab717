/*
 * Form for the database connection (host, or host:port, database, user, password) and the licence
 * server address, kept in TrenoMain.defaultData. The base form calls carica each time it is shown,
 * and calls salva on OK before saving the settings file. The restore button opens RestoreDatabase,
 * which can put a restored database name back in the form through setDatabase.
 */
package com.cymelia.main;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Form delle opzioni di connessione: host (eventualmente host:porta), database, utente e password
 * del DB PostgreSQL, indirizzo del server delle licenze; da qui si ripristina un backup del DB.
 */
public class OpzioniDiConnessione extends FinestraOpzioni {

	private final JTextField jTextFieldHost = new JTextField(25);
	private final JTextField jTextFieldDatabase = new JTextField(25);
	private final JTextField jTextFieldUtente = new JTextField(25);
	private final JPasswordField jPasswordField = new JPasswordField(25);
	private final JTextField jTextFieldServerLicenze = new JTextField(25);

	public OpzioniDiConnessione(TrenoMain trenoMain) {
		super(trenoMain, "OpzioniDiConnessione.titolo");
		aggiungiRiga("OpzioniDiConnessione.host", jTextFieldHost);
		aggiungiRiga("OpzioniDiConnessione.database", jTextFieldDatabase);
		aggiungiRiga("OpzioniDiConnessione.utente", jTextFieldUtente);
		aggiungiRiga("OpzioniDiConnessione.password", jPasswordField);
		aggiungiRiga("OpzioniDiConnessione.serverLicenze", jTextFieldServerLicenze);
		// The restore uses the host, user and password typed in the fields, not the saved ones, so
		// it works before OK is pressed.
		JButton ripristina = new JButton(testi.getString("OpzioniDiConnessione.ripristinaBackup"));
		ripristina.addActionListener(evt -> new RestoreDatabase(this, jTextFieldHost.getText().trim(),
				jTextFieldUtente.getText().trim(), new String(jPasswordField.getPassword())).setVisible(true));
		// Index 0 puts this button before OK and Cancel.
		pannelloPulsanti.add(ripristina, 0);
	}

	@Override
	protected void carica() {
		jTextFieldHost.setText(TrenoMain.defaultData.getDBHost());
		jTextFieldDatabase.setText(TrenoMain.defaultData.getDBName());
		jTextFieldUtente.setText(TrenoMain.defaultData.getUsername());
		// The stored password is a char array; it is shown through a String copy.
		jPasswordField.setText(new String(TrenoMain.defaultData.getPassword()));
		jTextFieldServerLicenze.setText(TrenoMain.defaultData.getServerLicenze());
	}

	@Override
	protected void salva() {
		TrenoMain.defaultData.setDBHost(jTextFieldHost.getText().trim());
		TrenoMain.defaultData.setDBName(jTextFieldDatabase.getText().trim());
		TrenoMain.defaultData.setUsername(jTextFieldUtente.getText().trim());
		// Unlike the other fields, the password is stored as typed, without trimming.
		TrenoMain.defaultData.setPassword(jPasswordField.getPassword());
		TrenoMain.defaultData.setServerLicenze(jTextFieldServerLicenze.getText().trim());
	}

	/**
	 * Mette nel campo database il nome di un database appena ripristinato.
	 */
	void setDatabase(String nomeDatabase) {
		// Only the field changes; the name reaches the settings only if the user then presses OK.
		jTextFieldDatabase.setText(nomeDatabase);
	}
}
