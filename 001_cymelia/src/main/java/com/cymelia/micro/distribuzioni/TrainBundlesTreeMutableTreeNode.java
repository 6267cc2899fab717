/*
 * Tree node that is either a named folder whose user object is its display string or, after
 * setTreno, a train that carries its id and its delay group id. The train fields are read only
 * through the isTreno flag, so folder nodes always report null for both ids.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class TrainBundlesTreeMutableTreeNode extends DefaultMutableTreeNode {
    private boolean isTreno;
    private IDTreno idTreno;
    private Integer delayGroupId;
    
    public TrainBundlesTreeMutableTreeNode() {
        super();
    }
    
    public TrainBundlesTreeMutableTreeNode(String s) {
        super(s);
    }
    
    public void rename(String s) {
        this.setUserObject(s);
    }
    
    public boolean isTreno() {
        return isTreno;
    }
    
    public Integer getDelayGroupID() {
        if(isTreno) {
            return delayGroupId;
        }
        return null;
    }
    
    public IDTreno getTrainID() {
        if(isTreno) {
            return idTreno;
        }
        return null;
    }
    
    public void setTreno(Integer delayGroupId, IDTreno idTreno) {
        this.delayGroupId = delayGroupId;
        this.idTreno = idTreno;
        // Once marked, a node stays a train, since no method clears the flag.
        this.isTreno = true;
    }
    
    public void setDelayGroupId(Integer delayGroupId) {
        // Ignored on folder nodes, so a delay group can only be attached after setTreno.
        if(isTreno) {
            this.delayGroupId = delayGroupId;
        }
    }

    String getName() {
        // Casts the user object to String, as set by the String constructor and rename; a node
        // built with the no-argument constructor returns null.
        return (String) userObject;
    }
    
    
    
    /**
     * Consumes the enumeration and casts each child in turn, so a child of any other node type
     * raises ClassCastException.
     */
    public static ArrayList<TrainBundlesTreeMutableTreeNode> properCast(Enumeration<TreeNode> children) {
        ArrayList<TrainBundlesTreeMutableTreeNode> ret = new ArrayList<>();
        while(children.hasMoreElements()) {
            ret.add((TrainBundlesTreeMutableTreeNode)children.nextElement());
        }
        return ret;
    }
}
