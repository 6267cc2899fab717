/*
 * Forwards every Graphics2D call unchanged to one JFreeSVG SVGGraphics2D held in svg, so colour,
 * font, transform, clip and hints all live in that delegate and this class keeps no state of its
 * own. Groups are opened and closed by setting JFreeSVG's group rendering hints on the delegate,
 * so each initGroup needs its endGroup after the drawing it covers. create() wraps the delegate's
 * copy so the copy keeps the group methods. getSVGElement reads the result, ready for
 * SVGUtils.writeToSVG.
 */
package com.cymelia.fondamentali.SVG;

import org.jfree.graphics2d.svg.SVGHints;

import java.util.Collections;

/**
 * Graphics2D that draws into an SVG document, made on JFreeSVG's SVGGraphics2D (which cannot be
 * extended, so every drawing call is passed to it). It adds groups: the drawing between
 * initGroup and endGroup goes in one {@code <g>} element, so an exported drawing keeps its layers
 * apart. Graphics made from it with create() draw into the same document.
 */
public class SVGGraphics2D extends java.awt.Graphics2D {

    /**
     * The only state: every method reads or changes this object, and a copy from create() holds
     * its own delegate copy.
     */
    private final org.jfree.graphics2d.svg.SVGGraphics2D svg;

    /**
     * Width and height are passed to the new JFreeSVG drawing as the size of the document.
     */
    public SVGGraphics2D(int width, int height) {
        this(new org.jfree.graphics2d.svg.SVGGraphics2D(width, height));
    }

    /**
     * Private: it wraps a delegate that already exists, which only the public constructor and
     * create() supply.
     */
    private SVGGraphics2D(org.jfree.graphics2d.svg.SVGGraphics2D svg) {
        this.svg = svg;
    }

    /** Opens a group. */
    public void initGroup() {
        // The value null carries no id or comment; everything drawn until the matching endGroup
        // goes into the group.
        svg.setRenderingHint(SVGHints.KEY_BEGIN_GROUP, null);
    }

    /** Opens a group whose jfreesvg:ref attribute holds the comment. */
    public void initGroup(String commento) {
        // The comment travels in a one-entry map under the key ref; a null comment is put in the
        // map as it is.
        svg.setRenderingHint(SVGHints.KEY_BEGIN_GROUP, Collections.singletonMap("ref", commento));
    }

    /** Closes the last group opened. */
    public void endGroup() {
        // Ends the innermost open group; calls to initGroup and endGroup must be paired, as each
        // pair makes one element.
        svg.setRenderingHint(SVGHints.KEY_END_GROUP, "true");
    }

    /** The SVG element with all that was drawn. */
    public String getSVGElement() {
        // Can be read at any point; it holds what was drawn so far, and its text is what
        // SVGUtils.writeToSVG takes.
        return svg.getSVGElement();
    }

    @Override
    public java.awt.Graphics create() {
        // Graphics.create returns a Graphics, so the delegate's copy is cast back to JFreeSVG's
        // type and wrapped, which keeps initGroup and endGroup on the copy.
        return new SVGGraphics2D((org.jfree.graphics2d.svg.SVGGraphics2D) svg.create());
    }

    /**
     * From here to the end each method forwards its arguments unchanged and returns the delegate's
     * result, so behaviour and limits are JFreeSVG's.
     */
    @Override
    public java.awt.GraphicsConfiguration getDeviceConfiguration() {
        return svg.getDeviceConfiguration();
    }

    @Override
    public java.awt.Paint getPaint() {
        return svg.getPaint();
    }

    @Override
    public void setPaint(java.awt.Paint a0) {
        svg.setPaint(a0);
    }

    @Override
    public java.awt.Color getColor() {
        return svg.getColor();
    }

    @Override
    public void setColor(java.awt.Color a0) {
        svg.setColor(a0);
    }

    @Override
    public java.awt.Color getBackground() {
        return svg.getBackground();
    }

    @Override
    public void setBackground(java.awt.Color a0) {
        svg.setBackground(a0);
    }

    @Override
    public java.awt.Composite getComposite() {
        return svg.getComposite();
    }

    @Override
    public void setComposite(java.awt.Composite a0) {
        svg.setComposite(a0);
    }

    @Override
    public java.awt.Stroke getStroke() {
        return svg.getStroke();
    }

    @Override
    public void setStroke(java.awt.Stroke a0) {
        svg.setStroke(a0);
    }

    @Override
    public java.lang.Object getRenderingHint(java.awt.RenderingHints.Key a0) {
        return svg.getRenderingHint(a0);
    }

    @Override
    public void setRenderingHint(java.awt.RenderingHints.Key a0, java.lang.Object a1) {
        // Group keys pass here too: setting SVGHints.KEY_BEGIN_GROUP or KEY_END_GROUP directly
        // works like initGroup and endGroup.
        svg.setRenderingHint(a0, a1);
    }

    @Override
    public java.awt.RenderingHints getRenderingHints() {
        return svg.getRenderingHints();
    }

    /**
     * Per the Graphics2D contract setRenderingHints replaces the hints and addRenderingHints adds
     * to them; both go to the delegate as given.
     */
    @Override
    public void setRenderingHints(java.util.Map<?, ?> a0) {
        svg.setRenderingHints(a0);
    }

    @Override
    public void addRenderingHints(java.util.Map<?, ?> a0) {
        svg.addRenderingHints(a0);
    }

    /**
     * Shapes are drawn and filled with the delegate's current stroke, paint and transform, as set
     * through the methods above.
     */
    @Override
    public void draw(java.awt.Shape a0) {
        svg.draw(a0);
    }

    @Override
    public void fill(java.awt.Shape a0) {
        svg.fill(a0);
    }

    @Override
    public java.awt.Font getFont() {
        return svg.getFont();
    }

    @Override
    public void setFont(java.awt.Font a0) {
        svg.setFont(a0);
    }

    @Override
    public java.awt.FontMetrics getFontMetrics(java.awt.Font a0) {
        return svg.getFontMetrics(a0);
    }

    @Override
    public java.awt.font.FontRenderContext getFontRenderContext() {
        return svg.getFontRenderContext();
    }

    /**
     * Text uses the delegate's current font and paint, as set through setFont and setPaint.
     */
    @Override
    public void drawString(java.lang.String a0, int a1, int a2) {
        svg.drawString(a0, a1, a2);
    }

    @Override
    public void drawString(java.lang.String a0, float a1, float a2) {
        svg.drawString(a0, a1, a2);
    }

    @Override
    public void drawString(java.text.AttributedCharacterIterator a0, int a1, int a2) {
        svg.drawString(a0, a1, a2);
    }

    @Override
    public void drawString(java.text.AttributedCharacterIterator a0, float a1, float a2) {
        svg.drawString(a0, a1, a2);
    }

    @Override
    public void drawGlyphVector(java.awt.font.GlyphVector a0, float a1, float a2) {
        svg.drawGlyphVector(a0, a1, a2);
    }

    /**
     * Transform changes build on the delegate's current transform; setTransform and getTransform
     * replace or read it whole.
     */
    @Override
    public void translate(int a0, int a1) {
        svg.translate(a0, a1);
    }

    @Override
    public void translate(double a0, double a1) {
        svg.translate(a0, a1);
    }

    @Override
    public void rotate(double a0) {
        svg.rotate(a0);
    }

    @Override
    public void rotate(double a0, double a1, double a2) {
        svg.rotate(a0, a1, a2);
    }

    @Override
    public void scale(double a0, double a1) {
        svg.scale(a0, a1);
    }

    @Override
    public void shear(double a0, double a1) {
        svg.shear(a0, a1);
    }

    @Override
    public void transform(java.awt.geom.AffineTransform a0) {
        svg.transform(a0);
    }

    @Override
    public java.awt.geom.AffineTransform getTransform() {
        return svg.getTransform();
    }

    @Override
    public void setTransform(java.awt.geom.AffineTransform a0) {
        svg.setTransform(a0);
    }

    /**
     * The hit test runs in the delegate, with the rectangle in device space as Graphics2D defines.
     */
    @Override
    public boolean hit(java.awt.Rectangle a0, java.awt.Shape a1, boolean a2) {
        return svg.hit(a0, a1, a2);
    }

    @Override
    public void setPaintMode() {
        svg.setPaintMode();
    }

    @Override
    public void setXORMode(java.awt.Color a0) {
        svg.setXORMode(a0);
    }

    /**
     * Clip calls act on the delegate's clip: clip and clipRect intersect with it, while the
     * setClip forms replace it.
     */
    @Override
    public java.awt.Rectangle getClipBounds() {
        return svg.getClipBounds();
    }

    @Override
    public java.awt.Shape getClip() {
        return svg.getClip();
    }

    @Override
    public void setClip(java.awt.Shape a0) {
        svg.setClip(a0);
    }

    @Override
    public void clip(java.awt.Shape a0) {
        svg.clip(a0);
    }

    @Override
    public void clipRect(int a0, int a1, int a2, int a3) {
        svg.clipRect(a0, a1, a2, a3);
    }

    @Override
    public void setClip(int a0, int a1, int a2, int a3) {
        svg.setClip(a0, a1, a2, a3);
    }

    /**
     * The int shape methods of Graphics are passed as they are; they are not turned into Shapes
     * here.
     */
    @Override
    public void drawLine(int a0, int a1, int a2, int a3) {
        svg.drawLine(a0, a1, a2, a3);
    }

    @Override
    public void fillRect(int a0, int a1, int a2, int a3) {
        svg.fillRect(a0, a1, a2, a3);
    }

    @Override
    public void clearRect(int a0, int a1, int a2, int a3) {
        svg.clearRect(a0, a1, a2, a3);
    }

    @Override
    public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
        svg.drawRoundRect(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
        svg.fillRoundRect(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void drawOval(int a0, int a1, int a2, int a3) {
        svg.drawOval(a0, a1, a2, a3);
    }

    @Override
    public void fillOval(int a0, int a1, int a2, int a3) {
        svg.fillOval(a0, a1, a2, a3);
    }

    @Override
    public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
        svg.drawArc(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
        svg.fillArc(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void drawPolyline(int[] a0, int[] a1, int a2) {
        svg.drawPolyline(a0, a1, a2);
    }

    @Override
    public void drawPolygon(int[] a0, int[] a1, int a2) {
        svg.drawPolygon(a0, a1, a2);
    }

    @Override
    public void fillPolygon(int[] a0, int[] a1, int a2) {
        svg.fillPolygon(a0, a1, a2);
    }

    /**
     * The boolean drawImage forms return the delegate's answer; the BufferedImageOp form returns
     * nothing, as Graphics2D declares.
     */
    @Override
    public boolean drawImage(java.awt.Image a0, int a1, int a2, java.awt.image.ImageObserver a3) {
        return svg.drawImage(a0, a1, a2, a3);
    }

    @Override
    public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, java.awt.image.ImageObserver a5) {
        return svg.drawImage(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public boolean drawImage(java.awt.Image a0, int a1, int a2, java.awt.Color a3, java.awt.image.ImageObserver a4) {
        return svg.drawImage(a0, a1, a2, a3, a4);
    }

    @Override
    public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, java.awt.Color a5, java.awt.image.ImageObserver a6) {
        return svg.drawImage(a0, a1, a2, a3, a4, a5, a6);
    }

    @Override
    public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, java.awt.image.ImageObserver a9) {
        return svg.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
    }

    @Override
    public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, java.awt.Color a9, java.awt.image.ImageObserver a10) {
        return svg.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    @Override
    public void drawRenderedImage(java.awt.image.RenderedImage a0, java.awt.geom.AffineTransform a1) {
        svg.drawRenderedImage(a0, a1);
    }

    @Override
    public void drawRenderableImage(java.awt.image.renderable.RenderableImage a0, java.awt.geom.AffineTransform a1) {
        svg.drawRenderableImage(a0, a1);
    }

    @Override
    public boolean drawImage(java.awt.Image a0, java.awt.geom.AffineTransform a1, java.awt.image.ImageObserver a2) {
        return svg.drawImage(a0, a1, a2);
    }

    @Override
    public void drawImage(java.awt.image.BufferedImage a0, java.awt.image.BufferedImageOp a1, int a2, int a3) {
        svg.drawImage(a0, a1, a2, a3);
    }

    /**
     * copyArea is forwarded like the rest; what it does on a vector drawing is left to the
     * delegate.
     */
    @Override
    public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
        svg.copyArea(a0, a1, a2, a3, a4, a5);
    }

    /**
     * Disposes the delegate; per the Graphics contract neither this object nor its delegate should
     * be used afterwards, and a copy from create() is disposed on its own.
     */
    @Override
    public void dispose() {
        svg.dispose();
    }
}
