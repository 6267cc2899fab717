/*
 * Builds tooltips for a JFreeChart XY plot by filling a caller-supplied MessageFormat pattern with
 * the point's x and y and a cumulative percentage summed from a histogram that maps integer keys
 * to counts.
 */
package com.cymelia.micro.distribuzioni;

import java.text.MessageFormat;
import java.util.Map;

import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class XYToolTipDistribuzioneCumulativa extends AbstractXYItemLabelGenerator implements XYToolTipGenerator{
    private String toolTipString;
    /**
     * Each count is divided by Distribution.DEFINITION to turn it into a fraction; the map may be
     * null, and the cumulative value then stays 0.
     */
    private Map<Integer, Integer> histogram;

    public XYToolTipDistribuzioneCumulativa(String toolTipString, Map<Integer, Integer> histogram) {
        this.toolTipString = toolTipString;
        this.histogram=histogram;
    }
    
    /**
     * x and y are read from the dataset.
     */
    @Override
    public String generateToolTip(XYDataset dataset, int series, int item) {
        double x = dataset.getXValue(series, item);
        double y = dataset.getYValue(series, item);
        double cumulativa=0;
        if (histogram!=null){
            // Sums every entry whose key is not above x, so the entries need not be sorted; if
            // DEFINITION were 10, counts 3 and 2 at keys 1 and 2 give 30 + 20 = 50 at x=2.
            for(Map.Entry<Integer, Integer> entry: histogram.entrySet()){
                if (entry.getKey()<=x) cumulativa+=100*((double)entry.getValue())/Distribution.DEFINITION;
            }
        }
        // The pattern's placeholders {0}, {1} and {2} receive x, y and the cumulative percentage,
        // in that order.
        return MessageFormat.format(toolTipString, x,y,cumulativa);
    }
}
