/*
 * Declares one method, annullaTask, for cancelling a task.
 */
package com.cymelia.fondamentali;

public interface TaskAnnullabile {
    public void annullaTask();
}
