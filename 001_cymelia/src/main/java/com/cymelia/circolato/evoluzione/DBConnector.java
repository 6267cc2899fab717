package com.cymelia.circolato.evoluzione;

import com.cymelia.circolato.DatiCircolatoPassaggioGiornata;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

/**
 * Same-named subclass of the base connector for delay evolution; each override here only passes
 * its arguments to the base class unchanged.
 */
public class DBConnector extends com.cymelia.circolato.DBConnector
{
    /**
     * idScenario and the connection are handed straight to the base class.
     */
    public DBConnector(Connection c, int idScenario)
    {
        super(c, idScenario);
    }

    /**
     * Legge il circolato del treno per il passaggio indicato
     *
     * @param idTreno ID del treno da leggere
     * @param passaggio Passaggio da leggere
     * @param tipoQuery Tipo di query da eseguire
     * @param giornoInizio Giorno di inizio del periodo di analisi
     * @param giornoFine Giorno di fine del periodo di analisi
     * @param giornateOK Giornate da considerare
     * @return SortedMap con il circolato letto
     */
    @Override
    protected SortedMap<Integer, Integer> leggiCircolato(IDTreno idTreno, int passaggio, int tipoQuery,
            int giornoInizio, int giornoFine, boolean[] giornateOK)
    {
        // Arguments pass through as given, including the giornateOK day mask and the day range.
        return super.leggiCircolato(idTreno, passaggio, tipoQuery, giornoInizio, giornoFine, giornateOK);
    }

    /**
     * Legge la percorrenza del treno fra due passaggi
     *
     * @param idTreno ID del treno da leggere
     * @param passaggioInizio Passaggio di inizio
     * @param passaggioFine Passaggio di fine
     * @param giornoInizio Giorno di inizio del periodo di analisi
     * @param giornoFine Giorno di fine del periodo di analisi
     * @param giornateOK Giornate da considerare
     * @return SortedMap con la percorrenza letta
     */
    @Override
    protected SortedMap<Integer, Integer> leggiPercorrenza(IDTreno idTreno, int passaggioInizio, int passaggioFine,
            int giornoInizio, int giornoFine, boolean[] giornateOK)
    {
        // Start and end points are passed in the given order, with no check that the start comes
        // before the end.
        return super.leggiPercorrenza(idTreno, passaggioInizio, passaggioFine, giornoInizio, giornoFine, giornateOK);
    }

    /**
     * Legge il circolato per tutti i passaggi dei punti di percorso indicati
     *
     * @param giornoInizioCircolato Giorno di inizio del circolato
     * @param giornoFineCircolato Giorno di fine del circolato
     * @param datiPercorso Lista dei punti di cui si vuole il circolato
     * @return Una lista di DatiCircolatoPassaggioGiornata contenente per ogni punto del percorso i dati della serie di passaggi
     */
    @Override
    protected List<DatiCircolatoPassaggioGiornata> leggiCircolatoPassaggi(int giornoInizioCircolato,
            int giornoFineCircolato, Collection<DatiPercorsoLocalita> datiPercorso)
    {
        // The collection of route points is handed on as given, in its own order.
        return super.leggiCircolatoPassaggi(giornoInizioCircolato, giornoFineCircolato, datiPercorso);
    }

    
}
