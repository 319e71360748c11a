package com.api.stream.veinshine;

import com.api.stream.INativeUpdateEventListener;
import com.api.stream.INativeUpdateProgressListener;
import com.api.stream.IUpgradeListener;
import com.api.stream.manager.LogManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one firmware upgrade on a background thread and reports the outcome through
 * IUpgradeListener.
 */
public class FirmwareUpdate {
    private final static String TAG = "FirmwareUpgrade";
    private volatile boolean mIsNowUpgrade;
    private UpgradeThread mUpgradeThread;
    /**
     * Per instance, so each device's upgrade waits for its own outcome. A result of 0
     * means success, 135180 means stopped, and -1 means no outcome yet, which is reported as a
     * timeout.
     */
    private volatile CountDownLatch mUpdateLatch;
    private volatile int mUpdateResult = -1;

    /**
     * 开始升级
     *
     * @param firmwarePath 固件路径
     * @return 状态码
     */
    public int startFwUpgradeAsync(DeviceImplVeinshine vein, String firmwarePath,
                                   IUpgradeListener listener) {
        // Refused while the busy flag is still set from a previous run.
        if (mIsNowUpgrade) {
            return 139524;
        }

        mIsNowUpgrade = true;
        mUpgradeThread = new UpgradeThread(vein, firmwarePath, listener);
        mUpgradeThread.start();

        return 0;
    }

    private class UpgradeThread extends Thread {
        DeviceImplVeinshine device;
        String firmwarePath;
        IUpgradeListener listener;

        UpgradeThread(DeviceImplVeinshine device, String firmwarePath, IUpgradeListener listener) {
            this.setName("DT-AsUgd");
            this.device = device;
            this.firmwarePath = firmwarePath;
            this.listener = listener;
        }

        private final INativeUpdateProgressListener progressListener = new INativeUpdateProgressListener() {
            @Override
            public void onUpdateProgress(int progress) {
                if (listener != null) {
                    listener.onUpgradeProgress(progress);
                }
            }
        };

        private final INativeUpdateEventListener eventListener = new INativeUpdateEventListener() {
            @Override
            public void onUpdateEvent(int event) {
                // Only event 0 releases the wait. Any other event is ignored, so the thread keeps
                // waiting until the timeout or a stop.
                if (event == 0) {
                    mUpdateResult = 0;
                    if (mUpdateLatch != null) {
                        mUpdateLatch.countDown();
                        // Nulling the latch after the countDown makes a later success or stop
                        // signal a no-op.
                        mUpdateLatch = null;
                    }
                }
            }
        };

        private void notifyFailure(String message) {
            if (listener != null) {
                listener.onUpgradeFail(message);
            }
        }

        private void stopUpgrade() {
            LogManager.i(TAG, "----- tryStop() ----- ");
            // The stop code is set before the latch is released, so run() reports a failure with
            // this code rather than a timeout. Once the latch is gone, the outcome is kept.
            if (null != mUpdateLatch) {
                mUpdateResult = 135180;
                mUpdateLatch.countDown();
                mUpdateLatch = null;
            }
        }

        @Override
        public void run() {
            //检测升级文件是否存在
            File updateBinFile = new File(firmwarePath);
            if (!updateBinFile.exists()) {
                notifyFailure("指定更新文件不存在!");
                mIsNowUpgrade = false;
                return;
            }

            mUpdateResult = -1;
            if (listener != null) {
                listener.onUpgradeStart();
            }

            LogManager.i(TAG, "----- upgrade begin -----");
            CountDownLatch latch = mUpdateLatch = new CountDownLatch(1);
            int errorCode = device.doUpgrade(firmwarePath,
                    progressListener, eventListener);
            // Only positive codes abort. Zero and negative codes go on to wait for the completion
            // event.
            if (errorCode > 0) {
                notifyFailure("startUpgrade升级失败，错误码:" + errorCode);
                mIsNowUpgrade = false;
                return;
            }
            try {
                // 10 * 60 * 1000 = 600000 ms, which is ten minutes. An interrupt falls through to
                // the same result checks as the timeout. The local latch is already released if
                // the outcome came while doUpgrade was running.
                latch.await(10 * 60 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mUpdateResult == 0) {
                LogManager.i(TAG, "UpgradeThread wait reboot , About 15 seconds...");
                try {
                    // Gives the device about 15 s to reboot before success is reported.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.onUpgradeSuccess();
                }
            } else {
                if (-1 == mUpdateResult) {
                    if (listener != null) {
                        listener.onUpgradeTimeout();
                    }
                } else {
                    notifyFailure("Upgrade升级失败，错误码:" + mUpdateResult);
                }
            }
            // The flag is cleared on every exit path, so the next startFwUpgradeAsync is accepted.
            mIsNowUpgrade = false;
        }
    }

    /**
     * Does nothing unless an upgrade thread is running.
     */
    public void tryStopUpgradeThread() {
        if (mIsNowUpgrade && mUpgradeThread != null) {
            mUpgradeThread.stopUpgrade();
        }
    }
}
