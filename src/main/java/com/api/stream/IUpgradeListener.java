/*
 * Because the calls come from another thread, the tests record them in a CopyOnWriteArrayList.
 */
package com.api.stream;

/**
 * Reports one firmware upgrade; FirmwareUpdate calls it from its own thread.
 */
public interface IUpgradeListener {
    void onUpgradeStart();

    void onUpgradeProgress(int progress);

    void onUpgradeSuccess();

    void onUpgradeFail(String message);

    void onUpgradeTimeout();
}
