/*
 * Wraps a stream and, after each array read that returns data, reports the percentage read so far
 * to an optional callback.
 */
package com.dorveria.app.helper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream {
    public final long totalSize;
    public long bytesRead = 0;
    public final ProgressCallback progressCallback;

    public interface ProgressCallback {
        void onProgress(int progress);
    }

    public ProgressInputStream(InputStream in, long totalSize, ProgressCallback progressCallback) {
        super(in);
        this.totalSize = totalSize;
        this.progressCallback = progressCallback;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int byteCount = super.read(b, off, len);
        if (byteCount > 0) {
            bytesRead += byteCount;
            // Multiplying before dividing keeps precision: 512 of 2048 bytes gives 51200 / 2048 =
            // 25. A totalSize of 0 throws ArithmeticException.
            int progress = (int) ((bytesRead * 100) / totalSize);
            if (progressCallback != null) {
                progressCallback.onProgress(progress);
            }
        }
        return byteCount;
    }
}
