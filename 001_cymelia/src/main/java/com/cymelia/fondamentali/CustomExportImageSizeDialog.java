/*
 * Modal dialog where the user types a resolution multiplier for an image export and sees the
 * resulting pixel size as they type. The base size is read once from the export dialog passed in.
 * On OK the scaled size is written back to that dialog and its affine transform is updated. The
 * multiplier text is stored in the shared TrenoMain.defaultData.salvataggi map under
 * "CustomExportImageSizeDialog", so it is restored the next time the dialog opens. Cancel and
 * closing the window also store it.
 */
package com.cymelia.fondamentali;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CustomExportImageSizeDialog extends javax.swing.JDialog
{
    /**
     * Export dialog whose origWidth and origHeight are read here and whose width and height are
     * overwritten when OK succeeds.
     */
    CustomExportDialog ced;
    ResourceBundle testi;
    /**
     * Last parsed multiplier; the document listener rewrites it on every edit, and ok() sets it
     * again before use.
     */
    double moltiplicatore = 1;
    /**
     * Captured once from origWidth and origHeight, so every OK scales from the original size and
     * never from a size chosen earlier.
     */
    final double width;
    final double height;
    
    /**
     * Creates new form CustomExportImageSizeDialog
     */
    public CustomExportImageSizeDialog(java.awt.Frame parent, boolean modal, ResourceBundle testi, CustomExportDialog ced)
    {
        super(parent, modal);
        
        this.testi = testi;
        
        // Must come before the setText calls below, because it creates every component they touch.
        initComponents();
        
        this.ced = ced;
        
        jButton1.setText(testi.getString("Generic.Annulla"));
        jButton2.setText(testi.getString("Generic.OK"));
        setTitle(testi.getString("CustomExportImageSizeDialog.titolo"));
        jLabelMoltiplicatore.setText(testi.getString("CustomExportImageSizeDialog.moltiplicatore"));
        jLabel1.setText(testi.getString("CustomExportImageSizeDialog.dimensioni"));

        jTextFieldMoltiplicatore.setText(moltiplicatore+"");
        
        // width and height are assigned after the first setText, but no listener is attached yet,
        // so nothing reads them early.
        width = ced.origWidth;
        height = ced.origHeight;
        
        // With multiplier 1 and an 800 by 600 original this shows "800x600"; the int casts drop
        // any fraction.
        jTextFieldDimensioni.setText((int)(moltiplicatore*width) + "x" + (int)(moltiplicatore*height));
        
        // Keeps the preview in step with the field: typing "1.5" over an 800 by 600 original shows
        // "1200x900", and text that does not parse, such as "abc" or an empty field, shows "#". No
        // range check is made here; rejecting values happens only in ok().
        jTextFieldMoltiplicatore.getDocument().addDocumentListener(new DocumentListener()
        {
          @Override
          public void changedUpdate(DocumentEvent e)
          {
            aggiornaDimensioni();
          }
          
          @Override
          public void removeUpdate(DocumentEvent e)
          {
            aggiornaDimensioni();
          }
          
          @Override
          public void insertUpdate(DocumentEvent e)
          {
            aggiornaDimensioni();
          }

          void aggiornaDimensioni()
          {
              try
              {
                    moltiplicatore = Double.parseDouble(jTextFieldMoltiplicatore.getText());
                    jTextFieldDimensioni.setText((int)(moltiplicatore*width) + "x" + (int)(moltiplicatore*height));
              }
              catch (NumberFormatException ex)
              {
                    jTextFieldDimensioni.setText("#");
              }
          }
        });
        
        // permette all'utente di premere Invio (evita di usare il clic del mouse)
        Action enterAction = new AbstractAction()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            ok(true);
          }
        };
        
        // permette all'utente di premere Escape (evita di usare il clic del mouse)
        Action escapeAction = new AbstractAction()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              dispose();
          }
        };
        
        // le due azioni sopra sono incluse nella finestra
        InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = this.getRootPane().getActionMap();
        // Each binding is a pair: the input map turns the key into a name and the action map turns
        // that name into an action. Both must be set for the key to work.
        if (inputMap != null && actionMap != null)
        {
          inputMap.put(KeyStroke.getKeyStroke('\n'), "enter");
          inputMap.put(KeyStroke.getKeyStroke((char)27), "escape");
          
          actionMap.put("enter", enterAction);
          actionMap.put("escape", escapeAction);
        }
        
        // Creates this dialog's entry in the shared map on first use, so salva() can later look it
        // up without a null check.
        if (TrenoMain.defaultData.salvataggi.get("CustomExportImageSizeDialog") == null)
         TrenoMain.defaultData.salvataggi.put("CustomExportImageSizeDialog", new HashMap<String,Object>());
        
        Map<String,Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CustomExportImageSizeDialog");
        
        // On first use the multiplier defaults to "1.0".
        if (!valoriSalvati.containsKey("ResolutionMultiplier"))
         valoriSalvati.put("ResolutionMultiplier", "1.0");
        
        // This runs after the document listener is attached, so loading the saved text also
        // refreshes the dimensions field and moltiplicatore.
        jTextFieldMoltiplicatore.setText(valoriSalvati.get("ResolutionMultiplier").toString());
        
        // Passes the same map that salva() later writes back with SalvataggiFrame.salva.
        SalvataggiFrame.carica(this,valoriSalvati);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jTextFieldMoltiplicatore = new javax.swing.JTextField();
        jLabelMoltiplicatore = new javax.swing.JLabel();
        jTextFieldDimensioni = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();

        // The window is disposed on close, and the windowClosing listener first sends the close
        // through the Cancel handler, which saves the multiplier text.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButton1.setText("jButton1");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("jButton2");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jTextFieldMoltiplicatore.setText("jTextField2");
        jTextFieldMoltiplicatore.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldMoltiplicatoreActionPerformed(evt);
            }
        });
        jTextFieldMoltiplicatore.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextFieldMoltiplicatoreKeyReleased(evt);
            }
        });

        jLabelMoltiplicatore.setText("jLabel2");

        // Read-only preview; only the document listener writes to it.
        jTextFieldDimensioni.setEnabled(false);

        jLabel1.setText("jLabel1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButton2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 84, Short.MAX_VALUE)
                        .addComponent(jButton1))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelMoltiplicatore, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.TRAILING))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jTextFieldDimensioni, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextFieldMoltiplicatore, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelMoltiplicatore)
                    .addComponent(jTextFieldMoltiplicatore, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldDimensioni, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jButton2))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents
    /**
     * Stores the raw field text without checking it, so text that does not parse is saved too.
     * Relies on the constructor having created the map.
     */
    private void salva()
    {
        Map<String,Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CustomExportImageSizeDialog");
        
        valoriSalvati.put("ResolutionMultiplier", jTextFieldMoltiplicatore.getText());
        
        SalvataggiFrame.salva(this, valoriSalvati);
    }
    /**
     * Cancel: saves the typed multiplier but leaves the export dialog's size unchanged.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        salva();
        
        dispose();
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * With consentiScala false the multiplier is forced to 1, which keeps the original size. Text
     * that does not parse, or a value of zero or less, shows a warning and returns while the
     * dialog stays open, with the export dialog unchanged and nothing saved.
     */
    void ok(boolean consentiScala)
    {
        try
        {
            moltiplicatore = consentiScala ? Double.parseDouble(jTextFieldMoltiplicatore.getText()) : 1;
            if (moltiplicatore <= 0)
                throw new Exception();
        }
        catch (Exception ex)
        {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CustomExportImageSizeDialog.datiErrati"), testi.getString("CustomExportImageSizeDialog.datiErratiTitolo"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // For example, an original height of 600 with multiplier 1.5 gives 900; the cast
        // truncates. Both width and height are set before the transform call, which receives the
        // original and scaled sizes.
        ced.height = (int)(height*moltiplicatore);
        ced.width = (int)(width*moltiplicatore);

        ced.impostaTrasformazioneAffine(width, height, ced.width, ced.height);
            
        // Saving comes only after a successful OK, so a rejected value is not stored through this
        // path.
        salva();
        
        dispose();
    }
    
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        ok(true);
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Enter or Escape released inside the multiplier field takes the same paths as the OK button
     * and the Escape binding.
     */
    private void jTextFieldMoltiplicatoreKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldMoltiplicatoreKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
            ok(true);
        if (evt.getKeyCode() == KeyEvent.VK_ESCAPE)
            dispose();
    }//GEN-LAST:event_jTextFieldMoltiplicatoreKeyReleased

    private void jTextFieldMoltiplicatoreActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldMoltiplicatoreActionPerformed
    }//GEN-LAST:event_jTextFieldMoltiplicatoreActionPerformed

    /**
     * Closing the window with the frame's close button behaves exactly like Cancel.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        jButton1ActionPerformed(null);
    }//GEN-LAST:event_formWindowClosing

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabelMoltiplicatore;
    private javax.swing.JTextField jTextFieldDimensioni;
    private javax.swing.JTextField jTextFieldMoltiplicatore;
    // End of variables declaration//GEN-END:variables
}
