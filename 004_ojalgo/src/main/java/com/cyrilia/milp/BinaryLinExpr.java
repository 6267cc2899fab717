package com.cyrilia.milp;

/**
 * A linear expression whose terms are binary variables only.
 */
public interface BinaryLinExpr extends LinExpr {
}
