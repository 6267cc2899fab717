/*
 * Imports delays from a chosen file. The OK button starts a worker thread that runs carica, which
 * builds a lookup from location description to id, skips the leading header rows and hands each
 * remaining row to elaboraRiga. elaboraRiga parses the fields, finds the train's planned passage
 * nearest in time and passes a DatiScostamento to DBConnector, counting successes in salvati. The
 * state of one run (numeroDiRiga, idTipoCodice, mapDescrizioneLocalita, log, salvati) lives in
 * fields shared by these methods, and a non-null threadImportazione blocks a second run until
 * carica ends. The chosen charset, code type and last directory are kept in
 * TrenoMain.defaultData.salvataggi under nomeModulo, loaded on opening and saved on close.
 */
package com.cymelia.importazioni.SMAch;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Window that imports a delimited circulation file: rows of fields separated by ";", first field a
 * number (rows before the first such row are headers), 1 train number, 2 date (dd/MM/yyyy), 3 and 4
 * the location (its description is "3+4"), 5 passage (O origin, T terminus, A arrival or D
 * departure at a stop), 6 time, 7 delay in minutes. Each delay is stored against the planned
 * train's passage. The reading runs on a ThreadImportazione worker, not on the event thread.
 */
public class ImportazioneCircolatoSNCFSMA extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    /**
     * Key of this window's entry in TrenoMain.defaultData.salvataggi; caricaDati creates that
     * entry, and salvaDati and the file button read it without checking.
     */
    private static final String nomeModulo="ImportazioneCircolatoSNCFSMA";
    
    
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private DBConnector con;
    /**
     * Non-null while an import runs; set by the OK button and cleared in the finally block of
     * carica.
     */
    private ThreadImportazione threadImportazione;
    /**
     * Used as the regular expression of String.split; ";" has no special meaning there.
     */
    private String divisore;
    /**
     * Counts every line read, header lines included, so messages give the line's position in the
     * file.
     */
    private int numeroDiRiga;
    /**
     * Id of the code type chosen in the combo box; it picks which of each location's descriptions
     * is matched against fields 3 and 4.
     */
    private Integer idTipoCodice;
    /**
     * Maps a description under idTipoCodice to a location id and is rebuilt at each run. Locations
     * lacking such a description are left out, and a repeated description keeps the location met
     * last.
     */
    private Map<String,Integer> mapDescrizioneLocalita;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Receives every skip message and warning of a run; created anew in carica and finished after
     * the last row.
     */
    private ParserLog log;
    /**
     * Rows stored during the current run, reported when it ends.
     */
    private int salvati;
    
    /**
     * Builds only the form components and leaves every data field unset; the constructor taking a
     * TrenoBase is the one that prepares an import.
     */
    public ImportazioneCircolatoSNCFSMA() {
        threadImportazione=null;
        divisore=";";
        initComponents();
    }
    
    public ImportazioneCircolatoSNCFSMA(TrenoBase tb) {
        threadImportazione=null;
        divisore=";";
        
        // Obtained before anything else and handed back in close through releaseInterfacciaOrario.
        interfacciaOrario=InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        
        trenoBase=tb;
        // The program ends at once if the text bundle is missing or its VersioneProgramma text
        // differs from TrenoMain.versioneProgramma.
        try {
            testi=ResourceBundle.getBundle("com.cymelia.importazioni.SMAch.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        }
        catch(MissingResourceException e) {
            System.exit(0);
        }
        initComponents();
        con=new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
        // Both combo boxes are filled before caricaDati, which selects the saved values among
        // their items; caricaTesti needs the components built by initComponents.
        caricaCharset();
        caricaTipiCodice();
        caricaTesti();
        caricaDati();
    }
    
    private void caricaTesti() {
        setTitle(testi.getString("ImportazioneCircolatoSNCFSMA.titolo"));
        placeHolderFile.setPlaceholder(testi.getString("ImportazioneCircolatoSNCFSMA.file"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jButtonFile.setText(testi.getString("ImportazioneCircolatoSNCFSMA.sfoglia"));
        jButtonOk.setText(testi.getString("Generic.OK"));
        jLabelCharset.setText(testi.getString("ImportazioneCircolatoSNCFSMA.charset"));
        jLabelTipoCodice.setText(testi.getString("ImportazioneCircolatoSNCFSMA.tipoCodice"));
    }
    
    /**
     * With nothing saved, the code type defaults to the first name of getNomiTipiCodice, or null
     * if there are none, and the charset defaults to the platform default.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo))
            TrenoMain.defaultData.salvataggi.put(nomeModulo,new HashMap<String,Object>());
        Map<String,Object> valoriSalvati=TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", (interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty()?null:interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next())));
        jComboBoxCharset.setSelectedItem(valoriSalvati.getOrDefault("Charset",Charset.defaultCharset().toString()));
    }
    
    /**
     * A null selection is not stored, so the value saved earlier stays in the map.
     */
    private void salvaDati() {
        Map<String,Object> valoriSalvati=TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this,valoriSalvati);
        if (null!=jComboBoxTipoCodice.getSelectedItem())
            valoriSalvati.put("TipoCodice",jComboBoxTipoCodice.getSelectedItem());
        if (null!=jComboBoxCharset.getSelectedItem())
            valoriSalvati.put("Charset",jComboBoxCharset.getSelectedItem());
    }
    
    /**
     * Runs on the worker thread. It returns early, after a dialog, when the file name is empty or
     * unreadable. On any exit, including a read error, the finally block clears threadImportazione
     * so OK works again. An IOException is only printed, which skips the summary line and
     * log.finish.
     */
    private void carica() {
        try {
            String nomeFile=placeHolderFile.getText().trim();
            if (false==controllaFile(nomeFile)) {
                return;
            }
            // The combo's names come from Charset.availableCharsets, so forName finds them.
            Charset charset=Charset.forName((String)jComboBoxCharset.getSelectedItem());
            idTipoCodice=interfacciaOrario.getDatiComuni().getNomiTipiCodice().get((String)jComboBoxTipoCodice.getSelectedItem());
            mapDescrizioneLocalita=new HashMap<>();
            for (DatiLocalita dl:interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                String descr=dl.mappaDescrizioni.getOrDefault(idTipoCodice, null);
                if (descr!=null)
                    mapDescrizioneLocalita.put(descr, dl.idLocalita);
            }
            
            log=new ParserLog();
            salvati=0;
            try {
                FileInputStream is=new FileInputStream(nomeFile);
                InputStreamReader isr = new InputStreamReader(is, charset);
                BufferedReader br = new BufferedReader(isr);
                // Reset here so each run numbers lines from the start of the file.
                numeroDiRiga=0;
                String rigaIn=br.readLine();
                // salta tutte le righe di intestazione iniziali
                while (rigaIn!=null && isHeader(rigaIn)) {
                    numeroDiRiga++;
                    rigaIn=br.readLine();
                }
                // Only leading lines count as headers; a later line whose first field is not a
                // number still goes to elaboraRiga and is skipped there.
                while (rigaIn!=null) {
                    numeroDiRiga++;
                    jLabelStato.setText(MessageFormat.format(testi.getString("ImportazioneCircolatoSNCFSMA.elaborazioneRiga"),numeroDiRiga));
                    elaboraRiga(rigaIn);
                    rigaIn=br.readLine();
                }
                br.close();
                // The count covers only rows whose write returned true.
                addEvent("Deviations stored: "+salvati);
                log.finish();
            }
            catch(IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
        finally {
            threadImportazione=null;
        }
    }
    
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        placeHolderFile = new com.cymelia.fondamentali.PlaceHolderTextField();
        jButtonFile = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jButtonOk = new javax.swing.JButton();
        jLabelStato = new javax.swing.JLabel();
        jComboBoxTipoCodice = new javax.swing.JComboBox<>();
        jLabelTipoCodice = new javax.swing.JLabel();
        jComboBoxCharset = new javax.swing.JComboBox<>();
        jLabelCharset = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonFile.setText("jButton1");
        jButtonFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFileActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jButtonOk.setText("jButton3");
        jButtonOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });

        jLabelStato.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelStato.setText(" ");

        jLabelTipoCodice.setText("jLabel1");

        jLabelCharset.setText("jLabel1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(placeHolderFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonFile))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOk)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelStato, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jComboBoxCharset, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelCharset)
                        .addGap(18, 18, 18)
                        .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelTipoCodice)
                        .addGap(0, 303, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(placeHolderFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelTipoCodice))
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxCharset, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelCharset)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jButtonOk)
                    .addComponent(jLabelStato))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Ignores the click while an import is still running, so a second click during a run starts
     * nothing.
     */
    private void jButtonOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOkActionPerformed
        if (threadImportazione!=null)
            return;
        threadImportazione=new ThreadImportazione(this);
        threadImportazione.start();
    }//GEN-LAST:event_jButtonOkActionPerformed

    private void jButtonFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFileActionPerformed
        JFileChooser jfc=new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new SimpleFilter("csv"));
        // Opens in the folder of the last chosen file, which is stored below when a file is
        // approved.
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory")!=null)
            jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        int response=jfc.showOpenDialog(this);
        if (response==JFileChooser.APPROVE_OPTION) {
            placeHolderFile.setText(jfc.getSelectedFile().getPath());
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }//GEN-LAST:event_jButtonFileActionPerformed

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonFile;
    private javax.swing.JButton jButtonOk;
    private javax.swing.JComboBox<String> jComboBoxCharset;
    private javax.swing.JComboBox<String> jComboBoxTipoCodice;
    private javax.swing.JLabel jLabelCharset;
    private javax.swing.JLabel jLabelStato;
    private javax.swing.JLabel jLabelTipoCodice;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderFile;
    // End of variables declaration//GEN-END:variables

    private class ThreadImportazione extends Thread {
        private ImportazioneCircolatoSNCFSMA ic;
        private ThreadImportazione(ImportazioneCircolatoSNCFSMA ic) {
            this.ic=ic;
        }
        
        /**
         * Runs the whole import on this thread, leaving the event dispatch thread free.
         */
        @Override
        public void run() {
            ic.carica();
        }
    }

    @Override
    public void print() {
        
    }
    
    @Override
    public void save() {
        
    }
    
    /**
     * Releases the timetable interface, then saves the settings and disposes; reached from both
     * the Annulla button and the window's closing event.
     */
    @Override
    public void close() {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        salvaDati();
        dispose();
    }


    /**
     * Fills the combo with code-type names; carica turns the chosen name back into its id through
     * the same map.
     */
    private void caricaTipiCodice() {
        jComboBoxTipoCodice.removeAllItems();
        for (String str:interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet())
            jComboBoxTipoCodice.addItem(str);
    }

    /**
     * Lists every charset the platform supports and preselects the default, which caricaDati may
     * then replace.
     */
    private void caricaCharset() {
        Map<String,Charset> charsets=Charset.availableCharsets();
        jComboBoxCharset.removeAllItems();
        for (String descr :charsets.keySet())
            jComboBoxCharset.addItem(descr);
        jComboBoxCharset.setSelectedItem(Charset.defaultCharset().toString());
    }

    /**
     * Shows a warning and returns false for an empty name, or for a path that does not exist or
     * cannot be read.
     */
    private boolean controllaFile(String fileName) {
        if (fileName.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneCircolatoSNCFSMA.fileVuoto"), testi.getString("ImportazioneCircolatoSNCFSMA.fileVuotoTitolo"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        File f=new File(fileName);
        if (f.exists()&&f.canRead())
            return true;
        TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneCircolatoSNCFSMA.fileNonValido"), testi.getString("ImportazioneCircolatoSNCFSMA.fileNonValidoTitolo"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /**
     * A line is a header when its first field does not parse as an int. For example, "Train;Date"
     * is a header and "12;4711;..." is not.
     */
    private boolean isHeader(String rigaIn) {
        try {
            Integer.parseInt(rigaIn.split(divisore, -1)[0]);
            return false;
        }
        catch(Exception ex) {
            return true;
        }
    }

    /**
     * A row with fewer than eight fields only draws a warning. The reads that follow then throw on
     * the missing index, and the row is skipped as unreadable. A row is also dropped, with a log
     * line, for an unknown train number, or for a train with no passage at that location carrying
     * the needed time.
     */
    private void elaboraRiga(String rigaIn) {
        String []rigaSplit=rigaIn.split(divisore,-1);
        if (rigaSplit.length<8)
            addEvent(MessageFormat.format(testi.getString("ImportazioneCircolatoSNCFSMA.warningRigaNonCompleta"),numeroDiRiga));
        String numeroTreno=null;
        Integer idLocalita=null;
        String tipoPassaggio;
        Date data;
        Integer ora;
        Integer delta;
        // Each step ends the row, with a line in the log, on either an exception or a null result,
        // so the remaining rows are still imported.
        try {
            numeroTreno=ricavaNumeroTreno(rigaSplit);
        }
        catch (Exception ex) {
            addEvent("Line "+numeroDiRiga+" skipped: unreadable train number");
            return;
        }
        if (numeroTreno==null) {
            addEvent("Line "+numeroDiRiga+" skipped: no train number");
            return;
        }
        try {
                idLocalita=ricavaIdLocalita(rigaSplit);
        }
        catch (Exception ex) {
            addEvent("Line "+numeroDiRiga+" skipped: unreadable location");
            return;
        }
        if (idLocalita==null) {
            addEvent("Line "+numeroDiRiga+" skipped: no location");
            return;
        }
        try {
            tipoPassaggio=ricavaTipoPassaggio(rigaSplit);
        }
        catch (Exception ex) {
            addEvent("Line "+numeroDiRiga+" skipped: unreadable passage type");
            return;
        }
        if (tipoPassaggio==null) {
            addEvent("Line "+numeroDiRiga+" skipped: no passage type");
            return;
        }
        try {
            data=ricavaData(rigaSplit);
        }
        catch (Exception ex) {
            addEvent("Line "+numeroDiRiga+" skipped: unreadable date");
            return;
        }
        if (data==null) {
            addEvent("Line "+numeroDiRiga+" skipped: no date");
            return;
        }
        try {
            ora=ricavaOraSecondi(rigaSplit);
        }
        catch (Exception ex) {
            addEvent("Line "+numeroDiRiga+" skipped: unreadable time");
            return;
        }
        if (ora==null) {
            addEvent("Line "+numeroDiRiga+" skipped: no time");
            return;
        }
        try {
            delta=ricavaDeltaSecondi(rigaSplit);
        }
        catch (Exception ex) {
            addEvent("Line "+numeroDiRiga+" skipped: unreadable delay");
            return;
        }
        if (delta==null) {
            addEvent("Line "+numeroDiRiga+" skipped: no delay");
            return;
        }
        IDTreno idTreno=interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
        if (idTreno==null) {
            addEvent("Line "+numeroDiRiga+": unknown train "+numeroTreno);
            return;
        }
        // An origin has a departure, a terminus an arrival; at a stop the row says which one.
        boolean partenza=tipoPassaggio.equals("PN") || (tipoPassaggio.equals("FN") && rigaSplit[5].trim().equalsIgnoreCase("D"));
        // Of the passages of the train at the location, the one whose scheduled time of day is
        // nearest to the time of the row; a scheduled time past midnight means the train set off
        // the day before.
        DatiPercorsoLocalita trovato=null;
        int orarioTrovato=0;
        for (DatiPercorsoLocalita dpl:interfacciaOrario.getTreni().getPercorso(idTreno)) {
            Integer orario=partenza?dpl.oraPartenza:dpl.oraArrivo;
            // Passages lacking the time of the needed direction are passed over, and the strict <
            // keeps the first passage found when two are equally near.
            if (dpl.idLocalita==idLocalita && orario!=null && (trovato==null || distanzaOre(orario,ora)<distanzaOre(orarioTrovato,ora))) {
                trovato=dpl;
                orarioTrovato=orario;
            }
        }
        if (trovato==null) {
            addEvent("Line "+numeroDiRiga+": train "+numeroTreno+" has no such passage");
            return;
        }
        DatiScostamento ds=new DatiScostamento();
        ds.idTreno=idTreno.getIDTreno();
        ds.passaggio=trovato.passaggio;
        // Subtracts the whole days held in the scheduled time from the offset given by
        // differenzaDate. A scheduled 90000 s (25:00) subtracts 1, while a scheduled 36000 s
        // subtracts 0.
        ds.giornata=CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, data)-orarioTrovato/86400;
        ds.ora=ora;
        ds.differenza=delta;
        ds.partenza=partenza;
        // Only a write that returned true is counted.
        if (con.inserisciScostamento(ds))
            salvati++;
    }

    private void addEvent(String descr) {
        log.addEvent(descr);
    }

    /** The distance in seconds between two times of day, over midnight too. */
    private static int distanzaOre(int orario, int ora) {
        // Times past 24 hours are first reduced by the modulo. Example: 86100 (23:55) and 300
        // (00:05) give d = 85800, and the result is 86400-85800 = 600.
        int d=Math.abs(orario%86400-ora%86400);
        return Math.min(d, 86400-d);
    }

    private String ricavaNumeroTreno(String[] rigaSplit) {
        // Field 1, trimmed, is looked up by getIDTrenoDaNumero as text.
        return rigaSplit[1].trim();
    }
    
    private Integer ricavaIdLocalita(String []rigaSplit) {
        // Fields 3 and 4 are joined with "+", for example "ABC" and "1" give "ABC+1", and looked
        // up among the descriptions of the chosen code type. The result is null when the
        // description is unknown.
        String descrizione=rigaSplit[3].trim()+"+"+rigaSplit[4].trim();
        return mapDescrizioneLocalita.getOrDefault(descrizione,null);
    }
    
    private String ricavaTipoPassaggio(String []rigaSplit) {
        // The letter's case is ignored. A and D both give FN, so elaboraRiga reads field 5 again
        // to tell them apart.
        switch(rigaSplit[5].trim()) {
            case "O":
            case "o":
                return "PN";
            case "T":
            case "t":
                return "AN";
            case "A":
            case "a":
                return "FN";
            case "D":
            case "d":
                return "FN";
        }
        return null;
    }
    
    /**
     * SimpleDateFormat is lenient by default, so an out-of-range day such as 32/01/2024 rolls over
     * into February instead of failing.
     */
    private Date ricavaData(String []rigaSplit) throws ParseException {
        // Field 2, for example "15/01/2024".
        return new SimpleDateFormat("dd/MM/yyyy").parse(rigaSplit[2].trim());
    }
    
    private Integer ricavaOraSecondi(String []rigaSplit) {
        // Field 6, as "HH:mm", "HH:mm:ss", "HHmm" or "HHmmss"; null when it is no time.
        String ora=rigaSplit[6].trim();
        // A five-character value with ':' at index 2, such as "08:30", gets ":00" appended before
        // parsing; other forms pass unchanged.
        return new StandardOraParser().parsaOra(ora.length()==5 && ora.charAt(2)==':' ? ora+":00" : ora);
    }
    
    private Integer ricavaDeltaSecondi(String []rigaSplit) {
        // Field 7 is in whole minutes and is converted to seconds, so "3" gives 180. A non-integer
        // throws, and the row is skipped.
        return 60*Integer.parseInt(rigaSplit[7].trim());
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        
    }

    @Override
    public void aggiornaBottoneSalva() {
        
    }

}
