package com.cymelia.micro;

import com.sun.nio.file.SensitivityWatchEventModifier;
import com.cymelia.base.TrenoBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Background worker that watches the micro folder for creation or modification of
 * "micro.timestamp" and reloads timestamps when it appears; runs until cancelled.
 */
public class TimestampWatcherThread extends SwingWorker
{
    private final TrenoBase tb;
    private final File microFolder;

    public TimestampWatcherThread(TrenoBase tb, File microFolder)
    {
        this.tb = tb;
        this.microFolder = microFolder;
    }

    @Override
    protected Object doInBackground() throws IOException {
        publish("Timestamp watcher started");
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            Path dir = Paths.get(microFolder.getAbsolutePath());
            // HIGH sensitivity shortens the polling interval on platforms where the watch service
            // polls instead of using native notifications.
            dir.register(watcher, new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY}, SensitivityWatchEventModifier.HIGH);

            while (true) {
                WatchKey key;
                try {
                    key = watcher.take();
                } catch (InterruptedException x) {
                    // An interrupt that is not a cancellation is ignored and the wait resumes.
                    if (isCancelled())
                        return null;
                    continue;
                }

                for (WatchEvent event : key.pollEvents()) {
                    if (isCancelled())
                        return null;

                    WatchEvent.Kind kind = event.kind();

                    // Overflow events carry no usable path, so they are skipped; lost changes are
                    // picked up on the next event.
                    if (kind == StandardWatchEventKinds.OVERFLOW || !(event.context() instanceof Path)) {
                        continue;
                    }

                    Path p = (Path) event.context();

                    if (p.toString().equals("micro.timestamp"))
                    {
                        try
                        {
                            // Waits two seconds so the writer can finish the file before it is
                            // read. An interrupt here skips the update for this event.
                            Thread.sleep(2000);
                            boolean dataChanged = TrilogyManager.updateTimestamps();
                            if (dataChanged)
                                tb.refreshRTCState();
                            // One update per batch is enough; the remaining events in this key are
                            // dropped.
                            break;
                        }
                        catch (InterruptedException ignored) {}
                        catch (TrilogyException ex)
                        {
                            publish(ex.getLocalizedMessage());
                        }
                    }
                }

                // Without reset the key stops queuing events and the loop would block forever on
                // take.
                key.reset();
            }
        }
    }

    @Override
    protected void done()
    {
        System.out.println("Timestamp watcher terminated");
    }

    @Override
    protected void process(List chunks)
    {
        for (Object s : chunks)
        {
            if (s instanceof String)
                System.out.println((String)s);
        }
    }
}
