package com.cymelia.micro.distribuzioni;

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
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

/**
 * Window that loads two simulation setup files and writes every difference it finds (general
 * fields, trains, station groups, performances, step-up, distributions and, when both setups are
 * stochastic, distribution assignments) to a ParserLog.
 */
public class SimSetupComparator extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
	
	// Variabili di classe
	private ResourceBundle testi;
	private TrenoBase tb;
	private InterfacciaOrario io;
	
	// Componenti dell'interfaccia grafica
	private JButton jButtonCompareFiles;
    private JButton jButtonSelectFile1;
    private JButton jButtonSelectFile2;
    private JLabel jLabelSimSetupFile1;
    private JLabel jLabelSimSetupFile2;
    private JTextField jTextFieldSimSetupFile1;
    private JTextField jTextFieldSimSetupFile2;
    
    // Costruttore senza argomenti
	public SimSetupComparator() {
        
		initComponents();
		
	}
	
	/**
	 * Crea l'istanza di SimSetupComparator
	 * 
	 * @param tb componente principale di TRENO, contiene le preferenze dell'utente, la finestra principale, e lo stato corrente del programma
	 */
	public SimSetupComparator(TrenoBase tb) {
		
		// Inizializza il componente principale di TRENO
		this.tb = tb;
		
		// Costruisce l'oggetto per l'interfaccia verso il motore orario:
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		
		// Carica la stringhe di testo
        try {
        	testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi", TrenoMain.lingua);
        	// The bundle must match the running program version; on a mismatch or a missing bundle
        	// the whole application exits, not just this window.
        	if (! testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
        		System.exit(0);
        } catch (MissingResourceException e) {
        	// A missing bundle also ends the process, so nothing below ever runs with testi unset
        	// when this constructor is used.
        	System.exit(0);
        }
		
        // Inizializza la finestra dell'interfaccia grafica
		initComponents();
		
		// Carica i testi
		setTitle(testi.getString("SimSetupComparator.title"));
		jLabelSimSetupFile1.setText(testi.getString("SimSetupComparator.simSetupFile1"));
		jLabelSimSetupFile2.setText(testi.getString("SimSetupComparator.simSetupFile2"));
	    jButtonSelectFile1.setText(testi.getString("SimSetupComparator.selectFile"));
	    jButtonSelectFile2.setText(testi.getString("SimSetupComparator.selectFile"));
	    jButtonCompareFiles.setText(testi.getString("SimSetupComparator.compare"));
		
        // Carica i dati della finestra
        SalvataggiFrame.carica(this, tb.getValoriSalvati("SimSetupComparator"));
        
	}

	/**
	 * Creates the widgets, wires the close handler and the buttons, and lays out two
	 * label/field/button rows above a centered compare button.
	 */
	private void initComponents() {

        jLabelSimSetupFile1 = new JLabel();
        jLabelSimSetupFile2 = new JLabel();
        jTextFieldSimSetupFile1 = new JTextField();
        jTextFieldSimSetupFile2 = new JTextField();
        jButtonSelectFile1 = new JButton();
        jButtonSelectFile2 = new JButton();
        jButtonCompareFiles = new JButton();

        // Closing is routed through formWindowClosing so that the window state is saved and the
        // timetable interface released before dispose; the default close operation would skip
        // both.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder text; the TrenoBase constructor replaces it with the localized string.
        jLabelSimSetupFile1.setText("ssetup file 1");

        jLabelSimSetupFile2.setText("ssetup file 2");

        // The component name is used in selectFile as the key under which the last directory for
        // this field is stored, so each field remembers its own folder.
        jTextFieldSimSetupFile1.setName("file1");

        // Must differ from "file1", or the two fields would share one remembered directory.
        jTextFieldSimSetupFile2.setName("file2");

        jButtonSelectFile1.setText("sel");
        jButtonSelectFile1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectFile1ActionPerformed(evt);
            }
        });

        jButtonSelectFile2.setText("sel");
        jButtonSelectFile2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectFile2ActionPerformed(evt);
            }
        });

        jButtonCompareFiles.setText("cmp");
        jButtonCompareFiles.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCompareFilesActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelSimSetupFile1)
                        .addGap(18, 18, 18)
                        .addComponent(jTextFieldSimSetupFile1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonSelectFile1))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelSimSetupFile2)
                        .addGap(18, 18, 18)
                        .addComponent(jTextFieldSimSetupFile2, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonSelectFile2)))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonCompareFiles)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSimSetupFile1)
                    .addComponent(jTextFieldSimSetupFile1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelectFile1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSimSetupFile2)
                    .addComponent(jTextFieldSimSetupFile2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelectFile2))
                .addGap(18, 18, 18)
                .addComponent(jButtonCompareFiles)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void formWindowClosing(WindowEvent evt) {
    	
    	// Salva i dati della finestra
        SalvataggiFrame.salva(this, tb.getValoriSalvati("SimSetupComparator"));
        
		// Rilascia l'interfaccia verso il motore orario
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        
		dispose();
    	
    }

    // Seleziona il file della prima simulazione
    private void jButtonSelectFile1ActionPerformed(ActionEvent evt) {
    	
    	selectFile(jTextFieldSimSetupFile1);
    	
    }

    // Seleziona il file della seconda simulazione
    private void jButtonSelectFile2ActionPerformed(ActionEvent evt) {
    	
    	selectFile(jTextFieldSimSetupFile2);
    	
    }
    
    // Effettua il confronto tra i due file
    private void jButtonCompareFilesActionPerformed(ActionEvent evt) {
    	
    	// Controlla se e' stato specificato un percorso per il file della prima simulazione
    	if (jTextFieldSimSetupFile1.getText().trim().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("SimSetupComparator.file1NotSpecified"), JOptionPane.WARNING_MESSAGE);
            return;
    	}

    	// Controlla se e' stato specificato un percorso per il file della seconda simulazione
    	if (jTextFieldSimSetupFile2.getText().trim().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("SimSetupComparator.file2NotSpecified"), JOptionPane.WARNING_MESSAGE);
            return;
    	}
    	
    	// The emptiness checks above use the trimmed text, but the File is built from the
    	// untrimmed text.
    	File f1 = new File(jTextFieldSimSetupFile1.getText());
    	File f2 = new File(jTextFieldSimSetupFile2.getText());
    	
    	// Controlla se il file della prima simulazione e' accessibile
		if (f1.exists() && f1.isFile()) {
			
			// Controlla se il file della seconda simulazione e' accessibile
			if (f2.exists() && f2.isFile()) {
				
				// Effettua il confronto.
				DistribuzioniMicroXML xmlLoader1 = new DistribuzioniMicroXML(f1, testi);
				DistribuzioniMicroXML xmlLoader2 = new DistribuzioniMicroXML(f2, testi);
				
				ParserLog log = new ParserLog();
				
				// Variabile per tenere conto se sono state trovate differenze
				boolean differencesFound = false;
				
				// Controllo campi generali
				
				
				boolean stoch1 = xmlLoader1.leggiIsStochastic();
				boolean stoch2 = xmlLoader2.leggiIsStochastic();
				if (stoch1 != stoch2) {
					differencesFound = true;
					log.addEvent("Sim setup 1 is " + (stoch1 ? "stochastic" : "deterministic"));
					log.addEvent("Sim setup 2 is " + (stoch2 ? "stochastic" : "deterministic"));
				}
				
				// Salva il set di simulazione
				String simArea1 = xmlLoader1.leggiSetSimulazione();
				String simArea2 = xmlLoader2.leggiSetSimulazione();
				
				if (! Objects.equals(simArea1, simArea2)) {
					differencesFound = true;
					log.addEvent("Simulation area 1: " + simArea1);
					log.addEvent("Simulation area 2: " + simArea2);
				}
				
				// Salva la data
				Date d1 = xmlLoader1.leggiData();
				Date d2 = xmlLoader2.leggiData();
				
				// Dates are compared as exact epoch milliseconds.
				if (d1.getTime() != d2.getTime()) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					differencesFound = true;
					log.addEvent("Date 1: " + sdf.format(d1));
					log.addEvent("Date 2: " + sdf.format(d2));
				}
				
				// Salva il nome del tipo di codice
				String typeName1 = xmlLoader1.leggiTipoCodice();
				String typeName2 = xmlLoader2.leggiTipoCodice();
				
				if (! Objects.equals(typeName1, typeName2)) {
					differencesFound = true;
					log.addEvent("Type name 1: " + typeName1);
					log.addEvent("Type name 2: " + typeName2);
				}
				
				// Salva l'ora di inizio
				Integer from1 = xmlLoader1.leggiOraInizio();
				Integer from2 = xmlLoader2.leggiOraInizio();
				
				if (! Objects.equals(from1, from2)) {
					differencesFound = true;
					log.addEvent("Start time 1: " + from1);
					log.addEvent("Start time 2: " + from2);
				}
				
				// Salva la durata
				Integer durata1 = xmlLoader1.leggiDurata();
				Integer durata2 = xmlLoader2.leggiDurata();
				
				if (! Objects.equals(durata1, durata2)) {
					differencesFound = true;
					log.addEvent("Duration 1: " + durata1);
					log.addEvent("Duration 2: " + durata2);
				}
				
				// Salva l'adesione
				Double adhesion1 = xmlLoader1.leggiAdhesion();
				Double adhesion2 = xmlLoader2.leggiAdhesion();
				
				if (! Objects.equals(adhesion1, adhesion2)) {
					differencesFound = true;
					log.addEvent("Adhesion 1: " + adhesion1);
					log.addEvent("Adhesion 2: " + adhesion2);
				}
				
				// Salva il tempo di inversione di default
				Integer defTurnbackTime1 = xmlLoader1.leggiDefaultTurnbackTime();
				Integer defTurnbackTime2 = xmlLoader2.leggiDefaultTurnbackTime();
				
				if (! Objects.equals(defTurnbackTime1, defTurnbackTime2)) {
					differencesFound = true;
					log.addEvent("Default turnback time 1: " + defTurnbackTime1);
					log.addEvent("Default turnback time 2: " + defTurnbackTime2);
				}

				// Salva il percorso del timetable
				String ttPath1 = xmlLoader1.leggiTimetablePath();
				String ttPath2 = xmlLoader2.leggiTimetablePath();
				
				if (! Objects.equals(ttPath1, ttPath2)) {
					differencesFound = true;
					log.addEvent("Timetable path 1: " + ttPath1);
					log.addEvent("Timetable path 2: " + ttPath2);
				}

				// Salva il percorso delle distribuzioni
				String distrPath1 = xmlLoader1.leggiDistributionsPath();
				String distrPath2 = xmlLoader2.leggiDistributionsPath();
				
				if (! Objects.equals(distrPath1, distrPath2)) {
					differencesFound = true;
					log.addEvent("Distributions path 1: " + distrPath1);
					log.addEvent("Distributions path 2: " + distrPath2);
				}

				// Salva il percorso del file dei fixes
				String fixesPath1 = xmlLoader1.leggiFixesFilePath();
				String fixesPath2 = xmlLoader2.leggiFixesFilePath();
				
				if (! Objects.equals(fixesPath1, fixesPath2)) {
					differencesFound = true;
					log.addEvent("Fixes path 1: " + fixesPath1);
					log.addEvent("Fixes path 2: " + fixesPath2);
				}

				// Salva la scelta dei ritardi calcolati rispetto al WTT o al PTT
				Boolean isDelaysBasedOnWTT1 = xmlLoader1.leggiIsDelaysFromWTT();
				Boolean isDelaysBasedOnWTT2 = xmlLoader2.leggiIsDelaysFromWTT();
				
				// Un valore null indica che il file non specifica la scelta
				if (! Objects.equals(isDelaysBasedOnWTT1, isDelaysBasedOnWTT2)) {
					differencesFound = true;
					// A null value means the file does not specify the timetable used for delays.
					// Null and an explicit WTT are reported as a difference even though the text
					// says WTT is the default.
					log.addEvent("Sim setup 1 " + (isDelaysBasedOnWTT1 == null ? "does not specify on which timetable it calculates delays (WTT by default)" : "calculates delays based on the " + (isDelaysBasedOnWTT1 ? "WTT" : "PTT")));
					log.addEvent("Sim setup 2 " + (isDelaysBasedOnWTT2 == null ? "does not specify on which timetable it calculates delays (WTT by default)" : "calculates delays based on the " + (isDelaysBasedOnWTT2 ? "WTT" : "PTT")));
				}
				
				// Controllo treni
				
				// Salva i treni
				ComparableTrainGroups ctg1 = xmlLoader1.leggiListeTreniTestuali();
				ComparableTrainGroups ctg2 = xmlLoader2.leggiListeTreniTestuali();
				
				// Controlla i treni presenti in un file e non nell'altro, in entrambe le direzioni
				differencesFound |= compareTrainGroupsFiles(ctg1, ctg2, 1, 2, log);
				
				// Swapped call: reports what file 2 has and file 1 lacks, with the file numbers
				// swapped to match.
				differencesFound |= compareTrainGroupsFiles(ctg2, ctg1, 2, 1, log);

				// Salva i load factors - dwell time
				Map<Integer, String> slf1 = xmlLoader1.leggiGruppiStazioniSelezionati();
				Map<Integer, String> slf2 = xmlLoader2.leggiGruppiStazioniSelezionati();
				
				// Only the group names are compared, not their integer keys. A null name is stored
				// as "" so it can match a null name in the other file, and it is shown later as
				// "(empty name)".
				Set<String> slf1Names = new HashSet<String>();
				for (Entry<Integer, String> pair1 : slf1.entrySet())
					slf1Names.add((pair1.getValue() != null ? pair1.getValue() : ""));
				
				Set<String> slf2Names = new HashSet<String>();
				for (Entry<Integer, String> pair2 : slf2.entrySet())
					slf2Names.add((pair2.getValue() != null ? pair2.getValue() : ""));
				
				// Controlla i gruppi di stazioni selezionati per assegnare le distribuzioni ai dwell time di cui le stazioni fanno parte
				// Controlla se il file 1 contiene gruppi di stazioni che non sono presenti nel file 2
				List<String> slf1NamesNotIn2 = new ArrayList<String>();
				// Set difference by name: the names in file 1 minus the names in file 2. It is
				// kept as a list because it is sorted for output and reused below to skip groups
				// already reported.
				slf1NamesNotIn2.addAll(slf1Names);
				slf1NamesNotIn2.removeAll(slf2Names);
				
				if (! slf1NamesNotIn2.isEmpty()) {
					differencesFound = true;
					// Sorted so the report order does not depend on HashSet iteration order.
					Collections.sort(slf1NamesNotIn2);
					String slfNamesStr = "";
					for (String slfName : slf1NamesNotIn2)
						slfNamesStr += (slfNamesStr.isEmpty() ? "" : ", ") + (slfName.trim().isEmpty() ? "(empty name)" : slfName);
					log.addEvent("Station load factors found in file 1 and not in file 2: " + slfNamesStr);
				}
				
				// Controlla se il file 2 contiene gruppi di stazioni che non sono presenti nel file 1
				List<String> slf2NamesNotIn1 = new ArrayList<String>();
				slf2NamesNotIn1.addAll(slf2Names);
				slf2NamesNotIn1.removeAll(slf1Names);
				
				if (! slf2NamesNotIn1.isEmpty()) {
					differencesFound = true;
					Collections.sort(slf2NamesNotIn1);
					String slfNamesStr = "";
					for (String slfName : slf2NamesNotIn1)
						slfNamesStr += (slfNamesStr.isEmpty() ? "" : ", ") + (slfName.trim().isEmpty() ? "(empty name)" : slfName);
					log.addEvent("Station load factors found in file 2 and not in file 1: " + slfNamesStr);
				}
				
				// Controllo prestazioni deterministiche
				Map<ComparableTrainBundle, DeterministicTrainGroupPerformance> mapPerformanceDeterministiche1 = xmlLoader1.leggiDriverPerformanceDeterministicheTestuali(ctg1);
				Map<ComparableTrainBundle, DeterministicTrainGroupPerformance> mapPerformanceDeterministiche2 = xmlLoader2.leggiDriverPerformanceDeterministicheTestuali(ctg2);
				// Only bundles that also exist in file 2 (same folder name and bundle name) are
				// compared. Bundles present in one file only were already reported by
				// compareTrainGroupsFiles, so they are not reported again here.
				for (ComparableTrainBundle bundle1 : mapPerformanceDeterministiche1.keySet()) {
					
					// Cerca eventuali treni in comune tra i due set di simulazioni
					ComparableTrainBundle bundle2 = ctg2.getBundleByFolderAndBundleName(bundle1.getFolder().getName(), bundle1.getName());
					
					if (bundle2 != null) {
						
						DeterministicTrainGroupPerformance detPerf1 = mapPerformanceDeterministiche1.get(bundle1);
						DeterministicTrainGroupPerformance detPerf2 = mapPerformanceDeterministiche2.get(bundle2);
						
						if (! detPerf1.equals(detPerf2)) {
							differencesFound = true;
							log.addEvent("Deterministic performances for bundle " + bundle1 + " differ: file 1: " + detPerf1 + ", file 2: " + detPerf2);
						}
						
					}
					
				}
				
				// Controllo step-up
				Map<String, StepUpValue> stepUp1 = xmlLoader1.leggiStepUpDriverTestuale();
				Map<String, StepUpValue> stepUp2 = xmlLoader2.leggiStepUpDriverTestuale();
				
				// Controlla i parametri di step-up che sono presenti in uno ma non nell'altro
				for (String stp1 : stepUp1.keySet()) {
					
					// A key missing from file 2 is reported once and its value is not compared.
					if (! stepUp2.keySet().contains(stp1)) {
						differencesFound = true;
						log.addEvent("Step-up driver defined in file 1 and not in file 2: " + stp1);
						continue;
					}
					
					StepUpValue suv1 = stepUp1.get(stp1);
					StepUpValue suv2 = stepUp2.get(stp1);
					
					if (! suv1.equals(suv2)) {
						differencesFound = true;
						log.addEvent("Step-up driver " + stp1 + " differs between files: file 1: " + suv1 + ", file 2: " + suv2);
					}
					
				}
				
				// This pass only reports keys missing from file 1. Value differences for shared
				// keys were already logged by the loop above.
				for (String stp2 : stepUp2.keySet()) {
					
					if (! stepUp1.keySet().contains(stp2)) {
						differencesFound = true;
						log.addEvent("Step-up driver defined in file 2 and not in file 1: " + stp2);
					}
					
				}
				
				// Controllo distribuzioni
				List<Distribution> d1List = xmlLoader1.leggiDistribuzioni();
				List<Distribution> d2List = xmlLoader2.leggiDistribuzioni();
				
				// Controlla le distribuzioni del primo file che non si trovano neanche nel secondo
				for(Distribution dist1 : d1List) {
					
					// Variabile che indica se e' stata trovata una corrispondenza di nome
					boolean nameFound = false;
					
					// Cerca corrispondenze all'interno del secondo file
					for (Distribution dist2 : d2List) {
						
						// Confronta i nomi
						if (dist1.getName().equals(dist2.getName())) {
							
							// I nomi corrispondono
							nameFound = true;
							
							// Confronta i parametri
							if (! dist1.hasSameParameters(dist2)) {
								differencesFound = true;
								log.addEvent("Distribution " + dist1.getName() + " has different parameters in file 1 and file 2:\n\tFile 1 parameters: " + dist1 + "\n\tFile 2 parameters: " + dist2);
							}
							
							// Only the first distribution with the same name in file 2 is
							// compared; any later ones with that name are not looked at.
							break;
							
						}
						
					}
					
					// Se non c'e' una corrispondenza di nome, segnala agli utenti la differenza
					if (! nameFound) {
						differencesFound = true;
						log.addEvent("Distribution " + dist1.getName() + " from file 1 not found in file 2");
					}
					
				}
				
				// Controlla le distribuzioni del secondo file che non si trovano neanche nel primo
				for(Distribution dist2 : d2List) {
					
					// Variabile che indica se e' stata trovata una corrispondenza di nome
					boolean nameFound = false;
					
					// Cerca corrispondenze all'interno del primo set di distribuzioni
					for (Distribution dist1 : d1List) {
						
						// Confronta i nomi
						if (dist2.getName().equals(dist1.getName()))
							nameFound = true;
						
					}
					
					// Se non c'e' una corrispondenza di nome, segnala agli utenti la differenza
					if (! nameFound) {
						differencesFound = true;
						log.addEvent("Distribution " + dist2.getName() + " from file 2 not found in file 1");
					}
					
				}
				
				// Distribution assignments and lognormal settings are compared only when both
				// setups are stochastic. If only one of them is, the stochastic/deterministic
				// mismatch has already been logged above, and these sections are skipped entirely.
				if (stoch1 && stoch2){
					
					// Controllo assegnazione distribuzioni
					ComparableDistributionAssignments distrAss1 = xmlLoader1.leggiAssegnazioneDistribuzioniTestuale(ctg1, slf1);
					ComparableDistributionAssignments distrAss2 = xmlLoader2.leggiAssegnazioneDistribuzioniTestuale(ctg2, slf2);
					
					// Controlla le distribuzioni assegnate ai ritardi iniziali in hp. on-peak e che differiscono tra loro
					for (Entry<ComparableTrainBundle, String> initialDelayEntry1 : distrAss1.getInitialDelayOnPeakAssignments().entrySet()) {
						
						String distr2 = distrAss2.getInitialDelayOnPeakAssignment(initialDelayEntry1.getKey());
						
						// A null result means the bundle has no on-peak initial delay distribution
						// in file 2.
						if (distr2 == null) {
							differencesFound = true;
							log.addEvent("Initial delay - on peak: bundle " + initialDelayEntry1.getKey() + " assigned to " + initialDelayEntry1.getValue() + " in file 1, unassigned in file 2");
						} else if (! Objects.equals (initialDelayEntry1.getValue(), distr2)) {
							differencesFound = true;
							log.addEvent("Initial delay - on peak: bundle " + initialDelayEntry1.getKey() + " assigned to " + initialDelayEntry1.getValue() + " in file 1, assigned to " + distr2 + " in file 2");
						}
						
					}
					
					// Controlla i treni cui sono assegnate le distribuzioni in hp. on-peak nel secondo file e che non sono assegnati nel primo
					for (Entry<ComparableTrainBundle, String> initialDelayEntry2 : distrAss2.getInitialDelayOnPeakAssignments().entrySet()) {
						
						// The reverse pass reports only bundles unassigned in file 1. Differing
						// values were already reported by the pass over file 1.
						String distr1 = distrAss1.getInitialDelayOnPeakAssignment(initialDelayEntry2.getKey());
						
						if (distr1 == null) {
							differencesFound = true;
							log.addEvent("Initial delay - on peak: bundle " + initialDelayEntry2.getKey() + " assigned to " + initialDelayEntry2.getValue() + " in file 2, unassigned in file 1");
						}
						
					}
					
					// Controlla le distribuzioni assegnate ai ritardi iniziali in hp. off-peak e che differiscono tra loro
					for (Entry<ComparableTrainBundle, String> initialDelayEntry1 : distrAss1.getInitialDelayOffPeakAssignments().entrySet()) {
						
						String distr2 = distrAss2.getInitialDelayOffPeakAssignment(initialDelayEntry1.getKey());
						
						if (distr2 == null) {
							differencesFound = true;
							log.addEvent("Initial delay - off peak: bundle " + initialDelayEntry1.getKey() + " assigned to " + initialDelayEntry1.getValue() + " in file 1, unassigned in file 2");
						} else if (! Objects.equals (initialDelayEntry1.getValue(), distr2)) {
							differencesFound = true;
							log.addEvent("Initial delay - off peak: bundle " + initialDelayEntry1.getKey() + " assigned to " + initialDelayEntry1.getValue() + " in file 1, assigned to " + distr2 + " in file 2");
						}
						
					}
					
					// Controlla i treni cui sono assegnate le distribuzioni in hp. off-peak nel secondo file e che non sono assegnati nel primo
					for (Entry<ComparableTrainBundle, String> initialDelayEntry2 : distrAss2.getInitialDelayOffPeakAssignments().entrySet()) {
						
						// Same reverse rule as on-peak: only bundles missing from file 1 are
						// logged here.
						String distr1 = distrAss1.getInitialDelayOffPeakAssignment(initialDelayEntry2.getKey());
						
						if (distr1 == null) {
							differencesFound = true;
							log.addEvent("Initial delay - off peak: bundle " + initialDelayEntry2.getKey() + " assigned to " + initialDelayEntry2.getValue() + " in file 2, unassigned in file 1");
						}
						
					}
					
					// Controlla che per ciascun treno del set di simulazione 1 siano assegnate le stesse distribuzioni di dwell time del set di simulazione 2 in hp. on-peak
					for (Entry<ComparableTrainBundle, Map<String, String>> entry1 : distrAss1.getDwellTimeOnPeakAssignments().entrySet()) {
						
						// Se il treno non e' presente nel secondo set di simulazione salta il confronto
						if (ctg2.getBundleByFolderAndBundleName(entry1.getKey().getFolder().getName(), entry1.getKey().getName()) == null)
							continue;
						
						// Salva le distribuzioni del treno per il secondo set di simulazione
						Map<String, String> bundleAss2 = distrAss2.getDwellTimeOnPeakAssignments().get(entry1.getKey());
						
						// Se non ci sono distribuzioni segnala un errore
						if (bundleAss2 == null) {
							
							differencesFound = true;
							log.addEvent("Dwell time - on peak: train bundle " + entry1.getKey() + " has distributions assignments in file 1 but not in file 2");
							
							continue;
							
						}
						
						// Controlla le distribuzioni assegnate nel primo set di simulazione. I gruppi di stazioni che sono presenti nel primo file e non sono 
						// presenti nel secondo sono gia' stati segnalati come differenze e tali stazioni vengono, percio' scartate
						for (Entry<String, String> dlfEntry1 : entry1.getValue().entrySet()) {
							
							// Station groups that exist only in file 1 were already reported as
							// missing groups, so they are skipped to avoid a second report for
							// each bundle. A group missing from this bundle's file 2 map gives
							// distr2 == null and is logged as "unassigned".
							if (! slf1NamesNotIn2.contains(dlfEntry1.getKey())) {
								
								String distr2 = bundleAss2.get(dlfEntry1.getKey());
								
								if (! Objects.equals(dlfEntry1.getValue(), distr2)) {
									differencesFound = true;
									log.addEvent("Dwell time - on peak: train bundle " + entry1.getKey() + ", station load factor " + dlfEntry1.getKey() + ": assigned to " + dlfEntry1.getValue() + " in file 1, " + (distr2 == null ? "unassigned" : "assigned to " + distr2) + " in file 2");
								}
								
							}
							
						}
					
					}
					
					// Controlla i treni che hanno distribuzioni diverse e che potevano comparire nei due set di simulazioni
					for (Entry<ComparableTrainBundle, Map<String, String>> entry2 : distrAss2.getDwellTimeOnPeakAssignments().entrySet()) {
						
						// Se il treno non e' presente nel primo set di simulazione salta il confronto
						if (ctg1.getBundleByFolderAndBundleName(entry2.getKey().getFolder().getName(), entry2.getKey().getName()) == null)
							continue;
						
						// Salva le distribuzioni del treno per il primo set di simulazione
						Map<String, String> bundleAss1 = distrAss1.getDwellTimeOnPeakAssignments().get(entry2.getKey());
						
						// Se non ci sono distribuzioni segnala un errore
						if (bundleAss1 == null) {
							
							differencesFound = true;
							log.addEvent("Dwell time - on peak: train bundle " + entry2.getKey() + " has distributions assignments in file 2 but not in file 1");
							
							continue;
							
						}
						
						// Controlla le distribuzioni assegnate nel secondo set di simulazione. I gruppi di stazioni che sono presenti nel secondo file e non sono 
						// presenti nel primo sono gia' stati segnalati come differenze e tali stazioni vengono, percio' scartate
						for (Entry<String, String> dlfEntry2 : entry2.getValue().entrySet()) {
							
							if (! slf2NamesNotIn1.contains(dlfEntry2.getKey())) {
								
								// Only assignments missing from file 1 are logged. A differing
								// value for a shared group was already logged by the file 1 pass.
								String distr1 = bundleAss1.get(dlfEntry2.getKey());
								if (distr1 == null) {
									differencesFound = true;
									log.addEvent("Dwell time - on peak: train bundle " + entry2.getKey() + ", station load factor " + dlfEntry2.getKey() + ": assigned to " + dlfEntry2.getValue() + " in file 2, unassigned in file 1");
								}
								
							}
							
						}
						
					}
					
					// Controlla che per ciascun treno del set di simulazione 1 siano assegnate le stesse distribuzioni di dwell time del set di simulazione 2 in hp. off-peak
					for (Entry<ComparableTrainBundle, Map<String, String>> entry1 : distrAss1.getDwellTimeOffPeakAssignments().entrySet()) {
						
						// Se il treno non e' presente nel secondo set di simulazione salta il confronto
						if (ctg2.getBundleByFolderAndBundleName(entry1.getKey().getFolder().getName(), entry1.getKey().getName()) == null)
							continue;
						
						// Salva le distribuzioni del treno per il secondo set di simulazione
						Map<String, String> bundleAss2 = distrAss2.getDwellTimeOffPeakAssignments().get(entry1.getKey());
						
						// Se non ci sono distribuzioni segnala un errore
						if (bundleAss2 == null) {
							
							differencesFound = true;
							log.addEvent("Dwell time - off peak: train bundle " + entry1.getKey() + " has distributions assignments in file 1 but not in file 2");
							
							continue;
							
						}
						
						// Controlla le distribuzioni assegnate nel primo set di simulazione. I gruppi di stazioni che sono presenti nel primo file e non sono 
						// presenti nel secondo sono gia' stati segnalati come differenze e tali stazioni vengono, percio' scartate
						for (Entry<String, String> dlfEntry1 : entry1.getValue().entrySet()) {
							
							// Same skip as on-peak: groups present only in file 1 are not reported
							// again.
							if (! slf1NamesNotIn2.contains(dlfEntry1.getKey())) {
								
								String distr2 = bundleAss2.get(dlfEntry1.getKey());
								
								if (! Objects.equals(dlfEntry1.getValue(), distr2)) {
									differencesFound = true;
									log.addEvent("Dwell time - off peak: train bundle " + entry1.getKey() + ", station load factor " + dlfEntry1.getKey() + ": assigned to " + dlfEntry1.getValue() + " in file 1, " + (distr2 == null ? "unassigned" : "assigned to " + distr2) + " in file 2");
								}
								
							}
							
						}
					
					}
					
					// Controlla i treni che hanno distribuzioni diverse e che potevano comparire nei due set di simulazioni
					for (Entry<ComparableTrainBundle, Map<String, String>> entry2 : distrAss2.getDwellTimeOffPeakAssignments().entrySet()) {
						
						// Se il treno non e' presente nel primo set di simulazione salta il confronto
						if (ctg1.getBundleByFolderAndBundleName(entry2.getKey().getFolder().getName(), entry2.getKey().getName()) == null)
							continue;
						
						// Salva le distribuzioni del treno per il primo set di simulazione
						Map<String, String> bundleAss1 = distrAss1.getDwellTimeOffPeakAssignments().get(entry2.getKey());
						
						// Se non ci sono distribuzioni segnala un errore
						if (bundleAss1 == null) {
							
							differencesFound = true;
							log.addEvent("Dwell time - off peak: train bundle " + entry2.getKey() + " has distributions assignments in file 2 but not in file 1");
							
							continue;
							
						}
						
						// Controlla le distribuzioni assegnate nel secondo set di simulazione. I gruppi di stazioni che sono presenti nel secondo file e non sono 
						// presenti nel primo sono gia' stati segnalati come differenze e tali stazioni vengono, percio' scartate
						for (Entry<String, String> dlfEntry2 : entry2.getValue().entrySet()) {
							
							if (! slf2NamesNotIn1.contains(dlfEntry2.getKey())) {
								
								// Reverse pass: only assignments missing from file 1 are logged,
								// never value mismatches.
								String distr1 = bundleAss1.get(dlfEntry2.getKey());
								if (distr1 == null) {
									differencesFound = true;
									log.addEvent("Dwell time - off peak: train bundle " + entry2.getKey() + ", station load factor " + dlfEntry2.getKey() + ": assigned to " + dlfEntry2.getValue() + " in file 2, unassigned in file 1");
								}
								
							}
							
						}
						
					}
					
					// Controlla che per ciascun treno del set di simulazione 1 siano assegnate le stesse distribuzioni di "departure inaccuracy" del set di simulazione 2
					for (Entry<ComparableTrainBundle, Map<String, String>> entry1 : distrAss1.getDepartureInaccuracyAssignments().entrySet()) {
						
						// Se il treno non e' presente nel secondo set di simulazione salta il confronto
						if (ctg2.getBundleByFolderAndBundleName(entry1.getKey().getFolder().getName(), entry1.getKey().getName()) == null)
							continue;
						
						// Salva le distribuzioni del treno per il secondo set di simulazione
						Map<String, String> bundleAss2 = distrAss2.getDepartureInaccuracyAssignments().get(entry1.getKey());
						
						// Se non ci sono distribuzioni segnala un errore
						if (bundleAss2 == null) {
							
							differencesFound = true;
							log.addEvent("Departure inaccuracy: train bundle " + entry1.getKey() + " has distributions assignments in file 1 but not in file 2");
							
							continue;
							
						}
						
						// Controlla le distribuzioni assegnate nel primo set di simulazione. I gruppi di stazioni che sono presenti nel primo file e non sono 
						// presenti nel secondo sono gia' stati segnalati come differenze e tali stazioni vengono, percio' scartate
						for (Entry<String, String> dlfEntry1 : entry1.getValue().entrySet()) {
							
							// Departure inaccuracy assignments are also keyed by station group
							// name, so groups present only in file 1 are excluded in the same way.
							if (! slf1NamesNotIn2.contains(dlfEntry1.getKey())) {
								
								String distr2 = bundleAss2.get(dlfEntry1.getKey());
								
								if (! Objects.equals(dlfEntry1.getValue(), distr2)) {
									differencesFound = true;
									log.addEvent("Departure inaccuracy: train bundle " + entry1.getKey() + ", station load factor " + dlfEntry1.getKey() + ": assigned to " + dlfEntry1.getValue() + " in file 1, " + (distr2 == null ? "unassigned" : "assigned to " + distr2) + " in file 2");
								}
								
							}
							
						}
					
					}
					
					// Controlla i treni che hanno distribuzioni diverse e che potevano comparire nei due set di simulazioni
					for (Entry<ComparableTrainBundle, Map<String, String>> entry2 : distrAss2.getDepartureInaccuracyAssignments().entrySet()) {
						
						// Se il treno non e' presente nel primo set di simulazione salta il confronto
						if (ctg1.getBundleByFolderAndBundleName(entry2.getKey().getFolder().getName(), entry2.getKey().getName()) == null)
							continue;
						
						// Salva le distribuzioni del treno per il primo set di simulazione
						Map<String, String> bundleAss1 = distrAss1.getDepartureInaccuracyAssignments().get(entry2.getKey());
						
						// Se non ci sono distribuzioni segnala un errore
						if (bundleAss1 == null) {
							
							differencesFound = true;
							log.addEvent("Departure inaccuracy: train bundle " + entry2.getKey() + " has distributions assignments in file 2 but not in file 1");
							
							continue;
							
						}
						
						// Controlla le distribuzioni assegnate nel secondo set di simulazione. I gruppi di stazioni che sono presenti nel secondo file e non sono 
						// presenti nel primo sono gia' stati segnalati come differenze e tali stazioni vengono, percio' scartate
						for (Entry<String, String> dlfEntry2 : entry2.getValue().entrySet()) {
							
							if (! slf2NamesNotIn1.contains(dlfEntry2.getKey())) {
								
								// Reverse pass: only assignments missing from file 1 are logged.
								String distr1 = bundleAss1.get(dlfEntry2.getKey());
								if (distr1 == null) {
									differencesFound = true;
									log.addEvent("Departure inaccuracy: train bundle " + entry2.getKey() + ", station load factor " + dlfEntry2.getKey() + ": assigned to " + dlfEntry2.getValue() + " in file 2, unassigned in file 1");
								}
								
							}
							
						}
						
					}
					
					// Controlla che ci siano le stesse performance stocastiche per i medesimi treni nei due set di simulazioni
					for (Entry<ComparableTrainBundle, Map<DriverPerformanceData, Double>> entry1 : distrAss1.getDriverPerformances().entrySet()) {
						
						// Se il treno non e' presente nel secondo set di simulazione salta il confronto
						ComparableTrainBundle bundle2 = ctg2.getBundleByFolderAndBundleName(entry1.getKey().getFolder().getName(), entry1.getKey().getName());
						// Bundles present only in file 1 were already reported as missing trains.
						if (bundle2 == null)
							continue;
						
						// Every DriverPerformanceData constant is checked, not only the keys
						// present in file 1's map. A value present on one side and missing (null)
						// on the other therefore counts as a difference.
						for (DriverPerformanceData dpd : DriverPerformanceData.values()) {
							
							Double v1 = entry1.getValue().get(dpd);
							// Read through bundle2, the matching bundle from file 2's groups,
							// rather than through file 1's key.
							Double v2 = distrAss2.getDriverPerformance(bundle2, dpd);
							
							if (! Objects.equals(v1, v2)) {
								differencesFound = true;
								log.addEvent("Driver performance for bundle " + bundle2 + ": " + dpd.getDescription() + " is " + v1 + " in file 1, while it is " + v2 + " in file 2");
							}
							
						}
						
					}
					
					// Controlla i treni che hanno performance stocastiche solo nel secondo set di simulazione
					for (Entry<ComparableTrainBundle, Map<DriverPerformanceData, Double>> entry2 : distrAss2.getDriverPerformances().entrySet()) {
						
						// Se il treno non e' presente nel primo set di simulazione salta il confronto
						ComparableTrainBundle bundle1 = ctg1.getBundleByFolderAndBundleName(entry2.getKey().getFolder().getName(), entry2.getKey().getName());
						// Bundles with performances in file 1 were already compared by the pass above.
						if (bundle1 == null || distrAss1.getDriverPerformances().containsKey(bundle1))
							continue;
						
						for (DriverPerformanceData dpd : DriverPerformanceData.values()) {
							
							// File 1 has no performances for bundle1, so its value is always null.
							Double v2 = entry2.getValue().get(dpd);
							
							if (v2 != null) {
								differencesFound = true;
								log.addEvent("Driver performance for bundle " + entry2.getKey() + ": " + dpd.getDescription() + " is null in file 1, while it is " + v2 + " in file 2");
							}
							
						}
						
					}
					
					// Controlla che ci siano entrambi o nessuno dei due set di simulazione ha le accelerazioni con prestazioni stocastiche lognormali
					Double lognormalAcceleration1 = xmlLoader1.leggiAccelerazioneLognormale();
					Double lognormalAcceleration2 = xmlLoader2.leggiAccelerazioneLognormale();
					
					// A null value means that phase is not lognormal. Null against null counts as
					// equal; a variance against null, or two different variances, counts as a
					// difference.
					if (! Objects.equals(lognormalAcceleration1, lognormalAcceleration2)) {
						differencesFound = true;
						log.addEvent("Stochastic driver performances for acceleration are " + (lognormalAcceleration1 == null ? "not lognormal" : "lognormal with variance = " + lognormalAcceleration1) + " in file 1, while they are " + (lognormalAcceleration2 == null ? "not lognormal" : "lognormal with variance = " + lognormalAcceleration2) + " in file 2");
					}
					
					// Controlla che ci siano entrambi o nessuno dei due set di simulazione ha le frenature con prestazioni stocastiche lognormali
					Double lognormalBraking1 = xmlLoader1.leggiFrenaturaLognormale();
					Double lognormalBraking2 = xmlLoader2.leggiFrenaturaLognormale();
					
					if (! Objects.equals(lognormalBraking1, lognormalBraking2)) {
						differencesFound = true;
						log.addEvent("Stochastic driver performances for braking are " + (lognormalBraking1 == null ? "not lognormal" : "lognormal with variance = " + lognormalBraking1) + " in file 1, while they are " + (lognormalBraking2 == null ? "not lognormal" : "lognormal with variance = " + lognormalBraking2) + " in file 2");
					}
					
					// Controlla che ci siano entrambi o nessuno dei due set di simulazione ha il regime con prestazioni stocastiche lognormali
					Double lognormalCruising1 = xmlLoader1.leggiRegimeLognormale();
					Double lognormalCruising2 = xmlLoader2.leggiRegimeLognormale();
					
					if (! Objects.equals(lognormalCruising1, lognormalCruising2)) {
						differencesFound = true;
						log.addEvent("Stochastic driver performances for cruising are " + (lognormalCruising1 == null ? "not lognormal" : "lognormal with variance = " + lognormalCruising1) + " in file 1, while they are " + (lognormalCruising2 == null ? "not lognormal" : "lognormal with variance = " + lognormalCruising2) + " in file 2");
					}
					
				}
				
				// Mostra all'utente se non ci sono differenze
				if (! differencesFound) {
					log.addEvent("No differences were found between the two files!");
				} else {
					// Blank entry separating the list of differences from the closing line.
					log.addEvent("");
					log.addEvent("Analysis completed");
				}
				
			} else {
				
				// Errore = il file 2 non e' stato trovato
                TrenoOptionPane.showMessageDialog(this, testi.getString("SimSetupComparator.file2NotValid"), JOptionPane.WARNING_MESSAGE);
                return;
				
			}
			
		} else {
			
			// Errore = il file 1 non e' stato trovato
            TrenoOptionPane.showMessageDialog(this, testi.getString("SimSetupComparator.file1NotValid"), JOptionPane.WARNING_MESSAGE);
            return;
			
		}
    	
    }
    
    // Questo metodo controlla i treni presenti nel gruppi di treni ctg1 e che non sono presenti in ctg2
    private boolean compareTrainGroupsFiles(ComparableTrainGroups ctg1, ComparableTrainGroups ctg2, int number1, int number2, ParserLog log) {
    	
    	// Variabile per tenere conto se sono state trovate differenze
		boolean differencesFound = false;
    	
		// Controlla i treni del primo set che non si trovano nel secondo
		for (ComparableTrainFolder ctg1Folder : ctg1.getFolders()) {
			
			// Recupera la cartella corrispondente nel secondo set
			ComparableTrainFolder ctg2Folder = ctg2.getFolderByName(ctg1Folder.getName());
			
			// Se non e' stata trovata nessuna cartella un errore deve essere segnalato all'utente
			if (ctg2Folder == null) {
				
				differencesFound = true;
				log.addEvent("File " + number1 + " has trains folder not present in file " + number2 + ": " + ctg1Folder.getName());
				
				// When a whole folder is missing, its bundles and train numbers are not listed one
				// by one.
				continue;
				
			}
			
			for (ComparableTrainBundle ctg1Bundle : ctg1Folder.getTrainBundles()) {
				
				// Recupera il bundle corrispondente nella seconda cartella
				ComparableTrainBundle ctg2Bundle = ctg2Folder.getTrainBundleByName(ctg1Bundle.getName());
				
				// Se non e' stato trovato nessun bundle un errore deve essere segnalato all'utente
				if (ctg2Bundle == null) {
					
					differencesFound = true;
					log.addEvent("File " + number1 + " has trains bundle not present in file " + number2 + ": " + ctg1Folder.getName() + "/" + ctg1Bundle.getName());
					
					// When a bundle is missing, its train numbers are not listed one by one.
					continue;
					
				}
				
				// Recupera i treni non in comune tra i due bundle
				List<String> trainNumbers = new ArrayList<String>();
				// removeAll drops every occurrence of a number found in the other bundle, so a
				// number repeated in ctg1Bundle disappears if ctg2Bundle has it even once.
				trainNumbers.addAll(ctg1Bundle.getTrainNumbers());
				trainNumbers.removeAll(ctg2Bundle.getTrainNumbers());
				
				// Se e' stata trovata almeno una differenza tra i due set di numeri treno di due bundle corrispondenti
				if (! trainNumbers.isEmpty()) {
					
					// Sorted as strings, so for example "100" comes before "99".
					Collections.sort(trainNumbers);
					
					differencesFound = true;
					log.addEvent("File " + number1 + " has train numbers not present in file " + number2 + " in bundle " + ctg1Folder.getName() + "/" + ctg1Bundle.getName() + ":");
					for (String tn : trainNumbers)
						log.addEvent(tn);
					
				}
				
			}
			
		}
		
		return differencesFound;
		
    }
    
    // Questo metodo seleziona un file di sim setup e ne scrive il percorso nel text field indicato
    private void selectFile(JTextField jtf) {
    	
        // Parte dall'ultima cartella usata per questo text field, se esiste
        JFileChooser jfc = new JFileChooser();
        // The stored value is reused only if it still names an existing directory; otherwise the
        // chooser opens at its default location.
        if (tb.getValoriSalvatiCrossScenario("SimSetupComparator").containsKey(jtf.getName())) {
            File currDir = new File((String) tb.getValoriSalvatiCrossScenario("SimSetupComparator").get(jtf.getName()));
            if (currDir.exists() && currDir.isDirectory())
                jfc.setCurrentDirectory(currDir);
        }
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        // Offers both compressed (.simsetup.gz) and plain (.simsetup) setup files.
        jfc.setFileFilter(new SimpleFilter(".simsetup.gz", ".simsetup"));
        // Any result other than cancel, including an approved selection, writes the path.
        if (jfc.showOpenDialog(this) != JFileChooser.CANCEL_OPTION) {
            jtf.setText(jfc.getSelectedFile().getAbsolutePath());
            // The parent directory is stored in the cross-scenario values, so it persists across
            // scenarios, unlike the window state saved under the same key in formWindowClosing.
            tb.getValoriSalvatiCrossScenario("SimSetupComparator").put(jtf.getName(), jfc.getSelectedFile().getParent());
        }
    	
    }

	/**
	 * This window has nothing to save, close, print or refresh, so these interface methods are
	 * empty.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void save() {}

	@Override
	@SuppressWarnings("deprecation")
	public void close() {}

	@Override
	public void print() {}

	@Override
	@SuppressWarnings("deprecation")
	public void aggiornaBottoneSalva() {}

	/**
	 * Refreshed timetable data is ignored, because the comparison works only on the two selected
	 * files.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {}
	
}
