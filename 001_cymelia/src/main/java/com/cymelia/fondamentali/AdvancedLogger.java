/*
 * A Swing window that shows log output in a read-only text area, with a level combo and a text
 * filter. getLogger lazily builds an anonymous Logger whose only handler is a MyCustomHandler tied
 * to jLogArea, and the combo and filter field pass their changes to that handler. The TrenoBase
 * constructor loads localized texts and ends the program if the bundle is missing or its version
 * string differs from TrenoMain.versioneProgramma. It also restores window state from the
 * "AdvancedLogger" map in TrenoMain.defaultData.salvataggi, which formWindowClosing writes back.
 * Level, filter and hasSevereErrors rely on getLogger having run first.
 */
package com.cymelia.fondamentali;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdvancedLogger extends TrenoFrame implements AcceleratedWindow {
    /**
     * Stays null until getLogger runs; while null, the level listener ignores combo changes.
     */
    private Logger logger = null;
    /**
     * Handler built around jLogArea; it receives level and filter changes and answers
     * hasSevereErrors, so it must exist before those are used.
     */
    private MyCustomHandler myCustomHandler = null;
    /**
     * Localized strings; if loading fails, the constructor exits the program, so the window is
     * never shown without them.
     */
    private ResourceBundle testi;

    /**
     * Creates new form AdvancedLogger
     */
    public AdvancedLogger() {
        // Builds only the widgets: labels keep their placeholder texts, the level combo stays
        // empty and no saved state is read.
        initComponents();
    }

    public AdvancedLogger(TrenoBase tb) {
        initComponents();

        // Recupero stato salvato
        if (TrenoMain.defaultData.salvataggi.get("AdvancedLogger") == null) {
            // Creates the map on first use so both the restore below and formWindowClosing get a
            // non-null map.
            TrenoMain.defaultData.salvataggi.put("AdvancedLogger", new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("AdvancedLogger");

        try {
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            // A bundle whose VersioneProgramma differs from the running program version ends the
            // program, as a missing bundle does.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Ripristino stato salvato della finestra
        SalvataggiFrame.carica(this, valoriSalvati);

        // Replaces the placeholder texts set in initComponents with localized ones.
        setTitle(testi.getString("AdvancedLogger.titolo"));
        jLabelLivelloLog.setText(testi.getString("AdvancedLogger.livello"));
        jLabelFiltro.setText(testi.getString("AdvancedLogger.filtro"));
        
        // Names must be ones Level.parse accepts, since the listener parses them. Adding the first
        // item selects it, so SEVERE is the initial level. The item event this fires is ignored
        // because logger is still null.
        jComboBoxLivelloLog.addItem("SEVERE");
        jComboBoxLivelloLog.addItem("WARNING");
        jComboBoxLivelloLog.addItem("INFO");
    }

    public Logger getLogger() {
        if (logger == null) {
            // An anonymous logger is not registered by name. Turning off parent handlers keeps
            // records from also reaching the root logger's handlers.
            logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            // Leaves the custom handler as the only output for this logger.
            for (Handler h : logger.getHandlers()) {
                // Rimuovo gli handler esistenti
                logger.removeHandler(h);
            }
            myCustomHandler = new MyCustomHandler(jLogArea);
            logger.addHandler(myCustomHandler);
            // Applies the current combo selection now, because selections made before the logger
            // existed were ignored. A null event is fine, since the listener reads getSelectedItem
            // directly.
            jComboBoxLivelloLogItemStateChanged(null); // Applico il livello selezionato nella combo
        }
        return logger;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jLogArea = new javax.swing.JTextArea();
        jLabelLivelloLog = new javax.swing.JLabel();
        jComboBoxLivelloLog = new javax.swing.JComboBox<>();
        jLabelFiltro = new javax.swing.JLabel();
        jTextFiltro = new javax.swing.JTextField();

        // Disposing happens anyway on close, but the windowClosing listener below runs first and
        // saves the window state.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jLogArea.setEditable(false);
        jLogArea.setColumns(20);
        jLogArea.setRows(5);
        jScrollPane1.setViewportView(jLogArea);

        jLabelLivelloLog.setText("jLabel1");

        // Fires for both the deselected and the newly selected item; each call reapplies whatever
        // is now selected.
        jComboBoxLivelloLog.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxLivelloLogItemStateChanged(evt);
            }
        });

        jLabelFiltro.setText("jLabel2");

        // The whole filter text is sent again on every key release, not just the typed character.
        jTextFiltro.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextFiltroKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelLivelloLog)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxLivelloLog, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelFiltro)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFiltro)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelLivelloLog)
                    .addComponent(jComboBoxLivelloLog, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFiltro)
                    .addComponent(jTextFiltro, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>                        

    /**
     * Writes state into the map the constructor created; with the no-arg constructor that map may
     * not exist yet.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
        // Salvataggio stato pre chiusura
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("AdvancedLogger");
        SalvataggiFrame.salva(this, valoriSalvati);

        dispose();
    }                                  

    private void jComboBoxLivelloLogItemStateChanged(java.awt.event.ItemEvent evt) {                                                     
        if (logger != null) {
            Object o = jComboBoxLivelloLog.getSelectedItem();
            if (o != null) {
                // Turns the item name into a Level constant, e.g. "WARNING" becomes Level.WARNING,
                // and hands it to the handler.
                Level l = Level.parse(o.toString());
                myCustomHandler.changeLogLevel(l);
            }
        }
    }                                                    

    private void jTextFiltroKeyReleased(java.awt.event.KeyEvent evt) {                                        
        myCustomHandler.changeFilter(jTextFiltro.getText());
    }                                       

    // Variables declaration                     
    private javax.swing.JComboBox<String> jComboBoxLivelloLog;
    private javax.swing.JLabel jLabelFiltro;
    private javax.swing.JLabel jLabelLivelloLog;
    private javax.swing.JTextArea jLogArea;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField jTextFiltro;
    // End of variables declaration                   

    public boolean hasSevereErrors() {
        // Delegates to the handler, so getLogger must have been called before this.
        return myCustomHandler.hasSevereErrors();
    }

    /**
     * Empty AcceleratedWindow actions: print, save and close do nothing for this window.
     */
    public void print() {
    }
    public void save() {
    }
    public void close() {
    }
}
