/*
 * Shows a small window with three export buttons over a CreaListe window. The first two ask that
 * parent to create a summary or a report and then close this window. The third opens an
 * ExportDatiCreaListeCircolato window on top of this one, which can read the parent's train
 * assignment through getAssegnazioneTreni. The constructor takes an InterfacciaOrario from the
 * factory, and close hands it back, re-enables the parent and disposes the window. Closing from
 * the title bar takes the same path.
 */
package com.cymelia.circolato.creaListe;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ExportDatiCreaListe extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    private final IDatiTipoCodice tipoCodice;
    private final CreaListe parent;
    private final TrenoBase trenoBase;
    private final InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    private JButton jButtonCreateReport;
    private JButton jButtonCreateSummaryFiles;
    private JButton jButtonExportDatiCircolato;
    private JPanel jPanel1;

    /**
     * Creates new form ExportDatiCreaListe
     */
    public ExportDatiCreaListe(CreaListe parent, TrenoBase tb, IDatiTipoCodice tipoCodice) {
        this.parent = parent;
        // Registers this window with the factory; close releases that registration, so this window
        // must always go away through close.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        this.trenoBase = tb;
        this.tipoCodice = tipoCodice;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.circolato.creaListe.testi", TrenoMain.lingua);
            // If the bundle's VersioneProgramma text differs from the running program's version,
            // or the bundle is missing, the whole JVM ends with status 0 and the window never
            // opens.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // The buttons exist only after initComponents, so the localized labels below must be set
        // after it; they replace the placeholder English labels set there.
        initComponents();
        this.setTitle(testi.getString("ExportDatiCreaListe.titolo"));
        this.jButtonCreateSummaryFiles.setText(testi.getString("ExportDatiCreaListe.creaFileRiepilogo"));
        this.jButtonCreateReport.setText(testi.getString("ExportDatiCreaListe.creaFileReport"));
        this.jButtonExportDatiCircolato.setText(testi.getString("ExportDatiCreaListe.exportDatiCircolato"));
        setLocationRelativeTo(parent);
        smartPack();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jButtonCreateSummaryFiles = new javax.swing.JButton();
        jButtonCreateReport = new javax.swing.JButton();
        jButtonExportDatiCircolato = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // DISPOSE_ON_CLOSE alone would skip the factory release and the parent re-enable, so a
        // title-bar close is also routed through close.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Three rows in one column with 5-pixel gaps, one button per row.
        jPanel1.setLayout(new java.awt.GridLayout(3, 1, 5, 5));

        jButtonCreateSummaryFiles.setText("create summary");
        jButtonCreateSummaryFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateSummaryFilesActionPerformed(evt);
            }
        });
        jPanel1.add(jButtonCreateSummaryFiles);

        jButtonCreateReport.setText("create report");
        jButtonCreateReport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateReportActionPerformed(evt);
            }
        });
        jPanel1.add(jButtonCreateReport);

        jButtonExportDatiCircolato.setText("exp circolato");
        jButtonExportDatiCircolato.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportDatiCircolatoActionPerformed(evt);
            }
        });
        jPanel1.add(jButtonExportDatiCircolato);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel starts 220 pixels wide and stretches with the window, with the default
        // container gap on each side.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Delegates to the parent, then leaves through close, which releases the timetable interface
     * and re-enables the parent.
     */
    private void jButtonCreateSummaryFilesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCreateSummaryFilesActionPerformed
        parent.createSummary();
        close();
    }//GEN-LAST:event_jButtonCreateSummaryFilesActionPerformed

    private void jButtonCreateReportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCreateReportActionPerformed
        parent.createReport();
        close();
    }//GEN-LAST:event_jButtonCreateReportActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonExportDatiCircolatoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonExportDatiCircolatoActionPerformed
        // This window stays open and is passed as the new window's parent, giving it access to
        // getAssegnazioneTreni; each click builds a new instance.
        ExportDatiCreaListeCircolato expCirc = new ExportDatiCreaListeCircolato(this, trenoBase, tipoCodice);
        expCirc.setVisible(true);
    }//GEN-LAST:event_jButtonExportDatiCircolatoActionPerformed

    /**
     * print and save, like dataRefreshed and aggiornaBottoneSalva below, have empty bodies, so
     * these requests change nothing in this window.
     */
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    /**
     * Shared exit for the summary button, the report button and the title-bar close; the circolato
     * button does not reach it.
     */
    @Override
    public void close() {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        parent.setEnabled(true);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Package-private pass-through, so the circolato window, which is given this window rather
     * than the parent, can read the parent's map from trains to lists.
     */
    Map<IDTreno, List<ListaTreni>> getAssegnazioneTreni() {
        return parent.getAssegnazioneTreni();
    }
}
