/*
 * Draws nodes of the train bundles tree with a folder icon on the top levels and bundle colours
 * below them. Level-2 nodes, which the existing comments call stations, get their text drawn in
 * the colour of the bundle shared by the trains under them, and deeper nodes get a coloured group
 * icon. The colour map is held by reference, so setColoreBundle writes into whichever map was last
 * given, which can be the caller's own.
 */
package com.cymelia.micro.distribuzioni;

import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TrainBundlesTreeCellRenderer extends DefaultTreeCellRenderer {
    private Map<Integer, Color> groupsColor;
    
    
    public TrainBundlesTreeCellRenderer(Map<Integer, Color> groupsColor) {
        this.groupsColor = groupsColor;
    }
    
    void setColori(Map<Integer, Color> newColors) {
        this.groupsColor = newColors;
    }
    
    void setColoreBundle(Integer bundleId, Color color) {
        this.groupsColor.put(bundleId, color);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, 
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        // The superclass call sets the text, the selection colours and the default icon first, and
        // the overrides below are applied on top, because this same component is returned for
        // every cell.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof TrainBundlesTreeMutableTreeNode) {
            TrainBundlesTreeMutableTreeNode dtmt = (TrainBundlesTreeMutableTreeNode) value;
            
            // Fino al livello 2 metto l'immagine della cartellina:
            if (dtmt.getLevel() <= 2) {
                setIcon(UIManager.getIcon("FileView.directoryIcon"));
            }
            // Level 2 keeps the folder icon and gains a text colour, while deeper levels replace
            // the icon with a swatch of the bundle colour; an id that is null or has no colour
            // leaves the defaults.
            if(dtmt.getLevel() >= 2) {
                Integer idBundle = getIdBundleColore(dtmt);
                Color c = this.groupsColor.get(idBundle);
                if(dtmt.getLevel() == 2) {
                    // colore delle stazioni:
                    if(c != null) {
                        setForeground(c);
                    }
                } else {
                    //colore dei treni:
                    if(c != null) {
                        TrainBundlesTreeGroupIcon dtgi = new TrainBundlesTreeGroupIcon(c, 
                                null);
                        setIcon(dtgi);
                        setOpaque(false);
                    }
                }
            }
        }

        return this;
    }
    
    /**
     * For a train node the result is its own delay group id. Otherwise the first child's result is
     * taken and then turns null once a later child reports a different non-null id, while a null
     * from a later child changes nothing and a null first result stays null. E.g. child ids 3, 3
     * give 3; 3, 5 give null; 3, null give 3.
     */
    Integer getIdBundleColore(TrainBundlesTreeMutableTreeNode dtmt) {
        boolean primo = true;
        Integer idBundle = null;
        if(dtmt.isTreno()) {
            idBundle = dtmt.getDelayGroupID();
        } else {
            Enumeration e = dtmt.children();
            while(e.hasMoreElements()) {
                TrainBundlesTreeMutableTreeNode dtmt2 = (TrainBundlesTreeMutableTreeNode)e.nextElement();
                Integer sottogruppo = coloreSottogruppo(dtmt2, primo);
                if(primo) {
                    idBundle = sottogruppo;
                    primo = false;
                } else {
                    if(idBundle != null && sottogruppo != null && 
                            idBundle.intValue() != sottogruppo.intValue()) {
                        idBundle = null;
                    }
                }
            }
        }
        return idBundle;
    }
    
    /**
     * Returns the delay group id for a train node; for any other node it walks the children the
     * same way but starts from the flag it was given instead of a fresh one.
     */
    private Integer coloreSottogruppo(TrainBundlesTreeMutableTreeNode dtmt, boolean primo) {
        Integer idBundle = null;
        if(dtmt.isTreno()) {
            idBundle = dtmt.getDelayGroupID();
        } else {
            Enumeration e = dtmt.children();
            while(e.hasMoreElements()) {
                TrainBundlesTreeMutableTreeNode dtmt2 = (TrainBundlesTreeMutableTreeNode)e.nextElement();
                Integer sottogruppo = coloreSottogruppo(dtmt2, primo);
                if(primo) {
                    idBundle = sottogruppo;
                    primo = false;
                } else {
                    if(idBundle != null && sottogruppo != null && 
                            idBundle.intValue() != sottogruppo.intValue()) {
                        idBundle = null;
                    }
                }
            }
        }
        return idBundle;
    }
}
