/*
 * Factory that advertises the single solver name "OJALGO" and creates a fresh OJAlgoModelWrapper
 * on request.
 */
package com.cyrilia.milp.wrapper.ojalgo;

import com.cyrilia.milp.ModelWrapper;
import com.cyrilia.milp.ModelWrapperFactory;

import java.util.Collections;
import java.util.Set;

public class OJAlgoModelWrapperFactory implements ModelWrapperFactory {

    @Override
    public boolean isSolverSupported(String solver) {
        return OJAlgoModelWrapper.NAME.equals(solver);
    }

    @Override
    public Set<String> getSolvers() {
        return Collections.singleton(OJAlgoModelWrapper.NAME);
    }

    @Override
    public ModelWrapper createSolver(String solver) {
        // The argument is not checked here; isSolverSupported is the only test of the name.
        return new OJAlgoModelWrapper();
    }

}
