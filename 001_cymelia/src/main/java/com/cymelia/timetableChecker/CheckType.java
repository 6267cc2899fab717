/*
 * Lists the kinds of timetable check and maps each one to its user-facing label, read from a
 * resource bundle under a "CheckType." key.
 */
package com.cymelia.timetableChecker;

import java.util.ResourceBundle;

enum CheckType {
    SINGLETRACK_CLASHES,
    PLATOFRM_CLASHES,
    RUNNING_TIMES,
    EDGE_SPEED,
    MISSING_TRACK,
    SHORT_TRACK,
    MISSING_PLATFORM,
    TRAIN_CONNECTIONS;
    
    /**
     * The PLATOFRM_CLASHES constant reads the trackIncompatibility key. Every current constant has
     * its own case, so none of them reaches the "?" fallback.
     */
    String getDescription(ResourceBundle testi) {
        switch (this) {
            case SINGLETRACK_CLASHES:
                return testi.getString("CheckType.singleTrackClashes");
            case PLATOFRM_CLASHES:
                return testi.getString("CheckType.trackIncompatibility");
            case RUNNING_TIMES:
                return testi.getString("CheckType.runningTime");
            case EDGE_SPEED:
                return testi.getString("CheckType.edgeSpeed");
            case MISSING_TRACK:
                return testi.getString("CheckType.missingTrack");
            case SHORT_TRACK:
                return testi.getString("CheckType.shortTrack");
            case MISSING_PLATFORM:
                return testi.getString("CheckType.missingPlatform");
            case TRAIN_CONNECTIONS:
                return testi.getString("CheckType.trainConnections");
            default:
                return "?";
        }
    }
}
