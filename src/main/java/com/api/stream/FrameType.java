/*
 * Frame kinds; a Frame built for StreamType.IR reports IR_FRAME.
 */
package com.api.stream;

/**
 * Frame kinds. Frame stores the ordinal, so INVALID_FRAME_TYPE stays last.
 */
public enum FrameType {
    IR_FRAME,
    RGB_FRAME,
    INVALID_FRAME_TYPE
}
