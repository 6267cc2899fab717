/*
 * Abstract base holding name, identifiers, simulation file and priority shared by path types.
 */
package com.cymelia.ot;

public abstract class PathBase {
    public String name;
    public String idOT;
    public int idFileSimulazione;
    public String fileSimulazione;
    public int priorita;
}
