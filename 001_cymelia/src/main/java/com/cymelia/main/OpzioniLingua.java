/*
 * Lets the user pick the program language, offering only the languages whose texts exist. The
 * constructor tests each candidate tag against the texts bundle and fills the combo box. carica
 * selects the entry matching the language stored in TrenoMain.defaultData, and salva writes the
 * selected entry's tag back there.
 */
package com.cymelia.main;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Form per la scelta della lingua del programma, fra quelle di cui ci sono i testi; la lingua
 * scelta vale dal prossimo avvio.
 */
public class OpzioniLingua extends FinestraOpzioni {

	/**
	 * Lingue candidate; sono offerte quelle di cui esistono i testi (l'inglese sempre).
	 */
	private static final String[] LINGUE = { "en", "it", "de", "fr", "es", "nl", "no", "sv", "da" };

	private final JComboBox<Locale> jComboBoxLingua;

	public OpzioniLingua(TrenoMain trenoMain) {
		super(trenoMain, "OpzioniLingua.titolo");
		Vector<Locale> lingue = new Vector<>();
		for (String tag : LINGUE) {
			Locale locale = Locale.forLanguageTag(tag);
			// The no-fallback control stops the lookup from falling back to the default locale, so
			// a tag without its own bundle gets the base bundle, whose locale has a different
			// language.
			ResourceBundle rb = ResourceBundle.getBundle("com.cymelia.main.testi", locale,
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
			// For example "de" with no German bundle yields a bundle whose language is not "de",
			// so it is skipped. The default language is always kept, even though its texts may
			// come from the base bundle.
			if (tag.equals(DefaultData.LINGUA_PREDEFINITA) || rb.getLocale().getLanguage().equals(locale.getLanguage()))
				lingue.add(locale);
		}
		jComboBoxLingua = new JComboBox<>(lingue);
		jComboBoxLingua.setRenderer(new DefaultListCellRenderer() {
			@Override public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				// Each entry shows its language name written in that same language, so a user can
				// find their own language whatever the current one is.
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null)
					l.setText(((Locale) value).getDisplayLanguage((Locale) value));
				return l;
			}
		});
		aggiungiRiga("OpzioniLingua.lingua", jComboBoxLingua);
		aggiungiRiga(null, new JLabel(testi.getString("OpzioniLingua.riavvio")));
	}

	@Override
	protected void carica() {
		Locale scelta = Locale.forLanguageTag(TrenoMain.defaultData.getLingua());
		for (int i = 0; i < jComboBoxLingua.getItemCount(); i++) {
			// Only the language part is compared, so a stored tag with a region still selects its
			// plain-language entry. If nothing matches, the current selection is left unchanged.
			if (jComboBoxLingua.getItemAt(i).getLanguage().equals(scelta.getLanguage()))
				jComboBoxLingua.setSelectedIndex(i);
		}
	}

	@Override
	protected void salva() {
		Locale scelta = (Locale) jComboBoxLingua.getSelectedItem();
		// A null selection leaves the stored language unchanged.
		if (scelta != null)
			TrenoMain.defaultData.setLingua(scelta.toLanguageTag());
	}
}
