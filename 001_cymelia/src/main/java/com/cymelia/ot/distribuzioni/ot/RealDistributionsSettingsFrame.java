/*
 * Collects a start and end date, a tail cut, seven weekday check boxes, two delay thresholds and a
 * cut-stops option, and passes them to the owning Distribuzioni through
 * setRealDistributionParameters when the proceed button is pressed. The constructor builds the
 * components and replaces their texts from a resource bundle. It then fills the date pickers from
 * the saved "Distribuzioni" values and hands the frame and the
 * "Distribuzioni2RealDistributionsSettings" map to SalvataggiFrame.carica. setParameters can then
 * overwrite single fields. Closing through the window's close control hands that same map to
 * SalvataggiFrame.salva, and every exit path ends in close(), which re-enables the parent and
 * disposes the frame.
 */
package com.cymelia.ot.distribuzioni.ot;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.MiscUtils;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class RealDistributionsSettingsFrame extends TrenoFrame implements AcceleratedWindow {
    
    /**
     * Receives the collected values in sendParametersToParent and is re-enabled in close(), so it
     * must be non-null before either runs.
     */
    private Distribuzioni parent;
    /**
     * Holds the saved "Distribuzioni" map and is used only to seed the two date pickers; the
     * constructor later declares a local of the same name for a different map, which shadows this
     * field.
     */
    private Map <String, Object> valoriSalvati;
    private ResourceBundle testi;
    private DatePicker datePickerDataDistrRealeA;
    private DatePicker datePickerDataDistrRealeDa;
    private JButton jButtonCancel;
    private JButton jButtonSave;
    private JCheckBox jCheckBoxFriday;
    private JCheckBox jCheckBoxMonday;
    private JCheckBox jCheckBoxSaturday;
    private JCheckBox jCheckBoxSunday;
    private JCheckBox jCheckBoxTaglioCode;
    private JCheckBox jCheckBoxThursday;
    private JCheckBox jCheckBoxTuesday;
    private JCheckBox jCheckBoxWednesday;
    private JLabel jLabelParamAGiornata;
    private JLabel jLabelParamDaGiornata;
    private JLabel jLabelSelectedDays;
    private JLabel jLabelSogliaRitardoBottom;
    private JLabel jLabelSogliaRitardoTop;
    private JLabel jLabelTailCut;
    private JPanel jPanelSettings;
    private JTextField jTextFieldSogliaRitardoBottom;
    private JTextField jTextFieldSogliaRitardoTop;
    private JTextField jTextFieldTaglioCode;
    
    /** Creates new form RealDistributionsSettingsFrame */
    public RealDistributionsSettingsFrame(Distribuzioni parent, TrenoBase tb) {
        
        // Stored first so the frame has its target before any later step can reach close() or
        // sendParametersToParent.
        this.parent = parent;
        
        // Must run before the setText calls below, since every component field is null until
        // initComponents creates it.
        this.initComponents();
        
        // prendo l'hashmap dei valori salvati (e default)
        valoriSalvati = TrenoMain.defaultData.salvataggi.get("Distribuzioni");
        
		//Controllo la versione del file di properties
		try {
			//Recupero i testi direttamente dal file di proprietà
			testi = ResourceBundle.getBundle("com.cymelia.ot.distribuzioni.ot.testi",TrenoMain.lingua);
			//Controllo la versione compatibile con quella del resto del programma
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) { System.exit(0); }
		}
		catch (MissingResourceException e) {
			// Reached when the bundle cannot be loaded; this ends the whole JVM with status 0, the
			// same outcome as a version mismatch, so the window is never shown in either case.
			System.exit(0);
		}
        // These bundle texts overwrite the English texts set in initComponents; a key missing from
        // the bundle throws MissingResourceException here, outside the try block above.
        jLabelParamDaGiornata.setText(testi.getString("Distribuzioni.dataInizio"));
        jLabelParamAGiornata.setText(testi.getString("Distribuzioni.dataFine"));
        jCheckBoxMonday.setText(testi.getString("Distribuzioni.lunedi"));
        jCheckBoxTuesday.setText(testi.getString("Distribuzioni.martedi"));
        jCheckBoxWednesday.setText(testi.getString("Distribuzioni.mercoledi"));
        jCheckBoxThursday.setText(testi.getString("Distribuzioni.giovedi"));
        jCheckBoxFriday.setText(testi.getString("Distribuzioni.venerdi"));
        jCheckBoxSaturday.setText(testi.getString("Distribuzioni.sabato"));
        jCheckBoxSunday.setText(testi.getString("Distribuzioni.domenica"));
        jLabelTailCut.setText(testi.getString("Distribuzioni.taglioCode"));
        jLabelSelectedDays.setText(testi.getString("Distribuzioni.giorniSelezionati"));
        jLabelSogliaRitardoBottom.setText(testi.getString("Distribuzioni.sogliaRitardoPerStimaMin"));
        jLabelSogliaRitardoTop.setText(testi.getString("Distribuzioni.sogliaRitardoPerStimaMax"));
        jCheckBoxTaglioCode.setText(testi.getString("Distribuzioni.taglioCodeTDSMinimo"));
        jButtonSave.setText(testi.getString("ManagerDistribuzioni.Procedi"));
        jButtonCancel.setText(testi.getString("ManagerDistribuzioni.annulla"));
        
        // The "A" picker is the end date and the "Da" picker the start date, matching how
        // setParameters and sendParametersToParent use them; each is initialised under its own key
        // of the "Distribuzioni" map.
        MiscUtils.initializeDatePicker(tb, datePickerDataDistrRealeA, valoriSalvati, "CircolatoA");
        MiscUtils.initializeDatePicker(tb, datePickerDataDistrRealeDa, valoriSalvati, "CircolatoDa");
        
        // titolo finestra
        this.setTitle(testi.getString("Distribuzioni.parametriReali"));
        
    	// recupero i valori salvati
    	Map <String,Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("Distribuzioni2RealDistributionsSettings");
    	// carico i valori dei componenti
    	SalvataggiFrame.carica(this, valoriSalvati);
        
    }
    
    /**
     * Overwrites fields only for the arguments that are non-null, so a caller can update, say,
     * just the dates by passing null for the rest. Arguments are in the same order that
     * sendParametersToParent uses for the parent call, so values round-trip.
     */
    void setParameters(Date startDate, Date endDate, Integer tailCut, List <Boolean> weekdays, Integer delayThrTop, Integer delayThrBottom, Boolean cutStopsMinTime) {
        // Any exception from setDate is caught and ignored, so the remaining fields are still
        // applied.
        if (startDate != null)
            try { datePickerDataDistrRealeDa.setDate(startDate); } catch (Exception e) {}
        if (endDate != null)
            try { datePickerDataDistrRealeA.setDate(endDate); } catch (Exception e) {}
        if (tailCut != null)
            jTextFieldTaglioCode.setText(""+tailCut);
        if (delayThrTop != null)
            jTextFieldSogliaRitardoTop.setText(""+delayThrTop);
        if (delayThrBottom != null)
            jTextFieldSogliaRitardoBottom.setText(""+delayThrBottom);
        if (cutStopsMinTime != null)
            jCheckBoxTaglioCode.setSelected(cutStopsMinTime);
        // The weekday check boxes stay untouched unless the list has exactly seven entries; a list
        // of six, for example, returns here with all other fields already applied.
        if (weekdays == null)
            return;
        if (weekdays.size() != 7)
            return;
        // Index 0 is Monday through index 6 Sunday, the same order sendParametersToParent builds;
        // a null element would throw NullPointerException when unboxed for setSelected.
        jCheckBoxMonday.setSelected(weekdays.get(0));
        jCheckBoxTuesday.setSelected(weekdays.get(1));
        jCheckBoxWednesday.setSelected(weekdays.get(2));
        jCheckBoxThursday.setSelected(weekdays.get(3));
        jCheckBoxFriday.setSelected(weekdays.get(4));
        jCheckBoxSaturday.setSelected(weekdays.get(5));
        jCheckBoxSunday.setSelected(weekdays.get(6));
    }

    /**
     * Creates every component with English default texts, wires the window and button listeners,
     * and lays out a settings panel inside the content pane with GroupLayout.
     */
    private void initComponents()
    {

        jPanelSettings = new JPanel();
        jLabelParamDaGiornata = new JLabel();
        jLabelParamAGiornata = new JLabel();
        datePickerDataDistrRealeDa = new DatePicker();
        datePickerDataDistrRealeA = new DatePicker();
        jLabelTailCut = new JLabel();
        jTextFieldTaglioCode = new JTextField();
        jLabelSelectedDays = new JLabel();
        jCheckBoxMonday = new JCheckBox();
        jCheckBoxTuesday = new JCheckBox();
        jCheckBoxWednesday = new JCheckBox();
        jCheckBoxThursday = new JCheckBox();
        jCheckBoxFriday = new JCheckBox();
        jCheckBoxSaturday = new JCheckBox();
        jCheckBoxSunday = new JCheckBox();
        jLabelSogliaRitardoBottom = new JLabel();
        jLabelSogliaRitardoTop = new JLabel();
        jTextFieldSogliaRitardoBottom = new JTextField();
        jTextFieldSogliaRitardoTop = new JTextField();
        jCheckBoxTaglioCode = new JCheckBox();
        jButtonSave = new JButton();
        jButtonCancel = new JButton();

        // With this setting the close control does not dispose the frame by itself; closing goes
        // only through formWindowClosing, which stores the component state first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        
        // Forwards the close request to formWindowClosing so state is saved before the frame is
        // disposed.
        addWindowListener(new WindowAdapter()
        {
        	@Override
        	public void windowClosing(WindowEvent evt) { formWindowClosing(evt); }
        });

        jLabelParamDaGiornata.setText("from");

        jLabelParamAGiornata.setText("to");

        jLabelTailCut.setText("tail cut");

        jLabelSelectedDays.setText("selected days");

        jCheckBoxMonday.setText("monday");

        jCheckBoxTuesday.setText("tuesday");

        jCheckBoxWednesday.setText("wednesday");
        jCheckBoxWednesday.setToolTipText("");

        jCheckBoxThursday.setText("thursday");

        jCheckBoxFriday.setText("friday");

        jCheckBoxSaturday.setText("saturday");

        jCheckBoxSunday.setText("sunday");

        // Placeholder text that the constructor always replaces with the bundle's threshold
        // labels.
        jLabelSogliaRitardoBottom.setText("jLabelSogliaRitardoBottom");

        jLabelSogliaRitardoTop.setText("jLabelSogliaRitardoTop");

        jCheckBoxTaglioCode.setText("cut stops at min time");

        jButtonSave.setText("proceed");
        // Proceed sends the current values to the parent and then closes, without passing the
        // component state to SalvataggiFrame.salva.
        jButtonSave.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButtonSaveActionPerformed(evt);
            }
        });

        jButtonCancel.setText("cancel");
        // Cancel closes without sending anything to the parent and without storing component
        // state.
        jButtonCancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButtonCancelActionPerformed(evt);
            }
        });

        GroupLayout jPanelSettingsLayout = new GroupLayout(jPanelSettings);
        jPanelSettings.setLayout(jPanelSettingsLayout);

        // Horizontally the panel has a column of date and tail-cut labels followed by a column
        // with the two 140-wide pickers and the 60-wide tail-cut field. The day boxes and option
        // stack at the left edge, and the buttons are pushed to the right by a flexible gap. The
        // threshold rows sit in a non-resizable group so both 70-wide fields end at the same right
        // edge.
        jPanelSettingsLayout.setHorizontalGroup(
            jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelSettingsLayout.createSequentialGroup()
                        .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelSelectedDays)
                        	.addComponent(jCheckBoxMonday)
	                        .addComponent(jCheckBoxTuesday)
	                        .addComponent(jCheckBoxWednesday)
	                        .addComponent(jCheckBoxThursday)
	                        .addComponent(jCheckBoxFriday)
	                        .addComponent(jCheckBoxSaturday)
	                        .addComponent(jCheckBoxSunday)
                            .addComponent(jCheckBoxTaglioCode)
                            .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addGroup(GroupLayout.Alignment.LEADING, jPanelSettingsLayout.createSequentialGroup()
                                    .addComponent(jLabelSogliaRitardoTop)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jTextFieldSogliaRitardoTop, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                                .addGroup(GroupLayout.Alignment.LEADING, jPanelSettingsLayout.createSequentialGroup()
                                    .addComponent(jLabelSogliaRitardoBottom)
                                    .addGap(10, 10, 10)
                                    .addComponent(jTextFieldSogliaRitardoBottom, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)))
                            .addGroup(jPanelSettingsLayout.createSequentialGroup()
                                .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabelParamDaGiornata)
                                    .addComponent(jLabelParamAGiornata)
                                    .addComponent(jLabelTailCut))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(datePickerDataDistrRealeA, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(datePickerDataDistrRealeDa, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jTextFieldTaglioCode, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanelSettingsLayout.createSequentialGroup()
                              .addGap(0, 0, Short.MAX_VALUE)
                              .addComponent(jButtonSave)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                              .addComponent(jButtonCancel)
                              .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
             );
        
        // Vertically the rows run top to bottom: start date, end date, tail cut, then the day
        // label and seven day boxes, the lower then upper threshold, the cut-stops box, and the
        // button row with no gap below it.
        jPanelSettingsLayout.setVerticalGroup(
            jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanelSettingsLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(datePickerDataDistrRealeDa, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelParamDaGiornata, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(datePickerDataDistrRealeA, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelParamAGiornata, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelTailCut, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jTextFieldTaglioCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(18, 18, 18)
                    .addComponent(jLabelSelectedDays)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(jCheckBoxMonday)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxTuesday)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxWednesday)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxThursday)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxFriday)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxSaturday)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxSunday)
                    .addGap(18, 18, 18)
                    .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelSogliaRitardoBottom)
                        .addComponent(jTextFieldSogliaRitardoBottom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelSogliaRitardoTop)
                        .addComponent(jTextFieldSogliaRitardoTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(10, 10, 10)
                    .addComponent(jCheckBoxTaglioCode)
                    .addGap(15, 15, 15)
                    .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonSave)
                    	.addComponent(jButtonCancel)
                    )
                    .addGap(0, 0, 0))
                );

        // The panel is kept at its preferred width with flexible side gaps of at least 23 and 24
        // pixels, which centres it in the content pane.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);

        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(23, Short.MAX_VALUE)
                .addComponent(jPanelSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(24, Short.MAX_VALUE))
            );
		
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(9, 9, 9) 
                .addComponent(jPanelSettings, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            );
        
        // Sizes the frame to the preferred layout size; since the frame is not resizable, this
        // stays its final size.
        pack();
    }
    
    /**
     * Ensures the map exists before reading it, so SalvataggiFrame.salva never receives null from
     * this path even on the first close. The map is kept in TrenoMain.defaultData under the same
     * key the constructor reads, so the next frame instance gets the stored state.
     */
    private void formWindowClosing(WindowEvent evt)
    {
		if(!TrenoMain.defaultData.salvataggi.containsKey("Distribuzioni2RealDistributionsSettings")) TrenoMain.defaultData.salvataggi.put("Distribuzioni2RealDistributionsSettings", new HashMap<String,Object>());
    	Map <String,Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("Distribuzioni2RealDistributionsSettings");
    	SalvataggiFrame.salva(this, valoriSalvati);
    	close();
    }
    
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    private void jButtonSaveActionPerformed(ActionEvent evt)
    {
        sendParametersToParent();
        close();
    }

    private void jButtonCancelActionPerformed(ActionEvent evt)
    {
        close();
    }

    /**
     * Reads the fields and forwards them to the parent in the order setParameters accepts.
     */
    private void sendParametersToParent() {
        Integer tailCut = null;
        // Any text Integer.parseInt rejects leaves the value null. For example, "15" gives 15,
        // while "", "abc" or " 15" (leading space) give null.
        try { tailCut = Integer.parseInt(jTextFieldTaglioCode.getText()); } catch (Exception e) { }
        Integer delayThrTop = null;
        try { delayThrTop = Integer.parseInt(jTextFieldSogliaRitardoTop.getText()); } catch (Exception e) { }
        Integer delayThrBottom = null;
        try { delayThrBottom = Integer.parseInt(jTextFieldSogliaRitardoBottom.getText()); } catch (Exception e) { }
        // Always seven entries, Monday first and Sunday last, so the list meets the size check in
        // setParameters.
        List<Boolean> weekdays = new LinkedList<Boolean>();
        weekdays.add(jCheckBoxMonday.isSelected());
        weekdays.add(jCheckBoxTuesday.isSelected());
        weekdays.add(jCheckBoxWednesday.isSelected());
        weekdays.add(jCheckBoxThursday.isSelected());
        weekdays.add(jCheckBoxFriday.isSelected());
        weekdays.add(jCheckBoxSaturday.isSelected());
        weekdays.add(jCheckBoxSunday.isSelected());
        parent.setRealDistributionParameters(datePickerDataDistrRealeDa.getDate(), datePickerDataDistrRealeA.getDate(), tailCut, weekdays, delayThrTop, delayThrBottom, jCheckBoxTaglioCode.isSelected());
    }
    
    /**
     * Shared end point for the close control and both buttons: the parent is re-enabled before
     * this frame is disposed.
     */
    @Override
    public void close() {
        parent.setEnabled(true);
        dispose();
    }

}
