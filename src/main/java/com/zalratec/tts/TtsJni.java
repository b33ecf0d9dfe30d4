package com.zalratec.tts;

/**
 * tts合成语音so库
 */
public class TtsJni {

    // TTS录音状态
    public static final int PLAY_STATUS_STOP = 0;
    /**
     * Status values are compared with JniIsPlaying results, so they must match what the native
     * library returns.
     */
    public static final int PLAY_STATUS_SPEAK = 1;
    public static final int PLAY_STATUS_FINISH = 2;
    public static final int PLAY_STATUS_ERROR = 3;
    //人声
    public static final int ROLE_XIAOYAN = 3;
    public static final int ROLE_XIAOFENG = 4;
    private static final String LOG_TAG = "TtsJni";

    static {
        // Loaded when the class is first used; if the library is missing every native method here
        // fails.
        System.loadLibrary("Aisound");
    }

    // 原生层输出合成音频数据的回调
    public static void onJniOutData(int paramId, byte[] Callback) {
        if (null != TtsServer.sCallback) {
            TtsServer.sCallback.onDataOutput(paramId, Callback);
        }
    }

    // 原生层合成进度的回调
    public static void onJniWatchCB(int progress, int unuseed) {
        if (null != TtsServer.sCallback) {
            TtsServer.sCallback.onProgress(progress);
        }
    }

    /**
     * 释放TTS分配的资源
     */
    public static native int JniDestory();

    /**
     * 得到SDK版本号
     *
     * @return 版本号
     */
    public static native int JniGetVersion();

    /**
     * 初始化TTS
     * 在使用合成功能前，必须首先创建
     *
     * @param configPath 发音人资源文件路径
     * @return 错误码，0为成功,其他为失败
     */
    public static native int JniCreate(String configPath);

    /**
     * 开始合成语音
     *
     * @param utf8 输入需要进行语音合成的文本
     * @return 错误码，0为成功,其他为失败
     */
    public static native int JniSpeak(String utf8);

    /**
     * 停止合成
     *
     * @return 错误码，0为成功,其他为失败
     */
    public static native int JniStop();

    /**
     * 是否正在合成
     *
     * @return 整形 0表示静止状态
     */
    public static native int JniIsPlaying();

    /**
     * 是否初始化
     *
     * @return true 表示已初始化
     */
    public static native boolean JniIsCreated();

    /**
     * 设置引擎参数
     *
     * @param ParamId  参数id
     * @param ParamVal 参数值
     * @return 错误码，0为成功
     */
    public static native int JniSetParam(int ParamId, int ParamVal);

    /**
     * 获取某参数的值
     *
     * @param ParamId 参数id
     * @return 参数值
     */
    public static native int JniGetParam(int ParamId);

    /**
     * 设置默认语速
     *
     * @param speed 值越大语速越快
     * @return 错误码，0 sucessfull other fails
     */
    public static native int JniSetDefSpeed(int speed);

    /**
     * 获取默认语速
     *
     * @return 默认语速
     */
    public static native int JniGetSpeed();

    /**
     * 设置TTS发音人
     *
     * @param role 发音人类型，3 male 4 female
     * @return 错误码
     */
    public static native int JniSetDefRole(int role);

    /**
     * 获取TTS发音人
     *
     * @return 发音人类型，3 male 4 female
     */
    public static native int JniGetRole();

    /**
     * 设置发音人音量
     *
     * @param volume 音量
     */
    public static native int JniSetDefVolume(int volume);

    /**
     * 获取发音人音量
     */
    public static native int JniGetVolume();
}
