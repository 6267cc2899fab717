package com.cymelia.micro;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser per le stringhe di prestazione del gruppo di treni.
 * 
 * @see DatiPrestazioneMicro
 */
public class ParserPrestazioniMicro {

    /**
     * Genera un'istanza di {@code DatiPrestazioneMicro} da una stringa di prestazioni.
     * 
     * @param input stringa di prestazioni
     * @return una istanza di {@code DatiPrestazioneMicro} con i valori letti, un'istanza nuova se
     *         manca qualche valore, {@code null} se l'input è {@code null}.
     */
    public static DatiPrestazioneMicro prestazioniDaStringa(String input) {
        Map<String, String> mapDatiCalcoloTDP = stringToMap(input);
        return prestazioniDaMap(mapDatiCalcoloTDP);
    }

    /**
     * Genera un'istanza di {@code DatiPrestazioneMicro} da una mappa di prestazioni.
     * 
     * @param mapDatiCalcoloTDP la mappa delle prestazioni
     * @return una istanza di {@code DatiPrestazioneMicro} con i valori letti, un'istanza nuova se
     *         manca qualche valore, {@code null} se la mappa è {@code null}.
     */
    public static DatiPrestazioneMicro prestazioniDaMap(Map<String, String> mapDatiCalcoloTDP) {
        if (mapDatiCalcoloTDP == null) {
            return null;
        }
        DatiPrestazioneMicro dPre = new DatiPrestazioneMicro();
        try {
            if (mapDatiCalcoloTDP.containsKey("Accelerazione")) {
                // When the "Accelerazione" key is absent, the value falls back to
                // "AccelerazioneSalita"; "AccelerazioneDiscesa" is never read here.
                dPre.setAccelerazione(Double.parseDouble(mapDatiCalcoloTDP.get("Accelerazione")));
            } else {
                dPre.setAccelerazione(Double.parseDouble(mapDatiCalcoloTDP.get("AccelerazioneSalita")));
            }
            dPre.setRegime(Double.parseDouble(mapDatiCalcoloTDP.get("Regime")));
            dPre.setFrenatura(Double.parseDouble(mapDatiCalcoloTDP.get("Frenatura")));
            dPre.setAderenza(Double.parseDouble(mapDatiCalcoloTDP.get("Aderenza")));
            dPre.setVMaxConvoglio(Double.parseDouble(mapDatiCalcoloTDP.get("VMaxConvoglio")));
            return dPre;
        } catch (NullPointerException ex) {
            return new DatiPrestazioneMicro();
        }

    }

    /**
     * Genera un'istanza di {@code DatiPrestazioneMicro} dai valori <b>max</b> di una mappa di
     * prestazioni.
     * 
     * @param mapDatiCalcoloTDP la mappa delle prestazioni
     * @return una istanza di {@code DatiPrestazioneMicro} con i valori max letti, un'istanza nuova
     *         se la mappa è {@code null} o manca qualche valore.
     */
    public static DatiPrestazioneMicro prestazioniMaxDaMap(Map<String, String> mapDatiCalcoloTDP) {
        // Unlike prestazioniDaMap, a null map is not checked first: it throws NullPointerException
        // on the first get and ends in the same catch, so the result is a new instance, not null.
        DatiPrestazioneMicro dPre = new DatiPrestazioneMicro();
        try {
            dPre.setAccelerazione(Double.parseDouble(mapDatiCalcoloTDP.get("AccelerazioneMax")));
            dPre.setRegime(Double.parseDouble(mapDatiCalcoloTDP.get("RegimeMax")));
            dPre.setFrenatura(Double.parseDouble(mapDatiCalcoloTDP.get("FrenaturaMax")));
            dPre.setAderenza(Double.parseDouble(mapDatiCalcoloTDP.get("AderenzaMax")));
            dPre.setVMaxConvoglio(Double.parseDouble(mapDatiCalcoloTDP.get("VMaxConvoglioMax")));
            return dPre;
        } catch (NullPointerException ex) {
            return new DatiPrestazioneMicro();
        }
    }

    /**
     * Estrai una mappa dei parametri di {@code DatiPrestazioneMicro}.
     * 
     * @param dPre dati di prestazione da trasformare in mappa.
     * @return il mapping dei valori di {@code dPre}.
     */
    public static Map<String, String> mapDaPrestazioni(DatiPrestazioneMicro dPre) {
        Map<String, String> mapDatiCalcoloTDP = new HashMap<String, String>();
        try {
            mapDatiCalcoloTDP.put("Accelerazione", Double.toString(dPre.getAccelerazione()));
            // The single acceleration value is written under all three acceleration keys, so any
            // of them satisfies the fallback in prestazioniDaMap.
            mapDatiCalcoloTDP.put("AccelerazioneSalita", Double.toString(dPre.getAccelerazione()));
            mapDatiCalcoloTDP.put("AccelerazioneDiscesa", Double.toString(dPre.getAccelerazione()));
            mapDatiCalcoloTDP.put("Regime", Double.toString(dPre.getRegime()));
            mapDatiCalcoloTDP.put("Frenatura", Double.toString(dPre.getFrenatura()));
            mapDatiCalcoloTDP.put("Aderenza", Double.toString(dPre.getAderenza()));
            mapDatiCalcoloTDP.put("VMaxConvoglio", Double.toString(dPre.getVMaxConvoglio()));
        } catch (NullPointerException e) {
            // dPre null: si restituisce la mappa vuota
        }
        return mapDatiCalcoloTDP;
    }

    /**
     * Estrai una mappa dei parametri <b>max</b> di {@code DatiPrestazioneMicro}.
     * 
     * @param dPre dati di prestazione da trasformare in mappa.
     * @return il mapping dei valori di {@code dPre}.
     */
    public static Map<String, String> mapDaPrestazioniMax(DatiPrestazioneMicro dPre) {
        Map<String, String> mapDatiCalcoloTDP = new HashMap<String, String>();
        try {
            mapDatiCalcoloTDP.put("AccelerazioneMax", Double.toString(dPre.getAccelerazione()));
            mapDatiCalcoloTDP.put("RegimeMax", Double.toString(dPre.getRegime()));
            mapDatiCalcoloTDP.put("FrenaturaMax", Double.toString(dPre.getFrenatura()));
            mapDatiCalcoloTDP.put("AderenzaMax", Double.toString(dPre.getAderenza()));
            mapDatiCalcoloTDP.put("VMaxConvoglioMax", Double.toString(dPre.getVMaxConvoglio()));
        } catch (NullPointerException e) {
            // dPre null: si restituisce la mappa vuota
        }
        return mapDatiCalcoloTDP;
    }

    /**
     * Genera una stringa di prestazioni a partire da una mappa di prestazioni.
     * 
     * @param map la mappa delle prestazioni
     * @return una stringa di prestazioni.
     */
    public static String mapToString(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();

        // HashMap iteration order is unspecified, so the order of pairs in the output string is
        // not stable; readers must match by key, not by position.
        for (String key : map.keySet()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("&");
            }
            String value = map.get(key);
            try {
                // Keys and values are URL-encoded so that '&' and '=' inside them cannot break the
                // pair separators that stringToMap splits on. A null key or value becomes an empty
                // string.
                stringBuilder.append((key != null ? URLEncoder.encode(key, "UTF-8") : ""));
                stringBuilder.append("=");
                stringBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Genera una mappa di prestazioni a partire da una stringa.
     * 
     * @param input la stringa delle prestazioni
     * @return una mappa delle prestazioni generata a partire dall'input
     */
    public static Map<String, String> stringToMap(String input) {
        if (input == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();

        // An empty input gives one empty pair, which produces the entry "" -> "". Pairs are
        // decoded one by one, and a repeated key keeps its last value.
        String[] nameValuePairs = input.split("&");
        for (String nameValuePair : nameValuePairs) {
            // A pair with no '=' maps to an empty value. With more than one '=', the text after
            // the second '=' is dropped; encoded '=' (%3D) is not affected.
            String[] nameValue = nameValuePair.split("=", -1);
            try {
                map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(
                        nameValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return map;
    }

    /**
     * Genera un'istanza di {@code DatiPrestazioneMicro} contenente i valori di prestazioni a partire
     * da una stringa.
     * 
     * @param input la stringa delle prestazioni
     * @return un'istanza contentente i valori delle prestazioni generato a partire dall'input
     * @see #prestazioniDaStringa
     */
    public static DatiPrestazioneMicro prestazioniDaString(String input) {
        // Same behaviour as prestazioniDaStringa: a null input gives null, and a missing value
        // gives a new default instance.
        return prestazioniDaMap(stringToMap(input));
    }

    /**
     * Genera un'istanza di {@code DatiPrestazioneMicro} contenente i valori <b>max</b> di prestazioni
     * a partire da una stringa.
     * 
     * @param input la stringa delle prestazioni
     * @return un'istanza contentente i valori delle prestazioni <b>max</b> generato a partire
     *         dall'input mediante {@code stringToMap}
     */
    public static DatiPrestazioneMicro prestazioniMaxDaString(String input) {
        // A null input reaches prestazioniMaxDaMap as a null map and gives a new default instance,
        // not null.
        return prestazioniMaxDaMap(stringToMap(input));
    }

    /**
     * Genera una stringa di prestazioni e prestazioni max a partire da due istanze di
     * {@code DatiPrestazioneMicro}
     * 
     * @param dPre i dati delle normali prestazioni
     * @param dPreMax i dati di prestazione max
     * @return Genera una stringa di prestazioni e prestazioni max a partire da due istanze di
     *         {@code DatiPrestazioneMicro}
     */
    public static String stringDaPrestazioniNormaliEMax(DatiPrestazioneMicro dPre,
            DatiPrestazioneMicro dPreMax) {
        // The normal and max keys do not overlap, so neither putAll overwrites the other. A null
        // argument contributes no entries.
        Map<String, String> mapPrestazioni = new HashMap<String, String>();
        mapPrestazioni.putAll(mapDaPrestazioni(dPre));
        mapPrestazioni.putAll(mapDaPrestazioniMax(dPreMax));
        return mapToString(mapPrestazioni);
    }

}
