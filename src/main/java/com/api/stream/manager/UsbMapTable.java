/*
 * Maps a USB product id to its stream type and to its product. Both tables are filled once, in the
 * constructor of the single instance, and an id missing from them maps to UNDEFINE in both.
 */
package com.api.stream.manager;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The known cameras, by USB product id.
 */
public class UsbMapTable {
    private static final UsbMapTable INSTANCE = new UsbMapTable();

    private final Map<Integer, UsbType> mUsbTypes = new HashMap<>();
    private final Map<Integer, ProductType> mProductTypes = new HashMap<>();

    private UsbMapTable() {
        // Each id goes into both maps together, so the two lookups always agree on which ids are
        // known.
        put(0x1900, UsbType.IR, ProductType.VEINSHINE01);
        put(0x1910, UsbType.IR, ProductType.VEINSHINE02);
        put(0x2009, UsbType.RGB, ProductType.HPV3);
    }

    private void put(int productId, UsbType usbType, ProductType productType) {
        mUsbTypes.put(productId, usbType);
        mProductTypes.put(productId, productType);
    }

    public static UsbMapTable getInstance() {
        return INSTANCE;
    }

    public UsbType queryDeviceType(UsbDevice device) {
        // For example, product id 0x1234 is not listed and gives UsbType.UNDEFINE, and the tests
        // expect DtUsbManager to ignore such a device.
        return mUsbTypes.getOrDefault(device.getProductId(), UsbType.UNDEFINE);
    }

    public ProductType queryProductType(UsbDevice device) {
        return mProductTypes.getOrDefault(device.getProductId(), ProductType.UNDEFINE);
    }

    /**
     * Each product carries its DeviceType; BaseDeviceImpl turns a missing one into type code 0.
     */
    public enum ProductType {
        UNDEFINE(null),
        VEINSHINE01(DeviceType.kVeinshine01),
        VEINSHINE02(DeviceType.kVeinshine02),
        HPV3(DeviceType.kHpV3);

        /**
         * The product's DeviceType; null for UNDEFINE.
         */
        public final DeviceType deviceType;

        ProductType(DeviceType deviceType) {
            this.deviceType = deviceType;
        }
    }

    public enum DeviceType {
        kHpV1(1),
        kHpV2(2),
        kHpV3(3),
        kVeinshine01(4),
        kVeinshine02(5),
        kVeinshine01_vs(6);

        /**
         * The number that BaseDeviceImpl stores as mDeviceType for a product.
         */
        public final int code;

        DeviceType(int code) {
            this.code = code;
        }
    }
}
