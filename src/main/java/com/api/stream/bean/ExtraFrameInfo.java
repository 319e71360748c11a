/*
 * Extra per-frame data that Frame exposes through getExtraInfo: two four-int arrays and a light
 * mode, each starting at zero and printed in full by toString.
 */
package com.api.stream.bean;

import java.util.Arrays;

public class ExtraFrameInfo {
    public int[] pSensorValue = {0, 0, 0, 0};  // 产品ID ,error码,最小值,最大值
    public int[] palmRoi = {0, 0, 0, 0};       // roi 位置
    public int lightMode = 0;                  // 手掌灯泡模式

    @Override
    public String toString() {
        return "ExtraFramesInfo{" +
                "pSensorValue=" + Arrays.toString(pSensorValue) +
                ", palmRoi=" + Arrays.toString(palmRoi) +
                ", lightMode=" + lightMode +
                '}';
    }
}
