package com.cyrilia.milp;

/**
 * A linear expression: a constant plus a sum of coefficient * variable terms. The add operations
 * change this expression and return it, so they can be chained.
 */
public interface LinExpr {

    /**
     * Adds every term and the constant of another expression to this one.
     */
    LinExpr linExprAdd(LinExpr oLinExpr);

    /**
     * Adds coeff * var.
     */
    LinExpr termAdd(double coeff, Var var);

    /**
     * Adds coeff times another expression (its terms and its constant).
     */
    LinExpr multAndAdd(double coeff, LinExpr oLinExpr);

    /**
     * Adds to the constant part and returns this expression, e.g. e.constantAdd(3).termAdd(2, x)
     * adds 3 + 2x to e.
     */
    LinExpr constantAdd(double constant);

    /**
     * @return the lowest value this expression can take within the bounds of its variables
     */
    double evalMin();

    /**
     * @return the highest value this expression can take within the bounds of its variables
     */
    double evalMax();

    /**
     * @return the value of this expression in the solution found by the last optimize
     */
    double eval();

    /**
     * @return true if the expression holds no variable term, i.e. it is a constant
     */
    boolean isFixed();
}
