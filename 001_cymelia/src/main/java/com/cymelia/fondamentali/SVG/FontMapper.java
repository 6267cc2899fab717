package com.cymelia.fondamentali.SVG;

/**
 * Interface to be implemented to map a font
 */
public interface FontMapper
{

    /**
     * Maps the requested font name.
     *
     * @param fontName  the font name.
     *
     * @return The font name to use.
     */
    String mapFont(String fontName);

}
