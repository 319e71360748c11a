/*
 * Pairs raw image bytes with a width, a height and an ImageFormat that tells whether each pixel
 * has one or three 8-bit channels.
 */
package com.api.stream.bean;

public class ImageInstance {

    /**
     * 图像的宽
     */
    public int width;

    /**
     * 图像的高
     */
    public int height;

    /**
     * 图像数据
     */
    public byte[] imgData;

    /**
     * 图像的格式
     */
    public ImageFormat format;


    public enum ImageFormat {
        /**
         * 单通道8位图像
         */
        IMG_1C8BIT,

        /**
         * 三通道8位图像
         */
        IMG_3C8BIT
    }

    /**
     * Leaves imgData and format null and both sizes 0 until the public fields are set.
     */
    public ImageInstance(){

    }

    /**
     * Stores imgData as given, with no copy and no size check; a 3-channel 640 by 480 image at one
     * byte per channel needs 640*480*3 = 921600 bytes.
     */
    public ImageInstance(int width, int height, byte[] imgData, ImageFormat format) {
        this.width = width;
        this.height = height;
        this.imgData = imgData;
        this.format = format;
    }



    @Override
    public String toString() {
        return "ImageInstance{" +
                "width=" + width +
                ", height=" + height +
                ", imgData.length=" + imgData.length +
                ", format=" + format +
                '}';
    }
}
