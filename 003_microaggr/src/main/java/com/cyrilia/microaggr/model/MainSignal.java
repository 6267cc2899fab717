/*
 * Describes a main signal by id, function and type. The string constructor maps the function name
 * through MainSignalFunction.parseString, and isVirtual is true exactly when the function is NONE,
 * as it is for the instance that None() returns.
 */
package com.cyrilia.microaggr.model;

/**
 * Model of a main signal.
 */
public class MainSignal {

    private final String mainSignalId;
    private final MainSignalFunction signalFunction;
    private final String signalType;
    private String referenceLocationId = null;
    private boolean automatic = false;

    public MainSignal(String mainSignalId, MainSignalFunction signalFunction, String signalType) {
        this.mainSignalId = mainSignalId;
        this.signalFunction = signalFunction;
        this.signalType = signalType;
    }
    
    /**
     * Returns a new placeholder on each call, with an empty id, the NONE function and a null type,
     * so it counts as virtual.
     */
    public static MainSignal None() {
        return new None();
    }
    
    public MainSignal(String mainSignalId, String signalFunctionString, String signalType) {
        this(mainSignalId, MainSignalFunction.parseString(signalFunctionString), signalType);
    }
    
    public boolean isVirtual() {
        return signalFunction == MainSignalFunction.NONE;
    }

    public String getMainSignalId() {
        return mainSignalId;
    }
    
    @Override
    public String toString() {
        return mainSignalId;
    }
    
    private static class None extends MainSignal {

        None() {
            super("", MainSignalFunction.NONE, null);
        }
    }
}
