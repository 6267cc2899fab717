package com.cymelia.occupazioneBinari;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeNoEquivalentTrainPartException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.strutture.DatiColoredListCellModel;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.awt.Color;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JPanel;

/**
 * Track-occupation panel for one location: builds the coloured train list and links arriving and
 * departing trains into a connection (giro treni).
 */
public class OccupazioneBinariPanel extends JPanel implements Exportable {

    
    private static final Color COLORE_PIAZZAMENTO_INDETERMINATO = Color.gray;
    private static final Color COLORE_ELEMENTI_CONNECTION_MANCANTI = Color.red;
    private static final Color COLORE_ELEMENTI_CONNECTION_FUORI_ORDINE = new Color(78, 183, 255);
    private IDatiLocalita localita;
    private ResourceBundle testi;
    private OccupazioneBinariForm obf;
    
    private InterfacciaOrario interfacciaOrario;
    protected List<DatiOccupazioneBinario> listaOccupazioniBinario;
    
    
    /**
     * Builds one list entry per train passage (TrenoPassaggioGiorno) found in the occupations,
     * skipping descriptors that belong to a manoeuvre. Returns null when no occupations are
     * loaded, and an empty list when there are occupations but no eligible trains.
     */
    protected LinkedList<DatiColoredListCellModel> getListaNomiTreni() {
        
        if (this.listaOccupazioniBinario == null) return (null);
        
        LinkedList<DatiColoredListCellModel> res = new LinkedList<>();
        Map<IDTreno, Set<DatiColoredListCellModel>> resPerTreno = new HashMap<>();
        // A passage seen in an arrival is not added again from a departure or from a later
        // occupation, so the first occupation in list order decides its colour.
        Set<TrenoPassaggioGiorno> treniInseriti = new HashSet<>();
        
        Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
        
        while (iDOB.hasNext()) {
            
            DatiOccupazioneBinario dob = iDOB.next();
            
            // inserimento treni in arrivo:
            
            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                
                // Descriptors with datiManovra are manoeuvre legs, not timetable trains, so they
                // never appear in the list.
                if ((dt.datiManovra == null) && (! treniInseriti.contains(dt.trenoPassaggio))){
                    
                    DatiColoredListCellModel dclcr = new DatiColoredListCellModel(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, resPerTreno);
                    
                    // colore e gruppo di ordinamento secondo lo stato dell'occupazione:
                    treniInseriti.add(dt.trenoPassaggio);
                    // Precedence: missing connection parts (red, group 2) beats out-of-order parts
                    // (light blue, group 1), which beats an unknown track (grey, group 3). A train
                    // with none of these keeps the default colour and group.
                    if (dob.isPezziCorrispondenzaMancanti()){
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_ELEMENTI_CONNECTION_MANCANTI;
                        dclcr.gruppoOrdinamento = 2;
                    } else if (dob.isPezziCorrispondenzaFuoriOrdine()) {
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_ELEMENTI_CONNECTION_FUORI_ORDINE;
                        dclcr.gruppoOrdinamento = 1;
                    } else if (dob.idBinarioPiazzamento == null) {
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_PIAZZAMENTO_INDETERMINATO;
                        dclcr.gruppoOrdinamento = 3;
                    }
                    
                    // Entries whose value is null are dropped, but the passage is already marked
                    // as inserted, so it will not be retried from a later descriptor.
                    if (dclcr.getValore() != null) {
                    
                        // contains/indexOf rely on the equals of DatiColoredListCellModel, so two
                        // distinct passages can match. The existing entry is replaced only if it
                        // is already coloured; an uncoloured entry wins and the new one is
                        // discarded.
                        if (res.contains(dclcr)) {

                            // in collezione: controllo "colorati":

                            int i = res.indexOf(dclcr);
                            DatiColoredListCellModel dm = res.get(i);

                            if (dm.foregroundNotSelected != null) {
                                // The replacement moves to the end of the list; the final sort
                                // makes that harmless. The per-train set is kept in step, because
                                // the cell model receives resPerTreno at construction.
                                DatiColoredListCellModel dclcrOld = res.remove(i);  // tolgo il vecchio e metto il nuovo
                                Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                                if (s == null) {
                                    s = new HashSet<>();
                                    resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                                }
                                if (dclcrOld != null) s.remove(dclcrOld);
                                res.add(dclcr);
                                s.add(dclcr);
                            }

                        } else {
                            res.add(dclcr);
                            Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                            if (s == null) {
                                s = new HashSet<>();
                                resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                            }
                            s.add(dclcr);

                        }
                    }
                }
            }
            
            // inserimento treni in partenza:
            
            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                
                // Same rules as the arrival loop; a passage already taken from an arrival is
                // skipped here.
                if ((dt.datiManovra == null) && (! treniInseriti.contains(dt.trenoPassaggio))){
                    
                    DatiColoredListCellModel dclcr = new DatiColoredListCellModel(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, resPerTreno);
                    
                    // colore e gruppo di ordinamento secondo lo stato dell'occupazione:
                    treniInseriti.add(dt.trenoPassaggio);
                    if (dob.isPezziCorrispondenzaMancanti()){
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_ELEMENTI_CONNECTION_MANCANTI;
                        dclcr.gruppoOrdinamento = 2;
                    } else if (dob.isPezziCorrispondenzaFuoriOrdine()) {
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_ELEMENTI_CONNECTION_FUORI_ORDINE;
                        dclcr.gruppoOrdinamento = 1;
                    } else if (dob.idBinarioPiazzamento == null) {
                        dclcr.foregroundNotSelected = OccupazioneBinariPanel.COLORE_PIAZZAMENTO_INDETERMINATO;
                        dclcr.gruppoOrdinamento = 3;
                    }
                    
                    if (dclcr.getValore() != null) {
                    
                        if (res.contains(dclcr)) {

                            // in collezione: controllo "colorati":

                            int i = res.indexOf(dclcr);
                            DatiColoredListCellModel dm = res.get(i);

                            if (dm.foregroundNotSelected != null) {
                                DatiColoredListCellModel dclcrOld = res.remove(i);  // tolgo il vecchio e metto il nuovo
                                Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                                if (s == null) {
                                    s = new HashSet<>();
                                    resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                                }
                                if (dclcrOld != null) s.remove(dclcrOld);
                                res.add(dclcr);
                                s.add(dclcr);
                            }

                        } else {
                            res.add(dclcr);
                            Set<DatiColoredListCellModel> s = resPerTreno.get(dclcr.getTrenoPassaggio().getIDTreno());
                            if (s == null) {
                                s = new HashSet<>();
                                resPerTreno.put(dclcr.getTrenoPassaggio().getIDTreno(), s);
                            }
                            s.add(dclcr);

                        }
                    }
                }
            }

        }
        
        // Order comes only from ComparatoreOccupazioneTreni, not from the insertion order above.
        Collections.sort(res, new ComparatoreOccupazioneTreni());
        return (res);
        
    }
    
    /**
     * Links the occupation holding tp with the next occupation on the same track into a
     * connection. Returns the resulting connection, or null when nothing was linked, the user
     * declined, or an error was shown. With iniziaGruppoAzioni the changes are grouped for the
     * action manager and committed only when no exception is raised.
     */
    private DatiTrenoCorrispondente collegaTreni(TrenoPassaggio tp, boolean iniziaGruppoAzioni) {
        
        DatiTrenoCorrispondente dtc = null;
        
        // cercaDob returns [start occupation, end occupation, following occupation]; any slot may
        // be null.
        DatiOccupazioneBinario[] r = cercaDob(tp);
        
        DatiOccupazioneBinario datiOccupazioneInizio = r[0];
        DatiOccupazioneBinario datiOccupazioneFine = r[1];
        DatiOccupazioneBinario datiOccupazioneSuccessivo = r[2];
        
        // Without a start occupation or a following one there is nothing to connect to, so the
        // user is warned and nothing changes.
        if (datiOccupazioneInizio == null || datiOccupazioneSuccessivo == null) {
            TrenoOptionPane.showMessageDialog(OccupazioneBinariPanel.this,
                    testi.getString("OccupazioneBinari.warningSelezionatoTrenoInPartenza"), 4);
            return null;
        }
        
        // percorso is 0-based while passaggio is 1-based, hence the -1. A transit (no stop) on
        // either side cannot take part in a connection.
        if (datiOccupazioneInizio.isPassaggio()) {
            TrenoPassaggioGiorno tpg = datiOccupazioneInizio.descrittorePartenza.get(0).trenoPassaggio;
            DatiPercorsoLocalita dpl = (DatiPercorsoLocalita) interfacciaOrario.getTreni().getPercorso(tpg.idTreno).get(tpg.passaggio - 1);
            if (dpl.tipoPassaggio.isTransito()) return null;
        }
        if (datiOccupazioneSuccessivo.isPassaggio()) {
            TrenoPassaggioGiorno tpg = datiOccupazioneSuccessivo.descrittorePartenza.get(0).trenoPassaggio;
            DatiPercorsoLocalita dpl = (DatiPercorsoLocalita) interfacciaOrario.getTreni().getPercorso(tpg.idTreno).get(tpg.passaggio - 1);
            if (dpl.tipoPassaggio.isTransito()) return null;
        }
        
        // Case 1: tp has no end occupation, and the following occupation is on the same track as
        // the start. idBinarioPiazzamento of the following occupation is unboxed without a null
        // check.
        if (datiOccupazioneFine == null && datiOccupazioneInizio.idBinarioPiazzamento != null) {
            DatiOccupazioneBinario dob = datiOccupazioneSuccessivo;
            if (dob.idBinarioPiazzamento.intValue() == datiOccupazioneInizio.idBinarioPiazzamento.intValue()) {
                // The following occupation has only departures, so it is merged with the start's
                // arrivals into a new or existing connection.
                if (dob.descrittoreArrivo.isEmpty()) {
                    try {
                        if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                        if (datiOccupazioneInizio.idCorrispondenza != 0) {
                            dtc = interfacciaOrario.getManovre().getGiroTreni(datiOccupazioneInizio.idCorrispondenza);
                            // Works on a copy, so the stored connection is untouched until
                            // setGiroTreni. An idCorrispondenza of 0 means no connection exists
                            // yet.
                            dtc = new DatiTrenoCorrispondente(dtc);
                        } else {
                            dtc = interfacciaOrario.getManovre().creaGiroTreni();
                            dtc.idLocalita = localita.getID();
                        }

                        for (DescrittoreTreno dt : datiOccupazioneInizio.descrittoreArrivo) {
                            if (dt.datiManovra == null) {
                                TrenoPassaggioCorrispondenza tpc = dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true);
                                dtc.idTreniInArrivo.add(tpc);
                                Integer idBin = ((DatiPercorsoLocalita) interfacciaOrario.getTreni().getPercorso(dt.trenoPassaggio.idTreno)
                                        .get(dt.trenoPassaggio.passaggio - 1)).idBinarioPiazzamento;
                                // Trains with no track are placed on the shared track.
                                // refreshStazioneLocked brackets each call to hold off station
                                // refreshes while the placement changes; it is not reset if
                                // setPiazzamento throws.
                                if (idBin == null) {
                                    obf.ob.refreshStazioneLocked = true;
                                    interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                    obf.ob.refreshStazioneLocked = false;
                                }
                            }
                        }

                        for (DescrittoreTreno dt : dob.descrittorePartenza) {
                            if (dt.datiManovra == null) {
                                TrenoPassaggioCorrispondenza tpc = dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(false);
                                dtc.idTreniInPartenza.add(tpc);
                                Integer idBin = ((DatiPercorsoLocalita) interfacciaOrario.getTreni().getPercorso(dt.trenoPassaggio.idTreno)
                                        .get(dt.trenoPassaggio.passaggio - 1)).idBinarioPiazzamento;
                                if (idBin == null) {
                                    obf.ob.refreshStazioneLocked = true;
                                    interfacciaOrario.getTreni().setPiazzamento(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio, dob.idBinarioPiazzamento);
                                    obf.ob.refreshStazioneLocked = false;
                                }
                            }
                        }
                        
                        // An unbalanced connection (arrival and departure counts differ) is saved
                        // only after confirmation. Response 11 is treated as acceptance; otherwise
                        // the stored version is reloaded.
                        if (interfacciaOrario.getManovre().isConnectionBilanciata(dtc)) {
                            interfacciaOrario.getManovre().setGiroTreni(dtc);
                        } else {
                            int response = TrenoOptionPane.showConfirmDialog(obf, testi.getString("OccupazioneBinari." +
                                                        "warningNumeroTreniArrivoPartenzaDiverso"), "",
                                                        7, 4);
                            if (response == 11) {
                                interfacciaOrario.getManovre().setGiroTreni(dtc, false);
                            } else {
                                dtc = interfacciaOrario.getManovre().getGiroTreni(dtc.getIDCorrispondenza());
                            }
                        }
                        
                        if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        
                    } catch (PermessiException | ConflittoCorrispondenzeException | PiazzamentoException ex) {
                        dtc = null;
                        int messageType = 2;
                        if (ex instanceof ConflittoCorrispondenzeException) {
                            Integer exMsgType = ((ConflittoCorrispondenzeException)ex).getMessageType();
                            if (exMsgType != null) messageType = exMsgType;
                        }
                        TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", messageType);
                    }
                } else if (! dob.descrittoreArrivo.isEmpty() && ! dob.descrittorePartenza.isEmpty()) {
                    try {
                        if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                                dtc = interfacciaOrario.getManovre().getGiroTreni(dob.idCorrispondenza);
                                if (dtc == null && dob.descrittoreArrivo.size() == 1 && dob.descrittorePartenza.size() == 1 &&
                                        dob.descrittoreArrivo.getFirst().trenoPassaggio.idTreno.equals(dob.descrittorePartenza.getFirst().trenoPassaggio.idTreno)) {
                                    dtc = interfacciaOrario.getManovre().creaGiroTreni();
                                    dtc.idLocalita = localita.getID();
                                    dtc.idTreniInArrivo.add(dob.descrittoreArrivo.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                    dtc.idTreniInPartenza.add(dob.descrittorePartenza.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                                } else {
                                    // When getGiroTreni returned null and the single-train
                                    // shortcut did not apply, this copies a null connection.
                                    dtc = new DatiTrenoCorrispondente(dtc);
                                }
                                
                                if (dtc != null) {
                                    // These arrivals are added without the datiManovra filter or
                                    // track placement used in the branch above.
                                    for (DescrittoreTreno dt : datiOccupazioneInizio.descrittoreArrivo) {
                                        dtc.idTreniInArrivo.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                                    }

                                    obf.ob.refreshStazioneLocked = true;
                                    if (interfacciaOrario.getManovre().isConnectionBilanciata(dtc)) {
                                        interfacciaOrario.getManovre().setGiroTreni(dtc);
                                    } else {
                                        int response = TrenoOptionPane.showConfirmDialog(obf, testi.getString("OccupazioneBinari." +
                                                                    "warningNumeroTreniArrivoPartenzaDiverso"), "",
                                                                    7, 4);
                                        if (response == 11) {
                                            interfacciaOrario.getManovre().setGiroTreni(dtc, false);
                                        } else {
                                            dtc = interfacciaOrario.getManovre().getGiroTreni(dtc.getIDCorrispondenza());
                                        }
                                    }
                                    // Not reached when setGiroTreni throws; the catch below does
                                    // not clear the lock.
                                    obf.ob.refreshStazioneLocked = false;
                                }
                        
                        if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        
                    } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                        dtc = null;
                        TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
                    }
                }
            }
        } else if (datiOccupazioneFine != null && datiOccupazioneInizio == datiOccupazioneFine && datiOccupazioneFine.idBinarioPiazzamento != null) {
            DatiOccupazioneBinario dob = datiOccupazioneSuccessivo;
            if (dob.idBinarioPiazzamento.intValue() == datiOccupazioneInizio.idBinarioPiazzamento.intValue()) {
                try {
                    if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                    dtc = interfacciaOrario.getManovre().getGiroTreni(datiOccupazioneInizio.idCorrispondenza);
                    // Same single-train seeding as above, applied to the start occupation.
                    if (dtc == null && datiOccupazioneInizio.descrittoreArrivo.size() == 1 && datiOccupazioneInizio.descrittorePartenza.size() == 1 &&
                            datiOccupazioneInizio.descrittoreArrivo.getFirst().trenoPassaggio.idTreno.equals(datiOccupazioneInizio.descrittorePartenza.getFirst().trenoPassaggio.idTreno)) {
                        dtc = interfacciaOrario.getManovre().creaGiroTreni();
                        dtc.idLocalita = localita.getID();
                        dtc.idTreniInArrivo.add(datiOccupazioneInizio.descrittoreArrivo.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                        dtc.idTreniInPartenza.add(datiOccupazioneInizio.descrittorePartenza.getFirst().trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                    }
                    if (dtc != null) {
                        for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                            dtc.idTreniInArrivo.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(true));
                        }
                        for (DescrittoreTreno dt : dob.descrittorePartenza) {
                            dtc.idTreniInPartenza.add(dt.trenoPassaggio.toTrenoPassaggioCorrispondenza(false));
                        }
                        
                        obf.ob.refreshStazioneLocked = true;
                        // Saved without the balance check; an imbalance here surfaces as
                        // ConflittoCorrispondenzeNoEquivalentTrainPartException.
                        interfacciaOrario.getManovre().setGiroTreni(dtc);
                        obf.ob.refreshStazioneLocked = false;
                    }
                    
                    if (iniziaGruppoAzioni) interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    
                } catch (ConflittoCorrispondenzeNoEquivalentTrainPartException ex) {
                    String message = MessageFormat.format(
                                "Trains within connection have no equivalent trainset parts at station {0}:\n{1}",
                                ex.getDatiLocalita().getDescrizioneDefault(),ex.getDescrizioneCorrispondenza());
                    int ret = TrenoOptionPane.showConfirmDialog(obf, message,
                            "", 7);
                    if (ret == 11) {
                        try {
                            interfacciaOrario.getManovre().setGiroTreni(dtc, false);
                        } catch (PermessiException | ConflittoCorrispondenzeException ex2) {
                            dtc = null;
                            // This shows the message of the first exception, not ex2.
                            TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
                        }
                    }
                    obf.ob.refreshStazioneLocked = false;
                } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                    dtc = null;
                    TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
                    obf.ob.refreshStazioneLocked = false;
                }
            }
        }
        
        // When neither case applies (different tracks or unknown placement), this is still null.
        return (dtc);
    }
    
}
