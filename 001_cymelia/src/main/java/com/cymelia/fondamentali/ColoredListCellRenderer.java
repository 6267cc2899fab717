package com.cymelia.fondamentali;

import com.cymelia.strutture.DatiColoredListCellModel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * 
 * Renderizzatore di JList che permette di impostare i colori di sfondo e primo piano per ogni elemento.
 * 
 * Alla classe devono essere associati dei DatiColoredListCellModel.
 * 
 * Se i colori non sono specificati vengono usati quelli della lista.
 * 
 * Per applicare questa personalizzazione usare setCellRenderer(new ColoredListCellRenderer()).
 * 
 * @see DatiColoredListCellModel
 * 
 */
public class ColoredListCellRenderer implements ListCellRenderer<DatiColoredListCellModel> {
	/**
	 * Renderizzatore predefinito usato come base.
	 */
	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
	
	/**
	 * Missing colours are written back into the data object the first time it is drawn, so later
	 * changes to the list colours no longer affect that element.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, DatiColoredListCellModel dclcr, int index, boolean isSelected, boolean cellHasFocus) {
		JLabel renderer = (JLabel)defaultRenderer.getListCellRendererComponent(list, dclcr, index, isSelected, cellHasFocus);

		//Imposta i colori predefiniti se non specificati
		if (dclcr.foregroundSelected == null)
			dclcr.foregroundSelected = list.getSelectionForeground();
		if (dclcr.backgroundSelected == null)
			dclcr.backgroundSelected = list.getSelectionBackground();
		
		if (dclcr.foregroundNotSelected == null)
			dclcr.foregroundNotSelected = list.getForeground();
		if (dclcr.backgroundNotSelected == null)
			dclcr.backgroundNotSelected = list.getBackground();
		
		// The text comes from getValore(), overwriting whatever the default renderer took from
		// toString.
		renderer.setText(dclcr.getValore());
		if (isSelected) {
			renderer.setForeground(dclcr.foregroundSelected);
			renderer.setBackground(dclcr.backgroundSelected);
		} else {
			renderer.setForeground(dclcr.foregroundNotSelected);
			renderer.setBackground(dclcr.backgroundNotSelected);
		}
		
		return renderer;
	}
}
