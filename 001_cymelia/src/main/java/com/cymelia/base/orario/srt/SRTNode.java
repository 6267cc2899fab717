package com.cymelia.base.orario.srt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of an SRT graph: one SRTLocation with the timing-link edges leaving and reaching it.
 * Nodes are compared by identity.
 */
class SRTNode {

	private final SRTLocation srtLocation;
	private final List<SRTEdge> outgoingEdges = new ArrayList<>();
	private final List<SRTEdge> incomingEdges = new ArrayList<>();

	SRTNode(SRTLocation srtLocation) {
		this.srtLocation = srtLocation;
	}

	SRTLocation getSRTLocation() {
		return srtLocation;
	}

	List<SRTEdge> getOutgoingEdges() {
		return outgoingEdges;
	}

	List<SRTEdge> getIncomingEdges() {
		return incomingEdges;
	}

	void addOutgoingEdge(SRTEdge edge) {
		outgoingEdges.add(edge);
	}

	void addIncomingEdge(SRTEdge edge) {
		incomingEdges.add(edge);
	}

	/**
	 * True when a chain of outgoing edges leads to a node at the given location. Each node is
	 * visited once, so the search stays linear in the size of the graph.
	 */
	boolean canReachSRTLocation(SRTLocation locationToReach) {
		Set<SRTNode> visited = new HashSet<>();
		Deque<SRTNode> toVisit = new ArrayDeque<>();
		// Depth-first through the stack; the order does not change the result.
		toVisit.push(this);
		while (!toVisit.isEmpty()) {
			SRTNode node = toVisit.pop();
			if (!visited.add(node)) {
				continue;
			}
			for (SRTEdge edge : node.outgoingEdges) {
				// The check is on each edge's arrival. The start node is a match only if an edge
				// comes back to it, so callers test the root separately.
				if (edge.getArrivalNode().getSRTLocation().equals(locationToReach)) {
					return true;
				}
				toVisit.push(edge.getArrivalNode());
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "SRTNode{" + srtLocation + '}';
	}
}
