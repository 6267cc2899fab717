package com.cymelia.micro.distribuzioni;

import java.text.MessageFormat;
import java.util.Map;

import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class XYToolTipDistribuzioneCumulativa extends AbstractXYItemLabelGenerator implements XYToolTipGenerator{
    private String toolTipString;
    private Map<Integer, Integer> histogram;

    public XYToolTipDistribuzioneCumulativa(String toolTipString, Map<Integer, Integer> histogram) {
        this.toolTipString = toolTipString;
        this.histogram=histogram;
    }
    
    /**
     * Items hold the series key and the formatted x and y; the numeric x and y are read
     * directly from the dataset.
     */
    @Override
    public String generateToolTip(XYDataset dataset, int series, int item) {
        Object[] items = createItemArray(dataset, series, item);
        if (items!=null&&items.length==3){
            double x, y;
            try{
                x=dataset.getXValue(series, item);
                y=dataset.getYValue(series, item);
            }catch(Exception e){
                return null;
            }
            double cumulativa=0;
            // Sums histogram counts for keys up to x, as a percentage of Distribution.DEFINITION;
            // a null histogram gives 0.
            if (histogram!=null){
                for(Map.Entry<Integer, Integer> entry: histogram.entrySet()){
                    if (entry.getKey()<=x) cumulativa+=100*((double)entry.getValue())/Distribution.DEFINITION;
                }
            }
            return MessageFormat.format(toolTipString, x,y,cumulativa);
        }else
            return null;
    }
}
