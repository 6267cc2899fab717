/*
 * Reporting interface for staged background work. A stage is begun with a name, a cap that full
 * progress corresponds to, and an indeterminate flag; progress is then set absolutely or
 * incremented. The default overloads fill in cap 100, determinate mode and a null message, or
 * build the message with String.format.
 */
package com.cymelia.fondamentali.worker;

public interface ProgressUpdater {

  public void beginStage(String stageName, int stageCap, boolean indeterminate);

  public default void beginStage(String stageName) {
    beginStage(stageName, 100, false);
  }

  public default void beginStage(String stageName, int stageCap) {
    beginStage(stageName, stageCap, false);
  }

  public default void beginStage(String stageName, boolean indeterminate) {
    beginStage(stageName, 100, indeterminate);
  }

  public void setStageProgress(int reportedProgress, String message);

  public default void setStageProgress(int reportedProgress) {
    // The cast selects the String overload over the varargs one, so null is passed as the message
    // rather than used as a format string.
    setStageProgress(reportedProgress, (String) null);
  }

  public default void setStageProgress(int reportedProgress, String formatString, Object... args) {
    setStageProgress(reportedProgress, String.format(formatString, args));
  }

  public void incrementStageProgress(String message);

  public default void incrementStageProgress(String formatString, Object... args) {
    incrementStageProgress(String.format(formatString, args));
  }

  public default void incrementStageProgress() {
    incrementStageProgress((String) null);
  }

  public void setIndeterminate(boolean indeterminate);

  public void setInterruptible(boolean interruptible);

  public void done();

}
