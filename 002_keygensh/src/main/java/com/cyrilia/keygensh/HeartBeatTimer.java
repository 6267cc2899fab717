package com.cyrilia.keygensh;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer handles online licenses. We need to be notified periodically and automatically that license is still activated and is valid and being used. Therefore
 * we ping machine and process heartbeats shortly before the next heartbeat is due (at least MIN_HEARTBEAT_DELAY seconds apart) and validate the license
 * interactively.
 * 
 */
public class HeartBeatTimer extends Timer {

  /**
   * Fire this many seconds before the heartbeat is due so the ping arrives in time.
   */
  private static final int PREFIRE_SECONDS = 30;
  private static final int MIN_HEARTBEAT_DELAY = 300;

  private final ProductLicense license;
  private boolean scheduled = false;
  private boolean destroyed = false;

  public HeartBeatTimer(ProductLicense license) {
    this.license = license;
  }

  public void destroyTimer() {
    cancel();
    purge();
    destroyed = true;
    scheduled = false;
  }

  public void scheduleTimer() {
    if (destroyed)
      return;
    int triggerTime = getSecondsTillNextHeartBeat();
    // Long multiplication so Integer.MAX_VALUE seconds does not overflow when converted to
    // milliseconds.
    schedule(new HeartBeatTask(this), triggerTime * 1000L);
    scheduled = true;
  }

  /**
   * How much time left until next heartBeat
   * 
   * @return seconds to wait before the next heartbeat task fires
   */
  private int getSecondsTillNextHeartBeat() {
    // Negative means the heartbeat is already overdue or unknown; fall back to the minimum delay
    // instead of firing immediately.
    long time = license.getSecondsTillNextHeartBeat();
    if (time < 0)
      return MIN_HEARTBEAT_DELAY;
    else if (time > Integer.MAX_VALUE)
      return Integer.MAX_VALUE;
    else
      return (int) Math.max(time - PREFIRE_SECONDS, MIN_HEARTBEAT_DELAY);
  }

  /**
   * 
   * @return true if timer is scheduled and has not been destroyed
   */
  public boolean isScheduled() {
    return scheduled && !destroyed;
  }

  class HeartBeatTask extends TimerTask {

    private final HeartBeatTimer timer;

    public HeartBeatTask(HeartBeatTimer parent) {
      timer = parent;
    }

    /*
     * (non-Javadoc)
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
      // Machine and process are pinged before validation so validation sees fresh heartbeat times.
      license.pingMachineHeartBeat(false);
      license.pingProcessHeartBeat();
      license.validateInteractively();

      // Reschedule last so the delay is computed from the heartbeat just renewed.
      timer.scheduleTimer();
    }
  }

}
