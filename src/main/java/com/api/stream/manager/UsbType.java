/*
 * A camera's stream type by product id; UNDEFINE marks an id that is not in UsbMapTable.
 */
package com.api.stream.manager;

public enum UsbType {
    UNDEFINE,
    IR,
    RGB
}
