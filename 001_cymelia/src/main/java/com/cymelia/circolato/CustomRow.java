package com.cymelia.circolato;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Row of the alarm list: alarms are drawn in red on alternating light backgrounds, so that
 * consecutive alarms stay apart.
 */
@SuppressWarnings("serial")
public class CustomRow extends DefaultListCellRenderer {

	private static final Color SFONDO_ALTERNATO = new Color(240, 240, 240);

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The base renderer sets the text and the selection colours; only unselected rows are
		// restyled.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (!isSelected) {
			// Even rows keep the list background and odd rows get light grey.
			setBackground(index % 2 == 0 ? list.getBackground() : SFONDO_ALTERNATO);
			setForeground(Color.RED);
		}
		return this;
	}
}
