/*
 * Describes how a path enters a station: either a virtual entry with no tracks, or a real one with
 * a main track, a pass track and a list of alternate tracks.
 */
package com.cymelia.micro;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class StationPathEntryData {
    private final boolean isVirtual;
    private final Integer mainTrackId;
    private final Integer passTrackId;
    private final List<Integer> alternateTracks;

    /**
     * For a virtual entry both track ids are null and the list is the immutable empty list, so
     * callers must check isVirtual before using the ids.
     */
    public StationPathEntryData() {
        this.mainTrackId = null;
        this.passTrackId = null;
        this.alternateTracks = Collections.emptyList();
        this.isVirtual = true;
    }

    /**
     * All three arguments must be non-null, or NullPointerException is thrown. The list is stored
     * as passed, not copied.
     */
    public StationPathEntryData(Integer mainTrackId, Integer passTrackId, List<Integer> alternateTracks) {
        this.mainTrackId = Objects.requireNonNull(mainTrackId);
        this.passTrackId = Objects.requireNonNull(passTrackId);
        this.alternateTracks = Objects.requireNonNull(alternateTracks);
        this.isVirtual = false;
    }

    public Integer getMainTrackId() {
        return mainTrackId;
    }

    public Integer getPassTrackId() {
        return passTrackId;
    }

    public List<Integer> getAlternateTracks() {
        return alternateTracks;
    }

    public boolean isVirtual() {
        return isVirtual;
    }
}
