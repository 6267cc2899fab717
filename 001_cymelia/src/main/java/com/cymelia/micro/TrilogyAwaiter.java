package com.cymelia.micro;

import java.util.List;

/**
 * Callback receiving the outcome of a Trilogy run: results on success or the exception on failure.
 */
public interface TrilogyAwaiter
{
    public void trilogyDone(List<WatcherResult> results);

    public void trilogyFailed(TrilogyException ex);
}
