/*
 * Edits a corridor's path as an ordered list of arcs. The path starts at a locality picked in a
 * combo box, and each later arc is picked from those leaving the last locality reached. Every
 * change to the path goes through aggiorna, which rebuilds the path list and the list of proposed
 * arcs. It keeps archiProposti in the same order as the displayed arcs, so a selected index
 * identifies an arc. salva checks the name and the path and builds numbered DatiCorridoioArco
 * entries; only then does it create or rename the corridor and write the whole path. chiudi stores
 * the window state and clears Corridoi's reference to this editor.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Crea o modifica un corridoio: un nome e una sequenza di archi contigui. Il percorso si costruisce
 * scegliendo la localita' di partenza e poi, uno dopo l'altro, gli archi uscenti dall'ultima
 * localita' raggiunta. Ogni arco deve avere un arco inverso sulla stessa linea, e nessun arco puo'
 * comparire due volte.
 */
class EditorCorridoio extends JFrame {

    private final TrenoBase trenoBase;
    /**
     * The corridor being edited, or null for a new one. It decides the title, the initial name and
     * path, and whether salva creates a corridor or renames this one.
     */
    private final IDatiCorridoio corridoio;
    /**
     * The owning Corridoi window; chiudi clears its creaCorridoio field when that field points to
     * this editor.
     */
    private final Corridoi corridoi;
    /**
     * The code type used for every text this window shows: locality names, line names and arc
     * descriptions in messages.
     */
    private final IDatiTipoCodice tipoCodice;
    private final InterfacciaOrario interfacciaOrario;
    private final ResourceBundle testi;

    /**
     * Arcs of the path in order. Arcs added here always leave from the previous arc's destination.
     * Arcs loaded from an existing corridor are kept as stored.
     */
    private final LinkedList<DatiArco> percorso = new LinkedList<>();
    /**
     * Always in the same order as modelloArchi, so the selected index in jListArchi is also the
     * index of the arc here.
     */
    private final List<DatiArco> archiProposti = new ArrayList<>();
    /**
     * Case-insensitive keys, so two locality descriptions that differ only in case share one
     * entry, and the later one put wins.
     */
    private final TreeMap<String, Integer> mapNomiLocalita = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final JTextField jTextNome = new JTextField(30);
    private final JComboBox<String> jComboBoxPartenza = new JComboBox<>();
    private final DefaultListModel<String> modelloPercorso = new DefaultListModel<>();
    private final DefaultListModel<String> modelloArchi = new DefaultListModel<>();
    private final JList<String> jListArchi = new JList<>(modelloArchi);

    EditorCorridoio(TrenoBase trenoBase, IDatiCorridoio corridoio, Corridoi corridoi, IDatiTipoCodice tipoCodice) {
        this.trenoBase = trenoBase;
        this.corridoio = corridoio;
        this.corridoi = corridoi;
        this.tipoCodice = tipoCodice;
        this.testi = trenoBase.testi;
        // Il corridoio appartiene a Corridoi, che ha gia' ottenuto l'interfaccia orario.
        this.interfacciaOrario = com.cymelia.motoreOrario.InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, corridoi);

        // Localities with no description for tipoCodice are left out, so they can never be chosen
        // as the departure.
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            String nome = dl.getDescrizione(tipoCodice);
            if (nome != null) {
                mapNomiLocalita.put(nome, dl.idLocalita);
            }
        }
        if (corridoio != null) {
            jTextNome.setText(corridoio.getNomeCorridoio());
            Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
            for (DatiCorridoioArco dca : corridoio.getDatiCorridoioArchi()) {
                // Stored arc ids that are no longer in the infrastructure are skipped silently, so
                // saving would write the shorter path.
                DatiArco da = mapArchi.get(dca.idArco);
                if (da != null) {
                    percorso.add(da);
                }
            }
        }
        // initComponents needs percorso already loaded to preselect the departure. aggiorna must
        // run after it, because it reads the combo and fills the lists.
        initComponents();
        setTitle(testi.getString(corridoio == null ? "EditorCorridoio.titoloNuovo" : "EditorCorridoio.titoloModifica"));
        // Restores what chiudi stored with SalvataggiFrame.salva under the same key.
        SalvataggiFrame.carica(this, trenoBase.getValoriSalvati("EditorCorridoio"));
        aggiorna();
    }

    private void initComponents() {
        // Closing is handled by the listener below, so that every way of closing goes through
        // chiudi.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                chiudi();
            }
        });

        for (String nome : mapNomiLocalita.keySet()) {
            jComboBoxPartenza.addItem(nome);
        }
        // For an existing path, the combo shows the origin of the first arc, but only when that
        // locality has a description.
        if (!percorso.isEmpty()) {
            DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(percorso.getFirst().idLocalitaProvenienza);
            if (dl != null && dl.getDescrizione(tipoCodice) != null) {
                jComboBoxPartenza.setSelectedItem(dl.getDescrizione(tipoCodice));
            }
        }
        // La partenza si puo' cambiare solo a percorso vuoto.
        jComboBoxPartenza.addActionListener(e -> aggiorna());

        JPanel pannelloNord = new JPanel(new GridLayout(2, 2, 8, 4));
        pannelloNord.add(new JLabel(testi.getString("EditorCorridoio.nome")));
        pannelloNord.add(jTextNome);
        pannelloNord.add(new JLabel(testi.getString("EditorCorridoio.partenza")));
        pannelloNord.add(jComboBoxPartenza);

        JScrollPane spPercorso = new JScrollPane(new JList<>(modelloPercorso));
        spPercorso.setBorder(BorderFactory.createTitledBorder(testi.getString("EditorCorridoio.percorso")));
        // Single selection, because aggiungiArco reads only one selected index.
        jListArchi.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListArchi.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double click adds the selected arc, the same as the Add button.
                if (evt.getClickCount() == 2) {
                    aggiungiArco();
                }
            }
        });
        JScrollPane spArchi = new JScrollPane(jListArchi);
        spArchi.setBorder(BorderFactory.createTitledBorder(testi.getString("EditorCorridoio.archiUscenti")));
        JPanel pannelloListe = new JPanel(new GridLayout(1, 2, 8, 0));
        pannelloListe.add(spPercorso);
        pannelloListe.add(spArchi);

        JButton jButtonAggiungi = new JButton(testi.getString("EditorCorridoio.aggiungi"));
        jButtonAggiungi.addActionListener(e -> aggiungiArco());
        JButton jButtonRimuovi = new JButton(testi.getString("EditorCorridoio.rimuoviUltimo"));
        // Removes only the last arc. Once the path is empty, aggiorna enables the departure combo
        // again.
        jButtonRimuovi.addActionListener(e -> {
            if (!percorso.isEmpty()) {
                percorso.removeLast();
                aggiorna();
            }
        });
        JButton jButtonOK = new JButton(testi.getString("Generic.OK"));
        // When the timetable cannot be edited, OK is disabled and the window can only be closed
        // without writing.
        jButtonOK.setEnabled(interfacciaOrario.isEditabile());
        jButtonOK.addActionListener(e -> {
            // The window closes only if salva succeeds, so after a validation message the user
            // keeps the edits.
            if (salva()) {
                chiudi();
            }
        });
        JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
        jButtonAnnulla.addActionListener(e -> chiudi());
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonAggiungi);
        pannelloBottoni.add(jButtonRimuovi);
        pannelloBottoni.add(jButtonOK);
        pannelloBottoni.add(jButtonAnnulla);

        JPanel pannello = new JPanel(new BorderLayout(0, 6));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloNord, BorderLayout.NORTH);
        pannello.add(pannelloListe, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        setContentPane(pannello);
        setSize(720, 420);
    }

    /**
     * The current end of the path: the last arc's destination, or else the id of the selected
     * departure, or null when nothing is selected. For example, a path A→B, B→C gives C.
     */
    private Integer getLocalitaCorrente() {
        if (!percorso.isEmpty()) {
            return percorso.getLast().idLocalitaDestinazione;
        }
        Object o = jComboBoxPartenza.getSelectedItem();
        return o == null ? null : mapNomiLocalita.get(o.toString());
    }

    private void aggiorna() {
        // The departure can change only while the path is empty, since a new start would break the
        // chain of arcs already added.
        jComboBoxPartenza.setEnabled(percorso.isEmpty());
        modelloPercorso.clear();
        for (DatiArco da : percorso) {
            modelloPercorso.addElement(descriviArco(da));
        }
        modelloArchi.clear();
        archiProposti.clear();
        Integer idLocalita = getLocalitaCorrente();
        if (idLocalita != null) {
            for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                // Every arc leaving the current locality is proposed, including arcs already in
                // the path and the reverse of the last arc; those are only rejected in salva.
                if (da.idLocalitaProvenienza == idLocalita) {
                    archiProposti.add(da);
                }
            }
            // The sort by displayed text runs before modelloArchi is filled, so the list indexes
            // stay aligned with archiProposti.
            archiProposti.sort((a, b) -> descriviArco(a).compareToIgnoreCase(descriviArco(b)));
        }
        for (DatiArco da : archiProposti) {
            modelloArchi.addElement(descriviArco(da));
        }
    }

    private void aggiungiArco() {
        int i = jListArchi.getSelectedIndex();
        // Covers no selection (-1) and an index outside the current proposals.
        if (i >= 0 && i < archiProposti.size()) {
            percorso.add(archiProposti.get(i));
            aggiorna();
        }
    }

    private String descriviArco(DatiArco da) {
        String linea = null;
        if (da.idLinea != null) {
            DatiLinea dl = interfacciaOrario.getInfrastruttura().mapLinee().get(da.idLinea);
            linea = dl == null ? null : dl.getDescrizione(tipoCodice);
        }
        // Produces "line: origin → destination". The line prefix is dropped when the arc has no
        // line or the line has no description.
        return (linea == null ? "" : linea + ": ") + nomeLocalita(da.idLocalitaProvenienza) + " \u2192 " + nomeLocalita(da.idLocalitaDestinazione);
    }

    private String nomeLocalita(int idLocalita) {
        DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);
        String nome = dl == null ? null : dl.getDescrizione(tipoCodice);
        // Falls back to the numeric id, so locality 42 with no description shows as "42".
        return nome == null ? Integer.toString(idLocalita) : nome;
    }

    /**
     * L'arco sulla stessa linea che va in senso opposto, o null.
     */
    private DatiArco getArcoInverso(DatiArco da) {
        // Linear scan over all arcs; the first one that isArcoInversoStessaLinea accepts is
        // returned.
        for (DatiArco inv : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (da.isArcoInversoStessaLinea(inv)) {
                return inv;
            }
        }
        return null;
    }

    /**
     * Scrive nome e percorso del corridoio; false (con un messaggio) se non si puo'.
     */
    boolean salva() {
        String nome = jTextNome.getText().trim();
        // The name is trimmed first, so a name of only spaces counts as missing.
        if (nome.isEmpty() || percorso.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("EditorCorridoio.datiMancanti"), "", 2);
            return false;
        }
        LinkedList<DatiCorridoioArco> archi = new LinkedList<>();
        Set<Integer> archiUsati = new HashSet<>();
        // Entries are numbered from 1 in path order, so a three-arc path gets 1, 2, 3.
        int progressivo = 1;
        for (DatiArco da : percorso) {
            // Each arc needs an inverse; otherwise the message names the arc id and nothing is
            // written.
            DatiArco inv = getArcoInverso(da);
            if (inv == null) {
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Corridoi.arcoInversoMalformato"), da.idArco), 2);
                return false;
            }
            // Both the arc and its inverse are recorded. A path X then back along X's inverse
            // fails on the second arc, because its id is already in archiUsati.
            if (!archiUsati.add(da.idArco) || !archiUsati.add(inv.idArco)) {
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Corridoi.DoppioPassaggioPerarco"), da.getDescrizione(tipoCodice)), 2);
                return false;
            }
            DatiCorridoioArco dca = new DatiCorridoioArco();
            dca.idArco = da.idArco;
            dca.idArcoInverso = inv.idArco;
            dca.progressivo = progressivo++;
            archi.add(dca);
        }
        // All path checks are done before this point, so a rejected path leaves the corridor
        // unchanged.
        IDatiCorridoio dc = corridoio;
        if (dc == null) {
            // A null result is taken to mean the name is already used.
            dc = interfacciaOrario.getInfrastruttura().creaNuovoCorridoio(nome);
            if (dc == null) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Generic.descrizioneDuplicata"), "", 2);
                return false;
            }
        } else if (!nome.equals(dc.getNomeCorridoio()) && !interfacciaOrario.getInfrastruttura().setNomeCorridoio(dc, nome)) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Generic.descrizioneDuplicata"), "", 2);
            return false;
        }
        // Replaces the corridor's whole path with the freshly numbered list.
        interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dc, archi);
        return true;
    }

    private void chiudi() {
        // Saved under the same key the constructor loads.
        SalvataggiFrame.salva(this, trenoBase.getValoriSalvati("EditorCorridoio"));
        // Corridoi riusa l'editor solo finche' e' aperto.
        if (corridoi.creaCorridoio == this) {
            corridoi.creaCorridoio = null;
        }
        dispose();
    }
}
