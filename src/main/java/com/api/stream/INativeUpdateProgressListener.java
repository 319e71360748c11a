/*
 * Receives progress values from a native firmware write while it runs.
 */
package com.api.stream;

public interface INativeUpdateProgressListener {
    void onUpdateProgress(int progress);
}
