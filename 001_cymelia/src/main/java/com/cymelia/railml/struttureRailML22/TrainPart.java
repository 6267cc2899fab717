/*
 * Describes a train part: its identifying strings, its ordered control point visits, and
 * formation, operating period and organizational unit objects created at construction.
 */
package com.cymelia.railml.struttureRailML22;

import java.util.LinkedList;

public class TrainPart {
    public String id = null;
    public String trainNumber = null;
    public String processStatus = null;
    public String timetablePeriodRef = null;
    public String categoryRef = null;
    public String operator = null;
    public String collection = null;
    public LinkedList<OcpTT> ocpTTs = new LinkedList<OcpTT>();
    public FormationTT formationTT = new FormationTT();
    public OperatingPeriodRef operatingPeriodRef = new OperatingPeriodRef();
    public OrganizationalUnitBinding organizationalUnitBinding = new OrganizationalUnitBinding();
}
