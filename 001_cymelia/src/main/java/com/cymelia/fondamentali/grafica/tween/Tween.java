package com.cymelia.fondamentali.grafica.tween;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Animates one or more float values of an object from their current value to a target, over a
 * duration counted in the units that TweenManager.update is given. The values are read and
 * written through the TweenAccessor registered for the object's class; the tween type tells the
 * accessor which values.
 * <p>
 * A tween does nothing until it is started on a manager; it reads the start values at its first
 * update. With repeatYoyo it goes back and forth, a count of -1 repeating for ever.
 */
public class Tween {

    /**
     * Each array holds at most 16 values; an accessor must not give more for one tween type.
     */
    private static final int MAX_VALORI = 16;
    private static final Map<Class<?>, TweenAccessor<?>> accessori = new ConcurrentHashMap<>();

    /** Default easing: slow at both ends (quadratic in and out). */
    private static final TweenEquation QUAD_IN_OUT = new TweenEquation() {
        @Override
        public float compute(float t) {
            // Continuous at 0.5, where both halves give 0.5; t = 0.25 gives 0.125, t = 0.75 gives
            // 0.875.
            return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
        }

        @Override
        public String toString() {
            return "Quad.INOUT";
        }
    };

    private final Object target;
    private final int tipo;
    private final float durata;
    private final TweenAccessor<Object> accessore;
    private final float[] inizio = new float[MAX_VALORI];
    private final float[] fine = new float[MAX_VALORI];
    private final float[] valori = new float[MAX_VALORI];
    private int conteggioValori;
    private final TweenEquation equazione = QUAD_IN_OUT;
    private int ripetizioni = 0;
    private float ritardoRipetizione = 0;
    private boolean iniziato = false;
    private boolean finito = false;
    private boolean indietro = false;
    private int iterazione = 0;
    private float tempo = 0;

    public static void registerAccessor(Class<?> someClass, TweenAccessor<?> defaultAccessor) {
        accessori.put(someClass, defaultAccessor);
    }

    public static Tween to(Object target, int tweenType, float duration) {
        return new Tween(target, tweenType, duration);
    }

    /** A tween of no duration, which sets the values to its target when started. */
    public static Tween set(Object target, int tweenType) {
        return new Tween(target, tweenType, 0);
    }

    @SuppressWarnings("unchecked")
    private Tween(Object target, int tipo, float durata) {
        this.target = target;
        this.tipo = tipo;
        this.durata = durata;
        TweenAccessor<?> a = null;
        // Walks up the superclasses: an accessor for a superclass also serves its subclasses.
        // Interfaces are not searched.
        for (Class<?> c = target.getClass(); c != null && a == null; c = c.getSuperclass()) {
            a = accessori.get(c);
        }
        if (a == null) {
            throw new IllegalArgumentException("No TweenAccessor registered for " + target.getClass().getName());
        }
        accessore = (TweenAccessor<Object>) a;
        // fine starts as the current values, so without target() the tween leaves them as they
        // are.
        conteggioValori = accessore.getValues(target, tipo, fine);
    }

    /** The values to reach, in the accessor's order for this tween type. */
    public Tween target(float... targetValues) {
        System.arraycopy(targetValues, 0, fine, 0, Math.min(targetValues.length, MAX_VALORI));
        return this;
    }

    /**
     * @param count times to go back (and again forth...) after the first run; -1 for ever
     * @param delay pause before each repetition
     */
    public Tween repeatYoyo(int count, float delay) {
        this.ripetizioni = count;
        this.ritardoRipetizione = delay;
        return this;
    }

    public Tween start(TweenManager manager) {
        manager.add(this);
        return this;
    }

    boolean isFinito() {
        return finito;
    }

    /** Advances the tween and writes the values reached to the target. */
    void update(float delta) {
        if (finito) {
            return;
        }
        if (!iniziato) {
            // Start values are read here, not at start(), so changes made between the two are
            // animated from.
            accessore.getValues(target, tipo, inizio);
            iniziato = true;
        }
        tempo += delta;
        while (tempo >= durata) {
            // After count repetitions the tween ends on the side it reached: an odd count ends
            // back at the start values.
            if (ripetizioni != -1 && iterazione >= ripetizioni) {
                scrivi(indietro ? 0 : 1);
                finito = true;
                return;
            }
            // During the repeat delay tempo is negative and is clamped to 0 below, so the values
            // hold where the last run ended.
            tempo -= durata + ritardoRipetizione;
            iterazione++;
            indietro = !indietro;
            // A zero period would loop for ever; stop after one flip.
            if (durata + ritardoRipetizione <= 0) {
                tempo = 0;
                break;
            }
        }
        // Example: durata 2 and tempo 0.5 give t = 0.25. A zero duration jumps straight to the
        // end.
        float t = durata <= 0 ? 1 : Math.max(0, tempo) / durata;
        scrivi(indietro ? 1 - t : t);
    }

    private void scrivi(float t) {
        float e = equazione.compute(t);
        for (int i = 0; i < conteggioValori; i++) {
            valori[i] = inizio[i] + (fine[i] - inizio[i]) * e;
        }
        accessore.setValues(target, tipo, valori);
    }
}
