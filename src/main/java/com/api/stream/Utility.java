/*
 * Declares three native diagnostic hooks and matchDevice, which pairs a USB camera with candidates
 * of the same kind from the shared Cache. matchDevice picks the RGB or IR list by the source's
 * device type. It keeps unopened devices that share the source's product type and bus and whose
 * port matches. A device numbered one away from the source is moved to the head of the result.
 */
package com.api.stream;

import android.text.TextUtils;
import android.util.Log;

import com.api.stream.manager.DeviceState;
import com.api.stream.manager.DtUsbDevice;
import com.api.stream.manager.UsbType;

import java.util.LinkedList;
import java.util.List;

public class Utility {
    private static final String TAG = "Utility";

    /**
     * Declared native: calling any of these before a library that implements them is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void startMonitoringAllThreads();

    public static native void saveData(byte[] data);

    public static native void writeLeaksToFile(String filePath);

    protected static List<DtUsbDevice> matchDevice(DtUsbDevice sourceDevice) {
        int sourceDevBusNum = Device.getBusNum(sourceDevice.getUsbDevice());
        int sourceDevDevNum = Device.getDevNum(sourceDevice.getUsbDevice());

        // device whose device number is adjacent to the source; placed first in the result
        DtUsbDevice adjacentDevice = null;
        List<DtUsbDevice> list = new LinkedList<>();
        Log.d(TAG, "matchDevice search...mIrDeviceList.length=" + Cache.getInstance().getIrDeviceListSize() + "\t" + "mRgbDeviceList.length=" + Cache.getInstance().getRgbDeviceListSize());
        // Only RGB and IR sources are searched; any other device type falls to default and yields
        // an empty list.
        switch (sourceDevice.getDeviceType()) {
            case RGB:
                for (DtUsbDevice rgbUsbDevice : Cache.getInstance().getRgbDeviceList()) {
                    if (sourceDevice.getProductType() == rgbUsbDevice.getProductType() &&
                            rgbUsbDevice.getDeviceType() == UsbType.RGB &&
                            sourceDevBusNum == Device.getBusNum(rgbUsbDevice.getUsbDevice()) &&
                            rgbUsbDevice.getState() != DeviceState.OPENED
                    ) {

                        if (CommonUtil.comparePort(sourceDevice, rgbUsbDevice)) {
                            Log.d(TAG, "matchDevice search...rgbUsbDevice success");
                            // Device numbers that differ by exactly 1 count as adjacent: a source
                            // numbered 5 matches 4 or 6, but not 7. The first adjacent one found
                            // goes first, and a second one joins the rest.
                            if (Math.abs(sourceDevDevNum - Device.getDevNum(rgbUsbDevice.getUsbDevice())) != 1 || adjacentDevice != null) {
                                list.add(rgbUsbDevice);
                            } else {
                                adjacentDevice = rgbUsbDevice;
                            }
                        } else if (TextUtils.isEmpty(sourceDevice.getDevPort())) {
                            Log.e(TAG, " port is null try add to list");
                            list.add(rgbUsbDevice);
                        }
                    }
                }
                break;
            case IR:
                for (DtUsbDevice irUsbDevice : Cache.getInstance().getIrDeviceList()) {
                    if (sourceDevice.getProductType() == irUsbDevice.getProductType() &&
                            irUsbDevice.getDeviceType() == UsbType.IR &&
                            sourceDevBusNum == Device.getBusNum(irUsbDevice.getUsbDevice()) &&
                            irUsbDevice.getState() != DeviceState.OPENED
                    ) {

                        if (CommonUtil.comparePort(sourceDevice, irUsbDevice)) {
                            Log.d(TAG, "matchDevice search...irUsbDevice success");
                            if (Math.abs(sourceDevDevNum - Device.getDevNum(irUsbDevice.getUsbDevice())) != 1 || adjacentDevice != null) {
                                list.add(irUsbDevice);
                            } else {
                                adjacentDevice = irUsbDevice;
                            }
                        } else if (TextUtils.isEmpty(sourceDevice.getDevPort())) {
                            Log.e(TAG, " port is null try add to list");
                            list.add(irUsbDevice);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // For a source numbered 5, candidates scanned as 9, 6, 4 give the list [9, 4] with 6 held
        // aside, so the result is [6, 9, 4]; an adjacent device, when found, is always element 0.
        if (adjacentDevice != null) {
            list.add(0, adjacentDevice);
        }

        // When nothing matches, an empty list is returned, not null.
        if (list.size() == 0) {
            Log.d(TAG, "matchDeviceList size==0");
        }

        return list;
    }

}
