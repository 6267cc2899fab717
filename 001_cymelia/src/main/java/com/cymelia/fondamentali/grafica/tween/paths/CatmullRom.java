/*
 * Gives the value at t, from 0 to 1, on a Catmull-Rom spline through the points: t picks a segment
 * and a fraction u within it, and a cubic Hermite blend uses tangents taken from the neighbouring
 * points.
 */
package com.cymelia.fondamentali.grafica.tween.paths;

import com.cymelia.fondamentali.grafica.tween.TweenPath;

/**
 * Smooth path through the points (Catmull-Rom spline); the end points count twice.
 */
public class CatmullRom implements TweenPath {

    @Override
    public float compute(float t, float[] punti, int conteggioPunti) {
        if (conteggioPunti < 2) {
            return punti[0];
        }
        int segmento = (int) Math.floor((conteggioPunti - 1) * t);
        segmento = Math.max(segmento, 0);
        segmento = Math.min(segmento, conteggioPunti - 2);
        // With 5 points and t = 0.6, segment is floor(2.4) = 2 and u = 0.4; t = 1 is clamped to
        // segment 3 with u = 1, which gives the last point.
        float u = t * (conteggioPunti - 1) - segmento;
        float a = punti[Math.max(segmento - 1, 0)];
        float b = punti[segmento];
        float c = punti[segmento + 1];
        float d = punti[Math.min(segmento + 2, conteggioPunti - 1)];
        return spline(a, b, c, d, u);
    }

    private static float spline(float a, float b, float c, float d, float t) {
        float t1 = (c - a) * 0.5f;
        float t2 = (d - b) * 0.5f;
        float t_2 = t * t;
        float t_3 = t_2 * t;
        float h1 = 2 * t_3 - 3 * t_2 + 1;
        float h2 = -2 * t_3 + 3 * t_2;
        float h3 = t_3 - 2 * t_2 + t;
        float h4 = t_3 - t_2;
        return b * h1 + c * h2 + t1 * h3 + t2 * h4;
    }
}
