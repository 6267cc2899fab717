/*
 * Subclass of the base DBConnector that only forwards a connection, optionally with a scenario id,
 * to its parent.
 */
package com.cymelia.importazioni.NetworkRail.PIF;

import java.sql.Connection;

public class DBConnector extends com.cymelia.base.DBConnector
{
    public DBConnector(Connection c)
    {
        super(c);
    }

    public DBConnector(Connection c, int idScenario)
    {
        super(c, idScenario);
    }
}
