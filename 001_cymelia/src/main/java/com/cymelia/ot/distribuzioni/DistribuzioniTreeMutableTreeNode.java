/*
 * Tree node that is a plain label until setTreno turns it into a train carrying a
 * RenderableIDTreno and a delay group id. The train accessors return null on nodes that are not
 * trains.
 */
package com.cymelia.ot.distribuzioni;

import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class DistribuzioniTreeMutableTreeNode extends DefaultMutableTreeNode {
    
    private boolean isTreno;
    private RenderableIDTreno idTreno;
    private Integer delayGroupId;
    
    public DistribuzioniTreeMutableTreeNode(){
        super();
    }
    
    public DistribuzioniTreeMutableTreeNode(String s){
        super(s);
    }
    
    public boolean isTreno(){
        return isTreno;
    }
    
    public Integer getDelayGroupID(){
        // Non-train nodes always report no group, which the renderer treats as "no colour".
        if(isTreno)
            return delayGroupId;
        return null;
    }
    
    public IDTreno getTrainID(InterfacciaOrario io){
        // The stored RenderableIDTreno is resolved against the given InterfacciaOrario on each
        // call.
        if(isTreno)
            return idTreno.getIDTreno(io);
        return null;
    }
    
    public void setTreno(Integer delayGroupId, RenderableIDTreno idTreno){
        this.delayGroupId = delayGroupId;
        this.idTreno = idTreno;
        isTreno = true;
    }
    
    public void setDelayGroupId(Integer delayGroupId){
        // Ignored on nodes that are not trains, so a label node can never get a group.
        if(isTreno)
            this.delayGroupId = delayGroupId;
    }
    
    /**
     * Copies the enumeration into a list, casting each child; a child of another node type raises
     * ClassCastException.
     */
    public static ArrayList<DistribuzioniTreeMutableTreeNode> properCast(Enumeration<TreeNode> children){
        ArrayList<DistribuzioniTreeMutableTreeNode> ret = new ArrayList<DistribuzioniTreeMutableTreeNode>();
        while(children.hasMoreElements())
            ret.add((DistribuzioniTreeMutableTreeNode)children.nextElement());
        return ret;
    }

}
