/*
 * Moves train leaves around a JTree by drag and drop. In the tree, level 1 nodes are families and
 * level 2 nodes are bundles. Two caller-owned maps link each train ID to its leaf and back, and
 * they are kept in step with the tree. createTransferable turns the selection into a set of leaves
 * and train IDs. importData adds new leaves under the drop target and records them in
 * mapTreniTemp. exportDone then swaps the old leaves for the new ones, prunes emptied folders,
 * sorts and refreshes. This only works if createTransferable, importData and exportDone run in
 * that order within one drag.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class TrainBundlesTreeTransferHandler extends TransferHandler {

    private JTree jTree;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Shared with the caller; mapTreni and mapTreniInversa must stay exact inverses, and
     * exportDone updates both together.
     */
    private Map<IDTreno, TrainBundlesTreeMutableTreeNode> mapTreni;
    private Map<TrainBundlesTreeMutableTreeNode, IDTreno> mapTreniInversa;
    /**
     * Holds the leaves created by the latest importData, keyed by train ID, until exportDone moves
     * them into mapTreni; it is cleared at the start of each import.
     */
    private Map<IDTreno, TrainBundlesTreeMutableTreeNode> mapTreniTemp;
    /**
     * Non-leaf nodes selected in the latest createTransferable; exportDone tries to prune them
     * once their trains have moved.
     */
    private Set<TrainBundlesTreeMutableTreeNode> folderNodesMoved;

    public TrainBundlesTreeTransferHandler(JTree jTree, InterfacciaOrario interfacciaOrario, Map<IDTreno, TrainBundlesTreeMutableTreeNode> mapTreni, Map<TrainBundlesTreeMutableTreeNode, IDTreno> mapTreniInversa) {

        this.jTree = jTree;
        this.interfacciaOrario = interfacciaOrario;

        this.mapTreniInversa = mapTreniInversa;
        this.mapTreni = mapTreni;
        mapTreniTemp = new HashMap<IDTreno, TrainBundlesTreeMutableTreeNode>();

    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only MOVE is offered, so exportDone always removes the source leaves after a successful
        // drop.
        return MOVE;
    }

    @Override
    public Transferable createTransferable(JComponent c) {
        TreePath[] treePaths = jTree.getSelectionPaths();

        Set<IDTreno> setTreni = new HashSet<IDTreno>();
        Set<TrainBundlesTreeMutableTreeNode> dmtnLeafSet = new HashSet<TrainBundlesTreeMutableTreeNode>();
        folderNodesMoved = new HashSet<TrainBundlesTreeMutableTreeNode>();

        if (treePaths != null) {
            int lowerLevelGroup = Integer.MAX_VALUE;
            Set<TrainBundlesTreeMutableTreeNode> dmtnSet = new HashSet<TrainBundlesTreeMutableTreeNode>();

            for (int i = 0; i < treePaths.length; i++) {
                TreePath treePath = treePaths[i];

                TrainBundlesTreeMutableTreeNode dmtn = (TrainBundlesTreeMutableTreeNode)treePath.getLastPathComponent();

                if (lowerLevelGroup > dmtn.getLevel()) {
                    lowerLevelGroup = dmtn.getLevel();
                }

                // A folder with no children also counts as a leaf here; it finds no train ID later
                // and is dropped.
                if (dmtn.isLeaf()) {
                    dmtnLeafSet.add(dmtn);
                } else {
                    dmtnSet.add(dmtn);
                    folderNodesMoved.add(dmtn);
                }
            }

            // Works through the selected folders as a worklist: a leaf is kept and a folder is
            // replaced by its children. Because the collections are sets, a train selected both
            // directly and through its bundle is counted once. For example, selecting bundle {A,
            // B} plus A gives the leaves {A, B}.
            while (!dmtnSet.isEmpty()) {
                Iterator<TrainBundlesTreeMutableTreeNode> iDMTN = dmtnSet.iterator();
                TrainBundlesTreeMutableTreeNode dmtn = iDMTN.next();
                iDMTN.remove();
                if (dmtn.isLeaf()) {
                    dmtnLeafSet.add(dmtn);
                } else {
                    Enumeration e = dmtn.children();	//se e' vuoto non fa nulla
                    while (e.hasMoreElements()) {
                        TrainBundlesTreeMutableTreeNode newDmtn = (TrainBundlesTreeMutableTreeNode) e.nextElement();
                        dmtnSet.add(newDmtn);
                    }
                }
            }
            // Only leaves registered in mapTreniInversa give train IDs, so empty folders and
            // unknown leaves are left out.
            for (TrainBundlesTreeMutableTreeNode dmtn : dmtnLeafSet) {
                IDTreno idTreno = mapTreniInversa.get(dmtn);
                if (idTreno != null) {
                    setTreni.add(idTreno);
                }
            }
        }

        return new TrainBundlesTreeTransferable(setTreni, dmtnLeafSet);
    }

    @Override
    public void exportDone(JComponent c, Transferable t, int action) {

        if (action == MOVE) {
            //aggiorna mapTreni e mapTreniInversa con i nodi creati da importData()
            //e rimuove dall'albero i vecchi nodi dei treni spostati
            if (t instanceof TrainBundlesTreeTransferable) {
                TrainBundlesTreeTransferable dtt = (TrainBundlesTreeTransferable) t;
                // The result is used as the set of moved train IDs, the same set that
                // createTransferable stored.
                Set<IDTreno> setTreni = (Set<IDTreno>) dtt.getTransferData(null);
                // If nothing was selected or no import created leaves, the method returns here, so
                // folder pruning and re-sorting are skipped as well.
                if (setTreni.isEmpty() || mapTreniTemp.isEmpty()) {
                    return;
                }
                for (IDTreno idTreno : setTreni) {
                    // Pairs the new leaf from importData with the old leaf still in mapTreni. The
                    // loop stops at the first ID that lacks either node, and mapTreniTemp is not
                    // cleared in that case.
                    TrainBundlesTreeMutableTreeNode dmtn = mapTreniTemp.get(idTreno);
                    
                    TrainBundlesTreeMutableTreeNode dmtnOld = mapTreni.remove(idTreno);
                    if (dmtn == null || dmtnOld == null) {
                        return;
                    }
                    mapTreniInversa.remove(dmtnOld);
                    // Detaches only the old leaf; its bundle stays even if it is now empty, and
                    // only folders in folderNodesMoved are pruned below.
                    removeLeavingEmptyFolder(dmtnOld);
                    mapTreni.put(idTreno, dmtn);
                    mapTreniInversa.put(dmtn, idTreno);
                }
                // Cleared so that a later exportDone without a new import cannot reuse these
                // leaves.
                mapTreniTemp.clear();
            }
            // Removes each moved folder whose subtree no longer holds any train, together with any
            // ancestors this leaves childless. A folder already detached by an earlier cascade has
            // no parent, so nothing happens to it.
            for (TrainBundlesTreeMutableTreeNode node : folderNodesMoved) {
                removeFolderIfEmpty(node);
            }
            // Direct child edits on the nodes fire no model events, so the tree is re-sorted and
            // the model reloaded while expanded rows are kept.
            TreeUtils.orderBranch(jTree.getModel().getRoot());
            TreeUtils.refreshJTree(jTree);
        }
    }

    /**
     * Rimuove dall'albero la foglia del treno indicato.
     * 
     * @param idTreno
     */

    void removeTrain(IDTreno idTreno) {
        // Searches depth-first from the root and removes only the first matching train leaf;
        // mapTreni and mapTreniInversa are left untouched.
        removeTrain(idTreno, (TrainBundlesTreeMutableTreeNode) jTree.getModel().getRoot());
    }

    private boolean removeTrain(IDTreno idTreno, TrainBundlesTreeMutableTreeNode node) {
        if (node.isLeaf()) {
            if (node.isTreno() && node.getTrainID().equals(idTreno)) {
                ((TrainBundlesTreeMutableTreeNode) node.getParent()).remove(node);
                return true;
            }
        } else {
            for (int c = 0; c < node.getChildCount(); c++) {
                if (removeTrain(idTreno, (TrainBundlesTreeMutableTreeNode) node.getChildAt(c))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rimuove tutte le foglie che non sono treni.
     * @param node nodo da cui partire
     */
    public void removeEmptyLeaves(TrainBundlesTreeMutableTreeNode node) {
        if (node == null) {
            return;
        }

        if (node.isLeaf()) {
            if (!node.isTreno() && node.getParent() != null) {
                ((TrainBundlesTreeMutableTreeNode) node.getParent()).remove(node);
            }
        } else {
            // Goes backwards so that removing a child does not shift the indexes still to be
            // visited. A folder emptied during this pass stays, because it was visited while it
            // still had children.
            for (int c = node.getChildCount() - 1; c >= 0; c--) {
                removeEmptyLeaves((TrainBundlesTreeMutableTreeNode) node.getChildAt(c));
            }
        }
    }

    /**
     * Returns true after removing a node whose subtree holds no train leaf, also removing any
     * ancestors that this leaves without children.
     */
    private boolean removeFolderIfEmpty(TrainBundlesTreeMutableTreeNode node) {
        if (hasNonEmptySub(node)) {
            return false;
        }
        removeCascade(node);
        return true;
    }

    /**
     * Returns true as soon as any leaf below the node is a train; a null node, an empty folder or
     * a non-train leaf counts as empty.
     */
    private boolean hasNonEmptySub(TrainBundlesTreeMutableTreeNode node) {
        if (node == null) {
            return false;
        }

        if (node.isLeaf()) {
            return node.isTreno();
        } else {
            for (int c = 0; c < node.getChildCount(); c++) {
                if (hasNonEmptySub((TrainBundlesTreeMutableTreeNode) node.getChildAt(c))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Climbs upward: for root > family > bundle where the bundle is the only child, removing the
     * bundle turns the family into a leaf, which is removed too. The root, having no parent,
     * always stays.
     */
    private void removeCascade(TrainBundlesTreeMutableTreeNode dmtn) {
        if (dmtn == null) {
            return;
        }

        TrainBundlesTreeMutableTreeNode dmtnParent = (TrainBundlesTreeMutableTreeNode) dmtn.getParent();

        //la root non ha parent e non viene rimossa
        if (dmtnParent == null) {
            return;
        }
        dmtnParent.remove(dmtn);

        if (dmtnParent.isLeaf()) {
            removeCascade(dmtnParent);
        }
    }

    /**
     * Expects the node to have a parent; the parent is not pruned even if this leaves it empty.
     */
    private void removeLeavingEmptyFolder(TrainBundlesTreeMutableTreeNode dmtn) {
        TrainBundlesTreeMutableTreeNode dmtnParent = (TrainBundlesTreeMutableTreeNode) dmtn.getParent();
        dmtnParent.remove(dmtn);
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        if (!support.isDrop()) {
            return false;
        }

        support.setShowDropLocation(true);

        Transferable t = support.getTransferable();
        try {
            // Accepts only transfers that return data under stringFlavor.
            if (t.getTransferData(DataFlavor.stringFlavor) == null) {
                return false;
            }

            JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
            TreePath tp = dropLocation.getPath();
            TrainBundlesTreeMutableTreeNode famiglieDTN = (TrainBundlesTreeMutableTreeNode) tp.getLastPathComponent();

            // Only the root (level 0) is refused here; importData still rejects any level other
            // than 1 or 2.
            return famiglieDTN.getLevel() > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
        Transferable t = support.getTransferable();
        try {
            Set<IDTreno> setTreni = (Set<IDTreno>) t.getTransferData(DataFlavor.stringFlavor);
            mapTreniTemp.clear();
            TreePath tp = dropLocation.getPath();
            TrainBundlesTreeMutableTreeNode famiglieDTN = (TrainBundlesTreeMutableTreeNode) tp.getLastPathComponent();
            //Target: bundle
            if (famiglieDTN.getLevel() == 2) {
                TrainBundlesTreeMutableTreeNode node = null;
                for (IDTreno idTreno : setTreni) {
                    node = mapTreni.get(idTreno);
                    TrainBundlesTreeMutableTreeNode trenoDTN = new TrainBundlesTreeMutableTreeNode();
                    String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                    trenoDTN.setUserObject(numeroTreno);
                    trenoDTN.setTreno(null, idTreno);
                    famiglieDTN.add(trenoDTN);
                    mapTreniTemp.put(idTreno, trenoDTN);
                }
                return true;
            } //Target: famiglia
            else if (famiglieDTN.getLevel() == 1) {
                TrainBundlesTreeMutableTreeNode node;
                Map<String, TrainBundlesTreeMutableTreeNode> mapBundleDTN = new HashMap<String, TrainBundlesTreeMutableTreeNode>();
                for (int c = 0; c < famiglieDTN.getChildCount(); c++) {
                    TrainBundlesTreeMutableTreeNode child = (TrainBundlesTreeMutableTreeNode) famiglieDTN.getChildAt(c);
                    if (!child.isTreno() && !mapBundleDTN.containsKey(child.getName())) {
                        mapBundleDTN.put(child.getName(), child);
                    }
                }
                for (IDTreno idTreno : setTreni) {
                    node = mapTreni.get(idTreno);
                    // Each train goes into the bundle of the target family that has the same name
                    // as its current bundle, and that bundle is created if missing. For example, a
                    // train in bundle "X" of another family, dropped on a family without "X", gets
                    // a new "X" bundle.
                    String gName = ((TrainBundlesTreeMutableTreeNode) node.getParent()).getName();
                    TrainBundlesTreeMutableTreeNode bundleDTN = mapBundleDTN.get(gName);
                    if (bundleDTN == null) {
                        bundleDTN = new TrainBundlesTreeMutableTreeNode();
                        bundleDTN.setUserObject(gName);
                        famiglieDTN.add(bundleDTN);
                        mapBundleDTN.put(gName, bundleDTN);
                    }

                    TrainBundlesTreeMutableTreeNode trenoDTN = new TrainBundlesTreeMutableTreeNode();
                    String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                    trenoDTN.setUserObject(numeroTreno);
                    trenoDTN.setTreno(null, idTreno);
                    bundleDTN.add(trenoDTN);
                    // At this point the old leaves are still in the tree; exportDone removes them
                    // afterwards.
                    mapTreniTemp.put(idTreno, trenoDTN);
                }
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
