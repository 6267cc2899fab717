/*
 * Callback that receives a table's row count through fireRowsCountChanged.
 */
package com.cymelia.base;

public interface RowsInTableListener {
    void fireRowsCountChanged(int rowsCount);
}
