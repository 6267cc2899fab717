/*
 * Reads a Queensland Rail CSV of actual train times and stores, for each timetable train and route
 * point it can match, the deviations of arrival and departure from the planned times. The
 * constructor opens a timetable interface, fills the code-type combo and restores saved settings,
 * and selecting a code type sets idTipoCodice. Opening a file builds lookup maps and passes every
 * line, in file order, to processaRiga. processaRiga keeps the previous row's train, date and
 * position to step along the matched train's route, and writes each deviation through DBConnector.
 * Closing saves the window settings and releases the timetable interface.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

/**
 * Finestra per l'importazione dei dati di circolato di Queensland Rail.
 * 
 */
public class ImportaCircolatoQueenslandRail extends TrenoFrame implements TimetableRefreshable {

    /**
     * Key under which this window's settings (position, selected code type, last directory) live
     * in TrenoMain.defaultData.salvataggi.
     */
    private static final String nomeModulo = "ImportaCircolatoQueenslandRail";
    
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private DBConnector con;
    /**
     * Run name in the form number-suffix mapped to the numeric train id; rebuilt for every
     * imported file.
     */
    private Map<String, Integer>  mapNumeriTreni;
    /**
     * Description under the selected code type mapped to a location id; filled before each import.
     */
    private Map<String, Integer> mapNomiFermate;
    private Map<String, Integer> mapNomiArchi;
    /**
     * Id of the code type picked in the combo; -1 until a selection is handled.
     */
    private int idTipoCodice;
    /**
     * Position along the route of the last processed row, counted from 1; with
     * numeroTrenoPrecedente and giornoPrecedente it tells whether a row continues the same run.
     */
    private int progressivaPrecedente;
    private String numeroTrenoPrecedente;
    /**
     * Suffix (1 to 9) of the run matched for the current train number and date.
     */
    private int suffissoTreno;
    private String giornoPrecedente;
    private SimpleDateFormat sdf;
    private MyTimeFormat stf;
    private ParserLog log;
    /**
     * Route of the currently matched run; entry progressiva - 1 is the stop a row refers to.
     */
    private List<DatiPercorsoLocalita> percorso;
    private InterfacciaOrario interfacciaOrario;
    
    /** Form Creato da NetBeans */
    public ImportaCircolatoQueenslandRail(){
        
        // Builds only the widgets and icon; no timetable interface, connector or formats are set
        // up here.
        initComponents();
        setIconImage(TrenoMain.trenoNaming.getWindowIcon());
        
    }
    
    /** Costruttore della classe. */
    public ImportaCircolatoQueenslandRail(TrenoBase tb) {
        
        trenoBase = tb;
        // The interface is registered against this window and released in close().
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase,this);        
        
        try {
            
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi", TrenoMain.lingua);
            // A missing bundle or one whose VersioneProgramma differs from the running program
            // ends the whole process.
            if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);

        } catch (MissingResourceException e) {
            System.exit(0);
        }
        
       //Non e' ammissibile eseguire l'importazione del circolato su un orario bloccato
        if (tb.datiScenario.editabile){
            // When the scenario's editabile flag is set, the warning is shown and the constructor
            // returns before initComponents, so no widgets, connector or formats exist.
            TrenoOptionPane.showMessageDialog(trenoBase.trenoMain,testi.getString("Generic.importazioneCircolatoSuBloccato"),"",javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        } 

        initComponents();

        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        // Every deviation is written through this connector, bound to the main connection and the
        // current scenario id.
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        sdf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
        // Parses the arrival and departure fields (columns 4 and 6) as hours and minutes.
        stf = new MyTimeFormat("HH:mm");
        jComboBoxTipiCodice.removeAllItems();
        idTipoCodice = -1;

        // Drops the designer's placeholder items; adding the first name to the emptied model
        // selects it, so the action handler sets idTipoCodice.
        jComboBoxTipiCodice.removeAllItems();
        // Only the names go into the combo; the matching numeric id is looked up again in
        // jComboBoxTipiCodiceActionPerformed.
        for (String descrTipoCodice : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipiCodice.addItem(descrTipoCodice);
        }
        
        //Caricamento dei dati salvati.
        caricaDati();
        
    }
    
    /** Faccio il salvataggio delle impostazioni specifiche di questa finestra in defaultData. */
    private void salvaDati(){
        
        // Relies on caricaDati having created this entry; get returns the same map that is then
        // updated in place.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        
        //Salavataggio automatico delle posizioni relative
        SalvataggiFrame.salva(this, valoriSalvati);
        
        //Salvataggio delle componenti specifiche non standard di swing
        valoriSalvati.put("TipoCodice", jComboBoxTipiCodice.getSelectedItem());
    }
    
    /** Caricamento dei dati da salvataggi in defaultData. */ 
    private void caricaDati(){
        
        //Se non ci sono salvataggi inizializzo dove andrò a mettere i salvataggi.
        if(!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        // If no code type was saved, the first name in the map is chosen, or null when the map is
        // empty.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        
        //Caricamento automatico posizioni relative
        SalvataggiFrame.carica(this, valoriSalvati);
        
        //Caricamento delle componenti non standard di swing
        jComboBoxTipiCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", (interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next())));
        
    }
    
    /** Metodo per la chiusura della finestra. */
    public void close(){
        
        // Settings are saved before the interface is released and the window disposed, so the
        // combo still holds its selection.
        super.closeTrenoFrame();
        
        //salvo i dati, quindi rilascio l'interfaccia orario e infine disporre.
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
        
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
 
        jLabel1 = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        jButtonApriFile = new JButton();
        jButtonAnnulla = new JButton();
 
        // Closing the window does nothing by itself; the listener below routes it through close()
        // so the settings are saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
 
        jLabel1.setText("Type name");
 
        // Placeholder items replaced with real code-type names in the constructor.
        jComboBoxTipiCodice.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxTipiCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });
 
        jButtonApriFile.setText("Open file");
        jButtonApriFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApriFileActionPerformed(evt);
            }
        });
 
        // Placeholder text replaced by the localized Generic.Annulla string in the constructor.
        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });
 
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonApriFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApriFile)
                    .addComponent(jButtonAnnulla))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
 
        pack();
    }// </editor-fold>

    private void jButtonApriFileActionPerformed(ActionEvent evt){
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle("Open Queensland Rail timetable file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter  filter = new SimpleFilter("csv");
        // The csv filter is preselected, but the accept-all filter stays available.
        jfc.setFileFilter(filter);
        
        //Impostazione della cartella corrente alla cartella da cui ho importato l'ultima volta.
        if(TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        
        int response = jfc.showOpenDialog(this);
        
        // A cancelled dialog leaves the saved directory and all import state untouched.
        if(response == JFileChooser.APPROVE_OPTION){
 
            //Salvataggio della cartella da cui ho importato.
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
            
            File f = jfc.getSelectedFile();
            try {
                //importo il file
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                // Run ids start empty for each file; they are added as runs are matched in
                // processaRiga.
                mapNumeriTreni = new HashMap<>();
                mapNomiFermate = new HashMap<>();
                // A description shared by several locations keeps only the last one iterated, and
                // locations without a description for this code type go under the null key.
                for (Iterator<DatiLocalita> iDL = interfacciaOrario.getInfrastruttura().mapLocalita().values().iterator();iDL.hasNext();){
                    DatiLocalita dl = iDL.next();
                    mapNomiFermate.put(dl.mappaDescrizioni.get(idTipoCodice), dl.idLocalita);
                }
                mapNomiArchi = new HashMap<>();
                // Same keying for arcs: description under the selected code type mapped to the arc
                // id.
                for (Iterator<DatiArco> iDA = interfacciaOrario.getInfrastruttura().mapArchi().values().iterator();iDA.hasNext();){
                    DatiArco da = iDA.next();
                    mapNomiArchi.put(da.mappaDescrizioni.get(idTipoCodice), da.idArco);
                }
                progressivaPrecedente = -10;
                
                log = new ParserLog();
                log.setVisible(true);
                String line = br.readLine();
                // Lines must be read in file order, since a row that continues a run relies on the
                // state left by the row before it.
                while (line != null) {
                    processaRiga(line);
                    line = br.readLine();
                }
                br.close();
                log.finish();
            } catch (IOException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        }
    }
    
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        close();
    }
    
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {
        close();
    }

    private void jComboBoxTipiCodiceActionPerformed(java.awt.event.ActionEvent evt) {
        String sel = (String) jComboBoxTipiCodice.getSelectedItem();
        if (sel != null) {
            // Unboxes the id of the chosen name; a null selection while the combo is being emptied
            // is ignored.
            idTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice().get(sel);
        }
    }

    private void processaRiga(String line){
        // The limit -1 keeps trailing empty fields, so a row that ends with an empty departure
        // still has a field for it.
        String[] ln = line.split(";", -1);
        try {
            String giorn = ln[0];
            // The header row, whose first field is pkdDate in any case, carries no data.
            if (giorn.equalsIgnoreCase("pkdDate")){
                return;
            }
            // The date is in "dd-MMM-yy" form; the month abbreviation is parsed in the English
            // locale.
            Date giorno = sdf.parse(giorn);
            // Day offset of this row from the scenario's start date, stored with each deviation.
            int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, giorno);
            String numeroTreno = ln[1];
            int progressiva = progressivaPrecedente;
            // A row with the same train number and date as the previous good row moves one stop
            // along the route: three consecutive rows for one train on one day give positions 1, 2
            // and 3, i.e. route entries 0, 1 and 2.
            if ((numeroTreno.equals(numeroTrenoPrecedente)) && (giorn.equals(giornoPrecedente))){
                progressiva++;
            } else {
                progressiva = 1;
                // New run: tries number-1, number-2 and onward until a train exists that also runs
                // on the first day of the timetable.
                int suffissoTemp = 0;
                IDTreno idTreno = null;
                while (idTreno == null && suffissoTemp < 10){
                    suffissoTemp++;
                    idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno + "-" + suffissoTemp);
                    if (idTreno != null){
                        //il suffisso e' ok, ma il treno deve circolare nel primo giorno dell'orario.
                        LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
                        // A train with no periodicity entries is accepted without the first-day
                        // check.
                        if (!ldpt.isEmpty()){
                            boolean[] occorrenze;
                            Integer idServizio = ldpt.getFirst().idServizio;
                            // The first-day flag comes from the service's bitmask over the whole
                            // period, with national holidays, when a service id is set; otherwise
                            // from the train's own occurrence array.
                            if (idServizio != null){
                                IDatiPeriodicitaServizio dps = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizio);
                                occorrenze = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(
                                        dps, trenoBase.datiScenario, new LinkedList<>(interfacciaOrario.getPeriodicita().getFestivitaNazionali()));
                            } else occorrenze = ldpt.getFirst().occorrenze;
                            if (!occorrenze[0]) idTreno = null;
                        }
                    }
                }
                // The loop stops after the lookup with suffix 10, and this test rejects that case
                // too, so only suffixes 1 to 9 are accepted.
                if ((suffissoTemp >= 10) || (idTreno == null)){
                    log.addEvent("Train " + numeroTreno + " (" + giorn + ") not found");
                    // The previous-row fields are not updated here, so each further row of the
                    // same unmatched train repeats the search and logs its own not-found entry.
                    return;
                }
                suffissoTreno = suffissoTemp;
                mapNumeriTreni.put(numeroTreno + "-" + suffissoTemp, idTreno.getIDTreno());
                percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
            }
            String oraArrivo = ln[4];
            String oraPartenza = ln[6];
   
            // Assumes the file lists stops in route order; a row past the end of the route throws
            // IndexOutOfBoundsException, which the ParseException handler below does not catch.
            DatiPercorsoLocalita dpl = percorso.get(progressiva - 1);
            Integer deltaArrivo = null;
            Integer deltaPartenza = null;
            try {
                // An empty or unreadable time leaves the delta null, so only that event is
                // skipped; e.g. a parsed 600 against a planned 595 gives a difference of 5, in the
                // units MyTimeFormat returns.
                deltaArrivo = stf.parse(oraArrivo) - dpl.oraArrivo;
            } catch (Exception e){
            }
            try {
                deltaPartenza = stf.parse(oraPartenza) - dpl.oraPartenza;
            } catch (Exception e){
            }

            String nomeCorsa = numeroTreno + "-" + suffissoTreno;
            // One object is filled twice, first for the arrival event (partenza false) and then
            // for the departure event (partenza true).
            DatiScostamento ds = new DatiScostamento();
            ds.giornata = giornata;
            ds.idTreno = mapNumeriTreni.get(nomeCorsa);
            ds.passaggio = dpl.passaggio;
            if (deltaArrivo != null){
                ds.partenza = false;
                ds.differenza = deltaArrivo;
                con.inserisciScostamento(ds);
            }
            if (deltaPartenza != null){
                ds.partenza = true;
                ds.differenza = deltaPartenza;
                con.inserisciScostamento(ds);
            }
            // Updated only after a row is stored, so a failed row does not count as a step along
            // the route.
            progressivaPrecedente = progressiva;
            numeroTrenoPrecedente = numeroTreno;
            giornoPrecedente = giorn;
            
        } catch (ParseException ex){
            // Reached when the date field fails to parse; the time fields have their own handlers
            // above.
            log.addEvent("Tate/time forma error in line " + line);
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }    
    }
    
    
    //Metodi implementati per l'interfaccia TimetableRefreshable
    
    /** Implementazione del metodo pubblico dell'interfaccia TimetableRefreshable. */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        
    }

    /** Implementazione del metodo pubblico dell'interfaccia TimetableRefreshable. */
    @Override
    public void aggiornaBottoneSalva() {
        
    }

    // Variables declaration - do not modify 
    private JButton jButtonAnnulla;
    private JButton jButtonApriFile;
    /**
     * Lists the code-type names; its selection drives idTipoCodice and is saved as TipoCodice.
     */
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabel1;
    // End of variables declaration 
    
}
