/*
 * Text field with a placeholder taken from the localized bundle and a magnifier image drawn at its
 * right edge. The placeholder is left unset if the bundle is missing or its VersioneProgramma
 * differs from the running program's version.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.Graphics;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

public class SearchField extends PlaceHolderTextField {
    Image image = null;
    ResourceBundle testi;

    public SearchField() {
        this("");
    }

    public SearchField(String text) {
        super(text);
        try {
            image = ImageIO.read(getClass().getResource("/com/cymelia/fondamentali/grafica/magnifier.png"));
        } catch (Exception e) {
        }
        try {
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                testi = null;
            }
        } catch (Exception e) {
            testi = null;
        }
        if (testi != null) {
            setPlaceholder(testi.getString("SearchField.cerca"));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Centers the image vertically. The translation moves the origin to the right edge minus
        // the image width and is undone afterward, so later painting is not shifted.
        int centerPoint = (getHeight() - image.getHeight(null)) / 2;
        g.translate(getWidth() - image.getWidth(null), 0);
        g.drawImage(image, 0, centerPoint, this);
        g.translate(-getWidth() + image.getWidth(null), 0);
    }
}
