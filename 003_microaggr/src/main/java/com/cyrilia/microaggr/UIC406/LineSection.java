/*
 * Holds the Tds objects of one line section plus a string ID that starts empty.
 */
package com.cyrilia.microaggr.UIC406;

import com.cyrilia.microaggr.model.Tds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LineSection {
    private String lineSectionId = "";
    private final List<Tds> tdss;
    
    /**
     * Copies the input into a new ArrayList, so later changes to the caller's collection do not
     * reach this section.
     */
    public static LineSection from(Collection<Tds> tdss) {
        return new LineSection(new ArrayList<>(tdss));
    }
    
    @Deprecated
    public static LineSection fromKeepingOrder(List<Tds> tdss) {
        // Keeps the caller's list itself, sharing it and its order.
        return new LineSection(tdss);
    }
    
    private LineSection(List<Tds> tdss) {
        this.tdss = tdss;
    }

    public Collection<Tds> getTdss() {
        return tdss;
    }

    public String getLineSectionId() {
        return lineSectionId;
    }

    public void setLineSectionId(String lineSectionId) {
        this.lineSectionId = lineSectionId;
    }

    public boolean isEmpty() {
        return tdss.isEmpty();
    }
    
    
}
