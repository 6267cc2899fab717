/*
 * Presents a Swing form for importing trains from a TNaz text file together with a clients text
 * file and an xlsx settings-code file, then hands the work to an ImportaTreniTNazThread. The
 * constructor opens a DBConnector and an InterfacciaOrario for the current scenario, fills the two
 * code-type combos and the simulation-area combo, and restores choices saved under the
 * "ImportaTrenoDaTNaz" key; close writes them back and releases the InterfacciaOrario. The OK
 * handler passes this window to the thread as its IImportaTreniDaTNaz, through whose getters paths
 * and options can be read and through whose setLabelPasso, bloccaEditing and fineImport progress
 * can be reported. The enabled state of jButtonAnnulla is the shared busy flag: OK clears it,
 * fineImport sets it again, and both OK and close do nothing while it is cleared.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

/**
 * Gestisce la finestra della importazione dei treni da TNaz insieme ai file dei clienti
 */
public class ImportaTreniDaTNazFilesAggiuntivi extends TrenoFrame
		implements TimetableRefreshable,
			AcceleratedWindow,
			IImportaTreniDaTNaz
{

	/**
	 * Source of the scenario id, the main connection and the saved-values maps read by the
	 * constructor, the file choosers and close.
	 */
	protected TrenoBase trenoBase;
	/**
	 * Localized texts for the current language; every label, button and dialog title is read from
	 * it at the point of use.
	 */
	protected ResourceBundle testi;
	/**
	 * Database access bound to the current scenario id, used here only to read the simulation
	 * areas for the combo.
	 */
	protected DBConnector con;
	/**
	 * Obtained from InterfacciaOrarioFactory with this window as owner and handed back to the same
	 * factory in close; it supplies the code types and is passed to the import thread.
	 */
	protected InterfacciaOrario interfacciaOrario;
	/**
	 * Log path fixed when OK is pressed: the placeholder text when logging to file is ticked,
	 * otherwise null; getLogFile returns this snapshot, not the live field.
	 */
	protected String logFile;
	
	/**
	 * Built before initComponents because initComponents installs it on jComboBoxAreaSimulazione;
	 * its selected object is the simulation area the thread receives.
	 */
	private AreaSimulazioneComboBoxModel areaSimulazioneComboBoxModel;
	
	/**
	 * Besides cancelling, its enabled state marks whether an import is running: disabled from OK
	 * until fineImport.
	 */
	protected JButton jButtonAnnulla;
	protected JButton jButtonApriClienti;
	protected JButton jButtonApriCodiciImpostazione;
	protected JButton jButtonApriTNaz;
	private JButton jButtonLogFile;
	private JButton jButtonOK;
	private JCheckBox jCheckBoxImportaNomiComposizioniLunghi;
	private JCheckBox jCheckBoxLogSuFile;
	protected JCheckBox jCheckCancellaTreni;
	private JComboBox jComboBoxAreaSimulazione;
	protected JComboBox<String> jComboBoxTipiCodiceRFI;
	protected JComboBox<String> jComboBoxTipiCodiceTNaz;
	private JLabel jLabelClienti;
	private JLabel jLabelCodiciImpostazione;
	/**
	 * Step text set by setLabelPasso; cleared in the constructor so the designer placeholder is
	 * never shown.
	 */
	protected JLabel jLabelPasso;
	private JLabel jLabelSimArea;
	private JLabel jLabelTipoCodiceRFI;
	private JLabel jLabelTipoCodiceTNaz;
	private JLabel jLabelTreni;
	/**
	 * Set to 100 by fineImport; this class sets no other value.
	 */
	protected JProgressBar jProgressBar;
	protected JTextField jTextFileClienti;
	private JTextField jTextFileCodiciImpostazione;
	protected JTextField jTextFileTNaz;
	/**
	 * Log path field; enabled together with jButtonLogFile as jCheckBoxLogSuFile is toggled, and
	 * filled by the log-file save dialog.
	 */
	private PlaceHolderTextField placeHolderLogFile;
	
	  /**
     * Costruttore
     */
    public ImportaTreniDaTNazFilesAggiuntivi(TrenoBase tb) {
    	
    	// Stored first because every later step, from the saved values to the DB connector and the
    	// timetable interface, is reached through it.
    	trenoBase = tb;
    	
		// The bundle must exist for the current language and carry the same VersioneProgramma as
		// the running program; otherwise the whole application exits with status 0 instead of
		// showing a window with mismatched texts.
		try {
			testi = ResourceBundle.getBundle("com.cymelia.importazioni.RFI.testi" ,TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}
    	
		// Read under the same key that close and the file choosers write to, so position, code
		// types and last directories come from an earlier use of this window.
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("ImportaTrenoDaTNaz");
		
    	con = new DBConnector(trenoBase.trenoMain.connection, tb.datiScenario.idScenario);

		// The window is passed as owner; close passes the same window to releaseInterfacciaOrario,
		// so each opened window has to end through close.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
    	
		// Crea il modello della combo box delle aree di simulazione
		areaSimulazioneComboBoxModel = AreaSimulazioneComboBoxModel.creaNuovo(con.leggiAreeSimulazione().values(), "-");
	
		// Must run after the area model is created, since it sets that model on the combo; in the
		// reverse order the combo would receive null.
		initComponents();
		
		setTitle(testi.getString("ImportaTreniDaTNaz.titolo"));

		// Ripristina la posizione ed eventualmente la dimensione della schermata
		SalvataggiFrame.carica(this, valoriSalvati);
        
		// Replaces the designer placeholder texts such as "jLabel1" and "jButton4" with localized
		// ones; the area label and the long-names checkbox keep the fixed texts set in
		// initComponents.
		jLabelTreni.setText(testi.getString("ImportaTreniDaTNaz.fileTreni"));
		jLabelClienti.setText(testi.getString("ImportaTreniDaTNaz.fileClienti"));
		jLabelCodiciImpostazione.setText(testi.getString("ImportaTreniDaTNaz.fileCodiciImpostazione"));
		jButtonApriTNaz.setText(testi.getString("ImportaTreniDaTNaz.apri"));
		jButtonApriClienti.setText(testi.getString("ImportaTreniDaTNaz.apri"));
		jButtonApriCodiciImpostazione.setText(testi.getString("ImportaTreniDaTNaz.apri"));
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jCheckCancellaTreni.setText(testi.getString("ImportaTreniDaTNaz.cancellaTreni"));
		jLabelTipoCodiceRFI.setText(testi.getString("ImportaTreniDaTNaz.tipoRFI"));
		jLabelTipoCodiceTNaz.setText(testi.getString("ImportaTreniDaTNaz.tipoTNaz"));
		jCheckBoxLogSuFile.setText(testi.getString("ImportaTreniDaTNaz.logSuFile"));
		jButtonLogFile.setText(testi.getString("ImportaTreniDaTNaz.selezionaLogFile"));
		
		jLabelPasso.setText("");

		// Aggiunge i tipi di codice alle combo box
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {

			// Both combos receive the same descriptions in the same order, so either can select
			// any code type; OK later maps the chosen description back through
			// getTipoCodiceDaNome.
			jComboBoxTipiCodiceRFI.addItem(dtc.getDescrizione());
			jComboBoxTipiCodiceTNaz.addItem(dtc.getDescrizione());

		}
		
		// Inserisce nella combo box il tipo di codice da utilizzare per l'importazione
		Object valoreSalvato = valoriSalvati.get("tipoCodiceRFI");
		// Restores the last used code type; a non-editable JComboBox ignores a value not in its
		// list, so a description no longer defined leaves the first entry selected.
		if (valoreSalvato != null) {
			jComboBoxTipiCodiceRFI.setSelectedItem(valoreSalvato.toString());
		}
		valoreSalvato = valoriSalvati.get("tipoCodiceTNaz");
		if (valoreSalvato != null) {
			jComboBoxTipiCodiceTNaz.setSelectedItem(valoreSalvato.toString());
		}
		 
	}
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Code "> 
    private void initComponents() {
        // Creates every component before any is configured, because the listeners and the layout
        // below refer to all of them.
        jLabelTreni = new JLabel();
        jTextFileTNaz = new JTextField();
        jButtonApriTNaz = new JButton();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        jProgressBar = new JProgressBar();
        jLabelClienti = new JLabel();
        jTextFileClienti = new JTextField();
        jButtonApriClienti = new JButton();
        jLabelPasso = new JLabel();
        jCheckCancellaTreni = new JCheckBox();
        jLabelTipoCodiceRFI = new JLabel();
        jComboBoxTipiCodiceRFI = new JComboBox<String>();
        jLabelTipoCodiceTNaz = new JLabel();
        jComboBoxTipiCodiceTNaz = new JComboBox<String>();
        jButtonLogFile = new JButton();
        placeHolderLogFile = new PlaceHolderTextField();
        jCheckBoxLogSuFile = new JCheckBox();
        jCheckBoxImportaNomiComposizioniLunghi = new JCheckBox();
        jLabelSimArea = new JLabel();
        jComboBoxAreaSimulazione = new JComboBox();
        jLabelCodiciImpostazione = new JLabel();
        jTextFileCodiciImpostazione = new JTextField();
        jButtonApriCodiciImpostazione = new JButton();

        // Closing from the title bar is routed through formWindowClosing to close, which refuses
        // while an import runs; with a disposing default the frame could vanish mid-import.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder texts set here are overwritten by the constructor after this method returns.
        jLabelTreni.setText("jLabel1");

        jButtonApriTNaz.setText("jButton1");
        jButtonApriTNaz.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonApriTNazActionPerformed(evt);
            }
        });

        jButtonOK.setText("jButton2");
        jButtonOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton3");
        jButtonAnnulla.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelClienti.setText("jLabel1");

        jButtonApriClienti.setText("jButton4");
        jButtonApriClienti.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonApriClientiActionPerformed(evt);
            }
        });

        jLabelPasso.setText("jLabel2");

        // Deleting existing trains is on by default; isCancellaTreni reports this box.
        jCheckCancellaTreni.setSelected(true);
        jCheckCancellaTreni.setText("jCheckBox1");

        jLabelTipoCodiceRFI.setText("jLabel1");

        jLabelTipoCodiceTNaz.setText("jLabel1");

        jButtonLogFile.setText("jButton4");
        jButtonLogFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonLogFileActionPerformed(evt);
            }
        });

        jCheckBoxLogSuFile.setText("jCheckBox1");
        // Fires only when the box changes state, so the log field and its button follow the box
        // from the first toggle onward.
        jCheckBoxLogSuFile.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxLogSuFileItemStateChanged(evt);
            }
        });

        // Selected by default; isVelocitaRangoInNomeComposizione returns its state.
        jCheckBoxImportaNomiComposizioniLunghi.setSelected(true);
        jCheckBoxImportaNomiComposizioniLunghi.setText("Importa nomi composizioni lunghe (es.: \"E655 1100 75 100 A\")");

        jLabelSimArea.setText("Area di simulazione");

        // Uses the model the constructor created before calling this method.
        jComboBoxAreaSimulazione.setModel(areaSimulazioneComboBoxModel);

        jLabelCodiciImpostazione.setText("jLabel1");

        jButtonApriCodiciImpostazione.setText("jButton4");
        jButtonApriCodiciImpostazione.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonApriCodiciImpostazioneActionPerformed(evt);
            }
        });

        // GroupLayout needs each component placed in both the horizontal and the vertical group.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, each file field stretches from a preferred 431 with its open button on the
        // right; OK, Annulla and the step label share a row whose gap absorbs extra width;
        // code-type labels and combos sit in two columns.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jTextFileTNaz, GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonApriTNaz))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAnnulla)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 317, Short.MAX_VALUE)
                        .addComponent(jLabelPasso))
                    .addComponent(jProgressBar, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckCancellaTreni, GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(jLabelTipoCodiceTNaz, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelTipoCodiceRFI, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jComboBoxTipiCodiceTNaz, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxTipiCodiceRFI, 0, 158, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBoxLogSuFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(placeHolderLogFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonLogFile))
                    .addComponent(jCheckBoxImportaNomiComposizioniLunghi, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelSimArea)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboBoxAreaSimulazione, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTreni)
                            .addComponent(jLabelClienti)
                            .addComponent(jLabelCodiciImpostazione))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextFileCodiciImpostazione)
                            .addComponent(jTextFileClienti, GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonApriClienti, GroupLayout.Alignment.TRAILING)
                            .addComponent(jButtonApriCodiciImpostazione, GroupLayout.Alignment.TRAILING))))
                .addContainerGap())
        );
        // Vertically, top to bottom: TNaz file, clients file, settings-code file, a stretchable
        // gap, the delete checkbox, the two code types, the area, the long-names option, the log
        // row, the buttons and the progress bar, so extra height opens above the options.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTreni)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApriTNaz)
                    .addComponent(jTextFileTNaz, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelClienti)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextFileClienti, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jButtonApriClienti))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelCodiciImpostazione)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFileCodiciImpostazione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonApriCodiciImpostazione))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jCheckCancellaTreni)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodiceRFI)
                    .addComponent(jComboBoxTipiCodiceRFI, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodiceTNaz)
                    .addComponent(jComboBoxTipiCodiceTNaz, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSimArea)
                    .addComponent(jComboBoxAreaSimulazione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxImportaNomiComposizioniLunghi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxLogSuFile)
                    .addComponent(placeHolderLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonLogFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jLabelPasso))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame from preferred sizes; SalvataggiFrame.carica in the constructor may then
        // move or resize it.
        pack();
    }// </editor-fold>                        

	private void jButtonOKActionPerformed(ActionEvent evt) {                                          
			
    	// A disabled Annulla means an import is already running, so a second OK is ignored;
    	// disabling it here blocks both a new start and close until fineImport enables it again.
    	if (!jButtonAnnulla.isEnabled()) {
    		return;
    	}
    	jButtonAnnulla.setEnabled(false);
	
    	// The log choice is captured now; edits to the field after OK do not reach getLogFile.
    	if (jCheckBoxLogSuFile.isSelected()) {
    		// Usa il file specificato
			logFile = placeHolderLogFile.getText();
		} else {
			// Nessun file di log
			logFile = null;
		}
    	
    	
		// Seleziona i dati del tipo codice di partenza
		String descrizioneTipoCodiceRFI = jComboBoxTipiCodiceRFI.getSelectedItem().toString();
		// Assumes each combo has a selection, since toString is called on it; the description is
		// turned back into its code-type data by name.
		IDatiTipoCodice tipoCodiceRFI = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(descrizioneTipoCodiceRFI);

		String descrizioneTipoCodiceTNaz = jComboBoxTipiCodiceTNaz.getSelectedItem().toString();
		IDatiTipoCodice tipoCodiceTNaz = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(descrizioneTipoCodiceTNaz);

		// The window itself goes to the thread as its IImportaTreniDaTNaz, with the texts, the
		// timetable interface, both code types and the area chosen in the combo.
		ImportaTreniTNazThread imp = new ImportaTreniTNazThread(testi, this, interfacciaOrario, tipoCodiceRFI, tipoCodiceTNaz, areaSimulazioneComboBoxModel.getSelectedObject());
		
		// The handler returns after start; once fineImport enables Annulla again, OK can start
		// another import.
		imp.start();
    
	}                                         

	/**
	 * Makes the TNaz and clients path fields read-only; their text is what getFileTNaz and
	 * getFileClienti return.
	 */
	@Override
	public void bloccaEditing() {
		jTextFileClienti.setEditable(false);
		jTextFileTNaz.setEditable(false);
		
	}


	@Override
	public void setLabelPasso(String label) {
		jLabelPasso.setText(label);		
	}
	
	/**
	 * Ends the busy state: full progress bar, Annulla enabled again and relabelled with the exit
	 * text, which also lets close proceed.
	 */
	@Override
	public void fineImport() {
		jProgressBar.setValue(100);
		jButtonAnnulla.setEnabled(true);
		jButtonAnnulla.setText(testi.getString("ImportaTreniDaTNaz.esci"));
	}
	
	@Override
	public String getLogFile() {
		return logFile;
	}

	/**
	 * The file getters read the live field text at each call; an empty string comes back when
	 * nothing was typed or chosen.
	 */
	@Override
	public String getFileClienti() {
		return jTextFileClienti.getText();
	}



	@Override
	public String getFileTNaz() {
		return jTextFileTNaz.getText();
	}

	@Override
	public String getFileCodiciImpostazione() {
		return jTextFileCodiciImpostazione.getText();
	}

	@Override
	public boolean isCancellaTreni() {
		return jCheckCancellaTreni.isSelected();
	}

	/**
	 * Reports the long composition names checkbox, ticked by default.
	 */
	@Override
	public boolean isVelocitaRangoInNomeComposizione() {
		return jCheckBoxImportaNomiComposizioniLunghi.isSelected();
	}

	// <editor-fold defaultstate="collapsed" desc=" Listener "> 
	
	private void jButtonAnnullaActionPerformed(ActionEvent evt) {                                               
			
		// Shares close with the title-bar close, so both save settings and release the timetable
		// interface.
		close();
	
	}                                              

	private void formWindowClosing(WindowEvent evt) {                                   
		
		close();
	
	}                                  

	/**
	 * Picks the TNaz train file with the txt filter preselected and "all files" still offered,
	 * starting in the directory saved under "Directory", which the clients and settings-code
	 * choosers share.
	 */
	private void jButtonApriTNazActionPerformed(ActionEvent evt) {       
		
	    JFileChooser jfc = new JFileChooser();
	    jfc.setAcceptAllFileFilterUsed(true);
	    
	    jfc.setDialogTitle(testi.getString("ImportaTreniDaTNaz.finestraApriTNaz"));
	
	    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    
	    FileFilter filter = new SimpleFilter("txt"); 
	    
	    jfc.setFileFilter(filter);
	
	    // Ricorda l'ultima directory scelta per aprire un file
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaTrenoDaTNaz");
		
	    if (valoriSalvati.get("Directory") != null) {

	    	// The saved value is cast to File; it is the parent of the file last chosen in one of
	    	// the three input choosers.
	    	jfc.setCurrentDirectory((File)valoriSalvati.get("Directory"));
	    	
	    }
	    
	    int response = jfc.showOpenDialog(this);
	    if (response == JFileChooser.APPROVE_OPTION) {
	
	        // Only an approved choice changes the field and the remembered directory; cancelling
	        // leaves both as they were.
	        jTextFileTNaz.setText(jfc.getSelectedFile().getPath());
	    	// Ricordo nelle  preferenze dell'utente l'ultima directory utilizzata
	    	valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
	
	    }
   
	}                                               
                    
	
	/**
	 * Same flow as the TNaz chooser, writing to the clients field and the shared "Directory"
	 * entry.
	 */
	private void jButtonApriClientiActionPerformed(ActionEvent evt) {                                            
		
	    JFileChooser jfc = new JFileChooser();
	    jfc.setAcceptAllFileFilterUsed(true);
	    
	    jfc.setDialogTitle(testi.getString("ImportaTreniDaTNaz.finestraApriClienti"));
	
	    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    
	    FileFilter filter = new SimpleFilter("txt"); 
	    
	    jfc.setFileFilter(filter);
	
	    // Ricorda l'ultima directory scelta per aprire un file
	    Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaTrenoDaTNaz");
	    if (valoriSalvati.get("Directory") != null) {

	    	jfc.setCurrentDirectory((File)valoriSalvati.get("Directory"));
	    	
	    }
	    
	    int response = jfc.showOpenDialog(this);
	    if (response == JFileChooser.APPROVE_OPTION) {
	
	        jTextFileClienti.setText(jfc.getSelectedFile().getPath());
	    	// Ricordo nelle  preferenze dell'utente l'ultima directory utilizzata
	    	valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
	
	    }
   
	}

    /**
     * Chooses where to write the log through a save dialog, remembering its folder under "logDir",
     * apart from the input files' directory.
     */
    private void jButtonLogFileActionPerformed(ActionEvent evt) {                                               
		  
        final JFileChooser jfc = new JFileChooser();
        
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaTrenoDaTNaz");
		
        // A missing entry leaves the chooser's default directory; a value that is not a File
        // throws ClassCastException, which is swallowed so the dialog still opens.
        try {
            File f;
			f = (File)valoriSalvati.get("logDir");
			if (f != null) {
				jfc.setCurrentDirectory(f);
			}
		} catch (@SuppressWarnings("unused") Exception e) {
			// Un valore salvato non valido viene ignorato
		}
        
        // "All files" is not offered, so only the txt filter applies.
        jfc.setAcceptAllFileFilterUsed(false);
             
        FileFilter filter = new SimpleFilter("txt"); 
        
        jfc.setFileFilter(filter);

        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
        	
        	// The extension check is case-sensitive: "run" becomes "run.txt" and "run.TXT" becomes
        	// "run.TXT.txt"; the file need not exist yet.
        	String s = jfc.getSelectedFile().toString();
        	if (!s.endsWith(".txt")) {
        		s = s + ".txt";
        	}
        	
			placeHolderLogFile.setText(s);

			// Stores the parent of the chosen file, which is also the folder of the name with
			// ".txt" appended.
			valoriSalvati.put("logDir", jfc.getSelectedFile().getParentFile());

        }

    }                                              

    private void jCheckBoxLogSuFileItemStateChanged(ItemEvent evt) {                                                    
		  
			// Rende abilitato l'uso della casella di testo in base all'uso del file di log 
			placeHolderLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
			jButtonLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());

    }                                                   

    /**
     * Same flow as the other input choosers but filtered on xlsx; the path goes to the
     * settings-code field read by getFileCodiciImpostazione.
     */
    private void jButtonApriCodiciImpostazioneActionPerformed(ActionEvent evt) {       
		
	    JFileChooser jfc = new JFileChooser();
	    jfc.setAcceptAllFileFilterUsed(true);
	    
	    jfc.setDialogTitle(testi.getString("ImportaTreniDaTNaz.finestraApriCodiciImpostazione"));
	
	    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    
	    FileFilter filter = new SimpleFilter("xlsx"); 
	    
	    jfc.setFileFilter(filter);
	
	    // Ricorda l'ultima directory scelta per aprire un file
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaTrenoDaTNaz");
		
	    // Shares the input directory with the train and clients choosers, so any of them opens
	    // where the last input file was picked.
	    if (valoriSalvati.get("Directory") != null) {

	    	jfc.setCurrentDirectory((File)valoriSalvati.get("Directory"));
	    	
	    }
	    
	    int response = jfc.showOpenDialog(this);
	    if (response == JFileChooser.APPROVE_OPTION) {
	
	    	jTextFileCodiciImpostazione.setText(jfc.getSelectedFile().getPath());
	    	// Ricordo nelle  preferenze dell'utente l'ultima directory utilizzata
	    	valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
	
	    }
   
	}                                                   
// </editor-fold> 
	
// <editor-fold defaultstate="collapsed" desc=" TrenoFrame "> 

	@Override
    public void print() {
    }

	/**
	 * Print and save do nothing for this window.
	 */
	@Override
    public void save() {
    }
	
	/**
	 * Refuses while an import runs (Annulla disabled), so neither the button nor the title bar can
	 * drop the window mid-import.
	 */
	@Override
	public void close() {
		
		// Viene considerata l'esecuzione in corso = non chiudo la finestra
		if (!jButtonAnnulla.isEnabled()) {
			
			return;
			
		}
			
		// Position and size are saved before dispose, while the frame still reports them.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaTrenoDaTNaz");
		
		// Salva posizione ed eventuale dimensione della finestra
		SalvataggiFrame.salva(this, valoriSalvati);

		// Salva il tipo di codice utilizzato l'ultima volta per l'importazione
		valoriSalvati.put("tipoCodiceRFI", jComboBoxTipiCodiceRFI.getSelectedItem().toString());
		// Stores the descriptions, which the constructor selects again next time; assumes both
		// combos have a selection, since toString is called on it.
		valoriSalvati.put("tipoCodiceTNaz", jComboBoxTipiCodiceTNaz.getSelectedItem().toString());

		// Rilascia l'interfaccia orario
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		 
		// Disposes last, after settings are stored and the timetable interface is released.
		dispose();
	
	}


	/**
	 * These do nothing here: the window has no save button and ignores timetable refresh
	 * notifications.
	 */
	@Override
	public void aggiornaBottoneSalva() {
		
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		
	}
	
	// </editor-fold>
	
}
