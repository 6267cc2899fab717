package com.cymelia.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Base dei form delle opzioni: righe etichetta/campo, pulsanti OK e Annulla. OK scrive i valori
 * nelle impostazioni e le salva, Annulla (o la chiusura) rimette i valori delle impostazioni.
 */
abstract class FinestraOpzioni extends JDialog {

	protected final TrenoMain trenoMain;
	protected final ResourceBundle testi;
	private final JPanel pannelloCampi = new JPanel(new GridBagLayout());
	private int righe = 0;
	protected final JPanel pannelloPulsanti = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	protected FinestraOpzioni(TrenoMain trenoMain, String chiaveTitolo) {
		// Not modal: the main window stays usable while the form is open.
		super(trenoMain, false);
		this.trenoMain = trenoMain;
		this.testi = trenoMain.testi;
		setTitle(testi.getString(chiaveTitolo));
		setIconImage(TrenoMain.trenoNaming.getWindowIcon());
		// Closing only hides the form; the next showing reloads the fields, so unconfirmed edits
		// are lost.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		pannelloCampi.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText", TrenoMain.lingua));
		ok.addActionListener(evt -> {
			// salva runs before salvaDati so the file receives the new values.
			salva();
			TrenoMain.defaultData.salvaDati();
			setVisible(false);
		});
		JButton annulla = new JButton(UIManager.getString("OptionPane.cancelButtonText", TrenoMain.lingua));
		// Only hides: the fields are overwritten by carica on the next showing, so the settings
		// are left as they were.
		annulla.addActionListener(evt -> setVisible(false));
		pannelloPulsanti.add(ok);
		pannelloPulsanti.add(annulla);
		getContentPane().add(pannelloCampi, BorderLayout.CENTER);
		getContentPane().add(pannelloPulsanti, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
	}

	/**
	 * Aggiunge una riga al form.
	 * @param chiaveEtichetta Chiave del testo dell'etichetta, o null per una riga senza etichetta.
	 */
	protected void aggiungiRiga(String chiaveEtichetta, Component campo) {
		GridBagConstraints c = new GridBagConstraints();
		// Each row takes its own grid line; righe counts the rows added.
		c.gridy = righe++;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		if (chiaveEtichetta != null) {
			c.gridx = 0;
			pannelloCampi.add(new JLabel(testi.getString(chiaveEtichetta)), c);
		}
		// The field always goes in column 1, so rows without a label leave column 0 empty and all
		// fields line up.
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		pannelloCampi.add(campo, c);
	}

	/**
	 * Mostrando il form i campi riprendono i valori delle impostazioni.
	 */
	@Override
	public void setVisible(boolean visibile) {
		// Reloads only when going from hidden to shown; a call on a form already visible keeps the
		// current edits.
		if (visibile && !isVisible()) {
			carica();
			// pack runs after carica so the size fits the loaded values.
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visibile);
	}

	/** Mette nei campi i valori delle impostazioni. */
	protected abstract void carica();

	/** Scrive nelle impostazioni i valori dei campi. */
	protected abstract void salva();
}
