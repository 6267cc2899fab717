package com.cymelia.fondamentali.grafica;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * Base class for every drawable object: holds its own affine transform from object space to the
 * virtual plane, and the layer transform maps that plane to the panel. The flags make the
 * transform mutators silent no-ops.
 */
public abstract class OggettoGrafico {

    private AffineTransform affineTransform = new AffineTransform();
    private LayerGrafico layerGrafico;
    private boolean isTraslabile = true;
    private boolean isRotabile = true;
    private boolean isZoomabile = true;
    private boolean nascondiControlloRotazione = false;

    protected boolean isModificato = false;

    public OggettoGrafico(LayerGrafico l) {
        this.layerGrafico = l; //riferimento al layer in cui è inserito l'oggetto
    }

    public boolean isZoomabile() {
        return isZoomabile;
    }

    public boolean isTraslabile() {
        return isTraslabile;
    }

    public boolean isRotabile() {
        return isRotabile;
    }

    public boolean isModificato() {
        return isModificato;
    }

    public void setIsZoomabile(boolean isZoomabile) {
        this.isZoomabile = isZoomabile;
    }

    public void setIsTraslabile(boolean isTraslabile) {
        this.isTraslabile = isTraslabile;
    }

    public void setIsRotabile(boolean isRotabile) {
        this.isRotabile = isRotabile;
    }

    /**
     * Disegna l'oggetto.
     *
     * @param g2d graphics nel quale stampare l'oggetto
     */
    public abstract void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione);

    /**
     * Imposta la trasformata dell'oggetto sul piano corrente
     *
     * @param at trasformata di scala/rotazione/traslazione richiesta
     */
    public void setTransform(AffineTransform at) {
        // Defensive copy, so later changes to the caller's transform do not move this object.
        this.affineTransform = new AffineTransform(at);
    }

    /**
     * Ritorna la trasformata dell'oggetto.
     *
     * @return una copia della trasformata dell'oggetto
     */
    public AffineTransform getTransform() {
        // Returns a copy, so callers cannot change the object's transform without going through
        // the setters.
        return new AffineTransform(this.affineTransform);
    }

    public LayerGrafico getLayerGrafico() {
        return layerGrafico;
    }

    /**
     * Imposta sulla trasformata la scala nei due assi.
     *
     * @param scalaX
     * @param scalaY
     */
    protected void setScala(double scalaX, double scalaY) {
        // Only the diagonal terms are replaced: shear and translation are kept, so on a rotated
        // object this also changes the rotation, not just the size.
        double m10 = this.affineTransform.getShearY();
        double m01 = this.affineTransform.getShearX();
        double m02 = this.affineTransform.getTranslateX();
        double m12 = this.affineTransform.getTranslateY();
        this.affineTransform = new AffineTransform(scalaX, m10, m01,
                scalaY, m02, m12);
    }

    /**
     * Traslazione dell'oggetto sull'asse X
     *
     * @param offset
     */
    public void setOffsetX(double offset) {
        // Silently ignored when translation is disabled, like every other translation entry point.
        if (!this.isTraslabile) {
            return;
        }

        double m00 = this.affineTransform.getScaleX();
        double m10 = this.affineTransform.getShearY();
        double m01 = this.affineTransform.getShearX();
        double m11 = this.affineTransform.getScaleY();
        double m12 = this.affineTransform.getTranslateY();
        // Only the X translation term is replaced; scale, shear and Y offset are kept.
        this.affineTransform = new AffineTransform(m00, m10, m01, m11, offset,
                m12);
    }

    /**
     * Traslazione dell'oggetto sull' asse Y
     *
     * @param offset
     */
    public void setOffsetY(double offset) {
        if (!this.isTraslabile) {
            return;
        }

        double m00 = this.affineTransform.getScaleX();
        double m10 = this.affineTransform.getShearY();
        double m01 = this.affineTransform.getShearX();
        double m11 = this.affineTransform.getScaleY();
        double m02 = this.affineTransform.getTranslateX();
        // Only the Y translation term is replaced.
        this.affineTransform = new AffineTransform(m00, m10, m01, m11, m02,
                offset);
    }

    /**
     * Traslazione dell'oggetto sugli assi X e Y.
     *
     * @param offsetX
     * @param offsetY
     */
    public void setOffset(double offsetX, double offsetY) {
        if (!this.isTraslabile) {
            return;
        }

        double m00 = this.affineTransform.getScaleX();
        double m10 = this.affineTransform.getShearY();
        double m01 = this.affineTransform.getShearX();
        double m11 = this.affineTransform.getScaleY();
        // Absolute placement: the offsets are written as given, not added to the current ones.
        this.affineTransform = new AffineTransform(m00, m10, m01, m11, offsetX,
                offsetY);
    }

    /**
     * Traslazione sull'asse X e Y relativa alla posizione corrente.
     *
     * @param deltaX
     * @param deltaY
     */
    protected void trasla(double deltaX, double deltaY) {
        if (!this.isTraslabile) {
            return;
        }

        // translate works in object space, so with scale 2 a delta of (1,0) moves the object by 2
        // units on the plane.
        this.affineTransform.translate(deltaX, deltaY);
    }

    /**
     * Imposta la stessa scala su entrambi gli assi.
     *
     * @param scala
     */
    protected void setScala(double scala) {
        // The single-value form checks isZoomabile; the two-value form does not, so subclasses
        // calling it directly bypass the flag.
        if (!this.isZoomabile) {
            return;
        }

        this.setScala(scala, scala);
    }

    public double getScalaX() {
        return this.affineTransform.getScaleX();
    }

    public double getScalaY() {
        return this.affineTransform.getScaleY();
    }

    /**
     * Posiziona l'oggetto su sistema di riferimento del pannello grafico
     *
     * @param x
     * @param y
     */
    public void posiziona(double x, double y) {
        if (!this.isTraslabile) {
            return;
        }

        // The same as setOffset(x, y), done in two steps.
        this.setOffsetX(x);
        this.setOffsetY(y);
    }

    /**
     * Ritorna l'offset X dell'istanza.
     *
     * @return
     */
    public double getOffsetX() {
        return this.affineTransform.getTranslateX();
    }

    public double getOffsetY() {
        return this.affineTransform.getTranslateY();
    }

    /**
     * Trasforma un punto dal sistema di riferimento interno dell'oggetto al
     * piano virtuale, utilizzando la trasformata dell'oggetto. La
     * trasformazione dal piano virtuale al pannello può essere fatta
     * utilizzando la trasformata del layer.
     *
     * @param p punto nel sistema di riferimento interno dell'oggetto.
     * @return il punto nel sistema di riferimento virtuale.
     */
    public final Point2D.Double trasformaPunto(Point2D.Double p) {
        // Applies only the object transform, not the layer transform, so the result is on the
        // virtual plane, not the panel.
        Point2D p2d = affineTransform.transform(p, null); //trasformata su piano virtuale
        return new Point2D.Double(p2d.getX(), p2d.getY());
    }

    /**
     * Idem a trasformaPunto(punto)
     *
     * @param p
     * @return
     */
    public final Point2D.Double trasformaPunto(Point p) {
        Point2D p2d = affineTransform.transform(p, null); //trasformata su piano virtuale
        return new Point2D.Double(p2d.getX(), p2d.getY());
    }

    /**
     * Trasforma un punto del piano virtuale nel sistema di riferimento interno
     * dell'oggetto.
     *
     * @param p punto nel sistema di riferimento virtuale
     * @return il punto in sistema di riferimento interno dell'oggetto se
     * trasformabile (cioè se la trasformata dell'oggetto è invertibile) altrimenti
     * null.
     */
    public Point2D.Double antitrasformaPunto(Point2D.Double p) {
        Point2D p2d;
        try {
            // A zero-scale transform cannot be inverted; callers get null and must check for it.
            p2d = affineTransform.inverseTransform(p, null);
        } catch (NoninvertibleTransformException ex) {
            return null;
        }
        return new Point2D.Double(p2d.getX(), p2d.getY());
    }

    /**
     * Ruota l'oggetto (con il centro nell'origine dell'oggetto), partendo dalla
     * trasformata corrente.
     *
     * @param angleRad
     */
    public void ruota(double angleRad) { //aggiunge a quella corrente
        if (!this.isRotabile) {
            return;
        }

        // Relative rotation about the object's origin, composed after the current transform.
        this.affineTransform.rotate(angleRad);
    }

    /**
     * Ruota l'oggetto ad uno specifico angolo rispetto al centro specificato nel
     * sistema di riferimento dell'oggetto.
     * La rotazione (assoluta) viene fatta ruotando della differenza tra
     * l'angolo richiesto e l'angolo corrente attorno al punto centrale passato.
     * Se l'angolo corrente è uguale all'angolo richiesto la
     * trasformata rimane invariata.
     *
     * @param angleRad
     * @param pRif punto di riferimento rispetto a cui ruotare
     */
    public void setAngolo(double angleRad, Point2D.Double pRif) {//imposta quello specificato
        if (!this.isRotabile) {
            return;
        }

        // Only the difference is applied, so calling again with the same angle has no effect.
        double a = this.getAngolo();
        this.affineTransform.rotate(angleRad - a, pRif.x, pRif.y);
    }

    /**
     * Ruota l'oggetto ad uno specifico angolo rispetto all'origine del
     * sistema di riferimento dell'oggetto.
     * La rotazione (assoluta) viene fatta ruotando della differenza tra
     * l'angolo richiesto e l'angolo corrente.
     * Se l'angolo corrente è uguale all'angolo richiesto la
     * trasformata rimane invariata.
     *
     * @param angleRad
     */
    public void setAngolo(double angleRad) {//imposta quello specificato
        if (!this.isRotabile) {
            return;
        }

        // Rotates about the object origin by the difference from the current angle.
        this.affineTransform.rotate(angleRad - this.getAngolo());
    }

    /**
     * Ritorna l'angolo attuale di rotazione in rapporto alla trasformata
     * corrente. Non il modulo, ma la fase della rotazione.
     *
     * @return
     */
    public double getAngolo() {
        // Phase from the second column: for a pure rotation by t, shearY = sin t and scaleY = cos
        // t, so atan2 gives t back (e.g. 90° gives atan2(1,0) = pi/2).
        return Math.atan2(this.affineTransform.getShearY(), this.affineTransform.getScaleY());
    }

    /**
     * Ritorna vero se la shape in oggetto interseca il rettangolo specificato.
     *
     * @return
     */
    public boolean intersecaRettangolo(Rectangle2D.Double rect) {
        // An object with no shapes never counts as selected by a rectangle.
        Collection<Shape> shapeOggetto = getShapeContenitrici();
        if (shapeOggetto == null || shapeOggetto.isEmpty()) {
            return false;
        }

        // Only the object transform is used, so rect must be on the virtual plane.
        AffineTransform at = new AffineTransform(getTransform());
        for (Shape shapeContenitricePrima : shapeOggetto) {
            Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitricePrima);
            //l'oggetto può essere a cavallo e deve essere considerato
            if (shapeOggettoTrasformata.intersects(rect)
                    || shapeOggettoTrasformata.contains(rect)
                    || rect.contains(shapeOggettoTrasformata.getBounds2D())) {
                // True as soon as any one shape touches the rectangle.
                return true;
            }
        }
        return false;
    }

    /**
     * True se l'oggetto è contenuto nel rettangolo passato.
     *
     * @return
     */
    public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
        Collection<Shape> shapeOggetto = getShapeContenitrici();
        if (shapeOggetto == null || shapeOggetto.isEmpty()) {
            return false;
        }

        // Like intersecaRettangolo, rect is on the virtual plane.
        AffineTransform at = new AffineTransform(getTransform());
        for (Shape shapeContenitricePrima : shapeOggetto) {
            Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitricePrima);
            // One fully contained shape is enough, even if other shapes stick out.
            if (rect.contains(shapeOggettoTrasformata.getBounds2D())) {
                return true;
            }
        }
        return false;
    }

    public boolean isNascondiControlloRotazione() {
        return nascondiControlloRotazione;
    }

    public void setNascondiControlloRotazione(boolean nascondiControlloRotazione) {
        this.nascondiControlloRotazione = nascondiControlloRotazione;
    }

    /**
     * Torna le shape contenenti l'oggetto grafico.
     *
     * @return
     */
    public abstract Collection<Shape> getShapeContenitrici();

    /**
     * Indica se il punto passato è contenuto nella shape dell'oggetto
     *
     * @param p punto nel sistema di riferimento del componente grafico
     * @return true se il punto è contenuto nell'oggetto oppure false (anche se
     * l'oggetto non ha Shape contenitrice)
     */
    public boolean contienePunto(Point2D.Double p) {
        return contienePunto(p, true);
    }

    /**
     * Indica se il punto passato è contenuto nella shape dell'oggetto.
     *
     * @param p punto riferimento caso "usaAncheTrasformataLayer" a true: nel
     * sistema di riferimento del componente
     * grafico, caso a false: nel sistema di riferimento relativo al trasformata
     * dell'oggetto (cioè trasformata sul Graphics2D del pannello
     * @param usaAncheTrasformataLayer indica se deve essere preso in
     * considerazione anche l'eventuale cambio di sistema di riferimento
     * apportato dal layer per la trasformata che va dal sistema del pannello a
     * quello virtuale
     * @return true se il punto è contenuto nell'oggetto oppure false (anche se
     * l'oggetto non ha Shape contenitrice)
     */
    public boolean contienePunto(Point2D.Double p, boolean usaAncheTrasformataLayer) {
        // A null point, no shapes or a non-invertible transform all give false rather than an
        // exception.
        if (p == null) {
            return false;
        }

        Collection<Shape> shapeOggetto = getShapeContenitrici();
        if (shapeOggetto == null || shapeOggetto.isEmpty()) {
            return false;
        }

        AffineTransform at;
        // With the layer transform the point is in panel coordinates; without it, on the virtual
        // plane.
        if (usaAncheTrasformataLayer) {
            at = new AffineTransform(layerGrafico.getTransform());
            at.concatenate(getTransform());
        } else {
            at = new AffineTransform(getTransform());
        }
        Point2D.Double p2 = new Point2D.Double(p.x, p.y);
        //se layer con back buffer bisogna aggiungere altezza e larghezza
        if (layerGrafico.isUsaBackBuffer()) {
            // When the layer uses a back buffer, the point is shifted by the panel width and
            // height before the inverse transform.
            p2.x += layerGrafico.pannelloGrafico.getWidth();
            p2.y += layerGrafico.pannelloGrafico.getHeight();
        }

        Point2D p2t;
        try {
            // The point is mapped back into object space so it can be tested against the
            // untransformed shapes.
            p2t = at.inverseTransform(p2, null);
        } catch (NoninvertibleTransformException ex) {
            return false;
        }

        for (Shape shapeOggettoPrima : shapeOggetto) {
            // Null entries in the collection are skipped.
            if (shapeOggettoPrima != null && shapeOggettoPrima.contains(p2t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trasla l'oggetto secondo le coordinate x e y dei Point specificati. Bisogna
     * dare i punti nel riferimento del pannello grafico. Questo metodo
     * (antitrasformando i due punti)
     * indica quanto l'oggetto dovrà cambiare il suo offset - (p2dEnd.getX() -
     * p2dStart.getX()), - (p2dEnd.getY() -
     * p2dStart.getY() nel suo sistema di riferimento. I punti calcolati sono
     * passati a trasla dell'oggetto.
     *
     * @param pStart punto iniziale del drag
     * @param pEnd punto finale del drag
     */
    public void drag(Point pStart, Point pEnd) {
        if (!this.isTraslabile) {
            return;
        }

        try {
            // Marked modified before the transform is inverted, so it is set even if the inversion
            // then fails.
            isModificato = true;

            //crea una trasformata totale (layer+oggetto)
            AffineTransform at = new AffineTransform(getLayerGrafico().getTransform());
            // Layer and object transforms are composed so that panel pixels map straight into
            // object space.
            at.concatenate(this.getTransform());

            //prende le coordinate dell'oggetto nel relativo riferimento.
            Point2D p2dStart = at.inverseTransform(new Point2D.Double(pStart.x, pStart.y), null);
            Point2D p2dEnd = at.inverseTransform(new Point2D.Double(pEnd.x, pEnd.y), null);

            //muove l'oggetto secondo il delta specificato
            this.trasla(p2dEnd.getX() - p2dStart.getX(), p2dEnd.getY() - p2dStart.getY());
        } catch (NoninvertibleTransformException e) {
        }
    }

    /**
     * Torna il punto, relativo alla trasformata interna dell'oggetto, che si
     * trova al centro del rettangolo che racchiude la figura dell'oggetto.
     *
     * @return
     */
    public Point2D.Double getCentro() {
        Collection<Shape> shapeOggetto = getShapeContenitrici();
        if (shapeOggetto == null || shapeOggetto.isEmpty()) {
            return null;
        }

        // Starts at the extreme values so the first bounds always replace them.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Shape shapeOggettoPrima : shapeOggetto) {
            Rectangle2D b2d = shapeOggettoPrima.getBounds2D();

            minX = Math.min(minX, b2d.getMinX());
            minY = Math.min(minY, b2d.getMinY());
            maxX = Math.max(maxX, b2d.getMaxX());
            maxY = Math.max(maxY, b2d.getMaxY());
        }

        // Centre of the union of the bounds, in object space; for bounds 0..10 and 20..30 on X
        // this is 15.
        return new Point2D.Double((minX + maxX) / 2D, (minY + maxY) / 2D);
    }

    public Point2D.Double getCentroSuPanel() {
        AffineTransform at = new AffineTransform(layerGrafico.getTransform());
        at.concatenate(affineTransform);
        // With no shapes getCentro is null, and so is the centre on the panel.
        Point2D.Double centro = getCentro();
        if (centro == null) {
            return null;
        }
        Point2D p = at.transform(centro, null);
        return new Point2D.Double(p.getX(), p.getY());
    }

    /**
     * Permette l'eliminazione dell'oggetto dal layer passando una richiesta di
     * eliminazione al layer. L'oggetto può rifiutare l'eliminazione rispondendo
     * false oppure no (con true), nella quale il layer elimina l'oggetto.
     *
     * @return true se l'oggetto chiede di essere eliminato (a seguito del metodo
     * che avvia la richiesta di eliminazione)
     */
    public boolean elimina() {
        // Refuses deletion by default; subclasses return true to let the layer remove them.
        return false;
    }

}
