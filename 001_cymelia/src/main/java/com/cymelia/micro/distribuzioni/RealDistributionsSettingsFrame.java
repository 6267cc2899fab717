/*
 * A modal-style Swing window that collects the parameters for real distributions: a start and end
 * date, head and tail cut integers, seven weekday flags, two delay thresholds and one flag. The
 * constructor builds the widgets and loads localized texts, exiting the JVM if the bundle or its
 * version does not match. It then seeds the date pickers from the "Distribuzioni" saved values and
 * restores widget state from the "StochasticSimRealDistributionsSettings" map. Proceed parses the
 * fields, hands them to the parent's setRealDistributionParameters and closes. Cancel only closes.
 * Closing the window stores widget state back into the shared saved map first. Every exit path
 * goes through close, which re-enables the parent.
 */
package com.cymelia.micro.distribuzioni;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.MiscUtils;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;

import java.awt.GridLayout;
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
   // <editor-fold defaultstate="collapsed" desc="Variables declaration">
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
   private JLabel jLabelHeadCut;
   private JLabel jLabelParamAGiornata;
   private JLabel jLabelParamDaGiornata;
   private JLabel jLabelSelectedDays;
   private JLabel jLabelSogliaRitardoBottom;
   private JLabel jLabelSogliaRitardoTop;
   private JLabel jLabelTailCut;
   private JPanel jPanel1;
   private JPanel jPanelSettings;
   private JTextField jTextFieldSogliaRitardoBottom;
   private JTextField jTextFieldSogliaRitardoTop;
   private JTextField jTextFieldTaglioCode;
   private JTextField jTextFieldTaglioTeste;
   // End of variables declaration//GEN-END:variables

   private Distribuzioni parent;
   /**
    * Holds the "Distribuzioni" entry of the shared saved data and is used only to seed the two
    * date pickers. The constructor later declares a local with the same name for the other saved
    * map, so that map is never stored here.
    */
   private Map<String, Object> valoriSalvati;
   /**
    * Localized texts for the labels, checkboxes, buttons and title. These are loaded in the
    * constructor before any of those setText calls run.
    */
   private ResourceBundle testi;
   /**
    * End-date picker, labelled with Distribuzioni.dataFine, seeded from "CircolatoA", and sent to
    * the parent as the second date.
    */
   private DatePicker datePickerDataDistrRealeA;
   /**
    * Start-date picker, labelled with Distribuzioni.dataInizio, seeded from "CircolatoDa", and
    * sent to the parent as the first date.
    */
   private DatePicker datePickerDataDistrRealeDa;

   public RealDistributionsSettingsFrame(Distribuzioni parent, TrenoBase tb) {
      this.parent = parent;
      // This must run first, because every statement below dereferences widget fields that only
      // initComponents creates.
      initComponents();
      valoriSalvati = TrenoMain.defaultData.salvataggi.get("Distribuzioni");
      //<editor-fold defaultstate="collapsed" desc="Eventuale controllo versione">
      try {
         // The bundle is chosen by TrenoMain.lingua. If the bundle or its "VersioneProgramma" key
         // is missing, getBundle or getString throws MissingResourceException and the process
         // exits. If the version text differs from TrenoMain.versioneProgramma, it also exits with
         // status 0.
         testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi", TrenoMain.lingua);
         if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
            System.exit(0);
      } catch (MissingResourceException exe) {
         System.exit(0);
      }
      //</editor-fold>
      jLabelParamDaGiornata.setText(testi.getString("Distribuzioni.dataInizio"));
      jLabelParamAGiornata.setText(testi.getString("Distribuzioni.dataFine"));
      jCheckBoxMonday.setText(testi.getString("Distribuzioni.lunedi"));
      jCheckBoxTuesday.setText(testi.getString("Distribuzioni.martedi"));
      jCheckBoxWednesday.setText(testi.getString("Distribuzioni.mercoledi"));
      jCheckBoxThursday.setText(testi.getString("Distribuzioni.giovedi"));
      jCheckBoxFriday.setText(testi.getString("Distribuzioni.venerdi"));
      jCheckBoxSaturday.setText(testi.getString("Distribuzioni.sabato"));
      jCheckBoxSunday.setText(testi.getString("Distribuzioni.domenica"));
      jLabelHeadCut.setText(testi.getString("Distribuzioni.taglioTeste"));
      jLabelTailCut.setText(testi.getString("Distribuzioni.taglioCode"));
      jLabelSelectedDays.setText(testi.getString("Distribuzioni.giorniSelezionati"));
      jLabelSogliaRitardoBottom.setText(testi.getString("Distribuzioni.sogliaRitardoPerStimaMin"));
      jLabelSogliaRitardoTop.setText(testi.getString("Distribuzioni.sogliaRitardoPerStimaMax"));
      jCheckBoxTaglioCode.setText(testi.getString("Distribuzioni.taglioCodeTDSMinimo"));
      jButtonSave.setText(testi.getString("ManagerDistribuzioni.Procedi"));
      jButtonCancel.setText(testi.getString("ManagerDistribuzioni.annulla"));

      // Pickers are seeded from the "Distribuzioni" values under keys "CircolatoA" (end) and
      // "CircolatoDa" (start).
      MiscUtils.initializeDatePicker(tb, datePickerDataDistrRealeA, valoriSalvati, "CircolatoA");
      MiscUtils.initializeDatePicker(tb, datePickerDataDistrRealeDa, valoriSalvati, "CircolatoDa");

      setTitle(testi.getString("Distribuzioni.parametriReali"));
      // This key is created and filled only by formWindowClosing, so it can be absent before this
      // window has ever been closed by the user. carica runs last, so any widget state it restores
      // is applied after everything set above.
      Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("StochasticSimRealDistributionsSettings");
      SalvataggiFrame.carica(this, valoriSalvati);
   }

   /**
    * Pre-fills the widgets from caller values. A null argument leaves its widget unchanged, so
    * callers can pass only what they know. Date-setting exceptions are swallowed and keep the
    * previous date. Weekdays must hold exactly seven non-null values, Monday first. Any other size
    * leaves all weekday boxes as they were, and a null element would fail when unboxed for
    * setSelected.
    */
   void setParameters(Date startDate, Date endDate, Integer headCut, Integer tailCut, List<Boolean> weekdays,
         Integer delayThrTop, Integer delayThrBottom, Boolean cutStopsMinTime) {
       if (startDate != null)
           try {
               datePickerDataDistrRealeDa.setDate(startDate);
           } catch (Exception e) {
           }//provo a impostare il DatePicker
       if (endDate != null)
           try {
               datePickerDataDistrRealeA.setDate(endDate);
           } catch (Exception e) {
           }//provo a impostare il DatePicker
      // Written as plain decimal text, e.g. 15 becomes "15". sendParametersToParent can parse that
      // back with Integer.parseInt.
      if (headCut != null) jTextFieldTaglioTeste.setText("" + headCut);
      if (tailCut != null) jTextFieldTaglioCode.setText("" + tailCut);
      if (delayThrTop != null) jTextFieldSogliaRitardoTop.setText("" + delayThrTop);
      if (delayThrBottom != null) jTextFieldSogliaRitardoBottom.setText("" + delayThrBottom);
      if (cutStopsMinTime != null) jCheckBoxTaglioCode.setSelected(cutStopsMinTime);
      // sette valori, da lunedi a domenica
      if (weekdays == null) return;
      if (weekdays.size() != 7) return;
      jCheckBoxMonday.setSelected(weekdays.get(0));
      jCheckBoxTuesday.setSelected(weekdays.get(1));
      jCheckBoxWednesday.setSelected(weekdays.get(2));
      jCheckBoxThursday.setSelected(weekdays.get(3));
      jCheckBoxFriday.setSelected(weekdays.get(4));
      jCheckBoxSaturday.setSelected(weekdays.get(5));
      jCheckBoxSunday.setSelected(weekdays.get(6));
   }

	/**
	 * Creates every widget, wires the close and button handlers, and lays out the panel. The
	 * English texts set here are placeholders that the constructor overwrites from the bundle.
	 */
	@SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {
      jPanelSettings = new JPanel();
      jLabelParamDaGiornata = new JLabel();
      jLabelParamAGiornata = new JLabel();
      datePickerDataDistrRealeDa = new DatePicker();
      datePickerDataDistrRealeA = new DatePicker();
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
      jPanel1 = new JPanel();
      jLabelHeadCut = new JLabel();
      jTextFieldTaglioTeste = new JTextField();
      jLabelTailCut = new JLabel();
      jTextFieldTaglioCode = new JTextField();

      // Automatic hiding is disabled. formWindowClosing saves state and calls close itself, so the
      // parent is re-enabled on this path too.
      setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
      setResizable(false);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent evt) {
            formWindowClosing(evt);
         }
      });

      jLabelParamDaGiornata.setText("from");

      jLabelParamAGiornata.setText("to");

      jLabelSelectedDays.setText("selected days");

      jCheckBoxMonday.setText("monday");

      jCheckBoxTuesday.setText("tuesday");

      jCheckBoxWednesday.setText("wednesday");
      jCheckBoxWednesday.setToolTipText("");

      jCheckBoxThursday.setText("thursday");

      jCheckBoxFriday.setText("friday");

      jCheckBoxSaturday.setText("saturday");

      jCheckBoxSunday.setText("sunday");

      jLabelSogliaRitardoBottom.setText("jLabelSogliaRitardoBottom");

      jLabelSogliaRitardoTop.setText("jLabelSogliaRitardoTop");

      jCheckBoxTaglioCode.setText("cut stops at min time");

      jButtonSave.setText("proceed");
      jButtonSave.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jButtonSaveActionPerformed(evt);
         }
      });

      jButtonCancel.setText("cancel");
      jButtonCancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jButtonCancelActionPerformed(evt);
         }
      });

      // Two rows of two cells with 5-pixel gaps, filled in add order. The first row holds the
      // head-cut label and field, the second the tail-cut label and field.
      jPanel1.setLayout(new GridLayout(2, 2, 5, 5));

      jLabelHeadCut.setText("head cut");
      jPanel1.add(jLabelHeadCut);
      jPanel1.add(jTextFieldTaglioTeste);

      jLabelTailCut.setText("t cut");
      jPanel1.add(jLabelTailCut);
      jPanel1.add(jTextFieldTaglioCode);

      // Vertically the panel stacks, in order: from date, to date, the cut grid, the weekday
      // label, Monday through Sunday, bottom threshold, top threshold, the flag checkbox, and the
      // Save/Cancel row. Dates and thresholds pair a label with its widget on one row.
      GroupLayout jPanelSettingsLayout = new GroupLayout(jPanelSettings);
      jPanelSettings.setLayout(jPanelSettingsLayout);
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
                        .addComponent(jLabelParamAGiornata))
                     .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                     .addGroup(jPanelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(datePickerDataDistrRealeA, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                        .addComponent(datePickerDataDistrRealeDa, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))))
                  .addContainerGap(30, Short.MAX_VALUE))
               .addGroup(GroupLayout.Alignment.TRAILING, jPanelSettingsLayout.createSequentialGroup()
                  .addGap(0, 0, Short.MAX_VALUE)
                  .addComponent(jButtonSave)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                  .addComponent(jButtonCancel)
                  .addContainerGap(-1, Short.MAX_VALUE))
               .addGroup(jPanelSettingsLayout.createSequentialGroup()
                  .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                  .addGap(0, 0, Short.MAX_VALUE)))));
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
            .addGap(18, 18, 18)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
               .addComponent(jButtonCancel))
            .addGap(0, 0, 0))
      );

      // The settings panel keeps its preferred width, with stretchable gaps on both sides.
      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap(-1, Short.MAX_VALUE)
            .addComponent(jPanelSettings, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
            .addContainerGap(-1, Short.MAX_VALUE))
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addGap(9, 9, 9)
            .addComponent(jPanelSettings, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap())
      );

      // Sizes the window to the layout's preferred size; with setResizable(false) that size stays
      // fixed.
      pack();
   }// </editor-fold>//GEN-END:initComponents

   /**
    * Runs only on a user close request, not on dispose. Because of that, Proceed and Cancel never
    * save widget state, and this path never sends parameters to the parent. The map is created
    * when absent so salva always receives one, and the constructor reads the same key on the next
    * opening.
    */
   private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
      if (!TrenoMain.defaultData.salvataggi.containsKey("StochasticSimRealDistributionsSettings"))
         TrenoMain.defaultData.salvataggi.put("StochasticSimRealDistributionsSettings", new HashMap<String, Object>());
      Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("StochasticSimRealDistributionsSettings");
      SalvataggiFrame.salva(this, valoriSalvati);
      close();
   }//GEN-LAST:event_formWindowClosing

   private void jButtonSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSaveActionPerformed
      // Parameters are sent before close disposes the window, while the widgets still hold the
      // user's input.
      sendParametersToParent();
      close();
   }//GEN-LAST:event_jButtonSaveActionPerformed

   private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
      // Discards the input: nothing is sent to the parent and no widget state is saved.
      close();
   }//GEN-LAST:event_jButtonCancelActionPerformed

   /**
    * Each numeric field is parsed on its own, and any parse failure yields null for that value
    * instead of aborting. For example, "" or "3.5" gives null, and so does " 5", because parseInt
    * does not trim. The weekday list always has seven entries in the same Monday-first order that
    * setParameters expects, so values round-trip between the two.
    */
   private void sendParametersToParent() {
      Integer headCut = null;
      try {
         headCut = Integer.parseInt(jTextFieldTaglioTeste.getText());
      } catch (Exception e) {
      }
      Integer tailCut = null;
      try {
         tailCut = Integer.parseInt(jTextFieldTaglioCode.getText());
      } catch (Exception e) {
      }
      Integer delayThrTop = null;
      try {
         delayThrTop = Integer.parseInt(jTextFieldSogliaRitardoTop.getText());
      } catch (Exception e) {
      }
      Integer delayThrBottom = null;
      try {
         delayThrBottom = Integer.parseInt(jTextFieldSogliaRitardoBottom.getText());
      } catch (Exception e) {
      }
      List<Boolean> weekdays = new LinkedList<Boolean>();
      weekdays.add(jCheckBoxMonday.isSelected());
      weekdays.add(jCheckBoxTuesday.isSelected());
      weekdays.add(jCheckBoxWednesday.isSelected());
      weekdays.add(jCheckBoxThursday.isSelected());
      weekdays.add(jCheckBoxFriday.isSelected());
      weekdays.add(jCheckBoxSaturday.isSelected());
      weekdays.add(jCheckBoxSunday.isSelected());
      // Argument order here is start date (Da) then end date (A), then top threshold before
      // bottom, matching the parent method's parameter order.
      parent.setRealDistributionParameters(datePickerDataDistrRealeDa.getDate(), datePickerDataDistrRealeA.getDate(),
              headCut, tailCut, weekdays, delayThrTop, delayThrBottom, jCheckBoxTaglioCode.isSelected());
   }

   @Override
   public void print() {
   }

   @Override
   public void save() {
   }

   @Override
   public void close() {
      // Re-enabling the parent comes before dispose. Save, Cancel and a user close all end here.
      parent.setEnabled(true);
      dispose();
   }
}
