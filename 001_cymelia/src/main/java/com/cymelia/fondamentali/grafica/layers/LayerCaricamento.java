/*
 * Shows a blocking loading overlay: a blurred snapshot of the panel beneath, a circular arc that
 * either spins or fills with progress, a pulsing cross that acts as a cancel button, and an
 * optional message. Two timers drive it. CustomTimer advances the tween manager for the spinner
 * and cross every 10 ms and repaints, and ProgressAnimator runs its own timer and tween manager to
 * move the progress arc toward each value passed to setProgress. The arc color blends from red to
 * green as the progress fraction grows. close stops the spinner timer, which otherwise repeats
 * forever, and the progress timer; hover and click on the cross reach the TaskAnnullabile.
 */
package com.cymelia.fondamentali.grafica.layers;

import com.cymelia.fondamentali.TaskAnnullabile;
import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.tween.Tween;
import com.cymelia.fondamentali.grafica.tween.TweenAccessor;
import com.cymelia.fondamentali.grafica.tween.TweenManager;
import com.cymelia.main.TrenoMain;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.UIManager;

public class LayerCaricamento extends LayerBloccante {

    /**
     * Holds the start angle and extent that the spinner tween animates; disegna reads them only
     * when indeterminate is true.
     */
    ArcoIndeterminato arcoIndeterminato = new ArcoIndeterminato();
    /**
     * Holds the progress value and its maximum; their ratio gives both the arc extent and the
     * color blend.
     */
    ArcoDeterminato arcoDeterminato = new ArcoDeterminato();
    /**
     * The cross drawn at the center of the arc, shared by the normal drawing, the hover drawing
     * and the hit test of the cancel button.
     */
    Croce c = new Croce();
    /**
     * Advanced only by CustomTimer; it animates the spinner and the cross.
     */
    TweenManager manager;
    /**
     * Advanced only by ProgressAnimator's timer task; it animates the progress value.
     */
    TweenManager progressManager;
    /**
     * Set by close; CustomTimer cancels its own timer on the next tick after it becomes true.
     */
    boolean interrupted = false;
    /**
     * Cached blurred snapshot of the panel beneath. When it is null, the next disegna rebuilds it.
     */
    BufferedImage sfondo;
    private boolean disegnoInCorso = false;
    /** Messaggio da visualizzare sulla rotellina di attesa */
    String messaggio = null;
    CustomTimer ct = new CustomTimer();
    private boolean indeterminate = false;
    /**
     * Size of the arc's bounding box; the cross bounds and the button's hit ellipse are also
     * derived from it.
     */
    private static int LARGHEZZA_ARCO = 60, ALTEZZA_ARCO = 60;
    private final PulsanteAnnulla pulsanteAnnulla;
    /**
     * Decides whether a click on the cross cancels the task; drawing and hover of the cross are
     * governed separately by isAnnullabile.
     */
    private boolean isTaskAnnullabile;
    private TaskAnnullabile taskAnnullabile;
    private ProgressAnimator progressAnimator;
    
    /**
     * When false, the cross is not drawn and no hover object is reported, so clickSinistro never
     * sees a hover and does nothing.
     */
    private boolean isAnnullabile = true;

    public void setAnnullabile(boolean b) {
        isAnnullabile = b;
    }
    
    public boolean isAnnullabile(){
        return isAnnullabile;
    }
    
    /**
     * The layer stays fixed on screen: no rotation, zoom or translation. The tween accessors are
     * registered before any Tween call on these classes, so the tweens can read and write them.
     */
    public LayerCaricamento(PannelloGrafico pannelloGrafico, boolean blur, double blurBrightness, String messaggio, boolean isTaskAnnullabile, TaskAnnullabile taskAnnullabile) {
        super(pannelloGrafico);
        setEditabile(true);
        setRotabile(false);
        setZoomabile(false);
        setTraslabile(false);
        setTranslucent(false);
        setUsaBackBuffer(false);
        this.blur = blur;
        this.blurBrightness = blurBrightness;
        this.messaggio = messaggio;
        this.isTaskAnnullabile = isTaskAnnullabile;
        this.taskAnnullabile = taskAnnullabile;
        Tween.registerAccessor(ArcoIndeterminato.class, new ArcoIndeterminatoAccessor());
        Tween.registerAccessor(Croce.class, new CroceAccessor());
        Tween.registerAccessor(ArcoDeterminato.class, new ArcoDeterminatoAccessor());
        manager = new TweenManager();
        progressManager = new TweenManager();
        // inizializzo le animazioni con le tween 
        resizedEvent();
        // With the 60 px box the cross ranges from 22 px (60/2 - 8) to 27 px (60/2 - 3) on each
        // side; it starts at the minimum.
        c.setMinWidth(LARGHEZZA_ARCO / 2 - 8);
        c.setMinHeight(ALTEZZA_ARCO / 2 - 8);
        c.setWidth(c.getMinWidth());
        c.setHeight(c.getMinHeight());
        c.setMaxWidth(LARGHEZZA_ARCO / 2 - 3);
        c.setMaxHeight(ALTEZZA_ARCO / 2 - 3);
        // Both arc values start at 0 and move to a start angle of 720 and an extent of 360, then
        // back, repeating forever, so the arc grows while it turns and then shrinks.
        Tween.to(arcoIndeterminato, 0, 300).target(720, 360).repeatYoyo(-1, 0).start(manager);
        Tween.set(c, CroceAccessor.POSITION_XY);
        // The cross grows from 22 to 27 px and back, endlessly, which makes it pulse.
        Tween.to(c, CroceAccessor.POSITION_XY, 200).target(c.getMaxWidth(), c.getMaxHeight()).repeatYoyo(-1, 0).start(manager);
        // The timer is started once, here; the task schedules itself, and a TimerTask cannot be
        // scheduled a second time.
        ct.avvia();
        pulsanteAnnulla = new PulsanteAnnulla(this);
    }

    /** Setto se ilcaricamento è indeterminato oppure no. */
    public void setIndeterminate(boolean b) {
        indeterminate = b;
    }

    /**
     * setto immediatamente il progresso dell'arco, limitandolo al range
     * tra 0 e il MaximumProgress.
     * @param d valore nel range del MaximumProgress.
     */
    public void setToProgress(double d) {
        // Clamps to the range from 0 to the maximum: with a maximum of 100, 130 becomes 100 and -5
        // becomes 0.
        arcoDeterminato.setProgress((float) Math.max(0, Math.min(arcoDeterminato.getMaximumProgress(), d)));
    }

    private double getProgressTempoReale() {
        return arcoDeterminato.getProgress();
    }

    /**
     * setto il progresso dell'arco con una transazione da progresso corrente al 
     * valore finale.
     * L'operazioen verrà eseguita in tempo reale.
     * @param d valore nel range del MaximumProgress.
     */
    public void setProgress(double d) {
        // The first call creates the animator and starts it; each later call retargets the same
        // animator. Exceptions raised on the way are ignored, so the call never throws.
        try {
            if (progressAnimator != null) {
                progressAnimator.aggiorna(d);
            } else {
                progressAnimator = new ProgressAnimator();
                progressAnimator.avvia(d);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Setto il progresso massimo di progressione dell'arco.
     */
    public void setMaximumProgress(double d) {
        // ArcoDeterminato raises any value below 1 to 1, so the progress fraction in disegna never
        // divides by zero.
        arcoDeterminato.setMaximumProgress((float) d);
    }

    /**
     * setto il messaggio da mostrare vicino all'arco.
     */
    public void setMessaggio(String messaggio) {
        this.messaggio = messaggio;
    }
    
    /**
     * TimerTask per il timer che tiene traccia di quando chiamare il manager per aggiornare
     * le tween.
     */
    class CustomTimer extends TimerTask {

        Toolkit toolkit;
        Timer timer;

        public CustomTimer() {
            super();
            toolkit = Toolkit.getDefaultToolkit();
            timer = new Timer();
        }

        private void avvia() {
            // The first run is immediate, then one run every 10 ms.
            timer.schedule(this, 0, 10);
        }

        /**
         * Each tick advances the spinner and cross tweens by 1 and asks for a repaint; after
         * close, the timer is cancelled on the next tick instead.
         */
        public void run() {
            {
                if (!interrupted) {
                    manager.update(1f);
                    pannelloGrafico.repaint();
                } else {
                    timer.cancel();
                }
            }
        }
    }

    @Override
    public boolean isUpdateInCorso() {
        // Reports true only while disegna is building the blurred snapshot.
        return disegnoInCorso;
    }

    @Override
    public void resizedEvent() {
        sfondo = null;
    }

    @Override
    public boolean isPrintable() {
        return false;
    }

    @Override
    public boolean isOggettiGraficiModificati() {
        return false;
    }

    @Override
    public void disegnaOggettiHoverOSelezionati(Graphics2D g2d) {
        if (getOggettiHover().contains(pulsanteAnnulla)) {
            pulsanteAnnulla.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO);
        }
    }

    @Override
    public void setSfondo(BufferedImage bi) {
        // A background supplied from outside is used as is, so disegna skips the snapshot until
        // the next resize.
        sfondo = bi;
    }

    @Override
    public void disegna(Graphics2D g2d) {
        // The snapshot is taken only when no cached image exists, so repeated repaints reuse the
        // same blurred background.
        if (sfondo == null) {
            // genero l'immagine dal layer sotto == snapshot
            disegnoInCorso = true;
            sfondo = getSfondoBlur(g2d);
            disegnoInCorso = false;
        }
        g2d.drawImage(sfondo, null, 0, 0);
        int w = LARGHEZZA_ARCO, h = ALTEZZA_ARCO;
        Point2D.Double p = getCoordinateCentraliSimbolo(messaggio, g2d, new Dimension(w, h));
        Color rosso = new Color(166, 0, 4, 220);
        Color verde = new Color(28, 147, 11, 220);
        // Fraction of completion: progress 25 with maximum 100 gives 0.25.
        double percentuale = (double) (arcoDeterminato.getProgress() / arcoDeterminato.getMaximumProgress());
        // calcolo il colore progressivamente da rosso a verde.
        int r = Math.min(255, Math.max(0, (int) (rosso.getRed() * (1 - percentuale) + verde.getRed() * percentuale)));
        int g = Math.min(255, Math.max(0, (int) (rosso.getGreen() * (1 - percentuale) + verde.getGreen() * percentuale)));
        int b = Math.min(255, Math.max(0, (int) (rosso.getBlue() * (1 - percentuale) + verde.getBlue() * percentuale)));
        int alpha = Math.min(255, Math.max(0, (int) (rosso.getAlpha() * (1 - percentuale) + verde.getAlpha() * percentuale)));
        Color coloreCaricamento = new Color(r, g, b, alpha);
        g2d.setColor(coloreCaricamento);
        Arc2D.Double a2d;
        if (indeterminate) {
            a2d = new Arc2D.Double(p.x - w / 2, p.y - h / 2, w, h, arcoIndeterminato.startAngle, arcoIndeterminato.extent, Arc2D.OPEN);
        } else {
            // Starts at 90 degrees (the top) and sweeps counter-clockwise, as Java 2D angles do;
            // at 0.25 it covers 90 degrees.
            a2d = new Arc2D.Double(p.x - w / 2, p.y - h / 2, w, h, 90, 360 * percentuale, Arc2D.OPEN);
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color col = g2d.getColor();
        g2d.setColor(col.darker());
        // The darker 10 px stroke is drawn first and the 8 px stroke on top, which leaves a 1 px
        // darker border on each side of the arc.
        g2d.fill(new BasicStroke(10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(a2d));
        g2d.setColor(col);
        g2d.fill(new BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(a2d));
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The cross uses the arc color that is still set on the graphics context.
        if (isAnnullabile) {
            c.disegna(g2d);
        }
        if (messaggio != null && !messaggio.trim().isEmpty()) {
            // The font is saved and restored, so the custom bold font applies only to the message.
            Font f = g2d.getFont();
            if (TrenoMain.isCustomLookAndFeel()) {
                g2d.setFont(UIManager.getFont("mediumDefaultBoldFont"));
            }
            Point2D.Double p2 = getCoordinateMessaggio(messaggio, g2d, new Dimension(w, h));
            g2d.drawString(messaggio, (int) p2.x, (int) p2.y);
            g2d.setFont(f);
        }
    }

    @Override
    public void close() {
        // Only marks the spinner to stop; its timer ends on its next tick.
        interrupted = true;
        if (progressAnimator != null) {
            progressAnimator.close();
        }
    }

    class ArcoIndeterminato {

        private float startAngle, extent;

        public float getStartAngle() {
            return startAngle;
        }

        public float getExtent() {
            return extent;
        }

        public void setStartAngle(float x) {
            this.startAngle = x;
        }

        public void setExtent(float y) {
            this.extent = y;
        }
    }

    class ArcoIndeterminatoAccessor implements TweenAccessor<ArcoIndeterminato> {

        /**
         * Ignores the tween type and always reports two values, start angle and extent.
         */
        @Override
        public int getValues(ArcoIndeterminato target, int tweenType, float[] returnValues) {
            returnValues[0] = target.getStartAngle();
            returnValues[1] = target.getExtent();
            return 2;
        }

        @Override
        public void setValues(ArcoIndeterminato target, int tweenType, float[] newValues) {
            target.setStartAngle(newValues[0]);
            target.setExtent(newValues[1]);
        }
    }

    class ArcoDeterminato {

        private float progress = 0f,  maximumProgress = 100;

        private float getProgress() {
            return progress;
        }

        private void setProgress(float progress) {
            this.progress = progress;
        }

        private float getMaximumProgress() {
            return maximumProgress;
        }

        private void setMaximumProgress(float maximumProgress) {
            // Values below 1 are raised to 1 to keep the fraction in disegna finite.
            this.maximumProgress = Math.max(1, maximumProgress);
        }
    }

    class ArcoDeterminatoAccessor implements TweenAccessor<ArcoDeterminato> {

        @Override
        public int getValues(ArcoDeterminato target, int tweenType, float[] returnValues) {
            // Reports a single value, so a tween target with two values uses only the first one.
            returnValues[0] = target.getProgress();
            return 1;
        }

        @Override
        public void setValues(ArcoDeterminato target, int tweenType, float[] newValues) {
            target.setProgress(newValues[0]);
        }
    }

    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        // The hover set is rebuilt on every call. It holds the cancel button only while it is
        // enabled and the cursor is over it, and aggiungiOggettiHover makes that visible to the
        // hover drawing and to clickSinistro.
        clearOggettiHover();
        if (!isAnnullabile) {
            return new HashSet<OggettoGrafico>();
        }
        if (pulsanteAnnulla.contienePunto(getPosizioneHoverCursore())) {
            Collection<OggettoGrafico> res = new HashSet<OggettoGrafico>();
            res.add(pulsanteAnnulla);
            aggiungiOggettiHover(res);
            return res;
        } else {
            return new HashSet<OggettoGrafico>();
        }
    }

    @Override
    public boolean clickSinistro(MouseEvent evt) {
        // A click counts only over the cancel button and only for a cancellable task. It calls
        // annullaTask on the task given to the constructor, which must not be null here.
        if (getOggettiHover().isEmpty() || !isTaskAnnullabile) {
            return false;
        }
        taskAnnullabile.annullaTask();
        return true;
    }

    class CroceAccessor implements TweenAccessor<Croce> {

        /**
         * These codes select which of the cross's sizes the tween drives: width, height or both.
         */
        public static final int POSITION_X = 1;
        public static final int POSITION_Y = 2;
        public static final int POSITION_XY = 3;

        @Override
        public int getValues(Croce target, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case POSITION_X:
                    returnValues[0] = target.getWidth();
                    return 1;
                case POSITION_Y:
                    returnValues[0] = target.getHeight();
                    return 1;
                case POSITION_XY:
                    returnValues[0] = target.getWidth();
                    returnValues[1] = target.getHeight();
                    return 2;
                default:
                    // An unknown type trips the assertion and, with assertions disabled, returns
                    // -1 values.
                    assert false;
                    return -1;
            }
        }

        @Override
        public void setValues(Croce target, int tweenType, float[] newValues) {
            switch (tweenType) {
                case POSITION_X:
                    target.setWidth(newValues[0]);
                    break;
                case POSITION_Y:
                    target.setHeight(newValues[0]);
                    break;
                case POSITION_XY:
                    target.setWidth(newValues[0]);
                    target.setHeight(newValues[1]);
                    break;
                default:
                    assert false;
                    break;
            }
        }
    }

    /**
     * Width and height are the animated size of the cross; the minimum and maximum only bound the
     * tween and scale the stroke.
     */
    class Croce {

        /**
         * @return the minWidth
         */
        public float getMinWidth() {
            return minWidth;
        }

        /**
         * @param minWidth the minWidth to set
         */
        public void setMinWidth(float minWidth) {
            this.minWidth = minWidth;
        }

        /**
         * @return the minHeight
         */
        public float getMinHeight() {
            return minHeight;
        }

        /**
         * @param minHeight the minHeight to set
         */
        public void setMinHeight(float minHeight) {
            this.minHeight = minHeight;
        }

        /**
         * @return the maxWidth
         */
        public float getMaxWidth() {
            return maxWidth;
        }

        /**
         * @param maxWidth the maxWidth to set
         */
        public void setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
        }

        /**
         * @return the maxHeight
         */
        public float getMaxHeight() {
            return maxHeight;
        }

        /**
         * @param maxHeight the maxHeight to set
         */
        public void setMaxHeight(float maxHeight) {
            this.maxHeight = maxHeight;
        }

        public float getHeight() {
            return height;
        }

        public float getWidth() {
            return width;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public void setWidth(float width) {
            this.width = width;
        }
        private float width, height, minWidth, minHeight, maxWidth, maxHeight;
        private Point2D.Double coordinateSimbolo = new Point2D.Double();

        private void disegna(Graphics2D g2d) {
            // The symbol center is found the same way as for the arc, so the cross stays centered
            // inside it. The result, shifted to the top-left of the cross, is kept for the
            // button's hit test.
            coordinateSimbolo = LayerCaricamento.this.getCoordinateCentraliSimbolo(LayerCaricamento.this.messaggio, g2d, new Dimension(LARGHEZZA_ARCO, ALTEZZA_ARCO));
            coordinateSimbolo.x -= c.getWidth() / 2f;
            coordinateSimbolo.y -= c.getHeight() / 2f;
            GeneralPath p2d = new GeneralPath();
            // Two diagonals of the current size form the X.
            p2d.moveTo(coordinateSimbolo.x, coordinateSimbolo.y);
            p2d.lineTo(coordinateSimbolo.x + c.getWidth(), coordinateSimbolo.y + c.getHeight());
            p2d.moveTo(coordinateSimbolo.x, coordinateSimbolo.y + c.getHeight());
            p2d.lineTo(coordinateSimbolo.x + c.getWidth(), coordinateSimbolo.y);
            Color col = g2d.getColor();
            g2d.setColor(col.darker());
            // The stroke scales with the size: 10 px at the 22 px minimum, about 12.3 px at 27 px,
            // so the lines thicken as the cross grows.
            g2d.fill(new BasicStroke(10f * c.getWidth() / c.getMinWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(p2d));
            g2d.setColor(col);
            g2d.fill(new BasicStroke(8f * c.getWidth() / c.getMinWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(p2d));
        }
    }

    private class PulsanteAnnulla extends OggettoGrafico {

        public PulsanteAnnulla(LayerCaricamento l) {
            super(l);
        }

        @Override
        public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
            Color oldC = g2d.getColor();
            g2d.setColor(new Color(196, 0, 4, 220));
            c.disegna(g2d);
            g2d.setColor(oldC);
        }

        @Override
        public Collection<Shape> getShapeContenitrici() {
            Collection<Shape> coll = new HashSet<Shape>();
            int w = LARGHEZZA_ARCO, h = ALTEZZA_ARCO;
            double x = pannelloGrafico.getWidth() / 2 - w / 2;
            double y = pannelloGrafico.getHeight() / 2 - h / 2;
            // Works from the position stored by the last Croce.disegna, so the cross must have
            // been drawn before the hit area means anything; the ellipse is 60×60 px from that
            // corner.
            c.coordinateSimbolo.x -= c.getWidth() / 2f;
            c.coordinateSimbolo.y -= c.getHeight() / 2f;
            coll.add(new Ellipse2D.Double(c.coordinateSimbolo.x, c.coordinateSimbolo.y, w, h));
            return coll;
        }
    }

    /**
     * Owns a timer separate from the spinner. Each run tweens the progress toward a target and
     * stops itself once the target is reached.
     */
    class ProgressAnimator {

        private Toolkit toolkit;
        private Timer timer;
        private boolean interrupted = false;
        CustomTimerTask ctt;
        private boolean cancelled;

        ProgressAnimator() {
            toolkit = Toolkit.getDefaultToolkit();
            timer = new Timer();
        }

        private void avvia(double valoreFinale) {
            interrupted = false;
            // Any previous timer is cancelled and replaced, since a cancelled java.util.Timer
            // cannot schedule again.
            Tween.set(arcoDeterminato, 0);
            // Tweens the progress from its current value to the target over a duration of 30, with
            // each timer tick advancing the manager by 1.
            Tween.to(arcoDeterminato, 0, 30).target((float) valoreFinale, (float) valoreFinale).start(progressManager);
            timer.cancel();
            timer = new Timer();
            cancelled = false;
            ctt = new CustomTimerTask(this, valoreFinale);
            timer.schedule(ctt, 0, 10);
        }

        private void aggiorna(final double valoreFinale) {
            // After a finished run the old timer is already cancelled, so a new timer and a new
            // task are needed. Otherwise the running task is kept and only its threshold changes.
            if (cancelled) {
                Tween.set(arcoDeterminato, 0);
                Tween.to(arcoDeterminato, 0, 30).target((float) valoreFinale, (float) valoreFinale).start(progressManager);
                timer = new Timer();
                cancelled = false;
                ctt = new CustomTimerTask(this, valoreFinale);
                timer.schedule(ctt, 0, 10);
            } else {
                Tween.set(arcoDeterminato, 0);
                Tween.to(arcoDeterminato, 0, 30).target((float) valoreFinale, (float) valoreFinale).start(progressManager);
                ctt.valoreFinale = valoreFinale;
            }
        }

        private class CustomTimerTask extends TimerTask {

            ProgressAnimator pa;
            double valoreFinale;

            private CustomTimerTask(ProgressAnimator pa, double valoreFinale) {
                this.pa = pa;
                this.valoreFinale = valoreFinale;
            }

            public void run() {
                // Continues while the progress is more than 0.01 below the target. A lower target
                // ends the run at once: with progress 50 and target 20, 50 < 19.99 is false, so
                // the arc snaps straight to 20.
                if (!interrupted && getProgressTempoReale() < valoreFinale - 0.01) {
                    if (progressManager != null) {
                        progressManager.update(1f);
                    }
                    pannelloGrafico.repaint();
                } else {
                    // Marks the run finished so the next aggiorna restarts it, then snaps to the
                    // target, clamped to the maximum by setToProgress.
                    pa.cancelled = true;
                    timer.cancel();
                    setToProgress(valoreFinale);
                }
            }
        }

        private void close() {
            try {
                // Marking the run finished means a later aggiorna starts a new timer instead of
                // reusing the cancelled one.
                cancelled = true;
                timer.cancel();
            } catch (Exception e) {
            }
        }
    }
}
