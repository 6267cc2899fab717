package com.cymelia.micro;

import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.main.TrenoMain;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

/**
 * Box di dialogo per la selezione delle opzioni di salvataggio in PNG.
 */
public class JDialogCalcolatoreMicroPNG extends JDialog {

    /**
     * Bundle dei messaggi nella lingua predefinita
     */
    ResourceBundle testi;

    /**
     * Variabili ausiliarie per il salvataggio del nome dei file selezionati.
     */
    protected String f1 = null, f2 = null;

    /**
     * Larghezza e altezza dei due grafici da salvare.
     */
    private int w1 = 800, w2 = 800, h1 = 600, h2 = 600;

    /**
     * Componente, bottone generico
     */
    private JButton jButton1;

    /**
     * Componente, bottone generico
     */
    private JButton jButton2;

    /**
     * Componente, bottone generico
     */
    private JButton jButtonAnnulla;

    /**
     * Componente, bottone generico
     */
    private JButton jButtonOK;

    /**
     * Componente, testo con l'altezza
     */
    private JLabel jLabelHeight;

    /**
     * Componente, testo con la larghezza
     */
    private JLabel jLabelWidth;

    /**
     * Componente, testo con l'altezza (primo grafico)
     */
    private JTextField jTextFieldHeight1;

    /**
     * Componente, testo con l'altezza (secondo grafico)
     */
    private JTextField jTextFieldHeight2;

    /**
     * Componente, testo con la larghezza (primo grafico)
     */
    private JTextField jTextFieldWidth1;

    /**
     * Componente, testo con la larghezza (secondo grafico)
     */
    private JTextField jTextFieldWidth2;

    /**
     * Componente, nome di file
     */
    private PlaceHolderTextField placeHolderTextField1;

    /**
     * Componente, nome di file
     */
    private PlaceHolderTextField placeHolderTextField2;

    /**
     * Creates new JDialog to choose the file name
     * @param parent parent Frame
     * @param modal is the Dialog modal?
     */
    public JDialogCalcolatoreMicroPNG(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        try {
            // A missing bundle, or a bundle whose VersioneProgramma differs from the running
            // program's, ends the whole application rather than just this dialog.
            testi = ResourceBundle.getBundle("com.cymelia.micro.testi", TrenoMain.lingua); //$NON-NLS-1$
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) { //$NON-NLS-1$
                System.exit(0);
            }
        } catch (java.util.MissingResourceException e) {
            System.exit(0);
        }
        // The shared map for this dialog is created on first use and registered in defaultData.
        // Later reads, in buttonActionPerformed and formWindowClosing, fetch it again by the same
        // key and rely on it already being there.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("JDialogCalcolatoreMicroPNG"); //$NON-NLS-1$
        if (valoriSalvati == null) {
            valoriSalvati = new HashMap<String, Object>();
            TrenoMain.defaultData.salvataggi.put("JDialogCalcolatoreMicroPNG", valoriSalvati); //$NON-NLS-1$
        }
        // Saved state is applied before the texts are set, so the localized labels and title set
        // below always take precedence over anything carica may set.
        com.cymelia.fondamentali.SalvataggiFrame.carica(this, valoriSalvati);
        jButton1.setText(testi.getString("Generic.sfoglia")); //$NON-NLS-1$
        jButton2.setText(testi.getString("Generic.sfoglia")); //$NON-NLS-1$
        placeHolderTextField1.setPlaceholder(testi.getString("CalcolatoreTempoPercorrenza.grafico1")); //$NON-NLS-1$
        placeHolderTextField2.setPlaceholder(testi.getString("CalcolatoreTempoPercorrenza.grafico2")); //$NON-NLS-1$
        jLabelWidth.setText(testi.getString("CalcolatoreTempoPercorrenza.width")); //$NON-NLS-1$
        jLabelHeight.setText(testi.getString("CalcolatoreTempoPercorrenza.height")); //$NON-NLS-1$

        jButtonOK.setText(testi.getString("Generic.salva")); //$NON-NLS-1$
        jButtonAnnulla.setText(testi.getString("Generic.Annulla")); //$NON-NLS-1$
        setTitle(testi.getString("CalcolatoreTempoPercorrenza.salvaPng")); //$NON-NLS-1$
        if (valoriSalvati.containsKey("width1")) { //$NON-NLS-1$
            jTextFieldWidth1.setText((String) valoriSalvati.get("width1")); //$NON-NLS-1$
            // The restored text is run through the same parser used on focus loss, so w1 follows
            // the saved value. If the saved text is not a number, the field falls back to the
            // current w1, initially 800.
            jTextFieldWidth1FocusLost(null);
        }
        if (valoriSalvati.containsKey("width2")) { //$NON-NLS-1$
            jTextFieldWidth2.setText((String) valoriSalvati.get("width2")); //$NON-NLS-1$
            jTextFieldWidth2FocusLost(null);
        }
        if (valoriSalvati.containsKey("height1")) { //$NON-NLS-1$
            jTextFieldHeight1.setText((String) valoriSalvati.get("height1")); //$NON-NLS-1$
            jTextFieldHeight1FocusLost(null);
        }
        if (valoriSalvati.containsKey("height2")) { //$NON-NLS-1$
            jTextFieldHeight2.setText((String) valoriSalvati.get("height2")); //$NON-NLS-1$
            jTextFieldHeight2FocusLost(null);
        }
    }

    private void initComponents() {

        jButton1 = new JButton();
        jButton2 = new JButton();
        placeHolderTextField1 = new PlaceHolderTextField();
        placeHolderTextField2 = new PlaceHolderTextField();
        jTextFieldWidth1 = new JTextField();
        jTextFieldWidth2 = new JTextField();
        jTextFieldHeight1 = new JTextField();
        jTextFieldHeight2 = new JTextField();
        jLabelWidth = new JLabel();
        jLabelHeight = new JLabel();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();

        // DISPOSE_ON_CLOSE together with the listener means that pressing x first stores the
        // values in formWindowClosing, which calls dispose itself. The default operation then acts
        // on a window that is already disposed.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // These placeholder texts are replaced in the constructor with localized strings once the
        // bundle has loaded.
        jButton1.setText("jButton1");
        jButton1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("jButton2");
        jButton2.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jTextFieldWidth1.setHorizontalAlignment(SwingConstants.CENTER);
        // The initial texts match the field defaults of 800 by 600, so a field that is never
        // edited and has no saved value parses to the same number.
        jTextFieldWidth1.setText("800");
        jTextFieldWidth1.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent evt) {
                jTextFieldWidth1FocusLost(evt);
            }
        });

        jTextFieldWidth2.setHorizontalAlignment(SwingConstants.CENTER);
        jTextFieldWidth2.setText("800");
        jTextFieldWidth2.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent evt) {
                jTextFieldWidth2FocusLost(evt);
            }
        });

        jTextFieldHeight1.setHorizontalAlignment(SwingConstants.CENTER);
        jTextFieldHeight1.setText("600");
        jTextFieldHeight1.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent evt) {
                jTextFieldHeight1FocusLost(evt);
            }
        });

        jTextFieldHeight2.setHorizontalAlignment(SwingConstants.CENTER);
        jTextFieldHeight2.setText("600");
        jTextFieldHeight2.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent evt) {
                jTextFieldHeight2FocusLost(evt);
            }
        });

        jLabelWidth.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelWidth.setText("larghezza");

        jLabelHeight.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelHeight.setText("altezza");

        jButtonOK.setText("jButton5");
        jButtonOK.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton6");
        jButtonAnnulla.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Both name fields share one column, and the dimension fields are fixed at 50 pixels wide.
        // The labels sit above the first row's width and height fields, so they also serve the
        // second row.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(placeHolderTextField1, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                                                        .addComponent(placeHolderTextField2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jButton2)
                                                        .addComponent(jButton1, GroupLayout.Alignment.TRAILING))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jTextFieldWidth2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jTextFieldHeight2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                                        .addComponent(jLabelWidth, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                                                        .addComponent(jTextFieldWidth1, GroupLayout.Alignment.LEADING))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(jTextFieldHeight1, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(jLabelHeight, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonOK)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jButtonAnnulla)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelWidth)
                                        .addComponent(jLabelHeight))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(placeHolderTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButton1)
                                        .addComponent(jTextFieldWidth1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jTextFieldHeight1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(placeHolderTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButton2)
                                        .addComponent(jTextFieldWidth2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jTextFieldHeight2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonOK)
                                        .addComponent(jButtonAnnulla))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Associa allo JButton la funzione di scelta del file in output. <br>
     * Se e' premuto l'annulla non cambia nulla, altrimenti cambia l'indirizzo
     * del testo
     * 
     * @param placeHolderTextField campo di testo in cui scrivere il file scelto
     */
    private void buttonActionPerformed(PlaceHolderTextField placeHolderTextField) {//GEN-FIRST:event_buttonActionPerformed

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("JDialogCalcolatoreMicroPNG"); //$NON-NLS-1$
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setApproveButtonText(testi.getString("Generic.OK")); //$NON-NLS-1$
        FileFilter filter = new SimpleFilter("png"); //$NON-NLS-1$
        jfc.setFileFilter(filter);
        // The last directory chosen in any earlier browse, for either graph, is reused as the
        // starting folder. It is absent on first use.
        if (valoriSalvati.get("Directory") != null) { //$NON-NLS-1$
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory")); //$NON-NLS-1$
        }
        // The open dialog is used so that an existing file can be picked. The approve text is
        // replaced with a localized OK, and on cancel the field keeps its previous text.
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            placeHolderTextField.setText(jfc.getSelectedFile().getPath());
            // Only the parent directory is remembered, and it is stored as a File object, matching
            // the cast when it is read back.
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile()); //$NON-NLS-1$
            // The ".png" suffix is added right away, so the field shows the name that will
            // actually be used. The OK handler applies the same rule again, because the user can
            // also type the name by hand.
            if (placeHolderTextField.getText() != null && !placeHolderTextField.getText().toLowerCase().endsWith(".png")) { //$NON-NLS-1$
                placeHolderTextField.setText(placeHolderTextField.getText() + ".png"); //$NON-NLS-1$
            }

        }
    }//GEN-LAST:event_buttonActionPerformed

    /**
     * sfoglia per il primo grafico
     * @param evt l'evento che ha azionato l'azione
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        buttonActionPerformed(placeHolderTextField1);
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * sfoglia per il secondo grafico
     * @param evt l'evento che ha azionato l'azione
     */
    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        buttonActionPerformed(placeHolderTextField2);
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Cliccare OK vuol dire che si salva. Si memorizzano le stringhe e si esce
     * 
     * @param evt l'evento che ha azionato l'azione
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // An empty or blank field becomes null, meaning that graph is not to be saved. The getters
        // rely on this and return null for it, even though w1, h1, w2 and h2 always hold a number.
        f1 = placeHolderTextField1.getText().trim();
        f2 = placeHolderTextField2.getText().trim();
        if (f1.isEmpty()) {
            f1 = null;
        }
        if (f2.isEmpty()) {
            f2 = null;
        }
        // The extension check ignores case, so "grafico.PNG" is kept as is. "grafico" becomes
        // "grafico.png", and "grafico.png.txt" becomes "grafico.png.txt.png".
        if (f1 != null && !f1.toLowerCase().endsWith(".png")) { //$NON-NLS-1$
            f1 = f1 + ".png"; //$NON-NLS-1$
        }
        if (f2 != null && !f2.toLowerCase().endsWith(".png")) { //$NON-NLS-1$
            f2 = f2 + ".png"; //$NON-NLS-1$
        }
        // Cancel and OK share the same closing path, so sizes and window placement are saved
        // either way. Only f1 and f2 tell a confirmed save from a cancel: they stay null unless OK
        // was pressed.
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonOKActionPerformed

    /**
     * Cliccare il pulsante annulla vuol dire uscire senza salvare
     * @param evt l'evento che ha azionato l'azione
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Uscendo con la x o affini si chiude la finestra di dialogo
     * @param evt l'evento che ha azionato l'azione
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing

        // The fields are re-parsed here because closing through OK, Annulla or the window's x may
        // happen while a dimension field still has focus, before its focus-lost handler has run.
        // Without these calls the values stored below, and the sizes returned by getGraph1Size and
        // getGraph2Size, could lag behind the text the user sees.
        jTextFieldHeight1FocusLost(null);
        jTextFieldHeight2FocusLost(null);
        jTextFieldWidth1FocusLost(null);
        jTextFieldWidth2FocusLost(null);

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("JDialogCalcolatoreMicroPNG"); //$NON-NLS-1$
        com.cymelia.fondamentali.SalvataggiFrame.salva(this, valoriSalvati);

        // Dimensions are stored as strings because the constructor reads them back with a cast to
        // String and feeds them through the same focus-lost parsers. Storing an Integer here would
        // make that cast throw on the next opening.
        valoriSalvati.put("height1", "" + h1); //$NON-NLS-1$ //$NON-NLS-2$
        valoriSalvati.put("height2", "" + h2); //$NON-NLS-1$ //$NON-NLS-2$
        valoriSalvati.put("width1", "" + w1); //$NON-NLS-1$ //$NON-NLS-2$
        valoriSalvati.put("width2", "" + w2); //$NON-NLS-1$ //$NON-NLS-2$

        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Legge la larghezza del primo grafico; se non e' un numero ripristina il valore precedente
     * @param evt l'evento che ha azionato l'azione
     */
    private void jTextFieldWidth1FocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextFieldWidth1FocusLost
        try {
            // Any text that parses as an int is accepted, including zero, negatives and
            // surrounding spaces. Empty or non-numeric text, or a value beyond the int range,
            // restores the last accepted number. For example, "abc" with w1 at 800 puts "800" back
            // in the field.
            w1 = Integer.parseInt(jTextFieldWidth1.getText());
        } catch (NumberFormatException nfe) {
            jTextFieldWidth1.setText("" + w1); //$NON-NLS-1$
        }
    }//GEN-LAST:event_jTextFieldWidth1FocusLost

    /**
     * Legge la larghezza del secondo grafico; se non e' un numero ripristina il valore precedente
     * @param evt l'evento che ha azionato l'azione
     */
    private void jTextFieldWidth2FocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextFieldWidth2FocusLost
        try {
            w2 = Integer.parseInt(jTextFieldWidth2.getText());
        } catch (NumberFormatException nfe) {
            jTextFieldWidth2.setText("" + w2); //$NON-NLS-1$
        }
    }//GEN-LAST:event_jTextFieldWidth2FocusLost

    /**
     * Legge l'altezza del primo grafico; se non e' un numero ripristina il valore precedente
     * @param evt l'evento che ha azionato l'azione
     */
    private void jTextFieldHeight1FocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextFieldHeight1FocusLost
        try {
            h1 = Integer.parseInt(jTextFieldHeight1.getText());
        } catch (NumberFormatException nfe) {
            jTextFieldHeight1.setText("" + h1); //$NON-NLS-1$
        }
    }//GEN-LAST:event_jTextFieldHeight1FocusLost

    /**
     * Legge l'altezza del secondo grafico; se non e' un numero ripristina il valore precedente
     * @param evt l'evento che ha azionato l'azione
     */
    private void jTextFieldHeight2FocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextFieldHeight2FocusLost
        try {
            h2 = Integer.parseInt(jTextFieldHeight2.getText());
        } catch (NumberFormatException nfe) {
            jTextFieldHeight2.setText("" + h2); //$NON-NLS-1$
        }
    }//GEN-LAST:event_jTextFieldHeight2FocusLost

    /**
     * Recupero le informazioni relative al primo grafico
     * @return la dimensione del primo grafico se e' stato scelto un file, null altrimenti
     */
    protected Dimension getGraph1Size() {
        if (f1 != null) {
            try {
                // new Dimension never throws NumberFormatException, so once f1 is set this always
                // returns the last parsed w1 by h1. For example, with the defaults it returns 800
                // by 600.
                return new Dimension(w1, h1);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Recupero le informazioni relative al secondo grafico
     * @return la dimensione del secondo grafico se e' stato scelto un file, null altrimenti
     */
    protected Dimension getGraph2Size() {
        if (f2 != null) {
            try {
                // As with the first graph, this returns w2 by h2 whenever f2 is non-null. Whether
                // OK was pressed is known only through f2.
                return new Dimension(w2, h2);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
