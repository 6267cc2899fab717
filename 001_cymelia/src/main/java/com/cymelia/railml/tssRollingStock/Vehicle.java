package com.cymelia.railml.tssRollingStock;

/**
 * A vehicle of the rolling stock file: an engine or a wagon. Lengths are in metres, weights in
 * tonnes.
 */
public abstract class Vehicle {
    public String id;
    public String uuid;
    public String name;
    public String code;
    public double length;
    public double grossWeight;
    public double tareWeight;
    /**
     * Vehicles marked not exportable stay out of the trainOrder of the formations.
     */
    public boolean exportable = true;

    /**
     * The id of the vehicle in a RailML file, unique across engines and wagons.
     */
    public String getRailMLID() {
        // Engines and wagons share one prefix, so the id alone has to keep them apart.
        return "veh_" + id;
    }

    /**
     * The code, or the name when the file gives none.
     */
    public String getCode() {
        // A null code falls back on the name, which may itself be null.
        return code != null ? code : name;
    }

    public boolean isExportable() {
        return exportable;
    }
}
