/*
 * Flyway Java migration that passes the migration's connection to CambiProgressivaDBConnector and
 * calls rimuoviPuntiIntermedi; a false result is only logged as severe, so the migration still
 * completes without an error.
 */
package com.cymelia.db.v9;

import com.cymelia.db.cambiProgressivaInLinea.CambiProgressivaDBConnector;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V8__ProgressiveInLinea extends BaseJavaMigration
{
    @Override
    public void migrate(Context context) throws Exception
    {
        CambiProgressivaDBConnector cpc = new CambiProgressivaDBConnector(context.getConnection());
        if(!cpc.rimuoviPuntiIntermedi())
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Unable to remove intermediate points from lines");
    }
}
