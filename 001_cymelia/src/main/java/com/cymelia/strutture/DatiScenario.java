/*
 * Holds a scenario's date range and descriptive data in public fields, and converts between
 * calendar dates, 0-based day indices and hour-based TimeInterval values. The constructor derives
 * durata from the two dates. Each timeIntervalForDateAndHours overload and the String day-index
 * variant parse their inputs and pass them to timeIntervalForDayIndexAndHours(int, int, int),
 * which checks the day index against durata and the hour count. durata is computed only once, so
 * assigning dataInizio or dataFine later does not update it.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.CalcoliDate;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;

public class DatiScenario {

    public int idScenario;
    public Date dataInizio;
    public Date dataFine;
    public int durata; //durata in giorni dello scenario
    public String descrizione;
    public boolean salvataggioStorico;
    public String commento;
    public boolean editabile;
    /**
     * Set to null by the constructor; nothing in this class assigns it afterwards.
     */
    public String hashCodeScenario;

    public Date dataCreazione;

    /**
     * Both dates must be non-null or a NullPointerException is thrown, while descrizione may be
     * null; idScenario, commento, editabile and dataCreazione keep their default values.
     */
    public DatiScenario(Date dataInizio, Date dataFine, String descrizione) {
        Objects.requireNonNull(dataInizio);
        Objects.requireNonNull(dataFine);

        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
        this.descrizione = descrizione;
        // Adding 1 counts both end days: a difference of 6 gives durata 7, so valid day indices
        // run from 0 to 6.
        this.durata = CalcoliDate.differenzaDate(dataInizio, dataFine) + 1;
        hashCodeScenario = null;
        salvataggioStorico = true;
    }

    public TimeInterval timeIntervalForDateAndHours(java.util.Date data, int oraInizio, int ore) {
        Objects.requireNonNull(data);
        // The day index is the offset of data from dataInizio; an index outside the scenario is
        // rejected by the method called next.
        int giornata = CalcoliDate.differenzaDate(dataInizio, data);
        return timeIntervalForDayIndexAndHours(giornata, oraInizio, ore);
    }

    public TimeInterval timeIntervalForDateAndHours(java.util.Date data, String oraInizio, String ore) {
        Objects.requireNonNull(data);
        Objects.requireNonNull(oraInizio);
        Objects.requireNonNull(ore);
        int giornata = CalcoliDate.differenzaDate(dataInizio, data);
        // Both hour strings are trimmed and then parsed, so text that is not a number raises
        // NumberFormatException.
        return timeIntervalForDayIndexAndHours(giornata, Integer.parseInt(oraInizio.trim()), Integer.parseInt(ore.trim()));
    }

    public TimeInterval timeIntervalForDateAndHours(String data, String oraInizio, String ore) throws ParseException {
        Objects.requireNonNull(data);
        Objects.requireNonNull(oraInizio);
        Objects.requireNonNull(ore);
        // A new formatter is created on every call; text that cannot be parsed raises
        // ParseException.
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyyy");
        int giornata = CalcoliDate.differenzaDate(dataInizio, sdf.parse(data));
        return timeIntervalForDayIndexAndHours(giornata, Integer.parseInt(oraInizio.trim()), Integer.parseInt(ore.trim()));
    }

    /**
     * Intervallo temporale da giornata e ore espresse come stringhe.
     *
     * @param giornata 0-based index of the scenario day
     * @param oraInizio hours of start time
     * @param ore duration in hours
     * @return the corresponding time interval
     */
    public TimeInterval timeIntervalForDayIndexAndHours(int giornata, String oraInizio, String ore) {
        return timeIntervalForDayIndexAndHours(giornata, Integer.parseInt(oraInizio.trim()), Integer.parseInt(ore.trim()));
    }

    public TimeInterval timeIntervalForDayIndexAndHours(int giornata, int oraInizio, int ore) {
        // Day indices from 0 to durata - 1 are accepted; durations below one hour are rejected
        // next.
        if (giornata<0 || giornata>=durata) {
            throw new IllegalArgumentException("Day outside scenario");
        }
        if (ore < 1) {
            throw new IllegalArgumentException("Invalid durataOre");
        }
        // Times are seconds from the start of the day: oraInizio 8 with ore 2 gives 28800 to
        // 36000.
        int secondiInizio = oraInizio * 60 * 60;
        int secondiFine = secondiInizio + ore * 60 * 60;
        return new TimeInterval(giornata, secondiInizio, secondiFine, dataInizio);
    }
    
    /**
     * Giorno dello scenario.
     *
     * @param giornata giorno in 0-base index
     * @return data
     * @throws IllegalArgumentException se <code>giornata</code> è esterno allo
     * scenario.
     */
    public java.util.Date dataDaGiornata(final int giornata) {
        if (giornata < 0 || giornata >= durata) {
            throw new IllegalArgumentException("Day outside scenario");
        }
        return CalcoliDate.dataDaGiornata(dataInizio, giornata);
    }

    /**
     * Ritorna il 0-based index relativo alla data.
     *
     * @param data data
     * @return giorno (0-base)
     */
    public int giornoDaData(final java.util.Date data) {
        // The range check uses the stored dates rather than durata; both ends are inclusive and
        // the comparison includes the time of day.
        if (data.before(dataInizio) || data.after(dataFine)) {
            throw new IllegalArgumentException("Date outside scenario");
        }
        return CalcoliDate.differenzaDate(dataInizio, data);
    }
}
