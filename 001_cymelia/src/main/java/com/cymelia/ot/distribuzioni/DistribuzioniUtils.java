package com.cymelia.ot.distribuzioni;

import com.cymelia.fondamentali.ComparatoreNumeroTreno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Classe di utilità per gli altri package del pacchetto.
 * 
 */
public class DistribuzioniUtils
{

	/**
	 * Metodo per ricaricare il JTree passato come parametro senza perdere i
	 * nodi espansi.
	 * 
	 * @param jTree
	 *            da ricaricara
	 */
	public static void refreshJTree(JTree jTree)
	{
		// salva le righe espanse in un LinkedList di TreePath
		LinkedList<TreePath> expandedPaths=new LinkedList<TreePath>();
		TreePath tp;
		// getRowCount changes as rows expand, but nothing expands during this loop, so the bound
		// stays fixed.
		for (int i=0; i < jTree.getRowCount(); i++)
		{
			if (jTree.isExpanded(i))
			{
				tp=jTree.getPathForRow(i);
				expandedPaths.add(tp);
			}
		}

		// ricarica l'albero
		((DefaultTreeModel) jTree.getModel()).reload();

		// riporta l'albero nello stato precedente
		Iterator<TreePath> iTP=expandedPaths.iterator();
		// Paths are restored in row order, so parents are expanded before their children; a path
		// whose nodes are no longer in the model is not restored.
		while (iTP.hasNext())
			jTree.expandPath(iTP.next());

	}

	/**
	 * Riordina il rami figli di questo nodo se questo nodo non è una foglia.
	 * Richiama a se stesso per eseguire la stessa operazione sui rami nipoti. Se
	 * node non è di tipo {@link DistribuzioniTreeMutableTreeNode} non fa nulla.
	 */
	public static void orderBranch(Object node)
	{
		if (node instanceof DistribuzioniTreeMutableTreeNode)
		{
			DistribuzioniTreeMutableTreeNode branch=(DistribuzioniTreeMutableTreeNode) node;
			if (!branch.isLeaf())
			{
				// The children are sorted before recursing, so each level is ordered independently
				// of the one below it.
				orderThisBranch(branch);
				Enumeration e=branch.children();
				while (e.hasMoreElements())
					orderBranch(e.nextElement());
			}
		}
	}

	/**
	 * Riordina i rami figli del nodo passato come parametro, sempre che siano
	 * {@link DistribuzioniTreeMutableTreeNode DMTN}
	 * 
	 * @param node
	 *            per il quale riordinare i rami figli
	 */
	protected static void orderThisBranch(DistribuzioniTreeMutableTreeNode node)
	{
		// The children are copied to a list first, because removeAllChildren would otherwise empty
		// the enumeration being read.
		ArrayList<DistribuzioniTreeMutableTreeNode> children=DistribuzioniTreeMutableTreeNode.properCast(node.children());
		// ComparatoreNumeroTreno is applied to the nodes themselves, so their user object is what
		// sets the order.
		Collections.sort(children, new ComparatoreNumeroTreno());
		node.removeAllChildren();
		Iterator childrenIterator=children.iterator();
		while (childrenIterator.hasNext())
			node.add((DistribuzioniTreeMutableTreeNode) childrenIterator.next());
	}

}
