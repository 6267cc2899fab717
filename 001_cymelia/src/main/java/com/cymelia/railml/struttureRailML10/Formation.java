/*
 * Holds a formation id, with a copy constructor that copies the id.
 */
package com.cymelia.railml.struttureRailML10;

public class Formation {
        public String id;
        
        public Formation() {
            
        }
        
        public Formation(Formation f) {
            this.id = f.id;
        }
    }
