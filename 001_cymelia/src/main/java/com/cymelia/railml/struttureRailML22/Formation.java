/*
 * Describes a formation by id, name and description, plus weight, speed and length values as
 * strings, each null until set.
 */
package com.cymelia.railml.struttureRailML22;

public class Formation {
    public String id = null;
    public String name = null;
    public String description = null;
    public String pesoLordo = null;
    public String tara = null;
    public String pesoNetto = null;
    public String velocitaMassima = null;
    public String lunghezza = null;
}
