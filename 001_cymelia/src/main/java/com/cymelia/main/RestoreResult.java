/*
 * Outcome of a restore: a result type plus optional text parameters, such as the versions
 * compared.
 */
package com.cymelia.main;

import java.util.Arrays;
import java.util.List;

class RestoreResult {

	private final RestoreResultType resType;
	private final List<String> parametersList;

	public RestoreResult(RestoreResultType resType) {
		this.resType = resType;
		this.parametersList = null;
	}

	public RestoreResult(RestoreResultType resType, List<String> parametersList) {
		this.resType = resType;
		this.parametersList = parametersList;
	}

	public RestoreResult(RestoreResultType resType, String... parameters) {
		this.resType = resType;
		// Arrays.asList yields a fixed-size list backed by the array; no arguments give an empty
		// list, not null.
		this.parametersList = Arrays.asList(parameters);
	}

	public RestoreResultType getResType() {
		return resType;
	}

	public List<String> getParametersList() {
		return parametersList;
	}

}
