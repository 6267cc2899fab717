package com.cymelia.importazioni.RailSys;

import java.sql.Connection;

/**
 * Database access of the RailSys import, bound to one scenario. The import writes its trains
 * through the timetable interface, so it reads and writes nothing here yet.
 */
public class DBConnector {

    private final Connection con;
    private final int idScenario;

    public DBConnector(Connection con, int idScenario) {
        this.con = con;
        this.idScenario = idScenario;
    }
}
