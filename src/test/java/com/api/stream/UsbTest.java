/*
 * Checks DtUsbManager against cameras plugged into Robolectric's shadow UsbManager. It covers
 * which product ids are reported, and how the scan, the background search and the attach and
 * detach broadcasts fill and empty Cache. It also checks how permission requests end in a grant, a
 * denial or nothing, the pairing rules of Utility.matchDevice, and the release of a Frame.
 * tearDown stops any search and receiver a test left running.
 */
package com.api.stream;

import static org.junit.Assert.*;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.api.stream.manager.DeviceState;
import com.api.stream.manager.DtUsbDevice;
import com.api.stream.manager.DtUsbManager;
import com.api.stream.manager.UsbMapTable.ProductType;
import com.api.stream.manager.UsbType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private final Cameras cameras = new Cameras();
    private final DtUsbManager manager = new DtUsbManager();

    @After
    public void tearDown() {
        // Stops the search thread and the receiver so that neither outlives the test.
        manager.stopSearch();
        manager.unregisterReceiver();
    }

    private DtUsbDevice attached(int devNum) {
        return Cache.getInstance().getAttachedMap().get(devNum);
    }

    @Test
    public void initReportsEachKnownCameraOnce() {
        Cameras.plug(0x1900, 2, false);
        Cameras.plug(0x1910, 3, false);
        Cameras.plug(0x2009, 4, false);
        // 0x1234 is not in UsbMapTable, so three cameras are expected, not four.
        Cameras.plug(0x1234, 5, false);
        manager.init(Cameras.context(), cameras);
        // init has already scanned once; findDevice scans again, and each camera must still be
        // reported only once.
        manager.findDevice();

        assertEquals(3, cameras.attached.size());
        assertEquals(new HashSet<>(cameras.attached), new HashSet<>(Cache.getInstance().getAttachedMap().values()));
        assertEquals(UsbType.IR, attached(2).getDeviceType());
        assertEquals(ProductType.VEINSHINE02, attached(3).getProductType());
        assertEquals(UsbType.RGB, attached(4).getDeviceType());
        assertEquals(ProductType.HPV3, attached(4).getProductType());
        // A camera found by a scan carries tag 0, where one found by a broadcast carries tag 1,
        // and no sysfs port is expected to be found here.
        assertEquals("0", attached(4).getTag());
        assertNull(attached(4).getDevPort());
        assertTrue(cameras.detached.isEmpty());
    }

    @Test
    public void noCameraReportsDetachedNull() {
        Cameras.plug(0x1234, 5, false);
        manager.init(Cameras.context(), cameras);
        assertTrue(cameras.attached.isEmpty());
        // When a scan finds no known camera, the listener gets a single onDetached with a null
        // device.
        assertEquals(Arrays.asList((DtUsbDevice) null), cameras.detached);
    }

    @Test
    public void searchScansUntilStopped() throws Exception {
        manager.init(Cameras.context(), cameras);
        manager.searchDevice();
        // Plugged after the search started, so only the background search can find it.
        Cameras.plug(0x1900, 7, false);
        Cameras.await(() -> cameras.attached.size() == 1);
        manager.stopSearch();
        Cameras.await(() -> !manager.isDeviceSearched());
    }

    @Test
    public void broadcastsRecordAndRemoveCameras() {
        manager.init(Cameras.context(), cameras);
        manager.registerReceiver();
        UsbDevice camera = Cameras.plug(0x1910, 9, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        // A repeated attach broadcast for the same camera must not report it again.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, Cameras.plug(0x1234, 10, true));
        assertEquals(1, cameras.attached.size());
        assertEquals("1", cameras.attached.get(0).getTag());
        assertSame(cameras.attached.get(0), attached(9));

        manager.requestDevicePermission(attached(9));
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        // Index 1, because init found no camera and reported a null detach first.
        assertSame(cameras.attached.get(0), cameras.detached.get(1));
        // Detaching drops the granted state back to ATTACHED and removes the entry from the cache.
        assertEquals(DeviceState.ATTACHED, cameras.attached.get(0).getState());
        assertTrue(Cache.getInstance().getAttachedMap().isEmpty());

        manager.unregisterReceiver();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertEquals(1, cameras.attached.size());
    }

    private static void broadcast(String action, UsbDevice device) {
        Cameras.context().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the receiver now, so the next assertion sees its effect.
        Cameras.idleMainLooper(0);
    }

    @Test
    public void permissionHeldIsGrantedAtOnce() {
        Cameras.plug(0x2009, 2, true);
        manager.init(Cameras.context(), cameras);
        manager.requestDevicePermission(cameras.attached.get(0));
        // Permission is already held, so the grant is reported during the request itself, with no
        // looper work.
        assertEquals(cameras.attached, cameras.granted);
        assertEquals(DeviceState.GRANTED, cameras.granted.get(0).getState());
    }

    @Test
    public void permissionIsPolledUntilGranted() {
        UsbDevice camera = Cameras.plug(0x1900, 2, false);
        manager.init(Cameras.context(), cameras);
        DtUsbDevice device = cameras.attached.get(0);
        manager.requestDevicePermission(device);
        // A second request while one is pending must not lead to a second grant report.
        manager.requestDevicePermission(device);
        assertEquals(DeviceState.ON_REQUESTING, device.getState());
        Cameras.idleMainLooper(1000);
        // Before permission is given, a second of polling reports nothing.
        assertTrue(cameras.granted.isEmpty());

        Cameras.usbManager().grantPermission(camera);
        Cameras.idleMainLooper(1000);
        assertEquals(Arrays.asList(device), cameras.granted);
        assertEquals(DeviceState.GRANTED, device.getState());
    }

    @Test
    public void denialOrDetachEndsTheRequest() {
        UsbDevice denied = Cameras.plug(0x1900, 2, false);
        UsbDevice unplugged = Cameras.plug(0x2009, 3, false);
        manager.init(Cameras.context(), cameras);
        manager.registerReceiver();
        DtUsbDevice waiting = attached(2);
        manager.requestDevicePermission(waiting);
        manager.requestDevicePermission(attached(3));
        // A denial arrives as a permission broadcast with EXTRA_PERMISSION_GRANTED set to false.
        Cameras.context().sendBroadcast(new Intent("com.android.usb.USB_PERMISSION_IR")
                .putExtra(UsbManager.EXTRA_DEVICE, denied).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Unplugging the other camera must end its pending request as well.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, unplugged);
        assertEquals(Arrays.asList(waiting), cameras.denied);
        assertEquals(DeviceState.ATTACHED, waiting.getState());
        Cameras.idleMainLooper(1000);

        Cameras.usbManager().grantPermission(denied);
        Cameras.usbManager().grantPermission(unplugged);
        // Five seconds of polling after both grants must report nothing, so both requests have
        // really ended.
        Cameras.idleMainLooper(5000);
        assertTrue(cameras.granted.isEmpty());
    }

    @Test
    public void matchDeviceKeepsItsRules() {
        Cameras.plug(0x1900, 10, false);
        Cameras.plug(0x1900, 11, false);
        Cameras.plug(0x1900, 13, false);
        Cameras.plug(0x1900, 14, false);
        Cameras.plug(0x1910, 12, false);
        // Same product and port name as 10 but on bus 2, so it must never match.
        Cameras.plug(0x1900, 2, 15, false);
        Cameras.plug(0x2009, 16, false);
        manager.init(Cameras.context(), cameras);
        for (int devNum : new int[]{10, 11, 12, 13, 15, 16}) {
            // Every camera except 14 shares port 1-1.
            attached(devNum).setDevPort("1-1");
        }
        attached(14).setDevPort("1-2");

        List<DtUsbDevice> matched = Utility.matchDevice(attached(10));
        // Matches 10 itself and the same-product cameras on its bus and port, with 11 first; 12
        // differs in product, 14 in port and 15 in bus.
        assertSame(attached(11), matched.get(0));
        assertEquals(new HashSet<>(Arrays.asList(attached(10), attached(11), attached(13))), new HashSet<>(matched));

        // An opened camera is no longer offered.
        attached(11).setState(DeviceState.OPENED);
        assertEquals(new HashSet<>(Arrays.asList(attached(10), attached(13))),
                new HashSet<>(Utility.matchDevice(attached(10))));

        // With no port on the device the port is not compared, so 14 on port 1-2 matches, while 11
        // (opened) and 15 (other bus) stay out.
        attached(10).setDevPort(null);
        assertEquals(new HashSet<>(Arrays.asList(attached(10), attached(13), attached(14))),
                new HashSet<>(Utility.matchDevice(attached(10))));
        // 16, the only camera of its product, matches only itself.
        assertEquals(Arrays.asList(attached(16)), Utility.matchDevice(attached(16)));
    }

    @Test
    public void releasedOrDefaultFrameIsInvalidAndHidesItsData() {
        Frame frame = new Frame(StreamType.IR);
        frame.mRawData = new byte[]{1};
        assertEquals(FrameType.IR_FRAME, frame.getFrameType());
        assertArrayEquals(new byte[]{1}, frame.getRawData());
        frame.release();
        assertFalse(frame.isValid());
        assertNull(frame.getRawData());
        assertFalse(new Frame().isValid());
    }
}
