/*
 * Describes a train category with id, name, description and train usage, each null by default.
 */
package com.cymelia.railml.struttureRailML22;

public class Category {
    public String id = null;
    public String name = null;
    public String description = null;
    public String trainUsage = null;
}
