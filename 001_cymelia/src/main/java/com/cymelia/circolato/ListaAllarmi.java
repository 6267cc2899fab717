/*
 * String list whose cells are drawn by a CustomRow renderer, set at construction.
 */
package com.cymelia.circolato;

import javax.swing.JList;

public class ListaAllarmi extends JList<String> {
	public ListaAllarmi() {
		super();
		
		setCellRenderer(new CustomRow());
	}

}
