package com.cymelia.fondamentali;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Orders decimal numbers by value, whether the cells hold numbers or their texts (with a point or
 * a comma). Empty cells and nulls go last; texts that are not numbers come after the numbers and
 * are compared as texts.
 */
public class ComparatoreNumeroDecimale<E> implements Comparator<E> {

    @Override
    public int compare(E o1, E o2) {
        boolean vuoto1 = o1 == null || o1.toString().trim().isEmpty();
        boolean vuoto2 = o2 == null || o2.toString().trim().isEmpty();
        if (vuoto1 || vuoto2) {
            // Two empty values are equal, and otherwise the empty one goes last.
            return vuoto1 == vuoto2 ? 0 : (vuoto1 ? 1 : -1);
        }
        BigDecimal n1 = numero(o1);
        BigDecimal n2 = numero(o2);
        if (n1 != null && n2 != null) {
            // BigDecimal.compareTo ignores scale, so "1.0" and "1" compare as equal.
            return n1.compareTo(n2);
        }
        if (n1 != null) {
            return -1;
        }
        if (n2 != null) {
            return 1;
        }
        return o1.toString().compareTo(o2.toString());
    }

    private static BigDecimal numero(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            // A comma is read as the decimal point, so "1,5" is 1.5. A text with both separators,
            // such as "1.234,5", fails and is compared as text.
            return new BigDecimal(o.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
