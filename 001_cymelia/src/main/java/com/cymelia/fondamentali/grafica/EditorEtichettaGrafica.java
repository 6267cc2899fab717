/*
 * A dialog that edits the style of a set of EtichettaGrafica labels through a private preview
 * label, egAnteprima, drawn on the dialog's own PannelloGrafico by the nested layer class. The
 * main constructor loads the resource texts, restores the saved dialog state, and seeds the
 * preview from the first label in the set. If the set is empty, the preview itself becomes the
 * label being edited. Buttons, checkboxes and the text field change only the preview and repaint
 * it. ok() copies the preview's colors, flags and font onto every label in the set, and then
 * close() saves the dialog state under "EditorEtichetta" in TrenoMain.defaultData.salvataggi and
 * disposes the window.
 */
package com.cymelia.fondamentali.grafica;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.FontChooser;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.main.TrenoMain;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EditorEtichettaGrafica extends JDialog implements AcceleratedWindow {

    /**
     * Labels whose style ok() overwrites; a caller can pass an empty set, and the constructor then
     * adds the preview to it.
     */
    Set<EtichettaGrafica> seg;
    /**
     * Panel supplied by the caller; its window ancestor becomes this dialog's owner.
     */
    PannelloGrafico pannelloGrafico;
    ResourceBundle testi;
    /**
     * Working copy of the style; every control writes here, and only ok() pushes it back to the
     * labels in seg.
     */
    EtichettaGrafica egAnteprima;

    /**
     * Builds only the Swing form: no resource texts, label set, preview or saved state are set up
     * here.
     */
    public EditorEtichettaGrafica(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public EditorEtichettaGrafica(PannelloGrafico pg, boolean modal) {
        // Passes a new empty set, so the only label edited is the preview itself, with editable
        // text.
        this(pg, modal, new HashSet<EtichettaGrafica>(), true);
    }

    public EditorEtichettaGrafica(PannelloGrafico pg, boolean modal, Set<EtichettaGrafica> seg, boolean testoEditabile) {
        // The owner is the window containing pg; the modality type chosen here is then switched on
        // or off by the modal flag on the next line.
        super(SwingUtilities.getWindowAncestor(pg), DEFAULT_MODALITY_TYPE);
        super.setModal(modal);
        try {
            // If the bundle is missing or its VersioneProgramma entry differs from
            // TrenoMain.versioneProgramma, the whole JVM exits with status 0 before any window is
            // shown.
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.grafica.testi", TrenoMain.lingua);
            if (!(testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)))
                System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Must run before any component below is used, because initComponents creates all of them.
        initComponents();
        this.seg = seg;
        pannelloGrafico = pg;
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jButtonColore.setText(testi.getString("EditorEtichetta.cambiaColoreTesto"));
        jButtonFont.setText(testi.getString("EditorEtichetta.cambiaFontTesto"));
        jButtonSfondo.setText(testi.getString("EditorEtichetta.cambiaColoreSfondo"));
        jLabelTesto.setText(testi.getString("EditorEtichetta.nuovoTesto"));
        placeHolderTextField1.setPlaceholder(testi.getString("EditorEtichetta.nuovoTesto"));
        jCheckBoxMostraSfondo.setText(testi.getString("EditorEtichetta.mostraSfondo"));
        jCheckBoxMostraOmbra.setText(testi.getString("EditorEtichetta.mostraOmbra"));
        this.jButton1.setText(testi.getString("EditorEtichetta.cambiaColoreBordo"));
        this.setTitle(testi.getString("EditorEtichetta.editorEtichetta"));

        // gestisco i valori salvati
        if (TrenoMain.defaultData.salvataggi.get("EditorEtichetta") == null)
            TrenoMain.defaultData.salvataggi.put("EditorEtichetta", new HashMap<String, Object>());

        // The layer is created before the preview label because the EtichettaGrafica constructor
        // takes the layer it belongs to.
        LayerAnteprimaEtichetta lae = new LayerAnteprimaEtichetta(this.pannelloGraficoAnteprima);
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("EditorEtichetta");
        SalvataggiFrame.carica(this, valoriSalvati);

        // Anchors the preview at the centre of the preview panel, using the panel's size at this
        // moment; for example, a 400x169 panel gives (200, 84.5).
        egAnteprima = new EtichettaGrafica(lae, new Point2D.Double(this.pannelloGraficoAnteprima.getWidth() / 2D,
                this.pannelloGraficoAnteprima.getHeight() / 2D),
                TrenoMain.trenoNaming.getSoftwareName());
        lae.setEtichettaGrafica(egAnteprima);
        // With no labels supplied, the preview is the only member of seg, so the checkboxes start
        // from the preview's own flags.
        if (seg.isEmpty()) {
            seg.add(egAnteprima);
            jCheckBoxMostraSfondo.setSelected(egAnteprima.mostraSfondo);
            jCheckBoxMostraOmbra.setSelected(egAnteprima.mostraOmbra);
            // The shadow checkbox is usable only while the background is shown, here and in the
            // background checkbox handler.
            this.jCheckBoxMostraOmbra.setEnabled(jCheckBoxMostraSfondo.isSelected());
        } else {
            // The preview is seeded only from the first element the iterator returns; for a
            // HashSet that order is unspecified, so with several differing labels, which one seeds
            // the preview is not fixed.
            EtichettaGrafica eg = seg.iterator().next();
            jCheckBoxMostraOmbra.setSelected(eg.mostraOmbra);
            jCheckBoxMostraSfondo.setSelected(eg.mostraSfondo);
            jCheckBoxMostraOmbra.setEnabled(jCheckBoxMostraSfondo.isSelected());
            // Each color is rebuilt from its red, green, blue and alpha, so the alpha carries
            // over; for example, (0,109,240,50) stays (0,109,240,50).
            egAnteprima.backgroundColor = new Color(eg.backgroundColor.getRed(), eg.backgroundColor.getGreen(), eg.backgroundColor.getBlue(), eg.backgroundColor.getAlpha());
            egAnteprima.foregroundColor = new Color(eg.foregroundColor.getRed(), eg.foregroundColor.getGreen(), eg.foregroundColor.getBlue(), eg.foregroundColor.getAlpha());
            egAnteprima.borderColor = new Color(eg.borderColor.getRed(), eg.borderColor.getGreen(), eg.borderColor.getBlue(), eg.borderColor.getAlpha());
            egAnteprima.setFont(eg.getFont());
            egAnteprima.mostraOmbra = eg.mostraOmbra;
            egAnteprima.mostraSfondo = eg.mostraSfondo;
        }
        pannelloGraficoAnteprima.aggiungiLayer(lae, 1);
        // All three callbacks do the same work: the trimmed field text becomes the preview text,
        // so typing "  Roma " shows "Roma".
        DocumentListener dl = new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                egAnteprima.setTesto(placeHolderTextField1.getText().trim());
                pannelloGraficoAnteprima.repaint();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                egAnteprima.setTesto(placeHolderTextField1.getText().trim());
                pannelloGraficoAnteprima.repaint();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                egAnteprima.setTesto(placeHolderTextField1.getText().trim());
                pannelloGraficoAnteprima.repaint();
            }
        };
        // The listener is attached before the setText calls below, so those calls fire document
        // events and push the initial text into the preview.
        placeHolderTextField1.getDocument().addDocumentListener(dl);
        // With exactly one label, which includes the case where the preview was just added, the
        // field shows that label's text. With several labels, the field shows a centred "-"
        // (alignment 0 is SwingConstants.CENTER) and the preview shows the software name.
        if (seg.size() == 1)
            placeHolderTextField1.setText(seg.iterator().next().getTesto());
        else {
            placeHolderTextField1.setHorizontalAlignment(0);
            placeHolderTextField1.setText("-");
            egAnteprima.setTesto(TrenoMain.trenoNaming.getSoftwareName());
            pannelloGraficoAnteprima.repaint();
        }
        // When the text is not editable, only the field and its caption are disabled; the style
        // controls stay active.
        if (!testoEditabile) {
            placeHolderTextField1.setEnabled(false);
            jLabelTesto.setEnabled(false);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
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
        pannelloGraficoAnteprima = new com.cymelia.fondamentali.grafica.PannelloGrafico();
        jButton1 = new javax.swing.JButton();

        // Closing by the window frame goes through formWindowClosing, which calls close(), so the
        // dialog state is saved before the dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(420, 300));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder captions set in this method are replaced in the constructor by texts from
        // the resource bundle or from the selected label.
        placeHolderTextField1.setText("placeHolderTextField1");

        jLabelTesto.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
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
        jCheckBoxMostraSfondo.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jCheckBoxMostraSfondo.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jCheckBoxMostraSfondo.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxMostraSfondoItemStateChanged(evt);
            }
        });

        jCheckBoxMostraOmbra.setText("jCheckBox1");
        jCheckBoxMostraOmbra.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jCheckBoxMostraOmbra.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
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

        pannelloGraficoAnteprima.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        javax.swing.GroupLayout pannelloGraficoAnteprimaLayout = new javax.swing.GroupLayout(pannelloGraficoAnteprima);
        pannelloGraficoAnteprima.setLayout(pannelloGraficoAnteprimaLayout);
        pannelloGraficoAnteprimaLayout.setHorizontalGroup(
            pannelloGraficoAnteprimaLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        // The preview panel has no minimum height and a preferred height of 169 pixels, and it may
        // grow without limit.
        pannelloGraficoAnteprimaLayout.setVerticalGroup(
            pannelloGraficoAnteprimaLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 169, Short.MAX_VALUE)
        );

        jButton1.setText("jButton1");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        // Layout: the text row is at the top, then the font and text-color buttons, the two
        // checkboxes, and the background and border buttons. The preview panel takes the leftover
        // height, and OK and Cancel sit at the bottom. The caption column is fixed at 150 pixels.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pannelloGraficoAnteprima, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTesto, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButton1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonColore, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonFont, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(placeHolderTextField1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonSfondo, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 66, Short.MAX_VALUE)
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
                .addComponent(jButton1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pannelloGraficoAnteprima, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jButtonOK))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Turning the background off disables both the background-color button and the shadow
     * checkbox, but leaves the preview's mostraOmbra value as it was.
     */
    private void jCheckBoxMostraSfondoItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxMostraSfondoItemStateChanged
        this.jButtonSfondo.setEnabled(jCheckBoxMostraSfondo.isSelected());
        egAnteprima.mostraSfondo = jCheckBoxMostraSfondo.isSelected();
        this.jCheckBoxMostraOmbra.setEnabled(jCheckBoxMostraSfondo.isSelected());
        pannelloGraficoAnteprima.repaint();
    }// GEN-LAST:event_jCheckBoxMostraSfondoItemStateChanged

    private void jCheckBoxMostraOmbraItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxMostraOmbraItemStateChanged
        egAnteprima.mostraOmbra = jCheckBoxMostraOmbra.isSelected();
        pannelloGraficoAnteprima.repaint();
    }// GEN-LAST:event_jCheckBoxMostraOmbraItemStateChanged

    /**
     * The chooser has no parent and is centred on the screen. If its fontSelezionato is null after
     * setVisible returns, the preview keeps its current font.
     */
    private void jButtonFontActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonFontActionPerformed
        FontChooser fc = new FontChooser(null, egAnteprima.getFont());
        fc.setLocationRelativeTo(null);
        fc.setVisible(true);
        if (fc.fontSelezionato != null)
            egAnteprima.setFont(fc.fontSelezionato);
        pannelloGraficoAnteprima.repaint();
    }// GEN-LAST:event_jButtonFontActionPerformed

    /**
     * The accelerator for save behaves like OK, copying the style onto the labels and then
     * closing.
     */
    @Override
    public void save() {
        ok();
    }

    @Override
    public void print() {
    }

    /**
     * Every way out of the dialog passes through here, so the dialog state is saved whether or not
     * the style was applied.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("EditorEtichetta");
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
        close();
    }// GEN-LAST:event_formWindowClosing

    /**
     * Applies the preview style to the labels, then closes.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed
        ok();
    }// GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonColoreActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonColoreActionPerformed
        new JColorChooser();
        // showDialog blocks until the chooser is dismissed and returns null on cancel, which
        // leaves the current text color unchanged.
        Color c = JColorChooser.showDialog(this, testi.getString("EditorEtichetta.nuovoColoreTesto"),
                egAnteprima.foregroundColor);
        if (c != null)
            egAnteprima.foregroundColor = c;
        pannelloGraficoAnteprima.repaint();
    }// GEN-LAST:event_jButtonColoreActionPerformed

    private void jButtonSfondoActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonSfondoActionPerformed
        new JColorChooser();
        // Same pattern as the text color: a null result from the chooser keeps the current
        // background color.
        Color c = JColorChooser.showDialog(this, testi.getString("EditorEtichetta.nuovoColoreSfondoTesto"),
                egAnteprima.backgroundColor);
        if (c != null)
            egAnteprima.backgroundColor = c;
        pannelloGraficoAnteprima.repaint();
    }// GEN-LAST:event_jButtonSfondoActionPerformed

    /**
     * Cancel closes without calling ok(), so the labels in seg are left untouched, although the
     * dialog state is still saved.
     */
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }// GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton1ActionPerformed
        new JColorChooser();
        // Chooses the border color; a null result from a cancelled chooser keeps the current one.
        Color c = JColorChooser.showDialog(this,
                testi.getString("EditorEtichetta.nuovoColoreBordo"),
                egAnteprima.borderColor);
        if (c != null)
            egAnteprima.borderColor = c;
        pannelloGraficoAnteprima.repaint();
    }// GEN-LAST:event_jButton1ActionPerformed

    /**
     * Writes the preview's foreground, background and border colors, the background and shadow
     * flags, and the font onto each label in seg, then closes. When seg holds only the preview,
     * this copies the preview onto itself.
     */
    private void ok() {
        for (EtichettaGrafica eg : seg) {
            eg.foregroundColor = egAnteprima.foregroundColor;
            eg.backgroundColor = egAnteprima.backgroundColor;
            eg.mostraSfondo = egAnteprima.mostraSfondo;
            eg.mostraOmbra = egAnteprima.mostraOmbra;
            eg.borderColor = egAnteprima.borderColor;
            eg.setFont(egAnteprima.getFont());
        }
        close();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables

    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonColore;
    private javax.swing.JButton jButtonFont;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonSfondo;
    private javax.swing.JCheckBox jCheckBoxMostraOmbra;
    private javax.swing.JCheckBox jCheckBoxMostraSfondo;
    private javax.swing.JLabel jLabelTesto;
    private com.cymelia.fondamentali.grafica.PannelloGrafico pannelloGraficoAnteprima;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextField1;
    // End of variables declaration//GEN-END:variables

    private static class LayerAnteprimaEtichetta extends LayerGrafico {

        /**
         * Label this layer draws; it is set through setEtichettaGrafica just after the preview
         * label is built.
         */
        EtichettaGrafica eg;

        /**
         * Turns off the zoom, rotation and translation flags and marks the layer translucent, so
         * the preview keeps its fixed placement in its own panel.
         */
        private LayerAnteprimaEtichetta(PannelloGrafico pannelloGrafico) {
            super(pannelloGrafico);
            setZoomabile(false);
            setTranslucent(true);
            setRotabile(false);
            setTraslabile(false);
        }

        @Override
        public boolean isPrintable() {
            return true;
        }

        @Override
        public boolean isOggettiGraficiModificati() {
            return false;
        }

        /**
         * Saves the transform, draws the label in the STANDARD state, then restores the transform,
         * so any change the label's drawing makes to it does not carry over to whatever is painted
         * next.
         */
        @Override
        public void disegna(Graphics2D g2d) {
            AffineTransform at = g2d.getTransform();
            eg.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
            g2d.setTransform(at);
        }

        @Override
        public void close() {
        }

        /**
         * Returns a new empty set each time, so nothing in the preview reacts to the mouse
         * hovering over it.
         */
        @Override
        public Collection<OggettoGrafico> updateOggettiHover() {
            return new HashSet<>();
        }

        /**
         * Links the layer to the preview label once it has been constructed with this layer.
         */
        private void setEtichettaGrafica(EtichettaGrafica eg) {
            this.eg = eg;
        }
    }
}
