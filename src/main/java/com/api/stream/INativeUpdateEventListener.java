/*
 * Callback for events from a native firmware write, one code per event.
 */
package com.api.stream;

public interface INativeUpdateEventListener {
    /**
     * @param eventCode 0 when the firmware has been written
     */
    void onUpdateEvent(int eventCode);
}
