package com.cymelia.fondamentali;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * Orders dates written as dd/MM/yyyy by date, not by text. A text that is not such a date comes
 * after every date, and two of them are compared as texts.
 */
public class DateComparator implements Comparator<String> {

    /**
     * SimpleDateFormat keeps state while parsing, so one comparator must not be used by several
     * threads at once.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public DateComparator() {
        // Non-lenient parsing rejects a day 31 in February instead of rolling it into March.
        sdf.setLenient(false);
    }

    @Override
    public int compare(String s1, String s2) {
        Long t1 = tempo(s1);
        Long t2 = tempo(s2);
        if (t1 != null && t2 != null) {
            return t1.compareTo(t2);
        }
        if (t1 != null) {
            return -1;
        }
        if (t2 != null) {
            return 1;
        }
        // String.valueOf turns null into the text "null", so a null sorts among the non-dates as
        // that text.
        return String.valueOf(s1).compareTo(String.valueOf(s2));
    }

    private Long tempo(String s) {
        if (s == null) {
            return null;
        }
        try {
            return sdf.parse(s.trim()).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
