/*
 * Keeps one shared registry of found cameras: DtUsbDevice objects keyed by devnum, a set of
 * counted device names, and a cache of sysfs port names. All three are concurrent collections,
 * because the search thread and the main thread both read and write them. The IR and RGB lists are
 * rebuilt from the attached map on every call. reset clears everything, while removeGrant and
 * removePortCache undo the state of a device that goes away.
 */
package com.api.stream;

import android.hardware.usb.UsbDevice;

import com.api.stream.manager.DeviceState;
import com.api.stream.manager.DtUsbDevice;
import com.api.stream.manager.LogManager;
import com.api.stream.manager.UsbType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cameras that DtUsbManager has found, by device number, shared by the search thread and the
 * main thread.
 */
public class Cache {
    private static final String TAG = "Cache";
    private static final String USB_DEVICES_DIR = "/sys/bus/usb/devices";
    private static final Cache INSTANCE = new Cache();

    /**
     * Keyed by devnum alone, so a put for a devnum already present replaces the earlier device.
     */
    private final Map<Integer, DtUsbDevice> mAttachedMap = new ConcurrentHashMap<>();
    private final Set<String> mCountedDevices = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> mPortCache = new ConcurrentHashMap<>();

    private Cache() {
    }

    public static Cache getInstance() {
        return INSTANCE;
    }

    public void reset() {
        mAttachedMap.clear();
        mCountedDevices.clear();
        mPortCache.clear();
    }

    public Map<Integer, DtUsbDevice> getAttachedMap() {
        return mAttachedMap;
    }

    public void putAttach(int devNum, DtUsbDevice device) {
        mAttachedMap.put(devNum, device);
    }

    public void removeAttach(int devNum) {
        mAttachedMap.remove(devNum);
    }

    public List<DtUsbDevice> getIrDeviceList() {
        return devicesOf(UsbType.IR);
    }

    public int getIrDeviceListSize() {
        return getIrDeviceList().size();
    }

    public List<DtUsbDevice> getRgbDeviceList() {
        return devicesOf(UsbType.RGB);
    }

    public int getRgbDeviceListSize() {
        return getRgbDeviceList().size();
    }

    /**
     * Builds a new list on every call from the map's weakly consistent view; later puts and
     * removes do not change a list already returned.
     */
    private List<DtUsbDevice> devicesOf(UsbType type) {
        List<DtUsbDevice> list = new ArrayList<>();
        for (DtUsbDevice device : mAttachedMap.values()) {
            if (device.getDeviceType() == type) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Counts a palm device once, however often it is added.
     */
    public void addDeviceCount(UsbDevice device) {
        mCountedDevices.add(device.getDeviceName());
    }

    public void removeDeviceCount(UsbDevice device) {
        mCountedDevices.remove(device.getDeviceName());
    }

    /**
     * A detached device no longer holds the permission it was granted.
     */
    public void removeGrant(UsbDevice device) {
        // The entry stays in the map; only its state drops back to ATTACHED.
        DtUsbDevice recorded = mAttachedMap.get(Device.getDevNum(device));
        if (recorded != null) {
            recorded.setState(DeviceState.ATTACHED);
        }
    }

    /**
     * The port name (such as 1-1.2) of the device whose sysfs devnum is devNum, read once and kept;
     * null where none is found.
     */
    public String getUsbPort(int devNum) {
        String port = mPortCache.get(devNum);
        if (port != null) {
            return port;
        }
        File[] entries = new File(USB_DEVICES_DIR).listFiles();
        // listFiles gives null when the directory is missing or unreadable, and then the port is
        // unknown.
        if (entries == null) {
            return null;
        }
        for (File entry : entries) {
            File devnumFile = new File(entry, "devnum");
            try {
                // Entries with no devnum file are skipped; a file holding 4 and a newline is
                // trimmed and parsed to 4.
                if (devnumFile.isFile() && Integer.parseInt(new String(Files.readAllBytes(devnumFile.toPath()),
                        StandardCharsets.US_ASCII).trim()) == devNum) {
                    // Only a found port is cached, so a miss scans the directory again on the next
                    // call.
                    mPortCache.put(devNum, entry.getName());
                    return entry.getName();
                }
            } catch (Exception e) {
                // An unreadable or non-numeric devnum is logged and the scan goes on.
                LogManager.e(TAG, "read " + devnumFile + ": " + e);
            }
        }
        return null;
    }

    /**
     * Dropping the entry keeps a later device that gets the same devnum from receiving this port.
     */
    public void removePortCache(int devNum) {
        mPortCache.remove(devNum);
    }
}
