package com.cymelia.base;

/**
 * Implemented by whatever must redraw when the RTC state changes.
 */
public interface RTCStateRefreshable {

    /**
     * Rinfresca lo stato RTC
     */
    public void refreshRTCState();
}
