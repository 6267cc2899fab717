package com.cymelia.base;

import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Selezione di molti treni, o di molte famiglie, scrivendone i numeri: separati da virgole o a capo,
 * con * e ? come caratteri jolly. La selezione e' mandata come evento SelezioneTrenoEvent, cosi'
 * la seguono la tabella dell'orario e le altre finestre in ascolto. Una lista spinta da un'altra
 * finestra (updateTrainsList) sostituisce il testo.
 */
class MultipleTrainSelectionFrame extends JFrame {

    private final InterfacciaOrario interfacciaOrario;
    private final TrenoBase trenoBase;
    private final ResourceBundle testi;
    /**
     * Not final: setSingleTrainsMode changes it while the frame is open.
     */
    private boolean singleTrainsMode;
    private final JTextArea jTextAreaLista = new JTextArea(8, 30);
    private final JLabel jLabelModalita = new JLabel();
    private final JLabel jLabelEsito = new JLabel(" ");

    MultipleTrainSelectionFrame(InterfacciaOrario interfacciaOrario, TrenoBase trenoBase, ResourceBundle testi, Orario orario, boolean singleTrainsMode) {
        this.interfacciaOrario = interfacciaOrario;
        this.trenoBase = trenoBase;
        this.testi = testi;
        setTitle(testi.getString("MultipleTrainSelection.titolo"));
        // Closing goes through chiudi so the frame's values are saved before dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                chiudi();
            }
        });

        jTextAreaLista.setLineWrap(true);
        JScrollPane jScrollPane = new JScrollPane(jTextAreaLista);
        JButton jButtonSeleziona = new JButton(testi.getString("MultipleTrainSelection.seleziona"));
        jButtonSeleziona.addActionListener(e -> seleziona());
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jLabelEsito);
        pannelloBottoni.add(jButtonSeleziona);

        JPanel pannello = new JPanel(new BorderLayout(0, 6));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(jLabelModalita, BorderLayout.NORTH);
        pannello.add(jScrollPane, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        setContentPane(pannello);
        pack();
        setLocationRelativeTo(orario);
        SalvataggiFrame.carica(this, trenoBase.getValoriSalvati("MultipleTrainSelectionFrame"));
        // Applied after loading the saved values, so the constructor argument decides the mode and
        // the label text.
        setSingleTrainsMode(singleTrainsMode);
    }

    /**
     * true: i numeri sono numeri di treno; false: sono descrizioni di famiglie.
     */
    void setSingleTrainsMode(boolean singleTrainsMode) {
        this.singleTrainsMode = singleTrainsMode;
        jLabelModalita.setText(testi.getString(singleTrainsMode ? "MultipleTrainSelection.treni" : "MultipleTrainSelection.famiglie"));
    }

    void updateTrainsList(String trainsList) {
        // Only replaces the text; nothing is selected until seleziona runs.
        jTextAreaLista.setText(trainsList);
    }

    /**
     * Risolve i numeri scritti nei treni corrispondenti; per le famiglie manda i loro treni. I
     * numeri non trovati sono elencati sotto la lista. Un testo vuoto non seleziona nulla.
     */
    void seleziona() {
        String testo = jTextAreaLista.getText();
        // Blank text returns before any change: the label stays and no event is sent.
        if (testo.trim().isEmpty()) {
            return;
        }
        List<String> errori = new ArrayList<>();
        // A set, so a train matched twice or found in several families is sent once.
        HashSet<IDTreno> treniSelezionati = new HashSet<>();
        if (singleTrainsMode) {
            // The whole text is passed on. Splitting and wildcard matching happen in the call, and
            // each entry it cannot resolve is added to errori.
            treniSelezionati.addAll(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(testo, errori::add));
        } else {
            Collection<Integer> famiglie = interfacciaOrario.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(testo, errori::add);
            for (Integer idFamiglia : famiglie) {
                treniSelezionati.addAll(interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia));
            }
        }
        // A single space keeps the label's height when nothing is missing.
        jLabelEsito.setText(errori.isEmpty() ? " " : MessageFormat.format(testi.getString("MultipleTrainSelection.nonTrovati"), String.join(", ", errori)));
        // Sent even when nothing matched, in which case the set is empty.
        trenoBase.trenoMain.callEvent(SelezioneTrenoEvent.class, treniSelezionati);
    }

    private void chiudi() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("MultipleTrainSelectionFrame");
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }
}
