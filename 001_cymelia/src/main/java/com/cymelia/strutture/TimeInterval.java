package com.cymelia.strutture;

import com.cymelia.motoreOrario.CalcoliDate;

import java.util.Date;

public class TimeInterval {
    /**
     * Data di attivazione dell'orario
     */
    private final java.util.Date startDate;
    /**
     *  Numero di giornate di tutto il servizio di un treno (partire dalla
     * data di attivazione dell'orario)
     */
    private final int giornata;
    /**
     * Numero di secondi dall'inizio della giornata
     */
    private final int secondiInizio;
    /**
     * Numero di secondi dall'inizio della giornata
     */
    private final int secondiFine;

    /**
     * A java.sql.Date is rebuilt as a plain java.util.Date from its milliseconds; any other Date
     * is kept as passed, not copied.
     */
    TimeInterval(int giornata, int secondiInizio, int secondiFine, java.util.Date startDate) {
        //Nel caso startDate sia una java.sql.Date creo un normale java.util.Date
        if(startDate instanceof java.sql.Date)
            this.startDate = new Date(startDate.getTime());
        else
            this.startDate = startDate;
        
        this.giornata = giornata;
        this.secondiInizio = secondiInizio;
        this.secondiFine = secondiFine;
    }

    /**
     * Spezza l'intervallo tra primo e ultimo al servizio nei vari segmenti
     * relativi ai vari giorni
     *
     * @param action un'implementazione di {@link TimeIntervalConsumer}
     */
    public void forEachDay(TimeIntervalConsumer action) {
        //Situazione più semplice: intervallo all'interno del giorno
        if (secondiFine < 86_400) {
            action.accept(giornata, secondiInizio, secondiFine);
        } else {
            int giornataCorrente = giornata;
            //Prima giornata dai secondi di inizio fino all'ultimo secondo del giorno
            action.accept(giornataCorrente++, secondiInizio, 86_399);
            //Giornate successive: complete fino al secondo 86399 compreso, l'ultima fino ai secondi di fine
            int secondiFineCorrenti = secondiFine - 86_400;
            // A remaining value of exactly 0 still yields a one-second segment (0, 0) on the last
            // day.
            while (secondiFineCorrenti >= 0) {
                if (secondiFineCorrenti >= 86400) {
                    action.accept(giornataCorrente++, 0, 86_399);
                } else {
                    action.accept(giornataCorrente++, 0, secondiFineCorrenti);
                }
                secondiFineCorrenti -= 86_400;
            }
        }

    }

    public int getGiornataInizio() {
        return giornata;
    }

    public int getGiornataFine() {
        // Integer division counts whole days spilled over, e.g. secondiFine 90000 gives giornata +
        // 1.
        return giornata + secondiFine / 86_400;
    }

    /**
     * Restituisce l'orario del primo passaggio di un treno
     */
    public int getTempoInizio() {
        // Absolute seconds counted from the start of day zero; e.g. giornata 2, secondiInizio 3600
        // gives 176400.
        return secondiInizio + giornata * 86_400;
    }

    /**
     * Restituisce l'orario dell'ultimo passaggio di un treno
     */
    public int getTempoFine() {
        return secondiFine + giornata * 86_400;
    }

    public int getSecondiInizio() {
        // Reduced to a single day, so 90000 becomes 3600.
        return secondiInizio % 86_400;
    }

    public int getSecondiFine() {
        return secondiFine % 86_400;
    }
    
    /**
     * Uses unreduced values, so the duration stays right across midnight.
     */
    public int getSecondiDurata() {
        return secondiFine - secondiInizio;
    }
    
    /**
     * Restituisce i secondi di fine non ridotti alla singola giornata
     * 
     * @return i secondi
     */
    @Deprecated
    public int getSecondiFineTotali() {
        return secondiFine;
    }
    
    /**
     * Restituisce la data di partenza del treno
     * 
     * @return data di partenza
     */
    public java.util.Date getDataInizio(){
        return CalcoliDate.dataDaGiornata(startDate, giornata);   
    }
    
    /**
     * Restituisco il giorno della settimana di partenza
     * 
     * @return giorno di partenza 
     */
    public int getGiornoSettimanaInizio(){
        return CalcoliDate.calcolaGiornoSettimanale(startDate, giornata);
    }
}
