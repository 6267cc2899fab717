/*
 * Counts the bytes that pass through the wrapped stream by read or skip, so that progress can be
 * polled while reading goes on. Mark is reported unsupported, because a reset would not rewind the
 * count.
 */
package com.cymelia.fondamentali.worker;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that counts the bytes read through it, to show how far the reading of a file has
 * gone.
 */
public class ProgressInputStream extends FilterInputStream {

    /**
     * Volatile so that a thread polling progress sees the reader's latest total.
     */
    private volatile long totalNumBytesRead = 0;

    public ProgressInputStream(InputStream in) {
        super(in);
    }

    public long getTotalNumBytesRead() {
        return totalNumBytesRead;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // At end of stream read returns -1, which is not a byte and must not be counted.
        if (b >= 0) {
            totalNumBytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            totalNumBytesRead += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long saltati = super.skip(n);
        totalNumBytesRead += saltati;
        return saltati;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
