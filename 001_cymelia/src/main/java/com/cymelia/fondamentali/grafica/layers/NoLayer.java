/*
 * Fills the whole panel with a grey checkerboard of 10-pixel squares on every paint, with no back
 * buffer. It reports itself as not printable, with no hover objects and no modified objects.
 */
package com.cymelia.fondamentali.grafica.layers;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;

public class NoLayer extends LayerGrafico{

	private static final int RECT_SIZE = 10;
	
	TexturePaint tp;

	public NoLayer(PannelloGrafico pannelloGrafico) {
		super(pannelloGrafico);
		
		// 20x20 tile: the darker grey fills the top-left and bottom-right squares, the lighter
		// grey the other two.
		BufferedImage bi = new BufferedImage(2 * RECT_SIZE, 2 * RECT_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D big = bi.createGraphics();
		big.setColor(new Color(220, 220, 220));
		big.fillRect(0, 0, RECT_SIZE, RECT_SIZE);
		big.fillRect(RECT_SIZE, RECT_SIZE, RECT_SIZE, RECT_SIZE);
		big.setColor(new Color(240, 240, 240));
		big.fillRect(0, RECT_SIZE, RECT_SIZE, RECT_SIZE);
		big.fillRect(RECT_SIZE, 0, RECT_SIZE, RECT_SIZE);
		big.dispose();
		// The anchor rectangle starts at (20,20), a multiple of the tile size, so the pattern
		// lines up as if anchored at the origin.
		Rectangle r = new Rectangle(bi.getWidth(), bi.getHeight(), 2 * RECT_SIZE, 2 * RECT_SIZE);
		tp = new TexturePaint(
		bi, r);
		setUsaBackBuffer(false);
	}

	@Override
	public boolean isPrintable() {
		return false;
	}
	
	@Override
	public Collection<OggettoGrafico> updateOggettiHover() {
		return new HashSet<OggettoGrafico>();
	}

	@Override
	public void disegna(Graphics2D g2d) {
		// The caller's paint is saved and restored around the fill.
		Paint p = g2d.getPaint();
		int width = pannelloGrafico.getWidth();
		int height = pannelloGrafico.getHeight();
		g2d.setPaint(tp);
		g2d.fillRect(0, 0, width, height);
		g2d.setPaint(p);
	}

	@Override
	public void close() {}

	@Override
	public boolean isOggettiGraficiModificati() {
		return false;
	}

	
}
