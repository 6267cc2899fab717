/*
 * Swing panel that checks whether a train stopping at a listed station is longer than the default
 * track it would occupy there, for the trains of each day in the checker's data. runChecks walks
 * each train's route in the checked interval, finds the default tracks through
 * getPiazzamentoDefault, and takes the train length from its own or its family's composition. It
 * fills two tables: the upper one lists compositions with no known length, the lower one lists
 * each train and passage placed on a shorter track. The lower table drives the rest: its selection
 * is published as a train-selection event, copied to the clipboard, or turned into station or
 * train exclusions that start a new run. initialize must run after construction and before
 * anything else, because it creates both table models.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableRowSorter;

public class ShortTrackCheckerPanel extends CheckerPanel {

    /**
     * Upper-table model with the compositions whose length could not be found; it is created only
     * in initialize.
     */
    private ShortTrackResults1TableModel resultsTM1;
    /**
     * Lower-table model with one row per train and passage longer than a default track; every
     * button handler and the selection listener read their rows from it.
     */
    private ShortTrackResults2TableModel resultsTM2;

    /**
     * Builds only the generated components; the real table models and the localized labels arrive
     * later through initialize.
     */
    public ShortTrackCheckerPanel() {
        initComponents();
    }

    /**
     * Replaces the placeholder models with the result models, adds row sorters and localizes the
     * labels. Because both tables can be sorted, every handler converts view rows with
     * convertRowIndexToModel before reading a model.
     */
    @Override
    void initialize(InterfacciaOrario io, TrenoBase tb, ResourceBundle testi, CheckData ttChecker) {
        super.initialize(io, tb, testi, ttChecker);
        resultsTM1 = new ShortTrackResults1TableModel(io, ttChecker.getTipoCodice(), testi);
        jTableResults1.setModel(resultsTM1);
        TableRowSorter<ShortTrackResults1TableModel> trs1 = new TableRowSorter<>(resultsTM1);
        jTableResults1.setRowSorter(trs1);
        // With cell selection on, getSelectedRows still reports each row that holds a selected
        // cell, which is what the handlers read.
        jTableResults1.setCellSelectionEnabled(true);
        resultsTM2 = new ShortTrackResults2TableModel(io, ttChecker.getTipoCodice(), testi);
        jTableResults2.setModel(resultsTM2);
        TableRowSorter<ShortTrackResults2TableModel> trs2 = new TableRowSorter<>(resultsTM2);
        jTableResults2.setRowSorter(trs2);
        jTableResults2.setCellSelectionEnabled(true);
        jButtonRunChecks.setText(testi.getString("CheckDataPanel.runChecks"));

        jButtonCopyTrains.setText(testi.getString("TreeParserPanel.copiaTreniSuClipboard"));
        jButtonCopyStations.setText(testi.getString("TreeParserPanel.copiaStazioniSuClipboard"));
        jButtonEscludiStazioniSelezionate.setText(testi.getString("TreeParserPanel.escludiStazioniSelezionate"));
        jButtonEscludiTreniSelezionati.setText(testi.getString("TreeParserPanel.escludiTreniSelezionati"));
        ((TitledBorder) jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
        // Each change to the lower table's selection publishes the trains now selected, including
        // changes made while dragging; clearing the selection publishes an empty set.
        ListSelectionModel selectionModel = jTableResults2.getSelectionModel();
        selectionModel.addListSelectionListener(e -> tb.trenoMain.callEvent(SelezioneTrenoEvent.class, getSelectedTrains()));

    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated layout: two result tables share a vertical split pane inside a titled panel,
        // with the copy and exclude buttons below and the run button above.
        jPanelResults = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTableResults1 = new javax.swing.JTable();
        jScrollPane2 = new javax.swing.JScrollPane();
        // The lower table is created as an RXTable, although its field is declared as a plain
        // JTable.
        jTableResults2 = new RXTable();
        jButtonCopyStations = new javax.swing.JButton();
        jButtonCopyTrains = new javax.swing.JButton();
        jButtonEscludiStazioniSelezionate = new javax.swing.JButton();
        jButtonEscludiTreniSelezionati = new javax.swing.JButton();
        jButtonRunChecks = new javax.swing.JButton();

        jPanelResults.setBorder(javax.swing.BorderFactory.createTitledBorder("res"));

        // Gives the upper table 100 pixels; the lower table takes the rest.
        jSplitPane1.setDividerLocation(100);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        // Placeholder 4x4 model for the form designer only; initialize swaps it for
        // ShortTrackResults1TableModel.
        jTableResults1.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        jScrollPane3.setViewportView(jTableResults1);

        jSplitPane1.setTopComponent(jScrollPane3);

        // Placeholder model as well, replaced by ShortTrackResults2TableModel in initialize.
        jTableResults2.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        jScrollPane2.setViewportView(jTableResults2);

        // In a vertical split the right component sits at the bottom, so this places the lower
        // table.
        jSplitPane1.setRightComponent(jScrollPane2);

        jButtonCopyStations.setText("copy stations");
        jButtonCopyStations.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyStationsActionPerformed(evt);
            }
        });

        jButtonCopyTrains.setText("copy trains");
        jButtonCopyTrains.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyTrainsActionPerformed(evt);
            }
        });

        jButtonEscludiStazioniSelezionate.setText("exclude selected stations");
        jButtonEscludiStazioniSelezionate.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEscludiStazioniSelezionateActionPerformed(evt);
            }
        });

        jButtonEscludiTreniSelezionati.setText("exclude selected trains");
        jButtonEscludiTreniSelezionati.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEscludiTreniSelezionatiActionPerformed(evt);
            }
        });

        // Puts the split pane above one row of buttons: the copy buttons on the left, the exclude
        // buttons pushed to the right by a stretchable gap.
        javax.swing.GroupLayout jPanelResultsLayout = new javax.swing.GroupLayout(jPanelResults);
        jPanelResults.setLayout(jPanelResultsLayout);
        jPanelResultsLayout.setHorizontalGroup(
            jPanelResultsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelResultsLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelResultsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelResultsLayout.createSequentialGroup()
                        .addComponent(jButtonCopyStations)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCopyTrains)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonEscludiTreniSelezionati)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonEscludiStazioniSelezionate)
                        .addContainerGap())
                    .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)))
        );
        jPanelResultsLayout.setVerticalGroup(
            jPanelResultsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelResultsLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 186, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelResultsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelResultsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonEscludiStazioniSelezionate)
                        .addComponent(jButtonEscludiTreniSelezionati))
                    .addGroup(jPanelResultsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonCopyStations)
                        .addComponent(jButtonCopyTrains)))
                .addContainerGap())
        );

        jButtonRunChecks.setText("run checks");
        jButtonRunChecks.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRunChecksActionPerformed(evt);
            }
        });

        // The outer layout puts the run button above the results panel, which takes all extra
        // space.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelResults, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonRunChecks)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonRunChecks)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelResults, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the check on the panel's own checker data; the exclude handlers call this with a null
     * event to run it again.
     */
    private void jButtonRunChecksActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRunChecksActionPerformed
        runChecks(ttChecker);
    }//GEN-LAST:event_jButtonRunChecksActionPerformed

    /**
     * Copies station descriptions from model column 1 of the selected lower-table rows, or of
     * every row when nothing is selected. The TreeSet sorts them and drops duplicates, so a
     * station reported for ten trains is copied once.
     */
    private void jButtonCopyStationsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCopyStationsActionPerformed
        Set<String> descriptions = new TreeSet<>();
        int[] selectedRows = jTableResults2.getSelectedRows();
        // If no rows are selected, add everything
        if (selectedRows.length <= 0) {
            for (int i = 0; i < resultsTM2.getRowCount(); i++) {
                descriptions.add((String) resultsTM2.getValueAt(jTableResults2.convertRowIndexToModel(i), 1));
            }
        } else {
            for (int i = 0; i < selectedRows.length; i++) {
                descriptions.add((String) resultsTM2.getValueAt(jTableResults2.convertRowIndexToModel(selectedRows[i]), 1));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String stationDesc : descriptions) {
            // isFirst is reset on each pass, so each description is written once and followed by a
            // single line separator.
            boolean isFirst = true;
            if (!isFirst) {
                sb.append(System.lineSeparator());
            }
            sb.append(stationDesc);
            isFirst = false;
            sb.append(System.lineSeparator());
        }

        StringSelection stringSelection = new StringSelection(sb.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The StringSelection is also passed as the clipboard owner.
        clipboard.setContents(stringSelection, stringSelection);
    }//GEN-LAST:event_jButtonCopyStationsActionPerformed

    /**
     * Same as the station copy but reads model column 0, the train numbers, which sort as strings,
     * so "10" comes before "9".
     */
    private void jButtonCopyTrainsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCopyTrainsActionPerformed
        Set<String> numbers = new TreeSet<>();
        int[] selectedRows = jTableResults2.getSelectedRows();
        // If no rows are selected, add everything
        if (selectedRows.length <= 0) {
            for (int i = 0; i < resultsTM2.getRowCount(); i++) {
                numbers.add((String) resultsTM2.getValueAt(jTableResults2.convertRowIndexToModel(i), 0));
            }
        } else {
            for (int i = 0; i < selectedRows.length; i++) {
                numbers.add((String) resultsTM2.getValueAt(jTableResults2.convertRowIndexToModel(selectedRows[i]), 0));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String stationDesc : numbers) {
            boolean isFirst = true;
            if (!isFirst) {
                sb.append(System.lineSeparator());
            }
            sb.append(stationDesc);
            isFirst = false;
            sb.append(System.lineSeparator());
        }
        StringSelection stringSelection = new StringSelection(sb.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, stringSelection);
    }//GEN-LAST:event_jButtonCopyTrainsActionPerformed

    /**
     * Collects the station descriptions of the selected rows in selection order without duplicates
     * and hands them to the checker as exclusions. The checker is called even when nothing is
     * selected, but the checks run again only when at least one station was picked.
     */
    private void jButtonEscludiStazioniSelezionateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEscludiStazioniSelezionateActionPerformed
        Set<String> selectedStations = new LinkedHashSet<>();
        int[] selectedRows = jTableResults2.getSelectedRows();
        for (int selectedRow : selectedRows) {
            selectedStations.add((String) resultsTM2.getValueAt(jTableResults2.convertRowIndexToModel(selectedRow), 1));
        }
        ttChecker.excludeStations(selectedStations);
        if (!selectedStations.isEmpty()) {
            jButtonRunChecksActionPerformed(null);
        }
    }//GEN-LAST:event_jButtonEscludiStazioniSelezionateActionPerformed

    /**
     * Passes the selected trains to the checker as exclusions and runs the checks again only when
     * at least one train was selected.
     */
    private void jButtonEscludiTreniSelezionatiActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEscludiTreniSelezionatiActionPerformed
        Set<IDTreno> selectedTrains = getSelectedTrains();
        ttChecker.excludeTrains(selectedTrains);
        if (!selectedTrains.isEmpty()) {
            jButtonRunChecksActionPerformed(null);
        }

    }//GEN-LAST:event_jButtonEscludiTreniSelezionatiActionPerformed

    /**
     * Maps each selected view row to its model row and asks the lower model for the train there;
     * the LinkedHashSet keeps selection order and holds each equal IDTreno once.
     */
    private Set<IDTreno> getSelectedTrains() {
        Set<IDTreno> selectedTrains = new LinkedHashSet<>();
        int[] selectedRows = jTableResults2.getSelectedRows();
        for (int selectedRow : selectedRows) {
            selectedTrains.add(resultsTM2.getTrainAt(jTableResults2.convertRowIndexToModel(selectedRow)));
        }
        return selectedTrains;
    }

    /**
     * Returns the track ids a train uses by default at a passage, where passaggio is 1-based:
     * passage 3 reads route entry 2 and takes the incoming arc from entry 1. An explicit placement
     * track on the route wins as a one-element list; otherwise the station matrices choose tracks
     * from the incoming arc, the outgoing arc and the passage type. Returns null when the station
     * has no matrices, which runChecks treats as no default track.
     */
    private List<Integer> getPiazzamentoDefault(IDTreno idt, int passaggio) {
        List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idt);
        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        if (dpl.idBinarioPiazzamento != null) {
            return Collections.singletonList(dpl.idBinarioPiazzamento);
        }
        Integer idArco = null;
        if (dpl.datiPercorsoArco != null) {
            idArco = dpl.datiPercorsoArco.idArco;
        }
        Integer idArcoPrec = null;
        // The first passage has no predecessor, so the incoming arc stays null.
        if (passaggio > 1) {
            idArcoPrec = percorso.get(passaggio - 2).datiPercorsoArco.idArco;
        }
        MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
        if (ms != null) {
            return ms.leggiSceltaDefaultBinari(idArcoPrec, idArco, dpl.tipoPassaggio, false);
        }
        return null;
    }

    /**
     * A stop is compared only when it is not a transit, its station is in the checked list and in
     * the simulated area, its arc is not excluded, the station has tracks and a default track is
     * known. For example, a 250.0 m train whose default track is 220.0 m long gives one
     * lower-table row, while a track with no stored length never gives a row.
     */
    @Override
    void runChecks(CheckData data) {
        // Controllo dei valori
        if (!data.controlloValori()) {
            // Validation failed, so the tables keep their earlier results.
            return;
        }
        Set<Integer> collLocalita = data.getStations();
        Set<String> excludedEdges = data.getExcludedEdges();
        // Family compositions are worked out once, for all trains of all days flattened into one
        // set, before the main loop reads them.
        Map<IDTreno, IDatiComposizione> mapComposizioniFamiglie = getMapComposizioniFamiglie(data.getTreniGiornata().values().stream().flatMap(m -> m.stream()).collect(Collectors.toSet()));
        // This check comes before the tables are touched, so an empty station list leaves earlier
        // results in place.
        if (collLocalita.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("MissingTrackCheckerPanel.noStationFoundForList"), testi.getString("MissingTrackCheckerPanel.genericErrorKey"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        ((TitledBorder) jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
        // The LinkedHashSet uses the Lombok equality of ShortTrackResult1, so a composition
        // lacking a length is listed once however many stops use it.
        LinkedHashSet<ShortTrackResult1> results1 = new LinkedHashSet<>();
        ArrayList<ShortTrackResult2> results2 = new ArrayList<>();
        // Companion set for duplicate checks on results2. ShortTrackResult2 equality ignores the
        // day, so a train and passage found on several days is kept only for the first day
        // visited.
        Set<ShortTrackResult2> addedResults2 = new HashSet<>();
        // Cicla sui treni
        for (Map.Entry<Integer, Set<IDTreno>> e : data.getTreniGiornata().entrySet()) {
            // The day key goes into each lower-table result and is shown as its day prefix.
            int giorno = e.getKey();
            for (IDTreno idt : e.getValue()) {
                // Only the part of the route inside the checker's interval for this day is
                // examined.
                List<DatiPercorsoLocalita> percorso = ttChecker.getPercorsoInIntervallo(idt, giorno);
                for (DatiPercorsoLocalita dpl : percorso) {
                    // Si sofferma a controllare i passaggi di localita' dove viene fatta sosta ed e' segnato il binario a cui il treno e' assegnato
                    if (dpl.tipoPassaggio.isTransito() || !collLocalita.contains(dpl.idLocalita) || !data.isLocalitaInAreaSim(dpl.idLocalita)) {
                        continue;
                    }
                    // Verifica se l'arco corrente fa parte di un elemento da escludere se l'idarco non e' = null
                    if (dpl.datiPercorsoArco != null && !excludedEdges.isEmpty() && excludedEdges.contains(io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).getDescrizione(data.getTipoCodice()))) {
                        continue;
                    }
                    Map<Integer, DatiBinario> mid = io.getInfrastruttura().getBinariStazione(dpl.idLocalita);
                    if (mid == null || mid.isEmpty() == true) {
                        // Nessun binario
                        continue;
                    }
                    // The passage number indexes the train's full route, not the interval list,
                    // because getPiazzamentoDefault reads the complete route.
                    List<Integer> listaPiazzamentiDefault = getPiazzamentoDefault(idt, dpl.passaggio);
                    // Binario assegnato default alla localita' non trovato
                    if (listaPiazzamentiDefault == null) {
                        continue;
                    }
                    Double lunghezzaTreno = null;
                    IDatiComposizione datiComposizione = null;
                    // A single train takes the composition change active at this passage: the
                    // length of its model, replaced by the change's total length when that is set.
                    if (idt.isTrenoSingolo()) {
                        IDatiCambioComposizioneTreno dcc = io.getTreni().getComposizioneTreno(idt, dpl.passaggio);
                        datiComposizione = dcc.getComposizioneModel();
                        lunghezzaTreno = datiComposizione == null || datiComposizione.getLunghezza() == null ? null : datiComposizione.getLunghezza().doubleValue();
                        if (dcc.getLunghezzaTotale() != null) {
                            lunghezzaTreno = dcc.getLunghezzaTotale();
                        }
                    } else {
                        // A family train first uses the composition chosen by
                        // getMapComposizioniFamiglie; an absent or null entry leads to the family
                        // composition for this passage.
                        datiComposizione = mapComposizioniFamiglie.get(idt);
                        if (datiComposizione == null) {
                            // se non trovo la composizione all'interno della mappa mapComposizioniFamiglie, allora la cerco tra le famiglie, poichè vuol dire che i cambi composizione
                            // presenti sul treno sono uguali a quelli di famiglia
                            datiComposizione = io.getFamiglie().getComposizioneFamiglia(idt.getIDFamiglia(), dpl.passaggio).getComposizione();
                        }
                        lunghezzaTreno = datiComposizione.getLunghezza() == null ? null : datiComposizione.getLunghezza().doubleValue();
                    }

                    // Lunghezza non trovata
                    if (lunghezzaTreno == null) {
                        // Without a length no track can be compared, so the composition goes to
                        // the upper table.
                        results1.add(new ShortTrackResult1(datiComposizione));
                    } else {
                        // Each default track is compared on its own: a track of unknown length is
                        // skipped, and a train exactly as long as the track is not reported.
                        for (int idBin : listaPiazzamentiDefault) {
                            if (mid.get(idBin).lunghezza != null && mid.get(idBin).lunghezza < lunghezzaTreno) {
                                ShortTrackResult2 result = new ShortTrackResult2(idt, dpl.passaggio, giorno);
                                if (!addedResults2.contains(result)) {
                                    results2.add(result);
                                    addedResults2.add(result);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Both models are replaced only after the full scan, so the two tables always come from
        // the same run.
        resultsTM1.setResults(results1);
        resultsTM2.setResults(results2);
        ((TitledBorder) jPanelResults.getBorder()).setTitle(MessageFormat.format(testi.getString("TimetableChecker.conflictsFoundSummary"), results2.size()));
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("TimetableChecker.operationCompleted"), results2.size()),
                JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Picks, for each family train, the composition used for its length. The family composition
     * counts only when the family has exactly one composition change; otherwise it stays null. The
     * train's first composition change wins when its model is set and differs from that; otherwise
     * the family composition is stored, even if null. Single trains and trains without composition
     * changes get no entry.
     */
    private Map<IDTreno, IDatiComposizione> getMapComposizioniFamiglie(Set<IDTreno> treni) {
        Map<IDTreno, IDatiComposizione> mapComposizioni = new HashMap<>();
        for (IDTreno idT : treni) {
            if (idT.isTrenoSingolo()) {
                continue;
            }
            IDTreno idTreno = idT;
            //Recupero la composizione di famiglia corrente
            IDatiComposizione composizioneFamiglia = null;
            // With several family composition changes the right one depends on the passage, so
            // that choice is left to runChecks.
            if (idT.getIDFamiglia() != null && io.getFamiglie().getComposizioneFamiglia(idT.getIDFamiglia()).size() == 1) {
                composizioneFamiglia = io.getFamiglie().getComposizioneFamiglia(idT.getIDFamiglia()).get(0).getComposizione();
            }
            //Recupero la prima composizione di treno
            List<IDatiCambioComposizioneTreno> ldcc = io.getTreni().getComposizioneTreno(idTreno, false);
            // Trains whose composition change list is null or empty stay out of the map.
            if (ldcc != null && !ldcc.isEmpty()) {
                IDatiCambioComposizioneTreno dcc = ldcc.get(0);
                //Confronto composizioneModel della composizione di famiglia corrente con quella recuperata
                if (dcc.getComposizioneModel() != null && !dcc.getComposizioneModel().equals(composizioneFamiglia)) {
                    mapComposizioni.put(idT, dcc.getComposizioneModel());
                } else {
                    mapComposizioni.put(idT, composizioneFamiglia);
                }
            }
        }
        return mapComposizioni;
    }

    /**
     * Passes a new code type to both models so their labels follow it.
     */
    @Override
    void updateTypeName(IDatiTipoCodice tipoCodice) {
        resultsTM1.updateTypeName(tipoCodice);
        resultsTM2.updateTypeName(tipoCodice);
    }

    /**
     * The panel has nothing to release when it closes.
     */
    @Override
    void onClose() {
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCopyStations;
    private javax.swing.JButton jButtonCopyTrains;
    private javax.swing.JButton jButtonEscludiStazioniSelezionate;
    private javax.swing.JButton jButtonEscludiTreniSelezionati;
    private javax.swing.JButton jButtonRunChecks;
    private javax.swing.JPanel jPanelResults;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JSplitPane jSplitPane1;
    /**
     * Upper table, showing compositions with no known length.
     */
    private javax.swing.JTable jTableResults1;
    /**
     * Lower table, which supplies the selection events, the copies and the exclusions.
     */
    private javax.swing.JTable jTableResults2;
    // End of variables declaration//GEN-END:variables
}
