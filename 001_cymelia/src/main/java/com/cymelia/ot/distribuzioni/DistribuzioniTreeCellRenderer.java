/*
 * Draws the nodes of a tree of distribution nodes using colours taken from a map of group id to
 * colour. A train node gets an icon in its group's colour, or a red background when its group has
 * no colour in the map. Other nodes of this type are coloured with the group shared by every train
 * below them. Nodes of any other type keep the default look.
 */
package com.cymelia.ot.distribuzioni;

import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DistribuzioniTreeCellRenderer extends DefaultTreeCellRenderer{
    
    /**
     * Group id to colour; it is read on every paint, so changes to the map show up the next time
     * the tree repaints.
     */
    private Map<Integer, Color> groupsColor;
    
    public DistribuzioniTreeCellRenderer(Map<Integer, Color> groupsColor){
        this.groupsColor = groupsColor;
    }
    
    public Component getTreeCellRendererComponent(JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        // The default renderer sets the text, colours and icons first, and the branches below then
        // override them.
        super.getTreeCellRendererComponent(tree, value, sel,
                expanded, leaf, row, hasFocus);
        
        if(value instanceof DistribuzioniTreeMutableTreeNode){
            DistribuzioniTreeMutableTreeNode dtmt = (DistribuzioniTreeMutableTreeNode) value;
            
            if(dtmt.isTreno()){ // Colora il treno del colore del suo gruppo
                if(!sel){
                    // A null group id is not a key in the map, so an ungrouped unselected train
                    // also gets the red background.
                    if(groupsColor.containsKey(dtmt.getDelayGroupID())){
                        DistribuzioniTreeGroupIcon dtgi =new DistribuzioniTreeGroupIcon(groupsColor.get(dtmt.getDelayGroupID()),null);
                        setIcon(dtgi);
                        setOpaque(false);
                    } else { // Se non c'è alcun gruppo con quell'id lo sfondo del treno sarà rosso
                        setOpaque(true);
                        setBackground(new Color(255,0,0));
                        setForeground(UIManager.getColor("Tree.textForeground"));
                        setIcon(new DistribuzioniTreeGroupIcon(Color.black, null));
                    }    
                } else {
                    setOpaque(true);
                    // A selected train keeps the selection colours. A train with a group shows the
                    // group's icon, and one without a group shows a black-and-red icon.
                    if(dtmt.getDelayGroupID() != null){
                        Color c = UIManager.getColor("Tree.selectionBackground");
                        setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue()));
                        c = UIManager.getColor("Tree.selectionForeground");
                        setForeground(new Color(c.getRed(), c.getGreen(), c.getBlue()));

                        DistribuzioniTreeGroupIcon dtgi = new DistribuzioniTreeGroupIcon(groupsColor.get(dtmt.getDelayGroupID()),null);
                        setIcon(dtgi);
                    } else {
                        Color c = UIManager.getColor("Tree.selectionBackground");
                        setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue()));
                        setIcon(new DistribuzioniTreeGroupIcon(Color.black, Color.red));
                    }
                }
            } else { // Se non è un treno, si colora il nodo del colore del gruppo comune ai treni sottostanti
                // A null group id, a subtree with mixed groups or a subtree with no trains all
                // give no colour, so the node falls back to the default text colour.
                Integer groupID = coloreSottogruppo(dtmt);
                Color c = groupsColor.get(groupID);

                if(c == null){
                    setOpaque(false);
                    setForeground(UIManager.getColor("Tree.textForeground"));
                } else {
                    setOpaque(false);
                    setForeground(c);
                }
            }
        }
        return this;
    }
    
    @SuppressWarnings("unchecked")
    private Integer coloreSottogruppo(DistribuzioniTreeMutableTreeNode dtmt){
        boolean primo = true;
        Integer idGruppo = null;
        
        if(dtmt.isTreno()){
            idGruppo = dtmt.getDelayGroupID();
        } else {
            Enumeration e = dtmt.children();
            while(e.hasMoreElements()){
                DistribuzioniTreeMutableTreeNode dtmt2 = (DistribuzioniTreeMutableTreeNode)e.nextElement();
                Integer sottogruppo = coloreSottogruppo(dtmt2);
                if(primo){
                    idGruppo = sottogruppo;
                    primo = false;
                } else {
                    if(idGruppo != null && sottogruppo != null && idGruppo.intValue() != sottogruppo.intValue())
                        idGruppo = null;
                }
            }
        }
        return idGruppo;
    }
            

}
