/*
 * Edits the list of plugin JAR paths. The list model is the working copy: carica fills it from
 * defaultData.salvataggi under "Plugins" / "Lista", and salva writes it back as a new LinkedList.
 * The add and remove buttons change only the model, so nothing is stored until salva runs.
 */
package com.cymelia.main;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Form per la gestione dei plugins: la lista dei file JAR caricati alla connessione al DB,
 * conservata nei salvataggi "Plugins" -> "Lista".
 */
public class OpzioniPlugins extends FinestraOpzioni {

	private final DefaultListModel<String> modelloPlugins = new DefaultListModel<>();
	private final JList<String> jListPlugins = new JList<>(modelloPlugins);

	public OpzioniPlugins(TrenoMain trenoMain) {
		super(trenoMain, "OpzioniPlugins.titolo");
		jListPlugins.setVisibleRowCount(8);
		aggiungiRiga(null, new JScrollPane(jListPlugins));
		JButton aggiungi = new JButton(testi.getString("OpzioniPlugins.aggiungi"));
		aggiungi.addActionListener(evt -> {
			JFileChooser jfc = new JFileChooser();
			jfc.setFileFilter(new FileNameExtensionFilter("JAR", "jar"));
			if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				String file = jfc.getSelectedFile().getAbsolutePath();
				// Duplicates are skipped by comparing absolute path strings, which keeps each path
				// at most once in the list.
				if (!modelloPlugins.contains(file))
					modelloPlugins.addElement(file);
			}
		});
		JButton rimuovi = new JButton(testi.getString("OpzioniPlugins.rimuovi"));
		rimuovi.addActionListener(evt -> {
			// getSelectedValuesList returns a separate list, so elements can be removed from the
			// model while looping over it.
			for (String file : jListPlugins.getSelectedValuesList())
				modelloPlugins.removeElement(file);
		});
		JPanel pannello = new JPanel();
		pannello.add(aggiungi);
		pannello.add(rimuovi);
		aggiungiRiga(null, pannello);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void carica() {
		// Clearing first means repeated loads replace the entries instead of appending them a
		// second time.
		modelloPlugins.clear();
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("Plugins");
		// The instanceof test is false both when "Lista" is absent and when it holds another type;
		// in those cases the list stays empty.
		if (valoriSalvati != null && valoriSalvati.get("Lista") instanceof LinkedList)
			for (String file : (LinkedList<String>) valoriSalvati.get("Lista"))
				modelloPlugins.addElement(file);
	}

	@Override
	protected void salva() {
		// A fresh list is built so the stored value is separate from the live model.
		LinkedList<String> lista = new LinkedList<>();
		for (int i = 0; i < modelloPlugins.size(); i++)
			lista.add(modelloPlugins.get(i));
		// computeIfAbsent creates the "Plugins" map on the first save. Any other keys already in
		// that map are kept.
		TrenoMain.defaultData.salvataggi.computeIfAbsent("Plugins", k -> new HashMap<>()).put("Lista", lista);
	}
}
