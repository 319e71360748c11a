/*
 * Static entry point: initialize loads the stream_jni native library, and getSdkVersion returns a
 * fixed version string.
 */
package com.api.stream;

public class PalmSdk {
    private PalmSdk() {
    }

    /**
     * SDK初始化
     */
    public static void initialize() {
        System.loadLibrary("stream_jni");
    }

    /**
     * 获取SDK版本号
     *
     * @return sdk version 如：v1.3.10
     */
    public static String getSdkVersion(){
        return "v1.3.10";
    }
}
