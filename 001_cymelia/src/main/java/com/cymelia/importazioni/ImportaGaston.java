/*
 * A Swing window for picking zip files and loading them through CaricaGaston into the current
 * scenario's database. The constructor loads localized texts, restores the saved state under the
 * "ImportaGaston" key and builds the DBConnector and a first CaricaGaston. The file buttons and
 * list edit filesList, and lm is refilled from it after each change. The Carica button starts a
 * fresh CaricaGaston on that list, and aggiornaProgressBar turns a count into bar text. Every
 * handler but Annulla first returns unless cf.hasFinished(), so the list can't change during a
 * load.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.filechooser.FileFilter;

public class ImportaGaston extends TrenoFrame {

	protected TrenoBase trenoBase;

	protected ResourceBundle testi;

	/**
	 * Replaced by a new instance on each Carica press; the guards always query the latest one.
	 */
	private CaricaGaston cf;	

	/**
	 * Absolute paths in the order added; position i matches row i of jFileList because lm is
	 * rebuilt from this list.
	 */
	private List<String> filesList;

	private DefaultListModel<String> lm;

	private DBConnector con;

	/**
	 * Read by combo index, so element i must match combo entry i.
	 */
	private List<DatiTipoCodice> listaDatiTipoCodice;

	private int idTipoCodiceSelezionato;
	
	/**
	 * Stays false while the constructor runs, so combo events fired during setup are ignored.
	 */
	private boolean inizializzato;

	/**
	 * Sets up only the components and icon; none of the state from the other constructor is
	 * prepared.
	 */
	public ImportaGaston() {
		initComponents();
		setIconImage(TrenoMain.trenoNaming.getWindowIcon());
	}

	public ImportaGaston(TrenoBase tb) {
		inizializzato = false;
		
		//Inizializziamo qualunque component necessario 
		initComponents();
		trenoBase = tb;

		statement: {
			try {
				testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi",
						TrenoMain.lingua);
				// If the bundle is missing or its VersioneProgramma differs from the running
				// version, the whole program exits.
				if (!testi.getString("VersioneProgramma")
						.equals(TrenoMain.versioneProgramma))
					System.exit(0);
				break statement;
			} catch (MissingResourceException e) {
				System.exit(0);
			}
		}

		this.setTitle(testi.getString("ImportaGaston.titolo"));
		jButtonOpen.setText(testi.getString("ImportaGaston.scegliFile"));
		jButtonGo.setText(testi.getString("ImportaGaston.carica"));
		jProgressBar.setString(testi.getString("ImportaGaston.0di0"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		
	     // Creates the saved-values map on first use, so later code can fetch it without a null
	     // check.
	     if(TrenoMain.defaultData.salvataggi.get("ImportaGaston") == null)
	        TrenoMain.defaultData.salvataggi.put("ImportaGaston", new HashMap<String, Object>());
	     Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaGaston");

	     SalvataggiFrame.carica(this, valoriSalvati);
	     
	     // Stored as an Integer in jButtonGoActionPerformed but read through toString, so any
	     // saved value type whose text is an integer works; absent means 0.
	     idTipoCodiceSelezionato = valoriSalvati.get("TipoCodice")!=null?Integer.parseInt(valoriSalvati.get("TipoCodice").toString()):0;
		
		//Variabili per gestire i files
		filesList = new ArrayList<String>();
		lm = new DefaultListModel<String>();
		jFileList.setModel(lm);
		
		//Connessione al DB
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		
		//Load thread
		cf = new CaricaGaston(con, tb, idTipoCodiceSelezionato);
		
		// Set last: cf now exists, so the hasFinished guards can't hit a null loader.
		inizializzato = true;

	}

	/**
	 * Creates the widgets and wires each listener to its private handler; the texts set here are
	 * overwritten by the bundle texts in the constructor.
	 */
	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jFileList = new JList<String>();
		jButtonOpen = new JButton();
		jButtonGo = new JButton();
		jProgressBar = new JProgressBar();
		jLabel1 = new JLabel();
		jComboBoxTipiCodice = new JComboBox<String>();
		jButtonAnnulla = new JButton();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		this.addWindowListener(new WindowAdapter() {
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

		jLabel1.setText("jLabel1");

		jComboBoxTipiCodice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jComboBoxTipiCodiceItemStateChanged(evt);
			}
		});

		jButtonAnnulla.setText("jButton1");
		jButtonAnnulla.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		// The list and progress bar stretch with the window, the two buttons split one row (209
		// each by default), and the combo keeps a fixed width of 223.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
							.addComponent(jButtonOpen, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jButtonGo, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
						.addComponent(jProgressBar, GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
						.addGroup(layout.createSequentialGroup()
							.addComponent(jLabel1)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 223, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(jButtonAnnulla)))
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jScrollPane1)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jButtonGo)
						.addComponent(jButtonOpen))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jLabel1)
						.addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jButtonAnnulla))
					.addGap(16, 16, 16))
		);
		pack();
	}

	/**
	 * Saves the frame's state into the map the constructor ensured, then disposes; the event is
	 * not read, so it may be null.
	 */
	private void formWindowClosing(WindowEvent evt) {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaGaston");
		
		SalvataggiFrame.salva(this, valoriSalvati);

		this.dispose();
	}

	private void jFileListMouseClicked(MouseEvent evt) {

		if(!cf.hasFinished()) return;
		
		// A double click removes the selected entry; the rebuild keeps list and view aligned, e.g.
		// removing index 1 of three paths leaves the old index 2 at index 1.
		if (evt.getClickCount() == 2) {
			int indice = jFileList.getSelectedIndex();
			if (indice >= 0) {
				filesList.remove(indice);
			}
			aggiornaListaFiles();
		}
	}

	private void jButtonOpenActionPerformed(ActionEvent evt) {
		
		if(!cf.hasFinished()) return;
		
		JFileChooser jfc = new JFileChooser();
		// The zip filter is the preselected choice, but "all files" stays available.
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("ImportaGaston.apriFile"));
		jfc.setMultiSelectionEnabled(true);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		final FileFilter filter = new SimpleFilter("zip");

		jfc.setFileFilter(filter);

		// Reopens in the folder stored after the last approved selection.
		if (TrenoMain.defaultData.salvataggi.get("ImportaGaston").get("Directory") != null)
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("ImportaGaston").get("Directory"));

		int response = jfc.showOpenDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			File[] f = jfc.getSelectedFiles();
			for (int i = 0; i < f.length; i++) {
				// Paths are appended without a duplicate check, so picking a file twice loads it
				// twice.
				filesList.add(f[i].getAbsolutePath());
			}
			// Stores the parent folder of the chooser's selected file.
			TrenoMain.defaultData.salvataggi.get("ImportaGaston").put("Directory", jfc.getSelectedFile().getParentFile());
		}

		aggiornaListaFiles();

	}

	private void jButtonGoActionPerformed(ActionEvent evt) {
		
		if(!cf.hasFinished()) return;
		
		int conta = 1;

		// The bar's range is the file count, e.g. 0 to 4 for four files.
		jProgressBar.setMaximum(filesList.size());
		jProgressBar.setStringPainted(true);

		jProgressBar.setString(MessageFormat.format(testi.getString("ImportaGaston.fileInElaborazione1"), filesList.size()));
		jProgressBar.setValue(0);
		
		// Each run gets a new loader, built with the code type selected at this moment.
		cf = new CaricaGaston(con, trenoBase, idTipoCodiceSelezionato);
		cf.imposta(filesList, this);

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaGaston");
        // Saved now, so the next window opening restores this code type.
        valoriSalvati.put("TipoCodice", new Integer(idTipoCodiceSelezionato));
		
		cf.start();

	}

	private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {
		
		if(!inizializzato) return;
		
		// Maps the combo index to the list entry at the same position and keeps its idTipoCodice
		// for the next load.
		DatiTipoCodice datiTipoCodice = listaDatiTipoCodice.get(jComboBoxTipiCodice.getSelectedIndex());
		idTipoCodiceSelezionato = datiTipoCodice.idTipoCodice;

	}

	private void jButtonAnnullaActionPerformed(ActionEvent evt) {

		// Same path as closing the window: state is saved, then the frame disposed.
		formWindowClosing(null);

	}

	/**
	 * Rebuilds the model from scratch instead of patching it, so it always mirrors filesList
	 * exactly.
	 */
	private void aggiornaListaFiles() {
		lm.clear();
		for (Iterator<String> is = filesList.iterator(); is.hasNext();) {
			lm.addElement(is.next());
		}
	}
	
	/**
	 * Synchronized on the frame. A count below the list size shows progress text, e.g. conta 2
	 * with 5 files gives the text for 2 of 5 and the bar at 2/5. A count of 5 or more shows the
	 * completion text and sets the value to conta.
	 */
	public synchronized void aggiornaProgressBar(int conta) {
		if (conta < filesList.size()){
			jProgressBar.setString(MessageFormat.format(testi.getString("ImportaGaston.fileInElaborazione2"), conta, filesList.size()));
			jProgressBar.setValue(conta);
		}else{
			jProgressBar.setString(testi.getString("ImportaGaston.elaborazioneCompletata"));
			jProgressBar.setValue(conta);
		}
	}
	
	// Variables declaration - do not modify
	javax.swing.JButton jButtonAnnulla;
	javax.swing.JButton jButtonGo;
	javax.swing.JButton jButtonOpen;
	javax.swing.JComboBox<String> jComboBoxTipiCodice;
	javax.swing.JList<String> jFileList;
	javax.swing.JLabel jLabel1;
	javax.swing.JProgressBar jProgressBar;
	javax.swing.JScrollPane jScrollPane1;
	// End of variables declaration

}
