/*
 * A fixed-size dialog lets the user pick a start and an end value on a grid of multiples of step,
 * then hands the pair to distr.applyCut. The constructor aligns the bounds to that grid, loads
 * localized texts and sets up two identical sliders whose ticks and labels come from
 * getMajorTickSpacing and getLabelTable. Each slider has minus and plus buttons and a text field.
 * Handlers that could make start meet end push the other slider one step away, then copy both
 * slider values into the text fields. Apply, cancel and closing the window each re-enable distr.
 */
package com.cymelia.ot.distribuzioni.ot;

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

public class CutFrame extends TrenoFrame {

    /**
     * Localized texts for the labels, title and buttons; it also holds the version string the
     * constructor checks.
     */
    private ResourceBundle testi;
    /**
     * Receives applyCut and is re-enabled on each of the three ways this dialog closes.
     */
    private Distribuzioni distr;
    /**
     * Lower slider bound, rounded to a multiple of step by the constructor.
     */
    private int minValue;
    /**
     * Upper slider bound: the caller's maximum plus one step, then aligned to a multiple of step.
     */
    private int maxValue;
    /**
     * Grid spacing for slider ticks, buttons and typed values; it must be non-zero, since the
     * constructor divides by it.
     */
    private int step;

    public CutFrame(Distribuzioni distr, int minValue, int maxValue, int step) {
        this.distr = distr;
        // Start is kept at least one step below the upper bound, so the extra step lets start
        // still reach the caller's maximum.
        maxValue += step;
        // initComponents runs before the fields are set and uses only its own fixed defaults,
        // which the code below overrides.
        initComponents();
        // Example: minValue 3 with step 5 becomes 0; integer division truncates toward zero, so
        // negative values round up instead.
        if (minValue % step != 0) {
            minValue = (minValue / step) * step;
        }
        // Example: caller maximum 20 with step 6 gives 26 here; 26 % 6 is 2, so (27 / 6) * 6
        // yields 24.
        if (maxValue % step != 0) {
            maxValue = ((maxValue + 1) / step) * step;
        }
        // These fields must be set before getMajorTickSpacing and getLabelTable, which read them.
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        // A missing bundle, or one whose VersioneProgramma differs from the running version, ends
        // the whole JVM through System.exit(0), not just this dialog.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.ot.distribuzioni.ot.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        jLabelStartCut.setText(testi.getString("TaglioDistribuzioni.startCut"));
        jLabelEndCut.setText(testi.getString("TaglioDistribuzioni.endCut"));
        setTitle(testi.getString("TaglioDistribuzione.title"));
        jLabelCutValuesFrom.setText(testi.getString("TaglioDistribuzioni.currentCutFrom"));
        jLabelCutValuesTo.setText(testi.getString("TaglioDistribuzioni.currentCutTo"));
        // Both sliders share bounds, ticks and labels, so a position means the same value on
        // either one.
        jSliderStartCut.setMinimum(minValue);
        jSliderEndCut.setMinimum(minValue);
        jSliderStartCut.setMaximum(maxValue);
        jSliderEndCut.setMaximum(maxValue);
        jSliderStartCut.setMinorTickSpacing(step);
        jSliderEndCut.setMinorTickSpacing(step);
        int major = getMajorTickSpacing();
        jSliderStartCut.setMajorTickSpacing(major);
        jSliderEndCut.setMajorTickSpacing(major);
        Hashtable labelTable = getLabelTable(major);
        jSliderStartCut.setLabelTable(labelTable);
        jSliderEndCut.setLabelTable(labelTable);
        // Start at the lower bound and end at the upper bound: the widest cut.
        jSliderStartCut.setValue(minValue);
        jSliderEndCut.setValue(maxValue);
        jButtonApplicaTaglio.setText(testi.getString("TaglioDistribuzioni.applyCut"));
        jButtonAnnullaTaglio.setText(testi.getString("TaglioDistribuzioni.cancel"));
        // Fills the text fields from the sliders' initial values.
        updateCutValues();
    }

    /**
     * Grows the major spacing by whole steps until at most 9 labeled ticks fit the range, so the
     * result is always a multiple of step. Example: range 0..120 with step 5 gives 25 ticks at
     * spacing 5, 13 at 10 and 9 at 15, so 15 is returned.
     */
    private int getMajorTickSpacing() {
        int tick = step;
        int nSteps = ((maxValue - minValue) / tick) + 1;
        while (nSteps > 9) {
            tick += step;
            nSteps = ((maxValue - minValue) / tick) + 1;
        }
        return tick;
    }

    /**
     * Places a label every major units from minValue up to maxValue, keyed by boxed Integer
     * positions as JSlider expects. Example: 0..25 with major 10 labels 0, 10 and 20, and the
     * check below then adds 25.
     */
    private Hashtable getLabelTable(int major) {
        Hashtable labelTable = new Hashtable();
        // Starting one below maxValue makes the check below add the maximum label even when the
        // loop adds nothing, as when minValue exceeds maxValue.
        int maxAggiunto = maxValue - 1;
        for (int i = minValue; i <= maxValue; i += major) {
            labelTable.put(i, new JLabel("" + i));
            // Remembers the last labeled position, compared with maxValue after the loop.
            maxAggiunto = i;
        }
        if (maxAggiunto != maxValue) {
            // se il massimo non è fra quelli proponibili, lo aggiunge comunque (ad esempio se il min è 1, il max è 20 e il fattore è 6)
            labelTable.put(maxValue, new JLabel("" + maxValue));
        }
        return labelTable;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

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

        // A close from the title bar disposes the dialog; the listener below re-enables distr,
        // which disposing alone does not do.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelCutValuesFrom.setFont(new java.awt.Font("Tahoma", 0, 14));
        jLabelCutValuesFrom.setText("Current cut: from");

        jButtonDecreaseStartCut.setText("-");
        jButtonDecreaseStartCut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDecreaseStartCutActionPerformed(evt);
            }
        });

        // Placeholder range and spacing (0..120 by 30); the constructor replaces them with the
        // real bounds and spacing.
        jSliderStartCut.setMajorTickSpacing(30);
        jSliderStartCut.setMaximum(120);
        jSliderStartCut.setMinorTickSpacing(30);
        jSliderStartCut.setPaintLabels(true);
        jSliderStartCut.setPaintTicks(true);
        // Snapping keeps dragged values on ticks, which lie on the step grid counted from the
        // aligned minimum.
        jSliderStartCut.setSnapToTicks(true);
        // Only a mouse release runs updateStartCut, so the order of start and end is checked when
        // a drag ends, not at each value passed on the way.
        jSliderStartCut.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                jSliderStartCutMouseReleased(evt);
            }
        });

        jButtonIncreaseStartCut.setText("+");
        jButtonIncreaseStartCut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonIncreaseStartCutActionPerformed(evt);
            }
        });

        jLabelStartCut.setText("start cut");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jButtonDecreaseStartCut)
                .addGap(5, 5, 5)
                .addComponent(jSliderStartCut, GroupLayout.PREFERRED_SIZE, 421, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(jButtonIncreaseStartCut))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(-1, 32767)
                .addComponent(jLabelStartCut)
                .addContainerGap(-1, 32767))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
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
        jButtonDecreaseEndCut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDecreaseEndCutActionPerformed(evt);
            }
        });

        jSliderEndCut.setMajorTickSpacing(30);
        jSliderEndCut.setMaximum(120);
        jSliderEndCut.setMinorTickSpacing(30);
        jSliderEndCut.setPaintLabels(true);
        jSliderEndCut.setPaintTicks(true);
        jSliderEndCut.setSnapToTicks(true);
        // Overridden by the constructor, which moves the end slider to maxValue.
        jSliderEndCut.setValue(60);
        jSliderEndCut.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                jSliderEndCutMouseReleased(evt);
            }
        });

        jButtonIncreaseEndCut.setText("+");
        jButtonIncreaseEndCut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonIncreaseEndCutActionPerformed(evt);
            }
        });

        jLabelEndCut.setText("end cut");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jButtonDecreaseEndCut)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSliderEndCut, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                .addGap(10, 10, 10)
                .addComponent(jButtonIncreaseEndCut))
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap(-1, 32767)
                .addComponent(jLabelEndCut)
                .addContainerGap(-1, 32767))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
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
        jButtonApplicaTaglio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApplicaTaglioActionPerformed(evt);
            }
        });

        jButtonAnnullaTaglio.setText("cancel");
        jButtonAnnullaTaglio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaTaglioActionPerformed(evt);
            }
        });

        // Placeholder text; updateCutValues overwrites it at the end of the constructor.
        jTextFieldCutFrom.setText("0");
        // Losing focus and pressing Enter both run updateCutFrom, so typed text is checked either
        // way.
        jTextFieldCutFrom.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jTextFieldCutFromFocusLost(evt);
            }
        });
        jTextFieldCutFrom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextFieldCutFromActionPerformed(evt);
            }
        });

        jLabelCutValuesTo.setFont(new java.awt.Font("Tahoma", 0, 14));
        jLabelCutValuesTo.setText("to");

        jTextFieldCutTo.setText("120");
        jTextFieldCutTo.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jTextFieldCutToFocusLost(evt);
            }
        });
        jTextFieldCutTo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextFieldCutToActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, 32767)
                        .addComponent(jLabelCutValuesFrom)
                        .addGap(6, 6, 6)
                        .addComponent(jTextFieldCutFrom, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .addGap(6, 6, 6)
                        .addComponent(jLabelCutValuesTo)
                        .addGap(6, 6, 6)
                        .addComponent(jTextFieldCutTo, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(-1, 32767))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767))
                        .addGap(10, 10, 10)))
            )
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(-1, 32767)
                .addComponent(jButtonApplicaTaglio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonAnnullaTaglio)
                .addGap(0, 0, 32767))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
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
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApplicaTaglio)
                    .addComponent(jButtonAnnullaTaglio))
                .addGap(10, 10, 10))
        );

        // pack sizes the frame from the layout, and because the frame is not resizable this size
        // stays fixed.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Cancel closes without calling applyCut, so the slider values are dropped.
     */
    private void jButtonAnnullaTaglioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaTaglioActionPerformed
        distr.setEnabled(true);
        dispose();
    }//GEN-LAST:event_jButtonAnnullaTaglioActionPerformed

    /**
     * Runs only for a close request from the window itself; the buttons dispose directly and
     * re-enable distr on their own.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        distr.setEnabled(true);
    }//GEN-LAST:event_formWindowClosing

    private void jSliderStartCutMouseReleased(MouseEvent evt) {//GEN-FIRST:event_jSliderStartCutMouseReleased
        updateStartCut();
    }//GEN-LAST:event_jSliderStartCutMouseReleased

    /**
     * The text fields always show the slider values rather than raw typed text; this is called
     * after slider changes.
     */
    private void updateCutValues() {
        jTextFieldCutFrom.setText("" + jSliderStartCut.getValue());
        jTextFieldCutTo.setText("" + jSliderEndCut.getValue());
    }

    /**
     * Keeps start at most one step below maxValue and below end, pushing end up when needed.
     * Example with 0..25 and step 5: start dragged to 25 becomes 20, and an end at 15 is then set
     * to 25.
     */
    private void updateStartCut() {
        if (jSliderStartCut.getValue() == maxValue) {
            jSliderStartCut.setValue(maxValue - step);
        }
        // JSlider.setValue clamps to the slider's range, so end cannot go past maxValue here.
        if (jSliderStartCut.getValue() >= jSliderEndCut.getValue()) {
            jSliderEndCut.setValue(jSliderStartCut.getValue() + step);
        }
        updateCutValues();
    }

    private void jSliderEndCutMouseReleased(MouseEvent evt) {//GEN-FIRST:event_jSliderEndCutMouseReleased
        updateEndCut();
    }//GEN-LAST:event_jSliderEndCutMouseReleased

    /**
     * Mirror of updateStartCut: end stays at least one step above minValue, and start is pushed
     * below end.
     */
    private void updateEndCut() {
        if (jSliderEndCut.getValue() == minValue) {
            jSliderEndCut.setValue(minValue + step);
        }
        if (jSliderStartCut.getValue() >= jSliderEndCut.getValue()) {
            jSliderStartCut.setValue(jSliderEndCut.getValue() - step);
        }
        updateCutValues();
    }

    /**
     * Reads the values straight from the sliders, so text in the fields counts only once it has
     * been checked into a slider.
     */
    private void jButtonApplicaTaglioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApplicaTaglioActionPerformed
        distr.applyCut(jSliderStartCut.getValue(), jSliderEndCut.getValue());
        distr.setEnabled(true);
        dispose();
}//GEN-LAST:event_jButtonApplicaTaglioActionPerformed

    /**
     * Lowering start cannot bring it to end, so no overlap check is needed; start stops at the
     * slider minimum.
     */
    private void jButtonDecreaseStartCutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDecreaseStartCutActionPerformed
        if (jSliderStartCut.getValue() > jSliderStartCut.getMinimum()) {
            jSliderStartCut.setValue(jSliderStartCut.getValue() - step);
        }
        updateCutValues();
    }//GEN-LAST:event_jButtonDecreaseStartCutActionPerformed

    /**
     * Start rises up to maxValue - step; if it meets end, end moves one step above it.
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
     * End falls down to minValue + step; if it meets start, start moves one step below it.
     */
    private void jButtonDecreaseEndCutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDecreaseEndCutActionPerformed
        if (jSliderEndCut.getValue() > jSliderEndCut.getMinimum() + step) {
            jSliderEndCut.setValue(jSliderEndCut.getValue() - step);
        }
        if (jSliderEndCut.getValue() <= jSliderStartCut.getValue()) {
            jSliderStartCut.setValue(jSliderEndCut.getValue() - step);
        }
        updateCutValues();
    }//GEN-LAST:event_jButtonDecreaseEndCutActionPerformed

    /**
     * End rises only while it is below the maximum minus step; raising end moves it away from
     * start, so no overlap check is needed.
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
     * A valid entry is written back in normalized form, clamped and rounded, and moved into the
     * slider; otherwise the text goes back to the start slider's value.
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
     * Same steps as updateCutFrom, applied to the end slider and its text field.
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
     * Parses typed text into a legal start (from true) or end (from false) and returns null when
     * parsing fails. It also moves the other slider and its text when the new value would meet it.
     */
    private Integer getValidValue(String textValue, boolean from) {
        try {
            int value = Integer.parseInt(textValue);
            // Out-of-range input is clamped: start into minValue..maxValue - step, end into
            // minValue + step..maxValue.
            if (value < minValue) {
                value = minValue + (from ? 0 : step);
            } else if (value > maxValue) {
                value = maxValue - (from ? step : 0);
            }
            // fixa solo sui multipli di step
            int prevStep = value - (value % step);
            if ((value % step) >= (step / 2.0)) {
                value = prevStep + step;
            } else {
                value = prevStep;
            }
            // Rounding up can land start on maxValue or end on minValue, so the value is pulled
            // back one step to leave room for the other end.
            if (from && value >= maxValue) {
                value = maxValue - step;
            } else if (!from && value <= minValue) {
                value = minValue + step;
            }
            // fixa l'altro valore se vanno accavallandosi
            if (from) {
                // The other field's text is set here directly, because this path never calls
                // updateCutValues.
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

}
