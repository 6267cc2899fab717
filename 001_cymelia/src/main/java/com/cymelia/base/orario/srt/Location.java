package com.cymelia.base.orario.srt;

import java.util.Objects;

/**
 * This class represents a location and contains a Tiploc code and a location
 * name
 */
public class Location implements Comparable<Location>{
    
    protected final String tiploc;
    protected final String name;
    
    /**
     * Creates a location
     * 
     * @param tiploc The Tiploc code
     * @param name The name of the location
     */
    public Location(String tiploc, String name){
        this.tiploc = tiploc;
        this.name = name;
    }

    /**
     * Return the Tiploc code associated with the location
     * @return The Tiploc code associated with the location
     */
    public String getTiploc() {
        return tiploc;
    }

    /**
     * @return The name to be used for this Location
     */
    public String getName() {
        return name;
    }
    
    /**
     * Returns the location name or the tiploc depending on the required type
     * 
     * @param dns The type of name to return
     * @return The location name or the tiploc depending on the required type
     */
    public String getNameByDisplayNameSource(DisplayNameSource dns){
        // A null dns throws NullPointerException from the switch rather than reaching default.
        switch (dns){
            case NAME:
                return this.getName();
            case TIPLOC:
                return this.getTiploc();
            default:
                return null;
        }
    }
    
    /**
     * Orders by tiploc only, matching equals and hashCode; a null tiploc on this side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Location o) {
        return this.tiploc.compareTo(o.tiploc);
    }
    
    /**
     * Only tiploc is hashed, so locations with the same tiploc and different names are equal and
     * collide.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.tiploc);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Subclasses count as equal to a Location with the same tiploc.
        if (!(obj instanceof Location)) {
            return false;
        }
        final Location other = (Location) obj;
        if (!Objects.equals(this.tiploc, other.tiploc)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Location{" + "tiploc=" + tiploc + '}';
    }
    
    
    
}
