/*
 * A Swing panel split into two sides: driver performance on the left and step-up values on the
 * right. It forwards setup, data updates and reads of the resulting maps to the matching child
 * panel. The constructor builds the children, and initialize then hands them the schedule
 * interface and texts. The performance side starts with no bundle list, and bundles arrive later
 * through updateTrainBundles.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

public class DeterministicSetupPanel extends javax.swing.JPanel {

    private InterfacciaOrario io;
    private ResourceBundle testi;

    /**
     * Only ever assigned null in this class.
     */
    private List<DatiTrainBundle> dgtList;

    private DeterministicDriverPerformancePanel deterministicDriverPerformancePanel;
    private javax.swing.JSplitPane jSplitPane1;
    private StepUpDriverPanel stepUpDriverPanel;

    /**
     * initialize must be called afterwards, because the children are not yet set up with the
     * interface or texts.
     */
    public DeterministicSetupPanel() {
        initComponents();
    }

    void initialize(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice) {
        this.io = io;
        this.testi = testi;

        dgtList = null;

        // Passes null, so the left panel starts with no bundles.
        deterministicDriverPerformancePanel.initialize(io, testi, dgtList);
        stepUpDriverPanel.initialize(io, testi, tipoCodice);
    }

    /**
     * Refreshes only the step-up side: stations by the type's ID, then trainsets, then the step-up
     * table.
     */
    void updateTipoCodice(IDatiTipoCodice tipoCodice) {
        stepUpDriverPanel.updateStationsList(tipoCodice.getID());
        stepUpDriverPanel.updateTrainsetsList(tipoCodice);
        stepUpDriverPanel.updateStepUpTable(tipoCodice);
    }

    LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> getDriverPerformancesMap() {
        return deterministicDriverPerformancePanel.getDriverPerformancesMap();
    }

    LinkedHashMap<StationTrainsetPair, StepUpValue> getStepUpDriverValuesMap() {
        return stepUpDriverPanel.getStepUpDriverValuesMap();
    }

    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        deterministicDriverPerformancePanel = new DeterministicDriverPerformancePanel();
        stepUpDriverPanel = new StepUpDriverPanel();

        // The left side starts 440 pixels wide, and a resize weight of 0.4 gives it 40% of any
        // extra width.
        jSplitPane1.setDividerLocation(440);
        jSplitPane1.setResizeWeight(0.4);
        jSplitPane1.setLeftComponent(deterministicDriverPerformancePanel);
        jSplitPane1.setRightComponent(stepUpDriverPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The split pane fills the panel, and the gaps set a preferred size of 1000 by 656.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 1000, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 1000, Short.MAX_VALUE)));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 656, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jSplitPane1)));
    }

    public void updateTrainBundles(LinkedList<DatiTrainBundle> listaDatiBundle) {
        deterministicDriverPerformancePanel.updateTrainBundles(listaDatiBundle);
    }

    void updateDriverPerformance(LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> mapDriverPerformanceDet) {
        deterministicDriverPerformancePanel.updateDriverPerformance(mapDriverPerformanceDet);
    }

    void updateStepUpDriverData(LinkedHashMap<StationTrainsetPair, StepUpValue> mapStepUpDriver) {
        stepUpDriverPanel.updateStepUpDriverData(mapStepUpDriver);
    }
}
