/*
 * Scans every train in the timetable and lists the arriving-to-departing train links at the last
 * station of each train's route that the check flags as multiple connections. The constructor
 * leases a timetable interface from the factory, fills the code-type combo box from the common
 * data and installs the results table model. Each button press rebuilds the whole list from the
 * current timetable. It then hands the list and the chosen code type to the model, which sorts it,
 * and repaints the table. Closing the window must return the interface to the factory.
 */
package com.cymelia.funzioniInterne;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class ControlloCorrispondenze
        extends TrenoFrame
        implements TimetableRefreshable {

    /**
     * Leased from the factory with this window as owner and released in formWindowClosing, so
     * every exit must go through that method.
     */
    private InterfacciaOrario io;

    /**
     * Code-type names shown in the combo box, mapped to integer ids; the selected id chooses which
     * station description the table shows and sorts by.
     */
    private Map<String, Integer> mapNomiTipiCodice;

    private CorrispondenzeMultipleTableModel tmCorrispondenze;

    public ControlloCorrispondenze(
            TrenoBase tb) {
        // Obtained first because the code-type map and the table model below are both read from
        // it.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(
                tb,
                this);
        initComponents();
        mapNomiTipiCodice = io.getDatiComuni().getNomiTipiCodice();
        /*
         * Inizializza e popola il combobox dei tipi di codici
         */
        jComboBoxTipiCodice.removeAllItems();
        // Combo items follow the map's key-set iteration order; the handler maps the chosen name
        // back to its id.
        for (String nomeTipoCodice : mapNomiTipiCodice.keySet()) {
            jComboBoxTipiCodice.addItem(nomeTipoCodice);
        }
        /*
         * Inizializza il modello della tabella risultati
         */
        tmCorrispondenze = new CorrispondenzeMultipleTableModel(io);
        // Replaces the placeholder model set in initComponents, so the table stays empty until the
        // first check.
        jTableRisultato.setModel(tmCorrispondenze);
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jButtonControlla = new JButton();
        jComboBoxTipiCodice = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        jTableRisultato = new JTable();

        // Closing does nothing by itself so that formWindowClosing can release the interface
        // before disposing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonControlla.setText("controlla");
        jButtonControlla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonControllaActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jComboBoxTipiCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jButtonControlla))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonControlla)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );

        jTableRisultato.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(jTableRisultato);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    private JButton jButtonControlla;
    private JComboBox<String> jComboBoxTipiCodice;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTable jTableRisultato;

    private void jButtonControllaActionPerformed(ActionEvent evt) {
        int idTipoCodice;
        try {
            // If nothing is selected or the name is absent from the map, get yields null and
            // unboxing it throws, which the catch turns into a warning and an early return.
            idTipoCodice = mapNomiTipiCodice.get((String) jComboBoxTipiCodice.getSelectedItem());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(
                    this,
                    "Errore nella selezione del tipo codice",
                    "Errore",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        /*
         * Stabilisce la lista delle combinazioni di corrispondenze
         * attraverso ogni stazione dell'infrastruttura
         */
        List<DatoCorrispondenzaMultipla> dcmList = new ArrayList<>();
        /*
         * Scansione di tutti i treni per controllare le possibili corrispondenze
         * associate ad ognuno di essi:
         */
        for (IDTreno idTreno : io.getTreni().getListaIDTreni()) {
            /*
             * Controlla l'eventuale giro treno del treno in questione.
             */
            List<DatiTrenoCorrispondente> dtcList = io.getManovre().getGiroTreni(idTreno);
            /*
             * Verifica l'itinerario del treno:
             */
            List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
            /*
             * Se l'itinerario non è specificato si salta al
             * prossimo treno.
             */
            if (dplList.isEmpty()) {
                // A train without a route has no last station, and reading the last element of an
                // empty list below would fail.
                continue;
            }
            /*
             * A questo punto è certo che c'è un itinerario specificato
             * per il treno.
             */
            for (DatiTrenoCorrispondente dtc : dtcList) {
                // Only rotation entries at the final location of the train's route are examined.
                if (dtc.idLocalita != dplList.get(dplList.size() - 1).idLocalita) {
                    /*
                     * Si scartano le corrispondenze in stazioni
                     * diverse dall'ultima del percorso.
                     */
                    continue;
                }
                // An entry passes if it has exactly one arriving train, or if the train has more
                // than one rotation entry; several arrivals in a single-entry rotation are
                // skipped.
                if (dtc.idTreniInArrivo.size() == 1
                        || dtcList.size() > 1) {
                    for (TrenoPassaggioCorrispondenza tpcArr : dtc.idTreniInArrivo) {
                        // Only the passage of the train being scanned is used, so each row is
                        // recorded once, from its own arriving train.
                        if (tpcArr.getIDTreno().equals(idTreno)) {
                            if (dtc.idTreniInPartenza.size() > 1
                                    || dtcList.size() > 1) {
                                // Several rotation entries flag the case outright; with a single
                                // entry that has several departures, it is flagged only if a
                                // departing train keeps the arriving train's composition.
                                boolean tsDuplicato = dtcList.size() > 1;
                                if (!tsDuplicato) {
                                    /*
                                     * Cerca un treno in partenza con la stessa
                                     * composizione del treno in arrivo.
                                     */
                                    for (TrenoPassaggioCorrispondenza tpcPart : dtc.idTreniInPartenza) {
                                        if (io.getTreni().getComposizioneTreno(tpcArr.getIDTreno(), tpcArr.getPassaggio()).getIdComposizione()
                                                == io.getTreni().getComposizioneTreno(tpcPart.getIDTreno(), tpcPart.getPassaggio()).getIdComposizione()) {
                                            tsDuplicato = true;
                                            break;
                                        }
                                    }
                                }
                                // Example: train A ends at S with a single entry, arrivals [A],
                                // departures [B, C], and B has A's composition; rows (S, A, B) and
                                // (S, A, C) are added. If neither matched, no row is added.
                                if (tsDuplicato) {
                                    for (TrenoPassaggioCorrispondenza tpcPart : dtc.idTreniInPartenza) {
                                        /*
                                         * Aggiunge la riga alla lista dati
                                         */
                                        dcmList.add(new DatoCorrispondenzaMultipla(
                                                dtc.idLocalita,
                                                tpcArr.getIDTreno(),
                                                tpcPart.getIDTreno()
                                        ));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // setDati stores and sorts the list but sends no table event, hence the explicit fire.
        tmCorrispondenze.setDati(dcmList, idTipoCodice);
        tmCorrispondenze.fireTableDataChanged();
        // An empty list means no train was flagged; the table has already been cleared.
        if (dcmList.isEmpty()) {
            TrenoOptionPane.showMessageDialog(
                    this,
                    "Tutto a posto!",
                    "Fatto",
                    JOptionPane.QUESTION_MESSAGE);
        }
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Refresh notifications are ignored, so the row list stays as of the last press, while cells
     * read train numbers and times from the interface each time they are drawn.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

}
