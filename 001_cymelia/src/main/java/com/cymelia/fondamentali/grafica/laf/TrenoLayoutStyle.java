package com.cymelia.fondamentali.grafica.laf;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.LayoutStyle;

/**
 * Fixed 2-pixel gaps for GroupLayout and similar users, ignoring component kind, placement and
 * direction.
 */
public class TrenoLayoutStyle extends LayoutStyle {

	/** {@inheritDoc} */
    @Override
    public int getPreferredGap(JComponent component1, JComponent component2,
                               ComponentPlacement type, int position,
                               Container parent) {
        // spaziatura fissa tra componenti, qualunque sia il tipo
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public int getContainerGap(JComponent component,
                               int position, Container parent) {
        // spaziatura fissa dal bordo del contenitore
        return 2;
    }

	
}
