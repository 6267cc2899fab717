package com.cymelia.micro;

/**
 * enumerazione che rappresenta lo stato del TrainGroup nei riguardi del calcolo del RT
 */
public enum RTCState {
    /**
     * States of a train group with respect to running-time calculation.
     */
    UPDATED,
    OUTDATED,
    UNCALCULATED,
    UNKNOWN,
    UNCALCULABLE
}
