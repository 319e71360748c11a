/*
 * Camera states in order; a denial or a detach returns a camera to ATTACHED.
 */
package com.api.stream.manager;

public enum DeviceState {
    ATTACHED,
    ON_REQUESTING,
    GRANTED,
    OPENED
}
