/*
 * Provides a Swing window that configures and runs compliancy checks of timetable trains against
 * Toronto line requirements read from .xlsx files. The user picks a type name, the Union Station
 * locality, a date, a day start hour, a phase and regular or express trains, then locks these
 * parameters. Locking enables the loaders, which must run in order: the time file first, then the
 * line requirements, and for passenger levels the sitting/standing station file before the PCL
 * requirements. Loaded data sits in fields shared by the handlers and is cleared by resetData on
 * unlock. Running the check feeds each line and direction, plus any passenger-level requirements,
 * to a CompliancyCheckEngine filtered by the ticked categories and collections. The constructor
 * restores parameters from the CCToronto saved-values maps, and close writes them back before
 * releasing the timetable interface.
 */
package com.cymelia.compliancycheck.Toronto;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.compliancycheck.CallingStation;
import com.cymelia.compliancycheck.CompliancyCheckEngine;
import com.cymelia.compliancycheck.LivelloPasseggeri;
import com.cymelia.compliancycheck.Requisiti;
import com.cymelia.compliancycheck.Stazione;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.LocalitaComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Of the interface overrides at the end of the class, only dataRefreshed and close do work.
 */
@SuppressWarnings("serial")
public class CCTorontoFrame extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

	/**
	 * Sets the visibility of the passenger-level controls in the constructor; the run step uses
	 * pclRequirements whenever it is non-null.
	 */
	private final static boolean PASSENGER_REQUIREMENTS_ENABLED = true;
	
	/**
	 * Holds the scenario period, the day-index conversion and the CCToronto saved-values maps that
	 * the constructor reads and close writes.
	 */
	private TrenoBase tb;
	/**
	 * Obtained from the factory for this frame in the constructor and released in close; every
	 * model, list and reader in the frame draws its data from it.
	 */
	private InterfacciaOrario io;

	/**
	 * Four period sets read from one time file, one per day type and train type; all four must be
	 * non-null before either requirements file can be loaded, and the set used is picked from the
	 * date's day type and the regular/express buttons.
	 */
	private TorontoTimeData businessRegularTimeData;
	private TorontoTimeData weekendRegularTimeData;
	private TorontoTimeData businessExpressTimeData;
	private TorontoTimeData weekendExpressTimeData;
	/**
	 * Line requirements keyed by line name, one map per direction; both being non-null is the
	 * precondition for running the check.
	 */
	private Map<String, TorontoLineRequirements> mapInboundRequirements;
	private Map<String, TorontoLineRequirements> mapOutboundRequirements;
	
	/**
	 * Station type per locality from the SI/ST file; must be loaded before the PCL requirements,
	 * which take it as input.
	 */
	private Map<IDatiLocalita, PassengerCapacityLevelStationType> mapSittingStandingStations;
	
	/**
	 * When non-null, the run step also checks each of its lines for the selected year in both
	 * directions.
	 */
	private PassengerCapacityLevelRequirements pclRequirements;
	
	/** Model used by jComboBoxTypeName. */
	private TipoCodiceComboBoxModel tipoCodiceModel;
	/**
	 * Its selection is the Union Station locality, used as the key station for requirements and
	 * passenger checks.
	 */
	private LocalitaComboBoxModel localitaModel;
	
	/**
	 * Created on the first list build holding every entry, then edited by the check box listeners
	 * and passed to every engine run as the filter.
	 */
	private Set<IDatiCategoriaTreno> categoriePermesse;
	private Set<DatiCollezione> collezioniPermesse;
	
	/**
	 * True while parameters are frozen; updateControlsLocking turns it into enabled states for the
	 * controls.
	 */
	private boolean isDataLocked = false;
	

	/**
	 * Creates a new Toronto compliancy check frame.
	 * 
	 * @param tb
	 */
	public CCTorontoFrame(TrenoBase tb) {
		this.tb = tb;

		// Must come first: every model and list built below draws its data from this timetable
		// interface.
		io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());

		// Create the locality model, load the locality list and fix the type-name.
		localitaModel = LocalitaComboBoxModel.creaNuovo(io.getInfrastruttura().mapLocalita().values());
		localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());

		
		// Create and set the default components, already configured with design fixed properties.
		initComponents();

		setTitle("Toronto Compliancy Check");
		

		jDatePickerDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));

		// Hide the "None" button under the JDatePicker panel.
		jDatePickerDate.setShowNoneButton(false);


		// Limit the selectable dates to the scenario period.
		CustomVetoPolicy vp = new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine);
		jDatePickerDate.setVetoPolicy(vp);

		
		// Builds both check lists; on this first build every category, and every collection with a
		// non-zero idCollezione, starts ticked.
		definisciListaCategorie();
		definisciListaCollezioni();
		

		// The type name is restored before the Union Station default is looked up below, because
		// that lookup uses the selected type id; the stored value is the Integer that close
		// writes.
		if (tb.getValoriSalvatiCrossScenario("CCToronto").containsKey("IDTipoCodice")) {
			tipoCodiceModel.setSelectedItemId((Integer) tb.getValoriSalvatiCrossScenario("CCToronto").get("IDTipoCodice"));
		}
		
		// Each phase flag only selects its button when true; the button group keeps one selected,
		// so if several were stored true the last applied wins, and with none true the initial
		// phase stays selected from initComponents.
		if (tb.getValoriSalvatiCrossScenario("CCToronto").containsKey("InitialPhase")) {
			if ((Boolean) tb.getValoriSalvatiCrossScenario("CCToronto").get("InitialPhase")) {
				jRadioButtonInitialPhase.setSelected(true);
			}
		}
		
		if (tb.getValoriSalvatiCrossScenario("CCToronto").containsKey("EarlyPhase")) {
			if ((Boolean) tb.getValoriSalvatiCrossScenario("CCToronto").get("EarlyPhase")) {
				jRadioButtonEarlyPhase.setSelected(true);
			}
		}
		
		if (tb.getValoriSalvatiCrossScenario("CCToronto").containsKey("EnhancedPhase")) {
			if ((Boolean) tb.getValoriSalvatiCrossScenario("CCToronto").get("EnhancedPhase")) {
				jRadioButtonEnhancedPhase.setSelected(true);
			}
		}

		// Sets both buttons explicitly from one stored flag; with no stored value, regular trains
		// stay selected.
		if (tb.getValoriSalvatiCrossScenario("CCToronto").containsKey("RegularTrains")) {
			boolean isRegularTrains = (Boolean) tb.getValoriSalvatiCrossScenario("CCToronto").get("RegularTrains");
			jRadioButtonRegularTrains.setSelected(isRegularTrains);
			jRadioButtonExpressTrains.setSelected(!isRegularTrains);
		}
		
		if (tb.getValoriSalvatiCrossScenario("CCToronto").containsKey("CheckPassengerLevels")) {
			jCheckBoxCheckPassengerLevels.setSelected((Boolean) tb.getValoriSalvatiCrossScenario("CCToronto").get("CheckPassengerLevels"));
		}
		
		// Absent key gives null and the spinner keeps its default year of 2022.
		Integer selYear = (Integer) tb.getValoriSalvatiCrossScenario("CCToronto").get("PassengerLevelsYear");
		
		if (selYear != null) {
			try {
				// SpinnerNumberModel throws IllegalArgumentException for a value outside
				// 2022..2056, so an out-of-range saved year is ignored here.
				jSpinnerPassengerLevelsYear.setValue(selYear);
			} catch (Exception e) {
				// selYear is not within the acceptable limits, do not change the selected value.
			}
		}
		
		
		// If a date is stored, set the component content with it.
		boolean isDateDefined = false;
		// The date comes from getValoriSalvati rather than the cross-scenario map, which is the
		// map close stores it in.
		Date dateToCheck = (Date) tb.getValoriSalvati("CCToronto").getOrDefault("DateToCheck", null);
		
		if (dateToCheck != null) {
			try {
				jDatePickerDate.setDate(dateToCheck);
				updateDayTypeLabel();
				// Only set when both setDate and the label update finish without throwing;
				// otherwise the first scenario day is tried below.
				isDateDefined = true;
			} catch (Exception e) {
				// There was an issue setting the date.
			}
		}

		if (!isDateDefined) {
			// The component has no date set yet; set it with the default value, the first day in the exercise.
			try {
				jDatePickerDate.setDate(tb.datiScenario.dataInizio);
				updateDayTypeLabel();
			} catch (Exception e) {
				// There was an issue setting initial date.
			}
		}
		

		// getOrDefault evaluates its default eagerly, so the Union Station name lookup runs even
		// when an id is stored; with neither a stored id nor a matching name the result is null
		// and the locality selection is left as the model set it.
		Integer idUnionStation = (Integer) tb.getValoriSalvati("CCToronto").getOrDefault(
				"IDUnionStation",
					io.getInfrastruttura().getMapNomiLocalita(tipoCodiceModel.getSelectedItemId()).get("Union Station"));

		if (idUnionStation != null) {
			localitaModel.setSelectedItem(idUnionStation.intValue());
		}

		// A stored start hour outside 0..24 is rejected by the spinner model and silently ignored,
		// keeping the default of 2.
		Integer startHour = (Integer) tb.getValoriSalvatiCrossScenario("CCToronto").get("StartHour");
		if (startHour != null) {
			try {
				jSpinnerDayStartHour.setValue(startHour);
			} catch (Exception e) {
			}
		}
		
		jCheckBoxCheckPassengerLevels.setVisible(PASSENGER_REQUIREMENTS_ENABLED);
		jSpinnerPassengerLevelsYear.setVisible(PASSENGER_REQUIREMENTS_ENABLED);
		jButtonLoadSittingStandingStations.setVisible(PASSENGER_REQUIREMENTS_ENABLED);
		jButtonLoadPCLRequirements.setVisible(PASSENGER_REQUIREMENTS_ENABLED);
		jLabelPCLRequirements.setVisible(PASSENGER_REQUIREMENTS_ENABLED);
		
		// Sizes the frame before saved window data is applied, so whatever carica sets afterwards
		// is not replaced by pack.
		pack();

		// Loading saved window data
		SalvataggiFrame.carica(this, tb.getValoriSalvatiCrossDatabase("CCToronto"));
	}
	
	/**
	 * Takes the schedule type from isDataSelezionataBusinessDay; for example a Saturday, or a
	 * weekday whose day index matches a national holiday, shows Weekend schedule.
	 */
	private void updateDayTypeLabel() {
		if (isDataSelezionataBusinessDay()) {
			jLabelDayType.setText("Business day schedule");
		}
		else {
			jLabelDayType.setText("Weekend schedule");
		}
	}

	/**
	 * Initialis all the default components.
	 * 
	 */
	@SuppressWarnings("unchecked")
 private void initComponents() {
	  buttonGroupPhase = new ButtonGroup();
	  buttonGroupTrainsType = new ButtonGroup();
	  jPanelButtons = new JPanel();
	  jComboBoxTypeName = new JComboBox<>();
	  jSpinnerPassengerLevelsYear = new JSpinner();
	  jLabelTypeName = new JLabel();
	  jCheckBoxCheckPassengerLevels = new JCheckBox();
	  jRadioButtonInitialPhase = new JRadioButton();
	  jButtonRunCheck = new JButton();
	  jLabelRequirements = new JLabel();
	  jButtonLoadXlsFile = new JButton();
	  jButtonLoadTimeFile = new JButton();
	  jRadioButtonEnhancedPhase = new JRadioButton();
	  jLabelPeriods = new JLabel();
	  jLabelUnionStation = new JLabel();
	  jComboBoxUnionStation = new JComboBox<>();
	  jLabelDate = new JLabel();
	  jDatePickerDate = new DatePicker();
	  jRadioButtonRegularTrains = new JRadioButton();
	  jRadioButtonExpressTrains = new JRadioButton();
	  jLabelDayType = new JLabel();
	  jLabelDayStartHour = new JLabel();
	  jSpinnerDayStartHour = new JSpinner();
	  jButtonLoadPCLRequirements = new JButton();
	  jLabelPCLRequirements = new JLabel();
	  jButtonLockUnlock = new JButton();
	  jButtonLoadSittingStandingStations = new JButton();
	  jLabelSittingStandingStations = new JLabel();
	  jRadioButtonEarlyPhase = new JRadioButton();
	  jLabelCategorie = new JLabel();
	  jScrollPane4 = new JScrollPane();
	  jListCategoria = new CheckBoxList();
	  jLabelCollezioni = new JLabel();
	  jScrollPane3 = new JScrollPane();
	  jListCollezione = new CheckBoxList();

	  // The default close action is disabled, so closing the window runs formWindowClosing and
	  // then close(), which saves the parameters and releases the timetable interface.
	  setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	  addWindowListener(new WindowAdapter() {
	   public void windowClosing(WindowEvent evt) {
	    formWindowClosing(evt);
	   }
	  });

	  // A type name change rebuilds both check lists with descriptions in that type and switches
	  // the locality model, keeping the ticked entries.
	  jComboBoxTypeName.setModel(tipoCodiceModel);
	  jComboBoxTypeName.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent evt) {
	    jComboBoxTypeNameActionPerformed(evt);
	   }
	  });

	  // Years 2022 to 2056 in steps of 1, starting at 2022; this range also bounds the year
	  // restored by the constructor.
	  jSpinnerPassengerLevelsYear.setModel(new SpinnerNumberModel(2022, 2022, 2056, 1));

	  jLabelTypeName.setText("Type name");

	  jCheckBoxCheckPassengerLevels.setText("Check passenger levels");

	  buttonGroupPhase.add(jRadioButtonInitialPhase);
	  // Initial phase and regular trains are the defaults until the constructor applies saved
	  // choices.
	  jRadioButtonInitialPhase.setSelected(true);
	  jRadioButtonInitialPhase.setText("Initial phase");

	  jButtonRunCheck.setText("Run compliancy check");
	  // Starts disabled, like the four load buttons; only updateControlsLocking enables them, once
	  // parameters are locked.
	  jButtonRunCheck.setEnabled(false);
	  jButtonRunCheck.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent evt) {
	    jButtonRunCheckActionPerformed(evt);
	   }
	  });

	  jLabelRequirements.setText("Requirements not loaded");

	  jButtonLoadXlsFile.setText("Load requirements from Excel file");
	  jButtonLoadXlsFile.setEnabled(false);
	  jButtonLoadXlsFile.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent evt) {
	    jButtonLoadXlsFileActionPerformed(evt);
	   }
	  });

	  jButtonLoadTimeFile.setText("Load periods from time file");
	  jButtonLoadTimeFile.setEnabled(false);
	  jButtonLoadTimeFile.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent evt) {
	    jButtonLoadTimeFileActionPerformed(evt);
	   }
	  });

	  buttonGroupPhase.add(jRadioButtonEnhancedPhase);
	  jRadioButtonEnhancedPhase.setText("Enhanced phase");

	  jLabelPeriods.setText("Periods not loaded");

	  jLabelUnionStation.setText("Union Station name");

	  jComboBoxUnionStation.setModel(localitaModel);

	  jLabelDate.setText("Trains date");

	  // Every date change refreshes the day type label.
	  jDatePickerDate.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent evt) {
	    jDatePickerDateActionPerformed(evt);
	   }
	  });

	  buttonGroupTrainsType.add(jRadioButtonRegularTrains);
	  jRadioButtonRegularTrains.setSelected(true);
	  jRadioButtonRegularTrains.setText("Regular trains");

	  buttonGroupTrainsType.add(jRadioButtonExpressTrains);
	  jRadioButtonExpressTrains.setText("Express trains");

	  jLabelDayType.setText("Day type");

	  jLabelDayStartHour.setText("Day start hour");

	  // Start hour 0 to 24, default 2; it is passed to the requirements reader and to each engine
	  // as the day start.
	  jSpinnerDayStartHour.setModel(new SpinnerNumberModel(2, 0, 24, 1));

	  jButtonLoadPCLRequirements.setText("Load PCL requirements from Excel file");
	  jButtonLoadPCLRequirements.setEnabled(false);
	  jButtonLoadPCLRequirements.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent evt) {
	    jButtonLoadPCLRequirementsActionPerformed(evt);
	   }
	  });

	  jLabelPCLRequirements.setText("PCL requirements not loaded");

	  jButtonLockUnlock.setText("Lock");
	  jButtonLockUnlock.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent evt) {
	    jButtonLockUnlockActionPerformed(evt);
	   }
	  });

	  jButtonLoadSittingStandingStations.setText("Load SI/ST stations from Excel file");
	  jButtonLoadSittingStandingStations.setEnabled(false);
	  jButtonLoadSittingStandingStations.addActionListener(new ActionListener() {
	   public void actionPerformed(ActionEvent evt) {
	    jButtonLoadSittingStandingStationsActionPerformed(evt);
	   }
	  });

	  jLabelSittingStandingStations.setText("SI/ST stations not loaded");

	  buttonGroupPhase.add(jRadioButtonEarlyPhase);
	  jRadioButtonEarlyPhase.setText("Early phase");

	  // The left panel stacks the parameter rows, the phase and train-type radio rows, the lock
	  // button, each load button beside its status label, and the run button centred at the
	  // bottom.
	  GroupLayout jPanelButtonsLayout = new GroupLayout(jPanelButtons);
	  jPanelButtons.setLayout(jPanelButtonsLayout);
	  jPanelButtonsLayout.setHorizontalGroup(
	   jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	   .addGroup(jPanelButtonsLayout.createSequentialGroup()
	    .addContainerGap()
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	     .addComponent(jButtonLockUnlock, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	     .addGroup(jPanelButtonsLayout.createSequentialGroup()
	      .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	       .addGroup(jPanelButtonsLayout.createSequentialGroup()
	        .addComponent(jCheckBoxCheckPassengerLevels)
	        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	        .addComponent(jSpinnerPassengerLevelsYear, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
	       .addGroup(jPanelButtonsLayout.createSequentialGroup()
	        .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
	         .addComponent(jLabelUnionStation)
	         .addComponent(jLabelTypeName)
	         .addComponent(jLabelDate)
	         .addComponent(jLabelDayStartHour))
	        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	        .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
	         .addComponent(jComboBoxTypeName, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	         .addComponent(jComboBoxUnionStation, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	         .addComponent(jDatePickerDate, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
	         .addComponent(jLabelDayType)
	         .addComponent(jSpinnerDayStartHour, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
	       .addGroup(jPanelButtonsLayout.createSequentialGroup()
	        .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
	         .addComponent(jButtonLoadSittingStandingStations, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	         .addComponent(jButtonLoadPCLRequirements, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	         .addComponent(jButtonLoadXlsFile, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	         .addComponent(jButtonLoadTimeFile, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
	        .addGap(18, 18, 18)
	        .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	         .addComponent(jLabelSittingStandingStations)
	         .addComponent(jLabelPeriods)
	         .addComponent(jLabelRequirements)
	         .addComponent(jLabelPCLRequirements)))
	       .addGroup(jPanelButtonsLayout.createSequentialGroup()
	        .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	         .addGroup(jPanelButtonsLayout.createSequentialGroup()
	          .addComponent(jRadioButtonRegularTrains)
	          .addGap(18, 18, 18)
	          .addComponent(jRadioButtonExpressTrains))
	         .addGroup(jPanelButtonsLayout.createSequentialGroup()
	          .addComponent(jRadioButtonInitialPhase)
	          .addGap(18, 18, 18)
	          .addComponent(jRadioButtonEarlyPhase)))
	        .addGap(18, 18, 18)
	        .addComponent(jRadioButtonEnhancedPhase)))
	     .addGap(0, 10, Short.MAX_VALUE))
	    .addGroup(GroupLayout.Alignment.TRAILING, jPanelButtonsLayout.createSequentialGroup()
	     .addGap(0, 0, Short.MAX_VALUE)
	     .addComponent(jButtonRunCheck)
	     .addGap(0, 0, Short.MAX_VALUE)))
	   .addContainerGap())
	  );
	  jPanelButtonsLayout.setVerticalGroup(
	   jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	   .addGroup(jPanelButtonsLayout.createSequentialGroup()
	    .addContainerGap()
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jComboBoxTypeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	     .addComponent(jLabelTypeName))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jLabelUnionStation)
	     .addComponent(jComboBoxUnionStation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jLabelDayStartHour)
	     .addComponent(jSpinnerDayStartHour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
	     .addComponent(jDatePickerDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	     .addComponent(jLabelDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addComponent(jLabelDayType)
	    .addGap(18, 18, 18)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jRadioButtonInitialPhase)
	     .addComponent(jRadioButtonEnhancedPhase)
	     .addComponent(jRadioButtonEarlyPhase))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jRadioButtonExpressTrains)
	     .addComponent(jRadioButtonRegularTrains))
	    .addGap(18, 18, 18)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jCheckBoxCheckPassengerLevels)
	     .addComponent(jSpinnerPassengerLevelsYear, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	    .addComponent(jButtonLockUnlock)
	    .addGap(18, 18, Short.MAX_VALUE)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jButtonLoadTimeFile)
	     .addComponent(jLabelPeriods))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jButtonLoadXlsFile)
	     .addComponent(jLabelRequirements))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jButtonLoadSittingStandingStations)
	     .addComponent(jLabelSittingStandingStations))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addGroup(jPanelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	     .addComponent(jButtonLoadPCLRequirements)
	     .addComponent(jLabelPCLRequirements))
	    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	    .addComponent(jButtonRunCheck)
	    .addContainerGap())
	  );

	  jLabelCategorie.setText("Train categories");

	  jScrollPane4.setViewportView(jListCategoria);

	  jLabelCollezioni.setText("Collections");

	  jScrollPane3.setViewportView(jListCollezione);

	  // The content pane puts the parameter panel on the left and the category and collection
	  // lists stacked on the right, each list stretching vertically.
	  GroupLayout layout = new GroupLayout(getContentPane());
	  getContentPane().setLayout(layout);
	  layout.setHorizontalGroup(
	   layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	   .addGroup(layout.createSequentialGroup()
	    .addComponent(jPanelButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	     .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
	     .addGroup(layout.createSequentialGroup()
	      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	       .addComponent(jLabelCategorie)
	       .addComponent(jLabelCollezioni))
	      .addGap(0, 0, Short.MAX_VALUE))
	     .addComponent(jScrollPane4, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE))
	    .addContainerGap())
	  );
	  layout.setVerticalGroup(
	   layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	   .addGroup(layout.createSequentialGroup()
	    .addContainerGap()
	    .addComponent(jLabelCategorie)
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addComponent(jScrollPane4)
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addComponent(jLabelCollezioni)
	    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    .addComponent(jScrollPane3)
	    .addContainerGap())
	   .addComponent(jPanelButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	  );

	  pack();
	 }

	/**
	 * Reads the four period sets from one time file in order: business regular, business express,
	 * weekend regular, weekend express; the two readData flags pair with business day and express
	 * as in the error titles. A failure shows a dialog titled for the failing set and skips the
	 * later reads; the label reads Periods loaded only after all four succeed.
	 */
	private void jButtonLoadTimeFileActionPerformed(ActionEvent evt) {

		JFileChooser jfc = new JFileChooser();
		jfc.setFileFilter(new SimpleFilter(".xlsx"));
		// Opens in the last time-file folder only if it still exists as a directory.
		if (tb.getValoriSalvatiCrossScenario("CCToronto").containsKey("TimeFileFolder")) {
			File defaultFolder = (File) tb.getValoriSalvatiCrossScenario("CCToronto").get("TimeFileFolder");
			if (defaultFolder.exists() && defaultFolder.isDirectory()) {
				jfc.setCurrentDirectory(defaultFolder);
			}
		}

		// Cancelling leaves all loaded data and the stored folder unchanged.
		if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		

		// Save the current selected folder
		tb.getValoriSalvatiCrossScenario("CCToronto").put("TimeFileFolder", jfc.getSelectedFile().getParentFile());

		TorontoTimeFileReader ttfReader = new TorontoTimeFileReader(jfc.getSelectedFile());
		
		try {
			businessRegularTimeData = ttfReader.readData(true, false);
		}
		catch (Exception e) {
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, e.getMessage(), "Error loading business day - regular trains",
					2);
			return;
		}
		
		try {
			businessExpressTimeData = ttfReader.readData(true, true);
		}
		catch (Exception e) {
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, e.getMessage(), "Error loading business day - express trains",
					2);
			return;
		}
		
		try {
			weekendRegularTimeData = ttfReader.readData(false, false);
		}
		catch (Exception e) {
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, e.getMessage(), "Error loading weekend day - regular trains",
					2);
			return;
		}
		
		try {
			weekendExpressTimeData = ttfReader.readData(false, true);
		}
		catch (Exception e) {
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, e.getMessage(), "Error loading weekend day - express trains",
					2);
			// A failure on the last set also clears every loaded dataset through resetData.
			resetData();
			return;
		}
		
		
		TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "Data successfully loaded", "Completed", 3);
		jLabelPeriods.setText("Periods loaded");
	}
	
	
	/**
	 * Clears every loaded dataset, so the preconditions of the loaders and of the run fail again
	 * until files are reloaded; called on unlock and after a failed read of the last period set.
	 */
	private void resetData() {
		businessRegularTimeData = null;	
		businessExpressTimeData = null;	
		weekendRegularTimeData = null;	
		weekendExpressTimeData = null;	
		mapSittingStandingStations = null;
		pclRequirements = null;
		mapInboundRequirements = null;
		mapOutboundRequirements = null;
		jLabelPeriods.setText("Periods not loaded");
	}
	

	/**
	 * Requires all four period sets and picks the one matching the date's day type and the train
	 * type; for example a Saturday with express trains uses weekendExpressTimeData, handed to the
	 * reader with the phase, the Union Station, the scenario day index of the date and the start
	 * hour.
	 */
	private void jButtonLoadXlsFileActionPerformed(ActionEvent evt) {

		if (businessRegularTimeData == null || businessExpressTimeData == null
				|| weekendRegularTimeData == null	|| weekendExpressTimeData == null) {
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "The file containing time information must be loaded first",
					"Time data not loaded", 2);
			return;
		}

		JFileChooser jfc = new JFileChooser();
		jfc.setFileFilter(new SimpleFilter(".xlsx"));
		// Prefers the requirements folder, then tries the time, PCL and station-type folders in
		// that order.
		File defaultFolder = getDefaultFolder("RequirementsFileFolder", "TimeFileFolder",
				"PCLRequirementsFileFolder", "PCLStationTypesFolder");
		if (defaultFolder != null) {
			jfc.setCurrentDirectory(defaultFolder);
		}

		if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// Save the current selected folder
		tb.getValoriSalvatiCrossScenario("CCToronto").put("RequirementsFileFolder", jfc.getSelectedFile().getParentFile());

		// This is read while parameters are locked, so the day type and train type match those the
		// run later uses; unlocking clears these requirements.
		boolean isCheckBusinessDay = isDataSelezionataBusinessDay();
		boolean isRegularTrains = jRadioButtonRegularTrains.isSelected();
		
		// Passed to the reader only; this method does not read its events back.
		ParserLog log = new ParserLog();
		

		TorontoTimeData timeData;
		
		if (isCheckBusinessDay) {
			timeData = isRegularTrains ? businessRegularTimeData : businessExpressTimeData;
		}
		else {
			timeData = isRegularTrains ? weekendRegularTimeData : weekendExpressTimeData;
		}


		TorontoRequirementsFileReader trfReader = new TorontoRequirementsFileReader(jfc.getSelectedFile(),
				timeData,
				getPhaseIdentifier(), isRegularTrains, io, tipoCodiceModel.getSelectedItem(),
				localitaModel.getSelectedObject(), tb.datiScenario.giornoDaData(jDatePickerDate.getDate()),
				isCheckBusinessDay,  (Integer) jSpinnerDayStartHour.getValue(), log);
		// On any exception both maps are set to null, so a failed reload also discards earlier
		// requirements and blocks the run until a good file is loaded.
		try {
			trfReader.readData();
			
			mapInboundRequirements = trfReader.getInboundRequirements();
			mapOutboundRequirements = trfReader.getOutboundRequirements();
		}
		catch (Exception e) {
			mapInboundRequirements = null;
			mapOutboundRequirements = null;
			jLabelRequirements.setText("Requirements not loaded");
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "An exception occurred: " + e.getMessage(),
					"Error loading requirements", 2);
			return;
		}

		jLabelRequirements.setText("Requirements loaded");
		TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "Data successfully loaded", "Completed", 3);
	}
	
	/**
	 * 
	 * @return The identifier for the compliancy check phase: "initial", "early", "enhanced" or the empty string if none selected.
	 */
	private String getPhaseIdentifier() {
		if (jRadioButtonInitialPhase.isSelected()) {
			return "initial";
		}
		else if (jRadioButtonEarlyPhase.isSelected()) {
			return "early";
		}
		else if (jRadioButtonEnhancedPhase.isSelected()) {
			return "enhanced";
		}
		else {
			return "";
		}
	}

	/**
	 * Called when the main window is closed.
	 * 
	 * @param evt
	 */
	private void formWindowClosing(WindowEvent evt) {

		close();
	}

	/**
	 * Called when the Run compliancy check button is pressed.
	 * 
	 * @param evt
	 */
	private void jButtonRunCheckActionPerformed(ActionEvent evt) {
		
		// Both direction maps must be loaded; pclRequirements is optional.
		if (mapInboundRequirements == null || mapOutboundRequirements == null) {
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "Requirements must be loaded first", "Data not loaded",
					2);
			return;
		}

		// Collects every engine error as an event prefixed with the line name and direction.
		ParserLog log = new ParserLog();
		// Builds the union of line names from both directions without duplicates; contains is
		// case-sensitive, so names differing only in case stay separate.
		List<String> lineNames = new ArrayList<>();
		lineNames.addAll(mapInboundRequirements.keySet());
		for (String lineName : mapOutboundRequirements.keySet()) {
			if (!lineNames.contains(lineName)) {
				lineNames.add(lineName);
			}
		}
		// Case-insensitive sort; for example inbound {Alpha, beta} and outbound {Alpha, Gamma}
		// give Alpha, beta, Gamma.
		Collections.sort(lineNames, String.CASE_INSENSITIVE_ORDER);
		
		for (String lineName : lineNames) {

			if (mapInboundRequirements != null) {
				if (mapInboundRequirements.containsKey(lineName)) {
					TorontoLineRequirements req = mapInboundRequirements.get(lineName);
					// Passing true asks the line for its inbound requirements, matching the map it
					// came from; the outbound block passes false.
					Requisiti requisitiCCE = req.getRequisiti(localitaModel.getSelectedObject(), tipoCodiceModel.getSelectedItem(), true);
					// A new engine per line and direction, all using the same date, start hour and
					// type name, and filtered when run by the ticked categories and collections.
					CompliancyCheckEngine cce = new CompliancyCheckEngine(tb, io, requisitiCCE, jDatePickerDate.getDate(),
							(Integer) jSpinnerDayStartHour.getValue(), tipoCodiceModel.getSelectedItem(), false);
					
					try {
						cce.effettuaCompliancyCheckDaDati(categoriePermesse, collezioniPermesse);
						for (String err : cce.getErrorMessages()) {
							log.addEvent(lineName + " inbound - " + err);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "An exception has occurred while performing checks on the "
							+ lineName + " line with inbound direction: " + e.getMessage(), "Error", 2);
						return;
					}
				}	
			}
			
			if (mapOutboundRequirements != null) {
				if (mapOutboundRequirements.containsKey(lineName)) {
					TorontoLineRequirements req = mapOutboundRequirements.get(lineName);
					Requisiti requisitiCCE = req.getRequisiti(localitaModel.getSelectedObject(), tipoCodiceModel.getSelectedItem(), false);
					CompliancyCheckEngine cce = new CompliancyCheckEngine(tb, io, requisitiCCE, jDatePickerDate.getDate(),
							(Integer) jSpinnerDayStartHour.getValue(), tipoCodiceModel.getSelectedItem(), false);
					
					try {
						cce.effettuaCompliancyCheckDaDati(categoriePermesse, collezioniPermesse);
						for (String err : cce.getErrorMessages()) {
							log.addEvent(lineName + " outbound - " + err);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "An exception has occurred while performing checks on the "
							+ lineName + " line with outbound direction: " + e.getMessage(), "Error", 2);
						return;
					}
				}	
			}
		}
		
		// Runs whenever PCL requirements are loaded; loading them needed the passenger check box
		// ticked at lock time, and the box stays frozen while locked.
		if (pclRequirements != null) {
			
			// Iterates according to passenger requirements
			for (String passengerLineName : pclRequirements.getNomiLineePerAnno((Integer) jSpinnerPassengerLevelsYear.getValue())) {
		
				// i == 0: inbound, i == 1: outbound
				for (int i = 0; i < 2; i++) {
		
					// A direction with no passenger levels for this line is skipped.
					List<LivelloPasseggeri> livelliPax = pclRequirements.getRequisitiPasseggeriLinea(passengerLineName, i == 0);
						
					if (!livelliPax.isEmpty()) {
						Requisiti requisitiPaxInbound = new Requisiti();
						// The key station is the selected Union Station, described in the selected
						// type name.
						Stazione stazioneChiave = new Stazione(
								localitaModel.getSelectedObject().getDescrizione(tipoCodiceModel.getSelectedItem()),
								false, false, false, true);
						requisitiPaxInbound.setStazioneChiave(stazioneChiave);
						List<CallingStation> callingStations = new ArrayList<>();
						// Calling stations are the line's stations in the order getLineStations
						// returns them, each given the boolean i == 1, which is true on the
						// outbound pass.
						for (IDatiLocalita dl : pclRequirements.getLineStations(passengerLineName)) {
							callingStations.add(new CallingStation(dl.getDescrizione(tipoCodiceModel.getSelectedItem()), i == 1));
						}
						requisitiPaxInbound.setCallingStations(callingStations);
						requisitiPaxInbound.setLivelliPasseggeri(livelliPax);
			
						CompliancyCheckEngine cce = new CompliancyCheckEngine(tb, io, requisitiPaxInbound, jDatePickerDate.getDate(),
								(Integer) jSpinnerDayStartHour.getValue(), tipoCodiceModel.getSelectedItem(), false);
						
						try {
							cce.effettuaCompliancyCheckDaDati(categoriePermesse, collezioniPermesse);
							for (String err : cce.getErrorMessages()) {
								log.addEvent(passengerLineName + " " + (i == 0 ? "inbound" : "outbound") + " - " + err);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "An exception has occurred while performing checks on the "
								+ passengerLineName + " line with " + (i == 0 ? "inbound" : "outbound") + " direction: "
								+ e.getMessage(), "Error", 2);
							return;
						}
					}
				}
			}
		}
		
		TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "Compliancy check completed!", "Done", 3);		
	}
	
	/**
	 * Rebuilding keeps ticked items because the permitted sets already exist; only the labels
	 * change to the new type's descriptions.
	 */
	private void jComboBoxTypeNameActionPerformed(ActionEvent evt) {

		definisciListaCategorie();
		definisciListaCollezioni();

		localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
	}
	
	private void jDatePickerDateActionPerformed(ActionEvent evt) {
		updateDayTypeLabel();
	}
	

	/**
	 * Needs the four period sets and the station types; the period set is chosen as in the
	 * requirements loader, and the phase, the selected year and the station types go to the
	 * constructor before readData parses the chosen file. On failure pclRequirements becomes null,
	 * so the run skips the passenger checks.
	 */
	private void jButtonLoadPCLRequirementsActionPerformed(ActionEvent evt) {
		
		if (businessRegularTimeData == null || businessExpressTimeData == null
				|| weekendRegularTimeData == null	|| weekendExpressTimeData == null) {
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "The file containing time information must be loaded first",
					"Time data not loaded", 2);
			return;
		}
		
		if (mapSittingStandingStations == null) {
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "The file containing sitting/standing stations must be loaded first",
					"Station types data not loaded", 2);
			return;
		}

		JFileChooser jfc = new JFileChooser();
		jfc.setFileFilter(new SimpleFilter(".xlsx"));
		// Prefers the PCL folder, then the station-type, requirements and time folders.
		File defaultFolder = getDefaultFolder("PCLRequirementsFileFolder", "PCLStationTypesFolder",
				"RequirementsFileFolder", "TimeFileFolder");
		if (defaultFolder != null) {
			jfc.setCurrentDirectory(defaultFolder);
		}

		if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// Save the current selected folder
		tb.getValoriSalvatiCrossScenario("CCToronto").put("PCLRequirementsFileFolder", jfc.getSelectedFile().getParentFile());
		
		TorontoTimeData timeData;
		
		if (isDataSelezionataBusinessDay()) {
			timeData = jRadioButtonRegularTrains.isSelected() ? businessRegularTimeData : businessExpressTimeData;
		}
		else {
			timeData = jRadioButtonRegularTrains.isSelected() ? weekendRegularTimeData : weekendExpressTimeData;
		}


		try {
			pclRequirements = new PassengerCapacityLevelRequirements(timeData, getPhaseIdentifier(),
					(Integer) jSpinnerPassengerLevelsYear.getValue(), mapSittingStandingStations, io,
					tipoCodiceModel.getSelectedItem(), new ParserLog());
			pclRequirements.readData(jfc.getSelectedFile());
		}
		catch (Exception e) {
			pclRequirements = null;
			jLabelPCLRequirements.setText("PCL requirements not loaded");
			TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "An exception occurred: " + e.getMessage(),
					"Error loading PCL requirements", 2);
			return;
		}

		jLabelPCLRequirements.setText("Requirements loaded");
		TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "Data successfully loaded", "Completed", 3);
	
	}
	
private void jButtonLockUnlockActionPerformed(ActionEvent evt) {
	// Unlocking asks for confirmation only when a period set, a requirements map or the PCL
	// requirements are loaded, then clears everything through resetData, station types included;
	// locking just freezes the parameters.
	if (isDataLocked) {
		// Makes sure the data must be reset as per user's confirmation, or if no data is loaded.
		if (businessRegularTimeData != null
				|| businessExpressTimeData != null
				|| weekendRegularTimeData != null
				|| weekendExpressTimeData != null
				|| mapInboundRequirements != null
				|| mapOutboundRequirements != null
				|| pclRequirements != null) {
			// Returns without resetting unless the dialog result equals the value compared here,
			// leaving the data and the lock as they were.
			if (TrenoOptionPane.showConfirmDialog(this,
					"Are you sure you wish to unlock parameters? This will reset all loaded data.", "Unlock",
					7) != 11) {
				return;
			}
		}
		resetData();
		isDataLocked = false;
		updateControlsLocking();
	}
	else {
		isDataLocked = true;
		updateControlsLocking();
	}
}


/**
 * Gets the default folder for browsing files.
 * @param keys Different keys used for the default folders. The first existing folder is used.
 * @return The default folder; null if none is defined.
 */
private File getDefaultFolder(String... keys) {
	File defaultFolder;
	// Keys are tried in argument order; for example, if the folder under RequirementsFileFolder
	// was deleted but TimeFileFolder still exists, the time folder is returned. Each stored value
	// must be a File, as the loaders store it.
	for (String key : keys) {
		if (tb.getValoriSalvatiCrossScenario("CCToronto").containsKey(key)) {
			defaultFolder = (File) tb.getValoriSalvatiCrossScenario("CCToronto").get(key);
			if (defaultFolder.exists() && defaultFolder.isDirectory()) {
			    return defaultFolder;
			}	
		}
	}
	return null;
}

/**
 * Needs no time data; the result replaces mapSittingStandingStations, which a later PCL load
 * reads, and on failure the map becomes null.
 */
private void jButtonLoadSittingStandingStationsActionPerformed(ActionEvent evt) {
	JFileChooser jfc = new JFileChooser();
	jfc.setFileFilter(new SimpleFilter(".xlsx"));
	File defaultFolder = getDefaultFolder("PCLStationTypesFolder", "PCLRequirementsFileFolder",
			"RequirementsFileFolder", "TimeFileFolder");
	if (defaultFolder != null) {
		jfc.setCurrentDirectory(defaultFolder);
	}

	if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
		return;
	}

	// Save the current selected folder
	tb.getValoriSalvatiCrossScenario("CCToronto").put("PCLStationTypesFolder", jfc.getSelectedFile().getParentFile());

	try {
		mapSittingStandingStations = PassengerCapacityLevelStationTypeReader.readData(jfc.getSelectedFile(), tipoCodiceModel.getSelectedItem(), io);
	}
	catch (Exception e) {
		mapSittingStandingStations = null;
		jLabelSittingStandingStations.setText("SI/ST stations not loaded");
		TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "An exception occurred: " + e.getMessage(),
				"Error loading PCL requirements", 2);
		return;
	}

	jLabelSittingStandingStations.setText("SI/ST stations loaded");
	TrenoOptionPane.showMessageDialog(CCTorontoFrame.this, "Data successfully loaded", "Completed", 3);
	
}

/**
 * Updates all the required controls, taking locking into account.
 */
private void updateControlsLocking() {

	// Parameter controls are enabled exactly when unlocked and the load and run buttons exactly
	// when locked, so data is always loaded against frozen parameters.
	jSpinnerDayStartHour.setEnabled(!isDataLocked);
	jDatePickerDate.setEnabled(!isDataLocked);
	jRadioButtonInitialPhase.setEnabled(!isDataLocked);
	jRadioButtonEarlyPhase.setEnabled(!isDataLocked);
	jRadioButtonEnhancedPhase.setEnabled(!isDataLocked);
	jRadioButtonRegularTrains.setEnabled(!isDataLocked);
	jRadioButtonExpressTrains.setEnabled(!isDataLocked);
	jCheckBoxCheckPassengerLevels.setEnabled(!isDataLocked);
	jSpinnerPassengerLevelsYear.setEnabled(!isDataLocked);
	
	jButtonLockUnlock.setText(isDataLocked ? "Unlock" : "Lock");
	
	jButtonLoadTimeFile.setEnabled(isDataLocked);
	jButtonLoadXlsFile.setEnabled(isDataLocked);
	// The SI/ST and PCL buttons also need the passenger check box, which is frozen while locked;
	// for example, locking with it unticked keeps both buttons disabled until unlock.
	jButtonLoadSittingStandingStations.setEnabled(isDataLocked && jCheckBoxCheckPassengerLevels.isSelected());
	jButtonLoadPCLRequirements.setEnabled(isDataLocked && jCheckBoxCheckPassengerLevels.isSelected());
	jButtonRunCheck.setEnabled(isDataLocked);
	
}


	// Variables declaration - do not modify//GEN-BEGIN:variables
	private ButtonGroup buttonGroupPhase;
	private ButtonGroup buttonGroupTrainsType;
	private JButton jButtonLoadPCLRequirements;
	private JButton jButtonLoadSittingStandingStations;
	private JButton jButtonLoadTimeFile;
	private JButton jButtonLoadXlsFile;
	private JButton jButtonLockUnlock;
	private JButton jButtonRunCheck;
	private JCheckBox jCheckBoxCheckPassengerLevels;
	private JComboBox<IDatiTipoCodice> jComboBoxTypeName;
	private JComboBox jComboBoxUnionStation;
	private DatePicker jDatePickerDate;
	private JLabel jLabelCategorie;
	private JLabel jLabelCollezioni;
	private JLabel jLabelDate;
	private JLabel jLabelDayStartHour;
	private JLabel jLabelDayType;
	private JLabel jLabelPCLRequirements;
	private JLabel jLabelPeriods;
	private JLabel jLabelRequirements;
	private JLabel jLabelSittingStandingStations;
	private JLabel jLabelTypeName;
	private JLabel jLabelUnionStation;
	private JList<JCheckBox> jListCategoria;
	private JList<JCheckBox> jListCollezione;
	private JPanel jPanelButtons;
	private JRadioButton jRadioButtonEarlyPhase;
	private JRadioButton jRadioButtonEnhancedPhase;
	private JRadioButton jRadioButtonExpressTrains;
	private JRadioButton jRadioButtonInitialPhase;
	private JRadioButton jRadioButtonRegularTrains;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JSpinner jSpinnerDayStartHour;
	private JSpinner jSpinnerPassengerLevelsYear;

	/**
	 * Definisce la lista delle categorie treni in un JList.
	 */
	private void definisciListaCategorie() {
		// Rebuilds the category boxes sorted by description in the selected type name; the first
		// call creates the permitted set with every category, and later calls keep it as it is.
		jListCategoria.removeAll();

		List<JCheckBox> jcbList = new ArrayList<>();

		boolean isPrimaDefinizioneLista = false;
		if (categoriePermesse == null) {
			isPrimaDefinizioneLista = true;
			categoriePermesse = new HashSet<>();
		}
		
		
		// TreeMap orders by natural String order, so uppercase descriptions sort before lowercase.
		// Two categories with the same description collapse to the last one put, though on the
		// first call both enter the permitted set.
		Map<String, IDatiCategoriaTreno> sortedMap = new TreeMap<>();
		for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
			if (isPrimaDefinizioneLista) {
				categoriePermesse.add(dct);
			}
			sortedMap
					.put(dct.getDescrizione(tipoCodiceModel.getSelectedItem()), dct);
		}

		
		for (final Map.Entry<String, IDatiCategoriaTreno> entry : sortedMap.entrySet()) {
				
			JCheckBox jcb = new JCheckBox(entry.getKey());
			// The tick state mirrors the shared set, so a rebuild after a type change or a data
			// refresh keeps the user's choices.
			jcb.setSelected(categoriePermesse.contains(entry.getValue()));
			// The listener edits categoriePermesse directly; the set is only read when the check
			// runs.
			jcb.addItemListener(new ItemListener() {
		        public void itemStateChanged(ItemEvent e) {
		            if (e.getStateChange() == ItemEvent.SELECTED) {
		            	categoriePermesse.add(entry.getValue());
		            } else {
		            	categoriePermesse.remove(entry.getValue());
		            }
		        }
			});
			jcbList.add(jcb);
		}
		// Replaces the whole list content with the new boxes.
		jListCategoria.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
	}

	/**
	 * Definisce la lista delle Collezioni in un JList.
	 */
	private void definisciListaCollezioni() {
		// Works like the category list, but the entry found under key 0 is shown first and the
		// remaining collections with a non-zero idCollezione follow, sorted by descrizione.
		jListCollezione.removeAll();

		List<JCheckBox> jcbList = new ArrayList<>();

		boolean isPrimaDefinizioneLista = false;
		if (collezioniPermesse == null) {
			isPrimaDefinizioneLista = true;
			collezioniPermesse = new HashSet<>();
		}
		
		// A null result simply leaves out the leading box.
		DatiCollezione defaultCollection = io.getRotabili().mapCollezioni().get(0);		
		
		Map<String, DatiCollezione> sortedMap = new TreeMap<>();
		for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
			// The first build adds only these collections to the permitted set, so the entry under
			// key 0 starts ticked only if it is already in that set.
			if (dc.idCollezione != 0) {
				if (isPrimaDefinizioneLista) {
					collezioniPermesse.add(dc);
				}
				sortedMap.put(dc.descrizione, dc);
			}
		}

		if (defaultCollection != null) {
			JCheckBox jcb = new JCheckBox(defaultCollection.descrizione);
			jcb.setSelected(collezioniPermesse.contains(defaultCollection));
			// defaultCollection is effectively final, so the anonymous listener can capture it and
			// toggle its membership in the shared set.
			jcb.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						collezioniPermesse.add(defaultCollection);
					} else {
						collezioniPermesse.remove(defaultCollection);
					}
				}
			});
			jcbList.add(jcb);
		}

		for (final Map.Entry<String, DatiCollezione> entry : sortedMap.entrySet()) {

			JCheckBox jcb = new JCheckBox(entry.getKey());
			jcb.setSelected(collezioniPermesse.contains(entry.getValue()));
			jcb.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						collezioniPermesse.add(entry.getValue());
					} else {
						collezioniPermesse.remove(entry.getValue());
					}
				}
			});
			jcbList.add(jcb);
		}
		jListCollezione.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
	}
	
	/**
	 * Determines whether the currently selected date is a business day (regular
	 * schedule) or a weekend or holiday (weekend schedule).
	 * 
	 * @return True if the trains must be verified as for a business day, false
	 *         otherwise.
	 */
	private boolean isDataSelezionataBusinessDay() {
		
		// Uses the default calendar, so the day of week follows the default time zone.
		Calendar c = Calendar.getInstance();
		c.setTime(jDatePickerDate.getDate());
		
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // Saturday and Sunday count as weekend days before any holiday lookup.
        if(dow == Calendar.SUNDAY || dow == Calendar.SATURDAY) {
        	return false;
        }
        
		// Compares the scenario day index of the date with each national holiday's data field; for
		// example, a Monday whose index equals a holiday's data returns false.
		int giornata = tb.datiScenario.giornoDaData(jDatePickerDate.getDate());
		for (DatiFestivitaNazionali festa : io.getPeriodicita().getFestivitaNazionali()) {
			if (festa.data == giornata) {
				return false;
			}
		}
		return true;
	}


	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		// Rebuilds both lists after timetable data changes while keeping existing selections;
		// items that are new to the data start unticked because the permitted sets already exist.
		definisciListaCategorie();
		definisciListaCollezioni();
	}

	/**
	 * Empty, as are print and save; the parameters are stored only by close.
	 */
	@Override
	public void aggiornaBottoneSalva() {
	}

	@Override
	public void print() {
	}

	@Override
	public void save() {
	}

	/**
	 * Writes the parameters under the keys the constructor reads: the type id, phases, train type,
	 * passenger settings and start hour go to the cross-scenario map, and the date and Union
	 * Station id go to getValoriSalvati.
	 */
	@Override
	public void close() {

		// Saves the window data and the selected parameters
		SalvataggiFrame.salva(this, tb.getValoriSalvatiCrossDatabase("CCToronto"));
		tb.getValoriSalvatiCrossScenario("CCToronto").put("IDTipoCodice", tipoCodiceModel.getSelectedItem().getID());

		tb.getValoriSalvatiCrossScenario("CCToronto").put("InitialPhase", jRadioButtonInitialPhase.isSelected());
		tb.getValoriSalvatiCrossScenario("CCToronto").put("EarlyPhase", jRadioButtonEarlyPhase.isSelected());
		tb.getValoriSalvatiCrossScenario("CCToronto").put("EnhancedPhase", jRadioButtonEnhancedPhase.isSelected());
		
		tb.getValoriSalvatiCrossScenario("CCToronto").put("RegularTrains", jRadioButtonRegularTrains.isSelected());
		tb.getValoriSalvatiCrossScenario("CCToronto").put("CheckPassengerLevels", jCheckBoxCheckPassengerLevels.isSelected());
		tb.getValoriSalvatiCrossScenario("CCToronto").put("PassengerLevelsYear", (Integer) jSpinnerPassengerLevelsYear.getValue());

		tb.getValoriSalvati("CCToronto").put("DateToCheck", jDatePickerDate.getDate());
		tb.getValoriSalvati("CCToronto").put("IDUnionStation", localitaModel.getSelectedItemId());
		tb.getValoriSalvatiCrossScenario("CCToronto").put("StartHour", (Integer) jSpinnerDayStartHour.getValue());

		// Comes after every value is read from the models built on the interface, then dispose
		// closes the frame.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

}
