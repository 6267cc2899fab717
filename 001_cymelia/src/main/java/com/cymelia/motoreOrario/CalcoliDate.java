package com.cymelia.motoreOrario;

import com.cymelia.strutture.DatiFestivitaNazionali;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Contiene una serie di funzioni per il calcolo delle date diverse dagli oggetti Date
 * 
 */
public class CalcoliDate {
    
    private CalcoliDate() {
    }
    
    /**
     * Calcola la differenza in giorni tra due Date
     *
     * @param prima          la prima data
     * @param seconda        la seconda data
     * @return               la differenza in giorni: 0 se stessa data, 1 se seconda data = prima data + 1; null se una delle date è null
     */
    public static Integer differenzaDate( Date prima, Date seconda) {
        // Rounding, rather than truncating, absorbs a 23- or 25-hour day at a daylight-saving
        // change, e.g. 47 h / 24 = 1.96 rounds to 2.
        if ((prima==null)||(seconda==null))
            return null;
        long d1 = prima.getTime();
        long d2 = seconda.getTime();
        double diff = (d2 - d1) / (1000.0 * 60 * 60 * 24);
        return (int) (Math.round(diff));
    }

    /**
     * Drops the time of day by going through java.sql.Date in the default time zone; giornata may
     * be negative.
     */
    public static Date dataDaGiornata( Date prima, int giornata) {
        if (prima==null)
            return null;
        LocalDate data;
        if (prima instanceof java.sql.Date)
            data = ((java.sql.Date)prima).toLocalDate();
        else
            data = (new java.sql.Date(prima.getTime())).toLocalDate();
            
        data = data.plusDays(giornata);
        return java.sql.Date.valueOf(data);
    }

    /**
     * 
     * @return true if dayOffset is null or if giornata, shifted back by dayOffset, is a national holiday.
     */
    public static boolean isDayType( Integer dayOffset, Collection<DatiFestivitaNazionali> festivitaNazionali, int giornata) {
        if (dayOffset == null) {
            return true;
        }
        // festivitaNazionali must not be null when dayOffset is non-null.
        for (DatiFestivitaNazionali dfn : festivitaNazionali) {
            if (dfn.data == (giornata - dayOffset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calcola il giorno della settimana
     * @return Il giorno della settimana a partire dalla data di inizio e dal numero progressivo dei giorni.
     *      Lunedì=0 ... Domenica=6
     */
    public static int calcolaGiornoSettimanale(Date dataInizio, int giornata){
        GregorianCalendar cal=new GregorianCalendar();
        cal.setTime(dataInizio);
        int giorno=-1;
        // Maps Calendar's Sunday-first numbering to Monday=0 … Sunday=6.
        int dayOfWeek=cal.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek){
            case Calendar.MONDAY:
                giorno=0;
                break;
            case Calendar.TUESDAY:
                giorno=1;
                break;
            case Calendar.WEDNESDAY:
                giorno=2;
                break;
            case Calendar.THURSDAY:
                giorno=3;
                break;
            case Calendar.FRIDAY:
                giorno=4;
                break;
            case Calendar.SATURDAY:
                giorno=5;
                break;
            case Calendar.SUNDAY:
                giorno=6;
                break;
            default:
                giorno=-1;
        }
        if (giorno<0)
            return giorno;
        // A negative giornata can yield a negative result, e.g. giorno 0 with giornata -1 gives
        // -1.
        return (giorno+giornata)%7;
    }
}
