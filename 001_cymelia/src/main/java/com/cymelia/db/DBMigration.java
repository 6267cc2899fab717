/*
 * Checks and upgrades the application database with Flyway, using the scripts under classpath
 * com/cymelia/db/v9. The constructor loads localized texts and ends the process if the bundle is
 * missing or its program version differs. migrate() checks the connection and asks before going on
 * when the database was marked by a later version. If validation passes it returns at once;
 * otherwise, after consent unless silent, it starts a MigrationThread and shows a loading
 * indicator. The thread then calls migrationDone, which reports the outcome and may set
 * isDatabaseReadyForUse.
 */
package com.cymelia.db;

import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationState;

/**
 * Questa classe si occupa della migrazione del database.
 */
public class DBMigration {

	private TrenoFrame parent;
	/**
	 * Chooses between showing progress on the parent frame and opening a separate loading dialog.
	 */
	private boolean rotellaCaricamentoInterna;

	private ResourceBundle testi;

	/**
	 * Set only when a separate dialog is shown; migrationDone hides it if present.
	 */
	private DialogCaricamento dc = null;

	/**
	 * In silent mode only a passing validate sets this, because migrationDone sets it only on the
	 * non-silent success path.
	 */
	private boolean isDatabaseReadyForUse = false;
	private boolean isSilentMode = false;

	public DBMigration(TrenoFrame parent, boolean rotellaCaricamentoInterna) {
		this.parent = parent;
		this.rotellaCaricamentoInterna = rotellaCaricamentoInterna;

		try {
			testi = ResourceBundle.getBundle("com.cymelia.db.testi", TrenoMain.lingua);

			// verify correct version of dbTRENO
			if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)){
				System.exit(0);

			}
		} catch(MissingResourceException e){
			System.exit(0);

		}

		// Keeps Flyway's own logging to severe messages only.
		Logger.getLogger("org.flywaydb").setLevel(Level.SEVERE);
	}

	public void setSilentMode(boolean isSilent) {
		isSilentMode = isSilent;
	}


	public boolean migrate(String dbHost, String dbName, String username, String password) {
		// Below, baselineOnMigrate lets a database with no Flyway history be baselined, and
		// outOfOrder lets pending migrations older than the latest applied one still run.
		try{
			//initialize database migration software
			Flyway flyway = Flyway.configure().dataSource("jdbc:postgresql://" + dbHost + "/" + dbName + "?", username, password).locations("classpath:/com/cymelia/db/v9").baselineOnMigrate(true).outOfOrder(true).load();

			// verify the connection to the database
			try {
				// info() reads the schema history, so a failing connection shows up here as a
				// FlywayException, reported with its message.
				flyway.info();
			} catch (FlywayException fe) {
				TrenoOptionPane.showMessageDialog(parent, MessageFormat.format(testi.getString("FlywayGenericExceptionText"), fe.getMessage()), testi.getString("ErroreTitolo"), 2);
				return false;
			}

			// check if the database was migrated by a newer version of the program
			if (flyway.info().current() != null && flyway.info().current().getState() == MigrationState.FUTURE_SUCCESS) {

				// ask confirmation to proceed
				int res = TrenoOptionPane.showConfirmDialog(parent, testi.getString("OlderTRENOVersionConfirmContinue"), testi.getString("WarningTitle"), 7);	
				// Any other dialog result stops without touching the database.
				if(res != 11)
					return false;	
			}

			//check if the DB is outdated (validate succeeds if DB is already up-to-date)
			try{
				// validate throws when applied and available migrations differ, so success means
				// the database is up to date.
				flyway.validate();
				isDatabaseReadyForUse = true;
				return true;
			}catch(FlywayException fe2){
				//DB is outdated, ask permission to update
				if(!isSilentMode){
					// In silent mode there is no prompt and migration starts at once.
					int res = TrenoOptionPane.showConfirmDialog(
							null, 
							MessageFormat.format(testi.getString("UpdateDbConfirmMessage"), dbHost + "/" + dbName),
							testi.getString("UpdateDbTitle"), 10);
					if(res != 11){
						return false;
					}
				}				

				// perform the migration on a new thread.
				MigrationThread thread = new MigrationThread(this, flyway);
				// execute() runs the migration off the calling thread, so the true returned below
				// means the migration has started, not finished.
				thread.execute();

				if(!isSilentMode){
					if(rotellaCaricamentoInterna){
						parent.setInCaricamento(testi.getString("MigrazioneDatabaseInCorso"));
					} else{
						dc = new DialogCaricamento(parent, true);
						dc.setVisible(true);
					}
				}

				return true;
			}

		}catch(Exception e){
			//catch any other exception and notify it to the user
			TrenoOptionPane.showMessageDialog(parent, testi.getString("ErroreDiConnessione"), testi.getString("ErroreTitolo"), 2);
		}
		return false;
	}


	/**
	 * Called from MigrationThread.done; a null argument means the migration succeeded.
	 */
	void migrationDone(Exception resultingException) {
		parent.sblocca();

		if (dc != null)
			dc.setVisible(false);

		if(!isSilentMode)
		{
			if(resultingException != null)
			{
				TrenoOptionPane.showMessageDialog(parent, MessageFormat.format(testi.getString("MigrazioneFallita"), resultingException.getMessage()), testi.getString("ErroreTitolo"), 2);
			}else{
				TrenoOptionPane.showMessageDialog(parent, testi.getString("MigrazioneCompletata"), testi.getString("Done"), 1);
				isDatabaseReadyForUse = true;
			}
		}
		else if(resultingException != null)
		{
			// In silent mode a success shows nothing and a failure is only logged.
			Logger.getLogger(DBMigration.class.getName()).log(Level.SEVERE, resultingException.getMessage(), resultingException);
		}
		// The parent frame is shown and enabled after either outcome.
		parent.setVisible(true);
		parent.setEnabled(true);
	}

	public boolean isDatabaseReadyForUse() {
		return isDatabaseReadyForUse;
	}
}
