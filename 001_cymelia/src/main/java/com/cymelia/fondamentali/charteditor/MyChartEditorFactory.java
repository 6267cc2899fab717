/*
 * Gives JFreeChart a chart editor: one MyChartEditor is built per factory from the TrenoMain and
 * reused for every chart.
 */
package com.cymelia.fondamentali.charteditor;

import com.cymelia.main.TrenoMain;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.editor.ChartEditor;
import org.jfree.chart.editor.ChartEditorFactory;

public class MyChartEditorFactory implements ChartEditorFactory
{
    private MyChartEditor myChartEditor;
    
    public MyChartEditorFactory(TrenoMain tm)
    {
        myChartEditor = new MyChartEditor(tm);
    }

    public ChartEditor createEditor(JFreeChart jfc)
    {
        // The same editor instance is returned on every call, so each call rebinds any editor
        // handed out earlier to the new chart.
        myChartEditor.setChart(jfc);
        
        return myChartEditor;
    }
    
}
