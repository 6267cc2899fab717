/*
 * Do-nothing ProgressUpdater that lets code written against the interface run without reporting
 * anywhere; no call stores state, publishes anything or checks for cancellation.
 */
package com.cymelia.fondamentali.worker;

public class VoidProgressUpdater implements ProgressUpdater{

  @Override
  public void setStageProgress(int reportedProgress, String message) {
  }

  @Override
  public void incrementStageProgress(String message) {
  }

  @Override
  public void beginStage(String stageName, int stageCap, boolean indeterminate) {
  }

  @Override
  public void setIndeterminate(boolean indeterminate) {
  }

  @Override
  public void setInterruptible(boolean interruptible) {
  }

  @Override
  public void done() {
  }

}
