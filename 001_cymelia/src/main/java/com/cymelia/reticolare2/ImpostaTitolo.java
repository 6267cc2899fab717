/*
 * Runs a modal dialog that edits the three lines of a title, each with its own text field, colour
 * panel and font button, and previews them live on a layer drawn inside pannelloGrafico1. Every
 * edit of text, colour or font redraws the preview through aggiornaTitolo, which touches only
 * layerTitolo. Only the OK button copies the three lines into the titoloReticolare layer supplied
 * by the caller. Every way of leaving goes through close(), which stores the window state in the
 * map kept under nomeModulo in TrenoMain.defaultData.salvataggi; caricaDati restores that state
 * when the dialog is built.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ColorListener;
import com.cymelia.fondamentali.FontChooser;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.main.TrenoMain;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements AcceleratedWindow through print, save and close, and ColorListener through
 * colorChanged, which the three colour panels call.
 */
public class ImpostaTitolo extends javax.swing.JDialog implements AcceleratedWindow, ColorListener {

    /**
     * Key of this dialog's entry in TrenoMain.defaultData.salvataggi; caricaDati creates the entry
     * and salvaDati writes back into the same map.
     */
    private static final String nomeModulo = "Reticolare.ImpostaTitolo";
    private ResourceBundle testi;
    /**
     * Set to true only by the Annulla button; OK and closing the window leave it false, so after
     * the modal dialog returns the caller can tell a cancel apart from the other exits.
     */
    private boolean annullato = false;
    
    // Riferimento al layer del titolo
    private LayerTitolo layerTitolo;
    // riferimento al reticolare che lo ha richiamato
    private Reticolare reticolare;
    
    // FONT DI DEFAULT PER LE TUE SCRITTE
    private static Font FONT_PREDEFINITO_TITOLO_1 = new Font("Arial", Font.BOLD, 15);
    /**
     * Whenever the matching fontTitoloN is still null, the preview, the font chooser and the OK
     * button use these defaults; they are static, so the reassignment in the constructor under a
     * custom look and feel also applies to every dialog created later.
     */
    private static Font FONT_PREDEFINITO_TITOLO_2 = new Font("Arial", Font.PLAIN, 12);
    private static Font FONT_PREDEFINITO_TITOLO_3 = new Font("Arial", Font.ITALIC, 12);

    /**
     * Null means no font has been taken from an imported title line or from the FontChooser, so
     * the matching FONT_PREDEFINITO_TITOLO_N is used instead.
     */
    private Font fontTitolo1 = null;
    private Font fontTitolo2 = null;
    private Font fontTitolo3 = null;
    
    // riferimento al titolo del reticolare
    private LayerTitolo titoloReticolare; 
    
    /**
     * Creates new form ImpostaTitolo
     */
    public ImpostaTitolo(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Builds the components, which must exist before the preview layer is attached to
        // pannelloGrafico1.
        initComponents();
        
        // Uses the same layer index, 1, as the editing constructor, but this constructor loads no
        // texts or saved data and keeps no reference to the layer.
        pannelloGrafico1.aggiungiLayer( new LayerTitolo( pannelloGrafico1 ), 1 );
    }
    
    /**
     * Costruttore corretto da usare per modificare un titolo già presente.
     * @param r
     * @param titoloReticolare 
     */
    public ImpostaTitolo( Reticolare r, LayerTitolo titoloReticolare ) {
        // The Reticolare is both the owner of the dialog and the source of the frame later passed
        // to FontChooser; true makes the dialog modal.
        super(r, true);
        
        // salvataggio in memoria del riferimento al reticolare.
        this.reticolare = r;
        
        // salviamo il riferimento al titolo
        this.titoloReticolare = titoloReticolare;
        
        // definisco come risorsa la variabile testi
        try {
            // The bundle is chosen by TrenoMain.lingua, and its VersioneProgramma entry must equal
            // TrenoMain.versioneProgramma; a mismatch or a missing bundle ends the whole program
            // with System.exit(0) before any component is built.
            testi = ResourceBundle.getBundle("com.cymelia.reticolare2.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
     
        // Must come after testi is loaded and before every step below, because they all use the
        // generated components.
        initComponents();
        
        // creo il layer del pannello
        layerTitolo = new LayerTitolo( pannelloGrafico1 );
        // The preview layer is kept in layerTitolo so that aggiornaTitolo and the font buttons can
        // redraw it; the caller's titoloReticolare is not touched until OK.
        pannelloGrafico1.aggiungiLayer(layerTitolo, 1);
        
        // caricaTesti needs testi from above, and caricaDati creates the saved-values map that
        // salvaDati later reads on close.
        caricaTesti();
        caricaDati();
        
        // mi abbono alle notifiche del cambioColore
        pannelloColore1.addColorListener(this);
        // From here on a colour change in any of the three panels reaches colorChanged, which
        // redraws all three preview lines.
        pannelloColore2.addColorListener(this);
        pannelloColore3.addColorListener(this);
        
        // pre-imposto il colore dei caratteri
        pannelloColore1.setColore(layerTitolo.COLORE_DEFAULT);
        // Starting colours for all three lines; an imported title line below overrides the colour
        // of its own row.
        pannelloColore2.setColore(layerTitolo.COLORE_DEFAULT);
        pannelloColore3.setColore(layerTitolo.COLORE_DEFAULT);
        
        // DIFFERENZIAMO I FONT DI DEFAULT PER IL CUSTOM LAF        
        // -> PRE-IMPOSTO IL FONT DEI CARATTERI 
        if( TrenoMain.isCustomLookAndFeel() ) {
            // il custom Laf potrebbe modificare i Font iniziali delle scritte
            // quindi appena entro leggo i font.
            FONT_PREDEFINITO_TITOLO_1 = javax.swing.UIManager.getFont( "bigDefaultFont" );
            // These replace the static defaults with the look and feel's fonts, so rows with no
            // chosen font use them in the preview and on OK.
            FONT_PREDEFINITO_TITOLO_2 = javax.swing.UIManager.getFont( "smallDefaultFont" );
            FONT_PREDEFINITO_TITOLO_3 = javax.swing.UIManager.getFont( "verySmallDefaultFont" );
        }
        
        // almeno che non ci sono valori già memorizzati
        // se dai un reticolare già popolato intanto salvo i valori della popolazione
        if( titoloReticolare.titolo.voci.size() >= 3 ) {
            
            // Only the first three entries of voci are read, and only when there are at least
            // three; with fewer the fields stay empty and defaults stay in place. After the import
            // the preview is redrawn once by hand, because the document listeners are added only
            // after this block.
            LayerTitolo.TitoloReticolare.VoceTitolo v1 = titoloReticolare.titolo.voci.get(0);
            LayerTitolo.TitoloReticolare.VoceTitolo v2 = titoloReticolare.titolo.voci.get(1);
            LayerTitolo.TitoloReticolare.VoceTitolo v3 = titoloReticolare.titolo.voci.get(2);
            
            // A null entry leaves that row with the default colour, an empty field and a null
            // font, so the default font is used.
            if( v1 != null ) {
                fontTitolo1 = v1.f;
                pannelloColore1.setColore( v1.c );
                placeHolderTitolo1.setText( v1.s );
            }
            
            if( v2 != null ) {
                fontTitolo2 = v2.f;
                pannelloColore2.setColore( v2.c );
                placeHolderTitolo2.setText( v2.s );
            }
            
            if( v3 != null ) {
                fontTitolo3 = v3.f;
                pannelloColore3.setColore( v3.c );
                placeHolderTitolo3.setText( v3.s );
            }
            
            // se è stato importato un titolo
            aggiornaTitolo();
        }
        
        // LISTENERS DEI TESTI PLACE HOLDER
        placeHolderTitolo1.getDocument().addDocumentListener( new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                aggiornaTitolo();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                 aggiornaTitolo();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                 aggiornaTitolo();
            }
            
        } );
        
        // Same listener as for the first field, so an edit of the second line also redraws all
        // three lines.
        placeHolderTitolo2.getDocument().addDocumentListener( new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                aggiornaTitolo();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                 aggiornaTitolo();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                 aggiornaTitolo();
            }
            
        } );
        
        // Same listener again for the third field; all three are added after the import, so the
        // setText calls above did not fire them.
        placeHolderTitolo3.getDocument().addDocumentListener( new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                aggiornaTitolo();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                 aggiornaTitolo();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                 aggiornaTitolo();
            }
            
        } );
        
    }
    
    /**
     * Required by AcceleratedWindow; this dialog does nothing on print.
     */
    @Override
    public void print() {
    }

    /**
     * Required by AcceleratedWindow; nothing is written here, the title is stored only by the OK
     * button.
     */
    @Override
    public void save() {
    }

    /**
     * Common exit for OK, Annulla and the window's close button.
     */
    @Override
    public void close() {
        // The window state is stored before dispose, while the components still hold their values.
        salvaDati();
        dispose();
    }
    
    /**
     * Meant to be read after the modal dialog has closed and control has returned to the caller.
     */
    public boolean isAnnullato() {
        return annullato;
    }

    private void salvaDati() {
        // Reads the map under nomeModulo that caricaDati put in place and lets SalvataggiFrame
        // write this dialog's values into it.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
    }

    private void caricaTesti() {
        // Every label comes from testi, so this must run after the bundle has loaded and after
        // initComponents has built the buttons and fields.
        setTitle( testi.getString("ImpostaTitolo.titolo") );
        jButtonOk.setText( testi.getString("Generic.OK") );
        jButtonAnnulla.setText( testi.getString("Generic.Annulla") );
        jButtonFont1.setText( testi.getString("ImpostaTitolo.selezionaFont") );
        jButtonFont2.setText( testi.getString("ImpostaTitolo.selezionaFont") );
        jButtonFont3.setText( testi.getString("ImpostaTitolo.selezionaFont") );
        
        // The placeholders are the hint texts of the three title fields.
        placeHolderTitolo1.setPlaceholder( testi.getString("ImpostaTitolo.titolo1") );
        placeHolderTitolo2.setPlaceholder( testi.getString("ImpostaTitolo.titolo2") );
        placeHolderTitolo3.setPlaceholder( testi.getString("ImpostaTitolo.titolo3") );
    }

    private void caricaDati() {
        // se non esiste creo la mappa
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            // On the first opening an empty map is stored, so SalvataggiFrame.carica and the later
            // salvaDati always find an entry under nomeModulo.
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        // Restores the values this dialog saved the last time it was closed.
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form code: it builds the three rows, the preview panel and the OK and Annulla
        // buttons.
        pannelloGrafico1 = new com.cymelia.fondamentali.grafica.PannelloGrafico();
        placeHolderTitolo1 = new com.cymelia.fondamentali.PlaceHolderTextField();
        placeHolderTitolo2 = new com.cymelia.fondamentali.PlaceHolderTextField();
        placeHolderTitolo3 = new com.cymelia.fondamentali.PlaceHolderTextField();
        jButtonFont1 = new javax.swing.JButton();
        jButtonFont2 = new javax.swing.JButton();
        jButtonFont3 = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jButtonOk = new javax.swing.JButton();
        pannelloColore2 = new com.cymelia.fondamentali.PannelloColore();
        pannelloColore3 = new com.cymelia.fondamentali.PannelloColore();
        pannelloColore1 = new com.cymelia.fondamentali.PannelloColore();

        // The window's close button does not dispose the dialog directly; the listener below sends
        // it through close(), so the state is still saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        pannelloGrafico1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        javax.swing.GroupLayout pannelloGrafico1Layout = new javax.swing.GroupLayout(pannelloGrafico1);
        pannelloGrafico1.setLayout(pannelloGrafico1Layout);
        pannelloGrafico1Layout.setHorizontalGroup(
            pannelloGrafico1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        // The preview panel has a preferred height of 188 and can stretch without a limit.
        pannelloGrafico1Layout.setVerticalGroup(
            pannelloGrafico1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 188, Short.MAX_VALUE)
        );

        // These placeholder captions are replaced by caricaTesti in the editing constructor.
        jButtonFont1.setText("jButton1");
        jButtonFont1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFont1ActionPerformed(evt);
            }
        });

        jButtonFont2.setText("jButton2");
        jButtonFont2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFont2ActionPerformed(evt);
            }
        });

        jButtonFont3.setText("jButton3");
        jButtonFont3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFont3ActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jButtonOk.setText("jButton2");
        jButtonOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the text fields stretch, each followed on the right by its colour panel and
        // font button; the preview takes the full width, with OK at the left edge and Annulla at
        // the right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pannelloGrafico1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(placeHolderTitolo1, javax.swing.GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE)
                            .addComponent(placeHolderTitolo2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(placeHolderTitolo3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(pannelloColore1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonFont1))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(pannelloColore2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonFont2))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(pannelloColore3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonFont3))))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOk)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla)))
                .addContainerGap())
        );
        // Vertically each text field is baseline-aligned with its font button, the three rows are
        // stacked above the preview, and OK and Annulla sit in the bottom row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(placeHolderTitolo1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonFont1))
                    .addComponent(pannelloColore1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(placeHolderTitolo2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonFont2))
                    .addComponent(pannelloColore2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(placeHolderTitolo3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonFont3))
                    .addComponent(pannelloColore3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pannelloGrafico1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jButtonOk))
                .addContainerGap())
        );

        // Sizes the dialog from the preferred sizes; caricaDati runs after this in the editing
        // constructor.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Closing the window counts like OK for annullato but writes nothing to titoloReticolare.
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        // The flag is set before close, so it already reads true when the caller regains control
        // after the modal dialog.
        annullato = true;
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jButtonFont1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFont1ActionPerformed
        // apre la pagina per selezionare il font
        FontChooser fc = new FontChooser( reticolare.trenoBase.trenoMain, fontTitolo1 == null ? FONT_PREDEFINITO_TITOLO_1 : fontTitolo1 );
        // fontSelezionato is read right after setVisible returns; a null value keeps the earlier
        // choice.
        fc.setVisible(true);
        if( fc.fontSelezionato != null ) {
            fontTitolo1 = fc.fontSelezionato;
        }
        layerTitolo.setTitolo1(
                placeHolderTitolo1.getText().trim(), 
                fontTitolo1 == null ? FONT_PREDEFINITO_TITOLO_1 : fontTitolo1, 
                pannelloColore1.getColore() );
    }//GEN-LAST:event_jButtonFont1ActionPerformed

    private void jButtonFont2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFont2ActionPerformed
                // apre la pagina per selezionare il font
        FontChooser fc = new FontChooser( reticolare.trenoBase.trenoMain, fontTitolo2 == null ? FONT_PREDEFINITO_TITOLO_2 : fontTitolo2 );
        fc.setVisible(true);
        if( fc.fontSelezionato != null ) {
            fontTitolo2 = fc.fontSelezionato;
        }
        layerTitolo.setTitolo2(
                placeHolderTitolo2.getText().trim(), 
                fontTitolo2 == null ? FONT_PREDEFINITO_TITOLO_2 : fontTitolo2, 
                pannelloColore2.getColore() );
    }//GEN-LAST:event_jButtonFont2ActionPerformed

    private void jButtonFont3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFont3ActionPerformed
                // apre la pagina per selezionare il font
        FontChooser fc = new FontChooser( reticolare.trenoBase.trenoMain, fontTitolo3 == null ? FONT_PREDEFINITO_TITOLO_3 : fontTitolo3 );
        fc.setVisible(true);
        if( fc.fontSelezionato != null ) {
            fontTitolo3 = fc.fontSelezionato;
        }
        layerTitolo.setTitolo3(
                placeHolderTitolo3.getText().trim(), 
                fontTitolo3 == null ? FONT_PREDEFINITO_TITOLO_3 : fontTitolo3, 
                pannelloColore3.getColore() );
    }//GEN-LAST:event_jButtonFont3ActionPerformed

    /**
     * The only place that writes to the caller's titoloReticolare; the text is trimmed, so "
     * Titolo  " is stored as "Titolo", and an empty field becomes an empty line.
     */
    private void jButtonOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOkActionPerformed
        // in questo caso siamo convinti di voler salvare i valori di questi 3 campi sul titoloReticolare.
        titoloReticolare.setTitolo1(
                placeHolderTitolo1.getText().trim(), 
                fontTitolo1 == null ? FONT_PREDEFINITO_TITOLO_1 : fontTitolo1, 
                pannelloColore1.getColore() );
        
        // A null fontTitolo2 falls back to the default at the moment of the click, which may be
        // the look and feel font loaded in the constructor.
        titoloReticolare.setTitolo2(
                placeHolderTitolo2.getText().trim(), 
                fontTitolo2 == null ? FONT_PREDEFINITO_TITOLO_2 : fontTitolo2, 
                pannelloColore2.getColore() );
        
        titoloReticolare.setTitolo3(
                placeHolderTitolo3.getText().trim(), 
                fontTitolo3 == null ? FONT_PREDEFINITO_TITOLO_3 : fontTitolo3, 
                pannelloColore3.getColore() );
        
        // Closing afterwards also saves the window state; annullato stays false.
        close();
    }//GEN-LAST:event_jButtonOkActionPerformed

    @Override
    public void colorChanged() {
        // Redraws all three lines, because the listener does not say which of the three colour
        // panels changed.
        aggiornaTitolo();
    }
    
    // dovrà aggiornare i 3 titoli
    public void aggiornaTitolo() {
        // Uses the same text, font and colour rules as jButtonOkActionPerformed, so the preview
        // shows exactly what OK will write to titoloReticolare.
        layerTitolo.setTitolo1(
                placeHolderTitolo1.getText().trim(), 
                fontTitolo1 == null ? FONT_PREDEFINITO_TITOLO_1 : fontTitolo1, 
                pannelloColore1.getColore() );
        
        layerTitolo.setTitolo2(
                placeHolderTitolo2.getText().trim(), 
                fontTitolo2 == null ? FONT_PREDEFINITO_TITOLO_2 : fontTitolo2, 
                pannelloColore2.getColore() );
        
        layerTitolo.setTitolo3(
                placeHolderTitolo3.getText().trim(), 
                fontTitolo3 == null ? FONT_PREDEFINITO_TITOLO_3 : fontTitolo3, 
                pannelloColore3.getColore() );
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonFont1;
    private javax.swing.JButton jButtonFont2;
    private javax.swing.JButton jButtonFont3;
    private javax.swing.JButton jButtonOk;
    private com.cymelia.fondamentali.PannelloColore pannelloColore1;
    private com.cymelia.fondamentali.PannelloColore pannelloColore2;
    private com.cymelia.fondamentali.PannelloColore pannelloColore3;
    private com.cymelia.fondamentali.grafica.PannelloGrafico pannelloGrafico1;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTitolo1;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTitolo2;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTitolo3;
    // End of variables declaration//GEN-END:variables
}
