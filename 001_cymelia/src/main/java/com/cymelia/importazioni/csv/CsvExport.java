/*
 * A Swing window that exports timetable data for a chosen set of trains to a CSV file. The
 * constructor loads the localized texts, builds the code-type combo model, lays out the form, then
 * restores saved settings. OK starts a background thread that runs esporta. esporta turns the
 * typed train-number patterns into train IDs, asks for a target file, packs the options into
 * InformazioniEsportazione and passes them to CSVWriter.esporta. Settings live under one module
 * key in TrenoMain.defaultData.salvataggi: caricaDati reads them at construction and salvaDati
 * writes them on close, and esporta updates the last-used directory after each chosen file.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class CsvExport extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

    /**
     * Key of this window's entry in the shared salvataggi map; caricaDati creates that entry, and
     * esporta and salvaDati fetch it without checking that it exists.
     */
    private static final String nomeModulo = "CSVExport";
    
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private ParserLog log;

    /**
     * Non-null while an export is running; jButtonOKActionPerformed ignores clicks while it is
     * set, and the finally block in esporta clears it.
     */
    private ThreadEsportazione threadEsportazione = null;

    /**
     * Only builds the form: no bundle, timetable interface or saved settings are loaded, so
     * trenoBase, testi and tipoCodiceModel stay null.
     */
    public CsvExport() {
        initComponents();
    }
    
    /**
     * Costruttore
     * @param tb base che deve utilizzare
     */
    public CsvExport(TrenoBase tb) {
        trenoBase = tb;
        // The interface is obtained against this window as owner, and close gives it back through
        // releaseInterfacciaOrario(this).
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        try {
            // The process exits if the bundle for TrenoMain.lingua is missing, if it lacks the
            // VersioneProgramma key, or if that value differs from TrenoMain.versioneProgramma.
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.csv.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // The model must exist before initComponents, because the combo box is given this model
        // there.
        tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        initComponents();
        // caricaTesti must follow initComponents, since it sets text on the components created
        // there; caricaDati runs last because it also creates the salvataggi entry that the other
        // methods read.
        caricaTesti();
        caricaDati();
    }
    
    /**
     * Esportazione
     */
    @SuppressWarnings("empty-statement")
    private void esporta() {
        // noExport suppresses the closing dialog in finally; it is set when the list is empty (a
        // warning was already shown) or the file chooser is not approved. Otherwise errore chooses
        // between the success and error messages.
        boolean errore = false;
        boolean noExport = false;
        // File dove esportare
        File file;

        try {
            // Salva lista di treni esportati
            Set<IDTreno> setTreni = new LinkedHashSet<>();

            // Numeri treno separati da virgole o a capo
            if (!(jTextAreaNumeriTreno.getText().trim().isEmpty())) {
                // Newlines become commas before splitting, so "101,205\n310" yields "101", "205"
                // and "310". Each piece is trimmed and then looked up separately.
                String[] lista = jTextAreaNumeriTreno.getText().replaceAll("\n", ",").split(",");

                for (String glob : lista) {
                    // The LinkedHashSet drops IDs matched by more than one entry and keeps the
                    // order in which they were first matched.
                    setTreni.addAll(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlob(glob.trim()));
                }
            }
            
            // Returning here still runs the finally block, which unlocks the window and, because
            // noExport is set, shows no second dialog.
            if (setTreni.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CsvExport.listaTreniVuota"), testi.getString("CsvExport.erroreEsportazioneTitolo"), JOptionPane.WARNING_MESSAGE);
                noExport = true;
                return;
            }

            JFileChooser jfc = new JFileChooser();
            jfc.setAcceptAllFileFilterUsed(true);
            jfc.setDialogTitle(testi.getString("CsvExport.selezionaFile"));
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            FileFilter filter = new SimpleFilter("csv");
            jfc.setFileFilter(filter);
            // Restores the last-used directory. A RuntimeException, such as a ClassCastException
            // when the stored value is not a File, is ignored and the chooser keeps its default
            // directory.
            if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) {
                try {
                    jfc.setCurrentDirectory(
                            (File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory")
                    );
                } catch (RuntimeException ex) {
                    ;
                }
            }
            // Any answer other than approve, whether cancel, close or error, ends the method
            // without exporting and without a message.
            int response = jfc.showOpenDialog(this);
            if (response != JFileChooser.APPROVE_OPTION) {
                noExport = true;
                return;
            }
            file = jfc.getSelectedFile();
            // The extension is appended only when the canonical path does not already end in
            // ".csv", so "orario" becomes "orario.csv" and "orario.txt" becomes "orario.txt.csv".
            if (!file.getCanonicalPath().endsWith(".csv")) {
                file = new File(file.getCanonicalPath() + ".csv");
            }
            // Remembers the parent directory for the next export; salvaDati keeps it because it
            // writes into the same map.
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", file.getParentFile());

            // These TrenoFrame calls are paired with sblocca in the finally block, which runs on
            // every exit path after this point.
            setInCaricamento(testi.getString("CsvExport.esportazioneInCorso"));
            setIndeterminate(true);
            setAnnullabile(false);

            // A new log is created for each export that gets this far; finally calls finish on
            // whatever log the field holds, if it is non-null.
            log = new ParserLog();
            
            IDatiTipoCodice tipoCodice = tipoCodiceModel.getSelectedItem();
            
            // Bundles every input for CSVWriter.esporta. The separator is "," when the comma radio
            // button is selected and ";" otherwise.
            InformazioniEsportazione ie = new InformazioniEsportazione();
            ie.setTreni = setTreni;
            ie.file = file;
            ie.trenoBase = trenoBase;
            ie.rme = this;
            ie.tipoCodice = tipoCodice;
            ie.skipInterpolato = jCheckBoxSkipInterpolations.isSelected();
            ie.separator = jRadioButtonVirgola.isSelected() ? "," : ";";
            
            // A false return from CSVWriter.esporta, or any exception thrown in this try block,
            // sets errore and leads to the warning dialog.
            errore = !CSVWriter.esporta(interfacciaOrario, ie);
            
        } catch (Exception e) {
            e.printStackTrace();
            errore = true;
        } finally {
            // Clearing the field on every exit path lets a later OK click start a new export.
            threadEsportazione = null;
            sblocca();
            if (log != null) {
                log.finish();
            }
            if (!noExport) {
                if (!errore) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("CsvExport.esportazioneCompletata"), testi.getString("CsvExport.esportazioneCompletataTitolo"), JOptionPane.PLAIN_MESSAGE);
                } else {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("CsvExport.erroreEsportazione"), testi.getString("CsvExport.erroreEsportazioneTitolo"), JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }


    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupSeparator = new javax.swing.ButtonGroup();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaNumeriTreno = new javax.swing.JTextArea();
        jComboBoxTipoCodice = new javax.swing.JComboBox<>();
        jLabelTipoCodice = new javax.swing.JLabel();
        jButtonOK = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jLabelListaTreni = new javax.swing.JLabel();
        jCheckBoxSkipInterpolations = new javax.swing.JCheckBox();
        jLabelSeparator = new javax.swing.JLabel();
        jRadioButtonVirgola = new javax.swing.JRadioButton();
        jRadioButtonPuntoEVirgola = new javax.swing.JRadioButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jTextAreaNumeriTreno.setColumns(20);
        jTextAreaNumeriTreno.setRows(5);
        jScrollPane1.setViewportView(jTextAreaNumeriTreno);

        // The combo box shares tipoCodiceModel, so esporta reads the chosen code type from the
        // model and not from the combo box.
        jComboBoxTipoCodice.setModel(tipoCodiceModel);

        // Placeholder labels; caricaTesti replaces them with localized text once the form is
        // built.
        jLabelTipoCodice.setText("jLabel2");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("Cancel");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelListaTreni.setText("jLabel2");

        jCheckBoxSkipInterpolations.setText("skip int");

        jLabelSeparator.setText("sep");

        buttonGroupSeparator.add(jRadioButtonVirgola);
        // Comma is the initial choice; caricaDati then applies the saved separator.
        jRadioButtonVirgola.setSelected(true);
        jRadioButtonVirgola.setText(",");

        buttonGroupSeparator.add(jRadioButtonPuntoEVirgola);
        jRadioButtonPuntoEVirgola.setText(";");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jComboBoxTipoCodice, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelTipoCodice))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelListaTreni)
                            .addComponent(jCheckBoxSkipInterpolations)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelSeparator)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jRadioButtonVirgola)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jRadioButtonPuntoEVirgola)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelListaTreni, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxSkipInterpolations)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSeparator)
                    .addComponent(jRadioButtonVirgola)
                    .addComponent(jRadioButtonPuntoEVirgola))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // Only one export runs at a time; clicks made while threadEsportazione is set do nothing.
        if (threadEsportazione != null) {
            return;
        }
        threadEsportazione = new ThreadEsportazione(this);
        // esporta, including its file chooser and message dialogs, runs on this new thread rather
        // than on the Swing event thread.
        threadEsportazione.start();

    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    public void print() {
    }

    public void save() {
    }    

    
    /**
     * Shared by window closing and the Cancel button. Settings are saved before the timetable
     * interface is released and the window is disposed.
     */
    public void close() {
        super.closeTrenoFrame();
        annullaTask();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }

    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * A thread whose only job is to call esporta on the window it was given.
     */
    private class ThreadEsportazione extends Thread {

        CsvExport rme;

        private ThreadEsportazione(CsvExport rme) {
            super();
            this.rme = rme;
        }

        @Override
        public void run() {
            rme.esporta();
        }
    }

    /**
     * Forwards to the log of the current or last export; log is null until esporta has created
     * one.
     */
    protected void addEvent(String add) {
        log.addEvent(add, false);
    }

    
    /**
     * A plain holder that esporta fills one field at a time. Its fields have package access, so
     * classes in this package, such as CSVWriter, can read them directly.
     */
    protected class InformazioniEsportazione {
        File file;
        Set<IDTreno> setTreni;
        TrenoBase trenoBase;
        IDatiTipoCodice tipoCodice;
        CsvExport rme;
        boolean skipInterpolato;
        String separator;
    }

    
    /**
     * Values of the wrong type for the checkbox and code type are caught and skipped, leaving the
     * defaults in place. The separator falls back to comma when no value is stored.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        if (valoriSalvati.containsKey("saltaInterpolazioni")) {
            try {
                jCheckBoxSkipInterpolations.setSelected((Boolean) valoriSalvati.get("saltaInterpolazioni"));
            } catch (Exception e) {
                ;
            }
        }
        SalvataggiFrame.carica(this, valoriSalvati);
        if (valoriSalvati.containsKey("TipoCodice")) {
            try {
                tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("TipoCodice"));
            } catch (Exception e) {
                ;
            }
        }
        
        // getOrDefault returns true when the key is absent, which selects the comma radio button.
        boolean isSeparatoreVirgola = (boolean) valoriSalvati.getOrDefault("isSeparatoreVirgola", true);
        if (isSeparatoreVirgola) {
            jRadioButtonVirgola.setSelected(true);
        } else {
            jRadioButtonPuntoEVirgola.setSelected(true);
        }
    }
    
    /**
     * Writes the same three keys that caricaDati reads, plus whatever SalvataggiFrame.salva stores
     * for this frame.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
        valoriSalvati.put("saltaInterpolazioni", jCheckBoxSkipInterpolations.isSelected());
        valoriSalvati.put("isSeparatoreVirgola", jRadioButtonVirgola.isSelected());
    }

    public void aggiornaBottoneSalva() {
    }

    /**
     * Replaces anything typed in the text area with the given list; esporta parses that list on
     * the next OK.
     */
    @Override
    public void updateTrainsList(String trainsList) {
        jTextAreaNumeriTreno.setText(trainsList);
    }

    /**
     * Any key missing from the bundle makes getString throw MissingResourceException, which is not
     * caught here.
     */
    private void caricaTesti() {
        this.setTitle(testi.getString("CsvExport.titolo"));
        jLabelTipoCodice.setText(testi.getString("CsvExport.tipoCodice"));
        jLabelListaTreni.setText(testi.getString("CsvExport.listaTreni"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jCheckBoxSkipInterpolations.setText(testi.getString("CsvExport.saltaInterpolazioni"));
        jLabelSeparator.setText(testi.getString("CsvExport.separatore"));
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupSeparator;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JCheckBox jCheckBoxSkipInterpolations;
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private javax.swing.JLabel jLabelListaTreni;
    private javax.swing.JLabel jLabelSeparator;
    private javax.swing.JLabel jLabelTipoCodice;
    private javax.swing.JRadioButton jRadioButtonPuntoEVirgola;
    private javax.swing.JRadioButton jRadioButtonVirgola;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Holds the comma- or newline-separated train patterns that esporta reads.
     */
    private javax.swing.JTextArea jTextAreaNumeriTreno;
    // End of variables declaration//GEN-END:variables
}
