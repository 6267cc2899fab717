package com.cymelia.base.orario.srt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that performs the search of the minimum-duration
 * connections to be found in an SRTGrid. 
 */
class SRTSearch {
	/**
	 * The SRTGrid root from which we want to find connections. 
	 */
	private SRTNode root;
	/**
	 * The InterfacciaOrario to which the root nodes refer to
	 */
	private InterfacciaOrario io;
	/**
	 * The currently edited train, if any
	 */
	private IDTreno idTreno;
	/**
	 * The distance (in seconds) from the root to each node
	 */
	private Map<SRTNode, Long> mapDistances;
	/**
	 * The used edge to reach each node being part of the shortest path
	 */
	private Map<SRTNode, SRTEdge> mapIncomingEdges;
	/**
	 * The set of nodes that were visited/processed
	 */
	private Set<SRTNode> visitedNodes;
	
	/**
	 * Creates a new shortest path finder
	 * @param root the grid's root
	 * @param io the InterfacciaOrario the root refers to
	 * @param idTreno the currently edited train, if any
	 */
	SRTSearch(SRTNode root, InterfacciaOrario io, IDTreno idTreno) {
		this.root = root;
		this.io = io;
		this.idTreno = idTreno;
		Set<SRTNode> nodes = getNodesFrom(root);
		mapDistances = new HashMap<>();
		mapIncomingEdges = new HashMap<>();
		for (SRTNode node : nodes) {
			// Long.MAX_VALUE means not reached yet. Only nodes reachable from the root get an
			// entry, plus the root itself.
			mapDistances.put(node, Long.MAX_VALUE);
		}
		mapDistances.put(root, 0L);
		visitedNodes = new HashSet<>();
	}
	
	/**
	 * Returns the set of indirectly reachable nodes from the given node
	 * @param node the given node
	 * @return the set of indirectly reachable nodes from the given node
	 */
	private Set<SRTNode> getNodesFrom(SRTNode node) {
		Set<SRTNode> nSet = new HashSet<>();
		// The recursion does not stop at nodes already expanded through another branch. Only the
		// check on nSet stops repeats within one call, so a cycle through the node itself can
		// recurse without end.
		for (SRTEdge edge : node.getOutgoingEdges()) {
			if (!nSet.contains(edge.getArrivalNode())) {
				nSet.add(edge.getArrivalNode());
				nSet.addAll(getNodesFrom(edge.getArrivalNode()));
			}
		}
		return nSet;
	}

	/**
	 * Computes the best solution from the current root to the given destination
	 * location and returns it. If no such a solution exists, returns null
	 * @param mat the SRTMaterial to be used by the trains this list of timing links
	 * can be assigned to
	 * @param endLocation the desired destination location
	 * @return the best solution from the current root to the given destination
	 * location; null if no such a solution exists
	 */
	SRTSolution getBestSolution(SRTMaterial mat, SRTLocation endLocation) {
		//Firstly try to find a solution that follows the given train's trajectory
		//(i.e., stops only when the original train stops)
		SRTSolution sol = getBestSolution(mat, endLocation, true);
		if (sol != null) {
			return sol;
		}
		return getBestSolution(mat, endLocation, false);
	}
	
	/**
	 * Returns true iff the given edge matches exactly the given train's path
	 * (i.e., stops only when the original train stops)
	 * @param edge the edge to be tested
	 * @return true iff the given edge matches exactly the given train's path
	 * (i.e., stops only when the original train stops)
	 */
	private boolean isEdgeMatchingTrainPath(SRTEdge edge) {
		int startPos = edge.getDepartureNode().getSRTLocation().getPosition();
		int endPos = edge.getArrivalNode().getSRTLocation().getPosition();
		for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
			// The edge matches when both of its ends are timed, non-interpolated passes. No timed
			// pass may lie between them, and one after the edge's start already fails the match.
			if (dpl.passaggio == endPos) {
				return !dpl.orarioInterpolato;
			}
			else if (dpl.passaggio == startPos) {
				if (dpl.orarioInterpolato) {
					return false;
				}
			}
			else if (dpl.passaggio > startPos && !dpl.orarioInterpolato) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Computes the best solution from the current root to the given destination
	 * location and returns it. If no such a solution exists, returns null
	 * @param mat the SRTMaterial to be used by the trains this list of timing links
	 * can be assigned to
	 * @param endLocation the desired destination location
	 * @param matchTrainPath true if only edges matching the train's path can be used
	 * @return the best solution from the current root to the given destination
	 * location; null if no such a solution exists
	 */
	private SRTSolution getBestSolution(SRTMaterial mat, SRTLocation endLocation, boolean matchTrainPath) {
		//Restart the search from scratch
		visitedNodes.clear();
		mapIncomingEdges.clear();
		for (SRTNode node : mapDistances.keySet()) {
			mapDistances.put(node, Long.MAX_VALUE);
		}
		mapDistances.put(root, 0L);
		Long edgeWeight;
		SRTNode n2;
		SRTNode currentNode = root;
		while (currentNode != null) {
			visitedNodes.add(currentNode);
			for (SRTEdge edge : currentNode.getOutgoingEdges()) {
				if (matchTrainPath && !isEdgeMatchingTrainPath(edge)) {
					continue;
				}
				// A node taken with infinite distance is never extended, and adding to it would
				// overflow.
				if (mapDistances.get(currentNode) == Long.MAX_VALUE) {
					//Unreachable node: its distance can't be extended
					continue;
				}
				n2 = edge.getArrivalNode();
				edgeWeight = edge.getRunningTime().getSeconds() + mapDistances.get(currentNode);
				if (mapDistances.get(n2) > edgeWeight) {
					mapDistances.put(n2, edgeWeight);
					mapIncomingEdges.put(n2, edge);
				}
			}
			// Linear-scan Dijkstra: the next node is the unvisited one with the least distance.
			// Running times are assumed to be non-negative. The loop ends once every node is
			// visited, so its cost is quadratic in the number of nodes.
			currentNode = null;
			for (SRTNode node : mapDistances.keySet()) {
				if (!visitedNodes.contains(node)) {
					if (currentNode == null || 
							mapDistances.get(node) < mapDistances.get(currentNode)) {
						currentNode = node;
					}
				}
			}
		}
		
		List<SRTEdge> edgesInSolution = new ArrayList<>();
		//Reconstruct the path from the end to the root
		SRTNode endNode = null;
		// The reached node at the target location with the least distance is taken. Every node
		// eventually gets visited, so unreached nodes are skipped here.
		for (SRTNode vis : visitedNodes) {
			if (vis.getSRTLocation().equals(endLocation) && mapDistances.get(vis) != Long.MAX_VALUE
					&& (endNode == null || mapDistances.get(vis) < mapDistances.get(endNode))) {
				endNode = vis;
			}
		}
		if (endNode == null) {
			return null;
		}
		SRTEdge inEdge;
		currentNode = endNode;
		while(!currentNode.getSRTLocation().equals(root.getSRTLocation())) {
			inEdge = mapIncomingEdges.get(currentNode);
			if (inEdge == null) {
				break;
			}
			edgesInSolution.add(0, inEdge);
			currentNode = inEdge.getDepartureNode();
		}
		// The path is valid only if it traces back to the root itself. Just reaching the root's
		// location through an unreachable chain does not count.
		if (edgesInSolution.isEmpty() || !edgesInSolution.get(0).getDepartureNode().equals(root)) {
			return null;
		}
		return new SRTSolution(mat, edgesInSolution); 
	}
}
