package com.cyrilia.milp;

/**
 * A decision variable of a model built through a {@link ModelWrapper}.
 */
public interface Var {

    /**
     * The range the variable was created with.
     */
    double getLowerBound();

    double getUpperBound();

    /**
     * @return the value of this variable in the solution found by the last optimize
     */
    double getOptVal();

    /**
     * Suggests a starting value to the solver (MIP start).
     */
    void setStartValue(double value);

    String getName();
}
