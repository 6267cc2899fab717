package com.cymelia.ot.distribuzioni.ot;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.distribuzioni.DatiDistribuzione;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeMutableTreeNode;
import com.cymelia.ot.distribuzioni.DistribuzioniUtils;
import com.cymelia.strutture.IDatiTipoCodice;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;
import org.jfree.chart.ChartPanel;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener
{

    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    
    private ResourceBundle testi;       // testi relativi alla finestra attuale

    private int arrotondamento = ARROTONDAMENTO_DEFAULT;

    private DistribuzioniTreeMutableTreeNode root;        // nodo radice dell'albero delle cartelle distribuzioni - gruppi treni

    private GruppiTreniTableModel gruppiTreniTM;             // table model dei gruppi di treni selezionati per distribuzione

    private Map<DistribuzioniTreeMutableTreeNode, RenderableIDTreno> mapTreniInversa;    // ID dei treni dell'albero nei DistribuzioneTreeMutableTreeNode
    
    private IDatiTipoCodice tipoCodice;    // tipo di codici
   
    private DistributionsManagerTableModel managerTM;

    private Map<Integer, AssignDistributionsTableModel> assignmentTMMap;
    
    private int lastSelectedRow = -1;

    private int lastSelectedIndexInComboBox = 0;
    
    private boolean editing = false;              // true quando ha senso modificare la distribuzione selezionata
    
    private boolean rebuildingComboBox = false;   // true mentre la comboBox delle distribuzioni viene ricostruita
    
    private Date dateFrom = null,
                 dateTo = null;
        
    private Integer tailCut = null;
    private List<Boolean> weekdays = null;
         
    private Integer delayThrTop = null,
                    delayThrBottom = null;
    
    private Boolean cutStopsMinTime = null;
    
    private DistribuzioniXMLV2 distribuzioniXMLSave = null;    // salva le selezioni preliminari di un progetto o le distribuzioni generate
    
    private File saveFileOT = null;

    private Set<Distribution> cuttingDistributions = new HashSet<>();
    
    private int completeOperation;    // operazione da completare quando si conferma il dialog di intestazione distribuzioni reali

    // gruppi stazione
    private List<DatiTipoDiLocalitaDistr> gruppiStazioneSelezionati;
    
    // parametri generazione distribuzioni
    private int oraInizio, durata;

    private DatePicker datePickerDataGruppiTreni;
    private JComboBox<String> jComboBoxDistributions;
    private JList<String> jListSetSimulazione;
    private JPanel jPanelDistributionHistogram;
    private JTable jTableDistributionsManager;
    private JTextField jTextDurata;
    private JTextField jTextOraInizio;
    private JTree jTreeIniziale;

    private void jMenuItemNuovoGruppoActionPerformed(ActionEvent evt)
    {
        // trovo i nodi selezionati dall'albero
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();

        // se treePaths è valorizzato posso continuare
        if(treePaths != null)
        {
            DistribuzioniTreeMutableTreeNode bestParent = null;   // il gruppo di riferimento per il nuovo gruppo

            // foglie da aggiungere al nuovo gruppo
            HashSet<DistribuzioniTreeMutableTreeNode> dmtnLeafSet = new HashSet<>();

            // set di nodi non foglia, espansi in seguito fino alle foglie
            HashSet<DistribuzioniTreeMutableTreeNode> dmtnSet = new HashSet<>();

            // Each selected node is detached from its parent before collecting, so a train picked
            // both directly and through its group is still counted once by the sets. The last
            // selected level 2 or 3 node decides the reference group.
            for (int i = 0; i < treePaths.length; i++)
            {
                TreePath treePath = treePaths[i];
                DistribuzioniTreeMutableTreeNode dmtn = (DistribuzioniTreeMutableTreeNode) treePath.getLastPathComponent();
                DistribuzioniTreeMutableTreeNode dmtnParent = (DistribuzioniTreeMutableTreeNode) dmtn.getParent();

                // per un treno il gruppo di riferimento è il suo padre
                if(dmtn.getLevel() == 3)
                    bestParent = dmtnParent;

                // per un gruppo il gruppo di riferimento è il nodo stesso
                if(dmtn.getLevel() == 2)
                    bestParent = dmtn;

                // il nodo viene eliminato dal padre, poi è aggiunto al set delle foglie se è una foglia, al set dei nodi da espandere altrimenti
                dmtnParent.remove(dmtn);

                if(dmtn.isLeaf()) dmtnLeafSet.add(dmtn);
                else dmtnSet.add(dmtn);
            }

            // espande i nodi non foglia fino a raccogliere tutte le foglie
            while(!dmtnSet.isEmpty())
            {
                Iterator<DistribuzioniTreeMutableTreeNode> iDMTN = dmtnSet.iterator();
                DistribuzioniTreeMutableTreeNode dmtn = iDMTN.next();
                iDMTN.remove();

                if(dmtn.isLeaf())
                    dmtnLeafSet.add(dmtn);
                else
                {
                    // aggiungo i figli al set di nodi da controllare
                    Enumeration e = dmtn.children();
                    while(e.hasMoreElements())
                    {
                        DistribuzioniTreeMutableTreeNode newDmtn = (DistribuzioniTreeMutableTreeNode) e.nextElement();
                        dmtnSet.add(newDmtn);
                    }
                }
            }

            // se ci sono treni e un gruppo di riferimento creo il nuovo gruppo
            if(!dmtnLeafSet.isEmpty() && bestParent != null)
            {
                String s = TrenoOptionPane.showInputDialog(
                        this,
                        testi.getString("Distribuzioni.nomeGruppoTreni"),
                        bestParent.getUserObject());
                // If the input dialog is cancelled, s may be null and the new group is created
                // with that name.
                DistribuzioniTreeMutableTreeNode dmtnR = new DistribuzioniTreeMutableTreeNode(s);

                // il nuovo gruppo va nella cartella che contiene il gruppo di riferimento
                DistribuzioniTreeMutableTreeNode dmtnParent = (DistribuzioniTreeMutableTreeNode) bestParent.getParent();
                // The new group is a sibling of the reference group, inside the reference group's
                // folder at level 1.
                dmtnParent.add(dmtnR);

                Iterator<DistribuzioniTreeMutableTreeNode> iDMTN = dmtnLeafSet.iterator();
                while(iDMTN.hasNext())
                {
                    // Leaves that have no entry in mapTreniInversa, such as empty groups or
                    // folders, are skipped. A fresh node is built for each train from its train
                    // number instead of moving the old leaf.
                    RenderableIDTreno idTreno = mapTreniInversa.get(iDMTN.next());
                    if(idTreno != null)
                    {
                        DistribuzioniTreeMutableTreeNode dmtn = new DistribuzioniTreeMutableTreeNode(idTreno.getNumeroTreno(interfacciaOrario));
                        dmtnR.add(dmtn);
                    }
                }
            }

            DistribuzioniUtils.orderBranch(root);
            DistribuzioniUtils.refreshJTree(jTreeIniziale);
        }
    }

    private void jMenuItemRinominaActionPerformed(ActionEvent evt)
    {
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();

        if(treePaths != null && treePaths.length > 0)
        {
            // si considera solo il primo path selezionato
            int i = 0;
            TreePath treePath = null;
            // The loop stops at the first path, because treePath is set on the first pass, so only
            // the first selected node can be renamed even when it is a train.
            while(i < treePaths.length && treePath == null)
            {
                treePath = treePaths[i];
                DistribuzioniTreeMutableTreeNode dmtn = (DistribuzioniTreeMutableTreeNode) treePath.getLastPathComponent();

                // solo cartelle e gruppi di treni si possono rinominare
                if(dmtn.getLevel() < 3)
                {

                    String nomeCorrente = dmtn.getUserObject().toString();
                    String s = TrenoOptionPane.showInputDialog(this, "Nome gruppo treni?", nomeCorrente);

                    if(s != null)
                    {
                        // livello 1: cartella
                        if(dmtn.getLevel() == 1)
                        {
                            // se il nome non è disponibile non rinomina
                            if (!verificaNomeCartellaDisponibile(s))
                                return;

                            // The table model is updated with the old name before the node takes
                            // the new one, because nomeCorrente is the key used to find the rows.
                            gruppiTreniTM.aggiornaNomeCartellaTableModelGruppiTreni(nomeCorrente, s);
                        }
                        else
                        if(dmtn.getLevel() == 2)
                        {
                            // livello 2: gruppo di treni, nella cartella che lo contiene
                            String nomeCartella = ((DistribuzioniTreeMutableTreeNode)dmtn.getParent()).getUserObject().toString();

                            if(!verificaNomeGruppoTreniInCartellaDisponibile(nomeCartella, s))
                                return;

                            gruppiTreniTM.aggiornaNomeGruppoTableModelGruppiTreni(nomeCartella, nomeCorrente, s);
                        }

                        dmtn.setUserObject(s);

                        DistribuzioniUtils.orderBranch(root);
                        DistribuzioniUtils.refreshJTree(jTreeIniziale);
                    }

                }
            }                
        }
    }

    private void formWindowClosing(WindowEvent evt)
    {
        // This assumes the "Distribuzioni2" entry already exists in the saved defaults; the values
        // are written into that shared map, not into a copy.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("Distribuzioni2");
        
        SalvataggiFrame.salva(this, valoriSalvati);   
        
        valoriSalvati.put("Giornata", datePickerDataGruppiTreni.getDate());
        valoriSalvati.put("OraInizio", jTextOraInizio.getText());
        valoriSalvati.put("Durata", jTextDurata.getText());
        valoriSalvati.put("Step", arrotondamento);
        
        valoriSalvati.put("TaglioCode", tailCut);
        valoriSalvati.put("Weekdays", weekdays);
        
        valoriSalvati.put("CircolatoDa", dateFrom);
        valoriSalvati.put("CircolatoA", dateTo);
        
        valoriSalvati.put("SogliaRitardoMax", delayThrTop);
        valoriSalvati.put("SogliaRitardoMin", delayThrBottom);        
        
        valoriSalvati.put("TaglioFermate", cutStopsMinTime);
        
        // Values are saved before the frame is closed and the timetable interface is released, so
        // the widgets and fields can still be read.
        super.closeTrenoFrame();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    private void jMenuItemGruppaActionPerformed(ActionEvent evt)
    {
        // trovo i nodi selezionati dall'albero
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();

        // se treePaths è valorizzato posso continuare
        if(treePaths != null && treePaths.length > 0)
        {
            // un set per non processare più di uno stesso treno
            HashSet<DistribuzioniTreeMutableTreeNode> sdmtn = new HashSet<>();

            // gruppi di ritardo già assegnati ai treni selezionati:
            // si assegna a tutti solo se ne è stato trovato uno solo
            HashSet<Integer> distribuzioniTrovate = new HashSet<>();

            for (int i = 0; i < treePaths.length; i++)
            {
                TreePath treePath = treePaths[i];
                DistribuzioniTreeMutableTreeNode dmtn = (DistribuzioniTreeMutableTreeNode) treePath.getLastPathComponent();

                // Only level 3 nodes, which are trains, are considered; folders and groups in the
                // selection are ignored.
                if(dmtn.getLevel() == 3)
                {
                    Integer distr = dmtn.getDelayGroupID();
                    if(distr != null)
                        distribuzioniTrovate.add(distr);
                    sdmtn.add(dmtn);
                }
            }

            if(distribuzioniTrovate.size() == 1)
            {
                int idDistr = distribuzioniTrovate.iterator().next();
                for(DistribuzioniTreeMutableTreeNode dmtn : sdmtn)
                    dmtn.setDelayGroupId(idDistr);
            }

            DistribuzioniUtils.orderBranch(root);

            DistribuzioniUtils.refreshJTree(jTreeIniziale);
        }
    }

    private void jPanelDistributionsComponentShown(ComponentEvent evt)
    {
        // aggiorna le tabelle di assegnazione
        updateAssignTM();  
    }
    
    /**
     * Permette di modificare i parametri circa la scelta delle date di circolazione, il TailClipping e il ritardo,
     * prima di salvare i valori di assegnazione delle distribuzioni tra Peak e Off-Peak.
     * 
     */
    private void updateParametersIfNecessary()
    {
        // Assignments that use the "AUTO" distribution need the real distribution settings. The
        // peak table is key 0, queried with true, and the off-peak table is key 1, queried with
        // false.
        Distribution ad = new Distribution("AUTO");        
        
        List<Assignment> autoAssignments = new ArrayList<>();
        autoAssignments.addAll( assignmentTMMap.get(0).getDistributionAssignments(ad, true) );
        autoAssignments.addAll( assignmentTMMap.get(1).getDistributionAssignments(ad, false) );
        
        if (autoAssignments.isEmpty()) {
            completeSave();
            return;
        }
        
        // Code 1 tells completeOperation to save once the settings frame is confirmed. Any other
        // value runs real distribution generation instead.
        completeOperation = 1;

        RealDistributionsSettingsFrame settingsFrame = new RealDistributionsSettingsFrame(this, trenoBase);
        settingsFrame.setParameters(dateFrom, dateTo, tailCut, weekdays, delayThrTop, delayThrBottom, cutStopsMinTime);

        // This window stays disabled while the settings frame is open, so the user cannot change
        // assignments before completeOperation runs.
        setEnabled(false);
        settingsFrame.setVisible(true);     // poi il comando di salvataggio sarà invocato da RealDistributionsSettingsFrame

    }
    
    /**
     * Comando che completa l'operazione assegnata al RealDistributionsSettingsFrame (salva oppure genera le reali).
     * 
     */
    private void completeOperation()
    {
        if (completeOperation == 1)
            completeSave();
        else
            completeRealDistributionsGeneration();
    }
    
    private void completeSave()
    {
        distribuzioniXMLSave.scriviAssegnazioneDistribuzioni(
                interfacciaOrario,
                root,
                gruppiTreniTM.listaDatiGruppo, 
                gruppiStazioneSelezionati, jListSetSimulazione.getSelectedValue(),
                getAssignmentsMap(),
                tipoCodice.getDescrizione(),
                datePickerDataGruppiTreni.getDate(),
                arrotondamento, oraInizio, durata);
        
        String fs = saveFileOT.getAbsolutePath();
        // The ".distr" extension is added only when it is missing; for example "rete" becomes
        // "rete.distr", while "rete.distr" is kept as it is.
        if(!fs.endsWith(".distr"))
            fs += ".distr";

        distribuzioniXMLSave.salva(fs, "utf-8");

        // 11 is passed as the option type of the confirmation dialog.
        TrenoOptionPane.showConfirmDialog(
                this, 
                testi.getString("ManagerDistribuzioni.ConfermaSalvataggio"), 
                testi.getString("ManagerDistribuzioni.Conferma"), 11);
    }
    
    
    private void completeRealDistributionsGeneration()
    {
        Distribution ad = new Distribution("AUTO");        
        
        List<Assignment> autoAssignments = new ArrayList<>();
        autoAssignments.addAll( assignmentTMMap.get(0).getDistributionAssignments(ad, true) );
        autoAssignments.addAll( assignmentTMMap.get(1).getDistributionAssignments(ad, false) );
        
        // Each generated distribution is mapped to the AUTO assignments it replaces.
        Map<Distribution, List<Assignment>> autoMap = getAutomaticAssignments(autoAssignments);
        
        // The manager returns the distributions it did not add. Their assignments are skipped,
        // except for EMPTY ones, which are still assigned.
        List<Distribution> nonAddedDistrList = managerTM.addDistributions(autoMap.keySet(), true);        
        
        // aggiunge tutti i dati
        for (Distribution d : autoMap.keySet())
        {
            // salta le distribuzioni non aggiunte al manager, tranne quelle vuote
            if (nonAddedDistrList.contains(d) && d.type != DistributionType.EMPTY)
                continue;
            
            List<Assignment> aList = autoMap.get(d);
            
            if (aList != null)
                for (Assignment a : aList)
                    assignmentTMMap.get(a.peak? 0 : 1).addAssignment(a, d);
        }           
        
        // Both tables are refreshed once after all additions, not once per assignment.
        assignmentTMMap.get(0).fireTableDataChanged();
        assignmentTMMap.get(1).fireTableDataChanged();
    }

    private void jButtonAssignDistributionOffPeakActionPerformed(ActionEvent evt)
    {
        Distribution d = this.getSelectedDistribution();
        if (d == null)
            return;
        
        assignmentTMMap.get(1).assignDistribution(d);
    }

    private void jButtonAssignDistributionPeakActionPerformed(ActionEvent evt)
    {
        Distribution d = this.getSelectedDistribution();
        if (d == null)
            return;
        
        assignmentTMMap.get(0).assignDistribution(d);
    }

    private void jButtonAssignDistributionActionPerformed(ActionEvent evt)
    {
        Distribution d = this.getSelectedDistribution();
        if (d == null)            
            return;
        
        // Assigns the selected distribution to both the peak and the off-peak tables.
        for (Integer key : assignmentTMMap.keySet())
            assignmentTMMap.get(key).assignDistribution(d);
    }
    
    
    /**
     * Ritorna l'insieme di distribuzioni effettivamente utilizzate nelle tabelle di assegnazione.
     * 
     * @return Insieme delle distribuzioni distinte
     */
    private Set<Distribution> getUsedDistributions()
    {
        Set<Distribution> usedDistributions = new HashSet<>();
        
        for (Integer key : assignmentTMMap.keySet())
            usedDistributions.addAll( assignmentTMMap.get(key).getUsedDistributions() );
       
        // The combo box is rebuilt every time the used set is computed.
        redefineDistributionsComboBox();
        
        return usedDistributions;
    }

    private void jComboBoxDistributionsActionPerformed(ActionEvent evt)
    {
        // memorizza l'ultimo indice selezionato, tranne durante la ricostruzione della comboBox
        if (!rebuildingComboBox && jComboBoxDistributions.getSelectedIndex() != -1)
            lastSelectedIndexInComboBox = jComboBoxDistributions.getSelectedIndex();        
    }

    private void jButtonDeleteAllOffPeakActionPerformed(ActionEvent evt)
    {
        clearAssignments(false);
    }

    private void jButtonCopyPeakToOffPeak1ActionPerformed(ActionEvent evt)
    {
        // Copies from the peak table, key 0, into the off-peak table, key 1.
        assignmentTMMap.get(0).copySelections( assignmentTMMap.get(1) );
    }

    private void jButtonDeleteAllOnPeakActionPerformed(ActionEvent evt)
    {
        clearAssignments(true);
    }

    private void jButtonCopyPeakToOffPeakActionPerformed(ActionEvent evt)
    {
        // Copies from the off-peak table, key 1, into the peak table, key 0, which is the opposite
        // of what the method name says.
        assignmentTMMap.get(1).copySelections( assignmentTMMap.get(0) );
    }

    private void jButtonDeleteAllDistributionsActionPerformed(ActionEvent evt)
    {        
        if (managerTM.getDistributions().isEmpty()) return;
        
        // 7 and 5 are passed as the option and message types; only a return value of 11 counts as
        // confirmation.
        int r = TrenoOptionPane.showConfirmDialog(
                this,
                testi.getString("ManagerDistribuzioni.ConfermaEliminazioneTutteDistribuzioni"),
                testi.getString("ManagerDistribuzioni.Conferma"), 7, 5);
        
        // Manager and assignment tables are cleared together, so no assignment is left pointing to
        // a removed distribution.
        if (r == 11)
        {
            managerTM.clear();
            assignmentTMMap.get(0).clear();
            assignmentTMMap.get(1).clear();
        }
        
        redefineDistributionsComboBox();
    }

    private void jButtonAddDistributionFromFileActionPerformed(ActionEvent evt)
    {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String[] extensions = {".xml", ".distr", ".simsetup", ".csv", ".trenodistr"};
        FileFilter filter = new SimpleFilter(extensions);
        jfc.setFileFilter(filter);

        try
        {
            // The last directory is read from the "Distribuzioni" saved values. The exception is
            // swallowed, so missing saved data only leaves the chooser at its default directory.
            if (TrenoMain.defaultData.salvataggi.get("Distribuzioni").get("Directory") != null)
                jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("Distribuzioni").get("Directory"));
        }
        catch(Exception e){}   // non fare nulla se il salvataggio predefinito o la directory non sono disponibili

        int response = jfc.showOpenDialog(this);

        if(response == JFileChooser.APPROVE_OPTION)
        {
            File f = jfc.getSelectedFile();

            // The format is chosen by file extension only. ".xml" holds piecewise linear
            // distributions read by name as percentage maps, and ".distr" and ".simsetup" hold
            // distributions together with their assignments.
            if(f.getName().endsWith(".xml"))
            {
                LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(trenoBase);

                ioDistr.apriFileDistribuzioni(f.getAbsolutePath());

                List<String> listaNomiDistribuzioni = ioDistr.listaDistribuzioni();

                for(String nomeDistr : listaNomiDistribuzioni)
                {
                    DatiDistribuzione datiDistribuzione = ioDistr.leggiDistribuzioneLineareATratti(nomeDistr);
                    Map<Integer, Integer> pct = datiDistribuzione.percentualiDistribuzione;
                    managerTM.addDistribution(new Distribution(nomeDistr, pct));

                }
            }
            else if (f.getName().endsWith(".distr") || f.getName().endsWith(".simsetup"))
            {
                DistribuzioniXMLV2 distribuzioniXML = new DistribuzioniXMLV2(f, testi);

                Map<Distribution, List<Assignment>> distributionAssignments = distribuzioniXML.leggiAssegnazioneDistribuzioni();

                for(Distribution d : distributionAssignments.keySet())
                {
                    // The histogram is recalculated with the current rounding step before the
                    // distribution is added, so it matches the step used elsewhere in this window.
                    d.calculateHistogram(arrotondamento);
                    managerTM.addDistribution(d);
                }
            }
            else if (f.getName().endsWith(".csv"))
            {
                LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(trenoBase);
                
                Set<Distribution> setDistributionsFromR = ioDistr.leggiDistribuzioniDaR(f, arrotondamento);
                
                // Passing false to addDistributions here differs from the true used for generated
                // AUTO distributions.
                managerTM.addDistributions(setDistributionsFromR, false);
            }
            else if (f.getName().endsWith(".trenodistr"))
            {
                LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(trenoBase);
                
                Set<Distribution> setDistributionsFromR = ioDistr.leggiDistribuzioniDaTreno(f, arrotondamento);

                managerTM.addDistributions(setDistributionsFromR, false);
            }
        }     
        
        redefineDistributionsComboBox();
    }

    private void jButtonDeleteSelectedDistributionsActionPerformed(ActionEvent evt)
    {
        List<Integer> sRows = getSortedSelectedRows();
        
        if (sRows.isEmpty()) return;
        
        int ans = TrenoOptionPane.showConfirmDialog(this,
                testi.getString("ManagerDistribuzioni.ConfermaEliminazione"),
                testi.getString("ManagerDistribuzioni.ConfermaEliminazioneTitolo"),
                10);

        if(ans != 11) return;

        // Rows are removed from the highest model index down, so each removal leaves the indices
        // still to be processed unchanged; ascending order would shift them and remove the wrong
        // distributions.
        Collections.sort(sRows, Collections.reverseOrder());

        for (int i : sRows)
        {
            Distribution d = managerTM.remove(i);
            
            for (Integer j : assignmentTMMap.keySet())
                assignmentTMMap.get(j).removeDistribution(d);
        }
        
        // The selected row index is reset and the histogram is cleared, because the row that was
        // shown may have been removed.
        lastSelectedRow = -1;
        
        updateHistogram((ChartPanel) jPanelDistributionHistogram, null, "");
        redefineDistributionsComboBox();
    }
    
    private List<Integer> getSortedSelectedRows()
    {
        List<Integer> sRows = new ArrayList<>();
        
        int[] rows = jTableDistributionsManager.getSelectedRows();

        for (int i = 0; i < rows.length; i++)
            sRows.add( jTableDistributionsManager.convertRowIndexToModel(rows[i]) );  // per rimuovere dal managerTM servono gli indici del modello
        
        return sRows;
    }

    private void jButtonEditSelectedDistributionActionPerformed(ActionEvent evt)
    {
        List<Integer> selRows = getSortedSelectedRows();
        
        if(selRows.isEmpty()) return;
        
        editing = false;    // default
        boolean singleEdit = false;    // default
        
        // Only a single selected distribution can be edited directly, and only if it is not
        // CUSTOM, AUTO or EMPTY. It is edited as a copy, so the dialog does not change the managed
        // instance.
        if (selRows.size() == 1)
        {        
            Distribution d = managerTM.getIthDistribution(selRows.get(0));

            if(!(d.type == DistributionType.CUSTOM || d.type == DistributionType.AUTO || d.type == DistributionType.EMPTY))
            {
                singleEdit = true;
                editing = true;
                GeneraDistribuzioneDialog gdd = new GeneraDistribuzioneDialog(this, this, d.name, testi, arrotondamento);
                
                gdd.useDistribution(new Distribution(d));    // usa una copia della distribuzione
                gdd.setVisible(true);
            }
        }
        
        // Otherwise all selected distributions are cut together. AUTO, EMPTY and CUSTOM
        // distributions with an empty histogram are left out.
        if (!singleEdit)
        {
            cuttingDistributions.clear();
            
            for(int selRow : selRows)
            {
                Distribution d = managerTM.getIthDistribution(selRow);
                
                if(d != null)
                    if(!(d.type == DistributionType.AUTO || d.type == DistributionType.EMPTY || (d.type == DistributionType.CUSTOM && d.histogram.isEmpty())))
                        cuttingDistributions.add(d);
            }
            
            if (!cuttingDistributions.isEmpty())
            {
                // cerca il minimo e il massimo 
                int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
                
                for (Distribution d : cuttingDistributions)
                {
                    if (min > d.getMin())
                        min = d.getMin();
                    
                    if (max < d.getMax())
                        max = d.getMax();
                }
                
                CutFrame cFrame = new CutFrame(this, min, max, arrotondamento); 
                cFrame.setVisible(true);

                // This window is disabled after the cut frame is shown and must be enabled again
                // when the cut frame closes.
                setEnabled(false);    // va abilitato quando si chiude la finestra
            }
        }
    }
    
}
