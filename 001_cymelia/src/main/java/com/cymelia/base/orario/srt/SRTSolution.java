package com.cymelia.base.orario.srt;

import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one candidate assignment of edges for a material; edges are kept in insertion order and
 * the list passed to the second constructor is stored as given, not copied.
 */
class SRTSolution {

    private SRTMaterial material;
    private List<SRTEdge> edges;

    public SRTSolution(SRTMaterial material) {

        this.material = material;
        edges = new ArrayList<>();
    }

    public SRTSolution(SRTMaterial material, List<SRTEdge> edges) {

        this.material = material;
        this.edges = edges;
    }

    public SRTMaterial getMaterial() {
        return material;
    }

    public List<SRTEdge> getEdges() {
        return edges;
    }

    public void addEdge(SRTEdge edge) {
        edges.add(edge);
    }

    /**
     * Returns true if this solution is better than the supplied solution.
     *
     * A solution is better than another if:
     *
     * - this solution's edges match the train path (no edge starts or ends
     * outside the path or on an interpolated location) and the other
     * solution's edges do not.
     * - otherwise, if this solution has the lesser weight between the two
     *
     * @return true when this solution is better than the supplied solution
     */
    public boolean isBetterThan(SRTSolution sol, List<DatiPercorsoLocalita> dplList) {

        // Both sides are checked against the same path, so matching takes precedence over weight;
        // only when both match or both fail does weight decide.
        boolean thisMatching = isMatchingTrainPath(dplList);
        boolean solMatching = sol.isMatchingTrainPath(dplList);

        if(thisMatching && !solMatching) {
            return true;
        }

        if(solMatching && !thisMatching) {
            return false;
        }
        
        // Equal weights return false, so a tie never replaces the current best solution.
        return this.getWeight() < sol.getWeight();
    }

    /**
     * Returns true if the departure and arrival nodes of every edge of this
     * solution lie within the supplied train path and none of them is on an
     * interpolated location.
     * 
     * @param dplList the train path
     * @return true if every edge of this solution matches the train path
     */
    private boolean isMatchingTrainPath(List<DatiPercorsoLocalita> dplList) {

        for (SRTEdge edge : edges) {

            // Positions are 1-based while the list is 0-based; a position of 0 would give -1 and
            // throw rather than return false.
            int pos = edge.getDepartureNode().getSRTLocation().getPosition() - 1;

            if (pos >= dplList.size()) {
                return false; // this edge piece has an index that does not match any location of the path
            }

            if (dplList.get(pos).orarioInterpolato) {
                return false; // this edge piece starts with an interpolated location
            }

            pos = edge.getArrivalNode().getSRTLocation().getPosition() - 1;

            if (pos >= dplList.size()) {
                return false; // this edge piece has an index that does not match any location of the path
            }

            if (dplList.get(pos).orarioInterpolato) {
                return false; // this edge piece ends with an interpolated location
            }
        }

        return true;
    }

    /**
     * Returns an estimate of the weight of this solution
     * 
     * @return an estimate of the weight of this solution
     */
    private long getWeight() {

        long w = 0;

        // current estimate is the sum of edges running time plus a 30 seconds
        // penalty per edge after the first
        for (SRTEdge edge : edges) {
            w += edge.getRunningTime().getSeconds();
        }

        // Example: three edges of 60, 90 and 120 seconds weigh 270 + 2 * 30 = 330; an empty
        // solution weighs 0.
        w += Math.max(0, edges.size() - 1) * 30;

        return w;
    }
}
