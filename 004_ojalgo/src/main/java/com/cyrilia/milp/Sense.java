package com.cyrilia.milp;

/**
 * Relation between the left and the right side of a linear constraint.
 */
public enum Sense {
    /**
     * Read as lhs sense rhs: LESS_EQUAL means lhs <= rhs.
     */
    LESS_EQUAL, GREATER_EQUAL, EQUAL
}
