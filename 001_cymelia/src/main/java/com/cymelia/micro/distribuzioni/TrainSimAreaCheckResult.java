/*
 * Immutable pair of a check outcome kind and a message, both set once in the constructor and only
 * read through getters afterwards.
 */
package com.cymelia.micro.distribuzioni;

public class TrainSimAreaCheckResult {

    private final TrainSimAreaCheckResultType resType;
    private final String message;

    public TrainSimAreaCheckResult(TrainSimAreaCheckResultType resType, String message) {
        this.resType = resType;
        this.message = message;
    }

    public TrainSimAreaCheckResultType getResType() {
        return resType;
    }

    public String getMessage() {
        return message;
    }
}
