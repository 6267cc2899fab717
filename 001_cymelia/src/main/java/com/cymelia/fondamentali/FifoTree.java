package com.cymelia.fondamentali;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of log entries in the order they arrive: each entry's key is the path of its group, with
 * "/" between levels ("\/" for a slash inside a name, which the node keeps as written), and the
 * entry's text is added as a leaf at the end of its group. Groups are created the first time
 * they are met. Changes made from another thread are passed to the event thread.
 */
public class FifoTree extends JTree {

    private final DefaultMutableTreeNode radice;
    private final DefaultTreeModel modello;

    public FifoTree() {
        this("");
    }

    public FifoTree(String rootName) {
        radice = new DefaultMutableTreeNode(rootName);
        modello = new DefaultTreeModel(radice);
        setModel(modello);
    }

    public void addNode(String key, String value) {
        // Every change to the tree runs on the event thread. A call from another thread returns
        // before its change is made.
        eseguiSuEDT(() -> {
            DefaultMutableTreeNode nodo = radice;
            for (String livello : livelli(key)) {
                DefaultMutableTreeNode figlio = null;
                for (Enumeration<?> e = nodo.children(); e.hasMoreElements();) {
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                    // isLeaf is true for any childless node, so only nodes with children count as
                    // groups. Every group gets a child in the call that creates it, so it never
                    // stays childless. An entry whose text equals a group name is not taken for
                    // that group.
                    if (!n.isLeaf() && livello.equals(n.getUserObject())) {
                        figlio = n;
                        break;
                    }
                }
                if (figlio == null) {
                    figlio = new DefaultMutableTreeNode(livello);
                    // insertNodeInto notifies the model's listeners, which refreshes the view.
                    // Adding to the node directly would not.
                    modello.insertNodeInto(figlio, nodo, nodo.getChildCount());
                }
                nodo = figlio;
            }
            // allowsChildren false marks the entry as a leaf that never holds a group.
            DefaultMutableTreeNode foglia = new DefaultMutableTreeNode(value, false);
            modello.insertNodeInto(foglia, nodo, nodo.getChildCount());
            // Only the root is expanded, showing the top-level groups. Deeper groups stay as the
            // user left them.
            expandPath(new TreePath(radice.getPath()));
        });
    }

    public void removeAllNodes() {
        eseguiSuEDT(() -> {
            radice.removeAllChildren();
            // removeAllChildren sends no model events, so the view needs reload.
            modello.reload();
        });
    }

    public void updateRootName(String rootName) {
        eseguiSuEDT(() -> {
            radice.setUserObject(rootName);
            modello.nodeChanged(radice);
        });
    }

    /** The levels of a key: split at each "/" that is not escaped as "\/". */
    static List<String> livelli(String key) {
        List<String> livelli = new ArrayList<>();
        int inizio = 0;
        for (int i = 0; i < key.length(); i++) {
            // An escaped slash does not split, and the backslash stays in the level's name. For
            // example, "a\/b/c" gives "a\/b" and "c", and "/x" gives "" and "x". A key with no
            // slash is a single level, even an empty one.
            if (key.charAt(i) == '/' && (i == 0 || key.charAt(i - 1) != '\\')) {
                livelli.add(key.substring(inizio, i));
                inizio = i + 1;
            }
        }
        livelli.add(key.substring(inizio));
        return livelli;
    }

    private static void eseguiSuEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            // invokeLater runs tasks in the order they were queued, so entries from one thread
            // keep their order.
            SwingUtilities.invokeLater(r);
        }
    }
}
