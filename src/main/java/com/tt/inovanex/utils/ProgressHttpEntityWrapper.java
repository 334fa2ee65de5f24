/*
 * Reports the upload progress of an Apache HttpClient entity as a percentage. writeTo hands the
 * wrapped entity a ProgressFilterOutputStream in place of the real stream. That stream counts the
 * bytes passing through and, after each write, calls the callback with the count divided by the
 * entity's content length, times 100.
 */
package com.tt.inovanex.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    public interface ProgressCallback {
        void progress(float progress);
    }

    private final ProgressCallback progressCallback;

    public ProgressHttpEntityWrapper(final HttpEntity wrapped, final ProgressCallback progressCallback) {
        super(wrapped);
        this.progressCallback = progressCallback;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // A stream that is already counting is passed through unchanged so its bytes are not
        // counted twice.
        wrappedEntity.writeTo((out instanceof ProgressFilterOutputStream) ? out : new ProgressFilterOutputStream(out, progressCallback,
                getContentLength()));
    }

    static class ProgressFilterOutputStream extends FilterOutputStream {

        private final ProgressCallback progressCallback;
        private long transferred;
        private long totalBytes;

        ProgressFilterOutputStream(final OutputStream out, final ProgressCallback progressCallback, final long totalBytes) {
            super(out);
            this.progressCallback = progressCallback;
            transferred = 0;
            this.totalBytes = totalBytes;
        }

        // Overriding write() to fire events.
        @Override
        public void write(final byte[] buffer, final int offset, final int length) throws IOException {
            // Overriding the block write forwards the whole block in one call and fires one
            // callback per block. FilterOutputStream's default would split it into single-byte
            // writes.
            out.write(buffer, offset, length);
            transferred += length;
            progressCallback.progress(getCurrentProgress());
        }

        @Override
        public void write(final int oneByte) throws IOException {
            out.write(oneByte);
            transferred++;
            progressCallback.progress(getCurrentProgress());
        }

        private float getCurrentProgress() {
            // Worked example: after 512 of 2048 bytes this returns 512 / 2048 * 100 = 25.0.
            return ((float) transferred / totalBytes) * 100;
        }
    }
}
