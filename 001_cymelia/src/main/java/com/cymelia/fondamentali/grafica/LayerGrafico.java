package com.cymelia.fondamentali.grafica;

import com.cymelia.fondamentali.SVG.SVGGraphics2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;

/**
 * <p>Un layer grafico è composto da uno o più oggetti grafici e gestisce tra
 * le altre cose le affine transform per lo zoom, ecc. Sono disponibili due modalità di disegno:
 * 
 * <ul>
 * <li>modalita back buffer: tutti i disegni del layer vengono eseguiti su di un
 * back buffer locale, il back buffer corrente è riutilizzato per tutti i repainting successivi
 * a meno che non sia stato invalidato (in tal caso si effettua il ridisegno sul back buffer)</li>
 * <li>modalità diretta: tutti i repaint del layer vengono ridisegnati dall'inizio
 * applicando l'affine transform del layer</li>
 * </ul>
 * 
 * Durante l'esportazione del pannello viene sempre usata la modalità diretta.
 * </p>
 * <p>
 * La modalità back buffer è utile quando il disegno del layer richiede molto 
 * tempo ed il contenuto visibile nel layer non cambia spesso: salvando in memoria
 * l'immagine (cioe il back buffer) si riduce il tempo di attesa seguente alle
 * richieste di repainting.
 * </p>
 * <p>
 * Oltre alle due modalita di disegno la classe fornisce dei metodi per gli eventi
 * di interazione (click, selezione, tasti) che le sottoclassi possono ridefinire.
 * </p>
 */
public abstract class LayerGrafico 
{	

	/**
	 * In caso di utilizzo del mouse per spostare un oggetto grafico
	 * salviamo il punto di partenza del drag per poter al rilascio riprodurre
	 * correttamente lo spostamento dell oggetto
	 */
	private Point puntoInizialeBackBuffer = new Point(0, 0);

	/**
	 * In caso di utilizzo del mouse per spostare un oggetto grafico
	 * salviamo il punto di arrivo del drag (che e costantemente aggiornato durante
	 * lo spostamento) al fine di disegnare il back buffer traslato
	 */
	private Point puntoFinaleBackBuffer = new Point(0, 0);

	/**
	 * <p>Indica se il disegno e fatto prima su di un back buffer locale e
	 * successivamente scritto su schermo o se invece viene disegnato direttamente</p>
	 */
	private boolean usaImmagineBuffer = false;

	/**
	 * <p>Il delta di spostamento di un eventuale oggetto proveniente da una
	 * pressione di una freccia di spostamento della tastiera</p>
	 */
	protected static int DELTA_SPOSTAMENTO_ARROW = 10;

	/**
	 * <p>Il back buffer locale</p>
	 */
	private BufferedImage backBuffer = null;

	/**
	 * <p>Riferimento al pannello grafico</p>
	 */
	public PannelloGrafico pannelloGrafico = null;

	/**
	 * <p>L'affine transform dei disegni</p>
	 */
	private AffineTransform affineTransform = new AffineTransform();

	/**
	 * <p>Eventuale clip sullo schermo</p>
	 */
	private Shape clip = null;

	/**
	 * <p>Scala minima del grafico</p>
	 */
	private Point2D.Double SCALA_MINIMA = new Point2D.Double(0.01, 0.01);

	/**
	 * <p>Scala massima del grafico</p>
	 */
	private Point2D.Double SCALA_MASSIMA = new Point2D.Double(20, 20);

	/**
	 * <p>La traslazione minima</p>
	 */
	private Point2D.Double TRASLAZIONE_MINIMA = new Point2D.Double(Double.NEGATIVE_INFINITY,
		Double.NEGATIVE_INFINITY);

	/**
	 * <p>La traslazione massima</p>
	 */
	private Point2D.Double TRASLAZIONE_MASSIMA = new Point2D.Double(Double.POSITIVE_INFINITY,
		Double.POSITIVE_INFINITY);

	/**
	 * <p>Indica se è possibile editare il disegno</p>
	 */
	private boolean isEditabile = true;

	/**
	 * <p>Indica se è possibile traslare il disegno</p>
	 */
	private boolean isTraslabile = true;

	/**
	 * <p>Indica se è possibile ruotare il disegno</p>
	 */
	private boolean isRotabile = true;

	/**
	 * <p>Indica se è possibile ingrandire o rimpicciolire il disegno</p>
	 */
	private boolean isZoomabile = true;

	/**
	 * <p>Indica se il back buffer del layer è semitrasparente o no</p>
	 */
	private boolean isTranslucent = false;

	/**
	 * <p>La posizione sullo schermo del cursore</p>
	 */
	private Point2D.Double posizioneHover = null;

	/**
	 * <p>Collezioni di oggetti grafici sotto il cursore dell'ultimo passaggio di hover</p>
	 */
	private Collection<OggettoGrafico> oggettiHover = new HashSet<OggettoGrafico>();

	/**
	 * <p>Indica se è in corso il disegno sul back buffer</p>
	 */
	private boolean disegnoSuBackBuffer;

	/**
	 * <p>Collezioni di oggetti selezionati</p>
	 */
	private Collection<OggettoGrafico> oggettiSelezionati = new HashSet<OggettoGrafico>();

	/**
	 * <p>Se il back buffer è stato invalidato e va ridisegnato</p>
	 */
	private boolean isInvalidato = true;

	/**
	 * <p>Se il layer è visibile</p>
	 */
	private boolean isVisibile = true;

	/**
	 * <p>Costruttore</p>
	 * @param pannelloGrafico
	 */
	public LayerGrafico(final PannelloGrafico pannelloGrafico)
	{
		this.pannelloGrafico = pannelloGrafico;
	}

	/**
	 * <p>Indica se il layer è stampabile</p>
	 * @return true se è stampabile
	 */
	public abstract boolean isPrintable();

	/**
	 * <p>Disegna il layer grafico</p>
	 */
	public abstract void disegna(final Graphics2D g2d);

	/**
	 * <p>Chiude il layer eliminando tutte le risorse utilizzate</p>
	 */
	public abstract void close();

	/**
	 * <p>Se uno degli oggetti grafici contenuti nel layer e indicato come modificato</p>
	 */
	public abstract boolean isOggettiGraficiModificati();

	/**
	 * <p>Indica se il layer è visibile o nascosto</p> 
	 * @return true se il layer è visibile
	 */
	public boolean isVisibile()
	{
		return this.isVisibile;
	}

	/**
	 * <p>Setta la visibilità del layer</p>
	 * @param isVisibile
	 */
	public void setVisibile(final boolean isVisibile)
	{
		this.isVisibile = isVisibile;
	}

	/**
	 * <p>Forza il repaint del grafico:
	 * <ol>
	 * <li>se usaBackBuffer e vero il disegno viene fatto su di un back buffer locale
	 * <ol>
	 * <li>se il back buffer e vuoto o obsoleto si rieseguono i disegni</li>
	 * <li>il back buffer viene disegnato sul pannello</li>
	 * </ol>
	 * </li>
	 * <li>se usaBackBuffer e falso allora viene fatto un disegno diretto
	 * dopo aver settato la affine transform dei disegni</li>
	 * </ol>
	 * </p>
	 */
	protected final void disegnaLayer(final Graphics2D g2d)
	{	
		// A hidden layer draws nothing, in either mode.
		if (!this.isVisibile)
			return;

		// salvo lo stato
		final Color c = g2d.getColor();
		final Stroke s = g2d.getStroke();
		// prendo un backup della trasformazione in modo da al ritorno resettare nuovamente il tutto
		final AffineTransform at = g2d.getTransform();

		// Export always uses direct drawing, so the output is made from the objects and not copied
		// from the cached image. The back buffer path is used only when it is enabled and no
		// export is running.
		if (this.usaImmagineBuffer && !this.pannelloGrafico.isExporting())
		{
			// This must run before the drag points and backBuffer are read. It rebuilds the image
			// when it has been invalidated or does not exist yet, and it also resets the drag
			// points.
			this.resettaBackBufferSeNecessario();

			// The back buffer is three times the panel size in each direction, and
			// ridisegnaBackBuffer draws its content shifted by (width, height). Translating back
			// by (-width, -height) puts the middle third of the image on screen. For example, with
			// an 800x600 panel the buffer is 2400x1800, the content origin sits at (800, 600), and
			// this translation maps it to (0, 0).
			g2d.translate(-pannelloGrafico.getWidth(), -pannelloGrafico.getHeight());

			// This moves the whole cached image by the drag offset, end point minus start point,
			// without redrawing. The points are only read after line 250: the first redraw calls
			// invalidaBackBuffer, which sets both points to (0, 0), so the offset is zero when no
			// drag is in progress.
			if (isTraslabile)
				g2d.translate(puntoFinaleBackBuffer.getX() - puntoInizialeBackBuffer.getX(),
					puntoFinaleBackBuffer.getY() - puntoInizialeBackBuffer.getY());
			g2d.drawImage(backBuffer, 0, 0, null);
		}
		else
		{
			// In direct mode the layer transform is composed onto the current one on every
			// repaint, so the whole content is redrawn each time.
			g2d.transform(this.affineTransform);
			this.disegna(g2d);
		}

		// resetto lo stato
		g2d.setTransform(at);
		g2d.setStroke(s);
		g2d.setColor(c);
	}

	/**
	 * <p>Restitusce la traslazione in uso sul drag attualmente settata; se
	 * nessuna operazione di tale natura risulta in corso il valore x e y del
	 * punto e zero</p>
	 * @return la tralsazione in uso sul drag
	 */
	public Point2D.Double getTraslazioneDrag()
	{
		// This is (0, 0) after any invalidation, because invalidaBackBuffer puts both points on
		// the origin. During a drag it is the end point minus the start point, in panel pixels.
		return new Point2D.Double(puntoFinaleBackBuffer.getX() - puntoInizialeBackBuffer.getX(),
			puntoFinaleBackBuffer.getY() - puntoInizialeBackBuffer.getY());
	}

	/**
	 * <p>Disegna gli oggetti del layer sotto il cursore o selezionati</p>
	 */
	protected final void disegnaLayerHover(final Graphics2D g2d)
	{
		if (!this.isVisibile)
			return;

		// prendo un backup dei settaggi in modo da al ritorno resettare nuovamente il tutto
		final Color c = g2d.getColor();
		final Stroke s = g2d.getStroke();

		// prendo un backup della trasformazione in modo da al ritorno resettare nuovamente il tutto
		final AffineTransform at = g2d.getTransform();

		// applico la affine transform del layer
		g2d.transform(this.getTransform());

		// disegna eventuali oggetti sotto il cursore e o selezionati
		this.disegnaOggettiHoverOSelezionati(g2d);

		// resetto i setaggi al valore originale in modo che non interferisca un layer
		// sopra a quelli inferiori
		g2d.setTransform(at);
		g2d.setStroke(s);
		g2d.setColor(c);
	}

	public final Dimension getDimensioniPannello()
	{
		final Dimension dim = new Dimension();

		// se voglio disegnare su di un back buffer i limti da usare sono evidentemente
		// misura tre volte piu grande della dimensione del chasis del pannello
		dim.width = this.isDisegnoSuBackBuffer() ? 3 * this.pannelloGrafico.getWidth() : this.pannelloGrafico
			.getWidth();
		dim.height = this.isDisegnoSuBackBuffer() ? 3 * this.pannelloGrafico.getHeight() : this.pannelloGrafico
			.getHeight();

		return dim;
	}

	public final Dimension getLocationPannello()
	{
		final Dimension dim = new Dimension();

		// se voglio disegnare su di un back buffer i limti da usare sono evidentemente
		// misura tre volte piu grande della dimensione del chasis del pannello
		dim.width = this.isDisegnoSuBackBuffer() ? 3 * this.pannelloGrafico.getWidth() : this.pannelloGrafico
			.getWidth();
		dim.height = this.isDisegnoSuBackBuffer() ? 3 * this.pannelloGrafico.getHeight() : this.pannelloGrafico
			.getHeight();

		return dim;
	}

	/**
	 * <p>Disabilita editing, zoom, traslazione e rotazione del layer</p>
	 */
	public void disabilita()
	{
		this.setEditabile(false);
		this.setZoomabile(false);
		this.setTraslabile(false);
		this.setRotabile(false);
	}

	/**
	 * <p>Utilizzo: se uso il puntoInizialeBackBuffer e il puntoFinaleBackBuffer
	 * settati in modo da riprodurre l immagine gia creata nel back buffer spostato
	 * alla giusta posizione (ad esempio spostamento di un oggetto da parte del mouse)
	 * è necessario ricordarsi di resettare poi il BackBuffer portando
	 * il punto iniziale e finale sulla stessa posizione in modo da
	 * tornare in uno stato buono</p>
	 * @param point
	 */
	protected void setPuntoInizialeBackBuffer(final java.awt.Point point)
	{
		this.puntoInizialeBackBuffer = new java.awt.Point(point.x, point.y);
		if (!this.usaImmagineBuffer)
			return;
	}

	/**
	 * <p>Setta il punto finale usato per traslare il back buffer</p>
	 * @param point
	 */
	protected void setPuntoFinaleBackBuffer(final java.awt.Point point)
	{
		this.puntoFinaleBackBuffer = new java.awt.Point(point.x, point.y);
		if (!this.usaImmagineBuffer)
			return;
	}

	/**
	 * <p>Se abilitato il layer verra disegnato su di un back buffer semi
	 * trasparente; il flag viene letto solo alla creazione del back buffer</p>
	 * @param translucent
	 */
	public void setTranslucent(final boolean translucent)
	{
		this.isTranslucent = translucent;
	}

	/**
	 * <p>Se il layer è editabile disegna gli oggetti sotto il cursore
	 * e quelli selezionati</p>
	 * @param g2d
	 */
	public void disegnaOggettiHoverOSelezionati(final Graphics2D g2d)
	{
		// Non-editable layers show neither hover nor selection.
		if (!this.isEditabile())
			return;
		
		// lo stato del mouse viene letto dal pannello grafico
		final boolean mousePressed = this.pannelloGrafico.isMousePressed();

		// disegna gli oggetti sotto il cursore
		for (OggettoGrafico og : this.getOggettiHover())
		{
			// Composing an identity transform leaves g2d unchanged, so each object is drawn in the
			// layer coordinates set by disegnaLayerHover.
			g2d.transform(new AffineTransform());
			// Hover objects are drawn as pressed while the mouse button is down and as highlighted
			// otherwise. Selected objects are drawn afterwards, so the selected look ends up on
			// top when an object is in both sets.
			og.disegna(g2d, mousePressed ? Defaults.TipoRappresentazione.PREMUTO : Defaults.TipoRappresentazione.EVIDENZIATO);
		}

		for (OggettoGrafico og : this.getOggettiSelezionati())
		{
			g2d.transform(new AffineTransform());
			og.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO);
		}
	}

	/**
	 * <p>restituisce la copia dell'affine transform corrente</p>
	 * @return un oggetto affine transform
	 */
	public AffineTransform getTransform()
	{
		// A copy is returned, so callers cannot change the layer transform through the result.
		return new AffineTransform(this.affineTransform);
	}

	/**
	 * <p>Setta un nuovo affine transform</p>
	 * @param at
	 */
	public final void setAffineTransform(final AffineTransform at)
	{
		// A null argument becomes the identity. The given object is stored as it is, not copied,
		// so later calls like ruota and trasla mutate the caller's instance.
		this.affineTransform = at == null ? new AffineTransform() : at;
	}

	/**
	 * <p>Restituisce la clip impostata sul pannello</p>
	 * @return la clip o null
	 */
	public final Shape getClip()
	{
		return this.clip;
	}

	/**
	 * <p>Imposta una clip sul pannello</p>
	 * <p>Se non si desidera una clip si passi come argomento un valore null</p>
	 * @param clip
	 */
	public final void setClip(final Shape clip)
	{
		this.clip = clip;
	}

	/**
	 * <p>Se il disegno del layer viene fatto prima su di un back buffer
	 * locale e successivamente copiato su schermo o se invece viene disegnato
	 * direttamente</p>
	 * @param usaBackBuffer
	 */
	public void setUsaBackBuffer(final boolean usaBackBuffer)
	{
		this.usaImmagineBuffer = usaBackBuffer;
	}

	/**
	 * <p>Aggiunge all affine transform dei disegni sul pannello l'angolo richiesto
	 * @param d
	 */
	public void ruota(final double d)
	{
		if (!this.isRotabile)
			return;
		
		// The rotation is about the origin of the layer's current coordinates and adds to any
		// existing rotation.
		this.affineTransform.rotate(d);
	}

	/**
	 * <p>Ruota l'attuale oggetto portandolo all'angolo desiderato; se
	 * si chiama getAngolo() poco dopo si ottiene il valore passato come
	 * argomento a meno dell approssimazione del calcolatore</p>
	 * @param d
	 */
	public void setAngolo(double d)
	{
		if (!this.isRotabile)
			return;
		
		// The rotation is relative, by the difference from the current angle. For example, going
		// from 0.5 to 1.2 rad rotates by 0.7.
		this.affineTransform.rotate(d - this.getAngolo());
	}

	/**
	 * <p>Ritorna l'angolo dell'affine transform del layer grafico</p>
	 */
	public double getAngolo()
	{
		// l'angolo dell'attuale affine transform è estratto dai valori m10 e m11
		return Math.atan2(this.affineTransform.getShearY(), this.affineTransform.getScaleY());
	}

	/**
	 * <p>Se il disegno del layer viene fatto prima su di un back buffer
	 * locale e successivamente copiato su schermo</p>
	 * @return se utilizzo un back buffer
	 */
	public boolean isUsaBackBuffer()
	{
		return this.usaImmagineBuffer;
	}

	/**
	 * <p>Se un parametro qualsiasi del BackBuffer cambia e necessario richiamare
	 * il metodo ridisegna che ridisegna il back buffer
	 * 
	 * </p>
	 */
	protected void ridisegnaBackBuffer()
	{
		// This resets the drag points to (0, 0) before redrawing. If creaBackBuffer then returns
		// null because there is no GraphicsConfiguration yet, isInvalidato stays true and the next
		// paint tries again.
		this.invalidaBackBuffer(false);

		final Graphics2D b2d = this.creaBackBuffer();
		if (b2d == null)
			return;

		// Starting from identity makes the content depend only on the panel offset and the layer
		// transform, not on the Graphics defaults.
		b2d.setTransform(new AffineTransform());

		// mi sposto d esattamente la larghezza e l'altezza del pannello
		b2d.translate(this.pannelloGrafico.getWidth(), this.pannelloGrafico.getHeight());

		// e applico anche la affine transform gia esistente del layer
		b2d.transform(this.affineTransform);

		// segnalo che disegno sul back buffer in modo che getLocationPannello()
		// e getDimensioniPannello() restituiscano le dimensioni del back buffer
		this.disegnoSuBackBuffer = true;

		// disegna l'intero contenuto di tale layer sul back buffer
		disegna(b2d);

		// dico che ho smesso di disegnare sul back buffer
		this.disegnoSuBackBuffer = false;

		// rilascio le risorse del contesto grafico
		b2d.dispose();
	}

	/**
	 * <p>Indica se si sta disegnando sul back buffer o direttamente
	 * su di un graphics dell'ambiente Java</p>
	 * @return se sto disegnando sul back buffer
	 */
	public boolean isDisegnoSuBackBuffer()
	{
		return this.disegnoSuBackBuffer;
	}

	/**
	 * <p>Invalida il backbuffer</p>
	 */
	public void invalidaBackBuffer()
	{
		this.invalidaBackBuffer(false);
	}

	/**
	 * <p>invalida il backbuffer azzerando le location e i valori relativi di 
	 * drag</p>
	 */
	public void invalidaBackBuffer(boolean hardReset)
	{
		this.isInvalidato = true;
		
		// With hardReset the image is dropped, so the next creation uses the current panel size,
		// for example after a resize. Without it the old image is reused at the size it was
		// created with.
		if (hardReset)
			this.backBuffer = null;
		
		// Both points set to the same place mean no pending drag offset.
		this.puntoInizialeBackBuffer = new java.awt.Point(0, 0);
		this.puntoFinaleBackBuffer = new java.awt.Point(0, 0);
	}

	/**
	 * <p>Fa la traslazione</p>
	 * @param deltaX
	 * @param deltaY
	 */
	protected void trasla(final double deltaX, final double deltaY)
	{
		if (!this.isTraslabile)
			return;

		// traslo l'affine transform e poi la limito tra traslazione minima e massima
		this.affineTransform.translate(deltaX, deltaY);

		// The limits are compared against the resulting screen-space offset. The infinite defaults
		// never clamp.
		if (this.affineTransform.getTranslateX() > this.TRASLAZIONE_MASSIMA.x)
			this.setOffset(this.TRASLAZIONE_MASSIMA.x, this.affineTransform.getTranslateY());
		if (this.affineTransform.getTranslateX() < this.TRASLAZIONE_MINIMA.x)
			this.setOffset(this.TRASLAZIONE_MINIMA.x, this.affineTransform.getTranslateY());
		if (this.affineTransform.getTranslateY() > this.TRASLAZIONE_MASSIMA.y)
			this.setOffset(this.affineTransform.getTranslateX(), this.TRASLAZIONE_MASSIMA.y);

		if (this.affineTransform.getTranslateY() < this.TRASLAZIONE_MINIMA.y)
			this.setOffset(this.affineTransform.getTranslateX(), this.TRASLAZIONE_MINIMA.y);
	}

	/**
	 * <p>Imposta l'offset del layer mantenendo scala e rotazione</p>
	 * @param offsetX
	 * @param offsetY
	 */
	public void setOffset(final double offsetX, final double offsetY)
	{
		if (!this.isTraslabile)
			return;

		// Only the translation is replaced. The scale and rotation terms are copied unchanged.
		final double m00 = this.affineTransform.getScaleX();
		final double m10 = this.affineTransform.getShearY();
		final double m01 = this.affineTransform.getShearX();
		final double m11 = this.affineTransform.getScaleY();
		this.affineTransform = new AffineTransform(m00, m10, m01, m11, offsetX, offsetY);
	}

	/**
	 * <p>Setta la stessa scala sull'asse x e sull'asse y</p>
	 * @param scala
	 */
	protected void setScala(final double scala)
	{	
		if (!this.isZoomabile)
			return;

		// When zooming is disabled both overloads return early, so the check is repeated here.
		this.setScala(scala, scala);
	}

	/**
	 * <p>Restiusce la scala sull'asse X</p>
	 * @return la scala sull'asse X
	 */
	public double getScalaX()
	{
		return this.affineTransform.getScaleX();
	}

	/**
	 * <p>Restiusce la scala sull'asse Y</p>
	 * @return la scala sull'asse y
	 */
	public double getScalaY()
	{
		return this.affineTransform.getScaleY();
	}

	/**
	 * <p>Setta la scala sull'asse x e l'asse Y</p>
	 * @param scalaX
	 * @param scalaY
	 */
	public void setScala(final double scalaX, final double scalaY)
	{
		if (!this.isZoomabile)
			return;

		// i parametri m10 e m01 e la traslazione restano invariati
		final double m00 = this.affineTransform.getScaleX();
		final double m10 = this.affineTransform.getShearY();
		final double m01 = this.affineTransform.getShearX();
		final double m11 = this.affineTransform.getScaleY();
		final double m02 = this.affineTransform.getTranslateX();
		final double m12 = this.affineTransform.getTranslateY();

		// Only the diagonal terms are replaced, and the shear terms and translation are kept. When
		// a rotation is present the diagonal also holds cos terms, so the result is not the same
		// rotation at a new scale.
		this.affineTransform = new AffineTransform(scalaX, m10, m01, scalaY, m02, m12);
	}

	/**
	 * <p>Imposta l'offset dell'immagine sull'asse X (a partire dal lato sinistro)
	 * da cui parte il primo punto rispetto al lato sinistro del pannello
	 * @param offset
	 */
	public void setOffsetX(final double offset)
	{
		if (!this.isTraslabile)
			return;

		// gli altri parametri della affine transform restano invariati
		final double m00 = this.affineTransform.getScaleX();
		final double m10 = this.affineTransform.getShearY();
		final double m01 = this.affineTransform.getShearX();
		final double m11 = this.affineTransform.getScaleY();
		final double m02 = this.affineTransform.getTranslateX();
		final double m12 = this.affineTransform.getTranslateY();

		this.affineTransform = new AffineTransform(m00, m10, m01, m11, offset, m12);
	}

	/**
	 * <p>Imposta l'offset dell'immagine sull'asse Y
	 * @param offset
	 */
	public void setOffsetY(final double offset)
	{
		if (!this.isTraslabile)
			return;

		// gli altri parametri della affine transform restano invariati
		final double m00 = this.affineTransform.getScaleX();
		final double m10 = this.affineTransform.getShearY();
		final double m01 = this.affineTransform.getShearX();
		final double m11 = this.affineTransform.getScaleY();
		final double m02 = this.affineTransform.getTranslateX();
		final double m12 = this.affineTransform.getTranslateY();

		this.affineTransform = new AffineTransform(m00, m10, m01, m11, m02, offset);
	}

	/**
	 * <p>Restiusce l'offset sull'asse x</p>
	 * @return l'offset sull'asse x
	 */
	public double getOffsetX()
	{
		return this.affineTransform.getTranslateX();
	}

	/**
	 * <p>Restituisce l'offset sull asse y</p>
	 * @return l'offset sull'asse y
	 */
	public double getOffsetY()
	{
		return this.affineTransform.getTranslateY();
	}

	/**
	 * <p>Trasforma il punto con l'affine transform di questo layer</p>
	 * @param p
	 * @return il punto trasformato
	 */
	public Point2D.Double trasformaPunto(final java.awt.geom.Point2D.Double p)
	{
		final Point2D.Double p2 = new Point2D.Double(p.x, p.y);
		// Passing null makes AffineTransform allocate the result, so the argument is left
		// untouched.
		final Point2D temp = this.affineTransform.transform(p2, null);

		return new Point2D.Double(temp.getX(), temp.getY());
	}

	/**
	 * <p>Trasforma il punto con l'affine transform di questo layer</p>
	 * @param p il punto da trasformare
	 * @return un oggetto Double Point
	 */
	public Point2D.Double trasformaPunto(final Point p)
	{
		final Point2D.Double p2 = new Point2D.Double(p.x, p.y);
		final Point2D temp = this.affineTransform.transform(p2, null);

		return new Point2D.Double(temp.getX(), temp.getY());
	}

	/**
	 * <p>Antitrasforma il punto con l'affine transform di questo layer</p>
	 * @param p il punto da antitrasformare
	 * @return un oggetto Double Point con la coordinate del punto passato
	 * come argomento riproiettate in base alle impostazioni dell'affine transform
	 * corrente, o null se la trasformazione non è invertibile
	 */
	public Point2D.Double antitrasformaPunto(final java.awt.geom.Point2D.Double p)
	{
		Point2D temp;
		try
		{
			// The result maps screen coordinates back into layer coordinates. A singular
			// transform, for example one with scale 0, gives null instead of an exception.
			temp = this.affineTransform.inverseTransform(p, null);
		}
		catch (final NoninvertibleTransformException ex)
		{
			return null;
		}
		return new Point2D.Double(temp.getX(), temp.getY());
	}

	/**
	 * <p>Crea un nuovo back buffer</p> 
	 */
	private Graphics2D creaBackBuffer()
	{
		final GraphicsConfiguration gc = this.pannelloGrafico.getGraphicsConfiguration();		
		
		if (gc == null)
			return null;
		
		final Graphics2D b2d;
		if (this.usaImmagineBuffer)
		{
			// An existing image is reused at its original size, even if usaImmagineBuffer has
			// changed since it was created. It is cleared to fully transparent first.
			if (backBuffer != null)
			{
				backBuffer.flush();
				b2d = (Graphics2D)backBuffer.getGraphics();
				
				final Color c = b2d.getBackground();
				// clearRect fills with the background colour, so the background is temporarily set
				// to transparent black and then restored.
				b2d.setBackground(new Color(0,0,0,0));
				b2d.clearRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
				b2d.setBackground(c);
				
			}
			else
			{
				// The image is three panel sizes in each direction, so a drag can shift it by up
				// to one panel width or height and still show drawn content. BITMASK pixels are
				// either fully opaque or fully transparent. TRANSLUCENT keeps partial alpha.
				backBuffer = gc.createCompatibleImage(
					this.pannelloGrafico.getWidth() * 3,
					this.pannelloGrafico.getHeight() * 3,
					this.isTranslucent? 
					Transparency.TRANSLUCENT : Transparency.BITMASK);
				b2d = (Graphics2D)backBuffer.getGraphics();
			}
		}
		else
		{
			if (backBuffer != null)
			{
				backBuffer.flush();
				b2d = (Graphics2D)backBuffer.getGraphics();
				
				final Color c = b2d.getBackground();
				b2d.setBackground(new Color(0,0,0,0));
				b2d.clearRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
				b2d.setBackground(c);
				
			}
			else
			{
				// Without the back buffer mode the image matches the panel size.
				backBuffer = gc.createCompatibleImage(
					this.pannelloGrafico.getWidth(),
					this.pannelloGrafico.getHeight(),
					this.isTranslucent? 
					Transparency.TRANSLUCENT : Transparency.BITMASK);
				b2d = (Graphics2D)backBuffer.getGraphics();
			}
		}

		// Antialiasing is set on every new Graphics, because a Graphics from getGraphics does not
		// keep hints from earlier ones.
		b2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		// flaggo il buffer come creato
		this.isInvalidato = false;

		return b2d;
	}

	/**
	 * <p>Setta la scala minima del layer</p>
	 * @param scala
	 */
	public void setScalaMinima(final Point2D.Double scala)
	{
		this.SCALA_MINIMA = scala;
	}

	/**
	 * <p>Setta la scala massima del layer</p>
	 * @param scala
	 */
	public void setScalaMassima(final Point2D.Double scala)
	{
		this.SCALA_MASSIMA = scala;
	}

	/**
	 * <p>Restituisce la scala minima del layer</p>
	 * @return la scala minima
	 */
	public Point2D.Double getScalaMinima()
	{
		return this.SCALA_MINIMA;
	}

	/**
	 * <p>Restitusce la scala massima del layer</p>
	 * @return la scala massima
	 */
	public Point2D.Double getScalaMassima()
	{
		return this.SCALA_MASSIMA;
	}

	/**
	 * <p>Reimposta il backBuffer se necessario:
	 * <ul>
	 * <li>se il backbuffer e stato invalidato (ad esempio a causa di uno zoom)</li>
	 * <li>se il backbuffer non e presente in memoria</li>
	 * </ul>
	 * </p>
	 */
	void resettaBackBufferSeNecessario()
	{
		// se ho l'obbligo di ridisegnare il back buffer lo rieseguo richiamando disegna
		// in modo da avere un back buffer come si deve
		if (this.isInvalidato || this.backBuffer == null)
			this.ridisegnaBackBuffer();
	}

	/**
	 * <p>Se il layer e modificabile dall'utente. Questo puo risultare utile
	 * se si desidera proteggere un layer dalle modifiche dell'utente o
	 * viceversa abilitarle di nuovo</p>
	 * @param isEditabile
	 */
	public final void setEditabile(final boolean isEditabile)
	{
		this.isEditabile = isEditabile;
	}

	/**
	 * <p>Indica se il layer e traslabile</p>
	 * @param isTraslabile
	 */
	public final void setTraslabile(final boolean isTraslabile)
	{
		this.isTraslabile = isTraslabile;
	}

	/**
	 * <p>Indica se il layer e rotabile</p>
	 * @param isRotabile
	 */
	public final void setRotabile(final boolean isRotabile)
	{
		this.isRotabile = isRotabile;
	}

	/**
	 * <p>Indica se il layer e zoomabile</p>
	 * @param isZoomabile
	 */
	public final void setZoomabile(final boolean isZoomabile)
	{
		this.isZoomabile = isZoomabile;
	}

	/**
	 * <p>Se è settato a true il layer e editabile</p>
	 * @return true se il layer e editabile
	 */
	public boolean isEditabile()
	{
		return this.isEditabile;
	}

	/**
	 * <p>Se è settato a true il layer e traslabile</p>
	 * @return true se il layer può essere traslato
	 */
	public boolean isTraslabile()
	{
		return this.isTraslabile;
	}

	/**
	 * <p>Se è settato a true il layer e rotabile</p>
	 * @return true se il layer può essere ruotato
	 */
	public boolean isRotabile()
	{
		return this.isRotabile;
	}

	/**
	 * <p>Se è settato a true il layer e zoomabile</p>
	 * @return true se il layer può essere ingrandito o rimpicciolito
	 */
	public boolean isZoomabile()
	{
		return this.isZoomabile;
	}

	/**
	 * <p>Effettua lo zoom sul punto in base agli scatti della rotellina</p>
	 * @param notches
	 */
	public void zoomSuPunto(int notches, Point p)
	{
		// Each wheel step scales by (1 - 0.1/notches). For example, notches = 1 gives 0.9, notches
		// = -1 gives 1.1, and notches = 2 gives 0.95.
		if (notches == 0)
			return;
		final double nuovaScalaX = getScalaX() * (1 - 0.1 / notches);
		final double nuovaScalaY = getScalaY() * (1 - 0.1 / notches);

		zoomSuPunto(p, nuovaScalaX, nuovaScalaY);
	}

	/**
	 * <p>Setta i limiti di traslazione massima in X e in Y; per nessun limite
	 * specificare Double.POSITIVE_INFINITY</p>
	 * @param traslazioneMassima
	 */
	public void setTraslazioneMassima(
		final Point2D.Double traslazioneMassima)
	{
		// The values are copied into the existing point, so a point obtained earlier from
		// getTraslazioneMassima sees the new limits. The argument itself is not kept.
		this.TRASLAZIONE_MASSIMA.x = traslazioneMassima.x;
		this.TRASLAZIONE_MASSIMA.y = traslazioneMassima.y;
	}
	
	/**
	 * <p>Setta i limiti di traslazione minima in X e in Y; per nessun limite
	 * specificare Double.NEGATIVE_INFINITY</p>
	 * @param traslazioneMinima
	 */
	public void setTraslazioneMinima(
		final Point2D.Double traslazioneMinima)
	{
		// The same applies here: the values are copied into the existing point instead of storing
		// the argument.
		this.TRASLAZIONE_MINIMA.x = traslazioneMinima.x;
		this.TRASLAZIONE_MINIMA.y = traslazioneMinima.y;
	}
	
	/**
	 * <p>Restituisce i limiti di traslazione massima in X e in Y; un valore
	 * pari a Double.POSITIVE_INFINITY indica nessun limite di traslazione
	 * in X / Y.
	 * @return il punto TRASLAZIONE_MASSIMA
	 */
	public Point2D.Double getTraslazioneMassima()
	{
		// The internal point is returned, so changing it changes the limits used by trasla.
		return this.TRASLAZIONE_MASSIMA;
	}
	
	/**
	 * <p>Restituisce i limiti di traslazione minima in X e in Y; un valore
	 * pari a Double.NEGATIVE_INFINITY indica nessun limite di traslazione
	 * in X / Y.
	 * @return il punto TRASLAZIONE_MINIMA
	 */
	public Point2D.Double getTraslazioneMinima()
	{
		return this.TRASLAZIONE_MINIMA;
	}

	/**
	 * <p>Effettua lo zoom su di un determinato punto</p>
	 * @param p
	 * @param scalaX
	 * @param scalaY
	 */
	public void zoomSuPunto(Point p, double scalaX, double scalaY)
	{
		// The layer point under p is taken before and after the scale change, and the layer is
		// moved by the difference in layer coordinates, so that point stays under the cursor. For
		// example, with scale going from 1 to 2 and p = (100, 0) at offset 0, the point goes from
		// 100 to 50, and translating by -50 in layer units moves the offset by -100.
		final Point2D.Double vecchio = this.antitrasformaPunto(
			new Point2D.Double(p.getX(), p.getY()));
		
		double nuovaScalaX = scalaX;
		double nuovaScalaY = scalaY;
		
		// The requested scale is clamped to SCALA_MINIMA and SCALA_MASSIMA before it is applied.
		this.setScala(
			getScalaXLimitata(nuovaScalaX), getScalaYLimitata(nuovaScalaY));
		
		final Point2D.Double nuovo = this.antitrasformaPunto(
			new Point2D.Double(p.getX(), p.getY()));
		
		// trasla takes layer units, which matches the difference of two antitransformed points.
		this.trasla(nuovo.getX() - vecchio.getX(), nuovo.getY() - vecchio.getY());
	}
	
	/**
	 * <p>Limita la scala in X tra la scala minima e quella massima
	 * @param s la scala da controllare
	 * @return la scala limitata
	 */
	private double getScalaXLimitata(final double s)
	{
		// The value is clamped into [minimum, maximum]. For example, with the defaults 0.01 and
		// 20, a value of 25 becomes 20 and 0.001 becomes 0.01.
		return Math.min(
			Math.max(s, this.getScalaMinima().x), this.getScalaMassima().x);
	}
	
	/**
	 * <p>Limita la scala in Y tra la scala minima e quella massima
	 * @param s la scala da controllare
	 * @return la scala limitata
	 */
	private double getScalaYLimitata(final double s)
	{
		return Math.min(
			Math.max(s, this.getScalaMinima().y), this.getScalaMassima().y);
	}
	
	/**
	 * <p>Imposta la posizione sullo schermo del cursore
	 * cosi che successivamente e possibile stabilire se il cursore si trova sopra
	 * un dato oggetto o no</p>
	 * @param posizioneMouse la posizione del cursore (usare null per indicare
	 * che il cursore del mouse e uscito dal pannello)
	 */
	public void setPosizioneHoverCursore(final Point posizioneMouse)
	{
		// A null value means the cursor left the panel. Otherwise the value is copied, so later
		// changes to the caller's Point have no effect.
		this.posizioneHover = (posizioneMouse == null) ? null :
			new Point2D.Double(posizioneMouse.x, posizioneMouse.y);
	}
	
	/**
	 * <p>Restitusce una copia dell'ultima posizione del cursore impostata
	 * con setPosizioneHoverCursore, o null</p>
	 */
	public Point2D.Double getPosizioneHoverCursore()
	{	
		if (this.posizioneHover == null)
			return null;
		
		return new Point2D.Double(
			this.posizioneHover.x, this.posizioneHover.y);
	}
	
	/**
	 * <p>Aggiunge gli oggetti grafici su cui si trova il puntatore del mouse</p>
	 * @param c gli oggetti su cui il cursore si pone sopra
	 */
	public void aggiungiOggettiHover(final Collection<OggettoGrafico> c)
	{
		this.oggettiHover.addAll(c);
	}

	/**
	 * <p>Sostituisce i precedenti oggetti hover con quelli presenti
	 * in c</p>
	 * @param c
	 */
	public void setOggettiHover(final Collection<OggettoGrafico> c)
	{
		// clearOggettiHover installs a new set, so a collection obtained earlier from
		// getOggettiHover keeps the old contents.
		this.clearOggettiHover();
		this.oggettiHover.addAll(c);
	}
	
	/**
	 * <p>Rimuove tutti gli elementi dalla la collezione dei hover
	 * sugli oggetti grafici</p>
	 */
	public void clearOggettiHover()
	{
		// This replaces the set instead of emptying it. References previously handed out remain
		// valid and unchanged.
		this.oggettiHover = new HashSet<OggettoGrafico>();
	}
	
	/**
	 * <p>Restituisce gli oggetti grafici del layer su cui si trova il
	 * cursore del mouse</p>
	 * @return gli oggetti su cui si trova il cursore del mouse
	 */
	public Collection<OggettoGrafico> getOggettiHover()
	{
		return this.oggettiHover;
	}
	
	/**
	 * <p>Aggiorna l'insieme di oggetti posti sotto il cursore del mouse</p>
	 */
	public abstract Collection<OggettoGrafico> updateOggettiHover();
	
	/**
	 * <p>Evento click sinistro del layer: se ritorna TRUE viene
	 * fermata la propagazione del click</p>
	 */
	public boolean clickSinistro(final MouseEvent evt)
	{	
		return false;
	}
	
	/**
	 * <p>Evento click destro del layer: se ritorna TRUE viene
	 * fermata la propagazione del click</p>
	 */
	public boolean clickDestro(final MouseEvent evt)
	{	
		return false;
	}
	
	/**
	 * <p>Evento doppio click del layer: se ritorna TRUE viene
	 * fermata la propagazione del click</p>
	 */
	public boolean doppioClick(final MouseEvent evt)
	{	
		return false;
	}
	
	/**
	 * <p>Elimina i riferimenti agli oggetti selezionati</p>
	 */
	public void clearOggettiSelezionati()
	{
		// As with hover, a new set is installed, and earlier references to the selection keep
		// their contents.
		this.oggettiSelezionati = new HashSet<OggettoGrafico>();
	}
	
	/**
	 * <p>Restituisce la collezione degli oggetti grafici selezionati
	 * del layer</p>
	 * @return la collezione degli oggetti selezionati
	 */
	public Collection<OggettoGrafico> getOggettiSelezionati()
	{
		// The live set is returned, so adding or removing through it changes the selection.
		return this.oggettiSelezionati;
	}
	
	/**
	 * <p>Aggiunge un oggetto selezionato</p>
	 * @param og un oggetto grafico del layer
	 */
	public void addOggettoSelezionato(final OggettoGrafico og)
	{
		// The selection is a HashSet, so adding an object that is already selected has no effect.
		this.oggettiSelezionati.add(og);
	}
	
	/**
	 * <p>Rimuove l'oggetto grafico selezionato</p>
	 * @param og l'oggeto grafico da rimuovere
	 */
	public void removeOggettoSelezionato(final OggettoGrafico og)
	{
		this.oggettiSelezionati.remove(og);
	}
	
	/**
	 * <p>Apre un nuovo gruppo SVG se si sta disegnando su di un SVGGraphics2D</p>
	 * @param g2d
	 */
	public void initSVGGroup(final Graphics2D g2d)
	{
		// With any Graphics2D other than SVGGraphics2D this is a no-op, so layers can call it
		// whether or not they are exporting.
		if (!(g2d instanceof SVGGraphics2D))
			return;
		
		final SVGGraphics2D svgGenerator = (SVGGraphics2D)g2d;
		svgGenerator.initGroup();
	}
	
	/**
	 * <p>Apre un nuovo gruppo SVG con il commento specificato se si sta
	 * disegnando su di un SVGGraphics2D</p>
	 * @param g2d
	 */
	public void initSVGGroup(final Graphics2D g2d, final String commento)
	{
		if (!(g2d instanceof SVGGraphics2D))
			return;
		
		final SVGGraphics2D svgGenerator = (SVGGraphics2D)g2d;
		svgGenerator.initGroup(commento);
	}
	
	/**
	 * <p>Chiude un gruppo SVG se si sta disegnando su di un SVGGraphics2D</p>
	 * @param g2d
	 */
	public void endSVGGroup(final Graphics2D g2d)
	{
		if (!(g2d instanceof SVGGraphics2D))
			return;
		
		final SVGGraphics2D svgGenerator = (SVGGraphics2D)g2d;
		svgGenerator.endGroup();
	}
	
	/**
	 * <p>Routine richiamata quando viene mosso il mouse</p>
	 */
	public void mouseMovedEvent()
	{
	}
	
	/**
	 * <p>Metodo per la selezione degli oggetti in un'area rettangolare</p>
	 * @return gli oggetti selezionati
	 */
	public Collection<OggettoGrafico> selezionaArea(
		final Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente)
	{
		return new HashSet<OggettoGrafico>();
	}
	
	/**
	 * <p>Elimina gli oggetti selezionati ritornando gli oggetti
	 * eliminati</p>
	 */
	public Collection<OggettoGrafico> deleteKeyPress()
	{
		return new HashSet<OggettoGrafico>();
	}
	
	/**
	 * <p>Evento di pressione del tasto ESC</p>
	 */
	public void escapeKeyPress()
	{
	}
	
	/**
	 * <p>Operazione da effettuare se si richiede di selezionare tutti gli oggetti
	 * contenuti nel layer grafico</p>
	 * @return gli oggetti selezionati
	 */
	public Collection<OggettoGrafico> selezionaTutto()
	{
		return new HashSet<OggettoGrafico>();
	}
	
	/**
	 * <p>Operazione da effettuare su di un evento di ridimensionamento</p>
	 */
	public void resizedEvent() 
	{
	}
	
	/**
	 * <p>Trasla in giu gli oggetti selezionati su pressione della freccia</p>
	 */
	public void traslaOggettiInGiu()
	{
		for (OggettoGrafico og : this.oggettiSelezionati)
		{	
			// The object's offset is mapped back through its own transform to get a drag start
			// point. The end point is DELTA_SPOSTAMENTO_ARROW (10) units below it, and both are
			// truncated to int for drag.
			final Point2D.Double pStart = og.antitrasformaPunto(new Point2D.Double(
				og.getOffsetX(), og.getOffsetY()));
			
			final Point2D.Double pEnd = new Point2D.Double(
				pStart.x, pStart.y + DELTA_SPOSTAMENTO_ARROW);
			
			og.drag(new Point((int)pStart.x, (int)pStart.y), new Point((int)pEnd.x, (int)pEnd.y));
		}	
		// The objects have moved, so the cached image is stale and is marked for redrawing on the
		// next paint.
		this.invalidaBackBuffer(false);
	}
	
	/**
	 * <p>Trasla in su gli oggetti selezionati su pressione della freccia</p>
	 */
	public void traslaOggettiInSu()
	{
		for (OggettoGrafico og : this.oggettiSelezionati)
		{	
			final Point2D.Double pStart = og.antitrasformaPunto(new Point2D.Double(
				og.getOffsetX(), og.getOffsetY()));
			
			final Point2D.Double pEnd = new Point2D.Double(
				pStart.x, pStart.y - DELTA_SPOSTAMENTO_ARROW);
			
			og.drag(new Point((int)pStart.x, (int)pStart.y), new Point((int)pEnd.x, (int)pEnd.y));
		}	
		// The cached image is marked as stale after the move, so the next paint redraws it.
		this.invalidaBackBuffer(false);
	}
	
	/**
	 * <p>Trasla a SX gli oggetti selezionati su pressione della freccia</p>
	 */
	public void traslaOggettiASinistra()
	{
		for (OggettoGrafico og : this.oggettiSelezionati)
		{	
			final Point2D.Double pStart = og.antitrasformaPunto(new Point2D.Double(
				og.getOffsetX(), og.getOffsetY()));
			
			final Point2D.Double pEnd = new Point2D.Double(
				pStart.x - DELTA_SPOSTAMENTO_ARROW, pStart.y);
			
			og.drag(new Point((int)pStart.x, (int)pStart.y), new Point((int)pEnd.x, (int)pEnd.y));
		}	
		// The cached image is marked for redrawing after the objects move.
		this.invalidaBackBuffer(false);
	}
	
	/**
	 * <p>Trasla a DX gli oggetti selezionati su pressione della freccia</p>
	 */
	public void traslaOggettiADestra()
	{
		for (OggettoGrafico og : this.oggettiSelezionati)
		{	
			final Point2D.Double pStart = og.antitrasformaPunto(new Point2D.Double(
				og.getOffsetX(), og.getOffsetY()));
			
			final Point2D.Double pEnd = new Point2D.Double(
				pStart.x + DELTA_SPOSTAMENTO_ARROW, pStart.y);
			
			og.drag(new Point((int)pStart.x, (int)pStart.y), new Point((int)pEnd.x, (int)pEnd.y));
		}	
		// The cached image is marked for redrawing after the objects move.
		this.invalidaBackBuffer(false);
	}
}
