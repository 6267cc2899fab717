/*
 * Mutable record of one observed deviation at a train passage on a given day; partenza tells
 * whether differenza is a departure or arrival deviation, and the copy constructor shares the
 * Integer and TipoPassaggio references.
 */
package com.cymelia.importazioni;

import com.cymelia.strutture.TipoPassaggio;

public class DatiScostamento
{
    public int idTreno;
    public int passaggio;
    public int giornata;
    public Integer ora;
    public Integer differenza;
    public boolean partenza;
    public Integer idBinarioPiazzamento;
    public TipoPassaggio tipoPassaggio;

    public DatiScostamento()
    {
    }

    public DatiScostamento(DatiScostamento ds)
    {
        idTreno = ds.idTreno;
        passaggio = ds.passaggio;
        giornata = ds.giornata;
        ora = ds.ora;
        differenza = ds.differenza;
        partenza = ds.partenza;
        idBinarioPiazzamento = ds.idBinarioPiazzamento;
        tipoPassaggio = ds.tipoPassaggio;
    }
}
