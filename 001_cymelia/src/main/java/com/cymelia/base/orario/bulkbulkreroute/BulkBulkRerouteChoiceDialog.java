/*
 * Modal dialog that offers three choices: reroute all rules, reroute only the given rules, or
 * cancel. Its texts come from the package bundle in the program language. The constructor builds
 * the components with initComponents first and only then overwrites their texts, so that order
 * must stay. Both reroute buttons end in fireRerouting, which hands the choice to the parent frame
 * before closing. Cancel only disposes the dialog.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.main.TrenoMain;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

@SuppressWarnings("serial")
public class BulkBulkRerouteChoiceDialog extends JDialog {

   private final BulkBulkRerouteFrame parent;
   /**
    * These are the rules passed in by the caller. Their count goes into one button's text, and an
    * empty list hides that button.
    */
   private final List<BulkBulkRule> selectedRulesIndices;
   private JButton jButtonRerouteAllRules;
   private JButton jButtonRerouteCancel;
   private JButton jButtonRerouteSelectedRules;
   private JLabel jLabelMessage;
   private JPanel jPanel1;

   public BulkBulkRerouteChoiceDialog(BulkBulkRerouteFrame parent, List<BulkBulkRule> selectedRulesIndices) {
      // The true argument makes the dialog modal, so input to the parent is blocked until it
      // closes.
      super(parent, true);
      this.parent = parent;
      this.selectedRulesIndices = selectedRulesIndices;
      ResourceBundle testi = null;
      // The whole program ends through System.exit(0), before any component is built, in three
      // cases: the bundle is missing, it lacks VersioneProgramma, or that entry differs from
      // TrenoMain.versioneProgramma.
      try {
         testi = java.util.ResourceBundle.getBundle("com.cymelia.base.orario.bulkbulkreroute.testi", TrenoMain.lingua);
         if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
            System.exit(0);
         }
      } catch (MissingResourceException e) {
         System.exit(0);
      }
      initComponents();
      setTitle(testi.getString("BulkBulkRerouteChoiceDialog.title"));
      jLabelMessage.setText(testi.getString("BulkBulkRerouteChoiceDialog.message"));
      jButtonRerouteAllRules.setText(testi.getString("BulkBulkRerouteChoiceDialog.rerouteAll"));
      // The count is passed as MessageFormat argument 0, so a pattern containing {0} with 3 rules
      // shows 3 in its place.
      jButtonRerouteSelectedRules.setText(MessageFormat.format(testi.getString("BulkBulkRerouteChoiceDialog.rerouteSelected"), selectedRulesIndices.size()));
      jButtonRerouteSelectedRules.setVisible(!selectedRulesIndices.isEmpty());
      jButtonRerouteCancel.setText(testi.getString("BulkBulkRerouteChoiceDialog.cancel"));
      // Centers the dialog over the parent frame.
      this.setLocationRelativeTo(parent);
   }

   /**
    * Creates the label, the three buttons and their listeners, and lays them out with GroupLayout.
    * The constructor replaces every text set here from the bundle.
    */
   private void initComponents() {

      jLabelMessage = new javax.swing.JLabel();
      jPanel1 = new javax.swing.JPanel();
      jButtonRerouteSelectedRules = new javax.swing.JButton();
      jButtonRerouteAllRules = new javax.swing.JButton();
      jButtonRerouteCancel = new javax.swing.JButton();

      // Closing with the window control disposes the dialog without calling the parent, the same
      // as cancel.
      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setResizable(false);

      jLabelMessage.setText("msg");

      jButtonRerouteSelectedRules.setText("sel");
      jButtonRerouteSelectedRules.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jButtonRerouteSelectedRulesActionPerformed(evt);
         }
      });

      jButtonRerouteAllRules.setText("all");
      jButtonRerouteAllRules.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jButtonRerouteAllRulesActionPerformed(evt);
         }
      });

      jButtonRerouteCancel.setText("canc");
      jButtonRerouteCancel.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jButtonRerouteCancelActionPerformed(evt);
         }
      });

      GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      // The buttons sit in one row in the order all, selected, cancel. The two gaps between them
      // prefer 108 and 109 pixels but can grow up to Short.MAX_VALUE, so extra width goes between
      // the buttons while the container gaps keep the outer margins.
      jPanel1Layout.setHorizontalGroup(
         jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addContainerGap()
               .addComponent(jButtonRerouteAllRules)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 108, Short.MAX_VALUE)
               .addComponent(jButtonRerouteSelectedRules)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 109, Short.MAX_VALUE)
               .addComponent(jButtonRerouteCancel)
               .addContainerGap())
      );
      jPanel1Layout.setVerticalGroup(
         jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addGap(0, 0, 0)
               .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(jButtonRerouteAllRules)
                  .addComponent(jButtonRerouteSelectedRules)
                  .addComponent(jButtonRerouteCancel))
               .addGap(0, 0, 0))
      );

      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      // The panel fills the width, and the message is centered by two equally stretchable
      // container gaps.
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
               .addComponent(jLabelMessage)
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
      // Vertically there are 21 pixels above the message, 18 between the message and the buttons,
      // and 12 below. The panel is held at its preferred height.
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
               .addGap(21, 21, 21)
               .addComponent(jLabelMessage)
               .addGap(18, 18, 18)
               .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addGap(12, 12, 12))
      );

      // Sizes the window to the preferred sizes of the components as they stand at this point.
      pack();
   }

   private void jButtonRerouteCancelActionPerformed(java.awt.event.ActionEvent evt) {
      this.dispose();
   }

   private void jButtonRerouteAllRulesActionPerformed(java.awt.event.ActionEvent evt) {
      // Null is the value that tells the all-rules choice apart from the stored list.
      fireRerouting(null);
   }

   private void jButtonRerouteSelectedRulesActionPerformed(java.awt.event.ActionEvent evt) {
      fireRerouting(selectedRulesIndices);
   }

   /**
    * The parent is notified first. Hiding the dialog then lets the modal setVisible(true) call
    * that showed it return, and dispose frees its native resources.
    */
   private void fireRerouting(List<BulkBulkRule> rules) {
      parent.fireRerouting(rules);
      this.setVisible(false);
      this.dispose();
   }
}
