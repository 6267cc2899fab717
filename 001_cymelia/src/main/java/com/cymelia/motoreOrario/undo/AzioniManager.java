/*
 * Contract for grouping timetable edits: open a group, then commit it.
 */
package com.cymelia.motoreOrario.undo;

public interface AzioniManager
{
    void iniziaGruppoAzioni();

    void commitGruppoAzioni();
}
