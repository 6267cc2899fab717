/*
 * Swing window that imports train families ("famiglie") from an XML file into the data reached
 * through an InterfacciaOrario. The user picks a code type and a file, then presses parse. The
 * parse step runs ImportFamiglie through its short constructor and collects what it found: the
 * family names go into a checkbox list, all selected, and the names that did not match existing
 * data go into seven fix tables, one per tab. Each table's replacement column is edited through a
 * combo box of existing descriptions under the selected code type, and a sentinel default always
 * sits at the top of that list. On import, every table's chosen strings are mapped back to domain
 * objects, and ImportFamiglie is run again with those maps and the selected family names. Outcomes
 * come back through the callbacks at the end of the class.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A frame that drives the two-step parse and import flow and shows its results. It passes itself
 * to every ImportFamiglie it creates. The methods at the bottom report the outcome to the user and
 * reset the stored mismatch collections.
 */
public class ImportaFamiglieFrame extends ImportFamiglieHandlerFrame implements TimetableRefreshable {

    /**
     * Obtained from the factory together with this frame and released in formWindowClosing. Every
     * list of choices and every lookup from a description to an object goes through it.
     */
    private InterfacciaOrario io;
    /**
     * Source of the saved-value stores read in the constructor, and the key for the
     * InterfacciaOrario factory.
     */
    private TrenoBase tb;
    /**
     * Localized texts, loaded once. Besides labels, it supplies the sentinel strings
     * valoreNessuna, valoreNessuno and valoreSaltaLocalita. These are written into the combo lists
     * and the tables, then compared with equals, so each kind of data must use the same key
     * everywhere.
     */
    private ResourceBundle testi;
    /**
     * Shared by jComboBoxTypeName and getFixRanghi, so the two always see the same selected code
     * type.
     */
    private final TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    /**
     * Values kept across databases under "EsportaImportaFamiglie". This frame reads and writes
     * "DefaultPath", the folder where the XML chooser opens.
     */
    private Map<String, Object> valoriSalvatiCrossDb;
    /**
     * Per-scenario values under the same key. This frame uses "saveLog" (a Boolean) and
     * "logFilePath" (a String) to restore the log options.
     */
    private Map<String, Object> valoriSalvatiScenario;

    /**
     * The mismatch collections start as empty sets so the clear() calls in the callbacks work
     * before any callback has replaced them. importFamiglieCorrispondenzeNomiMancanti swaps in the
     * caller's own objects.
     */
    private Set<String> setCategorieNonCorrispondenti;
    private Set<String> setCollezioniNonCorrispondenti;
    private Set<String> setGestoriNonCorrispondenti;
    private Set<String> setComposizioniNonCorrispondenti;
    private Set<String> setLocalitaNonCorrispondenti;
    /**
     * Keyed by locality. Each value holds names found for that locality that had no match.
     */
    private Map<DatiLocalita, Set<String>> mapBinariNonCorrispondenti;
    private Set<String> setPeriodicitaNonCorrispondenti;
    /**
     * Stays null until the first parse. After that it holds the names of the checked families and
     * is passed as the last argument of the import constructor.
     */
    private Set<String> nomiFamiglieSelezionate = null;

    /**
     * Models for the seven fix tables, in tab order: locality, line, category, collection,
     * operator, trainset, periodicity. getMapFixes gives each unmatched name with the replacement
     * text currently in its row.
     */
    private FixDataTableModel fixLocalitaTM;
    private FixDataTableModel fixLineeTM;
    private FixDataTableModel fixCategorieTM;
    private FixDataTableModel fixCollezioniTM;
    private FixDataTableModel fixGestoriTM;
    private FixDataTableModel fixTrainsetTM;
    private FixDataTableModel fixPeriodicitaTM;

    /**
     * The order of steps matters. io must exist before the code-type model reads from it, the
     * table models must exist before initComponents binds them, and the refresh calls need the
     * built tables and combo box.
     */
    public ImportaFamiglieFrame(TrenoBase tb) {
        this.tb = tb;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        testi = ResourceBundle.getBundle("com.cymelia.famiglieImportExport.testi", TrenoMain.lingua);
        // Exits the whole program when the version string in the bundle differs from
        // TrenoMain.versioneProgramma.
        if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
            System.exit(0);
        }

        valoriSalvatiCrossDb = tb.getValoriSalvatiCrossDatabase("EsportaImportaFamiglie");
        valoriSalvatiScenario = tb.getValoriSalvati("EsportaImportaFamiglie");

        setCategorieNonCorrispondenti = new HashSet<>();
        setCollezioniNonCorrispondenti = new HashSet<>();
        setGestoriNonCorrispondenti = new HashSet<>();
        setComposizioniNonCorrispondenti = new HashSet<>();
        setLocalitaNonCorrispondenti = new HashSet<>();
        mapBinariNonCorrispondenti = new HashMap<>();
        setPeriodicitaNonCorrispondenti = new HashSet<>();

        // The combo lists every code type and starts on the mandatory default one. Every
        // description lookup in this class uses that selection.
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(
                io.getDatiComuni().getDatiTipiCodice().getTipiCodice()
        );
        tipoCodiceComboBoxModel.setSelectedItem(
                io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault()
        );

        // All seven models get the same bundle and are filled only later, by the parse handler.
        fixLocalitaTM = new FixDataTableModel(testi);
        fixLineeTM = new FixDataTableModel(testi);
        fixCategorieTM = new FixDataTableModel(testi);
        fixCollezioniTM = new FixDataTableModel(testi);
        fixGestoriTM = new FixDataTableModel(testi);
        fixTrainsetTM = new FixDataTableModel(testi);
        fixPeriodicitaTM = new FixDataTableModel(testi);

        // initComponents sets placeholder texts; the bundle texts below replace them.
        initComponents();

        setTitle(testi.getString("ImportaFamiglieFrame.titolo"));
        jLabelTipoCodice.setText(testi.getString("ImportaFamiglieFrame.tipoCodice"));
        jLabelFileImport.setText(testi.getString("ImportaFamiglieFrame.fileImport"));
        jButtonChooseFile.setText(testi.getString("ImportaFamiglieFrame.scegliFile"));
        jButtonImporta.setText(testi.getString("ImportaFamiglieFrame.scegliFile"));
        jButtonParseData.setText(testi.getString("ImportaFamiglieFrame.parse"));
        jButtonImporta.setText(testi.getString("ImportaFamiglieFrame.import"));
        jLabelTrainGroups.setText(testi.getString("ImportaFamiglieFrame.famiglie"));
        jLabelParseFixes.setText(testi.getString("ImportaFamiglieFrame.parseFixes"));
        jCheckBoxLogToFile.setText(testi.getString("ImportaFamiglieFrame.logToFile"));
        jButtonChooseLogFile.setText(testi.getString("ImportaFamiglieFrame.scegliFile"));

        // Tab indices 0 to 6 follow the addTab order in initComponents. The parse handler enables
        // tabs by the same indices, so the three sequences must stay aligned.
        jTabbedPaneParseFixes.setTitleAt(0, testi.getString("ImportaFamiglieFrame.tabLocalita"));
        jTabbedPaneParseFixes.setTitleAt(1, testi.getString("ImportaFamiglieFrame.tabLinee"));
        jTabbedPaneParseFixes.setTitleAt(2, testi.getString("ImportaFamiglieFrame.tabCategorie"));
        jTabbedPaneParseFixes.setTitleAt(3, testi.getString("ImportaFamiglieFrame.tabCollezioni"));
        jTabbedPaneParseFixes.setTitleAt(4, testi.getString("ImportaFamiglieFrame.tabGestori"));
        jTabbedPaneParseFixes.setTitleAt(5, testi.getString("ImportaFamiglieFrame.tabTrainset"));
        jTabbedPaneParseFixes.setTitleAt(6, testi.getString("ImportaFamiglieFrame.tabPeriodicita"));
        // Every tab starts disabled. Only a parse that finds mismatches of a kind enables that
        // kind's tab.
        for (int i = 0; i < 7; i++) {
            jTabbedPaneParseFixes.setEnabledAt(i, false);
        }

        // Clears the placeholder text. The parse handler later writes the code type read from the
        // file here.
        jLabelFileTypeNameRead.setText("");
        // Locality, line, category, operator and trainset choices depend on the code type, so
        // refresh() runs again whenever the combo box changes. Collections and periodicities are
        // filled only here.
        refresh();
        refreshCollezioni();
        refreshPeriodicita();

        // Restores the log option, which is off when never saved. The path field was disabled in
        // initComponents and is enabled only when logging is on, the same rule the checkbox
        // listener applies.
        jCheckBoxLogToFile.setSelected((Boolean) valoriSalvatiScenario.getOrDefault("saveLog", false));
        if (jCheckBoxLogToFile.isSelected()) {
            jTextFieldLogFile.setText((String) valoriSalvatiScenario.getOrDefault("logFilePath", ""));
            jTextFieldLogFile.setEnabled(true);
        }

        // Passes the cross-database values to SalvataggiFrame.carica for this frame, after every
        // component exists.
        SalvataggiFrame.carica(this, valoriSalvatiCrossDb);
    }

    /**
     * Rebuilds the editors of the five tables whose choices depend on the code type. Collections
     * and periodicities do not use it.
     */
    private void refresh() {
        refreshLocalita();
        refreshLinee();
        refreshCategorie();
        refreshGestori();
        refreshTrainset();
    }

    /**
     * Puts a new combo box of locality descriptions into column 1 as its editor. The values
     * already in the model are left untouched: a row chosen under an earlier code type keeps its
     * old text. The plain renderer shows that text as is, and updateUI repaints the table.
     */
    private void refreshLocalita() {
        JComboBox jcb = new JComboBox();
        for (String nomeLocalita : getListLocalitaDisponibili()) {
            jcb.addItem(nomeLocalita);
        }

        jTableFixLocalita.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jcb));
        jTableFixLocalita.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        jTableFixLocalita.updateUI();
    }

    /**
     * Descriptions of every locality under the selected code type, sorted by natural String order,
     * with the skip sentinel inserted at index 0. For example, "Beta" and "Alpha" give [skip,
     * Alpha, Beta]. Duplicate descriptions are kept, and getFixLocalita resolves any of them to
     * the first match it meets.
     */
    private List<String> getListLocalitaDisponibili() {
        List<String> listLocalita = new ArrayList<>();
        String desc;
        for (DatiLocalita dl : io.getInfrastruttura().mapLocalita().values()) {
            desc = dl.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem());
            listLocalita.add(desc);
        }
        Collections.sort(listLocalita);
        listLocalita.add(
                0,
                testi.getString("ImportaFamiglieFrame.valoreSaltaLocalita")
        );
        return listLocalita;
    }

    /**
     * Same editor rebuild for the lines table, whose choices come from getListLineeDisponibili.
     */
    private void refreshLinee() {
        JComboBox jcb = new JComboBox();
        for (String nomeLinea : getListLineeDisponibili()) {
            jcb.addItem(nomeLinea);
        }

        jTableFixLinee.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jcb));
        jTableFixLinee.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        jTableFixLinee.updateUI();
    }

    /**
     * Line descriptions under the selected code type, sorted, with valoreNessuna first. Choosing
     * that entry makes getFixLinee map the name to null.
     */
    private List<String> getListLineeDisponibili() {
        List<String> listLinee = new ArrayList<>();
        String desc;
        for (DatiLinea dl : io.getInfrastruttura().mapLinee().values()) {
            desc = dl.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem());
            listLinee.add(desc);
        }
        Collections.sort(listLinee);
        listLinee.add(
                0,
                testi.getString("ImportaFamiglieFrame.valoreNessuna")
        );
        return listLinee;
    }

    /**
     * Same editor rebuild for the categories table.
     */
    private void refreshCategorie() {
        JComboBox jcb = new JComboBox();
        for (String nomeCategoria : getListCategorieDisponibili()) {
            jcb.addItem(nomeCategoria);
        }

        jTableFixCategorie.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jcb));
        jTableFixCategorie.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        jTableFixCategorie.updateUI();
    }

    /**
     * The source is already ordered, but the list is sorted again by description text, so the
     * combo order can differ from the source order. valoreNessuna goes first.
     */
    private List<String> getListCategorieDisponibili() {
        List<String> listCategorie = new ArrayList<>();
        String desc;
        for (IDatiCategoriaTreno dCat : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            desc = dCat.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem());
            listCategorie.add(desc);
        }
        Collections.sort(listCategorie);
        listCategorie.add(
                0,
                testi.getString("ImportaFamiglieFrame.valoreNessuna")
        );
        return listCategorie;
    }

    /**
     * Editor for the collections table. It is built only in the constructor because collection
     * descriptions do not depend on the code type.
     */
    private void refreshCollezioni() {
        JComboBox jcb = new JComboBox();
        for (String nomeCollezione : getListCollezioniDisponibili()) {
            jcb.addItem(nomeCollezione);
        }

        jTableFixCollection.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jcb));
        jTableFixCollection.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        jTableFixCollection.updateUI();
    }

    /**
     * Uses the descrizione field directly. The collection with idCollezione 0 is kept out of the
     * sort and placed first, taking the role the sentinel plays in other lists. If several have id
     * 0, the last one iterated is the one used. If none has it, the list has no leading default.
     */
    private List<String> getListCollezioniDisponibili() {
        List<String> listCollezioni = new ArrayList<>();
        DatiCollezione defaultCollection = null;
        String desc;
        for (DatiCollezione dColl : io.getRotabili().mapCollezioni().values()) {
            if (dColl.idCollezione == 0) {
                defaultCollection = dColl;
                continue;
            }

            desc = dColl.descrizione;
            listCollezioni.add(desc);
        }
        Collections.sort(listCollezioni);
        if (defaultCollection != null) {
            listCollezioni.add(
                    0,
                    defaultCollection.descrizione
            );
        }
        return listCollezioni;
    }

    /**
     * Same editor rebuild for the operators table.
     */
    private void refreshGestori() {
        JComboBox jcb = new JComboBox();
        for (String nomeGestore : getListGestoriDisponibili()) {
            jcb.addItem(nomeGestore);
        }

        jTableFixGestori.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jcb));
        jTableFixGestori.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        jTableFixGestori.updateUI();
    }

    /**
     * Operator descriptions under the selected code type, sorted. The sentinel is valoreNessuno
     * (not valoreNessuna); isFixGestoriConDefault and getFixGestori compare against this same key.
     */
    private List<String> getListGestoriDisponibili() {
        List<String> listGestori = new ArrayList<>();
        String desc;
        for (IDatiGestore dGest : io.getDatiComuni().getGestori().leggiGestoriOrdinati()) {
            desc = dGest.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem());
            listGestori.add(desc);
        }
        Collections.sort(listGestori);
        listGestori.add(
                0,
                testi.getString("ImportaFamiglieFrame.valoreNessuno")
        );
        return listGestori;
    }

    /**
     * Same editor rebuild for the trainset table.
     */
    private void refreshTrainset() {
        JComboBox jcb = new JComboBox();
        for (String nomeTrainset : getListTrainsetDisponibili()) {
            jcb.addItem(nomeTrainset);
        }

        jTableFixTrainset.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jcb));
        jTableFixTrainset.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        jTableFixTrainset.updateUI();
    }

    /**
     * Trainset descriptions are read in serial order, then re-sorted alphabetically, with
     * valoreNessuno first, matching the key used in isFixTrainsetConDefault and getFixTrainset.
     */
    private List<String> getListTrainsetDisponibili() {
        List<String> listTrainset = new ArrayList<>();
        String desc;
        for (IDatiComposizione dComp : io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            desc = dComp.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem());
            listTrainset.add(desc);
        }
        Collections.sort(listTrainset);
        listTrainset.add(
                0,
                testi.getString("ImportaFamiglieFrame.valoreNessuno")
        );
        return listTrainset;
    }

    /**
     * Editor for the periodicity table, built only in the constructor because these descriptions
     * do not depend on the code type.
     */
    private void refreshPeriodicita() {
        JComboBox jcb = new JComboBox();
        for (String nomeTrainset : getListPeriodicitaDisponibili()) {
            jcb.addItem(nomeTrainset);
        }

        jTableFixPeriodicita.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jcb));
        jTableFixPeriodicita.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        jTableFixPeriodicita.updateUI();
    }

    /**
     * The choices are the keys of getDescrizioniServizi, sorted, with valoreNessuna first.
     * getFixPeriodicita turns a chosen key back into that map's Integer value.
     */
    private List<String> getListPeriodicitaDisponibili() {
        List<String> listPeriodicita = new ArrayList<>();
        for (String desc : io.getPeriodicita().getDescrizioniServizi().keySet()) {
            listPeriodicita.add(desc);
        }
        Collections.sort(listPeriodicita);
        listPeriodicita.add(
                0,
                testi.getString("ImportaFamiglieFrame.valoreNessuna")
        );
        return listPeriodicita;
    }

    /**
     * Creates every widget, connects each listener to its handler method, and lays out the window.
     * The texts set here are placeholders that the constructor replaces.
     */
    private void initComponents() {

        jButtonImporta = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTypeName = new JComboBox<IDatiTipoCodice>();
        jLabelFileImport = new JLabel();
        jTextFieldImportFile = new JTextField();
        jButtonChooseFile = new JButton();
        jButtonParseData = new JButton();
        jScrollPane1 = new JScrollPane();
        jListTrainGroups = new CheckBoxList();
        jLabelTrainGroups = new JLabel();
        jTabbedPaneParseFixes = new JTabbedPane();
        jPanelLocalita = new JPanel();
        jScrollPane2 = new JScrollPane();
        jTableFixLocalita = new JTable();
        jPanelLinee = new JPanel();
        jScrollPane4 = new JScrollPane();
        jTableFixLinee = new JTable();
        jPanelCategorie = new JPanel();
        jScrollPane5 = new JScrollPane();
        jTableFixCategorie = new JTable();
        jPanelCollezioni = new JPanel();
        jScrollPane6 = new JScrollPane();
        jTableFixCollection = new JTable();
        jPanelGestori = new JPanel();
        jScrollPane7 = new JScrollPane();
        jTableFixGestori = new JTable();
        jPanelTrainset = new JPanel();
        jScrollPane8 = new JScrollPane();
        jTableFixTrainset = new JTable();
        jPanelPeriodicita = new JPanel();
        jScrollPane9 = new JScrollPane();
        jTableFixPeriodicita = new JTable();
        jLabelParseFixes = new JLabel();
        jLabelFileTypeNameRead = new JLabel();
        jCheckBoxLogToFile = new JCheckBox();
        jTextFieldLogFile = new JTextField();
        jButtonChooseLogFile = new JButton();
        // Closing does nothing by itself, so the window goes away only through formWindowClosing,
        // which also releases io.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonImporta.setText("imp");
        jButtonImporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("t name");

        // The model is already filled and has its default selected. Each later change of selection
        // fires the listener, which calls refresh().
        jComboBoxTypeName.setModel(tipoCodiceComboBoxModel);
        jComboBoxTypeName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        jLabelFileImport.setText("imp file");

        // Disabled, so the import path can only be set through the file chooser.
        jTextFieldImportFile.setEnabled(false);

        jButtonChooseFile.setText("chs");
        jButtonChooseFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonChooseFileActionPerformed(evt);
            }
        });

        jButtonParseData.setText("prse");
        jButtonParseData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonParseDataActionPerformed(evt);
            }
        });

        // The family checkboxes live in this scroll pane. aggiornaListaNomiFamiglie replaces their
        // data after each parse.
        jScrollPane1.setViewportView(jListTrainGroups);

        jLabelTrainGroups.setText("t groups");

        // Tab titles sit on the left side; their indices are the ones used by setTitleAt and
        // setEnabledAt.
        jTabbedPaneParseFixes.setTabPlacement(JTabbedPane.LEFT);

        // Each fix table is bound to its model, placed in its own scroll pane, and laid out with
        // preferred size 407 by 412. It can grow up to Short.MAX_VALUE in both directions.
        jTableFixLocalita.setModel(fixLocalitaTM);
        jScrollPane2.setViewportView(jTableFixLocalita);

        GroupLayout jPanelLocalitaLayout = new GroupLayout(jPanelLocalita);
        jPanelLocalita.setLayout(jPanelLocalitaLayout);
        jPanelLocalitaLayout.setHorizontalGroup(
                jPanelLocalitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelLocalitaLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanelLocalitaLayout.setVerticalGroup(
                jPanelLocalitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelLocalitaLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                                .addContainerGap())
        );

        // First tab, index 0: localities.
        jTabbedPaneParseFixes.addTab("loc", jPanelLocalita);

        // The lines table, added next as tab 1.
        jTableFixLinee.setModel(fixLineeTM);
        jScrollPane4.setViewportView(jTableFixLinee);

        GroupLayout jPanelLineeLayout = new GroupLayout(jPanelLinee);
        jPanelLinee.setLayout(jPanelLineeLayout);
        jPanelLineeLayout.setHorizontalGroup(
                jPanelLineeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelLineeLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanelLineeLayout.setVerticalGroup(
                jPanelLineeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelLineeLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                                .addContainerGap())
        );

        jTabbedPaneParseFixes.addTab("lin", jPanelLinee);

        // The categories table, tab 2.
        jTableFixCategorie.setModel(fixCategorieTM);
        jScrollPane5.setViewportView(jTableFixCategorie);

        GroupLayout jPanelCategorieLayout = new GroupLayout(jPanelCategorie);
        jPanelCategorie.setLayout(jPanelCategorieLayout);
        jPanelCategorieLayout.setHorizontalGroup(
                jPanelCategorieLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelCategorieLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanelCategorieLayout.setVerticalGroup(
                jPanelCategorieLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelCategorieLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                                .addContainerGap())
        );

        jTabbedPaneParseFixes.addTab("cat", jPanelCategorie);

        // The collections table, tab 3.
        jTableFixCollection.setModel(fixCollezioniTM);
        jScrollPane6.setViewportView(jTableFixCollection);

        GroupLayout jPanelCollezioniLayout = new GroupLayout(jPanelCollezioni);
        jPanelCollezioni.setLayout(jPanelCollezioniLayout);
        jPanelCollezioniLayout.setHorizontalGroup(
                jPanelCollezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelCollezioniLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane6, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanelCollezioniLayout.setVerticalGroup(
                jPanelCollezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelCollezioniLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane6, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                                .addContainerGap())
        );

        jTabbedPaneParseFixes.addTab("coll", jPanelCollezioni);

        // The operators table, tab 4.
        jTableFixGestori.setModel(fixGestoriTM);
        jScrollPane7.setViewportView(jTableFixGestori);

        GroupLayout jPanelGestoriLayout = new GroupLayout(jPanelGestori);
        jPanelGestori.setLayout(jPanelGestoriLayout);
        jPanelGestoriLayout.setHorizontalGroup(
                jPanelGestoriLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelGestoriLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanelGestoriLayout.setVerticalGroup(
                jPanelGestoriLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelGestoriLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                                .addContainerGap())
        );

        jTabbedPaneParseFixes.addTab("gest", jPanelGestori);

        // The trainset table, tab 5.
        jTableFixTrainset.setModel(fixTrainsetTM);
        jScrollPane8.setViewportView(jTableFixTrainset);

        GroupLayout jPanelTrainsetLayout = new GroupLayout(jPanelTrainset);
        jPanelTrainset.setLayout(jPanelTrainsetLayout);
        jPanelTrainsetLayout.setHorizontalGroup(
                jPanelTrainsetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelTrainsetLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane8, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanelTrainsetLayout.setVerticalGroup(
                jPanelTrainsetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelTrainsetLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane8, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                                .addContainerGap())
        );

        jTabbedPaneParseFixes.addTab("tset", jPanelTrainset);

        // The periodicity table, tab 6, the last index the constructor loop disables.
        jTableFixPeriodicita.setModel(fixPeriodicitaTM);
        jScrollPane9.setViewportView(jTableFixPeriodicita);

        GroupLayout jPanelPeriodicitaLayout = new GroupLayout(jPanelPeriodicita);
        jPanelPeriodicita.setLayout(jPanelPeriodicitaLayout);
        jPanelPeriodicitaLayout.setHorizontalGroup(
                jPanelPeriodicitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelPeriodicitaLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane9, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanelPeriodicitaLayout.setVerticalGroup(
                jPanelPeriodicitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelPeriodicitaLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane9, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                                .addContainerGap())
        );

        jTabbedPaneParseFixes.addTab("per", jPanelPeriodicita);

        jLabelParseFixes.setText("p fixes");

        jLabelFileTypeNameRead.setText("tn read");

        jCheckBoxLogToFile.setText("log");
        jCheckBoxLogToFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxLogToFileActionPerformed(evt);
            }
        });

        // Starts disabled; the log checkbox and the constructor's restore step enable it.
        jTextFieldLogFile.setEnabled(false);

        jButtonChooseLogFile.setText("sel");
        jButtonChooseLogFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonChooseLogFileActionPerformed(evt);
            }
        });

        // Top row: code type, import file label, path and chooser. Second row: parse, the label
        // for the type read from the file, the log options, and import. Below these, the family
        // list at a fixed preferred width of 180 sits beside the stretching tab pane.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabelTrainGroups))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jLabelParseFixes)
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                        .addComponent(jTabbedPaneParseFixes)))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jLabelTipoCodice)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(jComboBoxTypeName, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(jLabelFileImport))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jButtonParseData)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(jLabelFileTypeNameRead)))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jCheckBoxLogToFile)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jTextFieldLogFile)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jButtonChooseLogFile)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(jButtonImporta))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jTextFieldImportFile)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jButtonChooseFile)))))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelTipoCodice)
                                        .addComponent(jComboBoxTypeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelFileImport)
                                        .addComponent(jTextFieldImportFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonChooseFile))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonImporta)
                                        .addComponent(jButtonParseData)
                                        .addComponent(jLabelFileTypeNameRead)
                                        .addComponent(jCheckBoxLogToFile)
                                        .addComponent(jTextFieldLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonChooseLogFile))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelTrainGroups)
                                        .addComponent(jLabelParseFixes))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jTabbedPaneParseFixes)
                                        .addComponent(jScrollPane1))
                                .addContainerGap())
        );

        // pack() sizes the window from the preferred sizes set in the layout.
        pack();
    }

    /**
     * The only path taken on window close. It releases the InterfacciaOrario obtained for this
     * frame, then disposes the window.
     */
    private void formWindowClosing(WindowEvent evt) {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Runs the real import. It checks the log path when logging is on and checks that the file
     * exists, then asks for confirmation if any table still holds its default value. Finally it
     * converts all tables to object maps and runs ImportFamiglie with them. The fix maps are read
     * from the tables at click time, under the code type selected at that moment.
     */
    private void jButtonImportaActionPerformed(ActionEvent evt) {
        // A path made only of blanks counts as missing, because of trim().
        if (jCheckBoxLogToFile.isSelected() && jTextFieldLogFile.getText().trim().isEmpty()) {
            TrenoOptionPane.showMessageDialog(
                    this,
                    testi.getString("ImportaFamiglieFrame.fileLogMancante"),
                    testi.getString("ImportaFamiglieFrame.error"),
                    2
            );
            return;
        }

        // The path comes only from the chooser, but the file may have been removed since, so it is
        // checked again here.
        String importFilePath = jTextFieldImportFile.getText();
        File importFile = new File(importFilePath);

        if (!importFile.exists()) {
            TrenoOptionPane.showMessageDialog(
                    this,
                    testi.getString("ImportaFamiglieFrame.fileNonEsistente"),
                    testi.getString("ImportaFamiglieFrame.error"),
                    2
            );
            return;
        }

        // Builds a comma-separated list of the tab titles whose tables still contain the default
        // value. For example, if the locality and periodicity tables do, the list is "<localities
        // title>, <periodicity title>". Collections are never checked, because their default is a
        // real collection.
        String datiConDefault = null;
        if (isFixLocalitaConDefault()) {
            datiConDefault = testi.getString("ImportaFamiglieFrame.tabLocalita");
        }
        if (isFixLineeConDefault()) {
            if (datiConDefault != null) {
                datiConDefault = datiConDefault + ", " + testi.getString("ImportaFamiglieFrame.tabLinee");
            } else {
                datiConDefault = testi.getString("ImportaFamiglieFrame.tabLinee");
            }
        }
        if (isFixCategorieConDefault()) {
            if (datiConDefault != null) {
                datiConDefault = datiConDefault + ", " + testi.getString("ImportaFamiglieFrame.tabCategorie");
            } else {
                datiConDefault = testi.getString("ImportaFamiglieFrame.tabCategorie");
            }
        }
        if (isFixGestoriConDefault()) {
            if (datiConDefault != null) {
                datiConDefault = datiConDefault + ", " + testi.getString("ImportaFamiglieFrame.tabGestori");
            } else {
                datiConDefault = testi.getString("ImportaFamiglieFrame.tabGestori");
            }
        }
        if (isFixTrainsetConDefault()) {
            if (datiConDefault != null) {
                datiConDefault = datiConDefault + ", " + testi.getString("ImportaFamiglieFrame.tabTrainset");
            } else {
                datiConDefault = testi.getString("ImportaFamiglieFrame.tabTrainset");
            }
        }
        if (isFixPeriodicitaConDefault()) {
            if (datiConDefault != null) {
                datiConDefault = datiConDefault + ", " + testi.getString("ImportaFamiglieFrame.tabPeriodicita");
            } else {
                datiConDefault = testi.getString("ImportaFamiglieFrame.tabPeriodicita");
            }
        }

        // Shown only when at least one table has a default. Any answer other than the value 11
        // ends the import without changing anything.
        if (datiConDefault != null) {
            if (TrenoOptionPane.showConfirmDialog(
                    this,
                    MessageFormat.format(
                            testi.getString("ImportaFamiglieFrame.presentiDatiConDefault"),
                            datiConDefault
                    ),
                    testi.getString("ImportaFamiglieFrame.confermaImportConDefault"),
                    10
            ) != 11) return;
        }

        // Every map comes from a fix table except the rank map, which comes from getFixRanghi, and
        // one slot that is passed as null. nomiFamiglieSelezionate is still null if no parse has
        // run yet.
        ImportFamiglie imp = new ImportFamiglie(
                io,
                importFilePath,
                this,
                (IDatiTipoCodice) jComboBoxTypeName.getSelectedItem(),
                true,
                getFixCategorie(),
                true,
                getFixCollezioni(),
                true,
                getFixGestori(),
                true,
                getFixTrainset(),
                getFixRanghi(),
                true,
                getFixLocalita(),
                true,
                null,
                true,
                getFixPeriodicita(),
                true,
                getFixLinee(),
                true,
                nomiFamiglieSelezionate
        );
        // If esegui throws, the error is reported and valutaRisultati is skipped, so results are
        // evaluated only after a run that did not throw.
        try {
            imp.esegui();
        } catch (Exception e) {
            importFamiglieRaisedException(e);
            return;
        }
        imp.valutaRisultati();
    }

    /**
     * True as soon as any row's replacement equals valoreNessuna. An empty table gives false.
     */
    private boolean isFixCategorieConDefault() {
        Map<String, String> rawMap = fixCategorieTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuna"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each unmatched name to null when its value is the sentinel. Otherwise it maps to the
     * first category whose description under the selected code type equals the value. For example,
     * a row with key "X1" and value "Regional" maps "X1" to the category described as "Regional".
     * A value that matches nothing leaves the key out of the result.
     */
    private Map<String, IDatiCategoriaTreno> getFixCategorie() {
        Map<String, IDatiCategoriaTreno> fMap = new HashMap<>();
        Map<String, String> rawMap = fixCategorieTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuna"))) {
                fMap.put(key, null);
                continue;
            }

            for (IDatiCategoriaTreno dato : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                if (dato.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()).equals(value)) {
                    fMap.put(key, dato);
                    break;
                }
            }

        }
        return fMap;
    }

    /**
     * No sentinel here: every value is looked up by descrizione. A row left at the id-0 default
     * maps to that collection object, and a value that matches nothing leaves its key out.
     */
    private Map<String, DatiCollezione> getFixCollezioni() {
        Map<String, DatiCollezione> fMap = new HashMap<>();
        Map<String, String> rawMap = fixCollezioniTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            for (DatiCollezione dato : io.getRotabili().mapCollezioni().values()) {
                if (dato.descrizione.equals(value)) {
                    fMap.put(key, dato);
                    break;
                }
            }
        }
        return fMap;
    }

    /**
     * Same check for operators, with the masculine sentinel valoreNessuno.
     */
    private boolean isFixGestoriConDefault() {
        Map<String, String> rawMap = fixGestoriTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuno"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each operator row maps to null for valoreNessuno. Otherwise it maps to the first operator
     * whose description under the current code type equals the chosen text.
     */
    private Map<String, IDatiGestore> getFixGestori() {
        Map<String, IDatiGestore> fMap = new HashMap<>();
        Map<String, String> rawMap = fixGestoriTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuno"))) {
                fMap.put(key, null);
                continue;
            }

            for (IDatiGestore dato : io.getDatiComuni().getGestori().leggiGestoriOrdinati()) {
                if (dato.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()).equals(value)) {
                    fMap.put(key, dato);
                    break;
                }
            }

        }
        return fMap;
    }

    /**
     * Same check for trainsets, using valoreNessuno.
     */
    private boolean isFixTrainsetConDefault() {
        Map<String, String> rawMap = fixTrainsetTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuno"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trainset rows resolve like operator rows: null for the sentinel, otherwise the first
     * composition in serial order whose description matches.
     */
    private Map<String, IDatiComposizione> getFixTrainset() {
        Map<String, IDatiComposizione> fMap = new HashMap<>();
        Map<String, String> rawMap = fixTrainsetTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuno"))) {
                fMap.put(key, null);
                continue;
            }

            for (IDatiComposizione dato : io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
                if (dato.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()).equals(value)) {
                    fMap.put(key, dato);
                    break;
                }
            }

        }
        return fMap;
    }

    /**
     * Not built from a table. It scans the ordered ranks and stores only the first one whose
     * description under the selected code type is not null, keyed by that description, then stops.
     * The result therefore has zero or one entry.
     */
    private Map<String, IDatiRango> getFixRanghi() {
        Map<String, IDatiRango> fMap = new HashMap<>();
        IDatiTipoCodice tc = tipoCodiceComboBoxModel.getSelectedItem();
        for (IDatiRango dato : io.getDatiComuni().getRanghi().getRanghiOrdinati()) {
            if (dato.getDescrizione(tc) != null) {
                fMap.put(
                        dato.getDescrizione(tc),
                        dato
                );
                break;
            }
        }

        return fMap;
    }

    /**
     * Checks for valoreSaltaLocalita, the sentinel that the locality list and the parse defaults
     * use.
     */
    private boolean isFixLocalitaConDefault() {
        Map<String, String> rawMap = fixLocalitaTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreSaltaLocalita"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row left at valoreSaltaLocalita maps to null. Any other row maps to the first locality
     * whose description under the current code type matches. A description from a code type that
     * is no longer selected matches nothing, so that key is left out.
     */
    private Map<String, DatiLocalita> getFixLocalita() {
        Map<String, DatiLocalita> fMap = new HashMap<>();
        Map<String, String> rawMap = fixLocalitaTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreSaltaLocalita"))) {
                fMap.put(key, null);
                continue;
            }

            for (DatiLocalita dato : io.getInfrastruttura().mapLocalita().values()) {
                if (dato.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()).equals(value)) {
                    fMap.put(key, dato);
                    break;
                }
            }

        }
        return fMap;
    }

    /**
     * Same check for periodicities, using valoreNessuna.
     */
    private boolean isFixPeriodicitaConDefault() {
        Map<String, String> rawMap = fixPeriodicitaTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuna"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sentinel maps to null. Any other value that is a key of getDescrizioniServizi maps to
     * that key's Integer. Scanning the keys and then calling get gives the same result as a direct
     * get for a present key.
     */
    private Map<String, Integer> getFixPeriodicita() {
        Map<String, Integer> fMap = new HashMap<>();
        Map<String, String> rawMap = fixPeriodicitaTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuna"))) {
                fMap.put(key, null);
                continue;
            }

            for (String descrizione : io.getPeriodicita().getDescrizioniServizi().keySet()) {
                if (descrizione.equals(value)) {
                    fMap.put(key, io.getPeriodicita().getDescrizioniServizi().get(descrizione));
                    break;
                }
            }
        }

        return fMap;
    }

    /**
     * Same check for lines, using valoreNessuna.
     */
    private boolean isFixLineeConDefault() {
        Map<String, String> rawMap = fixLineeTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuna"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lines resolve like localities, but their sentinel is valoreNessuna and the objects come from
     * mapLinee.
     */
    private Map<String, DatiLinea> getFixLinee() {
        Map<String, DatiLinea> fMap = new HashMap<>();
        Map<String, String> rawMap = fixLineeTM.getMapFixes();
        String value;
        for (String key : rawMap.keySet()) {
            value = rawMap.get(key);
            if (value.equals(testi.getString("ImportaFamiglieFrame.valoreNessuna"))) {
                fMap.put(key, null);
                continue;
            }

            for (DatiLinea dato : io.getInfrastruttura().mapLinee().values()) {
                if (dato.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()).equals(value)) {
                    fMap.put(key, dato);
                    break;
                }
            }

        }
        return fMap;
    }

    /**
     * Checks the file, runs ImportFamiglie through the short constructor with false and null, and
     * then reads from it. It takes the family names and every kind of unmatched name, and uses
     * them to fill the list, the tabs, the tables and the label for the type read from the file.
     * It does not rebuild the combo editors, which still reflect the current code type.
     */
    private void jButtonParseDataActionPerformed(ActionEvent evt) {
        String importFilePath = jTextFieldImportFile.getText();
        File importFile = new File(importFilePath);

        if (!importFile.exists()) {
            TrenoOptionPane.showMessageDialog(
                    this,
                    testi.getString("ImportaFamiglieFrame.fileNonEsistente"),
                    testi.getString("ImportaFamiglieFrame.error"),
                    2
            );
            return;
        }

        ImportFamiglie imp = new ImportFamiglie(
                io,
                importFilePath,
                this,
                (IDatiTipoCodice) jComboBoxTypeName.getSelectedItem(),
                false,
                null
        );
        // On an exception, the list, tables and tabs keep the contents of the previous parse.
        try {
            imp.esegui();
        } catch (Exception e) {
            importFamiglieRaisedException(e);
            return;
        }

        // Copied into a list and sorted so the checkboxes show in alphabetical order. Rebuilding
        // the list selects every family again.
        List<String> nomiFamiglie = new ArrayList<>(imp.getSetNomiFamiglieTrovate());
        Collections.sort(nomiFamiglie);
        aggiornaListaNomiFamiglie(nomiFamiglie);

        // A tab is enabled only when its kind of data has at least one unmatched name. The indices
        // follow the addTab order.
        jTabbedPaneParseFixes.setEnabledAt(0, !imp.getSetLocalitaNonCorrispondenti().isEmpty());
        jTabbedPaneParseFixes.setEnabledAt(1, !imp.getSetLineeNonCorrispondenti().isEmpty());
        jTabbedPaneParseFixes.setEnabledAt(2, !imp.getSetCategorieNonCorrispondenti().isEmpty());
        jTabbedPaneParseFixes.setEnabledAt(3, !imp.getSetCollezioniNonCorrispondenti().isEmpty());
        jTabbedPaneParseFixes.setEnabledAt(4, !imp.getSetGestoriNonCorrispondenti().isEmpty());
        jTabbedPaneParseFixes.setEnabledAt(5, !imp.getSetComposizioniNonCorrispondenti().isEmpty());
        jTabbedPaneParseFixes.setEnabledAt(6, !imp.getSetPeriodicitaNonCorrispondenti().isEmpty());

        // Each table gets its unmatched names and a default value. That default is the same
        // sentinel that the matching isFix...ConDefault method looks for, so a row the user leaves
        // alone counts as a default at import time.
        fixLocalitaTM.updateData(
                imp.getSetLocalitaNonCorrispondenti(),
                testi.getString("ImportaFamiglieFrame.valoreSaltaLocalita")
        );
        fixLineeTM.updateData(
                imp.getSetLineeNonCorrispondenti(),
                testi.getString("ImportaFamiglieFrame.valoreNessuna")
        );
        fixCategorieTM.updateData(
                imp.getSetCategorieNonCorrispondenti(),
                testi.getString("ImportaFamiglieFrame.valoreNessuna")
        );
        // The collection default is the description of mapCollezioni().get(0). This matches the
        // entry getListCollezioniDisponibili puts at the top of the editor.
        fixCollezioniTM.updateData(
                imp.getSetCollezioniNonCorrispondenti(),
                io.getRotabili().mapCollezioni().get(0).descrizione
        );
        fixGestoriTM.updateData(
                imp.getSetGestoriNonCorrispondenti(),
                testi.getString("ImportaFamiglieFrame.valoreNessuno")
        );
        fixTrainsetTM.updateData(
                imp.getSetComposizioniNonCorrispondenti(),
                testi.getString("ImportaFamiglieFrame.valoreNessuno")
        );
        fixPeriodicitaTM.updateData(
                imp.getSetPeriodicitaNonCorrispondenti(),
                testi.getString("ImportaFamiglieFrame.valoreNessuna")
        );

        // Shows the code type reported by ImportFamiglie for the file, formatted with the
        // typeNameRead text. The user can compare it with the code type selected in the combo.
        jLabelFileTypeNameRead.setText(
                MessageFormat.format(
                        testi.getString("ImportaFamiglie.typeNameRead"),
                        imp.getTipoCodice()
                )
        );
    }

    /**
     * Opens in the saved DefaultPath; when nothing is saved the path is null and the chooser uses
     * its own default folder. It allows one file and filters on ".xml". Cancelling leaves both the
     * path field and the saved folder unchanged.
     */
    private void jButtonChooseFileActionPerformed(ActionEvent evt) {
        String defaultPath = (String) valoriSalvatiCrossDb.get("DefaultPath");
        JFileChooser jfc = new JFileChooser(defaultPath);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileFilter(new SimpleFilter(".xml"));
        if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        if (jfc.getSelectedFile() != null) {
            jTextFieldImportFile.setText(jfc.getSelectedFile().getAbsolutePath());
            // Stores the folder the chooser ended in, not the file, so the next chooser opens
            // there.
            valoriSalvatiCrossDb.put("DefaultPath", jfc.getCurrentDirectory().getAbsolutePath());
        }
    }

    /**
     * Every change of code type rebuilds the five code-type editors. Table values keep their text,
     * and at import time they are resolved under the new selection.
     */
    private void jComboBoxTypeNameActionPerformed(ActionEvent evt) {
        refresh();
    }

    /**
     * Updates the field's enabled state and saves the choice in the scenario store right away, not
     * only on import.
     */
    private void jCheckBoxLogToFileActionPerformed(ActionEvent evt) {
        jTextFieldLogFile.setEnabled(jCheckBoxLogToFile.isSelected());
        valoriSalvatiScenario.put("saveLog", jCheckBoxLogToFile.isSelected());
    }

    /**
     * Opens at the saved log path when its parent folder still exists, otherwise at the chooser's
     * default. On approval it makes sure the name ends in ".txt". For example, "errors" becomes
     * "errors.txt" and "run.txt" stays as it is. The check is case-sensitive, so "RUN.TXT" becomes
     * "RUN.TXT.txt". The path is saved in the scenario store.
     */
    private void jButtonChooseLogFileActionPerformed(ActionEvent evt) {
        String logFilePath = (String) valoriSalvatiScenario.get("logFilePath");
        File parentFile;
        if (logFilePath == null) {
            parentFile = null;
        } else {
            parentFile = new File(logFilePath).getParentFile();
        }

        JFileChooser jfc;
        if (parentFile != null && parentFile.exists()) {
            jfc = new JFileChooser(logFilePath);
        } else {
            jfc = new JFileChooser();
        }

        jfc.setFileFilter(
                new SimpleFilter(".txt")
        );

        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String filePath = jfc.getSelectedFile().getAbsolutePath() + (jfc.getSelectedFile().getAbsolutePath().endsWith(".txt") ? "" : ".txt");
            jTextFieldLogFile.setText(filePath);
            valoriSalvatiScenario.put("logFilePath", filePath);
        }
    }

    /**
     * Rebuilds the checkbox list from the given names. Every name starts checked and is put into
     * nomiFamiglieSelezionate, so by default all families found are imported. Each box's listener
     * then adds or removes its name as it is toggled.
     */
    private void aggiornaListaNomiFamiglie(List<String> nomiFamiglie) {
        // Created on the first call. Later calls clear and reuse the same set.
        if (nomiFamiglieSelezionate == null) {
            nomiFamiglieSelezionate = new HashSet<>();
        } else {
            nomiFamiglieSelezionate.clear();
        }

        // removeAll removes child components. The entries shown come from setListData below, which
        // replaces the list's data.
        jListTrainGroups.removeAll();

        List<JCheckBox> jcbList = new ArrayList<>();
        JCheckBox jcb;
        for (String fam : nomiFamiglie) {
            jcb = new JCheckBox(fam);
            nomiFamiglieSelezionate.add(fam);
            jcb.setSelected(true);
            // Each listener captures its own name through fam, so toggling a box changes only that
            // family's entry in the set.
            jcb.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        nomiFamiglieSelezionate.add(fam);
                    } else {
                        nomiFamiglieSelezionate.remove(fam);
                    }
                }
            });
            jcbList.add(jcb);
        }

        jListTrainGroups.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
    }

    // variables declaration
    private JButton jButtonChooseFile;
    private JButton jButtonChooseLogFile;
    private JButton jButtonImporta;
    private JButton jButtonParseData;
    private JCheckBox jCheckBoxLogToFile;
    private JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private JLabel jLabelFileImport;
    private JLabel jLabelFileTypeNameRead;
    private JLabel jLabelParseFixes;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelTrainGroups;
    private JList<JCheckBox> jListTrainGroups;
    private JPanel jPanelCategorie;
    private JPanel jPanelCollezioni;
    private JPanel jPanelGestori;
    private JPanel jPanelLinee;
    private JPanel jPanelLocalita;
    private JPanel jPanelPeriodicita;
    private JPanel jPanelTrainset;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane7;
    private JScrollPane jScrollPane8;
    private JScrollPane jScrollPane9;
    private JTabbedPane jTabbedPaneParseFixes;
    private JTable jTableFixCategorie;
    private JTable jTableFixCollection;
    private JTable jTableFixGestori;
    private JTable jTableFixLinee;
    private JTable jTableFixLocalita;
    private JTable jTableFixPeriodicita;
    private JTable jTableFixTrainset;
    private JTextField jTextFieldImportFile;
    private JTextField jTextFieldLogFile;

    /**
     * Empty: a timetable refresh does not rebuild any combo list. The code-type lists change only
     * on code-type selection, and collections and periodicities only at construction.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    /**
     * Empty, as no component in this frame depends on it.
     */
    @Override
    public void aggiornaBottoneSalva() {

    }

    /**
     * Called by both button handlers when esegui throws. It clears every stored mismatch
     * collection, prints the stack trace, and shows the exception message inside errorMessage. A
     * null message is shown as the text "null" by MessageFormat.
     */
    public void importFamiglieRaisedException(Exception e) {
        setCategorieNonCorrispondenti.clear();
        setCollezioniNonCorrispondenti.clear();
        setGestoriNonCorrispondenti.clear();
        setComposizioniNonCorrispondenti.clear();
        setLocalitaNonCorrispondenti.clear();
        mapBinariNonCorrispondenti.clear();
        setPeriodicitaNonCorrispondenti.clear();
        e.printStackTrace();
        TrenoOptionPane.showMessageDialog(
                this,
                MessageFormat.format(
                        testi.getString("ImportaFamiglieFrame.errorMessage"),
                        e.getMessage()
                ),
                testi.getString("ImportaFamiglieFrame.error"),
                2
        );
    }

    /**
     * Clears the stored mismatch collections, then reports. With no errors, it shows the imported
     * and total counts. Otherwise it writes each error, in order, to a ParserLog and shows it,
     * then shows the same counts with the error texts. For example, 8 imported out of 10 with 2
     * errors gives a log with 2 lines and a message carrying 8 and 10.
     */
    @Override
    public void importFamiglieCompleted(int nImported, int nTotal, List<String> listErrori) {
        setCategorieNonCorrispondenti.clear();
        setCollezioniNonCorrispondenti.clear();
        setGestoriNonCorrispondenti.clear();
        setComposizioniNonCorrispondenti.clear();
        setLocalitaNonCorrispondenti.clear();
        mapBinariNonCorrispondenti.clear();
        setPeriodicitaNonCorrispondenti.clear();

        if (listErrori.isEmpty()) {
            TrenoOptionPane.showMessageDialog(
                    this,
                    MessageFormat.format(
                            testi.getString("ImportaFamiglieFrame.completedMessage"),
                            nImported,
                            nTotal
                    ),
                    testi.getString("ImportaFamiglieFrame.done"),
                    3
            );
            return;
        }

        ParserLog log;
        // With logging on, the ParserLog gets the path from the field; the import handler has
        // already rejected a blank one. With logging off, the no-argument constructor is used.
        if (jCheckBoxLogToFile.isSelected()) {
            log = new ParserLog(
                    jTextFieldLogFile.getText()
            );
        } else {
            log = new ParserLog();
        }

        for (String strErr : listErrori) {
            log.addEvent(strErr);
        }
        log.setVisible(true);
        TrenoOptionPane.showMessageDialog(
                this,
                MessageFormat.format(
                        testi.getString("ImportaFamiglieFrame.completedWithErrorsMessage"),
                        nImported,
                        nTotal
                ),
                testi.getString("ImportaFamiglieFrame.doneWithErrors"),
                4
        );
    }

    /**
     * Points the fields at the collections passed in (the same objects, not copies), so later
     * clear() calls empty the caller's collections too. It then warns that some names could not be
     * matched. The fix tables are not touched here; only the parse handler fills them.
     */
    @Override
    public void importFamiglieCorrispondenzeNomiMancanti(Set<String> setCategorieNonCorrispondenti, Set<String> setCollezioniNonCorrispondenti, Set<String> setGestoriNonCorrispondenti, Set<String> setComposizioniNonCorrispondenti, Set<String> setLocalitaNonCorrispondenti, Map<DatiLocalita, Set<String>> mapBinariNonCorrispondenti, Set<String> setPeriodicitaNonCorrispondenti) {
        this.setCategorieNonCorrispondenti = setCategorieNonCorrispondenti;
        this.setCollezioniNonCorrispondenti = setCollezioniNonCorrispondenti;
        this.setGestoriNonCorrispondenti = setGestoriNonCorrispondenti;
        this.setComposizioniNonCorrispondenti = setComposizioniNonCorrispondenti;
        this.setLocalitaNonCorrispondenti = setLocalitaNonCorrispondenti;
        this.mapBinariNonCorrispondenti = mapBinariNonCorrispondenti;
        this.setPeriodicitaNonCorrispondenti = setPeriodicitaNonCorrispondenti;

        TrenoOptionPane.showMessageDialog(
                this,
                testi.getString("ImportFamiglie.corrispondenzeNomiFallite"),
                testi.getString("ImportFamiglie.warning"),
                4
        );
    }

}
