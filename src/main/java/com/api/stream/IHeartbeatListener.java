/*
 * Receives each heartbeat result; the tests expect true from a live device.
 */
package com.api.stream;

public interface IHeartbeatListener {
    void onHeartbeatResult(boolean alive);
}
