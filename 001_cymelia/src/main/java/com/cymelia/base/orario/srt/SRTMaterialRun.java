package com.cymelia.base.orario.srt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The graph of the timing links of one SRT material along a requirement of the train path. The
 * graph is built section by section (a section ends at each stop): the first section creates the
 * root at the start location, later sections extend the graph from the end of the previous one.
 */
class SRTMaterialRun {

	private final SRTMaterial material;
	private SRTNode root;
	/**
	 * One node per location of the path, so that sections built one after the other share the
	 * node where they meet.
	 */
	private final Map<SRTLocation, SRTNode> mapNodes = new HashMap<>();
	private final List<SRTEdge> edges = new ArrayList<>();

	SRTMaterialRun(SRTMaterial material) {
		this.material = material;
	}

	SRTMaterial getMaterial() {
		return material;
	}

	private SRTNode getNode(SRTLocation srtLocation) {
		return mapNodes.computeIfAbsent(srtLocation, SRTNode::new);
	}

	/**
	 * Adds the timing links of one section to the graph.
	 *
	 * @param startLocation the section start; it becomes the root unless the graph is extended
	 * @param endLocation the section end
	 * @param mapSectionLocations the locations of the section after its start, by tiploc
	 * @param timingLinks the timing links of this material in the section
	 * @param extend true for a later section, which starts from an existing node
	 */
	void createGraph(SRTLocation startLocation, SRTLocation endLocation, Map<String, SRTLocation> mapSectionLocations, List<TimingLinkData> timingLinks, boolean extend) {
		// A first section sets the root at its start. So does an extension when no root exists
		// yet. Otherwise the old root is kept, so the graph spans several stops.
		if (!extend || root == null) {
			root = getNode(startLocation);
		}
		// With no links the section adds nothing, but the root is already set.
		if (timingLinks == null) {
			return;
		}
		for (TimingLinkData tld : timingLinks) {
			// mapSectionLocations holds only the locations after the start, so an origin at the
			// start tiploc is matched here. The map is keyed by tiploc, so it holds one location
			// per tiploc.
			SRTLocation origin = tld.getOriginTiploc().equals(startLocation.getLocation().getTiploc())
					? startLocation : mapSectionLocations.get(tld.getOriginTiploc());
			SRTLocation destination = mapSectionLocations.get(tld.getDestinationTiploc());
			// Links must run forward along the path, so the graph has no cycles.
			if (origin == null || destination == null || destination.getPosition() <= origin.getPosition()
					|| destination.getPosition() > endLocation.getPosition()) {
				continue;
			}
			// Every link gets its own edge, even between nodes already joined. Parallel lines stay
			// separate for getAlternativeLines.
			SRTEdge edge = new SRTEdge(getNode(origin), getNode(destination), tld.getLineCode(), tld.getMinTime());
			edge.connectToNodes();
			edges.add(edge);
		}
	}

	boolean isGraphReachingSRTLocation(SRTLocation srtLocation) {
		if (root == null || srtLocation == null) {
			return false;
		}
		// The root itself counts as reached. Otherwise its outgoing edges are searched.
		return root.getSRTLocation().equals(srtLocation) || root.canReachSRTLocation(srtLocation);
	}

	/**
	 * The fastest chain of links from the root to the given location, or null.
	 */
	SRTSolution getSolution(SRTLocation endLocation, InterfacciaOrario io, IDTreno idTreno) {
		if (root == null) {
			return null;
		}
		// A new search on every call, starting from the current root.
		return new SRTSearch(root, io, idTreno).getBestSolution(material, endLocation);
	}

	boolean isLinkCompatible(TimingLinkData timingLink) {
		return material.isLinkCompatible(timingLink);
	}

	/**
	 * The timing links that leave the root.
	 */
	List<TimingLinkData> getTimingLinksFromRoot(InterfacciaOrario io, IDTreno idTreno, int idTipoCodiceTiploc) {
		List<TimingLinkData> ret = new ArrayList<>();
		if (root == null) {
			return ret;
		}
		for (SRTEdge edge : root.getOutgoingEdges()) {
			ret.add(edge.toTimingLink(material, io, idTreno, idTipoCodiceTiploc));
		}
		return ret;
	}

	/**
	 * The timing links of the graph between the same two locations as the given one, on any line.
	 */
	List<TimingLinkData> getAlternativeLines(InterfacciaOrario io, IDTreno idTreno, int idTipoCodiceTiploc, TimingLinkData timingLink) {
		List<TimingLinkData> ret = new ArrayList<>();
		for (SRTEdge edge : edges) {
			// Matched by tiploc, not by position. A location passed twice therefore matches edges
			// at each pass.
			if (edge.getDepartureNode().getSRTLocation().getLocation().getTiploc().equals(timingLink.getOriginTiploc())
					&& edge.getArrivalNode().getSRTLocation().getLocation().getTiploc().equals(timingLink.getDestinationTiploc())) {
				ret.add(edge.toTimingLink(material, io, idTreno, idTipoCodiceTiploc));
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return "SRTMaterialRun{" + "material=" + material + ", edges=" + edges.size() + '}';
	}
}
