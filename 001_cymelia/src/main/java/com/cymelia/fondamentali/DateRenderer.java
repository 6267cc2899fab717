/*
 * Table cell renderer that formats Date values with a SimpleDateFormat pattern. The default
 * pattern is day/month/year with 24-hour time to the second.
 */
package com.cymelia.fondamentali;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/*
Renderer per le date nelle tabelle.
*/
public class DateRenderer extends DefaultTableCellRenderer
{
    private final SimpleDateFormat sdf;
    
    public DateRenderer()
    {
     sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
    }
    
    public DateRenderer(String dateFormatString)
    {
     sdf = new SimpleDateFormat(dateFormatString);   
    }
    
    @Override
    public void setValue(Object value)
    {
        // Values that are not Dates, including null, are passed to the superclass unchanged.
        if ((value != null) && Date.class.isInstance(value))
            value = sdf.format((Date)value);
        super.setValue(value);
    }
}
