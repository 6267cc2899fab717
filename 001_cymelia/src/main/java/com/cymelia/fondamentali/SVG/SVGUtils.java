package com.cymelia.fondamentali.SVG;

import java.io.File;
import java.io.IOException;

/**
 * Writes SVG documents to files.
 */
public class SVGUtils {

    /**
     * Writes the SVG element, as SVGGraphics2D.getSVGElement() gives it, to a UTF-8 file with its
     * XML declaration.
     */
    public static void writeToSVG(File file, String svgElement) throws IOException {
        // An existing file is replaced, and an IOException from the write is passed to the caller.
        org.jfree.graphics2d.svg.SVGUtils.writeToSVG(file, svgElement);
    }
}
