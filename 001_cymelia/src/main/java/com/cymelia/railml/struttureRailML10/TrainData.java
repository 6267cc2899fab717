/*
 * Holds rolling stock id, weight, speed and length as strings; the copy constructor copies all
 * four.
 */
package com.cymelia.railml.struttureRailML10;

public class TrainData {
    public String rsID;
    public String weight;
    public String speed;
    public String length;

    public TrainData() {

    }

    public TrainData(TrainData td) {
        this.rsID = td.rsID;
        this.weight = td.weight;
        this.speed = td.speed;
        this.length = td.length;
    }
}
