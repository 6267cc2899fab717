package com.cymelia.importazioni;

import com.google.common.base.Preconditions;
import com.cymelia.motoreOrario.strutture.IDTreno;

/**
 * Contiene i dati di andamento reale del treno aggiornabili attraverso le funzioni batch
 *
 * Contrariamente a {@link DatiScostamento}, qui manca il tipo di
 * passaggio
 *
 */
public class DatiScostamentoBatch
{

    private int idTreno;
    private int passaggio;
    private int giornata;
    private Integer differenzaArrivo;
    private Integer differenzaPartenza;
    private Integer idBinarioPiazzamento;

    public DatiScostamentoBatch(DatiScostamentoBatch ds)
    {
        idTreno = ds.idTreno;
        passaggio = ds.passaggio;
        giornata = ds.giornata;
        differenzaArrivo = ds.differenzaArrivo;
        differenzaPartenza = ds.differenzaPartenza;
        idBinarioPiazzamento = ds.idBinarioPiazzamento;
    }

    /**
     * Only the side named by ds.partenza is filled; the other deviation stays null, meaning it is
     * not to be changed.
     */
    public DatiScostamentoBatch(DatiScostamento ds)
    {
        idTreno = ds.idTreno;
        passaggio = ds.passaggio;
        giornata = ds.giornata;
        if (ds.partenza)
        {
            differenzaPartenza = ds.differenza;
        } else
        {
            differenzaArrivo = ds.differenza;
        }
        idBinarioPiazzamento = ds.idBinarioPiazzamento;
    }

    /**
     * @param idTreno treno in questione
     * @param passaggio passaggio in questione
     * @param giornata numero della giornata in esame
     * @param differenzaArrivo ritardo al passaggio indicato (se presente)
     * @param differenzaPartenza ritardo alla partenza dalla stazione indicata
     * @param idBinarioPiazzamento binario di piazzamento (se presente)
     */
    public DatiScostamentoBatch(IDTreno idTreno, int passaggio, int giornata, Integer differenzaArrivo, Integer differenzaPartenza, Integer idBinarioPiazzamento)
    {
        // The train must be non-null, the passage numbers start at 1, and the day index may be 0,
        // the first day of validity.
        Preconditions.checkNotNull(idTreno);
        Preconditions.checkArgument(passaggio > 0);
        Preconditions.checkArgument(giornata >= 0);
        this.idTreno = idTreno.getIDTreno();
        this.passaggio = passaggio;
        this.giornata = giornata;
        this.differenzaArrivo = differenzaArrivo;
        this.differenzaPartenza = differenzaPartenza;
        this.idBinarioPiazzamento = idBinarioPiazzamento;
    }

    public int getIdTreno()
    {
        return idTreno;
    }

    public int getPassaggio()
    {
        return passaggio;
    }

    public int getGiornata()
    {
        return giornata;
    }

    public Integer getDifferenzaArrivo()
    {
        return differenzaArrivo;
    }

    public Integer getDifferenzaPartenza()
    {
        return differenzaPartenza;
    }

    public Integer getIdBinarioPiazzamento()
    {
        return idBinarioPiazzamento;
    }
}
