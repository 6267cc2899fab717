/*
 * Contract for diagram elements that have a centre, a rotation angle and can draw themselves.
 */
package com.cymelia.schemaLinee;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

interface ElementoMesoRotabile {
  public double getAngolo();
  
  public void setAngolo(double angolo);
  
  public Point2D.Double getCentro();
  
  public void disegna(Graphics2D g2d);
}
