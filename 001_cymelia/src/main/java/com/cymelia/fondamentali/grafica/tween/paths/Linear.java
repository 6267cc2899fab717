/*
 * Gives the value at t, from 0 to 1, on straight segments through the points; t = 1 falls in the
 * last segment with fraction 1, which gives the last point.
 */
package com.cymelia.fondamentali.grafica.tween.paths;

import com.cymelia.fondamentali.grafica.tween.TweenPath;

/**
 * Path through the points by straight segments.
 */
public class Linear implements TweenPath {

    @Override
    public float compute(float t, float[] punti, int conteggioPunti) {
        if (conteggioPunti < 2) {
            return punti[0];
        }
        int segmento = (int) Math.floor((conteggioPunti - 1) * t);
        segmento = Math.max(segmento, 0);
        segmento = Math.min(segmento, conteggioPunti - 2);
        float u = t * (conteggioPunti - 1) - segmento;
        return punti[segmento] + u * (punti[segmento + 1] - punti[segmento]);
    }
}
