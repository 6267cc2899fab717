package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import com.cyrilia.microaggr.tdsViewSnapshot.Conflict;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Renderer for conflicts.
 * Paints the utilization rectangle for the conflict.
 */
public class ConflictRenderer {

	private final TdsGanttCanvas parent;
	private final Conflict conflict;
	private final int y0;
	private final int y1;
	private final int h;
	private Rectangle2D utilizationRectangle = null;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent of this object
	 * @param conflict
	 *            the conflict to paint
	 */
	public ConflictRenderer(TdsGanttCanvas parent, Conflict conflict) {
		this.parent = parent;
		this.conflict = conflict;

		this.y0 = parent.tds2y(conflict.getTdsId());
		// The row's height runs from the top of this tds row to the top of the next index, so it
		// covers exactly one corridor row; the tds id must be in the canvas's corridor.
		this.y1 = parent.i2y(1 + parent.tds2i(conflict.getTdsId()));
		this.h = this.y1 - this.y0;
	}

	/**
	 * Paints the conflict
	 */
	public void paintComponent(Graphics2D g) {
		Stroke baseStroke = g.getStroke();

		int x0 = parent.time2x(conflict.getStartTime());
		int x1 = parent.time2x(conflict.getEndTime());
		int w = x1 - x0;

		// Draw utilization rectangle
		Color baseColor = parent.getConflictColor();
		// Same hue as the outline but with the canvas's alpha, so the fill lets the trains beneath
		// show through.
		Color utColor = new Color(baseColor.getRed(), baseColor.getGreen(),
				baseColor.getBlue(), parent.getConflictTransparency());
		// Kept as a field so the last painted area stays available after painting; it is rebuilt
		// on every paint because the time-to-x mapping can change.
		utilizationRectangle = new Rectangle2D.Float(x0, y0, w, h);
		g.setColor(utColor);
		g.fill(utilizationRectangle);
		g.setColor(baseColor);
		g.draw(utilizationRectangle);

		// Restore stroke
		g.setStroke(baseStroke);
	}

}
