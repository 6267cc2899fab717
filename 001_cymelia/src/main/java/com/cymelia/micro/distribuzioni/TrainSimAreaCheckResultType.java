/*
 * The six outcome kinds that a TrainSimAreaCheckResult can carry.
 */
package com.cymelia.micro.distribuzioni;

enum TrainSimAreaCheckResultType {

    INSIDE, OUTSIDE, RETURNING, PARTIAL_LEAVING, PARTIAL_ENTERING, ONLY_ONE_ENTRY
}
