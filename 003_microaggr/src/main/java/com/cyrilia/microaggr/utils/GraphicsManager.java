/*
 * Parses hex color strings and colors trains from a palette by cycling through it after sorting
 * the trains by train ID, then base time, so the same set of trains always gets the same colors.
 * The overloads take a varargs palette, a list, or fall back to a fixed five-color default.
 */
package com.cyrilia.microaggr.utils;

import com.cyrilia.microaggr.model.Train;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class GraphicsManager {

    private static final List<Color> DEFAULT_PALETTE = Arrays.asList(
            fromHexStringToColor("898952"),
            fromHexStringToColor("B2945B"),
            fromHexStringToColor("D0E562"),
            fromHexStringToColor("B6D369"),
            fromHexStringToColor("93C48B"));

    public static Color fromHexStringToColor(String in) {
        try {
            if(in.startsWith("#"))
                in = in.substring(1);
            // Only the first six hex digits are read, so "#B2945B" gives r=178, g=148, b=91.
            int r = Integer.parseInt( in.substring(0,2), 16 );
            int g = Integer.parseInt( in.substring(2,4), 16 );
            int b = Integer.parseInt( in.substring(4,6), 16 );

            return new Color(r,g,b);
        } catch (Exception e) {
            // Any failure, such as a short or non-hex string, yields null instead of throwing.
            return null;
        }
    }

    public static void assignRandomColors(Collection<Train> trains, Color... optionalPalette) {
        assignRandomColors(trains, Arrays.asList(optionalPalette));
    }

    public static void assignRandomColors(Collection<Train> trains, List<Color> palette) {
        // Sorting a copy leaves the caller's collection order untouched.
        List<Train> trainsList = new LinkedList<Train>(trains);

        // Sort train here by ID and baseTime
        trainsList.sort(Comparator.comparing(Train::getTrainId).thenComparing(Train::getBaseTime));

        int count = 0;
        for(Train train : trainsList) {
            // The modulo wraps the palette, so with five colors the sixth train gets the first
            // color again; an empty palette makes this throw ArithmeticException.
            train.setColor(palette.get(count % palette.size()));
            ++count;
        }
    }

    public static void assignRandomColors(Collection<Train> trains) {
        assignRandomColors(trains, DEFAULT_PALETTE);
    }
}
