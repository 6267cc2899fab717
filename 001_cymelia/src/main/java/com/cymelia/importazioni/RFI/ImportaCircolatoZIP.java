/*
 * Swing window that collects ZIP file paths and hands them, together with a chosen code type and
 * an overwrite flag, to a CaricaZIP loader for the current scenario. The user picks files with the
 * chooser, removes them by double-clicking, selects a code type in the combo box and presses the
 * load button, which builds a new loader, configures it and starts it. While the current loader
 * reports it has not finished, the file chooser, list and load handlers return at once. The last
 * directory, the chosen code type and the frame state are kept in the shared "ImportaCircolatoZIP"
 * map of TrenoMain.defaultData.salvataggi, so they survive reopening the window.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import javax.swing.filechooser.FileFilter;

@SuppressWarnings("serial")
public class ImportaCircolatoZIP extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{
	/**
	 * Absolute paths of the files to load, in the order they were chosen; lm mirrors it, so an
	 * index in the visible list is also an index here.
	 */
	private List<String> filesList;
	private DefaultListModel<String> lm;
    private DBConnector con;
    private int idScenario;
    private CaricaZIP cf;
    /**
     * Becomes true only in close(), after the saved state is written and the timetable interface
     * is released; callers read it through daChiudere().
     */
    private boolean daChiudere;
	private TrenoBase trenoBase;
	private ResourceBundle testi;
	/**
	 * Code types in the same order as the combo entries, so a combo index is also an index into
	 * this list.
	 */
	private List<DatiTipoCodice> listaDatiTipoCodice;
	/**
	 * Id of the code type passed to the loader; it starts from the saved value, or 0 if none is
	 * saved, and then follows the combo selection.
	 */
	private int idTipoCodice;
	private InterfacciaOrario interfacciaOrario;

	/**
	 * Order matters here: components must exist before their texts are set, the saved map must
	 * exist before SalvataggiFrame.carica reads it, and the combo is filled last, once the code
	 * type list is known.
	 */
	public ImportaCircolatoZIP(TrenoBase tb)
	{
		// crea l'interfaccia orario
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		initComponents();

		trenoBase=tb;
		try
		{
			// The bundle must exist and its "VersioneProgramma" must equal the running program
			// version; otherwise the process exits with status 0 before any text is shown.
			testi = ResourceBundle.getBundle("com.cymelia.importazioni.RFI.testi",TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		} catch (MissingResourceException e)
	    {
	      System.exit(0);
	    }

		setTitle(testi.getString("ImportaCircolatoZIP.titolo"));
		jButtonOpen.setText(testi.getString("ImportaCircolatoZIP.scegliFile"));
		jButtonGo.setText(testi.getString("ImportaCircolatoZIP.carica"));
		jProgressBar.setString(testi.getString("ImportaCircolatoZIP.0di0"));
		jLabelTipoCodiceTNaz.setText(testi.getString("ImportaCircolatoZIP.tNaz"));
		jCheckBoxSovrascrivi.setText(testi.getString("ImportaCircolatoZIP.sovrascrivi"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

  		// Creates the per-window saved map on first use, so every later get on this key in the
  		// class returns a map rather than null.
  		if(TrenoMain.defaultData.salvataggi.get("ImportaCircolatoZIP")==null) TrenoMain.defaultData.salvataggi.put("ImportaCircolatoZIP", new HashMap<String, Object>());
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaCircolatoZIP");

		SalvataggiFrame.carica(this, valoriSalvati);
  		// Parsed through toString, so the stored value may be an Integer or a String; a stored 5
  		// and a stored "5" both give 5.
  		idTipoCodice=(valoriSalvati.get("TipoCodice")!=null)?Integer.parseInt(valoriSalvati.get("TipoCodice").toString()):0;

		idScenario=tb.datiScenario.idScenario;

		daChiudere=false;
		filesList=new ArrayList<String>();
		lm=new DefaultListModel<String>();
		jFileList.setModel(lm);
		// Connector bound to the scenario id at construction time; every loader this window
		// creates shares it.
		con=new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		cf=new CaricaZIP(con, interfacciaOrario, trenoBase);

		listaDatiTipoCodice=new LinkedList<DatiTipoCodice>(interfacciaOrario.getDatiComuni().getTipiCodice().values());
		// il listener della combo modifica idTipoCodice mentre si aggiungono le voci
		int idTipoCodiceSalvato=idTipoCodice;
		Iterator<DatiTipoCodice> iLDTC=listaDatiTipoCodice.iterator();
		while (iLDTC.hasNext())
		{
			DatiTipoCodice dtc=iLDTC.next();
			jComboBoxTipiCodice.addItem(dtc.descrizioneCodice);
			// Example: with saved id 7 and types listed as ids 3 then 7, adding the first entry
			// selects it automatically and the listener sets idTipoCodice to 3; the match on 7
			// then selects the second entry and the listener sets 7. If no id matches, the first
			// entry stays selected and its id replaces the saved one. Selection is by description,
			// so two types with equal descriptions resolve to the first of them.
			if (dtc.idTipoCodice==idTipoCodiceSalvato) jComboBoxTipiCodice.setSelectedItem(dtc.descrizioneCodice);
		}
    }

    public boolean daChiudere()
    {
        return daChiudere;
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane1 = new JScrollPane();
        jFileList = new JList<String>();
        jButtonOpen = new JButton();
        jButtonGo = new JButton();
        jProgressBar = new JProgressBar();
        jLabelTipoCodiceTNaz = new JLabel();
        jComboBoxTipiCodice = new JComboBox<String>();
        jCheckBoxSovrascrivi = new JCheckBox();
        jButtonAnnulla = new JButton();

        // Closing the window does not hide it directly; windowClosing is routed to close(), which
        // refuses while the Annulla button is disabled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Carico dati da file ZIP");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
        jFileList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jFileListMouseClicked(evt);
            }
        });

        jScrollPane1.setViewportView(jFileList);

        // This placeholder text and the ones below are replaced by bundle texts in the
        // constructor.
        jButtonOpen.setText("Scegli file");
        jButtonOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOpenActionPerformed(evt);
            }
        });

        jButtonGo.setText("Carica");
        jButtonGo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGoActionPerformed(evt);
            }
        });

        jProgressBar.setString("0 di 0");
        jProgressBar.setStringPainted(true);

        jLabelTipoCodiceTNaz.setText("jLabel2");

        jComboBoxTipiCodice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jCheckBoxSovrascrivi.setText("jCheckBox1");

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jProgressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 533, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 533, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOpen, javax.swing.GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonGo, javax.swing.GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTipoCodiceTNaz)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 223, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxSovrascrivi, javax.swing.GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAnnulla)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonGo)
                    .addComponent(jButtonOpen))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodiceTNaz)
                    .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckBoxSovrascrivi)
                    .addComponent(jButtonAnnulla))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }//GEN-END:initComponents

    private void jFileListMouseClicked(MouseEvent evt)//GEN-FIRST:event_jFileListMouseClicked
    {//GEN-HEADEREND:event_jFileListMouseClicked
    	// A double-click removes the clicked entry from filesList, and the model is then rebuilt
    	// so both lists stay aligned by index. Clicks are ignored while a load is in progress.
    	if (!cf.hasFinished()) return;
        if (evt.getClickCount()==2 && jFileList.getSelectedIndex()>=0)
        {
            filesList.remove(jFileList.getSelectedIndex());
            aggiornaListaFiles();
        }
    }//GEN-LAST:event_jFileListMouseClicked

    private void formWindowClosing(WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonOpenActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonOpenActionPerformed
    {//GEN-HEADEREND:event_jButtonOpenActionPerformed
    	if (!cf.hasFinished()) return;
        JFileChooser jfc=new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaCircolatoZIP.apriFile"));
        jfc.setMultiSelectionEnabled(true);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("zip");
		jfc.setFileFilter(filter);
		// The directory is stored as a File. On first use it is absent and the chooser keeps its
		// default directory.
		File d=(File) TrenoMain.defaultData.salvataggi.get("ImportaCircolatoZIP").get("Directory");
		if (TrenoMain.defaultData.salvataggi.get("ImportaCircolatoZIP").get("Directory")!=null) jfc.setCurrentDirectory(d);
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION)
        {
            File[] f=jfc.getSelectedFiles();
            // Paths are appended without a duplicate check, so choosing the same file twice lists
            // it twice and passes it to the loader twice.
            for (int i=0; i<f.length; i++)
                filesList.add(f[i].getAbsolutePath());
    		// When several files are selected, the parent of the chooser's selected file becomes
    		// the next start directory.
    		TrenoMain.defaultData.salvataggi.get("ImportaCircolatoZIP").put("Directory", jfc.getSelectedFile().getParentFile());
        }
        // This also runs when the dialog is cancelled; in that case the list is simply rebuilt
        // unchanged.
        aggiornaListaFiles();
    }//GEN-LAST:event_jButtonOpenActionPerformed

    private void jButtonGoActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonGoActionPerformed
    {//GEN-HEADEREND:event_jButtonGoActionPerformed
    	if (!cf.hasFinished()) return;
        // Progress is counted in files. For example, 4 files give a bar running from 0 to 4, and
        // an empty list gives a maximum of 0.
        jProgressBar.setMaximum(filesList.size());
        jProgressBar.setStringPainted(true);
        jProgressBar.setString(MessageFormat.format(testi.getString("ImportaCircolatoZIP.fileInElaborazione1"), filesList.size()));
        jProgressBar.setValue(0);
        // Disabling Annulla also blocks close(), which returns early while this button is
        // disabled; none of the three buttons is re-enabled in this class.
        jButtonAnnulla.setEnabled(false);
        jButtonGo.setEnabled(false);
        jButtonOpen.setEnabled(false);
        // A fresh CaricaZIP is built for every run rather than reusing the one from the
        // constructor or from a previous load. The constructor's instance exists only so the
        // hasFinished guards have something to query before the first run.
        cf=new CaricaZIP(con, interfacciaOrario, trenoBase);
        // The code type and the checkbox state are passed as values read now, so changing the
        // combo or the checkbox during the run does not reach this loader.
        cf.imposta(filesList, this, idTipoCodice, jCheckBoxSovrascrivi.isSelected());

  		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaCircolatoZIP");
        // The code type is saved when a load starts, not when the combo changes, so a choice is
        // remembered only if a load was run with it.
        valoriSalvati.put("TipoCodice", new Integer(idTipoCodice));

        cf.start();
    }//GEN-LAST:event_jButtonGoActionPerformed

	private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
		// Indices line up because the entries were added in list order. The handler runs for both
		// the deselect and the select event of one change and reads the current selection each
		// time, so the last call leaves the new id.
		DatiTipoCodice datiTipoCodice=listaDatiTipoCodice.get(jComboBoxTipiCodice.getSelectedIndex());
		idTipoCodice=datiTipoCodice.idTipoCodice;
	}//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

	private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
	}//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Rebuilds the visible list from scratch out of filesList, keeping each path at the same
     * index.
     */
    private void aggiornaListaFiles()
    {
        lm.clear();
        Iterator<String> is=filesList.iterator();
        while (is.hasNext())
            lm.addElement(is.next());
    }

    /**
     * A count at or above the list size shows the completion text instead of the per-file text.
     * Example with 3 files: a count of 1 shows fileInElaborazione2 with 1 and 3 and sets the bar
     * to 1, while a count of 3 shows elaborazioneCompletata and fills the bar. The method is
     * synchronized on this window, so concurrent calls run one at a time.
     */
    public synchronized void aggiornaProgressBar(int conta)
    {
        if (conta<filesList.size())
        {
            jProgressBar.setString(MessageFormat.format(testi.getString("ImportaCircolatoZIP.fileInElaborazione2"), conta, filesList.size()));
            jProgressBar.setValue(conta);
        }
        else
        {
            jProgressBar.setString(testi.getString("ImportaCircolatoZIP.elaborazioneCompletata"));
            jProgressBar.setValue(conta);
        }
    }
    
    /**
     * Refresh notifications are ignored; nothing shown in this window is rebuilt from them.
     */
    public void dataRefreshed(DataRefreshedList dataRefreshedList)
    {};

	/**
	 * The save-button update, printing and saving have no effect in this window.
	 */
	public void aggiornaBottoneSalva()
	{}

    public void print()
    {}

	public void save()
	{}

    /**
     * Does nothing while Annulla is disabled, which is the case from the start of a load onward.
     * Otherwise it saves the frame state, marks the window as to be closed, releases the timetable
     * interface obtained in the constructor and hides the window without disposing it.
     */
    public void close()
    {
        if (!jButtonAnnulla.isEnabled()) return;
  		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaCircolatoZIP");
  		SalvataggiFrame.salva(this, valoriSalvati);
        daChiudere=true;
		
		// rilascia l'interfacciaOrario
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		
	    setVisible(false);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    protected javax.swing.JButton jButtonAnnulla;
    /**
     * These buttons are protected, unlike the other widgets, so subclasses and classes in the same
     * package can reach them.
     */
    protected javax.swing.JButton jButtonGo;
    protected javax.swing.JButton jButtonOpen;
    private javax.swing.JCheckBox jCheckBoxSovrascrivi;
    private javax.swing.JComboBox<String> jComboBoxTipiCodice;
    private javax.swing.JList<String> jFileList;
    private javax.swing.JLabel jLabelTipoCodiceTNaz;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables

}
