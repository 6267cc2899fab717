/*
 * Builds a read-only window about the current scenario from trenoBase.datiScenario and from
 * queries made through a DBConnector on the application's connection. The constructor loads the
 * texts and opens the connector, then builds the layout in initComponents and restores the window
 * state. close stores that state under the same key and disposes the window. The start date read
 * from the database, with the in-memory date as fallback, is used both for its own row and to turn
 * each holiday into a date.
 */
package com.cymelia.scenari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiScenario;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Informazioni sullo scenario aperto, in sola lettura: nome, periodo, durata, creazione, codice,
 * storico delle versioni, blocco, commento e festivita' nazionali. La durata e le festivita' sono
 * lette dal database.
 */
public class ScenarioInfo extends TrenoFrame implements AcceleratedWindow {

    private final TrenoBase trenoBase;
    private ResourceBundle testi;
    private final DBConnector con;

    public ScenarioInfo(TrenoBase tb) {
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.scenari.testi", TrenoMain.lingua);
            // The bundle must carry the same VersioneProgramma as the running program. A mismatch
            // or a missing bundle ends the process with exit code 0 before any window is built.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // The connector must exist before initComponents, which reads the start date, the duration
        // and the holidays through it.
        con = new DBConnector(tb.trenoMain.connection);
        initComponents();
        setTitle(testi.getString("ScenarioInfo.titolo"));
        // Reads the cross-scenario values saved under "ScenarioInfo", the same map that close
        // writes back, so the window reopens as it was last closed.
        Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossScenario("ScenarioInfo");
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    private void initComponents() {
        // The window button is routed to close() so that the state is saved before disposing, as
        // with the OK button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });
        DatiScenario ds = trenoBase.datiScenario;
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, TrenoMain.lingua);
        DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, TrenoMain.lingua);

        // A null date from the database means no stored value, so the scenario's own start date is
        // shown instead.
        Date dataInizio = con.leggiDataInizioScenario(ds.idScenario);
        if (dataInizio == null) {
            dataInizio = ds.dataInizio;
        }
        // A negative duration is treated as no value read and falls back to ds.durata.
        int durata = con.leggiDurataScenario(ds.idScenario);
        if (durata < 0) {
            durata = ds.durata;
        }

        // Every cell refuses editing, so the table only displays the properties.
        DefaultTableModel datiModel = new DefaultTableModel(new Object[0][], new Object[]{testi.getString("ScenarioInfo.proprieta"), testi.getString("ScenarioInfo.valore")}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.id"), ds.idScenario});
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.descrizione"), ds.descrizione});
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.dataInizio"), df.format(dataInizio)});
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.dataFine"), df.format(ds.dataFine)});
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.durata"), durata});
        // A missing creation date or code shows as an empty cell.
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.dataCreazione"), ds.dataCreazione == null ? "" : dtf.format(ds.dataCreazione)});
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.codice"), ds.hashCodeScenario == null ? "" : ds.hashCodeScenario});
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.storicoVersioni"), testi.getString(ds.salvataggioStorico ? "ScenarioInfo.si" : "ScenarioInfo.no")});
        // The blocked row is the negation of editabile, so an editable scenario shows "no".
        datiModel.addRow(new Object[]{testi.getString("ScenarioInfo.bloccato"), testi.getString(ds.editabile ? "ScenarioInfo.no" : "ScenarioInfo.si")});
        JTable jTableDati = new JTable(datiModel);
        JScrollPane spDati = new JScrollPane(jTableDati);
        spDati.setPreferredSize(new Dimension(420, 190));

        JTextArea jTextCommento = new JTextArea(ds.commento == null ? "" : ds.commento, 4, 30);
        jTextCommento.setEditable(false);
        jTextCommento.setLineWrap(true);
        jTextCommento.setWrapStyleWord(true);
        JScrollPane spCommento = new JScrollPane(jTextCommento);
        spCommento.setBorder(BorderFactory.createTitledBorder(testi.getString("ScenarioInfo.commento")));

        DefaultTableModel festeModel = new DefaultTableModel(new Object[0][], new Object[]{testi.getString("ScenarioInfo.data"), testi.getString("ScenarioInfo.festivita")}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // The holidays are sorted in a new list by their natural ordering, leaving the collection
        // returned by the connector in its order.
        List<DatiFestivitaNazionali> feste = new ArrayList<>(con.listaFestivitaNazionali(ds.idScenario));
        Collections.sort(feste);
        for (DatiFestivitaNazionali dfn : feste) {
            // dfn.data is converted to a calendar date together with dataInizio, the same start
            // date shown in the table above.
            festeModel.addRow(new Object[]{df.format(CalcoliDate.dataDaGiornata(dataInizio, dfn.data)), dfn.descrizione});
        }
        JScrollPane spFeste = new JScrollPane(new JTable(festeModel));
        spFeste.setBorder(BorderFactory.createTitledBorder(testi.getString("ScenarioInfo.festivitaNazionali")));
        spFeste.setPreferredSize(new Dimension(420, 140));

        // One column and two rows, so the comment and the holiday list always get equal height.
        JPanel pannelloCentrale = new JPanel(new GridLayout(2, 1, 0, 6));
        pannelloCentrale.add(spCommento);
        pannelloCentrale.add(spFeste);

        JButton jButtonChiudi = new JButton(testi.getString("Generic.OK"));
        jButtonChiudi.addActionListener(e -> close());
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonChiudi);

        JPanel pannello = new JPanel(new BorderLayout(0, 6));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(spDati, BorderLayout.NORTH);
        pannello.add(pannelloCentrale, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        setContentPane(pannello);
        pack();
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Writes the size and position into the map the constructor loaded, then releases the
        // window.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("ScenarioInfo");
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }
}
