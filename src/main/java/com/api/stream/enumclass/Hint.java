/*
 * Maps each palm-capture hint to a numeric key plus a Chinese and an English prompt for display.
 * Several constants share one prompt text, and MOUTH_MASK, the four AE_ constants and ILLEGAL_ENV
 * carry empty strings in both languages. Keys run from 0x00 to 0x19 without gaps, then jump to
 * 0x4000, 0x8000 and 0x8888.
 */
package com.api.stream.enumclass;

public enum Hint {
    /**
     *  未检测到手掌
     */
    NO_PALM_DETECTED(0x00, "未检测到手掌","No palm detected" ),
    /**
     *  手掌角度过大
     */
    BIG_POSE(0x01, "角度过大","Too big pose" ),
    /**
     *  图像质量不合格
     */
    QUALITY_ERROR(0x02, "请将掌心面向镜头","Please face your palm towards the camera" ),
    /**
     *  注册图像质量不合格
     */
    REGISTER_QUALITY_ERROR(0x03, "请张开并摆正手掌","Please open and straighten your palms" ),
    /**
     *  注册和识别通用的活体不合格
     */
    LIVENESS_ERROR(0x04, "请将掌心面向镜头","Please face your palm towards the camera" ),
    /**
     *  口罩
     */
    MOUTH_MASK(0x05, "","" ),
    /**
     *  近红外 -> 过暗
     */
    IR_DARKNESS(0x06, "手掌稍微靠近点","Please palm slightly closer" ),
    /**
     *  近红外 -> 曝光过度
     */
    IR_OVER_EXPOSE(0x07, "手掌稍微远离点","Please keep your palms slightly away" ),
    /**
     * 可见光 -> 过暗
     */
    RGB_DARKNESS(0x08, "手掌稍微靠近点","Please palm slightly closer" ),
    /**
     * 可见光 -> 曝光过度
     */
    RGB_OVER_EXPOSE(0x09, "手掌稍微远离点","Please keep your palms slightly away" ),
    /**
     * 注册的UI提示 -> 近红外过暗
     */
    REGISTER_IR_DARKNESS(0x0a, "手掌稍微靠近点","Please palm slightly closer" ),
    /**
     * 注册的UI提示 -> 近红外曝光过度
     */
    REGISTER_IR_OVER_EXPOSE(0x0b, "手掌稍微远离点","Please keep your palms slightly away" ),
    /**
     * 注册的UI提示 -> 可见光过暗
     */
    REGISTER_RGB_DARKNESS(0x0c, "手掌稍微靠近点","Please palm slightly closer" ),
    /**
     * 注册的UI提示 -> 可见光曝光过度
     */
    REGISTER_RGB_OVER_EXPOSE(0x0d, "手掌稍微远离点","Please keep your palms slightly away" ),
    /**
     * IR和RGB一致性校验失败
     */
    LIVENESS_COLOR_GRAY_ERROR(0x0e, "请将掌心面向镜头","Please face your palm towards the camera" ),
    /**
     * 可靠性校验：图像异常错误
     */
    RELIABILITY_IR_ERROR(0x0f, "请确保手掌清晰无异常","Please ensure that your palms are clear and free from any abnormalities" ),
    /**
     * Shares both prompts with RELIABILITY_IR_ERROR; the two differ only by key.
     */
    RELIABILITY_RGB_ERROR(0x10, "请确保手掌清晰无异常","Please ensure that your palms are clear and free from any abnormalities" ),
    /**
     * 注册可靠性校验：图像异常错误
     */
    REGISTER_RELIABILITY_IR_ERROR(0x11, "请确保手掌清晰无异常","Please ensure that your palms are clear and free from any abnormalities" ),
    /**
     * Shares both prompts with REGISTER_RELIABILITY_IR_ERROR; the two differ only by key.
     */
    REGISTER_RELIABILITY_RGB_ERROR(0x12, "请确保手掌清晰无异常","Please ensure that your palms are clear and free from any abnormalities" ),
    /**
     * 近红外过暗
     */
    AE_IR_DARKNESS (0x13, "",""),
    /**
     * 近红外过亮
     */
    AE_IR_OVER_EXPOSE(0x14,"","" ) ,

    /**
     *  可见光过暗
     */
    AE_RGB_DARKNESS(0x15, "","" ),
    /**
     *  可见光过亮
     */
    AE_RGB_OVER_EXPOSE(0x16,"","" ) ,

    /**
     *  质心不在中心
     */
    UNEXPECTED_CENTER_BOX_POS(0x17, "手掌请位于画面中心","Please place your palm in the center of the screen" ),

    /**
     *  环境不合法
     */
    ILLEGAL_ENV(0x18, "","" ),
    /**
     *  手掌移动
     */
    PALM_IS_MOVING(0x19, "手掌请保持静止","Please keep your palm still" ),
    /**
     *  手动停止
     */
    MANUALSTOP(0x4000, "手动停止","Manually stopped" ),
    /**
     *  抓拍超时
     */
    TIMEOUT(0x8000, "抓拍超时","Capture timeout" ),
    /**
     *  正在初始化
     */
    INITIALIZING(0x8888, "初始化中","Initializing" );

    /**
     * Numeric code from each constant's declaration; no two constants share a key.
     */
    private int key;
    private String description;
    private String chineseDescription;
    /**
     * Takes the Chinese text before the English one, while the field named description holds the
     * English text, so a new constant must list its Chinese prompt second and its English prompt
     * third.
     */
    Hint(int key, String chineseDescription, String description) {
        this.key = key;
        this.chineseDescription = chineseDescription;
        this.description = description;
    }

    /**
     * 获取描述
     * @return String
     */
    public String getDescription() {
        // Returns the English prompt, the third constructor argument, which is an empty string for
        // the constants declared with empty texts, so callers showing it should expect blank
        // output for those.
        return description;
    }

    /**
     * Returns the Chinese prompt, the second constructor argument, also empty for the constants
     * declared with empty texts.
     */
    public String getChineseDescription() {
        return chineseDescription;
    }
}
