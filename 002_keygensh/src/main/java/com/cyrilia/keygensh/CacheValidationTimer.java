package com.cyrilia.keygensh;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer handles signed license verification task : make sure user has not turned off connectivity permanently. If user turns off their connectivity permanently
 * then machine will stop sending heartBeats and therefore it will expire and will be disabled within keygen servers. Every MIN_HEARTBEAT_DELAY seconds we check
 * the cached validation, and if it fails we immediately start revalidation dialog so user can renew. After that we try to update the offline license once.
 * 
 */
public class CacheValidationTimer extends Timer {

  /**
   * Delay in seconds; scheduleTimer multiplies by 1000 for the millisecond delay Timer expects.
   */
  private static final int MIN_HEARTBEAT_DELAY = 15 * 60; // 15 minutes

  private final ProductLicense license;
  private boolean scheduled = false;
  private boolean destroyed = false;

  public CacheValidationTimer(ProductLicense license) {
    this.license = license;
  }

  public void destroyTimer() {
    // Once cancelled, a Timer rejects further schedule calls, so the destroyed flag is what keeps
    // scheduleTimer from throwing afterwards.
    cancel();
    purge();
    destroyed = true;
    scheduled = false;
  }

  public void scheduleTimer() {
    if (destroyed) {
      return;
    }
    int triggerTime = MIN_HEARTBEAT_DELAY;
    // One-shot schedule: each task reschedules itself at the end of run, so there is only ever one
    // pending task per cycle.
    schedule(new ValidationTask(this), triggerTime * 1000);
    scheduled = true;
  }

  /**
   * 
   * @return true if timer is scheduled and has not been destroyed
   */
  public boolean isScheduled() {
    return scheduled && !destroyed;
  }

  class ValidationTask extends TimerTask {

    private final CacheValidationTimer timer;

    public ValidationTask(CacheValidationTimer parent) {
      timer = parent;
    }

    /*
     * (non-Javadoc)
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
      // if validation in cache is incorrect, we will
      // force interactive validation
      if (!license.cachedValidation()) {
        // Runs on the timer thread, not a UI thread, with no parent window.
        LicenseInformationGUI.displayAndValidate(null, true, license);
      }

      // we try updating offline license validation cache once.
      license.tryUpdatingOfflineLicenseOnce();

      // we try again some time in the future
      timer.scheduleTimer();
    }
  }

}
