/*
 * Describes a train part's visit to one operation control point: its reference, type, track info,
 * list of Times, section run data and stop description. The list, the section and the stop
 * description are created at construction, so they are never null on a new object.
 */
package com.cymelia.railml.struttureRailML22;

import java.util.LinkedList;

public class OcpTT {
    public String ocpRef = null;
    public String ocpType = null;
    public String trackInfo = null;
    public String reverseTrackInfo = null;
    public LinkedList<Times> times = new LinkedList<Times>();
    public SectionTT section = new SectionTT();
    public StopDescription stopDescription = new StopDescription();

    public OcpTT() {

    }

    /**
     * Copy constructor: each Times is copied into this object's own list. The section and stop
     * values are assigned into the fresh nested objects, so the copy shares no nested object with
     * the source.
     */
    public OcpTT(OcpTT src) {
        this.ocpRef = src.ocpRef;
        this.ocpType = src.ocpType;
        this.trackInfo = src.trackInfo;
        for (Times times: src.times) {
            Times times2 = new Times(times);
            this.times.add(times2);
        }
        this.section.distance = src.section.distance;
        this.section.runTimes.additionalReserve =  src.section.runTimes.additionalReserve;
        this.section.runTimes.minimalTime = src.section.runTimes.minimalTime;
        this.section.runTimes.operationalReserve = src.section.runTimes.operationalReserve;
        this.section.section = src.section.section;
        this.stopDescription.stopTimes.additionalReserve = src.stopDescription.stopTimes.additionalReserve;
        this.stopDescription.stopTimes.minimalTime = src.stopDescription.stopTimes.minimalTime;
        this.stopDescription.stopTimes.operationalReserve = src.stopDescription.stopTimes.operationalReserve;
    }
}
