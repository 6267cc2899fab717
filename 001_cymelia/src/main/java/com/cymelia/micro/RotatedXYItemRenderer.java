package com.cymelia.micro;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.ui.TextAnchor;

/**
 * Renderer a linee dei grafici del calcolatore micro, con le etichette dei punti scritte in
 * verticale sopra il punto, cosi' che quelle di punti vicini non si sovrappongano.
 */
class RotatedXYItemRenderer extends XYLineAndShapeRenderer {

    RotatedXYItemRenderer() {
        // Both the lines and the point shapes are drawn.
        super(true, true);
        // OUTSIDE12 puts the label above the point. The -PI/2 rotation makes the text read from
        // bottom to top.
        ItemLabelPosition verticale = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT,
                TextAnchor.CENTER_LEFT, -Math.PI / 2);
        setBasePositiveItemLabelPosition(verticale);
        // Negative values use the same position, so labels stay above the point whatever the sign.
        setBaseNegativeItemLabelPosition(verticale);
    }
}
