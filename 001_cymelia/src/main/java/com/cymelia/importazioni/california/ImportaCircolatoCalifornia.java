/*
 * Provides a Swing window that loads a CSV of real train passing times and records how far each
 * stop differed from the timetable. The user picks a location code type, a file, and whether dates
 * are planned or actual. Import checks that the file exists, then starts
 * ImportaCircolatoCaliforniaThread, whose background step calls startImport and whose completion
 * calls done(). startImport resolves each line to a train, a route stop, a scenario day and
 * arrival/departure offsets, and passes rows to DBConnector together with their neighbours.
 * Choices persist in the "ImportCircolatoCalifornia" map between openings.
 */
package com.cymelia.importazioni.california;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;

public class ImportaCircolatoCalifornia extends TrenoFrame implements TimetableRefreshable {

    private InterfacciaOrario interfacciaOrario;
    private TrenoBase tb;
    private ParserLog log;
    /**
     * Parses the date field joined with a time field, in the form "M/d/yyyy HH:mm:ss" with a
     * 24-hour clock; it is shared by all instances because it is static.
     */
    private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M/d/yyyy HH:mm:ss");
    /** Creates new form ImportaCircolatoCalifornia */
    public ImportaCircolatoCalifornia() {
        initComponents();
    }
    
    public ImportaCircolatoCalifornia(TrenoBase tb) {
    	this.tb = tb;
    	interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // The model must exist before initComponents, because initComponents installs it on the
        // combo box; otherwise the combo would get a null model.
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        formatter.withLocale(Locale.US);
    	initComponents();
    	this.setTitle("Load California train traffic data");

        // The same saved-values map is read here, written on close and used for the last folder,
        // so all three share one set of remembered settings.
        Map<String,Object> valoriSalvati = tb.getValoriSalvatiCrossDatabase("ImportCircolatoCalifornia");
        // The radio choice is restored only when a value was saved; otherwise the default set in
        // initComponents (planned dates) stays.
        if(valoriSalvati.containsKey("isPlannedDates")) {
        	if((Boolean)valoriSalvati.get("isPlannedDates")) {
        		jRadioButtonPlannedDates.setSelected(true);
        	} else {
        		jRadioButtonActualDates.setSelected(true);
        	}
        }
        
        // The type is saved and restored by its description string, not by the IDatiTipoCodice
        // object.
        String tipoCodiceSalvato = (String) valoriSalvati.get("nomeTipoCodice");
           if(tipoCodiceSalvato != null)
                tipoCodiceComboBoxModel.setSelectedItem(tipoCodiceSalvato);
    	SalvataggiFrame.carica(this, valoriSalvati);
    }
    
    private void initComponents() {
                                       
        buttonGroupDatesType = new javax.swing.ButtonGroup();
        jTextFieldInputFile = new javax.swing.JTextField();
        jButtonSelectFile = new javax.swing.JButton();
        jComboBoxTypeName = new javax.swing.JComboBox<IDatiTipoCodice>();
        jLabelTypeName = new javax.swing.JLabel();
        jButtonImport = new javax.swing.JButton();
        jLabelFileToImport = new javax.swing.JLabel();
        jRadioButtonPlannedDates = new javax.swing.JRadioButton();
        jRadioButtonActualDates = new javax.swing.JRadioButton();

        // Closing is routed to formWindowClosing so settings are saved and the timetable interface
        // is released before disposal.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonSelectFile.setText("Select");
        jButtonSelectFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectFileActionPerformed(evt);
            }
        });

        jComboBoxTypeName.setModel(tipoCodiceComboBoxModel);

        jLabelTypeName.setText("Type name:");

        jButtonImport.setText("Import");
        jButtonImport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });

        jLabelFileToImport.setText("File to import:");

        buttonGroupDatesType.add(jRadioButtonPlannedDates);
        jRadioButtonPlannedDates.setSelected(true);
        jRadioButtonPlannedDates.setText("Planned dates");

        buttonGroupDatesType.add(jRadioButtonActualDates);
        jRadioButtonActualDates.setText("Actual dates");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTypeName)
                            .addComponent(jLabelFileToImport))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextFieldInputFile, javax.swing.GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jButtonSelectFile))
                            .addComponent(jComboBoxTypeName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jRadioButtonPlannedDates)
                        .addGap(18, 18, 18)
                        .addComponent(jRadioButtonActualDates)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonImport)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTypeName))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldInputFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelectFile)
                    .addComponent(jLabelFileToImport))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonPlannedDates)
                    .addComponent(jRadioButtonActualDates))
                .addGap(18, 18, 18)
                .addComponent(jButtonImport)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
        // Saves the settings, then releases the interface obtained in the constructor, then
        // disposes the window; the description lookup assumes a type is selected.
        Map<String,Object> valoriSalvati = tb.getValoriSalvatiCrossDatabase("ImportCircolatoCalifornia");
            valoriSalvati.put("isPlannedDates", jRadioButtonPlannedDates.isSelected());
            valoriSalvati.put("nomeTipoCodice", tipoCodiceComboBoxModel.getSelectedItem().getDescrizione());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }                                  

    private void jButtonImportActionPerformed(java.awt.event.ActionEvent evt) {                                              
        // Only existence is checked here; content errors surface line by line in the log during
        // import.
        File inputFile = new File(jTextFieldInputFile.getText());
        if(!inputFile.exists()) {
            TrenoOptionPane.showMessageDialog(this, "Invalid input file", "Error", 2);
            return;
        }
        ImportaCircolatoCaliforniaThread thread = new ImportaCircolatoCaliforniaThread(this);
        thread.execute();
        // The window is put into its loading state after the worker is launched; done() undoes it
        // through sblocca when the worker ends.
        setInCaricamento("Loading...");
    }                                             

    /**
     * Runs after the background import finishes and reports completion even when lines were
     * rejected; those details are in the parser log.
     */
    void done() {
        sblocca();
        TrenoOptionPane.showMessageDialog(this, "Import completed", "Done", 3);
    }

    private void jButtonSelectFileActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        Map<String,Object> valoriSalvati = tb.getValoriSalvatiCrossDatabase("ImportCircolatoCalifornia");
        File defaultFolder = (File)valoriSalvati.get("DefaultFolder");
        JFileChooser jfc = new JFileChooser();
        if(defaultFolder != null && defaultFolder.exists()) {
            jfc.setCurrentDirectory(defaultFolder);
        }
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileFilter(new SimpleFilter(".csv"));
        if(jfc.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        // Remembers the chosen file's parent folder so the next file chooser opens there; a
        // cancelled dialog changes nothing.
        valoriSalvati.put("DefaultFolder" , jfc.getSelectedFile().getParentFile());
        jTextFieldInputFile.setText(jfc.getSelectedFile().getAbsolutePath());        
    }                                                 
    
    /**
     * The frame does not react to timetable refreshes or save-button updates, so both callbacks
     * are left empty.
     */
    @Override
    public void dataRefreshed(DataRefreshedList modifiedData) {}

    @Override
    public void aggiornaBottoneSalva() {}
    
    private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    
    private javax.swing.ButtonGroup buttonGroupDatesType;
    private javax.swing.JButton jButtonImport;
    private javax.swing.JButton jButtonSelectFile;
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JLabel jLabelFileToImport;
    private javax.swing.JLabel jLabelTypeName;
    private javax.swing.JRadioButton jRadioButtonActualDates;
    private javax.swing.JRadioButton jRadioButtonPlannedDates;
    private javax.swing.JTextField jTextFieldInputFile;

	/**
	 * Called from the worker's doInBackground, so it runs off the event thread and reads the
	 * selections as they are at that moment.
	 */
	void startImport() {
		IDatiTipoCodice tipoCodice = (IDatiTipoCodice)jComboBoxTypeName.getSelectedItem();
		File inputFile = new File(jTextFieldInputFile.getText());
		boolean isPlannedDates = jRadioButtonPlannedDates.isSelected();
		DBConnector con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		// Maps station names in the file to location IDs for the chosen code type; names not in
		// this map are rejected below.
		Map<String,Integer> mapNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
		Set<String> invalidTrainNumbers = new HashSet<String>();
		Set<String> invalidStations = new HashSet<String>();
		Set<String> invalidDates = new HashSet<String>();
	    // Rows are written one step late: toInsert is the last accepted row and prevToInsert the
	    // one before it, so each row is inserted once its successor is known.
	    CaliforniaRow prevToInsert = null;
	    CaliforniaRow toInsert = null;
		log = new ParserLog();
		log.setVisible(true);
		try {
			BufferedReader br = new BufferedReader(new FileReader(inputFile));
			String line;
			line_parsing_loop:
			while((line = br.readLine()) != null) {
				try {
					// Fields may be separated by semicolons or commas: 0 train number, 1 station
					// name, 2 date, 3 arrival time, 4 departure time; both times share the date in
					// field 2.
					String[] splitLine = line.split(";|,");
					if(splitLine.length < 5) {
						report("Not enough fields: " + line);
						continue;
					}
					IDTreno idt = interfacciaOrario.getTreni().getIDTrenoDaNumero(splitLine[0]);
					if(idt == null) {
						report("Invalid train number found: " + line);
						invalidTrainNumbers.add(splitLine[0]);
						continue;
					}
					Integer idLoc = mapNomiLocalita.get(splitLine[1]);
					if(idLoc == null) {
						invalidStations.add(splitLine[1]);
						report("Invalid station found: " + line);
						continue;
					}
					DatiPercorsoLocalita dpl = null;
					// Takes the first stop of the train's route at that location; if the route
					// passes it twice, later passes are never matched.
					for(DatiPercorsoLocalita dplCandidato : interfacciaOrario.getTreni().getPercorso(idt)) {
						if(dplCandidato.idLocalita == idLoc) {
							dpl = dplCandidato;
							break;
						}
					}
					if(dpl == null) {
						report("Train does not pass at station: " + line);
						continue;
					}
					LocalDateTime arrivalTime;
					try {
						arrivalTime = LocalDateTime.parse(splitLine[2] + " " + splitLine[3], formatter);
					} catch(Exception e) {
						arrivalTime = null;
					}
					if(arrivalTime == null) {
						report("Invalid arrival time found: " + line);
						continue;
					}
					LocalDateTime departureTime;
					try {
						departureTime = LocalDateTime.parse(splitLine[2] + " " + splitLine[4], formatter);
					} catch(Exception e) {
						departureTime = null;
					}
					if(departureTime == null) {
						report("Invalid departure time found: " + line);
						continue;
					}
					// Strips the hours but keeps minutes and seconds, so 14:20:00 becomes 00:20:00
					// on the same day, which is converted in the system time zone and mapped to a
					// scenario day.
					Date dt = Date.from(departureTime.minusHours(departureTime.getHour()).atZone(ZoneId.systemDefault()).toInstant());
					int giornata;
					try {
						// giornoDaData throws IllegalArgumentException for a date outside the
						// scenario; the date is collected and the line skipped.
						giornata = tb.datiScenario.giornoDaData(dt);
					} catch(IllegalArgumentException iae) {
						invalidDates.add(splitLine[2]);
						report(iae.getMessage() + ": " + line);
						continue;
					}
					// Seconds since midnight, e.g. 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
					int arrTime = arrivalTime.getHour()*3600 + arrivalTime.getMinute()*60 + arrivalTime.getSecond();
					int depTime = departureTime.getHour()*3600 + departureTime.getMinute()*60 + departureTime.getSecond();
					// These stay null when the stop has no scheduled arrival or departure, and
					// decrementoGiornate stays null when there is no scheduled arrival.
					Integer differenzaArrivo = null;
					Integer differenzaPartenza = null;
					Integer decrementoGiornate = null;
					if(dpl.oraArrivo != null) {
						int oraArrivoAdattata = dpl.oraArrivo;
						decrementoGiornate = 0;
						// orari programmati oltre la mezzanotte: riporta al giorno precedente
						while(oraArrivoAdattata - arrTime > 43200) {
							oraArrivoAdattata -= 86400;
							if(!isPlannedDates) {
								giornata--;
							}
							decrementoGiornate++;
						}
						differenzaArrivo = arrTime - dpl.oraArrivo;
						// normalizza la differenza entro +/- 12 ore
						while(Math.abs(differenzaArrivo) > 43200) {
							if(differenzaArrivo < 0) {
								differenzaArrivo += 86400;
							} else {
								differenzaArrivo -= 86400;
							}
						}
					}
					if(dpl.oraPartenza != null) {
						int oraPartenzaAdattata;
						// If arrival already shifted the day, departure is shifted by the same
						// count without decrementing giornata again; otherwise departure does its
						// own shift.
						if(decrementoGiornate != null) {
							oraPartenzaAdattata = dpl.oraPartenza - decrementoGiornate*86400;
						} else {
							oraPartenzaAdattata = dpl.oraPartenza;
							while(oraPartenzaAdattata - depTime > 43200) {
								oraPartenzaAdattata -= 86400;
								if(!isPlannedDates) {
									giornata--;
								}
							}
						}
						differenzaPartenza = depTime - dpl.oraPartenza;
						// normalizza la differenza entro +/- 12 ore
						while(Math.abs(differenzaPartenza) > 43200) {
							if(differenzaPartenza < 0) {
								differenzaPartenza += 86400;
							} else {
								differenzaPartenza -= 86400;
							}
						}
					}
			        CaliforniaRow newRow = new CaliforniaRow(idt.getIDTreno(), dpl.passaggio, giornata, differenzaArrivo, differenzaPartenza);
			        // canFollow compares the new row with the last accepted one; a rejected row is
			        // skipped and does not become the pending row.
			        if(!newRow.canFollow(toInsert)) {
			        	report("This row can't follow the previous: " + line);
			        	continue;
			        }
			        // On the first accepted line toInsert and prevToInsert are still null, so the
			        // connector is called with them null.
			        con.insertActualData(toInsert, newRow, prevToInsert);
			        prevToInsert = toInsert;
					toInsert = newRow;
				} catch(Exception e) {
					e.printStackTrace();
					report("Error processing line (" + e + "): " + line);
					continue line_parsing_loop;
				}
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		// inserisce l'ultima riga rimasta in sospeso
        con.insertActualData(toInsert, null, prevToInsert);
		// Each distinct invalid train, station and date is listed once at the end, after the
		// per-line messages.
		for(String tn : invalidTrainNumbers) {
			report("Invalid train number: " + tn);
		}
		for(String stat : invalidStations) {
			report("Invalid station: " + stat);
		}
		for(String dtStr : invalidDates) {
			report("Invalid date: " + dtStr);
		}
		report("Done!");
	}
	
	/**
	 * Every message goes to the ParserLog window opened at the start of startImport, so report
	 * must not run before it.
	 */
	private void report(String errorMessage) {
		log.addEvent(errorMessage);
	}
}
