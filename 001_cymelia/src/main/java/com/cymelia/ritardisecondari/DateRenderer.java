/*
 * Swing table cell renderer that shows Date values as day/month/year text and hands every other
 * value to the default renderer.
 */
package com.cymelia.ritardisecondari;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/* TableCellRenderer per visualizzare le date*/
public class DateRenderer extends DefaultTableCellRenderer {
	
	private static final long serialVersionUID = 1L;
	
	private SimpleDateFormat sdfNewValue;
	
	public DateRenderer() {
		super();
		sdfNewValue = new SimpleDateFormat("dd/MM/yyyy");
	}
		
	@Override
	public void setValue(Object value) {
		// Null and non-Date values pass through unchanged.
		if ((value != null) && Date.class.isInstance(value))
			value = sdfNewValue.format((Date)value);
		super.setValue(value);
	}
}
