/*
 * Adapts an ojAlgo ExpressionsBasedModel to the ModelWrapper interface. Variables are ojAlgo
 * Variables held in OJAlgoVar wrappers. Linear expressions are built in OJAlgoLinExpr as a
 * constant plus a coefficient map. Each constraint is turned straight into a bounded ojAlgo
 * Expression. Objectives are only stored when set, then built into a weighted Expression when
 * abstractOptimize runs; the model is minimised, and the result and elapsed seconds are kept for
 * isSolved and getElapsedTime.
 */
package com.cyrilia.milp.wrapper.ojalgo;

import com.cyrilia.milp.BinaryLinExpr;
import com.cyrilia.milp.LinExpr;
import com.cyrilia.milp.ModelWrapper;
import com.cyrilia.milp.Sense;
import com.cyrilia.milp.Var;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;

public class OJAlgoModelWrapper extends ModelWrapper {

    public static final String NAME = "OJALGO";
    /**
     * Result states that isSolved counts as solved; any other state, or no result yet, reports
     * unsolved.
     */
    private static final List<Optimisation.State> SOLVED_STATES
            = Arrays.asList(Optimisation.State.DISTINCT, Optimisation.State.FEASIBLE, Optimisation.State.OPTIMAL);
    private final ExpressionsBasedModel model;
    private Optimisation.Result result;
    private Double elapsedTime;
    /**
     * Null until an objective is set, which makes abstractOptimize throw IllegalStateException.
     */
    private LinExpr[] objectiveExprs;
    private String[] objectiveNames;
    /**
     * The expression that currently carries weight 1 in the model, kept so the next setObjective
     * can zero it.
     */
    private Expression modelObjective;

    public OJAlgoModelWrapper() {
        model = new ExpressionsBasedModel();
        result = null;
        elapsedTime = null;
    }

    @Override
    public LinExpr getNewLinearExpression() {
        return new OJAlgoLinExpr();
    }

    @Override
    public BinaryLinExpr getNewBinaryLinearExpression() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Var addContVar(int min, int max, String name) {
        return new OJAlgoVar(model.addVariable(name).lower(min).upper(max));
    }

    @Override
    public Var addContVar(double min, double max, String name) {
        return new OJAlgoVar(model.addVariable(name).lower(min).upper(max));
    }

    @Override
    public Var addBinaryVar(String name) {
        return new OJAlgoVar(model.addVariable(name).binary());
    }

    @Override
    public Var addBinaryVar() {
        return new OJAlgoVar(model.addVariable().binary());
    }

    @Override
    protected void abstractSetObjective(LinExpr linExpr, String name) {
        abstractSetObjectives(new LinExpr[]{linExpr}, new String[]{name});
    }

    @Override
    protected void abstractSetObjectives(LinExpr[] linExprs, String[] names) {
        // The arrays are stored by reference, and the model is not touched until abstractOptimize.
        objectiveExprs = linExprs;
        objectiveNames = names;
    }

    @Override
    public void addConstr(LinExpr lhs, Sense sense, LinExpr rhs, String name) {
        generalAddConstr(lhs, sense, rhs, name);
    }

    @Override
    public void addConstr(LinExpr lhs, Sense sense, Var rhs, String name) {
        // A Var side is wrapped in a one-term expression with coefficient 1, so every overload
        // reduces to generalAddConstr.
        generalAddConstr(lhs, sense,
                getNewLinearExpression().termAdd(1, rhs), name);
    }

    @Override
    public void addConstr(LinExpr lhs, Sense sense, int rhs, String name) {
        generalAddConstr(lhs, sense,
                getNewLinearExpression().constantAdd(rhs), name);
    }

    @Override
    public void addConstr(LinExpr lhs, Sense sense, double rhs, String name) {
        generalAddConstr(lhs, sense,
                getNewLinearExpression().constantAdd(rhs), name);
    }

    @Override
    public void addConstr(Var lhs, Sense sense, LinExpr rhs, String name) {
        generalAddConstr(getNewLinearExpression().termAdd(1, lhs), sense, rhs, name);
    }

    @Override
    public void addConstr(Var lhs, Sense sense, Var rhs, String name) {
        generalAddConstr(getNewLinearExpression().termAdd(1, lhs), sense,
                getNewLinearExpression().termAdd(1, rhs), name);
    }

    @Override
    public void addConstr(Var lhs, Sense sense, int rhs, String name) {
        generalAddConstr(getNewLinearExpression().termAdd(1, lhs), sense,
                getNewLinearExpression().constantAdd(rhs), name);
    }

    /**
     * Everything is moved to the left as lhs - rhs, and the constant is then moved to the bound
     * side. Example: x + 2 <= y + 5 gives sum x - y - 3 and constant 3, so expression x - y gets
     * upper bound 3. multAndAdd mutates lhs in place, so the caller's lhs expression is changed
     * too.
     */
    private void generalAddConstr(LinExpr lhs, Sense sense, LinExpr rhs, String name) {
        // OJAlgo: lhs <= rhs -> lhs - rhs <= 0
        OJAlgoLinExpr sum = (OJAlgoLinExpr) lhs.multAndAdd(-1, rhs);
        // Negated because the constant crosses the inequality to become the bound.
        Double constant = -sum.getConstant();
        // buildExpression copies only the terms, not the constant, which is why the constant must
        // go into the bound.
        Expression expr = sum.buildExpression(model, name);
        switch (sense) {
            case LESS_EQUAL:
                expr.upper(constant);
                break;
            case GREATER_EQUAL:
                expr.lower(constant);
                break;
            case EQUAL:
                // An equality pins the expression by giving both bounds the same value.
                expr.upper(constant).lower(constant);
                break;
        }
    }

    @Override
    public void update() {
        // do nothing
    }

    @Override
    public void setMIPGap(double mipGap) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTimeLimit(int timeLimit) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void showSolverOutput(boolean flag) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void abstractOptimize() {
        // Timing starts before the objective is built, so the elapsed time includes that
        // construction.
        final long startTime = System.nanoTime();
        if (objectiveExprs == null) {
            throw new IllegalStateException("No objective set!");
        }
        if (objectiveExprs.length == 1) {
            // Only the first expression and the first name are used, so names must have at least
            // one element.
            setObjective((OJAlgoLinExpr) objectiveExprs[0], objectiveNames[0]);
            // The ojAlgo result is kept for isSolved.
            result = model.minimise();
        } else {
            performMultiObjective();
        }
        // Nanoseconds are converted to seconds, e.g. 1,500,000,000 ns gives 1.5.
        elapsedTime = (System.nanoTime() - startTime) / 1e9;
    }

    private void setObjective(OJAlgoLinExpr objExpr, String objName) {
        // A weight of 1 makes this expression the one being minimised. The weight of an earlier
        // objective is cleared first, so only the latest objective contributes. Solving can move
        // that objective's weights onto the variables, so theirs are cleared too.
        if (modelObjective != null) {
            modelObjective.weight(0L);
            model.getVariables().forEach(v -> v.weight(0L));
        }
        modelObjective = objExpr.buildExpression(model, objName).weight(1L);
    }

    private void performMultiObjective() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getElapsedTime() {
        // Valid only after an optimise has finished; before that the null Double cannot unbox.
        return elapsedTime;
    }

    @Override
    public boolean isSolved() {
        // A null result, i.e. before any optimise, gives false.
        return Objects.nonNull(result) && SOLVED_STATES.contains(result.getState());
    }

    @Override
    public void computeIIS() {
        throw new UnsupportedOperationException("Not supported with OJAlgo!");
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Instances serve as HashMap keys in OJAlgoLinExpr and do not override equals or hashCode, so
     * terms for one variable merge only when the same wrapper instance is used.
     */
    private static class OJAlgoVar implements Var {

        private final Variable v;

        OJAlgoVar(Variable v) {
            this.v = v;
        }

        @Override
        public double getLowerBound() {
            return v.getLowerLimit().floatValue();
        }

        @Override
        public double getUpperBound() {
            return v.getUpperLimit().floatValue();
        }

        @Override
        public double getOptVal() {
            return v.getValue().floatValue();
        }

        @Override
        public void setStartValue(double value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getName() {
            return v.getName();
        }

    }

    /**
     * Mutable expression where every operation changes this instance and returns it. Zero
     * coefficients are dropped after each term change, so isFixed means that no variable term
     * remains.
     */
    private static class OJAlgoLinExpr implements LinExpr {

        private double constant;
        private final HashMap<OJAlgoVar, Double> terms;

        OJAlgoLinExpr() {
            constant = 0;
            terms = new HashMap<>();
        }

        double getConstant() {
            return constant;
        }

        HashMap<OJAlgoVar, Double> getTerms() {
            return terms;
        }

        /**
         * Adds a new expression to the model holding the terms only; the constant is left to the
         * caller.
         */
        Expression buildExpression(ExpressionsBasedModel model, String name) {
            Expression expression = model.addExpression(name);
            terms.entrySet().forEach((Map.Entry<OJAlgoVar, Double> e) -> {
                expression.set(e.getKey().v, e.getValue());
            });
            return expression;
        }

        /**
         * Keys are collected first and removed afterwards, because removing while streaming over
         * entrySet would throw ConcurrentModificationException.
         */
        private void termsReduce() {
            List<OJAlgoVar> toRemove = terms.entrySet()
                    .stream()
                    .filter(e -> e.getValue() == 0.)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            toRemove.forEach(k -> {
                terms.remove(k);
            });
        }

        @Override
        public LinExpr linExprAdd(LinExpr oLinExpr) {
            // The argument must be an OJAlgoLinExpr, otherwise the cast throws ClassCastException.
            constant += ((OJAlgoLinExpr) oLinExpr).constant;
            for (OJAlgoVar v : ((OJAlgoLinExpr) oLinExpr).terms.keySet()) {
                double coeff = ((OJAlgoLinExpr) oLinExpr).terms.get(v);
                // merge sums the coefficients of shared variables, e.g. 2x plus -2x gives 0, and
                // termsReduce then drops x.
                terms.merge(v, coeff, Double::sum);
            }
            termsReduce();
            return this;
        }

        @Override
        public LinExpr termAdd(double coeff, Var var) {
            if (Objects.isNull(var)) {
                throw new IllegalArgumentException("Var must be non-null!");
            }
            terms.merge((OJAlgoVar) var, coeff, Double::sum);
            termsReduce();
            return this;
        }

        @Override
        public LinExpr multAndAdd(double coeff, LinExpr oLinExpr) {
            // Computes this += coeff * other; generalAddConstr uses coeff -1 to subtract rhs.
            constant += coeff * ((OJAlgoLinExpr) oLinExpr).constant;
            for (OJAlgoVar v : ((OJAlgoLinExpr) oLinExpr).terms.keySet()) {
                double c = ((OJAlgoLinExpr) oLinExpr).terms.get(v) * coeff;
                terms.merge(v, c, Double::sum);
            }
            termsReduce();
            return this;
        }

        @Override
        public LinExpr constantAdd(double constant) {
            // Only the constant changes, so no termsReduce is needed.
            this.constant += constant;
            return this;
        }

        @Override
        public double evalMin() {
            // Each positive coefficient takes its variable's lower bound and each negative one its
            // upper bound. Example: 3 + 2x - y with x in [0,4] and y in [1,5] gives 3 + 0 - 5 =
            // -2.
            double min = constant;
            for (Map.Entry<OJAlgoVar, Double> entry : terms.entrySet()) {
                min += entry.getValue() * (entry.getValue() > 0 ? entry.getKey().getLowerBound()
                        : entry.getKey().getUpperBound());
            }
            return min;
        }

        @Override
        public double evalMax() {
            // Mirror of evalMin; the same example gives 3 + 8 - 1 = 10.
            double max = constant;
            for (Map.Entry<OJAlgoVar, Double> entry : terms.entrySet()) {
                max += entry.getValue() * (entry.getValue() > 0 ? entry.getKey().getUpperBound()
                        : entry.getKey().getLowerBound());
            }
            return max;
        }

        @Override
        public double eval() {
            // Uses each variable's solved value through getOptVal, so this is meaningful after
            // optimising.
            return constant + terms.entrySet()
                    .stream()
                    .mapToDouble(e -> e.getKey().getOptVal() * e.getValue())
                    .sum();
        }

        @Override
        public boolean isFixed() {
            // True when only a constant remains, including a freshly created expression.
            return terms.isEmpty();
        }

    }

}
