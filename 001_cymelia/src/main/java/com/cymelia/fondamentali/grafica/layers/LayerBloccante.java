/*
 * Base for overlays that block a graphics panel. It renders the panel into an off-screen image
 * using the caller's transform and returns it as an opaque background, box-blurred and
 * brightness-scaled when blur is set. Subclasses set blur and blurBrightness and keep the returned
 * image. It also lays out a symbol and a message: panels shorter than 150 px put them side by side
 * from the left, while taller ones centre the symbol above the message. Both filters work on
 * packed RGB ints in a horizontal pass followed by a vertical pass.
 */
package com.cymelia.fondamentali.grafica.layers;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Questa classe di ruolo fondamentale nella gestione dei blur
 * 
 *
 */
public abstract class LayerBloccante extends LayerGrafico{
	/**
	 * Set by subclasses. When false, getSfondoBlur copies the pixels unchanged.
	 */
	boolean blur;
	/**
	 * Per-channel multiplier passed to blur. It is ignored when blur is false.
	 */
	double blurBrightness;
	/**
	 * Panels strictly shorter than this many pixels use the side-by-side compact layout.
	 */
	private static int LIMITE_ALTEZZA_VISTA_COMPATTA = 150;
	/**
	 * Gap in pixels between symbol and message. The tall layout uses it whole above centre and
	 * halved below.
	 */
	private int separazioneSimboloMessaggio=10;
	
	
	public LayerBloccante(PannelloGrafico pannelloGrafico) {
		super(pannelloGrafico);
	}
	
	
	
	public abstract boolean isUpdateInCorso();
	
	public abstract void setSfondo(BufferedImage bi);
	
	/**
	 * Disegna il pannello su un frame buffer che non appartiene al pannello
	 * e ne restituisce una copia opaca, sfocata se blur è attivo.
	 * @param g grafica da cui copiare le trasformate
	 * @return l'immagine di sfondo
	 */
	public BufferedImage getSfondoBlur(Graphics2D g){
		Dimension dim = pannelloGrafico.getSize();
		// Sized to the panel and compatible with its graphics configuration.
		BufferedImage bi = pannelloGrafico.getGraphicsConfiguration().createCompatibleImage(dim.width,dim.height);
		Graphics2D g2d= bi.createGraphics();
		g2d.setTransform(g.getTransform()); //copio le transformate del pannelloGrafico

		pannelloGrafico.disegna(g2d);
		g2d.dispose();
		BufferedImage blurred = pannelloGrafico.getGraphicsConfiguration().createCompatibleImage(dim.width,dim.height,Transparency.OPAQUE);
		// Packed ARGB ints with scan width w, so pixel (x, y) sits at index x + y*w.
		int[] rgbArray = bi.getRGB(0, 0, dim.width, dim.height, null, 0, dim.width);
		int[] rgbArray2;
		// The window of 9 and the 2 cycles are fixed here. Brightness is applied only on this
		// branch.
		if(blur)
			rgbArray2=  blur(rgbArray,dim.width, dim.height,9 ,2, blurBrightness);
		else
			rgbArray2 = rgbArray;

		// Writing into an OPAQUE image discards any alpha left in the pixels.
		blurred.setRGB(0, 0, dim.width, dim.height, rgbArray2, 0, dim.width);		
				 
		return blurred;
	}
	
	
	
	
	 /**
     *
     * @param in         Source array containing input pixels
     * @param w          Width of the image
     * @param h          Height of the image
     * @param blurFactor Width of the blur window in pixels
     * @param cycles     The number of times to repeat the blurring operation
     * @param brightness Factor applied to each color channel at the end
     * @return the blurred pixels
     */
	public static int[] blur(int[] in, int w, int h, int blurFactor, int cycles, double brightness) {
    	// Works on copies, so the caller's array is left untouched.
    	int out[] = Arrays.copyOf(in, in.length);
    	int temp[] = Arrays.copyOf(in, in.length);
    	int blurDistance = blurFactor/2;
    	// Forces an odd window centred on the pixel: both 9 and 8 give distance 4 and a window of
    	// 9.
    	blurFactor = blurDistance*2 + 1;
        
        for (int cycle = 0; cycle < cycles; cycle++) {
            // Only columns at least blurDistance from both edges are averaged, so the window stays
            // inside the row. Edge columns keep their values.
            for (int column = blurDistance; column < w - blurDistance; column++) {
                for (int row = 0; row < h; row++) {

                    int r = 0, g = 0, b = 0;
                    for (int i = -blurDistance; i < blurDistance + 1; i++) {
                        int v = temp[column + row * w + i];
                        r += (v >> 16) & 0xFF;
                        g += (v >> 8) & 0xFF;
                        b += v & 0xFF;
                    }

                    // Integer mean of the window, e.g. nine red values summing to 1800 give 200.
                    r /= blurFactor;
                    g /= blurFactor;
                    b /= blurFactor;
                    out[column + row * w] = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | b & 0xFF;
                }
            }
            temp = out;

            for (int column = 0; column < w; column++) {
                for (int row = blurDistance; row < h - blurDistance; row++) {
                    int r = 0, g = 0, b = 0;
                    for (int i = -blurDistance; i < blurDistance + 1; i++) {
                        // A step of w*i moves i rows, so the window runs down the column.
                        int v = temp[column + row * w + w * i];
                        r += (v >> 16) & 0xFF;
                        g += (v >> 8) & 0xFF;
                        b += v & 0xFF;
                    }

                    r /= blurFactor;
                    g /= blurFactor;
                    b /= blurFactor;

                    // The vertical pass also forces alpha to opaque.
                    out[column + row * w] =0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | b & 0xFF;
                }
            }
        }
        

        
        // Covers every pixel, edges included. Each channel is multiplied and floored, e.g.
        // brightness 0.5 turns 201 into 100.
        for (int column = 0; column < w; column++) {
            for (int row = 0; row < h; row++) {

                int v = out[column + row * w];
                
				int r = (int) (Math.floor((brightness*((v >> 16) & 0xFF))));
				int g = (int) (Math.floor(brightness*((v >> 8) & 0xFF)));
				int b = (int) (Math.floor(brightness*(v & 0xFF)));
				
				out[column + row * w] =0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | b & 0xFF;	
	
            }
        }
        
    	
		return out;
       
    }
	 
	 /**
	  * Same passes and edge handling as blur, but it takes the root mean square of each window,
	  * which weights bright pixels more. For a window of 3 over reds 0, 0 and 255 it gives 147,
	  * where blur gives 85.
	  */
	 public static int[] blurAltaQualita(int[] in, int w, int h, int blurFactor, int cycles, double brightness) {
	    	int out[] = Arrays.copyOf(in, in.length);
	    	int temp[] = Arrays.copyOf(in, in.length);
	    	int blurDistance = blurFactor/2;
	    	blurFactor = blurDistance*2 + 1;
	        
	        for (int cycle = 0; cycle < cycles; cycle++) {
	            for (int column = blurDistance; column < w - blurDistance; column++) {
	                for (int row = 0; row < h; row++) {

	                    int rSquare = 0, gSquare = 0, bSquare = 0;
	                    for (int i = -blurDistance; i < blurDistance + 1; i++) {
	                        int v = temp[column + row * w + i];
	                        int tempR = (v >> 16) & 0xFF;
	                        int tempG = (v >> 8) & 0xFF;
	                        int tempB = v & 0xFF;
	                        rSquare += (tempR * tempR);
	                        gSquare += (tempG * tempG);
	                        bSquare += (tempB * tempB);
	                    }

	                    rSquare /= blurFactor;
	                    gSquare /= blurFactor;
	                    bSquare /= blurFactor;
	                    
	                    // The square root is truncated to an int. The sum of squares stays within
	                    // int range, at most 65025 times the window.
	                    int r = (int) Math.pow(rSquare, 0.5);
	                    int g = (int) Math.pow(gSquare, 0.5);
	                    int b = (int) Math.pow(bSquare, 0.5);
	                    
	                    out[column + row * w] =0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | b & 0xFF;
	                }
	            }
	            temp = out;

	            for (int column = 0; column < w; column++) {
	                for (int row = blurDistance; row < h - blurDistance; row++) {
	                    int rSquare = 0, gSquare = 0, bSquare = 0;
	                    for (int i = -blurDistance; i < blurDistance + 1; i++) {
	                        int v = temp[column + row * w + w * i];
	                        int tempR = (v >> 16) & 0xFF;
	                        int tempG = (v >> 8) & 0xFF;
	                        int tempB = v & 0xFF;
	                        rSquare += (tempR * tempR);
	                        gSquare += (tempG * tempG);
	                        bSquare += (tempB * tempB);
	                    }

	                    rSquare /= blurFactor;
	                    gSquare /= blurFactor;
	                    bSquare /= blurFactor;
	                    int r = (int) Math.pow(rSquare, 0.5);
	                    int g = (int) Math.pow(gSquare, 0.5);
	                    int b = (int) Math.pow(bSquare, 0.5);
	                    

	                    out[column + row * w] =0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | b & 0xFF;
	                }
	            }
	            temp = out;
	        }
	        

	        
	        for (int column = 0; column < w; column++) {
	            for (int row = 0; row < h; row++) {

	                int v = out[column + row * w];
	                
					int r = (int) (Math.floor((brightness*((v >> 16) & 0xFF))));
					int g = (int) (Math.floor(brightness*((v >> 8) & 0xFF)));
					int b = (int) (Math.floor(brightness*(v & 0xFF)));
					
					out[column + row * w] =0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | b & 0xFF;	
		
	            }
	        }
	        
	    	
			return out;
	       
	    }
	 
	 /**
	  * A panel exactly 150 px high uses the tall layout.
	  */
	 boolean isVistaCompatta(){
		return  pannelloGrafico.getHeight()<LIMITE_ALTEZZA_VISTA_COMPATTA;
	 }
	 
	 
	 Point2D.Double getCoordinateCentraliSimbolo(String messaggio, Graphics2D g2d,Dimension dimensioniSimbolo){
		 FontMetrics fm = g2d.getFontMetrics(g2d.getFont());
		 Rectangle2D rect = fm.getStringBounds(messaggio, g2d);
		 // The height is replaced by the font's line height, so even an empty string reserves a
		 // full line.
		 rect.setRect(rect.getX(),rect.getY(),rect.getWidth(),fm.getHeight());
		 
		 if(isVistaCompatta()){
			 //mostro il simbolo e il messaggio accanto, quindi devo posizionare il simbolo in modo che comprenda l'altezza del messaggio
			 return new Point2D.Double(20 + (dimensioniSimbolo.width/2), pannelloGrafico.getHeight()/2);
		 }else{
			 // Raised above centre by the gap plus one line height, e.g. a 400x300 panel with line
			 // height 16 gives (200, 124).
			 return new Point2D.Double(pannelloGrafico.getWidth()/2,pannelloGrafico.getHeight()/2   - separazioneSimboloMessaggio -rect.getHeight()         );   
		 }
	 }
	
	 
	 /**
	  * Centre of the message box: the point from getCoordinateMessaggio moved right by half the
	  * text width and up by half a line height, in both layouts.
	  */
	 Point2D.Double getCoordinateCentraliMessaggio(String messaggio, Graphics2D g2d,Dimension dimensioniSimbolo){
		 FontMetrics fm = g2d.getFontMetrics(g2d.getFont());
		 Rectangle2D rect = fm.getStringBounds(messaggio, g2d);
		 rect.setRect(rect.getX(),rect.getY(),rect.getWidth(),fm.getHeight());
		 

		 if(isVistaCompatta()){
			 //mostro il simbolo e il messaggio accanto, quindi il messaggio va posizionato a destra del simbolo
			 return new Point2D.Double((20 +dimensioniSimbolo.width + separazioneSimboloMessaggio) + (rect.getWidth()/2.0), pannelloGrafico.getHeight()/2+ (fm.getAscent()/2) -(rect.getHeight()/2.0));

		 }else{
			 return new Point2D.Double(pannelloGrafico.getWidth()/2, pannelloGrafico.getHeight()/2+dimensioniSimbolo.height/2+separazioneSimboloMessaggio/2);
		 }
	 }
	 
	 Point2D.Double getCoordinateMessaggio(String messaggio, Graphics2D g2d,Dimension dimensioniSimbolo){
		 FontMetrics fm = g2d.getFontMetrics(g2d.getFont());
		 Rectangle2D rect = fm.getStringBounds(messaggio, g2d);
		 rect.setRect(rect.getX(),rect.getY(),rect.getWidth(),fm.getHeight());

		 
		 if(isVistaCompatta()){
			 // The text starts at 20 + symbol width + gap (90 for a 60 px symbol), with its
			 // baseline half an ascent below the panel's middle.
			 return new Point2D.Double(20 +dimensioniSimbolo.width + separazioneSimboloMessaggio, pannelloGrafico.getHeight()/2 + fm.getAscent()/2);
		 }else{
			 // Text is centred horizontally below the symbol, e.g. a 400x300 panel, text width
			 // 120, line height 16 and 60 px symbol give (140, 150+30+5+8 = 193).
			 return new Point2D.Double(pannelloGrafico.getWidth()/2  -rect.getWidth()/2.0 , 
					 pannelloGrafico.getHeight()/2+ dimensioniSimbolo.height/2 +separazioneSimboloMessaggio/2 +rect.getHeight()/2.0);		 
		 }
	 }
	
	 

}
