/*
 * Outcome of a rerouting attempt: applied, failed, or not needed.
 */
package com.cymelia.base.orario.bulkbulkreroute;

public enum ReroutingResult
{

    APPLIED, FAILED, NOT_NEEDED;
}
