package com.cymelia.main;

import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Costruisce la barra dei menu della finestra principale a DB connesso: il menu File e i menu di
 * ogni modulo registrato con TrenoMain.addMenu (TrenoBase e i plugins).
 */
public class MenuCreator {

	/**
	 * Riferimento al form principale.
	 */
	private final TrenoMain trenoMain;

	/**
	 * Costruttore.
	 * @param main Riferimento al form principale.
	 */
	public MenuCreator(TrenoMain main)
	{
		trenoMain = main;
	}

	/**
	 * Svuota la barra dei menu e la ripopola.
	 */
	public void popolaMenu()
	{
		ResourceBundle testi = trenoMain.testi;
		// Clearing first lets repeated calls rebuild the menus without duplicates.
		trenoMain.jMenuBar.removeAll();
		// MENU FILE
		JMenu menuFile = new JMenu(testi.getString("MainForm.FileMenu"));
		JMenuItem itemEsci = new JMenuItem(testi.getString("MainForm.Esci"));
		itemEsci.addActionListener(evt -> trenoMain.jMenuItemEsciActionPerformed(evt));
		menuFile.add(itemEsci);
		// The File menu is added before the modules' menus, so it always comes first.
		trenoMain.jMenuBar.add(menuFile);
		// menu dei moduli, nell'ordine di registrazione
		for (MenuInterface mi : trenoMain.getListaMenu())
			mi.createMenu();
		// Refreshes the bar after its menus were replaced.
		trenoMain.jMenuBar.updateUI();
	}
}
