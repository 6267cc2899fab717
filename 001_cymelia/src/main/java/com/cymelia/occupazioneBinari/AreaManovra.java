/*
 * Keeps a caption and a DatiManovra together with a rectangular hit area, and reports whether a
 * point falls inside that rectangle.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.strutture.DatiManovra;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class AreaManovra {
    protected String             didascalia;
    protected DatiManovra        dm;

    
    private Shape                area;
    
    public AreaManovra(DatiManovra dm, String didascalia, float coordinataXinizio, float coordinataYinizio, float coordinataXfine, float coordinataYfine) {
        this.dm = dm;
        this.didascalia=didascalia;
        // Width and height are end minus start, so corners (10,20) and (50,60) give a 40 by 40
        // rectangle; if an end is below its start the size is negative and no point is contained.
        area = new Rectangle2D.Float(coordinataXinizio, coordinataYinizio, coordinataXfine-coordinataXinizio, coordinataYfine-coordinataYinizio);
    }
    
    /**
     * Overridable entry point that by default just runs the final rectangle test.
     */
    public boolean seleziona(int x, int y) {
        return areaManovra(x, y);
    }

    public final boolean areaManovra(int x, int y) {
        if (area==null) return false;
        return area.contains(x, y);
    }

}
