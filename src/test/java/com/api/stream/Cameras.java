/*
 * Test helper that plays the host. plug registers a UsbDevice with Robolectric's ShadowUsbManager,
 * and grant and granted run that camera through a fresh DtUsbManager until permission is granted.
 * As a DeviceStateListener it only appends each report to a list, and the tests then assert on
 * those lists. open adds open and startStream on top of granted, while image, await and
 * idleMainLooper supply inputs and timing.
 */
package com.api.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.api.stream.bean.ImageInstance;
import com.api.stream.manager.DtUsbDevice;
import com.api.stream.manager.DtUsbManager;
import com.api.stream.manager.UsbType;
import com.api.stream.veinshine.DeviceImplVeinshine;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: plugs cameras in through ShadowUsbManager and records what
 * DtUsbManager reports.
 */
public final class Cameras implements DtUsbManager.DeviceStateListener {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;
    /**
     * Thread-safe lists, because reports can come from the search thread as well as from the main
     * thread.
     */
    public final List<DtUsbDevice> attached = new CopyOnWriteArrayList<>();
    public final List<DtUsbDevice> detached = new CopyOnWriteArrayList<>();
    public final List<DtUsbDevice> granted = new CopyOnWriteArrayList<>();
    public final List<DtUsbDevice> denied = new CopyOnWriteArrayList<>();

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static UsbManager usbManager() {
        return (UsbManager) context().getSystemService(Context.USB_SERVICE);
    }

    public static UsbDevice plug(int productId, int devNum, boolean granted) {
        return plug(productId, 1, devNum, granted);
    }

    public static UsbDevice plug(int productId, int bus, int devNum, boolean granted) {
        // The path is formatted the way the SDK parses it: bus 1 and devnum 7 give
        // /dev/bus/usb/001/007, which Device.getDevNum reads back as 7.
        UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/%03d/%03d", bus, devNum), 0x2bdf, productId,
                0, 0, 0, "maker", "camera", "1.0", new UsbConfiguration[0], "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "serial";
            }
        });
        // The granted flag sets whether the app already holds permission for this device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /**
     * Plugs a camera in and builds the device from what DtUsbManager grants, as an app does.
     */
    public static DeviceImplVeinshine granted(int productId, int devNum) {
        DtUsbDevice device = grant(productId, devNum);
        boolean ir = device.getDeviceType() == UsbType.IR;
        // An IR camera fills the first slot and any other camera fills the second, leaving the
        // unused slot null.
        return new DeviceImplVeinshine(ir ? device : null, ir ? null : device, device.getProductType());
    }

    public static DtUsbDevice grant(int productId, int devNum) {
        PalmSdk.initialize();
        // Plugged with permission, so the request below is granted at once, as
        // permissionHeldIsGrantedAtOnce checks.
        plug(productId, devNum, true);
        Cameras cameras = new Cameras();
        DtUsbManager manager = new DtUsbManager();
        manager.init(context(), cameras);
        // init reports every known camera plugged so far, so only the one with the given devnum is
        // asked for.
        for (DtUsbDevice found : cameras.attached) {
            if (Device.getDevNum(found.getUsbDevice()) == devNum) {
                manager.requestDevicePermission(found);
            }
        }
        // Throws IndexOutOfBoundsException if no grant was reported.
        return cameras.granted.get(0);
    }

    /**
     * A granted camera, opened with its stream started.
     */
    public static DeviceImplVeinshine open(int productId, int devNum) {
        DeviceImplVeinshine device = granted(productId, devNum);
        assertEquals(0, device.open(WIDTH, HEIGHT));
        assertEquals(0, device.startStream());
        return device;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, then fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A gray image: 0 a gradient from left to right, 1 from top to bottom, 2 a checkerboard.
     */
    public static ImageInstance image(int pattern, ImageInstance.ImageFormat format) {
        int channels = format == ImageInstance.ImageFormat.IMG_1C8BIT ? 1 : 3;
        byte[] data = new byte[WIDTH * HEIGHT * channels];
        for (int i = 0; i < data.length; i++) {
            // Bytes are laid out pixel by pixel with the channels adjacent. For example, with 3
            // channels i = 130 is pixel 43, so x is 43 and y is 0; pattern 0 gives 172, pattern 1
            // gives 0, and pattern 2 gives 200, since (43 / 8 + 0) % 2 is 1.
            int x = i / channels % WIDTH, y = i / channels / WIDTH;
            // Values stay within 0..252: x * 4 reaches 252, y * 5 reaches 235, and the 8 by 6
            // squares alternate between 0 and 200; a pattern outside 0..2 throws
            // ArrayIndexOutOfBoundsException.
            int[] values = {x * 4, y * 5, ((x / 8 + y / 6) % 2) * 200};
            data[i] = (byte) values[pattern];
        }
        return new ImageInstance(WIDTH, HEIGHT, data, format);
    }

    /**
     * Tests begin behind the licence check: the test itself sets the flag that enableDimPalm sets.
     */
    public static void passLicenceCheckForTest(DeviceImplVeinshine device) throws Exception {
        // The field is looked up by name, so renaming it makes this throw NoSuchFieldException.
        Field flag = DeviceImplVeinshine.class.getDeclaredField("enableDimPalm");
        flag.setAccessible(true);
        flag.setBoolean(device, true);
    }

    public static void idleMainLooper(long millis) {
        // Advances Robolectric's main-looper clock by millis and runs whatever falls due, delayed
        // posts included; 0 runs only what is pending now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    @Override
    public void onDevicePermissionGranted(DtUsbDevice device) {
        granted.add(device);
    }

    @Override
    public void onDevicePermissionDenied(DtUsbDevice device) {
        denied.add(device);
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
