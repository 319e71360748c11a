/*
 * Exercises DeviceImplVeinshine on cameras granted or opened through Cameras. It covers which
 * calls refuse before open or before the stream starts, device info and readings, setting limits,
 * the licence check, heartbeats, firmware upgrades and the leak report. The tests pin exact
 * integer result codes, so changing a code breaks them. The heartbeat and upgrade tests wait with
 * Cameras.await, because their listeners are called from other threads.
 */
package com.api.stream.veinshine;

import static org.junit.Assert.*;

import com.api.stream.Cache;
import com.api.stream.Cameras;
import com.api.stream.INativeUpdateEventListener;
import com.api.stream.INativeUpdateProgressListener;
import com.api.stream.IUpgradeListener;
import com.api.stream.Utility;
import com.api.stream.bean.CameraTemperature;
import com.api.stream.bean.DeviceInfo;
import com.api.stream.bean.HeartbeatParam;
import com.api.stream.bean.ImageInstance;
import com.api.stream.manager.DeviceState;
import com.api.stream.manager.DtUsbDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void callsWaitForOpenAndCaptureForTheStream() throws Exception {
        DeviceImplVeinshine device = Cameras.granted(0x1900, 3);
        // Before open, queries give null or empty results and commands return 135180, the same
        // code startStream gives without an open.
        assertNull(device.getDeviceInfo());
        assertEquals(135180, device.setLedMode(1));
        assertEquals("", device.getCameraModel());
        assertEquals(135180, device.enableDimPalm("code"));
        ImageInstance rgb = Cameras.image(0, ImageInstance.ImageFormat.IMG_1C8BIT);
        assertEquals(135180, device.registerToServer(null, null, rgb, new byte[64]).resultCode);
        assertEquals(135180, device.queryFeatureIdFromServer(null, null, rgb, new byte[64]).resultCode);

        assertEquals(0, device.open(Cameras.WIDTH, Cameras.HEIGHT));
        assertEquals(DeviceState.OPENED, Cache.getInstance().getAttachedMap().get(3).getState());
        // Sets the flag directly, because enableDimPalm refuses every code in these tests.
        Cameras.passLicenceCheckForTest(device);
        // With the check passed but the stream not started, capture returns 270371.
        assertEquals(270371, device.capturePalm(new PalmTest.Recorder(), 0));
        device.startStream();
        device.stopStream();
        // After the stream is started and stopped again, single capture gives the same code.
        assertEquals(270371, device.capturePalmOnce(new PalmTest.Recorder(), 0));
    }

    @Test
    public void deviceInfoAndReadings() {
        DeviceInfo info = Cameras.open(0x1910, 6).getDeviceInfo();
        assertEquals("Veinshine", info.device_name);
        assertEquals("SN001006", info.serial_num);
        assertEquals(0x1910, info.pid);
        assertEquals(0x2bdf, info.vid);
        assertFalse(info.firmware_version.isEmpty());

        DeviceImplVeinshine rgbCamera = Cameras.open(0x2009, 7);
        assertEquals("HPV3", rgbCamera.getDeviceInfo().device_name);
        assertFalse(rgbCamera.getCameraModel().isEmpty());
        CameraTemperature temperature = new CameraTemperature();
        assertEquals(0, rgbCamera.getCameraTemperature(temperature));
        // The temperatures are filled into the passed object, and both must be positive.
        assertTrue(temperature.temperatureMainBoard > 0 && temperature.temperatureCpu > 0);
    }

    @Test
    public void settingsRefuseNegativeValues() {
        DeviceImplVeinshine device = Cameras.open(0x1900, 3);
        assertEquals(0, device.setPsensorDistanceThreshold(30, 5));
        assertEquals(0, device.setLedMode(2));
        assertNotEquals(0, device.setPsensorDistanceThreshold(-1, 5));
        assertNotEquals(0, device.setLedMode(-1));
    }

    @Test
    public void licenceIsKeptAndTheLicenceCheckRefuses() {
        DeviceImplVeinshine device = Cameras.open(0x1900, 3);
        // A non-ASCII character checks that the licence text is stored and read back without loss.
        assertEquals(0, device.writeLicense("licence-\u00e9"));
        assertEquals("licence-\u00e9", device.readLicense());
        assertNotEquals(0, device.enableDimPalm("any code"));
        // Without passLicenceCheckForTest, the refused check makes capture return 270369.
        assertEquals(270369, device.capturePalm(new PalmTest.Recorder(), 0));
        assertEquals("", device.getAlgorithmVersion());
        assertEquals("", device.getLicenseFromServer());
    }

    @Test
    public void heartbeatEveryPeriodUntilStopped() throws Exception {
        DeviceImplVeinshine device = Cameras.open(0x1900, 3);
        List<Boolean> beats = new CopyOnWriteArrayList<>();
        assertNotEquals(0, device.startHeartbeat(new HeartbeatParam(0), beats::add));
        long start = System.currentTimeMillis();
        assertEquals(0, device.startHeartbeat(new HeartbeatParam(50), beats::add));
        Cameras.await(() -> beats.size() >= 3);
        // Three beats taking at least 150 ms shows that each beat waits a full 50 ms period.
        assertTrue(System.currentTimeMillis() - start >= 150);
        assertEquals(0, device.stopHeartbeat());
        int count = beats.size();
        // Waiting 200 ms, four periods, with no new beat shows the heartbeat has really stopped.
        Thread.sleep(200);
        assertEquals(count, beats.size());
        assertFalse(beats.contains(false));
    }

    @Test
    public void upgradeReportsProgressThenSuccess() throws Exception {
        DeviceImplVeinshine device = Cameras.open(0x1900, 3);
        // The base name of this file is expected later as the firmware version.
        File firmware = folder.newFile("fw_2.0.1.bin");
        Files.write(firmware.toPath(), new byte[1000]);
        // A second camera, at devnum 4, so that two upgrades can run at the same time.
        DtUsbDevice usb = Cameras.grant(0x1910, 4);
        // A second camera whose native upgrade reports its event before it returns.
        DeviceImplVeinshine other = new DeviceImplVeinshine(usb, null, usb.getProductType()) {
            @Override
            protected int doUpgrade(String path, INativeUpdateProgressListener progress,
                                    INativeUpdateEventListener event) {
                // doUpgrade returns only after the event has reached the listener; if the event
                // never comes, it blocks and the test's wait times out.
                CountDownLatch reported = new CountDownLatch(1);
                int result = super.doUpgrade(path, progress, code -> {
                    event.onUpdateEvent(code);
                    reported.countDown();
                });
                try {
                    reported.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return result;
            }
        };
        assertEquals(0, other.open(Cameras.WIDTH, Cameras.HEIGHT));
        Upgrade upgrade = new Upgrade();
        Upgrade otherUpgrade = new Upgrade();
        assertEquals(0, device.upgrade(firmware.getPath(), upgrade));
        // A second upgrade on the same device while the first runs returns 139524, while the other
        // device may upgrade at the same time.
        assertEquals(139524, device.upgrade(firmware.getPath(), new Upgrade()));
        assertEquals(0, other.upgrade(firmware.getPath(), otherUpgrade));
        Cameras.await(() -> upgrade.events.contains("success") && otherUpgrade.events.contains("success"));
        assertEquals("start", upgrade.events.get(0));
        // Progress ends at 100 just before the success event, which comes last.
        assertEquals("progress 100", upgrade.events.get(upgrade.events.size() - 2));
        assertTrue(upgrade.events.size() > 4);
        // The version now comes from the firmware file name without .bin.
        assertEquals("fw_2.0.1", device.getDeviceInfo().firmware_version);

        Upgrade missing = new Upgrade();
        device.upgrade(new File(folder.getRoot(), "none.bin").getPath(), missing);
        Cameras.await(() -> !missing.events.isEmpty());
        // A missing file fails before any start event.
        assertTrue(missing.events.get(0).startsWith("fail"));
        Upgrade empty = new Upgrade();
        device.upgrade(folder.newFile("empty.bin").getPath(), empty);
        Cameras.await(() -> empty.events.size() == 2);
        // An empty file is started and then fails, so it gives exactly a start and a fail.
        assertTrue(empty.events.get(1).startsWith("fail"));
    }

    /**
     * Records each callback as a string in call order, in a thread-safe list because
     * FirmwareUpdate calls it from its own thread.
     */
    static class Upgrade implements IUpgradeListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onUpgradeStart() {
            events.add("start");
        }

        public void onUpgradeProgress(int progress) {
            events.add("progress " + progress);
        }

        public void onUpgradeSuccess() {
            events.add("success");
        }

        public void onUpgradeFail(String message) {
            events.add("fail " + message);
        }

        public void onUpgradeTimeout() {
            events.add("timeout");
        }
    }

    @Test
    public void leakReportCountsWhatIsHeld() throws Exception {
        Cameras.open(0x1900, 3);
        File report = folder.newFile("leaks.txt");
        Utility.startMonitoringAllThreads();
        // The report holds lines of the form name: value, which count reads back.
        Utility.writeLeaksToFile(report.getPath());
        String before = new String(Files.readAllBytes(report.toPath()));
        // Keeping one buffer of 10 bytes must raise kept buffers by 1 and kept bytes by 10.
        Utility.saveData(new byte[10]);
        Utility.writeLeaksToFile(report.getPath());
        String after = new String(Files.readAllBytes(report.toPath()));
        assertTrue(after.contains("monitoring: on"));
        assertFalse(after.contains("open devices: 0"));
        assertEquals(count(before, "kept buffers") + 1, count(after, "kept buffers"));
        assertEquals(count(before, "kept bytes") + 10, count(after, "kept bytes"));
    }

    private static long count(String report, String name) {
        // Takes the text after the first occurrence of the name and colon, up to the newline; for
        // kept bytes: 40 that gives 40, and a missing name throws ArrayIndexOutOfBoundsException.
        return Long.parseLong(report.split(name + ": ")[1].split("\n")[0]);
    }
}
