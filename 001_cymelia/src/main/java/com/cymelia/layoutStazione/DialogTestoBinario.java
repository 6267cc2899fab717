package com.cymelia.layoutStazione;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog of the station layout that asks one text about a track (its name, or the name of one of
 * its signals): OK applies it to the layout, Cancel closes; OK is enabled only while the text is
 * acceptable.
 */
abstract class DialogTestoBinario extends JDialog
{
	protected final LayoutStazione layoutStazione;
	protected final JTextField jTextField = new JTextField(20);
	protected final JButton jButtonOk = new JButton();

	DialogTestoBinario(LayoutStazione parent, boolean modal, ResourceBundle testi, String titolo, String testoIniziale)
	{
		super(parent, modal);
		this.layoutStazione = parent;
		setTitle(titolo);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// A null initial text is shown as empty.
		jTextField.setText(testoIniziale == null ? "" : testoIniziale);
		jButtonOk.setText(testi.getString("Generic.OK"));
		JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
		jButtonOk.addActionListener(e -> conferma());
		// Enter in the field confirms only under the same rule as the OK button.
		jTextField.addActionListener(e -> {
			if (jButtonOk.isEnabled())
				conferma();
		});
		jButtonAnnulla.addActionListener(e -> dispose());
		jTextField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				aggiornaOk();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				aggiornaOk();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				aggiornaOk();
			}
		});
		JPanel bottoni = new JPanel();
		bottoni.add(jButtonOk);
		bottoni.add(jButtonAnnulla);
		JPanel centro = new JPanel();
		centro.add(jTextField);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(centro, BorderLayout.CENTER);
		getContentPane().add(bottoni, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(jButtonOk);
		// The listener fires only on changes, so the initial text is checked here. This calls
		// isTestoAccettabile from the constructor, before subclass fields are assigned, so it may
		// rely only on its argument and the layout.
		aggiornaOk();
		pack();
		setLocationRelativeTo(parent);
	}

	private void aggiornaOk()
	{
		// Checked on the trimmed text, the same text applica receives, so leading or trailing
		// blanks never reach the layout.
		jButtonOk.setEnabled(isTestoAccettabile(jTextField.getText().trim()));
	}

	private void conferma()
	{
		applica(jTextField.getText().trim());
		// Closes only after applica returns; if it throws, the dialog stays open.
		dispose();
	}

	/** Whether the text may be applied. */
	abstract boolean isTestoAccettabile(String testo);

	/** Applies the text to the layout. */
	abstract void applica(String testo);
}
