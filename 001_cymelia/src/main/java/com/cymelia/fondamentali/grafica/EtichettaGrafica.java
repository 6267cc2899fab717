package com.cymelia.fondamentali.grafica;

import com.cymelia.main.TrenoMain;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.UIManager;

/**
 * Etichetta gestita all'interno della grafica: testo racchiuso in un rettangolo di sfondo con ombra
 */

public class EtichettaGrafica extends OggettoGrafico {

	private String testo;
	protected Font font;

	protected Font scaledFont;

	private double scalaFont = 1;

	/**
	 * Padding di default aggiunto al testo
	 */
	public static final double DEFAULT_HORIZONTAL_PADDING = 10;
	public static final double DEFAULT_VERTICAL_PADDING = 8;

	public static Color COLORE_PREDEFINITO = new Color(255, 255, 255); // bianco
	public static Color COLORE_PREDEFINITO_SFONDO = new Color(0, 0, 0, 190); // nero semitrasparente
	public static Color COLORE_PREDEFINITO_BORDO_SFONDO = new Color(120, 120, 120, 200); // grigio semitrasparente
	public static Color COLORE_PREDEFINITO_OMBRA = new Color(20, 20, 20, 160); // nero piuttosto trasparente

	public Color foregroundColor = EtichettaGrafica.COLORE_PREDEFINITO;
	public Color backgroundColor = EtichettaGrafica.COLORE_PREDEFINITO_SFONDO;
	public Color borderColor = EtichettaGrafica.COLORE_PREDEFINITO_BORDO_SFONDO;


	// Tipo di rappresentazione per shift
	private static Color COLORE_SFONDO_RETTANGOLO_ETICHETTA_SHIFT = new Color(220, 220, 220, 180); // grigio spento
	private static Color COLORE_BORDO_RETTANGOLO_ETICHETTA_SHIFT = new Color(80, 80, 80); // grigio spento
	private static Color COLORE_SFONDO_RETTANGOLO_ETICHETTA_SHIFT_SELEZIONATA = new Color(150, 150, 255, 100); // azzurro trasparente
	private static Color COLORE_BORDO_RETTANGOLO_ETICHETTA_SHIFT_SELEZIONATA = new Color(150, 150, 255); // azzurro

	// per località selezionate (gestito da Shift)
	private static Color COLORE_SFONDO_RETTANGOLO_ETICHETTA_SHIFT_LOCALITA_SELEZIONATA = new Color(150, 150, 180, 50); // grigio azzurro trasparente
	private static Color COLORE_BORDO_RETTANGOLO_ETICHETTA_SHIFT_LOCALITA_SELEZIONATA = new Color(150, 150, 180); // grigio azzurro




	/**
	 * valore solo per anteprima
	 */
	public boolean isAnteprima = false;



	public Color shadowColor = EtichettaGrafica.COLORE_PREDEFINITO_OMBRA;

	private Shape shapeTesto;
	protected Rectangle2D.Double rettangoloSfondo;
	private Rectangle2D rettangoloTesto;
	// ombra del rettangolo di sfondo
	protected Shape ombra;
	public boolean mostraSfondo = true;
	public boolean mostraOmbra = true;

	PannelloGrafico pannelloGrafico;

	// ultima trasformazione affine del contesto grafico g2d usata per disegnare
	private AffineTransform lastG2dTransform = null;

	// padding orizzontale e verticale attorno al testo
	private double horizontalPadding = DEFAULT_HORIZONTAL_PADDING;
	private double verticalPadding = DEFAULT_VERTICAL_PADDING;

	/**
	 * Crea un'etichetta grafica
	 * @param layer layer a cui appartiene
	 * @param coordinate coordinate del punto che funge da origine (pari a 0, 0 all'origine della trasformazione di layer)
	 * @param testo testo da rappresentare
	 */
	public EtichettaGrafica(LayerGrafico layer, Point2D.Double coordinate, String testo) {
		super(layer);
		pannelloGrafico = layer.pannelloGrafico;
		if (TrenoMain.isCustomLookAndFeel()) {
			this.font = UIManager.getFont("bigDefaultFont");
			scaledFont = getScaledFont(font);
		} else {
			this.font = new Font("Arial", Font.PLAIN, 18);
			scaledFont = getScaledFont(font);

		}
		this.setTesto(testo);
		setOffset(coordinate.x, coordinate.y);

	}

	public EtichettaGrafica(LayerGrafico layer, Point2D.Double coordinate, String testo, double verticalPadding, double horizontalPadding) {
		// Padding is assigned after the delegated constructor, which is fine because shapes are
		// only built on the first draw or rectangle request.
		this(layer, coordinate, testo);
		this.horizontalPadding = horizontalPadding;
		this.verticalPadding = verticalPadding;

	}

	/**
	 * The first argument is horizontal and the second vertical, the reverse of the five-argument
	 * constructor.
	 */
	public void setPadding(double h, double v) {
		this.horizontalPadding = h;
		this.verticalPadding = v;
		this.rettangoloSfondo = null;
	}
	/**
	 * Serve a risettare il testo
	 * @param testo nuovo testo dell'etichetta
	 */
	public void setTesto(String testo) {

		// Only a real change clears the cached shapes, so setting the same text again keeps them.
		if (!Objects.equals(this.testo, testo)) {
			this.testo = testo;
			shapeTesto = null;
			rettangoloSfondo = null;
		}

	}

	public void setFont(Font f) {

		this.font = f;
		this.scaledFont = getScaledFont(font);
		shapeTesto = null;
		this.rettangoloSfondo = null;

	}



	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipo) {

		if (testo == null)
			return;

		// Shapes are rebuilt lazily here because every setter that changes text, font or scale
		// only nulls the cached shapes.
		if (shapeTesto == null || rettangoloSfondo == null) aggiornaShape(g2d);

		// salva la trasformazione attuale per poi ripristinarla una volta terminato
		AffineTransform at = g2d.getTransform();
		// The transform is stored before the object's own transform is applied, so it is the
		// parent context transform.
		lastG2dTransform = at;

		// imposta la trasformazione dell'oggetto grafico
		g2d.transform(getTransform());

		// salva il colore del contesto per ripristinarlo alla fine
		Color c = g2d.getColor();

		// disegna l'ombra
		if (mostraSfondo && mostraOmbra && tipo == Defaults.TipoRappresentazione.STANDARD) {
			g2d.setColor(shadowColor);
			g2d.fill(ombra);
		}


		if (mostraSfondo) {

			switch (tipo) {



				case EVIDENZIATO:
					g2d.setColor(this.backgroundColor);
					g2d.fill(this.rettangoloSfondo);
					g2d.setColor(this.borderColor);
					g2d.draw(this.rettangoloSfondo);
					g2d.setColor(Defaults.coloreRiempimentoEvidenziato);
					break;

				case EVIDENZIATO_INDIRETTAMENTE:

					g2d.setColor(this.backgroundColor);
					g2d.fill(this.rettangoloSfondo);
					g2d.setColor(this.borderColor);
					g2d.draw(this.rettangoloSfondo);

					g2d.setColor(Defaults.coloreRiempimentoEvidenziatoMinore);
					break;


				case SELEZIONATO:
					g2d.setColor(this.backgroundColor);
					g2d.fill(this.rettangoloSfondo);
					g2d.setColor(this.borderColor);
					g2d.draw(this.rettangoloSfondo);
					g2d.setColor(Defaults.coloreRiempimentoSelezionato);
					break;

				case SELEZIONATO_INDIRETTAMENTE:
					g2d.setColor(this.backgroundColor);
					g2d.fill(this.rettangoloSfondo);
					g2d.setColor(this.borderColor);
					g2d.draw(this.rettangoloSfondo);

					g2d.setColor(Defaults.coloreRiempimentoSelezionatoMinore);
					break;


				case PREMUTO:

					g2d.setColor(this.backgroundColor);
					g2d.fill(this.rettangoloSfondo);
					g2d.setColor(this.borderColor);
					g2d.draw(this.rettangoloSfondo);
					g2d.setColor(Defaults.coloreRiempimentoPremuto);
					break;



				default:
					// disegna il rettangolo di sfondo
					g2d.setColor(this.backgroundColor);
					break;
			}
			// The cases above have already filled and outlined once; this fill and the draw below
			// repaint on top using the colour left by the switch.
			g2d.fill(this.rettangoloSfondo);


			switch (tipo) {
				case EVIDENZIATO:
					g2d.setColor(Defaults.coloreBordoEvidenziato);
					break;
				case EVIDENZIATO_INDIRETTAMENTE:
					g2d.setColor(Defaults.coloreBordoEvidenziataMinore);
					break;	
				case SELEZIONATO:
					g2d.setColor(Defaults.coloreBordoSelezionato);
					break;
				case SELEZIONATO_INDIRETTAMENTE:
					g2d.setColor(Defaults.coloreBordoSelezionatoMinore);
					break;
				case PREMUTO:
					g2d.setColor(Defaults.coloreBordoPremuto);
					break;
				default:
					g2d.setColor(this.borderColor);
					break;
			}
			g2d.draw(this.rettangoloSfondo);

		}

		// centra il testo orizzontalmente
		g2d.translate(-rettangoloSfondo.width / 2.0, 0);

		// disegna il testo
		switch (tipo) {
			case EVIDENZIATO:
				g2d.setColor(this.foregroundColor);
				g2d.fill(this.shapeTesto);
				g2d.setColor(c);
				g2d.setColor(Defaults.coloreRiempimentoEvidenziato);
				break;
			case EVIDENZIATO_INDIRETTAMENTE:
				g2d.setColor(this.foregroundColor);
				g2d.fill(this.shapeTesto);
				g2d.setColor(c);
				g2d.setColor(Defaults.coloreRiempimentoEvidenziatoMinore);
				break;


			default:
				// colore del testo
				g2d.setColor(this.foregroundColor);
				break;
		}
		// For EVIDENZIATO cases the text is filled twice, first in the foreground colour and then
		// in the highlight colour set by the switch.
		g2d.fill(this.shapeTesto);
		// Restores the context colour saved before drawing so callers see it unchanged.
		g2d.setColor(c);


		// ripristina il contesto iniziale che abbiamo salvato a inizio metodo
		g2d.setTransform(at);


	}

	/**
	 * Aggiorna le shape del testo, del rettangolo di sfondo e dell'ombra
	 * @param g2d contesto grafico usato per creare la shape del testo
	 */
	protected void aggiornaShape(Graphics2D g2d) {

		String cacheKey = getCacheKey();

		// The cache key is the scaled font's toString plus the text, so a null text and the
		// literal text "null" share a key; the shape is built with "" for null text.
		if (!this.pannelloGrafico.cacheGrafica.contieneShapeTesto(cacheKey))
			this.shapeTesto = this.pannelloGrafico.cacheGrafica.creaShapeTesto(testo == null? "" : testo, cacheKey, this.scaledFont, g2d);
		else this.shapeTesto = this.pannelloGrafico.cacheGrafica.getShapeTesto(cacheKey);


		// The text shape's bounds usually start at a negative y (the baseline sits at 0), so the
		// background rectangle extends above the offset point.
		this.rettangoloTesto = this.shapeTesto.getBounds2D();

		// Padding grows with scalaFont: with the default padding 10/8 and scalaFont 2, a 100x20
		// text gets a 140x52 background.
		this.rettangoloSfondo = new Rectangle2D.Double(
			rettangoloTesto.getX() - horizontalPadding * scalaFont,
			rettangoloTesto.getY() - verticalPadding * scalaFont,
			rettangoloTesto.getWidth() + 2 * horizontalPadding * scalaFont,
			rettangoloTesto.getHeight() + 2 * verticalPadding * scalaFont);
		// The shadow is offset by 4 units per unit of scale down and right, with corners rounded
		// by 5 units per unit of scale.
		RoundRectangle2D.Double rettangoloOmbra = new RoundRectangle2D.Double(

			rettangoloSfondo.getX() + 4 * scalaFont,
			rettangoloSfondo.getY() + 4 * scalaFont,
			rettangoloSfondo.getWidth(),
			rettangoloSfondo.getHeight(), 5 * scalaFont, 5 * scalaFont);

		// modifica la posizione del rettangolo per centrare il testo
		this.rettangoloSfondo.x -= rettangoloSfondo.width / 2;
		// The shadow must shift by the same half width as the background, or the subtraction below
		// would leave the wrong crescent.
		rettangoloOmbra.x -= rettangoloSfondo.width / 2;

		// creo l'ombra come differenza tra il rettangolo dell'ombra e quello di sfondo
		Area areaOmbra = new Area(rettangoloOmbra);
		// If the subtraction fails, the shadow stays as the whole rounded rectangle; it is still
		// drawn before the background, so the background covers the overlap.
		try {
			areaOmbra.subtract(new Area(rettangoloSfondo));
		} catch (Exception e) {
		}
		this.ombra = areaOmbra;


	}

	/**
	 * True until the background has been computed at least once after the last text, font, scale or
	 * padding change.
	 */
	public boolean needsUpdate() {
		return this.rettangoloSfondo == null;
	}


	public Rectangle2D.Double getRectangle() {
		return this.rettangoloSfondo;
	}
	public Rectangle2D.Double getRectangle(Graphics2D g2d) {
		if (this.rettangoloSfondo == null) aggiornaShape(g2d);
		return getRectangle();
	}

	public Rectangle2D.Double getRectangleTesto(Graphics2D g2d) {
		if (this.rettangoloSfondo == null) aggiornaShape(g2d);
		return getRectangleTesto();
	}

	/**
	 * This returns the background rectangle, including padding, not the bare text bounds.
	 */
	public Rectangle2D.Double getRectangleTesto() {
		return this.rettangoloSfondo;
	}


	/**
	 * Restituisce il font dell'etichetta
	 * @return font non scalato
	 */
	public Font getFont() {
		return this.font;
	}



	public void setScalaFont(double scalaFont) {
		this.scalaFont = scalaFont;
		// The font is rescaled from the unscaled font, so repeated scale changes do not compound.
		this.scaledFont = getScaledFont(font);
		shapeTesto = null;
		this.rettangoloSfondo = null;
	}

	public void setFontFamily(String fontFamily) {
		// Keeps the current style and unscaled size; only the family changes, and the scaled font
		// is recomputed from it.
		this.font = new Font(fontFamily, font.getStyle(), font.getSize());
		this.scaledFont = getScaledFont(font);
		this.shapeTesto = null;
		this.rettangoloSfondo = null;
	}

	/**
	 * stringa usata per l'etichetta
	 * @return testo dell'etichetta
	 */
	public String getTesto() {
		return testo;
	}

	private String getCacheKey() {
		return scaledFont.toString() + testo;
	}

	/**
	 * Returns null when there is no text; otherwise reads the ascent stored in the panel cache
	 * under the same key used for the shape.
	 */
	public Integer getAscent() {
		if (this.testo != null)
			return pannelloGrafico.cacheGrafica.getAscentTesto(getCacheKey());
		else return null;
	}

	@Override
	public Collection<Shape> getShapeContenitrici() {
		// Returns null rather than an empty set while the shapes have not been built yet.
		if (this.rettangoloSfondo == null) return null;
		Set<Shape> res = new HashSet<>();
		res.add(this.rettangoloSfondo);
		return res;
	}


	@SuppressWarnings("Duplicates")
	void prepara(Graphics2D g2d) {
		// aggiorna le shape dell'etichetta se non sono ancora state calcolate

		if (this.needsUpdate()) this.aggiornaShape(g2d);


	}

	/**
	 * Ottiene il font scalato in base alla scala del font dell'etichetta
	 * @param fontOriginale font da scalare
	 * @return font scalato
	 */
	protected Font getScaledFont(Font fontOriginale) {

		// The size is rounded to an integer point size: 18 with scale 1.25 gives 22.5, which
		// rounds to 23, so small scale changes may produce the same font.
		return new Font(fontOriginale.getName(), fontOriginale.getStyle(),  (int) Math.round(fontOriginale.getSize() * scalaFont));
	}


}
