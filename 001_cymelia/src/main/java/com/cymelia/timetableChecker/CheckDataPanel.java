/*
 * Builds the Swing form that gathers the filters for a timetable check: an optional date, an
 * optional hour window on that date, a simulation area, a rolling-stock collection or collection
 * group, and free-text lists of excluded trains, stations and edges. The full constructor creates
 * the widgets, sets their localized texts, loads the simulation areas through a DBConnector and
 * restores the last used values from the map that TrenoBase.getValoriSalvati returns for
 * "CheckDataPanel". It then fills the collection combo. Callers read the settings back through the
 * getters, and getConsideredCollections turns the combo choice into a set of collection ids.
 * onClose writes the current state into the same map under the same keys the constructor reads.
 * The checkbox handlers keep the rule that an interval filter implies a date filter.
 */
package com.cymelia.timetableChecker;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

@SuppressWarnings("serial")
public class CheckDataPanel extends JPanel {

    /* Riferimenti a zone condivise tra piu' finestre */
    private InterfacciaOrario io;
    /**
     * Gives access to the scenario data (start and end dates, scenario id), the main connection
     * and the saved-values maps.
     */
    private TrenoBase tb;
    /**
     * Localized texts, read by key for every label and for the fixed combo entries, which the
     * selection handler also compares against.
     */
    private ResourceBundle testi;
    /**
     * Created in the constructor from the main connection and the scenario id, and used there to
     * read the simulation areas.
     */
    private DBConnector dbConn;

    private AreaSimulazioneComboBoxModel areaSimComboBoxModel;

    /**
     * Id of the single collection chosen in the combo, or null when the choice is a group, "all"
     * or "active". caricaCollezioni clears the group id whenever this id matches a listed
     * collection.
     */
    private Integer idCollectionSelezionata = null;
    /**
     * Id of the chosen collection group, or null. getConsideredCollections uses it only when the
     * active flag is false and no single collection id is set.
     */
    private Integer idCollectionGroupSelezionata = null;
    /**
     * True when the "active collections" entry is chosen. It defaults to true, so a panel with no
     * saved state selects that entry and getConsideredCollections returns only the ids of active
     * collections.
     */
    private boolean isCollectionAttiveSelezionato = true;

    private CheckData parent;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private DatePicker datePickerData;
    private JCheckBox jCheckBoxApplyDate;
    private JCheckBox jCheckBoxApplyInterval;
    /**
     * Holds two fixed entries ("all" and "active") first, followed by the sorted single
     * collections and groups that have a description.
     */
    private JComboBox<CollectionWrapper> jComboBoxCollection;
    private JComboBox jComboBoxSimArea;
    private JLabel jLabelBegining;
    private JLabel jLabelCollections;
    private JLabel jLabelExclEdges;
    private JLabel jLabelExclStations;
    private JLabel jLabelExclTrains;
    private JLabel jLabelSimArea;
    private JLabel jLabelTimeSpan;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JTextArea jTextAreaEdgeList;
    private JTextArea jTextAreaStationList;
    private JTextArea jTextAreaTrainsList;
    private JTextField jTextFieldBeginHour;
    private JTextField jTextFieldTimeSpan;

    // End of variables declaration//GEN-END:variables

    @Deprecated
    public CheckDataPanel() {
        // Builds only the widgets. io, tb, testi, dbConn and areaSimComboBoxModel all stay null.
        initComponents();
    }

    /** Creates new form CheckDataPanel */
    public CheckDataPanel(InterfacciaOrario io, TrenoBase tb, ResourceBundle testi, CheckData parent) {

        // The references are stored before initComponents, although the generated code does not
        // read them; the steps after it do.
        this.io = io;
        this.tb = tb;
        this.testi = testi;
        this.parent = parent;

        initComponents();

        // The picker shows and parses dates as day/month/four-digit year, for example 05/03/2024.
        datePickerData.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerData.setShowNoneButton(false);
        try {
            // The picker starts on the scenario's first day. This happens before the veto policy
            // is installed below.
            datePickerData.setDate(tb.datiScenario.dataInizio);
        } catch (PropertyVetoException e) {
        }
        // The veto policy is built from the scenario start and end dates and governs which days
        // the picker accepts.
        VetoPolicy vp = new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine);
        datePickerData.setVetoPolicy(vp);

        // These texts replace the placeholder texts that initComponents set.
        jCheckBoxApplyDate.setText(testi.getString("CheckDataPanel.date"));
        jCheckBoxApplyInterval.setText(testi.getString("CheckDataPanel.interval"));
        jLabelSimArea.setText(testi.getString("CheckDataPanel.simArea"));
        jLabelCollections.setText(testi.getString("CheckDataPanel.collezioni"));
        jLabelExclTrains.setText(testi.getString("CheckDataPanel.trainsList"));
        jLabelExclEdges.setText(testi.getString("CheckDataPanel.edgeList"));
        jLabelExclStations.setText(testi.getString("CheckDataPanel.stations"));
        jLabelBegining.setText(testi.getString("CheckDataPanel.begin"));
        jLabelTimeSpan.setText(testi.getString("CheckDataPanel.duration"));

        // This must exist before the area model is built, because leggiAreeSimulazione is read
        // from it on the next step.
        dbConn = new DBConnector(this.tb.trenoMain.connection, this.tb.datiScenario.idScenario);

        // The model holds the loaded areas plus a localized entry for "no simulation area".
        areaSimComboBoxModel = AreaSimulazioneComboBoxModel.creaNuovo(dbConn.leggiAreeSimulazione().values(), testi.getString("CheckDataPanel.noSimAreaString"));
        jComboBoxSimArea.setModel(areaSimComboBoxModel);

        // Ripristina ultima configurazione utilizzata.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("CheckDataPanel");

        // Config per finestria intera
        if (valoriSalvati.containsKey("applyDateFilter")) {
            // Each saved key is restored in its own try block. A value of the wrong type fails its
            // cast and is caught, so only that widget keeps its initComponents default and the
            // remaining keys are still restored.
            try {
                jCheckBoxApplyDate.setSelected((Boolean) valoriSalvati.get("applyDateFilter"));
            } catch (Exception e) {
            }
        }

        // Config per finestria intera
        if (valoriSalvati.containsKey("applyIntervalFilter")) {
            try {
                jCheckBoxApplyInterval.setSelected((Boolean) valoriSalvati.get("applyIntervalFilter"));
            } catch (Exception e) {
            }
        }

        // Config per finestria intera
        if (valoriSalvati.containsKey("beginHourFilter")) {
            try {
                // The hour fields hold raw text. They are only parsed later, by getBeginHour and
                // getTimespan.
                jTextFieldBeginHour.setText((String) valoriSalvati.get("beginHourFilter"));
            } catch (Exception e) {
            }
        }

        // Config per finestria intera
        if (valoriSalvati.containsKey("timeSpanFilter")) {
            try {
                jTextFieldTimeSpan.setText((String) valoriSalvati.get("timeSpanFilter"));
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("date")) {
            try {
                // A saved date replaces the scenario start date set above. It is applied after the
                // veto policy has been installed.
                datePickerData.setDate((Date) valoriSalvati.get("date"));
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("idAreaSimulazione")) {
            try {
                // The area is re-selected by its id through the model, not by its position in the
                // combo.
                areaSimComboBoxModel.setSelectedItemId((Integer) valoriSalvati.get("idAreaSimulazione"));
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("trainsListString")) {
            try {
                // Both "trainsListString" and this block's later key "excludedTrainListText" write
                // the same text area. When both are present, the later one wins. onClose saves
                // both from the same area, so they normally match.
                jTextAreaTrainsList.setText((String) valoriSalvati.get("trainsListString"));
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("collezioniAttiveSelezionato")) {
            try {
                // This must be restored before caricaCollezioni, which uses it to choose between
                // the "active" entry and a specific one.
                isCollectionAttiveSelezionato = (Boolean) valoriSalvati.get("collezioniAttiveSelezionato");
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("excludedTrainListText")) {
            try {
                setExcludedTrains((String) valoriSalvati.get("excludedTrainListText"));
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("excludedStationListText")) {
            try {
                setExcludedStations((String) valoriSalvati.get("excludedStationListText"));
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("excludedEdgesListText")) {
            try {
                setExcludedEdges((String) valoriSalvati.get("excludedEdgesListText"));
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("idCollezione")) {
            try {
                // Saved ids may refer to collections that no longer exist. caricaCollezioni checks
                // them against the current maps before using them.
                idCollectionSelezionata = (Integer) valoriSalvati.get("idCollezione");
            } catch (Exception e) {
            }
        }

        if (valoriSalvati.containsKey("idGruppoCollezione")) {
            try {
                idCollectionGroupSelezionata = (Integer) valoriSalvati.get("idGruppoCollezione");
            } catch (Exception e) {
            }
        }

        // This runs last among the collection steps, because it needs the restored flag and ids to
        // pick the combo selection.
        caricaCollezioni();
        // This syncs the enabled state of the picker and hour fields with the checkbox states
        // restored above.
        aggiornaDatePickerEIntervalEnabled();

    }

    /**
     * Replaces the excluded-trains text, just as setExcludedTrains does.
     */
    void defineTrainsList(String trainsListStr) {
        jTextAreaTrainsList.setText(trainsListStr);
    }

    /**
     * Stores the current widget values and the collection selection state into the saved-values
     * map, so the next panel built for the same TrenoBase can restore them in its constructor.
     */
    void onClose() {

        Map<String, Object> valoriSalvati = tb.getValoriSalvati("CheckDataPanel");

        // Config per finestria intera
        valoriSalvati.put("applyDateFilter", jCheckBoxApplyDate.isSelected());

        // Config per finestria intera
        valoriSalvati.put("applyIntervalFilter", jCheckBoxApplyInterval.isSelected());

        // Config per finestria intera
        valoriSalvati.put("beginHourFilter", jTextFieldBeginHour.getText());

        // Config per finestria intera
        valoriSalvati.put("timeSpanFilter", jTextFieldTimeSpan.getText());

        // The date is stored even when the date filter is off, so a later session gets the same
        // day back.
        valoriSalvati.put("date", datePickerData.getDate());
        valoriSalvati.put("idAreaSimulazione", areaSimComboBoxModel.getSelectedItemId());
        valoriSalvati.put("trainsListString", jTextAreaTrainsList.getText());
        valoriSalvati.put("collezioniAttiveSelezionato", isCollectionAttiveSelezionato);
        valoriSalvati.put("idCollezione", idCollectionSelezionata);
        valoriSalvati.put("idGruppoCollezione", idCollectionGroupSelezionata);

        // These three values come from the text areas through the public getters. The trains text
        // is therefore stored under two keys.
        valoriSalvati.put("excludedTrainListText", getExcludedTrains());
        valoriSalvati.put("excludedStationListText", getExcludedStations());
        valoriSalvati.put("excludedEdgesListText", getExcludedEdges());

    }

    /**
     * Turns the current combo choice into collection ids, checking the cases in this order: the
     * active flag, then no specific id, then a single collection, then a group. Example:
     * collections 1 (active), 2 and 3 (inactive), and group 9 listing {2,3}. "Active" gives {1},
     * "all" gives {1,2,3}, collection 2 gives {2}, and group 9 gives {2,3}. A group member id that
     * is missing from mapCollezioni is left out.
     */
    public Set<Integer> getConsideredCollections() {
        Set<Integer> collections;
        if (isCollectionAttiveSelezionato) {
            collections = io.getRotabili().mapCollezioni().values().stream().filter(dc -> dc.attivo).map(dc -> dc.idCollezione).collect(Collectors.toSet());
        } else if (idCollectionSelezionata == null && idCollectionGroupSelezionata == null) {
            collections = io.getRotabili().mapCollezioni().values().stream().map(dc -> dc.idCollezione).collect(Collectors.toSet());
        } else if (idCollectionSelezionata != null) {
            collections = io.getRotabili().mapCollezioni().values().stream().filter(dc -> dc.idCollezione == idCollectionSelezionata).map(dc -> dc.idCollezione).collect(Collectors.toSet());
        } else {
            // The group id is taken from the combo, and the combo only offers groups that are
            // present in mapGruppiCollezioni at load time.
            DatiGruppoCollezioni groupCollection = io.getRotabili().mapGruppiCollezioni().get(idCollectionGroupSelezionata);
            collections = io.getRotabili().mapCollezioni().values().stream().filter(dc -> groupCollection.getCollezioniIncluse().contains(dc.idCollezione)).map(dc -> dc.idCollezione)
                    .collect(Collectors.toSet());
        }

        return collections;
    }

    /**
     * Refills the collection combo and selects an entry from the current flag and ids. It first
     * drops ids that are no longer in the rolling-stock maps.
     */
    private void caricaCollezioni() {

        /*
         * Controllo di sicurezza su collezione e gruppoCollezioni selezionate, verifica che esistano
         * nella struttura.
         */
        if (!io.getRotabili().mapCollezioni().containsKey(idCollectionSelezionata) && idCollectionSelezionata != null) {
            // A saved id that is missing from the current map is treated as if no specific
            // collection had been chosen.
            idCollectionSelezionata = null;
        }

        if (!io.getRotabili().mapGruppiCollezioni().containsKey(idCollectionGroupSelezionata) && idCollectionGroupSelezionata != null) {
            // The same check is applied to groups, so a stale group id falls back to the "all"
            // entry below.
            idCollectionGroupSelezionata = null;
        }

        // The combo is disabled while it is rebuilt. The item handler only acts when the combo is
        // enabled, so removeAllItems, addItem and setSelectedItem here do not reset the selection
        // fields.
        jComboBoxCollection.setEnabled(false);
        jComboBoxCollection.removeAllItems();

        // The fixed entries are kept in locals so that they can be selected directly below.
        CollectionWrapper allCollections = new CollectionWrapper(testi.getString("CheckDataPanel.tutteCollezioni"));
        CollectionWrapper activeCollections = new CollectionWrapper(testi.getString("CheckDataPanel.collezioniAttive"));

        // Voci fisse
        jComboBoxCollection.addItem(allCollections);
        jComboBoxCollection.addItem(activeCollections);

        // Caricamento delle collezioni singole
        LinkedList<CollectionWrapper> collections = new LinkedList<>();
        // Stays null when no listed collection or group matches the restored ids.
        CollectionWrapper selezionato = null;

        // Caricamento delle collezioni
        for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {

            String s = dc.descrizione;
            // Collections without a description are not listed, so they can never be chosen or
            // restored as a selection.
            if (s != null) {

                CollectionWrapper dcw = new CollectionWrapper(dc);
                collections.add(dcw);

                if (idCollectionSelezionata != null && dc.idCollezione == idCollectionSelezionata) {
                    selezionato = dcw;
                    // A matching collection wins over a group. Because the group id is cleared
                    // here, the group loop below cannot override it.
                    idCollectionGroupSelezionata = null; // Evita caso
                                                         // in cui
                                                         // siano
                                                         // avvalorati
                                                         // entrambi.
                }
            }

        }

        // Caricamento dei group
        for (DatiGruppoCollezioni dgc : io.getRotabili().mapGruppiCollezioni().values()) {

            String s = dgc.getDescrizione();
            if (s != null) {

                CollectionWrapper dgcw = new CollectionWrapper(dgc);
                collections.add(dgcw);

                // This only matches when no collection matched above, since a collection match has
                // already cleared the group id.
                if (idCollectionGroupSelezionata != null && dgc.getIdGruppoCollezioni() == idCollectionGroupSelezionata) {
                    selezionato = dgcw;
                }
            }

        }

        // Only the single collections and groups are sorted. The two fixed entries were added
        // earlier, so they stay at the top.
        Collections.sort(collections);

        for (CollectionWrapper s : collections) {
            jComboBoxCollection.addItem(s);
        }

        if (!isCollectionAttiveSelezionato) {
            // When nothing matched, selezionato is null and is not in the list, so the "all" entry
            // is selected.
            if (collections.contains(selezionato)) {
                jComboBoxCollection.setSelectedItem(selezionato);
            } else {
                jComboBoxCollection.setSelectedItem(allCollections);
            }
        } else {
            jComboBoxCollection.setSelectedItem(activeCollections);
        }

        // The combo is re-enabled only after the selection is set, so that later user changes
        // reach the item handler.
        jComboBoxCollection.setEnabled(true);

    }

    // This method is called from within the constructor to initialize the
    // form.
    // WARNING: Do NOT modify this code. The content of this method is always
    // regenerated by the Form Editor.
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form. The texts set here are placeholders that the full constructor replaces
        // with localized ones.
        jLabelSimArea = new JLabel();
        jComboBoxSimArea = new JComboBox<>();
        jLabelExclTrains = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextAreaTrainsList = new JTextArea();
        datePickerData = new DatePicker();
        jCheckBoxApplyDate = new JCheckBox();
        jComboBoxCollection = new JComboBox<CollectionWrapper>();
        jLabelCollections = new JLabel();
        jLabelExclStations = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTextAreaStationList = new JTextArea();
        jScrollPane3 = new JScrollPane();
        jTextAreaEdgeList = new JTextArea();
        jLabelExclEdges = new JLabel();
        jTextFieldBeginHour = new JTextField();
        jLabelBegining = new JLabel();
        jTextFieldTimeSpan = new JTextField();
        jLabelTimeSpan = new JLabel();
        jCheckBoxApplyInterval = new JCheckBox();

        jLabelSimArea.setText("s area");

        jLabelExclTrains.setText("excl trains");

        jTextAreaTrainsList.setColumns(20);
        jTextAreaTrainsList.setRows(5);
        jScrollPane1.setViewportView(jTextAreaTrainsList);

        // The date filter starts on and the interval filter starts off, unless saved values
        // restore other states.
        jCheckBoxApplyDate.setSelected(true);
        jCheckBoxApplyDate.setText("dt");
        jCheckBoxApplyDate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxApplyDateActionPerformed(evt);
            }
        });

        // The item listener fires on every item event, including those caused by programmatic
        // changes. The handler guards against the latter with the combo's enabled state.
        jComboBoxCollection.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxCollectionItemStateChanged(evt);
            }
        });

        jLabelCollections.setText("coll");

        jLabelExclStations.setText("excl stations");

        jTextAreaStationList.setColumns(20);
        jTextAreaStationList.setRows(5);
        jScrollPane2.setViewportView(jTextAreaStationList);

        jTextAreaEdgeList.setColumns(20);
        jTextAreaEdgeList.setRows(5);
        jScrollPane3.setViewportView(jTextAreaEdgeList);

        jLabelExclEdges.setText("excl edges");

        jLabelBegining.setText("Begin [Hour]");

        jLabelTimeSpan.setText("Time span [Hour]");

        jCheckBoxApplyInterval.setText("interval");
        jCheckBoxApplyInterval.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxApplyIntervalActionPerformed(evt);
            }
        });

        // Horizontal layout: labels and checkboxes sit in a right-aligned left column, and fields
        // in a stretchable right column. The hour fields have a fixed width of 40 and share a row
        // with their labels.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(31, 31, 31)
                                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                                        .addComponent(jLabelCollections)
                                                        .addComponent(jLabelSimArea)
                                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                                .addComponent(jCheckBoxApplyInterval)
                                                                .addComponent(jCheckBoxApplyDate))))
                                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jLabelExclTrains, Alignment.TRAILING)
                                                        .addComponent(jLabelExclStations, Alignment.TRAILING)
                                                        .addComponent(jLabelExclEdges, Alignment.TRAILING))))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                                        .addComponent(jComboBoxSimArea, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jComboBoxCollection, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane1, Alignment.TRAILING)
                                        .addComponent(jScrollPane2)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(datePickerData, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jTextFieldBeginHour, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(jLabelBegining)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(jTextFieldTimeSpan, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(jLabelTimeSpan)))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap()));
        // Vertical layout, from top to bottom: date row, hour row, simulation area, collection,
        // then the three excluded lists.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                        .addComponent(datePickerData, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jCheckBoxApplyDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jTextFieldBeginHour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelBegining)
                                        .addComponent(jCheckBoxApplyInterval)
                                        .addComponent(jTextFieldTimeSpan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelTimeSpan))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelSimArea)
                                        .addComponent(jComboBoxSimArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jComboBoxCollection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelCollections))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jScrollPane1)
                                        .addComponent(jLabelExclTrains))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jScrollPane2)
                                        .addComponent(jLabelExclStations))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jScrollPane3)
                                        .addComponent(jLabelExclEdges))
                                .addContainerGap()));
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Unticking the date also unticks the interval. This keeps the rule that the interval filter
     * never stays on without the date filter.
     */
    private void jCheckBoxApplyDateActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxApplyDateActionPerformed
        if (!jCheckBoxApplyDate.isSelected()) {
            jCheckBoxApplyInterval.setSelected(false);
        }
        aggiornaDatePickerEIntervalEnabled();
    }// GEN-LAST:event_jCheckBoxApplyDateActionPerformed

    /**
     * Rebuilds the selection fields from whatever entry is currently selected. It ignores which
     * event fired, because it reads the combo rather than evt.
     */
    private void jComboBoxCollectionItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_jComboBoxCollectionItemStateChanged
        // This is false during caricaCollezioni, which sets the fields itself.
        if (jComboBoxCollection.isEnabled()) {

            // All three selection fields are reset first, so only the branch that matches below
            // sets a value.
            idCollectionSelezionata = null;
            idCollectionGroupSelezionata = null;
            CollectionWrapper selezione = (CollectionWrapper) jComboBoxCollection.getSelectedItem();

            isCollectionAttiveSelezionato = false;
            // Entries are matched through CollectionWrapper.equals against the localized fixed
            // labels, and then against the data objects.
            if (selezione.equals(testi.getString("CheckDataPanel.collezioniAttive"))) {
                isCollectionAttiveSelezionato = true;
            } else if (selezione.equals(testi.getString("CheckDataPanel.tutteCollezioni"))) {
                // Non c'e' nulla auto-considera tutte.
            } else {
                // Ricerca tra le collezioni singole se ce n'e'
                // una
                // riconducibile alla selezione in corso.
                for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
                    // Only described collections are searched, mirroring the entries that
                    // caricaCollezioni adds.
                    if (dc.descrizione != null) {
                        if (selezione.equals(dc)) {
                            idCollectionSelezionata = dc.idCollezione;
                            break;
                        }
                    }
                }

                // Cerca tra le collezioni di gruppo
                for (DatiGruppoCollezioni dgc : io.getRotabili().mapGruppiCollezioni().values()) {
                    // A matching group sets its id and returns at once. The collection id found by
                    // the loop above stays set if one was found.
                    if (dgc.getDescrizione() != null) {
                        if (selezione.equals(dgc)) {
                            idCollectionGroupSelezionata = dgc.getIdGruppoCollezioni();
                            return;
                        }
                    }
                }

            }
        }
    }// GEN-LAST:event_jComboBoxCollectionItemStateChanged

    /**
     * Ticking the interval forces the date filter on. Unticking it leaves the date filter as it
     * was.
     */
    private void jCheckBoxApplyIntervalActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxApplyIntervalActionPerformed
        // Se richiesto l'intervallo richiedi in automatico anche
        // filtro su data.
        if (jCheckBoxApplyInterval.isSelected()) {
            jCheckBoxApplyDate.setSelected(true);
        }
        aggiornaDatePickerEIntervalEnabled();
    }// GEN-LAST:event_jCheckBoxApplyIntervalActionPerformed

    /**
     * Returns the raw text. Splitting it into entries is left to callers.
     */
    public String getExcludedTrains() {
        return jTextAreaTrainsList.getText();
    }

    public String getExcludedStations() {
        return jTextAreaStationList.getText();
    }

    public String getExcludedEdges() {
        return jTextAreaEdgeList.getText();
    }

    /**
     * Returns the area object from the model for the current combo entry.
     */
    public AreaSimulazione getAreaSimulazione() {
        return areaSimComboBoxModel.getSelectedObject();
    }

    public void setExcludedStations(String localitaEscluseText) {
        jTextAreaStationList.setText(localitaEscluseText);
    }

    public void setExcludedTrains(String treniEsclusiText) {
        jTextAreaTrainsList.setText(treniEsclusiText);
    }

    public void setExcludedEdges(String edgeEsclusiText) {
        jTextAreaEdgeList.setText(edgeEsclusiText);
    }

    public Date getDate() {
        return datePickerData.getDate();
    }

    /**
     * Parses the begin field as whole hours and returns seconds. For example, "7" gives 7*60*60 =
     * 25200. Surrounding spaces are trimmed, but empty or non-integer text makes Integer.parseInt
     * throw NumberFormatException.
     */
    public int getBeginHour() {
        return (Integer.parseInt(jTextFieldBeginHour.getText().trim())) * 60 * 60;
    }

    /**
     * Same conversion for the duration. For example, "3" gives 10800 seconds. The same parse rules
     * apply as in getBeginHour.
     */
    public int getTimespan() {
        return (Integer.parseInt(jTextFieldTimeSpan.getText().trim())) * 60 * 60;
    }

    /**
     * The hour window applies only to the chosen date. The checkbox handlers ensure that, after
     * any user click, a true value here comes with a true isDateFilterEnabled.
     */
    public boolean isIntervalFilterEnabled() {
        return jCheckBoxApplyInterval.isSelected();
    }

    public boolean isDateFilterEnabled() {
        return jCheckBoxApplyDate.isSelected();
    }

    /**
     * The date picker follows the date checkbox, and both hour fields follow the interval
     * checkbox. This is called after every checkbox change and once at the end of construction.
     */
    private void aggiornaDatePickerEIntervalEnabled() {
        datePickerData.setEnabled(jCheckBoxApplyDate.isSelected());
        jTextFieldBeginHour.setEnabled(jCheckBoxApplyInterval.isSelected());
        jTextFieldTimeSpan.setEnabled(jCheckBoxApplyInterval.isSelected());
    }
}
