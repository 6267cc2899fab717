package com.cymelia.fondamentali.grafica.tween;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the tweens started on it: each update advances all of them by the same amount and drops
 * those that have finished. Tweens may be started from another thread than the one updating.
 */
public class TweenManager {

    private final List<Tween> tweens = new CopyOnWriteArrayList<>();

    void add(Tween tween) {
        tweens.add(tween);
    }

    public void update(float delta) {
        // The loop walks a snapshot: removing a finished tween, or adding one from another thread,
        // does not disturb it. New tweens run from the next update.
        for (Tween t : tweens) {
            t.update(delta);
            if (t.isFinito()) {
                tweens.remove(t);
            }
        }
    }
}
