/*
 * Result of palm registration: a result code and score, RGB and IR feature bytes, skeleton bytes,
 * the palm state, and two palm boxes, an outer one and a center one, each given as x, y, width and
 * height.
 */
package com.api.stream.bean;

public class PalmRegisterOutput {

    public int result;

    public float score;

    public byte[] rgbFeature;

    public byte[] irFeature;

    public byte[] skeleton;

    public int palmType;

    public int palmRectX;

    public int palmRectY;

    public int palmRectW;

    public int palmRectH;

    public int palmCenterRectX;

    public int palmCenterRectY;

    public int palmCenterRectW;

    public int palmCenterRectH;



    /**
     * Reports the three byte arrays by length only, followed by every integer field.
     */
    @Override
    public String toString() {
        return "PalmRegisterOutput{" +
                "result=" + result +
                ", score=" + score +
                ", rgbFeature.length=" + rgbFeature.length +
                ", irFeature.length=" + irFeature.length +
                ", skeleton.length=" + skeleton.length +
                ", palmType=" + palmType +
                ", palmRectX=" + palmRectX +
                ", palmRectY=" + palmRectY +
                ", palmRectW=" + palmRectW +
                ", palmRectH=" + palmRectH +
                ", palmCenterRectX=" + palmCenterRectX +
                ", palmCenterRectY=" + palmCenterRectY +
                ", palmCenterRectW=" + palmCenterRectW +
                ", palmCenterRectH=" + palmCenterRectH +
                '}';
    }
}
