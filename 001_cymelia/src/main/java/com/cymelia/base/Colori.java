package com.cymelia.base;

import java.awt.Color;

/**
 * Funzioni di utilita' sui colori usate dai renderer delle tabelle.
 */
public class Colori {

    private Colori() {
    }

    /**
     * Media componente per componente (alpha compreso) dei due colori.
     */
    public static Color media(Color c1, Color c2) {
        // Integer division rounds down, so averaging 255 and 0 gives 127. Each sum is at most 510,
        // so every component stays within 0-255.
        return new Color((c1.getRed() + c2.getRed()) / 2,
                (c1.getGreen() + c2.getGreen()) / 2,
                (c1.getBlue() + c2.getBlue()) / 2,
                (c1.getAlpha() + c2.getAlpha()) / 2);
    }

    /**
     * Colore del testo leggibile sullo sfondo dato: bianco su sfondi scuri, nero su sfondi chiari.
     */
    public static Color getContrastingColor(Color sfondo) {
        return getContrastingColor(sfondo, Color.WHITE, Color.BLACK);
    }

    /**
     * Restituisce coloreChiaro se lo sfondo e' scuro, coloreScuro se lo sfondo e' chiaro. La
     * luminosita' percepita e' la media pesata ITU-R BT.601 dei tre canali (0-255); uno sfondo
     * null e' trattato come chiaro.
     */
    public static Color getContrastingColor(Color sfondo, Color coloreChiaro, Color coloreScuro) {
        if (sfondo == null) {
            return coloreScuro;
        }
        double luminosita = 0.299 * sfondo.getRed() + 0.587 * sfondo.getGreen() + 0.114 * sfondo.getBlue();
        // A luminance of exactly 128 counts as light. Pure red (255,0,0) gives 0.299 * 255 = 76.2,
        // so red gets coloreChiaro.
        return luminosita < 128 ? coloreChiaro : coloreScuro;
    }
}
