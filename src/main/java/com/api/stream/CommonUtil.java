/*
 * Holds static USB helpers only; the private constructor means the class is never instantiated.
 */
package com.api.stream;

import android.text.TextUtils;

import com.api.stream.manager.DtUsbDevice;

public class CommonUtil {
    private CommonUtil() {
    }

    /**
     * True when both devices have a port and the ports are the same.
     */
    public static boolean comparePort(DtUsbDevice first, DtUsbDevice second) {
        return !TextUtils.isEmpty(first.getDevPort()) && first.getDevPort().equals(second.getDevPort());
    }
}
