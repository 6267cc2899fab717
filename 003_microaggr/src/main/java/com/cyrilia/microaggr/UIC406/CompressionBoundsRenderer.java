/*
 * Marks two time bounds on a Gantt canvas as dashed red vertical lines, mapping each time to a
 * pixel column through the canvas.
 */
package com.cyrilia.microaggr.UIC406;

import com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer.CustomRenderer;
import com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer.TdsGanttCanvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Arrays;

public class CompressionBoundsRenderer implements CustomRenderer {

	/**
	 * Five pixels wide, dashed in alternating three-pixel drawn and blank segments.
	 */
	private static final Stroke theStroke = new BasicStroke(5.0f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_BEVEL, 1.0f, new float[] {3.0f, 3.0f}, 1.0f);
	private static final Color theColor = Color.red;
	private final int lowerBound, upperBound;
	
	public CompressionBoundsRenderer(int lowerBound, int upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	@Override
	public void paintComponent(TdsGanttCanvas parent, Graphics2D g) {
		// Keeps the caller's stroke so it can be put back after drawing.
		Stroke baseStroke = g.getStroke();
		g.setStroke(theStroke);
		g.setColor(theColor);

		for (int bound : Arrays.asList(lowerBound, upperBound)) {
			int x_zoomed = parent.time2x(bound);
			// Spans from eight pixels below the top to five pixels above the canvas bottom.
			g.drawLine(x_zoomed, 8, x_zoomed, parent.getHeight() - 5);
		}

		g.setStroke(baseStroke);
	}

}
