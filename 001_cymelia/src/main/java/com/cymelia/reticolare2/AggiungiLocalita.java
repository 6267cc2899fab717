/*
 * Fills a name-to-id map once, in the constructor, from the infrastructure localities the grid has
 * not added yet, and rebuilds the list from that map on every edit of the filter field. OK is
 * enabled only while a row is selected. Confirming looks the chosen name up in the map and passes
 * its id to the grid before closing.
 */
package com.cymelia.reticolare2;

import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiLocalita;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Chooses a locality not yet in the grid timetable, by its name in the code type shown (filtered
 * by the text typed): OK puts it on the cursor, and the next click on the grid places it there.
 */
public class AggiungiLocalita extends JDialog
{
	private final Reticolare reticolare;
	/** Name -> id of the localities not yet in the grid, in name order. */
	private final Map<String, Integer> mapLocalita = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final JTextField jTextFiltro = new JTextField(20);
	private final JList<String> jListLocalita = new JList<>();
	private final JButton jButtonOk = new JButton();

	public AggiungiLocalita(Reticolare reticolare, int idTipoCodice)
	{
		// Modal and owned by the grid window, so setVisible on this dialog blocks the caller until
		// OK or cancel disposes it.
		super(reticolare, true);
		this.reticolare = reticolare;
		ResourceBundle testi = null;
		// A missing bundle, or one whose version text differs from the program's, ends the whole
		// program through System.exit.
		try
		{
			testi = ResourceBundle.getBundle("com.cymelia.reticolare2.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}
		setTitle(testi.getString("Reticolare.aggiungiLocalita"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		for (DatiLocalita dl : reticolare.interfacciaOrario.getInfrastruttura().mapLocalita().values())
		{
			// Localities already in the grid are left out, so the list only offers new ones.
			if (reticolare.getLocalitaAggiunte().contains(dl.idLocalita))
				continue;
			String nome = dl.mappaDescrizioni.get(idTipoCodice);
			// A locality with no name in this code type is shown as its id in brackets, e.g. (42).
			// Keys compare ignoring case, so two localities named Milano and MILANO share one row,
			// and the later one's id wins.
			mapLocalita.put(nome == null ? "(" + dl.idLocalita + ")" : nome, dl.idLocalita);
		}
		jListLocalita.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListLocalita.setVisibleRowCount(15);
		jListLocalita.addListSelectionListener(e -> jButtonOk.setEnabled(jListLocalita.getSelectedValue() != null));
		jTextFiltro.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				filtra();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				filtra();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				filtra();
			}
		});
		jButtonOk.setText(testi.getString("Generic.OK"));
		jButtonOk.addActionListener(e -> conferma());
		JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
		jButtonAnnulla.addActionListener(e -> dispose());
		JPanel bottoni = new JPanel();
		bottoni.add(jButtonOk);
		bottoni.add(jButtonAnnulla);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jTextFiltro, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(jListLocalita), BorderLayout.CENTER);
		getContentPane().add(bottoni, BorderLayout.SOUTH);
		// The first pass runs with empty text, and every name contains the empty string, so the
		// full list shows.
		filtra();
		pack();
		setLocationRelativeTo(reticolare);
	}

	/** Lists the localities whose name contains the filter text, ignoring case. */
	private void filtra()
	{
		String filtro = jTextFiltro.getText().trim().toLowerCase();
		jListLocalita.setListData(mapLocalita.keySet().stream().filter(n -> n.toLowerCase().contains(filtro)).toArray(String[]::new));
		// Refilling the list drops the old selection, so OK stays off until a new row is picked.
		jButtonOk.setEnabled(false);
	}

	private void conferma()
	{
		String nome = jListLocalita.getSelectedValue();
		// A press with nothing selected does nothing, and the dialog stays open.
		if (nome == null)
			return;
		// The shown name is the map key, so the lookup returns the id of exactly that row.
		reticolare.setLocalitaCursore(mapLocalita.get(nome));
		dispose();
	}
}
