/*
 * Value type for a path between two localities, optionally narrowed to a section and track, with a
 * direction that defaults to N. equals and hashCode cover all five fields with null-safe
 * comparisons, so instances built separately from the same values match as map keys or set
 * entries.
 */
package com.cymelia.importazioni;

class PercorsoXML{
        public String   
                loc1,
                loc2,
                sectionID,
                trackID,
                direzione="N";

        public PercorsoXML() {
        }

        @Override
        public String toString() {
            // Without section and track the text is just loc1-loc2, even when direzione differs;
            // if either is present a missing field prints as null, as in A-B-S1-null-N.
            if(sectionID==null && trackID==null){
                return loc1+"-"+loc2;
            }            
            return loc1+"-"+loc2+"-"+sectionID+"-"+trackID+"-"+direzione;
        }

        @Override
        public int hashCode() {
            // Combines the fields in order with multiplier 17, a null field adding 0; with every
            // field null except direzione N the result is 3 times 17 to the fifth plus 78, that is
            // 4259649.
            int hash = 3;
            hash = 17 * hash + (this.loc1 != null ? this.loc1.hashCode() : 0);
            hash = 17 * hash + (this.loc2 != null ? this.loc2.hashCode() : 0);
            hash = 17 * hash + (this.sectionID != null ? this.sectionID.hashCode() : 0);
            hash = 17 * hash + (this.trackID != null ? this.trackID.hashCode() : 0);
            hash = 17 * hash + (this.direzione != null ? this.direzione.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so an instance of a subclass never equals a PercorsoXML.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PercorsoXML other = (PercorsoXML) obj;
            if ((this.loc1 == null) ? (other.loc1 != null) : !this.loc1.equals(other.loc1)) {
                return false;
            }
            if ((this.loc2 == null) ? (other.loc2 != null) : !this.loc2.equals(other.loc2)) {
                return false;
            }
            if ((this.sectionID == null) ? (other.sectionID != null) : !this.sectionID.equals(other.sectionID)) {
                return false;
            }
            if ((this.trackID == null) ? (other.trackID != null) : !this.trackID.equals(other.trackID)) {
                return false;
            }
            if ((this.direzione == null) ? (other.direzione != null) : !this.direzione.equals(other.direzione)) {
                return false;
            }
            return true;
        }

    }
