package com.cymelia.fondamentali;

import com.cymelia.micro.ParserPrestazioniMicro;

import java.util.Map;

/**
 * Reads the performance strings of train groups ("DatiCalcoloTDP"), which are written as
 * URL-encoded key=value pairs joined by "&", the same format as ParserPrestazioniMicro.
 */
public class ParserPrestazioni {

    /**
     * @return the pairs of the string; null for a null string
     */
    public static Map<String, String> stringToMap(String input) {
        // Delegates to ParserPrestazioniMicro, so both parsers always read the same format;
        // changing that parser changes this result too.
        return ParserPrestazioniMicro.stringToMap(input);
    }
}
