/*
 * Collects RailML XML files, either picked one by one or found by walking chosen folders, and
 * converts them through RailMLTimetableParser into ".circolato" output files, each with a
 * companion ".txt" listing written by printGiornate. The constructor loads saved settings,
 * localized texts, a DBConnector and an InterfacciaOrario before any handler can run. The open
 * button fills filesList, aggiornaListaFiles mirrors it into the JList, and the Go button runs one
 * parser per sub-list. Open, Go, the text-file chooser and double-click removal all return early
 * while a created parser has not finished. close saves settings and releases the timetable
 * interface.
 */
package com.cymelia.ot;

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
import com.cymelia.strutture.IDatiTipoCodice;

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
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

/**
 * Among the overridden hooks, print, save, aggiornaBottoneSalva and dataRefreshed have empty
 * bodies, so close is the only one that does work.
 */
public class ImportaCircolatoRailML extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	private TrenoBase trenoBase;
	/**
	 * Obtained from InterfacciaOrarioFactory with this window as owner, and handed back in close
	 * through releaseInterfacciaOrario.
	 */
	private InterfacciaOrario interfacciaOrario;
	
	/**
	 * Becomes true only inside close, and callers read it through daChiudere().
	 */
	private boolean daChiudere;
	/**
	 * Loaded in the constructor; every later label and dialog title reads from it, so no handler
	 * may run before the constructor assigns it.
	 */
	private ResourceBundle testi; 
	/**
	 * Stays null until the first Go, and is replaced by a new parser for each output file; its
	 * hasFinished result gates the buttons and the list.
	 */
	private RailMLTimetableParser timetableParser;
	/**
	 * In file mode this holds one sub-list at index 0 with all chosen files; in folder mode it
	 * holds one sub-list per chosen folder. Its size decides whether Go writes a single file or
	 * fills a directory.
	 */
	private List<List<File>> filesList;
	/**
	 * The file list's model is filesList flattened in order, so a row index maps back to a file
	 * through the cumulative sizes of the sub-lists.
	 */
	private DefaultListModel<String> lm;
	private DBConnector con;
	
	/**
	 * The code type passed to every parser; it is kept in sync with the combo box and stored as
	 * "TipoCodice" when a run starts.
	 */
	private IDatiTipoCodice tipoCodice = null;
	/**
	 * Set only at the end of the constructor, so the item events fired while the combo is being
	 * filled cannot overwrite tipoCodice.
	 */
	private boolean inizializzato = false;
	
	/**
	 * Settings map fetched from trenoBase under "ImportaCircolatoDaXML"; this class reads and
	 * writes the keys "Directory", "TipoCodice" and "ModalitaSelezioneFile".
	 */
	private Map<String, Object> valoriSalvati;
	private ButtonGroup buttonGroupFileSelectionMode;
	private JButton jButtonAnnulla;
	private JButton jButtonApriTesto;
	private JButton jButtonGo;
	private JButton jButtonOpen;
	private JCheckBox jCheckBoxOrarioSeparato;
	private JComboBox<String> jComboBoxTipiCodice;
	private JList<String> jFileList;
	private JLabel jLabelModalitaSelezione;
	private JLabel jLabelTipoCodiceRailML;
	private JProgressBar jProgressBar;
	private JRadioButton jRadioButtonFiles;
	private JRadioButton jRadioButtonFolders;
	private JScrollPane jScrollPane1;
	private JTextField jTextFileOrarioTestuale;
    
	public ImportaCircolatoRailML(TrenoBase tb) {		
		trenoBase = tb;
		valoriSalvati = trenoBase.getValoriSalvati("ImportaCircolatoDaXML");
		daChiudere = false;
		// Widgets must exist before the localized texts below are applied to them.
		initComponents();

        try {
            testi = ResourceBundle.getBundle("com.cymelia.ot.testi",TrenoMain.lingua);
            // The program exits when the bundle cannot be found or its "VersioneProgramma" entry
            // differs from TrenoMain.versioneProgramma.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } 
        catch (MissingResourceException e) {
            System.exit(0);
        }
		SalvataggiFrame.carica(this, valoriSalvati);
		
		setTitle(testi.getString("ImportaCircolatoXML.titolo"));
		jButtonGo.setText(testi.getString("ImportaCircolatoRailML.salvaCircolato"));
		jProgressBar.setString(testi.getString("ImportaCircolatoXML.0di0"));
		jLabelTipoCodiceRailML.setText(testi.getString("ImportaCircolatoXML.tipoCodice"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jCheckBoxOrarioSeparato.setText(testi.getString("ImportaCircolatoXML.orarioSeparato"));
		jButtonApriTesto.setText(testi.getString("ImportaCircolatoXML.scegliFile"));
		// Uses the radio state left by initComponents, where files mode is selected, because the
		// saved mode is applied only further down.
		aggiornaBottoneApri();
		jRadioButtonFiles.setText(testi.getString("ImportaCircolatoRailML.selezioneFile"));
		jRadioButtonFolders.setText(testi.getString("ImportaCircolatoRailML.selezioneCartelle"));
		jLabelModalitaSelezione.setText(testi.getString("ImportaCircolatoRailML.modalitaSelezione"));
		try {
			// Only the presence of the key is tested, so a stored false gives the same result as a
			// stored true.
			boolean modalitaSelezioneFile = valoriSalvati.containsKey("ModalitaSelezioneFile");
			jRadioButtonFiles.setSelected(modalitaSelezioneFile);
		} catch (Exception e) {
		}
		
		filesList = new ArrayList<List<File>>();
		lm = new DefaultListModel<String>();
		jFileList.setModel(lm);
		
		// Connection and scenario id come from the shared TrenoBase, and every parser created by
		// Go receives this same connector.
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario); 
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		// The saved value goes through toString, so a stored Integer 7 becomes "7" and then 7; a
		// missing key gives null and skips the search.
		Integer idtc = valoriSalvati.get("TipoCodice")!=null ? Integer.parseInt(valoriSalvati.get("TipoCodice").toString()) : null;
		// Looks for the saved ID among the currently known code types; an ID that is no longer
		// present leaves tipoCodice null.
		if (idtc != null)
			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) 
				if (dtc.getID() == idtc.intValue()) {
					tipoCodice = dtc; 
					break;
				}
		// Falls back to the default mandatory code type when nothing was saved or the saved ID
		// matched nothing.
		if (tipoCodice == null) 
			tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault(); 

		// Adding the first item to an empty JComboBox selects it and fires an item event, which
		// inizializzato causes the handler to ignore. The saved or default type is then selected
		// by its description.
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
			jComboBoxTipiCodice.addItem(dtc.getDescrizione());
			if (dtc.equals(tipoCodice)) jComboBoxTipiCodice.setSelectedItem(dtc.getDescrizione());
		}
		inizializzato = true;
				
	}
	
	/**
	 * Creates the widgets, wires each listener to its handler method and arranges them with
	 * GroupLayout; the placeholder texts set here are replaced in the constructor.
	 */
	private void initComponents() {

        buttonGroupFileSelectionMode = new ButtonGroup();
        jProgressBar = new JProgressBar();
        jScrollPane1 = new JScrollPane();
        jFileList = new JList<String>();
        jButtonOpen = new JButton();
        jButtonGo = new JButton();
        jLabelTipoCodiceRailML = new JLabel();
        jComboBoxTipiCodice = new JComboBox<String>();
        jButtonAnnulla = new JButton();
        jCheckBoxOrarioSeparato = new JCheckBox();
        jTextFileOrarioTestuale = new JTextField();
        jButtonApriTesto = new JButton();
        jRadioButtonFiles = new JRadioButton();
        jRadioButtonFolders = new JRadioButton();
        jLabelModalitaSelezione = new JLabel();

        // Closing the window does nothing by itself, so every close goes through the listener to
        // close(), which saves settings and releases the timetable interface.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(0));
        addWindowListener(new WindowAdapter(){
        	public void windowClosing(WindowEvent evt) {
        		formWindowClosing(evt);
        	}
        });

        jProgressBar.setString("0 di 0");
        jProgressBar.setStringPainted(true);

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jFileList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jFileListMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jFileList);

        jButtonOpen.setText("Scegli file o cartella");
        jButtonOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOpenActionPerformed(evt);
            }
        });

        jButtonGo.setText("Salva");
        jButtonGo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGoActionPerformed(evt);
            }
        });

        jLabelTipoCodiceRailML.setText("no");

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

        jCheckBoxOrarioSeparato.setText("jCheckBox1");
        jCheckBoxOrarioSeparato.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxOrarioSeparatoActionPerformed(evt);
            }
        });

        // The text field and its chooser button start disabled, and only the separate-timetable
        // checkbox enables them.
        jTextFileOrarioTestuale.setEnabled(false);

        jButtonApriTesto.setText("jButton1");
        jButtonApriTesto.setEnabled(false);
        jButtonApriTesto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApriTestoActionPerformed(evt);
            }
        });

        // Both radios share one ButtonGroup, so selecting one deselects the other; files mode
        // starts selected.
        buttonGroupFileSelectionMode.add(jRadioButtonFiles);
        jRadioButtonFiles.setSelected(true);
        jRadioButtonFiles.setText("files");
        jRadioButtonFiles.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonFilesActionPerformed(evt);
            }
        });

        buttonGroupFileSelectionMode.add(jRadioButtonFolders);
        jRadioButtonFolders.setText("folders");
        jRadioButtonFolders.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonFoldersActionPerformed(evt);
            }
        });

        jLabelModalitaSelezione.setText("modalita");

        // From top to bottom the rows are the separate-timetable row, the file list, the mode
        // radios, the Open and Go buttons, the progress bar, and the code type with Cancel.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 544, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOpen, GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonGo, GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE))
                    .addComponent(jProgressBar, GroupLayout.DEFAULT_SIZE, 544, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTipoCodiceRailML)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 178, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBoxOrarioSeparato)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFileOrarioTestuale)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonApriTesto))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelModalitaSelezione)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jRadioButtonFiles)
                        .addGap(18, 18, 18)
                        .addComponent(jRadioButtonFolders)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApriTesto)
                    .addComponent(jTextFileOrarioTestuale, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckBoxOrarioSeparato))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonFiles)
                    .addComponent(jRadioButtonFolders)
                    .addComponent(jLabelModalitaSelezione))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonGo)
                    .addComponent(jButtonOpen))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodiceRailML)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }

    private void formWindowClosing(WindowEvent evt) {
    	close();
    }

    /**
     * Double-click removes the clicked file from filesList.
     */
    private void jFileListMouseClicked(MouseEvent evt) {
        // No parser exists before the first Go, so removal by double-click works only after a run
        // has been started and has finished.
        if (timetableParser == null) return;
    	if (!timetableParser.hasFinished()) return;
    	if (evt.getClickCount() == 2) {
    		// find the sub-list holding the selected row and remove that file
    		int n = 0;
    		// Walks the sub-lists with n as the count of rows before sub-list i. With sizes [3,2]
    		// and row 4 selected, i=0 fails because 4 < 3 is false, n becomes 3, then i=1 matches
    		// because 4 < 5, and index 4-3=1 of the second sub-list is removed.
    		for (int i=0; i<filesList.size(); i++) {
    			if (jFileList.getSelectedIndex() >= 0 && jFileList.getSelectedIndex() < n+filesList.get(i).size()) {
    				filesList.get(i).remove(jFileList.getSelectedIndex()-n);
    				break;
    			}
    			n += filesList.get(i).size();    			
    		}
    		// Rebuilds the list from filesList; a sub-list emptied this way stays in place, and Go
    		// skips it only in the multi-group branch.
    		aggiornaListaFiles();
    		return;
    	}        
    }                                        

    private void jButtonOpenActionPerformed(ActionEvent evt) {  
        if (timetableParser != null) 
        	if (!timetableParser.hasFinished()) 
        		return;
    	JFileChooser jfc = new JFileChooser();
    	jfc.setAcceptAllFileFilterUsed(true);
    	jfc.setDialogTitle(testi.getString("ImportaCircolatoXML.apriFile"));
    	jfc.setMultiSelectionEnabled(true);
    	// The chooser accepts files or folders according to the radio buttons, and several items
    	// can be picked at once.
    	jfc.setFileSelectionMode(jRadioButtonFiles.isSelected()  ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
    	// Opens in the last directory remembered by any of this window's choosers.
    	if (trenoBase.getValoriSalvati("ImportaCircolatoDaXML").get("Directory")!=null) jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati("ImportaCircolatoDaXML").get("Directory"));
    	int response = jfc.showOpenDialog(this);
    	if (response == JFileChooser.APPROVE_OPTION) {
	    	    // A confirmed choice replaces the previous selection instead of adding to it.
	    	    filesList.clear();
	    	    if (jRadioButtonFiles.isSelected()) {
	    	    	filesList.add(0, new ArrayList<File>());
	    	    	for (File f : jfc.getSelectedFiles()) filesList.get(0).add(f);
	    	    }
	    	    else 
	    	    	for (File f : jfc.getSelectedFiles()) {
	    	    		// Each chosen folder becomes its own sub-list, even when no XML file is
	    	    		// found under it.
	    	    		filesList.add(getXMLFiles(f));
	    	    	}
	    	    // Stores the parent of the first selected item as the starting directory for later
	    	    // choosers.
	    	    trenoBase.getValoriSalvati("ImportaCircolatoDaXML").put("Directory", jfc.getSelectedFile().getParentFile());
    	    }
    	// The list is rebuilt even when the dialog is cancelled, so it keeps showing the unchanged
    	// filesList.
    	aggiornaListaFiles();
   }

    /**
     * Collects XML files recursively. A file is kept only when its name ends with ".xml", with
     * case counting, so "a.XML" is left out. A directory adds the results for each of its children
     * in the order listFiles returns them, and null gives an empty list.
     */
    List<File> getXMLFiles(File f) {
    	List<File> fList = new ArrayList<File>();
    	if (f == null) return fList;
    	if (f.isFile()) {
    		if (f.getName().endsWith(".xml")) fList.add(f);
    		return fList; 
    	}
    	for (File subF : f.listFiles()) {
    			fList.addAll(getXMLFiles(subF));
    	}
    	return fList;
    }
    
    /**
     * Asks where to save, then parses every group and writes one output file per group.
     */
    private void jButtonGoActionPerformed(ActionEvent evt) {
        if (timetableParser != null) 
        	if (!timetableParser.hasFinished()) 
        		return;
    	JFileChooser jfc = new JFileChooser();
    	jfc.setAcceptAllFileFilterUsed(false);
    	jfc.setDialogTitle(testi.getString("ImportaCircolatoXML.salvaCircolato"));
    	jfc.setDialogType(JFileChooser.SAVE_DIALOG);
    	jfc.setMultiSelectionEnabled(false);
    	// With one sub-list the user picks a single ".circolato" file. With more, the user picks a
    	// directory that receives one file per sub-list. A single chosen folder in folder mode
    	// also takes the single-file path.
    	if (filesList.size()==1) {
    		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    		FileFilter filter = new SimpleFilter (".circolato"); 
    		jfc.setFileFilter (filter);
    	} else jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	if (valoriSalvati.get("Directory")!=null) 
    		jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati("ImportaCircolatoDaXML").get("Directory"));
    	int response = jfc.showSaveDialog(this);
    	if (response == JFileChooser.APPROVE_OPTION) {
    		// tipoCodice is stored once the save dialog is confirmed; the directory is stored only
    		// in the single-file case.
    		valoriSalvati.put("TipoCodice", tipoCodice.getID());
    		if (filesList.size()==1) valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
    		// The maximum is the number of sub-lists, while the multi-group branch advances the
    		// value once per file across all groups.
    		jProgressBar.setMaximum(filesList.size());
    		jProgressBar.setStringPainted(true);
    		jProgressBar.setString(MessageFormat.format(testi.getString("ImportaCircolatoXML.fileInElaborazione1"), filesList.size()));
    		jProgressBar.setValue(0);
    		
    		if (filesList.size()==1) {
        		String f = jfc.getSelectedFile().getPath();
        		// The extension is added only when the active filter mentions ".circolato", so
        		// "rete" becomes "rete.circolato" and "rete.circolato" stays as it is.
        		if (!f.endsWith(".circolato") && jfc.getFileFilter().getDescription().contains(".circolato")) f+= ".circolato"; 
        		
        		timetableParser = new RailMLTimetableParser(trenoBase, con, interfacciaOrario, new File(f), tipoCodice);
        		// A non-positive classificaDefault stops the run with a message before any XML
        		// file is parsed.
        		if (timetableParser.classificaDefault<=0) {
        			jProgressBar.setString(testi.getString("ImportaCircolatoXML.classificaNonPresente"));
        			return;
        		}
        		
        		boolean orarioSeparato = false;
        		// When the checkbox is ticked, the path typed or chosen in the text field is
        		// parsed first, and its boolean result sets orarioSeparato.
        		if (jCheckBoxOrarioSeparato.isSelected()) orarioSeparato = timetableParser.parseTesto(jTextFileOrarioTestuale.getText());
        		// Only the first file gets !orarioSeparato as its second argument and every later
        		// file gets false, so once the separate text is loaded every file gets false. The
        		// third argument is true for all files.
        		for (int x=0; x < filesList.get(0).size(); x++) {
        			if (x == 0) timetableParser.parse(filesList.get(0).get(x).getAbsolutePath(), !orarioSeparato, true);
        			else timetableParser.parse(filesList.get(0).get(x).getAbsolutePath(), false, true);
        		}    
        		// chiudiFile runs after the last parse and before printGiornate writes the
        		// companion text.
        		timetableParser.chiudiFile();
        		jProgressBar.setValue(1);
        		// The companion path replaces a trailing ".circolato" with ".txt", so
        		// "/out/rete.circolato" becomes "/out/rete.txt". A write failure is caught and
        		// printed and does not stop the run.
        		try (PrintWriter printWriter = new PrintWriter(f.replaceAll(".circolato$",".txt"))) {
        			timetableParser.printGiornate(printWriter);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}    		
    		} else {
    			int n = 0;
    			for (List<File> fList : filesList) {
    				// Groups with no files, such as folders without XML or lists emptied by
    				// double-click, produce no output.
    				if (fList.isEmpty()) continue;
	        		String ext = ".circolato";
	        		// The output name comes from the parent folder of the group's first file, not
	        		// from the chosen folder. For example, directory /out with first file
	        		// /data/lineaA/sub/x.xml gives /out/sub.circolato.
	        		String f = jfc.getSelectedFile().getAbsolutePath() + File.separator + fList.get(0).getParentFile().getName() + ext;;
	        		timetableParser = new RailMLTimetableParser(trenoBase, con, interfacciaOrario, new File(f), tipoCodice);
	        		// A failing group ends the whole loop, and files already written for earlier
	        		// groups remain.
	        		if (timetableParser.classificaDefault<=0) {
	        			jProgressBar.setString(testi.getString("ImportaCircolatoXML.classificaNonPresente"));
	        			return;
	        		}

	        		boolean orarioSeparato = false;
	        		if (jCheckBoxOrarioSeparato.isSelected()) orarioSeparato = timetableParser.parseTesto(jTextFileOrarioTestuale.getText());

	        		for (int x=0; x < fList.size(); x++) {
	        			n++;
	        			jProgressBar.setValue(n);
	        			if (x == 0) timetableParser.parse(fList.get(x).getAbsolutePath(), !orarioSeparato, true);
	        			else timetableParser.parse(fList.get(x).getAbsolutePath(), false, true);
					}    		
	        		timetableParser.chiudiFile();
	        		try (PrintWriter printWriter = new PrintWriter(f.replaceAll(".circolato$",".txt"))) {
	        			timetableParser.printGiornate(printWriter);
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}    		
    			}
    		}
    		// Reached after all groups, including the single-file path; the early returns above
    		// leave their own message instead.
    		jProgressBar.setString(testi.getString("ImportaCircolatoXML.elaborazioneCompletata"));
       }
    }                                        

    /**
     * Maps the selected description back to a code type by name; events that arrive before
     * construction finishes are ignored.
     */
    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {                                                     
    	if (inizializzato)
    		tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipiCodice.getSelectedItem().toString());
    }                                                    

    /**
     * Cancel takes the same path as closing the window.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {  
    	close();
    }                                        

    private void jButtonApriTestoActionPerformed(ActionEvent evt) {   
    	// Works only while the separate-timetable checkbox is ticked, which is also when the
    	// button is enabled.
    	if (!jCheckBoxOrarioSeparato.isSelected()) return;
        if (timetableParser != null) 
        	if (!timetableParser.hasFinished()) 
        		return;
    	JFileChooser jfc = new JFileChooser();
    	jfc.setAcceptAllFileFilterUsed(true);
    	jfc.setDialogTitle(testi.getString("ImportaCircolatoXML.apriFile"));
    	jfc.setMultiSelectionEnabled(false);
    	jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    	FileFilter filter = new SimpleFilter ("txt"); 
		jfc.setFileFilter (filter);
    	if (trenoBase.getValoriSalvati("ImportaCircolatoDaXML").get("Directory")!=null) jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati("ImportaCircolatoDaXML").get("Directory"));
    	int response = jfc.showOpenDialog(this);
    	if (response == JFileChooser.APPROVE_OPTION) {
    		File f = jfc.getSelectedFile();
    		// The field's text is what Go passes to parseTesto, so the chosen path takes effect on
    		// the next run.
    		jTextFileOrarioTestuale.setText(f.getAbsolutePath());
    	    trenoBase.getValoriSalvati("ImportaCircolatoDaXML").put("Directory", jfc.getSelectedFile().getParentFile());
    	}
    }                                               

    /**
     * Keeps the text field and its chooser button enabled exactly while the checkbox is ticked.
     */
    private void jCheckBoxOrarioSeparatoActionPerformed(ActionEvent evt) {                                                        
    	if (jCheckBoxOrarioSeparato.isSelected()) {
    		jTextFileOrarioTestuale.setEnabled(true);
    		jButtonApriTesto.setEnabled(true);    		
    	} else {
    		jTextFileOrarioTestuale.setEnabled(false);
    		jButtonApriTesto.setEnabled(false);    		
    	}
    }                                                       

    private void jRadioButtonFilesActionPerformed(ActionEvent evt) {                                                  
    	aggiornaBottoneApri();
    	// Records files mode in the settings; the constructor reads this key back when the window
    	// next opens.
    	valoriSalvati.put("ModalitaSelezioneFile", true);
    }                                                 

    private void jRadioButtonFoldersActionPerformed(ActionEvent evt) {                                                    
    	aggiornaBottoneApri();
    	valoriSalvati.put("ModalitaSelezioneFile", false);
    }                                                   
    
    /**
     * The open button's label follows the selected mode, and both radio handlers call this after
     * every change.
     */
    private void aggiornaBottoneApri() {
    	jButtonOpen.setText(jRadioButtonFiles.isSelected() ? testi.getString("ImportaCircolatoRailML.apriFile") : testi.getString("ImportaCircolatoRailML.apriCartelle"));
    }
    
    /**
     * Flattens filesList in order, which keeps JList row indexes consistent with the cumulative
     * count used by the double-click handler.
     */
    private void aggiornaListaFiles() {
    	lm.clear();
    	for (List<File> fList : filesList) {
    		for (File f : fList) {
    			lm.addElement(f.getAbsolutePath());
    		}
    	}

    }
    
    /**
     * A count below the number of sub-lists shows "conta of total" through the fileInElaborazione2
     * pattern; any higher count shows completion. Both cases set the bar value to conta.
     */
    public synchronized void aggiornaProgressBar(int conta) {
    	if (conta<filesList.size()) {
    		jProgressBar.setString(MessageFormat.format(testi.getString("ImportaCircolatoXML.fileInElaborazione2"), conta, filesList.size()));
    		jProgressBar.setValue(conta);
    	} else {
    		jProgressBar.setString(testi.getString("ImportaCircolatoXML.elaborazioneCompletata"));
    		jProgressBar.setValue(conta);    		
    	}
    }
    
	/**
	 * Reports whether close has already run on this window.
	 */
	public boolean daChiudere() {
		return daChiudere;
	}

	@Override
	public void print() {
		
	}

	@Override
	public void save() {}

	/**
	 * Settings are saved and the timetable interface is released before dispose, and daChiudere is
	 * set just before the window goes away.
	 */
	@Override
	public void close() {
		super.closeTrenoFrame();
		SalvataggiFrame.salva(this, valoriSalvati);
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		daChiudere = true;
		dispose();
	}

	@Override
	public void aggiornaBottoneSalva() {}
	
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {		
	}
}
