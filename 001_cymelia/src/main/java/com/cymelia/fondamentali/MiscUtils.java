package com.cymelia.fondamentali;

import com.cymelia.base.TrenoBase;
import com.michaelbaranov.microba.calendar.DatePicker;

import java.beans.PropertyVetoException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Small helpers shared by the windows.
 */
public class MiscUtils {

    /**
     * Shows in the picker the date saved under the key, or the scenario's first day when none is
     * saved.
     */
    public static void initializeDatePicker(TrenoBase tb, DatePicker datePicker, Map<String, Object> valoriSalvati, String chiave) {
        Object salvata = valoriSalvati == null ? null : valoriSalvati.get(chiave);
        // A missing value, or one that is not a Date, falls back to the scenario's first day.
        Date data = salvata instanceof Date ? (Date) salvata : tb.datiScenario.dataInizio;
        try {
            // If the picker vetoes the date, it keeps its previous one.
            datePicker.setDate(data);
        } catch (PropertyVetoException e) {
            // the picker keeps its date
        }
    }

    /**
     * Lists the texts for a message, perRiga on each line joined by ", ", at most massimo of them;
     * when there are more, a last line says how many are left out, with altriN as the
     * MessageFormat pattern of that count. For example ["a", "b", "c"] with 2 per line and at most
     * 2 gives "a, b" and then altriN for 1.
     */
    public static String getMultipleRowFormattedString(List<String> lista, int perRiga, int massimo, String altriN) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(lista.size(), massimo);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                // A new line starts every perRiga texts. perRiga must be at least 1 once there are
                // two texts, or the modulo throws ArithmeticException.
                sb.append(i % perRiga == 0 ? "\n" : ", ");
            }
            sb.append(lista.get(i));
        }
        if (lista.size() > massimo) {
            // altriN is a MessageFormat pattern with {0} for the count, and apostrophes in it act
            // as quotes. For example, 5 texts with at most 2 gives 3 for {0}.
            sb.append("\n").append(MessageFormat.format(altriN, lista.size() - massimo));
        }
        return sb.toString();
    }
}
