/*
 * Holds one map-display collection with id, description, active flag, stroke and a new flag; the
 * copy constructor duplicates all five fields.
 */
package com.cymelia.strutture;

import java.util.Objects;

/**
 * Dati di una collezione di visualizzazioni su mappa.
 * 
 */
public class DatiCollezione
{
    public int idCollezione;
    public String descrizione;
    public boolean attivo;
    public String stroke;   // null = uguale alla collezione originale
    private boolean nuovo;

    public DatiCollezione(boolean nuovo)
    {
        // Starts as an empty string rather than null, since equals calls descrizione.equals.
        descrizione = "";
        this.nuovo = nuovo;
    }

    public DatiCollezione(DatiCollezione dc)
    {
        idCollezione = dc.idCollezione;
        descrizione = dc.descrizione;
        attivo = dc.attivo;
        stroke = dc.stroke;
        nuovo = dc.nuovo;
    }

    /**
     * Overloads rather than overrides equals(Object): it compares id, description, active flag and
     * stroke (null-safe), ignores nuovo, and is picked only when the argument's static type is
     * DatiCollezione.
     */
    public boolean equals(DatiCollezione other)
    {
        if (!(idCollezione == other.idCollezione)) return false;
        if (!descrizione.equals(other.descrizione)) return false;
        if (!(attivo == other.attivo)) return false;
        if (!(Objects.equals(stroke, other.stroke))) return false;

        return true;
    }

    public boolean isNuovo()
    {
        return nuovo;
    }

    public void setNonNuovo()
    {
        nuovo = false;
    }

    public String getDescrizione()
    {
        return descrizione;
    }

}
