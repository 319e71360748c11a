package com.api.stream;

import com.api.stream.bean.CaptureFrame;
import com.api.stream.enumclass.Hint;

/**
 * Frames and hints from a palm vein capture arrive through separate methods.
 */
public interface ICapturePalmCallback {

    /**
     * 可通过该方法获取掌静脉采集过程图像和提示
     *
     * @param captureFrame 用于接收返回的掌静脉采集过程图像
     */

    void onCaptureFrame(CaptureFrame captureFrame);

    /**
     * 可通过该方法采集过程中的提示
     *
     * @param hint 用于接收返回的掌静脉采集过程中的提示
     */
    void onCapturePalmHint(Hint hint);
}
