/*
 * Holds the manager's record for one supported USB device: the Android UsbDevice, its type and
 * product type looked up when it is created, a permission state, the time of the last permission
 * request, a port string and a connection. DtUsbManager keeps these records in Cache keyed by
 * device number and moves the state from ATTACHED to ON_REQUESTING, then to GRANTED, or back to
 * ATTACHED on a denial. The same record object is handed to the listener callbacks for its device.
 */
package com.api.stream.manager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class DtUsbDevice {
    private Context mContext;
    private UsbDevice mUsbDevice;
    /**
     * Wall-clock milliseconds of the last permission request; checkingPermission asks again once
     * more than 3000 ms have passed since it.
     */
    private long mRequestTimestamp;
    private DeviceState mState;
    private UsbType mUsbType;
    private UsbMapTable.ProductType mProductType;
    /**
     * Filled by findDevice from Cache.getUsbPort; the attach-broadcast path never sets it, so it
     * may be null.
     */
    private String devPort;
    private UsbDeviceConnection usbDeviceConnection;

    /**
     * 1表示由USB插入广播添加
     * 0表示由设备搜索添加
     */
    private String tag;

    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getTag() {
        return this.tag;
    }

    /**
     * Package-private, so instances come from DtUsbManager.createDevice. The state starts as
     * ATTACHED.
     */
    DtUsbDevice(Context context, UsbDevice device, UsbType usbType, UsbMapTable.ProductType productType) {
        mState = DeviceState.ATTACHED;
        mContext = context;
        mUsbDevice = device;
        mUsbType = usbType;
        mProductType = productType;
    }

    public long getRequestTimestamp() {
        return mRequestTimestamp;
    }

    public void setRequestTimestamp(long requestTimestamp) {
        mRequestTimestamp = requestTimestamp;
    }

    public DeviceState getState() {
        return mState;
    }

    public void setState(DeviceState state) {
        mState = state;
    }

    /**
     * Reads the id from the current UsbDevice, so it follows any later setUsbDevice call.
     */
    int getProductId() {
        return mUsbDevice.getProductId();
    }

    public UsbType getDeviceType() {
        return mUsbType;
    }

    public UsbMapTable.ProductType getProductType() {
        return mProductType;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }

    public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
        this.usbDeviceConnection = usbDeviceConnection;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.mUsbDevice = usbDevice;
    }

    public String getDevPort() {
        return devPort;
    }

    public void setDevPort(String devPort) {
        this.devPort = devPort;
    }

    @Override
    public String toString() {
        // Leaves out the connection and the tag.
        return "DtUsbDevice{" +
                "mUsbDevice=" + mUsbDevice +
                ", mContext=" + mContext +
                ", mRequestTimestamp=" + mRequestTimestamp +
                ", mState=" + mState +
                ", mUsbType=" + mUsbType +
                ", mProductType=" + mProductType +
                ", devPort='" + devPort + '\'' +
                '}';
    }
}
