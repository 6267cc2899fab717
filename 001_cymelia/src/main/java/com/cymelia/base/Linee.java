/*
 * Lists the timetable's lines in a filterable, sortable table and starts creating, editing,
 * deleting, name copying and Excel import of lines. The constructor gets an InterfacciaOrario, and
 * aggiornaDati loads the lines plus each line's computed origin and terminus locality into frame
 * fields. The line list then goes to the inner LineeTableModel, which owns the visible, filtered
 * row list. The corridor combo and the station and line-name text fields each store a value in the
 * model and rerun aggiornaFiltri, which keeps only lines that pass all three. Selected rows are
 * published as a set of arc ids, and close stores column widths, column mapping and the chosen
 * code type before releasing the InterfacciaOrario.
 */
package com.cymelia.base;

import com.cymelia.editorlinee.EditorLinee;
import com.cymelia.editorlinee.ImportLineaDaExcelFrame;
import com.cymelia.editorlinee.ImportLineaTemplateCreator;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.IntegerComparator;
import com.cymelia.fondamentali.MiscUtils;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Frame holding the line table. Its fields mapProvenienze, mapDestinazioni and mapCorridoi are
 * read directly by the inner LineeTableModel, so they must be filled before the model renders or
 * filters.
 */
public class Linee extends com.cymelia.fondamentali.finestre.TrenoFrame implements com.cymelia.fondamentali.AcceleratedWindow, com.cymelia.motoreOrario.strutture.TimetableRefreshable {

    private com.cymelia.base.TrenoBase trenoBase;
    private java.util.ResourceBundle testi;
    public boolean inizializzato;
    /**
     * Created in the constructor after aggiornaDati. It stays null during that first aggiornaDati
     * call, which is why aggiornaDati and jComboBoxTipiCodiceItemStateChanged check it for null.
     */
    private com.cymelia.base.Linee.LineeTableModel tableModel;
    private com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * Every line of the infrastructure, rebuilt as a new list on each aggiornaDati and pushed into
     * the table model through setDatiLinee.
     */
    private java.util.List<com.cymelia.strutture.DatiLinea> listaDatiLinee;
    /**
     * Line id to the id of the terminus locality from getIdLocalitaDestinazioneLinea, with a null
     * value when the line has no DN or DC arcs; the model then shows "-".
     */
    private java.util.Map<java.lang.Integer, java.lang.Integer> mapDestinazioni;
    /**
     * Line id to the id of the origin locality from getIdLocalitaProvenienzaLinea, filled in the
     * same loop as mapDestinazioni.
     */
    private java.util.Map<java.lang.Integer, java.lang.Integer> mapProvenienze;
    /**
     * Corridor id chosen in jComboCorridoi, or null when the chosen name matches no corridor.
     * caricaCorridoi reads it to reselect the same corridor after reloading the combo.
     */
    private java.lang.Integer idCorridoioSelezionato;
    /**
     * Corridor id to corridor. Set in caricaCorridoi and used to turn the combo's selected name
     * back into an id, and by the model to get a corridor's arcs.
     */
    private java.util.Map<java.lang.Integer, com.cymelia.strutture.IDatiCorridoio> mapCorridoi;
    /**
     * Column index to preferred width. Restored in the constructor, rebuilt from the current
     * widths in close, and kept in the saved values under "larghezzaCol".
     */
    private java.util.Map<java.lang.Integer, java.lang.Integer> larghezzaCol;
    /**
     * Column mapping read from columnModel in close and given back to it in the constructor,
     * stored under "mapping".
     */
    private java.util.Map<java.lang.String, java.lang.Integer> mapping;
    private com.cymelia.fondamentali.tabelle.CustomTableColumnModel columnModel;

    /**
     * Result codes of checkLinee: 0 means no problem found, 1 a line with no usable name, 2 a name
     * repeated within one code type.
     */
    private int NO_ERR = 0;
    private int LINEA_SENZA_NOMI = 1;
    private int NOMI_LOCALITA_RIPETUTE = 2;

    /**
     * Source of all infrastructure and timetable data shown here. Obtained from the factory in the
     * constructor and released in close.
     */
    private com.cymelia.motoreOrario.InterfacciaOrario interfacciaOrario;
    
    /**
     * Set by setRefreshEnabled(false). While true, aggiornaDati returns at once, so the table
     * keeps showing the data it already loaded.
     */
    private boolean doNotRefresh = false;

    private JButton jButtonCopiaNomi;
    private JButton jButtonCreateImportTemplate;
    private JButton jButtonElimina;
    private JButton jButtonModifica;
    private JButton jButtonNuovaLineaDaImportExcel;
    private JButton jButtonNuovo;
    private JButton jButtonSalva;
    private JCheckBox jCheckBoxFastEdit;
    private JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;
    private JComboBox<String> jComboCorridoi;
    private JLabel jLabelFiltroPerCorridoio;
    private JLabel jLabelFiltroPerNomeLinea;
    private JLabel jLabelFiltroPerStazione;
    private JLabel jLabelTipoCodice;
    private JScrollPane jScrollPane1;
    private JTable jTable;
    private SearchField searchFieldFiltroNomeLinea;
    private SearchField searchFieldFiltroStazione;
    
    /**
     * Creates new form Linee
     */
    public Linee() {
        initComponents();
    }

    /**
     * Order matters: the code type combo model must exist before initComponents installs it, the
     * lines must be loaded before the table model is built, and the model must exist before
     * caricaCorridoi fires combo events.
     */
    public Linee(com.cymelia.base.TrenoBase tb) {
            
        inizializzato = false;
        
        
        this.trenoBase = tb;
        this.testi = tb.testi;
        
        // The frame passes itself to the factory and hands itself back to releaseInterfacciaOrario
        // in close, so each window pairs one get with one release.
        interfacciaOrario = com.cymelia.motoreOrario.InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        // Built before initComponents because initComponents calls
        // jComboBoxTipiCodice.setModel(tipoCodiceModel); a null model there would leave the combo
        // without the code types.
        tipoCodiceModel = new com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

        // initComponents only sets placeholder texts; the lines below replace them with texts from
        // the resource bundle.
        initComponents();
        this.setTitle(testi.getString("Linee.titolo"));

        //***INIZIO - Setta le label***
        this.aggiornaBottoneSalva(interfacciaOrario,jButtonSalva);
        jButtonSalva.setText(testi.getString("Generic.salva"));
        jButtonNuovo.setText(testi.getString("Linee.nuovo"));
        jButtonModifica.setText(testi.getString("Linee.modifica"));
        jButtonElimina.setText(testi.getString("Linee.elimina"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        jLabelFiltroPerStazione.setText(testi.getString("Linee.filtraPerStazione"));
        jLabelFiltroPerCorridoio.setText(testi.getString("Linee.filtraPerCorridoio"));
        jCheckBoxFastEdit.setText(testi.getString("Linee.modificaRapida"));
        jButtonCopiaNomi.setText(testi.getString("Linee.copiaNomi"));
        jButtonCreateImportTemplate.setText(testi.getString("Linee.creaImportTemplate"));
        jButtonNuovaLineaDaImportExcel.setText(testi.getString("Linee.nuovaLineaDaImportExcel"));
        
        // Settings shared across scenarios under the key "Linee". SalvataggiFrame.carica restores
        // the frame's own saved state, and "TipoCodice" holds the code type id written by close.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Linee");
        com.cymelia.fondamentali.SalvataggiFrame.carica(this, valoriSalvati);
        Integer idTipoCodice = (Integer)valoriSalvati.get("TipoCodice");
        // On the first opening nothing is saved under "TipoCodice", so the model keeps its default
        // selection.
        if (idTipoCodice != null){
            tipoCodiceModel.setSelectedItemId(idTipoCodice);
        }


        this.jComboBoxTipiCodiceItemStateChanged(null); //Richiama jComboboxTipiCodiceItemStateChanged per caricare i dati inizialmente

        // Runs while tableModel is still null, so only listaDatiLinee and the origin and terminus
        // maps are built, and the block that updates the model is skipped. It also swaps
        // tipoCodiceModel for a new one that keeps the selection restored above.
        aggiornaDati();

        //***INIZIO - Crea la table model***
        com.cymelia.fondamentali.BetterTableCellRenderer betterTableCellRenderer = new com.cymelia.fondamentali.BetterTableCellRenderer();
        
        // The custom column model wraps jTable and is installed before the data model, so the
        // saved mapping and widths below act on it.
        columnModel = new com.cymelia.fondamentali.tabelle.CustomTableColumnModel(jTable);
        jTable.setColumnModel(columnModel);
        
        jTable.setDefaultRenderer(Object.class, betterTableCellRenderer);
        
        // The model gets the locality map for the origin and terminus names, the line list just
        // built, and the code types. With n code types it shows n + 4 columns.
        tableModel = new com.cymelia.base.Linee.LineeTableModel(trenoBase, jTable, interfacciaOrario.getInfrastruttura().mapLocalita(), listaDatiLinee, interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        // Needed because the model's tipoCodice decides which name of a locality the origin,
        // terminus and station filter use.
        tableModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        jTable.setModel(tableModel);
        
        // Unchecked casts: these entries are only written by close, as a Map of Integer to Integer
        // and the value of columnModel.getMapping().
        if (valoriSalvati.get("larghezzaCol")!= null) larghezzaCol = (java.util.Map<java.lang.Integer, java.lang.Integer>)valoriSalvati.get("larghezzaCol");
        if (valoriSalvati.get("mapping")!= null) mapping = (java.util.Map<java.lang.String, java.lang.Integer>)valoriSalvati.get("mapping");

        
        // On the first opening larghezzaCol is null, so the first get throws, the exception is
        // swallowed and all columns keep their default widths. If the saved map has no entry for
        // an index, unboxing the null throws and that column and all after it keep their defaults.
        try{
            columnModel.setMapping(mapping);

            for (int x = 0; x<columnModel.getColumnCount(true); x++){

                        columnModel.getColumn(x,true).setPreferredWidth(larghezzaCol.get(x));
            }

            
        }catch(Exception ex){

        }
        
        // Column 0 holds Integer ids and sorts numerically. Columns 1 to 3 sort case-insensitively
        // as strings, and later columns keep the sorter's default order. With two code types,
        // columns 1, 2 and 3 are the UUID and both names, and columns 4 and 5, origin and
        // terminus, use the default order.
        TableRowSorter<com.cymelia.base.Linee.LineeTableModel> trs = new TableRowSorter<com.cymelia.base.Linee.LineeTableModel>(tableModel);
        trs.setComparator(0, new IntegerComparator());
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
        trs.setComparator(2, String.CASE_INSENSITIVE_ORDER);
        trs.setComparator(3, String.CASE_INSENSITIVE_ORDER);
        jTable.setRowSorter(trs);

        //***INIZIO - Configura la JTABLE per i corridoi***
        jTable.getSelectionModel().addListSelectionListener(tableModel);

        jTable.getColumnModel().getSelectionModel().addListSelectionListener(tableModel);

        // Must follow the creation of tableModel. Adding and selecting combo items fires item
        // events, and their handler calls tableModel.selezionaCorridoio.
        this.caricaCorridoi();

        jTable.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mousePressed(java.awt.event.MouseEvent me) {
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                int col = table.columnAtPoint(p);
                // With fast edit on, a click on a name column returns here so the JTable's own
                // cell editor gets the double click. rowAtPoint gives -1 outside the rows, but
                // isCellEditable only looks at the column and the fast edit flag.
                if (jCheckBoxFastEdit.isSelected() && tableModel.isCellEditable(row, col)) {
                    return ;
                }
                
                // A double click anywhere else opens the editor for the selected row, the same as
                // the Modifica button.
                if (me.getClickCount() == 2) {
                    jButtonModificaActionPerformed(null);
                    me.consume();
                }
            }
        });

        // Each insertion or removal of text reapplies every filter with the trimmed text, so a
        // leading or trailing space does not change the result.
        searchFieldFiltroStazione.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                tableModel.selezionaLineaDaFiltroStazione(searchFieldFiltroStazione.getText().trim());
            }

            public void removeUpdate(DocumentEvent e) {
                tableModel.selezionaLineaDaFiltroStazione(searchFieldFiltroStazione.getText().trim());
            }

            public void insertUpdate(DocumentEvent e) {
                tableModel.selezionaLineaDaFiltroStazione(searchFieldFiltroStazione.getText().trim());
            }

        });

        // Same as the station field, but the text is matched against the line's names in every
        // code type.
        searchFieldFiltroNomeLinea.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                tableModel.selezionaLineaDaFiltroNome(searchFieldFiltroNomeLinea.getText().trim());
            }

            public void removeUpdate(DocumentEvent e) {
                tableModel.selezionaLineaDaFiltroNome(searchFieldFiltroNomeLinea.getText().trim());
            }

            public void insertUpdate(DocumentEvent e) {
                tableModel.selezionaLineaDaFiltroNome(searchFieldFiltroNomeLinea.getText().trim());
            }
        });
        
        // Created only for what its constructor does to jTable; the reference is not kept.
        @SuppressWarnings("unused") ExcelAdapter myAd=new ExcelAdapter(jTable);
        
        // Marks the end of setup; aggiornaDati also sets this false and then true around its code
        // type refresh.
        inizializzato = true;

    }

    /**
     * Questo metodo ricerca l'id della localita' di origine della linea
     */
    private Integer getIdLocalitaProvenienzaLinea(Integer idLinea) {

        // Returns the origin locality of a line by chaining its DN and DC arcs. The first arc the
        // HashSet yields seeds the chain. Arcs whose origin equals the chain's last destination
        // are appended, and arcs whose destination equals the chain's first origin are prepended.
        // Passes repeat until one removes no arc. Example: arcs B to C, C to D and A to B, seeded
        // with B to C, give the chain A, B, C, D and the result A.
        Set<com.cymelia.strutture.DatiArco> archiLinea = new HashSet<com.cymelia.strutture.DatiArco>();
        for (com.cymelia.strutture.DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (idLinea.equals(da.idLinea) && (com.cymelia.strutture.IDatiArco.UsoArco.DN.equals(da.usoArco) || com.cymelia.strutture.IDatiArco.UsoArco.DC.equals(da.usoArco))) {
                archiLinea.add(da);
            }
        }

        // Chain of arcs in travel order; first and last are its open ends.
        LinkedList<com.cymelia.strutture.DatiArco> res = new LinkedList<com.cymelia.strutture.DatiArco>();

        int sizePrecedente = 0;

        // sizePrecedente starts at 0, so a line with no DN or DC arcs never enters the loop and
        // the method returns null. Each pass that links at least one arc changes the size and
        // allows another pass.
        while (archiLinea.size() != sizePrecedente) {

            sizePrecedente = archiLinea.size();

            Iterator<com.cymelia.strutture.DatiArco> it = archiLinea.iterator();

            while (it.hasNext()) {

                com.cymelia.strutture.DatiArco dal = it.next();

                if (com.cymelia.strutture.IDatiArco.UsoArco.DN.equals(dal.usoArco) || com.cymelia.strutture.IDatiArco.UsoArco.DC.equals(dal.usoArco)) {

                    // Any arc can seed the chain, so when the arcs form separate pieces, the piece
                    // holding the seed decides the result and the other arcs stay unlinked.
                    if (res.isEmpty()) {

                        res.add(dal);
                        it.remove();

                    } else {
                        // Extends the chain at its end; checked before the start so an arc that
                        // fits both ends is appended.
                        if (dal.idLocalitaProvenienza == res.getLast().idLocalitaDestinazione) {
                            res.addLast(dal);
                            it.remove();
                        } else {
                            // Extends the chain at its start, which is what moves the origin
                            // returned below.
                            if (dal.idLocalitaDestinazione == res.getFirst().idLocalitaProvenienza) {
                                res.addFirst(dal);
                                it.remove();
                            }
                        }
                    }

                }
            }

        }

        // The first arc's origin is the line's start; null when the line has no DN or DC arcs.
        return res.isEmpty() ? null : res.getFirst().idLocalitaProvenienza;

    }
    
    /**
     * Builds the same chain of DN and DC arcs as getIdLocalitaProvenienzaLinea but returns the
     * terminus. For arcs A to B, B to C and C to D the chain is A, B, C, D and the result is D. A
     * line with no such arcs gives null.
     */
    private Integer getIdLocalitaDestinazioneLinea(Integer idLinea) {

        Set<com.cymelia.strutture.DatiArco> archiLinea = new HashSet<com.cymelia.strutture.DatiArco>();
        for (com.cymelia.strutture.DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (idLinea.equals(da.idLinea) && (com.cymelia.strutture.IDatiArco.UsoArco.DN.equals(da.usoArco) || com.cymelia.strutture.IDatiArco.UsoArco.DC.equals(da.usoArco))) {
                archiLinea.add(da);
            }
        }

        LinkedList<com.cymelia.strutture.DatiArco> res = new LinkedList<com.cymelia.strutture.DatiArco>();

        int sizePrecedente = 0;

        while (archiLinea.size() != sizePrecedente) {

            sizePrecedente = archiLinea.size();

            Iterator<com.cymelia.strutture.DatiArco> it = archiLinea.iterator();

            while (it.hasNext()) {

                com.cymelia.strutture.DatiArco dal = it.next();

                if (com.cymelia.strutture.IDatiArco.UsoArco.DN.equals(dal.usoArco) || com.cymelia.strutture.IDatiArco.UsoArco.DC.equals(dal.usoArco)) {

                    if (res.isEmpty()) {

                        res.add(dal);
                        it.remove();

                    } else {
                        if (dal.idLocalitaProvenienza == res.getLast().idLocalitaDestinazione) {
                            res.addLast(dal);
                            it.remove();
                        } else {
                            if (dal.idLocalitaDestinazione == res.getFirst().idLocalitaProvenienza) {
                                res.addFirst(dal);
                                it.remove();
                            }
                        }
                    }

                }
            }

        }

        // The last arc's destination is the line's end; aggiornaDati stores it in mapDestinazioni.
        return res.isEmpty() ? null : res.getLast().idLocalitaDestinazione;

    }


    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // GUI builder code. The texts set here are placeholders that the constructor replaces with
        // bundle texts, except the filter labels, which keep their literal text.
        jLabelTipoCodice = new javax.swing.JLabel();
        jComboBoxTipiCodice = new javax.swing.JComboBox<com.cymelia.strutture.IDatiTipoCodice>();
        jButtonSalva = new javax.swing.JButton();
        jButtonNuovo = new javax.swing.JButton();
        jButtonModifica = new javax.swing.JButton();
        jButtonElimina = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable = new javax.swing.JTable();
        jComboCorridoi = new javax.swing.JComboBox<String>();
        jLabelFiltroPerCorridoio = new javax.swing.JLabel();
        jCheckBoxFastEdit = new javax.swing.JCheckBox();
        searchFieldFiltroStazione = new com.cymelia.fondamentali.SearchField();
        jLabelFiltroPerStazione = new javax.swing.JLabel();
        jButtonCopiaNomi = new javax.swing.JButton();
        searchFieldFiltroNomeLinea = new com.cymelia.fondamentali.SearchField();
        jLabelFiltroPerNomeLinea = new javax.swing.JLabel();
        jButtonCreateImportTemplate = new javax.swing.JButton();
        jButtonNuovaLineaDaImportExcel = new javax.swing.JButton();

        // The window does not close itself. windowClosing calls close, which saves settings and
        // releases the InterfacciaOrario before dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        // tipoCodiceModel was created in the constructor before this call. aggiornaDati later
        // installs a new model on the same combo.
        jComboBoxTipiCodice.setModel(tipoCodiceModel);
        jComboBoxTipiCodice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonNuovo.setText("jButton2");
        jButtonNuovo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNuovoActionPerformed(evt);
            }
        });

        jButtonModifica.setText("Modifica");
        jButtonModifica.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonModificaActionPerformed(evt);
            }
        });

        jButtonElimina.setText("Elimina");
        jButtonElimina.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEliminaActionPerformed(evt);
            }
        });

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Empty placeholder model, replaced by LineeTableModel in the constructor.
        jTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane1.setViewportView(jTable);

        jComboCorridoi.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboCorridoiItemStateChanged(evt);
            }
        });

        jLabelFiltroPerCorridoio.setText("jLabel1");

        jCheckBoxFastEdit.setText("FastEdit");
        jCheckBoxFastEdit.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxFastEditItemStateChanged(evt);
            }
        });

        jLabelFiltroPerStazione.setText("Filter by station");

        jButtonCopiaNomi.setText("CopiaNomi");
        jButtonCopiaNomi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopiaNomiActionPerformed(evt);
            }
        });

        jLabelFiltroPerNomeLinea.setText("Filter by line name");

        jButtonCreateImportTemplate.setText("template");
        jButtonCreateImportTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateImportTemplateActionPerformed(evt);
            }
        });

        jButtonNuovaLineaDaImportExcel.setText("import excel");
        jButtonNuovaLineaDaImportExcel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNuovaLineaDaImportExcelActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 835, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonCreateImportTemplate)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonNuovaLineaDaImportExcel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonCopiaNomi)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonNuovo)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonModifica)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonElimina))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelTipoCodice)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jCheckBoxFastEdit)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelFiltroPerCorridoio))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabelFiltroPerNomeLinea, javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(jLabelFiltroPerStazione, javax.swing.GroupLayout.Alignment.TRAILING))))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(searchFieldFiltroNomeLinea, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboCorridoi, 0, 220, Short.MAX_VALUE)
                            .addComponent(searchFieldFiltroStazione, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboCorridoi, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFiltroPerCorridoio)
                    .addComponent(jCheckBoxFastEdit))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(searchFieldFiltroStazione, javax.swing.GroupLayout.DEFAULT_SIZE, 27, Short.MAX_VALUE)
                    .addComponent(jLabelFiltroPerStazione))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(searchFieldFiltroNomeLinea, javax.swing.GroupLayout.DEFAULT_SIZE, 27, Short.MAX_VALUE)
                    .addComponent(jLabelFiltroPerNomeLinea))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonElimina)
                    .addComponent(jButtonModifica)
                    .addComponent(jButtonNuovo)
                    .addComponent(jButtonCopiaNomi)
                    .addComponent(jButtonCreateImportTemplate)
                    .addComponent(jButtonNuovaLineaDaImportExcel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    /**
     * Opens EditorLinee with null in place of a line id, unlike Modifica, which passes the
     * selected line's id. It refuses when the selected code type has no IM manager.
     */
    private void jButtonNuovoActionPerformed(ActionEvent evt) {

        // Only managers listed for the currently chosen code type count, so the same data can pass
        // for one code type and fail for another.
        if (interfacciaOrario.getDatiComuni().getGestori().elencaGestoriIM(
                tipoCodiceModel.getSelectedItem()).isEmpty()) {

                    TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.nessunGestore"), "", 2);
                } else {

                    EditorLinee editorLinea = new EditorLinee(trenoBase, null, tipoCodiceModel.getSelectedItem());
                    editorLinea.setVisible(true);
                }

    }

    /**
     * Edits a single line: getSelectedRow gives one row even when several are selected.
     */
    private void jButtonModificaActionPerformed(ActionEvent evt) {

        // Nothing is selected, so there is no line to edit.
        if (jTable.getSelectedRow() < 0) return;

        if (interfacciaOrario.getDatiComuni().getGestori().elencaGestoriIM(
                tipoCodiceModel.getSelectedItem()).isEmpty()) {

                    TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.nessunGestore"), "", 2);

                } else {

                    // Also requires location types and arc types to exist; it shows its own
                    // message when one is missing.
                    if (!verificaCondizioniEditing()) {
                        return;
                    }

                    // The selected view row is mapped through the sorter to the model index, which
                    // indexes the model's filtered list and not listaDatiLinee.
                    DatiLinea dl = tableModel.listaLineeFiltrate.get(jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow()));

                    EditorLinee editorLinea = new EditorLinee(trenoBase, dl.getID(), tipoCodiceModel.getSelectedItem());
                    editorLinea.setVisible(true);

                }
    }

    /**
     * Checks three preconditions in order: IM managers for the chosen code type, location types,
     * arc types. The first one that fails shows its message and returns false, so at most one
     * message appears.
     */
    private boolean verificaCondizioniEditing() {
        if (interfacciaOrario.getDatiComuni().getGestori().elencaGestoriIM(tipoCodiceModel.getSelectedItem()).isEmpty()) {

            TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.nessunGestore"), "", 2);

            return false;
        }

        if (interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati().isEmpty()) {

            TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.nessunTipoLocalita"), "", 2);

            return false;
        }

        if (interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati().isEmpty()) {

            TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.nessunTipoArco"), "", 2);

            return false;
        }

        return true;
    }

    /**
     * Deletes every selected line after a confirmation, then reports by outcome: all deleted, one
     * failed with the objects still using it, several all failed, or some failed with their names.
     */
    private void jButtonEliminaActionPerformed(ActionEvent evt) {
        if (jTable.getSelectedRowCount() == 0) {
            return;
        }

        // Deletion goes ahead only when the dialog returns 11; any other answer leaves every line
        // untouched.
        int selezione = TrenoOptionPane.showConfirmDialog(this, testi.getString("Linee.confermaEliminazione"), null, 7);

        if (selezione == 11) {

            // All ids are read from model column 0 before any deletion, so the loop below uses
            // only ids and no row positions.
            int[] righeSelezionate = jTable.getSelectedRows();

            int[] aIdRami = new int[righeSelezionate.length];

            for (int x = 0; x < righeSelezionate.length; x++) {
                // Each view row is mapped to its model row so sorting does not change which line
                // is read.
                int riga = jTable.convertRowIndexToModel(righeSelezionate[x]);
                Object o = tableModel.getValueAt(riga, 0);
                aIdRami[x] = (Integer) o;
            }

            List<Integer> idLineeOk = new ArrayList<Integer>();

            List<Integer> idLineeFail = new ArrayList<Integer>();

            // For the second of five lines the progress text gets 2 and 5.
            for (int x = 0; x < righeSelezionate.length; x++) {

                this.setMessaggio(
                    java.text.MessageFormat.format(
                        this.testi.getString("Linee.eliminazioneLineaInCorso"), 
                        x+1, righeSelezionate.length)
                        );

                Integer idLinea = aIdRami[x];

                // Each failure is recorded and the loop goes on, so one blocked line does not stop
                // the rest.
                boolean ok = interfacciaOrario.getInfrastruttura().eliminaLinea(idLinea);

                if (!ok) {

                    idLineeFail.add(idLinea);

                } else {

                    idLineeOk.add(idLinea);
                }
            }

            // All lines deleted: the message differs only by whether one line or several were
            // removed.
            if (idLineeFail.isEmpty()) {

                if (idLineeOk.size() == 1) {

                    TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.eliminazioneLineaSingolaOk"), testi.getString("Linee.fatto"), 3);

                } else {

                    TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.eliminazioneLineeMultipleOk"), testi.getString("Linee.fatto"), 3);

                }

            } else {
                // Every deletion failed. Only a single failed line gets a diagnosis; several get
                // one generic message.
                if (idLineeOk.isEmpty()) {

                    if (idLineeFail.size() == 1) {

                        // Ids of every arc that belongs to the failed line; each search below is a
                        // lookup in this set.
                        Set<Integer> setArchiLinea = new HashSet<Integer>();

                        int idLineaFail = idLineeFail.iterator().next();

                        for (com.cymelia.strutture.DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                            if (da != null) {
                                if (da.idLinea != null && idLineaFail == da.idLinea) {
                                    setArchiLinea.add(da.idArco);
                                }
                            }
                        }
                        
                        List<com.cymelia.motoreOrario.strutture.IDTreno> treniBlocco = new ArrayList<com.cymelia.motoreOrario.strutture.IDTreno>();
                        List<Integer> famiglieBlocco = new ArrayList<Integer>();
                        List<Integer> famiglieInverseBlocco = new ArrayList<Integer>();
                        List<com.cymelia.strutture.IDatiCorridoio> corridoiBlocco = new ArrayList<com.cymelia.strutture.IDatiCorridoio>();
                        
                        // Only trains without a family are checked one by one; a train is listed
                        // once, at the first path arc on the line.
                        for (com.cymelia.motoreOrario.strutture.IDTreno idt : interfacciaOrario.getTreni().getListaIDTreni()){
                            if (idt.getIDFamiglia() == null){
                                
                                for (com.cymelia.strutture.DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idt)){
                                if (dpl.datiPercorsoArco != null &&
                                    setArchiLinea.contains(dpl.datiPercorsoArco.idArco)) {
                                        treniBlocco.add(idt);
                                        System.err.println("Single train\t"+interfacciaOrario.getTreni().getNumeroTreno(idt));
                                        break;
                                    }                                    
                                }
                            }
                        }
                        
                        // A family goes in the normal list when a path arc's idArco is on the
                        // line, and in the inverse list when its idArcoInverso is; one family can
                        // be in both. The contains checks stop duplicates.
                        for (Integer idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()){
                            
                            for (com.cymelia.strutture.DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)){
                                if (dfpl.datiFamigliaPercorsoArco != null){
                                    if (!famiglieBlocco.contains(idFamiglia)){
                                        if (dfpl.datiFamigliaPercorsoArco != null &&
                                            setArchiLinea.contains(dfpl.datiFamigliaPercorsoArco.idArco)) {
                                                famiglieBlocco.add(idFamiglia);
                                                System.err.println("Train group normal direction\t"+interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia));
                                            }
                                    }
                                    if (!famiglieInverseBlocco.contains(idFamiglia)){
                                        if (dfpl.datiFamigliaPercorsoArco != null &&
                                            setArchiLinea.contains(dfpl.datiFamigliaPercorsoArco.idArcoInverso)) {
                                                famiglieInverseBlocco.add(idFamiglia);
                                                System.err.println("Train group inverse direction\t"+interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia));
                                            }
                                    }
                                }
                            }
                        }
                        
                        // A corridor is listed once, at its first arc whose id or inverse id is on
                        // the line.
                        for (com.cymelia.strutture.IDatiCorridoio dc : interfacciaOrario.getInfrastruttura().mapCorridoi().values()){
                            for (com.cymelia.strutture.DatiCorridoioArco dca : dc.getDatiCorridoioArchi()){
                                if (setArchiLinea.contains(dca.idArco) || 
                                    setArchiLinea.contains(dca.idArcoInverso)){
                                    corridoiBlocco.add(dc);
                                    System.err.println("Corridor\t"+dc.getNomeCorridoio());
                                    break;
                                }
                            }
                        }
                
                        
                        // Objects are turned into display names: train numbers, family
                        // descriptions, corridor names. Each list is then sorted
                        // case-insensitively.
                        List<String> listStrTreni = treniBlocco.stream().map(idt -> interfacciaOrario.getTreni().getNumeroTreno(idt)).collect(Collectors.toList());
                        List<String> listStrFamiglie = famiglieBlocco.stream().map(idf -> interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idf)).collect(Collectors.toList());
                        List<String> listStrFamiglieInverse = famiglieInverseBlocco.stream().map(idf -> interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idf)).collect(Collectors.toList());
                        List<String> listStrCorridoi = corridoiBlocco.stream().map(dc -> dc.getNomeCorridoio()).collect(Collectors.toList());
                        
                        Collections.sort(listStrTreni, String.CASE_INSENSITIVE_ORDER);
                        Collections.sort(listStrFamiglie, String.CASE_INSENSITIVE_ORDER);
                        Collections.sort(listStrFamiglieInverse, String.CASE_INSENSITIVE_ORDER);
                        Collections.sort(listStrCorridoi, String.CASE_INSENSITIVE_ORDER);
                        
                        // The message gets four lists in order: trains, families, inverse
                        // families, corridors. An empty list becomes a "none" text, and a full one
                        // is formatted by MiscUtils with the arguments 1 and 10 and a text for the
                        // remaining count.
                        TrenoOptionPane.showMessageDialog(this, 
                                java.text.MessageFormat.format(testi.getString("Linee.erroreEliminazioneLineaSingola"),
                                listStrTreni.isEmpty() ? testi.getString("Linee.nessuno"): MiscUtils.getMultipleRowFormattedString(listStrTreni, 1, 10, testi.getString("Linee.eAltriN")), 
                                listStrFamiglie.isEmpty() ? testi.getString("Linee.nessuna") : MiscUtils.getMultipleRowFormattedString(listStrFamiglie, 1, 10, testi.getString("Linee.eAltreN")),
                                listStrFamiglieInverse.isEmpty() ? testi.getString("Linee.nessuna") : MiscUtils.getMultipleRowFormattedString(listStrFamiglieInverse, 1, 10, testi.getString("Linee.eAltreN")), 
                                listStrCorridoi.isEmpty() ? testi.getString("Linee.nessuno") : MiscUtils.getMultipleRowFormattedString(listStrCorridoi, 1, 10,testi.getString("Linee.eAltriN"))),
                                testi.getString("Linee.errore"),
                                2
                                );
                    } else {
                        TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.erroreEliminazioneTutteLinee"), testi.getString("Linee.errore"), 2);
                    }

                } else {
                    // Some lines were deleted and some failed: the failed ids are turned into
                    // names in the chosen code type and joined with ", ", for example "L1, L7".
                    String strLineeFail = "";

                    for (Integer idl : idLineeFail) {
                        for (com.cymelia.strutture.DatiLinea dl : listaDatiLinee) {
                            // The inner loop scans every line for each failed id, and the
                            // separator is added only before the second and later names.
                            if (dl.getID() == idl) {
                                if (!strLineeFail.isEmpty()) {
                                    strLineeFail += ", ";
                                }
                                strLineeFail += dl.getDescrizione(tipoCodiceModel.getSelectedItem());
                            }
                        }
                    }

                    TrenoOptionPane.showMessageDialog(this, java.text.MessageFormat.format(testi.getString("Linee.erroreEliminazioneAlcuneLinee"), strLineeFail), testi.getString("Linee.warning"), 4);

                }
            }

        }
    }

    /**
     * Saves the common data and the timetable through PersistenzaHelper; save() uses the same
     * path.
     */
    private void jButtonSalvaActionPerformed(ActionEvent evt) {
        //Salva i dati comuni e l'orario
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }

    /**
     * Safe to call before the table model exists. The constructor and aggiornaDati call it with a
     * null event.
     */
    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {
        if (tableModel != null && tipoCodiceModel != null) {

            tableModel.setTipoCodice(tipoCodiceModel.getSelectedItem());

        }
    }

    /**
     * Turns the selected corridor name back into an id by scanning mapCorridoi. The "none" entry
     * matches no corridor, so the id stays null and all lines are shown. If two corridors share a
     * name, the first one met in map order wins.
     */
    private void jComboCorridoiItemStateChanged(ItemEvent evt) {
        idCorridoioSelezionato = null;
        Iterator<Integer> iInt = mapCorridoi.keySet().iterator();
        while (iInt.hasNext()) {
            int i = iInt.next();
            IDatiCorridoio dc = mapCorridoi.get(i);
            if (dc != null) {
                // getSelectedItem can be null while caricaCorridoi empties the combo, for example
                // during removeAllItems.
                if (dc.getNomeCorridoio().equals(jComboCorridoi.getSelectedItem().toString())) {
                    idCorridoioSelezionato = i;
                    break;
                }

            }
        }
        // The model keeps its own copy of the corridor id and reapplies all three filters.
        tableModel.selezionaCorridoio(idCorridoioSelezionato);
    }

    /**
     * Reached from the window listener because the default close operation does nothing.
     */
    private void formWindowClosing(WindowEvent evt) {
        this.close();
    }

    /**
     * Only switches the editable flag; the mouse listener reads the checkbox again on each click.
     */
    private void jCheckBoxFastEditItemStateChanged(ItemEvent evt) {
        tableModel.forzaEditabile(jCheckBoxFastEdit.isSelected());
    }

    /**
     * Returns the lines of all selected rows, each view row mapped through the sorter to its index
     * in the model's filtered list. With no selection it returns an empty immutable list.
     */
    private List<DatiLinea> getLineeDaModificare() {

        if (jTable.getSelectedRow() < 0) {
            return Collections.EMPTY_LIST;
        }

        return Arrays.stream(jTable.getSelectedRows())
                .mapToObj(row -> tableModel.listaLineeFiltrate.get(jTable.getRowSorter().convertRowIndexToModel(row)))
                .collect(Collectors.toList());
    }

    /**
     * For each selected line, copies its name in the chosen code type into every other code type.
     * With code types IT, EN and DE and IT chosen, a line named "X" in IT gets "X" in EN and DE as
     * well.
     */
    private void jButtonCopiaNomiActionPerformed(ActionEvent evt) {
        for (DatiLinea datiLinea : getLineeDaModificare()) {

            for (IDatiTipoCodice tipoCodiceDestinazione : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {

                // Skipping the chosen code type leaves the source name as it is.
                if (!tipoCodiceDestinazione.equals(tipoCodiceModel.getSelectedItem())) {

                    String newName = datiLinea.getDescrizione(tipoCodiceModel.getSelectedItem());

                    datiLinea.setDescrizione(tipoCodiceDestinazione, newName);
                }
            }
        }

        // Redraws the table so the copied names show at once.
        tableModel.fireTableDataChanged();

    }

    /**
     * Asks for an optional speed types file, then for where to save the .xlsx template, and
     * remembers both folders in the shared saved values. Cancelling the first dialog only leaves
     * speedTypesFile null; cancelling the second stops the whole action.
     */
    private void jButtonCreateImportTemplateActionPerformed(ActionEvent evt) {
        
        JFileChooser speedTypesFileChooser = new JFileChooser();
        
        // The same "Linee" map as in the constructor and close, so folders written here survive
        // closing the window.
        Map<String,Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Linee");
        String defaultRegulationsFolder = (String)valoriSalvati.getOrDefault("importRegulationsFolder",null);
        
        if (defaultRegulationsFolder != null) {
            java.io.File defFile = new java.io.File(defaultRegulationsFolder);
            if (defFile.exists()) {
                speedTypesFileChooser.setCurrentDirectory(defFile);
            }
        }
        
        speedTypesFileChooser.setFileFilter(new com.cymelia.fondamentali.SimpleFilter("default.speedtypes"));
        speedTypesFileChooser.setDialogTitle("(optional) default.speedtypes file from trenissimo");
        
        File speedTypesFile = null;
            
        // A chosen file also sets the folder offered the next time; any error while storing it is
        // ignored.
        if(speedTypesFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){ 
            speedTypesFile = speedTypesFileChooser.getSelectedFile();
            try{
                valoriSalvati.put("importRegulationsFolder", speedTypesFileChooser.getSelectedFile().getParent());
            }catch(Exception ex){
            }
        }
        
        JFileChooser templateFileChooser = new JFileChooser();
        
        String defaultFolder = (String)valoriSalvati.getOrDefault("importFolder",null);
        
        if (defaultFolder != null) {
            java.io.File defFile = new java.io.File(defaultFolder);
            if (defFile.exists()) {
                templateFileChooser.setCurrentDirectory(defFile);
            }
        }
        
        templateFileChooser.setFileFilter(new com.cymelia.fondamentali.SimpleFilter(".xlsx"));
        templateFileChooser.setDialogTitle("Template");
        // Without a target file nothing can be written, so the action ends here.
        if(templateFileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION){
            return;
        }
        try{
            valoriSalvati.put("importFolder", templateFileChooser.getSelectedFile().getParent());
        }catch(Exception ex){
        }

        // The extension is added when missing, so "linee" is saved as "linee.xlsx".
        String filePath = templateFileChooser.getSelectedFile().getAbsolutePath();

        if (!filePath.endsWith(".xlsx")) {
            filePath += ".xlsx";
        }

        ImportLineaTemplateCreator importLinea = new ImportLineaTemplateCreator(interfacciaOrario, trenoBase, new File(filePath), speedTypesFile);
        
        // On failure the exception message is shown and the success message is skipped.
        try{
            importLinea.creaTemplate();
        }catch(Exception ex){
            TrenoOptionPane.showMessageDialog(this, java.text.MessageFormat.format(testi.getString("Linee.erroreCreazioneTemplateImport"),ex.getMessage()), testi.getString("Linee.errore"), 2);
            return;
        }
        
        TrenoOptionPane.showMessageDialog(this, testi.getString("Linee.templateImportCreato"), testi.getString("Linee.fatto"), 3);
        
    }

    /**
     * Opens the import frame for the chosen code type; nothing here waits for it or reloads the
     * table.
     */
    private void jButtonNuovaLineaDaImportExcelActionPerformed(ActionEvent evt) {
        
        ImportLineaDaExcelFrame importExcel = new ImportLineaDaExcelFrame(interfacciaOrario, trenoBase,tipoCodiceModel.getSelectedItem());
        
        importExcel.setVisible(true);
        
    }

    /**
     * Refills the corridor combo with a "none" entry followed by the corridor names sorted
     * case-insensitively, and reselects the corridor in idCorridoioSelezionato by name when it
     * still exists.
     */
    private void caricaCorridoi() {
        // Loaded first because the item events fired by removeAllItems, addItem and
        // setSelectedIndex reach jComboCorridoiItemStateChanged, which reads mapCorridoi.
        mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();

        jComboCorridoi.setEnabled(false);
        jComboCorridoi.removeAllItems();
        // Index 0 is always the "none" entry, so no corridor filter applies until a corridor is
        // chosen.
        jComboCorridoi.addItem(testi.getString("Linee.nessuno"));
        jComboCorridoi.setSelectedIndex(0);

        LinkedList<String> temp = new LinkedList<String>();

        // Stays empty when no corridor was selected or its id is gone, so only the "none" entry
        // ends up selected.
        String selezionato = "";

        Iterator<Integer> iInt = mapCorridoi.keySet().iterator();

        while (iInt.hasNext()) {
            int i = iInt.next();
            IDatiCorridoio dc = mapCorridoi.get(i);

            temp.add(dc.getNomeCorridoio());

            if (idCorridoioSelezionato != null) {
                if (i == idCorridoioSelezionato) {
                    selezionato = dc.getNomeCorridoio();
                }
            }

        }

        // Names are sorted before adding, so the reselected index found below is the position in
        // the sorted list.
        Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

        Iterator<String> iString = temp.iterator();
        while (iString.hasNext()) {
            String s = iString.next();
            jComboCorridoi.addItem(s);
            // Selecting the item just added means its index is getItemCount() minus 1.
            if (s.equals(selezionato)) {
                jComboCorridoi.setSelectedIndex(jComboCorridoi.getItemCount() - 1);
            }
        }

        jComboCorridoi.setEnabled(true);

    }

    private int checkLinee() {

        Map<Integer, Set<String>> mapTipoCodiceNomi = new HashMap<Integer, Set<String>>();

        for (com.cymelia.strutture.DatiLinea dl : listaDatiLinee) {

            // A line whose description map is empty fails before its names are looked at.
            if (dl.mappaDescrizioni.isEmpty()) {
                return LINEA_SENZA_NOMI;
            }

            // Starts true and stays true only while every name is blank after trimming; one
            // non-blank name clears it.
            boolean nomiPresentiMaVuoti = true;

            for (Map.Entry<Integer, String> e : dl.mappaDescrizioni.entrySet()) {

                // Blankness uses the trimmed value, but the duplicate check below compares
                // untrimmed values, so "A" and "A " do not collide.
                nomiPresentiMaVuoti &= e.getValue().trim().isEmpty();

                if (!mapTipoCodiceNomi.containsKey(e.getKey())) {

                    mapTipoCodiceNomi.put(
                            e.getKey(),
                             new HashSet<String>());
                }

                // Per-code-type set of names seen so far; a repeat ends the check at once, even
                // before the blank test of the current line.
                if(mapTipoCodiceNomi.get(e.getKey()).contains(e.getValue()))
                return NOMI_LOCALITA_RIPETUTE;

                mapTipoCodiceNomi.get(e.getKey()).add(e.getValue());
            }

            // The blank test runs only after all of the line's names were checked for duplicates.
            if (nomiPresentiMaVuoti) {
                return LINEA_SENZA_NOMI;
            }

        }

        return NO_ERR;
    }

    /**
     * Saves the chosen code type id, the frame state, the column mapping and the widths to the
     * shared "Linee" map, then releases the InterfacciaOrario and disposes. The column model is
     * read before dispose.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Linee");
        // Read back in the constructor to reselect this code type.
        valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
        com.cymelia.fondamentali.SalvataggiFrame.salva(this, valoriSalvati);
        
        
        mapping = columnModel.getMapping();
        larghezzaCol = new HashMap<Integer,Integer>();
        
        // Widths are indexed with the same getColumn(x, true) form the constructor uses to restore
        // them.
        for (int x = 0; x<columnModel.getColumnCount(true); x++){

                        larghezzaCol.put(x, columnModel.getColumn(x,true).getWidth());
        }
        valoriSalvati.put("larghezzaCol",larghezzaCol);
        valoriSalvati.put("mapping", mapping);
        
        // Pairs with the factory call in the constructor, which passed this frame.
        com.cymelia.motoreOrario.InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void print() {

    }

    /**
     * Routes the save request through the same code as the save button; the null event is never
     * read.
     */
    @Override
    public void save() {
        jButtonSalvaActionPerformed(null);
    }

    /**
     * Always refreshes the save button state, and reloads the lines only when the refresh list
     * marks common data or infrastructure as changed.
     */
    public void dataRefreshed(com.cymelia.motoreOrario.strutture.DataRefreshedList dataRefreshedList) {

        aggiornaBottoneSalva(interfacciaOrario,jButtonSalva);
        if (dataRefreshedList.datiComuniModificati || dataRefreshedList.infrastrutturaModificata) {
            aggiornaDati();
        }


    }
    
    /**
     * Lets outside code refresh the save button without knowing this frame's InterfacciaOrario or
     * button.
     */
    public void aggiornaBottoneSalva(){
        this.aggiornaBottoneSalva(interfacciaOrario,jButtonSalva);
    }
    
    /**
     * Re-enabling only clears the flag; the table reloads at the next aggiornaDati call.
     */
    public void setRefreshEnabled(boolean isEnabled){
        doNotRefresh = !isEnabled;
    }

    /**
     * Reloads the code type combo and all lines with their origin and terminus, then hands the new
     * list to the table model, which reapplies its filters. Each line scans every arc twice, once
     * per endpoint, so the cost grows with lines times arcs.
     */
    private void aggiornaDati() {
        
        if (doNotRefresh){
            return;
        }
        
        inizializzato = false;

        // The selection is carried over to a fresh model built from the current code types, so
        // newly added code types appear in the combo.
        IDatiTipoCodice dtc = tipoCodiceModel.getSelectedItem();
        tipoCodiceModel = new com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        tipoCodiceModel.setSelectedItem(dtc);

        // Setting a new combo model does not by itself update the table's code type, hence the
        // explicit call on the next line.
        jComboBoxTipiCodice.setModel(tipoCodiceModel);

        jComboBoxTipiCodiceItemStateChanged(null); //Richiama jComboboxTipiCodiceItemStateChanged per aggiornare il tipo codice della tabella

        inizializzato = true;

        // A new list each time, not a cleared one, so the old list held by the table model stays
        // unchanged until setDatiLinee replaces it.
        listaDatiLinee = new LinkedList<DatiLinea>();

        mapProvenienze = new HashMap<Integer, Integer>();
        mapDestinazioni = new HashMap<Integer, Integer>();

        for (com.cymelia.strutture.DatiLinea dl : interfacciaOrario.getInfrastruttura().mapLinee().values()) {

            listaDatiLinee.add(dl);

            // Both endpoints are stored per line id so getValueAt reads them without walking arcs
            // again.
            mapDestinazioni.put(dl.getID(), getIdLocalitaDestinazioneLinea(dl.getID()));
            mapProvenienze.put(dl.getID(), getIdLocalitaProvenienzaLinea(dl.getID()));

        }

        // Null only during the first call from the constructor, when the model is built afterwards
        // with this list.
        if (tableModel != null) {

            // setDatiLinee reapplies the corridor, station and name filters before the model's
            // data change event is fired.
            tableModel.setDatiLinee(listaDatiLinee);
            tableModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
            tableModel.fireTableDataChanged();

        }

    }

    /**
     * Non-static inner model: it reads the frame's mapProvenienze, mapDestinazioni, mapCorridoi
     * and interfacciaOrario. Columns are: 0 id, 1 UUID, 2 to n+1 one name per code type, n+2
     * origin, n+3 terminus, where n is the number of code types.
     */
    private class LineeTableModel extends AbstractTableModel implements ListSelectionListener {

        private IDatiTipoCodice tipoCodice;
        private com.cymelia.base.TrenoBase trenoBase;
        private java.util.Map<java.lang.Integer, com.cymelia.strutture.DatiLocalita> mapDatiLocalita;
        private java.util.List<com.cymelia.strutture.DatiLinea> listaDatiLinee;
        /**
         * The rows shown, in the order of listaDatiLinee. Every row index the model gets or gives
         * refers to this list; aggiornaFiltri clears and refills it in place.
         */
        private java.util.List<com.cymelia.strutture.DatiLinea> listaLineeFiltrate;
        private javax.swing.JTable jTable;
        /**
         * The model's own corridor id. It shadows the frame field of the same name and is set only
         * through selezionaCorridoio.
         */
        private java.lang.Integer idCorridoioSelezionato;
        private java.lang.String filtroStazione;
        private java.lang.String filtroNomeLinea;
        /**
         * Fixed at construction, so the column count does not follow later changes to the code
         * types.
         */
        private java.util.List<com.cymelia.strutture.IDatiTipoCodice> listaTipiCodice;
        /**
         * When false, no cell is editable. Toggled by the fast edit checkbox through
         * forzaEditabile.
         */
        private boolean fastEdit;
        
        private boolean edited = false;

        /**
         * The filtered list starts empty, so the table shows no rows until a filter method such as
         * setDatiLinee or selezionaCorridoio runs aggiornaFiltri.
         */
        public LineeTableModel(com.cymelia.base.TrenoBase tb, javax.swing.JTable jTable, java.util.Map<java.lang.Integer, com.cymelia.strutture.DatiLocalita> mapDatiLocalita, List<com.cymelia.strutture.DatiLinea> listaDatiLinee, List<IDatiTipoCodice> listaTipiCodice) {
            super();
            this.trenoBase = tb;
            this.mapDatiLocalita = mapDatiLocalita;
            this.listaDatiLinee = listaDatiLinee;
            this.jTable = jTable;

            listaLineeFiltrate = new LinkedList<com.cymelia.strutture.DatiLinea>();
            this.listaTipiCodice = listaTipiCodice;
            
            this.fastEdit = false;
        }

        @Override
        public int getRowCount() {
            return this.listaLineeFiltrate.size();
        }

        /**
         * Three code types give 7 columns: id, UUID, three names, origin, terminus.
         */
        @Override
        public int getColumnCount() {
            return listaTipiCodice.size() + 4;
        }

        /**
         * Locality names use the model's tipoCodice, while the name columns each use their own
         * code type.
         */
        @Override
        public Object getValueAt(int row, int col) {

            // A row outside the filtered list yields the text "error" instead of throwing.
            if (row < 0 || row >= listaLineeFiltrate.size()) {
                return "error";
            }

            try {

                DatiLinea dl = listaLineeFiltrate.get(row);

                if (col == 0) {
                    return dl.getID();
                } else if (col == 1){
                    return dl.getUUID();
                } else if (col >= 2 && col <= listaTipiCodice.size() + 1) {
                    return dl.getDescrizione(listaTipiCodice.get(col - 2));
                } else if (col == listaTipiCodice.size() + 2) {
                    // "-" marks a line with no DN or DC arcs, for which no origin was found.
                    if (mapProvenienze.get(dl.getID()) == null) {
                        return "-";
                    }
                    return mapDatiLocalita.get(mapProvenienze.get(dl.getID())).getDescrizione(tipoCodice);
                } else if (col == listaTipiCodice.size() + 3) {
                    if (mapDestinazioni.get(dl.getID()) == null) {
                        return "-";
                    }
                    return mapDatiLocalita.get(mapDestinazioni.get(dl.getID())).getDescrizione(tipoCodice);
                }

            } catch (NullPointerException e) {
                // A missing entry, for example an origin id absent from the locality map, makes
                // the getDescrizione call throw, and the cell shows an empty text.
                return "";
            }

            return "";
        }

        /**
         * Only the name columns are written; values for other columns are ignored.
         */
        @Override
        public void setValueAt(Object v, int row, int col) {

            if (col >= 2 && col <= listaTipiCodice.size() + 1) {

                DatiLinea dl = listaLineeFiltrate.get(row);

                // An empty text is stored as null rather than as an empty name.
                if (v == null || v.toString().isEmpty()) {
                    dl.setDescrizione(listaTipiCodice.get(col - 2), null);
                } else {
                    dl.setDescrizione(listaTipiCodice.get(col - 2), v.toString());
                }
            }

        }

        /**
         * Name columns are titled with their code type's description, and the other titles come
         * from the bundle.
         */
        @Override
        public String getColumnName(int col) {
            if (col == 0) {
                return "#";
            } else if (col == 1){
                return trenoBase.testi.getString("Generic.UUID");
            }else if (col >= 2 && col <= listaTipiCodice.size() + 1) {
                return listaTipiCodice.get(col - 2).getDescrizione();
            } else if (col == listaTipiCodice.size() + 2) {
                return trenoBase.testi.getString("Linee.origine");
            } else if (col == listaTipiCodice.size() + 3) {
                return trenoBase.testi.getString("Linee.termine");
            } else {
                return "";
            }
        }

        /**
         * Also decides which locality name the station filter compares with, but the filters are
         * not reapplied here.
         */
        public void setTipoCodice(IDatiTipoCodice tipoCodice) {
            this.tipoCodice = tipoCodice;
            this.fireTableDataChanged();
        }

        /**
         * Keeps the current corridor and reapplies the three filters over the new list.
         */
        public void setDatiLinee(List<com.cymelia.strutture.DatiLinea> listaDatiLinee) {
            this.listaDatiLinee = listaDatiLinee;
            selezionaCorridoio(idCorridoioSelezionato);
        }

        /**
         * Publishes a SelezioneArcoEvent with the ids of every arc belonging to the selected
         * lines. An empty selection publishes an empty set.
         */
        public void valueChanged(ListSelectionEvent e) {
            
            HashSet<Integer> selectedLines = new HashSet<Integer>();
            HashSet<Integer> selectedEdges = new HashSet<Integer>();
            
            int[] selectedRows = jTable.getSelectedRows();

            for (int x = 0; x < selectedRows.length; x++) { // Controlla tutte le righe selezionate

                int r = selectedRows[x];
                // Each view row is mapped through the sorter before indexing the filtered list.
                int row = jTable.getRowSorter().convertRowIndexToModel(r);

                DatiLinea dl = listaLineeFiltrate.get(row);

                selectedLines.add(dl.getID());


            }

            // Arcs with no line never match, because the set holds only line ids.
            for (com.cymelia.strutture.DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()){

                if (selectedLines.contains(da.idLinea)) selectedEdges.add(da.idArco);

            }

            trenoBase.trenoMain.callEvent(com.cymelia.base.eventi.SelezioneArcoEvent.class, selectedEdges);

        }



        /**
         * Stores the corridor id and reapplies every filter, not only the corridor one.
         */
        protected void selezionaCorridoio(Integer idCorridoioSelezionato) {

            this.idCorridoioSelezionato = idCorridoioSelezionato;
            this.aggiornaFiltri();

        }

        /**
         * Keeps the lines with at least one arc in the selected corridor, in either direction.
         * Null or an id of zero or less means no corridor filter, so every line is returned. The
         * result is a new local list; the field with the same name is not touched.
         */
        private List<DatiLinea> getLineeFiltratePerCorridoio() {

            List<com.cymelia.strutture.DatiLinea> listaLineeFiltrate = new ArrayList<com.cymelia.strutture.DatiLinea>();
            listaLineeFiltrate.clear();

            // A corridor is chosen only for an id above zero.
            if (idCorridoioSelezionato != null && idCorridoioSelezionato > 0) { //Se è stato selezionato un corridioio: filtra i dati nella tabella

                LinkedList<com.cymelia.strutture.DatiCorridoioArco> ldca = mapCorridoi.get(idCorridoioSelezionato).getDatiCorridoioArchi();

                // Both the arc and its inverse are collected, so a line matches whichever
                // direction the corridor lists.
                HashSet<Integer> archi = new HashSet<Integer>();

                for (com.cymelia.strutture.DatiCorridoioArco dca : ldca) {
                    archi.add(dca.idArco);
                    archi.add(dca.idArcoInverso);
                }

                // Line ids of every arc found in the corridor; arcs with no line are skipped.
                Set<Integer> lineePerCorridoio = new HashSet<Integer>();
                for (com.cymelia.strutture.DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                    if (archi.contains(da.idArco) && da.idLinea != null) {
                        lineePerCorridoio.add(da.idLinea);
                    }
                }

                for (com.cymelia.strutture.DatiLinea dl : listaDatiLinee) {
                    if (lineePerCorridoio.contains(dl.getID())) {
                        listaLineeFiltrate.add(dl);
                    }
                }

            } else { // Se non è stato selezionato un corridoio: raggruppa e visualizza tutte le linee
                // No corridor chosen: every line passes this filter.
                listaLineeFiltrate.addAll(listaDatiLinee);

            }

            return listaLineeFiltrate;
        }
        
        /**
         * Only name columns are editable, and only while fast edit is on; id, UUID, origin and
         * terminus never are.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            
            if (!fastEdit) return false;
            
            return col >= 2 && col <= listaTipiCodice.size() + 1;
        }

        /**
         * No table event is fired; the flag is read on each isCellEditable call.
         */
        void forzaEditabile(boolean selected) {
            this.fastEdit = selected;
        }

        private void selezionaLineaDaFiltroStazione(String trim) {
            this.filtroStazione = trim;
            this.aggiornaFiltri();
        }

        /**
         * Keeps the lines with any arc that touches a locality whose name in the current code type
         * contains the filter text, case-insensitively. A null or empty filter returns every line.
         */
        private List<DatiLinea> getLineeFiltratePerStazione() {

            List<com.cymelia.strutture.DatiLinea> listaLineeFiltrate = new ArrayList<com.cymelia.strutture.DatiLinea>();

            if (filtroStazione == null || filtroStazione.isEmpty()) {
                listaLineeFiltrate.addAll(listaDatiLinee);
                return listaLineeFiltrate;
            }

            // Every arc of the line is checked here, not just the DN and DC arcs used for origin
            // and terminus.
            for (com.cymelia.strutture.DatiLinea dl : listaDatiLinee) {
                if (lineaSoddisfaFiltroStazioni(dl.getID(), filtroStazione)) {
                    listaLineeFiltrate.add(dl);
                }
            }

            return listaLineeFiltrate;

        }

        private void selezionaLineaDaFiltroNome(String trim) {
            this.filtroNomeLinea = trim;
            this.aggiornaFiltri();
        }

        /**
         * Keeps the lines whose name in any code type contains the filter text, ignoring case. A
         * null or empty filter returns every line.
         */
        private List<DatiLinea> getLineeFiltratePerNome() {

            List<com.cymelia.strutture.DatiLinea> listaLineeFiltrate = new ArrayList<com.cymelia.strutture.DatiLinea>();

            if (filtroNomeLinea == null || filtroNomeLinea.isEmpty()) {
                listaLineeFiltrate.addAll(listaDatiLinee);
                return listaLineeFiltrate;
            }

            for (com.cymelia.strutture.DatiLinea dl : listaDatiLinee) {
                if (lineaSoddisfaFiltroNomeLinea(dl.getID(), filtroNomeLinea)) {
                    listaLineeFiltrate.add(dl);
                }
            }

            return listaLineeFiltrate;

        }
        
        /**
         * Rebuilds the rows as the lines passing all three filters, keeping the order of
         * listaDatiLinee. Example: corridor {L1, L2, L3}, station {L2, L3}, name {L3, L4} give
         * station and name {L3}, then {L3} shown.
         */
        private void aggiornaFiltri() {

            // The list is cleared and refilled in place, so the same list object stays the row
            // source.
            listaLineeFiltrate.clear();

            List<DatiLinea> lineeFiltratePerCorridoio = getLineeFiltratePerCorridoio();
            List<DatiLinea> lineeFiltratePerStazione = getLineeFiltratePerStazione();
            List<DatiLinea> lineeFiltratePerNome = getLineeFiltratePerNome();

            // retainAll relies on equals of DatiLinea; all three lists hold the same objects taken
            // from listaDatiLinee.
            lineeFiltratePerStazione.retainAll(lineeFiltratePerNome);
            lineeFiltratePerCorridoio.retainAll(lineeFiltratePerStazione);

            listaLineeFiltrate.addAll(lineeFiltratePerCorridoio);

            // A full data change event, so the table rebuilds its rows and the sorter re-sorts.
            this.fireTableDataChanged();

        }

        /**
         * True as soon as one arc of the line has a start or end locality that matches; an empty
         * filter lets every line pass.
         */
        private boolean lineaSoddisfaFiltroStazioni(int idLinea, String filtro) {
            if (filtro.isEmpty()) {
                return true;
            }

            for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                if (da.idLinea != null && da.idLinea.equals(idLinea)) {
                    if (localitaSoddisfaFiltro(da.idLocalitaDestinazione, filtro) || localitaSoddisfaFiltro(da.idLocalitaProvenienza, filtro)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Looks the line up by id in listaDatiLinee and compares in upper case, while the station
         * filter compares in lower case.
         */
        private boolean lineaSoddisfaFiltroNomeLinea(int idLinea, String filtro) {

            if (filtro.isEmpty()) {
                return true;
            }

            String desc;

            for (DatiLinea dl : listaDatiLinee) {
                if (dl.getID() == idLinea) {
                    for (Integer tc : dl.mappaDescrizioni.keySet()) {

                        desc = dl.mappaDescrizioni.get(tc);

                        // Any code type's name can match, not only the one chosen in the combo.
                        if (desc.toUpperCase().contains(filtro.toUpperCase())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * An unknown locality, or one with no name in the current code type, never matches.
         */
        private boolean localitaSoddisfaFiltro(int idLocalita, String filtro) {

            if (mapDatiLocalita.get(idLocalita) == null) {
                return false;
            }

            String descrizione = mapDatiLocalita.get(idLocalita).getDescrizione(tipoCodice);

            if (descrizione == null) {
                return false;
            }

            // Substring match ignoring case: the filter "ova" matches "Genova".
            return descrizione.toLowerCase().contains(filtro.toLowerCase());
        }

    }

}
