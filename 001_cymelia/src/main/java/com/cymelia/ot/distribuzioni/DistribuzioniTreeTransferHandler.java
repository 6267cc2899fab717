/*
 * Handles drag and drop of trains inside a JTree whose root sits at level 0, with groups at level
 * 1, families at level 2 and train leaves below them. A drag gathers the train IDs under the
 * selected nodes into a set. A drop builds new leaf nodes for those IDs under the target and parks
 * them in mapTreniTemp. After a MOVE, exportDone swaps each train's old node for its new one in
 * both shared maps, prunes branches left empty, re-sorts and reloads the tree. exportDone
 * therefore relies on importData having filled mapTreniTemp for the same set first.
 */
package com.cymelia.ot.distribuzioni;

import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.motoreOrario.InterfacciaOrario;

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

public class DistribuzioniTreeTransferHandler extends TransferHandler
{
	private JTree									jTree;
	private InterfacciaOrario						interfacciaOrario;
	/**
	 * Shared with the caller and kept as the inverse of mapTreniInversa; both must be updated
	 * together.
	 */
	private Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode>		mapTreni;
	private Map<DistribuzioniTreeMutableTreeNode, RenderableIDTreno>		mapTreniInversa;
	/**
	 * New nodes made by the latest importData, keyed by train. It is emptied at the start of each
	 * import and after each export.
	 */
	private Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode>		mapTreniTemp;

	public DistribuzioniTreeTransferHandler(
			JTree nuovojTree,
			InterfacciaOrario nuovaInterfacciaOrario,
			Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> nuovaMapTreni,
			Map<DistribuzioniTreeMutableTreeNode, RenderableIDTreno> nuovaMapTreniInversa
	)
	{
		jTree=nuovojTree;
		interfacciaOrario=nuovaInterfacciaOrario;
		mapTreniInversa=nuovaMapTreniInversa;
		mapTreni=nuovaMapTreni;
		mapTreniTemp=new HashMap<RenderableIDTreno, DistribuzioniTreeMutableTreeNode>();
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		// Only moves are offered, so exportDone always rebuilds the maps rather than keeping
		// copies.
		return MOVE;
	}

	@Override
	public Transferable createTransferable(JComponent c)
	{
		TreePath[] treePaths=jTree.getSelectionPaths();

		Set<RenderableIDTreno> setTreni=new HashSet<RenderableIDTreno>();

		if (treePaths != null)
		{
			int lowerLevelGroup=Integer.MAX_VALUE;
			Set<DistribuzioniTreeMutableTreeNode> dmtnLeafSet=new HashSet<DistribuzioniTreeMutableTreeNode>();
			Set<DistribuzioniTreeMutableTreeNode> dmtnSet=new HashSet<DistribuzioniTreeMutableTreeNode>();

			// Splits the selection into leaves and branches; branches are expanded below.
			for (int i=0; i < treePaths.length; i++)
			{
				TreePath treePath=treePaths[i];
				DistribuzioniTreeMutableTreeNode dmtn=(DistribuzioniTreeMutableTreeNode) treePath.getLastPathComponent();

				if (lowerLevelGroup > dmtn.getLevel())
					lowerLevelGroup=dmtn.getLevel();

				if (dmtn.isLeaf())
					dmtnLeafSet.add(dmtn);
				else
					dmtnSet.add(dmtn);
			}

			// ciclo per raccogliere tutti i nodi filgi delle categorie selezionate
			while (!dmtnSet.isEmpty())
			{
				Iterator<DistribuzioniTreeMutableTreeNode> iDMTN=dmtnSet.iterator();
				DistribuzioniTreeMutableTreeNode dmtn=iDMTN.next();
				iDMTN.remove();

				if (dmtn.isLeaf())
					dmtnLeafSet.add(dmtn);
				else
				{
					Enumeration e=dmtn.children();
					while (e.hasMoreElements())
					{
						DistribuzioniTreeMutableTreeNode newDmtn=(DistribuzioniTreeMutableTreeNode) e.nextElement();
						dmtnSet.add(newDmtn);
					}
				}
			}

			// ciclo per prendere tutti gli IDTreno della selezione
			for (DistribuzioniTreeMutableTreeNode dmtn : dmtnLeafSet)
			{
				RenderableIDTreno idTreno=mapTreniInversa.get(dmtn);

				// Leaves with no mapped train, such as an empty family that shows as a leaf, are
				// skipped.
				if (idTreno != null)
					setTreni.add(idTreno);

			}

		}
		return new DistribuzioniTreeTransferable(setTreni);
	}

	@Override
	public void exportDone(JComponent c, Transferable t, int action)
	{
		if (action == MOVE)
		{
			if (t instanceof DistribuzioniTreeTransferable)
			{
				DistribuzioniTreeTransferable dtt=(DistribuzioniTreeTransferable) t;
				Set<RenderableIDTreno> setTreni=(Set<RenderableIDTreno>) dtt.getTransferData(null);
				DistribuzioniTreeMutableTreeNode dmtn, dmtnOld;
				// per ogni treno trascinato sostituisce il vecchio DMTN con quello nuovo preso da mapTreniTemp
				for (RenderableIDTreno idTreno : setTreni)
				{
					dmtn=mapTreniTemp.get(idTreno);
					dmtnOld=mapTreni.remove(idTreno);
					mapTreniInversa.remove(dmtnOld);
					// Runs before the new node is registered, so emptied parents are pruned while
					// the maps still describe the old layout.
					removeCascade(dmtnOld);
					mapTreni.put(idTreno, dmtn);
					mapTreniInversa.put(dmtn, idTreno);
				}
				mapTreniTemp.clear();
			}
			// New leaves were appended at the end of their parent, so the whole tree is re-sorted
			// before the reload.
			DistribuzioniUtils.orderBranch(jTree.getModel().getRoot());
			DistribuzioniUtils.refreshJTree(jTree);
		}
	}

	/**
	 * Detaches the node, then climbs upward while each parent is left childless. For example,
	 * moving the only train of a family removes that family too, and its group if the family was
	 * the group's last child.
	 */
	private void removeCascade(DistribuzioniTreeMutableTreeNode dmtn)
	{
		if (dmtn != null)
		{
			DistribuzioniTreeMutableTreeNode dmtnParent=(DistribuzioniTreeMutableTreeNode) dmtn.getParent();
			dmtnParent.remove(dmtn);
			if (dmtnParent.isLeaf())
				removeCascade(dmtnParent);
		}
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support)
	{
		// Improve: controllare anche il flavour
		if (!support.isDrop())
			return false;

		support.setShowDropLocation(true);

		Transferable t=support.getTransferable();

		DataFlavor ff=DataFlavor.stringFlavor;
		try
		{
			if (t.getTransferData(ff) == null)
				return false;

			JTree.DropLocation dropLocation=(JTree.DropLocation) support.getDropLocation();

			TreePath tp=dropLocation.getPath();

			DistribuzioniTreeMutableTreeNode famiglieDTN=(DistribuzioniTreeMutableTreeNode) tp.getLastPathComponent();

			// Rejects drops on the root; deeper levels are filtered further in importData.
			return famiglieDTN.getLevel() > 0;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support)
	{
		if (!canImport(support))
			return false;

		JTree.DropLocation dropLocation=(JTree.DropLocation) support.getDropLocation();
		Transferable t=support.getTransferable();
		Set<RenderableIDTreno> setTreni;

		try
		{
			mapTreniTemp.clear();
			setTreni=(Set<RenderableIDTreno>) t.getTransferData(DataFlavor.stringFlavor);

			TreePath tp=dropLocation.getPath();
			DistribuzioniTreeMutableTreeNode famiglieDTN=(DistribuzioniTreeMutableTreeNode) tp.getLastPathComponent();
			// se trascino un treno su una famiglia (livello 2)
			if ((famiglieDTN.getLevel() == 2) && (!famiglieDTN.isLeaf()))
			{
				DistribuzioniTreeMutableTreeNode trenoDTN;
				String numeroTreno;
				for (RenderableIDTreno idTreno : setTreni)
				{
					trenoDTN=new DistribuzioniTreeMutableTreeNode();
					numeroTreno=idTreno.getNumeroTreno(interfacciaOrario);
					trenoDTN.setUserObject(numeroTreno);
					trenoDTN.setTreno(null, idTreno);

					famiglieDTN.add(trenoDTN);
					mapTreniTemp.put(idTreno, trenoDTN);
				}
				return true;
			}
			// se trascino su un group (livello 1) di una famiglia
			if ((famiglieDTN.getLevel() == 1) && (!famiglieDTN.isLeaf()))
			{
				DistribuzioniTreeMutableTreeNode gruppiDTN=new DistribuzioniTreeMutableTreeNode();
				gruppiDTN.setUserObject("(new)");
				famiglieDTN.add(gruppiDTN);

				DistribuzioniTreeMutableTreeNode trenoDTN;
				String numeroTreno;
				for (RenderableIDTreno idTreno : setTreni)
				{
					trenoDTN=new DistribuzioniTreeMutableTreeNode();
					numeroTreno=idTreno.getNumeroTreno(interfacciaOrario);
					trenoDTN.setUserObject(numeroTreno);
					trenoDTN.setTreno(null, idTreno);

					gruppiDTN.add(trenoDTN);
					mapTreniTemp.put(idTreno, trenoDTN);
				}
				return true;
			}
		} catch (Exception e)
		{}
		// Reached for drops on leaves, on levels beyond 2, or when an exception was swallowed;
		// mapTreniTemp may then hold nodes from the aborted import.
		return false;
	}
}
