/*
 * Shows a three-tab window listing the locality, train and family permissions of the timetable,
 * lets the user lock or unlock the selected rows, and saves the shared timetable data. The
 * constructor loads the text bundle, obtains an InterfacciaOrario from InterfacciaOrarioFactory,
 * and builds the three table models and the code-type combo model. It then builds the components,
 * installs one CustomTableCellRenderer per table and does the first colored load. The Blocca
 * button sends the selected model rows of the visible tab to that tab's model. The combo reloads
 * only the locality model, while dataRefreshed reloads the train and family models when a refresh
 * reports changes to them. close stores the chosen code type under "Permessi" and releases the
 * timetable interface.
 */
package com.cymelia.base.orario;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;

public class Permessi extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow
{
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * False until the constructor finishes its first colored load; the combo listener and
     * dataRefreshed return early while it is false.
     */
    private boolean inizializzato;
    private PermessiLocalitaTableModel permessiLocalitaTableModel;
    /**
     * Each renderer is shared with its model, which writes red rows into the renderer's
     * coloredRows map on every load and after a forced unlock.
     */
    private CustomTableCellRenderer permessiLocalitaTableCellRenderer;
    private PermessiTreniTableModel permessiTreniTableModel;
    private CustomTableCellRenderer permessiTreniTableCellRenderer;
    private PermessiFamiglieTableModel permessiFamiglieTableModel;
    private CustomTableCellRenderer permessiFamiglieTableCellRenderer;

    /**
     * Builds the components alone, without a TrenoBase, timetable interface or any of the models.
     */
    public Permessi()
    {
        initComponents();
    }

    public Permessi(TrenoBase trenoBase)
    {
        inizializzato = false;
        this.trenoBase = trenoBase;

        // The program exits when the bundle is missing or when its VersioneProgramma entry differs
        // from TrenoMain.versioneProgramma, so the frame never runs with texts from another
        // version.
        try
        {
            testi = ResourceBundle.getBundle(
                "com.cymelia.base.orario.testi",
                TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(
                TrenoMain.versioneProgramma))
            {
                System.exit(0);
            }
        }
        catch (MissingResourceException e)
        {
            System.exit(0);
        }

        // The frame itself is passed to the factory, and close hands the same frame to
        // releaseInterfacciaOrario.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);

        // The models must exist before initComponents, which installs these fields on the tables
        // with setModel.
        permessiLocalitaTableModel
            = new PermessiLocalitaTableModel(interfacciaOrario, testi);
        permessiTreniTableModel
            = new PermessiTreniTableModel(interfacciaOrario, testi);
        permessiFamiglieTableModel
            = new PermessiFamiglieTableModel(interfacciaOrario, testi);

        // The combo model is likewise built first, from the code types of the common data, because
        // initComponents sets it on the combo box.
        tipoCodiceModel = new TipoCodiceComboBoxModel(
            interfacciaOrario.getDatiComuni().getDatiTipiCodice().
            getTipiCodice());

        Map<String, Object> valoriSalvati;
        valoriSalvati = trenoBase.getValoriSalvati("Permessi");
        // If nothing was saved under TipoCodice, the cast yields null and unboxing it throws; the
        // empty catch then leaves the model's own default selection.
        try
        {
            int idTipoCodice = (Integer) valoriSalvati.get("TipoCodice");
            tipoCodiceModel.setSelectedItemId(idTipoCodice);
        }
        catch (Exception e) {}

        initComponents();

        // The Salva button is set up through the inherited aggiornaBottoneSalva; dataRefreshed
        // repeats the same call on every refresh.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

        // Runs after initComponents, so the components of the frame it receives already exist.
        SalvataggiFrame.carica(this, valoriSalvati);

        // Installed as Object.class defaults so every column of each table uses them; each
        // renderer is then passed to its model when the model loads.
        permessiLocalitaTableCellRenderer = new CustomTableCellRenderer();
        jTablePermessiLocalita.setDefaultRenderer(
            Object.class, permessiLocalitaTableCellRenderer);
        permessiTreniTableCellRenderer = new CustomTableCellRenderer();
        jTablePermessiTreni.setDefaultRenderer(
            Object.class, permessiTreniTableCellRenderer);
        permessiFamiglieTableCellRenderer = new CustomTableCellRenderer();
        jTablePermessiFamiglie.setDefaultRenderer(
            Object.class, permessiFamiglieTableCellRenderer);

        // Replaces the placeholder texts from initComponents. Tab indices 0, 1 and 2 follow the
        // order the tabs are added: locality, trains, families.
        setTitle(testi.getString("Permessi.titolo"));
        jButtonSalva.setText(testi.getString("Permessi.salva"));
        jButtonBlocca.setText(testi.getString("Permessi.blocca"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        jTabbedPane.setTitleAt(0, testi.getString("Permessi.localita"));
        jTabbedPane.setTitleAt(1, testi.getString("Permessi.treni"));
        jTabbedPane.setTitleAt(2, testi.getString("Permessi.famiglie"));

        // First colored load: now that the renderers exist, each model marks red the rows the user
        // may not change. inizializzato is set only afterwards, so later events may reload.
        permessiLocalitaTableModel.setTipoCodice(
            tipoCodiceModel.getSelectedItemId(),
            permessiLocalitaTableCellRenderer
        );
        permessiTreniTableModel.reload(permessiTreniTableCellRenderer);
        permessiFamiglieTableModel.reload(permessiFamiglieTableCellRenderer);
        inizializzato = true;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()//GEN-BEGIN:initComponents
    {
        jTabbedPane = new JTabbedPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTablePermessiLocalita = new JTable();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jTablePermessiTreni = new JTable();
        jPanel3 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jTablePermessiFamiglie = new JTable();
        jButtonSalva = new JButton();
        jComboBoxTipiCodice = new JComboBox<>();
        jLabelTipoCodice = new JLabel();
        jButtonBlocca = new JButton();

        // The window decoration's close does nothing by itself; the listener routes it to close so
        // that values are saved and the interface is released before dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        // Uses the model field built in the constructor; the same holds for the other two tables.
        jTablePermessiLocalita.setModel(permessiLocalitaTableModel);
        jScrollPane1.setViewportView(jTablePermessiLocalita);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
        );

        // Placeholder title, replaced by index in the constructor.
        jTabbedPane.addTab("tab1", jPanel1);

        jTablePermessiTreni.setModel(permessiTreniTableModel);
        jScrollPane2.setViewportView(jTablePermessiTreni);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
        );

        jTabbedPane.addTab("tab2", jPanel2);

        jTablePermessiFamiglie.setModel(permessiFamiglieTableModel);
        jScrollPane3.setViewportView(jTablePermessiFamiglie);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
        );

        jTabbedPane.addTab("tab3", jPanel3);

        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jComboBoxTipiCodice.setModel(tipoCodiceModel);
        jComboBoxTipiCodice.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        jButtonBlocca.setText("jButton1");
        jButtonBlocca.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonBloccaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jTabbedPane)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonBlocca)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPane)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jButtonBlocca))
                .addContainerGap())
        );

        pack();
    }//GEN-END:initComponents

    private void formWindowClosing(WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt)//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
    {//GEN-HEADEREND:event_jComboBoxTipiCodiceItemStateChanged
        // Skips changes made while the constructor is still running; the constructor's own
        // setTipoCodice call does the first load with the renderer.
        if (!inizializzato)
        {
            return;
        }
        // Only the locality list depends on the code type, so the train and family tables are left
        // untouched.
        permessiLocalitaTableModel.setTipoCodice(
            tipoCodiceModel.getSelectedItemId(),
            permessiLocalitaTableCellRenderer
        );
    }//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

    private void jButtonBloccaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonBloccaActionPerformed
    {//GEN-HEADEREND:event_jButtonBloccaActionPerformed
        // The selected rows are collected as model indices because blocca looks rows up in the
        // model's own sorted list; the Set also drops repeats.
        Set<Integer> rows = new HashSet<Integer>();

        // The selected tab decides which table and model act; 0, 1 and 2 match the tab order.
        if (jTabbedPane.getSelectedIndex() == 0)
        {
            for (int row : jTablePermessiLocalita.getSelectedRows())
            {
                int r = jTablePermessiLocalita.convertRowIndexToModel(row);
                rows.add(r);
            }
            permessiLocalitaTableModel.blocca(rows);
            return;
        }

        if (jTabbedPane.getSelectedIndex() == 1)
        {
            for (int row : jTablePermessiTreni.getSelectedRows())
            {
                int r = jTablePermessiTreni.convertRowIndexToModel(row);
                rows.add(r);
            }
            permessiTreniTableModel.blocca(rows);
            return;
        }

        if (jTabbedPane.getSelectedIndex() == 2)
        {
            for (int row : jTablePermessiFamiglie.getSelectedRows())
            {
                int r = jTablePermessiFamiglie.convertRowIndexToModel(row);
                rows.add(r);
            }
            permessiFamiglieTableModel.blocca(rows);
            return;
        }

        throw new UnsupportedOperationException("Not supported yet.");
    }//GEN-LAST:event_jButtonBloccaActionPerformed

    private void jButtonSalvaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonSalvaActionPerformed
    {//GEN-HEADEREND:event_jButtonSalvaActionPerformed
        save();
    }//GEN-LAST:event_jButtonSalvaActionPerformed

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList)
    {
        // The save button is updated on every call, even before setup ends or when the list is
        // null.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        if (!inizializzato)
        {
            return;
        }
        if (dataRefreshedList == null)
        {
            return;
        }
        // A null or empty change list leaves its table as it is. The locality table is never
        // reloaded here.
        if (    (dataRefreshedList.treniModificati != null)
                && !dataRefreshedList.treniModificati.isEmpty()
           )
        {
            permessiTreniTableModel.reload(permessiTreniTableCellRenderer);
        }
        if (    (dataRefreshedList.famiglieModificate != null)
                && !dataRefreshedList.famiglieModificate.isEmpty())
        {
            permessiFamiglieTableModel.reload(permessiFamiglieTableCellRenderer);
        }
    }

    @Override
    public void aggiornaBottoneSalva()
    {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }

    @Override
    public void print()
    {
    }

    @Override
    public void save()
    {
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }

    @Override
    public void close()
    {
        // Same key the constructor reads, so the code type selected now is restored the next time
        // the frame is built.
        Map<String, Object> valoriSalvati =
            trenoBase.getValoriSalvati("Permessi");
        valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
        SalvataggiFrame.salva(this, valoriSalvati);
        // Released only after the values are stored; the window is then disposed.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonBlocca;
    private JButton jButtonSalva;
    private JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;
    private JLabel jLabelTipoCodice;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JTabbedPane jTabbedPane;
    private JTable jTablePermessiFamiglie;
    private JTable jTablePermessiLocalita;
    private JTable jTablePermessiTreni;
    // End of variables declaration//GEN-END:variables
}
