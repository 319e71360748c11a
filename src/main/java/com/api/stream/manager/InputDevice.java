/*
 * Plain holder for one input device's vendor and product ids and its text fields such as name,
 * paths, bus, device number and port.
 */
package com.api.stream.manager;

public class InputDevice {
    public int vendorId;

    public int productId;

    /**
     * All kept as strings, the device number too; toString prints the two ids in hex.
     */
    public String name, phys, sysfs, busNum,devNum,devPath,port;

    @Override
    public String toString() {
        return "InputDevice{" +
                "vendorId=" + Integer.toHexString(vendorId) +
                ", productId=" + Integer.toHexString(productId) +
                ", name='" + name + '\'' +
                ", phys='" + phys + '\'' +
                ", sysfs='" + sysfs + '\'' +
                ", busNum='" + busNum + '\'' +
                ", devNum='" + devNum + '\'' +
                ", devPath='" + devPath + '\'' +
                ", port='" + port + '\'' +
                '}';
    }
}
