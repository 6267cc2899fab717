package com.cyrilia.microaggr.model;

/**
 * When a train releases a Tds it has used (so that another train may reserve it): a release time
 * after the clearing of a reference Tds, either the Tds itself (sectional release) or a following
 * Tds released together with it (e.g. the last Tds of a route).
 */
public class TdsReleasing {

    private final Tds referenceTds;
    /**
     * Seconds after the reference Tds is cleared.
     */
    private final int releaseTime;

    private TdsReleasing(Tds referenceTds, int releaseTime) {
        this.referenceTds = referenceTds;
        this.releaseTime = releaseTime;
    }

    /**
     * The Tds is released {@code releaseTime} seconds after it is cleared.
     */
    public static TdsReleasing afterClearing(Tds tds, int releaseTime) {
        return new TdsReleasing(tds, releaseTime);
    }

    /**
     * The Tds is released together with the following {@code followingTds}, {@code releaseTime}
     * seconds after the latter is cleared.
     */
    public static TdsReleasing withFollowingTds(Tds followingTds, int releaseTime) {
        // Only the following Tds is stored, not the Tds being released, so the caller has to keep
        // that pairing.
        return new TdsReleasing(followingTds, releaseTime);
    }

    public Tds getReferenceTds() {
        return referenceTds;
    }

    public int getReleaseTime() {
        return releaseTime;
    }
}
