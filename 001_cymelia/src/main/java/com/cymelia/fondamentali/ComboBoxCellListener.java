package com.cymelia.fondamentali;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;

/**
 * Classe per permettere l'accettazione della cella su pressione del tasto Enter quando si trova nel campo
 * relativo ad una JComboBox.
 * 
 * @see CellListenerInterface
 */
public class ComboBoxCellListener implements KeyListener {
	/**
	 * Riga in cui si trova la cella relativa alla JComboBox.
	 */
	private int row;
	
	/**
	 * Colonna in cui si trova la cella relativa alla JComboBox.
	 */
	private int col;
	
	/**
	 * JComboBox corrispondente alla cella in posizione row e col.
	 */
	private JComboBox jcb;
	
	/**
	 * Listener da chiamare alla pressione del tasto Enter.
	 */
	private CellListenerInterface cli;
	
	
	/**
	 * Costruttore.
	 * 
	 * @param row Riga della cella.
	 * @param col Colonna della cella.
	 * @param jcb JComboBox della cella.
	 * @param cli Listener da chiamare alla pressione del tasto Enter.
	 */
	public ComboBoxCellListener(int row, int col, JComboBox jcb, CellListenerInterface cli) {
		this.row = row;
		this.col = col;
		this.jcb = jcb;
		this.cli = cli;
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		// Acts in keyTyped, where Enter arrives as the key char; without a listener, Enter is
		// ignored.
		if (e.getKeyChar() == KeyEvent.VK_ENTER && cli != null) {
			// Passes the combo's selected item, which may be null when nothing is selected.
			Object o = jcb.getSelectedItem();
			
			cli.cellEnterPressed(o, row, col);
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

}
