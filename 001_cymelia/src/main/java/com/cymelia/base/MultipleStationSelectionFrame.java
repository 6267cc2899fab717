/*
 * Lets the user type station names in the code type given at construction. Each name is looked up
 * in the infrastructure's name-to-id map, and the ids found are passed to the Localita window's
 * selezionaLocalita. Names missing from the map are listed in a label beside the button. The
 * frame's saved state is loaded from trenoBase's values under "MultipleStationSelectionFrame" at
 * construction and saved there again by chiudi when the window is closed.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Selezione di molte localita' nella finestra delle localita' scrivendone i nomi (nel tipo codice
 * della finestra), separati da virgole o a capo. I nomi non trovati sono elencati.
 */
class MultipleStationSelectionFrame extends JFrame {

    private final InterfacciaOrario interfacciaOrario;
    private final TrenoBase trenoBase;
    private final ResourceBundle testi;
    private final Localita localita;
    private final IDatiTipoCodice tipoCodice;
    private final JTextArea jTextAreaLista = new JTextArea(8, 30);
    private final JLabel jLabelEsito = new JLabel(" ");

    MultipleStationSelectionFrame(InterfacciaOrario interfacciaOrario, TrenoBase trenoBase, ResourceBundle testi, Localita localita, IDatiTipoCodice tipoCodice) {
        this.interfacciaOrario = interfacciaOrario;
        this.trenoBase = trenoBase;
        this.testi = testi;
        this.localita = localita;
        this.tipoCodice = tipoCodice;
        setTitle(testi.getString("MultipleStationSelection.titolo"));
        // Closing goes through the window listener so that chiudi can save the frame's state
        // before dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                chiudi();
            }
        });
        jTextAreaLista.setLineWrap(true);
        JButton jButtonSeleziona = new JButton(testi.getString("MultipleStationSelection.seleziona"));
        jButtonSeleziona.addActionListener(e -> seleziona());
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jLabelEsito);
        pannelloBottoni.add(jButtonSeleziona);
        JPanel pannello = new JPanel(new BorderLayout(0, 6));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(new JScrollPane(jTextAreaLista), BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        setContentPane(pannello);
        pack();
        setLocationRelativeTo(localita);
        SalvataggiFrame.carica(this, trenoBase.getValoriSalvati("MultipleStationSelectionFrame"));
    }

    void seleziona() {
        // Lookup is an exact map match after trimming, so "Roma" and "roma" are different keys.
        Map<String, Integer> mapNomi = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        // A LinkedHashSet drops repeated names but keeps the typed order, so "A, B, A" gives the
        // id of A and then the id of B.
        Set<Integer> idLocalita = new LinkedHashSet<>();
        List<String> nonTrovati = new ArrayList<>();
        // Any run of commas, carriage returns or newlines counts as one separator. Empty pieces,
        // such as those from a leading comma or spaces only, are skipped below.
        for (String nome : jTextAreaLista.getText().split("[,\\r\\n]+")) {
            String n = nome.trim();
            if (n.isEmpty()) {
                continue;
            }
            Integer id = mapNomi.get(n);
            if (id == null) {
                nonTrovati.add(n);
            } else {
                idLocalita.add(id);
            }
        }
        // A single space, rather than empty text, keeps the label's preferred height when every
        // name was found. The names not found are joined with ", " into the message pattern.
        jLabelEsito.setText(nonTrovati.isEmpty() ? " " : MessageFormat.format(testi.getString("MultipleStationSelection.nonTrovate"), String.join(", ", nonTrovati)));
        // Called even when nothing matched, in which case the set is empty.
        localita.selezionaLocalita(idLocalita);
    }

    private void chiudi() {
        SalvataggiFrame.salva(this, trenoBase.getValoriSalvati("MultipleStationSelectionFrame"));
        dispose();
    }
}
