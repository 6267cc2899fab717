/*
 * Swing panel that collects the inputs for a secondary-delay calculation over a span of scenario
 * days and starts it on a ThreadCalcoloRitardi worker. After construction, initialize must be
 * called with the scenario, timetable interface, texts, owner frame and parameters panel. It
 * restores the date range, weekday check boxes and filter selections from the TrenoBase
 * saved-values map kept for this class, then localizes the labels. Pressing calculate checks the
 * dates and weekdays, reads the numeric parameters from ParametriRitardiSecondariPanel, turns both
 * dates into offsets from the scenario start, keeps only offsets on checked weekdays, resolves any
 * typed train numbers, builds the calculation objects and starts the worker while a loading dialog
 * is shown. salvaParametri writes the current choices back to the same map, under the keys the
 * restore step reads.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.comboBoxModels.CollezioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.CorridoioComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.LocalitaComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.NomeUnivocoTipiCodiceComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.RitardiSecondariEngine;
import com.cymelia.ritardisecondari.ThreadCalcoloRitardi;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Every non-widget field stays null until initialize runs, so the calculate handler, the type-name
 * handler and salvaParametri all depend on that call having been made.
 */
public class AnalisiRitardiSecondariBulkCalculationPanel extends javax.swing.JPanel {

    /**
     * Scenario context: supplies the scenario start and end dates used for the picker limits and
     * the day offsets, and the saved-values map kept under this class's simple name.
     */
    private TrenoBase trenoBase;
    /**
     * Timetable interface: source of the code types, collections, train categories, locations,
     * corridors and the train lookup, and passed on to every calculation object.
     */
    private InterfacciaOrario io;
    /**
     * Localized texts for labels, combo placeholders and warning dialogs; a key missing from the
     * bundle makes getString throw MissingResourceException.
     */
    private ResourceBundle testi;
    /**
     * Replaced with a new loading dialog on each calculate press and handed to the worker together
     * with the other inputs.
     */
    private DialogCaricamento dialogCaricamento;
    /**
     * Owner frame for the loading dialog.
     */
    private TrenoFrame parent;
    /**
     * Separate panel from which the threshold, track occupation, maximum separation, minimum
     * reversal time and per-day flag are read each time calculate is pressed.
     */
    private ParametriRitardiSecondariPanel panelParametri;
    private IDatiTipoCodice tipoCodice=null;
    private String ultimoTipoCodiceVisualizzato=null;
    /**
     * Code-type model; its current selection is pushed to the category and location models as
     * their code type.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * Filter models for collection, category, location and corridor. Each is built with a
     * placeholder entry taken from the bundle, and its selected id is passed to the worker as a
     * filter.
     */
    private CollezioneComboBoxModel collezioneModel;
    private NomeUnivocoTipiCodiceComboBoxModel<IDatiCategoriaTreno> categoriaModel;
    private LocalitaComboBoxModel localitaModel;
    private CorridoioComboBoxModel corridoioModel;

    /**
     * Only builds the widgets; no model, saved value or localized text is attached until
     * initialize.
     */
    public AnalisiRitardiSecondariBulkCalculationPanel() {
        initComponents();
    }

    /**
     * Stores the collaborators, then restores both dates, the weekday boxes and the filter
     * selections, and finally replaces the placeholder texts. The date pickers are set up right
     * after trenoBase is assigned because their range limits and fallback read the scenario dates
     * from it.
     */
    public void initialize(TrenoBase trenoBase, InterfacciaOrario io, ResourceBundle testi, TrenoFrame parent, ParametriRitardiSecondariPanel panelParametri) {
        this.trenoBase = trenoBase;
        this.io = io;
        this.testi = testi;
        this.parent = parent;
        this.panelParametri = panelParametri;
        // getOrDefault falls back to the scenario start or end only when the key is absent; a
        // present value is cast to Date, so the DataInizio and DataFine entries written by
        // salvaParametri must stay Dates.
        definisciDatePicker(datePickerDataInizioSelezionata, (Date)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("DataInizio", trenoBase.datiScenario.dataInizio));
        definisciDatePicker(datePickerDataFineSelezionata, (Date)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("DataFine", trenoBase.datiScenario.dataFine));
        inizializzaElementi();
        // Runs last so the bundle texts overwrite the English placeholder texts set while the
        // widgets were built.
        caricaTesti();

    }

    /**
     * Replaces every label, check box and button text with its RitardiSecondari bundle entry.
     */
    private void caricaTesti(){
        dataInizioJT.setText(testi.getString("RitardiSecondari.dataInizio"));
        dataFineJT.setText(testi.getString("RitardiSecondari.dataFine"));
        datesSelectionJL.setText(testi.getString("RitardiSecondari.selezioneDate"));
        daysSelectionJL.setText(testi.getString("RitardiSecondari.selezioneGiorni"));
        jComboBoxMonday.setText(testi.getString("RitardiSecondari.lunedi"));
        jComboBoxTuesday.setText(testi.getString("RitardiSecondari.martedi"));
        jComboBoxWednesday.setText(testi.getString("RitardiSecondari.mercoledi"));
        jComboBoxThursday.setText(testi.getString("RitardiSecondari.giovedi"));
        jComboBoxFriday.setText(testi.getString("RitardiSecondari.venerdi"));
        jComboBoxSaturday.setText(testi.getString("RitardiSecondari.sabato"));
        jComboBoxSunday.setText(testi.getString("RitardiSecondari.domenica"));
        filtersJL.setText(testi.getString("RitardiSecondari.filtri"));
        filterByCorridorJL.setText(testi.getString("RitardiSecondari.filtraCorridoio"));
        filterByCategoryJL.setText(testi.getString("RitardiSecondari.filtraCategoria"));
        filterByCollectionJL.setText(testi.getString("RitardiSecondari.filtraCollezione"));
        filterByStationJL.setText(testi.getString("RitardiSecondari.filtraStazione"));
        codeNameJL.setText(testi.getString("RitardiSecondari.tipoCodice"));
        jLabelTrainNumbers.setText(testi.getString("RitardiSecondari.numeriTreno"));
        calcolaJB.setText(testi.getString("RitardiSecondari.calcola"));
    }

    /**
     * Sets up one date picker with a day/month/year format, no none button, a veto policy built
     * from the scenario start and end dates, and an initial date with a fallback.
     */
    private void definisciDatePicker(DatePicker dp, Date valore) {
        dp.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // Without the none button there is no button to clear the date, which
        // controllaValiditaDate and getGiornataSelezionata read directly.
        dp.setShowNoneButton(false);
        CustomVetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        dp.setVetoPolicy(vp);
        // If the picker refuses the requested date, for example one outside the veto range, the
        // scenario start is tried instead; if that also fails, the picker keeps the date it
        // already had.
        try {
            dp.setDate(valore);
        } catch (Exception e) {
            try {
                dp.setDate(trenoBase.datiScenario.dataInizio);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Accepts the input only when the start date is not after the end date and at least one
     * weekday box is checked. Equal dates pass and give a one-day range. A start one day after the
     * end fails. Start equal to end with only Sunday checked passes even when that day is not a
     * Sunday; getInsiemeGiornate then returns an empty set.
     */
    private boolean controllaValiditaDate(){
        if(datePickerDataInizioSelezionata.getDate().after(datePickerDataFineSelezionata.getDate())){
            return false;
        }
        else {
            return (jComboBoxMonday.isSelected() || jComboBoxTuesday.isSelected() || jComboBoxWednesday.isSelected()
                    || jComboBoxThursday.isSelected() || jComboBoxFriday.isSelected() || jComboBoxSaturday.isSelected() || jComboBoxSunday.isSelected());
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates the widgets; their English texts and default check states are replaced during
        // initialize.
        calcolaJB = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jComboBoxThursday = new javax.swing.JCheckBox();
        datesSelectionJL = new javax.swing.JLabel();
        jComboBoxWednesday = new javax.swing.JCheckBox();
        datePickerDataInizioSelezionata = new com.michaelbaranov.microba.calendar.DatePicker();
        jComboBoxMonday = new javax.swing.JCheckBox();
        dataInizioJT = new javax.swing.JLabel();
        jComboBoxSunday = new javax.swing.JCheckBox();
        jComboBoxTuesday = new javax.swing.JCheckBox();
        dataFineJT = new javax.swing.JLabel();
        jComboBoxFriday = new javax.swing.JCheckBox();
        jComboBoxSaturday = new javax.swing.JCheckBox();
        datePickerDataFineSelezionata = new com.michaelbaranov.microba.calendar.DatePicker();
        daysSelectionJL = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        filtersJL = new javax.swing.JLabel();
        codeNameJL = new javax.swing.JLabel();
        jComboBoxTypeName = new javax.swing.JComboBox<IDatiTipoCodice>();
        filterByCollectionJL = new javax.swing.JLabel();
        jComboBoxCollezione = new javax.swing.JComboBox();
        filterByCategoryJL = new javax.swing.JLabel();
        jComboBoxCategoria = new javax.swing.JComboBox();
        filterByStationJL = new javax.swing.JLabel();
        jComboBoxLocalita = new javax.swing.JComboBox();
        filterByCorridorJL = new javax.swing.JLabel();
        filterByCorridorJCB = new javax.swing.JComboBox();
        jLabelTrainNumbers = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaNumeriTreno = new javax.swing.JTextArea();

        calcolaJB.setText("Calculate");
        calcolaJB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                calcolaJBActionPerformed(evt);
            }
        });

        // One row of two equal columns with a 5 pixel gap: the dates and weekdays panel on the
        // left, the filters panel on the right, in the order they are added below.
        jPanel3.setLayout(new java.awt.GridLayout(1, 2, 5, 0));

        // All seven weekday boxes start checked here; inizializzaElementi then applies the saved
        // states, which also default to checked.
        jComboBoxThursday.setSelected(true);
        jComboBoxThursday.setText("thursday");

        // Style 1 is Font.BOLD and marks this label as a section heading; filtersJL uses the same
        // font.
        datesSelectionJL.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        datesSelectionJL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        datesSelectionJL.setText("dates selection");

        jComboBoxWednesday.setSelected(true);
        jComboBoxWednesday.setText("wednesday");

        jComboBoxMonday.setSelected(true);
        jComboBoxMonday.setText("monday");

        dataInizioJT.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        dataInizioJT.setText("Start date");

        jComboBoxSunday.setSelected(true);
        jComboBoxSunday.setText("sunday");

        jComboBoxTuesday.setSelected(true);
        jComboBoxTuesday.setText("tuesday");

        dataFineJT.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        dataFineJT.setText("End date");

        jComboBoxFriday.setSelected(true);
        jComboBoxFriday.setText("friday");

        jComboBoxSaturday.setSelected(true);
        jComboBoxSaturday.setText("saturday");

        daysSelectionJL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        daysSelectionJL.setText("days selection");

        // Left column: a heading, the start and end date rows with labels aligned against the
        // pickers, then the weekday heading and the seven boxes indented by 10 pixels.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(daysSelectionJL, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(datesSelectionJL, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 189, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(jComboBoxSunday, javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxFriday, javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxSaturday, javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxWednesday, javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxTuesday, javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxMonday, javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxThursday, javax.swing.GroupLayout.Alignment.LEADING))))
                        .addGap(0, 28, Short.MAX_VALUE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(dataInizioJT, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(dataFineJT, javax.swing.GroupLayout.PREFERRED_SIZE, 49, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(datePickerDataFineSelezionata, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(datePickerDataInizioSelezionata, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Top to bottom: dates heading, start row, end row, an 18 pixel gap, the weekday heading,
        // then Monday through Sunday.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(datesSelectionJL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(dataInizioJT, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(datePickerDataInizioSelezionata, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(datePickerDataFineSelezionata, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(dataFineJT, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(daysSelectionJL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxMonday)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxTuesday)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxWednesday)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxThursday)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxFriday)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxSaturday)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxSunday)
                .addContainerGap(61, Short.MAX_VALUE))
        );

        // Added first, so it takes the left cell of the grid.
        jPanel3.add(jPanel2);

        filtersJL.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        filtersJL.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        filtersJL.setText("filters");

        codeNameJL.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        codeNameJL.setText("code name");

        // Each filter combo gets a 140 pixel minimum width and an unbounded maximum height here;
        // the horizontal group also gives it 140 as its preferred width and lets it stretch.
        jComboBoxTypeName.setMaximumSize(new java.awt.Dimension(140, 32767));
        jComboBoxTypeName.setMinimumSize(new java.awt.Dimension(140, 20));
        // Changing the code type refreshes the code type used by the category and location combos.
        jComboBoxTypeName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        filterByCollectionJL.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        filterByCollectionJL.setText("collection");

        jComboBoxCollezione.setMaximumSize(new java.awt.Dimension(140, 32767));
        jComboBoxCollezione.setMinimumSize(new java.awt.Dimension(140, 20));

        filterByCategoryJL.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        filterByCategoryJL.setText("category");

        jComboBoxCategoria.setMaximumSize(new java.awt.Dimension(140, 32767));
        jComboBoxCategoria.setMinimumSize(new java.awt.Dimension(140, 20));

        filterByStationJL.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        filterByStationJL.setText("station");

        // Only this combo is set to use a heavyweight popup window instead of a lightweight one.
        jComboBoxLocalita.setLightWeightPopupEnabled(false);
        jComboBoxLocalita.setMaximumSize(new java.awt.Dimension(140, 32767));
        jComboBoxLocalita.setMinimumSize(new java.awt.Dimension(140, 20));

        filterByCorridorJL.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        filterByCorridorJL.setText("corridor");

        filterByCorridorJCB.setMaximumSize(new java.awt.Dimension(140, 32767));
        filterByCorridorJCB.setMinimumSize(new java.awt.Dimension(140, 20));

        jLabelTrainNumbers.setText("t numbers");

        // Free-text train numbers: blank leaves the train filter off, otherwise the text is
        // resolved into trains when calculate is pressed.
        jTextAreaNumeriTreno.setColumns(20);
        jTextAreaNumeriTreno.setRows(5);
        jScrollPane1.setViewportView(jTextAreaNumeriTreno);

        // Right column: a heading, five label and combo rows in two aligned columns 18 pixels
        // apart, then the train-number label and its scroll area spanning the full width.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(filtersJL)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(codeNameJL)
                                    .addComponent(filterByCollectionJL)
                                    .addComponent(filterByCategoryJL)
                                    .addComponent(filterByStationJL)
                                    .addComponent(filterByCorridorJL))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(filterByCorridorJCB, 0, 140, Short.MAX_VALUE)
                                    .addComponent(jComboBoxLocalita, 0, 140, Short.MAX_VALUE)
                                    .addComponent(jComboBoxCategoria, 0, 140, Short.MAX_VALUE)
                                    .addComponent(jComboBoxCollezione, 0, 140, Short.MAX_VALUE)
                                    .addComponent(jComboBoxTypeName, 0, 140, Short.MAX_VALUE)))
                            .addComponent(jLabelTrainNumbers))
                        .addGap(7, 7, 7)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(filtersJL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(codeNameJL, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(filterByCollectionJL)
                    .addComponent(jComboBoxCollezione, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(filterByCategoryJL)
                    .addComponent(jComboBoxCategoria, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(filterByStationJL)
                    .addComponent(jComboBoxLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(filterByCorridorJL)
                    .addComponent(filterByCorridorJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jLabelTrainNumbers)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Added second, so it takes the right cell of the grid.
        jPanel3.add(jPanel1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The calculate button stays centred because flexible container gaps of equal weight
        // surround it, while the grid panel stretches to the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(calcolaJB)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The grid panel takes all spare height; the button keeps its preferred height underneath.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(calcolaJB)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Checks the input, collects parameters and filters, builds the calculation objects, starts
     * the worker and then shows the loading dialog. It returns early with a warning when the dates
     * or weekdays are invalid, or when typed train numbers match no train.
     */
    private void calcolaJBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_calcolaJBActionPerformed
        if(!controllaValiditaDate()){
            TrenoOptionPane.showMessageDialog(this, testi.getString("RitardiSecondari.dateNonValide"), testi.getString("RitardiSecondari.erroreDatiInput"), javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The parameters panel is read at press time, so changes made there take effect without
        // any save step.
        int soglia = panelParametri.getSoglia();
        int occupazioneBinario = panelParametri.getOccupazioneBinario();
        int separazioneMassima = panelParametri.getSeparazioneMassima();
        int tempoInversioneMinimo = panelParametri.getTempoInversioneMinimo();
        boolean perGiornata=panelParametri.isPerGiornata();
        // Both dates become offsets from the scenario start through getGiornataSelezionata;
        // getInsiemeGiornate then walks every offset between them.
        Integer giornataInizioSelezionata=getGiornataSelezionata(datePickerDataInizioSelezionata);
        Integer giornataFineSelezionata=getGiornataSelezionata(datePickerDataFineSelezionata);

        // A fresh loading dialog is created for every run, owned by the parent frame.
        dialogCaricamento = new DialogCaricamento(parent, true);
        // Filter ids are read from the models even when the placeholder entry is selected; the
        // worker receives whatever id the model reports for it.
        int idCorridoio=corridoioModel.getSelectedItemId();
        int idCategoria=categoriaModel.getSelectedItemId();
        int idCollezione=collezioneModel.getSelectedItemId();
        int idStazione=localitaModel.getSelectedItemId();
        // A null value means no train-number filter; a non-null result limits the run to the
        // trains it holds.
        Collection<IDTreno> collTreni=null;
        // Only non-blank text is looked up, so whitespace-only input leaves the filter off instead
        // of giving an empty match.
        if(!(jTextAreaNumeriTreno.getText().trim().length()==0)) {
            collTreni=io.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaNumeriTreno.getText());
        }
        // Text that was entered but matched no train stops the run with a warning rather than
        // falling back to all trains.
        if (collTreni != null && collTreni.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("RitardiSecondari.trenoRicercatoNonEsiste"), testi.getString("RitardiSecondari.erroreDatiInput"), javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }
        Set<DayOfWeek> giorniSettimana=getGiorniSettimana();
        // Construction order matters: the network comes from the planned-trains object, the
        // run-trains object needs the planned-trains object, and the engine receives all three
        // together with the scenario and timetable.
        PianificatoTreni pt = new PianificatoTreni(io, trenoBase);
        Rete rete = pt.getRete();
        CircolatoTreni ct = new CircolatoTreni(io, trenoBase, pt);
        RitardiSecondariEngine rse = new RitardiSecondariEngine(trenoBase, io, pt, rete, ct);
        // The day set passed here already excludes offsets whose weekday box is unchecked.
        ThreadCalcoloRitardi tcr=new ThreadCalcoloRitardi(rse, null, trenoBase, io, tipoCodice, soglia, occupazioneBinario, separazioneMassima,
                getInsiemeGiornate(giornataInizioSelezionata,giornataFineSelezionata),
                tempoInversioneMinimo, perGiornata, dialogCaricamento, testi);
        // Filters are set before execute so they are in place when the worker starts; the weekday
        // choice is also passed as DayOfWeek values alongside the day offsets.
        tcr.impostaFiltri(idCorridoio, idCategoria, idCollezione, idStazione, collTreni, giorniSettimana);
        // All three result-display flags are turned off for runs started from this panel.
        tcr.impostaRisultatiDaVisualizzare(false, false, false);

        // execute runs before setVisible so the calculation has already started when the dialog
        // appears; with a modal dialog, setVisible(true) would not return until the dialog closes.
        tcr.execute();

        if (dialogCaricamento != null) {
            dialogCaricamento.setVisible(true);
        }
    }//GEN-LAST:event_calcolaJBActionPerformed

    /**
     * Builds the set of day offsets from giornataInizio to giornataFine inclusive whose weekday
     * box is checked. Each offset's weekday index comes from CalcoliDate.calcolaGiornoSettimanale
     * relative to the scenario start and is tested by giornoSettimanaleValido. Example: offsets 0
     * to 3 with weekday indices 4, 5, 6 and 0, and only Monday and Friday checked, give {0, 3}. If
     * the start offset is greater than the end, the loop never runs and the set is empty.
     */
    private Set<Integer> getInsiemeGiornate(Integer giornataInizio, Integer giornataFine){
        Set<Integer> giornate=new HashSet<>();
        // Both bounds are unboxed here, so a null offset would throw a NullPointerException.
        for(int gg=giornataInizio;gg<=giornataFine;gg++){
            int ggSett=CalcoliDate.calcolaGiornoSettimanale(trenoBase.datiScenario.dataInizio, gg);
            if(giornoSettimanaleValido(ggSett)){
                giornate.add(gg);
            }
        }
        return giornate;
    }

    /**
     * Maps a weekday index to its check box, from 0 for Monday to 6 for Sunday; any other index
     * counts as unchecked, so that day is left out.
     */
    private boolean giornoSettimanaleValido(int ggSett){
        switch(ggSett){
            case 0:
                return jComboBoxMonday.isSelected();
            case 1:
                return jComboBoxTuesday.isSelected();
            case 2:
                return jComboBoxWednesday.isSelected();
            case 3:
                return jComboBoxThursday.isSelected();
            case 4:
                return jComboBoxFriday.isSelected();
            case 5:
                return jComboBoxSaturday.isSelected();
            case 6:
                return jComboBoxSunday.isSelected();
            default:
                return false;
        }
    }

    /**
     * Returns the checked weekdays as DayOfWeek values for the worker's filters; because calculate
     * first passes controllaValiditaDate, the set is never empty when a run starts.
     */
    private Set<DayOfWeek> getGiorniSettimana(){
        Set<DayOfWeek> giorni=new HashSet<>();
        if(jComboBoxMonday.isSelected()){
            giorni.add(DayOfWeek.MONDAY);
        }
        if(jComboBoxTuesday.isSelected()){
            giorni.add(DayOfWeek.TUESDAY);
        }
        if(jComboBoxWednesday.isSelected()){
            giorni.add(DayOfWeek.WEDNESDAY);
        }
        if(jComboBoxThursday.isSelected()){
            giorni.add(DayOfWeek.THURSDAY);
        }
        if(jComboBoxFriday.isSelected()){
            giorni.add(DayOfWeek.FRIDAY);
        }
        if(jComboBoxSaturday.isSelected()){
            giorni.add(DayOfWeek.SATURDAY);
        }
        if(jComboBoxSunday.isSelected()){
            giorni.add(DayOfWeek.SUNDAY);
        }
        return giorni;
    }

    /**
     * Restores the weekday boxes and the five combo selections from the saved-values map, building
     * each combo model from the timetable data. The code-type model is built and selected first
     * because the category and location models take its current selection as their code type. A
     * saved id is applied only when its key is present; otherwise the model's default item is
     * selected.
     */
    private void inizializzaElementi(){
        // Missing keys default to checked; present values are cast to Boolean, matching the
        // booleans written by salvaParametri.
        jComboBoxMonday.setSelected((Boolean)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("Monday", true));
        jComboBoxTuesday.setSelected((Boolean)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("Tuesday", true));
        jComboBoxWednesday.setSelected((Boolean)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("Wednesday", true));
        jComboBoxThursday.setSelected((Boolean)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("Thursday", true));
        jComboBoxFriday.setSelected((Boolean)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("Friday", true));
        jComboBoxSaturday.setSelected((Boolean)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("Saturday", true));
        jComboBoxSunday.setSelected((Boolean)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).getOrDefault("Sunday", true));
        // Setting this model and its selection may fire the type-name handler before the category
        // and location models exist, which is why that handler checks both for null.
        tipoCodiceModel=new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        jComboBoxTypeName.setModel(tipoCodiceModel);
        if(trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).containsKey("idTipoCodice")){
            tipoCodiceModel.setSelectedItemId((Integer)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).get("idTipoCodice"));
        }else {
            tipoCodiceModel.setDefaultItem();
        }
        // The placeholder text for no filter comes from the AnalisiRitardiSecondari bundle keys,
        // unlike the RitardiSecondari keys used for labels.
        collezioneModel=CollezioneComboBoxModel.creaNuovo(io.getRotabili().mapCollezioni().values(),
                testi.getString("AnalisiRitardiSecondari.nessuno"));
        jComboBoxCollezione.setModel(collezioneModel);
        if(trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).containsKey("idCollezione")){
            collezioneModel.setSelectedItemById((Integer)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).get("idCollezione"));
        }else {
            collezioneModel.setDefaultItem();
        }
        categoriaModel=NomeUnivocoTipiCodiceComboBoxModel.creaNuovo(io.getDatiComuni().getCategorieTreni().getCategorieOrdinate(),
                testi.getString("AnalisiRitardiSecondari.nessuno"));
        // Receives the code type chosen just above, so its entries match that code type from the
        // start.
        categoriaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        jComboBoxCategoria.setModel(categoriaModel);
        if(trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).containsKey("idCategoria")){
            categoriaModel.setSelectedItemById((Integer)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).get("idCategoria"));
        }else {
            categoriaModel.setDefaultItem();
        }
        localitaModel=LocalitaComboBoxModel.creaNuovo(io.getInfrastruttura().mapLocalita().values(),
                testi.getString("AnalisiRitardiSecondari.nessuno"));
        localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        jComboBoxLocalita.setModel(localitaModel);
        if(trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).containsKey("idLocalita")){
            // This restore step differs from the others: the saved id is unboxed to int and passed
            // to setSelectedItem rather than to a setSelectedItemById method.
            localitaModel.setSelectedItem(((Integer)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).get("idLocalita")).intValue());
        }else {
            localitaModel.setDefaultItem();
        }
        corridoioModel=CorridoioComboBoxModel.creaNuovo(io.getInfrastruttura().mapCorridoi().values(),
                testi.getString("AnalisiRitardiSecondari.nessuno"));
        filterByCorridorJCB.setModel(corridoioModel);
        if(trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).containsKey("idCorridoio")){
            corridoioModel.setSelectedItemById((Integer)trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).get("idCorridoio"));
        }else {
            corridoioModel.setDefaultItem();
        }

    }

    /**
     * Converts a picker's date into an offset from the scenario start with
     * CalcoliDate.differenzaDate; the result is the day index that getInsiemeGiornate iterates
     * over.
     */
    private Integer getGiornataSelezionata(DatePicker datePicker){
        return CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePicker.getDate());
    }

    /**
     * Pushes the newly selected code type to the category and location models. The null check
     * skips the update while inizializzaElementi is still building them; once both exist,
     * inizializzaElementi sets their code type itself.
     */
    private void jComboBoxTypeNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTypeNameActionPerformed
        if((categoriaModel!=null) && (localitaModel!=null)){
            categoriaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
            localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        }

    }//GEN-LAST:event_jComboBoxTypeNameActionPerformed

    /**
     * Writes the current weekday states, both dates and the five selected ids into the
     * saved-values map, under the same keys that initialize and inizializzaElementi read back.
     * Dates are stored as Date and ids as Integer through autoboxing, matching the casts on the
     * read side. It reads the models, so initialize must have run first. The train-number text is
     * not saved.
     */
    void salvaParametri(){
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("Monday", jComboBoxMonday.isSelected());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("Tuesday", jComboBoxTuesday.isSelected());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("Wednesday", jComboBoxWednesday.isSelected());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("Thursday", jComboBoxThursday.isSelected());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("Friday", jComboBoxFriday.isSelected());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("Saturday", jComboBoxSaturday.isSelected());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("Sunday", jComboBoxSunday.isSelected());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("DataInizio", datePickerDataInizioSelezionata.getDate());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("DataFine", datePickerDataFineSelezionata.getDate());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("idTipoCodice", tipoCodiceModel.getSelectedItemId());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("idCollezione", collezioneModel.getSelectedItemId());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("idCategoria", categoriaModel.getSelectedItemId());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("idLocalita", localitaModel.getSelectedItemId());
        trenoBase.getValoriSalvati(AnalisiRitardiSecondariBulkCalculationPanel.class.getSimpleName()).put("idCorridoio", corridoioModel.getSelectedItemId());
    }

    /**
     * Replaces the train-number text; it is parsed only when calculate is pressed, so text set
     * here is not checked until then.
     */
    void setTrainsList(String trainsList){
        jTextAreaNumeriTreno.setText(trainsList);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton calcolaJB;
    private javax.swing.JLabel codeNameJL;
    private javax.swing.JLabel dataFineJT;
    private javax.swing.JLabel dataInizioJT;
    private com.michaelbaranov.microba.calendar.DatePicker datePickerDataFineSelezionata;
    private com.michaelbaranov.microba.calendar.DatePicker datePickerDataInizioSelezionata;
    private javax.swing.JLabel datesSelectionJL;
    private javax.swing.JLabel daysSelectionJL;
    private javax.swing.JLabel filterByCategoryJL;
    private javax.swing.JLabel filterByCollectionJL;
    private javax.swing.JComboBox filterByCorridorJCB;
    private javax.swing.JLabel filterByCorridorJL;
    private javax.swing.JLabel filterByStationJL;
    private javax.swing.JLabel filtersJL;
    private javax.swing.JComboBox jComboBoxCategoria;
    private javax.swing.JComboBox jComboBoxCollezione;
    private javax.swing.JCheckBox jComboBoxFriday;
    private javax.swing.JComboBox jComboBoxLocalita;
    private javax.swing.JCheckBox jComboBoxMonday;
    private javax.swing.JCheckBox jComboBoxSaturday;
    private javax.swing.JCheckBox jComboBoxSunday;
    private javax.swing.JCheckBox jComboBoxThursday;
    private javax.swing.JCheckBox jComboBoxTuesday;
    /**
     * Typed to IDatiTipoCodice, unlike the raw-typed filter combos, matching the
     * TipoCodiceComboBoxModel set on it.
     */
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JCheckBox jComboBoxWednesday;
    private javax.swing.JLabel jLabelTrainNumbers;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextAreaNumeriTreno;
    // End of variables declaration//GEN-END:variables


}
