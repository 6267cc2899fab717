package com.cymelia.micro.distribuzioni;

/**
 * Only NORMAL through GAMMA count as parametric in isParametric; UNIFORM is built in
 * calculateHistogram but excluded there.
 */
public enum DistributionType {

	CUSTOM,
	AUTO, // distribuzione normale con varianza nulla in zero: temp
	LOADEDAUTO, // distribuzione normale con varianza nulla salvata da DB: temp
	EMPTY,

	NORMAL,
	LOGNORMAL,
	LOGLOGISTIC,
	EXPONENTIAL,
	WEIBULL,
	GAMMA,
	UNIFORM
	
}
