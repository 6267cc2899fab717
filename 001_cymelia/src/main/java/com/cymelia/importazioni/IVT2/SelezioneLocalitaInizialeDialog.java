/*
 * Modal dialog that asks for a station to place relative to an already positioned second station,
 * together with a progressiva and, when the second station has no progressiva, a distance, and
 * turns them into a position. The constructor fills a combo box with station descriptions from the
 * timetable's station map, sorted case-insensitively, and the inner renderer shows stations
 * already on the line in red. Saved window settings are restored at the end of construction.
 * Pressing OK checks the inputs in a fixed order and computes posizione. OK, Annulla and closing
 * the window all end in close, which saves the settings and disposes the dialog, so callers read
 * isAnnullato before using the getters.
 */
package com.cymelia.importazioni.IVT2;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;

public class SelezioneLocalitaInizialeDialog extends javax.swing.JDialog implements AcceleratedWindow {

   /**
    * Key under which this dialog's settings live in TrenoMain.defaultData.salvataggi; caricaDati
    * and salvaDati both use it, so they read and write the same map.
    */
   private static final String nomeModulo = "ImportazioneIVT.SelezioneLocalitaInizialeDialog";

   /**
    * Matched exactly, case included, against combo items: the renderer uses it to colour entries
    * and OK uses it to reject a choice.
    */
   private Set<String> setLocalitaNonValide; // contiene le località già in linea

   /**
    * Base from which posizione is computed: it subtracts either the typed distance or the
    * difference between the two progressive values.
    */
   private int posizioneSecondaLocalita; // per il calcolo della posizione
   /**
    * When non-null, the distance field is disabled and OK derives the position from this value and
    * the typed progressiva instead.
    */
   private Integer progressivaSecondaLocalita = null; // per il calcolo della posizione

   /**
    * Stays true unless OK passes every check, so leaving the dialog any other way reports a
    * cancellation.
    */
   private boolean annullato;
   private String descrizioneLocalitaSelezionata = null;
   /**
    * Result of OK; it only has meaning when annullato is false.
    */
   private int posizione;
   private Integer progressiva = null;

   private ResourceBundle testi;
   /**
    * Smallest distance OK accepts; the constructor turns a null argument into 1.
    */
   private int distanzaMinima;

   /**
    * Creates new form SelezioneLocalitaInizialeDialog
    */
   public SelezioneLocalitaInizialeDialog(java.awt.Frame parent, boolean modal) {
      // Builds the components only: no text bundle, no station list and no saved settings are
      // loaded, and testi stays null.
      super(parent, modal);
      initComponents();

   }

   /**
    * Creates new form SelezioneLocalitaInizialeDialog
    */
   public SelezioneLocalitaInizialeDialog(
         InterfacciaOrario interfacciaOrario,
         IDatiTipoCodice tipoCodice,
         int posizioneSecondaLocalita,
         Integer progressivaSecondaLocalita,
         Integer distanzaMinima,
         Collection<String> localitaNonValide, // località già in linea
         String localitaSelezionata // se non null è l'unica selezionabile
   ) {
      // A null owner with modal set to true means setVisible blocks the caller until close
      // disposes the dialog.
      super((java.awt.Frame) null, true);
      initComponents();
      this.posizioneSecondaLocalita = posizioneSecondaLocalita;
      this.progressivaSecondaLocalita = progressivaSecondaLocalita;

      // A private copy, so later changes to the caller's collection do not alter colouring or
      // validation here.
      this.setLocalitaNonValide = new HashSet<>(localitaNonValide);

      try {
         testi = ResourceBundle.getBundle("com.cymelia.importazioni.IVT2.testi", TrenoMain.lingua);
         // The process ends if the bundle is missing or if its VersioneProgramma entry differs
         // from TrenoMain.versioneProgramma.
         if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
            System.exit(0);
         }

      } catch (MissingResourceException e) {
         System.exit(0);
      }
      annullato = true;
      // The enabled state of the distance field is how OK later chooses between its two position
      // formulas.
      placeHolderDistanza.setEnabled(progressivaSecondaLocalita == null);
      // For example, null gives 1, so a distance of 0 is refused and 1 is accepted.
      this.distanzaMinima = (distanzaMinima == null ? 1 : distanzaMinima);
      jComboBoxLocalita.setRenderer(new LocalitaCellRenderer());
      // The case-insensitive TreeSet sorts the names and also keeps only the first of any names
      // that differ only in case, such as "Roma" and "ROMA".
      TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
         ts.add(dl.getDescrizione(tipoCodice));
      }
      for (String s : ts) {
         jComboBoxLocalita.addItem(s);
      }
      // A fixed station is preselected and the combo is locked; a non-editable JComboBox ignores
      // setSelectedItem for a value that is not among its items.
      if (localitaSelezionata != null) {
         jComboBoxLocalita.setSelectedItem(localitaSelezionata);
         jComboBoxLocalita.setEnabled(false);
      }
      // Gives the getter a value before OK is pressed; OK reads the selection again.
      descrizioneLocalitaSelezionata = (String) jComboBoxLocalita.getSelectedItem();

      // Texts are set before caricaDati so that saved settings are applied to the finished form.
      caricaTesti();
      caricaDati();
   }

   private void caricaTesti() {
      setTitle(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.titolo"));

      placeHolderDistanza.setPlaceholder(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.distanzaPH"));
      placeHolderTextFieldProgressiva.setPlaceholder(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.progressivaPH"));
      jLabelLocalita.setText(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.localita"));
      jLabelDistanza.setText(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.distanza"));
      jLabelProgressiva.setText(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.progressiva"));
      jButtonOk.setText(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.ok"));
      jButtonAnnulla.setText(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.annulla"));
   }

   private void salvaDati() {
      // Relies on caricaDati having already put the map under nomeModulo.
      Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
      SalvataggiFrame.salva(this, valoriSalvati);
   }

   private void caricaDati() {
      // An empty map is stored the first time so that carica and the later salva share the same
      // map object.
      if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
         TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
      }
      Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
      SalvataggiFrame.carica(this, valoriSalvati);
   }

   @Override
   public void print() {
   }

   @Override
   public void save() {
   }

   @Override
   public void close() {
      salvaDati();
      dispose();
   }

   /**
    * A single JLabel is reused for every cell, so each call has to set both the text and the
    * colour.
    */
   private class LocalitaCellRenderer extends JLabel implements ListCellRenderer<String> {

      private final Color realForeground;

      public LocalitaCellRenderer() {
         setOpaque(true);
         // Records the default foreground at construction so entries that are not red can get it
         // back after a red one has been drawn.
         realForeground = getForeground();
      }

      @Override
      public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
         setText(value);
         // Red marks stations already on the line; they can still be selected, but OK refuses
         // them.
         if (setLocalitaNonValide.contains(value)) {
            setForeground(Color.RED);
         } else {
            setForeground(realForeground);
         }
         return this;
      }
   }

   /**
    * @return the descrizioneLocalitaSelezionata
    */
   protected String getDescrizioneLocalitaSelezionata() {
      return descrizioneLocalitaSelezionata;
   }

   /**
    * @return the posizione
    */
   protected int getPosizione() {
      return posizione;
   }

   /**
    * @return the progressiva
    */
   protected Integer getProgressiva() {
      return progressiva;
   }

   /**
    * @return the annullato
    */
   protected boolean isAnnullato() {
      return annullato;
   }

   /**
    * This method is called from within the constructor to initialize the form.
    * WARNING: Do NOT modify this code. The content of this method is always
    * regenerated by the Form Editor.
    */
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      buttonGroup1 = new javax.swing.ButtonGroup();
      jLabel1 = new javax.swing.JLabel();
      jButtonOk = new javax.swing.JButton();
      jButtonAnnulla = new javax.swing.JButton();
      jComboBoxLocalita = new javax.swing.JComboBox<>();
      jLabelLocalita = new javax.swing.JLabel();
      placeHolderDistanza = new com.cymelia.fondamentali.PlaceHolderTextField();
      placeHolderTextFieldProgressiva = new com.cymelia.fondamentali.PlaceHolderTextField();
      jLabelProgressiva = new javax.swing.JLabel();
      jLabelDistanza = new javax.swing.JLabel();

      jLabel1.setText("jLabel1");

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      addWindowListener(new java.awt.event.WindowAdapter() {
         public void windowClosing(java.awt.event.WindowEvent evt) {
            formWindowClosing(evt);
         }
      });

      jButtonOk.setText("jButton1");
      jButtonOk.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jButtonOkActionPerformed(evt);
         }
      });

      jButtonAnnulla.setText("jButton2");
      jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jButtonAnnullaActionPerformed(evt);
         }
      });

      jLabelLocalita.setText("jLabel1");

      jLabelProgressiva.setText("jLabel2");

      jLabelDistanza.setText("jLabel3");

      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addGroup(layout.createSequentialGroup()
                  .addComponent(jButtonOk)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(jButtonAnnulla))
               .addGroup(layout.createSequentialGroup()
                  .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                     .addComponent(placeHolderTextFieldProgressiva, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(placeHolderDistanza, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(jComboBoxLocalita, javax.swing.GroupLayout.Alignment.LEADING, 0, 130, Short.MAX_VALUE))
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(jLabelLocalita)
                     .addComponent(jLabelProgressiva)
                     .addComponent(jLabelDistanza))
                  .addGap(0, 0, Short.MAX_VALUE)))
            .addContainerGap())
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(jComboBoxLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(jLabelLocalita))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(placeHolderTextFieldProgressiva, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(jLabelProgressiva))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(placeHolderDistanza, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(jLabelDistanza))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(jButtonOk)
               .addComponent(jButtonAnnulla))
            .addContainerGap())
      );

      pack();
   }// </editor-fold>//GEN-END:initComponents

   /**
    * The checks run in this order: a station is chosen, it is not already on the line, the
    * progressiva is an integer, and then the distance if needed. Each failure shows a warning and
    * returns, leaving the dialog open and annullato true.
    */
   private void jButtonOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOkActionPerformed

      // controllo e raccolta dei dati inseriti
      descrizioneLocalitaSelezionata = (String) jComboBoxLocalita.getSelectedItem();
      if (descrizioneLocalitaSelezionata == null) {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.localitaNonSelezionata"),
               testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.localitaNonSelezionataTitolo"),
               JOptionPane.WARNING_MESSAGE);
         return;
      }
      if (setLocalitaNonValide.contains(descrizioneLocalitaSelezionata)) {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.localitaGiaInLinea"),
               testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.localitaGiaInLineaTitolo"),
               JOptionPane.WARNING_MESSAGE);
         return;
      }
      try {
         // The text is trimmed and then parsed; empty text or text such as "12.5" throws and ends
         // up in the warning below. The field is assigned before the distance checks run.
         progressiva = Integer.parseInt(placeHolderTextFieldProgressiva.getText().trim());
      } catch (Exception ex) {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.progressivaNonValida"),
               testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.progressivaNonValidaTitolo"),
               JOptionPane.WARNING_MESSAGE);
         return;
      }

      // Enabled only when the constructor got a null progressivaSecondaLocalita.
      if (placeHolderDistanza.isEnabled()) {
         try {
            int distanza = Integer.parseInt(placeHolderDistanza.getText().trim());

            // The warning text is formatted with the minimum, for example distanzaMinima 1 with an
            // input of 0.
            if (distanza < distanzaMinima) {
               TrenoOptionPane.showMessageDialog(this,
                     MessageFormat.format(testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.distanzaNonValida"), distanzaMinima),
                     testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.distanzaNonValidaTitolo"),
                     JOptionPane.WARNING_MESSAGE);
               return;
            }
            // For example, with the second station at position 10 and a distance of 3, posizione
            // becomes 7.
            posizione = posizioneSecondaLocalita - distanza;

         } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.distanzaNonValida"),
                  testi.getString("ImportazioneIVT.SelezioneLocalitaIniziale.distanzaNonValidaTitolo"),
                  JOptionPane.WARNING_MESSAGE);
            return;
         }
      } else {
         // v. sopra la progressiva è stata già salvata
         posizione = posizioneSecondaLocalita - Math.abs(progressivaSecondaLocalita - progressiva);
      }
      // I dati inseriti sono validi
      annullato = false;
      close();
   }//GEN-LAST:event_jButtonOkActionPerformed

   private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
      // Cancelling leaves annullato true, but close still saves the window settings.
      close();
   }//GEN-LAST:event_jButtonAnnullaActionPerformed

   private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
      // The window's close button takes the same path as Annulla.
      close();
   }//GEN-LAST:event_formWindowClosing

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.ButtonGroup buttonGroup1;
   private javax.swing.JButton jButtonAnnulla;
   private javax.swing.JButton jButtonOk;
   private javax.swing.JComboBox<String> jComboBoxLocalita;
   private javax.swing.JLabel jLabel1;
   private javax.swing.JLabel jLabelDistanza;
   private javax.swing.JLabel jLabelLocalita;
   private javax.swing.JLabel jLabelProgressiva;
   private com.cymelia.fondamentali.PlaceHolderTextField placeHolderDistanza;
   private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextFieldProgressiva;
   // End of variables declaration//GEN-END:variables
}
