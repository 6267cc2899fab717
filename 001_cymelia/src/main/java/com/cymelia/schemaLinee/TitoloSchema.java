package com.cymelia.schemaLinee;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class TitoloSchema {
	private String titolo = null;
	private Font fontTitolo = null;

	public TitoloSchema(String titolo, Font f) {
		this.titolo = titolo;
		this.fontTitolo = f;
	}

	protected void disegna(Graphics2D g2d) {
		//salva stato grafico per ripristinarlo alla fine
		AffineTransform at = g2d.getTransform();
		Color c = g2d.getColor();
		Stroke s = g2d.getStroke();
	
		//se non c'è niente da disegnare non fare nulla...
		if( titolo==null || titolo.isEmpty()){
			return;
		}

		g2d.setColor(Color.BLACK);
		Font f = g2d.getFont();
		g2d.setFont(fontTitolo);
		int y = 0;
		// Each line separated by "\n" is drawn one font height lower, starting on the baseline y =
		// 0 of the current origin.
		for (String t : titolo.split("\n")){
			g2d.drawString(t, 0, y);
			y += g2d.getFontMetrics().getHeight();
		}
		// The caller's font is put back, since the transform, colour and stroke restore below does
		// not cover the font.
		g2d.setFont(f);
	
		// termina ripristinando stato iniziale
		g2d.setTransform(at);
		g2d.setColor(c);
		g2d.setStroke(s);		
		
	}
	
	void setTitolo(String s, Font f){
		titolo = s;
		fontTitolo = f;
	}
}
