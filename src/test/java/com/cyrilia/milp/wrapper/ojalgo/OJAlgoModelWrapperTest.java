/*
 * Tests the ojAlgo wrapper only through the solver-neutral ModelWrapper API. It covers finding the
 * solver by name through its factory, a binary knapsack where integrality matters, moving
 * constants from both sides of a constraint into its bound, optimising again after replacing the
 * objective, and an infeasible model. Each test adds variables, constraints and an objective,
 * calls optimize, then reads isSolved and the optimal values of the variables.
 */
package com.cyrilia.milp.wrapper.ojalgo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrilia.milp.LinExpr;
import com.cyrilia.milp.ModelWrapper;
import com.cyrilia.milp.Sense;
import com.cyrilia.milp.Var;
import java.util.Set;
import org.junit.jupiter.api.Test;

class OJAlgoModelWrapperTest {

    @Test
    void theSolverIsFoundByNameThroughItsFactory() {
        // the factory is listed in META-INF/services/com.cyrilia.milp.ModelWrapperFactory
        assertEquals(new OJAlgoModelWrapperFactory().getSolvers(),
                Set.of(ModelWrapper.getModelWrapper("OJALGO").getName()));
        assertThrows(IllegalArgumentException.class, () -> ModelWrapper.getModelWrapper("NO SUCH SOLVER"));
    }

    @Test
    void solvesABinaryKnapsackToItsOptimum() {
        ModelWrapper model = ModelWrapper.getModelWrapper("OJALGO");
        Var x = model.addBinaryVar("x");
        Var y = model.addBinaryVar("y");
        Var z = model.addBinaryVar("z");
        // weights 2, 3, 1 within a capacity of 5; the LP relaxation would take a part of y
        model.addConstr(model.getNewLinearExpression().termAdd(2, x).termAdd(3, y).termAdd(1, z),
                Sense.LESS_EQUAL, 5, "capacity");
        // values 5, 4, 3 to maximise, so their negation is minimised
        LinExpr objective = model.getNewLinearExpression().termAdd(-5, x).termAdd(-4, y).termAdd(-3, z);
        model.setObjective(objective, "value");
        model.optimize();

        assertTrue(model.isSolved());
        // eval gives the objective at the solution: -5 - 4 = -9.
        assertEquals(-9, objective.eval(), 1e-6);
        assertEquals(1, x.getOptVal(), 1e-6);
        assertEquals(1, y.getOptVal(), 1e-6);
        assertEquals(0, z.getOptVal(), 1e-6);
    }

    @Test
    void constantsOnBothSidesOfAConstraintMoveToItsBound() {
        ModelWrapper model = ModelWrapper.getModelWrapper("OJALGO");
        Var x = model.addContVar(0, 20, "x");
        Var y = model.addContVar(1.0, 10.0, "y");
        // x + 3 = y + 7, i.e. x = y + 4
        model.addConstr(model.getNewLinearExpression().termAdd(1, x).constantAdd(3), Sense.EQUAL,
                model.getNewLinearExpression().termAdd(1, y).constantAdd(7), "shift");
        model.setObjective(model.getNewLinearExpression().termAdd(1, x), "x");
        model.optimize();

        assertTrue(model.isSolved());
        assertEquals(5, x.getOptVal(), 1e-6);
        assertEquals(1, y.getOptVal(), 1e-6);
    }

    @Test
    void aSecondOptimizeMinimisesOnlyTheNewObjective() {
        ModelWrapper model = ModelWrapper.getModelWrapper("OJALGO");
        Var x = model.addContVar(0, 10, "x");
        Var y = model.addContVar(0, 10, "y");
        model.addConstr(model.getNewLinearExpression().termAdd(1, x).termAdd(1, y), Sense.GREATER_EQUAL, 4, "demand");
        // With x + y >= 4, x costs 1 against 3 for y, so x = 4 and y = 0.
        model.setObjective(model.getNewLinearExpression().termAdd(1, x).termAdd(3, y), "first");
        model.optimize();
        assertEquals(4, x.getOptVal(), 1e-6);

        // Now y is cheaper, so y = 4 and x = 0; if the first objective were still counted, the sum
        // 3x + 4y would again give x = 4.
        model.setObjective(model.getNewLinearExpression().termAdd(2, x).termAdd(1, y), "second");
        model.optimize();

        assertTrue(model.isSolved());
        assertEquals(0, x.getOptVal(), 1e-6);
        assertEquals(4, y.getOptVal(), 1e-6);
    }

    @Test
    void anInfeasibleModelIsNotSolved() {
        ModelWrapper model = ModelWrapper.getModelWrapper("OJALGO");
        Var x = model.addContVar(0, 1, "x");
        // A variable serves directly as the left side; its upper bound of 1 cannot meet x >= 2.
        model.addConstr(x, Sense.GREATER_EQUAL, 2, "beyond the upper bound");
        model.setObjective(model.getNewLinearExpression().termAdd(1, x), "x");
        model.optimize();

        // An infeasible model must report not solved rather than return values.
        assertFalse(model.isSolved());
    }
}
