/*
 * Swing window that reads a semicolon-separated file of train stops and assigns a trainset to the
 * matching stop of a train in the timetable. On import, station and trainset descriptions under
 * the chosen code type are indexed into two maps. Each line is then split into headcode, station,
 * arrival, departure and trainset and handed to handleRecord, which scans the trains for a
 * matching number, station and times within five minutes. Problems on a line are written to a
 * ParserLog created fresh for each import and do not stop the run. The selected code type, the
 * input path and the dialog directories are kept in the module's saved-values map; they are loaded
 * after the components are built and written back on close, which also releases the timetable
 * interface.
 */
package com.cymelia.importazioni.NetworkRail.SPG;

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
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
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
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImportaCambiComposizione extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{
    /**
     * Keys into the module's saved-values map: the TIPLOC key holds the selected code type id and
     * INPUT_FILE holds the path text, while DIRECTORY is read only by chiediFile.
     */
    private static final String TIPO_CODICE_TIPLOC = "TipoCodiceTiploc";
    private static final String DIRECTORY = "Directory";
    private static final String INPUT_FILE = "InputFile";
    
    /**
     * Name passed to each getValoriSalvati call to fetch this window's saved values.
     */
    private static final String NOME_MODULO = "ImportaCambiComposizione";
    
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    private ParserLog log;
    private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    
    /**
     * Both maps are rebuilt on each import: the location map goes from a station description under
     * the selected code type to a location id, and the trainset map from a trainset description to
     * a trainset. handleRecord reads both.
     */
    private Map<String, Integer> mapLocalita;
    private Map<String, IDatiComposizione> mapTrainsets;
    
    private JButton jButtonBrowseInputFile;
    private JButton jButtonOK;
    private JButton jButtonSaveTemplate;
    private JComboBox jComboBoxTipoCodiceTiploc;
    private JLabel jLabelFileLinee;
    private JLabel jLabelTipoCodiceTiploc;
    private JTextField jTextFieldInputFile;
    
    /**
     * Builds the components only, leaving trenoBase, the timetable interface, the texts and the
     * combo model unset.
     */
    public ImportaCambiComposizione()
    {
        initComponents();
    }
    
    /**
     * Acquires the timetable interface for this window, then loads the texts and builds the
     * code-type model before the components. The model must exist before initComponents binds it
     * to the combo box, and caricaTesti and caricaDati need the built widgets.
     */
    public ImportaCambiComposizione(TrenoBase trenoBase)
    {
        this.trenoBase = trenoBase;
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        
        try
        {
            // The process exits if the text bundle for the current language is missing or if its
            // VersioneProgramma entry differs from the running program version.
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.SPG.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
            {
                System.exit(0);
            }
        }
        catch (MissingResourceException e)
        {
            System.exit(0);
        }
        
        // Code types offered in the combo; the chosen one decides which description of stations
        // and trainsets is matched against the file's text.
        List<IDatiTipoCodice> tipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(tipiCodice);
        
        initComponents();
        
        caricaTesti();
        caricaDati();
    }
    
    /**
     * Asks for an .spg file through a save dialog that starts in the saved DIRECTORY, if any. It
     * returns null on cancel, and otherwise the canonical path with .spg appended when the path
     * doesn't end with it, e.g. /data/run becomes /data/run.spg. The check is case-sensitive, so
     * run.SPG becomes run.SPG.spg.
     */
    private File chiediFile() throws IOException
    {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("SPGExport.selezionaFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        FileFilter filter = new SimpleFilter("spg");
        jfc.setFileFilter(filter);
        
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        
        if (valoriSalvati.get(DIRECTORY) != null)
        {
            jfc.setCurrentDirectory((File) valoriSalvati.get(DIRECTORY));
        }
        
        int response = jfc.showSaveDialog(this);
        
        if (response != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        
        File file = jfc.getSelectedFile();
        
        if (!file.getCanonicalPath().endsWith(".spg"))
        {
            file = new File(file.getCanonicalPath() + ".spg");
        }
        
        return file;
    }
    
    /**
     * Passes the number as given to the timetable's lookup, without the underscore trimming that
     * handleRecord applies.
     */
    private IDTreno idTreno(String numero)
    {
        return interfacciaOrario.getTreni().getIDTrenoDaNumero(numero);
    }

    /**
     * Creates the widgets with English default captions, wires each listener to its handler method
     * and lays them out. caricaTesti later replaces the title and button captions, while the two
     * labels keep these texts.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        jButtonOK = new JButton();
        jComboBoxTipoCodiceTiploc = new JComboBox();
        jLabelTipoCodiceTiploc = new JLabel();
        jLabelFileLinee = new JLabel();
        jTextFieldInputFile = new JTextField();
        jButtonBrowseInputFile = new JButton();
        jButtonSaveTemplate = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window goes through close(), so settings are saved and the timetable
        // interface is released before disposal.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        jButtonOK.setText("import");
        jButtonOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonOKActionPerformed(evt);
            }
        });

        // The model must already exist here; with the no-argument constructor it is still null.
        jComboBoxTipoCodiceTiploc.setModel(tipoCodiceComboBoxModel);
        jComboBoxTipoCodiceTiploc.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                jComboBoxTipoCodiceTiplocItemStateChanged(evt);
            }
        });

        jLabelTipoCodiceTiploc.setText("TIPLOC Code");

        jLabelFileLinee.setText("Input File");

        jTextFieldInputFile.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jTextFieldInputFileActionPerformed(evt);
            }
        });

        jButtonBrowseInputFile.setText("select");
        jButtonBrowseInputFile.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonBrowseInputFileActionPerformed(evt);
            }
        });

        jButtonSaveTemplate.setText("save template");
        jButtonSaveTemplate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonSaveTemplateActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The rows are: input label, field and select button; code-type label and combo; then the
        // save-template and import buttons pushed right. The field prefers 367 pixels, and both it
        // and the combo stretch with the window.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabelTipoCodiceTiploc)
                                                .addComponent(jLabelFileLinee))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jTextFieldInputFile, GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)
                                                .addComponent(jComboBoxTipoCodiceTiploc, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jButtonBrowseInputFile)
                                        .addGap(2, 2, 2))
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(jButtonSaveTemplate)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jButtonOK)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextFieldInputFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jButtonBrowseInputFile)
                                .addComponent(jLabelFileLinee, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jComboBoxTipoCodiceTiploc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelTipoCodiceTiploc))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonOK)
                                .addComponent(jButtonSaveTemplate))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void formWindowClosing(WindowEvent evt)
    {
        close();
    }

    /**
     * Imports the file named in the text field, treating every line, including a template header,
     * as a record. A line with fewer than five fields, or a time that fails to parse, throws; its
     * message is logged and the next line is read. String.split drops trailing empty fields, so a
     * line with an empty trainset yields fewer than five fields. Only a failure to open or read
     * the file stops the import, and it is logged as severe.
     */
    private void jButtonOKActionPerformed(ActionEvent evt)
    {
        // A fresh log is created for each run; addEvent writes to it, so it must exist before any
        // record is handled.
        log = new ParserLog();
        
        IDatiTipoCodice tipoCodiceTiploc = tipoCodiceComboBoxModel.getSelectedItem();

        // If two locations share a description under the chosen type, the later put wins.
        mapLocalita = new HashMap<>();

        for(DatiLocalita datiLocalita : interfacciaOrario.getInfrastruttura().mapLocalita().values())
        {
            mapLocalita.put(datiLocalita.getDescrizione(tipoCodiceTiploc), datiLocalita.idLocalita);
        }
        
        // Trainsets are added in serial order, so with a duplicate description the last one in
        // that order replaces the earlier ones.
        mapTrainsets = new HashMap<>();
        
        for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
        {
            mapTrainsets.put(dc.getDescrizione(tipoCodiceTiploc), dc);
        }
        
        // The path text is used as typed; an empty or missing path throws FileNotFoundException,
        // which lands in the IOException handler below.
        try (BufferedReader reader = new BufferedReader(new FileReader(jTextFieldInputFile.getText())))
        {
            String line;
            
            while ((line = reader.readLine()) != null)
            {
                try
                {
                    String fragments[] = line.split(";");
                    
                    String headcode = fragments[0];
                    String station = fragments[1];
                    String arrival = fragments[2];
                    String departure = fragments[3];
                    String trainset = fragments[4];
                    
                    handleRecord(headcode, arrival, station, departure, trainset);
                }
                catch (Exception ex)
                {
                    addEvent(ex.getMessage());
                }
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(ImportaCambiComposizione.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Resolves the station and the trainset through the maps, logging and returning if either is
     * unknown. It then walks every train whose number, cut at its first underscore, equals the
     * headcode (e.g. 1A23_2 matches 1A23), and every stop of that train at the station. The first
     * stop that passes the given time checks gets the trainset at that stop's passaggio, and the
     * method returns. If no stop qualifies, one Record not found event is logged. Parse errors and
     * PermessiException propagate to the caller.
     */
    private void handleRecord(String headcode, String arrival, String station, String departure, String trainset) throws NumberFormatException, PermessiException
    {
        Integer idLocalita = mapLocalita.get(station);
        
        if (idLocalita == null)
        {
            addEvent("Station not found: " + station);
            return;
        }
        
        IDatiComposizione composizione = mapTrainsets.get(trainset);
        
        if (composizione == null)
        {
            addEvent("Trainset not found: " + trainset);
            return;
        }
        
        for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni())
        {
            String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
            
            if (numeroTreno.contains("_"))
            {
                numeroTreno = numeroTreno.substring(0, numeroTreno.indexOf("_"));
            }
            
            if (headcode.equals(numeroTreno))
            {
                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                
                for (DatiPercorsoLocalita datiPercorsoLocalita : percorso)
                {
                    if (idLocalita.intValue() != datiPercorsoLocalita.idLocalita)
                    {
                        continue;
                    }
                    
                    // times are compared in seconds with a 5 minute tolerance
                    if (!arrival.isEmpty())
                    {
                        // Hours come from characters 0-1 and minutes from 3-4, with character 2
                        // skipped: 08:15 gives 8*3600 + 15*60 = 29700. A stop stored at 29880
                        // differs by 180 and passes, while one at 30060 differs by 360 and is
                        // skipped. A value shorter than five characters throws.
                        int arrivalSeconds = (Integer.parseInt(arrival.substring(0, 2)) * 3600) + (Integer.parseInt(arrival.substring(3, 5)) * 60);
                        
                        // When an arrival is given, a stop with no arrival time can't match; an
                        // empty arrival skips this check entirely.
                        if (datiPercorsoLocalita.oraArrivo == null || Math.abs(arrivalSeconds - datiPercorsoLocalita.oraArrivo) > 300)
                        {
                            continue;
                        }
                    }
                    
                    if (!departure.isEmpty())
                    {
                        // Same parsing and 300-second window as for arrival, checked against the
                        // stop's departure time.
                        int departureSeconds = (Integer.parseInt(departure.substring(0, 2)) * 3600) + (Integer.parseInt(departure.substring(3, 5)) * 60);
                        
                        if (datiPercorsoLocalita.oraPartenza == null || Math.abs(departureSeconds - datiPercorsoLocalita.oraPartenza) > 300)
                        {
                            continue;
                        }
                    }
                    
                    // Only the first qualifying stop of the first qualifying train is updated;
                    // later trains with the same headcode are left unchanged.
                    interfacciaOrario.getTreni().setComposizioneTreno(idTreno, composizione, datiPercorsoLocalita.passaggio);
                    
                    return;
                }
            }
        }
        
        addEvent("Record not found: " + headcode + " station " + station + " - " + arrival + " -> " + departure);
    }
    
    /**
     * Selecting a code type has no immediate effect; the choice is read when an import starts and
     * stored on close.
     */
    private void jComboBoxTipoCodiceTiplocItemStateChanged(ItemEvent evt)
    {
        if (evt.getStateChange() == ItemEvent.SELECTED)
        {
        }
    }

    /**
     * Pressing Enter in the field does nothing; the path is read when the import starts.
     */
    private void jTextFieldInputFileActionPerformed(ActionEvent evt)
    {
    }

    /**
     * Lets the user pick the input file in an open dialog that offers all files or .spg, and
     * writes the file's absolute path into the text field. On approval, the chooser's current
     * directory is stored under DirectoryFileLinee; on cancel nothing changes. The start directory
     * is taken from TrenoMain.defaultData when the module's saved values contain that key.
     */
    private void jButtonBrowseInputFileActionPerformed(ActionEvent evt)
    {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("SPGExport.selezionaFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        jfc.addChoosableFileFilter(new FileNameExtensionFilter("SPG", "spg"));
        
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        
        if (valoriSalvati.get("DirectoryFileLinee") != null)
        {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("ImportaCambiComposizione").get("DirectoryFileLinee"));
        }

        int response = jfc.showOpenDialog(this);

        if (response != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        valoriSalvati.put("DirectoryFileLinee", jfc.getCurrentDirectory());
        jTextFieldInputFile.setText(jfc.getSelectedFile().getAbsolutePath());
    }

    /**
     * Writes a one-line header describing the five fields to a file chosen in a save dialog. It
     * appends .spg unless the name already ends with it in any letter case, so layout.SPG is kept.
     * The parent directory is remembered under TemplateDirectory before writing, even if the write
     * then fails. A write error is shown as a message and the success notice is skipped.
     */
    private void jButtonSaveTemplateActionPerformed(ActionEvent evt)
    {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("SPGExport.TemplateFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        FileFilter filter = new SimpleFilter("csv");
        
        jfc.setFileFilter(filter);
        
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        
        if (valoriSalvati.get("TemplateDirectory") != null)
        {
            jfc.setCurrentDirectory((File) valoriSalvati.get("TemplateDirectory"));
        }

        int response = jfc.showSaveDialog(this);

        if (response == JFileChooser.APPROVE_OPTION)
        {
            valoriSalvati.put("TemplateDirectory", jfc.getSelectedFile().getParentFile());
            
            File templateFile = jfc.getSelectedFile();
            
            if (!templateFile.getName().toLowerCase().endsWith(".spg"))
            {
                templateFile = new File(templateFile.getAbsolutePath() + ".spg");
            }
            
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(templateFile)))
            {
                writer.write("TrainNumber(or train headcode);Station;Arrival(optional, hhmm format with 5 min tolerance);Departure(optional, hhmm format with 5 min tolerance);Trainset");
            }
            catch (IOException e)
            {
                TrenoOptionPane.showMessageDialog(this, e.getMessage(), 2);
                return;
            }
            
            TrenoOptionPane.showMessageDialog(this, testi.getString("SPGExport.TemplateSaved"), 3);
        }
    }

    /**
     * Printing, saving and data refreshes do nothing for this window.
     */
    @Override
    public void print() {}

    @Override
    public void save() {}

    /**
     * Shuts down in a fixed order: base frame cleanup, cancelling any task, and saving settings
     * while the widgets and model still hold them. It then releases this window's timetable
     * interface and disposes the frame.
     */
    @Override
    public void close()
    {
        super.closeTrenoFrame();
        
        annullaTask();
        salvaDati();
        
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {}

    @Override
    public void aggiornaBottoneSalva() {}
    
    /**
     * Restores state after initComponents: generic frame values through SalvataggiFrame, then the
     * selected code type by id and the input path, each only if it was stored before.
     */
    private void caricaDati()
    {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        
        SalvataggiFrame.carica(this, valoriSalvati);
        
        if (valoriSalvati.containsKey(TIPO_CODICE_TIPLOC))
        {
            tipoCodiceComboBoxModel.setSelectedItemId((Integer) valoriSalvati.get(TIPO_CODICE_TIPLOC));
        }
        
        if (valoriSalvati.containsKey(INPUT_FILE))
        {
            jTextFieldInputFile.setText((String) valoriSalvati.get(INPUT_FILE));
        }
    }
    
    /**
     * Counterpart of caricaDati: the code type id is stored only when one is selected, but the
     * input path is always stored, even when empty, replacing any earlier path.
     */
    private void salvaDati()
    {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        
        SalvataggiFrame.salva(this, valoriSalvati);
        
        if (null != tipoCodiceComboBoxModel.getSelectedItem())
        {
            valoriSalvati.put(TIPO_CODICE_TIPLOC, tipoCodiceComboBoxModel.getSelectedItemId());
        }
        
        valoriSalvati.put(INPUT_FILE, jTextFieldInputFile.getText());
    }
    
    /**
     * Replaces the title and button captions from the bundle; the two labels keep their English
     * defaults from initComponents.
     */
    private void caricaTesti()
    {
        setTitle(testi.getString("SPGExport.title"));
        jButtonOK.setText(testi.getString("SPGExport.import"));
        jButtonSaveTemplate.setText(testi.getString("SPGExport.saveTemplate"));
        jButtonBrowseInputFile.setText(testi.getString("SPGExport.select"));
    }
    
    /**
     * Records a message in the current import's log; log is null until the first import starts,
     * and every call here comes from the import path after it is set.
     */
    protected void addEvent(String messaggio)
    {
        log.addEvent(messaggio, false);
    }
    
    /**
     * Key value pair, equal by key and ordered by value.
     */
    private static class KeyValuePair implements Comparable<KeyValuePair>, Serializable
    {
        /**
         * Identity of a pair: equals and hashCode use only the key.
         */
        private final int key;
        /**
         * Used only for ordering and display, through compareTo and toString.
         */
        private final String value;

        public KeyValuePair(int key, String value)
        {
            this.key = key;
            this.value = value;
        }

        public int getKey()
        {
            return key;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Depends on the key alone, matching equals: key 5 gives 71*3 + 5 = 218.
         */
        @Override
        public int hashCode()
        {
            int hash = 3;
            hash = 71 * hash + this.key;
            return hash;
        }

        /**
         * Two pairs with the same key are equal whatever their values, so a HashSet keeps the
         * first one added.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }

            if (obj == null)
            {
                return false;
            }

            if (getClass() != obj.getClass())
            {
                return false;
            }

            final KeyValuePair other = (KeyValuePair) obj;

            if (this.key != other.key)
            {
                return false;
            }

            return true;
        }

        /**
         * Orders by value text, so pairs equal by key can compare non-zero, and pairs with
         * different keys but the same value compare as 0, which a TreeSet treats as duplicates.
         */
        @Override
        public int compareTo(KeyValuePair o)
        {
            return value.compareTo(o.value);
        }

        /**
         * Returns only the value text, so a displayed pair shows no key.
         */
        @Override
        public String toString()
        {
            return value;
        }
    }
}
