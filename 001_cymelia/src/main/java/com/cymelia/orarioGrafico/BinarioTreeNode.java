/*
 * Swing tree node that carries a DatiBinario besides the usual user object; each of the three
 * constructors throws IllegalArgumentException on a null binario before storing it, so getBinario
 * never returns null.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.strutture.DatiBinario;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node bound to a track (binario), which cannot be null.
 */
public class BinarioTreeNode extends DefaultMutableTreeNode {
    
    /**
     * Set once by the constructor and never reassigned.
     */
    private final DatiBinario binario;

    public BinarioTreeNode(DatiBinario binario) {
        if (binario == null)
            throw new IllegalArgumentException("Binario cannot be null");
        this.binario = binario;
    }

    public BinarioTreeNode(DatiBinario binario, Object userObject) {
        super(userObject);
        if (binario == null)
            throw new IllegalArgumentException("Binario cannot be null");
        this.binario = binario;
    }

    public BinarioTreeNode(DatiBinario binario, Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
        if (binario == null)
            throw new IllegalArgumentException("Binario cannot be null");
        this.binario = binario;
    }

    public DatiBinario getBinario() {
        return binario;
    }
}
