package com.cymelia.base.orario;

import java.awt.Color;

/**
 * Modello di tabella che impone i colori di alcune celle. Indici di riga e colonna del modello;
 * null lascia il colore di default.
 */
public interface TableModelCelleColorate {

    /**
     * Null keeps the default background for that cell.
     */
    Color getCustomBackgroundColor(int row, int col);

    /**
     * Same indices and null rule as the background color.
     */
    Color getCustomForegroundColor(int row, int col);
}
