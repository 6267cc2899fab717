/*
 * Swing window that collects a list of files, a station and two code types, then hands the files
 * to a CaricaRomaTermini loader and starts it. The constructor loads the localized texts and
 * restores the settings saved under the "ImportaRendicontazioneTermini" key in
 * TrenoMain.defaultData.salvataggi. It then fills both code-type combos and the station combo.
 * Changing the RFI code type rebuilds the station list. Each button and list handler first checks
 * cf.hasFinished(), so the file list and the loader cannot change while a load is running. The
 * loader gets this frame through imposta, and aggiornaProgressBar turns a processed-file count
 * into the bar's text and value.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

@SuppressWarnings("serial")
public class ImportaRendicontazioneTermini extends TrenoFrame implements TimetableRefreshable {
	/**
	 * Absolute paths in the order they were chosen; lm is always rebuilt from this list, so a row
	 * index in jFileList is also an index here.
	 */
	private List<String> filesList;
	private DefaultListModel<String> lm;
	private DBConnector con;
	/**
	 * Station name to station id for the current RFI code type; its keys are what jComboBoxRT
	 * shows, and the Go handler maps the selected name back to an id through it.
	 */
	private Map<String, Integer> nomiLocalitaRFI;
	/**
	 * Loader of the current or last run; a new one replaces it on each Go, so hasFinished() always
	 * refers to the latest run.
	 */
	private CaricaRomaTermini cf;
	private TrenoBase trenoBase;
	protected ResourceBundle testi;
	/**
	 * Filled once in the same order as the items of both code-type combos, so a combo's selected
	 * index picks the matching entry here.
	 */
	private List<DatiTipoCodice> listaDatiTipoCodice;
	/**
	 * Ids of the chosen code types; 0 when nothing was saved and the combos have not yet selected
	 * anything.
	 */
	private int idTipoCodiceRFI;
	private int idTipoCodiceRMTermini;
	/**
	 * Taken from the factory with this frame as owner and released with the same frame when the
	 * window closes.
	 */
	private InterfacciaOrario interfacciaOrario;
	private JButton jButtonAnnulla;
	private JButton jButtonGo;
	private JButton jButtonOpen;
	private JCheckBox jCheckBoxSovrascrivi;
	private JComboBox<String> jComboBoxRT;
	private JComboBox<String> jComboBoxTipoCodiceRFI;
	private JComboBox<String> jComboBoxTipoCodiceRomaTermini;
	private JList<String> jFileList;
	private JLabel jLabel1;
	private JLabel jLabelTipoCodiceRFI;
	private JLabel jLabelTipoCodiceRomaTermini;
	private JProgressBar jProgressBar;
	private JScrollPane jScrollPane1;

	/**
	 * Builds only the widgets and icon; fields set by the other constructor, such as cf, testi,
	 * filesList and con, stay null here.
	 */
	public ImportaRendicontazioneTermini() {
		initComponents();
		this.setIconImage(TrenoMain.trenoNaming.getWindowIcon());
	}

	public ImportaRendicontazioneTermini(TrenoBase tb) {
		// Must be set before the combos are filled below, because their item listeners call
		// aggiornaElencoStazioni, which reads it.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		this.initComponents();
		this.trenoBase = tb;
		// inizializzo la parte che gestisce la lingua
		try {
			// The bundle must exist and its VersioneProgramma must equal the running version;
			// otherwise the whole program ends through System.exit(0), not just this window.
			testi = ResourceBundle.getBundle("com.cymelia.importazioni.RFI.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		this.setTitle(testi.getString("ImportaRendicontazioneTermini.titolo"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jButtonOpen.setText(testi.getString("ImportaRendicontazioneTermini.scegliFile"));
		jButtonGo.setText(testi.getString("ImportaRendicontazioneTermini.carica"));
		jProgressBar.setString(testi.getString("ImportaRendicontazioneTermini.0di0"));
		jLabelTipoCodiceRFI.setText(testi.getString("ImportaRendicontazioneTermini.rfi"));
		jLabelTipoCodiceRomaTermini.setText(testi.getString("ImportaRendicontazioneTermini.rt"));
		jCheckBoxSovrascrivi.setText(testi.getString("ImportaRendicontazioneTermini.sovrascrivi"));
		// Creates the settings map on first use, so the later get(...) calls here, in the file
		// dialog and on close always find a map.
		if (TrenoMain.defaultData.salvataggi.get("ImportaRendicontazioneTermini") == null) {
			TrenoMain.defaultData.salvataggi.put("ImportaRendicontazioneTermini", new HashMap<String, Object>());
		}
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaRendicontazioneTermini");
		SalvataggiFrame.carica(this, valoriSalvati);
		// Values are read through toString and parseInt, so both the Integer written by the Go
		// handler and a numeric string are accepted; for example, a stored Integer 5 gives "5" and
		// then 5, and a missing key gives 0.
		idTipoCodiceRFI = (valoriSalvati.get("TipoCodiceRFI") != null) ? Integer.parseInt(valoriSalvati.get("TipoCodiceRFI").toString()) : 0;
		idTipoCodiceRMTermini = (valoriSalvati.get("TipoCodiceRMTermini") != null) ? Integer.parseInt(valoriSalvati.get("TipoCodiceRMTermini").toString()) : 0;
		this.filesList = new ArrayList<String>();
		lm = new DefaultListModel<String>();
		jFileList.setModel(lm);
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		// A loader is created here before any run so that cf is never null when the handlers call
		// hasFinished(). Its station id is 0 because no station has been picked yet.
		cf = new CaricaRomaTermini(con, interfacciaOrario, tb.datiScenario, 0, idTipoCodiceRMTermini);
		listaDatiTipoCodice = new LinkedList<DatiTipoCodice>(interfacciaOrario.getDatiComuni().getTipiCodice().values());
		Iterator<DatiTipoCodice> iLDTC = listaDatiTipoCodice.iterator();
		// The saved ids are kept apart because the listeners overwrite the fields while filling.
		int idSalvatoRFI = idTipoCodiceRFI;
		int idSalvatoRMTermini = idTipoCodiceRMTermini;
		// When the first item is added to an empty combo, the combo selects it and fires its item
		// listener, so the fields first take the first entry's id. A later setSelectedItem on a
		// match fires again with the saved type. If no entry matches, the first entry stays
		// selected. Selection goes by description, so when two types share a description the first
		// of them is chosen.
		while (iLDTC.hasNext()) {
			DatiTipoCodice dtc = iLDTC.next();
			jComboBoxTipoCodiceRFI.addItem(dtc.descrizioneCodice);
			jComboBoxTipoCodiceRomaTermini.addItem(dtc.descrizioneCodice);
			if (dtc.idTipoCodice == idSalvatoRFI) {
				jComboBoxTipoCodiceRFI.setSelectedItem(dtc.descrizioneCodice);
			}
			if (dtc.idTipoCodice == idSalvatoRMTermini) {
				jComboBoxTipoCodiceRomaTermini.setSelectedItem(dtc.descrizioneCodice);
			}
		}
		// Runs once more so the station list is built even when no listener fired, for example
		// when there are no code types and idTipoCodiceRFI keeps its saved value.
		aggiornaElencoStazioni();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jScrollPane1 = new JScrollPane();
		jFileList = new JList<String>();
		jButtonOpen = new JButton();
		jButtonGo = new JButton();
		jProgressBar = new JProgressBar();
		jComboBoxTipoCodiceRFI = new JComboBox<String>();
		jCheckBoxSovrascrivi = new JCheckBox();
		jComboBoxTipoCodiceRomaTermini = new JComboBox<String>();
		jLabelTipoCodiceRomaTermini = new JLabel();
		jLabelTipoCodiceRFI = new JLabel();
		jLabel1 = new JLabel();
		jComboBoxRT = new JComboBox<String>();
		jButtonAnnulla = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

		jFileList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jFileListMouseClicked(evt);
			}
		});
		jScrollPane1.setViewportView(jFileList);

		jButtonOpen.setText("Scegli file");
		jButtonOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonOpenActionPerformed(evt);
			}
		});

		jButtonGo.setText("Carica");
		jButtonGo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonGoActionPerformed(evt);
			}
		});

		jProgressBar.setString("0 di 0");
		jProgressBar.setStringPainted(true);

		jComboBoxTipoCodiceRFI.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jComboBoxTipoCodiceRFIItemStateChanged(evt);
			}
		});

		jCheckBoxSovrascrivi.setText("jCheckBox1");

		jComboBoxTipoCodiceRomaTermini.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jComboBoxTipoCodiceRomaTerminiItemStateChanged(evt);
			}
		});

		jLabelTipoCodiceRomaTermini.setText("TNaz");

		jLabelTipoCodiceRFI.setText("TNaz");

		jLabel1.setText("Roma Termini");

		jButtonAnnulla.setText("jButton1");
		jButtonAnnulla.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);

		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(jButtonOpen, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonGo, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)).addComponent(jProgressBar, GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jComboBoxRT, GroupLayout.PREFERRED_SIZE, 226, GroupLayout.PREFERRED_SIZE)).addGroup(layout.createSequentialGroup().addComponent(jLabelTipoCodiceRFI, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jComboBoxTipoCodiceRFI, GroupLayout.PREFERRED_SIZE, 226, GroupLayout.PREFERRED_SIZE).addGap(8, 8, 8).addComponent(jCheckBoxSovrascrivi, GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addComponent(jLabelTipoCodiceRomaTermini, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jComboBoxTipoCodiceRomaTermini, GroupLayout.PREFERRED_SIZE, 226, GroupLayout.PREFERRED_SIZE)).addComponent(jButtonAnnulla, GroupLayout.Alignment.TRAILING)).addContainerGap()));

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonGo).addComponent(jButtonOpen)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel1).addComponent(jComboBoxRT, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelTipoCodiceRFI).addComponent(jCheckBoxSovrascrivi).addComponent(jComboBoxTipoCodiceRFI, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelTipoCodiceRomaTermini).addComponent(jComboBoxTipoCodiceRomaTermini, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(26, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addComponent(jButtonAnnulla).addContainerGap()))));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void jFileListMouseClicked(MouseEvent evt) {// GEN-FIRST:event_jFileListMouseClicked
		// Ignored while a load runs, so the list the loader received is not changed under it.
		if (!cf.hasFinished())
			return;
		// A double click removes the selected file; the index can be used on filesList directly
		// because lm mirrors it row for row.
		if (evt.getClickCount() == 2) {
			int indice = jFileList.getSelectedIndex();
			// doppio clic senza alcun file selezionato
			if (indice < 0)
				return;
			filesList.remove(indice);
			aggiornaListaFiles();
		}
	}// GEN-LAST:event_jFileListMouseClicked

	private void jButtonOpenActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonOpenActionPerformed
		if (!cf.hasFinished())
			return;
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("ImportaRendicontazioneTermini.apriFile"));
		jfc.setMultiSelectionEnabled(true);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("storAscii");
		jfc.setFileFilter(filter);
		// The directory is stored as a File object (see the put below) and is cast back here.
		if (TrenoMain.defaultData.salvataggi.get("ImportaRendicontazioneTermini").get("Directory") != null) {
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("ImportaRendicontazioneTermini").get("Directory"));
		}
		int response = jfc.showOpenDialog(this);
		// On cancel nothing is added; choosing the same file twice adds its path twice.
		if (response == JFileChooser.APPROVE_OPTION) {
			File[] f = jfc.getSelectedFiles();
			for (int i = 0; i < f.length; i++) {
				filesList.add(f[i].getAbsolutePath());
			}
			// Remembers the parent folder of the selected file so the next dialog opens there.
			TrenoMain.defaultData.salvataggi.get("ImportaRendicontazioneTermini").put("Directory", jfc.getSelectedFile().getParentFile());
		}
		aggiornaListaFiles();
	}// GEN-LAST:event_jButtonOpenActionPerformed

	private void jButtonGoActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonGoActionPerformed
		if (!cf.hasFinished())
			return;
		// The bar's maximum is the file count; for example, 3 files give maximum 3 and value 0
		// before the loader starts.
		jProgressBar.setMaximum(filesList.size());
		jProgressBar.setStringPainted(true);
		jProgressBar.setString(MessageFormat.format(testi.getString("ImportaRendicontazioneTermini.fileInElaborazione1"), filesList.size()));
		jProgressBar.setValue(0);
		// The selected name is a key of nomiLocalitaRFI, which was built for the current RFI code
		// type, and it yields the station id passed to the new loader.
		int idRomaTermini = nomiLocalitaRFI.get(jComboBoxRT.getSelectedItem().toString());
		// A fresh loader per run carries the chosen station and Roma Termini code type; the
		// overwrite flag comes from the checkbox.
		cf = new CaricaRomaTermini(con, interfacciaOrario, trenoBase.datiScenario, idRomaTermini, idTipoCodiceRMTermini);
		cf.imposta(filesList, this, jCheckBoxSovrascrivi.isSelected());
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaRendicontazioneTermini");
		// Both ids are saved before the run starts, so they are kept even if the window is closed
		// mid-run; the constructor reads them back on the next opening.
		valoriSalvati.put("TipoCodiceRFI", new Integer(idTipoCodiceRFI));
		valoriSalvati.put("TipoCodiceRMTermini", new Integer(idTipoCodiceRMTermini));
		cf.start();
	}// GEN-LAST:event_jButtonGoActionPerformed

	private void jComboBoxTipoCodiceRFIItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxTipoCodiceRFIItemStateChanged
		// The combo index maps to listaDatiTipoCodice because both were filled in the same order;
		// the station list is rebuilt because station names depend on the RFI code type.
		DatiTipoCodice datiTipoCodice = listaDatiTipoCodice.get(jComboBoxTipoCodiceRFI.getSelectedIndex());
		idTipoCodiceRFI = datiTipoCodice.idTipoCodice;
		aggiornaElencoStazioni();
	}// GEN-LAST:event_jComboBoxTipoCodiceRFIItemStateChanged

	/**
	 * Only stores the id; it takes effect when the next loader is created in the Go handler.
	 */
	private void jComboBoxTipoCodiceRomaTerminiItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxTipoCodiceRomaTerminiItemStateChanged
		DatiTipoCodice datiTipoCodice = listaDatiTipoCodice.get(jComboBoxTipoCodiceRomaTermini.getSelectedIndex());
		idTipoCodiceRMTermini = datiTipoCodice.idTipoCodice;
	}// GEN-LAST:event_jComboBoxTipoCodiceRomaTerminiItemStateChanged

	/**
	 * Saves the frame state into the shared settings map and releases the timetable interface
	 * before disposing. The event is not read, so the cancel button can pass null.
	 */
	private void formWindowClosing(WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaRendicontazioneTermini");
		SalvataggiFrame.salva(this, valoriSalvati);
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}// GEN-LAST:event_formWindowClosing

	private void jButtonAnnullaActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonAnnullaActionPerformed
		this.formWindowClosing(null);
	}// GEN-LAST:event_jButtonAnnullaActionPerformed

	/**
	 * Rebuilds the visible list from filesList after every add or remove, keeping row indexes
	 * aligned with it.
	 */
	private void aggiornaListaFiles() {
		lm.clear();
		Iterator<String> is = filesList.iterator();
		while (is.hasNext()) {
			lm.addElement(is.next());
		}
	}

	/**
	 * A count below the file count shows an in-progress message with the count and the total; any
	 * larger count shows the completion text. For example, with 3 files, conta 2 gives the
	 * in-progress text and value 2, and conta 3 gives the completion text with a full bar.
	 */
	public synchronized void aggiornaProgressBar(int conta) {
		if (conta < filesList.size()) {
			jProgressBar.setString(MessageFormat.format(testi.getString("ImportaRendicontazioneTermini.fileInElaborazione2"), conta, filesList.size()));
			jProgressBar.setValue(conta);
		} else {
			jProgressBar.setString(testi.getString("ImportaRendicontazioneTermini.elaborazioneCompletata"));
			jProgressBar.setValue(conta);
		}
	}

	/**
	 * Replaces the station map and refills jComboBoxRT with its names sorted case-insensitively,
	 * so the combo always lists the stations of the current RFI code type.
	 */
	private void aggiornaElencoStazioni() {
		nomiLocalitaRFI = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(idTipoCodiceRFI);
		LinkedList<String> temp = new LinkedList<String>(nomiLocalitaRFI.keySet());
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		jComboBoxRT.removeAllItems();
		Iterator<String> iS = temp.iterator();
		while (iS.hasNext()) {
			jComboBoxRT.addItem(iS.next());
		}
	}

	// Implementazione delle interfacce

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {}

	/**
	 * Both interface callbacks are empty, so a timetable refresh does not rebuild the station
	 * list; it is rebuilt only in the constructor and when the RFI code type changes.
	 */
	@Override
	public void aggiornaBottoneSalva() {}
}
