/*
 * Window that lists the trains of a given set as checkboxes sorted by train number, all ticked at
 * the start, so the user can choose which ones to export. Ticking and unticking keeps the set
 * tSelezionati in step. The export button passes that set to the parent's esportaSubset, together
 * with the time-fix rows, train-off rows and seed maps received at construction. Both ways out,
 * the export button and closing the window, go through close, which stores the frame's values
 * under the key ExportSubsetFrame, re-enables the parent and disposes the window.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

public class ExportSubsetFrame extends TrenoFrame {

    private ResourceBundle testi;
    private InterfacciaOrario io;
    private TrenoBase tb;
    /**
     * tSet holds every train on offer; tSelezionati holds the trains currently ticked and is
     * filled only by the checkbox listeners.
     */
    private Set<IDTreno> tSet, tSelezionati;
    private List<TrenissimoTimeFixRow> ttfRows;
    private List<TrenissimoTrainOffRow> trainsOffRows;
    private Map<DatiPercorsoLocalita, String> mapSeedLocalitaTreni;
    private Map<IDTreno, String>mapSeedPerformanceTreni;
    private Distribuzioni parent;
   
    public ExportSubsetFrame(Distribuzioni parent, InterfacciaOrario io, TrenoBase tb,
            Set<IDTreno> setIdTreno, List<TrenissimoTimeFixRow> ttfRows,
            List<TrenissimoTrainOffRow> trainsOffRows,
            Map<DatiPercorsoLocalita, String> mapSeedLocalitaTreni,
            Map<IDTreno, String> mapSeedPerformanceTreni) {
        this.parent = parent;
        this.io = io;
        this.tb = tb;
        this.tSet = setIdTreno;
        this.ttfRows = ttfRows;
        this.trainsOffRows = trainsOffRows;
        this.mapSeedLocalitaTreni = mapSeedLocalitaTreni;
        this.mapSeedPerformanceTreni = mapSeedPerformanceTreni;
        tSelezionati = new HashSet<IDTreno>();
        // The texts are loaded before the widgets are built. A missing bundle, or a
        // VersioneProgramma entry that differs from the running version, ends the process.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi",TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }}
        catch (MissingResourceException e){ System.exit(0); }
        initComponents();
        // The list component must exist before createListTreni fills it.
        createListTreni();
        setTitle(testi.getString("ExportSubsetFrame.trainsToExport"));
        jButtonExport.setText(testi.getString("ExportSubsetFrame.export"));
        
        // The saved values from the ExportSubsetFrame map are handed to SalvataggiFrame.carica
        // only after the window is fully built.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("ExportSubsetFrame");
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * Builds one checkbox per distinct train number. The numbers are sorted as strings, so 10
     * comes before 9. If two IDs share a number, the one met later while iterating tSet replaces
     * the earlier one in mapTreni, so only that one can be selected.
     */
    private void createListTreni() {
        jListTrainsToExport.removeAll();
        final Map<String, IDTreno> mapTreni = new HashMap<String, IDTreno>();
        for (IDTreno idt: tSet) {
            mapTreni.put(io.getTreni().getNumeroTreno(idt), idt);
        }
        List<String> numeriTreno = new ArrayList<String>(mapTreni.keySet());
        Collections.sort(numeriTreno);
        final List<JCheckBox> ljcb = new ArrayList<JCheckBox>();
        for (final String nt: numeriTreno) {
            JCheckBox jcb = new JCheckBox();
            jcb.setText(nt);
            // The listener toggles membership instead of reading the box state. This stays correct
            // because an item event fires only when the state actually changes.
            jcb.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    if (!tSelezionati.contains(mapTreni.get(nt))) {
                        tSelezionati.add(mapTreni.get(nt));
                    } else {
                        tSelezionati.remove(mapTreni.get(nt));
                    }
                }
            });
            // Selecting the box after the listener is attached fires that listener, so each train
            // starts in tSelezionati: the new box is unticked, setSelected(true) changes it, and
            // the missing ID is added. Selecting it before attaching the listener would leave the
            // set empty.
            jcb.setSelected(true);
            ljcb.add(jcb);
        }
        // The array replaces the list's whole contents.
        jListTrainsToExport.setListData(ljcb.toArray(new JCheckBox[ljcb.size()]));
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jListTrainsToExport = new CheckBoxList();
        jPanel1 = new JPanel();
        jButtonExport = new JButton();

        // The default close is turned off so that closing the window runs close, just as the
        // export button does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jListTrainsToExport.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jListTrainsToExport);

        jButtonExport.setText("export");
        jButtonExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Flexible gaps on both sides centre the export button in its panel.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonExport)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jButtonExport))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The list's scroll pane asks for 380 pixels of width and 238 of height and takes any
        // extra space, while the button panel stays at its preferred height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Passes the live tSelezionati set itself, not a copy, and then closes the window.
     */
    private void jButtonExportActionPerformed(ActionEvent evt) {
        parent.esportaSubset(tSelezionati, ttfRows, trainsOffRows, mapSeedLocalitaTreni, mapSeedPerformanceTreni);
        close();
    }

    private void formWindowClosing(WindowEvent evt) {
        close();
    }
    
    /**
     * Stores the frame's values into the same ExportSubsetFrame map the constructor read from,
     * then re-enables the parent and releases the window.
     */
    private void close() {
        SalvataggiFrame.salva(this, tb.getValoriSalvati("ExportSubsetFrame"));
        parent.setEnabled(true);
        dispose();
    }


    private JButton jButtonExport;
    private JList<JCheckBox> jListTrainsToExport;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;

}
