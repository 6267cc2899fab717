/*
 * Records when one edge, identified by a string and tied to a locality and a family, is locked and
 * unlocked. A common shift is applied to both times whenever they are read.
 */
package com.cymelia.micro;

public class TempiOccupazioneEdge {

    private String edgeID;
    private int idLocalita;
    private int idFamiglia;
    private double tempoLock;
    private double tempoUnlock;
    private double diff;

    public TempiOccupazioneEdge(String edgeID, int idLocalita, int idFamiglia) {
        this.edgeID = edgeID;
        this.idLocalita = idLocalita;
        this.idFamiglia = idFamiglia;
    }

    @Override
    public String toString() {
        return "edge " + edgeID + " from " + getTempoLock() + " to " + getTempoUnlock();
    }

    public String getEdgeID() {
        return edgeID;
    }

    public int getIDFamiglia() {
        return idFamiglia;
    }

    public int getIDLocalita() {
        return idLocalita;
    }

    /**
     * Getters add diff to the stored times: with lock 10, unlock 25 and diff 5 they read 15 and
     * 30, and toString shows these shifted values.
     */
    public double getTempoLock() {
        return tempoLock + diff;
    }

    public void setTempoLock(double tempoLock) {
        this.tempoLock = tempoLock;
    }

    public double getTempoUnlock() {
        return tempoUnlock + diff;
    }

    public void setTempoUnlock(double tempoUnlock) {
        this.tempoUnlock = tempoUnlock;
    }

    /**
     * Each call replaces the previous shift instead of adding to it; until it is called the shift
     * is 0.
     */
    public void setDiff(double delta) {
        this.diff = delta;
    }
}
