/*
 * Parameter for startHeartbeat; the tests expect a period of 0 to be refused.
 */
package com.api.stream.bean;

public class HeartbeatParam {
    /**
     * 心跳周期，毫秒
     */
    public int period;

    public HeartbeatParam(int period) {
        this.period = period;
    }
}
