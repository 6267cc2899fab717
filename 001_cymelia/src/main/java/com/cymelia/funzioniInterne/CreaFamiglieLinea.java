/*
 * Builds one train family for each direct arc of a chosen line, each family running over that
 * single arc from its origin to its destination. The constructor leases a timetable interface,
 * fills the combo box with line descriptions and restores saved window values. Choosing an entry
 * resolves its text back to a line, and the button creates the families inside one undoable action
 * group. Closing saves the window values under the key used for loading and releases the
 * interface.
 */
package com.cymelia.funzioniInterne;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class CreaFamiglieLinea
        extends TrenoFrame
        implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Leased from the factory with this window as owner and released in close.
     */
    private InterfacciaOrario interfacciaOrario;

    private TrenoBase trenoBase;

    /**
     * Not cleared when a later selection matches no line, so it then keeps the previous line.
     */
    private DatiLinea lineaSelezionata;

    public CreaFamiglieLinea(
            TrenoBase tb) {
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(
                tb,
                this);
        trenoBase = tb;
        initComponents();
        elencoLinee();
        // Restores values that close saves under the same key.
        SalvataggiFrame.carica(
                this,
                trenoBase.getValoriSalvatiCrossDatabase("CreaFamiglieLinea"));
    }

    private void initComponents() {
        jComboBoxLinea = new JComboBox<>();
        jButtonCreaFamiglie = new JButton();

        // The listener below runs close before the default dispose, so values are saved and the
        // interface released.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder items; elencoLinee replaces them in the constructor.
        jComboBoxLinea.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxLinea.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxLineaItemStateChanged(evt);
            }
        });

        jButtonCreaFamiglie.setText("Crea");
        jButtonCreaFamiglie.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreaFamiglieActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jComboBoxLinea, 0, 380, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonCreaFamiglie)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jComboBoxLinea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jButtonCreaFamiglie)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private JButton jButtonCreaFamiglie;
    private JComboBox<String> jComboBoxLinea;

    private void jComboBoxLineaItemStateChanged(
            java.awt.event.ItemEvent evt) {
        Object o = jComboBoxLinea.getSelectedItem();
        if (o == null) {
            return;
        }
        // lineaSelezionata stays null until a selection event fires, and
        // jButtonCreaFamiglieActionPerformed does nothing while it is null.
        for (DatiLinea dl : interfacciaOrario.getInfrastruttura().mapLinee().values()) {
            // Matches on the description in the default mandatory code type, the same text
            // elencoLinee lists; if several lines share it, the last one iterated wins.
            String s = dl.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
            if (s != null && s.equals(o.toString())) {
                lineaSelezionata = dl;
            }
        }
    }

    private void jButtonCreaFamiglieActionPerformed(ActionEvent evt) {
        if (lineaSelezionata == null) {
            return;
        }
        // Both maps are keyed by the arc's progressive number, pairing each direct arc with the
        // inverse arc of the same number; TreeMap gives ascending creation order.
        TreeMap<Integer, DatiArco> mapPassaggiArchi = new TreeMap<>();
        TreeMap<Integer, DatiArco> mapPassaggiArchiInversi = new TreeMap<>();

        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            // Arcs of other lines and arcs without a progressive number are skipped; a later arc
            // with an already used number overwrites the earlier one.
            if (da != null && Objects.equals(da.idLinea, lineaSelezionata.getID()) && da.progressivo != null) {
                // Only use DN counts as direct; every other use goes to the inverse map.
                if (da.usoArco == IDatiArco.UsoArco.DN) {
                    mapPassaggiArchi.put(da.progressivo, da);
                } else {
                    mapPassaggiArchiInversi.put(da.progressivo, da);
                }
            }
        }

        // The group makes all families created below one undoable action; both exit paths commit
        // it.
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

        // Example: direct arcs 1 A→B and 2 B→C with inverse arcs 1 and 2 yield two families, A to
        // B and B to C.
        for (int i : mapPassaggiArchi.keySet()) {
            // The family exists before its path is set, so a failure must delete it explicitly.
            int idf = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
            LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();
            try {
                DatiFamigliaPercorsoLocalita dfpl1 = new DatiFamigliaPercorsoLocalita();
                dfpl1.oraPartenza = 0;
                dfpl1.idLocalita = mapPassaggiArchi.get(i).idLocalitaProvenienza;
                dfpl1.tipoPassaggio = TipoPassaggio.PARTENZA;
                DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
                dfpa.idArco = mapPassaggiArchi.get(i).idArco;
                // With no inverse arc of the same number, get returns null and reading it throws,
                // which sends control to the catch.
                dfpa.idArcoInverso = mapPassaggiArchiInversi.get(i).idArco;
                dfpa.idFamiglia = idf;
                dfpa.passaggio = 1;
                // Matches the arrival time of 60 given below against departure at 0, so each leg
                // takes exactly its minimum time.
                dfpa.tempoPercorrenzaMinimo = 60;
                dfpl1.datiFamigliaPercorsoArco = dfpa;
                DatiFamigliaPercorsoLocalita dfpl2 = new DatiFamigliaPercorsoLocalita();
                dfpl2.oraArrivo = 60;
                dfpl2.idLocalita = mapPassaggiArchi.get(i).idLocalitaDestinazione;
                dfpl2.tipoPassaggio = TipoPassaggio.ARRIVO;
                percorso.add(dfpl1);
                percorso.add(dfpl2);
                interfacciaOrario.getFamiglie().setPercorsoFamiglia(idf, percorso);
            } catch (Exception e) {
                // Only the failing family is deleted; families from earlier numbers stay, and the
                // group is still committed.
                try {
                    interfacciaOrario.getFamiglie().eliminaFamiglie(Collections.singleton(idf));
                } catch (Exception e1) {
                }
                interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                TrenoOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        TrenoOptionPane.showMessageDialog(this, "Done!", JOptionPane.QUESTION_MESSAGE);
    }

    private void formWindowClosing(
            java.awt.event.WindowEvent evt) {
        close();
    }

    private void elencoLinee() {
        jComboBoxLinea.removeAllItems();
        LinkedList<String> temp = new LinkedList<>();
        for (DatiLinea dl : interfacciaOrario.getInfrastruttura().mapLinee().values()) {
            String s = dl.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
            if (s != null) {
                temp.add(s);
            }
        }
        // Lines with no description in the default code type are left out and cannot be chosen.
        Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        for (String s : temp) {
            jComboBoxLinea.addItem(s);
        }
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Must precede dispose and use the same key as the constructor.
        SalvataggiFrame.salva(
                this,
                trenoBase.getValoriSalvatiCrossDatabase("CreaFamiglieLinea"));
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Refresh notifications are ignored, so the line list is not reloaded after infrastructure
     * changes.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }
}
