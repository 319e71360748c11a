/*
 * Wraps a native palm-capture driver for one USB device that pairs an IR and an RGB camera,
 * turning each public call into a native call on the handle and index kept by the base class.
 * Nearly every method first returns a fixed code, an empty string or false when the handle is 0,
 * and palm features also need a prior successful enableDimPalm and, for capture, a started stream.
 * Native code reports back through callback methods that forward firmware progress and events,
 * heartbeats, frames and palm hints to the listeners stored here. Client methods check image
 * formats before passing frames and features to native registration, lookup and deletion on a
 * server.
 */
package com.api.stream.veinshine;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.api.stream.BaseDeviceImpl;
import com.api.stream.ICapturePalmCallback;
import com.api.stream.IHeartbeatListener;
import com.api.stream.INativeUpdateEventListener;
import com.api.stream.INativeUpdateProgressListener;
import com.api.stream.IUpgradeListener;
import com.api.stream.bean.CameraTemperature;
import com.api.stream.bean.CaptureFrame;
import com.api.stream.bean.ClientPalmOutput;
import com.api.stream.bean.CompareOutput;
import com.api.stream.bean.DeviceInfo;
import com.api.stream.bean.ExtraFrameInfo;
import com.api.stream.bean.ExtractOutput;
import com.api.stream.bean.HeartbeatParam;
import com.api.stream.bean.ImageInstance;
import com.api.stream.bean.PalmRegisterOutput;
import com.api.stream.enumclass.EnumRecognitionType;
import com.api.stream.enumclass.Hint;
import com.api.stream.manager.DtUsbDevice;
import com.api.stream.manager.LogManager;
import com.api.stream.manager.UsbMapTable;

import java.nio.charset.StandardCharsets;

/**
 * Veinshine usb device.
 */
public class DeviceImplVeinshine extends BaseDeviceImpl implements IVeinshine {
    private static final String TAG = "DeviceImplVeinshine";

    /**
     * Hands both USB devices and the product type to the base class, which keeps the handle and
     * index that every native call below uses.
     */
    public DeviceImplVeinshine(DtUsbDevice usbDeviceIr, DtUsbDevice usbDeviceRgb, UsbMapTable.ProductType productType) {
        super(usbDeviceIr, usbDeviceRgb, productType);
    }

    public native int nativeCreateIr(String irPath, String rgbPath, int width, int height, int format,
                                     int sizeMode, int rotation, String checkFilePath,
                                     String filename, BaseDeviceImpl baseDevice,int fontFormat,
                                     int faceDistance);


    /**
     * Get device info
     * @return DeviceInfo
     */
    protected native DeviceInfo nativeGetDeviceDescription(long handle,int index);


    /**
     * Set Psensor distance threshold.
     * 設置紅外測距閾值，類似設置距離多近提示。
     * @param distanceThreshold the distance threshold
     * @param hysteresis the hysteresis
     * @return int
     */
    protected native int nativeSetPsensorDistanceThreshold(long handle,int index,int distanceThreshold, int hysteresis);

    /**
     * Set led mode.
     *
     * @param ledLightMode the LED light mode
     * @return int
     */
    protected native int nativeSetLedMode(long handle,int index, int ledLightMode);

    /**
     * Each device keeps its own capture callback, so frames and hints reach only the callback of
     * the device that captured them, and a stop clears only that device's callback.
     */
    private ICapturePalmCallback mICapturePalmCallback;

    /**
     * Returns null when no native handle exists; otherwise asks native code for the description
     * and fills in a fallback name when it comes back empty.
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        if (mDeviceHandle == 0){
            return null;
        }
        DeviceInfo deviceInfo = nativeGetDeviceDescription(mDeviceHandle,mDeviceIndex);
        // The fallback name is chosen by matching mDeviceType against codes from
        // UsbMapTable.DeviceType; a type matching none of them keeps its empty name.
        if(TextUtils.isEmpty(deviceInfo.getDevice_name())){
            if(mDeviceType == UsbMapTable.DeviceType.kHpV1.code){
                deviceInfo.setDevice_name("HPV1");
            } else if(mDeviceType == UsbMapTable.DeviceType.kHpV2.code){
                deviceInfo.setDevice_name("HPV2");
            } else if(mDeviceType == UsbMapTable.DeviceType.kHpV3.code){
                deviceInfo.setDevice_name("HPV3");
            } else if(mDeviceType == UsbMapTable.DeviceType.kVeinshine01.code
                    || mDeviceType == UsbMapTable.DeviceType.kVeinshine02.code
                    || mDeviceType == UsbMapTable.DeviceType.kVeinshine01_vs.code){
                deviceInfo.setDevice_name("Veinshine");
            }
        }
        return deviceInfo;
    }

    /**
     * Returns 135180 without touching native code when the handle is 0, the same code the other
     * int methods here return in that case.
     */
    @Override
    public int setPsensorDistanceThreshold(int distanceThreshold, int hysteresis) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        return nativeSetPsensorDistanceThreshold(mDeviceHandle, mDeviceIndex,distanceThreshold,hysteresis);
    }

    @Override
    public int setLedMode(int ledLightMode) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        return nativeSetLedMode(mDeviceHandle, mDeviceIndex, ledLightMode);
    }


    /**
     * Each native method below takes the base handle and index to pick the device, except
     * nativeCompareFeatureScore, which takes only feature arrays.
     */
    private native int nativeUpgrade(long handle,int index, String firmwarePath);

    private native int nativeStartHeartbeat(long handle,int index, HeartbeatParam heartbeatParam);

    private native int nativeStopHeartbeat(long handle,int index);

    private native String nativeGetCameraModel(long handle,int index);

    private native int nativeGetCameraTemperature(long handle,int index,CameraTemperature cameraTemperature);

    private native int nativeWriteLicense(long handle,int index,byte[] license);

    private native String nativeReadLicense(long handle,int index);

    private native int nativeEnableDimPalm(long handle,int index,String algVeriCode);

    private native String nativeGetAlgorithmVersion(long handle,int index);

    private native int nativeCapturePalmOnce(long handle,int index,int timeout);

    private native int nativeCapturePalm(long handle,int index,int timeout);

    private native int nativeStopPalmCapture(long handle,int index);

    private native float nativeGetRecognitionThreshold(long handle,int index,int item);

    private native int nativeStartSavePicture(long handle,int index, String path, int type);

    private native int nativeStopSavePicture(long handle,int index);


    private native PalmRegisterOutput nativeRegisterPalm(long handle,int index,ImageInstance irImage,ImageInstance rgbImage, ExtraFrameInfo extradata);

    private native ExtractOutput nativeExtractPalmFeaturesFromImg(long handle,int index,ImageInstance irImage,ImageInstance rgbImage);

    public native CompareOutput nativeCompareFeatureScore(byte[] irFeature1,byte[] rgbFeature1,byte[] irFeature2,byte[] rgbFeature2);

    //For client
    private native boolean nativeCreatePalmClient(long handle,int index,String addr, String userName, String password, String deviceId,String outputPath);

    private native ClientPalmOutput nativeRegisterToServer(long handle,int index,ImageInstance irImage,byte[] irFeature,ImageInstance rgbImage,byte[] rgbFeature);

    private native int nativeDeleteId(long handle,int index,int id);

    private native ClientPalmOutput nativeQueryFeatureIdFromServer(long handle,int index,ImageInstance irImage,byte[] irFeature,ImageInstance rgbImage,byte[] rgbFeature);

    private native String nativeGetLicenseFromServer(long handle,int index);

    /**
     * Builds the upgrade helper on first use and reuses it, passing this device so the helper can
     * drive the native upgrade; the return value is whatever startFwUpgradeAsync reports.
     */
    @Override
    public int upgrade(@NonNull String firmwarePath, @NonNull IUpgradeListener listener) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        if(mFirmwareUpdate == null){
            mFirmwareUpdate = new FirmwareUpdate();
        }
        return mFirmwareUpdate.startFwUpgradeAsync(this,firmwarePath,listener);
    }

    /**
     * The listeners are stored before nativeUpgrade runs, so progress and event callbacks that
     * native code raises during the upgrade reach them through onUpdateProgress and onUpdateEvent.
     */
    protected int doUpgrade(String firmwarePath, INativeUpdateProgressListener progressListener,INativeUpdateEventListener eventListener){
        mNativeUpdateProgressListener = progressListener;
        mNativeUpdateEventListener = eventListener;
        return nativeUpgrade(mDeviceHandle,mDeviceIndex,firmwarePath);
    }

    /**
     * Callback from the native method, update the upgrade progress.
     *
     * @param progress the progress
     */
    private void onUpdateProgress(int progress) {
        // With no listener stored, the progress value is dropped without a log entry, unlike the
        // heartbeat and capture callbacks.
        if (mNativeUpdateProgressListener != null) {
            mNativeUpdateProgressListener.onUpdateProgress(progress);
        }
    }

    /**
     * Callback from the native method, update the upgrade event.
     *
     * @param eventCode the event code
     */
    private void onUpdateEvent(int eventCode) {
        if (mNativeUpdateEventListener != null) {
            mNativeUpdateEventListener.onUpdateEvent(eventCode);
        }
    }

    /**
     * Stores the listener before starting the native heartbeat, so the first onHeartbeatCallback
     * already finds it; a second call replaces the earlier listener.
     */
    @Override
    public int startHeartbeat(@NonNull HeartbeatParam heartbeatParam, @NonNull IHeartbeatListener listener) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        mIHeartbeatListener = listener;
        return nativeStartHeartbeat(mDeviceHandle,mDeviceIndex,heartbeatParam);
    }

    /**
     * Native code reports each heartbeat result here; once stopHeartbeat has cleared the listener,
     * later results are only logged as errors.
     */
    protected void onHeartbeatCallback(boolean alive) {
        if (mIHeartbeatListener != null) {
            mIHeartbeatListener.onHeartbeatResult(alive);
        } else {
            LogManager.e(TAG, "onHeartbeatCallback mIHeartbeatListener == null");
        }
    }

    @Override
    public int stopHeartbeat() {
        if (mDeviceHandle == 0){
            return 135180;
        }
        // The listener is cleared only after the native stop returns, so a result delivered while
        // stopping still reaches it, and it is cleared even when the stop fails.
        int ret = nativeStopHeartbeat(mDeviceHandle,mDeviceIndex);
        mIHeartbeatListener = null;
        return ret;
    }

    @Override
    public String getCameraModel() {
        if (mDeviceHandle == 0){
            return "";
        }
        return nativeGetCameraModel(mDeviceHandle,mDeviceIndex);
    }

    @Override
    public int getCameraTemperature(@NonNull CameraTemperature cameraTemperatureParam) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        return nativeGetCameraTemperature(mDeviceHandle,mDeviceIndex,cameraTemperatureParam);
    }

    @Override
    public int writeLicense(String license) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        // ISO_8859_1 maps each char to one byte, so a 10-char license becomes 10 bytes; a char
        // above 0xFF becomes the replacement byte '?', and a null license throws before the native
        // call.
        return nativeWriteLicense(mDeviceHandle,mDeviceIndex,license.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public String readLicense() {
        if (mDeviceHandle == 0){
            return "";
        }
        return nativeReadLicense(mDeviceHandle,mDeviceIndex);
    }

    /**
     * Gates the palm features: getAlgorithmVersion, both capture calls, stopPalmCapture,
     * getRecognitionThreshold and the picture saving all refuse to run while it is false.
     */
    private boolean enableDimPalm = false;
    @Override
    public int enableDimPalm(String algVeriCode) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        int ret = nativeEnableDimPalm(mDeviceHandle,mDeviceIndex,algVeriCode);
        // Only a native result of 0 sets the flag, and any other result clears it, so a failed
        // second call disables features that an earlier call had enabled.
        if(ret == 0){
            enableDimPalm = true;
        }else{
            enableDimPalm = false;
        }
        if(mDeviceHandle == 0){
            return 135180;
        }
        return ret;
    }

    @Override
    public String getAlgorithmVersion() {
        if (mDeviceHandle == 0){
            return "";
        }
        // Returns an empty string, not a code, when palm features are off, the same as when no
        // handle exists.
        if(!enableDimPalm){
            return "";
        }
        return nativeGetAlgorithmVersion(mDeviceHandle,mDeviceIndex);
    }

    /**
     * Starts continuous native capture after three checks in order: a handle (135180), enabled
     * palm features (270369) and a started stream (270371).
     */
    @Override
    public int capturePalm(@NonNull ICapturePalmCallback callback, int timeout) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        if(!enableDimPalm){
            return 270369;
        }
        // Capture needs the stream to be running, and a null stream object counts as not started.
        if (mStreamImpl == null || !mStreamImpl.hasStartStream()) {
            return 270371;
        }
        LogManager.i(TAG,"capturePalm");
        // The callback is stored before the native call, so frames and hints raised as soon as
        // capture starts are delivered, and it replaces any callback from an earlier capture.
        mICapturePalmCallback = callback;
        int ret = nativeCapturePalm(mDeviceHandle,mDeviceIndex,timeout);
        if(ret == 0){
            LogManager.i(TAG,"capturePalm success");
        } else {
            LogManager.e(TAG,"capturePalm fail ret = " + ret);
        }
        return ret;
    }

    /**
     * Same checks and return codes as capturePalm, but calls the single-shot native capture.
     */
    @Override
    public int capturePalmOnce(@NonNull ICapturePalmCallback callback, int timeout) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        if(!enableDimPalm){
            return 270369;
        }
        if (mStreamImpl == null || !mStreamImpl.hasStartStream()) {
            return 270371;
        }
        LogManager.i(TAG,"capturePalmOnce");
        mICapturePalmCallback = callback;
        int ret = nativeCapturePalmOnce(mDeviceHandle,mDeviceIndex,timeout);
        if(ret == 0){
            LogManager.i(TAG,"capturePalmOnce success");
        } else {
            LogManager.e(TAG,"capturePalmOnce fail ret = " + ret);
        }
        return ret;
    }

    /**
     * Callback from the native method, obtain the currently collected image.
     *
     * @param frame 采集结果
     */
    protected void captureFrameCallback(CaptureFrame frame) {
        // Native code delivers each captured frame here; the frame goes to the callback stored by
        // the last capture call, or is logged and dropped once stopPalmCapture has cleared it.
        LogManager.i(TAG,"captureFrameCallback");
        if (mICapturePalmCallback != null) {
            mICapturePalmCallback.onCaptureFrame(frame);
        } else {
            LogManager.e(TAG,"mICapturePalmCallback is null");
        }
    }

    /**
     * Callback from the native method with a palm capture hint.
     *
     * @param hintValue palm hint
     */
    protected void onCapturePalmHintCallback(int hintValue) {
        // Any code not listed below keeps this default, so an unknown hint reaches the callback as
        // NO_PALM_DETECTED rather than being dropped.
        Hint hint = Hint.NO_PALM_DETECTED;
        // Translates the native hint code into a Hint value; for example code 25 gives
        // PALM_IS_MOVING and code 7 gives IR_OVER_EXPOSE.
        switch (hintValue) {
            case 34952:
                // The initialization is not completed
                hint = Hint.INITIALIZING;
                break;
            case 32768:
                // The timeout.
                hint = Hint.TIMEOUT;
                break;
            case 16384:
                // Manually stop.
                hint = Hint.MANUALSTOP;
                break;
            case 24:
                // Illegal environment.
                hint = Hint.ILLEGAL_ENV;
                break;
            case 25:
                hint = Hint.PALM_IS_MOVING;
                break;
            case 1:
                // 大姿態
                hint = Hint.BIG_POSE;
                break;
            case 7:
                hint = Hint.IR_OVER_EXPOSE;
                break;
            case 6:
                hint = Hint.IR_DARKNESS;
                break;
            case 9:
                hint = Hint.RGB_OVER_EXPOSE;
                break;
            case 8:
                hint = Hint.RGB_DARKNESS;
                break;
            case 11:
                hint = Hint.REGISTER_IR_OVER_EXPOSE;
                break;
            case 10:
                hint = Hint.REGISTER_IR_DARKNESS;
                break;
            case 13:
                hint = Hint.REGISTER_RGB_OVER_EXPOSE;
                break;
            case 12:
                hint = Hint.REGISTER_RGB_DARKNESS;
                break;
            case 22:
                hint = Hint.AE_RGB_OVER_EXPOSE;
                break;
            case 21:
                hint = Hint.AE_RGB_DARKNESS;
                break;
            case 20:
                hint = Hint.AE_IR_OVER_EXPOSE;
                break;
            case 19:
                hint = Hint.AE_IR_DARKNESS;
                break;
            case 2:
                hint = Hint.QUALITY_ERROR;
                break;
            case 3:
                hint = Hint.REGISTER_QUALITY_ERROR;
                break;
            case 4:
                hint = Hint.LIVENESS_ERROR;
                break;
            case 15:
                hint = Hint.RELIABILITY_IR_ERROR;
                break;
            case 16:
                hint = Hint.RELIABILITY_RGB_ERROR;
                break;
            case 17:
                hint = Hint.REGISTER_RELIABILITY_IR_ERROR;
                break;
            case 18:
                hint = Hint.REGISTER_RELIABILITY_RGB_ERROR;
                break;
            case 5:
                hint = Hint.MOUTH_MASK;
                break;
            case 14:
                hint = Hint.LIVENESS_COLOR_GRAY_ERROR;
                break;
            case 23:
                hint = Hint.UNEXPECTED_CENTER_BOX_POS;
                break;
            default:
                break;
        }
        // The hint goes to the same stored callback as frames, so it is lost once stopPalmCapture
        // has run.
        if (mICapturePalmCallback != null) {
            mICapturePalmCallback.onCapturePalmHint(hint);
        } else {
            LogManager.e(TAG,"mICapturePalmCallback is null");
        }
    }

    /**
     * Runs the same three checks as capturePalm, so a stop while the stream is down returns 270371
     * and leaves the stored callback in place.
     */
    @Override
    public int stopPalmCapture() {
        if (mDeviceHandle == 0){
            return 135180;
        }
        if(!enableDimPalm){
            return 270369;
        }
        if (mStreamImpl == null || !mStreamImpl.hasStartStream()) {
            return 270371;
        }
        LogManager.i(TAG,"stopPalmCapture");
        // The callback is cleared before the native stop, so any hint or frame that native code
        // raises while stopping is logged rather than delivered.
        mICapturePalmCallback = null;
        int ret = nativeStopPalmCapture(mDeviceHandle,mDeviceIndex);
        if(ret == 0){
            LogManager.i(TAG,"stopPalmCapture success");
        } else {
            LogManager.e(TAG,"stopPalmCapture fail ret = " + ret);
        }
        return ret;
    }

    /**
     * Returns the error codes as floats (135180.0 or 270369.0), so a caller reads them from the
     * same float that otherwise holds a threshold.
     */
    @Override
    public float getRecognitionThreshold(@NonNull EnumRecognitionType type) {
        if (mDeviceHandle == 0){
            return 135180.0F;
        }
        if(!enableDimPalm){
            return 270369.0F;
        }
        // Native code receives the enum's ordinal, so reordering EnumRecognitionType changes which
        // item is read.
        return nativeGetRecognitionThreshold(mDeviceHandle,mDeviceIndex,type.ordinal());
    }

    /**
     * Needs a handle and enabled palm features; the directory and mode go to native code
     * unchanged.
     */
    @Override
    public int startSavePicture(@NonNull String directory, int mode) {
        if (mDeviceHandle == 0){
           return 135180;
        }
        if(!enableDimPalm){
            return 270369;
        }
        return nativeStartSavePicture(mDeviceHandle,mDeviceIndex,directory, mode);
    }

    /**
     * Uses the same checks and codes as startSavePicture but does not check that saving was
     * started.
     */
    @Override
    public int stopSavePicture() {
        if (mDeviceHandle == 0){
            return 135180;
        }
        if(!enableDimPalm){
            return 270369;
        }
        return nativeStopSavePicture(mDeviceHandle,mDeviceIndex);
    }

    /**
     * Rejects bad input with result 3 before any native call: a null RGB frame, an IR frame
     * present but not IMG_3C8BIT, or an RGB frame not IMG_1C8BIT; a null IR frame is allowed.
     */
    @Override
    public PalmRegisterOutput registerPalm(ImageInstance irFrame,@NonNull ImageInstance rgbFrame, ExtraFrameInfo extraData) {
        PalmRegisterOutput result = new PalmRegisterOutput();
        if (rgbFrame == null) {
            result.result = 3;
            return result;
        }
        if (irFrame != null && irFrame.format != ImageInstance.ImageFormat.IMG_3C8BIT) {
            result.result = 3;
            return result;
        }
        if (rgbFrame.format != ImageInstance.ImageFormat.IMG_1C8BIT) {
            result.result = 3;
            return result;
        }
        // Unlike most methods here, this calls native code without checking the handle first.
        return nativeRegisterPalm(mDeviceHandle,mDeviceIndex,irFrame, rgbFrame,extraData);
    }

    /**
     * Only a null RGB frame is rejected here (result 3); image formats are left to native code.
     */
    @Override
    public ExtractOutput extractPalmFeaturesFromImg(ImageInstance irFrame,@NonNull ImageInstance rgbFrame) {
        if (rgbFrame == null) {
            ExtractOutput result = new ExtractOutput();
            result.result = 3;
            return result;
        }
        return nativeExtractPalmFeaturesFromImg(mDeviceHandle,mDeviceIndex,irFrame, rgbFrame);
    }

    /**
     * Needs no device handle or enabled palm features, because the native comparison works only on
     * the two pairs of feature arrays.
     */
    public CompareOutput compareFeatureScore(byte[] irFeature1,byte[] rgbFeature1,byte[] irFeature2,byte[] rgbFeature2){
        return nativeCompareFeatureScore(irFeature1, rgbFeature1, irFeature2, rgbFeature2);
    }

    /**
     * The upgrade and heartbeat listeners are written by doUpgrade and startHeartbeat and read by
     * the native callbacks above.
     */
    private INativeUpdateProgressListener mNativeUpdateProgressListener;
    private FirmwareUpdate mFirmwareUpdate;
    private INativeUpdateEventListener mNativeUpdateEventListener;
    private IHeartbeatListener mIHeartbeatListener;
    /**
     * Holds the result of the last createPalmClient call, false until one succeeds.
     */
    private boolean isCreateClient = false;

    /**
     * Returns false when no handle exists; otherwise stores and returns the native result, so a
     * later failed call overwrites an earlier success.
     */
    @Override
    public boolean createPalmClient(@NonNull String addr,@NonNull String userName,@NonNull String password,@NonNull String deviceId,String outputPath) {
        if (mDeviceHandle == 0){
            return false;
        }
        isCreateClient = nativeCreatePalmClient(mDeviceHandle,mDeviceIndex,addr, userName, password, deviceId,outputPath);
        return isCreateClient;
    }




    /**
     * After the handle check, the product id from a fresh native device query picks between an
     * RGB-only path and one that checks both the IR and RGB frames.
     */
    @Override
    public ClientPalmOutput registerToServer(ImageInstance irFrame,byte[] irFeature,@NonNull ImageInstance rgbFrame,@NonNull byte[] rgbFeature) {
        if (mDeviceHandle == 0){
            ClientPalmOutput result = new ClientPalmOutput();
            result.resultCode = 135180;
            return result;
        }
        // 如果pid是0x2009
        if(getDeviceInfo().pid == 0x2009){
            if(rgbFrame.format != ImageInstance.ImageFormat.IMG_1C8BIT)
            {
                ClientPalmOutput result = new ClientPalmOutput();
                result.resultCode = 3;
                return result;
            }
            return nativeRegisterToServer(mDeviceHandle,mDeviceIndex,null, null, rgbFrame, rgbFeature);
        }
        // A null IR frame passes, but a non-null one must be IMG_3C8BIT, and the RGB frame must be
        // IMG_1C8BIT, or resultCode 3 is returned without a native call.
        if ((irFrame != null && irFrame.format != ImageInstance.ImageFormat.IMG_3C8BIT)
                || (rgbFrame.format != ImageInstance.ImageFormat.IMG_1C8BIT)) {
            ClientPalmOutput result = new ClientPalmOutput();
            result.resultCode = 3;
            return result;
        }
        return nativeRegisterToServer(mDeviceHandle,mDeviceIndex,irFrame, irFeature, rgbFrame, rgbFeature);
    }

    /**
     * Passes the id straight to the native client; no check is made here that createPalmClient
     * succeeded.
     */
    @Override
    public int deleteId(int id) {
        if (mDeviceHandle == 0){
            return 135180;
        }
        return nativeDeleteId(mDeviceHandle,mDeviceIndex,id);
    }

    /**
     * Follows the same handle, product id and format checks as registerToServer before the native
     * lookup, returning resultCode 135180 or 3 on failure.
     */
    @Override
    public ClientPalmOutput queryFeatureIdFromServer(ImageInstance irFrame,byte[] irFeature, @NonNull ImageInstance rgbFrame,@NonNull byte[] rgbFeature) {
        if (mDeviceHandle == 0){
            ClientPalmOutput result = new ClientPalmOutput();
            result.resultCode = 135180;
            return result;
        }
        // 如果pid是0x2009
        if(getDeviceInfo().pid == 0x2009){
            if(rgbFrame.format != ImageInstance.ImageFormat.IMG_1C8BIT)
            {
                ClientPalmOutput result = new ClientPalmOutput();
                result.resultCode = 3;
                return result;
            }
            return nativeQueryFeatureIdFromServer(mDeviceHandle,mDeviceIndex,null, null, rgbFrame, rgbFeature);
        }
        if ((irFrame != null && irFrame.format != ImageInstance.ImageFormat.IMG_3C8BIT)
                || (rgbFrame.format != ImageInstance.ImageFormat.IMG_1C8BIT)) {
            ClientPalmOutput result = new ClientPalmOutput();
            result.resultCode = 3;
            return result;
        }
        return nativeQueryFeatureIdFromServer(mDeviceHandle,mDeviceIndex,irFrame, irFeature, rgbFrame, rgbFeature);
    }

    /**
     * Returns an empty string when no handle exists, the same way readLicense does.
     */
    @Override
    public String getLicenseFromServer(){
        if (mDeviceHandle == 0){
            return "";
        }
        return nativeGetLicenseFromServer(mDeviceHandle,mDeviceIndex);
    }
}
