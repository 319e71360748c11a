/*
 * Opens a product's IR and RGB cameras through the native create call, marks each camera that is
 * present OPENED, and gives the product a StreamImpl. startStream and stopStream depend on that
 * StreamImpl: before a successful open they return 135180 and change nothing.
 */
package com.api.stream;

import com.api.stream.manager.DeviceState;
import com.api.stream.manager.DtUsbDevice;
import com.api.stream.manager.UsbMapTable;

/**
 * A product made of an IR and an RGB camera (null for a camera the product lacks). The native side
 * sets mDeviceHandle and mDeviceIndex when the device is opened.
 */
public abstract class BaseDeviceImpl {
    protected long mDeviceHandle;
    protected int mDeviceIndex;
    protected int mDeviceType;
    protected StreamImpl mStreamImpl;
    protected final DtUsbDevice mUsbDeviceIr;
    protected final DtUsbDevice mUsbDeviceRgb;
    protected final UsbMapTable.ProductType mProductType;

    protected BaseDeviceImpl(DtUsbDevice usbDeviceIr, DtUsbDevice usbDeviceRgb, UsbMapTable.ProductType productType) {
        mUsbDeviceIr = usbDeviceIr;
        mUsbDeviceRgb = usbDeviceRgb;
        mProductType = productType;
        // ProductType.UNDEFINE has no DeviceType, so its type code is 0; VEINSHINE01, for example,
        // gives 4.
        mDeviceType = productType.deviceType == null ? 0 : productType.deviceType.code;
    }

    public abstract int nativeCreateIr(String irPath, String rgbPath, int width, int height, int format,
                                       int sizeMode, int rotation, String checkFilePath,
                                       String filename, BaseDeviceImpl baseDevice, int fontFormat,
                                       int faceDistance);

    /**
     * Opens the cameras with the given stream size.
     *
     * @return 0 on success
     */
    public int open(int width, int height) {
        // A missing camera is passed as a null path, and the fixed zeros and nulls leave format,
        // size mode, rotation and the other options at zero or null.
        int ret = nativeCreateIr(deviceName(mUsbDeviceIr), deviceName(mUsbDeviceRgb), width, height, 0,
                0, 0, null, null, this, 0, 0);
        // On failure no state changes, and any earlier StreamImpl stays in place.
        if (ret == 0) {
            for (DtUsbDevice device : new DtUsbDevice[]{mUsbDeviceIr, mUsbDeviceRgb}) {
                if (device != null) {
                    device.setState(DeviceState.OPENED);
                }
            }
            // A new StreamImpl starts stopped, so each successful open needs startStream again.
            mStreamImpl = new StreamImpl();
        }
        return ret;
    }

    private static String deviceName(DtUsbDevice device) {
        return device == null ? null : device.getUsbDevice().getDeviceName();
    }

    public int startStream() {
        if (mStreamImpl == null) {
            return 135180;
        }
        mStreamImpl.start();
        return 0;
    }

    public int stopStream() {
        if (mStreamImpl == null) {
            return 135180;
        }
        mStreamImpl.stop();
        return 0;
    }
}
