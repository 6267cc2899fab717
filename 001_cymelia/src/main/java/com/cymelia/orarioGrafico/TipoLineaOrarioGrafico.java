/*
 * Maps each line style for the graphic timetable to a Java2D stroke, one for the line itself and
 * one for its tick marks (tacche).
 */
package com.cymelia.orarioGrafico;

import java.awt.BasicStroke;
import java.awt.Stroke;

enum TipoLineaOrarioGrafico {

	NORMAL, THIN, THICK, DASHED, NONE;

	Stroke getStroke() {
		switch (this) {
			case NORMAL:
				return new BasicStroke();
			case THIN:
				return new BasicStroke(0.2f);
			case THICK:
				return new BasicStroke(2f);
			case DASHED: {
				// A one-element dash array alternates 5 units drawn and 5 units skipped.
				final float[] dash = {5f};
				return new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f, dash, 0f);
			}
			case NONE:
				return new BasicStroke(0f);
			default:
				return new BasicStroke();
		}

	}

	/**
	 * Same strokes as getStroke except DASHED, whose ticks use the default solid stroke.
	 */
	Stroke getStrokeTacche() {
		switch (this) {
			case NORMAL:
				return new BasicStroke();
			case THIN:
				return new BasicStroke(0.2f);
			case THICK:
				return new BasicStroke(2f);
			case DASHED: {
				return new BasicStroke();
			}
			case NONE:
				return new BasicStroke(0f);
			default:
				return new BasicStroke();
		}

	}
}
