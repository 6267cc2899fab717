/*
 * Runs a modal dialog in which the route is held in `percorso`. The add, remove-last and
 * shortest-route actions each change that list and then call `aggiorna`. `aggiorna` rebuilds the
 * two visible lists and the `archiProposti` list that sits behind the right-hand one. It also
 * decides whether OK is enabled. OK copies the route into `datiReroute`, and closing the dialog
 * any other way leaves it null. Because the dialog is modal, the caller reads `getDatiReroute`
 * right after `setVisible(true)` returns.
 */
package com.cymelia.base.orario;

import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Dialog modale per scegliere un percorso alternativo tra due localita': l'utente costruisce il
 * percorso arco per arco, scegliendo ogni volta tra gli archi uscenti dall'ultima localita'
 * raggiunta, oppure si fa proporre il percorso piu' corto. Il percorso e' accettato solo quando
 * arriva alla localita' finale; getDatiReroute lo restituisce, o null se il dialog e' stato
 * annullato.
 */
public class Deviazione extends JDialog {

    private final ResourceBundle testi;
    private final int idLocalitaDa;
    private final int idLocalitaA;
    private final Map<Integer, DatiLinea> mapLinee;
    /**
     * Outgoing arcs keyed by the id of their origin locality. The type allows any `List` subtype,
     * and the map is read through `get` only.
     */
    private final Map<Integer, ? extends List<DatiArco>> mapArchiUscenti;
    private final Map<Integer, DatiLocalita> mapLocalita;
    private final IDatiTipoCodice tipoCodice;

    /**
     * The route being built, in travel order. The next arc is always picked from those leaving the
     * current locality, so each arc starts where the previous one ends. `getPercorsoMinimo`
     * returns routes that keep the same rule.
     */
    private final LinkedList<DatiArco> percorso = new LinkedList<>();
    /**
     * Holds the same rows as `modelloArchi`, in the same order, so the selected index of
     * `jListArchi` maps straight to an arc. `aggiorna` refills both together.
     */
    private final List<DatiArco> archiProposti = new ArrayList<>();
    /**
     * Stays null until OK is pressed.
     */
    private List<DatiArco> datiReroute = null;

    private final DefaultListModel<String> modelloPercorso = new DefaultListModel<>();
    private final DefaultListModel<String> modelloArchi = new DefaultListModel<>();
    private final JList<String> jListArchi = new JList<>(modelloArchi);
    /**
     * Kept as a field because `aggiorna` enables or disables it after every change to the route.
     */
    private final JButton jButtonOK = new JButton();

    public Deviazione(Window parent, int idLocalitaDa, int idLocalitaA, Map<Integer, DatiLinea> mapLinee,
            Map<Integer, ? extends List<DatiArco>> mapArchiUscenti, Map<Integer, DatiLocalita> mapLocalita, IDatiTipoCodice tipoCodice) {
        // Application-modal: `setVisible(true)` blocks the caller until `dispose`, so the result
        // is ready as soon as it returns.
        super(parent, ModalityType.APPLICATION_MODAL);
        this.testi = ResourceBundle.getBundle("com.cymelia.base.orario.testi", TrenoMain.lingua);
        this.idLocalitaDa = idLocalitaDa;
        this.idLocalitaA = idLocalitaA;
        this.mapLinee = mapLinee;
        this.mapArchiUscenti = mapArchiUscenti;
        this.mapLocalita = mapLocalita;
        this.tipoCodice = tipoCodice;
        // `aggiorna` needs the list models and `jButtonOK` that `initComponents` sets up. It fills
        // the lists before `pack` measures them.
        initComponents();
        aggiorna();
        pack();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        // Closing from the title bar disposes the dialog and leaves `datiReroute` null, the same
        // as Annulla.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(testi.getString("Deviazione.titolo"));

        // The start and end names go into the localized pattern as its two format arguments.
        JLabel jLabelDaA = new JLabel(MessageFormat.format(testi.getString("Deviazione.daA"), nomeLocalita(idLocalitaDa), nomeLocalita(idLocalitaA)));
        jLabelDaA.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));

        JList<String> jListPercorso = new JList<>(modelloPercorso);
        jListPercorso.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane spPercorso = new JScrollPane(jListPercorso);
        spPercorso.setBorder(BorderFactory.createTitledBorder(testi.getString("Deviazione.percorso")));

        jListArchi.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Il doppio clic su un arco uscente equivale al bottone "aggiungi".
        jListArchi.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Two clicks add the arc selected by the first click.
                if (evt.getClickCount() == 2) {
                    aggiungiArco();
                }
            }
        });
        JScrollPane spArchi = new JScrollPane(jListArchi);
        spArchi.setBorder(BorderFactory.createTitledBorder(testi.getString("Deviazione.archiUscenti")));

        JPanel jPanelListe = new JPanel(new GridLayout(1, 2, 8, 0));
        jPanelListe.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        jPanelListe.add(spPercorso);
        jPanelListe.add(spArchi);

        JButton jButtonAggiungi = new JButton(testi.getString("Deviazione.aggiungi"));
        jButtonAggiungi.addActionListener(e -> aggiungiArco());
        JButton jButtonRimuovi = new JButton(testi.getString("Deviazione.rimuoviUltimo"));
        jButtonRimuovi.addActionListener(e -> {
            // Removing the last arc moves the current locality back to the previous arc's
            // destination, or to the start. `aggiorna` then offers the arcs leaving that locality.
            if (!percorso.isEmpty()) {
                percorso.removeLast();
                aggiorna();
            }
        });
        JButton jButtonMinimo = new JButton(testi.getString("Deviazione.percorsoMinimo"));
        jButtonMinimo.addActionListener(e -> {
            List<DatiArco> minimo = getPercorsoMinimo();
            // With no route found the current route is kept; otherwise it is replaced as a whole.
            if (minimo != null) {
                percorso.clear();
                percorso.addAll(minimo);
                aggiorna();
            }
        });
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonOK.addActionListener(e -> {
            // Takes a snapshot of the route as a new `ArrayList`.
            datiReroute = new ArrayList<>(percorso);
            dispose();
        });
        JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
        jButtonAnnulla.addActionListener(e -> dispose());

        JPanel jPanelBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jPanelBottoni.add(jButtonAggiungi);
        jPanelBottoni.add(jButtonRimuovi);
        jPanelBottoni.add(jButtonMinimo);
        jPanelBottoni.add(jButtonOK);
        jPanelBottoni.add(jButtonAnnulla);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jLabelDaA, BorderLayout.NORTH);
        getContentPane().add(jPanelListe, BorderLayout.CENTER);
        getContentPane().add(jPanelBottoni, BorderLayout.SOUTH);
        setSize(700, 400);
    }

    private int getLocalitaCorrente() {
        // Example: with a route A→B, B→C the current locality is C; with an empty route it is the
        // start.
        return percorso.isEmpty() ? idLocalitaDa : percorso.getLast().idLocalitaDestinazione;
    }

    private void aggiungiArco() {
        int i = jListArchi.getSelectedIndex();
        // No selection gives -1, and an index past `archiProposti` is ignored too.
        if (i < 0 || i >= archiProposti.size()) {
            return;
        }
        percorso.add(archiProposti.get(i));
        aggiorna();
    }

    /**
     * Ricarica le due liste. Dopo la localita' finale non si propongono altri archi.
     */
    private void aggiorna() {
        modelloPercorso.clear();
        for (DatiArco da : percorso) {
            modelloPercorso.addElement(descriviArco(da));
        }
        modelloArchi.clear();
        archiProposti.clear();
        int idLocalita = getLocalitaCorrente();
        // An empty route always offers the start's arcs, even when start and end are the same
        // locality, so a loop back to it can be built. Once a non-empty route ends at the target,
        // nothing more is offered.
        if (percorso.isEmpty() || idLocalita != idLocalitaA) {
            List<DatiArco> uscenti = mapArchiUscenti.get(idLocalita);
            if (uscenti != null) {
                archiProposti.addAll(uscenti);
                // Sorting by the displayed text, ignoring case, happens before the model is filled
                // so rows and `archiProposti` stay aligned. Each comparison rebuilds both
                // descriptions.
                Collections.sort(archiProposti, (a, b) -> descriviArco(a).compareToIgnoreCase(descriviArco(b)));
            }
            for (DatiArco da : archiProposti) {
                modelloArchi.addElement(descriviArco(da));
            }
        }
        // Example: start 5, target 9, route 5→7: OK stays disabled until an arc ending at 9 is
        // added.
        jButtonOK.setEnabled(!percorso.isEmpty() && idLocalita == idLocalitaA);
    }

    private String descriviArco(DatiArco da) {
        String linea = null;
        // The line's own description comes first, then the arc's. If both are null there is no
        // prefix, giving for example "X → Y" instead of "L1: X → Y".
        if (da.idLinea != null && mapLinee.get(da.idLinea) != null) {
            linea = mapLinee.get(da.idLinea).getDescrizione(tipoCodice);
        }
        if (linea == null) {
            linea = da.getDescrizione(tipoCodice);
        }
        return (linea == null ? "" : linea + ": ") + nomeLocalita(da.idLocalitaProvenienza) + " \u2192 " + nomeLocalita(da.idLocalitaDestinazione);
    }

    private String nomeLocalita(int idLocalita) {
        DatiLocalita dl = mapLocalita.get(idLocalita);
        // An unknown locality, or one with no description for this code type, is shown by its
        // numeric id.
        if (dl == null) {
            return Integer.toString(idLocalita);
        }
        String nome = dl.getDescrizione(tipoCodice);
        return nome == null ? Integer.toString(idLocalita) : nome;
    }

    /**
     * Percorso di lunghezza minima (somma delle lunghezze degli archi) tra le due localita', o
     * null se non esiste.
     */
    List<DatiArco> getPercorsoMinimo() {
        Map<Integer, Long> distanze = new HashMap<>();
        Map<Integer, DatiArco> arcoEntrante = new HashMap<>();
        Set<Integer> visitate = new HashSet<>();
        // Entries are {locality id, distance from the start}, polled smallest distance first.
        PriorityQueue<long[]> coda = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
        distanze.put(idLocalitaDa, 0L);
        coda.add(new long[]{idLocalitaDa, 0L});
        while (!coda.isEmpty()) {
            long[] el = coda.poll();
            int idLoc = (int) el[0];
            // A locality can be queued several times with shrinking distances. Only its first
            // poll, which carries the smallest distance, is expanded, and later entries are
            // skipped.
            if (!visitate.add(idLoc)) {
                continue;
            }
            // The extra check keeps the start, polled first at distance 0, from ending the search
            // when it is also the target.
            if (idLoc == idLocalitaA && idLoc != idLocalitaDa) {
                break;
            }
            List<DatiArco> uscenti = mapArchiUscenti.get(idLoc);
            if (uscenti == null) {
                continue;
            }
            for (DatiArco da : uscenti) {
                // Negative lengths count as zero. This keeps every distance non-decreasing along a
                // route, so the first poll of a locality is final.
                long d = el[1] + Math.max(0, da.lunghezza);
                Long dOld = distanze.get(da.idLocalitaDestinazione);
                // Only a strictly shorter distance replaces the recorded incoming arc, so on ties
                // the arc found first is kept.
                if (dOld == null || d < dOld) {
                    distanze.put(da.idLocalitaDestinazione, d);
                    arcoEntrante.put(da.idLocalitaDestinazione, da);
                    coda.add(new long[]{da.idLocalitaDestinazione, d});
                }
            }
        }
        // No incoming arc recorded for the target means it was never reached.
        if (!arcoEntrante.containsKey(idLocalitaA)) {
            return null;
        }
        LinkedList<DatiArco> ret = new LinkedList<>();
        // Walking back uses `arcoEntrante` from the target to the start. An arc seen twice would
        // mean a cycle, so the walk gives up with null rather than loop forever.
        Set<Integer> giaViste = new HashSet<>();
        int idLoc = idLocalitaA;
        do {
            DatiArco da = arcoEntrante.get(idLoc);
            // Example: arcs A→B (3), B→C (2), A→C (7). C first gets 7 through A→C, then 5 through
            // B→C. The walk back from C yields [A→B, B→C].
            if (da == null || !giaViste.add(da.idArco)) {
                return null;
            }
            ret.addFirst(da);
            idLoc = da.idLocalitaProvenienza;
        } while (idLoc != idLocalitaDa);
        return ret;
    }

    /**
     * Il percorso scelto, o null se il dialog e' stato chiuso senza confermare.
     */
    public List<DatiArco> getDatiReroute() {
        return datiReroute;
    }
}
