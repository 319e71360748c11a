/*
 * Drives the SDK end to end on a Robolectric host. It registers one camera with the shadow
 * UsbManager, starts DtUsbManager with a listener, and grants permission as a user would. The
 * listener asks for permission when the camera is attached; once permission is granted, it wraps
 * the device and runs every call in use, printing each result. Control reaches use only from the
 * grant callback, which runs while the main looper is idled for one second, so the receiver is
 * unregistered only after that.
 */
package com.api.stream.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.api.stream.PalmSdk;
import com.api.stream.bean.CameraTemperature;
import com.api.stream.bean.ClientPalmOutput;
import com.api.stream.bean.ExtractOutput;
import com.api.stream.bean.ImageInstance;
import com.api.stream.bean.ImageInstance.ImageFormat;
import com.api.stream.manager.DtUsbDevice;
import com.api.stream.manager.DtUsbManager;
import com.api.stream.veinshine.DeviceImplVeinshine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * An app's use of the SDK, with Robolectric as the Android host. The host's part: a camera is
 * plugged in and the USB permission is granted, as the user would. It prints what each call returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PalmExample {
    /**
     * Size of the generated test pictures, which is separate from the stream size passed to open.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private final DtUsbManager usbManager = new DtUsbManager();

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager androidUsb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The path gives bus 1 and devnum 4, and product id 0x1900 maps to an IR camera in
        // UsbMapTable, so onAttached reports it as IR.
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x2bdf, 0x1900, 0, 0, 0, "maker",
                "palm camera", "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        // The camera is added without permission, so requestDevicePermission has to wait for the
        // grant made further down.
        shadowOf(androidUsb).addOrUpdateUsbDevice(camera, false);

        PalmSdk.initialize();
        print("getSdkVersion", PalmSdk.getSdkVersion());
        usbManager.init(context, new DtUsbManager.DeviceStateListener() {
            public void onAttached(DtUsbDevice device) {
                print("onAttached", device.getDeviceType() + " " + device.getProductType());
                usbManager.requestDevicePermission(device);
            }

            public void onDevicePermissionGranted(DtUsbDevice device) {
                print("onDevicePermissionGranted", device.getState());
                // The camera is IR, so it fills the first slot and the RGB slot is null.
                use(new DeviceImplVeinshine(device, null, device.getProductType()));
            }

            public void onDevicePermissionDenied(DtUsbDevice device) {
                print("onDevicePermissionDenied", device);
            }

            public void onDetached(DtUsbDevice device) {
                print("onDetached", device);
            }
        });
        usbManager.registerReceiver();
        androidUsb.grantPermission(camera);
        // Runs the main-looper work that falls due within one simulated second; the grant is
        // noticed and use runs in here, before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        usbManager.unregisterReceiver();
        print("unregisterReceiver", "done");
    }

    private void use(DeviceImplVeinshine device) {
        print("open", device.open(640, 480));
        print("startStream", device.startStream());
        print("getDeviceInfo", device.getDeviceInfo());
        print("getCameraModel", device.getCameraModel());
        CameraTemperature temperature = new CameraTemperature();
        // The call fills the passed object and returns a result code, so both are printed.
        print("getCameraTemperature", device.getCameraTemperature(temperature) + " " + temperature);
        print("writeLicense", device.writeLicense("example-licence"));
        print("readLicense", device.readLicense());
        // The licence check: capture, thresholds and saving pictures stay behind it while it refuses.
        print("enableDimPalm", device.enableDimPalm("example-code"));

        // Each pair holds a three-channel and a one-channel picture of one pattern, passed in that
        // order; patterns 0 and 1 give two different inputs to compare.
        ImageInstance[] first = {gray(0, ImageFormat.IMG_3C8BIT), gray(0, ImageFormat.IMG_1C8BIT)};
        ImageInstance[] second = {gray(1, ImageFormat.IMG_3C8BIT), gray(1, ImageFormat.IMG_1C8BIT)};
        ExtractOutput a = print("extractPalmFeaturesFromImg", device.extractPalmFeaturesFromImg(first[0], first[1]));
        ExtractOutput b = print("extractPalmFeaturesFromImg", device.extractPalmFeaturesFromImg(second[0], second[1]));
        // Compares the two pairs' features, IR with IR and RGB with RGB.
        print("compareFeatureScore", device.compareFeatureScore(a.irFeature, a.rgbFeature, b.irFeature, b.rgbFeature));
        print("registerPalm", device.registerPalm(first[0], first[1], null));

        // The server address comes from the palm.server system property, for example
        // -Dpalm.server=host:port, and defaults to localhost:9000.
        String server = System.getProperty("palm.server", "localhost:9000");
        print("createPalmClient", device.createPalmClient(server, "example-app", "example-secret", "example-key", null));
        ClientPalmOutput registered = print("registerToServer",
                device.registerToServer(first[0], a.irFeature, first[1], a.rgbFeature));
        print("queryFeatureIdFromServer", device.queryFeatureIdFromServer(first[0], a.irFeature, first[1], a.rgbFeature));
        print("deleteId", device.deleteId(registered.featureId));
    }

    /**
     * A gray pattern: 0 brightens from left to right, 1 from top to bottom.
     */
    private static ImageInstance gray(int pattern, ImageFormat format) {
        int channels = format == ImageFormat.IMG_1C8BIT ? 1 : 3;
        byte[] data = new byte[WIDTH * HEIGHT * channels];
        for (int i = 0; i < data.length; i++) {
            // Bytes are laid out pixel by pixel with the channels adjacent, so i / channels is the
            // pixel index and every channel of a pixel gets the same value.
            int pixel = i / channels;
            // Pattern 0 scales the column and pattern 1 the row into 0..254; at WIDTH 320 the last
            // column gives 319 * 255 / 320 = 254, and at HEIGHT 240 the last row gives 239 * 255 /
            // 240 = 253.
            data[i] = (byte) (pattern == 0 ? pixel % WIDTH * 255 / WIDTH : pixel / WIDTH * 255 / HEIGHT);
        }
        return new ImageInstance(WIDTH, HEIGHT, data, format);
    }

    /**
     * Returns its argument, so a call can be printed and its result kept in one expression.
     */
    private static <T> T print(String call, T result) {
        System.out.println(call + " -> " + result);
        return result;
    }
}
