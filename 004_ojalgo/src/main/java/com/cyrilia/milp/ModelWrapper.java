package com.cyrilia.milp;

import java.util.ServiceLoader;

/**
 * A mixed integer linear model, independent of the solver that solves it. Each solver extends
 * this class; {@link #getModelWrapper(String)} returns a new empty model for a solver by name.
 */
public abstract class ModelWrapper {

    /**
     * Creates an empty model for the named solver, asking every {@link ModelWrapperFactory} on the
     * class path.
     *
     * @param solver the solver name, e.g. "OJALGO"
     * @return a new empty model
     * @throws IllegalArgumentException if no factory supports the solver
     */
    public static ModelWrapper getModelWrapper(String solver) {
        // Each call loads the factories anew; the first in class-path order that supports the name
        // wins.
        for (ModelWrapperFactory factory : ServiceLoader.load(ModelWrapperFactory.class)) {
            if (factory.isSolverSupported(solver)) {
                return factory.createSolver(solver);
            }
        }
        // Also thrown when no factory is on the class path at all.
        throw new IllegalArgumentException("No MILP solver " + solver + " available");
    }

    public abstract LinExpr getNewLinearExpression();

    public abstract BinaryLinExpr getNewBinaryLinearExpression();

    /**
     * The same variable as the double overload, with integer bounds.
     */
    public abstract Var addContVar(int min, int max, String name);

    public abstract Var addContVar(double min, double max, String name);

    public abstract Var addBinaryVar(String name);

    /**
     * Unnamed variant.
     */
    public abstract Var addBinaryVar();

    /**
     * Sets the expression to minimise.
     */
    public void setObjective(LinExpr linExpr, String name) {
        // The public entry only delegates; each solver implements the protected hook.
        abstractSetObjective(linExpr, name);
    }

    /**
     * Sets several expressions to minimise, in order of priority, each with its name.
     */
    public void setObjectives(LinExpr[] linExprs, String[] names) {
        // The arrays pair up by index: linExprs[i] is named names[i], and index 0 has the highest
        // priority.
        abstractSetObjectives(linExprs, names);
    }

    protected abstract void abstractSetObjective(LinExpr linExpr, String name);

    protected abstract void abstractSetObjectives(LinExpr[] linExprs, String[] names);

    /**
     * Reads as lhs sense rhs, e.g. addConstr(x, LESS_EQUAL, 5, "c") means x <= 5.
     */
    public abstract void addConstr(LinExpr lhs, Sense sense, LinExpr rhs, String name);

    public abstract void addConstr(LinExpr lhs, Sense sense, Var rhs, String name);

    public abstract void addConstr(LinExpr lhs, Sense sense, int rhs, String name);

    public abstract void addConstr(LinExpr lhs, Sense sense, double rhs, String name);

    public abstract void addConstr(Var lhs, Sense sense, LinExpr rhs, String name);

    public abstract void addConstr(Var lhs, Sense sense, Var rhs, String name);

    public abstract void addConstr(Var lhs, Sense sense, int rhs, String name);

    /**
     * Makes pending changes part of the model, for solvers that buffer them.
     */
    public abstract void update();

    public abstract void setMIPGap(double mipGap);

    /**
     * @param timeLimit in seconds
     */
    public abstract void setTimeLimit(int timeLimit);

    public abstract void showSolverOutput(boolean flag);

    /**
     * Solves the model; read the outcome with {@link #isSolved()}, the values with
     * {@link Var#getOptVal()} and {@link LinExpr#eval()}.
     */
    public void optimize() {
        // Delegates to the solver's hook, like the objective setters.
        abstractOptimize();
    }

    protected abstract void abstractOptimize();

    /**
     * @return seconds spent by the last optimize
     */
    public abstract double getElapsedTime();

    /**
     * @return true if the last optimize found a solution
     */
    public abstract boolean isSolved();

    /**
     * Computes an irreducible infeasible subsystem of an infeasible model.
     */
    public abstract void computeIIS();

    /**
     * @return the solver name
     */
    public abstract String getName();
}
