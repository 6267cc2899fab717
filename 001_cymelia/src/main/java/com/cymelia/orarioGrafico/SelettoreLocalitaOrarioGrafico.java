/*
 * Draws one fixed-size coloured dot for a route locality at given coordinates and gives a larger
 * hit area for selecting it. Both constructors store the DatiPercorso and place the object through
 * setOffset. They also turn off rotation, translation and zoom. The dot colour comes from two
 * flags set at construction and from the representation type passed to disegna.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.motoreOrario.viste.DatiPercorso;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class SelettoreLocalitaOrarioGrafico extends OggettoGrafico {

	private static final Color COLORE = new Color(178, 71, 53);
	private static final Color COLORE_TRANSITO = new Color(71, 178, 53);
	private static final Color COLORE_EVIDENZIATO = new Color(208, 115, 98);
	private static final Color COLORE_BINARIO_SCONOSCIUTO = new Color(0, 0, 0);
	private static final Color COLORE_BINARIO_SCONOSCIUTO_EVIDENZIATO = new Color(50, 50, 50);
	private static final double DIMENSIONI = 8d;
	private static final double DIMENSIONI_SELEZIONE = 3 * DIMENSIONI;
	/**
	 * The ellipse is centred on the origin (from -4 to +4 with the 8-unit size), so after the
	 * object's transform the dot sits centred on the offset point.
	 */
	private static final Shape pallino = new Ellipse2D.Double(-0.5d * DIMENSIONI, -0.5 * DIMENSIONI, DIMENSIONI, DIMENSIONI);
	/**
	 * The hit area has three times the dot's diameter, 24 against 8, so clicks near the dot still
	 * select it.
	 */
	private static final Shape pallinoSelezione = new Ellipse2D.Double(-0.5d * DIMENSIONI_SELEZIONE, -0.5 * DIMENSIONI_SELEZIONE, DIMENSIONI_SELEZIONE, DIMENSIONI_SELEZIONE);

	DatiPercorso dp;
	private final boolean binarioSconosciuto;
	private final boolean transito;

	/**
	 * Creates a plain dot, with both binarioSconosciuto and transito false.
	 */
	public SelettoreLocalitaOrarioGrafico(LayerGrafico l, DatiPercorso dp, Point2D.Double coordinate) {
		super(l);
		this.dp = dp;
		binarioSconosciuto = false;
		transito = false;
		setOffset(coordinate.x, coordinate.y);
		setIsRotabile(false);
		setIsTraslabile(false);
		setIsZoomabile(false);
	}

	public SelettoreLocalitaOrarioGrafico(LayerGrafico l, DatiPercorso dp, Point2D.Double coordinate, boolean binarioSconosciuto, boolean transito) {
		super(l);
		this.dp = dp;
		this.binarioSconosciuto = binarioSconosciuto;
		this.transito = transito;
		setOffset(coordinate.x, coordinate.y);
		setIsRotabile(false);
		setIsTraslabile(false);
		setIsZoomabile(false);
	}

	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
		// The current transform and colour are saved before being changed and restored at the end,
		// so later drawing on the same Graphics2D is not affected.
		AffineTransform at = g2d.getTransform();
		g2d.transform(getTransform());
		Color c = g2d.getColor();
		if (Defaults.TipoRappresentazione.STANDARD == tipoRappresentazione) {
			// binarioSconosciuto wins over transito; in the non-STANDARD branch only the plain and
			// unknown-track colours switch to their highlighted variants, and the transit colour
			// stays the same.
			g2d.setColor(binarioSconosciuto ? COLORE_BINARIO_SCONOSCIUTO : (transito ? COLORE_TRANSITO : COLORE));
		} else {
			g2d.setColor(binarioSconosciuto ? COLORE_BINARIO_SCONOSCIUTO_EVIDENZIATO : (transito ? COLORE_TRANSITO : COLORE_EVIDENZIATO));
		}
		g2d.fill(pallino);
		g2d.setColor(c);
		g2d.setTransform(at);
	}

	@Override
	public Collection<Shape> getShapeContenitrici() {
		// Each call returns a new set holding only the enlarged selection circle, not the drawn
		// dot.
		return new HashSet<>(Arrays.asList(new Shape[]{pallinoSelezione}));
	}

	void setCoordinate(double x, double y) {
		setOffset(x, y);
	}

}
