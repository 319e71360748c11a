/*
 * Tests a palm device through the Cameras helpers under Robolectric, covering capture, picture
 * saving, local feature extraction and comparison, and a palm server client. Each test opens a
 * device by product id and, where needed, passes the licence check before driving it. Capture
 * output arrives asynchronously through a Recorder callback, so tests poll with Cameras.await and
 * pause briefly to show that nothing arrives after a stop. In these tests the 0x1900 device yields
 * IR-only frames and the 0x2009 device RGB-only frames.
 */
package com.api.stream.veinshine;

import static com.api.stream.bean.ImageInstance.ImageFormat.IMG_1C8BIT;
import static com.api.stream.bean.ImageInstance.ImageFormat.IMG_3C8BIT;
import static org.junit.Assert.*;

import com.api.stream.Cameras;
import com.api.stream.ICapturePalmCallback;
import com.api.stream.bean.CaptureFrame;
import com.api.stream.bean.ClientPalmOutput;
import com.api.stream.bean.CompareOutput;
import com.api.stream.bean.ExtraFrameInfo;
import com.api.stream.bean.ExtractOutput;
import com.api.stream.bean.ImageInstance;
import com.api.stream.bean.PalmRegisterOutput;
import com.api.stream.enumclass.EnumRecognitionType;
import com.api.stream.enumclass.Hint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PalmTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards, so the saved-picture count
     * starts from an empty folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records every frame and hint the device delivers, while the test thread sizes and reads the
     * lists as they grow.
     */
    static class Recorder implements ICapturePalmCallback {
        /**
         * Copy-on-write lists let the test iterate or size them while callbacks append, without
         * ConcurrentModificationException.
         */
        final List<CaptureFrame> frames = new CopyOnWriteArrayList<>();
        final List<Hint> hints = new CopyOnWriteArrayList<>();

        public void onCaptureFrame(CaptureFrame frame) {
            frames.add(frame);
        }

        public void onCapturePalmHint(Hint hint) {
            hints.add(hint);
        }
    }

    /**
     * Opens the device and marks it licensed, which capture, thresholds and saving need before
     * they return 0.
     */
    private static DeviceImplVeinshine behindLicenceCheck(int productId) throws Exception {
        DeviceImplVeinshine device = Cameras.open(productId, 3);
        Cameras.passLicenceCheckForTest(device);
        return device;
    }

    @Test
    public void captureBringsFramesUntilStopped() throws Exception {
        DeviceImplVeinshine device = behindLicenceCheck(0x1900);
        Recorder recorder = new Recorder();
        // A timeout of 0 keeps capture running until stopPalmCapture, unlike the 200 ms run below
        // that ends with TIMEOUT.
        assertEquals(0, device.capturePalm(recorder, 0));
        // Waiting for two frames shows a continuous stream rather than a single delivery.
        Cameras.await(() -> recorder.frames.size() >= 2);
        assertEquals(0, device.stopPalmCapture());
        int frames = recorder.frames.size();
        // An unchanged count after a 200 ms pause shows delivery has stopped, and INITIALIZING is
        // the only hint of the whole run.
        Thread.sleep(200);
        assertEquals(frames, recorder.frames.size());
        assertEquals(List.of(Hint.INITIALIZING), recorder.hints);

        CaptureFrame frame = recorder.frames.get(0);
        // IR frames carry one byte per pixel, while RGB frames are three times longer, as the
        // timeout test checks.
        assertEquals(Cameras.WIDTH * Cameras.HEIGHT, frame.irData.length);
        assertEquals(Cameras.HEIGHT, frame.irRows);
        assertNull(frame.rgbData);
        assertTrue(frame.palmRectW > 0 && frame.palmCenterRectW > 0 && frame.score > 0);
    }

    @Test
    public void eachDeviceKeepsItsOwnCapture() throws Exception {
        DeviceImplVeinshine ir = behindLicenceCheck(0x1900);
        DeviceImplVeinshine rgb = Cameras.open(0x2009, 5);
        Cameras.passLicenceCheckForTest(rgb);
        Recorder irFrames = new Recorder();
        Recorder rgbFrames = new Recorder();
        // Both devices capture at once, and stopping the RGB one must not stop the IR one, which
        // still has to deliver two further frames.
        assertEquals(0, ir.capturePalm(irFrames, 0));
        assertEquals(0, rgb.capturePalm(rgbFrames, 0));
        Cameras.await(() -> rgbFrames.frames.size() >= 2);
        assertEquals(0, rgb.stopPalmCapture());
        int frames = irFrames.frames.size();
        Cameras.await(() -> irFrames.frames.size() >= frames + 2);
        assertEquals(0, ir.stopPalmCapture());
        // Neither recorder ever receives the other device's kind of data.
        assertTrue(irFrames.frames.stream().allMatch(frame -> frame.rgbData == null));
        assertTrue(rgbFrames.frames.stream().allMatch(frame -> frame.irData == null));
    }

    @Test
    public void captureTimesOutAndOnceBringsOneFrame() throws Exception {
        DeviceImplVeinshine device = behindLicenceCheck(0x2009);
        Recorder recorder = new Recorder();
        // With a 200 ms timeout the capture ends by itself and signals Hint.TIMEOUT, so the test
        // awaits that hint instead of stopping.
        assertEquals(0, device.capturePalm(recorder, 200));
        Cameras.await(() -> recorder.hints.contains(Hint.TIMEOUT));
        assertEquals(Cameras.WIDTH * Cameras.HEIGHT * 3, recorder.frames.get(0).rgbData.length);

        Recorder once = new Recorder();
        // capturePalmOnce delivers exactly one frame, and the count still being 1 after a 200 ms
        // pause confirms it.
        assertEquals(0, device.capturePalmOnce(once, 0));
        Cameras.await(() -> once.frames.size() == 1);
        Thread.sleep(200);
        assertEquals(1, once.frames.size());

        // The hint codes of the first 26 hints equal their ordinals, and later hints take the
        // listed codes in order, so ordinal 27 sends 0x8000. The array covers only ordinals 26 to
        // 28.
        for (Hint hint : Hint.values()) {
            int ordinal = hint.ordinal();
            device.onCapturePalmHintCallback(ordinal < 26 ? ordinal : new int[]{0x4000, 0x8000, 0x8888}[ordinal - 26]);
            assertEquals(hint, once.hints.get(once.hints.size() - 1));
        }
        // A code the device does not know falls back to NO_PALM_DETECTED.
        device.onCapturePalmHintCallback(999);
        assertEquals(Hint.NO_PALM_DETECTED, once.hints.get(once.hints.size() - 1));
    }

    @Test
    public void thresholdsOfEachType() throws Exception {
        DeviceImplVeinshine device = Cameras.open(0x1900, 3);
        // Before the licence check, the threshold call returns the same 270369 code that
        // startSavePicture returns, here as a float. After the check, the IR and RGB thresholds
        // are distinct values between 0 and 1.
        assertEquals(270369.0f, device.getRecognitionThreshold(EnumRecognitionType.IR), 0);
        Cameras.passLicenceCheckForTest(device);
        float ir = device.getRecognitionThreshold(EnumRecognitionType.IR);
        float rgb = device.getRecognitionThreshold(EnumRecognitionType.RGB);
        assertTrue(ir > 0 && ir < 1 && rgb > 0 && rgb < 1 && ir != rgb);
    }

    @Test
    public void savesAtMostMaxNumPictures() throws Exception {
        DeviceImplVeinshine device = Cameras.open(0x1900, 3);
        File dir = folder.newFolder();
        assertEquals(270369, device.startSavePicture(dir.getPath(), 3));
        Cameras.passLicenceCheckForTest(device);
        // Once licensed, the device rejects a directory that does not exist and accepts an
        // existing one.
        assertNotEquals(0, device.startSavePicture(new File(dir, "missing").getPath(), 3));
        assertEquals(0, device.startSavePicture(dir.getPath(), 3));
        Recorder recorder = new Recorder();
        device.capturePalm(recorder, 0);
        // At least five frames pass a limit of 3, yet exactly three files must exist.
        Cameras.await(() -> recorder.frames.size() >= 5);
        device.stopPalmCapture();
        assertEquals(3, dir.list().length);
        assertEquals(0, device.stopSavePicture());
    }

    @Test
    public void localFeaturesComparePalms() {
        DeviceImplVeinshine device = Cameras.open(0x1900, 3);
        // Extraction, comparison and registration run here without any licence check. The first
        // argument is a 3-channel image and the second a 1-channel image of the same palm index.
        ExtractOutput first = device.extractPalmFeaturesFromImg(Cameras.image(0, IMG_3C8BIT), Cameras.image(0, IMG_1C8BIT));
        ExtractOutput again = device.extractPalmFeaturesFromImg(Cameras.image(0, IMG_3C8BIT), Cameras.image(0, IMG_1C8BIT));
        ExtractOutput other = device.extractPalmFeaturesFromImg(Cameras.image(1, IMG_3C8BIT), Cameras.image(1, IMG_1C8BIT));
        assertEquals(0, first.result);
        // Features taken twice from palm 0 must outscore palm 0 against palm 1 on both scores.
        CompareOutput same = device.compareFeatureScore(first.irFeature, first.rgbFeature, again.irFeature, again.rgbFeature);
        CompareOutput different = device.compareFeatureScore(first.irFeature, first.rgbFeature, other.irFeature, other.rgbFeature);
        assertTrue(same.irScore > different.irScore && same.rgbScore > different.rgbScore);

        PalmRegisterOutput registered = device.registerPalm(Cameras.image(0, IMG_3C8BIT), Cameras.image(0, IMG_1C8BIT), new ExtraFrameInfo());
        assertEquals(0, registered.result);
        // Registration yields the same RGB feature that extraction gives for identical images,
        // plus a palm rectangle.
        assertArrayEquals(first.rgbFeature, registered.rgbFeature);
        assertTrue(registered.palmRectW > 0 && registered.palmRectX > 0);

        // A 1-channel image in the first slot gives result 3. A 10-byte buffer, far shorter than
        // WIDTH * HEIGHT, is rejected even when the first image is null.
        assertEquals(3, device.registerPalm(Cameras.image(0, IMG_1C8BIT), Cameras.image(0, IMG_1C8BIT), null).result);
        ImageInstance tooShort = new ImageInstance(Cameras.WIDTH, Cameras.HEIGHT, new byte[10], IMG_1C8BIT);
        assertNotEquals(0, device.extractPalmFeaturesFromImg(null, tooShort).result);
    }

    @Test
    public void palmServerFindsRegisteredPalms() {
        DeviceImplVeinshine device = Cameras.open(0x1900, 3);
        // The server address comes from the palm.server system property, falling back to a local
        // default, and a reachable server is needed.
        String server = System.getProperty("palm.server", "localhost:9000");
        // Client creation fails with an empty second argument and succeeds with a non-empty one.
        assertFalse(device.createPalmClient(server, "", "secret", "key", null));
        assertTrue(device.createPalmClient(server, "app", "secret", "key", null));
        ImageInstance[][] palms = new ImageInstance[3][];
        ExtractOutput[] features = new ExtractOutput[3];
        for (int i = 0; i < 3; i++) {
            palms[i] = new ImageInstance[]{Cameras.image(i, IMG_3C8BIT), Cameras.image(i, IMG_1C8BIT)};
            features[i] = device.extractPalmFeaturesFromImg(palms[i][0], palms[i][1]);
        }
        // Palms 0 and 1 are registered and must get distinct ids, while palm 2 is never registered
        // and must not be found.
        int first = device.registerToServer(palms[0][0], features[0].irFeature, palms[0][1], features[0].rgbFeature).featureId;
        int second = device.registerToServer(palms[1][0], features[1].irFeature, palms[1][1], features[1].rgbFeature).featureId;
        assertNotEquals(first, second);
        ClientPalmOutput found = device.queryFeatureIdFromServer(palms[0][0], features[0].irFeature, palms[0][1], features[0].rgbFeature);
        assertTrue(found.isOk());
        assertEquals(first, found.featureId);
        assertFalse(device.queryFeatureIdFromServer(palms[2][0], features[2].irFeature, palms[2][1], features[2].rgbFeature).isOk());

        // Deletion succeeds once. After it the palm is no longer found, and deleting the same id
        // again fails.
        assertEquals(0, device.deleteId(first));
        assertFalse(device.queryFeatureIdFromServer(palms[0][0], features[0].irFeature, palms[0][1], features[0].rgbFeature).isOk());
        assertNotEquals(0, device.deleteId(first));
    }

    @Test
    public void rgbCameraSendsOnlyTheRgbPalm() {
        // For the 0x2009 device only the second image and feature matter. Registration succeeds
        // despite a wrong-format first image and a 3-byte feature, and a query with both first
        // arguments null finds the same id.
        DeviceImplVeinshine device = Cameras.open(0x2009, 3);
        assertTrue(device.createPalmClient("localhost:9000", "app", "secret", "key", null));
        ImageInstance rgb = Cameras.image(0, IMG_1C8BIT);
        ExtractOutput features = device.extractPalmFeaturesFromImg(null, rgb);
        ImageInstance wrongFormat = Cameras.image(0, IMG_1C8BIT);
        ClientPalmOutput registered = device.registerToServer(wrongFormat, new byte[3], rgb, features.rgbFeature);
        assertTrue(registered.isOk());
        assertEquals(registered.featureId, device.queryFeatureIdFromServer(null, null, rgb, features.rgbFeature).featureId);
        // A 3-channel image in the second slot returns result code 3.
        assertEquals(3, device.registerToServer(null, null, Cameras.image(0, IMG_3C8BIT), features.rgbFeature).resultCode);
    }
}
