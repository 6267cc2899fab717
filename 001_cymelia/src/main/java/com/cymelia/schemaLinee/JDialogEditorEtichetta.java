/*
 * Lets the user change the text and look of one or more diagram labels through a preview copy,
 * applying nothing until OK. The constructor stores the caller's label set and adds a new label if
 * it is empty. It then builds the form, whose preview panel holds a detached label from
 * getEtichettaAnteprima. Text field, check boxes, colour choosers and font chooser all write into
 * that preview label `em` and repaint it. ok copies the preview's look onto every label in the
 * set, and its text onto a single label without a locality. Every exit goes through close, which
 * saves the window settings into a shared map under "SchemaLinee.EditorEtichetta" and disposes.
 */
package com.cymelia.schemaLinee;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.FontChooser;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.main.TrenoMain;

import java.awt.Color;
import java.awt.Frame;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog che permette all'utente di editare un'etichetta o più etichette
 * contemporaneamente.
 * Può essere chiamato in più modi:
 * <ul>
 * <li> se non ha etichette associate (etichetteSchema è vuoto), ne viene
 * creata una nuova.
 * <li> se ha un'unica etichetta associata, allora si suppone di editare quella
 * <li> se ha due o più etichette associate, si suppone di voler editare il loro
 * comune denominatore (in questo caso il testo dell'etichetta non viene
 * modificato).
 * </ul>
 */
public class JDialogEditorEtichetta extends JDialog implements AcceleratedWindow {

    /**
     * Owning diagram: supplies `prm` for new labels, `testi` for every caption, and the parent
     * component for the colour and font choosers.
     */
    SchemaLinee schemaLinee;
    /**
     * The caller's own set, not a copy: the constructor may add to it and ok writes into each
     * element, so the caller sees the results directly.
     */
    Set<EtichettaSchema> etichetteSchema;

    public JDialogEditorEtichetta(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /** Returns a copy of the only label if etichetteSchema.size() == 1, otherwise a new label */
    EtichettaSchema getEtichettaAnteprima() {
        // Only the single-label case starts from a real label's look. With two or more labels the
        // preview starts from a fresh label's defaults, and OK copies whatever the preview ends
        // with onto all of them.
        if (etichetteSchema.size() == 1) {
            EtichettaSchema etichetta = etichetteSchema.iterator().next();
            // The copy takes only the text and look, at a new origin point. Edits in the dialog
            // therefore never reach the real label, and Annulla can simply close.
            EtichettaSchema anteprima = new EtichettaSchema(schemaLinee.prm, new Point2D.Double(), etichetta.getTesto());
            copiaAspetto(etichetta, anteprima);
            return anteprima;
        }
        // Multi-label preview: the text shown is the software name, and ok never writes it to any
        // label because it only sets text when the set holds one label.
        return new EtichettaSchema(schemaLinee.prm, new Point2D.Double(), TrenoMain.trenoNaming.getSoftwareName());
    }

    /** Copies the look of a label (both colours, both flags and the font) onto another */
    private static void copiaAspetto(EtichettaSchema da, EtichettaSchema a) {
        // Copies exactly five properties: foreground colour, background colour, background flag,
        // shadow flag and font. Text, position and idLocalita are left alone on the target.
        a.foregroundColor = da.foregroundColor;
        a.backgroundColor = da.backgroundColor;
        a.mostraSfondo = da.mostraSfondo;
        a.mostraOmbra = da.mostraOmbra;
        a.setFont(da.getFont());
    }

    /**
     * @param etichetteSchema etichette da editare (se vuoto ne viene creata una)
     * @param testoEditabile indica se il testo è editabile
     */
    public JDialogEditorEtichetta(SchemaLinee parent, boolean modal, Set<EtichettaSchema> etichetteSchema, boolean testoEditabile) {
        super(parent, modal);
        this.etichetteSchema = etichetteSchema;
        this.schemaLinee = parent;
        // An empty set gets a new label here, before initComponents. That way
        // getEtichettaAnteprima sees exactly one label and the preview starts from a copy of it. The
        // label is added to the caller's own set, so the caller finds it there after the dialog
        // closes.
        if (etichetteSchema.isEmpty()) etichetteSchema.add(
                new EtichettaSchema(parent.prm, new Point2D.Double(), TrenoMain.trenoNaming.getSoftwareName()));

        // Must come after both fields are set: initComponents builds the preview panel through
        // getEtichettaAnteprima, which reads etichetteSchema and schemaLinee.
        initComponents();

        // Replaces the generated placeholder captions such as "jButton1" with localized strings
        // from the diagram's resource bundle.
        jButtonOK.setText(parent.testi.getString("Generic.OK"));
        jButtonAnnulla.setText(parent.testi.getString("Generic.Annulla"));
        jButtonColore.setText(parent.testi.getString("SchemaLinee.cambiaColoreTesto"));
        jButtonFont.setText(parent.testi.getString("SchemaLinee.cambiaFontTesto"));
        jButtonSfondo.setText(parent.testi.getString("SchemaLinee.cambiaColoreSfondo"));
        jLabelTesto.setText(parent.testi.getString("SchemaLinee.nuovoTesto"));
        placeHolderTextField1.setPlaceholder(parent.testi.getString("SchemaLinee.nuovoTesto"));
        jCheckBoxMostraSfondo.setText(parent.testi.getString("SchemaLinee.mostraSfondo"));
        jCheckBoxMostraOmbra.setText(parent.testi.getString("SchemaLinee.mostraOmbra"));
        setTitle(parent.testi.getString("SchemaLinee.editorEtichetta"));

        // Makes sure the shared map exists before carica reads it. close later fetches the same
        // key without a null check and relies on this step having run.
        if (TrenoMain.defaultData.salvataggi.get("SchemaLinee.EditorEtichetta") == null)
            TrenoMain.defaultData.salvataggi.put("SchemaLinee.EditorEtichetta", new HashMap<>());
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("SchemaLinee.EditorEtichetta");
        SalvataggiFrame.carica(this, valoriSalvati);

        // A set made non-empty above now has size 1, so a new label shows its own software-name
        // text here. With two or more labels the field shows a centred "-" instead.
        if (etichetteSchema.size() == 1) placeHolderTextField1.setText(etichetteSchema.iterator().next().getTesto());
        else {
            placeHolderTextField1.setHorizontalAlignment(JTextField.CENTER);
            placeHolderTextField1.setText("-");
        }

        // Only the field and its caption are disabled. The document listener then never fires, so
        // ok writes back the label's unchanged text.
        if (!testoEditabile) {
            placeHolderTextField1.setEnabled(false);
            jLabelTesto.setEnabled(false);
        }

        // All three callbacks do the same thing: copy the trimmed field text into the preview and
        // repaint. For example, typing "A B " gives the preview "A B".
        DocumentListener documentListener = new DocumentListener() {
            @Override public void changedUpdate(DocumentEvent arg0) {
                panelAnteprimaEtichetta1.em.setTesto(placeHolderTextField1.getText().trim());
                panelAnteprimaEtichetta1.repaint();
            }
            @Override public void removeUpdate(DocumentEvent arg0) {
                panelAnteprimaEtichetta1.em.setTesto(placeHolderTextField1.getText().trim());
                panelAnteprimaEtichetta1.repaint();
            }
            @Override public void insertUpdate(DocumentEvent arg0) {
                panelAnteprimaEtichetta1.em.setTesto(placeHolderTextField1.getText().trim());
                panelAnteprimaEtichetta1.repaint();
            }
        };

        // The item listeners are already registered by initComponents. Any change of selection
        // made here runs their handlers, which set the same flag back on the preview and update
        // the enabled state of the background controls.
        jCheckBoxMostraSfondo.setSelected(panelAnteprimaEtichetta1.em.mostraSfondo);
        jCheckBoxMostraOmbra.setSelected(panelAnteprimaEtichetta1.em.mostraOmbra);

        // Registered only after the field was filled. This keeps the multi-label "-" out of the
        // preview text, so the preview keeps its initial text until the user types.
        placeHolderTextField1.getDocument().addDocumentListener(documentListener);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        placeHolderTextField1 = new com.cymelia.fondamentali.PlaceHolderTextField();
        jLabelTesto = new javax.swing.JLabel();
        jButtonAnnulla = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jCheckBoxMostraSfondo = new javax.swing.JCheckBox();
        jCheckBoxMostraOmbra = new javax.swing.JCheckBox();
        jButtonColore = new javax.swing.JButton();
        jButtonFont = new javax.swing.JButton();
        jButtonSfondo = new javax.swing.JButton();
        // Built from getEtichettaAnteprima, so the panel owns a detached label `em`; every handler
        // below edits `em`, never the real labels.
        panelAnteprimaEtichetta1 = new com.cymelia.schemaLinee.PanelAnteprimaEtichetta(getEtichettaAnteprima());

        // Disposal alone would skip saving the window state. The windowClosing listener routes the
        // title-bar close through close() as well.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(420, 300));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Generated sample text; the constructor overwrites it with the label text or "-".
        placeHolderTextField1.setText("placeHolderTextField1");

        jLabelTesto.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelTesto.setText("jLabel1");

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jButtonOK.setText("jButton2");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jCheckBoxMostraSfondo.setText("jCheckBox1");
        jCheckBoxMostraSfondo.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jCheckBoxMostraSfondo.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jCheckBoxMostraSfondo.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxMostraSfondoItemStateChanged(evt);
            }
        });

        jCheckBoxMostraOmbra.setText("jCheckBox1");
        jCheckBoxMostraOmbra.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jCheckBoxMostraOmbra.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jCheckBoxMostraOmbra.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxMostraOmbraItemStateChanged(evt);
            }
        });

        jButtonColore.setText("jButton1");
        jButtonColore.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonColoreActionPerformed(evt);
            }
        });

        jButtonFont.setText("jButton3");
        jButtonFont.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFontActionPerformed(evt);
            }
        });

        jButtonSfondo.setText("jButton1");
        jButtonSfondo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSfondoActionPerformed(evt);
            }
        });

        panelAnteprimaEtichetta1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        javax.swing.GroupLayout panelAnteprimaEtichetta1Layout = new javax.swing.GroupLayout(panelAnteprimaEtichetta1);
        panelAnteprimaEtichetta1.setLayout(panelAnteprimaEtichetta1Layout);
        panelAnteprimaEtichetta1Layout.setHorizontalGroup(
            panelAnteprimaEtichetta1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        panelAnteprimaEtichetta1Layout.setVerticalGroup(
            panelAnteprimaEtichetta1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 136, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(panelAnteprimaEtichetta1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jLabelTesto, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonColore, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonFont, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(placeHolderTextField1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonSfondo, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 63, Short.MAX_VALUE)
                                .addComponent(jCheckBoxMostraSfondo)
                                .addGap(18, 18, 18)
                                .addComponent(jCheckBoxMostraOmbra)))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(placeHolderTextField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTesto))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonFont)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonColore)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxMostraOmbra)
                    .addComponent(jCheckBoxMostraSfondo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonSfondo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelAnteprimaEtichetta1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jButtonOK))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The background colour button and the shadow box are enabled only while the background is
     * shown. The flag goes to the preview only; real labels change in ok.
     */
    private void jCheckBoxMostraSfondoItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxMostraSfondoItemStateChanged
        jButtonSfondo.setEnabled(jCheckBoxMostraSfondo.isSelected());
        panelAnteprimaEtichetta1.em.mostraSfondo = jCheckBoxMostraSfondo.isSelected();
        jCheckBoxMostraOmbra.setEnabled(jCheckBoxMostraSfondo.isSelected());
        panelAnteprimaEtichetta1.repaint();
    }//GEN-LAST:event_jCheckBoxMostraSfondoItemStateChanged

    /**
     * Writes the shadow flag to the preview only; it reaches the real labels through copiaAspetto
     * in ok.
     */
    private void jCheckBoxMostraOmbraItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxMostraOmbraItemStateChanged
        panelAnteprimaEtichetta1.em.mostraOmbra = jCheckBoxMostraOmbra.isSelected();
        panelAnteprimaEtichetta1.repaint();
    }//GEN-LAST:event_jCheckBoxMostraOmbraItemStateChanged

    private void jButtonFontActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFontActionPerformed
        // Opens with the preview's current font. fontSelezionato is read once setVisible returns,
        // and a null value keeps the font as it was.
        FontChooser fontChooser = new FontChooser(schemaLinee, panelAnteprimaEtichetta1.em.getFont());
        fontChooser.setVisible(true);
        if (fontChooser.fontSelezionato != null)
            this.panelAnteprimaEtichetta1.em.setFont(fontChooser.fontSelezionato);
        panelAnteprimaEtichetta1.repaint();
    }//GEN-LAST:event_jButtonFontActionPerformed

    /**
     * The accelerator for save behaves like the OK button: it applies the changes and closes.
     */
    @Override
    public void save() {
        ok();
    }

    @Override
    public void print() {}

    @Override
    public void close() {
        // Stores the window settings into the map ensured by the constructor. The OK, Annulla,
        // window-close and save paths all end here, so the settings are saved on every exit.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("SchemaLinee.EditorEtichetta");
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }

    /**
     * Called from the windowClosing listener added in initComponents.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        ok();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonColoreActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonColoreActionPerformed
        JColorChooser colorChooser = new JColorChooser();
        // showDialog starts at the preview's text colour and returns null when the user cancels,
        // which leaves the colour unchanged; the repaint runs either way.
        Color colore = JColorChooser.showDialog(schemaLinee, schemaLinee.testi.getString("SchemaLinee.nuovoColoreTesto"), panelAnteprimaEtichetta1.em.foregroundColor);
        if (colore != null) panelAnteprimaEtichetta1.em.foregroundColor = colore;
        panelAnteprimaEtichetta1.repaint();
    }//GEN-LAST:event_jButtonColoreActionPerformed

    private void jButtonSfondoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSfondoActionPerformed
        JColorChooser colorChooser = new JColorChooser();
        // Same pattern as the text colour, applied to the background colour that is drawn when the
        // background flag is on.
        Color colore = JColorChooser.showDialog(schemaLinee, schemaLinee.testi.getString("SchemaLinee.nuovoColoreSfondoTesto"), panelAnteprimaEtichetta1.em.backgroundColor);
        if (colore != null) panelAnteprimaEtichetta1.em.backgroundColor = colore;
        panelAnteprimaEtichetta1.repaint();
    }//GEN-LAST:event_jButtonSfondoActionPerformed

    /**
     * Cancel only saves window settings and disposes. The real labels were never touched, because
     * all edits went to the preview copy.
     */
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void ok() {
        // Text is written back only when the set holds one label and its idLocalita is null. For
        // example, a single free label gets the typed text, while three selected labels keep their
        // own texts.
        if (etichetteSchema.size() == 1 && etichetteSchema.iterator().next().idLocalita == null) // solo le etichette senza località cambiano testo
            etichetteSchema.iterator().next().setTesto(panelAnteprimaEtichetta1.em.getTesto());
        // Every label in the set receives the preview's colours, flags and font. With a
        // multi-label set this includes defaults the user never changed.
        for (EtichettaSchema etichetta : etichetteSchema) {
            copiaAspetto(panelAnteprimaEtichetta1.em, etichetta);
        }
        close();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAnnulla;
    /**
     * Buttons opening the text-colour chooser, the font chooser, and OK; their captions come from
     * `testi` in the constructor.
     */
    private javax.swing.JButton jButtonColore;
    private javax.swing.JButton jButtonFont;
    private javax.swing.JButton jButtonOK;
    /**
     * Opens the background colour chooser; enabled or disabled by the background check box.
     */
    private javax.swing.JButton jButtonSfondo;
    /**
     * Toggles the preview's shadow flag; enabled only while the background box is selected.
     */
    private javax.swing.JCheckBox jCheckBoxMostraOmbra;
    private javax.swing.JCheckBox jCheckBoxMostraSfondo;
    private javax.swing.JLabel jLabelTesto;
    /**
     * Preview panel whose label `em` collects every edit until ok copies it out.
     */
    private com.cymelia.schemaLinee.PanelAnteprimaEtichetta panelAnteprimaEtichetta1;
    /**
     * Edits the preview text live through the document listener; shows "-" for several labels.
     */
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextField1;
    // End of variables declaration//GEN-END:variables
}
