/*
 * Fills a raster with vertical colour bands. Each division pairs an ending x with four colour
 * components. getRaster paints every band from the previous division's x up to its own x over the
 * tile's full height. The first band starts at the smaller of 0 and the tile's x.
 */
package com.cymelia.orarioGrafico;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

public class MultiColorPaintContext implements PaintContext{
	
	private List<Integer> listaAscisse = new ArrayList<Integer>();
	/**
	 * Four entries per division (red, green, blue, alpha), so division i reads indices 4*i to
	 * 4*i+3.
	 */
	private List<Integer> listaColori = new ArrayList<Integer>();
	private ColorModel colorModel = null;

	/**
	 * Conserva le sue liste!
	 * @param listaAscisse
	 * @param listaColori
	 */
	public MultiColorPaintContext(	List<Integer> listaAscisse,
									List<Integer> listaColori){
		// The lists are stored as given, so entries the caller adds to them later show up in later
		// rasters.
		this.listaAscisse = listaAscisse;
		this.listaColori = listaColori;
	}

	@Override
	public void dispose() {
	}

	public void addDivisione(Integer ascissaFinale, Color c){
		listaAscisse.add(ascissaFinale);
		listaColori.add(c.getRed());
		listaColori.add(c.getGreen());
		listaColori.add(c.getBlue());
		listaColori.add(c.getAlpha());
	}
	public void clearDivisioni(){
		listaAscisse = new ArrayList<Integer>();
		listaColori = new ArrayList<Integer>();
	}
	
	@Override
	public ColorModel getColorModel() {
		if(colorModel == null){
			// Packed 32-bit ARGB; its bands are red, green, blue, alpha in that order, matching
			// the four samples written per pixel below.
			colorModel = new DirectColorModel(32,0x00ff0000,0x0000ff00,0x000000ff,0xff000000);
		}
		return colorModel;
	}

	@Override
	public Raster getRaster(int x, int y, int w, int h) {
		int minX = Math.min(0, x);
		WritableRaster raster = getColorModel().createCompatibleWritableRaster(w,h);
		
		Rectangle rect = new Rectangle(x,y,w,h);
		for(int i=0; i<listaAscisse.size(); i++){//Ogni divisione ha 4 componenti di colore (RGBA) in listaColori.
			int maxX = listaAscisse.get(i);
			// Example: divisions at 100 and 250, tile x 50 width 300: band [0,100) clips to tile
			// columns 0-49, band [100,250) to columns 50-199, and columns past 250 keep the
			// raster's initial zeros.
			Rectangle r = new Rectangle(minX,y,maxX-minX,h);
			Rectangle intersection = rect.intersection(r);
			if(intersection.isEmpty()) continue;
			int[] pixels = new int[4*intersection.width*intersection.height];
			int size = 4*intersection.width*intersection.height;
			for(int k=0; k<size; k+=4){
				pixels[k] = listaColori.get(4*i);
				pixels[k+1] = listaColori.get(4*i+1);
				pixels[k+2] = listaColori.get(4*i+2);
				pixels[k+3] = listaColori.get(4*i+3);
			}
			raster.setPixels(intersection.x - x,intersection.y - y,intersection.width, intersection.height, pixels);
			minX = maxX;
		}
		
		return raster;
	}

}
