/*
 * Kinds of distribution, six of which are parametric families.
 */
package com.cymelia.ot.distribuzioni.ot;

public enum DistributionType {
    CUSTOM,
    AUTO,
    LOADEDAUTO,
    EMPTY,
    NORMAL,
    LOGNORMAL,
    LOGLOGISTIC,
    EXPONENTIAL,
    WEIBULL,
    GAMMA
}
