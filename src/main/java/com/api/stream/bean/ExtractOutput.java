/*
 * Result of a feature extraction: a result code, RGB and IR feature bytes for later comparison,
 * skeleton bytes for drawing the palm, the palm state and a quality score.
 */
package com.api.stream.bean;

public class ExtractOutput {

    public int result;

    /**
     * 注册特征信息，用于比对输出
     * */
    public byte[] rgbFeature;

    /**
     *  近红外的注册特征信息，用于比对输出
     * */
    public byte[] irFeature;

    /**
     * 用于手掌回显的手掌骨架数据
     * */
    public byte[] skeleton;

    /**
     * 掌心状态
     * */
    public int palmType;

    /**
     * 掌心质量
     * **/
    public float score;



    /**
     * Prints array lengths rather than contents, and writes "is null" for any array that was left
     * unset.
     */
    @Override
    public String toString() {
        return "ExtractOutput{" +
                "result=" + result +
                ", score=" + score+
                (rgbFeature!=null?(", rgbFeature.length=" + rgbFeature.length):", rgbFeature is null,")+
                (irFeature!=null?(", irFeature.length=" + irFeature.length):", irFeature is null,")+
                (skeleton!=null?(", skeleton.length=" + skeleton.length):", skeleton is null") +
                ", palmType=" + palmType +
                '}';
    }
}
