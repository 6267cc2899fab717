/*
 * Shows an about window with the program name, its version and extended version, and the Java and
 * operating system versions in use. Both the close button and the window's close box go through
 * chiudi.
 */
package com.cymelia.main;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Form di informazioni sul programma: nome, versione, Java e sistema operativo.
 */
public class InformazioniSu extends JFrame {

	/**
	 * Menu che ha aperto il form, o null.
	 */
	private final MenuMain menuMain;

	/**
	 * Costruttore.
	 * @param menuMain Menu che ha aperto il form, che lo chiude; null se il form si chiude da sé.
	 */
	public InformazioniSu(MenuMain menuMain) {
		this.menuMain = menuMain;
		ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.main.testi", TrenoMain.lingua);
		setTitle(testi.getString("MainForm.InformazioniSu"));
		setIconImage(TrenoMain.trenoNaming.getWindowIcon());
		// The close box does nothing by itself; the listener below sends it through chiudi, the
		// same path as the button, so a menu that opened the window always gets to close it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override public void windowClosing(java.awt.event.WindowEvent evt)
				{ chiudi(); }
		});
		JPanel pannelloTesti = new JPanel(new GridLayout(0, 1, 4, 4));
		pannelloTesti.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
		pannelloTesti.add(new JLabel(TrenoMain.trenoNaming.getSoftwareName()));
		// The version text is a pattern from the bundle, filled with versioneProgramma and
		// versioneEstesaProgramma in that order.
		pannelloTesti.add(new JLabel(MessageFormat.format(testi.getString("InformazioniSu.versione"),
				TrenoMain.versioneProgramma, TrenoMain.versioneEstesaProgramma)));
		pannelloTesti.add(new JLabel("Java " + System.getProperty("java.version") + " - "
				+ System.getProperty("os.name") + " " + System.getProperty("os.version")));
		JButton chiudi = new JButton(testi.getString("InformazioniSu.chiudi"));
		chiudi.addActionListener(evt -> chiudi());
		JPanel pannelloPulsanti = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pannelloPulsanti.add(chiudi);
		getContentPane().add(pannelloTesti, BorderLayout.CENTER);
		getContentPane().add(pannelloPulsanti, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * With an opening menu, closing is left to menuMain.chiudiInformazioniSu; without one, the
	 * window disposes itself.
	 */
	private void chiudi() {
		if (menuMain != null)
			menuMain.chiudiInformazioniSu();
		else
			dispose();
	}
}
