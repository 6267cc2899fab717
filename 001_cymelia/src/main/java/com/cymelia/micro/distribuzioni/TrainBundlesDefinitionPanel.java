/*
 * Shows a set of trains as a four-level Swing tree (root, folder, bundle, train leaf) and keeps a
 * list of bundle records, each with an id, folder name, bundle name and color, in step with that
 * tree. A tree is built in one of three ways: from timetable data, grouping trains by category and
 * origin-destination pair; from saved folder and bundle name assignments; or from saved bundle
 * records plus existing train nodes. After the first two builds, and whenever the tree selection
 * is cleared, updateTrainBundles walks the tree, creates records for new folder/bundle name pairs,
 * stamps each train leaf with its bundle id and notifies the parent frame. The train/node maps are
 * shared with the drag-and-drop transfer handler, and the color map with the cell renderer, so
 * those objects see every change made here; right-click menus rename and recolor, and Ctrl+C
 * copies the selected train numbers.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The unchecked and raw-type warnings come from casting the tree nodes' children() enumerations to
 * typed enumerations in updateTrainBundles.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TrainBundlesDefinitionPanel extends JPanel {

    // Owner of the input dialogs, and the frame told through fireTrainBundlesModificati after
    // every bundle recompute.
    private final Distribuzioni parentFrame;
    // Used by the second createTree for trains without an assignment and by the Ctrl+C copy; only
    // the full constructor sets it.
    private InterfacciaOrario io;
    private ResourceBundle testi;
    private DefaultTreeModel defaultTreeModel;
    private TrainBundlesTreeMutableTreeNode root;
    private final TrainBundlesTreeCellRenderer treeCellRenderer;
    private final TrainBundlesTreeTransferHandler treeTransferHandler;
    // Train id to its leaf node; with mapTreniInversa this map is handed by reference to the
    // transfer handler, so every build must clear and refill both together to keep the two
    // directions consistent.
    private final Map<IDTreno,TrainBundlesTreeMutableTreeNode> mapTreni;
    // Reverse of mapTreni, keyed by leaf node; eliminaTreno scans it by value because a train id
    // is not a key here.
    private final Map<TrainBundlesTreeMutableTreeNode,IDTreno> mapTreniInversa;
    // Bundle id to display color; the same map object is given to the cell renderer, so puts and
    // clears here change what the tree paints.
    private Map<Integer, Color> delayColors;
    // Last color returned by getRandomColor, so the next one can be forced to differ from it.
    private Color lastRandomColor=null;
    // Created on first use in getRandomColor, seeded from the current time.
    private Random random = null;
    // Bundle records; new ids are always the current maximum plus one, so ids stay unique within
    // the list.
    private List<DatiTrainBundle> listaDatiBundle;
    // Union of train ids under all selected paths, recomputed by updateSelectedTrains; feeds the
    // count label and the Ctrl+C copy.
    private Set<IDTreno> setTreniSelezionati = new HashSet<IDTreno>();

    /**
     * Creates new form TrainBundlesDefinitionPanel
     */
    public TrainBundlesDefinitionPanel() {
        initComponents();
        delayColors = new HashMap<Integer, Color>();
        treeCellRenderer = new TrainBundlesTreeCellRenderer(delayColors);
        mapTreni = new HashMap<IDTreno, TrainBundlesTreeMutableTreeNode>();
        mapTreniInversa = new HashMap<TrainBundlesTreeMutableTreeNode, IDTreno>();
        root = new TrainBundlesTreeMutableTreeNode("");
        defaultTreeModel = new DefaultTreeModel(root);
        listaDatiBundle = new ArrayList<DatiTrainBundle>();
        parentFrame = null;
        treeTransferHandler = null;
    }

    public TrainBundlesDefinitionPanel(InterfacciaOrario interfacciaOrario, ResourceBundle testi, Distribuzioni parentFrame) {
        this.testi = testi;
        this.io = interfacciaOrario;
        // The root and defaultTreeModel must exist before initComponents runs, because
        // initComponents installs defaultTreeModel on the tree.
        root = new TrainBundlesTreeMutableTreeNode(testi.getString("Distribuzioni.root"));
        defaultTreeModel = new DefaultTreeModel(root);
        delayColors = new HashMap<Integer, Color>();
        treeCellRenderer = new TrainBundlesTreeCellRenderer(delayColors);
        mapTreni = new HashMap<IDTreno, TrainBundlesTreeMutableTreeNode>();
        mapTreniInversa = new HashMap<TrainBundlesTreeMutableTreeNode, IDTreno>();
        listaDatiBundle = new ArrayList<DatiTrainBundle>();
        this.parentFrame = parentFrame;
        initComponents();
        jLabelCostruttoreBundleTreni.setText(testi.getString("TrainBundlesDefinitionPanel.TrainBundles"));
        jButtonRimuoviBundleVuoti.setText(testi.getString("TrainBundlesDefinitionPanel.RemoveUnusedBundles"));
        // The selected-train label starts at a count of zero; updateSelectedTrains rewrites it
        // with the real count later.
        jLabelNSelectedTrains.setText(MessageFormat.format(
                testi.getString("TrainBundlesDefinitionPanel.nTreniSelezionati"),
                0));
        jTreeIniziale.setCellRenderer(treeCellRenderer);
        jTreeIniziale.setDragEnabled(true);
        // ON_OR_INSERT lets a drop land either on a node or between two nodes.
        jTreeIniziale.setDropMode(DropMode.ON_OR_INSERT);
        // The handler gets the same map instances as this panel, not copies, so moves it performs
        // are visible through mapTreni and mapTreniInversa.
        treeTransferHandler = new TrainBundlesTreeTransferHandler(jTreeIniziale, interfacciaOrario, mapTreni, mapTreniInversa);
        jTreeIniziale.setTransferHandler(treeTransferHandler);
        // Discontiguous selection lets several folders, bundles and trains be selected at once;
        // their trains are summed without duplicates in the count label.
        jTreeIniziale.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        initializePopupMenus();
    }

    // Replaces the placeholder menu texts set in initComponents with localized ones; it needs
    // testi, so only the full constructor calls it.
    private final void initializePopupMenus() {
        jMenuItemAddFolder.setText(testi.getString("TrainBundlesDefinitionPanel.AddFolder"));
        jMenuItemRenameFolder.setText(testi.getString("TrainBundlesDefinitionPanel.RenameFolder"));
        jMenuItemAddBundle.setText(testi.getString("TrainBundlesDefinitionPanel.AddBundle"));
        jMenuItemRenameBundle.setText(testi.getString("TrainBundlesDefinitionPanel.RenameBundle"));
        jMenuItemChangeColor.setText(testi.getString("TrainBundlesDefinitionPanel.ChangeColor"));
    }

    // Rebuilds the whole tree from timetable data: each active train goes under a folder for its
    // category and a bundle for its origin-destination pair, then bundle records and colors are
    // created from scratch.
    final void createTree(InterfacciaOrario interfacciaOrario, Collection<IDTreno> collTreni, IDatiTipoCodice tipoCodice) {
        Map<Integer, TrainBundlesTreeMutableTreeNode> mapClassifiche = new HashMap<Integer, TrainBundlesTreeMutableTreeNode>();
        Map<Integer, Map<String, TrainBundlesTreeMutableTreeNode>> mapODTreni = new HashMap<Integer, Map<String, TrainBundlesTreeMutableTreeNode>>();
        // All shared state is cleared first, so a rebuild never mixes nodes, records or colors
        // with a previous tree; clearing delayColors also empties the renderer's colors.
        mapTreni.clear();
        mapTreniInversa.clear();
        root.removeAllChildren();
        listaDatiBundle.clear();
        delayColors.clear();

        /*QUI comincia la manfrina artigianale x ricordarsi i Train hidden*/
        List<IDTreno> inactiveSkippedTrains = new ArrayList<IDTreno> ();

        // Null ids are skipped; inactive trains are set aside and reported in one warning after
        // the tree is built.
        for (IDTreno idTreno : collTreni) {
            if (idTreno == null) {
                continue;
            }
            if (!interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) {
                inactiveSkippedTrains.add(idTreno);
                continue; //escludi dalla lista e poi notifica all'utente con un messaggio di errore non bloccante
            }
            TrainBundlesTreeMutableTreeNode classificheDTN = null;
            // The category id is the folder key, and its description for the given code type
            // becomes the folder label.
            Integer idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
            if (!mapClassifiche.containsKey(idClassifica)) {
                classificheDTN = new TrainBundlesTreeMutableTreeNode();
                classificheDTN.setUserObject(interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idClassifica).getDescrizione(tipoCodice));
                root.add(classificheDTN);
                mapClassifiche.put(idClassifica, classificheDTN);
            } else {
                classificheDTN = mapClassifiche.get(idClassifica);
            }

            TrainBundlesTreeMutableTreeNode famiglieDTN = null;
            try {
                // The first and last stops of the route give the bundle label, for example
                // "(Milano-Roma)".
                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                String partenza = interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getFirst().idLocalita, tipoCodice.getID());
                String arrivo = interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getLast().idLocalita, tipoCodice.getID());
                String stringaOD = "(" + partenza + "-" + arrivo + ")";
                // Origin-destination nodes are kept per category, so the same "(A-B)" label under
                // two categories yields two separate bundle nodes.
                Map<String, TrainBundlesTreeMutableTreeNode> mapODTreniClass = mapODTreni.get(idClassifica);
                if (mapODTreniClass == null) {
                    mapODTreniClass = new HashMap<String, TrainBundlesTreeMutableTreeNode>();
                    mapODTreni.put(idClassifica, mapODTreniClass);
                }
                if (!mapODTreniClass.containsKey(stringaOD)) {
                    famiglieDTN = new TrainBundlesTreeMutableTreeNode();
                    famiglieDTN.setUserObject(stringaOD);
                    mapODTreniClass.put(stringaOD, famiglieDTN);
                } else {
                    famiglieDTN = mapODTreniClass.get(stringaOD);
                }
                // Adding a node that is already a child of this folder moves it to the last
                // position instead of duplicating it, so calling add on every train is harmless;
                // order is fixed later by orderBranch.
                classificheDTN.add(famiglieDTN);
            } catch (Exception e) {
            }

            // A train id listed twice in collTreni gets only one leaf, the one from its first
            // occurrence.
            if (!mapTreni.containsKey(idTreno)) {
                TrainBundlesTreeMutableTreeNode trenoDTN = new TrainBundlesTreeMutableTreeNode();
                String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                trenoDTN.setUserObject(numeroTreno);
                trenoDTN.setTreno(null, idTreno);
                famiglieDTN.add(trenoDTN);
                mapTreni.put(idTreno, trenoDTN);
                mapTreniInversa.put(trenoDTN, idTreno);
            }
        }
        // Order matters: sort the branches, refresh the view, assign bundle ids and colors, reload
        // the model, then reset the selected-train count.
        TreeUtils.orderBranch(root);
        TreeUtils.refreshJTree(jTreeIniziale);
        updateTrainBundles();
        defaultTreeModel.reload();
        updateSelectedTrains();
        
        // Train numbers are joined with ", " and a newline is added after every 20th, so 45
        // skipped trains fill two full lines plus five names.
        if (!inactiveSkippedTrains.isEmpty()) {
            String strSkippedTrains = null;
            int i=0;
            for (IDTreno idt : inactiveSkippedTrains) {
                if (strSkippedTrains == null) {
                    strSkippedTrains = interfacciaOrario.getTreni().getNumeroTreno(idt);
                } else {
                    strSkippedTrains = strSkippedTrains + ", " + interfacciaOrario.getTreni().getNumeroTreno(idt);
                }
                i++;
                if (i % 20 == 0) {
                    strSkippedTrains = strSkippedTrains + "\n";
                }
                // With more than 401 skipped trains, listing stops after 400 and a localized "and
                // N others" note is appended; for 450 trains, N is 50. With exactly 401, every
                // name is listed.
                if (i == 400 && inactiveSkippedTrains.size() > 401) {
                    strSkippedTrains = strSkippedTrains + MessageFormat.format(testi.getString("Distribuzioni.eAltriN"), inactiveSkippedTrains.size()-400);
                    break;
                }
            }
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("TrainBundlesDefinitionPanel.InactiveTrainsFound"), strSkippedTrains),
                    testi.getString("Distribuzioni.warning"), 4);
        }
    }

    // Rebuilds the tree from saved assignments, where each train maps to a pair of folder name and
    // bundle name; trains in treniMancanti have no assignment and are placed in generated folders
    // by category.
    final void createTree(InterfacciaOrario interfacciaOrario, List<IDTreno> listTreni, 
            Map<IDTreno, Pair<String, String>> mapAssegnazioni, Set<IDTreno> treniMancanti) {
        Map<Integer, TrainBundlesTreeMutableTreeNode> mapCartelle = new HashMap<Integer, TrainBundlesTreeMutableTreeNode>();
        Map<Integer, Map<String, TrainBundlesTreeMutableTreeNode>> mapBundle = new HashMap<Integer, Map<String, TrainBundlesTreeMutableTreeNode>>();
        mapTreni.clear();
        mapTreniInversa.clear();
        root.removeAllChildren();
        listaDatiBundle.clear();
        delayColors.clear();
        // Shared folder-id counter: folders from assignments take 0, 1, 2 and so on by order of
        // first appearance, and generated folders for missing trains continue from there, so the
        // two kinds never collide.
        int lastId = -1;
        Map<String, Integer> mapIdCartelle = new HashMap<String, Integer>();
        for (IDTreno idTreno : listTreni) {
            if (idTreno == null) {
                continue;
            }
            Pair<String, String> pair = mapAssegnazioni.get(idTreno);
            TrainBundlesTreeMutableTreeNode cartellaDTN = null;
            // Pair key is the folder name and pair value the bundle name; a folder gets its id the
            // first time its name appears.
            Integer idCartella = mapIdCartelle.get(pair.getKey());
            if (idCartella == null) {
                lastId++;
                mapIdCartelle.put(pair.getKey(), lastId);
                idCartella = lastId;
            }
            if (!mapCartelle.containsKey(idCartella)) {
                cartellaDTN = new TrainBundlesTreeMutableTreeNode();
                cartellaDTN.setUserObject(pair.getKey());
                root.add(cartellaDTN);
                mapCartelle.put(idCartella, cartellaDTN);
            } else {
                cartellaDTN = mapCartelle.get(idCartella);
            }
            TrainBundlesTreeMutableTreeNode bundleDTN = null;
            try {
                Map<String, TrainBundlesTreeMutableTreeNode> mapBundleInCartella = mapBundle.get(idCartella);
                if (mapBundleInCartella == null) {
                    mapBundleInCartella = new HashMap<String, TrainBundlesTreeMutableTreeNode>();
                    mapBundle.put(idCartella, mapBundleInCartella);
                }
                // Bundle nodes are looked up per folder, so the same bundle name in two folders
                // produces two distinct nodes.
                if (!mapBundleInCartella.containsKey(pair.getValue())) {
                    bundleDTN = new TrainBundlesTreeMutableTreeNode();
                    bundleDTN.setUserObject(pair.getValue());
                    mapBundleInCartella.put(pair.getValue(), bundleDTN);
                } else {
                    bundleDTN = mapBundleInCartella.get(pair.getValue());
                }
                cartellaDTN.add(bundleDTN);
            } catch (Exception e) {
            }
            if (!mapTreni.containsKey(idTreno)) {
                TrainBundlesTreeMutableTreeNode trenoDTN = new TrainBundlesTreeMutableTreeNode();
                String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                trenoDTN.setUserObject(numeroTreno);
                trenoDTN.setTreno(null, idTreno);
                bundleDTN.add(trenoDTN);
                mapTreni.put(idTreno, trenoDTN);
                mapTreniInversa.put(trenoDTN, idTreno);
            }
        }
        //Creo la cartella con l'ex-treni mancanti:
        Map<Integer, Integer> mapMissingFolders = new HashMap<Integer, Integer>();
        // Missing trains get one folder per category, labelled "#MISSING_" plus the category's
        // default description, or "#MISSING_null" when the category id is null.
        for (IDTreno idTreno : treniMancanti) {
            if (idTreno == null) {
                continue;
            }
            Integer idCategoria = io.getTreni().getCategoriaTreno(idTreno);
            int idCartella;
            TrainBundlesTreeMutableTreeNode cartellaDTN;
            if (!mapMissingFolders.containsKey(idCategoria)) {
                lastId++;
                idCartella = lastId;
                cartellaDTN = new TrainBundlesTreeMutableTreeNode();
                cartellaDTN.setUserObject("#MISSING_" + (idCategoria == null ? "null" : 
                        io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria.intValue()).getDescrizioneDefault()));
                root.add(cartellaDTN);
                mapCartelle.put(lastId, cartellaDTN);
                mapMissingFolders.put(io.getTreni().getCategoriaTreno(idTreno), lastId);
            } else {
                idCartella = mapMissingFolders.get(io.getTreni().getCategoriaTreno(idTreno));
                cartellaDTN = mapCartelle.get(idCartella);
            }
            TrainBundlesTreeMutableTreeNode bundleDTN = null;
            try {
                Map<String, TrainBundlesTreeMutableTreeNode> mapBundleInCartella = mapBundle.get(idCartella);
                if (mapBundleInCartella == null) {
                    mapBundleInCartella = new HashMap<String, TrainBundlesTreeMutableTreeNode>();
                    mapBundle.put(idCartella, mapBundleInCartella);
                }
                // The bundle label is the default descriptions of the first and last stops joined
                // by "-", without the parentheses the first createTree adds.
                String orig = io.getInfrastruttura().mapLocalita().get(
                        io.getTreni().getPercorso(idTreno).getFirst().idLocalita
                        ).getDescrizioneDefault();
                String dest = io.getInfrastruttura().mapLocalita().get(
                        io.getTreni().getPercorso(idTreno).getLast().idLocalita
                        ).getDescrizioneDefault();
                String bundleName = orig + "-" + dest;
                if (!mapBundleInCartella.containsKey(bundleName)) {
                    bundleDTN = new TrainBundlesTreeMutableTreeNode();
                    bundleDTN.setUserObject(bundleName);
                    mapBundleInCartella.put(bundleName, bundleDTN);
                } else {
                    bundleDTN = mapBundleInCartella.get(bundleName);
                }
                cartellaDTN.add(bundleDTN);
            } catch (Exception e) {
            }
            // As in the assignment loop, a train already placed keeps its first leaf, so a train
            // present both in listTreni and in treniMancanti stays where its assignment put it.
            if (!mapTreni.containsKey(idTreno)) {
                TrainBundlesTreeMutableTreeNode trenoDTN = new TrainBundlesTreeMutableTreeNode();
                String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                trenoDTN.setUserObject(numeroTreno);
                trenoDTN.setTreno(null, idTreno);
                bundleDTN.add(trenoDTN);
                mapTreni.put(idTreno, trenoDTN);
                mapTreniInversa.put(trenoDTN, idTreno);
            }
        }
        // Same finishing steps as the other createTree except that the selected-train count is not
        // recomputed here.
        TreeUtils.orderBranch(root);
        TreeUtils.refreshJTree(jTreeIniziale);
        updateTrainBundles();
        defaultTreeModel.reload();
    }

    // Groups every train in mapTreni by the record whose id matches its leaf's bundle id; a train
    // whose leaf has no bundle id, or an id with no record, is grouped under a null key.
    Map<DatiTrainBundle, List<IDTreno>> getTrainBundles() {
        Map<DatiTrainBundle, List<IDTreno>> mapBundles = new HashMap<DatiTrainBundle, List<IDTreno>>();
        for (IDTreno idt : mapTreni.keySet()) {
            TrainBundlesTreeMutableTreeNode node = mapTreni.get(idt);
            DatiTrainBundle dgt = getBundleById(node.getDelayGroupID());
            if (!mapBundles.containsKey(dgt)) {
                mapBundles.put(dgt, new ArrayList<IDTreno>());
            }
            mapBundles.get(dgt).add(idt);
        }

        return mapBundles;
    }

    // Derives bundle records from the tree shape: each folder node's children are bundles and
    // their children are trains, and trains are grouped by the pair of folder label and bundle
    // label.
    private void updateTrainBundles() {
        Map<String, Map<String, HashSet<TrainBundlesTreeMutableTreeNode>>> mapFamiglie = new HashMap<String, Map<String, HashSet<TrainBundlesTreeMutableTreeNode>>>();
        Enumeration<TrainBundlesTreeMutableTreeNode> categorie = (Enumeration) root.children();
        while (categorie.hasMoreElements()) {
            TrainBundlesTreeMutableTreeNode categoriaNode = categorie.nextElement();
            // A folder with no user object is treated as the empty name "".
            String nomeFolder = categoriaNode.getUserObject() == null ? "" : categoriaNode.getUserObject().toString();
            Enumeration<TrainBundlesTreeMutableTreeNode> famiglie = (Enumeration) categoriaNode.children();
            while (famiglie.hasMoreElements()) {
                TrainBundlesTreeMutableTreeNode famigliaNode = famiglie.nextElement();
                String nomeFamiglia = famigliaNode.getUserObject().toString();
                HashSet<TrainBundlesTreeMutableTreeNode> temp = null;
                // Grouping is by name, not by node, so two bundle nodes with the same label under
                // two folders with the same label end up as one set and one bundle id.
                if (!mapFamiglie.containsKey(nomeFolder)) {
                    mapFamiglie.put(nomeFolder, new HashMap<String, HashSet<TrainBundlesTreeMutableTreeNode>>());
                }
                if (!mapFamiglie.get(nomeFolder).containsKey(nomeFamiglia)) {
                    temp = new HashSet<TrainBundlesTreeMutableTreeNode>();
                    mapFamiglie.get(nomeFolder).put(nomeFamiglia, temp);
                } else {
                    temp = mapFamiglie.get(nomeFolder).get(nomeFamiglia);
                }
                Enumeration<TrainBundlesTreeMutableTreeNode> treni = (Enumeration) famigliaNode.children();
                while (treni.hasMoreElements()) {
                    TrainBundlesTreeMutableTreeNode trenoNode = treni.nextElement();
                    temp.add(trenoNode);
                }
            }
        }
        // New ids start above the largest existing one; with records of ids 3 and 7, maxBundle
        // becomes 8 and the next two new bundles get 8 and 9. With no records, the first id is 1.
        int maxBundle = 0;
        for (DatiTrainBundle dg : listaDatiBundle) {
            maxBundle = Math.max(dg.getBundleId(), maxBundle);
        }
        maxBundle++;
        Iterator<String> iFolder = mapFamiglie.keySet().iterator();
        while (iFolder.hasNext()) {
            String nomeFolder = iFolder.next();
            Iterator<String> iBundle = mapFamiglie.get(nomeFolder).keySet().iterator();
            while (iBundle.hasNext()) {
                String nomeBundle = iBundle.next();
                HashSet<TrainBundlesTreeMutableTreeNode> setTreni = mapFamiglie.get(nomeFolder).get(nomeBundle);
                // Bundles with no trains get no record, so a bundle just added from the menu only
                // becomes a record once a train is dropped into it.
                if (setTreni.isEmpty()) {
                    continue;
                }
                // An existing record for the same folder and bundle names is reused, keeping its
                // id and color; only new name pairs get a fresh id and a random color stored both
                // in delayColors and on the record.
                DatiTrainBundle dg = getBundleByName(nomeFolder, nomeBundle);
                if (dg == null) {
                    dg = new DatiTrainBundle(maxBundle);
                    maxBundle++;
                    dg.nome = nomeBundle;
                    dg.folder = nomeFolder;
                    delayColors.put(dg.getBundleId(), getRandomColor());
                    dg.colore = delayColors.get(dg.getBundleId());
                    listaDatiBundle.add(dg);
                }
                Iterator<TrainBundlesTreeMutableTreeNode> iDTMTN = setTreni.iterator();
                while (iDTMTN.hasNext()) {
                    TrainBundlesTreeMutableTreeNode trenoNode = iDTMTN.next();
                    // Every train leaf in the group is stamped with the bundle id, which
                    // getTrainBundles and the renderer later read.
                    trenoNode.setDelayGroupId(dg.getBundleId());
                }
            }
        }
        // The parent frame is notified after every recompute, even when no record or id changed.
        parentFrame.fireTrainBundlesModificati();
    }

    // Linear scan returning the first record whose folder and name both match, or null.
    private DatiTrainBundle getBundleByName(String nomeFolder, String nomeBundle) {
        for (DatiTrainBundle dtb : listaDatiBundle) {
            if (dtb.folder.equals(nomeFolder) && dtb.nome.equals(nomeBundle)) {
                return dtb;
            }
        }
        return null;
    }

    // Returns null for a null id or when no record carries that id.
    private DatiTrainBundle getBundleById(Integer id) {
        if (id == null) {
            return null;
        }
        for (DatiTrainBundle dgt : listaDatiBundle) {
            if (dgt.getBundleId() == id) {
                return dgt;
            }
        }
        return null;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jPopupMenuRoot = new javax.swing.JPopupMenu();
        jMenuItemAddFolder = new javax.swing.JMenuItem();
        jPopupMenuFolder = new javax.swing.JPopupMenu();
        jMenuItemRenameFolder = new javax.swing.JMenuItem();
        jMenuItemAddBundle = new javax.swing.JMenuItem();
        jPopupMenuBundle = new javax.swing.JPopupMenu();
        jMenuItemRenameBundle = new javax.swing.JMenuItem();
        jMenuItemChangeColor = new javax.swing.JMenuItem();
        jLabelCostruttoreBundleTreni = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTreeIniziale = new javax.swing.JTree();
        jButtonRimuoviBundleVuoti = new javax.swing.JButton();
        jLabelNSelectedTrains = new javax.swing.JLabel();

        jMenuItemAddFolder.setText("jMenuItem1");
        jMenuItemAddFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemAddFolderActionPerformed(evt);
            }
        });
        jPopupMenuRoot.add(jMenuItemAddFolder);

        jMenuItemRenameFolder.setText("jMenuItem1");
        jMenuItemRenameFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRenameFolderActionPerformed(evt);
            }
        });
        jPopupMenuFolder.add(jMenuItemRenameFolder);

        jMenuItemAddBundle.setText("jMenuItem1");
        jMenuItemAddBundle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemAddBundleActionPerformed(evt);
            }
        });
        jPopupMenuFolder.add(jMenuItemAddBundle);

        jMenuItemRenameBundle.setText("jMenuItem1");
        jMenuItemRenameBundle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRenameBundleActionPerformed(evt);
            }
        });
        jPopupMenuBundle.add(jMenuItemRenameBundle);

        jMenuItemChangeColor.setText("jMenuItem1");
        jMenuItemChangeColor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemChangeColorActionPerformed(evt);
            }
        });
        jPopupMenuBundle.add(jMenuItemChangeColor);

        jLabelCostruttoreBundleTreni.setText("train groups");

        jScrollPane3.setBorder(BorderFactory.createEtchedBorder());

        // Installs defaultTreeModel, which must already exist when this runs.
        jTreeIniziale.setModel(defaultTreeModel);
        jTreeIniziale.setMaximumSize(new java.awt.Dimension(50000, 50000));
        jTreeIniziale.setMinimumSize(new java.awt.Dimension(200, 200));
        // Mouse clicks open the level menus or refresh the selection count, a cleared selection
        // triggers a bundle recompute, Ctrl+C copies on key press and the count is refreshed on
        // key release.
        jTreeIniziale.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTreeInizialeMouseClicked(evt);
            }
        });
        jTreeIniziale.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                jTreeInizialeValueChanged(evt);
            }
        });
        jTreeIniziale.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTreeInizialeKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTreeInizialeKeyReleased(evt);
            }
        });
        jScrollPane3.setViewportView(jTreeIniziale);

        javax.swing.GroupLayout jPanel6Layout = new javax.swing.GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane3)
                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane3, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 334, Short.MAX_VALUE)
        );

        jButtonRimuoviBundleVuoti.setText("jBRGVuoti");
        jButtonRimuoviBundleVuoti.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRimuoviBundleVuotiActionPerformed(evt);
            }
        });

        jLabelNSelectedTrains.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelNSelectedTrains.setText("sel tr");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelCostruttoreBundleTreni)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 198, Short.MAX_VALUE)
                        .addComponent(jLabelNSelectedTrains))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonRimuoviBundleVuoti)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCostruttoreBundleTreni)
                    .addComponent(jLabelNSelectedTrains))
                .addGap(10, 10, 10)
                .addComponent(jPanel6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonRimuoviBundleVuoti)
                .addContainerGap())
        );
    }//GEN-END:initComponents

    // Removing empty folders and bundles is delegated to the transfer handler; the tree is then
    // told its content changed and the model is reloaded from the root.
    private void jButtonRimuoviBundleVuotiActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRimuoviBundleVuotiActionPerformed
        treeTransferHandler.removeEmptyLeaves(root);
        jTreeIniziale.treeDidChange();
        defaultTreeModel.reload(root);
    }//GEN-LAST:event_jButtonRimuoviBundleVuotiActionPerformed

    // A right click first selects the row under the pointer so the menu acts on that node; a left
    // click only refreshes the selected-train count.
    private void jTreeInizialeMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTreeInizialeMouseClicked
        if (evt.getButton() == MouseEvent.BUTTON3) {
            int selRow = jTreeIniziale.getRowForLocation(evt.getX(), evt.getY());
            TreePath selPath = jTreeIniziale.getPathForLocation(evt.getX(), evt.getY());
            jTreeIniziale.setSelectionPath(selPath);
            if (selRow > -1) {
                jTreeIniziale.setSelectionRow(selRow);
            }
            // getSelectedTreeNode returns null unless exactly one node is selected, so no menu
            // opens for a multiple or empty selection.
            DefaultMutableTreeNode selNode = getSelectedTreeNode();
            if (selNode == null) {
                return;
            }
            // Level 0 is the root, 1 a folder and 2 a bundle; train leaves at level 3 have no
            // menu.
            switch (selNode.getLevel()) {
                case 0:
                    jPopupMenuRoot.show(evt.getComponent(), evt.getX(), evt.getY());
                    break;
                case 1:
                    jPopupMenuFolder.show(evt.getComponent(), evt.getX(), evt.getY());
                    break;
                case 2:
                    jPopupMenuBundle.show(evt.getComponent(), evt.getX(), evt.getY());
                    break;
            }
        } else if (evt.getButton() == MouseEvent.BUTTON1) {
            updateSelectedTrains();
        }
    }//GEN-LAST:event_jTreeInizialeMouseClicked

    // Counts the distinct trains under the node shown at row 0, which is the root when it is
    // displayed; an empty tree or any exception gives 0.
    int getNTrains() {
        try {
            TreePath tp = jTreeIniziale.getPathForRow(0);
            if (tp == null) {
                return 0;
            }
            return getSetTreniFromPath((DefaultMutableTreeNode) tp.getLastPathComponent()).size();
        } catch (Exception e) {
            return 0;
        }
    }
    
    // Trains under overlapping selections count once: selecting a bundle of 5 trains plus one of
    // its own trains shows 5, not 6.
    private void updateSelectedTrains() {
        setTreniSelezionati.clear();
        if (jTreeIniziale.getSelectionPaths() != null) {
            for (TreePath tp : jTreeIniziale.getSelectionPaths()) {
                setTreniSelezionati.addAll(getSetTreniFromPath((DefaultMutableTreeNode) tp.getLastPathComponent()));
            }
        }
        jLabelNSelectedTrains.setText(MessageFormat.format(testi.getString("TrainBundlesDefinitionPanel.nTreniSelezionati"), setTreniSelezionati.size()));
    }

    // Recursively collects train ids from leaves; a leaf with no train id, such as an empty folder
    // or bundle, contributes nothing.
    private Set<IDTreno> getSetTreniFromPath(DefaultMutableTreeNode dmtn) {
        Set<IDTreno> idtSet = new HashSet<IDTreno>();
        if (dmtn.isLeaf()) {
            IDTreno idt = ((TrainBundlesTreeMutableTreeNode) dmtn).getTrainID();
            if (idt != null) {
                idtSet.add(idt);
            }
        } else {
            for (int i = 0; i < dmtn.getChildCount(); i++) {
                idtSet.addAll(getSetTreniFromPath((DefaultMutableTreeNode) dmtn.getChildAt(i)));
            }
        }
        return idtSet;
    }

    // Only a single selected node is returned; with zero or several selected, callers get null and
    // do nothing.
    private DefaultMutableTreeNode getSelectedTreeNode() {
        if (jTreeIniziale.getSelectionModel().getSelectionCount() != 1) {
            return null;
        }
        return (DefaultMutableTreeNode) jTreeIniziale.getLastSelectedPathComponent();
    }

    // Adds a child of the selected node with the typed name; a cancelled dialog returns null and
    // adds nothing. No record is created here.
    private void jMenuItemAddFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemAddFolderActionPerformed
        DefaultMutableTreeNode selNode = getSelectedTreeNode();
        if (selNode == null) {
            return;
        }
        String s = TrenoOptionPane.showInputDialog(parentFrame, 
                testi.getString("TrainBundlesDefinitionPanel.NewFolderName"),
                "");
        if (s != null) {
            selNode.add(new TrainBundlesTreeMutableTreeNode(s));
            defaultTreeModel.reload(selNode);
        }
    }//GEN-LAST:event_jMenuItemAddFolderActionPerformed

    // Renames a folder and every bundle record filed under its old name; a missing old name is
    // treated as "".
    private void jMenuItemRenameFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRenameFolderActionPerformed
        TrainBundlesTreeMutableTreeNode selNode = (TrainBundlesTreeMutableTreeNode) getSelectedTreeNode();
        if (selNode == null) {
            return;
        }
        String oldName = selNode.getName();
        if (oldName == null) {
            oldName = "";
        }
        String s = TrenoOptionPane.showInputDialog(parentFrame, 
                testi.getString("TrainBundlesDefinitionPanel.FolderRename"),
                selNode.getName());
        if (s != null) {
            Set<DatiTrainBundle> bundleDaRinominare = new HashSet<DatiTrainBundle>();
            for (DatiTrainBundle dtb : listaDatiBundle) {
                // Any existing record already filed under the proposed folder name aborts the
                // rename with an error before anything is changed.
                if (dtb.folder.equals(s)) {
                    //se esiste già una folder col nome proposto fai una messageDialog
                    TrenoOptionPane.showMessageDialog(this, 
                            testi.getString("TrainBundlesDefinitionPanel.NameAlreadyExists"), 
                            testi.getString("TrainBundlesDefinitionPanel.Error"), 
                            2);
                    return;
                }
                if (dtb.folder.equals(oldName)) {
                    bundleDaRinominare.add(dtb);
                }
            }
            //rinomino in un'altra scansione le folder con quel nome
            for (DatiTrainBundle dtb : bundleDaRinominare) {
                dtb.folder = s;
            }
            selNode.rename(s);
            defaultTreeModel.reload(selNode);
        }
    }//GEN-LAST:event_jMenuItemRenameFolderActionPerformed

    // Adds an empty bundle node under the selected folder; it gets a record only once it holds
    // trains and updateTrainBundles runs.
    private void jMenuItemAddBundleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemAddBundleActionPerformed
        DefaultMutableTreeNode selNode = getSelectedTreeNode();
        if (selNode == null) {
            return;
        }
        String s = TrenoOptionPane.showInputDialog(parentFrame, 
                testi.getString("TrainBundlesDefinitionPanel.NewBundleName"),
                "");
        if (s != null) {
            selNode.add(new TrainBundlesTreeMutableTreeNode(s));
            jTreeIniziale.treeDidChange();
            defaultTreeModel.reload(selNode);
        }
    }//GEN-LAST:event_jMenuItemAddBundleActionPerformed

    // Renames a bundle within its folder and updates every record with the old name in that
    // folder; the folder name comes from the selected node's parent.
    private void jMenuItemRenameBundleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRenameBundleActionPerformed
        TrainBundlesTreeMutableTreeNode selNode = (TrainBundlesTreeMutableTreeNode) getSelectedTreeNode();
        if (selNode == null) {
            return;
        }
        String oldName = selNode.getName();
        Integer bundleId = selNode.getDelayGroupID();
        String folderName = ((TrainBundlesTreeMutableTreeNode) selNode.getParent()).getName();
        String s = TrenoOptionPane.showInputDialog(parentFrame,
                testi.getString("TrainBundlesDefinitionPanel.BundleRename"), 
                selNode.getName());
        if (s != null) {
            Set<DatiTrainBundle> bundleDaRinominare = new HashSet<DatiTrainBundle>();
            //verifica che non sia già in uso quel nome nella folder
            for (DatiTrainBundle dtb : listaDatiBundle) {
                // A clash is another record with the proposed name in the same folder and a
                // different id; Objects.equals also copes with a node that has no bundle id.
                if (dtb.nome.equals(s) && dtb.folder.equals(folderName) && !Objects.equals(dtb.getBundleId(), bundleId)) {
                    //se esiste già un bundle col nome proposto fai una messageDialog
                    TrenoOptionPane.showMessageDialog(this, 
                            testi.getString("TrainBundlesDefinitionPanel.NameAlreadyExists"), 
                            testi.getString("TrainBundlesDefinitionPanel.Error"), 
                            2);
                    return;
                }
                if (dtb.nome.equals(oldName) && dtb.folder.equals(folderName)) {
                    bundleDaRinominare.add(dtb);
                }
            }
            for (DatiTrainBundle dtb : bundleDaRinominare) {
                dtb.nome = s;
            }
            selNode.rename(s);
            defaultTreeModel.reload(selNode);
        }
    }//GEN-LAST:event_jMenuItemRenameBundleActionPerformed

    // Opens a color chooser seeded with the node's current color; on confirm the record,
    // delayColors and the renderer all get the new color for the bundle id the renderer resolves
    // from the node.
    private void jMenuItemChangeColorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemChangeColorActionPerformed
        TrainBundlesTreeMutableTreeNode selNode = (TrainBundlesTreeMutableTreeNode) getSelectedTreeNode();
        if (selNode == null) {
            return;
        }
        Color newColor = JColorChooser.showDialog(this, 
                testi.getString("Distribuzioni.scegliColore"), 
                delayColors.get(selNode.getDelayGroupID()));
        if (newColor != null) {
            Integer idBundleColore = treeCellRenderer.getIdBundleColore(selNode);
            getBundleById(idBundleColore).colore = newColor;
            delayColors.put(idBundleColore, newColor);
            treeCellRenderer.setColoreBundle(idBundleColore, newColor);
            defaultTreeModel.reload(selNode);
        }
    }//GEN-LAST:event_jMenuItemChangeColorActionPerformed

    // updateTrainBundles is private and is called only from the two createTree methods and here,
    // so edits made to the tree reach the bundle records and the parent frame when the selection
    // is cleared.
    private void jTreeInizialeValueChanged(javax.swing.event.TreeSelectionEvent evt) {//GEN-FIRST:event_jTreeInizialeValueChanged
        if (evt.getNewLeadSelectionPath() == null) { //Do update perchè evidentemente è un deseleziona
            updateTrainBundles();
        }
    }//GEN-LAST:event_jTreeInizialeValueChanged

    // Refreshing on key release keeps the count right after keyboard navigation changes the
    // selection.
    private void jTreeInizialeKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTreeInizialeKeyReleased
        updateSelectedTrains();
    }//GEN-LAST:event_jTreeInizialeKeyReleased

    // Ctrl+C copies the train numbers of setTreniSelezionati, which reflects the selection as of
    // the last left click, key release or build, not a live read of the tree.
    private void jTreeInizialeKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTreeInizialeKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_C && (evt.getModifiers()&KeyEvent.CTRL_MASK) != 0) {
            List<String> trainNumbers = new ArrayList<String> ();
            for (IDTreno idt : setTreniSelezionati) {
                trainNumbers.add(io.getTreni().getNumeroTreno(idt));
            }
            // Numbers are sorted ignoring case and joined with newlines, with no trailing newline;
            // for example "IC 5", "ic 12", "R 3" become three lines in that order.
            Collections.sort(trainNumbers, String.CASE_INSENSITIVE_ORDER);
            StringBuffer sbf = new StringBuffer();
            boolean added = false;
            for (String tn : trainNumbers) {
                if (added) {
                    sbf.append("\n");
                } else {
                    added = true;
                }
                sbf.append(tn);
            }
            StringSelection strSel = new StringSelection(sbf.toString());
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(strSel, strSel);
        }
    }//GEN-LAST:event_jTreeInizialeKeyPressed

    // Draws random colors until one differs enough from the previous color returned, so
    // neighbouring new bundles are easy to tell apart.
    private Color getRandomColor() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int lastR = -100;
        int lastG = -100;
        int lastB = -100;
        if (lastRandomColor != null) {
            lastR = lastRandomColor.getRed();
            lastG = lastRandomColor.getGreen();
            lastB = lastRandomColor.getBlue();
        }
        int r, g, b;
        do {
            // Each channel falls in 56 to 255, which keeps colors away from black.
            r = 56 + random.nextInt(200);
            g = 56 + random.nextInt(200);
            b = 56 + random.nextInt(200);
            // At least one value has to be different by at least 50 from the
            // last color returned.
            // And the sum of (the differences in absolute value) has to be at
            // least 100.
        } while ((Math.abs(r - lastR) < 50 && Math.abs(g - lastG) < 50 && Math.abs(b - lastB) < 50)
                || (Math.abs(r - lastR) + Math.abs(g - lastG) + Math.abs(b - lastB) < 100)
                || (r + g + b < 120));
        // The returned color is remembered in lastRandomColor for the next call's comparison.
        lastR = r;
        lastG = g;
        lastB = b;
        lastRandomColor = new Color(r, g, b);
        return lastRandomColor;
    }

    // Rebuilds the tree from saved bundle records and existing train leaves: each leaf is placed
    // by its bundle id under a folder and bundle node made from that record's names, and the
    // records replace listaDatiBundle.
    void loadTree(InterfacciaOrario io, LinkedList<DatiTrainBundle> dgtList, Map<IDTreno, TrainBundlesTreeMutableTreeNode> mapTreni, IDatiTipoCodice tipoCodice) {
        Map<String, TrainBundlesTreeMutableTreeNode> mapFolders = new HashMap<String, TrainBundlesTreeMutableTreeNode>();
        Map<Pair<String, Integer>, TrainBundlesTreeMutableTreeNode> mapBundles = new HashMap<Pair<String, Integer>, TrainBundlesTreeMutableTreeNode>();
        Map<Integer, String> mapNomiFolder = new HashMap<Integer, String>();
        Map<Integer, String> mapNomiBundle = new HashMap<Integer, String>();
        // The field maps are cleared; the loop below iterates the mapTreni parameter, which
        // shadows the field, and refills the field from it.
        this.mapTreni.clear();
        mapTreniInversa.clear();

        root.removeAllChildren();
        listaDatiBundle.clear();
        for (DatiTrainBundle dtb : dgtList) {
            // Colors are written into delayColors per record id without clearing it first, then
            // handed to the renderer after the loop.
            delayColors.put(dtb.getBundleId(), dtb.colore);
            mapNomiFolder.put(dtb.getBundleId(), dtb.folder);
            mapNomiBundle.put(dtb.getBundleId(), dtb.nome);
        }
        for (IDTreno idt : mapTreni.keySet()) {
            TrainBundlesTreeMutableTreeNode node = mapTreni.get(idt);
            // Folders are keyed by the folder name of the leaf's bundle record; a leaf whose
            // bundle id has no record gets a null name and shares one null-keyed folder.
            String nomeFolder = mapNomiFolder.get(node.getDelayGroupID());
            TrainBundlesTreeMutableTreeNode folderNode = null;
            if (!mapFolders.containsKey(nomeFolder)) {
                folderNode = new TrainBundlesTreeMutableTreeNode();
                folderNode.setUserObject(mapNomiFolder.get(node.getDelayGroupID()));
                // A folder node takes the bundle id of the first train placed in it.
                folderNode.setDelayGroupId(node.getDelayGroupID());
                root.add(folderNode);
                mapFolders.put(nomeFolder, folderNode);
            } else {
                folderNode = mapFolders.get(nomeFolder);
            }
            // Bundle nodes are keyed by folder name and bundle id, so two bundles with the same
            // name stay separate when their ids differ.
            Pair<String, Integer> bundleIdentifier = new Pair<String, Integer>(nomeFolder, node.getDelayGroupID());
            TrainBundlesTreeMutableTreeNode bundleNode = null;
            if (!mapBundles.containsKey(bundleIdentifier)) {
                bundleNode = new TrainBundlesTreeMutableTreeNode();
                bundleNode.setUserObject(mapNomiBundle.get(node.getDelayGroupID()));
                bundleNode.setDelayGroupId(node.getDelayGroupID());
                folderNode.add(bundleNode);
                mapBundles.put(bundleIdentifier, bundleNode);
            } else {
                bundleNode = mapBundles.get(bundleIdentifier);
            }
            // The existing leaf node is reused and moved under its bundle node, so its train id
            // and bundle id are kept.
            bundleNode.add(node);
            this.mapTreni.put(idt, node);
            mapTreniInversa.put(node, idt);
        }
        listaDatiBundle.addAll(dgtList);
        treeCellRenderer.setColori(delayColors);
        // Same finishing steps as createTree except that no bundle recompute or parent
        // notification happens; ids and colors come from the records as given.
        TreeUtils.orderBranch(root);
        TreeUtils.refreshJTree(jTreeIniziale);
        defaultTreeModel.reload();
    }

    // Returns the live map shared with the transfer handler, not a copy; changes through it affect
    // this panel.
    Map<IDTreno, TrainBundlesTreeMutableTreeNode> getMapTreni() {
        return mapTreni;
    }

    // Returns the live reverse map, likewise shared with the transfer handler.
    Map<TrainBundlesTreeMutableTreeNode, IDTreno> getMapTreniInversa() {
        return mapTreniInversa;
    }

    // Returns the live root node of the displayed tree.
    TrainBundlesTreeMutableTreeNode getRoot() {
        return root;
    }

    // Drops a train from both maps, has the transfer handler remove it from the tree, prunes empty
    // folders and bundles, and refreshes the view and the selected count.
    void eliminaTreno(IDTreno idt) {
        mapTreni.remove(idt);
        Set<TrainBundlesTreeMutableTreeNode> setNodesToRemove = new HashSet<TrainBundlesTreeMutableTreeNode>();
        // Nodes are collected first and removed afterwards, because removing from mapTreniInversa
        // while iterating its key set would throw ConcurrentModificationException.
        for (TrainBundlesTreeMutableTreeNode node : mapTreniInversa.keySet()) {
            if (mapTreniInversa.get(node).equals(idt)) {
                setNodesToRemove.add(node);
            }
        }
        for (TrainBundlesTreeMutableTreeNode node : setNodesToRemove) {
            mapTreniInversa.remove(node);
        }
        treeTransferHandler.removeTrain(idt);
        treeTransferHandler.removeEmptyLeaves(root);
        jTreeIniziale.treeDidChange();
        defaultTreeModel.reload(root);
        // The count is recomputed because the removed train may have been part of the current
        // selection.
        updateSelectedTrains();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonRimuoviBundleVuoti;
    private javax.swing.JLabel jLabelCostruttoreBundleTreni;
    private javax.swing.JLabel jLabelNSelectedTrains;
    private javax.swing.JMenuItem jMenuItemAddBundle;
    private javax.swing.JMenuItem jMenuItemAddFolder;
    private javax.swing.JMenuItem jMenuItemChangeColor;
    private javax.swing.JMenuItem jMenuItemRenameBundle;
    private javax.swing.JMenuItem jMenuItemRenameFolder;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPopupMenu jPopupMenuBundle;
    private javax.swing.JPopupMenu jPopupMenuFolder;
    private javax.swing.JPopupMenu jPopupMenuRoot;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JTree jTreeIniziale;
    // End of variables declaration//GEN-END:variables
}
