/*
 * Flyway Java migration that runs CreateParteComposizioneCodici on the migration's connection and
 * turns a false result into a thrown exception, so Flyway records this version as failed.
 */
package com.cymelia.db.v9;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V23__RailMLNO2 extends BaseJavaMigration
{
    @Override
    public void migrate(Context context) throws Exception
    {
        CreateParteComposizioneCodici creation = new CreateParteComposizioneCodici(context.getConnection());
        if (! creation.create())
        {
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Unable to create station load factor data");
            throw new Exception("Migration failed");
        }
    }
}
