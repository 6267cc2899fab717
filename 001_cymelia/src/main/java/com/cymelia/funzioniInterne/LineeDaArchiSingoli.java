/*
 * Swing window for building a new line out of arcs that no line uses yet (idLinea is null), then
 * saving it as one line. ricalcolaArchiNonUsati indexes those arcs by id, their end localities by
 * description, and their ids by origin locality, then fills the start-station combo. The left list
 * shows arcs leaving ultimaStazione; double-clicking one appends it to parzialeLinea with a
 * matching reverse arc. The right list shows the partial line, where a double-click truncates it
 * and a single click offers other reverse arcs. Saving assigns every collected pair to a new line
 * and persists. Throughout, the refreshing flag keeps programmatic refills of the combos from
 * running their user handlers.
 */
package com.cymelia.funzioniInterne;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Both TimetableRefreshable callbacks below are empty, so the window works on the arc snapshot
 * taken when it is built.
 */
public class LineeDaArchiSingoli extends TrenoFrame implements
        TimetableRefreshable {

    private TrenoBase trenoBase;
    /**
     * Obtained from the factory with this window as owner and handed back in formWindowClosing;
     * every infrastructure read and write goes through it.
     */
    private InterfacciaOrario io;
    /**
     * Code type used for every description shown and for creating the line; the constructor keeps
     * the last mandatory one it meets.
     */
    private IDatiTipoCodice dtc;
    /**
     * Unassigned arcs keyed by idArco, holding the DatiArco objects returned by mapArchi(); saving
     * edits these objects before passing them to modificaArco.
     */
    private HashMap<Integer, DatiArco> archiFuoriLinea;
    /**
     * Localities at either end of an unassigned arc, keyed by their description under dtc and
     * ordered case-insensitively. Two descriptions that differ only in case share one entry, and
     * the later put wins.
     */
    private TreeMap<String, DatiLocalita> localitaFuoriLinea;
    /**
     * Origin locality id mapped to the ids of unassigned arcs leaving it; a locality with no
     * outgoing unassigned arc has no entry.
     */
    private HashMap<Integer, HashSet<Integer>> archiFuoriLineaUscentiDaLoc;
    /**
     * Arcs of the line under construction, in travel order; an entry's index is the number shown
     * for it in jListNuovaLinea.
     */
    private LinkedList<DatiCorridoioArco> parzialeLinea;
    /**
     * Locality where the partial line currently ends; 0 means no start is set, and
     * refreshListaArchiSuccessivi then shows no candidates.
     */
    private int ultimaStazione;
    /**
     * Set while lists and combos are refilled by code, so the combo action handlers return at once
     * instead of treating the change as a user choice.
     */
    private boolean refreshing = false;

    /**
     * Creates new form LineeDaArchiSingoli
     */
    public LineeDaArchiSingoli() {
        // Builds only the form; io, dtc and the arc indexes are left unset.
        initComponents();
    }

    /**
     * Creates new form LineeDaArchiSingoli
     */
    public LineeDaArchiSingoli(TrenoBase tb) {
        trenoBase = tb;
        // The factory call is paired with releaseInterfacciaOrario when the window closes.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // The form must exist before ricalcolaArchiNonUsati, which fills
        // jComboBoxStazionePartenza.
        initComponents();

        // The loop variable shadows the field, hence this.dtc; when several code types are
        // mandatory, the last one iterated is kept.
        for (IDatiTipoCodice dtc : io.getDatiComuni().getDatiTipiCodice()
                .getTipiCodice()) {
            if (dtc.isObbligatorio()) {
                this.dtc = dtc;
            }
        }

        // Must be created before ricalcolaArchiNonUsati, because refreshStazionePartenza checks
        // whether it is empty.
        parzialeLinea = new LinkedList<DatiCorridoioArco>();
        // Filling the combo runs with refreshing set, so ultimaStazione stays 0 and the left list
        // stays empty until the user picks a station.
        ricalcolaArchiNonUsati();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jComboBoxStazionePartenza = new javax.swing.JComboBox<String>();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jListArchiSuccessivi = new javax.swing.JList<IntegerString>();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jListNuovaLinea = new javax.swing.JList<IntegerString>();
        jComboBoxArcoContrario = new javax.swing.JComboBox<IntegerString>();
        jButtonSalva = new javax.swing.JButton();
        jTextNomeLinea = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();

        // Closing is routed through formWindowClosing so the shared interface is released before
        // dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jSplitPane1.setDividerLocation(220);

        // Placeholder items; the constructor replaces them through refreshStazionePartenza.
        jComboBoxStazionePartenza.setModel(new javax.swing.DefaultComboBoxModel<String>(
                new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxStazionePartenza
                .addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        jComboBoxStazionePartenzaActionPerformed(evt);
                    }
                });

        jLabel1.setText("Stazione inizio");

        // Single selection lets the double-click handler read exactly one arc from
        // getSelectedValue.
        jListArchiSuccessivi
                .setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // A mouse listener, not a selection listener: the handler acts only on a double-click.
        jListArchiSuccessivi.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListArchiSuccessiviMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jListArchiSuccessivi);

        // Left pane: label over the start combo over the candidate-arc list, which takes the spare
        // height.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(
                jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout
                .setHorizontalGroup(jPanel1Layout
                        .createParallelGroup(
                                javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                javax.swing.GroupLayout.Alignment.TRAILING,
                                jPanel1Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                jPanel1Layout
                                                        .createParallelGroup(
                                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addComponent(
                                                                jScrollPane1)
                                                        .addComponent(
                                                                jComboBoxStazionePartenza,
                                                                javax.swing.GroupLayout.Alignment.LEADING,
                                                                0,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE)
                                                        .addGroup(
                                                                javax.swing.GroupLayout.Alignment.LEADING,
                                                                jPanel1Layout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                jLabel1)
                                                                        .addGap(0,
                                                                                132,
                                                                                Short.MAX_VALUE)))
                                        .addContainerGap()));
        jPanel1Layout
                .setVerticalGroup(jPanel1Layout
                        .createParallelGroup(
                                javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel1Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(jLabel1)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                jComboBoxStazionePartenza,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                jScrollPane1,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                264, Short.MAX_VALUE)
                                        .addContainerGap()));

        jSplitPane1.setLeftComponent(jPanel1);

        // Single selection so both the truncate and reverse-arc handlers work on one row index.
        jListNuovaLinea
                .setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // One listener serves both gestures: a double-click truncates, any other click loads
        // reverse-arc alternatives.
        jListNuovaLinea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListNuovaLineaMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(jListNuovaLinea);

        // Changing this combo rewrites the reverse arc of the row selected in jListNuovaLinea.
        jComboBoxArcoContrario
                .addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        jComboBoxArcoContrarioActionPerformed(evt);
                    }
                });

        // Right pane: the partial-line list over the reverse-arc combo.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(
                jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                jPanel2Layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                jPanel2Layout
                                        .createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(
                                                jScrollPane2,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                234, Short.MAX_VALUE)
                                        .addComponent(
                                                jComboBoxArcoContrario,
                                                0,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE))
                        .addContainerGap()));
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                jPanel2Layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane2,
                                javax.swing.GroupLayout.DEFAULT_SIZE, 284,
                                Short.MAX_VALUE)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxArcoContrario,
                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()));

        jSplitPane1.setRightComponent(jPanel2);

        // Saving needs a non-blank name; a blank one does nothing.
        jButtonSalva.setText("Salva");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jLabel2.setText("nome linea");

        // Split pane on top, with the save button, name label and name field in one row beneath.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
                getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jSplitPane1)
                                        .addGroup(
                                                layout.createSequentialGroup()
                                                        .addComponent(
                                                                jButtonSalva)
                                                        .addPreferredGap(
                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(jLabel2)
                                                        .addPreferredGap(
                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(
                                                                jTextNomeLinea)))
                        .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jSplitPane1)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonSalva)
                                        .addComponent(
                                                jTextNomeLinea,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel2))
                        .addContainerGap()));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jComboBoxStazionePartenzaActionPerformed(
            java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jComboBoxStazionePartenzaActionPerformed
        // Ignores the events fired while refreshStazionePartenza repopulates the combo.
        if (refreshing)
            return;
        // The start station can change only while no arc has been appended.
        if (parzialeLinea.isEmpty()) {
            // Maps the chosen description back to its locality; for example, picking a station
            // whose id is 42 sets ultimaStazione to 42 and lists the unassigned arcs leaving it.
            ultimaStazione = localitaFuoriLinea.get(
                    jComboBoxStazionePartenza.getSelectedItem().toString()).idLocalita;
            refreshListaArchiSuccessivi();
        }
    }// GEN-LAST:event_jComboBoxStazionePartenzaActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
        // Releases the interface taken in the constructor before the window is disposed.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }// GEN-LAST:event_formWindowClosing

    private void jListArchiSuccessiviMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jListArchiSuccessiviMouseClicked
        if (evt.getClickCount() == 2) {
            // The IntegerString built in refreshListaArchiSuccessivi carries the arc id.
            int idArco = jListArchiSuccessivi.getSelectedValue().integer;
            // Double-click appends the chosen arc to the line being built. The reverse arc is
            // found by swapping origin and destination. If several unassigned arcs match, the last
            // one met in map iteration order wins. If none matches, the arc is not appended.
            DatiCorridoioArco dca = new DatiCorridoioArco();
            dca.idArco = idArco;
            // cerco e assegno arco inverso
            DatiArco daD = archiFuoriLinea.get(idArco);
            for (DatiArco daI : archiFuoriLinea.values()) {
                if (daI.idLocalitaProvenienza == daD.idLocalitaDestinazione
                        && daI.idLocalitaDestinazione == daD.idLocalitaProvenienza) {
                    dca.idArcoInverso = daI.idArco;
                }
            }
            // Relies on idArcoInverso naming no unassigned arc when the loop above found no match.
            if (archiFuoriLinea.get(dca.idArcoInverso) == null) {
                return;
            }
            // The line now ends at the arc's destination, so the next candidates are arcs leaving
            // that locality.
            ultimaStazione = daD.idLocalitaDestinazione;
            parzialeLinea.add(dca);
            jComboBoxStazionePartenza.setEnabled(false); // in ogni caso, quando
            // si inizia con un arco
            // singolo la partenza non
            // si cambia più!!!
            refreshListaArchiSuccessivi();
            refreshLinea();
        }

    }// GEN-LAST:event_jListArchiSuccessiviMouseClicked

    private void jListNuovaLineaMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jListNuovaLineaMouseClicked
        if (evt.getClickCount() == 2) {
            // ha selezionato un progressivo che è la "coda" e deve cancellare
            // tutto il resto
            int progr = jListNuovaLinea.getSelectedValue().integer;
            // Keeps rows 0 to progr-1, so the double-clicked row goes too; with five rows,
            // double-clicking row 2 leaves rows 0 and 1, and row 0 empties the line.
            while (parzialeLinea.size() > progr) {
                parzialeLinea.removeLast();
            }
            if (parzialeLinea.isEmpty()) {
                // Zero makes refreshListaArchiSuccessivi clear the candidates and re-enable the
                // start combo.
                ultimaStazione = 0;
            } else {
                // The end returns to the destination of the arc that is now last.
                ultimaStazione = archiFuoriLinea.get(
                        parzialeLinea.getLast().idArco).idLocalitaDestinazione;
            }
            refreshListaArchiSuccessivi();
            refreshLinea();
        } else {
            // va a vedere se può cambiare l'arco contrario
            int progr = jListNuovaLinea.getSelectedValue().integer;
            DatiCorridoioArco dca = parzialeLinea.get(progr);
            // Alternatives are the unassigned arcs with the same origin and destination as the
            // current reverse arc, so the current one is always among them.
            DatiArco daRef = archiFuoriLinea.get(dca.idArcoInverso);
            // Without the flag, removeAllItems and addItem would run
            // jComboBoxArcoContrarioActionPerformed and overwrite idArcoInverso.
            refreshing = true;
            jComboBoxArcoContrario.removeAllItems();

            for (DatiArco da : archiFuoriLinea.values()) {
                if (da.idLocalitaProvenienza == daRef.idLocalitaProvenienza
                        && da.idLocalitaDestinazione == daRef.idLocalitaDestinazione) {
                    // Each option carries the arc id and its description under dtc.
                    IntegerString is = new IntegerString(da.idArco,
                            da.mappaDescrizioni.get(dtc.getID()));
                    jComboBoxArcoContrario.addItem(is);
                }
            }
            refreshing = false;
        }
    }// GEN-LAST:event_jListNuovaLineaMouseClicked

    private void jComboBoxArcoContrarioActionPerformed(
            java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jComboBoxArcoContrarioActionPerformed
        if (refreshing)
            return;
        // The row index equals the list position of the entry, as set by refreshLinea.
        int progr = jListNuovaLinea.getSelectedValue().integer;

        DatiCorridoioArco dca = parzialeLinea.get(progr);
        IntegerString is = (IntegerString) jComboBoxArcoContrario
                .getSelectedItem();
        // Only the reverse arc changes; the direct arc, the end station and the candidate list
        // stay as they are.
        dca.idArcoInverso = is.integer;
        // refreshLinea replaces the list data, which drops the selection, so the row is selected
        // again to keep the combo tied to it.
        refreshLinea();
        jListNuovaLinea.setSelectedIndex(progr);
    }// GEN-LAST:event_jComboBoxArcoContrarioActionPerformed

    private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonSalvaActionPerformed
        // Salvo la linea
        String nomeLinea = jTextNomeLinea.getText().trim();
        if (nomeLinea.isEmpty()) {
            return;
        }
        // The new line is created under the same code type used for all descriptions here.
        IDatiLinea dl = this.io.getInfrastruttura().nuovaLinea(dtc,
                nomeLinea);
        // Both arcs of a pair get the same progressive; three pairs give direct arcs DN 1, 2, 3
        // and reverse arcs IN 1, 2, 3.
        int progressiva = 1;
        for (DatiCorridoioArco dca : parzialeLinea) {
            DatiArco daD = archiFuoriLinea.get(dca.idArco);
            daD.idLinea = dl.getID();
            daD.usoArco = IDatiArco.UsoArco.DN;
            daD.progressivo = progressiva;
            DatiArco daI = archiFuoriLinea.get(dca.idArcoInverso);
            daI.idLinea = dl.getID();
            daI.usoArco = IDatiArco.UsoArco.IN;
            daI.progressivo = progressiva;
            // Each arc is written back individually after its line, use and progressive are set.
            this.io.getInfrastruttura().modificaArco(daD);
            this.io.getInfrastruttura().modificaArco(daI);
            progressiva++;
        }
        // A single progressive entry for the whole line: increasing km, starting at arc
        // progressive 1, with nuovaProgressiva and puntoCambioProgressiva both 0.
        LinkedList<DatiLineaProgressive> ldlp = new LinkedList<DatiLineaProgressive>();
        DatiLineaProgressive dlp = new DatiLineaProgressive();
        dlp.idLinea = dl.getID();
        dlp.kmCrescente = true;
        dlp.nuovaProgressiva = 0;
        dlp.progressivaArco = 1;
        dlp.puntoCambioProgressiva = 0;
        ldlp.add(dlp);
        this.io.getInfrastruttura().setProgressiveLinea(dl.getID(), ldlp);
        // Saves common data and timetable before the window closes.
        PersistenzaHelper.salvaDatiComuniEOrario(io, this);
        // formWindowClosing ignores its event, so null is passed; this releases the interface and
        // disposes the window.
        formWindowClosing(null);
    }// GEN-LAST:event_jButtonSalvaActionPerformed

    /**
     * Left empty: the window keeps the arc indexes built at construction.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // non necessita

    }

    /**
     * Rebuilds all three indexes from scratch, then the start combo; it is called only from the
     * constructor.
     */
    private void ricalcolaArchiNonUsati() {
        archiFuoriLinea = new HashMap<Integer, DatiArco>();
        localitaFuoriLinea = new TreeMap<String, DatiLocalita>(
                String.CASE_INSENSITIVE_ORDER);
        archiFuoriLineaUscentiDaLoc = new HashMap<Integer, HashSet<Integer>>();
        for (DatiArco da : this.io.getInfrastruttura().mapArchi().values()) {
            // An arc is free when no line is set on it.
            if (da.idLinea == null) {
                archiFuoriLinea.put(da.idArco, da);
                DatiLocalita dl1 = this.io.getInfrastruttura().mapLocalita()
                        .get(da.idLocalitaProvenienza);
                DatiLocalita dl2 = this.io.getInfrastruttura().mapLocalita()
                        .get(da.idLocalitaDestinazione);

                // Both ends are added, so a locality reached only by incoming free arcs is still
                // offered as a start.
                localitaFuoriLinea.put(dl1.getDescrizione(dtc), dl1);
                localitaFuoriLinea.put(dl2.getDescrizione(dtc), dl2);
                // Groups arc ids by origin, creating each set on first use.
                HashSet<Integer> archi = archiFuoriLineaUscentiDaLoc
                        .get(da.idLocalitaProvenienza);
                if (archi == null) {
                    archi = new HashSet<Integer>();
                    archiFuoriLineaUscentiDaLoc.put(da.idLocalitaProvenienza,
                            archi);
                }
                archi.add(da.idArco);
            }
        }
        refreshStazionePartenza();
    }

    private void refreshStazionePartenza() {
        // Guards the combo handler while items are removed and added.
        refreshing = true;
        jComboBoxStazionePartenza.removeAllItems();
        // With no arcs chosen, every free-arc locality is listed in case-insensitive description
        // order.
        if (parzialeLinea.isEmpty()) {
            for (String s : localitaFuoriLinea.keySet()) {
                jComboBoxStazionePartenza.addItem(s);
            }
        } else {
            // se non è vuota mette solo la prima, per non permettere di
            // cambiarla
            int idLoc = archiFuoriLinea.get(parzialeLinea.getFirst().idArco).idLocalitaProvenienza;
            // Shows the origin of the first arc, looked up through the infrastructure map by id.
            jComboBoxStazionePartenza.addItem(this.io.getInfrastruttura()
                    .mapLocalita().get(idLoc).getDescrizione(dtc));
        }
        refreshing = false;
    }

    private void refreshListaArchiSuccessivi() {
        // Also covers the early return below, which clears the flag itself.
        refreshing = true;
        Vector<IntegerString> listData = new Vector<IntegerString>();
        // No current end: the list is emptied and the start combo can be used again.
        if (ultimaStazione == 0) {
            jListArchiSuccessivi.setListData(listData);
            jComboBoxStazionePartenza.setEnabled(true);
            refreshing = false;
            return;
        }
        // A copy, so removing used arcs leaves archiFuoriLineaUscentiDaLoc untouched.
        HashSet<Integer> archiCandidati = new HashSet<Integer>(
                archiFuoriLineaUscentiDaLoc.get(ultimaStazione));
        // Drops arcs already used as direct or reverse; after A→B (id 10) with reverse B→A (id
        // 11), arc 11 is not offered from B.
        for (DatiCorridoioArco dca : parzialeLinea) {
            archiCandidati.remove(dca.idArco);
            archiCandidati.remove(dca.idArcoInverso);
        }
        // Order follows HashSet iteration, not arc id or name.
        for (int idArco : archiCandidati) {
            DatiArco da = archiFuoriLinea.get(idArco);
            // Label is destination name, then " - ", then the arc description.
            listData.add(new IntegerString(idArco, this.io.getInfrastruttura()
                    .getNomeLocalita(da.idLocalitaDestinazione, dtc.getID())
                    + " - "
                    + da.mappaDescrizioni.get(dtc.getID())));
        }
        jListArchiSuccessivi.setListData(listData);
        refreshing = false;
    }

    /**
     * Rebuilds the right list from parzialeLinea; nothing else is touched.
     */
    private void refreshLinea() {
        refreshing = true;
        Vector<IntegerString> listData = new Vector<IntegerString>();
        for (DatiCorridoioArco dca : parzialeLinea) {
            // id_arco normale -> arco inverso
            String s;
            DatiArco daD = archiFuoriLinea.get(dca.idArco);
            DatiArco daI = archiFuoriLinea.get(dca.idArcoInverso);
            // Row text is "origin (direct arc description) -> destination (reverse arc
            // description)".
            s = this.io.getInfrastruttura().getNomeLocalita(
                    daD.idLocalitaProvenienza, dtc.getID())
                    + " (";
            s += daD.mappaDescrizioni.get(dtc.getID()) + ") -> ";
            s += this.io.getInfrastruttura().getNomeLocalita(
                    daD.idLocalitaDestinazione, dtc.getID())
                    + " (";
            s += daI.mappaDescrizioni.get(dtc.getID()) + ")";
            // The row's integer is its index, which the right-list handlers use as an index into
            // parzialeLinea.
            IntegerString is = new IntegerString(listData.size(), s);
            listData.add(is);
        }
        jListNuovaLinea.setListData(listData);
        refreshing = false;
    }

    /**
     * Left empty: the save button is always enabled, and the save handler itself rejects a blank
     * name.
     */
    @Override
    public void aggiornaBottoneSalva() {
        // non necessaria
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonSalva;
    /**
     * Items are IntegerString pairs of arc id and description, filled by
     * jListNuovaLineaMouseClicked.
     */
    private javax.swing.JComboBox<IntegerString> jComboBoxArcoContrario;
    /**
     * Items are locality descriptions, turned back into localities through localitaFuoriLinea.
     */
    private javax.swing.JComboBox<String> jComboBoxStazionePartenza;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JList<IntegerString> jListArchiSuccessivi;
    private javax.swing.JList<IntegerString> jListNuovaLinea;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTextField jTextNomeLinea;
    // End of variables declaration//GEN-END:variables
}
