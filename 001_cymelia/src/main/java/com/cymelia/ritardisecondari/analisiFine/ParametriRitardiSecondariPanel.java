/*
 * Holds the five parameters of the secondary-delay calculation and lets the user edit them through
 * four numeric text fields and a check box. The constructor builds the Swing components, and
 * initialize must follow it: it loads the localized captions and copies the given values into both
 * the fields and this panel's own state. Edits reach that state only through the focus-lost and
 * action handlers, so each getter returns the last value a handler accepted, or the initialized
 * value if no handler has run. Text that does not parse as an int is replaced on screen by the
 * previous value and is never stored.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.main.TrenoMain;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

public class ParametriRitardiSecondariPanel extends javax.swing.JPanel {
    
    private AnalisiRitardiSecondariFine parent;

    /**
     * Current accepted values. Each is written by initialize, and afterwards only by its matching
     * handler. The getters read them, so a value typed into a field counts only once focus has
     * left it.
     */
    private int soglia;
    private int occupazioneBinario;
    private int separazioneMassima;
    private int tempoInversioneMassimo;
    private boolean perGiornata;
    
    /**
     * Builds the components with their built-in English captions. Until initialize runs, every
     * field shows no text and the getters return 0 or false, the Java defaults.
     */
    public ParametriRitardiSecondariPanel() {
        initComponents();
    }
    
    /**
     * Must be called once, after construction and before the getters are relied on. It replaces
     * the captions with localized ones and seeds both the stored values and the displayed text.
     */
    void initialize(AnalisiRitardiSecondariFine parent, int soglia, int occupazioneBinario, int separazioneMassima, int tempoInversioneMassimo, boolean perGiornata) {
		
    	this.parent = parent;

    	ResourceBundle testi = null;
        // The program exits if the bundle cannot be found or its VersioneProgramma entry differs
        // from TrenoMain.versioneProgramma, so the getString calls below only run on a matching
        // bundle.
        try {
        	testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.analisiFine.testi",TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // ResourceBundle.getString throws MissingResourceException for an absent key, and nothing
        // here catches it, so every one of these keys must exist in the bundle.
        jLabelSoglia.setText(testi.getString("ParametriRitardiSecondariPanel.soglia"));        	
        jLabelOccupazioneBinario.setText(testi.getString("ParametriRitardiSecondariPanel.occupazioneBinario"));
        jLabelSeparazioneMassima.setText(testi.getString("ParametriRitardiSecondariPanel.separazioneMassima"));
        jLabelTempoInversioneMassimo.setText(testi.getString("ParametriRitardiSecondariPanel.tempoInversioneMassimo"));
        jComboBoxPerGiornata.setText(testi.getString("ParametriRitardiSecondariPanel.perGiornata"));
        
        // The values are stored as well as displayed so that a handler rejecting the user's first
        // edit has something to put back.
        this.soglia = soglia;
        this.occupazioneBinario = occupazioneBinario;
        this.separazioneMassima = separazioneMassima;
        this.tempoInversioneMassimo = tempoInversioneMassimo;
    	this.perGiornata = perGiornata;
        
        // The ""+value concatenation writes plain decimal text, for example 15 becomes "15", which
        // Integer.parseInt in the handlers reads back unchanged.
        jTextFieldSoglia.setText(""+soglia);
        jTextFieldOccupazioneBinario.setText(""+occupazioneBinario);
        jTextFieldSeparazioneMassima.setText(""+separazioneMassima);
        jTextFieldTempoInversioneMassimo.setText(""+tempoInversioneMassimo);
        // JCheckBox.setSelected fires no ActionEvent, so the handler does not run here. That is
        // why perGiornata is assigned directly above.
        jComboBoxPerGiornata.setSelected(perGiornata);
    }

    public int getSoglia() {
    	return soglia;
    }
    
    public int getOccupazioneBinario() {
    	return occupazioneBinario;
    }
    
    public int getSeparazioneMassima() {
    	return separazioneMassima;
    }
    
    /**
     * Returns the value held in tempoInversioneMassimo, which is the number edited in the fourth
     * text field.
     */
    public int getTempoInversioneMinimo() {
    	return tempoInversioneMassimo;
    }
    
    public boolean isPerGiornata() {
    	return perGiornata;
    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelSoglia = new javax.swing.JLabel();
        jTextFieldSoglia = new javax.swing.JFormattedTextField();
        jComboBoxPerGiornata = new javax.swing.JCheckBox();
        jLabelOccupazioneBinario = new javax.swing.JLabel();
        jTextFieldOccupazioneBinario = new javax.swing.JFormattedTextField();
        jLabelSeparazioneMassima = new javax.swing.JLabel();
        jTextFieldSeparazioneMassima = new javax.swing.JFormattedTextField();
        jLabelTempoInversioneMassimo = new javax.swing.JLabel();
        jTextFieldTempoInversioneMassimo = new javax.swing.JFormattedTextField();

        jLabelSoglia.setText("delay propagation threshold");

        // The "#0" formatter only shapes the display. The focus handler parses the raw text
        // itself, so it is the text, not the formatter's value, that decides what gets stored.
        jTextFieldSoglia.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        // Each numeric field commits its content to the panel state only when it loses focus.
        jTextFieldSoglia.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldSogliaFocusLost(evt);
            }
        });

        jComboBoxPerGiornata.setText("(slow!) calculate daily connections");
        // The check box is right-aligned and its text sits before the box, so the box lines up
        // with the column of text fields above it.
        jComboBoxPerGiornata.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jComboBoxPerGiornata.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jComboBoxPerGiornata.setMargin(new java.awt.Insets(2, 2, 2, 0));
        // ActionEvents come from user clicks, which is the only path that updates perGiornata
        // after initialize.
        jComboBoxPerGiornata.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxPerGiornataActionPerformed(evt);
            }
        });

        jLabelOccupazioneBinario.setText("standard track occupation");

        jTextFieldOccupazioneBinario.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        jTextFieldOccupazioneBinario.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldOccupazioneBinarioFocusLost(evt);
            }
        });

        jLabelSeparazioneMassima.setText("maximum separation");

        jTextFieldSeparazioneMassima.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        jTextFieldSeparazioneMassima.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldSeparazioneMassimaFocusLost(evt);
            }
        });

        jLabelTempoInversioneMassimo.setText("maximum turnback time");

        jTextFieldTempoInversioneMassimo.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        jTextFieldTempoInversioneMassimo.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldTempoInversioneMassimoFocusLost(evt);
            }
        });

        // Horizontally, the labels form one right-aligned column and the 40-pixel fields form the
        // next, with the check box right-aligned beneath both. Vertically, each label and field
        // pair shares a baseline row, with the check box last.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelOccupazioneBinario, GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelSeparazioneMassima, GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelTempoInversioneMassimo, GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelSoglia, GroupLayout.Alignment.TRAILING))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jTextFieldTempoInversioneMassimo, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jTextFieldSeparazioneMassima, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                                .addComponent(jTextFieldOccupazioneBinario, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jTextFieldSoglia, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jComboBoxPerGiornata, GroupLayout.Alignment.TRAILING))
                .addContainerGap(202, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSoglia)
                    .addComponent(jTextFieldSoglia, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldOccupazioneBinario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelOccupazioneBinario, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldSeparazioneMassima, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSeparazioneMassima, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldTempoInversioneMassimo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTempoInversioneMassimo, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jComboBoxPerGiornata)
                .addContainerGap(161, Short.MAX_VALUE))
        );
    }
    // </editor-fold>//GEN-END:initComponents

  private void jTextFieldSogliaFocusLost(java.awt.event.FocusEvent evt//GEN-FIRST:event_jTextFieldSogliaFocusLost
  	) {//GEN-HEADEREND:event_jTextFieldSogliaFocusLost
		
  	// Commits the threshold field, or reverts it if the text is not an int.
  	Integer parseSoglia = null;
  	
  	try {
  		// For example, "12" gives 12 and "-3" is accepted as -3. An empty string, "1.5", "12a" or
  		// "99999999999" (beyond int range) all throw NumberFormatException.
  		parseSoglia = Integer.parseInt(jTextFieldSoglia.getText());
  	}
  	catch (Exception e) {
  		// Puts the last accepted value back on screen. If soglia is 30 and the user typed "abc",
  		// the field shows "30" again and soglia stays 30.
  		jTextFieldSoglia.setText(""+soglia);
  		return;
  	}
  	
  	soglia = parseSoglia;
      
  }//GEN-LAST:event_jTextFieldSogliaFocusLost

  private void jComboBoxPerGiornataActionPerformed(java.awt.event.ActionEvent evt//GEN-FIRST:event_jComboBoxPerGiornataActionPerformed
  	) {//GEN-HEADEREND:event_jComboBoxPerGiornataActionPerformed
  	
  	// Copies the box's current state instead of toggling the field, so the field and the box
  	// always agree after a click.
  	perGiornata = jComboBoxPerGiornata.isSelected();
  	
  }//GEN-LAST:event_jComboBoxPerGiornataActionPerformed

  private void jTextFieldOccupazioneBinarioFocusLost(java.awt.event.FocusEvent evt//GEN-FIRST:event_jTextFieldOccupazioneBinarioFocusLost
  	) {//GEN-HEADEREND:event_jTextFieldOccupazioneBinarioFocusLost
  	
  	// Same commit-or-revert rule as the threshold field, applied to occupazioneBinario.
  	Integer parseOccupazioneBinario;
  	
  	try {
  		parseOccupazioneBinario = Integer.parseInt(jTextFieldOccupazioneBinario.getText());
  	}
  	catch (Exception e) {
  		jTextFieldOccupazioneBinario.setText(""+occupazioneBinario);
  		return;
  	}
  	
  	occupazioneBinario = parseOccupazioneBinario;
          
  }//GEN-LAST:event_jTextFieldOccupazioneBinarioFocusLost

  private void jTextFieldSeparazioneMassimaFocusLost(java.awt.event.FocusEvent evt//GEN-FIRST:event_jTextFieldSeparazioneMassimaFocusLost
  	) {//GEN-HEADEREND:event_jTextFieldSeparazioneMassimaFocusLost
  	
  	// Same commit-or-revert rule as the threshold field, applied to separazioneMassima.
  	Integer parseSeparazioneMassima;
  	
  	try {
  		parseSeparazioneMassima = Integer.parseInt(jTextFieldSeparazioneMassima.getText());
  	}
  	catch (Exception e) {
  		jTextFieldSeparazioneMassima.setText(""+separazioneMassima);
  		return;
  	}
  	
  	separazioneMassima = parseSeparazioneMassima;
      
  }//GEN-LAST:event_jTextFieldSeparazioneMassimaFocusLost

  private void jTextFieldTempoInversioneMassimoFocusLost(java.awt.event.FocusEvent evt//GEN-FIRST:event_jTextFieldTempoInversioneMassimoFocusLost
  	) {//GEN-HEADEREND:event_jTextFieldTempoInversioneMassimoFocusLost
  	
  	// Same commit-or-revert rule as the threshold field, applied to tempoInversioneMassimo. Its
  	// value is read back through getTempoInversioneMinimo.
  	Integer parseTempoInversioneMassimo;
  	
  	try {
  		parseTempoInversioneMassimo = Integer.parseInt(jTextFieldTempoInversioneMassimo.getText());
  	}
  	catch (Exception e) {
  		jTextFieldTempoInversioneMassimo.setText(""+tempoInversioneMassimo);
  		return;
  	}
  	
  	tempoInversioneMassimo = parseTempoInversioneMassimo;
      
  }//GEN-LAST:event_jTextFieldTempoInversioneMassimoFocusLost


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JCheckBox jComboBoxPerGiornata;
  private javax.swing.JLabel jLabelOccupazioneBinario;
  private javax.swing.JLabel jLabelSeparazioneMassima;
  private javax.swing.JLabel jLabelSoglia;
  private javax.swing.JLabel jLabelTempoInversioneMassimo;
  /**
   * The handlers read these fields with getText, not getValue.
   */
  private javax.swing.JFormattedTextField jTextFieldOccupazioneBinario;
  private javax.swing.JFormattedTextField jTextFieldSeparazioneMassima;
  private javax.swing.JFormattedTextField jTextFieldSoglia;
  private javax.swing.JFormattedTextField jTextFieldTempoInversioneMassimo;
  // End of variables declaration//GEN-END:variables
  
}
