package com.cymelia.ot.distribuzioni.ot;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultTreeModel;

/**
 * This frame manages train groups, station groups and the creation and peak/off-peak assignment of
 * distributions. It also acts as a listener for timetable refreshes and train list changes.
 */
public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

    private DefaultTreeModel defaultTreeModel;

    private DistributionsManagerTableModel managerTM;
    private Map<Integer, AssignDistributionsTableModel> assignmentTMMap;
    private DatePicker datePickerDataGruppiTreni;

    private JButton jButtonAddCopy;
    private JButton jButtonAddDistributionFromFile;
    private JButton jButtonAddNewDistribution;
    private JButton jButtonAssignDistribution;
    private JButton jButtonAssignDistributionOffPeak;
    private JButton jButtonAssignDistributionPeak;
    private JButton jButtonCarica;
    private JButton jButtonConfermaLista;
    private JButton jButtonCopyPeakToOffPeak;
    private JButton jButtonCopyPeakToOffPeak1;
    private JButton jButtonCutAllSelectedCustom;
    private JButton jButtonDeleteAllDistributions;
    private JButton jButtonDeleteAllOffPeak;
    private JButton jButtonDeleteAllOnPeak;
    private JButton jButtonDeleteSelectedDistributions;
    private JButton jButtonDeleteUnusedDistributions;
    private JButton jButtonEditSelectedDistribution;
    private JButton jButtonExportAllDistributions;
    private JButton jButtonExportSelectedDistributions;
    private JButton jButtonGenerateFromReal;
    private JButton jButtonGruppiAutomatici;
    private JButton jButtonGruppo;
    private JButton jButtonIndividuale;
    private JButton jButtonPopolaListaTreni;
    private JButton jButtonRemoveAssignments;
    private JButton jButtonReplaceWithFittedDistributions;
    private JButton jButtonRimuoviGruppiVuoti;
    private JButton jButtonSalva;
    private JComboBox<String> jComboBoxDistributions;
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabelAreeSim;
    private JLabel jLabelArrotondamento;
    private JLabel jLabelCostruttoreGruppiStazioni;
    private JLabel jLabelCostruttoreGruppiTreni;
    private JLabel jLabelFrom;
    private JLabel jLabelMediaVarianza;
    private JLabel jLabelOffPeakTitle;
    private JLabel jLabelOnPeakTitle;
    private JLabel jLabelParametriGruppi;
    private JLabel jLabelPickDistributionToAssign;
    private JLabel jLabelReferenceDate;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelTo;
    private JLabel jLabelTrainsList;
    private JList<JCheckBox> jListGruppiStazioni;
    private JList<String> jListSetSimulazione;
    private JMenuItem jMenuItemGruppa;
    private JMenuItem jMenuItemNuovoGruppo;
    private JMenuItem jMenuItemRinomina;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel3;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanelAssignDistributions;
    private JPanel jPanelAssignDistributionsButtons;
    private JPanel jPanelAssignDistributionsOffPeak;
    private JPanel jPanelAssignDistributionsOnPeak;
    private JPanel jPanelCreateDistributions;
    private JPanel jPanelDistrToAssign;
    private JPanel jPanelDistributionHistogram;
    private JPanel jPanelDistributions;
    private JPanel jPanelGruppiStazioni;
    private JPanel jPanelLargeCreateDistributions;
    private JPanel jPanelManageAddEditrButtons;
    private JPanel jPanelManageDeleteButtons;
    private JPanel jPanelManageExportButtons;
    private JPanel jPanelSelezioni;
    private JPanel jPanelSuddividiGruppi;
    private JPopupMenu jPopupMenu;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane10;
    private JScrollPane jScrollPane11;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane7;
    private JSeparator jSeparator2;
    private JSplitPane jSplitPaneAssignDistributions;
    private JSplitPane jSplitPaneCreateDistributions;
    private JSplitPane jSplitPaneDistributions;
    private JSplitPane jSplitPaneMain;
    private JTabbedPane jTabbedPaneDistributions;
    private JTable jTableAssignDistributionsOffPeak;
    private JTable jTableAssignDistributionsOnPeak;
    private JTable jTableDistributionsManager;
    private JTable jTableGruppiTreni;
    private JTextArea jTextAreaTreni;
    private JTextField jTextDurata;
    private JTextField jTextFieldArrotondamento;
    private JTextField jTextOraInizio;
    private JTree jTreeIniziale;

    /**
     * Builds the components of the form, lays them out and wires their event handlers.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The popup menu and its three items are created here but not attached to any component in
        // this method. They are shown from a mouse handler.
        jPopupMenu = new JPopupMenu();
        jMenuItemNuovoGruppo = new JMenuItem();
        jMenuItemRinomina = new JMenuItem();
        jMenuItemGruppa = new JMenuItem();
        jTabbedPaneDistributions = new JTabbedPane();
        jPanelSuddividiGruppi = new JPanel();
        jPanelSelezioni = new JPanel();
        jScrollPane1 = new JScrollPane();
        jListSetSimulazione = new JList<String>();
        jLabelAreeSim = new JLabel();
        jLabelReferenceDate = new JLabel();
        jLabelFrom = new JLabel();
        jTextOraInizio = new JTextField();
        jTextDurata = new JTextField();
        jLabelTo = new JLabel();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<String>();
        jButtonPopolaListaTreni = new JButton();
        jButtonConfermaLista = new JButton();
        jSeparator2 = new JSeparator();
        jPanel10 = new JPanel();
        datePickerDataGruppiTreni = new DatePicker();
        jScrollPane2 = new JScrollPane();
        jTextAreaTreni = new JTextArea();
        jLabelTrainsList = new JLabel();
        jButtonSalva = new JButton();
        jButtonCarica = new JButton();
        jLabelParametriGruppi = new JLabel();
        jLabelArrotondamento = new JLabel();
        jTextFieldArrotondamento = new JTextField();
        jSplitPaneMain = new JSplitPane();
        jPanel3 = new JPanel();
        jLabelCostruttoreGruppiTreni = new JLabel();
        jPanel5 = new JPanel();
        jScrollPane4 = new JScrollPane();
        // The train groups table is an RXTable, not a plain JTable, so any behaviour it adds
        // applies only to this table.
        jTableGruppiTreni = new RXTable();
        jButtonRimuoviGruppiVuoti = new JButton();
        jButtonGruppiAutomatici = new JButton();
        jPanel6 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jTreeIniziale = new JTree();
        jButtonIndividuale = new JButton();
        jButtonGruppo = new JButton();
        jPanelGruppiStazioni = new JPanel();
        jLabelCostruttoreGruppiStazioni = new JLabel();
        jScrollPane5 = new JScrollPane();
        // The station groups list holds JCheckBox items and is built as a CheckBoxList. Its model
        // must contain JCheckBox elements, not plain strings.
        jListGruppiStazioni = new CheckBoxList();
        jPanelDistributions = new JPanel();
        jSplitPaneDistributions = new JSplitPane();
        jPanelLargeCreateDistributions = new JPanel();
        jSplitPaneCreateDistributions = new JSplitPane();
        jPanelCreateDistributions = new JPanel();
        jScrollPane7 = new JScrollPane();
        jTableDistributionsManager = new JTable();
        jPanelManageAddEditrButtons = new JPanel();
        jButtonAddNewDistribution = new JButton();
        jButtonAddDistributionFromFile = new JButton();
        jButtonEditSelectedDistribution = new JButton();
        jButtonAddCopy = new JButton();
        jPanelManageDeleteButtons = new JPanel();
        jButtonDeleteSelectedDistributions = new JButton();
        jButtonDeleteAllDistributions = new JButton();
        jButtonDeleteUnusedDistributions = new JButton();
        jPanelManageExportButtons = new JPanel();
        jButtonExportSelectedDistributions = new JButton();
        jButtonExportAllDistributions = new JButton();
        jPanel1 = new JPanel();
        // The histogram panel comes from createChart rather than a plain JPanel. Its layout
        // manager is replaced by the GroupLayout set further down, so any layout createChart
        // installs does not survive.
        jPanelDistributionHistogram = createChart();
        jLabelMediaVarianza = new JLabel();
        jPanelAssignDistributions = new JPanel();
        jSplitPaneAssignDistributions = new JSplitPane();
        jPanelAssignDistributionsOnPeak = new JPanel();
        jScrollPane10 = new JScrollPane();
        jTableAssignDistributionsOnPeak = new JTable();
        jLabelOnPeakTitle = new JLabel();
        jButtonCopyPeakToOffPeak = new JButton();
        jButtonDeleteAllOnPeak = new JButton();
        jPanelAssignDistributionsOffPeak = new JPanel();
        jLabelOffPeakTitle = new JLabel();
        jButtonCopyPeakToOffPeak1 = new JButton();
        jButtonDeleteAllOffPeak = new JButton();
        jScrollPane11 = new JScrollPane();
        jTableAssignDistributionsOffPeak = new JTable();
        jButtonCutAllSelectedCustom = new JButton();
        jButtonGenerateFromReal = new JButton();
        jButtonRemoveAssignments = new JButton();
        jPanelDistrToAssign = new JPanel();
        jLabelPickDistributionToAssign = new JLabel();
        jComboBoxDistributions = new JComboBox<>();
        jPanelAssignDistributionsButtons = new JPanel();
        jButtonAssignDistributionPeak = new JButton();
        jButtonAssignDistribution = new JButton();
        jButtonAssignDistributionOffPeak = new JButton();
        jButtonReplaceWithFittedDistributions = new JButton();

        jMenuItemNuovoGruppo.setText("jMenu nuovo gruppo");
        // Each item delegates to a handler method. The popup's behaviour lives in those methods,
        // not in these anonymous listeners.
        jMenuItemNuovoGruppo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemNuovoGruppoActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemNuovoGruppo);

        jMenuItemRinomina.setText("jMenuItem1");
        jMenuItemRinomina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRinominaActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemRinomina);

        jMenuItemGruppa.setText("jMenuItem1");
        jMenuItemGruppa.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemGruppaActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemGruppa);

        // Closing the window does nothing by itself, so the listener added below through
        // formWindowClosing is the only place where a close request is handled. Any hide or
        // dispose on close has to happen there.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // The frame cannot be resized below 956 by 826 pixels. pack at the end may produce a
        // larger size, but never a smaller one.
        setMinimumSize(new Dimension(956, 826));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // Only one simulation area can be selected at a time, so handlers reading this list see at
        // most one selected value.
        jListSetSimulazione.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jListSetSimulazione);

        jLabelAreeSim.setText("jLabelAreeSim");

        jLabelReferenceDate.setText("jLabelReferenceDate");

        jLabelFrom.setText("jLabelFrom");

        jLabelTo.setText("jLabelTo");

        jLabelTipoCodice.setText("jLabel5");

        // These four entries are the initial model. The item listener below fires for each
        // selection change, including programmatic ones made while refilling the combo.
        jComboBoxTipiCodice.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jButtonPopolaListaTreni.setText("jButtonTrainList");
        jButtonPopolaListaTreni.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPopolaListaTreniActionPerformed(evt);
            }
        });

        jButtonConfermaLista.setText("jButtonConfermaLista");
        jButtonConfermaLista.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonConfermaListaActionPerformed(evt);
            }
        });

        // A one-row GridLayout with zero columns spreads whatever is added to jPanel10 across a
        // single row in equal widths.
        jPanel10.setLayout(new GridLayout(1, 0));

        jScrollPane2.setBorder(BorderFactory.createEtchedBorder());

        jTextAreaTreni.setColumns(20);
        jTextAreaTreni.setFont(new Font("Tahoma", 0, 11));
        // Line wrapping at word boundaries keeps a long train list inside the visible width, so it
        // scrolls only vertically.
        jTextAreaTreni.setLineWrap(true);
        jTextAreaTreni.setRows(1);
        jTextAreaTreni.setWrapStyleWord(true);
        jTextAreaTreni.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jScrollPane2.setViewportView(jTextAreaTreni);

        jLabelTrainsList.setText("trains list");

        jButtonSalva.setText("jButtonSalva");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonCarica.setText("jButtonCarica");
        jButtonCarica.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCaricaActionPerformed(evt);
            }
        });

        jLabelParametriGruppi.setText("train groups parameters");

        jLabelArrotondamento.setText("step (locked after confirm)");

        // The default step is 30. Per its label, the step is meant to stay fixed once the train
        // list has been confirmed.
        jTextFieldArrotondamento.setText("30");

        GroupLayout jPanelSelezioniLayout = new GroupLayout(jPanelSelezioni);
        jPanelSelezioni.setLayout(jPanelSelezioniLayout);
        jPanelSelezioniLayout.setHorizontalGroup(
                jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel10, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanelSelezioniLayout.createSequentialGroup()
                                .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jButtonConfermaLista, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jScrollPane1)
                                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addContainerGap()
                                                .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(jButtonSalva)
                                                                .addGap(27, 27, 27).addComponent(jButtonCarica).addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addGroup(jPanelSelezioniLayout
                                                                .createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabelTipoCodice)
                                                                .addComponent(jLabelFrom, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE).addComponent(jLabelTo)
                                                                .addComponent(jLabelReferenceDate, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(jComboBoxTipiCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addComponent(jTextDurata).addComponent(jTextOraInizio)
                                                                        .addComponent(datePickerDataGruppiTreni, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                                        .addComponent(jSeparator2).addComponent(jButtonPopolaListaTreni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane2)
                                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabelAreeSim).addComponent(jLabelParametriGruppi).addComponent(jLabelTrainsList))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addGap(3, 3, 3))
                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jLabelArrotondamento).addGap(15, 15, 15)
                                .addComponent(jTextFieldArrotondamento, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelSelezioniLayout.setVerticalGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanelSelezioniLayout.createSequentialGroup().addComponent(jLabelAreeSim).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5).addComponent(jLabelParametriGruppi)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelTipoCodice))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanelSelezioniLayout.createSequentialGroup().addComponent(jLabelReferenceDate, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                                        .addGap(10, 10, 10)
                                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabelFrom).addComponent(jTextOraInizio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addComponent(datePickerDataGruppiTreni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextDurata, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabelTo))
                        .addGap(10, 10, 10).addComponent(jButtonPopolaListaTreni).addGap(10, 10, 10)
                        .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(10, 10, 10)
                        .addComponent(jLabelTrainsList).addGap(8, 8, 8).addComponent(jScrollPane2).addGap(8, 8, 8)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelArrotondamento).addComponent(jTextFieldArrotondamento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(10, 10, 10).addComponent(jButtonConfermaLista)
                        .addGap(15, 15, 15)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonSalva).addComponent(jButtonCarica))
                        .addGap(1, 1, 1).addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 0)));


        // The divider starts at 580. The last-divider value of 470 is where a one-touch or
        // keyboard toggle returns to.
        jSplitPaneMain.setDividerLocation(580);
        jSplitPaneMain.setLastDividerLocation(470);

        // A zero preferred size lets the split pane shrink the left side freely. Its width then
        // comes from the divider location of 580 rather than from the content.
        jPanel3.setPreferredSize(new Dimension(0, 0));

        jLabelCostruttoreGruppiTreni.setText("train groups");

        jScrollPane4.setBorder(BorderFactory.createEtchedBorder());

        // The train groups table starts disabled. It still carries a mouse listener for
        // jTableGruppiTreniMouseClicked.
        jTableGruppiTreni.setEnabled(false);
        jTableGruppiTreni.setMinimumSize(new Dimension(200, 200));
        jTableGruppiTreni.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableGruppiTreniMouseClicked(evt);
            }
        });
        jScrollPane4.setViewportView(jTableGruppiTreni);

        jButtonRimuoviGruppiVuoti.setText("jBRGVuoti");
        jButtonRimuoviGruppiVuoti.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRimuoviGruppiVuotiActionPerformed(evt);
            }
        });

        jButtonGruppiAutomatici.setText("jBGAuto");
        jButtonGruppiAutomatici.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGruppiAutomaticiActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
                jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel5Layout.createSequentialGroup().addContainerGap(63, Short.MAX_VALUE).addComponent(jButtonGruppiAutomatici)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonRimuoviGruppiVuoti)
                                .addContainerGap(63, Short.MAX_VALUE))
                        .addGroup(jPanel5Layout.createSequentialGroup().addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE).addGap(5, 5, 5)));
        jPanel5Layout.setVerticalGroup(
                jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup().addGap(5, 5, 5).addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE)
                                .addGap(10, 10, 10)
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonGruppiAutomatici).addComponent(jButtonRimuoviGruppiVuoti))
                                .addGap(10, 10, 10)));

        jScrollPane3.setBorder(BorderFactory.createEtchedBorder());

        // The tree takes the model object held in defaultTreeModel at this moment. That field must
        // be assigned before initComponents runs. If the field is later reassigned to a new
        // object, the tree still uses the old one unless setModel is called again.
        jTreeIniziale.setModel(defaultTreeModel);
        jTreeIniziale.setMinimumSize(new Dimension(200, 200));
        jTreeIniziale.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTreeInizialeMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jTreeIniziale);

        jButtonIndividuale.setText("jBIndividuale");
        jButtonIndividuale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonIndividualeActionPerformed(evt);
            }
        });

        jButtonGruppo.setText("jBGruppo");
        jButtonGruppo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGruppoActionPerformed(evt);
            }
        });

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel6Layout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane3, GroupLayout.Alignment.TRAILING)
                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel6Layout.createSequentialGroup().addGap(0, 48, Short.MAX_VALUE)
                                                .addComponent(jButtonIndividuale).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonGruppo).addGap(0, 48, Short.MAX_VALUE)))
                                .addGap(5, 5, 5)));
        jPanel6Layout.setVerticalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel6Layout.createSequentialGroup().addGap(5, 5, 5).addComponent(jScrollPane3).addGap(10, 10, 10)
                                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonIndividuale).addComponent(jButtonGruppo))
                                .addGap(10, 10, 10)));

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createSequentialGroup().addGap(5, 5, 5).addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(5, 5, 5).addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addGroup(jPanel3Layout.createSequentialGroup().addGap(10, 10, 10).addComponent(jLabelCostruttoreGruppiTreni)))
                                .addGap(5, 5, 5)));
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup().addGap(10, 10, 10).addComponent(jLabelCostruttoreGruppiTreni)
                                .addGap(5, 5, 5).addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))));

        jSplitPaneMain.setLeftComponent(jPanel3);

        jLabelCostruttoreGruppiStazioni.setText("station groups");

        // The station group list allows a single selection at a time.
        jListGruppiStazioni.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        jScrollPane5.setViewportView(jListGruppiStazioni);

        GroupLayout jPanelGruppiStazioniLayout = new GroupLayout(jPanelGruppiStazioni);
        jPanelGruppiStazioni.setLayout(jPanelGruppiStazioniLayout);
        jPanelGruppiStazioniLayout.setHorizontalGroup(
                jPanelGruppiStazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup().addGap(10, 10, 10)
                                .addGroup(jPanelGruppiStazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup()
                                                .addComponent(jLabelCostruttoreGruppiStazioni).addContainerGap(98, Short.MAX_VALUE))
                                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup().addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                                .addGap(10, 10, 10)))));
        jPanelGruppiStazioniLayout.setVerticalGroup(
                jPanelGruppiStazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup().addGap(10, 10, 10).addComponent(jLabelCostruttoreGruppiStazioni).addGap(10, 10, 10)
                                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 610, Short.MAX_VALUE).addGap(44, 44, 44)));

        jSplitPaneMain.setRightComponent(jPanelGruppiStazioni);

        GroupLayout jPanelSuddividiGruppiLayout = new GroupLayout(jPanelSuddividiGruppi);
        jPanelSuddividiGruppi.setLayout(jPanelSuddividiGruppiLayout);
        jPanelSuddividiGruppiLayout.setHorizontalGroup(
                jPanelSuddividiGruppiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelSuddividiGruppiLayout.createSequentialGroup().addGap(8, 8, 8)
                                .addComponent(jPanelSelezioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jSplitPaneMain, GroupLayout.DEFAULT_SIZE, 763, Short.MAX_VALUE)
                                .addContainerGap()));
        jPanelSuddividiGruppiLayout.setVerticalGroup(
                jPanelSuddividiGruppiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelSuddividiGruppiLayout.createSequentialGroup().addGap(6, 6, 6)
                                .addGroup(jPanelSuddividiGruppiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelSuddividiGruppiLayout.createSequentialGroup().addComponent(jSplitPaneMain).addContainerGap())
                                        .addGroup(jPanelSuddividiGruppiLayout.createSequentialGroup()
                                                .addComponent(jPanelSelezioni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(20, 20, 20)))));

        jTabbedPaneDistributions.addTab("tabSuddividiGruppi", jPanelSuddividiGruppi);

        // The distributions tab panel starts disabled. Its contents are refreshed in
        // jPanelDistributionsComponentShown each time the panel becomes visible.
        jPanelDistributions.setEnabled(false);
        // componentShown fires when the tab switches to this panel. Work that needs current data
        // for the distributions view belongs in that handler rather than in this setup.
        jPanelDistributions.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                jPanelDistributionsComponentShown(evt);
            }
        });

        jSplitPaneDistributions.setDividerLocation(300);
        // The distributions split is vertical. The creation area sits above the assignment area,
        // with the divider 300 pixels from the top.
        jSplitPaneDistributions.setOrientation(JSplitPane.VERTICAL_SPLIT);

        jPanelLargeCreateDistributions.setBorder(BorderFactory.createEtchedBorder());

        jSplitPaneCreateDistributions.setDividerLocation(510);

        jPanelCreateDistributions.setBorder(BorderFactory.createEtchedBorder());

        // The manager table is bound to the managerTM instance present when this line runs, so
        // managerTM must be built before initComponents. Replacing the field afterwards does not
        // rebind the table.
        jTableDistributionsManager.setModel(managerTM);
        // Several rows can be selected at once. The delete-selected, export-selected and copy
        // actions may receive any number of rows, including none.
        jTableDistributionsManager.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane7.setViewportView(jTableDistributionsManager);

        jButtonAddNewDistribution.setText("add new");
        jButtonAddNewDistribution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddNewDistributionActionPerformed(evt);
            }
        });

        jButtonAddDistributionFromFile.setText("add from file");
        jButtonAddDistributionFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddDistributionFromFileActionPerformed(evt);
            }
        });

        jButtonEditSelectedDistribution.setText("edit selected");
        jButtonEditSelectedDistribution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEditSelectedDistributionActionPerformed(evt);
            }
        });

        jButtonAddCopy.setText("add copy");
        jButtonAddCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddCopyActionPerformed(evt);
            }
        });

        GroupLayout jPanelManageAddEditrButtonsLayout = new GroupLayout(jPanelManageAddEditrButtons);
        jPanelManageAddEditrButtons.setLayout(jPanelManageAddEditrButtonsLayout);
        jPanelManageAddEditrButtonsLayout.setHorizontalGroup(
                jPanelManageAddEditrButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelManageAddEditrButtonsLayout.createSequentialGroup().addContainerGap(68, Short.MAX_VALUE).addComponent(jButtonAddNewDistribution)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonAddDistributionFromFile)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonAddCopy)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonEditSelectedDistribution).addContainerGap(68, Short.MAX_VALUE)));
        jPanelManageAddEditrButtonsLayout.setVerticalGroup(
                jPanelManageAddEditrButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelManageAddEditrButtonsLayout.createSequentialGroup().addGap(1, 1, 1)
                                .addGroup(jPanelManageAddEditrButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonAddNewDistribution).addComponent(jButtonEditSelectedDistribution)
                                        .addComponent(jButtonAddDistributionFromFile).addComponent(jButtonAddCopy))
                                .addGap(1, 1, 1)));

        jButtonDeleteSelectedDistributions.setText("delete selected");
        jButtonDeleteSelectedDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteSelectedDistributionsActionPerformed(evt);
            }
        });

        jButtonDeleteAllDistributions.setText("delete all");
        jButtonDeleteAllDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteAllDistributionsActionPerformed(evt);
            }
        });

        jButtonDeleteUnusedDistributions.setText("delete unused");
        jButtonDeleteUnusedDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteUnusedDistributionsActionPerformed(evt);
            }
        });

        GroupLayout jPanelManageDeleteButtonsLayout = new GroupLayout(jPanelManageDeleteButtons);
        jPanelManageDeleteButtons.setLayout(jPanelManageDeleteButtonsLayout);
        jPanelManageDeleteButtonsLayout.setHorizontalGroup(
                jPanelManageDeleteButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelManageDeleteButtonsLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jButtonDeleteSelectedDistributions).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonDeleteAllDistributions).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonDeleteUnusedDistributions).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelManageDeleteButtonsLayout.setVerticalGroup(
                jPanelManageDeleteButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelManageDeleteButtonsLayout.createSequentialGroup().addGap(1, 1, 1)
                                .addGroup(jPanelManageDeleteButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelManageDeleteButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jButtonDeleteSelectedDistributions).addComponent(jButtonDeleteAllDistributions))
                        .addComponent(jButtonDeleteUnusedDistributions))
                                .addGap(1, 1, 1)));

        jButtonExportSelectedDistributions.setText("export selected");
        jButtonExportSelectedDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportSelectedDistributionsActionPerformed(evt);
            }
        });

        jButtonExportAllDistributions.setText("export all");
        jButtonExportAllDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportAllDistributionsActionPerformed(evt);
            }
        });

        GroupLayout jPanelManageExportButtonsLayout = new GroupLayout(jPanelManageExportButtons);
        jPanelManageExportButtons.setLayout(jPanelManageExportButtonsLayout);
        jPanelManageExportButtonsLayout.setHorizontalGroup(
                jPanelManageExportButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelManageExportButtonsLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jButtonExportSelectedDistributions).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonExportAllDistributions).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelManageExportButtonsLayout.setVerticalGroup(
                jPanelManageExportButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelManageExportButtonsLayout.createSequentialGroup().addGap(1, 1, 1)
                                .addGroup(jPanelManageExportButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonExportSelectedDistributions).addComponent(jButtonExportAllDistributions))
                                .addGap(1, 1, 1)));

        GroupLayout jPanelCreateDistributionsLayout = new GroupLayout(jPanelCreateDistributions);
        jPanelCreateDistributions.setLayout(jPanelCreateDistributionsLayout);
        jPanelCreateDistributionsLayout.setHorizontalGroup(
                jPanelCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanelCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup().addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 495, Short.MAX_VALUE)
                                                .addGap(5, 5, 5))
                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelCreateDistributionsLayout.createSequentialGroup()
                                                .addComponent(jPanelManageAddEditrButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()))
                                )
                        .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup().addComponent(jPanelManageDeleteButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
                        .addComponent(jPanelManageExportButtons, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        jPanelCreateDistributionsLayout.setVerticalGroup(
                jPanelCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelCreateDistributionsLayout.createSequentialGroup().addGap(5, 5, 5).addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
                                .addGap(5, 5, 5).addComponent(jPanelManageAddEditrButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2)
                                .addComponent(jPanelManageDeleteButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2)
                                .addComponent(jPanelManageExportButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(5, 5, 5)));

        jSplitPaneCreateDistributions.setLeftComponent(jPanelCreateDistributions);

        jPanelDistributionHistogram.setBackground(new Color(255, 255, 255));
        jPanelDistributionHistogram.setBorder(BorderFactory.createEtchedBorder());
        jPanelDistributionHistogram.setMinimumSize(new Dimension(200, 50));

        GroupLayout jPanelDistributionHistogramLayout = new GroupLayout(jPanelDistributionHistogram);
        // This replaces whatever layout the chart panel had. The panel's only child layout is an
        // empty gap of at least 255 pixels in height, which keeps the chart area from collapsing.
        jPanelDistributionHistogram.setLayout(jPanelDistributionHistogramLayout);
        jPanelDistributionHistogramLayout.setHorizontalGroup(
                jPanelDistributionHistogramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE));
        jPanelDistributionHistogramLayout.setVerticalGroup(
                jPanelDistributionHistogramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 255, Short.MAX_VALUE));

        jLabelMediaVarianza.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelMediaVarianza.setText("average variance");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelDistributionHistogram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap(217, Short.MAX_VALUE).addComponent(jLabelMediaVarianza)
                                .addContainerGap(217, Short.MAX_VALUE)));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup().addComponent(jPanelDistributionHistogram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(5, 5, 5)
                                .addComponent(jLabelMediaVarianza).addGap(5, 5, 5)));

        jSplitPaneCreateDistributions.setRightComponent(jPanel1);

        GroupLayout jPanelLargeCreateDistributionsLayout = new GroupLayout(jPanelLargeCreateDistributions);
        jPanelLargeCreateDistributions.setLayout(jPanelLargeCreateDistributionsLayout);
        jPanelLargeCreateDistributionsLayout.setHorizontalGroup(
                jPanelLargeCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelLargeCreateDistributionsLayout.createSequentialGroup().addGap(5, 5, 5)
                        .addComponent(jSplitPaneCreateDistributions).addGap(5, 5, 5)));
        jPanelLargeCreateDistributionsLayout.setVerticalGroup(
                jPanelLargeCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelLargeCreateDistributionsLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addComponent(jSplitPaneCreateDistributions).addGap(5, 5, 5)));

        jSplitPaneDistributions.setLeftComponent(jPanelLargeCreateDistributions);

        jPanelAssignDistributions.setBorder(BorderFactory.createEtchedBorder());

        jSplitPaneAssignDistributions.setDividerLocation(510);

        jPanelAssignDistributionsOnPeak.setBorder(BorderFactory.createEtchedBorder());

        // Key 0 of assignmentTMMap is the on-peak model, and key 1 below is the off-peak model.
        // The map must already exist and hold both keys before initComponents runs. A missing key
        // hands a null model to the table.
        jTableAssignDistributionsOnPeak.setModel(assignmentTMMap.get(0));
        // Columns keep their own widths instead of being squeezed to the viewport. A wide
        // assignment table then scrolls horizontally inside jScrollPane10.
        jTableAssignDistributionsOnPeak.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // With header dragging turned off, a view column index always equals the model column
        // index. Mouse and key handlers can therefore use the column the user clicked without
        // converting it.
        jTableAssignDistributionsOnPeak.getTableHeader().setReorderingAllowed(false); //ferma il trascinamento della testata per riordino
        jTableAssignDistributionsOnPeak.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableAssignDistributionsOnPeakMouseClicked(evt);
            }
        });
        // Key-release handling lets keyboard edits or deletions on the on-peak table trigger the
        // same updates as mouse clicks.
        jTableAssignDistributionsOnPeak.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jTableAssignDistributionsOnPeakKeyReleased(evt);
            }
        });
        jScrollPane10.setViewportView(jTableAssignDistributionsOnPeak);

        jLabelOnPeakTitle.setText("on peak");

        // This button copies from the on-peak table toward off-peak, as its arrow shows.
        jButtonCopyPeakToOffPeak.setText("->");
        jButtonCopyPeakToOffPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyPeakToOffPeakActionPerformed(evt);
            }
        });

        jButtonDeleteAllOnPeak.setText("clear");
        jButtonDeleteAllOnPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteAllOnPeakActionPerformed(evt);
            }
        });

        GroupLayout jPanelAssignDistributionsOnPeakLayout = new GroupLayout(jPanelAssignDistributionsOnPeak);
        jPanelAssignDistributionsOnPeak.setLayout(jPanelAssignDistributionsOnPeakLayout);
        jPanelAssignDistributionsOnPeakLayout.setHorizontalGroup(
                jPanelAssignDistributionsOnPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsOnPeakLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanelAssignDistributionsOnPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelAssignDistributionsOnPeakLayout.createSequentialGroup().addComponent(jButtonDeleteAllOnPeak)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jLabelOnPeakTitle).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jButtonCopyPeakToOffPeak))
                                        .addComponent(jScrollPane10, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE))
                                .addContainerGap()));
        jPanelAssignDistributionsOnPeakLayout.setVerticalGroup(
                jPanelAssignDistributionsOnPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsOnPeakLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanelAssignDistributionsOnPeakLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelOnPeakTitle).addComponent(jButtonDeleteAllOnPeak).addComponent(jButtonCopyPeakToOffPeak))
                                .addGap(5, 5, 5).addComponent(jScrollPane10, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE).addGap(5, 5, 5)));

        jSplitPaneAssignDistributions.setLeftComponent(jPanelAssignDistributionsOnPeak);

        jPanelAssignDistributionsOffPeak.setBorder(BorderFactory.createEtchedBorder());

        jLabelOffPeakTitle.setText("off peak");

        // Despite its name, this button's arrow points from off-peak back to on-peak.
        // jButtonCopyPeakToOffPeak1ActionPerformed handles that direction.
        jButtonCopyPeakToOffPeak1.setText("<-");
        jButtonCopyPeakToOffPeak1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyPeakToOffPeak1ActionPerformed(evt);
            }
        });

        jButtonDeleteAllOffPeak.setText("clear");
        jButtonDeleteAllOffPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteAllOffPeakActionPerformed(evt);
            }
        });

        // This reads key 1 of assignmentTMMap, the off-peak counterpart of key 0 used for the
        // on-peak table. Both tables depend on the map being filled in that order of meaning.
        jTableAssignDistributionsOffPeak.setModel(assignmentTMMap.get(1));
        jTableAssignDistributionsOffPeak.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Header reordering is blocked here for the same reason as on the on-peak table. View and
        // model column indexes stay identical.
        jTableAssignDistributionsOffPeak.getTableHeader().setReorderingAllowed(false); //ferma il trascinamento della testata per riordino
        jTableAssignDistributionsOffPeak.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableAssignDistributionsOffPeakMouseClicked(evt);
            }
        });
        // Key-release handling for the off-peak table mirrors the on-peak one.
        jTableAssignDistributionsOffPeak.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jTableAssignDistributionsOffPeakKeyReleased(evt);
            }
        });
        jScrollPane11.setViewportView(jTableAssignDistributionsOffPeak);

        GroupLayout jPanelAssignDistributionsOffPeakLayout = new GroupLayout(jPanelAssignDistributionsOffPeak);
        jPanelAssignDistributionsOffPeak.setLayout(jPanelAssignDistributionsOffPeakLayout);
        jPanelAssignDistributionsOffPeakLayout.setHorizontalGroup(
                jPanelAssignDistributionsOffPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsOffPeakLayout.createSequentialGroup().addGap(8, 8, 8).addComponent(jButtonCopyPeakToOffPeak1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jLabelOffPeakTitle)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonDeleteAllOffPeak).addGap(8, 8, 8))
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsOffPeakLayout.createSequentialGroup().addContainerGap()
                                .addComponent(jScrollPane11, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE).addGap(5, 5, 5)));
        jPanelAssignDistributionsOffPeakLayout.setVerticalGroup(
                jPanelAssignDistributionsOffPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsOffPeakLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanelAssignDistributionsOffPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jButtonDeleteAllOffPeak).addGroup(jPanelAssignDistributionsOffPeakLayout
                                        .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonCopyPeakToOffPeak1).addComponent(jLabelOffPeakTitle)))
                                .addGap(5, 5, 5).addComponent(jScrollPane11, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE).addGap(5, 5, 5)));

        jSplitPaneAssignDistributions.setRightComponent(jPanelAssignDistributionsOffPeak);

        jButtonCutAllSelectedCustom.setText("cut all selected custom distributions");
        jButtonCutAllSelectedCustom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCutAllSelectedCustomActionPerformed(evt);
            }
        });

        jButtonGenerateFromReal.setText("generate custom from real");
        jButtonGenerateFromReal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGenerateFromRealActionPerformed(evt);
            }
        });

        jButtonRemoveAssignments.setText("remove selected assignments");
        jButtonRemoveAssignments.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRemoveAssignmentsActionPerformed(evt);
            }
        });

        jLabelPickDistributionToAssign.setText("distribution to assign:");

        // An action event also fires when the selection is changed from code.
        // jComboBoxDistributionsActionPerformed runs during refills as well as on user picks.
        jComboBoxDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxDistributionsActionPerformed(evt);
            }
        });

        GroupLayout jPanelDistrToAssignLayout = new GroupLayout(jPanelDistrToAssign);
        jPanelDistrToAssign.setLayout(jPanelDistrToAssignLayout);
        jPanelDistrToAssignLayout.setHorizontalGroup(
                jPanelDistrToAssignLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelDistrToAssignLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelPickDistributionToAssign).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jComboBoxDistributions, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelDistrToAssignLayout.setVerticalGroup(
                jPanelDistrToAssignLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelDistrToAssignLayout.createSequentialGroup().addGap(1, 1, 1)
                        .addGroup(jPanelDistrToAssignLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jComboBoxDistributions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelPickDistributionToAssign))
                        .addGap(1, 1, 1)));

        jButtonAssignDistributionPeak.setText("assign to peak");
        jButtonAssignDistributionPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAssignDistributionPeakActionPerformed(evt);
            }
        });

        jButtonAssignDistribution.setText("assign to both");
        jButtonAssignDistribution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAssignDistributionActionPerformed(evt);
            }
        });

        jButtonAssignDistributionOffPeak.setText("assign to off peak");
        jButtonAssignDistributionOffPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAssignDistributionOffPeakActionPerformed(evt);
            }
        });

        GroupLayout jPanelAssignDistributionsButtonsLayout = new GroupLayout(jPanelAssignDistributionsButtons);
        jPanelAssignDistributionsButtons.setLayout(jPanelAssignDistributionsButtonsLayout);
        jPanelAssignDistributionsButtonsLayout.setHorizontalGroup(
                jPanelAssignDistributionsButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsButtonsLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonAssignDistributionPeak)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonAssignDistribution)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonAssignDistributionOffPeak).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelAssignDistributionsButtonsLayout.setVerticalGroup(
                jPanelAssignDistributionsButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsButtonsLayout.createSequentialGroup().addGap(1, 1, 1)
                                .addGroup(jPanelAssignDistributionsButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jButtonAssignDistributionOffPeak, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(jPanelAssignDistributionsButtonsLayout
                                                .createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonAssignDistribution).addComponent(jButtonAssignDistributionPeak)))
                                .addGap(1, 1, 1)));

        jButtonReplaceWithFittedDistributions.setText("fit replace");
        jButtonReplaceWithFittedDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonReplaceWithFittedDistributionsActionPerformed(evt);
            }
        });

        GroupLayout jPanelAssignDistributionsLayout = new GroupLayout(jPanelAssignDistributions);
        jPanelAssignDistributions.setLayout(jPanelAssignDistributionsLayout);
        jPanelAssignDistributionsLayout.setHorizontalGroup(jPanelAssignDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsLayout.createSequentialGroup().addGap(5, 5, 5).addComponent(jSplitPaneAssignDistributions).addGap(5, 5, 5))
                .addGroup(jPanelAssignDistributionsLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonGenerateFromReal)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonCutAllSelectedCustom).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonRemoveAssignments).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonReplaceWithFittedDistributions).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsLayout.createSequentialGroup().addContainerGap().addComponent(jPanelDistrToAssign, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                .addGroup(jPanelAssignDistributionsLayout.createSequentialGroup().addContainerGap().addComponent(jPanelAssignDistributionsButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap()));
        jPanelAssignDistributionsLayout.setVerticalGroup(
                jPanelAssignDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsLayout.createSequentialGroup().addGap(5, 5, 5).addComponent(jPanelDistrToAssign, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(3, 3, 3)
                                .addComponent(jPanelAssignDistributionsButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(8, 8, 8).addComponent(jSplitPaneAssignDistributions).addGap(9, 9, 9)
                                .addGroup(jPanelAssignDistributionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonCutAllSelectedCustom).addComponent(jButtonGenerateFromReal).addComponent(jButtonRemoveAssignments)
                                        .addComponent(jButtonReplaceWithFittedDistributions))
                                .addGap(4, 4, 4)));

        jSplitPaneDistributions.setRightComponent(jPanelAssignDistributions);

        GroupLayout jPanelDistributionsLayout = new GroupLayout(jPanelDistributions);
        jPanelDistributions.setLayout(jPanelDistributionsLayout);
        jPanelDistributionsLayout.setHorizontalGroup(
                jPanelDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelDistributionsLayout.createSequentialGroup().addGap(10, 10, 10).addComponent(jSplitPaneDistributions)
                        .addGap(10, 10, 10)));
        jPanelDistributionsLayout
                .setVerticalGroup(jPanelDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelDistributionsLayout.createSequentialGroup().addGap(10, 10, 10)
                                .addComponent(jSplitPaneDistributions).addGap(10, 10, 10)));

        jTabbedPaneDistributions.addTab("tabDistributions", jPanelDistributions);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(jTabbedPaneDistributions).addGap(0, 0, 0)));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jTabbedPaneDistributions));

        // pack sizes the frame from the preferred sizes set up above. It must stay the last step,
        // after every component and layout is in place.
        pack();
    }
}
