/*
 * Static helpers for the train tree. refreshJTree reloads a JTree's model and then re-expands the
 * rows that were open. orderBranch recursively sorts every branch below a node, using train-number
 * order for train children and a node comparator otherwise.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.ComparatoreNumeroTreno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TreeUtils {

    /**
     * rinfresca solamente l'oggetto jTree, mantenendo espansi i percorsi aperti
     */
    public static void refreshJTree(JTree jTree) {
        //store currently expanded paths.
        LinkedList<TreePath> expandedPaths = new LinkedList<TreePath>();
        // Expanded paths are collected first because reload() reports a structure change, which
        // collapses the displayed tree.
        for (int row = 0; row < jTree.getRowCount(); row++) {
            if (jTree.isExpanded(row)) {
                TreePath tp = jTree.getPathForRow(row);
                expandedPaths.add(tp);
            }
        }
        ((DefaultTreeModel) jTree.getModel()).reload();
        Iterator<TreePath> iTP = expandedPaths.iterator();
        while (iTP.hasNext()) {
            // Re-expands the same path objects, so it relies on the nodes still being in the model
            // after reload.
            jTree.expandPath(iTP.next());
        }

    }

    @SuppressWarnings("unchecked")
	public static void orderBranch(Object node) {
        if (node instanceof TrainBundlesTreeMutableTreeNode) {
            TrainBundlesTreeMutableTreeNode branch = (TrainBundlesTreeMutableTreeNode) node;
            // Leaves have no children to sort, and the recursion also stops at nodes that are not
            // TrainBundlesTreeMutableTreeNode.
            if (!branch.isLeaf()) {
                orderThisBranch(branch);
                Enumeration e = branch.children();
                while (e.hasMoreElements()) {
                    orderBranch(e.nextElement());
                }
            }
        }
    }

    protected static void orderThisBranch(TrainBundlesTreeMutableTreeNode node) {
        ArrayList<TrainBundlesTreeMutableTreeNode> children = TrainBundlesTreeMutableTreeNode.properCast(node.children());
        // The first child alone decides the comparator for the whole branch; isLeaf() being false
        // guarantees that get(0) exists.
        if (!node.isLeaf() && children.get(0).isTreno()) {
            Collections.sort(children, new ComparatoreNumeroTreno());
        } else {
            Collections.sort(children, new ComparatoreTrainBundlesTreeMutableTreeNode());
        }

        // Re-adds the children in sorted order; this fires no model events, so callers must
        // refresh the JTree afterwards.
        node.removeAllChildren();
        for (Iterator<TrainBundlesTreeMutableTreeNode> childrenIterator = children.iterator(); childrenIterator.hasNext();) {
            node.add(childrenIterator.next());
        }
    }
}
