package com.cymelia.importazioni;

import com.cymelia.base.ScenarioDiProva;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Answers the file choosers that import and export windows open, as a user picking a file and
 * pressing its approve button would; the windows open them on the event thread or on their own.
 */
public final class SceltaFile {

    private SceltaFile() {
    }

    /**
     * Runs the action on the event thread and gives the files, in order, to the choosers it opens,
     * on any thread, within a minute; returns once every file is given.
     */
    public static void conFile(Runnable azione, File... files) throws Exception {
        // An array lets the lambda count the files given. The caller reads the count only after
        // join.
        int[] date = {0};
        Thread risposta = new Thread(() -> {
            long fine = System.currentTimeMillis() + 60000;
            // Skipping the chooser answered last keeps a chooser that is still on screen, with its
            // approval queued, from taking a second file.
            JFileChooser ultimo = null;
            while (date[0] < files.length && System.currentTimeMillis() < fine) {
                for (Window w : Window.getWindows()) {
                    JFileChooser jfc = w instanceof JDialog && w.isShowing() ? ScenarioDiProva.trova((JDialog) w, JFileChooser.class) : null;
                    if (jfc != null && jfc != ultimo) {
                        ultimo = jfc;
                        File f = files[date[0]++];
                        SwingUtilities.invokeLater(() -> {
                            if (jfc.isMultiSelectionEnabled()) {
                                jfc.setSelectedFiles(new File[] {f});
                            } else {
                                jfc.setSelectedFile(f);
                            }
                            jfc.approveSelection();
                        });
                        // At most one file goes out per pass, and the scan starts over after the
                        // pause.
                        break;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "scelta file");
        // Daemon, so it never keeps the JVM running.
        risposta.setDaemon(true);
        risposta.start();
        // invokeLater is used, not invokeAndWait, because a modal chooser opened by the action
        // blocks until this thread answers it.
        SwingUtilities.invokeLater(azione);
        risposta.join();
        // The minute ran out, or the thread was interrupted, before every file was given.
        if (date[0] < files.length) {
            throw new AssertionError("no file chooser");
        }
    }
}
