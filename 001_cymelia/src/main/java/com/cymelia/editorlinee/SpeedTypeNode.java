/*
 * A node in a tree of IDatiRango values. Building a node with a non-null parent appends it to that
 * parent's children, so the tree is formed by construction order alone, and a null parent makes a
 * root.
 */
package com.cymelia.editorlinee;

import com.cymelia.strutture.IDatiRango;

import java.util.ArrayList;
import java.util.List;

class SpeedTypeNode {
	
	private SpeedTypeNode parent;
	private List<SpeedTypeNode> children;
	private IDatiRango rango;
	
	public SpeedTypeNode(SpeedTypeNode parent, IDatiRango rango) {
		this.parent = parent;
		this.rango = rango;
		children = new ArrayList<>();
		if(parent != null) {
			parent.children.add(this);
		}
	}
	
	public SpeedTypeNode getParent() {
		return parent;
	}
	
	public IDatiRango getRango() {
		return rango;
	}
	
	public boolean isRoot() {
		return parent == null;
	}
	
	/**
	 * Returns the node's own list rather than a copy, so changes made by a caller alter the tree.
	 */
	public List<SpeedTypeNode> getChildren() {
		return children;
	}
	
}
