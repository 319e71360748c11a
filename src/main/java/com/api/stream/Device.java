/*
 * Static parsers for the numbers in an Android USB device path.
 */
package com.api.stream;

import android.hardware.usb.UsbDevice;

/**
 * Reads the bus and device numbers from a device name such as /dev/bus/usb/001/002.
 */
public class Device {
    private Device() {
    }

    public static int getBusNum(UsbDevice device) {
        return nameField(device, 2);
    }

    public static int getDevNum(UsbDevice device) {
        return nameField(device, 1);
    }

    // fromEnd 1 is the last part of the name
    private static int nameField(UsbDevice device, int fromEnd) {
        String[] parts = device.getDeviceName().split("/");
        // For /dev/bus/usb/001/004 the parts end with 001 and 004, so fromEnd 2 gives bus 1 and
        // fromEnd 1 gives devnum 4; a non-numeric part throws NumberFormatException.
        return Integer.parseInt(parts[parts.length - fromEnd]);
    }
}
