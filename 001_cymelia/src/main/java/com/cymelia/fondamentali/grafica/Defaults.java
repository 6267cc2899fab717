/*
 * Holds shared drawing defaults: an enum naming the states in which a graphic object can be
 * rendered, and colors for fills, borders, arcs, vertices and trains in those states. Each color
 * is a public static non-final field, so any code may reassign one, and the new value is then seen
 * by every later reader.
 */
package com.cymelia.fondamentali.grafica;

import java.awt.Color;

public class Defaults {
    /**
     * States a drawing routine can be asked to render in; EditorEtichettaGrafica's preview layer
     * always passes STANDARD.
     */
    public static enum TipoRappresentazione {
        STANDARD,
        EVIDENZIATO,
        EVIDENZIATO_INDIRETTAMENTE,
        SELEZIONATO,
        SELEZIONATO_INDIRETTAMENTE,
        PREMUTO
    }

    /**
     * The four-argument colors carry alpha out of 255: 50 is about 20% opaque, 100 about 39% and
     * 150 about 59%, so fills and borders let the drawing beneath them show through.
     */
    public static Color coloreRiempimentoEvidenziatoMinore = new Color(0, 109, 240, 50);
    public static Color coloreRiempimentoEvidenziato = new Color(81, 160, 254, 50);
    public static Color coloreBordoEvidenziataMinore = new Color(0, 48, 106, 50);
    public static Color coloreBordoEvidenziato = new Color(0, 109, 240, 100);
    public static Color coloreRiempimentoSelezionatoMinore = new Color(80, 109, 240, 50);
    public static Color coloreRiempimentoSelezionato = new Color(86, 160, 254, 50);
    public static Color coloreRiempimentoPremuto = new Color(86, 60, 254, 50);
    public static Color coloreBordoPremuto = new Color(80, 9, 240, 100);
    public static Color coloreBordoSelezionatoMinore = new Color(80, 48, 106, 50);
    public static Color coloreBordoSelezionato = new Color(80, 109, 240, 100);
    /**
     * Colors built from three components are fully opaque (alpha 255), unlike their paired
     * direttrice colors, which reuse the same red, green and blue at lower alpha.
     */
    public static Color coloreArcoSelezionato = new Color(89, 165, 210);
    public static Color coloreDirettriceArcoSelezionato = new Color(89, 165, 210, 100);
    public static Color coloreArcoPremuto = new Color(89, 65, 210);
    public static Color coloreDirettriceArcoPremuto = new Color(89, 65, 210, 100);
    public static Color coloreArcoEvidenziato = new Color(103, 146, 197);
    public static Color coloreDirettriceArcoEvidenziato = new Color(103, 146, 197, 150);
    public static Color coloreVerticeEvidenziato = new Color(123, 146, 197);
    public static Color coloreVerticeSelezionato = new Color(109, 165, 210);
    public static Color coloreBordoLocalitaConCoordinateMancanti = new Color(230, 20, 20);
    public static Color coloreRiempimentoLocalitaConCoordinateMancanti = new Color(230, 180, 180);
    public static Color coloreTreno = Color.RED;
}
