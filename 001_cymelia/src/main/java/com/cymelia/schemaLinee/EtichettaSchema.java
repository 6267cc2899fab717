package com.cymelia.schemaLinee;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Text label of the line diagram: either the name of a locality (idLocalita set) or a free label
 * placed by the user. The text is centred horizontally on coordinate with its baseline on it, and
 * the label rotates by angolo about the centre of its background rectangle.
 */
public class EtichettaSchema implements ElementoMesoRotabile {

    /**
     * This gap is added on each side of the text inside the background rectangle, in label units.
     */
    private static final double MARGINE = 3;
    /**
     * The shadow is offset down and to the right in label units, so it rotates with the label.
     */
    private static final double OFFSET_OMBRA = 3;
    private static final Color COLORE_OMBRA = new Color(0, 0, 0, 80);
    private static final Color COLORE_SELEZIONE = new Color(150, 150, 255);
    private static final Stroke STROKE_SELEZIONE = new BasicStroke(1);

    protected PanelSchemaLinee prm;

    /** Punto di riferimento (assoluto) dell'etichetta */
    protected Point2D.Double coordinate;
    /** Angolo di rotazione in radianti */
    protected double angolo = 0;
    /** Rettangolo di sfondo, relativo a coordinate */
    protected Rectangle2D rettangoloSfondo = new Rectangle2D.Double();
    /** Localita' di cui l'etichetta porta il nome, null per le etichette libere */
    protected Integer idLocalita = null;

    protected Color foregroundColor = Color.BLACK;
    protected Color backgroundColor = new Color(250, 250, 250);
    protected boolean mostraSfondo = false;
    protected boolean mostraOmbra = false;

    private String testo;
    private Font font = LocalitaSchema.FONT_PREDEFINITO;
    private Shape shape = null;

    public EtichettaSchema(PanelSchemaLinee prm, Point2D.Double coordinate, String testo) {
        this.prm = prm;
        // The point is copied because trasla changes coordinate in place, which would otherwise
        // move the caller's point.
        this.coordinate = new Point2D.Double(coordinate.x, coordinate.y);
        this.testo = testo;
    }

    public String getTesto() {
        return testo;
    }

    public void setTesto(String testo) {
        this.testo = testo;
        // Clearing shape forces the outline and rettangoloSfondo to be rebuilt on the next draw or
        // geometric query.
        shape = null;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
        shape = null;
    }

    public Point2D.Double getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(Point2D.Double coordinate) {
        // No rebuild is needed, because shape and rettangoloSfondo are relative to coordinate.
        this.coordinate = coordinate;
    }

    /**
     * Only free labels can be removed or have their text changed; a locality label follows the
     * name of its locality.
     */
    public boolean isEditabile() {
        return idLocalita == null;
    }

    @Override
    public double getAngolo() {
        return angolo;
    }

    @Override
    public void setAngolo(double angolo) {
        this.angolo = angolo;
    }

    @Override
    public Point2D.Double getCentro() {
        // The centre depends on rettangoloSfondo, so it is rebuilt first if the text or font
        // changed. For example, coordinate (100, 50) with a rectangle centre of (0, -4.5) gives
        // (100, 45.5).
        aggiornaShapeSeNecessario();
        return new Point2D.Double(coordinate.x + rettangoloSfondo.getCenterX(), coordinate.y + rettangoloSfondo.getCenterY());
    }

    /**
     * True when the text outline has to be built again (new text or font).
     */
    boolean needsUpdate() {
        return shape == null;
    }

    void aggiornaShape(Graphics2D g2d) {
        aggiornaShape(g2d.getFontRenderContext());
    }

    private void aggiornaShapeSeNecessario() {
        if (shape == null) {
            // Before the first draw there is no Graphics, so geometric queries measure with an
            // identity-transform context that has antialiasing and fractional metrics on. disegna
            // keeps that outline and does not rebuild it.
            aggiornaShape(new FontRenderContext(null, true, true));
        }
    }

    /**
     * The outline is built in font units with the identity transform, then moved left by half its
     * width so that coordinate lies at the middle of the baseline.
     */
    private void aggiornaShape(FontRenderContext frc) {
        // Null or empty text is measured as a single space, so the label still has a non-empty
        // rectangle that can be hit and selected.
        String s = testo == null || testo.isEmpty() ? " " : testo;
        GlyphVector gv = font.createGlyphVector(frc, s);
        Shape outline = gv.getOutline();
        double larghezza = gv.getLogicalBounds().getWidth();
        // For example, a width of 40 puts the text between x = -20 and x = 20, with its baseline
        // at y = 0.
        shape = AffineTransform.getTranslateInstance(-larghezza / 2, 0).createTransformedShape(outline);
        Rectangle2D logici = gv.getLogicalBounds();
        // The logical Y is negative because the ascent lies above the baseline. For example, width
        // 40, logical y -12 and height 15 with MARGINE 3 give the rectangle (-23, -15, 46, 21),
        // centred at (0, -4.5).
        rettangoloSfondo = new Rectangle2D.Double(-larghezza / 2 - MARGINE, logici.getY() - MARGINE,
                larghezza + 2 * MARGINE, logici.getHeight() + 2 * MARGINE);
    }

    /**
     * Transform from label coordinates to absolute coordinates.
     */
    private AffineTransform getTrasformazione() {
        AffineTransform at = new AffineTransform();
        at.translate(coordinate.x, coordinate.y);
        // The rotation is applied in label coordinates before the translation, so the label turns
        // in place about the middle of its background rather than about coordinate.
        at.rotate(angolo, rettangoloSfondo.getCenterX(), rettangoloSfondo.getCenterY());
        return at;
    }

    @Override
    public void disegna(Graphics2D g2d) {
        // The outline is measured with the drawing Graphics' own render context.
        if (shape == null) {
            aggiornaShape(g2d);
        }
        prm.initSVGGroup(g2d, "etichetta");
        // The transform, colour and stroke are saved here and restored at the end, so the caller's
        // Graphics is left as it was.
        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();

        g2d.transform(getTrasformazione());
        if (mostraSfondo) {
            if (mostraOmbra) {
                g2d.setColor(COLORE_OMBRA);
                // The shadow is filled first so that the background rectangle covers all but its
                // offset edge.
                g2d.fill(new Rectangle2D.Double(rettangoloSfondo.getX() + OFFSET_OMBRA, rettangoloSfondo.getY() + OFFSET_OMBRA,
                        rettangoloSfondo.getWidth(), rettangoloSfondo.getHeight()));
            }
            g2d.setColor(backgroundColor);
            g2d.fill(rettangoloSfondo);
            g2d.setColor(foregroundColor);
            g2d.draw(rettangoloSfondo);
        }
        g2d.setColor(foregroundColor);
        g2d.fill(shape);

        // Free labels show their own selection frame; a locality label is highlighted by its
        // locality.
        if (!prm.exporting && idLocalita == null && (prm.isSelezionato(this) || prm.isHover(this))) {
            g2d.setColor(COLORE_SELEZIONE);
            g2d.setStroke(STROKE_SELEZIONE);
            g2d.draw(rettangoloSfondo);
        }

        g2d.setStroke(s);
        g2d.setColor(c);
        g2d.setTransform(at);
        prm.endSVGGroup(g2d);
    }

    public void trasla(Point2D.Double delta) {
        trasla(delta, false);
    }

    public void trasla(Point2D.Double delta, boolean snap) {
        coordinate.x += delta.x;
        coordinate.y += delta.y;
        if (snap) {
            // Snapping is applied to the point reached after the move, and coordinate is replaced
            // by the point that snap returns.
            coordinate = prm.snap(coordinate);
        }
    }

    /**
     * Hit test on the rotated background rectangle, point in absolute coordinates.
     */
    public boolean contienePunto(Point2D.Double p) {
        aggiornaShapeSeNecessario();
        // The background rectangle is used even when mostraSfondo is false, so the whole text box
        // is clickable and not just the glyphs.
        return getTrasformazione().createTransformedShape(rettangoloSfondo).contains(p);
    }

    /**
     * @param contenutoCompletamente true if the whole label must lie inside r
     */
    public boolean intersecaRettangolo(Rectangle2D.Double r, boolean contenutoCompletamente) {
        aggiornaShapeSeNecessario();
        Shape s = getTrasformazione().createTransformedShape(rettangoloSfondo);
        // In "fully contained" mode the axis-aligned bounds of the rotated rectangle must fit
        // inside r, so a rotated label needs slightly more room than its outline.
        if (contenutoCompletamente) {
            return r.contains(s.getBounds2D());
        }
        return s.intersects(r) || r.contains(s.getBounds2D());
    }
}
