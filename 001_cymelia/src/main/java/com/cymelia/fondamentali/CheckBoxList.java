/*
 * Shows a list of checkboxes that toggle on mouse press, with an optional tristate select-all box
 * as element 0. setListData puts the single shared header box in front of the data. A press
 * toggles the clicked box and calls its action listeners. A press on an item then works out the
 * header's state from the items, and a press on the header copies its state to every item.
 * Disabled items count as selected when the header state is worked out.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CheckBoxList extends JList<JCheckBox> {
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	private TristateCheckBox jc = null;
	private boolean selectAll;

	public CheckBoxList()
	{
		this(true);
	}
	
	public CheckBoxList(boolean selectAll) {
		this.selectAll = selectAll;
		setCellRenderer(new CellRenderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				
				try {
					// On an empty list locationToIndex gives -1, so this lookup throws and the
					// handler returns without repainting.
					JCheckBox checkbox = getModel().getElementAt(index);
					// A disabled box is always set unselected rather than toggled.
					checkbox.setSelected(!checkbox.isSelected() && checkbox.isEnabled());
					
					for (ActionListener al : checkbox.getActionListeners()) {
						//Repaint in caso di jcb.addCheckBoxListener()
						try {
							// Listeners get a null event, so they must not read it.
							al.actionPerformed(null);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (IndexOutOfBoundsException ex) {
					return;
				}

				// Without a header, index 0 is an ordinary item; aggiornaJCheckBox then returns at
				// once because jc is null.
				if (index > (CheckBoxList.this.selectAll ? 0 : -1))
					aggiornaJCheckBox();
				if (index == 0 && CheckBoxList.this.selectAll) { //cliccato su tutto
					switch (jc.getState()) {
					case SELECTED:
						selezionaTutto(true);
						break;
					case NOT_SELECTED:
						selezionaTutto(false);
						break;
					default:
						break;
					}
				}

				repaint();
			}
		});
		
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	private void selezionaTutto(boolean b) {
		// Starts at 1 to skip the header; only called when selectAll is true. Disabled items are
		// always cleared.
		for (int i = 1 ; i < getModel().getSize() ; i++) {
			JCheckBox checkbox = getModel().getElementAt(i);
			if (b && checkbox.isEnabled())
				checkbox.setSelected(true);
			else
				checkbox.setSelected(false);
		}

		repaint();
	}
	
	/**
	 * Ridisegna la lista aggiornando eventuali dati della JCheckbox al primo elemento.
	 */
	public void repaintAll() {
		aggiornaJCheckBox();
		repaint();
	}
	
	protected void aggiornaJCheckBox() {
		if (jc == null)
			return;
		
		//Gli elementi disabilitati contano come selezionati
		boolean tuttiSelezionati = true;
		boolean nessunoSelezionato = true;

		// Example: items selected, disabled and unselected give true, true, false, so both flags
		// end false and the header becomes INDETERMINATE. With no items after the header both stay
		// true and the header is selected.
		for (int i = 1 ; i < getModel().getSize() ; i++) {
			JCheckBox checkbox = getModel().getElementAt(i);

			boolean selected = checkbox.isSelected() || !checkbox.isEnabled();
			tuttiSelezionati = tuttiSelezionati & selected;
			nessunoSelezionato = nessunoSelezionato & !selected;
		}

		if (tuttiSelezionati)
			jc.setSelected(true);
		else if (nessunoSelezionato)
			jc.setSelected(false);
		else if (!tuttiSelezionati && !nessunoSelezionato)
			jc.setState(TristateCheckBox.State.INDETERMINATE);
		
		jc.repaint();
	}

	protected class CellRenderer implements ListCellRenderer<JCheckBox> {
		@Override
		public Component getListCellRendererComponent(JList list, JCheckBox
				checkbox, int index, boolean isSelected, boolean cellHasFocus)
		{
			if (checkbox instanceof TristateCheckBox) {
				TristateCheckBox tcb = (TristateCheckBox)checkbox;
				if (tcb.getState() == TristateCheckBox.State.INDETERMINATE) {
					// setSelected(true) comes first, then INDETERMINATE is set again so the header
					// keeps that state when drawn.
					tcb.setSelected(true);
					tcb.setState(TristateCheckBox.State.INDETERMINATE);
				}
				Font f = getFont().deriveFont(Font.ITALIC);
				tcb.setFont(f);
				
				tcb.setEnabled(isEnabled() && checkbox.isEnabled());
				tcb.setFocusPainted(false);
				tcb.setBorderPainted(false);
				
				return tcb;
			} else {
				checkbox.setEnabled(isEnabled() && checkbox.isEnabled());
				checkbox.setFont(getFont());
				checkbox.setFocusPainted(false);
				checkbox.setBorderPainted(true);
				checkbox.setBorder(isSelected ? UIManager.getBorder(
						"List.focusCellHighlightBorder") : noFocusBorder);

				return checkbox;
			}
		}
	}
	
	public static String getJCheckBoxText() {
		ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
		return testi.getString("Fondamentali.selezionaDeselezionaTutto");
	}

	public TristateCheckBox getJCheckBox() {
		// Built lazily once and reused; stays null when selectAll is false.
		if (jc==null && selectAll) {
			ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);

			jc = new TristateCheckBox(testi.getString("Fondamentali.selezionaDeselezionaTutto"));

			jc.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent evt) {
				}
			});
		}
		
		return jc;
	}

	@Override
	public void setListData(JCheckBox[] listData) {
		// Both overrides go through the Collection overload so the header is added there.
		setListData(new LinkedList<JCheckBox>(Arrays.asList(listData)));
	}

	@Override
	public void setListData(Vector<? extends JCheckBox> listData) {
		setListData(new LinkedList<JCheckBox>(listData));
	}
	
	public void setListData(Collection<JCheckBox> l) {
		LinkedList<JCheckBox> l2 = new LinkedList<JCheckBox>(l);
		
		// An empty list gets no header, so clicks on index 0 then reach an ordinary item.
		if (!l.isEmpty() && selectAll) {
			if (jc == null) {
				jc = getJCheckBox();
			}
			
			l2.addFirst(jc);
		}
		
		super.setListData(l2.toArray(new JCheckBox[l2.size()]));
		// Brings the header up to date with the new items' selection.
		aggiornaJCheckBox();
	}
}
