package com.cymelia.fondamentali.SVG;

import java.awt.RadialGradientPaint;
import java.util.Arrays;

/**
 * A key for a map of RadialGradientPaint objects.
 */
public class RadialGradientPaintKey 
{

    /**
     * The paint.
     */
    private final RadialGradientPaint paint;

    /**
     * Creates a new key for the given paint.
     * 
     * @param rgp  the paint (<code>null</code> not permitted).
     */
    public RadialGradientPaintKey(RadialGradientPaint rgp) {
        Args.nullNotPermitted(rgp, "mgp");
        this.paint = rgp;
    }
    
    /**
     * Returns the paint.
     * 
     * @return The paint.
     */
    public RadialGradientPaint getPaint() {
        return this.paint;
    }

    /**
     * Tests this key for equality with an arbitrary object.
     * 
     * @param obj  the object (<code>null</code> permitted).
     *
     * @return A boolean.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RadialGradientPaintKey)) {
            return false;
        }
        // Two keys are equal when the wrapped paints share center, focus, colors and fractions,
        // even if they are different paint objects.
        RadialGradientPaint that = ((RadialGradientPaintKey) obj).paint;
        if (!this.paint.getCenterPoint().equals(that.getCenterPoint())) {
            return false;
        }
        if (!this.paint.getFocusPoint().equals(that.getFocusPoint())) {
            return false;
        }
        if (!Arrays.equals(this.paint.getColors(), that.getColors())) {
            return false;
        }
        if (!Arrays.equals(this.paint.getFractions(), that.getFractions())) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        int hash = 5;
        // Each field is folded in as hash = 47 * hash + field, starting from 5. Arrays are hashed
        // by content, so equal color and fraction arrays give equal hashes.
        hash = 47 * hash + this.paint.getCenterPoint().hashCode();
        hash = 47 * hash + this.paint.getFocusPoint().hashCode();
        hash = 47 * hash + Float.floatToIntBits(this.paint.getRadius());
        hash = 47 * hash + Arrays.hashCode(this.paint.getColors());
        hash = 47 * hash + Arrays.hashCode(this.paint.getFractions());
        return hash;
    }

}
