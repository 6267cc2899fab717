package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import java.awt.Graphics2D;

/**
 * Interface for a custom renderer.
 * 
 */
public interface CustomRenderer {

	/**
	 * Paint the customization within the TdsGanttCanvas.
	 * The renderer should invoke the methods of TdsGanttCanvas to know where
	 * to draw and what stuff to draw.
	 */
	public void paintComponent(TdsGanttCanvas tgc, Graphics2D g);
	
}
