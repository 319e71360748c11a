/*
 * Describes a connected device with its name, serial number, SDK and firmware versions, plus
 * integer pid and vid. Every field is public and also has a plain getter and setter, so either
 * route reads and writes the same value.
 */
package com.api.stream.bean;

public class DeviceInfo {
    //设备名称
    public String device_name;
    //序列号
    public String serial_num;
    //SDK版本号
    public String palm_sdk_version;
    //固件版本号
    public String firmware_version;

    public int pid;

    public int vid;

    /**
     * Labels itself DeviceVersionInfo and prints only the four string fields, leaving out pid and
     * vid.
     */
    @Override
    public String toString() {
        return "DeviceVersionInfo{" +
                "device_name='" + device_name + '\'' +
                ", serial_num='" + serial_num + '\'' +
                ", palm_sdk_version='" + palm_sdk_version + '\'' +
                ", firmware_version='" + firmware_version + '\'' +
                '}';
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getSerial_num() {
        return serial_num;
    }

    public void setSerial_num(String serial_num) {
        this.serial_num = serial_num;
    }

    public String getPalm_sdk_version() {
        return palm_sdk_version;
    }

    public void setPalm_sdk_version(String palm_sdk_version) {
        this.palm_sdk_version = palm_sdk_version;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getVid() {
        return vid;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }
}
