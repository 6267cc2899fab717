/*
 * Shows a window for exporting the timetable in RailML: the user picks which code types feed the
 * name, code, description and station track fields, optionally a rolling stock file, and a list of
 * train numbers, and RailMLWriter24NOR.esporta writes the XML file. The constructor loads the
 * localized texts, builds the form, fills the four combo boxes from the code type names and then
 * restores earlier choices from the map that trenoBase keeps under the key "RailMLExport24NOR". OK
 * starts ThreadEsportazione, which runs esporta. esporta asks for the target file, collects the
 * trains, packs everything into an InformazioniEsportazione24NOR, calls the writer and reports the
 * outcome. Closing saves the choices back into the same map and releases the timetable interface.
 */
package com.cymelia.railml;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Several overrides below (print, save, dataRefreshed, aggiornaBottoneSalva) have empty bodies.
 * The only behaviour that comes from outside the window is close and updateTrainsList.
 */
public class RailMLExport24NOR extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

	private static final String nomeModulo = "RailMLExport24NOR";
	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	/**
	 * Non-null while an export is running. jButtonOKActionPerformed ignores clicks while it is
	 * set, and esporta's finally block clears it again, whatever the outcome.
	 */
	private ThreadEsportazione threadEsportazione = null;
	/**
	 * Replaced by a new ParserLog whenever the user approves a file in either chooser. addEvent
	 * writes into it, so addEvent needs one of those approvals to have happened first.
	 */
	private ParserLog log;

	/**
	 * Runs esporta on its own thread instead of the event handler, holding the window that started
	 * it.
	 */
	private class ThreadEsportazione extends Thread {
    	
    	RailMLExport24NOR rme;

		private ThreadEsportazione(RailMLExport24NOR rme) {
			this.rme = rme;
		}

		@Override
		public void run() {
			rme.esporta();
		}

	}

    /** Creates new form RailMLExport24NOR */
    public RailMLExport24NOR() {
        // Builds only the form. trenoBase, interfacciaOrario and testi stay null, so the texts,
        // combo contents and every handler that uses those fields depend on the other constructor.
        initComponents();
    }
    
    public RailMLExport24NOR(TrenoBase tb) {

    	trenoBase = tb;
    	// The window passes itself as the owner. close hands the same object to
    	// releaseInterfacciaOrario, pairing the two calls.
    	interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
    	
		try {
			// The bundle's VersioneProgramma entry must equal TrenoMain.versioneProgramma,
			// otherwise the process exits. A missing bundle or missing key throws
			// MissingResourceException, which also ends in System.exit.
			testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
			if (testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma) == false)
				System.exit(0);
		}
		catch (MissingResourceException e) {
			System.exit(0);
		}

        // Order matters: caricaTesti and aggiornaTipiCodice need testi and interfacciaOrario, and
        // caricaDati must come after the combos are filled. A non-editable JComboBox ignores
        // setSelectedItem for an item it does not contain.
        initComponents();
        
        caricaTesti();
        aggiornaTipiCodice();
        
    	caricaDati();
    }
    
    /**
     * errore stays false only when the writer returns true and nothing throws. Cancelling the file
     * dialog returns from the try, but the finally block still runs: threadEsportazione is cleared
     * and, with errore still false, the completion message is shown.
     */
    private void esporta() {
    	
    	boolean errore = false;
    	
    	try {
			JFileChooser jfc = new JFileChooser();
			jfc.setAcceptAllFileFilterUsed(true);
			jfc.setDialogTitle(testi.getString("RailMLExport.selezionaFile"));
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			FileFilter filter = new SimpleFilter("xml");
			jfc.setFileFilter(filter);
			// The saved "Directory" entry is the parent folder stored after the previous export.
			// It is cast to File, the type stored there.
			if (trenoBase.getValoriSalvati("RailMLExport24NOR").get("Directory") != null) {
				jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("RailMLExport24NOR").get("Directory"));
			}
			int response = jfc.showOpenDialog(this);
			if (response != JFileChooser.APPROVE_OPTION)
				return;
			log = new ParserLog();
			File file = jfc.getSelectedFile();
			// Appends the extension when the canonical path lacks it. For example "orario" becomes
			// "orario.xml", while "orario.xml" is kept. The check is case-sensitive, so
			// "ORARIO.XML" becomes "ORARIO.XML.xml".
			if (file.getCanonicalPath().endsWith(".xml") == false)
				file = new File(file.getCanonicalPath() + ".xml");
			trenoBase.getValoriSalvati("RailMLExport24NOR").put("Directory", file.getParentFile());
			// Puts the window into its loading state with a localized message. sblocca in the
			// finally block is the counterpart and runs on success, failure and exception alike.
			setInCaricamento(testi.getString("RailMLExport.esportazioneInCorso"));
			setIndeterminate(true);
			setAnnullabile(false);
			// The matching trains are copied into a new HashSet, so duplicates collapse and the
			// removals below touch only this copy.
			Set<IDTreno> setTreni = new HashSet<IDTreno>(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaNumeriTreno.getText()));
			// Con la lista vuota si escludono i treni delle collezioni non attive
			if (jTextAreaNumeriTreno.getText().trim().isEmpty()) {
				// Removal goes through the iterator. Removing through the set during the walk
				// would make the iterator throw ConcurrentModificationException.
				Iterator<IDTreno> iIDT = setTreni.iterator();
				while (iIDT.hasNext()) {
					IDTreno idT = iIDT.next();
					int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idT);
					if (interfacciaOrario.getRotabili().isCollezioneAttiva(idCollezione) == false)
						iIDT.remove();
				}
			}
			InformazioniEsportazione24NOR ie = new InformazioniEsportazione24NOR();
			ie.setTreni = setTreni;
			ie.file = file;
			// Only a path that exists is passed on. A path to nothing gives fileRS == null, so the
			// writer receives either an existing path or no rolling stock file at all.
			File f = new File(jTextFileRS.getText());
			ie.fileRS = f.exists() ? f : null;
			ie.trenoBase = trenoBase;
			// These flags, and esportaOcpDesignator below, are fixed here. The window offers no
			// control for them.
			ie.esportaNomiArchi = true;
			ie.esportaPeriodicita = true;
			ie.usaTagPersonalizzati = false;
			ie.esportaSemprePiazzamento = true;
			ie.esportaArchi = true;
			ie.rme = this;
			// Keys each code type by its description, because the combo items are compared against
			// getDescrizione(). If two code types share a description, the later put wins. A combo
			// text matching no description, such as the "tipoCodiceNonUsare" entry unless some
			// code type has that exact description, yields null for that field.
			HashMap<String, IDatiTipoCodice> mapNomiTipoCodice = new HashMap<String, IDatiTipoCodice>();
			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
				mapNomiTipoCodice.put(dtc.getDescrizione(), dtc);
			// An empty combo has no selected item, so toString() throws here. The catch block then
			// reports the export as failed.
			ie.tipoCodiceName = mapNomiTipoCodice.get(jComboBoxTipoCodiceName.getSelectedItem().toString());
			ie.tipoCodiceBinariStazione = mapNomiTipoCodice.get(jComboBoxTipoCodiceBinariStazione.getSelectedItem().toString());
			ie.tipoCodiceCode = mapNomiTipoCodice.get(jComboBoxTipoCodiceCode.getSelectedItem().toString());
			ie.tipoCodiceDescription = mapNomiTipoCodice.get(jComboBoxTipoCodiceDescription.getSelectedItem().toString());
			ie.esportaOcpDesignator = true;
			// The writer returns true for success. Here the result is inverted into errore.
			errore = RailMLWriter24NOR.esporta(interfacciaOrario, ie) == false;
    	} catch (Exception ex) {
    		// Any exception from the dialog, the train lookup or the writer ends here. It is
    		// printed and shown to the user as the generic export error.
    		ex.printStackTrace();
    		errore = true;
    	}
    	finally {
    		// Cleared first so that another OK click can start a new export once this one has
    		// ended.
    		threadEsportazione = null;
			sblocca();
			// The log is created only after the user approves the file dialog, so if this window
			// has never had a log, cancelling the dialog leaves it null. A log left over from an
			// earlier export or from picking the rolling stock file is finished again instead.
			if (log != null)
				log.finish();
			// Exactly one of the two dialogs appears at the end of every run, chosen only by
			// errore.
			if (errore == false)
				TrenoOptionPane.showMessageDialog(this, testi.getString("RailMLExport.esportazioneCompletata"), testi.getString("RailMLExport.esportazioneCompletataTitolo"), JOptionPane.QUESTION_MESSAGE);
			else
				TrenoOptionPane.showMessageDialog(this, testi.getString("RailMLExport.erroreEsportazione"), testi.getString("RailMLExport.erroreEsportazioneTitolo"), JOptionPane.WARNING_MESSAGE);
    	}
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaNumeriTreno = new javax.swing.JTextArea();
        jButtonOK = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jLabelListaTreni = new javax.swing.JLabel();
        jPanelStationNames = new javax.swing.JPanel();
        jComboBoxTipoCodiceDescription = new javax.swing.JComboBox<String>();
        jLabelTipoCodiceDescription = new javax.swing.JLabel();
        jComboBoxTipoCodiceName = new javax.swing.JComboBox<String>();
        jLabelTipoCodiceCode = new javax.swing.JLabel();
        jComboBoxTipoCodiceCode = new javax.swing.JComboBox<String>();
        jLabelTipoCodiceName = new javax.swing.JLabel();
        jPanelStationTracksName = new javax.swing.JPanel();
        jLabelTipoCodiceBinariStazione = new javax.swing.JLabel();
        jComboBoxTipoCodiceBinariStazione = new javax.swing.JComboBox<String>();
        jTextFileRS = new javax.swing.JTextField();
        jLabelFileRS = new javax.swing.JLabel();
        jButtonFileRS = new javax.swing.JButton();

        // The window is disposed on close. The listener below also routes the close button through
        // close(), so the saving and releasing steps run there too.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jTextAreaNumeriTreno.setColumns(20);
        jTextAreaNumeriTreno.setRows(5);
        jScrollPane1.setViewportView(jTextAreaNumeriTreno);

        // Placeholder texts. caricaTesti replaces them with the bundle's texts after
        // initComponents.
        jButtonOK.setText("jButton1");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelListaTreni.setText("jLabel2");

        jPanelStationNames.setBorder(javax.swing.BorderFactory.createTitledBorder(""));

        jLabelTipoCodiceDescription.setText("jLabel1");

        jLabelTipoCodiceCode.setText("jLabel2");

        jLabelTipoCodiceName.setText("jLabel1");

        // In this panel the first row holds the code label and combo on the left and the name
        // label and combo on the right. The description label and combo sit on a second row that
        // shares the left column.
        javax.swing.GroupLayout jPanelStationNamesLayout = new javax.swing.GroupLayout(jPanelStationNames);
        jPanelStationNames.setLayout(jPanelStationNamesLayout);
        jPanelStationNamesLayout.setHorizontalGroup(
            jPanelStationNamesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelStationNamesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelStationNamesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelStationNamesLayout.createSequentialGroup()
                        .addComponent(jLabelTipoCodiceDescription)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipoCodiceDescription, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanelStationNamesLayout.createSequentialGroup()
                        .addComponent(jLabelTipoCodiceCode)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipoCodiceCode, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 35, Short.MAX_VALUE)
                .addComponent(jLabelTipoCodiceName)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxTipoCodiceName, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jPanelStationNamesLayout.setVerticalGroup(
            jPanelStationNamesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelStationNamesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelStationNamesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodiceCode, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodiceCode)
                    .addComponent(jLabelTipoCodiceName)
                    .addComponent(jComboBoxTipoCodiceName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelStationNamesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodiceDescription)
                    .addComponent(jComboBoxTipoCodiceDescription, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jPanelStationTracksName.setBorder(javax.swing.BorderFactory.createTitledBorder(""));

        jLabelTipoCodiceBinariStazione.setText("jLabel1");

        javax.swing.GroupLayout jPanelStationTracksNameLayout = new javax.swing.GroupLayout(jPanelStationTracksName);
        jPanelStationTracksName.setLayout(jPanelStationTracksNameLayout);
        jPanelStationTracksNameLayout.setHorizontalGroup(
            jPanelStationTracksNameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelStationTracksNameLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTipoCodiceBinariStazione)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxTipoCodiceBinariStazione, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelStationTracksNameLayout.setVerticalGroup(
            jPanelStationTracksNameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelStationTracksNameLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelStationTracksNameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodiceBinariStazione)
                    .addComponent(jComboBoxTipoCodiceBinariStazione, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jLabelFileRS.setText("jLabel1");

        jButtonFileRS.setText("jButton1");
        jButtonFileRS.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFileRSActionPerformed(evt);
            }
        });

        // From top to bottom the content pane stacks the station names panel, the station tracks
        // panel, the rolling stock file row, the train list label with its text area, and the OK
        // and cancel buttons.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelStationNames, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelStationTracksName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 323, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelListaTreni)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelFileRS)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFileRS)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonFileRS)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanelStationNames, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelStationTracksName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFileRS, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFileRS)
                    .addComponent(jButtonFileRS))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabelListaTreni, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 134, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * A new thread is created on each accepted click, since a Thread object can be started only
     * once.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
    	if (threadEsportazione != null)
    		return;
    	threadEsportazione = new ThreadEsportazione(this);
    	threadEsportazione.start();
    }//GEN-LAST:event_jButtonOKActionPerformed

    /**
     * Cancel behaves like closing the window: choices are saved and the timetable interface is
     * released.
     */
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
    	close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Picks the rolling stock file and only writes its canonical path into jTextFileRS. No
     * extension is added here. Its folder is remembered under "DirectoryRS", separate from the
     * export folder's "Directory". If getCanonicalPath throws IOException, the text field keeps
     * its previous value.
     */
    private void jButtonFileRSActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFileRSActionPerformed
    	JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("RailMLExport.selezionaFile"));
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("rollingstock.dist");
		jfc.setFileFilter(filter);
		if (trenoBase.getValoriSalvati("RailMLExport24NOR").get("DirectoryRS") != null) {
			jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("RailMLExport24NOR").get("DirectoryRS"));
		}
		int response = jfc.showOpenDialog(this);
		if (response != JFileChooser.APPROVE_OPTION)
			return;
		log = new ParserLog();
		File file = jfc.getSelectedFile();
		trenoBase.getValoriSalvati("RailMLExport24NOR").put("DirectoryRS", file.getParentFile());
		try {
			jTextFileRS.setText(file.getCanonicalPath());
		} catch (IOException ex) {
		}
    }//GEN-LAST:event_jButtonFileRSActionPerformed

	@Override
	public void print() {
	}

	@Override
	public void save() {
	}

	/**
	 * The timetable interface is released here, pairing with the factory call in the constructor.
	 * salvaDati stores the current choices into trenoBase's map before the window is disposed.
	 */
	@Override
	public void close() {
		super.closeTrenoFrame();
		annullaTask();
		salvaDati();
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void aggiornaBottoneSalva() {
	}
	
	/**
	 * Each combo gets its saved choice, or else the first key from getNomiTipiCodice(), or null
	 * when there are none. A saved name that is no longer in the combo leaves the default
	 * selection from filling the combo in place. The station track entry uses the key
	 * "TipoCodiceBianariStazione", and salvaDati must write that exact spelling for the value to
	 * come back.
	 */
	private void caricaDati() {
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("RailMLExport24NOR");
		SalvataggiFrame.carica(this, valoriSalvati); 
		jComboBoxTipoCodiceCode.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceCode", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		jComboBoxTipoCodiceName.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceName", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		jComboBoxTipoCodiceDescription.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceDescription", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		jComboBoxTipoCodiceBinariStazione.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceBianariStazione", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		// FileRS defaults to the empty string, so the text field is never given null.
		jTextFileRS.setText(valoriSalvati.getOrDefault("FileRS", "").toString());
	}

	/**
	 * A combo with no selection leaves its earlier saved value in the map instead of erasing it.
	 * FileRS is always overwritten, even with empty text.
	 */
	private void salvaDati() {
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("RailMLExport24NOR");
		SalvataggiFrame.salva(this, valoriSalvati); 
		if (null != jComboBoxTipoCodiceCode.getSelectedItem())
			valoriSalvati.put("TipoCodiceCode", jComboBoxTipoCodiceCode.getSelectedItem());
		if (null != jComboBoxTipoCodiceName.getSelectedItem())
			valoriSalvati.put("TipoCodiceName", jComboBoxTipoCodiceName.getSelectedItem());
		if (null != jComboBoxTipoCodiceDescription.getSelectedItem())
			valoriSalvati.put("TipoCodiceDescription", jComboBoxTipoCodiceDescription.getSelectedItem());
		if (null != jComboBoxTipoCodiceBinariStazione.getSelectedItem())
			valoriSalvati.put("TipoCodiceBianariStazione", jComboBoxTipoCodiceBinariStazione.getSelectedItem());
		valoriSalvati.put("FileRS", jTextFileRS.getText());
	}

	/**
	 * jButtonFileRS shows the same text as the file chooser titles, both taken from the key
	 * "RailMLExport.selezionaFile".
	 */
	private void caricaTesti() {
		this.setTitle(testi.getString("RailMLExport24NOR.titolo"));
		jLabelTipoCodiceCode.setText(testi.getString("RailMLExport.tipoCodiceCode"));
		jLabelTipoCodiceName.setText(testi.getString("RailMLExport.tipoCodiceName"));
		jLabelTipoCodiceDescription.setText(testi.getString("RailMLExport.tipoCodiceDescription"));
		jLabelTipoCodiceBinariStazione.setText(testi.getString("RailMLExport.tipoCodiceBinariStazione"));
		jLabelFileRS.setText(testi.getString("RailMLExport.fileRS"));
		jButtonFileRS.setText(testi.getString("RailMLExport.selezionaFile"));
		jLabelListaTreni.setText(testi.getString("RailMLExport.listaTreni"));
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
	}

	/**
	 * All four combos list the same code type names in key set order. Only the description combo
	 * gets an extra localized first entry, added before the names. Adding to an empty JComboBox
	 * selects that first item, and caricaDati then overrides the selection.
	 */
	private void aggiornaTipiCodice() {
		jComboBoxTipoCodiceCode.removeAllItems();
		jComboBoxTipoCodiceName.removeAllItems();
		jComboBoxTipoCodiceDescription.removeAllItems();
		jComboBoxTipoCodiceDescription.addItem(testi.getString("RailMLExport.tipoCodiceNonUsare"));
		jComboBoxTipoCodiceBinariStazione.removeAllItems();
		for (String s : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
			jComboBoxTipoCodiceCode.addItem(s);
			jComboBoxTipoCodiceName.addItem(s);
			jComboBoxTipoCodiceDescription.addItem(s);
			jComboBoxTipoCodiceBinariStazione.addItem(s);
		}
	}
	
	@Override
	public void updateTrainsList(String trainsList) {
		jTextAreaNumeriTreno.setText(trainsList);
	}

	/**
	 * Passes false as the second argument of every event it adds. It throws NullPointerException
	 * while log is still null, before either file chooser has been approved.
	 */
	protected void addEvent(String str) {
		log.addEvent(str, false);
	}
	
	@SuppressWarnings("unused")
	protected class InformazioniEsportazione24NOR {
		
		File file;
		File fileRS;
		Set<IDTreno> setTreni;
		TrenoBase trenoBase;
		IDatiTipoCodice tipoCodiceCode;
		IDatiTipoCodice tipoCodiceName;
		IDatiTipoCodice tipoCodiceDescription;
		IDatiTipoCodice tipoCodiceBinariStazione;
		boolean esportaOcpDesignator;
		boolean esportaNomiArchi;
		boolean esportaPeriodicita;
		boolean usaTagPersonalizzati;
		boolean esportaSemprePiazzamento;
		boolean esportaArchi;
		RailMLExport24NOR rme;
		
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonFileRS;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JComboBox<String> jComboBoxTipoCodiceBinariStazione;
    private javax.swing.JComboBox<String> jComboBoxTipoCodiceCode;
    private javax.swing.JComboBox<String> jComboBoxTipoCodiceDescription;
    private javax.swing.JComboBox<String> jComboBoxTipoCodiceName;
    private javax.swing.JLabel jLabelFileRS;
    private javax.swing.JLabel jLabelListaTreni;
    private javax.swing.JLabel jLabelTipoCodiceBinariStazione;
    private javax.swing.JLabel jLabelTipoCodiceCode;
    private javax.swing.JLabel jLabelTipoCodiceDescription;
    private javax.swing.JLabel jLabelTipoCodiceName;
    private javax.swing.JPanel jPanelStationNames;
    private javax.swing.JPanel jPanelStationTracksName;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Text passed to getIDTrenoDaNumeroGlobMultiplo. When it is blank after trimming, esporta also
     * drops trains whose collection is not active.
     */
    private javax.swing.JTextArea jTextAreaNumeriTreno;
    /**
     * Path of the optional rolling stock file, persisted under "FileRS". It is used only if it
     * exists when the export starts.
     */
    private javax.swing.JTextField jTextFileRS;
    // End of variables declaration//GEN-END:variables

}
