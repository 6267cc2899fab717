/*
 * Lets the user build and edit a list of train-group aggregations: a list on the left with add and
 * remove buttons, and a detail panel on the right whose widgets edit the aggregation currently
 * selected. initialize must run after construction and before the panel is used, since it supplies
 * the parent frame for defaults, the timetable interface, the code type for station names and the
 * resource bundle for every label. Selection changes go through updateAggregationDetail, which
 * points selectedAggregation at the chosen object and loads its values into the widgets. From then
 * on each widget listener writes its value straight back into that same object. getAggregations
 * hands those edited objects to the caller, and aggiornaTipoCodice rewrites every stored station
 * list when the code type for station names changes.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.table.TableRowSorter;

/**
 * questo pannello contiene la lista di tutte le aggregazioni
 */
public class TrainGroupsAggregationsPanel extends javax.swing.JPanel {

    /**
     * Source of the default values for new aggregations; only the add button handler reads it, so
     * initialize must have set it before that button is used.
     */
    private AutoTTFrame parentFrame;
    /**
     * Timetable interface, null until initialize runs; aggiornaTipoCodice returns early while it
     * is null, and convertiStazioni uses it to turn station names into location ids and back into
     * descriptions.
     */
    private InterfacciaOrario io;
    /**
     * Code type in which the station names in the optional-stop texts are currently written;
     * convertiStazioni parses with this value, so it may change only after every text has been
     * converted.
     */
    private IDatiTipoCodice tipoCodice = null;
    /**
     * Backing model of jListAggregations and the only store of aggregations in this panel; it is
     * declared raw, so every read casts the element to TrainGroupsAggregation.
     */
    private DefaultListModel aggregationsModel = new DefaultListModel<>();
    /**
     * Aggregation bound to the detail widgets, or null when none is selected and the detail panel
     * is hidden; the widget handlers write into it and skip their work while it is null.
     */
    private TrainGroupsAggregation selectedAggregation = null;
    /**
     * Maps each translated priority label shown in jComboBoxPriority back to its enum value; the
     * labels must be distinct, because a repeated label keeps only the last priority put under it.
     */
    private Map<String, AutoTTTrainGroupPriority> mapPriorityTranslations = new HashMap<>(); // per tenersi la traduzione
    /**
     * Bundle for every label and tooltip, and for the priority labels that updateAggregationDetail
     * looks up on each selection; null until initialize.
     */
    private ResourceBundle testi = null;
    /**
     * Table model behind jTableRelaxationStations, created in initialize; updateAggregationDetail
     * hands it the selected aggregation's flexible tracks and aggiornaTipoCodice its new code
     * type.
     */
    private FlexibleTracksTableModel flexibleTracksTableModel;

    /**
     * Builds the widgets only; the data fields stay unset until initialize is called, and the
     * aggregation list starts empty.
     */
    public TrainGroupsAggregationsPanel() {
        initComponents();
        // nascondiamo il pannello di dettaglio dell'aggregazione, che si fa visibile quando c'è un'aggregazione selezionata
        jPanelAggregationDetail.setVisible(false);
    }

    /**
     *
     * @param parentFrame finestra genitore, qua usato per i valori di default
     * delle aggregazioni
     * @param io
     * @param tipoCodice tipo codice con cui sono forniti i nomi delle stazioni
     * @param testi
     * @param defaultPriority
     */
    public void initialize(AutoTTFrame parentFrame, InterfacciaOrario io, IDatiTipoCodice tipoCodice, ResourceBundle testi, AutoTTTrainGroupPriority defaultPriority) {
        this.parentFrame = parentFrame;
        this.io = io;
        this.tipoCodice = tipoCodice;
        this.testi = testi;
        // The same editor instance is passed to the table model and installed on column 0 a few
        // lines below, so the model and the table column both work with one editor.
        AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(new AutoComboBox(new ArrayList<>()));
        flexibleTracksTableModel = new FlexibleTracksTableModel(io, testi, tipoCodice, acbce);
        // Replaces the empty, column-less placeholder model that initComponents put on the table.
        jTableRelaxationStations.setModel(flexibleTracksTableModel);
        jTableRelaxationStations.getColumnModel().getColumn(0).setCellEditor(acbce);
        // With the sorter the user can sort the table by column, so the row indices seen in the
        // view can differ from those of the model.
        TableRowSorter<FlexibleTracksTableModel> trs = new TableRowSorter<>(flexibleTracksTableModel);
        jTableRelaxationStations.setRowSorter(trs);
        // Every visible text comes from the bundle; the short texts set in initComponents are all
        // overwritten here.
        jLabelName.setText(testi.getString("TrainGroupsAggregationsPanel.name"));
        jLabelPriority.setText(testi.getString("TrainGroupsAggregationsPanel.priority"));
        // riempiamo una mappa di traduzioni per poter passare dalla selezione della combo box alla priorità in gioco
        for (AutoTTTrainGroupPriority priority : AutoTTTrainGroupPriority.values()) {
            // The same translated string is both the map key and the combo item, so whichever item
            // the user picks can be looked up back to its priority.
            String translation = testi.getString(AutoTTTrainGroupPriority.getTranslationKey(priority));
            mapPriorityTranslations.put(translation, priority);
            // Any combo action event raised while the items are added finds selectedAggregation
            // still null, so jComboBoxPriorityActionPerformed writes nothing.
            jComboBoxPriority.addItem(translation);
        }
        // Only sets the widget's starting choice: no aggregation is bound yet, and
        // updateAggregationDetail replaces this choice with the aggregation's own priority each
        // time one is shown.
        jComboBoxPriority.setSelectedItem(testi.getString(AutoTTTrainGroupPriority.getTranslationKey(defaultPriority)));
        jLabelAggregations.setText(testi.getString("TrainGroupsAggregationsPanel.aggregations"));
        jLabelTrainGroups.setText(testi.getString("TrainGroupsAggregationsPanel.gruppiTreno"));
        jLabelDeltaTimes.setText(testi.getString("TrainGroupsAggregationsPanel.delta"));
        jRadioButtonMinPctMargin.setText(testi.getString("TrainGroupsAggregationsPanel.minimoMarginePercentuale"));
        jRadioButtonRMFromTimetable.setText(testi.getString("TrainGroupsAggregationsPanel.margineDaOrario"));
        jLabelDepartureDelta.setText(testi.getString("TrainGroupsAggregationsPanel.partenza"));
        jLabelDepartureBefore.setText(testi.getString("TrainGroupsAggregationsPanel.prima"));
        jLabelDepartureAfter.setText(testi.getString("TrainGroupsAggregationsPanel.dopo"));
        jRadioButtonDepartureSeconds.setText(testi.getString("TrainGroupsAggregationsPanel.secondi"));
        jRadioButtonDeparturePercentage.setText(testi.getString("TrainGroupsAggregationsPanel.percentuale"));
        jLabelArrivalDelta.setText(testi.getString("TrainGroupsAggregationsPanel.arrivo"));
        jLabelArrivalBefore.setText(testi.getString("TrainGroupsAggregationsPanel.prima"));
        jLabelArrivalAfter.setText(testi.getString("TrainGroupsAggregationsPanel.dopo"));
        jRadioButtonArrivalSeconds.setText(testi.getString("TrainGroupsAggregationsPanel.secondi"));
        jRadioButtonArrivalPercentage.setText(testi.getString("TrainGroupsAggregationsPanel.percentuale"));
        jLabelMaximumRunningTime.setText(testi.getString("TrainGroupsAggregationsPanel.tdpMax"));
        jLabelMaximumStopTime.setText(testi.getString("TrainGroupsAggregationsPanel.tdsMax"));
        // The question-mark image is read from the classpath at this path, so the resource has to
        // be packaged there for the icon to load.
        jLabelQuestionMark.setIcon(new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/questionmark.png")));
        // Each help label shows only the icon: the explanation lives in its tooltip and its text
        // is emptied.
        jLabelQuestionMark.setToolTipText(testi.getString("TrainGroupsAggregationsPanel.aggregationsTooltip"));
        jLabelQuestionMark.setText("");
        jLabelOptionalStopStations.setText(testi.getString("TrainGroupsAggregationsPanel.optionalStops"));
        jLabelOptionalStopStationsQuestionMark.setIcon(new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/questionmark.png")));
        jLabelOptionalStopStationsQuestionMark.setToolTipText(testi.getString("TrainGroupsAggregationsPanel.optionalStopStationsTooltip"));
        jLabelOptionalStopStationsQuestionMark.setText("");
        jLabelPeriodicTimetableRelaxationStations.setText(testi.getString("TrainGroupsAggregationsPanel.periodicTimetableRelaxationStations"));
        jLabelPeriodicTimetableRelaxationStationsQuestionMark.setIcon(new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/questionmark.png")));
        jLabelPeriodicTimetableRelaxationStationsQuestionMark.setToolTipText(testi.getString("TrainGroupsAggregationsPanel.periodicTimetableRelaxationStationsTooltip"));
        jLabelPeriodicTimetableRelaxationStationsQuestionMark.setText("");
    }

    /**
     *
     * @return l'insieme dei gruppi treno da prendere in considerazione per
     * l'istanza di cui si sta facendo il timetabling
     */
    public List<TrainGroupsAggregation> getAggregations() {
        // Builds a new list on each call, in list order, holding the same aggregation objects the
        // panel edits, so later edits in the panel also show through in objects already returned;
        // an empty model gives an empty list.
        List<TrainGroupsAggregation> tgaList = new ArrayList<>();
        for (int i = 0; i < aggregationsModel.getSize(); i++) {
            tgaList.add(((TrainGroupsAggregation) aggregationsModel.getElementAt(i)));
        }
        return tgaList;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The three button groups make each pair of radio buttons exclusive: departure in seconds
        // or percentage, arrival in seconds or percentage, and minimum percentage margin or margin
        // from the timetable.
        buttonGroupDepartureDelta = new javax.swing.ButtonGroup();
        buttonGroupArrivalDelta = new javax.swing.ButtonGroup();
        buttonGroupMargins = new javax.swing.ButtonGroup();
        jLabelAggregations = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jListAggregations = new javax.swing.JList<>();
        jButtonAddAggregation = new javax.swing.JButton();
        jButtonRemoveAggregation = new javax.swing.JButton();
        jPanelAggregationDetail = new javax.swing.JPanel();
        jPanelDepartureDelta = new javax.swing.JPanel();
        jLabelDepartureDelta = new javax.swing.JLabel();
        jLabelDepartureBefore = new javax.swing.JLabel();
        jLabelDepartureAfter = new javax.swing.JLabel();
        jRadioButtonDepartureSeconds = new javax.swing.JRadioButton();
        jSpinnerDepartureBeforeSeconds = new javax.swing.JSpinner();
        jSpinnerDepartureAfterSeconds = new javax.swing.JSpinner();
        jRadioButtonDeparturePercentage = new javax.swing.JRadioButton();
        jSpinnerDepartureBeforePercentage = new javax.swing.JSpinner();
        jSpinnerDepartureAfterPercentage = new javax.swing.JSpinner();
        jLabelDeltaTimes = new javax.swing.JLabel();
        jLabelTrainGroups = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextAreaTrainGroups = new javax.swing.JTextArea();
        jPanelArrivalDelta = new javax.swing.JPanel();
        jLabelArrivalDelta = new javax.swing.JLabel();
        jLabelArrivalBefore = new javax.swing.JLabel();
        jLabelArrivalAfter = new javax.swing.JLabel();
        jRadioButtonArrivalSeconds = new javax.swing.JRadioButton();
        jSpinnerArrivalBeforeSeconds = new javax.swing.JSpinner();
        jSpinnerArrivalAfterSeconds = new javax.swing.JSpinner();
        jRadioButtonArrivalPercentage = new javax.swing.JRadioButton();
        jSpinnerArrivalBeforePercentage = new javax.swing.JSpinner();
        jSpinnerArrivalAfterPercentage = new javax.swing.JSpinner();
        jLabelMaximumRunningTime = new javax.swing.JLabel();
        jSpinnerMaxRunningTime = new javax.swing.JSpinner();
        jLabelPriority = new javax.swing.JLabel();
        jComboBoxPriority = new javax.swing.JComboBox<>();
        jLabelMaximumStopTime = new javax.swing.JLabel();
        jSpinnerMaxStopTime = new javax.swing.JSpinner();
        jSpinnerMinPctMargin = new javax.swing.JSpinner();
        jLabelName = new javax.swing.JLabel();
        jTextFieldName = new javax.swing.JTextField();
        jPanelStationLists = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTextAreaOptionalStopStations = new javax.swing.JTextArea();
        jScrollPane5 = new javax.swing.JScrollPane();
        jTableRelaxationStations = new javax.swing.JTable();
        jPanelStationsLabels = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLabelOptionalStopStationsQuestionMark = new javax.swing.JLabel();
        jLabelOptionalStopStations = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jLabelPeriodicTimetableRelaxationStations = new javax.swing.JLabel();
        jLabelPeriodicTimetableRelaxationStationsQuestionMark = new javax.swing.JLabel();
        jRadioButtonMinPctMargin = new javax.swing.JRadioButton();
        jRadioButtonRMFromTimetable = new javax.swing.JRadioButton();
        jLabelQuestionMark = new javax.swing.JLabel();

        jLabelAggregations.setText("aggr");

        // The list shows the very model that getAggregations reads, so adding or removing there
        // updates the list at once.
        jListAggregations.setModel(aggregationsModel);
        jListAggregations.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListAggregationsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jListAggregations);

        jButtonAddAggregation.setText("+");
        jButtonAddAggregation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddAggregationActionPerformed(evt);
            }
        });

        jButtonRemoveAggregation.setText("-");
        jButtonRemoveAggregation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRemoveAggregationActionPerformed(evt);
            }
        });

        // A 3 by 3 grid filled row by row in add order: the first row holds the three headings,
        // the second the seconds radio button with its before and after spinners, the third the
        // percentage radio button with its before and after spinners.
        jPanelDepartureDelta.setLayout(new java.awt.GridLayout(3, 3, 5, 5));

        jLabelDepartureDelta.setText("dep");
        jPanelDepartureDelta.add(jLabelDepartureDelta);

        jLabelDepartureBefore.setText("bef");
        jPanelDepartureDelta.add(jLabelDepartureBefore);

        jLabelDepartureAfter.setText("aft");
        jPanelDepartureDelta.add(jLabelDepartureAfter);

        buttonGroupDepartureDelta.add(jRadioButtonDepartureSeconds);
        jRadioButtonDepartureSeconds.setText("sec");
        jRadioButtonDepartureSeconds.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonDepartureSecondsActionPerformed(evt);
            }
        });
        jPanelDepartureDelta.add(jRadioButtonDepartureSeconds);

        // Integer model starting at 0 with minimum 0, no maximum and step 1; the handler reads it
        // with an (int) cast, which holds only while the model keeps Integer values.
        jSpinnerDepartureBeforeSeconds.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        jSpinnerDepartureBeforeSeconds.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerDepartureBeforeSecondsStateChanged(evt);
            }
        });
        jPanelDepartureDelta.add(jSpinnerDepartureBeforeSeconds);

        jSpinnerDepartureAfterSeconds.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        jSpinnerDepartureAfterSeconds.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerDepartureAfterSecondsStateChanged(evt);
            }
        });
        jPanelDepartureDelta.add(jSpinnerDepartureAfterSeconds);

        buttonGroupDepartureDelta.add(jRadioButtonDeparturePercentage);
        jRadioButtonDeparturePercentage.setText("pct");
        jRadioButtonDeparturePercentage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonDeparturePercentageActionPerformed(evt);
            }
        });
        jPanelDepartureDelta.add(jRadioButtonDeparturePercentage);

        // Float model starting at 0.0 with minimum 0, no maximum and step 1.0; the handler reads
        // it with a (float) cast, so any value set into it must be a Float too.
        jSpinnerDepartureBeforePercentage.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(1.0f)));
        jSpinnerDepartureBeforePercentage.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerDepartureBeforePercentageStateChanged(evt);
            }
        });
        jPanelDepartureDelta.add(jSpinnerDepartureBeforePercentage);

        jSpinnerDepartureAfterPercentage.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(1.0f)));
        jSpinnerDepartureAfterPercentage.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerDepartureAfterPercentageStateChanged(evt);
            }
        });
        jPanelDepartureDelta.add(jSpinnerDepartureAfterPercentage);

        jLabelDeltaTimes.setText("dlta");

        jLabelTrainGroups.setText("t groups");

        // The text reaches the aggregation on every key release, so the stored string follows the
        // typing key by key.
        jTextAreaTrainGroups.setColumns(20);
        jTextAreaTrainGroups.setRows(5);
        jTextAreaTrainGroups.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaTrainGroupsKeyReleased(evt);
            }
        });
        jScrollPane2.setViewportView(jTextAreaTrainGroups);

        // Same 3 by 3 arrangement and add order as the departure grid.
        jPanelArrivalDelta.setLayout(new java.awt.GridLayout(3, 3, 5, 5));

        jLabelArrivalDelta.setText("arr");
        jPanelArrivalDelta.add(jLabelArrivalDelta);

        jLabelArrivalBefore.setText("bef");
        jPanelArrivalDelta.add(jLabelArrivalBefore);

        jLabelArrivalAfter.setText("aft");
        jPanelArrivalDelta.add(jLabelArrivalAfter);

        buttonGroupArrivalDelta.add(jRadioButtonArrivalSeconds);
        // Arrival starts in seconds mode; this is only the widget's first state, since
        // updateAggregationDetail picks one arrival button from the aggregation each time one is
        // shown.
        jRadioButtonArrivalSeconds.setSelected(true);
        jRadioButtonArrivalSeconds.setText("sec");
        jRadioButtonArrivalSeconds.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonArrivalSecondsActionPerformed(evt);
            }
        });
        jPanelArrivalDelta.add(jRadioButtonArrivalSeconds);

        jSpinnerArrivalBeforeSeconds.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        jSpinnerArrivalBeforeSeconds.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerArrivalBeforeSecondsStateChanged(evt);
            }
        });
        jPanelArrivalDelta.add(jSpinnerArrivalBeforeSeconds);

        jSpinnerArrivalAfterSeconds.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        jSpinnerArrivalAfterSeconds.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerArrivalAfterSecondsStateChanged(evt);
            }
        });
        jPanelArrivalDelta.add(jSpinnerArrivalAfterSeconds);

        buttonGroupArrivalDelta.add(jRadioButtonArrivalPercentage);
        jRadioButtonArrivalPercentage.setText("pct");
        jRadioButtonArrivalPercentage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonArrivalPercentageActionPerformed(evt);
            }
        });
        jPanelArrivalDelta.add(jRadioButtonArrivalPercentage);

        jSpinnerArrivalBeforePercentage.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(1.0f)));
        jSpinnerArrivalBeforePercentage.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerArrivalBeforePercentageStateChanged(evt);
            }
        });
        jPanelArrivalDelta.add(jSpinnerArrivalBeforePercentage);

        jSpinnerArrivalAfterPercentage.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(1.0f)));
        jSpinnerArrivalAfterPercentage.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerArrivalAfterPercentageStateChanged(evt);
            }
        });
        jPanelArrivalDelta.add(jSpinnerArrivalAfterPercentage);

        jLabelMaximumRunningTime.setText("maxrt");

        // Float model starting at 50.0 with minimum 0; the starting value is replaced by the
        // aggregation's maximum running time percentage whenever one is shown.
        jSpinnerMaxRunningTime.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(50.0f), Float.valueOf(0.0f), null, Float.valueOf(1.0f)));
        jSpinnerMaxRunningTime.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerMaxRunningTimeStateChanged(evt);
            }
        });

        jLabelPriority.setText("prty");

        // The combo holds the translated labels added in initialize; its handler maps the chosen
        // label back to a priority through mapPriorityTranslations.
        jComboBoxPriority.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxPriorityActionPerformed(evt);
            }
        });

        jLabelMaximumStopTime.setText("maxst");

        // Integer model starting at 600 with minimum 0, read with an (int) cast; the starting
        // value is replaced by the aggregation's maximum stop time whenever one is shown.
        jSpinnerMaxStopTime.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(600), Integer.valueOf(0), null, Integer.valueOf(1)));
        jSpinnerMaxStopTime.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerMaxStopTimeStateChanged(evt);
            }
        });

        // No model is set, so the default JSpinner number model applies: Integer values starting
        // at 0, step 1, with no minimum or maximum, which is what the (int) cast in
        // aggiornaMarginePercentuale relies on.
        jSpinnerMinPctMargin.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerMinPctMarginStateChanged(evt);
            }
        });

        jLabelName.setText("nm");

        // The name is copied into the aggregation only when the field loses focus, not on each
        // keystroke.
        jTextFieldName.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldNameFocusLost(evt);
            }
        });

        // One row and two columns with a 5 pixel gap: the optional-stop text area on the left and
        // the relaxation-station table on the right.
        jPanelStationLists.setLayout(new java.awt.GridLayout(1, 2, 5, 0));

        jTextAreaOptionalStopStations.setColumns(20);
        jTextAreaOptionalStopStations.setRows(5);
        jTextAreaOptionalStopStations.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaOptionalStopStationsKeyReleased(evt);
            }
        });
        jScrollPane3.setViewportView(jTextAreaOptionalStopStations);

        jPanelStationLists.add(jScrollPane3);

        // Empty placeholder with no rows or columns; initialize swaps in flexibleTracksTableModel.
        jTableRelaxationStations.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane5.setViewportView(jTableRelaxationStations);

        jPanelStationLists.add(jScrollPane5);

        // Same one-row, two-column grid as jPanelStationLists, so each heading sits above its own
        // list.
        jPanelStationsLabels.setLayout(new java.awt.GridLayout(1, 2, 5, 0));

        jLabelOptionalStopStationsQuestionMark.setText("?");

        jLabelOptionalStopStations.setText("opt stp");

        // Places the heading and its question-mark icon side by side with an 18 pixel gap and no
        // vertical padding; jPanel2 below does the same for the relaxation stations.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabelOptionalStopStations)
                .addGap(18, 18, 18)
                .addComponent(jLabelOptionalStopStationsQuestionMark)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelOptionalStopStations)
                    .addComponent(jLabelOptionalStopStationsQuestionMark))
                .addGap(0, 0, 0))
        );

        jPanelStationsLabels.add(jPanel1);

        jLabelPeriodicTimetableRelaxationStations.setText("rlx stat");

        jLabelPeriodicTimetableRelaxationStationsQuestionMark.setText("?");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabelPeriodicTimetableRelaxationStations)
                .addGap(18, 18, 18)
                .addComponent(jLabelPeriodicTimetableRelaxationStationsQuestionMark)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPeriodicTimetableRelaxationStationsQuestionMark)
                    .addComponent(jLabelPeriodicTimetableRelaxationStations))
                .addGap(0, 0, 0))
        );

        jPanelStationsLabels.add(jPanel2);

        buttonGroupMargins.add(jRadioButtonMinPctMargin);
        // The minimum-percentage button starts selected, which matches jSpinnerMinPctMargin being
        // enabled before any aggregation is loaded.
        jRadioButtonMinPctMargin.setSelected(true);
        jRadioButtonMinPctMargin.setText("min pct marg");
        jRadioButtonMinPctMargin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMinPctMarginActionPerformed(evt);
            }
        });

        buttonGroupMargins.add(jRadioButtonRMFromTimetable);
        jRadioButtonRMFromTimetable.setText("rm from TT");
        jRadioButtonRMFromTimetable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonRMFromTimetableActionPerformed(evt);
            }
        });

        // From top to bottom the detail panel stacks the name, the row with the train-groups
        // heading and the priority combo, the train-groups text, the station headings, the station
        // lists, the margin choice, the delta heading, the departure grid, the arrival grid, and
        // last the maximum running and stop times side by side.
        javax.swing.GroupLayout jPanelAggregationDetailLayout = new javax.swing.GroupLayout(jPanelAggregationDetail);
        jPanelAggregationDetail.setLayout(jPanelAggregationDetailLayout);
        jPanelAggregationDetailLayout.setHorizontalGroup(
            jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2)
            .addGroup(jPanelAggregationDetailLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelDepartureDelta, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelArrivalDelta, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            .addGroup(jPanelAggregationDetailLayout.createSequentialGroup()
                .addComponent(jLabelName)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTextFieldName))
            .addComponent(jPanelStationLists, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanelStationsLabels, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanelAggregationDetailLayout.createSequentialGroup()
                .addGroup(jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelDeltaTimes)
                    .addGroup(jPanelAggregationDetailLayout.createSequentialGroup()
                        .addComponent(jLabelTrainGroups)
                        .addGap(185, 185, 185)
                        .addComponent(jLabelPriority)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxPriority, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelAggregationDetailLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabelMaximumRunningTime)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSpinnerMaxRunningTime, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabelMaximumStopTime)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSpinnerMaxStopTime, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelAggregationDetailLayout.createSequentialGroup()
                        .addComponent(jRadioButtonMinPctMargin)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSpinnerMinPctMargin, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jRadioButtonRMFromTimetable)))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanelAggregationDetailLayout.setVerticalGroup(
            jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAggregationDetailLayout.createSequentialGroup()
                .addGroup(jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelName)
                    .addComponent(jTextFieldName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxPriority, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTrainGroups)
                    .addComponent(jLabelPriority, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(7, 7, 7)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 43, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelStationsLabels, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelStationLists, javax.swing.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                .addGap(10, 10, 10)
                .addGroup(jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jSpinnerMinPctMargin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRadioButtonMinPctMargin)
                    .addComponent(jRadioButtonRMFromTimetable))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelDeltaTimes)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelDepartureDelta, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanelArrivalDelta, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelMaximumStopTime)
                        .addComponent(jSpinnerMaxStopTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelAggregationDetailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelMaximumRunningTime)
                        .addComponent(jSpinnerMaxRunningTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        jLabelQuestionMark.setText("?");

        // The outer layout keeps the aggregation column on the left, with the list 150 pixels
        // wide, and lets the detail panel take all remaining width and height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelAggregations)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelQuestionMark))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonAddAggregation)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonRemoveAggregation))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanelAggregationDetail, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabelAggregations)
                            .addComponent(jLabelQuestionMark))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonAddAggregation)
                            .addComponent(jButtonRemoveAggregation)))
                    .addComponent(jPanelAggregationDetail, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Appends a new aggregation built from the parent frame's defaults. The new entry is not
     * selected: updateAggregationDetail sees the same selection as before and changes nothing, so
     * the detail panel keeps showing what it showed and the user must click the new entry to edit
     * it.
     */
    private void jButtonAddAggregationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddAggregationActionPerformed
        TrainGroupsAggregation tga = new TrainGroupsAggregation(
                // valori di default presi dalla finestra genitore
                parentFrame.isMinimumPercentageMargin(),
                parentFrame.getDefaultMinimumPercentageMargin(),
                !parentFrame.isDefaultDepartureDeltaPercentage(),
                parentFrame.getDefaultDepartureDeltaBeforeSeconds(),
                parentFrame.getDefaultDepartureDeltaAfterSeconds(),
                parentFrame.getDefaultDepartureDeltaBeforePercentage(),
                parentFrame.getDefaultDepartureDeltaAfterPercentage(),
                !parentFrame.isDefaultArrivalDeltaPercentage(),
                parentFrame.getDefaultArrivalDeltaBeforeSeconds(),
                parentFrame.getDefaultArrivalDeltaAfterSeconds(),
                parentFrame.getDefaultArrivalDeltaBeforePercentage(),
                parentFrame.getDefaultArrivalDeltaAfterPercentage(),
                parentFrame.getDefaultMaximumRunningTimePercentage(),
                parentFrame.getDefaultMaximumStopTime());
        // Inserting at index getSize appends, so the list keeps creation order, which is also the
        // order getAggregations returns.
        aggregationsModel.add(aggregationsModel.getSize(), tga);
        updateAggregationDetail();
    }//GEN-LAST:event_jButtonAddAggregationActionPerformed

    private void jButtonRemoveAggregationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRemoveAggregationActionPerformed
        // Nothing is removed when the list is empty or no entry is selected.
        if (!aggregationsModel.isEmpty() && jListAggregations.getSelectedIndex() >= 0) {
            aggregationsModel.remove(jListAggregations.getSelectedIndex());
        }
        // Runs whether or not anything was removed; after a removal the removed object can no
        // longer be the one at the selected index, so the identity check in
        // updateAggregationDetail sees a change and the panel either shows the newly selected
        // aggregation or is hidden.
        updateAggregationDetail();
    }//GEN-LAST:event_jButtonRemoveAggregationActionPerformed

    /**
     * Like the other widget handlers here, this writes only when an aggregation is bound;
     * JRadioButton.setSelected raises no action event, so loading an aggregation in
     * updateAggregationDetail never reaches this handler.
     */
    private void jRadioButtonDepartureSecondsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonDepartureSecondsActionPerformed
        if (selectedAggregation != null) {
            selectedAggregation.setDepartureDeltaInSeconds(true);
        }
    }//GEN-LAST:event_jRadioButtonDepartureSecondsActionPerformed

    private void jRadioButtonDeparturePercentageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonDeparturePercentageActionPerformed
        if (selectedAggregation != null) {
            selectedAggregation.setDepartureDeltaInSeconds(false);
        }
    }//GEN-LAST:event_jRadioButtonDeparturePercentageActionPerformed

    /**
     * Change events also fire when updateAggregationDetail loads a different value; because
     * selectedAggregation already points at the loaded aggregation, the handler just writes that
     * same value back into it.
     */
    private void jSpinnerDepartureBeforeSecondsStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerDepartureBeforeSecondsStateChanged
        if (selectedAggregation != null) {
            selectedAggregation.setDepartureDeltaBeforeSeconds((int) jSpinnerDepartureBeforeSeconds.getValue());
        }
    }//GEN-LAST:event_jSpinnerDepartureBeforeSecondsStateChanged

    private void jSpinnerDepartureAfterSecondsStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerDepartureAfterSecondsStateChanged
        if (selectedAggregation != null) {
            selectedAggregation.setDepartureDeltaAfterSeconds((int) jSpinnerDepartureAfterSeconds.getValue());
        }
    }//GEN-LAST:event_jSpinnerDepartureAfterSecondsStateChanged

    private void jSpinnerDepartureBeforePercentageStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerDepartureBeforePercentageStateChanged
        if (selectedAggregation != null) {
            // The (float) cast matches this spinner's Float model.
            selectedAggregation.setDepartureDeltaBeforePercentage((float) jSpinnerDepartureBeforePercentage.getValue());
        }
    }//GEN-LAST:event_jSpinnerDepartureBeforePercentageStateChanged

    private void jSpinnerDepartureAfterPercentageStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerDepartureAfterPercentageStateChanged
        if (selectedAggregation != null) {
            selectedAggregation.setDepartureDeltaAfterPercentage((float) jSpinnerDepartureAfterPercentage.getValue());
        }
    }//GEN-LAST:event_jSpinnerDepartureAfterPercentageStateChanged

    private void jRadioButtonArrivalSecondsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonArrivalSecondsActionPerformed
        if (selectedAggregation != null) {
            // true records that the arrival delta is given in seconds; the percentage button's
            // handler records false.
            selectedAggregation.setArrivalDeltaInSeconds(true);
        }
    }//GEN-LAST:event_jRadioButtonArrivalSecondsActionPerformed

    private void jSpinnerArrivalBeforeSecondsStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerArrivalBeforeSecondsStateChanged
        if (selectedAggregation != null) {
            selectedAggregation.setArrivalDeltaBeforeSeconds((int) jSpinnerArrivalBeforeSeconds.getValue());
        }
    }//GEN-LAST:event_jSpinnerArrivalBeforeSecondsStateChanged

    private void jSpinnerArrivalAfterSecondsStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerArrivalAfterSecondsStateChanged
        if (selectedAggregation != null) {
            selectedAggregation.setArrivalDeltaAfterSeconds((int) jSpinnerArrivalAfterSeconds.getValue());
        }
    }//GEN-LAST:event_jSpinnerArrivalAfterSecondsStateChanged

    private void jRadioButtonArrivalPercentageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonArrivalPercentageActionPerformed
        if (selectedAggregation != null) {
            selectedAggregation.setArrivalDeltaInSeconds(false);
        }
    }//GEN-LAST:event_jRadioButtonArrivalPercentageActionPerformed

    private void jSpinnerArrivalBeforePercentageStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerArrivalBeforePercentageStateChanged
        if (selectedAggregation != null) {
            selectedAggregation.setArrivalDeltaBeforePercentage((float) jSpinnerArrivalBeforePercentage.getValue());
        }
    }//GEN-LAST:event_jSpinnerArrivalBeforePercentageStateChanged

    private void jSpinnerArrivalAfterPercentageStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerArrivalAfterPercentageStateChanged
        if (selectedAggregation != null) {
            selectedAggregation.setArrivalDeltaAfterPercentage((float) jSpinnerArrivalAfterPercentage.getValue());
        }
    }//GEN-LAST:event_jSpinnerArrivalAfterPercentageStateChanged

    /**
     * The maximum running time spinner holds a Float, read here with a (float) cast.
     */
    private void jSpinnerMaxRunningTimeStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerMaxRunningTimeStateChanged
        if (selectedAggregation != null) {
            selectedAggregation.setMaximumRunningTimePercentage((float) jSpinnerMaxRunningTime.getValue());
        }
    }//GEN-LAST:event_jSpinnerMaxRunningTimeStateChanged

    /**
     * setText, as used by updateTrainGroupsList and updateAggregationDetail, raises no key event,
     * so those methods set the aggregation or load from it themselves.
     */
    private void jTextAreaTrainGroupsKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaTrainGroupsKeyReleased
        if (selectedAggregation != null) {
            selectedAggregation.setTrainGroupsString(jTextAreaTrainGroups.getText());
        }
    }//GEN-LAST:event_jTextAreaTrainGroupsKeyReleased

    /**
     * Every label in the combo was put into mapPriorityTranslations by initialize, so each choice
     * resolves to its priority.
     */
    private void jComboBoxPriorityActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxPriorityActionPerformed
        if (selectedAggregation != null) {
            selectedAggregation.setPriority(mapPriorityTranslations.get((String) jComboBoxPriority.getSelectedItem()));
        }
    }//GEN-LAST:event_jComboBoxPriorityActionPerformed

    private void jSpinnerMaxStopTimeStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerMaxStopTimeStateChanged
        if (selectedAggregation != null) {
            // The (int) cast matches the Integer model of the stop time spinner.
            selectedAggregation.setMaximumStopTime((int) jSpinnerMaxStopTime.getValue());
        }
    }//GEN-LAST:event_jSpinnerMaxStopTimeStateChanged

    /**
     * The text is stored as typed, in the current tipoCodice; aggiornaTipoCodice later rewrites it
     * when the code type changes.
     */
    private void jTextAreaOptionalStopStationsKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaOptionalStopStationsKeyReleased
        if (selectedAggregation != null) {
            selectedAggregation.setStationsString(jTextAreaOptionalStopStations.getText());
        }
    }//GEN-LAST:event_jTextAreaOptionalStopStationsKeyReleased

    private void jTextFieldNameFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldNameFocusLost
        if (selectedAggregation != null) {
            // The aggregation receives the field's text when focus leaves the field.
            selectedAggregation.setName(jTextFieldName.getText());
        }
    }//GEN-LAST:event_jTextFieldNameFocusLost

    /**
     * All three margin controls funnel into aggiornaMarginePercentuale, which rewrites the mode
     * flag and the value together.
     */
    private void jRadioButtonMinPctMarginActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMinPctMarginActionPerformed
        aggiornaMarginePercentuale();
    }//GEN-LAST:event_jRadioButtonMinPctMarginActionPerformed

    private void jRadioButtonRMFromTimetableActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonRMFromTimetableActionPerformed
        aggiornaMarginePercentuale();
    }//GEN-LAST:event_jRadioButtonRMFromTimetableActionPerformed

    private void jSpinnerMinPctMarginStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerMinPctMarginStateChanged
        aggiornaMarginePercentuale();
    }//GEN-LAST:event_jSpinnerMinPctMarginStateChanged

    /**
     * While a mouse press or drag is still moving the selection, events arrive with
     * getValueIsAdjusting true; only the final event reloads the detail.
     */
    private void jListAggregationsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_jListAggregationsValueChanged
        // si aggiorna solo a selezione conclusa
        if (!evt.getValueIsAdjusting()) {
            updateAggregationDetail();
        }
    }//GEN-LAST:event_jListAggregationsValueChanged

    /**
     * Enables the percentage spinner only in percentage mode, and each call stores both the mode
     * and the spinner value, so the aggregation keeps its last percentage even while the margin
     * comes from the timetable. Example: choosing the timetable button disables the spinner,
     * stores false as the mode and stores the spinner's current integer unchanged.
     */
    private void aggiornaMarginePercentuale() {
        jSpinnerMinPctMargin.setEnabled(jRadioButtonMinPctMargin.isSelected());
        selectedAggregation.setMinimumMarginGivenAsPercentage(jRadioButtonMinPctMargin.isSelected());
        selectedAggregation.setMinimumMarginPercentage((int) jSpinnerMinPctMargin.getValue());
    }

    // update del pannello con i dettagli dell'aggregazione in funzione di quella che è stata selezionata e di cui deve essere
    // visualizzato il contenuto
    private void updateAggregationDetail() {
        // Resolves the selected list index to its aggregation, or to null when the index is -1
        // because nothing is selected.
        TrainGroupsAggregation tga = jListAggregations.getSelectedIndex() >= 0
                ? (TrainGroupsAggregation) aggregationsModel.getElementAt(jListAggregations.getSelectedIndex())
                : null;
        // The check compares identities, so reselecting the aggregation already shown, or calling
        // this after an add that left the selection alone, reloads nothing and does not overwrite
        // widgets being edited.
        if (tga != selectedAggregation) { // non entra qui se non è cambiata l'aggregazione selezionata
            if (jListAggregations.getSelectedIndex() >= 0) { // c'è un'aggregazione selezionata
                jPanelAggregationDetail.setVisible(true);
                // Must be assigned before any widget is loaded: the spinner and combo setters
                // below can raise change or action events whose handlers write into
                // selectedAggregation, and assigned later they would copy the new aggregation's
                // values into the previously selected one.
                selectedAggregation = tga;
                jTextFieldName.setText(selectedAggregation.getName());
                jTextAreaTrainGroups.setText(selectedAggregation.getTrainGroupsString());
                // The combo shows translated labels, so the priority is translated with the same
                // bundle key that initialize used to fill both the combo and the map.
                jComboBoxPriority.setSelectedItem(testi.getString(AutoTTTrainGroupPriority.getTranslationKey(selectedAggregation.getPriority())));
                jTextAreaOptionalStopStations.setText(selectedAggregation.getStationsString());
                // The relaxation table switches to the selected aggregation's flexible tracks.
                flexibleTracksTableModel.setFlexibleTracks(selectedAggregation.getFlexibleTracks());
                // The margin button is chosen before the spinner value is set, because the
                // spinner's change event runs aggiornaMarginePercentuale, which reads the button;
                // this order makes it read this aggregation's mode rather than the one left over
                // from the previous selection.
                if (selectedAggregation.isMinimumMarginGivenAsPercentage()) {
                    jRadioButtonMinPctMargin.setSelected(true);
                    jSpinnerMinPctMargin.setEnabled(true);
                } else {
                    jRadioButtonRMFromTimetable.setSelected(true);
                    jSpinnerMinPctMargin.setEnabled(false);
                }
                // If the value differs from the spinner's current one, aggiornaMarginePercentuale
                // runs and writes back the mode just chosen together with this same value.
                jSpinnerMinPctMargin.setValue(selectedAggregation.getMinimumMarginPercentage());
                // setSelected on a grouped radio button clears the other button in its group and
                // raises no action event, so the aggregation's flags are not rewritten while
                // loading.
                if (selectedAggregation.isDepartureDeltaInSeconds()) {
                    jRadioButtonDepartureSeconds.setSelected(true);
                } else {
                    jRadioButtonDeparturePercentage.setSelected(true);
                }
                if (selectedAggregation.isArrivalDeltaInSeconds()) {
                    jRadioButtonArrivalSeconds.setSelected(true);
                } else {
                    jRadioButtonArrivalPercentage.setSelected(true);
                }
                // si aggiornano tutti gli spinner, sia in secondi sia in percentuale; quale valore conta
                // lo dice il radio button selezionato
                jSpinnerDepartureBeforeSeconds.setValue(selectedAggregation.getDepartureDeltaBeforeSeconds());
                // Loading both units means that switching the radio button afterwards shows the
                // value already stored for that unit rather than one left from another
                // aggregation.
                jSpinnerDepartureBeforePercentage.setValue(selectedAggregation.getDepartureDeltaBeforePercentage());
                jSpinnerDepartureAfterSeconds.setValue(selectedAggregation.getDepartureDeltaAfterSeconds());
                jSpinnerDepartureAfterPercentage.setValue(selectedAggregation.getDepartureDeltaAfterPercentage());
                jSpinnerArrivalBeforeSeconds.setValue(selectedAggregation.getArrivalDeltaBeforeSeconds());
                jSpinnerArrivalBeforePercentage.setValue(selectedAggregation.getArrivalDeltaBeforePercentage());
                jSpinnerArrivalAfterSeconds.setValue(selectedAggregation.getArrivalDeltaAfterSeconds());
                jSpinnerArrivalAfterPercentage.setValue(selectedAggregation.getArrivalDeltaAfterPercentage());
                jSpinnerMaxRunningTime.setValue(selectedAggregation.getMaximumRunningTimePercentage());
                jSpinnerMaxStopTime.setValue(selectedAggregation.getMaximumStopTime());
            } else {
                // No selection: the binding is dropped so the handlers stop writing, and the
                // detail panel is hidden with its widget contents left as they were.
                selectedAggregation = null;
                jPanelAggregationDetail.setVisible(false);
            }
        }
    }

    /**
     * aggiorna il tipo codice corrente, ossia quello in cui sono forniti i nomi
     * delle stazioni nei pannelli delle aggregazioni (vedi
     * TrainGroupsAggregation)
     */
    void aggiornaTipoCodice(IDatiTipoCodice nuovoTipoCodice) {
        // Before initialize there is no timetable interface to resolve names with, so nothing is
        // converted and tipoCodice keeps its old value.
        if (io == null) {
            return;
        }
        // For the selected aggregation the visible text area is the source; it is converted before
        // the loop so every conversion uses the old tipoCodice.
        String optionalStopStationsStr = convertiStazioni(jTextAreaOptionalStopStations.getText(), nuovoTipoCodice);
        // The other aggregations keep their stations as stored text, so each is converted the same way.
        for (int i = 0; i < aggregationsModel.getSize(); i++) {
            TrainGroupsAggregation tga = (TrainGroupsAggregation) aggregationsModel.getElementAt(i);
            // The selected aggregation is skipped because its stations are written from the
            // converted text area right after the loop.
            if (tga != selectedAggregation) {
                tga.setStationsString(convertiStazioni(tga.getStationsString(), nuovoTipoCodice));
            }
        }
        if (selectedAggregation != null) {
            selectedAggregation.setStationsString(optionalStopStationsStr);
        }
        // setText raises no key event, which is why the aggregation was given the same string
        // explicitly just before.
        jTextAreaOptionalStopStations.setText(optionalStopStationsStr);
        // The relaxation table receives the new code type as well.
        flexibleTracksTableModel.setTipoCodice(nuovoTipoCodice);
        // Must come last: convertiStazioni parses the stored names with the old tipoCodice, and
        // switching earlier would make every conversion read the names in the new code.
        tipoCodice = nuovoTipoCodice;
    }

    /**
     * Parses the text into location ids using the current tipoCodice, then writes each location's
     * description in nuovoTipoCodice, joined with a comma and a space. Example: a text naming two
     * known stations gives their two new descriptions as "first, second", in the order the ids
     * come back; if no ids come back the result is an empty string.
     */
    private String convertiStazioni(String stazioni, IDatiTipoCodice nuovoTipoCodice) {
        return String.join(", ",
                io.getInfrastruttura().getIDLocalitaDaGlobMultiplo(stazioni, tipoCodice)
                .stream().map(id -> io.getInfrastruttura().mapLocalita().get(id).getDescrizione(nuovoTipoCodice))
                .collect(Collectors.toList()));
    }
 
    /**
     * Replaces the whole list with the given aggregations, keeping their order and storing the
     * objects themselves, and records the code type their station texts are written in; unlike
     * aggiornaTipoCodice it converts no text, and the detail panel follows only from the list's
     * own selection events.
     */
    void setTipoCodiceEAggregations(IDatiTipoCodice tipoCodice, List<TrainGroupsAggregation> aggregations) {
        this.tipoCodice = tipoCodice;
        // Clearing the model also drops any list selection along with the elements.
        aggregationsModel.clear();
        for (TrainGroupsAggregation tga : aggregations) {
            aggregationsModel.add(aggregationsModel.size(), tga);
        }
    }

    /**
     * aggiorna la lista dei gruppi treno dell'aggregazione selezionata.
     *
     * @param trainGroupsList
     */
    void updateTrainGroupsList(String trainGroupsList) {
        // With no aggregation bound the call does nothing: neither the object nor the text area
        // changes.
        if (selectedAggregation != null) {
            selectedAggregation.setTrainGroupsString(trainGroupsList);
            // Both sides are set explicitly, because setText raises no key event that would carry
            // the value into the aggregation.
            jTextAreaTrainGroups.setText(trainGroupsList);
        }
    }

    /**
     * aggiorna le stazioni di fermata facoltativa dell'aggregazione selezionata.
     *
     * @param stations
     */
    void updateOptionalStopStations(String stations) {
        if (selectedAggregation != null) {
            // Same pattern as updateTrainGroupsList, applied to the optional-stop stations.
            selectedAggregation.setStationsString(stations);
            jTextAreaOptionalStopStations.setText(stations);
        }
    }

    void aggiornaListaStazioni() {
        // Delegates to the relaxation-station table model; the aggregation list and the text areas
        // are not touched here.
        flexibleTracksTableModel.aggiornaListaStazioni();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupArrivalDelta;
    private javax.swing.ButtonGroup buttonGroupDepartureDelta;
    private javax.swing.ButtonGroup buttonGroupMargins;
    private javax.swing.JButton jButtonAddAggregation;
    private javax.swing.JButton jButtonRemoveAggregation;
    /**
     * Items are the translated priority labels, which are also the keys of
     * mapPriorityTranslations.
     */
    private javax.swing.JComboBox<String> jComboBoxPriority;
    private javax.swing.JLabel jLabelAggregations;
    private javax.swing.JLabel jLabelArrivalAfter;
    private javax.swing.JLabel jLabelArrivalBefore;
    private javax.swing.JLabel jLabelArrivalDelta;
    private javax.swing.JLabel jLabelDeltaTimes;
    private javax.swing.JLabel jLabelDepartureAfter;
    private javax.swing.JLabel jLabelDepartureBefore;
    private javax.swing.JLabel jLabelDepartureDelta;
    private javax.swing.JLabel jLabelMaximumRunningTime;
    private javax.swing.JLabel jLabelMaximumStopTime;
    private javax.swing.JLabel jLabelName;
    private javax.swing.JLabel jLabelOptionalStopStations;
    private javax.swing.JLabel jLabelOptionalStopStationsQuestionMark;
    private javax.swing.JLabel jLabelPeriodicTimetableRelaxationStations;
    private javax.swing.JLabel jLabelPeriodicTimetableRelaxationStationsQuestionMark;
    private javax.swing.JLabel jLabelPriority;
    private javax.swing.JLabel jLabelQuestionMark;
    private javax.swing.JLabel jLabelTrainGroups;
    /**
     * Typed for TrainGroupsAggregation while its model, aggregationsModel, is raw; the default
     * renderer draws each entry from its toString.
     */
    private javax.swing.JList<TrainGroupsAggregation> jListAggregations;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    /**
     * Hidden whenever selectedAggregation is null and shown while an aggregation is bound to its
     * widgets.
     */
    private javax.swing.JPanel jPanelAggregationDetail;
    private javax.swing.JPanel jPanelArrivalDelta;
    private javax.swing.JPanel jPanelDepartureDelta;
    private javax.swing.JPanel jPanelStationLists;
    private javax.swing.JPanel jPanelStationsLabels;
    private javax.swing.JRadioButton jRadioButtonArrivalPercentage;
    private javax.swing.JRadioButton jRadioButtonArrivalSeconds;
    private javax.swing.JRadioButton jRadioButtonDeparturePercentage;
    private javax.swing.JRadioButton jRadioButtonDepartureSeconds;
    private javax.swing.JRadioButton jRadioButtonMinPctMargin;
    private javax.swing.JRadioButton jRadioButtonRMFromTimetable;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JSpinner jSpinnerArrivalAfterPercentage;
    private javax.swing.JSpinner jSpinnerArrivalAfterSeconds;
    private javax.swing.JSpinner jSpinnerArrivalBeforePercentage;
    private javax.swing.JSpinner jSpinnerArrivalBeforeSeconds;
    private javax.swing.JSpinner jSpinnerDepartureAfterPercentage;
    private javax.swing.JSpinner jSpinnerDepartureAfterSeconds;
    private javax.swing.JSpinner jSpinnerDepartureBeforePercentage;
    private javax.swing.JSpinner jSpinnerDepartureBeforeSeconds;
    private javax.swing.JSpinner jSpinnerMaxRunningTime;
    private javax.swing.JSpinner jSpinnerMaxStopTime;
    /**
     * Enabled only while the minimum-percentage margin mode is selected, yet its value is stored
     * in either mode.
     */
    private javax.swing.JSpinner jSpinnerMinPctMargin;
    /**
     * Shows the bound aggregation's flexible tracks through flexibleTracksTableModel, sortable
     * through the row sorter set in initialize.
     */
    private javax.swing.JTable jTableRelaxationStations;
    private javax.swing.JTextArea jTextAreaOptionalStopStations;
    private javax.swing.JTextArea jTextAreaTrainGroups;
    private javax.swing.JTextField jTextFieldName;
    // End of variables declaration//GEN-END:variables
}
