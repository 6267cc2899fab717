package com.cymelia.occupazioneBinari;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.orarioGrafico.AreaNumeroTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/*
 * OccupazioneBinariPanel.java
 */
public class OccupazioneBinariPanel extends JPanel implements Exportable {

    private IDatiLocalita localita;
    private IDatiTipoCodice tipoCodice;
    private ResourceBundle testi; 
    private OccupazioneBinariForm obf;
    private InterfacciaOrario interfacciaOrario;
    private boolean scenarioEditabile;
    private Point pIniziale = null;
    //semplice compensazione dell'offset rispetto alle coordinate di partenza delle aree numero treno
    private double offsetX = 0.0d;
    protected List<DatiOccupazioneBinario> listaOccupazioniBinario;
    private HashSet<AreaNumeroTreno> areeNumeriTreni;
    private HashSet<AreaManovra> areeManovre;
    private TrenoPassaggio trenoSelezionato;
    private DatiManovra manovraSelezionata;
    private TrenoPassaggio idTrenoDaSpostare;
    private Point startRettangoloSelezione = null;
    private Point endRettangoloSelezione = null;
    private Set<IDTreno> setTreniSelezionati = null;
    private Set<TrenoPassaggio> setTrenoPassaggioSelezionati = null;
    private boolean isSelectMode = false;
    private final MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");

    private Set<DatiTrenoCorrispondente> getGiriSelezionati() {
        Set<DatiTrenoCorrispondente> connSet = new HashSet<DatiTrenoCorrispondente>();
        Rectangle2D rettagoloSelezione = getOffsetSelectionRectangle();
        for (AreaNumeroTreno ant : areeNumeriTreni) {
            if (ant.isPartOfArea(rettagoloSelezione)) {
                DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(ant.idTreno, ant.passaggio.intValue());
                if (dtc != null) {
                    connSet.add(dtc);
                }
            }
        }
        return connSet;
    }

    private void formMouseClicked(MouseEvent evt) {
        Rectangle2D rettagoloSelezione = getRectangleFromPoints(startRettangoloSelezione, endRettangoloSelezione);
        // The popup for the area selection opens only on a right click inside a drawn rectangle
        // whose corners are at least 5 px apart. Anything shorter is treated as a plain click, and
        // the selection is cleared in the else branch.
        if ((evt.getButton() == MouseEvent.BUTTON3) && (rettagoloSelezione != null) && (startRettangoloSelezione.distance(endRettangoloSelezione) >= 5d) && rettagoloSelezione.contains(evt.getPoint())) {
            Set<IDTreno> treniSelezionatiSenzaTransiti = getSetTreniSelezionati();
            // With no trains in the area, no menu is shown at all. The item texts below then keep
            // the counts of the previous selection.
            if (treniSelezionatiSenzaTransiti.isEmpty()) {return;}
            jMenuItemCreateConnectionSelectedArea.setVisible(!treniSelezionatiSenzaTransiti.isEmpty());
            jMenuItemCreateConnectionSelectedArea.setText(MessageFormat.format(testi.getString("OccupazioneBinari.createConnectionSelectedArea"), treniSelezionatiSenzaTransiti.size()));
            // This reads the field setTreniSelezionati directly, so it relies on
            // getSetTreniSelezionati() having filled it just above. If that ordering changes, this
            // line can fail on null.
            jMenuItemMoveToTrack.setVisible(!setTreniSelezionati.isEmpty());
            jMenuItemMoveToTrack.setText(MessageFormat.format(testi.getString("OccupazioneBinari.moveToTrackSelectedArea"), setTreniSelezionati.size()));
            
            Set<DatiTrenoCorrispondente> dtcSet = getGiriSelezionati();
            jMenuItemRemoveConnections.setText(MessageFormat.format(testi.getString("OccupazioneBinari.deleteConnectionsSelectedArea"), dtcSet.size()));
            jMenuItemRemoveConnections.setVisible(!dtcSet.isEmpty());
            
            if (jMenuItemCreateConnectionSelectedArea.isVisible() || jMenuItemMoveToTrack.isVisible() || jMenuItemRemoveConnections.isVisible()) {
                jPopupMenuAreaSelezione.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        } else {
            // Any click that does not act on a selection resets the selection state before the
            // click is handled again.
            startRettangoloSelezione = null;
            endRettangoloSelezione = null;
            setTreniSelezionati = null;
            setTrenoPassaggioSelezionati = null;
            isSelectMode = false;
            // A left click only anchors a new selection rectangle at the click point and clears
            // the selected train. Shift turns on select mode. The train areas below are never
            // tested for a left click.
            if ((evt.getButton() == MouseEvent.BUTTON1)) {
                trenoSelezionato = null;
                startRettangoloSelezione = evt.getPoint();
                endRettangoloSelezione = evt.getPoint();
                if (evt.isShiftDown()) {
                    isSelectMode = true;
                }
                return;
            }
            try {
                for (AreaNumeroTreno ant : areeNumeriTreni) {
                    // The hit test subtracts offsetX, rounded to whole pixels, because the train
                    // number areas were laid out in coordinates without the panel offset. The
                    // manovre areas below use the same compensation.
                    if (ant.seleziona(evt.getX() - (int) Math.round(offsetX), evt.getY())) {

                        if (evt.getButton() == MouseEvent.BUTTON3) {
                            Boolean corrispondenzaPasseggeri = null;
                            // The first connection at this location that matches both the train
                            // and its pass decides the passenger checkbox. If none is found, the
                            // value stays null and the checkbox is disabled.
                            for (DatiTrenoCorrispondente dtc : interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID())) {
                                TrenoPassaggioCorrispondenza trenoPassaggio = dtc.findTrenoPassaggioCorrispondenza(ant.idTreno);
                                if ((trenoPassaggio != null) && (trenoPassaggio.getPassaggio() == ant.passaggio.intValue())) {
                                    corrispondenzaPasseggeri = trenoPassaggio.corrispondenzaPasseggeri;
                                    break;
                                }
                            }
                            // Always true here, so only the composition popup is ever shown and
                            // the rotabile branch cannot be reached.
                            boolean isComposizione = true;

                            // The menu shows the first and last stops of the train's whole route.
                            // Those are its origin and destination, not the neighbours of this
                            // location.
                            DatiPercorsoLocalita dplOrigin = interfacciaOrario.getTreni().getPercorso(ant.idTreno).getFirst();
                            DatiPercorsoLocalita dplDest = interfacciaOrario.getTreni().getPercorso(ant.idTreno).getLast();
                            String strOrigin = interfacciaOrario.getInfrastruttura().getNomeLocalita(dplOrigin.idLocalita, tipoCodice.getID());
                            String strDest = interfacciaOrario.getInfrastruttura().getNomeLocalita(dplDest.idLocalita, tipoCodice.getID());
                            // Names over 28 characters are cut to 25 plus "...", so at most 28
                            // characters are shown. For example, a 30-character name becomes 25
                            // characters followed by "...".
                            if (strOrigin.length() > 28) {
                                strOrigin = strOrigin.substring(0, 25) + "...";
                            }
                            if (strDest.length() > 28) {
                                strDest = strDest.substring(0, 25) + "...";
                            }
                            String strDepartureTime = (timeFormatter.format(dplOrigin.oraPartenza.intValue()));
                            String strArrivalTime = (timeFormatter.format(dplDest.oraArrivo.intValue()));
                            if (isComposizione) {
                                jMenuItemTrenoC.setText(ant.numeroTreno);
                                jMenuItemTrenoOriginC.setText(MessageFormat.format(testi.getString("OccupazioniBinari.luogoOraPartenza"), strOrigin, strDepartureTime));
                                jMenuItemTrenoDestinationC.setText(MessageFormat.format(testi.getString("OccupazioniBinari.luogoOraArrivo"), strDest, strArrivalTime));
                                jMenuItemPasseggeri.setEnabled(corrispondenzaPasseggeri != null);
                                jMenuItemPasseggeri.setSelected(Boolean.TRUE.equals(corrispondenzaPasseggeri));
                                jPopupMenuComposizione.show(evt.getComponent(), evt.getX(), evt.getY());
                            } else {
                                jMenuItemTrenoR.setText(ant.numeroTreno);
                                jMenuItemTrenoOriginR.setText(MessageFormat.format(testi.getString("OccupazioniBinari.luogoOraPartenza"), strOrigin, strDepartureTime));
                                jMenuItemTrenoDestinationR.setText(MessageFormat.format(testi.getString("OccupazioniBinari.luogoOraArrivo"), strDest, strArrivalTime));
                                jPopupMenuRotabile.show(evt.getComponent(), evt.getX(), evt.getY());
                            }
                            // The train is stored as selected after its popup is shown. The menu
                            // actions read trenoSelezionato when they run, after this handler has
                            // finished.
                            trenoSelezionato = new TrenoPassaggio(ant.idTreno, ant.passaggio.intValue());
                        }

                        // The double-click branch never runs, because every BUTTON1 click returns
                        // early at the start of the else branch.
                        if ((evt.getClickCount() > 1) && (evt.getButton() == MouseEvent.BUTTON1) && (scenarioEditabile)) {
                            //doppio click: si riassegna il piazzamento corrente al treno selezionato, in un unico gruppo di azioni
                            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                            for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
                                for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                                    // Only plain train occurrences are reassigned. Descriptors
                                    // that carry a manovra are skipped. Both arrival and departure
                                    // lists are scanned, so each matching entry gets
                                    // setPiazzamento with its own track's idBinarioPiazzamento.
                                    if ((dt.datiManovra == null)
                                            && (dt.trenoPassaggio.idTreno.equals(ant.idTreno))
                                            && (dt.trenoPassaggio.passaggio == ant.passaggio.intValue())) {
                                        try {
                                            interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                        } catch (PiazzamentoException e) {
                                        }
                                    }
                                }
                                for (DescrittoreTreno dt : dob.descrittorePartenza) {
                                    if ((dt.datiManovra == null)
                                            && (dt.trenoPassaggio.idTreno.equals(ant.idTreno))
                                            && (dt.trenoPassaggio.passaggio == ant.passaggio.intValue())) {
                                        try {
                                            interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                        } catch (PiazzamentoException e) {
                                        }
                                    }
                                }
                            }
                            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        }

                        // Only the first train area hit is handled. Because of this return, the
                        // manovre are never checked when a train is under the cursor.
                        return;
                    }
                }
                // This is reached only when no train area was hit, and it commits the actions
                // group with no matching start in this handler.
                interfacciaOrario.getAzioniManager().commitGruppoAzioni();
            } catch (PermessiException ex) {
                TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
            }

            // A manovra popup opens for every overlapping area hit by the right click, so the last
            // one hit ends up in manovraSelezionata.
            for (AreaManovra am : areeManovre) {
                if (am.seleziona(evt.getX() - (int) Math.round(offsetX), evt.getY()) && (evt.getButton() == MouseEvent.BUTTON3)) {
                    //ci troviamo su di una manovra
                    manovraSelezionata = am.dm;
                    jMenuItemEditManovra.setText(testi.getString("OccupazioneBinari.modificaManovra"));
                    jPopupMenuManovra.show(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        }
    }

    private void jMenuItemSpostaBinarioCActionPerformed(ActionEvent evt) {
        if (!scenarioEditabile) {
            return;
        }
        LinkedList<String> temp = new LinkedList<String>();

        String binarioSelezionato = null;

        DatiOccupazioneBinario dobInteressato = null;

        Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
        // The loop stops at the first occupation that holds the selected train. That train may
        // appear in both the arrival and departure descriptors of it.
        while (iDOB.hasNext() && (dobInteressato == null)) {
            DatiOccupazioneBinario dob = iDOB.next();
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                if (dt.trenoPassaggio.equals(trenoSelezionato)) {
                    dobInteressato = dob;
                }
            }
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                if (dt.trenoPassaggio.equals(trenoSelezionato)) {
                    dobInteressato = dob;
                }
            }
        }

        if (dobInteressato != null) {//si crea una lista di binari da un TreeMap per ordinarli per posizione
            Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
            // The tracks are keyed by posizione so the dialog lists them in station order. Two
            // tracks with the same posizione keep only the one stored last.
            TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<Integer, DatiBinario>();

            for (DatiBinario db : mapDatiBinario.values()) {
                tmBinari.put(db.posizione, db);
            }

            for (DatiBinario db : tmBinari.values()) {
                String s = db.getDescrizione(tipoCodice);
                temp.addLast(s);
                if (db.idBinario == dobInteressato.idBinarioPiazzamento.intValue()) {
                    // The entry for the current track is preselected in the dialog.
                    binarioSelezionato = s;
                }
            }
            Object o = TrenoOptionPane.showInputDialog(obf, testi.getString("OccupazioneBinari.binarioDestinazione"), "", 5, null, temp.toArray(), binarioSelezionato);//NOI18N
            if (o != null) {
                // The choice is matched back to a track by its description text. Every track whose
                // description is the same gets applied in turn, so descriptions are expected to be
                // unique.
                for (DatiBinario db : mapDatiBinario.values()) {
                    String s = db.getDescrizione(tipoCodice);
                    if (s.equals(o.toString())) {
                        // The local occupation is updated before setPiazzamento runs. If that call
                        // throws, the panel's data has already changed even though the model is
                        // unchanged.
                        dobInteressato.idBinarioPiazzamento = db.idBinario;
                        try {
                            interfacciaOrario.getTreni().setPiazzamento(trenoSelezionato.getIDTreno(), trenoSelezionato.getPassaggio(), db.idBinario);
                        } catch (PermessiException ex) {
                            TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                        } catch (PiazzamentoException ex) {
                            TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                }
            }
        }
        // Conflicts are recomputed even when the dialog was cancelled or no occupation was found.
        CercaConflitti.rilevaConflitti(listaOccupazioniBinario, interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID()), true);
    }

    private void formMousePressed(MouseEvent evt) {//GEN-FIRST:event_formMousePressed
        if (evt.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        // The press point is saved for a drag even when no train area is under it.
        // idTrenoDaSpostare is not cleared on a miss, and when areas overlap, the last one hit
        // wins.
        pIniziale = evt.getPoint();
        if (areeNumeriTreni == null) {
            return;
        }
        for (AreaNumeroTreno ant : areeNumeriTreni) {
            if (ant.seleziona(evt.getX() - (int) Math.round(offsetX), evt.getY())) {
                idTrenoDaSpostare = new TrenoPassaggio(ant.idTreno, ant.passaggio.intValue());
            }
        }
        repaint();
    }

    private boolean isTrainToBeMoved(Point p1, Point p2) {
        if ((p1 == null) || (p2 == null)) {
            return false;
        }
        double dx = Math.abs(p1.getX() - p2.getX());
        double dy = Math.abs(p1.getY() - p2.getY());
        // True when the drag is steep: the horizontal move must stay below dy / tan(60°), about
        // 0.577·dy. A 10 px vertical drag allows under 5.77 px sideways, so mostly vertical drags
        // count as moving a train.
        return (dx < (dy / (Math.tan(Math.toRadians(60d)))));
    }

    // Variables declaration - do not modify
    private JMenuItem jMenuItemCreateConnectionSelectedArea;
    private JMenuItem jMenuItemEditManovra;
    private JMenuItem jMenuItemMoveToTrack;
    private JCheckBoxMenuItem jMenuItemPasseggeri;
    private JMenuItem jMenuItemRemoveConnections;
    private JMenuItem jMenuItemTrenoC;
    private JMenuItem jMenuItemTrenoDestinationC;
    private JMenuItem jMenuItemTrenoDestinationR;
    private JMenuItem jMenuItemTrenoOriginC;
    private JMenuItem jMenuItemTrenoOriginR;
    private JMenuItem jMenuItemTrenoR;
    private JPopupMenu jPopupMenuAreaSelezione;
    private JPopupMenu jPopupMenuComposizione;
    private JPopupMenu jPopupMenuManovra;
    private JPopupMenu jPopupMenuRotabile;
    // End of variables declaration

}
