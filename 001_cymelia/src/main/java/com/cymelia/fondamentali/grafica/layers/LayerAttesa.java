/*
 * Paints a wait overlay. On the first paint after construction or a resize it captures the panel
 * as its background, blurred if requested, then draws a spinning two-tone arc and an optional
 * message over it. The constructor starts a tween on the arc and a timer task that advances the
 * tween every 10 ms and requests a repaint, so disegna shows new angles only through that timer.
 * The arc angles are written on the timer's thread and read by disegna. close stops the animation,
 * and the next tick cancels the timer.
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
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.UIManager;

/**
 * Layer di attesa che opera con un blur sullo sfondo
 * e mostra un arco animato con un eventuale messaggio
 */
public class LayerAttesa extends LayerBloccante {
	/**
	 * Arc state. The tween writes both angles through ParticleAccessor, and disegna reads the
	 * fields directly.
	 */
	Arco p = new Arco();
	TweenManager manager;
	/**
	 * Set by close and read by the timer task on its own thread. Once it is true, the next tick
	 * cancels the timer instead of animating.
	 */
	boolean interrupted=false;
	/**
	 * Cached background. Null means disegna must rebuild it from the panel before drawing.
	 */
	BufferedImage sfondo;
	private boolean disegnoInCorso=false;
	String messaggio=null;
	
	CustomTimer ct= new CustomTimer();
	class CustomTimer extends TimerTask{
		Toolkit toolkit;
		Timer timer;
		 public CustomTimer() {
			toolkit = Toolkit.getDefaultToolkit();
			timer = new Timer();
		}
		
		private void avvia(){
			// Runs immediately, then every 10 ms on the Timer's thread. A TimerTask can be
			// scheduled only once, so avvia must not be called twice.
			timer.schedule(this, 0, 10);
		}

		@Override
		public void run() {
			if(!interrupted){
				// Advances the tween manager by 1 per tick to update the arc angles, then asks the
				// panel to repaint.
				manager.update(1);
				pannelloGrafico.repaint();
			}
				
			else
				 timer.cancel();
	
		}
	}
	
	
	
	
	public LayerAttesa(PannelloGrafico pannelloGrafico, boolean blur, double blurBrightness, String messaggio) {
		super(pannelloGrafico);
		this.setEditabile(false);
		this.setRotabile(false);
		this.setZoomabile(false);
		this.setTraslabile(false);
		this.setTranslucent(false);
		this.setUsaBackBuffer(false);
		this.blur=blur;
		this.blurBrightness = blurBrightness;
		this.messaggio=messaggio;

		Tween.registerAccessor(Arco.class, new ParticleAccessor());
		manager = new TweenManager();
		// Clears the background so the first disegna captures the panel.
		resizedEvent();

		// Tween type 0 with duration 300 moves the arc towards startAngle 720 and extent 360.
		// repeatYoyo(-1, 0f) sets how it repeats.
		Tween particle = Tween.to(p,0, 300)
		.target(2*360,360).repeatYoyo(-1, 0f);
		particle.start(manager);
		
		ct.avvia();
	}
	
	public void setMessaggio(String messaggio){
		this.messaggio=messaggio;
	}
	
	@Override
	public void setSfondo(BufferedImage bi){
		sfondo=bi;
	}

	@Override
	public boolean isUpdateInCorso() {
		return disegnoInCorso;
	}
	
	

	@Override
	public void resizedEvent() {
		// Drops the background so the next disegna recaptures it at the new panel size.
		sfondo=null;
	}

	class Arco{
		private float startAngle;
		private float extent;
		public float getStartAngle(){
			return startAngle;
		}
		public float getExtent(){
			return extent;
		}
		
		public void setStartAngle(float x){
			startAngle=x;
		}
		public void setExtent(float y){
			extent=y;
		}
		
		
	}
	
	class ParticleAccessor implements TweenAccessor<Arco>{

		@Override
		public int getValues(Arco target, int tweenType, float[] returnValues) {
			returnValues[0] = target.getStartAngle();
			returnValues[1] = target.getExtent();
			// Returns the count of values written, matching the two slots that setValues reads.
			// tweenType is ignored.
			return 2;
		}

		@Override
		public void setValues(Arco target, int tweenType, float[] newValues) {
			target.setStartAngle(newValues[0]);
			target.setExtent(newValues[1]);	
		}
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
	public void disegna(Graphics2D g2d) {
		if(sfondo==null){
			// The flag brackets the slow capture and blur, so isUpdateInCorso reports true only
			// meanwhile.
			disegnoInCorso=true;
			sfondo = getSfondoBlur(g2d);
			disegnoInCorso=false;
		}
			
		
		g2d.drawImage(sfondo, null, 0,0);
		int w = 60;
		int h = 60;
		
		// An empty string replaces a null message so the font metrics have text to measure.
		Point2D.Double p3 =getCoordinateCentraliSimbolo(messaggio != null ? messaggio : "", g2d,new Dimension(w,h));
		
		// A 60x60 box centred on p3. Arc2D takes the tweened angles in degrees.
		Arc2D.Double a2d = new Arc2D.Double(p3.x - (w/2), p3.y - (h/2), w, h, p.startAngle, p.extent, Arc2D.OPEN);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2d.setColor(new Color(170, 75, 0,220));
		// A 10 px dark stroke is filled under an 8 px light one, leaving a 1 px dark rim on each
		// side.
		g2d.fill(new BasicStroke(10.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(a2d));
		g2d.setColor(new Color(210, 115, 19,220));
		g2d.fill(new BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(a2d));
	
		if(messaggio!=null && !messaggio.trim().isEmpty()){
			// Saved and restored so the message font does not leak into later drawing.
			Font f = g2d.getFont();
			if(TrenoMain.isCustomLookAndFeel())
				g2d.setFont(UIManager.getFont("mediumDefaultBoldFont"));
			
			Point2D.Double p2 = getCoordinateMessaggio(messaggio, g2d,new Dimension(w,h));
			g2d.drawString(messaggio, (int)p2.x, (int)p2.y);
			g2d.setFont(f);
			
		}
			
		
	}

	@Override
	public Collection<OggettoGrafico> updateOggettiHover() {
		return new HashSet<OggettoGrafico>();
	}

	@Override
	public void close() {
		interrupted=true;
	}

}
