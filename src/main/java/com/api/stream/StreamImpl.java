/*
 * Holds one volatile flag, so a start or stop on one thread is seen by any thread calling
 * hasStartStream.
 */
package com.api.stream;

/**
 * The stream state of an opened device; BaseDeviceImpl starts and stops it.
 */
public class StreamImpl {
    private volatile boolean mStarted;

    void start() {
        mStarted = true;
    }

    void stop() {
        mStarted = false;
    }

    public boolean hasStartStream() {
        return mStarted;
    }
}
