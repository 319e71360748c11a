/*
 * Public fields for one palm capture step, as received by ICapturePalmCallback.onCaptureFrame: a
 * detection state, outer and center palm boxes, RGB and IR images with their sizes, feature and
 * skeleton bytes, and a score.
 */
package com.api.stream.bean;

/**
 * @brief 掌静脉的状态和数据
 */
public class CaptureFrame {
    /**
     * 掌心检测状态
     */
    public int palmType;
    /**
     * 手心在rgb中的大外接框位置x坐标
     */
    public int palmRectX;
    /**
     * 手心在rgb中的大外接框位置y坐标
     */
    public int palmRectY;
    /**
     * 手心在rgb中的大外接框矩形宽度W
     */
    public int palmRectW;
    /**
     * 手心在rgb中的大外接框矩形高度H
     */
    public int palmRectH;
    public int palmCenterRectX;
    public int palmCenterRectY;
    public int palmCenterRectW;
    public int palmCenterRectH;
    /**
     * rgb图数组
     */
    public byte[] rgbData;
    /**
     * rgbCols and rgbRows give the size of rgbData, and irCols and irRows that of irData; nothing
     * here ties them to the array lengths.
     */
    public int rgbCols;
    public int rgbRows;
    /**
     * ir图数组
     */
    public byte[] irData;
    public int irCols;
    public int irRows;
    public byte[] rgbFeature;
    /**
     * ir的特征信息
     */
    public byte[] irFeature;
    public byte[] skeleton;
    public float score;
}
