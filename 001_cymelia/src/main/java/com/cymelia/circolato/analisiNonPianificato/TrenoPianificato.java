/*
 * Models a planned train as an ordered list of station passes. It cuts the run between two
 * stations into slices, one per pair of consecutive passes, and hands each to a SliceCallback with
 * a time band for both stations. Passes must be added in route order, because slice walks them by
 * position.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class TrenoPianificato
{
    private final IDTreno idTreno;
    private final String numeroTreno;
    private final IDatiCategoriaTreno categoria;
    private final List<TrenoPianificatoPassaggio> passaggi = new ArrayList<>();

    public TrenoPianificato(IDTreno idTreno, String numeroTreno, IDatiCategoriaTreno categoria)
    {
        this.idTreno = idTreno;
        this.numeroTreno = numeroTreno;
        this.categoria = categoria;
    }

    public IDTreno getIdTreno()
    {
        return idTreno;
    }

    public String getNumeroTreno()
    {
        return numeroTreno;
    }

    public IDatiCategoriaTreno getCategoria()
    {
        return categoria;
    }
    
    /**
     * Matches stations by reference, not equals, and throws NoSuchElementException when no pass is
     * at that station.
     */
    public TrenoPianificatoPassaggio getPassaggioAt(DatiLocalita station)
    {
        for (TrenoPianificatoPassaggio passaggio : passaggi)
            if (passaggio.getStation() == station)
                return passaggio;
        
        throw new NoSuchElementException();
    }

    public boolean add(TrenoPianificatoPassaggio e)
    {
        return passaggi.add(e);
    }
    
    public void slice(ReportInputTrainSet trainSet, LocalDate date, Duration timeBandDuration, 
            DatiLocalita fromStation, DatiLocalita toStation, SliceCallback callback)
    {
        // fromStation must be one of the passes, matched by reference; otherwise the search runs
        // past the end and get throws IndexOutOfBoundsException.
        int i = 0;
        
        while (passaggi.get(i).getStation() != fromStation)
            i += 1;
        
        int duration = (int) timeBandDuration.getSeconds();
        
        // Each pair (i, i + 1) is one slice. The loop stops after the pair that reaches toStation,
        // or at the last pass if it never does; for passes A, B, C, D from B to C this gives the
        // single slice B-C.
        while (i < passaggi.size() - 1)
        {
            TrenoPianificatoPassaggio passaggioOrigine = passaggi.get(i);
            TrenoPianificatoPassaggio passaggioDestinazione = passaggi.get(i + 1);
            
            callback.onSlice(trainSet, createBand(passaggioOrigine, duration), 
                    createBand(passaggioDestinazione, duration), date);
            
            i += 1;
            
            // toStation is matched with equals, while fromStation is matched by reference above.
            if (passaggioDestinazione.getStation().equals(toStation))
                break;
        }
    }
    
    /**
     * The band runs from the arrival time to duration seconds after departure; for example arrival
     * 1000, departure 1200 and 900 s give 1000 to 2100.
     */
    public MovingTimeBand createBand(TrenoPianificatoPassaggio passaggio, int duration)
    {
        return new MovingTimeBand(passaggio.getStation(),
                passaggio.getIndex(), passaggio.getArrivalTime(),
                passaggio.getDepartureTime() + duration);
    }
}
