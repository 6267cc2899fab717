/*
 * Represents a stretch between two progressive values, drawn as a polyline. The line is turned
 * into a filled outline that serves both painting and rectangle hit tests. aggiornaPath sets the
 * polyline and setSpessore changes the stroke; both then rebuild the outline.
 */
package com.cymelia.schemaLinee;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

class TrattaSchema{
	public double daProgressiva;
	public double aProgressiva;
	
	/**
	 * The default of 8 matches STROKE_DEFAULT's width, and setSpessore keeps the two in step.
	 */
	protected double spessore = 8;
	
	private static Stroke STROKE_DEFAULT = new BasicStroke((float) 8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	public static Color COLORE_DEFAULT = new Color(40 ,40 ,40 ); 
	
	
	public Color colore=null;
	
	public Path2D.Double path  = null;
	public Shape shape  = null;
	public Stroke stroke  = STROKE_DEFAULT;
	
	public TrattaSchema(double daProgressiva, double aProgressiva){
		this.daProgressiva = daProgressiva;
		this.aProgressiva = aProgressiva;
		stroke = STROKE_DEFAULT;
	}

	public void setSpessore(double d){
		spessore = d;
		stroke = new BasicStroke((float)spessore, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		// The outline is rebuilt so drawing and hit tests use the new width; if no path is set
		// yet, the outline stays null.
		aggiornaShape();
	}
	
	public void aggiornaPath(List<Point2D.Double> pathVertexList) {
		
		// At least two points are needed: one moveTo plus at least one lineTo.
		if(pathVertexList.size() < 2) {
			throw new IllegalArgumentException("vertex points list size must be at least 2 while creating edges path. (was " + pathVertexList.size() + ")");
		}
		
		Path2D.Double gp = new Path2D.Double();
		gp.moveTo(pathVertexList.get(0).x, pathVertexList.get(0).y);
		
		for(int i=1; i< pathVertexList.size();i++) {
			gp.lineTo(pathVertexList.get(i).x, pathVertexList.get(i).y);
		}
		
		path = gp;
		aggiornaShape();
	}
	public void aggiornaShape(){
		if(path!=null && stroke!=null){
			// The stroked outline is a filled area, so intersecaRettangolo tests the painted band
			// rather than the thin centre line.
			shape = stroke.createStrokedShape(path);
		}
	}
	boolean intersecaRettangolo(Rectangle2D.Double r){
		if(shape!=null){
			return shape.intersects(r);
		}else{
			return false;
		}
	}
	
	void disegna(Graphics2D g2d) {
		if(shape==null){
			aggiornaShape();
		}
		if(shape!=null){
			Color c = g2d.getColor();
			// A null colour falls back to COLORE_DEFAULT, and the caller's colour is put back
			// afterwards.
			g2d.setColor(colore==null?COLORE_DEFAULT:colore);
			g2d.fill(shape);
			g2d.setColor(c);
		}
	}

}
