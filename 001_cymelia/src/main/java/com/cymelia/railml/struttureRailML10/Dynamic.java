/*
 * Holds the braked weight percentage of a composition as text, with a copy constructor.
 */
package com.cymelia.railml.struttureRailML10;

public class Dynamic {
    public String brakedWeightPercentage;

    public Dynamic() {

    }

    public Dynamic(Dynamic d) {
        this.brakedWeightPercentage = d.brakedWeightPercentage;
    }
}
