package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import com.cyrilia.microaggr.model.TimeConversion;
import com.cyrilia.microaggr.tdsViewSnapshot.TdsMovement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.OptionalInt;

/**
 * Renderer for one movement of a train over a tds.
 * Paints, in the tds row, the utilization time as a translucent rectangle, the occupation time
 * as a solid bar inside it and the timing points (stops and passes) on the bar.
 */
public class TdsMovementRenderer {

	private final TdsGanttCanvas parent;
	private final TdsMovement movement;
	private final int y0;
	private final int y1;
	private final int h;
	/**
	 * Null until the first paint, so contains is false before then.
	 */
	private Rectangle2D utilizationRectangle = null;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent of this object
	 * @param movement
	 *            the movement to paint; its tds must be in the canvas's corridor
	 */
	public TdsMovementRenderer(TdsGanttCanvas parent, TdsMovement movement) {
		this.parent = parent;
		this.movement = movement;

		// Row bounds are taken once, here. y1 is the top of the next row, so h is the row height.
		this.y0 = parent.tds2y(movement.getTdsId());
		this.y1 = parent.i2y(1 + parent.tds2i(movement.getTdsId()));
		this.h = this.y1 - this.y0;
	}

	public TdsMovement getMovement() {
		return movement;
	}

	/**
	 * Paints the movement
	 */
	public void paintComponent(Graphics2D g) {
		Stroke baseStroke = g.getStroke();
		Color baseColor = parent.getColorForTrain(movement.getTrainId(), movement.getColor());

		// Utilization: the whole row, translucent, so overlapping utilizations stay visible
		int xu0 = parent.time2x(movement.getUtilizationStart());
		int xu1 = parent.time2x(movement.getUtilizationEnd());
		// An end before the start gives a negative width, which fills nothing and contains no
		// point.
		utilizationRectangle = new Rectangle2D.Float(xu0, y0, xu1 - xu0, h);
		g.setColor(new Color(baseColor.getRed(), baseColor.getGreen(),
				baseColor.getBlue(), parent.getUtilizationTransparency()));
		g.fill(utilizationRectangle);
		g.setColor(baseColor);
		g.draw(utilizationRectangle);

		// Occupation: a bar in the middle third of the row
		int xo0 = parent.time2x(movement.getOccupationStart());
		int xo1 = parent.time2x(movement.getOccupationEnd());
		// Thirds in float keep the bar centred when h is not a multiple of 3; h = 20 gives a bar
		// 6.67 high at 6.67 from the top.
		Rectangle2D occupationRectangle = new Rectangle2D.Float(xo0, y0 + h / 3f, xo1 - xo0, h / 3f);
		g.fill(occupationRectangle);

		// Timing points: a stop is a box as long as the stop, a pass a vertical tick
		g.setStroke(new BasicStroke((float) (2.0 * parent.getLineZoom())));
		List<Integer> arrTimes = movement.getArrTimesAtTimingPoints();
		List<OptionalInt> stopTimes = movement.getStopTimes();
		for (int i = 0; i < arrTimes.size(); i++) {
			int xa = parent.time2x(arrTimes.get(i));
			// The stop list may be shorter than the arrival list; any arrival without an entry is
			// drawn as a pass.
			OptionalInt stopTime = i < stopTimes.size() ? stopTimes.get(i) : OptionalInt.empty();
			if (stopTime.isPresent()) {
				int xd = parent.time2x(arrTimes.get(i) + stopTime.getAsInt());
				g.setColor(withTransparency(parent.getStopColor(), parent.getTimingPointTransparency()));
				// At least 2 pixels wide, so a zero or very short stop stays visible at low zoom.
				// The 1-pixel margin keeps it inside the row.
				g.fill(new Rectangle2D.Float(xa, y0 + 1, Math.max(xd - xa, 2), h - 2));
			} else {
				g.setColor(withTransparency(parent.getPassColor(), parent.getTimingPointTransparency()));
				g.draw(new Line2D.Float(xa, y0 + 1, xa, y1 - 1));
			}
		}

		// Restore stroke
		g.setStroke(baseStroke);
	}

	private static Color withTransparency(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	/**
	 * @return true if the point is within the utilization rectangle last painted
	 */
	public boolean contains(Point p) {
		// The rectangle from the last paint, so hits follow the current zoom once repainted.
		return utilizationRectangle != null && utilizationRectangle.contains(p);
	}

	/**
	 * @return the tool tip text: train, tds, the four times and the timing points
	 */
	public String getDescriptor() {
		StringBuilder sb = new StringBuilder("<html>");
		sb.append("<b>").append(movement.getTrainId()).append("</b> on ").append(movement.getTdsId());
		sb.append("<br>utilization ").append(TimeConversion.secToHHMMSS(movement.getUtilizationStart()))
				.append(" - ").append(TimeConversion.secToHHMMSS(movement.getUtilizationEnd()));
		sb.append("<br>occupation ").append(TimeConversion.secToHHMMSS(movement.getOccupationStart()))
				.append(" - ").append(TimeConversion.secToHHMMSS(movement.getOccupationEnd()));
		List<String> locationIds = movement.getLocationIds();
		List<Integer> arrTimes = movement.getArrTimesAtTimingPoints();
		List<OptionalInt> stopTimes = movement.getStopTimes();
		// Stops at the shorter of the two lists.
		for (int i = 0; i < locationIds.size() && i < arrTimes.size(); i++) {
			sb.append("<br>").append(locationIds.get(i)).append(" ")
					.append(TimeConversion.secToHHMMSS(arrTimes.get(i)));
			if (i < stopTimes.size() && stopTimes.get(i).isPresent())
				sb.append(" stop ").append(stopTimes.get(i).getAsInt()).append(" s");
		}
		return sb.append("</html>").toString();
	}
}
