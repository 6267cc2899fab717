package com.cyrilia.microaggr.model;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A train detection section (track circuit or axle-counter section): the smallest piece of
 * track whose occupation the model follows. Two Tds with the same id are the same section.
 */
public class Tds {

    /**
     * The id alone is the section's identity: equals and hashCode ignore the edge and location
     * sets.
     */
    private final String tdsId;
    /** The macro edges (network links) this section lies on */
    private final Set<String> macroEdgeUUIDs = new HashSet<>();
    /** The locations (stations, timing points) within this section, in order of first passage */
    private final Set<String> locationIds = new LinkedHashSet<>();

    public Tds(String tdsId) {
        this.tdsId = tdsId;
    }

    public String getTdsId() {
        return tdsId;
    }

    /**
     * A null id (a section the imported steps do not place on any edge) is not added.
     */
    public void addMacroEdgeUUID(String macroEdgeUUID) {
        if (Objects.nonNull(macroEdgeUUID)) {
            macroEdgeUUIDs.add(macroEdgeUUID);
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getMacroEdgeUUIDs() {
        return macroEdgeUUIDs;
    }

    /**
     * @return the live set of location ids; callers add to it
     */
    public Set<String> getLocationIds() {
        return locationIds;
    }

    /**
     * Because only the id is hashed, filling the sets later keeps a Tds in its place in hash sets
     * and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(tdsId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Two Tds with a null id are also equal here.
        return Objects.equals(tdsId, ((Tds) obj).tdsId);
    }

    @Override
    public String toString() {
        return tdsId;
    }
}
