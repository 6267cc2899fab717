/*
 * Runs Flyway's migrate on a SwingWorker background thread and passes the outcome to
 * DBMigration.migrationDone, with null meaning success.
 */
package com.cymelia.db;

import javax.swing.SwingWorker;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;

class MigrationThread extends SwingWorker{

	private DBMigration parent;
	private Flyway flyway;
	
	MigrationThread(DBMigration parent, Flyway flyway) {
		this.parent = parent;
		this.flyway = flyway;
	}

	@Override
	protected Object doInBackground() throws Exception {
		try{
			flyway.migrate();
			return null;
		}catch(FlywayException e){
			e.printStackTrace();
			// Returns the exception rather than throwing it, so done() receives it from get().
			// Anything get() throws is passed on as well.
			return e;
		}
	}
	
	@Override
	protected void done() {
		Exception exceptionResult = null;
		try {
			exceptionResult = (FlywayException) get();
		}catch (Exception e) {
			exceptionResult = e;
		}
		parent.migrationDone(exceptionResult);
	}

}
