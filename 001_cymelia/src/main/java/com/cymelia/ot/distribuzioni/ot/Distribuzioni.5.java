package com.cymelia.ot.distribuzioni.ot;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeMutableTreeNode;
import com.cymelia.ot.distribuzioni.DistribuzioniUtils;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    private boolean inizializzato;
    private int arrotondamento = Distribuzioni.ARROTONDAMENTO_DEFAULT;

    private TreeMap<String, Integer> corrispondenzeSetSim;
    private Map<Integer, AreaSimulazione> listaSetSim;
    private DefaultTreeModel defaultTreeModel;
    private DistribuzioniTreeMutableTreeNode root;
    private GruppiTreniTableModel gruppiTreniTM;
    private Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> mapTreni;
    private Map<DistribuzioniTreeMutableTreeNode, RenderableIDTreno> mapTreniInversa;
    private IDatiTipoCodice tipoCodice;
    private DistributionsManagerTableModel managerTM;

    private Map<Integer, AssignDistributionsTableModel> assignmentTMMap;

    private boolean editing = false;

    private List<DatiTipoDiLocalitaDistr> gruppiStazioneDisponibili;

    private int oraInizio;
    private int durata;

    private DatePicker datePickerDataGruppiTreni;
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabelOffPeakTitle;
    private JLabel jLabelOnPeakTitle;
    private JList<String> jListSetSimulazione;
    private JPopupMenu jPopupMenu;
    private JTabbedPane jTabbedPaneDistributions;
    private JTable jTableAssignDistributionsOffPeak;
    private JTable jTableAssignDistributionsOnPeak;
    private JTable jTableDistributionsManager;
    private JTable jTableGruppiTreni;
    private JTextArea jTextAreaTreni;
    private JTextField jTextDurata;
    private JTextField jTextFieldArrotondamento;
    private JTextField jTextOraInizio;
    private JTree jTreeIniziale;

    private void jButtonAddNewDistributionActionPerformed(ActionEvent evt) {
        editing = false;
        GeneraDistribuzioneDialog gd = new GeneraDistribuzioneDialog(this,
                this,
                "", testi, arrotondamento);
        gd.setVisible(true);
    }


    private void jButtonGruppiAutomaticiActionPerformed(ActionEvent evt) {
        // Keyed by category (folder) name, then family name, so two families with the same
        // description under one category merge into one automatic group.
        Map<String, Map<String, HashSet<DistribuzioniTreeMutableTreeNode>>> mapFamiglie = new HashMap<>();
        ArrayList<DistribuzioniTreeMutableTreeNode> categorie = DistribuzioniTreeMutableTreeNode.properCast(root.children());
        for (DistribuzioniTreeMutableTreeNode dtmtn1 : categorie) {
            String nomeFolder = (dtmtn1.getUserObject() == null ? "" : dtmtn1.getUserObject().toString());
            ArrayList<DistribuzioniTreeMutableTreeNode> famiglie = DistribuzioniTreeMutableTreeNode.properCast(dtmtn1.children());
            for (DistribuzioniTreeMutableTreeNode dtmtn2 : famiglie) {
                String nomeFamiglia = (dtmtn2.getUserObject() == null ? "" : dtmtn2.getUserObject().toString());
                HashSet<DistribuzioniTreeMutableTreeNode> temp = null;
                if (!mapFamiglie.containsKey(nomeFolder)) {
                    mapFamiglie.put(nomeFolder,
                            new HashMap<String, HashSet<DistribuzioniTreeMutableTreeNode>>());
                }
                if (!mapFamiglie.get(nomeFolder).containsKey(nomeFamiglia)) {
                    temp = new HashSet<>();
                    mapFamiglie.get(nomeFolder).put(nomeFamiglia, temp);
                } else {
                    temp = mapFamiglie.get(nomeFolder).get(nomeFamiglia);
                }
                ArrayList<DistribuzioniTreeMutableTreeNode> treni = DistribuzioniTreeMutableTreeNode.properCast(dtmtn2.children());
                for (DistribuzioniTreeMutableTreeNode dtmtn3 : treni) {
                    // Only trains not yet in a group are collected, so running this again never
                    // moves a train out of a group assigned by hand.
                    if (dtmtn3.getDelayGroupID() == null) {
                        temp.add(dtmtn3);
                    }
                }
            }
        }
        // New group ids start one above the highest existing id; with ids 3 and 7 present, the
        // first automatic group gets 8. With no groups the first id is 1.
        LinkedList<DatiGruppoTreni> listaDatiGruppo = gruppiTreniTM.listaDatiGruppo;
        int maxGruppo = 0;
        for (Iterator<DatiGruppoTreni> iDG = listaDatiGruppo.iterator(); iDG.hasNext(); ) {
            DatiGruppoTreni dg = iDG.next();
            maxGruppo = Math.max(dg.idGruppo, maxGruppo);
        }
        maxGruppo++;
        for (Iterator<String> iFolder = mapFamiglie.keySet().iterator(); iFolder.hasNext(); ) {
            String nomeFolder = iFolder.next();
            for (Iterator<String> iGruppi = mapFamiglie.get(nomeFolder).keySet().iterator(); iGruppi.hasNext(); ) {
                String nomeGruppo = iGruppi.next();
                HashSet<DistribuzioniTreeMutableTreeNode> setTreni = mapFamiglie.get(nomeFolder).get(nomeGruppo);
                // A family whose trains are all grouped already yields an empty set and gets no
                // group, so no id is used for it.
                if (setTreni.isEmpty()) {
                    continue;
                }
                DatiGruppoTreni dg = new DatiGruppoTreni();
                dg.idGruppo = maxGruppo;
                dg.nome = nomeGruppo;
                dg.folder = nomeFolder;
                dg.colore = getRandomColor();

                for (Iterator<DistribuzioniTreeMutableTreeNode> iDTMTN = setTreni.iterator(); iDTMTN.hasNext(); ) {
                    DistribuzioniTreeMutableTreeNode dtmtn = iDTMTN.next();
                    dtmtn.setDelayGroupId(maxGruppo);
                }
                listaDatiGruppo.add(dg);
                maxGruppo++;
            }
        }
        // Both the table and the whole tree are refreshed, since the tree nodes now show new group
        // ids.
        gruppiTreniTM.aggiorna();
        defaultTreeModel.reload();
    }

    private void jTableGruppiTreniMouseClicked(MouseEvent evt) {
    }


    /**
     * A group stays only if at least one tree node carries its id; the iterator's remove is used
     * so the list can shrink while it is walked.
     */
    private void jButtonRimuoviGruppiVuotiActionPerformed(ActionEvent evt) {

        for (Iterator<DatiGruppoTreni> iDG = gruppiTreniTM.listaDatiGruppo.iterator(); iDG.hasNext(); ) {
            DatiGruppoTreni dg = iDG.next();
            boolean trovato = false;
            for (DistribuzioniTreeMutableTreeNode d : mapTreniInversa.keySet()) {
                Integer id = d.getDelayGroupID();
                // The Integer is unboxed against the int id; the null check comes first because
                // unboxing a null would throw.
                if (id != null && id == dg.idGruppo) {
                    trovato = true;
                }
            }
            if (!trovato) {
                iDG.remove();
            }
        }

        gruppiTreniTM.fireTableDataChanged();
    }

    private void jButtonGruppoActionPerformed(ActionEvent evt) {
        // Converts the view row to the model row so sorting the table does not pick the wrong
        // group; with no selection the -1 from getSelectedRow is rejected by the range check.
        int t = jTableGruppiTreni.convertRowIndexToModel(jTableGruppiTreni.getSelectedRow());
        if (t < 0 || t >= gruppiTreniTM.listaDatiGruppo.size()) {
            return;
        }
        DatiGruppoTreni dg = gruppiTreniTM.listaDatiGruppo.get(t);
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();
        if (treePaths == null) {
            return;
        }
        for (int i = 0; i < treePaths.length; i++) {
            TreePath tp = treePaths[i];
            DistribuzioniTreeMutableTreeNode dtn = (DistribuzioniTreeMutableTreeNode) tp.getLastPathComponent();
            // Selected category and family nodes are skipped; only train leaves take the group id.
            if (dtn.isTreno()) {
                dtn.setDelayGroupId(dg.idGruppo);
            }
        }
        jTreeIniziale.repaint();
    }

    private void jTreeInizialeMouseClicked(MouseEvent evt) {
        if (evt.getButton() == MouseEvent.BUTTON3) {
            jPopupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }


    /**
     * Clearing the group id marks the selected trains as individual, which also makes them
     * candidates again for automatic groups.
     */
    private void jButtonIndividualeActionPerformed(ActionEvent evt) {
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();
        if (treePaths == null) {
            return;
        }
        for (int i = 0; i < treePaths.length; i++) {
            TreePath tp = treePaths[i];
            DistribuzioniTreeMutableTreeNode dtn = (DistribuzioniTreeMutableTreeNode) tp.getLastPathComponent();
            if (dtn.isTreno()) {
                dtn.setDelayGroupId(null);
            }
        }
        jTreeIniziale.repaint();
    }


    private void jButtonCaricaActionPerformed(ActionEvent evt) {
        loadData();
    }

    private void jButtonSalvaActionPerformed(ActionEvent evt) {
        saveData();
    }

    /**
     * Parses the rounding step first, so a non-numeric value shows the dialog and leaves the tree
     * and the enabled state untouched; the field is then locked and the simulation-area list
     * disabled, so the step and area cannot change under a built tree.
     */
    private void jButtonConfermaListaActionPerformed(ActionEvent evt) {
        //confirm the rounding step and rebuild the trains tree
        try {
            arrotondamento = Integer.parseInt(jTextFieldArrotondamento.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.stepNonValido"),
                    "", 2);
            return;
        }
        jTextFieldArrotondamento.setEnabled(false);
        jTabbedPaneDistributions.setEnabled(true);
        jTableGruppiTreni.setEnabled(true);
        jListSetSimulazione.setEnabled(false);
        // The tree and both train maps are rebuilt from scratch on each confirm, so stale nodes
        // from a previous train list never remain.
        root.removeAllChildren();
        Map<Integer, DistribuzioniTreeMutableTreeNode> mapClassifiche = new HashMap<>();
        Map<Integer, DistribuzioniTreeMutableTreeNode> mapFamiglie = new HashMap<>();
        Map<Integer, Map<String, DistribuzioniTreeMutableTreeNode>> mapODTreni = new HashMap<>();
        mapTreni.clear();
        mapTreniInversa.clear();
        // Train numbers are resolved from the free text in the trains area; entries that do not
        // resolve come back as null and are skipped.
        for (IDTreno idTreno : interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaTreni.getText())) {
            if (idTreno == null) {
                continue;
            }
            DistribuzioniTreeMutableTreeNode classificheDTN = null;
            Integer idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
            if (!mapClassifiche.containsKey(idClassifica)) {
                classificheDTN = new DistribuzioniTreeMutableTreeNode();
                classificheDTN.setUserObject(interfacciaOrario.getDatiComuni().getCategorieTreni().
                        getCategoriaTrenoDaID(idClassifica).getDescrizione(tipoCodice));
                root.add(classificheDTN);
                mapClassifiche.put(idClassifica, classificheDTN);
            } else {
                classificheDTN = mapClassifiche.get(idClassifica);
            }


            DistribuzioniTreeMutableTreeNode famiglieDTN = null;
            // Single trains are grouped by origin-destination within their category, shown as
            // "(A-B)"; other trains are grouped by family id.
            if (idTreno.isTrenoSingolo()) {
                try {
                    LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                    String partenza = interfacciaOrario.getInfrastruttura().
                            getNomeLocalita(percorso.getFirst().idLocalita, tipoCodice.getID());
                    String arrivo = interfacciaOrario.getInfrastruttura().
                            getNomeLocalita(percorso.getLast().idLocalita, tipoCodice.getID());
                    String stringaOD = "(" + partenza + "-" + arrivo + ")";
                    Map<String, DistribuzioniTreeMutableTreeNode> mapODTreniClass = mapODTreni.get(idClassifica);
                    if (mapODTreniClass == null) {
                        mapODTreniClass = new HashMap<>();
                        mapODTreni.put(idClassifica, mapODTreniClass);
                    }
                    if (!mapODTreniClass.containsKey(stringaOD)) {
                        famiglieDTN = new DistribuzioniTreeMutableTreeNode();
                        famiglieDTN.setUserObject(stringaOD);
                        mapODTreniClass.put(stringaOD, famiglieDTN);
                    } else {
                        famiglieDTN = mapODTreniClass.get(stringaOD);
                    }
                    // This add runs even when the node already exists; re-adding a child of the
                    // same parent moves it to the end rather than duplicating it.
                    classificheDTN.add(famiglieDTN);

                } catch (Exception e) {
                }
            } else {
                // Family nodes are keyed by family id across all categories, so a family is
                // attached only under the category of its first train.
                int idFamiglia = idTreno.getIDFamiglia();
                if (!mapFamiglie.containsKey(idFamiglia)) {
                    famiglieDTN = new DistribuzioniTreeMutableTreeNode();
                    String stringaFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
                    try {
                        LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                        String partenza = interfacciaOrario.getInfrastruttura().
                                getNomeLocalita(percorso.getFirst().idLocalita, tipoCodice.getID());
                        String arrivo = interfacciaOrario.getInfrastruttura().
                                getNomeLocalita(percorso.getLast().idLocalita, tipoCodice.getID());
                        // The origin-destination prefix is optional: on failure the family keeps
                        // its plain description.
                        stringaFamiglia = "(" + partenza + "-" + arrivo + ") " + stringaFamiglia;
                    } catch (Exception e) {
                    }
                    famiglieDTN.setUserObject(stringaFamiglia);
                    classificheDTN.add(famiglieDTN);
                    mapFamiglie.put(idFamiglia, famiglieDTN);
                } else {
                    famiglieDTN = mapFamiglie.get(idFamiglia);
                }
            }
            // A train number listed twice yields one leaf only; the map key uses RenderableIDTreno
            // built from the same id, so its equality must match the one used in the put below.
            if (!mapTreni.containsKey(idTreno)) {
                DistribuzioniTreeMutableTreeNode trenoDTN = new DistribuzioniTreeMutableTreeNode();
                String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                trenoDTN.setUserObject(numeroTreno);
                trenoDTN.setTreno(null, new RenderableIDTreno(idTreno));
                famiglieDTN.add(trenoDTN);
                mapTreni.put(new RenderableIDTreno(idTreno), trenoDTN);
                mapTreniInversa.put(trenoDTN, new RenderableIDTreno(idTreno));
            }
        }
        // Children are sorted only after all inserts, because nodes are added in the order trains
        // come back from the timetable.
        DistribuzioniUtils.orderBranch(root);
        DistribuzioniUtils.refreshJTree(jTreeIniziale);
    }

    private void jButtonPopolaListaTreniActionPerformed(ActionEvent evt) {
        // An area must be selected before the time interval and station set can be resolved.
        if (jListSetSimulazione.getSelectedIndex() == -1) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.selezionareAreaSimulazione"),
                    2);
            return;
        }
        try {
            // These parse calls fail fast on non-numeric start or duration, and that reaches the
            // shared numeric-error dialog below.
            oraInizio = Integer.parseInt(jTextOraInizio.getText());
            durata = Integer.parseInt(jTextDurata.getText());
            TimeInterval timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerDataGruppiTreni.getDate(),
                    jTextOraInizio.getText(), jTextDurata.getText());
            String ss = jListSetSimulazione.getSelectedValue();
            HashSet<Integer> listaLocalita = new HashSet<>();
            // The selected display name maps to an area id, and that area's stations give the set
            // used to find trains in the interval.
            listaLocalita.addAll(listaSetSim.get(corrispondenzeSetSim.get(ss)).localitaComprese);
            Set<IDTreno> listaTreni = interfacciaOrario.getViste().getTreniLoc(timeInterval, listaLocalita);
            List<String> listaNumeriTreni = new ArrayList<>();
            for (IDTreno idT : listaTreni) {
                // A train is listed only when both it and its rolling-stock collection are active.
                if (interfacciaOrario.getTreni().isTrenoAttivo(idT)) {
                    Integer idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idT);
                    if (interfacciaOrario.getRotabili().isCollezioneAttiva(idCollezione)) {
                        listaNumeriTreni.add(interfacciaOrario.getTreni().getNumeroTreno(idT));
                    }
                }
            }
            // Numbers are sorted with the train-number comparator and joined with ", " so the list
            // can be edited and re-read by the confirm step.
            Collections.sort(listaNumeriTreni, new ComparatoreNumeroTreno());
            String treni = "";
            for (Iterator<String> iS = listaNumeriTreni.iterator(); iS.hasNext(); ) {
                String s = iS.next();
                treni = treni + s;
                if (iS.hasNext()) {
                    treni = treni + ", ";
                }
            }
            jTextAreaTreni.setText(treni);

        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"),
                    "", 2);
        }
    }


    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {
        // Ignores selection events fired while the combo box is filled during setup, before the
        // timetable data is ready.
        if (!inizializzato) {
            return;
        }
        String tcS = jComboBoxTipiCodice.getSelectedItem().toString();
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            // Matches by description; if none matches, the previous code type stays in use.
            if (dtc.getDescrizione().equals(tcS)) {
                tipoCodice = dtc;
                break;
            }
        }
        // Station groups depend on the code type, so they are reloaded before the assignment
        // tables and the list are refreshed.
        gruppiStazioneDisponibili = DatiTipoDiLocalitaDistr.getAll(interfacciaOrario, tipoCodice);
        updateAssignTM();
        aggiornaListaGruppiStazioni();

    }

    private void jTableAssignDistributionsOnPeakMouseClicked(MouseEvent evt) {

        onPeakTableNavigated();
    }

    /**
     * Model 0 of assignmentTMMap backs the on-peak table and model 1 the off-peak table; the two
     * methods below differ only in that index and in their components.
     */
    private void onPeakTableNavigated() {
        int row = jTableAssignDistributionsOnPeak.getSelectedRow();
        int col = jTableAssignDistributionsOnPeak.getSelectedColumn();
        // Runs before the -1 check, so the row lookup must handle -1 and return null, which shows
        // the "no group" label.
        String selTrainGroup = assignmentTMMap.get(0).getTrainGroupAtRow(row);
        jLabelOnPeakTitle.setText(testi.getString("Distribuzioni.onPeakSelected") + " " +
                (selTrainGroup == null ? testi.getString("Distribuzioni.nessunGruppoTreni") : selTrainGroup));
        if (row != -1 && col != -1) {
            Object selectedItem = assignmentTMMap.get(0).getValueAt(row, col);
            if (selectedItem == null) {
                return;
            }
            // Only String cells name a distribution; for other cell values the manager table is
            // not moved.
            if (selectedItem.getClass().equals(String.class)) {
                //Get index in distributions manager and set selection interval
                Integer dPos = managerTM.getDistributionPositionByName(selectedItem.toString());
                if (dPos == null) {
                    return;
                }
                // Converts the manager model index to a view row so the right row is selected when
                // the table is sorted.
                dPos = jTableDistributionsManager.convertRowIndexToView(dPos);
                jTableDistributionsManager.setRowSelectionInterval(dPos, dPos);
                Rectangle cellRect = jTableDistributionsManager.getCellRect(dPos, 0, true);
                jTableDistributionsManager.scrollRectToVisible(cellRect);
            }
            // Selection is added again after the manager table moves, so the clicked cell stays
            // highlighted.
            jTableAssignDistributionsOnPeak.addRowSelectionInterval(row, row);
            jTableAssignDistributionsOnPeak.addColumnSelectionInterval(col, col);
        }
    }

    private void jTableAssignDistributionsOffPeakMouseClicked(MouseEvent evt) {

        offPeakTableNavigated();

    }

    private void offPeakTableNavigated() {
        int row = jTableAssignDistributionsOffPeak.getSelectedRow();
        int col = jTableAssignDistributionsOffPeak.getSelectedColumn();
        String selTrainGroup = assignmentTMMap.get(1).getTrainGroupAtRow(row);
        jLabelOffPeakTitle.setText(testi.getString("Distribuzioni.offPeakSelected") + " " +
                (selTrainGroup == null ? testi.getString("Distribuzioni.nessunGruppoTreni") : selTrainGroup));

        if (row != -1 && col != -1) {
            Object selectedItem = assignmentTMMap.get(1).getValueAt(row, col);
            if (selectedItem == null) {
                return;
            }
            if (selectedItem.getClass().equals(String.class)) {
                //Get index in distributions manager and set selection interval
                Integer dPos = managerTM.getDistributionPositionByName(selectedItem.toString());
                if (dPos == null) {
                    return;
                }
                dPos = jTableDistributionsManager.convertRowIndexToView(dPos);
                jTableDistributionsManager.setRowSelectionInterval(dPos, dPos);
                Rectangle cellRect = jTableDistributionsManager.getCellRect(dPos, 0, true);
                jTableDistributionsManager.scrollRectToVisible(cellRect);
            }
            jTableAssignDistributionsOffPeak.addRowSelectionInterval(row, row);
            jTableAssignDistributionsOffPeak.addColumnSelectionInterval(col, col);
        }
    }
}
