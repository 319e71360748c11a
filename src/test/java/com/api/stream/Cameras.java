package com.api.stream;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.api.stream.manager.DtUsbDevice;
import com.api.stream.manager.DtUsbManager;
import com.api.stream.veinshine.DeviceImplVeinshine;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part in the tests: plugs cameras in through ShadowUsbManager and records what
 * DtUsbManager reports.
 */
public final class Cameras implements DtUsbManager.DeviceStateListener {
    public final List<DtUsbDevice> attached = new CopyOnWriteArrayList<>();
    public final List<DtUsbDevice> detached = new CopyOnWriteArrayList<>();
    public final List<DtUsbDevice> granted = new CopyOnWriteArrayList<>();

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static UsbManager usbManager() {
        return (UsbManager) context().getSystemService(Context.USB_SERVICE);
    }

    public static UsbDevice plug(int productId, int devNum, boolean granted) {
        UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", devNum), 0x2bdf, productId,
                0, 0, 0, "maker", "camera", "1.0", new UsbConfiguration[0], "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "serial";
            }
        });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /**
     * Plugs a granted camera in, finds it through DtUsbManager and opens it with its stream started.
     */
    public static DeviceImplVeinshine open(int productId, int devNum) {
        PalmSdk.initialize();
        plug(productId, devNum, true);
        Cameras cameras = new Cameras();
        DtUsbManager manager = new DtUsbManager();
        manager.init(context(), cameras);
        DtUsbDevice found = cameras.attached.get(0);
        manager.requestDevicePermission(found);
        DtUsbDevice device = cameras.granted.get(0);
        boolean ir = device.getDeviceType() == com.api.stream.manager.UsbType.IR;
        DeviceImplVeinshine veinshine = new DeviceImplVeinshine(ir ? device : null, ir ? null : device,
                device.getProductType());
        if (veinshine.open(64, 48) != 0 || veinshine.startStream() != 0) {
            throw new IllegalStateException("open failed");
        }
        return veinshine;
    }

    /**
     * Tests begin behind the licence check: the test itself sets the flag that enableDimPalm sets.
     */
    public static void passLicenceCheckForTest(DeviceImplVeinshine device) throws Exception {
        Field flag = DeviceImplVeinshine.class.getDeclaredField("enableDimPalm");
        flag.setAccessible(true);
        flag.setBoolean(device, true);
    }

    public static void idleMainLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    @Override
    public void onDevicePermissionGranted(DtUsbDevice device) {
        granted.add(device);
    }

    @Override
    public void onDevicePermissionDenied(DtUsbDevice device) {
    }

    @Override
    public void onAttached(DtUsbDevice device) {
        attached.add(device);
    }

    @Override
    public void onDetached(DtUsbDevice device) {
        detached.add(device);
    }
}
