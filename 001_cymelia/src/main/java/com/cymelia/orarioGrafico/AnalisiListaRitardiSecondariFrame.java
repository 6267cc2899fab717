/*
 * Shows the secondary delays gathered for one location in a sortable table window, with one row
 * per delay, and lets a right click act on the chosen row. The constructor builds an
 * AnalisiListaRitardiSecondariTableModel from the map it receives, restores column widths and
 * window settings from the per-class store in TrenoBase, and localises the title and the menu. A
 * right click stores the clicked delay and its delayed train in two fields. The popup items then
 * read those fields to open timetable frames or to ask the parent layer to filter what it shows.
 * Closing the window saves the widths and settings and releases the timetable interface.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ritardisecondari.DateRenderer;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.ritardisecondari.analisiFine.OrarioCircolatoTrenoFrame;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.TableRowSorter;

public class AnalisiListaRitardiSecondariFrame extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

    /**
     * Layer that receives the hide-other and show-all requests from the popup menu.
     */
    private final LayerContenutoStoricoTracce parent;
    private final TrenoBase tb;
    private final InterfacciaOrario io;
    private ResourceBundle testi;
    private final AnalisiListaRitardiSecondariTableModel tableModel;
    private final IDatiTipoCodice tipoCodice;

    /**
     * Set on each right click over a row that maps to a delay, and read by the view-train-data
     * action; null until the first such click.
     */
    private TrenoPassaggioGiornata tpgConRitardo = null;
    /**
     * Delay picked by the same right click; read by the trigger-data and hide-other actions.
     */
    private RitardoSecondario ritardoSecondarioSelezionato = null;

    /**
     * Creates new form AnalisiListaRitardiSecondariFrame
     */
    public AnalisiListaRitardiSecondariFrame(LayerContenutoStoricoTracce parent, TrenoBase tb, int idLocalitaRitardo, IDatiTipoCodice tipoCodice, Map<TrenoPassaggioGiornata, List<RitardoSecondario>> ritardiSecondari) {
        this.parent = parent;
        this.tb = tb;
        this.tipoCodice = tipoCodice;
        // Interface obtained with this frame as its owner; formWindowClosing hands it back with
        // releaseInterfacciaOrario(this).
        this.io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        // If the bundle is missing, or its VersioneProgramma differs from
        // TrenoMain.versioneProgramma, the whole JVM exits with status 0 instead of opening the
        // window.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Has to exist before initComponents, which installs it on the table with setModel.
        tableModel = new AnalisiListaRitardiSecondariTableModel(io, tb, testi, ritardiSecondari);

        // Creates the table and the menu items, so the renderer, sorter and label settings below
        // can only come after it.
        initComponents();

        // Columns 1 and 3 hold the departure dates of the delayed train and of the train causing
        // the delay, and both are drawn with DateRenderer.
        jTableListaRitardiSecondari.getColumnModel().getColumn(1).setCellRenderer(new DateRenderer());
        jTableListaRitardiSecondari.getColumnModel().getColumn(3).setCellRenderer(new DateRenderer());

        // Sorting works on view indices; the popup handler converts the view row to the model
        // row, so after a sort the menu still refers to the delay clicked.
        TableRowSorter<AnalisiListaRitardiSecondariTableModel> rowSorter = new TableRowSorter<>(tableModel);
        jTableListaRitardiSecondari.setRowSorter(rowSorter);

        // Widths that formWindowClosing saved under larghezzaColonne, keyed by column position; on
        // a first opening the entry is absent and the layout's default widths stay.
        Map<Integer, Integer> larghezzaColonne = (Map<Integer, Integer>) tb.getValoriSalvatiCrossDatabase(AnalisiListaRitardiSecondariFrame.class.getSimpleName()).get("larghezzaColonne");
        if (larghezzaColonne != null) {
            for (Map.Entry<Integer, Integer> e : larghezzaColonne.entrySet()) {
                jTableListaRitardiSecondari.getColumnModel().getColumn(e.getKey()).setPreferredWidth(e.getValue());
            }
        }

        // The title pattern gets one argument: the description, in the chosen code type, of the
        // location whose id is idLocalitaRitardo.
        setTitle(MessageFormat.format(testi.getString("AnalisiListaRitardiSecondariFrame.titolo"), io.getInfrastruttura().mapLocalita().get(idLocalitaRitardo).getDescrizione(tipoCodice)));
        // The two filter items get fixed labels here, while the two view items are relabelled on
        // every right click.
        jMenuItemHideOther.setText(testi.getString("AnalisiListaRitardiSecondariFrame.hideOther"));
        jMenuItemShowAll.setText(testi.getString("AnalisiListaRitardiSecondariFrame.showAll"));

        // Restores window settings from the same per-class store that formWindowClosing writes
        // through SalvataggiFrame.salva.
        SalvataggiFrame.carica(this, tb.getValoriSalvatiCrossDatabase(AnalisiListaRitardiSecondariFrame.class.getSimpleName()));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu = new javax.swing.JPopupMenu();
        jMenuItemViewTrainData = new javax.swing.JMenuItem();
        jMenuItemViewTriggerData = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemHideOther = new javax.swing.JMenuItem();
        jMenuItemShowAll = new javax.swing.JMenuItem();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableListaRitardiSecondari = new javax.swing.JTable();

        // Placeholder label, replaced by a text with the clicked train's number on each right
        // click.
        jMenuItemViewTrainData.setText("jMenuItem1");
        jMenuItemViewTrainData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemViewTrainDataActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemViewTrainData);

        jMenuItemViewTriggerData.setText("jMenuItem1");
        jMenuItemViewTriggerData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemViewTriggerDataActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemViewTriggerData);
        jPopupMenu.add(jSeparator1);

        // Placeholder label; the constructor replaces it with the localised text.
        jMenuItemHideOther.setText("jMenuItem1");
        jMenuItemHideOther.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemHideOtherActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemHideOther);

        jMenuItemShowAll.setText("jMenuItem1");
        jMenuItemShowAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemShowAllActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemShowAll);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jTableListaRitardiSecondari.setModel(tableModel);
        jTableListaRitardiSecondari.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableListaRitardiSecondariMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableListaRitardiSecondari);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Stores the current width of each column, keyed by position, then saves the window settings,
     * releases the timetable interface and disposes the frame; the constructor reads the width map
     * back the next time the window opens.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        Map<Integer, Integer> larghezzaColonne = new HashMap<>();
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            larghezzaColonne.put(i, jTableListaRitardiSecondari.getColumnModel().getColumn(i).getWidth());
        }
        tb.getValoriSalvatiCrossDatabase(AnalisiListaRitardiSecondariFrame.class.getSimpleName()).put("larghezzaColonne", larghezzaColonne);
        SalvataggiFrame.salva(this, tb.getValoriSalvatiCrossDatabase(AnalisiListaRitardiSecondariFrame.class.getSimpleName()));
        // Pairs with the getInterfacciaOrario call in the constructor.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jTableListaRitardiSecondariMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTableListaRitardiSecondariMouseClicked
        // Only the right button opens the menu; a click below the last row gives -1 from
        // rowAtPoint and is ignored.
        if (evt.getButton() == MouseEvent.BUTTON3) {
            int row = jTableListaRitardiSecondari.rowAtPoint(evt.getPoint());
            if (row != -1) {
                // The view row is mapped back to a model row because the sorter reorders the view;
                // for example, if sorting puts model row 4 first, a click on view row 0 fetches
                // model row 4.
                Pair<TrenoPassaggioGiornata, RitardoSecondario> rsPair = tableModel.getRitardoSecondarioAtRow(jTableListaRitardiSecondari.convertRowIndexToModel(row));
                if (rsPair != null) {
                    // Both labels take a train number: the delayed train, from the pair's key, and
                    // the train recorded as causing the delay, from the pair's value.
                    jMenuItemViewTrainData.setText(MessageFormat.format(testi.getString("AnalisiListaRitardiSecondariFrame.viewTrainData"), io.getTreni().getNumeroTreno(rsPair.getKey().getIdTreno())));
                    jMenuItemViewTriggerData.setText(MessageFormat.format(testi.getString("AnalisiListaRitardiSecondariFrame.viewTriggerData"), io.getTreni().getNumeroTreno(rsPair.getValue().getIDTrenoSecondario())));
                    jPopupMenu.show(evt.getComponent(), evt.getX(), evt.getY());

                    // The fields are set only when the model returned a pair, so the menu actions
                    // act on the last valid row right-clicked.
                    tpgConRitardo = rsPair.getKey();
                    ritardoSecondarioSelezionato = rsPair.getValue();
                }
            }
        }
    }//GEN-LAST:event_jTableListaRitardiSecondariMouseClicked

    private void jMenuItemViewTrainDataActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemViewTrainDataActionPerformed
        // Opens a separate timetable frame for the delayed train on the day it runs.
        OrarioCircolatoTrenoFrame octf = new OrarioCircolatoTrenoFrame(tb, tipoCodice, tpgConRitardo.getIdTreno(), tpgConRitardo.getGiornata());
        octf.setVisible(true);
    }//GEN-LAST:event_jMenuItemViewTrainDataActionPerformed

    private void jMenuItemViewTriggerDataActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemViewTriggerDataActionPerformed
        // Same frame type, for the train causing the delay on its own departure day, which need
        // not match the delayed train's day.
        OrarioCircolatoTrenoFrame octf = new OrarioCircolatoTrenoFrame(tb, tipoCodice, ritardoSecondarioSelezionato.getIDTrenoSecondario(), ritardoSecondarioSelezionato.getGiornataPartenzaTrenoCausaRitardo());
        octf.setVisible(true);
    }//GEN-LAST:event_jMenuItemViewTriggerDataActionPerformed

    private void jMenuItemHideOtherActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHideOtherActionPerformed
        // Asks the parent layer to show only the chosen delay; the show-all item undoes this.
        parent.selezionaRitardoSecondario(ritardoSecondarioSelezionato);
    }//GEN-LAST:event_jMenuItemHideOtherActionPerformed

    private void jMenuItemShowAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemShowAllActionPerformed
        parent.annullaSelezioneRitardoSecondario();
    }//GEN-LAST:event_jMenuItemShowAllActionPerformed

    /**
     * The table keeps the rows given to the constructor, and a timetable refresh does not rebuild
     * them.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * print, save and close do nothing for this window.
     */
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem jMenuItemHideOther;
    private javax.swing.JMenuItem jMenuItemShowAll;
    private javax.swing.JMenuItem jMenuItemViewTrainData;
    private javax.swing.JMenuItem jMenuItemViewTriggerData;
    private javax.swing.JPopupMenu jPopupMenu;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JTable jTableListaRitardiSecondari;
    // End of variables declaration//GEN-END:variables
}
