/*
 * Picks which field of a Location is shown: TIPLOC gives its tiploc code and NAME its name, each
 * constant supplying its own getDisplayName.
 */
package com.cymelia.base.orario.srt;

public enum DisplayNameSource {
        TIPLOC{
            @Override
            public String getDisplayName(Location location){
                return location.getTiploc();
            }
        },
        NAME{ 
            @Override
            public String getDisplayName(Location location){
                return location.getName();
            }
        };
        
        public abstract String getDisplayName(Location location);
    }
