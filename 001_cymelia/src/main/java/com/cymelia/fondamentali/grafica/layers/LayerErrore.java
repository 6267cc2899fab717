/*
 * Shows a blocking error screen: a blurred snapshot of the panel, a red cross whose size pulses,
 * and an optional message. The constructor fixes the cross bounds, starts a yoyo tween on the
 * Croce holder through CroceAccessor, and starts a timer. Every 10 ms the timer advances the
 * TweenManager and repaints the panel, and disegna reads the cross's current size on each repaint.
 * close makes the timer cancel itself at its next tick.
 */
package com.cymelia.fondamentali.grafica.layers;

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
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.UIManager;

public class LayerErrore extends LayerBloccante{
	//COSTRUTTORE
	public LayerErrore(PannelloGrafico pannelloGrafico, boolean blur, double blurBrightness, String messaggio)  {
		super(pannelloGrafico);
		setEditabile(false);
		setRotabile(false);
		setZoomabile(false);
		setTraslabile(false);
		setTranslucent(false);
		setUsaBackBuffer(false);
		this.blur = blur;
		this.blurBrightness = blurBrightness;
		this.messaggio = messaggio;
		Tween.registerAccessor(Croce.class, new CroceAccessor());
		manager = new TweenManager();
		resizedEvent();
		// p and ct already exist here because field initializers run right after the super
		// constructor, before this body.
		p.setMinWidth(60);
		p.setMinHeight(60);
		p.setWidth(p.getMinWidth());
		p.setHeight(p.getMinHeight());
		p.setMaxWidth(70);
		p.setMaxHeight(70);
		// The tween starts from the current 60×60 and runs toward 70×70 over a duration of 200,
		// then back, with no pause between legs.
		Tween.set(p, CroceAccessor.POSITION_XY);
		Tween.to(p, CroceAccessor.POSITION_XY, 200f)
		.target(p.getMaxWidth(), p.getMaxHeight())
		.repeatYoyo(-1, 0)
		.start(manager);
		ct.avvia();
	}

	public void setMessaggio(String messaggio){
		this.messaggio = messaggio;
	}

	
	//TIMER
	TweenManager manager;
	boolean interrupted = false;
	Croce p = new Croce();
	/**
	 * avvia schedules the task with no delay and a 10 ms period. Each run advances the tweens by 1
	 * and repaints, or cancels the timer once close has set interrupted.
	 */
	class CustomTimer extends TimerTask {
		public CustomTimer() {
		}
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Timer timer = new Timer();

		private void avvia() {
			timer.schedule(this, 0, 10);
		}

		public void run() {
			if (!interrupted) {
				manager.update(1);
				pannelloGrafico.repaint();
			} else
				timer.cancel();
		}
	}
	CustomTimer ct = new CustomTimer();

	//UPDATE
	@Override
	public boolean isUpdateInCorso() {
		return disegnoInCorso;
	}

	//RESIZED
	@Override
	public void resizedEvent() {
		sfondo = null;//verrà ricalcolato al prossimo disegno o impostato con setSfondo
	}

	//PRINTABLE
	@Override
	public boolean isPrintable() {
		return false;
	}

	//OGGETTI GRAFICI
	@Override
	public boolean isOggettiGraficiModificati() {
		return false;
	}

	//SFONDO
	BufferedImage sfondo;
	@Override
	public void setSfondo(BufferedImage bi){
		this.sfondo = bi;
	}
	
	//DISEGNO
	private boolean disegnoInCorso = false;
	String messaggio = null;
	@Override
	public void disegna(Graphics2D g2d) {
		// The blurred background is built once and kept until resizedEvent clears it or setSfondo
		// replaces it.
		if(sfondo == null){
			disegnoInCorso = true;
			sfondo = getSfondoBlur(g2d);
			disegnoInCorso = false;
		}
		g2d.drawImage(sfondo, null, 0, 0);
		int w = (int) p.getWidth();
		int h = (int) p.getHeight();
		Point2D.Double p3 = getCoordinateCentraliSimbolo(messaggio, g2d, new Dimension(w, h));
		GeneralPath p2d = new GeneralPath();
		// Shifts from the symbol centre to the top-left corner, so the two diagonals form an X of
		// the current width and height.
		p3.x -=  p.getWidth() / 2f;
		p3.y -=  p.getHeight() / 2f;
		p2d.moveTo(p3.x, p3.y);
		p2d.lineTo(p3.x + p.getWidth(), p3.y + p.getHeight());
		p2d.moveTo( p3.x, p3.y + p.getHeight());
		p2d.lineTo(p3.x + p.getWidth(), p3.y);
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(new Color(126, 0, 4, 220));
		// The stroke width follows the pulse: 14 at width 60 and 14 × 70 / 60 ≈ 16.3 at width 70.
		// The 12-wide lighter stroke drawn on top leaves a darker rim.
		g2d.fill(new BasicStroke(14f * p.getWidth() / p.getMinWidth(),BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND).createStrokedShape(p2d));

		g2d.setColor(new Color(166, 0, 4, 220));
		g2d.fill(new BasicStroke(12f * p.getWidth() / p.getMinWidth(),BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND).createStrokedShape(p2d));
		
		if(messaggio != null && !messaggio.trim().isEmpty()){
			Font f = g2d.getFont();
			if(TrenoMain.isCustomLookAndFeel()){
				g2d.setFont(UIManager.getFont("mediumDefaultBoldFont"));
			}
			// Placed against the maximum size, 70×70, not the current one, so the text stays still
			// while the cross pulses.
			Point2D.Double p2 = getCoordinateMessaggio(messaggio, g2d, new Dimension((int)p.maxWidth, (int)p.maxHeight));
			g2d.drawString(messaggio, (int)p2.x, (int)p2.y);
			g2d.setFont(f);
		}
	}

	//CHIUSURA
	@Override
	public void close() {
		interrupted = true;
	}

	//CROCE
	class Croce {
		private float width;
		private float height;
		private float minWidth;
		private float minHeight;
		private float maxWidth;
		private float maxHeight;

		public float getMinWidth() {
			return minWidth;
		}

		public void setMinWidth(float minWidth) {
			this.minWidth = minWidth;
		}

		public float getMinHeight() {
			return minHeight;
		}

		public void setMinHeight(float minHeight) {
			this.minHeight = minHeight;
		}

		public float getMaxWidth() {
			return maxWidth;
		}

		public void setMaxWidth(float maxWidth) {
			this.maxWidth = maxWidth;
		}

		public float getMaxHeight() {
			return maxHeight;
		}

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
	}

	//CROCE ACCESSOR
	class CroceAccessor implements TweenAccessor<Croce> {
		/**
		 * X, Y and XY map to width, height and both. getValues returns how many values it wrote;
		 * an unknown type trips the assertion and returns -1.
		 */
		public static final int POSITION_X = 1;
		public static final int POSITION_Y = 2;
		public static final int POSITION_XY = 3;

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
				assert false;
				return -1;
			}
		}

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
	 * The error screen has no graphic objects, so hover and area selection return empty sets.
	 */
	@Override
	public Collection<OggettoGrafico> updateOggettiHover() {
		return new HashSet<>();
	}

	@Override
	public Collection<OggettoGrafico> selezionaArea(Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente) {
		return new HashSet<>();
	}
}
