package com.cymelia.fondamentali;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image helpers.
 */
public class ImageUtils {

    /**
     * A copy of the image at the given size, drawn with the given interpolation (a
     * RenderingHints.VALUE_INTERPOLATION_* value). A size below one pixel becomes one pixel.
     */
    public static BufferedImage scaleImage(BufferedImage image, int width, int height, Object interpolazione) {
        // The copy is always ARGB, so transparency is kept whatever the source's type. Math.max
        // avoids the IllegalArgumentException that a zero or negative size would raise.
        BufferedImage ret = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = ret.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolazione);
        // drawImage scales the source to fill the whole copy.
        g2d.drawImage(image, 0, 0, ret.getWidth(), ret.getHeight(), null);
        g2d.dispose();
        return ret;
    }
}
