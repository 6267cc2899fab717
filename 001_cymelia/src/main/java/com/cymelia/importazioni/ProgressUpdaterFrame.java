package com.cymelia.importazioni;

import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.worker.ProgressUpdater;

/**
 * Shows the stages of an import task in the loading layer of its window: the stage name as the
 * message and the stage progress on the bar.
 */
public class ProgressUpdaterFrame implements ProgressUpdater {

    private final TrenoFrame frame;
    /**
     * Last reported value, so that incrementStageProgress can add one to it.
     */
    private int progresso;

    public ProgressUpdaterFrame(TrenoFrame frame) {
        this.frame = frame;
    }

    @Override
    public void beginStage(String stageName, int stageCap, boolean indeterminate) {
        progresso = 0;
        frame.setMessaggio(stageName);
        // A cap of zero or less still gives the bar a range of 1.
        frame.setProgressoMassimo(Math.max(1, stageCap));
        frame.setProgresso(0);
        frame.setIndeterminate(indeterminate);
    }

    @Override
    public void setStageProgress(int reportedProgress, String message) {
        // The message is not shown; the stage name set by beginStage stays.
        progresso = reportedProgress;
        frame.setProgresso(reportedProgress);
    }

    @Override
    public void incrementStageProgress(String message) {
        setStageProgress(progresso + 1, message);
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        frame.setIndeterminate(indeterminate);
    }

    @Override
    public void setInterruptible(boolean interruptible) {
        frame.setAnnullabile(interruptible);
    }

    @Override
    public void done() {
        frame.sblocca();
    }
}
