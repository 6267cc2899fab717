/*
 * Turns per-stage progress reports into one overall percentage for a job split into weighted
 * stages, and hands both numbers to the subclass's setProgress. Callers must call beginStage
 * before reporting progress for a stage. Each beginStage adds the previous stage's weight to the
 * completed total and moves to the next index. Stage progress is scaled against the stage cap to
 * 0–100. Overall progress is the completed weight plus the current stage's share, both taken as
 * fractions of the total weight.
 */
package com.cymelia.fondamentali.worker;

import java.util.Arrays;

public abstract class AbstractProgressUpdater implements ProgressUpdater {
  private final int[] stagesRelativeWeights;

  /**
   * -1 means no stage has begun yet.
   */
  private int currentStage = -1;
  private String currentStageName;
  private int currentStageCap = 100;
  private int currentStageProgress = 0;
  private int totalStagesWeight = 0;
  private int completedStagesWeight = 0;
  private int currentStageWeight = 0;
  /**
   * Starts at -1 so the first report is forwarded even when it is 0.
   */
  private int previousStageProgress = -1;
  private boolean currentStageIndeterminate;

  protected AbstractProgressUpdater(int stagesCount, int[] stagesRelativeWeights) {

    // When the weight array's length differs from stagesCount, it is truncated or padded with
    // weight 1; for example, count 3 with weights {2} gives {2, 1, 1} and a total of 4.
    if (stagesRelativeWeights.length == stagesCount) {
      this.stagesRelativeWeights = stagesRelativeWeights;
    } else {
      this.stagesRelativeWeights = Arrays.copyOf(stagesRelativeWeights, stagesCount);
      Arrays.fill(this.stagesRelativeWeights, stagesRelativeWeights.length, stagesCount, 1);
    }
    for (int stageRelativeWeight : this.stagesRelativeWeights) {
      totalStagesWeight += stageRelativeWeight;
    }
  }

  @Override
  public void beginStage(String stageName, int stageCap, boolean indeterminate) {
    // The first call adds nothing because no stage has run yet; beginStage may be called at most
    // stagesCount times, or the index runs past the weight array.
    if (currentStage > -1) {
      completedStagesWeight += stagesRelativeWeights[currentStage];
    }
    ++currentStage;
    this.currentStageName = stageName;
    // The cap is clamped to at least 1 so setStageProgress never divides by zero.
    this.currentStageCap = Math.max(1, stageCap);
    currentStageProgress = 0;
    currentStageWeight = stagesRelativeWeights[currentStage];
    currentStageIndeterminate = indeterminate;

    int stageProgress = 0;
    // With weights {2, 1, 1}, beginning the third stage gives 100*3/4 = 75.
    int totalProgress = Math.min(100 * completedStagesWeight / totalStagesWeight + stageProgress * currentStageWeight / totalStagesWeight, 100);
    setProgress(totalProgress, stageProgress, currentStageIndeterminate, currentStage, currentStageName, "");
    setInterruptible(true);
  }

  @Override
  public void setStageProgress(int reportedProgress, String message) {
    currentStageProgress = reportedProgress;
    // For example, cap 200 with a report of 50 gives 25; reports beyond the cap are held at 100.
    int stageProgress = Math.min((reportedProgress * 100) / currentStageCap, 100);

    // Each term uses integer division; with weights {2, 1, 1}, the second stage at 50 gives
    // 100*2/4 + 50*1/4 = 50 + 12 = 62.
    int totalProgress = Math.min((100 * completedStagesWeight) / totalStagesWeight + (stageProgress * currentStageWeight) / totalStagesWeight, 100);

    // Repeated reports with an unchanged percentage and no message are dropped, so tight loops do
    // not flood setProgress.
    if (message != null || stageProgress != previousStageProgress) {
      previousStageProgress = stageProgress;
      setProgress(totalProgress, stageProgress, currentStageIndeterminate, currentStage, currentStageName, message);
    }
  }

  @Override
  public void setIndeterminate(boolean currentStageIndeterminate) {
    this.currentStageIndeterminate = currentStageIndeterminate;
  }

  @Override
  public void done() {
    // Always reports 100 for both values and determinate, whatever stage is current.
    setProgress(100, 100, false, currentStage, currentStageName, "");
  }

  @Override
  public void incrementStageProgress(String message) {
    // Increments the raw count, not the percentage, so with cap 200 each call adds half a percent
    // to the stage.
    setStageProgress(++currentStageProgress, message);
  }

  protected abstract void setProgress(int totalProgress, int stageProgress, boolean indeterminate, int stageNumber, String stageName, String message);
}
