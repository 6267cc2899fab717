package com.cyrilia.milp;

import java.util.Set;

/**
 * Creates {@link ModelWrapper}s for the solvers it knows. Factories are found with
 * {@link java.util.ServiceLoader}: a solver part lists its factory in
 * META-INF/services/com.cyrilia.milp.ModelWrapperFactory.
 */
public interface ModelWrapperFactory {

    boolean isSolverSupported(String solver);

    Set<String> getSolvers();

    /**
     * getModelWrapper calls this only with a name for which isSolverSupported returned true.
     */
    ModelWrapper createSolver(String solver);
}
