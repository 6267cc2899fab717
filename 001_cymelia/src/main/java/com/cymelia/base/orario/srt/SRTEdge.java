package com.cymelia.base.orario.srt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.time.Duration;

/**
* An edge in a SRT graph.
*/
class SRTEdge {

	private SRTNode departureNode;
	private SRTNode arrivalNode;
	private String lineCode;
	private Duration runningTime;

	/**
	 * Creates a new SRTEdge to connect two nodes.
	 *
	 * @param departureNode
	 *            the departure SRTNode.
	 * @param arrivalNode
	 *            the arrival SRTNode.
	 * @param lineCode
	 *            the SRT line code.
	 * @param runningTime
	 *            the running time between the two nodes.
	 */
	public SRTEdge(SRTNode departureNode, SRTNode arrivalNode, String lineCode, Duration runningTime) {
		this.departureNode = departureNode;
		this.arrivalNode = arrivalNode;
		this.lineCode = lineCode;
		this.runningTime = runningTime;
	}

	/**
	 * Registers this edge with both end nodes; until this is called the nodes do not know about
	 * it.
	 */
	public void connectToNodes() {
		departureNode.addOutgoingEdge(this);
		arrivalNode.addIncomingEdge(this);
	}

	public SRTNode getDepartureNode() {
		return departureNode;
	}

	public SRTNode getArrivalNode() {
		return arrivalNode;
	}

	public String getLineCode() {
		return lineCode;
	}

	public Duration getRunningTime() {
		return runningTime;
	}

	@Override
	public String toString() {
		return "SRTEdge{" + "departureNode=" + departureNode + ", arrivalNode=" + arrivalNode + ", lineCode=" + lineCode + ", runningTime=" + runningTime + '}';
	}

	/**
	 * Returns true when the arrival node is the target or, recursively, can reach it.
	 */
	boolean canLeadToSRTLocation(SRTLocation locationToReach) {
		/*
		 * If the arrival node is the location to reach, return true;
		 * otherwise, ask the arrival node whether it can reach it.
		 */
		if (arrivalNode.getSRTLocation().equals(locationToReach)) {
			return true;
		}

		return arrivalNode.canReachSRTLocation(locationToReach);
	}

	/**
	 * Returns a TimingLinkData object representing this SRTEdge.
	 *
	 * @param material
	 *            the corresponding SRTMaterial.
	 * @param io
	 *            the InterfacciaOrario.
	 * @param idTreno
	 *            the ID of the train corresponding to this segment of the
	 *            timetable.
	 * @param idTipoCodiceTiploc
	 *            the ID of the TIPLOC code type to be used for the location.
	 * @return a corresponding TimingLinkData object.
	 */
	TimingLinkData toTimingLink(SRTMaterial material, InterfacciaOrario io, IDTreno idTreno, int idTipoCodiceTiploc) {
		return new TimingLinkData(getDepartureNode().getSRTLocation().getLocation().getTiploc(),
				getArrivalNode().getSRTLocation().getLocation().getTiploc(),
				getLineCode(),
				material.getTractionType(),
				material.getSpeed(),
				material.getLoad(),
				material.getGauge(),
				getRunningTime(),
				isTrainStoppingAt(io, idTreno, getDepartureNode().getSRTLocation()),
				isTrainStoppingAt(io, idTreno, getArrivalNode().getSRTLocation())
		);
	}

	/**
	 * Tests if a train stops at a given SRTLocation.
	 *
	 * @param io
	 *            the InterfacciaOrario.
	 * @param idTreno
	 *            the ID of the train to be tested.
	 * @param srtLoc
	 *            the SRTLocation.
	 * @return true if the train stops at srtLoc.
	 */
	private boolean isTrainStoppingAt(InterfacciaOrario io, IDTreno idTreno, SRTLocation srtLoc) {

		// Positions are 1-based indexes into the train's path; anything outside the path is
		// treated as a non-stop.
		if (srtLoc.getPosition() < 1 || srtLoc.getPosition() > io.getTreni().getPercorso(idTreno).size()) {
			return false;
		}

		// Any pass type other than TRANSITO counts as a stop.
		return io.getTreni().getPercorso(idTreno).get(srtLoc.getPosition() - 1).tipoPassaggio
				!= TipoPassaggio.TRANSITO;
	}

}
