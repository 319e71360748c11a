/*
 * The two streams; a Frame built with one of them gets the matching FrameType.
 */
package com.api.stream;

/**
 * The streams of a device.
 */
public enum StreamType {
    IR,
    RGB
}
