/*
 * A dialog for choosing a sub-range [start, end] on a grid of fixed step, using two sliders, +/-
 * buttons and two text fields that mirror each other, and passing the result to distr.applyCut.
 * The constructor first rounds the range to multiples of step. It then loads localized texts and
 * exits the JVM if that fails or the version text differs. Finally it gives both sliders the same
 * ticks and labels and copies their values into the fields. The mouse, button and text handlers
 * keep start at least one step below end, moving the other slider when needed. Apply, cancel and
 * window close all re-enable distr.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class CutFrame extends TrenoFrame 
{
	/**
	 * Receives applyCut with the chosen start and end, and gets setEnabled(true) on apply, cancel
	 * and window close.
	 */
	private Distribuzioni distr;
	/**
	 * Una volta avanti i valori dati sono min e max - step e step
	 */
	private int minValue, maxValue, step;

	public CutFrame(Distribuzioni distr, int minValue, int maxValue, int step) {
		this.distr = distr;
		// Widening max by one step happens before rounding: with min 5, max 70 and step 30, max
		// becomes 100, then min rounds to 0 and max to 90.
		maxValue += step;
		// initComponents must run before any slider, label or field is touched below, since it
		// creates them; the ranges, ticks and values it sets on the sliders are all overwritten
		// afterward.
		initComponents();

		// Integer division turns min into a multiple of step, down for positive values and toward
		// zero for negative ones; step must be non-zero, as a zero step throws ArithmeticException
		// here.
		if (minValue%step != 0)
			minValue = (minValue/step)*step;
		// Max goes through (max + 1)/step, which rounds down unless max is one below a multiple:
		// 100 with step 30 gives 90, while 59 gives 60.
		if (maxValue%step != 0)
			maxValue = ((maxValue + 1)/step)*step;

		// The fields are assigned only after rounding and before getMajorTickSpacing and
		// getLabelTable, which read them.
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;

        // A missing bundle or key, or a VersioneProgramma text that differs from
        // TrenoMain.versioneProgramma, ends the JVM with status 0 before the dialog is shown.
        try {
            testi = ResourceBundle.getBundle(
            		"com.cymelia.micro.distribuzioni.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(
            		TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Localized texts replace the English labels set in initComponents.
        jLabelStartCut.setText(testi.getString("TaglioDistribuzioni.startCut"));
        jLabelEndCut.setText(testi.getString("TaglioDistribuzioni.endCut"));
        
        setTitle(testi.getString("TaglioDistribuzione.title"));
        jLabelCutValuesFrom.setText(testi.getString(
        		"TaglioDistribuzioni.currentCutFrom"));
        jLabelCutValuesTo.setText(testi.getString(
        		"TaglioDistribuzioni.currentCutTo"));

        // Both sliders share one range and a minor spacing equal to step; with snap-to-ticks, a
        // released drag lands on a multiple of step because min is one.
        jSliderStartCut.setMinimum(minValue);
		jSliderEndCut.setMinimum(minValue);
		jSliderStartCut.setMaximum(maxValue);
		jSliderEndCut.setMaximum(maxValue);
		jSliderStartCut.setMinorTickSpacing(step);
		jSliderEndCut.setMinorTickSpacing(step);
		
		// One major spacing and one label table serve both sliders, so their ticks and labels line
		// up.
		int major = getMajorTickSpacing();
		jSliderStartCut.setMajorTickSpacing(major);
		jSliderEndCut.setMajorTickSpacing(major);
		// Raw Hashtable of Integer keys to JLabel values, the form JSlider.setLabelTable reads.
		Hashtable labelTable = getLabelTable(major);

		jSliderStartCut.setLabelTable(labelTable);
		jSliderEndCut.setLabelTable(labelTable);
		
		// Start sits at the bottom and end at the top, so the whole range is selected at first.
		jSliderStartCut.setValue(minValue);
		jSliderEndCut.setValue(maxValue);
		
		jButtonApplicaTaglio.setText(
				testi.getString("TaglioDistribuzioni.applyCut"));
		jButtonAnnullaTaglio.setText(
				testi.getString("TaglioDistribuzioni.cancel"));
		
		// Replaces the "0" and "120" texts set in initComponents with the real slider values.
		updateCutValues();
	}
	
	/**
	 * Widens the major spacing one step at a time until at most 9 (maxTickSpacing - 5) major ticks
	 * fit. For example, on 0..120 with step 10, tick 10 gives 13 ticks and tick 20 gives 7, so 20
	 * is returned. The result is always a multiple of step, and it equals step when the range
	 * already holds 9 ticks or fewer.
	 */
	private int getMajorTickSpacing() {
		int maxTickSpacing = 14;
		int tick = step, nSteps = ((maxValue - minValue)/tick) + 1;
		while (nSteps > maxTickSpacing - 5) {
			tick += step;
			nSteps = ((maxValue - minValue)/tick) + 1;
		}
		return tick;
	}
	
	/**
	 * Labels each major tick from min upward, then labels max if the last tick fell short of it.
	 * For example, 0..90 with major 20 gives 0, 20, 40, 60, 80 and then 90. maxAggiunto starts at
	 * max - 1, so an empty loop (min > max) still labels max.
	 */
	private Hashtable getLabelTable(int major) {
		Hashtable labelTable = new Hashtable();
		int maxAggiunto = maxValue - 1;
		for (int i = minValue; i <= maxValue; i += major) {
			labelTable.put(i, new JLabel("" + i));
			maxAggiunto = i;
		}
		if (maxAggiunto != maxValue)
			labelTable.put(maxValue, new JLabel("" + maxValue));
		
		return labelTable;
	}
	
    // GEN-BEGIN:initComponents
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents()
    {//GEN-BEGIN:initComponents
        jLabelCutValuesFrom = new JLabel();
        jPanel1 = new JPanel();
        jButtonDecreaseStartCut = new JButton();
        jSliderStartCut = new JSlider();
        jButtonIncreaseStartCut = new JButton();
        jLabelStartCut = new JLabel();
        jPanel2 = new JPanel();
        jButtonDecreaseEndCut = new JButton();
        jSliderEndCut = new JSlider();
        jButtonIncreaseEndCut = new JButton();
        jLabelEndCut = new JLabel();
        jButtonApplicaTaglio = new JButton();
        jButtonAnnullaTaglio = new JButton();
        jTextFieldCutFrom = new JTextField();
        jLabelCutValuesTo = new JLabel();
        jTextFieldCutTo = new JTextField();

        // Closing through the title bar disposes the frame; the listener added next re-enables
        // distr on that path, as cancel and apply do.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent evt)
                {
                    formWindowClosing(evt);
                }
            }
        );

        jLabelCutValuesFrom.setFont(new Font("Tahoma", 0, 14));
        jLabelCutValuesFrom.setText("Current cut: from");

        jButtonDecreaseStartCut.setText("-");
        jButtonDecreaseStartCut.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    jButtonDecreaseStartCutActionPerformed(evt);
                }
            }
        );

        jSliderStartCut.setMajorTickSpacing(30);
        jSliderStartCut.setMaximum(120);
        jSliderStartCut.setMinorTickSpacing(30);
        jSliderStartCut.setPaintLabels(true);
        jSliderStartCut.setPaintTicks(true);
        // Snapping follows the minor spacing, which the constructor resets to step.
        jSliderStartCut.setSnapToTicks(true);
        // Only a mouse release runs updateStartCut; keyboard changes and programmatic setValue
        // calls do not fire it, so the buttons and text fields enforce start below end themselves.
        jSliderStartCut.addMouseListener(new MouseAdapter()
            {
                public void mouseReleased(MouseEvent evt)
                {
                    jSliderStartCutMouseReleased(evt);
                }
            }
        );

        jButtonIncreaseStartCut.setText("+");
        jButtonIncreaseStartCut.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    jButtonIncreaseStartCutActionPerformed(evt);
                }
            }
        );

        jLabelStartCut.setText("start cut");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The start slider keeps a fixed preferred width of 421, while the end slider in jPanel2
        // grows with its panel; flexible gaps on both sides centre the label above.
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jButtonDecreaseStartCut)
                .addGap(5, 5, 5)
                .addComponent(jSliderStartCut, GroupLayout.PREFERRED_SIZE, 421, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(jButtonIncreaseStartCut))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabelStartCut)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabelStartCut)
                .addGap(15, 15, 15)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSliderStartCut, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonIncreaseStartCut)
                    .addComponent(jButtonDecreaseStartCut))
                .addGap(5, 5, 5))
        );

        jButtonDecreaseEndCut.setText("-");
        jButtonDecreaseEndCut.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    jButtonDecreaseEndCutActionPerformed(evt);
                }
            }
        );

        jSliderEndCut.setMajorTickSpacing(30);
        jSliderEndCut.setMaximum(120);
        jSliderEndCut.setMinorTickSpacing(30);
        jSliderEndCut.setPaintLabels(true);
        jSliderEndCut.setPaintTicks(true);
        jSliderEndCut.setSnapToTicks(true);
        jSliderEndCut.setValue(60);
        jSliderEndCut.addMouseListener(new MouseAdapter()
            {
                public void mouseReleased(MouseEvent evt)
                {
                    jSliderEndCutMouseReleased(evt);
                }
            }
        );

        jButtonIncreaseEndCut.setText("+");
        jButtonIncreaseEndCut.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    jButtonIncreaseEndCutActionPerformed(evt);
                }
            }
        );

        jLabelEndCut.setText("end cut");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jButtonDecreaseEndCut)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSliderEndCut, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(10, 10, 10)
                .addComponent(jButtonIncreaseEndCut))
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabelEndCut)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelEndCut)
                .addGap(15, 15, 15)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonDecreaseEndCut)
                    .addComponent(jSliderEndCut, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonIncreaseEndCut))
                .addGap(0, 0, 0))
        );

        jButtonApplicaTaglio.setText("apply cut");
        jButtonApplicaTaglio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    jButtonApplicaTaglioActionPerformed(evt);
                }
            }
        );

        jButtonAnnullaTaglio.setText("cancel");
        jButtonAnnullaTaglio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    jButtonAnnullaTaglioActionPerformed(evt);
                }
            }
        );

        jTextFieldCutFrom.setText("0");
        // Losing focus and pressing Enter run the same validation, so a typed value is applied
        // even without Enter.
        jTextFieldCutFrom.addFocusListener(new FocusAdapter()
            {
                public void focusLost(FocusEvent evt)
                {
                    jTextFieldCutFromFocusLost(evt);
                }
            }
        );
        jTextFieldCutFrom.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    jTextFieldCutFromActionPerformed(evt);
                }
            }
        );

        jLabelCutValuesTo.setFont(new Font("Tahoma", 0, 14));
        jLabelCutValuesTo.setText("to");

        jTextFieldCutTo.setText("120");
        jTextFieldCutTo.addFocusListener(new FocusAdapter()
            {
                public void focusLost(FocusEvent evt)
                {
                    jTextFieldCutToFocusLost(evt);
                }
            }
        );
        jTextFieldCutTo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    jTextFieldCutToActionPerformed(evt);
                }
            }
        );

        // The content pane stacks the text row, the start panel, the end panel and the button row,
        // with the buttons centred by flexible gaps.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jLabelCutValuesFrom)
                        .addGap(6, 6, 6)
                        .addComponent(jTextFieldCutFrom, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .addGap(6, 6, 6)
                        .addComponent(jLabelCutValuesTo)
                        .addGap(6, 6, 6)
                        .addComponent(jTextFieldCutTo, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(10, 10, 10))))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonApplicaTaglio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonAnnullaTaglio)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCutValuesFrom)
                    .addComponent(jTextFieldCutFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCutValuesTo)
                    .addComponent(jTextFieldCutTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApplicaTaglio)
                    .addComponent(jButtonAnnullaTaglio))
                .addGap(10, 10, 10))
        );
        // pack sizes the non-resizable window to the preferred sizes of the layout, so it has to
        // follow all layout setup.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Leaves the cut of distr unchanged; it only re-enables distr and disposes this frame.
     */
    private void jButtonAnnullaTaglioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaTaglioActionPerformed

    	distr.setEnabled(true);
    	dispose();
    }//GEN-LAST:event_jButtonAnnullaTaglioActionPerformed

    /**
     * Only re-enables distr; the disposal itself comes from DISPOSE_ON_CLOSE.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
    	distr.setEnabled(true);
    }//GEN-LAST:event_formWindowClosing

    private void jSliderStartCutMouseReleased(MouseEvent evt) {//GEN-FIRST:event_jSliderStartCutMouseReleased
    	updateStartCut();
    }//GEN-LAST:event_jSliderStartCutMouseReleased
    
    /**
     * Copies both slider values into the text fields; slider and button handlers end with it so
     * the fields match the sliders afterward.
     */
    private void updateCutValues() {
    	jTextFieldCutFrom.setText("" + jSliderStartCut.getValue());
    	jTextFieldCutTo.setText("" + jSliderEndCut.getValue());
    }
    
    /**
     * Start may not sit at max, because end needs at least one step above it. With max 120 and
     * step 30, a start dragged to 120 drops to 90, and an end at 60 is then pushed to 120.
     */
    private void updateStartCut() {
    	if (jSliderStartCut.getValue() == maxValue)
    		jSliderStartCut.setValue(maxValue - step);
    	if (jSliderStartCut.getValue() >= jSliderEndCut.getValue())
    		jSliderEndCut.setValue(jSliderStartCut.getValue() + step);
    	updateCutValues();
    }

    private void jSliderEndCutMouseReleased(MouseEvent evt) {//GEN-FIRST:event_jSliderEndCutMouseReleased
    	updateEndCut();
    }//GEN-LAST:event_jSliderEndCutMouseReleased
    
    /**
     * Mirror of updateStartCut: end may not sit at min. With min 0 and step 30, an end dragged to
     * 0 rises to 30, and a start at 60 is then pulled to 0.
     */
    private void updateEndCut() {
    	if (jSliderEndCut.getValue() == minValue)
    		jSliderEndCut.setValue(minValue + step);
    	if (jSliderStartCut.getValue() >= jSliderEndCut.getValue())
    		jSliderStartCut.setValue(jSliderEndCut.getValue() - step);
    	updateCutValues();
    }

    /**
     * Passes the slider values, start then end, to applyCut, then re-enables distr and disposes.
     */
    private void jButtonApplicaTaglioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApplicaTaglioActionPerformed
    	distr.applyCut(jSliderStartCut.getValue(), jSliderEndCut.getValue());
    	distr.setEnabled(true);
    	dispose();
    }//GEN-LAST:event_jButtonApplicaTaglioActionPerformed

    /**
     * Lowering start cannot reach end, so only the minimum is checked.
     */
    private void jButtonDecreaseStartCutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDecreaseStartCutActionPerformed
    	if (jSliderStartCut.getValue() > jSliderStartCut.getMinimum()) {
    		jSliderStartCut.setValue(jSliderStartCut.getValue() - step);
    	}
    	updateCutValues();
    }//GEN-LAST:event_jButtonDecreaseStartCutActionPerformed

    /**
     * Start moves up only while it is below max - step, leaving room for end; with max 120 and
     * step 30, a start at 90 stays. If start then meets end, end is pushed one step above it.
     */
    private void jButtonIncreaseStartCutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonIncreaseStartCutActionPerformed
    	if (jSliderStartCut.getValue() < jSliderStartCut.getMaximum() - step) {
    		jSliderStartCut.setValue(jSliderStartCut.getValue() + step);
    	}
    	if (jSliderStartCut.getValue() >= jSliderEndCut.getValue()) {
    		jSliderEndCut.setValue(jSliderStartCut.getValue() + step);
    	}
    	updateCutValues();
    }//GEN-LAST:event_jButtonIncreaseStartCutActionPerformed

    /**
     * End moves down only while it is above min + step; with min 0 and step 30, an end at 30 stays
     * at 30.
     */
    private void jButtonDecreaseEndCutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDecreaseEndCutActionPerformed
    	if (jSliderEndCut.getValue() > jSliderEndCut.getMinimum() + step) {
    		jSliderEndCut.setValue(jSliderEndCut.getValue() - step);
    	}
    	// Pulls start down to keep it below end. End stays at least one step above the minimum,
    	// so start never goes below it.
    	if (jSliderEndCut.getValue() <= jSliderStartCut.getValue()) {
    		jSliderStartCut.setValue(jSliderEndCut.getValue() - step);
    	}
    	updateCutValues();
    }//GEN-LAST:event_jButtonDecreaseEndCutActionPerformed

    /**
     * Raising end cannot meet start, so start is left alone.
     */
    private void jButtonIncreaseEndCutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonIncreaseEndCutActionPerformed
    	if (jSliderEndCut.getValue() < jSliderEndCut.getMaximum() - step) {
    		jSliderEndCut.setValue(jSliderEndCut.getValue() + step);
    	}
    	updateCutValues();
    }//GEN-LAST:event_jButtonIncreaseEndCutActionPerformed

    private void jTextFieldCutFromActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTextFieldCutFromActionPerformed
    	updateCutFrom();
    }//GEN-LAST:event_jTextFieldCutFromActionPerformed
    
    /**
     * On a valid number, writes the normalized value back and moves the start slider; on
     * unparsable text, restores the field from the slider. getValidValue may already have pushed
     * the end slider and its field.
     */
    private void updateCutFrom() {
    	Integer value = getValidValue(jTextFieldCutFrom.getText(), true);
    	if (value != null) {
    		jTextFieldCutFrom.setText(value.toString());
    		jSliderStartCut.setValue(value);
    	} else {
    		jTextFieldCutFrom.setText("" + jSliderStartCut.getValue());
    	}
    }

    private void jTextFieldCutToActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTextFieldCutToActionPerformed
    	updateCutTo();
    }//GEN-LAST:event_jTextFieldCutToActionPerformed

    private void jTextFieldCutFromFocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextFieldCutFromFocusLost
    	updateCutFrom();
    }//GEN-LAST:event_jTextFieldCutFromFocusLost

    private void jTextFieldCutToFocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextFieldCutToFocusLost
    	updateCutTo();
    }//GEN-LAST:event_jTextFieldCutToFocusLost
    
    /**
     * Mirror of updateCutFrom for the end field and slider; getValidValue may already have pulled
     * the start slider and its field.
     */
    private void updateCutTo() {
    	Integer value = getValidValue(jTextFieldCutTo.getText(), false);
    	if (value != null) {
    		jTextFieldCutTo.setText(value.toString());
    		jSliderEndCut.setValue(value);
    	} else {
    		jTextFieldCutTo.setText("" + jSliderEndCut.getValue());
    	}
    }
    
    /**
     * Parses textValue and normalizes it for the start slider (from = true) or the end slider. It
     * clamps the value to the range, rounds it to the nearest step, keeps one step of room for the
     * other end, and moves the other slider if the two would cross. Returns null when parsing
     * fails. Example on 0..120, step 30, from: "200" clamps to 90, stays 90 after rounding, and an
     * end at 60 is pushed to 120.
     */
    private Integer getValidValue(String textValue, boolean from) {
    	try {
    		int value = Integer.parseInt(textValue);
    		// Out-of-range input clamps to the nearest value this side may hold. Below min gives
    		// min for start and min + step for end; above max gives max - step for start and max
    		// for end.
    		if (value < minValue)
    			value = minValue + (from ? 0 : step);
    		else if (value > maxValue)
    			value = maxValue - (from ? step : 0);

    		// arrotondamento
    		int prevStep = value - value%step;
    		// Rounds half up to a multiple of step, comparing with step/2. in floating point so
    		// odd steps split correctly. With step 30, 44 becomes 30 and 45 becomes 60; with step
    		// 25, a remainder of 12 rounds down and 13 rounds up.
    		if (value%step >= step/2.) {
    			value = prevStep + step;
    		} else {
    			value = prevStep;
    		}
    		// Rounding up can overshoot the room limit: a start entered as 110 rounds to 120 and
    		// is then held at max - step = 90.
    		if (from && value > maxValue - step)
    			value = maxValue - step;
    		else if (!from && value < minValue + step)
    			value = minValue + step;
    		
    		// Slider setValue fires no mouse listener, so ordering is enforced here directly,
    		// updating both the other slider and its text field.
    		if (from) {
    			if (jSliderEndCut.getValue() <= value) {
    				jTextFieldCutTo.setText("" + (value + step));
    	    		jSliderEndCut.setValue(value + step);
    			}
    		} else {
    			if (jSliderStartCut.getValue() >= value) {
    				jTextFieldCutFrom.setText("" + (value - step));
    	    		jSliderStartCut.setValue(value - step);
    			}
    		}
    		return value;
    	} catch (Exception e) {
    		return null;
    	}
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonAnnullaTaglio;
    private JButton jButtonApplicaTaglio;
    private JButton jButtonDecreaseEndCut;
    private JButton jButtonDecreaseStartCut;
    private JButton jButtonIncreaseEndCut;
    private JButton jButtonIncreaseStartCut;
    private JLabel jLabelCutValuesFrom;
    private JLabel jLabelCutValuesTo;
    private JLabel jLabelEndCut;
    private JLabel jLabelStartCut;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JSlider jSliderEndCut;
    private JSlider jSliderStartCut;
    private JTextField jTextFieldCutFrom;
    private JTextField jTextFieldCutTo;
    // End of variables declaration//GEN-END:variables

    // <editor-fold defaultstate="collapsed" desc=" Resource Bundle ">
    private ResourceBundle testi;
    // </editor-fold>
}
