package com.api.stream.veinshine;

import androidx.annotation.NonNull;

import com.api.stream.ICapturePalmCallback;
import com.api.stream.IHeartbeatListener;
import com.api.stream.IUpgradeListener;
import com.api.stream.bean.CameraTemperature;
import com.api.stream.bean.ClientPalmOutput;
import com.api.stream.bean.DeviceInfo;
import com.api.stream.bean.ExtraFrameInfo;
import com.api.stream.bean.ExtractOutput;
import com.api.stream.bean.HeartbeatParam;
import com.api.stream.bean.ImageInstance;
import com.api.stream.bean.PalmRegisterOutput;
import com.api.stream.enumclass.EnumRecognitionType;

/**
 * Methods that return int report a status code. The documented ones use 0 for success.
 */
public interface IVeinshine {
    DeviceInfo getDeviceInfo();

    /**
     * Both distance thresholds are set together in one call, near first and then far.
     */
    int setPsensorDistanceThreshold(int nearDist, int farDist);

    int setLedMode(int mode);

    int upgrade(@NonNull String firmwarePath, @NonNull IUpgradeListener listener);

    int startHeartbeat(@NonNull HeartbeatParam heartbeatParam,
                       @NonNull IHeartbeatListener listener);

    int stopHeartbeat();

    /**
     * 获取设备类型
     *
     * @return 设备类型
     */
    String getCameraModel();

    int getCameraTemperature(@NonNull CameraTemperature temp);

    int writeLicense(String license);

    String readLicense();

    int enableDimPalm(String appId);

    String getAlgorithmVersion();


    /**
     * 掌纹取样。
     *
     * @param callback       掌纹取样回调。
     * @param captureConfigs 取样配置。{CAPTURE_CONFIG_SAVE_PICTURE,CAPTURE_CONFIG_LIVENESS_DETECTION}
     * @return 0 表示成功。
     */
    int capturePalm(@NonNull ICapturePalmCallback callback, int captureConfigs);

    /**
     * 截取一张掌纹图片。
     *
     * @param callback       掌纹取样回调。
     * @param captureConfigs 取样配置。
     * @return 0 表示成功。
     */
    int capturePalmOnce(@NonNull ICapturePalmCallback callback, int captureConfigs);

    /**
     * Counterpart of capturePalm and capturePalmOnce.
     */
    int stopPalmCapture();

    /**
     * 获取对应阈值
     *
     * @param recognitionType 阈值类型
     * @return 阈值
     */
    float getRecognitionThreshold(@NonNull EnumRecognitionType recognitionType);

    /**
     * 开始采集图片。
     *
     * @param folderPath       保存到文件夹路径。(需要已经存在)
     * @param maxNum           最大保存数量。
     */
    int startSavePicture(@NonNull String folderPath, int maxNum);

    /**
     * 停止采集图片
     *
     * @return 0: 停止成功 小于0：停止失败
     */
    int stopSavePicture();

    /**
     * 静态库接口：
     * 注册一个用户。获取注册结果。
     * 注册结果根据 static final int PALM_REGISTER_RESULT_OK 来判断。
     *
     * @param firstPalm  第一次采集结果。
     * @param secondPalm 第二次采集结果。
     * @param params     其他图片信息。
     */
    PalmRegisterOutput registerPalm(ImageInstance firstPalm,
                                    @NonNull ImageInstance secondPalm, ExtraFrameInfo params);

    /**
     * 静态库接口：
     * 提取特征值。
     */
    ExtractOutput extractPalmFeaturesFromImg(ImageInstance srcImg, @NonNull ImageInstance dstImg);

    /**
     * 创建掌纹客户端，载入特征值库。
     */
    boolean createPalmClient(@NonNull String ip, @NonNull String appId, @NonNull String appSecret,
                             @NonNull String appKeyEncode, String tokenFilePath);


    /**
     * 服务器接口：
     * 注册一个用户。获取注册结果。注册用户的id会从服务器中读取。
     * 注册结果根据 static final int PALM_REGISTER_RESULT_OK 来判断。
     *
     * @param firstPalm  第一次采集结果。
     * @param firstFeat  第一次提取的特征值。
     * @param secondPalm 第二次采集结果。
     * @param secondFeat 第二次提取的特征值。
     */
    ClientPalmOutput registerToServer(ImageInstance firstPalm, byte[] firstFeat,
                                      @NonNull ImageInstance secondPalm, @NonNull byte[] secondFeat);

    /**
     * Register 之后需要保存 RegisterClient 返回的 id。
     * 在使用 registerToServer 获取到 id 的时候需要显示生物信息录入成功。并发送给服务器。
     * 需要保证这个 id 发送服务器成功，确认服务器添加了该id对应的特征值。
     * 如果服务器创建用户失败，需要调用 deleteId 删除这个id。
     * 删除掌纹包括本地保存的图片，特征值和服务器上对应的特征值删除
     *
     * @param id 需要删除的掌纹id
     * @return ERROR_CODE_PARAMETER_ERROR到错误，成功则为0
     */
    int deleteId(int id);

    /**
     * 服务器接口：
     * 获取一个列表中的一致性相似度，以及和输入特征值最匹配的用户。
     */
    ClientPalmOutput queryFeatureIdFromServer(ImageInstance firstPalm, byte[] firstFeat,
                                              @NonNull ImageInstance secondPalm, @NonNull byte[] secondFeat);


    String getLicenseFromServer();

}
