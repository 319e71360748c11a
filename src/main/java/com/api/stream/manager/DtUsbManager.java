/*
 * Finds supported USB devices, tracks each in Cache's attached map keyed by device number, and
 * drives the Android USB permission request for them, reporting every change through one
 * DeviceStateListener. init must run first, since it sets the context, UsbManager and listener
 * that the other methods use, resets Cache and runs one findDevice pass. registerReceiver then
 * adds receivers for attach, detach and permission answers, and searchDevice can add a background
 * loop that repeats findDevice every 2 s until stopSearch. requestDevicePermission either reports
 * a grant at once or starts a request that checkingPermission polls on the main thread; the flags
 * are static, so every instance shares them.
 */
package com.api.stream.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.api.stream.Cache;
import com.api.stream.Device;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DtUsbManager {

    private static final String TAG = "DtUsbManager";
    private static final String ACTION_USB_PERMISSION_RGB = "com.android.usb.USB_PERMISSION_RGB";
    private static final String ACTION_USB_PERMISSION_IR = "com.android.usb.USB_PERMISSION_IR";
    private UsbManager mUsbManager;
    private Context mContext;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService searchTask;
    /**
     * True while the search loop runs; searchDevice starts no second loop while it is set.
     */
    private static volatile boolean isDeviceSearched = false;
    /**
     * Set by stopSearch and read by the loop as its only exit condition.
     */
    private static volatile boolean isInterrupted = false;
    private static volatile boolean isInit = false;
    /**
     * Pre-incremented per request, so the first request uses code 0; distinct request codes keep
     * PendingIntents for different devices from being matched as one, since extras do not count in
     * that match.
     */
    private static volatile int requestPermissionCode = -1;

    // 设备状态回调
    private DeviceStateListener mDeviceStateListener;

    private void setDeviceStateListener(DeviceStateListener deviceStateListener) {
        this.mDeviceStateListener = deviceStateListener;
    }

    /**
     * Stamps the time and sets ON_REQUESTING before asking, which is the state checkingPermission
     * and the permission receiver test for. IR and RGB devices use their own broadcast action; for
     * any other type the state changes but no request is sent, so callers pass only IR or RGB
     * devices.
     */
    private void requestPermission(DtUsbDevice modelUsbDevice, boolean isCheckingPermission) {
        modelUsbDevice.setRequestTimestamp(System.currentTimeMillis());
        modelUsbDevice.setState(DeviceState.ON_REQUESTING);
        if (modelUsbDevice.getDeviceType() == UsbType.IR) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++requestPermissionCode, new Intent(ACTION_USB_PERMISSION_IR).putExtra(UsbManager.EXTRA_DEVICE, modelUsbDevice.getUsbDevice()), PendingIntent.FLAG_IMMUTABLE);
            mUsbManager.requestPermission(modelUsbDevice.getUsbDevice(), pendingIntent);
            Log.d(TAG, "mUsbManager.requestPermission requestPermissionCode:" + requestPermissionCode);
            // False when the poll itself re-requests, so a repeated request starts no second poll
            // loop; IR devices are polled every 133 ms, RGB every 157 ms.
            if (isCheckingPermission) {
                checkingPermission(modelUsbDevice, 133);
            }
        } else if (modelUsbDevice.getDeviceType() == UsbType.RGB) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++requestPermissionCode, new Intent(ACTION_USB_PERMISSION_RGB).putExtra(UsbManager.EXTRA_DEVICE, modelUsbDevice.getUsbDevice()), PendingIntent.FLAG_IMMUTABLE);
            mUsbManager.requestPermission(modelUsbDevice.getUsbDevice(), pendingIntent);
            Log.d(TAG, "mUsbManager.requestPermission requestPermissionCode:" + requestPermissionCode);
            if (isCheckingPermission) {
                checkingPermission(modelUsbDevice, 157);
            }
        }
    }

    /**
     * Lists only devices UsbMapTable gives a type other than UNDEFINE, and calls addDeviceCount
     * for each RGB one on every listing, including each 2 s search pass.
     */
    private UsbDevice[] getDtDeviceList() {
        Vector<UsbDevice> deviceList = new Vector<>();
        Log.e(TAG, "getDtDeviceList()--->");
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        for (UsbDevice usbDevice : deviceHashMap.values()) {
            if (UsbMapTable.getInstance().queryDeviceType(usbDevice) != UsbType.UNDEFINE) {
                deviceList.add(usbDevice);
            }
            if (UsbMapTable.getInstance().queryDeviceType(usbDevice) == UsbType.RGB) {
                Cache.getInstance().addDeviceCount(usbDevice);
            }
        }
        UsbDevice[] usbDevices = new UsbDevice[deviceList.size()];
        deviceList.toArray(usbDevices);
        return usbDevices;
    }

    /**
     * Type and product type come from UsbMapTable; the new record starts ATTACHED with no port,
     * tag or connection.
     */
    private DtUsbDevice createDevice(UsbDevice usbDevice) {
        UsbType usbType = UsbMapTable.getInstance().queryDeviceType(usbDevice);
        UsbMapTable.ProductType productType = UsbMapTable.getInstance().queryProductType(usbDevice);
        return new DtUsbDevice(mContext, usbDevice, usbType, productType);
    }

    public boolean isDeviceSearched() {
        return isDeviceSearched;
    }

    public boolean isIsInit() {
        return isInit;
    }

    /**
     * Only sets the flag; the loop notices it after its current 2 s sleep and then clears
     * isDeviceSearched.
     */
    public void stopSearch() {
        isInterrupted = true;
        Log.d(TAG, "stopSearch isInterrupted=true");
    }

    /**
     * Uses the application context so the manager holds no shorter-lived context. Clearing Cache
     * empties the attached map, so the findDevice call reports every present supported device
     * through onAttached again. Receivers are not registered here; registerReceiver needs
     * mContext, so it must come after init.
     */
    public void init(Context context, DtUsbManager.DeviceStateListener listener) {
        isInit = true;
        isDeviceSearched = false;
        isInterrupted = false;
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getApplicationContext().getSystemService(Context.USB_SERVICE);
        setDeviceStateListener(listener);
        Cache.getInstance().reset();
        findDevice();
    }

    /**
     * Needs init first, as findDevice calls the listener. Each pass runs findDevice under the
     * instance lock, then sleeps 2 s.
     */
    public void searchDevice() {
        if (!isDeviceSearched) {
            searchTask = Executors.newSingleThreadExecutor();
            isDeviceSearched = true;
            isInterrupted = false;
            searchTask.execute(new Runnable() {
                public void run() {
                    while (!isInterrupted) {
                        try {
                            // Set again each pass, so an outside setDeviceSearched(false) is
                            // undone while the loop runs.
                            isDeviceSearched = true;
                            findDevice();
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            LogManager.d(TAG, e.toString());
                        }
                    }
                    isDeviceSearched = false;
                }
            });
            // The loop keeps running; its thread ends with it.
            searchTask.shutdown();
        }

    }

    /**
     * Static guard that keeps registerReceiver from registering the same receivers twice;
     * unregisterReceiver clears it.
     */
    private static volatile boolean isRegister = false;

    /**
     * Both receivers go on the application context and are registered without a handler, so their
     * onReceive runs on the main thread.
     */
    public void registerReceiver() {
        if (isRegister) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USB_PERMISSION_IR);
        intentFilter.addAction(ACTION_USB_PERMISSION_RGB);
        mContext.getApplicationContext().registerReceiver(mUsbPermissionReceiver, intentFilter);

        IntentFilter intentFilterDet = new IntentFilter();
        intentFilterDet.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilterDet.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.getApplicationContext().registerReceiver(mUsbStateReceiver, intentFilterDet);
        isRegister = true;
    }

    /**
     * Polls on the main thread every delayMillis until hasPermission is true, then marks the
     * device GRANTED and notifies the listener. Polling ends without a report once the device is
     * no longer ON_REQUESTING, because it was denied or detached.
     */
    public void checkingPermission(DtUsbDevice modelUsbDevice, int delayMillis) {
        this.mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (mUsbManager.hasPermission(modelUsbDevice.getUsbDevice())) {
                    Log.d(TAG, "mDeviceStateListener.onDevicePermissionGranted" + "\tdevNum:" + Device.getDevNum(modelUsbDevice.getUsbDevice()));
                    modelUsbDevice.setState(DeviceState.GRANTED);
                    mDeviceStateListener.onDevicePermissionGranted(modelUsbDevice);
                } else if (modelUsbDevice.getState() == DeviceState.ON_REQUESTING) {
                    Log.d(TAG, "checkingPermission running " + "\tdevNum:" + Device.getDevNum(modelUsbDevice.getUsbDevice()));
                    // 请求超过3秒仍未授权则重新请求
                    if (System.currentTimeMillis() - modelUsbDevice.getRequestTimestamp() > 3000L) {
                        // Passes false because this poll is already running; the new request
                        // resets the timestamp, so the next re-request comes another 3 s later.
                        requestPermission(modelUsbDevice, false);
                    }

                    // Reschedules the same Runnable with the same delay while the device still
                    // waits.
                    mainHandler.postDelayed(this, delayMillis);
                }

            }
        }, delayMillis);
    }

    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The request's intent names its device. Still without permission once the request is
            // answered, the device was denied, and it no longer waits.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A missing extra or an unrecorded device number changes nothing.
            DtUsbDevice device = usbDevice == null ? null : Cache.getInstance().getAttachedMap().get(Device.getDevNum(usbDevice));
            if (device != null && device.getState() == DeviceState.ON_REQUESTING && !mUsbManager.hasPermission(usbDevice)) {
                device.setState(DeviceState.ATTACHED);
                // Back in ATTACHED, a later requestDevicePermission can ask again, and the running
                // poll stops at its next run.
                mDeviceStateListener.onDevicePermissionDenied(device);
            }
        }
    };
    private final BroadcastReceiver mUsbStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    // The extra names the device; its device number is the attached-map key.
                    UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d(TAG, "device_attach:" + attachedDevice.toString() + "devNum:" + Device.getDevNum(attachedDevice));
                    int devNum = Device.getDevNum(attachedDevice);
                    if (UsbMapTable.getInstance().queryDeviceType(attachedDevice) != UsbType.UNDEFINE) {
                        // A repeated attach for a device number already recorded is ignored.
                        // Locked as findDevice is, so a search pass can't record it too.
                        synchronized (DtUsbManager.this) {
                            if (!Cache.getInstance().getAttachedMap().containsKey(devNum)) {
                                DtUsbDevice dtUsbDevice = createDevice(attachedDevice);
                                Cache.getInstance().putAttach(devNum, dtUsbDevice);
                                Log.d(TAG, "mAttachedMap put key:" + devNum);
                                // Counted when the type is RGB or the product id is 0x1900 or
                                // 0x1910. The detach branch uses the same test, so adds and
                                // removes stay paired.
                                if (UsbMapTable.getInstance().queryDeviceType(attachedDevice) == UsbType.RGB || attachedDevice.getProductId() == 0x1900 || attachedDevice.getProductId() == 0x1910) {
                                    Cache.getInstance().addDeviceCount(attachedDevice);
                                }
                                // Tag 1 marks a record made from this broadcast, while findDevice
                                // marks its records 0; no port is set on this path.
                                dtUsbDevice.setTag("1");
                                mDeviceStateListener.onAttached(dtUsbDevice);
                            }
                        }
                    }
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d(TAG, "device_detached:" + detachedDevice.toString() + "devNum:" + Device.getDevNum(detachedDevice));
                    int devNum = Device.getDevNum(detachedDevice);
                    if (UsbMapTable.getInstance().queryDeviceType(detachedDevice) == UsbType.RGB || detachedDevice.getProductId() == 0x1900 || detachedDevice.getProductId() == 0x1910) {
                        Cache.getInstance().removeDeviceCount(detachedDevice);
                    }
                    // Count and grant cleanup run for any detached device, recorded or not; only a
                    // recorded one is removed from the attached map and port cache and reported
                    // through onDetached.
                    Cache.getInstance().removeGrant(detachedDevice);
                    if (Cache.getInstance().getAttachedMap().containsKey(devNum)) {
                        DtUsbDevice dtUsbDevice = Cache.getInstance().getAttachedMap().get(devNum);
                        Cache.getInstance().removeAttach(devNum);
                        Cache.getInstance().removePortCache(devNum);
                        Log.d(TAG, "mAttachedMap remove key:" + devNum);
                        mDeviceStateListener.onDetached(dtUsbDevice);
                    } else {
                        Log.d(TAG, "mAttachedMap no exist key:" + devNum);
                    }
                }
            }

        }
    };

    /**
     * Clears isInit and isRegister so registerReceiver can register again; an exception from
     * unregistering is swallowed and leaves both flags as they were.
     */
    public void unregisterReceiver() {
        try {
            if (isRegister) {
                Log.d(TAG, "unregisterReceiver mUsbPermissionReceiver mUsbStateReceiver----");
                mContext.getApplicationContext().unregisterReceiver(mUsbPermissionReceiver);
                mContext.getApplicationContext().unregisterReceiver(mUsbStateReceiver);
            }
            isInit = false;
            isRegister = false;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A device already ON_REQUESTING is left alone, so repeated calls don't stack requests, and
     * UNDEFINE devices are ignored. With permission already held, the device becomes GRANTED and
     * onDevicePermissionGranted runs on the caller's thread; otherwise a request starts and the
     * poll reports the grant later on the main thread.
     */
    public void requestDevicePermission(DtUsbDevice modelUsbDevice) {
        if (modelUsbDevice.getState() == DeviceState.ON_REQUESTING) {
            return;
        }
        if (modelUsbDevice.getDeviceType() != UsbType.UNDEFINE) {
            if (this.mUsbManager.hasPermission(modelUsbDevice.getUsbDevice())) {
                if (modelUsbDevice.getDeviceType() == UsbType.IR) {
                    Log.d(TAG, "hasPermission==true->to\tonDevicePermissionGranted captureCallback UsbType.IR"
                            + "\tpid:0x" + Integer.toHexString(modelUsbDevice.getUsbDevice().getProductId()) + " vid:0x" + Integer.toHexString(modelUsbDevice.getUsbDevice().getVendorId()) + " devNum:" + Device.getDevNum(modelUsbDevice.getUsbDevice()));
                } else if (modelUsbDevice.getDeviceType() == UsbType.RGB) {
                    Log.d(TAG, "hasPermission==true->to\tonDevicePermissionGranted captureCallback UsbType.RGB"
                            + "\tpid:0x" + Integer.toHexString(modelUsbDevice.getUsbDevice().getProductId()) + " vid:0x" + Integer.toHexString(modelUsbDevice.getUsbDevice().getVendorId()) + " devNum:" + Device.getDevNum(modelUsbDevice.getUsbDevice()));
                }

                modelUsbDevice.setState(DeviceState.GRANTED);
                this.mDeviceStateListener.onDevicePermissionGranted(modelUsbDevice);
            } else {
                Log.d(TAG, "requestPermission ... pid:" + modelUsbDevice.getUsbDevice().getProductId() + " devNum:" + Device.getDevNum(modelUsbDevice.getUsbDevice()));
                requestPermission(modelUsbDevice, true);
            }
        }

    }

    /**
     * Synchronized so it cannot interleave with the attach receiver's locked block or with a pass
     * from the search loop.
     */
    public synchronized void findDevice() {
        UsbDevice[] deviceList = getDtDeviceList();
        Log.d(TAG, "findDevice() deviceList.size:" + deviceList.length);
        if (deviceList.length == 0) {
            // With nothing supported plugged in, the listener gets onDetached with null, on every
            // search pass while that lasts, so implementations must accept null.
            this.mDeviceStateListener.onDetached(null);
        }

        for (UsbDevice usbDevice : deviceList) {
            int devNum = Device.getDevNum(usbDevice);
            boolean isRecord = Cache.getInstance().getAttachedMap().containsKey(devNum);
            Log.v(TAG, " pid:" + Integer.toHexString(usbDevice.getProductId()) + "\tdevNum:" + devNum + "\tUsbType:" + UsbMapTable.getInstance().queryDeviceType(usbDevice) + "\tmAttachedMap isRecord:" + isRecord);
            if (UsbMapTable.getInstance().queryDeviceType(usbDevice) == UsbType.UNDEFINE) {
                Log.v(TAG, "UsbType.UNDEFINE");
            } else {
                // A new device number gets a record with the port Cache holds for it, tag 0 and an
                // onAttached report.
                if (!isRecord) {
                    DtUsbDevice modelUsbDevice = createDevice(usbDevice);
                    modelUsbDevice.setDevPort(Cache.getInstance().getUsbPort(Device.getDevNum(usbDevice)));
                    Cache.getInstance().putAttach(devNum, modelUsbDevice);
                    modelUsbDevice.setTag("0");
                    this.mDeviceStateListener.onAttached(modelUsbDevice);
                } else if (Cache.getInstance().getAttachedMap().get(devNum).getState() == DeviceState.ON_REQUESTING) {
                    DtUsbDevice modelUsbDevice = Cache.getInstance().getAttachedMap().get(devNum);
                    modelUsbDevice.setTag("0");
                    this.mDeviceStateListener.onAttached(modelUsbDevice);
                }
            }
        }
    }

    public void setDeviceSearched(boolean deviceSearched) {
        isDeviceSearched = deviceSearched;
    }

    /**
     * Callbacks arrive on the main thread from the receivers and the permission poll, on the
     * search thread from the loop, and on the caller's thread from init, a direct findDevice call
     * or requestDevicePermission.
     */
    public interface DeviceStateListener {
        void onDevicePermissionGranted(DtUsbDevice device);

        void onDevicePermissionDenied(DtUsbDevice device);

        void onAttached(DtUsbDevice device);

        void onDetached(DtUsbDevice device);
    }
}
