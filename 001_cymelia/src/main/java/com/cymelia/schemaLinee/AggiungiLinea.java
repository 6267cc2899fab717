/*
 * A modal dialog that lists the lines which can still be added to the line schema and returns the
 * user's choice, with a direction flag. The constructor restores the saved window position and
 * sorts the lines by their description for the given code type. For each line it rebuilds the
 * origin and destination from the infrastructure arcs, walks the outbound arcs to collect the
 * line's localities, marks lines with an incomplete layout as invalid, and drops lines whose
 * usable stations are all already in the schema. The choice is returned in the protected fields,
 * which are set by aggiungi before close saves the position.
 */
package com.cymelia.schemaLinee;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

public class AggiungiLinea extends javax.swing.JDialog implements AcceleratedWindow {

    /**
     * Set to true only by aggiungi after a selectable line was chosen; it stays false on cancel,
     * on window close, or when the combo is empty.
     */
    protected boolean premutoOk = false;
    /**
     * True when the line is to be added in the reverse direction, that is when aggiungi received
     * dritto == false.
     */
    protected boolean lineaRovescia = false;
    /**
     * Set when no line can be inserted, after the warning has been shown; the dialog itself does
     * not act on it.
     */
    protected boolean nonVisualizzare = false;
    /**
     * Maps a line's description to its id, in case-insensitive order, so descriptions differing
     * only in case share one entry and the later line's id replaces the earlier one.
     */
    protected TreeMap<String, Integer> mapDescrizioneLinea;
    protected int idLineaSelezionata;
    protected SchemaLinee rm;
    protected Set<String> setLocalitaSenzaLayout;
    /**
     * Key is the description wrapped in red HTML, exactly as it is shown in the combo; value is
     * the plain description used in the warning message.
     */
    protected Map<String, String> mapStringheLineeNonValide = new HashMap<>();
    private JButton jButtonAggiungiDritto;
    private JButton jButtonAggiungiRovescio;
    private JButton jButtonAnnulla;
    private JComboBox<String> jComboBoxLinea;

    public AggiungiLinea(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    //costruttore richiamato per riempire la combo con le linee possibili
    public AggiungiLinea(SchemaLinee rm, boolean modal, ResourceBundle testi, Collection<Integer> idLineeInserite, Collection<DatiLinea> collectionLinee, int idTipoCodice) {

        super(rm, modal);

        this.rm = rm;
        initComponents();

        // The same saved-values key is used by close, so the position chosen here is what close
        // stores again.
        Map<String, Object> valoriSalvati = rm.trenoBase.getValoriSalvati("SchemaLineeAggiungiLinea");

        //in caso di reset la posizione memorizzata sarebbe insensata
        //nel caso si fosse spostata precedentemente la finestra su uno schermo staccato
        //verifichiamo che la posiz. coincida con uno schermo in uso

        if (valoriSalvati.get("posX") == null || valoriSalvati.get("posY") == null) {
            // No stored position yet: place the dialog 50 px right and 100 px below the parent's
            // top-left corner.
            valoriSalvati.put("posX", rm.getLocation().x + 50);
            valoriSalvati.put("posY", rm.getLocation().y + 100);
        } else {
            Point p = new Point();
            p.x = Integer.parseInt(valoriSalvati.get("posX").toString());
            p.y = Integer.parseInt(valoriSalvati.get("posY").toString());
            // A stored point outside the bounds of the parent's device default configuration, for
            // example left from a screen no longer attached, is replaced by the same default
            // offset.
            if (!rm.getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds().contains(p)) {
                valoriSalvati.put("posX", rm.getLocation().x + 50);
                valoriSalvati.put("posY", rm.getLocation().y + 100);
            }
        }

        SalvataggiFrame.carica(this, valoriSalvati);

        // Case-insensitive ordering makes both the combo order and the lookups in aggiungi ignore
        // case.
        mapDescrizioneLinea = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (DatiLinea dl : collectionLinee) {
            // Lines with no description for idTipoCodice never reach the combo.
            if (dl.mappaDescrizioni.containsKey(idTipoCodice)) {
                mapDescrizioneLinea.put(dl.mappaDescrizioni.get(idTipoCodice), dl.getID());

                Set<Integer> setLocalitaVisitate = new HashSet<>();                
                // Both ends come from chaining the line's DN/DC arcs, and either one is null when
                // the line has no such arcs.
                Integer destinazione = getIdLocalitaDestinazioneLinea(dl.getID());
                Integer idLocalitaProvenienza = getIdLocalitaProvenienzaLinea(dl.getID());
                
                if (destinazione == null || idLocalitaProvenienza == null) {//linea non percorribile
                    // The line has already been put in mapDescrizioneLinea, so it stays listed and
                    // is shown in red rather than hidden.
                    mapStringheLineeNonValide.put("<html><font color=red>" + dl.mappaDescrizioni.get(idTipoCodice) + "</font></html>", dl.mappaDescrizioni.get(idTipoCodice));
                    continue;
                }
                // The origin is always in the set, so lineaNonValida never receives an empty set
                // from here.
                setLocalitaVisitate.add(idLocalitaProvenienza);
                // Without an outbound arc list for the line, only the origin is checked for layout
                // and insertion.
                if (rm.prm.mapLineaListaArchiAndata.containsKey(dl.getID())) {
                    // Walks the outbound arcs from the origin toward the destination, collecting
                    // each locality once. The loop ends when the destination is reached, or when
                    // no unvisited arc continues from the current locality.
                    while (!Objects.equals(idLocalitaProvenienza, destinazione)) {
                        boolean avanzato = false;
                        for (DatiArco da : rm.prm.mapLineaListaArchiAndata.get(dl.getID())) {
                            // Picks the first arc leaving the current locality whose end is not
                            // yet visited, so a cycle cannot make the walk loop forever.
                            if (da.idLocalitaProvenienza == idLocalitaProvenienza && !setLocalitaVisitate.contains(da.idLocalitaDestinazione)) {
                                setLocalitaVisitate.add(da.idLocalitaDestinazione);
                                idLocalitaProvenienza = da.idLocalitaDestinazione;
                                avanzato = true;
                                break;
                            }
                        }
                        if (!avanzato) {
                            break;
                        }
                    }
                }                

                //verifichiamo che tutte le localita della linea abbiano un layout associato
                if (lineaNonValida(setLocalitaVisitate)) {
                    mapStringheLineeNonValide.put("<html><font color=red>" + dl.mappaDescrizioni.get(idTipoCodice) + "</font></html>", dl.mappaDescrizioni.get(idTipoCodice));
                    continue;
                }
                //verifichiamo, tra le località con layout, che quelle della stazione siano tutte presenti o meno.
                //se sono tutte presenti, la linea non va inserita
                //se solo alcune sono presenti, si permette di inserirla
                if (idLineeInserite.contains(dl.getID()) && lineaGiaInseritaECompleta(setLocalitaVisitate)) {
                    mapDescrizioneLinea.remove(dl.mappaDescrizioni.get(idTipoCodice));
                }
            }
        }

        //se non c'è nessuna linea inseribile, non visualizzare la combo mostrando un messaggio
        if (mapDescrizioneLinea.isEmpty()) {
            TrenoOptionPane.showMessageDialog(rm, testi.getString("SchemaLinee.nessunaLineaInseribile"), testi.getString("SchemaLinee.nessunaLineaInseribileTitolo"), JOptionPane.WARNING_MESSAGE);
            nonVisualizzare = true;
        }

        // Clears any items before filling; the combo follows the sorted key order of
        // mapDescrizioneLinea.
        jComboBoxLinea.removeAllItems();

        for (Map.Entry<String, Integer> e : mapDescrizioneLinea.entrySet()) {
            // Matching by plain description maps an entry back to its red HTML form, which is the
            // key aggiungi looks up to refuse the choice.
            if (mapStringheLineeNonValide.containsValue(e.getKey())) {
                jComboBoxLinea.addItem("<html><font color=red>" + e.getKey() + "</font></html>");
            } else {
                jComboBoxLinea.addItem(e.getKey());
            }
        }

        setTitle(testi.getString("SchemaLinee.aggiungiLineaTitolo"));
        jButtonAggiungiDritto.setText(testi.getString("SchemaLinee.aggiungiLineaDritta"));
        jButtonAggiungiRovescio.setText(testi.getString("SchemaLinee.aggiungiLineaRovescia"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

    }

    /**
     * Returns the first locality of the line, or null when the line has no DN or DC arc.
     */
    private Integer getIdLocalitaProvenienzaLinea(Integer idLinea) {
        Set<DatiArco> archiLinea = new HashSet<>();
        for (DatiArco da : rm.interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (idLinea.equals(da.idLinea) && (IDatiArco.UsoArco.DN.equals(da.usoArco) || IDatiArco.UsoArco.DC.equals(da.usoArco))) {
                archiLinea.add(da);
            }
        }
        
        // With no arcs there is no chain, and getFirst below would otherwise throw.
        if(archiLinea.isEmpty()){
            return null;
        }

        // The chain grows at both ends. The first arc met is the seed, and arcs that connect to
        // neither end stay in archiLinea and are ignored.
        LinkedList<DatiArco> res = new LinkedList<>();
        int sizePrecedente = 0;
        // Repeats full passes until a pass removes nothing. An arc that connects only after
        // another has been placed is caught in a later pass. Example: arcs B→C and A→B with seed
        // B→C; A→B is added at the front because its end B equals the first start B.
        while (archiLinea.size() != sizePrecedente) {
            sizePrecedente = archiLinea.size();
            Iterator<DatiArco> it = archiLinea.iterator();
            while (it.hasNext()) {
                DatiArco dal = it.next();
                if (!IDatiArco.UsoArco.DN.equals(dal.usoArco) && !IDatiArco.UsoArco.DC.equals(dal.usoArco)) {
                    continue;
                } else if (res.isEmpty()) {
                    res.add(dal);
                    it.remove();
                    continue;
                }

                // Appends an arc that starts where the chain currently ends.
                if (dal.idLocalitaProvenienza == res.getLast().idLocalitaDestinazione) {
                    res.addLast(dal);
                    it.remove();
                    continue;
                }

                // Prepends an arc that ends where the chain currently starts.
                if (dal.idLocalitaDestinazione == res.getFirst().idLocalitaProvenienza) {
                    res.addFirst(dal);
                    it.remove();
                }
            }
        }
        
        // Start locality of the front arc, A in the A→B, B→C example.
        return res.getFirst().idLocalitaProvenienza;
    }
    
    /**
     * Builds the same chain as getIdLocalitaProvenienzaLinea but returns its far end, or null when
     * the line has no DN or DC arc.
     */
    private Integer getIdLocalitaDestinazioneLinea(Integer idLinea) {
        Set<DatiArco> archiLinea = new HashSet<>();
        for (DatiArco da : rm.interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (idLinea.equals(da.idLinea) && (IDatiArco.UsoArco.DN.equals(da.usoArco) || IDatiArco.UsoArco.DC.equals(da.usoArco))) {
                archiLinea.add(da);
            }
        }
        
        if(archiLinea.isEmpty()){
            return null;
        }

        LinkedList<DatiArco> res = new LinkedList<>();
        int sizePrecedente = 0;
        while (archiLinea.size() != sizePrecedente) {
            sizePrecedente = archiLinea.size();
            Iterator<DatiArco> it = archiLinea.iterator();
            while (it.hasNext()) {
                DatiArco dal = it.next();
                if (!IDatiArco.UsoArco.DN.equals(dal.usoArco) && !IDatiArco.UsoArco.DC.equals(dal.usoArco)) {
                    continue;
                } else if (res.isEmpty()) {
                    res.add(dal);
                    it.remove();
                    continue;
                }

                if (dal.idLocalitaProvenienza == res.getLast().idLocalitaDestinazione) {
                    res.addLast(dal);
                    it.remove();
                    continue;
                }

                if (dal.idLocalitaDestinazione == res.getFirst().idLocalitaProvenienza) {
                    res.addFirst(dal);
                    it.remove();
                }
            }
        }
        
        // End locality of the back arc, C in the A→B, B→C example.
        return res.getLast().idLocalitaDestinazione;
    }

    @Override
    public void close() {
        // Stores the current window position under the key the constructor read, so the next
        // dialog opens where this one was.
        Map<String, Object> valoriSalvati = rm.trenoBase.getValoriSalvati("SchemaLineeAggiungiLinea");
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }

    /**
     * Interface hooks with an empty body: this dialog has nothing to print or save.
     */
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    /**
     * Shared by the two add buttons and the Enter key. With no selection it just closes, leaving
     * premutoOk false like a cancel.
     */
    private void aggiungi(boolean dritto) {
        if (jComboBoxLinea.getSelectedItem() != null) {
            String s = jComboBoxLinea.getSelectedItem().toString();
            // Red entries are refused with a warning that names the plain description, and the
            // dialog stays open.
            if (mapStringheLineeNonValide.containsKey((String) jComboBoxLinea.getSelectedItem())) {
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(rm.testi.getString("SchemaLinee.lineaNonInseribile"), mapStringheLineeNonValide.get(s)), rm.testi.getString("SchemaLinee.lineaNonInseribileTitolo"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            premutoOk = true;
            // Looks up the id by the displayed text; red entries never get here, so the text is
            // always a plain description key.
            idLineaSelezionata = mapDescrizioneLinea.get(jComboBoxLinea.getSelectedItem().toString());
            // The straight button and Enter pass true, and the reverse button passes false.
            lineaRovescia = !dritto;
        }
        // Reached after a valid choice or with no selection; the position is saved in both cases.
        close();
    }

    //il seguente codice rigurada la grafica dell'interfaccia
    private void initComponents() {

        jButtonAnnulla = new JButton();
        jButtonAggiungiDritto = new JButton();
        jComboBoxLinea = new JComboBox<>();
        jButtonAggiungiRovescio = new JButton();

        // Every close path, including the window's close box, goes through close via
        // formWindowClosing, so the position is saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });


        jButtonAggiungiDritto.setText("jButton2");
        jButtonAggiungiDritto.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAggiungiDrittoActionPerformed(evt);
            }
        });

        // Enter in the combo is handled on key release and acts like the straight add button.
        jComboBoxLinea.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jComboBoxLineaKeyReleased(evt);
            }
        });

        jButtonAggiungiRovescio.setText("jButton1");
        jButtonAggiungiRovescio.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAggiungiRovescioActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The combo stretches to the full width; the two add buttons sit on the left and Cancel on
        // the right, after a gap of at least 155 px that grows with the window.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jComboBoxLinea, 0, -1, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButtonAggiungiDritto)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jButtonAggiungiRovescio)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 155, Short.MAX_VALUE)
                                        .addComponent(jButtonAnnulla)))
                        .addContainerGap())
        );
        // The combo on top, then a flexible gap, then the three buttons aligned on their text
        // baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jComboBoxLinea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonAnnulla)
                                .addComponent(jButtonAggiungiDritto)
                                .addComponent(jButtonAggiungiRovescio))
                        .addContainerGap())
        );
        //gli bisogna dare le dimensioni facendo il pack
        pack();
    }

    private void jComboBoxLineaKeyReleased(java.awt.event.KeyEvent evt) {
        // Only Enter acts; other keys keep the combo's normal behaviour.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            aggiungi(true);
        }
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jButtonAggiungiDrittoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAggiungiDrittoActionPerformed
        aggiungi(true);
    }//GEN-LAST:event_jButtonAggiungiDrittoActionPerformed

    private void jButtonAggiungiRovescioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAggiungiRovescioActionPerformed
        aggiungi(false);
    }//GEN-LAST:event_jButtonAggiungiRovescioActionPerformed

    //la linea non è valida se non ha località o se contiene una località con layout incompleto
    private boolean lineaNonValida(Set<Integer> setLocalitaVisitate) {

        // Returns true as soon as one locality has an incomplete layout, according to
        // isLayoutIncompleto.
        for (int idLocalita : setLocalitaVisitate) {
            DatiLocalita dl = rm.interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);

            if (rm.prm.isLayoutIncompleto(dl)) {
                return true;
            }
        }

        // An empty set also counts as invalid, since there is nothing to place.
        if (setLocalitaVisitate.isEmpty()) {
            return true;
        }

        return false;
    }

    //true se tutte le stazioni/bivi utilizzabili della linea sono già inseriti nello schema
    private boolean lineaGiaInseritaECompleta(Set<Integer> setLocalitaVisitate) {
        // Returns false at the first STAJUN locality that should be in the schema but is not; an
        // empty set gives true.
        for (int idLocalita : setLocalitaVisitate) {
            DatiLocalita dl = rm.interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);

            // With no set of usable localities, every STAJUN locality of the line must already be
            // inserted.
            if (rm.prm.setIdLocalitaUtilizzabili == null) {
                if (rm.prm.isSTAJUN(dl) && !rm.prm.mapLocalitaSchemaInserite.containsKey(dl.idLocalita)) {
                    return false;
                }

                continue;
            }

            // Otherwise only STAJUN localities in setIdLocalitaUtilizzabili count, so a missing
            // locality outside that set does not keep the line available.
            if (rm.prm.isSTAJUN(dl) && rm.prm.setIdLocalitaUtilizzabili.contains(dl.idLocalita) && !rm.prm.mapLocalitaSchemaInserite.containsKey(dl.idLocalita)) {
                return false;
            }
        }

        // No required locality is missing, so the caller drops the line from the list when it is
        // already inserted.
        return true;
    }

}
